/*
 * Marks a BLE command as a read or a write.
 */
package com.smart.light.core.symbol;

public enum BleCommandType {
    read, write
}
