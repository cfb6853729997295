/*
 * Turns a publication JSON object into a list of PublicationPage objects sorted by page number,
 * stamping every page with the publication id read from the top level.
 */
package com.ixtazo.twpublishing.api.parser;

import android.content.Context;

import com.ixtazo.twpublishing.dao.PublicationPage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DownloadHelperParser {

    /**
     * The context is not kept, so the parser holds no state and one instance can parse any number
     * of objects.
     */
    public DownloadHelperParser(Context context) {
    }

    /**
     * The pages of a publication JSON ({"PublicationId", "PublicationPages":[…]}), as sent by
     * GetPublication or kept in content/publication.json, in page order.
     */
    public ArrayList<PublicationPage> publicationPagesForContentpackageId(JSONObject json) throws JSONException {
        // optLong gives 0 when PublicationId is absent, so every page then carries publication id
        // 0. A missing PublicationPages array, PublicationPageId or PageNumber throws
        // JSONException instead.
        long publicationId = json.optLong("PublicationId");
        JSONArray pagesJson = json.getJSONArray("PublicationPages");
        ArrayList<PublicationPage> pages = new ArrayList<PublicationPage>();
        for (int i = 0; i < pagesJson.length(); i++) {
            JSONObject pageJson = pagesJson.getJSONObject(i);
            PublicationPage page = new PublicationPage();
            page.setPublicationPageID(pageJson.getLong("PublicationPageId"));
            page.setPublicationID(publicationId);
            page.setPageNumber(pageJson.getInt("PageNumber"));
            // The null fallback keeps an absent label, category or position type as null rather
            // than an empty string.
            page.setPageLabel(pageJson.optString("PageLabel", null));
            page.setPageCategory(pageJson.optString("PageCategory", null));
            page.setPagePositionType(pageJson.optString("PagePositionType", null));
            pages.add(page);
        }
        // Sorting after the loop lets the array list pages in any order: page numbers 3, 1, 2 come
        // back as 1, 2, 3.
        Collections.sort(pages, new Comparator<PublicationPage>() {
            @Override
            public int compare(PublicationPage p1, PublicationPage p2) {
                return p1.getPageNumber() - p2.getPageNumber();
            }
        });
        return pages;
    }
}
