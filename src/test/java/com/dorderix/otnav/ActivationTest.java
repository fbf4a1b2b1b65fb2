/*
 * Calls the three licence requests (authentication, activation, device info) against local servers
 * that never grant access, and checks the string each one returns. Authentication returns the bare
 * error name or "". Activation and device info prefix the error name with '&', so they can return
 * "&USER_NOT_FOUND", "&OTHER" or "". The activity is started before each test and shared by both
 * tests.
 */
package com.dorderix.otnav;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

import stubs.ActivationServer;

import static org.junit.Assert.assertEquals;

/** Job 10: device authentication and activation against the licence server stand-in, which always refuses. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    /**
     * A fresh activity is created by start() before each test.
     */
    private Odyssey odyssey;

    @Before
    public void start() {
        odyssey = StartApp.startOdyssey(null).get();
    }

    @Test
    public void standInRefusesEachCall() throws Exception {
        ActivationServer server = ActivationServer.start();
        try {
            // Only the authentication call returns the error name without the '&' prefix.
            assertEquals("USER_NOT_FOUND", odyssey.GetRequestHTTPSAuthenticationBYOD("D1", "key",
                    server.url(ActivationServer.AUTHENTICATION)));
            assertEquals("&USER_NOT_FOUND", odyssey.GetRequestHTTPSActivationBYOD("D1", "123456", "key", "Bearer t",
                    "com.dorderix.otnav", server.url(ActivationServer.ACTIVATION)));
            assertEquals("&USER_NOT_FOUND", odyssey.GetDeviceActivationInfo("key", "D1", "Bearer t",
                    server.url(ActivationServer.DEVICE_INFO), 2000, 2000));
        } finally {
            server.stop();
        }
    }

    /** The test's own server refuses otherwise: /fail answers 500, /text no JSON, /created 201 (an accepted code). */
    @Test
    public void otherRefusalsGiveNoPass() throws Exception {
        // Port 0 lets the system choose a free port, which the url line reads back afterwards.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read to the end before the reply is sent, so the client's write
            // always completes.
            exchange.getRequestBody().readAllBytes();
            byte[] answer = "Service unavailable".getBytes();
            // Only /fail gets 500. Every other path, /text included, gets 200 with a body that is
            // not JSON.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        // This context has the longer prefix, so it takes /created away from the "/" handler.
        server.createContext("/created", exchange -> {
            byte[] answer = "{\"errors\":[{\"Message\":\"Device does not exist.\"}]}".getBytes();
            exchange.sendResponseHeaders(201, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals("", odyssey.GetRequestHTTPSAuthenticationBYOD("D1", "key", url + "/fail?"));
            assertEquals("", odyssey.GetRequestHTTPSAuthenticationBYOD("D1", "key", url + "/text?"));
            assertEquals("", odyssey.GetRequestHTTPSActivationBYOD("D1", "1", "key", "Bearer t", "p", url + "/fail?"));
            // The same non-JSON 200 reply gives "" for authentication but "&OTHER" for activation.
            assertEquals("&OTHER", odyssey.GetRequestHTTPSActivationBYOD("D1", "1", "key", "Bearer t", "p", url + "/text?"));
            assertEquals("", odyssey.GetDeviceActivationInfo("key", "D1", "Bearer t", url + "/fail?", 2000, 2000));
            assertEquals("", odyssey.GetDeviceActivationInfo("key", "D1", "Bearer t", url + "/text?", 2000, 2000));
            // An accepted 201 whose JSON reports "Device does not exist." maps to
            // "&USER_NOT_FOUND".
            assertEquals("&USER_NOT_FOUND", odyssey.GetDeviceActivationInfo("key", "D1", "Bearer t", url + "/created?", 2000, 2000));
        } finally {
            // A delay of 0 closes the server at once, even when an assertion above has failed.
            server.stop(0);
        }
    }
}
