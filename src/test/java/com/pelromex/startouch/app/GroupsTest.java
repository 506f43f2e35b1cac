/*
 * Drives the group screens against the server: the list reached from the menu, the setup screen
 * for creating and editing a group, and deleting from the list through a confirm dialog. Each test
 * checks the server's stored groups as well as the screen. The helpers open the list from the
 * menu, wait for list rows to load, create a group through the setup screen, and find a unit's
 * check box by the name shown in its row.
 */
package com.pelromex.startouch.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelromex.startouch.app.activity.GroupMgmtActivity;
import com.pelromex.startouch.app.activity.GroupSetupActivity;
import com.pelromex.startouch.app.activity.MenuContentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class GroupsTest extends AppTest {

    @Test
    public void createdGroupIsSaved() {
        String user = newAccount();
        String living = newUnit(user, "Living");
        newUnit(user, "Bedroom");
        GroupMgmtActivity groups = groupScreen(user);
        click(groups, "Add group");
        Intent next = nextScreen();
        // The Add group button must start the setup screen.
        assertEquals(GroupSetupActivity.class.getName(), next.getComponent().getClassName());
        GroupSetupActivity setup = open(GroupSetupActivity.class, next);
        ((EditText) setup.findViewById(R.id.group_name)).setText("Downstairs");
        // Only Living is checked, so the saved group must hold exactly one MAC.
        box(setup, "Living").performClick();
        click(setup, "Save");
        waitFor("the screen to close", setup::isFinishing);
        JsonArray saved = server.groups(user);
        assertEquals(1, saved.size());
        assertEquals("Downstairs", saved.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(living, saved.get(0).getAsJsonObject().getAsJsonArray("macs").get(0).getAsString());
        assertEquals(1, saved.get(0).getAsJsonObject().getAsJsonArray("macs").size());
    }

    @Test
    public void editedGroupIsSaved() {
        String user = newAccount();
        newUnit(user, "Living");
        String bedroom = newUnit(user, "Bedroom");
        signIn(user);
        createGroup("Downstairs", "Living");
        ListView list = groupList(groupScreen(user));
        // Tapping the row opens setup for that group with its name and units already filled in.
        list.getChildAt(0).performClick();
        GroupSetupActivity setup = open(GroupSetupActivity.class, nextScreen());
        EditText name = setup.findViewById(R.id.group_name);
        assertEquals("Downstairs", name.getText().toString());
        // A checked unit shows as an activated box.
        assertTrue(box(setup, "Living").isActivated());
        assertFalse(box(setup, "Bedroom").isActivated());
        name.setText("Upstairs");
        // Clicking Living unchecks it and clicking Bedroom checks it, so the edited group holds
        // only Bedroom.
        box(setup, "Living").performClick();
        box(setup, "Bedroom").performClick();
        click(setup, "Save");
        waitFor("the screen to close", setup::isFinishing);
        JsonArray saved = server.groups(user);
        assertEquals(1, saved.size());
        JsonObject group = saved.get(0).getAsJsonObject();
        assertEquals("Upstairs", group.get("name").getAsString());
        assertEquals(1, group.getAsJsonArray("macs").size());
        assertEquals(bedroom, group.getAsJsonArray("macs").get(0).getAsString());
    }

    @Test
    public void deletedGroupLeavesList() {
        String user = newAccount();
        newUnit(user, "Living");
        signIn(user);
        createGroup("Downstairs", "Living");
        GroupMgmtActivity groups = groupScreen(user);
        ListView list = groupList(groups);
        list.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        view(dialog(groups, "DeleteGroupConfirmDialog"), R.id.submit_btn).performClick();
        waitFor("the row to go", () -> list.getChildCount() == 0);
        assertEquals(text(R.string.delete_success), toast());
        // After a confirmed delete the server keeps no group for the user.
        assertEquals(0, server.groups(user).size());
    }

    @Test
    public void deleteQuestionOutlivesRotation() {
        String user = newAccount();
        newUnit(user, "Living");
        signIn(user);
        createGroup("Downstairs", "Living");
        ActivityController<GroupMgmtActivity> groups = Robolectric.buildActivity(GroupMgmtActivity.class).setup();
        groupList(groups.get()).getChildAt(0).findViewById(R.id.btn_delete).performClick();
        // The confirm dialog must survive the screen being recreated and still name the group.
        DialogFragment ask = rotated(groups, "DeleteGroupConfirmDialog");
        // The message is group_delete_confirm_message with {0} replaced by Downstairs.
        assertEquals(text(R.string.group_delete_confirm_message).replace("{0}", "Downstairs"),
                ((TextView) view(ask, R.id.dialog_message)).getText().toString());
    }

    @Test
    public void groupGoneFromServerStaysListedWithFailure() {
        String user = newAccount();
        newUnit(user, "Living");
        signIn(user);
        createGroup("Downstairs", "Living");
        GroupMgmtActivity first = groupScreen(user);
        ListView list = groupList(first);
        // A second list screen deletes the group while the first still shows its row.
        GroupMgmtActivity second = open(GroupMgmtActivity.class);
        groupList(second).getChildAt(0).findViewById(R.id.btn_delete).performClick();
        view(dialog(second, "DeleteGroupConfirmDialog"), R.id.submit_btn).performClick();
        waitFor("the first delete", () -> server.groups(user).size() == 0);
        // The first screen's row is now stale; deleting it ends in the delete_failed toast and the
        // row stays.
        list.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        view(dialog(first, "DeleteGroupConfirmDialog"), R.id.submit_btn).performClick();
        waitFor("the failure", () -> toast().equals(text(R.string.delete_failed)));
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void groupWithoutNameOrUnitsIsNotSent() {
        String user = newAccount();
        newUnit(user, "Living");
        signIn(user);
        GroupSetupActivity setup = open(GroupSetupActivity.class);
        // Called only to wait for the Living row to load; the box is left unchecked.
        box(setup, "Living");
        EditText name = setup.findViewById(R.id.group_name);
        name.setText("  ");
        // Moves focus off the name so the later hasFocus check shows that Save put it back.
        setup.findViewById(R.id.device_list_view).requestFocus();
        assertFalse(name.hasFocus());
        click(setup, "Save");
        // A blank name is refused and focus returns to the name field.
        assertTrue(name.hasFocus());
        name.setText("Downstairs");
        click(setup, "Save");
        // With a name but no unit checked, Save shows the please_select_devices toast.
        assertEquals(text(R.string.please_select_devices), toast());
        idle(500);
        // Half a second gives any request time to land; the server must still have no group and
        // the screen stays open.
        assertEquals(0, server.groups(user).size());
        assertFalse(setup.isFinishing());
    }

    @Test
    public void takenGroupNameIsRefused() {
        String user = newAccount();
        newUnit(user, "Living");
        signIn(user);
        createGroup("Downstairs", "Living");
        GroupSetupActivity setup = open(GroupSetupActivity.class);
        EditText name = setup.findViewById(R.id.group_name);
        name.setText("Downstairs");
        box(setup, "Living").performClick();
        // The same focus move as above, so focus on the name after the refusal comes from Save.
        setup.findViewById(R.id.device_list_view).requestFocus();
        assertFalse(name.hasFocus());
        click(setup, "Save");
        waitFor("the refusal", () -> toast().equals(text(R.string.group_name_exists)));
        assertTrue(name.hasFocus());
        assertFalse(setup.isFinishing());
        // The refused name leaves only the first group on the server.
        assertEquals(1, server.groups(user).size());
    }

    private static GroupMgmtActivity groupScreen(String user) {
        signIn(user);
        ListView menu = open(MenuContentActivity.class).findViewById(R.id.menu_list_view);
        // Position 1 of the menu list must open the group list screen.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        Intent next = nextScreen();
        assertEquals(GroupMgmtActivity.class.getName(), next.getComponent().getClassName());
        return open(GroupMgmtActivity.class, next);
    }

    private static ListView groupList(GroupMgmtActivity screen) {
        ListView list = screen.findViewById(R.id.group_list_view);
        // Rows load after the screen opens, so this waits for at least one; an empty list times
        // out after 15 seconds.
        waitFor("the groups", () -> list.getChildCount() > 0);
        return list;
    }

    private static void createGroup(String name, String unit) {
        GroupSetupActivity setup = open(GroupSetupActivity.class);
        ((EditText) setup.findViewById(R.id.group_name)).setText(name);
        box(setup, unit).performClick();
        click(setup, "Save");
        // The setup screen finishing marks the save as done before the caller goes on.
        waitFor("the group", setup::isFinishing);
    }

    private static View box(GroupSetupActivity setup, String unit) {
        ListView list = setup.findViewById(R.id.device_list_view);
        View[] row = new View[1];
        // Polls the rows until one shows exactly this name, compared whole and case-sensitively;
        // waitFor fails after 15 seconds if none does.
        waitFor("the unit " + unit, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.aircon_name);
                if (name.getText().toString().equals(unit)) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        // Returns the row's check box rather than the row, so callers click or inspect the box
        // itself.
        return row[0].findViewById(R.id.check_box);
    }
}
