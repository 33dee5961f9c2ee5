import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper: Maven cannot put an AAR on a classpath, so this unpacks the classes.jar (and libs/*.jar)
 * of each AAR given into an output folder. Usage: java AarClasses.java OUT AAR[:AAR...]
 */
public class AarClasses {
    public static void main(String[] args) throws IOException {
        Path out = Path.of(args[0]).normalize();
        // args[0] is read before this check, so it must always be given; an empty or missing AAR
        // list then ends the run with nothing written.
        if (args.length < 2 || args[1].isBlank()) {
            return;
        }
        for (String aar : args[1].split(File.pathSeparator)) {
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    String name = entry.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unpack(zip.getInputStream(entry), out);
                    }
                }
            }
        }
    }

    private static void unpack(InputStream jar, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                Path target = out.resolve(entry.getName()).normalize();
                // Directory entries are skipped because folders are created from each file's
                // parent, and any entry whose normalized path leaves the output folder, such as
                // "../x.class", is dropped.
                if (entry.isDirectory() || !target.startsWith(out)) {
                    continue;
                }
                Files.createDirectories(target.getParent());
                // Files.copy reads only up to the end of the current entry, after which
                // getNextEntry moves the stream on.
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
