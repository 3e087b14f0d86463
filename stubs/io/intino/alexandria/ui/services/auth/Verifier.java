package io.intino.alexandria.ui.services.auth;

/** Stand-in for the Alexandria UI framework's Verifier. */
public interface Verifier {
    String value();
}
