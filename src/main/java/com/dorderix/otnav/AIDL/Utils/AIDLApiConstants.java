/*
 * Defines the fixed strings of a command API, namely a version, a command key and the command
 * names, along with a four-level debug enum. It holds data only, and the enum's int accessor is
 * its one piece of logic.
 */
package com.dorderix.otnav.AIDL.Utils;

public class AIDLApiConstants {
    //=====================================================================================
    //================================== все стринги для АПИ ===============================
    //=====================================================================================
    public static final String API_VERSION              = "2.0";
    public static final String CMD_TYPE_PING            = "ping";

    /**
     * Holds the same text as CMD_TYPE_VERSION, so a plain string comparison cannot tell these two
     * constants apart.
     */
    public static final String STRING_VERSION           = "version";

    /** ключ команды */
    public static final String STRING_CMD               = "cmd";

    /**
     * The command names are lowercase words with no spaces, and no two CMD_TYPE_ constants share
     * the same text.
     */
    public static final String CMD_TYPE_APPLICATION     = "application";
    public static final String CMD_TYPE_TRUCK           = "truck";
    public static final String CMD_TYPE_INDICATORSTATE  = "indicatorstate";
    public static final String CMD_TYPE_DSLOC           = "dsloc";
    public static final String CMD_TYPE_MILEAGE         = "mileage";
    public static final String CMD_TYPE_SHIPPINGINFO     = "shippinginfo";
    public static final String CMD_TYPE_AVL             = "avl";
    public static final String CMD_TYPE_DRIVETIMELEFT   = "drivetimeleft";
    public static final String CMD_TYPE_DRIVERID        = "driverid";
    public static final String CMD_TYPE_VERSION         = "version";
    public static final String CMD_TYPE_EXIT            = "exit";

    public static final String CMD_TYPE_GETINSPTRUCK     = "getinsptruck";
    public static final String CMD_TYPE_GETINSPTRAILERS   = "getinsptrailers";

    public static final String CMD_TYPE_LOGIN            = "login";
    public static final String CMD_TYPE_LOGOUT           = "logout";
    public static final String CMD_TYPE_DISCOVERTRUCKS   = "discovertrucks";
    public static final String CMD_TYPE_ACTIVATE         = "activate";
    public static final String CMD_TYPE_DESELECT_TRUCK   = "deselecttruck";
    public static final String CMD_TYPE_ONDUTY              = "onduty";
    public static final String CMD_TYPE_OFFDUTY             = "offduty";
    public static final String CMD_TYPE_VIEWINSPECTIONS     = "viewinspections";
    public static final String CMD_TYPE_PRETRIP             = "pretrip";
    public static final String CMD_TYPE_POSTTRIP            = "posttrip";
    public static final String CMD_TYPE_VIEWSUMMARY         = "viewsummary";

    public static final String CMD_TYPE_VIEWLOG             = "viewlog";
    public static final String CMD_TYPE_VIEWDUTYSTATUS      = "viewdutystatus";
    public static final String CMD_TYPE_NEWREMARK              = "newremark";

    public static final String CMD_TYPE_SETHOSSTATUS         = "sethosstatus";

    public static final String CMD_TYPE_HOOK_TRAILER         = "hooktrailer";
    public static final String CMD_TYPE_DROP_TRAILER         = "droptrailer";
    public static final String CMD_TYPE_GET_HOOKED_TRAILERS  = "gethookedtrailers";
    public static final String CMD_TYPE_GEOTAG                  = "geotag";
    public static final String CMD_TYPE_GETTRUCKNAME            = "gettruckname";

    /**
     * These two values form a connect/disconnect pair, and the two at 58 form a
     * register/unregister pair, so each action has its matching reverse.
     */
    public static final String CMD_TYPE_CBCONNECT          = "cbconnect";
    public static final String CMD_TYPE_CBDISCONNECT       = "cbdisconnect";

    public static final String CMD_TYPE_CBREGISTER          = "cbregister";
    public static final String CMD_TYPE_CBUNREGISTER        = "cbunregister";

    /**
     * Each level carries an explicit number from 0 (DBG) to 3 (ERR), so the number stays the same
     * even if the declarations are reordered, while ordinal() would change.
     */
    public static enum DebugTypes
    {
        DBG (0),
        INFO(1),
        WARN(2),
        ERR(3);

        private final int value;
        /**
         * Stores the number given in the declaration, for example 2 for WARN.
         */
        DebugTypes(int value){this.value = value;};

        /**
         * Returns the explicit level number rather than the ordinal, so ERR gives 3 however the
         * constants are ordered.
         */
        public int getValue() {
            return value;
        }

    };
}
