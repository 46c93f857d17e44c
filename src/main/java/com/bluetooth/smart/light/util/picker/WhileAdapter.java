/*
 * Feeds a picker wheel two fixed entries, AM at index 0 and PM at index 1, with a maximum length
 * of 2.
 */
package com.bluetooth.smart.light.util.picker;

public class WhileAdapter implements WheelAdapter{

	private String[] whileValue ={"AM","PM"};

	@Override
	public int getItemsCount() {
		return whileValue.length;
	}

	@Override
	public String getItem(int index) {
		return whileValue[index];
	}

	@Override
	public int getMaximumLength() {
		return 2;
	}

}
