/*
 * Runs the consent flow and the banner ad for MainActivity. AdPrivacy fetches the consent
 * information and lets the consent form show if needed. Once that form is dismissed, it records
 * whether privacy options are required, updates the activity's menu and asks the activity to load
 * its banner. canRequestAds reads the static ConsentInformation that AdPrivacy sets, so AdPrivacy
 * must have run first. The pause, resume and destroy helpers accept a null AdView, so they can be
 * called before any banner exists.
 */
package com.calretix.Setting;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

/**
 * The consent step and the banner. The consent information is asked for first; ads are requested
 * only when it allows them.
 */
public class AdAdmob {

    /**
     * True when the consent SDK says privacy options are required; the menu then shows its
     * privacy item.
     */
    public static boolean privacy_menu_visiable = false;
    /**
     * Shared by AdPrivacy, which assigns it, and canRequestAds, which reads it; it stays null
     * until AdPrivacy runs.
     */
    private static ConsentInformation consentInformation;

    public static void AdPrivacy(MainActivity activity) {
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        // Uses default request parameters. The failure listener is empty, so a failed update
        // leaves both the menu flag and the banner step untouched.
        consentInformation.requestConsentInfoUpdate(activity, new ConsentRequestParameters.Builder().build(),
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError -> {
                    // Read only after the form is dismissed, and formError is ignored. visibleMenu
                    // comes next so that it sees the updated flag.
                    privacy_menu_visiable = consentInformation.getPrivacyOptionsRequirementStatus()
                            == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
                    activity.visibleMenu();
                    activity.afterLoadBanner();
                }),
                requestError -> { });
    }

    public static boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    public static void initAdmob(Context context) {
        MobileAds.initialize(context);
    }

    /**
     * Each call adds one more standard-size banner to the adLayout container. The caller keeps the
     * returned view for adPause, adResume and adDestroy.
     */
    public static AdView loadBanner(Activity activity, String adUnitId) {
        AdView adView = new AdView(activity);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(AdSize.BANNER);
        ((ViewGroup) activity.findViewById(R.id.adLayout)).addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    public static void adPause(AdView adView) {
        if (adView != null) adView.pause();
    }

    public static void adResume(AdView adView) {
        if (adView != null) adView.resume();
    }

    public static void adDestroy(AdView adView) {
        if (adView != null) adView.destroy();
    }

    /**
     * Dismissal errors from the privacy options form are ignored.
     */
    public static void presentForm(Activity activity) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, formError -> { });
    }
}
