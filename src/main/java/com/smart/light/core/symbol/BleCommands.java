/*
 * Builds fixed-length command frames for the light over BLE. Each getter allocates a zeroed array
 * and writes an opcode constant into byte 0, and a few also fill parameter bytes. Most frames are
 * 9 bytes and the name frame is 20. Some commands pick a different opcode or frame length by
 * CustomType, so callers must pass the device type. The timer builder packs a duration into
 * big-endian bytes, with a layout that depends on the type.
 */
package com.smart.light.core.symbol;

public class BleCommands {
    public static final String TAG = BleCommands.class.getSimpleName();

    public static final int READ_ERROR_CODE = 1;
    public static final int GRADUAL_CHANGE = 21;
    public static final int GRADUAL_CHANGE_ELGATO = 53;
    public static final int RGBW = 20;
    public static final int RGBW_ELGATO = 52;
    public static final int MODE_FLASH = 69;
    public static final int SET_AUTOMATIC_SWITCH = 64;

    public static final int UPDATE_PASSWORD = 36;
    public static final int SEND_PASSWORD = 33;
    public static final int CLEAN_PASSWORD = 32;

    public static final int GET_NAME = -128;
    public static final int UPDATE_NAME_END = 32;


    /**
     * Every 9-byte frame starts here with all bytes zero, so any parameter byte left unset goes
     * out as 0.
     */
    public static byte[] getEmptyCommand() {
        return new byte[9];
    }

    public static byte[] getEmptyCommandForName() {
        return new byte[20];
    }

    public static byte[] getReadErrorCodeCommand() {
        byte[] rs = getEmptyCommand();
        rs[0] = READ_ERROR_CODE;
        return rs;
    }

    /**
     * 自动开关灯
     */
    public static byte[] getAutomaticSwitchCommand() {
        byte[] rs = new byte[9];
        rs[0] = SET_AUTOMATIC_SWITCH;
        return rs;
    }

    public static byte[] getModeFlashCommand() {
        byte[] rs = getEmptyCommand();
        rs[0] = MODE_FLASH;
        return rs;
    }

    public static byte[] getUpdatePasswordCommand() {
        byte[] rs = getEmptyCommand();
        rs[0] = UPDATE_PASSWORD;
        return rs;
    }

    public static byte[] getSendPasswordCommand() {
        byte[] rs = getEmptyCommand();
        rs[0] = SEND_PASSWORD;
        return rs;
    }

    public static byte[] getCleanPasswordCommand() {
        byte[] rs = getEmptyCommand();
        rs[0] = CLEAN_PASSWORD;
        return rs;
    }

    public static byte[] getRGBWCommand(CustomType type) {
        byte[] rs = getEmptyCommand();
        // Elgato devices use opcode 52 here instead of 20.
        rs[0] = (byte) (type == CustomType.Elgato ? RGBW_ELGATO : RGBW);
        return rs;
    }

    public static byte[] getGradualChange(CustomType type) {
        byte[] rs;
        // These four types get a single zero byte with no opcode. Elgato gets a 13-byte frame
        // opening with 53, and all other types get the standard 9-byte frame opening with 21.
        if (type == CustomType.CWD || type == CustomType.JD || type == CustomType.ZX_NONE || type == CustomType.Roscom) {
            rs = new byte[1];
        } else if (type == CustomType.Elgato) {
            rs = new byte[13];
            rs[0] = GRADUAL_CHANGE_ELGATO;
        } else {
            rs = new byte[9];
            rs[0] = GRADUAL_CHANGE;
        }
        return rs;
    }

    public final static int TIMER_CLOSE = 63;
    public final static int TIMER_ADD = 48;
    public final static int TIMER_START = 49;

    /**
     * 停止计时器
     */
    public static byte[] getTimerCloseCommand() {
        byte[] rs = getEmptyCommand();
        rs[0] = TIMER_CLOSE;
        return rs;
    }


    /**
     * 创建计时器
     */
    private static byte[] getTimerAddCommand() {
        byte[] rs = getEmptyCommand();
        rs[0] = TIMER_ADD;
        return rs;
    }

    /**
     * 开启计时器
     */
    public static byte[] getTimerStartCommand() {
        byte[] rs = getEmptyCommand();
        rs[0] = TIMER_START;
        return rs;
    }


    /**
     * The length is cut to its low 8 bits, so a length of 300 is sent as 44.
     */
    public static byte[] getUpNameEndCommand(int length) {
        byte[] rs = getEmptyCommandForName();
        rs[0] = UPDATE_NAME_END;
        rs[1] = (byte) length;
        return rs;
    }


    /**
     * 创建计时器，后面的byte[]是计算时间
     */
    public static byte[] getTimerAddCommand(int state, long time, CustomType type) {
        byte[] rs;
        // JD frames put an on/off flag in byte 0: -128 for ON, 64 for OFF, otherwise 0. The raw
        // time value follows as four big-endian bytes, e.g. time 0x01020304 gives bytes 1, 2, 3,
        // 4.
        if (type == CustomType.JD) {
            rs = getEmptyCommand();
            if (state == LightState.ON.getValue()) {
                rs[0] = GET_NAME;
            } else if (state == LightState.OFF.getValue()) {
                rs[0] = 64;
            } else {
                rs[0] = 0;
            }
            rs[1] = (byte) (time / 0x1000000);
            rs[2] = (byte) ((time / 0x10000) % 0x100);
            rs[3] = (byte) ((time / 0x100) % 0x100);
            rs[4] = (byte) (time % 0x100);
        } else {
            // Other types send the state in byte 1 and the time as whole minutes in bytes 2 and 3.
            // For example, 5,400,000 ms is 90 minutes, giving 0 and 90; minute counts above 65535
            // wrap.
            rs = getTimerAddCommand();
            rs[1] = (byte) state;
            long minute = time / 1000 / 60;
            rs[2] = (byte) ((minute / 0x100) % 0x100);
            rs[3] = (byte) (minute % 0x100);
        }
        return rs;
    }


}
