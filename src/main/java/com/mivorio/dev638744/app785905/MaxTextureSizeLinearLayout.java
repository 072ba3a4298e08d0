/*
 * A LinearLayout that copies the canvas's maximum bitmap size into TextureLimits during its first
 * draw.
 */
package com.mivorio.dev638744.app785905;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layouts skip onDraw by default; this turns it on so the limits can be read.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The getMaximum methods need API 14, and only hardware-accelerated canvases update the
        // limits.
        if (Build.VERSION.SDK_INT >= 14 && canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // Turns drawing off after one pass, whether or not limits were stored.
        setWillNotDraw(true);
    }

}
