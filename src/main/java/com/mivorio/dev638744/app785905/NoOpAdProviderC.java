/*
 * An AdProviderBase subclass whose every override does nothing: getAdType returns 0, while
 * isEnabled, canShow and showAd all return false and never use their arguments.
 */
package com.mivorio.dev638744.app785905;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpAdProviderC extends AdProviderBase {

	@Override
	protected final int getAdType() {
		return 0;
	}

	@Override
	protected final boolean isEnabled() {
		return false;
	}

	@Override
	protected final boolean canShow(Activity activity, View parentView) {
		return false;
	}
	
	@Override
	public final boolean showAd(Activity activity, ViewGroup container, int eventFlags) {
		return false;
	}
}
