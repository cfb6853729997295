/*
 * Helpers for the Robolectric tests. server() starts one PublisherServer per JVM and shares it
 * across tests. setUp must run before each test, so the server state and preferences are cleared
 * and the API URL points at that server. idleUntil drives the paused main looper until a condition
 * holds. The download helpers build on it through waitFor. addShareTarget registers a fake share
 * app with the shadow package manager.
 */
package com.ixtazo.twpublishing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.ixtazo.twpublishing.api.TWAdvertiseHelper;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWDownloadInitializerHelper;
import com.ixtazo.twpublishing.dao.Advertise;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Callable;

import stub.publisher.PublisherServer;

/**
 * Shared by the Robolectric tests: the publisher stand-in, started once, and a wait that lets the
 * paused main looper run.
 */
public class TestSupport {

    private static PublisherServer sServer;

    /**
     * synchronized, so concurrent first calls start a single server. Port 0 lets the OS choose a
     * free port, which baseUrl then reflects.
     */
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
        // commit() writes synchronously, so the cleared preferences are in place before the API
        // URL is saved on the next line.
        context.getSharedPreferences(TWPreferencesHelper.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        // Saved after the clear, because the clear would remove it.
        TWPreferencesHelper.saveStringValue(context, server().baseUrl(), TWPreferencesHelper.UserPrefs.UD_APIURL);
    }

    public static void idleUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            // The condition is checked before each idle. One that already holds returns at once
            // without running the looper.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    // fail throws an AssertionError, an Error and not an Exception, so the catch
                    // below does not wrap it. The test fails after about 20 seconds.
                    fail("condition not met in time");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // Exceptions from the condition or from the sleep become AssertionErrors, so callers
            // need no checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** An installed app that takes ACTION_SEND text/plain. */
    public static void addShareTarget(Context context, String packageName) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".Share");
        // The component has to exist in the shadow package manager before an intent filter can be
        // attached to it.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        // With this filter in place, queries for ACTION_SEND with text/plain resolve to the added
        // component.
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Package contentPackageId of the stand-in, prepared for its subscriber (user 1), stored with
     * these publications and downloaded in the preferred reader mode (pref UD_PREFERED_READER).
     */
    public static void downloadIssue(Context context, long contentPackageId, ContentPackagePublication... publications) {
        // Needs the application object to be TWApplication, for its daoSession.
        final TWApplication app = (TWApplication) context.getApplicationContext();
        final boolean[] done = new boolean[1];
        // Runs first and blocks until the initializer reports success.
        prepareDownload(app, contentPackageId);
        ContentPackage cp = new ContentPackage(contentPackageId);
        // Stamped with the current time so the package has a publication date.
        cp.setContentPackagePublicationDate(new Date());
        app.daoSession.getContentPackageDao().insert(cp);
        for (ContentPackagePublication publication : publications) {
            // The publications are inserted as given, before the download starts, so the download
            // finds them.
            app.daoSession.getContentPackagePublicationDao().insert(publication);
        }
        TWDownloadHelper.getInstance(app).setOnDownloadHelperListener(new TWDownloadHelper.onDownloadHelperListener<Object>(null) {
            public void onDownloadProgress(float progress, int total) { }
            public void onDownloadFailed(TWApiException e) { fail("download: " + e); }
            // The only callback that ends the wait. onDownloadFailed fails the test instead.
            public void onDownloadCompleted() { done[0] = true; }
            public void onToDownloadComplete() { }
            public void onPdfDownloadComplete() { }
        });
        // as the home hands it on: the night edition's adverts with the next-gen reader
        TWDownloadHelper.getInstance(app).setDownloadNextGenReaderV2(TWAppManager.hasNextGenReaderV2(app));
        // startDownload returns before the download ends. waitFor blocks until onDownloadCompleted
        // sets the flag.
        TWDownloadHelper.getInstance(app).startDownload(cp);
        waitFor(done);
    }

    /** Package contentPackageId of the stand-in prepared for its subscriber (user 1): the download id is its. */
    public static void prepareDownload(Context context, long contentPackageId) {
        final boolean[] done = new boolean[1];
        // The user id is saved before the initializer is created and started.
        TWPreferencesHelper.saveIntValue(context, 1, TWPreferencesHelper.UserPrefs.UD_USER_ID);
        // The long id is narrowed to int for the initializer, so ids above Integer.MAX_VALUE would
        // wrap.
        TWDownloadInitializerHelper init = new TWDownloadInitializerHelper(context, (int) contentPackageId);
        init.setOnDownloadInitializerListener(new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {
            public void onInitizalierDidSucceed() { done[0] = true; }
            public void onApiException(TWApiException e) { fail("prepare: " + e); }
        });
        init.prepareDownload();
        waitFor(done);
    }

    /** Runs request, a call on adverts, on a thread as the download does: "stored", or "failed" with the error. */
    public static String advertResult(TWAdvertiseHelper adverts, Runnable request) {
        // Both listener callbacks write into this one-element array. The first non-null value ends
        // the wait.
        final String[] result = new String[1];
        adverts.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {
            public void onAdvertiseResult(Advertise advertise) { result[0] = "stored"; }
            public void onApiException(TWApiException e) { result[0] = "failed " + e; }
        });
        // The request runs on its own thread, while the main looper is idled here, so callbacks
        // posted back to the main thread can run.
        new Thread(request).start();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() { return result[0] != null; }
        });
        return result[0];
    }

    private static void waitFor(final boolean[] done) {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() { return done[0]; }
        });
        // Resets the flag so the same array can serve another wait.
        done[0] = false;
    }
}
