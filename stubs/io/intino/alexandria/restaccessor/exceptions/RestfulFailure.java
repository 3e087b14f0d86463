package io.intino.alexandria.restaccessor.exceptions;

/** Stand-in for Alexandria's REST accessor failure. */
public class RestfulFailure extends Exception {
    public RestfulFailure(String message) {
        super(message);
    }
}
