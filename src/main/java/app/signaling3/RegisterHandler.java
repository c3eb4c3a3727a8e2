/*
 * Runs the register package of the signaling session: it sends connect requests and ICE enquiries,
 * and it routes each inbound message by control type to a response, error, request or relay
 * handler. A register response either resumes a reconnect, by acking the outbound queue and
 * resending what is left, or is applied directly. In both cases applyRegistration stores the
 * session id, starts an ICE enquiry and marks the session CONNECTED. Unauthorized errors start a
 * digest challenge round, which challengeCount counts. The session's connected flag links a relay
 * failure to the next ICE response.
 */
package app.signaling3;

import android.util.Log;

import app.signaling2.Action;
import app.signaling2.ControlHeader;
import app.signaling2.Message;
import app.signaling2.MessageFactory;
import app.signaling2.MessageHeader;
import app.telemetry.StatusCode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;

final class RegisterHandler extends SessionPackage {
    private static final String TAG = RegisterHandler.class.getName();
    
    /**
     * Counts answered auth challenges; handleUnauthorized only increments it and gives up after
     * the third.
     */
    private int challengeCount;

    RegisterHandler() {
        super("register");
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first, masking so the sign is not
     * extended: 0x3A gives "3a" and -1 gives "ff". A null input gives null.
     */
    private static String toHex(byte[] bytes) {
        if (bytes == null)
            return null;
        StringBuilder stringBuilder = new StringBuilder();

        for (byte b : bytes) {
            stringBuilder.append(Integer.toHexString((b & 0xF0) >> 4)).append(Integer.toHexString(b & 0xF));
        }
        return stringBuilder.toString();
    }

    /**
     * With null authParams and an existing session id, the request is a reconnect carrying cslr
     * (the last inbound sequence), cslw (the oldest unacked outbound sequence) and csuw (the
     * highest queued sequence). With authParams it carries authorization instead, never both.
     * Capability and scope always go in the payload.
     */
    private Message buildRegisterRequest(Map<String, String> authParams) {
        Message message = MessageFactory.create(ControlHeader.MessageType.REQUEST, Action.CONNECT.getValue(), 
				"register", null, null, null);
        
		MessageHeader header = message.getHeader();
        if (getSession().getUserName() != null) {
            header.setInitiator(getSession().getUserName());
            header.setTarget(getSession().getUserName());
        }

        if (getSession().getSessionId() != null && authParams == null) {
            header.setCslr(getSession().getLastInboundSeq());
            header.setCslw(getSession().getAckQueue().nextSeq());
            header.setCsuw(getSession().getAckQueue().getLastSeq());
		} else if (authParams != null) {
            header.setAuthorization(authParams);
        }
		
        if (getSession().getConfig() != null) {
            header.putAllCustomHeaders(getSession().getConfig());
        }

		message.getPayload().setCapability(getSession().getSessionStorage().getCapability());
		message.getPayload().setScope(getSession().getScope());
        return message;
    }

    private Message buildResponse(ChannelStatus dialog, Message msg) {
        if (dialog != null) {
            Message response = MessageFactory.createResponse(msg, ControlHeader.MessageType.RESPONSE);
            response.getHeader();
            dialog.getCode();
			throw(null);
        } else {
            Message response = MessageFactory.createResponse(msg, ControlHeader.MessageType.ERROR);
            response.getHeader().setErrorCode(StatusCode.FORBIDDEN.getCode());
            response.getHeader().setReason("Not supported");
            return response;
        }
    }
	
	/**
	 * Reports the error to the session before moving it to FAILED.
	 */
	private void fail(StatusCode error) {
		getSession().onConnectionError(error);
        getSession().changeState(SessionState.FAILED);
    }


    /**
     * Answers a digest challenge by resending the register request with credentials. Every path
     * that does not send ends in fail, including any RuntimeException such as a missing realm or a
     * null challenge map.
     */
    private void handleUnauthorized(Message msg, StatusCode error) {
        Log.w(TAG, "Unauthorized: " + error);
        
        try {
            Map<String, String> authParams = msg.getHeader().getAuthenticate();
            // The pre-increment means challenges one to three are answered and the fourth fails.
            if (++challengeCount > 3) {
                Log.w(TAG, "Too many challenge responses, will stop trying");
            } else if (getSession().getSessionLimits() == null) {
                Log.w(TAG, "Missing service auth handler");
            } else {
                String algorithm = authParams.get("algorithm");
                // Only MD5 is accepted, compared ignoring case.
                if ("MD5".equalsIgnoreCase(algorithm)) {
                    DigestCredentials credentials = new DigestCredentials(authParams.get("realm"), authParams.get("charset"));
                    // The session's handler fills in the credentials. Their hex HA1 and username
                    // are added to the challenge parameters, which then become the authorization
                    // of the new request, and the return below skips fail.
                    getSession().getSessionLimits().provideCredentials(credentials);

                    String ha1Hex = toHex(credentials.getHa1());
                    if (ha1Hex != null) {
                        authParams.put("ha1", ha1Hex);
                        authParams.put("username", credentials.getUsername());
						Message message = buildRegisterRequest(authParams);
                        getSession().sendMessage(message);
                        return;
                    }
                    Log.w(TAG, "ServiceAuthHandler did not provide any response to challenge");
                } else {
                    Log.w(TAG, "Unsupported auth challenge algorithm " + algorithm);
                }
            }
            fail(error);
        } catch (RuntimeException e) {
            Log.e(TAG, "Runtime error", e);
            fail(error);
        }
    }

    /**
     * A null or success status moves the session to HIBERNATED, and onHibernation is told either
     * way. cacheSession is true only when the server sent a hibernate request.
     */
    private void handleHibernate(final Message msg, boolean cacheSession) {
        StatusCode code = StatusCode.getStatusCode(msg);
        if (code == null || code.isSuccess()) {
            Log.d(TAG, "Got success hibernate response...Closing websocket: " + msg.getControl().getSessionId());
            getSession().changeState(SessionState.HIBERNATED);
        }
        getSession().onHibernation(code, cacheSession);
    }

    /**
     * True for a register connect that names a session and comes after inbound sequence 1;
     * MessageQueue uses it to keep such requests out of the resend queue. With inboundSequence 1
     * the result is false.
     */
    static boolean isReconnectRequest(Message msg, int inboundSequence) {
        return "register".equals(msg.getControl().getPackageType())
                && Action.CONNECT.getValue().equals(msg.getHeader().getAction())
                && msg.getControl().getSessionId() != null && inboundSequence > 1;
    }

    private void handleError(Message msg) {
        // UNAUTHORIZED and PROXYAUTH_REQUIRED go to the challenge path, a failed hibernate is
        // handled without caching, and any other error fails the session.
        StatusCode error = StatusCode.getStatusCode(msg);
        if (StatusCode.UNAUTHORIZED != error && StatusCode.PROXYAUTH_REQUIRED != error) {
            if (Action.HIBERNATE.getValue().equals(msg.getHeader().getAction())) {
                handleHibernate(msg, false);
            } else {
                fail(error);
            }
        } else {
            handleUnauthorized(msg, error);
        }
    }

    private void handleRelayFailed(Message msg) {
        // A relay-failed notice sets the connected flag and asks for ICE servers at once;
        // handleIceResponse reads that flag to choose onIceUpdate over onIceStart.
        if (Action.RELAY_FAILED.getValue().equals(msg.getHeader().getAction())) {
            Log.d(TAG, "Sending ICE Enquiry");
            getSession().setConnected(true);
            getSession().getIceManager().scheduleEnquiry(0L);
        } else {
            Log.w(TAG, "Unhandled message " + msg.toRedactedString());
        }
    }

    /**
     * Builds an ICE enquiry under the current session id that carries only the configured custom
     * headers, with no sequence or auth headers.
     */
    private Message buildIceEnquiry(String subSessionId) {
        WebSocketSession session = getSession();
        Message msg = MessageFactory.create(ControlHeader.MessageType.REQUEST, Action.ICE_ENQUIRY.getValue(), 
						"register", session.getSessionId(), subSessionId, session.nextSubSessionId());

        MessageHeader header = msg.getHeader();
        if (session.getConfig() != null) {
            header.putAllCustomHeaders(session.getConfig());
        }
        return msg;
    }

    private void handleRequest(Message requestMessage) {
        // The cached session status decides the reply, which is sent before the hibernation is
        // handled with caching on; with no cached session the reply is a FORBIDDEN "Not supported"
        // error.
        if (Action.HIBERNATE.getValue().equals(requestMessage.getHeader().getAction())) {
            ChannelStatus hibernateInfo = getSession().loadCachedSession();
            Message msg = buildResponse(hibernateInfo, requestMessage);
            getSession().sendMessage(msg);
            handleHibernate(msg, true);
        } else {
            Log.w(TAG, "Unhandled request " + requestMessage.toRedactedString());
        }
    }

    /**
     * NONE ignores the response and RELOADING and RECONNECTING resume the session. Any other state
     * accepts only hibernate and ICE enquiry responses.
     */
    private void handleResponse(Message msg) {
        SessionState state = getSession().getState();
        
		Log.d(TAG, "Handling response in state " + state);
        switch (state) {
            case NONE:
                break;
            case RELOADING:
            case RECONNECTING: {
                String mySessionId = getSession().getSessionId();
                // If the server returns a different session id, the old session is cleared and the
                // break leads to applyRegistration as a fresh registration. With no local id, or a
                // matching one, the reconnect is resumed.
                if (mySessionId != null && !mySessionId.equals(msg.getControl().getSessionId())) {
                    Log.w(TAG, "Re-hydration failed session will be cleared");
                    getSession().clearSession();
                } else {
                    handleReconnected(msg);
                    return;
                }
                break;
            }
            default:
                if (msg.getHeader() != null && Action.HIBERNATE.getValue().equals(msg.getHeader().getAction())) {
                    handleHibernate(msg, false);
                    return;
                }

                if (msg.getHeader() != null && Action.ICE_ENQUIRY.getValue().equals(msg.getHeader().getAction())) {
                    handleIceResponse(msg);
                    return;
                }

                Log.w(TAG, "Invalid response for state: " + state);
                return;
        }

        applyRegistration(msg);
    }

    /**
     * Hands the servers and their shortest lifetime to the session, then calls only tasks that
     * have not started. After a relay failure (connected flag set) they get onIceUpdate and the
     * flag is cleared; on a closed session they get onIceStart; otherwise none are called.
     */
    private void handleIceResponse(Message msg) {
        List<IceServerProvider.IceServer> iceServers = msg.getPayload().getIceServers();
        
		long expiration = IceServerEnquirer.getShortestLifetime(iceServers);
        getSession().onIceServers(iceServers, expiration);

        if (getSession().isConnected()) {
            Log.d(TAG, "Update on ICE Response");
            getSession().setConnected(false);
            for (Task task : getSession().getSubSessions()) {
                if (!task.isStarted()) {
                    task.onIceUpdate();
                }
            }
        } else if (getSession().isClosed()) {
            Log.d(TAG, "Start on ICE Response");
            for (Task task : getSession().getSubSessions()) {
                if (!task.isStarted()) {
                    task.onIceStart();
                }
            }
        }
    }
	
	/**
	 * The sslr header becomes both the outbound sequence and the ack point, anything queued above
	 * it is resent, and then the registration is applied. Example: sslr 6 with 5, 6, 7, 8 queued
	 * drops 5 and 6 and resends 7 and 8. Without sslr the response is only logged and the state
	 * stays unchanged.
	 */
	private void handleReconnected(Message msg) {
        Integer lastSeq = msg.getHeader().getSslr();
		
		if (lastSeq != null) {
			getSession().setOutboundSeq(lastSeq);
			getSession().getAckQueue().ack(lastSeq);

			for (Message unacked : getSession().getAckQueue().getMessages()) {
				if (unacked.getControl().getSequence() > lastSeq) {
					getSession().resendMessage(unacked);
				}
			}

			applyRegistration(msg);
		} else {
			Log.w(TAG, "It is in onReconnected, but sslr is null. There may be something error.");
		}
    }
	
    /**
     * The initiator, when present, replaces the user name. enable_verbose may arrive as a Boolean
     * or a String, a missing value reads as false, and any other type throws ClassCastException.
     * The session id is stored before onConnected, the ICE manager gets the subsession id before
     * its immediate enquiry, and CONNECTED is set last.
     */
    private void applyRegistration(Message msg) {
		String userName = msg.getHeader().getInitiator();
        Log.d(TAG, "Got Initiator as " + userName);
        if (userName != null) {
            getSession().setUserName(userName);
        }
        
        Object obj = msg.getHeader().getCustomHeaders().get("enable_verbose");
        boolean enableVerbosePackets = obj instanceof Boolean ? (Boolean) obj : Boolean.valueOf((String) obj);
        
		getSession().setAutoAck(enableVerbosePackets);
		getSession().setSessionId(msg.getControl().getSessionId());
        getSession().onConnected();
		getSession().getIceManager().setSessionId(msg.getControl().getSubsessionId());
		getSession().getIceManager().scheduleEnquiry(0L);
		getSession().setRemoteTag(msg.getControl().getSubsessionId());
		getSession().changeState(SessionState.CONNECTED);
    }

    @Override
    protected void onEntries(Collection<Task> tasks) {
        
    }

    @Override
    protected void onMessage(Message msg) {
        if (msg.getControl().getType() == ControlHeader.MessageType.RESPONSE) {
            handleResponse(msg);
        } else if (msg.getControl().getType() == ControlHeader.MessageType.ERROR) {
            handleError(msg);
        } else if (msg.getControl().getType() == ControlHeader.MessageType.REQUEST) {
            handleRequest(msg);
        } else if (msg.getControl().getType() == ControlHeader.MessageType.MESSAGE) {
            handleRelayFailed(msg);
        }
    }

    /**
     * Sends a connect without auth parameters, which makes it a reconnect when a session id is
     * already set.
     */
    public void sendRegister() {
        Message msg = buildRegisterRequest(null);
        getSession().sendMessage(msg);
    }

    public void sendIceEnquiry(String ref) {
        Message msg = buildIceEnquiry(ref);
        getSession().sendMessage(msg);
    }

    /**
     * Holds the username and HA1 that handleUnauthorized reads back after passing this object to
     * provideCredentials.
     */
    private class DigestCredentials implements ServiceAuthHandler.Credentials {

        String username;

        byte[] ha1;

        /**
         * A missing realm throws IllegalArgumentException, which handleUnauthorized catches and
         * turns into fail. The charset is ISO-8859-1 unless the challenge names a supported one.
         */
        public DigestCredentials(String realm, String charset) {
            if (realm == null) {
                throw new IllegalArgumentException("Missing realm");
            }
            Charset cs = StandardCharsets.ISO_8859_1;
            if (charset != null && Charset.isSupported(charset)) {
                cs = Charset.forName(charset);
            }
        }

        public byte[] getHa1() {
            return ha1;
        }

        public String getUsername() {
            return username;
        }
    }
}
