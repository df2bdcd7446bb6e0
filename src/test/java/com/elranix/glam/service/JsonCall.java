package com.elranix.glam.service;

import com.elranix.test.TestServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Plain HTTP calls with JSON bodies to the test web service ({@link TestServer}), authenticated
 * with HTTP Basic (password = user name) when a user is given.
 */
public final class JsonCall {

    private JsonCall() {
    }

    private static HttpURLConnection open(String method, String path, String user, Object body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.start() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Accept", "application/json");
        if (user != null) {
            c.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            new ObjectMapper().writeValue(c.getOutputStream(), body);
        } else if (!method.equals("GET") && !method.equals("DELETE")) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().close();
        }
        return c;
    }

    /** The JSON answer of a call that must answer HTTP 200. */
    public static Map<?, ?> call(String method, String path, String user, Object body) throws Exception {
        HttpURLConnection c = open(method, path, user, body);
        int status = c.getResponseCode();
        if (status != 200) {
            throw new AssertionError(method + " " + path + " answered HTTP " + status);
        }
        try (InputStream in = c.getInputStream()) {
            return new ObjectMapper().readValue(in, Map.class);
        }
    }

    /** The HTTP status of a call. */
    public static int status(String method, String path, String user, Object body) throws Exception {
        return open(method, path, user, body).getResponseCode();
    }

    /** The "result" of a JSON answer. */
    @SuppressWarnings("unchecked")
    public static <T> T result(Map<?, ?> answer) {
        return (T) answer.get("result");
    }
}
