/*
 * Drives the add-unit flow against the shared test server: the management screen's Add button, the
 * scan dialog with its router fields, the edit screen that names each found unit, and the QR
 * capture screen that fills in a serial number. The helpers fake a Wi-Fi connection with a fixed
 * SSID and BSSID, open the scan dialog, make unique MAC strings and draw QR pictures to temporary
 * files. Two system properties are set for tests and cleared after each one, so a value set by one
 * test never reaches the next.
 */
package com.pelromex.startouch.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelromex.startouch.app.activity.AirConEditActivity;
import com.pelromex.startouch.app.activity.AirConMgmtSortableActivity;
import com.pelromex.startouch.app.device.DeviceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public class AddUnitTest extends AppTest {
    /**
     * Reported as the router's BSSID by wifi(); the first test expects the server to store it as
     * each unit's remark.
     */
    private static final String BSSID = "11:22:33:44:55:66";

    @Before
    public void fastSetUp() {
        // Set before every test and cleared again in restore(), so it never outlives this class's
        // tests.
        System.setProperty("esptouch.timeout", "1500");
    }

    @After
    public void restore() {
        System.clearProperty("esptouch.timeout");
        // Cleared after every test, including tests that never set it; clearing an unset property
        // does nothing.
        System.clearProperty("capture.image");
    }

    @Test
    public void setUpRegistersFoundUnits() {
        String user = newAccount();
        String first = newMac();
        String second = newMac();
        // Both units are waiting on the server before setup starts, so the single submit has two
        // units to find.
        server.addWaitingUnit(first);
        server.addWaitingUnit(second);
        signIn(user);
        wifi(true);
        AirConMgmtSortableActivity screen = open(AirConMgmtSortableActivity.class);
        DialogFragment scan = scanDialog(screen);
        // The SSID field starts filled from the connection info that wifi(true) put in place.
        assertEquals("Home", ((EditText) view(scan, R.id.router_ssid)).getText().toString());
        ((EditText) view(scan, R.id.router_password)).setText("router-pw");
        view(scan, R.id.submit_btn).performClick();
        Intent next = nextScreen();
        // The scan dialog must be gone once the next screen has started.
        assertNull(dialog(screen, "ScanAirConDialog"));
        AirConEditActivity edit = open(AirConEditActivity.class, next);
        EditText mac = edit.findViewById(R.id.mac);
        List<String> saved = new ArrayList<>();
        // Each pass saves the unit the edit screen shows; the screen then either shows another MAC
        // or finishes. If neither happens, waitFor fails after 15 seconds, so the loop cannot spin
        // forever. With two waiting units it runs twice, and the second Save finishes the screen.
        while (!edit.isFinishing()) {
            String shown = mac.getText().toString();
            ((EditText) edit.findViewById(R.id.serial_number)).setText("SN-" + shown);
            ((EditText) edit.findViewById(R.id.aircon_name_et)).setText("Unit " + shown);
            click(edit, "Save");
            // The captured text is compared with the field's live text, so any different MAC ends
            // the wait.
            waitFor("the next unit", () -> edit.isFinishing() || !mac.getText().toString().equals(shown));
            saved.add(shown);
        }
        // containsAll rather than equality, so the order in which the units were found does not
        // matter.
        assertTrue(saved.containsAll(List.of(first, second)));
        for (String unit : List.of(first, second)) {
            JsonObject info = server.unitInfo(unit);
            assertEquals(user, info.get("owner").getAsString());
            assertEquals("Unit " + unit, info.get("name").getAsString());
            assertEquals("Home", info.get("ssid").getAsString());
            assertEquals(BSSID, info.get("remark").getAsString());
            // The cloud address can arrive after the other fields, so it is polled rather than
            // read once.
            waitFor("the unit's cloud address", () -> !server.unitInfo(unit).get("cloudEndpoint").getAsString().isEmpty());
        }
        // Hands the edit screen's result code back to the list screen, as the system would when
        // the edit screen closes.
        shadowOf(screen).receiveResult(next, shadowOf(edit).getResultCode(), null);
        ListView list = screen.findViewById(R.id.device_list_view);
        // The list needs one row per saved unit, and its first row must show a name typed here,
        // which shows it reloaded from the server.
        waitFor("the saved names", () -> list.getChildCount() == saved.size()
                && ((TextView) list.getChildAt(0).findViewById(R.id.aircon_name)).getText().toString().startsWith("Unit "));
    }

    @Test
    public void missingPasswordStartsNoSetUp() {
        String unit = newMac();
        server.addWaitingUnit(unit);
        signIn(newAccount());
        wifi(true);
        DialogFragment scan = scanDialog(open(AirConMgmtSortableActivity.class));
        EditText password = (EditText) view(scan, R.id.router_password);
        view(scan, R.id.submit_btn).performClick();
        // An empty password keeps focus on that field instead of starting setup.
        assertTrue(password.hasFocus());
        // Two seconds give any background work time to reach the server; the unit still waiting
        // and no started screen show that nothing began.
        idle(2000);
        assertTrue(server.unitInfo(unit).get("waiting").getAsBoolean());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void deniedLocationIsAskedForAgain() {
        signIn(newAccount());
        wifi(true);
        Application app = RuntimeEnvironment.getApplication();
        // Denied after wifi(true), because wifi() grants this permission and would undo an earlier
        // denial.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the rationale flag set, Add must ask for the permission again rather than give up.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        AirConMgmtSortableActivity screen = open(AirConMgmtSortableActivity.class);
        click(screen, "Add");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void wifiOffShowsMessage() {
        signIn(newAccount());
        // wifi(false) changes only the enabled flag; the connection and network state match the
        // other tests, so this test differs from them only in that flag.
        wifi(false);
        AirConMgmtSortableActivity screen = open(AirConMgmtSortableActivity.class);
        click(screen, "Add");
        assertEquals(text(R.string.please_enable_wifi), toast());
        assertNull(dialog(screen, "ScanAirConDialog"));
    }

    @Test
    public void serialNumberIsReadFromQrCode() throws Exception {
        // restore() clears this property after the test, so later tests start without it.
        System.setProperty("capture.image", qrPicture("SN-QR-0042").getPath());
        // The edit screen gets one unit, with an empty first field, a fresh MAC and a loopback
        // address, as its devices extra.
        ArrayList<DeviceInfo> units = new ArrayList<>(List.of(DeviceInfo.create("", newMac(), "127.0.0.1")));
        AirConEditActivity edit = open(AirConEditActivity.class, new Intent().putParcelableArrayListExtra("devices", units));
        click(edit, "Scan QR");
        // The QR button must start the capture screen for a result; this intent is reused both to
        // build that screen and to return its result.
        Intent scan = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        Activity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // The capture screen's result code and intent go back to the edit screen as if the system
        // delivered them.
        shadowOf(edit).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals("SN-QR-0042", ((EditText) edit.findViewById(R.id.serial_number)).getText().toString());
        // Once the serial is filled in, focus moves on to the manufacturer field.
        assertTrue(edit.findViewById(R.id.manufacturer).hasFocus());
    }

    private static String newMac() {
        // CCDD plus eight hex digits from the low 31 bits of System.nanoTime(); the mask keeps the
        // int between 0 and 0x7FFFFFFF, so %08X gives exactly eight digits. For example, low bits
        // 0x1A2B3C4D give CCDD1A2B3C4D.
        return String.format("CCDD%08X", (int) (System.nanoTime() & 0x7FFFFFFF));
    }

    private static void wifi(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        // Location permission is granted in both states; a test that needs it denied must deny it
        // after this call.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(on);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID(BSSID);
        shadowOf(wifi).setConnectionInfo(info);
        // Scan results are an empty list, so no nearby networks are reported.
        shadowOf(wifi).setScanResults(new ArrayList<>());
        // The network info reports a connected Wi-Fi link whatever the value of on.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    private static DialogFragment scanDialog(AirConMgmtSortableActivity screen) {
        click(screen, "Add");
        DialogFragment scan = dialog(screen, "ScanAirConDialog");
        // Fails the test at once if Add did not show a dialog under this tag.
        assertNotNull(scan);
        return scan;
    }

    private static File qrPicture(String content) throws Exception {
        // The 200 by 200 matrix matches the bitmap below one to one, so each pixel copies one
        // matrix cell.
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                // Set cells become black and all others white.
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File file = File.createTempFile("unit-qr", ".png");
        // Deleted when the JVM exits, so repeated runs leave no pictures behind.
        file.deleteOnExit();
        // Try-with-resources closes the stream before the path is returned, so the PNG is fully
        // written by then.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
