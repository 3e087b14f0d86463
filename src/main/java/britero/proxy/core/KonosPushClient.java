/*
 * Declares a push client that takes raw message text and registers federation notification
 * listeners.
 */
package britero.proxy.core;

import io.intino.alexandria.ui.services.AuthService.FederationNotificationListener;

public interface KonosPushClient {
    void notify(String rawMessage);

    void addListener(FederationNotificationListener listener);
}
