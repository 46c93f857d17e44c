/*
 * Told of each LightObject a scan finds, of the whole list whenever it changes, and of the scan's
 * end.
 */
package com.smart.light.core.interfaces;

import com.smart.light.core.model.LightObject;

import java.util.ArrayList;

/**
 * Listener of the scan thread.
 */
public interface ScanDeviceInterface {

    void discoverDevice(LightObject device);

    void changeDevices(ArrayList<LightObject> devices);

    void scanEnd();
}
