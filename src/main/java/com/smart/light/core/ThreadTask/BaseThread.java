/*
 * Thread base class whose isRunning flag lets the run loops of subclasses check whether to go on.
 */
package com.smart.light.core.ThreadTask;

import com.smart.light.core.utils.Util;

public class BaseThread extends Thread{
    protected boolean isRunning, isStop;
    public boolean isRun(){
        return isRunning;
    }
    public boolean isStop(){
        return isStop;
    }
    /**
     * Returns false and does nothing if the thread is already running. A Thread can be started
     * only once, so a second call after stopThread throws IllegalThreadStateException.
     */
    public boolean startThread(){
        boolean backValue = false;
        if(!isRunning){
            Util.showLog("Thread", "start");
            isRunning = true;
            this.start();
            backValue = true;
        }
        return backValue;
    }
    /**
     * Clears the flag before interrupting; returns false if the flag was already clear.
     */
    public boolean stopThread(){
        boolean backValue = false;
        if(isRunning){
            Util.showLog("Thread", "stop");
            isRunning = false;
            this.interrupt();
            backValue = true;
        }
        return backValue;
    }
}
