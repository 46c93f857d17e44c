/*
 * Scene picker shown as a tab inside DeviceMainSettingActivity's container. Each of six round
 * buttons saves its scene name under a key for the current light or group, highlights itself, and
 * sends a four-byte colour through DeviceGroupUtils; the flash button starts flash mode instead.
 * On each resume the saved scene is read back and replayed with performClick, which restores the
 * highlight and sends the colour again. The static isFlash flag records that flash mode was
 * started, so the next click of any button first switches it off. Which rows are visible depends
 * on DefaultValue.CURR_CUSTOM and, for CWD, on the parent's typeMode.
 */
package com.bluetooth.smart.light.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;

import com.bluetooth.smart.light.util.DeviceGroupUtils;
import com.smart.light.core.model.LightObject;
import com.smart.light.core.parameter.Cache;
import com.smart.light.core.parameter.DefaultValue;
import com.smart.light.core.symbol.CustomType;
import com.smart.light.core.utils.Util;
import com.lorrelor.smart.light.R;

import java.util.ArrayList;

public class DeviceProfilesActivity extends Activity {
	private ImageView Movie_mode_imageView;
	private ImageView Reading_imageView;
	private ImageView Dining_imageView;
	private ImageView Relaxed_imageView;
	private ImageView Dynamic_imageView;
	private ImageView Flash_imageView;
	/**
	 * Static, so it outlives this activity instance. It is set only by the flash button and
	 * cleared by the next click of any button.
	 */
	public static boolean isFlash = false;
	/**
	 * Key under which the scene is saved and read. It is set in onResume before the replayed
	 * click, so every click writes to the current light or group.
	 */
	private String mCurrKey;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.profiles_activity);
		// 查找图片
		Movie_mode_imageView = (ImageView) findViewById(R.id.Movie_mode_imageView);
		Reading_imageView = (ImageView) findViewById(R.id.Reading_imageView);
		Dining_imageView = (ImageView) findViewById(R.id.Dining_imageView);
		Relaxed_imageView = (ImageView) findViewById(R.id.Relaxed_imageView);
		Dynamic_imageView = (ImageView) findViewById(R.id.Dynamic_imageView);
		Flash_imageView = (ImageView) findViewById(R.id.Flash_imageView);
		// 设置监听
		MyOnClickListener myOnClick = new MyOnClickListener();
		Movie_mode_imageView.setOnClickListener(myOnClick);
		Reading_imageView.setOnClickListener(myOnClick);
		Dining_imageView.setOnClickListener(myOnClick);
		Relaxed_imageView.setOnClickListener(myOnClick);
		Dynamic_imageView.setOnClickListener(myOnClick);
		Flash_imageView.setOnClickListener(myOnClick);

		// CWD hides two rows, plus a third when the parent's typeMode is 1. JD, ZX, Asbis and
		// Roscom hide a different row. All other custom types show every row.
		if (DefaultValue.CURR_CUSTOM == CustomType.CWD) {
			findViewById(R.id.about_three_one_rl).setVisibility(View.GONE);
			findViewById(R.id.about_two_two_rl).setVisibility(View.GONE);
			if (DeviceMainSettingActivity.typeMode == 1) {
				findViewById(R.id.about_three_three_rl).setVisibility(View.GONE);
			}
		} else if (DefaultValue.CURR_CUSTOM == CustomType.JD || DefaultValue.CURR_CUSTOM == CustomType.ZX
				|| DefaultValue.CURR_CUSTOM == CustomType.Asbis || DefaultValue.CURR_CUSTOM == CustomType.Roscom) {
			findViewById(R.id.about_two_three_rl).setVisibility(View.GONE);
		}
		Cache.activityList.add(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A group is keyed by a value that Util.getDevicesKey builds from its list of lights. A
		// single light is keyed by its address.
		if (Equipment.isGroup) {
			ArrayList<LightObject> currGroupList = DeviceGroupUtils.getGroupList();
			mCurrKey = Util.getDevicesKey(currGroupList);
		} else {
			mCurrKey = Equipment.selectLightObject.getAddress();
		}
		String scene = Cache.getLightScene(this, mCurrKey);
		// A saved name that matches none of the six branches leaves every button unhighlighted and
		// sends nothing to the light.
		if (scene.equals("MOVIE")) {
			// performClick runs MyOnClickListener, which saves the same scene again and resends
			// its colour, so returning to this tab rewrites the light.
			Movie_mode_imageView.performClick();
		} else if (scene.equals("READING")) {
			Reading_imageView.performClick();
		} else if (scene.equals("DINING")) {
			Dining_imageView.performClick();
		} else if (scene.equals("RELAXED")) {
			Relaxed_imageView.performClick();
		} else if (scene.equals("DYNAMIC")) {
			Dynamic_imageView.performClick();
		} else if (scene.equals("FLASH")) {
			Flash_imageView.performClick();
		}
	}

	class MyOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Any click while flash is on first sends groupModeFlash(0). This includes the flash
			// button itself, which then sets isFlash and sends groupModeFlash(1) again.
			if (isFlash) {
				isFlash = false;
				DeviceGroupUtils.groupModeFlash(0);
			}
			// Each scene fills four bytes from plain 0 to 255 values, each passed through
			// Util.Unsigned_signed and then cast. For example, reading sends 0, 0, 0, 255.
			byte[] bb = new byte[4];
			switch (v.getId()) {
			case R.id.Movie_mode_imageView:
				Cache.setLightScene(DeviceProfilesActivity.this, mCurrKey, "MOVIE");
				Movie_mode_imageView.setBackgroundResource(R.drawable.profiles_quan_down);
				Reading_imageView.setBackgroundResource(R.drawable.profiles_quan);
				Dining_imageView.setBackgroundResource(R.drawable.profiles_quan);
				Relaxed_imageView.setBackgroundResource(R.drawable.profiles_quan);
				Dynamic_imageView.setBackgroundResource(R.drawable.profiles_quan);
				// The flash button's highlight is cleared only under CWD. For other custom types
				// its background is left as it was.
				if (DefaultValue.CURR_CUSTOM == CustomType.CWD) {
					Flash_imageView.setBackgroundResource(R.drawable.profiles_quan);
				}
				bb[0] = (byte) Util.Unsigned_signed(207);
				bb[1] = (byte) Util.Unsigned_signed(26);
				bb[2] = (byte) Util.Unsigned_signed(255);
				bb[3] = (byte) Util.Unsigned_signed(80);
				DeviceGroupUtils.groupWriteColor(bb);
				break;
			case R.id.Reading_imageView:
				Cache.setLightScene(DeviceProfilesActivity.this, mCurrKey, "READING");
				Movie_mode_imageView.setBackgroundResource(R.drawable.profiles_quan);
				Reading_imageView.setBackgroundResource(R.drawable.profiles_quan_down);
				Dining_imageView.setBackgroundResource(R.drawable.profiles_quan);
				Relaxed_imageView.setBackgroundResource(R.drawable.profiles_quan);
				Dynamic_imageView.setBackgroundResource(R.drawable.profiles_quan);
				if (DefaultValue.CURR_CUSTOM == CustomType.CWD) {
					Flash_imageView.setBackgroundResource(R.drawable.profiles_quan);
				}
				bb[0] = (byte) Util.Unsigned_signed(0);
				bb[1] = (byte) Util.Unsigned_signed(0);
				bb[2] = (byte) Util.Unsigned_signed(0);
				bb[3] = (byte) Util.Unsigned_signed(255);
				DeviceGroupUtils.groupWriteColor(bb);
				break;
			case R.id.Dining_imageView:
				Cache.setLightScene(DeviceProfilesActivity.this, mCurrKey, "DINING");
				Movie_mode_imageView.setBackgroundResource(R.drawable.profiles_quan);
				Reading_imageView.setBackgroundResource(R.drawable.profiles_quan);
				Dining_imageView.setBackgroundResource(R.drawable.profiles_quan_down);
				Relaxed_imageView.setBackgroundResource(R.drawable.profiles_quan);
				Dynamic_imageView.setBackgroundResource(R.drawable.profiles_quan);
				if (DefaultValue.CURR_CUSTOM == CustomType.CWD) {
					Flash_imageView.setBackgroundResource(R.drawable.profiles_quan);
				}
				bb[0] = (byte) Util.Unsigned_signed(246);
				bb[1] = (byte) Util.Unsigned_signed(223);
				bb[2] = (byte) Util.Unsigned_signed(0);
				bb[3] = (byte) Util.Unsigned_signed(200);
				DeviceGroupUtils.groupWriteColor(bb);
				break;
			case R.id.Relaxed_imageView:
				Cache.setLightScene(DeviceProfilesActivity.this, mCurrKey, "RELAXED");
				Movie_mode_imageView.setBackgroundResource(R.drawable.profiles_quan);
				Reading_imageView.setBackgroundResource(R.drawable.profiles_quan);
				Dining_imageView.setBackgroundResource(R.drawable.profiles_quan);
				Relaxed_imageView.setBackgroundResource(R.drawable.profiles_quan_down);
				Dynamic_imageView.setBackgroundResource(R.drawable.profiles_quan);
				if (DefaultValue.CURR_CUSTOM == CustomType.CWD) {
					Flash_imageView.setBackgroundResource(R.drawable.profiles_quan);
				}

				// Asbis swaps the two presets. Here Relaxed sends getDynamicColor's 255, 76, 0,
				// 180, and the Dynamic case below sends getRelaxedColor's 23, 252, 255, 60.
				if (DefaultValue.CURR_CUSTOM == CustomType.Asbis) {
					bb = getDynamicColor();
				} else {
					bb = getRelaxedColor();
				}
				DeviceGroupUtils.groupWriteColor(bb);
				break;
			case R.id.Dynamic_imageView:
				Cache.setLightScene(DeviceProfilesActivity.this, mCurrKey, "DYNAMIC");
				Movie_mode_imageView.setBackgroundResource(R.drawable.profiles_quan);
				Reading_imageView.setBackgroundResource(R.drawable.profiles_quan);
				Dining_imageView.setBackgroundResource(R.drawable.profiles_quan);
				Relaxed_imageView.setBackgroundResource(R.drawable.profiles_quan);
				Dynamic_imageView.setBackgroundResource(R.drawable.profiles_quan_down);
				if (DefaultValue.CURR_CUSTOM == CustomType.CWD) {
					Flash_imageView.setBackgroundResource(R.drawable.profiles_quan);
				}
				if (DefaultValue.CURR_CUSTOM == CustomType.Asbis) {
					bb = getRelaxedColor();
				} else {
					bb = getDynamicColor();
				}
				DeviceGroupUtils.groupWriteColor(bb);
				break;
			case R.id.Flash_imageView:
				// Flash sends no colour. The flag is set before groupModeFlash(1), so the next
				// click of any button turns flash mode off first.
				isFlash = true;
				Cache.setLightScene(DeviceProfilesActivity.this, mCurrKey, "FLASH");
				Movie_mode_imageView.setBackgroundResource(R.drawable.profiles_quan);
				Reading_imageView.setBackgroundResource(R.drawable.profiles_quan);
				Dining_imageView.setBackgroundResource(R.drawable.profiles_quan);
				Relaxed_imageView.setBackgroundResource(R.drawable.profiles_quan);
				Dynamic_imageView.setBackgroundResource(R.drawable.profiles_quan);
				Flash_imageView.setBackgroundResource(R.drawable.profiles_quan_down);
				DeviceGroupUtils.groupModeFlash(1);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Returns a new array on each call. The (byte) cast keeps only the low eight bits, so a result
	 * of 252 is stored as -4.
	 */
	private byte[] getRelaxedColor() {
		byte[] bb = new byte[4];
		bb[0] = (byte) Util.Unsigned_signed(23);
		bb[1] = (byte) Util.Unsigned_signed(252);
		bb[2] = (byte) Util.Unsigned_signed(255);
		bb[3] = (byte) Util.Unsigned_signed(60);
		return bb;
	}

	/**
	 * Same shape as getRelaxedColor. The Relaxed or Dynamic case chooses between the two presets
	 * depending on the custom type.
	 */
	private byte[] getDynamicColor() {
		byte[] bb = new byte[4];
		bb[0] = (byte) Util.Unsigned_signed(255);
		bb[1] = (byte) Util.Unsigned_signed(76);
		bb[2] = (byte) Util.Unsigned_signed(0);
		bb[3] = (byte) Util.Unsigned_signed(180);
		return bb;
	}
}
