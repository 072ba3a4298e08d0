package com.mivorio.dev638744.app785905;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/*
 * ImageView that tints its image with a color state list applied as a color filter
 */
public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;


    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadStyle(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadStyle(context, attrs, defStyleAttr);
    }

    /**
     * 0 is the fallback color when the list has no entry for the current drawable state.
     */
    private void applyTint() {
        if (tintList != null) {
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadStyle(Context context, AttributeSet attrs, int defStyleAttr) {
        // A missing resource is swallowed. The tint list then keeps its earlier value, which is
        // null during construction, so no filter is applied.
        try {
            if (context != null) {
                // Read the tint attribute through the compat TintTypedArray
                final TintTypedArray arr = TintTypedArray.obtainStyledAttributes(context, attrs, AppResources.Styleables.TintableImageView, defStyleAttr, 0);

                int id = arr.getResourceId(0, 0);

                // A resource id goes through AppCompatResources so color state list resources also
                // resolve on older platforms; otherwise the attribute is read as an inline color.
                if (id != 0)
                    tintList = AppCompatResources.getColorStateList(context, id);
                else
                    tintList = arr.getColorStateList(0);

                arr.recycle();

                applyTint();
            }
        } catch (Resources.NotFoundException ignored) {
        }
    }

    /**
     * Sets the tint colors and mode applied as a color filter; clears the filter when colors is null.
     *
     * @param colors color list
     * @param mode   mode
     */
    public final void setTint(ColorStateList colors, PorterDuff.Mode mode) {
        tintList = colors;
        tintMode = mode;

        // A null list clears any filter, but tintMode is still replaced.
        if (colors != null) {
            super.setColorFilter(colors.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        }
        else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only a stateful list can yield a different color after a state change, so other lists
        // are not reapplied.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
