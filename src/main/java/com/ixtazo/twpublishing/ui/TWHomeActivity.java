/*
 * Home screen that lists the content packages (issues) stored in the local database, newest
 * publication date first. Each row shows the title, a Dutch-formatted date and the downloaded
 * state. On create it copies the bundled default reader once per app version, fetches the package
 * list from the server, and starts the inherited splash advert download. The server answer is
 * merged into the database, and the list is always rebuilt from the database, never straight from
 * the JSON. Rebuilds also happen on every resume and when a download ends. Taps and the
 * restore-purchases menu item go to inherited methods. The progress hooks drive a progress bar.
 */
package com.ixtazo.twpublishing.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.RecurrentAndroidQuery;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.utils.TWAssetsCopier;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Home style 0: the list of the issues the publisher offers, newest first.
 */
public class TWHomeActivity extends TWHomeBaseActivity {

    private static final String TAG = "TWHomeActivity";
    /**
     * fetchContentPackages appends the app ID, user ID, session ID and version code to this path
     * as separate segments.
     */
    private static final String CONTENT_PACKAGES_URL = "ContentPackage/ContentPackageService.svc/json/GetContentPackages/";

    private ListView mListView;
    private ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_layout);

        mProgressBar = (ProgressBar) findViewById(R.id.progressDownload);
        mListView = (ListView) findViewById(R.id.listContentPackages);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds ContentPackage objects, so the item at the tapped position is
                // the package itself.
                downloadOrOpenContentPackage((ContentPackage) parent.getItemAtPosition(position));
            }
        });

        copyDefaultReader();
        // The list is not filled here. onResume, which follows onCreate, shows what the database
        // already holds while this fetch runs.
        fetchContentPackages();
        downloadSplashAdvertise();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on each resume picks up any database changes made while the activity was in
        // the background.
        showContentPackages();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.home_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other menu item falls through to the base class.
        if (item.getItemId() == R.id.menu_restore_purchases) {
            restoreSubscriptions();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void refreshFromBackground() {
        // A refetch also rebuilds the list and runs the update check, through the query callbacks.
        fetchContentPackages();
    }

    @Override
    public void updateForStartDownload() {
        // Reset to 0 before showing, so a bar left over from an earlier download does not flash
        // its old value.
        mProgressBar.setProgress(0);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateProgress(float progress, int totalToDownload) {
        mProgressBar.setVisibility(View.VISIBLE);
        // The float progress is truncated, so 57.9 shows as 57.
        mProgressBar.setProgress((int) progress);
    }

    @Override
    public void resetDownloadProgressStatus() {
        mProgressBar.setVisibility(View.GONE);
        // Hiding the bar and rebuilding the list shows the new downloaded state once a download
        // ends.
        showContentPackages();
    }

    private int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no package info", e);
            // The fallback 0 then goes into the fetch URL and into the once-per-version check.
            return 0;
        }
    }

    // Copies the default HTML5 reader from the assets once per app version.
    private void copyDefaultReader() {
        final int versionCode = getVersionCode();
        // Equal codes mean the reader was already copied for this build. An install or update with
        // a new version code copies it again.
        if (TWPreferencesHelper.getLastStartedVersion(this) == versionCode) {
            return;
        }
        TWAssetsCopier copier = new TWAssetsCopier(this);
        copier.setOnAssetsCopierListener(new TWAssetsCopier.onAssetsCopierListener() {
            @Override
            public void onCompleted() {
                // The version is stored only after the copy completes, so a failed copy is retried
                // on the next start.
                TWPreferencesHelper.setLastStartedVersion(TWHomeActivity.this, versionCode);
            }

            @Override
            public void onApiException(TWApiException exception) {
                Log.e(TAG, "default reader not copied " + exception);
            }
        });
        copier.copyDefaultReaderFromAssets();
    }

    private void fetchContentPackages() {
        // Reads the IDs kept in preferences. For example, app 3, user 7, session 12 and version 20
        // give .../GetContentPackages/3/7/12/20.
        int userId = TWPreferencesHelper.getIntvalue(this, "UD_USER_ID");
        int sessionId = TWPreferencesHelper.getIntvalue(this, "UD_SESSION_ID");
        String url = CONTENT_PACKAGES_URL + TWAppManager.getAppId(this) + "/" + userId + "/" + sessionId + "/" + getVersionCode();
        try {
            new TWApiClient(this).executeAsync(url, JSONObject.class, new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {
                @Override
                public void onQuerySuccess(JSONObject result) {
                    try {
                        // A JSON error stops storing partway through; rows written before it stay
                        // in the database.
                        storeContentPackages(result);
                    } catch (JSONException e) {
                        Log.e(TAG, "bad content packages answer", e);
                    }
                    // The list is rebuilt from the database even when storing failed, so earlier
                    // packages still show.
                    showContentPackages();
                    // The update check runs after both success and failure.
                    checkAppUpdate();
                }

                @Override
                public void onQueryFailure() {
                    Log.e(TAG, "content packages not fetched");
                    checkAppUpdate();
                }
            });
        } catch (TWApiException e) {
            Log.e(TAG, "no api client", e);
        }
    }

    private void storeContentPackages(JSONObject result) throws JSONException {
        // Any ReturnCode other than "ok", including a missing one, returns before any preference
        // or row is written.
        if (!"ok".equals(result.optString("ReturnCode"))) {
            Log.e(TAG, "content packages error " + result.optString("Message"));
            return;
        }
        // optBoolean stores false for a missing flag.
        TWPreferencesHelper.saveBooleanValue(this, result.optBoolean("ForceUpdate"), "UD_FORCE_UPDATE");
        TWPreferencesHelper.saveBooleanValue(this, result.optBoolean("SuggestUpdate"), "UD_SUGGEST_UPDATE");
        JSONArray products = result.optJSONArray("ChannelProducts");
        // Without ChannelProducts, the value saved by an earlier fetch is kept.
        if (products != null) {
            TWPreferencesHelper.saveStringValue(this, products.toString(), "ChannelProducts");
        }

        TWApplication app = (TWApplication) getApplicationContext();
        ContentPackageDao cpDao = app.daoSession.getContentPackageDao();
        ContentPackagePublicationDao pubDao = app.daoSession.getContentPackagePublicationDao();
        // parse reads from the start of the string and ignores trailing text such as a time part.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        JSONArray packages = result.getJSONArray("ContentPackages");
        for (int i = 0; i < packages.length(); i++) {
            JSONObject json = packages.getJSONObject(i);
            // getLong, getString, getJSONArray and getInt throw JSONException when a required key
            // is missing, which ends the whole loop. The opt fields default to "" or false
            // instead.
            long cpId = json.getLong("ContentPackageID");
            // Rows already there keep their local downloaded flags.
            ContentPackage cp = cpDao.load(cpId);
            if (cp == null) {
                cp = new ContentPackage();
                cp.setContentPackageID(cpId);
                cp.setContentPackageDownloaded(false);
            }
            cp.setContentPackageTitle(json.getString("Title"));
            try {
                cp.setContentPackagePublicationDate(dateFormat.parse(json.getString("PublicationDate")));
            } catch (ParseException e) {
                Log.e(TAG, "bad date " + json.optString("PublicationDate"));
            }
            cp.setContentPackagePrice(json.optString("Price"));
            cp.setContentPackageiTunesID(json.optString("ITunesID"));
            cp.setDownloadToken(json.optString("DownloadToken"));
            cp.setContentPackageFree(json.optBoolean("Free"));
            cp.setContentPackageFormat(json.optString("Format"));
            // Rows are keyed by the server's ContentPackageID, so a refetch updates a package
            // instead of adding a duplicate.
            cpDao.insertOrReplace(cp);

            JSONArray publications = json.getJSONArray("Publications");
            for (int j = 0; j < publications.length(); j++) {
                JSONObject pubJson = publications.getJSONObject(j);
                long pubId = pubJson.getLong("PublicationID");
                // Publications are looked up by their own ID and attached to the current package.
                // Existing rows keep their local downloaded and read flags; new rows start with
                // both false.
                ContentPackagePublication pub = pubDao.load(pubId);
                if (pub == null) {
                    pub = new ContentPackagePublication();
                    pub.setPublicationID(pubId);
                    pub.setDownloaded(false);
                    pub.setRead(false);
                }
                pub.setContentPackageID(cpId);
                pub.setPublicationName(pubJson.getString("PublicationName"));
                pub.setPublicationTitleFormat(pubJson.getString("PublicationTitleFormat"));
                pub.setPublicationType(pubJson.getString("PublicationType"));
                pub.setPublicationPosition(pubJson.getInt("PublicationPosition"));
                pub.setNumberOfPages(pubJson.getInt("NumberOfPages"));
                pub.setPublicationThumbnail(pubJson.getInt("PublicationThumbnail"));
                pub.setOptional(pubJson.optBoolean("Optional"));
                pubDao.insertOrReplace(pub);
            }
        }
    }

    private void showContentPackages() {
        TWApplication app = (TWApplication) getApplicationContext();
        // A new adapter is set on each rebuild rather than updating the old one.
        List<ContentPackage> packages = app.daoSession.getContentPackageDao().queryBuilder()
                .orderDesc(ContentPackageDao.Properties.ContentPackagePublicationDate)
                .list();
        mListView.setAdapter(new ContentPackageAdapter(this, packages));
    }

    private static class ContentPackageAdapter extends ArrayAdapter<ContentPackage> {

        /**
         * Formats the day, the full Dutch month name and the year.
         */
        private final SimpleDateFormat mDateFormat = new SimpleDateFormat("d MMMM yyyy", new Locale("nl"));

        ContentPackageAdapter(Context context, List<ContentPackage> packages) {
            super(context, R.layout.home_list_item, packages);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Recycled rows are reused. All three fields are set below, so nothing from an earlier
            // package remains.
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.home_list_item, parent, false);
            }
            ContentPackage cp = getItem(position);
            Date date = cp.getContentPackagePublicationDate();
            // A null downloaded flag counts as not downloaded.
            boolean downloaded = cp.getContentPackageDownloaded() != null && cp.getContentPackageDownloaded();
            ((TextView) row.findViewById(R.id.txtTitle)).setText(cp.getContentPackageTitle());
            ((TextView) row.findViewById(R.id.txtDate)).setText(date != null ? mDateFormat.format(date) : "");
            ((TextView) row.findViewById(R.id.txtDownloaded)).setText(downloaded ? R.string.downloaded : R.string.not_downloaded);
            return row;
        }
    }
}
