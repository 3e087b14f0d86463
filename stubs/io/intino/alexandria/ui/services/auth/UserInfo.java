package io.intino.alexandria.ui.services.auth;

/** Stand-in for the Alexandria UI framework's UserInfo. */
public class UserInfo {
    private String username;

    public String username() {
        return username;
    }
}
