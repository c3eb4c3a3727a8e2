package app.conversation;

import app.live.call.Conversation;
import app.live.call.MediaConfig;
import app.live.call.SessionClient;

import android.util.Log;

import java.util.Collection;

import listener.EventTag;

import app.signaling2.Message;
import app.signaling3.Task;

import app.call.CallManager;

/**
 * Manages the set of one or more active conversations that can be created by an active Session.
 *
 * @see Conversation, SessionClient
 */
public class ConversationPackage extends app.signaling3.SessionPackage
{
  private SessionClient config;
  private EventTag eventListener;

  /**
   * Constructs the Conversation package.
   *
   * @param config configuration and environment settings.
   */
  public ConversationPackage(SessionClient config)
  {
    // The default package name is "conversation".
    this(config, "conversation");
  }

  /**
   * Constructs the Conversation package.
   *
   * @param config configuration and environment settings
   * @param name   the name of the package
   */
  public ConversationPackage(SessionClient config, final String name)
  {
    super(name);
    this.config = config;
  }

  /**
   * Creates a conversation, adds the local user as its first participant and registers it with
   * this package.
   *
   * @param key       the identifier for the intended recipient
   * @param subject   the title or identifier for the conversation
   * @param mediaType audio or video
   * @param options   media configuration of the streams that are created without their own
   * @return the conversation
   */
  public Conversation createConversation(final String key, final String subject,
                                         final Conversation.MediaType mediaType, final MediaConfig options)
  {
    // A null or empty key is ignored. A blank subject leaves the topic null.
    ConversationImpl conversation = new ConversationImpl(config, this, key);
    conversation.withSubject(subject);
    conversation.withMediaType(mediaType);
    conversation.withCallConfig(options);

    // Add the initial participant (which is self)
    conversation.addParticipant(getSession().getUserName());

    // Register the sub-session before we start making the call, to avoid problems where we get
    // notifications before the call created event.
    CallManager cp = new CallManager("conversation");
    // The call package shares this package's session.
    cp.attachSession(getSession());
    // Must precede registration, because createStream uses the call package.
    conversation.setCallPackage(cp);
    addEntry(conversation);
    return conversation;
  }

  public void setEventListener(EventTag tagged)
  {
    this.eventListener = tagged;
  }

  /**
   * The listener told of the relay commands, text, data and recording changes that arrive in this
   * package's conversations.
   */
  public EventTag getEventListener()
  {
    return eventListener;
  }

  /**
   * Frames for a conversation this package does not hold are only logged.
   */
  @Override
  protected void onMessage(final Message message)
  {
    Log.w("ConversationPackage", "No conversation for " + message.getControlString());
  }

  @Override
  protected void onEntries(final Collection<Task> tasks)
  {
  }
}
