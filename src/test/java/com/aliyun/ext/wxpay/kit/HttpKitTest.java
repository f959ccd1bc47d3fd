/*
 * Starts an echo server on a free local port that answers with the request method, a space and the
 * request body. It then checks that the shared delegate returns exactly that body for GET and
 * POST.
 */
package com.aliyun.ext.wxpay.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HttpKitTest {

    @Test
    void delegateReturnsServerBody() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = (ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/pay";
            assertEquals("GET ", HttpKit.getDelegate().get(url));
            // The non-ASCII body checks that the text is sent and read back as UTF-8.
            assertEquals("POST <xml>支付</xml>", HttpKit.getDelegate().post(url, "<xml>支付</xml>"));
        } finally {
            // stop(0) closes the server at once, even when an assertion has failed.
            server.stop(0);
        }
    }
}
