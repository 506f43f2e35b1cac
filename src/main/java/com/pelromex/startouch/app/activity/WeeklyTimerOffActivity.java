/*
 * Lists, adds, toggles and deletes weekly timer-off records held by the server. Loader 4 fills an
 * OffTimerAdapter; addItem turns the activated day views and the wheel time into a Timer and posts
 * it to /schedule/timeroff. onOffTimerSelected posts an existing timer back with its enabled flag
 * inverted, and the context menu deletes through /schedule/timeroff/delete. Each reply is JSON
 * where result 0 means success, and the local list changes only in that case. Deleting depends on
 * onCreateContextMenu storing selectedRecord before onContextItemSelected runs.
 */
package com.pelromex.startouch.app.activity;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.pelromex.startouch.app.BaseActivity;
import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.adapter.OffTimerAdapter;
import com.pelromex.startouch.app.dialogs.PowerAllOnOffDialog;
import com.pelromex.startouch.app.device.Timer;
import com.pelromex.startouch.app.h.Logger;
import com.pelromex.startouch.app.h.ParamBuilder;
import com.pelromex.startouch.app.loader.WeeklyTimerOffLoader;
import com.pelromex.startouch.app.network.FormPostRequest;
import com.pelromex.startouch.app.view.WheelView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WeeklyTimerOffActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, OffTimerAdapter.OffTimerSelectListener {
    /**
     * Day toggles indexed in step with Timer.DAY_MASKS. onCreate replaces this seven-slot array
     * with the eight views day0 to day7, and every loop here walks dayViews.length.
     */
    TextView[] dayViews = new TextView[7];
    OffTimerAdapter adapter;
    ListView listView;
    WheelView wheelView;
    /**
     * Row captured when the list's context menu opens. Both the delete request and its later
     * response read this field rather than a value passed to them.
     */
    Timer selectedRecord = null;

    /**
     * Re-posts the tapped timer to the same endpoint as addItem, keeping its id, time and days and
     * inverting enabled. The local flag flips only in the response after result 0, so the list
     * never shows a state the server refused.
     */
    @Override
    public void onOffTimerSelected(final Timer timer) {
        FormPostRequest request = new FormPostRequest("/schedule/timeroff", new ParamBuilder<>()
                .put("time", timer.getTime())
                .put("id", String.valueOf(timer.getId()))
                .put("days", String.valueOf(timer.getDays()))
                .put("enabled", String.valueOf(!timer.isEnabled()))
                .getParams(), new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    int result = jsonObject.getInt("result");
                    // A non-zero result leaves the timer as it was. A JSON error is only logged,
                    // and no message is shown.
                    if (result != 0) {
                        showMessageRes(R.string.operation_failure);
                    } else {
                        timer.setEnabled(!timer.isEnabled());
                        adapter.notifyDataSetChanged();
                        showMessageRes(R.string.operation_success);
                    }
                } catch (JSONException ex) {
                    Logger.logErrorWithTrace("create weekly timer off record failed!" + s, ex);
                }
            }
        }, WeeklyTimerOffActivity.this);
        getApp().addRequest(request);
    }

    /**
     * Builds a Timer from the activated day views and the wheel's selected time, posts it, and on
     * success adopts the id the server returns. Example: with only day2 and day5 activated,
     * addDays receives DAY_MASKS[2] and DAY_MASKS[5]. If getDays() is still 0 after the loop, the
     * user is prompted and no request is sent.
     */
    public void addItem(View view) {
        final Timer timer = new Timer();
        for (int i = 0; i < dayViews.length; i++) {
            if (dayViews[i].isActivated()) {
                timer.addDays(Timer.DAY_MASKS[i]);
            }
        }
        if (timer.getDays() == 0) {
            showMessageRes(R.string.please_select_at_least_oneday);
            return;
        }
        timer.setTime(wheelView.getSeletedItem());
        timer.setEnabled(true);
        FormPostRequest request = new FormPostRequest("/schedule/timeroff", new ParamBuilder<>()
                .put("time", timer.getTime())
                .put("id", String.valueOf(timer.getId()))
                .put("days", String.valueOf(timer.getDays()))
                .put("enabled", String.valueOf(timer.isEnabled()))
                .getParams(), new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    int result = jsonObject.getInt("result");
                    if (result != 0) {
                        showMessageRes(R.string.operation_failure);
                    } else {
                        // The server's attachment value becomes the id, so the record can later be
                        // toggled or deleted by id. The timer joins the adapter only after this.
                        timer.setId(jsonObject.getLong("attachment"));
                        adapter.add(timer);
                        adapter.notifyDataSetChanged();
                        // Day selections are cleared after a successful add so the next entry
                        // starts with none selected; the wheel keeps its time.
                        for (int i = 0; i < dayViews.length; i++) {
                            dayViews[i].setActivated(false);
                            dayViews[i].setTextColor(getResources().getColor(R.color.gray));
                        }
                        showMessageRes(R.string.operation_success);
                    }
                } catch (JSONException ex) {
                    Logger.logErrorWithTrace("create weekly timer off record failured!" + s, ex);
                }
            }
        }, WeeklyTimerOffActivity.this);
        getApp().addRequest(request);
    }

    /**
     * Only removes any PowerAllOnOffDialog already shown, through removeExisting; nothing is
     * posted from here.
     */
    @Override
    public void allWeeklyTimerOff(View view) {
        PowerAllOnOffDialog.removeExisting(getFragmentManager());
    }

    /**
     * Toggles a day view, taking its colour from the state before the toggle: an activated view
     * turns gray and an inactive one takes the activate colour. Example: with day0 on, tapping
     * day3 activates day3 and the else branch turns day0 off; tapping day0 then clears day1 to
     * day7. Deactivating day0 also falls into the else branch, which just clears it again. Views
     * that are not TextViews are ignored.
     */
    @Override
    public void changeActivateColor(View v) {
        if (v instanceof TextView) {
            TextView textView = (TextView) v;
            textView.setTextColor(getResources().getColor(textView.isActivated() ? R.color.gray : R.color.small_button_activate_color));
            textView.setActivated(!textView.isActivated());
            // Activating day0 clears all other days; any other toggle clears day0
            if (textView.getId() == R.id.day0 && textView.isActivated()) {
                for (int i = 1; i < dayViews.length; i++) {
                    dayViews[i].setTextColor(getResources().getColor(R.color.gray));
                    dayViews[i].setActivated(false);
                }
            } else {
                dayViews[0].setTextColor(getResources().getColor(R.color.gray));
                dayViews[0].setActivated(false);
            }
        }
    }

    /**
     * Handles only the delete item. It sends selectedRecord's id, so onCreateContextMenu must have
     * run first, and removes that record, even if another row is long-pressed meanwhile, from the
     * adapter once the server answers result 0.
     * Returning true consumes the item; other items go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete:
                final Timer deleted = selectedRecord;
                FormPostRequest request = new FormPostRequest("/schedule/timeroff/delete", new ParamBuilder<>()
                        .put("id", String.valueOf(deleted.getId()))
                        .getParams(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            int result = jsonObject.getInt("result");
                            if (result != 0) {
                                showMessageRes(R.string.operation_failure);
                            } else {
                                adapter.remove(deleted);
                                showMessageRes(R.string.operation_success);
                            }
                        } catch (JSONException ex) {
                            showMessageRes(R.string.operation_failure);
                        }
                    }
                }, WeeklyTimerOffActivity.this);
                getApp().addRequest(request);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weekly_timer_off);
        wheelView = findView(R.id.wheel_view, WheelView.class);
        // Wheel entries come from the times string array, and addItem sends the selected string
        // unchanged as the time value.
        wheelView.setItems(Arrays.asList(getResources().getStringArray(R.array.times)));
        wheelView.setOffset(1);
        wheelView.setSeletion(8);
        // The order day0 to day7 fixes which DAY_MASKS index each view maps to. Index 0 is the
        // day0 view that changeActivateColor treats as exclusive.
        dayViews = new TextView[]{findView(R.id.day0, TextView.class), findView(R.id.day1, TextView.class),
                findView(R.id.day2, TextView.class), findView(R.id.day3, TextView.class),
                findView(R.id.day4, TextView.class), findView(R.id.day5, TextView.class),
                findView(R.id.day6, TextView.class), findView(R.id.day7, TextView.class)};
        listView = findView(R.id.list_view, ListView.class);
        listView.setEmptyView(findViewById(android.R.id.empty));
        // The adapter starts empty and is filled by the loader. Passing this activity as its
        // listener routes selections to onOffTimerSelected.
        adapter = new OffTimerAdapter(this, new ArrayList<Timer>(), this);
        listView.setAdapter(adapter);

        // Loader id 4 must match the cases in onCreateLoader, onLoadResult and onLoaderReset; any
        // other id gets no loader.
        getLoaderManager().initLoader(4, null, this);
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        // Row clicks are only logged and change no state.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Logger.logInfo("click list view " + i + "," + adapterView);
            }
        });
    }

    /**
     * Only the list gets this menu. The pressed row's position picks the record stored in
     * selectedRecord for onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v == listView) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.main, menu);
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            selectedRecord = adapter.getItem(info.position);
        }
    }

    @Override
    public Loader<List<Timer>> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 4:
                return new WeeklyTimerOffLoader(this);
            default:
                break;
        }
        return null;
    }

    /**
     * Replaces the adapter's contents with the loaded timers. Results from other loader ids are
     * ignored.
     */
    public void onLoadResult(Loader<List<Timer>> loader, List<Timer> data) {
        switch (loader.getId()) {
            case 4:
                adapter.clear();
                adapter.addAll(data);
                break;
        }
    }

    /**
     * The raw LoaderCallbacks interface passes data as Object, so it is cast to the timer list
     * loader 4 produces.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onLoadResult(loader, (List<Timer>) data);
    }

    /**
     * Clears the rows when loader 4 resets, so the adapter keeps nothing from it.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        switch (loader.getId()) {
            case 4:
                adapter.clear();
                break;
        }

    }
}
