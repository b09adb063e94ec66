// Stand-in for DragSortListView (com.mobeta.android.dslv, drag-sort-listview): not on Maven Central; a ListView with long-press drag and drop.
package com.mobeta.android.dslv;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Long-press a row, move, release: while the row moves over other rows the DragListener hears
 * drag(old position, new position); on release the DropListener hears drop(from, to), and it
 * reorders the adapter. cancelDrag ends a drag without a drop.
 */
public class DragSortListView extends ListView {
    public interface DragListener {
        void drag(int from, int to);
    }

    public interface DropListener {
        void drop(int from, int to);
    }

    private static final int IDLE = 0, PRESSED = 1, DRAGGING = 2, CANCELED = 3;

    private DragListener dragListener;
    private DropListener dropListener;
    private boolean dragEnabled = true;
    private int state = IDLE;
    private int srcPos = INVALID_POSITION;
    private int floatPos = INVALID_POSITION;
    private float downX, downY;

    /**
     * Nothing is lifted or drawn while dragging; the real list shows the dragged row as a floating
     * view that follows the finger.
     */
    private final Runnable startDrag = new Runnable() {
        @Override
        public void run() {
            if (state != PRESSED) {
                return;
            }
            state = DRAGGING;
            floatPos = srcPos;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            // The list stops treating the press as a tap or a scroll.
            long now = SystemClock.uptimeMillis();
            MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, downX, downY, 0);
            DragSortListView.super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
    };

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
        if (!enabled) {
            cancelDrag();
        }
    }

    public void setDragListener(DragListener listener) {
        dragListener = listener;
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void cancelDrag() {
        removeCallbacks(startDrag);
        if (state == DRAGGING) {
            state = CANCELED;
        } else if (state == PRESSED) {
            state = IDLE;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                state = IDLE;
                srcPos = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (dragEnabled && srcPos != INVALID_POSITION) {
                    state = PRESSED;
                    downX = ev.getX();
                    downY = ev.getY();
                    postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (state == PRESSED) {
                    int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    if (Math.abs(ev.getX() - downX) > slop || Math.abs(ev.getY() - downY) > slop) {
                        cancelDrag();
                    }
                } else if (state == DRAGGING) {
                    int to = pointToPosition((int) ev.getX(), (int) ev.getY());
                    if (to != INVALID_POSITION && to != floatPos) {
                        int from = floatPos;
                        floatPos = to;
                        if (dragListener != null) {
                            dragListener.drag(from, to);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (state == DRAGGING && dropListener != null) {
                    state = IDLE;
                    dropListener.drop(srcPos, floatPos);
                    return true;
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(startDrag);
                boolean swallowed = state == DRAGGING || state == CANCELED;
                state = IDLE;
                if (swallowed) {
                    return true;
                }
                break;
        }
        if (state == DRAGGING || state == CANCELED) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
