/*
 * Builds Advertise objects from the server's JSON, one method per answer shape, and removes the
 * cached splash advert. Splash parsing returns null for an empty answer, while body parsing throws
 * TWApiException; neither stores anything. removeSplashAdvertise deletes the splash image file and
 * zeroes its stored duration and id.
 */
package com.ixtazo.twpublishing.api.parser;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.dao.Advertise;
import com.ixtazo.twpublishing.helper.FileLocationHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the server's advert answers into Advertise objects (not stored).
 */
public class AdvertiseParser {
    private static final String TAG = "AdvertiseParser";

    /**
     * {"AdvertiseID","Duration","UrlLandscape","UrlPortrait"}; null when the server has none ({}).
     */
    public static Advertise parseSplashAdvertiseWithJson(JSONObject json, Context context) throws TWApiException {
        // The check runs before getLong, so {} yields null instead of an exception.
        if (!json.has("AdvertiseID")) {
            return null;
        }
        try {
            // getLong throws when AdvertiseID is not numeric, and that becomes a TWApiException
            // with the false flag.
            Advertise advertise = new Advertise(json.getLong("AdvertiseID"));
            advertise.setDuration(json.optInt("Duration"));
            // Missing image URLs stay null rather than "".
            advertise.setUrlLandscape(json.optString("UrlLandscape", null));
            advertise.setUrlPortrait(json.optString("UrlPortrait", null));
            return advertise;
        } catch (JSONException e) {
            throw new TWApiException("AdvertiseParser - " + e.getMessage(), false);
        }
    }

    /**
     * {"id","bodyXhtml","url"} (banners, live news). An answer without bodyXhtml is an error.
     */
    public static Advertise parseAdvertiseForBodyXhtml(JSONObject json, Context context) throws TWApiException {
        if (!json.has("bodyXhtml")) {
            throw new TWApiException("AdvertiseParser - no advertise", false);
        }
        // optLong gives 0 when the id is absent, so an advert with a body but no id still parses.
        Advertise advertise = new Advertise(json.optLong("id"));
        advertise.setBodyXhtml(json.optString("bodyXhtml"));
        advertise.setUrl(json.optString("url", null));
        return advertise;
    }

    public static void removeSplashAdvertise(Context context) {
        Log.d(TAG, "removeSplashAdvertise");
        File file = FileLocationHelper.splashAdvertiseImage(context);
        if (file.exists()) {
            file.delete();
        }
        // Both values are reset to 0 even when no image file existed.
        TWPreferencesHelper.saveIntValue(context, 0, "splashAdvertiseDuration");
        TWPreferencesHelper.saveIntValue(context, 0, "splashAdvertiseId");
    }
}
