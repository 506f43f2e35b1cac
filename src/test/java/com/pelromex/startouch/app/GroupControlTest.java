/*
 * Controls a group of two units from the home screen while a third unit of the same account stays
 * outside it. chooseGroup creates the group on the server, opens the home screen and passes
 * position 1 for the groups spinner; each test then presses buttons and checks unit status on the
 * server.
 */
package com.pelromex.startouch.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class GroupControlTest extends HomePageTest {
    private String living, bedroom, kitchen;
    private long groupId;

    private void chooseGroup() {
        String user = newAccount();
        living = newUnit(user, "Living");
        bedroom = newUnit(user, "Bedroom");
        kitchen = newUnit(user, "Kitchen");
        signIn(user);
        // The group holds living and bedroom, joined with |, and the reply's attachment is kept as
        // the group id for later calls.
        groupId = send("/group/device", "groupName", "Upstairs", "macs", living + "|" + bedroom).get("attachment").getAsLong();
        openHome(user);
        choose(R.id.spinner_groups, 1);
    }

    /** Presses a button and waits until both member units have taken the change. */
    private void pressForGroup(String label, String key, int value) {
        // The press is checked on the first member, then the second member is awaited.
        press(label, living, key, value);
        waitStatus(bedroom, key, value);
    }

    @Test
    public void buttonsControlTheGroupsUnits() {
        chooseGroup();
        pressForGroup("Power", "onoff", 85);
        pressForGroup("+", "tgtTemp", 25);
        pressForGroup("Auto", "mode", 0x33);
        pressForGroup("Fan low", "fan", 1);
        assertEquals("25°", shown(R.id.big_button_text));
        assertTrue(lit(R.id.mode_auto) && lit(R.id.fan_small));
        // The kitchen unit is outside the group and keeps its own value.
        assertEquals(170, status(kitchen, "onoff"));
        pressForGroup("Power", "onoff", 170);
    }

    @Test
    public void outOfRangeKeepsTheGroupsTarget() {
        chooseGroup();
        // Limits the group's setpoint to 20 through 24 before + is pressed.
        send("/setpoint", "groupId", String.valueOf(groupId), "minPoint", "20", "maxPoint", "24");
        click(home, "+");
        idle(1000);
        // the target goes back to 24, so one step down asks for 23
        pressForGroup("-", "tgtTemp", 23);
    }

    @Test
    public void offlineMemberStillCountsAsDone() {
        chooseGroup();
        // With the bedroom member offline, the press must still go through without the
        // operation_failure toast.
        server.setOffline(bedroom, true);
        click(home, "Power");
        waitStatus(living, "onoff", 85);
        waitFor("the group shown on", () -> home.findViewById(R.id.big_button_text).getVisibility() == View.VISIBLE);
        assertTrue(lit(R.id.mode_cooling));
        assertNotEquals(text(R.string.operation_failure), toast());
    }
}
