/*
 * Runs a local HTTP server whose single handler binds a Range from the request and echoes it as
 * JSON. POST requests bind from the body and all other methods from the query string. Binding and
 * checking are delegated to Exchange, built with a Bean Validation validator. Only
 * IllegalArgumentException is turned into an {"error": message} reply; other exceptions escape the
 * handler.
 */
package org.v2u.toy;

import com.sun.net.httpserver.HttpServer;

import jakarta.validation.Validation;
import jakarta.validation.constraints.NotBlank;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

public class Example {
    public static class Range {
        @NotBlank(message = "name must not be blank")
        public String name;
        public int from;
        public int to;

        public void validate() {
            // Covers the cross-field rule that the @NotBlank annotation cannot express.
            if (from > to) {
                throw new IllegalStateException("from must not be greater than to");
            }
        }
    }

    public static HttpServer start(int port) throws IOException {
        var validator = Validation.buildDefaultValidatorFactory().getValidator();
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The "/" context matches every path, so all requests reach this handler.
        server.createContext("/", inner -> {
            var exchange = new Exchange(inner, validator);
            try {
                exchange.json("POST".equals(inner.getRequestMethod())
                        ? exchange.checkedBody(Range.class) : exchange.checkedParam(Range.class));
            } catch (IllegalArgumentException e) {
                exchange.json(Map.of("error", e.getMessage()));
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(8080);
    }
}
