package com.dorderix.otnav;
import android.app.NativeActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import androidx.lifecycle.LifecycleObserver;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.dorderix.otnav.AIDL.AIDLManager;
import com.dorderix.otnav.broadcast.NavBroadcastSender;
import java.util.List;

public class Odyssey extends NativeActivity implements LocationListener, GpsStatus.NmeaListener, GpsStatus.Listener, com.google.android.gms.location.LocationListener, LifecycleObserver, AudioManager.OnAudioFocusChangeListener
{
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

                        String ToBind = GetValueFromConfigStore("Settings", "XRSMobileCommunicator", "IsXRSMobileIPCCommunicationEnabled", "FALSE");
                        if (Utilities.StringToBoolean(ToBind, false))
                        {
                            String strIsHOSEnabled = GetValueFromConfigStore("Settings", "XRSMobileCommunicator", "IsHOSStatusEnabled", "FALSE");
                            boolean IsHOSEnabled = Utilities.StringToBoolean(strIsHOSEnabled, false);

                            String strIsTimeLeftEnabled = GetValueFromConfigStore("Settings", "XRSMobileCommunicator", "IsDriverTimeLeftEnabled", "FALSE");
                            boolean IsTimeLeftEnabled = Utilities.StringToBoolean(strIsTimeLeftEnabled, false);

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

    private LocationCallback locationCallback;

    HandlerThread mHandlerThreadForLocationUpdates;

    private LocationRequest mLocationRequest;

    private OnSuccessListener<LocationSettingsResponse> taskRequestHighAccuracySettings;

    private OnFailureListener taskRequestHighAccuracySettingsFailureListener;

    private String sCurrentConnectedNetwork;

    private boolean mIsUsingGooglePlayServices = false;

    private void BuildGoogleLocationRequest()
    {
        final int LOCATION_REQUEST_INTERVAL = 1000;
        final int LOCATION_REQUEST_FASTEST_INTERVAL = 1000;
        final int PRIORITY_HIGH_ACCURACY = LocationRequest.PRIORITY_HIGH_ACCURACY;
        final boolean IS_USING_MAXIMUM_WAIT_TIME_VALUE = false;
        final float LOCATION_ACCURACY_METERS = 1.2f;
        final int LOCATION_REQUEST_MAX_WAIT_TIME = 1000;

        // The desired interval for location updates. Inexact. Updates may be more or less frequent.
        int ToBind = Utilities.StringToInt(GetValueFromConfigStore("Settings", "GPS", "GoogleLocationRequestInterval", "1000"), LOCATION_REQUEST_INTERVAL);
        final int UPDATE_INTERVAL_IN_MILLISECONDS = ToBind;

        // The fastest rate for location updates. Updates will never be more frequent
        // than this value.
        ToBind = Utilities.StringToInt(GetValueFromConfigStore("Settings", "GPS", "GoogleLocationRequestFastestInterval", "1000"), LOCATION_REQUEST_FASTEST_INTERVAL);
        final int FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = ToBind;

        // Sets the priority of the request.
        ToBind = Utilities.StringToInt(GetValueFromConfigStore("Settings", "GPS", "GoogleLocationRequestPriority", "100"), PRIORITY_HIGH_ACCURACY);
        final int LOCATION_REQUEST_PRIORITY = ToBind;

        boolean IsThisTrue = Utilities.StringToBoolean(GetValueFromConfigStore("Settings", "GPS", "GoogleLocationRequestUseMaxWaitTime", "false"), IS_USING_MAXIMUM_WAIT_TIME_VALUE);

        // Sets the value of the minimum distance to be moved so we can get notified by Google API of a location change.
        float SetToFloat = Utilities.StringToFloat(GetValueFromConfigStore("Settings", "GPS", "GoogleLocationRequestSmallestDisplacement", "1.2"), LOCATION_ACCURACY_METERS);
        final float LOCATION_SMALLEST_DISPLACEMENT_IN_METERS = SetToFloat;

        // Sets the max wait time for when we want to receive a location update. We will receive it at this time if we have not received one with a smaller interval already.
        int SetToInt = Utilities.StringToInt(GetValueFromConfigStore("Settings", "GPS", "GoogleLocationRequestMaxWaitTime", "1000"), LOCATION_REQUEST_MAX_WAIT_TIME);
        final int LOCATION_REQUEST_MAX_WAIT_TIME_IN_MILLISECONDS = SetToInt;

        CreateLog(DebugTypes.DBG.getValue(), "Requesting Location Updates with Interval:" + UPDATE_INTERVAL_IN_MILLISECONDS + ", " +
            "FastestInterval: " + FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS + ", Priority: " + LOCATION_REQUEST_PRIORITY + ", UsingMaxWaitTimeValue: " +
            IsThisTrue + ", MaxWaitTime: " + LOCATION_REQUEST_MAX_WAIT_TIME_IN_MILLISECONDS + ", SmallestDisplacement: " +
            LOCATION_SMALLEST_DISPLACEMENT_IN_METERS);

        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LOCATION_REQUEST_PRIORITY);

        if (IsThisTrue)
        {
            CreateLog(DebugTypes.DBG.getValue(), "MaxWaitTime to be:" + LOCATION_REQUEST_MAX_WAIT_TIME_IN_MILLISECONDS + ", we will receive updates every");
            mLocationRequest.setMaxWaitTime(LOCATION_REQUEST_MAX_WAIT_TIME_IN_MILLISECONDS);
        }
        else
        {
            mLocationRequest.setSmallestDisplacement(LOCATION_SMALLEST_DISPLACEMENT_IN_METERS);
        }
    }
    private boolean HAS_USER_BEEN_PROMPTED_SWITCH_HIGH_ACC_LOC = false;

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
                        resolvable.startResolutionForResult(Odyssey.this, 1);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1)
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

    private Location mLastGPSlocation = null;
    private Location mLastGPSLocationWithValidSpeed = null;
    private Location mLastGPSLocationWithValidHeading = null;

    private long mLastGPSlocationTimestamp = 0;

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

            SetAndParseLocation(location);
            mLastGPSlocation = location;
            mLastGPSlocationTimestamp = SystemClock.elapsedRealtime();
        }
    }

    /*Helper function to setup new location data and pass it to native code.*/
    private void SetAndParseLocation(Location location)
    {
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

    private static boolean bWasAIDLBackgroundThreadPreviouslyStarted = false;
    private static boolean bIsXRSCommThreadRunning = false;
    private AIDLManager aidlManager = null;

    public void sendBroadcastRouteProperties(int arrivedAtDestinationId, int distanceToDestinationMeters, String navDirection, String DistFormattedString, String ETA, int timeToDestinationInSeconds, int ETATimeInSeconds, boolean drivingOnLeftSide, String[] orderedDestinationListIds)
    {
        navBroadcastSender.sendRouteProperties(arrivedAtDestinationId, distanceToDestinationMeters, navDirection, DistFormattedString, ETA, timeToDestinationInSeconds, ETATimeInSeconds, drivingOnLeftSide,orderedDestinationListIds);
    }
    public void sendBroadcastArrivedAtDestination(int arrivedAtDestinationId, int distanceToDestinationMeters, String navDirection,String DistFormattedString, String ETA,String[] orderedDestinationListIds)
    {
        navBroadcastSender.sendArrivedAtDestination(arrivedAtDestinationId, distanceToDestinationMeters,navDirection,DistFormattedString,ETA,orderedDestinationListIds);
        lastIntentReceived = null;
    }
    public void sendBroadcastRouteCanceled(int arrivedAtDestinationId, int distanceToDestinationMeters, String navDirection,String DistFormattedString, String ETA)
    {
        navBroadcastSender.sendRouteCanceled(arrivedAtDestinationId, distanceToDestinationMeters,navDirection,DistFormattedString,ETA);
        lastIntentReceived = null;
    }
    private Intent lastIntentReceived = null;
    final NavBroadcastSender navBroadcastSender = new NavBroadcastSender(this);
    public void BackgroundApp()
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    public void BringAppToForeground()
    {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName("com.dorderix.otnav", "com.dorderix.otnav.Odyssey"));
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    public void CloseApp()
    {
        finishAndRemoveTask();
    }

    private WifiInfo NetworkCallbackWifiInfo = null;
    private final Object NetworkCallbackWifiInfoLock = new Object();

    private boolean IsConnectedToAMGCDevice()
    {
        try
        {
            // The reported SSID is quoted, so the configured AMGC prefix is matched after a leading quote.
            final String strSsidOfAMGC = "\"" + GetValueFromConfigStore("Settings", "AMGC", "AMGC_SSID_Prefix", "OT_BB");
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null)
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                {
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
        catch (Exception AttemptToLogWifiRefrencedObjectToIdentify)
        {
            CreateLog(DebugTypes.ERR.getValue(), "Caught Exception " + AttemptToLogWifiRefrencedObjectToIdentify.getMessage() + " when attempting to connect to a wifi network.");
        }

        return false;
    }
}
