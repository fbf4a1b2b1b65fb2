package com.dorderix.otnav.AIDL;

/**
 * One request command that can be sent to XFs AIDL service
 */
public class AIDLRequest
{
    private final int id;
    private final String name;
    private final String command;

    /**
     * Constructor for the AIDLRequest class
     * @param id Id of the request command
     * @param name Name of the request command to show
     * @param command The formatted request command to send
     */
    public AIDLRequest(int id, String name, String command)
    {
        this.id = id;
        this.name = name;
        this.command = command;
    }

    /**
     * Gets the id of the request command
     * @return The id of the request command
     */
    public int getId()
    {
        return id;
    }
}
