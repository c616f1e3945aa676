package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.annotation.Keep;
import android.text.TextPaint;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Base of the engine's views. The engine places the children itself; only the root view lays out
 * its child, at the root's full size.
 */
public class UIView extends ViewGroup implements IView {
	/**
	 * Set by initialize, which must run before create, because create reads them.
	 */
	static boolean softwareRendering;
	static boolean useLayer;
	static int layerType;
	static Paint layerPaint;

	long nativeHandle;
	/**
	 * Stretch mode of the content image, numbered as in StretchDrawable.
	 */
	int contentMode;
	boolean isRoot;
	StretchDrawable contentImage;

	int padding;
	TextRenderer textRenderer;
	TextPaint textStyle;
	int textOptions;

	int viewWidth;
	int viewHeight;

	public UIView() {
		// Requires App.sActivity to be set; views are built on that activity.
		super(App.sActivity);
		// A ViewGroup skips onDraw by default; the content image needs it.
		setWillNotDraw(false);
	}

	@Keep
	public static IView create(long nativePtr) {
		UIView view = new UIView();
		// Only on hardware-drawn systems before API 18.
		if (useLayer)
			view.setLayerType(layerType, layerPaint);
		view.nativeHandle = nativePtr;
		return view;
	}

	static void initialize() {
		// Hardware acceleration exists from API 11; older systems draw in software.
		softwareRendering = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
		// Before API 18 a hardware canvas lacks some operations the engine draws with, so views
		// then draw into a software layer.
		useLayer = !softwareRendering && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;
		layerType = View.LAYER_TYPE_SOFTWARE;
		// Filtering smooths the software layer when it is drawn scaled.
		layerPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	}

	/**
	 * Sets the image drawn behind the children in contentMode; null removes it.
	 */
	@Keep
	public void setContentImage(Bitmap bitmap) {
		if (contentImage == null)
			contentImage = new StretchDrawable();
		contentImage.setBitmap(bitmap);
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (contentImage != null)
			contentImage.draw(canvas, getWidth(), getHeight(), contentMode, null, 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The size is recorded on every layout, for root and non-root views alike.
		viewWidth = r - l;
		viewHeight = b - t;
		if (isRoot) {
			// Non-root views keep their children where the engine placed them.
			for (int i = 0; i < getChildCount(); i++)
				getChildAt(i).layout(0, 0, viewWidth, viewHeight);
		}
	}

	@Keep
	public void removeFromParent() {
		ViewParent parent = getParent();
		// A view without a parent is left as it is.
		if (parent instanceof ViewGroup)
			((ViewGroup) parent).removeView(this);
	}

	/**
	 * The engine lets go of the view; no call reaches the engine for it afterwards.
	 */
	@Keep
	public void detachNative() {
		nativeHandle = 0;
	}

	@Override
	public ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback) {
		return App.sActivity.startActionModeForView(originalView, callback);
	}

	@Override
	public ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback, int type) {
		// The type argument is not passed on; both overloads start the same kind of mode.
		return App.sActivity.startActionModeForView(originalView, callback);
	}
}
