/*
 * A Runnable that starts a stored Animation on a View held only through a weak reference, so a
 * queued task does not keep the view alive.
 */
package com.mivorio.dev638744.app785905;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {

	private final WeakReference<View> viewRef;
	private final Animation animation;
	
	public AnimationStarter(View view, Animation animation) {
		this.viewRef = new WeakReference<View>(view);
		this.animation = animation;
	}
	
	@Override
	public void run() {
		View view = viewRef.get();
		Animation a = this.animation;
		// Skips the start if the view was collected, no animation was given, or the view is GONE.
		if (view != null && a != null && view.getVisibility() != View.GONE) view.startAnimation(a);
	}
}
