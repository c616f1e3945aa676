/*
 * Runs photo and video capture through camera2 for CaptureActivity, showing the preview in a
 * PreviewTextureView that is added beneath the activity's other views. Opening is asynchronous:
 * openCamera asks for the device, and the preview starts in startPreview only once the device is
 * open and the view has both a surface and a size, whichever of those comes last. A photo is taken
 * as a single still capture into an ImageReader, and its bytes go to CameraOldImpl.savePicture.
 * For video, afterRecorderPrepare replaces the preview session with one that also feeds the
 * recorder. Any device or session that comes back after it was closed or replaced is closed on
 * arrival.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.widget.FrameLayout;

import com.google.zxing.client.android.newcamera.CameraManagerImpl;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Capture through camera2, preview in a PreviewTextureView. The camera's callbacks come on the
 * main looper, where the views are touched. Camera types are those of CaptureActivity.show: 0 the
 * back camera, 1 the front one.
 */
@SuppressLint({"NewApi", "MissingPermission"})
public class CameraNewImpl implements CaptureActivity.CaptureController, ImageReader.OnImageAvailableListener {
    private CaptureActivity activity;
    private PreviewTextureView preview;
    private CameraManager manager;
    // Every camera, session and image callback is posted to this main-looper handler, so the
    // fields below are only read and written on the main thread.
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String cameraId;
    private boolean front;
    private boolean flashAvailable;
    /** Set from the open request until the camera is closed. */
    private boolean opened;
    private CameraDevice device;
    private CameraCaptureSession session;
    private CaptureRequest.Builder request;
    private ImageReader imageReader;
    private Surface previewSurface;
    // True only after a repeating preview request is running in the current session; closeSession
    // and a disconnect clear it.
    private boolean ready;

    private int cameraType;
    // Mode 0 makes a JPEG ImageReader for photos; applyFlash treats mode 2 as filming.
    private int mode;
    private int videoQuality;
    // width and height are passed to savePicture as the box the photo is shrunk to fit; 0 keeps
    // the picture's own size.
    private int width;
    private int height;
    private boolean withStorage;
    private int flashMode;

    /**
     * Orders sizes by area.
     */
    static class SizeComparator implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // The areas are multiplied as long so large sizes cannot overflow int, and signum
            // reduces the difference to -1, 0 or 1; for example 1920x1080 against 1280x720 gives
            // 2073600 - 921600, which is positive, so the result is 1.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    // Engine queries, called by CaptureActivity through reflection -->

    static boolean isCamera2ApiSupported() {
        return CameraManagerImpl.isCamera2ApiSupported(App.sActivity);
    }

    public static boolean isCameraSupported() {
        try {
            // Any failure, such as a camera access error, counts as having no camera.
            return cameraManager(App.sActivity).getCameraIdList().length > 0;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The JPEG sizes of the camera of that type as width, height pairs, or null when there is no
     * such camera.
     */
    public static int[] getSupportedCameraResolutions(int cameraIndex) {
        try {
            CameraManager manager = cameraManager(App.sActivity);
            String id = findCamera(manager, cameraIndex);
            if (id == null)
                return null;
            // A missing stream map or missing sizes throw, and the catch below turns that into
            // null.
            Size[] sizes = outputs(manager.getCameraCharacteristics(id)).getOutputSizes(ImageFormat.JPEG);
            // The pairs are flattened, so 4000x3000 and 1920x1080 become {4000, 3000, 1920, 1080}.
            int[] result = new int[sizes.length * 2];
            for (int i = 0; i < sizes.length; i++) {
                result[i * 2] = sizes[i].getWidth();
                result[i * 2 + 1] = sizes[i].getHeight();
            }
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    public static boolean isSpecificDeviceCameraSupported(int type) {
        try {
            return findCamera(cameraManager(App.sActivity), type) != null;
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean hasSeveralCameras() {
        try {
            return cameraManager(App.sActivity).getCameraIdList().length > 1;
        } catch (Exception ex) {
            return false;
        }
    }

    private static CameraManager cameraManager(Context context) {
        return (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    private static StreamConfigurationMap outputs(CameraCharacteristics characteristics) {
        return characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    }

    /**
     * The id of the first camera facing as type says, or null.
     */
    private static String findCamera(CameraManager manager, int type) throws CameraAccessException {
        // Only type 1 selects the front lens; 0 and every other value select the back one.
        int facing = type == 1 ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        for (String id : manager.getCameraIdList()) {
            Integer lens = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            // Cameras that report no facing are skipped.
            if (lens != null && lens == facing)
                return id;
        }
        return null;
    }

    // <-- Engine queries

    @Override
    public void initialize(CaptureActivity context, FrameLayout rootLayout,
            int cameraType, int mode, int videoQuality, int videoWidth,
            int videoHeight, boolean withStorage, int flashMode) {
        this.activity = context;
        this.cameraType = cameraType;
        this.mode = mode;
        this.videoQuality = videoQuality;
        this.width = videoWidth;
        this.height = videoHeight;
        this.withStorage = withStorage;
        this.flashMode = flashMode;
        manager = cameraManager(context);
        preview = new PreviewTextureView(context, this);
        // Index 0 places the preview under views already in rootLayout, such as the buttons.
        rootLayout.addView(preview, 0, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        openCamera();
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // Closed again before the camera came: it is not wanted any more.
            if (!opened) {
                camera.close();
                return;
            }
            // startPreview returns early if the preview surface or size is not ready yet;
            // onPreviewSizeChanged starts the preview later in that case.
            device = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            // A callback for an older device, for example one replaced by switchCamera, must not
            // clear the current device's state.
            if (device == camera) {
                device = null;
                session = null;
                ready = false;
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            // Errors are handled the same way as a disconnect.
            onDisconnected(camera);
        }
    };

    /**
     * Opens the camera of cameraType (the first one when there is none of that type) and gives
     * the preview its sizes. For photos the pictures come through an ImageReader of the largest
     * JPEG size.
     */
    private void openCamera() {
        try {
            cameraId = findCamera(manager, cameraType);
            // If there are no cameras, indexing the empty list throws, and the catch cancels the
            // activity.
            if (cameraId == null)
                cameraId = manager.getCameraIdList()[0];
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Integer lens = characteristics.get(CameraCharacteristics.LENS_FACING);
            front = lens != null && lens == CameraCharacteristics.LENS_FACING_FRONT;
            Boolean flash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            flashAvailable = flash != null && flash;
            StreamConfigurationMap map = outputs(characteristics);
            if (mode == 0) {
                // Collections.max with SizeComparator picks the JPEG size with the largest area.
                // The reader holds one image, so each picture must be closed before the next one
                // can arrive.
                Size picture = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new SizeComparator());
                imageReader = ImageReader.newInstance(picture.getWidth(), picture.getHeight(), ImageFormat.JPEG, 1);
                imageReader.setOnImageAvailableListener(this, handler);
            }
            preview.setSizes(map.getOutputSizes(SurfaceTexture.class));
            // This is set before the asynchronous open so that onOpened accepts the device.
            // closeCamera clears it, so a device that arrives after a close is closed at once.
            opened = true;
            manager.openCamera(cameraId, stateCallback, handler);
            // The surface may still be there (after a pause or a switch): size it again now.
            preview.prepare();
        } catch (Exception ex) {
            ex.printStackTrace();
            activity.finishCancelled();
        }
    }

    private void closeCamera() {
        // This is cleared first so that an onOpened still pending rejects its device. The session
        // is closed before the device it belongs to.
        opened = false;
        closeSession();
        if (device != null) {
            device.close();
            device = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    private void closeSession() {
        // This is cleared before the session closes, so isReady goes false at once.
        ready = false;
        if (session != null) {
            session.close();
            session = null;
        }
    }

    /**
     * PreviewTextureView chose the preview size for its surface.
     */
    void onPreviewSizeChanged() {
        startPreview();
    }

    /**
     * Starts the preview once the camera is open and the view has its surface and size.
     */
    private void startPreview() {
        Size size = preview.getPreviewSize();
        SurfaceTexture texture = preview.getSurfaceTexture();
        // This method is reached both from onOpened and from the size callback, and it runs only
        // on the call where all three are present.
        if (device == null || size == null || texture == null)
            return;
        try {
            // A size change while previewing replaces the running session.
            closeSession();
            // The texture's buffers must match the chosen preview size before it is wrapped in the
            // Surface that the session renders into.
            texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
            previewSurface = new Surface(texture);
            request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(previewSurface);
            // The reader's surface has to be one of the session's outputs, so that startCapture
            // can target it without building a new session.
            startSession(imageReader == null ? Arrays.asList(previewSurface)
                : Arrays.asList(previewSurface, imageReader.getSurface()), false);
        } catch (CameraAccessException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Makes a session for the outputs and repeats request in it; when recording, the recorder
     * starts once the session is configured.
     */
    private void startSession(List<Surface> outputs, final boolean recording) throws CameraAccessException {
        // The device is captured here so that onConfigured can tell whether it was closed or
        // replaced in the meantime.
        final CameraDevice camera = device;
        camera.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession configured) {
                if (device != camera) {
                    configured.close();
                    return;
                }
                session = configured;
                try {
                    // request is shared: setFlashMode edits this same builder and repeats it
                    // later.
                    request.set(CaptureRequest.CONTROL_AF_MODE, recording ?
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    applyFlash(request);
                    session.setRepeatingRequest(request.build(), null, handler);
                    ready = true;
                } catch (CameraAccessException ex) {
                    ex.printStackTrace();
                    return;
                }
                // Recording is resumed only after the recorder's surface is part of a running
                // session.
                if (recording)
                    activity.resumeRecording();
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession failed) {
                // A preview session that fails to configure leaves ready false, so the activity
                // never sees the camera as ready.
                if (recording)
                    activity.finishWithVideoError();
            }
        }, handler);
    }

    /**
     * 0 off, 1 on (the torch while filming), anything else auto.
     */
    private void applyFlash(CaptureRequest.Builder builder) {
        // A camera without a flash leaves the builder's AE and flash settings as they are.
        if (!flashAvailable)
            return;
        // Worked cases: flash 1 in mode 2 gives AE_MODE_ON with FLASH_MODE_TORCH; flash 1 in mode
        // 0 gives ON_ALWAYS_FLASH with the torch off; flash 2 gives ON_AUTO_FLASH; flash 0 gives
        // AE_MODE_ON with the flash off.
        boolean torch = flashMode == 1 && mode == 2;
        int aeMode;
        if (flashMode == 0 || torch)
            aeMode = CaptureRequest.CONTROL_AE_MODE_ON;
        else if (flashMode == 1)
            aeMode = CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH;
        else
            aeMode = CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH;
        builder.set(CaptureRequest.CONTROL_AE_MODE, aeMode);
        builder.set(CaptureRequest.FLASH_MODE, torch ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void startCapture() {
        try {
            // Callers check isReady first. If the device, session or reader is null, the exception
            // is caught and the activity is cancelled. The still request targets only the reader,
            // so the preview surface receives no frame from it.
            CaptureRequest.Builder capture = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            capture.addTarget(imageReader.getSurface());
            capture.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            applyFlash(capture);
            session.capture(capture.build(), null, handler);
        } catch (Exception ex) {
            ex.printStackTrace();
            activity.finishCancelled();
        }
    }

    /**
     * The picture of startCapture came.
     */
    @Override
    public void onImageAvailable(ImageReader reader) {
        byte[] data = null;
        // try-with-resources closes the image, which frees the reader's single slot. A null image
        // or a missing plane leaves data null. Plane 0 of a JPEG image holds the whole encoded
        // file.
        try (Image image = reader.acquireLatestImage()) {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            data = new byte[buffer.remaining()];
            buffer.get(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // When data is null, savePicture fails inside its own try block and cancels the activity,
        // so a failed read still ends the capture.
        CameraOldImpl.savePicture(activity, data, front, width, height, videoQuality, withStorage);
    }

    @Override
    public void switchCamera() {
        closeCamera();
        // The type flips between 1 and 0; any type other than 1, including values other than 0,
        // switches to 1.
        cameraType = cameraType == 1 ? 0 : 1;
        openCamera();
    }

    @Override
    public void setFlashMode(int flash) {
        // The mode is kept even when there is no session, so the next startSession applies it
        // through applyFlash.
        flashMode = flash;
        if (session == null)
            return;
        applyFlash(request);
        try {
            // Repeating the rebuilt request replaces the running one, so the new flash mode takes
            // effect in the live preview or recording.
            session.setRepeatingRequest(request.build(), null, handler);
        } catch (CameraAccessException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void beforeRecorderPrepare(MediaRecorder recorder) {
        // MediaRecorder needs its audio and video sources set before setProfile is called.
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        // cameraId is parsed to an int for CamcorderProfile, because camera2 identifies cameras by
        // strings.
        CameraOldImpl.setProfile(recorder, Integer.parseInt(cameraId), videoQuality, activity, front);
    }

    /**
     * Moves the preview into a session that also feeds the recorder; recording starts when that
     * session is configured.
     */
    @Override
    public void afterRecorderPrepare(MediaRecorder recorder) {
        try {
            closeSession();
            Surface recorderSurface = recorder.getSurface();
            // This replaces the shared preview request, so setFlashMode from now on edits the
            // recording request. previewSurface comes from the last startPreview.
            request = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            request.addTarget(previewSurface);
            request.addTarget(recorderSurface);
            startSession(Arrays.asList(previewSurface, recorderSurface), true);
        } catch (CameraAccessException ex) {
            // Access errors are rethrown unchecked to the caller that prepared the recorder.
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public void onPause() {
        closeCamera();
    }

    @Override
    public void onResume() {
        // onPause always closes the camera, so this check only guards against a resume that
        // follows no pause.
        if (!opened)
            openCamera();
    }

    @Override
    public void release() {
        closeCamera();
    }
}
