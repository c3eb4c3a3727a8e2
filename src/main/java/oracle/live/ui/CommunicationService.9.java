package oracle.live.ui;
import android.app.Service;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import app.live.call.ActiveCall;
import app.live.call.Call2;
import app.live.call.MediaConfig;
import app.live.call.SessionClient;
import app.live.call.Window2;
import app.live.call.WindowManager2;
import recording.EventType;
import listener.EventTag;
import listener.ListenerTag;
import listener.MapListener;
import listener.ResponseListener;
import listener.StreamEventListener;
import relay.ParamsBuilder;
import app.call.audio.ChatUtils;
import app.call.audio.Localisation;
import app.live.view.StatusProvider;
import app.live.view.LiveFragment;
import app.resource.ids.LargeResourceIdSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoTrack;

public class CommunicationService extends Service implements KycListener,
        SessionListener, EventSink, ForegroundTracker.ForegroundListener, ListenerTag {

	private static final String TAG = CommunicationService.class.getCanonicalName();

	private static final Localisation strings = Localisation.getInstance();

	ExecutorService executor;

	private boolean autoStart;
	private LayoutConfig activeConversation;
	SessionState2 session;
	/**
	 * These two fields are volatile because they are read from executor, timer and main threads.
	 */
	private volatile boolean active;

	/**
	 * This starts as NONE. Only VERIFIED_STATUS starts the result task when an AV stream ends.
	 */
	private volatile KycVerifier.VerificationState verificationState = KycVerifier.VerificationState.NONE;
	private KycVerifier mediaSession;

	// call system
	private VideoSinkHolder callLog = new VideoSinkHolder();
	private MceSurfaceViewRenderer mainRenderer;
	private MceSurfaceViewRenderer localRenderer;

	IBinder binder;


	/**
	 * pendingTimer holds at most one reconnect timeout. It is null whenever none is pending.
	 */
	private Timer preTestTimer;
	private Timer pendingTimer;

	PeerConnectionFactory peerConnectionFactory;
	private EglBase eglBase;
	private EglBase.Context eglContext;

	private ResponseListener audioManager;

	/**
	 * The decoder delegate is always the software factory; no other decoder is chosen here.
	 */
	public class LxVideoDecoderFactory implements VideoDecoderFactory {

		private final VideoDecoderFactory decoderFactory;
		private final VideoDecoderFactory softwareFactory = new SoftwareVideoDecoderFactory();

		public LxVideoDecoderFactory() {
			Log.d(TAG, "LxVideoDecoderFactory");
			decoderFactory = softwareFactory;
		}
	}

    /**
     * The log tag differs from the class name. Search logs for "LxVideoEncoderFactory" to find
     * this constructor.
     */
    public class SoftwareEncoderFactory implements VideoEncoderFactory {
        private final VideoEncoderFactory softwareEncoder = new SoftwareVideoEncoderFactory();
        public SoftwareEncoderFactory() {
            Log.d(TAG, "LxVideoEncoderFactory");
        }
    }

	/**
	 * Clients bound to the service get the running service instance itself through this binder.
	 */
	public class LocalBinder extends Binder {
		public CommunicationService getService() {
			return CommunicationService.this;
		}
	}

    final class EmptyListener implements EventTag {
    }

    final class SessionStateListener implements ResponseListener {
        private SessionClient.ConnectionState lastState;

        @Override
        public void onResponse(final SessionClient.ConnectionState state) {
            // Everything after this hop runs on the executor, so the state handling below stays in
            // arrival order relative to the stream and participant listeners that also post to it.
            // When queueIfBusy takes the state, nothing here runs for it.
            if (queueIfBusy(state)) {
                return;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "==> Session state changed to " + state);
                    if (session != null && session.client != null) {
                        session.connectionState = state;
                    }

                    switch (state) {
                        case CONNECTED:
                            if (pendingTimer != null) {
                                pendingTimer.cancel();
                                pendingTimer = null;
                                Log.i(TAG, "Cancel reconnecting Timer since LIVE_CONNECTED");
                            }
                            // A CONNECTED that follows RECONNECTING means the existing call
                            // survived. In that case no new stream is started; the other side is
                            // only told, by name of the local participant, that the network
                            // recovered.
                            if (lastState != SessionClient.ConnectionState.RECONNECTING) {
                                startStreamIfConnected();
                            } else {
                                // 再接続したことを、他の端末に通知する
                                if (session != null && session.activeCall != null) {
									ParamsBuilder builder = ParamsBuilder.create();
									builder.put("target", session.activeCall.getLocalParticipant().getTitle());
									List params = builder.toList();
									session.activeCall.sendEvent(null, null, "network_recover", params);

                                }
                            }

                            break;
                        case RECONNECTING:
                            // Any earlier timeout is cancelled first, so repeated RECONNECTING
                            // events leave only one pending timeout: 15 * 1000 = 15000 ms from the
                            // latest one.
                            if (pendingTimer != null) {
                                pendingTimer.cancel();
                            }

                            // end the call if reconnecting takes longer than 15 seconds
                            pendingTimer = new Timer();
                            ReconnectTimeoutTask reconnectTask = new ReconnectTimeoutTask();
                            pendingTimer.schedule(reconnectTask, 15 * 1000);
                            Log.i(TAG, "Start reconnecting Timer");
                            break;
                        case FAILED:
                            handleTransferFailure();
                            reportLiveState(strings.getString(LargeResourceIdSet.CALL_ERROR), StatusProvider.LiveState.LIVE_ERROR);
                            break;
                        default:
                            break;
                    }
                    final CallEventListener2 callListener = getActiveCallback();
                    if (callListener != null) {
                        callListener.onConnectionChanged(state, lastState);
                    }

					setRehydrationState(state);

                    // lastState is updated only after the switch and the callback. While the
                    // switch runs, it still holds the previous state. That is what lets CONNECTED
                    // tell a fresh connect from a reconnect, and what is passed as the old state
                    // to onConnectionChanged.
                    lastState = state;
                }
            });
        }
    }

    final class ParticipantListener implements StreamEventListener {
        private ParticipantListener() {
        }

        @Override
        public void onStreamEvent(final EventType type,
                                  final WindowManager2 participant) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "TRANSFER: Participant changed : " + type + " for " + participant.getTitle());
                    if (session == null || session.activeCall == null) {
                        logTransferState();
                        return;
                    }

                    if (type == EventType.stream_added) {
                        // A stream counts as our own if its title matches the current participant
                        // or ChatUtils reports the same identity. A StreamObserver is attached
                        // only when the participant has none yet, so repeated stream_added events
                        // do not stack observers.
                        boolean sameIdentity = participant.getTitle().equals(session.currentParticipant)
                                || ChatUtils.isSameIdentity(session.activeCall, participant);
                        Log.d(TAG, "TRANSFER: Stream added - current participant is " + session.currentParticipant);
                        if (sameIdentity && participant.getPresence() == null) {
                            participant.setPresence(new StreamObserver(participant));
                        }

                        // During a transfer, the first stream added while previousCall is still
                        // null is taken as the new associate's.
                        if (isTransferring() && session.previousCall == null) {
                            Log.d(TAG, "TRANSFER: This looks like the stream to our new associate");
                            List<Window2> participants = participant.getWindows();
                            // A participant with a null or empty window list is ignored here, so
                            // no stream is created for it.
                            if (participants != null && !participants.isEmpty()) {
                                // the new associate is taken to be the first entry
                                Window2 newAssociate = participants.get(0);
                                String streamId = newAssociate.getId();
                                createAVStreamForNewAssociate(streamId);
                            }
                        }
                    } else if (type == EventType.stream_removed) {
                        Log.d(TAG, "TRANSFER: Stream removed - could this be the old associate going away?");
                        // The participant view is refreshed only for remote removals. Our own
                        // stream going away leaves it as is.
                        if (!ChatUtils.isSameIdentity(session.activeCall, participant)) {
                            Log.d(TAG, "TRANSFER: Stream removed is remote");
                            refreshParticipantView();
                        }
                    }

                    logTransferState();
                }
            });
        }

    }

    final class ScreenShareStateListener implements MapListener {
        private final ActiveCall stream;

        public ScreenShareStateListener(ActiveCall stream) {
            this.stream = stream;
        }

        @Override
        public void onMapEvent(final Call2.CallState2 state, Map<String, ?> m) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "screen share Stream State changed : " + String.valueOf(state));
                    if (session != null && session.client != null) {
                        session.client.recordTime("ssStreamStateTo" + state);
                    }

                    final CallEventListener2 callListener = getActiveCallback();

                    switch (state) {
                        case ESTABLISHED:
                            if (LiveFragment.callMode == CallMode.SCREEN_SHARE) {
                                setCallState(CallState3.CONNECTED_SCREEN_SHARE);
                            }

                            if (!isVideoSharePaused()) {
                                setVideoShareState(ScreenShareState.ENABLED);
                            }
                            break;
                        case ENDED:
                            // The session check is made per case because ESTABLISHED does not
                            // touch the session directly.
                            if (session == null) {
                                Log.e(TAG, getClass().getName() + " " + "Connection not available. Please log in again.");
                                return;
                            }
                            Log.d(TAG, "TRANSFER: we have detected the end of our screen share stream with ID="
                                    + (session.screenShareCall != null ? session.screenShareCall.getCallId() : "null (!?)"));
                            stopLocalVideo(true);

                            // our screen-share ability is now disabled
                            session.screenShareCall = null;
                            setVideoShareState(ScreenShareState.DISABLED);

                            // When no other stream remains, ending the screen share ends the whole
                            // session: the client is disconnected and marked CLOSED, the session
                            // is dropped, and the service may stop. Otherwise endCallIfAlone
                            // decides.
                            if (!hasActiveStream()) {
                                setCallState(CallState3.DISCONNECTED);
                                reportLiveState(
                                        strings.getString(LargeResourceIdSet.CALL_ENDED),
                                        StatusProvider.LiveState.LIVE_CANCELED);
                                if (callListener != null) {
                                    callListener.onHoldReset();
                                }
                                if (session != null && session.client != null) {
                                    session.client.disconnect();
                                    session.connectionState = SessionClient.ConnectionState.CLOSED;
                                    session.client = null;
                                }
                                session = null;
                                stopServiceIfIdle();

                            } else {
                                endCallIfAlone();
                            }
                            break;
                        case FAILED:
                            if (session == null) {
                                Log.e(TAG, getClass().getName() + " " + "Connection not available. Please log in again.");
                                return;
                            }
                            stopLocalVideo(true);
                            session.screenShareCall = null;
                            setVideoShareState(ScreenShareState.DISABLED);
                            clearScreenShareState();
                            // return rather than break: nothing follows the switch, so both exit
                            // the task the same way.
                            return;
                        case ERROR:
                            if (session == null) {
                                Log.e(TAG, getClass().getName() + " " + "Connection not available. Please log in again.");
                                return;
                            }
                            stopLocalVideo(true);
                            session.screenShareCall = null;
                            setVideoShareState(ScreenShareState.DISABLED);
                            clearScreenShareState();
                            return;
                        default:
                            break;

                    }
                }
            });
        }

    }

    final class AvStateListener implements MapListener {

        private final Call2 stream;

        private AvStateListener(Call2 stream) {
            this.stream = stream;
        }

        @Override
        public void onMapEvent(final Call2.CallState2 state, Map<String, ?> gatheredInfo) {
            // This log runs on the listener's calling thread, before the hop to the executor.
            Log.d(TAG, "TRANSFER: Stream State changed : " + stream.getType() + " - " + stream.getCallId() + " => " + state);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (session != null && session.client != null) {
                        session.client.recordTime("avStreamStateTo" + state);
                    }

                    final CallEventListener2 callListener = getActiveCallback();

                    switch (state) {
                        case ESTABLISHED:
                            Log.d(TAG, "TRANSFER: at established case, session state is " + (session == null ? "null" : "not null"));
                            if (session == null) {
                                Log.d(TAG, "TRANSFER: no session state - skipping");
                                break;
                            }
                            // A pending derivedCall means this event belongs to the replacement
                            // stream. The saved media config is applied once and then cleared, so
                            // a later ESTABLISHED does not reapply it.
                            if (session.derivedCall != null) {
                                // this is our new AV stream, so end the old one
                                Log.d(TAG, "TRANSFER: our derived stream is now established so ending current AV..");
                                session.primaryCall.setParameters(null);

                                // also restore our saved media config
                                Window2 participant = session.derivedCall.getWindow();
                                if (participant != null && session.savedMediaConfig != null) {
                                    participant.setMediaConfig(session.savedMediaConfig);
                                    session.savedMediaConfig = null;
                                }
                                break;
                            }

                            if (isTransferring() && isNewAssociateStream(stream)) {
                                Log.d(TAG, "TRANSFER: Our new associate's AV stream is now established");
                                break;
                            }

                            // established normal logic
                            Log.d(TAG, "TRANSFER: normal logic");
                            session.resetTicks();
                            MediaConfig.Direction currentVideo = computeMediaDirection();

                            if (currentVideo == MediaConfig.Direction.inactive) {
                                setCallState(CallState3.CONNECTED_AUDIO);

                            } else {
                                setCallState(CallState3.SHARE_VIDEO);
                            }
                            Window2 participant = getParticipantInfo();
                            if (participant != null) {
                                MediaConfig mediaConfig = participant.getMediaConfig();
                                // A null direction from computeMediaDirection has already been
                                // treated as video above, giving SHARE_VIDEO. Here it falls back
                                // to the participant's own video direction, so the config keeps a
                                // non-null value. Audio direction and max bitrate are carried over
                                // unchanged.
                                if (currentVideo == null) {
                                    currentVideo = mediaConfig.getVideoDirection();
                                }
                                participant.setMediaConfig(new MediaConfig(
                                        mediaConfig.getAudioDirection(),
                                        currentVideo,
                                        mediaConfig.getMaxVideoBitrate()));
                            }
                            break;
                        case ENDED:
                            Log.d(TAG, "TRANSFER: %%% at end case, session state is " + (session == null ? "null" : "not null"));

                            // With a derivedCall pending, this ENDED is for the stream being
                            // replaced. The derived stream becomes primary, and none of the
                            // call-teardown steps below run.
                            if (session != null && session.derivedCall != null) {
                                // ..this is our old AV stream receiving the end of stream information, so
                                // we should now switch our rendering to the derived stream
                                session.primaryCall = session.derivedCall;
                                session.derivedCall = null;
                                Log.d(TAG, "TRANSFER: breaking the ENDED case because we cleared the derived stream");
                                break;

                            } else if (session != null && session.previousCall != null && stream == session.primaryCall) {
                                Log.d(TAG, "TRANSFER: Our old associate (pre-transfer) stream has ended - switching current AV stream reference");
                                session.primaryCall = session.previousCall;
                                session.previousCall = null;

                                Log.d(TAG, "TRANSFER: reasserting original video directions");

                                // currentVideo is the variable declared in the ESTABLISHED case.
                                // It shares the switch scope, so it must be assigned here before
                                // it is read.
                                currentVideo = computeMediaDirection();

                                Window2 participant2 = getParticipantInfo();
                                if (participant2 != null) {
                                    MediaConfig mediaConfig = participant2.getMediaConfig();
                                    if (currentVideo == null) {
                                        currentVideo = mediaConfig.getVideoDirection();
                                    }
                                    participant2.setMediaConfig(new MediaConfig(
                                            mediaConfig.getAudioDirection(),
                                            currentVideo,
                                            mediaConfig.getMaxVideoBitrate()));
                                }

                                // stop the remote video
                                if (session != null && session.remoteVideo != null) {
                                    session.remoteVideo.setEnabled(false);
                                }
                                Log.d(TAG, "TRANSFER: we have reasserted original video directions");
                                break;
                            }

                            // The state only becomes DISCONNECTED when no video track remains. The
                            // end is reported either way.
                            if (!hasActiveVideoTrack()) {
                                setCallState(CallState3.DISCONNECTED);
                            }

                            reportLiveState(
                                    strings.getString(LargeResourceIdSet.CALL_ENDED),
                                    StatusProvider.LiveState.LIVE_ENDED);

                            if (callListener != null) {
                                callListener.onHoldReset();
                            }
                            CommunicationService.this.endConversation();
                            stopServiceIfIdle();

                            // The verification result task starts only after the conversation has
                            // been ended, and only when verification reached VERIFIED_STATUS.
                            if (LiveFragment.verificationEnabled) {
                                if (mediaSession != null
                                        && verificationState == KycVerifier.VerificationState.VERIFIED_STATUS) {
                                    mediaSession.startVerifyResultTask(getMeetingCode());
                                }
                            }

                            break;
                        // ERROR falls through and is handled the same as FAILED.
                        case ERROR:

                        case FAILED:
                            handleTransferFailure();
                            break;

                        default:
                            break;

                    }

                    logTransferState();
                }
            });
        }
    }

	public enum CallState3 {
		DISCONNECTED, CONNECTING, CONNECTED_AUDIO, HELD, PREVIEW_VIDEO, SHARE_VIDEO, CONNECTED_SCREEN_SHARE
	}

	public enum ScreenShareState {
		DISABLED, REQUEST,
		CONNECTING,
		PAUSED,
		ENABLED
	}

	public enum TransferState {
		NONE, STARTED, ASSOCIATE_OBTAINED
	}

	public enum ConnectionRequestState {
		NONE, USER_TO_CONFFIRM, RECONNECTING, CONNECTED, USER_REJECTED, FAILED, CLOSED
	}

	/**
	 * Each rating maps to a distinct number. getCallQualityRating(50) gives GOOD, while a value
	 * with no rating, such as 2, gives null.
	 */
	public enum CallQualityRating {
		NONE(-1), BAD(1), GOOD(50), EXCELLENT(100);

		// ratings by their numeric value
		private static Map<Integer, CallQualityRating> callQualityRatingMap = new HashMap<>();
		private int value;

		static {
			CallQualityRating[] ratings = values();
			for (CallQualityRating rating : ratings) {
				callQualityRatingMap.put(rating.value, rating);
			}
		}

		CallQualityRating(int value) {
			this.value = value;
		}

		public static CallQualityRating getCallQualityRating(int value) {
			return callQualityRatingMap.get(value);
		}

		public int getValue() {
			return value;
		}

		@Override
		public String toString() {
			// The name is found by a round trip through the map. This works because every
			// constant's value is unique and registered in the static block.
			return getCallQualityRating(value).name();
		}
	}

    private class ReconnectTimeoutTask extends TimerTask {

        @Override
        public void run() {
            Log.i(TAG, "End the call since reconnecting timeout");
            // This runs on the Timer thread, not the executor. The field is cleared before
            // cancelCall so that a later CONNECTED does not cancel a timer that has already fired.
            pendingTimer = null;
            cancelCall();
        }
    }

    public class PreTestTimeoutTask extends TimerTask {
        @Override
        public void run() {
            // 通話中でもScreenShareなど現存のコネクションがあるときは切断しない
            if (session != null && session.client != null
                    && session.connectionState != SessionClient.ConnectionState.CLOSED
                    && !hasActiveStream()
                    && !isVideoShareEnabled()) {

                // This check and the disconnect are not atomic with call-end handling on other
                // threads. The session or its client can be cleared in between, and the resulting
                // NullPointerException is only logged.
                try {
                    session.client.disconnect();
                    session.connectionState = SessionClient.ConnectionState.CLOSED;
                    session.client = null;
                } catch (NullPointerException e) {
                    Log.i(TAG, "Failed to close connection when PreTestConnectionTimeOut. It may has been closed by call end event");
                }
            }
        }
    }

    /**
     * The coordinates are public and mutable, so holders can change a point in place.
     */
    public static final class AnnotationPoint {
		public float x;
		public float y;

		public AnnotationPoint(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}


}
