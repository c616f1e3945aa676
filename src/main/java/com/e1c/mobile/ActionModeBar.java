package com.e1c.mobile;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

// The floating context-menu bar: a popup row with one button per visible item of the mode's menu.
class ActionModeBar {
    private final App app;
    private final Window window;
    private final UIView root;
    private final LinearLayout row;
    private final PopupWindow popup;
    private boolean hidden;
    private boolean dismissed;

    ActionModeBar(App app, Window window, UIView root) {
        this.app = app;
        this.window = window;
        this.root = root;
        row = new LinearLayout(app);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundColor(Color.DKGRAY);
        popup = new PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
    }

    // Rebuilds the buttons from the mode's menu and shows the bar again.
    void update(final ActionMode mode, final ActionMode.Callback callback) {
        // Buttons from an earlier menu are dropped so the row mirrors only the current one.
        row.removeAllViews();
        Menu menu = mode.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible())
                continue;
            Button button = new Button(app);
            button.setText(item.getTitle());
            button.setEnabled(item.isEnabled());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener keeps this mode and item; a changed menu needs another update.
                    callback.onActionItemClicked(mode, item);
                }
            });
            row.addView(button);
        }
        // Lifts a hide, but does not show anything: show must still be called with a rect.
        hidden = false;
    }

    // Shows the bar above the rect (window coordinates), or below it when there is no room.
    void show(Rect rect) {
        // An empty menu shows no bar at all.
        if (hidden || dismissed || row.getChildCount() == 0)
            return;
        View anchor = root != null ? root : window.getDecorView();
        // The row is measured at its natural size before it is placed.
        row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = row.getMeasuredWidth();
        int height = row.getMeasuredHeight();
        // Centred on the rect, then clamped to the anchor: centre 650, width 300, anchor 720 gives
        // min(500, 420) = 420. A bar wider than the anchor starts at 0.
        int x = Math.max(0, Math.min(rect.centerX() - width / 2, anchor.getWidth() - width));
        int y = rect.top - height;
        // When the bar would cross the top edge it goes under the rect instead.
        if (y < 0)
            y = rect.bottom;
        // A bar already up is only moved; -1 keeps its size.
        if (popup.isShowing())
            popup.update(x, y, -1, -1);
        else
            popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    // Hides the bar until the mode is prepared again.
    void hide() {
        // Unlike dismiss, this is undone by the next update.
        hidden = true;
        popup.dismiss();
    }

    void dismiss() {
        // Once dismissed the bar never shows again: only this method sets the flag and nothing
        // here clears it.
        dismissed = true;
        popup.dismiss();
    }
}
