package com.mivorio.dev638744.app785905;

/** The app's ad networks and the places where ads go. */
final class AdConfig {

    enum AdPosition {
        CONTENT
    }

    /** Every ad network the app has, asked in this order. */
    static final AdProviderBase[] PROVIDERS = {
        new NoOpAdProviderA(), new NoOpAdProviderB(), new NoOpAdProviderC(), new NoOpAdProviderD()
    };

    private AdConfig() {
    }
}
