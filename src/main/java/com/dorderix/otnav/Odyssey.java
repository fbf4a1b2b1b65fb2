/*
 * Hosts the native navigation engine inside a NativeActivity and supplies the platform services it
 * cannot reach itself: storage paths, screen size, location, speech and sound, HTTP requests,
 * device identity, network type, keyboard input and launching other apps. onCreate pushes paths,
 * screen size, folding state and version to native code before super.onCreate, then registers
 * receivers and callbacks that onPause and onDestroy undo. Every position from LocationManager or
 * the fused provider passes through onLocationChanged and SetAndParseLocation into SetLocation.
 * Deep-link intents are queued by onNewIntent under intentLock and drained by one
 * IntentHandlerThread, which turns URI parameters into route, cancel, download or geo calls.
 * Duty-time data comes from an AIDL manager or a broadcast receiver, is stored or formatted for
 * native code, and timers blank it when updates stop.
 */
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
import android.os.Environment;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.Point;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.window.WindowSdkExtensions;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;
import com.dorderix.otnav.AIDL.AIDLResponse;
import com.dorderix.otnav.AIDL.Utils.AIDLStringUtils;
import com.dorderix.otnav.utils.NameThreadPoolFactory;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import com.dorderix.otnav.services.MainService;
import java.util.Random;
import android.view.KeyCharacterMap;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.io.DataInputStream;
import java.io.FileInputStream;
import org.json.JSONException;
import org.json.JSONObject;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import androidx.core.content.FileProvider;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import java.lang.reflect.Method;
import org.json.JSONArray;
import android.content.IntentSender;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import android.text.InputType;
import android.text.format.Formatter;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import com.dorderix.otnav.security.OmniKeyGenerator;
import com.dorderix.otnav.security.SecureKeyGenerator;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import javax.crypto.AEADBadTagException;
import java.time.Duration;
import java.time.format.DateTimeParseException;

/**
 * Besides the activity role, the class is its own listener for LocationManager updates, GpsStatus
 * events, fused-provider updates and audio focus changes; the provider, NMEA and focus-change
 * callbacks near the end have empty bodies, so only location and satellite-status events do any
 * work.
 */
public class Odyssey extends NativeActivity implements LocationListener, GpsStatus.NmeaListener, GpsStatus.Listener,
        com.google.android.gms.location.LocationListener, LifecycleObserver, AudioManager.OnAudioFocusChangeListener {

    /**
     * TextView that showKeyboard creates fresh on each call and adds to the content view purely as
     * the focus target for the soft input method; every override defers to TextView, so key
     * handling is unchanged.
     */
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

        /**
         * Pass-through overrides: key events reaching this view are handled exactly as TextView
         * does, and the activity's own dispatchKeyEvent still sees every event before the view
         * does.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Log tag for android.util.Log output; it is the fully qualified class name, so logcat entries
     * from this class are filtered by com.dorderix.otnav.Odyssey.
     */
    private static final String TAG = Odyssey.class.getName();

    static {
        // Loads the native library once when the class is initialised; every native method
        // declared below is resolved from it, and a missing library fails class initialisation
        // with UnsatisfiedLinkError before any activity code runs.
        System.loadLibrary("Adeona");
    }

    /**
     * Current keyboard focus view; replaced on every showKeyboard call, with the previous instance
     * removed from its parent on the UI thread before the new one is added.
     */
    private SoftKeyboardTextView _mSoftKeyboardTextView;

    /**
     * Dialog id for the layout-change spinner used by showDialog, onCreateDialog and
     * dismissDialog; it shares the value 1 with REQUEST_CHECK_SETTINGS, but dialog ids and
     * activity request codes are separate number spaces.
     */
    private static final int ALERT_DIALOG_CONFIG_CHANGED = 1;
    private static final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * Store names passed first to the native config-store calls: GPS, communicator and trip
     * settings are read from the Settings store, while volume flags are read from, and
     * communicator values written to, the User store.
     */
    private static final String SettingsConfigStoreName = "Settings";
    private static final String OperatorConfigStoreName = "User";
    /**
     * Section and keys for the volume flags; both are read as text and count as enabled only when
     * equal to TRUE or 1, ignoring case.
     */
    private static final String CS_SECTION_VOLUME = "Volume";
    private static final String CS_KEY_IsMaxVolumeEnabled = "IsMaxVolumeEnabled";
    private static final String CS_KEY_IsVolumeEnabledOnMute = "IsVolumeEnabledOnMute";
    /**
     * Suffix appended to the first writable external directory only, in onCreate and in the media
     * receiver, before the array is handed to native code.
     */
    private static final String MAP_DATA_DIR_PATH = "/NaviMaps/Routenet10/";
    /**
     * String default true for the overview flag read in IntentHandlerThread's finally block; the
     * caller still supplies its own boolean fallback to Utilities.StringToBoolean.
     */
    private static final String DEF_TRUE = "true";
    private static final String HTTP_MULT_FORM_BOUNDARY = "AaB03x";
    private static final String HTTP_MULT_FORM_TWO_HYPHENS = "--";
    private static final String HTTP_MULT_FORM_CRLF = "\r\n";
    private static final String CS_SECTION_DISPLAY_CONTROLS = "DisplayControls";
    private static final String CS_SECTION_TRIPS = "Trips";
    private static final String CS_SECTION_XRS_MOBILE_COMMUNICATOR = "XRSMobileCommunicator";
    /**
     * Each config key in these blocks comes with two defaults that agree: a string handed to
     * GetValueFromConfigStore for a missing key and a typed value handed to the Utilities parser,
     * so both paths end at the same setting.
     */
    private static final String CS_KEY_IsDriverTimeLeftEnabled = "IsDriverTimeLeftEnabled";
    private static final String CS_KEY_IsHOSStatusEnabled = "IsHOSStatusEnabled";
    private static final String CS_KEY_IsXRSMobileIPCCommunicationEnabled = "IsXRSMobileIPCCommunicationEnabled";
    private static final String CS_KEY_UseGoogleApiLocation = "UseGoogleApiLocation";
    private static final boolean DEFAULT_BooleanUseGoogleApiLocation = true;
    private static final String CS_KEY_XRSCanModifyPathSettings = "XRSCanModifyPathSettings";
    private static final String DEFAULT_XRSCanModifyPathSettings = "FALSE";
    private static final String CS_KEY_XRSCanModifyVehicleProfile = "XRSCanModifyVehicleProfile";
    private static final String DEFAULT_XRSCanModifyVehicleProfile = "FALSE";
    /**
     * Minutes without a communicator update before the stored values are cleared; the string and
     * int defaults agree at 15, which becomes a 900000 ms timer period in
     * startXRSCommunicatorSpyThread.
     */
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
    /**
     * Fused location defaults: 1000 ms interval and fastest interval, 1000 ms max wait (applied
     * only when UseMaxWaitTime is true), priority 100 and a 1.2 m smallest displacement (applied
     * only when max wait is off).
     */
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

    /**
     * IsOverviewEnabled decides whether the native spinner stays up after a deep link is handled,
     * and AMGC_SSID_Prefix overrides the default prefix OT_BB matched by IsConnectedToAMGCDevice.
     */
    private static final String CS_SECTION_AMGC = "AMGC";
    private static final String CS_KEY_IS_OVERVIEW_ENABLED = "IsOverviewEnabled";
    private static final String CS_KEY_AMGC_SSID_PREFIX = "AMGC_SSID_Prefix";
    private static final String AMGC_SSID_PREFIX = "OT_BB";
    /**
     * getprop key whose bracketed value getPropInfo unwraps when ConnectToCalAmpNetwork ends on an
     * Ethernet connection.
     */
    private static final String ETHERNET_GATEWAY = "[dhcp.eth0.gateway]";

    /**
     * Scheme compared case-insensitively for opaque deep links of the form geo:lat,long.
     */
    private static final String GEO_URI_SCHEME = "geo";
    /**
     * Package names probed through PackageManager by the has*Installed and launch* methods; each
     * single constant names one package, while the two lists below match when any of their entries
     * is installed.
     */
    private static final String FEDEX_PACKAGE = "PackagesApp.Droid";
    private static final String RN_MOBILE_PACKAGE = "com.roadnet.mobile.amx";
    private static final String PENSKE_PACKAGE = "net.penskelogistics.mweb.cellcomm";
    private static final String XRS_PACKAGE = "com.xata.ignition";
    /**
     * Static lists filled, and replaced, in every onCreate; hasHOSInstalled,
     * hasMilesAheadInstalled and the list-based launch methods read them, so they hold data only
     * after the first onCreate.
     */
    private static List<String> HOS_PACKAGES;
    private static List<String> MILES_AHEAD_PACKAGES;
    /**
     * Process-wide flags: the first keeps StartXRSCommunication from starting the spy timer again
     * once it has started it, the second lets onResume restart AIDL communication when the manager
     * has been lost.
     */
    private static boolean bIsXRSCommThreadRunning = false;
    private static boolean bWasAIDLBackgroundThreadPreviouslyStarted = false;

    /**
     * Forwards one line to the native logger together with the caller's method name taken from the
     * current stack; calls routed through CreateCallStackLog or
     * LogLineToPhysicalOrAndroidLogs_Helper therefore record that helper's name, and the file name
     * is always this class's name plus .java whatever the real caller is.
     */
    public static void CreateLog(int logLevel, String logText) {
        String fileName = Odyssey.class.getName() + ".java";
        StackTraceElement[] steCallStack = Thread.currentThread().getStackTrace();
        // Index 3 is the method that called CreateLog
        String methodName;
        // A stack too shallow for index 3 falls back to a placeholder name, so the line is still
        // logged.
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

    /**
     * Renders the exception's full stack trace into a string and logs it at ERR level appended
     * directly after logText, with no separator between the two.
     */
    public static void CreateCallStackLog(String logText, Exception ex) {
        StringWriter exceptionStringWriter = new StringWriter();
        PrintWriter errorPrintWriter = new PrintWriter(exceptionStringWriter);
        ex.printStackTrace(errorPrintWriter);
        errorPrintWriter.flush();

        // Dump the Call Stack to the Odyssey Log
        CreateLog(DebugTypes.ERR.getValue(), logText + exceptionStringWriter);
    }

    /**
     * Routes a line either to the native log (when bLogToPhysicalLog) or to logcat; in the logcat
     * branch only ERR, INFO and DBG have their own calls, so WARN and any other level are written
     * as debug lines prefixed (Unknown log level).
     */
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

    /**
     * Derives the app-specific storage suffix from the first external files directory by cutting
     * off everything before /Android/; for example
     * /storage/emulated/0/Android/data/com.dorderix.otnav/files becomes
     * /Android/data/com.dorderix.otnav/files. Returns an empty string when there is no directory,
     * the first entry is null, or the path has no /Android/ segment.
     */
    public String GetRelativePathToAppDirectory(boolean bLogToPhysicalLog) {
        File[] externalFilesDirs = this.getExternalFilesDirs(null);

        // The 2nd (i.e. index 1) is likely
        // always the base internal path we should be ignoring
        if(externalFilesDirs.length > 1)
        {
            // Only logged; the second entry never contributes to the result.
            File f = externalFilesDirs[1];
            if(f != null)
            {
                String file = f.getAbsolutePath();
                LogLineToPhysicalOrAndroidLogs_Helper(bLogToPhysicalLog, DebugTypes.DBG.getValue(),
                        "getExternalFilesDir[1] was = " + file + ", ignoring as more than likely just internal path");
            }
        }

        // The empty string is the failure result, and GetAllExternalDirectories treats it as the
        // signal to skip every directory probe.
        String sRelativePathToAppStorage = "";
        if(externalFilesDirs.length > 0)
        {
            File f = externalFilesDirs[0];
            if(f != null)
            {
                String file = f.getAbsolutePath();
                LogLineToPhysicalOrAndroidLogs_Helper(bLogToPhysicalLog, DebugTypes.DBG.getValue(),
                        "getExternalFilesDir[0] = " + file + ", attempting to use this to get relative path to our app files");

                // Need to check from "/XXXX/Android/" to allow for wide variety of OEM specific paths they may use that will surely fail
                final String ANDROID_DIR = "/Android/";
                // indexOf finds the first /Android/ occurrence, so every component after it is
                // kept unchanged.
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


    /**
     * Handler bound to the looper of the thread constructing the activity; requireNonNull turns a
     * looper-less constructing thread into an immediate NullPointerException. Spinner runnables
     * are posted to it.
     */
    private final Handler mHandlerForLayoutSwitchingLoading = new Handler(Objects.requireNonNull(Looper.myLooper()));
    /**
     * Non-null while a layout-change spinner is pending; the spinner's background thread sets it
     * back to null, and both spinner entry points refuse to start another one until then.
     */
    private ShowSpinnerTaskRunnable mLoadingConfigSpinner;

    /**
     * Set by onActivityResult when the location-settings resolution returns; onResume skips the
     * settings prompt once while it is true and then clears it, so the prompt is not shown again
     * immediately after the user answered it.
     */
    private boolean HAS_USER_BEEN_PROMPTED_SWITCH_HIGH_ACC_LOC = false;
    /**
     * Separates the first foreground event at startup from later returns; only later returns force
     * the map to re-center.
     */
    private boolean hasAppBeenInForegroundBefore = false;

    /**
     * Network callback registered in onCreate on S and later, kept so onDestroy can unregister the
     * same instance.
     */
    private ConnectivityManager.NetworkCallback ActiveNetworkCallback;
    /**
     * Back callback registered on Tiramisu and later, kept so onDestroy can unregister it.
     */
    private android.window.OnBackInvokedCallback mOnBackInvokedCallback;
    /**
     * Last SSID logged by IsConnectedToAMGCDevice; a network is logged once when it changes
     * instead of on every check.
     */
    private String sCurrentConnectedNetwork;

    /**
     * Created in onCreate and recreated in onResume if null; initialisation completes
     * asynchronously, and a speak call before it completes returns an error that is only logged.
     */
    TextToSpeech textToSpeech;

    /**
     * Dialog built by onCreateDialog; null after an unknown id was requested, which the spinner
     * thread checks before dismissing.
     */
    private AlertDialog mAlertDialog;

    //Class Implementation to manage the HOS clock update
    final HOSBroadcastReceiver hosBroadcastReceiver = new HOSBroadcastReceiver();

    /**
     * Sends the route broadcasts for the sendBroadcast* methods, built with this activity as its
     * context.
     */
    final NavBroadcastSender navBroadcastSender = new NavBroadcastSender(this);

    /**
     * Guards lastIntentReceived and lastIdGenProcessed, which onNewIntent on the main thread,
     * IntentHandlerThread and ClearProcessedIntent all read and write.
     */
    private final Object intentLock = new Object();
    /**
     * Most recent deep-link intent, tagged with an IntentId extra; null is taken to mean no intent
     * is waiting, so the next intent with data starts a handler thread.
     */
    private Intent lastIntentReceived = null;
    /**
     * IntentId of the intent the handler thread last took; -1 before the first, which no generated
     * id (0 to 999) can equal.
     */
    private int lastIdGenProcessed = -1;

    /**
     * Created by the StartXRSCommunication thread when IPC communication is enabled; while it is
     * null, responses are ignored and GetXRSHOSInformation does nothing.
     */
    private AIDLManager aidlManager = null;

    /**
     * Two-thread pool for parsing AIDL responses, created lazily by getAIDLResponseExecutor and
     * shut down and nulled in onPause.
     */
    private ThreadPoolExecutor aidlResponseExecutor = null;
    /**
     * Created on the first PlaySound call; its load-complete listener plays each sample as soon as
     * it has loaded.
     */
    private SoundPool appSoundPool = null;

    /**
     * Latest WifiInfo from the network callback on S and later, read by IsConnectedToAMGCDevice;
     * every read and write holds NetworkCallbackWifiInfoLock because the callback runs on a system
     * thread, not the main thread.
     */
    private WifiInfo NetworkCallbackWifiInfo = null;
    private final Object NetworkCallbackWifiInfoLock = new Object();
    /**
     * Codes whose body GetDeviceActivationInfo reads from getInputStream: 200 to 206 and 300 to
     * 305; any other code, such as 401 or 500, is read from getErrorStream instead.
     */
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

    /**
     * Reacts to removable-media broadcasts registered in onCreate: eject and removal clear the
     * native external path list by sending an empty array, a mount rescans writable directories
     * and sends the result, and bad removal only logs.
     */
    private final BroadcastReceiver broadcastReceiverExternalStorageChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CreateLog(DebugTypes.DBG.getValue(), "onReceive Start");

            if (intent != null) {
                CreateLog(DebugTypes.DBG.getValue(), "onReceive called with intent " + intent +
                        ", with data: " + intent.getData() +  " and action: " + intent.getAction());

                boolean bCallUpdateOnExternalPaths = false;
                ArrayList<String> externalDirectories = new ArrayList<>();

                // A null action is mapped to an empty string because a switch on a null String
                // throws NullPointerException.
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
                        // Only the mount case fills the list; eject and removal leave it empty, so
                        // native code receives no paths.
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
                    // As in onCreate, only the first directory gets MAP_DATA_DIR_PATH appended;
                    // any further directories are passed as bare app directories.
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

    /**
     * Wall-clock time of the last AIDL response that stored at least one value; the spy timer
     * measures silence from it.
     */
    private long lastXRSCommSuccRespTimeInMS = 0L;
    /**
     * Zero means the communicator section has not been cleared since the last update; the spy
     * timer sets it to the clear time so it clears once per silence, and the next stored response
     * resets it to zero.
     */
    private long lastXRSCommResetTime = 0L;
    /**
     * Set by LoadingNewLayoutStarting, LoadingNewLayoutCompleted and onConfigurationChanged and
     * polled every 100 ms by the spinner thread, hence volatile; true ends the wait and the thread
     * sets it back to false.
     */
    private volatile boolean mLoadingNewLayoutCompleted = false;
    /**
     * True while a volume-restore watcher thread is running, so Speak starts only one while it is
     * seen as true; the watcher clears it when it finishes.
     */
    private boolean mThreadCreated = false;
    /**
     * True once the pre-speech volume has been saved in amStreamMusicCurVol, so later utterances
     * in the same burst do not overwrite the saved level with the already raised one.
     */
    private boolean mIsTempMaxVolume = false;
    /**
     * Maximum and saved music volumes; both are zeroed when the max-volume flag is off, which also
     * skips the restore step because it needs a saved volume above zero.
     */
    private int amStreamMusicMaxVol = 0;
    private int amStreamMusicCurVol = 0;
    /**
     * Number of calls currently inside a SpeakWith* method; the watcher keeps waiting while it is
     * above zero or TTS is still speaking.
     */
    private int mMessages = 0;

    /**
     * Registered in onResume and unregistered in onPause, so battery updates reach native code
     * only while the activity is resumed.
     */
    private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            OnBatteryStatus(intent);
        }
    };

    /**
     * Last location passed to native code and its elapsedRealtime stamp; onLocationChanged uses
     * them to drop network locations within 2 s, and onGpsStatusChanged to report no position
     * after 3 s.
     */
    private Location mLastGPSlocation = null;
    private long mLastGPSlocationTimestamp = 0L;
    /**
     * Last locations that carried a speed or a bearing, used as fallbacks when a later location
     * lacks them.
     */
    private Location mLastGPSLocationWithValidSpeed = null;
    private Location mLastGPSLocationWithValidHeading = null;
    /**
     * Records whether the fused provider path was started successfully.
     */
    private boolean mIsUsingGooglePlayServices = false;

    private AudioManager audioManager;
    /**
     * Tells the UI-thread part of showKeyboard that the new focus view still has to be added; set
     * before posting and cleared after addContentView.
     */
    private boolean _addContentViewNeeded = true;
    /**
     * Serialises the UI-thread body of showKeyboard with hideKeyboard; being reentrant, it lets
     * hideKeyboard run on a thread that already holds it.
     */
    private final Lock _hideShowKeyboardLock = new ReentrantLock();

    /**
     * Fused-provider callback built in onCreate; forwards each non-null location to
     * onLocationChanged.
     */
    private LocationCallback locationCallback;
    private LocationRequest mLocationRequest;
    /**
     * Thread whose looper receives fused location callbacks, started at maximum priority in
     * StartReceivingUsingGoogleAPILocation.
     */
    HandlerThread mHandlerThreadForLocationUpdates;
    /**
     * Listeners for the location-settings check, built once in onCreate and reused by every
     * ShowLocationsSettingRequestPopupIfNeeded call.
     */
    private OnSuccessListener<LocationSettingsResponse> taskRequestHighAccuracySettings;
    private OnFailureListener taskRequestHighAccuracySettingsFailureListener;
    /**
     * Device description cached by GetDeviceID on first use.
     */
    private String mDeviceID;
    /**
     * Process-wide state: the started flag is set at the end of onCreate and the background flag
     * is toggled by the process lifecycle observer; the volatile ones may be read from other
     * threads.
     */
    public static volatile boolean isOdysseyActivityStarted = false;
    public static volatile boolean isLibraryLoaded = true;
    public static boolean isApplicationInBackground = false;

    /**
     * Collects the directories on secondary and external storage where the app can write,
     * checking each one by creating a temporary file in it.
     */
    public ArrayList<String> GetAllExternalDirectories(boolean includeDebug)
    {
        // Result order: a SECONDARY_STORAGE hit comes first; otherwise /storage/ candidates in
        // listFiles order, or the second external files directory. Callers treat element 0
        // specially by appending the map data path to it.
        ArrayList<String> listDirectories = new ArrayList<>();

        File myfile = this.getExternalFilesDir(null);

        if (myfile != null)
        {
            LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "getExternalFilesDir = " + myfile.getAbsolutePath());
        }
        else
        {
            LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.WARN.getValue(), "Could not retrieve external files directory, getExternalFilesDir returned null");
        }

        // Every candidate is a storage root plus this suffix, so an empty suffix disables both
        // probing phases.
        String relativePathToFinalSubDirectory = GetRelativePathToAppDirectory(includeDebug);

        String extStorageCard = System.getenv("SECONDARY_STORAGE");

        LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "SECONDARY_STORAGE = " + extStorageCard);
        String possibleSDCard;
        String possibleSDCardAfterTestingItAndFinalizingIt = "";

        // possibleSDCardAfterTestingItAndFinalizingIt starts as the raw env value; success extends
        // it with the suffix, failure sets it to null, and null or empty after phase one triggers
        // the /storage/ scan. When the env value is set but the suffix is empty it stays
        // non-empty, so no scan runs and the list comes back empty.
        boolean extStorageCardNullOrEmpty = false;
        if (extStorageCard == null || extStorageCard.isEmpty())
        {
            extStorageCardNullOrEmpty = true;
        }
        else
        {
            possibleSDCardAfterTestingItAndFinalizingIt = extStorageCard;
        }

        if (!relativePathToFinalSubDirectory.isEmpty() && !extStorageCardNullOrEmpty)
        {
            File fTempFileRemovableStorage = null;
            try
            {
                possibleSDCard = extStorageCard + relativePathToFinalSubDirectory + "/tempFilesSecondaryStorage.txt";
                LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Attempting to write to a file now on SECONDARY_STORAGE...: " + possibleSDCard);
                fTempFileRemovableStorage = new File(possibleSDCard);

                Boolean foldersCreated = false;
                File tempFolderForParent = new File(extStorageCard + relativePathToFinalSubDirectory);

                // Missing directories are created first and the outcome is only logged;
                // createNewFile below is the real writability test and throws into the catch if
                // the parent is still missing.
                if (!tempFolderForParent.exists())
                {
                    LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Attempting to create directories for this path: " + tempFolderForParent.getAbsolutePath());
                    if (tempFolderForParent.mkdirs()) {
                        LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Created directories for this path: " + tempFolderForParent.getAbsolutePath());
                    }
                    foldersCreated = tempFolderForParent.exists();
                    LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Attempting to create directories returned success result: " + foldersCreated);
                }
                else
                {
                    LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Directories for this path: " + tempFolderForParent.getAbsolutePath() + " already exists, no need to create it.");
                }

                // Delete old temp file if it exists
                if (fTempFileRemovableStorage.delete()) {
                    LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "the file fTempFileRemovableStorage was deleted");
                }

                LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "After deleting old file (if it existed), Attempting to write to a file now on SECONDARY_STORAGE...");

                // createNewFile returns false when the file already exists, which is why a stale
                // probe is deleted first; after success this probe file is left in place.
                boolean created = fTempFileRemovableStorage.createNewFile();

                LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Created file: " + created + " , in path: " + fTempFileRemovableStorage.getAbsolutePath());

                if (created)
                {
                    LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Created file in path: " + fTempFileRemovableStorage.getAbsolutePath() + ", saving directory as possible storage location");
                    possibleSDCardAfterTestingItAndFinalizingIt = possibleSDCardAfterTestingItAndFinalizingIt + relativePathToFinalSubDirectory;
                    LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.INFO.getValue(), "Adding path to list of directories we can write to: " + possibleSDCardAfterTestingItAndFinalizingIt);
                    listDirectories.add(possibleSDCardAfterTestingItAndFinalizingIt);
                }
                else
                {
                    LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Failed to create file in path: " + fTempFileRemovableStorage.getAbsolutePath() + ", looking for alternative path using the root directories");
                    possibleSDCardAfterTestingItAndFinalizingIt = null;
                }
            }
            catch (Exception e)
            {
                LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Error, unable to write to SECONDARY_STORAGE due to error: " + e);
                possibleSDCardAfterTestingItAndFinalizingIt = null;
            }
        }

        // If SECONDARY_STORAGE gave no usable path, look for directories under /storage/
        if (possibleSDCardAfterTestingItAndFinalizingIt == null || possibleSDCardAfterTestingItAndFinalizingIt.isEmpty())
        {
            // Phase two: probe every directory under /storage/ except the primary external storage
            // root.
            File dirSDCard = new File("/storage/");

            // Loop over all /storage/ paths and check for writeability on each dir
            // it checks for a write of a single temp file (prevents folders not readable or not writeable ones from being chosen)
            String extStorageCardSAlso = System.getenv("EXTERNAL_SDCARD_STORAGE");

            LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "SECONDARY_STORAGE was null, now logging the path for unused EXTERNAL_SDCARD_STORAGE = " + extStorageCardSAlso + ", then looping over /storage/ paths");

            if (!relativePathToFinalSubDirectory.isEmpty()) {
                // listFiles returns null when /storage/ cannot be listed, which sends the search
                // to the getExternalFilesDirs fallback; an empty array just runs no iterations.
                File[] listFiles = dirSDCard.listFiles();

                if (listFiles != null)
                {
                    for (File possibleDirectory : listFiles)
                    {
                        // Skip the primary external storage path, check the remaining folders
                        if (!possibleDirectory.getAbsolutePath().equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath()) && possibleDirectory.isDirectory())
                        {
                            LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "/storage/ dir found: " + possibleDirectory.getAbsolutePath() + ", now checking if the path added to above relative path is readable");
                            // Example: /storage/1A2B-3C4D plus the suffix gives
                            // /storage/1A2B-3C4D/Android/data/com.dorderix.otnav/files, accepted
                            // only if it is already a writable directory and a probe file can be
                            // created in it.
                            possibleSDCard = possibleDirectory.getAbsolutePath() + relativePathToFinalSubDirectory;
                            File fpossibleSDCardDir = new File(possibleSDCard);
                            if (fpossibleSDCardDir.isDirectory() && fpossibleSDCardDir.canWrite()) {

                                LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "/storage/ dir shows as writeable: " + fpossibleSDCardDir.getAbsolutePath() + ", attempting to write a single file to it to ensure it is writeable");

                                try {
                                    File fTempFileRemovableStorage = new File(fpossibleSDCardDir.getAbsolutePath() + "/tempFile.txt");

                                    Boolean foldersCreated = false;

                                    if (!fpossibleSDCardDir.exists())
                                    {
                                        if (fpossibleSDCardDir.mkdirs()) {
                                            LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Attempting to create directories for this path: " + fpossibleSDCardDir.getAbsolutePath());
                                        }
                                        foldersCreated = fpossibleSDCardDir.exists();
                                        LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Attempting to create directories returned success result: " + foldersCreated);
                                    }
                                    else
                                    {
                                        LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Directories for this path: " + fpossibleSDCardDir.getAbsolutePath() + " already exists, no need to create it.");
                                    }

                                    // Delete old temp file if it exists
                                    if (fTempFileRemovableStorage.delete()) {
                                        LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Attempting to delete directories for this path: " + fTempFileRemovableStorage.getAbsolutePath());
                                    }

                                    // Unlike phase one, the probe file is deleted again whether or
                                    // not creation succeeded, and every passing directory is
                                    // added, so several volumes can be returned.
                                    boolean created = fTempFileRemovableStorage.createNewFile();

                                    LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Created file: " + created + ", in path: " + fTempFileRemovableStorage.getAbsolutePath());

                                    // Delete temp file if it exists
                                    if (fTempFileRemovableStorage.delete()) {
                                        LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.INFO.getValue(), "the file fTempFileRemovableStorage was deleted");
                                    }

                                    if (created) {
                                        possibleSDCardAfterTestingItAndFinalizingIt = possibleDirectory.getAbsolutePath() + relativePathToFinalSubDirectory;
                                        LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.INFO.getValue(), "Looped over /storage/, Adding path to list of directories we can write to: " + possibleSDCardAfterTestingItAndFinalizingIt);

                                        listDirectories.add(possibleSDCardAfterTestingItAndFinalizingIt);
                                    }
                                } catch (Exception e) {
                                    LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), " Error: " + e);
                                }
                            }
                            else
                            {
                                LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "/storage/ dir is NOT writeable: " + fpossibleSDCardDir.getAbsolutePath() + ", or was a directory! Not using as a path to store data");
                            }
                        }
                    }
                }
                else
                {
                    LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.INFO.getValue(), "Searching for all /storage/ dirs returned zero results");

                    // Fallback when /storage/ cannot be listed: test the second app-specific
                    // external directory reported by the system.
                    final File[] files = this.getExternalFilesDirs(null);

                    if (files != null && files.length > 1 && files[1] != null)
                    {
                        String pathToCheck = files[1].getAbsolutePath();

                        // Removing the suffix leaves the volume root, e.g. /storage/1A2B-3C4D,
                        // which is compared with the primary external storage root to exclude it.
                        String getExternalFilesDirNonRelativePart = pathToCheck.replace(relativePathToFinalSubDirectory, "");

                        LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "getExternalFilesDir[1] stripped of relative path was = " + getExternalFilesDirNonRelativePart);

                        // Only check the second files dir if it is not the primary external storage
                        if (!getExternalFilesDirNonRelativePart.equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath()))
                        {
                            LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Possible dir found: " + pathToCheck + ", now checking if the path added to above relative path is readable");
                            try
                            {
                                File fGetExternalFilesDir = new File(pathToCheck);
                                if (fGetExternalFilesDir.isDirectory() && fGetExternalFilesDir.canWrite()) {

                                    LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Dir shows as writeable: " + fGetExternalFilesDir.getAbsolutePath() + ", attempting to write a single file to it to ensure it is writeable");

                                    try {
                                        File fTempFileRemovableStorage = new File(fGetExternalFilesDir.getAbsolutePath() + "/tempFile.txt");

                                        Boolean foldersCreated = false;

                                        if (!fGetExternalFilesDir.exists())
                                        {
                                            if (fGetExternalFilesDir.mkdirs()) {
                                                LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Attempting to create directories for this path: " + fGetExternalFilesDir.getAbsolutePath());
                                            }
                                            foldersCreated = fGetExternalFilesDir.exists();
                                            LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Attempting to create directories returned success result: " + foldersCreated);
                                        }
                                        else
                                        {
                                            LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Directories for this path: " + fGetExternalFilesDir.getAbsolutePath() + " already exists, no need to create it.");
                                        }

                                        // Delete old temp file if it exists
                                        if (fTempFileRemovableStorage.delete())
                                        {
                                            LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.INFO.getValue(), "the file fTempFileRemovableStorage was deleted");
                                        }

                                        boolean created = fTempFileRemovableStorage.createNewFile();

                                        LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Created file: " + created + ", in path: " + fTempFileRemovableStorage.getAbsolutePath());

                                        // Delete temp file if it exists
                                        if (fTempFileRemovableStorage.delete()) {
                                            LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Deleted file");
                                        }

                                        if (created) {
                                            // Here the full app directory itself is recorded,
                                            // without appending the suffix again.
                                            possibleSDCardAfterTestingItAndFinalizingIt = pathToCheck;
                                            LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.INFO.getValue(), "Checked getExternalFilesDir[1], Adding path to list of directories we can write to: " + possibleSDCardAfterTestingItAndFinalizingIt);

                                            listDirectories.add(possibleSDCardAfterTestingItAndFinalizingIt);
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), " Error: " + e);
                                    }
                                }
                                else
                                {
                                    LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "getExternalFilesDir[1] dir is NOT writeable: " + fGetExternalFilesDir.getAbsolutePath() + ", or was a directory! Not using as a path to store data");
                                }
                            }
                            catch (Exception e)
                            {
                                LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Exception creating file Error: " + e);
                            }
                        }
                    }
                }
            }
            else
            {
                LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Relative Path was empty or null, not attempting to look for more directories.");
            }
        }

        // Every path in the list passed a real file-creation test at call time; an empty list
        // means no removable storage was usable.
        return listDirectories;
    }

	/**
	 * Startup order matters: native OnCreate and every Set* call pushing paths, screen size,
	 * folding state and version run before super.onCreate, which is where NativeActivity starts
	 * its native side; receivers, lifecycle observers and network callbacks are registered
	 * afterwards and undone in onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		OnCreate();

		String sFilesDir = getFilesDir().getAbsolutePath();
		String sCacheDir = getCacheDir().getAbsolutePath();

		// getExternalFilesDir may return null, in which case the host root is built from an empty path.
		File externalToUse = getExternalFilesDir(null);
		String sHostRoot = (externalToUse != null ? externalToUse.getAbsolutePath() : "") + File.separator + "Navi";
		String sMediaFile = getMediaFilePath();

		Log.d(TAG, "getCacheDir = " + sCacheDir);
		Log.d(TAG, "getFilesDir = " + sFilesDir);

		// false sends the probing log lines to logcat instead of the native log.
		ArrayList<String> arrExternalWriteableDirectories = GetAllExternalDirectories(false);
		String sPackageName = getPackageName();
		String[] arrExternalWriteableDirectoriesArray = new String[0];

		if (arrExternalWriteableDirectories != null && !arrExternalWriteableDirectories.isEmpty()) {
			arrExternalWriteableDirectoriesArray = arrExternalWriteableDirectories.toArray(new String[0]);
			arrExternalWriteableDirectoriesArray[0] = arrExternalWriteableDirectoriesArray[0] + MAP_DATA_DIR_PATH;	// always put a slash at the end
		}
		Log.d(TAG,  "getPackageName = " + sPackageName);
		String packageCodePath = getPackageCodePath();

		Log.d(TAG,  "Calling SetPaths with: getPackageCodePath(): " + packageCodePath + ", sFilesDir: " + sFilesDir + ", sCacheDir: " + sCacheDir  +
					", sHostRoot: " + sHostRoot + ", sPackageName: " + sPackageName + ", sMedia: " + sMediaFile +
					", arrExternalWriteableDirectories: " + Arrays.toString(arrExternalWriteableDirectoriesArray));
		// Native code receives all storage roots in one call; the array is empty, not null, when
		// no removable storage was found.
		SetPaths(packageCodePath, sFilesDir, sCacheDir, sHostRoot, sPackageName, sMediaFile, arrExternalWriteableDirectoriesArray);

		// The size reported to native code is the whole display including system bars; only on API
		// 30 to 34 is the display cutout subtracted.
		int width;
		int height;
		// We need to build the display size as if we did not have any software keys active (e.g., older tablets (Kirin) or Samsung devices)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowManager wm          = getWindowManager();
			WindowMetrics metrics     = wm.getCurrentWindowMetrics();
			int           cutoutWidth = 0;
			int           cutoutHeight = 0;

			WindowInsets insets        = metrics.getWindowInsets();
			// Prior to API 35, getBounds return the dimensions of the screen, so we need to take the cutout dimensions and use that to get the "usable" size.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
				// We're only concerned with the display cutout (notch) for api < 35
				Insets displayCutoutInsets = insets.getInsetsIgnoringVisibility(
						WindowInsets.Type.displayCutout());

				// Example: a right cutout of 80 px on 2400 x 1080 bounds gives cutoutWidth 80, so
				// width becomes 2320 and height stays 1080.
				cutoutWidth = displayCutoutInsets.right + displayCutoutInsets.left;
				cutoutHeight = displayCutoutInsets.top + displayCutoutInsets.bottom;

				Log.d(TAG, "displayCutout insets = width: " + cutoutWidth + " and height: " + cutoutHeight);
				Log.d(TAG, "displayCutout insets = right: " + displayCutoutInsets.right + " and left: " + displayCutoutInsets.left);
				Log.d(TAG, "displayCutout insets = top: " + displayCutoutInsets.top + " and bottom: " + displayCutoutInsets.bottom);

				width  = metrics.getBounds().width()  - cutoutWidth;
				height = metrics.getBounds().height() - cutoutHeight;
			} else {
				// From API 35 on, getBounds is no longer affected by the insets, so we don't need to calculate anything.
				width  = metrics.getBounds().width();
				height = metrics.getBounds().height();
			}
		} else {
			// Below API 30 we have to use these older methods
			Display display = getWindowManager().getDefaultDisplay();
			// getSize returns the area without navigation bars while getRealMetrics gives the
			// physical size; the difference is added back below.
			Point sizeWithoutSoftKeys = new Point();
			display.getSize(sizeWithoutSoftKeys);
			width  = sizeWithoutSoftKeys.x;
			height = sizeWithoutSoftKeys.y;

			DisplayMetrics displayMetrics = new DisplayMetrics();
			display.getRealMetrics(displayMetrics);

			int realHeight = displayMetrics.heightPixels;
			int realWidth = displayMetrics.widthPixels;

			displayMetrics = new DisplayMetrics();
			display.getMetrics(displayMetrics);
			int displayHeight = displayMetrics.heightPixels;
			int displayWidth = displayMetrics.widthPixels;

			int heightDiff = realHeight - displayHeight;
			int widthDiff  = realWidth - displayWidth;

			// Example: real height 2340 and display height 2214 give heightDiff 126, so height
			// becomes 2214 + 126 = 2340, the physical screen height.
			boolean has_software_keys = widthDiff > 0 || heightDiff > 0;

			Log.d(TAG, "SetScreenSize = realHeight: " + realHeight + " and realWidth: " + realWidth);
			Log.d(TAG, "SetScreenSize = displayHeight: " + displayHeight + " and displayWidth: " + displayWidth);

			if (has_software_keys) {
				Log.d(TAG, "SetScreenSize Device has software keys, adding to our total screen size = width: " + widthDiff + " and height: " + heightDiff);

				width += widthDiff;
				height += heightDiff;
			}
		}

		// The enum ordinal is what native code receives, so reordering the DeviceFoldingState
		// constants changes the values it sees.
		DeviceFoldingState currentFoldingState = getFoldingState();

		Log.d(TAG, "SetFoldingState = " + currentFoldingState.name());
		SetFoldingState(currentFoldingState.ordinal());

		Log.d(TAG, "SetScreenSize = width: " + width + " and height: " + height);
		SetScreenSize(width, height);

		startMainService();

		try{
			// Without its own package info the activity cannot report a version, so startup is
			// aborted with a RuntimeException.
			SetVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException nameNotFoundException) {
			nameNotFoundException.printStackTrace();
			throw new RuntimeException("Unable to locate APK...");
		}

		// The init listener runs once the engine has bound: US English is tried first, then the
		// device locale, and pitch and rate of 1.2 are applied whenever init succeeded, even if
		// neither language is supported.
		textToSpeech = new TextToSpeech(this.getApplicationContext(),
				status -> {
					if(status == TextToSpeech.SUCCESS){
						int result = textToSpeech.setLanguage(Locale.US);
						if(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
						{
							result = textToSpeech.setLanguage(Locale.getDefault());
							if(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
								CreateLog(DebugTypes.DBG.getValue(), "Unable to init TextToSpeech, language not supported or is missing");
						}
						textToSpeech.setPitch(1.2f);
						textToSpeech.setSpeechRate(1.2f);
				}
		});
		
		// Hardware volume keys control the music stream, the same stream Speak and PlaySound read
		// and adjust.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRotationAnimation();
		if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			// On Tiramisu and later the back gesture sends the app to the home screen through
			// BackgroundApp; older versions get the same behaviour through onKeyDown.
			mOnBackInvokedCallback = this::BackgroundApp;
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
					android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
					mOnBackInvokedCallback
			);
		}
		// The launch intent goes through the same deep-link path as later intents, so a URI in the
		// starting intent is handled too.
		onNewIntent(getIntent());
		// These three only build callbacks and listeners; nothing is requested from the location
		// services here.
		onCreateGoogleFusedClientLocationCallbacks();
		onCreateRequestHighAccuracySuccessListener();
		onCreateRequestHighAccuracyFailureListener();

		// Package lists are rebuilt on every onCreate; hasHOSInstalled, hasMilesAheadInstalled and
		// the list-based launch methods read them.
		MILES_AHEAD_PACKAGES = new ArrayList<>();
		MILES_AHEAD_PACKAGES.add("cloud.milesahead.drive");
		MILES_AHEAD_PACKAGES.add("cloud.milesahead.drive.teprod");
		MILES_AHEAD_PACKAGES.add("cloud.milesahead.drive.uat");
		MILES_AHEAD_PACKAGES.add("cloud.milesahead.drive.dev");
		MILES_AHEAD_PACKAGES.add("cloud.milesahead.drive.drive");

		HOS_PACKAGES = new ArrayList<>();
		HOS_PACKAGES.add("com.vistracks");
		HOS_PACKAGES.add("dev.vistracks.com");
		HOS_PACKAGES.add("hos-api.dev.omnitracsone.com");
		HOS_PACKAGES.add("int.vistracks.com");
		HOS_PACKAGES.add("teprod.vistracks.com");
		HOS_PACKAGES.add("uat.vistracks.com");
		HOS_PACKAGES.add("prod.vistracks.com");
		HOS_PACKAGES.add("com.vistracks.debug");

		super.onCreate(savedInstanceState);

		// Native code is told the app is in the foreground before the process observer reports
		// anything.
		SetIsOTNavInBackground(false);
		// Process-level observer: onStart and onStop fire when the whole app enters or leaves the
		// foreground, not for each activity.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
			@Override
			public void onStart(@androidx.annotation.NonNull LifecycleOwner owner) {
				DefaultLifecycleObserver.super.onStart(owner);
				onAppForegrounded();
			}

			@Override
			public void onStop(@androidx.annotation.NonNull LifecycleOwner owner) {
				DefaultLifecycleObserver.super.onStop(owner);
				onAppBackgrounded();
			}
		});

		// Register for sd card removal
		Log.d(TAG, "Registering for sd card removal");
		final IntentFilter sdCardRemovedFilter = new IntentFilter();
		sdCardRemovedFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		sdCardRemovedFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		sdCardRemovedFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		sdCardRemovedFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		// Media broadcasts carry a file: data URI, and an intent with data only matches a filter
		// listing its scheme, so without addDataScheme none of these actions would arrive.
		sdCardRemovedFilter.addDataScheme("file");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From Tiramisu on the export flag is stated explicitly; RECEIVER_EXPORTED lets
			// broadcasts from outside this app reach the receiver.
			registerReceiver(broadcastReceiverExternalStorageChanged, sdCardRemovedFilter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(broadcastReceiverExternalStorageChanged, sdCardRemovedFilter);
		}
		Log.d(TAG, "Done registering for sd card removal");

		// HOS updates arrive as broadcasts from another app, so this receiver is exported as well.
		IntentFilter filter = new IntentFilter(HOSBroadcastReceiver.VISTRACKS_INTENT_ACTION);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(hosBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(hosBroadcastReceiver, filter);
		}

		// The HOS spy timer starts at once, before any broadcast arrives, and runs until onDestroy
		// cancels it.
		hosBroadcastReceiver.startHOSCommunicatorSpyThread();
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
			// OS 12 and above don't allow retrieving Wifi info directly, so we need to
			// register for changes in the network and set the wifi info to what we get
			// from the connection
			Log.d(TAG, "On OS12 and up, Registering for network changes so we can retrieve wifi info");
			ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkRequest     networkRequest       = new NetworkRequest.Builder()
					.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
					.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
					.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
					.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
					.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
					.build();

			// FLAG_INCLUDE_LOCATION_INFO makes the system keep the SSID in the reported WifiInfo;
			// without it the SSID is redacted and IsConnectedToAMGCDevice could not match a
			// prefix.
			ActiveNetworkCallback = new ConnectivityManager.NetworkCallback(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
				@Override
				public void onCapabilitiesChanged(@androidx.annotation.NonNull Network network, @androidx.annotation.NonNull NetworkCapabilities networkCapabilities) {
					super.onCapabilitiesChanged(network, networkCapabilities);
					CreateLog(DebugTypes.INFO.getValue(), "Network connection changed - in onCapabilitiesChanged");
					// Only networks that report transport info replace the cached WifiInfo.
					if (networkCapabilities.getTransportInfo() != null) {
						synchronized (NetworkCallbackWifiInfoLock) {
							NetworkCallbackWifiInfo = ((WifiInfo) networkCapabilities.getTransportInfo());
						}
					}
				}

				@Override
				public void onLost(@androidx.annotation.NonNull Network network) {
					// Losing a matching network clears the cache, so the AMGC check reports false
					// until the next capabilities change.
					CreateLog(DebugTypes.INFO.getValue(), "Network connection lost, clearing wifi info obtained - in onLost");
					synchronized (NetworkCallbackWifiInfoLock) {
						NetworkCallbackWifiInfo = null;
					}
				}

				@Override
				public void onUnavailable() {
					CreateLog(DebugTypes.ERR.getValue(), "Network connection not available - might result in no network connections while app is running?");
				}
			};

			connectivityManager.registerNetworkCallback(networkRequest, ActiveNetworkCallback);
		}

		// Set last, so it reads true only after the rest of onCreate completed without throwing.
		isOdysseyActivityStarted = true;
	}

	/**
	 * Maps the first folding feature to the three native states; no feature at all, which is the
	 * answer on devices without a fold and below API 36, is reported as CLOSED, and any state
	 * other than HALF_OPENED counts as OPEN.
	 */
	private DeviceFoldingState getFoldingState() {
		FoldingFeature foldingFeature = getFoldingFeature();

		if (foldingFeature == null) {
			return DeviceFoldingState.CLOSED;
		}

		if (foldingFeature.getState() == FoldingFeature.State.HALF_OPENED) {
			return DeviceFoldingState.HALF_OPEN;
		}

		return DeviceFoldingState.OPEN;
	}

	// Folding features are only queried on API 36 and above; returns the first one found
	private FoldingFeature getFoldingFeature() {
		// Both API level 36 and window extension version 9 are required before the synchronous
		// getCurrentWindowLayoutInfo is used; otherwise no feature is looked up and null is
		// returned.
		if (Build.VERSION.SDK_INT >= 36 &&
				WindowSdkExtensions.getInstance().getExtensionVersion() >= 9) {

			WindowLayoutInfo windowLayoutInfo = WindowInfoTracker
					.getOrCreate(this)
					.getCurrentWindowLayoutInfo(this);

			for (DisplayFeature displayFeature : windowLayoutInfo.getDisplayFeatures()) {
				if (displayFeature instanceof FoldingFeature) {
					return (FoldingFeature) displayFeature;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the first app media directory on emulated built-in storage with /files appended,
	 * e.g. /storage/emulated/0/Android/media/com.dorderix.otnav/files; empty when no entry
	 * contains emulated. Every directory is still logged.
	 */
	private String getMediaFilePath() {
		String path = "";
		File[] arrMediaDirectories = getExternalMediaDirs();
		if (arrMediaDirectories != null) {
			for (File internalMediaDir : arrMediaDirectories) {
				String sInternalMediaDirPath = internalMediaDir.getAbsolutePath();
				Log.d(TAG, "sMediaFile = " + sInternalMediaDirPath);
				if(path.isEmpty() && sInternalMediaDirPath.contains("emulated")){
					path = sInternalMediaDirPath + File.separator + "files";
				}
			}
		}

		return path;
	}

	/**
	 * Parses the manager's response on the response pool: a reply containing resp=nack is not
	 * parsed, other replies are split on ; and each key=value pair except resp is stored in the
	 * User store's communicator section. Example: resp=ack;timetoviolation=120;remainmin=5 stores
	 * timetoviolation=120 and remainmin=5. Nothing happens when no manager exists or an
	 * HOS_PACKAGES entry is installed.
	 */
	public void onResponseReceived() {
		if (this.aidlManager == null || hasHOSInstalled())
		{
			return;
		}
		// The executor may have been shut down and nulled in onPause; getAIDLResponseExecutor
		// creates a new one in that case.
		ThreadPoolExecutor executorThreadPool = getAIDLResponseExecutor();
		if (executorThreadPool != null) {
			Runnable populateXRSCommResponseRunnable = () -> {
				AIDLResponse response = this.aidlManager.getResponse();
				if (response != null) {
					if(AIDLStringUtils.hasContent(response.getResponseResult())) {

						boolean anyValuesChanged = false;
						String responseResult = response.getResponseResult();
						String[] responseSegments = responseResult.split(";");

						if(!responseResult.contains("resp=nack")){
							// If it's an ACK response saying that there are no updates
							// then don't process it any further since there will
							// never be any timetoviolation, remaining sec or min, etc
							// and if there is, it will be 0, so just ignore that
							for (String responseSegment : responseSegments) {
								if (!responseSegment.contains("resp=ack")) {
									// A segment with more or fewer than one = is ignored, e.g.
									// a=b=c splits into three parts; an empty value is not stored,
									// but its key is still checked for timetoviolation.
									String[] responseKeyAndValues = responseSegment.split("=");

									if (responseKeyAndValues.length == 2) { // should only allow "key=value" -> should only be length two meaning key=value
										if (!responseKeyAndValues[0].isEmpty() && !responseKeyAndValues[0].equals("resp")) { // prevent empty values
											String responseKey = responseKeyAndValues[0];
											String responseValue = responseKeyAndValues[1];
											if (!responseValue.isEmpty()) {
												SetValueToConfigStore(OperatorConfigStoreName, CS_SECTION_XRS_MOBILE_COMMUNICATOR, responseKey, responseValue);
												anyValuesChanged = true;
											}

											if (responseKey.equalsIgnoreCase("timetoviolation")) {
												CreateLog(DebugTypes.INFO.getValue(), "XRSCommand timetoviolation = " + responseValue);
											}
										}
									}
								}
							}
						}

						// Saving and notifying happen only when at least one value was stored,
						// which also restarts the silence measurement of the spy timer and re-arms
						// its clearing.
						if(anyValuesChanged) {
							this.lastXRSCommSuccRespTimeInMS = System.currentTimeMillis();
							lastXRSCommResetTime = 0;
							SaveValueToConfigStore(OperatorConfigStoreName);

							// Need to pass some string here because we overload the method
							// So it would match this signature with something random
							// It doesn't really matter what value it is.
							OnNewHOSDataReceived("EMPTY_VALUE_JUST_USED_FOR_NEEDED_PARAMETER");
						}
					}

					// Activation is checked even when the result was empty or nothing changed.
					if(response.getShouldActivateThisApp()) {
						// Let's bring us back to the front since we're coming back to the foreground after a response.
						activateThisApp();
					}
				}
			};

			// execute throws RejectedExecutionException if the pool was shut down after the
			// lookup; that case is logged and the response is dropped.
			try {
				executorThreadPool.execute(populateXRSCommResponseRunnable);
			} catch (Exception e) {
				CreateLog(DebugTypes.ERR.getValue(), "We got an exception while trying to execute AIDL response: " + e);
			}
		} else {
			CreateLog(DebugTypes.ERR.getValue(), "Thread pool executor is null we could not start the thread for onResponseReceived XRS Communicator");
		}
	}

	/**
	 * Starts a timer that runs at once and then every configured number of minutes (15 by default,
	 * 900000 ms); each run clears the communicator section once the last stored response is at
	 * least that old. The period is fixed when scheduled, so a changed setting takes effect by
	 * cancelling this timer and starting a new one after a clear. The configured minutes must be
	 * positive, as Timer.schedule rejects a period of zero or less.
	 */
	private void startXRSCommunicatorSpyThread() {
		long timeToResetXRSMobileDataOnNoUpdateInMins = Utilities.StringToInt(GetValueFromConfigStore(SettingsConfigStoreName, CS_SECTION_XRS_MOBILE_COMMUNICATOR, CS_KEY_TIME_TO_RESET_XRS_MOBILE_DATA_ON_NO_UPDATE_IN_MINS, DEF_TIME_TO_RESET_XRS_MOBILE_DATA_ON_NO_UPDATE_IN_MINS), INT_DEF_TIME_TO_RESET_XRS_MOBILE_DATA_ON_NO_UPDATE_IN_MINS);
		long timeToResetXRSMobileDataOnNoUpdateInMS = TimeUnit.MINUTES.toMillis(timeToResetXRSMobileDataOnNoUpdateInMins);

		// Starting the timer counts as a fresh response, so the first clear can happen no sooner
		// than one full threshold after start.
		lastXRSCommSuccRespTimeInMS = System.currentTimeMillis();
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Thread.currentThread().setName("ADT_XRSCommSpy");
				CreateLog(DebugTypes.INFO.getValue(), "Checking if we haven't received any update from XRS Communicator...");

				// Re-reading the setting on every run lets a changed threshold affect the
				// comparison immediately, before the timer is restarted.
				if(lastXRSCommResetTime == 0) {
					long timeToResetMins = Utilities.StringToInt(GetValueFromConfigStore(SettingsConfigStoreName, CS_SECTION_XRS_MOBILE_COMMUNICATOR, CS_KEY_TIME_TO_RESET_XRS_MOBILE_DATA_ON_NO_UPDATE_IN_MINS, DEF_TIME_TO_RESET_XRS_MOBILE_DATA_ON_NO_UPDATE_IN_MINS), INT_DEF_TIME_TO_RESET_XRS_MOBILE_DATA_ON_NO_UPDATE_IN_MINS);
					long timeToResetInMillis = TimeUnit.MINUTES.toMillis(timeToResetMins);

					long currentTime = System.currentTimeMillis();
					long elapsedTimeSinceLastSuccessResponse = currentTime - lastXRSCommSuccRespTimeInMS;
					// Example: threshold 15 minutes and last response 16 minutes ago give 960000
					// >= 900000, so the section is cleared and saved and native code is notified.
					if(elapsedTimeSinceLastSuccessResponse >= timeToResetInMillis) {
						CreateLog(DebugTypes.INFO.getValue(), "Threshold for not getting new update from XRS Communicator has passed. Clearing XRSMobileCommunicator (Operator) section...");
						ClearSectionFromConfigStore(OperatorConfigStoreName, CS_SECTION_XRS_MOBILE_COMMUNICATOR);
						SaveValueToConfigStore(OperatorConfigStoreName);
						
						// Marks this silence as handled; later runs only log until
						// onResponseReceived resets the value to zero.
						lastXRSCommResetTime = currentTime;
						
						// Need to pass some string here because we overload the method
						// So it would match this signature with something random
						// It doesn't really matter what value it is.
						OnNewHOSDataReceived("EMPTY_VALUE_JUST_USED_FOR_NEEDED_PARAMETER");
						
						// If user changed the values for length of time to live
						// then stop and start a new thread with that new value
						if (timeToResetInMillis != timeToResetXRSMobileDataOnNoUpdateInMS) {
							// cancel stops only future runs of this timer; the recursive call
							// schedules a new timer with the new period and counts from the
							// current time.
							timer.cancel();
							startXRSCommunicatorSpyThread();
						}
					} else {
						CreateLog(DebugTypes.INFO.getValue(), "We're within range of not getting any new update from XRS Communicator. Doing nothing.");
					}
				} else {
					CreateLog(DebugTypes.INFO.getValue(),"We've already cleared XRSMobileCommunicator (Operator) section and we haven't got any new response from XRS Communicator yet. Doing nothing.");
				}
			}
		},
		// Run immediately, then every time period specified by the user (or default)
		0, timeToResetXRSMobileDataOnNoUpdateInMS);

	}

	/**
	 * Lazily creates a fixed pool of two named threads; onPause shuts it down and clears the
	 * field, so the next response gets a new pool.
	 */
	private ThreadPoolExecutor getAIDLResponseExecutor() {
		if (aidlResponseExecutor == null) {
			aidlResponseExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(2, new NameThreadPoolFactory("AIDLPool-%d"));
		}
		return aidlResponseExecutor;
	}


	/**
	 * Public entry that brings the activity to the front with the same launcher-style intent an
	 * AIDL response uses.
	 */
	public void onBringAppToFront() {
		activateThisApp();
	}

	/**
	 * Builds a launcher intent aimed at this activity and starts it from the application context;
	 * FLAG_ACTIVITY_NEW_TASK is needed when starting from a non-activity context, and
	 * RESET_TASK_IF_NEEDED brings the existing task forward.
	 */
	private void activateThisApp() {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.setComponent(new ComponentName(getPackageName(), Odyssey.class.getName()));
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(getPackageName());
		getApplicationContext().startActivity(intent);
	}
	
	/**
	 * Asks the AIDL manager to run its commands while IPC communication is enabled in settings,
	 * and closes its connection when the setting is off; without a manager it does nothing.
	 */
	private void GetXRSHOSInformation() {
		boolean isXRSIPCCommunicatorEnabled = Utilities.StringToBoolean(GetValueFromConfigStore(SettingsConfigStoreName, CS_SECTION_XRS_MOBILE_COMMUNICATOR, CS_KEY_IsXRSMobileIPCCommunicationEnabled, DEFAULT_IsXRSMobileIPCCommunicationEnabled), DEFAULT_BooleanIsXRSMobileIPCCommunicationEnabled);

		if(aidlManager != null && isXRSIPCCommunicatorEnabled) {
			this.aidlManager.ExecuteCommands();
		} else if(aidlManager != null){
			this.aidlManager.CloseConnection();
		}
	}

	/**
	 * Reapplies immersive full screen, recreates TTS if it is missing, registers the battery
	 * receiver that onPause unregisters, shows the location-settings prompt unless the user has
	 * just answered it, and restarts AIDL communication when it had started before but the manager
	 * is gone.
	 */
	@Override
	protected void onResume() {  //make Odyssey always full screen
		super.onResume();
		// Sticky immersive mode with hidden navigation and status bars; the LAYOUT flags lay the
		// content out as if the bars were absent, so the layout does not jump when they reappear.
		final int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE  // 256
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION	  // 512
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN		  // 1024
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION			  // 2
				| View.SYSTEM_UI_FLAG_FULLSCREEN				  // 4
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;			  // 4096
		getWindow().getDecorView().setSystemUiVisibility(uiOptions);
		// When the system brings the bars back, the FULLSCREEN bit is cleared and the listener
		// applies the same flags again.
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
			// if exit immersive mode, then get back in
			if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
				getWindow().getDecorView().setSystemUiVisibility(uiOptions);
			}
		});

		if (textToSpeech == null){
			textToSpeech = new TextToSpeech(getApplicationContext(), status -> {
				if (status == TextToSpeech.SUCCESS) {
					int result = textToSpeech.setLanguage(Locale.US);
					if ((result == TextToSpeech.LANG_MISSING_DATA) || (result == TextToSpeech.LANG_NOT_SUPPORTED)) {
						result = textToSpeech.setLanguage(Locale.getDefault());
						if ((result == TextToSpeech.LANG_MISSING_DATA) || (result == TextToSpeech.LANG_NOT_SUPPORTED)) {
							CreateLog(DebugTypes.DBG.getValue(), "Unable to init TextToSpeech, language not supported or is missing");
						}
					}
					textToSpeech.setPitch(1.2f);
					textToSpeech.setSpeechRate(1.2f);
				}
			});
		}

		// Battery changes are a sticky broadcast, so registering delivers the current state right
		// away.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBatteryReceiver, intentFilter, RECEIVER_EXPORTED);
		} else {
			registerReceiver(mBatteryReceiver, intentFilter);
		}

		if (!this.HAS_USER_BEEN_PROMPTED_SWITCH_HIGH_ACC_LOC) {
			CreateLog(DebugTypes.DBG.getValue(), "In onResume, showing popup to ask user to enable high accuracy settings if needed");
			this.ShowLocationsSettingRequestPopupIfNeeded();
		}
		// Cleared unconditionally, so the suppression covers only the single onResume that follows
		// the settings result.
		this.HAS_USER_BEEN_PROMPTED_SWITCH_HIGH_ACC_LOC = false;

        if(bWasAIDLBackgroundThreadPreviouslyStarted && this.aidlManager == null){
            this.StartXRSCommunication();
        }
	}

	/**
	 * Saves all native config stores and stops the native GPS position logger on every pause;
	 * queued or running AIDL response work is interrupted by shutdownNow.
	 */
	@Override
	public void onPause() {
		super.onPause();

		SaveAllConfigurationStores();
		TerminateGPSPositionLogger();

        // Pairs with the registration in onResume.
        unregisterReceiver(mBatteryReceiver);
		if (this.aidlResponseExecutor != null) {
			if (!this.aidlResponseExecutor.isTerminated()) {
				this.aidlResponseExecutor.shutdownNow();
			}
			this.aidlResponseExecutor = null;
		}
	}

	/**
	 * Undoes the setup of onCreate: native cleanup, TTS shutdown, the AIDL connection, both
	 * receivers with the HOS spy timer, the network callback on S and later, and the back callback
	 * on Tiramisu and later.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		CreateLog(DebugTypes.INFO.getValue(), "OnDestroy was called in Odyssey.");

		this.OnDestroy();  //Call native code to clean up.

		if (this.textToSpeech != null) {
			this.textToSpeech.shutdown();
		}

		if (this.aidlManager != null) {
			this.aidlManager.CloseConnection();
		}
        
		this.unregisterReceiver(broadcastReceiverExternalStorageChanged);

		this.unregisterReceiver(this.hosBroadcastReceiver);
		// The timer runs on its own thread and keeps firing after the receiver is unregistered
		// unless it is cancelled here.
		this.hosBroadcastReceiver.hosCommSpyTimer.cancel();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			Log.d(TAG, "Unregistering network callback");
			ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			connectivityManager.unregisterNetworkCallback(this.ActiveNetworkCallback);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(mOnBackInvokedCallback);
		}
	}

	private void startMainService() {
		CreateLog(DebugTypes.INFO.getValue(), "Trying to start main service...");
		Intent mainIntent = new Intent(this, MainService.class);
		startService(mainIntent);
	}

	/**
	 * Marks the new layout as loaded; the spinner thread polling mLoadingNewLayoutCompleted sees
	 * it within 100 ms and dismisses the dialog.
	 */
	void LoadingNewLayoutCompleted() {
		Log.d(TAG, "Loading layout completed was called!");
		CreateLog(DebugTypes.DBG.getValue(), "Loading layout completed was called!");
		this.mLoadingNewLayoutCompleted = true;
	}

	/**
	 * Starts the layout-change spinner unless one is pending: hides the keyboard, then on the UI
	 * thread shows the dialog and posts a ShowSpinnerTaskRunnable whose thread waits for
	 * LoadingNewLayoutCompleted.
	 */
	void LoadingNewLayoutStarting() {
		Log.d(TAG, "Loading layout starting was called!");
		this.mLoadingNewLayoutCompleted = false;
		if (this.mLoadingConfigSpinner == null) {
			this.hideKeyboard();
			Log.d(TAG, "Creating popup when loading new layout called from C++ code");
			CreateLog(DebugTypes.DBG.getValue(), "Spinner task is now starting, showing a popup again...");
			mLoadingNewLayoutCompleted = false;

			// Showing the dialog and posting the runnable happen on the UI thread because
			// showDialog works with views.
			runOnUiThread(() -> {
				showDialog(ALERT_DIALOG_CONFIG_CHANGED);
				Log.d(TAG, "Calling ShowSpinnerTask");
				mLoadingConfigSpinner = new ShowSpinnerTaskRunnable();
				mHandlerForLayoutSwitchingLoading.post(mLoadingConfigSpinner);
				Log.d(TAG, "Done Calling ShowSpinnerTask");
			});

			Log.d(TAG, "After creating dialog, now calling super.onConfigurationChanged");
		} else {
			CreateLog(DebugTypes.WARN.getValue(), "Spinner task already running! Not reshowing, might cause issues with UI spinner");
		}
	}

	/**
	 * Same spinner start as LoadingNewLayoutStarting, already on the UI thread; if a spinner is
	 * pending nothing new is shown, and super.onConfigurationChanged always runs afterwards.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Displays loading UI spinner until orientation has completed and UI is recreated

		Log.d(TAG, "Calling onConfigurationChanged");

		if (this.mLoadingConfigSpinner == null) {
			this.hideKeyboard();
			Log.d(TAG, "creating popup in onConfigurationChanged");
			CreateLog(DebugTypes.INFO.getValue(), "Showing spinner");
			mLoadingNewLayoutCompleted = false;
			showDialog(ALERT_DIALOG_CONFIG_CHANGED);
			Log.d(TAG, "Calling ShowSpinnerTask");
			mLoadingConfigSpinner = new ShowSpinnerTaskRunnable();
			mHandlerForLayoutSwitchingLoading.post(mLoadingConfigSpinner);
			Log.d(TAG, "After creating dialog, now calling super.onConfigurationChanged");
		}

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Builds the only dialog this activity shows: a non-cancelable AlertDialog whose content is
	 * the orientation_changed_loading layout looked up by name; any other id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == ALERT_DIALOG_CONFIG_CHANGED) {
			// Use the Builder class for convenient dialog construction
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.DialogTheme);

			// getIdentifier returns 0 when no layout has that name, and inflating 0 throws
			// Resources.NotFoundException.
			@SuppressLint("DiscouragedApi")
			int resID = getResources().getIdentifier("orientation_changed_loading", "layout", getPackageName());

			LayoutInflater inflater = getLayoutInflater();
			Log.d(TAG, "onCreateDialog, layout ID: " + resID);
			@SuppressLint("InflateParams")
			View dialogView = inflater.inflate(resID, null);

			Log.d(TAG, "onCreateDialog, dialogView: " + dialogView);

			builder.setView(dialogView);

			// Create the AlertDialog object and return it
			mAlertDialog = builder.create();

			// Not cancelable, so back presses and outside taps cannot close it; only the spinner
			// thread's dismissDialog removes it.
			mAlertDialog.setCancelable(false);

			mAlertDialog.setDismissMessage(null);
		} else {
			Log.d(TAG, "onCreateDialog unknown id, setting alert dialog to null");
			CreateLog(DebugTypes.WARN.getValue(), "onCreateDialog unknown id, setting alert dialog to null");
			mAlertDialog = null;
		}

		return mAlertDialog;
	}

	/**
	 * Queues a deep-link intent for the handler thread: intents without data are only logged;
	 * others get a random IntentId from 0 to 999 that differs from the last processed id and
	 * replace any intent still waiting, so only the newest of several quick intents is handled.
	 */
	@Override
    protected void onNewIntent(Intent intent) {
        Uri intentData = intent.getData();

        if (intentData != null) {
            Random random = new Random();
            int tempId = random.nextInt(1000);
            // Example: with lastIdGenProcessed 417 and a first draw of 417 it draws again, so the
            // end-of-loop check in IntentHandlerThread sees the new intent as different from the
            // processed one.
            while (lastIdGenProcessed == tempId) {  //Generate Id until it is different from the last Id generated.
                tempId = random.nextInt(1000);
            }
            CreateLog(DebugTypes.INFO.getValue(), "New intent received, generating temp Id: " + tempId);

            // A null slot is taken to mean no handler thread is active, so one is started;
            // otherwise the running thread picks the newer intent up in its end-of-loop check.
            if (this.lastIntentReceived == null) {
                CreateLog(DebugTypes.INFO.getValue(), "We have received a new Intent but no current task initialized. Initializing a new background task.");
                IntentHandlerThread intentHandlerThread = new IntentHandlerThread("IntentHandlerThread");
                intentHandlerThread.start();
            }
            // The thread is started before the intent is stored, but it sleeps at least 5 s in
            // total before reading the slot under this same lock.
            synchronized (intentLock) {
                this.lastIntentReceived = intent;
                this.lastIntentReceived.putExtra("IntentId", tempId);
            }
        } else {
            CreateLog(DebugTypes.INFO.getValue(), "New intent was received but without data.");
        }
    }

	/**
	 * Called by the process observer when the whole app leaves the foreground; updates the static
	 * flag and tells native code.
	 */
	public void onAppBackgrounded() {
		CreateLog(DebugTypes.INFO.getValue(), "App was moved into the background");
		isApplicationInBackground = true;
		SetIsOTNavInBackground(true);
	}

	/**
	 * The first call only records that startup has happened; later returns make native code
	 * re-center a scrolled map.
	 */
	public void onAppForegrounded() {
		CreateLog(DebugTypes.INFO.getValue(), "App was moved into the foreground");
        isApplicationInBackground = false;
		SetIsOTNavInBackground(false);

		// Force re-centering the map if needed
		if (this.hasAppBeenInForegroundBefore) {
			CreateLog(DebugTypes.INFO.getValue(), "Force re-centering map if needed...");
			ForceRecenterMapIfScrollingMainMap();
			CreateLog(DebugTypes.INFO.getValue(), "Done Force re-centered map if needed...");
		} else {
			this.hasAppBeenInForegroundBefore = true;
		}
	}

	/**
	 * Speaks a message: if the music stream is muted and IsVolumeEnabledOnMute is TRUE or 1, the
	 * volume is first set to half the maximum (max 15 gives 7), then the text goes through the
	 * focus-request variant on Android O and later. Every Throwable is caught and logged, so
	 * speech errors never reach the caller.
	 */
	void Speak(String message) {
		try {
			if (this.audioManager != null) {
				int currentVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

				//Check if music volume is zero and the config is enabled to have the ability to set the volume to half of the max in this case.
				String strGetVal = Odyssey.GetValueFromConfigStore(OperatorConfigStoreName, CS_SECTION_VOLUME, CS_KEY_IsVolumeEnabledOnMute, DEFAULT_IsVolumeEnabledOnMute);
				if ((currentVolume == 0) && (strGetVal.equalsIgnoreCase("TRUE") || strGetVal.equalsIgnoreCase("1"))) {
					amStreamMusicMaxVol = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					Odyssey.CreateLog(DebugTypes.DBG.getValue(), "Speak: Setting stream volume to be " + (amStreamMusicMaxVol / 2));
					this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (amStreamMusicMaxVol / 2), 0);
				}
			}

			// A missing engine or an empty message skips speaking, though the half-volume step
			// above may already have changed the volume.
			if ((this.textToSpeech != null) && !message.isEmpty()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Check if the SDK is Android O or greater to perform the request focus call
					SpeakWithAudioFocusRequest(message);
				} else {
					SpeakWithoutAudioFocusRequest(message);
				}
			}
		} catch (Throwable throwable) {
			if (throwable instanceof Exception) {
				CreateCallStackLog("TTS Speak method caught Exception with msg: " + throwable.getMessage(), (Exception) throwable);
			} else {
				Odyssey.CreateLog(DebugTypes.DBG.getValue(), "TTS Speak method caught not an exception with msg: " + throwable);
				throwable.printStackTrace();
			}
		}
	}

	/**
	 * Requests exclusive transient focus with speech attributes, optionally raises music to
	 * maximum (IsMaxVolumeEnabled TRUE or 1), queues the text with QUEUE_ADD and starts the
	 * restore watcher when none is marked as running; mMessages stays above zero for the whole
	 * call, which keeps the watcher waiting.
	 */
	@SuppressLint("WrongConstant")
	private void SpeakWithAudioFocusRequest(String text) {

		String strGetVal = Odyssey.GetValueFromConfigStore(OperatorConfigStoreName, CS_SECTION_VOLUME, CS_KEY_IsMaxVolumeEnabled, DEFAULT_IsMaxVolumeEnabled);
		boolean FeatureIsEnabled = false;
		if (strGetVal.equalsIgnoreCase("TRUE") || strGetVal.equalsIgnoreCase("1")) {
			FeatureIsEnabled = true;
		}

		mMessages++;
		android.media.AudioFocusRequest mAudioFocusRequest = null;

		AudioAttributes mAudioAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
				.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
				.build();

		mAudioFocusRequest = new android.media.AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
				.setAudioAttributes(mAudioAttributes)
				.setAcceptsDelayedFocusGain(true)
				.setOnAudioFocusChangeListener(this)
				.build();

		int audioFocusRequest = 0;
		if (this.audioManager == null)
			this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (this.audioManager != null) {
			// The pre-speech volume is saved once per burst and only if it is below the maximum;
			// example: maximum 15 and current 6 saves 6, raises to 15 and the watcher later
			// restores 6.
			if (FeatureIsEnabled) {
				amStreamMusicMaxVol = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				int vol = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				if (!mIsTempMaxVolume && (amStreamMusicMaxVol > vol)) {
					amStreamMusicCurVol = vol;
					mIsTempMaxVolume = true;
				}
			} else {
				amStreamMusicMaxVol = 0;
				amStreamMusicCurVol = 0;
			}

			if (mAudioFocusRequest != null) {
				audioFocusRequest = this.audioManager.requestAudioFocus(mAudioFocusRequest);
			}
		}

		// With delayed gain accepted, requestAudioFocus may return AUDIOFOCUS_REQUEST_DELAYED;
		// only GRANTED leads to speaking, so a delayed or failed request drops the text with a
		// warning.
		if (audioFocusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			if (FeatureIsEnabled && (amStreamMusicMaxVol > amStreamMusicCurVol)) {
				/*The next lines address the scenario in which the system plays text prompts over other audios such as Music in the phone,
				or over "key" related audios i.e. the key beep when an user presses the keys of the device
				 */
				try {
					// When music is already playing, the volume jump waits 500 ms.
					if (this.audioManager.isMusicActive()) {
						Thread.sleep(500);
					}
				} catch (Exception ex) {
					Odyssey.CreateLog(DebugTypes.ERR.getValue(), "Speak: " + ex.getMessage());
				}
				CreateLog(DebugTypes.DBG.getValue(), "SpeakWithAudioFocusRequest: Setting stream volume to be " + amStreamMusicMaxVol);
				this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, amStreamMusicMaxVol, 0);
			}

			// The activity's hash code is the utterance id for every message; a non-success return
			// from speak is only logged.
			String destinationFileName = "" + this.hashCode();

			int response = this.textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, destinationFileName);
			Odyssey.CreateLog(DebugTypes.DBG.getValue(), "LOLLIPOP in Speak JAVA CODE with text  " + text);

			if (response != TextToSpeech.SUCCESS) {
				Odyssey.CreateLog(DebugTypes.INFO.getValue(), "Unable to speak text with the string " + text);
			}

			// The watcher thread sets mThreadCreated itself once it starts running.
			if (!mThreadCreated) {
				getSpeakWithAudioFocusThread(mAudioFocusRequest).start();
			}

		} else {
			Odyssey.CreateLog(DebugTypes.WARN.getValue(), "Audio focus request returned non-successful response: " + audioFocusRequest);
		}

		mMessages--;
	}

	/**
	 * Watcher for the focus-request path: polls every 5 s until no speak call is active and TTS is
	 * silent, then restores the saved volume if it is above zero, clears both flags and abandons
	 * focus by listener and by request. Any exception, including interruption, clears the flags
	 * and abandons focus too.
	 */
	private Thread getSpeakWithAudioFocusThread(AudioFocusRequest mAudioFocusRequest) {
		Thread thread = new Thread() {
			public void run() {
				try {
					mThreadCreated = true;
					do {
						Thread.sleep(5000);
					} while (mMessages > 0 || textToSpeech.isSpeaking());

					if (!textToSpeech.isSpeaking() && (mMessages == 0)) {
						if (amStreamMusicCurVol > 0) {
							CreateLog(DebugTypes.DBG.getValue(), "SpeakWithAudioFocusRequest 2: Setting stream volume to be " + amStreamMusicCurVol);
							audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, amStreamMusicCurVol, 0);
						}

						mIsTempMaxVolume = false;
						mThreadCreated = false;
						audioManager.abandonAudioFocus(Odyssey.this);
						audioManager.abandonAudioFocusRequest(mAudioFocusRequest);
					}
				} catch (Exception ex) {
					mIsTempMaxVolume = false;
					mThreadCreated = false;
					audioManager.abandonAudioFocus(Odyssey.this);
					audioManager.abandonAudioFocusRequest(mAudioFocusRequest);
					Odyssey.CreateLog(DebugTypes.ERR.getValue(), "Speak: " + ex.getMessage());
				}
			}
		};
		thread.setName("ADT_SpeakAudioO");
		return thread;
	}

	/**
	 * Pre-O variant using the listener-based focus API for transient music focus; the volume is
	 * raised only when focus was granted (any positive result), but unlike the O path the text is
	 * queued even when focus was refused.
	 */
	private void SpeakWithoutAudioFocusRequest(String text) {
		String strGetVal = Odyssey.GetValueFromConfigStore(OperatorConfigStoreName, CS_SECTION_VOLUME, CS_KEY_IsMaxVolumeEnabled, DEFAULT_IsMaxVolumeEnabled);
		boolean FeatureIsEnabled = false;
		int audioFocusRequest = 0;
		if (strGetVal.equalsIgnoreCase("TRUE") || strGetVal.equalsIgnoreCase("1")) {
			FeatureIsEnabled = true;
		}

		mMessages++;

		if (this.audioManager == null)
			this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (this.audioManager != null) {
			if (FeatureIsEnabled) {
				amStreamMusicMaxVol = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				int vol = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				if (!mIsTempMaxVolume && (amStreamMusicMaxVol > vol)) {
					amStreamMusicCurVol = vol;
					mIsTempMaxVolume = true;
				}
			} else {
				CreateLog(DebugTypes.INFO.getValue(), "Can't set max volume due to config being false. Setting volume to be zero.");
				amStreamMusicMaxVol = 0;
				amStreamMusicCurVol = 0;
			}
			audioFocusRequest = this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		}

		if (FeatureIsEnabled) {
			if (audioFocusRequest > 0) {
				if (amStreamMusicCurVol < amStreamMusicMaxVol) {
					/*The next lines address the scenario in which the system plays text prompts
					over other audios such as Music in the phone, or over "key" related audios i.e. the key
					beep when an user presses the keys of the device
					 */
					try {
						if (this.audioManager.isMusicActive()) {
							Thread.sleep(500);
						}
					} catch (Exception ex) {
						Odyssey.CreateLog(DebugTypes.ERR.getValue(), "Speak: " + ex.getMessage());
					}
					CreateLog(DebugTypes.DBG.getValue(), "SpeakWithoutAudioFocusRequest: Setting stream volume to be " + amStreamMusicMaxVol);
					this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, amStreamMusicMaxVol, 0);
				}
			}
		}

		String destinationFileName = "" + this.hashCode();

		int response = this.textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, destinationFileName);

		Odyssey.CreateLog(DebugTypes.DBG.getValue(), "LOLLIPOP in Speak JAVA CODE with text  " + text);
		if (response != TextToSpeech.SUCCESS) {
			Odyssey.CreateLog(DebugTypes.DBG.getValue(), "Unable to speak text with the string " + text);
		}

		if (!mThreadCreated) {
			getSpeakWithAudioFocusThread().start();
		}

		mMessages--;
	}

	/**
	 * Same watcher as above without an AudioFocusRequest; only the listener-based focus is
	 * released.
	 */
	private Thread getSpeakWithAudioFocusThread() {
		Thread thread = new Thread() {
			public void run() {
				try {
					mThreadCreated = true;
					do {
						Thread.sleep(5000);
					} while (mMessages > 0 || textToSpeech.isSpeaking());

					if (!textToSpeech.isSpeaking() && (mMessages == 0)) {
						if (amStreamMusicCurVol > 0) {
							CreateLog(DebugTypes.DBG.getValue(), "SpeakWithoutAudioFocusRequest inside run method: Setting stream volume to be " + amStreamMusicCurVol);
							audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, amStreamMusicCurVol, 0);
						}

						mIsTempMaxVolume = false;
						mThreadCreated = false;
						audioManager.abandonAudioFocus(Odyssey.this);
					}
				} catch (Exception ex) {
					mIsTempMaxVolume = false;
					mThreadCreated = false;
					audioManager.abandonAudioFocus(Odyssey.this);
					Odyssey.CreateLog(DebugTypes.ERR.getValue(), "Speak: " + ex.getMessage());
				}
			}
		};
		thread.setName("ADT_SpeakAudio");
		return thread;
	}

	/**
	 * Returns the package name of the device's default TTS engine.
	 */
	public String GetDefaultTTSEngine() {
		return this.textToSpeech.getDefaultEngine();
	}

	String GetAvailableVoiceNames() {
		return "";
	}
	
	/**
	 * Plays a sound file through a shared SoundPool of up to five streams: loading is asynchronous
	 * and the load-complete listener plays each sample once at full left and right volume without
	 * looping. Muted music is first raised to half the maximum when IsVolumeEnabledOnMute is TRUE
	 * or 1, but only if audioManager was already created elsewhere.
	 */
	void PlaySound(String sPath)
	{
		CreateLog(DebugTypes.INFO.getValue(), "PlaySound: sPath: " + sPath);
		if(sPath != null && !sPath.isEmpty())
		{
			if(appSoundPool == null)
			{
				SoundPool.Builder poolBuilder = new SoundPool.Builder();
				poolBuilder.setMaxStreams(5);
				appSoundPool = poolBuilder.build();
				appSoundPool.setOnLoadCompleteListener((pool, sampleId, status) ->
				{
					pool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
				});				
			}
			if(audioManager != null)
			{
				int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				String isVolumeEnabledOnMute = GetValueFromConfigStore(OperatorConfigStoreName, CS_SECTION_VOLUME, CS_KEY_IsVolumeEnabledOnMute, DEFAULT_IsVolumeEnabledOnMute);
				if(volume == 0 && (isVolumeEnabledOnMute.equalsIgnoreCase("TRUE") || isVolumeEnabledOnMute.equalsIgnoreCase("1")))
				{
					amStreamMusicMaxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					CreateLog(DebugTypes.DBG.getValue(), "PlaySound: Setting stream volume to be " + (amStreamMusicMaxVol / 2) );
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, amStreamMusicMaxVol / 2, 0);
				}
			}
			// Each call loads the path again and playback starts from the listener once loading
			// finishes, not within this call.
			if(appSoundPool != null) appSoundPool.load(sPath,1);
		}
	}
	/**
	 * The volume getters and the setter work on the music stream and create the AudioManager
	 * lazily from the application context; SetVolume passes flag 0, so no system volume UI
	 * appears.
	 */
	int GetVolume()
	{
		if(audioManager == null)	audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	int GetMaxVolume()
	{
		if(audioManager == null)	audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	void SetVolume(int vol)
	{
		if(audioManager == null)	audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		CreateLog(DebugTypes.INFO.getValue(), "SetVolume: Setting stream volume to be " + vol);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
	}
	/**
	 * Before Tiramisu the back key sends the app to the home screen instead of finishing the
	 * activity; on newer versions the OnBackInvokedCallback from onCreate does this and the key
	 * falls through here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && keyCode == KeyEvent.KEYCODE_BACK)
		{
			BackgroundApp();
			return true;
		}		 
		 else
		 {
			 return super.onKeyDown(keyCode, event);
		 }	 
	}

	/**
	 * Releasing volume up or down tells native code the volume changed; any other event carrying
	 * characters, as ACTION_MULTIPLE text events do, forwards them to native code. Every event
	 * then continues to NativeActivity's own dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		 if (event.getAction() == KeyEvent.ACTION_UP && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP ||
				 event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN))
		 {
			VolumeChange();
		 }
		 else
		 {
		
			 String characters = event.getCharacters();
			if (characters != null) 
				OnCharacters(characters);

		 }	 
		 return super.dispatchKeyEvent(event);
	}
	/**
	 * Looks up the Unicode character for a key and meta state in the key map of the given input
	 * device; 0 means the key produces no printable character.
	 */
	int GetUnicodeChar(int deviceId, int keyCode, int metaState)
	{
		KeyCharacterMap kmap = KeyCharacterMap.load(deviceId);
		return kmap.get(keyCode,metaState);
	}
	/**
	 * Downloads with cache-busting headers and the caller's timeouts; returns an empty string on
	 * success, or an error text after any partial file has been deleted.
	 */
	public String DownloadFileFromInternet(String reqHeader, String srcURL, String path, int connectTimeout, int readTimeout)
	{
		return GETHTTPsDownloadFile(reqHeader, srcURL, path, true, connectTimeout, readTimeout);
	}
	/**
	 * On O and later uses the header-based download with both timeouts 0, which HttpURLConnection
	 * treats as no timeout; older versions stream the body with DownloadFileFromServer.
	 */
	private String DownloadAPKFromInternet(String reqHeader, String srcURL, String destPath)
	{
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ? 
				GETHTTPsDownloadFile(reqHeader, srcURL, destPath, false, 0, 0) : DownloadFileFromServer(reqHeader,destPath,srcURL);
	}
	/**
	 * Streams the GET body to destPath in 1 KB chunks and returns an empty string on success, a
	 * message for empty arguments, or Exception: plus details on an I/O failure.
	 */
	private String DownloadFileFromServer(String reqHeader, String destPath, String srcURL)
	{
		CreateLog(DebugTypes.INFO.getValue(), "attempting to download file from: " + srcURL);
		if( destPath.isEmpty() || srcURL.isEmpty() )
		{
			return "The parameters are not valid";
		}

		HttpURLConnection urlConnection = CreateHTTPRequest("GET", srcURL, reqHeader);
		try(InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			FileOutputStream fout = new FileOutputStream(destPath))
		{
			byte data[] = new byte[1024];
			int count;
			while((count = in.read(data, 0, 1024)) != -1)
			{
				fout.write(data, 0, count);
			}
			return "";
		}
		catch(IOException e)
		{
			String strErr = "Exception:" + e;
			CreateCallStackLog("Callstack for exception when downloading file from server: " + e, e);
			return strErr;
		}
		finally
		{
			urlConnection.disconnect();
		}
		
	}
	/**
	 * Returns an empty string only when the server answered 200 and the body was written; any
	 * other code, including 304, gives Invalid response code: plus the code, and exceptions give
	 * their message. Whenever an error text is set, the finally block deletes destPath, even a
	 * file that existed before the call.
	 */
	private String GETHTTPsDownloadFile(String reqHeader, String srcURL, String destPath, boolean addCacheHdr, 
			int connectionTimeout, int readTimeout)
	{
		CreateLog(DebugTypes.INFO.getValue(), "attempting to download file from: " + srcURL);
		String strErr = "";
		File deleteFileIfFailedOperation = new File(destPath);
		try
		{
			try
			{
				HttpURLConnection urlConnection = CreateHTTPRequest("GET", srcURL, reqHeader);
				urlConnection.setRequestProperty("Pragma", "no-cache");
				if(addCacheHdr) 
					urlConnection.setRequestProperty("If-Modified-Since", "Sat, 1 Jan 2000 00:00:00 GMT");
				urlConnection.setConnectTimeout(connectionTimeout);
				urlConnection.setReadTimeout(readTimeout);
				int responseCode = urlConnection.getResponseCode();
				CreateLog(DebugTypes.DBG.getValue(), "Response code: " + responseCode + " and connection timeout:" + 
						connectionTimeout + " and read timeout:" + readTimeout);
				if(responseCode != HttpURLConnection.HTTP_OK)
				{
					strErr = "Invalid response code:" + responseCode ;
				}
				else
				{
					int contentLength = urlConnection.getContentLength();
					CreateLog(DebugTypes.DBG.getValue(), "Downloading to: " + destPath + " with Content-Length:" + contentLength);
					// The whole body is held in memory before writing, so the file is only created
					// after the transfer completed.
					byte[] bytes = GetHTTPResponseAsBytes(urlConnection);
					WriteFileWithBytes(destPath, bytes);
				}
			}
			catch(Exception e)
			{
				strErr = "Caugth exception when downloading file as string:" + e;
				CreateCallStackLog(strErr, e);
			}
		}
		finally
		{
			// A failed download must not leave a partial file behind
			if( !strErr.isEmpty() )
			{
				try
				{
					CreateLog(DebugTypes.ERR.getValue(), "Attempting to delete file we failed to download (if it exists): " + deleteFileIfFailedOperation.getAbsolutePath());
					if ( deleteFileIfFailedOperation.exists()) 
					{
						if ( !deleteFileIfFailedOperation.delete() )
						{
							CreateLog(DebugTypes.ERR.getValue(), "Failed to delete file: " + deleteFileIfFailedOperation.getAbsolutePath());
						}
					}
				}
				catch( Exception e )
				{
					CreateCallStackLog("Caught Exception when deleting failed download with msg:" + e, e);
				}
			}
		}
		return strErr;
	}
	/**
	 * Multipart framing: every part starts with --AaB03x followed by CRLF, and the body ends with
	 * --AaB03x-- followed by CRLF.
	 */
	private static final String twoHyphens = "--";
	private static final String boundary =  "AaB03x";
	private static final String lineEnd = "\r\n";

	/**
	 * Sends a multipart/form-data POST built fully in memory, so the optional debug copy in
	 * dbgFolder is byte-identical to what is sent. Returns the code, &, and the body, e.g. 200&OK
	 * plus a newline; an empty string when the connection could not be created or an exception
	 * occurred.
	 */
	public String PostHTTPsUploadFile(String urlStr, HTTPHeader[] headers, HTTPParameter[] parameters, boolean dbgEnabled, String dbgFolder,
			String dbgUniqueId)
	{
		// CreateHTTPRequest puts its third argument into Content-Type, so the boundary declared
		// here must match the one the Append methods write.
		HttpURLConnection connection = CreateHTTPRequest("POST", urlStr, "multipart/form-data; boundary=" + boundary);
		AppendHeaders(connection, headers);
		byte[] bytes;
		String responseStr = "";
		if( connection != null )
		{
			try( ByteArrayOutputStream bRequestOutput = new ByteArrayOutputStream();
			 DataOutputStream requestOutput = new DataOutputStream(bRequestOutput);
			 DataOutputStream output = new DataOutputStream( connection.getOutputStream() ))
			{
				AppendParams(requestOutput, parameters);
				CloseMultFormField(requestOutput);

				if( dbgEnabled )
				{
					bytes = bRequestOutput.toByteArray();
					WriteFileWithBytes(dbgFolder + "/" + dbgUniqueId + "_Request.bin", bytes);
					requestOutput.flush();
				}

				output.write( bRequestOutput.toByteArray() );
				output.flush();

				// For error codes, getInputStream fails inside GetHTTPResponseAsString, which logs
				// and returns empty, so the result is for example 500&.
				int responseCode = connection.getResponseCode();
				responseStr = responseCode + "&" + GetHTTPResponseAsString(connection);

				if(dbgEnabled)
				{
					WriteFileWithBytes(dbgFolder + "/" + dbgUniqueId + "_Response.txt", responseStr.getBytes());
				}
			}
			catch (Exception e)
			{
				CreateLog(DebugTypes.ERR.getValue(), "Exception: " + e );
			}

		}
		CreateLog(DebugTypes.DBG.getValue(), "Response from uploading file: " + responseStr);
		return responseStr;
	}
	
	/**
	 * Opens an HttpURLConnection with the method, Content-Type, no caching and input enabled, with
	 * output enabled only for POST; any failure, such as a malformed URL, is logged and null is
	 * returned.
	 */
	private HttpURLConnection CreateHTTPRequest(String requestMethod, String urlStr, String header)
	{
		HttpURLConnection connection = null;
		try {
			URL url = new URL(urlStr);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod(requestMethod);
			connection.setRequestProperty("Content-Type", header);
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(requestMethod.equalsIgnoreCase("POST"));
		} catch (Exception e) {
			CreateLog(DebugTypes.ERR.getValue(),"Exception:" + e);
		}
		return connection;
	}
	
	private void AppendHeaders(HttpURLConnection connection, HTTPHeader[] headers)
	{
		if( headers != null )
		{
			for( HTTPHeader header : headers )
			{
				 AppendHeader(connection, header);
			}
		}
	}
	
	/**
	 * Skips a null header or connection; setRequestProperty replaces any earlier value under the
	 * same name.
	 */
	private void AppendHeader(HttpURLConnection connection, HTTPHeader header )
	{
		if( connection != null && header != null )
		{
			connection.setRequestProperty(header.Name, header.Value );
		}
	}

	/**
	 * Unused header slots arrive with a null or empty key and are skipped; a non-empty key with an
	 * empty value is still sent.
	 */
	private void AppendHeader(HttpURLConnection connection, String sKey, String sValue )
	{
		if( connection != null && sKey != null && sValue != null && !sKey.isEmpty())
		{
			connection.setRequestProperty(sKey, sValue );
		}
	}
	/**
	 * Writes one multipart part per parameter in array order; a null array writes nothing.
	 */
	private void AppendParams(DataOutputStream output, HTTPParameter[] parameters)
	{
		if( parameters != null )
		{
			for( HTTPParameter param : parameters )
			{
				AppendParam(output, param);
			}
		}
	}
	
	/**
	 * File parameters send the file's bytes under its name, plain parameters send Value as text.
	 */
	private void AppendParam(DataOutputStream output, HTTPParameter param)
	{
		if ( output != null && param != null )
		{	
			if(param.IsFileContent)
				AppendMultFormBinFile(output, param.Name, param.Value, param.FileContentType);
			else
				AppendMultFormField(output, param.Name, param.Value);
		}
	}
	/**
	 * Writes one text part; example: field name with value abc produces --AaB03x CRLF,
	 * Content-Disposition: form-data; name="name" CRLF, an empty line, then abc CRLF. An empty
	 * field name writes nothing.
	 */
	private void AppendMultFormField(DataOutputStream output, String field, String value)
	{
		if( output != null && !field.isEmpty() )
		{
			try 
			{
				output.writeBytes(twoHyphens + boundary + lineEnd);
				output.writeBytes("Content-Disposition: form-data; name=\"" + field + "\"" + lineEnd);
				output.writeBytes(lineEnd);
				output.writeBytes(value);
				output.writeBytes(lineEnd);
		    } 
			catch (Exception e) 
			{
				CreateLog(DebugTypes.ERR.getValue(),"IOException: " + e);
			}
		}
	}
	
	/**
	 * Reads the whole file first; if it cannot be read the part is skipped entirely. The filename
	 * attribute carries only the last path component, and Content-Type is written only when
	 * fileContentType is non-empty.
	 */
	private void AppendMultFormBinFile(DataOutputStream output, String field, String path, String fileContentType)
	{
		byte []bytes = ReadFileInBytes(path);
		if( output != null && bytes != null)
		{
			try 
			{
				File pathFile = new File(path);
				String fileName = pathFile.getName();
				output.writeBytes(twoHyphens + boundary + lineEnd);
				output.writeBytes("Content-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName + "\"" + lineEnd);
				if(!fileContentType.isEmpty())
					output.writeBytes("Content-Type: " + fileContentType + lineEnd);
				output.writeBytes(lineEnd);
				output.write(bytes);
				output.writeBytes(lineEnd);
		    } 
			catch (Exception e) 
			{
				CreateLog(DebugTypes.ERR.getValue(),"Exception: " + e);
			}
		}
	}
	/**
	 * Closing delimiter: the boundary followed by two hyphens marks the last part as finished.
	 */
	private void CloseMultFormField(DataOutputStream output)
	{
		if( output != null )
		{
			try 
			{
				output.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
		    } 
			catch (Exception e)
			{
				CreateLog(DebugTypes.ERR.getValue(),"Exception: " + e);
			}
		}
	}
	/**
	 * Reads the success body; any exception, including the IOException getInputStream throws for
	 * 4xx and 5xx codes, is logged and yields an empty string.
	 */
	private String GetHTTPResponseAsString(HttpURLConnection connection)
	{
		String response = "";
		if ( connection != null )
		{
			try 
			{
				response = GetHTTPResponseAsString(new InputStreamReader(connection.getInputStream()));
			}
			catch(Exception e)
			{
				CreateLog(DebugTypes.ERR.getValue(),"Exception: " + e);
			}
		}
		return response;
	}
	
	/**
	 * Appends a newline after every line, so CRLF endings become \n and a non-empty result always
	 * ends with a newline; a read error returns what was read until then.
	 */
	private String GetHTTPResponseAsString(InputStreamReader inputStreamReader)
	{
		StringBuilder sb = new StringBuilder();
		try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader))
		{
			String line;
			while ((line = bufferedReader.readLine()) != null) 
			{
				sb.append(line);
				sb.append('\n');
			}
		}
		catch (Exception e) 
		{
			CreateLog(DebugTypes.ERR.getValue(),"Exception: " + e);
		}
		return sb.toString();
	}

	/**
	 * Reads the whole body in 100-byte chunks into memory and returns it; a null connection
	 * returns null, and an IOException is logged and rethrown to the caller.
	 */
	private byte[] GetHTTPResponseAsBytes(HttpURLConnection connection) throws IOException
	{
		byte []responseBytes = null;
		if ( connection != null )
		{
			try (ByteArrayOutputStream bResponseOutput = new ByteArrayOutputStream())
			{
				InputStream inputStream = connection.getInputStream();
				try (DataOutputStream responseOutput = new DataOutputStream(bResponseOutput))
				{
					byte responseData[] = new byte[100];
					int count;
					while ((count = inputStream.read(responseData)) != -1) 
					{
						responseOutput.write(responseData, 0, count);
					}
					responseBytes = bResponseOutput.toByteArray();
				}
				finally
				{
					if (inputStream != null ) 
					{
						inputStream.close();
					}
				}
			}
			catch(IOException e)
			{
				CreateLog(DebugTypes.ERR.getValue(),"Exception: " + e);
				throw e;
			}
		}
		return responseBytes;
	}
	/**
	 * Reads the whole file into an array sized from File.length; returns null for a null name or
	 * any read error such as a missing file.
	 */
	byte [] ReadFileInBytes(String sFileName) {
		if(sFileName != null) {
			File f = new File(sFileName);
			byte bBytes [] = new byte[(int)f.length()];
			try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
				 DataInputStream inBin = new DataInputStream(buf)) {
				inBin.readFully(bBytes);
			}
			catch (Exception e) {
				CreateLog (DebugTypes.ERR.getValue(), "Exception: " + e);
				bBytes = null;
			}
			return bBytes;
		}
		else
			return null;
	}

	/**
	 * Writes the bytes to sFileName, creating the file if missing and truncating it otherwise;
	 * nothing is written if creation fails, and errors are only logged, so callers cannot tell
	 * success from failure.
	 */
	void WriteFileWithBytes(String sFileName, byte [] bBytes) {
		File f = null;

		if(bBytes != null && !sFileName.isEmpty()) {
			try
			{
				File newFile = new File(sFileName);
				if(!newFile.exists()) {
					if(newFile.createNewFile()) {
						CreateLog(DebugTypes.DBG.getValue(), "File created");
						f = newFile;
					}
				}
				else
					f = newFile;
			}
			catch (Exception e) {
				CreateLog (DebugTypes.ERR.getValue(), "Could not create new file: " + e);
			}

			if(f != null) {
				try (FileOutputStream fos = new FileOutputStream(f);
					 DataOutputStream outBin = new DataOutputStream(fos)) {
					outBin.write(bBytes);
				} catch (Exception e) {
					CreateLog (DebugTypes.ERR.getValue(), "Exception: " + e);
				}
			}
		}
		else if(bBytes == null)
			CreateLog(DebugTypes.WARN.getValue(), "Could not write file because data was null");
		else
			CreateLog(DebugTypes.WARN.getValue(), "Could not write file because filename is empty");
	}

    /**
     * Reports system-wide RAM from ActivityManager. Example: total 4294967296 and available
     * 1073741824 give used 3221225472 (3072.000 MB) and available 1073741824 (1024.000 MB); the
     * value labelled Max Heap is total device memory. Returns an empty string on failure.
     */
    public String GetMemInfo() {
        String returnValue = "";

        try {
            android.app.ActivityManager actManager = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);

            if(actManager != null) {
                android.app.ActivityManager.MemoryInfo memInfo = new android.app.ActivityManager.MemoryInfo();
                actManager.getMemoryInfo(memInfo);

                long totalMemory = memInfo.totalMem;
                long usedMemory = totalMemory - memInfo.availMem;
                // Recomputed this way, free equals availMem.
                long freeMemory = totalMemory - usedMemory;

                returnValue = String.format(Locale.ROOT, "Mem used: %.3f MB (%d bytes)\tMem avail: %.3f MB (%d bytes)\tMax Heap: %.3f MB (%d bytes)",
						usedMemory / (1024.0 * 1024.0), usedMemory,
						freeMemory / (1024.0 * 1024.0), freeMemory,
						totalMemory / (1024.0 * 1024.0), totalMemory);
            }
        }
        catch (Exception e) {
            CreateLog (DebugTypes.ERR.getValue(), "Exception when attempting to get memory info: " + e);
        }
        return returnValue;
    }

	/**
	 * Posts text with up to three optional headers and one timeout for both connect and read. The
	 * result is the code and & followed by the body for 200, or by nothing when the body went to
	 * sFileName or the code was not 200; on an exception it is code&message, where the code is -1
	 * if no response arrived.
	 */
	public String PostHTTPS(String sTextToPost, String sURLPostTo, String sHeaderKey1, String sHeaderValue1,
							String sHeaderKey2, String sHeaderValue2, String sHeaderKey3, String sHeaderValue3,
							String sContentTextType, String sReturnIsFile, String sFileName, int iTimeoutInMs)
	{
		CreateLog (DebugTypes.INFO.getValue(), "URLPostTo: " + sURLPostTo + ", TimeoutInMs: " + iTimeoutInMs);
		CreateLog (DebugTypes.DBG.getValue(), "Text to Post: " + sTextToPost);
		new File(sFileName);
		HttpURLConnection conn = CreateHTTPRequest("POST", sURLPostTo, sContentTextType);
		AppendHeader(conn, sHeaderKey1, sHeaderValue1);
		AppendHeader(conn, sHeaderKey2, sHeaderValue2);
		AppendHeader(conn, sHeaderKey3, sHeaderValue3);

		String sReturnData = "";
		int ResponseCode = -1;
		conn.setConnectTimeout(iTimeoutInMs);
		conn.setReadTimeout(iTimeoutInMs);
		try (DataOutputStream outBin = new DataOutputStream(conn.getOutputStream())) {
			outBin.writeBytes(sTextToPost);
			outBin.flush();
			ResponseCode = conn.getResponseCode();
			sReturnData = ResponseCode + "&";
			if (ResponseCode == HttpURLConnection.HTTP_OK) {
				// File mode needs sReturnIsFile equal to TRUE ignoring case and a non-empty file
				// name; otherwise the body is returned inline.
				if ((sReturnIsFile != null) && (sReturnIsFile.compareToIgnoreCase("TRUE") == 0) && (!sFileName.isEmpty())) {
					sReturnData += "";
					WriteFileWithBytes(sFileName, GetHTTPResponseAsBytes(conn));
				} else {
					sReturnData += GetHTTPResponseAsString(conn);
				}
			}
		} catch (Exception e) {
			CreateLog(DebugTypes.ERR.getValue(), "Exception: " + e);
			sReturnData = ResponseCode + "&" + e.getMessage();
		}
		return sReturnData;
	}

	/**
	 * Byte version: the result starts with the code and & as ASCII and, for 200, the raw body
	 * follows; on an exception the bytes written so far are returned, which is empty if it failed
	 * before the response code.
	 */
	public byte [] PostHTTPSAsBytes(String sTextToPost, String sURLPostTo, String sHeaderKey1, String sHeaderValue1,
									String sHeaderKey2, String sHeaderValue2, String sHeaderKey3, String sHeaderValue3,
									String sContentTextType, int iTimeoutInMs) {
		int ResponseCode = -1;
		CreateLog (DebugTypes.INFO.getValue(), "Text to post: " + sTextToPost);
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		//Create a new HTTP Request
		HttpURLConnection conn = CreateHTTPRequest("POST", sURLPostTo, sContentTextType);

		//Add all of the headers in
		AppendHeader(conn, sHeaderKey1, sHeaderValue1);
		AppendHeader(conn, sHeaderKey2, sHeaderValue2);
		AppendHeader(conn, sHeaderKey3, sHeaderValue3);

		try {
			conn.setConnectTimeout(iTimeoutInMs);
			conn.setReadTimeout(iTimeoutInMs);
			DataOutputStream outBin = new DataOutputStream(conn.getOutputStream());

			//Send the PostData
			outBin.writeBytes(sTextToPost);
			outBin.flush();
			outBin.close();
			// Closing the stream completes the request body before the response code is read.
			ResponseCode = conn.getResponseCode();
			out.write((ResponseCode + "&").getBytes());
			if (ResponseCode == HttpURLConnection.HTTP_OK) {
				out.write(GetHTTPResponseAsBytes(conn));
			}
		} catch (Exception e) {
			CreateLog(DebugTypes.ERR.getValue(), "ResponseCode: " + ResponseCode + ", Exception: " + e);
		}
		return out.toByteArray();
	}
	
	
	/**
	 * GET counterpart of PostHTTPS with the same code&body result rules; sContentTextType still
	 * becomes the Content-Type header.
	 */
	public String GetHTTPS(String sURLGetFrom, String sHeaderKey1, String sHeaderValue1, String sHeaderKey2, String sHeaderValue2,
						   String sHeaderKey3, String sHeaderValue3, String sContentTextType, String sReturnIsFile,
						   String sFileName, int iTimeoutInMs) {
		String sReturnData = "";
		int ResponseCode = -1;
		new File(sFileName);

		//Create a new HTTP Request
		HttpURLConnection conn = CreateHTTPRequest("GET", sURLGetFrom, sContentTextType);

		//Add all of the headers in
		AppendHeader(conn, sHeaderKey1, sHeaderValue1);
		AppendHeader(conn, sHeaderKey2, sHeaderValue2);
		AppendHeader(conn, sHeaderKey3, sHeaderValue3);

		try {
			conn.setConnectTimeout(iTimeoutInMs);
			conn.setReadTimeout(iTimeoutInMs);
			// For GET, getResponseCode itself opens the connection and sends the request.
			ResponseCode = conn.getResponseCode();
			sReturnData = ResponseCode + "&";
			if (ResponseCode == HttpURLConnection.HTTP_OK) {
				if ((sReturnIsFile != null) && (sReturnIsFile.compareToIgnoreCase("TRUE") == 0) && (!sFileName.isEmpty())) {
					sReturnData += "";
					WriteFileWithBytes(sFileName, GetHTTPResponseAsBytes(conn));
				} else {
					sReturnData += GetHTTPResponseAsString(conn);
				}
			}
		} catch (Exception e) {
			CreateLog(DebugTypes.ERR.getValue(), "Exception: " + e);
			sReturnData = ResponseCode + "&" + e.getMessage();
		}
		return sReturnData;
	}

    /**
     * GET counterpart of PostHTTPSAsBytes, except that an exception returns an empty array rather
     * than a partial one.
     */
    public byte[] GetHTTPSAsBytes(String sURLGetFrom, String sHeaderKey1, String sHeaderValue1, String sHeaderKey2, String sHeaderValue2,
								  String sHeaderKey3, String sHeaderValue3, String sContentTextType, int iTimeoutInMs) {
        int ResponseCode = -1;
        byte[] bBytes = new byte[0];
		CreateLog(DebugTypes.DBG.getValue(), "URL to Get: " + sURLGetFrom);
		//Create a new HTTP Request
		HttpURLConnection conn = CreateHTTPRequest("GET", sURLGetFrom, sContentTextType);

		//Add all of the headers in
		AppendHeader(conn, sHeaderKey1, sHeaderValue1);
		AppendHeader(conn, sHeaderKey2, sHeaderValue2);
		AppendHeader(conn, sHeaderKey3, sHeaderValue3);

		conn.setConnectTimeout(iTimeoutInMs);
		conn.setReadTimeout(iTimeoutInMs);
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			ResponseCode = conn.getResponseCode();
			out.write((ResponseCode + "&").getBytes());
			if (ResponseCode == HttpURLConnection.HTTP_OK) {
				out.write(GetHTTPResponseAsBytes(conn));
			}
			bBytes = out.toByteArray();
		} catch (Exception e) {
			CreateLog(DebugTypes.ERR.getValue(), "ResponseCode: " + ResponseCode + ", Exception: " + e);
		}
		return bBytes;
	}

	/**
	 * Posts a DEVICE_ID lookup for deviceid and returns the ut_device string from a 200 reply. A
	 * Code of 911 returns USER_NOT_FOUND and 912 returns DEVICE_NOT_ACTIVE; every other outcome,
	 * including non-200 codes, other Codes, unparsable JSON and exceptions, returns an empty
	 * string.
	 */
	public String GetRequestHTTPSAuthenticationBYOD(String deviceid, String apikey, String url) {

		try {
			/*
			 * Creating a connection for POST call
			 */
			String baseUrl = url + "api_key=" + apikey;
			HttpURLConnection conn = CreateHTTPRequest("POST", baseUrl, "application/json");
			CreateLog(DebugTypes.DBG.getValue(), "Authentication URL is: " + url);
			conn.setRequestProperty("Accept", "application/json");

			/*  POST METHOD: Custom Format */
			String sTextPostToByod = String.format("{ \"method\": \"DEVICE_ID\", \"id\": \"%s\", \"ns\": \"DORDERIX\" }", deviceid);
			/* sending the body with POST method */
			DataOutputStream outBin = new DataOutputStream(conn.getOutputStream());
			outBin.writeBytes(sTextPostToByod);
			outBin.flush();
			outBin.close();
			CreateLog(DebugTypes.DBG.getValue(), "Sending body sText " + sTextPostToByod);
			//************************ Response **************/
			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				String sResponseWSToken = GetHTTPResponseAsString(conn);
				JSONObject testToken = null;
				int errorCode = -1;

				if (!sResponseWSToken.isEmpty()) {
					testToken = new JSONObject(sResponseWSToken);
				}

				if (testToken != null) {
					if (testToken.has("ut_device")) {
						JSONObject root = new JSONObject(sResponseWSToken);
						return root.getString("ut_device");
					}
					else
					{
						if (testToken.has("Code"))
						{
							errorCode = testToken.getInt("Code");
							CreateLog(DebugTypes.INFO.getValue(), "ErrorCodeTag=" + errorCode);
							switch (errorCode) {
								case 911:
									CreateLog(DebugTypes.INFO.getValue(), "Code tag was found, and matched the Device not found error message. Unable to get authentication token using the device id");
									return "USER_NOT_FOUND";
								case 912:
									CreateLog(DebugTypes.INFO.getValue(), "Code tag was found, and matched the Device not active error message. Unable to get authentication token using the device id");
									return "DEVICE_NOT_ACTIVE";
								default:
									CreateLog(DebugTypes.INFO.getValue(), "Code tag was found, and did not match any supported error messages. Unable to handle.");
									if (testToken.has("Message")) {
										String sMessage = testToken.getString("Message");
										CreateLog(DebugTypes.INFO.getValue(), "Message tag was found: " + sMessage);
									}
									break;
							}
						}
					}
				} else {
					/* failed */
					CreateLog(DebugTypes.ERR.getValue(), "Could not authenticate because JSON root was null");
				}
			} else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
				CreateLog(DebugTypes.INFO.getValue(), "Received non success response code 403, HTTP FORBIDDEN. Check API input");

			} else {
				CreateLog(DebugTypes.DBG.getValue(), "Response code is: " + responseCode);
				String sResponseWSToken = GetHTTPResponseAsString(conn);
				CreateLog(DebugTypes.INFO.getValue(), "received non success response code, response was: " + sResponseWSToken);
			}
		}
		catch (JSONException e) {
			CreateLog(DebugTypes.ERR.getValue(), "Error parsing data: " + e.getMessage());
		}
		catch (Exception e) {
			CreateCallStackLog("Exception with msg:" + e, e);
		}

		return "";
	}

	/**
	 * Posts an activation request and encodes the outcome: device ACTIVE, app ENABLED and app
	 * ACTIVE with deviceGuid abc gives abc&ACTIVE, any other status mix gives &DISABLED. Codes
	 * 911, 401, 921 and 922 map to named reasons, other Codes and malformed JSON to &OTHER;
	 * non-200 codes and other exceptions return an empty string.
	 */
	public String GetRequestHTTPSActivationBYOD(String deviceId, String activationCode, String apiKey, String authHeader, String packageName, String baseUrl) {

		try {
			/*
			* Creating a connection for POST call
			*/
			String url = baseUrl + "api_key=" + apiKey;
			HttpURLConnection conn = CreateHTTPRequest("POST", url, "application/json");
			CreateLog(DebugTypes.DBG.getValue(), "URL for Device Activation is: " + baseUrl);
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Authorization", authHeader);

			/*  POST METHOD: Custom Format */
			String sDeviceActivationBody = String.format("{ \"deviceId\": \"%s\", \"appId\": \"%s\", \"activationCode\": \"%s\" }", deviceId, packageName, activationCode);
			/* sending the body with POST method */
			DataOutputStream outBin = new DataOutputStream(conn.getOutputStream());
			outBin.writeBytes(sDeviceActivationBody);
			outBin.flush();
			outBin.close();

			CreateLog(DebugTypes.DBG.getValue(), "Sending activation body sText " + sDeviceActivationBody);
			//************************ Response **************/
			int responseCode = conn.getResponseCode();
			String returnString = "";

			if (responseCode == HttpURLConnection.HTTP_OK) {
				String sResponse = GetHTTPResponseAsString(conn);
				JSONObject testRoot = null;
				JSONObject testDevice = null;
				JSONObject testApplication = null;
				int ErrorCodeTag = -1;
				String Message = "";

				if (!sResponse.isEmpty()) {
					testRoot = new JSONObject(sResponse);
					if (testRoot.has("device") && testRoot.has("application")) {	//If we got a valid JSON response, we should have a device and an application parent item
						testDevice = testRoot.getJSONObject("device");
						testApplication = testRoot.getJSONObject("application");

						// getString throws JSONException when a status field is missing, which the
						// outer catch turns into &OTHER.
						String deviceStatus = testDevice.getString("deviceStatus");
						String appEnablementStatus = testApplication.getString("appEnablementStatus");
						String appActivationStatus = testApplication.getString("appActivationStatus");
						boolean deviceStatusActive = false;
						boolean appEnablementStatusEnabled = false;
						boolean appActivationStatusActive = false;

						deviceStatusActive = deviceStatus.equalsIgnoreCase("ACTIVE");
						appEnablementStatusEnabled = appEnablementStatus.equalsIgnoreCase("ENABLED");
						appActivationStatusActive = appActivationStatus.equalsIgnoreCase("ACTIVE");

						CreateLog(DebugTypes.INFO.getValue(), "deviceStatus: " + deviceStatus + ", appEnablementStatus=" + appEnablementStatus + ", appActivationStatus=" + appActivationStatus);
						if (deviceStatusActive && appEnablementStatusEnabled && appActivationStatusActive) {
							returnString = testDevice.getString("deviceGuid") + "&ACTIVE";
							CreateLog(DebugTypes.INFO.getValue(), "Device was active, with response " + returnString);
						} else {
							CreateLog(DebugTypes.WARN.getValue(), "Device came back with one or more of the status' not active/enabled, returning response now.");
							returnString = "&DISABLED";
						}
					}
					else
					{
						if (testRoot.has("Code")) {
							ErrorCodeTag = testRoot.getInt("Code");
							CreateLog(DebugTypes.INFO.getValue(), "Error occurred in parsing response, attempting to parse the message string to see if error reported matches. " + "ErrorCodeTag=" + ErrorCodeTag);
							switch (ErrorCodeTag) {
								case 911:
									CreateLog(DebugTypes.INFO.getValue(), "Code tag was found, and matched the Device not found error message.");
									returnString = "&USER_NOT_FOUND";
									break;
								case 401:
									CreateLog(DebugTypes.INFO.getValue(), "Code tag was found, and matched the API call failed error code.");
									returnString = "&OTHER";
									break;
								case 921:
									CreateLog(DebugTypes.INFO.getValue(), "Code tag was found, and matched the Device already active error message.");
									returnString = "&DEVICE_ALREADY_ACTIVE";
									break;
								case 922:
									CreateLog(DebugTypes.INFO.getValue(), "Code tag was found, and matched the activation code was invalid error message.");
									returnString = "&INVALID_ACTIVATION_CODE";
									break;
								default:
									CreateLog(DebugTypes.INFO.getValue(), "Code tag was found, and did not match any supported error messages. Returning an other error found string, unable to handle.");
									if (testRoot.has("Message")) {
										Message = testRoot.getString("Message");
										CreateLog(DebugTypes.INFO.getValue(), "Message tag was found: " + Message);
									}
									returnString = "&OTHER";
									break;
							}
						} else {
							CreateLog(DebugTypes.ERR.getValue(), "Unable to get the Code tag in the JSON response. Returning an other error found string, unable to handle");
							returnString = "&OTHER";
						}
					}
				} else {
					CreateLog(DebugTypes.ERR.getValue(), "JSON response was empty! Returning an other error found string, unable to handle");
					returnString = "&OTHER";
				}
			} else {
				CreateLog(DebugTypes.ERR.getValue(), "Response code was not a success, unable to get response from Activation API, returning empty string");
				returnString = "";
			}
			CreateLog(DebugTypes.DBG.getValue(), "Response code was: " + responseCode);
			return returnString;
		}
		catch (JSONException e) {
	        CreateLog(DebugTypes.ERR.getValue(), "Exception caught: " + "Error parsing data " + e);
	        return "&OTHER";
	    }
	    catch (Exception e) {
	        CreateCallStackLog("Generic Exception caught with msg:" + e, e);
	        return "";
	    }

	}

    /*!
     * Purpose:  Cover all the internet connection types available
     */
    enum EInternetConnectionTypes {
        /**
         * These integers are what GetActiveNetworkInfoType returns to native code and what
         * ConnectToCalAmpNetwork maps back with GetValue, so changing them changes what native
         * code receives.
         */
        EIC_NONE(0),               // none or unknown
        EIC_WIFI(1),
        EIC_DATA(2),
        EIC_ETHERNET(3);

        // Array with all the values
        static private final EInternetConnectionTypes[] m_arrConnTypes = EInternetConnectionTypes.values();

        // Mark (if any) when needed to compare
        public int m_eic_id;

        /*! @brief get the integer associated to an enum value */
        public int getValue() { return m_valueEnum; }

        /*! @brief compare a value with the currently being loaded (it could be useful in some scenarios) */
        public boolean Compare( int comparable ) { return (comparable == m_valueEnum); }

        /*! @brief return an enum looking for its ID */
        static public EInternetConnectionTypes GetValue( int valueToCompare ) {
            // Linear search over the cached values() copy; unknown integers fall back to EIC_NONE.
            for (EInternetConnectionTypes e : m_arrConnTypes) {
                if ( e.Compare(valueToCompare) ) return e;
            }
            return EIC_NONE; // so that its not null by default
        }

        private final int m_valueEnum;
        EInternetConnectionTypes(int value) { m_valueEnum = value; }
    }

	// Get information about this devices activation
	public String GetDeviceActivationInfo(String apiKey, String deviceId, String bearerToken, String base_host_url, int timeoutInMS, int readTimeout)
	{
		// Result: guid&ACTIVE&Y or guid&ACTIVE&N for an active, enabled device (Y when
		// preAuthenticated is Y); &DEVICE_INACTIVE, &APP_ACTIVATION_INACTIVE or
		// &APP_ENABLEMENT_DISABLED for status problems; &USER_NOT_FOUND or &TOKEN_EXPIRED from
		// error messages; an empty string when nothing matched or an exception occurred.
		String response = "";

		try {
			// Build the base URL
			String url_str = base_host_url + "api_key=" + apiKey + "&deviceId=" + deviceId;
			// The logged URL masks the API key while the request uses the real one.
			CreateLog(DebugTypes.DBG.getValue(), "URL for Device Verification is: " + base_host_url + "api_key=***&deviceId=" + deviceId);

			HttpURLConnection urlConnection = CreateHTTPRequest("GET", url_str, "application/json");
			urlConnection.setConnectTimeout(timeoutInMS);
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setRequestProperty("Accept", "application/json");
			urlConnection.setRequestProperty("Authorization", bearerToken);

			int responseCode = urlConnection.getResponseCode();
			// When checking the response, if the response was within the pre-defined scope,
			// Handle errors differently, than say a 404 or 500
			String jsonResponse;
			// Codes in ACCEPTABLE_HTTP_RESPONSE_CODES are read from the normal stream and all
			// others from the error stream, so a JSON error body sent with 404 or 500 can still be
			// parsed below.
			if (ACCEPTABLE_HTTP_RESPONSE_CODES.contains(responseCode))
				jsonResponse = GetHTTPResponseAsString(new InputStreamReader(urlConnection.getInputStream()));
			else
				jsonResponse = GetHTTPResponseAsString(new InputStreamReader(urlConnection.getErrorStream()));

			JSONObject jsonObject = null;
			if (!jsonResponse.isEmpty()) {
				jsonObject = new JSONObject(jsonResponse);
			}
			boolean unableToParseResponse = false;
			if (responseCode == HttpURLConnection.HTTP_OK) {
				if (jsonObject != null && jsonObject.has("deviceGuid")) {
					String deviceGUID = jsonObject.getString("deviceGuid");
					if (jsonObject.has("applications") && jsonObject.has("deviceStatus") && jsonObject.has("preAuthenticated")) {
						JSONArray applicationsArray = jsonObject.getJSONArray("applications");
						String deviceStatus = jsonObject.getString("deviceStatus");
						String preAuthenticated = jsonObject.getString("preAuthenticated");

						// Contains app enablement and activation status
						JSONObject appStatusArrObj = applicationsArray.getJSONObject(0);
						if (appStatusArrObj != null && appStatusArrObj.has("appEnablementStatus") && appStatusArrObj.has("appActivationStatus")) {
							String appEnablementStatus = appStatusArrObj.getString("appEnablementStatus");
							String appActivationStatus = appStatusArrObj.getString("appActivationStatus");
							boolean isAppEnabled = appEnablementStatus.equalsIgnoreCase("ENABLED");
							boolean isAppActive = appActivationStatus.equalsIgnoreCase("ACTIVE");
							boolean isDeviceActive = deviceStatus.equalsIgnoreCase("ACTIVE");
							boolean isPreAuthenticated = preAuthenticated.equalsIgnoreCase("Y");

							CreateLog(DebugTypes.INFO.getValue(), "deviceStatus: " + deviceStatus + ", appEnablementStatus=" + appEnablementStatus + ", appActivationStatus=" + appActivationStatus + ", PreAuthenticated=" + preAuthenticated);

							// A failing status starts from &DEVICE_INACTIVE, and the two
							// app-specific cases replace it by assignment only when the device
							// itself is active. Example: device ACTIVE and app ENABLED but not
							// ACTIVE gives &APP_ACTIVATION_INACTIVE.
							if (isAppEnabled && isAppActive && isDeviceActive) {
								CreateLog(DebugTypes.INFO.getValue(), "Building deviceGuid&appStatus string");
								// Build the response string
								if (isPreAuthenticated) {
									response += (deviceGUID + "&ACTIVE&Y");
								} else {
									response += (deviceGUID + "&ACTIVE&N");
								}
							} else {
								// Device came back Disabled, one or more of the status is not what is needed
								response += "&DEVICE_INACTIVE";

								// Log the error depending on the response from above
								if (!isDeviceActive)
									CreateLog(DebugTypes.WARN.getValue(), "DeviceStatus came back as inactive, returning response now.");
								else if (isAppEnabled && !isAppActive) {
									CreateLog(DebugTypes.WARN.getValue(), "DeviceStatus was active, and AppActivationStatus was inactive, returning response now.");
									response = "&APP_ACTIVATION_INACTIVE";
								} else if (!isAppEnabled) {
									CreateLog(DebugTypes.WARN.getValue(), "DeviceStatus was active, AppActivationStatus was ignored, and AppEnablementStatus was disabled, returning response now.");
									response = "&APP_ENABLEMENT_DISABLED";
								} else
									CreateLog(DebugTypes.WARN.getValue(), "Device came back disabled, one or more of the status' was not active/enabled,returning response now.");
							}
						} else {
							CreateLog(DebugTypes.ERR.getValue(), "Unable to get the jsonObject from array position 0,or missing one or more status fields!");
						}
					} else {
						CreateLog(DebugTypes.WARN.getValue(), "Response does not have a deviceGuid or deviceStatus fields! Unable to parse the response, logging response");
						unableToParseResponse = true;
					}
				} else {
					CreateLog(DebugTypes.ERR.getValue(), "Tag had no deviceGuid section! Will check response for errors");
					unableToParseResponse = true;
				}
			} else if (jsonObject != null && jsonObject.has("errors")) {
				JSONArray errorTagArray = jsonObject.getJSONArray("errors");
				if (errorTagArray.length() > 0) {
					JSONObject errorObject = errorTagArray.getJSONObject(0);
					String errorMessage = errorObject.getString("Message"); // Common field
					CreateLog(DebugTypes.INFO.getValue(), "ResponseMessage=" + errorMessage);

					if (errorMessage.equalsIgnoreCase("Device does not exist.")) {
						response += "&USER_NOT_FOUND";
					}
				}
			}

			// If parsing failed early, lets see if we can figure out errors
			// based off of what was received in the response.
			if (unableToParseResponse) {
				// Fallback for 200 replies without the expected fields: a top-level Message may
				// still name the error.
				CreateLog(DebugTypes.INFO.getValue(), "Error occurred in parsing response,attempting to parse the message string to see if error reported matches.");

				// Check if object was made above
				if (jsonObject != null && jsonObject.has("Message")) {
					// No errors field, but message is included above
					String messageString = jsonObject.getString("Message");
					CreateLog(DebugTypes.INFO.getValue(), "ErrorMessageTag=" + messageString + "=");
					if (messageString.equalsIgnoreCase("Device does not exist.")) {
						CreateLog(DebugTypes.INFO.getValue(), "Message tag was found, and matched the Device not found error message. Users device was not located using the device id, telling caller to handle logic");
						response += "&USER_NOT_FOUND";
					} else if (messageString.equalsIgnoreCase("Invalid or expired authentication token")) {
						CreateLog(DebugTypes.INFO.getValue(), "Message tag was found, and matched the Token expired error message. We weren't able to pre-authenticate, telling caller to handle logic");
						response += "&TOKEN_EXPIRED";
					} else {
						CreateLog(DebugTypes.INFO.getValue(), "Message tag was found, but did not match device not found string. Error msg did not match the supported error");
					}
				} else {
					CreateLog(DebugTypes.ERR.getValue(), "After the element tag was null, Message tag was also null! Unable to determine what kind of response was received.");
				}
			}

			CreateLog(DebugTypes.INFO.getValue(), "Response code is: " + responseCode);

		} catch (Exception e) {
			CreateCallStackLog("Caught exception when getting device activation info: " + e, e);
			response = "";
		}

		return response;
	}

	// Open a URL using the Android built in opening
	void OpenURL(String uri)
	{
		// Prefix http to the URL if its not already included
		if (!uri.startsWith("http://") && !uri.startsWith("https://"))
			uri = "http://" + uri;

		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		startActivity(i);
	}

	// Open a PDF using the Android OS
	void OpenPDF(String path)
	{
		// Shares the PDF through the app's FileProvider (authority is the package name plus
		// .provider) with read permission granted; NO_HISTORY keeps the viewer out of the back
		// stack.
		Uri url = FileProvider.getUriForFile(this.getApplicationContext(), getPackageName() + ".provider", new File(path));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(url, "application/pdf");
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(intent);
	}

	/**
	 * Opens the URI exactly as given, without adding a scheme; an empty string does nothing.
	 */
	public void ShowURL(String uri)
	{
		if (!uri.isEmpty())
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(uri));
			startActivity(i);
		}
	}

	/**
	 * Classifies the active network for native code: Wi-Fi is checked before cellular and
	 * Ethernet, and a Wi-Fi or Ethernet link where IsConnectedToAMGCDevice is true is reported as
	 * EIC_DATA (2). Returns EIC_NONE (0) when no network is active or on any exception.
	 */
	public int GetActiveNetworkInfoType() {
		Log.d(TAG, "In GetCurrentConnectionType");

		// assume none
		EInternetConnectionTypes retType = EInternetConnectionTypes.EIC_NONE;
		try {
			ConnectivityManager conn_mgr = (ConnectivityManager)this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

			// Variables to hold details about the current network's capabilities
			boolean foundNetwork = false;
			boolean isWifiConn = false;
			boolean isMobileConn = false;
			boolean isEthernetConn = false;
			// Q and later read transport flags from NetworkCapabilities, so a network with both
			// Wi-Fi and cellular transports is reported as Wi-Fi; older versions use the
			// NetworkInfo type.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				Network network = conn_mgr.getActiveNetwork();
				foundNetwork = network != null;
				if (foundNetwork) {
					NetworkCapabilities networkCapabilities = conn_mgr.getNetworkCapabilities(network);
					if (networkCapabilities != null) {
						isWifiConn = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
						isMobileConn = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
						isEthernetConn = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
					}
				}
			} else {
				// Get the active network
				final NetworkInfo activeNetwork = conn_mgr.getActiveNetworkInfo();
				foundNetwork = activeNetwork != null;
				if (foundNetwork) {
					isWifiConn = (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
					isMobileConn = (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
					isEthernetConn = (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET);
				}
			}

			if (foundNetwork) {
				if (isWifiConn) {
					// Default to wifi
					EInternetConnectionTypes eicOnWifi = EInternetConnectionTypes.EIC_WIFI;

					// See if its AMGC Wifi
					if (IsConnectedToAMGCDevice()) {
						CreateLog(DebugTypes.INFO.getValue(), "AMGC Connection detected as Wifi connection, now set as Terrestrial");
						eicOnWifi = EInternetConnectionTypes.EIC_DATA;
					}

					retType = eicOnWifi;
				} else if (isMobileConn) {
					retType = EInternetConnectionTypes.EIC_DATA;
				} else if (isEthernetConn) {
					EInternetConnectionTypes eicOnEth = EInternetConnectionTypes.EIC_ETHERNET;
					if (IsConnectedToAMGCDevice()) {
						CreateLog(DebugTypes.INFO.getValue(), "AMGC Connection detected and was reported as ETHERNET connection, now set as Terrestrial");
						eicOnEth = EInternetConnectionTypes.EIC_DATA;
					} else
						CreateLog(DebugTypes.DBG.getValue(), "Device is connected to an ethernet connection.");
					retType = eicOnEth;
				}
			}
		} catch (Exception e) {
			CreateCallStackLog("GetCurrentConnectionType Exception with msg: " + e, e);
		}

		// Return the connection we found
		return retType.getValue();
	}

	/* Miscelaneous */

	public String getAndroidDeviceSysVersion()
	{
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	/**
	 * Returns Configuration.orientation: 1 for portrait, 2 for landscape, 0 when undefined.
	 */
	public int getAndroidDeviceOrientation()
	{
		int ret = getResources().getConfiguration().orientation;
		Log.d(TAG,"Current Orientation is: " + ret);
		return ret;
	}

	/**
	 * Hands the APK to the installer through a FileProvider URI; true means the intent was
	 * started, not that installation succeeded.
	 */
	public boolean openApkDownloaded(String fullFilePath){

		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String applicationPkgName = getPackageName();
			intent.setDataAndType(FileProvider.getUriForFile(this.getApplicationContext(), applicationPkgName + ".provider", new File(fullFilePath)), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intent);

			// If we get here then we know it didn't crash and we can assume it succeeded
			return true;
		} catch (Exception e)
		{
			// Catch any exceptions from above
			CreateLog(DebugTypes.ERR.getValue(), "Caught an exception trying to open the apk downloaded: " + e);
			// Return false if we hit any exception
			return false;
		}
	}

	public String getDeviceModelManufacturer() {
		// Get the manufacturer
		String manufacturer =  Build.MANUFACTURER;
		// Also get the model
		String model =  Build.MODEL;

		return (manufacturer + " " + model);
	}

	/**
	 * True only for text made entirely of the digit 0, e.g. 0000; an empty string does not match
	 * ^0+$.
	 */
	private boolean getIsSerialNumberAllZeroes(String serial) {
		boolean isAllZeroes = false;
		// Catch any exceptions when matching the serial
		try {
			// If the string is all zeroes, flag it as invalid
			if (serial.matches("^0+$")) {
				isAllZeroes = true;
				CreateLog(DebugTypes.WARN.getValue(), "Serial " + serial + " was checked, and found it matches all zeroes! Ignoring and setting as invalid value.");
			}
		} catch (Exception e) {
			CreateLog(DebugTypes.WARN.getValue(), "Caught an exception attempting to match serial " + serial + " for all zeroes! Saying it is not all zeroes. Exception details: " + e);
		}

		return isAllZeroes;
	}

	/**
	 * Tries system properties through reflection on android.os.SystemProperties in the order
	 * sys.serialnumber, ril.serialnumber, ro.serialno and gsm.sn1, moving on only while the value
	 * is the error default or all zeros, then the Build serial, which becomes an empty string if
	 * all zeros. Any exception, such as a refused serial read, returns an empty string.
	 */
	public String getSerialNumberOfDevice() {
		// Empty string if unavailable
		String serialNumber = "";
		// Catch any exceptions when getting the Hardware Serial Number
		try {
			// Get serial the Android way
			Class<?> c = Class.forName("android.os.SystemProperties");
			// The default argument error serves as the not-found marker, because get returns its
			// default when the property is unset.
			Method get = c.getMethod("get", String.class, String.class);

			// Try to get the value of the sys serial number.
			serialNumber = (String) (get.invoke(c, "sys.serialnumber", "error"));
			CreateLog(DebugTypes.INFO.getValue(), "Property sys.serialnumber =" + serialNumber);

			// If current string is an error or is all zeroes, attempt a different option
			if (serialNumber != null && (serialNumber.equals("error") || getIsSerialNumberAllZeroes(serialNumber))) {
				serialNumber = (String) (get.invoke(c, "ril.serialnumber", "error"));
				CreateLog(DebugTypes.INFO.getValue(), "Property ril.serialnumber =" + serialNumber);

				// If current string is an error or is all zeroes, attempt a different option
				if (serialNumber != null && (serialNumber.equals("error") || getIsSerialNumberAllZeroes(serialNumber))) {
					serialNumber = (String) (get.invoke(c, "ro.serialno", "error"));
					CreateLog(DebugTypes.INFO.getValue(), "Property ro.serialno =" + serialNumber);

					// If current string is an error or is all zeroes, attempt a different option
					if (serialNumber != null && (serialNumber.equals("error") || getIsSerialNumberAllZeroes(serialNumber))) {
						serialNumber = (String) (get.invoke(c, "gsm.sn1", "error"));
						CreateLog(DebugTypes.INFO.getValue(), "Property gsm.sn1 =" + serialNumber);

						// If current string is an error or is all zeroes, attempt a different option
						if (serialNumber != null && (serialNumber.equals("error") || getIsSerialNumberAllZeroes(serialNumber))) {
							serialNumber = GetDeviceSerial();
							CreateLog(DebugTypes.INFO.getValue(), "Defaulting to using last potential option, Build.SERIAL:" + serialNumber);
							// If its all zeroes, change to empty string instead
							if (getIsSerialNumberAllZeroes(serialNumber))
								serialNumber = "";
						}
					}
				}
			}
		} catch (Exception e) {
			// If we caught any exceptions, log what happened
			CreateLog(DebugTypes.ERR.getValue(), "Caught an exception getting the hardware serial number: " + e);
			serialNumber = "";
		}

		return serialNumber;
	}

	public String getPhoneNumberOfDevice()
	{
		// Set an empty string for the default response
		String phoneNumberToReturn = "";
		// Catch any exceptions getting the phone number
		try {
			// Get the phone number through the application context
			TelephonyManager telephonyManager = ((TelephonyManager) this.getApplicationContext().getSystemService(TELEPHONY_SERVICE));
			// Request the line 1 number
			phoneNumberToReturn = telephonyManager.getLine1Number();
			// Trim the number and remove spaces
			phoneNumberToReturn = phoneNumberToReturn.trim().replaceAll("\\s","");
			// Remove any plus signs from the number
			phoneNumberToReturn = phoneNumberToReturn.replaceAll("\\+","");
			// If the number starts with a 1, remove it from the beginning of the string.
			if (!phoneNumberToReturn.isEmpty() && phoneNumberToReturn.charAt(0) == '1') {
				phoneNumberToReturn = phoneNumberToReturn.substring(1);
			}
			// parseDouble serves only as a numeric check; the text itself is returned, so leading
			// zeros are kept.
			double tempPhoneNumber = Double.parseDouble(phoneNumberToReturn);
			// Check if it is a number
			if(tempPhoneNumber > 0) {
				// Set the phone number we want to return
				return phoneNumberToReturn;
			}
		} catch (NumberFormatException e) {
			CreateLog(DebugTypes.ERR.getValue(), "Caught an exception getting the phone number. Data is not a number: " + e.getMessage());
		} catch (Exception e) {
			CreateLog(DebugTypes.ERR.getValue(), "Caught an exception getting the phone number: " + e);
		}

		return "";
	}

	/**
	 * Builds the model, build id and serial text once and returns the cached string afterwards.
	 */
	String GetDeviceID()
	{
		if (mDeviceID == null)
		{
			mDeviceID = "Model: " + Build.MODEL + "   ID: " + Build.ID + "   Serial: " + GetDeviceSerial();
		}

		return mDeviceID;
	}

	/**
	 * Build.getSerial on P and later, which throws SecurityException without the phone-state
	 * permission; Build.SERIAL on older versions.
	 */
	@SuppressLint("MissingPermission")
	private String GetDeviceSerial() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			return Build.getSerial();
		return Build.SERIAL;
	}

	/**
	 * Prefixes the manufacturer unless the model already starts with it, both upper-cased;
	 * manufacturer MAKER and model X1 give MAKER X1, while model MAKER X1 stays MAKER X1.
	 */
	@SuppressWarnings("unused")
	public String GetDeviceModel() {
		String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.ROOT);
		String model = Build.MODEL.toUpperCase(Locale.ROOT);
		if (model.startsWith(manufacturer))
			manufacturer = "";
		else
			manufacturer = manufacturer + " ";
		model = manufacturer + model;

		CreateLog(DebugTypes.INFO.getValue(), "Device name is '" + model + "'");

		return model;
	}

	@SuppressWarnings("unused")
	public String GetDeviceOSString() {
		// Get the string of the operating version of Android
		String osStr = Build.VERSION.RELEASE;

		CreateLog(DebugTypes.INFO.getValue(), "OS String is '" + osStr + "'");

		return osStr;
	}

	/**
	 * Converts level and scale into a whole percent and reports it with the unplugged and charging
	 * flags. Example: scale 200 and level 150 give 75; scale 100 uses the level directly. A
	 * missing or zero scale or level reports 0, and EXTRA_PLUGGED equal to 0 means running on
	 * battery.
	 */
	private void OnBatteryStatus(Intent intent)
	{
		// get percent charged
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
		int current = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int percent = 0;
		if (scale > 0 && current > 0)
		{
			if (scale == 100)
			{
				percent = current;
			}
			else
			{
				double value = current;
				value *= 100;
				value /= scale;

				// truncates to an integer
				percent = (int)value;
			}
		}

		// battery level percentage (0 to 100), whether unplugged, whether charging
		SetBatteryStatus(percent,
				intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == 0,
				intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_CHARGING);
	}

	/**
	 * Starts location in two layers: the fused provider when enabled in settings and Play Services
	 * is available, and always LocationManager updates every 1000 ms from whichever of the GPS and
	 * network providers are enabled. A last known position is then sent to native code from GPS,
	 * network or, when both give nothing, the fused provider's getLastLocation.
	 */
	private void StartLocation(){

		// start use of Google API locations by default
		try {
			//Retrieve our ConfigStore value to see if using Google API is off or not
			String GoogleApiLocationConfigStore = GetValueFromConfigStore(SettingsConfigStoreName, CS_SECTION_GPS, CS_KEY_UseGoogleApiLocation, DEFAULT_UseGoogleApiLocation);
			boolean useGoogleApiLocation = Utilities.StringToBoolean(GoogleApiLocationConfigStore, DEFAULT_BooleanUseGoogleApiLocation);

			// See if we should use Google API Locations or not.
			if (useGoogleApiLocation) {
				// Just to be safe, make sure that all needed play services are installed on the device
				GoogleApiAvailability api = GoogleApiAvailability.getInstance();
				int resultCode = api.isGooglePlayServicesAvailable(this);
				if(resultCode != ConnectionResult.SUCCESS)
				{
					CreateLog(DebugTypes.ERR.getValue(), "Not using GoogleAPIs for location, isGooglePlayServicesAvailable returned: " + resultCode);
					mIsUsingGooglePlayServices = false;
				} else {
					CreateLog(DebugTypes.DBG.getValue(), "Using Google Play Services location!");
					mIsUsingGooglePlayServices = true;

					StartReceivingUsingGoogleAPILocation();
				}
			} else {
				CreateLog(DebugTypes.ERR.getValue(), "NOT Using Google Play Services location! Note that user will not be receiving locations anymore!");
				mIsUsingGooglePlayServices = false;
			}
		}catch (Exception e) {
			CreateCallStackLog("[StartLocation]Caught an exception when trying to start to register for Google location updates: " + e, e);
		}

		// start use of Android API locations as fallback or by GPS providers ignoring the Google API settings
		LocationManager locationManager = (LocationManager) this.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

		try {
			//Check to make sure GPS is enabled
			boolean isGPS_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean isNetwork_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			// Updates are delivered on the main looper with 0 m minimum distance, so every
			// reported location reaches onLocationChanged.
			if (isGPS_enabled) locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
			if (isNetwork_enabled) locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this, Looper.getMainLooper());

			// getLastKnownLocation can return null even when the above providers are enabled.

			// Get last known location but only if isGPSEnabled is true
			if (mLastGPSlocation == null && isGPS_enabled) {
				CreateLog(DebugTypes.INFO.getValue(), "Requesting Last Known location from the GPS_PROVIDER");
				mLastGPSlocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}

			if (mLastGPSlocation == null && isNetwork_enabled) {
				CreateLog(DebugTypes.INFO.getValue(), "GPS_Provider was not enabled, or was unable to get location from it! Requesting Last Known location from the NETWORK_PROVIDER");
				mLastGPSlocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			// If we were not able to get the last known location using the LocationManager, then try to get the last known location Google Play Services
			if (mLastGPSlocation != null) {
				SetAndParseLocation(mLastGPSlocation);
				CreateLog(DebugTypes.DBG.getValue(), "LastKnownLoc using Android API calls: " + mLastGPSlocation);
			} else {
				CreateLog(DebugTypes.WARN.getValue(), "Last GPS location was null from GPS_PROVIDER and NETWORK_PROVIDER, trying to use getFusedLocationProviderClient to see if we can get a location");
				FusedLocationProviderClient mLocationClient = LocationServices.getFusedLocationProviderClient(this);
				final Task<Location> task = mLocationClient.getLastLocation();
				// Registered with the activity, so the success listener is removed automatically
				// when the activity stops.
				task.addOnSuccessListener(this, location -> {
					if(location == null)
					{
						// Failing to be able to get the last known location is OK
						CreateLog(DebugTypes.WARN.getValue(), "Last GPS location was null from getFusedLocationProviderClient, unable to get the last known location");
					} else {
						mLastGPSlocation = location;
						CreateLog(DebugTypes.WARN.getValue(), "LastKnownLoc using Google getLastLocation API call: " + mLastGPSlocation);
						SetAndParseLocation(mLastGPSlocation);
					}
				});
			}
		} catch (Exception e) {
			CreateCallStackLog("[StartLocation]Caught an exception when trying to start to get the last known location: " + e, e);
		}
	}
    /**
     * Starts AIDL communication only when no HOS_PACKAGES entry is installed and XRS_PACKAGE is: a
     * background thread waits 3 s, checks the IPC setting, creates the AIDLManager with the HOS
     * and time-left flags, and starts the spy timer the first time in the process.
     */
    public void StartXRSCommunication()
    {
        if (!hasHOSInstalled() && hasXRSInstalled())
        {
            // Wait 3 seconds and then attempt to start XRS using AIDL background thread.
            Thread xrsCommThread = new Thread()
            {
                public void run()
                {
                    try
                    {
                        sleep(3000);

                        String strIsXRSIPCCommunicationEnabled = GetValueFromConfigStore(SettingsConfigStoreName, CS_SECTION_XRS_MOBILE_COMMUNICATOR, CS_KEY_IsXRSMobileIPCCommunicationEnabled, DEFAULT_IsXRSMobileIPCCommunicationEnabled);
                        if (Utilities.StringToBoolean(strIsXRSIPCCommunicationEnabled, DEFAULT_BooleanIsXRSMobileIPCCommunicationEnabled))
                        {
                            String strIsHOSEnabled = GetValueFromConfigStore(SettingsConfigStoreName, CS_SECTION_XRS_MOBILE_COMMUNICATOR, CS_KEY_IsHOSStatusEnabled, DEFAULT_IsHOSStatusEnabled);
                            boolean IsHOSEnabled = Utilities.StringToBoolean(strIsHOSEnabled, DEFAULT_BooleanIsHOSStatusEnabled);

                            String strIsTimeLeftEnabled = GetValueFromConfigStore(SettingsConfigStoreName, CS_SECTION_XRS_MOBILE_COMMUNICATOR, CS_KEY_IsDriverTimeLeftEnabled, DEFAULT_IsDriverTimeLeftEnabled);
                            boolean IsTimeLeftEnabled = Utilities.StringToBoolean(strIsTimeLeftEnabled, DEFAULT_BooleanIsDriverTimeLeftEnabled);

                            CreateLog(DebugTypes.INFO.getValue(), "Creating AIDL background task for HOS and XRS");
                            Odyssey.this.aidlManager = new AIDLManager(Odyssey.this, IsHOSEnabled, IsTimeLeftEnabled);
                            bWasAIDLBackgroundThreadPreviouslyStarted = true;

                            if (!bIsXRSCommThreadRunning)
                            {
                                CreateLog(DebugTypes.INFO.getValue(), "StartXRSCommunication now starting XRS Comm Thread");
                                bIsXRSCommThreadRunning = true;
                                startXRSCommunicatorSpyThread();
                            }
                            else
                            {
                                CreateLog(DebugTypes.INFO.getValue(), "StartXRSCommunication does not need to start XRS Comm Thread, only needs to start AIDL task.");
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        CreateLog(DebugTypes.ERR.getValue(), "StartXRSCommunication: " + ex.getMessage());
                    }
                }
            };
            xrsCommThread.setName("ADT_StXRSComm");
            xrsCommThread.start();
        }
    }

    /**
     * Builds mLocationRequest from the GPS settings, each value defaulting as described at the
     * constants; either max wait time or smallest displacement is applied, never both, chosen by
     * UseMaxWaitTime.
     */
    private void BuildGoogleLocationRequest()
    {
        // The desired interval for location updates. Inexact. Updates may be more or less frequent.
        final int UPDATE_INTERVAL_IN_MILLISECONDS = Utilities.StringToInt(GetValueFromConfigStore(SettingsConfigStoreName, CS_SECTION_GPS, CS_KEY_GoogleLocationRequestInterval, DEFAULT_GoogleLocationRequestInterval), DEFAULT_IntGoogleLocationRequestInterval);

        // The fastest rate for location updates. Updates will never be more frequent
        // than this value.
        final int FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = Utilities.StringToInt(GetValueFromConfigStore(SettingsConfigStoreName, CS_SECTION_GPS, CS_KEY_GoogleLocationRequestFastestInterval, DEFAULT_GoogleLocationRequestFastestInterval), DEFAULT_IntGoogleLocationRequestFastestInterval);

        // Sets the priority of the request.
        final int LOCATION_REQUEST_PRIORITY = Utilities.StringToInt(GetValueFromConfigStore(SettingsConfigStoreName, CS_SECTION_GPS, CS_KEY_GoogleLocationRequestPriority, DEFAULT_GoogleLocationRequestPriority), DEFAULT_IntGoogleLocationRequestPriority);

        boolean useMaxWaitTime = Utilities.StringToBoolean(GetValueFromConfigStore(SettingsConfigStoreName, CS_SECTION_GPS, CS_KEY_GoogleLocationRequestUseMaxWaitTime, DEFAULT_GoogleLocationRequestUseMaxWaitTime), DEFAULT_BooleanGoogleLocationRequestUseMaxWaitTime);

        // Sets the value of the minimum distance to be moved so we can get notified by Google API of a location change.
        final float LOCATION_SMALLEST_DISPLACEMENT_IN_METERS = Utilities.StringToFloat(GetValueFromConfigStore(SettingsConfigStoreName, CS_SECTION_GPS, CS_KEY_GoogleLocationRequestSmallestDisplacement, DEFAULT_GoogleLocationRequestSmallestDisplacement), DEFAULT_FloatGoogleLocationRequestSmallestDisplacement);

        // Sets the max wait time for when we want to receive a location update. We will receive it at this time if we have not received one with a smaller interval already.
        final int LOCATION_REQUEST_MAX_WAIT_TIME_IN_MILLISECONDS = Utilities.StringToInt(GetValueFromConfigStore(SettingsConfigStoreName, CS_SECTION_GPS, CS_KEY_GoogleLocationRequestMaxWaitTime, DEFAULT_GoogleLocationRequestMaxWaitTime), DEFAULT_IntGoogleLocationRequestMaxWaitTime);

        CreateLog(DebugTypes.DBG.getValue(), "Requesting Location Updates with Interval:" + UPDATE_INTERVAL_IN_MILLISECONDS + ", " +
            "FastestInterval: " + FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS + ", Priority: " + LOCATION_REQUEST_PRIORITY + ", UsingMaxWaitTimeValue: " +
            useMaxWaitTime + ", MaxWaitTime: " + LOCATION_REQUEST_MAX_WAIT_TIME_IN_MILLISECONDS + ", SmallestDisplacement: " +
            LOCATION_SMALLEST_DISPLACEMENT_IN_METERS);

        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        // Priority 100, the default, is the library's high-accuracy value.
        mLocationRequest.setPriority(LOCATION_REQUEST_PRIORITY);

        if (useMaxWaitTime)
        {
            CreateLog(DebugTypes.DBG.getValue(), "MaxWaitTime to be:" + LOCATION_REQUEST_MAX_WAIT_TIME_IN_MILLISECONDS + ", we will receive updates every");
            mLocationRequest.setMaxWaitTime(LOCATION_REQUEST_MAX_WAIT_TIME_IN_MILLISECONDS);
        }
        else
        {
            mLocationRequest.setSmallestDisplacement(LOCATION_SMALLEST_DISPLACEMENT_IN_METERS);
        }
    }

    /**
     * Checks whether device location settings satisfy mLocationRequest; setAlwaysShow requests the
     * dialog without a never-again option, and a resolvable failure opens the system dialog
     * through the failure listener.
     */
    private void ShowLocationsSettingRequestPopupIfNeeded()
    {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();

        builder.addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> requestHighAccuracyResponseTask = client.checkLocationSettings(builder.build());

        requestHighAccuracyResponseTask.addOnSuccessListener(this, taskRequestHighAccuracySettings);

        requestHighAccuracyResponseTask.addOnFailureListener(this, taskRequestHighAccuracySettingsFailureListener);
    }

    private void onCreateRequestHighAccuracySuccessListener()
    {
        taskRequestHighAccuracySettings = new OnSuccessListener<LocationSettingsResponse>()
        {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse)
            {
                // All location settings are satisfied.
                CreateLog(DebugTypes.INFO.getValue(), "Task succeeded with locationSettingsResponse " + locationSettingsResponse);
            }
        };
    }

    /**
     * A resolvable failure starts the system settings dialog, whose answer returns to
     * onActivityResult with REQUEST_CHECK_SETTINGS; other failures are only logged.
     */
    private void onCreateRequestHighAccuracyFailureListener()
    {
        taskRequestHighAccuracySettingsFailureListener = new OnFailureListener()
        {
            @Override
            public void onFailure(Exception e)
            {
                CreateLog(DebugTypes.INFO.getValue(), "Task failed with exception " + e);
                if (e instanceof ResolvableApiException)
                {
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    try
                    {
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(Odyssey.this, REQUEST_CHECK_SETTINGS);
                    }
                    catch (IntentSender.SendIntentException sendEx)
                    {
                        // Ignore the error.
                        CreateLog(DebugTypes.INFO.getValue(), "Task exception ignored " + sendEx);
                    }
                }
            }
        };
    }

    /**
     * Marks that the user answered, so the next onResume does not prompt again; a cancel with null
     * data is treated as the dialog closing by itself and the check is repeated at once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CHECK_SETTINGS)
        {
            HAS_USER_BEEN_PROMPTED_SWITCH_HIGH_ACC_LOC = true;
            switch (resultCode)
            {
                case RESULT_OK:
                    CreateLog(DebugTypes.INFO.getValue(), "User accepted the change to High Accuracy Location!");
                    break;
                case RESULT_CANCELED:
                    CreateLog(DebugTypes.INFO.getValue(), "User declined the change to High Accuracy Location! " + data);

                    if (data == null)
                    {
                        CreateLog(DebugTypes.INFO.getValue(), "Intent data returned was NULL, popup was more than likely closed due to app startup completing, showing again");
                        ShowLocationsSettingRequestPopupIfNeeded();
                    }
                    break;
                default:
                    CreateLog(DebugTypes.INFO.getValue(), "Unknown result code when attempting to change to high accuracy settings: " + resultCode);
                    break;
            }
        }
    }
    /**
     * Starts a maximum-priority handler thread, builds the request, runs the settings check and
     * subscribes the fused client on that thread's looper; any exception switches the Google path
     * off.
     */
    private void StartReceivingUsingGoogleAPILocation()
    {
        try
        {
            mHandlerThreadForLocationUpdates = new HandlerThread("mHandlerThreadForLocationUpdates", Thread.MAX_PRIORITY);
            mHandlerThreadForLocationUpdates.start();

            BuildGoogleLocationRequest();

            ShowLocationsSettingRequestPopupIfNeeded();

            CreateLog(DebugTypes.INFO.getValue(), "Calling to request location updates from google play services now...");

            Looper.prepare();

            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            // Start a location request using LocationRequest Configuration, for FusedLocationProvider Client.
            fusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, mHandlerThreadForLocationUpdates.getLooper());
        }
        catch (Exception LocationUpdateException)
        {
            CreateCallStackLog("[StartReceivingUsingGoogleAPILocation] Caught an exception when trying to start to register for location updates: " + LocationUpdateException, LocationUpdateException);

            // Set flag to stop using Google API.
            mIsUsingGooglePlayServices = false;
        }
    }

    /**
     * Fused results may batch several locations; each non-null one goes through onLocationChanged
     * in order, the same path LocationManager updates take.
     */
    private void onCreateGoogleFusedClientLocationCallbacks()
    {
        locationCallback = new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult locationResult)
            {
                for (Location location : locationResult.getLocations())
                {
                    if (location != null)
                    {
                        onLocationChanged(location);
                    }
                }
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability)
            {
                if (locationAvailability.isLocationAvailable())
                {
                    CreateLog(DebugTypes.INFO.getValue(), "isLocationAvailable returned TRUE");
                }
                else
                    CreateLog(DebugTypes.INFO.getValue(), "isLocationAvailable returned FALSE " + locationAvailability);
            }
        };
    }

    /**
     * Shared entry for every position. A network-provider location, or one without a provider,
     * arriving within 2 s of the previous accepted one is dropped so it cannot overwrite a fresh
     * GPS position; anything else goes to native code and becomes the new reference.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        if (mLastGPSlocation != null)
        {
            // Ignore network based locations that arrive within 2 seconds of the last processed location.
            if ((SystemClock.elapsedRealtime() - mLastGPSlocationTimestamp) < 2000)
            {
                String gpsLocationProvider = location.getProvider();
                if (gpsLocationProvider == null || gpsLocationProvider.equals(LocationManager.NETWORK_PROVIDER)) return;
            }
        }

        SetAndParseLocation(location);
        mLastGPSlocation = location;
        mLastGPSlocationTimestamp = SystemClock.elapsedRealtime();
    }

    /*Helper function to setup new location data and pass it to native code.*/
    private void SetAndParseLocation(Location location)
    {
        // A location without accuracy is reported as 1000 m and one without altitude as 0, so
        // native code always receives numbers.
        float accuracy = location.hasAccuracy() ? location.getAccuracy() : 1000.0f;
        double altitude = location.hasAltitude() ? location.getAltitude() : 0.0;
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        long time = location.getTime();

        float speed = GetSpeedFromLocation(location);
        if (location.hasSpeed())
        {
            mLastGPSLocationWithValidSpeed = location;
        }

        // Heading comes from this location, else the last one that had a bearing, else 0; speed
        // follows the same pattern in GetSpeedFromLocation.
        float heading = 0.0f;
        if (location.hasBearing())
        {
            heading = location.getBearing();
            mLastGPSLocationWithValidHeading = location;
        }
        else if (mLastGPSLocationWithValidHeading != null)
        {
            heading = mLastGPSLocationWithValidHeading.getBearing();
            CreateLog(DebugTypes.DBG.getValue(), "Location did not have a valid heading, defaulting to last known heading: " + heading);
        }
        else
        {
            CreateLog(DebugTypes.DBG.getValue(), "No last location with valid heading, defaulting to 0");
        }

        // The last argument true marks a real position; onGpsStatusChanged sends false with zeros
        // to report that there is none.
        SetLocation(longitude, latitude, altitude, heading, speed, accuracy, time, true);
    }

    /*Helper function to get the location speed, falling back to the last known valid speed or 0.*/
    private float GetSpeedFromLocation(Location location)
    {
        float speed = 0;
        if (location.hasSpeed())
        {
            speed = location.getSpeed();
        }
        else if (mLastGPSLocationWithValidSpeed != null)
        {
            speed = mLastGPSLocationWithValidSpeed.getSpeed();
            CreateLog(DebugTypes.DBG.getValue(), "Location did not have a valid speed, defaulting to last known speed: " + speed);
        }
        else
        {
            CreateLog(DebugTypes.DBG.getValue(), "No last location with valid speed, defaulting to 0");
        }
        return speed;
    }

    /**
     * On each satellite-status event, reports no position (all zeros, false) when none was ever
     * accepted or the last one is more than 3 s old.
     */
    @Override
    public void onGpsStatusChanged(int event)
    {
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS)
        {
            if (mLastGPSlocation == null || (SystemClock.elapsedRealtime() - mLastGPSlocationTimestamp) > 3000)
            {
                SetLocation(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0, false);
            }
        }
    }

    public void sendBroadcastRouteProperties(int latitude, int longitude, String timestamp, String routeName, String destinationAddress, int totalDistanceMeters, int totalTimeSeconds, boolean stopStatus, String[] waypoints)
    {
        navBroadcastSender.sendRouteProperties(latitude, longitude, timestamp, routeName, destinationAddress, totalDistanceMeters, totalTimeSeconds, stopStatus,waypoints);
    }
    /**
     * Arrival and cancellation broadcasts also release the intent that started the route, if it is
     * still the one held.
     */
    public void sendBroadcastArrivedAtDestination(int latitude, int longitude, String timestamp,String routeName, String reason,String[] waypoints)
    {
        navBroadcastSender.sendArrivedAtDestination(latitude, longitude,timestamp,routeName,reason,waypoints);
        ClearProcessedIntent();
    }
    public void sendBroadcastRouteCanceled(int latitude, int longitude, String timestamp,String routeName, String cancellationType)
    {
        navBroadcastSender.sendRouteCanceled(latitude, longitude,timestamp,routeName,cancellationType);
        ClearProcessedIntent();
    }
    /* Forgets the last intent once the intent thread has taken it (a waiting one has another id) */
    private void ClearProcessedIntent()
    {
        synchronized (intentLock)
        {
            // An intent that arrived later carries a different IntentId and stays for the handler
            // thread.
            if (lastIntentReceived != null && lastIntentReceived.getIntExtra("IntentId", 0) == lastIdGenProcessed)
                lastIntentReceived = null;
        }
    }
    /**
     * Sends the user to the home screen while this activity stays alive in the background.
     */
    public void BackgroundApp()
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    /**
     * The explicit component with SINGLE_TOP reuses the running activity when it is on top,
     * delivering to onNewIntent instead of creating a new instance.
     */
    public void BringAppToForeground()
    {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName("com.dorderix.otnav", "com.dorderix.otnav.Odyssey"));
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    /**
     * Finishes the activity and removes its task from recents.
     */
    public void CloseApp()
    {
        finishAndRemoveTask();
    }

    /**
     * True when the connected SSID starts with a quote plus the configured prefix, e.g. "OT_BB12"
     * with the quotes included matches the default OT_BB. Before Q and on Q and R the connection
     * info is read directly; S and later use the WifiInfo cached by the network callback. Any
     * exception returns false.
     */
    private boolean IsConnectedToAMGCDevice()
    {
        try
        {
            // The reported SSID is quoted, so the configured AMGC prefix is matched after a leading quote.
            final String strSsidOfAMGC = "\"" + GetValueFromConfigStore(SettingsConfigStoreName, CS_SECTION_AMGC, CS_KEY_AMGC_SSID_PREFIX, AMGC_SSID_PREFIX);
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null)
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                {
                    // The configured-network list only gates the check: each entry with an SSID
                    // re-reads the same current connection SSID, so the result depends on the
                    // connected network, not on the entry.
                    List<WifiConfiguration> listOfConfiguredNetworks = wifiManager.getConfiguredNetworks();
                    if (listOfConfiguredNetworks != null && !listOfConfiguredNetworks.isEmpty())
                    {
                        for (int i = 0; i < listOfConfiguredNetworks.size(); i++)
                        {
                            WifiConfiguration wifiConfiguration = listOfConfiguredNetworks.get(i);
                            if (wifiConfiguration.SSID != null && wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED)
                            {
                                String SSIDNameAsEntered = wifiManager.getConnectionInfo().getSSID();

                                if (SSIDNameAsEntered != null)
                                {
                                    if (sCurrentConnectedNetwork == null || sCurrentConnectedNetwork.isEmpty() || SSIDNameAsEntered.compareToIgnoreCase(sCurrentConnectedNetwork) != 0)
                                    {
                                        sCurrentConnectedNetwork = SSIDNameAsEntered;
                                        CreateLog(DebugTypes.INFO.getValue(), "We are currently connected to the network called: " + SSIDNameAsEntered);
                                    }

                                    if (!SSIDNameAsEntered.isEmpty() && SSIDNameAsEntered.startsWith(strSsidOfAMGC))
                                    {
                                        CreateLog(DebugTypes.INFO.getValue(), "Connected to AMGC Device with SSID: " + SSIDNameAsEntered);
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED)
                    {
                        WifiInfo wifiInfo;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        {
                            synchronized (this.NetworkCallbackWifiInfoLock)
                            {
                                wifiInfo = NetworkCallbackWifiInfo;
                            }
                        }
                        else
                        {
                            wifiInfo = wifiManager.getConnectionInfo();
                        }

                        // Only a fully associated link, with supplicant state COMPLETED, is
                        // examined.
                        if (wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED)
                        {
                            String SSIDNameAsEntered = wifiInfo.getSSID();

                            if (SSIDNameAsEntered != null)
                            {
                                if (sCurrentConnectedNetwork == null || sCurrentConnectedNetwork.isEmpty() || SSIDNameAsEntered.compareToIgnoreCase(sCurrentConnectedNetwork) != 0)
                                {
                                    sCurrentConnectedNetwork = SSIDNameAsEntered;
                                    CreateLog(DebugTypes.INFO.getValue(), "We are currently connected to the network called: " + SSIDNameAsEntered);
                                }

                                if (!SSIDNameAsEntered.isEmpty() && SSIDNameAsEntered.startsWith(strSsidOfAMGC))
                                {
                                    CreateLog(DebugTypes.INFO.getValue(), "Connected to AMGC Device with SSID: " + SSIDNameAsEntered);
                                    return true;
                                }
                            }
                            else
                            {
                                CreateLog(DebugTypes.ERR.getValue(), "Could not find if connected to AMGC device because SSID name is null");
                            }
                        }
                        else
                        {
                            CreateLog(DebugTypes.ERR.getValue(), "Could not find if connected to AMGC device because WifiInfo is null");
                        }
                    }
                    else
                    {
                        CreateLog(DebugTypes.INFO.getValue(), "Wifi is not enabled. Can't check if device is connected to AMGC.");
                    }
                }
            }
        }
        catch (Exception e)
        {
            CreateLog(DebugTypes.ERR.getValue(), "Caught Exception " + e.getMessage() + " when attempting to connect to a wifi network.");
        }

        return false;
    }

    public String ConnectToCalAmpNetwork(String sSSID, int iWait, int iRetryDelay) {
        String sGateway = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            boolean bFoundNetwork = false;
            try {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // An empty SSID skips switching and only waits for a connection.
                if (sSSID.isEmpty()) { // they did not tell us what network to connect to
                    bFoundNetwork = true;
                } else { // they have a SSID that we should try
                    try {
                        WifiConfiguration wifiTempConfig = new WifiConfiguration();
                        // Configured SSIDs are stored in quotes, so the name is wrapped the same
                        // way before comparing.
                        wifiTempConfig.SSID = "\"" + sSSID + "\"";
                        wifiTempConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                        List<WifiConfiguration> listConfigWifiNetworks = wifiManager.getConfiguredNetworks();
                        if ((listConfigWifiNetworks != null) && (!listConfigWifiNetworks.isEmpty())) {
                            for (int iCtr = 0; iCtr < listConfigWifiNetworks.size() && !bFoundNetwork; iCtr++) {
                                WifiConfiguration wifiTempConfigParsed = listConfigWifiNetworks.get(iCtr);
                                if ((wifiTempConfigParsed.SSID != null) && (wifiTempConfigParsed.SSID.equals(wifiTempConfig.SSID))) {

                                    // if wifi is not disabled then find out what network we are connected to
                                    if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
                                        String sConnectedNetworkSSID = wifiManager.getConnectionInfo().getSSID();
                                        CreateLog(DebugTypes.INFO.getValue(), "We are currently connected to the network called: " + sConnectedNetworkSSID + " and are attempting to connect to the network" + wifiTempConfig.SSID);
                                        if (!sConnectedNetworkSSID.isEmpty()) {
                                            if (sConnectedNetworkSSID.compareToIgnoreCase(wifiTempConfig.SSID) != 0) {
                                                CreateLog(DebugTypes.INFO.getValue(), "Disconnecting from the network called: " + sConnectedNetworkSSID);
                                                try {
                                                    wifiManager.disconnect();
                                                } catch (Exception ex1) {
                                                    CreateLog(DebugTypes.ERR.getValue(), "Caught generic exception when disconnecting: " + ex1);
                                                }
                                            }
                                        }
                                    }

                                    // enable the configuration need to do this before the connect
                                    wifiManager.enableNetwork(wifiTempConfigParsed.networkId, true);

                                    // connect to the network
                                    wifiManager.saveConfiguration();
                                    // enableNetwork with true disables the other networks, and
                                    // reconnect then associates with the chosen one.
                                    wifiManager.reconnect();

                                    // indicate we found the network
                                    bFoundNetwork = true;
                                }
                            }
                        }
                    } catch (Exception ex1) {
                        CreateLog(DebugTypes.ERR.getValue(), "Caught Exception " + ex1.getMessage() + " when attempting to connect to a wifi network.");
                    }
                }
                if (bFoundNetwork) { // we found a network
                    boolean bHasValidWifiOrEthernetConnection = false;
                    EInternetConnectionTypes ei = EInternetConnectionTypes.EIC_NONE;
                    // iWait is in seconds and the retry delay in milliseconds; the sum of delays,
                    // not wall time, is compared with the limit.
                    long iDelay = TimeUnit.SECONDS.toMillis(iWait);

                    // expire after wait seconds
                    long iTotalDuration = 0;
                    // continue if we don't have a valid ip address and we have not expired
                    try {
                        do {
                            try {
                                // what kind of connection do we have now?
                                ei = EInternetConnectionTypes.GetValue(GetActiveNetworkInfoType());
                                bHasValidWifiOrEthernetConnection = ei == EInternetConnectionTypes.EIC_WIFI
                                        || ei == EInternetConnectionTypes.EIC_ETHERNET;

                                // we don't have a valid ip wait the retry interval
                                if (!bHasValidWifiOrEthernetConnection) {
                                    iTotalDuration += iRetryDelay;
                                    Thread.sleep(iRetryDelay);
                                }
                            } catch (InterruptedException ex1) {
                                CreateLog(DebugTypes.ERR.getValue(), "Caught Exception " + ex1.getMessage() + " and Waited for a valid ip connection for: " + iTotalDuration + " milliseconds");
                                break;
                            }
                        } while (!bHasValidWifiOrEthernetConnection && iTotalDuration < iDelay);

                        CreateLog(DebugTypes.INFO.getValue(), "Waited for a valid ip connection for: " + iTotalDuration + " milliseconds and wifi or ethernet connection status is: " + (bHasValidWifiOrEthernetConnection));
                        if(ei == EInternetConnectionTypes.EIC_WIFI) {
                            // formatIpAddress turns the int from DhcpInfo into dotted decimal
                            // form.
                            sGateway = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
                            CreateLog(DebugTypes.INFO.getValue(), "sGateway from Wifi = " + sGateway);
                            CreateLog(DebugTypes.INFO.getValue(), "wifiManager.getDhcpInfo() = " + wifiManager.getDhcpInfo());
                        }
                        else if (ei == EInternetConnectionTypes.EIC_ETHERNET){
                            sGateway = getPropInfo(ETHERNET_GATEWAY);
                            CreateLog(DebugTypes.INFO.getValue(), "sGateway from Ethernet = " + sGateway);
                        }

                        // if we do not have a valid connection send an empty string as the ip address
                        if (!bHasValidWifiOrEthernetConnection || sGateway == null || sGateway.isEmpty() || sGateway.compareToIgnoreCase("0.0.0.0") == 0) {
                            CreateLog(DebugTypes.INFO.getValue(), "Was unable to obtain a connection");
                            sGateway = "";
                        } else {
                            CreateLog(DebugTypes.INFO.getValue(), "Has a valid wifi or ethernet connection and the router IP was obtained.");
                        }

                    } catch (Exception ex1) {
                        CreateLog(DebugTypes.ERR.getValue(), "Caught Exception " + ex1.getMessage());
                    }
                }
            } catch (Exception ex1) {
                CreateLog(DebugTypes.ERR.getValue(), "Caught Exception " + ex1.getMessage());
            }
        } else {
            CreateLog(DebugTypes.INFO.getValue(), "App is running on android version greater than P(28). Feature is not supported.");
        }
        return sGateway;
    }

    /**
     * Runs getprop and parses its lines with Properties.load, where a line [key]: [value] yields
     * key [key] and value [value]; the outer brackets are then stripped, e.g. [abcdef] becomes
     * abcdef. Values of six characters or fewer keep their brackets, and an I/O failure returns an
     * empty string.
     */
    private static String getPropInfo(String key) {
        String value = "";
        try {
            Process p = Runtime.getRuntime().exec("getprop");
            Properties props = new Properties();
            props.load(p.getInputStream());
            value = props.getProperty(key, "");

            // strip the surrounding brackets of the getprop output
            if(!value.isEmpty() && value.length() > 6)
            {
                value = value.substring(1, value.length() - 1);
            }
        } catch (IOException e) {
            CreateLog(DebugTypes.ERR.getValue(), "Caught Exception " + e.getMessage());
        }

        return value;
    }

    /**
     * Parses yyyy-MM-ddTHH:mm:ss as UTC after removing every Z (an empty input means now) and
     * formats it in the device zone: type 0 with full month name and 24-hour time, type 1 in the
     * input pattern, type 2 in 12-hour form with the zone cut before any + or -. Types 0 and 2
     * upper-case the first letter; other types and parse errors return an empty string.
     */
    public String ConvertUTCToLocalTimeJava(String sUTCTime, int iFormatTypes) {

        String sFormat = "";

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            java.util.Date dt;
            if (!sUTCTime.isEmpty()) {
                sUTCTime = sUTCTime.replace("Z", "");
                sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                dt = sdf.parse(sUTCTime);
            } else {
                Calendar cal = Calendar.getInstance();
                dt = cal.getTime();
            }

            if (dt != null) {
                if (iFormatTypes == 0) {
                    sdf = new SimpleDateFormat("MMMM dd, yyyy HH:mm:ss", Locale.getDefault());
                    sdf.setTimeZone(java.util.TimeZone.getDefault());
                    sFormat = (sdf.format(dt));
                    sFormat = sFormat.substring(0, 1).toUpperCase(Locale.ROOT) + sFormat.substring(1);
                } else if (iFormatTypes == 1) {
                    sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    sdf.setTimeZone(java.util.TimeZone.getDefault());
                    sFormat = (sdf.format(dt));
                } else if (iFormatTypes == 2) {
                    sdf = new SimpleDateFormat("MMMM dd, yyyy hh:mm:ss z", Locale.getDefault());
                    sdf.setTimeZone(java.util.TimeZone.getDefault());
                    sFormat = (sdf.format(dt));

                    // Example for type 2: a zone rendered as GMT+05:30 is cut at the plus sign, so
                    // the text ends with GMT.
                    if (sFormat.contains("+")) {
                        sFormat = sFormat.substring(0, sFormat.indexOf("+"));
                    }

                    if (sFormat.contains("-")) {
                        sFormat = sFormat.substring(0, sFormat.indexOf("-"));
                    }

                    sFormat = sFormat.substring(0, 1).toUpperCase(Locale.ROOT) + sFormat.substring(1);
                }
            }
        } catch (Exception ex) {
            CreateLog(DebugTypes.ERR.getValue(), "ConvertUTCToLocalTimeJava could not transform to local Time: " + ex.getMessage());
        }
        return sFormat;
    }

    /**
     * Installed means PackageManager returns info for the name; NameNotFoundException means not
     * installed. From Android 11 the answer also depends on the package being visible to this app.
     */
    private boolean isPackageInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True at the first installed name in list order.
     */
    private boolean isAnyPackageInstalled(List<String> packagesList) {
        for (int i = 0; i < packagesList.size(); i++) {
            if (isPackageInstalled(packagesList.get(i))) {
                return true;
            }
        }
        return false;
    }

    public boolean hasXRSInstalled() {
        return isPackageInstalled(XRS_PACKAGE);
    }

    public boolean hasHOSInstalled() {
        return isAnyPackageInstalled(HOS_PACKAGES);
    }

    public boolean hasMilesAheadInstalled() {
        return isAnyPackageInstalled(MILES_AHEAD_PACKAGES);
    }

    public boolean hasRNMobileInstalled() {
        return isPackageInstalled(RN_MOBILE_PACKAGE);
    }

    public boolean hasFedExInstalled() {
        return isPackageInstalled(FEDEX_PACKAGE);
    }

    public boolean hasPenskeInstalled() {
        return isPackageInstalled(PENSKE_PACKAGE);
    }

    /**
     * Starts the named app's launcher activity in a new task, or only logs when it has no launch
     * intent.
     */
    private void launchApplication(String packageName) {
        final PackageManager packageManager = getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(getPackageName());
            startActivity(intent);
        } else {
            CreateLog(DebugTypes.INFO.getValue(), "The package [%s] was not found in the device, the application couldn't be launched" + packageName);
        }
    }

    /**
     * Launches the first package in list order that has a launch intent and reports whether any
     * did.
     */
    private boolean launchAnyApplication(List<String> packageNames) {
        for (int i = 0; i < packageNames.size(); i++) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageNames.get(i));
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage(getPackageName());
                startActivity(intent);
                return true;
            }
        }
        return false;
    }

    public void launchRNMobile() {
        launchApplication(RN_MOBILE_PACKAGE);
    }

    public void launchXRSMobile() {
        launchApplication(XRS_PACKAGE);
    }

    public void launchHOSMobile() {
        if (!launchAnyApplication(HOS_PACKAGES)) {
            CreateLog(DebugTypes.INFO.getValue(), "The HOS (Vistracks) application couldn't be launched");
        }
    }

    public void launchMilesAhead() {
        if (!launchAnyApplication(MILES_AHEAD_PACKAGES)) {
            CreateLog(DebugTypes.INFO.getValue(), "The OmniDrive (MilesAhead) application couldn't be launched");
        }
    }

    public void launchFedEx() {
        String packageName = FEDEX_PACKAGE;
        final PackageManager packageManager = getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(getPackageName());
            startActivity(intent);
        } else {
            CreateLog(DebugTypes.INFO.getValue(), "The package [%s] was not found in the device, the application couldn't be launched" + packageName);
        }
    }

    public void launchPenske() {
        String packageName = PENSKE_PACKAGE;
        final PackageManager packageManager = getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(getPackageName());
            startActivity(intent);
        } else {
            CreateLog(DebugTypes.INFO.getValue(), "The package [%s] was not found in the device, the application couldn't be launched" + packageName);
        }
    }

    /**
     * Shows the soft keyboard for text entry: a new focus view is configured for the requested
     * type (0 numeric, 2 capitalised words, anything else plain text, both text kinds using the
     * visible-password variation), then the UI thread swaps it into the content view and asks the
     * input method to show. If it declines, the whole call repeats after 500 ms on the UI looper,
     * building another view.
     */
    public void showKeyboard(int iType) {
        //Android native keyboard
        CreateLog(DebugTypes.INFO.getValue(), "ShowKeyboard start");

        final View previousTextView = _mSoftKeyboardTextView;
        _mSoftKeyboardTextView = new SoftKeyboardTextView(getApplicationContext());
        _addContentViewNeeded = true;

        if (iType == EAndroidKeyboardInputType.AIT_NUMERIC.getValue()) {  //EAndroidKeyboardInputType_AIT_NUMERIC = 0,
            _mSoftKeyboardTextView.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (iType == EAndroidKeyboardInputType.AIT_UPPERCASE_TEXT_WITH_SYMB.getValue()) {  //EAndroidKeyboardInputType_AIT_UPPERCASE_TEXT_WITH_SYMB = 2
            _mSoftKeyboardTextView.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS |
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            _mSoftKeyboardTextView.setRawInputType(InputType.TYPE_CLASS_TEXT | //default   EAndroidKeyboardInputType_AIT_ALL_TEXT    = 1
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }

        // NO_EXTRACT_UI and NO_FULLSCREEN keep the input method from replacing the screen with its
        // full-screen editor in landscape.
        _mSoftKeyboardTextView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);

        _mSoftKeyboardTextView.setVisibility(View.VISIBLE);
        _mSoftKeyboardTextView.setFocusable(true);
        _mSoftKeyboardTextView.setFocusableInTouchMode(true);
        final boolean editTextFocused = _mSoftKeyboardTextView.requestFocus();

        runOnUiThread(
                () -> {
                    _hideShowKeyboardLock.lock();
                    try {
                        // Add the text view as content view only when it has not been added yet.
                        if (_addContentViewNeeded) {
                            if (previousTextView != null && previousTextView.getParent() instanceof ViewGroup) {
                                ((ViewGroup) previousTextView.getParent()).removeView(previousTextView);
                            }
                            CreateLog(DebugTypes.INFO.getValue(), "ShowKeyboard adding content view");
                            addContentView(_mSoftKeyboardTextView, new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                            _addContentViewNeeded = false;
                            CreateLog(DebugTypes.INFO.getValue(), "ShowKeyboard done adding content view");
                        }

                        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        boolean isShowing = mgr.showSoftInput(_mSoftKeyboardTextView, InputMethodManager.SHOW_IMPLICIT);

                        // retry later when the keyboard could not be shown yet
                        if (!isShowing) {
                            Looper looper = Looper.myLooper();
                            if (looper != null) {
                                new Handler(looper).postDelayed(() -> showKeyboard(iType), 500L);
                            }
                        }

                        CreateLog(DebugTypes.INFO.getValue(), "ShowKeyboard end isShowing: " + isShowing + " editTextFocused: " + editTextFocused);
                    } finally {
                        _hideShowKeyboardLock.unlock();
                        // Native code is told the keyboard is shown even when showSoftInput
                        // returned false and a retry is pending.
                        SetIsKeyboardShownFromOTNav(true);
                    }
                }
        );
    }

    /**
     * Hides the keyboard for the whole window and tells native code first; it takes the same lock
     * as the UI part of showKeyboard, so the two do not interleave.
     */
    public void hideKeyboard() {
        //Hide Android native keyboard
        _hideShowKeyboardLock.lock();

        try {
            CreateLog(DebugTypes.INFO.getValue(), "hideKeyboard start");
            SetIsKeyboardShownFromOTNav(false);

            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

            CreateLog(DebugTypes.INFO.getValue(), "hideKeyboard end");
        } finally {
            _hideShowKeyboardLock.unlock();
        }
    }

    /**
     * Encrypts the platform-default-charset bytes of the text with a new OmniKeyGenerator and
     * returns its string result; empty input or any exception returns an empty string.
     */
    public String encryptOmniKeyGen(String dataToEncrypt) {
        if (dataToEncrypt == null || dataToEncrypt.isEmpty()) {
            return "";
        } else {
            try {
                byte[] rawBytes = dataToEncrypt.getBytes();
                OmniKeyGenerator omniKeyGenerator = new OmniKeyGenerator(this);
                return omniKeyGenerator.encrypt(rawBytes);
            } catch (Exception e) {
                CreateLog(DebugTypes.ERR.getValue(), "Exception caught while trying to encrypt using OmniKeyGenerator class with msg: " + e);
                CreateCallStackLog("Stack log for encryption is: ", e);
                return "";
            }
        }
    }

    /**
     * Returns the decrypted text, the literal AEADBadTagException when the ciphertext fails
     * authentication so callers can tell that case apart, or an empty string for empty input or
     * any other error.
     */
    public String decryptOmniKeyGen(String encryptedData) {
        if (encryptedData != null && !encryptedData.isEmpty()) {
            try {
                SecureKeyGenerator omniKeyGenerator = new OmniKeyGenerator(this);
                String decryptedData = new String(omniKeyGenerator.decrypt(encryptedData));
                return decryptedData;
            } catch (AEADBadTagException e) {
                CreateLog(DebugTypes.ERR.getValue(), "We got an AEADBadTagException caught while trying to dencrypt using OmniKeyGenerator class with msg: " + e.getMessage());
                CreateCallStackLog("Stack log for decryption is: ", e);
                return "AEADBadTagException";
            } catch (Exception e) {
                CreateLog(DebugTypes.ERR.getValue(), "Exception caught while trying to dencrypt using OmniKeyGenerator class with msg: " + e.getMessage());
                CreateCallStackLog("Stack log for decryption is: ", e);
            }
        }
        return "";
    }

    /*! @brief Purpose of this enumerator is to cover the possible keyboard type associated of android (not the widget ones) */
    enum EAndroidKeyboardInputType {

        /**
         * Values match the iType integers showKeyboard compares against.
         */
        AIT_NUMERIC(0),
        AIT_ALL_TEXT(1),
        AIT_UPPERCASE_TEXT_WITH_SYMB(2);

        public int getValue() { return valueEnum; }

        EAndroidKeyboardInputType(int value){ valueEnum = value; }

        private final int valueEnum;
    }

    /**
     * Native entry points resolved from the library loaded in the static initializer.
     */
    private native void OnCreate();

    private native void OnDestroy();

    private native void OnNewHOSDataReceived(String hosData);

    private static native boolean ImportTrip(String tripData);

    private static native void SetFoldingState(int iState);

    private static native boolean SetInternetTraffic(boolean bAllowInternetTraffic);

    private static native boolean SendAddress(String sAddress, String sCity, String sState, String sCountry, boolean bNavigateToLocation);

    private static native boolean SendGeo(double[] coordinates, boolean bNavigateToLocation, String sName);

    private static native void OnCharacters(String chars);

    private static native boolean SendRouteAndTripSettingsData(String sRouteId, RouteSettingsFromURI routeSettings, Object[] stops);

    public static native boolean ManualArriveRouteByThirdPartyApp(String sRouteId);

    private static native boolean OnBackButton();

    private static native void ClearSectionFromConfigStore(String store, String section);

    /**
     * Config values are always strings, every read supplies its own default, and callers convert
     * them with the Utilities parsers.
     */
    private static native String GetValueFromConfigStore(String store, String section, String key, String defaultValue);

    private static native void SaveValueToConfigStore(String store);

    private static native String RetrieveMessage(String state, String language);

    private static native void SetBatteryStatus(int iBatteryLevel, boolean bIsUnplugged, boolean bIsCharging);

    /**
     * Receives every position; bHasFix false with zeros means no current position.
     */
    private static native void SetLocation(double longitude, double latitude, double altitude, double heading, double speed,
            double accuracy, long time, boolean bHasFix);

    private static native void SetIsKeyboardShownFromOTNav(boolean isKeyboardShownFromOTNav);

    private static native void ForceRecenterMapIfScrollingMainMap();

    private static native void SaveAllConfigurationStores();

    private static native void SetIsOTNavInBackground(boolean isOTNavInBackground);

    /**
     * Cancels a route on behalf of a third party app.
     *
     * @param sRouteId Route Id
     * @return Successful
     */
    public static native boolean CancelRouteByThirdPartyApp(String sRouteId, boolean bManualArrivePrompt);
    //region INNER CLASSES
    /*!
     * Purpose: Names of the HOS intent extras
     */
    public enum VistracksActionNames {
        /**
         * Each constant's name is also the intent extra key HOSBroadcastReceiver reads.
         */
        HOS_EXTRA_DS_AVAILABLE_CYCLE("HOS_EXTRA_DS_AVAILABLE_CYCLE"),
        HOS_EXTRA_DS_AVAILABLE_SHIFT("HOS_EXTRA_DS_AVAILABLE_SHIFT"),
        HOS_EXTRA_DS_AVAILABLE_DRIVE("HOS_EXTRA_DS_AVAILABLE_DRIVE"),
        HOS_EXTRA_DS_AVAILABLE_DRIVE_UNTIL_BREAK("HOS_EXTRA_DS_AVAILABLE_DRIVE_UNTIL_BREAK");

        private final String extraActionName;
        VistracksActionNames(String name) {
            extraActionName = name;
        }

        public String getName() {
            return extraActionName;
        }
    }

	/**
	 * Runs on the layout handler and moves the wait off the UI thread at once: a named thread
	 * polls mLoadingNewLayoutCompleted every 100 ms, then dismisses the spinner dialog, resets the
	 * flag and clears mLoadingConfigSpinner. There is no timeout; the dialog stays up until
	 * completion is signalled.
	 */
	private class ShowSpinnerTaskRunnable implements Runnable
	{
		public ShowSpinnerTaskRunnable()
		{
		}

		public void run()
		{
		    Thread mThread = new Thread()
            {
                public void run()
                {
                    int nCurSleepTimeTotal = 0;

                    Log.d(TAG,"waiting in background ShowSpinnerTask");
                    while ( !mLoadingNewLayoutCompleted )
                    {
                        SystemClock.sleep(100);
                        nCurSleepTimeTotal += 100;
                    }

                    CreateLog(DebugTypes.DBG.getValue(),"Going to hide spinner dialog nCurTimeSlept:" + nCurSleepTimeTotal + " mLoadingNewLayoutCompleted " + mLoadingNewLayoutCompleted);

                    if (mAlertDialog != null)
                    {
                        CreateLog(DebugTypes.DBG.getValue(),"Hiding ShowSpinnerTask");
                        dismissDialog(ALERT_DIALOG_CONFIG_CHANGED);
                    }
                    else
                    {
                        CreateLog(DebugTypes.DBG.getValue(),"dialog was NULL, unable to hide dialog! In ShowSpinnerTask");
                    }

                    // Clearing mLoadingConfigSpinner is what lets both spinner entry points start
                    // a new spinner.
                    mLoadingNewLayoutCompleted = false;
                    mLoadingConfigSpinner = null;
                }
            };
            mThread.setName("ADT_ShowSpinner");
            mThread.start();
        }
    }

    private static native void SetValueToConfigStore(String sStore, String sSection, String sKey, String sValue);
	
	private void setRotationAnimation()
	{
    }
	
	private void loadSelectedVoice()
	{
	}

    void SelectVoiceName(String sVoiceName)
	{
	}
	
	/**
	 * Background worker for deep links. It overrides run entirely, so HandlerThread never prepares
	 * a looper and the class acts as a plain named thread. Each pass shows the native spinner,
	 * waits until 5 s have passed, takes the newest intent under intentLock, acts on its URI and
	 * repeats while a newer intent arrived meanwhile.
	 */
	private class IntentHandlerThread extends HandlerThread
	{
		public IntentHandlerThread(String name)
		{
			super(name);
		}
		
		@Override
		public void run()
		{
			boolean bProcessIntent = true;
			boolean longLoadingTimeIndexWasAlreadyHide = false;

			// Keep processing while new intents arrived during the last one
			while (bProcessIntent)
			{
				try
				{
					CreateLog(DebugTypes.INFO.getValue(), "Showing loading spinner...");
					
					// Example: if ShowLoadingSpinner fails twice, 1000 ms are spent retrying and
					// only 4000 ms more are waited; after ten or more failures no extra wait is
					// added.
					int nMaxWaitTime = 5000;
					int nObtainedWaitTime = 0;
					int nIdle = 500;

					// Always show the loading spinner first.
					while (ShowLoadingSpinner(true) == false)
					{
						nObtainedWaitTime += nIdle;
						Thread.sleep(nIdle);
					}

					//Now wait after showing the spinner.
					int nNumOfMsToWait = nMaxWaitTime - nObtainedWaitTime;
					if ( nNumOfMsToWait < 0 )
						nNumOfMsToWait = 0;
					
					CreateLog(DebugTypes.INFO.getValue(), "New intent found. Waiting " + nNumOfMsToWait + " ms before processing it.");
					if ( nNumOfMsToWait > 0 )
						Thread.sleep(nNumOfMsToWait);
				
					Intent processingIntent;
					synchronized (intentLock)
					{
						// The newest intent at this moment is taken; older ones that arrived
						// during the wait were already replaced and are never handled.
						processingIntent = lastIntentReceived;
						lastIdGenProcessed = processingIntent.getIntExtra("IntentId", 0);
					}
					
					CreateLog(DebugTypes.INFO.getValue(), "Processing intent with temp Id: " + lastIdGenProcessed);
					
					Uri uri = processingIntent.getData();
					if(uri != null)
					{
						CreateLog(DebugTypes.INFO.getValue(), "Handling intent with URI=" + uri);
						if (uri.isHierarchical()) 
						{
							// A geo parameter marks a route request; every field is read as raw
							// text, null when absent, and handed to native code in routeSettings.
							if (uri.getQueryParameter("geo") != null)
							{
								RouteSettingsFromURI routeSettings = new RouteSettingsFromURI();
				
								routeSettings.m_sLoad	   			 = uri.getQueryParameter("load"); 
								routeSettings.m_sLaunchedBy			 = uri.getQueryParameter("launchedBy");
								// A missing or blank launchedBy becomes NoAppName, so the
								// xrsmobile comparison below always has text.
								if(routeSettings.m_sLaunchedBy == null ||  routeSettings.m_sLaunchedBy.trim().isEmpty()) 
								{
									CreateLog(DebugTypes.ERR.getValue(), "URI intent: No app name passed");
									routeSettings.m_sLaunchedBy		= "NoAppName";
								}
								else 
								{
									routeSettings.m_sLaunchedBy		 = routeSettings.m_sLaunchedBy.trim();
								}
								routeSettings.m_sAutoRoute			 = uri.getQueryParameter("autoRoute");
								routeSettings.m_sRouteName			 = uri.getQueryParameter("routeName");

								List<RouteAddressInfoFromURI> mAddressesToBeGeocodedList = new ArrayList<>();
								
								boolean bCanModifyPathSettings = true;
								boolean bCanModifyVehicleProfile = true;
								
								// Requests launched by xrsmobile may change vehicle and path
								// settings only when the matching Trips settings are neither 0 nor
								// FALSE; any other launcher may always change them.
								if(routeSettings.m_sLaunchedBy.equalsIgnoreCase("xrsmobile")) 
								{
									//bCanModifyPathSettings
									String sCanModifyPathSettings = GetValueFromConfigStore(SettingsConfigStoreName, CS_SECTION_TRIPS, CS_KEY_XRSCanModifyPathSettings, DEFAULT_XRSCanModifyPathSettings);
									bCanModifyPathSettings = (sCanModifyPathSettings.compareToIgnoreCase("0")!=0 && sCanModifyPathSettings.compareToIgnoreCase("FALSE")!=0);
									
									//bCanModifyVehicleProfile
									String sCanModifyVehicleProfile = GetValueFromConfigStore(SettingsConfigStoreName, CS_SECTION_TRIPS, CS_KEY_XRSCanModifyVehicleProfile, DEFAULT_XRSCanModifyVehicleProfile);
									bCanModifyVehicleProfile = (sCanModifyVehicleProfile.compareToIgnoreCase("0")!=0 && sCanModifyVehicleProfile.compareToIgnoreCase("FALSE")!=0);
								}
								
								// Fields skipped here stay null in routeSettings.
								if(bCanModifyVehicleProfile) 
								{
									routeSettings.m_sWeight				 = uri.getQueryParameter("weight");
									routeSettings.m_sHeight				 = uri.getQueryParameter("height");
									routeSettings.m_sLength				 = uri.getQueryParameter("length"); 
									routeSettings.m_sWidth				 = uri.getQueryParameter("width");
									routeSettings.m_sHasCommercialRestrictions = uri.getQueryParameter("hasCommercialRestrictions");

									CreateLog(DebugTypes.INFO.getValue(), "URI intent  weight: " + routeSettings.m_sWeight + " length: " +
											routeSettings.m_sLength + " width: " + routeSettings.m_sWidth +
											" height: " + routeSettings.m_sHeight + " hasCommercialRestrictions: " + routeSettings.m_sHasCommercialRestrictions +
											" launchedBy: " + routeSettings.m_sLaunchedBy + " autoRoute: " + routeSettings.m_sAutoRoute +
											" enforceRoutePlan: " + routeSettings.m_sEnforceRoutePlan);
								}
								
								if(bCanModifyPathSettings) 
								{
									routeSettings.m_sEnforceRoutePlan	 = uri.getQueryParameter("enforceRoutePlan");
									routeSettings.m_sUseTolls			 = uri.getQueryParameter("useTolls");
									routeSettings.m_sUseDirtRd			 = uri.getQueryParameter("useDirtRd");
									routeSettings.m_sUseUTurns			 = uri.getQueryParameter("useUTurns");
									routeSettings.m_sUseLocalRoads		 = uri.getQueryParameter("useLocalRd");
									routeSettings.m_sTruckRoadPreferred	 = uri.getQueryParameter("trckRdPrfrd");
									routeSettings.m_sOmniRoadPreferred	 = uri.getQueryParameter("omniRdPrfrd");
									routeSettings.m_sUseHistoricSpeed  = uri.getQueryParameter("useHistSpd");
									routeSettings.m_sUseLegalRestrictions = uri.getQueryParameter("useLglRestr");
									routeSettings.m_sHazmatClass		 = uri.getQueryParameter("hazmatClass");
									routeSettings.m_sUseRealTimeTrafficData	 = uri.getQueryParameter("useRTTD");
									routeSettings.m_sMinimumETAImprovementForANewRecommendationInMins	 = uri.getQueryParameter("minETAImpForANewRecInMins");
									routeSettings.m_sUseShortestDistancePath = uri.getQueryParameter("useShortDistPath");
									CreateLog(DebugTypes.INFO.getValue(),"URI intent path settings: useTolls: " + routeSettings.m_sUseTolls + 
											" useDirtRd: " + routeSettings.m_sUseDirtRd + " useUTurns: " + routeSettings.m_sUseUTurns + 
											" useLocalRd: " + routeSettings.m_sUseLocalRoads + " trckRdPrfrd: " + routeSettings.m_sTruckRoadPreferred + 
											" omniRdPrfrd: " + routeSettings.m_sOmniRoadPreferred + " useHistSpd: " + routeSettings.m_sUseHistoricSpeed + " useLglRestr: " +
											routeSettings.m_sUseLegalRestrictions + " hazmat: " + routeSettings.m_sHazmatClass + " UseRealTimeTrafficData: " + routeSettings.m_sUseRealTimeTrafficData + " MinimumETAImprovementForANewRecommendationInMins: " +
											routeSettings.m_sMinimumETAImprovementForANewRecommendationInMins + " Use Shortest Distance Path: " + routeSettings.m_sUseShortestDistancePath);
								}
								
								boolean bStops = false;
								boolean bMainAddressAdded = false;
								// The first pass adds the main stop from lat, long and the address
								// parameters; later passes read waypoint1 through waypoint20, each
								// of which may repeat and hold geo!lat,long values.
								int nWaypointCount = 1;
								
								while(!bStops) 
								{
									String sLatValue	= "";
									String sLongValue	= "";
									RouteAddressInfoFromURI routeAddress = new RouteAddressInfoFromURI();
									
									//Main intent received
									if ( !bMainAddressAdded )
									{
										sLatValue				= uri.getQueryParameter("lat");	
										sLongValue				= uri.getQueryParameter("long");
										CreateLog(DebugTypes.INFO.getValue(), "URI intent Lat: " + sLatValue + " Long: " + sLongValue);
										
										if(sLatValue==null || sLatValue.isEmpty()) sLatValue	= "0";
										if(sLongValue==null || sLongValue.isEmpty()) sLongValue	= "0";
										
										routeAddress.m_sLatitude			  = sLatValue;
										routeAddress.m_sLongitude 			  = sLongValue;
										routeAddress.m_sAddressLine1  = uri.getQueryParameter("addressLine1");
										routeAddress.m_sAddressRegion1 		  = uri.getQueryParameter("addressRegion1");
										routeAddress.m_sAddressRegion3		  = uri.getQueryParameter("addressRegion3");
										routeAddress.m_sAddressCountry		  = uri.getQueryParameter("addressCountry");
										routeAddress.m_sAddressPostalCode		  = uri.getQueryParameter("addressPostalCode");
										routeAddress.m_sBroadcastStopId		  = uri.getQueryParameter("deviceStopId");
										routeAddress.m_bIsWaypoint			  = false;
										routeAddress.m_sRouteEntityKey = uri.getQueryParameter("routeEntityKey");
										
										CreateLog(DebugTypes.INFO.getValue(), "URI intent Address Line1: " + routeAddress.m_sAddressLine1 + " Region1: " + 
												routeAddress.m_sAddressRegion1 + " Region3: " + routeAddress.m_sAddressRegion3 + 
												" Country: " + routeAddress.m_sAddressCountry + " PostalCode: " + routeAddress.m_sAddressPostalCode + 
												" StopId: " + routeAddress.m_sBroadcastStopId + " RouteEntityKey: " + routeAddress.m_sRouteEntityKey);
										
										mAddressesToBeGeocodedList.add(routeAddress);
									} 
									else 
									{//Waypoint intent received
										final String EXTRA_WAYPOINT_KEY = "waypoint%d";
										String sWaypointKey = String.format(EXTRA_WAYPOINT_KEY, nWaypointCount);
										
										List<String> stopGeoIntentList = uri.getQueryParameters(sWaypointKey);
										if(stopGeoIntentList != null && !stopGeoIntentList.isEmpty())
										{
											for(String waypoint : stopGeoIntentList){
												// Example: geo!40.5,-73.9 becomes 40.5 and -73.9; a
												// value without exactly one comma is skipped.
												String latLongString = waypoint.replace("geo!", "");
												String[] arrLatLong = latLongString.split(",");
												
												if(arrLatLong.length == 2)
												{
													sLatValue	= arrLatLong[0];
													sLongValue	= arrLatLong[1];
													
													routeAddress.m_sLatitude = sLatValue;
													routeAddress.m_sLongitude = sLongValue;
													routeAddress.m_bIsWaypoint = true;
													// Sequence names follow list position, not the query
													// key: with only the main stop in the list, the
													// first waypoint becomes waypoint2.
													routeAddress.m_sSequenceNumber = String.format(Locale.ROOT, EXTRA_WAYPOINT_KEY, mAddressesToBeGeocodedList.size()+1);
													CreateLog(DebugTypes.INFO.getValue(), "URI intent latitude: " + sLatValue + " and longitude: " + sLongValue);
												
													mAddressesToBeGeocodedList.add(routeAddress);
												}
												else
												{
													CreateLog(DebugTypes.INFO.getValue(), "URI arrLatLong.length returned: "+ arrLatLong.length + " which was not 2! Unable to parse for lat and long! Won't add this to list of waypoints");
												}
											}
										}
										nWaypointCount = nWaypointCount+1;
										// Reading waypoint20 raises the counter to 21 and ends the
										// loop, so keys past 20 are ignored.
										if(nWaypointCount > 20) bStops = true;
									}
									bMainAddressAdded = true;
								}
								
								boolean bCallSucceeded = false;
								// Retries every 2 s until native code accepts the route, holding
								// this thread and the spinner until then.
								while(!bCallSucceeded)
								{
									bCallSucceeded = SendRouteAndTripSettingsData(routeSettings.m_sAutoRoute, routeSettings, mAddressesToBeGeocodedList.toArray());
									if(!bCallSucceeded)
									{
										CreateLog(DebugTypes.INFO.getValue(), "We can't create the route we retry after 2 secs");
										Thread.sleep(2000); // wait 2 secs to try again
									}
									else
									{
										CreateLog(DebugTypes.INFO.getValue(), "We sent the route");
									}
								}
							}
							else if (uri.getQueryParameter("actions") != null)
							{
								//We received actions intent
								String sAction = uri.getQueryParameter("routeAction");
								boolean bCallSucceeded = false;
								// Only cancel is a known action; an unknown value counts as
								// handled so the loop ends.
								if(sAction != null && !sAction.isEmpty())
								{
									while(!bCallSucceeded)
									{
										if(sAction.equalsIgnoreCase("cancel"))
										{
											bCallSucceeded = CancelRouteByThirdPartyApp("", true);
										}
										else
										{
											//Invalid route action
											CreateLog(DebugTypes.INFO.getValue(), "We received the actions parameter but the routeAction value was not recognizable.");
											bCallSucceeded = true;
										}
										if(!bCallSucceeded)
										{
											CreateLog(DebugTypes.INFO.getValue(), "We can't send route action \"" + sAction + ". We will retry after 1 sec");
											Thread.sleep(1000); // wait 1 sec to try again
										}
										else
										{
											CreateLog(DebugTypes.INFO.getValue(), "We sent the route action = " + sAction);
										}
									}
								}
							}
							else
							{
								//Check URI for dispatch
								String scheme = uri.getScheme();
								
								CreateLog(DebugTypes.DBG.getValue(), "scheme is: " + scheme);
								if(scheme != null && scheme.equalsIgnoreCase("omni"))
								{
									if(uri.getQueryParameter("dispatch") != null)
									{
										String fileUrl = "http://" + uri.getAuthority() + uri.getPath();
										CreateLog(DebugTypes.DBG.getValue(), "Url is: " + fileUrl);
										
										String lastPathSegment = uri.getLastPathSegment();
										CreateLog(DebugTypes.DBG.getValue(), "Filename is: " + lastPathSegment);
										
										String strPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Navi/Data/DispatchTrips/";
										File dispatchTripsDir = new File(strPath);
										if(!dispatchTripsDir.exists())
										{
											if(dispatchTripsDir.mkdirs())
											{
												CreateLog(DebugTypes.DBG.getValue(), "Dir created");
											}
										}
										strPath += lastPathSegment;
										CreateLog(DebugTypes.DBG.getValue(), "Full path is: " + strPath);
										
										// The canonical-path check keeps the target inside
										// DispatchTrips: a segment such as ../x resolves outside
										// it and is refused.
										if(new File(strPath).getCanonicalPath().startsWith(dispatchTripsDir.getCanonicalPath() + File.separator))
											DownloadFileFromInternet("text/*", fileUrl, strPath, 0, 0);
										else
											CreateLog(DebugTypes.ERR.getValue(), "The dispatch file name leads out of " + dispatchTripsDir + ": " + lastPathSegment);
									}
								}
							} 
						} 
						else if(uri.isOpaque())
						{
							//We received data from some google maps application. The data structure is always opaque as follows
							//geo:latitude,longitude?z=zoom
							//geo:latitude,longitude
												
							if( ( uri.getScheme()!=null ) && ( uri.getScheme().equalsIgnoreCase(GEO_URI_SCHEME) ) )
							{
								// Opaque geo URIs carry lat,long in the scheme-specific part; the
								// Utilities helpers turn it into a coordinate array, null when it
								// cannot be parsed.
								String schemeSpecificPart = uri.getSchemeSpecificPart();
								if(schemeSpecificPart != null)
								{
									String sGeoPoint = Utilities.getGeoPointFromGoogleURI(schemeSpecificPart );
										
									CreateLog(DebugTypes.INFO.getValue(), "GeoPoint received as intent=" + sGeoPoint);
									double[] arrLatLong = Utilities.convertGeoPointInfoToArray(sGeoPoint);
									if(arrLatLong != null)
									{
										CreateLog(DebugTypes.DBG.getValue(), "Sending coordinate to navigation.");
										boolean bResult = false;
										while(!bResult)
										{
											// Retries every second until native code accepts the
											// coordinate.
											bResult = SendGeo(arrLatLong, false, "");
											if(!bResult)
											{
												Thread.sleep(1000);
											}
										}
									}
								}
								else
								{
									CreateLog(DebugTypes.WARN.getValue(), "Geo URI received, but data is empty.");
								}
							}
							else
							{
								CreateLog(DebugTypes.ERR.getValue(),"URI intent data could not be handled.");
							}
						}
					}
					
					CreateLog(DebugTypes.INFO.getValue(), "Checking if there is any new intent left while we were processing intent...");
					synchronized (intentLock)
					{
						// An empty slot counts as already processed; the loop ends only when the
						// held intent is the one just handled, and that intent is then dropped.
						int currentTempId = lastIntentReceived == null ? lastIdGenProcessed : lastIntentReceived.getIntExtra("IntentId", 0);
						if(lastIdGenProcessed == currentTempId)
						{
							lastIntentReceived = null;
							bProcessIntent = false;
						}
					}
					
					if(!bProcessIntent)
					{
						CreateLog(DebugTypes.INFO.getValue(), "No new intent received. Finishing background task.");
					}
				}
				catch (InterruptedException | IOException e)
				{
					// Interruption or the IOException from the canonical-path check ends the
					// worker and forces the spinner to be hidden.
					CreateCallStackLog("There was an error when trying to process intent with exception: ", e);
					bProcessIntent = false;
					longLoadingTimeIndexWasAlreadyHide = true;
				}
				finally
				{
					//Keep the loading spinner while the trip overview is enabled, unless processing was interrupted.
					final boolean bVisualizeTripOverview = Utilities.StringToBoolean(GetValueFromConfigStore(SettingsConfigStoreName, CS_SECTION_DISPLAY_CONTROLS, CS_KEY_IS_OVERVIEW_ENABLED, DEF_TRUE), false);
					
					// With trip overview enabled, a successful pass leaves the native spinner
					// shown; it is hidden here only when overview is off or processing failed.
					if(!bVisualizeTripOverview || longLoadingTimeIndexWasAlreadyHide == true)
					{
						try
						{
							CreateLog(DebugTypes.INFO.getValue(), "Hiding loading spinner...");
							// Keeps asking every 500 ms until native code confirms the spinner is
							// hidden.
							while (ShowLoadingSpinner(false) == false)
							{
								Thread.sleep(500);
							}
						}
						catch (InterruptedException e)
						{
							CreateCallStackLog("There was an error when trying to hide loading spinner: ", e);
						}
					}
				}
			}
			
			CreateLog(DebugTypes.INFO.getValue(), "Intent handler background task finished.");
		}
	}
	
	@Override
	public void onProviderDisabled(String provider) {}
	@Override
	public void onProviderEnabled(String provider){}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras){}
	
    @Override
	public void onNmeaReceived(long timestamp, String nmea) {}
    @Override
    public void onAudioFocusChange(int focusChange) {}
    /**
     * SetPaths is called once from onCreate; UpdateExternalPaths and UpdateExternalPathEnvVariable
     * follow media changes reported to the storage receiver.
     */
    private static native void SetPaths(String sPackageCodePath, String sFilesDir, String sCacheDir, String sHostRoot, String sPackageName, String sMediaFile, String[] arrExternalWriteableDirectories);
    private static native void SetVersion(String sVersionInfo);
    private static native void UpdateExternalPathEnvVariable();
    private static native void UpdateExternalPaths(String[] arrStringMountPointsList);
    private static native void SetScreenSize(int iWidth, int iHeight);
    private static native void VolumeChange();
    private static native void TerminateGPSPositionLogger();
    private static native boolean SetTrafficExpiration(String sDateMMDDYYYY);
    /**
     * Returns whether native code applied the change; IntentHandlerThread retries until it returns
     * true.
     */
    private static native boolean ShowLoadingSpinner(boolean bShowSpinner);

    /**
     * Sink for CreateLog; the file and method names are supplied by the Java side.
     */
    private static native void nativeCreateLog(String sFileName, String sMethodName, int nLogLevel, String sLog);

    /**
     * Receives VISTRACKS_INTENT_ACTION broadcasts, reduces the four available-time extras to the
     * smallest and sends it to native code as hours and minutes; its own timer blanks the clock to
     * " : " when no broadcast arrived within the configured minutes.
     */
    private class HOSBroadcastReceiver extends BroadcastReceiver
    {
        /**
         * Shares the communicator section name but uses its own key for the HOS timeout,
         * defaulting to 15 minutes.
         */
        private static final String CS_SECTION_XRS_MOBILE_COMMUNICATOR = "XRSMobileCommunicator", CS_KEY_TIME_TO_RESET_HOS_MOBILE_DATA_ON_NO_UPDATE_IN_MINS = "TimeToResetHOSMobileDataOnNoUpdateInMins";
        private static final String DEF_TIME_TO_RESET_HOS_MOBILE_DATA_ON_NO_UPDATE_IN_MINS = "15";
        private static final int INT_DEF_TIME_TO_RESET_HOS_MOBILE_DATA_ON_NO_UPDATE_IN_MINS = 15;

        private static final String VISTRACKS_INTENT_ACTION = "com.vistracks.intent.action.HOS_DRIVER_STATUS_UPDATE";

        /**
         * Same silence scheme as the AIDL path: time of the last broadcast, and a reset time that
         * is non-zero once the clock has been blanked.
         */
        private long lastHOSCommSuccRespTimeInMS = 0, lastHOSCommResetTime = 0;
        private Timer hosCommSpyTimer;

        /**
         * Scratch state reset on each broadcast: the parsed duration, the smallest value so far
         * (-1 for none) and the extra it came from.
         */
        Duration duration;
        private String usedVistracksActionName = VistracksActionNames.HOS_EXTRA_DS_AVAILABLE_CYCLE.getName();
        long vistracksMinimumTime = -1;
        long vistracksCurrentDuration = -1;

        /**
         * Example: cycle PT70H, shift PT14H, drive PT11H and break PT8H give a minimum of 28800000
         * ms from the break extra, shown as 8:00. If all four are missing or unparsable the
         * minimum stays -1 and native code receives " : ".
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            //SET THE VARIABLES BACK TO DEFAULT Everytime we enter the reception
            vistracksMinimumTime = -1;
            vistracksCurrentDuration = -1;

            if (VISTRACKS_INTENT_ACTION.equals(intent.getAction())) {
                String extraCycle = intent.getStringExtra(VistracksActionNames.HOS_EXTRA_DS_AVAILABLE_CYCLE.getName());
                String extraShift = intent.getStringExtra(VistracksActionNames.HOS_EXTRA_DS_AVAILABLE_SHIFT.getName());
                String extraDrive = intent.getStringExtra(VistracksActionNames.HOS_EXTRA_DS_AVAILABLE_DRIVE.getName());
                String extraDriveUntilBreak = intent.getStringExtra(VistracksActionNames.HOS_EXTRA_DS_AVAILABLE_DRIVE_UNTIL_BREAK.getName());

                //This method will update the smaller of the values withing the parameters
                updateMinimumTimeAndStatus(VistracksActionNames.HOS_EXTRA_DS_AVAILABLE_CYCLE.getName(), extraCycle);
                updateMinimumTimeAndStatus(VistracksActionNames.HOS_EXTRA_DS_AVAILABLE_SHIFT.getName(), extraShift);
                updateMinimumTimeAndStatus(VistracksActionNames.HOS_EXTRA_DS_AVAILABLE_DRIVE.getName(), extraDrive);
                updateMinimumTimeAndStatus(VistracksActionNames.HOS_EXTRA_DS_AVAILABLE_DRIVE_UNTIL_BREAK.getName(), extraDriveUntilBreak);
                //This return the value and split in hours and minutes
                final String timeToSetInClock = getDurationBreakdown(vistracksMinimumTime);

                if (vistracksMinimumTime != -1) {
                    CreateLog(DebugTypes.INFO.getValue(), "The value used for HOS clock was: " + timeToSetInClock + " and came from: " + usedVistracksActionName);
                } else {
                    CreateLog(DebugTypes.INFO.getValue(), "All the HOS extras were empty, the clock is displaying empty.");
                }

                OnNewHOSDataReceived(timeToSetInClock);
                // Any matching broadcast, even one with no usable extras, counts as an update for
                // the spy timer.
                lastHOSCommSuccRespTimeInMS = System.currentTimeMillis();
                lastHOSCommResetTime = 0;
            }
        }

        /*!
         * Purpose:  Periodically checks whether an HOS update was received within the configured time,
         *  and clears the clock when it was not
         */
        private void startHOSCommunicatorSpyThread() {
            // The period is fixed at scheduling time (15 minutes is 900000 ms); the threshold is
            // re-read on every run, and a changed value restarts the timer after the next
            // blanking.
            long timeToResetInMS = TimeUnit.MINUTES.toMillis(Utilities.StringToInt(Odyssey.GetValueFromConfigStore(SettingsConfigStoreName, CS_SECTION_XRS_MOBILE_COMMUNICATOR, CS_KEY_TIME_TO_RESET_HOS_MOBILE_DATA_ON_NO_UPDATE_IN_MINS, DEF_TIME_TO_RESET_HOS_MOBILE_DATA_ON_NO_UPDATE_IN_MINS), INT_DEF_TIME_TO_RESET_HOS_MOBILE_DATA_ON_NO_UPDATE_IN_MINS));
            lastHOSCommSuccRespTimeInMS = System.currentTimeMillis();
            hosCommSpyTimer = new Timer();

            hosCommSpyTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Thread.currentThread().setName("ADT_HOSCommSpy");

                    CreateLog(DebugTypes.INFO.getValue(), "Checking if we haven't received any update from HOS Communicator...");

                    if (lastHOSCommResetTime == 0) {


                        long timeToResetingInMS = TimeUnit.MINUTES.toMillis(Utilities.StringToInt(Odyssey.GetValueFromConfigStore(SettingsConfigStoreName, CS_SECTION_XRS_MOBILE_COMMUNICATOR, CS_KEY_TIME_TO_RESET_HOS_MOBILE_DATA_ON_NO_UPDATE_IN_MINS, DEF_TIME_TO_RESET_HOS_MOBILE_DATA_ON_NO_UPDATE_IN_MINS), INT_DEF_TIME_TO_RESET_HOS_MOBILE_DATA_ON_NO_UPDATE_IN_MINS));
                        long hosCommCurrentTimeInMS = System.currentTimeMillis();

                        if ((hosCommCurrentTimeInMS - lastHOSCommSuccRespTimeInMS) >= timeToResetingInMS)   // time in MS
                        {
                            CreateLog(DebugTypes.INFO.getValue(), "Threshold for not getting new update from HOS Communicator has passed. Setting the clock to empty");
                            lastHOSCommResetTime = hosCommCurrentTimeInMS;
                            // Blanks the clock once per silence; the next broadcast resets
                            // lastHOSCommResetTime to zero.
                            OnNewHOSDataReceived(" : ");

                            // if the configured time was changed, we need to restart this method again
                            if (timeToResetingInMS != timeToResetInMS) {
                                hosCommSpyTimer.cancel();
                                startHOSCommunicatorSpyThread();
                            }
                        } else {
                            CreateLog(DebugTypes.INFO.getValue(), "We're within range of not getting any new update from HOS Communicator. Doing nothing.");
                        }
                    } else {
                        CreateLog(DebugTypes.INFO.getValue(), "We've already cleared the HOS clock and now we are displaying just ( : ) .");
                    }
                }
            }, 0, timeToResetInMS); //wait 0ms before doing the action and do it every timeToResetInMS
        }

        /*!
         * Purpose:  Formats the time left as hours and minutes
         */
        public String getDurationBreakdown(long PassedTimeInMS) {
            // Formats milliseconds as total hours and zero-padded minutes, dropping seconds and
            // folding days into hours. Example: 97500000 ms is 1 day, 3 hours and 5 minutes,
            // giving 27:05. Negative input gives the blank clock.
            String timeLeft;

            if ( PassedTimeInMS >= 0 ) {

                long days = TimeUnit.MILLISECONDS.toDays(PassedTimeInMS);
                PassedTimeInMS -= TimeUnit.DAYS.toMillis(days);
                long hours = TimeUnit.MILLISECONDS.toHours(PassedTimeInMS);
                PassedTimeInMS -= TimeUnit.HOURS.toMillis(hours);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(PassedTimeInMS);

                // %02d pads single-digit minutes, e.g. 5 becomes 05.
                timeLeft = ( (TimeUnit.DAYS.toHours(days) + hours) + ":" + String.format("%02d", minutes) );

            } else { // a negative value means no time is available
                timeLeft = " : ";
            }
            return timeLeft;
        }

        /*!
         * Purpose: This method compares the value passed to the currently saved and keeping the smaller one
         */
        public void updateMinimumTimeAndStatus( String actionName, String dutyValueToConvert ) {
            // Null or empty extras are ignored, and a value that is not an ISO-8601 duration such
            // as PT2H30M is logged and ignored, leaving the minimum unchanged. The first valid
            // value sets the minimum and later ones replace it only when strictly smaller, so ties
            // keep the earlier extra.
            if( dutyValueToConvert != null && !dutyValueToConvert.isEmpty() ){
                //Parse the string to convert into a duration object
                try {
                    this.duration = Duration.parse(dutyValueToConvert);
                } catch (DateTimeParseException e) {
                    this.duration = null;
                }
                if( duration != null ) {
                    vistracksCurrentDuration = duration.toMillis();
                    //MAKE AN ENTRY JUST TO SAVE THE CURRENT VALUE FOUND
                    CreateLog( DebugTypes.INFO.getValue(), "The Duration value for " + actionName + " is: " + vistracksCurrentDuration );

                    //MINIMUM COMPARISON
                    if ( vistracksMinimumTime == -1 ) { // if never been used, use first time as all others will be comparisson
                        vistracksMinimumTime = duration.toMillis();
                        usedVistracksActionName = actionName;
                    }

                    if ( vistracksMinimumTime != -1 && vistracksCurrentDuration < vistracksMinimumTime ) {
                        vistracksMinimumTime = vistracksCurrentDuration;
                        usedVistracksActionName = actionName;
                    }
                } else {
                    CreateLog( DebugTypes.INFO.getValue(), "The Duration value for " + actionName +" was null or not ISO-8601: " + dutyValueToConvert + "!! Not considering this value to compare");
                }
            }
        }
    }
    //endregion

}
