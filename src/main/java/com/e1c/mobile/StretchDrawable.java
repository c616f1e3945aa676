/*
 * Draws a bitmap or nine-patch into a box of a given size according to a numeric stretch mode,
 * with an optional color filter and a border offset. setRect and setNinePatchChunk set up a crop
 * and a stretch chunk that setBitmap applies when it builds the source: a NinePatch when a chunk
 * exists, otherwise the cropped bitmap. draw computes a placement rectangle from the source size
 * and mode. It then tiles, draws the nine-patch, or draws the bitmap directly or through a cached
 * scaled or cropped copy.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StretchDrawable {
    /**
     * Shared by every instance; each draw call overwrites both.
     */
    static Rect destRect = new Rect();
    static Paint paint = new Paint();
    /**
     * Chunk built by setNinePatchChunk; when non-null, setBitmap wraps the bitmap in a NinePatch.
     */
    ByteBuffer patchData;
    /**
     * Crop applied by setBitmap, so it must be set before setBitmap to take effect.
     */
    Rect padding;
    /**
     * Scaled or cropped copy of a plain bitmap, reused across draws while its size matches;
     * setBitmap drops it.
     */
    Bitmap scaledCache;
    boolean isPlainBitmap = false;
    /**
     * A Bitmap or a NinePatch, as isPlainBitmap tells; null makes draw do nothing.
     */
    Object source = null;
    int sourceWidth = 0;
    int sourceHeight = 0;

    static {
        paint.setDither(false);
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.FILL);
    }

    public void draw(Canvas canvas, int rectWidth, int rectHeight, int stretchMode, PorterDuffColorFilter colorFilter, int borderWidth) {
        if (this.source == null) {
            return;
        }
        double dRectWidth = rectWidth;
        double dRectHeight = rectHeight;
        // Each mode places destRect in a rectWidth by rectHeight box at the origin: 0 stretches to
        // the box; 1 fits and 2 covers, both keeping the aspect ratio and centered; 3 to 11 keep
        // the source size, centered or aligned to an edge or corner; 13 covers aligned to the
        // bottom. Mode 12 is handled below.
        switch (stretchMode) {
            case 0:
                destRect.set(0, 0, rectWidth, rectHeight);
                break;
            case 1:
                // Example: a 200x100 source in a 400x400 box gives scale min(2, 4) = 2, so 400x200
                // at left 0, top 100, right 400, bottom 300.
                double sc1 = Math.min(dRectWidth / this.sourceWidth, dRectHeight / this.sourceHeight);
                double scaledWidth1 = this.sourceWidth * sc1;
                double scaledHeight1 = this.sourceHeight * sc1;
                destRect.left = (int) Math.round((dRectWidth - scaledWidth1) / 2.0d);
                destRect.top = (int) Math.round((dRectHeight - scaledHeight1) / 2.0d);
                destRect.right = (int) Math.round((dRectWidth + scaledWidth1) / 2.0d);
                destRect.bottom = (int) Math.round((dRectHeight + scaledHeight1) / 2.0d);
                break;
            case 2:
                // The larger scale makes the image cover the box, with the overflow split evenly,
                // so left and top can be negative.
                double sc2 = Math.max(dRectWidth / this.sourceWidth, dRectHeight / this.sourceHeight);
                double scaledWidth2 = this.sourceWidth * sc2;
                double scaledHeight2 = this.sourceHeight * sc2;
                destRect.left = (int) Math.round((dRectWidth - scaledWidth2) / 2.0d);
                destRect.top = (int) Math.round((dRectHeight - scaledHeight2) / 2.0d);
                destRect.right = (int) Math.round((dRectWidth + scaledWidth2) / 2.0d);
                destRect.bottom = (int) Math.round((dRectHeight + scaledHeight2) / 2.0d);
                break;
            case 3:
                // Odd differences round up: a 101 wide box and a 100 wide source give left =
                // round(0.5) = 1.
                destRect.left = (int) Math.round((dRectWidth - this.sourceWidth) / 2.0d);
                destRect.top = (int) Math.round((dRectHeight - this.sourceHeight) / 2.0d);
                destRect.right = destRect.left + this.sourceWidth;
                destRect.bottom = destRect.top + this.sourceHeight;
                break;
            case 4:
                destRect.left = (int) Math.round((dRectWidth - this.sourceWidth) / 2.0d);
                destRect.top = 0;
                destRect.right = destRect.left + this.sourceWidth;
                destRect.bottom = this.sourceHeight;
                break;
            case 5:
                destRect.left = (int) Math.round((dRectWidth - this.sourceWidth) / 2.0d);
                destRect.top = rectHeight - this.sourceHeight;
                destRect.right = destRect.left + this.sourceWidth;
                destRect.bottom = rectHeight;
                break;
            case 6:
                destRect.left = 0;
                destRect.top = (int) Math.round((dRectHeight - this.sourceHeight) / 2.0d);
                destRect.right = this.sourceWidth;
                destRect.bottom = destRect.top + this.sourceHeight;
                break;
            case 7:
                destRect.left = rectWidth - this.sourceWidth;
                destRect.top = (int) Math.round((dRectHeight - this.sourceHeight) / 2.0d);
                destRect.right = rectWidth;
                destRect.bottom = destRect.top + this.sourceHeight;
                break;
            case 8:
                destRect.set(0, 0, this.sourceWidth, this.sourceHeight);
                break;
            case 9:
                destRect.set(rectWidth - this.sourceWidth, 0, rectWidth, this.sourceHeight);
                break;
            case 10:
                destRect.set(0, rectHeight - this.sourceHeight, this.sourceWidth, rectHeight);
                break;
            case 11:
                destRect.set(rectWidth - this.sourceWidth, rectHeight - this.sourceHeight, rectWidth, rectHeight);
                break;
            case 13:
                // Same cover scale as mode 2, but the bottom edge is pinned to the box, so all
                // vertical overflow lies above the top.
                double sc3 = Math.max(dRectWidth / this.sourceWidth, dRectHeight / this.sourceHeight);
                double scaledWidth3 = this.sourceWidth * sc3;
                double scaledHeight3 = this.sourceHeight * sc3;
                destRect.left = (int) Math.round((dRectWidth - scaledWidth3) / 2.0d);
                destRect.right = (int) Math.round((dRectWidth + scaledWidth3) / 2.0d);
                destRect.bottom = rectHeight;
                destRect.top = (int) Math.round(dRectHeight - scaledHeight3);
                break;
        }
        // The shared paint is passed to drawBitmap, or set on the nine-patch, only when a color
        // filter is given; otherwise drawing uses no paint.
        Paint p = null;
        if (colorFilter != null) {
            paint.setColorFilter(colorFilter);
            if (this.isPlainBitmap) {
                paint.setFilterBitmap(true);
            } else {
                paint.setFilterBitmap(false);
                ((NinePatch) this.source).setPaint(paint);
            }
            p = paint;
        } else if (!this.isPlainBitmap) {
            ((NinePatch) this.source).setPaint(null);
        }
        // Mode 12 tiles the source over the whole rectangle
        if (stretchMode == 12) {
            // Tiles start at borderWidth and step by the source size until past the box, so the
            // last row and column can run over its edge. Example: a 100 wide box, a 30 wide source
            // and border 0 place tiles at x = 0, 30, 60 and 90, the last ending at 120.
            int y = borderWidth;
            while (y < rectHeight + borderWidth) {
                int x = borderWidth;
                while (x < rectWidth + borderWidth) {
                    destRect.set(x, y, x + this.sourceWidth, y + this.sourceHeight);
                    if (this.isPlainBitmap) {
                        canvas.drawBitmap((Bitmap) this.source, null, destRect, p);
                    } else {
                        ((NinePatch) this.source).draw(canvas, destRect);
                    }
                    x += this.sourceWidth;
                }
                y += this.sourceHeight;
            }
            return;
        }
        // Nothing is drawn when the rectangle has no area, such as a zero box in mode 0 or 1.
        if (!destRect.isEmpty()) {
            // Placement is computed from the origin and shifted by the border only here.
            destRect.offset(borderWidth, borderWidth);
            if (this.isPlainBitmap) {
                int destWidth = destRect.width();
                int destHeight = destRect.height();
                // Equal sizes mean no scaling is needed, as in modes 3 to 11 or with a scale of
                // exactly 1.
                if (this.sourceWidth == destWidth && this.sourceHeight == destHeight) {
                    // Drawn directly when at least one dimension fits the box; a cropped copy is
                    // made only when both overflow.
                    if (destWidth <= rectWidth || destHeight <= rectHeight) {
                        canvas.drawBitmap((Bitmap) this.source, destRect.left, destRect.top, p);
                        return;
                    }
                    // Only the visible part of an oversized bitmap is cached and drawn
                    int offsetX = destRect.left < 0 ? 0 : destRect.left;
                    int offsetY = destRect.top < 0 ? 0 : destRect.top;
                    // The cache is matched only by its size, so it is rebuilt whenever the visible
                    // area changes size.
                    if (this.scaledCache != null && (this.scaledCache.getWidth() != rectWidth - offsetX || this.scaledCache.getHeight() != rectHeight - offsetY)) {
                        this.scaledCache = null;
                        System.gc();
                    }
                    try {
                        if (this.scaledCache == null) {
                            this.scaledCache = Bitmap.createBitmap((Bitmap) this.source, offsetX - destRect.left, offsetY - destRect.top, rectWidth - offsetX, rectHeight - offsetY);
                        }
                        canvas.drawBitmap(this.scaledCache, offsetX, offsetY, p);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                // The filtered scaled copy is rebuilt only when the destination size changes, so
                // repeated draws at one size scale only once.
                if (this.scaledCache != null && (this.scaledCache.getWidth() != destWidth || this.scaledCache.getHeight() != destHeight)) {
                    this.scaledCache = null;
                    System.gc();
                }
                try {
                    if (this.scaledCache == null) {
                        this.scaledCache = Bitmap.createScaledBitmap((Bitmap) this.source, destWidth, destHeight, true);
                    }
                    canvas.drawBitmap(this.scaledCache, destRect.left, destRect.top, p);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            ((NinePatch) this.source).draw(canvas, destRect);
        }
    }

    /**
     * setRect and setNinePatchChunk must come before this call, since the crop and chunk are read
     * only here.
     */
    public void setBitmap(Bitmap bitmap) {
        this.scaledCache = null;
        System.gc();
        if (bitmap != null) {
            // Crops only when padding differs from the whole bitmap, comparing right and bottom
            // with the bitmap's width and height. Example: padding 2, 2, 34, 34 on a 36x36 bitmap
            // yields a 32x32 source.
            if (this.padding != null && (this.padding.left != 0 || this.padding.top != 0 || this.padding.right != bitmap.getWidth() || this.padding.bottom != bitmap.getHeight())) {
                bitmap = Bitmap.createBitmap(bitmap, this.padding.left, this.padding.top, this.padding.width(), this.padding.height());
            }
            if (this.patchData != null) {
                this.source = new NinePatch(bitmap, this.patchData.array(), null);
                this.isPlainBitmap = false;
            } else {
                this.source = bitmap;
                this.isPlainBitmap = true;
            }
            // Sizes come from the cropped bitmap and drive every stretch mode.
            this.sourceWidth = bitmap.getWidth();
            this.sourceHeight = bitmap.getHeight();
            return;
        }
        // A null bitmap leaves sourceWidth, sourceHeight and isPlainBitmap unchanged; draw
        // returns early while source is null.
        this.source = bitmap;
    }

    // Builds a nine-patch chunk with one horizontal and one vertical stretch region
    public void setNinePatchChunk(int left, int top, int right, int bottom) {
        // The first call writes the whole 84-byte chunk: four single bytes, seven zero ints, the
        // four bounds and nine ints of 1.
        if (this.patchData == null) {
            this.patchData = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder());
            this.patchData.put((byte) 1);
            this.patchData.put((byte) 2);
            this.patchData.put((byte) 2);
            this.patchData.put((byte) 9);
            this.patchData.putInt(0);
            this.patchData.putInt(0);
            this.patchData.putInt(0);
            this.patchData.putInt(0);
            this.patchData.putInt(0);
            this.patchData.putInt(0);
            this.patchData.putInt(0);
            // Bounds go in left, right, top, bottom order, horizontal pair first.
            this.patchData.putInt(left);
            this.patchData.putInt(right);
            this.patchData.putInt(top);
            this.patchData.putInt(bottom);
            for (int i = 0; i < 9; i++) {
                this.patchData.putInt(1);
            }
            return;
        }
        // Later calls overwrite only the bounds in place; they start at byte 32, after the four
        // bytes and seven ints written first.
        this.patchData.putInt(32, left);
        this.patchData.putInt(36, right);
        this.patchData.putInt(40, top);
        this.patchData.putInt(44, bottom);
    }

    /**
     * Stored for the next setBitmap; the crop size there is right - left by bottom - top.
     */
    public void setRect(int left, int top, int right, int bottom) {
        this.padding = new Rect(left, top, right, bottom);
    }
}
