/*
 * Builds the JSON envelope of a recording message: from, relayId, msgId and a "messages" array
 * holding one object per ParticipantCommand, in the order they were added. Each ParticipantCommand
 * addresses all participants ("*"), a list of stream windows, or a single URI. It also carries
 * arrays of directives, text thread messages and tagged data maps, each serialised by that
 * message's own toJson. The envelope only gathers the commands; addressing and content are decided
 * in ParticipantCommand.toJson.
 */
package recording;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.signaling3.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import app.live.call.Window2;

/**
 * POJO representing the top level envelope of a recording message
 */
public final class MessageEnvelope {

    private String from;
    private String relayId;
    private String msgId;
    /**
     * Final and filled only through addMessage; toJson writes "messages" even when no command was
     * added, as an empty array.
     */
    private final List<ParticipantCommand> messages = new ArrayList<>();

    public void addMessage(final ParticipantCommand command) {
        this.messages.add(command);
    }

    public void setFrom(final String nfrom) {
        this.from = nfrom;
    }

    public void setMsgId(final String nmsgId) {
        this.msgId = nmsgId;
    }

    public void setRelayId(final String nrelayId) {
        this.relayId = nrelayId;
    }

    public JSONObject toJson() {
        final JSONObject env = new JSONObject();
        JsonUtils.putValue(env, "from", this.from);
        JsonUtils.putValue(env, "relayId", this.relayId);
        JsonUtils.putValue(env, "msgId", this.msgId);

        final JSONArray array = new JSONArray();
        for (ParticipantCommand nextMessage : this.messages) {
            array.put(nextMessage.toJson());
        }
        JsonUtils.putValue(env, "messages", array);
        return env;
    }

    /**
     * Participant command
     */
    public static final class ParticipantCommand {
        private String participantUri;
        /**
         * Windows used only when participantUri is null or "*"; a concrete URI overrides them in
         * toJson.
         */
        private final List<Window2> participants = new ArrayList<>();

        private final List<DirectiveMessage> commands = new ArrayList<>();
        private final List<ThreadMessage> texts = new ArrayList<>();

        // arbitrary data messages
        private final List<ContentMessage> data = new ArrayList<>();

        public void addCommand(final DirectiveMessage directive) {
            this.commands.add(directive);
        }

        public void addData(final ContentMessage dataMessage) {
            this.data.add(dataMessage);
        }

        /**
         * Null or empty input is ignored; other windows are appended after any existing ones, and
         * duplicates are kept.
         */
        public void addParticipants(final List<Window2> windows) {
            if (windows != null && !windows.isEmpty()) {
                this.participants.addAll(windows);
            }
        }

        public void addText(final ThreadMessage threadMessage) {
            this.texts.add(threadMessage);
        }

        public void setParticipantUri(final String uri) {
            this.participantUri = uri;
        }

        /**
         * Picks one of three shapes for "participants". With the URI null or "*" and no windows,
         * it writes the string "*". With the URI null or "*" and two windows, it writes an array
         * of two objects, each with uri, stream_id and stream_type. With the URI "abc", it writes
         * [{"uri":"abc"}] and ignores any windows.
         */
        public JSONObject toJson() {
            final JSONObject participantCommand = new JSONObject();

            if (this.participants.isEmpty() && (this.participantUri == null || "*".equals(this.participantUri))) {
                JsonUtils.putValue(participantCommand, "participants", "*");
            } else if (this.participantUri == null || "*".equals(this.participantUri)) {
                final JSONArray participantsArray = new JSONArray();
                for (Window2 window : participants) {
                    final JSONObject participant = new JSONObject();
                    // The per-window uri is the title of the window's manager, not participantUri,
                    // because this branch is only reached when participantUri is null or "*".
                    JsonUtils.putValue(participant, "uri", window.getManager().getTitle());
                    JsonUtils.putValue(participant, "stream_id", window.getId());
                    JsonUtils.putValue(participant, "stream_type", window.getType());

                    participantsArray.put(participant);
                }
                JsonUtils.putValue(participantCommand, "participants", participantsArray);
            } else {
                final JSONObject object = new JSONObject();
                JsonUtils.putValue(object, "uri", this.participantUri);

                final JSONArray participantsArray = new JSONArray();
                participantsArray.put(object);

                JsonUtils.putValue(participantCommand, "participants", participantsArray);
            }

            // The commands, text and data arrays are always written, as empty arrays when nothing
            // was added, so the receiver sees all three keys.
            final JSONArray commands = new JSONArray();
            for (DirectiveMessage command : this.commands) {
                commands.put(command.toJson());
            }
            JsonUtils.putValue(participantCommand, "commands", commands);

            final JSONArray textsArray = new JSONArray();
            for (ThreadMessage message : this.texts) {
                textsArray.put(message.toJson());
            }
            JsonUtils.putValue(participantCommand, "text", textsArray);

            final JSONArray dataArray = new JSONArray();
            for (ContentMessage message : this.data) {
                dataArray.put(message.toJson());
            }
            JsonUtils.putValue(participantCommand, "data", dataArray);

            return participantCommand;
        }
    }

    public static final class ContentMessage {
        private String tag;

        private Map<?, ?> content;

        /**
         * The content map is copied into a new JSONObject under "content", next to the tag string.
         */
        public JSONObject toJson() {
            final JSONObject message = new JSONObject();
            JsonUtils.putValue(message, "tag", this.tag);
            JsonUtils.putValue(message, "content", new JSONObject(content));

            return message;
        }
    }

    /**
     * directive
     */
    public static final class DirectiveMessage {
        private final String directive;
        private final List<Map<?, ?>> arguments;

        /**
         * arguments is stored as given and is iterated in toJson, so it must be non-null by the
         * time toJson runs.
         */
        public DirectiveMessage(String directive, List<Map<?, ?>> arguments) {
            this.directive = directive;
            this.arguments = arguments;
        }

        public JSONObject toJson() {
            final JSONObject directiveCommand = new JSONObject();
            JsonUtils.putValue(directiveCommand, "directive", this.directive);

            final JSONArray argumentArray = new JSONArray();
            // Each argument map becomes one JSON object, kept in list order inside "arguments".
            for (Map<?, ?> dataMap : this.arguments) {
                argumentArray.put(new JSONObject(dataMap));
            }
            JsonUtils.putValue(directiveCommand, "arguments", argumentArray);

            return directiveCommand;
        }
    }

    public static final class ThreadMessage {
        private String thread;

        private String content;

        /**
         * Produces a two-key object: the thread name and the text content.
         */
        public JSONObject toJson() {
            final JSONObject message = new JSONObject();
            JsonUtils.putValue(message, "thread", this.thread);
            JsonUtils.putValue(message, "content", this.content);

            return message;
        }
    }
}
