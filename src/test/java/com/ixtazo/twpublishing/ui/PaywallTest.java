/*
 * Exercises TWLoginDialogFragment, the paywall the home opens for package 1, against the publisher
 * test server and a Play billing service stub. openPaywall can first make the billing service
 * bindable, then starts the home, waits for package 1 to be stored, opens the paywall and waits
 * until its waiting layout is hidden; the home, cp and paywall fields it sets are what every test
 * and helper reads afterwards. runPurchaseFlow creates the purchase screen the paywall launched
 * and hands its result back through the home's onActivityResult. click idles the main looper after
 * each tap so that the work the tap posts has run before the next assertion.
 */
package com.ixtazo.twpublishing.ui;

import static com.ixtazo.twpublishing.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.TestSupport;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.billing.DeveloperPayload;
import com.ixtazo.twpublishing.billing.IabHelper;
import com.ixtazo.twpublishing.billing.IabResult;
import com.ixtazo.twpublishing.billing.Purchase;
import com.ixtazo.twpublishing.billing.Security;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import stub.playbilling.PlayBillingFlowActivity;
import stub.playbilling.PlayBillingService;

/**
 * The paywall against the publisher stand-in and the Google Play billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PaywallTest {

    private TWApplication app;
    private TWHomeActivity home;
    private ContentPackage cp;
    /**
     * Set by openPaywall; paywall is reassigned in tests where a new fragment replaces the first
     * one.
     */
    private TWLoginDialogFragment paywall;

    @Before
    public void setUp() {
        app = (TWApplication) RuntimeEnvironment.getApplication();
        TestSupport.setUp(app);
        // Reset before every test, since tests give and read purchases through the billing
        // service's static methods.
        PlayBillingService.reset();
    }

    @Test
    public void loginFromPaywallStartsDownload() {
        // Without billing; a subscriber's login lets the paywall start the download of package 1,
        // which the wait detects by the downloading id.
        openPaywall(false);
        login("abonnee@example.com", "geheim");
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return app.getContentPackageIdDownloading() == 1;
            }
        });
        assertTrue(ShadowToast.showedToast(str(R.string.login_ok)));
        // After a successful login the paywall fragment has been removed.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("login"));
        assertEquals("digital", TWLoginHelper.getSubscriptionType(app));
        assertEquals(1, TWPreferencesHelper.getIntvalue(app, "UD_USER_ID"));
        // A second wait: the download must finish before the package's downloaded flag can be
        // checked.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !app.isDownloading();
            }
        });
        assertTrue(cp.getContentPackageDownloaded());
    }

    @Test
    public void purchaseAttemptsAnsweredUnpaid() {
        openPaywall(true);
        // button1 starts the single-issue purchase; the billing flow answers unpaid, so no
        // download starts.
        click(R.id.button1);
        runPurchaseFlow();
        // the month subscription, after the Google Play link opened its view
        click(R.id.txtGooglePlaySubscribe);
        assertTrue(((TextView) view(R.id.txtBillingMonth)).getText().toString().contains("12"));
        click(R.id.btnBillingMonth);
        runPurchaseFlow();
        // After both unpaid flows nothing downloads, the paywall stays open and the stub owns no
        // issue purchase.
        assertFalse(app.isDownloading());
        assertTrue(paywall.isAdded());
        assertNull(PlayBillingService.ownedPurchaseData("tw_issue_1"));
    }

    @Test
    public void restoreFindsNothingFromStandIn() {
        openPaywall(true);
        // Restore reads the inventory through the bound billing service; the wait ends once that
        // service connection has been unbound.
        shadowOf(home).clickMenuItem(R.id.menu_restore_purchases);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !shadowOf(app).getUnboundServiceConnections().isEmpty();
            }
        });
        // the inventory was read; nothing in it to register with the server
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BillingRestoreController");
        // A single log line from the restore controller shows the inventory was read with nothing
        // to register.
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).msg.contains("Inventory refresh successful"));
    }

    @Test
    public void purchaseWithoutPlayBillingIsNotSupported() {
        openPaywall(false);
        // No billing service resolves here, so button1 only shows the not-supported toast.
        click(R.id.button1);
        assertEquals(str(R.string.google_play_billing_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fieldChecks() {
        openPaywall(false);
        EditText email = (EditText) view(R.id.txtEmail);
        EditText password = (EditText) view(R.id.txtPassword);
        // An empty address and then a malformed one both give the e-mail error; only a valid
        // address moves the check on to the password.
        click(R.id.btnConfirm);
        assertEquals(str(R.string.login_email_validation_error), email.getError().toString());
        // The error is cleared so that the next assertion sees it set again by the second check
        // and not left over from the first.
        email.setError(null);
        email.setText("geen-adres");
        click(R.id.btnConfirm);
        assertEquals(str(R.string.login_email_validation_error), email.getError().toString());
        email.setText("lezer@example.com");
        click(R.id.btnConfirm);
        assertEquals(str(R.string.login_password_validation_error), password.getError().toString());
        assertFalse(TWLoginHelper.isLoggedIn(app));
        // forgot password: no recovery URL, so the app's own dialog asks the address
        click(R.id.txtForgetPassword);
        // The dialog fragment is tagged forgetpassword; the first child of its custom view is the
        // address field.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag("forgetpassword")).getDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("lezer@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reset request is answered in the background with a toast that names the address.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast("Een nieuw wachtwoord is verstuurd naar lezer@example.com");
            }
        });
    }

    @Test
    public void refusedLoginThenLoginAndLogout() {
        openPaywall(false);
        // A wrong password is refused by the server, and its message is shown as a toast.
        login("lezer@example.com", "fout");
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast("Ongeldig e-mailadres of wachtwoord");
            }
        });
        assertFalse(TWLoginHelper.isLoggedIn(app));
        // a reader without subscription or credits: the download is refused and the paywall returns
        login("lezer@example.com", "lezen");
        // This account has no rights to the issue, so the download is refused and a new paywall
        // fragment replaces the old one; the wait looks for a different instance whose view
        // exists.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                TWLoginDialogFragment f = (TWLoginDialogFragment) home.getSupportFragmentManager().findFragmentByTag("login");
                return f != null && f != paywall && f.getView() != null;
            }
        });
        // Refreshed so that view and click act on the new fragment.
        paywall = (TWLoginDialogFragment) home.getSupportFragmentManager().findFragmentByTag("login");
        Button confirm = (Button) view(R.id.btnConfirm);
        assertEquals(str(R.string.subscription_logout), confirm.getText().toString());
        // The session id saved at login is part of the download token the login stored.
        assertEquals("dt-2-" + TWPreferencesHelper.getIntvalue(app, "UD_SESSION_ID"), TWPreferencesHelper.getDownloadToken(app));
        // While logged in, the confirm button logs out: the user id, subscription type and
        // download token are cleared, and the label goes back to confirm.
        click(R.id.btnConfirm);
        assertEquals(str(R.string.logged_out), ShadowToast.getTextOfLatestToast());
        assertFalse(TWLoginHelper.isLoggedIn(app));
        assertEquals(0, TWPreferencesHelper.getIntvalue(app, "UD_USER_ID"));
        assertNull(TWLoginHelper.getSubscriptionType(app));
        assertNull(TWPreferencesHelper.getDownloadToken(app));
        assertEquals(str(R.string.subscription_confirm), confirm.getText().toString());
    }

    @Test
    public void subscriptionPageUrlRules() {
        openPaywall(false);
        WebView webView = (WebView) view(R.id.aboBannerWebview);
        // The client is called directly with each URL; true means the fragment handled the URL
        // itself instead of the WebView.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String base = TestSupport.server().baseUrl();

        // The subscription URL is handled without starting any activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, str(R.string.subscription_url)));
        assertNull(shadowOf(app).getNextStartedActivity());

        // A URL with the twipeexternalurl parameter opens in TWWebviewActivity, and the URL is
        // passed on unchanged.
        String external = base + "web/voorwaarden?twipeexternalurl=1&email=x";
        assertTrue(client.shouldOverrideUrlLoading(webView, external));
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(TWWebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(external, web.getStringExtra(TWWebviewActivity.WEB_URL));

        // A URL on any other host is opened in a browser through ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://example.com/krant"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/krant", browser.getDataString());

        // The banner URL is left to the WebView; while it loads, the login inputs and info text
        // are hidden and the waiting layout is shown.
        assertFalse(client.shouldOverrideUrlLoading(webView, base + "subscription/banner?twipeabobannerurl=1"));
        assertEquals(View.GONE, view(R.id.LoginInputLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.txtSubscriptionInfo).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.layoutWaiting).getVisibility());

        // the e-mail form: free downloads, then the paywall closes
        assertFalse(client.shouldOverrideUrlLoading(webView,
                base + "subscription/email?email=nieuw%40example.com&voornaam=Jan+De&naam=Smet"));
        // The e-mail form URL is also left to the WebView, yet the fragment acts on it: the
        // paywall closes and three free downloads are then stored.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return home.getSupportFragmentManager().findFragmentByTag("login") == null;
            }
        });
        assertEquals(3, TWPreferencesHelper.getIntvalue(app, "UD_NUMBER_FREE_DOWNLOADS"));
    }

    @Test
    public void givenPurchaseRunsThroughOrderConsumeAndAuthorization() throws Exception {
        openPaywall(true);
        // The stub already owns a paid purchase of the issue, so the flow comes back paid.
        PlayBillingService.givePurchase("tw_issue_1");
        click(R.id.button1);
        runPurchaseFlow();
        // paid, but no key is made, so the signature check refuses it
        assertFalse(app.isDownloading());
        String data = PlayBillingService.ownedPurchaseData("tw_issue_1");
        assertNotNull(data);
        // An order id was stored even though the purchase was refused.
        assertTrue(TWPreferencesHelper.getOrderId(app) > 0);

        // The owned purchase data is parsed to check the developer payload the app built: it
        // carries package 1 and the product id.
        Purchase purchase = new Purchase(IabHelper.ITEM_TYPE_INAPP, data);
        DeveloperPayload payload = new DeveloperPayload(purchase.getDeveloperPayload());
        assertEquals(1, payload.getContentPackageId());
        assertEquals("tw_issue_1", payload.getProductId());
        // A payload not in the app's format fails verification.
        assertFalse(Security.verifyDeveloperPayload(new Purchase("inapp", "{\"productId\":\"tw_issue_1\",\"developerPayload\":\"x\"}")));

        // from the point a verified purchase reaches the paywall: consume, authorize (the payment
        // registered with the stand-in), download
        TestSupport.server().registerPayment(purchase.getToken());
        // Registering the token with the server lets authorization succeed; the toast count is
        // taken first so the wait can spot the toast at the end of the download.
        final int toasts = ShadowToast.shownToastCount();
        // Calling the listener directly starts from the point after the signature check.
        paywall.mPurchaseFinishedListener.onIabPurchaseFinished(
                new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "verified"), purchase);
        // onInAppPurchaseSuccess closes the paywall and starts the download, whose end toasts
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return home.getSupportFragmentManager().findFragmentByTag("login") == null
                        && !app.isDownloading() && ShadowToast.shownToastCount() > toasts;
            }
        });
        // Consuming removed the purchase from the stub, and package 1 is now downloaded.
        assertNull(PlayBillingService.ownedPurchaseData("tw_issue_1"));
        assertTrue(ContentPackageHelper.contentPackageForContentPackageId(1, app).getContentPackageDownloaded());
    }

    private void openPaywall(boolean playBilling) {
        // The bind intent resolves to PlayBillingService under the store package, and binding
        // returns that service's binder, so the app finds billing available.
        if (playBilling) {
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            ComponentName service = new ComponentName("com.android.vending", PlayBillingService.class.getName());
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = service.getPackageName();
            info.serviceInfo.name = service.getClassName();
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
            shadowOf(app).setComponentNameAndServiceForBindService(service,
                    Robolectric.buildService(PlayBillingService.class).create().get().onBind(bind));
        }
        // Package 1 must be stored before openPayWall can be given it.
        home = Robolectric.buildActivity(TWHomeActivity.class).setup().get();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ContentPackageHelper.contentPackageForContentPackageId(1, app) != null;
            }
        });
        cp = ContentPackageHelper.contentPackageForContentPackageId(1, app);
        home.openPayWall(cp);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Assigned inside the wait because the fragment appears asynchronously, and view
                // needs it set before the visibility check.
                paywall = (TWLoginDialogFragment) home.getSupportFragmentManager().findFragmentByTag("login");
                return paywall != null && paywall.getView() != null
                        && view(R.id.layoutWaiting).getVisibility() == View.GONE;
            }
        });
        // Activities started during startup are cleared so that later getNextStartedActivity calls
        // see only what the test triggers.
        shadowOf(app).clearNextStartedActivities();
    }

    // The purchase screen the paywall started through the activity, with its result handed back.
    private void runPurchaseFlow() {
        // The paywall starts the purchase screen asynchronously.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        Intent flow = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayBillingFlowActivity.class.getName(), flow.getComponent().getClassName());
        // The flow activity is created with the started intent so that it sets its result, which
        // is passed to the home with the request code of the last intent-sender request.
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(PlayBillingFlowActivity.class, flow).create().get());
        home.onActivityResult(shadowOf(home).getLastIntentSenderRequest().requestCode,
                screen.getResultCode(), screen.getResultIntent());
        // The paywall shows its waiting layout while it handles the result; hidden again means the
        // handling has finished.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return view(R.id.layoutWaiting).getVisibility() == View.GONE;
            }
        });
    }

    private void login(String email, String password) {
        ((EditText) view(R.id.txtEmail)).setText(email);
        ((EditText) view(R.id.txtPassword)).setText(password);
        click(R.id.btnConfirm);
    }

    private View view(int id) {
        // Every lookup goes through the current paywall's view, so openPaywall must have set
        // paywall first.
        return paywall.getView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String str(int id) {
        return app.getString(id);
    }
}
