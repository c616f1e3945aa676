/*
 * Stand-in for the barcode-scanner library's preview frame (com.google.zxing.client.android.h,
 * under the name its callers use), which no public registry serves: one frame's luminance, as the
 * camera manager sends it, decoded for real with com.google.zxing:core.
 */
package com.google.zxing.client.android;

import android.graphics.Rect;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class h {
    private final byte[] data;
    private final int width;
    private final int height;
    private final int rotation;
    private final int rowStride;
    private final Rect framingRect;

    /**
     * data holds height rows of rowStride bytes (the last may be short); rotation is the clockwise
     * turn, in degrees, that makes the frame upright; framingRect, in upright frame pixels, is
     * where to look (null: the whole frame).
     */
    public h(byte[] data, int width, int height, int rotation, int rowStride, Rect framingRect) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.rowStride = rowStride;
        this.framingRect = framingRect;
    }

    /** The code found within the framing rect, or null. */
    Result decode() {
        boolean sideways = rotation == 90 || rotation == 270;
        int uprightWidth = sideways ? height : width;
        int uprightHeight = sideways ? width : height;
        byte[] upright = new byte[width * height];
        for (int y = 0; y < uprightHeight; y++) {
            for (int x = 0; x < uprightWidth; x++) {
                int sx, sy;
                switch (rotation) {
                    case 90: sx = y; sy = height - 1 - x; break;
                    case 180: sx = width - 1 - x; sy = height - 1 - y; break;
                    case 270: sx = width - 1 - y; sy = x; break;
                    default: sx = x; sy = y; break;
                }
                upright[y * uprightWidth + x] = data[sy * rowStride + sx];
            }
        }
        Rect area = new Rect(0, 0, uprightWidth, uprightHeight);
        if (framingRect != null && !area.intersect(framingRect))
            return null;
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(upright, uprightWidth, uprightHeight,
                area.left, area.top, area.width(), area.height(), false);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return null;
        }
    }
}
