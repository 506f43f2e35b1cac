/*
 * Edits the settings of one air conditioner or of a group of them: a list of weekly timers, a
 * one-time automatic switch-off with a chosen duration, a minimum and maximum temperature set
 * point, and a counter reset. Loader 4 fills the timer adapter. Every change is sent as a request
 * on the request queue, and the activity treats a JSON reply with "result" 0 as success.
 * triggerPanel opens one panel and hides every trigger, and the save callbacks close the panels
 * and show the triggers again. Only one timer row may be in edit state (isValid) at a time.
 * Adding, tapping and toggling rows all check this before acting.
 */
package com.pelromex.startouch.app.activity;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelromex.startouch.app.BaseActivity;
import com.pelromex.startouch.app.ConfirmListener;
import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.StarTouchApplication;
import com.pelromex.startouch.app.adapter.WeeklyTimerAdapter;
import com.pelromex.startouch.app.dialogs.DialogHelper;
import com.pelromex.startouch.app.device.DeviceInfo;
import com.pelromex.startouch.app.device.Preset;
import com.pelromex.startouch.app.device.Schedule;
import com.pelromex.startouch.app.network.FormPostRequest;
import com.pelromex.startouch.app.network.WebGetRequest;
import com.pelromex.startouch.app.h.AppUtils;
import com.pelromex.startouch.app.h.Logger;
import com.pelromex.startouch.app.h.ParamBuilder;
import com.pelromex.startouch.app.loader.WeeklyTimerLoader;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePageSettingActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks, View.OnClickListener,
		AdapterView.OnItemClickListener, ViewSwitcher.ViewFactory, WeeklyTimerAdapter.TimerSelectListener, ConfirmListener {

	/**
	 * Shows the weekly timers held by timerAdapter. Long-pressing a row opens the delete menu, and
	 * tapping a row starts editing it.
	 */
	ListView listView;
	WeeklyTimerAdapter timerAdapter;

	TextView saveButton;

	/**
	 * The centre switcher mirrors whichever set point is selected. Switcher 1 shows maxPoint and
	 * switcher 2 shows minPoint, each in the layout next to its button.
	 */
	TextSwitcher bigButtonText;
	ImageButton bigButton;

	TextSwitcher bigButtonText1;
	ImageButton bigButton1;

	TextSwitcher bigButtonText2;
	ImageButton bigButton2;

	TextView indicatorNameText;
	TextView indicatorTypeText;

	TextView airconNameText;

	// device info
	DeviceInfo device = DEVICE_PLACEHOLDER;
	/**
	 * device and group start as placeholders and onCreate replaces them with intent extras. Code
	 * that compares them with the placeholders decides whether it is addressing a single unit by
	 * mac or a group by id.
	 */
	Preset group = GROUP_PLACEHOLDER;

	/**
	 * Set by onCreateContextMenu when a row is long-pressed and read by the delete action. It
	 * stays -1 until the first long-press.
	 */
	private int selectedPosition = -1;

	private boolean hasOnceTimer = false;
	/**
	 * Minutes for the automatic switch-off, 60 by default. The GET reply overwrites it,
	 * automaticTrigger uses it to preselect a radio, and saveAutomaticOff sends it.
	 */
	private int duration = 60;

	/**
	 * plusTemp and minusTemp keep 16 <= minPoint <= maxPoint <= 32. syncSetPoint overwrites both
	 * values from the server without clamping them.
	 */
	private int minPoint = 16, maxPoint = 32;

	ImageButton toggleButton;
	TextView toggleText;

	/**
	 * Button 1 selects the maximum for editing and button 2 selects the minimum. The centre button
	 * is always activated and shows the chosen value. Both side buttons are redrawn so the
	 * deselected one shows the power-off image. For example, tapping button 2 with minPoint 18
	 * shows 18 in the centre with the 16–21 image.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.big_button_1:
		case R.id.big_button_text_1:
			bigButton1.setActivated(true);
			bigButton2.setActivated(false);
			bigButton.setActivated(true);
			
			updateTempDisplay(maxPoint, bigButton1);
			updateTempDisplay(minPoint, bigButton2);
			
			updateTempDisplay(maxPoint, bigButton);
			break;
		case R.id.big_button_text_2:
		case R.id.big_button_2:
			bigButton2.setActivated(true);
			bigButton1.setActivated(false);
			bigButton.setActivated(true);
			
			updateTempDisplay(maxPoint, bigButton1);
			updateTempDisplay(minPoint, bigButton2);
			
			updateTempDisplay(minPoint, bigButton);
			break;
		}
	}

	/**
	 * Relies on the TextSwitcher being child 1 of the button's parent. Image bands are <=21, 22–27
	 * and >=28, so 21 gives temp_16_21_2 and 28 gives temp_28_32_2. An inactive button always gets
	 * the power-off image, whatever the temperature.
	 */
	private void updateTempDisplay(int temp, ImageButton imageBtn) {
		TextSwitcher target = (TextSwitcher) ((ViewGroup) imageBtn
				.getParent()).getChildAt(1);
		target.setText(AppUtils.formatDegrees(temp));

		if (!imageBtn.isActivated())
			imageBtn.setImageResource(R.drawable.temp_power_off_bg_2);
		else {
			imageBtn.setImageResource(temp <= 21 ? R.drawable.temp_16_21_2 :
					(temp <= 27 ? R.drawable.temp_22_27_2 : R.drawable.temp_28_32_2));
		}
	}

	/**
	 * Deletes the long-pressed timer. A row with id 0 exists only locally, so it is removed at
	 * once and no remove request is sent.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.delete:
				final Schedule schedule = timerAdapter.getItem(selectedPosition);
				
				if (schedule.getId() == 0) {
					timerAdapter.remove(schedule);
					return true;
				}
				
				// Sends the stored id to the server. The row leaves the adapter only after a
				// successful reply.
				FormPostRequest request = new FormPostRequest("/schedule/removetimer", new ParamBuilder()
												.put("id", String.valueOf(schedule.getId()))
												.getParams(),
											new Response.Listener<String>() {
												@Override
												public void onResponse(String response) {
													try {
														JSONObject json = new JSONObject(response);
														
														// Only a result of 0 counts as success. A reply that
														// cannot be parsed shows the failure message.
														if (json.getInt("result") == 0) {
															timerAdapter.remove(schedule);
															showMessageRes(R.string.operation_success);
														} else {
															showMessageRes(R.string.operation_failure);
														}
													} catch (JSONException e) {
														showMessageRes(R.string.operation_failure);
													}
												}
											}, this);
				getRequestQueue().add(request);
				
				return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_page_setting);
		// The placeholder names are set from string resources on every create, before any code
		// reads them.
		GROUP_PLACEHOLDER.setName(getString(R.string.groups));
		DEVICE_PLACEHOLDER.setName(getString(R.string.single_aircon));

		bigButton = findView(R.id.big_button, ImageButton.class);

		bigButton1 = findView(R.id.big_button_1, ImageButton.class);
		bigButton2 = findView(R.id.big_button_2, ImageButton.class);

		bigButtonText = findView(R.id.big_button_text, TextSwitcher.class);
		bigButtonText1 = findView(R.id.big_button_text_1, TextSwitcher.class);
		bigButtonText2 = findView(R.id.big_button_text_2, TextSwitcher.class);

		// A switcher needs a factory before setText can be called. The centre switcher uses this
		// activity's makeView for large text, and the side switchers use textViewFactory for small
		// text.
		bigButtonText.setFactory(this);
		bigButtonText1.setFactory(textViewFactory);
		bigButtonText2.setFactory(textViewFactory);

		bigButton1.setOnClickListener(this);
		bigButton2.setOnClickListener(this);

		bigButtonText1.setOnClickListener(this);
		bigButtonText2.setOnClickListener(this);

		saveButton = findView(R.id.save, TextView.class);
		airconNameText = findView(R.id.aircon_name, TextView.class);
		
		toggleButton = findView(R.id.toggle_btn, ImageButton.class);
		toggleText = findView(R.id.toggle_btn_txt, TextView.class);

		// Both extras are expected to be present, because the following lines call equals,
		// getName, getMac and getId on them.
		device = getIntent().getParcelableExtra("device");
		group = getIntent().getParcelableExtra("group");
		
		// Loader 4 is started only after device and group are set, because onCreateLoader reads
		// their mac and id.
		getLoaderManager().initLoader(4, null, this);

		// The title shows the device name when group is still the placeholder, and the group name
		// otherwise.
		airconNameText.setText(group.equals(GROUP_PLACEHOLDER) ? device.getName() : group.getName());

		listView = findView(R.id.list_view, ListView.class);

		listView.setEmptyView(findViewById(android.R.id.empty));

		// The adapter starts empty and onLoadFinished fills it. This activity also serves as the
		// adapter's TimerSelectListener.
		timerAdapter = new WeeklyTimerAdapter(this, new ArrayList<Schedule>(), this);

		listView.setAdapter(timerAdapter);
		listView.setOnItemClickListener(this);

		registerForContextMenu(listView);

		indicatorTypeText = findView(R.id.indicator_type, TextView.class);
		indicatorNameText = findView(R.id.indicator_name, TextView.class);

		// All panels start hidden.
		hideAllPanel(null);
		
		// Only minPoint and maxPoint are updated from the server here. The displays pick up the
		// values when panel 4 is opened.
		syncSetPoint();
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu is inflated only for the timer list. The position is stored because
		// onContextItemSelected needs to know which row was pressed.
		if (v == listView) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.main, menu);
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			selectedPosition = info.position;
		}
	}

	/**
	 * Only id 4 is known, and it builds a loader for this unit's mac and group id. Any other id
	 * returns null.
	 */
	public Loader onCreateLoader(int id, Bundle param) {
		switch (id) {
		case 4:
			return new WeeklyTimerLoader(this).setMac(device.getMac()).setGroupId(group.getId());
		default:
			return null;
		}
	}

	/**
	 * The method returns at once if the tapped row or any other row is already editing, which
	 * keeps at most one row in edit state. Otherwise the tapped row becomes editable and the list
	 * scrolls to it.
	 */
	public void onItemClick(AdapterView parent, View item, int position, long id) {
		Schedule schedule = timerAdapter.getItem(position);
		
		if (schedule.isValid())
			return;
		
		for (int i = 0; i < timerAdapter.getCount(); i++) {
			if (timerAdapter.getItem(i).isValid())
				return;
		}
		
		schedule.withValid(true);
		timerAdapter.notifyDataSetChanged();
		listView.smoothScrollToPosition(position);
	}

	/**
	 * Replaces the adapter's contents with the loaded list. The unchecked cast assumes the loader
	 * delivers Schedule items.
	 */
	public void onLoadFinished(Loader loader, Object data) {
		if (loader.getId() == 4) {
			timerAdapter.clear();
			timerAdapter.addAll((Collection<? extends Schedule>) data);
		}
	}

	public void onLoaderReset(Loader loader) {
		if (loader.getId() == 4) {
			timerAdapter.clear();
		}
	}

	/**
	 * Does nothing unless a side button is selected. The maximum is capped at 32, and the minimum
	 * is capped at the current maximum so it can never pass it. For example, with min 20 and max
	 * 20, plus on the minimum keeps 20. Only the text changes here; the button images are not
	 * redrawn.
	 */
	public void plusTemp(View view) {
		if (!bigButton1.isActivated() && !bigButton2.isActivated())
			return;
		
		if (bigButton1.isActivated()) {
			maxPoint = Math.min(maxPoint + 1, 32);
			bigButtonText.setText(AppUtils.formatDegrees(maxPoint));
			bigButtonText1.setText(AppUtils.formatDegrees(maxPoint));
		} else {
			minPoint = Math.min(minPoint + 1, maxPoint);
			bigButtonText.setText(AppUtils.formatDegrees(minPoint));
			bigButtonText2.setText(AppUtils.formatDegrees(minPoint));
		}
	}

	/**
	 * Lowering the maximum stops at the current minimum, and lowering the minimum stops at 16. For
	 * example, with min 16, minus keeps 16.
	 */
	public void minusTemp(View view) {
		if (!bigButton1.isActivated() && !bigButton2.isActivated())
			return;
		
		if (bigButton1.isActivated()) {
			maxPoint = Math.max(maxPoint - 1, minPoint);
			bigButtonText.setText(AppUtils.formatDegrees(maxPoint));
			bigButtonText1.setText(AppUtils.formatDegrees(maxPoint));
		} else { 
			minPoint = Math.max(16, minPoint - 1);
			bigButtonText.setText(AppUtils.formatDegrees(minPoint));
			bigButtonText2.setText(AppUtils.formatDegrees(minPoint));
		}
	}

	/**
	 * Sends both set points together with the mac and group id. On result 0 it closes the panels
	 * and shows the triggers. A nonzero result leaves the panel open and shows no message.
	 */
	public void saveSetPoint(View view) {
		FormPostRequest request = new FormPostRequest("/setpoint", new ParamBuilder()
										.put("minPoint", String.valueOf(minPoint))
										.put("mac", device.getMac())
										.put("groupId", String.valueOf(group.getId()))
										.put("maxPoint", String.valueOf(maxPoint))
										.getParams(),
									new Response.Listener<String>() {
										@Override
										public void onResponse(String response) {
											try {
												JSONObject json = new JSONObject(response);
												
												if (json.getInt("result") != 0)
													return;
												
												showMessageRes(R.string.operation_success);
												hideAllPanel(null);
												showAllTrigger(null);
											} catch (JSONException e) {
												Logger.logErrorWithTrace("save point error!" + response, e);
											}
										}
									}, this);
		
		getRequestQueue().add(request);
	}

	/**
	 * Builds a switch-off request for the single unit by mac, or for the group by group id when
	 * device is still the placeholder.
	 */
	public void saveAutomaticOff(View view) {
		String oncetimer;
		
		ParamBuilder builder = new ParamBuilder();
		
		if (!device.equals(DEVICE_PLACEHOLDER))
			builder.put("mac", device.getMac());
		else
			builder.put("groupId", String.valueOf(group.getId()));
			
		// When the toggle is on, the request goes to the enable route with a duration. When it is
		// off, the request goes to the disable route with no duration.
		if (toggleButton.isActivated()) {
			oncetimer = "/oncetimeroff";

			// get duration 
			if (findViewById(R.id.minutes_15).isActivated()) {
				duration = 15;
			} else if (findViewById(R.id.minutes_30).isActivated()) {
				duration = 30;
			} else if (findViewById(R.id.minutes_45).isActivated()) {
				duration = 45;
			} else if (findViewById(R.id.minutes_60).isActivated()) {
				duration = 60;
			}
			
			builder.put("duration", String.valueOf(duration));
		} else {
			oncetimer = "/oncetimeroff/disable";
		}
		
		// The anonymous listener can only capture a final local, so this copy of the route is kept
		// for the error log.
		final String resource = oncetimer;
		
		FormPostRequest request = new FormPostRequest(resource, builder.getParams(),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject json = new JSONObject(response);

							if (json.getInt("result") == 0) {
								showMessageRes(R.string.operation_success);
								hideAllPanel(null);
								showAllTrigger(null);
							}
						} catch (JSONException e) {
							Logger.logErrorWithTrace(resource + " error : " + response, e);
						}
					}
				}, HomePageSettingActivity.this);

		getRequestQueue().add(request);
	}

	/**
	 * Hides panels 1, 2 and 4; trigger 3 has no panel of its own. The View parameter is not read,
	 * and the code in this activity passes null.
	 */
	public void hideAllPanel(View view) {
		findViewById(R.id.panel_1).setVisibility(View.GONE);
		findViewById(R.id.panel_2).setVisibility(View.GONE);
		findViewById(R.id.panel_4).setVisibility(View.GONE);
	}

	public void hideAllTrigger(View view) {
		findViewById(R.id.panel_1_trigger).setVisibility(View.GONE);
		findViewById(R.id.panel_2_trigger).setVisibility(View.GONE);
		findViewById(R.id.panel_3_trigger).setVisibility(View.GONE);
		findViewById(R.id.panel_4_trigger).setVisibility(View.GONE);
	}

	/**
	 * Saves the row being edited. If no row is editing, it only closes the panels. Checks run in
	 * order: zero days, then a negative fan, then a negative mode. The first failing check shows
	 * its message and nothing is sent.
	 */
	public void saveItem(View view) {
		Schedule current = null;
		
		for (int i = 0; i < timerAdapter.getCount(); i++) {
			if (timerAdapter.getItem(i).isValid()) {
				current = timerAdapter.getItem(i);
				break;
			}
		}
		
		if (current == null) {
			hideAllPanel(null);
			showAllTrigger(null);
			return;
		}
		
		if (current.getDays() == 0) {
			showMessageRes(R.string.please_select_at_least_oneday);
			return;
		}
		
		if (current.getFan() < 0) {
			showMessageRes(R.string.please_set_fan);
			return;
		}
		
		if (current.getMode() < 0) {
			showMessageRes(R.string.please_set_mode);
			return;
		}
		
		submitTimer(current);
	}
	
	public void showAllTrigger(View view) {
		findViewById(R.id.panel_1_trigger).setVisibility(View.VISIBLE);
		findViewById(R.id.panel_2_trigger).setVisibility(View.VISIBLE);
		findViewById(R.id.panel_3_trigger).setVisibility(View.VISIBLE);
		findViewById(R.id.panel_4_trigger).setVisibility(View.VISIBLE);
	}

	/**
	 * Hides everything first so that at most one panel shows afterwards. Trigger 3 opens no panel.
	 * It shows the triggers again and asks for confirmation, and onConfirm sends the reset.
	 */
	public void triggerPanel(View view) {
		Logger.logInfo("trigger panel");

		hideAllPanel(view);
		hideAllTrigger(view);

		if (view.getId() == R.id.panel_1_trigger) {
			findViewById(R.id.panel_1).setVisibility(View.VISIBLE);
		} else if (view.getId() == R.id.panel_2_trigger) {
			findViewById(R.id.panel_2).setVisibility(View.VISIBLE);
			
			// For a group, panel 2 opens without loading the current switch-off state, so the
			// toggle and radios keep what they showed before.
			if (device.equals(DEVICE_PLACEHOLDER)) return;
			
			// display duration panel
			WebGetRequest request = new WebGetRequest("/oncetimeroff?mac=" + device.getMac(), new Response.Listener<String>() {
										@Override
										public void onResponse(String response) {
											try {
												JSONObject json = new JSONObject(response);
												
												if (json.getInt("result") == 0) {
													JSONArray array = json.getJSONArray("attachment");
	
													clearMinuteSelection();
													
													if (array.length() > 0) {
														hasOnceTimer = true;
														duration = array.getJSONObject(0).getInt("duration");
														toggleButton.setActivated(true);
														// The 65-pixel padding sits on the right when the
														// toggle is on and on the left when it is off, which
														// moves the label to the opposite side.
														toggleText.setPadding(toggleButton.isActivated() ? 0 : 65, 0, 
																!toggleButton.isActivated() ? 0 : 65, 0);
														toggleText.setText(toggleButton.isActivated() ? R.string.enable : R.string.disable);
														
														switch (duration) {
														case 15:
															setMinuteSelected(R.id.minutes_15, true);
															break;
														case 30:
															setMinuteSelected(R.id.minutes_30, true);
															break;
														case 45:
															setMinuteSelected(R.id.minutes_45, true);
															break;
														case 60:
															setMinuteSelected(R.id.minutes_60, true);
															break;
														}
													} else {
														hasOnceTimer = false;
														duration = 60;
														toggleButton.setActivated(false);
														toggleText.setPadding(toggleButton.isActivated() ? 0 : 65, 0, 
																!toggleButton.isActivated() ? 0 : 65, 0);
														toggleText.setText(toggleButton.isActivated() ? R.string.enable : R.string.disable);
													}
												}
											} catch (JSONException e) {
												Logger.logErrorWithTrace("/oncetimeroff by mac GET: " + response, e);
											}
										}
									}, this);
			getRequestQueue().add(request);
			return;
		} else if (view.getId() == R.id.panel_3_trigger) {
			showAllTrigger(view);
			
			// ask for confirmation before resetting the counter
			DialogHelper.showResetConfirm(getFragmentManager(), this);
			return;
		} else if (view.getId() == R.id.panel_4_trigger) {
			// Opening the set point panel clears any selection. The side buttons show the stored
			// values with the power-off image, and the centre stays blank until a side button is
			// tapped.
			bigButton.setActivated(false);
			
			bigButton1.setActivated(false);
			bigButton2.setActivated(false);
			
			bigButton.setImageResource(R.drawable.temp_power_off_bg_2);
			bigButton1.setImageResource(R.drawable.temp_power_off_bg_2);
			bigButton2.setImageResource(R.drawable.temp_power_off_bg_2);

			bigButtonText.setText("");
			bigButtonText1.setText(String.format("%d\u00b0", maxPoint));
			bigButtonText2.setText(String.format("%d\u00b0", minPoint));
			
			findViewById(R.id.panel_4_trigger).setVisibility(View.GONE);
			findViewById(R.id.panel_4).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Flips the toggle and clears every radio. When the toggle becomes on, the radio matching
	 * duration is selected again, so 45 reselects minutes_45. When it becomes off, all radios stay
	 * cleared.
	 */
	public void automaticTrigger(View view) {
		Logger.logInfo("automaticTrigger");
		clearMinuteSelection();
		
		toggleButton.setActivated(!toggleButton.isActivated());
		
		toggleText.setPadding(toggleButton.isActivated() ? 0 : 65, 0, 
				!toggleButton.isActivated() ? 0 : 65, 0);
		
		toggleText.setText(toggleButton.isActivated() ? R.string.enable : R.string.disable);
		
		if (toggleButton.isActivated()) {
			switch (duration) {
			case 15:
				setMinuteSelected(R.id.minutes_15, true);
				break;
			case 30:
				setMinuteSelected(R.id.minutes_30, true);
				break;
			case 45:
				setMinuteSelected(R.id.minutes_45, true);
				break;
			case 60:
				setMinuteSelected(R.id.minutes_60, true);
				break;
			}
		}
	}
	
	/**
	 * Ignored while the toggle is off. Otherwise it clears the others first so only one minute
	 * item stays activated.
	 */
	public void setMinutes(View view) {
		if (!toggleButton.isActivated()) return;
		clearMinuteSelection();
		setMinuteSelected(view.getId(), true);
	}
	
	/**
	 * Expects child 0 to be the radio ImageButton and child 1 a LinearLayout holding the number
	 * and the unit. The item's activated flag is what saveAutomaticOff reads to choose the
	 * duration.
	 */
	private void setMinuteSelected(int resourceId, boolean selected) {
		RelativeLayout minuteItem = findView(resourceId, RelativeLayout.class);
		
		minuteItem.setActivated(selected);
		
		ImageButton radio = (ImageButton) minuteItem.getChildAt(0);
		LinearLayout minuteLabels = (LinearLayout) minuteItem.getChildAt(1);
		
		TextView minuteNumber = (TextView) minuteLabels.getChildAt(0);
		TextView minuteUnit = (TextView) minuteLabels.getChildAt(1);
		
		radio.setActivated(selected);
		
		int color = getResources().getColor(selected ? R.color.small_button_activate_color : R.color.gray);
		
		minuteNumber.setTextColor(color);
		minuteUnit.setTextColor(color);
	}
	
	private void clearMinuteSelection() {
		setMinuteSelected(R.id.minutes_15, false);
		setMinuteSelected(R.id.minutes_30, false);
		setMinuteSelected(R.id.minutes_45, false);
		setMinuteSelected(R.id.minutes_60, false);
	}
	
	
	/**
	 * Sends every field of the row along with the group id and mac. On result 0 the reply's
	 * attachment becomes the row's id, so a later delete goes to the server, and the row leaves
	 * edit state. A nonzero result keeps the row editable and shows no message.
	 */
	private void submitTimer(final Schedule schedule) {
		FormPostRequest request = new FormPostRequest("/schedule/savetimer", new ParamBuilder()
										.put("id", String.valueOf(schedule.getId()))
										.put("groupId", String.valueOf(group.getId()))
										.put("mac", device.getMac())
										.put("startTime", schedule.getStartTime())
										.put("endTime", schedule.getEndTime())
										.put("days", String.valueOf(schedule.getDays()))
										.put("enabled", String.valueOf(schedule.isEnabled()))
										.put("mode", String.valueOf(schedule.getMode()))
										.put("fan", String.valueOf(schedule.getFan()))
										.put("targettemp", String.valueOf(schedule.getTargetTemp()))
										.getParams(),
								new Response.Listener<String>() {
									@Override
									public void onResponse(String response) {
										try {
											JSONObject json = new JSONObject(response);
											
											if (json.getInt("result") == 0) {
												schedule.setId(json.getLong("attachment"));
												schedule.withValid(false);
												
												timerAdapter.notifyDataSetChanged();
												
												showMessageRes(R.string.operation_success);
											}
										} catch (JSONException e) {
											showMessageRes(R.string.system_error);
											Logger.logErrorWithTrace("/schedule/savetimer save error! " + response, e);
										}
									}
								}, this);
		getRequestQueue().add(request);
	}
	
	/**
	 * Adds a blank row already in edit state, unless another row is editing.
	 */
	public void addWeeklyTimerSetup(View view) {
		for (int i = 0; i < timerAdapter.getCount(); i++) {
			if (timerAdapter.getItem(i).isValid())
				return;
		}
		
		timerAdapter.add(new Schedule().withValid(true));
	}
	
	
	/**
	 * Builds the centre switcher's text views, with large text and padding 20.
	 */
	@Override
	public View makeView() {
		TextView t = new TextView(this);
		t.setLayoutParams(new TextSwitcher.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		t.setTextColor(getResources()
				.getColor(R.color.default_image_text));
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.big_button_text));
		t.setPadding(20, 0, 0, 20);
		return t;
	}

	/**
	 * Builds the side switchers' text views, with smaller text and padding 10.
	 */
	private ViewSwitcher.ViewFactory textViewFactory = new ViewSwitcher.ViewFactory() {

		@Override
		public View makeView() {
			TextView t = new TextView(HomePageSettingActivity.this);
			t.setLayoutParams(new TextSwitcher.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));
			t.setTextColor(getResources().getColor(R.color.default_image_text));
			t.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
					R.dimen.big_button_text_small));
			t.setPadding(10, 0, 0, 10);
			return t;
		}

	};
	
	/**
	 * Runs after the reset dialog is confirmed. A failed or unparsable reply shows the failure
	 * message, and a success shows no message.
	 */
	@Override
	public void onConfirm() {
		WebGetRequest request = new WebGetRequest(String.format("/h250/reset?mac=%s&groupId=%d", device.getMac(), group.getId()),
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								try {
									JSONObject json = new JSONObject(response);
									
									if (json.getInt("result") != 0) {
										showMessageRes(R.string.operation_failure);
										return;
									}
								} catch (JSONException e) {
									showMessageRes(R.string.operation_failure);
									Logger.logErrorWithTrace("reset counter failure!", e);
								}
							}
						}, this);
		
		getRequestQueue().add(request);
		
	}
	
	/**
	 * Toggles a timer on or off by saving it with enabled inverted. It is skipped while any row is
	 * editing.
	 */
	@Override
	public void onTimerSelected(final Schedule schedule) {
		
		for (int i = 0; i < timerAdapter.getCount(); i++) {
			if (timerAdapter.getItem(i).isValid())
				return;
		}
		
		FormPostRequest request = new FormPostRequest("/schedule/savetimer", new ParamBuilder()
										.put("id", String.valueOf(schedule.getId()))
										.put("groupId", String.valueOf(group.getId()))
										.put("mac", device.getMac())
										.put("startTime", schedule.getStartTime())
										.put("endTime", schedule.getEndTime())
										.put("days", String.valueOf(schedule.getDays()))
										.put("enabled", String.valueOf(!schedule.isEnabled()))
										.put("mode", String.valueOf(schedule.getMode()))
										.put("fan", String.valueOf(schedule.getFan()))
										.put("targettemp", String.valueOf(schedule.getTargetTemp()))
										.getParams(),
								new Response.Listener<String>() {
									@Override
									public void onResponse(String response) {
										try {
											JSONObject json = new JSONObject(response);
											
											if (json.getInt("result") == 0) {
												// The local flag flips only after the server accepts
												// the change, so the list stays in line with the
												// server.
												schedule.setEnabled(!schedule.isEnabled());
												schedule.setId(json.getLong("attachment"));
												
												schedule.withValid(false);
												
												timerAdapter.notifyDataSetChanged();
												
												showMessageRes(R.string.operation_success);
											}
										} catch (JSONException e) {
											showMessageRes(R.string.system_error);
											Logger.logErrorWithTrace("/schedule/savetimer flip save error! " + response, e);
										}
									}
								}, this);
		getRequestQueue().add(request);
	}
	
	/**
	 * Sends through the application-wide queue with its own error listener, unlike the other
	 * requests, which go on this activity's queue. Errors are only logged.
	 */
	protected void syncSetPoint() {
		WebGetRequest request = new WebGetRequest("/setpoint?mac=" + device.getMac() + "&groupId=" + group.getId(), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject json = new JSONObject(response);
					
					if (json.getInt("result") == 0) {
						json = json.getJSONObject("attachment");
						
						minPoint = json.getInt("minPoint");
						maxPoint = json.getInt("maxPoint");
					}
				} catch (JSONException e) {
					Logger.logErrorWithTrace("sync set point error!" + response, e);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.logErrorWithTrace("sync set point error!", error);
			}
		});
		StarTouchApplication.getInstance().addRequest(request);
	}
}
