package com.dorderix.otnav;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.*;

/** Job 9: the engine's HTTP calls against a server on 127.0.0.1 that answers "method:X-Key:body", or 404 on /missing. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    private HttpServer server;
    private volatile String receivedType;
    private volatile byte[] receivedBody;
    private Odyssey odyssey;
    private String url;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            receivedType = exchange.getRequestHeaders().getFirst("Content-Type");
            receivedBody = exchange.getRequestBody().readAllBytes();
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            byte[] answer = (exchange.getRequestMethod() + ":" + exchange.getRequestHeaders().getFirst("X-Key") + ":"
                    + new String(receivedBody, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(missing ? 404 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        odyssey = StartApp.startOdyssey(null).get();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void getAndPostGiveCodeAndBodyOrWriteTheFile() throws Exception {
        File file = new File(odyssey.getFilesDir(), "answer.txt");
        assertEquals("200&GET:k1:\n", odyssey.GetHTTPS(url + "/a", "X-Key", "k1", "", "", "", "", "text/plain", "FALSE", "", 2000));
        assertEquals("200&", odyssey.GetHTTPS(url + "/a", "X-Key", "k2", "", "", "", "", "text/plain", "TRUE", file.getPath(), 2000));
        assertEquals("GET:k2:", read(file));
        assertEquals("200&GET:k3:", new String(odyssey.GetHTTPSAsBytes(url + "/a", "", "", "", "", "X-Key", "k3", "text/plain", 2000)));
        assertEquals("200&POST:k4:data\n", odyssey.PostHTTPS("data", url + "/a", "", "", "X-Key", "k4", "", "", "text/plain", "FALSE", "", 2000));
        assertEquals("text/plain", receivedType);
        assertEquals("200&", odyssey.PostHTTPS("data", url + "/a", "X-Key", "k5", "", "", "", "", "text/plain", "TRUE", file.getPath(), 2000));
        assertEquals("POST:k5:data", read(file));
        assertEquals("200&POST:k6:data", new String(odyssey.PostHTTPSAsBytes("data", url + "/a", "X-Key", "k6", "", "", "", "", "text/plain", 2000)));
        assertEquals("", odyssey.DownloadFileFromInternet("text/*", url + "/a", file.getPath(), 2000, 2000));
        assertEquals("GET:null:", read(file));
    }

    @Test
    public void uploadSendsWellFormedMultipart() throws Exception {
        File file = new File(odyssey.getFilesDir(), "trip.bin");
        Files.write(file.toPath(), new byte[]{'a', 0, 'b', '\r', '\n'});
        HTTPParameter[] parameters = {new HTTPParameter("driver", "D1"),
                new HTTPParameter("trip", file.getPath(), true, "application/octet-stream")};
        String response = odyssey.PostHTTPsUploadFile(url + "/up", new HTTPHeader[]{new HTTPHeader("X-Key", "k7")},
                parameters, true, odyssey.getFilesDir().getPath(), "42");
        String body = "--AaB03x\r\nContent-Disposition: form-data; name=\"driver\"\r\n\r\nD1\r\n"
                + "--AaB03x\r\nContent-Disposition: form-data; name=\"trip\"; filename=\"trip.bin\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\na\u0000b\r\n\r\n--AaB03x--\r\n";
        assertEquals("multipart/form-data; boundary=AaB03x", receivedType);
        assertEquals(body, new String(receivedBody, StandardCharsets.ISO_8859_1));
        assertTrue(response.startsWith("200&POST:k7:--AaB03x\n"));
        assertEquals(body, read(new File(odyssey.getFilesDir(), "42_Request.bin")));
        assertEquals(response, read(new File(odyssey.getFilesDir(), "42_Response.txt")));
    }

    @Test
    public void failuresGiveTheCodeAndLeaveNoFile() throws Exception {
        File file = new File(odyssey.getFilesDir(), "partial.txt");
        Files.write(file.toPath(), new byte[]{'p'});
        assertEquals("Invalid response code:404", odyssey.DownloadFileFromInternet("text/*", url + "/missing", file.getPath(), 2000, 2000));
        assertFalse(file.exists());
        assertEquals("404&", odyssey.GetHTTPS(url + "/missing", "", "", "", "", "", "", "text/plain", "TRUE", file.getPath(), 2000));
        assertEquals("404&", odyssey.PostHTTPS("data", url + "/missing", "", "", "", "", "", "", "text/plain", "TRUE", file.getPath(), 2000));
        assertFalse(file.exists());
        server.createContext("/drop", exchange -> { // the connection drops in the middle of the body
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write('p');
            exchange.getResponseBody().flush();
            throw new IOException("dropped");
        });
        Files.write(file.toPath(), new byte[]{'p'});
        assertTrue(odyssey.DownloadFileFromInternet("text/*", url + "/drop", file.getPath(), 2000, 2000).startsWith("Caugth exception"));
        assertFalse(file.exists());
        assertEquals("200&Premature EOF", odyssey.GetHTTPS(url + "/drop", "", "", "", "", "", "", "text/plain", "TRUE", file.getPath(), 2000));
        server.stop(0);
        Files.write(file.toPath(), new byte[]{'p'});
        assertTrue(odyssey.DownloadFileFromInternet("text/*", url + "/a", file.getPath(), 2000, 2000).startsWith("Caugth exception"));
        assertFalse(file.exists());
        assertTrue(odyssey.GetHTTPS(url + "/a", "", "", "", "", "", "", "text/plain", "FALSE", "", 2000).startsWith("-1&"));
    }
}
