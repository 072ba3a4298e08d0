package com.mivorio.dev638744.app785905;

import android.os.AsyncTask;

/**
 * Fetches a track's info in the background and tells its listener: onSuccess with the result, or
 * onFailure with what {@link #failure} makes of the error.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    private final TaskListener listener;
    private boolean failed;

    protected TrackInfoTask(TaskListener listener) {
        this.listener = listener;
    }

    protected abstract Object fetch(P param) throws Exception;

    /** What the listener's onFailure gets: here the error itself. */
    protected Object failure(Exception e) {
        return e;
    }

    @Override
    protected final Object doInBackground(P... params) {
        try {
            return fetch(params[0]);
        } catch (Exception e) {
            failed = true;
            return failure(e);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (failed) {
            listener.onFailure(result);
        } else {
            listener.onSuccess(result);
        }
    }
}
