/*
 * Checks how the splash advert is fetched, stored and cleared. startupAdvertise registers a
 * listener on a new TWAdvertiseHelper, starts the request and idles the looper until the listener
 * sets done. The first test lets the home activity fetch and store the advert, then asks again for
 * the same id and checks that the stored state is reused rather than the image being downloaded
 * again. The second test points the API URL at a PublisherServer whose adverts list is empty and
 * checks that the stored image and both preferences are cleared.
 */
package com.ixtazo.twpublishing.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.ixtazo.twpublishing.TestSupport;
import com.ixtazo.twpublishing.dao.Advertise;
import com.ixtazo.twpublishing.helper.FileLocationHelper;
import com.ixtazo.twpublishing.ui.TWHomeActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.publisher.PublisherServer;

// The splash advert, as the home screen asks for it
@RunWith(RobolectricTestRunner.class)
public class SplashAdvertiseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context ctx;
    /**
     * One-slot arrays let the anonymous listener hand its values back to the test; they live for
     * the whole test, so startupAdvertise must reset done before each request.
     */
    private final Advertise[] result = new Advertise[1];
    private final boolean[] done = new boolean[1];

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        TestSupport.setUp(ctx);
    }

    private Advertise startupAdvertise() {
        // Without this reset, a second call would see the flag left by the first request, end the
        // wait at once and return the old advert.
        done[0] = false;
        TWAdvertiseHelper helper = new TWAdvertiseHelper(ctx);
        helper.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {
            public void onAdvertiseResult(Advertise advertise) {
                result[0] = advertise;
                done[0] = true;
            }

            public void onApiException(TWApiException e) {
                // An API error fails the test at once instead of leaving idleUntil waiting for a
                // flag that is never set.
                fail("splash: " + e);
            }
        });
        helper.getStartupAdvertise();
        // idleUntil keeps running the looper until the callable returns true, which happens only
        // once the listener has set done.
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
        return result[0];
    }

    private int pref(String key) {
        return TWPreferencesHelper.getIntvalue(ctx, key);
    }

    @Test
    public void splashKeptThenReusedForTheSameId() {
        // Starting the home activity makes it request the splash advert on its own; the id
        // preference turning 1 is the sign that the advert was stored.
        Robolectric.buildActivity(TWHomeActivity.class).setup();
        final File image = FileLocationHelper.splashAdvertiseImage(ctx);
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return pref("splashAdvertiseId") == 1;
            }
        });
        assertTrue(image.length() > 0);
        assertEquals(3, pref("splashAdvertiseDuration"));

        // Deleting the image makes a second download visible, because the file would exist again
        // if the helper fetched it anew.
        image.delete();
        assertEquals(1, startupAdvertise().getAdvertiseID());
        assertFalse(image.exists()); // the kept one counts: not fetched again
    }

    @Test
    public void splashRemovedWhenTheServerHasNone() throws Exception {
        startupAdvertise();
        File image = FileLocationHelper.splashAdvertiseImage(ctx);
        assertTrue(image.exists());

        // the stand-in's data without adverts
        File data = new File(System.getProperty("publisher.data", "stubs/publisher-server/data"));
        // The source folder comes from the publisher.data system property, or the default stub
        // data folder; the app, users and packages files are copied unchanged and only the adverts
        // file is replaced by an empty array.
        File none = tmp.newFolder();
        for (String name : new String[] {"app.json", "users.json", "packages.json"}) {
            Files.copy(new File(data, name).toPath(), new File(none, name).toPath());
        }
        Files.write(new File(none, "adverts.json").toPath(), "[]".getBytes("UTF-8"));
        PublisherServer server = new PublisherServer(none);
        // Port 0 lets the server pick a free port, and baseUrl then reports the address to use.
        server.start(0);
        try {
            // The API URL preference is pointed at this server so the next request goes there; the
            // finally block stops the server even when the assertion fails.
            TWPreferencesHelper.saveStringValue(ctx, server.baseUrl(), TWPreferencesHelper.UserPrefs.UD_APIURL);
            assertNull(startupAdvertise());
        } finally {
            server.stop();
        }
        // With no advert on the server the helper returns null, removes the kept image and resets
        // both id and duration to 0.
        assertFalse(image.exists());
        assertEquals(0, pref("splashAdvertiseId"));
        assertEquals(0, pref("splashAdvertiseDuration"));
    }
}
