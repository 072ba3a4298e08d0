/*
 * A RecyclerView that gives up its adapter when it leaves the window; the three constructors only
 * pass through to the superclass.
 */
package com.mivorio.dev638744.app785905;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also recycles the current item views, so the adapter stays bound to no
        // detached view.
        swapAdapter(null, true);
    }

}
