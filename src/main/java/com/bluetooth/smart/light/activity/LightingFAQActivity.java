/*
 * Shows the FAQ layout without a title bar; btnback takes a View so a layout can name it as a
 * click handler, and it closes the screen.
 */
package com.bluetooth.smart.light.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.lorrelor.smart.light.R;

public class LightingFAQActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lighting_faq_activity);
	}

	// 返回按钮
	public void btnback(View v) {
		finish();
	}
}
