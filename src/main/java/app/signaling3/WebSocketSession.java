package app.signaling3;

import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.CallManager;
import app.signaling2.Action;
import app.signaling2.ControlHeader;
import app.signaling2.ControlHeader.CompletionState;
import app.signaling2.ControlHeader.MessageType;
import app.signaling2.HibernatedState;
import app.signaling2.Message;
import app.telemetry.StatusCode;
import client.storage.SessionStore;
import client.storage.SessionStoreProvider;

/**
 * Owns one signaling WebSocket, its sequence numbers, ACK queue, sub-sessions and packages. Socket
 * sends and closes are funnelled onto a single executor thread. The session is single-use:
 * closeSession shuts the executor down and a terminal state is never left.
 */
public final class WebSocketSession {

	private static final String LOG_TAG = WebSocketSession.class.getName();
	private String remoteTag;
	private final Map<String, ?> config;
	private final Map<String, Object> attributes;
	private final ServiceAuthHandler limits;
	private final ConnectionListener connectionListener;
	private final IceServerProvider iceProvider;
	private final SessionObserver sessionListener;
	private ChannelStatus cachedSession;
	private final app.signaling3.ConnectionListener hibernationListener;

	private final WebSocketTransport transport;
	private SessionState state = SessionState.NONE;
	private String userName;
	private long connectedTime;
	private int idlePingInterval = 20000; // Idle connection send ping/be alive in
												// 20s
	private int lastInboundSeq = 0;
	private AtomicInteger outboundSeq = new AtomicInteger(0);
	private Map<String, Task> subSessions = new HashMap<String, Task>();
	private String scope;
	private Message pendingResponse;
	private Message unhandledRequest;
	private long createdTime = System.currentTimeMillis();
	private SessionStore sessionStorage;
	private JSONObject sessionJson;
	private String iceHost;
	private final ThreadFactory threadFactory = new SessionThreadFactory();
	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1, threadFactory);

	private final PingPongSender ackTimer = new PingPongSender(this, executor);
	private final IceServerEnquirer iceManager;
	private final AckChecker pingTimer = new AckChecker(this, executor);

	private MessageQueue ackQueue;
	private Map<String, SessionPackage> packages;
	private boolean connected;
	private boolean closed;

	private HibernatedState savedSession;

	private String sessionId;

	/**
	 * Order matters here. Packages are attached before restoreFromJson runs, because restoring
	 * reads the "call" package. The transport is opened last, so the executor thread sees fully
	 * set fields.
	 */
	WebSocketSession(final Builder builder) {
		// Apply configuration settings & overrides.
		this.attributes = builder.attributes;
		this.connectionListener = builder.connectionListener;
		this.sessionListener = builder.sessionListener;
		this.userName = builder.userName;
		this.config = builder.config;
		this.packages = builder.packages;
		this.limits = builder.limits;
		this.iceProvider = builder.iceProvider;
		this.iceManager = builder.iceManager != null ? builder.iceManager
				: new IceServerEnquirer(this, executor);
		this.idlePingInterval = loadIdlePingInterval();
		this.hibernationListener = builder.hibernationListener;
		this.scope = builder.scope;

		// Create session storage.
		if (builder.context == null) {
			Log.w(LOG_TAG, "Please set the Android context using .withContext(...)");
			throw new IllegalArgumentException(
					"Missing Android Context. Set it on the Builder using 'withContext()'");
		}
		this.sessionStorage = SessionStoreProvider.getInstance().getStore(builder.context);

		// Check whether there is an hibernated session to reload.
		int unAckedSeq = 0;
		Map<String, List<String>> httpCookies = null;
		this.sessionId = builder.sessionId;
		if (builder.sessionId != null) {
			savedSession = sessionStorage.getSession(builder.sessionId);

			// A stored session is reused only for the same user. With a session id set, the
			// builder's user name must be non-null because it is dereferenced here.
			if (savedSession != null && userName.equals(savedSession.getUserId())) {
				// An hibernated session was found.
				this.sessionId = savedSession.getSessionId();
				Log.d(LOG_TAG, "Found existing session: " + sessionId);
				httpCookies = savedSession.getCookies();
				unAckedSeq = savedSession.getUnAckedUpperSeq();
				lastInboundSeq = savedSession.getLastInboundSeq();
				// Outbound numbering resumes at the highest un-ACKed sequence, so the next message
				// gets that value plus one.
				outboundSeq.set(unAckedSeq);
			}
		}

		// Start a new ACK queue.
		ackQueue = new MessageQueue(unAckedSeq);

		transport = new WebSocketTransport(builder.container, builder.uri, 10000, httpCookies,
				builder.pingMessage, builder.pongMessage);

		for (final SessionPackage pkg : packages.values()) {
			pkg.attachSession(this);
		}

		// If there is any previously saved stale session, load it into the
		// WebSocketSession
		if (builder.sessionJson != null) {
			try {
				this.sessionJson = new JSONObject(builder.sessionJson);
				restoreFromJson(sessionJson);
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Error while rehydrating session from JSON format session data:"
						+ builder.sessionJson);
			}
		}
		connected = false;
		closed = false;
		Log.i(LOG_TAG, "Created WSC session");
		openTransportAsync();
	}

	/**
	 * Counts tasks whose isStarted() is false. Started tasks are treated as disposed:
	 * handleIncoming ignores their messages and getSubSession purges them.
	 */
	private int countLiveSubSessions() {
		synchronized (subSessions) {
			int count = 0;
			for (final Task t : subSessions.values()) {
				if (!t.isStarted()) {
					count++;
				}
			}
			return count;
		}
	}

	/**
	 * Starts from 0, so the first sequence handed out is 1.
	 */
	private int nextOutboundSeq() {
		return outboundSeq.incrementAndGet();
	}

	private void openTransportAsync() {
		executor.submit(new Callable<Void>() {
			@Override
			public Void call() {
				try {
					openTransport();
				} catch (final IOException e) {
					Log.e(LOG_TAG, "Error while opening WebSocket", e);
					onConnectionError(StatusCode.WEBSOCKET_ERROR);
					closeSession(SessionState.FAILED);
				}
				return null;
			}
		});
	}

	/**
	 * Depends on the "WSCExecutorThread" prefix set by SessionThreadFactory; rename both together.
	 */
	private boolean isExecutorThread() {
		return Thread.currentThread().getName().startsWith("WSCExecutorThread");
	}

	/**
	 * A missing or non-Number attribute falls back to the default, and the result is clamped to
	 * min. For example, 500 with min 1000 gives 1000.
	 */
	private int getIntConfig(String key, int min, int _default) {
		int value = _default;
		final Object attrValue = getAttribute(key);
		if (attrValue instanceof Number) {
			value = ((Number) attrValue).intValue();
		}
		return Math.max(min, value);
	}

	private void setLastInboundSeq(int lastInboundSeq) {
		this.lastInboundSeq = lastInboundSeq;
	}

	private boolean isAcknowledgement(Message msg) {
		return msg.getControl().getType() == MessageType.ACKNOWLEDGEMENT;
	}

	private boolean isError(Message msg) {
		return msg.getControl().getType() == MessageType.ERROR;
	}

	private boolean isFinalResponse(Message msg) {
		return MessageType.RESPONSE.equals(msg.getControl().getType())
				&& CompletionState.FINAL.equals(msg.getControl().getMessageState());
	}

	private boolean isRequest(Message msg) {
		return msg.getControl().getType() == MessageType.REQUEST;
	}

	private void setPendingResponse(Message msg) {
		pendingResponse = msg;
	}

	private void setUnhandledRequest(Message msg) {
		unhandledRequest = msg;
	}

	/**
	 * @return the current negotiated ICE servers.
	 */
	public List<IceServerProvider.IceServer> getIceServers() {
		return getIceManager().getIceServers();
	}

	MessageQueue getAckQueue() {
		return ackQueue;
	}

	/**
	 * @return the caller/user name used during the registration.
	 */
	public String getUserName() {
		return userName;
	}

	void openTransport() throws IOException {
		transport.connect();
	}

	public boolean isTerminal() {
		return state == SessionState.HIBERNATED || state == SessionState.CLOSED
				|| state == SessionState.FAILED;
	}

	public boolean isClosed() {
		return closed;
	}

	public boolean isConnected() {
		return connected;
	}

	void onTimeout() {
		Log.d(LOG_TAG, "WebSocket timeout...");
		if (SessionState.CONNECTED == getState()) {
			Log.d(LOG_TAG, "Trying to reconnect...");
			changeState(SessionState.RECONNECTING);
		}
	}

	/**
	 * Records the connection time and notifies the connection listener.
	 */
	void onConnected() {
		connectedTime = System.currentTimeMillis();
		Log.i(LOG_TAG, "Session connected " + this);
		if (connectionListener != null) {
			try {
				connectionListener.onSuccess();
			} catch (final RuntimeException e) {
				Log.e(LOG_TAG, "Connection listener caused runtime exception", e);
			}
		}
	}

	ChannelStatus loadCachedSession() {
		if (hibernationListener != null) {
			cachedSession = hibernationListener.getStatus();
		}

		return cachedSession;
	}

	public void refreshIce() {
		getIceManager().scheduleEnquiry(0);
	}

	/**
	 * Sends the configured ping message over the transport.
	 */
	void sendPing() {
		transport.sendPing();
	}

	/**
	 * @return registered package by id, otherwise {@code null}.
	 */
	public SessionPackage getPackage(final String packageId) {
		return packages.get(packageId);
	}

	void clearSession() {
		Log.d(LOG_TAG, "Clearing session...");
		// Clear sub-sessions
		for (final Task t : getSubSessions()) {
			removeSubSession(t.getName());
		}
		// Reset to 1, not 0, so the next sequence sent after a clear is 2.
		outboundSeq.set(1);
		setUnhandledRequest(null);
		setPendingResponse(null);
	}

	protected void setOutboundSeq(int curOutboundSeq) {
		outboundSeq.set(curOutboundSeq);
	}

	void onIceServers(List<IceServerProvider.IceServer> servers, long expires) {
		Log.d(LOG_TAG, "Ice servers received: " + identity(servers.toString()) + " lifetime received: " + expires);
		iceManager.setIceServers(servers);
		if (sessionListener != null) {
			sessionListener.onIceServers(servers);
		}
		if (expires > 0) {
			// Re-enquiry is scheduled at two thirds of the received lifetime. An expires of
			// 3600000 schedules it after 2400000.
			final long inOneHour = (expires * 2) / 3;
			Log.d(LOG_TAG, "Schedule an ICE Enquiry in " + inOneHour + " ms");
			iceManager.scheduleEnquiry(inOneHour);
		}
		// For each ice server object pick up the password for iceHost
		for (IceServerProvider.IceServer srv : servers) {
			if (!(srv.getPassword() == null || srv.getPassword().isEmpty())) {
				this.iceHost = srv.getPassword();
				break;
			}
		}
	}

	/**
	 *
	 * Gets called if connection error happens
	 *
	 */
	void onConnectionError(StatusCode code) {
		Log.e(LOG_TAG, "Session connection error code=" + code);
		if (connectionListener != null) {
			try {
				connectionListener.onError(code);
			} catch (final RuntimeException e) {
				Log.e(LOG_TAG, "Connection listener caused runtime exception", e);
			}
		}
	}

	void onHibernation(StatusCode status, boolean isHibernated) {
		Log.i(LOG_TAG, "Session hibernation: " + this + " code: " + status);

		if (hibernationListener != null) {
			if (isHibernated == true) {
				hibernationListener.onClose(status);
			} else if (status == null || status.isSuccess() == true) {
				hibernationListener.onSuccess();
			} else {
				hibernationListener.onOpen(status);
			}
		}
	}

	/**
	 * Handles incoming message from the web-socket.
	 */
	void handleIncoming(final Message msg) {
		Log.i(LOG_TAG, "RECEIVED:  " + msg.toRedactedString());

		// Keep track of last inbound sequence.
		final ControlHeader control = msg.getControl();
		final Integer sequence = control.getSequence();
		if (sequence != null) {
			// Overwritten with each sequenced message as it arrives, not kept as a maximum.
			setLastInboundSeq(sequence);
		}

		// Handle message-level ACKs.
		if (control.getAckSequence() != null) {
			getAckQueue().ack(control.getAckSequence());
		} else if (isAcknowledgement(msg) && sequence != null) {
			getAckQueue().ack(sequence);
		}

		// Track unhandled server-side requests.
		if (isRequest(msg)) {
			setUnhandledRequest(msg);
		}

		// Track responses.
		if (sequence != null) {
			// Any sequenced inbound message becomes the pending response, requests included.
			setPendingResponse(msg);
		}

		// Remove unhandled request - server has aborted the request.
		if (Action.SHUTDOWN.getValue().equals(msg.getHeader().getAction())) {
			// Clears only when the shutdown targets the same sub-session as the stored request.
			// The stored request needs a non-null sub-session id.
			if (unhandledRequest != null
					&& unhandledRequest.getControl().getSubsessionId().equals(control.getSubsessionId())) {
				setUnhandledRequest(null);
			}
		}

		// Route the message to the subSession or dispatch to the package.
		try {
			// Messages with an open sub-session go to it; otherwise they go to the package, which
			// defaults to "register". Runtime errors are logged per frame so one bad message does
			// not stop inbound handling.
			final Task subSession = getSubSession(control.getSubsessionId());
			if (subSession != null) {
				if (subSession.isStarted()) {
					Log.w(LOG_TAG, "Ignoring message for disposed sub session: "
							+ msg.getControlString());
				} else {
					subSession.onResponse(msg);
				}
			} else {
				String packageId = control.getPackageType();
				if (packageId == null) {
					packageId = "register";
				}

				final SessionPackage pkg = getPackage(packageId);
				if (pkg != null) {
					pkg.onMessage(msg);
				} else {
					Log.w(LOG_TAG, "Couldn't find package " + packageId + " to handle the message");
				}
			}
		} catch (final RuntimeException e) {
			Log.e(LOG_TAG, "Runtime exception processing frame " + msg.getControlString(), e);
		}
	}

	/**
	 * Order matters. Persisting reads sequences and the ACK queue before clearSession resets them.
	 * The close is queued before shutdown(), which still runs already submitted tasks. A second
	 * call, from this thread or another, is a no-op once the state is terminal.
	 */
	synchronized void closeSession(final SessionState finalState) {
		Log.i(LOG_TAG, "Closing session " + this + " finalState " + finalState);
		if (!isTerminal()) {
			// Persist if needed.
			final boolean hibernated = finalState == SessionState.HIBERNATED;
			persistSession(hibernated);

			// Clear the objects .
			clearSession();

			closeTransport(hibernated);

			changeState(finalState);

			// After this, sendRaw's executor.execute throws RejectedExecutionException and
			// closeTransport does nothing.
			executor.shutdown();
		} else {
			Log.w(LOG_TAG, "Session is already in one of the close states.");
		}
	}

	public void addSubSession(final Task subSession) {
		Log.d(LOG_TAG, "Adding subSession " + subSession);
		synchronized (subSessions) {
			subSessions.put(subSession.getName(), subSession);
		}
		// Switch to the busy ping interval while sub-sessions are live.
		if (countLiveSubSessions() >= 1) {
			setIdlePingInterval(getBusyPingInterval());
		}
	}

	/**
	 * Restores sequences, queued messages, packages and call sub-sessions from
	 * previously saved session data, then switches to RELOADING.
	 */
	protected void restoreFromJson(final JSONObject json) throws JSONException {
		if (json == null) {
			return;
		}
		sessionId = JsonUtils.getString(json, "sessionId");
		userName = JsonUtils.getString(json, "userName");
		// A fresh queue starting at 0 replaces the one seeded in the constructor, then is loaded
		// from JSON.
		ackQueue = new MessageQueue(0);
		ackQueue.loadFromJson(JsonUtils.getJsonObject(json, "unACKedMsgQueue"));
		outboundSeq.set(JsonUtils.getInteger(json, "lastOutboundSeq"));
		lastInboundSeq = JsonUtils.getInteger(json, "lastInboundSeq");
		final JSONObject lastRequest = JsonUtils.getJsonObject(json, "lastUnHandledInboundReq");
		unhandledRequest = lastRequest == null ? null : new Message(lastRequest.toString());

		// Read before the package map is replaced. Only "register" (as a new instance) and "call"
		// survive; other builder packages are dropped.
		final CallManager callPackage = (CallManager) getPackage("call");
		packages = new HashMap<String, SessionPackage>();
		for (Map.Entry<String, JSONObject> entry : JsonUtils.getNestedJsonObjectMap(json, "packagesMap").entrySet()) {
			final String packageId = entry.getKey();
			if ("register".equals(packageId)) {
				final SessionPackage register = new RegisterHandler();
				register.attachSession(this);
				packages.put(packageId, register);
				continue;
			}
			if ("call".equals(packageId)) {
				if (callPackage == null) {
					Log.d(LOG_TAG, "Not set CallPackage for session: " + sessionId);
				} else {
					packages.put(packageId, callPackage);
				}
			}
		}

		// The sub-session map object is replaced, and lock holders synchronize on the map
		// instance.
		subSessions = new HashMap<String, Task>();
		for (Map.Entry<String, JSONObject> entry : JsonUtils.getNestedJsonObjectMap(json, "subSessionsMap").entrySet()) {
			if ("call".equals(entry.getKey()) && callPackage != null) {
				for (Map.Entry<String, JSONObject> call : JsonUtils.getJsonObjectMap(entry.getValue()).entrySet()) {
					final JSONObject callJson = call.getValue();
					final Task restored = callPackage.createCall(JsonUtils.getString(callJson, "caller"),
							JsonUtils.getString(callJson, "callee"),
							JsonUtils.getString(callJson, "subSessionId"));
					restored.loadState(callJson);
				}
			}
		}
		// RELOADING notifies the connection listener, hands packages their sub-sessions and
		// replays any unhandled request.
		changeState(SessionState.RELOADING);
	}

	private final class WebSocketTransport {

		private final WebSocketConnector client;

		private Session session;

		private boolean closing;

		private String pingMessage = "ping";
		private String pongMessage = "pong";
		private long lastActivity = System.currentTimeMillis();
		private final SocketEndpoint endpoint = new SocketEndpoint();

		public WebSocketTransport(final TransportConfig container, final URI uri,
				final int maxIdleTimeout, Map<String, List<String>> httpCookies, String pingMessage,
				String pongMessage) {
			client = new WebSocketConnector(container, uri, maxIdleTimeout, httpCookies);
			// Both strings must be non-null to override the defaults; otherwise "ping"/"pong"
			// stay.
			if (pingMessage != null && pongMessage != null) {
				this.pingMessage = pingMessage;
				this.pongMessage = pongMessage;
			}
		}

		public void connect() throws IOException {
			try {
				Log.i(LOG_TAG, "Connecting to " + client.getUri());
				client.connect(endpoint);
			} catch (final DeploymentException e) {
				throw new IOException("Failed to deploy endpoint", e);
			}
		}

		public void sendText(String message) {
			try {
				// IllegalStateException is not caught here and reaches the caller (or the executor
				// task). IOExceptions are only logged.
				if (session == null || !session.isOpen()) {
					Log.w(LOG_TAG, "web-socket hasn't been initialized yet or not open.");
					throw new IllegalStateException(
							"Web-socket hasn't been initialized yet or not open anymore.");
				}
				session.getBasicRemote().sendText(message);
			} catch (final IOException ex) {
				Log.e(LOG_TAG, "Received an error when sending a message on web socket : {}", ex);
			}
		}

		public void closeSocket(boolean hibernated) {
			Log.w(LOG_TAG, "Closing websocket with hibernate: " + hibernated);

			if (session != null && session.isOpen()) {
				try {
					// We expect a close from the session. So
					// ignore the next close.
					closing = true;
					if (hibernated) {
						final CloseReason reason = new CloseReason(
								CloseReason.CloseCodes.GOING_AWAY, "Session hibernated");
						session.close(reason);
					} else {
						session.close();
					}
				} catch (final IOException eio) {
					Log.w(LOG_TAG, "Error closing web socket. Ignoring.", eio);
				}
			}
		}

		Map<String, List<String>> getHeaders() {
			return client.getCookies();
		}

		public long getLastActivity() {
			return lastActivity;
		}

		public void sendPing() {
			sendText(pingMessage);
		}

		private final class InboundHandler implements MessageHandler.Whole<String> {
			/**
			 * Updates the last activity time; pong messages are only logged,
			 * anything else is parsed and handled.
			 */
			@Override
			public void onMessage(final String msg) {
				// Any inbound text counts as activity, including pongs and frames that then fail
				// to parse.
				lastActivity = System.currentTimeMillis();
				try {
					if (pongMessage.equals(msg)) {
						Log.d(LOG_TAG, "Received pong from server.");
					} else {
						final Message json = new Message(msg);
						handleIncoming(json);
					}
				} catch (final JSONException ex) {
					Log.e(LOG_TAG, "Error occurred while parsing the incoming message {} ", ex);
					// One unparsable frame fails the whole session.
					closeSession(SessionState.FAILED);
				}
			}
		}

		/**
		 * The web-socket endpoint. It handles the web socket lifecycle calls.
		 */
		private final class SocketEndpoint extends Endpoint {

			@Override
			public void onOpen(final Session wss, final EndpointConfig config) {
				// Must be assigned before registering, since sendText checks this session.
				session = wss;
				// Restart the timer.
				lastActivity = System.currentTimeMillis();
				closing = false;
				// Add the text message handler.
				wss.addMessageHandler(new InboundHandler());
				// Register as session
				((RegisterHandler) getPackage("register")).sendRegister();
			}

			@Override
			public void onClose(final Session wss, final CloseReason reason) {
				super.onClose(wss, reason);
				Log.i(LOG_TAG, "WebSocket closed. Reason " + reason);
				// For abnormal, going-away and normal closes: CONNECTED reconnects, other non-NONE
				// states are left alone, and NONE (never connected) reports an error and then
				// fails. Any other close code fails the session without onConnectionError.
				if (!closing) {
					// The websocket closed, even if remotely i.e. outside the
					// control of this object. Trigger a reconnection with a new
					// web-socket if the session is CONNECTED.
					if (reason.getCloseCode().equals(CloseReason.CloseCodes.CLOSED_ABNORMALLY)
							|| reason.getCloseCode().equals(CloseReason.CloseCodes.GOING_AWAY)
							|| reason.getCloseCode().equals(CloseReason.CloseCodes.NORMAL_CLOSURE)) {
						if (SessionState.CONNECTED == getState()) {
							Log.d(LOG_TAG, "Trying to reconnect...");
							changeState(SessionState.RECONNECTING);
							return;
						} else if (SessionState.NONE != getState()) {
							return;
						}
						onConnectionError(StatusCode.WEBSOCKET_ERROR);
					}
					// No auto reconnect. Just close the session.
					closeSession(SessionState.FAILED);
				}
			}

			@Override
			public void onError(final Session wss, final Throwable thr) {
				super.onError(wss, thr);
				Log.w(LOG_TAG, "Received an error : {} , will try to reconnect...", thr);
				// No action here - wait for onClose event.
			}
		}

	}

	private final class SessionThreadFactory implements ThreadFactory {
		/**
		 * Tracks how many threads were created.
		 */
		private final AtomicInteger threadCount = new AtomicInteger(0);

		@Override
		public Thread newThread(final Runnable runnable) {
			final Thread thread = new Thread(runnable);
			thread.setName("WSCExecutorThread-" + threadCount.incrementAndGet());
			return thread;
		}
	}

	public abstract static class SessionObserver {

		/**
		 * Subclass should override this to be notified of state change events.
		 *
		 * @param state
		 *            the new state (never {@code null}).
		 */
		public abstract void onStateChange(SessionState state);

		/**
		 * Called when new ICE servers were received from server.
		 *
		 * @param iceServers
		 *            the list of ICE servers (never {@code null}).
		 */
		public abstract void onIceServers(List<IceServerProvider.IceServer> iceServers);
	}

	void closeTransport(boolean hibernated) {
		Log.d(LOG_TAG, "Closing connection " +  sessionId);
		// Once the executor is shut down no close is attempted. On the executor thread the socket
		// is closed inline; elsewhere it is queued behind pending sends.
		if (!executor.isShutdown()) {
			if (isExecutorThread()) {
				transport.closeSocket(hibernated);
			} else {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						transport.closeSocket(hibernated);
					}
				});
			}

		}
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	public void close() {
		closeSession(SessionState.CLOSED);
	}

	/**
	 * Changes the Idle PING interval.
	 *
	 */
	void setIdlePingInterval(final int value) {
		this.idlePingInterval = value;
		// Only restarted while connected. Entering CONNECTED starts the timer in changeState.
		if (state == SessionState.CONNECTED) {
			// Restart the timer while connected.
			ackTimer.start();
		}
	}

	void resendMessage(final Message msg) {
		try {
			Log.i(LOG_TAG, "RESEND " + msg);
			// A resent message takes a new outbound sequence, so it no longer carries its original
			// number.
			msg.getControl().setSequence(nextOutboundSeq());
			sendRaw(msg.toString());
		} catch (final RuntimeException ex) {
			Log.e(LOG_TAG, "Error occurred while sending message {} ", ex);
		}
	}

	/**
	 * Changes the session state.
	 *
	 * @param newState
	 *            a non-{@code null} new session state.
	 */
	void changeState(final SessionState newState) {
		Log.i(LOG_TAG, "Session state change " + this + " -> " + newState);
		// Re-entering the current state does nothing, and the listener is not notified.
		if (!state.equals(newState)) {
			// Transitioning out of CONNECTED: stop APC and heart-beat.
			if (state == SessionState.CONNECTED) {
				ackTimer.stop();
				pingTimer.stop();
				iceManager.cancel();
			}

			// Transitioning into CONNECTED: start APC and heart-beat.
			if (newState == SessionState.CONNECTED) {
				ackTimer.start();
				pingTimer.start();
				iceManager.scheduleEnquiry(0);
			}

			else if (newState == SessionState.RECONNECTING) {
				// Start reconnection procedure.
				Log.d(LOG_TAG, "Scheduling reconnect..");
				// Uses the hibernate close (GOING_AWAY). That sets the closing flag, so this close
				// does not trigger onClose handling again.
				closeTransport(true);
				// Apply new state before the conditional below.
				state = newState;
				new ReconnectScheduler(this, executor);
			}

			// On reload, pass each registered package its existing
			// sub-sessions.
			else if (newState == SessionState.RELOADING) {
				Log.d(LOG_TAG, "Session reload..");

				// Notify the connection listener.
				onConnected();

				if (!packages.isEmpty()) {
					Set<Map.Entry<String, SessionPackage>> pkgs = packages.entrySet();

					for (Map.Entry<String, SessionPackage> pkg : pkgs) {
						SessionPackage p = pkg.getValue();
						p.onEntries(getSubSessionsByCaller(p.getPackageId()));
					}
				}

				// Handle the unhandled inbound request again.
				if (unhandledRequest != null) {
					// Replaying goes through the normal path, so it also updates lastInboundSeq
					// and the pending response.
					handleIncoming(unhandledRequest);
				}
			}

			// Apply the state.
			state = newState;

			// Notify listener.
			if (sessionListener != null) {
				try {
					sessionListener.onStateChange(newState);
				} catch (RuntimeException ex) {
					Log.e(LOG_TAG, "Session listener cause runtime exception", ex);
				}
			}
		}
	}

	/**
	 * Updates the hibernated session data, or clears the stored session when
	 * not hibernating.
	 */
	void persistSession(boolean wasTransportClosed) {
		// closeSession passes true only when hibernating. True updates the in-memory saved session
		// fields; false deletes the stored session for this id.
		if (wasTransportClosed) {
			if (savedSession == null) {
				savedSession = new HibernatedState(sessionId);
			} else {
				savedSession.setSessionId(sessionId);
			}
			savedSession.setCookies(transport.getHeaders());
			savedSession.setUserId(userName);
			savedSession.setLastInboundSeq(lastInboundSeq);
			savedSession.setUnAckedUpperSeq(ackQueue.getLastSeq());
			if (cachedSession != null) {
				int expiry = cachedSession.getCode();
			}
		} else {
			sessionStorage.clearSession(sessionId);
		}
	}

	public String nextSubSessionId() {
		// Predicts the next sequence without consuming it. At outboundSeq 7 this returns "c8", but
		// any message sent first takes 8.
		return "c" + (outboundSeq.get() + 1);
	}

	/**
	 * @return the sub-session or {@code null} if doesn't exist.
	 */
	public Task getSubSession(String callId) {
		synchronized (subSessions) {
			// Purge flagged sub-sessions started more than 60s ago.
			final long cutOff = System.currentTimeMillis() - 60000;
			for (final Iterator<Map.Entry<String, Task>> iterator = subSessions.entrySet().iterator(); iterator.hasNext();) {
				final Map.Entry<String, Task> entry = iterator.next();
				if (entry.getValue().isStarted() && entry.getValue().getStartTime() < cutOff) {
					Log.d(LOG_TAG, "Purging subSession " + entry.getKey());
					iterator.remove();
				}
			}
			return subSessions.get(callId);
		}
	}

	/**
	 * Send the message across. It adds the session id and the sequence.
	 */
	public void sendMessage(final Message msg) {
		// Only CLOSED and FAILED reject sends. Other states, including RECONNECTING and
		// HIBERNATED, reach the queueing path below.
		if (SessionState.CLOSED == getState() || SessionState.FAILED == getState()) {
			Log.e(LOG_TAG, "Can't send message, in state " + getState());
			throw new IllegalStateException("Cannot send message in state: " + getState());
		}

		final ControlHeader control = msg.getControl();

		// Add protocol control information.
		if (control.getVersion() == null) {
			control.setVersion("3.0");
		}
		if (getSessionId() != null) {
			control.setSessionId(getSessionId());
		}
		// Reconnect requests and ACKs keep their own control fields and do not consume a sequence.
		final boolean isReconnect = RegisterHandler.isReconnectRequest(msg, outboundSeq.get());
		final boolean isAck = MessageType.ACKNOWLEDGEMENT == control.getType();

		// Assign protocol sequence numbers if a real (non-reconnect) message is
		// being sent.
		if (!(isReconnect || isAck)) {
			control.setAckSequence(getLastInboundSeq());
			control.setSequence(nextOutboundSeq());
		}

		final String rawMsg = msg.toString();
		// When not connected, only "register" messages hit the socket. Others are logged as queued
		// and still enter the ACK queue below.
		if (SessionState.CONNECTED != getState() && !"register".equals(control.getPackageType())) {
			Log.i(LOG_TAG, "QUEUED: " + rawMsg);
		} else {
			// Logging is capped at 500 characters; the full message is still sent.
			if (rawMsg.length() > 500) {
				Log.i(LOG_TAG, "SEND: " + rawMsg.substring(0, 500) + "...");
				Log.i(LOG_TAG, "SEND: large message (length=" + rawMsg.length() + ")");
			} else {
				Log.i(LOG_TAG, "SEND: " + rawMsg);
			}
			sendRaw(rawMsg);
		}

		// Enqueue sent message in non-reconnect messages.
		if (!isReconnect && !isAck) {
			getAckQueue().enqueue(msg);
		}

		// Handle response message concurrency
		if (isFinalResponse(msg) || isError(msg) || Action.getAction(msg) == Action.COMPLETE) {
			if (unhandledRequest != null
					&& unhandledRequest.getControl().getSequence().intValue() <= control
							.getAckSequence().intValue()) {
				setUnhandledRequest(null);
			}
			if (getPendingResponse() != null
					&& getPendingResponse().getControl().getSequence().equals(control.getAckSequence())) {
				setPendingResponse(null);
			}
		}
	}

	public void setAutoAck(boolean b) {
	}

	public String generateId() {
		return UUID.randomUUID().toString();
	}

	Collection<Task> getSubSessionsByCaller(String callerId) {
		// A set, so each task appears once; iteration order is not preserved.
		Collection<Task> l = new HashSet<>();
		synchronized (subSessions) {
			for (final Task t : subSessions.values()) {
				if (t.getHandler().getPackageId().equals(callerId)) {
					l.add(t);
				}
			}
		}

		return l;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public String getIceHost() {
		return iceHost;
	}

	public void removeSubSession(final String subSessionId) {
		Log.d(LOG_TAG, "Removing subSession " + subSessionId);
		synchronized (subSessions) {
			// The entry stays in the map here; getSubSession purges it later.
			final Task disposedCall = subSessions.get(subSessionId);
			if (disposedCall != null) {
				disposedCall.start();
			}
		}
		// Revert to the minimum Idle ping interval if needed.
		if (countLiveSubSessions() == 0) {
			setIdlePingInterval(loadIdlePingInterval());
		}
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	/**
	 * Retrieves the max time interval (ms) an ACK can be delayed.
	 *
	 * @return the max time ACKs can be delayed.
	 */
	int getAckInterval() {
		// Clamped to at least 1000 ms; defaults to 60000.
		return getIntConfig("wsc.android.session.ack_interval", 1000, 60000);
	}

	/**
	 * Off the executor thread the send is queued, so all socket writes run in submission order on
	 * one thread.
	 */
	void sendRaw(final String raw) {
		if (isExecutorThread()) {
			transport.sendText(raw);
		} else {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					transport.sendText(raw);
				}
			});
		}
	}

	/**
	 * Retrieves the interval when a session is busy, i.e one or more live
	 * sub-sessions exist. In this case a shorter interval is used.
	 *
	 * @return the interval between PINGs in a busy connection (in ms).
	 */
	int getBusyPingInterval() {
		// Clamped to at least 1000 ms; defaults to 10000.
		return getIntConfig("wsc.android.session.busy_ping_interval", 1000, 10000);
	}

	void setRemoteTag(final String remoteTag) {
		this.remoteTag = remoteTag;
	}

	Map<String, ?> getConfig() {
		return config;
	}

	void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getRemoteTag() {
		return remoteTag;
	}

	void setUserName(String userName) {
		this.userName = userName;
	}

	String getScope() {
		return scope;
	}

	final String identity(String value) {
		return value;
	}

	public IceServerProvider getIceProvider() {
		return iceProvider;
	}

	public IceServerEnquirer getIceManager() {
		return iceManager;
	}

	int loadIdlePingInterval() {
		// Clamped to at least 1000 ms; defaults to 20000, replacing the field initializer in the
		// constructor.
		return getIntConfig("wsc.android.session.idle_ping_interval", 1000, 20000);
	}

	/**
	 * @return the time (ms since epoch) the transport last received a message,
	 *         pongs included.
	 */
	public long getLastActivity() {
		return transport.getLastActivity();
	}

	int getLastInboundSeq() {
		return lastInboundSeq;
	}

	/**
	 * Returns the pending response (or {@code null}).
	 */
	Message getPendingResponse() {
		return pendingResponse;
	}

	int getIdlePingInterval() {
		return idlePingInterval;
	}

	SessionStore getSessionStorage() {
		return sessionStorage;
	}

	int getReconnectInterval() {
		// Clamped to at least 1000 ms; defaults to 10000.
		return getIntConfig("wsc.android.session.reconnect_interval", 1000, 10000);
	}

	int getReconnectTime() {
		// Clamped to at least 1000 ms; defaults to 60000.
		return getIntConfig("wsc.android.session.reconnect_time", 1000, 60000);
	}

	@Override
	public String toString() {
		return "id=" + sessionId + ", state=" + state;
	}

	ServiceAuthHandler getSessionLimits() {
		return limits;
	}

	public String getSessionId() {
		return sessionId;
	}

	public SessionState getState() {
		return state;
	}

	public long getConnectedTime() {
		return connectedTime;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	/**
	 * @return the list of subSessions known to this session.
	 */
	public Collection<Task> getSubSessions() {
		synchronized (subSessions) {
			// Returns a copy, so callers may remove sub-sessions while iterating.
			return new ArrayList<Task>(subSessions.values());
		}
	}

	public static class Builder {
		private final Map<String, Object> attributes = new HashMap<String, Object>();
		private final Map<String, SessionPackage> packages = new HashMap<String, SessionPackage>();
		private final URI uri;
		private TransportConfig container;
		private Map<String, ?> config;
		private String userName;
		private String sessionId;
		private ServiceAuthHandler limits;
		private IceServerProvider iceProvider;
		private ConnectionListener connectionListener;
		private app.signaling3.ConnectionListener hibernationListener;
		private IceServerEnquirer iceManager;
		private SessionObserver sessionListener;
		private String scope;
		private String sessionJson;
		private Object context;
		private String pingMessage = "ping";
		private String pongMessage = "pong";

		private Builder(final URI uri) {
			this.uri = uri;

			// Add by default the registration handler.
			withPackage(new RegisterHandler());
		}

		/**
		 * Creates a new {@link WebSocketSession} builder specifying the
		 * web-socket server URI.
		 * @param uri the web-socket server URI
		 * @return a new {@link WebSocketSession} builder.
		 */
		public static Builder create(final URI uri) {
			return new Builder(uri);
		}

		/**
		 * @param context required Android context
		 * @return the same builder to support method chaining.
		 */
		public Builder withContext(Object context) {
			this.context = context;
			return this;
		}

		/**
		 * @param userName required user name
		 * @return the same builder to support method chaining.
		 */
		public Builder withUserName(String userName) {
			this.userName = userName;
			return this;
		}

		public Builder withAttribute(final String key, final Object value) {
			attributes.put(key, value);
			return this;
		}

		public Builder withPingPong(String ping, String pong) {
			this.pingMessage = ping;
			this.pongMessage = pong;
			return this;
		}

		/**
		 * @return the same builder to support method chaining.
		 */
		public Builder withContainer(TransportConfig container) {
			this.container = container;
			return this;
		}

		public Builder withListener(ConnectionListener value) {
			connectionListener = value;
			return this;
		}

		public Builder withPackage(final SessionPackage pkg) {
			// Package ids must be unique; a second package with the same id is rejected.
			if (packages.containsKey(pkg.getPackageId())) {
				throw new IllegalArgumentException("Package type " + pkg.getPackageId()
						+ " already exists");
			}
			packages.put(pkg.getPackageId(), pkg);
			return this;
		}

		public Builder withObserver(SessionObserver listener) {
			sessionListener = listener;
			return this;
		}

		/**
		 * Throws IllegalArgumentException if no context was set. Otherwise the connection attempt
		 * starts immediately.
		 */
		public final WebSocketSession build() {
			return new WebSocketSession(this);
		}

	}

	public interface ConnectionListener {
		void onSuccess();

		void onError(StatusCode code);
	}

}
