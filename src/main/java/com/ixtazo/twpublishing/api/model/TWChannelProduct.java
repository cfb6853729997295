package com.ixtazo.twpublishing.api.model;

import org.json.JSONObject;

/**
 * A product the publisher sells in the app (e.g. the month subscription); the price is in cents.
 */
public class TWChannelProduct {

    private final String channelProductReference;
    private final String channelProductPrice;

    public TWChannelProduct(JSONObject json) {
        channelProductReference = json.optString("ChannelProductReference");
        channelProductPrice = json.optString("ChannelProductPrice");
    }

    public String getChannelProductReference() {
        return channelProductReference;
    }

    public String getChannelProductPrice() {
        return channelProductPrice;
    }
}
