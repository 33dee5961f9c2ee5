package com.renvolia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class TestSupport {

    /** Runs the main looper's tasks until the condition holds, while other threads work; fails after 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The environment that JS hands over, every base URL pointing at the given server. */
    public static WritableMap jsEnv(String baseUrl, String feedsPath) {
        Map<String, Object> env = new HashMap<>();
        env.put("API_QUERIES_BASE_URL", baseUrl + "/queries");
        env.put("API_FEED_BASE_URL", baseUrl + feedsPath);
        env.put("SENSIC_BASE_URL", baseUrl + "/sensic");
        env.put("BRAND_NAME", "6pr");
        env.put("BRAND_LOCATION", "PERTH");
        return Arguments.makeNativeMap(env);
    }
}
