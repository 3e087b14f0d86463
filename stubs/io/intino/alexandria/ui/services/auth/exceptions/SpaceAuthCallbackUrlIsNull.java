package io.intino.alexandria.ui.services.auth.exceptions;

/** Stand-in for the Alexandria UI framework's exception of this name. */
public class SpaceAuthCallbackUrlIsNull extends Exception {
}
