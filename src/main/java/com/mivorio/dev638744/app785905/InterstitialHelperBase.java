/*
 * Base for interstitial helpers that time a caller's follow-up action against showing the
 * interstitial, using the ShowState value from getState. show stores the action, which then runs
 * once at the point the state picks: before showing, after showing, or when the host activity
 * pauses or stops. Subclasses report pause and stop through onActivityPaused and
 * onActivityStopped. Static fields and one shared broadcast receiver track audio playback across
 * all instances.
 */
package com.mivorio.dev638744.app785905;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    static boolean shown = false;

    /**
     * Kept until a run point fires, then cleared so it never runs twice.
     */
    private Runnable pendingAction;

    boolean enabled = true;

    static Context appContext;

    static AudioItem currentItem;
    /**
     * When true, the next Paused broadcast stores its item in currentItem and clears this flag.
     */
    static boolean awaitingItem;

    abstract protected boolean isLoaded();
    abstract protected void load();
    abstract protected boolean isReadyFor(Activity parent);
    protected abstract boolean canShowOn(Activity parent);
    abstract protected int getState();
    protected void onHidden(){}

    protected final void onActivityPaused() {
        // With RUN_ON_PAUSE_OR_STOP, whichever of pause or stop comes first runs the action, and
        // the later call finds it already cleared.
        if (getState() == ShowState.RUN_ON_PAUSE || getState() == ShowState.RUN_ON_PAUSE_OR_STOP) {
            runPendingAction();
        }
        AdLoader.onInterstitialFinished();
    }

    protected final void onActivityStopped () {
        if (getState() == ShowState.RUN_ON_PAUSE_OR_STOP) {
            runPendingAction();
        }
        AdLoader.onInterstitialFinished();
    }

    /**
     * Returns canShowOn's answer; false means the action has already run by the time this returns.
     */
    public final boolean show(Activity parent, Runnable action) {
        this.pendingAction = action;
        if (getState() == ShowState.RUN_BEFORE_SHOW) {
            runPendingAction();
            AdLoader.onInterstitialFinished();
        }
        boolean allowed = canShowOn(parent);
        // The action still runs when nothing could be shown
        if (!allowed || getState() == ShowState.RUN_AFTER_SHOW) {
            runPendingAction();
            AdLoader.onInterstitialFinished();
        }
        return allowed;
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    private static AudioServiceReceiver audioReceiver;

    /**
     * Does nothing when no receiver is held; the field is cleared even when the platform rejects
     * the unregister call.
     */
    static void unregisterReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    static void registerReceiver(Context context) {
        // Only one receiver is held at a time, so repeated calls do not register duplicates.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev638744.app785905.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.mivorio.dev638744.app785905.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String state = intent.getStringExtra("com.mivorio.dev638744.app785905.extra.STATE");
                // Only Paused is handled; every other state leaves the switch with no effect.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        // Remember the item that was playing when playback paused
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra("com.mivorio.dev638744.app785905.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                }
            }
        }
    }

}
