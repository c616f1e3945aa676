/*
 * Runs a camera2 preview for scanning. It picks the back-facing camera, or the first listed one,
 * then a preview size and a single-image YUV ImageReader, and opens the device on a background
 * HandlerThread. Once both the device and the surface are ready, it builds one repeating request
 * that feeds the SurfaceView and the reader. Sc starts the thread before opening the camera, and
 * iZ closes the camera before stopping the thread. S sizes the view to the preview's aspect ratio
 * and records that size, and SM uses it to map the on-screen crop from SL into preview pixels. A
 * frame is delivered only after a(Handler,int) arms a one-shot request; captureCallback with
 * afState runs an autofocus trigger/cancel cycle.
 */
package com.google.zxing.client.android.newcamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Keep;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.FrameLayout;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.R;
import com.google.zxing.client.android.b;
import com.google.zxing.client.android.d;
import com.google.zxing.client.android.h;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class CameraManagerImpl implements ImageReader.OnImageAvailableListener,
        SurfaceHolder.Callback, CaptureActivity.b {
    /**
     * One permit, taken by openCamera until the device's first StateCallback call, and by SN
     * before it closes anything, so closing waits for a pending open to report back.
     */
    private Semaphore cameraLock = new Semaphore(1);
    private CameraDevice cameraDevice;
    private ImageReader imageReader;
    /**
     * Set through a(d); when non-null, onConfigured posts R.id.restart_preview to it as soon as
     * the repeating request is running.
     */
    private d previewHandler;
    /**
     * Screen-based size in pixels, set by surfaceChanged and S; startPreview does nothing until it
     * exists, and SL centers the crop rectangle inside it.
     */
    private Point surfaceSize;
    private CameraCaptureSession captureSession;
    /**
     * Null means no session has been requested yet: startPreview builds a session only while it is
     * null, and SN clears it so the next surfaceChanged or onOpened can rebuild.
     */
    private CaptureRequest.Builder requestBuilder;
    /**
     * resultHandler, resultWhat and frameRequested form a one-shot request armed by a(Handler,int)
     * and consumed by the next onImageAvailable, which clears the flag and the handler.
     */
    private Handler resultHandler;
    private int resultWhat;
    private boolean frameRequested = false;
    /**
     * SL overwrites and returns this same instance on every call, so callers see later changes to
     * it.
     */
    private Rect cropRect = new Rect();
    private b cameraController;
    private SurfaceView surfaceView;
    /**
     * Dimensions of the size picked by chooseOptimalSize; the ImageReader is created with the same
     * values, so delivered frames have this size.
     */
    private Point previewSize;
    // 相机处理的的线程
    private Handler cameraHandler;
    private HandlerThread cameraThread;
    private CaptureActivity activity;
    private boolean flashAvailable;
    private boolean torchOn;
    /**
     * Cached result of SM in preview pixels; SM recomputes only when this is null or empty, and
     * onImageAvailable sets it to null before each delivered frame.
     */
    private Rect framingRect = new Rect();
    /**
     * Starts true, which makes onCaptureCompleted return at once and lets cc update the torch;
     * only the manufacturer branch in onConfigured sets it false, which turns on the autofocus
     * state machine and makes cc skip the request update.
     */
    private boolean afCallbacksEnabled = true;
    // 预览视图最近设置的宽度和高度.
    private int lastWidth = 0, lastHeight = 0;
    /**
     * Bounds for clampDimension: SL keeps the crop width between 240 and 1200 and its height
     * between 240 and 675.
     */
    private static final int minFrameSize = 240;
    private static final int maxFrameSize = 1200;
    private static final int minFrameLandscapeSize = 240;
    private static final int maxFrameLandscapeSize = 675;
    /**
     * Values handled by captureCallback: 0 watches the passive AF state, 1 waits for a trigger
     * result, and 2 and 3 wait on AE. 4 has no case, so callbacks do nothing until cancelAutoFocus
     * resets to 0. Only triggerAutoFocus sets 1; nothing in this class assigns 2.
     */
    private int afState = 0; // 自动对焦状态
    /**
     * Last AF state seen in state 0, so a trigger or cancel is issued only when the reported state
     * changes, not on every frame.
     */
    private Integer lastAfState = null;
    /**
     * Static, so all instances share a single pending-image slot; onImageAvailable closes whatever
     * it holds before acquiring, because the reader allows one open image.
     */
    private static Image lastImage;

    /**
     * Read from SENSOR_ORIENTATION in openCamera; getCameraRotation subtracts the display rotation
     * from it.
     */
    private int sensorOrientation;

    /**
     * new Handler() binds to the looper of the thread that builds this object; focusRestartTask
     * runs there 2 s after each trigger, cancels autofocus and so returns afState to 0.
     */
    private Handler focusHandler = new Handler();
    private Runnable focusRestartTask = new Runnable() {
        @Override
        public void run() {
            cancelAutoFocus();
        }
    };


    @Keep
    public CameraManagerImpl(CaptureActivity activity, SurfaceView surfaceView, b cameraController) {
        // The surface view used later is the one passed to a(SurfaceView), not the constructor
        // argument.
        this.activity = activity;
        this.cameraController = cameraController;
    }

    /**
     * Turns the display's Surface.ROTATION_* constant into degrees and subtracts it from the
     * sensor orientation. Example: sensor 90 in portrait (ROTATION_0) gives 90; with ROTATION_90
     * it gives (90-90+360)%360 = 0. The +360 keeps the left operand non-negative, so sensor 0 with
     * ROTATION_270 yields 90, not -270.
     */
    private int getCameraRotation() {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                rotation = 0;
                break;
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
        }
        return (sensorOrientation - rotation + 360) % 360;
    }

    /**
     * With aspectRatio 0 it orders sizes by area alone; with a reference ratio, sizes that match
     * it exactly and fit within 1920x1080 rank above the rest.
     */
    static class AspectSizeComparator implements Comparator {
        float aspectRatio;

        AspectSizeComparator() {
            this.aspectRatio = 0;
        }

        /**
         * Reference ratio example: for 4000x3000, 1920x1080 and 1440x1080, the largest area is
         * 4000x3000, giving 4:3. 1440x1080 matches and fits, 4000x3000 is too big, and 1920x1080
         * has another ratio, so max picks 1440x1080.
         */
        AspectSizeComparator(Size[] sizes) {
            // Aspect ratio of the largest available size
            Size bigSize = Collections.max(Arrays.asList(sizes), new AspectSizeComparator());
            this.aspectRatio = (float) bigSize.getWidth() / (float) bigSize.getHeight();
        }

        public int compareSizes(Size lhs, Size rhs) {
            // A size qualifies when it has the reference ratio and fits within 1920x1080. A
            // non-qualifying lhs returns -1. A qualifying lhs returns 1 against a non-qualifying
            // rhs. Two qualifying sizes fall through to the area comparison.
            if (this.aspectRatio != 0) {
                if ((float) lhs.getWidth() / (float) lhs.getHeight() == this.aspectRatio
                        && lhs.getWidth() <= 1920 && lhs.getHeight() <= 1080) {
                    if ((float) rhs.getWidth() / (float) rhs.getHeight() != this.aspectRatio
                            || rhs.getWidth() > 1920 || rhs.getHeight() > 1080)
                        return 1;
                } else {
                    return -1;
                }
            }

            // Areas are multiplied in long and reduced with signum, so a large difference cannot
            // overflow the int result.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }


        @Override
        public int compare(Object lhs, Object rhs) {
            return compareSizes((Size) lhs, (Size) rhs);
        }
    }

    /**
     * Returns the maximum under the ratio-aware comparator; an empty array makes Collections.max
     * throw NoSuchElementException, which openCamera's catch absorbs.
     */
    private Size chooseOptimalSize(Size[] choices) {
        // Only exact aspect ratio is used....
        return Collections.max(Arrays.asList(choices), new AspectSizeComparator(choices));
    }


    @Keep
    public static boolean isCamera2ApiSupported(Activity activity) {
        boolean supported = false;
        // Only the first listed camera is examined. A missing service, no cameras or any exception
        // all leave the result false.
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            if (manager != null) {
                String[] cameraIds = manager.getCameraIdList();
                if (cameraIds.length > 0) {
                    String cameraId = cameraIds[0];
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                    Integer support = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

                    // The first camera must report a hardware level other than legacy
                    supported = support != null && support != CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
                }
            }
        } catch (Exception ignored) {
        }
        return supported;
    }

    /**
     * 启动相机线程
     */
    private void startBackgroundThread() {
        // Must run before openCamera, because the reader's listener and the device callbacks are
        // posted to cameraHandler; Sc keeps that order.
        cameraThread = new HandlerThread("ZxingCameraHandlerThread");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
    }

    private void stopBackgroundThread() {
        // quitSafely lets messages already due finish before the looper stops, and join waits for
        // the thread to end. This needs a prior startBackgroundThread, since cameraThread is
        // dereferenced.
        cameraThread.quitSafely();
        try {
            cameraThread.join();
        } catch (InterruptedException ignore) {
        }
        cameraThread = null;
        cameraHandler = null;
    }

    /**
     * Runs on the cameraHandler thread for every repeating frame and every one-shot capture sent
     * with it.
     */
    private CameraCaptureSession.CaptureCallback captureCallback =
            new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureProgressed(
                        CameraCaptureSession session,
                        CaptureRequest request,
                        CaptureResult partialResult) {
                }

                @Override
                public void onCaptureCompleted(
                        CameraCaptureSession session,
                        CaptureRequest request,
                        TotalCaptureResult result) {
                    if (afCallbacksEnabled) {
                        return;
                    }
                    // State 0 reacts only to changes of CONTROL_AF_STATE. A passive or
                    // locked-in-focus state triggers a new focus and schedules a cancel 2 s later,
                    // so the trigger/cancel cycle repeats. A lock without focus cancels at once.
                    switch (afState) {
                        case 0: {
                            Integer afStateNew = result.get(CaptureResult.CONTROL_AF_STATE);
                            if (afStateNew != null && !afStateNew.equals(lastAfState))
                                switch (afStateNew) {
                                    case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                                    case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                                    case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                                        triggerAutoFocus();
                                        focusHandler.postDelayed(focusRestartTask, 2000);
                                        break;
                                    case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                                        cancelAutoFocus();
                                        break;
                                }
                            // Updated even when the result carries no AF state, so a following
                            // non-null value counts as a change.
                            lastAfState = afStateNew;
                            break;
                        }
                        case 1: {
                            // 在流程中等到AF
                            Integer afStateNew = result
                                    .get(CaptureResult.CONTROL_AF_STATE);
                            // State 1 stays put until AF reports a lock, focused or not, and AE is
                            // converged or absent; it then moves to 4, which no case handles.
                            if (afStateNew == null
                                    || (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED != afStateNew
                                    && CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED != afStateNew)) {
                                break;
                            }

                            Integer aeStateNew = result
                                    .get(CaptureResult.CONTROL_AE_STATE);
                            if (aeStateNew != null
                                    && aeStateNew != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                                break;
                            }
                            afState = 4;
                            break;
                        }
                        case 2:
                            // 在进行中等待预捕获
                            Integer aeStateNew = result
                                    .get(CaptureResult.CONTROL_AE_STATE);
                            // State 2 moves to 3 when AE is absent, in precapture or asks for
                            // flash.
                            if (aeStateNew == null
                                    || aeStateNew == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                                    || aeStateNew == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                                afState = 3;
                            }
                            break;
                        case 3:
                            // 在前捕获中等待
                            aeStateNew = result.get(CaptureResult.CONTROL_AE_STATE);
                            // State 3 moves to 4 once AE has left precapture, or reports nothing.
                            if (aeStateNew == null
                                    || aeStateNew != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                                afState = 4;
                            }
                            break;
                    }
                }
            };

    /**
     * 触发一次自动对焦
     */
    private void triggerAutoFocus() {
        // The repeating request is first reset to IDLE so the START trigger goes out once and does
        // not repeat on every frame. afState is set to 1 before the one-shot capture, so its
        // result is read in state 1. The builder still holds START afterwards, until
        // cancelAutoFocus sets IDLE again.
        try {
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback,
                    cameraHandler);
            // 发出对焦触发，回调等待对焦结果
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            afState = 1;
            captureSession.capture(requestBuilder.build(), captureCallback,
                    cameraHandler);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reached from focusRestartTask on focusHandler's thread and from the NOT_FOCUSED_LOCKED
     * branch on the camera thread.
     */
    private void cancelAutoFocus() {
        try {
            // Sends a one-shot CANCEL and returns the state machine to 0. The repeating request is
            // then left carrying the IDLE trigger. Exceptions, including a null session or
            // builder, are printed and dropped.
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            captureSession.capture(requestBuilder.build(), captureCallback,
                    cameraHandler);
            afState = 0;
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback,
                    cameraHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开启摄像机预览
     */
    private synchronized void startPreview() {
        // Called from surfaceChanged and from onOpened on the UI thread; each guard returns
        // quietly, so the session is built by whichever arrives last, and the non-null
        // requestBuilder stops a second build.
        if (!surfaceView.getHolder().getSurface().isValid())
            return;

        if (cameraDevice == null || surfaceSize == null)
            return;

        if (requestBuilder != null) {
            return;
        }

        try {
            Surface surface = surfaceView.getHolder().getSurface();
            // The request targets both the view surface and the reader surface, and the session
            // below is created with the same two surfaces, so every repeating frame reaches both.
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(surface);
            requestBuilder.addTarget(imageReader.getSurface());


            // With a null handler, the session callbacks come on the looper of the calling thread,
            // which here is the UI thread.
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()), new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // 摄像机关闭
                    if (null == cameraDevice)
                        return;

                    //捕获会话启动后，执行必须捕获的捕获请求。
                    captureSession = session;
                    try {
                        // 如果三星的设备，则对对焦进行处理。
                        if (Build.MANUFACTURER.contains("samsung") || Build.MANUFACTURER.contains("Samsung")) {
                            afCallbacksEnabled = false;
                            requestBuilder.set(
                                    CaptureRequest.CONTROL_AF_MODE,
                                    CaptureRequest.CONTROL_AF_MODE_AUTO);

                            if (flashAvailable) {
                                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH);
                            }
                        } else {
                            // 设置连续对焦模式
                            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                            if (flashAvailable) {
                                // 设置初始闪光灯选项
                                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                            }
                            torchOn = false;
                        }

                        captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback,
                                cameraHandler);

                        if (previewHandler != null)
                            previewHandler.sendEmptyMessageDelayed(R.id.restart_preview, 0);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                // On failure, requestBuilder stays set, so startPreview keeps returning early
                // until SN clears it.
                @Override
                public void onConfigureFailed(CameraCaptureSession session) {

                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    // 释放当前的捕获会话（如果打开）
    private void closeCaptureSession() {
        // Clearing the field after close lets onConfigured and cc see that no session exists.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
    }

    /**
     * Takes 5/8 of the value with integer division, then clamps. Example: width 1080 gives 5400/8
     * = 675, inside 240..1200; height 2340 gives 1462, clamped to 675.
     */
    private static int clampDimension(int value, int minSize, int maxSize) {
        value = value * 5 / 8;
        if (value < minSize) {
            return minSize;
        } else if (value > maxSize) {
            return maxSize;
        }
        return value;
    }

    /**
     * 调整拉伸的指状取景器以适应屏幕大小
     */
    @Override
    public void S(int cameraWidth, int cameraHeight) {
        // The sizes come from the display metrics plus a multi-window correction, not from the
        // arguments. In multi-window mode the gap between the visible frame's top and the content
        // view's top is added to the height.
        int heightCorrection = 0;
        if (CaptureActivity.isInMultiWindowMode(activity)) {
            Rect rectangle = new Rect();
            Window window = activity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            int statusBarHeight = rectangle.top;
            int contentViewTop =
                    window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
            heightCorrection = Math.abs(contentViewTop - statusBarHeight);
        }
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Returns early when the display size matches the last recorded size and a surface size
        // already exists.
        if (surfaceSize != null && displayMetrics.widthPixels == lastWidth && displayMetrics.heightPixels + heightCorrection == lastHeight) {
            return;
        }

        surfaceSize = new Point(displayMetrics.widthPixels, displayMetrics.heightPixels + heightCorrection);
        // From API 23 the view is enlarged so the preview keeps its own aspect ratio instead of
        // stretching to the screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // 摄像头图像方向与设备方向不同时,颠倒它。
            int cameraRotation = getCameraRotation();

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();

            int height = displayMetrics.heightPixels + heightCorrection;
            int width = displayMetrics.widthPixels;
            if (lastWidth == width && lastHeight == height)
                return;

            // Example: preview 1440x1080 (ratio 1.333), rotation 90, screen 1080x2340.
            // height/width is 2.167, larger than 1.333, so the width becomes 2340*1080/1440 = 1755
            // and the height stays 2340.
            float aspectRatio = (float) previewSize.x / (float) previewSize.y;
            float surfaceAspectRatio = (float) width / (float) height;
            int newWidth;
            int newHeight;

            // At 90 or 270 degrees the preview's long side lies along the screen height, so the
            // ratio is compared with height/width and the inverse ratio is used for the width.
            if (cameraRotation == 90 || cameraRotation == 270)
            {
                if (aspectRatio > (float) height / (float) width)
                {
                    newHeight = (int) ((float) width * aspectRatio);
                    newWidth = width;
                }
                else
                {
                    newWidth = (int) ((float) height * ((float)previewSize.y / (float)previewSize.x));
                    newHeight = height;
                }
            }
            else {

                // Unrotated: a wider preview keeps the screen height and widens the view;
                // otherwise it keeps the width and derives the height from the preview's y/x
                // ratio.
                if (aspectRatio > surfaceAspectRatio) {
                    newWidth = (int) ((float) height * aspectRatio);
                    newHeight = height;
                } else {
                    newWidth = width;
                    newHeight = (int)((float)width * ((float)previewSize.y / (float)previewSize.x));
                }
            }

            //// 设置view 大小
            layoutParams.width = newWidth;
            // lastWidth and lastHeight now hold the resized view size, which SM divides by to map
            // screen coordinates to preview pixels.
            lastWidth = newWidth;
            layoutParams.height = newHeight;
            lastHeight = newHeight;
            surfaceView.setLayoutParams(layoutParams);
            surfaceView.requestLayout();
        } else {
            // Below API 23 the view is not resized: SM maps from the display size.
            lastWidth = surfaceSize.x;
            lastHeight = surfaceSize.y;
        }

    }

    @SuppressLint({"InlinedApi", "MissingPermission"})
    public void openCamera() {
        // Any exception during selection is printed, and the method continues only if a camera id
        // was found.
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        String cameraId = null;
        CameraCharacteristics characteristics;
        try {
            String[] cameraIds = manager.getCameraIdList();
            // 尝试查找后面的相机，否则使用第一个
            if (cameraIds.length > 0) {
                cameraId = cameraIds[0];
                // The first camera reporting LENS_FACING_BACK wins; if none does, the first id is
                // kept.
                for (String id : cameraIds) {
                    CameraCharacteristics characteristics_ = manager.getCameraCharacteristics(id);
                    Integer facing = characteristics_.get(CameraCharacteristics.LENS_FACING);
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                        cameraId = id;
                        break;
                    }
                }
            }
            if (cameraId == null)
                return;

            // 选择所需的输出大小和格式
            characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap deviceMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (deviceMap == null)
                return;

            // Output sizes for SurfaceTexture are the ones a preview surface can take; the chosen
            // size is also used for the reader.
            Size previewSize_ = chooseOptimalSize(deviceMap.getOutputSizes(SurfaceTexture.class));
            this.previewSize = new Point(previewSize_.getWidth(), previewSize_.getHeight());

            // 扫描仪需要YUV420
            imageReader = ImageReader.newInstance(previewSize.x, previewSize.y,
                    ImageFormat.YUV_420_888, 1);
            // Callbacks are posted to cameraHandler, so startBackgroundThread must already have
            // run.
            imageReader.setOnImageAvailableListener(this, cameraHandler);

            // 检查闪光是否可用。
            Boolean flashInfo = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            flashAvailable = flashInfo != null ? flashInfo : false;

            // Unboxes the characteristic straight into an int; a missing value throws and is
            // absorbed by the catch above.
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION); //查询方向

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cameraId == null)
            return;

        try {
            // Blocks a second open or a close until this open reports back. The first StateCallback
            // call and the catch below release the permit. Giving up after 2.5 s leaves the camera
            // unopened.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                return;
            }
            CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
                // Records whether onOpened ran, so the permit is released exactly once, even if a
                // disconnect or error follows a successful open.
                private boolean opened;

                @Override
                public void onOpened(CameraDevice camera) {
                    opened = true;
                    cameraLock.release();
                    cameraDevice = camera;
                    // startPreview touches the SurfaceView, so it is posted to the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (surfaceView != null) {
                                surfaceView.requestLayout();
                            }
                            startPreview();
                        }
                    });
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    if (!opened)
                        cameraLock.release();
                    camera.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    if (!opened)
                        cameraLock.release();
                    camera.close();
                    cameraDevice = null;
                }
            };
            // Device callbacks arrive on cameraHandler; the permit stays held until one of them
            // runs.
            manager.openCamera(cameraId, stateCallback, cameraHandler);

        } catch (Exception e) {
            // Releases the permit taken above when openCamera itself throws, since no callback
            // will come.
            cameraLock.release();
            e.printStackTrace();
        }
    }

    @Override
    public synchronized Rect SL() {
        // Returns null until the camera is open and a surface size is known. Example: surface
        // 1080x2340 gives 675x675. If activity.RX() equals ROTATION_0 or ROTATION_180, or in
        // multi-window mode, the width becomes 675*8/5 = 1080, capped at the surface width. It is
        // then centered: left 0, top (2340-675)/2 = 832, giving (0,832,1080,1507).
        if (cameraDevice != null && surfaceSize != null) {
            int width = surfaceSize.x;
            int height = surfaceSize.y;
            int frameWidth = clampDimension(width, minFrameSize, maxFrameSize);
            int frameHeight = clampDimension(height, minFrameLandscapeSize, maxFrameLandscapeSize);

            // 在这些方向或多窗模式下，按高度重新计算宽度。
            int rotation = activity.RX();
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 || CaptureActivity.isInMultiWindowMode(activity)) {
                frameWidth = frameHeight * 8 / 5;
                if (frameWidth > width) {
                    frameWidth = width;
                }
            }

            int leftOffset = (width - frameWidth) / 2;
            int topOffset = (height - frameHeight) / 2;
            cropRect.set(leftOffset, topOffset, leftOffset + frameWidth, topOffset + frameHeight);

            return cropRect;
        } else {
            return null;
        }
    }


    @Override
    public synchronized Rect SM() {
        // A new empty Rect is stored before the possible null return, so a failed attempt leaves
        // an empty cache and the next call retries.
        if (framingRect == null || framingRect.height() == 0 || framingRect.width() == 0) {
            framingRect = new Rect();
            Rect cropRect = SL();
            if (cropRect == null || previewSize == null) {
                return null;
            }
            float previewWidth = previewSize.x;
            float previewHeight = previewSize.y;
            int orientation = getCameraRotation();
            // At 90 or 270 degrees the preview axes are swapped to match the screen axes.
            if (orientation == 90 || orientation == 270) {
                previewWidth = previewSize.y;
                previewHeight = previewSize.x;
            }
            // Scales screen coordinates by preview size over view size and truncates. Continuing
            // the SL example with view 1755x2340 and swapped preview 1080x1440: left 0, right
            // 1080*1080/1755 = 664, top 832*1440/2340 = 512, bottom 1507*1440/2340 = 927.
            int left = (int) (cropRect.left * previewWidth / lastWidth);
            int right = (int) (cropRect.right * previewWidth / lastWidth);
            int top = (int) (cropRect.top * previewHeight / lastHeight);
            int bottom = (int) (cropRect.bottom * previewHeight / lastHeight);
            framingRect.set(left, top, right, bottom);
        }
        return framingRect;
    }

    @Override
    public void SN() {
        try {
            // Clearing the builder first lets a later startPreview build a fresh session, and
            // closing the reader stops frame callbacks before the device goes.
            requestBuilder = null;
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
            // Waits for any open still in progress, so the device reference is final before it is
            // closed; finally returns the permit for the next openCamera.
            cameraLock.acquire();

            closeCaptureSession();
            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
            }
        } catch (InterruptedException ignore) {
        } finally {
            cameraLock.release();
        }
    }

    @Override
    public void Sc() {
        // Order matters: the handler thread must exist before openCamera registers callbacks on
        // it.
        startBackgroundThread();
        openCamera();
        cameraController.a(this);
    }


    @Override
    public synchronized void iX() {

    }

    @Override
    public void iZ() {
        // Closes the camera before its callback thread is stopped. Not synchronized: the join
        // would wait for a frame callback that waits for this object's monitor.
        SN();
        stopBackgroundThread();
        cameraController.iM();
    }



    @Override
    public void a(SurfaceView view) {
        // Registers this object as the holder's callback, so surfaceChanged drives S and
        // startPreview.
        this.surfaceView = view;
        view.getHolder().addCallback(this);
        view.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void a(d handler) {
        previewHandler = handler;
    }

    @Override
    public void cc(boolean on) {
        // Does nothing without a flash or when the state already matches.
        if (!flashAvailable || torchOn == on) {
            return;
        }
        // torchOn is recorded before the early returns below, so a request made before the session
        // exists is only remembered.
        torchOn = on;
        if (!afCallbacksEnabled) {
            // TODO this seems to be Samsung specific for now
            return;
        }
        if (requestBuilder == null || captureSession == null) {
            // 在打开相机之前请求闪光
            return;
        }
        // Only the repeating request is updated; the autofocus state is untouched.
        requestBuilder.set(CaptureRequest.FLASH_MODE, on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        try {
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, cameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void a(Handler resultHandler_, int resultWhat_) {
        this.resultHandler = resultHandler_;
        this.resultWhat = resultWhat_;
        this.frameRequested = true;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        synchronized (this) {
            // 预览界面无效时不处理帧。
            if (!surfaceView.getHolder().getSurface().isValid())
                return;
            try {
                if (lastImage != null) {
                    lastImage.close();
                    lastImage = null;
                }
                lastImage = reader.acquireNextImage();
                // Without an armed request the image is closed unread, so the reader keeps
                // flowing.
                if (frameRequested && lastImage != null) {
                    frameRequested = false;
                    int width = lastImage.getWidth();
                    int height = lastImage.getHeight();
                    if (resultHandler != null) {
                        // In YUV_420_888, plane 0 is the luminance plane; its row stride can
                        // exceed the width, so the stride travels with the data.
                        ByteBuffer buffer = lastImage.getPlanes()[0].getBuffer();
                        int rowStride = lastImage.getPlanes()[0].getRowStride();
                        byte[] data_orig;
                        try {
                            // If allocation fails, one garbage collection is requested and the
                            // copy is retried; a second failure drops the frame.
                            data_orig = new byte[buffer.remaining()];
                        } catch (OutOfMemoryError e) {
                            System.gc();
                            if (buffer == null)
                                return;
                            try {
                                data_orig = new byte[buffer.remaining()];
                            } catch (OutOfMemoryError er) {
                                lastImage.close();
                                lastImage = null;
                                return;
                            }
                        }
                        // The bytes are copied out before close, because an Image's buffers are
                        // invalid once it is closed.
                        buffer.get(data_orig);
                        lastImage.close();
                        lastImage = null;
                        // 直接通过处理程序发送预览字节。
                        framingRect = null;
                        framingRect = SM();
                        // The copied bytes, frame size, current camera rotation, row stride and
                        // framing rectangle go into an h instance, which is sent as the message
                        // object.
                        h previewFrame = new h(data_orig, width, height, getCameraRotation(), rowStride, framingRect);
                        resultHandler.obtainMessage(resultWhat, previewFrame).sendToTarget();
                        // The request is spent; another frame needs another a(Handler,int) call.
                        resultHandler = null;
                    }
                } else {
                    if (lastImage != null) {
                        lastImage.close();
                        lastImage = null;
                    }
                }

            } finally {
                if (lastImage != null) {
                    lastImage.close();
                    lastImage = null;
                }
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The holder's size is stored first; S replaces it with the display-based size unless its
        // unchanged-size check returns early. startPreview then runs, which also builds the
        // session when the device opened before the surface existed.
        surfaceSize = new Point(width, height);
        S(width, height);
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
