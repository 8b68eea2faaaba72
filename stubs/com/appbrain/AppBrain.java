package com.appbrain;

import android.content.Context;

/**
 * Stand-in for the AppBrain ad SDK, which no registry serves: it shows no ads and sends nothing.
 */
public class AppBrain {
    public static class Ads {
        public boolean maybeShowInterstitial(Context context) {
            return false;
        }
    }

    public static class AdvertiserService {
        public void sendConversionEvent(String name, int value) {
        }
    }

    public static void init(Context context) {
    }

    public static Ads getAds() {
        return new Ads();
    }

    public static AdvertiserService getAdvertiserService() {
        return new AdvertiserService();
    }
}
