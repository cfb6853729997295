/*
 * Copies the "DefaultReader" asset tree out of the APK into the directory returned by
 * TWDownloadFileManager.getHtml5TODirectory, working on an AsyncTask background thread.
 * copyFileOrDir walks the tree recursively: it hands any asset path with no children to copyFile,
 * and for a path with children it creates the matching directory before recursing. Exceptions
 * during the walk are caught and recorded in mCopyFailed, so the walk goes on. When the task ends,
 * the result is reported to the listener on the main thread. The listener is read only at that
 * point, so it can be set at any time before the copy finishes.
 */
package com.ixtazo.twpublishing.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TWAssetsCopier {

    private static final String TAG = "TWAssetsCopier";
    private final Context mContext;
    private onAssetsCopierListener listener;
    /**
     * Set by any failed list, open, read or write and never cleared, so it covers every copy this
     * instance has run.
     */
    private boolean mCopyFailed;

    public TWAssetsCopier(Context context) {
        mContext = context;
    }

    public void setOnAssetsCopierListener(onAssetsCopierListener listener) {
        this.listener = listener;
    }

    public void copyDefaultReaderFromAssets() {
        new CopyAssetsTask().execute();
    }

    private void copyFileOrDir(String path) {
        Log.e(TAG, "path: " + path);
        AssetManager assetManager = mContext.getAssets();
        String assets[];
        try {
            // AssetManager.list gives an empty array for a file, so an empty asset directory also
            // takes the file branch, and its open then fails and sets mCopyFailed.
            assets = assetManager.list(path);
            if (assets.length == 0) {
                copyFile(path);
            } else {

                // mkdir creates only one level, which is enough because the parent was created one
                // recursion step earlier; the root returned by getHtml5TODirectory must already
                // exist.
                File newDefaultReaderDirectory = new File(TWDownloadFileManager.getHtml5TODirectory(mContext), path);

                if (!newDefaultReaderDirectory.exists()) {
                    newDefaultReaderDirectory.mkdir();
                }

                for (int i = 0; i < assets.length; ++i) {
                    // Asset paths are relative to the assets root, so each child is joined with
                    // "/" and passed down as the full relative path.
                    copyFileOrDir(path + "/" + assets[i]);
                }
            }
        } catch (IOException ex) {
            // The walk returns normally; the failure is reported once the copy is done.
            Log.e("tag", "I/O Exception", ex);
            mCopyFailed = true;
        }
    }

    private void copyFile(String filename) {

        Log.e(TAG, "filename: " + filename);

        AssetManager assetManager = mContext.getAssets();

        InputStream in;
        try {
            in = assetManager.open(filename);

            // The output path mirrors the asset path under the same root, which relies on
            // copyFileOrDir having already created every parent directory.
            String newFileName = TWDownloadFileManager.getHtml5TODirectory(mContext) + "/" + filename;
            OutputStream out = new FileOutputStream(newFileName);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Only the count actually read is written, because the last read usually fills
                // only part of the 1024-byte buffer.
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
            mCopyFailed = true;
        }

    }

    private class CopyAssetsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The same relative name is used both as the asset source and as the destination
            // subfolder under the root.
            copyFileOrDir("DefaultReader");
            return null;
        }

        /**
         * Runs on the main thread after the copy: onCompleted when every file was written, else
         * onApiException.
         */
        protected void onPostExecute(Void result) {

            Log.e(TAG, "COPY DONE");

            if (listener != null) {
                if (mCopyFailed) {
                    listener.onApiException(new TWApiException("default reader not copied"));
                } else {
                    listener.onCompleted();
                }
            }

        }
    }

    /**
     * Both callbacks are abstract, so every listener must handle both success and failure.
     */
    public static abstract class onAssetsCopierListener {

        public abstract void onCompleted();

        public abstract void onApiException(TWApiException exception);
    }
}
