/*
 * Hooks every global layout pass of the given view. When the bottom edge of the window's visible
 * frame has moved, it writes that bottom into the view's layout height and requests layout, so a
 * shown soft keyboard shortens the view. assistActivity is the only entry point, and the
 * registered listener keeps the instance reachable.
 */
package com.tapsdk.moment;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Keeps the page above the soft keyboard by sizing the given root view to the visible part of its
 * window.
 */
public class AndroidBug5497Workaround {
    private final View childOfContent;
    private int usableHeightPrevious;

    public static void assistActivity(View root) {
        new AndroidBug5497Workaround(root);
    }

    private AndroidBug5497Workaround(View root) {
        childOfContent = root;
        childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        childOfContent.getWindowVisibleDisplayFrame(r);
        // The bottom edge is used as the height whatever the top is; a frame ending at 1200 gives
        // height 1200.
        int usableHeightNow = r.bottom;
        // Skipping an unchanged value stops each requestLayout from resizing again on the layout
        // pass it causes. A zero or negative bottom is ignored.
        if (usableHeightNow > 0 && usableHeightNow != usableHeightPrevious) {
            ViewGroup.LayoutParams params = childOfContent.getLayoutParams();
            params.height = usableHeightNow;
            childOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }
}
