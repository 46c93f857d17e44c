/*
 * Hosts one child activity at a time in the top container, switching between them with the bottom
 * image buttons. The pressed button is disabled so that it marks the current tab. On creation it
 * sets the static typeMode from the Equipment state, which DeviceProfilesActivity reads to hide a
 * scene row. While in front it is registered as the application's light service listener and shows
 * a toast for a disconnect or a connection error when getContentComplete reports one. The
 * management button closes the whole screen instead of opening a child.
 */
package com.bluetooth.smart.light.activity;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bluetooth.smart.light.common.SmartLightApplication;
import com.bluetooth.smart.light.util.DeviceGroupUtils;
import com.smart.light.core.interfaces.LightServiceInterface;
import com.smart.light.core.model.LightObject;
import com.smart.light.core.parameter.Cache;
import com.lorrelor.smart.light.R;

/**
 * 具体操作灯的主Activity
 * **/
public class DeviceMainSettingActivity extends ActivityGroup implements OnClickListener, LightServiceInterface {

	private LocalActivityManager localActivityManager = null;
	private LinearLayout mainTabContainer = null;
	private Intent mIntent = null;
	private ImageView mColorIv, mProfilesIv, mRhythmIv, mSettingIv, mManagementIv;
	/**
	 * Static so child activities can read it without a reference to this group. It is reset to 0
	 * on every onCreate, then becomes 1 or 0 for a group by its whiteness, or the selected light's
	 * bulbKind for a single light.
	 */
	public static int typeMode = 0;
	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devict_main_setting_activity);
		mContext = this;
		mainTabContainer = (LinearLayout) findViewById(R.id.divict_setting_top_ll);
		localActivityManager = getLocalActivityManager();
		// Runs before the first setContainerView so typeMode is already current when any child
		// activity is started.
		checkLightType();
		mColorIv = (ImageView) findViewById(R.id.divict_setting_color_iv);
		mProfilesIv = (ImageView) findViewById(R.id.divict_setting_bottom_profiles_iv);
		mRhythmIv = (ImageView) findViewById(R.id.divict_setting_bottom_rhythm_iv);
		mSettingIv = (ImageView) findViewById(R.id.divict_setting_bottom_setting_iv);
		mManagementIv = (ImageView) findViewById(R.id.divict_setting_bottom_management_iv);
		mColorIv.setOnClickListener(this);
		mProfilesIv.setOnClickListener(this);
		mRhythmIv.setOnClickListener(this);
		mSettingIv.setOnClickListener(this);
		mManagementIv.setOnClickListener(this);
		Cache.activityList.add(this);

		// The colour tab opens first, and its button is disabled to match what onClick does for
		// that tab.
		setContainerView("color", DeviceColorActivity.class);
		mColorIv.setEnabled(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-registered on every resume, so getContentComplete below can report the connection
		// state while this screen is shown.
		SmartLightApplication.getInstance().setLightServiceListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each tab case starts its child, then enables every other button and disables only the
		// pressed one, so exactly one tab is marked current.
		switch (v.getId()) {
		case R.id.divict_setting_color_iv:
			setContainerView("color", DeviceColorActivity.class);
			mColorIv.setEnabled(false);
			mProfilesIv.setEnabled(true);
			mRhythmIv.setEnabled(true);
			mSettingIv.setEnabled(true);
			mManagementIv.setEnabled(true);
			break;
		case R.id.divict_setting_bottom_profiles_iv:
			setContainerView("Profiles", DeviceProfilesActivity.class);
			mColorIv.setEnabled(true);
			mProfilesIv.setEnabled(false);
			mRhythmIv.setEnabled(true);
			mSettingIv.setEnabled(true);
			mManagementIv.setEnabled(true);
			break;
		case R.id.divict_setting_bottom_rhythm_iv:
			setContainerView("Rhythm", DeviceRhythmActivity.class);
			mColorIv.setEnabled(true);
			mProfilesIv.setEnabled(true);
			mRhythmIv.setEnabled(false);
			mSettingIv.setEnabled(true);
			mManagementIv.setEnabled(true);
			break;
		case R.id.divict_setting_bottom_setting_iv:
			setContainerView("Setting", DeviceSettingActivity.class);
			mColorIv.setEnabled(true);
			mProfilesIv.setEnabled(true);
			mRhythmIv.setEnabled(true);
			mSettingIv.setEnabled(false);
			mManagementIv.setEnabled(true);
			break;
		case R.id.divict_setting_bottom_management_iv:
			// The management button opens no child: it empties the container and finishes the
			// group, which ends its child activities with it.
			mainTabContainer.removeAllViews();
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}

	/**
	 * typeMode stays 0 when the device adapter is null or empty. In group mode a white group gives
	 * 1, else 0. A single light copies selectLightObject.bulbKind as it is.
	 */
	private void checkLightType() {
		typeMode = 0;
		if (Equipment.deviceAdapter != null && Equipment.deviceAdapter.getCount() > 0) {
			if (Equipment.isGroup) {
				boolean isWhite = DeviceGroupUtils.getGroupIsWhite();
				typeMode = isWhite ? 1 : 0;
			} else {
				typeMode = Equipment.selectLightObject.bulbKind;
			}
		}
	}

	/**
	 * 设置MainActivity中主显示区域显示的activity
	 * 
	 * @param id
	 *            激活activity的Id
	 * @param activity
	 *            显示在主区域的Activity
	 */
	public void setContainerView(String id, Class<?> activity) {
		// The previous child's view is removed first, so the container never shows two tabs at
		// once.
		mainTabContainer.removeAllViews();
		mIntent = new Intent(this, activity);

		try {
			// The id names the child inside the LocalActivityManager, and the child's window decor
			// view becomes the tab content.
			mainTabContainer.addView(localActivityManager.startActivity(id, mIntent).getDecorView());
		} catch (Exception e) {
		}
	}

	@Override
	public void lightConnect(LightObject lightObject) {
	}

	@Override
	public void lightDisconnect(LightObject lightObject) {
	}

	@Override
	public void lightReadyServices(LightObject lightObject) {
	}

	@Override
	public void getContentComplete(LightObject lightObject) {
		// A null light is ignored, so the toast code never has to check for one.
		if (lightObject != null) {
			showConnectState(lightObject);
		}
	}

	@Override
	public void discoverDevice(String address) {
	}

	@Override
	public void scanDeviceEnd() {
	}

	@Override
	public int changeDevices() {
		return 0;
	}

	@Override
	public void authorizeRefuse(LightObject lightObject) {
	}

	private void showConnectState(LightObject lightObject) {
		// Only DISCONNECT and the four ERROR_ states show a toast; every other state passes
		// silently. The disconnect text has the device name formatted into the string resource.
		switch (lightObject.connectState) {
		case DISCONNECT:
			Toast.makeText(this, String.format(getString(R.string.disconnect_device), lightObject.getDeviceName()), Toast.LENGTH_SHORT)
					.show();
			break;
		case ERROR_MAC_ADDRESS:
			Toast.makeText(this, getString(R.string.error_connect_address), Toast.LENGTH_SHORT).show();
			break;
		case ERROR_BLUETOOTH_ADAPTER:
			Toast.makeText(this, getString(R.string.error_bluetooth_adapter), Toast.LENGTH_SHORT).show();
			break;
		case ERROR_GET_SERVICES:
			Toast.makeText(this, getString(R.string.error_get_services), Toast.LENGTH_SHORT).show();
			break;
		case ERROR_GET_CHARACTERISTIC:
			Toast.makeText(this, getString(R.string.error_get_characteristic), Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}
}
