/*
 * Gives each test the same way in: build StandInLight objects, start the service through
 * AndroidHost, open Equipment from the real launcher intent, then find and tap list rows by
 * address and wait on the LightObject state behind each row. Every wait goes through
 * AndroidHost.idleUntil or idleFor so posted work runs between steps. The fields service,
 * equipment and list are only set by launch, so every row helper needs launch first, and stopApp
 * undoes the shared statics after each test.
 */
package com.bluetooth.smart.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bluetooth.smart.light.activity.DeviceProfilesActivity;
import com.bluetooth.smart.light.activity.Equipment;
import com.bluetooth.smart.light.activity.LightingActivity;
import com.bluetooth.smart.light.common.SmartLightApplication;
import com.lorrelor.smart.light.R;
import com.smart.light.core.model.LightObject;
import com.smart.light.core.parameter.Cache;
import com.smart.light.core.services.BluetoothLeService;
import com.smart.light.core.symbol.ConnectState;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.AndroidHost;
import standin.StandInLight;

/** Starts the app on the phone with stand-in lights and drives its list as a user would. */
public abstract class AppHarness {
    /**
     * Rows, LightObjects and StandInLight objects are all matched by these addresses.
     */
    protected static final String DESK = "A4:C1:38:00:00:01";
    protected static final String HALL = "A4:C1:38:00:00:02";
    protected BluetoothLeService service;
    protected Equipment equipment;
    protected ListView list;

    /**
     * Runs after every test; the cleared fields are statics that outlive a test in one JVM, so
     * without this a later test would start with an earlier one's selection, group, edit mode or
     * flash flag.
     */
    @After
    public void stopApp() {
        AndroidHost.stop(service);
        Cache.activityList.clear();
        Equipment.isGroup = false;
        Equipment.selectLightObject = null;
        LightingActivity.isEditMode = false;
        LightingActivity.addGroupLightList.clear();
        DeviceProfilesActivity.isFlash = false;
    }

    /**
     * The 0 passed as third argument is the same for every light made here; the colour uses the
     * eight-digit form the tests compare against, and powering on lets the next scan find it.
     */
    protected static StandInLight light(String address, String name, int version, String colour) {
        StandInLight light = new StandInLight(address, name, 0, version);
        light.colour = colour;
        light.powerOn();
        return light;
    }

    /** Opens the launcher as Android does, with Bluetooth on, and waits for the service. */
    protected Equipment launch() {
        launch(true);
        // launch(true) returns once the screen is up, possibly before the app holds the service;
        // this waits up to 3000 ms for mBLeService to be the one started here.
        AndroidHost.idleUntil(() -> SmartLightApplication.getInstance().mBLeService == service, 3000);
        return equipment;
    }

    protected Equipment launch(boolean bluetoothOn) {
        // The service is started before the screen is built and kept for scan() and stopApp.
        service = AndroidHost.start(bluetoothOn);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lorrelor.smart.light");
        // Fails if the manifest's launcher entry is not Equipment, so tests start the app as a tap
        // on its icon would.
        assertEquals(Equipment.class.getName(), launcher.getComponent().getClassName());
        // setup() takes the screen through create, start and resume, so it is showing when
        // returned.
        equipment = Robolectric.buildActivity(Equipment.class, launcher).setup().get();
        list = equipment.findViewById(R.id.equipment_center_rl_listview);
        return equipment;
    }

    /** Waits for the scan pass under way to end, then taps Scan and waits for that pass to end. */
    protected void scan() {
        // Waiting first lets a pass already running end, so the tap below starts a fresh pass; the
        // second wait covers that pass.
        AndroidHost.idleUntil(() -> !service.isScanLeDevice(), 5000);
        click(R.id.equipment_bottom_ll_center_btn);
        AndroidHost.idleUntil(() -> !service.isScanLeDevice(), 5000);
    }

    protected void click(int id) {
        equipment.findViewById(id).performClick();
        // A short idle lets work the click posted run before the test looks.
        AndroidHost.idleFor(20);
    }

    protected void waitForRows(int count) {
        // Both counts must agree: the adapter can hold rows the ListView has not laid out yet, and
        // row() only searches laid-out children.
        AndroidHost.idleUntil(() -> list.getAdapter().getCount() == count && list.getChildCount() == count, 8000);
    }

    /** The row that the list shows for a light. */
    protected View row(String address) {
        AndroidHost.idleFor(20);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Matched on the shown address text, so row order does not matter.
            if (address.equals(text(row, R.id.deviceaddress))) return row;
        }
        throw new AssertionError("no row for " + address);
    }

    protected void tapRow(String address) {
        View row = row(address);
        int position = list.getPositionForView(row);
        // Goes through the list's item click listener with the real position and id, as a touch on
        // the row does.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Taps a light's row: it says it is connecting, and ends connected with its colour read. */
    protected void connectByTap(String address) {
        // Looked up before the tap so its text can be read straight after, while the connection is
        // still under way.
        TextView info = row(address).findViewById(R.id.deviceInfo);
        tapRow(address);
        assertEquals(equipment.getString(R.string.light_connecting), info.getText().toString());
        waitConnected(address);
    }

    protected LightObject item(String address) {
        // Null until the list's adapter holds the address.
        return Equipment.deviceAdapter.getDevice(address);
    }

    protected void waitConnected(String address) {
        // Being connected is not enough: the state must also reach GET_CONTENT_COMPLETE, after
        // which tests read the light's colour.
        AndroidHost.idleUntil(() -> item(address) != null && item(address).isConnectDevice
                && item(address).connectState == ConnectState.GET_CONTENT_COMPLETE, 8000);
    }

    protected void waitDisconnected(String address) {
        AndroidHost.idleUntil(() -> item(address) != null && !item(address).isConnectDevice, 8000);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Opens the screen that an activity last asked for, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so each started screen is followed
        // once and a second call sees the next one or null.
        assertNotNull("no screen was opened", next);
        try {
            Class<T> screen = (Class<T>) Class.forName(next.getComponent().getClassName());
            // Builds the named screen with the app's own intent, so it gets the extras it was
            // sent.
            T opened = Robolectric.buildActivity(screen, next).setup().get();
            AndroidHost.idleFor(50);
            return opened;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The list row whose text view shows text. */
    protected static View rowWithText(ListView rows, int textId, String text) {
        AndroidHost.idleFor(20);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text.equals(text(rows.getChildAt(i), textId))) return rows.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The first view of a type in a view tree. */
    protected static <T extends View> T first(View root, Class<T> type) {
        // Depth-first: the root itself counts, then each child in index order; null when the tree
        // has no such view.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidHost.idleFor(20);
    }

    /** Types into the latest dialog's field and presses its OK button. */
    protected static void answerDialog(int fieldId, String value) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Looked up among the dialog's own views, not the activity's.
        EditText field = dialog.findViewById(fieldId);
        field.setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidHost.idleFor(20);
    }
}
