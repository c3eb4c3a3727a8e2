package app.relay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.signaling.StreamController;
import app.signaling3.JsonUtils;
import app.stream.ParticipantImpl;

/**
 * The type RecordingState.
 * Use to store a record of a recording state based on a list of participants
 * in that recording and whether a recording is currently in progress or not.
 */
public class RecordingState {

    /**
     * Participants keep the order of the source array. Duplicates are kept.
     */
    private List<StreamController> participants = new ArrayList<>();
    /**
     * Keys come from the web_context object. A repeated key keeps the last value.
     */
    private Map<String, String> webContext = new HashMap<>();
    private boolean recording;

    /**
     * Get recordingstate.
     *
     * @param jsonObject the jsonObject to convert to the relay object.
     * @return the recordingstate
     */
    public static RecordingState fromJson(JSONObject jsonObject) {

        if (jsonObject == null) {
            return null;
        }
        RecordingState recordingState = new RecordingState();
        try {

            recordingState.setRecording(JsonUtils.getBoolean(jsonObject, "recording_status"));

            String webContext = JsonUtils.getString(jsonObject, "web_context");
            if (webContext != null && !webContext.isEmpty()) {
                // web_context arrives as text holding a JSON object and is parsed here. A null or
                // empty value leaves the map empty.
                JSONObject context = new JSONObject(webContext);
                Iterator<?> keys = context.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    recordingState.addWebContext(key, context.getString(key));
                }
            }

            String participants = JsonUtils.getString(jsonObject, "participants");
            if (participants != null && !participants.isEmpty()) {
                JSONArray participantsJSON = new JSONArray(participants);
                for (int i = 0; i < participantsJSON.length(); i++) {
                    StreamController stream = ParticipantImpl.fromJson(participantsJSON.getJSONObject(i));
                    recordingState.addParticipant(stream);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return recordingState;
    }

    /**
     * Gets web context.
     *
     * @return the web context
     */
    public Map<String, String> getWebContext() {
        return webContext;
    }

    /**
     * Adds a web context entry.
     *
     * @param key   the key
     * @param value the value
     */
    public void addWebContext(String key, String value) {
        this.webContext.put(key, value);
    }

    /**
     * Add participant.
     *
     * @param participant the stream
     */
    public void addParticipant(StreamController participant) {
        this.participants.add(participant);
    }

    /**
     * Sets recording.
     *
     * @param recording the recording
     */
    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    /**
     * Get participants list.
     *
     * @return the list of participants in the recording
     */
    public List<StreamController> getParticipants() {
        return participants;
    }

    /**
     * Is recording.
     *
     * @return True if the RecordingState is recording else false
     */
    public boolean isRecording() {
        return recording;
    }

    /**
     * toJson converts the cloud object data to JSONObject
     *
     * @return the JSONObject
     */
    public JSONObject toJson() {

        JSONObject recState = new JSONObject();

        JsonUtils.putValue(recState, "recording_status", recording);

        JSONObject webContext = new JSONObject();
        Map<String, String> mpWebContext = this.getWebContext();
        for (String key : mpWebContext.keySet()) {
            JsonUtils.putValue(webContext, key, mpWebContext.get(key));
        }
        JsonUtils.putValue(recState, "web_context", webContext);

        JSONArray jsonParticipants = new JSONArray();
        List<StreamController> participants = this.getParticipants();
        for (StreamController p : participants) {
            JSONObject jParticipant = ((ParticipantImpl) p).toJson();
            jsonParticipants.put(jParticipant);
        }
        JsonUtils.putValue(recState, "participants", jsonParticipants);

        return recState;
    }
}
