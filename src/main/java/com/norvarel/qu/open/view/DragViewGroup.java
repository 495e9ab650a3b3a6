/*
 * Makes a FrameLayout into a button the user can drag. It takes every touch from its children and
 * uses the system touch slop to tell a tap from a drag. It moves by changing its translation, so
 * its layout position never changes. A release after a drag can animate it to the left or right
 * edge of its parent, and a release without one calls the listener.
 */
package com.norvarel.qu.open.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A floating button the user can drag around its parent. A tap goes to the drag-click listener;
 * with adsorb on, the button snaps to the nearer side edge when released.
 */
public class DragViewGroup extends FrameLayout {

    public interface OnDragClickListener {
        void onClick(View view);
    }

    /**
     * Distance in pixels a finger must travel from the down point before the gesture counts as a
     * drag.
     */
    private final int touchSlop;
    private boolean adsorbEnable = false;
    private OnDragClickListener onDragClickListener;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    /**
     * Decided once per gesture; it is cleared on down, up and cancel, so a new gesture always
     * starts as a possible tap.
     */
    private boolean dragging = false;

    public DragViewGroup(Context context) {
        this(context, null);
    }

    public DragViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdsorbEnable(boolean adsorbEnable) {
        this.adsorbEnable = adsorbEnable;
    }

    public void setOnDragClickListener(OnDragClickListener listener) {
        this.onDragClickListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every touch is handled here, so the children only draw.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getRawX();
                downY = lastY = event.getRawY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float x = event.getRawX();
                float y = event.getRawY();
                // The slop is measured from the down point. lastX and lastY follow every move,
                // even before dragging starts, so travel inside the slop is never applied and the
                // button stays that far behind the finger.
                if (!dragging && (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)) {
                    dragging = true;
                }
                if (dragging) {
                    moveBy(x - lastX, y - lastY);
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    if (adsorbEnable) {
                        adsorb();
                    }
                } else if (onDragClickListener != null) {
                    onDragClickListener.onClick(this);
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Moves the view, kept inside its parent.
     */
    private void moveBy(float dx, float dy) {
        ViewGroup parent = (ViewGroup) getParent();
        // Clamps the translation so the view stays inside the parent: with left 100, right 200 and
        // parent width 500, translationX stays within -100..300.
        float newX = Math.max(-getLeft(), Math.min(getTranslationX() + dx, parent.getWidth() - getRight()));
        float newY = Math.max(-getTop(), Math.min(getTranslationY() + dy, parent.getHeight() - getBottom()));
        setTranslationX(newX);
        setTranslationY(newY);
    }

    private void adsorb() {
        ViewGroup parent = (ViewGroup) getParent();
        float centerX = getLeft() + getTranslationX() + getWidth() / 2f;
        // Compares the view's drawn centre with the parent's middle, then picks a translation that
        // puts its left edge at 0 or its right edge at the parent's width. Only X animates, over
        // 200 ms, and Y stays where it was dropped.
        float target = centerX < parent.getWidth() / 2f ? -getLeft() : parent.getWidth() - getRight();
        animate().translationX(target).setDuration(200).start();
    }
}
