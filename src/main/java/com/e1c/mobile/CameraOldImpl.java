package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import java.io.OutputStream;
import java.util.List;

/**
 * Capture through android.hardware.Camera, for devices without full camera2 support. The preview
 * is a CameraSurfaceView, made anew for every opened camera. Camera types are those of
 * CaptureActivity.show: 0 the back camera, 1 the front one.
 */
@SuppressWarnings("deprecation")
public class CameraOldImpl implements CaptureActivity.CaptureController, SurfaceHolder.Callback {
    private CaptureActivity activity;
    private FrameLayout rootLayout;
    private CameraSurfaceView preview;
    private Camera camera;
    private int cameraId;
    private boolean front;
    private boolean previewing;

    private int cameraType;
    private int mode;
    private int videoQuality;
    private int width;
    private int height;
    private boolean withStorage;
    private int flashMode;

    // Engine queries, called by CaptureActivity through reflection -->

    public static boolean isCameraSupported() {
        return Camera.getNumberOfCameras() > 0;
    }

    /**
     * The picture sizes of the camera of that type as width, height pairs, or null when there is
     * no such camera or it cannot be opened.
     */
    public static int[] getSupportedCameraResolutions(int cameraIndex) {
        // No camera of that type answers null without opening anything.
        int id = findCamera(cameraIndex);
        if (id < 0)
            return null;
        Camera camera = null;
        try {
            // Opened only to read its sizes; finally releases it, and a camera in use answers
            // null.
            camera = Camera.open(id);
            List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();
            int[] result = new int[sizes.size() * 2];
            for (int i = 0; i < sizes.size(); i++) {
                result[i * 2] = sizes.get(i).width;
                result[i * 2 + 1] = sizes.get(i).height;
            }
            return result;
        } catch (RuntimeException ex) {
            return null;
        } finally {
            if (camera != null)
                camera.release();
        }
    }

    public static boolean isSpecificDeviceCameraSupported(int type) {
        return findCamera(type) >= 0;
    }

    public static boolean hasSeveralCameras() {
        return Camera.getNumberOfCameras() > 1;
    }

    /**
     * The index of the first camera facing as type says, or -1.
     */
    private static int findCamera(int type) {
        // Any type other than 1 means the back camera.
        int facing = type == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing)
                return i;
        }
        return -1;
    }

    // <-- Engine queries

    // Shared with CameraNewImpl -->

    /**
     * getCameraRotation counts a quarter turn the other way round (270 for the back camera of an
     * upright phone); Matrix and MediaRecorder take clockwise degrees.
     */
    static int clockwiseRotation(CaptureActivity activity, boolean front) {
        // 270 gives 90 and 90 gives 270; the modulo keeps 0 at 0 rather than 360.
        return (360 - activity.getCameraRotation(front)) % 360;
    }

    /**
     * Sets the recorder's profile (videoQuality 0 low, any other high) and orientation hint. The
     * sources must be set before.
     */
    static void setProfile(MediaRecorder recorder, int cameraId, int videoQuality,
            CaptureActivity activity, boolean front) {
        // The sources must already be set on the recorder, or setProfile fails.
        recorder.setProfile(CamcorderProfile.get(cameraId,
            videoQuality == 0 ? CamcorderProfile.QUALITY_LOW : CamcorderProfile.QUALITY_HIGH));
        recorder.setOrientationHint(clockwiseRotation(activity, front));
    }

    /**
     * Turns the picture for the device's position, shrinks it to fit width by height (0 keeps
     * its size), and writes it as JPEG to the engine's stream, then into the gallery when
     * withStorage is set. Ends the activity with the photo, or cancelled on any failure (no
     * picture data included).
     */
    static void savePicture(CaptureActivity activity, byte[] data, boolean front, int width,
            int height, int quality, boolean withStorage) {
        try {
            // Null or undecodable data throws here and ends the activity cancelled.
            Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
            int rotation = clockwiseRotation(activity, front);
            // A quarter turn swaps the sides, so the limits are checked against the upright size.
            boolean turned = rotation == 90 || rotation == 270;
            int turnedWidth = turned ? picture.getHeight() : picture.getWidth();
            int turnedHeight = turned ? picture.getWidth() : picture.getHeight();
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            if (width > 0 && height > 0) {
                // 4000x3000 turned 90 is 3000x4000; a 1080x1920 limit gives min(0.36, 0.48) =
                // 0.36, so 1080x1440. Only shrinks, never enlarges.
                float scale = Math.min((float) width / turnedWidth, (float) height / turnedHeight);
                if (scale < 1)
                    matrix.postScale(scale, scale);
            }
            // filter true scales smoothly.
            Bitmap result = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
            OutputStream stream = activity.getNativeStream();
            try {
                // The JPEG quality is the quality argument, which callers pass from videoQuality.
                if (!result.compress(Bitmap.CompressFormat.JPEG, quality, stream))
                    throw new IllegalStateException("JPEG not written");
            } finally {
                // The engine's stream is closed even when writing fails.
                stream.close();
            }
            if (withStorage)
                MediaStore.Images.Media.insertImage(activity.getContentResolver(), result, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            activity.finishCancelled();
            return;
        }
        // Outside the try, so a failure here is not turned into a cancel.
        activity.finishWithPhoto();
    }

    // <-- Shared with CameraNewImpl

    @Override
    public void initialize(CaptureActivity context, FrameLayout rootLayout,
            int cameraType, int mode, int videoQuality, int videoWidth,
            int videoHeight, boolean withStorage, int flashMode) {
        this.activity = context;
        this.rootLayout = rootLayout;
        this.cameraType = cameraType;
        this.mode = mode;
        this.videoQuality = videoQuality;
        this.width = videoWidth;
        this.height = videoHeight;
        this.withStorage = withStorage;
        this.flashMode = flashMode;
        openCamera();
    }

    /**
     * Opens the camera of cameraType (the first one when there is none of that type), applies the
     * flash mode and puts a new preview at the bottom of rootLayout, under the buttons.
     */
    private void openCamera() {
        // No camera of that type (-1) falls back to camera 0.
        int id = Math.max(findCamera(cameraType), 0);
        try {
            // Opening with no camera would fail anyway; this ends the activity cancelled.
            if (Camera.getNumberOfCameras() == 0)
                throw new RuntimeException("No camera");
            camera = Camera.open(id);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            camera = null;
            activity.finishCancelled();
            return;
        }
        cameraId = id;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The stored flash mode can only be applied once a camera is open.
        setFlashMode(flashMode);

        preview = new CameraSurfaceView(activity, camera);
        // Added after the view's own callback, so surfaceChanged here runs once the preview runs.
        preview.getHolder().addCallback(this);
        // Index 0 puts the preview under the buttons already in the layout.
        rootLayout.addView(preview, 0, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    private void closeCamera() {
        // Cleared first so isReady is false while the camera goes away.
        previewing = false;
        if (preview != null) {
            rootLayout.removeView(preview);
            preview = null;
        }
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public boolean isReady() {
        return camera != null && previewing;
    }

    @Override
    public void startCapture() {
        try {
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera taken) {
                    // The preview stops after a picture, so isReady turns false.
                    previewing = false;
                    savePicture(activity, data, front, width, height, videoQuality, withStorage);
                }
            });
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            activity.finishCancelled();
        }
    }

    @Override
    public void switchCamera() {
        closeCamera();
        cameraType = cameraType == 1 ? 0 : 1;
        openCamera();
    }

    /**
     * 0 off, 1 on (the torch while filming), anything else auto; a mode the camera lacks is
     * left out.
     */
    @Override
    public void setFlashMode(int flash) {
        flashMode = flash;
        if (camera == null)
            return;
        String value;
        if (flash == 0)
            value = Camera.Parameters.FLASH_MODE_OFF;
        else if (flash == 1)
            value = mode == 2 ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_ON;
        else
            value = Camera.Parameters.FLASH_MODE_AUTO;
        Camera.Parameters parameters = camera.getParameters();
        List<String> supported = parameters.getSupportedFlashModes();
        // A mode the camera lacks stays stored but is not set; a null list means no flash.
        if (supported != null && supported.contains(value)) {
            parameters.setFlashMode(value);
            camera.setParameters(parameters);
        }
    }

    @Override
    public void beforeRecorderPrepare(MediaRecorder recorder) {
        // The recorder can only take the camera once this process has unlocked it.
        camera.unlock();
        recorder.setCamera(camera);
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        setProfile(recorder, cameraId, videoQuality, activity, front);
        // The preview goes on through the view's surface while recording.
        recorder.setPreviewDisplay(preview.getHolder().getSurface());
    }

    /**
     * The camera was handed to the recorder before prepare, so recording can start at once.
     */
    @Override
    public void afterRecorderPrepare(MediaRecorder recorder) {
        activity.resumeRecording();
    }

    @Override
    public void onPause() {
        closeCamera();
    }

    @Override
    public void onResume() {
        // Reopens only after onPause closed the camera.
        if (camera == null)
            openCamera();
    }

    @Override
    public void release() {
        closeCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The width and height here are the surface's, not the picture limits. Ready only with a
        // camera.
        previewing = camera != null;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        previewing = false;
    }
}
