package com.dorderix.otnav;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dorderix.otnav.AIDL.AIDLManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.Predicate;

import stubs.XrsMobile;

import static com.dorderix.otnav.EngineCalls.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: HOS data from XRS Mobile over AIDL (the stand-in stubs.XrsMobile plays XRS's service). */
@RunWith(RobolectricTestRunner.class)
public class XrsHosTest {

    /**
     * The journal line for a write into the User store's XRSMobileCommunicator section, which must
     * not appear when XRS answers with a nack.
     */
    private static final String STORED = "SetValueToConfigStore store=\"User\" section=\"XRSMobileCommunicator\"";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every line that reached the engine in this test, since each received() call hands over
     * only what is new.
     */
    private final StringBuilder journal = new StringBuilder();
    private ActivityController<Odyssey> odyssey;

    @Before
    public void start() throws Exception {
        odyssey = StartApp.startOdyssey(null);
        for (String key : new String[] {"IsXRSMobileIPCCommunicationEnabled", "IsHOSStatusEnabled", "IsDriverTimeLeftEnabled"}) {
            setConfig("Settings", "XRSMobileCommunicator", key, "TRUE");
        }
        // Clears values an earlier test may have stored, so the asserts see only this run's
        // answers.
        call(Odyssey.class, "ClearSectionFromConfigStore", "User", "XRSMobileCommunicator");
        // Drops what the start sent to the engine.
        received();
    }

    @Test
    public void xrsAnswersReachUserStoreAndEngine() throws Exception {
        // The driver logged in 90 min 30 s ago, that is now − 5,430,000 ms.
        new XrsMobile().install(app).logIn("D", System.currentTimeMillis() - 90 * 60000 - 30000);
        call(odyssey.get(), "StartXRSCommunication");
        // More than two pieces means the HOS data reached the engine at least twice.
        assertTrue(engineUntil(s -> s.split("OnNewHOSDataReceived").length > 2, 15000));
        // Stopped before reading the store, so the AIDL task can no longer write to it.
        stop();
        assertEquals("D", config("User", "XRSMobileCommunicator", "status", null));
        assertEquals("570", config("User", "XRSMobileCommunicator", "timetoviolation", null));
        assertNull(config("User", "XRSMobileCommunicator", "resp", null));
        assertTrue(journal.toString().contains("SaveValueToConfigStore store=\"User\""));
    }

    @Test
    public void hosAppInstalledOrNoDriverLoginStoresNothing() throws Exception {
        PackageInfo hos = new PackageInfo();
        hos.packageName = "com.vistracks";
        shadowOf(app.getPackageManager()).installPackage(hos);
        new XrsMobile().install(app);
        call(odyssey.get(), "StartXRSCommunication"); // a HOS app is installed: XRS is left alone
        shadowOf(app.getPackageManager()).deletePackage(hos.packageName);
        call(odyssey.get(), "StartXRSCommunication");
        assertTrue(engineUntil(s -> s.contains("requestCommand: cmd=hosstatus;version=2.0"), 15000));
        // the nack holds the AIDL task back 60 s: nothing more is sent meanwhile
        assertFalse(engineUntil(s -> s.contains("cmd=drivetimeleft") || s.contains(STORED), 1500));
        stop();
        String seen = journal.toString();
        // Only the second start created a task, because the installed HOS app made the first one
        // do nothing.
        assertEquals(1, seen.split("Creating AIDL background task").length - 1);
        assertTrue(seen.contains("responseResult: resp=nack;text=No driver login"));
        assertFalse(seen.contains(STORED) || seen.contains("OnNewHOSDataReceived"));
    }

    /** After the exit command, the next command binds XRS again instead of going to the unbound service. */
    @Test
    public void commandAfterExitBindsXrsAgain() throws Exception {
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as Android: unbinding calls no onServiceDisconnected
        new XrsMobile().install(app).logIn("D", System.currentTimeMillis());
        call(odyssey.get(), "StartXRSCommunication");
        assertTrue(engineUntil(s -> s.contains("OnNewHOSDataReceived"), 15000));
        Field manager = Odyssey.class.getDeclaredField("aidlManager");
        manager.setAccessible(true);
        AIDLManager xrs = (AIDLManager) manager.get(odyssey.get());
        // The exit command unbinds XRS. The command after it has to bind again, which makes a
        // second "connected" line.
        xrs.onSend("cmd=exit;code=123456;version=2.0");
        xrs.onSend("cmd=hosstatus;version=2.0");
        // The -1 limit keeps trailing empties, so a length of 3 means exactly two connections.
        // This waits up to 200 × 50 ms = 10 s.
        for (int i = 0; i < 200 && journal.toString().split("XRS AIDL service connected", -1).length < 3; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle(); // delivers the connection, as the main thread does
            journal.append(received());
        }
        stop();
        assertEquals(3, journal.toString().split("XRS AIDL service connected", -1).length);
    }

    /** Plays the engine, polling GetXRSHOSInformation once XRS is bound, and runs the main looper, until what reached
     *  the engine satisfies done or the time is up; tells whether it did. */
    private boolean engineUntil(Predicate<String> done, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Polling before the bind would have no service to ask.
            if (journal.indexOf("XRS AIDL service connected") >= 0) {
                call(odyssey.get(), "GetXRSHOSInformation");
            }
            if (done.test(journal.append(received()).toString())) {
                return true;
            }
        }
        return false;
    }

    /** Closes the app (which closes the XRS connection) and ends its AIDL task, waking it from a nack's back-off. */
    private void stop() throws Exception {
        odyssey.pause().stop().destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The AIDL task is found by its thread name. The interrupt cuts short a nack's 60 s
            // back-off, and the join waits at most 10 s.
            if (thread.getName().equals("ADT_AIDLTask")) {
                thread.interrupt();
                thread.join(10000);
            }
        }
        Thread.sleep(200); // the response executor's last task
        journal.append(received());
    }
}
