package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the device-activation (licence) server that decides whether a device may run the app, which can't be
 * had here. It knows no device and always refuses: authentication (GetRequestHTTPSAuthenticationBYOD) and activation
 * (GetRequestHTTPSActivationBYOD) answer Code 911, device information (GetDeviceActivationInfo) answers 404 "Device
 * does not exist.". It has no way to answer that a device is active or enabled. It listens on 127.0.0.1 on a free
 * port; the engine's base URLs point at url(path), to which the app appends "api_key=…".
 */
public final class ActivationServer {
    public static final String AUTHENTICATION = "/authentication";
    public static final String ACTIVATION = "/activation";
    public static final String DEVICE_INFO = "/deviceinfo";

    private final HttpServer server;

    private ActivationServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the stand-in on 127.0.0.1, port 0 (a free one). */
    public static ActivationServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String deviceNotFound = "{\"Code\":911,\"Message\":\"Device not found.\"}";
        server.createContext(AUTHENTICATION, exchange -> refuse(exchange, 200, deviceNotFound));
        server.createContext(ACTIVATION, exchange -> refuse(exchange, 200, deviceNotFound));
        server.createContext(DEVICE_INFO,
                exchange -> refuse(exchange, 404, "{\"errors\":[{\"Message\":\"Device does not exist.\"}]}"));
        server.start();
        return new ActivationServer(server);
    }

    private static void refuse(HttpExchange exchange, int code, String body) throws IOException {
        exchange.getRequestBody().readAllBytes();
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL of one of the paths above, as the engine passes it (the app appends the query). */
    public String url(String path) {
        return "http://127.0.0.1:" + port() + path + "?";
    }

    public void stop() {
        server.stop(0);
    }
}
