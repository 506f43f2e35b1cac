/*
 * Lists air conditioners for reordering and deletion, showing each by name, or by MAC when the
 * name is empty. After the list is rearranged, assignPositions() stamps each device's order with
 * its current index, and getItemId() reports that order, so ids follow the stored order rather
 * than the device. Delete taps are only forwarded to the DeviceActionListener; removing the item
 * and refreshing the list are left to the listener.
 */
package com.pelromex.startouch.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelromex.startouch.app.DeviceActionListener;
import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.device.DeviceInfo;
import com.pelromex.startouch.app.h.Logger;

import java.util.List;

/**
 * This class provides adapter for air conditioner selection list
 */
public class AirConSortableAdapter extends ArrayAdapter<DeviceInfo> {

    private final List<DeviceInfo> items;
    private DeviceActionListener listener;
    final int selectedIndex = -1;

    public AirConSortableAdapter(Context context, List<DeviceInfo> objects, DeviceActionListener listener) {
        super(context, R.layout.layout_list_item_air_con, objects);
        items = objects;
        this.listener = listener;
    }

    /**
     * Call after the items are rearranged: the device now at index 2 gets order 2, so saving the
     * list keeps the displayed sequence.
     */
    public void assignPositions() {
        int cnt = getCount();
        for (int i = 0; i < cnt; i++) {
            getItem(i).setOrder(i);
        }
    }


    public List<DeviceInfo> getItems() {
        return items;
    }

    @Override
    public long getItemId(int position) {
        // Positions outside 0..count-1 give -1 instead of reaching getItem; with 3 items, position
        // 3 returns -1.
        if (position < 0 || position > (getCount() - 1)) {
            return -1;
        }
        return getItem(position).getOrder();
    }

    @Override
    public boolean hasStableIds() {
        Logger.logInfo("calling hasStableIds");
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {

            v = LayoutInflater.from(getContext()).inflate(R.layout.layout_list_item_air_con_sortable, null);

        }

        final DeviceInfo device = getItem(position);


        TextView acName = (TextView) v.findViewById(R.id.aircon_name);
        acName.setText(TextUtils.isEmpty(device.getName()) ? device.getMac() : device.getName());

        v.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener the delete button does nothing.
                if (listener != null) {
                    listener.onDeviceDeleteRequested(device);
                }
            }
        });

        return v;
    }

}
