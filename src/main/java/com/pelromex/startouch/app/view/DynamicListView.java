/*
 * ListView whose rows are put in a new order by dragging: a long press lifts a row, moving over
 * another row moves the lifted item there in the ArrayAdapter's list, and lifting the finger
 * tells the ReorderListener to save the new order.
 */
package com.pelromex.startouch.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class DynamicListView extends ListView {

    private ReorderListener reorderListener;
    /**
     * Adapter position of the lifted row, INVALID_POSITION while nothing is dragged.
     */
    private int dragPosition = INVALID_POSITION;

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                dragPosition = position;
                // keep a scrolling parent from taking over the drag
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        });
    }

    public void setReorderListener(ReorderListener listener) {
        reorderListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // while dragging, the moves come here rather than to the row under the finger
        return dragPosition != INVALID_POSITION || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int target = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (target != INVALID_POSITION && target != dragPosition) {
                    moveItem(dragPosition, target);
                    dragPosition = target;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragPosition = INVALID_POSITION;
                // lets the list clear its pressed state; after a long press it does not click
                super.onTouchEvent(ev);
                if (reorderListener != null) {
                    reorderListener.saveDeviceOrder();
                }
                return true;
            default:
                return true;
        }
    }

    @SuppressWarnings("unchecked")
    private void moveItem(int from, int to) {
        ArrayAdapter<Object> adapter = (ArrayAdapter<Object>) getAdapter();
        Object item = adapter.getItem(from);
        adapter.setNotifyOnChange(false);
        adapter.remove(item);
        adapter.insert(item, to);
        adapter.notifyDataSetChanged();
    }

    public interface ReorderListener {
        void saveDeviceOrder();
    }
}
