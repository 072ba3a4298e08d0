/*
 * Counts the interstitial as loaded whenever any provider in AdConfig.PROVIDERS is enabled. It
 * shows the ad through the first provider that accepts the page's decor view. The inherited shown
 * flag then makes isReadyFor false, which blocks any further show.
 */
package com.mivorio.dev638744.app785905;

import android.app.Activity;
import android.view.ViewGroup;

/** The app's interstitial over its ad networks; the pending action runs once it is shown, or at once. */
final class InterstitialHelper extends InterstitialHelperBase {

    @Override
    protected boolean isLoaded() {
        for (AdProviderBase provider : AdConfig.PROVIDERS) {
            if (provider.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void load() {
    }

    @Override
    protected boolean isReadyFor(Activity parent) {
        return enabled && !shown && isLoaded();
    }

    @Override
    protected boolean canShowOn(Activity parent) {
        ViewGroup page = (ViewGroup) parent.getWindow().getDecorView();
        for (AdProviderBase provider : AdConfig.PROVIDERS) {
            // isReadyFor is checked on each pass, so no later provider is tried once one has shown
            // the ad.
            if (isReadyFor(parent) && provider.isEnabled() && provider.canShow(parent, page)
                    && provider.showAd(parent, page, 0)) {
                shown = true;
                return true;
            }
        }
        return false;
    }

    @Override
    protected int getState() {
        return ShowState.RUN_AFTER_SHOW;
    }
}
