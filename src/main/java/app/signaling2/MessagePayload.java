/*
 * Reads and writes the "payload" section of a Message, creating that section as soon as the
 * wrapper is constructed, so it exists even in an empty message. Besides plain string fields for
 * SDP, candidates, scope and device token, it stores a ClientCapability as the JSON from its
 * toJson. It also parses the payload's iceServers array into IceServer objects, one per URL.
 */
package app.signaling2;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.signaling3.IceServerProvider;
import client.storage.ClientCapability;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Payload wrapper around the body of the message.
 *
 */
public final class MessagePayload {

    private final static String TAG = MessagePayload.class.getName();

    private final Message message;

    MessagePayload(final Message message) {
        this.message = message;
        // Runs during Message construction, so every new message begins as {"payload":{}}.
        message.ensureSection("payload");
    }

    //region Getters & Setters for payload

    public String getCandidates() {
        return message.getString("payload", "candidates");
    }

    public void setCandidates(final String iceCandidate) {
        message.putString("payload", "candidates", iceCandidate);
    }

    public void setCapability(final ClientCapability endpointCapability) {
        if (endpointCapability != null) {
            // A null capability leaves any existing capability field unchanged.
            message.putValue("payload", "capability", endpointCapability.toJson());
        }
    }

    public void setScope(final String scope) {
        message.putString("payload", "scope", scope);
    }

    public void setAuditData(final JSONObject auditData) {
        message.putValue("payload", "audit_data", auditData);
    }

    public List<IceServerProvider.IceServer> getIceServers() {
        // getJsonArray returns null when iceServers is absent, and the loop calls length on it, so
        // this must only be called on a payload that carries that array.
        JSONArray iceServers = message.getJsonArray("payload", "iceServers");

        List<IceServerProvider.IceServer> iceServerList = new ArrayList<IceServerProvider.IceServer>();
        for (int i = 0; i < iceServers.length(); i++) {
            try {
                JSONObject iceServer = iceServers.getJSONObject(i);
                // Each entry gets its own list, so an exception partway through its URLs discards
                // the whole entry instead of adding part of it.
                List<IceServerProvider.IceServer> tempList = new ArrayList<IceServerProvider.IceServer>();
                // A missing username or credential becomes an empty string, and a missing lifetime
                // becomes -1.
                String userName = iceServer.has("username") ? iceServer.getString("username") : "";
                String password = iceServer.has("credential") ? iceServer.getString("credential") : "";
                long lifetime = iceServer.has("lifetime") ? iceServer.getLong("lifetime") : -1;

                if (iceServer.has("urls")) {
                    // urls must be a JSON array. A single string value makes getJSONArray throw
                    // JSONException, which is logged and drops only this entry.
                    JSONArray listOfUrls = iceServer.getJSONArray("urls");

                    // Add all the urls to the arrayList with same Password & Username
                    for (int j = 0; j < listOfUrls.length(); j++) {
                        // Arguments are passed as url, credential, username, lifetime. For
                        // example, {"urls":["a","b"],"username":"u","credential":"p"} yields two
                        // servers with lifetime -1.
                        IceServerProvider.IceServer tempIceServer = new IceServerProvider.IceServer(listOfUrls.getString(j), password, userName, lifetime);
                        tempList.add(tempIceServer);
                    }
                }
                //Add the temporary list to the aggregated iceServerList
                iceServerList.addAll(tempList);
            } catch (JSONException e) {
                Log.e(TAG, "Exception in parsing ice-enquiry response: " + e);
            }
        }
        return iceServerList;
    }

    public void setDeviceToken(final String token) {
        message.putString("payload", "devicetoken", token);
    }

    public String getSdp() {
        return message.getString("payload", "sdp");
    }

    public void setSdp(final String localDescription) {
        message.putString("payload", "sdp", localDescription);
    }
    //endregion

    @Override
    public String toString() {
        // Falls back to the text "null" only when no payload section exists, which the constructor
        // prevents unless the JSON was edited directly.
        return message.getJson().optString("payload", JSONObject.NULL.toString());
    }
}
