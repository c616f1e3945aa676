/*
 * Sizes a camera preview texture view to a supported preview size chosen for the view's aspect
 * ratio. setSizes stores the supported sizes, clears any earlier choice and registers the view as
 * its own texture listener. When the texture becomes available or is resized, updateSize chooses a
 * size, fits it into the view, requests layout and calls cameraImpl.onPreviewSizeChanged. The
 * choice is kept until setSizes or texture destruction clears it, and onMeasure reports the fitted
 * size while one exists.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint({"NewApi", "ViewConstructor"})
public class PreviewTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private CameraNewImpl cameraImpl;

    // Short side in x, long side in y; non-null means sizing is done and updateSize returns at
    // once.
    private Point fittedSize;
    private Size previewSize;

    // Last size passed to updateSize, reused by prepare.
    private int viewHeight;
    private int viewWidth;

    // Must be set through setSizes before the texture becomes available; choosePreviewSize
    // iterates it, so a null array throws NullPointerException.
    private Size[] supportedSizes;

    public PreviewTextureView(Context context, CameraNewImpl _cameraImpl) {
        super(context);
        this.cameraImpl = _cameraImpl;
    }

    // Chooses and fits a size only once per reset; setSizes and onSurfaceTextureDestroyed clear
    // fittedSize to allow it again.
    void updateSize(int _width, int _height) {
        if (this.fittedSize != null) {
            return;
        }
        this.viewWidth = _width;
        this.viewHeight = _height;
        this.previewSize = this.choosePreviewSize(supportedSizes, _width, _height);
        this.fittedSize = this.computeFittedSize(this.previewSize, _width, _height);
        this.requestLayout();
        this.cameraImpl.onPreviewSizeChanged();
    }

    // Scales the preview, turned to the view's orientation, by the smaller scale factor, then
    // returns the short side in x and the long side in y. Example: 1280x720 in 1920x1080 is not
    // turned, both scales are 1.5, giving 1920x1080, returned as x=1080, y=1920.
    Point computeFittedSize(Size _previewSize, int _width, int _height) {
        float scale;
        float turnedWidth;
        float turnedHeight;
        if ((_previewSize.getHeight() < _previewSize.getWidth() && _height > _width) || (_previewSize.getHeight() > _previewSize.getWidth() && _height < _width)) {
            turnedWidth = _previewSize.getHeight();
            turnedHeight = _previewSize.getWidth();
        } else {
            turnedWidth = _previewSize.getWidth();
            turnedHeight = _previewSize.getHeight();
        }
        scale = _height / turnedHeight;
        float widthScale = _width / turnedWidth;
        if (!(scale < widthScale)) {
            scale = widthScale;
        }
        float finalHeight = turnedHeight * scale;
        float finalWidth = turnedWidth * scale;

        Point size = new Point();
        if (finalHeight < finalWidth) {
            size.x = (int) finalHeight;
            size.y = (int) finalWidth;
        } else {
            size.x = (int) finalWidth;
            size.y = (int) finalHeight;
        }
        return size;

    }

    // Picks the size whose short/long side ratio is closest to the view's,
    // preferring the smallest one that still covers the view.
    Size choosePreviewSize(Size[] _sizes, int _width, int _height) {
        List<Size> coveringSizes = new ArrayList<>();
        List<Size> otherSizes = new ArrayList<>();

        float minDiff = Float.MAX_VALUE;
        // Target in portrait form: short side as width, long side as height.
        float emulatedWidth = _height;
        float emulatedHeight = _width;
        boolean isPortrait = _width < _height;

        if (isPortrait) {
            emulatedWidth = _width;
            emulatedHeight = _height;
        }

        float goalRatio = emulatedWidth  / emulatedHeight;

        for (Size supportedSize : _sizes) {
            // Sizes over 1920x1080 in either dimension take no part in finding the best ratio.
            if (supportedSize.getWidth() > 1920 || supportedSize.getHeight() > 1080) {
                continue;
            }
            float ratioSize = supportedSize.getWidth() < supportedSize.getHeight() ?
                    (float)supportedSize.getWidth() / (float)supportedSize.getHeight() :
                    (float)supportedSize.getHeight() / (float)supportedSize.getWidth();

            float diff = Math.abs(goalRatio - ratioSize);
            if (diff < minDiff) {
                minDiff = diff;
            }
        }

        // This pass does not skip sizes over 1920x1080, so an oversized size with the best ratio
        // can still be picked.
        for (Size supportedSize : _sizes) {
            boolean isPortraitOfItem = supportedSize.getWidth() < supportedSize.getHeight();
            float ratioSize = isPortraitOfItem ?
                    (float)supportedSize.getWidth() / (float)supportedSize.getHeight() :
                    (float)supportedSize.getHeight() / (float)supportedSize.getWidth();
            float curDiff = Math.abs(goalRatio - ratioSize);

            // Exact float equality holds because each ratio is computed the same way as in the
            // first pass.
            if (curDiff == minDiff) {
                boolean isUniformOrientation = isPortrait == isPortraitOfItem;
                // A size covers the view if it is at least as large in the same orientation, or if
                // its swapped sides cover it in either orientation. Example: a portrait 1080x1920
                // view and a 1920x1080 size fail the first test but pass the second.
                if ((isUniformOrientation && (supportedSize.getWidth() >= _width && supportedSize.getHeight() >= _height)) ||
                        (supportedSize.getWidth() >= _height && supportedSize.getHeight() >= _width)) {
                    coveringSizes.add(supportedSize);
                } else {
                    otherSizes.add(supportedSize);
                }
            }
        }

        // The covering size that is the minimum under CameraNewImpl.SizeComparator wins; without
        // any, the maximum of the others.
        if (coveringSizes.size() > 0) {
            return Collections.min(coveringSizes, new CameraNewImpl.SizeComparator());
        } else if (otherSizes.size() > 0) {
            return Collections.max(otherSizes, new CameraNewImpl.SizeComparator());
        } else {
            // Reached when every size exceeds the cap, so minDiff stays at Float.MAX_VALUE and
            // nothing matched, or when the array is empty, where _sizes[0] throws
            // ArrayIndexOutOfBoundsException.
            for (Size supportedSize : _sizes) {
                if (supportedSize.getWidth() > 1920 || supportedSize.getHeight() > 1080) {
                    continue;
                }
                return supportedSize;
            }
            return _sizes[0];
        }
    }

    // Null until updateSize runs, and again after setSizes or onSurfaceTextureDestroyed.
    public Size getPreviewSize() {
        return this.previewSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Before fitting, the view takes the full spec sizes.
        int width = fittedSize == null ?
            MeasureSpec.getSize(widthMeasureSpec) :
            fittedSize.x;
        int height = fittedSize == null ?
                MeasureSpec.getSize(heightMeasureSpec) :
                fittedSize.y;

        setMeasuredDimension(width, height);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture _surface, int _width, int _height) {
        this.updateSize(_width, _height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture _surface) {
        // Clearing both lets the next available texture choose again; returning true lets the view
        // release the SurfaceTexture.
        this.previewSize = null;
        this.fittedSize = null;
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture _surface, int width, int height) {
        // Has no effect once fittedSize is set, so the fitted size stays until a reset.
        this.updateSize(width, height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture _surface) {

    }

    // Refits with the last known view size, applying sizes from a recent setSizes to a texture
    // that is already available.
    public void prepare() {
        if (isAvailable()) {
            this.updateSize(viewWidth, viewHeight);
        }
    }

    // Resets sizing and installs the listener, so later availability or size callbacks fit against
    // the new sizes.
    public void setSizes(Size[] _supportedSizes) {
        this.supportedSizes = _supportedSizes;
        this.previewSize = null;
        this.fittedSize = null;
        this.setSurfaceTextureListener(this);
    }
}
