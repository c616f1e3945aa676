/*
 * Draws UIView and its subclasses into bitmaps with native graphics and checks pixels: how each
 * contentMode places a 50x50 striped image in a 200x100 view, how a StretchDrawable's source rect
 * and nine-patch borders change that, how UIActivityIndicator fades and turns its spokes as the
 * main looper advances, and how UIText hands its drawing to the engine through NativeOnDraw with a
 * GraphicsImpl. Each test starts with recorded calls cleared and App.sActivity set to a built
 * activity, which tearDown clears.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UIViewTest {
	static final int R = Color.RED, B = Color.BLUE, G = Color.GREEN;
	Bitmap img;
	List<float[]> lines = new ArrayList<>();

	@Before
	public void setUp() {
		Engine.reset();
		App.sActivity = Robolectric.buildActivity(App.class).get();
		// 50x50: rows 0-9 red, 10-39 blue, 40-49 green
		img = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
		img.eraseColor(B);
		for (int x = 0; x < 50; x++)
			for (int y = 0; y < 10; y++) {
				img.setPixel(x, y, R);
				img.setPixel(x, 49 - y, G);
			}
	}

	@After
	public void tearDown() {
		App.sActivity = null;
	}

	/**
	 * Lays the view out at w by h and draws it into a fresh transparent bitmap, so untouched
	 * pixels read 0.
	 */
	static Bitmap draw(UIView v, int w, int h) {
		v.layout(0, 0, w, h);
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(out));
		return out;
	}

	/**
	 * d is assigned before setContentImage so that a configured StretchDrawable takes the image.
	 */
	Bitmap content(int mode, StretchDrawable d) {
		UIView v = (UIView) UIView.create(1);
		v.contentImage = d;
		v.setContentImage(img);
		v.contentMode = mode;
		return draw(v, 200, 100);
	}

	/**
	 * Counts pixels with nonzero alpha, the area the image covered.
	 */
	static int opaque(Bitmap b) {
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		int n = 0;
		for (int c : px)
			if (Color.alpha(c) != 0)
				n++;
		return n;
	}

	/**
	 * Checks x, y, colour triples; the message names the failing point.
	 */
	static void pixels(Bitmap b, int... xyc) {
		for (int i = 0; i < xyc.length; i += 3)
			assertEquals("at " + xyc[i] + "," + xyc[i + 1], xyc[i + 2], b.getPixel(xyc[i], xyc[i + 1]));
	}

	@Test
	public void contentImageStretchModes() {
		Bitmap b = content(1, null);
		// Mode 1 fits the image inside, scaled by 2 to 100x100 and centred at x 50 to 149: 10000
		// opaque pixels with transparent sides.
		assertEquals(10000, opaque(b));
		pixels(b, 50, 0, R, 49, 50, 0, 100, 50, B, 149, 99, G, 150, 50, 0);
		b = content(0, null);
		// Mode 0 stretches to the whole 200x100: red rows double to 0-19 and green to 80-99.
		assertEquals(20000, opaque(b));
		pixels(b, 0, 15, R, 199, 50, B, 100, 85, G);
		// Mode 2 fills: scaled by 4 to 200x200 and centred, the visible rows map to source rows 12
		// to 37, all blue.
		pixels(content(2, null), 100, 0, B, 100, 99, B);
		// Mode 13 also scales by 4 but keeps the bottom edge: y 70 maps to source row 42 (green),
		// y 50 to row 37 (blue).
		pixels(content(13, null), 100, 50, B, 100, 70, G);
		// Top-left corners for modes 3 to 11 at natural size, as x,y pairs from index 2m-6: mode 3
		// is centred at ((200-50)/2, (100-50)/2) = (75, 25); mode 11 sits bottom right at (150,
		// 50).
		int[] at = {75, 25, 75, 0, 75, 50, 0, 25, 150, 25, 0, 0, 150, 0, 0, 50, 150, 50};
		for (int m = 3; m <= 11; m++) {
			b = content(m, null);
			int x = at[2 * m - 6], y = at[2 * m - 5];
			assertEquals(2500, opaque(b));
			pixels(b, x, y, R, x + 49, y + 49, G);
		}
		b = content(12, null);
		// Mode 12 tiles from the origin: (150,5) and (60,55) fall on source (0,5) and (10,5), red;
		// (199,99) on (49,49), green.
		assertEquals(20000, opaque(b));
		pixels(b, 150, 5, R, 60, 55, R, 199, 99, G);

		StretchDrawable d = new StretchDrawable();
		d.setRect(0, 10, 50, 40);
		// With source rows 10 to 40 and the unscaled top-left mode, only the 50x30 blue band is
		// drawn: 1500 pixels.
		b = content(8, d);
		assertEquals(1500, opaque(b));
		pixels(b, 0, 0, B, 49, 29, B);
		d = new StretchDrawable();
		d.setNinePatchChunk(10, 10, 40, 40);
		// The 10-pixel nine-patch borders keep their size while the middle stretches, so red ends
		// at row 9 rather than 19 as in plain mode 0, and green begins at row 90.
		pixels(content(0, d), 100, 9, R, 100, 15, B, 100, 85, B, 100, 95, G);
		// a color filter applies to that draw only
		d.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)), 200, 100, 0, new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN), 0);
		// A fresh view sharing d draws without that filter.
		UIView v = (UIView) UIView.create(1);
		v.contentImage = d;
		pixels(draw(v, 200, 100), 100, 9, R, 100, 15, B);
	}

	/**
	 * Draws v on a canvas that records each drawLine's start point and paint alpha instead of
	 * drawing, and returns the first line's angle about the centre (50,50), clockwise from
	 * straight up: a start at (50,0) gives 0, one at (100,50) gives PI/2.
	 */
	float angle(UIView v) {
		lines.clear();
		v.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
				lines.add(new float[] {x0, y0, Color.alpha(p.getColor())});
			}
		});
		return (float) Math.atan2(lines.get(0)[0] - 50, 50 - lines.get(0)[1]);
	}

	/**
	 * Spokes from the last angle() call drawn with nonzero alpha.
	 */
	int visible() {
		int n = 0;
		for (float[] l : lines)
			if (l[2] > 0)
				n++;
		return n;
	}

	/**
	 * Advances the main looper by n steps of 50 ms, each counted as one animation tick here.
	 */
	static void tick(int n) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50L * n));
	}

	@Test
	public void activityIndicator() {
		UIView parent = (UIView) UIView.create(1);
		UIActivityIndicator ai = (UIActivityIndicator) UIActivityIndicator.create(2);
		parent.addView(ai);
		ai.layout(0, 0, 100, 100);
		ai.doAISync(true, 4, true, 0.5f, 1, false, false, false, false, true, 0xFF0000);
		angle(ai);
		// Six spokes; only the first and last are opaque.
		assertEquals(6, lines.size());
		for (int i = 0; i < 6; i++)
			assertEquals(i == 0 || i == 5 ? 255 : 0, lines.get(i)[2], 0);

		ai.doAISync(false, 0, false, 0, 0, true, true, false, false, false, 0);
		angle(ai);
		// One tick turns the spokes by PI/30, the first of the 24 turning ticks counted below.
		tick(1);
		assertEquals(Math.PI / 30, angle(ai), 1e-4);
		assertEquals(12, lines.size());
		for (int i = 0; i < 30; i++) {
			tick(1);
			angle(ai);
		}
		// speed falls by PI/720 a tick: 24 turning ticks sum to 5*PI/12
		assertEquals(5 * Math.PI / 12, angle(ai), 1e-3);

		ai.syncHourglassAI(true, false);
		tick(3);
		// syncHourglassAI(true, false) leaves the indicator unturned, with every spoke
		// transparent.
		assertEquals(0, angle(ai), 0);
		assertEquals(0, visible());

		ai.syncHourglassAI(true, true);
		angle(ai);
		tick(1);
		angle(ai);
		// With the second flag true, one tick makes one spoke visible.
		assertEquals(1, visible());
		ai.removeFromParent();
		assertEquals(0, parent.getChildCount());
		tick(3);
		angle(ai);
		// Once removed from its parent, ticks leave no spoke visible.
		assertEquals(0, visible());

		// progress past the total, or a zero total, shows the last spoke
		ai.doAISync(false, 0, true, 3, 1, true, false, false, false, false, 0);
		angle(ai);
		assertEquals(12, lines.size());
		ai.doAISync(false, 0, true, 1, 0, false, false, false, false, false, 0);
		// A zero total also leaves the last spoke fully opaque.
		assertEquals(255, ai.alphas[11]);

		// an indicator that only the hourglass sync configures
		UIActivityIndicator.indicatorPaint = null;
		ai = (UIActivityIndicator) UIActivityIndicator.create(3);
		ai.layout(0, 0, 100, 100);
		ai.syncHourglassAI(true, true);
		tick(1);
		angle(ai);
		// One spoke shows after a tick although doAISync was never called.
		assertEquals(1, visible());
	}

	@Test
	public void textDrawsThroughEngine() {
		draw((UIView) UIText.create(7), 120, 40);
		List<Engine.Call> calls = Engine.calls("NativeOnDraw");
		assertEquals(1, calls.size());
		assertEquals(7L, calls.get(0).arg(0));
		// Arguments are handle, graphics object, width and height.
		assertEquals(120, calls.get(0).arg(2));
		assertEquals(40, calls.get(0).arg(3));
		GraphicsImpl g = (GraphicsImpl) calls.get(0).arg(1);
		// The canvas is detached once the draw returns.
		assertNull(g.canvas);
		Canvas c = new Canvas();
		// fromCanvas returns that same object and binds it to the new canvas.
		assertSame(g, GraphicsImpl.fromCanvas(c));
		assertSame(c, g.canvas);
		g.free();
		GraphicsImpl.cleanup();
		// After free() and cleanup() that object is no longer handed out, so fromCanvas gives a
		// new one.
		assertNotSame(g, GraphicsImpl.fromCanvas(c));
	}
}
