package com.dorderix.otnav;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.media.AudioManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import androidx.lifecycle.LifecycleObserver;
import com.dorderix.otnav.security.OmniKeyGenerator;
import com.dorderix.otnav.security.SecureKeyGenerator;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.AEADBadTagException;

public class Odyssey
        extends NativeActivity
        implements
        AudioManager.OnAudioFocusChangeListener,
        LocationListener,
        GpsStatus.NmeaListener,
        GpsStatus.Listener,
        com.google.android.gms.location.LocationListener,
        LifecycleObserver {
    private static List<String> HOS_PACKAGES;
    private static List<String> MILES_AHEAD_PACKAGES;

    private boolean _addContentViewNeeded = true;
    private SoftKeyboardTextView _mSoftKeyboardTextView;
    private final Lock _hideShowKeyboardLock = new ReentrantLock();

    enum EInternetConnectionTypes {
        EIC_NONE(0),
        EIC_WIFI(1),
        EIC_DATA(2),
        EIC_ETHERNET(3);

        EInternetConnectionTypes(int iEnum) {
            m_valueEnum = iEnum;
        }

        public int getValue() {
            return m_valueEnum;
        }

        public int m_eic_id;
        public boolean Compare(int iNum) {
            return m_eic_id == iNum;
        }

        public static EInternetConnectionTypes GetValue(int iNum) {
            for (EInternetConnectionTypes e : m_arrConnTypes) {
                if (e.Compare(iNum)) {
                    return e;
                }
            }
            return EIC_NONE;
        }

        private static final EInternetConnectionTypes[] m_arrConnTypes = EInternetConnectionTypes.values();
        private final int m_valueEnum;
    }

    public String ConnectToCalAmpNetwork(String sSSID, int iWait, int iRetryDelay) {
        String sGateway = "";
        if (Build.VERSION.SDK_INT < 29) {
            boolean bFoundNetwork = false;
            try {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (sSSID.isEmpty()) { // they did not tell us what network to connect to
                    bFoundNetwork = true;
                } else { // they have a SSID that we should try
                    try {
                        WifiConfiguration wifiTempConfig = new WifiConfiguration();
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
                            sGateway = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
                            CreateLog(DebugTypes.INFO.getValue(), "sGateway from Wifi = " + sGateway);
                            CreateLog(DebugTypes.INFO.getValue(), "wifiManager.getDhcpInfo() = " + wifiManager.getDhcpInfo());
                        }
                        else if (ei == EInternetConnectionTypes.EIC_ETHERNET){
                            String sGatewayOdynEncrypted = getPropInfo("[dhcp.eth0.gateway]");
                            sGateway = sGatewayOdynEncrypted;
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

    private boolean isPackageInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private boolean isAnyPackageInstalled(List<String> packagesList) {
        for (int i = 0; i < packagesList.size(); i++) {
            if (isPackageInstalled(packagesList.get(i))) {
                return true;
            }
        }
        return false;
    }

    public boolean hasXRSInstalled() {
        return isPackageInstalled("com.xata.ignition");
    }

    public boolean hasHOSInstalled() {
        return isAnyPackageInstalled(HOS_PACKAGES);
    }

    public boolean hasMilesAheadInstalled() {
        return isAnyPackageInstalled(MILES_AHEAD_PACKAGES);
    }

    public boolean hasRNMobileInstalled() {
        return isPackageInstalled("com.roadnet.mobile.amx");
    }

    public boolean hasFedExInstalled() {
        return isPackageInstalled("PackagesApp.Droid");
    }

    public boolean hasPenskeInstalled() {
        return isPackageInstalled("net.penskelogistics.mweb.cellcomm");
    }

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

    private boolean launchAnyApplication(List<String> packageNames) {
        int i;
        for (i = 0; i < packageNames.size(); i++) {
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
        String packageName = "com.roadnet.mobile.amx";
        launchApplication(packageName);
    }

    public void launchXRSMobile() {
        String packageName = "com.xata.ignition";
        launchApplication(packageName);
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
        String packageName = "PackagesApp.Droid";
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
        String packageName = "net.penskelogistics.mweb.cellcomm";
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

    public void showKeyboard(int iType) {
        //Android native keyboard
        CreateLog(DebugTypes.INFO.getValue(), "ShowKeyboard start");

        _mSoftKeyboardTextView = new SoftKeyboardTextView(getApplicationContext());
        _addContentViewNeeded = true;

        if (iType == EAndroidKeyboardInputType.AIT_NUMERIC.getValue()) {  //EAndroidKeyboardInputType_AIT_NUMERIC = 0,
            _mSoftKeyboardTextView.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (iType == EAndroidKeyboardInputType.AIT_UPPERCASE_TEXT_WITH_SYMB.getValue()) {  //EAndroidKeyboardInputType_AIT_UPPERCASE_TEXT_WITH_SYMB = 2
            _mSoftKeyboardTextView.setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS |
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            _mSoftKeyboardTextView.setRawInputType(InputType.TYPE_CLASS_TEXT | //default   EAndroidKeyboardInputType_AIT_ALL_TEXT    = 1
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }

        _mSoftKeyboardTextView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);

        _mSoftKeyboardTextView.setVisibility(View.VISIBLE);
        _mSoftKeyboardTextView.setFocusable(true);
        _mSoftKeyboardTextView.setFocusableInTouchMode(true);
        final boolean editTextFocused = _mSoftKeyboardTextView.requestFocus();

        final int inputType = iType;
        runOnUiThread(
                () -> {
                    _hideShowKeyboardLock.lock();
                    try {
                        // Add the text view as content view only when it has not been added yet.
                        if (_addContentViewNeeded) {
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
                                new Handler(looper).postDelayed(() -> showKeyboard(inputType), 500L);
                            }
                        }

                        CreateLog(DebugTypes.INFO.getValue(), "ShowKeyboard end isShowing: " + isShowing + " editTextFocused: " + editTextFocused);
                    } finally {
                        _hideShowKeyboardLock.unlock();
                        SetIsKeyboardShownFromOTNav(true);
                    }
                }
        );
    }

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

    public String encryptOmniKeyGen(String dataToEncrypt) {
        if (dataToEncrypt == null || dataToEncrypt.isEmpty()) {
            return "";
        } else {
            try {
                byte[] rawBytes = dataToEncrypt.getBytes();
                OmniKeyGenerator omniKeyGenerator = new OmniKeyGenerator();
                return omniKeyGenerator.encrypt(rawBytes);
            } catch (Exception e) {
                CreateLog(DebugTypes.ERR.getValue(), "Exception caught while trying to encrypt using OmniKeyGenerator class with msg: " + e);
                CreateCallStackLog("Stack log for encryption is: ", e);
                return "";
            }
        }
    }

    public String decryptOmniKeyGen(String encryptedData) {
        if (encryptedData != null && !encryptedData.isEmpty()) {
            try {
                SecureKeyGenerator omniKeyGenerator = new OmniKeyGenerator();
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

    enum EAndroidKeyboardInputType {
        AIT_NUMERIC(0),
        AIT_ALL_TEXT(1),
        AIT_UPPERCASE_TEXT_WITH_SYMB(2);

        EAndroidKeyboardInputType(int enumValue) {
            this.valueEnum = enumValue;
        }

        public int getValue() {
            return valueEnum;
        }

        private final int valueEnum;
    }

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

    private static native void ClearSectionFromConfigStore(String section, String store);

    private static native String GetValueFromConfigStore(String key, String section, String store, String defaultValue);

    private static native void SaveValueToConfigStore(String key);

    private static native String RetrieveMessage(String state, String language);

    private static native void SetBatteryStatus(int iBatteryLevel, boolean bIsCharging, boolean bIsBatteryLow);

    private static native void SetLocation(double latitude, double longitude, double altitude, double speed, double bearing,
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
}
