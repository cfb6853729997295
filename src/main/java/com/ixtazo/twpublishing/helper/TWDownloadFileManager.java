/*
 * Builds the folder tree for HTML5 content under the twipe base folder: html5to, then one folder
 * per content package ID, then that package's content folder. Each getter creates any missing
 * folder on the way, so package 42 yields twipe/html5to/42/content even on a fresh install.
 */
package com.ixtazo.twpublishing.helper;

import android.content.Context;

import java.io.File;

public class TWDownloadFileManager {

    public static File getHtml5TODirectory(Context context) {
        return madeDirectory(new File(FileLocationHelper.twipeBaseDirectory(context), "html5to"));
    }

    public static File getHtml5TODirectoryForContentPackageId(Context context, int contentPackageId) {
        return madeDirectory(new File(getHtml5TODirectory(context), String.valueOf(contentPackageId)));
    }

    public static File getContentDirectoryForContentPackageId(Context context, int contentPackageId) {
        return madeDirectory(new File(getHtml5TODirectoryForContentPackageId(context, contentPackageId), "content"));
    }

    // the default reader copied from assets/DefaultReader by TWAssetsCopier
    public static File getDefaultReaderHtmlFile(Context context) {
        // Only html5to is created here; the index.html path is returned whether or not the reader
        // has been copied yet.
        return new File(new File(getHtml5TODirectory(context), "DefaultReader"), "index.html");
    }

    /**
     * mkdirs also creates missing parents, so each getter works from an empty base folder.
     */
    private static File madeDirectory(File directory) {
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }
}
