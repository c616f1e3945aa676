/*
 * Shows a camera preview in a SurfaceView whose measured size follows the chosen preview's aspect
 * ratio. surfaceCreated binds the camera to the holder, and onMeasure records the size the parent
 * offers. The first surfaceChanged fits a supported preview size to that recorded size, starts the
 * preview and requests layout, so onMeasure then reports the fitted size. surfaceDestroyed clears
 * that fit, so the next surface repeats the setup.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

@SuppressLint("ViewConstructor")
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private Camera camera;
    /**
     * Fitted view size; null means the current surface is not configured yet, and onMeasure falls
     * back to the spec sizes.
     */
    private Point layoutSize;
    /**
     * Filled from the last measure specs; surfaceChanged fits against these, not its own width and
     * height arguments.
     */
    private Point measuredSize = new Point();

    public CameraSurfaceView(Context _context, Camera _camera) {
        super(_context);
        this.camera = _camera;

        final SurfaceHolder holder = this.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Turns the target into portrait form and returns the supported size whose short/long ratio is
     * closest. Ties keep the earlier size because the comparison is strict, and an empty list
     * yields null. Example: a 1920x1080 target gives 0.5625, which 1280x720 matches exactly.
     */
    private Camera.Size findBestPreviewSize(List<Camera.Size> _sizes, int _width, int _height) {
        if (_width > _height) {
            int i = _height;
            _height = _width;
            _width = i;
        }

        float goalRatio = (float) _width / (float) _height;
        float minDiff = Float.MAX_VALUE;

        Camera.Size bestSize = null;
        for (Camera.Size size : _sizes) {
            float w = size.height > size.width ? size.width : size.height;
            float h = size.height > size.width ? size.height : size.width;
            float diff = Math.abs(goalRatio - w / h);
            if (diff < minDiff) {
                bestSize = size;
                minDiff = diff;
            }
        }

        return bestSize;
    }

    /**
     * Fits the preview into the view at the smaller scale factor, turned to the view's orientation.
     * Example: a 1280x720 preview in a 720x1500 view becomes 720x1280, in a 1500x720 one 1280x720.
     */
    private void computeLayoutSize(Camera.Size _previewSize, int _width, int _height) {
        float scale;
        float turnedWidth;
        float turnedHeight;
        // The preview is turned only when its orientation differs from the view's; a square view
        // or preview leaves it as is.
        if ((_previewSize.height < _previewSize.width && _height > _width) || (_previewSize.height > _previewSize.width && _height < _width)) {
            turnedWidth = _previewSize.height;
            turnedHeight = _previewSize.width;
        } else {
            turnedWidth = _previewSize.width;
            turnedHeight = _previewSize.height;
        }
        scale = _height / turnedHeight;
        float widthScale = _width / turnedWidth;
        // Keeps the smaller scale so the result fits; equal scales take the width scale. Example:
        // 1280x720 in 1000x1000 stays unturned, scales 1.389 and 0.781, result 1000x562 after
        // truncation.
        if (!(scale < widthScale)) {
            scale = widthScale;
        }
        float finalHeight = turnedHeight * scale;
        float finalWidth = turnedWidth * scale;

        this.layoutSize = new Point();
        this.layoutSize.x = (int) finalWidth;
        this.layoutSize.y = (int) finalHeight;
    }

    @Override
    protected void onMeasure(int _widthMeasureSpec, int _heightMeasureSpec) {
        super.onMeasure(_widthMeasureSpec, _heightMeasureSpec);

        this.measuredSize.x = MeasureSpec.getSize(_widthMeasureSpec);
        this.measuredSize.y = MeasureSpec.getSize(_heightMeasureSpec);
        this.setMeasuredDimension(this.layoutSize == null ? this.measuredSize.x : this.layoutSize.x, this.layoutSize == null ? this.measuredSize.y : this.layoutSize.y);
    }

    @Override
    public void surfaceChanged(SurfaceHolder _holder, int _format, int _width, int _height) {
        // Runs once per surface: later changes are ignored until surfaceDestroyed clears
        // layoutSize.
        if (this.camera != null && this.layoutSize == null) {
            Camera.Parameters parameters = this.camera.getParameters();

            Camera.Size previewSize = this.findBestPreviewSize(parameters.getSupportedPreviewSizes(), this.measuredSize.x, this.measuredSize.y);
            this.computeLayoutSize(previewSize, this.measuredSize.x, this.measuredSize.y);

            parameters.setPreviewSize(previewSize.width, previewSize.height);
            this.camera.setParameters(parameters);
            this.camera.startPreview();

            // Makes onMeasure run again, now reporting layoutSize.
            this.requestLayout();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder _holder) {
        try {
            // An IOException is printed and swallowed.
            this.camera.setPreviewDisplay(_holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder _holder) {
        this.layoutSize = null;
    }
}
