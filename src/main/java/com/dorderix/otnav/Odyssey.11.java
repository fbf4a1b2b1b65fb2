package com.dorderix.otnav;
import android.app.NativeActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.media.AudioManager;
import androidx.lifecycle.LifecycleObserver;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class Odyssey extends NativeActivity
        implements LocationListener, GpsStatus.NmeaListener, GpsStatus.Listener, com.google.android.gms.location.LocationListener, LifecycleObserver, AudioManager.OnAudioFocusChangeListener
{
    //region INNER CLASSES
    /*!
     * Purpose: Names of the HOS intent extras
     */
    public enum VistracksActionNames {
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

    //Class Implementation to manage the HOS clock update
    final HOSBroadcastReceiver HOSBroadcastReceiver = new HOSBroadcastReceiver();

    private class HOSBroadcastReceiver extends BroadcastReceiver
    {
        private static final String CS_SECTION_XRS_MOBILE_COMMUNICATOR = "XRSMobileCommunicator", CS_KEY_TIME_TO_RESET_HOS_MOBILE_DATA_ON_NO_UPDATE_IN_MINS = "TimeToResetHOSMobileDataOnNoUpdateInMins";
        private static final String DEF_TIME_TO_RESET_HOS_MOBILE_DATA_ON_NO_UPDATE_IN_MINS = "15";
        private static final int INT_DEF_TIME_TO_RESET_HOS_MOBILE_DATA_ON_NO_UPDATE_IN_MINS = 15;

        private static final String VISTRACKS_INTENT_ACTION = "com.vistracks.intent.action.HOS_DRIVER_STATUS_UPDATE";

        private long lastHOSCommSuccRespTimeInMS = 0, lastHOSCommResetTime = 0;

        Duration duration;
        private String usedVistracksActionName = VistracksActionNames.HOS_EXTRA_DS_AVAILABLE_CYCLE.getName();
        long vistracksMinimumTime = -1;
        long vistracksCurrentDuration = -1;

        @Override
        public void onReceive(Context context, Intent intent) {
            //SET THE VARIABLES BACK TO DEFAULT Everytime we enter the reception
            vistracksMinimumTime = -1;
            vistracksCurrentDuration = -1;

            if (VISTRACKS_INTENT_ACTION.equals(intent.getAction())) {
                String extraStrDuration = intent.getStringExtra(VistracksActionNames.HOS_EXTRA_DS_AVAILABLE_CYCLE.getName());
                String extraSeconds = intent.getStringExtra(VistracksActionNames.HOS_EXTRA_DS_AVAILABLE_SHIFT.getName());
                String extraMinute = intent.getStringExtra(VistracksActionNames.HOS_EXTRA_DS_AVAILABLE_DRIVE.getName());
                String extraHour = intent.getStringExtra(VistracksActionNames.HOS_EXTRA_DS_AVAILABLE_DRIVE_UNTIL_BREAK.getName());

                //This method will update the smaller of the values withing the parameters
                updateMinimumTimeAndStatus(VistracksActionNames.HOS_EXTRA_DS_AVAILABLE_CYCLE.getName(), extraStrDuration);
                updateMinimumTimeAndStatus(VistracksActionNames.HOS_EXTRA_DS_AVAILABLE_SHIFT.getName(), extraSeconds);
                updateMinimumTimeAndStatus(VistracksActionNames.HOS_EXTRA_DS_AVAILABLE_DRIVE.getName(), extraMinute);
                updateMinimumTimeAndStatus(VistracksActionNames.HOS_EXTRA_DS_AVAILABLE_DRIVE_UNTIL_BREAK.getName(), extraHour);
                //This return the value and split in hours and minutes
                final String timeToSetInClock = getDurationBreakdown(vistracksMinimumTime);

                if (vistracksMinimumTime != -1) {
                    CreateLog(DebugTypes.INFO.getValue(), "The value used for HOS clock was: " + timeToSetInClock + " and came from: " + usedVistracksActionName);
                } else {
                    CreateLog(DebugTypes.INFO.getValue(), "All the HOS extras were empty, the clock is displaying empty.");
                }

                OnNewHOSDataReceived(timeToSetInClock);
            }
        }

        /*!
         * Purpose:  Periodically checks whether an HOS update was received within the configured time,
         *  and clears the clock when it was not
         */
        private void startHOSCommunicatorSpyThread() {
            long timeToResetInMS = TimeUnit.MINUTES.toMillis(Utilities.StringToInt(Odyssey.GetValueFromConfigStore("Settings", CS_SECTION_XRS_MOBILE_COMMUNICATOR, CS_KEY_TIME_TO_RESET_HOS_MOBILE_DATA_ON_NO_UPDATE_IN_MINS, DEF_TIME_TO_RESET_HOS_MOBILE_DATA_ON_NO_UPDATE_IN_MINS), INT_DEF_TIME_TO_RESET_HOS_MOBILE_DATA_ON_NO_UPDATE_IN_MINS));
            lastHOSCommSuccRespTimeInMS = System.currentTimeMillis();
            final Timer hosCommSpyTimer = new Timer();

            hosCommSpyTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Thread.currentThread().setName("ADT_HOSCommSpy");

                    CreateLog(DebugTypes.INFO.getValue(), "Checking if we haven't received any update from HOS Communicator...");

                    if (lastHOSCommResetTime == 0) {


                        long timeToResetingInMS = TimeUnit.MINUTES.toMillis(Utilities.StringToInt(Odyssey.GetValueFromConfigStore("Settings", CS_SECTION_XRS_MOBILE_COMMUNICATOR, CS_KEY_TIME_TO_RESET_HOS_MOBILE_DATA_ON_NO_UPDATE_IN_MINS, DEF_TIME_TO_RESET_HOS_MOBILE_DATA_ON_NO_UPDATE_IN_MINS), INT_DEF_TIME_TO_RESET_HOS_MOBILE_DATA_ON_NO_UPDATE_IN_MINS));
                        long hosCommCurrentTimeInMS = System.currentTimeMillis();

                        if ((hosCommCurrentTimeInMS - lastHOSCommSuccRespTimeInMS) >= timeToResetingInMS)   // time in MS
                        {
                            CreateLog(DebugTypes.INFO.getValue(), "Threshold for not getting new update from HOS Communicator has passed. Setting the clock to empty");
                            lastHOSCommResetTime = hosCommCurrentTimeInMS;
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
            String timeLeft;

            if ( PassedTimeInMS >= 0 ) {

                long days = TimeUnit.MILLISECONDS.toDays(PassedTimeInMS);
                PassedTimeInMS -= TimeUnit.DAYS.toMillis(days);
                long hours = TimeUnit.MILLISECONDS.toHours(PassedTimeInMS);
                PassedTimeInMS -= TimeUnit.HOURS.toMillis(hours);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(PassedTimeInMS);

                timeLeft = ( hours + ":" + String.format("%02d", minutes) );

            } else { // a negative value means no time is available
                timeLeft = " : ";
            }
            return timeLeft;
        }

        /*!
         * Purpose: This method compares the value passed to the currently saved and keeping the smaller one
         */
        public void updateMinimumTimeAndStatus( String actionName, String dutyValueToConvert ) {
            if( dutyValueToConvert != null && !dutyValueToConvert.isEmpty() ){
                //Parse the string to convert into a duration object
                this.duration = Duration.parse(dutyValueToConvert);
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
                    CreateLog( DebugTypes.INFO.getValue(), "The Duration value for " + actionName +" was null!! Not considering this value to compare");
                }
            }
        }
    }

    /*!
     * Purpose:  Cover all the internet connection types available
     */
    enum EInternetConnectionTypes {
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
        public boolean Compare( int comparable ) { return (comparable == m_eic_id); }

        /*! @brief return an enum looking for its ID */
        static public EInternetConnectionTypes GetValue( int valueToCompare ) {
            for (EInternetConnectionTypes e : m_arrConnTypes) {
                if ( e.Compare(valueToCompare) ) return e;
            }
            return EIC_NONE; // so that its not null by default
        }

        private final int m_valueEnum;
        EInternetConnectionTypes(int value) { m_valueEnum = value; }
    }

    /*! @brief Purpose of this enumerator is to cover the possible keyboard type associated of android (not the widget ones) */
    enum EAndroidKeyboardInputType {

        AIT_NUMERIC(0),
        AIT_ALL_TEXT(1),
        AIT_UPPERCASE_TEXT_WITH_SYMB(2);

        public int getValue() { return valueEnum; }

        EAndroidKeyboardInputType(int value){ valueEnum = value; }

        private final int valueEnum;
    }
    //endregion
}
