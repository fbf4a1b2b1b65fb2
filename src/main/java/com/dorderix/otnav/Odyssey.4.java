package com.dorderix.otnav;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NativeActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleObserver;
import com.dorderix.otnav.AIDL.AIDLManager;
import com.dorderix.otnav.services.MainService;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;

/** ODYSSEY Android */
public class Odyssey extends NativeActivity
		implements LocationListener, GpsStatus.NmeaListener, GpsStatus.Listener, com.google.android.gms.location.LocationListener,
		LifecycleObserver, AudioManager.OnAudioFocusChangeListener {
	private static final String TAG;
	TextToSpeech t1;
	private final Handler mHandlerForLayoutSwitchingLoading = new Handler(Objects.requireNonNull(Looper.myLooper()));
	private ShowSpinnerTaskRunnable mLoadingConfigSpinner;
    public static boolean isApplicationInBackground = false;
	private boolean HAS_USER_BEEN_PROMPTED_SWITCH_HIGH_ACC_LOC = false;
	private boolean hasAppBeenInForegroundBefore = false;
	private static boolean bWasAIDLBackgroundThreadPreviouslyStarted = false;
	private final Object intentLock = new Object();
	private Intent lastIntentReceived = null;
	private int lastIdGenProcessed = -1;
	private AIDLManager aidlManager = null;
	private AlertDialog mAlertDialog;
	private ThreadPoolExecutor aidlResponseExecutor = null;
	final HOSBroadcastReceiver HOSBroadcastReceiver = new HOSBroadcastReceiver();
	private ConnectivityManager.NetworkCallback ActiveNetworkCallback;
	private boolean mLoadingNewLayoutCompleted = false;
	private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Odyssey.this.OnBatteryStatus(intent);
		}
	};

	@Override
	protected void onResume() {  //make Odyssey always full screen
		super.onResume();
		final int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE  // 256
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION	  // 512
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN		  // 1024
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION			  // 2
				| View.SYSTEM_UI_FLAG_FULLSCREEN				  // 4
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;			  // 4096
		getWindow().getDecorView().setSystemUiVisibility(uiOptions);
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
			// if exit immersive mode, then get back in
			if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
				getWindow().getDecorView().setSystemUiVisibility(uiOptions);
			}
		});

		if (t1 == null){
			t1 = new TextToSpeech(getApplicationContext(), status -> {
				if (status == TextToSpeech.SUCCESS) {
					int result = t1.setLanguage(Locale.US);
					if ((result == TextToSpeech.LANG_MISSING_DATA) || (result == TextToSpeech.LANG_NOT_SUPPORTED)) {
						result = t1.setLanguage(Locale.getDefault());
						if ((result == TextToSpeech.LANG_MISSING_DATA) || (result == TextToSpeech.LANG_NOT_SUPPORTED)) {
							CreateLog(DebugTypes.DBG.getValue(), "Unable to init TextToSpeech, language not supported or is missing");
						}
					}
					t1.setPitch(1.2f);
					t1.setSpeechRate(1.2f);
				}
			});
		}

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
		this.HAS_USER_BEEN_PROMPTED_SWITCH_HIGH_ACC_LOC = false;

        if(bWasAIDLBackgroundThreadPreviouslyStarted && this.aidlManager == null){
            this.StartXRSCommunication();
        }
	}

	@Override
	public void onPause() {
		super.onPause();

		SaveAllConfigurationStores();
		TerminateGPSPositionLogger();

        unregisterReceiver(mBatteryReceiver);
		if (this.aidlResponseExecutor != null) {
			if (!this.aidlResponseExecutor.isTerminated()) {
				this.aidlResponseExecutor.shutdownNow();
			}
			this.aidlResponseExecutor = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CreateLog(DebugTypes.INFO.getValue(), "OnDestroy was called in Odyssey.");

		this.OnDestroy();  //Call native code to clean up.

		if (this.aidlManager != null) {
			this.aidlManager.CloseConnection();
		}
        
		this.unregisterReceiver(broadcastReceiverExternalStorageChanged);

		this.unregisterReceiver(this.HOSBroadcastReceiver);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			Log.d(TAG, "Unregistering network callback");
			ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			cm.unregisterNetworkCallback(this.ActiveNetworkCallback);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(this::BackgroundApp);
		}
	}

	private void startMainService() {
		CreateLog(DebugTypes.INFO.getValue(), "Trying to start main service...");
		Intent mainIntent = new Intent(this, MainService.class);
		startService(mainIntent);
	}

	void LoadingNewLayoutCompleted() {
		Log.d(TAG, "Loading layout completed was called!");
		CreateLog(DebugTypes.DBG.getValue(), "Loading layout completed was called!");
		this.mLoadingNewLayoutCompleted = true;
	}

	void LoadingNewLayoutStarting() {
		Log.d(TAG, "Loading layout starting was called!");
		this.mLoadingNewLayoutCompleted = false;
		if (this.mLoadingConfigSpinner == null) {
			this.hideKeyboard();
			Log.d(TAG, "Creating popup when loading new layout called from C++ code");
			CreateLog(DebugTypes.DBG.getValue(), "Spinner task is now starting, showing a popup again...");
			mLoadingNewLayoutCompleted = false;

			runOnUiThread(() -> {
				showDialog(1);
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

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Displays loading UI spinner until orientation has completed and UI is recreated

		Log.d(TAG, "Calling onConfigurationChanged");

		if (this.mLoadingConfigSpinner == null) {
			this.hideKeyboard();
			Log.d(TAG, "creating popup in onConfigurationChanged");
			CreateLog(DebugTypes.INFO.getValue(), "Showing spinner");
			mLoadingNewLayoutCompleted = false;
			showDialog(1);
			Log.d(TAG, "Calling ShowSpinnerTask");
			mLoadingConfigSpinner = new ShowSpinnerTaskRunnable();
			mHandlerForLayoutSwitchingLoading.post(mLoadingConfigSpinner);
			Log.d(TAG, "After creating dialog, now calling super.onConfigurationChanged");
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 1) {
			// Use the Builder class for convenient dialog construction
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.DialogTheme);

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

			mAlertDialog.setCancelable(false);

			mAlertDialog.setDismissMessage(null);
		} else {
			Log.d(TAG, "onCreateDialog unknown id, setting alert dialog to null");
			CreateLog(DebugTypes.WARN.getValue(), "onCreateDialog unknown id, setting alert dialog to null");
			mAlertDialog = null;
		}

		return mAlertDialog;
	}

	@Override
    protected void onNewIntent(Intent intent) {
        Uri intentData = intent.getData();

        if (intentData != null) {
            Random random = new Random();
            int tempId = random.nextInt(1000);
            while (lastIdGenProcessed == tempId) {  //Generate Id until it is different from the last Id generated.
                tempId = random.nextInt(1000);
            }
            CreateLog(DebugTypes.INFO.getValue(), "New intent received, generating temp Id: " + tempId);

            if (this.lastIntentReceived == null) {
                CreateLog(DebugTypes.INFO.getValue(), "We have received a new Intent but no current task initialized. Initializing a new background task.");
                IntentHandlerThread intentHandlerThreadThread = new IntentHandlerThread("IntentHandlerThread");
                intentHandlerThreadThread.start();
            }
            synchronized (intentLock) {
                this.lastIntentReceived = intent;
                this.lastIntentReceived.putExtra("IntentId", tempId);
            }
        } else {
            CreateLog(DebugTypes.INFO.getValue(), "New intent was received but without data.");
        }
    }

	public void onAppBackgrounded() {
		CreateLog(DebugTypes.INFO.getValue(), "App was moved into the background");
		isApplicationInBackground = true;
		SetIsOTNavInBackground(true);
	}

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

	void Speak(String message) {
		try {
			if (this.am != null) {
				int currentVolume = this.am.getStreamVolume(AudioManager.STREAM_MUSIC);

				//Check if music volume is zero and the config is enabled to have the ability to set the volume to half of the max in this case.
				String strGetVal = Odyssey.GetValueFromConfigStore("User", "Volume", "IsVolumeEnabledOnMute", "FALSE");
				if ((currentVolume == 0) && (strGetVal.equalsIgnoreCase("TRUE") || strGetVal.equalsIgnoreCase("1"))) {
					amStreamMusicMaxVol = this.am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					Odyssey.CreateLog(DebugTypes.DBG.getValue(), "Speak: Setting stream volume to be " + (amStreamMusicMaxVol / 2));
					this.am.setStreamVolume(AudioManager.STREAM_MUSIC, (amStreamMusicMaxVol / 2), 0);
				}
			}

			if ((this.t1 != null) && !message.isEmpty()) {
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

	@SuppressLint("WrongConstant")
	private void SpeakWithAudioFocusRequest(String text) {

		String strGetVal = Odyssey.GetValueFromConfigStore("User", "Volume", "IsMaxVolumeEnabled", "FALSE");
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
		if (this.am == null)
			this.am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (this.am != null) {
			if (FeatureIsEnabled) {
				amStreamMusicMaxVol = this.am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				int vol = this.am.getStreamVolume(AudioManager.STREAM_MUSIC);
				if (!mIsTempMaxVolume && (amStreamMusicMaxVol > vol)) {
					amStreamMusicCurVol = vol;
					mIsTempMaxVolume = true;
				}
			} else {
				amStreamMusicMaxVol = 0;
				amStreamMusicCurVol = 0;
			}

			if (mAudioFocusRequest != null) {
				audioFocusRequest = this.am.requestAudioFocus(mAudioFocusRequest);
			}
		}

		if (audioFocusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			if (FeatureIsEnabled && (amStreamMusicMaxVol > amStreamMusicCurVol)) {
				/*The next lines address the scenario in which the system plays text prompts over other audios such as Music in the phone,
				or over "key" related audios i.e. the key beep when an user presses the keys of the device
				 */
				try {
					if (this.am.isMusicActive()) {
						Thread.sleep((long) 500);
					}
				} catch (Exception ex) {
					Odyssey.CreateLog(DebugTypes.ERR.getValue(), "Speak: " + ex.getMessage());
				}
				CreateLog(DebugTypes.DBG.getValue(), "SpeakWithAudioFocusRequest: Setting stream volume to be " + amStreamMusicMaxVol);
				this.am.setStreamVolume(AudioManager.STREAM_MUSIC, amStreamMusicMaxVol, 0);
			}

			String destinationFileName = "" + this.hashCode();

			int response = this.t1.speak(text, TextToSpeech.QUEUE_ADD, null, destinationFileName);
			Odyssey.CreateLog(DebugTypes.DBG.getValue(), "LOLLIPOP in Speak JAVA CODE with text  " + text);

			if (response != TextToSpeech.SUCCESS) {
				Odyssey.CreateLog(DebugTypes.INFO.getValue(), "Unable to speak text with the string " + text);
			}

			if (!mThreadCreated) {
				getSpeakWithAudioFocusThread(mAudioFocusRequest).start();
			}

		} else {
			Odyssey.CreateLog(DebugTypes.WARN.getValue(), "Audio focus request returned non-successful response: " + audioFocusRequest);
		}

		mMessages--;
	}

	private boolean mThreadCreated = false;
	private boolean mIsTempMaxVolume = false;
	private int amStreamMusicMaxVol = 0;
	private int amStreamMusicCurVol = 0;
	private AudioManager am;
	private int mMessages = 0;

	private Thread getSpeakWithAudioFocusThread(AudioFocusRequest mAudioFocusRequest) {
		Thread thread = new Thread() {
			public void run() {
				try {
					mThreadCreated = true;
					do {
						Thread.sleep((long) 5000);
					} while (mMessages > 0 || t1.isSpeaking());

					if (!t1.isSpeaking() && (mMessages == 0)) {
						if (amStreamMusicCurVol > 0) {
							CreateLog(DebugTypes.DBG.getValue(), "SpeakWithAudioFocusRequest 2: Setting stream volume to be " + amStreamMusicCurVol);
							am.setStreamVolume(AudioManager.STREAM_MUSIC, amStreamMusicCurVol, 0);
						}

						mIsTempMaxVolume = false;
						mThreadCreated = false;
						am.abandonAudioFocus(Odyssey.this);
						am.abandonAudioFocusRequest(mAudioFocusRequest);
					}
				} catch (Exception ex) {
					mIsTempMaxVolume = false;
					mThreadCreated = false;
					am.abandonAudioFocus(Odyssey.this);
					am.abandonAudioFocusRequest(mAudioFocusRequest);
					Odyssey.CreateLog(DebugTypes.ERR.getValue(), "Speak: " + ex.getMessage());
				}
			}
		};
		thread.setName("ADT_SpeakAudioO");
		return thread;
	}

	private void SpeakWithoutAudioFocusRequest(String text) {
		String strGetVal = Odyssey.GetValueFromConfigStore("User", "Volume", "IsMaxVolumeEnabled", "FALSE");
		boolean FeatureIsEnabled = false;
		int AUDIOFOCUS_REQUEST_GRANTED = 0;
		if (strGetVal.equalsIgnoreCase("TRUE") || strGetVal.equalsIgnoreCase("1")) {
			FeatureIsEnabled = true;
		}

		mMessages++;

		if (this.am == null)
			this.am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (this.am != null) {
			if (FeatureIsEnabled) {
				amStreamMusicMaxVol = this.am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				int vol = this.am.getStreamVolume(AudioManager.STREAM_MUSIC);
				if (!mIsTempMaxVolume && (amStreamMusicMaxVol > vol)) {
					amStreamMusicCurVol = vol;
					mIsTempMaxVolume = true;
				}
			} else {
				CreateLog(DebugTypes.INFO.getValue(), "Can't set max volume due to config being false. Setting volume to be zero.");
				amStreamMusicMaxVol = 0;
				amStreamMusicCurVol = 0;
			}
			AUDIOFOCUS_REQUEST_GRANTED = this.am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		}

		if (FeatureIsEnabled) {
			if (AUDIOFOCUS_REQUEST_GRANTED > 0) {
				if (amStreamMusicCurVol < amStreamMusicMaxVol) {
					/*The next lines address the scenario in which the system plays text prompts
					over other audios such as Music in the phone, or over "key" related audios i.e. the key
					beep when an user presses the keys of the device
					 */
					try {
						if (this.am.isMusicActive()) {
							Thread.sleep((long) 500);
						}
					} catch (Exception ex) {
						Odyssey.CreateLog(DebugTypes.ERR.getValue(), "Speak: " + ex.getMessage());
					}
					CreateLog(DebugTypes.DBG.getValue(), "SpeakWithoutAudioFocusRequest: Setting stream volume to be " + amStreamMusicMaxVol);
					this.am.setStreamVolume(AudioManager.STREAM_MUSIC, amStreamMusicMaxVol, 0);
				}
			}
		}

		String destinationFileName = "" + this.hashCode();

		int response = this.t1.speak(text, TextToSpeech.QUEUE_ADD, null, destinationFileName);

		Odyssey.CreateLog(DebugTypes.DBG.getValue(), "LOLLIPOP in Speak JAVA CODE with text  " + text);
		if (response != TextToSpeech.SUCCESS) {
			Odyssey.CreateLog(DebugTypes.DBG.getValue(), "Unable to speak text with the string " + text);
		}

		if (!mThreadCreated) {
			getSpeakWithAudioFocusThread().start();
		}

		mMessages--;
	}

	private Thread getSpeakWithAudioFocusThread() {
		Thread thread = new Thread() {
			public void run() {
				try {
					mThreadCreated = true;
					do {
						Thread.sleep((long) 5000);
					} while (mMessages > 0 || t1.isSpeaking());

					if (!t1.isSpeaking() && (mMessages == 0)) {
						if (amStreamMusicCurVol > 0) {
							CreateLog(DebugTypes.DBG.getValue(), "SpeakWithoutAudioFocusRequest inside run method: Setting stream volume to be " + amStreamMusicCurVol);
							am.setStreamVolume(AudioManager.STREAM_MUSIC, amStreamMusicCurVol, 0);
						}

						mIsTempMaxVolume = false;
						mThreadCreated = false;
						am.abandonAudioFocus(Odyssey.this);
					}
				} catch (Exception ex) {
					mIsTempMaxVolume = false;
					mThreadCreated = false;
					am.abandonAudioFocus(Odyssey.this);
					Odyssey.CreateLog(DebugTypes.ERR.getValue(), "Speak: " + ex.getMessage());
				}
			}
		};
		thread.setName("ADT_SpeakAudio");
		return thread;
	}

	public String GetDefaultTTSEngine() {
		return this.t1.getDefaultEngine();
	}

	String GetAvailableVoiceNames() {
		String voiceNames = "";
		return voiceNames;
	}
}
