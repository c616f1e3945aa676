/*
 * Stand-in for Google Mobile Ads' AdSize (com.google.android.gms.ads), which no public registry
 * serves. aeR, under the name the callers use, is the banner that spans the display's width and is
 * 50 dp high.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
    private static final int FULL_WIDTH = -1;

    public static final AdSize aeR = new AdSize(FULL_WIDTH, 50);

    private final int widthDp;
    private final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    /**
     * Package-private here. The real SDK's getWidthInPixels is public.
     */
    int getWidthInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return widthDp == FULL_WIDTH ? metrics.widthPixels : Math.round(widthDp * metrics.density);
    }

    int getHeightInPixels(Context context) {
        return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    }
}
