/*
 * Shows a dialog for sharing an article built from a sharing template and reports the chosen
 * channel as a tracking event. share assembles targeted send intents through getShareIntent, each
 * tagged with its keyword in a SharingChannel extra. It also prepares an EventPayload, which the
 * dialog's click listener completes with that channel. On a click, sendSharingEventWithPayload
 * posts the event asynchronously through TWApiClient, and then the chosen intent is started.
 */
package com.ixtazo.twpublishing.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.Html;
import android.util.Log;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.adapter.ShareIntentAdapter;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.model.SharingTemplate;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class SharingManager {

    private static final String TAG = "SharingManager";
    private static final String SHARING_CHANNEL = "SharingChannel";

    public void share(Context context, int contentPackageId, SharingTemplate.ReturnMessage articleShareTemplate) {
        List<Intent> targetedShareIntents = new ArrayList<Intent>();

        String shareText = Html.fromHtml(articleShareTemplate.description).toString();
        String shareTitle = Html.fromHtml(articleShareTemplate.title).toString();
        String shareUrl = Html.fromHtml(articleShareTemplate.url).toString();

        // The body is the URL, a newline, then the description, so apps that show only the start
        // still get the link.
        String text = shareUrl + " \n" + shareText;

        // strip soft hyphens
        text=text.replace("\u00AD", "");

        String subject = Html.fromHtml(articleShareTemplate.title).toString();

        Intent share = getShareIntent("facebook", subject, text, contentPackageId,
                articleShareTemplate.image, context);
        if (share != null) {
            targetedShareIntents.add(share);
        }
        String twitterMessage;
        // The Twitter message uses the title instead of the body. A 130-character title becomes
        // 110 characters plus "...", 113 in all, followed by a space and the URL.
        if (text != null && text.length() > 0) {
            twitterMessage = shareTitle;
            if (twitterMessage.length() > 110)
                twitterMessage = twitterMessage.substring(0, 110) + "...";

            twitterMessage += " " + Html.fromHtml(articleShareTemplate.url).toString();

            share = getShareIntent("twitter", subject, twitterMessage, contentPackageId,
                    articleShareTemplate.image, context);
            if (share != null) {
                targetedShareIntents.add(share);
            }
        }
        share = getShareIntent("gmail", subject, text, contentPackageId,
                articleShareTemplate.image, context);
        if (share != null) {
            targetedShareIntents.add(share);
        }
        share = getShareIntent("email", subject, text, contentPackageId,
                articleShareTemplate.image, context);
        if (share != null) {
            targetedShareIntents.add(share);
        }

        final String deviceType;
        if (TWUtils.isHoneycombTablet(context))
            deviceType = "Android tablet";
        else
            deviceType = "Android smartphone";


        // Declared final so the anonymous listener can fill in channel on click. The same object
        // is reused if the dialog fires more than once.
        final EventPayload payload = new EventPayload();
        payload.articleShareUrl = articleShareTemplate.url;
        payload.deviceType = deviceType;
        payload.subscriptionId = String.valueOf(TWLoginHelper.getSubscriptionID(context));

        ShareIntentAdapter shareAdapter = new ShareIntentAdapter(context, android.R.layout.select_dialog_item,
                android.R.id.text1, targetedShareIntents);
        new AlertDialog.Builder(context).setTitle(R.string.share)
                .setAdapter(shareAdapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The adapter wraps targetedShareIntents in the same order, so which
                        // indexes both. The channel is read back from the extra that
                        // getShareIntent set.
                        payload.channel = targetedShareIntents.get(which).getStringExtra(SHARING_CHANNEL);

                        // The event is queued before the activity starts. executeAsync keeps the
                        // click from blocking on the network.
                        sendSharingEventWithPayload(payload, context);
                        context.startActivity(targetedShareIntents.get(which));
                    }
                }).show();
    }

    /**
     * Gson serializes the payload to a JSON string, which is then stored as a string value under
     * "payload", so it is encoded twice. The event time uses the device's local clock, has no
     * zone, and travels as a query parameter. Failures are only printed, so sharing goes on
     * without the event.
     */
    private void sendSharingEventWithPayload(EventPayload payload, Context context) {

        String payloadJson = new Gson().toJson(payload);

        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String eventTime = formatter.format(date);

        String eventId = UUID.randomUUID().toString();
        int userId = TWPreferencesHelper.getIntvalue(context, "UD_USER_ID");

        try {
            JSONObject jsonPostObject = new JSONObject();

            jsonPostObject.put("eventid", eventId);
            jsonPostObject.put("user", userId);
            jsonPostObject.put("eventtype", "socialsharing");
            jsonPostObject.put("payload", payloadJson);
            Log.e(TAG, "sendSharingEventWithPayload!! jsonPostObject " + jsonPostObject);

            StringEntity entity = new StringEntity(jsonPostObject.toString(), "UTF-8");

            HashMap<String, Object> postParams = new HashMap<String, Object>();
            postParams.put("%entity", entity);
            // getApiUrl must return a base URL ending in a slash, because the path is appended
            // directly.
            final String url = TWApiClient.getApiUrl(context) + "trackevent?eventtime=" + eventTime;
            TWApiClient apiClient = new TWApiClient(context);
            apiClient.executeAsync(
                    url,
                    String.class,
                    "application/json",
                    null,
                    null,
                    postParams,
                    null);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (TWApiException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same lookup as the replica sharing helper, but it also stores type under the SharingChannel
     * extra so the click handler can report which channel was picked.
     */
    private Intent getShareIntent(String type, String subject, String text, int contentPackageId, String image, Context context) {
        boolean found = false;
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                if (info.activityInfo.packageName.toLowerCase().contains(type) || info.activityInfo.name.toLowerCase().contains(type)) {
                    share.putExtra(Intent.EXTRA_SUBJECT, subject);
                    share.putExtra(Intent.EXTRA_TEXT, text);
                    share.putExtra(SHARING_CHANNEL, type);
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

    /**
     * Gson builds the JSON keys from these field names, so renaming a field changes the tracked
     * event's format.
     */
    private class EventPayload {
        public String articleShareUrl;
        public String channel;
        public String deviceType;
        public String subscriptionId;
    }
}
