package com.dorderix.otnav;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the engine starts location; without Play services the fixes of the enabled providers reach SetLocation. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * Set by startLocation in each test.
     */
    private ShadowLocationManager locations;

    /** Odyssey running, GPS and network on, no last known location; the engine calls StartLocation from its thread. */
    private void startLocation() throws Exception {
        Odyssey odyssey = StartApp.startOdyssey(null).get();
        locations = shadowOf((LocationManager) odyssey.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(GPS_PROVIDER, true);
        locations.setProviderEnabled(NETWORK_PROVIDER, true);
        Thread engine = new Thread(() -> {
            try {
                EngineCalls.call(odyssey, "StartLocation");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        engine.start();
        // Bounded wait, since StartLocation runs on the engine's thread.
        engine.join(10000);
    }

    /** A fix (speed and bearing when not null) given to the location manager; the SetLocation that reached the engine. */
    private String fix(String provider, long time, double latitude, Float speed, Float bearing) throws Exception {
        Location location = new Location(provider);
        location.setTime(time);
        // The same clock as the time, in nanoseconds: 1000 ms gives 1,000,000,000 ns.
        location.setElapsedRealtimeNanos(time * 1000000);
        location.setLatitude(latitude);
        // A fixed longitude, shown with seven decimals in the expected output: -111.5000000.
        location.setLongitude(-111.5);
        if (speed != null) location.setSpeed(speed);
        if (bearing != null) location.setBearing(bearing);
        EngineCalls.received();
        locations.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        // Keeps only the SetLocation lines.
        return EngineCalls.received().replaceAll("(?m)^(?!Adeona SetLocation ).*\n", "");
    }

    @Test
    public void firstFixReachesEngine() throws Exception {
        startLocation();
        assertEquals("Adeona SetLocation longitude=-111.5000000 latitude=44.6000000 altitude=0 heading=90 speed=12.5"
                + " accuracy=1000 time=1000 hasFix=true\n", fix(GPS_PROVIDER, 1000, 44.6, 12.5f, 90f));
    }

    @Test
    public void networkFixWithin2sDroppedSpeedAndHeadingFallBack() throws Exception {
        startLocation();
        fix(GPS_PROVIDER, 1000, 44.6, 12.5f, 90f);
        // A network fix 1 s after a GPS fix is dropped: nothing reaches the engine.
        assertEquals("", fix(NETWORK_PROVIDER, 2000, 44.7, 3f, 10f));
        // a GPS fix within 2 s is taken; without speed and bearing it takes the last valid ones
        assertEquals("Adeona SetLocation longitude=-111.5000000 latitude=44.8000000 altitude=0 heading=90 speed=12.5"
                + " accuracy=1000 time=3000 hasFix=true\n", fix(GPS_PROVIDER, 3000, 44.8, null, null));
        // By fix times alone, this network fix comes 1 s after the last GPS fix; moving the main
        // looper clock on 2 s lets it through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Adeona SetLocation longitude=-111.5000000 latitude=44.9000000 altitude=0 heading=10 speed=3"
                + " accuracy=1000 time=4000 hasFix=true\n", fix(NETWORK_PROVIDER, 4000, 44.9, 3f, 10f));
    }
}
