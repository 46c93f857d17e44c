/*
 * Holds one GATT command: the target connection, the characteristic and notification UUIDs, the
 * payload and its type. The device address is read from the connection on first request and
 * cached.
 */
package com.smart.light.core.model;

import android.bluetooth.BluetoothGatt;

import com.smart.light.core.symbol.BleCommandType;

import java.util.UUID;

public class BleCommandObject {

	public BluetoothGatt bluetoothGatt;
	
	private String mAddress;

	public UUID characteristicUUID;
	
	public byte[] command;

	public BleCommandType commandType;

	public UUID notificationUUID;

	public BleCommandObject(BluetoothGatt bluetoothGatt) {
		this.bluetoothGatt = bluetoothGatt;
	}
	
	public String getAddress()
	{

		if(mAddress == null && this.bluetoothGatt != null)
		{
			this.mAddress = this.bluetoothGatt.getDevice().getAddress();
		}
		return mAddress;
	}

}
