package com.dorderix.otnav.AIDL;

import android.content.Context;

/**
 * Base Implementation of an AIDL Class
 */
public abstract class BaseAIDL
{
    private Context applicationContext;

    /**
     * Empty Constructor for classes that extend BaseAIDL
     */
    public BaseAIDL()
    {}

    /**
     * Initialization method that should be run for classes that extend BaseAIDL
     * @param context Context that should be applied to be used in operations with AIDL
     */
    public void onCreate(Context context)
    {
        // AIDLManager passes the application context, which outlives any single activity.
        applicationContext = context;
    }

    protected Context getApplicationContext()
    {
        // Null until onCreate has run.
        return applicationContext;
    }

    /**
     * Method that should be run when the OTM is being destroyed
     */
    public abstract void onDestroy();
}
