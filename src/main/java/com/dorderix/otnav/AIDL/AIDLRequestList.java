package com.dorderix.otnav.AIDL;

import android.util.SparseArray;

import com.dorderix.otnav.AIDL.Utils.AIDLStringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.dorderix.otnav.AIDL.Utils.AIDLStringUtils.empty;
import static com.dorderix.otnav.AIDL.Utils.AIDLStringUtils.hasContent;

/**
 * List of request commands and their ids
 */
public class AIDLRequestList
{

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

         requestList.add(new AIDLRequest(0, "Ping Dorderix XRS (ping)", formatCommand("ping", empty(), "2.0")));
        requestList.add(new AIDLRequest(1, "Application Name (application)", formatCommand("application", empty(), "2.0")));
        requestList.add(new AIDLRequest(2, "Application Version (version)", formatCommand("version", empty(), "2.0")));
        requestList.add(new AIDLRequest(3, "Terminate Dorderix XRS (exit)", formatCommand("exit", "code=123456", "2.0")));
        requestList.add(new AIDLRequest(4, "Driver Login (login)", formatCommand("login", "did=driver01;pwd=12345678;vehicle=OtabbVehicleName", "2.0")));
       requestList.add(new AIDLRequest(5, "Driver Logout (logout)", formatCommand("logout", "mode=silent", "2.0")));
        requestList.add(new AIDLRequest(6, "Discover trucks (discovertrucks)", formatCommand("discovertrucks", "mode=m", "2.0")));
        requestList.add(new AIDLRequest(7, "Select Truck (truck)", formatCommand("truck", "addr=00.A0.96.C4.F1.29", "2.0")));
        requestList.add(new AIDLRequest(8, "Deselect Truck (deselecttruck)", formatCommand("deselecttruck", empty(), "2.0")));
        requestList.add(new AIDLRequest(9, "Get Truck Name (gettruckname)", formatCommand("gettruckname", "addr=00.A0.96.C4.F1.29", "2.0")));
         requestList.add(new AIDLRequest(10, "Pre-Trip inspection (pretrip)", formatCommand("pretrip", "type=tractor;name=T102;mode=standard", "2.0")));
         requestList.add(new AIDLRequest(11, "Post-Trip inspection (posttrip)", formatCommand("posttrip", "type=tractor;name=T232;mode=silent", "2.0")));
        requestList.add(new AIDLRequest(12, "Get Inspected Truck (getinsptruck)", formatCommand("getinsptruck", empty(), "2.0")));
        requestList.add(new AIDLRequest(13, "Get Inspected Trailers (getinsptrailers)", formatCommand("getinsptrailers", empty(), "2.0")));
        requestList.add(new AIDLRequest(14, "View Inspections (viewinspections)", formatCommand("viewinspections", empty(), "2.0")));
        requestList.add(new AIDLRequest(15, "Hook Trailer (hooktrailer)", formatCommand("hooktrailer", "name=trailer703", "2.0")));
        requestList.add(new AIDLRequest(16, "Drop Trailer (droptrailer)", formatCommand("droptrailer", "name=trailer703", "2.0")));
        requestList.add(new AIDLRequest(17, "Get Hooked Trailers (gethookedtrailers)", formatCommand("gethookedtrailers", empty(), "2.0")));
        requestList.add(new AIDLRequest(18, "Get Mileage (mileage)", formatCommand("mileage", empty(), "2.0")));
        requestList.add(new AIDLRequest(19, "Set Duty Status Change Location (dsloc)", formatCommand("dsloc", "lat=44.66459;lon=-111.10672", "2.0")));
        requestList.add(new AIDLRequest(20, "Set HOS Status (sethosstatus)", formatCommand("sethosstatus", "status=Off", "2.0")));
        requestList.add(new AIDLRequest(21, "Create a Remark (newremark)", formatCommand("newremark", "msg=text", "2.0")));
        requestList.add(new AIDLRequest(22, "Drive Time Left (drivetimeleft)", formatCommand("drivetimeleft", empty(), "2.0")));
        requestList.add(new AIDLRequest(23, "Get Driver Details (driverid)", formatCommand("driverid", empty(), "2.0")));
        requestList.add(new AIDLRequest(24, "On Duty (onduty)", formatCommand("onduty", empty(), "2.0")));
        requestList.add(new AIDLRequest(25, "Off Duty (offduty)", formatCommand("offduty", empty(), "2.0")));
        requestList.add(new AIDLRequest(26, "Create Shipping Info (shippinginfo)", formatCommand("shippinginfo", "type=0;text=M50", "2.0")));
        requestList.add(new AIDLRequest(27, "View Daily Summary (viewsummary)", formatCommand("viewsummary", empty(), "2.0")));
       requestList.add(new AIDLRequest(28, "View Driver Log (viewlog)", formatCommand("viewlog", empty(), "2.0")));
        requestList.add(new AIDLRequest(29, "View Duty Status (viewdutystatus)", formatCommand("viewdutystatus", empty(), "2.0")));
        requestList.add(new AIDLRequest(30, "Activate Dorderix XRS window (activate)", formatCommand("activate", empty(), "2.0")));
        requestList.add(new AIDLRequest(31, "Read AVL - GPS & ECM data (avl)", formatCommand("avl", empty(), "2.0")));
        requestList.add(new AIDLRequest(32, "Request a Geotag (geotag)", formatCommand("geotag", "lat=44.66459;lon=-111.10672", "2.0")));
        requestList.add(new AIDLRequest(33, "Get Indicator/LED state (indicatorstate)", formatCommand("indicatorstate", "type=0", "2.0")));
        requestList.add(new AIDLRequest(34, "Register callback (cbregister)", formatCommand("cbregister", "cbipctype=socket;cbaddr=XXX", "2.0")));
        requestList.add(new AIDLRequest(35, "Unregister callback (cbunregister)", formatCommand("cbunregister", "cbipctype=socket;cbaddr=XXX", "2.0")));
        requestList.add(new AIDLRequest(36, "Connect callback (cbconnect)", formatCommand("cbconnect", "ipcid=XXX;cbevent=dutystatuschange;cbarg=XXX", "2.0")));
        requestList.add(new AIDLRequest(37, "Disconnect callback (cbdisconnect)", formatCommand("cbdisconnect", "ipcid=XXX;cbevent=dutystatuschange;cbarg=XXX", "2.0")));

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
        String returnString = String.format("%1$s=%2$s", "cmd", cmd);

        if(hasContent(params)){
            returnString = String.format("%1$s;%2$s", returnString, params);
        }
        if(hasContent(version)){
            returnString = String.format("%1$s;%2$s=%3$s", returnString, "version", version);
        }

        return returnString;
    }

    /**
     * Gets a list of request commands that tells the OTM which commands it can send
     * @return A list of commands to send over AIDL
     */
    public List<AIDLRequest> getList()
    {
        return requestList;
    }

    public AIDLRequest getRequest(int id){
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
        String cmd = AIDLStringUtils.getParseValue(requestCommand, "cmd", AIDLStringUtils.empty()).trim().toLowerCase(Locale.ROOT);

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
        return ("login".equals(cmd) || "logout".equals(cmd) || "pretrip".equals(cmd) || "posttrip".equals(cmd) ||
                "viewsummary".equals(cmd) || "viewinspections".equals(cmd) || "viewlog".equals(cmd));
    }
}
