/*
 * Names three device fold positions; no values or behaviour are attached.
 */
package com.dorderix.otnav;

public enum DeviceFoldingState {
    CLOSED,
    HALF_OPEN,
    OPEN
}
