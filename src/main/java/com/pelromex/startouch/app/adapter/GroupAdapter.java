/*
 * Shows saved presets as named group rows and passes taps to a GroupActionListener. A tap on the
 * delete button reports onDeleteClick, and a tap anywhere else on the row reports onItemClick. The
 * adapter itself never removes or changes a preset; both actions are left to the listener, and
 * with no listener the taps are ignored.
 */
package com.pelromex.startouch.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.device.Preset;

import java.util.List;

/**
 * This class provides adapter for Groups list
 */
public class GroupAdapter extends ArrayAdapter<Preset> {

    private List<Preset> items;

    /**
     * Package-visible and may be null; both click handlers check it before calling.
     */
    GroupActionListener listener;

    public GroupAdapter(Context context, List<Preset> objects, GroupActionListener listener) {
        super(context, R.layout.layout_list_item_group, objects);
        items = objects;
        this.listener = listener;
    }

    public List<Preset> getItems() {
        return items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {

            v = LayoutInflater.from(getContext()).inflate(R.layout.layout_list_item_group, null);

        }
        TextView groupName = (TextView) v.findViewById(R.id.group_name);

        final Preset preset = getItem(position);
        groupName.setText(preset.getName());

        // Handlers are set anew on every bind, because a recycled row would otherwise still report
        // the preset it showed before.
        v.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeleteClick(preset);
                }
            }
        });

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(preset);
                }
            }
        });

        return v;
    }

    /**
     * Both callbacks receive the Preset taken from the backing list at the tapped row.
     */
    public interface GroupActionListener {

        void onItemClick(Preset preset);

        void onDeleteClick(Preset preset);
    }
}
