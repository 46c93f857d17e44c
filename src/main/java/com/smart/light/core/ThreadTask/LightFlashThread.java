/*
 * Flashes one light between flashColor and an off code, then writes recoverColor and restores the
 * default gradual time. Callers can set the public colors and the count before starting.
 */
package com.smart.light.core.ThreadTask;

import com.smart.light.core.interfaces.LightOperateInterface;
import com.smart.light.core.parameter.DefaultValue;
import com.smart.light.core.symbol.CustomType;
import com.smart.light.core.utils.Util;

public class LightFlashThread extends BaseThread {

    public static final String TAG = LightFlashThread.class.getSimpleName();
    public String flashColor = "FFFFFFFF";
    public String recoverColor = "FFFFFFFF";
    public int flashCount = 2;
    private LightOperateInterface mOperateInterface;

    public LightFlashThread(LightOperateInterface operateInterface) {
        mOperateInterface = operateInterface;
    }

    @Override
    public void run() {
        // Gradual change is set to 0 for the flashing and put back to
        // DefaultValue.LIGHT_GRADUAL_CHANGE_TIME at the end.
        mOperateInterface.setLightGradual(0);
        byte[] flashCode = Util.getColorByte(flashColor);
        // The off code is four zero bytes unless the custom type is JD, which uses its own fixed
        // code.
        byte[] closeCode = new byte[4];
        if (DefaultValue.CURR_CUSTOM == CustomType.JD) {
            closeCode = Util.getColorByte("f90d6000");
        }
        // Each cycle takes about 700 ms. When started through startThread, i-- holds i at 0 until
        // stopThread is called; after that, the cycle under way and flashCount-1 more run before
        // recovery.
        for (int i = 0; i < flashCount; i++) {
            mOperateInterface.writeLightColor(flashCode, true);

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mOperateInterface.writeLightColor(closeCode, true);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // keep flashing as long as the thread is marked running
            if (isRunning) {
                i--;
            }
        }
        byte[] recoverCode = Util.getColorByte(recoverColor);
        mOperateInterface.writeLightColor(recoverCode, true);
        mOperateInterface.setLightGradual(DefaultValue.LIGHT_GRADUAL_CHANGE_TIME);
    }
}
