/*
 * Gathers small static helpers for the rest of the app: logging under one tag, display size and
 * rotation, resource and asset bitmaps, media file names, locale and hash strings, and a record of
 * the permissions the user confirmed. Several helpers read App.sActivity. The display helpers fall
 * back to system resources or ROTATION_0 when it is missing, while createMediaFilePath and the
 * permission helpers need it set. The rotation helpers build on one another: getScreenOrientation
 * goes through rotationToOrientation and isNaturalOrientationPortrait down to getRotation and
 * isLandscape.
 */
package com.e1c.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
    static final String TAG = "com.e1c.mobile";
    static final String sImageLibPath = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
    static final String sVideoLibPath = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString();
    private static final String PERMISSIONS_PREFS = "permissions";

    static native String NativeLoadString(String id);

    static void log(String msg) {
        Log.i(TAG, msg);
    }

    static void trace(String msg) {
        Log.v(TAG, msg);
    }

    static void error(String msg) {
        Log.e(TAG, msg);
    }

    private static DisplayMetrics metrics() {
        // Without an activity, the system resources still give the display metrics.
        Resources res = App.sActivity != null ? App.sActivity.getResources() : Resources.getSystem();
        return res.getDisplayMetrics();
    }

    static Rect getWorkArea() {
        DisplayMetrics dm = metrics();
        // Covers the whole display size from the metrics, with its origin at 0,0.
        return new Rect(0, 0, dm.widthPixels, dm.heightPixels);
    }

    static int getScreenWidth() {
        return metrics().widthPixels;
    }

    static boolean isLandscape() {
        DisplayMetrics dm = metrics();
        // A square display counts as portrait.
        return dm.widthPixels > dm.heightPixels;
    }

    static int dpToPx(Context context, int dp) {
        // For example, 16 dp at density 1.5 is 24 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    private static int drawableId(Context context, String name) {
        // Gives 0 when the package has no drawable of that name.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    // The splash drawable for that shape, or null when the app has none.
    static String chooseSplash(int width, int height) {
        // A square size picks the portrait splash.
        String name = height >= width ? "splash_portrait" : "splash_landscape";
        if (App.sActivity == null || drawableId(App.sActivity, name) == 0)
            return null;
        return name;
    }

    static Bitmap loadBitmap(Context context, String name) {
        return BitmapFactory.decodeResource(context.getResources(), drawableId(context, name));
    }

    static Bitmap loadAssetBitmap(Context context, String path) {
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            // BitmapFactory gives null for data it cannot decode, an IOException also gives null,
            // and the stream is closed in every case.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException e) { }
            }
        }
    }

    // Surface.ROTATION_*.
    static int getRotation() {
        if (App.sActivity == null)
            return Surface.ROTATION_0;
        return App.sActivity.getWindowManager().getDefaultDisplay().getRotation();
    }

    static boolean isNaturalOrientationPortrait() {
        int rotation = getRotation();
        boolean portraitNow = !isLandscape();
        // At 0 or 180 degrees the current shape is the natural one. A quarter turn swaps the
        // sides, so at 90 degrees with a landscape screen the device is portrait at rest.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
            return portraitNow;
        return !portraitNow;
    }

    // ActivityInfo.SCREEN_ORIENTATION_* for a Surface.ROTATION_* value.
    static int rotationToOrientation(int rotation) {
        boolean naturalPortrait = isNaturalOrientationPortrait();
        // Only the low two bits are used, so any int maps to one of the four ROTATION_ values; for
        // example, 5 acts as ROTATION_90.
        switch (rotation & 3) {
            case Surface.ROTATION_90:
                // For example, a naturally portrait phone turned 90 degrees shows a landscape
                // screen.
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case Surface.ROTATION_180:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case Surface.ROTATION_270:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            default:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }

    static int getScreenOrientation() {
        return rotationToOrientation(getRotation());
    }

    // A new file path in that folder of the app's files directory.
    static String createMediaFilePath(String folder, String extension) {
        File dir = new File(App.sActivity.getFilesDir(), folder);
        dir.mkdirs();
        // The name comes from the current time to the second, using US digits, so two calls within
        // one second would get the same name without the loop below.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, stamp + extension);
        // A taken name gets "_1", "_2" and so on until a free one is found. The extension is
        // appended exactly as given, so it needs its own dot, as in ".jpg".
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, stamp + "_" + i + extension);
        }
        return file.getAbsolutePath();
    }

    static int getAndroidVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    // "ru", "en_US" or "en-US".
    static Locale toLocale(String code) {
        // Splits on an underscore or a hyphen: "en_US" gives language en and country US, and any
        // parts after the second are dropped.
        String[] parts = code.split("[_-]");
        if (parts.length > 1)
            return new Locale(parts[0], parts[1]);
        return new Locale(parts[0]);
    }

    static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each digest byte becomes two lower-case hex digits, giving 32 characters in all.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure gives an empty string.
            return "";
        }
    }

    static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static boolean isDebugBuild(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    // Permissions the user has confirmed in the app's own dialog, kept across starts.
    private static SharedPreferences permissionPrefs() {
        // The preferences are private to this app and need App.sActivity to be set.
        return App.sActivity.getSharedPreferences(PERMISSIONS_PREFS, Context.MODE_PRIVATE);
    }

    static void savePermissions(String[] permissions) {
        SharedPreferences.Editor editor = permissionPrefs().edit();
        // Each permission is stored as true under its own name.
        for (String permission : permissions) {
            editor.putBoolean(permission, true);
        }
        // apply writes in the background, but checkSavedPermissions sees the new values in memory
        // at once.
        editor.apply();
    }

    static void removeSavedPermissions(String[] permissions) {
        SharedPreferences.Editor editor = permissionPrefs().edit();
        for (String permission : permissions) {
            editor.remove(permission);
        }
        editor.apply();
    }

    static boolean checkSavedPermissions(String[] permissions) {
        SharedPreferences prefs = permissionPrefs();
        // Returns true only when every permission was saved; an empty array gives true.
        for (String permission : permissions) {
            if (!prefs.getBoolean(permission, false))
                return false;
        }
        return true;
    }
}
