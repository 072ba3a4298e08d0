package com.mivorio.dev638744.app785905;

/** Hears how a {@link TrackInfoTask} ended, on the main thread. */
public interface TaskListener {
    void onSuccess(Object result);

    void onFailure(Object result);
}
