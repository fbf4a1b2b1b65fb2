package com.dorderix.otnav;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import static org.junit.Assert.*;

/** Job 4: route, geo and dispatch intents; Odyssey's intent thread waits 5 s before each. */
@RunWith(RobolectricTestRunner.class)
public class IntentTest {

    /**
     * A destination plus two waypoints, with tolls off and a weight. The launchedBy value is
     * appended by each test.
     */
    private static final String ROUTE = "omni://route?geo&lat=44.66459&long=-111.10672&addressLine1=1%20Main%20St"
            + "&waypoint1=geo!44.7,-111.2&waypoint2=geo!44.8,-111.3&useTolls=false&weight=36000&launchedBy=";
    /**
     * The destination is stop1, followed by the waypoints in order. "%20" is decoded in the
     * address.
     */
    private static final String STOPS = " stops=3 | stop1: Latitude=\"44.66459\" Longitude=\"-111.10672\" AddressLine1=\"1 Main St\""
            + " | stop2: Latitude=\"44.7\" Longitude=\"-111.2\" | stop3: Latitude=\"44.8\" Longitude=\"-111.3\"\n";

    /** A route reaches the engine with its settings and stops; from XRS only what the Settings store lets it change. */
    @Test
    public void routeWithStopsAndSettings() throws Exception {
        // With both flags FALSE, the xrsmobile launch passes only LaunchedBy. The demo launch also
        // passes UseTolls and Weight.
        EngineCalls.setConfig("Settings", "Trips", "XRSCanModifyPathSettings", "FALSE");
        EngineCalls.setConfig("Settings", "Trips", "XRSCanModifyVehicleProfile", "FALSE");
        EngineCalls.received();
        ActivityController<Odyssey> odyssey = StartApp.startOdyssey(Uri.parse(ROUTE + "demo"));
        StartApp.waitForIntentThread();
        assertTrue(EngineCalls.received().contains("Adeona SendRouteAndTripSettingsData autoRoute=null settings:"
                + " LaunchedBy=\"demo\" UseTolls=\"false\" Weight=\"36000\"" + STOPS));

        // The second URI reaches the running activity as a new intent.
        odyssey.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(ROUTE + "xrsmobile")));
        StartApp.waitForIntentThread();
        assertTrue(EngineCalls.received().contains("Adeona SendRouteAndTripSettingsData autoRoute=null settings:"
                + " LaunchedBy=\"xrsmobile\"" + STOPS));
    }

    /** Cancel and geo points reach the engine in turn; a geo point that is not numeric is logged and skipped. */
    @Test
    public void cancelGeoAndBadGeo() throws Exception {
        EngineCalls.received();
        ActivityController<Odyssey> odyssey = StartApp.startOdyssey(Uri.parse("omni://route?actions&routeAction=cancel"));
        StartApp.waitForIntentThread();
        // A cancel action with no route id sends an empty routeId and manualArrivePrompt=true.
        assertTrue(EngineCalls.received().contains("Adeona CancelRouteByThirdPartyApp routeId=\"\" manualArrivePrompt=true\n"));

        odyssey.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:44.66459,-111.10672?z=15")));
        StartApp.waitForIntentThread();
        // Coordinates reach the engine with seven decimals; a missing name gives "".
        assertTrue(EngineCalls.received().contains("Adeona SendGeo latitude=44.6645900 longitude=-111.1067200 navigate=false name=\"\"\n"));

        // the last trip arrives while the next geo point waits: the geo point still reaches the engine
        odyssey.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:44.7,-111.2")));
        // The arrival broadcast is sent before the wait, so it lands while the geo point is still
        // queued.
        odyssey.get().sendBroadcastArrivedAtDestination(1, 0, "", "", "", new String[0]);
        StartApp.waitForIntentThread();
        assertTrue(EngineCalls.received().contains("Adeona SendGeo latitude=44.7000000 longitude=-111.2000000 navigate=false"));

        odyssey.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:north,west")));
        StartApp.waitForIntentThread();
        String badGeo = EngineCalls.received();
        // The bad point is only logged. No SendGeo line follows it.
        assertTrue(badGeo.contains("GeoPointInfo does not contain a numeric latitude and longitude."));
        assertFalse(badGeo.contains("Adeona SendGeo"));
    }

    /** The dispatch link downloads its file (from a 127.0.0.1 server here) into Navi/Data/DispatchTrips. */
    @Test
    public void dispatchDownloadsTheFile() throws Exception {
        // The server binds to loopback on a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "<trip/>".getBytes();
            // Only the exact path /trips/trip.xml returns 200; any other path returns 404.
            exchange.sendResponseHeaders(exchange.getRequestURI().toString().equals("/trips/trip.xml") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The host, port and path form the download address. The "dispatch" query marks the
            // link as a dispatch.
            StartApp.startOdyssey(Uri.parse("omni://127.0.0.1:" + server.getAddress().getPort() + "/trips/trip.xml?dispatch"));
            StartApp.waitForIntentThread();
        } finally {
            // The server is stopped even when the start or the wait fails.
            server.stop(0);
        }
        // The file is named after the last segment of the path.
        File trip = new File(Environment.getExternalStorageDirectory(), "Navi/Data/DispatchTrips/trip.xml");
        assertEquals("<trip/>", new String(Files.readAllBytes(trip.toPath())));
    }
}
