/*
 * Reads publication pages and their enrichment content through the DAO session held by the
 * TWApplication instance. An article's enrichments are found in two steps: first the page content
 * items of type "extra" for a content ID, then the content items linked to each of them, filtered
 * by content type. Every query sorts ascending by ID, so repeated calls return rows in the same
 * order. All methods are static and need a Context whose application object is a TWApplication.
 */
package com.ixtazo.twpublishing.helper;

import android.content.Context;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentItemDao;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContentItem;
import com.ixtazo.twpublishing.dao.PublicationPageContentItemDao;

import java.util.ArrayList;
import java.util.List;

public class PublicationPageHelper {

    /**
     * The cast throws ClassCastException if the application object is not a TWApplication.
     */
    private static TWApplication app(Context context) {
        return (TWApplication) context.getApplicationContext();
    }

    // the enrichments of one type ("image/url", "video/url", "ad/url") of an article
    public static List<ContentItem> getExtraContentItemsForContentID(int contentId, String type, Context context) {
        List<ContentItem> items = new ArrayList<ContentItem>();
        // Runs one query per page content item and appends its results. The list is therefore
        // grouped by page item and sorted by content item ID only within each group. An article
        // without extra page items gives an empty list.
        for (PublicationPageContentItem pageItem : getAllDrawableExtraContentForContentId(contentId, context)) {
            items.addAll(app(context).daoSession.getContentItemDao().queryBuilder()
                    .where(ContentItemDao.Properties.PublicationPageContentItemID.eq(pageItem.getPublicationPageContentItemID()),
                            ContentItemDao.Properties.ContentType.eq(type))
                    .orderAsc(ContentItemDao.Properties.ContentItemId).list());
        }
        return items;
    }

    public static PublicationPage getPublicationPageForId(long publicationPageId, Context context) {
        return app(context).daoSession.getPublicationPageDao().load(publicationPageId);
    }

    // the enrichments drawn on the page for an article
    public static List<PublicationPageContentItem> getAllDrawableExtraContentForContentId(int contentId, Context context) {
        // Only page items whose own content type is "extra" count here; the content items' type is
        // filtered separately in getExtraContentItemsForContentID.
        return app(context).daoSession.getPublicationPageContentItemDao().queryBuilder()
                .where(PublicationPageContentItemDao.Properties.ContentID.eq(contentId),
                        PublicationPageContentItemDao.Properties.ContentType.eq("extra"))
                .orderAsc(PublicationPageContentItemDao.Properties.PublicationPageContentItemID).list();
    }

    public static List<ContentItem> getExtraContentItemsForPublicationPageContentItemId(long publicationPageContentItemId,
                                                                                       Context context) {
        // Unlike getExtraContentItemsForContentID, there is no type filter: every content item of
        // the page item is returned.
        return app(context).daoSession.getContentItemDao().queryBuilder()
                .where(ContentItemDao.Properties.PublicationPageContentItemID.eq(publicationPageContentItemId))
                .orderAsc(ContentItemDao.Properties.ContentItemId).list();
    }

    // the section name shown in the header for a page category
    public static String mapPageCategory(Context context, String category, ContentPackage contentPackage) {
        // Returns the category unchanged, or an empty string when it is null.
        return category != null ? category : "";
    }
}
