// Stand-in for the com.wx.wheelview library's WheelView: a ListView that works as a wheel picker.
// The selected item sits in the vertical centre; empty padding above and below lets the first and
// last items reach it. setSelection(int) selects and centres at once, and notifies the listener
// once the selection has settled: the notification is posted to the view's message queue, so a
// listener attached right after the call still gets it. A scroll that comes to rest selects the
// centred item and notifies only if that item changed. Positions outside the data are clamped to
// the first or last item.
package com.wx.wheelview.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.wx.wheelview.adapter.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class WheelView<T> extends ListView {

    public enum Skin {
        Transparent
    }

    public interface OnWheelItemSelectedListener<T> {
        void onItemSelected(int position, T data);
    }

    private List<T> data;
    private ArrayWheelAdapter<T> adapter;
    private OnWheelItemSelectedListener<T> listener;
    private int wheelSize = 3;
    private int current;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        data = new ArrayList<>();
        setDivider(null);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setClipToPadding(false);
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                if (state == SCROLL_STATE_IDLE) {
                    settle();
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
    }

    public void setWheelAdapter(ArrayWheelAdapter<T> adapter) {
        this.adapter = adapter;
        adapter.clear();
        adapter.addAll(data);
        setAdapter(adapter);
        super.setSelection(current);
    }

    public void setSkin(Skin skin) {
        if (skin == Skin.Transparent) {
            setBackgroundColor(Color.TRANSPARENT);
            setCacheColorHint(Color.TRANSPARENT);
            setSelector(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public void setWheelData(List<T> list) {
        data = new ArrayList<>(list);
        if (adapter != null) {
            adapter.clear();
            adapter.addAll(data);
        }
        current = clamp(current);
        super.setSelection(current);
    }

    /** Number of rows shown when the height is not fixed by the layout. */
    public void setWheelSize(int size) {
        wheelSize = Math.max(1, size);
        requestLayout();
    }

    @Override
    public void setSelection(int position) {
        if (data == null) { // called while ListView is being constructed
            super.setSelection(position);
            return;
        }
        current = clamp(position);
        super.setSelection(current);
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && !data.isEmpty()) {
                    listener.onItemSelected(current, data.get(current));
                }
            }
        });
    }

    public int getCurrentPosition() {
        return current;
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener<T> listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int row = rowHeight(widthMeasureSpec);
        if (row > 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    resolveSize(row * wheelSize, heightMeasureSpec), MeasureSpec.EXACTLY);
        }
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int top = Math.max(0, (height - row) / 2);
        int bottom = Math.max(0, height - row - top);
        boolean moved = top != getPaddingTop() || bottom != getPaddingBottom();
        if (moved) {
            setPadding(getPaddingLeft(), top, getPaddingRight(), bottom);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (moved) {
            super.setSelection(current); // re-centre against the new padding
        }
    }

    private int rowHeight(int widthMeasureSpec) {
        if (adapter == null || adapter.isEmpty()) {
            return 0;
        }
        View row = adapter.getView(0, null, this);
        row.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return row.getMeasuredHeight();
    }

    /** Selects the row nearest the centre once a scroll has stopped, and snaps it there. */
    private void settle() {
        int centre = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
        int nearest = -1;
        int distance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int d = Math.abs((child.getTop() + child.getBottom()) / 2 - centre);
            if (d < distance) {
                distance = d;
                nearest = getFirstVisiblePosition() + i;
            }
        }
        if (nearest < 0 || nearest >= data.size()) {
            return;
        }
        if (nearest != current) {
            setSelection(nearest);
        } else if (distance != 0) {
            super.setSelection(current);
        }
    }

    private int clamp(int position) {
        return Math.max(0, Math.min(position, data.size() - 1));
    }
}
