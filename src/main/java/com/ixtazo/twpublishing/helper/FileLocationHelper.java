/*
 * Resolves the app-private "twipe" folder under the internal files directory, creating it when it
 * is missing, and the path of the splash advert image inside that folder.
 */
package com.ixtazo.twpublishing.helper;

import android.content.Context;

import java.io.File;

public class FileLocationHelper {

    // app-private base folder, made on demand
    public static File twipeBaseDirectory(Context context) {
        File base = new File(context.getFilesDir(), "twipe");
        if (!base.exists()) {
            base.mkdirs();
        }
        return base;
    }

    /**
     * Only builds the path; the image file itself may not exist yet.
     */
    public static File splashAdvertiseImage(Context context) {
        return new File(twipeBaseDirectory(context), "splash_advertise.jpg");
    }
}
