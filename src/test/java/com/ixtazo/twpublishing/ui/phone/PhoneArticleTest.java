/*
 * Robolectric tests of the phone article screen. Each test downloads issue package 1 with one
 * replica publication, 11. open() starts TWPhoneArticleActivity for an article and returns the
 * page HTML, and the tests check that HTML, the action bar, and the activities started from
 * JavaScript alerts, the menu and JSBridge. shown() judges whether an element is visible only from
 * its tag's inline style, so hidden blocks still appear in the HTML.
 */
package com.ixtazo.twpublishing.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.TestSupport;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PhoneArticleTest {

    private TWApplication app;
    private TWPhoneArticleActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        // The cast works because the test runner builds the app's own application class, and the
        // helpers below need its daoSession.
        app = (TWApplication) RuntimeEnvironment.getApplication();
        TestSupport.setUp(app);
        // Articles 1111 and 1112, opened by the tests, come from this issue, so every test opens
        // content that is already stored.
        TestSupport.downloadIssue(app, 1,
                new ContentPackagePublication(11L, 1, "De Krant", "Replica", "main", 1, 4, 11, false, false, false));
    }

    /** Opens the article as the replica reader does on a phone; waits until the page holds all of 'expected'. */
    private String open(int contentId, final String... expected) {
        Intent intent = new Intent(app, TWPhoneArticleActivity.class);
        // Content id, publication 11 and page 111 are the only extras the activity is given, so it
        // must find the article from these alone.
        intent.putExtra(TWPhoneArticleFragment.CONTENT_ID, contentId);
        intent.putExtra(TWPhoneArticleFragment.PUBLICATION_ID, 11L);
        intent.putExtra(TWPhoneArticleFragment.PUBLICATION_PAGE_ID, 111L);
        // setup() drives the activity through create, start and resume, so the fragment tagged
        // "article" exists when bridge() looks for it.
        activity = Robolectric.buildActivity(TWPhoneArticleActivity.class, intent).setup().get();
        webView = (WebView) activity.findViewById(R.id.webView1);
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (String s : expected) {
                    // Returns false at the first missing fragment; an empty 'expected' ends the
                    // wait at once.
                    if (!html().contains(s)) return false;
                }
                return true;
            }
        });
        return html();
    }

    private String html() {
        // Only HTML passed through loadDataWithBaseURL is seen here, so the check stays on the
        // article template even if loadUrl calls follow.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** Whether the element whose tag holds 'marker' is shown. */
    private static boolean shown(String html, String marker) {
        int i = html.indexOf(marker);
        // The tag runs from the last '<' before the marker to the first '>' after it: for <div
        // id="photos" style="display: none;"> the substring holds the style, so false. The marker
        // must be present, since -1 would make substring throw.
        return !html.substring(html.lastIndexOf('<', i), html.indexOf('>', i)).contains("display: none;");
    }

    private TWPhoneArticleFragment.JSBridge bridge() {
        // The qualified .new binds a fresh JSBridge to the fragment, so its calls act on that
        // fragment as the page's buttons would.
        return ((TWPhoneArticleFragment) activity.getSupportFragmentManager().findFragmentByTag("article")).new JSBridge();
    }

    // The downloaded article in the template, with the stand-in's banners; photo tap, share and up
    @Test
    public void articleFromDownloadedIssueWithBanners() throws Exception {
        String base = TestSupport.server().baseUrl();
        // Waiting for both banner URLs means the advert HTML has been merged into the page before
        // any assertion runs.
        String html = open(1111, base + "advertise/image/banner_top", base + "advertise/image/banner_bottom");
        assertTrue(html.indexOf("banner_top") < html.indexOf("Nieuwe tramlijn door de binnenstad"));
        assertTrue(html.indexOf("banner_bottom") > html.indexOf("De werken starten in het najaar."));
        // Slashes are escaped as "\/" because that is how photo item 11112's file path appears
        // inside the page.
        String photo = ContentHelper.filePathForContentItemId(11, 11112, app).getAbsolutePath().replace("/", "\\/");
        for (String part : new String[] {"<h1>Nieuwe tramlijn door de binnenstad</h1>", "De stad legt tegen 2026 een",
                "Nieuwe tramlijn tegen 2026.", "Els Peeters", "font-size: 15px", "De nieuwe tram bij een testrit.", photo}) {
            assertTrue(part, html.contains(part));
        }
        assertTrue(shown(html, "id=\"photos\""));
        // (?s) lets .* cross line breaks, so any @NAME@ template placeholder left anywhere in the
        // page fails the test.
        assertFalse(html.matches("(?s).*@[A-Z_]+@.*"));
        assertEquals("Nieuwe tramlijn door de binnenstad", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Nieuws", activity.getSupportActionBar().getSubtitle().toString());

        // An alert carrying "0" is how the page reports a tap on photo 0; the result receiver does
        // nothing because the activity's reaction is read from the started intent.
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, null, "0", new JsResult(new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult result) { }
        }));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(TWImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(0, viewer.getIntExtra("open_index", -1));
        ArrayList<?> images = (ArrayList<?>) viewer.getSerializableExtra("images");
        assertEquals(1, images.size());
        assertTrue(images.get(0) instanceof TWContentItem);

        // share menu: the article's link to a share target
        TestSupport.addShareTarget(app, "com.example.gmail");
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_share));
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        String shared = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must begin with the article's web link and also carry its opening
        // sentence.
        assertTrue(shared, shared.startsWith(base + "web/artikel-1111") && shared.contains("De stad legt tegen 2026"));

        // up closes the screen
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void photosEnrichmentsAndTitleLeftOutWhenTheArticleHasNone() {
        ContentItem text = ContentHelper.getTextContentItem(1112, app);
        text.setTitle(null);
        // The null title is stored before open() so the activity reads it from the database.
        app.daoSession.getContentItemDao().update(text);
        String html = open(1112, "De bibliotheek opent vanaf april");
        // A missing title becomes an empty h1 and an empty action bar title, not the text "null".
        assertTrue(html.contains("<h1></h1>"));
        assertEquals("", activity.getSupportActionBar().getTitle().toString());
        assertFalse(shown(html, "id=\"photos\""));
        assertFalse(shown(html, "JSBridge.openPhotos()"));
        assertFalse(shown(html, "JSBridge.openVideo()"));
        assertFalse(shown(html, "JSBridge.openLink()"));
    }

    @Test
    public void enrichmentButtonsByType() {
        // Deleting article 1111's "video/url" items leaves photos and a link, so only the video
        // button should be hidden.
        app.daoSession.getContentItemDao().deleteInTx(PublicationPageHelper.getExtraContentItemsForContentID(1111, "video/url", app));
        String html = open(1111, "Nieuwe tramlijn");
        assertTrue(shown(html, "JSBridge.openPhotos()"));
        assertFalse(shown(html, "JSBridge.openVideo()"));
        assertTrue(shown(html, "JSBridge.openLink()"));

        // Calls what the link button's onclick runs; the web view screen gets the link's URL built
        // on the server base.
        bridge().openLink();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(TWWebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(TestSupport.server().baseUrl() + "web/link-tram", web.getStringExtra(TWWebviewActivity.WEB_URL));
        bridge().openPhotos();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(TWImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, ((ArrayList<?>) viewer.getSerializableExtra("images")).size());
    }
}
