/*
 * Holds public static fields that are not final, so any code, tests included, can change them at
 * run time and every later reader sees the new value.
 */
package com.smart.light.core.parameter;

import com.smart.light.core.symbol.CustomType;

/**
 * Settings shared by the library and the app. The application writes CURR_CUSTOM and DEBUG at
 * start.
 */
public class DefaultValue {
	/**
	 * ZX stays in force until something assigns another CustomType; the tests switch it to take
	 * other builds' branches.
	 */
	public static CustomType CURR_CUSTOM = CustomType.ZX;
	/**
	 * Read by Util.showLog on every call, so logging can be switched on or off while running.
	 */
	public static boolean DEBUG = false;
	public static boolean PRODUCTION_TEST = false;
	/** Fade value sent to the lights when the gradual change is switched back on. */
	public static int LIGHT_GRADUAL_CHANGE_TIME = 3;
	/** Milliseconds between two commands to the same light. */
	public static int BLE_COMMAND_SPACE = 100;
	/** Milliseconds between the starts of two scan passes. */
	public static int SCAN_DEVICE_SPACE = 10 * 1000;
	/** Milliseconds one scan pass lasts. */
	public static int SCAN_DEVICE_PERIOD = 3 * 1000;
	/** Loudness above which the rhythm screen colours the lights. */
	public static int RHYTHM_VOLUME_MIN = 10;
	public static int TIMER_COUNT_MAX = 10;
	/** Delay handed to the lights' automatic switch when the proximity switch is on. */
	public static int LIGHT_AUTOMATIC_OFF_DELAY = 5;
}
