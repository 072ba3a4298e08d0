package com.mivorio.dev638744.app785905;

import android.content.Context;

/** The app's brand colour and name. */
public final class AppColors {

    private AppColors() {
    }

    /** The theme's primary colour. */
    public static int getThemeColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }

    /** The name put into "Listening to …" when nothing plays: the app's name. */
    public static String getDisplayName(Context context, int color) {
        return context.getString(R.string.app_name);
    }
}
