package com.dorderix.otnav.AIDL;

import android.util.SparseArray;

import com.dorderix.otnav.AIDL.Utils.AIDLStringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.dorderix.otnav.AIDL.Utils.AIDLApiConstants.*;
import static com.dorderix.otnav.AIDL.Utils.AIDLStringUtils.empty;
import static com.dorderix.otnav.AIDL.Utils.AIDLStringUtils.hasContent;

/**
 * List of request commands and their ids
 */
public class AIDLRequestList
{

    /**
     * The list keeps display order, and the map gives lookup by id.
     */
    private List<AIDLRequest> requestList;
    private SparseArray<AIDLRequest> requestMap;

    /**
     * Constructor for the AIDLRequestList class
     */
    public AIDLRequestList()
    {
        init();
    }

    /**
     * Initializes the list of request commands to be run
     */
    private void init()
    {
        requestList = new ArrayList<AIDLRequest>();

        // Ids must be unique. SparseArray.put keeps only the last request for a repeated id, while
        // the list keeps both.
        requestList.add(new AIDLRequest(0, "Ping Dorderix XRS (ping)", formatCommand(CMD_TYPE_PING, empty(), API_VERSION)));
        requestList.add(new AIDLRequest(1, "Application Name (application)", formatCommand(CMD_TYPE_APPLICATION, empty(), API_VERSION)));
        requestList.add(new AIDLRequest(2, "Application Version (version)", formatCommand(CMD_TYPE_VERSION, empty(), API_VERSION)));
        // AIDLManager unbinds after any command containing the text "cmd=exit", so this request
        // ends the binding once its response is queued.
        requestList.add(new AIDLRequest(3, "Terminate Dorderix XRS (exit)", formatCommand(CMD_TYPE_EXIT, "code=123456", API_VERSION)));
        requestList.add(new AIDLRequest(4, "Driver Login (login)", formatCommand(CMD_TYPE_LOGIN, "did=driver01;pwd=12345678;vehicle=OtabbVehicleName", API_VERSION)));
        requestList.add(new AIDLRequest(5, "Driver Logout (logout)", formatCommand(CMD_TYPE_LOGOUT, "mode=silent", API_VERSION)));
        requestList.add(new AIDLRequest(6, "Discover trucks (discovertrucks)", formatCommand(CMD_TYPE_DISCOVERTRUCKS, "mode=m", API_VERSION)));
        requestList.add(new AIDLRequest(7, "Select Truck (truck)", formatCommand(CMD_TYPE_TRUCK, "addr=00.A0.96.C4.F1.29", API_VERSION)));
        requestList.add(new AIDLRequest(8, "Deselect Truck (deselecttruck)", formatCommand(CMD_TYPE_DESELECT_TRUCK, empty(), API_VERSION)));
        requestList.add(new AIDLRequest(9, "Get Truck Name (gettruckname)", formatCommand(CMD_TYPE_GETTRUCKNAME, "addr=00.A0.96.C4.F1.29", API_VERSION)));
        requestList.add(new AIDLRequest(10, "Pre-Trip inspection (pretrip)", formatCommand(CMD_TYPE_PRETRIP, "type=tractor;name=T102;mode=standard", API_VERSION)));
        requestList.add(new AIDLRequest(11, "Post-Trip inspection (posttrip)", formatCommand(CMD_TYPE_POSTTRIP, "type=tractor;name=T232;mode=silent", API_VERSION)));
        requestList.add(new AIDLRequest(12, "Get Inspected Truck (getinsptruck)", formatCommand(CMD_TYPE_GETINSPTRUCK, empty(), API_VERSION)));
        requestList.add(new AIDLRequest(13, "Get Inspected Trailers (getinsptrailers)", formatCommand(CMD_TYPE_GETINSPTRAILERS, empty(), API_VERSION)));
        requestList.add(new AIDLRequest(14, "View Inspections (viewinspections)", formatCommand(CMD_TYPE_VIEWINSPECTIONS, empty(), API_VERSION)));
        requestList.add(new AIDLRequest(15, "Hook Trailer (hooktrailer)", formatCommand(CMD_TYPE_HOOK_TRAILER, "name=trailer703", API_VERSION)));
        requestList.add(new AIDLRequest(16, "Drop Trailer (droptrailer)", formatCommand(CMD_TYPE_DROP_TRAILER, "name=trailer703", API_VERSION)));
        requestList.add(new AIDLRequest(17, "Get Hooked Trailers (gethookedtrailers)", formatCommand(CMD_TYPE_GET_HOOKED_TRAILERS, empty(), API_VERSION)));
        requestList.add(new AIDLRequest(18, "Get Mileage (mileage)", formatCommand(CMD_TYPE_MILEAGE, empty(), API_VERSION)));
        requestList.add(new AIDLRequest(19, "Set Duty Status Change Location (dsloc)", formatCommand(CMD_TYPE_DSLOC, "lat=44.66459;lon=-111.10672", API_VERSION)));
        requestList.add(new AIDLRequest(20, "Set HOS Status (sethosstatus)", formatCommand(CMD_TYPE_SETHOSSTATUS, "status=Off", API_VERSION)));
        requestList.add(new AIDLRequest(21, "Create a Remark (newremark)", formatCommand(CMD_TYPE_NEWREMARK, "msg=text", API_VERSION)));
        requestList.add(new AIDLRequest(22, "Drive Time Left (drivetimeleft)", formatCommand(CMD_TYPE_DRIVETIMELEFT, empty(), API_VERSION)));
        requestList.add(new AIDLRequest(23, "Get Driver Details (driverid)", formatCommand(CMD_TYPE_DRIVERID, empty(), API_VERSION)));
        requestList.add(new AIDLRequest(24, "On Duty (onduty)", formatCommand(CMD_TYPE_ONDUTY, empty(), API_VERSION)));
        requestList.add(new AIDLRequest(25, "Off Duty (offduty)", formatCommand(CMD_TYPE_OFFDUTY, empty(), API_VERSION)));
        requestList.add(new AIDLRequest(26, "Create Shipping Info (shippinginfo)", formatCommand(CMD_TYPE_SHIPPINGINFO, "type=0;text=M50", API_VERSION)));
        requestList.add(new AIDLRequest(27, "View Daily Summary (viewsummary)", formatCommand(CMD_TYPE_VIEWSUMMARY, empty(), API_VERSION)));
        requestList.add(new AIDLRequest(28, "View Driver Log (viewlog)", formatCommand(CMD_TYPE_VIEWLOG, empty(), API_VERSION)));
        requestList.add(new AIDLRequest(29, "View Duty Status (viewdutystatus)", formatCommand(CMD_TYPE_VIEWDUTYSTATUS, empty(), API_VERSION)));
        requestList.add(new AIDLRequest(30, "Activate Dorderix XRS window (activate)", formatCommand(CMD_TYPE_ACTIVATE, empty(), API_VERSION)));
        requestList.add(new AIDLRequest(31, "Read AVL - GPS & ECM data (avl)", formatCommand(CMD_TYPE_AVL, empty(), API_VERSION)));
        requestList.add(new AIDLRequest(32, "Request a Geotag (geotag)", formatCommand(CMD_TYPE_GEOTAG, "lat=44.66459;lon=-111.10672", API_VERSION)));
        requestList.add(new AIDLRequest(33, "Get Indicator/LED state (indicatorstate)", formatCommand(CMD_TYPE_INDICATORSTATE, "type=0", API_VERSION)));
        requestList.add(new AIDLRequest(34, "Register callback (cbregister)", formatCommand(CMD_TYPE_CBREGISTER, "cbipctype=socket;cbaddr=XXX", API_VERSION)));
        requestList.add(new AIDLRequest(35, "Unregister callback (cbunregister)", formatCommand(CMD_TYPE_CBUNREGISTER, "cbipctype=socket;cbaddr=XXX", API_VERSION)));
        requestList.add(new AIDLRequest(36, "Connect callback (cbconnect)", formatCommand(CMD_TYPE_CBCONNECT, "ipcid=XXX;cbevent=dutystatuschange;cbarg=XXX", API_VERSION)));
        requestList.add(new AIDLRequest(37, "Disconnect callback (cbdisconnect)", formatCommand(CMD_TYPE_CBDISCONNECT, "ipcid=XXX;cbevent=dutystatuschange;cbarg=XXX", API_VERSION)));

        // Capacity is preset to the list size, since every request gets one entry.
        requestMap = new SparseArray<AIDLRequest>(requestList.size());
        for (int j = 0; j < requestList.size(); j++){
            AIDLRequest commandItem = requestList.get(j);
            requestMap.put(commandItem.getId(), commandItem);
        }
    }

    /**
     * Formats a raw request command to have the appropriate view text and have the appropriate syntax for XFs AIDL service
     * @param cmd Command to send
     * @param params Parameters to send with the raw command
     * @param version Version to send with the raw command
     * @return A properly formatted AIDL commmand to send to XFs AIDL service
     */
    private String formatCommand(String cmd, String params, String version)
    {
        // If STRING_CMD is "cmd" and STRING_VERSION is "version", then cmd "login", params
        // "did=a;pwd=b" and version "2.0" give "cmd=login;did=a;pwd=b;version=2.0".
        String returnString = String.format("%1$s=%2$s", STRING_CMD, cmd);

        // Params without content are left out, so no empty field appears between semicolons.
        if(hasContent(params)){
            returnString = String.format("%1$s;%2$s", returnString, params);
        }
        if(hasContent(version)){
            returnString = String.format("%1$s;%2$s=%3$s", returnString, STRING_VERSION, version);
        }

        return returnString;
    }

    /**
     * Gets a list of request commands that tells the OTM which commands it can send
     * @return A list of commands to send over AIDL
     */
    public List<AIDLRequest> getList()
    {
        // Returns the live list, not a copy. Changes made by a caller alter this instance but not
        // the id map.
        return requestList;
    }

    public AIDLRequest getRequest(int id){
        // SparseArray.get returns null for an unknown id.
        return requestMap.get(id);
    }

    /**
     * Static method to help the OTM in deciding whether Odyssey should be brought to the foreground or sent to the background depending
     * on which request command was sent
     * @param requestCommand The request command that was sent
     * @return true or false depending on whether Odyssey should be brought to the foreground
     */
    public static boolean shouldActivateThisApp(String requestCommand)
    {
        // Trimmed and lowercased with Locale.ROOT, so the match ignores case and surrounding
        // spaces whatever the device locale.
        String cmd = AIDLStringUtils.getParseValue(requestCommand, STRING_CMD, AIDLStringUtils.empty()).trim().toLowerCase(Locale.ROOT);

        if(AIDLStringUtils.isEmpty(cmd))
            return false;

        return isActivateThisApp(cmd);
    }

    /**
     * Determines whether XRS should activate itself based on the command executed
     * @param cmd Cmd that was executed
     * @return True or False will determine whether XRS should activate itself upon return from XFs AIDL Service
     */
    private static boolean isActivateThisApp(String cmd)
    {
        // Only these seven commands return true. The input is lowercase, so each constant must be
        // lowercase to ever match.
        return (CMD_TYPE_LOGIN.equals(cmd) || CMD_TYPE_LOGOUT.equals(cmd) || CMD_TYPE_PRETRIP.equals(cmd) || CMD_TYPE_POSTTRIP.equals(cmd) ||
                CMD_TYPE_VIEWSUMMARY.equals(cmd) || CMD_TYPE_VIEWINSPECTIONS.equals(cmd) || CMD_TYPE_VIEWLOG.equals(cmd));
    }
}
