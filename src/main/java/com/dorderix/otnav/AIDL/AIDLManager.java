package com.dorderix.otnav.AIDL;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dorderix.otnav.AIDL.Utils.AIDLApiConstants.DebugTypes;
import com.dorderix.otnav.AIDL.Utils.AIDLStringUtils;
import com.dorderix.otnav.Odyssey;
import com.xata.ignition.communicator.IIPCCommunicator;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Manager class to handle AIDL Communication between Odyssey and XF
 */
public class AIDLManager extends BackgroundTaskAIDL
{
    /**
     * Used to represent bringing the application running AIDL to the front for the operator
     */
    private static final int BRING_TO_FRONT_TYPE =2;
    /**
     * Used to represent that a response has been received back from the server
     */
    private static final int RESPONSE_TYPE =1;

    /**
     * Combined with the format below, this gives the action
     * "com.xata.ignition.communicator.getData". Both binding paths need the same action and
     * package to reach the same service.
     */
    private static final String PACKAGE_DORDERIX_XRS_API = "com.xata.ignition";
    private static final String ACTION_DORDERIX_XRS_API = String.format("%1$s.communicator.getData", PACKAGE_DORDERIX_XRS_API);

    /**
     * Volatile because the worker thread, the callers of CloseConnection and ExecuteCommands, and
     * the wait loop in bindToRemoteService all read or write it.
     */
    private volatile boolean mBoundToDorderixXrs;
    /**
     * Set true once the service object has arrived. Nothing resets it, so after that it stays true
     * for this instance.
     */
    private boolean mIsServiceStarted;

    private IPCConnection mIPCConnection;
    /**
     * Volatile because it is written in the connection callbacks and polled by the worker. The
     * wait loop only ends when it sees the new value.
     */
    private volatile IIPCCommunicator mIPCService;
    private final boolean mIsHOSStatusEnabled;
    private final boolean mIsDriverTimeLeftEnabled;

    /**
     * Lock and monitor shared by onSend, CloseConnection and the worker's wait, so a wake-up is
     * never lost.
     */
    private final Object mWaitForRequestCommand = new Object();

    /**
     * Activity to get an instance of the OTM
     */
    private final Odyssey mActivity;

    /**
     * List of request commands to execute
     */
    private Queue<String> mRequestCommands;
    /**
     * Filled by the worker thread and drained by getResponse on the caller's thread, hence a
     * concurrent queue.
     */
    private Queue<AIDLResponse> mResponses;

    /**
     * Constructor for the AIDLManager Class
     * @param activity Activity to use to get an instance of the OTM
     * @param isHOSStatusEnabled Determines if the Duty Status Manager feature is enabled
     * @param isDriverTimeLeftEnabled Determines if the Drive Time Left feature is enabled
     */
    public AIDLManager(Odyssey activity, boolean isHOSStatusEnabled, boolean isDriverTimeLeftEnabled){
        mActivity = activity;
        mIsHOSStatusEnabled = isHOSStatusEnabled;
        mIsDriverTimeLeftEnabled = isDriverTimeLeftEnabled;

        // With a null activity nothing is set up. The queues stay null, no task exists, and later
        // calls end up only in the log.
        if (mActivity != null)
        {
            // Must run before startBackgroundTask, because it creates the AIDLTask that the start
            // uses.
            super.onCreate(mActivity.getApplicationContext());
            mRequestCommands = new ConcurrentLinkedQueue<String>();
            mResponses = new ConcurrentLinkedQueue<AIDLResponse>();

            mBoundToDorderixXrs = false;
            mIsServiceStarted = false;

            // Started last so that every field the worker reads is already set.
            startBackgroundTask();
        }
    }

    /**
     * Attempts to close the connection to the AIDL Service by disconnecting from the service and cancelling the Background Task
     */
    public void CloseConnection()
    {
        try
        {
            // Only unbind when bound, because unbindService throws for a connection that is not
            // bound.
            if (mBoundToDorderixXrs){
                unbindFromRemoteService();
            }

            // The flag is set before the notify. The worker checks it under the same lock before
            // waiting, so it either never waits or is woken and then leaves its loop.
            cancelBackgroundTask();

            synchronized (mWaitForRequestCommand) {
                mWaitForRequestCommand.notify();
            }
        }
        catch (Exception e)
        {
            Odyssey.CreateLog(DebugTypes.DBG.getValue(), "Failed CloseConnection" + e.getMessage());
        }
    }

    /**
     * Closes the connection to the AIDL Service and cancels any running background tasks
     */
    @Override
    public void onDestroy()
    {
        CloseConnection();
    }

    /**
     * Attempts to bind to the AIDL service found in XF
     */
    private void bindToRemoteService()
    {
        // A non-null connection means a bind has already been attempted. This guard stops a second
        // bind; unbindFromRemoteService clears it so a later bind can run.
        if ((mActivity != null) && (mIPCConnection == null))
        {
            mIPCConnection = new IPCConnection();

            // Get the IPC intent
            Intent intent = new Intent();
            intent.setAction(ACTION_DORDERIX_XRS_API);
            intent.setPackage(PACKAGE_DORDERIX_XRS_API);
            try {
                // bindService returns false when no matching service exists. In that case the wait
                // loop below is skipped.
                mBoundToDorderixXrs = mActivity.getApplicationContext().bindService(intent, mIPCConnection, Context.BIND_AUTO_CREATE);

                // do NOT do this loop without the above check because of the nested if
                while (mBoundToDorderixXrs)
                {
                    if (mIPCConnection.getIpcService() == null)
                    {
                        this.pause(5);
                    }
                    else
                    {
                        break;
                    }
                }

                if (mIPCConnection.getIpcService() != null){
                    mIsServiceStarted = true;
                }
            }
            catch (Exception e) {
                Odyssey.CreateLog(DebugTypes.DBG.getValue(), "Failed to send through mIPCService " + e.getMessage());
            }
        }
    }

    /**
     * Attempts to disconnect from the AIDL service in XF
     */
    private void unbindFromRemoteService()
    {
        if (mActivity != null)
        {
            // Clearing the three fields after unbinding lets the next command rebind from scratch.
            mActivity.getApplicationContext().unbindService(mIPCConnection);
        }

        mBoundToDorderixXrs = false;
        mIPCConnection = null;
        mIPCService = null;
    }

    /**
     * Notifies the View with the appropriate type
     * @param type Type of notification to send back to the OTM
     */
    @Override
    protected void notifyView(int type)
    {
        if (mActivity != null)
        {
            // The only caller is the worker, so these Odyssey callbacks run on the background
            // thread, not the UI thread.
            switch (type)
            {
                case RESPONSE_TYPE:
                {
                    mActivity.onResponseReceived();
                }break;

                case BRING_TO_FRONT_TYPE:
                {
                    mActivity.onBringAppToFront();
                }break;

                default:{} break;
            }
        }
    }

    /**
     * Performs the actual communication between Odyssey and XF (AIDL Service) and pass off the response back to the OTM
     */
    @Override
    protected void doBackgroundTask()
    {
        try {
            // First bind as soon as the thread starts, before any command is waiting.
            if (!mBoundToDorderixXrs){
                bindToRemoteService();
            }

            while (!isBackgroundTaskCancelled())
            {
                try
                {
                    if (!isBackgroundTaskCancelled())
                    {
                        String responseResult;
                        String requestCommand = mRequestCommands.poll();

                        // poll returns null when the queue is empty. Null or contentless commands
                        // fall through to the wait branch.
                        if ((AIDLStringUtils.hasContent(requestCommand)))
                        {
                            if (!mBoundToDorderixXrs){
                                bindToRemoteService();
                            }

                            responseResult = "";

                            try
                            {
                                if (!requestCommand.isEmpty()){
                                    Odyssey.CreateLog(DebugTypes.DBG.getValue(), "requestCommand: " + requestCommand);
                                }

                                if(!mIPCConnection.isIPCConnected())
                                {
                                    if(mActivity != null)
                                    {
                                        // Binds again with the same connection object. The
                                        // returned flag replaces the bound state.
                                        mBoundToDorderixXrs = mIPCConnection.reconnect(mActivity.getApplicationContext());
                                        Odyssey.CreateLog(DebugTypes.INFO.getValue(), "We were able to reconnect to XRS remote service.");
                                    }
                                }

                                if (mIPCConnection.isIPCConnected())
                                {
                                    // This is a blocking binder call on the worker thread. A
                                    // thrown exception becomes the response text in the catch
                                    // below.
                                    responseResult = mIPCConnection.getIpcService().sendCommandToServer(requestCommand);

                                    // When the server reports no driver login, the worker sleeps
                                    // 60000 ms (one minute) before taking the next command, and
                                    // queued commands wait.
                                    if (responseResult.contains("resp=nack") && responseResult.contains("text=No driver login")){
                                        this.pause(60000);
                                    }

                                    if (!responseResult.isEmpty()){
                                        Odyssey.CreateLog(DebugTypes.DBG.getValue(), "responseResult: " + responseResult);
                                    }
                                }
                                else
                                {
                                    Odyssey.CreateLog(DebugTypes.WARN.getValue(), "We couldn't send command to server because we're still disconnected after we have tried to reconnect.");
                                }
                            }
                            catch (Exception e){ responseResult = e.toString(); Odyssey.CreateLog(DebugTypes.DBG.getValue(), responseResult); }

                            // Every non-blank command taken from the queue yields exactly one
                            // response. The response is empty when still disconnected and holds
                            // the exception text on failure.
                            mResponses.add(new AIDLResponse(requestCommand, responseResult, AIDLRequestList.shouldActivateThisApp(requestCommand)));
                            notifyView(AIDLManager.RESPONSE_TYPE);

                            // Matches "cmd=exit" anywhere in the command. The next command rebinds
                            // through the check above.
                            if (mBoundToDorderixXrs && requestCommand.contains("cmd=exit")){
                                unbindFromRemoteService();
                            }
                        }
                        else
                        {
                            synchronized (mWaitForRequestCommand)
                            {
                                // Rechecked under the lock because onSend adds a command before
                                // notifying. Without this, a command added between poll and wait
                                // would sleep until the next notify.
                                if (mRequestCommands.isEmpty() && !isBackgroundTaskCancelled())
                                {
                                    mWaitForRequestCommand.wait();
                                }
                            }
                        }
                    }
                }
                catch (Exception e){ Odyssey.CreateLog(DebugTypes.WARN.getValue(), e.getMessage()); }
            }
        } catch (Exception e){ Odyssey.CreateLog(DebugTypes.DBG.getValue(), "Failed " + e.getMessage()); }
    }

    /**
     * Gets the response at the head of the response queue to return to the OTM
     * @return The response at the head of the response queue
     */
    public AIDLResponse getResponse()
    {
        // Returns null when no response is waiting.
        return mResponses.poll();
    }

    /**
     * Receives a command string and places it at the end of the command queue to send
     * @param requestCommand A command string to send
     */
    public void onSend(final String requestCommand)
    {
        try
        {
            // Null or contentless commands are dropped and never produce a response.
            if ((AIDLStringUtils.hasContent(requestCommand)))
            {
                // Added before the notify so that the woken worker finds it.
                mRequestCommands.add(requestCommand);

                synchronized (mWaitForRequestCommand)
                {
                    mWaitForRequestCommand.notify();
                }
            }
        }
        catch (Exception e){ Odyssey.CreateLog(DebugTypes.DBG.getValue(), "Failed " + e.getMessage()); }
    }

    /**
     * Starts executing any constantly running businesslogic on the AIDL layer (i.e. Polling of HOS Data)
     */
    public void ExecuteCommands()
    {
        try
        {
            // Runs on the caller's thread and can block in the bind wait loop.
            if(mIPCConnection == null || mIPCConnection.getIpcService() == null){
                this.bindToRemoteService();
            }

            // Polling commands are queued only after the service has connected at least once.
            if (mIsServiceStarted)
            {
                if (mIsHOSStatusEnabled){
                    onSend("cmd=hosstatus;version=2.0");
                }

                if (mIsDriverTimeLeftEnabled){
                    onSend("cmd=drivetimeleft;version=2.0");
                }
            }
        }
        catch (Exception e){ Odyssey.CreateLog(DebugTypes.DBG.getValue(), "Failed ExecuteCommands: " + e.getMessage()); }
    }

    private void pause(long milliseconds)
    {
        try
        {
            // An interrupt ends the sleep early and is only logged. Thread.sleep clears the
            // interrupt status when it throws.
            Thread.sleep(milliseconds);
        }
        catch (Exception e) { Odyssey.CreateLog(DebugTypes.DBG.getValue(), e.getMessage()); }
    }

    /**
     * Connection for the AIDL Service
     */
    private class IPCConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            try
            {
                // Wraps the binder in the generated proxy. The worker and isIPCConnected read it
                // through the outer field.
                mIPCService = IIPCCommunicator.Stub.asInterface(service);
                Odyssey.CreateLog(DebugTypes.DBG.getValue(), "XRS AIDL service connected");
            }
            catch (Exception e) { Odyssey.CreateLog(DebugTypes.DBG.getValue(), "XRS AIDL service failed onServiceConnected" + e.getMessage()); }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Makes isIPCConnected false, so the worker calls reconnect before sending the next
            // command.
            mIPCService = null;
            Odyssey.CreateLog(DebugTypes.DBG.getValue(), "XRS AIDL service disconnected");
        }

        /**
         * Gets an instance of the AIDL Service
         * @return an instance of the AIDL Service
         */
        public IIPCCommunicator getIpcService() {
            return mIPCService;
        }

        /**
         * Whether or not the AIDL Service is connected
         * @return True or false is AIDL Service is connected
         */
        public boolean isIPCConnected() {
            return mIPCService != null;
        }

        /**
         * Attempts to reconnect to the AIDL service if it isn't already running
         * @param context The context to use to start the service
         * @return True if we were able to reconnect or False if the service wasn't able to be reconnected
         */
        public boolean reconnect(Context context)
        {
            boolean isBound = false;

            Intent intent = new Intent();
            intent.setAction(ACTION_DORDERIX_XRS_API);
            intent.setPackage(PACKAGE_DORDERIX_XRS_API);

            isBound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);

            return isBound;
        }
    }
}
