/*
 * Draws a twelve-spoke spinner or progress ring whose state is pushed from native code through
 * doAISync and syncHourglassAI. While animating, run reposts itself every 50 ms on the main
 * looper; each time it fades every spoke by 20, lights the next spoke fully and turns the ring by
 * a speed that slows down. onDraw then paints all twelve spokes with their alphas. When not
 * animating, onDraw paints only the spokes up to the current progress. The dirty flag is set when
 * animation starts and cleared by onDraw, so run takes no step until a frame has been drawn.
 */
package com.e1c.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;

class UIActivityIndicator extends UIView implements Runnable {
	/**
	 * Shared by every instance and created by the first constructor; onDraw sets its width and
	 * color again before each line.
	 */
	static Paint indicatorPaint;

	boolean startFull;
	float progressMax = 1;
	float progress;
	int color;
	float strokeWidth;
	boolean animating;
	boolean dirty;

	/**
	 * Alpha from 0 to 255 for each spoke; spoke i lies i times 30 degrees clockwise from
	 * angleOffset, where 0 is straight up.
	 */
	int[] alphas = new int[12];
	int spinIndex;
	float angularSpeed;
	float angleOffset;

	Handler handler;

	@Keep
	public static IView create(long nativePtr) {
		return new UIActivityIndicator(nativePtr);
	}

	@Keep
	public UIActivityIndicator(long nativePtr) {
		nativeHandle = nativePtr;
		alphas[0] = 255;

		if (indicatorPaint == null) {
			indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			indicatorPaint.setStyle(Paint.Style.STROKE);
			indicatorPaint.setStrokeCap(Paint.Cap.ROUND);
		}
	}

	public void setAnimating(boolean animating) {
		this.animating = animating;
		if (animating) {
			if (handler == null) {
				handler = new Handler(Looper.getMainLooper());
			}
			else
				handler.removeCallbacks(this);

			// Removing any pending callback before posting keeps a single 50 ms chain even if
			// animation is started twice.
			handler.postDelayed(this, 50);

			this.spinIndex = 0;
			// With startFull the ring starts half a turn round, so spoke 0 points down.
			this.angleOffset = !this.startFull ? 0 : (float)Math.PI;
			// The ring turns pi/30 per tick and run takes pi/720 off each tick, so it stops
			// turning after 24 ticks.
			this.angularSpeed = (float)Math.PI / 30;
			dirty = true;
		}
		else {
			if (handler != null) {
				handler.removeCallbacks(this);
				// With handler null, a run already queued does not post itself again.
				handler = null;
			}
			this.angleOffset = !this.startFull ? 0 : (float)Math.PI;
			this.angularSpeed = 0;
			// Every spoke starts blank, so only the spokes a later progress sync lights are shown.
			for (int i = 0; i < 12; i++)
				this.alphas[i] = 0;
		}
	}

	@Keep
	public void doAISync(boolean changeStrokeWidth, float strokeWidth, boolean changeProgress, float progressCurrent, float progressTotal, boolean changeAnimating, boolean animating, boolean changeStartFull, boolean startFull, boolean changeColor, int color) {
		if (changeStrokeWidth)
			this.strokeWidth = strokeWidth;
		if (changeColor)
			this.color = color;
		if (changeStartFull)
			this.startFull = startFull;
		if (changeAnimating) {
			setAnimating(animating);
		}
		if (changeProgress) {
			this.progress = progressCurrent;
			this.progressMax = progressTotal;
			// Maps progress onto spokes 0..11, e.g. 0.5 of 1 gives (int)5.5 = 5. Progress outside
			// 0..progressMax or a zero total is held to the first or last spoke.
			if (!this.animating)
				this.alphas[Math.max(0, Math.min(11, (int)(this.progress * 11 / this.progressMax)))] = 255;
			else {
				// While animating, progress only matters at or below zero, where it relights spoke
				// 0.
				if (this.progress <= 0)
					this.alphas[0] = 255;
			}
		}

		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float length = Math.min(viewWidth, viewHeight) - strokeWidth;
		float innerRadius = length / 4;
		float outerRadius = length / 2;
		float cx = viewWidth / 2.0f;
		float cy = viewHeight / 2.0f;
		// For example, progress 0.5 of 1 gives 5 + 1 = 6 spokes; a negative progress gives a count
		// of zero or less, and nothing is drawn.
		int max = !animating ? Math.min(11, (int)(progress * 11 / progressMax)) + 1 : 12;

		indicatorPaint.setStrokeWidth(strokeWidth);

		for (int i = 0; i < max; i++) {
			float angleRad = angleOffset + i * ((float)Math.PI / 6);
			// The spoke's alpha replaces the top byte, and the low 24 RGB bits of the stored color
			// are kept.
			color = (alphas[i] << 24) + (color & 0x00FFFFFF);
			indicatorPaint.setColor(color);
			canvas.drawLine(cx + (float)Math.sin(angleRad) * innerRadius, cy - (float)Math.cos(angleRad) * innerRadius,
					cx + (float)Math.sin(angleRad) * outerRadius, cy - (float)Math.cos(angleRad) * outerRadius, indicatorPaint);
		}
		dirty = false;
	}

	@Override
	public void removeFromParent() {
		super.removeFromParent();
		// Stops the repeating callbacks once the view leaves its parent.
		setAnimating(false);
	}

	@Override
	public void run() {
		if (!dirty) {
			for (int i = 0; i < 12; i++)
				this.alphas[i] = Math.max(0, this.alphas[i] - 20);

			this.alphas[this.spinIndex] = 255;

			// After spoke 11 the index wraps back to 0.
			this.spinIndex = (this.spinIndex + 1) % 12;
			this.angleOffset += this.angularSpeed;
			this.angularSpeed = Math.max(0, this.angularSpeed - (float)Math.PI / 720);

			postInvalidate();
		}

		// Reposts even when the step was skipped, so the chain keeps running until
		// setAnimating(false) clears handler.
		if (handler != null)
			handler.postDelayed(this, 50);
	}

	@Keep
	public void syncHourglassAI(boolean changeAnimating, boolean animating) {
		if (changeAnimating)
			setAnimating(animating);

		invalidate();
	}
}
