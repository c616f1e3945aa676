/*
 * Stand-in for Google Mobile Ads' AdView (com.google.android.gms.ads), which no public registry
 * serves. loadAd answers on the main looper: onAdLoaded when an ad unit id is set, else
 * onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST). While paused the answer waits for resume; destroy
 * drops it. A loaded banner is a plain placeholder box with the word "Ad" ("Test Ad" for test devices).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private AdRequest loading;
    private AdRequest loaded;
    private boolean paused;
    private boolean destroyed;

    private final Runnable answer = new Runnable() {
        @Override
        public void run() {
            if (paused || destroyed || loading == null)
                return;
            AdRequest request = loading;
            loading = null;
            AdListener listener = adListener;
            if (adUnitId == null || adUnitId.isEmpty()) {
                if (listener != null)
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                return;
            }
            loaded = request;
            requestLayout();
            invalidate();
            if (listener != null)
                listener.onAdLoaded();
        }
    };

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    /** Can be set once only, as with the real AdView. */
    public void setAdUnitId(String adUnitId) {
        if (this.adUnitId != null)
            throw new IllegalStateException("The ad unit ID can only be set once on AdView.");
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Unlike the real AdView, which fetches an ad over the network, this only posts the answer
     * runnable: any non-empty ad unit id loads, and the only failure it ever reports is
     * ERROR_CODE_INVALID_REQUEST, never the real network-error or no-fill codes.
     */
    public void loadAd(AdRequest request) {
        if (destroyed)
            return;
        loading = request;
        mainHandler.post(answer);
    }

    public boolean isLoading() {
        return loading != null;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (loading != null)
            mainHandler.post(answer);
    }

    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacks(answer);
        loading = null;
        loaded = null;
        adListener = null;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null || loaded == null) {
            setMeasuredDimension(0, 0);
            return;
        }
        setMeasuredDimension(resolveSize(adSize.getWidthInPixels(getContext()), widthMeasureSpec),
                resolveSize(adSize.getHeightInPixels(getContext()), heightMeasureSpec));
    }

    /**
     * Paints a flat coloured box with a centred word, where the real AdView shows the ad it
     * fetched.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (loaded == null)
            return;
        canvas.drawColor(Color.rgb(255, 220, 120));
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getHeight() / 2f);
        String word = loaded.testDevices.isEmpty() ? "Ad" : "Test Ad";
        canvas.drawText(word, getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
    }
}
