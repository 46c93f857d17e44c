/*
 * Callbacks a screen implements to hear each LightObject connect, disconnect, get its services
 * ready, finish reading its content or be refused its password, plus addresses found, scan end and
 * device-list changes, the last returning an int.
 */
package com.smart.light.core.interfaces;

import com.smart.light.core.model.LightObject;

/**
 * Screen that follows the lights' connection states.
 */
public interface LightServiceInterface {

    void lightConnect(LightObject lightObject);

    void lightDisconnect(LightObject lightObject);

    void lightReadyServices(LightObject lightObject);

    void getContentComplete(LightObject lightObject);

    void discoverDevice(String address);

    void scanDeviceEnd();

    int changeDevices();

    void authorizeRefuse(LightObject lightObject);
}
