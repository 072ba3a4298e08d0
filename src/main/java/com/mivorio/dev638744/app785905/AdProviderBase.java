package com.mivorio.dev638744.app785905;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** One ad network as the app asks it. */
public abstract class AdProviderBase {

    protected abstract int getAdType();

    protected abstract boolean isEnabled();

    protected abstract boolean canShow(Activity activity, View parentView);

    /** Shows an ad in the container; true when one is shown. */
    public abstract boolean showAd(Activity activity, ViewGroup container, int eventFlags);
}
