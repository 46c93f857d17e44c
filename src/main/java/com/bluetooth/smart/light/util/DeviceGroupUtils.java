/*
 * Routes light commands either to each light of the current group or to the single selected light,
 * chosen by the static flag Equipment.isGroup. getGroupList builds the group from the devices the
 * BLE service reports as connected, filtered by the name in LightingActivity.groupNames. Each
 * groupWrite method then sends one command per member through the service's operate interface.
 * Outside group mode the write methods fall back to Equipment.selectLightObject, while the
 * call-alert methods act only in group mode and read or write the Cache per light address.
 */
package com.bluetooth.smart.light.util;

import android.content.Context;
import android.util.Log;

import com.bluetooth.smart.light.activity.Equipment;
import com.bluetooth.smart.light.activity.LightingActivity;
import com.bluetooth.smart.light.common.SmartLightApplication;
import com.bluetooth.smart.light.sqlite.SQLiteDataController;
import com.smart.light.core.model.LightObject;
import com.smart.light.core.parameter.Cache;
import com.smart.light.core.symbol.LightState;
import com.smart.light.core.utils.Util;
import com.lorrelor.smart.light.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceGroupUtils {
    private static final String TAG = DeviceGroupUtils.class.getSimpleName();

    /**
     * Returns true only when the group is non-empty and every member has bulbKind 1; the first
     * other value ends the scan. An empty group gives false, and so does any call outside group
     * mode.
     */
    public static boolean getGroupIsWhite() {
        ArrayList<LightObject> list = getGroupList();
        boolean isWhite = false;
        Log.v(TAG, "getGroupIsWhite list count:" + list.size());
        if (list.size() > 0) {
            isWhite = true;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).bulbKind != 1) {
                    isWhite = false;
                    break;
                }
            }
        }

        return isWhite;
    }

    /**
     * Outside group mode the result is always an empty list. Matching compares
     * LightObject.toString() with each stored group entry, so only members that are connected
     * right now appear, in the order of the stored entries.
     */
    public static ArrayList<LightObject> getGroupList() {
        ArrayList<LightObject> returnList = new ArrayList<LightObject>();
        ArrayList<LightObject> connDeviceList = SmartLightApplication
                .getInstance().mBLeService.getConnectDevices();
        if (Equipment.isGroup) {
            // A group named by the localized light_all string means every connected device. The
            // list from getConnectDevices is returned itself, not a new list, so callers hold that
            // same object.
            if (LightingActivity.groupNames.equals(SmartLightApplication.getInstance()
                    .getString(R.string.light_all))) {
                Util.showLog(TAG, "getGroupList All light count:" + connDeviceList.size());
                returnList = connDeviceList;
            } else {
                // An entry stored twice adds its light twice. Example: stored entries [X, Y] with
                // connected devices [Y, Z, X] yield [X, Y].
                List<String> groupList = SQLiteDataController.selectLightGroupList(LightingActivity.groupNames);
                for (int i = 0; i < groupList.size(); i++) {
                    for (int j = 0; j < connDeviceList.size(); j++) {
                        LightObject item = connDeviceList.get(j);
                        if (item.toString().equals(groupList.get(i))) {
                            returnList.add(item);
                        }
                    }
                }
            }
        }
        return returnList;
    }

    /**
     * Group mode sends delayOFF to each member, keyed by toString(); otherwise it goes to the
     * selected light by getAddress(). With no selected light the call does nothing.
     */
    public static void groupWriteAutomaticSwitch(int delayOFF) {
        if (Equipment.isGroup) {
            ArrayList<LightObject> groupList = getGroupList();
            for (int i = 0; i < groupList.size(); i++) {
                LightObject lightObject = groupList.get(i);
                SmartLightApplication.getInstance().mBLeService.getOperateInterface(lightObject.toString())
                        .setAutomaticSwitch(delayOFF);
            }
        } else {
            if (Equipment.selectLightObject != null) {
                SmartLightApplication.getInstance().mBLeService
                        .getOperateInterface(Equipment.selectLightObject.getAddress())
                        .setAutomaticSwitch(delayOFF);
            }
        }
    }

    /**
     * Same routing as groupWriteAutomaticSwitch, passing value to setLightGradual.
     */
    public static void groupWriteGradual(int value) {
        if (Equipment.isGroup) {
            ArrayList<LightObject> groupList = getGroupList();
            for (int i = 0; i < groupList.size(); i++) {
                LightObject lightObject = groupList.get(i);
                SmartLightApplication.getInstance().mBLeService.getOperateInterface(lightObject.toString())
                        .setLightGradual(value);
            }
        } else {
            if (Equipment.selectLightObject != null) {
                SmartLightApplication.getInstance().mBLeService
                        .getOperateInterface(Equipment.selectLightObject.getAddress())
                        .setLightGradual(value);
            }
        }
    }

    /**
     * Returns false only when not in group mode and no light is selected. In group mode it returns
     * true even for an empty group, where nothing is written.
     */
    public static boolean groupWriteColor(byte[] color) {
        boolean result = true;
        if (Equipment.isGroup) {
            ArrayList<LightObject> groupList = getGroupList();
            for (int i = 0; i < groupList.size(); i++) {
                LightObject lightObject = groupList.get(i);
                SmartLightApplication.getInstance().mBLeService.getOperateInterface(lightObject.toString())
                        .writeLightColor(color, true);
            }
        } else {
            if (Equipment.selectLightObject != null) {
                SmartLightApplication.getInstance().mBLeService
                        .getOperateInterface(Equipment.selectLightObject.getAddress())
                        .writeLightColor(color, true);
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Same routing as the other write methods; outside group mode with no selection the new
     * password is sent nowhere.
     */
    public static void groupUpdatePassword(String newPassword) {
        if (Equipment.isGroup) {
            ArrayList<LightObject> groupList = getGroupList();
            for (int i = 0; i < groupList.size(); i++) {
                LightObject lightObject = groupList.get(i);
                SmartLightApplication.getInstance().mBLeService.getOperateInterface(lightObject.toString())
                        .updatePassword(newPassword);
            }
        } else {
            if (Equipment.selectLightObject != null) {
                SmartLightApplication.getInstance().mBLeService
                        .getOperateInterface(Equipment.selectLightObject.getAddress())
                        .updatePassword(newPassword);
            }
        }
    }

    /**
     * Returns true as soon as one member's cached call-alert switch is on, and skips null entries.
     * There is no single-light fallback, so outside group mode it always returns false.
     */
    public static boolean groupIsCall(Context context) {
        boolean result = false;
        if (Equipment.isGroup) {
            ArrayList<LightObject> groupList = getGroupList();
            for (int i = 0; i < groupList.size(); i++) {
                LightObject lightObject = groupList.get(i);
                if (lightObject != null) {
                    boolean isCall = Cache.getLightCallAlertSwitch(
                            context, lightObject.getAddress());
                    if (isCall) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Stores the same switch value in the Cache under each member's getAddress(); outside group
     * mode nothing is stored.
     */
    public static void groupWriteIsCall(Context context, boolean isCall) {
        if (Equipment.isGroup) {
            ArrayList<LightObject> groupList = getGroupList();
            for (int i = 0; i < groupList.size(); i++) {
                LightObject lightObject = groupList.get(i);
                if (lightObject != null) {
                    Cache.setLightCallAlertSwitch(context, lightObject.getAddress(), isCall);
                }
            }
        }
    }

    /**
     * Sends mode to each member or to the selected light, with the same fallback rules as
     * groupWriteAutomaticSwitch.
     */
    public static void groupModeFlash(int mode) {
        if (Equipment.isGroup) {
            ArrayList<LightObject> groupList = getGroupList();
            for (int i = 0; i < groupList.size(); i++) {
                LightObject lightObject = groupList.get(i);
                SmartLightApplication.getInstance().mBLeService.getOperateInterface(lightObject.toString()).setModeFlash(mode);
            }
        } else {
            if (Equipment.selectLightObject != null) {
                SmartLightApplication.getInstance().mBLeService
                        .getOperateInterface(Equipment.selectLightObject.getAddress())
                        .setModeFlash(mode);
            }
        }
    }

    /**
     * Each target gets addTimer with value, state and a fixed 0 as the third argument.
     */
    public static void groupAddTimer(int value, LightState state) {
        if (Equipment.isGroup) {
            ArrayList<LightObject> groupList = getGroupList();
            for (int i = 0; i < groupList.size(); i++) {
                LightObject lightObject = groupList.get(i);
                SmartLightApplication.getInstance().mBLeService.getOperateInterface(lightObject.toString())
                        .addTimer(value, state, 0);
            }
        } else {
            if (Equipment.selectLightObject != null) {
                SmartLightApplication.getInstance().mBLeService
                        .getOperateInterface(Equipment.selectLightObject.getAddress())
                        .addTimer(value, state, 0);
            }
        }
    }
}
