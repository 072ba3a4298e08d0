/*
 * The callback a() passes the package name to a.a as a key and value, then passes an app_launch
 * event with a one-entry package_name map.
 */
package com.mivorio.dev638744.app785905;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements com.flurry.android.b {
	
	@Override
	public void a() {
		a.a("package_name", "com.mivorio.dev638744.app785905");
		Map<String, String> params = new HashMap<String, String>();
		params.put("package_name", "com.mivorio.dev638744.app785905");
		a.a("app_launch", params);
	}	
}
