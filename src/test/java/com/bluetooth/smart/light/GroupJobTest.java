/*
 * Drives the light-group screens under Robolectric. Test lights are connected from the device
 * list, the top-left button opens the group grid, and groups are added, renamed, edited and
 * deleted through its cells and dialogs. Each test checks both the screens and what
 * SQLiteDataController reads back, so the database is the state shared between steps. The grid
 * lists the fixed "all" group, then stored groups, and always ends with the add cell, which is why
 * positions 1 and count − 1 recur. Lights must be connected before the group button is pressed, or
 * it only shows a prompt.
 */
package com.bluetooth.smart.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.bluetooth.smart.light.activity.DeviceMainSettingActivity;
import com.bluetooth.smart.light.activity.LightingActivity;
import com.bluetooth.smart.light.activity.LightingDetailsActivity;
import com.bluetooth.smart.light.activity.LightingGroupListActivity;
import com.bluetooth.smart.light.bean.Group;
import com.bluetooth.smart.light.bean.Light;
import com.bluetooth.smart.light.sqlite.SQLiteDataController;
import com.lorrelor.smart.light.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AndroidHost;
import standin.StandInLight;

/** Groups, from the top-left button of the list. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobTest extends AppHarness {
    /**
     * Address of the third light; the other two addresses come from the harness.
     */
    private static final String PORCH = "A4:C1:38:00:00:03";
    /**
     * Kept so tests can read the colour each light last received.
     */
    private StandInLight desk, hall, porch;

    /** Three connected lights, then the top-left button. */
    private LightingActivity openGroups() {
        // Three distinct start colours let a group test see which lights a setting reached.
        desk = light(DESK, "Desk lamp", 0x20, "FF000000");
        hall = light(HALL, "Hall light", 0x20, "00FF0000");
        porch = light(PORCH, "Porch light", 0x20, "0000FF00");
        launch();
        waitForRows(3);
        // Bottom-left starts connecting, and every address must be connected before the group
        // button, which otherwise only prompts (see the first test).
        click(R.id.equipment_bottom_ll_left_btn);
        for (String address : new String[]{DESK, HALL, PORCH}) waitConnected(address);
        click(R.id.equipment_top_brack_btn);
        return follow(equipment);
    }

    private static GridView grid(LightingActivity groups) {
        return groups.findViewById(R.id.lighting_bottom_gridview);
    }

    /**
     * Idles before clicking so the grid has a child view at the position, and after, so the
     * click's work runs before the caller follows the new screen.
     */
    private static void tapCell(LightingActivity groups, int position) {
        GridView grid = grid(groups);
        AndroidHost.idleFor(20);
        grid.performItemClick(grid.getChildAt(position), position, 0);
        AndroidHost.idleFor(20);
    }

    /**
     * Names come back in the controller's list order, so "all" is always first.
     */
    private static List<String> groupNames() {
        List<String> names = new ArrayList<String>();
        for (Group group : SQLiteDataController.selectGroupList()) names.add(group.getGroupName());
        return names;
    }

    /**
     * Ticks a light by clicking the icon inside the row whose text matches; clicking a ticked
     * light again unticks it, which the edit tests rely on.
     */
    private static void pick(ListView rows, String name) {
        rowWithText(rows, R.id.lighting_details_adapter_ll_tv, name).findViewById(R.id.lighting_details_adapter_iv).performClick();
    }

    /** Adds a group through the "add" cell, picking the named lights. */
    private LightingActivity addGroup(LightingActivity groups, String groupName, String... lights) {
        // The add cell is always last, so count − 1 hits it whatever groups already exist.
        tapCell(groups, grid(groups).getAdapter().getCount() - 1);
        LightingDetailsActivity add = follow(groups);
        for (String light : lights) pick(add.findViewById(R.id.lighting_bottom_listview), light);
        ((EditText) add.findViewById(R.id.lighting_addzu_ll_et)).setText(groupName);
        add.findViewById(R.id.lighting_details_top_right_btn).performClick();
        // Returns the group grid shown after saving.
        return follow(add);
    }

    @Test
    public void withoutAConnectedLightTheButtonOnlyPrompts() {
        // One light is added but never connected.
        light(DESK, "Desk lamp", 0x20, "FF000000");
        launch();
        waitForRows(1);
        click(R.id.equipment_top_brack_btn);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(equipment.getString(R.string.group_start_msg), shadowOf(prompt).getMessage().toString());
        // No screen is started; the dialog is the button's only effect.
        assertNull(shadowOf(equipment).getNextStartedActivity());
    }

    @Test
    public void aNewGroupIsStoredAndItsSettingsReachOnlyItsLights() {
        LightingActivity groups = openGroups();
        // Two cells: "all" and the add cell.
        assertEquals(2, grid(groups).getAdapter().getCount());

        tapCell(groups, 1);
        LightingDetailsActivity add = follow(groups);
        ListView rows = add.findViewById(R.id.lighting_bottom_listview);
        EditText name = add.findViewById(R.id.lighting_addzu_ll_et);
        name.setText("Kitchen");
        // Saving before any light is picked is refused with a toast even though a name is set, so
        // the light check comes before the name check.
        add.findViewById(R.id.lighting_details_top_right_btn).performClick();
        assertEquals(add.getString(R.string.group_add_error_not_light), ShadowToast.getTextOfLatestToast());
        pick(rows, "Desk lamp");
        pick(rows, "Hall light");
        name.setText("");
        add.findViewById(R.id.lighting_details_top_right_btn).performClick();
        assertEquals(add.getString(R.string.group_add_error_not_name), ShadowToast.getTextOfLatestToast());
        // Neither refusal stored anything; only "all" exists.
        assertEquals(1, groupNames().size());

        name.setText("Kitchen");
        add.findViewById(R.id.lighting_details_top_right_btn).performClick();
        assertEquals(Arrays.asList(DESK, HALL), SQLiteDataController.selectLightGroupList("Kitchen"));
        // The new group gets id 2, after "all", and its lights come back as ids 1 and 2 in the
        // order they were added.
        assertEquals(2, SQLiteDataController.selectGroupList().get(1).getId());
        List<Light> kitchen = SQLiteDataController.selectLightList("Kitchen");
        assertEquals(1, kitchen.get(0).get_Id());
        assertEquals(2, kitchen.get(1).get_Id());
        groups = follow(add);
        // Three cells now: "all", Kitchen at position 1, then the add cell.
        assertEquals(3, grid(groups).getAdapter().getCount());
        assertEquals("Kitchen", text(grid(groups).getChildAt(1), R.id.lighting_adapter_tv));

        // Outside edit mode, a group cell opens the settings screen for that group.
        tapCell(groups, 1);
        DeviceMainSettingActivity settings = follow(groups);
        settings.getLocalActivityManager().getActivity("color").findViewById(R.id.color_four_rl_left_iv).performClick();
        // Both grouped lights must change to the same colour; the porch light gets 300 ms more to
        // show it never receives the frame.
        AndroidHost.idleUntil(() -> !desk.colour.equals("FF000000") && !hall.colour.equals("00FF0000"), 3000);
        assertEquals(desk.colour, hall.colour);
        AndroidHost.idleFor(300);
        assertEquals("0000FF00", porch.colour);
    }

    @Test
    public void aNameThatIsTakenIsNotStoredTwice() {
        LightingActivity groups = addGroup(openGroups(), "Kitchen", "Desk lamp");
        groups = addGroup(groups, "Kitchen", "Porch light");
        // The second save under a taken name is dropped: one Kitchen, still three cells.
        assertEquals(Arrays.asList("all", "Kitchen"), groupNames());
        assertEquals(3, grid(groups).getAdapter().getCount());
    }

    @Test
    public void editModeRenamesUnticksAndDeletesAGroup() {
        LightingActivity groups = addGroup(openGroups(), "Kitchen", "Desk lamp", "Hall light");
        // Top-right switches on edit mode, in which a group cell opens the editor instead of
        // settings.
        groups.findViewById(R.id.lighting_top_right_btn).performClick();
        tapCell(groups, 1);
        LightingGroupListActivity edit = follow(groups);
        ((EditText) edit.findViewById(R.id.lighting_addzu_ll_et)).setText("Dining");
        // Hall light was ticked, so picking it unticks it and only Desk lamp stays.
        pick(edit.findViewById(R.id.lighting_group_list_bottom_listview), "Hall light");
        edit.findViewById(R.id.lighting_group_list_top_right_btn).performClick();
        assertEquals(Arrays.asList("all", "Dining"), groupNames());
        assertEquals(Arrays.asList(DESK), SQLiteDataController.selectLightGroupList("Dining"));

        groups = follow(edit);
        groups.findViewById(R.id.lighting_top_right_btn).performClick();
        tapCell(groups, 1);
        edit = follow(groups);
        // The delete button asks first; pressOk confirms.
        edit.findViewById(R.id.lighting_group_list_four_btn).performClick();
        pressOk();
        assertEquals(Arrays.asList("all"), groupNames());
        assertEquals(0, SQLiteDataController.selectLightGroupList("Dining").size());
        // isEditMode is static, so it is shared by every LightingActivity; deleting must also
        // leave edit mode.
        assertFalse(LightingActivity.isEditMode);
    }

    @Test
    public void aLongPressRenameKeepsTheGroupsLights() {
        LightingActivity groups = addGroup(openGroups(), "Kitchen", "Desk lamp", "Hall light");
        GridView grid = grid(groups);
        AndroidHost.idleFor(20);
        // Remembered so the next long press can be shown to open no dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        // Position 2 is the add cell, and long-pressing it shows nothing.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(2), 2, 0);
        assertSame(before, ShadowDialog.getLatestDialog());
        // A group cell consumes the long press and opens a rename dialog with one text field.
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 0));
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        first(rename.getWindow().getDecorView(), EditText.class).setText("Lounge");
        pressOk();
        assertEquals(Arrays.asList("all", "Lounge"), groupNames());
        // Renaming moves the light links to the new name.
        assertEquals(Arrays.asList(DESK, HALL), SQLiteDataController.selectLightGroupList("Lounge"));
        // Lets the grid redraw before its cell text is read.
        AndroidHost.idleFor(20);
        assertEquals("Lounge", text(grid(groups).getChildAt(1), R.id.lighting_adapter_tv));
    }

    @Test
    public void editingAGroupWithNoLightsTicksNoneFromTheGroupOpenedBefore() {
        // Kitchen holds Desk lamp and Garden holds Porch light.
        LightingActivity groups = addGroup(addGroup(openGroups(), "Kitchen", "Desk lamp"), "Garden", "Porch light");
        groups.findViewById(R.id.lighting_top_right_btn).performClick();
        tapCell(groups, 2);
        LightingGroupListActivity edit = follow(groups);
        pick(edit.findViewById(R.id.lighting_group_list_bottom_listview), "Porch light");
        edit.findViewById(R.id.lighting_group_list_top_right_btn).performClick();
        // Unticking its only light leaves Garden empty but still stored.
        assertEquals(0, SQLiteDataController.selectLightGroupList("Garden").size());

        groups = follow(edit);
        groups.findViewById(R.id.lighting_top_right_btn).performClick();
        // Kitchen's editor ticks Desk lamp; closing it without saving must not leave that tick for
        // the next editor.
        tapCell(groups, 1);
        follow(groups).finish();
        groups.findViewById(R.id.lighting_top_right_btn).performClick();
        tapCell(groups, 2);
        // Saving Garden unchanged must keep it empty; a tick carried over from Kitchen would add
        // Desk lamp.
        follow(groups).findViewById(R.id.lighting_group_list_top_right_btn).performClick();
        assertEquals(0, SQLiteDataController.selectLightGroupList("Garden").size());
    }

    @Test
    public void theBundledDatabaseIsCopiedIntoAnEmptyDatabasesFolder() {
        launch();
        // The folder is made empty after launch, and the next read still finds the bundled "all"
        // group.
        new File(AndroidHost.APP_DATA, "databases").mkdirs();
        assertEquals(Arrays.asList("all"), groupNames());
    }
}
