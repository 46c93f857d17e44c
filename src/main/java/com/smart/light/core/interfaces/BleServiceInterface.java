/*
 * Lists what callers can ask of the service for a light address: start a connection on its own
 * thread or connect and get a ConnectState, fetch the light's LightOperateInterface, call
 * delNotificationSet, run read and write BleCommandObject commands one at a time or as a list, and
 * post Bundle data to a handler under a message code.
 */
package com.smart.light.core.interfaces;

import android.os.Bundle;

import com.smart.light.core.model.BleCommandObject;
import com.smart.light.core.symbol.ConnectState;

import java.util.ArrayList;

/**
 * What the light connections and command threads need from the BLE service.
 */
public interface BleServiceInterface {

    void startConnectThread(String address);

    ConnectState connect(String address);

    LightOperateInterface getOperateInterface(String address);

    void delNotificationSet(String address);

    void writeInfo(BleCommandObject bleCommand);

    void readInfo(BleCommandObject bleCommand);

    void runBleCommand(BleCommandObject bleCommand);

    void runBleCommand(ArrayList<BleCommandObject> bleCommandList);

    void sendHandlerMessage(Bundle data, int what);
}
