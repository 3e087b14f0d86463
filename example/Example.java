/*
 * Signs users in to a federation through BriteroKonosAccessor and prints what it reports. The
 * first argument is the federation URL and each later argument is a username. The first user's
 * access token opens a push listener that prints userAdded and userLoggedOut events. The remaining
 * users then sign in, and each token's validity and username are printed, along with the push
 * server URI. The first user logs out, the rest are invalidated, and validity is printed again.
 */
import britero.proxy.konos.core.BriteroKonosAccessor;
import io.intino.alexandria.restaccessor.core.RestAccessor;
import io.intino.alexandria.ui.services.AuthService.Authentication;
import io.intino.alexandria.ui.services.AuthService.FederationNotificationListener;
import io.intino.alexandria.ui.services.auth.Space;
import io.intino.alexandria.ui.services.auth.Token;
import io.intino.alexandria.ui.services.auth.UserInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Example {
    public static void main(String[] args) throws Exception {
        Space space = new Space("example", "secret", new URL("http://localhost/callback"));
        BriteroKonosAccessor accessor = new BriteroKonosAccessor(space, new URL(args[0]));
        List<Authentication> authentications = new ArrayList<>();
        authentications.add(signIn(accessor, args[1]));
        accessor.addPushListener(authentications.get(0).accessToken(), new FederationNotificationListener() {
            @Override
            public void userLoggedOut(UserInfo info) {
                System.out.println("userLoggedOut " + info.username());
            }

            @Override
            public void userAdded(UserInfo info) {
                System.out.println("userAdded " + info.username());
            }
        });
        // The pause lets the push connection come up before later sign-ins, whose userAdded events
        // it should hear.
        Thread.sleep(1000);
        // Arguments from index 2 on are extra users; with exactly two arguments only the first
        // sign-in exists.
        for (int i = 2; i < args.length; i++) authentications.add(signIn(accessor, args[i]));
        for (Authentication authentication : authentications) {
            Token token = authentication.accessToken();
            System.out.println(accessor.valid(token) + " " + accessor.me(token).username());
        }
        System.out.println(accessor.info(authentications.get(0).accessToken()).pushServerUri());
        accessor.logout(authentications.get(0).accessToken());
        // subList(1, size) skips the first authentication, already logged out, so each other one
        // ends through invalidate instead.
        for (Authentication authentication : authentications.subList(1, authentications.size())) authentication.invalidate();
        Thread.sleep(1000);
        for (Authentication authentication : authentications) System.out.println(accessor.valid(authentication.accessToken()));
        System.exit(0);
    }

    private static Authentication signIn(BriteroKonosAccessor accessor, String user) throws Exception {
        Authentication authentication = accessor.authenticate();
        Token requestToken = authentication.requestToken();
        String answer = new RestAccessor().get(authentication.authenticationUrl(requestToken), "?user=" + user).content();
        // The greedy regex drops everything up to the last "oauth_verifier=", so
        // "oauth_token=t1&oauth_verifier=v9" yields "v9"; the answer was fetched above, before the
        // verifier is read.
        authentication.accessToken(() -> answer.replaceFirst(".*oauth_verifier=", ""));
        return authentication;
    }
}
