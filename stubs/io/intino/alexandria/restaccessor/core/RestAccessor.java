package io.intino.alexandria.restaccessor.core;

import io.intino.alexandria.restaccessor.exceptions.RestfulFailure;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Stand-in for Alexandria's REST accessor: plain HTTP requests over HttpURLConnection. */
public class RestAccessor implements io.intino.alexandria.restaccessor.RestAccessor {
    @Override
    public Response get(URL url, String path) throws RestfulFailure {
        return request("GET", url, path);
    }

    @Override
    public Response post(URL url, String path) throws RestfulFailure {
        return request("POST", url, path);
    }

    private Response request(String method, URL url, String path) throws RestfulFailure {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
            connection.setRequestMethod(method);
            int status = connection.getResponseCode();
            if (status / 100 != 2) throw new RestfulFailure(method + " " + url + path + ": " + status);
            String content = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return () -> content;
        } catch (IOException e) {
            throw new RestfulFailure(method + " " + url + path + ": " + e);
        }
    }
}
