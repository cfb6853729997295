package com.ixtazo.twpublishing.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A night-edition interstitial advert. Gson writes these fields into content/interstitial.json,
 * which the HTML5 reader reads: {"page","id","url","bodyXhtml","image"} (image = the portrait
 * image's file name in the content folder).
 */
public class TWAdvertise {

    private int page;
    private int id;
    private String url;
    private String bodyXhtml;
    private String image;

    public TWAdvertise(JSONObject json) throws JSONException {
        this.page = json.getInt("page");
        this.id = json.getInt("id");
        this.url = json.optString("url");
        this.bodyXhtml = json.optString("bodyXhtml");
        this.image = "interstitial_" + id + "_p.jpg";
    }

    public String getImagePortraitFilename() {
        return image;
    }
}
