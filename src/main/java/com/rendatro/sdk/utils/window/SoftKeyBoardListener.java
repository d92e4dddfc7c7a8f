/*
 * Adds a global layout listener to the activity's decor view and compares each visible frame
 * height with a stored baseline. A drop larger than MIN_KEYBOARD_HEIGHT reports the keyboard
 * shown, and a rise larger than it reports the keyboard hidden. The baseline moves only when
 * either is reported. The listener is never removed, so it keeps reporting for as long as the view
 * tree exists.
 */
package com.rendatro.sdk.utils.window;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the window's visible frame and reports the soft keyboard opening and closing.
 */
public class SoftKeyBoardListener {

    /** A change of the visible height above this many pixels counts as the keyboard. */
    private static final int MIN_KEYBOARD_HEIGHT = 200;

    /**
     * 0 until the first layout pass, which only records the height.
     */
    private int rootViewVisibleHeight;

    private SoftKeyBoardListener(Activity activity, final OnSoftKeyBoardChangeListener listener) {
        final View rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int visibleHeight = r.height();
                if (rootViewVisibleHeight == 0) {
                    rootViewVisibleHeight = visibleHeight;
                    return;
                }
                // Example: baseline 1800, visible 1100 gives diff 700, so keyBoardShow(700) is
                // called and the baseline becomes 1100. A later height of 1800 gives diff -700, so
                // keyBoardHide(700) is called. Changes of 200 px or less leave the baseline
                // unchanged.
                int diff = rootViewVisibleHeight - visibleHeight;
                if (diff > MIN_KEYBOARD_HEIGHT) {
                    rootViewVisibleHeight = visibleHeight;
                    listener.keyBoardShow(diff);
                } else if (-diff > MIN_KEYBOARD_HEIGHT) {
                    rootViewVisibleHeight = visibleHeight;
                    listener.keyBoardHide(-diff);
                }
            }
        });
    }

    /**
     * No reference is returned; the layout listener registered in the constructor keeps the
     * instance alive.
     */
    public static void setListener(Activity activity, OnSoftKeyBoardChangeListener listener) {
        new SoftKeyBoardListener(activity, listener);
    }

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }
}
