/*
 * Renders notification records held as JSONObjects, choosing the icon, texts and indicator for
 * each row by its integer "type" field: 1 for a fault code, 2 for filter cleaning, and 3 for a
 * power-off usage summary. Fields are read through the AppUtils opt helpers. Texts come from
 * string resources whose {0}, {1} and {2} markers are filled by plain string replacement. The name
 * of the month before the current one is looked up once in the constructor and reused by every
 * power-off row.
 */
package com.pelromex.startouch.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelromex.startouch.app.BaseActivity;
import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.h.AppUtils;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * This class provides adapter for Notification list
 */
public class NotificationAdapter extends ArrayAdapter<JSONObject> {

    private List<JSONObject> items;

    String previousMonth = "";

    public NotificationAdapter(Context context, List<JSONObject> objects) {
        super(context, R.layout.layout_list_item_notification, objects);
        items = objects;

        // Calendar months run from 0 to 11, so in January month - 1 is -1 and wraps to
        // Calendar.DECEMBER (11); in March (2) the index is 1.
        int month = Calendar.getInstance().get(Calendar.MONTH);
        int idx = month - 1;//show last month
        if (idx < 0) idx = Calendar.DECEMBER;
        previousMonth = context.getResources().getStringArray(R.array.months)[idx];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {

            v = LayoutInflater.from(getContext()).inflate(R.layout.layout_list_item_notification, null);

        }

        JSONObject item = getItem(position);

        ImageButton icon = BaseActivity.findView(v, R.id.notification_image, ImageButton.class);

        TextView mainTitle = BaseActivity.findView(v, R.id.notification_title, TextView.class);
        TextView desc = BaseActivity.findView(v, R.id.notification_desc, TextView.class);
        TextView time = BaseActivity.findView(v, R.id.notification_time, TextView.class);


        TextView indicatorType = BaseActivity.findView(v, R.id.indicator_type, TextView.class);

        // Types 2 and 3 hide this view, so it is made visible first for every row. Rows with a
        // type other than 1, 2 or 3 keep the icon and texts the recycled view last had.
        time.setVisibility(View.VISIBLE);
        int type = AppUtils.optInt(item, "type");
        switch (type) {
            case 1: // Fault Codes
                icon.setImageResource(R.drawable.notification_error_code);
                mainTitle.setText(getContext().getString(R.string.error_code_error_in).replace("{0}", AppUtils.optString(item, "name")));

                boolean hebrew = AppUtils.isHebrewLocale();
                desc.setText(AppUtils.optString(item, hebrew ? "descriptionHebrew" : "description"));

                // Elapsed milliseconds since startTime, truncated to whole hours: a record from 90
                // minutes ago shows 1, and one from 59 minutes ago shows 0.
                long hrs = TimeUnit.HOURS.convert(System.currentTimeMillis() - AppUtils.optLong(item, "startTime"), TimeUnit.MILLISECONDS);
                time.setText(String.format("%d %s", hrs, getContext().getString(R.string.hours_ago)));

                indicatorType.setText(R.string.fix);
                // The fix label shows only until the record is marked received.
                indicatorType.setVisibility(AppUtils.optBoolean(item, "received") ? View.GONE : View.VISIBLE);
                break;
            case 2: // Clean Filters
                icon.setImageResource(R.drawable.notification_clean_filter);
                mainTitle.setText(getContext().getString(R.string.please_clean_filter) + " " + AppUtils.optString(item, "name"));
                // Here sum is in seconds and is shown in whole hours, so 900000 gives 250.
                long dur = AppUtils.optLong(item, "sum");
                desc.setText(getContext().getString(R.string.desc_250_hours).replace(
                        "{0}", String.valueOf(TimeUnit.HOURS.convert(dur, TimeUnit.SECONDS))));

                indicatorType.setText(R.string.clean);
                indicatorType.setVisibility(View.INVISIBLE);

                time.setText(R.string.to_be_cleaned);
                time.setVisibility(View.INVISIBLE);
                break;
            case 3: // Power Off
                icon.setImageResource(R.drawable.notification_off_time);
                mainTitle.setText(R.string.notification_poweroff_title);
                // Replaces the placeholders {0}, {1} and {2} in order; digits in the month or device
                // name are not placeholders, so later steps leave them alone.
                desc.setText(
                        getContext().getString(R.string.smarter_use_desc)
                                .replace("{0}", previousMonth) // previous month
                                .replace("{1}", AppUtils.optString(item, "name")) // AC name
                                .replace("{2}", String.valueOf(AppUtils.optInt(item, "sum"))) // value
                );

                // Power-off rows show neither a time nor an indicator.
                time.setVisibility(View.GONE);

                indicatorType.setVisibility(View.GONE);
                break;

        }
        return v;
    }
}
