/*
 * Tests TWHybridReaderActivity, the issue reader, on package 1 stored with three publications: the
 * main Replica edition 11, the optional supplement 12 and the TabletOptimized edition 13.
 * openReader saves the preferred reader, stores the issue and opens publication 11 in PDF mode;
 * open builds the reader intent and idles so its pages load. The tests then drive the category
 * header, page strip, pager, supplements dialog and page, switch overlay and article popup, and
 * read started activities through started. The last two tests cover TWLiveNewsActivity and
 * TWSupplementsActivity on their own.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.util.Constants;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.TestSupport;
import com.ixtazo.twpublishing.api.TWAdvertiseHelper;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.TWLiveNewsActivity;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.phone.TWPhoneArticleActivity;
import com.ixtazo.twpublishing.ui.phone.TWPhoneArticleFragment;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.view.NBSupplementView;
import com.ixtazo.twpublishing.view.TWSupplementsView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReplicaReaderTest {

    private TWApplication app;
    private ActivityController<TWHybridReaderActivity> controller;
    private TWHybridReaderActivity reader;

    @Before
    public void setUp() {
        app = (TWApplication) RuntimeEnvironment.getApplication();
        TestSupport.setUp(app);
    }

    /** Package 1 of the stand-in, downloaded for its subscriber; the optional supplement stays out. */
    private void openReader(int readerPref) {
        download(readerPref);
        open(TWDownloadHelper.DownloadMode.DownloadModePDF);
    }

    private void download(int readerPref) {
        // Saved before downloadIssue runs so that the download sees the chosen reader.
        TWPreferencesHelper.saveIntValue(app, readerPref, TWPreferencesHelper.UserPrefs.UD_PREFERED_READER);
        TestSupport.downloadIssue(app, 1, publication(11, "De Krant", "Replica", "main", 1, false),
                publication(12, "Weekend", "Replica", "supplement", 2, true),
                publication(13, "De Krant digitaal", "TabletOptimized", "main", 3, false));
    }

    private void open(TWDownloadHelper.DownloadMode mode) {
        Intent intent = new Intent(app, TWHybridReaderActivity.class)
                .putExtra(TWHybridReaderActivity.CONTENTPACKAGE_ID, 1)
                .putExtra(TWHybridReaderActivity.PUBLICATION_ID, 11)
                .putExtra(TWHybridReaderActivity.OPEN_MODE, mode.ordinal());
        // setup runs create, start and resume; idle then runs the page loading those steps posted.
        controller = Robolectric.buildActivity(TWHybridReaderActivity.class, intent).setup();
        reader = controller.get();
        idle();
    }

    private static ContentPackagePublication publication(long id, String name, String format, String type, int position, boolean optional) {
        // Publication 11 gets 4 and the others 2, matching the page counts asserted below, such as
        // the supplement's 2 pages.
        return new ContentPackagePublication(id, 1, name, format, type, position, id == 11 ? 4 : 2, (int) id, false, false, optional);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ViewPager pager() {
        return (ViewPager) reader.findViewById(R.id.readerPager);
    }

    private TextView category(String text) {
        // The header's children are searched by label, and a missing label throws, so a bare call
        // to category also asserts that the label is shown.
        ViewGroup header = (ViewGroup) reader.findViewById(R.id.categoriesLayout);
        for (int i = 0; i < header.getChildCount(); i++) {
            if (text(header.getChildAt(i)).equals(text)) return (TextView) header.getChildAt(i);
        }
        throw new AssertionError(text);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private ViewGroup shownPage() {
        // The view tagged with the first page entry is looked up in the pager, and its parent, the
        // container of that page, is returned.
        return (ViewGroup) pager().findViewWithTag(reader.getPublicationPagesList().get(0)).getParent();
    }

    private Intent started(Class<?> type) {
        // Fails unless the next started activity targets the given class, then returns its intent
        // for checks on its extras.
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void j6_readerOpensTheIssueAndJumpsToASection() {
        openReader(TWPreferencesHelper.PREFERED_PDF);
        // 4 pages plus the interstitial advert page
        assertEquals(5, reader.getPublicationPagesList().size());
        category("Nieuws");
        category("Bijlagen");
        ViewGroup strip = (ViewGroup) reader.findViewById(R.id.pagesLayout);
        // The page strip has one thumbnail per entry, advert page included, and the first starts
        // selected.
        assertEquals(5, strip.getChildCount());
        assertTrue(strip.getChildAt(0).isSelected());

        // A category tap moves the pager to that section's first page; the strip and the header
        // then mark it selected.
        category("Sport").performClick();
        int sport = pager().getCurrentItem();
        assertEquals("Sport", reader.getPublicationPagesList().get(sport).getPageCategory());
        assertTrue(strip.getChildAt(sport).isSelected());
        assertTrue(category("Sport").isSelected());

        // a tap on page 1 (two articles) on a phone: choose one, the phone article opens
        strip.getChildAt(0).performClick();
        // The strip tap goes back to page 1, so shownPage is the page being tapped; the dialog
        // lists its two articles, and item 0 opens the phone article with content 1111,
        // publication 11 and page 111.
        shownPage().getChildAt(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent article = started(TWPhoneArticleActivity.class);
        assertEquals(1111, article.getIntExtra(TWPhoneArticleFragment.CONTENT_ID, 0));
        assertEquals(11L, article.getLongExtra(TWPhoneArticleFragment.PUBLICATION_ID, 0));
        assertEquals(111L, article.getLongExtra(TWPhoneArticleFragment.PUBLICATION_PAGE_ID, 0));
    }

    /**
     * Runs in landscape, where this test expects the page-mode button to be visible.
     */
    @Test
    @Config(qualifiers = "land")
    public void pageModeTogglesSingleAndSpread() {
        openReader(TWPreferencesHelper.PREFERED_PDF);
        Button mode = (Button) reader.findViewById(R.id.btnPageMode);
        assertEquals(View.VISIBLE, mode.getVisibility());
        // single: the 5 pages (no next publication: the supplement is not downloaded)
        assertEquals(5, pager().getAdapter().getCount());
        // The choice is stored in preferences, and the button label then offers the other mode.
        mode.performClick();
        assertEquals(TWPreferencesHelper.REPLICA_PAGE_MODE_SPREAD, TWPreferencesHelper.getReplicaPageMode(app));
        assertEquals(app.getString(R.string.page_mode_single), text(mode));
        // page 1 alone, then 2-3, 4-5
        assertEquals(3, pager().getAdapter().getCount());
        mode.performClick();
        assertEquals(TWPreferencesHelper.REPLICA_PAGE_MODE_SINGLE, TWPreferencesHelper.getReplicaPageMode(app));
        assertEquals(5, pager().getAdapter().getCount());
    }

    @Test
    public void supplementDownloadsAfterAnotherIssueWasPreparedThenPagesOnAndBackToMain() {
        openReader(TWPreferencesHelper.PREFERED_PDF);
        // the download id kept since is the one prepared for issue 2
        TestSupport.prepareDownload(app, 2);
        // not downloaded: it downloads with a progress dialog, then opens
        supplementFromDialog();
        // A ProgressDialog shows while the supplement downloads; the wait ends when the reader has
        // moved to position 2.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return reader.getPublicationPosition() == 2; }
        });
        // The supplement shows its 2 pages, and the main button becomes visible to return.
        assertEquals(2, reader.getPublicationPagesList().size());
        Button main = (Button) reader.findViewById(R.id.btnMain);
        assertEquals(View.VISIBLE, main.getVisibility());
        // btnMain goes back to position 1, the main paper.
        main.performClick();
        idle();
        assertEquals(1, reader.getPublicationPosition());

        // downloaded now: it opens at once
        supplementFromDialog();
        // Already downloaded, it opens without any wait.
        assertEquals(2, reader.getPublicationPosition());

        // before its first page: the main paper, at its end; after that: the supplement
        assertEquals(1, pager().getCurrentItem());
        // Item 1 is the supplement's first page; going to item 0 switches to the main paper at its
        // last item, 4, and going to the last item switches back to position 2.
        pager().setCurrentItem(0);
        idle();
        assertEquals(1, reader.getPublicationPosition());
        assertEquals(4, pager().getCurrentItem());
        pager().setCurrentItem(pager().getAdapter().getCount() - 1);
        idle();
        assertEquals(2, reader.getPublicationPosition());
    }

    private void supplementFromDialog() {
        reader.findViewById(R.id.btnSupplements).performClick();
        // The dialog's view is a list whose first item is publication 12; the click passes that
        // id.
        ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(12L, list.getAdapter().getItemId(0));
        list.performItemClick(null, 0, 12);
        idle();
    }

    @Test
    public void supplementsPageFromTheHeaderDownloadsThenOpensTheSupplement() {
        openReader(TWPreferencesHelper.PREFERED_PDF);
        Button main = (Button) reader.findViewById(R.id.btnMain);
        // Before a supplement is opened, btnMain is labelled as the supplements page and moves the
        // pager to its last item, the page that holds the tiles.
        assertEquals(app.getString(R.string.supplements_page), text(main));
        main.performClick();
        idle();
        assertEquals(pager().getAdapter().getCount() - 1, pager().getCurrentItem());
        assertEquals("Weekend", text(supplementTile().findViewById(R.id.txtSupplementName)));
        // not downloaded: it downloads with a progress dialog in percent, then opens
        supplementTile().performClick();
        // The progress is counted in percent, up to 100; once position 2 opens, the label changes
        // to back-to-main.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return reader.getPublicationPosition() == 2; }
        });
        assertEquals(100, progress.getMax());
        assertEquals(app.getString(R.string.back_to_main), text(main));
        main.performClick();
        idle();
        assertEquals(1, reader.getPublicationPosition());

        // downloaded now: a tap opens it at once
        main.performClick();
        idle();
        // Back in the main paper, btnMain leads to the supplements page again, and the now
        // downloaded tile opens at once.
        supplementTile().performClick();
        assertEquals(2, reader.getPublicationPosition());
    }

    private NBSupplementView supplementTile() {
        // The supplements page is the pager child that is a HorizontalScrollView; the first child
        // of its first child is the first tile.
        for (int i = 0; i < pager().getChildCount(); i++) {
            if (pager().getChildAt(i) instanceof HorizontalScrollView) {
                return (NBSupplementView) ((ViewGroup) ((ViewGroup) pager().getChildAt(i)).getChildAt(0)).getChildAt(0);
            }
        }
        throw new AssertionError("no supplements page");
    }

    @Test
    @Config(qualifiers = "land")
    public void digitalModeShowsPagesAndAdvertPagesThenSwitchesToTheReplica() {
        download(2); // both editions
        // the advert page that the download adds without the next-gen reader
        final TWAdvertiseHelper adverts = new TWAdvertiseHelper(app);
        // The interstitial advert is stored before the reader opens, so it is among the digital
        // pages.
        assertEquals("stored", TestSupport.advertResult(adverts, new Runnable() {
            public void run() { adverts.downloadToInterstitialAdvertise(app.daoSession.getContentPackageDao().load(1L)); }
        }));
        open(TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized);
        // Economie has no page in this edition, so the reader only shows a toast.
        reader.categoryClickedWithText("Economie");
        assertEquals(app.getString(R.string.no_page_for_category), ShadowToast.getTextOfLatestToast());
        // Pager child 0 loads the HTML file of the first page, and child 1 the advert's index
        // page.
        String page = "content/page_" + reader.getPublicationPagesList().get(0).getPublicationPageID() + ".html";
        assertTrue(shadowOf((WebView) pager().getChildAt(0)).getLastLoadedUrl().endsWith(page));
        assertTrue(shadowOf((WebView) pager().getChildAt(1)).getLastLoadedUrl().endsWith("content/advertise_6/index.html"));
        // recreated from its saved state, it stays in the digital mode
        controller.recreate();
        reader = controller.get();
        idle();
        // In the digital mode btnMain stays hidden after the recreate.
        assertEquals(View.GONE, reader.findViewById(R.id.btnMain).getVisibility());

        View overlay = reader.findViewById(R.id.SwitchNewspaperLayout);
        assertEquals(View.GONE, overlay.getVisibility());
        Button switchButton = (Button) reader.findViewById(R.id.btnSwitch);
        assertEquals(app.getString(R.string.switch_replica), text(switchButton));
        // The switch button shows an overlay: cancel hides it and changes nothing, while continue
        // switches to the replica at position 1, after which the label offers the digital view.
        switchButton.performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(app.getString(R.string.switch_title), text(overlay.findViewById(R.id.txtSwitchTitle)));
        overlay.findViewById(R.id.buttonCancel).performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        switchButton.performClick();
        overlay.findViewById(R.id.buttonContinue).performClick();
        idle();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(app.getString(R.string.switch_digital), text(switchButton));
        assertEquals(1, reader.getPublicationPosition());
    }

    /**
     * On a screen of sw600dp the chosen article opens as an overlay fragment tagged article, not
     * as the phone activity.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void articlePopupDispatchesEnrichmentsByType() {
        openReader(TWPreferencesHelper.PREFERED_PDF);
        shownPage().getChildAt(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        TWArticleOverlayFragment popup = (TWArticleOverlayFragment) reader.getSupportFragmentManager().findFragmentByTag("article");
        View v = popup.getView();
        assertEquals("Nieuwe tramlijn door de binnenstad", text(v.findViewById(R.id.txtArticleTitle)));
        // The enrichment views are found by their type tags: video and ad open their URLs in
        // TWWebviewActivity, and the image opens the image viewer with one image.
        v.findViewWithTag("video/url").performClick();
        assertTrue(started(TWWebviewActivity.class).getStringExtra(TWWebviewActivity.WEB_URL).endsWith("web/video-tram"));
        v.findViewWithTag("ad/url").performClick();
        assertTrue(started(TWWebviewActivity.class).getStringExtra(TWWebviewActivity.WEB_URL).endsWith("web/link-tram"));
        v.findViewWithTag("image/url").performClick();
        assertEquals(1, ((ArrayList<?>) started(TWImageViewerActivity.class).getSerializableExtra("images")).size());
    }

    @Test
    public void j9_liveNewsListsTheFeed() {
        // The activity loads the feed by itself; the wait needs all three rows and the advert view
        // visible.
        final TWLiveNewsActivity news = Robolectric.buildActivity(TWLiveNewsActivity.class).setup().get();
        final ListView list = (ListView) news.findViewById(R.id.liveNewsList);
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 3 && news.findViewById(R.id.liveNewsAdvert).getVisibility() == View.VISIBLE;
            }
        });
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Treinverkeer rond Brussel hersteld", text(row.findViewById(android.R.id.text1)));
        assertEquals("09:42", text(row.findViewById(android.R.id.text2)));
        // A tap opens the item's web page, under the server's base URL, in TWWebviewActivity.
        list.performItemClick(row, 0, 0);
        Intent web = shadowOf(news).getNextStartedActivity();
        assertEquals(TestSupport.server().baseUrl() + "web/snelnieuws-1", web.getStringExtra(TWWebviewActivity.WEB_URL));
    }

    @Test
    public void j11_supplementsListShowsTilesAndAnswersOpenOrDownload() {
        // The session and user ids are saved first because they appear as the last two parts of
        // the cover URL checked below.
        TWPreferencesHelper.saveIntValue(app, 5, "UD_SESSION_ID");
        TWPreferencesHelper.saveIntValue(app, 7, "UD_USER_ID");
        TWSupplementsActivity list = Robolectric.buildActivity(TWSupplementsActivity.class,
                new Intent(app, TWSupplementsActivity.class).putExtra("CONTENTPACKAGE_ID", 1L)).setup().get();
        GridView grid = (GridView) list.findViewById(R.id.supplementsGrid);
        // No supplement is stored yet, so the grid starts empty.
        assertEquals(0, grid.getAdapter().getCount());
        // a supplement stored later: the badge broadcast refreshes the list
        ContentPackagePublication p = publication(12, "Weekend", "Replica", "supplement", 2, true);
        app.daoSession.getContentPackagePublicationDao().insert(p);
        // The row is inserted first, and the broadcast makes the activity reload the list with it.
        app.sendBroadcast(new Intent(TWHybridReaderActivity.UPDATE_SUPPLEMENTS_BADGE));
        idle();
        TWSupplementsView tile = (TWSupplementsView) grid.getAdapter().getView(0, null, grid);
        assertEquals("Weekend", text(tile.findViewById(R.id.txtSupplementName)));
        assertEquals(app.getString(R.string.download), text(tile.findViewById(R.id.btnSupplementDownload)));
        final ImageView cover = (ImageView) tile.findViewById(R.id.imgSupplement);
        assertEquals(TestSupport.server().baseUrl() + "preview/199/245/12/1.0/5/7", cover.getTag(Constants.TAG_URL));
        // The cover loads asynchronously from that URL.
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return cover.getDrawable() != null; }
        });
        // A tap on a supplement not yet downloaded finishes with result code 2 and the publication
        // id; once downloaded, the same tap gives result code 1.
        grid.performItemClick(tile, 0, 12);
        assertEquals(2, shadowOf(list).getResultCode());
        assertEquals(12L, shadowOf(list).getResultIntent().getLongExtra("SelectedPublication", 0));

        // The flag is set on the same entity the adapter holds, and rebuilding the tile from it
        // changes the button to read.
        p.setDownloaded(true);
        tile = (TWSupplementsView) grid.getAdapter().getView(0, tile, grid);
        assertEquals(app.getString(R.string.read), text(tile.findViewById(R.id.btnSupplementDownload)));
        grid.performItemClick(tile, 0, 12);
        assertEquals(1, shadowOf(list).getResultCode());
    }
}
