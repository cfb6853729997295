package com.ixtazo.twpublishing.api.model;

import org.json.JSONObject;

/**
 * One PDF interstitial advert as the server sends it, kept to sort the adverts by page.
 */
public class TWTempAdvertise {

    private final int page;
    private final JSONObject jsonObject;

    public TWTempAdvertise(JSONObject json) {
        this.page = json.optInt("page");
        this.jsonObject = json;
    }

    public int getPage() {
        return page;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }
}
