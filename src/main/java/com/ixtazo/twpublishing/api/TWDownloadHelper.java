/*
 * Runs on a worker thread, one per start call. startDownload or startDownloadPublication choose
 * the publications, start marks the application as downloading and begins the thread, and download
 * first stores the metadata and collects the files to fetch, then fetches them one by one. The
 * replica files come first; the tablet optimized files follow, each phase posting its own
 * completion call. The thread ends by posting completion or failure, which clears the
 * application's download state. mTotal and mDone span both phases, so progress runs from 0 to 100
 * once per download.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.parser.DownloadHelperParser;
import com.ixtazo.twpublishing.dao.Advertise;
import com.ixtazo.twpublishing.dao.Content;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContentItem;
import com.ixtazo.twpublishing.helper.ContentHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Downloads a content package (or one publication) off the UI thread: the replica publications
 * (pages, articles, page PDFs, photos) and the tablet optimized files, plus their interstitial
 * adverts. The listener hears about it on the main thread.
 */
public class TWDownloadHelper {

    private static final String TAG = "TWDownloadHelper";
    private static final String DOWNLOAD_URL = "Download/DownloadService.svc/";

    // the order is fixed: the ordinal is stored and sent in intents
    public enum DownloadMode {
        /**
         * Ordinals 0, 1 and 2, in this order.
         */
        DownloadModeTabletOptimized, DownloadModePDF, DownloadModeTabletOptimizedAndPDF;

        public static DownloadMode fromInteger(int i) {
            // 2 gives DownloadModeTabletOptimizedAndPDF; a value outside 0 to 2 throws
            // ArrayIndexOutOfBoundsException.
            return values()[i];
        }
    }

    public static abstract class onDownloadHelperListener<T> {
        /**
         * Stored only so the listener implementation can get it back with getParent.
         */
        private final T mParent;

        public onDownloadHelperListener(T parent) {
            this.mParent = parent;
        }

        public T getParent() {
            return mParent;
        }

        public abstract void onDownloadProgress(float progress, int totalToDownload);

        public abstract void onDownloadFailed(TWApiException exception);

        public abstract void onDownloadCompleted();

        public abstract void onToDownloadComplete();

        public abstract void onPdfDownloadComplete();
    }

    // one file to fetch; page is set for a page PDF
    private static class FileTask {
        final String url;
        final File target;
        final PublicationPage page;

        FileTask(String url, File target, PublicationPage page) {
            this.url = url;
            this.target = target;
            this.page = page;
        }
    }

    private static TWDownloadHelper sInstance;

    private final TWApplication mContext;
    /**
     * Tied to the main looper, so runnables posted from the worker thread run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One listener for every callback; it must be set before a download starts, and setting
     * another one mid-download sends the rest of the callbacks to it.
     */
    private onDownloadHelperListener<?> mListener;
    private boolean mNextGenReaderV2;
    /**
     * Progress counters, reset at the start of each download and changed only on the worker
     * thread.
     */
    private int mTotal;
    private int mDone;

    private TWDownloadHelper(Context context) {
        // The context's application must be a TWApplication, since the cast is unchecked until it
        // runs.
        this.mContext = (TWApplication) context.getApplicationContext();
    }

    // a new application (a new process; in Robolectric, a new test) gets a new helper
    public static synchronized TWDownloadHelper getInstance(Context context) {
        // Compares by identity, so the instance is replaced only when the application object
        // changes.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new TWDownloadHelper(context);
        }
        return sInstance;
    }

    /**
     * Entitled without asking the server: a subscriber, free downloads left, or a free package.
     */
    public static boolean isAbleToDownloadContentPackage(ContentPackage contentPackage, Context context) {
        String subscriptionType = TWLoginHelper.getSubscriptionType(context);
        // && binds tighter than ||: "digital" or "paper" count only when logged in, while "google"
        // counts even without a login.
        boolean subscribed = TWLoginHelper.isLoggedIn(context)
                && ("digital".equalsIgnoreCase(subscriptionType) || "paper".equalsIgnoreCase(subscriptionType))
                || "google".equalsIgnoreCase(subscriptionType);
        // Any one of the three entitles the download.
        return subscribed
                || TWPreferencesHelper.getIntvalue(context, TWPreferencesHelper.UserPrefs.UD_NUMBER_FREE_DOWNLOADS) > 0
                || contentPackage.getContentPackageFree();
    }

    public void setOnDownloadHelperListener(onDownloadHelperListener<?> listener) {
        this.mListener = listener;
    }

    public void setDownloadNextGenReaderV2(boolean nextGenReaderV2) {
        this.mNextGenReaderV2 = nextGenReaderV2;
    }

    /**
     * Downloads the package in the preferred reader mode, or in the other one when the package
     * has no main publication in the preferred mode.
     */
    public void startDownload(ContentPackage contentPackage) {
        int cpId = (int) contentPackage.getContentPackageID();
        DownloadMode mode = TWPreferencesHelper.getPreferedReaderVersion(mContext);
        ContentPackagePublication mainPdf = ContentPackageHelper.mainPublicationForContentPackage(cpId, DownloadMode.DownloadModePDF, mContext);
        ContentPackagePublication mainTo = ContentPackageHelper.mainPublicationForContentPackage(cpId, DownloadMode.DownloadModeTabletOptimized, mContext);
        // Mode PDF with no main PDF but a main tablet optimized publication: pdf is false and to
        // is false, so the fallback sets to to true. With TabletOptimizedAndPDF and both present,
        // both are fetched.
        boolean pdf = mode != DownloadMode.DownloadModeTabletOptimized && mainPdf != null;
        boolean to = mode != DownloadMode.DownloadModePDF && mainTo != null;
        if (!pdf && !to) {
            // The fallback prefers the replica publication; when neither main publication exists,
            // both stay false and nothing is fetched.
            pdf = mainPdf != null;
            to = !pdf && mainTo != null;
        }

        // the main replica publication and the supplements that are not optional
        List<ContentPackagePublication> pdfPublications = new ArrayList<ContentPackagePublication>();
        if (pdf) {
            for (ContentPackagePublication publication : PublicationHelper.getAllPdfPublicationsForContentPackageId(cpId, mContext)) {
                // mainPdf is not null here, because pdf is true only when it exists.
                if (publication.getPublicationID() == mainPdf.getPublicationID() || !publication.getOptional()) {
                    pdfPublications.add(publication);
                }
            }
        }
        start(contentPackage, pdfPublications, to ? mainTo : null, true);
    }

    // one supplement, from the readers
    public void startDownloadPublication(ContentPackagePublication publication) {
        ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(
                (int) publication.getContentPackageID(), mContext);
        // Not a whole-package download: the package is not marked downloaded, no PDF interstitials
        // are fetched, and there is no tablet optimized part. The package must exist, since start
        // reads its id.
        start(contentPackage, Collections.singletonList(publication), null, false);
    }

    private void start(final ContentPackage contentPackage, final List<ContentPackagePublication> pdfPublications,
                       final ContentPackagePublication toPublication, final boolean wholePackage) {
        // Set on the calling thread before the worker starts, so isDownloading is true as soon as
        // start returns.
        mContext.setDownloading(true);
        mContext.setContentPackageIdDownloading((int) contentPackage.getContentPackageID());

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(contentPackage, pdfPublications, toPublication, wholePackage);
                    // Only a whole-package download marks the package itself as downloaded.
                    if (wholePackage) {
                        contentPackage.setContentPackageDownloaded(true);
                        mContext.daoSession.getContentPackageDao().update(contentPackage);
                    }
                    // Posted after the phase callbacks that download posted, so the main thread
                    // runs those first.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopped();
                            mListener.onDownloadCompleted();
                        }
                    });
                } catch (final TWApiException e) {
                    Log.e(TAG, "download failed: " + e.getMessage());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared before the listener runs, so the listener already sees
                            // isDownloading as false.
                            stopped();
                            mListener.onDownloadFailed(e);
                        }
                    });
                }
            }
        }).start();
    }

    private void stopped() {
        mContext.setDownloading(false);
        mContext.setContentPackageIdDownloading(0);
    }

    private void download(ContentPackage contentPackage, List<ContentPackagePublication> pdfPublications,
                          ContentPackagePublication toPublication, boolean wholePackage) throws TWApiException {
        TWApiClient client = new TWApiClient(mContext);
        // The stored download id is part of every url below.
        String downloadId = TWPreferencesHelper.getDownloadID(mContext);
        int cpId = (int) contentPackage.getContentPackageID();

        List<FileTask> pdfTasks = new ArrayList<FileTask>();
        for (ContentPackagePublication publication : pdfPublications) {
            // Blocking, one publication at a time; if one answer fails, the pages and articles of
            // earlier publications stay stored and no file is fetched.
            JSONObject json = checked(client.execute(DOWNLOAD_URL + "json/GetPublication/"
                    + publication.getPublicationID() + "/" + downloadId, JSONObject.class));
            storePublication(json, (int) publication.getPublicationID(), downloadId, pdfTasks);
        }

        List<FileTask> toTasks = new ArrayList<FileTask>();
        if (toPublication != null) {
            JSONObject json = checked(client.execute(DOWNLOAD_URL + "json/GetTOFiles/" + cpId + "/" + downloadId,
                    JSONObject.class));
            File contentDirectory = TWDownloadFileManager.getContentDirectoryForContentPackageId(mContext, cpId);
            JSONArray files = json.optJSONArray("Files");
            // Without a Files array the file list stays empty, yet the publication is still marked
            // downloaded below.
            for (int i = 0; files != null && i < files.length(); i++) {
                String file = files.optString(i);
                // A file name containing slashes lands in a subdirectory, which downloadFile
                // creates.
                toTasks.add(new FileTask(DOWNLOAD_URL + "to/" + cpId + "/" + downloadId + "/" + file,
                        new File(contentDirectory, file), null));
            }
        }

        // For example, 3 page PDFs, 2 photos and 5 tablet optimized files give 10, so after the
        // fourth file progress is 40.
        mTotal = pdfTasks.size() + toTasks.size();
        mDone = 0;

        // The phase runs whenever publications were chosen, even if they gave no files to fetch.
        if (!pdfPublications.isEmpty()) {
            downloadFiles(client, pdfTasks);
            for (ContentPackagePublication publication : pdfPublications) {
                // Reached only after every file succeeded, since downloadFiles throws at the first
                // failure.
                publication.setDownloaded(true);
                mContext.daoSession.getContentPackagePublicationDao().update(publication);
            }
            if (wholePackage) {
                advertiseHelper().downloadPdfInterstitialAdvertises(contentPackage);
            }
            // Posted before the tablet optimized phase begins, so the replica part is reported
            // complete first.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onPdfDownloadComplete();
                }
            });
        }

        if (toPublication != null) {
            downloadFiles(client, toTasks);
            toPublication.setDownloaded(true);
            mContext.daoSession.getContentPackagePublicationDao().update(toPublication);
            // The flag keeps its last set value across downloads, since the helper is shared.
            if (mNextGenReaderV2) {
                advertiseHelper().downloadAdvertiseForTONightEdition(contentPackage);
            } else {
                advertiseHelper().downloadToInterstitialAdvertise(contentPackage);
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onToDownloadComplete();
                }
            });
        }
    }

    /**
     * Stores the pages, articles and enrichments of a GetPublication answer and adds the page
     * PDFs and article photos to fetch.
     */
    private void storePublication(JSONObject json, int publicationId, String downloadId, List<FileTask> tasks)
            throws TWApiException {
        try {
            File publicationDirectory = PublicationHelper.publicationFilePathForPublicationID(publicationId, mContext);
            for (PublicationPage page : new DownloadHelperParser(mContext).publicationPagesForContentpackageId(json)) {
                // insertOrReplace overwrites an existing row, so a page fetched again starts as
                // not downloaded; downloadFiles sets it to true once its PDF is saved.
                page.setPDFDownloaded(false);
                mContext.daoSession.getPublicationPageDao().insertOrReplace(page);
                // Page id 77 is saved as page_77.pdf in the publication's directory.
                tasks.add(new FileTask(DOWNLOAD_URL + "pdf/" + page.getPublicationPageID() + "/" + downloadId,
                        new File(publicationDirectory, "page_" + page.getPublicationPageID() + ".pdf"), page));
            }

            JSONArray contents = json.optJSONArray("Contents");
            for (int i = 0; contents != null && i < contents.length(); i++) {
                JSONObject contentJson = contents.getJSONObject(i);
                Content content = new Content();
                // getLong throws JSONException for a missing ContentID, which the catch below
                // turns into a TWApiException; optLong gives 0 instead.
                content.setContentID(contentJson.getLong("ContentID"));
                content.setPublicationID((long) publicationId);
                content.setPublicationPageID(contentJson.optLong("PublicationPageID"));
                // The null fallback stores a missing category as null rather than "".
                content.setCategory(contentJson.optString("Category", null));
                mContext.daoSession.getContentDao().insertOrReplace(content);
                // Only items of type "image" add a file to fetch.
                for (ContentItem item : storeItems(contentJson.optJSONArray("Items"), content.getContentID(), null)) {
                    if ("image".equals(item.getContentType())) {
                        tasks.add(new FileTask(DOWNLOAD_URL + "image/" + item.getContentItemId() + "/" + downloadId,
                                ContentHelper.filePathForContentItemId(publicationId, (int) item.getContentItemId(), mContext), null));
                    }
                }
            }

            JSONArray pageItems = json.optJSONArray("PageContentItems");
            for (int i = 0; pageItems != null && i < pageItems.length(); i++) {
                JSONObject pageItemJson = pageItems.getJSONObject(i);
                PublicationPageContentItem pageItem = new PublicationPageContentItem();
                pageItem.setPublicationPageContentItemID(pageItemJson.getLong("PublicationPageContentItemID"));
                pageItem.setPublicationPageID(pageItemJson.optLong("PublicationPageID"));
                pageItem.setContentID(pageItemJson.optLong("ContentID"));
                pageItem.setContentType(pageItemJson.optString("ContentType", null));
                mContext.daoSession.getPublicationPageContentItemDao().insertOrReplace(pageItem);
                // These items are linked to both the content and the page content item; no files
                // are fetched for them.
                storeItems(pageItemJson.optJSONArray("Items"), pageItem.getContentID(), pageItem.getPublicationPageContentItemID());
            }
        } catch (JSONException e) {
            // Turns parse errors into the one exception type that start catches.
            throw new TWApiException(e.getMessage());
        }
    }

    private List<ContentItem> storeItems(JSONArray itemsJson, Long contentId, Long pageContentItemId) throws JSONException {
        List<ContentItem> items = new ArrayList<ContentItem>();
        // A missing array gives an empty list.
        for (int i = 0; itemsJson != null && i < itemsJson.length(); i++) {
            JSONObject itemJson = itemsJson.getJSONObject(i);
            ContentItem item = new ContentItem();
            item.setContentItemId(itemJson.getLong("ContentItemId"));
            item.setContentID(contentId);
            item.setPublicationPageContentItemID(pageContentItemId);
            item.setContentType(itemJson.optString("ContentType", null));
            item.setTitle(itemJson.optString("Title", null));
            item.setIntroText(itemJson.optString("IntroText", null));
            item.setShortText(itemJson.optString("ShortText", null));
            item.setAuthor(itemJson.optString("Author", null));
            item.setHtmlText(itemJson.optString("HtmlText", null));
            item.setContentItemUrl(itemJson.optString("ContentItemUrl", null));
            mContext.daoSession.getContentItemDao().insertOrReplace(item);
            items.add(item);
        }
        return items;
    }

    private void downloadFiles(TWApiClient client, List<FileTask> tasks) throws TWApiException {
        for (FileTask task : tasks) {
            // Stops at the first failed file: earlier files stay on disk, and mDone is not counted
            // for the failed one.
            if (client.downloadFile(task.url, task.target) == null) {
                throw new TWApiException(mContext.getString(R.string.download_failed));
            }
            if (task.page != null) {
                task.page.setPDFDownloaded(true);
                // Saved per page, so the table shows which page PDFs are already on disk even if a
                // later file fails.
                mContext.daoSession.getPublicationPageDao().update(task.page);
            }
            mDone++;
            // mTotal is at least 1 here, since this loop runs only when some task exists.
            final float progress = mDone * 100f / mTotal;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The second argument is always 100, the scale of progress, not the number of
                    // files.
                    mListener.onDownloadProgress(progress, 100);
                }
            });
        }
    }

    // the server's answer, or its message as the exception
    private JSONObject checked(JSONObject json) throws TWApiException {
        if (json == null) {
            // No answer at all gives the app's own failure message.
            throw new TWApiException(mContext.getString(R.string.download_failed));
        }
        if (!json.optString("ReturnCode").equalsIgnoreCase("ok")) {
            // A missing Message gives an empty message.
            throw new TWApiException(json.optString("Message"));
        }
        return json;
    }

    private TWAdvertiseHelper advertiseHelper() {
        // A new helper for each request; its listener only logs, so advert failures never fail the
        // download.
        TWAdvertiseHelper helper = new TWAdvertiseHelper(mContext);
        helper.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {
            @Override
            public void onAdvertiseResult(Advertise advertiseResult) {
                Log.d(TAG, "advertise stored " + advertiseResult);
            }

            @Override
            public void onApiException(TWApiException exception) {
                Log.e(TAG, "advertise failed " + (exception != null ? exception.getMessage() : null));
            }
        });
        return helper;
    }
}
