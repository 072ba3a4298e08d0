package com.mivorio.dev638744.app785905;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Looks up theme attributes and colours. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id a theme attribute points to, or 0 when the theme has none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The text and icon colour of the (toolbar) theme of the context. */
    public static int getForegroundColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The active colour at half its opacity. */
    public static int getInactiveColor(Context context, int activeColor) {
        return Color.argb(Color.alpha(activeColor) / 2, Color.red(activeColor), Color.green(activeColor),
                Color.blue(activeColor));
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        if (value.resourceId != 0) {
            return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
        }
        return value.data;
    }
}
