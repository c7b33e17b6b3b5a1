/*
 * Reports keyboard show/hide to a callback by comparing the window's visible frame with the root
 * view's height on every global layout pass. attach registers one listener per callback in a
 * static map, and detach removes the layout listener and forgets it. Because the map holds each
 * instance, and through it the activity's content view, a callback that is never detached keeps
 * them referenced.
 */
package com.selvovan.liveweatherradar.forecast.accurate.helpers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class KeyboardListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface KeyboardVisibilityCallback {
        void onVisibilityChanged(boolean visible);
    }

    private float density = 1;
    private KeyboardVisibilityCallback callback;
    private View contentView;
    /**
     * Keyed by callback, so attaching the same callback again first releases the earlier instance
     * and never leaves two listeners firing into it.
     */
    private static HashMap<KeyboardVisibilityCallback, KeyboardListener> listeners = new HashMap<KeyboardVisibilityCallback, KeyboardListener>();

    private KeyboardListener(Activity activity, KeyboardVisibilityCallback callback) {
        this.callback = callback;
        ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
        // Watches the first child of the activity's content frame, so setContentView must have run
        // before attach.
        contentView = parent.getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        this.density = activity.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        View view = contentView;
        view.getWindowVisibleDisplayFrame(r);

        // Keyboard counts as visible when more than 50dp of the window is covered
        int heightDiff = view.getRootView().getHeight() - (r.bottom - r.top);
        // Pixels are turned into dp so the 50dp threshold is the same on every screen. At density
        // 2.0, a 400px gap is 200dp (visible), while a 60px gap is 30dp (hidden). The callback
        // gets this state on every layout, not only when it changes.
        float dp = heightDiff / density;
        boolean state = dp > 50;
        if (callback != null) {
            callback.onVisibilityChanged(state);
        }
    }

    public static void attach(Activity activity, KeyboardVisibilityCallback callback) {
        detach(callback);
        KeyboardListener instance = new KeyboardListener(activity, callback);
        listeners.put(callback, instance);
    }

    public static void detach(KeyboardVisibilityCallback callback) {
        if (listeners.containsKey(callback)) {
            KeyboardListener instance = listeners.get(callback);
            instance.release();
            listeners.remove(callback);
        }
    }

    private void release() {
        // Clearing the callback first means a layout pass that is already queued reports nothing
        // after detach.
        callback = null;
        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }


}
