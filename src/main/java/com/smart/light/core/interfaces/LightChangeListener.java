/*
 * Single-method callback handed a light's new LightState: EMPTY, ON or OFF.
 */
package com.smart.light.core.interfaces;

import com.smart.light.core.symbol.LightState;

public interface LightChangeListener {

    void change(LightState state);
}
