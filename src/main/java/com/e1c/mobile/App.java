/*
 * Runs the app inside one Android activity. A background thread loads the native libraries while a
 * splash view is shown, and native code later swaps in a content view through show. After that,
 * lifecycle, back, configuration, orientation, permission and activity-result events are passed on
 * to native code. The static sActivity links the @Keep static methods to whichever instance is
 * current, and a newer instance takes over the older one's views and finishes it. Intents that
 * need a result are started on the UI thread while the calling thread blocks on intentWaiter until
 * onActivityResult releases it. The class also hosts a floating action mode for a single view and
 * smooths sensor orientation before reporting it.
 */
package com.e1c.mobile;

import android.Manifest;
import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Keep;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

public class App extends Activity implements Runnable {
    /**
     * The current activity instance, used by every static method. onCreate replaces it when a new
     * instance takes over, and onDestroy clears it only when the destroyed instance is still the
     * current one.
     */
    @SuppressLint("StaticFieldLeak")
    @Keep
    static App sActivity;
    OrientationListener orientationListener;
    /**
     * Last committed orientation. -1 means it has not been read yet, and getDeviceOrientation then
     * fills it in lazily.
     */
    static int deviceOrientation = -1;
    /**
     * Orientation most recently seen by the sensor listener. It becomes deviceOrientation only
     * after it has held steady long enough.
     */
    static int currentOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    /**
     * Time of the last change to currentOrientation. 0 means no change is waiting to be committed.
     */
    static long lastOrientationChangeTime;
    /**
     * True while the system auto-rotate setting is off. While it is true, the sensor listener is
     * kept disabled.
     */
    boolean autoRotationLocked;
    /**
     * Follows the auto-rotate system setting. It reads 0 as locked, and turns the sensor listener
     * off or on only when the locked state really flips. Changes that arrive before
     * OrientationListener exists are ignored, and that constructor registers this observer.
     */
    ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (orientationListener == null)
                return;
            // newSetting holds the locked state, not the raw setting: it is true when
            // ACCELEROMETER_ROTATION is 0.
            boolean newSetting = Settings.System.getInt(
                    getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
            if (autoRotationLocked == newSetting)
                return;
            autoRotationLocked = newSetting;
            if (autoRotationLocked) {
                orientationListener.disable();
            } else {
                orientationListener.enable();
            }
        }
    };

    /**
     * Blocks a thread in launchIntent until onActivityResult, or a failed start, releases it.
     */
    final static WaitSignal intentWaiter = new WaitSignal();
    boolean activityStarted;
    private static boolean activityNotFound;
    /**
     * Intent handed from launchIntent to its UI-thread runnable. The runnable clears it after the
     * start attempt, whether or not the start worked.
     */
    static Intent pendingIntent;
    /**
     * Permission requests waiting for a platform result or a dialog choice. Each is removed once
     * NativeOnPermission has been called for it.
     */
    static ArrayList<PermissionRequest> pendingPermissionRequests = new ArrayList<PermissionRequest>();
    private static int intentRequestCode;
    /**
     * Battery readings are cached here so isLowBattery queries the system at most every 30
     * seconds. 0 means no reading has been stored yet.
     */
    static long lastBatteryCheckTime;
    static float batteryLevel;
    /**
     * Result of the last started activity. startDeviceApplication resets it to RESULT_CANCELED,
     * and onActivityResult sets it for request code 1000.
     */
    private static int  activityResultCode;
    private static String activityResultData;
    private static Bundle activityResultExtras;
    /**
     * Orientation and locale from the last configuration. onConfigurationChanged compares against
     * them to detect rotation and locale changes.
     */
    int screenOrientation;
    Locale currentLocale;
    ArrayList<LifecycleListener>lifecycleListeners = new ArrayList<LifecycleListener>();
    /**
     * rootView is created once and always holds exactly one child, contentGroup. splashView is
     * non-null only until the first content group is shown.
     */
    UIView rootView;
    ViewGroup contentGroup;
    View splashView;

    private ViewActionMode actionMode;
    private View actionModeView;
    private ViewTreeObserver.OnPreDrawListener preDrawListener;
    private ActionModeBar actionModeBar;

    /**
     * Callback type that ViewActionMode is built with. It adds a hook that fills in the screen
     * area a floating action mode should stay near.
     */
    interface ContentRectCallback extends ActionMode.Callback {
        void onGetContentRect(ActionMode mode, View view, Rect outRect);
    }

    /**
     * Wraps a plain ActionMode.Callback so it can be used as a ContentRectCallback. It forwards
     * menu events to the wrapped callback and adds window bookkeeping when the mode prepares or
     * ends.
     */
    private class ActionModeCallbackWrapper implements ContentRectCallback {

        private final ActionMode.Callback callback;
        private Method onGetContentRectMethod;
        private Method requestFitSystemWindowsMethod;

        ActionModeCallbackWrapper(ActionMode.Callback aCallback)
        {
            callback = aCallback;

            try {
                // Looked up by reflection because this View method may not be reachable. If the
                // lookup fails the field stays null and the refit steps below are skipped.
                requestFitSystemWindowsMethod = View.class.getMethod("requestFitSystemWindows");
            } catch (Throwable t) {}

            // Optional onGetContentRect of the wrapped callback, if it declares one.
            try {
                // getMethod finds only a public method with exactly these parameter types.
                // Otherwise the field stays null and onGetContentRect falls back to the view
                // bounds.
                onGetContentRectMethod = callback.getClass().getMethod("onGetContentRect",
                        ActionMode.class,
                        View.class,
                        Rect.class
                );
            } catch (Throwable t) {}
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return callback.onActionItemClicked(mode, item);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return callback.onCreateActionMode(mode, menu);
        }

        /**
         * Order matters: the wrapped callback is told first, then the bar and pre-draw listener
         * are removed and actionMode is cleared, and only then is the window told. The decor view
         * is refit last.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            callback.onDestroyActionMode(mode);
            cleanupActionMode();
            actionMode = null;

            // Check if the window is already destroyed.
            Window window = getWindow();
            // Window.isDestroyed is called through reflection. If it cannot be found or called,
            // the window is treated as not destroyed.
            boolean isWindowDestroyed = false;
            try {
                Method isDestroyed = Window.class.getMethod("isDestroyed");
                isWindowDestroyed = (Boolean) isDestroyed.invoke(window);
            } catch (Throwable d) { }

            // The window callback is told the mode finished only while the window is alive.
            // AbstractMethodError is caught because the callback object may lack this method.
            if (getWindow().getCallback() != null && !isWindowDestroyed) {
                try {
                    getWindow().getCallback().onActionModeFinished(mode);
                } catch (AbstractMethodError ame) {
                    // The window callback may not implement this method.
                }
            }

            if (requestFitSystemWindowsMethod != null) {
                try {
                    requestFitSystemWindowsMethod.invoke(getWindow().getDecorView());
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        @Override
        public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
            if (onGetContentRectMethod != null) {
                try {
                    onGetContentRectMethod.invoke(callback, mode, view, outRect);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } else {
                if (view != null) {
                    outRect.set(0, 0, view.getWidth(), view.getHeight());
                } else {
                    outRect.set(0, 0, 0, 0);
                }
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Asks the decor view to refit its system-window insets before the wrapped callback
            // updates the menu.
            if (requestFitSystemWindowsMethod != null) {
                try {
                    requestFitSystemWindowsMethod.invoke(getWindow().getDecorView());
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            return callback.onPrepareActionMode(mode, menu);
        }
    }

    /**
     * Removes the bar and detaches the pre-draw listener from the view it was added to. It can be
     * called more than once, since each part is null-checked and then cleared.
     */
    private void cleanupActionMode() {
        if (actionModeBar != null) {
            actionModeBar.dismiss();
            actionModeBar = null;
        }
        if (actionModeView != null) {
            if (preDrawListener != null) {
                actionModeView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                preDrawListener = null;
            }
            actionModeView = null;
        }
    }

    /**
     * Starts a floating action mode for view and returns it, or returns null when the callback
     * declines in onCreateActionMode. Only one mode exists at a time, so any earlier mode is
     * finished and its bar and listener removed before the new one is built.
     */
    ActionMode startActionModeForView(View view, ActionMode.Callback aCallback) {
        final ActionMode.Callback callback = new ActionModeCallbackWrapper(aCallback);
        final Window window = getWindow();

        // Check if the window is already destroyed.
        boolean isWindowDestroyed = false;
        try {
            Method isDestroyed = Window.class.getMethod("isDestroyed");
            // Checked before any changes so the window is told about the new mode only if it is
            // still alive. The same reflective lookup is used as in onDestroyActionMode.
            isWindowDestroyed = (Boolean) isDestroyed.invoke(window);
        } catch (Throwable d) { }

        // Close the previous mode.
        if (actionMode != null) {
            actionMode.finish();
        }
        cleanupActionMode();

        ViewActionMode mode = new ViewActionMode(this, (ContentRectCallback) callback, view);
        actionModeView = view;
        final ViewActionMode actionModeRef = mode;
        // Repositions the mode before every frame of the view's tree so it follows the view. It
        // returns true so the frame is still drawn.
        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                actionModeRef.updatePosition();
                return true;
            }
        };

        // The bar, the invalidate call and the pre-draw listener are installed only when the
        // callback accepts the mode. When it declines, nothing is attached and null is returned.
        if (callback.onCreateActionMode(mode, mode.getMenu())) {
            actionMode = mode;
            actionModeBar = new ActionModeBar(this, window, rootView);
            actionMode.setActionModeBar(actionModeBar);
            actionMode.invalidate();
            actionModeView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        } else {
            mode = null;
        }

        if (mode != null && window.getCallback() != null && !isWindowDestroyed) {
            try {
                window.getCallback().onActionModeStarted(mode);
            } catch (AbstractMethodError ame) {
                // The window callback may not implement this method.
            }
        }

        return mode;
    }

    /**
     * Finishes the mode if it belongs to a different view. If the mode belongs to this view, or
     * there is no mode, only the bar is hidden and the mode itself is kept.
     */
    void hideActionModeForView(View view) {
	    if (actionMode != null && actionModeView != view)
	        finishActionMode();
	    else if (actionModeBar != null)
	        actionModeBar.hide();
    }

    /**
     * Links the platform request code passed to requestPermissions with the native request id that
     * NativeOnPermission reports back.
     */
    interface PermissionRequest {
        public int getRequestId();
        public long getNativeRequestId();
    }

    /**
     * One-shot signal for a single waiter. arm must come before the action that will call release.
     * If release runs first it clears armed, so a later await returns at once instead of waiting
     * forever. Calling await while not armed returns immediately.
     */
    public static class WaitSignal {
        boolean armed;
        synchronized void arm() {
            armed = true;
        }
        synchronized void release() {
            if (armed) {
                armed = false;
                super.notify();
            }
        }
        synchronized void await() {
            if (armed) {
                // wait is entered once, not in a loop. Both wakeup and interruption fall through,
                // and armed is cleared either way.
                try { super.wait(); } catch (InterruptedException e) {}
                armed = false;
            }
        }
    }

    /**
     * Entry points into native code. NativeLoadLibs becomes available once the starter library is
     * loaded in run.
     */
    static native boolean NativeLoadLibs();
    private static native void NativeApplicationStateChanged(boolean state);
    static native void NativeAppInit(String cmd);
    static native void NativeAppTerm();
    static native void NativeUnLoadLibs();

    static native void NativeOnLowMemory();
    static native void NativeOnLocaleChanged();
    static native void NativeOnBack();
    static native void NativeOnPermission(long requestPtr, boolean succeed);
    static native void NativeOnOrientationChanged(int orientationAngle);
    public static native void NativeOnDesktopVisibleAreaChanged(int x, int y, int height);

    /**
     * Safe to call from the loader thread because the dialog is posted to the UI thread. Its only
     * button finishes the activity.
     */
    public void showLibraryError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(App.this)
                        .setTitle(R.string.error)
                        .setMessage(R.string.err_libs)
                        .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create().show();
            }
        });
    }

    /**
     * Starts intent and returns false only if it could not be started. With result true, the start
     * is posted to the UI thread and the calling thread blocks until onActivityResult or a failed
     * start releases intentWaiter. The caller must therefore not be the UI thread, or it would
     * block the thread that has to deliver the result. With result false, activityResultCode is
     * set to 1 when the start succeeds.
     */
    public static boolean launchIntent(Intent intent, boolean result, int reqId) {
        activityNotFound = false;
        if (result) {
            pendingIntent = intent;
            intentRequestCode = reqId;
            // Armed before the start is posted so a fast failure or a fast result cannot release
            // the signal before await runs.
            App.intentWaiter.arm();
            sActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        sActivity.startActivityForResult(pendingIntent, intentRequestCode);
                    } catch (Throwable t) {
                        System.out.println("Activity not found: " + pendingIntent);
                        System.out.println("error: " + t.toString());
                        // Any Throwable from the start counts as not found. The waiter is released
                        // here because onActivityResult will never come.
                        activityNotFound = true;
                        intentWaiter.release();
                    } finally {
                        pendingIntent = null;
                    }
                }
            });
            App.intentWaiter.await();
        } else {
            try {
                sActivity.startActivity(intent);
                App.activityResultCode = 1;
            } catch (ActivityNotFoundException e) {
                System.out.println("Activity not found: " + intent);
                activityNotFound = true;
            }
        }

        return !activityNotFound;
    }

    @SuppressLint("SetTextI18n")
    static View createSplashView(Activity owner) {
        View res = null;
        Rect workArea = Utils.getWorkArea();
        assert workArea != null;
        int width = workArea.width();
        int height = workArea.height();
        String resName = Utils.chooseSplash(width, height);

        if (resName != null) {
            UIView uiView =  (UIView) UIView.create(0);
            Bitmap bm = Utils.loadBitmap(owner, resName);
            uiView.setContentImage(bm);
            uiView.contentMode = 13;
            uiView.layout(0, 0, width, height);
            res = uiView;
        } else {
            TextView tv = new TextView(owner);
            tv.setText("There is no logo image.");
            tv.setBackgroundColor(Color.BLACK);
            tv.setTextColor(Color.WHITE);
            tv.layout(0, 0, width, height);
            res = tv;
        }
        return res;
    }

    /**
     * Clears a view's focus without letting it jump to another child of the root. The root is made
     * focusable so it can take the focus, and descendants are blocked only during clearFocus; the
     * previous setting is then restored. Returns false when there is no root view yet.
     */
    static boolean clearViewFocus(View view) {
        if (sActivity == null || sActivity.rootView == null)
            return false;
        final ViewGroup root = sActivity.rootView;
        root.setFocusableInTouchMode(true);
        root.setFocusable(true);
        int prevDescendentFlag = root.getDescendantFocusability();
        root.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        view.clearFocus();
        root.setDescendantFocusability(prevDescendentFlag);
        return true;
    }

    /**
     * Runs on the thread started by the first onCreate. It loads the starter library and asks
     * native code to load the rest. It then runs native initialisation on the UI thread and waits
     * for it to finish. Any failure, including a missing library, shows the library error dialog.
     */
    @Override
    public void run() {
        try { Thread.sleep(100); } catch (InterruptedException e) { }
        try {
            System.loadLibrary("starter");
            if (NativeLoadLibs()) {
                System.loadLibrary("1cem");
                try {
                    // The ads library is optional. If it fails to load, the failure is logged and
                    // startup continues.
                    System.loadLibrary("ads");
                } catch (UnsatisfiedLinkError err) {
                    Utils.log("Exception loading library ads");
                }
                // initDone is checked in a loop under initLock, so a notify that runs before this
                // thread starts waiting is not lost.
                final Object initLock = new Object();
                final boolean[] initDone = { false };
                runOnUiThread(new Runnable() {
                    public void run() {
                        UIThread.start();
                        // Native init receives the command from an ACTION_VIEW launch, if any. It
                        // is then cleared so it is not run again.
                        NativeAppInit(Starter.pendingCommand);
                        Starter.pendingCommand = null;
                        PushNotificationService.handleIntent(App.this.getIntent());
                        try
                        {
                            ApplicationInfo appInfo = App.this.getPackageManager().getApplicationInfo(App.this.getPackageName(), PackageManager.GET_META_DATA);
                            // The AdMob id comes from manifest meta-data. A null or empty id skips
                            // initialisation, and any exception here, such as missing meta-data,
                            // is ignored so startup still completes.
                            String sADMobAppId = appInfo.metaData.getString("com.e1c.mobile.admob.appid");
                            Utils.log(this + ".run() adMobAppId = " + sADMobAppId);
                            if (((null != sADMobAppId) && (sADMobAppId.length() > 0))) {
                                MobileAds.initialize(sActivity, sADMobAppId);
                            }
                        }
                        catch (Exception e)
                        {
                        }
                        synchronized (initLock) {
                            initDone[0] = true;
                            initLock.notify();
                        }
                    }
                });
                synchronized (initLock) {
                    try { while (!initDone[0]) initLock.wait(); } catch (InterruptedException e) { }
                }
            } else {
                showLibraryError();
            }
        } catch (Throwable t) {
            showLibraryError();
        }
    }

    /**
     * Makes view the single child of rootView and records it as contentGroup. The first call also
     * installs rootView and moves the splash inside the new content so the splash stays visible on
     * top of it. Native code is then told whether the activity is currently started.
     */
    void showContentGroup(ViewGroup view) {
        if (contentGroup != null) {
            Animation a = contentGroup.getAnimation();
            if (a != null)
                a.cancel();
        }

        // The root view is created once and survives later content swaps. It is also handed on to
        // a new activity instance in onCreate.
        if (rootView == null) {
            rootView = (UIView) UIView.create(0);
            rootView.setScrollContainer(true);
            rootView.isRoot = true;
            rootView.contentMode = 4096;
            rootView.setClipChildren(true);
        }
        rootView.removeAllViews();
        rootView.addView(view);

        // First content only. setContentView(rootView) detaches the splash from the window before
        // it is added to view, since a view that still has a parent cannot be added elsewhere. The
        // content takes the splash's size.
        if (contentGroup == null) {
            setContentView(rootView);
            view.layout(0, 0, splashView.getWidth(), splashView.getHeight());
            view.addView(splashView);
            splashView.layout(0, 0, splashView.getWidth(), splashView.getHeight());
            splashView = null;
        }
        contentGroup = view;
        if (contentGroup != null) {
            NativeApplicationStateChanged(activityStarted);
        }
    }

    public void addLifecycleListener(LifecycleListener listener) {
        lifecycleListeners.add(listener);
    }
    public void removeLifecycleListener(LifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    interface LifecycleListener {
        void onStart();
        void onStop();
        void onResume();
        void onPause();
        void onDestroy();
        void onScreenRotated();
    }

    /**
     * Returns true only if a mode was active. onBackPressed uses this to let Back close the mode
     * first.
     */
    boolean finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            return true;
        }
        return false;
    }

    /**
     * Requests using code 1000 store their result and data for startDeviceApplication, code 2000
     * goes to Bluetooth and code 3000 to ActivityResultHandler. The waiter is released for every
     * code, including the 0 used by openURLWithType, so no caller of launchIntent stays blocked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            activityResultCode = resultCode;
            if (data != null) {
                activityResultData = data.getDataString();
                activityResultExtras = data.getExtras();
            }
        } else if (requestCode == 2000) {
            BluetoothConnection.onEnableResult();
        } else if (requestCode == 3000) {
            ActivityResultHandler.handleResult(requestCode, resultCode, data);
        }
        intentWaiter.release();
    }

    /**
     * Back closes an open action mode first; otherwise it goes to native code once content exists.
     * super is never called, so Back never finishes the activity by itself.
     */
    @Override
    public void onBackPressed() {
        if (!finishActionMode() && contentGroup != null)
            NativeOnBack();
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Utils.log(this + ".onCreate() " + intent);
        Uri data = intent.getData();
        // A view intent's query string becomes the pending command. It is consumed by native init,
        // or below when content already exists.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null) {
            Starter.pendingCommand = data.getQuery();
        }
        if (!UIView.softwareRendering) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        Configuration configuration = getResources().getConfiguration();
        screenOrientation = configuration.orientation;
        currentLocale = configuration.locale;

        // When sActivity is already set, this is a newer instance. Giving the old activity an
        // empty View detaches the shared splash and root views so they can be attached here. The
        // old activity is finished last, and because sActivity no longer points to it, its
        // onDestroy skips the global cleanup.
        App previousActivity = sActivity;
        if (previousActivity == null) {
            // First instance: set up UIView, show the splash, and start the loader thread with
            // this activity as its Runnable.
            UIView.initialize();
            sActivity = this;
            setContentView(splashView = createSplashView(this));
            (new Thread(this)).start();
        } else {
            // Take over the views of the previous activity instance.
            previousActivity.setContentView(new View(previousActivity));
            splashView = previousActivity.splashView;
            rootView = previousActivity.rootView;
            contentGroup = previousActivity.contentGroup;
            sActivity = this;
            // With a root view, content is already running, so the push intent and any pending
            // command are handled right away. Without one, loading is still in progress and the
            // splash is shown.
            if (rootView != null) {
                setContentView(rootView);
                PushNotificationService.handleIntent(getIntent());
                if (Starter.pendingCommand != null) {
                    Starter.startCmd(Starter.pendingCommand);
                    Starter.pendingCommand = null;
                }
            } else {
                setContentView(splashView);
            }
            previousActivity.finish();
        }

        // Created after the content is set. Its constructor requests the current orientation and
        // starts watching the auto-rotate setting.
        orientationListener = new OrientationListener(this);

    }

    @Keep
    public static int getDeviceOrientation() {
        // Lazy read, triggered by the -1 sentinel. Once OrientationListener has run, the value is
        // already set.
        if (deviceOrientation == -1)
            deviceOrientation = Utils.getScreenOrientation();
        return deviceOrientation;
    }

    @Keep
    public static boolean isInterfaceOrientationSupported(int orientation) {
        // The orientation argument is not checked. Any orientation counts as supported whenever an
        // activity exists.
        if (sActivity != null) {
            return true;
        } else {
            return false;
        }
    }

    @Keep
    public static void setInterfaceOrientation(int orientation) {
        if (isInterfaceOrientationSupported(orientation)) {
            sActivity.setRequestedOrientation(orientation);
        }
    }

    @Override
    public void onLowMemory() {
        NativeOnLowMemory();
        super.onLowMemory();
    }

    /**
     * Listeners are told on every destroy. Global cleanup of telephony, crypto and the SSL cache,
     * and clearing sActivity, happen only when this is still the current instance.
     */
    @Override
    protected void onDestroy() {
        if(orientationListener != null){
            orientationListener.disable();
        }
        orientationListener = null;
        getContentResolver().unregisterContentObserver(contentObserver);
        for (LifecycleListener listener: lifecycleListeners) {
            listener.onDestroy();
        }

        if (sActivity == this) {
            TelephonyToolsImpl.cleanup();
            CryptoStore.cleanup();
            HTTPConnectionImpl.clearSslCache();
            sActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // With no content yet, the splash is rebuilt so it matches the new screen size.
        super.onConfigurationChanged(newConfig);
        // Without content yet, recreate the splash view for the new configuration.
        if (contentGroup == null) {
            setContentView(splashView = createSplashView(this));
        }
        // Listeners hear about a rotation only when the orientation class changes, for example
        // from portrait to landscape, not on every configuration change.
        if (screenOrientation != newConfig.orientation) {
            for (LifecycleListener listener: lifecycleListeners) {
                listener.onScreenRotated();
            }
            screenOrientation = newConfig.orientation;
        }
        // A locale change is reported only when a previous locale was recorded and differs from
        // the new one.
        if (currentLocale != null && !currentLocale.equals(newConfig.locale)) {
            currentLocale = newConfig.locale;
            NativeOnLocaleChanged();
        }
    }

    @Override
    public void onDetachedFromWindow(){
        finishActionMode();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Utils.log(this + ".onNewIntent() " + intent);
        // Probe call into native code. If it throws anything, the intent is kept and restarted as
        // a new task instead of being handled in this instance.
        try {
            PushNotificationService.NativeFake();
        } catch (Throwable t) {
            setIntent(intent);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }
        super.onNewIntent(intent);
        PushNotificationService.handleNewIntent(intent);
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null) {
            Starter.pendingCommand = data.getQuery();
            // With content running, the command runs now. Otherwise it stays pending and native
            // init picks it up.
            if (contentGroup != null) {
                Starter.startCmd(Starter.pendingCommand);
                Starter.pendingCommand = null;
            }
        }
    }

    @Override
    protected void onPause() {
        for (LifecycleListener listener: lifecycleListeners) {
            listener.onPause();
        }
        super.onPause();
    }

    /**
     * Finds the pending request with this request code. The result is true only if at least one
     * result came back and all were granted: [GRANTED, DENIED] gives false, and an empty array
     * from a cancelled request also gives false. Returning right after remove ends the loop, so
     * the list is never changed while it is still being iterated.
     */
    @Override
    @SuppressLint("NewApi")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (PermissionRequest request: pendingPermissionRequests) {
            if (requestCode == request.getRequestId()) {
                long reqId = request.getNativeRequestId();
                boolean result = grantResults.length > 0;
                for (int grantResult : grantResults)
                    result &= grantResult == PackageManager.PERMISSION_GRANTED;

                // The saved record is what checkAndRequestPermission consults for requests made
                // with bSaved.
                if (result)
                    Utils.savePermissions(permissions);
                else
                    Utils.removeSavedPermissions(permissions);
                NativeOnPermission(reqId, result);
                pendingPermissionRequests.remove(request);
                return;
            }
        }
        // Request codes not in the pending list go to the default handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (LifecycleListener listener: lifecycleListeners) {
            listener.onResume();
        }
    }

    /**
     * Listeners are told before the sensor is turned on. enable itself does nothing while
     * auto-rotate is locked.
     */
    @SuppressLint("InlinedApi")
    @Override
    protected void onStart() {
        super.onStart();
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onStart();
        }
        if(orientationListener != null){
            orientationListener.enable();
        }
        activityStarted = true;
        // Native code hears about the started state only once content exists. Before that,
        // showContentGroup reports activityStarted when the content arrives.
        if (contentGroup != null) {
            NativeApplicationStateChanged(true);
        }
    }

    /**
     * The sensor is turned off before listeners hear onStop. Native code is told the app stopped
     * only once content exists.
     */
    @Override
    protected void onStop() {
        if(orientationListener != null){
            orientationListener.disable();
        }
        for (LifecycleListener listener: lifecycleListeners) {
            listener.onStop();
        }
        activityStarted = false;
        if (contentGroup != null) {
            NativeApplicationStateChanged(false);
        }
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Forward focus changes to the active action mode.
        if (actionMode != null)
            actionMode.onWindowFocusChanged(hasFocus);
    }

    /**
     * Maps a value to a fixed type code: 0–14 for scalar and object types, 20–28 for arrays, and
     * -1 for anything else. Matching is by exact class, so subclasses get -1, except Uri, which is
     * checked with instanceof because real Uri objects are always subclasses. object must not be
     * null.
     */
    @Keep
    public static int getElementTypeCode(Object object)
    {
        int result = -1;
        Class<?> objectClass = object.getClass();
        // Primitives
        if (objectClass.equals(Byte.class))
            result = 0;
        else if (objectClass.equals(Character.class))
            result = 1;
        else if (objectClass.equals(Double.class))
            result = 2;
        else if (objectClass.equals(Float.class))
            result = 3;
        else if (objectClass.equals(Integer.class))
            result = 4;
        else if (objectClass.equals(Long.class))
            result = 5;
        else if (objectClass.equals(Short.class))
            result = 6;
        else if (objectClass.equals(Boolean.class))
            result = 7;
        else if (objectClass.equals(String.class))
            result = 8;
        else if (objectClass.equals(Bundle.class))
            result = 9;
        // Any Uri subclass
        else if (object instanceof Uri)
            result = 10;
        else if (objectClass.equals(Bitmap.class))
            result = 11;
        else if (objectClass.equals(Account.class))
            result = 12;
        else if (objectClass.equals(Address.class))
            result = 13;
        else if (objectClass.equals(Location.class))
            result = 14;
        // Primitive arrays
        else if (objectClass.equals(byte[].class))
            result = 20;
        else if (objectClass.equals(char[].class))
            result = 21;
        else if (objectClass.equals(double[].class))
            result = 22;
        else if (objectClass.equals(float[].class))
            result = 23;
        else if (objectClass.equals(int[].class))
            result = 24;
        else if (objectClass.equals(long[].class))
            result = 25;
        else if (objectClass.equals(short[].class))
            result = 26;
        else if (objectClass.equals(boolean[].class))
            result = 27;
        else if (objectClass.equals(String[].class))
            result = 28;

        return result;
    }

    /**
     * Data string and extras from the last result with request code 1000. Both are null when the
     * result carried no intent.
     */
    @Keep
    public static String getActivityResultData() {
        return activityResultData;
    }

    @Keep
    public static Bundle getActivityResultExtrasData() {
        return activityResultExtras;
    }

    /**
     * Opens sURL with ACTION_DIAL when sType is "tel" and ACTION_VIEW otherwise. The URI is built
     * by ExFileProvider and granted read and write access. sType must not be null. Returns false
     * with no activity.
     */
    @SuppressLint("DefaultLocale")
    @Keep
    public static boolean openURLWithType(String sURL, String sType, boolean bWaitForResult) {
        if (sActivity != null) {
            Intent implicitIntent = new Intent();
            implicitIntent.setAction(sType.equalsIgnoreCase("tel") ?
                    Intent.ACTION_DIAL : Intent.ACTION_VIEW);
            implicitIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Uri uri = ExFileProvider.getUri(sActivity, sURL);
            if (sType.equalsIgnoreCase("file")) {
                // Set data type for file according to file extension
                String sExt = null;
                // The MIME type comes from the text after the last dot. For "report.PDF" that
                // gives "pdf" and its mapped type. A dot at position 0, as in ".hidden", or no dot
                // at all, sets only the data.
                int extPos = sURL.lastIndexOf('.');
                if (extPos > 0) {
                    sExt = sURL.substring(extPos + 1).toLowerCase();
                    String sMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(sExt);
                    implicitIntent.setDataAndType(uri, sMimeType);
                } else {
                    implicitIntent.setData(uri);
                }
            } else {
                implicitIntent.setData(uri);
            }
            // Request code 0 matches no branch in onActivityResult, which still releases the
            // waiter when waiting is requested.
            return launchIntent(implicitIntent, bWaitForResult, 0);
        }
        return false;
    }

    /**
     * Builds an intent from its parts and returns the activity's result code when waiting, 1 after
     * a start without waiting, and RESULT_CANCELED on failure. Result fields are reset first so
     * stale data from an earlier call is never returned. sPackageName and sCategory must be
     * non-null, and so must sClassName whenever a package is given.
     */
    @Keep
    public static int startDeviceApplication(String sAction, String sFileName, String sPackageName, String sClassName,
                                             String sCategory, String sMimeType, Bundle extras, boolean bWaitForResult) {
        activityResultCode = RESULT_CANCELED;
        activityResultData = null;
        activityResultExtras = null;

        if (sActivity != null) {
            Intent explicitIntent = new Intent();
            explicitIntent.setAction(sAction);
            explicitIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // An empty class name only restricts the intent to the package. With both set, one
            // specific component is targeted.
            if (!sPackageName.isEmpty()) {
                if (sClassName.isEmpty()) {
                    explicitIntent.setPackage(sPackageName);
                } else {
                    explicitIntent.setClassName(sPackageName, sClassName);
                }
            }

            if (!sCategory.isEmpty()) {
                explicitIntent.addCategory(sCategory);
            }

            boolean bMimeType = (sMimeType != null) && !sMimeType.isEmpty();
            boolean bUri = (sFileName != null) && !sFileName.isEmpty();
            // setDataAndType is used when both are present because on an Intent, setType clears
            // the data and setData clears the type, so calling them one after the other would keep
            // only one.
            if (bMimeType && bUri) {
                explicitIntent.setDataAndType(ExFileProvider.getUri(sActivity, sFileName), sMimeType);
            } else if (bMimeType) {
                explicitIntent.setType(sMimeType);
            } else if (bUri) {
                explicitIntent.setData(ExFileProvider.getUri(sActivity, sFileName));
            }

            if (extras != null && extras.size() > 0) {
                explicitIntent.putExtras(extras);
            }

            // Request code 1000 makes onActivityResult store the result code and data that are
            // returned here.
            return launchIntent(explicitIntent, bWaitForResult, 1000) ? activityResultCode : RESULT_CANCELED;
        }
        return RESULT_CANCELED;
    }

    @Keep
    public static String[] getElementsKeys(Bundle bundle)
    {
        // The key order follows the key set's iteration order. An empty bundle gives an empty
        // array.
        Set<String> keys = bundle.keySet();
        String[] result = new String[keys.size()];
        keys.toArray(result);

        return result;
    }

    @Keep
    public static Object getElementValue(Bundle bundle, String key)
    {
        return bundle.get(key);
    }

    /**
     * A battery reading is taken at most once every 30 seconds and only if level and scale are
     * present. For example level 10 of scale 100 gives 0.10, which counts as low because it is at
     * or below 0.11. Until a reading is stored, batteryLevel stays 0 and the result is true.
     */
    @Keep
    public static boolean isLowBattery() {
        if (sActivity != null) {
            long now = System.currentTimeMillis();
            if (lastBatteryCheckTime == 0 || (now - lastBatteryCheckTime) >= 30 * 1000) {
                Intent batteryIntent = sActivity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (batteryIntent != null) {
                    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                    // Ignore missing values.
                    if ((level >= 0) && (scale >= 0)) {
                        batteryLevel = ((float) level / (float) scale);
                        lastBatteryCheckTime = now;
                        Utils.log("App.isLowBattery() sLastBatteryPercent = " + batteryLevel);
                    }
                }
            }
        }
        return (batteryLevel <= 0.11f);
    }

    /**
     * Hands a native-created view to showContentGroup. It must be a ViewGroup and sActivity must
     * be set.
     */
    @Keep
    public static void show(IView view) {
        sActivity.showContentGroup((ViewGroup)view);
    }

    /**
     * Shuts down on the UI thread in order: end native code, stop UIThread, unload the libraries,
     * free graphics, and then finish the activity.
     */
    @Keep
    public static void exit() {
        final App activity = sActivity;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NativeAppTerm();
                    UIThread.exit();
                    NativeUnLoadLibs();
                    GraphicsImpl.cleanup();
                    sActivity.finish();
                    UIEdit.activeEdit = null;
                }
            });
        }
    }

    /**
     * Draws the current content into a new ARGB_8888 bitmap of its size. Returns null when there
     * is no activity or content. The content must already be laid out with a non-zero size, since
     * a bitmap cannot be created with zero width or height.
     */
    @Keep
    public static Bitmap createSnapshot() {
        Bitmap bm = null;
        if (sActivity != null && sActivity.contentGroup != null) {
            bm = Bitmap.createBitmap(sActivity.contentGroup.getWidth(),
                    sActivity.contentGroup.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            sActivity.contentGroup.draw(canvas);
        }
        return bm;
    }

    @Keep
    public static void hideContextMenu() {
        if (sActivity != null) {
            sActivity.finishActionMode();
        }
    }

    /**
     * Each request method below pairs a permission set with a rationale string id and its own
     * request code. The code comes back through onRequestPermissionsResult. true means the
     * permissions are granted now; false means NativeOnPermission will report the outcome later.
     */
    @Keep
    static boolean requestCameraPermission(long requestId) {
        String aPermissions [] = { Manifest.permission.CAMERA };
        return App.checkAndRequestPermission(requestId, aPermissions, "IDS_PERMISSION_REQUEST_CAMERA", 12345, false);
    }

    @Keep
    static boolean requestMicrophonePermission(long requestId) {
        String aPermissions [] = { Manifest.permission.RECORD_AUDIO };
        return App.checkAndRequestPermission(requestId, aPermissions, "IDS_PERMISSION_REQUEST_MICROPHONE", 12346, false);
    }

    @Keep
    static boolean requestCalendarPermission(long requestId) {
        String aPermissions [] = { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.GET_ACCOUNTS };
        return App.checkAndRequestPermission(requestId, aPermissions, "IDS_PERMISSION_REQUEST_CALENDAR", 12347, false);
    }

    @Keep
    static boolean requestContactsPermission(long requestId) {
        String aPermissions [] = { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS };
        return App.checkAndRequestPermission(requestId, aPermissions, "IDS_PERMISSION_REQUEST_CONTACTS", 12348, false);
    }

    @Keep
    static boolean requestGeolocationPermission(long requestId) {
        String aPermissions [] = { "com.google.android.providers.gsf.permission.READ_GSERVICES",
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE };
        return App.checkAndRequestPermission(requestId, aPermissions, "IDS_PERMISSION_REQUEST_GEOLOCATION", 12349, false);
    }

    @Keep
    static boolean requestStoragePermission(long requestId) {
        String aPermissions [] = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
        return App.checkAndRequestPermission(requestId, aPermissions, "IDS_PERMISSION_REQUEST_STORAGE", 12350, false);
    }

    /**
     * bSaved is true for the call and SMS family: a grant also needs a saved consent record, or
     * the in-app dialog is shown first.
     */
    @Keep
    static boolean requestDialNumberPermission(long requestId) {
        String aPermissions [] = { Manifest.permission.CALL_PHONE };
        return App.checkAndRequestPermission(requestId, aPermissions, "IDS_PERMISSION_REQUEST_CALL_PHONE", 12351, true);
    }

    @Keep
    static boolean requestReadCallLogPermission(long requestId) {
        String aPermissions [] = { Manifest.permission.READ_CALL_LOG };
        return App.checkAndRequestPermission(requestId, aPermissions, "IDS_PERMISSION_REQUEST_READ_CALL_LOG", 12353, true);
    }

    @Keep
    static boolean requestSendSMSPermission(long requestId) {
        String aPermissions [] = { Manifest.permission.SEND_SMS };
        return App.checkAndRequestPermission(requestId, aPermissions, "IDS_PERMISSION_REQUEST_SEND_SMS", 12354, true);
    }

    @Keep
    static boolean requestReceiveSMSPermission(long requestId) {
        String aPermissions [] = { Manifest.permission.RECEIVE_SMS };
        return App.checkAndRequestPermission(requestId, aPermissions, "IDS_PERMISSION_REQUEST_RECEIVE_SMS", 12355, true);
    }

    @Keep
    static boolean requestReadSMSLogPermission(long requestId) {
        String aPermissions [] = { Manifest.permission.READ_SMS };
        return App.checkAndRequestPermission(requestId, aPermissions, "IDS_PERMISSION_REQUEST_READ_SMS_LOG", 12356, true);
    }

    @Keep
    static boolean requestHandlePhoneCallsPermission(long requestId) {
        String aPermissions [] = { Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE };
        return App.checkAndRequestPermission(requestId, aPermissions, "IDS_PERMISSION_REQUEST_HANDLE_PHONE_CALLS", 12352, true);
    }

    /**
     * Below API 23 this always returns true and requests nothing. From API 23 it returns true only
     * when all permissions are granted and, with bSaved, a saved record exists. Every false result
     * adds a pending request that ends in NativeOnPermission. Example: CALL_PHONE granted but with
     * no saved record returns false and shows the Allow/Deny dialog. sActivity must be set.
     */
    @SuppressLint("NewApi")
    private static boolean checkAndRequestPermission(final long requestId,
                                                     final String[] aPermissions,
                                                     final String sRationaleTextResName,
                                                     final int requestCode,
                                                     boolean bSaved) {
        int sdk = Build.VERSION.SDK_INT;
        boolean bGranted = true;
        if (sdk >= 23) {
            boolean bShouldRequest = false;
            // Marks the result not granted if any permission is missing. It also flags the
            // rationale dialog if the system advises a rationale for any missing one.
            for (String permission : aPermissions)
                if (sActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    bGranted = false;
                    if (sActivity.shouldShowRequestPermissionRationale(permission))
                        bShouldRequest = true;
                }
            // Already granted but never confirmed in-app. Allow asks the system again, and the
            // grant then comes back through onRequestPermissionsResult, which saves the record.
            // Deny removes the record and reports false at once.
            if (bSaved && bGranted && !Utils.checkSavedPermissions(aPermissions)) {
                Utils.log("App.requestPermission() granted && !Utils.checkSavedPermissions(aPermissions)");
                bGranted = false;
                final PermissionRequest request = new PermissionRequest() {
                    @Override
                    public int getRequestId() {
                        return requestCode;
                    }
                    @Override
                    public long getNativeRequestId() {
                        return requestId;
                    }
                };
                pendingPermissionRequests.add(request);
                sActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(sActivity)
                                .setTitle(Utils.NativeLoadString("IDS_PERMISSION_TITLE2"))
                                .setMessage(Utils.NativeLoadString(sRationaleTextResName))
                                .setPositiveButton(Utils.NativeLoadString("IDS_ALLOW"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        sActivity.requestPermissions(aPermissions, requestCode);
                                    }
                                })
                                .setNegativeButton(Utils.NativeLoadString("IDS_DENY"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Utils.removeSavedPermissions(aPermissions);
                                        NativeOnPermission(requestId, false);
                                        pendingPermissionRequests.remove(request);
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                    }
                });
            } else if (!bGranted) {
                final PermissionRequest request = new PermissionRequest() {
                    @Override
                    public int getRequestId() {
                        return requestCode;
                    }
                    @Override
                    public long getNativeRequestId() {
                        return requestId;
                    }
                };
                pendingPermissionRequests.add(request);
                // The rationale dialog has only OK, which then makes the system request. Without a
                // rationale, the system request is made directly from the calling thread.
                if (bShouldRequest) {
                    Utils.log("App.requestPermission() shouldShowRequestPermissionRationale = true");
                    sActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.log("creating AlertDialog");
                            new AlertDialog.Builder(sActivity)
                                    .setTitle(Utils.NativeLoadString("IDS_PERMISSION_TITLE"))
                                    .setMessage(Utils.NativeLoadString(sRationaleTextResName))
                                    .setPositiveButton(Utils.NativeLoadString("IDS_OK"), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            sActivity.requestPermissions(aPermissions, requestCode);
                                        }
                                    })
                                    .setCancelable(false)
                                    .create()
                                    .show();
                        }
                    });
                } else {
                    Utils.log("App.requestPermission() shouldShowRequestPermissionRationale = false");
                    sActivity.requestPermissions(aPermissions, requestCode);
                }
            }
        }
        return bGranted;
    }

    /**
     * Turns raw sensor angles into orientation changes that must hold steady before they count.
     * Before content exists, a change rotates the activity; afterwards it is reported to native
     * code. Its enable stays off while auto-rotate is locked.
     */
    private class OrientationListener extends OrientationEventListener {
        OrientationListener(Activity context)
        {
            super(context);
            int initialOrientation = Utils.getScreenOrientation();
            currentOrientation = initialOrientation;
            deviceOrientation = initialOrientation;
            // Requesting the current orientation fixes the activity to it, so rotation follows
            // only what this listener later sets.
            setRequestedOrientation(deviceOrientation);
            autoRotationLocked = Settings.System.getInt(
                    getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
            getContentResolver().registerContentObserver(Settings.System.getUriFor(
                    Settings.System.ACCELEROMETER_ROTATION), true, contentObserver);
            // The base listener starts disabled, so this disable matters mainly for later onStart
            // calls, where enable refuses while auto-rotate is locked.
            if (autoRotationLocked)
                disable();
        }

        @Override
        public void enable() {
            if (!autoRotationLocked)
                super.enable();
        }

        /**
         * Each sensor callback updates the candidate orientation and commits it only after it has
         * been stable for more than 555 ms. Since the check runs only inside callbacks, a commit
         * happens on the first callback after that delay.
         */
        @Override
        public void onOrientationChanged(int orientation) {

            int newOrientation;

            if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {

                // Splits the angle into quarters centred on 0, 90, 180 and 270 degrees. For
                // example 0 → 405 % 360 = 45 → 0, 90 → 315 → 3, 180 → 225 → 2, 270 → 135 → 1, and
                // 44 → 361 % 360 = 1 → 0 while 46 → 359 → 3.
                newOrientation =
                        Utils.rotationToOrientation((405 - orientation) % 360 / 90);

                if (currentOrientation != newOrientation) {
                    lastOrientationChangeTime = System.currentTimeMillis();
                    currentOrientation = newOrientation;
                }
            } else {
                // Orientation is unknown: fall back to the device orientation.
                if (currentOrientation != deviceOrientation ) {
                    lastOrientationChangeTime = System.currentTimeMillis();
                    currentOrientation = deviceOrientation;
                }
            }

            // Resetting the timestamp to 0 makes a change commit once. A later flip back starts a
            // new timer.
            if (lastOrientationChangeTime != 0 && (System.currentTimeMillis() - lastOrientationChangeTime) > 555) {
                lastOrientationChangeTime = 0;

                if (deviceOrientation != currentOrientation) {
                    // With content, native code is told the new orientation. Before content, the
                    // activity itself is rotated through setInterfaceOrientation.
                    if (contentGroup != null) {// If we have content view already
                        deviceOrientation = currentOrientation;
                        NativeOnOrientationChanged(deviceOrientation);
                    } else {
                        deviceOrientation = currentOrientation;
                        setInterfaceOrientation(deviceOrientation);
                    }
                }
            }
        }
    }

}
