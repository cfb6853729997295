/*
 * Builds and shows the app-update dialog from flags set through chained setters before
 * checkVersion is called. With neither flag set, nothing is shown. A forced dialog cannot be
 * cancelled and has no "later" button. Its positive button is rebound after show so that a tap
 * opens the store page but does not close the dialog. A suggested dialog can be cancelled, offers
 * "later", and closes when its button is tapped. mLevel is only written to the log.
 */
package com.ixtazo.twpublishing.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.ixtazo.twpublishing.R;

/**
 * Shows the update dialog the server asked for (prefs UD_FORCE_UPDATE / UD_SUGGEST_UPDATE).
 * A forced update can only lead to the store page; a suggested one can be dismissed.
 */
public class PlayMarketService {

    private static final String TAG = "PlayMarketService";
    private final Activity mActivity;
    private int mLevel;
    private boolean mForce;
    private boolean mSuggest;

    public PlayMarketService(Activity activity) {
        mActivity = activity;
    }

    /**
     * Each setter returns this, so calls chain, e.g. new
     * PlayMarketService(a).force(true).checkVersion().
     */
    public PlayMarketService level(int level) {
        mLevel = level;
        return this;
    }

    public PlayMarketService force(boolean force) {
        mForce = force;
        return this;
    }

    public PlayMarketService suggest(boolean suggest) {
        mSuggest = suggest;
        return this;
    }

    public void checkVersion() {
        Log.d(TAG, "checkVersion level " + mLevel + " force " + mForce + " suggest " + mSuggest);
        if (!mForce && !mSuggest) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.update_title)
                .setMessage(mForce ? R.string.update_forced : R.string.update_suggested)
                .setCancelable(!mForce)
                .setPositiveButton(R.string.update_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStore();
                    }
                });
        if (!mForce) {
            builder.setNegativeButton(R.string.later, null);
        }
        // getButton is read only after show(), because an AlertDialog creates its buttons when it
        // is shown.
        AlertDialog dialog = builder.show();
        if (mForce) {
            // The forced dialog stays open: its button only opens the store.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openStore();
                }
            });
        }
    }

    private void openStore() {
        mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + mActivity.getPackageName())));
    }
}
