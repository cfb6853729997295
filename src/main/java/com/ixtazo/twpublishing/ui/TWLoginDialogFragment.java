/*
 * Shows a login and paywall dialog where the user can sign in with email and password, buy one
 * content package through Google Play in-app billing, or buy a monthly subscription. It also shows
 * a web banner that can post a form back to the server. onActivityCreated loads the banner, looks
 * up the content package from the arguments and starts billing setup. The setup callback fills in
 * prices, may add the subscription view and queries the inventory. A single purchase runs
 * requestOrder, the Play purchase flow, consumption and then download authorization; a
 * subscription runs requestOrderForSubscription, the "subs" purchase flow and
 * requestInAppSubscription. These asynchronous steps share the waiting layout through
 * setWaitScreen and report results to the registered OnLoginDialogListener.
 */
package com.ixtazo.twpublishing.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.RecurrentAndroidQuery;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadAuthorizerHelper;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.TWRequestOrderHelper;
import com.ixtazo.twpublishing.api.TWRequestSubscriptionHelper;
import com.ixtazo.twpublishing.api.model.TWChannelProduct;
import com.ixtazo.twpublishing.billing.DeveloperPayload;
import com.ixtazo.twpublishing.billing.IabHelper;
import com.ixtazo.twpublishing.billing.IabResult;
import com.ixtazo.twpublishing.billing.Inventory;
import com.ixtazo.twpublishing.billing.Purchase;
import com.ixtazo.twpublishing.billing.Security;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWToast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog Fragment for displaying and handling the login
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TWLoginDialogFragment extends DialogFragment {

    /**
     * Request code passed to both launchPurchaseFlow calls; IabHelper matches it again when
     * onActivityResult forwards the Play result.
     */
    static final int RC_REQUEST = 10001;
    private static final String TAG = "TWLoginDialogFragment";
    // View elements
    private EditText txtEmail, txtPassword;
    /**
     * The subscribe link is hidden once the subscription view has been added, so the same view
     * cannot be added twice from the link.
     */
    private TextView txtGooglePlaySubscribe, txtBillingDay;
    private Button btnConfirm;
    /**
     * waitingLayout is the shared busy indicator toggled by setWaitScreen; billingLayout holds the
     * day-purchase controls and is shown only when in-app billing is available.
     */
    private RelativeLayout waitingLayout, billingLayout;
    /**
     * Container that openGooglePlaySubscriptionView appends the inflated subscription layout to,
     * as its last child.
     */
    private ViewGroup mContainerView;
    /**
     * Scroll view that sendScroll moves to the bottom after the subscription layout is appended.
     */
    private ScrollView mScrollviewWall;
    /**
     * Banner WebView; its client decides which URLs load inside it, which open elsewhere and which
     * submit the banner form.
     */
    private WebView mWebview;
    // Helper for in-app billing
    private IabHelper mHelper;
    /**
     * Resolved in onActivityCreated from the "contentPackageId" argument; it supplies the
     * single-purchase SKU, the price, the id and the download token used by the billing flows.
     */
    private ContentPackage mContentPackage;
    /**
     * False until the billing setup callback reports success; the day and month buttons check it
     * before starting a purchase.
     */
    private boolean mBillingSupported;
    /**
     * Set only while a purchase found in the inventory at startup is being consumed, so
     * mConsumeFinishedListener can tell that leftover consumption apart from a fresh purchase that
     * still needs a download.
     */
    private boolean isConsumingPurchase;
    /**
     * Null until setOnLoginDialogListener is called; several callbacks check for null before using
     * it.
     */
    private OnLoginDialogListener listener;
    /**
     * Set by updateGooglePlaySubscriptionView to the last channel product whose reference contains
     * "month"; monthSubscriptionClick takes its reference as the subscription SKU.
     */
    private TWChannelProduct productMonth;
    /**
     * Runs after the startup inventory query. A verified purchase of the single-package SKU that
     * is still owned gets consumed here. The consumption runs with isConsumingPurchase set, so it
     * only clears the wait screen and does not start a download.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // A failed query returns at once and nothing is consumed.
            if (result.isFailure()) {
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            boolean hasDaily = false;

            // The single-package SKU is the content package's iTunes id, the same SKU that
            // startBillingForInAppPurchase buys.
            Purchase dailyPurchase = inventory.getPurchase(mContentPackage.getContentPackageiTunesID());
            if (dailyPurchase != null && Security
                    .verifyDeveloperPayload(dailyPurchase)) {
                hasDaily = true;
            }

            Log.d(TAG, "User has " + (hasDaily ? "DAILY" : "NO DAILY"));

            if (hasDaily) {
                // The flag must be set before consumeAsync, because the consume callback reads it
                // to pick its branch.
                isConsumingPurchase = true;
                mHelper.consumeAsync(dailyPurchase,
                        mConsumeFinishedListener);
            } else {
                setWaitScreen(false);
            }
        }
    };
    /**
     * Receives the result of both purchase flows after onActivityResult hands it to IabHelper. It
     * sends the single-package SKU to consumption and subscription SKUs to server-side
     * subscription registration.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result,
                                          Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: "
                    + purchase);

            // Failures and payload check failures are only logged through complain, then the wait
            // screen is cleared.
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                setWaitScreen(false);
                return;
            }

            if (!Security
                    .verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                setWaitScreen(false);
                return;
            }

            Log.d(TAG,
                    "Purchase successful of " + purchase.getSku()
            );

            String dailySku = mContentPackage.getContentPackageiTunesID();
            // An exact match with the package SKU means a single purchase, which must be consumed
            // before the download is requested.
            if (purchase.getSku().equals(dailySku)) {
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            } else if (purchase.getSku().contains("subscription")) {

                // The payload string built in
                // startBillingForInAppPurchaseSubscriptionWithPaymentReference is parsed back here
                // to recover the content package id and product id.
                DeveloperPayload payload = new DeveloperPayload(purchase.getDeveloperPayload());
                requestInAppSubscription(payload.getContentPackageId(), payload.getProductId(), purchase.getToken());
            }
        }
    };
    /**
     * Handles both kinds of consumption. For leftover startup purchases it just resets the flag
     * and the wait screen. For a new purchase it requests download authorization with the ids from
     * the payload and the purchase token, or clears the wait screen if consumption failed.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase
                    + ", result: " + result);

            Log.e(TAG, "isConsumingPurchase " + isConsumingPurchase);
            // The flag is cleared only here, so each startup consumption resets it exactly once
            // when it finishes.
            if (isConsumingPurchase) {
                setWaitScreen(false);
                isConsumingPurchase = false;
            } else {

                if (result.isSuccess()) {
                    Log.d(TAG, "Consumption successful. Provisioning.");

                    DeveloperPayload payload = new DeveloperPayload(purchase.getDeveloperPayload());
                    requestDownloadForInAppPurchase(payload.getContentPackageId(), payload.getProductId(), purchase.getToken());
                } else {
                    setWaitScreen(false);
                    complain("Error while consuming: " + result);
                }
                Log.d(TAG, "End consumption flow.");
            }
        }
    };

    /**
     * Sets the login listener.
     */
    public void setOnLoginDialogListener(OnLoginDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Inflates the dialog, wires the banner WebView, the login fields and buttons, the
     * forgot-password and subscribe links and the day button, and hides sections according to
     * TWAppManager settings. Billing and content package state are set up later in
     * onActivityCreated.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.login_dialog_layout, container);

        mContainerView = (ViewGroup) root.findViewById(R.id.containerLayout);


        mScrollviewWall = (ScrollView) root.findViewById(R.id.scrollviewWall);

        mWebview = (WebView) root.findViewById(R.id.aboBannerWebview);

        WebSettings webSettings = mWebview.getSettings();
        // JavaScript and plugins are enabled for the banner page. LOAD_NO_CACHE makes every load
        // fetch the page from the network again.
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Setup your WebViewClient
        mWebview.setWebViewClient(new WebViewClient() {
            // Resets the WebView to full width with wrap-content height, and toggles its
            // visibility to request a new layout for the loaded content. It then clears the wait
            // screen that set up or banner navigation turned on.
            public void onPageFinished(WebView view, String url) {
                Log.e(TAG, "SUBSCRIPTION PAGE FINISHED");

                mWebview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                mWebview.setVisibility(View.GONE);
                mWebview.setVisibility(View.VISIBLE);

                setWaitScreen(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.e(TAG, "Error in webview: " + description);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.e(TAG, "SUBSCRIPTION PAGE STARTED " + url);
            }

            // The checks run in order, and returning false lets the WebView load the URL itself. A
            // URL containing "twipeabobannerurl" loads inline and hides the login inputs and the
            // subscription info. "twipeexternalurl" opens in TWWebviewActivity. Any other URL
            // containing "email" submits the banner form and still loads inline. The subscription
            // URL itself is swallowed. Everything else goes to an ACTION_VIEW intent.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e(TAG, "START URL " + url);
                if (url.contains("twipeabobannerurl")) {
                    setWaitScreen(true);

                    LinearLayout loginInputLayout = (LinearLayout) root
                            .findViewById(R.id.LoginInputLayout);
                    loginInputLayout.setVisibility(View.GONE);

                    TextView txtSubscription = (TextView) root
                            .findViewById(R.id.txtSubscriptionInfo);
                    txtSubscription.setVisibility(View.GONE);

                    return false;
                }

                // This check comes before the "email" check, so an external URL that also contains
                // "email" opens in TWWebviewActivity and the form is not sent.
                if (url.contains("twipeexternalurl")) {
                    Intent intent = new Intent(getActivity(), TWWebviewActivity.class);
                    intent.putExtra(TWWebviewActivity.WEB_URL, url);
                    startActivity(intent);

                    return true;
                } else if (url.contains("email")) {

                    sendAboBannerFormWithUrl(url);

                    return false;
                }

                // Returning true for the banner's own URL means a link back to it neither reloads
                // the WebView nor opens a browser.
                if (url.equals(getResources().getString(R.string.subscription_url))) {
                    return true;
                }

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                return true;
            }
        });

        // Cancelling by an outside touch reaches onCancel, which notifies onPayWallClosed.
        getDialog().setCanceledOnTouchOutside(true);

        txtEmail = (EditText) root.findViewById(R.id.txtEmail);
        txtPassword = (EditText) root.findViewById(R.id.txtPassword);
        txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the GO action starts login. Returning false lets the IME continue its
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    onAuthenticateClick();
                }
                return false;
            }
        });

        btnConfirm = (Button) root.findViewById(R.id.btnConfirm);
        // The same button logs out when a user is logged in and logs in otherwise;
        // updateViewForUser keeps its label in step with that state.
        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                btnConfirm.requestFocus();
                if (TWLoginHelper.isLoggedIn(getActivity())) {
                    TWLoginHelper.logoutUser(getActivity());
                    new TWToast(getActivity(), R.string.logged_out).show();
                    updateViewForUser();
                } else
                    onAuthenticateClick();
            }
        });

        TextView txtForgetPassword = (TextView) root.findViewById(R.id.txtForgetPassword);
        // When the feature is off the link is hidden, but it is still underlined and wired below.
        if (!TWAppManager.forgetPasswordAvailable(getActivity())) {
            txtForgetPassword.setVisibility(View.GONE);
        }
        // Underlines the full text of the link, from index 0 to its length.
        SpannableString content = new SpannableString(txtForgetPassword.getText().toString());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        txtForgetPassword.setText(content);
        txtForgetPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String passwordUrl = TWAppManager.getPasswordRecoveryUrl(getActivity());
                // A non-empty recovery URL opens externally; a null or empty one falls back to the
                // in-app forgot-password dialog, which needs an attached activity.
                if (passwordUrl != null && passwordUrl.length() > 0) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(passwordUrl));
                    startActivity(i);
                } else {
                    if (getActivity() != null) {
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

                        new TWForgetPasswordDialogFragment().show(ft, "forgetpassword");
                    } else
                        Log.e(TAG, "no activity");
                }
            }
        });

        txtGooglePlaySubscribe = (TextView) root.findViewById(R.id.txtGooglePlaySubscribe);
        SpannableString contentGooglePlay = new SpannableString(txtGooglePlaySubscribe.getText().toString());
        contentGooglePlay.setSpan(new UnderlineSpan(), 0, contentGooglePlay.length(), 0);
        txtGooglePlaySubscribe.setText(contentGooglePlay);
        txtGooglePlaySubscribe.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openGooglePlaySubscriptionView();
            }
        });

        // The subscribe link is hidden when in-app subscriptions are off, but setupInAppBilling
        // can still open the subscription view directly.
        if (!TWAppManager.isInAppSubscriptionAvailable(getActivity())) {
            txtGooglePlaySubscribe.setVisibility(View.GONE);
        }

        // Subscription info is shown only when in-app billing is available; banner navigation can
        // hide it again later.
        if (TWAppManager.isInAppBillingAvailable(getActivity())) {
            TextView txtSubscriptionInfo = (TextView) root.findViewById(R.id.txtSubscriptionInfo);
            txtSubscriptionInfo.setVisibility(View.VISIBLE);
        } else {
            TextView txtSubscriptionInfo = (TextView) root.findViewById(R.id.txtSubscriptionInfo);
            txtSubscriptionInfo.setVisibility(View.GONE);
        }

        Button btnDay = (Button) root.findViewById(R.id.button1);
        btnDay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                daySubscriptionClick();
            }
        });


        billingLayout = (RelativeLayout) root.findViewById(R.id.billingLayout);
        txtBillingDay = (TextView) root.findViewById(R.id.txtBillingDay);

        waitingLayout = (RelativeLayout) root.findViewById(R.id.layoutWaiting);

        // Hides the whole subscription login section when subscriptions are not available for the
        // app.
        if (!TWAppManager.getSubscriptionAvailable(getActivity())) {
            root.findViewById(R.id.subscriptionLoginLayout).setVisibility(View.GONE);
        }

        return root;
    }

    /**
     * Hides the soft keyboard for the window that holds the given view; this needs an attached
     * activity.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Reads email, voornaam and naam from the banner URL's query and sends them with the stored
     * user and session ids to the UpdateUser endpoint. Whatever the outcome, the paywall is
     * reported closed and the dialog dismissed. Nothing is sent when the email is missing or
     * empty.
     */
    private void sendAboBannerFormWithUrl(String url) {

        Log.d(TAG, "sendAboBannerFormWithUrl " + url);

        Uri uri = Uri.parse(url);

        String email = uri.getQueryParameter("email");
        Log.e(TAG, "email " + email);

        if (email == null || email.length() == 0) {
            return;
        }

        String voornaam = uri.getQueryParameter("voornaam");
        // Any remaining "+" becomes a space before path encoding, so "A+B" is sent as "A%20B".
        voornaam = Uri.encode(voornaam.replace("+", " "));

        String naam = uri.getQueryParameter("naam");
        naam = Uri.encode(naam.replace("+", " "));

        int userId = TWPreferencesHelper.getIntvalue(getActivity(), "UD_USER_ID");
        int sessionId = TWPreferencesHelper.getIntvalue(getActivity(), "UD_SESSION_ID");

        // Path layout: API base +
        // Session/SessionService.svc/json/UpdateUser/{userId}/{sessionId}/{email}/{voornaam}/{naam}/30.
        // The email is encoded with "@" left literal.
        String updateUserString = TWApiClient.getApiUrl(getActivity()) +
                "Session/SessionService.svc/json/UpdateUser/" + userId + "/" +
                sessionId + "/" + Uri.encode(email, "@") + "/" + voornaam + "/" + naam + "/30";

        Log.d(TAG, "updateUserString " + updateUserString);

        try {

            RecurrentAndroidQuery.RecurrentQueryListener<JSONObject> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {

                @Override
                public void onQuerySuccess(JSONObject json) {
                    try {
                        // ReturnCode is compared to "ok" ignoring case. Only then are Credits
                        // saved as UD_NUMBER_FREE_DOWNLOADS; a JSON error skips the save but the
                        // dialog still closes.
                        if (json.getString("ReturnCode").equalsIgnoreCase("ok")) {
                            int credits = json.getInt("Credits");
                            TWPreferencesHelper.saveIntValue(getActivity(), credits, "UD_NUMBER_FREE_DOWNLOADS");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    listener.onPayWallClosed();
                    dismiss();
                }

                @Override
                public void onQueryFailure() {
                    listener.onPayWallClosed();
                    dismiss();
                }
            };

            new TWApiClient(getActivity()).executeAsync(updateUserString, JSONObject.class, queryListener);
        } catch (Exception e) {
            listener.onPayWallClosed();
            dismiss();
        }
    }

    /**
     * Fills the price of the monthly product in the appended subscription layout and wires its
     * button to monthSubscriptionClick.
     */
    private void updateGooglePlaySubscriptionView(ViewGroup root) {
        TextView txtBillingMonth = (TextView) root.findViewById(R.id.txtBillingMonth);

        ArrayList<TWChannelProduct> channelProducts = TWUtils.getChannelProducts(getActivity());
        // Every product is checked, so with several "month" products the last one sets both the
        // label and productMonth.
        for (TWChannelProduct product : channelProducts) {
            if (product.getChannelProductReference().contains("month")) {
                // Channel prices are in hundredths: "499" becomes 4.99 and shows as the entity
                // prefix followed by "4.99".
                float price = Float.parseFloat(product.getChannelProductPrice()) / 100;
                txtBillingMonth.setText(Html.fromHtml("&#8364; " + String.format("%.2f", price)));
                productMonth = product;
            }
        }

        Button btnMonth = (Button) root.findViewById(R.id.btnBillingMonth);
        btnMonth.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                monthSubscriptionClick();
            }
        });
    }

    /**
     * Waits 400 ms on a background thread, then posts the scroll to the Handler created on the
     * calling thread. This gives the newly appended subscription view time to be laid out before
     * fullScroll moves to the bottom.
     */
    private void sendScroll() {

        final Handler handler = new Handler();
        new Thread(new Runnable() {

            public void run() {

                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                }

                // now that initial timeout is completed make the calls
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollviewWall.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        }).start();
    }

    public void onStart() {
        super.onStart();
        // Records a page view under the name "LoginDialog" each time the dialog starts.
        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackPageView("LoginDialog");
    }

    /**
     * Runs after onCreateView, so the views exist. The content package must be resolved before
     * setupInAppBilling, because its setup callback reads the package price.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        updateViewForUser();

        if (getResources().getString(R.string.subscription_url) != null) {
            mWebview.loadUrl(getResources().getString(R.string.subscription_url));
        }

        if (getArguments() != null) {
            // The id is stored in the arguments as a long and narrowed to int for the lookup.
            int contentPackageId = (int) getArguments().getLong("contentPackageId");

            mContentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, getActivity());
        }

        setupInAppBilling();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the Holo Light dialog theme without a title bar. The host activity's window is told
        // to keep the soft keyboard hidden.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);

        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Shows the billing layout and starts IabHelper setup when billing is available, with the wait
     * screen on until setup or the inventory query finishes. Otherwise it only hides the billing
     * layout.
     */
    private void setupInAppBilling() {
        if (TWAppManager.isInAppBillingAvailable(getActivity())) {
            billingLayout.setVisibility(View.VISIBLE);
            // Create the helper, passing it our context and the public key to
            // verify signatures with
            setWaitScreen(true);

            mHelper = new IabHelper(getActivity(), TWAppManager.getBillingPublicKey(getActivity()));

            // enable debug logging (for a production application, you should
            // set this to false).
            mHelper.enableDebugLogging(true);

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d(TAG, "Setup finished.");

                    // When subscriptions are available, the view opens at once only if configured
                    // to; when they are not available, it always opens. Both cases happen before
                    // the setup result is checked.
                    if (TWAppManager.getSubscriptionAvailable(getActivity())) {
                        if (TWAppManager.doShowInAppSubscriptionImmediately(getActivity())) {
                            openGooglePlaySubscriptionView();
                        }
                    } else {
                        openGooglePlaySubscriptionView();
                    }

                    // Package prices are filled in even when billing setup failed.
                    setupInAppProducts();

                    if (!result.isSuccess()) {
                        complain("Problem setting up in-app billing: "
                                + result);
                        mBillingSupported = false;
                        setWaitScreen(false);
                        return;
                    } else {
                        mBillingSupported = true;
                        checkItemsAlreadyOnwed();
                    }
                }
            });
        } else {
            billingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Queries owned items so a leftover single purchase can be consumed. An IllegalStateException
     * from IabHelper is logged and the wait screen cleared.
     */
    private void checkItemsAlreadyOnwed() {
        Log.d(TAG, "Setup successful. Querying inventory.");
        setWaitScreen(true);
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            setWaitScreen(false);
        }
    }

    /**
     * Hides the subscribe link, inflates the subscription layout and appends it as the last child
     * of the container. It then fills its price and scrolls to it. Each call appends another copy.
     */
    private void openGooglePlaySubscriptionView() {

        txtGooglePlaySubscribe.setVisibility(View.GONE);

        ViewGroup subscriptionView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.login_googleplay_subscription_layout, mContainerView, false);
        mContainerView.addView(subscriptionView, mContainerView.getChildCount());

        updateGooglePlaySubscriptionView(subscriptionView);

        sendScroll();
    }

    private void setupInAppProducts() {

        // The content package price is used as-is, not divided: "2.5" shows as "2.50". A null
        // price leaves the label unchanged.
        if (mContentPackage.getContentPackagePrice() != null) {
            float price = Float.parseFloat(mContentPackage.getContentPackagePrice());
            txtBillingDay.setText(Html.fromHtml("&#8364; " + String.format("%.2f", price)));
        }
    }

    /**
     * A logged-in user sees the logout label and no email field; otherwise the confirm label is
     * shown with the email field visible.
     */
    private void updateViewForUser() {
        boolean validUser = TWLoginHelper.isLoggedIn(getActivity());
        if (validUser) {
            btnConfirm.setText(getActivity().getString(R.string.subscription_logout));

            txtEmail.setVisibility(View.GONE);
        } else {
            btnConfirm.setText(getActivity()
                    .getString(R.string.subscription_confirm));

            txtEmail.setVisibility(View.VISIBLE);
        }

    }

    public final static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * The email is always required, and its format is checked only when the app enables email
     * validation. Only the first failing field gets an error. When both fields pass,
     * authentication runs asynchronously and its callbacks clear the wait screen.
     */
    public void onAuthenticateClick() {
        if (txtEmail.getText().length() == 0 ||
                (TWAppManager.isSubscriptionValidateEmail(getActivity()) && !isValidEmail(txtEmail.getText()))) {
            txtEmail.setError(getActivity().getString(R.string.login_email_validation_error));
        } else if (txtPassword.getText().length() == 0) {
            txtPassword
                    .setError(getActivity().getString(R.string.login_password_validation_error));
        } else {

            setWaitScreen(true);
            TWLoginHelper loginManager = new TWLoginHelper(getActivity());
            loginManager.setOnSubscriptionsHelperListener(new TWLoginHelper.onSubscriptionsHelperListener() {
                @Override
                public void onLoginResult() {
                    // The callbacks return early if the fragment is no longer attached to an
                    // activity, because the toast and resources need one.
                    if (getActivity() == null) {
                        return;
                    }
                    setWaitScreen(false);
                    new TWToast(getActivity(), R.string.login_ok).show();

                    if (listener != null) {
                        listener.onLoginSuccess();
                    }
                }

                @Override
                public void onApiException(TWApiException exception) {
                    if (getActivity() == null) {
                        return;
                    }
                    setWaitScreen(false);

                    String errorMessage = TWUtils.getErrorMessageForException(exception, getActivity());
                    // Falls back to the generic login-failed text when the exception has no mapped
                    // message.
                    if (errorMessage == null) {
                        errorMessage = getResources().getString(R.string.login_failed);
                    }
                    new TWToast(getActivity(), errorMessage).show();
                }
            });
            loginManager.authenticate(txtEmail.getText().toString(),
                    txtPassword.getText().toString());
        }
    }

    /**
     * Checks connectivity first and billing support second, then starts the single-package order
     * with the wait screen on.
     */
    public void daySubscriptionClick() {
        // user touched the day button: check we have connection and if billing
        // is supported
        if (!TWUtils.haveNetworkConnection(getActivity())) {
            new TWToast(getActivity(), R.string.no_internet).show();
        } else if (mBillingSupported) {
            // initiate daily purchase flow
            setWaitScreen(true);
            requestOrder();


        } else {
            new TWToast(getActivity(), R.string.google_play_billing_not_supported).show();
        }
    }

    public void monthSubscriptionClick() {
        // user touched the month button: check we have connection and if billing
        // is supported
        if (!TWUtils.haveNetworkConnection(getActivity())) {
            new TWToast(getActivity(), R.string.no_internet)
                    .show();
        } else if (mBillingSupported) {
            // initiate monthly purchase flow
            setWaitScreen(true);
            // Takes its SKU from productMonth, which is set only once the subscription view has
            // been filled.
            requestOrderForSubscription(productMonth.getChannelProductReference());
        } else {
            new TWToast(getActivity(), R.string.google_play_billing_not_supported).show();
        }
    }

    /**
     * Asks the server whether the package is already authorized for the subscription product. If
     * not, it starts the Play subscription flow. If it is, it only clears the wait screen.
     */
    private void requestOrderForSubscription(final String monthProductId) {
        TWRequestOrderHelper orderHelper = new TWRequestOrderHelper(getActivity());
        orderHelper.setOnRequestOrderHelperListener(new TWRequestOrderHelper.onRequestOrderHelperListener() {

            public void onAuthorizeDidSucceed(boolean authorized) {

                Log.e(TAG, "onAuthorizeDidSucceed " + authorized);

                if (authorized) {
                    Log.e(TAG, "SHOULD NOT COME HERE --> RESTORE FUNCIONALITY");
                    setWaitScreen(false);
                } else {
                    Log.e(TAG, "go to billing");
                    startBillingForInAppPurchaseSubscriptionWithPaymentReference(monthProductId);
                }
            }

            public void onApiException(TWApiException exception) {
                if (getActivity() == null) {
                    return;
                }

                setWaitScreen(false);
                exception.printStackTrace();
            }
        });

        Log.e(TAG, "mContentPackage " + mContentPackage);
        // No order request is sent when there is no content package.
        if (mContentPackage != null) {
            orderHelper.requestOrderForInAppPurchaseSubscription((int) mContentPackage.getContentPackageID(),
                    monthProductId);
        }
    }

    /**
     * Asks the server whether the single package is already authorized. If so, it goes straight to
     * download authorization with a null payment reference. Otherwise it starts the Play purchase
     * flow.
     */
    private void requestOrder() {
        TWRequestOrderHelper orderHelper = new TWRequestOrderHelper(getActivity());
        orderHelper.setOnRequestOrderHelperListener(new TWRequestOrderHelper.onRequestOrderHelperListener() {

            public void onAuthorizeDidSucceed(boolean authorized) {

                Log.e(TAG, "onAuthorizeDidSucceed " + authorized);

                if (authorized) {
                    //skip payment and start the download
                    Log.e(TAG, "skip payment - start download!");
                    requestDownloadForInAppPurchase((int) mContentPackage.getContentPackageID(), mContentPackage.getContentPackageiTunesID(), null);
                    return;
                } else {
                    Log.e(TAG, "go to billing");
                    startBillingForInAppPurchase();
                }
            }

            public void onApiException(TWApiException exception) {
                if (getActivity() == null) {
                    return;
                }

                setWaitScreen(false);
                exception.printStackTrace();
            }
        });

        Log.e(TAG, "mContentPackage " + mContentPackage);
        if (mContentPackage != null) {
            orderHelper.requestOrderForInAppPurchase((int) mContentPackage.getContentPackageID(),
                    mContentPackage.getContentPackageiTunesID());
        } else {
            Log.e(TAG, "no Cp info");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
                + data);
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    // Start the purchase flow for a single content package
    private void startBillingForInAppPurchase() {

        Log.d(TAG, "Launching purchase flow in app purchase");
        String sku = mContentPackage.getContentPackageiTunesID();

        DeveloperPayload devPayload = new DeveloperPayload(sku, mContentPackage.getContentPackageID(), mContentPackage.getDownloadToken());

        String payload = devPayload.getPayload();

        Log.e(TAG, "payload " + payload);

        mHelper.launchPurchaseFlow(getActivity(), sku, RC_REQUEST,
                mPurchaseFinishedListener, payload);
    }

    // Start the purchase flow for a subscription
    private void startBillingForInAppPurchaseSubscriptionWithPaymentReference(String paymentReference) {

        if (mHelper.subscriptionsSupported()) {
            DeveloperPayload devPayload = new DeveloperPayload(paymentReference, mContentPackage.getContentPackageID(), mContentPackage.getDownloadToken());
            String payload = devPayload.getPayload();

            mHelper.launchPurchaseFlow(getActivity(), paymentReference, "subs",
                    RC_REQUEST, mPurchaseFinishedListener, payload);
        } else {
            setWaitScreen(false);
            complain("Subscriptions not supported on your device yet. Sorry!");
        }

    }

    /**
     * Registers the confirmed Play subscription with the server using the purchase token and
     * product id. On authorization the listener is told the login succeeded. The cpId argument is
     * not sent, and nothing is requested when the reference is null.
     */
    private void requestInAppSubscription(int cpId, String productId, final String paymentConfirmationReference) {

        Log.e(TAG, "requestInAppSubscription!!");

        TWRequestSubscriptionHelper subscriptionHelper = new TWRequestSubscriptionHelper(getActivity());
        subscriptionHelper.setOnRequestSubscriptionHelperListener(new TWRequestSubscriptionHelper.onRequestSubscriptionHelperListener() {

            public void onAuthorizeDidSucceed(boolean authorized) {
                Log.e(TAG, "onAuthorizeDidSucceed " + authorized);
                Log.e(TAG, "LoggedIn? " + TWLoginHelper.isLoggedIn(getActivity()) + " type " + TWLoginHelper.getSubscriptionType(getActivity()));

                setWaitScreen(false);
                if (authorized && listener != null) {
                    listener.onLoginSuccess();
                }
            }

            public void onApiException(TWApiException exception) {
                setWaitScreen(false);
            }
        });

        Log.e(TAG, "paymentConfirmationReference " + paymentConfirmationReference);
        if (paymentConfirmationReference != null) {
            subscriptionHelper.requestSubscription(paymentConfirmationReference, productId);
        }
    }

    /**
     * Asks the server to authorize the download of the package. The payment reference is null when
     * the order was already authorized, and the purchase token otherwise.
     */
    private void requestDownloadForInAppPurchase(int cpId, String productId, String paymentConfirmationReference) {

        Log.e(TAG, "requestDownloadForInAppPurchase " + cpId);
        TWDownloadAuthorizerHelper authorizerHelper = new TWDownloadAuthorizerHelper(getActivity());
        authorizerHelper.setOnDownloadAuthorizerHelperListener(new TWDownloadAuthorizerHelper.onDownloadAuthorizerHelperListener() {

            public void onAuthorizeDidSucceed() {
                // The wait screen is cleared and onInAppPurchaseSuccess called only when a
                // listener is registered.
                if (listener != null) {
                    setWaitScreen(false);
                    listener.onInAppPurchaseSuccess();
                }
            }

            public void onApiException(TWApiException exception) {
                setWaitScreen(false);
            }
        });

        authorizerHelper.isDownloadAuthorizedForInAppPurchaseWithContentPackageID(cpId, productId,
                paymentConfirmationReference);
    }

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    public void onDestroy() {

        // Disposal follows the same availability check that guards creating the helper. An
        // IllegalArgumentException during dispose is only logged.
        if (TWAppManager.isInAppBillingAvailable(getActivity())) {
            if (mHelper != null) {
                try {
                    mHelper.dispose();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            mHelper = null;
        }
        super.onDestroy();
    }

    /**
     * Called from many asynchronous callbacks, so the most recent call decides whether the waiting
     * layout is shown.
     */
    void setWaitScreen(boolean show) {

        // The second call wins. With show true the waiting layout ends up VISIBLE, and with false
        // it ends up GONE.
        waitingLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        waitingLayout.setVisibility(!show ? View.GONE : View.VISIBLE);


    }

    /**
     * Reports errors only to the log; the user sees no message from it.
     */
    void complain(String message) {
        Log.e(TAG, "**** TWPublishing Error: " + message);
    }

    /**
     * Shows a simple dialog with the message and a single OK button that just closes it.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Cancelling, whether by back or an outside touch, reports the paywall as closed to a
        // registered listener.
        if (listener != null) {
            listener.onPayWallClosed();
        }
    }

    /**
     * Callback contract for the host, registered through setOnLoginDialogListener. The dialog
     * calls onLoginSuccess after login or subscription authorization, onInAppPurchaseSuccess after
     * a download is authorized, and onPayWallClosed on cancel or after the banner form.
     */
    public static abstract class OnLoginDialogListener {
        /**
         * Will be called if user successfully logged in.
         */
        public abstract void onLoginSuccess();

        /**
         * Will be called if user successfully made an in app purchase
         */
        public abstract void onInAppPurchaseSuccess();

        /**
         * Will be called on error.
         *
         * @param exception the error that occurred
         */
        public abstract void onApiException(TWApiException exception);

        /**
         * Will be called if login dialog was dismissed.
         */
        public abstract void onPayWallClosed();
    }

}
