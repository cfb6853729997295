/*
 * Caches Typefaces by asset path in a static map, so each font file is created once per process
 * and then shared.
 */
package com.ixtazo.twpublishing.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Each asset font is loaded once.
 */
public class Typefaces {

    private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

    public static Typeface get(Context context, String assetPath) {
        // The check and the put run under one lock, so two threads asking for the same path at
        // once cannot both create it.
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                cache.put(assetPath, Typeface.createFromAsset(context.getAssets(), assetPath));
            }
            return cache.get(assetPath);
        }
    }
}
