/*
 * Robolectric tests of CaptureActivity's photo, video and audio capture, run against both the old
 * Camera API and camera2 with devices faked through Robolectric shadows. Each case calls
 * CaptureActivity.show, which starts the capture activity from App. start builds that activity
 * from the started intent, surface supplies the preview surface, and result tears the activity
 * down and reads the NativeOnResult call. The chosen camera implementation is cached in the static
 * cameraImplClass, so device and tearDown clear it and each device setup picks anew.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.util.Size;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureActivityTest {
    /**
     * The handle passed to show. It comes back as the first argument of NativeOnResult and keys
     * the bytes that Engine.written returns.
     */
    static final long H = 7;
    static final int BLOB = 0x21; // the internal format of JPEG
    App app;
    ActivityController<CaptureActivity> ctrl;
    CaptureActivity act;

    /** ShadowCamera hands over an empty picture; this camera takes a 1280x960 one. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback r, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Only the JPEG callback is called, with a 1280x960 picture compressed at quality 90.
            Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    @Before
    public void setUp() {
        Engine.reset();
        // The App is only instantiated, not taken through onCreate. It is set as the static
        // activity so CaptureActivity's static calls have an activity to use.
        App.sActivity = app = Robolectric.buildActivity(App.class).get();
    }

    @After
    public void tearDown() {
        App.sActivity = null;
        ReflectionHelpers.setStaticField(CaptureActivity.class, "cameraImplClass", null);
    }

    /** Cameras 0 (back) .. n-1 (front), for the old API or for camera2 at hardware level 3. */
    void device(boolean camera2, int n, boolean flash) {
        ReflectionHelpers.setStaticField(CaptureActivity.class, "cameraImplClass", null);
        ShadowCamera.clearCameraInfo();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        for (int i = 0; i < n; i++) {
            if (!camera2) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                // Index 0 is CAMERA_FACING_BACK and 1 is CAMERA_FACING_FRONT.
                info.facing = i;
                ShadowCamera.addCameraInfo(i, info);
                continue;
            }
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics s = shadowOf(c);
            s.set(CameraCharacteristics.LENS_FACING, i == 0 ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
            // Level 3 is INFO_SUPPORTED_HARDWARE_LEVEL_3.
            s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, 3);
            s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
            // Two JPEG output sizes, 1280x960 and 640x480, which is the list cameraQueries expects
            // for camera2.
            s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(BLOB, new Size(1280, 960)).addOutputSize(BLOB, new Size(640, 480))
                .addOutputSize(new Size(640, 480)).addOutputSize(new Size(1280, 720)).build());
            shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("" + i, c);
        }
    }

    /** Starts what show() asked for and plays the preview surface. */
    ViewGroup start() {
        // show has already asked App to start the capture activity; its intent is consumed here
        // and used to build and set up the activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        ctrl = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
        act = ctrl.get();
        ViewGroup root = (ViewGroup) act.findViewById(android.R.id.content);
        // The first child of the content frame is the activity's own layout root. In camera modes,
        // the preview is its child 0 and the button row is child 1.
        return (ViewGroup) root.getChildAt(0);
    }

    void surface(ViewGroup root) {
        // Idling first lets the activity add its preview view. A SurfaceView gets a 480x800
        // surface change, and a texture view gets a texture only when it has none, so a later call
        // after switching cameras keeps the existing texture.
        shadowOf(Looper.getMainLooper()).idle();
        View preview = root.getChildAt(0);
        if (preview instanceof SurfaceView) {
            shadowOf((SurfaceView) preview).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 800);
        } else if (!((PreviewTextureView) preview).isAvailable()) {
            PreviewTextureView tv = (PreviewTextureView) preview;
            SurfaceTexture st = new SurfaceTexture(0);
            tv.setSurfaceTexture(st);
            tv.getSurfaceTextureListener().onSurfaceTextureAvailable(st, 480, 800);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    Engine.Call result() {
        // Returns null while the activity is still running, letting callers assert that no result
        // was sent yet.
        if (!act.isFinishing())
            return null;
        // The full teardown runs before the first NativeOnResult call is read.
        ctrl.pause().stop().destroy();
        return Engine.calls("NativeOnResult").get(0);
    }

    @Test
    public void cameraQueries() throws Exception {
        for (boolean camera2 : new boolean[] { false, true }) {
            device(camera2, 0, false);
            // Without cameras, neither API reports support or resolutions.
            assertFalse(CaptureActivity.isCameraSupported());
            assertNull(CaptureActivity.getSupportedCameraResolutions(0));
            assertFalse(CaptureActivity.isSpecificDeviceCameraSupported(0));
            device(camera2, 1, false);
            assertTrue(CaptureActivity.isCameraSupported());
            // Resolutions come flattened as width, height pairs; for camera2 they are the two JPEG
            // sizes set in device.
            assertEquals(camera2 ? "[1280, 960, 640, 480]" : "[320, 240, 640, 480, 800, 600]",
                Arrays.toString(CaptureActivity.getSupportedCameraResolutions(0)));
            assertTrue(CaptureActivity.isSpecificDeviceCameraSupported(0));
            assertFalse(CaptureActivity.isSpecificDeviceCameraSupported(1));
            assertSame(camera2 ? CameraNewImpl.class : CameraOldImpl.class,
                ReflectionHelpers.getStaticField(CaptureActivity.class, "cameraImplClass"));
        }
        // camera2 for every hardware level but legacy (2)
        CameraCharacteristics c = ((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).getCameraCharacteristics("0");
        for (int level = 0; level <= 4; level++) {
            shadowOf(c).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
            // Clearing the cache each round makes isCameraSupported choose the implementation
            // again for the new level.
            ReflectionHelpers.setStaticField(CaptureActivity.class, "cameraImplClass", null);
            CaptureActivity.isCameraSupported();
            assertSame(level == 2 ? CameraOldImpl.class : CameraNewImpl.class,
                ReflectionHelpers.getStaticField(CaptureActivity.class, "cameraImplClass"));
        }
    }

    void photo(boolean camera2) {
        device(camera2, 2, true);
        // The second argument picks the capture kind: 0 for photo here, 1 for audio and 2 for
        // video elsewhere. 640 reaches the intent as width and 90 as quality.
        CaptureActivity.show(H, 0, 0, 640, 480, 90, false, 0);
        ViewGroup root = start();
        assertEquals(640, act.getIntent().getIntExtra("width", 0));
        assertEquals(90, act.getIntent().getIntExtra("quality", 0));
        View preview = root.getChildAt(0);
        assertTrue(preview instanceof CameraSurfaceView || preview instanceof PreviewTextureView);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, preview.getLayoutParams().height);
        ViewGroup buttons = (ViewGroup) root.getChildAt(1);
        // Two cameras with flash give three buttons: shutter, camera switch and flash mode.
        assertEquals(3, buttons.getChildCount());
        View shutter = buttons.getChildAt(0);
        shutter.performClick();
        // The shutter does not end the activity before the preview surface exists.
        assertFalse(act.isFinishing());
        surface(root);
        CaptureActivity.CaptureController c = ReflectionHelpers.getField(act, "controller");
        assertTrue(c.isReady());
        String[] flash = { "on", "auto", "off" };
        // Each flash click moves on to the next mode: on, auto, then off.
        for (int i = 0; i < 3; i++) {
            buttons.getChildAt(2).performClick();
            if (camera2) // the repeating request: AE modes ON_ALWAYS_FLASH, ON_AUTO_FLASH, ON
                assertEquals(3 - i, (int) ((CaptureRequest.Builder) ReflectionHelpers.getField(c, "request"))
                    .get(CaptureRequest.CONTROL_AE_MODE));
            else
                assertEquals(flash[i], Camera.open(0).getParameters().getFlashMode());
        }
        // After switching, the controller needs a fresh surface before it is ready again, now on
        // camera 1.
        buttons.getChildAt(1).performClick();
        surface(root);
        if (camera2)
            assertEquals("1", ReflectionHelpers.getField(c, "cameraId"));
        else
            assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(c.isReady());
        shutter.performClick();
    }

    @Test
    @Config(shadows = PictureCamera.class)
    public void photoOldApi() {
        photo(false);
        Bitmap jpeg = BitmapFactory.decodeByteArray(Engine.written(H), 0, Engine.written(H).length);
        // The 1280x960 picture is expected to be stored as a 360x480 image.
        assertEquals("360x480", jpeg.getWidth() + "x" + jpeg.getHeight());
        assertEquals("NativeOnResult[7, null, image/jpeg, 0]", result().toString());
    }

    @Test
    public void photoCamera2() {
        photo(true);
        // With camera2, the activity is still running after the shutter, so no result has been
        // sent.
        assertNull(result());
    }

    @Test
    public void photoBackAndEmptyPicture() {
        device(false, 1, false);
        CaptureActivity.show(H, 0, 0, 0, 0, 90, false, 0);
        ViewGroup root = start();
        // One camera without flash leaves only the shutter button.
        assertEquals(1, ((ViewGroup) root.getChildAt(1)).getChildCount());
        act.onBackPressed();
        // Back before any capture gives no path, no type and status 3.
        assertEquals("NativeOnResult[7, null, null, 3]", result().toString());
        Engine.reset();
        CaptureActivity.show(H, 0, 0, 0, 0, 90, false, 0);
        root = start();
        // The second run presses the shutter on a shadow camera that returns an empty picture,
        // which ends the same way as back.
        surface(root);
        ((ViewGroup) root.getChildAt(1)).getChildAt(0).performClick();
        assertEquals("NativeOnResult[7, null, null, 3]", result().toString());
    }

    @Test
    @Config(qualifiers = "land")
    public void previewInLandscapeView() {
        device(false, 1, false);
        CaptureActivity.show(H, 0, 0, 0, 0, 90, false, 0);
        ViewGroup root = start();
        surface(root);
        // a 4:3 preview in the 470x320 view
        View preview = root.getChildAt(0);
        // 320 * 4 / 3 = 426.67, truncated to 426 pixels wide.
        assertEquals("426x320", preview.getWidth() + "x" + preview.getHeight());
    }

    @Test
    public void noCameraImplementation() {
        // A class that is not a camera implementation makes the activity finish in onCreate; it
        // still reports status 3.
        ReflectionHelpers.setStaticField(CaptureActivity.class, "cameraImplClass", Object.class);
        CaptureActivity.show(H, 0, 0, 0, 0, 90, false, 0);
        // an activity that finishes in onCreate goes straight on to onDestroy
        ctrl = Robolectric.buildActivity(CaptureActivity.class, shadowOf(app).getNextStartedActivity()).create();
        assertTrue(ctrl.get().isFinishing());
        ctrl.destroy();
        assertEquals("NativeOnResult[7, null, null, 3]", Engine.calls("NativeOnResult").get(0).toString());
    }

    void video(boolean camera2) {
        device(camera2, 1, false);
        // A QUALITY_HIGH profile for camera 0 with 640x480 video frames.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
            ShadowCamcorderProfile.createProfile(0, 1, 2, 3, 4, 5, 640, 480, 1, 2, 3, 4));
        CaptureActivity.show(H, 2, 0, 0, 0, 1, false, 0);
        ViewGroup root = start();
        surface(root);
        View shutter = ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        // The first shutter press starts recording. The second stops it and finishes with an .mp4
        // path under multimedia/video and type video/mp4.
        shutter.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MediaRecorder recorder = ReflectionHelpers.getField(act, "recorder");
        assertEquals(5 /* recording */, shadowOf(recorder).getState());
        shutter.performClick();
        Engine.Call r = result();
        assertTrue(r.toString(), ((String) r.arg(1)).matches(".*/multimedia/video/[^/]*\\.mp4"));
        assertEquals("video/mp4", r.arg(2));
        Engine.reset();
        CaptureActivity.show(H, 2, 0, 0, 0, 1, false, 0);
        root = start();
        surface(root);
        ((ViewGroup) root.getChildAt(1)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        recorder = ReflectionHelpers.getField(act, "recorder");
        // Pausing in the middle of a recording leaves the recorder released.
        ctrl.pause();
        assertEquals(6 /* released */, shadowOf(recorder).getState());
    }

    @Test
    public void videoOldApi() {
        video(false);
    }

    @Test
    public void videoCamera2() {
        video(true);
    }

    @Test
    public void audio() {
        CaptureActivity.show(H, 1, 0, 0, 0, 0, false, 0);
        ViewGroup root = start();
        // Audio mode shows an image, a chronometer and the shutter, with no preview.
        assertTrue(root.getChildAt(0) instanceof ImageView);
        assertTrue(root.getChildAt(1) instanceof Chronometer);
        View shutter = root.getChildAt(2);
        shutter.performClick();
        // Two presses start and stop recording; the result holds the .3gp path, audio/3gpp and
        // status 0.
        shutter.performClick();
        Engine.Call r = result();
        assertTrue(r.toString(), ((String) r.arg(1)).matches(".*/multimedia/audio/[^/]*\\.3gp"));
        assertEquals("NativeOnResult[7, " + r.arg(1) + ", audio/3gpp, 0]", r.toString());
        Engine.reset();
        CaptureActivity.show(H, 1, 0, 0, 0, 0, false, 0);
        start().getChildAt(2).performClick();
        // Back while recording gives no path and status 1.
        act.onBackPressed();
        assertEquals("NativeOnResult[7, null, null, 1]", result().toString());
    }
}
