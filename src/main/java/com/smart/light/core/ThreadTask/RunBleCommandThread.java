/*
 * Runnable that drains a queue of BLE commands in insertion order, handing reads to readInfo and
 * writes to writeInfo on the service. Before each command it waits DefaultValue.BLE_COMMAND_SPACE,
 * unless the target address differs from the previous command's. The last address is kept across
 * runs of the same instance.
 */
package com.smart.light.core.ThreadTask;

import com.smart.light.core.interfaces.BleServiceInterface;
import com.smart.light.core.model.BleCommandObject;
import com.smart.light.core.parameter.DefaultValue;
import com.smart.light.core.symbol.BleCommandType;
import com.smart.light.core.utils.Util;

import java.util.ArrayList;

public class RunBleCommandThread  implements Runnable{
    public static final String TAG = RunBleCommandThread.class.getSimpleName();
    private BleServiceInterface mBleServiceInterface;
    private ArrayList<BleCommandObject> mCommands = new ArrayList<>();
    private String mLastCommandAddress;
    public RunBleCommandThread(BleServiceInterface bleServiceInterface){
        this.mBleServiceInterface = bleServiceInterface;
    }
    public void addCommand(BleCommandObject command){
        mCommands.add(command);
    }
    public void addCommand(ArrayList<BleCommandObject> list){
        mCommands.addAll(list);
    }
    public void clearCommand(){
        mCommands.clear();
    }

    @Override
    public void run() {
        // The size is checked on every pass, so commands added while running are also handled; run
        // returns once the queue is empty.
        while(mCommands.size() > 0) {
            BleCommandObject command = mCommands.remove(0);
            if(command != null){
                // wait between commands to the same device; switching device needs no wait
                int waitMillis = DefaultValue.BLE_COMMAND_SPACE;
                // The first command ever has no previous address, so it records its address and
                // keeps the full wait. Example: addresses A, A, B wait, wait, then run B at once.
                if(mLastCommandAddress != null) {
                    if(! mLastCommandAddress.equals(command.getAddress())){
                        mLastCommandAddress = command.getAddress();
                        waitMillis = 0;
                    }
                } else {
                    mLastCommandAddress = command.getAddress();
                }
                if(waitMillis > 0) {
                    try {
                        Thread.sleep(waitMillis);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Util.showLog(TAG, "run:" + command.characteristicUUID.toString() + " " + command.commandType);
                // A command of any type other than read or write is taken off the queue with no
                // call; null entries were already dropped above.
                switch (command.commandType) {
                    case read:
                        mBleServiceInterface.readInfo(command);
                        break;
                    case write:
                        mBleServiceInterface.writeInfo(command);
                        break;
                }
            }
        }
    }
}
