/*
 * Mutable name/value pair for an HTTP header; both fields default to empty strings.
 */
package com.dorderix.otnav;

public class HTTPHeader {
    public String Name = "";
    public String Value = "";

    public HTTPHeader() {
    }

    public HTTPHeader(String pair_Name, String pair_Value) {
        this.Name = pair_Name;
        this.Value = pair_Value;
    }
}
