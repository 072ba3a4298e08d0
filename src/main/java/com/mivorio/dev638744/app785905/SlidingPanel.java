/*
 * A LinearLayout that reads an integer duration from its XML attributes and loads a fade animation
 * when it is built. It holds a listener that sets the panel to GONE when an animation it listens
 * to ends. A nested SavedState adds one integer after the base view state when the view is
 * parcelled.
 */
package com.mivorio.dev638744.app785905;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    // Hides the panel once its animation has finished
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {}

        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE also takes the panel out of layout, so its space is freed, unlike INVISIBLE.
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {}
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(
            attrs,
            AppResources.Styleables.SlidingPanel, 0, 0
        );

        // Index 0 of the SlidingPanel styleable; when the attribute is absent the value stays 300,
        // the field's starting value.
        duration = a.getInt(
            0,
            300
        );
        // The TypedArray goes back to a shared pool here, so it must not be read after this call.
        a.recycle();

        fadeAnimation =
            AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        int savedValue;

        private SavedState(Parcel in) {
            super(in);
            // Reads must follow the write order in writeToParcel: the base state first, then
            // savedValue.
            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {

            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }

        /**
         * Android needs this static CREATOR to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
            new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }

            @Override
            public final SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };
    }
}
