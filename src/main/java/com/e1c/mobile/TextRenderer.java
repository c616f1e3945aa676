package com.e1c.mobile;

import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Draws text in Java instead of the engine. textOptions: 1 centres the lines, 2 aligns them to
 * the opposite side.
 */
class TextRenderer {
	CharSequence text;

	void draw(Canvas canvas, int width, int height, TextPaint textStyle, int textOptions, int padding) {
		// With no text or an empty area nothing is drawn.
		if (text == null || width <= 0 || height <= 0)
			return;
		// When both bits are set, bit 1 wins and the lines are centred.
		Layout.Alignment alignment = (textOptions & 1) != 0 ? Layout.Alignment.ALIGN_CENTER
				: (textOptions & 2) != 0 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
		// Wraps at width, with line spacing 1 and no extra spacing or font padding.
		StaticLayout layout = new StaticLayout(text, textStyle, width, alignment, 1, 0, false);
		canvas.save();
		// The clip is in the shifted coordinates, so it covers padding to padding + width across
		// and padding to padding + height down.
		canvas.translate(padding, padding);
		canvas.clipRect(0, 0, width, height);
		layout.draw(canvas);
		canvas.restore();
	}
}
