/*
 * Runs one sharing path from start to end. A template is fetched through TWSharingTemplateHelper
 * and filled from a ShareAlert article, and SharingManager shows a chooser of the registered share
 * targets. The test picks the second target, then checks the intent that was sent and the event
 * recorded by the test server. The two targets added through TestSupport set both the number and
 * the order of the chooser rows.
 */
package com.ixtazo.twpublishing.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ixtazo.twpublishing.TestSupport;
import com.ixtazo.twpublishing.api.TWSharingTemplateHelper;
import com.ixtazo.twpublishing.model.ShareAlert;
import com.ixtazo.twpublishing.model.SharingTemplate;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    @Test
    public void j10_shareReachesTheChosenTargetAndIsReported() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        TestSupport.setUp(ctx);
        // Two registered targets give the chooser exactly two rows, in this order; the row count
        // and the package checked below depend on it.
        TestSupport.addShareTarget(ctx, "com.facebook.katana");
        TestSupport.addShareTarget(ctx, "com.example.gmail");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        final SharingTemplate[] template = new SharingTemplate[1];
        // getSharingTemplate(false) answers through the listener; the one-slot array receives the
        // template and the wait below polls until it is set.
        new TWSharingTemplateHelper(ctx, new TWSharingTemplateHelper.OnSharingTemplateListener() {
            public void onSharingTemplateFetched(SharingTemplate sharingTemplate) {
                template[0] = sharingTemplate;
            }
        }).getSharingTemplate(false);
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return template[0] != null;
            }
        });
        ShareAlert alert = new ShareAlert();
        alert.shareArticle = new ShareAlert.ShareArticle();
        alert.shareArticle.title = "Titel";
        alert.shareArticle.introduction = "Inleiding";
        alert.shareArticle.url = "http://example.org/artikel-42";
        // getReturnMessage fills the template from the alert's fields; the expected text further
        // down is the URL, a space, a newline and then the introduction.
        new SharingManager().share(activity, 1, template[0].getReturnMessage(alert));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter rows = dialog.getListView().getAdapter();
        assertEquals(2, rows.getCount());
        // The row for the second target must show a label and a left compound drawable, which
        // holds the target's icon.
        TextView row = (TextView) rows.getView(1, null, dialog.getListView());
        assertTrue(row.getText().length() > 0 && row.getCompoundDrawables()[0] != null);

        // Clicking row 1 picks the second registered target, so the started intent is addressed to
        // that package.
        shadowOf(dialog).clickOnItem(1);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.gmail", sent.getPackage());
        assertEquals("http://example.org/artikel-42 \nInleiding", sent.getStringExtra(Intent.EXTRA_TEXT));
        // The share is reported to the server in the background; the first recorded event must
        // name the sharing channel, the chosen target and the article URL.
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !TestSupport.server().events().isEmpty();
            }
        });
        String event = TestSupport.server().events().get(0);
        assertTrue(event, event.contains("socialsharing") && event.contains("gmail") && event.contains("artikel-42"));
    }
}
