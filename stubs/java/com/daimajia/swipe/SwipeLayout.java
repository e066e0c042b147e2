// Stand-in for com.daimajia.swipe:library (SwipeLayout), which the registry does not serve.
// Only what the app calls: a row whose last child (the surface) slides aside on a horizontal
// swipe to show the first child (the bottom, e.g. buy and sell buttons); close() slides it back.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {
    private boolean swipeEnabled = true;
    private float downX;

    public SwipeLayout(Context context) { super(context); }

    public SwipeLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    public View getSurfaceView() { return getChildAt(getChildCount() - 1); }

    public View getBottomView() { return getChildCount() > 1 ? getChildAt(0) : null; }

    public boolean isSwipeEnabled() { return swipeEnabled; }

    public void setSwipeEnabled(boolean enabled) { swipeEnabled = enabled; }

    public void open() {
        View bottom = getBottomView();
        if (bottom != null) getSurfaceView().animate().translationX(bottom.getWidth());
    }

    public void close() { getSurfaceView().animate().translationX(0); }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!swipeEnabled || getBottomView() == null) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) downX = event.getX();
        // Past 24 dp the surface jumps open or shut, while the library's surface follows the
        // finger.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > 24 * getResources().getDisplayMetrics().density) {
            if (event.getX() > downX) open(); else close();
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) { return swipeEnabled && getBottomView() != null; }
}
