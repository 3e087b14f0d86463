/*
 * Tests BriteroKonosAccessor against a Federation server started once for the whole class, plus a
 * second accessor aimed at localhost port 1, where nothing should listen. Helpers act as the
 * user's browser: they authenticate, fetch the authentication URL with a username and take the
 * verifier from the answer. All tests share the one server and accessor, so each signs in its own
 * users and relies on no other test having run first.
 */
package britero.proxy.konos.core;

import federation.Federation;
import io.intino.alexandria.restaccessor.core.RestAccessor;
import io.intino.alexandria.ui.services.AuthService.Authentication;
import io.intino.alexandria.ui.services.AuthService.FederationNotificationListener;
import io.intino.alexandria.ui.services.auth.Space;
import io.intino.alexandria.ui.services.auth.Token;
import io.intino.alexandria.ui.services.auth.UserInfo;
import io.intino.alexandria.ui.services.auth.Verifier;
import io.intino.alexandria.ui.services.auth.exceptions.CouldNotLogout;
import io.intino.alexandria.ui.services.auth.exceptions.CouldNotObtainAccessToken;
import io.intino.alexandria.ui.services.auth.exceptions.CouldNotObtainInfo;
import io.intino.alexandria.ui.services.auth.exceptions.SpaceAuthCallbackUrlIsNull;

import java.net.URI;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class BriteroKonosAccessorTest {
    private static Federation federation;
    private static BriteroKonosAccessor accessor;
    /**
     * Points at port 1, where no server runs, so calls through it reach the unreachable-federation
     * paths.
     */
    private static BriteroKonosAccessor unreachable;

    @BeforeClass
    public static void startFederation() throws Exception {
        federation = new Federation(0);
        federation.start();
        accessor = accessorOf(federation.url(), new URL("http://localhost/callback"));
        unreachable = accessorOf(new URL("http://localhost:1"), new URL("http://localhost/callback"));
    }

    private static BriteroKonosAccessor accessorOf(URL federation, URL callback) {
        return new BriteroKonosAccessor(new Space("test", "secret", callback), federation);
    }

    /**
     * Fetches the authentication URL with the user as query right away and returns a Verifier
     * holding what follows the last "oauth_verifier=" in the answer, so
     * "oauth_token=t&oauth_verifier=v" gives "v".
     */
    private static Verifier verifierOf(Authentication authentication, String user) throws Exception {
        URL url = authentication.authenticationUrl(authentication.requestToken());
        String answer = new RestAccessor().get(url, "?user=" + user).content();
        return () -> answer.replaceFirst(".*oauth_verifier=", "");
    }

    /**
     * Completes the whole handshake for one user on the shared accessor; callers read the token
     * back through accessToken().
     */
    private static Authentication signIn(String user) throws Exception {
        Authentication authentication = accessor.authenticate();
        authentication.accessToken(verifierOf(authentication, user));
        return authentication;
    }

    @Test
    public void handshakeSignsTheUserIn() throws Exception {
        Authentication authentication = accessor.authenticate();
        Token token = authentication.accessToken(verifierOf(authentication, "alice"));
        // The no-argument accessToken must hand back the very object the exchange produced, not an
        // equal copy.
        assertSame(token, authentication.accessToken());
        assertEquals("alice", accessor.me(token).username());
    }

    @Test
    public void validWhileTheTokenIsLiveAndTheFederationReachable() throws Exception {
        // Each case gets its own user and token, so ending one cannot affect the others' checks.
        Authentication live = signIn("alice"), loggedOut = signIn("bob"), invalidated = signIn("dave");
        assertTrue(accessor.valid(live.accessToken()));
        // The same live token reads as invalid through the port-1 accessor, so valid returns false
        // instead of throwing when the federation cannot be reached.
        assertFalse(unreachable.valid(live.accessToken()));
        accessor.logout(loggedOut.accessToken());
        invalidated.invalidate();
        assertFalse(accessor.valid(loggedOut.accessToken()));
        assertFalse(accessor.valid(invalidated.accessToken()));
    }

    @Test
    public void infoNamesThePushServer() throws Exception {
        URI pushServer = accessor.info(signIn("alice").accessToken()).pushServerUri();
        assertEquals(URI.create("ws://localhost:" + federation.getPort()), pushServer);
    }

    /**
     * The timeout bounds the busy-wait below in case the push connection never opens.
     */
    @Test(timeout = 10000)
    public void pushListenerHearsUsersAddedAndLoggedOut() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        accessor.addPushListener(signIn("alice").accessToken(), new FederationNotificationListener() {
            @Override
            public void userLoggedOut(UserInfo info) {
                events.add("userLoggedOut " + info.username());
            }

            @Override
            public void userAdded(UserInfo info) {
                events.add("userAdded " + info.username());
            }
        });
        while (federation.getConnections().isEmpty()) Thread.sleep(10);
        // The wait above matters because a sign-in pushed before the websocket opens reaches no
        // listener. Carol is signed in by no other test, so this is her first sign-in and the
        // server announces her as added.
        Token carol = signIn("carol").accessToken();
        // poll returns null after five seconds, so a missing event fails the assertion instead of
        // hanging.
        assertEquals("userAdded carol", events.poll(5, TimeUnit.SECONDS));
        accessor.logout(carol);
        assertEquals("userLoggedOut carol", events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void handshakeFailures() throws Exception {
        // A space with no callback URL fails at authenticate itself.
        assertThrows(SpaceAuthCallbackUrlIsNull.class, () -> accessorOf(federation.url(), null).authenticate());
        Authentication authentication = accessor.authenticate();
        // With no request token fetched yet, exchanging any verifier yields null rather than an
        // exception.
        assertNull(authentication.accessToken(() -> "any"));
        Token requestToken = authentication.requestToken();
        // A Token with the same id but not the object requestToken returned gets null, so the test
        // expects the match to be on the token object, not its id.
        assertNull(authentication.authenticationUrl(requestToken::id));
        // Once a request token exists, an unknown verifier throws CouldNotObtainAccessToken
        // instead of returning null.
        assertThrows(CouldNotObtainAccessToken.class, () -> authentication.accessToken(() -> "wrong"));
    }

    @Test
    public void endedTokenOrUnreachableFederationFails() throws Exception {
        Authentication authentication = signIn("alice");
        authentication.invalidate();
        // accessToken() still returns the ended token after invalidate, so it can be passed to the
        // calls below.
        Token ended = authentication.accessToken();
        // Unlike valid, which just answers false, info and me throw on an ended token.
        assertThrows(CouldNotObtainInfo.class, () -> accessor.info(ended));
        assertThrows(CouldNotObtainInfo.class, () -> accessor.me(ended));
        // logout through an unreachable server throws CouldNotLogout, whereas valid returns false
        // there.
        assertThrows(CouldNotLogout.class, () -> unreachable.logout(signIn("alice").accessToken()));
    }
}
