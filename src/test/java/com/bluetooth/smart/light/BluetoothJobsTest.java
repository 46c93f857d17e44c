/*
 * Exercises Bluetooth paths end to end: each test powers StandInLight objects on or off, launches
 * Equipment, waits for rows, and checks both what a row shows and what the light itself holds,
 * such as colour, password and connection. Row state is read through the info text and left icon
 * helpers, and LightObject state through item(). connectAll is shared setup for the tests that
 * need two connected lights.
 */
package com.bluetooth.smart.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelor.smart.light.R;
import com.smart.light.core.parameter.Cache;
import com.smart.light.core.parameter.DefaultValue;
import com.smart.light.core.symbol.CustomType;
import com.smart.light.core.symbol.AuthorizeState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AndroidHost;
import standin.StandInLight;

/** Scanning, connecting, switching and passwords, with stand-in lights. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest extends AppHarness {

    /**
     * Empty when the info view is hidden, so a hidden old message never matches.
     */
    private String info(String address) {
        TextView info = row(address).findViewById(R.id.deviceInfo);
        return info.getVisibility() == View.VISIBLE ? info.getText().toString() : "";
    }

    /**
     * The resource id the icon's drawable came from, which tells device_on from device.
     */
    private int leftIcon(String address) {
        ImageView icon = row(address).findViewById(R.id.equipment_adapter_item_left_btn);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void scanShowsEachLightFoundOrTheEmptyText() {
        // Made but not powered on, so the first scan finds nothing.
        StandInLight desk = new StandInLight(DESK, "Desk lamp", 0, 0x20);
        StandInLight hall = new StandInLight(HALL, "Hall light", 0, 0x61);
        launch();
        scan();
        // A scan with nothing powered still shows its toast and leaves the list empty with
        // light_list_nothing.
        assertEquals(equipment.getString(R.string.light_scan), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(equipment.getString(R.string.light_list_nothing),
                text(equipment.getWindow().getDecorView(), R.id.equipment_center_rl_emptytext));

        // Powered on only now, so these rows can only come from the second scan.
        desk.powerOn();
        hall.powerOn();
        scan();
        waitForRows(2);
        assertEquals("Desk lamp", text(row(DESK), R.id.equipment_adapter_item_tv));
        assertEquals("Hall light", text(row(HALL), R.id.equipment_adapter_item_tv));
    }

    @Test
    public void tappingARowConnectsItAndReadsTheLightsColour() {
        light(DESK, "Desk lamp", 0x20, "12345600");
        StandInLight other = light(HALL, "Not a lamp", 0x20, "FFFFFFFF");
        // This light lacks the light service, so tapping it ends with error_get_services in its
        // info text rather than a connection.
        other.lightService = false;
        launch();
        waitForRows(2);

        connectByTap(DESK);
        // The colour read back keeps the eight-digit hex form the light was given.
        assertEquals("12345600", item(DESK).getColor());
        assertEquals(R.drawable.device_on, leftIcon(DESK));
        // The switch only shows on a connected row; it is GONE again once Bluetooth is turned off.
        assertEquals(View.VISIBLE, row(DESK).findViewById(R.id.equipment_adapter_item_switch_btn).getVisibility());

        tapRow(HALL);
        AndroidHost.idleUntil(() -> equipment.getString(R.string.error_get_services).equals(info(HALL)), 8000);
    }

    /** Two lights, found and connected with the bottom left button. */
    private StandInLight[] connectAll() {
        StandInLight desk = light(DESK, "Desk lamp", 0x20, "FF000000");
        StandInLight hall = light(HALL, "Hall light", 0x20, "00FF0000");
        launch();
        waitForRows(2);
        // The bottom left button connects every listed light, and both must reach the full content
        // state.
        click(R.id.equipment_bottom_ll_left_btn);
        waitConnected(DESK);
        waitConnected(HALL);
        assertTrue(desk.isConnected() && hall.isConnected());
        return new StandInLight[]{desk, hall};
    }

    @Test
    public void connectAllAndDisconnectAll() {
        StandInLight[] lights = connectAll();

        click(R.id.equipment_bottom_ll_right_btn);
        waitDisconnected(DESK);
        waitDisconnected(HALL);
        // The app marking the rows disconnected is not enough: the lights themselves must see the
        // drop too.
        AndroidHost.idleUntil(() -> !lights[0].isConnected() && !lights[1].isConnected(), 3000);
        assertEquals(R.drawable.device, leftIcon(DESK));
        assertEquals(R.drawable.device, leftIcon(HALL));
    }

    @Test
    public void aLightThatDroppedIsConnectedAgainByTheNextScan() {
        StandInLight desk = light(DESK, "Desk lamp", 0x20, "FF000000");
        launch();
        waitForRows(1);
        connectByTap(DESK);
        // Lets a scan pass end while DESK is connected, before it is dropped.
        scan();

        // The light drops the link and comes back; reconnecting is left to the next scan.
        desk.powerCycle();
        waitDisconnected(DESK);
        scan();
        waitConnected(DESK);
        assertTrue(desk.isConnected());
    }

    @Test
    public void theRowSwitchTurnsTheLightOffAndBackToItsColour() {
        StandInLight desk = light(DESK, "Desk lamp", 0x20, "FF800000");
        launch();
        waitForRows(1);
        connectByTap(DESK);

        row(DESK).findViewById(R.id.equipment_adapter_item_switch_btn).performClick();
        // Switching off writes all zeros to the light and marks it closed; switching on writes
        // back its own colour, FF800000, rather than white.
        AndroidHost.idleUntil(() -> "00000000".equals(desk.colour), 3000);
        assertTrue(item(DESK).isClose());

        row(DESK).findViewById(R.id.equipment_adapter_item_switch_btn).performClick();
        AndroidHost.idleUntil(() -> "FF800000".equals(desk.colour), 3000);
        assertFalse(item(DESK).isClose());
    }

    @Test
    public void aRefusedPasswordIsAskedForAndTheRightOneConnects() {
        StandInLight hall = light(HALL, "Hall light", 0x61, "0000FF00");
        hall.password = "1234";
        launch();
        waitForRows(1);

        tapRow(HALL);
        // With no matching password the first tap ends refused, and the row shows
        // light_authorize_refuse.
        AndroidHost.idleUntil(() -> item(HALL).authorizeState == AuthorizeState.REFUSE, 8000);
        assertEquals(equipment.getString(R.string.light_authorize_refuse), info(HALL));

        // Tapping a refused row asks for a password; a wrong one shows password_import_msg and the
        // state stays REFUSE.
        tapRow(HALL);
        answerDialog(R.id.currPassword, "123");
        assertEquals(equipment.getString(R.string.password_import_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(AuthorizeState.REFUSE, item(HALL).authorizeState);

        tapRow(HALL);
        // The right password connects, passes the check and reads the colour.
        answerDialog(R.id.currPassword, "1234");
        waitConnected(HALL);
        assertEquals(AuthorizeState.PASS, item(HALL).authorizeState);
        assertEquals("0000FF00", item(HALL).getColor());
    }

    @Test
    public void clearingAPasswordRunsItsStepsAsTheLightIsSwitchedOffAndOn() {
        StandInLight hall = light(HALL, "Hall light", 0x61, "0000FF00");
        hall.password = "4321";
        launch();
        // The password is stored in Cache before the rows appear, so the plain connectByTap gets
        // through.
        Cache.setLightPassword(equipment, HALL, "4321");
        waitForRows(1);
        connectByTap(HALL);
        scan();

        // The row's item_iv starts clearing the password; after OK a progress dialog stays up.
        row(HALL).findViewById(R.id.equipment_adapter_item_iv).performClick();
        pressOk();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // The clearing only ends once the light is switched off and on: the dialog closes, the
        // light and Cache both hold 0000, and the light still counts as PASS.
        hall.powerCycle();
        AndroidHost.idleUntil(() -> !progress.isShowing(), 10000);
        assertEquals(equipment.getString(R.string.password_clear_success), ShadowToast.getTextOfLatestToast());
        assertEquals("0000", hall.password);
        assertEquals("0000", Cache.getLightPassword(equipment, HALL));
        assertEquals(AuthorizeState.PASS, item(HALL).authorizeState);
    }

    @Test
    public void bluetoothOffMarksEveryLightDisconnectedAndOnAgainScans() {
        StandInLight[] lights = connectAll();

        // Turning Bluetooth off marks every row disconnected and hides its switch.
        AndroidHost.setBluetooth(false);
        waitDisconnected(DESK);
        waitDisconnected(HALL);
        assertEquals(View.GONE, row(DESK).findViewById(R.id.equipment_adapter_item_switch_btn).getVisibility());

        AndroidHost.setBluetooth(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Turning it back on must register an LE scan callback, and that scan reconnects both
        // lights.
        AndroidHost.idleUntil(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty(), 3000);
        waitConnected(DESK);
        waitConnected(HALL);
        assertTrue(lights[0].isConnected() && lights[1].isConnected());
    }

    @Test
    public void theCwdBuildFlashesOnAnSmsAndItsServiceLetsGoWhenDestroyed() {
        // CWD is in force at launch and again when the SMS broadcast is sent; the connection in
        // between runs under ZX.
        DefaultValue.CURR_CUSTOM = CustomType.CWD;
        StandInLight desk = light(DESK, "Desk lamp", 0x20, "FF400000");
        launch();
        DefaultValue.CURR_CUSTOM = CustomType.ZX;
        waitForRows(1);
        connectByTap(DESK);
        // The call alert switch for DESK must be on for the SMS to reach the light.
        Cache.setLightCallAlertSwitch(equipment, DESK, true);
        DefaultValue.CURR_CUSTOM = CustomType.CWD;
        equipment.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        // Waits for the light to show 22157F00 instead of its own FF400000.
        AndroidHost.idleUntil(() -> "22157F00".equals(desk.colour), 3000);

        // Destroying the service must drop the light's link.
        service.onDestroy();
        AndroidHost.idleUntil(() -> !desk.isConnected(), 3000);
    }
}
