package com.dorderix.otnav.AIDL;

/**
 * Structure to hold a request command and the server's response to it
 */
public class AIDLResponse
{
    /**
     * Immutable pair created once per dequeued command. The result is empty when the command could
     * not be sent, or holds exception text when sending failed.
     */
    private final String requestCommand;
    private final String responseResult;
    /**
     * Computed from the command text at creation, not from the server's reply.
     */
    private final boolean shouldActivateThisApp;

    /**
     * Constructor for AIDLResponse class
     * @param requestCommand The request command that was sent
     * @param responseResult The response from the request command
     * @param shouldActivateThisApp Determines whether Odyssey should be brought to the foreground to present a notification to the operator
     */
    public AIDLResponse(String requestCommand, String responseResult, boolean shouldActivateThisApp)
    {
        this.requestCommand = requestCommand;
        this.responseResult = responseResult;
        this.shouldActivateThisApp = shouldActivateThisApp;
    }

    /**
     * Gets the request command that was executed
     * @return The request command that was executed
     */
    public String getRequestCommand()
    {
        return requestCommand;
    }

    /**
     *  Gets the response for the corresponding request command
     * @return The response for the corresponding request command
     */
    public String getResponseResult()
    {
        return responseResult;
    }

    /**
     * Determines whether Odyssey should be brought to the foreground or not
     * @return True or false to bring Odyssey to the foreground
     */
    public boolean getShouldActivateThisApp()
    {
        return shouldActivateThisApp;
    }
}
