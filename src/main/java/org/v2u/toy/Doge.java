/*
 * Wraps a JDK HttpExchange with small request and response helpers: reading query parameters as a
 * decoded map, reading the body as UTF-8 text, setting the content type and sending a 200 reply
 * that closes the exchange. Subclasses supply json, which is expected to serialize its argument
 * and reply through contentType and result. contentType must be called before result, because
 * headers are sent at the start of result.
 */
package org.v2u.toy;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Doge {
    public abstract static class BaseExchange {
        private final HttpExchange inner;

        public BaseExchange(HttpExchange inner) {
            this.inner = inner;
        }

        public abstract void json(Object data);

        public void contentType(String type) {
            inner.getResponseHeaders().set("Content-Type", type);
        }

        public void result(byte[] bytes) {
            // try-with-resources closes the exchange after the write, so each exchange can send
            // only one reply; a length of 0 tells HttpExchange to use chunked encoding.
            try (inner) {
                inner.sendResponseHeaders(200, bytes.length);
                inner.getResponseBody().write(bytes);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public Map<String, String> params() {
            Map<String, String> params = new HashMap<>();
            String query = inner.getRequestURI().getRawQuery();
            // The raw query is split before decoding so that encoded "&" or "=" inside a value
            // stay intact; for example, "name=a+b&from=1" gives name="a b" and from="1".
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                // A pair without "=" maps to an empty string, and a repeated key keeps its last
                // value.
                params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
            return params;
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        public String body() {
            try {
                // Reads the stream to its end, so a second call returns an empty string.
                return new String(inner.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
