/*
 * Runs end-to-end tests against a real server. Each call starts a fresh server on a free port,
 * sends the query and an optional body, reads the reply and stops the server. It also asserts that
 * every reply is JSON. The tests cover binding from the query and from the body, error replies for
 * a blank name and an inverted range, and a validation-group check that runs without a server.
 */
package org.v2u.toy;

import static org.junit.Assert.assertEquals;

import jakarta.validation.Validation;

import java.net.URL;

import org.junit.Test;

public class ExchangeTest {
    private static final String JSON = "{\"name\":\"a b\",\"from\":1,\"to\":2}";

    interface Strict {
    }

    private static String call(String query, String body) throws Exception {
        var server = Example.start(0);
        var connection = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/?" + query).openConnection();
        // setDoOutput makes HttpURLConnection send a POST, which selects body binding in the
        // handler.
        if (!body.isEmpty()) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes());
        }
        // Reading the input stream sends the request and waits for the reply.
        var answer = new String(connection.getInputStream().readAllBytes());
        server.stop(0);
        assertEquals("application/json", connection.getContentType());
        return answer;
    }

    @Test
    public void paramsBindToTheBean() throws Exception {
        // "+" decodes to a space, so the echoed name is "a b".
        assertEquals(JSON, call("name=a+b&from=1&to=2", ""));
    }

    @Test
    public void bodyBindsToTheBean() throws Exception {
        assertEquals(JSON, call("", JSON));
    }

    @Test
    public void checksFollowConstraintsGroupsAndValidate() throws Exception {
        assertEquals("{\"error\":\"name must not be blank\"}", call("from=1", ""));
        // With to unset it stays 0, so from=3 exceeds it and the range check fails.
        assertEquals("{\"error\":\"from must not be greater than to\"}", call("name=a&from=3", ""));
        // Strict has no constraint, so the blank name passes
        new Exchange(null, Validation.buildDefaultValidatorFactory().getValidator())
                .check(new Example.Range(), Example.Range.class, Strict.class);
    }
}
