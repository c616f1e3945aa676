/*
 * Runs a full-screen capture screen for photo, video or audio on behalf of native code identified
 * by a handle, then reports a file path, MIME type and result code back through NativeOnResult.
 * The static show packs the arguments into an intent, and onCreate unpacks them with
 * readIntentExtras. Audio mode builds its own layout and records with a MediaRecorder. Camera
 * modes add overlay buttons and delegate preview, capture and recorder setup to a
 * CaptureController. The controller class is picked once by reflection and cached in a static
 * field. The finish* methods only set the result fields, and onDestroy sends them once. Static
 * angle fields are shared by the orientation listener, the button animations and
 * getCameraRotation.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.support.annotation.Keep;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

public class CaptureActivity extends Activity implements View.OnClickListener {
    /**
     * Native handle from the intent; zero means there is no receiver, so onDestroy reports nothing
     * and getNativeStream returns null.
     */
    private long nativeHandle;
    /**
     * Mode 0 is photo, 1 is audio and 2 is video, as the inline comments in readIntentExtras and
     * onClick mark them.
     */
    private int  mode;
    /**
     * Set by every shutter click and cleared again only when a photo click finds the controller
     * not ready; while set, the orientation listener ignores all events.
     */
    private boolean actionClicked = false;
    private FrameLayout rootLayout;
    private ImageButton flashButton;
    private ImageButton shutterButton;
    private ImageButton switchButton;
    private android.media.MediaRecorder recorder;
    /**
     * isRecording and isPrepared let releaseRecorder call stop and reset only in the recorder
     * states where those calls apply.
     */
    private boolean isRecording;
    private boolean isPrepared;
    private String outputPath;
    /**
     * Starts at 3, the same code finishCancelled sets, so an activity that finishes without any
     * finish* call reports 3 with a null path.
     */
    private int resultCode = 3;
    private String resultMimeType;
    private android.widget.Chronometer timer;
    /**
     * Wall-clock time taken when the audio chronometer is created; onClick uses it to move the
     * chronometer's base forward to the moment recording starts.
     */
    private long timerStartTime;
    private OrientationEventListener orientationListener;

    @Keep
    public static void show(long nHandle, int mode, int cameraId, int videoWidth,
            int videoHeight, int videoQuality, boolean withStorage, int flashMode) {
        DeviceToolsManager.ensureInitialized();
        // Captured before the activity exists; addSwitchButton and addFlashButton multiply it by
        // 90 to get the buttons' first corners.
        displayRotation = Utils.getRotation();

        Activity activity = App.sActivity;
        android.content.Intent intent = new android.content.Intent(activity, CaptureActivity.class);
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putLong("native", nHandle);
        bundle.putInt("mode", mode);
        // Only modes 0 and 2 carry camera arguments, and audio passes just the handle and mode.
        // The key names, including "monochrome" holding withStorage and "flashlight" holding
        // flashMode, must match the ones readIntentExtras reads.
        switch (mode) {
        case 0:
            bundle.putInt("camera_type", cameraId);
            bundle.putInt("width", videoWidth);
            bundle.putInt("height", videoHeight);
            bundle.putInt("quality", videoQuality);
            bundle.putBoolean("monochrome", withStorage);
            bundle.putInt("flashlight", flashMode);
            break;
        case 2:
            bundle.putInt("camera_type", cameraId);
            bundle.putInt("quality", videoQuality);
            break;
        default:
            break;
        }
        intent.putExtras(bundle);
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /**
     * Returns null on any reflection failure. onCreate then finishes as cancelled, so onClick,
     * onPause and onResume, which call the controller without a null check, are not reached.
     */
    private static CaptureController createController() {
        try {
            Class<?> cls = CaptureActivity.resolveCameraImpl();
            // Needs a public no-argument constructor. If resolveCameraImpl returned null, this
            // line throws, and the catch turns that into a null controller.
            return (CaptureController) cls.getDeclaredConstructor().newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Keep
    public static boolean isCameraSupported() {
        // The impl method is static, so passing the class as the invoke receiver has no effect.
        // Any failure, including a null impl class or a missing method, leaves the result false.
        DeviceToolsManager.ensureInitialized();
        boolean supported = false;
        try {
            Class<?> cls = CaptureActivity.resolveCameraImpl();
            supported = (Boolean) cls.getDeclaredMethod("isCameraSupported").invoke(cls);
        } catch (Exception ex) {
        }
        return supported;
    }

    @Keep
    public static int[] getSupportedCameraResolutions(int cameraIndex) {
        DeviceToolsManager.ensureInitialized();
        int[] resolutions = null;
        try {
            Class<?> cls = CaptureActivity.resolveCameraImpl();
            // The layout of the returned array is set by the impl class. Any reflection failure
            // returns null rather than an empty array, so callers must check for null.
            resolutions = (int[]) cls.getDeclaredMethod("getSupportedCameraResolutions", int.class).invoke(cls, cameraIndex);
        } catch (Exception ex) {
        }
        return resolutions;
    }

    @Keep
    public static boolean isSpecificDeviceCameraSupported(int type) {
        DeviceToolsManager.ensureInitialized();
        boolean supported = false;
        try {
            Class<?> cls = CaptureActivity.resolveCameraImpl();
            // Same reflective pattern as isCameraSupported. The meaning of type is passed through
            // unchanged to the impl.
            supported = (Boolean) cls.getDeclaredMethod("isSpecificDeviceCameraSupported", int.class).invoke(cls, type);
        } catch (Exception ex) {
        }
        return supported;
    }

    /**
     * Decides whether setupCameraLayout adds a switch button; any reflection failure counts as a
     * single camera.
     */
    private static boolean hasSeveralCameras() {
        boolean several = false;
        try {
            Class<?> cls = CaptureActivity.resolveCameraImpl();
            several = (Boolean) cls.getDeclaredMethod("hasSeveralCameras").invoke(cls);
        } catch (Exception ex) {
        }
        return several;
    }

    /**
     * Resolves once and caches in a static field. On API 23+ the newer class is used only if its
     * isCamera2ApiSupported returns true, and otherwise the older class is loaded. An exception
     * while probing the newer class jumps straight to the catch, so the older class is not tried
     * on that call. The field stays null, and the next call probes again.
     */
    private static Class<?> resolveCameraImpl() {
        if (cameraImplClass == null) {
            try {
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    Class<?> cameraNewImpl = Class.forName("com.e1c.mobile.CameraNewImpl");
                    boolean supported = (Boolean) cameraNewImpl.getDeclaredMethod("isCamera2ApiSupported").invoke(cameraNewImpl);
                    if (supported) {
                        cameraImplClass = cameraNewImpl;
                    }
                }
                if (cameraImplClass == null) {
                    cameraImplClass = Class.forName("com.e1c.mobile.CameraOldImpl");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return cameraImplClass;
    }

    /**
     * naturalPortrait changes how animateButtonsRotation and getCameraRotation read angles. It
     * starts true and is recomputed in every onCreate.
     */
    private static boolean naturalPortrait  = true;
    /**
     * Treated as a count of quarter turns, because callers multiply it by 90 before calling
     * gravityForRotation.
     */
    private static int     displayRotation  = 0;
    /**
     * previousAngle is the angle the buttons were last laid out for. currentAngle is the latest
     * angle from the sensor, rounded to 0, 90, 180 or 270. Both are static, so onCreate resets
     * them for each new activity.
     */
    private static int     previousAngle;
    private static int     currentAngle;
    private static Class<?> cameraImplClass;

    /**
     * Call order used by this activity: initialize in onCreate; isReady before every photo or
     * video click; startCapture for photo; beforeRecorderPrepare and afterRecorderPrepare around
     * recorder.prepare for video; onPause and onResume from the lifecycle; release in onDestroy.
     */
    public interface CaptureController {
        void initialize(CaptureActivity context, FrameLayout rootLayout,
                int cameraType, int mode, int videoQuality, int videoWidth,
                int videoHeight, boolean withStorage, int flashMode);
        boolean isReady();

        void startCapture();
        void switchCamera();
        void setFlashMode(int mode);

        void beforeRecorderPrepare(android.media.MediaRecorder recorder);
        void afterRecorderPrepare(android.media.MediaRecorder recorder);

        void onPause();
        void onResume();
        void release();
    }
    /**
     * The fields up to flashMode are filled from the intent by readIntentExtras. flashMode is also
     * changed by the flash button.
     */
    private int quality;
    private int width;
    private int height;
    private boolean withStorage;
    private int flashMode;
    private CaptureController controller;

    @SuppressLint("RtlHardcoded")
    private int gravityForRotation(int rotation, int cornerIndex) {
        // При повороте по часовой стрелке эти значения должны
        // возвращаться в порядке:
        //     top-right    | 0->90
        //     bottom-right | 90->180
        //     bottom-left  | 180->270
        //     top-left     | 270->360
        // Пример: при угле 90 градусов и useFirstCorner -> bottom-right
        //         при угле 180 градусов и useFirstCorner=false -> bottom-right
        int gravity;
        // Corner 0 is used by the switch button and corner 1 by the flash button, so the two never
        // share a corner. For example, rotation 90 puts the switch button bottom-right and the
        // flash button top-right. Angles other than 0, 90, 180 and 270 fall back to the 0 layout.
        boolean useFirstCorner = (cornerIndex == 0);
        switch (rotation) {
            case 0:
                gravity = useFirstCorner ? Gravity.TOP | Gravity.RIGHT : Gravity.TOP | Gravity.LEFT;
                break;
            case 90:
                gravity = useFirstCorner ? Gravity.BOTTOM | Gravity.RIGHT : Gravity.TOP | Gravity.RIGHT;
                break;
            case 180:
                gravity = useFirstCorner ? Gravity.BOTTOM | Gravity.LEFT : Gravity.BOTTOM | Gravity.RIGHT;
                break;
            case 270:
                gravity = useFirstCorner ? Gravity.TOP | Gravity.LEFT : Gravity.BOTTOM | Gravity.LEFT;
                break;
            default:
                gravity = useFirstCorner ? Gravity.TOP | Gravity.RIGHT : Gravity.TOP | Gravity.LEFT;
                break;
        }
        return gravity;
    }

    private void animateButtonsRotation(int from, int to) {
        // On a device whose natural orientation is landscape, both angles are shifted by a quarter
        // turn. For example, 270 to 0 becomes 0 to 90, because 270+90=360 is folded to 0.
        if (!naturalPortrait) {
            from = normalizeAngle(from + 90);
            to = normalizeAngle(to + 90);
        }
        android.view.animation.Animation rotate = createRotateAnimation(from, to);
        // Нужно крутить только кнопку затвора, кнопки переключения камеры и
        // управления викспышкой.
        if (mode == 0) {
            shutterButton.startAnimation(rotate);
        }
        // The shutter and flash buttons rotate only in photo mode, while the switch button rotates
        // in any camera mode it exists in.
        if (flashButton != null && mode == 0) {
            flashButton.startAnimation(rotate);
        }
        if (switchButton != null) {
            switchButton.startAnimation(rotate);
        }
    }

    private android.view.animation.Animation createRotateAnimation(int from, int to) {
        // Without these swaps, 0 to 270 would spin 270 degrees the long way round. Using 360 as
        // the start turns it into a 90-degree move (360 to 270), and 270 to 0 likewise becomes 270
        // to 360.
        if (((from == 0) && (to == 270))) {
            from = 360;
        } else if (from == 270 && to == 0) {
            to = 360;
        }
        // The pivot comes from the shutter button, yet the same animation object is applied to the
        // switch and flash buttons too. All three are 60dp squares in camera modes.
        android.view.animation.RotateAnimation rotate = new android.view.animation.RotateAnimation(
                from,
                to,
                shutterButton.getWidth()/2,
                shutterButton.getHeight()/2);
        rotate.setDuration(300);
        // Fill-after keeps each button at its end angle once the 300 ms animation finishes;
        // without it the buttons would snap back.
        rotate.setFillAfter(true);
        rotate.setFillEnabled(true);

        return rotate;
    }

    private int normalizeAngle(int angle) {
        // Folds only 360 to 0. The listener's formula never gives more than 360, and the +90 shift
        // in animateButtonsRotation gives at most 360.
        if (angle == 360) {
            angle = 0;
        }
        return angle;
    }

    private void updateSwitchGravity(int rotation) {
        if (switchButton != null) {
            android.widget.FrameLayout.LayoutParams l =
                (android.widget.FrameLayout.LayoutParams)switchButton.getLayoutParams();
            // Changes the existing params in place and sets them again, so the new gravity
            // triggers a relayout.
            l.gravity = gravityForRotation(rotation, 0);
            switchButton.setLayoutParams(l);
        }
    }

    private void updateFlashGravity(int rotation) {
        if (flashButton != null) {
            android.widget.FrameLayout.LayoutParams params =
                (android.widget.FrameLayout.LayoutParams)flashButton.getLayoutParams();
            params.gravity = gravityForRotation(rotation, 1);
            flashButton.setLayoutParams(params);
        }
    }

    /**
     * Turns the latest sensor angle and the device's natural orientation into a rotation for the
     * front or back camera. For example, naturalPortrait with currentAngle 0 gives 270 for the
     * back camera, and 90 for the front one. Cases without an assignment keep 0, such as angle 90
     * on a natural-portrait device. The listener and onCreate only ever store 0, 90, 180 or 270.
     */
    public int getCameraRotation(boolean isFront) {
        int result = 0;
        switch (currentAngle) {
            case 0:
                if (naturalPortrait) {
                    result = isFront ? 90 : 270;
                }
                break;

            case 90:
                if (!naturalPortrait) {
                    result = isFront ? 270 : 90;
                }
                break;

            case 180:
                if (naturalPortrait) {
                    result = isFront ? 270 : 90;
                } else {
                    result = 180;
                }
                break;

            case 270:
                if (naturalPortrait) {
                    result = 180;
                } else {
                    result = isFront ? 90 : 270;
                }
                break;

            default:
                return 0;
        }
        return result;
    }
  
    public void resumeRecording() {
        // Starts the recorder that startVideoRecording prepared, and gives the shutter back its
        // click listener. The recorder must already be prepared, since this line uses it without a
        // null check. isRecording is set only here, so a video click finishes only after this
        // call.
        recorder.start();
        isRecording = true;
        shutterButton.setOnClickListener(this);
    }

    NativeFileOutputStream getNativeStream() {
        // Returns null once onDestroy has reported and cleared the handle, or when the intent
        // carried no handle.
        if (nativeHandle != 0)
            return NativeGetStream(nativeHandle);
        return null;
    }

    void finishCancelledAudio() {
        // Each finish* method only stores the path, MIME type and code for onDestroy to send.
        // finish first runs onPause, whose releaseRecorder clears outputPath if stopping the
        // recorder fails.
        outputPath = null;
        resultMimeType = null;
        resultCode = 1;
        finish();
    }

    void finishCancelled() {
        outputPath = null;
        resultMimeType = null;
        resultCode = 3;
        finish();
    }

    void finishWithVideoError() {
        outputPath = null;
        resultMimeType = null;
        resultCode = 2;
        finish();
    }

    void finishWithPhoto() {
        // The photo result always carries a null path.
        outputPath = null;
        resultMimeType = "image/jpeg";
        resultCode = 0;
        finish();
    }

    void finishWithAudio() {
        // outputPath keeps the file that startAudioRecording created. The MIME type matches the
        // 3GP/AMR_NB settings used there.
        resultMimeType = "audio/3gpp";
        resultCode = 0;
        finish();
    }

    void finishWithVideo() {
        // outputPath keeps the .mp4 file that startVideoRecording created.
        resultMimeType = "video/mp4";
        resultCode = 0;
        finish();
    }

    private void setupWindowFlags() {
        // requestWindowFeature has to run before any setContentView, which is why onCreate calls
        // this before building a layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

// Parse args -->

  private int readIntentExtras() {
    // Get the params extras bundle from the request
    android.os.Bundle extras = getIntent().getExtras();
    // Returns the camera type for modes 0 and 2, or -1 when there are no extras or the mode is
    // audio. Missing keys read as 0, so a missing "native" gives a zero handle and no result is
    // reported.
    int result = -1;
    if (extras != null) {
        nativeHandle = extras.getLong("native");
        mode = extras.getInt("mode");
        switch (mode) {
        case 0: /* photo */
          result = extras.getInt("camera_type");
          width = extras.getInt("width");
          height = extras.getInt("height");
          quality = extras.getInt("quality");
          withStorage = extras.getBoolean("monochrome");
          flashMode = extras.getInt("flashlight");
          break;
        case 2: /* video */
          result = extras.getInt("camera_type");
          quality = extras.getInt("quality");
          break;
        default:
          break;
        }
    }
    return result;
  }

// Parse args <--

// OnCreate step's -->

    private void setupAudioLayout() {
        // Microphone image
        android.widget.ImageView microphone = new android.widget.ImageView(this);
        int padding = Utils.dpToPx(this, 20);
        // In landscape, the microphone image gets no vertical padding, leaving more of the short
        // height for the image.
        if (Utils.isLandscape()) {
            microphone.setPadding(padding, 0, padding, 0);
        } else {
            microphone.setPadding(padding, padding, padding, padding);
        }

        microphone.setAdjustViewBounds(true);
        microphone.setImageBitmap(Utils.loadAssetBitmap(this, "mobui/microphone.png"));
        android.widget.FrameLayout.LayoutParams params;
        params = new android.widget.FrameLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL;
        params.bottomMargin = Utils.dpToPx(this, 30);
        rootLayout.addView(microphone, params);
        // Audio timer
        timer = new android.widget.Chronometer(this);
        // The chronometer's base is its creation time, so onClick later adds the wall time that
        // has passed since this moment. That way the display starts from zero when recording
        // begins, not when the screen opened.
        timerStartTime = System.currentTimeMillis();
        timer.setTextSize(60);
        timer.setGravity(Gravity.CENTER);
        timer.setTextColor(Color.BLACK);
        params = new android.widget.FrameLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL;
        params.bottomMargin = Utils.dpToPx(this, 50);
        rootLayout.addView(timer, params);
        // Shutter button
        addShutterButton(rootLayout);

        rootLayout.setBackgroundColor(Color.WHITE);
        // Audio mode sets its own content view, while camera modes set it in onCreate after the
        // controls are added.
        setContentView(rootLayout);
    }

    private void setupCameraLayout() {
        android.widget.FrameLayout controlsLayout = new android.widget.FrameLayout(getApplicationContext());
        // The controls sit in their own full-size FrameLayout added to rootLayout, which the
        // controller later receives in initialize.
        controlsLayout.setBackgroundColor(Color.argb(1, 0, 0, 0));
        android.widget.FrameLayout.LayoutParams layoutParams =
            new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
        rootLayout.addView(controlsLayout, layoutParams);

        addShutterButton(controlsLayout);

        if (hasSeveralCameras()) {
            addSwitchButton(controlsLayout);
        }

        // The flash button appears only if the device reports a camera flash, and this check is
        // made through the package manager of App.sActivity.
        if (App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            addFlashButton(controlsLayout);
        }
    }

    private void updateFlashIcon() {
        String name;
        // 0 shows the off icon, 1 the on icon, and any other value the auto icon. flashButton must
        // already exist, which holds for both callers.
        switch (flashMode) {
        case 0:
            name = "mobui/camera_flash_off_btn.png";
            flashButton.setImageBitmap(Utils.loadAssetBitmap(this, name));
            break;
        case 1:
            name = "mobui/camera_flash_on_btn.png";
            flashButton.setImageBitmap(Utils.loadAssetBitmap(this, name));
            break;
        default:
            name = "mobui/camera_flash_auto_btn.png";
            flashButton.setImageBitmap(Utils.loadAssetBitmap(this, name));
            break;
        }
    }

    private void createOrientationListener() {
        // Built only once per activity, and only for camera modes. onStart enables it and onStop
        // disables it.
        if (orientationListener == null) {
            orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
                  long lastChangeTime = 0;
                  // Starts from the angle onCreate set, so the first reading that matches the
                  // layout does not count as a change.
                  int  pendingAngle = previousAngle;

                  @Override
                  public void onOrientationChanged(int orientation) {
                      // Once a shutter click has acted, orientation changes are ignored for the
                      // rest of this activity, so the buttons and getCameraRotation keep the
                      // angle they had at the action.
                      if (actionClicked)
                          return;
                      if (orientation != -1) {
                          // Rounds the sensor reading to the nearest quarter turn, in the opposite
                          // direction. For example, 100 gives (405-100)/90*90 = 270, and 10 gives
                          // 360, which is folded to 0. Readings 316 to 359 and 0 to 45 all give 0.
                          currentAngle = normalizeAngle((405 - orientation) / 90 * 90);

                          if (pendingAngle != currentAngle) {
                              // Each new rounded angle restarts the 150 ms stability timer.
                              lastChangeTime = System.currentTimeMillis();
                              pendingAngle = currentAngle;
                          }
                      }

                      // Apply the new angle only after it has been stable for a while
                      if ((lastChangeTime != 0) && (System.currentTimeMillis() - lastChangeTime > 150)) {
                          lastChangeTime = 0;
                          // The corners are updated before the animation starts, so the buttons
                          // turn in their new positions.
                          if (previousAngle != currentAngle) {
                              Utils.log(this + ".onOrientationChanged()" + " mPreviousAngle = " + previousAngle + ", mCurrentAngle = " + currentAngle);
                              updateSwitchGravity(currentAngle);
                              updateFlashGravity(currentAngle);
                              animateButtonsRotation(previousAngle, currentAngle);
                              previousAngle = currentAngle;
                          }
                      }
                  }
              };
        }
    }

// OnCreate step's <--

// Additional UI -->

    private void addShutterButton(android.view.ViewGroup layout) {
        shutterButton = new ImageButton(this);
        // Modes 1 and 2 both get the start image; only photo mode gets the photo image.
        shutterButton.setImageBitmap(Utils.loadAssetBitmap(this,
            mode == 2 /* video */ ? "mobui/camera_start_btn.png" :
                (mode == 0 /* photo */ ? "mobui/camera_photo_btn.png" : "mobui/camera_start_btn.png")));
        shutterButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        shutterButton.setOnClickListener(this);
        android.widget.FrameLayout.LayoutParams params;
        // Camera modes use a 60dp square at the bottom centre. Audio mode uses a 50dp-high bar
        // with a quarter of the screen width as margin on each side. For example, a 1080 px screen
        // gets 270 px margins and a 540 px bar.
        if (mode != 1 /* not audio */) {
            int size = Utils.dpToPx(this, 60);
            params = new android.widget.FrameLayout.LayoutParams(size, size);
            params.gravity = Gravity.CENTER_HORIZONTAL| Gravity.BOTTOM;
        } else { 
            params = new android.widget.FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, 
                Utils.dpToPx(this, 50));
            params.gravity = Gravity.CENTER_HORIZONTAL| Gravity.BOTTOM;
            int sideMargin = Utils.getScreenWidth()/4;
            params.leftMargin = sideMargin;
            params.rightMargin = sideMargin;
        }
        layout.addView(shutterButton, params);
    }

    private void addSwitchButton(android.view.ViewGroup layout) {
        switchButton = new ImageButton(this);
        switchButton.setImageBitmap(Utils.loadAssetBitmap(this, "mobui/camera_change_btn.png"));
        switchButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int size = Utils.dpToPx(this, 60);
        android.widget.FrameLayout.LayoutParams layoutParams = new android.widget.FrameLayout.LayoutParams(size, size);
        // The first corner comes from the rotation captured in show; the orientation listener
        // moves it later.
        layoutParams.gravity = gravityForRotation(displayRotation * 90, 0);
        layout.addView(switchButton, layoutParams);

        switchButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // The controller handles the actual camera change.
                controller.switchCamera();
            }
        });
    }

    private void addFlashButton(android.view.ViewGroup layout) {
        flashButton = new ImageButton(this);
        updateFlashIcon();
        flashButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int size = Utils.dpToPx(this, 60);
        android.widget.FrameLayout.LayoutParams layoutParams = new android.widget.FrameLayout.LayoutParams(size, size);
        layoutParams.gravity = gravityForRotation(displayRotation * 90, 1);
        layout.addView(flashButton, layoutParams);

        android.view.View.OnClickListener listener = new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // Cycles 0, 1, 2, 0. The icon changes first, and then the controller gets the new
                // mode.
                flashMode = (flashMode + 1) % 3;
                updateFlashIcon();
                controller.setFlashMode(flashMode);
            }
        };
        flashButton.setOnClickListener(listener);
    }

// Additional UI <--

// gui control -->

    @Override
    public void onClick(android.view.View view) {
        actionClicked = true;
        switch (mode) {
        case 1: /* audio */
            // In audio, the first click starts recording and the next one finishes. The view check
            // means only the shutter can start recording.
            if (isRecording) {
                shutterButton.setOnClickListener(null);
                shutterButton.setVisibility(android.view.View.GONE);
                timer.stop();
                finishWithAudio();
            } else if (view == shutterButton) {
                if (startAudioRecording()) {
                    shutterButton.setImageBitmap(Utils.loadAssetBitmap(this, "mobui/camera_stop_btn.png"));
                    // For example, if recording starts 5 s after the layout was built, the base
                    // moves 5000 ms later and the display starts at 00:00.
                    timer.setBase(timer.getBase() + System.currentTimeMillis() - timerStartTime);
                    timer.start();
                }
            }
            break;

        case 0: /* photo */
            // If the camera is not ready, the click is ignored and actionClicked is cleared, so
            // the buttons keep following orientation.
            if (controller.isReady()) {
                shutterButton.setOnClickListener(null);
                shutterButton.setVisibility(android.view.View.GONE);
                if (switchButton != null) {
                    switchButton.setVisibility(android.view.View.GONE);
                }
                if (flashButton != null) {
                    flashButton.setVisibility(android.view.View.GONE);
                }
                // The controls stay hidden and orientation updates stay frozen, since
                // actionClicked is still set, while the controller captures.
                controller.startCapture();
            } else {
                actionClicked = false;
            }
            break;

        case 2: /* video */
            if (!controller.isReady()) {
                break;
            }
            // isRecording becomes true only through resumeRecording. Until then, a click after a
            // successful start goes back to startVideoRecording.
            if (isRecording) {
                shutterButton.setOnClickListener(null);
                shutterButton.setVisibility(android.view.View.GONE);
                finishWithVideo();
            } else if (startVideoRecording()) {
                if (switchButton != null)
                    switchButton.setVisibility(android.view.View.GONE);
                shutterButton.setImageBitmap(Utils.loadAssetBitmap(this, "mobui/camera_stop_btn.png"));
            }
            break;

        default:
            break;
        }
    }

    // mediaRecordingAPI --

    private void releaseRecorder() {
        // The steps run in order stop, reset, release, each only when its state applies. A failed
        // stop clears outputPath, so no path is reported for that file. The keep-screen-on flag
        // that startVideoRecording added is cleared here too.
        if (recorder != null) {
            if (isRecording) {
                try {
                    recorder.stop();
                } catch (RuntimeException exc) {
                    outputPath = null;
                }
                isRecording = false;
            }
            if (isPrepared) {
                recorder.reset();
                isPrepared = false;
            }
            recorder.release();
            recorder = null;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private boolean startVideoRecording() {
        try {
            // The listener is detached while the recorder is set up. For video, shutter clicks are
            // restored by resumeRecording (or by onResume, or a failed setup), so a second tap
            // cannot start another recording before it is running.
            shutterButton.setOnClickListener(null);
            // Keeps the screen on while recording; releaseRecorder clears the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            recorder = new MediaRecorder();
            // The controller sets the recorder's sources and format here. MediaRecorder needs
            // those before setOutputFile and prepare, so this call must come first.
            controller.beforeRecorderPrepare(recorder);

            outputPath = Utils.createMediaFilePath("multimedia/video", ".mp4");
            recorder.setOutputFile(outputPath);
            recorder.prepare();
            isPrepared = true;
            // The recorder is prepared but not started here; recording begins when resumeRecording
            // is called.
            controller.afterRecorderPrepare(recorder);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            releaseRecorder();
            shutterButton.setOnClickListener(this);
            return false;
        }
    }

    private boolean startAudioRecording() {
        try {
            // The calls run in the order MediaRecorder needs: audio source, output format,
            // encoder, output file, prepare, then start.
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            outputPath = Utils.createMediaFilePath("multimedia/audio", ".3gp");
            recorder.setOutputFile(outputPath);
            recorder.prepare();
            recorder.start();
            isRecording = true;
            shutterButton.setOnClickListener(this);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            // isPrepared is never set on the audio path, so releaseRecorder skips reset here but
            // still releases the recorder.
            releaseRecorder();
            return false;
        }
    }

    // <-- mediaRecordingAPI

// gui control <--

    private int lastMultiWindowOrientation = -1;
    
    /**
     * Back clears the path and reports a cancel: 1 in audio mode, 3 otherwise.
     */
    @Override
    public void onBackPressed() {
      outputPath = null;
      resultMimeType = null;
      resultCode = mode == 1 /* audio */ ? 1 : 3;
      finish();
    }

    @Override
    public void onCreate(android.os.Bundle bundle) {
        super.onCreate(bundle);
        try {
            // If this call throws anything, the activity closes before the intent is read.
            // nativeHandle then stays 0, so onDestroy reports nothing.
            com.e1c.mobile.PushNotificationService.NativeFake();
        } catch (Throwable ex) {
            super.finish();
            return;
        }

        previousAngle = 0;
        currentAngle = 0;
        
        // The screen stays locked to portrait; only the buttons follow the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        naturalPortrait = Utils.isNaturalOrientationPortrait();
        if (!naturalPortrait) {
            // Together with the +90 shift in animateButtonsRotation, 270 maps to 0, so the first
            // animation on a landscape-natural device starts from the unrotated buttons.
            previousAngle = 270;
        }

        setupWindowFlags();
        int cameraId = readIntentExtras();
        
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
          // On API 24+ the root has to be a RotatableFrameLayout, because the multi-window
          // listener below rotates it through the overridden setRotation.
          rootLayout = new RotatableFrameLayout(this);
        }
        else {
          rootLayout = new FrameLayout(this);
        }
        
        
        if (mode == 1 /* audio */) {
            setupAudioLayout();
        } else {
            setupCameraLayout();
            rootLayout.setBackgroundColor(Color.BLACK);
            setContentView(rootLayout);

            createOrientationListener();
            // If no controller can be made, the activity finishes with code 3 instead of showing a
            // camera.
            controller = createController();
            if (controller != null) {
                controller.initialize(this, rootLayout,
                    cameraId, mode, quality, width, height, withStorage,
                    flashMode);
            } else {
                finishCancelled();
            }
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
           rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
             @SuppressLint("NewApi")
            @Override
             public void onGlobalLayout() {
                 // In split-screen mode, the portrait-locked root is turned against the current
                 // screen orientation. For example, landscape gives -90, and RotatableFrameLayout
                 // then swaps its measured width and height. The rotation is applied again only
                 // when the orientation changes.
                 if (isInMultiWindowMode())
                 {
                   int currentSplitOrientation = Utils.getScreenOrientation();
                   if (lastMultiWindowOrientation != currentSplitOrientation)
                   {
                      switch (currentSplitOrientation){
                      case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                        rootLayout.setRotation(0);
                        break;
                      case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                        rootLayout.setRotation(-90);
                        break;
                      case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                        rootLayout.setRotation(-180);
                        break;
                      case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                        rootLayout.setRotation(-270);
                        break;
                      }
                      lastMultiWindowOrientation = currentSplitOrientation;
                   }
                 }
             }
           });
           
        }
    }


    @Override
    public void onDestroy() {
        // The controller is released before super.onDestroy, and the result is sent afterwards.
        if (controller != null) {
            controller.release();
            controller = null;
        }
        super.onDestroy();
        if (nativeHandle != 0) {
            // Sends the stored result once; clearing the handle stops any repeat send and makes
            // getNativeStream return null from here on.
            NativeOnResult(nativeHandle, outputPath, resultMimeType, resultCode);
            nativeHandle = 0;
        }
    }


    @Override
    protected void onPause() {
        // Any recorder is stopped and released first. onResume then shows a fresh start button,
        // because a recording cannot survive a pause.
        releaseRecorder();
        if (mode != 1 /* not audio */) {
            // The listener is put back here so the shutter works after onResume, even if a click
            // had removed it.
            shutterButton.setOnClickListener(this);
            shutterButton.setVisibility(android.view.View.GONE);
            if (switchButton != null)
                switchButton.setVisibility(android.view.View.GONE);
            controller.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mode != 1 /* not audio */) {
            // The controller resumes before the shutter is shown and given its listener again.
            controller.onResume();
            shutterButton.setImageBitmap(Utils.loadAssetBitmap(this,
                mode == 0? "mobui/camera_photo_btn.png" : "mobui/camera_start_btn.png"));
            shutterButton.setOnClickListener(this);
            shutterButton.setVisibility(android.view.View.VISIBLE);
            if (switchButton != null)
                switchButton.setVisibility(android.view.View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener exists only in camera modes and is null in audio mode, so both checks are
        // needed.
        if (orientationListener != null)
            orientationListener.enable();
    }

    @Override
    protected void onStop() {
        if (orientationListener != null)
            orientationListener.disable();
        super.onStop();
    }

    /**
     * NativeOnResult sends the final path, MIME type and code to the handle, and NativeGetStream
     * gets a stream for it.
     */
    static native void NativeOnResult(long handle, String path, String mimeType, int result);
    static native NativeFileOutputStream NativeGetStream(long handle);
    
    /**
     * The layout rotates itself by storing the angle and applying it during measurement. This way,
     * rotating by a quarter turn also swaps the space its children get.
     */
    static class RotatableFrameLayout extends  FrameLayout
    {
      public RotatableFrameLayout(Context context) {
        super(context);
      }
      float rotation;
      
      @SuppressLint("NewApi")
      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = MeasureSpec.getSize(widthMeasureSpec);
        float height = MeasureSpec.getSize(heightMeasureSpec);
        
        // For -90 and -270 the width and height specs are swapped. The pivot is set at the centre
        // of a square whose side is the parent's height for -90, or its width for -270, so the
        // rotated box covers the parent exactly. For example, a 2000x1000 parent measures this
        // view as 1000x2000 and rotates it -90 about (500, 500), which fills 0..2000 by 0..1000.
        if (rotation == -90)
        {
          super.onMeasure(heightMeasureSpec, widthMeasureSpec);
          super.setPivotX(height / 2.0F);
          super.setPivotY(height / 2.0F);
        }
        else if (rotation == -270)
        {
          super.onMeasure(heightMeasureSpec, widthMeasureSpec);
          super.setPivotX(width / 2.0F);
          super.setPivotY(width / 2.0F);
        } 
        else 
        {
          // Any other angle, such as 0 or -180, keeps the specs and rotates about the centre.
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          super.setPivotX(width / 2.0F);
          super.setPivotY(height / 2.0F);
        }
        super.setRotation(rotation);
      }
      
      @SuppressLint("NewApi")
      @Override
      public void setRotation(float rotation) {
        // The angle is not applied here. It is only stored, and requestLayout causes onMeasure to
        // apply it with the right pivot and swapped size.
        this.rotation = rotation;
        requestLayout();
      }
    }
}
