/*
 * Runs one call's WebRTC offer/answer negotiation as a state machine in OfferAnswerState:
 * createOffer, or setRemoteOffer followed by createAnswer, moves out of INITIAL into a *_CREATING
 * state, and the SDP observers continue asynchronously until sendLocalDescription moves to *_SENT
 * and forwards the SDP through the Call. Local ICE candidates are grouped by media id and flushed
 * as TRICKLE messages only in states that allow it; without trickling, the full description is
 * sent once gathering completes. A PeerConnectionHolder owns the connection and its local streams,
 * a replaced holder waits in PendingState until commit or reset, and an IceMonitor retries call
 * updates on ICE failure.
 */
package app.call;

import android.annotation.TargetApi;
import android.util.Log;

import app.signaling3.JsonUtils;
import app.signaling3.SessionState;
import app.signaling2.Action;
import app.signaling2.ControlHeader;
import app.signaling2.Message;
import app.telemetry.CallEvent;
import app.telemetry.ErrorType;
import app.telemetry.StatusCode;
import app.telemetry.TimingMetric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Responsible for setting up the peer connection.
 */
final class PeerSession {

    final static String TAG = PeerSession.class.getName();
    final Call host;
    /**
     * Decides whether local candidates are queued and trickled, or the full description waits for
     * gathering to finish; createOffer sets it only in FULL mode and createAnswer only when the
     * remote offer advertises trickle and the mode is not OFF.
     */
    boolean trickleEnabled = false;
    /**
     * Cleared at the start of each createOffer and createAnswer so a previous round's value cannot
     * trigger an early send, and set from onIceGatheringChange; flushTrickleCandidates also reads
     * it to choose between clearing the whole map and only its lists.
     */
    boolean iceGatheringComplete;
    // Number of call updates done to recover from ICE failure.
    private volatile int iceRestartCount;
    /**
     * Replaced only by PendingState.reset, which copies the pending constraints here.
     */
    private CallConfig sessionConfig = new CallConfig();
    /**
     * Replaced by a fresh instance at the end of both reset and commit.
     */
    private PendingState pendingState = new PendingState();
    private PeerConnectionHolder peerConnectionHolder;
    private final boolean forceNewConnection;
    /**
     * Set when a forced replacement parks the old connection; from then on
     * PeerConnectionHolder.dispose calls close() on the connection rather than dispose().
     */
    private boolean closeOnDispose = false;
    /**
     * Keys are "a=mid:<mid>\r\n" lines and values the candidate lines for that media section; the
     * LinkedHashMap keeps first-seen order, which sendTrickle reproduces in the payload, and
     * flushTrickleCandidates locks on this map.
     */
    private final Map<String, List<String>> trickleCandidates = new LinkedHashMap<>();
    /**
     * Keyed by data channel label and shared by locally created channels in createOffer and remote
     * ones in onDataChannel, so one label keeps one DataTransfer across renegotiations.
     */
    private final Map<String, DataTransfer> dataTransfers = new HashMap<>();
    public PeerSession(final Call host) {
        this.host = host;

        // This defaults to true so PeerConnections are always replaced by default.
        final Object value = host.getHandler().getSession().getAttribute("wsc.android.call.peerconnection.forceNew");

        // A missing attribute gives true; otherwise only a Boolean TRUE counts, so a String "true"
        // or a Boolean FALSE both give false.
        forceNewConnection = value != null ? Boolean.TRUE.equals(value) : true;

    }

    /**
     * Used only from sendLocalDescription in the ANSWER_CREATING case; returns without sending if
     * the call has already finished.
     */
    private static void sendAnswer(final Call call, final String sdp, Map<String, ?> sdpOptions) {
        if (call.getStatus().isFinished()) {
            Log.w(TAG, "Call has ended while sending answer " + call.getState());
            return;
        }

        // The answer goes out as a START response whose control header is marked FINAL, carrying
        // the whole local SDP.
        final Message msg = CallMessageFactory.createResponse(call, Action.START, sdpOptions);
        msg.getControl().setMessageState(ControlHeader.CompletionState.FINAL);

        msg.getPayload().setSdp(sdp);

        call.forwardFrame(msg);

        // After forwarding, a call still in STARTED moves to RESPONDED; calls in other states are
        // left alone.
        if (call.getStatus().getState() == CallState.STARTED) {

            // Update state but do not send.
            call.changeState(CallState.RESPONDED, sdpOptions);
        }
    }

    /**
     * Builds one TRICKLE message by writing each media key followed by its candidate lines; for
     * example {"a=mid:0\r\n": ["a=candidate:x\r\n"], "a=mid:1\r\n": []} yields
     * "a=mid:0\r\na=candidate:x\r\n", with the empty mid 1 entry skipped.
     */
    @TargetApi(11)
    public static void sendTrickle(final Call call, final Map<String, List<String>> candidates,
                                   Map<String, ?> sdpOptions) {
        Log.d(TAG, "sending trickle update");

        final Message msg = CallMessageFactory.createMessage(call, Action.TRICKLE, sdpOptions);

        final StringBuilder sbIceCandidates = new StringBuilder();
        {
            for (final String key : candidates.keySet()) {
                // Concat candidates with same "m-ID" value.
                if (!candidates.get(key).isEmpty()) {
                    sbIceCandidates.append(key);
                    for (final String cand : candidates.get(key)) {
                        sbIceCandidates.append(cand);
                    }
                }
            }
        }
        // When every list is empty, no message is forwarded at all.
        if (!sbIceCandidates.toString().isEmpty()) {
            msg.getPayload().setCandidates(sbIceCandidates.toString());
            call.forwardFrame(msg);
        }
    }

    /**
     * Goes INITIAL, OFFER_CREATING, OFFER_SENT, ANSWER_RECEIVED on the offering side and INITIAL,
     * OFFER_RECEIVED, ANSWER_CREATING, ANSWER_SENT on the answering side; only cancelOffer,
     * cancelAnswer and restoreState bring it back to INITIAL.
     */
    private OfferAnswerState offerAnswerState = OfferAnswerState.INITIAL;

    private void setState(final OfferAnswerState state) {
        Log.i(TAG, "OfferAnswerState -> " + state);
        this.offerAnswerState = state;
    }

    /**
     * Adds a candidate to trickleCandidates under its media key, then tries a flush. A candidate
     * lacking sdpMid or sdp text is dropped but the flush still runs, and host-type candidates are
     * skipped while the call reports connected.
     */
    private void queueCandidate(IceCandidate candidate) {
        String type = candidate.sdpMid != null ? "a=mid:" + candidate.sdpMid + "\r\n" : null;
        if (type != null && candidate.sdp != null) {
            // Candidates of 'host' type are not trickled in this case.
            if (host.isConnected() && candidate.sdp.contains("typ host")) {
                Log.d(TAG, "Need record and ignore candidates of host type.");
            } else {
                // Group the candidate lines by their media id line.
                List<String> list = trickleCandidates.get(type);
                if (list == null) {
                    list = new ArrayList<>();
                    trickleCandidates.put(type, list);
                }

                // Lines are stored in SDP attribute form: text like "candidate:abc" becomes
                // "a=candidate:abc\r\n", while text already starting with "a=" and ending in CRLF
                // is kept as is.
                if (candidate.sdp.startsWith("a=") && candidate.sdp.endsWith("\r\n")) {
                    list.add(candidate.sdp);
                } else {
                    list.add("a=" + candidate.sdp + "\r\n");
                }
            }
        }
        // flush queued candidates if the offer/answer state allows it
        flushTrickleCandidates();
    }

    /**
     * Ensures a PeerConnectionHolder exists that holds the given streams. With a previous holder
     * and forceNewConnection, the old one is parked in pendingState and a new one is built;
     * without forcing, the old one is reused, and its streams not in the new set are dropped and
     * disposed.
     */
    private void establishPeerConnection(MediaStream[] streams, boolean forceNewConnection) {
        final List<MediaStream> streamList = Arrays.asList(streams);

        host.logEvent(CallEvent.ESTABLISH_PEER_CONNECTION_START);
        host.markTiming(TimingMetric.timeToNewPeerConnection, System.currentTimeMillis());

        final PeerConnectionHolder previous = peerConnectionHolder;
        if (previous != null) {
            if (forceNewConnection) {
                // Defer disposal of the previous PeerConnection.
                pendingState.peerConnectionHolder = previous;
                // The old connection stays alive in pendingState until commit or reset decides its
                // fate; nulling the field makes the block below create a new holder.
                this.peerConnectionHolder = null;
                closeOnDispose = true;
            } else {

                // Reuse the existing PeerConnection
                // but ensure that it has only the specified local MediaStreams.
                final MediaStream[] array = previous.getStreamArray();
                for (final MediaStream stream : array) {
                    if (!streamList.contains(stream)) {
                        // this.peerConnectionHolder is still the previous holder here, so this
                        // edits the reused holder's stream list.
                        this.peerConnectionHolder.removeStream(stream, true);
                        Log.d(TAG, "PeerConnection: MediaStream.dispose()");
                        stream.dispose();
                        Log.d(TAG, "PeerConnection: MediaStream.dispose() done!");
                    }
                }
            }
        }
        if (peerConnectionHolder == null) {
            Log.d(TAG, "Creating peer connection");

            // ICE servers come from the signaling session's ICE provider and its configured
            // servers.
            List<PeerConnection.IceServer> iceServers = SdpUtil.createIceServers(
                    host.getHandler().getSession().getIceProvider(),
                    host.getHandler().getSession().getIceServers());
            peerConnectionHolder = new PeerConnectionHolder(iceServers, new PeerObserver());
        }

        // Add all the streams to the PeerConnection.
        for (final MediaStream stream : streams) {
            // addStream ignores streams the holder already has, so streams kept on a reused
            // connection are not added twice.
            peerConnectionHolder.addStream(stream, true);
        }

        host.logEvent(CallEvent.ESTABLISH_PEER_CONNECTION_END);
        host.recordTiming(TimingMetric.timeToNewPeerConnection, System.currentTimeMillis());
    }

    /**
     * Scans the SDP split on CRLF for an "a=ice-options" line containing "trickle"; for example
     * "a=ice-options:trickle" gives true, and a null SDP gives false.
     */
    private boolean hasTrickleOption(String remoteSdp) {
        boolean isTrickleOption = false;

        if (remoteSdp != null) {
            final String[] sdpLines = remoteSdp.split("\r\n");
            for (final String line : sdpLines) {
                if (line.startsWith("a=ice-options")) {
                    if (line.contains("trickle")) {
                        isTrickleOption = true;
                        break;
                    }
                }
            }
        }
        return isTrickleOption;
    }

    /**
     * Compares the SDP session ids read by SessionDescription2; if either id is null the result is
     * false, and any mismatch is logged.
     */
    private boolean sameSessionId(String currentSdp, String renewedSdp) {
        final String currentId = SessionDescription2.getSessionId(currentSdp);
        final String newId = SessionDescription2.getSessionId(renewedSdp);
        final boolean sameSessionId = currentId != null && newId != null && currentId.equals(newId);
        if (!sameSessionId) {
            Log.w(TAG, "SDP session id mismatch. Current: " + currentId + ", New: " + newId);
        }
        return sameSessionId;
    }

    /**
     * Used from sendLocalDescription in the OFFER_CREATING case. An idle call is first moved to
     * STARTED without a separate message, then the invite carrying the SDP is forwarded whatever
     * the call state.
     */
    private static void sendOffer(final Call call, final String sdp, final Map<String, ?> sdpOptions) {
        if (call.getStatus().isIdle()) {
            // Update state but do not send.
            call.changeState(CallState.STARTED, sdpOptions);
        }
        final Message msg = CallMessageFactory.createInvite(call, sdpOptions);
        {
            msg.getPayload().setSdp(sdp);
        }

        call.forwardFrame(msg);
    }

    /**
     * Throws IllegalStateException when no peer connection exists. This is called both after the
     * local description is set and when ICE gathering completes. Only the *_CREATING states send,
     * and the state moves to *_SENT before sending, so the description goes out once and a reply
     * that comes back at once finds the state it expects.
     */
    final void sendLocalDescription() {
        final PeerConnection pc = getPeerConnection();
        final SessionDescription localDescription = pc.getLocalDescription();
        final String sdp = localDescription.description;
        Log.d(TAG, "sendSdpFromLocalDescription: call (" + host.getStatus() + "), offerAnswerState=" + offerAnswerState + ", sdp=\n" + sdp);
        // A finished call returns before any state change, so offerAnswerState keeps its
        // *_CREATING value.
        if (host.getStatus().isFinished()) {
            return;
        }
        switch (offerAnswerState) {
            // Send a local description to the remote peer; either as an offer or an answer.
            case OFFER_CREATING:
                setState(OfferAnswerState.OFFER_SENT);
                sendOffer(host, sdp, pendingState.sdpOptions);
                break;
            case ANSWER_CREATING:
                setState(OfferAnswerState.ANSWER_SENT);
                sendAnswer(host, sdp, pendingState.sdpOptions);
                break;
            // Other states return without flushing candidates.
            default:
                return;
        }

        // Candidates queued while the description was pending can go out now, because the *_SENT
        // states can satisfy the flush condition.
        flushTrickleCandidates();
    }

    /**
     * Sends the whole queue as one TRICKLE message with no sdpOptions, holding the map's lock
     * while it checks, sends and clears.
     */
    private void flushTrickleCandidates() {
        // Send the queued candidates once the offer/answer state allows trickling.
        synchronized (trickleCandidates) {
            // && binds tighter than ||, so the test is (OFFER_SENT and call RESPONDED) or
            // ANSWER_SENT or ANSWER_RECEIVED or INITIAL; for example OFFER_SENT while the call is
            // STARTED keeps candidates queued.
            final boolean sendable = offerAnswerState == OfferAnswerState.OFFER_SENT &&
                    host.getState() == CallState.RESPONDED
                    || offerAnswerState == OfferAnswerState.ANSWER_SENT ||
                    offerAnswerState == OfferAnswerState.ANSWER_RECEIVED ||
                    offerAnswerState == OfferAnswerState.INITIAL;
            if (sendable && !trickleCandidates.isEmpty()) {
                Log.v(TAG, "trickle map: " + trickleCandidates);
                sendTrickle(host, trickleCandidates, null);

                // Once gathering is complete the whole map is emptied; before that only the lists
                // are cleared, so each media key stays known and later receives the
                // end-of-candidates line in onIceGatheringChange.
                if (iceGatheringComplete) {
                    trickleCandidates.clear();
                } else {
                    // Only clear each line.
                    for (Map.Entry<String, List<String>> entry : trickleCandidates.entrySet()) {
                        List<String> strings = entry.getValue();
                        strings.clear();
                    }
                }
            }
        }
    }

    /**
     * Returns from ANSWER_RECEIVED or ANSWER_SENT to INITIAL, resets the pending state (disposing
     * any parked old connection and keeping the pending constraints as the session config) and
     * flushes, which INITIAL permits. Other states are only logged, unlike cancelOffer, which
     * throws.
     */
    public void cancelAnswer() {
        switch (offerAnswerState) {
            case ANSWER_RECEIVED:
            case ANSWER_SENT:
                setState(OfferAnswerState.INITIAL);
                pendingState.reset();
                flushTrickleCandidates();
                break;
            default:
                Log.w(TAG, "No pending answer, so just ignore message/complete. State -> " + offerAnswerState);
        }
    }

    /**
     * Receive a remote SDP offer from another peer.
     */
    public void setRemoteOffer(String sdp, CallConfig constraints) {
        // Only valid from INITIAL; the stripped SDP and its constraints are held in pendingState
        // until createAnswer uses them.
        if (offerAnswerState != OfferAnswerState.INITIAL) {
            Log.e(TAG, "Unexpected remote SDP offer in state " + offerAnswerState);
            throw new IllegalStateException(offerAnswerState.name());
        }

        setState(OfferAnswerState.OFFER_RECEIVED);
        pendingState.remoteSdp = SdpUtil.stripVideoOrientation(sdp);
        pendingState.constraints = constraints;
    }

    /**
     * Sets the remote answer from the remote peer.
     *
     * @param isProvisional true to set the answer as a provisional answer
     */
    public void setRemoteAnswer(String sdp, boolean isProvisional) {
        // The SDP is stripped before the state check; only OFFER_SENT accepts an answer, and any
        // other state throws IllegalStateException.
        final String s = SdpUtil.stripVideoOrientation(sdp);

        if (offerAnswerState != OfferAnswerState.OFFER_SENT) {
            Log.e(TAG, "Unexpected remote SDP answer in state " + offerAnswerState);
            throw new IllegalStateException(offerAnswerState.name());
        }

        // A provisional answer is set as PRANSWER with a plain adapter and leaves the state at
        // OFFER_SENT, so a final answer can still follow; a failure to set it only marks the call
        // FAILED.
        if (isProvisional) {
            // Generate temporary session description.
            final SessionDescription ph = new SessionDescription(SessionDescription.Type.PRANSWER, s);
            Log.d(TAG, "PeerConnection: setRemoteDescription(): " + ph.description);
            getPeerConnection().setRemoteDescription(new SdpObserverAdapter(), ph);
        } else {
            // ANSWER_RECEIVED is a flushable state, so candidates held back while in OFFER_SENT go
            // out before the answer is applied.
            setState(OfferAnswerState.ANSWER_RECEIVED);

            // Flush any ICE candidates that were generated asynchronously from the newly-created offer.
            flushTrickleCandidates();

            final SessionDescription answer = new SessionDescription(
                    SessionDescription.Type.ANSWER, s);
            final SdpObserver observer = new RemoteAnswerObserver(this);
            // The new answer must keep the session id of the current remote description.
            if (getPeerConnection().getRemoteDescription() != null
                    && !sameSessionId(getPeerConnection().getRemoteDescription().description, answer.description)) {
                // The check applies only when a remote description already exists, so a first
                // answer skips it; when it throws, the state change and flush above have already
                // happened.
                final String errorMessage = "Updated remote SDP has mismatching session id. Likely the remote peer created a " +
                        "new PeerConnection instead " +
                        "of reusing the previous one. " +
                        "Workaround by configuring SDK to force recreation of peer connection.";
                Log.e(TAG, errorMessage);
                throw new IllegalArgumentException(errorMessage);
            }

            Log.d(TAG, "PeerConnection: setRemoteDescription(): " + answer.description);
            getPeerConnection().setRemoteDescription(observer, answer);
        }
        Log.d(TAG, "PeerConnection: setRemoteDescription(...) done!");
    }

    /**
     * Restore the trickled candidates and the offer/answer state of the peer session.
     * The peer connection itself is not restored.
     */
    protected void restoreState(JSONObject json) throws JSONException {
        // Merges the saved candidate lists into trickleCandidates, replacing lists for keys that
        // already exist, then restores the state.
        if (json == null) {
            return;
        }
        Map<String, JSONArray> jsonMap = JsonUtils.getNestedJsonArrayMap(json, "trickledCandidatesMap");
        for (Map.Entry<String, JSONArray> entry : jsonMap.entrySet()) {
            String key = entry.getKey();
            String[] stringArray = JsonUtils.toStringArray(entry.getValue());
            List<String> mediaCandidates = new ArrayList<>();
            for (String name : stringArray) {
                mediaCandidates.add(name);
            }
            trickleCandidates.put(key, mediaCandidates);
        }
        // The state is matched by display value, not enum name: "Offer sent" restores OFFER_SENT,
        // while "OFFER_SENT" or an unknown string falls back to INITIAL.
        final String state = JsonUtils.getString(json, "masterState");
        this.offerAnswerState = OfferAnswerState.getState(state);
        if (this.offerAnswerState == null) {
            // Use default state if the value from JSONObject is not valid
            this.offerAnswerState = OfferAnswerState.INITIAL;
        }
    }

    /**
     * Answers a stored remote offer and is only valid in OFFER_RECEIVED. The local config is
     * checked against the offer's constraints and the streams, the connection is set up, and the
     * remote offer is set with an AnswerObserver, which carries on asynchronously.
     */
    public void createAnswer(final MediaStream[] streams, CallConfig config, Map<String, ?> sdpOptions) {
        if (offerAnswerState != OfferAnswerState.OFFER_RECEIVED) {
            Log.e(TAG, "Unexpected create answer in state " + offerAnswerState);
            throw new IllegalStateException(offerAnswerState.name());
        }
        host.logEvent(CallEvent.PEER_CONNECTION_CREATE_ANSWER);

        // Check the config against the constraints of the received offer.
        SdpUtil.checkCallConfig(pendingState.constraints, config);
        SdpUtil.checkLocalStreams(config, streams);

        // Cleared so the local-set callback does not send early on a flag left over from an
        // earlier negotiation.
        iceGatheringComplete = false;

        // Set before any SDP callback can fire so that sendLocalDescription later takes the answer
        // path.
        setState(OfferAnswerState.ANSWER_CREATING);

        final SdpObserver observer = new AnswerObserver(this, config);
        // Set the remote description and create answer.
        final SessionDescription offer = new SessionDescription(
                SessionDescription.Type.OFFER, pendingState.remoteSdp);
        // From here the pending constraints are the local config rather than the offer's; reset
        // later copies them into sessionConfig.
        pendingState.constraints = config;
        pendingState.sdpOptions = sdpOptions;

        // Trickle is used only if the offer advertises it and the call mode is not OFF.
        trickleEnabled = hasTrickleOption(offer.description) && host.getMode() != Call.CallMode.OFF;

        host.markTiming(TimingMetric.timeToGetRemoteMedia, System.currentTimeMillis());

        // Must run before getPeerConnection below, which throws while no holder exists.
        establishPeerConnection(streams, forceNewConnection);

        Log.d(TAG, "PeerConnection: setRemoteDescription(): " + offer.description);
        getPeerConnection().setRemoteDescription(observer, offer);
        Log.d(TAG, "PeerConnection: setRemoteDescription(...) done!");

        // Once the remote description is set, we will continue with the
        // flow of creating an answer in the observers callback:
        //
        //   #onSetSuccess
    }

    /**
     * Drops a pending offer from OFFER_SENT or OFFER_RECEIVED. commit disposes the current
     * connection and reinstates one parked by a forced replacement, if any; other states throw
     * IllegalStateException.
     */
    public void cancelOffer() {
        switch (offerAnswerState) {
            // Drop the pending offer that was sent or received.
            case OFFER_SENT:
            case OFFER_RECEIVED:
                setState(OfferAnswerState.INITIAL);
                pendingState.commit();
                break;

            default:
                throw new IllegalStateException("No pending offer. State: " + offerAnswerState);

        }
    }

    /**
     * Starts an offer and is only valid in INITIAL. Streams are checked, the connection is set up,
     * data channels are created, and createOffer is called with an OfferObserver that carries on
     * asynchronously.
     */
    public void createOffer(final MediaStream[] streams, CallConfig config, Map<String, ?> sdpOptions) {
        if (offerAnswerState != OfferAnswerState.INITIAL) {
            Log.e(TAG, "Unexpected create offer in state " + offerAnswerState);
            throw new IllegalStateException(offerAnswerState.name());
        }

        host.logEvent(CallEvent.PEER_CONNECTION_CREATE_OFFER);


        SdpUtil.checkLocalStreams(config, streams);

        iceGatheringComplete = false;

        setState(OfferAnswerState.OFFER_CREATING);

        final SdpObserver observer = new OfferObserver(this, config);

        // Create SDP Offer.
        pendingState.constraints = config;
        pendingState.sdpOptions = sdpOptions;

        // Trickle is used only in FULL mode.
        trickleEnabled = host.getMode() == Call.CallMode.FULL;

        establishPeerConnection(streams, forceNewConnection);

        // Data channels are created before createOffer so they are part of the generated offer;
        // each label reuses its DataTransfer when one exists, and the host is notified.
        if (config.getDataChannelConfigs() != null && config.getDataChannelConfigs().length > 0) {
            for (DataChannelConfig channelConfig : config.getDataChannelConfigs()) {
                DataTransfer dataTransfer = dataTransfers.get(channelConfig.getLabel());
                if (dataTransfer == null) {
                    dataTransfer = new DataTransfer(host);
                    dataTransfers.put(channelConfig.getLabel(), dataTransfer);
                }
                if (host != null) {
                    host.notifyDataTransfer(dataTransfer);
                }

                final DataChannelConfig2 reliability = channelConfig.getReliability();
                // The reliability settings are copied field by field into DataChannel.Init.
                final DataChannel.Init options = new DataChannel.Init();

                options.ordered = reliability.isOrdered();
                options.maxRetransmitTimeMs = reliability.getMaxPacketLifeTime();
                options.maxRetransmits = reliability.getMaxRetransmits();
                options.protocol = reliability.getProtocol();
                options.negotiated = reliability.isNegotiated();
                options.id = reliability.getId();
                DataChannel dataChannel = getPeerConnection().createDataChannel(channelConfig.getLabel(), options);
                dataTransfer.initialize(dataChannel);
            }
            Log.d(TAG, "DataChannel is initiated");
        }

        Log.d(TAG, "PeerConnection: createOffer(...)");
        getPeerConnection().createOffer(observer, SdpUtil.createMediaConstraints(config));
        Log.d(TAG, "PeerConnection: createOffer(...) done!");

        // Once the offer is created, we will continue with the
        // flow of creating an offer in the observers callback:
        //
        //   #onCreateSuccess
    }

    /**
     * commit runs first: if a connection was parked, it disposes the newer one and makes the
     * parked one current, which the next step then disposes, so neither is left open.
     */
    public void dispose() {
        // Ensure dangling PeerConnections clean up.
        pendingState.commit();

        // dispose the current peer connection if there's one.
        if (peerConnectionHolder != null) {
            peerConnectionHolder.dispose();
        }
    }

    /**
     * Get the constraints as specified in the last offer or answer.
     */
    public CallConfig getSessionConfig() {
        // Starts as an empty CallConfig and changes only when PendingState.reset copies the
        // pending constraints here.
        return sessionConfig;
    }

    /**
     * Returns null when no holder exists, otherwise a fresh array of the holder's local streams.
     */
    public MediaStream[] getStreams() {
        final MediaStream[] stream;
        if (peerConnectionHolder == null) {
            stream = null;
        } else {
            stream = peerConnectionHolder.getStreamArray();
        }
        return stream;
    }

    /**
     * Throws until the first establishPeerConnection has run.
     */
    public PeerConnection getPeerConnection() {
        if (peerConnectionHolder == null) {
            throw new IllegalStateException("Peer connection is not available until local media is ready");
        }
        return peerConnectionHolder.getPeerConnection();
    }

    /**
     * True in every state but INITIAL, including *_SENT and ANSWER_RECEIVED, which stay set until
     * a cancel or restoreState changes them.
     */
    public boolean isNegotiating() {
        return offerAnswerState != OfferAnswerState.INITIAL;
    }

    @Override
    public String toString() {
        return offerAnswerState.name();
    }

    /**
     * Base for the SDP observers; its success callbacks do nothing. A create failure marks the
     * call FAILED and reports GENERATE_SDP_ERROR and cannot be overridden; a set failure only
     * marks FAILED, and subclasses add their own error type after calling super.
     */
    class SdpObserverAdapter implements SdpObserver {

        @Override
        public void onCreateSuccess(final SessionDescription sessionDescription) {
        }

        @Override
        public final void onCreateFailure(final String s) {
            Log.e(TAG, "Failed to create SDP: " + s);
            host.updateState(CallState.FAILED, new CallCause(StatusCode.UNKNOWN), null);
            host.signalingError(ErrorType.GENERATE_SDP_ERROR, s);
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onSetFailure(final String s) {
            Log.e(TAG, "Failed to set SDP: " + s);
            host.updateState(CallState.FAILED, new CallCause(StatusCode.UNKNOWN), null);
        }
    }

    /**
     * Monitor the health of ICE connection
     * and try to recover from an ICE failure by updating the call.
     */
    private final class IceMonitor {

        private boolean isEstablished() {
            return host.getStatus().getState() == CallState.ESTABLISHED;
        }

        /**
         * With needsMediaUpdate and no connection it returns true at once. Otherwise a CONNECTED
         * state resets the counter, three or more attempts stop retries, and the result is true on
         * FAILED, or on CLOSED when needsMediaUpdate is set; for example a count of 3 with FAILED
         * gives false.
         */
        private boolean shouldRestartIce(boolean needsMediaUpdate) {
            if (needsMediaUpdate &&
                    (peerConnectionHolder == null || peerConnectionHolder.getPeerConnection() == null)) {
                Log.d(TAG, "The call may need to be updated.");
                return true;
            }

            PeerConnection.IceConnectionState iceConnectionState = null;

            if (peerConnectionHolder != null && peerConnectionHolder.getPeerConnection() != null) {
                iceConnectionState = peerConnectionHolder.getPeerConnection().iceConnectionState();
            }

            // iceRestartCount > 0 indicates that we have been updating the call.
            // If the device has successfully entered connected state,
            // the ICE issue is fixed, thus reset the update count.
            if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED && iceRestartCount > 0) {
                Log.d(TAG, "ICE connection state gets to 'connected', reset the counter to 0.");
                iceRestartCount = 0;
            }

            if (iceRestartCount >= 3) {
                Log.d(TAG, "No more updating. Have updated call to restore ICE failure for "
                        + iceRestartCount + " times.");
                return false;
            }

            return
                    iceConnectionState == PeerConnection.IceConnectionState.FAILED ||
                            (needsMediaUpdate && iceConnectionState == PeerConnection.IceConnectionState.CLOSED);
        }

        /**
         * Waits until the session update count has changed and the session is CONNECTED,
         * then tries to update the call. Gives up after 60 ticks of one second.
         */
        private void scheduleSessionWait() {
            // The snapshot is compared on each tick, so only session activity after this call
            // triggers restartIce; the task runs on the Timer's own thread, first at once and then
            // every 1000 ms, and cancel stops further ticks.
            Log.d(TAG, "Session state: " + host.getHandler().getSession().getState()
                    + ", waiting for session state CONNECTED.");
            final long updateCount = host.getHandler().getSession().getLastActivity();
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                private int ticks;

                @Override
                public void run() {
                    SessionState sessionState = host.getHandler().getSession().getState();
                    long currentCount = host.getHandler().getSession().getLastActivity();
                    if (updateCount != currentCount && sessionState == SessionState.CONNECTED) {
                        restartIce();
                        timer.cancel();
                    }
                    ++ticks;
                    if (ticks >= 60) {
                        timer.cancel();
                    }
                }
            }, 0, 1000);
        }

        /**
         * Runs on the timer thread. It re-checks that the call is ESTABLISHED and that
         * shouldRestartIce(true) holds, increments the counter, and when local streams exist
         * updates the call with its current config and those streams; the retry number in the log
         * is the count before the increment plus one.
         */
        private void restartIce() {
            final String extraInfo = "Call state: " + host.getState() +
                    ", ICE connectionstate: " + (peerConnectionHolder != null && peerConnectionHolder.getPeerConnection() != null ?
                    peerConnectionHolder.getPeerConnection().iceConnectionState() : "peerConnection is null") +
                    ", Retry number: " + (iceRestartCount + 1);
            if (this.isEstablished() && shouldRestartIce(true)) {
                ++iceRestartCount;
                if (peerConnectionHolder != null && peerConnectionHolder.getStreamArray() != null &&
                        peerConnectionHolder.getStreamArray().length > 0) {
                    Log.d(TAG, "Do call update to fix the ICE failure. " + extraInfo);
                    host.updateWithoutParams(host.getCallConfig(), peerConnectionHolder.getStreamArray());
                }
            } else {
                Log.d(TAG, "No update is needed to fix the ICE failure. " + extraInfo);
            }
        }

        /**
         * Called on every ICE connection change. It never restarts directly: for a FAILED state
         * within the retry limit on an established call, it waits for session activity first.
         */
        private void checkIceFailure() {
            if (!this.shouldRestartIce(false)) {
                return;
            }
            if (!this.isEstablished()) {
                return;
            }
            Log.d(TAG, "Waiting for receiving any message from session web socket... ");
            this.scheduleSessionWait();
        }
    }

    private class PeerObserver implements PeerConnection.Observer {

        /**
         * One monitor per observer, so each PeerConnectionHolder's connection gets its own
         * monitor.
         */
        private final IceMonitor monitor = new IceMonitor();

        @Override
        public void onAddStream(final MediaStream mediaStream) {
            host.notifyMediaState(app.call.CallEvent.REMOTE_STREAM_ADDED, mediaStream);
            host.logEvent(CallEvent.ON_ADD_STREAM);
            // Closes the timing started in createAnswer.
            host.recordTiming(TimingMetric.timeToGetRemoteMedia, System.currentTimeMillis());
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            Log.d(TAG, "PeerConnection add track");
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
            Log.d(TAG, "PeerConnection connection state: " + newState);
        }

        /**
         * Handles channels opened by the remote side: a label missing from the call config gets a
         * default config added, and the label's DataTransfer is reused or created, then
         * initialized with this channel and announced.
         */
        @Override
        public void onDataChannel(final DataChannel dataChannel) {
            Log.e(TAG, "Data channel is received");
            final String label = dataChannel.label();
            boolean channelExists = false;
            DataChannelConfig[] channelConfigs = host.getCallConfig().getDataChannelConfigs();
            if(channelConfigs != null) {
                for (DataChannelConfig channelConfig : channelConfigs) {
                    if(label != null && label.equals(channelConfig.getLabel())) {
                        channelExists = true;;
                    }
                }
            }

            if(!channelExists) {
                // add default data channel config if not specified during the call creation
                DataChannelConfig2 defaultReliability = new DataChannelConfig2();
                DataChannelConfig defaultDataChannelConfig = new DataChannelConfig(label, defaultReliability);
                host.getCallConfig().addDataChannels(defaultDataChannelConfig);
            }


            DataTransfer dataTransfer = dataTransfers.get(label);
            if (dataTransfer == null) {
                dataTransfer = new DataTransfer(host);

                Log.d(TAG, "The dataTransfer object with label "+label+" is created");
                dataTransfers.put(label, dataTransfer);

            } else {
                // The data transfer object for this label already exists.
                Log.d(TAG, "Data channel is updating.");
            }
            dataTransfer.initialize(dataChannel);

            if (host != null) {
                host.notifyDataTransfer(dataTransfer);
            }

            host.logEvent(CallEvent.ON_DATA_CHANNEL);
        }

        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            Log.d(TAG, "PeerConnection local ICE candidate: " + candidate);
            // Candidates are queued only when trickling; otherwise they reach the peer inside the
            // full description sent after gathering.
            if (trickleEnabled && candidate != null) {
                queueCandidate(candidate);
            }

            host.logEvent(CallEvent.ON_ICE_CANDIDATE, candidate.toString());
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] iceCandidates) {
            Log.d(TAG, "PeerConnection ice candidates removed");
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            Log.d(TAG, "PeerConnection ICE connection state: " + newState);
            // Checked first on each change, before the manager and telemetry see the new state.
            monitor.checkIceFailure();
            if (host.getManager() != null) {
                host.getManager().onIceConnectionChange(newState);
            }
            host.logEvent(CallEvent.ON_ICE_CONNECTION_STATE_CHANGE, newState);
            // NEW or CHECKING starts the ICE connection timing and CONNECTED records it; FAILED
            // reports ICE_CONNECTION_ERROR.
            if (newState == PeerConnection.IceConnectionState.NEW ||
                    newState == PeerConnection.IceConnectionState.CHECKING) {
                host.markTiming(TimingMetric.timeToGetIceConnection, System.currentTimeMillis());
            } else if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                host.recordTiming(TimingMetric.timeToGetIceConnection, System.currentTimeMillis());
            } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                host.signalingError(ErrorType.ICE_CONNECTION_ERROR);
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            Log.d(TAG, "PeerConnection ICE receiving change: " + receiving);
        }

        @Override
        public void onIceGatheringChange(final PeerConnection.IceGatheringState newState) {

            // NEW or GATHERING starts the candidate timing and COMPLETE records it.
            if (newState == PeerConnection.IceGatheringState.NEW ||
                    newState == PeerConnection.IceGatheringState.GATHERING) {
                host.markTiming(TimingMetric.timeToGetIceCandidates, System.currentTimeMillis());
            } else if (newState == PeerConnection.IceGatheringState.COMPLETE) {
                host.recordTiming(TimingMetric.timeToGetIceCandidates, System.currentTimeMillis());
            }

            Log.d(TAG, "PeerConnection ICE gathering state: " + newState);
            // Set before the flush below so that flushTrickleCandidates empties the whole map on
            // this final send.
            PeerSession.this.iceGatheringComplete = newState == PeerConnection.IceGatheringState.COMPLETE;
            if (iceGatheringComplete) {
                // When trickling, each known media key gets an end-of-candidates line and the
                // queue is flushed; otherwise the full local description is sent now, since the
                // observers held it back until gathering finished.
                if (trickleEnabled) {
                    // The 'end of candidates' indicates that ICE candidates
                    // for this media data are exhausted.
                    for (Map.Entry<String, List<String>> entry : trickleCandidates.entrySet()) {
                        List<String> list = entry.getValue();
                        if (list == null) {
                            entry.setValue(Arrays.asList("a=end-of-candidates\r\n"));
                        } else {
                            list.add("a=end-of-candidates\r\n");
                        }
                    }
                    flushTrickleCandidates();
                } else {
                    sendLocalDescription();
                }
            }

            host.logEvent(CallEvent.ON_ICE_GATHERING_STATE_CHANGE, newState);
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            host.notifyMediaState(app.call.CallEvent.REMOTE_STREAM_REMOVED, mediaStream);
            host.logEvent(CallEvent.ON_REMOVE_STREAM);
        }

        @Override
        public void onRenegotiationNeeded() {
            Log.d(TAG, "PeerConnection renegotiation needed");
            host.logEvent(CallEvent.ON_NEGOTIATION_NEEDED);
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            Log.d(TAG, "PeerConnection SignalingState: " + newState);
            host.logEvent(CallEvent.ON_SIGNALING_STATE_CHANGE, newState);
        }

        @Override
        public void onTrack(RtpTransceiver transceiver) {
            Log.d(TAG, "PeerConnection add track");
        }
    }

    /**
     * The display strings also serve as lookup keys for restoreState: stateMap is keyed by
     * toString() values, so getState("Answer sent") gives ANSWER_SENT and an enum name gives null.
     */
    public enum OfferAnswerState {
        INITIAL("Initial state"),
        OFFER_CREATING("Offer creating"),
        OFFER_SENT("Offer sent"),
        OFFER_RECEIVED("Offer received"),
        ANSWER_CREATING("Answer creating"),
        ANSWER_SENT("Answer sent"),
        ANSWER_RECEIVED("Answer received");

        private static Map<String, OfferAnswerState> stateMap = new HashMap<>();

        static {
            OfferAnswerState[] opcodes = OfferAnswerState.values();
            for (OfferAnswerState v : opcodes) {
                stateMap.put(v.toString(), v);
            }
        }

        private String value;

        OfferAnswerState(String value) {
            this.value = value;
        }

        public static OfferAnswerState getState(String value) {
            return stateMap.get(value);
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Holder for PeerConnection.
     */
    private final class PeerConnectionHolder {

        /**
         * Tracks the local streams added through this holder; removeStream changes only this list
         * and notifies, without making a call on the PeerConnection.
         */
        private final List<MediaStream> streams = new LinkedList<>();
        private final PeerConnection peerConnection;

        public PeerConnectionHolder(final List<PeerConnection.IceServer> iceServers, final PeerObserver observer) {
            peerConnection = SdpUtil.createPeerConnection2(iceServers, observer);
        }

        /**
         * Removes every stream with notification, then closes or disposes the connection depending
         * on closeOnDispose.
         */
        public void dispose() {
            final MediaStream[] array = getStreamArray();

            for (final MediaStream stream : array) {
                removeStream(stream, true);
            }
            Log.d(TAG, "PeerConnection: dispose()");
            if (closeOnDispose) {
                peerConnection.close();
            } else {
                peerConnection.dispose();
            }
            Log.d(TAG, "PeerConnection: dispose() done!");
        }

        /**
         * For a stream not yet held, adds each audio and video track under one fixed stream id,
         * records the stream, and optionally notifies LOCAL_STREAM_ADDED; a stream already in the
         * list is ignored.
         */
        public void addStream(final MediaStream stream, final boolean notify) {
            if (!streams.contains(stream)) {
                Log.d(TAG, "PeerConnection: addStream() : " + stream.getId());

                final List<String> streamIds = Collections.singletonList("ARDAMS");

                if (stream.audioTracks != null) {
                    for (final MediaStreamTrack track : stream.audioTracks) {
                        Log.d(TAG, "PeerConnection: addAudioTrack(): " + track.id());
                        getPeerConnection().addTrack(track, streamIds);
                        Log.d(TAG, "PeerConnection: addAudioTrack() done!");
                    }
                }

                if (stream.videoTracks != null) {
                    for (final MediaStreamTrack track : stream.videoTracks) {
                        Log.d(TAG, "PeerConnection: addVideoTrack()" + track.id());
                        getPeerConnection().addTrack(track, streamIds);
                        Log.d(TAG, "PeerConnection: addVideoTrack() done!");
                    }
                }
                Log.d(TAG, "PeerConnection: addStream() done!");

                streams.add(stream);

                if (notify) {
                    host.notifyMediaState(app.call.CallEvent.LOCAL_STREAM_ADDED, stream);
                }
            }
        }

        public PeerConnection getPeerConnection() {
            return peerConnection;
        }

        public void removeStream(final MediaStream stream, final boolean notify) {
            if (streams.remove(stream)) {
                if (notify) {
                    host.notifyMediaState(app.call.CallEvent.LOCAL_STREAM_REMOVED, stream);
                }
            }
        }

        /**
         * Returns a copy, so callers such as dispose can remove streams while looping over it.
         */
        public MediaStream[] getStreamArray() {
            return streams.toArray(new MediaStream[streams.size()]);
        }


    }

    /**
     * Holder for holding pending state.
     */
    private final class PendingState {

        /**
         * The previous holder parked by a forced replacement, kept until commit reinstates it or
         * reset disposes it.
         */
        PeerConnectionHolder peerConnectionHolder;
        CallConfig constraints;
        String remoteSdp;
        /**
         * Options sent with the offer or answer message from sendLocalDescription.
         */
        Map<String, ?> sdpOptions;

        /**
         * Disposes the parked holder after silently removing the current holder's streams from it,
         * copies non-null constraints into sessionConfig, and replaces pendingState.
         */
        public void reset() {
            if (peerConnectionHolder != null) {
                for (final MediaStream stream : PeerSession.this.peerConnectionHolder.getStreamArray()) {
                    peerConnectionHolder.removeStream(stream, false);
                }
                peerConnectionHolder.dispose();
            }

            // Keep the pending constraints as the session config.
            if (constraints != null) {
                sessionConfig = constraints;
            }

            // Reset the pending state.
            pendingState = new PendingState();
        }

        /**
         * If a holder is parked, silently removes its streams from the current holder, disposes
         * the current holder and makes the parked one current; pendingState is replaced either
         * way.
         */
        public void commit() {
            if (peerConnectionHolder != null) {
                for (final MediaStream stream : peerConnectionHolder.getStreamArray()) {
                    PeerSession.this.peerConnectionHolder.removeStream(stream, false);
                }
                PeerSession.this.peerConnectionHolder.dispose();
                PeerSession.this.peerConnectionHolder = peerConnectionHolder;
            }
            // Reset the pending state.
            pendingState = new PendingState();

        }
    }
}
