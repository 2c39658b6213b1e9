/*
 * Runs the JDK's HttpServer on a free loopback port and answers each registered path with a fixed
 * reply. Tests open it in try-with-resources so that close stops it.
 */
package com.beldatec.suara.hobby;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** A small HTTP server on 127.0.0.1 for the tests: each path answers with a fixed body */
final class TestHttpServer implements AutoCloseable {
    private final HttpServer server;

    TestHttpServer() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back; a backlog of 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool serves requests on its own threads, so concurrent requests do not wait for
        // each other.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    /** Serves body at path with the given content type and HTTP status */
    TestHttpServer serve(String path, String contentType, int status, byte[] body) {
        return handle(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The body length is sent as the fixed content length, so the whole array must be
            // written before the stream is closed.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    TestHttpServer handle(String path, HttpHandler handler) {
        // Contexts match by path prefix, so /7.html also answers longer paths under it, and
        // registering the same path twice throws.
        server.createContext(path, handler);
        return this;
    }

    TestHttpServer serve(String path, String contentType, String body) {
        // getBytes uses the platform default charset, which is enough for the ASCII bodies used
        // here.
        return serve(path, contentType, 200, body.getBytes());
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }
}
