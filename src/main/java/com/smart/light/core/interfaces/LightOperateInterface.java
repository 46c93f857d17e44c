/*
 * Everything done to one light goes through these calls: reading its name and colour, writing raw
 * bytes under a characteristic UUID, setting colour, fade, automatic switch and flash, building
 * timers with closeTimer, addTimer and startTimer, checking, clearing or changing its password,
 * and uploading a name through upNameStart, upName with bytes and upNameEnd with a length.
 */
package com.smart.light.core.interfaces;

import com.smart.light.core.model.LightObject;
import com.smart.light.core.symbol.LightState;

import java.util.UUID;

/**
 * Operations on one connected light.
 */
public interface LightOperateInterface {

    String getAddress();

    LightObject getLightObject();

    int getBulbKind();

    boolean getIsSupportSaveName();

    void initLightName();

    void initLightColor();

    void writeInfo(UUID uuid, byte[] command);

    void writeLightColor(byte[] color, boolean isAutoColor);

    void setLightGradual(int gradual);

    void setAutomaticSwitch(int number);

    void setModeFlash(int flag);

    void closeTimer();

    void addTimer(int gap, LightState lightState, int delayed);

    void startTimer();

    boolean checkDevicePassword();

    void cleanPassword();

    void updatePassword(String password);

    void upNameStart();

    void upName(byte[] data);

    void upNameEnd(int length);
}
