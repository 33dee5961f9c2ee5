// Stand-in for the servers the app calls, which can't be had here: the broadcaster's query API (home page),
// its feed API (schedule, current show, on-demand clips) and Sensic's S2S server (agent configuration and
// tracking). JDK only; it listens on 127.0.0.1 and works on the data files beside it. Run it alone, from the
// project's root, with: java stubs/servers/StationServers.java [port]
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class StationServers {
    static final Path DATA = Path.of("stubs/servers");
    static final Path HOME_PAGE = Path.of("src/main/res/raw/test_sdui.json");
    static final ZoneId STATION_ZONE = ZoneId.of("Australia/Perth");

    private final HttpServer server;
    private final List<String> trackedEvents = Collections.synchronizedList(new ArrayList<>());
    /** While true, the tracking URL answers 503, as a server that is down would. */
    public volatile boolean trackingDown = false;

    private StationServers(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/queries/home-page", exchange -> reply(exchange, 200, Files.readString(HOME_PAGE)));
        server.createContext("/feeds/schedule", exchange -> reply(exchange, 200,
                "[" + schedule().stream().map(StationServers::toJson).collect(Collectors.joining(",")) + "]"));
        server.createContext("/feeds/currentShow", exchange -> reply(exchange, 200, toJson(currentShow())));
        server.createContext("/feeds/onDemand/", exchange -> {
            String id = exchange.getRequestURI().getPath().substring("/feeds/onDemand/".length());
            Path clips = DATA.resolve("onDemand").resolve(id + ".json").normalize();
            if (id.isEmpty() || !clips.startsWith(DATA.resolve("onDemand")) || !Files.exists(clips)) {
                reply(exchange, 404, "{\"error\":\"unknown programme " + id + "\"}");
            } else {
                reply(exchange, 200, Files.readString(clips));
            }
        });
        server.createContext("/sensic/s2s-android.json", exchange -> reply(exchange, 200,
                Files.readString(DATA.resolve("s2s-android.json")).replace("${trackingUrl}", baseUrl() + "/sensic/track")));
        server.createContext("/sensic/track", exchange -> {
            String event = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (trackingDown || !"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 503, "");
                return;
            }
            trackedEvents.add(event);
            System.out.println("[S2S event] " + event);
            reply(exchange, 204, "");
        });
        server.start();
    }

    /** Starts the servers on the given port, 0 for a free one. */
    public static StationServers start(int port) throws IOException {
        return new StationServers(port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The S2S events received, in order, as JSON. */
    public List<String> getTrackedEvents() {
        return new ArrayList<>(trackedEvents);
    }

    public void stop() {
        server.stop(0);
    }

    /** One day's programme, from schedule.tsv, laid on today's date in the station's time zone. */
    static List<String[]> schedule() throws IOException {
        LocalDate today = LocalDate.now(STATION_ZONE);
        List<String[]> shows = new ArrayList<>();
        for (String line : Files.readAllLines(DATA.resolve("schedule.tsv"))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] show = line.split("\t");
            ZonedDateTime start = ZonedDateTime.of(today, LocalTime.parse(show[1]), STATION_ZONE);
            ZonedDateTime end = ZonedDateTime.of(today, LocalTime.parse(show[2]), STATION_ZONE);
            show[1] = start.toOffsetDateTime().toString();
            show[2] = (end.isAfter(start) ? end : end.plusDays(1)).toOffsetDateTime().toString();
            shows.add(show);
        }
        return shows;
    }

    /** The show on air now. */
    static String[] currentShow() throws IOException {
        ZonedDateTime now = ZonedDateTime.now(STATION_ZONE);
        for (String[] show : schedule()) {
            if (!now.isBefore(ZonedDateTime.parse(show[1])) && now.isBefore(ZonedDateTime.parse(show[2]))) {
                return show;
            }
        }
        throw new IOException("No show on air at " + now);
    }

    static String toJson(String[] show) {
        long seconds = ZonedDateTime.parse(show[1]).until(ZonedDateTime.parse(show[2]), java.time.temporal.ChronoUnit.SECONDS);
        String image = "https://images.broadcaster.example/" + show[0];
        return "{\"programmeId\":\"" + show[0] + "\",\"title\":\"" + show[3] + "\",\"castDays\":\"" + show[4]
                + "\",\"shortDescription\":\"" + show[5] + "\",\"images\":{\"landscape\":\"" + image + "-landscape.jpg\",\"logo\":\""
                + image + "-logo.png\",\"portrait\":\"" + image + "-portrait.jpg\",\"presenter\":\"" + image
                + "-presenter.jpg\",\"square\":\"" + image + "-square.jpg\"},\"timeInfo\":{\"duration\":\"" + seconds
                + "\",\"startTime\":\"" + show[1] + "\",\"endTime\":\"" + show[2] + "\"}}";
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        StationServers servers = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Serving on " + servers.baseUrl() + ": /queries/home-page, /feeds/schedule, /feeds/currentShow, "
                + "/feeds/onDemand/<programmeId>, /sensic/s2s-android.json, POST /sensic/track");
    }
}
