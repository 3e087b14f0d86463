/*
 * Authenticates users of one Space against a single federation server and relays that server's
 * push notifications. authenticate() returns a stateful object for the OAuth 1.0a flow; callers
 * must go through requestToken(), then authenticationUrl(), then accessToken(verifier). Each
 * Scribe call goes through endpoints built by apiOf from the federation URL. The token-based REST
 * calls (valid, info, me, logout, invalidate) put the token id into the resource path and share
 * one RestAccessor. The first addPushListener call fetches FederationInfo to learn the push server
 * URI and opens a WebSocket client; incoming JSON messages are parsed and dispatched to every
 * registered listener.
 */
package britero.proxy.konos.core;

import britero.proxy.core.KonosPushClient;
import britero.proxy.konos.adapters.response.FederationInfoResponseAdapter;
import britero.proxy.konos.adapters.response.UserInfoResponseAdapter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.intino.alexandria.restaccessor.RestAccessor;
import io.intino.alexandria.restaccessor.exceptions.RestfulFailure;
import io.intino.alexandria.ui.services.AuthService;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.Api;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.oauth.OAuthService;

/**
 * AuthService backed by a single federation at briteroUrl. OAuth 1.0a runs through Scribe, REST
 * calls go to /api, and push notifications come over a WebSocket.
 */
public class BriteroKonosAccessor implements AuthService {
    private final Space space;
    private final URL briteroUrl;
    /**
     * Filled lazily by addPushListener; an entry is added only after info() and client creation
     * succeed.
     */
    private Map<URL, KonosPushClient> pushClientMap = new HashMap<>();
    /**
     * Shared by every REST call, including invalidate() on the Authentication objects.
     */
    private RestAccessor api;

    public BriteroKonosAccessor(Space space, URL briteroUrl) {
        this.space = space;
        this.briteroUrl = briteroUrl;
        this.api = new io.intino.alexandria.restaccessor.core.RestAccessor();
    }

    @Override
    public URL url() {
        return briteroUrl;
    }

    @Override
    public Space space() {
        return space;
    }

    @Override
    public Authentication authenticate() throws SpaceAuthCallbackUrlIsNull {
        return new Authentication() {
            // Built while authenticate() constructs this object, so a Space without a callback URL
            // fails here with SpaceAuthCallbackUrlIsNull, before any token request.
            private OAuthService scribeService = serviceOf(briteroUrl, space);
            // Both tokens belong to this Authentication instance only; each authenticate() call
            // starts with a fresh, empty pair.
            private Token requestToken;
            private Token accessToken;

            @Override
            public Token requestToken() throws CouldNotObtainRequestToken {
                try {
                    requestToken = tokenFrom(Optional.of(scribeService.getRequestToken()));
                } catch (Exception e) {
                    throw new CouldNotObtainRequestToken(e);
                }
                // Clearing the access token starts a new flow, so accessToken() returns null until
                // accessToken(verifier) succeeds for this request token.
                accessToken = null;
                return requestToken;
            }

            @Override
            public URL authenticationUrl(Token _requestToken) throws CouldNotObtainAuthorizationUrl {
                // Compares references, not ids: only the exact object returned by the latest
                // requestToken() passes; an equal-id copy gets null.
                if(requestToken != _requestToken) return null;
                try {
                    // The token goes back to Scribe with only its id, and apiOf turns it into the
                    // authorization URL, e.g. id abc gives <federation>/authentication/abc.
                    return new URL(scribeService.getAuthorizationUrl(token(Optional.of(_requestToken))));
                } catch (Exception e) {
                    throw new CouldNotObtainAuthorizationUrl(e);
                }
            }

            @Override
            public Token accessToken() {
                return accessToken;
            }

            @Override
            public Token accessToken(Verifier verifier) throws CouldNotObtainAccessToken {
                // Without a prior requestToken() this returns null instead of throwing.
                if (requestToken == null) return null;
                try {
                    // Exchanges the request token and the user's verifier at the access token
                    // endpoint.
                    org.scribe.model.Token token = scribeService.getAccessToken(token(Optional.of(requestToken)), verifier(verifier));
                    this.accessToken = tokenFrom(Optional.of(token));
                } catch (Exception e) {
                    throw new CouldNotObtainAccessToken(e);
                }
                return accessToken;
            }

            @Override
            public void invalidate() throws CouldNotInvalidateAccessToken {
                try {
                    // Called before an access token exists, accessToken is null; the resulting
                    // exception is wrapped as CouldNotInvalidateAccessToken.
                    api.post(briteroUrl, String.format("/api/invalidate/%s", accessToken.id()));
                } catch (Exception e) {
                    throw new CouldNotInvalidateAccessToken(e);
                }

            }

        };
    }

    @Override
    public boolean valid(Token accessToken) {
        try {
            // Any failure, including a null token or an unreachable server, reports the token as
            // invalid rather than throwing.
            return getAndCheck(briteroUrl, String.format("/api/valid/%s", accessToken.id()));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public FederationInfo info(Token accessToken) throws CouldNotObtainInfo {
        try {
            // The server answers with the federation description that the adapter converts;
            // addPushListener relies on it for the push server URI.
            RestAccessor.Response response = api.get(briteroUrl, String.format("/api/info/%s", accessToken.id()));
            return new FederationInfoResponseAdapter().adapt(response.content());
        } catch (Exception e) {
            throw new CouldNotObtainInfo(e);
        }

    }

    @Override
    public UserInfo me(Token accessToken) throws CouldNotObtainInfo {
        try {
            // Only RestfulFailure is wrapped here, so a runtime exception from a null token or
            // from the adapter reaches the caller unwrapped, unlike info().
            RestAccessor.Response response = api.get(briteroUrl, String.format("/api/me/%s", accessToken.id()));
            return new UserInfoResponseAdapter().adapt(response.content());
        } catch (RestfulFailure e) {
            throw new CouldNotObtainInfo(e);
        }

    }

    @Override
    public void logout(Token accessToken) throws CouldNotLogout {
        try {
            api.post(briteroUrl, String.format("/api/logout/%s", accessToken.id()));
        } catch (Exception e) {
            throw new CouldNotLogout(e);
        }
    }

    @Override
    public void addPushListener(Token token, FederationNotificationListener listener) throws CouldNotObtainInfo {
        // The map is keyed by briteroUrl, which never changes for this accessor, so it holds at
        // most one client. Only the first caller's token is used to fetch the push server info;
        // later listeners share that client.
        if(!pushClientMap.containsKey(briteroUrl)) {
            // If info() throws, nothing is stored and the next call retries with its own token.
            FederationInfo info = info(token);
            pushClientMap.put(briteroUrl, createNotificationClient(info));
        }
        KonosPushClient pushClient = pushClientMap.get(briteroUrl);
        pushClient.addListener(listener);
    }

    private KonosPushClient createNotificationClient(FederationInfo info) {
        return new BriteroPushClient(info);
    }

    /**
     * The returned Token reads its id from the wrapped Scribe token on every call.
     */
    private Token tokenFrom(Optional<org.scribe.model.Token> token) {
        if(!token.isPresent())  return null;
        return new Token() {
            @Override
            public String id() {
                return token.get().getToken();
            }
        };
    }

    private org.scribe.model.Token token(Optional<Token> token) {
        if(!token.isPresent())  return null;
        // Only the id crosses over; the Token interface carries no secret, so none is supplied.
        return new org.scribe.model.Token(token.get().id(), "");
    }

    private org.scribe.model.Verifier verifier(Verifier verifier) {
        return new org.scribe.model.Verifier(verifier.value());
    }

    private OAuthService serviceOf(URL federation, Space space) throws SpaceAuthCallbackUrlIsNull {
        // The space name serves as the OAuth consumer key and the space secret as the consumer
        // secret.
        ServiceBuilder builder = new ServiceBuilder().provider(apiOf(federation)).apiKey(space.name()).apiSecret(space.secret());
        URL callbackUrl = space.authCallbackUrl();
        if (callbackUrl == null) throw new SpaceAuthCallbackUrlIsNull();
        builder.callback(callbackUrl.toString());
        return builder.build();
    }

    private Api apiOf(final URL federation) {
            final String AuthenticationPath = "/authentication/%s";
            final String RequestTokenPath = "/authentication/token/request";
            final String AccessTokenPath = "/authentication/token/access";
            // Paths are joined by plain concatenation, so a federation URL ending in a slash
            // yields a double slash, e.g. <base>/ + /authentication/token/request.
            final String url = federation.toString();
        return new DefaultApi10a() {
        @Override public String getRequestTokenEndpoint() { return url + RequestTokenPath; }
        @Override public String getAccessTokenEndpoint() { return url + AccessTokenPath; }
        @Override public String getAuthorizationUrl(org.scribe.model.Token requestToken) { return url + String.format(AuthenticationPath, requestToken.getToken()); }
    };
    }


    /**
     * Owns one WebSocket connection to the push server and fans each accepted message out to its
     * listeners.
     */
    private static class BriteroPushClient implements KonosPushClient {

        private final FederationInfo info;
        private WebSocketClient client;
        /**
         * Copy-on-write lets notify() iterate on the WebSocket thread while addListener() adds
         * listeners from other threads.
         */
        private List<FederationNotificationListener> listenerList;

        public BriteroPushClient(FederationInfo info) {
            this.info = info;
            this.listenerList = new CopyOnWriteArrayList<>();
            // The connection is opened as soon as the client is constructed, before any listener
            // is registered, so messages arriving first reach an empty list.
            createClient();
        }

        private void createClient() {
            client = new WebSocketClient(info.pushServerUri()) {
                @Override
                public void onOpen(ServerHandshake serverHandshake) { }

                @Override
                public void onMessage(String message) {
                    // Runs on the WebSocket client's thread for every text frame received.
                    BriteroPushClient.this.notify(message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) { }

                @Override
                public void onError(Exception e) { }
            };
            client.connect();
        }

        @Override
        public void notify(String rawMessage) {
            // Parsing happens before the filter, so malformed JSON throws even for messages that
            // would have been ignored.
            Message message = messageOf(rawMessage);
            // A cheap substring test on the raw text; the exact name checks below still decide.
            // For example, a message named userAddedLater passes here but triggers no callback.
            if(!rawMessage.contains("userLoggedOut") && !rawMessage.contains("userAdded")) return;
            listenerList.forEach(l -> {
                if (message.name.equals("userLoggedOut"))
                    l.userLoggedOut(new UserInfoResponseAdapter().adapt(message.param("userInfo")));
                if (message.name.equals("userAdded"))
                    l.userAdded(new UserInfoResponseAdapter().adapt(message.param("userInfo")));
            });
        }

        private Message messageOf(String rawMessage) {
            return Message.build(rawMessage);
        }

        @Override
        public void addListener(FederationNotificationListener listener) {
            this.listenerList.add(listener);
        }

        private static class Message {

            private String name;
            private JsonObject rawParameters;

            public Message(String name) {
                this.name = name;
            }

            public String name() {
                return name;
            }

            public JsonElement param(String name) {
                // Null for messages parsed from a bare JSON primitive, which have a name only.
                if(rawParameters == null) return null;
                return rawParameters.get(name);
            }

            public static Message build(String rawData) {
                JsonElement raw = new JsonParser().parse(rawData);
                // A bare JSON string such as "ping" becomes a Message named ping with no
                // parameters.
                if(raw instanceof JsonPrimitive) return new Message(raw.getAsString());
                // Anything else is treated as an object with name and parameters fields; a
                // different shape throws out of notify().
                JsonObject rawMessage = (JsonObject) raw;
                Message message = new Message(rawMessage.get("name").getAsString());
                message.rawParameters = rawMessage.get("parameters").getAsJsonObject();
                return message;
            }

        }

    }

    private boolean getAndCheck(URL url, String resource) throws RestfulFailure {
        // Boolean.valueOf is true only for the text true in any letter case; any other body,
        // including null, counts as false.
        return Boolean.valueOf(api.get(url, resource).content());
    }

}
