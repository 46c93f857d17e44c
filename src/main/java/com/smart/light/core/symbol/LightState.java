/*
 * Light power states with fixed int codes; getValue returns the code, which here matches each
 * constant's position.
 */
package com.smart.light.core.symbol;

public enum LightState {
    /**
     * EMPTY is 0, ON 1, OFF 2; these equal the ordinals.
     */
    EMPTY(0), ON(1), OFF(2);

    LightState(int value) {
        this.value = value;
    }

    private final int value;

    public final int getValue() {
        return value;
    }
}
