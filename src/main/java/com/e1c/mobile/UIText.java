/*
 * Draws a text view that native code manages. When a textRenderer is set, it draws within the view
 * size minus padding on each side; otherwise native code paints through a wrapped canvas.
 */
package com.e1c.mobile;

import android.graphics.Canvas;
import android.support.annotation.Keep;

class UIText extends UIView {

	public UIText() {
	}
	
	@Keep
	public static IView create(long nativePtr) {
		UIView view = new UIText();
		// The shared UIView layer settings apply to each new instance only when useLayer is on.
		if (UIView.useLayer)
			view.setLayerType(UIView.layerType, UIView.layerPaint);
		view.nativeHandle = nativePtr;
		return view;
	}
	
	public static native void NativeOnDraw(long nativePtr, GraphicsImpl graphics, int width, int height);

	@Override
	public void onDraw(Canvas canvas) {
		if (textRenderer != null) {
			textRenderer.draw(canvas, getWidth() - 2 * padding, getHeight() - 2 * padding, textStyle, textOptions, padding);
		}
		else {
			GraphicsImpl graphics = GraphicsImpl.fromCanvas(canvas);
			NativeOnDraw(nativeHandle, graphics, getWidth(), getHeight());
			// The wrapper is freed as soon as the native draw returns.
			graphics.free();
		}
	}
}
