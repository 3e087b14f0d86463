package io.intino.alexandria.ui.services.auth;

import java.net.URI;

/** Stand-in for the Alexandria UI framework's FederationInfo. */
public class FederationInfo {
    private URI pushServerUri;

    public URI pushServerUri() {
        return pushServerUri;
    }
}
