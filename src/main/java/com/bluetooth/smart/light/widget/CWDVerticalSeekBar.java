/*
 * A plain SeekBar under another name; setOnProgressChangeListener only forwards to
 * setOnSeekBarChangeListener, so the two setters share one listener slot and the later call wins.
 */
package com.bluetooth.smart.light.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The white-brightness bar of the CWD build.
 */
public class CWDVerticalSeekBar extends SeekBar {

	public CWDVerticalSeekBar(Context context) {
		super(context);
	}

	public CWDVerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnProgressChangeListener(OnSeekBarChangeListener listener) {
		setOnSeekBarChangeListener(listener);
	}
}
