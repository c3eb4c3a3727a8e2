package app.relay;

import java.util.ArrayList;
import java.util.List;

/**
 * The type RecordingRules.
 */
public class RecordingRules {

    final private List<String> includeConversations = new ArrayList<>();
    final private List<String> excludeConversations = new ArrayList<>();
    final private List<String> includeAssociations = new ArrayList<>();
    final private List<String> excludeAssociations = new ArrayList<>();
    final private List<String> includeParticipants = new ArrayList<>();
    /**
     * recordAllParticipants and recordingStyle appear only in toString. None of the shown methods
     * set them.
     */
    private boolean recordAllParticipants;
    /**
     * The enabled flags are independent of the lists: a flag can be true with an empty list, and a
     * list can have entries while its flag is false. EnquiryData sets each flag when the matching
     * text is non-empty.
     */
    private boolean includeConversationsEnabled;
    private boolean excludeConversationsEnabled;
    private String recordingStyle;

    /**
     * Gets exclude associations.
     *
     * @return the list of exclude associations
     */
    public List<String> getExcludeAssociations() {
        return excludeAssociations;
    }

    /**
     * Add exclude association.
     *
     * @param excludeAssociation the exclude association to add
     */
    public void addExcludeAssociation(String excludeAssociation) {
        this.excludeAssociations.add(excludeAssociation);
    }

    /**
     * Sets exclude conversations.
     *
     * @param b boolean whether to exclude conversations whilst recording
     */
    public void setExcludeConversations(boolean b) {
        this.excludeConversationsEnabled = b;
    }

    /**
     * Gets exclude conversations.
     *
     * @return the exclude conversations
     */
    public List<String> getExcludeConversations() {
        return excludeConversations;
    }

    /**
     * Add exclude conversation.
     *
     * @param excludeConversation the conversation to be excluded from the recording
     */
    public void addExcludeConversation(String excludeConversation) {
        this.excludeConversations.add(excludeConversation);
    }

    /**
     * Sets include conversations.
     *
     * @param b boolean whether or not include conversations is enabled whilst recording
     */
    public void setIncludeConversations(boolean b) {
        this.includeConversationsEnabled = b;
    }

    /**
     * Gets include associations.
     *
     * @return the list of include associations
     */
    public List<String> getIncludeAssociations() {
        return includeAssociations;
    }

    /**
     * Add include association.
     *
     * @param includeAssociation the association to include
     */
    public void addIncludeAssociation(String includeAssociation) {
        this.includeAssociations.add(includeAssociation);
    }

    /**
     * Gets include conversations.
     *
     * @return list of conversations to be included in recording
     */
    public List<String> getIncludeConversations() {
        return includeConversations;
    }

    /**
     * Add include conversation.
     *
     * @param includeConversation the conversation to be included in the recording
     */
    public void addIncludeConversation(String includeConversation) {
        this.includeConversations.add(includeConversation);
    }

    /**
     * Gets include participants.
     *
     * @return list of include participants
     */
    public List<String> getIncludeParticipants() {
        return includeParticipants;
    }

    /**
     * Add include participant.
     *
     * @param includeParticipant the include participant
     */
    public void addIncludeParticipant(String includeParticipant) {
        this.includeParticipants.add(includeParticipant);
    }

    /**
     * Is exclude conversations boolean.
     *
     * @return the boolean
     */
    public boolean isExcludeConversations() {
        return excludeConversationsEnabled;
    }

    /**
     * Is include conversations boolean.
     *
     * @return true if include conversations is enabled
     */
    public boolean isIncludeConversations() {
        return includeConversationsEnabled;
    }

    /**
     * Omits the include and exclude enabled flags, so two rules objects can print the same and
     * still differ.
     */
    @Override
    public final String toString() {
        return "RecordingRules{"
                + "recordAllParticipants=" + recordAllParticipants
                + ", recordingStyle='" + recordingStyle + "'"
                + ", includeConversations=" + includeConversations
                + ", excludeConversations=" + excludeConversations
                + ", includeAssociations=" + includeAssociations
                + ", excludeAssociations=" + excludeAssociations
                + ", includeParticipants=" + includeParticipants
                + '}';
    }
}
