/*
 * Kept in LightObject.authorizeState, where tests watch REFUSE turn into PASS.
 */
package com.smart.light.core.symbol;

/**
 * Password state of a light: NOTHING has no lock, DEFAULT is not yet checked, PASS accepted,
 * REFUSE refused.
 */
public enum AuthorizeState {
    NOTHING, DEFAULT, PASS, REFUSE
}
