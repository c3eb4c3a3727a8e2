/*
 * Holds the settings of one data channel, which keep fixed defaults until loadFromJson overwrites
 * them all from a JSON object; the getters only read them.
 */
package app.call;

import org.json.JSONObject;

import app.signaling3.JsonUtils;

/**
 * Java representation of a data channel configuration, read from JSON.
 */
public class DataChannelConfig2 {

    private int id;
    private boolean ordered = true;
    private int maxPacketLifeTime = -1;
    private int maxRetransmits = -1;
    private String protocol = "";
    private boolean negotiated = false;

    public DataChannelConfig2() {
        // The id stays -1 until loadFromJson runs.
        this.id = -1;
    }

    public int getId() {
        return id;
    }

    protected void loadFromJson(JSONObject json) {
        // A null object leaves every field at its default.
        if (json == null) return;
        this.ordered = JsonUtils.getBoolean(json, "ordered");
        this.maxPacketLifeTime = JsonUtils.getInteger(json, "maxPacketLifeTime");
        this.maxRetransmits = JsonUtils.getInteger(json, "maxRetransmits");
        this.protocol = JsonUtils.getString(json, "protocol");
        this.negotiated = JsonUtils.getBoolean(json, "negotiated");
        // All six keys are read on each call, so the fields are replaced together rather than
        // merged.
        this.id = JsonUtils.getInteger(json, "id");
    }

    public int getMaxPacketLifeTime() {
        return maxPacketLifeTime;
    }

    public int getMaxRetransmits() {
        return maxRetransmits;
    }

    public String getProtocol() {
        return protocol;
    }

    public boolean isNegotiated() {
        return negotiated;
    }

    public boolean isOrdered() {
        return ordered;
    }
}
