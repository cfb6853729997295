/*
 * Fetches advertisement descriptions from server endpoints and delivers them to a listener, stores
 * them as database rows, or writes them as files beside a content package. Each public entry point
 * takes its URL from TWAppManager or TWApiClient, picks the tablet or phone variant with
 * TWUtils.isHoneycombTablet and, for interstitials, appends the user's stored subscription type,
 * then runs a TWApiClient request. The splash, live-news and banner paths are asynchronous and
 * report from query callbacks. The interstitial paths use execute, which returns the response
 * directly, and they report before returning. Results and errors go through one
 * onAdvertiseHelperListener that is used without a null check, so setOnAdvertiseHelperListener
 * must be called first. Image downloads started by the interstitial paths are not awaited, so
 * their rows, page entries and JSON files are written before the images arrive.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.RecurrentAndroidQuery.RecurrentQueryListener;
import com.ixtazo.twpublishing.api.model.TWAdvertise;
import com.ixtazo.twpublishing.api.model.TWTempAdvertise;
import com.ixtazo.twpublishing.api.parser.AdvertiseParser;
import com.ixtazo.twpublishing.api.parser.DownloadHelperParser;
import com.ixtazo.twpublishing.dao.Advertise;
import com.ixtazo.twpublishing.dao.AdvertiseDao;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageDao;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.FileLocationHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.utils.FileUtility;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Instances hold only the context and the listener, so one helper can run several requests. Every
 * result reaches the same listener, though, and the callbacks carry nothing that tells which
 * request produced them.
 */
public class TWAdvertiseHelper {
    private static final String TAG = "AdvertiseHelper";

    /**
     * Receives every outcome. onAdvertiseResult gets null when there is no ad to show (the splash
     * was removed) and after bulk interstitial downloads whose results go to storage.
     * onApiException gets null from getStartupAdvertise when no splash URL is configured, so
     * implementations must accept a null exception.
     */
    public static abstract class onAdvertiseHelperListener {
        public abstract void onAdvertiseResult(Advertise advertiseResult);

        public abstract void onApiException(TWApiException exception);
    }

    /**
     * Used for preferences, resources, file locations and API clients. The PDF paths also cast its
     * application context to TWApplication to reach daoSession, so that application class is
     * required there.
     */
    private final Context mContext;
    /**
     * Replaced by each setter call and read at callback time, so changing it while a request is
     * running redirects that request's result.
     */
    private onAdvertiseHelperListener listener;

    public TWAdvertiseHelper(Context context) {
        this.mContext = context;
    }

    public void setOnAdvertiseHelperListener(onAdvertiseHelperListener listener) {
        this.listener = listener;
    }

    /**
     * Four outcomes are possible. An empty URL reports onApiException(null). A parsed ad moves on
     * to the image download. A null parse clears the cached splash and reports
     * onAdvertiseResult(null). A parse exception clears the stored splash through AdvertiseParser
     * and reports only the exception.
     */
    public void getStartupAdvertise() {
        try {
            String splashUrl = null;

            if (TWUtils.isHoneycombTablet(mContext)) {
                splashUrl = TWAppManager.getAdvertiseTabletSplash(mContext);
            } else {
                splashUrl = TWAppManager.getAdvertisePhoneSplash(mContext);
            }
            // A missing or empty splash URL means no splash endpoint is configured for this device
            // class. No request is made in that case.
            if (splashUrl == null || splashUrl.length() == 0) {
                listener.onApiException(null);
                return;
            }

            RecurrentQueryListener<JSONObject> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {

                @Override
                public void onQuerySuccess(JSONObject jsonObject) {
                    try {
                        Advertise advertise = AdvertiseParser.parseSplashAdvertiseWithJson(jsonObject, mContext);
                        // A null advertise from the parser means the server has no current splash,
                        // so removeSplashAdvertise clears the cached image and the stored id.
                        if (advertise != null) {
                            downloadSplashAdvertiseImage(advertise);
                        } else {
                            removeSplashAdvertise();

                        }
                    } catch (TWApiException e) {
                        // This path uses AdvertiseParser's removal rather than the local
                        // removeSplashAdvertise, so the listener receives only the exception and
                        // no null result.
                        AdvertiseParser.removeSplashAdvertise(mContext);
                        listener.onApiException(e);
                    }

                }

                @Override
                public void onQueryFailure() {
                    AdvertiseParser.removeSplashAdvertise(mContext);
                    listener.onApiException(new TWApiException("AdvertiseHelper - Parsing error - json is null", false));

                }
            };
            TWApiClient client = new TWApiClient(mContext);
            // The query runs asynchronously, and this method returns before either callback fires.
            client.executeAsync(splashUrl, JSONObject.class, queryListener, false);

        } catch (TWApiException e) {
            // Covers failures while creating the client or starting the request. The message is
            // the same whatever the cause.
            listener.onApiException(new TWApiException("AdvertiseHelper - Parsing error - json is null", false));
        }

    }

    /**
     * Skips the download when the ad id matches the one saved after the last successful download.
     * For example, a stored 12 and a new 12 report the ad at once, while a new 13 downloads the
     * image first. The listener receives the ad only after the file is in place.
     */
    private void downloadSplashAdvertiseImage(final Advertise advertise) {
        Log.d(TAG, "downloadSplashAdvertiseImage");

        // The long id is narrowed to int to match the int preference it is compared with.
        int newAdvertisedId = (int) advertise.getAdvertiseID();
        int currentAdvertisedId = TWPreferencesHelper.getIntvalue(mContext, "splashAdvertiseId");
        if (newAdvertisedId == currentAdvertisedId) {
            Log.d(TAG, "we have the latest advertise");
            listener.onAdvertiseResult(advertise);

        } else {

            String imageUrl;
            // Tablets choose the image that fits the orientation at download time. Phones always
            // take the portrait URL. Both orientations share one destination file, so only the
            // orientation current at download time is cached.
            if (TWUtils.isHoneycombTablet(mContext)) {
                if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    imageUrl = advertise.getUrlLandscape();
                } else {
                    imageUrl = advertise.getUrlPortrait();
                }
            } else {
                imageUrl = advertise.getUrlPortrait();
            }
            // The same fixed path is used for every splash, so each new download replaces the
            // previous image.
            File destinationfile = FileLocationHelper.splashAdvertiseImage(mContext);
            Log.d(TAG, "download splash " + destinationfile);
            Log.e(TAG, "download advertise url " + imageUrl);
            try {
                RecurrentQueryListener<File> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<File>() {

                    @Override
                    public void onQuerySuccess(File file) {
                        System.out.println("_SUCCESS1");

                        int duration = advertise.getDuration();
                        Log.d(TAG, "advertiseDuration " + duration);
                        // Duration and id are saved only after the file has been written. If a
                        // download fails, the old id stays in place and the next call retries
                        // instead of treating the new ad as current.
                        TWPreferencesHelper.saveIntValue(mContext, duration, "splashAdvertiseDuration");
                        TWPreferencesHelper.saveIntValue(mContext, (int) advertise.getAdvertiseID(),
                                "splashAdvertiseId");
                        Log.d(TAG, "advertise downloaded");
                        listener.onAdvertiseResult(advertise);
                    }

                    @Override
                    public void onQueryFailure() {
                        Log.d(TAG, "advertise download failed");
                        // A download failure leaves the previously cached image and preferences as
                        // they were.
                        listener.onApiException(new TWApiException("advertise download failed"));
                    }
                };

                TWApiClient client = new TWApiClient(mContext);
                client.executeDownload(imageUrl, destinationfile, queryListener, "image/");

            } catch (TWApiException e) {
                Log.d(TAG, "advertise download failed");
                listener.onApiException(new TWApiException("advertise download failed"));
            }
        }
    }

    /**
     * Deletes the cached image and zeroes the stored duration and id. With the id reset to 0, the
     * next splash with a nonzero id no longer matches and is downloaded again.
     */
    private void removeSplashAdvertise() {
        Log.d(TAG, "removeSplashAdvertise");
        File file = FileLocationHelper.splashAdvertiseImage(mContext);
        if (file.exists()) {
            file.delete();
        }
        TWPreferencesHelper.saveIntValue(mContext, 0, "splashAdvertiseDuration");
        TWPreferencesHelper.saveIntValue(mContext, 0, "splashAdvertiseId");

        listener.onAdvertiseResult(null);
    }

    /**
     * Uses a fixed endpoint with no device or subscription variant. Nothing is cached: the
     * parser's result goes straight to the listener.
     */
    public void getLiveNewsAdvertise() {
        try {
            String url = TWApiClient.ADVERTISE_LIVENEWS_URL;
            RecurrentQueryListener<JSONObject> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {

                @Override
                public void onQuerySuccess(JSONObject jsonObject) {
                    try {
                        Advertise advertise = AdvertiseParser.parseAdvertiseForBodyXhtml(jsonObject, mContext);

                        listener.onAdvertiseResult(advertise);
                    } catch (TWApiException e) {
                        e.printStackTrace();
                        listener.onApiException(e);
                    }

                }

                @Override
                public void onQueryFailure() {
                    listener.onApiException(new TWApiException("AdvertiseHelper - Parsing error - json is null", false));
                }
            };

            TWApiClient client = new TWApiClient(mContext);
            client.executeAsync(url, JSONObject.class, queryListener, false);

        } catch (TWApiException exception) {
            listener.onApiException(new TWApiException("AdvertiseHelper - Parsing error - json is null", false));
        }
    }

    /**
     * "bottom" selects the bottom banner. Any other value, including a misspelling, selects the
     * top banner. The type must not be null, because equals is called on it.
     */
    public void downloadAdvertiseForNewsDetail(String type) {
        try {
            String url;
            if (type.equals("bottom")) {
                if (TWUtils.isHoneycombTablet(mContext)) {
                    url = TWAppManager.getAdvertiseTabletBannerBottom(mContext);
                } else {
                    url = TWAppManager.getAdvertisePhoneBannerBottom(mContext);
                }
            } else {
                if (TWUtils.isHoneycombTablet(mContext)) {
                    url = TWAppManager.getAdvertisetabletBannerTop(mContext);
                } else {
                    url = TWAppManager.getAdvertisePhoneBannerTop(mContext);
                }
            }

            RecurrentQueryListener<JSONObject> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {

                @Override
                public void onQuerySuccess(JSONObject jsonObject) {
                    try {
                        // Uses the same parser as live news, so banners and live-news ads share
                        // one response format.
                        Advertise advertise = AdvertiseParser.parseAdvertiseForBodyXhtml(jsonObject, mContext);

                        listener.onAdvertiseResult(advertise);
                    } catch (TWApiException e) {
                        e.printStackTrace();
                        listener.onApiException(e);
                    }

                }

                @Override
                public void onQueryFailure() {
                    listener.onApiException(new TWApiException("AdvertiseHelper - Parsing error - json is null", false));
                }
            };

            TWApiClient client = new TWApiClient(mContext);
            client.executeAsync(url, JSONObject.class, queryListener, false);
        } catch (TWApiException exception) {
            listener.onApiException(new TWApiException("AdvertiseHelper - Parsing error - json is null", false));
        }

    }

    /**
     * Tests whether the remainder after dividing by 2 is exactly zero. For example, 4.0 gives
     * true, 3.0 gives false, and 2.5 gives false because its remainder is 0.5.
     */
    boolean isEven(double num) {
        return num % 2 == 0;
    }

    /**
     * Requires a "page" key. The method works out the target page, starts the landscape and
     * portrait image downloads, stores an Advertise row, then inserts an "Ad" page into the PDF
     * publication. On a missing page or a JSONException it reports through the listener and
     * returns null, so callers treat null as already reported.
     */
    private Advertise parseAdvertiseObject(JSONObject json, final ContentPackage contentPackage) {
        Advertise advertise = null;
        try {

            if (json.has("page")) {
                // getInt throws when "id" is missing or not numeric. That ends this item with a
                // JSON error before any folder or download is created.
                int advertiseID = json.getInt("id");

                // optInt yields 0 when the key is absent or not numeric, and 0 is then treated as
                // page 2. For example, a page value of "abc" places the ad at 2.
                int pageNumber = json.optInt("page");

                if (pageNumber == 0)
                    pageNumber = 2;

                // The main PDF publication's id scopes both the page lookup below and the page row
                // that insertPdfAdvertise adds.
                ContentPackagePublication publication = ContentPackageHelper.mainPublicationForContentPackage((int) contentPackage
                        .getContentPackageID(), TWDownloadHelper.DownloadMode.DownloadModePDF, mContext);

                TWApplication application = ((TWApplication) mContext.getApplicationContext());
                PublicationPageDao publicationPageDao = application.daoSession.getPublicationPageDao();
                // limit(1) with unique returns the single matching row, or null when no page has
                // that number.
                PublicationPage publicationPage = publicationPageDao
                        .queryBuilder()
                        .where(PublicationPageDao.Properties.PublicationID.eq(publication.getPublicationID()),
                                PublicationPageDao.Properties.PageNumber.eq(pageNumber)).limit(1).unique();

                // When the page at the target number is a right-hand page, the ad moves one place
                // later. For example, a right page 4 puts the ad at 5, keeping the existing spread
                // together. Without a page at that number the ad stays there.
                if (publicationPage != null && publicationPage.getPagePositionType().equalsIgnoreCase("right")) {
                    pageNumber = pageNumber + 1;
                }

                // File.mkdir creates only the last directory, so the package's advertise parent
                // folder must already exist.
                File advertise_path = ContentPackageHelper.advertiseFilePathForContentPackageID((int) contentPackage
                        .getContentPackageID(), advertiseID, mContext);
                if (!advertise_path.exists()) {
                    advertise_path.mkdir();
                }
                Log.e(TAG, "ADVERTISE - " + advertise_path.getAbsolutePath());

                // ADVERTISE IMAGE
                try {
                    String url = json.optString("src");
                    RecurrentQueryListener<File> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<File>() {

                        @Override
                        public void onQuerySuccess(File file) {

                        }

                        @Override
                        public void onQueryFailure() {
                            Log.d(TAG, "Failed");

                        }
                    };
                    TWApiClient client = new TWApiClient(mContext);
                    // Files are named from the ad id. For example, id 57 gives advertise_57.jpg
                    // here and advertise_57_p.jpg for the portrait. The success callbacks do
                    // nothing, and the method continues at once.
                    client.executeDownload(url, new File(advertise_path, "advertise_" + advertiseID + ".jpg"), queryListener, "image/");

                } catch (TWApiException e) {
                    Log.d(TAG, "Failed");
                }

                // advertise portrait
                try {
                    String url_portrait = json.optString("src_portrait");
                    RecurrentQueryListener<File> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<File>() {

                        @Override
                        public void onQuerySuccess(File file) {

                        }

                        @Override
                        public void onQueryFailure() {
                            Log.d(TAG, "Failed");

                        }
                    };
                    TWApiClient client = new TWApiClient(mContext);
                    client.executeDownload(url_portrait, new File(advertise_path, "advertise_" + advertiseID + "_p.jpg"), queryListener,
                            "image/");

                } catch (TWApiException e) {
                    Log.d(TAG, "Failed");
                }

                // bodyXhtml and url are required: getString throws when either is missing, and
                // then no row is stored even though the image downloads have already started. The
                // other keys are copied only when present, and the type becomes "html" only when
                // isHTML is true.
                AdvertiseDao advertiseDao = application.daoSession.getAdvertiseDao();
                advertise = new Advertise(advertiseID);
                advertise.setBodyXhtml(json.getString("bodyXhtml"));
                advertise.setUrl(json.getString("url"));

                if (json.has("bodyXhtml_portrait")) {
                    advertise.setBodyXhtmlPortrait(json.getString("bodyXhtml_portrait"));
                }

                if (json.has("campaign_name")) {
                    advertise.setCampaignName(json.getString("campaign_name"));
                }

                if (json.has("isHTML") && json.getBoolean("isHTML")) {
                    advertise.setType("html");
                }

                if (json.has("tracker")) {
                    advertise.setTrackerUrl(json.getString("tracker"));
                }

                if (json.has("trackingUrl")) {
                    advertise.setTrackingUrl(json.getString("trackingUrl"));
                }

                // Keyed by the ad id, so processing the same ad again replaces its row instead of
                // duplicating it.
                advertiseDao.insertOrReplace(advertise);

                // we add the "Ad" page
                insertPdfAdvertise(pageNumber, advertiseID, (int) publication.getPublicationID());
                return advertise;
            }else{
                // An object without a page is reported here, and the caller then sees null.
                listener.onApiException(new TWApiException("no page in advertise", false));
                }

        } catch (JSONException e) {
            e.printStackTrace();

            listener.onApiException(new TWApiException(e.getMessage(), false));
        }

        return null;
    }

    /**
     * Runs synchronously and reports once per call on success. The subscription suffix is matched
     * case-insensitively. For example, a stored "Digital" gives "abotype;digital/", while a
     * missing value or any other value gives "abotype;none/".
     */
    public void downloadPdfInterstitialAdvertises(final ContentPackage contentPackage) {
        String params = "abotype;none/";
        if (TWPreferencesHelper.getStringValue(mContext, "SubscriptionType") != null) {
            if (TWPreferencesHelper.getStringValue(mContext, "SubscriptionType")
                    .equalsIgnoreCase("digital")) {
                params = "abotype;digital/";
            } else if (TWPreferencesHelper.getStringValue(mContext, "SubscriptionType").equalsIgnoreCase(
                    "paper")) {
                params = "abotype;paper/";
            }
        }

        String url = null;
        if (TWUtils.isHoneycombTablet(mContext)) {
            url = TWAppManager.getAdvertiseTabletPdfInterstital(mContext);
        } else {
            url = TWAppManager.getAdvertisePhonePdfInterstital(mContext);
        }

        // For one specific app id, the subscription suffix is not appended and the base URL is
        // used as is.
        if (!TWAppManager.getAppId(mContext).equals("wanifra"))
            url = url + params;

        Log.e(TAG, "advertise pdf interstitial " + url);

        String result = null;
        try {
            TWApiClient client = new TWApiClient(mContext);
            // execute returns the body directly. A failure is only printed, which leaves result
            // null, and that ends in the "no advertise available" error below.
            result = client.execute(url, String.class);
        } catch (TWApiException e) {
            e.printStackTrace();
        }

        if (result != null && result.length() > 0) {
            try {
                // nextValue reads only the first JSON value, to decide between a single object and
                // an array. Any other top-level value falls into the array branch, where new
                // JSONArray throws and the error is reported as a JSON error.
                Object advertiseJson = new JSONTokener(result).nextValue();
                if (advertiseJson instanceof JSONObject) {
                    Log.d(TAG, "advertise is an object");
                    JSONObject json = new JSONObject(result);
                    Advertise ad = parseAdvertiseObject(json, contentPackage);
                    if (ad != null) {
                        // On success the ad is already stored, so the listener receives null
                        // rather than the Advertise.
                        listener.onAdvertiseResult(null);
                    } else {
                        listener.onApiException(new TWApiException("AdvertiseHelper - Parsing error - no advertise", false));
                    }
                } else {
                    Log.d(TAG, "advertise is an array");

                    JSONArray advertisesJson = new JSONArray(result);

                    if (advertisesJson != null && advertisesJson.length() > 0) {
                        List<TWTempAdvertise> advertisesArray = new ArrayList<TWTempAdvertise>();

                        // load advertise

                        for (int i = 0; i < advertisesJson.length(); i++) {
                            // Each item is wrapped so the list can be sorted by page before any
                            // insertion.
                            advertisesArray.add(new TWTempAdvertise(advertisesJson.getJSONObject(i)));

                        }

                        // sort by page
                        Collections.sort(advertisesArray, new Comparator<TWTempAdvertise>() {
                            @Override
                            public int compare(TWTempAdvertise p1, TWTempAdvertise p2) {

                                // Ascending order matters because each insertion shifts later
                                // pages up by one. For ads at 3 and 7, and ignoring the right-hand
                                // shift, the first ad pushes pages 3 and above up one, so the
                                // second lands right before what was originally page 6.
                                Integer first = p1.getPage();
                                Integer second = p2.getPage();
                                return first.compareTo(second);
                            }

                        });

                        // parseAdvertiseObject reports a failed item itself and returns null; when
                        // every item is stored, the listener gets onAdvertiseResult(null).
                        boolean allStored = true;
                        for (int i = 0; i < advertisesArray.size(); i++) {
                            TWTempAdvertise tempAdvertise = advertisesArray.get(i);
                            Log.d(TAG, "advertise " + tempAdvertise.getPage());
                            // Each call also starts that ad's image downloads and writes its
                            // database rows, so the items already stored remain in place even when
                            // a later item fails.
                            if (parseAdvertiseObject(tempAdvertise.getJsonObject(), contentPackage) == null) {
                                allStored = false;
                            }

                        }
                        if (allStored) {
                            listener.onAdvertiseResult(null);
                        }

                    } else {
                        // An empty array is reported as an error, not as an empty success.
                        listener.onApiException(new TWApiException("AdvertiseHelper - Parsing error - json is null", false));
                    }
                }
            } catch (JSONException e) {
                listener.onApiException(new TWApiException("json error: " + e.getMessage(), false));

            }

        } else {

            listener.onApiException(new TWApiException("AdvertiseHelper - no advertise available", false));
        }

    }

    /**
     * Builds a path of userId/date/pageCount/subscription on the TO interstitial base URL. For
     * example, user 42 with a 24-page publication and a "paper" subscription gives the base
     * followed by 42/, the publication date as yyyyMMdd, then /24/paper. The path is skipped for
     * one specific app id.
     */
    public void downloadToInterstitialAdvertise(final ContentPackage contentPackage) {
        int userId = TWPreferencesHelper.getIntvalue(mContext, "UD_USER_ID");

        String date = ContentPackageHelper.getFormattedPubicationDateWithPattern(
                contentPackage.getContentPackagePublicationDate(), "yyyyMMdd");

        int pubCount = 0;
        try {
            // The retina flag selects which page set is counted. If counting throws, pubCount
            // stays 0 and the request is still sent.
            boolean retina = TWAppManager.hasNextGenReaderV2(mContext);
            pubCount = ContentPackageHelper.publicationPagesForTOContentPackageID((int) contentPackage.getContentPackageID(),
                    mContext, retina).size();
        } catch (TWApiException e) {
            e.printStackTrace();
        }

        // Unlike the PDF path, a "GOOGLE" subscription is also recognised here, sent as "google".
        String userSub = "none";
        if (TWPreferencesHelper.getStringValue(mContext, "SubscriptionType") != null) {
            if (TWPreferencesHelper.getStringValue(mContext, "SubscriptionType")
                    .equalsIgnoreCase("digital")) {
                userSub = "digital";
            } else if (TWPreferencesHelper.getStringValue(mContext, "SubscriptionType").equalsIgnoreCase(
                    "paper")) {
                userSub = "paper";
            }else if (TWPreferencesHelper.getStringValue(mContext, "SubscriptionType").equalsIgnoreCase(
                    "GOOGLE")) {
                userSub = "google";
            }

        }

        String url = TWApiClient.ADVERTISE_TO_INTERSTITIAL_URL;
        // A null or empty base URL means no TO interstitial is configured, and that is reported as
        // an error.
        if (url != null && !url.isEmpty()) {

            if (!TWAppManager.getAppId(mContext).equals("wanifra")) {
                url += userId + "/" + date + "/" + pubCount + "/" + userSub;
            }

            JSONArray jsonArray = null;
            try {

                TWApiClient client = new TWApiClient(mContext);
                // A failed request is swallowed here, which leaves jsonArray null, and that is
                // reported below as an empty result.
                jsonArray = client.execute(url, JSONArray.class);

            } catch (TWApiException exception) {

            }

            if (jsonArray != null) {
                try {
                    // Each item with a page gets its own folder holding image.jpg, index.html, and
                    // index5.html, tracker, tracker2 and url when those values are non-empty. The
                    // ad is then spliced into the package's publication JSON file. Items are
                    // handled in array order without sorting, so each insertion sees the page
                    // numbers already shifted by earlier ones.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);

                        if (json.has("page")) {
                            int advertiseID = json.getInt("id");

                            File advertise_path = ContentPackageHelper.advertiseFilePathForContentPackageID((int) contentPackage
                                    .getContentPackageID(), advertiseID, mContext);
                            if (!advertise_path.exists()) {
                                advertise_path.mkdir();
                            }

                            // ADVERTISE IMAGE

                            try {
                                String url_image = json.getString("src");
                                RecurrentQueryListener<File> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<File>() {

                                    @Override
                                    public void onQuerySuccess(File file) {

                                    }

                                    @Override
                                    public void onQueryFailure() {
                                        Log.d(TAG, "Failed");

                                    }
                                };
                                TWApiClient client = new TWApiClient(mContext);
                                client.executeDownload(url_image, new File(advertise_path, "image.jpg"), queryListener,
                                        "image/");

                            } catch (TWApiException e) {
                                Log.d(TAG, "Failed");
                            }

                            // write html file

                            String html = null;
                            if (json.has("bodyXhtml")) {
                                html = json.getString("bodyXhtml");
                            }

                            File advertise_html_file = new File(advertise_path, "index.html");
                            // index.html is written whether or not bodyXhtml is present, while the
                            // files below are written only when their value is non-empty.
                            FileUtility.writeFileToSDCard(html, advertise_html_file);

                            // write html5 file

                            String html5 = null;
                            if (json.has("html5")) {
                                html5 = json.getString("html5");
                            }
                            if (html5 != null && html5.length() > 0) {
                                File advertise_html5_file = new File(advertise_path, "index5.html");
                                FileUtility.writeFileToSDCard(html5, advertise_html5_file);
                            }

                            String tracker = null;
                            if (json.has("tracker")) {
                                tracker = json.getString("tracker");
                            }

                            if (tracker != null && tracker.length() > 0) {
                                // The "tracker" value and the "trackingUrl" value go to separate
                                // files, named tracker and tracker2.
                                File tracker_file = new File(advertise_path, "tracker");
                                FileUtility.writeFileToSDCard(tracker, tracker_file);
                            }

                            String trackingUrl = null;
                            if (json.has("trackingUrl")) {
                                trackingUrl = json.getString("trackingUrl");
                            }

                            if (trackingUrl != null && trackingUrl.length() > 0) {
                                File tracking_url_file = new File(advertise_path, "tracker2");
                                FileUtility.writeFileToSDCard(trackingUrl, tracking_url_file);
                            }

                            String url_string = null;
                            if (json.has("url")) {
                                url_string = json.getString("url");
                            }

                            // url

                            if (url_string != null && url_string.length() > 0) {
                                File url_file = new File(advertise_path, "url");
                                FileUtility.writeFileToSDCard(url_string, url_file);
                            }

                            // Recomputed for each item, and it returns the same file each time for
                            // this package.
                            boolean retina = TWAppManager.hasNextGenReaderV2(mContext);
                            File publicationFile = ContentPackageHelper.publicationFileForContentPackageId((int) contentPackage
                                    .getContentPackageID(), mContext, retina);
                            if (publicationFile != null) {
                                // Rewrites the publication file once per ad. The page and id are
                                // read again from the item, which already passed the page check.
                                insertAdvertise(json.getInt("page"), json.getInt("id"), publicationFile);
                            } else {
                                listener.onApiException(new TWApiException("no valid publication json file"));
                            }

                        } else {
                            // A missing page is reported for that item, and the loop continues
                            // with the next one.
                            listener.onApiException(new TWApiException("no page in advertise"));
                        }

                    }

                    // Sent after the loop even when some items reported errors, so a listener can
                    // receive exceptions followed by this null result.
                    listener.onAdvertiseResult(null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onApiException(new TWApiException(e.getMessage()));
                }

            } else {

                listener.onApiException(new TWApiException("AdvertiseHelper - empty JSON result returned", false));
            }

        } else {
            listener.onApiException(new TWApiException("no advertise setup"));
        }
    }

    /**
     * Calls the same base URL without the user path. It records each paged item that has a
     * portrait image as a TWAdvertise, starts that image's download into the package's content
     * directory, and writes the list as interstitial.json.
     */
    public void downloadAdvertiseForTONightEdition(final ContentPackage contentPackage) {
        String url = TWApiClient.ADVERTISE_TO_INTERSTITIAL_URL;
        if (url != null && !url.isEmpty()) {
            JSONArray jsonArray = null;
            try {
                TWApiClient client = new TWApiClient(mContext);
                jsonArray = client.execute(url, JSONArray.class);

            } catch (TWApiException exception) {

            }

            try {
                ArrayList<TWAdvertise> advertises = new ArrayList<TWAdvertise>();
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);

                        if (json.has("page")) {
                            TWAdvertise advertise = new TWAdvertise(json);
                            File content_directory = TWDownloadFileManager.getContentDirectoryForContentPackageId(mContext,
                                    (int) contentPackage.getContentPackageID());

                            // getString throws when src_portrait is missing. That ends the whole
                            // loop with a JSON error, and no interstitial.json is written.
                            String image_url = json.getString("src_portrait");
                            if (image_url != null) {
                                try {
                                    RecurrentQueryListener<File> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<File>() {

                                        @Override
                                        public void onQuerySuccess(File file) {
                                            Log.d(TAG, "advertise downloaded");
                                        }

                                        @Override
                                        public void onQueryFailure() {
                                            Log.w(TAG, "Failed ");

                                        }
                                    };
                                    TWApiClient client = new TWApiClient(mContext);
                                    // The file name comes from TWAdvertise, so it matches whatever
                                    // the serialized entry for this ad records.
                                    client.executeDownload(image_url, new File(content_directory, advertise.getImagePortraitFilename()),
                                            queryListener, "image/");

                                } catch (TWApiException e) {
                                    Log.w(TAG, "Failed ");
                                }
                                // Only items with both a page and a portrait URL reach the list
                                // that is written out.
                                advertises.add(advertise);
                            }

                        }
                    }

                    // interstitial.json is written even when the list is empty, and it does not
                    // wait for the image downloads. The success callback follows the write.
                    Gson gson = new Gson();
                    // The JSON layout depends on TWAdvertise's fields as Gson serializes them, so
                    // changing that class changes the file format that readers of
                    // interstitial.json see.
                    String json = gson.toJson(advertises);
                    File content_directory = TWDownloadFileManager.getContentDirectoryForContentPackageId(mContext,
                            (int) contentPackage.getContentPackageID());
                    File advertise_json_file = new File(content_directory, "interstitial.json");
                    FileUtility.writeFileToSDCard(json, advertise_json_file);
                    listener.onAdvertiseResult(null);
                } else {
                    listener.onApiException(new TWApiException("AdvertiseHelper - empty JSON result returned", false));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                listener.onApiException(new TWApiException(e.getMessage()));
            }
        } else {
            listener.onApiException(new TWApiException("no advertise setup"));
        }

    }

    /*------------------------------------------------------------------------------------*/

    // UTILS

    /*------------------------------------------------------------------------------------*/

    private void insertPdfAdvertise(int position, int advertiseId, final int publicationId) {
        // Opens a slot at the given position, then fills it. For example, inserting at 5 in a
        // ten-page publication renumbers pages 5 to 10 as 6 to 11 and stores the ad as page 5.
        // Each shifted row is updated on its own.
        Log.e(TAG, "ADVERTISE - " + "insertPdfAdvertise  " + position + ", advertiseId " + advertiseId + ",publicationId: "
                + publicationId);
        TWApplication application = ((TWApplication) mContext.getApplicationContext());
        PublicationPageDao publicationPageDao = application.daoSession.getPublicationPageDao();

        // we shift all page >= position
        List<PublicationPage> pages = publicationPageDao.queryBuilder()
                .where(PublicationPageDao.Properties.PublicationID.eq(publicationId), PublicationPageDao.Properties.PageNumber.ge(position)).list();
        for (PublicationPage publicationPage : pages) {
            publicationPage.setPageNumber(publicationPage.getPageNumber() + 1);
            publicationPageDao.update(publicationPage);

        }

        PublicationPage publicationPage = new PublicationPage();
        // The page ID is negative, so it never matches a page ID from the server, and holds both
        // IDs, so each pair has its own row; the same ad for the same publication replaces its row.
        long uniqueId = -(((long) publicationId << 32) + advertiseId);// used as the id of the stored page
        // For example, publication 3 and ad 57 give -(3 × 4294967296 + 57) = -12884901945.
        publicationPage.setPublicationPageID(uniqueId);
        publicationPage.setPublicationID((long) publicationId);
        publicationPage.setPageNumber(position);
        // The page label carries the ad id as text, and the category "Ad" marks the row as an
        // inserted ad. The row is stored as already downloaded.
        publicationPage.setPageLabel(advertiseId + "");
        publicationPage.setPageCategory("Ad");
        publicationPage.setPDFDownloaded(true);
        publicationPageDao.insertOrReplace(publicationPage);

    }

    /**
     * Works on the publication JSON file instead of the database. It reads the file, parses its
     * pages with DownloadHelperParser, shifts every page numbered at or above the position,
     * inserts the ad, then writes the file back. The new file holds only PublicationId and, for
     * each page, PageCategory, PageNumber and PublicationPageId; no other keys are carried over.
     */
    private void insertAdvertise(int position, int advertiseId, File pdfJson) {

        FileInputStream fIn = null;
        BufferedReader reader = null;
        try {

            fIn = new FileInputStream(pdfJson);
            reader = new BufferedReader(new InputStreamReader(fIn));

            StringBuffer buf = new StringBuffer();
            String line = null;
            // Line breaks are dropped when the lines are joined; the joined text is then parsed as
            // a single JSON object.
            while ((line = reader.readLine()) != null) {
                buf.append(line);
            }

            JSONObject json = new JSONObject(buf.toString());
            DownloadHelperParser parser = new DownloadHelperParser(mContext);
            ArrayList<PublicationPage> publicationPages = parser.publicationPagesForContentpackageId(json);
            for (PublicationPage publicationPage : publicationPages) {
                // Renumbering alone does not reorder the list. The insertion below relies on the
                // parsed pages already being in page order.
                if (publicationPage.getPageNumber() >= position) {
                    publicationPage.setPageNumber(publicationPage.getPageNumber() + 1);
                }

            }

            PublicationPage publicationPage = new PublicationPage();
            publicationPage.setPageCategory("Ad");
            publicationPage.setPageNumber(position);
            publicationPage.setPublicationPageID(advertiseId); // we force it as id
            // The position is 1-based, so position 3 inserts at index 2. A position above the page
            // count plus one throws, which the outer catch reports.
            publicationPages.add(position - 1, publicationPage);// list is zero-based

            JSONObject newJson = new JSONObject(); // publication json
            newJson.put("PublicationId", json.get("PublicationId"));
            JSONArray array = new JSONArray(); // publication pages
            for (int i = 0; i < publicationPages.size(); i++) {
                JSONObject pageJson = new JSONObject();
                pageJson.put("PageCategory", publicationPages.get(i).getPageCategory());
                pageJson.put("PageNumber", publicationPages.get(i).getPageNumber());
                pageJson.put("PublicationPageId", publicationPages.get(i).getPublicationPageID());
                array.put(pageJson);
            }

            newJson.put("PublicationPages", array);

            // rewrite the publication file
            try {
                // Deleting first makes the append-mode writer start from an empty file, so the new
                // JSON replaces the old content.
                pdfJson.delete();
                BufferedWriter writer = new BufferedWriter(new FileWriter(pdfJson, true));
                writer.write(newJson.toString());
                writer.close();
            } catch (IOException e) {
                listener.onApiException(new TWApiException(e.getMessage()));
            }

        } catch (Exception e) {
            // Catches read, parse, JSON and index errors. They are reported to the listener and
            // not rethrown, so the calling loop carries on with the next ad.
            listener.onApiException(new TWApiException("AdvertiseHelper - " + e.getMessage()));
        } finally {
            // close the streams
            try {
                // Closing the reader also closes the stream it wraps, so closing the stream
                // afterwards has no further effect.
                if (reader != null) {
                    reader.close();
                }
                if (fIn != null) {
                    fIn.close();
                }
            } catch (IOException e) {
                listener.onApiException(new TWApiException("AdvertiseHelper  - " + e.getMessage()));
            }
        }

    }
}
