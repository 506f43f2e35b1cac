/*
 * Binds each off timer to one list row showing its time, the names of the days whose mask bits are
 * set, and text colours that follow the enabled flag. The row's check box shows that flag but
 * never changes it. A tap only hands the timer to the listener, so the owner decides what happens
 * next.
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
import com.pelromex.startouch.app.device.Timer;

import java.util.List;

public class OffTimerAdapter extends ArrayAdapter<Timer>
{
    public static final byte[] DAY_MASKS = Timer.DAY_MASKS;
    private OffTimerSelectListener listener;

    public OffTimerAdapter(Context context, List<Timer> timers, OffTimerSelectListener listener)
    {
        super(context, R.layout.layout_list_item_weekly_timer_off, timers);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            // A new row is inflated only when there is none to recycle; every field below is
            // rebound either way, so nothing from an earlier item survives.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_list_item_weekly_timer_off, null);
        }

        final Timer timer = getItem(position);
        final TextView timeText = (TextView) convertView.findViewById(R.id.time);
        final TextView dayText = (TextView) convertView.findViewById(R.id.day);
        final ImageButton checkBox = (ImageButton) convertView.findViewById(R.id.check_box);

        timeText.setText(timer.getTime());

        String[] daysArray = getContext().getResources().getStringArray(R.array.days);

        StringBuilder builder = new StringBuilder();
        // Index i of DAY_MASKS lines up with index i of the days string array; a name is added
        // only when every bit of its mask is set in the timer's days.
        for (int i = 0; i < DAY_MASKS.length; i++)
        {
            if ((timer.getDays() & DAY_MASKS[i]) == DAY_MASKS[i])
            {
                builder.append(daysArray[i]);
                builder.append(", ");
            }
            // When all seven low bits are set the loop ends after index 0, so at most the first
            // name is shown.
            if ((timer.getDays() & 0x7f) == 0x7f)
            {
                // break if all selected
                break;
            }
        }
        // Drops the trailing ", " left by the last append, e.g. "A, B, " becomes "A, B"; with no
        // matching days the builder stays empty and the day text is blank.
        if (builder.length() > 0)
            builder.delete(builder.length() - 2, builder.length());

        dayText.setText(builder.toString());

        // update check box display
        checkBox.setActivated(timer.isEnabled());
        int color = getContext().getResources().getColor(timer.isEnabled() ? R.color.small_button_activate_color : R.color.gray);
        timeText.setTextColor(color);
        dayText.setTextColor(color);

        checkBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With no listener the tap does nothing.
                if (listener != null)
                    listener.onOffTimerSelected(timer);
            }
        });

        return convertView;
    }

    public interface OffTimerSelectListener
    {
        void onOffTimerSelected(Timer timer);
    }
}
