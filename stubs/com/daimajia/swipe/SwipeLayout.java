/*
 * Replacement for the swipe library's layout, which is not served here. The first child is the
 * bottom view, the last child the surface: a horizontal swipe slides the surface to the left to
 * uncover the bottom view, which stays open when dragged past half its width. Listeners are told
 * when it opens, and double taps are reported with whether they hit the surface.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    /**
     * The swipe library's SwipeListener also declares callbacks for start of opening, start of
     * closing, closing, updates and hand release; this stub has only onOpen.
     */
    public interface SwipeListener {
        void onOpen(SwipeLayout layout);
    }

    public interface DoubleClickListener {
        void onDoubleClick(SwipeLayout layout, boolean surface);
    }

    private final List<SwipeListener> swipeListeners = new ArrayList<>();
    private DoubleClickListener doubleClickListener;
    private final GestureDetector gestureDetector;
    private final int touchSlop;
    private float downX;
    private float downTranslation;
    private boolean dragging;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleClickListener != null) {
                    View surface = getSurfaceView();
                    boolean onSurface = e.getX() < surface.getX() + surface.getWidth();
                    doubleClickListener.onDoubleClick(SwipeLayout.this, onSurface);
                }
                return true;
            }
        });
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    public void setOnDoubleClickListener(DoubleClickListener listener) {
        doubleClickListener = listener;
    }

    private View getSurfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    private int getOpenDistance() {
        return getChildAt(0).getWidth();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                startDragWhenHorizontal(ev);
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                startDragWhenHorizontal(ev);
                if (dragging) {
                    float x = downTranslation + ev.getX() - downX;
                    getSurfaceView().setTranslationX(Math.max(-getOpenDistance(), Math.min(0, x)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    settle();
                }
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void startTouch(MotionEvent ev) {
        downX = ev.getX();
        downTranslation = getSurfaceView().getTranslationX();
        dragging = false;
    }

    private void startDragWhenHorizontal(MotionEvent ev) {
        if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Snaps straight to open or closed with no animation and no regard to fling speed, whereas the
     * library slides the surface into place with ViewDragHelper.
     */
    private void settle() {
        if (-getSurfaceView().getTranslationX() > getOpenDistance() / 2f) {
            getSurfaceView().setTranslationX(-getOpenDistance());
            for (SwipeListener listener : swipeListeners) {
                listener.onOpen(this);
            }
        } else {
            getSurfaceView().setTranslationX(0);
        }
    }
}
