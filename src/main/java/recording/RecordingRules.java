/*
 * Holds the name lists that decide which conversations, UI associations and participants are
 * recorded, along with a recordAllParticipants flag and a recording style. The five lists are
 * created empty in the constructor and are final. The getters return the live lists, so callers
 * fill the rules by adding to the returned list. EnquiryData.toJson reads these same lists to
 * build its include and exclude arrays.
 */
package recording;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes the rules that control which streams in a conversation should be
 * recorded.
 */
public class RecordingRules {

    private boolean recordAllParticipants;

    private String recordingStyle;

    private final List<String> includeConversations;

    private final List<String> excludeConversations;

    private final List<String> includeAssociations;

    private final List<String> excludeAssociations;

    private final List<String> includeParticipants;

    /**
     * Creating every list here guarantees that the getters never return null, which
     * EnquiryData.toJson relies on when it loops over them.
     */
    public RecordingRules () {
        this.includeConversations = new ArrayList<>();
        this.excludeConversations = new ArrayList<>();
        this.includeAssociations = new ArrayList<>();
        this.excludeAssociations = new ArrayList<>();
        this.includeParticipants = new ArrayList<>();
    }

    /**
     * Returns the list itself rather than a copy, so additions through it change these rules
     * directly; the other four getters behave the same.
     */
    public List<String> getExcludeAssociations() {
        return excludeAssociations;
    }

    public List<String> getExcludeConversations() {
        return excludeConversations;
    }

    public List<String> getIncludeAssociations() {
        return includeAssociations;
    }

    public List<String> getIncludeConversations() {
        return includeConversations;
    }

    public List<String> getIncludeParticipants() {
        return includeParticipants;
    }

    /**
     * Prints every field, including the flag and style, which EnquiryData logs when it serialises
     * an enquiry.
     */
    @Override
    public final String toString() {
        return "RecordingRules{" +
                "recordAllParticipants=" + recordAllParticipants +
                ", recordingStyle='" + recordingStyle + '\'' +
                ", includeConversations=" + includeConversations +
                ", excludeConversations=" + excludeConversations +
                ", includeAssociations=" + includeAssociations +
                ", excludeAssociations=" + excludeAssociations +
                ", includeParticipants=" + includeParticipants +
                '}';
    }
}
