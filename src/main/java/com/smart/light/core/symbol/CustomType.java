/*
 * Each value selects one build's branches when set in CURR_CUSTOM.
 */
package com.smart.light.core.symbol;

/**
 * The customer builds the library serves; DefaultValue.CURR_CUSTOM holds the one in use.
 */
public enum CustomType {
    ZX, ZX_NONE, CWD, JD, Asbis, Roscom, Roscom_encrypt, Elgato
}
