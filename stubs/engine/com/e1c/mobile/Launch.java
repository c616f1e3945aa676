/*
 * The start: runs App as the launcher does, with the engine stand-in (see Engine.java), under
 * Robolectric. Prints the window's view tree and the calls the engine received, and writes
 * target/screens/App.png.
 * Run: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.e1c.mobile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.e1c.mobile", App.class.getName());
        App app = Robolectric.buildActivity(App.class, intent).setup().get();
        // App.run() loads the engine on its own thread, then initialises it on the main looper.
        Engine.idleUntil("NativeApplicationStateChanged");
        View decor = app.getWindow().getDecorView();
        System.out.println("View tree:");
        print(app.findViewById(android.R.id.content), "  ");
        System.out.println("Engine received:");
        for (Engine.Call call : Engine.calls())
            System.out.println("  " + call);

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/App.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName() + " [" + view.getLeft() + "," + view.getTop()
                + " " + view.getWidth() + "x" + view.getHeight() + "]";
        if (view instanceof UIView) {
            UIView ui = (UIView) view;
            line += " handle=" + ui.nativeHandle + " contentMode=" + ui.contentMode + (ui.isRoot ? " root" : "")
                    + (ui.contentImage != null ? " with content image" : "");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                print(group.getChildAt(i), indent + "  ");
        }
    }
}
