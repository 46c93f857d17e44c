/*
 * Checks the app's first screen under Robolectric. Launched normally, it shows an empty list with
 * its empty-text view and five visible buttons, and a scan callback gets registered with the
 * adapter. Launched with false, it starts the Bluetooth enable request, and cancelling that
 * request finishes the screen. Both tests rely on launch, equipment and list from AppHarness.
 */
package com.bluetooth.smart.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lorrelor.smart.light.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidHost;

/** The launcher opens, the service is bound and scans; without Bluetooth the app asks for it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHarness {

    @Test
    public void launcherShowsTheEmptyListBindsTheServiceAndScans() {
        launch();
        TextView empty = equipment.findViewById(R.id.equipment_center_rl_emptytext);
        assertSame(empty, list.getEmptyView());
        assertEquals(0, list.getCount());
        assertEquals(equipment.getString(R.string.light_list_nothing), empty.getText().toString());
        for (int id : new int[]{R.id.equipment_top_brack_btn, R.id.equipment_top_btn, R.id.equipment_bottom_ll_left_btn,
                R.id.equipment_bottom_ll_center_btn, R.id.equipment_bottom_ll_right_btn}) {
            assertEquals(View.VISIBLE, equipment.findViewById(id).getVisibility());
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Runs the main looper in steps until the adapter's shadow records a scan callback, and
        // fails with an AssertionError after 3000 ms of real time.
        AndroidHost.idleUntil(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty(), 3000);
        assertFalse(equipment.isFinishing());
    }

    @Test
    public void withBluetoothOffItAsksToEnableItAndRefusingClosesTheList() {
        launch(false);
        // Peeking leaves the started intent in place, so the next line can take it.
        AndroidHost.idleUntil(() -> shadowOf(equipment).peekNextStartedActivityForResult() != null, 3000);
        Intent request = shadowOf(equipment).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // Delivers RESULT_CANCELED for that same intent, as a refusal would. The screen must be
        // finishing at once, with no looper run in between.
        shadowOf(equipment).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(equipment.isFinishing());
    }
}
