/*
 * Front end for a WebSocket signaling connection. The constructor prepares a WebSocketSession
 * builder for a server URI and user name, the with-methods add configuration and listeners to that
 * builder, and connect builds the session from the builder as configured so far. startCall returns
 * a conversation only once that session reports CONNECTED. A ConversationManager created in the
 * constructor serves as the builder's container and creates the conversations. The class also
 * keeps a video mode and an insertion-ordered timestamp map for callers.
 */
package app.signaling;

import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import app.callbacks.ConnectionMetricsListener;
import app.callbacks.SessionListener;
import app.signaling3.IceServerProvider;
import app.signaling3.SessionState;
import app.signaling3.TransportConfig;
import app.signaling3.WebSocketSession;
import app.stream.ConversationManager;
import app.telemetry.StatusCode;

import oracle.live.api.CommunicationFragment;

public class SignalingConnection {

    private static final String TAG = SignalingConnection.class.getName();
    /**
     * Starts as OFF and is only read and written through getMode and setMode.
     */
    private MediaCall.VideoMode mode = MediaCall.VideoMode.OFF;
    private ConversationManager listener;
    private WebSocketSession session;
    /**
     * LinkedHashMap keeps keys in first-insertion order; marking a key again overwrites its time
     * without moving it.
     */
    private Map<String, Long> timestamps = new LinkedHashMap<>();
    private WebSocketSession.Builder sessionBuilder;

    /**
     * <p>
     *       Builds a client configuration.
     * </p>
     * <pre>
     * Usage:
     *
     * String uri = "ws://signaling.example:7080/chat/room_1";
     *
     * ClientConfig clientConfig = new ClientConfig(sslContext);
     * clientConfig.addParameter("Authorization", "Basic &lt;credentials&gt;");
     *
     * SignalingConnection connection = new SignalingConnection(from, uri)
     *     .withConfig(clientConfig);
     * connection.connect();
     *
     * </pre>
     */
    public static class ClientConfig {

        private final TransportConfig.Builder builder;
        private TransportConfig config;

        /**
         * Constructs a new client for WebSocket Session
         */
        public ClientConfig(SSLContext sslContext) {
            this.builder = TransportConfig.Builder.create();
            // A null SSLContext leaves the transport builder without an explicit context.
            if (sslContext != null) {
                this.builder.setSslContext(sslContext);
            }
        }

        /**
         * The TransportConfig is built on the first call and cached; later calls return the same
         * object without building again.
         */
        TransportConfig buildConfig() {
            if (config == null) {
                config = builder.build();
            }
            return config;
        }

        /**
         * Adds an http header parameter which is sent with connection request message.
         */
        public void addParameter(String name, String value) {
            builder.addHeader(name, value);
        }
    }

    /**
     * Creates a connection for the given user and server URI.
     */
    public SignalingConnection(String from, String to) {
        // A malformed URI is logged and rejected with IllegalArgumentException.
        try {
            // The URI is parsed first, so a malformed address fails before the ConversationManager
            // is created.
            this.sessionBuilder = WebSocketSession.Builder.create(new URI(to));
            this.sessionBuilder.withUserName(from);
            // The manager receives this connection and is also registered as the builder's
            // container, so the built session and startCall use the same manager.
            this.listener = new ConversationManager(this);
            this.sessionBuilder.withContainer(listener);
        } catch (URISyntaxException e) {
            Log.e(TAG, "Got error when create Connection ", e);
            throw new IllegalArgumentException("Malformed base url", e);
        }
    }

    /**
     * Returns self for apply the client configuration.
     */
    public SignalingConnection withConfig(ClientConfig clientConfig) {
        // A null config is ignored.
        if (clientConfig != null) {
            sessionBuilder.withConfig(clientConfig.buildConfig());
        }
        return this;
    }

    public SignalingConnection withPayload(Object payload) {
        if (payload != null) {
            sessionBuilder.withContext(payload);
        }
        return this;
    }

    /**
     * Returns self after adding a header, a name and value pair.
     */
    public SignalingConnection withHeader(String header, String value) {
        sessionBuilder.withPingPong(header, value);
        return this;
    }

    /**
     * Returns self after adding a session option, an option and value pair.
     */
    public SignalingConnection withOption(SessionOption option, Object value) {
        // The builder receives the option's dotted property key with the value unchanged:
        // reconnect_interval, for example, becomes wsc.android.session.reconnect_interval.
        sessionBuilder.withAttribute(option.getValue(), value);
        return this;
    }

    /**
     * Returns self after adding a connection listener for the connection.
     */
    public SignalingConnection withListener(final SessionListener sessionListener) {
        // With a null listener nothing is registered. Otherwise two adapters are added. Connection
        // outcomes go to onError with the numeric status code or to onStart, and session changes
        // go to onStateChanged and onTracksChanged.
        if (sessionListener != null) {
            sessionBuilder.withListener(new WebSocketSession.ConnectionListener() {
                @Override
                public void onError(StatusCode status) {
                    sessionListener.onError(status.getCode());
                }

                @Override
                public void onSuccess() {
                    sessionListener.onStart();
                }
            });
            sessionBuilder.withObserver(new WebSocketSession.SessionObserver() {
                @Override
                public void onStateChange(SessionState state) {
                    // The session state is mapped by name into ConnectionState, so every state
                    // name the session reports must exist in that enum, or valueOf throws
                    // IllegalArgumentException.
                    sessionListener.onStateChanged(ConnectionState.valueOf(state.name()));
                }

                @Override
                public void onIceServers(List<IceServerProvider.IceServer> servers) {
                    // A null or empty server list produces no callback. Otherwise each provider
                    // entry is copied into this class's IceServer with its url, username,
                    // credential and ttl.
                    if (servers != null && servers.size() > 0) {
                        List<IceServer> serverList = new ArrayList<>();
                        for (IceServerProvider.IceServer server : servers) {
                            IceServer server1 = new IceServer(server.getUrl(), server.getUsername(), server.getCredential(), server.getTtl());
                            serverList.add(server1);
                        }
                        sessionListener.onTracksChanged(serverList);
                    }
                }
            });
        }
        return this;
    }

    /**
     * Returns self after adding a peer connection listener.
     */
    public SignalingConnection withRemoteMediaListener(ConnectionMetricsListener metricsListener) {
        if (metricsListener != null) {
            listener.setListener(metricsListener);
        }
        return this;
    }

    /**
     * Disconnects the WebSocket connection.
     */
    public void close() {
        // Before connect the session is null, so close does nothing.
        if (session != null) {
            session.close();
        }
    }

    // Records the current time under the given key.
    public void markTimestamp(String key) {
        putTimestamp(key, System.currentTimeMillis());
    }

    public void putTimestamp(String key, long timestamp) {
        timestamps.put(key, timestamp);
    }

    public void setMode(MediaCall.VideoMode mode) {
        this.mode = mode;
    }

    public Map<String, Long> getTimestamps() {
        return timestamps;
    }

    public MediaCall.VideoMode getMode() {
        return mode;
    }

    /**
     * Starts a bidirectional media call.
     */
    public ConversationSession startCall() {
        // Returns null rather than throwing when connect has not run or the session is not
        // CONNECTED, so callers must check the result.
        if (session == null || session.getState() != SessionState.CONNECTED) {
            Log.e(TAG, "Session is not available or not connected.");
            return null;
        }

        // New conversations start as video, with audio and video both sendrecv and the default
        // bitrate flags; the two null arguments go to createConversation as they are.
        MediaState mediaState = new MediaState(MediaState.Direction.sendrecv, MediaState.Direction.sendrecv, CommunicationFragment.MediaDefaults.maxVideoBitrate);
        return listener.createConversation(null, null, ConversationSession.MediaKind.video, mediaState);
    }

    /**
     * Starts the WebSocket connection.
     */
    public SignalingConnection connect() {
       // Each call builds a new session and replaces the reference, so close reaches only the most
       // recently built session.
       session = sessionBuilder.build();
       return this;
    }

    /**
     * Connection state
     */
    public enum ConnectionState {
        NONE,
        CONNECTED,
        RECONNECTING,
        FAILED,
        HIBERNATED,
        CLOSED
    }

    /**
     * Options used by WebSocket Session.
     */
    public enum SessionOption {
        ack_interval("wsc.android.session.ack_interval"),
        busy_ping_interval("wsc.android.session.busy_ping_interval"),
        idle_ping_interval("wsc.android.session.idle_ping_interval"),
        reconnect_interval("wsc.android.session.reconnect_interval"),
        reconnect_time("wsc.android.session.reconnect_time"),
        force_new_peerconnection("wsc.android.call.peerconnection.forceNew");

        private String value;

        SessionOption(String value) {
            this.value = value;
        }

        /**
         * Package-private; withOption uses it to pass the property key to the session builder.
         */
        String getValue() {
            return value;
        }
    }

    /**
     * Peer connection ICE server info.
     */
    public static class IceServer {
        private final String url;
        private final String username;
        private final String credential;
        private final long ttl;

        public IceServer(String url, String username, String credential, long ttl) {
            this.url = url;
            this.username = username;
            this.credential = credential;
            this.ttl = ttl;
        }

        public String getCredential() {
            return credential;
        }

        public long getTtl() {
            return ttl;
        }

        public String getUrl() {
            return url;
        }

        public String getUsername() {
            return username;
        }

        /**
         * Prints only url and ttl; username and credential are left out.
         */
        @Override
        public String toString() {
            return "IceServer{" +
                    "url='" + url + '\'' +
                    ", lifetime='" + ttl + '\'' +
                    '}';
        }
    }
}
