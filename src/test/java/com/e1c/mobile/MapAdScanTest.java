package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.location.Address;
import android.location.Geocoder;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MapAdScanTest {
    ActivityController<App> app;
    View mapView;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        App.sActivity = null;
        app = Robolectric.buildActivity(App.class).setup();
        Engine.idleUntil("NativeAppInit");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    List<Object> status(long h) {
        return Engine.calls("NativeOnAdViewStatusChanged").stream().filter(c -> c.arg(0).equals(h)).map(c -> c.arg(1)).toList();
    }

    GoogleMap showMap(long h, String[] titles, double... coords) {
        MapImpl.show(h, titles, coords);
        Intent intent = shadowOf(app.get()).getNextStartedActivity();
        MapImpl map = Robolectric.buildActivity(MapImpl.class, intent).setup().get();
        idle();
        GoogleMap[] got = new GoogleMap[1];
        SupportMapFragment f = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map);
        f.getMapAsync(m -> got[0] = m);
        idle();
        ArrayList<View> found = new ArrayList<>();
        f.getView().findViewsWithText(found, String.join(", ", titles), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        mapView = found.get(0);
        // each marker once
        assertEquals(String.join(", ", titles), mapView.getContentDescription().toString());
        map.finish();
        assertTrue(Engine.calls("NativeOnFinish").stream().anyMatch(c -> c.arg(0).equals(h)));
        return got[0];
    }

    @Test
    public void mapFitsMarkers() {
        assertTrue(MapImpl.checkPlayServices());
        GoogleMap map = showMap(7, new String[] {"A", "B"}, 55.75, 37.61, 59.93, 30.33);
        int margin = Integer.MAX_VALUE;
        for (LatLng p : new LatLng[] {new LatLng(55.75, 37.61), new LatLng(59.93, 30.33)}) {
            Point s = map.getProjection().toScreenLocation(p);
            margin = Math.min(margin, Math.min(Math.min(s.x, s.y), Math.min(mapView.getWidth() - s.x, mapView.getHeight() - s.y)));
        }
        // both points inside, the tighter side 50 px from the edges
        assertEquals(50, margin, 1);
        assertEquals(17, showMap(8, new String[] {"C"}, 55.75, 37.61).getCameraPosition().zoom, 0);
    }

    /** Robolectric's ShadowGeocoder answers no blocking name lookup on SDK 35: this plays the service. */
    @Implements(Geocoder.class)
    public static class GeoService {
        static List<Address> found;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            return found;
        }

        @Implementation
        protected void getFromLocationName(String name, int max, double a, double b, double c, double d, Geocoder.GeocodeListener l) {
            l.onGeocode(found);
        }
    }

    @Test
    @Config(shadows = GeoService.class)
    public void geocoding() {
        Geocoder g = MapImpl.getGeoCoder();
        Address a = new Address(Locale.US);
        GeoService.found = List.of(a, new Address(Locale.US));
        assertSame(a, MapImpl.getLocationByAddress(g, "Red Square, Moscow"));
        assertSame(a, MapImpl.getAddressByLocation(g, 55.75, 37.61));
        GeoService.found = List.of();
        assertNull(MapImpl.getLocationByAddress(g, "nowhere"));
        assertNull(MapImpl.getAddressByLocation(g, 1, 2));
    }

    @Test
    public void adBanner() {
        assertEquals("ca-app-pub-3940256099942544~3347511713", MobileAds.getApplicationId());
        UIAdView v = (UIAdView) UIAdView.create(5);
        v.doADSync("unit", true, 320, 100);
        idle();
        assertEquals(List.of(2, 3), status(5));
        AdView ad = (AdView) v.getChildAt(0);
        assertEquals("unit", ad.getAdUnitId());
        assertEquals(List.of(0, 25, 320, 75), List.of(ad.getLeft(), ad.getTop(), ad.getRight(), ad.getBottom()));
        // a unit id that comes before the size is requested at the size sync
        v = (UIAdView) UIAdView.create(6);
        v.doADSync("unit", false, 0, 0);
        idle();
        assertEquals(List.of(), status(6));
        v.doADSync(null, true, 320, 100);
        idle();
        assertEquals(List.of(2, 3), status(6));
    }

    @Test
    public void adRules() {
        UIAdView v = (UIAdView) UIAdView.create(5);
        v.doADSync("unit", true, 320, 100);
        app.pause().stop();
        idle();
        assertEquals(List.of(), status(5));
        app.start().resume();
        idle();
        assertEquals(List.of(2, 3), status(5));
        AdView first = v.adView;
        v.doADSync("unit2", false, 0, 0);
        idle();
        assertNotSame(first, v.adView);
        assertEquals("unit2", v.adView.getAdUnitId());
        Configuration land = new Configuration(app.get().getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        AdView second = v.adView;
        app.configurationChange(land);
        idle();
        assertNotSame(second, v.adView);
        assertEquals(List.of(2, 3, 2, 2), status(5));
        app.get().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Settings.Secure.putString(app.get().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        v.onScreenRotated();
        assertEquals("ca-app-pub-3940256099942544/6300978111", v.adView.getAdUnitId());
        app.get().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        UIAdView empty = (UIAdView) UIAdView.create(6);
        empty.doADSync("", true, 320, 100);
        v.detachNative();
        idle();
        assertEquals(List.of(0), status(6));
        assertNull(v.adView);
        assertEquals(4, status(5).size());
    }

    /** Robolectric's surface holder has no Surface: this one gives a valid one, as the window would. */
    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView {
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            Surface surface;

            @Override
            public Surface getSurface() {
                return surface != null ? surface : (surface = new Surface(new SurfaceTexture(0)));
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /**
     * Robolectric's ImageReader posts a frame (unlockCanvasAndPost on its surface) but its images
     * have no planes: this one answers the camera's frame, a YUV image holding a QR code.
     */
    @Implements(ImageReader.class)
    public static class Frames extends ShadowImageReader {
        static ImageReader reader;
        @RealObject
        ImageReader real;

        @Implementation
        @Override
        protected Surface nativeGetSurface() {
            reader = real;
            return super.nativeGetSurface();
        }

        @Implementation
        protected Image acquireNextImage() throws Exception {
            byte[] y = new byte[640 * 480];
            Arrays.fill(y, (byte) 255);
            BitMatrix qr = new QRCodeWriter().encode("hello", BarcodeFormat.QR_CODE, 200, 200);
            for (int r = 0; r < 200; r++)
                for (int c = 0; c < 200; c++)
                    y[(140 + r) * 640 + 220 + c] = (byte) (qr.get(c, r) ? 0 : 255);
            return new Image() {
                public int getFormat() { return ImageFormat.YUV_420_888; }
                public int getWidth() { return 640; }
                public int getHeight() { return 480; }
                public long getTimestamp() { return 0; }
                public int getTransform() { return 0; }
                public int getScalingMode() { return 0; }
                public void close() { }
                public Plane[] getPlanes() {
                    return new Plane[] {new Plane() {
                        public int getRowStride() { return 640; }
                        public int getPixelStride() { return 1; }
                        public ByteBuffer getBuffer() { return ByteBuffer.wrap(y); }
                    }};
                }
            };
        }
    }

    /** Robolectric's camera device drops a null handler; the device uses the caller's looper then. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    static CameraCharacteristics camera(int facing, boolean flash) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(c).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build());
        return c;
    }

    @Test
    @Config(shadows = {Screen.class, Frames.class, Device.class})
    public void barcodeScan() throws Exception {
        CameraManager cm = app.get().getSystemService(CameraManager.class);
        shadowOf(cm).addCamera("0", camera(CameraCharacteristics.LENS_FACING_FRONT, false));
        shadowOf(cm).addCamera("1", camera(CameraCharacteristics.LENS_FACING_BACK, true));
        int[] code = {0};
        Thread engine = new Thread(() -> code[0] = App.startDeviceApplication("", "", "com.e1c.mobile",
                "com.google.zxing.client.android.CaptureActivity", "", null, null, true));
        engine.start();
        while (shadowOf(app.get()).peekNextStartedActivityForResult() == null)
            idle();
        Intent intent = shadowOf(app.get()).getNextStartedActivityForResult().intent;
        ActivityController<CaptureActivity> scan = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
        ViewGroup content = scan.get().findViewById(android.R.id.content);
        SurfaceView sv = (SurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        ((Screen) Shadow.extract(sv)).holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 470);
        assertEquals(352, sv.getLayoutParams().width);
        // the camera streams frames; only the one asked for on restart_preview is decoded
        for (int i = 0; i < 200 && !scan.get().isFinishing(); i++) {
            Surface s = Frames.reader.getSurface();
            s.unlockCanvasAndPost(s.lockCanvas(null));
            Thread.sleep(10);
            idle();
        }
        // only the back camera has a flash
        Object manager = ReflectionHelpers.getField(scan.get(), "manager");
        ((CaptureActivity.b) manager).cc(true);
        CaptureRequest.Builder request = ReflectionHelpers.getField(manager, "requestBuilder");
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) request.get(CaptureRequest.FLASH_MODE));
        // a frame reaches the camera thread while pausing joins it; a watchdog ends a deadlock
        Thread main = Thread.currentThread();
        ((Handler) ReflectionHelpers.getField(manager, "cameraHandler")).post(() -> {
            while (main.getState() != Thread.State.WAITING)
                Thread.yield();
            ((ImageReader.OnImageAvailableListener) manager).onImageAvailable(Frames.reader);
        });
        boolean[] stuck = {false};
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(5000);
                stuck[0] = true;
                main.interrupt();
            } catch (InterruptedException e) {
            }
        });
        watchdog.start();
        scan.pause();
        watchdog.interrupt();
        watchdog.join();
        assertFalse(stuck[0]);
        assertNull(ReflectionHelpers.getField(manager, "cameraDevice"));
        shadowOf(app.get()).receiveResult(intent, shadowOf(scan.get()).getResultCode(), shadowOf(scan.get()).getResultIntent());
        engine.join(5000);
        assertEquals(Activity.RESULT_OK, code[0]);
        assertEquals("hello", App.getActivityResultExtrasData().getString("SCAN_RESULT"));
        assertEquals("QR_CODE", App.getActivityResultExtrasData().getString("SCAN_RESULT_FORMAT"));
    }
}
