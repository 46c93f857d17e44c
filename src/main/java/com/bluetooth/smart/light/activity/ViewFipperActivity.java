/*
 * Shows the view_fipper_activity layout without a title bar and flips its ViewFlipper forward one
 * child per tap, through a click listener that onCreate puts on the flipper itself.
 */
package com.bluetooth.smart.light.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ViewFlipper;

import com.lorrelor.smart.light.R;

/**
 * Pages shown one at a time; a tap shows the next one and Back closes the screen.
 */
public class ViewFipperActivity extends Activity {

	private ViewFlipper viewFlipper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView; once content is set, Android
		// throws instead of removing the title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_fipper_activity);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		viewFlipper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// showNext wraps from the last child back to the first, so repeated taps keep
				// cycling through the pages.
				viewFlipper.showNext();
			}
		});
	}
}
