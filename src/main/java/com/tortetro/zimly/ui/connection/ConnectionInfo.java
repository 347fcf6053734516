/*
 * Holds one server sign-in and converts it to and from JSON. toString() writes account, zcToken,
 * email, type, a nested server object and enable, and the String constructor reads the same keys
 * back. isOnline is neither written nor read, so a round trip leaves it false.
 */
package com.tortetro.zimly.ui.connection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One sign-in to a streaming server. type: 0 pin, 1 facebook, 2 google, 3 tour.
 * toString() gives the JSON that ConnectionInfo(String) reads back; isOnline is not stored, it
 * follows the network state from the start.
 */
public class ConnectionInfo {

    public String account;
    public String zcToken;
    public String email;
    public int type;
    public Server server;
    public boolean enable = true;
    public boolean isOnline;

    public ConnectionInfo(String account, String zcToken, String email, int type, Server server) {
        this.account = account;
        this.zcToken = zcToken;
        this.email = email;
        this.type = type;
        this.server = server;
    }

    public ConnectionInfo(String json) throws JSONException {
        JSONObject jRoot = new JSONObject(json);
        // account and email may be absent and then become null; zcToken, type, server and enable
        // are required, and a missing one makes the constructor throw JSONException.
        account = jRoot.optString("account", null);
        zcToken = jRoot.getString("zcToken");
        email = jRoot.optString("email", null);
        type = jRoot.getInt("type");
        JSONObject jServer = jRoot.getJSONObject("server");
        server = new Server(jServer.getString("id"), jServer.getString("name"), jServer.getString("version"));
        // enable must be present in the JSON; the field's default of true is not used on this
        // path.
        enable = jRoot.getBoolean("enable");
    }

    @Override
    public String toString() {
        try {
            JSONObject jServer = new JSONObject();
            jServer.put("id", server.id);
            jServer.put("name", server.name);
            jServer.put("version", server.version);

            JSONObject jRoot = new JSONObject();
            // org.json drops a key whose value is null, so a null account or email is simply left
            // out, which the reading constructor accepts through optString.
            jRoot.put("account", account);
            jRoot.put("zcToken", zcToken);
            jRoot.put("email", email);
            jRoot.put("type", type);
            jRoot.put("server", jServer);
            jRoot.put("enable", enable);
            return jRoot.toString();
        } catch (JSONException e) {
            // Callers get null instead of a JSON string when building the object fails.
            return null;
        }
    }
}
