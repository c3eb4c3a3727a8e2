/*
 * Converts an enquiry between a JSON object and a holder of target, channel, destination URI,
 * recording style, post-call rating flag, a web-context map and a RecordingRules. fromJson reads
 * each key through JsonUtils and turns empty strings into null. It unpacks web_context, which
 * holds JSON object text, into the context map, and unpacks five list keys, which hold JSON array
 * text, into a fresh RecordingRules. Any JSONException while parsing makes it return null instead
 * of a partial object. toJson writes the fields back, adding each list key only when its list has
 * entries.
 */
package app.relay;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.signaling.MediaKind;
import app.signaling3.JsonUtils;

/**
 * Enquiry data: target, channel, destination, recording style, recording rules
 * and web context.
 */
public class EnquiryData {

    private static final String TAG = EnquiryData.class.getName();

    /**
     * gets EnquiryData from JSONObject
     *
     * @param input json object
     * @return the EnquiryData
     */
    public static EnquiryData fromJson(JSONObject input) {
        Log.d(TAG, "Creating EnquiryData from JSON object: " + input);
        // A null input gives null rather than an empty EnquiryData, so callers must check the
        // result.
        if (input == null) {
            return null;
        }
        EnquiryData enquiryData = new EnquiryData();
        try {
            // An empty string is stored as null; any other value, including null, is stored as
            // returned, so an empty and an absent target read the same afterwards.
            String target = JsonUtils.getString(input, "target");
            if ("".equals(target)) {
                enquiryData.setTarget(null);
            } else {
                enquiryData.setTarget(target);
            }

            enquiryData.setPostCallRating(JsonUtils.getBoolean(input, "post_call_rating"));

            String recordingStyle = JsonUtils.getString(input, "recording_style");
            if ("".equals(recordingStyle)) {
                enquiryData.setRecordingStyle(null);
            } else {
                enquiryData.setRecordingStyle(recordingStyle);
            }

            String channel = JsonUtils.getString(input, "channel");
            // A null or empty channel leaves the field at its default of null.
            if (!isNullOrEmpty(channel)) {
                // valueOf needs the exact constant name, case included; an unknown name throws
                // IllegalArgumentException, which the JSONException handler below does not catch,
                // so it leaves fromJson.
                enquiryData.setChannel(MediaKind.valueOf(channel));
            }

            String destinationUri = JsonUtils.getString(input, "destination_uri");
            if ("".equals(destinationUri)) {
                enquiryData.setDestinationUri((String) null);
            } else {
                enquiryData.setDestinationUri(destinationUri);
            }
            Log.d(TAG, ".. processing web context");
            // web_context is expected as a string holding JSON object text; malformed text throws
            // JSONException and the whole result becomes null.
            String webContext = JsonUtils.getString(input, "web_context");
            if (!isNullOrEmpty(webContext)) {

                JSONObject wcJson = new JSONObject(webContext);
                Iterator<?> wcKeys = wcJson.keys();
                while (wcKeys.hasNext()) {
                    String key = (String) wcKeys.next();
                    // Entries go straight into this object's live map, and optString turns
                    // non-string values into text: {"page":"home","step":2} gives page→"home" and
                    // step→"2".
                    enquiryData.getContextMap().put(key, wcJson.optString(key));
                    Log.d(TAG, "..... " + key + "=" + wcJson.optString(key));
                }
            }

            Log.d(TAG, ".. processing recording rules");

            //set recordingRules
            RecordingRules recRules = new RecordingRules();

            String ssIncludeConversations = JsonUtils.getString(input, "include_conversation");
            Log.d(TAG, "   includeConversation=" + ssIncludeConversations);
            // The flag is set whenever the string is non-empty, so the text "[]" gives
            // includeConversations true with no entries.
            if (!isNullOrEmpty(ssIncludeConversations)) {
                recRules.setIncludeConversations(true);
                // The string must parse as JSON array text; the loop keeps array order, and
                // duplicates are added again.
                JSONArray jIncludeConversations = new JSONArray(ssIncludeConversations);
                for (int i = 0; i < jIncludeConversations.length(); i++) {
                    String iConv = jIncludeConversations.getString(i);
                    Log.d(TAG, "   .. " + iConv);
                    recRules.addIncludeConversation(iConv);
                }
            }

            String ssExcludeConversations = JsonUtils.getString(input, "exclude_conversation");
            Log.d(TAG, "   excludeConversation=" + ssExcludeConversations);
            // The same rule applies here: a non-empty string sets the exclude flag even if the
            // array it holds is empty.
            if (!isNullOrEmpty(ssExcludeConversations)) {
                recRules.setExcludeConversations(true);
                JSONArray jExcludeConversations = new JSONArray(ssExcludeConversations);
                for (int i = 0; i < jExcludeConversations.length(); i++) {
                    String eConv = jExcludeConversations.getString(i);
                    Log.d(TAG, "   .. " + eConv);
                    recRules.addExcludeConversation(eConv);
                }
            }

            String ssIncludeAssociations = JsonUtils.getString(input, "include_associations");
            Log.d(TAG, "   includeAssociations=" + ssIncludeAssociations);
            // The association and participant lists have no enabled flag; only their contents are
            // kept.
            if (!isNullOrEmpty(ssIncludeAssociations)) {
                JSONArray jIncludeAssociations = new JSONArray(ssIncludeAssociations);
                for (int i = 0; i < jIncludeAssociations.length(); i++) {
                    String iAssoc = jIncludeAssociations.getString(i);
                    Log.d(TAG, "   .. " + iAssoc);
                    recRules.addIncludeAssociation(iAssoc);
                }
            }

            String ssExcludeAssociations = JsonUtils.getString(input, "exclude_associations");
            Log.d(TAG, "   excludeAssociations=" + ssExcludeAssociations);
            if (!isNullOrEmpty(ssExcludeAssociations)) {
                JSONArray jExcludeAssociations = new JSONArray(ssExcludeAssociations);
                for (int i = 0; i < jExcludeAssociations.length(); i++) {
                    String eAssoc = jExcludeAssociations.getString(i);
                    Log.d(TAG, "   .. " + eAssoc);
                    recRules.addExcludeAssociation(eAssoc);
                }
            }

            String ssIncludeParticipants = JsonUtils.getString(input, "include_participants");
            Log.d(TAG, "   includeParticipants=" + ssIncludeParticipants);
            if (!isNullOrEmpty(ssIncludeParticipants)) {
                JSONArray jIncludeParticipants = new JSONArray(ssIncludeParticipants);
                for (int i = 0; i < jIncludeParticipants.length(); i++) {
                    String iPart = jIncludeParticipants.getString(i);
                    Log.d(TAG, "   .. " + iPart);
                    recRules.addIncludeParticipant(iPart);
                }
            }
            // This replaces the default RecordingRules from the field initializer, so rules from
            // any earlier setter are discarded.
            enquiryData.setRecordingRules(recRules);

        } catch (JSONException jEx) {
            // Any parse failure above discards everything filled in so far and returns null.
            jEx.printStackTrace();
            return null;
        }
        Log.d(TAG, "Returning enquiry data: " + enquiryData);
        return enquiryData;
    }

    private static boolean isNullOrEmpty(String s) {
        // Treats null and "" alike; the target, style and destination checks use "".equals, which
        // leaves null values as null anyway.
        return s == null || s.isEmpty();
    }

    /**
     * Gets context map.
     *
     * @return the context map
     */
    public Map<String, String> getContextMap() {
        // Returns the map itself, not a copy; fromJson relies on this to add web-context entries
        // in place.
        return contextMap;
    }

    /**
     * Sets destination URI
     *
     * @param destinationUri the destination URI
     */
    public void setDestinationUri(String destinationUri) {
        this.destinationUri = destinationUri;
    }

    /**
     * Sets context map.
     *
     * @param contextMap the context map
     */
    public void setContextMap(Map<String, String> contextMap) {
        // A null or empty map is ignored and the current one is kept, so this setter cannot clear
        // the context. Otherwise the caller's map is stored by reference.
        if (contextMap != null && !contextMap.isEmpty()) {
            this.contextMap = contextMap;
        }
    }

    /**
     * Sets channel.
     *
     * @param channel the channel
     */
    public void setChannel(MediaKind channel) {
        this.channel = channel;
    }

    /**
     * Sets recording rules.
     *
     * @param recordingRules the recording rules
     */
    public void setRecordingRules(RecordingRules recordingRules) {
        this.recordingRules = recordingRules;
    }

    /**
     * Sets post call rating.
     *
     * @param postCallRating the post call rating
     */
    public void setPostCallRating(boolean postCallRating) {
        this.postCallRating = postCallRating;
    }

    /**
     * Gets destination URI
     *
     * @return the destination URI
     */
    public String getDestinationUri() {
        return destinationUri;
    }

    /**
     * Sets recording style.
     *
     * @param recordingStyle the recording style
     */
    public void setRecordingStyle(String recordingStyle) {
        this.recordingStyle = recordingStyle;
    }

    /**
     * Gets recording rules.
     *
     * @return the recording rules
     */
    public RecordingRules getRecordingRules() {
        return recordingRules;
    }

    /**
     * Sets target.
     *
     * @param target the target
     */
    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * Gets recording style.
     *
     * @return the recording style
     */
    public String getRecordingStyle() {
        return recordingStyle;
    }

    /**
     * Is post call rating.
     *
     * @return the post call rating flag
     */
    public boolean isPostCallRating() {
        return postCallRating;
    }

    /**
     * toJson converts the cloud object data to JSONObject
     *
     * @return the JSONObject
     */
    public JSONObject toJson() {

        Log.d(TAG, "Converting JSON object to cloud EnquiryData: " + this.toString());
        // recordingRules must be non-null here and in the loops below; the field starts non-null,
        // but setRecordingRules accepts null.
        Log.d(TAG, "recordingRules=" + recordingRules.toString());

        JSONObject jData = new JSONObject();
        JsonUtils.putValue(jData, "target", target);

        JsonUtils.putValue(jData, "channel", channel);
        JsonUtils.putValue(jData, "destination_uri", destinationUri);
        JsonUtils.putValue(jData, "recording_style", recordingStyle);

        // The context map is copied into a new JSONObject and always written, even when empty,
        // unlike the list keys below.
        JSONObject c = new JSONObject(contextMap);
        JsonUtils.putValue(jData, "web_context", c);

        //add conversation scope directives (only if they have been added)

        Log.d(TAG, ".. processing conversation scope INCLUDE directives");
        JSONArray jIncludeConversation = new JSONArray();
        for (String conv : recordingRules.getIncludeConversations()) {
            Log.d(TAG, ".... include: " + conv);
            jIncludeConversation.put(conv);
        }
        // Only list contents are written, never the include or exclude flags. fromJson derives
        // those flags from whether the key is present and non-empty, so an empty list here reads
        // back with its flag false.
        if (jIncludeConversation.length() > 0) {
            JsonUtils.putValue(jData, "include_conversation", jIncludeConversation);
        }

        Log.d(TAG, ".. processing conversation scope EXCLUDE directives");
        JSONArray jExcludeConversation = new JSONArray();
        for (String conv : recordingRules.getExcludeConversations()) {
            Log.d(TAG, ".... exclude: " + conv);
            jExcludeConversation.put(conv);
        }
        if (jExcludeConversation.length() > 0) {
            JsonUtils.putValue(jData, "exclude_conversation", jExcludeConversation);
        }

        //add participant scope directives to enquiryEvent
        Log.d(TAG, ".. processing participant scope INCLUDE directives");
        JSONArray jIncludeAssociations = new JSONArray();
        for (String assoc : recordingRules.getIncludeAssociations()) {
            Log.d(TAG, ".... include: " + assoc);
            jIncludeAssociations.put(assoc);
        }
        if (jIncludeAssociations.length() > 0) {
            JsonUtils.putValue(jData, "include_associations", jIncludeAssociations);
        }

        Log.d(TAG, ".. processing participant scope EXCLUDE directives");
        JSONArray jExcludeAssociations = new JSONArray();
        for (String assoc : recordingRules.getExcludeAssociations()) {
            Log.d(TAG, ".... exclude: " + assoc);
            jExcludeAssociations.put(assoc);
        }
        if (jExcludeAssociations.length() > 0) {
            JsonUtils.putValue(jData, "exclude_associations", jExcludeAssociations);
        }

        //add participant scope directives
        Log.d(TAG, ".. processing participant scope EXCLUDE directives");
        JSONArray jIncludeParticipants = new JSONArray();
        // Include participants are written without per-entry logging, and the key is left out when
        // the list is empty, as for the other lists.
        for (String part : recordingRules.getIncludeParticipants()) {
            jIncludeParticipants.put(part);
        }
        if (jIncludeParticipants.length() > 0) {
            JsonUtils.putValue(jData, "include_participants", jIncludeParticipants);
        }

        Log.d(TAG, "EnquiryData.toJSON returning " + jData.toString());

        return jData;
    }

    @Override
    public final String toString() {
        // Covers five fields; destinationUri and postCallRating do not appear in this text.
        return "EnquiryData{"
                + "target='" + target + "'"
                + ", channel=" + channel
                + ", recordingStyle='" + recordingStyle + "'"
                + ", recordingRules=" + recordingRules
                + ", contextMap=" + contextMap
                + '}';
    }

    private String target;
    private MediaKind channel;
    private String recordingStyle;
    /**
     * Starts non-null so that toJson works on an object that was never filled by fromJson.
     */
    private RecordingRules recordingRules = new RecordingRules();
    /**
     * Starts as an empty HashMap, which getContextMap hands out for in-place filling.
     */
    private Map<String, String> contextMap = new HashMap<>();
    private boolean postCallRating;
    private String destinationUri;
}
