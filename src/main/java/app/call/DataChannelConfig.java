/*
 * Holds a data channel's label and reliability settings. They are set either by the constructor or
 * from JSON through parseJson, as CallConfig does for each entry in its array.
 */
package app.call;

import org.json.JSONObject;

import app.signaling3.JsonUtils;

public class DataChannelConfig {

    private DataChannelConfig2 reliability;
    private String label;

    public DataChannelConfig() {
    }

    public DataChannelConfig(String label, DataChannelConfig2 reliability) {
        this.label = label;
        this.reliability = reliability;
    }

    public DataChannelConfig2 getReliability() {
        return reliability;
    }

    protected void parseJson(JSONObject continuity) {
        if (continuity == null) return;
        this.label = JsonUtils.getString(continuity, "label");
        // If there is no "reliable" string, reliability is read from the whole object; otherwise a
        // default DataChannelConfig2 is kept with nothing loaded into it.
        if (JsonUtils.getString(continuity, "reliable") == null) {
            this.reliability = new DataChannelConfig2();
            reliability.loadFromJson(continuity);
        } else {
            this.reliability = new DataChannelConfig2();
        }


    }

    public String getLabel() {
        return label;
    }

}
