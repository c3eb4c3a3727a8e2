/*
 * Collects the properties of a call enquiry request (target, channel, context map and recording
 * rules) and turns them into one JSON object through toJson. The setters fill the scalar fields,
 * while toJson reads them together with the five name lists of a RecordingRules instance that each
 * EnquiryData creates for itself. toJson writes each rule list only when it holds at least one
 * name, so an enquiry without rules carries no rule keys at all.
 */
package recording;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import app.signaling3.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import app.live.call.Conversation.MediaType;

/**
 * Encapsulates properties that can be passed with a call enquiry request.
 */
public class EnquiryData {
    private static final String LOG_TAG = EnquiryData.class.getName();

    private String target;

    private MediaType channel;

    private String destinationUri;

    private String recordingStyle;

    /**
     * Created with the object and never reassigned here, so toJson can walk its lists without null
     * checks; RecordingRules itself guarantees each list is non-null.
     */
    private RecordingRules recordingRules = new RecordingRules();

    /**
     * Starts as an empty map so that toJson always has a non-null map to wrap under "web_context".
     */
    private Map<String, String> contextMap = new HashMap<>();

    public void setChannel(MediaType channel) {
        this.channel = channel;
    }

    /**
     * Null or empty input is ignored, so a map set earlier is kept. A non-empty map is stored by
     * reference, so later changes the caller makes to it show up in the next toJson output.
     */
    public void setContextMap(Map<String, String> newContextMap) {
        if (newContextMap != null && !newContextMap.isEmpty()) {
            this.contextMap = newContextMap;
        }
    }

    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * Builds the payload in a fixed order: the scalar fields, then the context map, then up to
     * five rule arrays. For example, rules whose only entry is "sales" in the include-conversation
     * list produce just "include_conversation": ["sales"]. No exclude, association or participant
     * keys are written in that case.
     */
    public JSONObject toJson() {
        Log.d(LOG_TAG, "Converting JSON object to cloud EnquiryData: " + toString());
        Log.d(LOG_TAG, "recordingRules=" + recordingRules.toString());
        JSONObject enquiryObject = new JSONObject();
        JsonUtils.putValue(enquiryObject, "target", this.target);
        JsonUtils.putValue(enquiryObject, "channel", this.channel);
        JsonUtils.putValue(enquiryObject, "destination_uri", this.destinationUri);
        JsonUtils.putValue(enquiryObject, "recording_style", this.recordingStyle);

        // The JSONObject(Map) constructor copies the map's entries into a new object, so the
        // stored map is not tied to the returned JSON.
        JSONObject contextMap = new JSONObject(this.contextMap);
        JsonUtils.putValue(enquiryObject, "web_context", contextMap);

        // setup a list of specified conversations that should
        // be recorded.
        Log.d(LOG_TAG, ".. processing conversation scope INCLUDE directives");
        JSONArray includeConvoArray = new JSONArray();
        for (String conversationName : recordingRules.getIncludeConversations()) {
            Log.d(LOG_TAG, ".... include: " + conversationName);
            includeConvoArray.put(conversationName);
        }
        // An empty list leaves the key out entirely rather than sending an empty array; the four
        // blocks below follow the same rule.
        if (includeConvoArray.length() > 0) {
            JsonUtils.putValue(enquiryObject, "include_conversation", includeConvoArray);
        }

        // setup a list of specified conversations that should
        // not be recorded.
        Log.d(LOG_TAG, ".. processing conversation scope EXCLUDE directives");
        JSONArray excludeConvoArray = new JSONArray();
        for (String conversationName : recordingRules.getExcludeConversations()) {
            Log.d(LOG_TAG, ".... exclude: " + conversationName);
            excludeConvoArray.put(conversationName);
        }
        if (excludeConvoArray.length() > 0) {
            JsonUtils.putValue(enquiryObject, "exclude_conversation", excludeConvoArray);
        }

        // setup a list of participants that should be recorded
        Log.d(LOG_TAG, ".. processing participant scope INCLUDE directives");
        JSONArray includeAssociationArray = new JSONArray();
        for (String participantName : recordingRules.getIncludeAssociations()) {
            Log.d(LOG_TAG, ".... include: " + participantName);
            includeAssociationArray.put(participantName);
        }
        if (includeAssociationArray.length() > 0) {
            JsonUtils.putValue(enquiryObject, "include_associations", includeAssociationArray);
        }

        // setup a list of participants that should not be recorded
        Log.d(LOG_TAG, ".. processing participant scope EXCLUDE directives");
        JSONArray excludeAssociationArray = new JSONArray();
        for (String participantName : recordingRules.getExcludeAssociations()) {
            Log.d(LOG_TAG, ".... exclude: " + participantName);
            excludeAssociationArray.put(participantName);
        }
        if (excludeAssociationArray.length() > 0) {
            JsonUtils.putValue(enquiryObject, "exclude_associations", excludeAssociationArray);
        }

        Log.d(LOG_TAG, ".. processing participant scope EXCLUDE directives");
        JSONArray includeParticipantArray = new JSONArray();
        for (String participantName : recordingRules.getIncludeParticipants()) {
            includeParticipantArray.put(participantName);
        }
        // Participants only have an include list; unlike conversations and associations, no
        // exclude key is produced for them.
        if (includeParticipantArray.length() > 0) {
            JsonUtils.putValue(enquiryObject, "include_participants", includeParticipantArray);
        }

        // Logs the finished object just before returning it, so the log shows exactly what the
        // caller receives.
        Log.d(LOG_TAG, "EnquiryData.toJSON returning " + enquiryObject.toString());
        return enquiryObject;
    }

    @Override
    public final String toString() {
        return "EnquiryData{" +
                "target='" + target + '\'' +
                ", channel=" + channel +
                ", recordingStyle='" + recordingStyle + '\'' +
                ", recordingRules=" + recordingRules +
                ", contextMap=" + contextMap +
                '}';
    }
}
