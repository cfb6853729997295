/*
 * Shows each share intent as a row whose text view carries the resolved target activity's label,
 * with its icon on the left. ArrayAdapter inflates or reuses the row; getView only restyles the
 * text view named by textViewResourceId.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One row per targeted share intent, with the target app's label and icon.
 */
public class ShareIntentAdapter extends ArrayAdapter<Intent> {

    private int mTextViewResourceId;

    public ShareIntentAdapter(Context context, int resource, int textViewResourceId, List<Intent> intents) {
        super(context, resource, textViewResourceId, intents);
        mTextViewResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass fills the text view with the intent's toString; the label set below
        // replaces it.
        View view = super.getView(position, convertView, parent);
        TextView textView = (TextView) view.findViewById(mTextViewResourceId);

        Intent intent = getItem(position);
        PackageManager pm = getContext().getPackageManager();
        // the intents hold a package that queryIntentActivities found
        ResolveInfo info = pm.resolveActivity(intent, 0);
        textView.setText(info.loadLabel(pm));
        Drawable icon = info.loadIcon(pm);
        // 32 dp in pixels: at density 2.0 this is 64 px, and the padding below is 64 / 3 = 21 px.
        int size = (int) (32 * getContext().getResources().getDisplayMetrics().density);
        // setCompoundDrawables, unlike its WithIntrinsicBounds variant, draws the icon with the
        // bounds already set, so they must be set first.
        icon.setBounds(0, 0, size, size);
        textView.setCompoundDrawables(icon, null, null, null);
        textView.setCompoundDrawablePadding(size / 3);
        return view;
    }
}
