/*
 * Sends a router's SSID and password to devices through an EsptouchTask and reports the devices
 * that answer. The dialog prefills the SSID from the current Wi-Fi connection. Pressing submit
 * stores the SSID, starts a ConfigTask that runs the EsptouchTask off the main thread, and starts
 * a progress thread that posts ticks to a main-looper handler for about 90 seconds. When the task
 * finishes, its results become DeviceInfo objects handed to the listener. Views and apHelper are
 * fields filled in onCreateDialog, which must run before onResume or submit use them.
 */
package com.pelromex.startouch.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.ApHelper;
import com.pelromex.startouch.app.device.DeviceInfo;
import com.pelromex.startouch.app.h.AppUtils;
import com.pelromex.startouch.app.h.NetworkHelper;
import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class ScanAirConDialog extends DialogFragment {

    public static final Pattern DEVICE_PATTERN = Pattern
            .compile("^I'm\\s*(\\w+)\\.\\s*((\\p{XDigit}{2}:?){5}\\p{XDigit}{2})\\s*((\\d{1,3}\\.){3}\\d{1,3})");
    EditText ssidInput;
    EditText passwordInput;
    TextView progressText;

    private ConfigTask configTask;
    Set<DeviceInfo> foundDevices = new HashSet<DeviceInfo>();
    private ScanResultListener listener;

    private Thread searchThread = null;
    /**
     * Set by the cancellation message when the search or retry thread is still running.
     */
    private boolean cancelRequested;
    private Thread retryThread = null;
    /**
     * Bound to the main looper so the progress thread's messages update views on the UI thread: 4
     * advances the bar, 3 marks cancellation, 5 dismisses.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message m) {
            switch (m.what) {
                case 3:// CANCELLATION
                    if ((searchThread != null) && (searchThread.isAlive())) {
                        cancelRequested = true;
                    }
                    if ((retryThread != null) && (retryThread.isAlive())) {
                        cancelRequested = true;
                    }
                    break;
                case 5:// close the dialog
                    dismissAllowingStateLoss();
                    break;
                case 4:
                    progressBar.incrementProgressBy(2);
                    // Integer division rounds down before Math.round sees the value: with a max of
                    // 90 and progress 3, 300/90 gives 3, so the label reads "3/100".
                    String progressStr = String.format("%d/100", Math.round((progressBar.getProgress() * 100) / progressBar.getMax()));
                    progressText.setText(progressStr);
                    break;
            }
        }
    };
    ProgressBar progressBar;
    private ApHelper apHelper;
    View progressPanel;

    private Thread progressThread = null;

    /**
     * Runs configureDevices on a background thread and handleResults on the main thread when it
     * completes; the lock guards building espTouchTask.
     */
    private class ConfigTask extends AsyncTask<String, Object, List<IEsptouchResult>> {
        private final Object lock = new Object();

        private IEsptouchTask espTouchTask;

        @Override
        protected void onPreExecute() {
        }

        protected List<IEsptouchResult> configureDevices(String... params) {
            String apSsid;
            String apBssid;
            String apPassword;
            String taskResultCountStr;
            int taskResultCount = -1;

            synchronized (lock) {
                apSsid = apHelper.resolveSsid(params[0]);
                apBssid = params[1];
                apPassword = params[2];
                taskResultCountStr = params[3];
                taskResultCount = Integer.parseInt(taskResultCountStr);
                // The password slot in this log line is printed as empty brackets, with the value
                // left out.
                Log.d("ScanAirConDialog", "apSsid: [" + apSsid + "] apBssid: [" + apBssid
                        + "] apPassword: [" + "] taskResultCountStr: [" + taskResultCountStr
                        + "] taskResultCount: [" + taskResultCount + "]");
                espTouchTask = new EsptouchTask(apSsid, apBssid, apPassword, null,
                        getActivity());
                espTouchTask.setEsptouchListener(deviceListener);

            }

            // Runs outside the lock and returns only when the EsptouchTask hands back its result
            // list.
            return espTouchTask.executeForResults(taskResultCount);
        }

        public void cancelTask() {
            // cancel(true) may interrupt the background thread, and a cancelled AsyncTask skips
            // onPostExecute, so handleResults does not run for it.
            cancel(true);
            if (espTouchTask != null) {
                espTouchTask.interrupt();
            }

        }

        protected void handleResults(List<IEsptouchResult> result) {

            // An empty list leaves the listener uncalled; a non-empty list reaches a non-null
            // listener even if every entry is skipped below and the set is empty.
            if (!result.isEmpty()) {
                Set<DeviceInfo> deviceInfoSet = new HashSet<DeviceInfo>();
                for (IEsptouchResult esptouchResult : result) {
                    if (esptouchResult.getBssid() == null) {//device not found
                        Log.e("ScanAirConDialog", "bssid is null");
                    }
                    if (esptouchResult.getInetAddress() == null) {//device not found
                        Log.e("ScanAirConDialog", "InetAddress is null");
                    }

                    // Only results with both a BSSID and an address become devices, with an empty
                    // name, the uppercased BSSID ("18fe34a1b2c3" becomes "18FE34A1B2C3") and the
                    // host string.
                    if (esptouchResult.getInetAddress() != null && esptouchResult.getBssid() != null) {
                        Log.d("ScanAirConDialog", "found device: mac: [" + esptouchResult.getBssid()
                                + "] ip: [" + esptouchResult.getInetAddress().getHostAddress() + "]");
                        deviceInfoSet.add(DeviceInfo.create("", esptouchResult.getBssid()
                                        .toUpperCase(),
                                esptouchResult.getInetAddress().getHostAddress()));
                    }


                }
                if (listener != null) {
                    listener.onDevicesFound(deviceInfoSet);
                }

            }
            // The task is interrupted once results are handled, whether or not any device was
            // found.
            espTouchTask.interrupt();

        }

        @Override
        protected List<IEsptouchResult> doInBackground(String... params) {
            return configureDevices(params);
        }

        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {
            handleResults(result);
        }
    }

    /**
     * Called as each device is reported during the run, before the full list arrives; it only
     * logs.
     */
    private IEsptouchListener deviceListener = new IEsptouchListener() {

        @Override
        public void onEsptouchResultAdded(IEsptouchResult scanResult) {
            Log.i("ScanAirConDialog", "found module: bssid: " + scanResult.getBssid() + " hostaddr: ["
                    + scanResult.getInetAddress().getHostAddress() + "] CanonicalHostName: ["
                    + scanResult.getInetAddress().getCanonicalHostName() + "] [" + scanResult.getInetAddress().getHostName()
                    + "]");
        }
    };

    public static ScanAirConDialog newInstance(ScanResultListener listener) {
        ScanAirConDialog dialog = new ScanAirConDialog();
        dialog.listener = listener;
        return dialog;
    }

    public static void removeExisting(FragmentManager fm) {
        Fragment prev = fm.findFragmentByTag("ScanAirConDialog");
        if (prev != null) {
            fm.beginTransaction().remove(prev).commit();
        }
    }

    public static void showDialog(FragmentManager fm, ScanResultListener listener) {
        removeExisting(fm);
        ScanAirConDialog dialog = newInstance(listener);
        dialog.show(fm, "ScanAirConDialog");
    }

    /**
     * Returns the SSID only when the supplicant state is COMPLETED, otherwise an empty string; the
     * SSID may arrive wrapped in double quotes.
     */
    public String getCurrentSsid(Context context) {
        String ssid = "";
        final WifiManager wifiManager = (WifiManager) getActivity().getApplication()
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (SupplicantState.COMPLETED == connectionInfo.getSupplicantState()) {
            ssid = connectionInfo.getSSID();
        }
        return ssid;
    }

    /**
     * Sets the bar's max to 90 to match the 90-second run below, and builds the ticker thread on
     * the first call.
     */
    public void startProgress() {
        if (progressThread == null) {
            progressBar.setMax(90);
            progressThread = new Thread(new Runnable() {
                private int maxSeconds = 90;

                @Override
                public void run() {
                    try {
                        // 45 steps of two seconds, i going 0, 2, … 88, each posting message 4;
                        // from progress 1 the bar climbs by 2 and is held at its max of 90 on the
                        // last step, showing "100/100".
                        for (int i = 0; i < maxSeconds; i = i + 2) {
                            TimeUnit.SECONDS.sleep(2);
                            Message m = handler.obtainMessage(4);
                            m.sendToTarget();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();

                    }
                    // Message 3 goes out after the loop or after an interrupt, so the handler's
                    // cancellation check runs either way.
                    Message m = handler.obtainMessage(3);
                    m.sendToTarget();
                }
            });
        }
        progressThread.start();

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View dialogView = inflater.inflate(R.layout.dialog_scan_air_con, null);
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(dialogView);

        View closeBtn = dialogView.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });


        ssidInput = (EditText) dialogView.findViewById(R.id.router_ssid);
        String currentSsid = getCurrentSsid(getActivity().getApplicationContext());
        // Quotes are stripped so "\"HomeNet\"" becomes HomeNet; the NetworkHelper value below then
        // replaces it and gets the same treatment.
        if (currentSsid.contains("\"")) {
            currentSsid = currentSsid.replace("\"", "");
        }
        currentSsid = NetworkHelper.getConnectedWifiSsid(getActivity().getApplicationContext());
        if (currentSsid != null && currentSsid.contains("\"")) {
            currentSsid = currentSsid.replace("\"", "");

        }
        // A null or blank SSID leaves the field as the layout had it.
        if (currentSsid != null && !currentSsid.trim().equals("")) {
            ssidInput.setText(currentSsid);
        }
        passwordInput = (EditText) dialogView.findViewById(R.id.router_password);
        progressPanel = dialogView.findViewById(R.id.progress_panel);
        progressBar = (ProgressBar) dialogView.findViewById(R.id.progress_btn);
        // Max 30 and progress 1 are the idle values; startProgress sets the max to 90 once a scan
        // begins.
        progressBar.setMax(30);
        progressBar.setProgress(1);
        progressText = (TextView) dialogView.findViewById(R.id.progress_text);
        apHelper = new ApHelper(getActivity());
        final Button submitBtn = (Button) dialogView.findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(ssidInput.getText().toString())) {
                    ssidInput.requestFocus();
                    return;
                } else {
                    // The SSID is saved under "ssid" before the password is checked, so it is
                    // stored even when submit stops at an empty password.
                    AppUtils.getEditor().putString("ssid", ssidInput.getText().toString()).commit();
                }
                if (TextUtils.isEmpty(passwordInput.getText().toString())) {
                    passwordInput.requestFocus();
                    return;
                }
                String apBssid = apHelper.getBssid();
                String apPassword = passwordInput.getText().toString();
                // A task from an earlier press is cancelled and interrupted before the new one
                // starts.
                if (configTask != null) {
                    configTask.cancelTask();
                }
                configTask = new ConfigTask();
                Log.d("ScanAirConDialog","apSsid:["+ssidInput.getText().toString()+"] apBssid:["+apBssid+"] apPassword:[]");
                // Arguments are positional for configureDevices: SSID, BSSID from apHelper,
                // password, and the result count "0".
                configTask.execute(ssidInput.getText().toString(), apBssid, apPassword, "0");
                InputMethodManager imm = (InputMethodManager) submitBtn.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(submitBtn.getWindowToken(), 0);
                submitBtn.setVisibility(View.GONE);
                progressPanel.setVisibility(View.VISIBLE);
                startProgress();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateDialog and relies on the apHelper and ssidInput it created; it
        // overwrites the prefilled field with apHelper's SSID, or clears it when that is null.
        String connectedSSID = apHelper.getCurrentSsid();
        if (connectedSSID != null) {
            ssidInput.setText(connectedSSID);
        } else {
            ssidInput.setText("");
        }
    }


    public interface ScanResultListener {
        /**
         * Called on the main thread from handleResults with the set built from that run.
         */
        void onDevicesFound(Set<DeviceInfo> deviceInfoSet);
    }
}
