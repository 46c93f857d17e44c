/*
 * Wraps a GATT connection and lazily builds a LightObject for its device, marking it connected and
 * refreshing its color from the cache on each getLightObject call. The connection counts as live
 * only while that LightObject exists. disconnect drops the LightObject but keeps the GATT, while
 * release also closes and discards the GATT, so no new LightObject can be built.
 */
package com.smart.light.core.model;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.util.Log;

import com.smart.light.core.parameter.Cache;
import com.smart.light.core.symbol.AuthorizeState;
import com.smart.light.core.symbol.ConnectState;

public class LightBluetoothGatt
{
	public static final String TAG = LightBluetoothGatt.class.getSimpleName();
	private Context mContext;
	private BluetoothGatt mBluetoothGatt;
	private LightObject mLightObject = null;

	public LightBluetoothGatt(Context mContext, BluetoothGatt mBluetoothGatt)
	{
		this.mContext = mContext;
		this.mBluetoothGatt = mBluetoothGatt;
	}


	public BluetoothGatt getBluetoothGatt()
	{
		return mBluetoothGatt;
	}


	/**
	 * Returns true when there is no GATT or no LightObject has been built yet, so a wrapper whose
	 * getLightObject was never called reads as disconnected.
	 */
	public boolean isDisconnect()
	{
		boolean isDisconnect = true;
		if (this.mBluetoothGatt != null)
		{
			Log.v(TAG, "gatt address："+ this.mBluetoothGatt.getDevice().getAddress());
			if (null != mLightObject)
			{
				isDisconnect = false;
			}
		}
		return isDisconnect;
	}


	public void disconnect()
	{
		mLightObject = null;
		if (this.mBluetoothGatt != null)
		{
			this.mBluetoothGatt.disconnect();
		}
	}

	public void release()
	{
		mLightObject = null;
		if (this.mBluetoothGatt != null)
		{
			this.mBluetoothGatt.close();
			this.mBluetoothGatt = null;
		}
	}

	public String getAddress()
	{
		String address = null;
		LightObject obj = getLightObject();
		if (obj != null)
		{
			// LightObject's toString yields the device address, or null without a device.
			address = obj.toString();
		}
		return address;
	}

	public LightObject getLightObject()
	{
		if (mLightObject == null && mBluetoothGatt != null && mBluetoothGatt.getDevice() != null)
		{
			mLightObject = new LightObject(mBluetoothGatt.getDevice(),mContext);
			mLightObject.connectState = ConnectState.CONNECTED;
			mLightObject.authorizeState = (mLightObject.lockState == -1) ? AuthorizeState.NOTHING:AuthorizeState.PASS;
		}
		if (mLightObject != null)
		{
			// 更新最新颜色
			mLightObject.setColor(mContext,Cache.getLightColor(mContext,mLightObject.toString()));
		}
		return mLightObject;
	}

}
