/*
 * Thin wrapper that builds a long-duration Toast from a resource id or a string when constructed;
 * show displays that same Toast.
 */
package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.widget.Toast;

public class TWToast {

    private final Toast mToast;

    public TWToast(Context context, int resId) {
        mToast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
    }

    public TWToast(Context context, String text) {
        mToast = Toast.makeText(context, text, Toast.LENGTH_LONG);
    }

    public void show() {
        mToast.show();
    }
}
