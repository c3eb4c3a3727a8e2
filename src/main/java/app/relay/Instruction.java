/*
 * Converts a relay instruction between JSON and an object holding an InstructionType name, a
 * recording style, include and exclude association lists and a list of participant streams.
 * fromJson reads each key through JsonUtils. An unknown or missing name is logged and left null. A
 * JSONException stops parsing but still returns the instruction filled so far. toJson writes the
 * name and style, writes the association arrays only when non-empty, and writes participants
 * either as ["*"] or as each participant's ParticipantImpl JSON.
 */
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
 * The type Instruction.
 */
public class Instruction {

    private static final String TAG = Instruction.class.getName();
    /**
     * The enum InstructionType.
     * Contains a list of the possible instructions.
     */
    public enum InstructionType {
        /**
         * fromJson matches instruction_name against these constant names exactly, lower case and
         * underscores included, so renaming a constant changes which incoming names parse.
         */
        add_stream,
        remove_stream,
        begin_record,
        end_record,
        media_direction,
        video_layout,
        list_participants,
        recording_rules,
        pause_resume_stream,
        update_profile,
        cancel,
        annotate_start,
        annotate_stop,
        annotate_customer_stream,
        video_annotate_start,
        video_annotate_stop,
        annotate_associate_stream,
        show_screen_share,
        hide_screen_share,
        stop_screen_share,
        hidden_screen_share,
        create_sidebar,
        remote_add_stream,
        transfer_started,
        transfer_start_stream,
        transfer_completed,
        transfer_failed,
        transfer_stopped,
        freeze_customer_stream,
        unfreeze_customer_stream,
        send_text_snippet
    }

    /**
     * toJson casts every entry to ParticipantImpl, so any other StreamController added here throws
     * ClassCastException at serialization.
     */
    private List<StreamController> participants = new ArrayList<>();
    private InstructionType instructionName;
    /**
     * When true, toJson writes the wildcard ["*"] in place of the participant list.
     */
    private boolean includeAllParts = false;
    /**
     * Must stay non-null: addIncludeAssociation and toJson's isEmpty check dereference it, and
     * setIncludeAssociations stores whatever reference it is given.
     */
    private List<String> includeAssociations = new ArrayList<>();
    private List<String> excludeAssociations = new ArrayList<>();
    private String recordingStyle;

    /**
     * Gets instruction.
     *
     * @param jsonObject the jsonObject to convert to the relay object.
     * @return the instruction
     */
    public static Instruction fromJson(JSONObject jsonObject) {

        Log.d(TAG, "Creating Instruction from JSON object: " + jsonObject);
        // Null input, and an object with no keys such as {}, both give null.
        if (jsonObject == null || jsonObject.length() < 1) {
            return null;
        }
        Instruction instruction = new Instruction();
        try {

            // An instruction_name that is missing or not a constant name leaves the name null.
            try {
                // This inner catch keeps a bad or missing name from stopping the rest of the
                // parse; the name just stays null.
                instruction.setInstructionName(InstructionType.valueOf(JsonUtils.getString(jsonObject, "instruction_name")));
            } catch (IllegalArgumentException | NullPointerException ex) {
                Log.w(TAG, "Unknown instruction_name: " + ex.getMessage());
            }
            // The style is stored as returned, with no empty-to-null step as in EnquiryData.
            instruction.setRecordingStyle(JsonUtils.getString(jsonObject, "recording_style"));

            String _includeAssociations = JsonUtils.getString(jsonObject, "include_associations");
            Log.d(TAG, ".. includeAssociations= " + _includeAssociations);
            if (_includeAssociations != null && _includeAssociations.length() > 0) {
                // The value must be JSON array text. A parse failure here skips
                // exclude_associations and participants, because they are read afterwards.
                JSONArray jIncludeAssociations = new JSONArray(_includeAssociations);
                for (int i = 0; i < jIncludeAssociations.length(); i++) {
                    instruction.addIncludeAssociation(jIncludeAssociations.getString(i));
                }
            }

            String _excludeAssociations = JsonUtils.getString(jsonObject, "exclude_associations");
            Log.d(TAG, ".. excludeAssociations= " + _excludeAssociations);
            if (_excludeAssociations != null && _excludeAssociations.length() > 0) {
                JSONArray jExcludeAssociations = new JSONArray(_excludeAssociations);
                for (int i = 0; i < jExcludeAssociations.length(); i++) {
                    instruction.addExcludeAssociation(jExcludeAssociations.getString(i));
                }
            }

            String participants = JsonUtils.getString(jsonObject, "participants");
            Log.d(TAG, ".. participants= " + participants);
            if (participants != null && participants.length() > 0) {
                JSONArray participantsJSON = new JSONArray(participants);
                for (int i = 0; i < participantsJSON.length(); i++) {
                    // Each array element must be a JSON object; otherwise getJSONObject throws,
                    // earlier participants stay, and later ones are skipped.
                    StreamController stream = ParticipantImpl.fromJson(participantsJSON.getJSONObject(i));
                    instruction.addParticipant(stream);
                }
            }
        } catch (JSONException jEx) {
            // Unlike EnquiryData, a parse failure still returns the partly filled instruction
            // rather than null.
            Log.e(TAG, "Parse json failed: " + jEx.getMessage());
        }

        Log.d(TAG, "Returning instruction: " + instruction);

        return instruction;
    }


    /**
     * Instruction name instruction type.
     *
     * @return instruction type instruction type
     */
    public InstructionType getInstructionName() {
        return instructionName;
    }

    /**
     * Add exclude association.
     *
     * @param excludeAssociation the exclude association
     */
    public void addExcludeAssociation(String excludeAssociation) {
        excludeAssociations.add(excludeAssociation);
    }

    /**
     * Sets exclude associations.
     *
     * @param excludeAssociations the exclude associations
     */
    public void setExcludeAssociations(List<String> excludeAssociations) {
        // Stores the caller's list by reference, so later changes on either side are shared; null
        // breaks addExcludeAssociation and toJson.
        this.excludeAssociations = excludeAssociations;
    }

    /**
     * Add participant.
     *
     * @param stream the stream to add
     */
    public void addParticipant(StreamController stream) {
        participants.add(stream);
    }

    /**
     * Sets instruction name.
     *
     * @param instructionName the instruction type
     */
    public void setInstructionName(InstructionType instructionName) {
        this.instructionName = instructionName;
    }

    /**
     * Gets participants.
     *
     * @return participants participants
     */
    public List<StreamController> getParticipants() {
        return participants;
    }

    /**
     * Add include association.
     *
     * @param includeAssociation the include association
     */
    public void addIncludeAssociation(String includeAssociation) {
        includeAssociations.add(includeAssociation);
    }

    /**
     * Sets include associations.
     *
     * @param includeAssociations the include associations
     */
    public void setIncludeAssociations(List<String> includeAssociations) {
        // Stores the caller's list by reference, with the same sharing and null rule as
        // setExcludeAssociations.
        this.includeAssociations = includeAssociations;
    }

    /**
     * toJson converts the cloud object data to JSONObject
     *
     * @return the JSONObject
     */
    public JSONObject toJson() {
        Log.d(TAG, "Creating JSON object from: " + toString());
        JSONObject instruction = new JSONObject();

        JsonUtils.putValue(instruction, "instruction_name", instructionName);
        JsonUtils.putValue(instruction, "recording_style", recordingStyle);

        if (!includeAssociations.isEmpty()) {
            // The list goes to JsonUtils as an Object array in list order; nothing is added when
            // the list is empty.
            JsonUtils.putValue(instruction, "include_associations", JsonUtils.toJsonArray(includeAssociations.toArray()));
        }

        if (!excludeAssociations.isEmpty()) {
            JsonUtils.putValue(instruction, "exclude_associations", JsonUtils.toJsonArray(excludeAssociations.toArray()));
        }

        JSONArray jParticipants;
        if (includeAllParts) {
            jParticipants = JsonUtils.toJsonArray(new String[]{"*"});
        } else {
            // The array is sized to the list, and each slot is filled by position, so the JSON
            // keeps the list order.
            JSONObject[] _participants = new JSONObject[participants.size()];
            for (int i = 0; i < participants.size(); i++) {
                StreamController p = participants.get(i);
                _participants[i] = ((ParticipantImpl) p).toJson();
            }
            jParticipants = JsonUtils.toJsonArray(_participants);
        }
        // The participants key is always written: with no participants and includeAllParts false
        // it holds an empty array.
        JsonUtils.putValue(instruction, "participants", jParticipants);

        Log.d(TAG, "Returning instruction in JSON object form: " + instruction);

        return instruction;
    }

    /**
     * Sets recording style.
     *
     * @param recordingStyle the recording style
     */
    public void setRecordingStyle(String recordingStyle) {
        this.recordingStyle = recordingStyle;
    }

    @Override
    public final String toString() {
        // Lists every field, including includeAllParts, for the debug logging in fromJson and
        // toJson.
        return "Instruction{"
                + "name=" + instructionName
                + ", recordingStyle='" + recordingStyle + "'"
                + ", participants=" + participants
                + ", includeAssociations=" + includeAssociations
                + ", excludeAssociations=" + excludeAssociations
                + ", isIncludeAllParts=" + includeAllParts
                + '}';
    }
}
