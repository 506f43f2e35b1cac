/*
 * Robolectric tests of controlling one air-conditioning unit from the home page: each button's
 * request, the mode shown against the mode sent, the 16 to 32 target limits, the unit's own status
 * replacing a requested value, and the offline answer. chooseUnit() registers a unit, can switch
 * it on through the test server, opens home, selects the unit in the spinner and waits for its
 * first status. It stores the unit's mac in the field that the later steps read. press() takes a
 * button label, the unit, a status field and the value the test expects in that field.
 */
package com.pelromex.startouch.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class UnitControlTest extends HomePageTest {
    /**
     * Set by chooseUnit(), which every test calls first.
     */
    private String mac;

    private void chooseUnit(boolean on) {
        String user = newAccount();
        mac = newUnit(user, "Living");
        signIn(user);
        if (on) {
            send("/dev/switchHvac/" + mac + "?on=true");
        }
        openHome(user);
        choose(R.id.spinner_air_cons, 1);
        // Waiting for 26° makes sure the selected unit's status has arrived before any button is
        // pressed.
        waitFor("the status", () -> shown(R.id.temp_house).equals("26°"));
    }

    @Test
    public void buttonsControlTheUnit() {
        chooseUnit(false);
        // Each press below moves the target by one degree: + gives 25, then - gives 24 and 23, so
        // the unit starts at 24.
        press("Power", mac, "onoff", 85);
        assertTrue(lit(R.id.mode_cooling) && lit(R.id.fan_auto));
        assertEquals(R.drawable.temp_22_27, image(R.id.big_button));
        press("+", mac, "tgtTemp", 25);
        press("-", mac, "tgtTemp", 24);
        press("-", mac, "tgtTemp", 23);
        press("Heat", mac, "mode", 0x22);
        press("Fan high", mac, "fan", 3);
        assertEquals("23°", shown(R.id.big_button_text));
        assertTrue(lit(R.id.mode_heating) && lit(R.id.fan_large));
        assertFalse(lit(R.id.mode_cooling) || lit(R.id.fan_auto));
        press("Power", mac, "onoff", 170);
        assertEquals(R.drawable.temp_power_off_bg, image(R.id.big_button));
    }

    @Test
    public void modeShownIsModeSent() {
        chooseUnit(true);
        // Parallel arrays: label i must send codes[i], and afterwards only buttons[i] may be lit;
        // the label is the assertion message, so a failure names the mode.
        String[] labels = {"Heat", "Fan", "Dry", "Auto", "Cool"};
        int[] codes = {0x22, 0x44, 0x55, 0x33, 0x11};
        int[] buttons = {R.id.mode_heating, R.id.mode_fan, R.id.mode_dry, R.id.mode_auto, R.id.mode_cooling};
        for (int i = 0; i < labels.length; i++) {
            press(labels[i], mac, "mode", codes[i]);
            for (int button : buttons) {
                assertEquals(labels[i], button == buttons[i], lit(button));
            }
        }
    }

    @Test
    public void temperatureStopsAt16And32() {
        chooseUnit(true);
        // moveTo puts the target on each limit; at 16 another - and at 32 another + must send
        // nothing.
        moveTo(16);
        assertNoRequest("-");
        moveTo(32);
        assertNoRequest("+");
    }

    /** While the unit is offline every request is answered "offline", so silence means none was sent. */
    private void assertNoRequest(String button) {
        server.setOffline(mac, true);
        waitFor("the offline image", () -> image(R.id.big_button) == R.drawable.temp_device_offline);
        // Reset so the check below sees no toast from earlier steps; the expected "null" is taken
        // to mean that no toast was shown, while an answered request would have shown the offline
        // message.
        ShadowToast.reset();
        click(home, button);
        idle(500);
        assertEquals("null", toast());
        server.setOffline(mac, false);
    }

    /** The server moves the unit's target into a narrowed set-point range and pushes it. */
    private void moveTo(int target) {
        // A range of one value forces the target onto it; the second call restores 16 to 32 so the
        // range no longer blocks the next press.
        send("/setpoint", "mac", mac, "minPoint", String.valueOf(target), "maxPoint", String.valueOf(target));
        send("/setpoint", "mac", mac, "minPoint", "16", "maxPoint", "32");
        waitFor("the pushed target", () -> shown(R.id.big_button_text).equals(target + "°"));
    }

    @Test
    public void outOfRangeShowsTheUnitsOwnStatus() {
        chooseUnit(true);
        // With the range 20 to 24 and the target at 24, + asks for 25, but the status in the
        // answer keeps the stored target at 24, and the next - still gives 23.
        send("/setpoint", "mac", mac, "minPoint", "20", "maxPoint", "24");
        click(home, "+");
        // the unit's status in the answer replaces the 25 the app asked for
        StarTouchApplication app = (StarTouchApplication) home.getApplication();
        waitFor("the unit's status", () -> app.deviceStatusMap.get(mac).getTgtTemp() == 24);
        assertEquals("24°", shown(R.id.big_button_text));
        press("-", mac, "tgtTemp", 23);
    }

    @Test
    public void offlineUnitAnswersOffline() {
        chooseUnit(true);
        // Both + and Power are answered with the offline message; once back online the unit still
        // has target 24 and onoff 85, so neither request changed it.
        server.setOffline(mac, true);
        waitFor("the offline image", () -> image(R.id.big_button) == R.drawable.temp_device_offline);
        click(home, "+");
        waitFor("the offline message", () -> toast().equals(text(R.string.device_offline)));
        ShadowToast.reset();
        click(home, "Power");
        waitFor("the offline message", () -> toast().equals(text(R.string.device_offline)));
        server.setOffline(mac, false);
        assertEquals(24, status(mac, "tgtTemp"));
        assertEquals(85, status(mac, "onoff"));
    }
}
