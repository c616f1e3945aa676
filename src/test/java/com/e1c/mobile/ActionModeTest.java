/*
 * Robolectric tests that start a floating action mode on a laid-out view and check the popup bar
 * it shows: its buttons, where it sits and how clicks reach the callback. The callback adds two
 * items and records clicks and destruction in seen, so each test reads the order of events from
 * that list. Every test starts from a freshly launched App and resets the shared static state
 * afterwards.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionModeTest {
    final List<String> seen = new ArrayList<>();
    App app;
    View view;

    final ActionMode.Callback callback = new ActionMode.Callback() {
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.add("Copy");
            menu.add("Paste");
            return true;
        }
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            seen.add("clicked " + item.getTitle());
            return true;
        }
        public void onDestroyActionMode(ActionMode mode) {
            seen.add("destroyed");
        }
    };

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        AppShellTest.resetApp();
        app = AppShellTest.launch(null).get();
        view = new View(app);
        app.contentGroup.addView(view);
        // A 100x40 view whose top-left corner is at 40,200 in the content group; the bar position
        // checks below are derived from these bounds.
        view.layout(40, 200, 140, 240);
    }

    @After
    public void tearDown() {
        AppShellTest.resetApp();
    }

    PopupWindow bar() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void contextMenuBar() {
        assertNotNull(view.startActionMode(callback, ActionMode.TYPE_FLOATING));
        PopupWindow bar = bar();
        assertTrue(bar.isShowing());
        ViewGroup row = (ViewGroup) bar.getContentView();
        assertEquals(2, row.getChildCount());
        assertEquals("Paste", ((Button) row.getChildAt(1)).getText().toString());
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) row.getRootView().getLayoutParams();
        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        // The bar is centred on the view's midpoint, 50 being half of its 100-pixel width, and the
        // bar's bottom lines up with the view's top.
        assertEquals(loc[0] + 50, at.x + row.getMeasuredWidth() / 2);
        assertEquals(loc[1], at.y + row.getMeasuredHeight());
        row.getChildAt(0).performClick();
        assertEquals("[clicked Copy]", seen.toString());
        // Hiding the context menu ends the mode, so onDestroyActionMode runs after the click and
        // the bar closes.
        App.hideContextMenu();
        assertEquals("[clicked Copy, destroyed]", seen.toString());
        assertFalse(bar.isShowing());
    }

    @Test
    public void backAndHideEndTheMode() {
        view.startActionMode(callback, ActionMode.TYPE_FLOATING);
        // Back with a mode open is consumed by the mode: the mode is destroyed and the engine
        // never gets NativeOnBack.
        app.onBackPressed();
        assertEquals("[destroyed]", seen.toString());
        assertTrue(Engine.calls("NativeOnBack").isEmpty());
        assertFalse(bar().isShowing());

        view.startActionMode(callback, ActionMode.TYPE_FLOATING);
        // Hiding for the mode's own view only closes the bar and leaves the mode alive, while
        // hiding for the content group destroys it.
        app.hideActionModeForView(view);
        assertFalse(bar().isShowing());
        assertEquals("[destroyed]", seen.toString());
        app.hideActionModeForView(app.contentGroup);
        assertEquals("[destroyed, destroyed]", seen.toString());
        // With no mode left, back reaches the engine.
        app.onBackPressed();
        assertEquals(1, Engine.calls("NativeOnBack").size());
    }
}
