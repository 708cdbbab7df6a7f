// Stand-in for a client's callback server (the web service a callback URL names): it answers HEAD and GET
// on "?wsdl" with 200, which is what CallbackSender.testCallbackServer checks to see the server up.
package com.assaabloy.shared.dsr.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CallbackEndpointStub {

    private static final Logger LOGGER = LogManager.getLogger(CallbackEndpointStub.class);

    private static final String WSDL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" name=\"CallbackService\"/>";

    private final int port;
    private final AtomicInteger wsdlRequests = new AtomicInteger();
    private HttpServer server;

    public CallbackEndpointStub(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        new CallbackEndpointStub(args.length > 0 ? Integer.parseInt(args[0]) : 18080).start();
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        LOGGER.info("Callback endpoint stand-in listening on " + getUrl());
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The callback URL to register. */
    public String getUrl() {
        return "http://localhost:" + (server != null ? server.getAddress().getPort() : port) + "/callback";
    }

    /** How many HEAD / GET requests on "?wsdl" were answered. */
    public int getWsdlRequests() {
        return wsdlRequests.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String query = exchange.getRequestURI().getQuery();
            boolean wsdl = query != null && query.toLowerCase().startsWith("wsdl");
            if (!wsdl || !("HEAD".equals(method) || "GET".equals(method))) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            wsdlRequests.incrementAndGet();
            byte[] body = WSDL.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
            if ("HEAD".equals(method)) {
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }
}
