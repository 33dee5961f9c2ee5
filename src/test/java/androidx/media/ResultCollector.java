package androidx.media;

/** Receives what a MediaBrowserServiceCompat sends to a Result, whose constructor is package-private. */
public class ResultCollector<T> extends MediaBrowserServiceCompat.Result<T> {
    public volatile T sent;
    public volatile boolean isSent = false;

    public ResultCollector(Object debug) {
        super(debug);
    }

    @Override
    void onResultSent(T result) {
        // Written before isSent, so a test that sees isSent true also sees the result.
        sent = result;
        isSent = true;
    }
}
