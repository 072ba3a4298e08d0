/*
 * Robolectric tests for two custom image views, each built from an attribute set made in code
 * instead of layout XML. One checks that a tint attribute becomes a source-in color filter. The
 * other measures an aspect-ratio view holding a 100×50 bitmap under several measure specs and
 * checks the size derived along the dimension its fitDimension attribute names.
 */
package com.mivorio.dev638744.app785905;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own fully set-up activity
     * and window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void tintableImageViewTintsFromItsAttribute() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ffff0000").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        // The expected filter is a new object, so the check passes only if the view's filter
        // equals it by color and mode, not by identity.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    /**
     * Gives a view flagged to fit the given dimension a 100-wide, 50-high bitmap (ratio 2:1) and
     * measures it with the given specs, without attaching it to any window.
     */
    private AspectRatioImageView measure(String fitDimension, int widthSpec, int heightSpec) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitDimension, fitDimension).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        Bitmap image = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        view.setImageDrawable(new BitmapDrawable(null, image));
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawableAlongTheFlaggedDimension() {
        AspectRatioImageView byWidth = measure("width", MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // Width fixed at 300 with a 2:1 image gives a height of 300 / 2 = 150, well inside the
        // AT_MOST 1000 bound.
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = measure("height", MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        // Height fixed at 200 gives a width of 200 × 2 = 400, inside the AT_MOST 1000 limit.
        assertEquals(400, byHeight.getMeasuredWidth());

        // Capped by an ancestor that the window doesn't hold: the walk ends at the window's root.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitDimension, "width")
                .addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
        // Unlike the helper's views, this one also names a parentId and a widthRatio of 0.5, and
        // it becomes the activity's content so that measuring can look through its ancestors.
        AspectRatioImageView shown = new AspectRatioImageView(activity, attrs);
        shown.setImageDrawable(new BitmapDrawable(null, Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        activity.setContentView(shown);
        shown.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // The height stays 150, the same as with no cap, so the unfound ancestor leaves the
        // 300-wide result unchanged.
        assertEquals(150, shown.getMeasuredHeight());
    }
}
