/*
 * An ImageView that sizes itself to its drawable's aspect ratio, after optionally capping the
 * space it may use to a fraction of a chosen ancestor's size. The constructor reads five styled
 * attributes once into final fields. onMeasure removes padding from the space offered, applies the
 * ancestor cap, and, depending on the fit flags, hands exact measure specs to ImageView.onMeasure.
 * When no fit flag is set, or the drawable is missing or lacks a positive intrinsic size, the
 * original specs go to the superclass unchanged.
 */
package com.mivorio.dev638744.app785905;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * Bit 1 of the attribute at index 0 sets fitWidth and bit 2 sets fitHeight; a value of 3 sets
     * both, and the image then scales to fit inside both dimensions.
     */
    private final boolean fitWidth;
    private final boolean fitHeight;
    /**
     * Id of the ancestor whose size caps this view; the default of -1 turns the cap off.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's size that this view may use; the cap is applied only when at
     * least one of them differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, /*defStyle*/0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        // Obtain or retrieve any custom attributes that we defined within our style resources.
        final TypedArray a =
            context.obtainStyledAttributes(
                attributeSet, ViewResources.Styleables.AspectRatioImageView, defStyle, /*defStyleRes*/0);

        // Obtain the values of our attributes. Note that we also populate defaults in this case
        //     rather than from our style resources file.
        fitWidth = (a.getInt(/*fitDimension*/0,
            /*default*/0)&1)==1;
        fitHeight = (a.getInt(/*fitDimension*/0,
            /*default*/0)&2)==2;
        parentId = a.getResourceId(/*parentId*/2, /*default*/-1);
        widthRatio = a.getFloat(/*widthRatio*/3, /*default*/1f);
        heightRatio = a.getFloat(/*heightRatio*/1, /*default*/1f);

        // All values have been copied into fields by this point, so the TypedArray is not needed
        // after it is recycled.
        a.recycle();
    }

    @Override
    protected void onMeasure(int wMS, int hMS) {
        MeasureSpec.getMode(wMS);
        MeasureSpec.getMode(hMS);
        MeasureSpec.getSize(wMS);
        MeasureSpec.getSize(hMS);

        ViewGroup.LayoutParams layoutParams_parent;

        // The drawable may fill the space offered minus padding; padding is added back when the
        // final specs are built.
        double widthAvail = MeasureSpec.getSize(wMS);
        double heightAvail = MeasureSpec.getSize(hMS);
        int pad_horiz = this.getPaddingLeft() + this.getPaddingRight();
        int pad_vert = this.getPaddingTop() + this.getPaddingBottom();

        widthAvail -= pad_horiz;
        heightAvail -= pad_vert;

        double widthMax = -1;
        double heightMax = -1;

        // Example: an ancestor 400 px wide, widthRatio 0.5 and padding 20 give widthMax 180, so an
        // offered width of 300 drops to 180. A cap that comes out zero or negative is ignored.
        if( parentId!=-1 && (widthRatio!=1f|| heightRatio!=1f) ) {
            boolean done = false;
            View parent = this.getParent() instanceof View ? (View)this.getParent() : null;
            // The walk stops at the first ancestor whose id matches, or at the window's root, whose
            // parent is no View; if none matches, no cap is applied.
            while( !done && parent!=null ) {
                if( parent.getId()==parentId ) {
                    layoutParams_parent = parent.getLayoutParams();
                    if( layoutParams_parent!=null ) {
                        // A positive layout width is a fixed pixel size; for zero or the negative
                        // MATCH_PARENT and WRAP_CONTENT, the ancestor's last measured width is
                        // used instead.
                        if( layoutParams_parent.width>0 ) widthMax = layoutParams_parent.width * widthRatio - pad_horiz;
                        else widthMax = parent.getMeasuredWidth() * widthRatio - pad_horiz;
                        if( layoutParams_parent.height>0 ) heightMax = layoutParams_parent.height * heightRatio - pad_vert;
                        else heightMax = parent.getMeasuredHeight() * heightRatio - pad_vert;

                        if( heightMax>0 && heightAvail > heightMax ) heightAvail = heightMax;
                        if( widthMax>0 && widthAvail > widthMax ) widthAvail = widthMax;
                    }
                    done = true;
                } else parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
            }
        }

        final Drawable dr = this.getDrawable();
        if( dr!=null ) {
            // With both flags set, the smaller of the two scale factors keeps the drawable inside
            // both limits. Example: 300x200 available and a 100x50 drawable give gains of 3 and 4,
            // so gain is 3 and the result is 300x150 plus padding, both EXACTLY.
            if( fitWidth && fitHeight ) {
                final double drawableWidth = dr.getIntrinsicWidth();
                final double drawableHeight = dr.getIntrinsicHeight();
                if( drawableWidth>0 && drawableHeight>0 ) {
                    final double widthGain = Math.abs(widthAvail / drawableWidth);
                    final double heightGain = Math.abs(heightAvail / drawableHeight);
                    final double gain = Math.min(widthGain, heightGain);

                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) (gain * drawableWidth + 0.5) + pad_horiz,
                            MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) (gain * drawableHeight + 0.5) + pad_vert,
                            MeasureSpec.EXACTLY));

                    return;
                }
            } else if( fitWidth ) {
                // constrain to fit width...
                //  . scale height based on width...

                final double drawableWidth = dr.getIntrinsicWidth();

                if( drawableWidth>0 ) {
                    final double drawableHeight = dr.getIntrinsicHeight();

                    // Example: widthAvail 300 and a 100x50 drawable give newHeight 150. The width
                    // spec passes through unchanged; only the height becomes exact.
                    double newHeight = (widthAvail * drawableHeight) / drawableWidth;

                    heightAvail = ((int) (newHeight + 0.5)) + pad_vert;

                    super.onMeasure(wMS, MeasureSpec.makeMeasureSpec((int) heightAvail, MeasureSpec.EXACTLY));

                    return;
                }
            } else if( fitHeight ) {
                // constrain to fit height...
                //  . scale width based on height...

                final double drawableHeight = dr.getIntrinsicHeight();

                if( drawableHeight>0 ) {
                    final double drawableWidth = dr.getIntrinsicWidth();

                    // heightAvail is reused here to hold the scaled width. Example: a height of
                    // 200 and a 100x50 drawable give a width of 400, plus horizontal padding,
                    // while the height spec passes through unchanged.
                    heightAvail=(int)((heightAvail * drawableWidth) / drawableHeight + 0.5);
                    widthAvail=pad_horiz+heightAvail;

                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) widthAvail, MeasureSpec.EXACTLY), hMS);

                    return;
                }
            }
        }
        // Reached when no fit flag is set, when there is no drawable, or when the intrinsic size a
        // branch needs is not positive.
        super.onMeasure(wMS, hMS);
    }
}
