/*
 * Signaling state handlers for one call, one class per call phase. The base class is the default
 * for every event: local actions such as hangup, start, accept or update end the call as an
 * illegal state, and frames from the peer are rejected as a bad request. Each phase subclass
 * overrides only the events that are valid in its phase. Every handler is stateless and works on
 * the Call it receives. It drives that call's media session, sends frames with forwardFrame, moves
 * the call's state with changeState or updateState, and reports renegotiation outcomes with
 * notifyUpdate.
 */
package app.call;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;

import app.signaling2.Action;
import app.signaling2.ControlHeader;
import app.signaling2.Message;
import app.signaling2.MessageFactory;
import app.telemetry.StatusCode;

/**
 * Fallback for every CallSignalingHandler event. A phase that does not override an event lands
 * here, where the event counts as invalid for that phase.
 */
@SuppressWarnings("WeakerAccess")
abstract class BaseCallState implements CallSignalingHandler {
    private static final String LOG_TAG = BaseCallState.class.getName();

    /**
     * Builds an IllegalStateException named after the call's current state only to turn its stack
     * trace into log text; nothing is thrown. The call then moves to ENDED with a
     * REQUEST_TERMINATED cause and no custom headers, and no frame goes to the peer.
     */
    private void endCallOnIllegalState(Call call) {
        final Exception exception = new IllegalStateException(call.getState().name());
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        exception.printStackTrace(pw);
        String exceptionAsString = sw.toString();
        Log.e(LOG_TAG, "Illegal state => Ending call" + exception.getMessage() + exceptionAsString);
        call.updateState(CallState.ENDED, new CallCause(StatusCode.REQUEST_TERMINATED), null);
    }

    @Override
    public void onHangup(Call call, Map<String, ?> parameters) {
        // A hangup in a phase that does not override this ends the call locally, the same as any
        // other local action that is invalid here.
        endCallOnIllegalState(call);
    }

    @Override
    public void onCallUpdate(Call call, CallConfig config, Map<String, ?> parameters, MediaStream[] streams) {
        endCallOnIllegalState(call);
    }

    /**
     * Replies by frame kind. A REQUEST gets an error reply with the BAD_REQUEST code. Any other
     * kind (message, response or error) gets a SHUTDOWN instead, since it has no reply slot. In
     * both cases the call then fails with BAD_REQUEST, and the frame's custom headers go to
     * observers.
     */
    private static void rejectUnexpectedFrame(Call call, Message message) {
        Log.e(LOG_TAG, "Unexpected frame: " + message.toRedactedString());
        call.forwardFrame(message.getControl().getType() == ControlHeader.MessageType.REQUEST
                ? MessageFactory.createError(message, StatusCode.BAD_REQUEST.getCode(), "Bad request")
                : CallMessageFactory.createMessage(call, Action.SHUTDOWN, null));
        call.updateState(CallState.FAILED, new CallCause(StatusCode.BAD_REQUEST), message.getHeader().getCustomHeaders());
    }

    @Override
    public void onStart(Call call, CallConfig config, Map<String, ?> parameters, MediaStream... streams) {
        endCallOnIllegalState(call);
    }

    @Override
    public void onError(Call call, Message message) {
        rejectUnexpectedFrame(call, message);
    }

    @Override
    public void onAccept(Call call, CallConfig config, Map<String, ?> parameters, MediaStream[] streams) {
        endCallOnIllegalState(call);
    }

    @Override
    public void onMessage(Call call, Message message) {
        rejectUnexpectedFrame(call, message);
    }

    @Override
    public void onRequest(Call call, Message message) {
        rejectUnexpectedFrame(call, message);
    }

    @Override
    public void onResponse(Call call, Message message) {
        // A PRACK response needs no action in any phase that keeps this default, so it is only
        // logged. Every other response fails the call.
        if (Action.PRACK == Action.getAction(message)) {
            Log.d(LOG_TAG, "Got PRACK response");
        } else {
            rejectUnexpectedFrame(call, message);
        }
    }

    /**
     * Overrides nothing, so in this phase every local action ends the call, and every incoming
     * frame except a PRACK response is rejected.
     */
    public static final class TerminalState extends BaseCallState {
    }

    /**
     * Established call: handles renegotiation offered by either side, hangup, ICE trickle, and
     * glare, using the media session's negotiating flag to tell a pending offer of ours apart.
     */
    public static class ActiveState extends BaseCallState {
        @Override
        public void onHangup(Call call, Map<String, ?> parameters) {
            // The peer is told first; then the call moves to ENDED, with the same parameters
            // passed on as custom headers.
            call.forwardFrame(CallMessageFactory.createMessage(call, Action.SHUTDOWN, parameters));
            call.changeState(CallState.ENDED, parameters);
        }

        @Override
        public void onCallUpdate(Call call, CallConfig config, Map<String, ?> parameters, MediaStream[] streams) {
            // Sends a re-offer and reports SENT with OK at once. The peer's verdict arrives later
            // as a START response (onResponse) or as an error (onError).
            call.getMediaSession().createOffer(streams, config, parameters);

            call.notifyUpdate(CallUpdateEvent.SENT, config, new CallCause(StatusCode.OK), parameters);
        }

        /**
         * Decides whether a peer re-offer changes media by comparing the active media sections of
         * the current remote description with those of the new SDP. A section is active when its
         * direction is not NONE and its port is not 0. For example, a video section with port 0 is
         * left out of both lists. The comparison uses MediaSection.equals in list order.
         */
        private static void handleUpdate(Call call, Message message) {
            try {
                Log.d(getLogTag(), "Received Update call request.. " + call);
                SessionDescription2 old = new SessionDescription2(call.getPeerConnection().getRemoteDescription().description);
                SessionDescription2 sdp2 = new SessionDescription2(message.getPayload().getSdp());
                List<SessionDescription2.MediaSection> oldMediaSections = new LinkedList<>();
                for (SessionDescription2.MediaSection mediaSection : old.getMediaSections()) {
                    if (mediaSection.getDirection() != MediaDirection.NONE && mediaSection.getPort() != 0) {
                        oldMediaSections.add(mediaSection);
                    }
                }
                List<SessionDescription2.MediaSection> mediaSections = new LinkedList<>();
                for (SessionDescription2.MediaSection mediaSection : sdp2.getMediaSections()) {
                    if (mediaSection.getDirection() != MediaDirection.NONE && mediaSection.getPort() != 0) {
                        mediaSections.add(mediaSection);
                    }
                }
                // Example: if the old lists held only audio and the new one holds audio plus an
                // active video section, the lists differ and this is an upgrade.
                boolean isMediaUpgrade = !oldMediaSections.equals(mediaSections);
                Log.d(getLogTag(), "isMediaUpgrade = " + isMediaUpgrade);
                // On a change, the answer is not created here; it is created later in onAccept
                // once the application accepts.
                if (isMediaUpgrade) {
                    // For an upgrade the config comes from the new offer itself rather than from
                    // the current session, so the application sees what the peer is asking for.
                    CallConfig config = sdp2.getReversedCallConfig();
                    call.getMediaSession().setRemoteOffer(message.getPayload().getSdp(), config);
                    call.notifyUpdate(CallUpdateEvent.RECEIVED, config, new CallCause(StatusCode.OK), message.getHeader().getCustomHeaders());
                } else {
                    // same media: answer right away with the current configuration
                    CallConfig config = call.getMediaSession().getSessionConfig();
                    call.getMediaSession().setRemoteOffer(message.getPayload().getSdp(), config);
                    call.getMediaSession().createAnswer(call.getMediaSession().getStreams(), config, null);
                }
            } catch (IllegalArgumentException e) {
                Log.e(getLogTag(), e.getMessage(), e);
                call.forwardFrame(CallMessageFactory.createStart(call, StatusCode.DECLINED.getCode(), e.getMessage(), null));
            } catch (IllegalStateException e) {
                Log.e(getLogTag(), e.getMessage(), e);
                call.forwardFrame(CallMessageFactory.createStart(call, StatusCode.REQUEST_PENDING.getCode(), e.getMessage(), null));
            }
        }

        @Override
        public final void onRequest(Call call, Message message) {
            // While our own offer is outstanding, any incoming request is refused with
            // REQUEST_PENDING ("Glare"), so two offers never cross. Otherwise only START is acted
            // on, and other request actions get no reply here.
            if (call.getMediaSession().isNegotiating()) {
                call.forwardFrame(MessageFactory.createError(message, StatusCode.REQUEST_PENDING.getCode(), "Glare"));
            } else if (Action.START == Action.getAction(message)) {
                handleUpdate(call, message);
            }
        }

        @Override
        public void onStart(Call call, CallConfig config, Map<String, ?> parameters, MediaStream... streams) {
            // A start in an active call is a re-offer. Unlike onCallUpdate, it sends no SENT
            // notification.
            call.getMediaSession().createOffer(streams, config, parameters);
        }

        @Override
        public final void onError(Call call, Message message) {
            // An error while our offer is pending means the peer refused the renegotiation. The
            // offer is withdrawn and REJECTED is reported, but the call stays up. Outside a
            // negotiation, an error fails the whole call.
            if (call.getMediaSession().isNegotiating()) {
                call.getMediaSession().cancelOffer();
                call.notifyUpdate(CallUpdateEvent.REJECTED, null, CallCause.fromFrame(message), message.getHeader().getCustomHeaders());
            } else {
                call.updateState(CallState.FAILED, CallCause.fromFrame(message), message.getHeader().getCustomHeaders());
            }
        }

        @Override
        public void onAccept(Call call, CallConfig config, Map<String, ?> parameters, MediaStream[] streams) {
            // Finishes a RECEIVED media upgrade by answering with the streams and config the
            // application chose, then reports ACCEPTED.
            call.getMediaSession().createAnswer(streams, config, parameters);
            call.notifyUpdate(CallUpdateEvent.ACCEPTED, config, new CallCause(StatusCode.OK), parameters);
        }

        @Override
        public final void onResponse(Call call, Message message) {
            // A START response completes our re-offer. Any SDP is applied with the false flag, as
            // handleSuccess does for final answers (provisional answers use true). COMPLETE is
            // then sent, and ACCEPTED is reported with the call's current config.
            switch (Action.getAction(message)) {
                case START:
                    if (message.getPayload().getSdp() != null) {
                        // apply the remote SDP
                        call.getMediaSession().setRemoteAnswer(message.getPayload().getSdp(), false);
                    }
                    // send complete
                    call.forwardFrame(CallMessageFactory.createMessage(call, Action.COMPLETE, null));
                    call.getMediaSession().cancelAnswer();
                    call.notifyUpdate(CallUpdateEvent.ACCEPTED, call.getCallConfig(), new CallCause(StatusCode.OK), message.getHeader().getCustomHeaders());
                    break;
                default:
                    // Responses other than START, PRACK included, fail the call here because this
                    // override replaces the base PRACK check.
                    rejectUnexpectedFrame(call, message);
            }
        }

        @Override
        public final void onMessage(Call call, Message message) {
            switch (Action.getAction(message)) {
                case SHUTDOWN:
                    // SHUTDOWN normally ends the call. It is treated as cancelling only the
                    // renegotiation when both of these hold: an offer of ours is pending, and the
                    // reason equals the re-invite cancel marker. In that case the offer is
                    // withdrawn, REJECTED is reported, and the call stays active.
                    if (!call.getMediaSession().isNegotiating() || !"##re-invite_cancel@server##".equals(message.getHeader().getReason())) {
                        call.changeState(CallState.ENDED, message.getHeader().getCustomHeaders());
                    } else {
                        call.getMediaSession().cancelOffer();
                        call.notifyUpdate(CallUpdateEvent.REJECTED, null, CallCause.fromFrame(message), message.getHeader().getCustomHeaders());
                    }
                    break;
                case COMPLETE:
                    // COMPLETE from the peer confirms our answer to its re-offer; the call state
                    // does not change.
                    call.getMediaSession().cancelAnswer();
                    break;
                case TRICKLE:
                    handleTrickle(call, message);
                    break;
                default:
                    rejectUnexpectedFrame(call, message);
            }
        }

        /**
         * Trickle frames with no candidates are ignored. Otherwise each parsed candidate is added
         * to the peer connection in the order parsed.
         */
        private static void handleTrickle(Call call, Message message) {
            if (message.getPayload().getCandidates() != null) {
                Log.d(getLogTag(), "Received remote trickle candidates: " + message.getPayload().getCandidates());

                List<IceCandidate> candidates = SdpUtil.parseIceCandidates(message.getPayload().getCandidates());
                Log.d(getLogTag(), "Converted received ice candidate list: " + candidates);

                for (IceCandidate iceCandidate : candidates) {
                    Log.d(getLogTag(), "PeerConnection: addIceCandidate({})" + iceCandidate);
                    call.getPeerConnection().addIceCandidate(iceCandidate);
                    Log.d(getLogTag(), "PeerConnection: addIceCandidate(...) done!");
                }
            }
        }
    }

    /**
     * Call offered by the peer that the application has not yet answered. It also allows a local
     * start from this phase.
     */
    public static class IncomingState extends BaseCallState {
        @Override
        public final void onRequest(Call call, Message message) {
            switch (Action.getAction(message)) {
                case START:
                    handleStart(call, message);
                    break;
                default:
                    rejectUnexpectedFrame(call, message);
            }
        }

        /**
         * Steps run in this order: move to STARTED, record the remote id from the frame's
         * correlation id, apply any SDP offer, move to RESPONDED with RINGING, send the ringing
         * START response, then tell the listener. A decline can therefore arrive after the state
         * has already advanced.
         */
        private static void handleStart(Call call, Message message) {
            CallConfig config;

            try {
                call.changeState(CallState.STARTED, message.getHeader().getCustomHeaders());

                call.setRemoteId(message.getControl().getCorrelationId());
                String remoteSdpOffer = message.getPayload().getSdp();

                if (remoteSdpOffer != null) {
                    SessionDescription2 remoteSdp = new SessionDescription2(remoteSdpOffer);
                    // When an offer is present, the config handed to the listener is derived from
                    // that offer.
                    config = remoteSdp.getReversedCallConfig();
                    call.getMediaSession().setRemoteOffer(remoteSdpOffer, config);
                } else {
                    // With no SDP offer, the call is configured with a default CallConfig.
                    config = new CallConfig();
                }

                call.updateState(CallState.RESPONDED, new CallCause(StatusCode.RINGING), message.getHeader().getCustomHeaders());
                final Message outgoingMessage = CallMessageFactory.createResponse(call, Action.START, null);
                outgoingMessage.getControl().setMessageState(ControlHeader.CompletionState.SUBSEQUENT);
                call.forwardFrame(outgoingMessage);

                // notify observers
                CallManager.CallManagerListener callManagerListener = call.getHandler().getListener();
                // Listener failures are caught here as RuntimeException. This includes
                // IllegalArgumentException, so an observer's exception is only logged and never
                // turns into a DECLINED reply from the outer catch.
                try {
                    if (callManagerListener != null) {
                        Log.i(getLogTag(), "Call arrived " + call.getName());
                        callManagerListener.onCallConfigured(call, config, message.getHeader().getCustomHeaders());
                    }
                } catch (RuntimeException e) {
                    Log.e(getLogTag(), "Exception thrown by observer", e);
                }
            } catch (IllegalArgumentException e) {
                Log.e(getLogTag(), "Error processing start request", e);
                Message outgoingMessage = CallMessageFactory.createStart(call, StatusCode.DECLINED.getCode(), null, null);
                call.forwardFrame(outgoingMessage);
            }
        }

        @Override
        public void onStart(Call call, CallConfig config, Map<String, ?> parameters, MediaStream... streams) {
            // A local start here sends our own offer and moves the call to STARTED.
            call.getMediaSession().createOffer(streams, config, parameters);
            call.changeState(CallState.STARTED, parameters);
        }
    }

    /**
     * Call placed by this side, from sending the START until it is established: provisional and
     * final responses, rejection, cancel, and COMPLETE.
     */
    public static class OutgoingState extends BaseCallState {
        @Override
        public void onHangup(Call call, Map<String, ?> parameters) {
            // In STARTED the offer has not gone out yet, so there is nothing to cancel at the
            // peer; the base illegal-state path ends the call locally. In any other state a
            // SHUTDOWN is sent, and this method changes no state.
            if (call.getStatus().getState() == CallState.STARTED) {
                Log.e(getLogTag(), "User cancelled before the offer was sent out; peerconnection took too long to return a SDP?");
                super.onHangup(call, parameters);
            } else {
                call.forwardFrame(CallMessageFactory.createMessage(call, Action.SHUTDOWN, parameters));
            }
        }

        @Override
        public final void onMessage(Call call, Message message) {
            switch (Action.getAction(message)) {
                case SHUTDOWN:
                    call.changeState(CallState.ENDED, message.getHeader().getCustomHeaders());
                    break;
                case COMPLETE:
                    // COMPLETE from the peer establishes the call, using the frame's custom
                    // headers.
                    call.changeState(CallState.ESTABLISHED, message.getHeader().getCustomHeaders());
                    call.getMediaSession().cancelAnswer();
                    break;
                default:
                    rejectUnexpectedFrame(call, message);
            }
        }

        @Override
        public void onError(Call call, Message message) {
            switch (Action.getAction(message)) {
                case START:
                    // An error to our START means the peer refused the call. The offer is
                    // withdrawn and the call moves to REJECTED with the cause taken from the
                    // frame. Errors for other actions fail the call as a bad request.
                    call.getMediaSession().cancelOffer();
                    call.updateState(CallState.REJECTED, CallCause.fromFrame(message), message.getHeader().getCustomHeaders());
                    break;
                default:
                    rejectUnexpectedFrame(call, message);
            }
        }

        @Override
        public void onAccept(Call call, CallConfig config, Map<String, ?> parameters, MediaStream[] streams) {
            // Answers with the application's streams and config, then moves to STARTED.
            call.getMediaSession().createAnswer(streams, config, parameters);
            call.changeState(CallState.STARTED, parameters);
        }

        /**
         * Codes 101–199 are provisional and 200–299 are success. Exactly 100, and codes of 300 or
         * more, match neither branch and are dropped here. A missing code is only logged.
         */
        private static void handleResponseCode(Call call, Message message) {
            final Integer statusCode = message.getHeader().getResponseCode();
            if ((statusCode != null)) {
                if ((statusCode > 100) && (statusCode < 200)) {
                    // handle provisional response
                    handleProvisional(call, message, statusCode);
                } else if ((statusCode >= 200) && (statusCode < 300)) {
                    // handle success
                    handleSuccess(call, message);
                }
            } else {
                Log.w(getLogTag(), "response_code invalid or missing");
            }
        }

        /**
         * Any SDP is applied as the final answer with the false flag, then COMPLETE is sent.
         * ESTABLISHED carries the custom headers of the COMPLETE we built, not those of the
         * response.
         */
        private static void handleSuccess(Call call, Message st3ResponseMessage) {
            if (st3ResponseMessage.getPayload().getSdp() != null) {
                call.getMediaSession().setRemoteAnswer(st3ResponseMessage.getPayload().getSdp(), false);
            }

            final Message completeMessage = CallMessageFactory.createMessage(call, Action.COMPLETE, null);
            call.forwardFrame(completeMessage);
            call.getMediaSession().cancelAnswer();
            call.changeState(CallState.ESTABLISHED, completeMessage.getHeader().getCustomHeaders());
        }

        /**
         * For example, a 180 response moves the call to RESPONDED with cause 180. Any SDP in it is
         * applied as a provisional answer with the true flag. A PRACK is sent only when the
         * response is marked reliable.
         */
        private static void handleProvisional(Call call, Message st3ResponseMessage, int statusCode) {
            call.updateState(CallState.RESPONDED, new CallCause(statusCode), st3ResponseMessage.getHeader().getCustomHeaders());

            final String remoteSdpAnswer = st3ResponseMessage.getPayload().getSdp();
            if (remoteSdpAnswer != null) {
                call.getMediaSession().setRemoteAnswer(remoteSdpAnswer, true);
            }

            // check if the remote side requested a PRACK
            if (st3ResponseMessage.getHeader().isReliable()) {
                // send PRACK
                call.forwardFrame(CallMessageFactory.createPrack(call, null));
            }
        }

        @Override
        public final void onResponse(Call call, Message message) {
            // Only START responses are expected. Because this override replaces the base method,
            // PRACK responses are rejected in this phase.
            switch (Action.getAction(message)) {
                case START:
                    handleResponseCode(call, message);
                    break;
                default:
                    rejectUnexpectedFrame(call, message);
            }
        }
    }

    /**
     * Gives the static nested classes the outer class's log tag.
     */
    static String getLogTag() {
        return LOG_TAG;
    }
}
