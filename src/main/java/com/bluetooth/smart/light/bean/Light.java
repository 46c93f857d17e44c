/*
 * Plain data holder for a light record: an integer id, a name, a group type and a Bluetooth
 * string, each read and written through its own getter and setter pair.
 */
package com.bluetooth.smart.light.bean;

public class Light {

	private int _Id;
	private String lightName;
	private String groupType;
    private String bluetooth;
	public int get_Id() {
		return _Id;
	}
	public void set_Id(int _Id) {
		this._Id = _Id;
	}
	public String getLightName() {
		return lightName;
	}
	public void setLightName(String lightName) {
		this.lightName = lightName;
	}
	public String getGroupType() {
		return groupType;
	}
	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}
	public String getBluetooth() {
		return bluetooth;
	}
	public void setBluetooth(String bluetooth) {
		this.bluetooth = bluetooth;
	}

}
