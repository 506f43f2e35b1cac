/*
 * Binds each schedule to a list row showing its start and end times, its day names and an enabled
 * check box. For valid schedules it also appends an edit panel with time wheels, day toggles, mode
 * and fan buttons and a temperature stepper. Every control writes straight into the Schedule held
 * in the adapter's list. Small UpdateCallback closures then re-read that model to redraw the
 * summary text, the colours and the panel controls. Because rows are recycled, getView removes any
 * earlier panel and rewires every listener each time it binds. Invalid schedules get no panel, and
 * their check box passes the schedule to the listener instead of toggling it.
 */
package com.pelromex.startouch.app.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pelromex.startouch.app.BaseActivity;
import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.UpdateCallback;
import com.pelromex.startouch.app.activity.HomePageActivity;
import com.pelromex.startouch.app.device.Schedule;
import com.pelromex.startouch.app.device.Timer;
import com.pelromex.startouch.app.h.Logger;
import com.wx.wheelview.adapter.ArrayWheelAdapter;
import com.wx.wheelview.widget.WheelView;

import java.util.Arrays;
import java.util.List;

/**
 * Serves as the factory for each row's temperature TextSwitcher, which gets its text views from
 * makeView.
 */
public class WeeklyTimerAdapter extends ArrayAdapter<Schedule> implements ViewSwitcher.ViewFactory
{
    public static final byte[] DAY_MASKS = Timer.DAY_MASKS;

    // for {start time, end time} wheel view
    List<String> timeOptions = null;
    private TimerSelectListener listener;

    public WeeklyTimerAdapter(Context context, List<Schedule> schedules, TimerSelectListener listener)
    {
        super(context, R.layout.layout_list_item_weekly_timer, schedules);
        this.listener = listener;

        // Loaded once and shared by both wheels in every row; wheel selections are indices into
        // this list, and a schedule's times are found in it by exact string match.
        timeOptions = Arrays.asList(getContext().getResources().getStringArray(R.array.times));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View itemView = convertView;

        if (itemView == null)
        {
            // A new row is inflated only when the list has none to recycle.
            itemView = LayoutInflater.from(getContext()).inflate(R.layout.layout_list_item_weekly_timer, null);
            Logger.logInfo(">>>>>>>>>>create convertView");
        }

        final Schedule schedule = getItem(position);
        final TextView startTimeText = (TextView) itemView.findViewById(R.id.start_time);
        final TextView endTimeText = (TextView) itemView.findViewById(R.id.end_time);
        final TextView dayText = (TextView) itemView.findViewById(R.id.day);
        final ImageButton checkBox = (ImageButton) itemView.findViewById(R.id.check_box);

        startTimeText.setText(schedule.getStartTime());
        endTimeText.setText(schedule.getEndTime());

        // Rebuilds the day summary from the schedule's current day bits; it is a callback so
        // applyDays can run it again after the toggles change the model.
        final UpdateCallback updateDayText = new UpdateCallback()
        {
            @Override
            public void update()
            {
                String[] daysArray = getContext().getResources().getStringArray(R.array.days);

                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < DAY_MASKS.length; i++)
                {
                    // A name is added only when all bits of its mask are set; index i of DAY_MASKS
                    // pairs with index i of the days array.
                    if ((schedule.getDays() & DAY_MASKS[i]) == DAY_MASKS[i])
                    {
                        builder.append(daysArray[i]);
                        builder.append(", ");
                    }
                    // With all seven low bits set, the loop ends after index 0, so the summary
                    // holds at most the first name.
                    if ((schedule.getDays() & 0x7f) == 0x7f)
                    {
                        // break if all selected
                        break;
                    }
                }
                // Removes the final ", ", e.g. "A, B, " becomes "A, B"; an empty builder is left
                // as it is.
                if (builder.length() > 0)
                    builder.delete(builder.length() - 2, builder.length());

                dayText.setText(builder.toString());
            }
        };
        updateDayText.update();

        // Grey text marks a disabled schedule; this runs again after the check box flips the flag,
        // so the colours stay in step with it.
        final UpdateCallback updateTextColor = new UpdateCallback()
        {
            @Override
            public void update()
            {
                int color = getContext().getResources().getColor(schedule.isEnabled() ? R.color.small_button_activate_color : R.color.gray);
                startTimeText.setTextColor(color);
                endTimeText.setTextColor(color);
                dayText.setTextColor(color);
            }
        };
        updateTextColor.update();

        // update check box display
        checkBox.setActivated(schedule.isEnabled());
        checkBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // toggle the enabled state
                if (schedule.isValid())
                {
                    // alter its status
                    schedule.setEnabled(!schedule.isEnabled());

                    // The row is not rebound after the flip, so the check box and colours are
                    // refreshed here by hand; the listener is not called on this path.
                    checkBox.setActivated(schedule.isEnabled());
                    updateTextColor.update();
                }
                else
                {
                    // otherwise notify the listener
                    if (listener != null)
                        listener.onTimerSelected(schedule);
                }
            }
        });

        // remove any previously added edit panel
        View panel = itemView.findViewById(R.id.panel_);
        // A recycled row may still hold the panel added on its last use, so it is removed by id
        // before another is added, which keeps one panel per row.
        if (panel != null)
            ((ViewManager) itemView).removeView(panel);

        // Invalid schedules stop here with only the summary row; none of the panel wiring below
        // applies to them.
        if (!schedule.isValid())
            return itemView;

        {
            // get the panel
            View panelView = LayoutInflater.from(getContext()).inflate(R.layout.layout_list_item_weekly_timer_part_bottom, null);
            ((ViewManager) itemView).addView(panelView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Both wheels are set up on every bind because the panel was just inflated; wheel_view
        // drives the end time and wheel_view2 the start time.
        final WheelView endTimeWheel = (WheelView) itemView.findViewById(R.id.wheel_view);
        endTimeWheel.setWheelAdapter(new ArrayWheelAdapter<>(getContext()));
        endTimeWheel.setSkin(WheelView.Skin.Transparent);
        endTimeWheel.setWheelData(timeOptions);
        endTimeWheel.setWheelSize(3);

        int index = timeOptions.indexOf(schedule.getEndTime());
        // A time not found in timeOptions falls back to index 6 for the end wheel, one past the
        // start wheel's fallback of 5, so the defaults keep start before end.
        if (index >= 0)
            endTimeWheel.setSelection(index);
        else
            endTimeWheel.setSelection(6);


        final WheelView startTimeWheel = (WheelView) itemView.findViewById(R.id.wheel_view2);
        startTimeWheel.setWheelAdapter(new ArrayWheelAdapter<>(getContext()));
        startTimeWheel.setSkin(WheelView.Skin.Transparent);
        startTimeWheel.setWheelData(timeOptions);
        startTimeWheel.setWheelSize(3);

        index = timeOptions.indexOf(schedule.getStartTime());
        if (index >= 0)
            startTimeWheel.setSelection(index);
        else
            startTimeWheel.setSelection(5);

        // Each end selection is written into the schedule and the summary text at once.
        endTimeWheel.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener<String>()
        {
            @Override
            public void onItemSelected(int pos, String data)
            {
                schedule.setEndTime(data);
                endTimeText.setText(data);

                // adjust the paired wheel
                if (startTimeWheel.getCurrentPosition() > pos)
                {
                    // An end moved before the current start pulls the start wheel one slot below
                    // it, e.g. start at 8 and end moved to 4 sets start to 3; an equal position is
                    // left alone.
                    startTimeWheel.setSelection(pos - 1);
                }
            }
        });

        startTimeWheel.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener<String>()
        {
            @Override
            public void onItemSelected(int pos, String data)
            {
                schedule.setStartTime(data);
                startTimeText.setText(data);

                // adjust the paired wheel
                if (endTimeWheel.getCurrentPosition() < pos)
                {
                    // A start moved past the current end pushes the end wheel one slot beyond it,
                    // e.g. end at 3 and start moved to 6 sets end to 7.
                    endTimeWheel.setSelection(pos + 1);
                }
            }
        });

        // aircon status controls
        final ImageButton fanSmallButton = (ImageButton) itemView.findViewById(R.id.fan_small);
        final ImageButton fanMediumButton = (ImageButton) itemView.findViewById(R.id.fan_medium);
        final ImageButton fanLargeButton = (ImageButton) itemView.findViewById(R.id.fan_large);
        final ImageButton fanAutoButton = (ImageButton) itemView.findViewById(R.id.fan_auto);
        final ImageButton modeHeatingButton = (ImageButton) itemView.findViewById(R.id.mode_heating);
        final TextView modeHeatingText = (TextView) itemView.findViewById(R.id.mode_heating_text);
        final ImageButton modeCoolingButton = (ImageButton) itemView.findViewById(R.id.mode_cooling);
        final TextView modeCoolingText = (TextView) itemView.findViewById(R.id.mode_cooling_text);
        final ImageButton modeFanButton = (ImageButton) itemView.findViewById(R.id.mode_fan);
        final TextView modeFanText = (TextView) itemView.findViewById(R.id.mode_fan_text);
        final ImageButton modeDryButton = (ImageButton) itemView.findViewById(R.id.mode_dry);
        final TextView modeDryText = (TextView) itemView.findViewById(R.id.mode_dry_text);
        final ImageButton modeAutoButton = (ImageButton) itemView.findViewById(R.id.mode_auto);
        final TextView modeAutoText = (TextView) itemView.findViewById(R.id.mode_auto_text);
        final ImageButton bigButton = (ImageButton) itemView.findViewById(R.id.big_button);
        final TextSwitcher bigButtonText = (TextSwitcher) itemView.findViewById(R.id.big_button_text);
        // A recycled switcher already holds the pair of views its factory made, and a ViewSwitcher
        // refuses a third child, so they are cleared before setFactory adds a fresh pair from
        // makeView.
        bigButtonText.removeAllViews();
        bigButtonText.setFactory(this);


        // Index 0 is the daily toggle and indices 1 to 7 are single days; applyDays pairs index i
        // with Timer.DAY_MASKS[i].
        final TextView dayViews[] = {
                BaseActivity.findView(itemView, R.id.day0, TextView.class),
                BaseActivity.findView(itemView, R.id.day1, TextView.class),
                BaseActivity.findView(itemView, R.id.day2, TextView.class),
                BaseActivity.findView(itemView, R.id.day3, TextView.class),
                BaseActivity.findView(itemView, R.id.day4, TextView.class),
                BaseActivity.findView(itemView, R.id.day5, TextView.class),
                BaseActivity.findView(itemView, R.id.day6, TextView.class),
                BaseActivity.findView(itemView, R.id.day7, TextView.class),
        };

        // refresh all controls' state based on model
        final UpdateCallback refreshControls = new UpdateCallback()
        {
            // Every mode and fan highlight is cleared first, so only the one matching the model
            // ends up lit; a mode or fan value outside the cases below leaves that whole group
            // unlit.
            @Override
            public void update()
            {
                // aircon status
                fanAutoButton.setActivated(false);
                fanSmallButton.setActivated(false);
                fanMediumButton.setActivated(false);
                fanLargeButton.setActivated(false);
                HomePageActivity.setModeHighlight(getContext().getResources(), modeHeatingButton, modeHeatingText, false);
                HomePageActivity.setModeHighlight(getContext().getResources(), modeCoolingButton, modeCoolingText, false);
                HomePageActivity.setModeHighlight(getContext().getResources(), modeFanButton, modeFanText, false);
                HomePageActivity.setModeHighlight(getContext().getResources(), modeDryButton, modeDryText, false);
                HomePageActivity.setModeHighlight(getContext().getResources(), modeAutoButton, modeAutoText, false);
                // These mode codes are the same ones controlClickListener writes, so a click and
                // the redraw that follows agree.
                switch (schedule.getMode())
                {
                // cool
                case 0x11:
                    HomePageActivity.setModeHighlight(getContext().getResources(), modeCoolingButton, modeCoolingText, true);
                    break;
                // heat
                case 0x22:
                    HomePageActivity.setModeHighlight(getContext().getResources(), modeHeatingButton, modeHeatingText, true);
                    break;
                // fan
                case 0x44:
                    HomePageActivity.setModeHighlight(getContext().getResources(), modeFanButton, modeFanText, true);
                    break;
                // dry
                case 0x55:
                    HomePageActivity.setModeHighlight(getContext().getResources(), modeDryButton, modeDryText, true);
                    break;
                // auto
                case 0x33:
                    HomePageActivity.setModeHighlight(getContext().getResources(), modeAutoButton, modeAutoText, true);
                    break;
                }

                // Fan 0 lights the auto button, and 1 to 3 light small, medium and large.
                switch (schedule.getFan())
                {
                case 1:
                    fanSmallButton.setActivated(true);
                    break;
                case 2:
                    fanMediumButton.setActivated(true);
                    break;
                case 3:
                    fanLargeButton.setActivated(true);
                    break;
                case 0:
                    fanAutoButton.setActivated(true);
                    break;
                }

                bigButton.setActivated(true);

                int resId;

                // Picks the button image by temperature band: 21 or less, 22 to 27, or above 27;
                // e.g. 27 uses temp_22_27 and 28 uses temp_28_32.
                if (schedule.getTargetTemp() <= 21)
                {
                    resId = R.drawable.temp_16_21;
                }
                else if (schedule.getTargetTemp() <= 27)
                {
                    resId = R.drawable.temp_22_27;
                }
                else
                {
                    resId = R.drawable.temp_28_32;
                }
                bigButton.setImageResource(resId);

                bigButtonText.setVisibility(View.VISIBLE);

                // make it "23°" style
                bigButtonText.setText(String.format("%d\u00B0", schedule.getTargetTemp()));
            }
        };

        // Rebuilds the day bits from the activated toggles and then redraws the summary, so the
        // model and the summary follow the panel after each day click.
        final UpdateCallback applyDays = new UpdateCallback()
        {
            @Override
            public void update()
            {
                // Clearing first means a toggle that was switched off leaves none of its bits
                // behind.
                schedule.setDays(0);
                
                for (int i = 0; i < dayViews.length; i++)
                {
                    if (dayViews[i].isActivated())
                    {
                        schedule.addDays(Timer.DAY_MASKS[i]);
                    }
                }

                updateDayText.update();
            }
        };

        View.OnClickListener dayClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final TextView day = (TextView) v;

                // The colour is chosen from the state before the flip: an active toggle turns grey
                // as it switches off, and an inactive one takes the active colour as it switches
                // on.
                day.setTextColor(getContext().getResources().getColor(day.isActivated() ? R.color.gray : R.color.small_button_activate_color));
                day.setActivated(!day.isActivated());

                // Turning day0 on clears all seven single days, and any other click, including
                // turning day0 off, clears day0, so after a click day0 and single days are never
                // active together.
                if (day.getId() == R.id.day0 && day.isActivated())
                {
                    // turns off others
                    for (int i = 1; i < dayViews.length; i++)
                    {
                        dayViews[i].setTextColor(getContext().getResources().getColor(R.color.gray));
                        dayViews[i].setActivated(false);
                    }
                }
                else
                {
                    // turns off 'daily' state
                    dayViews[0].setTextColor(getContext().getResources().getColor(R.color.gray));
                    dayViews[0].setActivated(false);
                }

                // Runs after the visual toggles so applyDays reads their final activated states.
                applyDays.update();
            }
        };

        for (TextView d : dayViews)
            d.setOnClickListener(dayClickListener);

        // apply days toggles
        if (schedule.getDays() == 0x7F)
        {
            // The panel was just inflated, so these steps only switch toggles on. A value of 0x7F
            // lights day0, and the bit tests below also light day1 to day7 for that value.
            dayViews[0].setTextColor(getContext().getResources().getColor(R.color.small_button_activate_color));
            dayViews[0].setActivated(true);
        }

        // Bits 0x1 through 0x40 map in order to toggles day1 through day7.
        if ((schedule.getDays() & 0x1) == 0x1)
        {
            dayViews[1].setTextColor(getContext().getResources().getColor(R.color.small_button_activate_color));
            dayViews[1].setActivated(true);
        }
        if ((schedule.getDays() & 0x2) == 0x2)
        {
            dayViews[2].setTextColor(getContext().getResources().getColor(R.color.small_button_activate_color));
            dayViews[2].setActivated(true);
        }
        if ((schedule.getDays() & 0x4) == 0x4)
        {
            dayViews[3].setTextColor(getContext().getResources().getColor(R.color.small_button_activate_color));
            dayViews[3].setActivated(true);
        }
        if ((schedule.getDays() & 0x8) == 0x8)
        {
            dayViews[4].setTextColor(getContext().getResources().getColor(R.color.small_button_activate_color));
            dayViews[4].setActivated(true);
        }
        if ((schedule.getDays() & 0x10) == 0x10)
        {
            dayViews[5].setTextColor(getContext().getResources().getColor(R.color.small_button_activate_color));
            dayViews[5].setActivated(true);
        }
        if ((schedule.getDays() & 0x20) == 0x20)
        {
            dayViews[6].setTextColor(getContext().getResources().getColor(R.color.small_button_activate_color));
            dayViews[6].setActivated(true);
        }
        if ((schedule.getDays() & 0x40) == 0x40)
        {
            dayViews[7].setTextColor(getContext().getResources().getColor(R.color.small_button_activate_color));
            dayViews[7].setActivated(true);
        }

        // refresh all controls
        refreshControls.update();

        // click handler for the mode, fan and temperature controls
        View.OnClickListener controlClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger.logInfo("you try to alter the status");

                // One listener serves every mode, fan and stepper button; each id writes a single
                // field of the schedule.
                switch (v.getId())
                {
                case R.id.fan_small:
                    schedule.setFan(1);
                    break;
                case R.id.fan_medium:
                    schedule.setFan(2);
                    break;
                case R.id.fan_large:
                    schedule.setFan(3);
                    break;
                case R.id.fan_auto:
                    schedule.setFan(0);
                    break;
                case R.id.mode_cooling:
                    schedule.setMode((byte) 0x11);
                    break;
                case R.id.mode_heating:
                    schedule.setMode((byte) 0x22);
                    break;
                case R.id.mode_fan:
                    schedule.setMode((byte) 0x44);
                    break;
                case R.id.mode_dry:
                    schedule.setMode((byte) 0x55);
                    break;
                case R.id.mode_auto:
                    schedule.setMode((byte) 0x33);
                    break;
                case R.id.minus:
                    // The stepper clamps to 16..32, e.g. a minus at 16 keeps 16 and a plus at 32
                    // keeps 32.
                    schedule.setTargetTemp(Math.max(16, schedule.getTargetTemp() - 1));
                    break;
                case R.id.plus:
                    schedule.setTargetTemp(Math.min(32, schedule.getTargetTemp() + 1));
                    break;
                }

                // Redrawing all controls after any click clears the old highlight and lights the
                // new one in one pass.
                refreshControls.update();
            }
        };

        modeFanButton.setOnClickListener(controlClickListener);
        fanSmallButton.setOnClickListener(controlClickListener);
        fanMediumButton.setOnClickListener(controlClickListener);
        fanLargeButton.setOnClickListener(controlClickListener);
        modeHeatingButton.setOnClickListener(controlClickListener);
        modeCoolingButton.setOnClickListener(controlClickListener);
        fanAutoButton.setOnClickListener(controlClickListener);
        modeDryButton.setOnClickListener(controlClickListener);
        modeAutoButton.setOnClickListener(controlClickListener);

        // The stepper buttons are looked up by id here because they have no local variable.
        itemView.findViewById(R.id.minus).setOnClickListener(controlClickListener);
        itemView.findViewById(R.id.plus).setOnClickListener(controlClickListener);

        return itemView;
    }

    @Override
    public View makeView()
    {
        // Builds each text view the TextSwitcher shows. Its size comes from a dimension resource
        // and is applied in raw pixels, with 20 px of padding on the left and bottom.
        TextView t = new TextView(getContext());
        t.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        t.setTextColor(getContext().getResources().getColor(R.color.default_image_text));
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.big_button_text));
        t.setPadding(20, 0, 0, 20);
        return t;
    }

    /**
     * Receives a schedule whose check box is tapped while isValid() is false.
     */
    public interface TimerSelectListener
    {
        void onTimerSelected(Schedule schedule);
    }
}
