package com.dorderix.otnav.AIDL;

import android.content.Context;
import android.os.HandlerThread;

/**
 * Extension of BaseAIDL with an abstraction to run a service to perform a background task
 */
public abstract class BackgroundTaskAIDL extends BaseAIDL
{
    private AIDLTask aidlTask;

    public BackgroundTaskAIDL()
    {
        super();
    }

    /**
     * Creates the background task
     * @param context Context that should be saved locally
     */
    @Override
    public void onCreate(Context context)
    {
        super.onCreate(context);
        // The thread is created here but not started. onCreate must run before start, cancel or
        // the cancelled check, or aidlTask is null.
        aidlTask = new AIDLTask("AIDLTask");
    }

    /**
     * Starts the AIDLTask's handler thread that is a service that should perform a background task
     */
    protected void startBackgroundTask()
    {
        // A thread can start only once. A second call throws IllegalThreadStateException.
        aidlTask.start();
    }

    /**
     * Makes sure that the background task gets cancelled.
     */
    protected void cancelBackgroundTask()
    {
        // Only clears the flag and interrupts nothing. The worker sees it at its next loop check,
        // after any blocking call or sleep has finished.
        aidlTask.isAIDLTaskAlive = false;
    }

    /**
     * Checks whether the background task has been cancelled
     * @return True or False depending on if the background task can or should be running
     */
    protected boolean isBackgroundTaskCancelled()
    {
        return !aidlTask.isAIDLTaskAlive;
    }

    protected abstract void doBackgroundTask();
    protected abstract void notifyView(int type);

    protected final class AIDLTask extends HandlerThread
    {
        /**
         * Volatile so the worker sees a cancel made on another thread.
         */
        public volatile boolean isAIDLTaskAlive = true;
        /**
         * Constructor for the AIDLTask class
         * @param name The name to give the thread
         */
        public AIDLTask(String name)
        {
            super(name);
        }

        @Override
        public void run()
        {
            try {
                // Replaces the name given in the constructor.
                Thread.currentThread().setName("ADT_AIDLTask");
                doBackgroundTask();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
