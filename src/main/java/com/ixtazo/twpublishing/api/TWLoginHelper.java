/*
 * Logs a user in and manages the login state kept in the shared preferences. authenticate sends
 * the encoded email and password in the URL path to Authenticate. On an "ok" answer, storeLogin
 * writes the user, session, subscription, download tokens and credits before onLoginResult is
 * called. The static methods read or clear that stored state without a network call.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper.UserPrefs;

import org.json.JSONObject;

/**
 * Logs the user in with the server (Authenticate) and keeps the session in the preferences.
 */
public class TWLoginHelper {

    private static final String TAG = "TWLoginHelper";
    private static final String AUTHENTICATE_URL = "Session/SessionService.svc/json/Authenticate/";

    /**
     * Despite its name, this is the login callback; each authenticate path ends in one of its two
     * methods.
     */
    public static abstract class onSubscriptionsHelperListener {
        public abstract void onLoginResult();

        public abstract void onApiException(TWApiException exception);
    }

    private final Context mContext;
    private onSubscriptionsHelperListener listener;

    public TWLoginHelper(Context context) {
        this.mContext = context;
    }

    /**
     * Must be called before authenticate, since every outcome calls the listener without a null
     * check.
     */
    public void setOnSubscriptionsHelperListener(onSubscriptionsHelperListener listener) {
        this.listener = listener;
    }

    /**
     * Success stores the session and calls onLoginResult; a refusal gives the server's message.
     */
    public void authenticate(String email, String password) {
        // Uri.encode escapes reserved characters, so a "/" in a password becomes "%2F" and cannot
        // split the path, and the "@" in an email becomes "%40".
        String url = AUTHENTICATE_URL + Uri.encode(email) + "/" + Uri.encode(password);
        try {
            new TWApiClient(mContext).executeAsync(url, JSONObject.class, new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {
                @Override
                public void onQuerySuccess(JSONObject result) {
                    if (result.optString("ReturnCode").equalsIgnoreCase("ok")) {
                        storeLogin(result);
                        listener.onLoginResult();
                    } else {
                        // A non-ok answer without a Message yields an exception with a null
                        // message, just as a transport failure does.
                        listener.onApiException(new TWApiException(result.optString("Message", null)));
                    }
                }

                @Override
                public void onQueryFailure() {
                    Log.e(TAG, "authenticate failed");
                    listener.onApiException(new TWApiException(null));
                }
            });
        } catch (TWApiException e) {
            listener.onApiException(e);
        }
    }

    /**
     * optInt stores 0 and optString stores "" for any field the answer lacks, so a missing UserID
     * saves user id 0 instead of failing. The credit count goes into UD_NUMBER_FREE_DOWNLOADS.
     */
    private void storeLogin(JSONObject result) {
        TWPreferencesHelper.saveBooleanValue(mContext, true, UserPrefs.UD_LOGGEDIN);
        TWPreferencesHelper.saveIntValue(mContext, result.optInt("UserID"), UserPrefs.UD_USER_ID);
        TWPreferencesHelper.saveIntValue(mContext, result.optInt("SessionID"), UserPrefs.UD_SESSION_ID);
        TWPreferencesHelper.saveStringValue(mContext, result.optString("SubscriptionID"), UserPrefs.UD_SUBSCRIPTION_ID);
        TWPreferencesHelper.saveStringValue(mContext, result.optString("SubscriptionType"), UserPrefs.UD_SUBSCRIPTION_TYPE);
        TWPreferencesHelper.setDownloadToken(mContext, result.optString("DownloadToken"));
        TWPreferencesHelper.setSecondaryDownloadToken(mContext, result.optString("SecondaryDownloadToken"));
        TWPreferencesHelper.setLiveNewsDownloadToken(mContext, result.optString("LiveNewsDownloadToken"));
        TWPreferencesHelper.saveIntValue(mContext, result.optInt("Credits"), UserPrefs.UD_NUMBER_FREE_DOWNLOADS);
    }

    public static boolean isLoggedIn(Context context) {
        return TWPreferencesHelper.getBooleanValue(context, UserPrefs.UD_LOGGEDIN);
    }

    /**
     * Removes what a login stored.
     */
    public static void logoutUser(Context context) {
        // All nine keys are removed in one editor, and commit writes them synchronously, so they
        // are gone together before the method returns.
        context.getSharedPreferences(TWPreferencesHelper.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .remove(UserPrefs.UD_LOGGEDIN)
                .remove(UserPrefs.UD_USER_ID)
                .remove(UserPrefs.UD_SESSION_ID)
                .remove(UserPrefs.UD_SUBSCRIPTION_ID)
                .remove(UserPrefs.UD_SUBSCRIPTION_TYPE)
                .remove(UserPrefs.UD_DOWNLOAD_TOKEN)
                .remove(UserPrefs.UD_SECONDARY_DOWNLOAD_TOKEN)
                .remove(UserPrefs.UD_LIVENEWS_DOWNLOAD_TOKEN)
                .remove(UserPrefs.UD_NUMBER_FREE_DOWNLOADS)
                .commit();
    }

    public static String getSubscriptionType(Context context) {
        return TWPreferencesHelper.getStringValue(context, UserPrefs.UD_SUBSCRIPTION_TYPE);
    }

    public static String getSubscriptionID(Context context) {
        return TWPreferencesHelper.getStringValue(context, UserPrefs.UD_SUBSCRIPTION_ID);
    }
}
