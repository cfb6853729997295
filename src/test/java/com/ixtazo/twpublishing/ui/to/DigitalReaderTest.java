/*
 * Robolectric tests of the digital reader, DSNextGenReaderActivity. Setup copies the default
 * reader page from assets and downloads issue package 1 in its replica, tablet-optimized and
 * supplement publications. It then opens the replica reader and presses its switch, and the intent
 * this starts builds the digital reader. LoadedUrls records every URL the WebView loads, and
 * alert() feeds JSON messages in as the page's JavaScript alerts would. Each test checks the
 * activity started, toast, preference, analytics hit or JavaScript reply that results.
 */
package com.ixtazo.twpublishing.ui.to;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.TestSupport;
import com.ixtazo.twpublishing.api.TWDownloadHelper.DownloadMode;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.TWLiveNewsActivity;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.hybrid.TWHybridReaderActivity;
import com.ixtazo.twpublishing.ui.hybrid.TWSupplementsActivity;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWAssetsCopier;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DigitalReaderTest.LoadedUrls.class)
public class DigitalReaderTest {

    /** Keeps every URL the WebView is given: the page load is followed by javascript: calls. */
    @Implements(WebView.class)
    public static class LoadedUrls extends ShadowWebView {
        /**
         * Static, so it is shared by every WebView shadow and survives between tests; setUp clears
         * it before any page loads.
         */
        static final List<String> urls = new ArrayList<String>();

        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            // Calling super keeps ShadowWebView's own record, which getLastLoadedUrl() reads in
            // the tests.
            super.loadUrl(url);
        }
    }

    private TWApplication app;
    private DSNextGenReaderActivity activity;
    private WebView webView;

    @Before
    public void openDownloadedIssue() throws Exception {
        app = (TWApplication) RuntimeEnvironment.getApplication();
        TestSupport.setUp(app);
        LoadedUrls.urls.clear();
        new TWAssetsCopier(app).copyDefaultReaderFromAssets();
        // The digital reader loads this file, so setup waits for the copy to exist before going
        // on.
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return TWDownloadFileManager.getDefaultReaderHtmlFile(app).exists();
            }
        });
        // package 1 in both editions; its optional supplement stays out
        TWPreferencesHelper.saveIntValue(app, 2, TWPreferencesHelper.UserPrefs.UD_PREFERED_READER);
        TestSupport.downloadIssue(app, 1, publication(11, "Replica", "main", 1), publication(13, "TabletOptimized", "main", 3),
                publication(12, "Replica", "supplement", 2));
        // the replica reader as the home opens it; its switch hands over to the digital reader
        Intent replica = new Intent(app, TWHybridReaderActivity.class).putExtra(TWHybridReaderActivity.CONTENTPACKAGE_ID, 1)
                .putExtra(TWHybridReaderActivity.OPEN_MODE, DownloadMode.DownloadModePDF.ordinal());
        // The replica reader opens in PDF mode, as the home screen would open it.
        TWHybridReaderActivity reader = Robolectric.buildActivity(TWHybridReaderActivity.class, replica).setup().get();
        // Idling runs the tasks the reader posted on creation before its buttons are pressed.
        shadowOf(Looper.getMainLooper()).idle();
        // btnSwitch shows the switch panel and buttonContinue confirms it, which finishes the
        // replica reader and starts the digital reader.
        reader.findViewById(R.id.btnSwitch).performClick();
        reader.findViewById(R.id.buttonContinue).performClick();
        assertTrue(reader.isFinishing());
        Intent intent = shadowOf(reader).getNextStartedActivity();
        // The digital reader is built from the exact intent the replica reader started, so its
        // extras are the ones the app passes.
        activity = Robolectric.buildActivity(DSNextGenReaderActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The WebView lives in the reader fragment's view, not directly in the activity layout.
        webView = (WebView) activity.getReaderFragment().getView().findViewById(R.id.htmlWebview);
    }

    @Test
    public void j7_readerLoadsTheIssueAtItsRoute() throws Exception {
        File reader = TWDownloadFileManager.getDefaultReaderHtmlFile(app);
        // The route names package 1 and publication 13, the tablet-optimized edition, so the
        // reader opens that edition. The list is printed on failure.
        assertTrue(LoadedUrls.urls.toString(), LoadedUrls.urls.contains("file://" + reader.getAbsolutePath() + "#package/1/pub/13"));
        // where reader.js reads the issue's content: ../<package>/content/, with the night edition's advert
        final File content = new File(reader.getParentFile(), "../1/content");
        assertTrue(new File(content, "articles.json").exists());
        assertTrue(TWUtils.loadFile(new File(content, "interstitial.json").getPath(), true, app).contains("\"page\":2,\"id\":6,"));
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The image file is named after the advert's id, 6, taken from interstitial.json,
                // and must be non-empty, not just created.
                return new File(content, "interstitial_6_p.jpg").length() > 0;
            }
        });
        // the open is reported
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The open report carries the package id, 1, after OpenNewspaper/.
                return TestSupport.server().openReports().toString().contains("OpenNewspaper/1/");
            }
        });
    }

    @Test
    public void messagesLeadToTheirActions() {
        alert("{\"openSupplements\":true}");
        // openSupplements passes the open package's id, 1, as a long extra.
        assertEquals(1L, started(TWSupplementsActivity.class).getLongExtra("CONTENTPACKAGE_ID", 0));
        alert("{\"sendSupplementOpenWithPrefix\":\"nieuw\"}");
        started(TWSupplementsActivity.class);
        alert("{\"openRSSFeed\":true}");
        started(TWLiveNewsActivity.class);
        alert("{\"openUrl\":\"http://example.org/a\"}");
        assertEquals("http://example.org/a", started(TWWebviewActivity.class).getStringExtra(TWWebviewActivity.WEB_URL));

        alert("{\"getSupplementsNotOpenedValue\":true}");
        // The answer goes back to the page as a javascript: URL that calls
        // setSupplementsNotOpenedValue and ends in ",true)".
        String js = shadowOf(webView).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:app.platform.setSupplementsNotOpenedValue(") && js.endsWith(",true)"));

        alert("{\"updateReaderPreference\":\"replica\"}");
        // "replica" maps to PDF mode and "nextgen" to tablet-optimized, both saved as the
        // preferred reader.
        assertEquals(DownloadMode.DownloadModePDF, TWPreferencesHelper.getPreferedReaderVersion(app));
        alert("{\"updateReaderPreference\":\"nextgen\"}");
        assertEquals(DownloadMode.DownloadModeTabletOptimized, TWPreferencesHelper.getPreferedReaderVersion(app));

        alert("{\"sendGoogleInfo\":{\"module\":\"nextgen\",\"page\":\"2\",\"tempName\":\"page\",\"title\":\"Sport\"}}");
        List<Map<String, String>> hits = AnalyticsUtils.getTracker(app).getHits();
        String screen = hits.get(hits.size() - 1).get("&cd");
        // The screen name must start with the module and end with page, tempName and title, here
        // "/2/page/Sport"; the part between them is not checked.
        assertTrue(screen, screen.startsWith("/nextgen/") && screen.endsWith("/2/page/Sport"));

        alert("{\"shareArticle\":{\"title\":\"T\",\"introduction\":\"I\",\"url\":\"http://example.org/t\"}}");
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });

        alert("{\"goBack\":true}");
        assertTrue(activity.isFinishing());

        // the same page view for a package that is no longer stored
        app.daoSession.getContentPackageDao().deleteByKey(1L);
        alert("{\"sendGoogleInfo\":{\"module\":\"nextgen\",\"page\":\"3\",\"tempName\":\"page\",\"title\":\"Sport\"}}");
        hits = AnalyticsUtils.getTracker(app).getHits();
        screen = hits.get(hits.size() - 1).get("&cd");
        assertTrue(screen, screen.startsWith("/nextgen/") && screen.endsWith("/3/page/Sport"));
    }

    @Test
    public void imageViewerGetsOnlyFilesInsideTheContentFolder() {
        // The second file name climbs four folders out of the content folder.
        alert("{\"openImageViewer\":{\"images\":[{\"FileName\":\"images/1.jpg\",\"Id\":1,\"Caption\":\"Foto\"},"
                + "{\"FileName\":\"../../../../shared_prefs/ds-prefs.xml\",\"Id\":2,\"Caption\":\"x\"}],\"index\":0}}");
        @SuppressWarnings("unchecked")
        ArrayList<TWContentItem> images = (ArrayList<TWContentItem>) started(TWImageViewerActivity.class).getSerializableExtra("images");
        assertEquals(1, images.size());
        // Only the first image is passed on, with its name resolved to an absolute path inside
        // package 1's content directory.
        assertEquals(new File(TWDownloadFileManager.getContentDirectoryForContentPackageId(app, 1), "images/1.jpg").getAbsolutePath(), images.get(0).getFileName());
    }

    @Test
    public void replicaSwitchHasThreeOutcomes() {
        // Publication 11 is the replica the switch needs; its downloaded flag and the app's
        // downloading flag choose among the outcomes.
        ContentPackagePublication replica = app.daoSession.getContentPackagePublicationDao().load(11L);
        replica.setDownloaded(false);
        replica.update();
        alert("{\"switchToReplica\":true}");
        assertEquals(app.getString(R.string.paper_version_not_available), ShadowToast.getTextOfLatestToast());
        app.setDownloading(true);
        // The replica is still marked not downloaded here, yet the download-in-progress toast is
        // shown.
        alert("{\"switchToReplica\":true}");
        assertEquals(app.getString(R.string.downloading_in_progress), ShadowToast.getTextOfLatestToast());
        // The flag is reset so it does not block the switch that follows.
        app.setDownloading(false);

        replica.setDownloaded(true);
        replica.update();
        alert("{\"switchToReplica\":true}");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.SwitchNewspaperLayout).getVisibility());
        activity.findViewById(R.id.buttonContinue).performClick();
        Intent intent = started(TWHybridReaderActivity.class);
        // Continuing opens the hybrid reader in PDF mode and closes the digital reader.
        assertEquals(DownloadMode.DownloadModePDF.ordinal(), intent.getIntExtra(TWHybridReaderActivity.OPEN_MODE, -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void supplementsResultCodes() {
        // Result code 2 for supplement 12, which setup left out of the download, asks first
        // whether to download it.
        activity.onActivityResult(10, 2, new Intent().putExtra("SelectedPublication", 12L));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.main_this_supplement_is_not_downloaded_yet), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming shows a progress dialog, and the wait below lasts until the app's downloading
        // flag clears.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !app.isDownloading();
            }
        });
        assertEquals(12, started(TWHybridReaderActivity.class).getIntExtra(TWHybridReaderActivity.PUBLICATION_ID, 0));

        // Result code 1 opens the hybrid reader for the publication directly, without a dialog.
        activity.onActivityResult(10, 1, new Intent().putExtra("SelectedPublication", 12L));
        assertEquals(12, started(TWHybridReaderActivity.class).getIntExtra(TWHybridReaderActivity.PUBLICATION_ID, 0));
    }

    private void alert(String message) {
        // A one-element array lets the anonymous receiver record the result while the local stays
        // final.
        final boolean[] confirmed = new boolean[1];
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult r) {
                confirmed[0] = true;
            }
        });
        // true means the activity handled the alert; confirmed shows it also completed the
        // JsResult, which the page would otherwise wait on.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, webView.getUrl(), message, result));
        assertTrue(confirmed[0]);
    }

    private Intent started(Class<?> activityClass) {
        // Each call takes the next started intent from the queue, so calls must follow the order
        // of starts; with none left, getComponent throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static ContentPackagePublication publication(long id, String format, String type, int position) {
        // The format fills two arguments and the id is repeated as an int; the last flag is true
        // only for the "supplement" type.
        return new ContentPackagePublication(id, 1, format, format, type, position, 3, (int) id, false, false, type.equals("supplement"));
    }
}
