/*
 * Static lookups over the application's DAO session for articles (Content) and their items
 * (ContentItem), plus the path of an article image. Items are chosen by content id and a type
 * string ("image", "text" or "shareurl") and ordered by item id. The single-item getters return
 * the first match or null.
 */
package com.ixtazo.twpublishing.helper;

import android.content.Context;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.dao.Content;
import com.ixtazo.twpublishing.dao.ContentDao;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentItemDao;
import com.ixtazo.twpublishing.dao.PublicationPage;

import java.io.File;
import java.util.List;

public class ContentHelper {

    /**
     * Every lookup goes through the application context, so the context's Application must be a
     * TWApplication or the cast throws ClassCastException.
     */
    private static TWApplication app(Context context) {
        return (TWApplication) context.getApplicationContext();
    }

    // the article's photos
    public static List<ContentItem> getImageContentItems(int contentId, Context context) {
        return itemsOfType(contentId, "image", context);
    }

    // publication_<id>/images/<itemId>.jpg
    public static File filePathForContentItemId(int publicationId, int contentItemId, Context context) {
        File images = new File(PublicationHelper.publicationFilePathForPublicationID(publicationId, context), "images");
        // For item 57 of publication 12 this gives <publication 12 folder>/images/57.jpg. The path
        // is only built, and the file may not exist.
        return new File(images, contentItemId + ".jpg");
    }

    public static ContentItem getTextContentItem(int contentId, Context context) {
        List<ContentItem> items = itemsOfType(contentId, "text", context);
        // With several text items the lowest ContentItemId wins; with none the result is null.
        return items.isEmpty() ? null : items.get(0);
    }

    public static Content getContentForContentID(int contentId, Context context) {
        return app(context).daoSession.getContentDao().load((long) contentId);
    }

    public static List<Content> getAllArticlesForPage(PublicationPage page, Context context) {
        // The articles of one page, by its PublicationPageID, ordered by ContentID so repeated
        // calls list them the same way.
        return app(context).daoSession.getContentDao().queryBuilder()
                .where(ContentDao.Properties.PublicationPageID.eq(page.getPublicationPageID()))
                .orderAsc(ContentDao.Properties.ContentID).list();
    }

    // the item whose Title holds the article's public URL
    public static ContentItem getShareUrlContentItem(int contentId, Context context) {
        List<ContentItem> items = itemsOfType(contentId, "shareurl", context);
        return items.isEmpty() ? null : items.get(0);
    }

    private static List<ContentItem> itemsOfType(int contentId, String type, Context context) {
        return app(context).daoSession.getContentItemDao().queryBuilder()
                .where(ContentItemDao.Properties.ContentID.eq(contentId), ContentItemDao.Properties.ContentType.eq(type))
                .orderAsc(ContentItemDao.Properties.ContentItemId).list();
    }
}
