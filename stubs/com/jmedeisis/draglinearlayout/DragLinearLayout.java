/*
 * Stand-in for the DragLinearLayout library (not served by Maven Central): a vertical LinearLayout
 * whose drag views move up and down while their handle is dragged. When a dragged row passes the
 * middle of its neighbour the two change places and the swap listener is told.
 */
package com.jmedeisis.draglinearlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class DragLinearLayout extends LinearLayout {

    public interface OnViewSwapListener {
        void onSwap(View firstView, int firstPosition, View secondView, int secondPosition);
    }

    private final Map<View, View> handles = new HashMap<>();
    private final int touchSlop;
    private OnViewSwapListener swapListener;
    private View candidate;
    private View dragged;
    private boolean swapping;
    private float downY;
    private int slotTop;// the top of the dragged row's current slot
    private int startTop;// the dragged row's top when the drag began

    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnViewSwapListener(OnViewSwapListener listener) {
        swapListener = listener;
    }

    /** Adds child as the last row; dragging handle (child itself or a view inside it) moves it. */
    public void addDragView(View child, View handle) {
        addView(child);
        handles.put(child, handle);
    }

    public void removeDragView(View child) {
        removeView(child);
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (!swapping) {
            handles.remove(child);
            if (child == dragged || child == candidate) {
                dragged = null;
                candidate = null;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                candidate = rowUnder(ev.getRawX(), ev.getRawY());
                downY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (candidate != null && Math.abs(ev.getY() - downY) > touchSlop) {
                    dragged = candidate;
                    slotTop = startTop = dragged.getTop();
                    return true;
                }
                return false;
            default:
                candidate = null;
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Nothing under the finger took the touch: keep it if it started on a handle.
                return candidate != null;
            case MotionEvent.ACTION_MOVE:
                if (dragged == null && candidate != null && Math.abs(ev.getY() - downY) > touchSlop) {
                    dragged = candidate;
                    slotTop = startTop = dragged.getTop();
                }
                if (dragged != null) {
                    drag(startTop + ev.getY() - downY);
                }
                return true;
            default:
                if (dragged != null) {
                    dragged.setTranslationY(0);
                }
                dragged = null;
                candidate = null;
                return true;
        }
    }

    /**
     * Places the dragged row's top at top and swaps it with a neighbour whose middle it passed.
     * The neighbours' places are counted from the slot, since a swap is laid out only later.
     */
    private void drag(float top) {
        float middle = top + dragged.getHeight() / 2f;
        int index = indexOfChild(dragged);
        View above = index > 0 ? getChildAt(index - 1) : null;
        View below = index < getChildCount() - 1 ? getChildAt(index + 1) : null;
        if (below != null && middle > slotTop + dragged.getHeight() + below.getHeight() / 2f) {
            swap(index, below, index + 1);
            slotTop += below.getHeight();
        } else if (above != null && middle < slotTop - above.getHeight() / 2f) {
            swap(index, above, index - 1);
            slotTop -= above.getHeight();
        }
        dragged.setTranslationY(top - slotTop);
    }

    private void swap(int index, View other, int otherIndex) {
        swapping = true;
        removeViewAt(index);
        addView(dragged, otherIndex);
        swapping = false;
        if (swapListener != null) {
            swapListener.onSwap(dragged, index, other, otherIndex);
        }
    }

    private View rowUnder(float rawX, float rawY) {
        int[] at = new int[2];
        for (Map.Entry<View, View> entry : handles.entrySet()) {
            View handle = entry.getValue();
            handle.getLocationOnScreen(at);
            if (rawX >= at[0] && rawX < at[0] + handle.getWidth()
                    && rawY >= at[1] && rawY < at[1] + handle.getHeight()) {
                return entry.getKey();
            }
        }
        return null;
    }
}
