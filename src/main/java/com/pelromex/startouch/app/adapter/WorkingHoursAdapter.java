/*
 * Shows one list row per JSON object. Each row holds the object's "name" string and its "sum"
 * value, read as seconds, turned into whole hours and put in place of {0} in the hours string
 * resource.
 */
package com.pelromex.startouch.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelromex.startouch.app.BaseActivity;
import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.h.Logger;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkingHoursAdapter extends ArrayAdapter<JSONObject>
{
    private List<JSONObject> items;

    public WorkingHoursAdapter(Context context, List<JSONObject> objects)
    {
        super(context, R.layout.layout_list_item_notification, objects);

        items = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        // A new row is inflated only when there is none to recycle.
        if (view == null)
            view = LayoutInflater.from(getContext()).inflate(R.layout.layout_list_item_woking_hours_counter, null);

        final JSONObject item = getItem(position);
        TextView name = BaseActivity.findView(view, R.id.aircon_name, TextView.class);
        TextView hours = BaseActivity.findView(view, R.id.hours, TextView.class);
        try
        {
            name.setText(item.getString("name"));
            // TimeUnit conversion truncates, e.g. a sum of 5400 seconds gives 1 hour and 3599
            // gives 0.
            hours.setText(getContext().getString(R.string.hours).replace("{0}", "" + TimeUnit.HOURS.convert(item.getLong("sum"), TimeUnit.SECONDS)));
        } catch (JSONException e)
        {
            // A missing or mistyped key is logged and the row is still returned. Since the name is
            // set before the hours, any text not yet set keeps whatever the row already held.
            Logger.logErrorWithTrace("WorkingHoursAdapter error: " + e.getMessage(), e.getCause());
        }

        return view;
    }
}
