package com.ixtazo.twpublishing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.io.File;
import java.util.concurrent.Callable;

import stub.publisher.PublisherServer;

/**
 * Shared by the Robolectric tests: the publisher stand-in, started once, and a wait that lets the
 * paused main looper run.
 */
public class TestSupport {

    private static PublisherServer sServer;

    public static synchronized PublisherServer server() {
        if (sServer == null) {
            sServer = new PublisherServer(new File(System.getProperty("publisher.data", "stubs/publisher-server/data")));
            sServer.start(0);
        }
        return sServer;
    }

    /**
     * A fresh server state, empty preferences and the app pointed at the server.
     */
    public static void setUp(Context context) {
        server().reset();
        context.getSharedPreferences(TWPreferencesHelper.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        TWPreferencesHelper.saveStringValue(context, server().baseUrl(), TWPreferencesHelper.UserPrefs.UD_APIURL);
    }

    public static void idleUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("condition not met in time");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
