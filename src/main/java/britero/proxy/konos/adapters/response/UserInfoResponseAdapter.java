/*
 * Turns a response body into a UserInfo from either raw JSON text or an already parsed
 * JsonElement; both overloads map JSON keys to field names with a fresh Gson per call.
 */
package britero.proxy.konos.adapters.response;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import io.intino.alexandria.ui.services.auth.UserInfo;

public class UserInfoResponseAdapter {
    public UserInfo adapt(String content) {
        return new Gson().fromJson(content, UserInfo.class);
    }

    public UserInfo adapt(JsonElement content) {
        return new Gson().fromJson(content, UserInfo.class);
    }
}
