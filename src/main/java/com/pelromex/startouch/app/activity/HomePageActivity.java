/*
 * Runs the main control screen for air conditioners, where two spinners filled by loaders 1 and 2
 * pick either a single device or a group. Choosing a real entry in one spinner moves the other
 * back to its placeholder. The temperature, mode, fan and power handlers queue HTTP requests
 * through getApp().addRequest: device commands send the cached DeviceStatus from
 * getApp().deviceStatusMap, and group commands send form fields. Device state comes back through
 * onDeviceChanged and is painted by analyzeStatus, which compares it with previousStatus and
 * repaints only what changed. Group commands clear statusReceived, and scheduleRefresh then syncs
 * everything if no status arrives within a second.
 */
package com.pelromex.startouch.app.activity;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelromex.startouch.app.BaseActivity;
import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.StatusListener;
import com.pelromex.startouch.app.dialogs.SmarterUseDialog;
import com.pelromex.startouch.app.device.DeviceInfo;
import com.pelromex.startouch.app.device.DeviceStatus;
import com.pelromex.startouch.app.device.OutsideTemp;
import com.pelromex.startouch.app.device.Preset;
import com.pelromex.startouch.app.network.FormPostRequest;
import com.pelromex.startouch.app.network.JsonPostRequest;
import com.pelromex.startouch.app.network.WebGetRequest;
import com.pelromex.startouch.app.h.AppUtils;
import com.pelromex.startouch.app.h.Logger;
import com.pelromex.startouch.app.h.Notifier;
import com.pelromex.startouch.app.h.ParamBuilder;
import com.pelromex.startouch.app.loader.DevicesLoader;
import com.pelromex.startouch.app.loader.GroupLoader;
import com.pelromex.startouch.app.service.ChangeBackgroundService;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own loader callback for ids 1 and 2 and the ViewFactory for the big
 * TextSwitcher. It is also a StatusListener, registered with the app in onCreate and removed in
 * onDestroy.
 */
public class HomePageActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, ViewSwitcher.ViewFactory, StatusListener {

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so this activity and
        // its selections stay alive.
        moveTaskToBack(true);
    }

    /**
     * Every touch that reaches the activity is fed to this detector in onTouchEvent; its listener
     * reacts only to flings.
     */
    private GestureDetectorCompat gestureDetector;
    ImageButton clockButton;
    TextView indicatorTypeText, indicatorNameText;
    Spinner airconSpinner, groupSpinner;
    ArrayAdapter<DeviceInfo> airconAdapter;
    ArrayAdapter<Preset> groupAdapter;

    ImageButton fanSmallButton, fanMediumButton, fanLargeButton, fanAutoButton;

    /**
     * Static and given the Resources explicitly, so it needs no activity instance. The button's
     * activated state follows activate, and the label color is chosen from the text view's id. An
     * id that is not one of the five mode labels keeps the default color even when activated.
     */
    public static void setModeHighlight(Resources resources, ImageButton button, TextView text, boolean activate) {
        if(button.isActivated() != activate)
            button.setActivated(activate);

        int color = R.color.default_image_text;
        if(!activate) {
            text.setTextColor(resources.getColor(R.color.default_image_text));
        }
        else {
            // Each mode label id has its own color resource; this switch is why the text view
            // passed in must be the label that belongs to the button.
            switch(text.getId()) {
                case R.id.mode_auto_text:
                    color = R.color.auto_text;
                    break;
                case R.id.mode_cooling_text:
                    color = R.color.cooling_text;
                    break;
                case R.id.mode_dry_text:
                    color = R.color.dry_text;
                    break;
                case R.id.mode_fan_text:
                    color = R.color.fan_text;
                    break;
                case R.id.mode_heating_text:
                    color = R.color.heating_text;
                    break;
            }

            // Compares resolved color ints, so a repeat call with the same state does not set the
            // text again.
            if(text.getCurrentTextColor() != resources.getColor(color))
                text.setTextColor(resources.getColor(color));
        }
    }

    ImageButton modeHeatingButton, modeCoolingButton, modeFanButton, modeDryButton, modeAutoButton;

    TextView modeHeatingText, modeCoolingText, modeFanText, modeDryText, modeAutoText;

    TextView houseTempText, outsideTempText;
    ImageButton bigButton;
    TextSwitcher bigButtonText;

    /**
     * Starts on the shared placeholder. Both == and equals against it decide whether a single
     * device is chosen.
     */
    DeviceInfo selectedAircon = DEVICE_PLACEHOLDER;

    /**
     * Starts on the shared group placeholder; analyzeStatus ignores device statuses whenever this
     * is anything else.
     */
    Preset selectedGroup = BaseActivity.GROUP_PLACEHOLDER;

    /**
     * The request only asks the server to push the device state. A success code means the real
     * status arrives later through the websocket and onDeviceChanged. The cached status, if
     * present, is painted at once so the screen is not blank meanwhile.
     */
    private void syncDevice(final DeviceInfo device) {
        // Errors go to handleVolleyError, and codes other than 0 and -72 are ignored without a
        // message.
        WebGetRequest request = new WebGetRequest("/dev/queryHvac/" + device.getMac(), new Response.Listener<String>() {
            @Override
            public void onResponse(final String s) {
                // The user may pick another device while this request is in flight, so a reply is
                // dropped unless its mac still matches the selection.
                if(!device.getMac().equals(selectedAircon.getMac())) {
                    Logger.logInfo("you switch too fast, so omit the response about the "+device.getMac()+ " response of syncDevice");
                    return;
                }
                try {
                    JSONObject jo = new JSONObject(s);
                    int rc = jo.getInt("returnCode");
                    switch (rc) {
                        case 0:
                            Logger.logInfo("sync status " + device.getMac() + " success! Wait for websocket!");
                            break;
                        // -72 is handled as offline: the display is cleared and the offline image
                        // replaces the temperature.
                        case -72:
                            Logger.logInfo("sync statuc " + device.getMac() + " target device is offline!");
                            Notifier.showToast(getString(R.string.device_offline), Toast.LENGTH_SHORT);
                            resetDisplay();
                            bigButton.setImageResource(R.drawable.temp_device_offline);
                            break;
                    }
                } catch (final JSONException e) {
                    Logger.logErrorWithTrace("HomePageActivity: " + s + ", " + e.getMessage(), e.getCause());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError volleyError) {
                handleVolleyError(volleyError);
            }
        });
        getApp().addRequest(request);

        // Repaints only when a cached status exists for this mac; otherwise the screen stays as
        // the caller left it until a status is pushed.
        if(getApp().deviceStatusMap.containsKey(device.getMac())) {
            Logger.logInfo("syncDevice");
            analyzeStatus(getApp().deviceStatusMap.get(device.getMac()));
        }
        // Called on every device sync, but it does nothing except on the first day of the month.
        showMonthlyNotice();
    }

    /**
     * Sends the whole status, in its toMap form, to /dev/setHvac. The callers change the cached
     * DeviceStatus in getApp().deviceStatusMap before calling, so that object is what gets sent.
     * The screen is repainted only when the server returns 0, and only if the device is still
     * selected. Volley errors go to the activity itself as the error listener.
     */
    private void controlDevice(final DeviceStatus deviceStatus) {

        JsonPostRequest request = new JsonPostRequest("/dev/setHvac", new JSONObject(deviceStatus.toMap()), new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(s);
                    int rc = jsonObject.getInt("returnCode");
                    switch (rc) {
                        case 0:
                            if(deviceStatus.getMac().equals(selectedAircon.getMac()))
                                analyzeStatus(deviceStatus);
                            break;
                        case -72:
                            Notifier.showToast(getString(R.string.device_offline), Toast.LENGTH_SHORT);
                            bigButton.setImageResource(R.drawable.temp_device_offline);
                            break;
                        // -73 comes with the device's actual status as the first element of
                        // values. It replaces the cached entry and is painted if still selected,
                        // so the screen shows the server's values rather than the refused change.
                        case -73:
                            Logger.logInfo("temp outrage for device " + deviceStatus);
                            JSONArray array = jsonObject.getJSONArray("values");
                            if (array.length() > 0) {
                                DeviceStatus ds = DeviceStatus.fromJson(array.getJSONObject(0));
                                getApp().deviceStatusMap.put(ds.getMac(), ds);
                                if (ds.getMac().equals(selectedAircon.getMac()))
                                    analyzeStatus(ds);
                            }
                            break;
                        // Any other code shows the failure toast and the offline image.
                        default:
                            Notifier.showToast(getString(R.string.operation_failure), Toast.LENGTH_SHORT);
                            bigButton.setImageResource(R.drawable.temp_device_offline);
                            break;
                    }
                } catch (final JSONException e) {
                    Logger.logErrorWithTrace("control device: " + s, e);
                }
            }
        }, this);
        getApp().addRequest(request);
    }

    // shows the outside temperature only when the cached value is at most 10 minutes old
    private void showOutsideTemp(String mac) {
        // A null or empty mac leaves the outside text as it is.
        if(TextUtils.isEmpty(mac))
            return;
        OutsideTemp temp = getApp().outsideTempMap.get(mac);
        // The age is truncated to whole minutes, so a reading 10 min 59 s old counts as 10 and is
        // still shown. A missing value, a "--" value or an older reading leaves whatever text is
        // already there.
        if(temp != null && temp.getTemp() != null && !temp.getTemp().equals("--")
                && TimeUnit.MINUTES.convert(System.currentTimeMillis() - temp.getTimestamp(), TimeUnit.MILLISECONDS) <= 10L) {
            outsideTempText.setText(String.format("%s°", temp.getTemp()));
        }
    }

    /**
     * The background image follows temp: up to 21, up to 27, else the hot range. lastHouseTemp, the
     * value shown before this call, only decides whether the text is set again.
     */
    private void showHouseTemp(double temp) {
        // The activated state of the big button marks that a temperature is on display;
        // resetDisplay clears it.
        if(!bigButton.isActivated())
            bigButton.setActivated(true);

        // Example: 24 is above 21 and at most 27, so the middle image is used; 21.5 goes there
        // too, and 28 takes the last image.
        if(temp <= 21) {
            bigButton.setImageResource(R.drawable.temp_16_21);
        }
        else if(temp <= 27) {
            bigButton.setImageResource(R.drawable.temp_22_27);
        }
        else {
            bigButton.setImageResource(R.drawable.temp_28_32);
        }

        if(bigButtonText.getVisibility() != View.VISIBLE) {
            bigButtonText.setVisibility(View.VISIBLE);
        }
        // Compared as doubles with the last value shown, so painting the same temperature again
        // does not set the switcher's text a second time.
        if(temp != lastHouseTemp) {
            bigButtonText.setText(String.format("%.0f°", temp));
        }
        // Must stay last, since the text test above compares against the previous value.
        lastHouseTemp = temp;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event, but the superclass's result is what gets returned, so
        // gestures never consume touches here.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * Target temperature for group commands, kept apart from any DeviceStatus. It is seeded from
     * the group when a group is chosen and stepped by minusTemp and plusTemp.
     */
    private int groupTargetTemp = 20;

    /**
     * With a device chosen, this lowers the cached status by one and sends it through
     * controlDevice; otherwise it lowers groupTargetTemp and sends that to the selected group.
     * Both paths stop at 16: at 16 the next step would be 15, so nothing is sent.
     */
    public void minusTemp(View view) {
        if(selectedAircon != DEVICE_PLACEHOLDER) {
            DeviceStatus ds = getApp().deviceStatusMap.get(selectedAircon.getMac());
            if(ds == null)
                return;
            if(ds.getTgtTemp() - 1 < 16)
                return;
            // The cached status is changed before sending, so it holds the new target even if the
            // request fails; onOff is set to 85 along with the change.
            ds.setOnOff(85);
            ds.setTgtTemp(ds.getTgtTemp() - 1);
            controlDevice(ds);
        }
        else {
            // groupTargetTemp changes before the request, and a -73 answer in setGroupTemperature
            // restores it from the group.
            if(groupTargetTemp - 1 < 16)
                return;
            groupTargetTemp -= 1;
            selectedGroup.setOnOff(85);
            setGroupTemperature();
        }
    }

    /**
     * Mirrors minusTemp with the upper limit 32: at 32 nothing is sent.
     */
    public void plusTemp(View view) {
        if(selectedAircon != DEVICE_PLACEHOLDER) {
            DeviceStatus ds = getApp().deviceStatusMap.get(selectedAircon.getMac());
            if(ds == null)
                return;
            if(ds.getTgtTemp() + 1 > 32)
                return;
            ds.setOnOff(85);
            ds.setTgtTemp(ds.getTgtTemp() + 1);
            controlDevice(ds);
        }
        else {
            if(groupTargetTemp + 1 > 32)
                return;
            groupTargetTemp += 1;
            selectedGroup.setOnOff(85);
            setGroupTemperature();
        }
    }

    /**
     * Nothing happens when both spinners are on their placeholders.
     */
    public void powerOnOff(View view) {
        if(selectedAircon.equals(DEVICE_PLACEHOLDER) && selectedGroup.equals(BaseActivity.GROUP_PLACEHOLDER))
            return;

        // Device path: the request carries the current isOn() value, and the cached status is
        // flipped and repainted only when the server returns 0. With no cached status the device
        // is shown as offline.
        if(selectedAircon != DEVICE_PLACEHOLDER) {
            final DeviceStatus ds = getApp().deviceStatusMap.get(selectedAircon.getMac());
            if(ds == null) {
                Notifier.showToast(getString(R.string.device_offline), Toast.LENGTH_SHORT);
                bigButton.setImageResource(R.drawable.temp_device_offline);
                return;
            }

            // The query uses ds.isOn() as it is before the change; the flip happens only in the
            // success callback.
            WebGetRequest onOffRequest = new WebGetRequest(String.format("/dev/switchHvac/%s?on=%s", ds.getMac(), ds.isOn()), new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        int rc = new JSONObject(s).getInt("returnCode");
                        switch (rc) {
                            case -72:
                                Notifier.showToast(getString(R.string.device_offline), Toast.LENGTH_SHORT);
                                bigButton.setImageResource(R.drawable.temp_device_offline);
                                break;
                            case 0:
                                // Switches the cached onOff between the two values used here,
                                // based on what isOn() reported before the flip.
                                ds.setOnOff(ds.isOn() ? 85 : 170);
                                analyzeStatus(ds);
                                break;
                            default:
                                Notifier.showToast(getString(R.string.operation_failure), Toast.LENGTH_SHORT);
                                break;
                        }
                    } catch (final JSONException e) {
                        Logger.logErrorWithTrace("control device onoff: " + s, e);
                    }
                }
            }, this);
            getApp().addRequest(onOffRequest);
        }
        else if(selectedGroup != BaseActivity.GROUP_PLACEHOLDER) {
            // The group path sends form fields and reads the result key instead of returnCode.
            Map<String, String> params = new HashMap<>();
            params.put("groupId", String.valueOf(selectedGroup.getId()));
            params.put("on", String.valueOf(selectedGroup.isOn()));
            FormPostRequest onOffRequest = new FormPostRequest("/group/switchGroup", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        int rc = new JSONObject(s).getInt("result");
                        switch (rc) {
                            // For groups, -72 takes the same path as 0, so the cached group state
                            // is flipped and the view repainted.
                            case -72:
                            case 0:
                                selectedGroup.setOnOff(selectedGroup.isOn() ? 85 : -86);
                                updateGroupView();
                                break;
                            default:
                                Notifier.showToast(getString(R.string.operation_failure), Toast.LENGTH_SHORT);
                                break;
                        }
                    } catch (final JSONException e) {
                        Logger.logErrorWithTrace("control group device onoff: " + s, e);
                    } finally {
                        // In finally, so a reply that fails to parse still schedules the fallback
                        // sync.
                        scheduleRefresh();
                    }
                }
            }, this);
            getApp().addRequest(onOffRequest);
            // Cleared after queuing, so scheduleRefresh's check only counts statuses that arrive
            // after this command.
            statusReceived = false;
        }
    }

    /**
     * Last value written to the big switcher text; showHouseTemp uses it to skip repeats.
     */
    private double lastHouseTemp = 0;

    @Override
    protected void onDeviceStatusSynced() {
        if(!selectedAircon.equals(DEVICE_PLACEHOLDER)) {
            DeviceStatus status = getApp().deviceStatusMap.get(selectedAircon.getMac());
            if(status != null) {
                analyzeStatus(status);
            }
        }
    }

    /**
     * Paints one device status by comparing it with previousStatus, the last status painted.
     * Statuses for any mac other than the selected device's are ignored, and so is every status
     * while a real group is selected. When onOff is non-zero and isOn() is false, the mode, fan
     * and target temperature are shown. Otherwise the offline image (onOff 0) or the power-off
     * image (isOn() true) is shown, the controls lit for previousStatus are turned off, and it is
     * forgotten.
     */
    protected void analyzeStatus(DeviceStatus status) {
        if(selectedAircon != null && !selectedAircon.getMac().equals(status.getMac()))
            return;
        if(selectedGroup != null && !selectedGroup.equals(BaseActivity.GROUP_PLACEHOLDER))
            return;

        // This is a same-instance check only; a different object with equal content is still
        // painted.
        if(previousStatus != null && previousStatus == status)
            return;
        // The room label is rewritten only when getEnvTemp changed, but the text it shows comes
        // from getEnvTempShow.
        if(previousStatus == null || previousStatus.getEnvTemp() != status.getEnvTemp())
            houseTempText.setText(String.format("%d°", status.getEnvTempShow()));

        Logger.logInfo("analyzeStatus: " + status + " previous status: " + previousStatus);

        // power on
        if(status != null && status.getOnOff() != 0 && !status.isOn()) {
            if(!status.isOn()) {
                // With a previous status, only what changed is touched: each mode button whose
                // flag differs, and for fan the old button goes off and the new one on. For
                // example, fan moving from 1 to 3 deactivates small and activates large.
                if(previousStatus != null) {
                    if(status.isHeatMode() != previousStatus.isHeatMode())
                        setModeHighlight(getResources(), modeHeatingButton, modeHeatingText, status.isHeatMode());
                    if(status.isCoolMode() != previousStatus.isCoolMode())
                        setModeHighlight(getResources(), modeCoolingButton, modeCoolingText, status.isCoolMode());
                    if(status.isDryMode() != previousStatus.isDryMode())
                        setModeHighlight(getResources(), modeDryButton, modeDryText, status.isDryMode());
                    if(status.isFanMode() != previousStatus.isFanMode())
                        setModeHighlight(getResources(), modeFanButton, modeFanText, status.isFanMode());
                    if(status.isAutoMode() != previousStatus.isAutoMode())
                        setModeHighlight(getResources(), modeAutoButton, modeAutoText, status.isAutoMode());

                    if(previousStatus.getFan() != status.getFan()) {
                        switch (previousStatus.getFan()) {
                            case 0:
                                fanAutoButton.setActivated(false);
                                break;
                            case 1:
                                fanSmallButton.setActivated(false);
                                break;
                            case 2:
                                fanMediumButton.setActivated(false);
                                break;
                            case 3:
                                fanLargeButton.setActivated(false);
                                break;
                        }
                        switch (status.getFan()) {
                            case 0:
                                fanAutoButton.setActivated(true);
                                break;
                            case 1:
                                fanSmallButton.setActivated(true);
                                break;
                            case 2:
                                fanMediumButton.setActivated(true);
                                break;
                            case 3:
                                fanLargeButton.setActivated(true);
                                break;
                        }
                    }
                }
                else {
                    // previousStatus is set to null in resetDisplay and at the end of the off
                    // path, both after the lit buttons were cleared. So here every mode is set and
                    // only the current fan button needs switching on.
                    setModeHighlight(getResources(), modeHeatingButton, modeHeatingText, status.isHeatMode());
                    setModeHighlight(getResources(), modeCoolingButton, modeCoolingText, status.isCoolMode());
                    setModeHighlight(getResources(), modeDryButton, modeDryText, status.isDryMode());
                    setModeHighlight(getResources(), modeFanButton, modeFanText, status.isFanMode());
                    setModeHighlight(getResources(), modeAutoButton, modeAutoText, status.isAutoMode());

                    switch (status.getFan()) {
                        case 0:
                            fanAutoButton.setActivated(true);
                            break;
                        case 1:
                            fanSmallButton.setActivated(true);
                            break;
                        case 2:
                            fanMediumButton.setActivated(true);
                            break;
                        case 3:
                            fanLargeButton.setActivated(true);
                            break;
                    }
                }
            }
            else {
                setModeHighlight(getResources(), modeHeatingButton, modeHeatingText, status.isHeatMode());
                setModeHighlight(getResources(), modeCoolingButton, modeCoolingText, status.isCoolMode());
                setModeHighlight(getResources(), modeFanButton, modeFanText, status.isFanMode());
                setModeHighlight(getResources(), modeDryButton, modeDryText, status.isDryMode());
                setModeHighlight(getResources(), modeAutoButton, modeAutoText, status.isAutoMode());

                fanAutoButton.setActivated(false);
                fanSmallButton.setActivated(false);
                fanMediumButton.setActivated(false);
                fanLargeButton.setActivated(false);

                switch (status.getFan()) {
                    case 0:
                        fanAutoButton.setActivated(true);
                        break;
                    case 1:
                        fanSmallButton.setActivated(true);
                        break;
                    case 2:
                        fanMediumButton.setActivated(true);
                        break;
                    case 3:
                        fanLargeButton.setActivated(true);
                        break;
                }
            }

            // The big number shows the target temperature, not the room temperature shown in
            // houseTempText.
            showHouseTemp(status.getTgtTemp());

            // Kept through copy() as the reference for the next comparison.
            previousStatus = status.copy();
            return;
        }

        // Off path: onOff 0 shows the offline image; when isOn() is true the power-off image
        // replaces the number, which is hidden.
        if(status.getOnOff() == 0) {
            bigButton.setImageResource(R.drawable.temp_device_offline);
        }
        else if(status.isOn()) {
            bigButton.setImageResource(R.drawable.temp_power_off_bg);
            if(bigButtonText.getVisibility() != View.INVISIBLE)
                bigButtonText.setVisibility(View.INVISIBLE);
        }

        // Only the first matching mode of the previous status and its fan button are turned off,
        // since those are what the painting above left lit.
        if(previousStatus != null) {
            if (previousStatus.isCoolMode()) {
                setModeHighlight(getResources(), modeCoolingButton, modeCoolingText, false);
            }
            else if(previousStatus.isHeatMode()) {
                setModeHighlight(getResources(), modeHeatingButton, modeHeatingText, false);
            }
            else if(previousStatus.isFanMode()) {
                setModeHighlight(getResources(), modeFanButton, modeFanText, false);
            }
            else if(previousStatus.isDryMode()) {
                setModeHighlight(getResources(), modeDryButton, modeDryText, false);
            }
            else if(previousStatus.isAutoMode()) {
                setModeHighlight(getResources(), modeAutoButton, modeAutoText, false);
            }

            switch (previousStatus.getFan()) {
                case 0:
                    fanAutoButton.setActivated(false);
                    break;
                case 1:
                    fanSmallButton.setActivated(false);
                    break;
                case 2:
                    fanMediumButton.setActivated(false);
                    break;
                case 3:
                    fanLargeButton.setActivated(false);
                    break;
            }
        }
        // Nothing is lit now, so the next status is painted in full, as resetDisplay does.
        previousStatus = null;
    }

    /**
     * Maps the pressed button to a fan value, 0 for auto through 3 for large, the same values
     * analyzeStatus paints. With no device chosen the value goes to the selected group; otherwise
     * the cached device status is changed and sent through controlDevice.
     */
    public void changeFan(View view) {
        if(!(view instanceof ImageButton))
            return;
        final ImageButton btn = (ImageButton)view;
        int fan;

        switch(btn.getId()) {
            case R.id.fan_auto:
                fan = 0;
                break;
            case R.id.fan_small:
                fan = 1;
                break;
            case R.id.fan_medium:
                fan = 2;
                break;
            case R.id.fan_large:
                fan = 3;
                break;

            default:
                return;
        }

        if(selectedAircon.equals(DEVICE_PLACEHOLDER)) {
            FormPostRequest fanToGroup = new FormPostRequest("/group/setGroupFan", new ParamBuilder<String,String>().put("groupId", String.valueOf(selectedGroup.getId())).put("fan", String.valueOf(fan)).getParams(), new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        JSONObject jo = new JSONObject(s);
                        int rc = jo.getInt("result");

                        // -72 is handled like 0 for groups.
                        switch (rc) {
                            case -72:
                            case 0:
                                // The group's fields and fan buttons are set here, then
                                // updateGroupView clears and repaints everything from the group,
                                // so the lit controls end up following the group's own fields.
                                selectedGroup.setFan(fan);
                                resetFanButtons();
                                btn.setActivated(true);

                                selectedGroup.setOnOff(85);
                                showHouseTemp(groupTargetTemp);
                                updateGroupView();
                                break;
                            default:
                                Notifier.showToast(getString(R.string.operation_failure), Toast.LENGTH_SHORT);
                                break;
                        }
                    } catch (final JSONException e) {
                        Logger.logErrorWithTrace("set group fan: " + s, e);
                    } finally {
                        scheduleRefresh();
                    }
                }
            }, this);
            getApp().addRequest(fanToGroup);
            statusReceived = false;
        }
        else {
            // With no cached status for the device, nothing is sent.
            DeviceStatus status = getApp().deviceStatusMap.get(selectedAircon.getMac());
            if(status == null)
                return;
            status.setOnOff(85);
            status.setFan(fan);
            controlDevice(status);
        }
    }

    /**
     * Clears every fan button. Used before one is lit, because the full paints turn only one fan
     * button on and never switch the others off.
     */
    private void resetFanButtons() {
        fanAutoButton.setActivated(false);
        fanSmallButton.setActivated(false);
        fanMediumButton.setActivated(false);
        fanLargeButton.setActivated(false);
    }

    /**
     * Turns every mode button off and returns its label to the default color.
     */
    private void resetModeButtons() {
        setModeHighlight(getResources(), modeHeatingButton, modeHeatingText, false);
        setModeHighlight(getResources(), modeCoolingButton, modeCoolingText, false);
        setModeHighlight(getResources(), modeFanButton, modeFanText, false);
        setModeHighlight(getResources(), modeDryButton, modeDryText, false);
        setModeHighlight(getResources(), modeAutoButton, modeAutoText, false);
    }

    /**
     * Brings the screen to its blank state: no lit controls, an empty room temperature, the number
     * hidden and the power-off background.
     */
    private void resetDisplay() {
        resetModeButtons();
        resetFanButtons();
        houseTempText.setText("");
        bigButtonText.setVisibility(View.GONE);
        bigButton.setActivated(false);
        bigButton.setImageResource(R.drawable.temp_power_off_bg);
        // nothing is shown now, so the next status is painted in full
        previousStatus = null;
    }

    /**
     * Needs a device or a group. Both current selections, placeholders included, go to the
     * settings screen as the extras device and group.
     */
    public void doSetting(View view) {
        if(selectedAircon.equals(DEVICE_PLACEHOLDER) && selectedGroup.equals(BaseActivity.GROUP_PLACEHOLDER)) {
            showMessageRes(R.string.please_select_group_or_device);
            return;
        }
        Intent intent = new Intent(this, HomePageSettingActivity.class);
        intent.putExtra("device", selectedAircon);
        intent.putExtra("group", selectedGroup);
        startActivity(intent);
    }

    /**
     * Same flow as changeFan: each mode button maps to its own fixed value, which is sent as is to
     * the group or stored in the device status before controlDevice.
     */
    public void changeMode(View view) {
        if(!(view instanceof ImageButton))
            return;
        final ImageButton btn = (ImageButton)view;
        int mode;

        switch(btn.getId()) {
            case R.id.mode_auto:
                mode = 0x33;
                break;
            case R.id.mode_cooling:
                mode = 0x11;
                break;
            case R.id.mode_dry:
                mode = 0x55;
                break;
            case R.id.mode_fan:
                mode = 0x44;
                break;
            case R.id.mode_heating:
                mode = 0x22;
                break;
            default:
                return;
        }
        // For a group, the lit mode button and the stored mode change only after the server
        // answers 0 or -72.
        if(selectedAircon.equals(DEVICE_PLACEHOLDER)) {
            FormPostRequest modeToGroup = new FormPostRequest("/group/setGroupMode", new ParamBuilder<String, String>().put("groupId", String.valueOf(selectedGroup.getId())).put("mode", String.valueOf(mode)).getParams(), new Response.Listener<String>() {
                @Override
                public void onResponse(final String s) {
                    try {
                        JSONObject jo = new JSONObject(s);
                        int rc = jo.getInt("result");
                        switch (rc) {
                            case -72:
                            case 0:
                                selectedGroup.setMode(mode);
                                resetModeButtons();
                                btn.setActivated(true);
                                selectedGroup.setOnOff(85);
                                showHouseTemp(groupTargetTemp);
                                updateGroupView();
                                break;
                            default:
                                Notifier.showToast(getString(R.string.operation_failure), Toast.LENGTH_SHORT);
                                break;
                        }
                    } catch (final JSONException e) {
                        // The log label reuses the fan wording, although this path reports the
                        // mode.
                        Logger.logErrorWithTrace("set group fan: " + s, e);
                    } finally {
                        scheduleRefresh();
                    }
                }
            }, this);
            getApp().addRequest(modeToGroup);
            statusReceived = false;
        }
        else {
            DeviceStatus status = getApp().deviceStatusMap.get(selectedAircon.getMac());
            if(status == null)
                return;
            status.setOnOff(85);
            status.setMode(mode);
            controlDevice(status);
        }
    }

    /**
     * Sends groupTargetTemp for the selected group. The group id is captured at send time, so a
     * reply arriving after another group was picked is dropped.
     */
    private void setGroupTemperature() {
        final long gid = selectedGroup.getId();
        FormPostRequest setGroupTemp = new FormPostRequest("/group/setGroupTgtTemp", new ParamBuilder<String, String>().put("groupId", String.valueOf(selectedGroup.getId())).put("tgtTemp", String.valueOf(groupTargetTemp)).getParams(), new Response.Listener<String>() {
            @Override
            public void onResponse(final String s) {
                if(gid != selectedGroup.getId()) {
                    Logger.logInfo("you change group so fast,so we omit group temp response");
                    return;
                }
                try {
                    JSONObject jo = new JSONObject(s);
                    int rc = jo.getInt("result");
                    switch (rc) {
                        case -72:
                        case 0:
                            selectedGroup.setTgtTemp(groupTargetTemp);
                            selectedGroup.setOnOff(85);
                            showHouseTemp(groupTargetTemp);
                            updateGroupView();
                            break;
                        // -73 refuses the value, and groupTargetTemp goes back to the group's
                        // stored target without a repaint. For example, a stored 24 stepped to 25
                        // and refused returns to 24.
                        case -73:
                            Logger.logInfo("temp outrage for group " + groupTargetTemp + "," + selectedGroup.getId());
                            groupTargetTemp = selectedGroup.getTgtTemp();
                            break;
                        default:
                            Notifier.showToast(getString(R.string.operation_failure), Toast.LENGTH_SHORT);
                            break;

                    }
                } catch (final JSONException e) {
                    Logger.logErrorWithTrace("set group fan: " + s, e);
                } finally {
                    scheduleRefresh();
                }
            }
        }, this);
        getApp().addRequest(setGroupTemp);
        statusReceived = false;
    }

    /**
     * Repaints from the selected group's cached fields. Everything is cleared first, including the
     * outside temperature. Then, when isOn() is false, one mode (the first match among heat, cool,
     * fan, dry and auto), the fan button and the target temperature are shown. A null or
     * placeholder group leaves the cleared screen.
     */
    protected void updateGroupView() {
        final Preset group = selectedGroup;

        outsideTempText.setText("");
        resetDisplay();
        // show all group information
        if(group == null)
            return;
        if(group.equals(BaseActivity.GROUP_PLACEHOLDER))
            return;

        if(!group.isOn()) {
            if(group.isHeatMode())
                setModeHighlight(getResources(), modeHeatingButton, modeHeatingText, true);
            else if(group.isCoolMode())
                setModeHighlight(getResources(), modeCoolingButton, modeCoolingText, true);
            else if(group.isFanMode())
                setModeHighlight(getResources(), modeFanButton, modeFanText, true);
            else if(group.isDryMode())
                setModeHighlight(getResources(), modeDryButton, modeDryText, true);
            else if(group.isAutoMode())
                setModeHighlight(getResources(), modeAutoButton, modeAutoText, true);
            switch(group.getFan()) {
                case 0:
                    fanAutoButton.setActivated(true);
                    break;
                case 1:
                    fanSmallButton.setActivated(true);
                    break;
                case 2:
                    fanMediumButton.setActivated(true);
                    break;
                case 3:
                    fanLargeButton.setActivated(true);
                    break;
            }
            houseTempText.setText("");
            showHouseTemp(group.getTgtTemp());
        }
    }

    /**
     * Status push from the app's listener. A status for any device sets statusReceived, which
     * stops a pending scheduleRefresh from syncing; only the selected device's status is painted.
     */
    @Override
    public void onDeviceChanged(DeviceStatus ds) {
        Logger.logInfo("onStatus: " + ds);
        statusReceived = true;
        if(selectedAircon.getMac().equals(ds.getMac())) {
            analyzeStatus(ds);
            showOutsideTemp(ds.getMac());
        }
    }

    /**
     * Set by onDeviceChanged and cleared after each group command; scheduleRefresh reads it.
     */
    private boolean statusReceived = false;

    /**
     * The last device status painted, or null when the controls are cleared and the next status
     * must be painted in full.
     */
    private DeviceStatus previousStatus = null;

    /**
     * One-shot fallback run one second after a group command: it calls syncDeviceStatus unless
     * onDeviceChanged reported something in between. It is posted on a view, so it runs on the UI
     * thread.
     */
    protected void scheduleRefresh() {
        modeAutoText.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!statusReceived)
                    syncDeviceStatus();
            }
        }, 1000);
    }

    /**
     * Builds each view the TextSwitcher swaps between: the small text appearance at five times its
     * size, with 20 px of left and bottom padding.
     */
    @Override
    public View makeView() {
        TextView t = new TextView(this);
        t.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        t.setTextColor(getResources().getColor(R.color.default_image_text));
        t.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Small);
        // getTextSize returns pixels, so COMPLEX_UNIT_PX multiplies it without scaling it a second
        // time.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, t.getTextSize() * 5);
        t.setPadding(20, 0, 0, 20);
        t.setTextColor(getResources().getColor(R.color.default_image_text));
        return t;
    }

    /**
     * Its queue is emptied in onDestroy.
     */
    private Handler handler = new Handler();

    /**
     * Each return to the screen asks for a full status sync and refreshes the clock button.
     */
    @Override
    protected void onResume() {
        super.onResume();

        syncDeviceStatus();
        refreshTimerState();
    }

    /**
     * Undoes onCreate's listener registration and service start, so the app no longer holds this
     * listener after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        getApp().removeStatusListener(this);
        ChangeBackgroundService.stop(this);
        handler.removeCallbacksAndMessages(null); // delete all runnable in queue
    }

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            syncDeviceStatus();
            handler.postDelayed(this, 6*1000);
        }
    };

    /**
     * Runs only on the first day of the month. It asks for turn-off notices for the selected
     * device, examines at most the first one, and shows it as a dialog if its mac still matches
     * the selection.
     */
    protected void showMonthlyNotice() {
        Calendar calendar = Calendar.getInstance();
        int date = calendar.get(Calendar.DATE);

        if (date != 1) return;
        final WebGetRequest getRequest = new WebGetRequest("/notification/query/turnoff?mac=" + selectedAircon.getMac(), new Response.Listener<String>() {
            @Override
            public void onResponse(final String s) {
                try {
                    final JSONObject jsonObject = new JSONObject(s);
                    final int result = jsonObject.getInt("result");
                    if (result != 0) {
                        return;
                    }
                    final JSONArray jsonArray = jsonObject.getJSONArray("attachment");
                    // i < 1 caps the loop at the first element; an empty attachment shows nothing.
                    for (int i = 0; i < 1 && i < jsonArray.length(); i++) {
                        final JSONObject notice = jsonArray.getJSONObject(i);
                        final String mac = AppUtils.optString(notice, "mac");
                        if (mac.equals(selectedAircon.getMac())) {
                            SmarterUseDialog.showDialog(getFragmentManager(), notice);
                        }
                    }
                } catch (JSONException e) {
                    Logger.logError("/notification/query/turnoff error::" + s);
                }
            }
        }, this);
        getApp().addRequest(getRequest);
    }

    /**
     * With both spinners on placeholders, the clock button is cleared without a request. Otherwise
     * the query carries both the device mac and the group id, and when result is 0 the button
     * follows the boolean attachment.
     */
    private void refreshTimerState() {
        if(selectedAircon.equals(DEVICE_PLACEHOLDER) && selectedGroup.equals(BaseActivity.GROUP_PLACEHOLDER)) {
            clockButton.setActivated(false);
            return;
        }
        WebGetRequest webGetRequest = new WebGetRequest("/schedule/isHasTimer?mac=" + selectedAircon.getMac() + "&groupId=" + selectedGroup.getId(), new Response.Listener<String>() {
            @Override
            public void onResponse(final String s) {
                try {
                    final JSONObject jsonObject = new JSONObject(s);
                    final int result = jsonObject.getInt("result");
                    if (result != 0) {
                        return;
                    }
                    clockButton.setActivated(jsonObject.getBoolean("attachment"));
                } catch (JSONException e) {
                    Logger.logErrorWithTrace("syncHasTimer, error: " + s, e);
                }
            }
        }, this);
        getApp().addRequest(webGetRequest);
    }


    /**
     * Time of the last selection handled in full; both spinners share it for the 200 ms debounce.
     */
    private long lastSwitchTime = 0L;

    /**
     * Hides both labels when nothing is chosen; a chosen device takes precedence over a group.
     */
    private void updateIndicator() {
        if(selectedAircon.equals(DEVICE_PLACEHOLDER) && selectedGroup.equals(BaseActivity.GROUP_PLACEHOLDER)) {
            indicatorTypeText.setVisibility(View.GONE);
            indicatorNameText.setVisibility(View.GONE);
        }
        else if(!selectedAircon.equals(DEVICE_PLACEHOLDER)) {
            indicatorTypeText.setVisibility(View.VISIBLE);
            indicatorNameText.setVisibility(View.VISIBLE);
            indicatorTypeText.setText(R.string.single_aircon_);
            indicatorNameText.setText(selectedAircon.getName());
        }
        else {
            indicatorTypeText.setVisibility(View.VISIBLE);
            indicatorNameText.setVisibility(View.VISIBLE);
            indicatorTypeText.setText(R.string.groups_);
            indicatorNameText.setText(selectedGroup.getName());
        }
    }


    /**
     * The order matters here: the placeholders are named before the adapters show them, and the
     * switcher gets its factory before any setText. The status listener is registered here and
     * removed in onDestroy.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gestureDetector = new GestureDetectorCompat(this, gestureListener);

        // The placeholders are shared objects, so renaming them here changes the name for every
        // reference to them.
        BaseActivity.GROUP_PLACEHOLDER.setName(getString(R.string.groups));
        DEVICE_PLACEHOLDER.setName(getString(R.string.single_aircon));

        setContentView(R.layout.activity_home_page);
        clockButton = findView(R.id.clock, ImageButton.class);

        indicatorTypeText = findView(R.id.indicator_type, TextView.class);
        indicatorNameText = findView(R.id.indicator_name, TextView.class);

        airconSpinner = findView(R.id.spinner_air_cons, Spinner.class);
        groupSpinner = findView(R.id.spinner_groups, Spinner.class);

        houseTempText = findView(R.id.temp_house, TextView.class);
        outsideTempText = findView(R.id.temp_outside, TextView.class);

        bigButton = findView(R.id.big_button, ImageButton.class);
        bigButtonText = findView(R.id.big_button_text, TextSwitcher.class);
        bigButtonText.setFactory(this);

        airconAdapter = new ArrayAdapter<DeviceInfo>(this, R.layout.custom_spinner_item);
        airconAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupAdapter = new ArrayAdapter<Preset>(this, R.layout.custom_spinner_item);
        groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        airconSpinner.setAdapter(airconAdapter);
        groupSpinner.setAdapter(groupAdapter);
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selection and its saved id are recorded before the debounce, so even a
                // skipped call leaves selectedGroup and the stored gid current.
                selectedGroup = groupAdapter.getItem(position);
                AppUtils.saveGid(HomePageActivity.this.selectedGroup.getId());
                updateIndicator();
                // ignore selections that follow each other within 200 ms
                if (System.currentTimeMillis() - lastSwitchTime < 200) {
                    return;
                }
                Logger.logInfo("group selected::pos::" + position);
                lastSwitchTime = System.currentTimeMillis();
                // Picking a real group moves the device spinner back to its placeholder, so a
                // device and a group are not both chosen.
                if (airconSpinner.getSelectedItemPosition() != 0 && position > 0) {
                    airconSpinner.setSelection(0);
                }

                refreshTimerState();
                // Seeds groupTargetTemp from the group so plus and minus step from its stored
                // target.
                groupTargetTemp = selectedGroup.getTgtTemp();
                updateGroupView();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        airconSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DeviceInfo device = airconAdapter.getItem(position);
                selectedAircon = device;
                // As with groups, the selection and saved mac are recorded even when the debounce
                // skips the rest.
                AppUtils.saveMac(HomePageActivity.this.selectedAircon.getMac());
                updateIndicator();
                // ignore selections that follow each other within 200 ms
                if (System.currentTimeMillis() - lastSwitchTime < 200) {
                    return;
                }
                Logger.logInfo("aircon selected::pos::" + position);
                lastSwitchTime = System.currentTimeMillis();
                if(groupSpinner.getSelectedItemPosition() != 0 && position > 0) {
                    groupSpinner.setSelection(0);
                }

                refreshTimerState();
                // Cleared before syncing so the previous device's controls do not linger;
                // syncDevice then paints from the cache if an entry exists.
                resetDisplay();
                if (device.equals(DEVICE_PLACEHOLDER)) {
                    if (selectedGroup.equals(BaseActivity.GROUP_PLACEHOLDER))
                        resetDisplay();
                } else {
                    syncDevice(device);
                    showOutsideTemp(device.getMac());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        fanSmallButton = findView(R.id.fan_small, ImageButton.class);
        fanMediumButton = findView(R.id.fan_medium, ImageButton.class);
        fanLargeButton = findView(R.id.fan_large, ImageButton.class);
        fanAutoButton = findView(R.id.fan_auto, ImageButton.class);

        modeHeatingButton = findView(R.id.mode_heating, ImageButton.class);
        modeCoolingButton = findView(R.id.mode_cooling, ImageButton.class);
        modeFanButton = findView(R.id.mode_fan, ImageButton.class);
        modeDryButton = findView(R.id.mode_dry, ImageButton.class);
        modeAutoButton = findView(R.id.mode_auto, ImageButton.class);

        modeHeatingText = findView(R.id.mode_heating_text, TextView.class);
        modeCoolingText = findView(R.id.mode_cooling_text, TextView.class);
        modeFanText = findView(R.id.mode_fan_text, TextView.class);
        modeDryText = findView(R.id.mode_dry_text, TextView.class);
        modeAutoText = findView(R.id.mode_auto_text, TextView.class);

        // Loader ids 1 and 2 are the device list and the group list, handled in the callbacks
        // below.
        getLoaderManager().initLoader(1, null, HomePageActivity.this);
        getLoaderManager().initLoader(2, null, HomePageActivity.this);

        getApp().addStatusListener(this);

        ChangeBackgroundService.start(this);

        showMonthlyNotice();
    }

    /**
     * Rebuilds the adapter with the placeholder at position 0, then searches from position 1 for
     * the saved mac or gid. A match is selected 500 ms later through a posted call, and the
     * spinner listener then loads its display; with no match nothing is selected.
     */
    @Override
    public void onLoadFinished(Loader loader, Object o) {
        switch (loader.getId()) {
            case 1:
                airconAdapter.clear();
                airconAdapter.add(DEVICE_PLACEHOLDER);
                // Unchecked cast: the loader's result is taken as a collection of DeviceInfo.
                airconAdapter.addAll((Collection<DeviceInfo>) o);

                // Starting at 1 skips the placeholder, and break stops at the first match, so only
                // one selection is posted.
                for (int i = 1; i < airconAdapter.getCount(); i++) {
                    if (airconAdapter.getItem(i).getMac().equals(AppUtils.getMac())) {
                        final int pos = i;
                        airconSpinner.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                airconSpinner.setSelection(pos);
                            }
                        }, 500);
                        break;
                    }
                }
                break;
            case 2:
                groupAdapter.clear();
                groupAdapter.add(BaseActivity.GROUP_PLACEHOLDER);
                groupAdapter.addAll((Collection<Preset>) o);
                for (int i = 1; i < groupAdapter.getCount(); i++) {
                    if (groupAdapter.getItem(i).getId() == AppUtils.getGid()) {
                        final int pos = i;
                        groupSpinner.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                groupSpinner.setSelection(pos);
                            }
                        }, 500);
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Leaves only the placeholder, so each spinner still has a position 0.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        switch (loader.getId()) {
            case 1:
                airconAdapter.clear();
                airconAdapter.add(DEVICE_PLACEHOLDER);
                break;
            case 2:
                groupAdapter.clear();
                groupAdapter.add(BaseActivity.GROUP_PLACEHOLDER);
                break;
        }
    }

    /**
     * Any id other than 1 or 2 gets null.
     */
    @Override
    public Loader onCreateLoader(final int i, final Bundle bundle) {
        switch (i) {
            case 1:
                return new DevicesLoader(this, null);
            case 2:
                return new GroupLoader(this);
        }
        return null;
    }


    /**
     * Four swipe directions picked from an angle in degrees, where 0 points right and 90 points
     * up.
     */
    public enum SwipeDirection {
        up, down, left, right;

        /**
         * The ranges are half-open: 45 counts as up, 135 falls through to left, and 315 is right.
         * Anything none of the three tests match, including 135 to 225, is left.
         */
        public static SwipeDirection fromAngle(double angle) {
            if(inRange(angle, 45, 135))
                return up;
            else if(inRange(angle, 0, 45) || inRange(angle, 315, 360))
                return right;
            else if(inRange(angle, 225, 315))
                return down;
            else
                return left;
        }

        private static boolean inRange(double angle, float init, float end) {
            return (angle >= init) && (angle < end);
        }
    }

    /**
     * Turns a fling into a direction from its start and end points. Only down does anything.
     */
    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        public SwipeDirection detectDirection(float downX, float downY, float upX, float upY) {
            double angle = computeAngle(downX, downY, upX, upY);
            return SwipeDirection.fromAngle(angle);
        }

        // Returning false leaves the fling unconsumed. Only a downward swipe has an effect, which
        // hides the system bars.
        public boolean onSwipe(SwipeDirection swipeDirection) {
            Logger.logInfo("swipe = " + swipeDirection.name());
            if(swipeDirection == SwipeDirection.down) {
                Logger.logInfo("try to hide virtual input according down gesture..");
                applyImmersiveMode();
            }

            return false;
        }

        // angle of the swipe in degrees, 0 pointing right and counting counter-clockwise
        public double computeAngle(float downX, float downY, float upX, float upY) {
            // Screen y grows downward, so downY - upY is positive for an upward swipe.
            double deltaY = downY - upY;
            double deltaX = upX - downX;
            // atan2 gives -180 to 180 degrees, and adding 180 twice then taking modulo 360 maps
            // that onto 0 to 360. A straight upward swipe gives 90 from atan2, then 270, 450, and
            // 90 after modulo, which fromAngle calls up. A leftward swipe ends at 180 and falls to
            // left.
            double angle = Math.atan2(deltaY, deltaX) + Math.PI;
            return (angle * 180 / Math.PI + 180) % 360;
        }

        // e1 is the down event and e2 the event that ended the fling; onSwipe's result is
        // returned, and it is false in every case.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return onSwipe(detectDirection(e1.getX(), e1.getY(), e2.getX(), e2.getY()));
        }

    };
}
