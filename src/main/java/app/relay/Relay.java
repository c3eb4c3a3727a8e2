/*
 * Converts a relay envelope between org.json objects and plain Java objects. A Relay holds a
 * sender, relay id, message id and an ordered list of Message; each Message holds participants,
 * commands, text lines and tagged data. Every nested type has a matching fromJson/toJson pair, and
 * the parent calls the child's pair for each element in array order. Parsing stops at the first
 * JSONException inside an object's try block and keeps whatever was built before it, while
 * serialization always writes every list key, even as an empty array.
 */
package app.relay;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.signaling.CallView;
import app.signaling3.JsonUtils;
import app.stream.StreamInfoImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Relay {

  private static final String TAG = Relay.class.getName();

  private String from;

  private String relayId;

  private String msgId;

  private final List<Message> messages = new ArrayList<>();


  /**
   * Returns null only for a null argument; any other object yields a Relay, even when its keys are
   * absent.
   */
  public static Relay fromJson(JSONObject jsonObject) {
    if (jsonObject == null) {
      return null;
    }
    Relay relay = new Relay();
    // Scalar fields are set before the try block, so they survive a failure while reading the
    // messages array.
    relay.setFrom(JsonUtils.getString(jsonObject, "from"));
    relay.setRelayId(JsonUtils.getString(jsonObject, "relayId"));
    relay.setMsgId(JsonUtils.getString(jsonObject, "msgId"));
    try {
      JSONObject[] messages = JsonUtils.getJsonObjectArray(jsonObject, "messages");
      // A null array leaves the Relay with no messages rather than failing.
      if (messages != null) {
        for (JSONObject message : messages) {
          relay.addMessage(Message.fromJson(message));
        }
      }
    } catch (JSONException e) {
      // On this exception the Relay is still returned, holding only the messages parsed before the
      // bad element.
      Log.e(TAG, "Error happens when parse json to Relay: " + e.getMessage());
    }
    return relay;
  }

  public String getFrom() {
    return from;
  }

  public void setFrom(String from) {
    this.from = from;
  }

  public void addMessage(Message message) {
    messages.add(message);
  }

  /**
   * The live list is returned, not a copy, so callers that add or remove entries change what
   * toJson writes.
   */
  public List<Message> getMessages() {
    return messages;
  }

  public void setMsgId(String msgId) {
    this.msgId = msgId;
  }

  public String getMsgId() {
    return msgId;
  }

  public void setRelayId(String relayId) {
    this.relayId = relayId;
  }

  public String getRelayId() {
    return relayId;
  }

  /**
   * Use this function to convert Relay into JSONObject
   *
   * @return The JSONObject
   */
  public JSONObject toJson() {
    JSONObject jsonObject = new JSONObject();
    JsonUtils.putValue(jsonObject, "from", from);
    JsonUtils.putValue(jsonObject, "relayId", relayId);
    JsonUtils.putValue(jsonObject, "msgId", msgId);
    // Messages are always written as an array, so a Relay with no messages serializes with
    // "messages": [].
    JSONArray value = new JSONArray();
    for (Relay.Message message : messages) {
      value.put(message.toJson());
    }
    JsonUtils.putValue(jsonObject, "messages", value);
    return jsonObject;
  }

  /**
   * Message which contains the text inside relay.
   */
  public static final class Message {

    /**
     * Filled from the "participants" array by fromJson or from callers; toJson turns each entry
     * into a {uri, stream_id, stream_type} object.
     */
    private final List<CallView> participants = new ArrayList<>();

    private final List<Command> commands = new ArrayList<>();

    private final List<Text> text = new ArrayList<>();

    private final List<Relay.Tag> data = new ArrayList<>();

    /**
     * Only setUri sets this, since fromJson never reads it; in toJson any value other than null or
     * "*" replaces the participant list with a single {"uri": ...} entry.
     */
    private String uri;

    /**
     * The argument must be non-null, because opt is called on it directly. All four sections share
     * one try block, so an exception in an earlier section skips the later ones.
     */
    public static Message fromJson(JSONObject jsonObject) {
      Message message = new Message();
      try {
        // The instanceof guard skips a missing key and any non-array value, such as the "*" string
        // toJson writes; that round trip yields an empty participant list.
        Object participants = jsonObject.opt("participants");
        if (participants instanceof JSONArray) {
          JSONArray jsonArray = (JSONArray)participants;
          for (int i = 0; i < jsonArray.length(); i++) {
            // getJSONObject throws if an element is not an object, which also abandons commands,
            // text and data.
            message.addParticipant(StreamInfoImpl.fromJson(jsonArray.getJSONObject(i)));
          }
        }
        JSONObject[] commandObjects = JsonUtils.getJsonObjectArray(jsonObject, "commands");
        if (commandObjects != null) {
          for (JSONObject object : commandObjects) {
            message.addCommand(Relay.Command.fromJson(object));
          }
        }
        JSONObject[] textObjects = JsonUtils.getJsonObjectArray(jsonObject, "text");
        if (textObjects != null) {
          for (JSONObject object : textObjects) {
            message.addText(Text.fromJson(object));
          }
        }
        JSONObject[] tags = JsonUtils.getJsonObjectArray(jsonObject, "data");
        if (tags != null) {
          for (JSONObject object : tags) {
            message.addData(Relay.Tag.fromJson(object));
          }
        }
      } catch (JSONException e) {
        Log.e(TAG, "Error happens when parse json to Message: " + e.getMessage());
      }
      return message;
    }

    public List<Command> getCommands() {
      return commands;
    }

    public void setUri(String uri) {
      this.uri = uri;
    }

    /**
     * A null or empty list is ignored; otherwise entries are appended after any already present.
     */
    public void addParticipants(List<CallView> participants) {
      if (participants != null && !participants.isEmpty()) {
        this.participants.addAll(participants);
      }
    }

    public void addParticipant(CallView participant) {
      this.participants.add(participant);
    }

    public void addCommand(Relay.Command command) {
      commands.add(command);
    }

    public void addData(Relay.Tag data) {
      this.data.add(data);
    }

    public void addText(Text text) {
      this.text.add(text);
    }

    public List<Relay.Tag> getData() {
      return data;
    }

    public List<Text> getText() {
      return text;
    }

    /**
     * Use this function to convert Message into JSONObject
     *
     * @return The JSONObject
     */
    public JSONObject toJson() {
      JSONObject jsonObject = new JSONObject();
      // There are three shapes. With no participants and uri null or "*", the output is
      // "participants":"*". With participants [a, b] and uri null, it is an array of two objects.
      // With uri "x", it is [{"uri":"x"}] and the participant list is ignored.
      if ((participants.isEmpty() && (uri == null || "*".equals(uri)))) {
        JsonUtils.putValue(jsonObject, "participants", "*");
      } else if (uri == null || "*".equals(uri)) {
        JSONArray array = new JSONArray();
        for (CallView endpoint : participants) {
          JSONObject obj = new JSONObject();
          // The uri comes from the participant's controller name, not from the Message's uri
          // field.
          JsonUtils.putValue(obj, "uri", endpoint.getController().getName());
          JsonUtils.putValue(obj, "stream_id", endpoint.getId());
          JsonUtils.putValue(obj, "stream_type", endpoint.getType());
          array.put(obj);
        }
        JsonUtils.putValue(jsonObject, "participants", array);
      } else {
        JSONObject obj = new JSONObject();
        JsonUtils.putValue(obj, "uri", uri);
        JSONArray arr = new JSONArray();
        arr.put(obj);
        JsonUtils.putValue(jsonObject, "participants", arr);
      }

      // Commands, text and data are always written as arrays, empty ones included.
      JSONArray value = new JSONArray();
      for (Command command : commands) {
        value.put(command.toJson());
      }
      JsonUtils.putValue(jsonObject, "commands", value);

      JSONArray text = new JSONArray();
      for (Relay.Text line: this.text) {
        text.put(line.toJson());
      }
      JsonUtils.putValue(jsonObject, "text", text);

      JSONArray data = new JSONArray();
      for (Relay.Tag dataObj : this.data) {
        data.put(dataObj.toJson());
      }
      JsonUtils.putValue(jsonObject, "data", data);
      return jsonObject;
    }
  }

  public static final class Command {

    private final String directive;

    /**
     * Each map mirrors the top-level keys of one argument object; the list is stored as given, so
     * a caller's later changes show up in getArguments and toJson.
     */
    private final List<Map<?, ?>> arguments;

    public Command(String directive, List<Map<?, ?>> arguments) {
      this.directive = directive;
      this.arguments = arguments;
    }

    /**
     * The directive is read before the try block, so it is kept even if the arguments fail to
     * parse.
     */
    public static Relay.Command fromJson(JSONObject jsonObject) {
      String directive = JsonUtils.getString(jsonObject, "directive");
      List<Map<?, ?>> arguments = new ArrayList<>();
      try {
        JSONObject[] argumentObjects = JsonUtils.getJsonObjectArray(jsonObject, "arguments");
        // A missing arguments array is replaced by an empty one, so the Command gets an empty list
        // rather than null.
        for (JSONObject oldArgument : argumentObjects != null ? argumentObjects : new JSONObject[0]) {
          Map<Object, Object> argument = new HashMap<>();
          Iterator<String> keys = oldArgument.keys();
          while (keys.hasNext()) {
            String key = keys.next();
            // Every value is fetched through JsonUtils.getString, whatever its JSON type, and
            // stored under the same key.
            argument.put(key, JsonUtils.getString(oldArgument, key));
          }
          arguments.add(argument);
        }
      } catch (JSONException e) {
        Log.e(TAG, "Error happens when parse json to Command: " + e.getMessage());
      }
      // After a failure, the Command carries only the argument maps completed before it.
      return new Relay.Command(directive, arguments);
    }

    public List<Map<?, ?>> getArguments() {
      return arguments;
    }

    public String getDirective() {
      return directive;
    }

    /**
     * Use this function to convert Command into JSONObject
     *
     * @return The JSONObject
     */
    public JSONObject toJson() {
      JSONObject jsonObject = new JSONObject();
      JsonUtils.putValue(jsonObject, "directive", directive);

      JSONArray value = new JSONArray();
      // Each map is turned into a JSONObject as it stands. The list must be non-null here, which
      // fromJson always ensures.
      for (Map<?, ?> map : this.arguments) {
        value.put(new JSONObject(map));
      }
      JsonUtils.putValue(jsonObject, "arguments", value);
      return jsonObject;
    }
  }

  public static final class Text {

    private final String thread;

    private final String content;

    public Text(String thread, String content) {
      this.thread = thread;
      this.content = content;
    }

    /**
     * Both fields come from JsonUtils.getString, so a missing key gives whatever that helper
     * returns for absent keys.
     */
    public static Relay.Text fromJson(JSONObject jsonObject) {
      String thread = JsonUtils.getString(jsonObject, "thread");
      String content = JsonUtils.getString(jsonObject, "content");
      return new Relay.Text(thread, content);
    }

    public String getContent() {
      return content;
    }

    public String getThread() {
      return thread;
    }

    /**
     * Use this function to convert Text into JSONObject
     *
     * @return The JSONObject
     */
    public JSONObject toJson() {
      JSONObject jsonObject = new JSONObject();
      JsonUtils.putValue(jsonObject, "thread", thread);
      JsonUtils.putValue(jsonObject, "content", content);
      return jsonObject;
    }
  }

  public static final class Tag {

    private final String tag;

    private final Map<?, ?> content;

    public Tag(String tag, Map<?, ?> content) {
      this.tag = tag;
      this.content = content;
    }

    public static Relay.Tag fromJson(JSONObject jsonObject) {
      String tag = JsonUtils.getString(jsonObject, "tag");
      // keys() is called on this result without a check, so the input is expected to carry a
      // "content" object.
      JSONObject oldContent = JsonUtils.getJsonObject(jsonObject, "content");
      Map<Object, Object> content = new HashMap<>();
      Iterator<String> keys = oldContent.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        // Content is flattened the same way as Command arguments: each top-level key maps to the
        // value fetched through getString.
        content.put(key, JsonUtils.getString(oldContent, key));
      }
      return new Relay.Tag(tag, content);
    }

    public Map<?, ?> getContent() {
      return content;
    }

    public String getTag() {
      return tag;
    }

    /**
     * Use this function to convert Tag into JSONObject
     *
     * @return The JSONObject
     */
    public JSONObject toJson() {
      JSONObject jsonObject = new JSONObject();
      JsonUtils.putValue(jsonObject, "tag", tag);
      // The map is wrapped in a new JSONObject on every call, so the output mirrors the map's
      // current entries.
      JsonUtils.putValue(jsonObject, "content", new JSONObject(content));
      return jsonObject;
    }
  }
}
