/*
 * Mutable HTTP request parameter: a name/value pair that can be flagged as file content, with its
 * own content type.
 */
package com.dorderix.otnav;

public class HTTPParameter {
    public String Name = "";
    public String Value = "";
    public boolean IsFileContent = false;
    public String FileContentType = "";

    public HTTPParameter() {
    }

    /**
     * This form leaves the parameter as plain text with an empty content type.
     */
    public HTTPParameter(String pair_Name, String pair_Value) {
        this.Name = pair_Name;
        this.Value = pair_Value;
    }

    public HTTPParameter(String p_Name, String p_Value, boolean p_IsFileContent, String p_FileContentType) {
        this.Name = p_Name;
        this.Value = p_Value;
        this.IsFileContent = p_IsFileContent;
        this.FileContentType = p_FileContentType;
    }
}
