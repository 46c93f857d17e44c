/*
 * Runnable that connects to one BLE address through the service and reports the result as a
 * handler message whose code is the connect state's value.
 */
package com.smart.light.core.ThreadTask;

import android.os.Bundle;

import com.smart.light.core.interfaces.BleServiceInterface;
import com.smart.light.core.interfaces.LightOperateInterface;
import com.smart.light.core.model.LightObject;
import com.smart.light.core.symbol.ConnectState;
import com.smart.light.core.utils.Util;

public class ConnectDeviceTask implements Runnable {

    public static final String TAG = ConnectDeviceTask.class.getSimpleName();
    private String mAddress;
    private BleServiceInterface mBleServiceInterface;

    public ConnectDeviceTask(String address, BleServiceInterface bleServiceInterface) {
        mAddress = address;
        mBleServiceInterface = bleServiceInterface;
    }

    @Override
    public void run() {
        Util.showLog(TAG, "start");
        ConnectState connectState = mBleServiceInterface.connect(mAddress);
        Util.showLog(TAG, "ConnectState:" + connectState);
        // A CONNECTING result posts nothing from here; any other state is reported at once.
        if (connectState != ConnectState.CONNECTING) {
            LightOperateInterface operateInterface = mBleServiceInterface.getOperateInterface(mAddress);

            Bundle bundle = new Bundle();
            // With an operate interface, its light object gets the new state and is sent under
            // VALUE, even when it is null. Without one, only the address is sent under ADDRESS, so
            // the receiver can still tell which device it was.
            if (operateInterface != null) {

                LightObject item = operateInterface.getLightObject();
                if (item != null) {
                    item.connectState = connectState;
                }
                bundle.putParcelable("VALUE", item);
            } else {
                bundle.putString("ADDRESS", mAddress);
            }
            mBleServiceInterface.sendHandlerMessage(bundle, connectState.getValue());
        }
        Util.showLog(TAG, "end");
    }
}
