/*
 * Log severity levels whose integer values, rising from DBG to ERR, are passed to native logging.
 */
package com.dorderix.otnav;

public enum DebugTypes {
    DBG(0),
    INFO(1),
    WARN(2),
    ERR(3);
    
    private final int valueEnum;

    public int getValue() {
        return this.valueEnum;
    }

    DebugTypes(int value) {
        this.valueEnum = value;
    }
}
