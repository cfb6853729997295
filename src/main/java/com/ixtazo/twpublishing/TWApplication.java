/*
 * Holds process-wide state: the one DaoSession opened at start, a flag telling whether the app
 * stayed in the background, and the download state that TWDownloadHelper sets and clears. The
 * background flag works with a delayed task: startActivityTransitionTimer schedules it, and unless
 * stopActivityTransitionTimer removes it within the delay, it sets wasInBackground.
 */
package com.ixtazo.twpublishing;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.ixtazo.twpublishing.dao.DaoMaster;
import com.ixtazo.twpublishing.dao.DaoSession;

public class TWApplication extends Application {

    /**
     * Longer than the time one activity takes to follow another, so only a real stay in the
     * background sets wasInBackground.
     */
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    public DaoSession daoSession;
    public boolean wasInBackground;

    /**
     * Created while the application is being built on the main thread, so the transition task runs
     * on the main thread.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mActivityTransitionTask = new Runnable() {
        public void run() {
            wasInBackground = true;
        }
    };

    private boolean mDownloading;
    /**
     * 0 when no download runs; TWDownloadHelper resets it to 0 when a download ends.
     */
    private int mContentPackageIdDownloading;

    @Override
    public void onCreate() {
        super.onCreate();

        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "twpublishing-db", null);
        SQLiteDatabase db = helper.getWritableDatabase();
        // One session for the whole process; every DAO the app uses comes from it.
        daoSession = new DaoMaster(db).newSession();
    }

    public void startActivityTransitionTimer() {
        // Calling this twice posts the task twice; removeCallbacks in stopActivityTransitionTimer
        // removes both.
        mHandler.postDelayed(mActivityTransitionTask, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    public void stopActivityTransitionTimer() {
        mHandler.removeCallbacks(mActivityTransitionTask);
        // Cleared on every stop, so the flag reports only the stay in the background that ended
        // with this call.
        wasInBackground = false;
    }

    public boolean isDownloading() {
        return mDownloading;
    }

    public void setDownloading(boolean downloading) {
        mDownloading = downloading;
    }

    public int getContentPackageIdDownloading() {
        return mContentPackageIdDownloading;
    }

    public void setContentPackageIdDownloading(int contentPackageId) {
        mContentPackageIdDownloading = contentPackageId;
    }
}
