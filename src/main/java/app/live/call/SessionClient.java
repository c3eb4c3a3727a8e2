package app.live.call;

import android.util.Log;

import app.conversation.ConversationPackage;
import app.live.view.LiveFragment;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import listener.EventTag;
import listener.ResponseListener;

import app.signaling3.TransportConfig;
import app.signaling3.IceServerProvider;
import app.signaling3.SessionState;
import app.telemetry.StatusCode;
import java.util.List;
import app.signaling3.WebSocketSession;

/**
 * Wraps a WebSocketSession. Configure it with the with* methods, then call build() to create the
 * session.
 */
public class SessionClient {
    /** Log message tag. */
    private final static String TAG = SessionClient.class.getCanonicalName();
    /** All possible config options for this instance. */
    public enum ConfigKey {
        /**
         * Each constant maps to the property name that withProperty hands to the session builder.
         */
        ack_interval("wsc.android.session.ack_interval"),
        busy_ping_interval("wsc.android.session.busy_ping_interval"),
        idle_ping_interval("wsc.android.session.idle_ping_interval"),
        reconnect_interval("wsc.android.session.reconnect_interval"),
        reconnect_time("wsc.android.session.reconnect_time"),
        force_new_peerconnection("wsc.android.call.peerconnection.forceNew");

        private String value;
        ConfigKey(String value) {
            this.value = value;
        }

        String getValue() {
            return value;
        }
    }

    /** All possible connection states. */
    public enum ConnectionState {
        NONE,
        CONNECTED,
        RECONNECTING,
        FAILED,
        HIBERNATED,
        CLOSED
    }

    /** Active sessions/connections. */
    private WebSocketSession session;
    /** Recorded timestamps by key. **/
    private Map<String, Long> timeStamps = new LinkedHashMap<>();
    /** Volume level. */
    private Call2.VolumeLevel volumeLevel = Call2.VolumeLevel.OFF;
    /** Builder to create a session instance. */
    private WebSocketSession.Builder builder;
    /** Conversation package for message handling. */
    private ConversationPackage messageHandler;

    /**
     * Http context options wrapper for passing in certificate info. Also provides internal method to
     * get TransportConfig.
     */
    public static class HttpOptions {
        private final TransportConfig.Builder builder;
        /**
         * Built on the first buildContext() call and reused afterwards.
         */
        private TransportConfig context;

        public HttpOptions(SSLContext sslContext) {
            this.builder = TransportConfig.Builder.create();
            // With a null SSLContext the builder keeps its own default.
            if (sslContext != null) {
                builder.setSslContext(sslContext);
            }
        }

        public void addHeader(String key, String value) {
            builder.addHeader(key, value);
        }

        TransportConfig buildContext() {
            // Headers added after the first buildContext() call are not in the cached context.
            if (context == null) {
                context = builder.build();
            }
            return context;
        }
    }

    /**
     * Build an instance of session.
     *
     * @param userName username for this session instance.
     * @param baseUrl base or classic url e.g. ws://[host]:[port].
     */
    public SessionClient(String userName, String baseUrl) {
        try {
            // A malformed baseUrl is logged and rejected with IllegalArgumentException.
            this.builder = WebSocketSession.Builder.create(new URI(baseUrl));
            this.builder.withUserName(userName);
            // Created and registered here so that withMessageHandler can set its listener later.
            this.messageHandler = new ConversationPackage(this);
            this.builder.withPackage(messageHandler);
        } catch (URISyntaxException e) {
            Log.e(TAG, "Got error when create Connection ", e);
            throw new IllegalArgumentException("Malformed base url", e);
        }
    }

    /**
     * End this session if active.
     */
    public void disconnect() {
        // No-op before build(). The session reference is kept after close.
        if (session != null) {
            session.close();
        }
    }

    /**
     * Retrieves the current volume level.
     * @return VolumeLevel.
     */
    public Call2.VolumeLevel getVolumeLevel() {
        return volumeLevel;
    }

    /**
     * Record current unix time in the map using given key.
     * @param key key
     */
    public void recordTime(String key) {
        putTimestamp(key, System.currentTimeMillis());
    }

    /**
     * Record given time this timestamps array using given key.
     * @param key key
     * @param timestamp timestamp
     */
    /**
     * The recorded client event times in insertion order; the final audit carries them.
     */
    public Map<String, Long> getTimeStamps() {
        return timeStamps;
    }

    public void putTimestamp(String key, long timestamp) {
        // LinkedHashMap keeps first-insertion order. Recording an existing key again replaces its
        // time but not its position.
        timeStamps.put(key, timestamp);
    }

    /**
     * Create a default video call using the instance of this session.
     *
     * @return Conversation for a video call.
     */
    public Conversation createVideoCall() {
        // Returns null until build() has run and the session reports CONNECTED.
        if (session == null || session.getState() != SessionState.CONNECTED) {
            Log.e(TAG, "Session is not available or not connected.");
            return null;
        }

        // Both audio and video send and receive. The max video bitrate is read from
        // LiveFragment.uiEvents.count at call time.
        MediaConfig mediaConfig = new MediaConfig(
                MediaConfig.Direction.sendrecv, MediaConfig.Direction.sendrecv,
                LiveFragment.uiEvents.count);
        return messageHandler.createConversation(null, null, Conversation.MediaType.video, mediaConfig);
    }

    public void setVolumeLevel(Call2.VolumeLevel volumeLevel) {
        this.volumeLevel = volumeLevel;
    }

    /*  SessionClient Builder methods. */
    /**
     * Builds an instance of SessionClient
     * @return This instance.
     */
    public SessionClient build() {
        // Calling build() again replaces session without closing the previous one.
        this.session = this.builder.build();
        return this;
    }

    public SessionClient withConnectionCallback(final ResponseListener callback) {
        // A null callback registers neither the connection callback nor the observer. The
        // session's state changes reach the callback as the ConnectionState of the same name.
        if (callback != null) {

            builder.withListener(new WebSocketSession.ConnectionListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(StatusCode code) {
                    callback.onResponse(ConnectionState.FAILED);
                }
            });

            builder.withObserver(new WebSocketSession.SessionObserver() {
                @Override
                public void onStateChange(SessionState state) {
                    for (ConnectionState connectionState : ConnectionState.values()) {
                        if (connectionState.name().equals(state.name())) {
                            callback.onResponse(connectionState);
                        }
                    }
                }

                @Override
                public void onIceServers(List<IceServerProvider.IceServer> iceServers) {
                }
            });
        }
        return this;
    }

    public SessionClient withContext(Object context) {
        // A null context is ignored.
        if (context != null) {
            builder.withContext(context);
        }
        return this;
    }

    /**
     * Sets message listener.
     * @param callback Listener to message events.
     * @return This instance.
     */
    public SessionClient withMessageHandler(EventTag callback) {
        // A null callback leaves any earlier listener in place.
        if (callback != null) {
            messageHandler.setEventListener(callback);
        }
        return this;
    }

    public SessionClient withPingPongMessage(String pingMessage, String pongMessage) {
        builder.withPingPong(pingMessage, pongMessage);
        return this;
    }

    public SessionClient withProperty(ConfigKey key, Object value) {
        // key must be non-null. Its mapped property name is sent, not the constant name.
        builder.withAttribute(key.getValue(), value);
        return this;
    }

    public SessionClient withHttpContext(HttpOptions options) {
        if (options != null) {
            // Repeated calls pass the same cached TransportConfig.
            builder.withContainer(options.buildContext());
        }
        return this;
    }

}
