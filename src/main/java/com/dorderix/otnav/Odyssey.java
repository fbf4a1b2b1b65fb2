package com.dorderix.otnav;

import android.app.NativeActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleObserver;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.dorderix.otnav.AIDL.AIDLManager;
import com.dorderix.otnav.broadcast.NavBroadcastSender;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Odyssey extends NativeActivity implements LocationListener, GpsStatus.NmeaListener, GpsStatus.Listener,
        com.google.android.gms.location.LocationListener, LifecycleObserver, AudioManager.OnAudioFocusChangeListener {

    public static final class SoftKeyboardTextView extends TextView {

        public SoftKeyboardTextView(Context context) {
            super(context);
        }

        public SoftKeyboardTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public SoftKeyboardTextView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            return super.dispatchKeyEvent(event);
        }
    }

    private static final String TAG = Odyssey.class.getName();

    static {
        System.loadLibrary("Adeona");
    }

    private SoftKeyboardTextView _mSoftKeyboardTextView;

    private static final int ALERT_DIALOG_CONFIG_CHANGED = 1;
    private static final int REQUEST_CHECK_SETTINGS = 1;
    private static final String SettingsConfigStoreName = "Settings";
    private static final String OperatorConfigStoreName = "User";
    private static final String CS_SECTION_VOLUME = "Volume";
    private static final String CS_KEY_IsMaxVolumeEnabled = "IsMaxVolumeEnabled";
    private static final String CS_KEY_IsVolumeEnabledOnMute = "IsVolumeEnabledOnMute";
    private static final String MAP_DATA_DIR_PATH = "/NaviMaps/Routenet10/";
    private static final String DEF_TRUE = "true";
    private static final String HTTP_MULT_FORM_BOUNDARY = "AaB03x";
    private static final String HTTP_MULT_FORM_TWO_HYPHENS = "--";
    private static final String HTTP_MULT_FORM_CRLF = "\r\n";
    private static final String CS_SECTION_DISPLAY_CONTROLS = "DisplayControls";
    private static final String CS_SECTION_TRIPS = "Trips";
    private static final String CS_SECTION_XRS_MOBILE_COMMUNICATOR = "XRSMobileCommunicator";
    private static final String CS_KEY_IsDriverTimeLeftEnabled = "IsDriverTimeLeftEnabled";
    private static final String CS_KEY_IsHOSStatusEnabled = "IsHOSStatusEnabled";
    private static final String CS_KEY_IsXRSMobileIPCCommunicationEnabled = "IsXRSMobileIPCCommunicationEnabled";
    private static final String CS_KEY_UseGoogleApiLocation = "UseGoogleApiLocation";
    private static final boolean DEFAULT_BooleanUseGoogleApiLocation = true;
    private static final String CS_KEY_XRSCanModifyPathSettings = "XRSCanModifyPathSettings";
    private static final String DEFAULT_XRSCanModifyPathSettings = "FALSE";
    private static final String CS_KEY_XRSCanModifyVehicleProfile = "XRSCanModifyVehicleProfile";
    private static final String DEFAULT_XRSCanModifyVehicleProfile = "FALSE";
    private static final String DEF_TIME_TO_RESET_XRS_MOBILE_DATA_ON_NO_UPDATE_IN_MINS = "15";
    private static final String CS_KEY_TIME_TO_RESET_XRS_MOBILE_DATA_ON_NO_UPDATE_IN_MINS = "TimeToResetXRSMobileDataOnNoUpdateInMins";
    private static final int INT_DEF_TIME_TO_RESET_XRS_MOBILE_DATA_ON_NO_UPDATE_IN_MINS = 15;

    private static final String CS_SECTION_GPS = "GPS";
    private static final String CS_KEY_GoogleLocationRequestFastestInterval = "GoogleLocationRequestFastestInterval";
    private static final String CS_KEY_GoogleLocationRequestInterval = "GoogleLocationRequestInterval";
    private static final String CS_KEY_GoogleLocationRequestMaxWaitTime = "GoogleLocationRequestMaxWaitTime";
    private static final String CS_KEY_GoogleLocationRequestPriority = "GoogleLocationRequestPriority";
    private static final String CS_KEY_GoogleLocationRequestSmallestDisplacement = "GoogleLocationRequestSmallestDisplacement";
    private static final String CS_KEY_GoogleLocationRequestUseMaxWaitTime = "GoogleLocationRequestUseMaxWaitTime";
    private static final String DEFAULT_GoogleLocationRequestFastestInterval = "1000";
    private static final String DEFAULT_GoogleLocationRequestInterval = "1000";
    private static final String DEFAULT_GoogleLocationRequestMaxWaitTime = "1000";
    private static final String DEFAULT_GoogleLocationRequestPriority = "100";
    private static final String DEFAULT_GoogleLocationRequestSmallestDisplacement = "1.2";
    private static final String DEFAULT_GoogleLocationRequestUseMaxWaitTime = "false";
    private static final int DEFAULT_IntGoogleLocationRequestFastestInterval = 1000;
    private static final int DEFAULT_IntGoogleLocationRequestInterval = 1000;
    private static final int DEFAULT_IntGoogleLocationRequestMaxWaitTime = 1000;
    private static final int DEFAULT_IntGoogleLocationRequestPriority = 100;
    private static final float DEFAULT_FloatGoogleLocationRequestSmallestDisplacement = 1.2F;
    private static final boolean DEFAULT_BooleanGoogleLocationRequestUseMaxWaitTime = false;
    
    private static final String DEFAULT_IsMaxVolumeEnabled = "FALSE";
    private static final String DEFAULT_IsVolumeEnabledOnMute = "FALSE";
    private static final String DEFAULT_IsDriverTimeLeftEnabled = "FALSE";
    private static final String DEFAULT_IsHOSStatusEnabled = "FALSE";
    private static final String DEFAULT_IsXRSMobileIPCCommunicationEnabled = "FALSE";
    private static final String DEFAULT_UseGoogleApiLocation = "true";
    private static final boolean DEFAULT_BooleanIsXRSMobileIPCCommunicationEnabled = false;
    private static final boolean DEFAULT_BooleanIsHOSStatusEnabled = false;
    private static final boolean DEFAULT_BooleanIsDriverTimeLeftEnabled = false;
    private static final boolean DEFAULT_BooleanIsMaxVolumeEnabled = false;

    private static final String CS_SECTION_AMGC = "AMGC";
    private static final String CS_KEY_IS_OVERVIEW_ENABLED = "IsOverviewEnabled";
    private static final String CS_KEY_AMGC_SSID_PREFIX = "AMGC_SSID_Prefix";
    private static final String AMGC_SSID_PREFIX = "OT_BB";
    private static final String ETHERNET_GATEWAY = "[dhcp.eth0.gateway]";

    private static final String GEO_URI_SCHEME = "geo";
    private static final String FEDEX_PACKAGE = "PackagesApp.Droid";
    private static final String RN_MOBILE_PACKAGE = "com.roadnet.mobile.amx";
    private static final String PENSKE_PACKAGE = "net.penskelogistics.mweb.cellcomm";
    private static final String XRS_PACKAGE = "com.xata.ignition";
    private static List<String> HOS_PACKAGES;
    private static List<String> MILES_AHEAD_PACKAGES;
    private static boolean bIsXRSCommThreadRunning = false;
    private static boolean bWasAIDLBackgroundThreadPreviouslyStarted = false;

    public static void CreateLog(int logLevel, String logText) {
        String fileName = Odyssey.class.getName() + ".java";
        StackTraceElement[] steCallStack = Thread.currentThread().getStackTrace();
        // Index 3 is the method that called CreateLog
        String methodName;
        try
        {
            methodName = steCallStack[3].getMethodName();
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            e.printStackTrace();
            methodName = "(No Method Found)";
        }
        nativeCreateLog(fileName, methodName, logLevel, logText);
    }

    public static void CreateCallStackLog(String logText, Exception ex) {
        StringWriter exeptionStringWriter = new StringWriter();
        PrintWriter errorPrintWriter = new PrintWriter(exeptionStringWriter);
        ex.printStackTrace(errorPrintWriter);
        errorPrintWriter.flush();

        // Dump the Call Stack to the Odyssey Log
        CreateLog(DebugTypes.ERR.getValue(), logText + exeptionStringWriter);
    }

    public void LogLineToPhysicalOrAndroidLogs_Helper(boolean bLogToPhysicalLog, int level, String text) {
        if(bLogToPhysicalLog)
        {
            Odyssey.CreateLog(level, text);
        }
        else
        {
            if(level == DebugTypes.ERR.getValue())
            {
                Log.e(TAG, text);
            }
            else if(level == DebugTypes.INFO.getValue())
            {
                Log.i(TAG, text);
            }
            else if(level == DebugTypes.DBG.getValue())
            {
                Log.d(TAG, text);
            }
            else
            {
                Log.d(TAG, "(Unknown log level): " + text);
            }
        }
    }

    public String GetRelativePathToAppDirectory(boolean bLogToPhysicalLog) {
        File[] dirs2 = this.getExternalFilesDirs(null);

        // The 2nd (i.e. index 1) is likely
        // always the base internal path we should be ignoring
        if(dirs2.length > 1)
        {
            File f = dirs2[1];
            if(f != null)
            {
                String file = f.getAbsolutePath();
                LogLineToPhysicalOrAndroidLogs_Helper(bLogToPhysicalLog, DebugTypes.DBG.getValue(),
                        "getExternalFilesDir[1] was = " + file + ", ignoring as more than likely just internal path");
            }
        }

        String sRelativePathToAppStorage = "";
        if(dirs2.length > 0)
        {
            File f = dirs2[0];
            if(f != null)
            {
                String file = f.getAbsolutePath();
                LogLineToPhysicalOrAndroidLogs_Helper(bLogToPhysicalLog, DebugTypes.DBG.getValue(),
                        "getExternalFilesDir[0] = " + file + ", attempting to use this to get relative path to our app files");

                // Need to check from "/XXXX/Android/" to allow for wide variety of OEM specific paths they may use that will surely fail
                final String ANDROID_DIR = "/Android/";
                int iIdxOfSecondary = file.indexOf(ANDROID_DIR);
                if(iIdxOfSecondary != -1)
                {
                    sRelativePathToAppStorage = file.substring(iIdxOfSecondary);
                    LogLineToPhysicalOrAndroidLogs_Helper(bLogToPhysicalLog, DebugTypes.DBG.getValue(),
                            "sRelativePathToAppStorage is now = " + sRelativePathToAppStorage + ", using path as our relative path");
                }
            }
        }

        return sRelativePathToAppStorage;
    }


    private final Handler mHandlerForLayoutSwitchingLoading = new Handler(Objects.requireNonNull(Looper.myLooper()));
    private ShowSpinnerTaskRunnable mLoadingConfigSpinner;

    private boolean HAS_USER_BEEN_PROMPTED_SWITCH_HIGH_ACC_LOC = false;
    private boolean hasAppBeenInForegroundBefore = false;

    private ConnectivityManager.NetworkCallback ActiveNetworkCallback;
    private String sCurrentConnectedNetwork;

    TextToSpeech t1;

    private AlertDialog mAlertDialog;

    final HOSBroadcastReceiver HOSBroadcastReceiver = new HOSBroadcastReceiver();

    final NavBroadcastSender navBroadcastSender = new NavBroadcastSender(this);

    private final Object intentLock = new Object();
    private Intent lastIntentReceived = null;
    private int lastIdGenProcessed = -1;

    private AIDLManager aidlManager = null;

    private ThreadPoolExecutor aidlResponseExecutor = null;
    private SoundPool appSoundPool = null;

    private WifiInfo NetworkCallbackWifiInfo = null;
    private final Object NetworkCallbackWifiInfoLock = new Object();
    private static final ArrayList<Integer> ACCEPTABLE_HTTP_RESPONSE_CODES = new ArrayList<Integer>() {
        {
            add(HttpURLConnection.HTTP_OK);
            add(HttpURLConnection.HTTP_CREATED);
            add(HttpURLConnection.HTTP_ACCEPTED);
            add(HttpURLConnection.HTTP_NOT_AUTHORITATIVE );
            add(HttpURLConnection.HTTP_NO_CONTENT);
            add(HttpURLConnection.HTTP_RESET);
            add(HttpURLConnection.HTTP_PARTIAL);

            add(HttpURLConnection.HTTP_MULT_CHOICE);
            add(HttpURLConnection.HTTP_MOVED_PERM);
            add(HttpURLConnection.HTTP_MOVED_TEMP);
            add(HttpURLConnection.HTTP_SEE_OTHER);
            add(HttpURLConnection.HTTP_NOT_MODIFIED);
            add(HttpURLConnection.HTTP_USE_PROXY);
        }
    };

    private final BroadcastReceiver broadcastReceiverExternalStorageChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CreateLog(DebugTypes.DBG.getValue(), "onReceive Start");

            if (intent != null) {
                CreateLog(DebugTypes.DBG.getValue(), "onReceive called with intent " + intent +
                        ", with data: " + intent.getData() +  " and action: " + intent.getAction());

                boolean bCallUpdateOnExternalPaths = false;
                ArrayList<String> externalDirectories = new ArrayList<>();

                String action = intent.getAction() == null ? "" : intent.getAction();
                switch (action)
                {
                    case Intent.ACTION_MEDIA_BAD_REMOVAL:
                        CreateLog(DebugTypes.ERR.getValue(), "ACTION_MEDIA_BAD_REMOVAL called, sd card was removed without safely ejecting." +
                                " Not doing anything, other action was called already, or will be called");
                        break;
                    case Intent.ACTION_MEDIA_EJECT:
                        bCallUpdateOnExternalPaths = true;
                        CreateLog(DebugTypes.INFO.getValue(), "ACTION_MEDIA_EJECT called, sd card was ejected," +
                                " removing all external paths set");
                        break;
                    case Intent.ACTION_MEDIA_MOUNTED:
                        bCallUpdateOnExternalPaths = true;
                        CreateLog(DebugTypes.INFO.getValue(), "ACTION_MEDIA_MOUNTED called, new sd " +
                                "card was inserted, rechecking all external paths and updating");
                        externalDirectories = GetAllExternalDirectories(true);
                        break;
                    case Intent.ACTION_MEDIA_REMOVED:
                        bCallUpdateOnExternalPaths = true;
                        CreateLog(DebugTypes.INFO.getValue(), "ACTION_MEDIA_REMOVED called, sd card was removed," +
                                " removing all external paths set");
                        break;
                }

                if (bCallUpdateOnExternalPaths)
                {
                    String[] ExternalPaths = {};
                    // If SD card was removed the list is empty
                    if (externalDirectories != null && !externalDirectories.isEmpty()) {
                        ExternalPaths = externalDirectories.toArray(new String[0]);
                        ExternalPaths[0] = ExternalPaths[0] + MAP_DATA_DIR_PATH;
                    }

                    UpdateExternalPaths(ExternalPaths);
                    UpdateExternalPathEnvVariable();
                }

                Log.d(TAG, "onReceive finished");
                CreateLog(DebugTypes.DBG.getValue(), "onReceive END");
            } // end of if check for null intent
        } // end void onReceive
    }; // end of broadcastReceiverExternalStorageChanged instantiation

    private long lastXRSCommSuccRespTimeInMS = 0L;
    private long lastXRSCommResetTime = 0L;
    private boolean mLoadingNewLayoutCompleted = false;
    private boolean mThreadCreated = false;
    private boolean mIsTempMaxVolume = false;
    private int amStreamMusicMaxVol = 0;
    private int amStreamMusicCurVol = 0;
    private int mMessages = 0;

    private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            OnBatteryStatus(intent);
        }
    };

    private Location mLastGPSlocation = null;
    private long mLastGPSlocationTimestamp = 0L;
    private Location mLastGPSLocationWithValidSpeed = null;
    private Location mLastGPSLocationWithValidHeading = null;
    private boolean mIsUsingGooglePlayServices = false;

    private AudioManager am;
    private boolean _addContentViewNeeded = true;
    private final Lock _hideShowKeyboardLock = new ReentrantLock();

    private LocationCallback locationCallback;
    private LocationRequest mLocationRequest;
    HandlerThread mHandlerThreadForLocationUpdates;
    private OnSuccessListener<LocationSettingsResponse> taskRequestHighAccuracySettings;
    private OnFailureListener taskRequestHighAccuracySettingsFailureListener;
    private String mDeviceID;
    public static volatile boolean isOdysseyActivityStarted = false;
    public static volatile boolean isLibraryLoaded = true;
    public static boolean isApplicationInBackground = false;

}
