package com.mivorio.dev638744.app785905;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

/** Fills a page's ad slot from the first ad network that shows an ad; with none the slot is hidden. */
final class AdLoader {

    private static final InterstitialHelper INTERSTITIAL = new InterstitialHelper();

    private AdLoader() {
    }

    /**
     * Runs the action behind the app's interstitial step: at once when no ad shows. A track that
     * pauses meanwhile is remembered, to play on when the step ends.
     */
    static void showInterstitial(Activity activity, Runnable action) {
        InterstitialHelperBase.appContext = activity.getApplicationContext();
        InterstitialHelperBase.awaitingItem = true;
        InterstitialHelperBase.registerReceiver(InterstitialHelperBase.appContext);
        INTERSTITIAL.show(activity, action);
    }

    static void onInterstitialFinished() {
        Context context = InterstitialHelperBase.appContext;
        InterstitialHelperBase.shown = false;
        InterstitialHelperBase.awaitingItem = false;
        InterstitialHelperBase.unregisterReceiver(context);
        if (InterstitialHelperBase.currentItem != null) {
            InterstitialHelperBase.currentItem = null;
            context.startService(new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class));
        }
    }

    static void loadAd(Activity activity, LinearLayout container, AdConfig.AdPosition position) {
        for (AdProviderBase provider : AdConfig.PROVIDERS) {
            if (provider.isEnabled() && provider.canShow(activity, container)
                    && provider.showAd(activity, container, position.ordinal())) {
                AnalyticsTracker.trackBannerAd();
                container.setVisibility(View.VISIBLE);
                return;
            }
        }
        container.setVisibility(View.GONE);
    }
}
