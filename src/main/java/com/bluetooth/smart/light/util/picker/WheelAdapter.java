/*
 * Source of a wheel's items, read by index from 0 to getItemsCount() minus one, with
 * getMaximumLength used to size the wheel's width.
 */
package com.bluetooth.smart.light.util.picker;

/**
 * Items of a WheelView.
 */
public interface WheelAdapter {

	int getItemsCount();

	String getItem(int index);

	/**
	 * Length of the longest item, in characters.
	 */
	int getMaximumLength();
}
