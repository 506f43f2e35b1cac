/*
 * Shows each air conditioner as a row with its name and a check button, and keeps the checked
 * state on the DeviceInfo objects themselves. A tap flips both the button's activated state and
 * the device's selected flag, so a caller reading getItems() afterwards finds the choices in the
 * same list that backs the adapter.
 */
package com.pelromex.startouch.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.device.DeviceInfo;

import java.util.List;

/**
 * This class provides adapter for air-conditioners check list
 */
public class AirConCheckAdapter extends ArrayAdapter<DeviceInfo> {

    /**
     * The same list object handed to the ArrayAdapter constructor, so it holds exactly the rows
     * the adapter shows.
     */
    private List<DeviceInfo> items;

    public AirConCheckAdapter(Context context, List<DeviceInfo> objects) {
        super(context, R.layout.layout_list_item_air_con_check, objects);
        items = objects;
    }

    public List<DeviceInfo> getItems() {
        return items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {

            v = LayoutInflater.from(getContext()).inflate(R.layout.layout_list_item_air_con_check, null);

        }

        final DeviceInfo device = getItem(position);

        final ImageButton checkBox = (ImageButton) v.findViewById(R.id.check_box);
        // Recycled rows still carry the previous device's state, so activation is reset from this
        // device on every bind, and the listener below is replaced so it toggles this device.
        checkBox.setActivated(device.isSelected());
        checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean selected = device.isSelected();
                checkBox.setActivated(!selected);
                device.setSelected(!selected);
            }
        });

        TextView acName = (TextView) v.findViewById(R.id.aircon_name);
        acName.setText(device.getName());

        return v;
    }
}
