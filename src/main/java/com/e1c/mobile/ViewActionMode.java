/*
 * Implements a floating ActionMode for a single view. The menu is a platform Menu taken from a
 * PopupMenu on that view, and preparing, destroying and the content rect are all delegated to an
 * App.ContentRectCallback. The ActionModeBar arrives later through setActionModeBar, and until
 * then invalidate only prepares the menu. Once finish has run, the finished flag turns invalidate,
 * positioning and focus handling into no-ops and keeps onDestroyActionMode to a single call.
 */
package com.e1c.mobile;

import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

// A floating action mode for one view; its items are shown by an ActionModeBar.
class ViewActionMode extends ActionMode {
    private final App app;
    private final App.ContentRectCallback callback;
    private final View view;
    private final Menu menu;
    private ActionModeBar actionModeBar;
    private boolean finished;
    private CharSequence title;
    private CharSequence subtitle;
    private View customView;

    ViewActionMode(App app, App.ContentRectCallback callback, View view) {
        this.app = app;
        this.callback = callback;
        this.view = view;
        // Only the PopupMenu's Menu is kept, giving callbacks a working Menu to fill and prepare.
        menu = new PopupMenu(app, view).getMenu();
        setType(TYPE_FLOATING);
    }

    void setActionModeBar(ActionModeBar bar) {
        actionModeBar = bar;
    }

    // Places the bar by the callback's content rect of the view, in window coordinates.
    void updatePosition() {
        if (finished || actionModeBar == null)
            return;
        Rect rect = new Rect();
        callback.onGetContentRect(this, view, rect);
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // The callback fills rect relative to the view, and the offset moves it into window
        // coordinates: a 0,0-100,40 rect for a view at window position 40,200 becomes
        // 40,200-140,240.
        rect.offset(location[0], location[1]);
        actionModeBar.show(rect);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (finished || actionModeBar == null)
            return;
        // Losing focus only hides the bar; the mode stays active, and regaining focus prepares the
        // menu again and re-places the bar.
        if (hasWindowFocus)
            invalidate();
        else
            actionModeBar.hide();
    }

    @Override
    public void invalidate() {
        if (finished)
            return;
        callback.onPrepareActionMode(this, menu);
        if (actionModeBar != null) {
            actionModeBar.update(this, callback);
            updatePosition();
        }
    }

    @Override
    public void invalidateContentRect() {
        updatePosition();
    }

    @Override
    public void finish() {
        if (finished)
            return;
        // Set before the callback, so a finish call made from inside onDestroyActionMode returns
        // early instead of destroying twice.
        finished = true;
        callback.onDestroyActionMode(this);
    }

    @Override
    public Menu getMenu() {
        return menu;
    }

    @Override
    public MenuInflater getMenuInflater() {
        return new MenuInflater(app);
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
    }

    @Override
    public void setTitle(int resId) {
        title = app.getString(resId);
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public void setSubtitle(int resId) {
        subtitle = app.getString(resId);
    }

    @Override
    public CharSequence getSubtitle() {
        return subtitle;
    }

    @Override
    public void setCustomView(View view) {
        customView = view;
    }

    @Override
    public View getCustomView() {
        return customView;
    }
}
