package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the mobile ads SDK, which no registry serves: initialisation does nothing.
 */
public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
