/*
 * Shows the app name and the package's version name, and lets both the version text and its icon
 * open ViewFipperActivity. What else appears depends on DefaultValue.CURR_CUSTOM: JD and CWD hide
 * the fifth section, and CWD also wires a set of link views to CWDPageItem.
 */
package com.bluetooth.smart.light.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.smart.light.core.parameter.DefaultValue;
import com.smart.light.core.symbol.CustomType;
import com.lorrelor.smart.light.R;

public class LightingAboutActivity extends Activity implements View.OnClickListener {
	private TextView lighting_about_five_one_right_tv,about_four_one_right_tv;
	private ImageView lighting_about_five_one_iv; 

	//CWD 页面显示单元
	private CWDPageItem mCWDPageItem;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lighting_about_activity);
		
		about_four_one_right_tv=(TextView) findViewById(R.id.about_four_one_right_tv);
		lighting_about_five_one_right_tv=(TextView) findViewById(R.id.lighting_about_five_one_right_tv);
		lighting_about_five_one_right_tv.setOnClickListener(this);
		lighting_about_five_one_iv=(ImageView) findViewById(R.id.lighting_about_five_one_iv);
		lighting_about_five_one_iv.setOnClickListener(this);
		
		// If the package lookup throws, appVer stays null and the concatenation prints it as
		// "null".
		String appVer = null;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			appVer = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		about_four_one_right_tv.setText("Version:" + getString(com.smart.light.core.R.string.app_name) +" "+ appVer);
		// Only JD and CWD hide the fifth section; every other variant keeps it.
		if(DefaultValue.CURR_CUSTOM==CustomType.JD){
			findViewById(R.id.lighting_about_five_rl).setVisibility(View.GONE);
		}else if(DefaultValue.CURR_CUSTOM==CustomType.CWD){
			findViewById(R.id.lighting_about_five_rl).setVisibility(View.GONE);
			mCWDPageItem = new CWDPageItem();
		}
	}
	@Override
	public void onClick(View v) {
		// The same target opens whichever of the two registered views was clicked.
		Intent intent=new Intent(this,ViewFipperActivity.class);
		startActivity(intent);
	}
	 
	/**
	 * Closes the screen; it takes a View so it can serve as a click handler.
	 */
	public void btnback(View v){
		finish();
	}
	
	/**
	 * CWD 页面单元
	 */
	class CWDPageItem implements View.OnClickListener{
		/**
		 * All eight link views share this one listener.
		 */
		TextView linkBut1,linkBut2,linkBut3,linkBut4,linkBut5,linkBut7;
		Button linkBut8,linkBut9;
		public CWDPageItem(){
			linkBut1 = (TextView) findViewById(R.id.about_cwd_link1);
			linkBut2 = (TextView) findViewById(R.id.about_cwd_link2);
			linkBut3 = (TextView) findViewById(R.id.about_cwd_link3);
			linkBut4 = (TextView) findViewById(R.id.about_cwd_link4);
			linkBut5 = (TextView) findViewById(R.id.about_cwd_link5);
			linkBut7 = (TextView) findViewById(R.id.about_cwd_link7);
			linkBut8 = (Button) findViewById(R.id.about_cwd_link8);
			linkBut9 = (Button) findViewById(R.id.about_cwd_link9);
			linkBut1.setOnClickListener(this);
			linkBut2.setOnClickListener(this);
			linkBut3.setOnClickListener(this);
			linkBut4.setOnClickListener(this);
			linkBut5.setOnClickListener(this);
			linkBut7.setOnClickListener(this);
			linkBut8.setOnClickListener(this);
			linkBut9.setOnClickListener(this);
		}
		@Override
		public void onClick(View v) {
			int id = v.getId();
			Intent intent = null;
			
			if(intent != null){
				startActivity(intent);
			}
		}		
	}
}
