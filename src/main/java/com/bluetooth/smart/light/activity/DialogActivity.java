/*
 * Shows a title-less dialog with two choices and records in a static flag whether the setting
 * choice was taken, then closes either way.
 */
package com.bluetooth.smart.light.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelor.smart.light.R;

public class DialogActivity extends Activity {

	private TextView SettingText;
	private TextView CancelText;
	/**
	 * Set to true by the setting choice; nothing in this class resets it, so it stays true for
	 * later readers.
	 */
	public static boolean isSettingChosen=false;
	private ImageView imageView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, since window features cannot be requested once content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_activity);
		SettingText=(TextView)findViewById(R.id.SettingText);
		CancelText=(TextView)findViewById(R.id.CancelText);
		imageView = (ImageView)findViewById(R.id.imageView1);
		// For the CN and TW country codes, the image gets the duihuakuang drawable as its
		// background.
		if(getResources().getConfiguration().locale.getCountry().equals("CN")||getResources().getConfiguration().locale.getCountry().equals("TW")){
	    	 imageView.setBackgroundResource(R.drawable.duihuakuang);
	    }
		SettingText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isSettingChosen=true;
				DialogActivity.this.finish();
			}
		});
		CancelText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DialogActivity.this.finish();
			}
		});
	}

}
