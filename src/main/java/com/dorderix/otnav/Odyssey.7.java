package com.dorderix.otnav;

import android.annotation.SuppressLint;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import androidx.core.content.FileProvider;
import androidx.lifecycle.LifecycleObserver;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Odyssey extends NativeActivity implements LocationListener, GpsStatus.NmeaListener, GpsStatus.Listener, com.google.android.gms.location.LocationListener, LifecycleObserver, AudioManager.OnAudioFocusChangeListener
{
	private static final String TAG;
	private String mDeviceID;
	private Location mLastGPSlocation = null;
	private boolean mIsUsingGooglePlayServices = false;

	private static final ArrayList<Integer> ACCEPTABLE_HTTP_RESPONSE_CODES;

	// List of internet connection types
	enum EInternetConnectionTypes {
		EIC_NONE(0),
		EIC_WIFI(1),
		EIC_DATA(2),
		EIC_ETHERNET(3);

		private final int m_valueEnum;
		public int m_eic_id;

		private EInternetConnectionTypes(int value) {
			m_valueEnum = value;
		}

		// Return value as an int
		public int getValue() {
			return m_valueEnum;
		}

		// Compare value to ctype
		public boolean Compare(int v) {
			return m_eic_id == v;
		}

		// Static function to take an int and return the EInternetConnectionTypes
		private static final EInternetConnectionTypes[] m_arrConnTypes = EInternetConnectionTypes.values();

		public static EInternetConnectionTypes GetValue(int v) {
			for (EInternetConnectionTypes connType : m_arrConnTypes) {
				if (connType.Compare(v))
					return connType;
			}
			// Return None if we didn't find a supported connection
			return EIC_NONE;
		}

	}

	// Get information about this devices activation
	public String GetDeviceActivationInfo(String apiKey, String deviceId, String bearerToken, String base_host_url, int timeoutInMS, int readTimeout)
	{
		String response = "";

		try {
			// Build the base URL
			String url_str = base_host_url + "api_key=" + apiKey + "&deviceId=" + deviceId;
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
			if (ACCEPTABLE_HTTP_RESPONSE_CODES.contains(responseCode))
				jsonResponse = GetHTTPResponseAsString(new InputStreamReader(urlConnection.getInputStream()));
			else
				jsonResponse = GetHTTPResponseAsString(new InputStreamReader(urlConnection.getErrorStream()));

			JSONObject jsonObject = null;
			if (!jsonResponse.isEmpty()) {
				jsonObject = new JSONObject(jsonResponse);
			}
			boolean unableToParseResponse = false;
			if (responseCode == 200) {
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
		String url = "file://" + path;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), "application/pdf");
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}

	public void ShowURL(String uri)
	{
		if (!uri.isEmpty())
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(uri));
			startActivity(i);
		}
	}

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

	public int getAndroidDeviceOrientation()
	{
		int ret = getResources().getConfiguration().orientation;
		Log.d(TAG,"Current Orientation is: " + ret);
		return ret;
	}

	public boolean openApkDownloaded(String fullFilePath){

		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String applicationPkgName = getPackageName();
			intent.setDataAndType(FileProvider.getUriForFile(this.getApplicationContext(), applicationPkgName + ".provider", new File(fullFilePath)), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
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

	public String getSerialNumberOfDevice() {
		// Empty string if unavailable
		String serialNumber = "";
		// Catch any exceptions when getting the Hardware Serial Number
		try {
			// Get serial the Android way
			Class<?> c = Class.forName("android.os.SystemProperties");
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

	String GetDeviceID()
	{
		if (mDeviceID == null)
		{
			mDeviceID = "Model: " + Build.MODEL + "   ID: " + Build.ID + "   Serial: " + GetDeviceSerial();
		}

		return mDeviceID;
	}

	@SuppressLint("MissingPermission")
	private String GetDeviceSerial() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			return Build.getSerial();
		return Build.SERIAL;
	}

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

	private void StartLocation(){

		// start use of Google API locations by default
		try {
			//Retrieve our ConfigStore value to see if using Google API is off or not
			String GoogleApiLocationConfigStore = GetValueFromConfigStore("Settings", "GPS", "UseGoogleApiLocation", "true");
			boolean useGoogleApiLocation = Utilities.StringToBoolean(GoogleApiLocationConfigStore, true);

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
}
