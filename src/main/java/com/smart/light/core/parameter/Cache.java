/*
 * Keeps per-device light settings in Android SharedPreferences, using a separate preferences file
 * for each setting with the device address as the key. Getters return a fixed default when the
 * address has no entry. Setters return early for a null address, write through an Editor and
 * commit. Several setters delete the key when given the value their getter uses as its default, so
 * a deleted entry and a default entry read the same. Two static collections hold in-memory state
 * for the whole process: timer threads keyed by address, and a list of activities.
 */
package com.smart.light.core.parameter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.smart.light.core.ThreadTask.SetLightTimerThread;
import com.smart.light.core.symbol.CustomType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Every member is static, so callers use the class without an instance, and both collections live
 * as long as the process.
 */
public class Cache {
	/**
	 * 灯定时线程（按灯地址）
	 */
	public static HashMap<String, SetLightTimerThread> mSetLightTimerThreadList = new HashMap<String, SetLightTimerThread>();

	/**
	 * Plain static list with no helpers in this class, so callers add and remove entries
	 * themselves; each activity it holds stays referenced until it is removed.
	 */
	public static List<Activity> activityList = new ArrayList<Activity>();

	/**
	 * 灯密码
	 * 
	 * @param context
	 * @param address
	 *            灯地址
	 * @return
	 */
	public static String getLightPassword(Context context, String address) {
		// Each call fetches the "password" file by name; nothing caches the handle, so reads
		// always see the latest committed value.
		SharedPreferences mSharedPreferences = context.getSharedPreferences(
				"password", Context.MODE_PRIVATE);
		// An address with no stored entry yields "0000", and so does an address whose entry was
		// removed by passing a null password to the setter.
		return mSharedPreferences.getString(address, "0000");
	}

	/**
	 * 灯密码
	 * 
	 * @param context
	 * @param address
	 *            灯地址
	 */
	public static boolean setLightPassword(Context context, String address,
			String password) {
		// A null address returns false before any storage is touched, so false means either the
		// address was null or the commit failed.
		if (address != null) {
			SharedPreferences mSharedPreferences = context
					.getSharedPreferences("password", Context.MODE_PRIVATE);
			if (mSharedPreferences != null) {
				Editor editor = mSharedPreferences.edit();
				// A null password deletes the entry rather than storing null, which makes the
				// getter fall back to "0000" for that address.
				if (password != null)
					editor.putString(address, password);
				else {
					editor.remove(address);
				}
				// commit writes synchronously on the calling thread, and its success flag is
				// passed straight back to the caller.
				return editor.commit();
			}
		}
		return false;
	}
	
	/**
	 * 灯名称
	 * 
	 * @param context
	 * @param address
	 *            灯地址
	 * @return
	 */
	public static String getLightName(Context context, String address) {
		// Passes a null default, so an address without a stored name yields null and callers must
		// handle that.
		return getLightName(context, address, null);
	}

	/**
	 * 灯名称
	 * @param context
	 * @param address 灯地址
	 * @param defValue
	 * @return
	 */
	public static String getLightName(Context context, String address,
			String defValue) {
		SharedPreferences mSharedPreferences = context.getSharedPreferences(
				"deviceName", Context.MODE_PRIVATE);
		return mSharedPreferences.getString(address, defValue);
	}

	/**
	 * 灯名称
	 * @param context
	 * @param address 灯地址
	 * @param name
	 */
	public static boolean setLightName(Context context, String address,
			String name) {
		if (address != null) {
			SharedPreferences mSharedPreferences = context
					.getSharedPreferences("deviceName", Context.MODE_PRIVATE);
			if (mSharedPreferences != null) {
				Editor editor = mSharedPreferences.edit();
				// The name is stored as given, with no check for null or empty text.
				editor.putString(address, name);
				return editor.commit();
			}
		}
		return false;
	}
	
	/**
	 * 灯密码错误标记
	 * @param context
	 * @param address 灯地址
	 * @return
	 */
	public static boolean getLightPasswordErrorTake (Context context, String address) {
		SharedPreferences mSharedPreferences = context.getSharedPreferences(
				"LIGHT_PASSWORD_ERROR", Context.MODE_PRIVATE);
		// Absent entries read as false, which matches the setter deleting the key when the flag is
		// cleared.
		return mSharedPreferences.getBoolean(address, false);
	}

	/**
	 * 灯密码错误标记
	 * @param context
	 * @param address 灯地址
	 * @param take
	 */
	public static void setLightPasswordErrorTake (Context context, String address, boolean take) {
		if (address != null) {
			SharedPreferences mSharedPreferences = context.getSharedPreferences(
					"LIGHT_PASSWORD_ERROR", Context.MODE_PRIVATE);
			if (mSharedPreferences != null) {
				Editor editor = mSharedPreferences.edit();
				// A false flag deletes the key, so the file holds only addresses flagged true.
				if (take == false) {
					editor.remove(address);
				}else {
					editor.putBoolean(address, take);
				}
				// The commit result is discarded and the method returns void, so a caller cannot
				// tell that a write failed.
				editor.commit();
				return;
			}
		}
	}
	
	/**
	 * 灯模式
	 * @param context
	 * @param address 灯地址
	 * @return
	 */
	public static String getLightScene(Context context, String address) {
		SharedPreferences mSharedPreferences = context.getSharedPreferences(
				"LIGHT_SCENE", Context.MODE_PRIVATE);
		// The default depends on DefaultValue.CURR_CUSTOM and is worked out on every call: CWD
		// gives "READING", any other value gives "MOVIE", because both branches reassign the
		// initial value.
		String defScene = "MOVIE";
		if (DefaultValue.CURR_CUSTOM == CustomType.CWD)
			defScene = "READING";
		else
			defScene = "MOVIE";
		return mSharedPreferences.getString(address, defScene);
	}

	/**
	 * 灯模式
	 * @param context
	 * @param address 灯地址
	 * @param scene
	 */
	public static void setLightScene(Context context, String address, String scene) {
		if (address != null) {
			SharedPreferences mSharedPreferences = context.getSharedPreferences(
					"LIGHT_SCENE", Context.MODE_PRIVATE);
			if (mSharedPreferences != null) {
				Editor editor = mSharedPreferences.edit();
				editor.putString(address, scene);
				// The commit result is ignored here as well; a null address or a failed write goes
				// unnoticed.
				editor.commit();
				return;
			}
		}
	}

	/**
	 * 灯颜色
	 * @param context
	 * @param address 灯地址
	 * @return 默认白色：FFFFFFFF
	 */
	public static String getLightColor(Context context, String address) {
		SharedPreferences mSharedPreferences = context.getSharedPreferences(
				"LIGHT_COLOR", Context.MODE_PRIVATE);
		// The colour is kept as text, and the setter stores whatever string it receives without
		// checking its format.
		return mSharedPreferences.getString(address, "FFFFFFFF");
	}
	
	/**
	 * 灯颜色
	 * @param context
	 * @param address 灯地址
	 * @param color
	 */
	public static void setLightColor(Context context, String address, String color) {
		if (address != null) {
			SharedPreferences mSharedPreferences = context.getSharedPreferences(
					"LIGHT_COLOR", Context.MODE_PRIVATE);
			if (mSharedPreferences != null) {
				Editor editor = mSharedPreferences.edit();
				editor.putString(address, color);
				editor.commit();
				return;
			}
		}
	}

	/**
	 * 灯上一个颜色
	 * @param context
	 * @param address 灯地址
	 * @return 默认白色：FFFFFFFF
	 */
	public static String getLightlastColor(Context context, String address) {
		SharedPreferences mSharedPreferences = context.getSharedPreferences(
				"LIGHT_LAST_COLOR", Context.MODE_PRIVATE);
		// The previous colour lives in its own file, and nothing here copies the current colour
		// into it, so a caller that wants history must save the old value before overwriting the
		// current one.
		return mSharedPreferences.getString(address, "FFFFFFFF");
	}
	
	/**
	 * 灯上一个颜色
	 * @param context
	 * @param address 灯地址
	 * @param color
	 */
	public static void setLightlastColor(Context context, String address, String color) {
		if (address != null) {
			SharedPreferences mSharedPreferences = context.getSharedPreferences(
					"LIGHT_LAST_COLOR", Context.MODE_PRIVATE);
			if (mSharedPreferences != null) {
				Editor editor = mSharedPreferences.edit();
				editor.putString(address, color);
				editor.commit();
				return;
			}
		}
	}
	
	/**
	 * 灯距离传感器
	 * @param context
	 * @param address 灯地址
	 * @return true为打开
	 */
	public static boolean getLightProximitySwitch (Context context, String address) {
		SharedPreferences mSharedPreferences = context.getSharedPreferences(
				"LIGHT_PROXIMITY_SWITCH", Context.MODE_PRIVATE);
		return mSharedPreferences.getBoolean(address, false);
	}

	/**
	 * 灯距离传感器
	 * @param context
	 * @param address 灯地址
	 * @param proximity
	 * @return
	 */
	public static boolean setLightProximitySwitch (Context context, String address, boolean proximity) {
		if (address != null) {
			SharedPreferences mSharedPreferences = context.getSharedPreferences(
					"LIGHT_PROXIMITY_SWITCH", Context.MODE_PRIVATE);
			if (mSharedPreferences != null) {
				Editor editor = mSharedPreferences.edit();
				// Clearing the switch deletes the key rather than storing false; either way the
				// getter reads false.
				if (proximity == false) {
					editor.remove(address);
				}else {
					editor.putBoolean(address, proximity);
				}
				return editor.commit();
			}
		}
		return false;
	}
	
	/**
	 * 来电提醒
	 * @param context
	 * @param address 灯地址
	 * @return true为打开
	 */
	public static boolean getLightCallAlertSwitch (Context context, String address) {
		SharedPreferences mSharedPreferences = context.getSharedPreferences(
				"LIGHT_CALL_ALERT_SWITCH", Context.MODE_PRIVATE);
		return mSharedPreferences.getBoolean(address, false);
	}
	
	/**
	 * 来电提醒
	 * @param context
	 * @param address 灯地址
	 * @return
	 */
	public static boolean setLightCallAlertSwitch (Context context, String address, boolean proximity) {
		// The parameter named proximity carries the call-alert flag here, and it is written to the
		// "LIGHT_CALL_ALERT_SWITCH" file, not the proximity one.
		if (address != null) {
			SharedPreferences mSharedPreferences = context.getSharedPreferences(
					"LIGHT_CALL_ALERT_SWITCH", Context.MODE_PRIVATE);
			if (mSharedPreferences != null) {
				Editor editor = mSharedPreferences.edit();
				if (proximity == false) {
					editor.remove(address);
				}else {
					editor.putBoolean(address, proximity);
				}
				return editor.commit();
			}
		}
		return false;
	}
	
	/**
	 * 设备种类
	 * @param context
	 * @param address 设备地址
	 * @return 未记录时为0
	 */
	public static int getDeviceKind(Context context, String address) {
		SharedPreferences mSharedPreferences = context.getSharedPreferences(
				"DeviceKind", Context.MODE_PRIVATE);
		return mSharedPreferences.getInt(address, 0);
	}
	
	/**
	 * 设备种类
	 * @param context
	 * @param address 设备地址
	 * @param kind 为0时删除该地址的记录
	 * @return
	 */
	public static boolean setDeviceKind(Context context, String address, int kind) {
		if (address != null) {
			SharedPreferences mSharedPreferences = context.getSharedPreferences(
					"DeviceKind", Context.MODE_PRIVATE);
			if (mSharedPreferences != null) {
				Editor editor = mSharedPreferences.edit();
				// Because 0 deletes the key and the getter's default is 0, a device of kind 0
				// cannot be told apart from one that was never recorded.
				if (kind == 0) {
					editor.remove(address);
				}else {
					editor.putInt(address, kind);
				}
				return editor.commit();
			}
		}
		return false;
	}
	
	/**
	 * 删除该地址的灯kind
	 * @param context
	 * @param address 设备地址
	 */
	public static boolean delDeviceKind(Context context, String address) {
		// Removes the entry through the setter, so the null-address check and the commit result
		// are shared with it.
		return setDeviceKind(context, address, 0);
	}
	
	/**
	 * 清除所有灯kind
	 * @param context
	 */
	public static boolean clearAllDeviceKind(Context context) {
		SharedPreferences mSharedPreferences = context.getSharedPreferences(
				"DeviceKind", Context.MODE_PRIVATE);
		boolean result = false;
		if (mSharedPreferences != null) {
			Editor editor = mSharedPreferences.edit();
			// Clearing removes the kind of every address, but only in the "DeviceKind" file; all
			// other settings are untouched.
			editor.clear();
			result = editor.commit();
		}
		return result;
	}
	
	/**
	 * 设备锁定状态
	 * @param context
	 * @param address 灯地址
	 * @return
	 */
	public static int getDeviceLockState(Context context, String address) {
		SharedPreferences mSharedPreferences = context.getSharedPreferences(
				"DeviceLockState", Context.MODE_PRIVATE);
		// -1 means no recorded state. For example, setDeviceLockState(ctx, "A", -1) deletes key
		// "A", and this getter then returns -1 for "A".
		return mSharedPreferences.getInt(address, -1);
	}
	
	/**
	 * 设备锁定状态
	 * @param context
	 * @param address 灯地址
	 * @return
	 */
	public static boolean setDeviceLockState(Context context, String address, int state) {
		if (address != null) {
			SharedPreferences mSharedPreferences = context.getSharedPreferences(
					"DeviceLockState", Context.MODE_PRIVATE);
			if (mSharedPreferences != null) {
				Editor editor = mSharedPreferences.edit();
				if (state == -1) {
					editor.remove(address);
				}else {
					editor.putInt(address, state);
				}
				return editor.commit();
			}
		}
		return false;
	}
	
	/**
	 * 删除该地址的锁定状态
	 * @param context
	 * @param address 设备地址
	 */
	public static boolean delDeviceLockState(Context context, String address) {
		// Passing -1 makes the setter delete the key, which brings the getter back to its -1
		// default.
		return setDeviceLockState(context, address, -1);
	}

	/**
	 * 清除所有灯锁定状态
	 * @param context
	 */
	public static boolean clearAllDeviceLockState(Context context) {
		SharedPreferences mSharedPreferences = context.getSharedPreferences(
				"DeviceLockState", Context.MODE_PRIVATE);
		boolean result = false;
		if (mSharedPreferences != null) {
			Editor editor = mSharedPreferences.edit();
			editor.clear();
			// Returns false both when the preferences handle is null and when the commit fails.
			result = editor.commit();
		}
		return result;
	}

	/**
	 * 设备连接失败状态
	 * @param context
	 * @param address 灯地址
	 * @return
	 */
	public static boolean getDeviceDisconnectState(Context context, String address) {
		SharedPreferences mSharedPreferences = context.getSharedPreferences(
				"deviceconnect", Context.MODE_PRIVATE);
		// Absent entries read as false, so nothing distinguishes a stored false from an address
		// never written.
		return mSharedPreferences.getBoolean(address, false);
	}
	
	/**
	 * 设备连接失败状态
	 * @param context
	 * @param address 灯地址
	 * @param state
	 * @return
	 */
	public static boolean addDeviceDisconnectState(Context context, String address,
			boolean state) {
		if (address != null) {
			SharedPreferences mSharedPreferences = context.getSharedPreferences(
					"deviceconnect", Context.MODE_PRIVATE);
			if (mSharedPreferences != null) {
				Editor editor = mSharedPreferences.edit();
				// Unlike the other boolean setters, false is stored explicitly instead of deleting
				// the key, so entries for every address ever written stay in the file.
				editor.putBoolean(address, state);
				return editor.commit();
			}
		}
		return false;
	}
	
	/**
	 * 设备连接失败标记
	 * @param context
	 * @param address 设备地址
	 * @return
	 */
	public static String getDeviceDisconnectTake(Context context, String address) {
		SharedPreferences mSharedPreferences = context.getSharedPreferences(
				"DeviceDisconnectTake", Context.MODE_PRIVATE);
		// An unrecorded address yields null; the entry is created by addDeviceDisconnectTake and
		// dropped by delDeviceDisconnectTake.
		return mSharedPreferences.getString(address, null);
	}
	
	/**
	 * 设备连接失败标记
	 * @param context
	 * @param address 设备地址
	 * @param take
	 * @return
	 */
	public static boolean addDeviceDisconnectTake(Context context, String address, String take) {
		if (address != null) {
			SharedPreferences mSharedPreferences = context.getSharedPreferences(
					"DeviceDisconnectTake", Context.MODE_PRIVATE);
			if (mSharedPreferences != null) {
				Editor editor = mSharedPreferences.edit();
				editor.putString(address, take);
				return editor.commit();
			}
		}
		return false;
	}
	
	/**
	 * 删除该地址的标记
	 * @param context
	 * @param address 设备地址
	 */
	public static boolean delDeviceDisconnectTake(Context context, String address) {
		// Mirrors the other delete paths: a null address returns false, otherwise the key is
		// removed and the commit result is returned.
		if (address != null) {
			SharedPreferences mSharedPreferences = context.getSharedPreferences(
					"DeviceDisconnectTake", Context.MODE_PRIVATE);
			if (mSharedPreferences != null) {
				Editor editor = mSharedPreferences.edit();
				editor.remove(address);
				return editor.commit();
			}
		}
		return false;
	}

}
