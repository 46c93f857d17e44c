/*
 * Drives one connected light through its settings screen. DeviceMainSettingActivity hosts the
 * colour, Profiles, Rhythm and Setting tabs as local activities. Each test acts on a tab and then
 * waits for what reaches the StandInLight, read back from its colour, name, password, fade or
 * flash fields. Native graphics mode makes bitmaps hold real pixels, which the colour checks read.
 * Some tests change static values such as DefaultValue.CURR_CUSTOM or Microphone.amplitude and
 * then build a fresh tab activity, so these statics are state shared between steps.
 */
package com.bluetooth.smart.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bluetooth.smart.light.activity.DeviceColorActivity;
import com.bluetooth.smart.light.activity.DeviceMainSettingActivity;
import com.bluetooth.smart.light.activity.DeviceProfilesActivity;
import com.bluetooth.smart.light.activity.DeviceRhythmActivity;
import com.bluetooth.smart.light.activity.DeviceSettingActivity;
import com.bluetooth.smart.light.activity.Equipment;
import com.bluetooth.smart.light.sqlite.SQLiteDataController;
import com.bluetooth.smart.light.util.picker.WheelView;
import com.lorrelor.smart.light.R;
import com.smart.light.core.parameter.Cache;
import com.smart.light.core.parameter.DefaultValue;
import com.smart.light.core.model.TimerObject;
import com.smart.light.core.symbol.CustomType;
import com.smart.light.core.symbol.LightState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import standin.AndroidHost;
import standin.Microphone;
import standin.StandInLight;

/** The settings of one connected light, tab by tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest extends AppHarness {
    /**
     * The light whose fields show what the app last wrote.
     */
    private StandInLight desk;
    /**
     * The settings screen of the tapped row, which holds the tabs.
     */
    private DeviceMainSettingActivity settings;

    /** Connects the light, then taps its row: its settings open on the colour tab. */
    private void openSettings(String colour, int version, boolean keepsName) {
        // The password test uses version 0x61, where the user button is shown; keepsName is true
        // only in the rename test, which reads the light's name.
        desk = light(DESK, "Desk lamp", version, colour);
        desk.keepsName = keepsName;
        launch();
        waitForRows(1);
        // The row is connected first, because a tap on a connected row is what opens settings.
        connectByTap(DESK);
        tapRow(DESK);
        settings = follow(equipment);
    }

    /**
     * Clicks a tab icon, waits 50 ms for the tab to start, then fetches it by its
     * LocalActivityManager id.
     */
    private Activity tab(int tabId, String id) {
        settings.findViewById(tabId).performClick();
        AndroidHost.idleFor(50);
        return settings.getLocalActivityManager().getActivity(id);
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        AndroidHost.idleFor(20);
    }

    private void waitColour(String colour) {
        // Polls for up to 3 s until the light's colour equals the expected one.
        AndroidHost.idleUntil(() -> colour.equals(desk.colour), 3000);
    }

    /**
     * A down and an up at one spot, 50 ms apart, count as a tap on the view.
     */
    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AndroidHost.idleFor(20);
    }

    /** Drags a wheel up by rows items. */
    private static void drag(WheelView wheel, int rows) {
        long now = SystemClock.uptimeMillis();
        // One row is 1.5 × TEXT_SIZE high; moving rows × step plus one pixel ends just past the
        // last row boundary.
        float step = wheel.TEXT_SIZE * 3 / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 400, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, 400 - rows * step - 1, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 90, MotionEvent.ACTION_UP, 10, 400 - rows * step - 1, 0));
    }

    /**
     * Shapes a pixel like the light's colour: RGB in hex with 00 in the fourth channel.
     */
    private static String rgb0(int pixel) {
        return String.format("%02X%02X%02X00", Color.red(pixel), Color.green(pixel), Color.blue(pixel));
    }

    @Test
    public void aConnectedRowOpensItsSettingsWithFourTabsAndTheIconClosesThem() {
        openSettings("FFFFFFFF", 0x20, false);
        // Tapping a row also sets the static selectLightObject to that light.
        assertEquals(DESK, Equipment.selectLightObject.getAddress());
        LinearLayout shown = settings.findViewById(R.id.divict_setting_top_ll);
        assertTrue(settings.getLocalActivityManager().getActivity("color") instanceof DeviceColorActivity);
        Activity[] tabs = {tab(R.id.divict_setting_bottom_profiles_iv, "Profiles"),
                tab(R.id.divict_setting_bottom_rhythm_iv, "Rhythm"), tab(R.id.divict_setting_bottom_setting_iv, "Setting")};
        assertTrue(tabs[0] instanceof DeviceProfilesActivity);
        assertTrue(tabs[1] instanceof DeviceRhythmActivity);
        assertTrue(tabs[2] instanceof DeviceSettingActivity);
        // The shown tab's window is the top layout's first child, so opening a tab replaces the
        // one shown.
        assertSame(tabs[2].getWindow().getDecorView(), shown.getChildAt(0));

        settings.findViewById(R.id.divict_setting_bottom_management_iv).performClick();
        // The management icon finishes the settings screen.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void theWheelAPhotoAndTheBrightnessButtonsWriteColours() {
        openSettings("FFFFFFFF", 0x20, false);
        DeviceColorActivity colour = (DeviceColorActivity) settings.getLocalActivityManager().getActivity("color");
        // Opening the colour tab writes 000000FF to a light that started at FFFFFFFF.
        waitColour("000000FF");
        SeekBar brightness = colour.findViewById(R.id.color_four_rl_center_sb);
        click(colour, R.id.color_four_rl_left_iv);
        // Brightness down takes the bar to 235, written as EB (235 in hex) in the last channel;
        // brightness up goes back to FF.
        assertEquals(235, brightness.getProgress());
        waitColour("000000EB");
        click(colour, R.id.color_four_rl_right_iv);
        waitColour("000000FF");

        ImageView wheel = colour.findViewById(R.id.color_three_rl_iv);
        Bitmap wheelImage = ((BitmapDrawable) wheel.getDrawable()).getBitmap();
        // A tap at the wheel's centre writes the colour of the bitmap's centre pixel.
        touch(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f);
        String wheelColour = rgb0(wheelImage.getPixel(wheelImage.getWidth() / 2, wheelImage.getHeight() / 2));
        waitColour(wheelColour);

        click(colour, R.id.about_one_left_iv);
        // The photo button asks for content; the returned picture replaces the wheel image.
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // A solid 40×30 picture, so any touched pixel reads 2080C0.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(0x20, 0x80, 0xC0));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(colour.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png.toByteArray()));
        // The result goes through the settings activity to the tab with id color.
        AndroidHost.returnResult(settings, "color", pick.requestCode, Activity.RESULT_OK, new Intent().setData(photo));
        // While a photo is shown, the back button is visible; pressing it hides the button and
        // restores the wheel image.
        assertEquals(View.VISIBLE, colour.findViewById(R.id.backColorWheelBut).getVisibility());
        AndroidHost.idleFor(50);
        touch(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f);
        waitColour("2080C000");

        click(colour, R.id.backColorWheelBut);
        assertEquals(View.GONE, colour.findViewById(R.id.backColorWheelBut).getVisibility());
        touch(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f);
        waitColour(wheelColour);
    }

    @Test
    public void channelsAbove127AreReadUnsignedWhenTheTabOpens() {
        openSettings("C8643210", 0x20, false);
        // The first channel, C8, is 200, which would be −56 as a signed byte; read unsigned it
        // gives back C8643200, with the fourth channel set to 00.
        waitColour("C8643200");
    }

    @Test
    public void anOffLightBrightenedTakesItsLastColourReadUnsigned() {
        // Stored before the settings open, so the colour tab finds it as the last colour.
        Cache.setLightlastColor(RuntimeEnvironment.getApplication(), DESK, "C8643200");
        openSettings("00000000", 0x20, false);
        DeviceColorActivity colour = (DeviceColorActivity) settings.getLocalActivityManager().getActivity("color");
        click(colour, R.id.color_four_rl_right_iv);
        // Brightening an off light starts from the stored last colour, not from 00000000.
        waitColour("26070300");
    }

    @Test
    public void theCwdBuildShowsTheWhiteBarOnABrightnessOnlyLight() {
        openSettings("FFFFFFFF", 0x20, false);
        // These statics change after the main settings open, so only the DeviceColorActivity built
        // next sees them.
        DefaultValue.CURR_CUSTOM = CustomType.CWD;
        DeviceMainSettingActivity.typeMode = 1;
        DeviceColorActivity colour = Robolectric.buildActivity(DeviceColorActivity.class).setup().get();
        assertEquals(View.VISIBLE, colour.findViewById(R.id.color_white_ll).getVisibility());
        // The white bar starts full at 255.
        assertEquals(255, ((SeekBar) colour.findViewById(R.id.color_white_ll_sb)).getProgress());
    }

    @Test
    public void eachSceneWritesItsColourAndTheChoiceIsSentAgainOnReturn() {
        openSettings("FFFFFFFF", 0x20, false);
        Activity scenes = tab(R.id.divict_setting_bottom_profiles_iv, "Profiles");
        // Opening Profiles writes CF1AFF00 before any scene is tapped.
        waitColour("CF1AFF00");
        int[] ids = {R.id.Reading_imageView, R.id.Dining_imageView, R.id.Relaxed_imageView, R.id.Dynamic_imageView};
        // Reading, Dining, Relaxed and Dynamic, each paired with the colour it must write.
        String[] colours = {"000000FF", "F6DF0000", "17FCFF00", "FF4C0000"};
        for (int i = 0; i < ids.length; i++) {
            click(scenes, ids[i]);
            waitColour(colours[i]);
        }
        click(scenes, R.id.Flash_imageView);
        // Flash turns the light's flash on; choosing a scene afterwards turns it off and writes
        // that scene's colour.
        AndroidHost.idleUntil(() -> desk.flash == 1, 3000);
        click(scenes, R.id.Dining_imageView);
        AndroidHost.idleUntil(() -> desk.flash == 0, 3000);
        waitColour("F6DF0000");
        // The chosen scene is stored as DINING.
        assertEquals("DINING", Cache.getLightScene(scenes, DESK));

        Activity colour = tab(R.id.divict_setting_color_iv, "color");
        click(colour, R.id.color_four_rl_left_iv);
        // A brightness change on the colour tab moves the light away from the scene colour, which
        // returning to Profiles sends again.
        AndroidHost.idleUntil(() -> !"F6DF0000".equals(desk.colour), 3000);
        tab(R.id.divict_setting_bottom_profiles_iv, "Profiles");
        waitColour("F6DF0000");
    }

    @Test
    public void theRhythmColoursTheLightEveryHalfSecondAndLeavingRestoresTheFade() {
        openSettings("FFFFFFFF", 0x20, false);
        // Set before the tab opens, so the rhythm's first reading uses this level.
        Microphone.amplitude = 2000;
        Activity rhythm = tab(R.id.divict_setting_bottom_rhythm_iv, "Rhythm");
        // Entering Rhythm sets the light's fade to 0.
        AndroidHost.idleUntil(() -> desk.fade == 0, 3000);
        int before = desk.colourFrames;
        AndroidHost.idleFor(1600);
        int written = desk.colourFrames - before;
        // About one colour frame every half second, so 1.6 s allows 2 to 4.
        assertTrue("colours written: " + written, written >= 2 && written <= 4);

        Bitmap spectrum = ((BitmapDrawable) ((ImageView) rhythm.findViewById(R.id.SurfaceView01)).getDrawable()).getBitmap();
        int bars = 0;
        for (int x = 0; x < spectrum.getWidth(); x++) {
            // Counts bottom-row pixels in the bar colour #169edd; any count above zero means bars
            // were drawn.
            if (spectrum.getPixel(x, spectrum.getHeight() - 1) == Color.parseColor("#169edd")) bars++;
        }
        assertTrue(bars > 0);
        Microphone.amplitude = 20000;
        // A louder level settles on 000000FF.
        waitColour("000000FF");

        tab(R.id.divict_setting_bottom_setting_iv, "Setting");
        // Leaving for another tab sends the default fade time back.
        AndroidHost.idleUntil(() -> desk.fade == DefaultValue.LIGHT_GRADUAL_CHANGE_TIME, 3000);
    }

    @Test
    public void aNewNameIsStoredAndWrittenToTheLightCutAt36Bytes() {
        openSettings("FFFFFFFF", 0x20, true);
        Activity setting = tab(R.id.divict_setting_bottom_setting_iv, "Setting");
        EditText name = setting.findViewById(R.id.device_setting_two_et);
        // The field starts with the light's current name.
        assertEquals("Desk lamp", name.getText().toString());
        name.setText("Reading lamp");
        // Leaving the Setting tab is what sends the edited name, which is also stored in Cache.
        tab(R.id.divict_setting_color_iv, "color");
        AndroidHost.idleUntil(() -> "Reading lamp".equals(desk.name), 3000);
        assertEquals("Reading lamp", Cache.getLightName(setting, DESK));

        tab(R.id.divict_setting_bottom_setting_iv, "Setting");
        name.setText("abcdefghijklmnopqrstuvwxyz0123456789ABCD");
        // The field keeps only 36 of the 40 characters typed, and those 36 are what the light
        // receives.
        assertEquals("abcdefghijklmnopqrstuvwxyz0123456789", name.getText().toString());
        tab(R.id.divict_setting_color_iv, "color");
        AndroidHost.idleUntil(() -> "abcdefghijklmnopqrstuvwxyz0123456789".equals(desk.name), 3000);
    }

    @Test
    public void theTimerSwitchesOffAtItsTimeAndTheCountdownOnAtItsEnd() {
        openSettings("FF400000", 0x20, false);
        Activity setting = tab(R.id.divict_setting_bottom_setting_iv, "Setting");
        // Waits up to 15 s until the clock is before second 50.
        AndroidHost.idleUntil(() -> Calendar.getInstance().get(Calendar.SECOND) < 50, 15000);

        click(setting, R.id.device_setting_four_left_tv);
        Dialog picker = ShadowDialog.getLatestDialog();
        // Drags the picker's seconds wheel three rows before setting the time.
        drag(picker.findViewById(R.id.seconds), 3);
        click(setting, R.id.button2);
        click(setting, R.id.button3);
        picker.findViewById(R.id.SettingButton).performClick();
        click(setting, R.id.device_setting_three_btn);
        // Starting the timer switches the light off within 6 s.
        waitColourWithin("00000000", 6000);

        click(setting, R.id.device_setting_sex_left_tv);
        picker = ShadowDialog.getLatestDialog();
        drag(picker.findViewById(R.id.seconds), 2);
        picker.findViewById(R.id.SettingButton).performClick();
        // Two rows on the countdown wheel read as "02".
        assertEquals("02", ((android.widget.TextView) setting.findViewById(R.id.device_setting_sex_right_tv)).getText().toString());
        click(setting, R.id.downbutton2);
        click(setting, R.id.device_setting_five_btn);
        // Starting the countdown brings the light back to its earlier colour within 5 s.
        waitColourWithin("FF400000", 5000);

        AndroidHost.idleUntil(() -> Calendar.getInstance().get(Calendar.SECOND) < 50, 15000);
        click(setting, R.id.device_setting_four_left_tv);
        drag(ShadowDialog.getLatestDialog().findViewById(R.id.seconds), 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.SettingButton).performClick();
        click(setting, R.id.device_setting_three_btn);
        // Each start button is pressed twice, which leaves nothing running: 3.5 s later the colour
        // has not changed.
        click(setting, R.id.device_setting_three_btn);
        click(setting, R.id.downbutton3);
        click(setting, R.id.device_setting_five_btn);
        click(setting, R.id.device_setting_five_btn);
        AndroidHost.idleFor(3500);
        assertEquals("FF400000", desk.colour);
    }

    @Test
    public void theCwdTimerListAddsANoonTimerAndAnEditUnticksADay() {
        openSettings("FF400000", 0x20, false);
        DefaultValue.CURR_CUSTOM = CustomType.CWD;
        DeviceSettingActivity setting = Robolectric.buildActivity(DeviceSettingActivity.class).setup().get();
        // The CWD build shows a timer list with an add icon, and its dialog shows the week row.
        click(setting, R.id.device_setting_cwd_add_iv);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.timer_dialog_week_ll).getVisibility());
        picker.findViewById(R.id.timer_dialog_off_rb).performClick();
        picker.findViewById(R.id.timer_dialog_week_mon).performClick();
        picker.findViewById(R.id.timer_dialog_week_wed).performClick();
        ((WheelView) picker.findViewById(R.id.hour)).setCurrentItem(11);
        ((WheelView) picker.findViewById(R.id.seconds)).setCurrentItem(1);
        // Hour item 11 is stored as hour 12, and Monday and Wednesday land at week indexes 1 and
        // 3.
        picker.findViewById(R.id.SettingButton).performClick();
        // Gives the save 600 ms before the database is read.
        AndroidHost.idleFor(600);
        TimerObject timer = SQLiteDataController.getDeviceTimerList(DESK).get(0);
        assertEquals(LightState.OFF, timer.state);
        assertEquals(12, timer.getDate().getHours());
        assertEquals("0101000", timer.weekToString());

        ListView timers = setting.findViewById(R.id.device_setting_cwd_lv);
        // Tapping a stored timer reopens the dialog with its values, so the seconds wheel is back
        // at item 1.
        timers.performItemClick(timers.getChildAt(0), 0, 0);
        picker = ShadowDialog.getLatestDialog();
        assertEquals(1, ((WheelView) picker.findViewById(R.id.seconds)).getCurrentItem());
        picker.findViewById(R.id.timer_dialog_week_mon).performClick();
        picker.findViewById(R.id.SettingButton).performClick();
        // Unticking Monday leaves only Wednesday.
        assertEquals("0001000", SQLiteDataController.getDeviceTimerList(DESK).get(0).weekToString());
    }

    @Test
    public void theAsbisTimerShowsTheTimeLeft() {
        openSettings("FF400000", 0x20, false);
        // In the Asbis build, the start button shows the time left as hh:mm:ss.
        DefaultValue.CURR_CUSTOM = CustomType.Asbis;
        DeviceSettingActivity setting = Robolectric.buildActivity(DeviceSettingActivity.class).setup().get();
        click(setting, R.id.device_setting_three_btn);
        TextView left = setting.findViewById(R.id.device_setting_asbis_timer_tv);
        AndroidHost.idleUntil(() -> left.getVisibility() == View.VISIBLE, 3000);
        assertTrue(left.getText().toString(), left.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        click(setting, R.id.device_setting_three_btn);
    }

    private void waitColourWithin(String colour, long millis) {
        // Same as waitColour, but with a time limit the caller sets for the slower timer steps.
        AndroidHost.idleUntil(() -> colour.equals(desk.colour), millis);
    }

    @Test
    public void theUserButtonChangesThePasswordAndRefusesAWrongOrShortOne() {
        // Version 0x61 shows the user button.
        openSettings("FFFFFFFF", 0x61, false);
        Activity setting = tab(R.id.divict_setting_bottom_setting_iv, "Setting");
        assertEquals(View.VISIBLE, setting.findViewById(R.id.adduser).getVisibility());
        // A wrong old password, then a new one of two digits, then a correct change; each gives
        // its own toast.
        String[][] tries = {{"1111", "5678", setting.getString(R.string.password_error)},
                {"0000", "56", setting.getString(R.string.password_length_error)},
                {"0000", "5678", setting.getString(R.string.password_success)}};
        for (String[] attempt : tries) {
            click(setting, R.id.adduser);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.password_old)).setText(attempt[0]);
            ((EditText) dialog.findViewById(R.id.password_new)).setText(attempt[1]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AndroidHost.idleFor(20);
            assertEquals(attempt[2], ShadowToast.getTextOfLatestToast());
            // Refused changes leave the light's password at 0000.
            if (attempt != tries[2]) assertEquals("0000", desk.password);
        }
        // The accepted password reaches the light and is stored in Cache.
        AndroidHost.idleUntil(() -> "5678".equals(desk.password), 3000);
        assertEquals("5678", Cache.getLightPassword(setting, DESK));
    }
}
