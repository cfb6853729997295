/*
 * Static helpers used across the app. They cover screen-size and platform checks, connectivity,
 * channel products kept as JSON in preferences, an append-only log file and reading a whole file
 * into a string. No helper keeps state between calls. Each one reads what it needs from the
 * Context passed in or from the file named.
 */
package com.ixtazo.twpublishing.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.model.TWChannelProduct;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

public class TWUtils {

    private static final String TAG = "TWUtils";

    public static boolean isHoneycombTablet(Context context) {
        // Uses the smallest width in dp, so the answer does not change with rotation. A device
        // with a 600 dp short side counts; one at 599 does not.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static String actionRefreshFilter(Context context) {
        // Prefixing the package name gives an action unique to the app, e.g. "<package>.refresh".
        return context.getPackageName() + ".refresh";
    }

    public static boolean haveNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which gives false
        // rather than an exception.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The products the server offered at the last fetch of the issue list (pref "ChannelProducts").
     */
    public static ArrayList<TWChannelProduct> getChannelProducts(Context context) {
        ArrayList<TWChannelProduct> products = new ArrayList<TWChannelProduct>();
        // An absent preference gives an empty list, not null.
        String json = TWPreferencesHelper.getStringValue(context, "ChannelProducts");
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    // Products are added one by one. If element 3 of 3 is malformed, the
                    // JSONException stops the loop and the first 2 are still returned.
                    products.add(new TWChannelProduct(array.getJSONObject(i)));
                }
            } catch (JSONException e) {
                Log.e(TAG, "channel products", e);
            }
        }
        return products;
    }

    public static String getErrorMessageForException(TWApiException exception, Context context) {
        // A null exception gives null. Otherwise the result is the exception's own message.
        return exception == null ? null : exception.getMessage();
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Appends a dated line to the app's log file (files/twipe.log).
     */
    public static void writeLogToFile(String message, Context context) {
        try {
            // The true flag opens in append mode, so each call adds a line and the file is created
            // on first use.
            FileWriter writer = new FileWriter(new File(context.getFilesDir(), "twipe.log"), true);
            // Each entry is prefixed with Date's default toString form and ends with a newline.
            writer.write(new Date() + " " + message + "\n");
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "log write failed", e);
        }
    }

    /**
     * Reads a file from the assets, or from the file system when fromFileSystem is true.
     */
    public static String loadFile(String path, boolean fromFileSystem, Context context) throws IOException {
        // With fromFileSystem true, path is a file-system path. Otherwise it is relative to the
        // assets root.
        InputStream in = fromFileSystem ? new FileInputStream(path) : context.getAssets().open(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // Copies in chunks of up to 4096 bytes until read reports end of stream, so the whole
        // content ends up in memory.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        // The bytes are decoded as UTF-8 whatever their real encoding.
        return out.toString("UTF-8");
    }
}
