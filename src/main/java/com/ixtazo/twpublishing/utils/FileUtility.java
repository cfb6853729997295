package com.ixtazo.twpublishing.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtility {

    private static final String TAG = "FileUtility";

    /**
     * Writes content to file, replacing it; null content writes an empty file. Returns false when
     * the write fails.
     */
    public static boolean writeFileToSDCard(String content, File file) {
        try {
            file.getParentFile().mkdirs();
            FileWriter writer = new FileWriter(file);
            writer.write(content == null ? "" : content);
            writer.close();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "write failed " + file, e);
            return false;
        }
    }
}
