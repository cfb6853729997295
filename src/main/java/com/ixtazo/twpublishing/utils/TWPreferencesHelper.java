/*
 * Static accessors over one private SharedPreferences file, "ds-prefs", keyed by the string
 * constants here and in the nested holder classes. Every typed setter goes through setPreference,
 * which picks the put method from the value's runtime type and commits at once. Getters read the
 * file directly and supply their own default when a key is absent. Besides plain values, the class
 * stores download and order records as groups of keys, a set of pending request strings, and dates
 * as epoch-millisecond longs. It also maps stored ints back to reader modes and message types.
 */
package com.ixtazo.twpublishing.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixtazo.twpublishing.api.TWDownloadHelper;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class TWPreferencesHelper {

    private static final String TAG = "TWPreferencesHelper";
    public static final String PREFS_NAME = "ds-prefs";

    public static final int PREFERED_TABLET = 0;
    public static final int PREFERED_PDF = 1;

    public static final int REPLICA_PAGE_MODE_SINGLE = 0;
    public static final int REPLICA_PAGE_MODE_SPREAD = 1;

    public static final String UPGRADE_TO_102 = "upgrade_to_102";
    public static final String SAVED_CONFIRMATIONS = "saved_confirmations";
    public static final String LAST_SESSION_UPDATE = "LastSessionUpdate";
    public static final String LAST_CONTENTPACKAGE_UPDATE = "LastContentPackageUpdate";
    public static final String KEY_GOOGLEANALYTICS = "enableGAnalytics";
    public static final String LAST_STARTED_VERSION = "last_started_version";
    public static final String PENDING_REQUESTS = "PENDING_REQUESTS";

    /**
     * Each call looks the named file up again; MODE_PRIVATE keeps it readable only by this app.
     */
    private static SharedPreferences getSettings(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void saveStringValue(Context ctx, String value, String key) {
        setPreference(ctx, key, value);
    }

    public static String getStringValue(Context ctx, String key) {
        return getSettings(ctx).getString(key, null);
    }

    public static void saveBooleanValue(Context ctx, Boolean value, String key) {
        setPreference(ctx, key, value);
    }

    /**
     * Defaults to false when the key is absent, while getSettingsBooleanValue defaults to true, so
     * an unset key reads differently through the two methods.
     */
    public static Boolean getBooleanValue(Context ctx, String key) {
        return getSettings(ctx).getBoolean(key, false);
    }

    public static Boolean getSettingsBooleanValue(Context ctx, String key) {
        return getSettings(ctx).getBoolean(key, true);
    }

    public static void saveIntValue(Context ctx, int intValue, String key) {
        setPreference(ctx, key, intValue);
    }

    /**
     * Returns 0 when the key is absent, which cannot be told apart from a stored 0.
     */
    public static int getIntvalue(Context ctx, String key) {
        return getSettings(ctx).getInt(key, 0);
    }

    public static void saveLongValue(Context ctx, long longValue, String key) {
        setPreference(ctx, key, longValue);
    }

    public static long getLongvalue(Context ctx, String key) {
        return getSettings(ctx).getLong(key, 0);
    }

    /**
     * The same int lookup as getIntvalue, but it returns 7 when the key is absent.
     */
    public static int getArchiveIntValue(Context ctx, String key) {
        return getSettings(ctx).getInt(key, 7);
    }

    /**
     * The font size and page quality keys are inline strings rather than constants; the defaults
     * are 15 and 2.
     */
    public static int getFontSize(Context ctx) {
        return getSettings(ctx).getInt("pref_fontsize", 15);
    }

    public static int getPageQuality(Context ctx) {
        return getSettings(ctx).getInt("pref_pagequality", 2);
    }

    /**
     * The string values, not the field names, are the keys stored on disk, so changing a value
     * hides data already saved under the old one.
     */
    public static class UserPrefs {
        public static final String UD_LOGGEDIN = "LoggedIn";
        public static final String UD_NUMBER_FREE_DOWNLOADS = "UD_NUMBER_FREE_DOWNLOADS";
        public static final String UD_PREFERED_READER = "UD_PREFERED_READER";
        public static final String UD_NUMBER_CREDITS = "UD_NUMBER_CREDITS";
        public static final String UD_USER_ID = "UD_USER_ID";
        public static final String UD_APIURL = "UD_APIURL";
        public static final String UD_DOWNLOAD_TOKEN = "UD_DOWNLOAD_TOKEN";
        public static final String UD_LIVENEWS_DOWNLOAD_TOKEN = "UD_LIVENEWS_DOWNLOAD_TOKEN";
        public static final String UD_SECONDARY_DOWNLOAD_TOKEN = "UD_SECONDARY_DOWNLOAD_TOKEN";
        public static final String UD_FORCE_UPDATE = "UD_FORCE_UPDATE";
        public static final String UD_SUGGEST_UPDATE = "UD_SUGGEST_UPDATE";
        public static final String UD_SUBSCRIPTION_ID = "SubscriptionID";
        public static final String UD_SUBSCRIPTION_TYPE = "SubscriptionType";
        public static final String UD_SUBSCRIPTION_FIRST_NAME = "SubscriptionFirstName";
        public static final String UD_SUBSCRIPTION_LAST_NAME = "SubscriptionLastName";
        public static final String UD_SUBSCRIPTION_EMAIL = "SubscriptionEmail";
        public static final String UD_SUBSCRIPTION_PASSWORD = "SubscriptionPassword";
        public static final String UD_USER_TECHNICAL = "UD_USER_TECHNICAL";
        public static final String UD_REGIO_NAME = "UD_REGIO_NAME";
        public static final String UD_REPLICA_PAGE_MODE = "ReplicaPageMode";
        public static final String UD_SESSION_ID = "UD_SESSION_ID";

        // push
        public static final String UD_ALLOW_PUBLISHER_MESSAGES = "news_alert";
        public static final String UD_ALLOW_SERVICE_MESSAGES = "service_alert";
        public static final String UD_ALLOW_MARKETING_MESSAGES = "marketing_alert";
    }

    public enum MessageTypes {
        PUBLISHER(1), SERVICE(2), MARKETING(3);
        private final int key;

        MessageTypes(int key) {
            this.key = key;
        }

        public int getKey() {
            return key;
        }

        /**
         * Matches on the stored key (1 to 3), not on ordinal(), where PUBLISHER is 0. Any other
         * index, for example 0 or 4, falls back to PUBLISHER, so the result is never null.
         */
        public static MessageTypes getFromIndex(int index) {
            MessageTypes ret = PUBLISHER;
            switch (index) {
                case 1:
                    ret = PUBLISHER;
                    break;
                case 2:
                    ret = SERVICE;
                    break;
                case 3:
                    ret = MARKETING;
                    break;
                default:
                    break;
            }
            return ret;
        }
    }

    public static void setDownloadToken(Context ctx, String token) {
        setPreference(ctx, UserPrefs.UD_DOWNLOAD_TOKEN, token);
    }

    /**
     * Returns null until a token has been set, and the same holds for the live-news and secondary
     * tokens below.
     */
    public static String getDownloadToken(Context ctx) {
        return getSettings(ctx).getString(UserPrefs.UD_DOWNLOAD_TOKEN, null);
    }

    public static void setLiveNewsDownloadToken(Context ctx, String token) {
        setPreference(ctx, UserPrefs.UD_LIVENEWS_DOWNLOAD_TOKEN, token);
    }

    public static String getLiveNewsDownloadToken(Context ctx) {
        return getSettings(ctx).getString(UserPrefs.UD_LIVENEWS_DOWNLOAD_TOKEN, null);
    }

    public static void setSecondaryDownloadToken(Context ctx, String token) {
        setPreference(ctx, UserPrefs.UD_SECONDARY_DOWNLOAD_TOKEN, token);
    }

    public static String getSecondaryDownloadToken(Context ctx) {
        return getSettings(ctx).getString(UserPrefs.UD_SECONDARY_DOWNLOAD_TOKEN, null);
    }



    public static void setRegioName(Context ctx, String regionName) {
        setPreference(ctx, UserPrefs.UD_REGIO_NAME, regionName);
    }

    public static String getRegioName(Context ctx) {
        return getSettings(ctx).getString(UserPrefs.UD_REGIO_NAME, null);
    }

    public static int getLastStartedVersion(Context ctx) {
        // Returns -1 when no version has been stored, so it differs from any stored version of 0
        // or more.
        return getSettings(ctx).getInt(LAST_STARTED_VERSION, -1);
    }

    public static void setLastStartedVersion(Context ctx, int currentVersion) {
        setPreference(ctx, LAST_STARTED_VERSION, currentVersion);
    }

    public static class DownloadPrefs {
        public static final String DOWNLOAD_ID = "DD_DOWNLOAD_ID";
        public static final String ORDER_ID = "DD_ORDER_ID";
        public static final String DOWNLOAD_STATUS = "DD_DOWNLOAD_STATUS";
        public static final String DOWNLOAD_SERVER = "DD_DOWNLOAD_SERVER";
    }

    /**
     * Each of the four setPreference calls opens its own editor and commits on its own, so the
     * four keys are written as four separate updates, not one.
     */
    public static void setDownloadPrefs(Context ctx, int downloadID, int orderID,
                                        String downloadStatus, String downloadServer) {
        setPreference(ctx, DownloadPrefs.DOWNLOAD_ID, downloadID);
        setPreference(ctx, DownloadPrefs.ORDER_ID, orderID);
        setPreference(ctx, DownloadPrefs.DOWNLOAD_STATUS, downloadStatus);
        setPreference(ctx, DownloadPrefs.DOWNLOAD_SERVER, downloadServer);
    }

    public static String getDownloadID(Context ctx) {
        // Stored as an int and turned into text on read; an absent key gives "0".
        return String.valueOf(getSettings(ctx).getInt(DownloadPrefs.DOWNLOAD_ID, 0));
    }

    public static class OrderPrefs {
        public static final String CONTENTPACKAGE_ID = "OD_CONTENTPACKAGE_ID";
        public static final String ORDER_ID = "OD_ORDER_ID";
        public static final String PAYMENT_METHOD = "OD_PAYMENT_METHOD";
    }

    public static int getOrderId(Context ctx) {
        // Reads "OD_ORDER_ID", a different key from DownloadPrefs.ORDER_ID ("DD_ORDER_ID"), so
        // order and download records keep separate order ids.
        return getSettings(ctx).getInt(TWPreferencesHelper.OrderPrefs.ORDER_ID, 0);
    }

    public static void setOrderPrefs(Context ctx, int contentPackageID, int orderID, String paymentMethod) {
        setPreference(ctx, OrderPrefs.CONTENTPACKAGE_ID, contentPackageID);
        setPreference(ctx, OrderPrefs.ORDER_ID, orderID);
        setPreference(ctx, OrderPrefs.PAYMENT_METHOD, paymentMethod);
    }

    /**
     * Only Boolean, Float, Integer, Long and String values are written. A null or any other type
     * puts nothing, yet commit still runs, so for example setDownloadToken(ctx, null) leaves the
     * previous token in place.
     */
    private static void setPreference(Context ctx, String key, Object value) {
        SharedPreferences.Editor editor = getSettings(ctx).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        }
        // commit writes synchronously and blocks the calling thread until the file is saved.
        editor.commit();
    }

    public static TWDownloadHelper.DownloadMode getPreferedReaderVersion(Context ctx) {
        // An absent key reads as 0 and so gives the tablet-optimized mode.
        int pref = getIntvalue(ctx, UserPrefs.UD_PREFERED_READER);
        TWDownloadHelper.DownloadMode downloadMode = TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized;
        // 0 maps to tablet-optimized, 1 to PDF and 2 to both. Value 2 has no named constant, and
        // any other value keeps the tablet-optimized default.
        switch (pref) {
            case PREFERED_TABLET:
                downloadMode = TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized;
                break;
            case PREFERED_PDF:
                downloadMode = TWDownloadHelper.DownloadMode.DownloadModePDF;
                break;
            case 2:
                downloadMode = TWDownloadHelper.DownloadMode.DownloadModeTabletOptimizedAndPDF;
                break;
        }
        return downloadMode;
    }

    public static void addPendingRequest(Context ctx, String value) {

        Log.d(TAG, "addPendingRequest");

// Get a copy of the current Set; the stored instance must not be modified
        Set<String> set = new HashSet<String>(getPendingRequests(ctx));
//Add new value to Set
        set.add(value);
//Save Set
        SharedPreferences.Editor editor = getSettings(ctx).edit();
        // Because the value is added to a set, adding a request already present stores it once,
        // and the order of requests is not kept.
        editor.putStringSet(PENDING_REQUESTS, set);
        editor.commit();

    }

    public static Set<String> getPendingRequests(Context ctx) {
//Retrive Set
        return getSettings(ctx).getStringSet(PENDING_REQUESTS, new HashSet<String>());
    }

    public static void removeAllPendingRequests(Context ctx) {
        SharedPreferences.Editor editor = getSettings(ctx).edit();
        // Writes an empty set instead of removing the key, and getPendingRequests returns an empty
        // set in both cases.
        editor.putStringSet(PENDING_REQUESTS, new HashSet<String>());
        editor.commit();
    }

    public static void saveLastContentPackageUpdate(Date date, Context ctx) {
        SharedPreferences.Editor editor = getSettings(ctx).edit();
        // Stored as epoch milliseconds from getTime(), and a null date fails here before anything
        // is written.
        editor.putLong(TWPreferencesHelper.LAST_CONTENTPACKAGE_UPDATE, date.getTime());
        editor.commit();
    }

    public static Date getLastContentPackageUpdate(Context ctx) {
        // An absent key gives Date(0), the epoch, which is earlier than any real stored update.
        return new Date(getSettings(ctx).getLong(TWPreferencesHelper.LAST_CONTENTPACKAGE_UPDATE, 0));
    }

    public static void saveLastSessionUpdateDate(Date date, Context ctx) {
        SharedPreferences.Editor editor = getSettings(ctx).edit();
        editor.putLong(TWPreferencesHelper.LAST_SESSION_UPDATE, date.getTime());
        editor.commit();
    }

    public static Date getLastSessionUpdateDate(Context ctx) {
        // As with the content-package date, a session date that was never saved reads back as the
        // epoch.
        return new Date(getSettings(ctx).getLong(TWPreferencesHelper.LAST_SESSION_UPDATE, 0));
    }

    public static int getReplicaPageMode(Context ctx) {
        // Defaults to single-page mode. The setter accepts any int, so values other than the two
        // REPLICA constants can be stored and returned.
        return getSettings(ctx).getInt(UserPrefs.UD_REPLICA_PAGE_MODE, REPLICA_PAGE_MODE_SINGLE);
    }

    /**
     * The argument order is value first and context second, the reverse of most setters in this
     * class.
     */
    public static void setReplicaPageMode(int pageMode, Context ctx) {
        setPreference(ctx, UserPrefs.UD_REPLICA_PAGE_MODE, pageMode);
    }

}
