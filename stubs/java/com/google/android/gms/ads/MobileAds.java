/*
 * Stand-in for Google Mobile Ads' MobileAds (com.google.android.gms.ads), which no public registry
 * serves: keeps the application id the app initialised the service with.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private static String applicationId;

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
        applicationId = applicationCode;
    }

    /** The id given to initialize, null before it. */
    public static String getApplicationId() {
        return applicationId;
    }
}
