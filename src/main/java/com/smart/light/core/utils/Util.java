/*
 * Small helpers for the light code: debug logging gated by DefaultValue.DEBUG, byte and colour
 * conversion, an order-independent key for a set of lights, and hex text in two forms, spaced
 * pairs from stringToHex and unspaced pairs read by hexToByte and hexToString, so the spaces must
 * be removed before stringToHex output is read back.
 */
package com.smart.light.core.utils;

import android.util.Log;

import com.smart.light.core.model.LightObject;
import com.smart.light.core.parameter.DefaultValue;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;

public class Util {
    /**
     * One fixed charset for both directions, so results do not depend on the platform default.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Logs only while DefaultValue.DEBUG is on.
     */
    public static void showLog(String tag, String msg) {
        if (DefaultValue.DEBUG) {
            Log.d(tag, msg);
        }
    }

    /**
     * 0..255 to the value of the same bits as a signed byte: 200 gives -56.
     */
    public static int Unsigned_signed(int value) {
        // Inputs outside 0..255 are not checked: 300 gives 44 and -5 stays -5.
        return value > 127 ? value - 256 : value;
    }

    /**
     * "RRGGBBWW" in hex, either case, to its four bytes.
     */
    public static byte[] getColorByte(String color) {
        byte[] result = new byte[4];
        for (int i = 0; i < 4; i++) {
            // color needs at least eight hex digits and only the first eight are read; fewer
            // throws StringIndexOutOfBoundsException and a non-hex pair NumberFormatException,
            // while the cast keeps the low 8 bits, so FF becomes -1.
            result[i] = (byte) Integer.parseInt(color.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * One key for a set of lights, the same whatever their order: the sorted addresses joined by
     * commas.
     */
    public static String getDevicesKey(ArrayList<LightObject> list) {
        ArrayList<String> addresses = new ArrayList<String>();
        // A null list gives the empty key.
        if (list != null) {
            for (LightObject item : list) {
                addresses.add(item.getAddress());
            }
        }
        // Sorting is what makes the key independent of order; a repeated address stays repeated.
        Collections.sort(addresses);
        StringBuilder key = new StringBuilder();
        for (String address : addresses) {
            if (key.length() > 0) key.append(",");
            key.append(address);
        }
        return key.toString();
    }

    /**
     * The UTF-8 bytes of text as hex pairs separated by spaces: "Ab" gives "41 62".
     */
    public static String stringToHex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(UTF_8)) {
            if (hex.length() > 0) hex.append(" ");
            // Formatting a byte with %02X prints it unsigned, so é gives C3 A9 rather than
            // negative numbers.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /**
     * Hex pairs without separators to bytes; an odd length or a non-hex digit throws.
     */
    public static byte[] hexToByte(String hex) throws Exception {
        // An empty string passes and gives an empty array.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + hex.length());
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * Hex of UTF-8 bytes back to text, or null when it is not hex.
     */
    public static String hexToString(String hex) {
        try {
            // Only bad hex or a null argument gives null; bytes that are not valid UTF-8 are
            // replaced by new String rather than reported.
            return new String(hexToByte(hex), UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
