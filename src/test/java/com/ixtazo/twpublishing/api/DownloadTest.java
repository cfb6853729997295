/*
 * Robolectric tests of how TWHomeActivity downloads and opens issues against PublisherServer.
 * Before each test the state is reset, the preferred reader is set to PDF and the home is started.
 * The setup then waits until the home's first fetch has stored packages 1 and 2. The tests cover a
 * subscriber's PDF download and the reader it opens, and storage of interstitial adverts. They
 * also cover opening an issue already downloaded, with and without a mode fallback. The rest cover
 * a download refused by the server, no network, a second tap during a download, and open reports
 * queued offline and sent later.
 */
package com.ixtazo.twpublishing.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.TestSupport;
import com.ixtazo.twpublishing.api.TWDownloadHelper.DownloadMode;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.ContentHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.ui.TWHomeActivity;
import com.ixtazo.twpublishing.ui.hybrid.TWHybridReaderActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private TWApplication app;
    private TWHomeActivity home;

    @Before
    public void startHome() {
        app = (TWApplication) RuntimeEnvironment.getApplication();
        TestSupport.setUp(app);
        // Saved before the activity is built, so the home sees the PDF preference from its first
        // use.
        TWPreferencesHelper.saveIntValue(app, 1, "UD_PREFERED_READER"); // PDF
        home = Robolectric.buildActivity(TWHomeActivity.class).setup().get();
        // Tests rely on packages 1 and 2 being present; cp returns null until the home's fetch has
        // stored them.
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return cp(1) != null && cp(2) != null;
            }
        });
    }

    private ContentPackage cp(long id) {
        // Returns null when no row has that id, which the setup wait depends on.
        return app.daoSession.getContentPackageDao().load(id);
    }

    // package 2 as downloaded in PDF only
    private ContentPackage downloadedIssue2() {
        // Marks package 2 and its publication 21 downloaded directly in the database, without
        // files, so the home takes the open path and not the download path.
        ContentPackage cp = cp(2);
        cp.setContentPackageDownloaded(true);
        app.daoSession.getContentPackageDao().update(cp);
        ContentPackagePublication pub = app.daoSession.getContentPackagePublicationDao().load(21L);
        pub.setDownloaded(true);
        pub.update();
        return cp;
    }

    private void setNetwork(NetworkInfo info) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private String text(int id) {
        return app.getString(id);
    }

    // A subscriber taps a new issue; it downloads in PDF mode and the reader opens
    @Test
    public void pdfDownloadThroughHome() {
        // Login, a "digital" subscription and user 1 make package 1 downloadable.
        // refusedDownloadOpensPaywall shows it is refused without this state.
        TWPreferencesHelper.saveBooleanValue(app, true, "LoggedIn");
        TWPreferencesHelper.saveStringValue(app, "digital", "SubscriptionType");
        TWPreferencesHelper.saveIntValue(app, 1, "UD_USER_ID");
        home.downloadOrOpenContentPackage(cp(1));
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Waiting also for isDownloading to turn false makes the checks below run after
                // all download work has finished, not just after the flag is set.
                return Boolean.TRUE.equals(cp(1).getContentPackageDownloaded()) && !app.isDownloading();
            }
        });
        assertEquals(text(R.string.download_finished), ShadowToast.getTextOfLatestToast());
        // opened early, from the progress (> 20 % with the first pages there), not at the end
        assertTrue(ShadowToast.showedToast(text(R.string.progress_open_newspaper)));

        File folder = PublicationHelper.publicationFilePathForPublicationID(11, app);
        // Pages 111 to 114 must each be flagged as PDF-downloaded and have a non-empty
        // page_<id>.pdf in publication 11's folder.
        for (long pageId : new long[] {111, 112, 113, 114}) {
            PublicationPage page = PublicationPageHelper.getPublicationPageForId(pageId, app);
            assertTrue(page.getPDFDownloaded());
            assertTrue(new File(folder, "page_" + pageId + ".pdf").length() > 0);
        }
        // the PDF interstitial advert (page 3) became an "Ad" page; pages from 3 on moved one up
        List<PublicationPage> pages = ContentPackageHelper.publicationPagesForPublicationId(11, app);
        StringBuilder order = new StringBuilder();
        for (PublicationPage page : pages) {
            // Builds "number:category " for each page in list order, so one string check covers
            // the numbering and the advert's position.
            order.append(page.getPageNumber()).append(':').append(page.getPageCategory()).append(' ');
        }
        assertEquals("1:Nieuws 2:Nieuws 3:Ad 4:Sport 5:Sport ", order.toString());
        assertEquals("5", pages.get(2).getPageLabel());
        // The fourth entry, page number 4, holds page 113, which sat at number 3 before the advert
        // went in.
        assertEquals(113L, pages.get(3).getPublicationPageID());
        // The advert behind the "Ad" page is stored under id 5.
        assertNotNull(app.daoSession.getAdvertiseDao().load(5L));
        // Besides the pages, the download stored a content file, the article text and one
        // "video/url" extra for content 1111.
        assertTrue(ContentHelper.filePathForContentItemId(11, 11112, app).exists());
        assertEquals("Nieuwe tramlijn door de binnenstad", ContentHelper.getTextContentItem(1111, app).getTitle());
        assertEquals(1, PublicationPageHelper.getExtraContentItemsForContentID(1111, "video/url", app).size());
        assertTrue(app.daoSession.getContentPackagePublicationDao().load(11L).getDownloaded());
        assertFalse(app.daoSession.getContentPackagePublicationDao().load(12L).getDownloaded()); // optional supplement
        assertFalse(app.daoSession.getContentPackagePublicationDao().load(13L).getDownloaded()); // PDF mode only

        // getNextStartedActivity returns the next started intent and consumes it.
        Intent reader = shadowOf(home).getNextStartedActivity();
        assertEquals(TWHybridReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1, reader.getIntExtra(TWHybridReaderActivity.CONTENTPACKAGE_ID, 0));
        // The mode travels as the DownloadMode ordinal. The default of -1 makes a missing extra
        // fail the check.
        assertEquals(DownloadMode.DownloadModePDF.ordinal(), reader.getIntExtra(TWHybridReaderActivity.OPEN_MODE, -1));
    }

    // A downloaded issue opens in the preferred mode
    // the interstitial adverts report once stored: a PDF advert for a page number without a row
    // (page 3 of a one-page main paper) still gets its page, and page 16 of issue 2 (11 + advert 5) stays
    @Test
    public void interstitialAdvertsAreStoredAndReported() {
        // Publication 11 gets only page 1. The row for page 16 belongs to publication 21.
        app.daoSession.getPublicationPageDao().insert(new PublicationPage(111, 11L, 1, "1", "Nieuws", "left", true));
        app.daoSession.getPublicationPageDao().insert(new PublicationPage(16, 21L, 1, "1", "Nieuws", "left", true));
        assertEquals("stored", adverts(true));
        List<PublicationPage> pages = ContentPackageHelper.publicationPagesForPublicationId(11, app);
        // The hand-inserted page plus the advert page make two.
        assertEquals(2, pages.size());
        assertEquals("Ad", pages.get(1).getPageCategory());
        assertEquals("5", pages.get(1).getPageLabel());
        // The advert keeps its number 3 even though pages 2 and 3 do not exist.
        assertEquals(3, pages.get(1).getPageNumber());
        // Storing the adverts leaves page 16 attached to publication 21.
        assertEquals(21L, (long) PublicationPageHelper.getPublicationPageForId(16, app).getPublicationID());

        assertEquals("stored", adverts(false));
        // The night-edition path writes interstitial.json into package 1's content directory.
        assertTrue(new File(TWDownloadFileManager.getContentDirectoryForContentPackageId(app, 1), "interstitial.json").exists());
    }

    /** The PDF or the night edition's interstitial adverts of issue 1. */
    private String adverts(final boolean pdf) {
        // A fresh helper per call; advertResult sets its listener before the request runs.
        final TWAdvertiseHelper adverts = new TWAdvertiseHelper(app);
        return TestSupport.advertResult(adverts, new Runnable() {
            public void run() {
                if (pdf) {
                    adverts.downloadPdfInterstitialAdvertises(cp(1));
                } else {
                    adverts.downloadAdvertiseForTONightEdition(cp(1));
                }
            }
        });
    }

    @Test
    public void openDownloadedIssue() {
        // No looper idling is needed: the reader intent is already there when
        // downloadOrOpenContentPackage returns.
        home.downloadOrOpenContentPackage(downloadedIssue2());

        Intent reader = shadowOf(home).getNextStartedActivity();
        assertEquals(TWHybridReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(2, reader.getIntExtra(TWHybridReaderActivity.CONTENTPACKAGE_ID, 0));
        assertEquals(DownloadMode.DownloadModePDF.ordinal(), reader.getIntExtra(TWHybridReaderActivity.OPEN_MODE, -1));
    }

    @Test
    public void fallbackModeWithToast() {
        TWPreferencesHelper.saveIntValue(app, 0, "UD_PREFERED_READER"); // digital, not there
        home.downloadOrOpenContentPackage(downloadedIssue2());

        // The toast comes together with the open, and the next lines check that the mode fell back
        // to PDF.
        assertEquals(text(R.string.digital_version_not_available), ShadowToast.getTextOfLatestToast());
        Intent reader = shadowOf(home).getNextStartedActivity();
        assertEquals(DownloadMode.DownloadModePDF.ordinal(), reader.getIntExtra(TWHybridReaderActivity.OPEN_MODE, -1));
    }

    @Test
    public void refusedDownloadOpensPaywall() {
        // Without login, package 1 is refused locally and package 2 is allowed.
        assertFalse(TWDownloadHelper.isAbleToDownloadContentPackage(cp(1), app));
        assertTrue(TWDownloadHelper.isAbleToDownloadContentPackage(cp(2), app)); // free
        // a free download the server does not know of: user 2 has no credits
        TWPreferencesHelper.saveIntValue(app, 1, TWPreferencesHelper.UserPrefs.UD_NUMBER_FREE_DOWNLOADS);
        TWPreferencesHelper.saveIntValue(app, 2, "UD_USER_ID");
        assertTrue(TWDownloadHelper.isAbleToDownloadContentPackage(cp(1), app));

        home.downloadOrOpenContentPackage(cp(1));
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The refusal shows up as a fragment tagged "login" on the home.
                return home.getSupportFragmentManager().findFragmentByTag("login") != null;
            }
        });
        assertFalse(app.isDownloading());
        // After the refusal nothing is downloading and package 1 is not marked downloaded.
        assertFalse(cp(1).getContentPackageDownloaded());
    }

    @Test
    public void noNetworkStoresNothing() {
        // A null active network makes haveNetworkConnection return false.
        setNetwork(null);
        home.downloadOrOpenContentPackage(cp(2));
        // One idle is enough, since no network work should be started.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(text(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertFalse(app.isDownloading());
        assertTrue(ContentPackageHelper.publicationPagesForPublicationId(21, app).isEmpty());
        // Neither page rows nor publication 21's folder may exist, so nothing was stored before
        // the network check.
        assertFalse(PublicationHelper.publicationFilePathForPublicationID(21, app).exists());
    }

    @Test
    public void oneDownloadAtATime() {
        home.downloadOrOpenContentPackage(cp(2));
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return app.isDownloading();
            }
        });
        // While the download runs, the app records the id of the package being downloaded.
        assertEquals(2, app.getContentPackageIdDownloading());

        home.downloadOrOpenContentPackage(cp(2)); // a second tap while it runs
        // The second tap is refused at once with a toast, without idling the looper.
        assertEquals(text(R.string.downloading_only1), ShadowToast.getTextOfLatestToast());

        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !app.isDownloading();
            }
        });
        assertTrue(cp(2).getContentPackageDownloaded());
        // After completion the recorded id returns to 0.
        assertEquals(0, app.getContentPackageIdDownloading());
    }

    @Test
    public void openReportQueuedOfflineAndSentLater() {
        ContentPackage cp = downloadedIssue2();
        // The current network info is kept so it can be restored after the offline part.
        NetworkInfo online = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        setNetwork(null);
        home.downloadOrOpenContentPackage(cp);
        shadowOf(Looper.getMainLooper()).idle();
        // Opening offline queues the open report in preferences and sends nothing to the server.
        assertEquals(1, TWPreferencesHelper.getPendingRequests(app).size());
        assertTrue(TestSupport.server().openReports().isEmpty());

        setNetwork(online);
        // The open made once back online sends the queued report and its own, so the server sees
        // two and the queue is emptied.
        home.downloadOrOpenContentPackage(cp);
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return TestSupport.server().openReports().size() == 2;
            }
        });
        assertTrue(TWPreferencesHelper.getPendingRequests(app).isEmpty());
        // The first report the server recorded carries the OpenNewspaper path checked here.
        assertTrue(TestSupport.server().openReports().get(0).contains("/OpenNewspaper/2/1/"));
    }
}
