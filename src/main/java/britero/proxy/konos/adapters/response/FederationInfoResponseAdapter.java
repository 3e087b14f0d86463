/*
 * Parses a JSON response body into a FederationInfo with a fresh Gson, matching JSON keys to field
 * names.
 */
package britero.proxy.konos.adapters.response;

import com.google.gson.Gson;
import io.intino.alexandria.ui.services.auth.FederationInfo;

public class FederationInfoResponseAdapter {
    public FederationInfo adapt(String content) {
        return new Gson().fromJson(content, FederationInfo.class);
    }
}
