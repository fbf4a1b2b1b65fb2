package com.dorderix.otnav;

import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleObserver;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Odyssey extends NativeActivity implements android.location.LocationListener, GpsStatus.NmeaListener,GpsStatus.Listener,com.google.android.gms.location.LocationListener,LifecycleObserver,AudioManager.OnAudioFocusChangeListener
{
    private final Object intentLock = new Object();
    private int lastIdGenProcessed = -1;
    private Intent lastIntentReceived = null;

    private boolean mLoadingNewLayoutCompleted = false;
	private ShowSpinnerTaskRunnable mLoadingConfigSpinner;
	private AlertDialog mAlertDialog;
    private static final String TAG;

    public enum VistracksActionNames
    {
        HOS_EXTRA_DS_AVAILABLE_CYCLE("HOS_EXTRA_DS_AVAILABLE_CYCLE"),
        HOS_EXTRA_DS_AVAILABLE_SHIFT("HOS_EXTRA_DS_AVAILABLE_SHIFT"),
        HOS_EXTRA_DS_AVAILABLE_DRIVE("HOS_EXTRA_DS_AVAILABLE_DRIVE"),
        HOS_EXTRA_DS_AVAILABLE_DRIVE_UNTIL_BREAK("HOS_EXTRA_DS_AVAILABLE_DRIVE_UNTIL_BREAK");

        private final String extraActionName;
        VistracksActionNames(String extraActionName)
        {
            this.extraActionName = extraActionName;
        }
        public String getName(){return this.extraActionName;}
    }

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
                        dismissDialog(1);
                    }
                    else
                    {
                        CreateLog(DebugTypes.DBG.getValue(),"dialog was NULL, unable to hide dialog! In ShowSpinnerTask");
                    }

                    mLoadingNewLayoutCompleted = false;
                    mLoadingConfigSpinner = null;
                }
            };
            mThread.setName("ADT_ShowSpinner");
            mThread.start();
        }
    }

    private static native void SetValueToConfigStore(String sProductName, String sConfigName, String sKey, String sValue);
	
	private void setRotationAnimation()
	{
    }
	
	private void loadSelectedVoice()
	{
	}
	
	public static final class SoftKeyboardTextView extends TextView
	{
        public SoftKeyboardTextView(Context context)
        {
            super(context);
        }

        public SoftKeyboardTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public SoftKeyboardTextView(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            return super.dispatchKeyEvent(event);
        }
    }

    void SelectVoiceName(String sVoiceName)
	{
	}
	
	private class IntentHandlerThread extends HandlerThread
	{
		public IntentHandlerThread(String str)
		{
			super(str);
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
					
					int nMaxWaitTime = 5000;
					int nObtainedWaitTime = 0;
					int nIdle = 500;

					// Always show the loading spinner first.
					while (ShowLoadingSpinner(true) == false)
					{
						nObtainedWaitTime += 500;
						Thread.sleep(nIdle);
					}

					//Now wait after showing the spinner.
					int nNumOfSecondsToWait = nMaxWaitTime - nObtainedWaitTime;
					if ( nNumOfSecondsToWait < 0 )
						nNumOfSecondsToWait = 0;
					
					CreateLog(DebugTypes.INFO.getValue(), "New intent found. Waiting " + nNumOfSecondsToWait + " ms before processing it.");
					if ( nNumOfSecondsToWait > 0 )
						Thread.sleep(nNumOfSecondsToWait);
				
					Intent processingIntent;
					synchronized (intentLock)
					{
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
							if (uri.getQueryParameter("geo") != null)
							{
								RouteSettingsFromURI routeSettings = new RouteSettingsFromURI();
				
								routeSettings.m_sLoad	   			 = uri.getQueryParameter("load"); 
								routeSettings.m_sLaunchedBy			 = uri.getQueryParameter("launchedBy");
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
								
								if(routeSettings.m_sLaunchedBy.equalsIgnoreCase("xrsmobile")) 
								{
									//bCanModifyPathSettings
									String sCanModifyPathSettings = GetValueFromConfigStore("Settings","Trips","XRSCanModifyPathSettings","FALSE");
									bCanModifyPathSettings = (sCanModifyPathSettings.compareToIgnoreCase("0")!=0 && sCanModifyPathSettings.compareToIgnoreCase("FALSE")!=0);
									
									//bCanModifyVehicleProfile
									String sCanModifyVehicleProfile = GetValueFromConfigStore("Settings","Trips","XRSCanModifyVehicleProfile","FALSE");
									bCanModifyVehicleProfile = (sCanModifyVehicleProfile.compareToIgnoreCase("0")!=0 && sCanModifyVehicleProfile.compareToIgnoreCase("FALSE")!=0);
								}
								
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
										String mWaypointValue = String.format(EXTRA_WAYPOINT_KEY, nWaypointCount);
										
										List<String> stopGeoIntentList = uri.getQueryParameters(mWaypointValue);
										if(stopGeoIntentList != null && !stopGeoIntentList.isEmpty())
										{
											for(String waypoint : stopGeoIntentList){
												String latLongString = waypoint.replace("geo!", "");
												String[] arrLatLong = latLongString.split(",");
												
												if(arrLatLong.length == 2)
												{
													sLatValue	= arrLatLong[0];
													sLongValue	= arrLatLong[1];
													
													routeAddress.m_sLatitude = sLatValue;
													routeAddress.m_sLongitude = sLongValue;
													routeAddress.m_bIsWaypoint = true;
													routeAddress.m_sSequenceNumber = String.format(Locale.ROOT,"waypoint%d", mAddressesToBeGeocodedList.size()+1);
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
										if(nWaypointCount > 20) bStops = true;
									}
									bMainAddressAdded = true;
								}
								
								boolean bCallSucceeded = false;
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
											if(dispatchTripsDir.mkdir())
											{
												CreateLog(DebugTypes.DBG.getValue(), "Dir created");
											}
										}
										strPath += lastPathSegment;
										CreateLog(DebugTypes.DBG.getValue(), "Full path is: " + strPath);
										
										DownloadFileFromInternet("text/*", fileUrl, strPath, 0, 0);
									}
								}
							} 
						} 
						else if(uri.isOpaque())
						{
							//We received data from some google maps application. The data structure is always opaque as follows
							//geo:latitude,longitude?z=zoom
							//geo:latitude,longitude
												
							if( ( uri.getScheme()!=null ) && ( uri.getScheme().equalsIgnoreCase("geo") ) )
							{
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
						int currentTempId = lastIntentReceived.getIntExtra("IntentId", 0);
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
				catch (InterruptedException e)
				{
					CreateCallStackLog("There was an error when trying to process intent with exception: ", e);
					bProcessIntent = false;
					longLoadingTimeIndexWasAlreadyHide = true;
				}
				finally
				{
					//Keep the loading spinner while the trip overview is enabled, unless processing was interrupted.
					final boolean bVisualizeTripOverview = Utilities.StringToBoolean(GetValueFromConfigStore("Settings","DisplayControls","IsOverviewEnabled","true"), false);
					
					if(!bVisualizeTripOverview || longLoadingTimeIndexWasAlreadyHide == true)
					{
						try
						{
							CreateLog(DebugTypes.INFO.getValue(), "Hiding loading spinner...");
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
	public void onProviderDisabled(String arg0) {}
	@Override
	public void onProviderEnabled(String arg0){}
	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2){}
	
    @Override
	public void onNmeaReceived(long arg0, String arg1) {}
    @Override
    public void onAudioFocusChange(int focusChange) {}
    private static native void SetPaths(String sDefaultPath, String sRouteCashNewPath,String sSharedPreferencesPath, String packageName,  String sAndroidId, String sMCVerDir,String[] fileTypesToExclude);
    private static native void SetVersion(String sVersionInfo);
    private static native void UpdateExternalPathEnvVariable();
    private static native void UpdateExternalPaths(String[] arrStringMoundPointsList);
    private static native void SetScreenSize(int iWidth, int iHeight);
    private static native void VolumeChange();
    private static native void TerminateGPSPositionLogger();
    private static native boolean SetTrafficExpiration(String sDateMMDDYYYY);
    private static native boolean ShowLoadingSpinner(boolean bShowSpinner);

    private static native void nativeCreateLog(String sPID, String threadName, int nLogLevel, String sLog);
}
