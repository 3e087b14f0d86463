package io.intino.alexandria.ui.services.auth;

import java.net.URL;

/** Stand-in for the Alexandria UI framework's Space: the application that signs its users in. */
public class Space {
    private final String name;
    private final String secret;
    private final URL authCallbackUrl;

    public Space(String name, String secret, URL authCallbackUrl) {
        this.name = name;
        this.secret = secret;
        this.authCallbackUrl = authCallbackUrl;
    }

    public String name() {
        return name;
    }

    public String secret() {
        return secret;
    }

    public URL authCallbackUrl() {
        return authCallbackUrl;
    }
}
