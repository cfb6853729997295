/*
 * Tests TWHomeActivity against the data served for the tests: the issue list, refetching after the
 * background or a refresh broadcast, the update dialogs, the copy of the default reader and the
 * analytics hit on a tap. startHome builds and resumes the activity and idles until the list shows
 * its two issues. row and rowText read list entries, and idleUntilPublicationsStored waits for the
 * publications table to hold five rows, the sign that a fetch has finished. Tests that expect a
 * refetch first empty that table, so the wait cannot pass on data left from startup.
 */
package com.ixtazo.twpublishing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.TestSupport;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private TWApplication app;
    /**
     * Kept so that tests can drive lifecycle steps such as pause and resume after startHome.
     */
    private ActivityController<TWHomeActivity> controller;
    private TWHomeActivity home;
    private ListView list;

    @Before
    public void setUp() {
        app = (TWApplication) RuntimeEnvironment.getApplication();
        TestSupport.setUp(app);
    }

    private void startHome() {
        controller = Robolectric.buildActivity(TWHomeActivity.class).setup();
        home = controller.get();
        list = (ListView) home.findViewById(R.id.listContentPackages);
        // The list fills asynchronously, and two rows is the number of issues the test data gives.
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == 2;
            }
        });
    }

    private ContentPackage row(int position) {
        return (ContentPackage) list.getItemAtPosition(position);
    }

    private String rowText(int position, int viewId) {
        // The row view is built fresh from the adapter instead of taken from on-screen children,
        // so it works whether or not the list has been laid out.
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(viewId)).getText().toString();
    }

    private void idleUntilPublicationsStored(final ContentPackagePublicationDao pubDao) {
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Five is the number of publications over both issues in the test data; three of
                // them belong to package 1, as the first test checks.
                return pubDao.count() == 5;
            }
        });
    }

    // The home lists the stand-in's issues, newest first, with their publications stored.
    @Test
    public void homeListsTheServersIssuesNewestFirst() {
        startHome();

        // Package 1 is the newest issue, so with newest first it is row 0, and package 2 is row 1.
        assertEquals(1L, row(0).getContentPackageID());
        assertEquals("De Krant - dinsdag 12 maart 2024", rowText(0, R.id.txtTitle));
        assertEquals("12 maart 2024", rowText(0, R.id.txtDate));
        assertEquals("Niet gedownload", rowText(0, R.id.txtDownloaded));
        assertEquals("De Krant - maandag 11 maart 2024", rowText(1, R.id.txtTitle));
        assertTrue(row(1).getContentPackageFree());

        ContentPackagePublicationDao pubDao = app.daoSession.getContentPackagePublicationDao();
        // The same fetch stores the publications: three for package 1, with id 11 in the Replica
        // format.
        assertEquals(3, pubDao.queryBuilder().where(ContentPackagePublicationDao.Properties.ContentPackageID.eq(1L)).count());
        assertEquals("Replica", pubDao.load(11L).getPublicationTitleFormat());
        // Also from that fetch: the channel products are kept in preferences and no forced update
        // is flagged.
        assertTrue(TWPreferencesHelper.getStringValue(app, "ChannelProducts").contains("tw_subscription_month"));
        assertFalse(TWPreferencesHelper.getBooleanValue(app, "UD_FORCE_UPDATE"));
    }

    // The transition timer sets wasInBackground after its delay; the resume then clears it and refetches.
    @Test
    public void resumeAfterBackgroundRefetchesTheList() {
        startHome();
        ContentPackagePublicationDao pubDao = app.daoSession.getContentPackagePublicationDao();

        // Pausing starts the app's transition timer; after 500 ms its delay has not run out, after
        // five seconds more it has.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(app.wasInBackground);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(app.wasInBackground);

        // Emptying the publications means the wait below can pass only if the resume really
        // fetched again.
        pubDao.deleteAll();
        controller.resume();
        // The resume clears the flag right away, before any idling of the looper.
        assertFalse(app.wasInBackground);
        idleUntilPublicationsStored(pubDao);
    }

    // The refresh broadcast refetches, and rows already there keep their downloaded flag.
    @Test
    public void refreshBroadcastRefetchesAndKeepsDownloadedFlags() {
        startHome();
        ContentPackageDao cpDao = app.daoSession.getContentPackageDao();
        ContentPackagePublicationDao pubDao = app.daoSession.getContentPackagePublicationDao();
        // Package 2 is marked downloaded before the refetch, to check that the refetch keeps the
        // local flag instead of overwriting it with the server's data.
        ContentPackage cp = cpDao.load(2L);
        cp.setContentPackageDownloaded(true);
        cpDao.update(cp);
        pubDao.deleteAll();

        // The action comes from TWUtils.actionRefreshFilter, so the broadcast matches the filter
        // the home uses for refreshing.
        app.sendBroadcast(new Intent(com.ixtazo.twpublishing.utils.TWUtils.actionRefreshFilter(app)));
        idleUntilPublicationsStored(pubDao);

        // Clearing the session cache makes load read the stored row instead of returning the
        // entity changed in memory above.
        app.daoSession.clear();
        assertTrue(cpDao.load(2L).getContentPackageDownloaded());
        // Row 1 is package 2, the older issue, and its label shows the kept flag.
        assertEquals("Gedownload", rowText(1, R.id.txtDownloaded));
    }

    @Test
    public void forcedUpdateOnlyLeadsToTheStoreAndSuggestedOneCanBeDismissed() {
        startHome();

        // With the forced flag set, the dialog cannot be cancelled and its negative button is
        // hidden.
        TWPreferencesHelper.saveBooleanValue(home, true, "UD_FORCE_UPDATE");
        home.checkAppUpdate();
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(forced).isCancelable());
        assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // The positive button opens the store page but leaves the dialog showing, so there is no
        // way past it.
        forced.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(forced.isShowing());
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ixtazo.twpublishing", store.getDataString());
        // Dismissed by hand so that the next getLatestAlertDialog returns the new dialog and not
        // this one.
        forced.dismiss();

        TWPreferencesHelper.saveBooleanValue(home, false, "UD_FORCE_UPDATE");
        TWPreferencesHelper.saveBooleanValue(home, true, "UD_SUGGEST_UPDATE");
        home.checkAppUpdate();
        AlertDialog suggested = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(forced, suggested);
        assertTrue(shadowOf(suggested).isCancelable());
        // The suggested dialog's negative button dismisses it; idling lets the dismissal run
        // before the check.
        suggested.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(suggested.isShowing());
    }

    // The default reader is copied on the first start of a version only.
    @Test
    public void defaultReaderCopiedOncePerVersion() {
        startHome();
        // The copy runs in the background, and the last started version reaching 1 marks that
        // startup finished it.
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return TWPreferencesHelper.getLastStartedVersion(app) == 1;
            }
        });
        assertTrue(TWDownloadFileManager.getDefaultReaderHtmlFile(app).exists());

        // After the file is deleted, a second start with the same version must not copy it again.
        TWDownloadFileManager.getDefaultReaderHtmlFile(app).delete();
        startHome();
        assertFalse(TWDownloadFileManager.getDefaultReaderHtmlFile(app).exists());
    }

    // A tap on an issue reaches the analytics tracker ("Home"/"Click"/"Download"); offline, so no download starts.
    @Test
    public void tapOnIssueSendsAnalyticsHit() {
        startHome();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so the tap records the hit but
        // starts no download.
        shadowOf(cm).setActiveNetworkInfo(null);

        list.performItemClick(null, 0, 0);

        List<Map<String, String>> hits = AnalyticsUtils.getTracker(app).getHits();
        // The last hit is the tap's; &ec, &ea and &el are the event category, action and label
        // keys of the analytics hit.
        Map<String, String> hit = hits.get(hits.size() - 1);
        assertEquals("Home", hit.get("&ec"));
        assertEquals("Click", hit.get("&ea"));
        assertEquals("Download", hit.get("&el"));
    }
}
