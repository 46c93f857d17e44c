/*
 * Model of one bulb that pairs a Bluetooth device with its name, color, lock state and bulb kind,
 * largely read from or written through the Cache keyed by device address. setColor also stores the
 * value in the cache, and close/open switch between the off color and a saved last color so the
 * light can be restored. The device constructor runs updateContent to load the cached state.
 */
package com.smart.light.core.model;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.smart.light.core.parameter.Cache;
import com.smart.light.core.parameter.DefaultValue;
import com.smart.light.core.symbol.AuthorizeState;
import com.smart.light.core.symbol.ConnectState;
import com.smart.light.core.symbol.CustomType;
import com.smart.light.core.utils.Util;

public class LightObject implements Parcelable
{
	public static final String CLOSE_COLOR = "00000000";         // 关闭 状态 颜色 
	public static final String DEFAULT_COLOR = "FFFFFFFF";     // 默认 开 状态 颜色 - 白色
	private static final String TAG = "LightObject";

	public boolean isConnectDevice;                                       // 是不是 连接 
	public BluetoothDevice bluetoothDevice;                          // 设备
	private String color;                                                                // 灯泡  颜色
	private String deviceName;                                                      // 灯泡名字

	public ConnectState connectState = ConnectState.NOTHING;         // 连接 设备 状态  
	public AuthorizeState authorizeState = AuthorizeState.DEFAULT; // 设备授权 状态
	private String address;
	public boolean isSelect;
	public int bulbKind = 0;
	/**
	 * -1 means no lock; updateContent and LightBluetoothGatt then set the authorize state to
	 * NOTHING.
	 */
	public int lockState = -1;
	public int version = 0;

	public LightObject()
	{
		this.bluetoothDevice = null;
	}

	public LightObject(BluetoothDevice device,Context mContext)
	{
		updateContent(device, mContext);
	}

	public String getColor()
	{
		// A color that was never set reads as off, and the off color is stored back into the
		// field.
		if (this.color == null)
		{
			this.color = CLOSE_COLOR;
		}
		return this.color;
	}

	public void setColor(Context mContext, String color)
	{
		this.color = color;
		Cache.setLightColor(mContext, this.toString(), this.color);
	}

	public byte[] getColorByte()
	{
		String str = this.getColor();
		byte[] result = Util.getColorByte(str);
		// For bulb kind 1, the first three bytes returned by Util.getColorByte are set to zero;
		// any later bytes keep their converted values.
		if (this.bulbKind == 1)
		{
			result[0] = 0;
			result[1] = 0;
			result[2] = 0;
		}
		return result;
	}

	public void setDeviceName(String deviceName)
	{
		this.deviceName = deviceName;
	}

	public String getDeviceName()
	{
		return deviceName;
	}

	public String getAddress()
	{
		return address;
	}

	public String toString()
	{
		// The color cache uses this value as its key.
		String address = null;
		if (this.bluetoothDevice != null) 
		{
			address = this.bluetoothDevice.getAddress();
		}
		return address;
	}

	public void updateContent(Context mContext)
	{
		updateContent(this.bluetoothDevice, mContext);
	}

	public void updateContent(BluetoothDevice bleDevice, Context mContext)
	{
		// 更新 设备 
		this.bluetoothDevice = bleDevice;
		// 更新 地址
		this.address = bleDevice.getAddress();
		// 更新默认这名字
		String defaultName = bleDevice.getName();
		// Only for the Roscom custom type is this one advertised name replaced before it is passed
		// as the default to Cache.getLightName.
		if (DefaultValue.CURR_CUSTOM == CustomType.Roscom && "Nexturn".equals(defaultName))
		{
			defaultName = "New Deal BBL";
		}

		// 更新 名字
		this.deviceName = Cache.getLightName(mContext, this.address, defaultName);
		// 获取 锁定的 状态 
		this.lockState = Cache.getDeviceLockState(mContext,this.address);
		// 获取 灯的 种类 
		this.bulbKind = Cache.getDeviceKind(mContext, this.address);
		// 当前状态 
		this.authorizeState = (this.lockState == -1) ? AuthorizeState.NOTHING:AuthorizeState.DEFAULT;
	}

	// 重置 状态 
	public void restoreState()
	{
		this.isConnectDevice = false;
		this.connectState = ConnectState.NOTHING;
		this.authorizeState = AuthorizeState.DEFAULT;
	}

	// 判断是不是 关
	public boolean isClose()
	{
		return getColor().equals(CLOSE_COLOR);
	}

	
	// 关闭
	public void close(Context mContext)
	{
		// The color cached before turning off is saved as the last color so open can restore it;
		// calling close twice saves the off color itself, which open then maps to white.
		String lastColor = Cache.getLightColor(mContext, toString());
		Cache.setLightlastColor(mContext, this.toString(), lastColor);
		Util.showLog(TAG,"close last color:"+lastColor);
		this.setColor(mContext, CLOSE_COLOR);
	}

	// 打开 
	public void open(Context mContext)
	{
		String leastColor = Cache.getLightlastColor(mContext, this.toString());
		if (leastColor.equals(CLOSE_COLOR))
		{
			leastColor = DEFAULT_COLOR;
		}
		Util.showLog(TAG,"open color:"+leastColor);
		this.setColor(mContext, leastColor);
	}


	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Values are written in this order, so a reader must read them back in the same sequence;
		// the device and address are not written.
		dest.writeString(this.deviceName);
		dest.writeString(this.color);
		dest.writeValue(this.isConnectDevice);
		dest.writeValue(this.connectState);
		dest.writeValue(this.authorizeState);
		dest.writeInt(this.bulbKind);
		dest.writeInt(this.lockState);
	}
}
