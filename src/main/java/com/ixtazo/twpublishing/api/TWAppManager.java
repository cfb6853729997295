/*
 * Static readers of app resources: each call asks the context's resources again, with no caching,
 * so resource qualifiers can give each device or configuration its own value. Every method is
 * independent and can be called in any order; a missing resource makes Resources throw
 * NotFoundException.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;

import com.ixtazo.twpublishing.R;

/**
 * The app's settings, from res/values/config.xml.
 */
public class TWAppManager {

    /**
     * The placement settings come in tablet and phone pairs; the caller picks the form factor.
     */
    public static String getAdvertiseTabletSplash(Context context) {
        return context.getString(R.string.advertise_tablet_splash);
    }

    public static String getAdvertisePhoneSplash(Context context) {
        return context.getString(R.string.advertise_phone_splash);
    }

    public static String getAdvertiseTabletBannerBottom(Context context) {
        return context.getString(R.string.advertise_tablet_banner_bottom);
    }

    public static String getAdvertisePhoneBannerBottom(Context context) {
        return context.getString(R.string.advertise_phone_banner_bottom);
    }

    /**
     * The name's lowercase "tablet" stands as the callers use it.
     */
    public static String getAdvertisetabletBannerTop(Context context) {
        return context.getString(R.string.advertise_tablet_banner_top);
    }

    public static String getAdvertisePhoneBannerTop(Context context) {
        return context.getString(R.string.advertise_phone_banner_top);
    }

    /**
     * The PDF interstitial setting for tablets; the phone one follows.
     */
    public static String getAdvertiseTabletPdfInterstital(Context context) {
        return context.getString(R.string.advertise_tablet_pdf_interstitial);
    }

    public static String getAdvertisePhonePdfInterstital(Context context) {
        return context.getString(R.string.advertise_phone_pdf_interstitial);
    }

    /**
     * Read from resources at each call, so a different resource set can give a different app id.
     */
    public static String getAppId(Context context) {
        return context.getString(R.string.app_id);
    }

    /**
     * Read as a boolean resource, so it can differ per qualifier folder.
     */
    public static boolean hasNextGenReaderV2(Context context) {
        return context.getResources().getBoolean(R.bool.next_gen_reader_v2);
    }

    /**
     * Returned as stored; any placeholders in it are filled by the caller.
     */
    public static String getReplicaPublicationTitleFormat(Context context) {
        return context.getString(R.string.replica_publication_title_format);
    }

    public static boolean forgetPasswordAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.forget_password_available);
    }

    /**
     * Used together with forgetPasswordAvailable, which tells whether the option is shown.
     */
    public static String getPasswordRecoveryUrl(Context context) {
        return context.getString(R.string.password_recovery_url);
    }

    /**
     * The subscription and billing switches below are separate resources and are read
     * independently.
     */
    public static boolean isInAppSubscriptionAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.in_app_subscription_available);
    }

    public static boolean isInAppBillingAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.in_app_billing_available);
    }

    public static boolean getSubscriptionAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.subscription_available);
    }

    public static boolean doShowInAppSubscriptionImmediately(Context context) {
        return context.getResources().getBoolean(R.bool.show_in_app_subscription_immediately);
    }

    /**
     * Returned as the raw resource string.
     */
    public static String getBillingPublicKey(Context context) {
        return context.getString(R.string.billing_public_key);
    }

    public static boolean isSubscriptionValidateEmail(Context context) {
        return context.getResources().getBoolean(R.bool.subscription_validate_email);
    }

    public static boolean pdfArticleImagesAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.pdf_article_images_available);
    }

    public static boolean isReplicaEnrichmentAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.replica_enrichment_available);
    }

    public static boolean isPdfSpreadAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.pdf_spread_available);
    }

    public static boolean isReplicaSpreadSwitchButtonAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.replica_spread_switch_button_available);
    }

    /**
     * The three style values are integer resources whose meaning is decided by their callers.
     */
    public static int getHomeStyle(Context context) {
        return context.getResources().getInteger(R.integer.home_style);
    }

    public static int getSupplementsStyle(Context context) {
        return context.getResources().getInteger(R.integer.supplements_style);
    }

    public static int getCategoryStyle(Context context) {
        return context.getResources().getInteger(R.integer.category_style);
    }
}
