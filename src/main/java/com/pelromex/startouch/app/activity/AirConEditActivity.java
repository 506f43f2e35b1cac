/*
 * Edits a queue of discovered air-conditioner devices one at a time and saves each one to the
 * server. onCreate takes the device list from the intent and fills the form from the head of the
 * list. saveAirCon checks the form, copies the inputs into that head device and posts it. Each
 * successful save removes the head and refills the form with the next device, and when the list is
 * empty the activity finishes with RESULT_OK. Scanned barcode text goes into the serial-number
 * field.
 */
package com.pelromex.startouch.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Response;
import com.pelromex.startouch.app.BaseActivity;
import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.device.DeviceInfo;
import com.pelromex.startouch.app.network.JsonPostRequest;
import com.pelromex.startouch.app.h.AppUtils;
import com.pelromex.startouch.app.h.Logger;
import com.pelromex.startouch.app.h.Notifier;
import com.google.zxing.client.android.CaptureActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AirConEditActivity extends BaseActivity {
    private EditText airConNameInput;
    private EditText macInput;
    private Spinner modelSpinner;
    private EditText serialNumberInput;
    private EditText manufacturerInput;
    /**
     * Pending devices: index 0 is always the one shown in the form, and the list shrinks as saves
     * succeed.
     */
    private List<DeviceInfo> devices = null;

    /**
     * Copies the device's fields into the inputs. Focus goes to the serial number if the device
     * has none, otherwise to the manufacturer. The spinner entry whose text matches the model,
     * ignoring case, is selected; if no entry matches, the spinner keeps its current selection.
     */
    private void fillForm(DeviceInfo deviceInfo) {
        macInput.setText(deviceInfo.getMac());
        serialNumberInput.setText(deviceInfo.getSeriesNumber());
        manufacturerInput.setText(deviceInfo.getManufacturer());
        airConNameInput.setText(deviceInfo.getName());
        EditText focusInput;
        if (TextUtils.isEmpty(deviceInfo.getSeriesNumber())) {
            focusInput = serialNumberInput;
        } else {
            focusInput = manufacturerInput;
        }
        focusInput.requestFocus();
        String[] modelTypes = getResources().getStringArray(R.array.model_types);
        for (int i = 0; i < modelTypes.length; i++) {
            if (modelTypes[i].equalsIgnoreCase(deviceInfo.getModel())) {
                modelSpinner.setSelection(i);
                return;
            }
        }
    }

    /**
     * Puts the scanned text into the serial-number field and moves focus on to the manufacturer.
     */
    @Override
    protected void showBarcode(String result) {
        serialNumberInput.setText(result);
        manufacturerInput.requestFocus();
    }

    /**
     * Message results are routed through showBarcode, so their text also fills the serial number.
     */
    @Override
    protected void showMessage(String result) {
        showBarcode(result);
    }

    public void editClicked(View view) {
        serialNumberInput.requestFocus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppUtils.isS4() ? R.layout.activity_air_con_edit_s4 : R.layout.activity_air_con_edit);
        macInput = findView(R.id.mac, EditText.class);
        serialNumberInput = findView(R.id.serial_number, EditText.class);
        manufacturerInput = findView(R.id.manufacturer, EditText.class);
        airConNameInput = findView(R.id.aircon_name_et, EditText.class);
        modelSpinner = findView(R.id.spinner, Spinner.class);
        devices = getIntent().getParcelableArrayListExtra("devices");
        // With no devices there is nothing to edit, so the screen reports it and returns
        // RESULT_CANCELED at once.
        if (devices == null || devices.isEmpty()) {
            showMessageRes(R.string.empty_devices);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        fillForm(devices.get(0));
    }

    public void saveAirCon(View view) {
        // Guards against a click after the list has been emptied.
        if (devices.isEmpty()) {
            return;
        }
        DeviceInfo deviceInfo = devices.get(0);
        // Serial number and name are required; the first empty one receives focus and nothing is
        // sent.
        if (TextUtils.isEmpty(serialNumberInput.getText().toString())) {
            serialNumberInput.requestFocus();
        } else if (TextUtils.isEmpty(airConNameInput.getText().toString())) {
            airConNameInput.requestFocus();
        } else {
            deviceInfo.setSeriesNumber(serialNumberInput.getText().toString());
            deviceInfo.setManufacturer(manufacturerInput.getText().toString());
            deviceInfo.setModel(modelSpinner.getSelectedItem().toString());
            deviceInfo.setName(airConNameInput.getText().toString());
            String bssid = AppUtils.getWifiBssid();
            // The Wi-Fi BSSID goes in the ssid query parameter, or an empty string when it is
            // null; the body is the device's map as JSON.
            JsonPostRequest req = new JsonPostRequest(String.format("/dev/saveDevice?ssid=%s", bssid == null ? "" : bssid), new JSONObject(deviceInfo.toMap()), new Response.Listener<String>() {
                @Override
                public void onResponse(String str) {
                    try {
                        Log.d("saveModule", "save return: [" + str + "]");
                        // A plain "ok" reply, in any case, means success. Anything else is parsed
                        // as JSON with a returnCode: -71 means another account owns the module, 0
                        // is treated as success, and any other code is a save failure.
                        if (str == null || !str.equalsIgnoreCase("ok")) {
                            int returnCode = new JSONObject(str).getInt("returnCode");
                            String errorMessage;
                            if (returnCode == -71) {
                                errorMessage = AirConEditActivity.this.getString(R.string.error_module_owned_by_others);
                            } else if (returnCode == 0) {
                                Notifier.showToast(AirConEditActivity.this.getString(R.string.save_success), Toast.LENGTH_SHORT);
                                // On success the saved head is dropped; an empty list ends the
                                // activity with RESULT_OK, otherwise the form shows the next
                                // device.
                                if (!AirConEditActivity.this.devices.isEmpty()) {
                                    AirConEditActivity.this.devices.remove(0);
                                }
                                if (AirConEditActivity.this.devices.isEmpty()) {
                                    AirConEditActivity.this.setResult(RESULT_OK);
                                    AirConEditActivity.this.finish();
                                    return;
                                }
                                AirConEditActivity.this.fillForm(AirConEditActivity.this.devices.get(0));
                                return;
                            } else {
                                errorMessage = AirConEditActivity.this.getString(R.string.save_failure);
                            }
                            Notifier.showToast(errorMessage, Toast.LENGTH_SHORT);
                            return;
                        }
                        Notifier.showToast(AirConEditActivity.this.getString(R.string.save_success), Toast.LENGTH_SHORT);
                        if (!(AirConEditActivity.this.devices == null || AirConEditActivity.this.devices.isEmpty())) {
                            AirConEditActivity.this.devices.remove(0);
                        }
                        if (AirConEditActivity.this.devices.isEmpty()) {
                            AirConEditActivity.this.setResult(RESULT_OK);
                            AirConEditActivity.this.finish();
                            return;
                        }
                        AirConEditActivity.this.fillForm(AirConEditActivity.this.devices.get(0));
                    } catch (JSONException e) {
                        Logger.logError(str + " parse to json error!");
                        Notifier.showToast(AirConEditActivity.this.getString(R.string.save_failure), Toast.LENGTH_SHORT);
                    }
                }
            }, this);
            getApp().addRequest(req);
        }
    }

    public void scanQrCode(View view) {
        // Request code 2 identifies the barcode scanner result.
        startActivityForResult(new Intent(this, CaptureActivity.class), 2);
    }
}
