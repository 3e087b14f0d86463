package io.intino.alexandria.ui.services.auth.exceptions;

/** Stand-in for the Alexandria UI framework's exception of this name. */
public class CouldNotInvalidateAccessToken extends Exception {
    public CouldNotInvalidateAccessToken(Throwable cause) {
        super(cause);
    }
}
