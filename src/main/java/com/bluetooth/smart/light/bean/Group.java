/*
 * Carries a group's id and name; the setters store any value, including null names and duplicate
 * ids.
 */
package com.bluetooth.smart.light.bean;

/**
 * Plain data holder for a T_Group row, like Light.
 */
public class Group {

	private int id;
	private String groupName;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

}
