package com.mivorio.dev638744.app785905;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/** Fills a page's ad slot from the first ad network that shows an ad; with none the slot is hidden. */
final class AdLoader {

    private AdLoader() {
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
