package stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.xata.ignition.communicator.IIPCCommunicator;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the XRS Mobile app's (com.xata.ignition) IPC service, which can't be had here: an IIPCCommunicator
 * that answers commands in XRS's own "key=value;…" form from the driver state it holds. While no driver is logged
 * in, every command gets "resp=nack;text=No driver login"; once a driver has logged in (logIn, as the driver does on
 * XRS), "cmd=hosstatus" gives the duty status and "cmd=drivetimeleft" the minutes left of the 11-hour driving limit
 * since the driver started driving; any other command gets "resp=nack;text=Unknown command".
 */
public class XrsMobile extends IIPCCommunicator.Stub {

    public static final String PACKAGE = "com.xata.ignition";
    public static final String ACTION = PACKAGE + ".communicator.getData";
    private static final long DRIVING_LIMIT_MINUTES = 11 * 60;

    private String dutyStatus;
    private long drivingSinceMillis;

    /** The driver logs in on XRS with a duty status, having started driving at that time (System.currentTimeMillis). */
    public synchronized void logIn(String status, long drivingSince) {
        dutyStatus = status;
        drivingSinceMillis = drivingSince;
    }

    @Override
    public synchronized String sendCommandToServer(String command) {
        if (dutyStatus == null) {
            return "resp=nack;text=No driver login";
        }
        String cmd = "";
        for (String part : command.split(";")) {
            if (part.startsWith("cmd=")) {
                cmd = part.substring(4).trim();
            }
        }
        if (cmd.equals("hosstatus")) {
            return "resp=ack;status=" + dutyStatus;
        }
        if (cmd.equals("drivetimeleft")) {
            long driven = (System.currentTimeMillis() - drivingSinceMillis) / 60000;
            return "resp=ack;timetoviolation=" + Math.max(0, DRIVING_LIMIT_MINUTES - driven);
        }
        return "resp=nack;text=Unknown command";
    }

    /** Installs XRS Mobile on the device that Robolectric plays and binds this service to XRS's intent, as Android would. */
    public XrsMobile install(Application application) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        shadowOf(application.getPackageManager()).installPackage(info);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION).setPackage(PACKAGE),
                new ComponentName(PACKAGE, PACKAGE + ".communicator.IPCService"), this);
        return this;
    }
}
