package io.intino.alexandria.restaccessor;

import io.intino.alexandria.restaccessor.exceptions.RestfulFailure;

import java.net.URL;

/** Stand-in for Alexandria's REST accessor. */
public interface RestAccessor {
    Response get(URL url, String path) throws RestfulFailure;

    Response post(URL url, String path) throws RestfulFailure;

    interface Response {
        String content();
    }
}
