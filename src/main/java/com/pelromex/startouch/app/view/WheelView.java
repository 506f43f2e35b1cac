/*
 * Vertical picker of strings: a ScrollView over a column of equal-height TextViews, shown
 * 2 * offset + 1 rows high, with offset blank rows above and below the items so that any item can
 * sit in the middle row. A scroll that stops snaps to the nearest item and selects it;
 * setSeletion selects an item directly.
 */
package com.pelromex.startouch.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelromex.startouch.app.R;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends ScrollView {

    private final LinearLayout column;
    private List<String> items = new ArrayList<>();
    private int offset = 1;
    private int selectedIndex = 0;
    /**
     * Height of every row, measured from the first row made.
     */
    private int itemHeight = 0;
    /**
     * Set by setSeletion; the scroll waits for the next layout, when the column has its full
     * height.
     */
    private boolean scrollPending = false;

    private final Runnable snapTask = new Runnable() {
        @Override
        public void run() {
            if (itemHeight == 0 || items.isEmpty()) {
                return;
            }
            int index = Math.round((float) getScrollY() / itemHeight);
            select(index);
            if (getScrollY() != selectedIndex * itemHeight) {
                smoothScrollTo(0, selectedIndex * itemHeight);
            }
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column);
    }

    public void setItems(List<String> items) {
        this.items = new ArrayList<>(items);
        fill();
    }

    /**
     * Number of rows shown above and below the selected one.
     */
    public void setOffset(int offset) {
        this.offset = offset;
        fill();
    }

    public void setSeletion(int position) {
        select(position);
        scrollPending = true;
        requestLayout();
    }

    public String getSeletedItem() {
        return items.get(selectedIndex);
    }

    private void fill() {
        column.removeAllViews();
        for (int i = 0; i < offset; i++) {
            column.addView(makeView(""));
        }
        for (String item : items) {
            column.addView(makeView(item));
        }
        for (int i = 0; i < offset; i++) {
            column.addView(makeView(""));
        }
        select(selectedIndex);
        requestLayout();
    }

    private TextView makeView(String text) {
        TextView t = new TextView(getContext());
        t.setText(text);
        t.setGravity(Gravity.CENTER);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        t.setPadding(0, padding, 0, padding);
        if (itemHeight == 0) {
            t.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            itemHeight = t.getMeasuredHeight();
        }
        // equal heights put item i at scroll position i * itemHeight
        t.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight));
        return t;
    }

    /**
     * Clamps the index to the items and highlights its row.
     */
    @SuppressWarnings("deprecation")
    private void select(int index) {
        selectedIndex = Math.max(0, Math.min(index, items.size() - 1));
        for (int i = 0; i < column.getChildCount(); i++) {
            int color = i == selectedIndex + offset ? R.color.default_image_text : R.color.gray;
            ((TextView) column.getChildAt(i)).setTextColor(getResources().getColor(color));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (scrollPending) {
            scrollPending = false;
            scrollTo(0, selectedIndex * itemHeight);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // snaps once the scroll has been still for 100 ms
        removeCallbacks(snapTask);
        postDelayed(snapTask, 100);
    }
}
