/*
 * Hosts a banner ad inside a view that native code manages. doADSync stores the unit id and the
 * requested size. An ad is requested once both a unit id and a positive width are known, by
 * whichever of the two syncs comes last. The listener reports status codes to native code. On load
 * it measures the ad against the display, centres it in the requested area and adds it as a child.
 * A new unit id or a screen rotation replaces the AdView; activity start and stop resume and pause
 * it, and it is destroyed with the activity or in detachNative.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.support.annotation.Keep;
import android.view.Display;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

class UIAdView extends UIView
		implements App.LifecycleListener {
	String adUnitId;
	AdView adView;
	int requestWidth;
	int requestHeight;
	/**
	 * Set by each size sync, so the next layoutAdView reports status 3 to native code once.
	 */
	boolean pendingStatusReport;

	@Keep
	public static IView create(long nativePtr) {
		return new UIAdView(nativePtr);
	}

	public UIAdView(long nativePtr) {
		this.nativeHandle = nativePtr;

		// Make sure the ad view doesn't steal focus from other views
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

		recreateAdView();
		App.sActivity.addLifecycleListener(this);
		pendingStatusReport = false;
	}

	private void recreateAdView() {
		// The old view is removed and destroyed first, so there is never more than one AdView
		// child.
		destroyAdView();
		adView = new AdView(App.sActivity);
		adView.setAdSize(AdSize.aeR);
	}

	private void destroyAdView() {
		if (adView != null) {
			removeView(adView);
			adView.destroy();
			adView = null;
		}
	}

	private void layoutAdView() {
		Display display = App.sActivity.getWindowManager().getDefaultDisplay();

		// The bound is the whole display, not this view: the measured width is at most the display
		// width, and the height is not limited.
		int containerWidth = display.getWidth();
		int containerHeight = display.getHeight();

		adView.measure(
				MeasureSpec.makeMeasureSpec(containerWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(containerHeight, MeasureSpec.UNSPECIFIED));
		int adViewWidth = adView.getMeasuredWidth();
		int adViewHeight = adView.getMeasuredHeight();

		// For example, a requested width of 400 and an ad 320 wide give left = 40; an ad larger
		// than the requested area is placed at 0 and runs past it.
		int left = Math.max(0, (requestWidth - adViewWidth) / 2);
		int top = Math.max(0, (requestHeight - adViewHeight) / 2);
		int right = left + adViewWidth;
		int bottom = top + adViewHeight;

		adView.layout(left, top, right, bottom);

		if (pendingStatusReport) {
			NativeOnAdViewStatusChanged(nativeHandle, 3);
			pendingStatusReport = false;
		}
	}

	native void NativeOnAdViewStatusChanged(long nativePtr, int status);

	@Override
	public void detachNative() {
		App.sActivity.removeLifecycleListener(this);
		destroyAdView();
		super.detachNative();
	}

	@Keep
	public void doADSync(String adUnitId, boolean changeSize, int requestWidth, int requestHeight) {
		if (changeSize) {
			this.requestWidth = requestWidth;
			this.requestHeight = requestHeight;
			pendingStatusReport = true;
			// A unit id synced before the width was known gets its first request here.
			if (adUnitId == null && this.adUnitId != null && adView.getAdUnitId() == null && this.requestWidth > 0)
				requestNewAd();
		}

		if (adUnitId != null) {
			if (this.adUnitId != null) // for changing adUnitId
				recreateAdView();

			this.adUnitId = adUnitId;
			// No ad is requested until a positive width is known; the request then waits for a
			// later size sync, which makes it.
			if (this.requestWidth > 0)
				requestNewAd();
		}
	}

	@Override
	public void onScreenRotated() {
		// After rotation a fresh view is made; it is requested again only if a unit id and a width
		// are already known.
		recreateAdView();
		if (adUnitId != null && requestWidth > 0)
			requestNewAd();
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
	}

	@Override
	public void onPause() {
		// Don't do anything
	}

	@Override
	public void onResume() {
		// Don't do anything
	}

	@Override
	public void onStart() {
		if (adView != null) {
			// The ad is resumed here and paused in onStop, because onPause and onResume do
			// nothing.
			adView.resume();
		}
	}

	@Override
	public void onStop() {
		if (adView != null) {
			adView.pause();
		}
	}

	@SuppressLint("DefaultLocale")
	@Keep
	public void requestNewAd() {
		// A load already running makes this call do nothing, so repeated syncs do not stack
		// requests.
		if (adView.isLoading())
			return;
		if (adView.getAdUnitId() == null) {
			String adUnitId = this.adUnitId;
			// Debug builds always load the fixed test unit id instead of the synced one.
			if (Utils.isDebugBuild(App.sActivity)) {
				adUnitId = "ca-app-pub-3940256099942544/6300978111";
			}
			adView.setAdUnitId(adUnitId);
		}

		// Debug builds register two test devices: a fixed one and the uppercase MD5 hash of this
		// device's id.
		AdRequest request = (Utils.isDebugBuild(App.sActivity) ? new AdRequest.Builder()
				.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
				.addTestDevice(Utils.md5(Utils.getDeviceId(App.sActivity)).toUpperCase())
		: new AdRequest.Builder()).build();

		// The listener is replaced on each request; each callback reports a status code to native
		// code.
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				 NativeOnAdViewStatusChanged(nativeHandle, 0);				
			}

			@Override
			public void onAdOpened() {
				NativeOnAdViewStatusChanged(nativeHandle, 3);
				Utils.log("onAdOpened");
			}

			@Override
			public void onAdLoaded() {
				NativeOnAdViewStatusChanged(nativeHandle, 2);
				layoutAdView();

				// Only the first load adds the view; after recreateAdView the old child is gone
				// and the count is 0 again.
				if (getChildCount() == 0)
					addView(adView);
			}

			@Override
			public void onAdClosed() {
				NativeOnAdViewStatusChanged(nativeHandle, 0);				
				Utils.log("onAdClosed");
			}

			@Override
			public void onAdClicked() {
				Utils.log("onAdClicked");
			}

			@Override
			public void onAdImpression() {
				Utils.log("onAdImpression");
			}
		});

		adView.loadAd(request);
	}
}
