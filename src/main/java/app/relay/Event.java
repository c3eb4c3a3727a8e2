package app.relay;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.signaling.StreamController;
import app.signaling3.JsonUtils;
import app.stream.ParticipantImpl;

/**
 * The type Event.
 */
public class Event {

    /**
     * Log tag is the fully qualified class name, not the short name.
     */
    private static final String TAG = Event.class.getName();
    /**
     * The enum EventType.
     * Contains a list of the possible events.
     */
    public enum EventType {

        /**
         * Stream added event type.
         */
        stream_added,
        /**
         * Stream removed event type.
         */
        stream_removed,
        /**
         * Stream rejected event type.
         */
        stream_rejected,
        /**
         * Stream joined event type.
         */
        stream_joined,
        stream_started,
        /**
         * Stream left event type.
         */
        stream_left,
        /**
         * Stream changed event type.
         */
        stream_changed,
        /**
         * Stream active event type.
         */
        stream_active,
        recording_started,
        recording_ended,
        profile_updated,
        sidebar_created
    }

    private List<StreamController> participants = new ArrayList<>();
    private EventType eventType;

    /**
     * Gets event.
     *
     * @param jsonObject the jsonObject to convert to the relay object.
     * @return the event
     */
    public static Event fromJson(JSONObject jsonObject) {

        if (jsonObject == null) {
            return null;
        }
        Event event = new Event();
        try {

            // EventType.valueOf matches the constant name exactly, case included. An unknown name
            // throws IllegalArgumentException, which is caught and logged below.
            event.setEventType(EventType.valueOf(JsonUtils.getString(jsonObject, "event_name")));
            // "participants" is read as text and parsed again as a JSON array. A null or empty
            // value leaves the list empty.
            String participants = JsonUtils.getString(jsonObject, "participants");
            if (participants != null && !participants.isEmpty()) {
                JSONArray participantsJSON = new JSONArray(participants);
                for (int i = 0; i < participantsJSON.length(); i++) {
                    StreamController stream = ParticipantImpl.fromJson(participantsJSON.getJSONObject(i));
                    event.addParticipant(stream);
                }
            }
        } catch (JSONException jEx) {
            Log.e(TAG, "Parse event from json failed, " + jEx.getMessage());
        } catch (IllegalArgumentException | NullPointerException ex) {
            Log.e(TAG, "Parse event from json failed, " + ex.getMessage());
        }
        return event;
    }

    /**
     * The Eventtype.
     * The type of event that has occured.
     *
     * @return EventType eventType
     */
    public EventType getEventType() {
        return eventType;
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
     * Sets eventtype.
     *
     * @param eventType the eventType
     */
    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    /**
     * Get participants list.
     *
     * @return the list
     */
    public List<StreamController> getParticipants() {
        // Returns the live list, so changes made by the caller change this Event.
        return participants;
    }
}
