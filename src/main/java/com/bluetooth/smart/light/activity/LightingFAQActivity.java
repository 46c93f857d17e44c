package com.bluetooth.smart.light.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class LightingFAQActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	// 返回按钮
	public void btnback(View v) {
		// Returns to whichever screen started this one.
		finish();
	}
}
