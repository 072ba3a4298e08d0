package com.mivorio.dev638744.app785905;

/** Whether the audio cache can keep files and download now; asked off the main thread. */
public final class CacheConditions {

    private CacheConditions() {
    }

    /** The cache folder of the app's storage can be written. */
    public static boolean isStorageAvailable() {
        return IntentHelper.appContext.getCacheDir().canWrite();
    }

    public static boolean canDownload() {
        return NetworkState.isAvailable();
    }
}
