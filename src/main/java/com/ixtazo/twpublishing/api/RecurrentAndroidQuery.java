/*
 * Every request goes through prepare, which sets the url, the result type, the retry count and any
 * params, headers and cookies on an AjaxCallback, then runs either asynchronously through AQuery's
 * ajax or blocking through sync. The asynchronous forms turn the callback's result into a call to
 * the listener's success or failure method; the blocking forms return the callback's result.
 * Downloads write into a target file whose parent directories are created first, and only the
 * asynchronous download checks the Content-Type.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.File;
import java.util.Map;

/**
 * An AQuery whose requests are sent again a few times before the listener hears of a failure.
 */
public class RecurrentAndroidQuery extends AQuery {

    private static final String TAG = "RecurrentAndroidQuery";
    /**
     * Passed to AjaxCallback.retry for every request.
     */
    private static final int RETRIES = 2;

    public static abstract class RecurrentQueryListener<T> {
        public abstract void onQuerySuccess(T result);

        public abstract void onQueryFailure();
    }

    public RecurrentAndroidQuery(Context context) {
        super(context);
    }

    /**
     * A GET, or a POST when params is given. The listener may be null.
     */
    public <T> void ajax(String url, Map<String, ?> params, Class<T> type, boolean fileCache,
                         Map<String, String> headers, Map<String, String> cookies,
                         final RecurrentQueryListener<T> listener) {
        AjaxCallback<T> callback = new AjaxCallback<T>() {
            @Override
            public void callback(String url, T result, AjaxStatus status) {
                // With no listener the request still runs and its result is dropped.
                if (listener == null) {
                    return;
                }
                // Success depends only on a non-null result; the status code is read only for the
                // log.
                if (result != null) {
                    listener.onQuerySuccess(result);
                } else {
                    Log.e(TAG, "query failed " + url + " " + status.getCode());
                    listener.onQueryFailure();
                }
            }
        };
        // fileCache lets AQuery answer from its file cache.
        ajax(prepare(callback, url, params, type, headers, cookies).fileCache(fileCache));
    }

    /**
     * Waits for the answer, so it must not run on the UI thread. Returns null on failure.
     */
    public <T> T sync(String url, Class<T> type) {
        // With no params the request is a GET.
        AjaxCallback<T> callback = prepare(new AjaxCallback<T>(), url, null, type, null, null);
        // Blocks the calling thread until the request and its retries have finished.
        sync(callback);
        return callback.getResult();
    }

    /**
     * Saves the answer to target when its content type starts with mimePrefix, else deletes it.
     */
    public void download(String url, File target, final String mimePrefix,
                         final RecurrentQueryListener<File> listener) {
        AjaxCallback<File> callback = new AjaxCallback<File>() {
            @Override
            public void callback(String url, File file, AjaxStatus status) {
                // Here the listener is called on every path, so it must not be null.
                if (file != null && accepted(status, mimePrefix)) {
                    listener.onQuerySuccess(file);
                } else {
                    if (file != null) {
                        // Deleting a wrongly typed or partial file means a later look for target
                        // finds nothing.
                        file.delete();
                    }
                    Log.e(TAG, "download failed " + url + " " + status.getCode());
                    listener.onQueryFailure();
                }
            }
        };
        // Needed so AQuery can create target; mkdirs also succeeds silently when the directories
        // exist.
        target.getParentFile().mkdirs();
        ajax(prepare(callback, url, null, File.class, null, null).targetFile(target));
    }

    /**
     * The synchronous download: returns target, or null on failure.
     */
    public File download(String url, File target) {
        target.getParentFile().mkdirs();
        AjaxCallback<File> callback = prepare(new AjaxCallback<File>(), url, null, File.class, null, null)
                .targetFile(target);
        sync(callback);
        return callback.getResult();
    }

    private static boolean accepted(AjaxStatus status, String mimePrefix) {
        String contentType = status.getHeader("Content-Type");
        // With mimePrefix "application/pdf", "application/pdf; charset=x" passes and "text/html"
        // fails; a missing header or a null prefix accepts any answer.
        return mimePrefix == null || contentType == null || contentType.startsWith(mimePrefix);
    }

    private static <T> AjaxCallback<T> prepare(AjaxCallback<T> callback, String url, Map<String, ?> params,
                                               Class<T> type, Map<String, String> headers,
                                               Map<String, String> cookies) {
        // The setters return the same callback, so the calls chain on one object and prepare
        // returns it unchanged.
        callback.url(url).type(type).retry(RETRIES);
        // Giving params makes AQuery send a POST.
        if (params != null) {
            callback.params(params);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                callback.header(header.getKey(), header.getValue());
            }
        }
        if (cookies != null) {
            for (Map.Entry<String, String> cookie : cookies.entrySet()) {
                callback.cookie(cookie.getKey(), cookie.getValue());
            }
        }
        return callback;
    }
}
