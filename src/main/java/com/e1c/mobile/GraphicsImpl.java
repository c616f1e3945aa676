package com.e1c.mobile;

import android.graphics.Canvas;
import android.support.annotation.Keep;

import java.util.ArrayList;

/**
 * The object the engine draws through during one NativeOnDraw. Freed ones are kept for reuse.
 */
class GraphicsImpl {
	private static final ArrayList<GraphicsImpl> pool = new ArrayList<GraphicsImpl>();

	@Keep
	Canvas canvas;

	static GraphicsImpl fromCanvas(Canvas canvas) {
		GraphicsImpl graphics;
		synchronized (pool) {
			// Reuses the most recently freed object. The lock allows calls from any thread.
			graphics = pool.isEmpty() ? new GraphicsImpl() : pool.remove(pool.size() - 1);
		}
		graphics.canvas = canvas;
		return graphics;
	}

	void free() {
		// The canvas is dropped so a pooled object does not keep it alive. A freed object may be
		// handed out again, so callers must not touch it afterwards.
		canvas = null;
		synchronized (pool) {
			pool.add(this);
		}
	}

	static void cleanup() {
		synchronized (pool) {
			pool.clear();
		}
	}
}
