package recording;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.signaling3.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import app.live.call.WindowManager2;
import app.conversation.ParticipantImpl;

// An instruction to the recording service.
public class Instruction {
    private static final String LOG_TAG = Instruction.class.getName();

    /**
     * Each constant is the value written under instruction_name. The trailing notes describe the
     * intent of each one.
     */
    public enum InstructionName {
        add_stream                 // to include a stream in recording
        , remove_stream            // remove previously added stream
        , begin_record             // instruction to begin recording
        , end_record               // instruction to end recording
        , media_direction          // instruction to pause/resume or un/hold a stream
        , video_layout             // instruction to change video layout
        , list_participants        // instruction to list current participants of the call
        , recording_rules          // instruction to set rules for conversation selection
        , pause_resume_stream      // pause or resume recording of a specific stream
        , update_profile           // update a profile
        , cancel                   // cancel whatever is currently being executed
        , annotate_start           // start audio annotation
        , annotate_stop            // stop audio annotation
        , annotate_customer_stream // annotate the customer stream
        , video_annotate_start     // start video annotation
        , video_annotate_stop      // stop video annotation
        , annotate_associate_stream// associate audio annotation to a particular stream
        , show_screen_share        // show the screen share
        , hide_screen_share        // hide the screen share
        , stop_screen_share        // stop and close the screen share
        , hidden_screen_share      // notifies that the screen share has been hidden
        , create_sidebar           // create a sidebar stream
        , remote_add_stream        // include a stream (like sidebar) within a recording
        , transfer_started         // a transfer has started
        , transfer_start_stream    // add the transfer stream
        , transfer_completed       // a transfer has completed successfully
        , transfer_failed          // a transfer encountered a problem
        , transfer_stopped         // a transfer was stopped
        , freeze_customer_stream
        , unfreeze_customer_stream
        , send_text_snippet        // send a text message
    }

    private InstructionName name;

    // the style of recording
    private String recordingStyle;

    // participants listed in the instruction
    private List<WindowManager2> participants = new ArrayList<>();

    // contains the list of ui-association names to specify which rendered
    // streams should be recorded
    private List<String> includeAssociations = new ArrayList<>();

    private List<String> excludeAssociations = new ArrayList<>();

    /**
     * When true, the participant list is ignored and the participants key is sent as ["*"].
     */
    private boolean includeAllParts = false;

    /**
     * Adds a participant to the participant list.
     * @param participant the {@link WindowManager2} object to add.
     */
    public void addParticipant(WindowManager2 participant) {
        this.participants.add(participant);
    }

    /**
     * Returns the live list, so changes made through it appear in the next toJson.
     */
    public List<WindowManager2> getParticipants() {
        return this.participants;
    }

    /**
     * Kept by reference. It must not be null, because toJson calls isEmpty on it.
     */
    public void setExcludeAssociations(List<String> excludeAssociations) {
        this.excludeAssociations = excludeAssociations;
    }

    /**
     * Kept by reference. It must not be null, because toJson calls isEmpty on it.
     */
    public void setIncludeAssociations(List<String> includeAssociations) {
        this.includeAssociations = includeAssociations;
    }

    public void setName(InstructionName name) {
        this.name = name;
    }

    public void setRecordingStyle(String recordingStyle) {
        this.recordingStyle = recordingStyle;
    }

    /**
     * Builds a json object containing the supplied values in this instruction.
     * @return A {@link JSONObject} containing this object's data.
     */
    public JSONObject toJson() {
        Log.d(LOG_TAG, "Creating JSON object from: " + toString());

        JSONObject instructionObj = new JSONObject();

        JsonUtils.putValue(instructionObj, "instruction_name", this.name);
        JsonUtils.putValue(instructionObj, "recording_style", this.recordingStyle);

        // Empty association lists are left out rather than sent as [].
        if (!this.includeAssociations.isEmpty()) {
            JsonUtils.putValue(instructionObj,
                    "include_associations",
                    JsonUtils.toJsonArray(this.includeAssociations.toArray()));
        }

        if (!this.excludeAssociations.isEmpty()) {
            JsonUtils.putValue(instructionObj,
                    "exclude_associations",
                    JsonUtils.toJsonArray(this.excludeAssociations.toArray()));
        }

        JSONArray jsonArrayOfParts;
        if (this.includeAllParts) {
            jsonArrayOfParts = JsonUtils.toJsonArray(new String[]{"*"});
        } else {
            JSONObject[] partsArray = new JSONObject[this.participants.size()];
            for (int x = 0; x < this.participants.size(); x++) {
                // Every added WindowManager2 must be a ParticipantImpl. Any other implementation
                // throws ClassCastException here.
                partsArray[x] = ((ParticipantImpl) this.participants.get(x)).toJson();
            }

            jsonArrayOfParts = JsonUtils.toJsonArray(partsArray);
        }

        JsonUtils.putValue(instructionObj, "participants", jsonArrayOfParts);

        Log.d(LOG_TAG, "Returning instruction in JSON object form: " + instructionObj);

        return instructionObj;
    }

    @Override
    public final String toString() {
        return "Instruction{" +
                "name=" + name +
                ", recordingStyle='" + recordingStyle + '\'' +
                ", participants=" + participants +
                ", includeAssociations=" + includeAssociations +
                ", excludeAssociations=" + excludeAssociations +
                ", isIncludeAllParts=" + includeAllParts +
                '}';
    }
}
