/*
 * Static helpers that build a string map tagged with the app's package name and pass it with an
 * event name to a.a. Each call runs only while a.a() returns true, the same value
 * isTrackingEnabled reports.
 */
package com.mivorio.dev638744.app785905;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTracker {
	
	public static void trackPageView(String activityName) {
		if (a.a()) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("package_name", "com.mivorio.dev638744.app785905");
			// A null or empty name is left out, so the map then holds only package_name.
			if (activityName != null && !activityName.equals("")) params.put("activity_type", activityName);
			a.a("page_view", params);
		}
	}

	public static boolean isTrackingEnabled() {
		return a.a();
	}

	public static void endSession() {
		if (a.a()) a.b();
	}

	public static void trackBannerAd() {
		if (a.a()) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("package_name", "com.mivorio.dev638744.app785905");
			a.a("banner_ad", params);
		}
	}
}
