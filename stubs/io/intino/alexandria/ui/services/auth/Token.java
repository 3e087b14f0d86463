package io.intino.alexandria.ui.services.auth;

/** Stand-in for the Alexandria UI framework's Token. */
public interface Token {
    String id();
}
