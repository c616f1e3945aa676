/*
 * Robolectric tests of the App activity against Engine, which records each native call by name and
 * arguments. resetApp clears App's static fields, the pending start command and the UI thread
 * before and after each test, because that state lives in statics; other test classes reuse it
 * along with launch. Tests start the activity, drive lifecycle, intents, dialogs and activity
 * results, then assert on the recorded calls, reading arguments of the latest call through arg.
 * withResult handles calls that block waiting for another activity's result.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Looper;
import android.view.OrientationEventListener;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    ActivityController<App> controller;
    App app;

    @Before
    public void setUp() {
        Engine.reset();
        resetApp();
    }

    @After
    public void tearDown() {
        resetApp();
    }

    static void resetApp() {
        App.sActivity = null;
        ShadowApp.loadLibs = true;
        Starter.pendingCommand = null;
        App.deviceOrientation = -1;
        App.lastBatteryCheckTime = 0;
        App.batteryLevel = 0;
        App.pendingPermissionRequests.clear();
        UIThread.exit();
    }

    static ActivityController<App> launch(Intent intent) throws InterruptedException {
        ActivityController<App> c = Robolectric.buildActivity(App.class, intent).setup();
        // Startup counts as done once NativeApplicationStateChanged is recorded, the last of the
        // three startup calls, so callers see the whole startup sequence.
        Engine.idleUntil("NativeApplicationStateChanged");
        return c;
    }

    void start(Intent intent) throws InterruptedException {
        controller = launch(intent);
        app = controller.get();
    }

    static String arg(String call, int i) {
        List<Engine.Call> calls = Engine.calls(call);
        // Gives "none" when the call was never made, otherwise argument i of the most recent call
        // as text, so a null argument reads "null".
        return calls.isEmpty() ? "none" : String.valueOf(calls.get(calls.size() - 1).arg(i));
    }

    // Runs an engine call on a second thread; answers the activity it starts for a result.
    <T> T withResult(Callable<T> call, int code, Intent data) throws Exception {
        // The engine call runs on its own thread because it waits for an activity result. That
        // result arrives only when this thread idles the main looper and answers each activity
        // started for result with the given code and data. The loop stops once the task is done or
        // after 500 rounds of 10 ms, and task.get() then returns the value or keeps waiting.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        ShadowActivity shadow = shadowOf(app);
        for (int i = 0; i < 500 && !task.isDone(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivityForResult consumes the request, so each request is answered
            // once.
            ShadowActivity.IntentForResult sent = shadow.getNextStartedActivityForResult();
            if (sent != null)
                shadow.receiveResult(sent.intent, code, data);
        }
        return task.get();
    }

    final List<String> seen = new ArrayList<>();

    void listen() {
        app.addLifecycleListener(new App.LifecycleListener() {
            public void onStart() { }
            public void onStop() { }
            public void onResume() { }
            public void onPause() { }
            // Only destroy and rotation events are recorded; the other callbacks are left empty.
            public void onDestroy() { seen.add("destroy"); }
            public void onScreenRotated() { seen.add("rotated"); }
        });
    }

    @Test
    public void startShowsSplashThenEngineScreen() throws Exception {
        controller = Robolectric.buildActivity(App.class).setup();
        app = controller.get();
        UIView splash = (UIView) app.splashView;
        assertEquals(13, splash.contentMode);
        assertNotNull(splash.contentImage);
        Engine.idleUntil("NativeApplicationStateChanged");
        List<String> names = new ArrayList<>();
        for (Engine.Call call : Engine.calls())
            names.add(call.name);
        // Startup makes exactly these three native calls, in this order, with true as the state
        // argument.
        assertEquals("[NativeLoadLibs, NativeAppInit, NativeApplicationStateChanged]", names.toString());
        assertEquals("true", arg("NativeApplicationStateChanged", 0));
        assertSame(app.rootView, app.contentGroup.getParent());
        // The splash stays as the first child of the content group, which is attached under
        // rootView.
        assertSame(splash, app.contentGroup.getChildAt(0));
    }

    @Test
    public void libraryErrorDialogExits() throws Exception {
        // With library loading off, startup is expected to end in an error dialog instead of
        // engine init. The dialog appears asynchronously, so the loop polls for up to 500 rounds
        // of 10 ms.
        ShadowApp.loadLibs = false;
        app = Robolectric.buildActivity(App.class).setup().get();
        AlertDialog dialog = null;
        for (int i = 0; i < 500 && dialog == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals(app.getString(R.string.error), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.err_libs), shadowOf(dialog).getMessage().toString());
        // The negative button finishes the activity, and NativeAppInit is never made.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(app.isFinishing());
        assertTrue(Engine.calls("NativeAppInit").isEmpty());
    }

    @Test
    public void launchCommandAndNewIntents() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("e1c://run?a=1")));
        // The query part of the launch URI is passed to NativeAppInit; a later view intent goes to
        // startCmd and leaves no pending command behind.
        assertEquals("a=1", arg("NativeAppInit", 0));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("e1c://run?b=2")));
        assertEquals("b=2", arg("startCmd", 0));
        assertNull(Starter.pendingCommand);
        // An intent with extras and no data is handed to NativeHandleExtras as its Bundle.
        controller.newIntent(new Intent().putExtra("message", "hi"));
        Bundle extras = (Bundle) Engine.calls("NativeHandleExtras").get(0).arg(0);
        assertEquals("hi", extras.getString("message"));
    }

    @Test
    public void lifecycleAndSystemEvents() throws Exception {
        start(null);
        listen();
        // Cleared after launch so only the calls from the following stop and restart are recorded:
        // false when stopped, true when resumed.
        Engine.reset();
        controller.pause().stop();
        controller.restart().resume();
        assertEquals("[NativeApplicationStateChanged[false], NativeApplicationStateChanged[true]]",
                Engine.calls().toString());
        app.onBackPressed();
        app.onLowMemory();
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.setLocales(new LocaleList(new Locale("fr")));
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // One configuration change carries both a new locale and landscape orientation, and is
        // expected to give one locale call and one rotated event.
        controller.configurationChange(config);
        assertEquals(1, Engine.calls("NativeOnBack").size());
        assertEquals(1, Engine.calls("NativeOnLowMemory").size());
        assertEquals(1, Engine.calls("NativeOnLocaleChanged").size());
        assertEquals("[rotated]", seen.toString());

        OrientationEventListener sensor = app.orientationListener;
        // Two 90-degree readings with 600 ms of main-looper time between them; the latest
        // NativeOnOrientationChanged must then carry SCREEN_ORIENTATION_REVERSE_LANDSCAPE.
        sensor.onOrientationChanged(90);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        sensor.onOrientationChanged(90);
        assertEquals(String.valueOf(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE),
                arg("NativeOnOrientationChanged", 0));
    }

    @Test
    public void orientationControl() throws Exception {
        // Without a running activity no orientation is supported; after launch landscape is, and
        // setting it changes the activity's requested orientation.
        assertFalse(App.isInterfaceOrientationSupported(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
        start(null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, App.getDeviceOrientation());
        assertTrue(App.isInterfaceOrientationSupported(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
        App.setInterfaceOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.getRequestedOrientation());
    }

    @Test
    public void openURLWithType() throws Exception {
        start(null);
        // A "url" type opens with ACTION_VIEW and a "tel" type with ACTION_DIAL, both keeping the
        // given string as the intent data.
        assertTrue(App.openURLWithType("https://example.com/x", "url", false));
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("https://example.com/x", sent.getDataString());
        assertTrue(App.openURLWithType("tel:123", "tel", false));
        sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:123", sent.getAction() + " " + sent.getDataString());

        // Registers pdf so that the file's MIME type can be found from its extension.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        File file = new File(app.getFilesDir(), "a.pdf");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // A local file path is sent as a content URI. Reading it back gives the 3 bytes, and
        // querying it gives the name and size in the first two columns.
        assertTrue(App.openURLWithType(file.getPath(), "file", false));
        sent = shadowOf(app).getNextStartedActivity();
        assertEquals("content", sent.getData().getScheme());
        assertEquals("application/pdf", sent.getType());
        try (InputStream in = app.getContentResolver().openInputStream(sent.getData())) {
            assertEquals(3, in.read(new byte[8]));
        }
        Cursor cursor = app.getContentResolver().query(sent.getData(), null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("a.pdf 3", cursor.getString(0) + " " + cursor.getLong(1));

        // With activity checking on, nothing resolves the intent, so the call reports false.
        shadowOf(app.getApplication()).checkActivities(true);
        assertFalse(App.openURLWithType("tel:123", "tel", false));
    }

    @Test
    public void startDeviceApplication() throws Exception {
        start(null);
        final Bundle extras = new Bundle();
        extras.putString("k", "v");
        // Arguments in order are action, file path, package, class, category, MIME type, extras
        // and whether to wait. Without waiting, the call returns 1 and the path goes out as a
        // content URI.
        assertEquals(1, App.startDeviceApplication("a.ACT", "/data/f.txt", "p.kg", "p.kg.Main",
                "c.CAT", "text/plain", extras, false));
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("a.ACT p.kg/p.kg.Main {c.CAT} text/plain content v", sent.getAction() + " "
                + sent.getComponent().flattenToString() + " " + sent.getCategories() + " " + sent.getType()
                + " " + sent.getData().getScheme() + " " + sent.getStringExtra("k"));

        Intent answer = new Intent(null, Uri.parse("content://x/1")).putExtra("n", 5);
        // When waiting, the call blocks until withResult answers. It returns the result code and
        // leaves the result's data URI and extras readable through App's getters.
        int code = withResult(new Callable<Integer>() {
            public Integer call() {
                return App.startDeviceApplication("a.PICK", "", "", "", "", "", null, true);
            }
        }, Activity.RESULT_OK, answer);
        assertEquals(Activity.RESULT_OK, code);
        assertEquals("content://x/1", App.getActivityResultData());
        Bundle result = App.getActivityResultExtrasData();
        assertEquals("n", App.getElementsKeys(result)[0]);
        assertEquals(4, App.getElementTypeCode(App.getElementValue(result, "n")));

        // An enable-Bluetooth request answered with RESULT_OK reports true to
        // NativeOnEnableResult. Any other intent goes to NativeHandleResult with the request code
        // as its first argument and the very Intent returned as its third.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        withResult(new Callable<Boolean>() {
            public Boolean call() {
                return App.launchIntent(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), true, 2000);
            }
        }, Activity.RESULT_OK, null);
        assertEquals("true", arg("NativeOnEnableResult", 0));
        withResult(new Callable<Boolean>() {
            public Boolean call() {
                return App.launchIntent(new Intent("x.SCAN"), true, 3000);
            }
        }, Activity.RESULT_OK, answer);
        assertEquals("3000", arg("NativeHandleResult", 0));
        assertSame(answer, Engine.calls("NativeHandleResult").get(0).arg(2));

        // When no activity can take the intent, a waiting call returns RESULT_CANCELED even though
        // withResult would answer OK.
        shadowOf(app.getApplication()).checkActivities(true);
        assertEquals(Activity.RESULT_CANCELED, (int) withResult(new Callable<Integer>() {
            public Integer call() {
                return App.startDeviceApplication("a.NONE", "", "", "", "", "", null, true);
            }
        }, Activity.RESULT_OK, null));
    }

    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Idling lets the work posted by the click run before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    AlertDialog dialog(String title) {
        // Idle first so a dialog posted to the main looper exists before the latest one is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(d).getTitle().toString());
        return d;
    }

    // The system's answer to the app's last permission request.
    void answer(String permission, int grant) {
        // Robolectric sends a permission request as an activity started for result. Replying with
        // the platform's permission-name and grant-result extras completes it as the system would.
        ShadowActivity.IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
        shadowOf(app).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant}));
    }

    String permissionCall() {
        return arg("NativeOnPermission", 0) + " " + arg("NativeOnPermission", 1);
    }

    @Test
    public void permissions() throws Exception {
        start(null);
        ShadowActivity shadow = shadowOf(app);
        assertFalse(App.requestCameraPermission(7));
        // The camera permission is not granted, so the call returns false and asks the system with
        // request code 12345. The grant arrives later through NativeOnPermission together with the
        // caller's 7.
        assertEquals(12345, shadow.getLastRequestedPermission().requestCode);
        answer(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        assertEquals("7 true", permissionCall());

        // When a rationale should be shown, an explanation dialog comes first, and the system
        // request is made only after its positive button is pressed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        assertFalse(App.requestMicrophonePermission(8));
        AlertDialog d = dialog("IDS_PERMISSION_TITLE");
        assertEquals("IDS_PERMISSION_REQUEST_MICROPHONE", shadowOf(d).getMessage().toString());
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(12346, shadow.getLastRequestedPermission().requestCode);
        answer(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_DENIED);
        assertEquals("8 false", permissionCall());

        String[] sms = {Manifest.permission.SEND_SMS};
        // SEND_SMS is granted by the system but not yet saved, so it still brings up a second
        // dialog. Declining it reports false and saves nothing. Accepting leads to a request, and
        // once that is granted, later calls return true at once.
        shadowOf(app.getApplication()).grantPermissions(sms);
        assertFalse(App.requestSendSMSPermission(9));
        click(dialog("IDS_PERMISSION_TITLE2"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("9 false", permissionCall());
        assertFalse(Utils.checkSavedPermissions(sms));
        assertFalse(App.requestSendSMSPermission(10));
        click(dialog("IDS_PERMISSION_TITLE2"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(12354, shadow.getLastRequestedPermission().requestCode);
        answer(sms[0], PackageManager.PERMISSION_GRANTED);
        assertEquals("10 true", permissionCall());
        assertTrue(App.requestSendSMSPermission(11));
    }

    /**
     * The scale is 100, so the level is a percentage.
     */
    void battery(int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @Test
    public void lowBattery() throws Exception {
        start(null);
        battery(5);
        assertTrue(App.isLowBattery());
        // The 80% reading does not change the answer yet; only after 31 seconds of main-looper
        // time does the check report false.
        battery(80);
        assertTrue(App.isLowBattery());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(App.isLowBattery());
    }

    @Test
    public void showSnapshotExitAndDestroy() throws Exception {
        start(null);
        // The snapshot has the size of the content group.
        Bitmap shot = App.createSnapshot();
        assertEquals(app.contentGroup.getWidth() + "x" + app.contentGroup.getHeight(),
                shot.getWidth() + "x" + shot.getHeight());
        IView next = UIView.create(5);
        // Showing a view makes it the content group and the only child of rootView.
        App.show(next);
        assertSame(next, app.contentGroup);
        assertSame(next, app.rootView.getChildAt(0));
        assertEquals(1, app.rootView.getChildCount());

        listen();
        // An active edit is set so the test can check that exit clears it.
        UIEdit.activeEdit = new UIEdit();
        App.exit();
        shadowOf(Looper.getMainLooper()).idle();
        // Exit ends the engine once, unloads the libraries once and finishes the activity.
        assertEquals(1, Engine.calls("NativeAppTerm").size());
        assertEquals(1, Engine.calls("NativeUnLoadLibs").size());
        assertTrue(app.isFinishing());
        assertNull(UIEdit.activeEdit);
        // The UI thread's work pool is expected to be gone, which shows as a NullPointerException
        // when dispatching.
        try {
            UIThread.dispatchWorkItem(1);
            fail("pool still running");
        } catch (NullPointerException expected) {
        }
        // Destroying the activity clears the static activity reference and notifies the listener.
        controller.pause().stop().destroy();
        assertNull(App.sActivity);
        assertEquals("[destroy]", seen.toString());
    }
}
