package com.dorderix.otnav;

import android.app.NativeActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.Point;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.window.WindowSdkExtensions;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;
import com.dorderix.otnav.AIDL.AIDLManager;
import com.dorderix.otnav.AIDL.AIDLResponse;
import com.dorderix.otnav.AIDL.Utils.AIDLStringUtils;
import com.dorderix.otnav.utils.NameThreadPoolFactory;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Odyssey extends NativeActivity implements LocationListener, GpsStatus.NmeaListener, GpsStatus.Listener, com.google.android.gms.location.LocationListener, LifecycleObserver, AudioManager.OnAudioFocusChangeListener{

	private static final String TAG = "OTNav." + Odyssey.class.getSimpleName();

	private static List<String> MILES_AHEAD_PACKAGES;
	private static List<String> HOS_PACKAGES;

	public static volatile boolean isOdysseyActivityStarted = false;

	private ConnectivityManager.NetworkCallback ActiveNetworkCallback;
	TextToSpeech t1;

	private AIDLManager aidlManager = null;
	private ThreadPoolExecutor aidlResponseExecutor = null;

	final HOSBroadcastReceiver    HOSBroadcastReceiver = new HOSBroadcastReceiver();

	private WifiInfo NetworkCallbackWifiInfo = null;
	private final Object NetworkCallbackWifiInfoLock = new Object();
	private long lastXRSCommSuccRespTimeInMS = 0L;
	private long lastXRSCommResetTime = 0L;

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

		ArrayList<String> arrExternalWriteableDirectories = GetAllExternalDirectories(false);
		String sPackageName = getPackageName();
		String[] arrExternalWriteableDirectoriesArray = new String[0];

		if (arrExternalWriteableDirectories != null && !arrExternalWriteableDirectories.isEmpty()) {
			arrExternalWriteableDirectoriesArray = arrExternalWriteableDirectories.toArray(new String[0]);
			arrExternalWriteableDirectoriesArray[0] = arrExternalWriteableDirectoriesArray[0] + "/NaviMaps/Routenet10/";	// always put a slash at the end
		}
		Log.d(TAG,  "getPackageName = " + sPackageName);
		String packageCodePath = getPackageCodePath();

		Log.d(TAG,  "Calling SetPaths with: getPackageCodePath(): " + packageCodePath + ", sFilesDir: " + sFilesDir + ", sCacheDir: " + sCacheDir  +
					", sHostRoot: " + sHostRoot + ", sPackageName: " + sPackageName + ", sMedia: " + sMediaFile +
					", arrExternalWriteableDirectories: " + Arrays.toString(arrExternalWriteableDirectoriesArray));
		SetPaths(packageCodePath, sFilesDir, sCacheDir, sHostRoot, sPackageName, sMediaFile, arrExternalWriteableDirectoriesArray);

		int width;
		int height;
		// We need to build the display size as if we did not have any software keys active (e.g., older tablets (Kirin) or Samsung devices)
		if (Build.VERSION.SDK_INT >= 30) {
			WindowManager wm          = getWindowManager();
			WindowMetrics metrics     = wm.getCurrentWindowMetrics();
			int           cutoutWidth = 0;
			int           cutoutHeight = 0;

			WindowInsets insets        = metrics.getWindowInsets();
			// Prior to API 35, getBounds return the dimensions of the screen, so we need to take the cutout dimensions and use that to get the "usable" size.
			if (Build.VERSION.SDK_INT < 35) {
				// We're only concerned with the display cutout (notch) for api < 35
				Insets displayCutoutInsets = insets.getInsetsIgnoringVisibility(
						WindowInsets.Type.displayCutout());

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

			boolean has_software_keys = widthDiff > 0 || heightDiff > 0;

			Log.d(TAG, "SetScreenSize = realHeight: " + realHeight + " and realWidth: " + realWidth);
			Log.d(TAG, "SetScreenSize = displayHeight: " + displayHeight + " and displayWidth: " + displayWidth);

			if (has_software_keys) {
				Log.d(TAG, "SetScreenSize Device has software keys, adding to our total screen size = width: " + widthDiff + " and height: " + heightDiff);

				width += widthDiff;
				height += heightDiff;
			}
		}

		DeviceFoldingState currentFoldingState = getFoldingState();

		Log.d(TAG, "SetFoldingState = " + currentFoldingState.name());
		SetFoldingState(currentFoldingState.ordinal());

		Log.d(TAG, "SetScreenSize = width: " + width + " and height: " + height);
		SetScreenSize(width, height);

		startMainService();

		try{
			SetVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException nameNotFoundException) {
			nameNotFoundException.printStackTrace();
			throw new RuntimeException("Unable to locate APK...");
		}

		t1 = new TextToSpeech(this.getApplicationContext(),
				status -> {
					if(status == TextToSpeech.SUCCESS){
						int result = t1.setLanguage(Locale.US);
						if(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
						{
							result = t1.setLanguage(Locale.getDefault());
							if(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
								CreateLog(DebugTypes.DBG.getValue(), "Unable to init TextToSpeech, language not supported or is missing");
						}
						t1.setPitch(1.2f);
						t1.setSpeechRate(1.2f);
				}
		});
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRotationAnimation();
		if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
					android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
					this::BackgroundApp
			);
		}
		onNewIntent(getIntent());
		onCreateGoogleFusedClientLocationCallbacks();
		onCreateRequestHighAccuracySuccessListener();
		onCreateRequestHighAccuracyFailureListener();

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

		SetIsOTNavInBackground(false);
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
		sdCardRemovedFilter.addDataScheme("file");
		if(Build.VERSION.SDK_INT >= 33) {
			registerReceiver(broadcastReceiverExternalStorageChanged, sdCardRemovedFilter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(broadcastReceiverExternalStorageChanged, sdCardRemovedFilter);
		}
		Log.d(TAG, "Done registering for sd card removal");

		IntentFilter filter = new IntentFilter("com.vistracks.intent.action.HOS_DRIVER_STATUS_UPDATE");
		if(Build.VERSION.SDK_INT >= 33) {
			registerReceiver(HOSBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(HOSBroadcastReceiver, filter);
		}

		HOSBroadcastReceiver.startHOSCommunicatorSpyThread();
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

			ActiveNetworkCallback = new ConnectivityManager.NetworkCallback(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
				@Override
				public void onCapabilitiesChanged(@androidx.annotation.NonNull Network network, @androidx.annotation.NonNull NetworkCapabilities networkCapabilities) {
					super.onCapabilitiesChanged(network, networkCapabilities);
					CreateLog(DebugTypes.INFO.getValue(), "Network connection changed - in onCapabilitiesChanged");
					if (networkCapabilities.getTransportInfo() != null) {
						synchronized (NetworkCallbackWifiInfoLock) {
							NetworkCallbackWifiInfo = ((WifiInfo) networkCapabilities.getTransportInfo());
						}
					}
				}

				@Override
				public void onLost(@androidx.annotation.NonNull Network network) {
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

		isOdysseyActivityStarted = true;
	}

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

	public void onResponseReceived() {
		if (this.aidlManager == null || hasHOSInstalled())
		{
			return;
		}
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
									String[] responseKeyAndValues = responseSegment.split("=");

									if (responseKeyAndValues.length == 2) { // should only allow "key=value" -> should only be length two meaning key=value
										if (!responseKeyAndValues[0].isEmpty() && !responseKeyAndValues[0].equals("resp")) { // prevent empty values
											String responseKey = responseKeyAndValues[0];
											String responseValue = responseKeyAndValues[1];
											if (!responseValue.isEmpty()) {
												SetValueToConfigStore("User", "XRSMobileCommunicator", responseKey, responseValue);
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

						if(anyValuesChanged) {
							this.lastXRSCommSuccRespTimeInMS = System.currentTimeMillis();
							lastXRSCommResetTime = 0;
							SaveValueToConfigStore("User");

							// Need to pass some string here because we overload the method
							// So it would match this signature with something random
							// It doesn't really matter what value it is.
							OnNewHOSDataReceived("EMPTY_VALUE_JUST_USED_FOR_NEEDED_PARAMETER");
						}
					}

					if(response.getShouldActivateThisApp()) {
						// Let's bring us back to the front since we're coming back to the foreground after a response.
						activateThisApp();
					}
				}
			};

			try {
				executorThreadPool.execute(populateXRSCommResponseRunnable);
			} catch (Exception e) {
				CreateLog(DebugTypes.ERR.getValue(), "We got an exception while trying to execute AIDL response: " + e);
			}
		} else {
			CreateLog(DebugTypes.ERR.getValue(), "Thread pool executor is null we could not start the thread for onResponseReceived XRS Communicator");
		}
	}

	private void startXRSCommunicatorSpyThread() {
		long timeToResetXRSMobileDataOnNoUpdateInMins = Utilities.StringToInt(GetValueFromConfigStore("Settings", "XRSMobileCommunicator", "TimeToResetXRSMobileDataOnNoUpdateInMins", "15"), 15);
		long timeToResetXRSMobileDataOnNoUpdateInMS = TimeUnit.MINUTES.toMillis(timeToResetXRSMobileDataOnNoUpdateInMins);

		lastXRSCommSuccRespTimeInMS = System.currentTimeMillis();
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Thread.currentThread().setName("ADT_XRSCommSpy");
				CreateLog(DebugTypes.INFO.getValue(), "Checking if we haven't received any update from XRS Communicator...");

				if(lastXRSCommResetTime == 0) {
					long timeToResetMins = Utilities.StringToInt(GetValueFromConfigStore("Settings", "XRSMobileCommunicator", "TimeToResetXRSMobileDataOnNoUpdateInMins", "15"), 15);
					long timeToResetInMillis = TimeUnit.MINUTES.toMillis(timeToResetMins);

					long currentTime = System.currentTimeMillis();
					long elpasedTimeSinceLastSuccessResponse = currentTime - lastXRSCommSuccRespTimeInMS;
					if(elpasedTimeSinceLastSuccessResponse >= timeToResetInMillis) {
						CreateLog(DebugTypes.INFO.getValue(), "Threshold for not getting new update from XRS Communicator has passed. Clearing XRSMobileCommunicator (Operator) section...");
						ClearSectionFromConfigStore("User", "XRSMobileCommunicator");
						SaveValueToConfigStore("User");
						
						lastXRSCommResetTime = currentTime;
						
						// Need to pass some string here because we overload the method
						// So it would match this signature with something random
						// It doesn't really matter what value it is.
						OnNewHOSDataReceived("EMPTY_VALUE_JUST_USED_FOR_NEEDED_PARAMETER");
						
						// If user changed the values for length of time to live
						// then stop and start a new thread with that new value
						if (timeToResetInMillis != timeToResetXRSMobileDataOnNoUpdateInMS) {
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

	private ThreadPoolExecutor getAIDLResponseExecutor() {
		if (aidlResponseExecutor == null) {
			aidlResponseExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(2, new NameThreadPoolFactory("AIDLPool-%d"));
		}
		return aidlResponseExecutor;
	}


	public void onBringAppToFront() {
		activateThisApp();
	}

	private void activateThisApp() {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.setComponent(new ComponentName(getPackageName(), Odyssey.class.getName()));
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(getPackageName());
		getApplicationContext().startActivity(intent);
	}
	
	private void GetXRSHOSInformation() {
		boolean isXRSIPCCommunicatorEnabled = Utilities.StringToBoolean(GetValueFromConfigStore("Settings","XRSMobileCommunicator", "IsXRSMobileIPCCommunicationEnabled", "FALSE"), false);

		if(aidlManager != null && isXRSIPCCommunicatorEnabled) {
			this.aidlManager.ExecuteCommands();
		} else if(aidlManager != null){
			this.aidlManager.CloseConnection();
		}
	}
}
