/*
 * Builds targeted ACTION_SEND intents for sharing a content item's plain text, one per keyword, in
 * the order facebook, twitter, gmail, email. shareArticle converts the item's HTML to text. For
 * each keyword, getShareIntent finds the first text/plain send activity whose package or class
 * name contains it. Keywords with no matching activity are skipped, so the list may be empty.
 */
package com.ixtazo.twpublishing.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.Html;

import com.ixtazo.twpublishing.dao.ContentItem;

import java.util.ArrayList;
import java.util.List;

public class ReplicaSharingManager {

    public static List<Intent> shareArticle(ContentItem contentItem, Context context) {

        List<Intent> targetedShareIntents = new ArrayList<Intent>();

        String shareUrl = "";

        String text = Html.fromHtml(contentItem.getHtmlText()).toString() + " \n" + shareUrl;

        String subject = Html.fromHtml(contentItem.getTitle()).toString();

        Intent share = getShareIntent("facebook", subject, text, context);

        if (share != null) {
            targetedShareIntents.add(share);
        }

        if(text!=null && text.length()>0) {
            // Twitter text is capped: a 250-character text becomes its first 100 characters plus
            // "...", 103 in all.
            String twitterText = text;
            if (text.length() > 100)
                twitterText = text.substring(0, 100) + "...";
            share = getShareIntent("twitter", subject, twitterText, context);
            if (share != null) {
                targetedShareIntents.add(share);
            }
        }

        share = getShareIntent("gmail", subject, text, context);

        if (share != null) {
            targetedShareIntents.add(share);
        }

        share = getShareIntent("email", subject, text, context);

        if (share != null) {
            targetedShareIntents.add(share);
        }

        return targetedShareIntents;

    }

    /**
     * Queries every activity that handles a text/plain send and picks the first whose lowercased
     * package or activity name contains type. setPackage pins the intent to that app so it opens
     * directly. Extras are added only after a match, and null is returned when nothing matches.
     */
    private static Intent getShareIntent(String type, String subject, String text, Context context) {
        boolean found = false;
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                if (info.activityInfo.packageName.toLowerCase().contains(type) || info.activityInfo.name.toLowerCase().contains(type)) {
                    share.putExtra(Intent.EXTRA_SUBJECT, subject);
                    share.putExtra(Intent.EXTRA_TEXT, text);
                    share.setPackage(info.activityInfo.packageName);
                    found = true;
                    break;
                }
            }
            if (!found)
                return null;

            return share;
        }
        return null;
    }
}
