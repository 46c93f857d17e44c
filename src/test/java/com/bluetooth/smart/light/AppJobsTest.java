/*
 * Runs whole user paths outside Bluetooth: opening the about screen and its page flipper from
 * Equipment, scanning from another build's empty-list button, the FAQ's back button, and the
 * double Back that closes every open screen. Each test starts from launch() or builds a screen
 * directly, and follow() opens whatever screen the previous one started.
 */
package com.bluetooth.smart.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.bluetooth.smart.light.activity.LightingAboutActivity;
import com.bluetooth.smart.light.activity.LightingFAQActivity;
import com.lorrelor.smart.light.R;
import com.smart.light.core.parameter.DefaultValue;
import com.smart.light.core.symbol.CustomType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.AndroidHost;

/** The about screen and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest extends AppHarness {

    @Test
    public void aboutShowsTheNameAndVersionAndItsLinkTurnsPages() {
        launch();
        // The top button starts the about screen; follow builds it from the intent Equipment sent.
        click(R.id.equipment_top_btn);
        Activity about = follow(equipment);
        // Compares the full text, label and version together.
        assertEquals("Version:Smart Light 1.0", text(about.getWindow().getDecorView(), R.id.about_four_one_right_tv));

        about.findViewById(R.id.lighting_about_five_one_right_tv).performClick();
        // The about link starts a screen whose viewFlipper must begin on the first page and
        // advance one page per click.
        ViewFlipper pages = follow(about).findViewById(R.id.viewFlipper);
        assertEquals(0, pages.getDisplayedChild());
        pages.performClick();
        assertEquals(1, pages.getDisplayedChild());
    }

    @Test
    public void theAsbisListScansFromItsEmptyButtonAndTheCwdAboutOpens() {
        // Set before launch so Equipment is built for that build and shows its own empty panel.
        DefaultValue.CURR_CUSTOM = CustomType.Asbis;
        launch();
        assertEquals(View.VISIBLE, equipment.findViewById(R.id.equipment_asbis_empty_ll).getVisibility());
        // Waiting out the automatic pass means any scanning afterwards can only have come from the
        // button.
        AndroidHost.idleUntil(() -> !service.isScanLeDevice(), 5000);
        click(R.id.equipment_asbis_empty_btn);
        assertTrue(service.isScanLeDevice());

        // Built after the switch to CWD, the about screen must hide lighting_about_five_rl.
        DefaultValue.CURR_CUSTOM = CustomType.CWD;
        Activity about = Robolectric.buildActivity(LightingAboutActivity.class).setup().get();
        assertEquals(View.GONE, about.findViewById(R.id.lighting_about_five_rl).getVisibility());
    }

    @Test
    public void theFaqShowsItsBackButtonWhichClosesIt() {
        Activity faq = Robolectric.buildActivity(LightingFAQActivity.class).setup().get();
        // The first Button in the view tree is taken as the back button.
        first(faq.getWindow().getDecorView(), Button.class).performClick();
        assertTrue(faq.isFinishing());
    }

    @Test
    public void backTwiceWithinTwoSecondsClosesEveryScreen() {
        light(DESK, "Desk lamp", 0x20, "FFFFFFFF");
        launch();
        waitForRows(1);
        connectByTap(DESK);
        // A second tap on a connected row opens its settings screen.
        tapRow(DESK);
        Activity settings = follow(equipment);

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first Back only shows the exit toast and leaves both screens open; the second, sent
        // at once with no idle in between, finishes Equipment and the settings screen together.
        equipment.dispatchKeyEvent(back);
        assertEquals(equipment.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        assertFalse(equipment.isFinishing() || settings.isFinishing());
        equipment.dispatchKeyEvent(back);
        assertTrue(equipment.isFinishing());
        assertTrue(settings.isFinishing());
    }
}
