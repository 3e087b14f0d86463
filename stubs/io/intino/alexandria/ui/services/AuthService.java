package io.intino.alexandria.ui.services;

import io.intino.alexandria.ui.services.auth.FederationInfo;
import io.intino.alexandria.ui.services.auth.Space;
import io.intino.alexandria.ui.services.auth.Token;
import io.intino.alexandria.ui.services.auth.UserInfo;
import io.intino.alexandria.ui.services.auth.Verifier;
import io.intino.alexandria.ui.services.auth.exceptions.CouldNotInvalidateAccessToken;
import io.intino.alexandria.ui.services.auth.exceptions.CouldNotLogout;
import io.intino.alexandria.ui.services.auth.exceptions.CouldNotObtainAccessToken;
import io.intino.alexandria.ui.services.auth.exceptions.CouldNotObtainAuthorizationUrl;
import io.intino.alexandria.ui.services.auth.exceptions.CouldNotObtainInfo;
import io.intino.alexandria.ui.services.auth.exceptions.CouldNotObtainRequestToken;
import io.intino.alexandria.ui.services.auth.exceptions.SpaceAuthCallbackUrlIsNull;

import java.net.URL;

/** Stand-in for the Alexandria UI framework's AuthService, the type its host calls. */
public interface AuthService {
    URL url();

    Space space();

    Authentication authenticate() throws SpaceAuthCallbackUrlIsNull;

    boolean valid(Token token);

    FederationInfo info(Token token) throws CouldNotObtainInfo;

    UserInfo me(Token token) throws CouldNotObtainInfo;

    void logout(Token token) throws CouldNotLogout;

    void addPushListener(Token token, FederationNotificationListener listener) throws CouldNotObtainInfo;

    interface Authentication {
        Token requestToken() throws CouldNotObtainRequestToken;

        URL authenticationUrl(Token requestToken) throws CouldNotObtainAuthorizationUrl;

        Token accessToken();

        Token accessToken(Verifier verifier) throws CouldNotObtainAccessToken;

        void invalidate() throws CouldNotInvalidateAccessToken;
    }

    interface FederationNotificationListener {
        void userLoggedOut(UserInfo info);

        void userAdded(UserInfo info);
    }
}
