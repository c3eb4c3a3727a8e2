package oracle.live.ui;

import static oracle.live.ui.LoopbackHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.call.audio.Localisation;
import app.conversation.ConversationImpl;
import app.live.view.LiveFragment;
import app.res.ids.IdResources;
import app.resource.ids.android.values.Strings;
import example.ExampleHostActivity;
import oracle.live.api.LiveStatusProvider.CallEndReason;
import stubs.server.CallLeg;
import stubs.server.RestModel;
import stubs.server.ClientSession;
import stubs.server.Servers;
import stubs.server.Tls;

/** The call screens and video views on the example host's screen, driven by a real CommunicationService. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {

    private final LoopbackHost env = new LoopbackHost();
    private Servers servers;
    private ActivityController<ExampleHostActivity> host;
    private CommunicationFragmentImpl fragment;

    @After
    public void stop() throws Exception {
        LiveFragment.uiOptions.hideEndCall = LiveFragment.uiOptions.hideActions = false;
        LiveFragment.uiOptions.currentMode = CallMode.AUDIO_ONLY;
        env.stop();
    }

    /** The example host showing the widget, bound to a running service that has bootstrapped. */
    private void startHost() throws Exception {
        startHost("associateInitialMedia", "AUDIO_ONLY");
    }

    /** The same, with one media behaviour of the application set. */
    private void startHost(String mediaBehaviour, String media) throws Exception {
        Tls.trustInThisJvm();
        servers = env.servers = Servers.start(0);
        servers.rest.seedDefaults("agent1");
        servers.rest.getApplication("tenant-1", "app-1").behaviour(mediaBehaviour, media);
        servers.rest.queue().initialAhead = 1;
        servers.rest.queue().advanceEveryMs = 500;
        servers.signaling.settings().addIceServer(List.of("turn:127.0.0.1:3478"), "user", "secret", 600);
        env.service(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity.class)
                .putExtra("host", servers.host()).putExtra("tenant", "tenant-1").putExtra("user", "user1")
                .putExtra("application", "app-1").putExtra("meeting", "MEET01");
        ExampleHostActivity.STATUSES.clear();
        env.host = host = Robolectric.buildActivity(ExampleHostActivity.class, intent).setup();
        fragment = (CommunicationFragmentImpl) host.get().getSupportFragmentManager().findFragmentByTag("live");
        assertTrue(await(() -> fragment.getService() != null
                && !servers.rest.getRequests(RestModel.Endpoint.CALLBACK_OPTIONS).isEmpty()));
    }

    private <T extends View> T view(int id) {
        return host.get().findViewById(id);
    }

    /** A quick press and release on a view, as a finger gives it. */
    private static void tap(View view) {
        tap(view, 10, 10);
    }

    /** The same at a point of the view. */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Puts the user in the agent queue, two behind, and waits until the service is connecting. */
    private void callAgent() throws Exception {
        servers.rest.queue().initialAhead = 2;
        servers.rest.queue().advanceEveryMs = 0;
        fragment.getService().startCall(null, false);
        assertTrue(await(() -> fragment.getService().getCallState() == CommunicationService.CallState3.CONNECTING));
    }

    /** Calls the agent and waits until the call is connected. */
    private void connect() throws Exception {
        fragment.getService().startCall("agent1", false);
        assertTrue(await(() -> fragment.getService().getCallState().name().matches("CONNECTED.*|SHARE.*")));
    }

    private void click(int id) throws InterruptedException {
        assertTrue(await(() -> view(id).isShown()));
        view(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The agent asks to see the user's screen (an add_stream relay on the call's stream). */
    private LiveAlertDialog agentRequestsScreenShare() throws Exception {
        CommunicationService service = fragment.getService();
        ClientSession session = servers.signaling.awaitSession(0, 20000);
        servers.signaling.farEnd().relay(session, ((ConversationImpl) service.session.conversation).getName(),
                service.session.avCall.getCallId(), "add_stream", List.of(), true);
        assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof LiveAlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        return (LiveAlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void floatingWidgetShowsInItsCornerExpandsCollapsesAndShowsDisconnected() throws Exception {
        startHost();
        View avatar = view(IdResources.caller_avatar);
        assertTrue(avatar.isShown());
        RelativeLayout.LayoutParams corner = (RelativeLayout.LayoutParams) avatar.getLayoutParams();
        assertEquals(12, CommunicationFragmentImpl.layoutConfig.flags);
        assertEquals(RelativeLayout.TRUE, corner.getRule(RelativeLayout.ALIGN_PARENT_RIGHT));
        assertEquals(RelativeLayout.TRUE, corner.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));

        // Disconnected without a short code: a tap shows the disconnected status.
        String disconnected = Localisation.getInstance().getString(Strings.disconnectedStatus);
        TextView status = view(IdResources.messageView);
        assertTrue(await(() -> {
            tap(avatar);
            return disconnected.equals(status.getText().toString()) && status.isShown();
        }));

        // While connecting, a tap expands the widget and the next one collapses it.
        List<String> changes = new ArrayList<>();
        fragment.callPanel.addStatusListener(() -> changes.add("toggled"));
        callAgent();
        tap(avatar);
        assertEquals(1, changes.size());
        tap(avatar);
        assertEquals(2, changes.size());
    }

    /** What the control bar asks its call listeners for, in order. */
    private List<String> callRequests() {
        List<String> requests = new ArrayList<>();
        fragment.callPanel.addCallListener(new CallControlsListener() {
            @Override public void onEndCallRequested() { requests.add("end"); }
            @Override public void onCameraRequested() { requests.add("camera"); }
            @Override public void onVideoRequested() { requests.add("video"); }
            @Override public void onScreenShareRequested() { requests.add("share"); }
        });
        return requests;
    }

    @Test
    public void cameraTappedWhileNoCallIsActiveDoesNothing() throws Exception {
        startHost();
        List<String> requests = callRequests();
        assertTrue(view(IdResources.camera).hasOnClickListeners());
        view(IdResources.camera).performClick();
        view(IdResources.camera_more).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(requests.isEmpty());
        assertEquals(CommunicationService.CallState3.DISCONNECTED, fragment.getService().getCallState());
    }

    @Test
    public void controlBarSpeakerMuteAndEndCallReachTheService() throws Exception {
        startHost();
        connect();
        AudioManager audio = (AudioManager) host.get().getSystemService(Context.AUDIO_SERVICE);
        boolean speaker = audio.isSpeakerphoneOn();
        click(IdResources.speaker);
        assertEquals(!speaker, audio.isSpeakerphoneOn());
        click(app.resource.ids.IdRes.micMuteButtonId);
        assertTrue(audio.isMicrophoneMute());

        click(IdResources.stop);
        assertTrue(await(() -> ExampleHostActivity.STATUSES.contains(CallEndReason.LIVE_ENDED)));
    }

    @Test
    public void oneFingerTapOnEndCallAsksToEndOnce() throws Exception {
        startHost();
        connect();
        List<String> requests = callRequests();
        assertTrue(await(() -> view(IdResources.stop).isShown()));
        tap(view(IdResources.stop));
        assertEquals(List.of("end"), requests);
    }

    @Test
    public void statusStripShowsTheQueuePositionThenTheAgentAndDuration() throws Exception {
        startHost();
        callAgent();
        TextView position = view(IdResources.floating_position);
        assertTrue(await(() -> position.isShown() && "3rd".equals(position.getText().toString())));
        servers.rest.queue().advance();
        assertTrue(await(() -> position.isShown() && "2nd".equals(position.getText().toString())));
        servers.rest.queue().advance(2);
        TextView name = view(IdResources.callee_name);
        TextView duration = view(IdResources.floating_duration);
        assertTrue(await(() -> name.isShown() && duration.getText().toString().matches("\\d\\d:\\d\\d")));
        assertEquals("Alex Agent", name.getText().toString());
        assertFalse(position.isShown());
        // The media icon shows the call's type; the recording icon is off.
        assertTrue(view(IdResources.floating_message_call_type_image).isShown());
        assertFalse(view(IdResources.record_image).isShown());
    }

    @Test
    public void screenShareConsentDialogDeclinesOrAsksForTheCapture() throws Exception {
        startHost();
        connect();
        CommunicationService service = fragment.getService();
        LiveAlertDialog dialog = agentRequestsScreenShare();
        assertEquals(CommunicationService.ScreenShareState.REQUEST, service.getVideoShareState());
        dialog.getNegativeButton().performClick();
        assertTrue(await(() -> service.getVideoShareState() == CommunicationService.ScreenShareState.DISABLED));
        assertFalse(dialog.isShowing());

        dialog = agentRequestsScreenShare();
        dialog.getPositiveButton().performClick();
        assertFalse(dialog.isShowing());
        // Yes leads on to the permissions that screen capture needs.
        Intent next = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next.getAction());
        assertTrue(fragment.isBusy());
    }

    /** True once the far end has had a conversation frame, after the first `from` ones, that holds the text. */
    private BooleanSupplier farEndGot(int from, String text) {
        return () -> servers.signaling.farEnd().getReceived().stream().skip(from).anyMatch(f -> f.toString().contains(text));
    }

    /** Taps the camera control: on the bar, or in the bottom bar that the more button opens when the bar has no room. */
    private void tapCamera() throws InterruptedException {
        if (!view(IdResources.camera).isShown()) {
            click(IdResources.more);
        }
        click(view(IdResources.camera).isShown() ? IdResources.camera : IdResources.camera_more);
    }

    /** The camera the call's capturer (the WebRTC stand-in's camera capturer) takes frames from. */
    private static String capturingCamera(CommunicationService service) throws Exception {
        java.lang.reflect.Field capturer = service.session.getClass().getDeclaredField("capturer");
        capturer.setAccessible(true);
        Object camera = capturer.get(service.session);
        java.lang.reflect.Field name = camera.getClass().getDeclaredField("deviceName");
        name.setAccessible(true);
        return (String) name.get(camera);
    }

    @Test
    public void cameraTapTurnsTheUsersVideoOnAndOffAndTheCameraSwitchesFrontToBack() throws Exception {
        startHost();
        connect();
        CommunicationService service = fragment.getService();
        VideoCallFragment videos = fragment.videoFragment;
        assertEquals(CommunicationService.CallState3.CONNECTED_AUDIO, service.getCallState());
        // An audio call: no video view over the widget, whose bar and status strip show; the camera is off.
        ShadowLooper.idleMainLooper();
        assertFalse(videos.endUserView.isShown() || videos.associateView.isShown() || service.getLocalVideoTrack().enabled());
        assertTrue(view(IdResources.stop).isShown() && view(IdResources.floating_message).isShown());
        int sent = servers.signaling.farEnd().getReceived().size();
        tapCamera();
        assertTrue(await(() -> service.getCallState() == CommunicationService.CallState3.SHARE_VIDEO
                && service.getLocalVideoTrack().enabled() && videos.endUserView.isShown()));
        assertTrue(await(frameArrives(videos.endUserView.renderer)));
        assertTrue(await(farEndGot(sent, "\"pause_resume_video\":\"resume\"")));
        assertTrue(await(farEndGot(sent, "\"directive\":\"video_upgrade\"")));

        sent = servers.signaling.farEnd().getReceived().size();
        tapCamera();
        assertTrue(await(() -> service.getCallState() == CommunicationService.CallState3.CONNECTED_AUDIO
                && !service.getLocalVideoTrack().enabled() && !videos.endUserView.isShown()));
        assertTrue(await(farEndGot(sent, "\"pause_resume_video\":\"pause\"")));

        // The device has a back camera "0" and a front camera "1", as the stand-in's enumerator.
        CameraManager cameras = (CameraManager) service.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(cameras).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
        assertEquals("1", capturingCamera(service));
        service.switchCamera();
        assertTrue(await(() -> { try { return "0".equals(capturingCamera(service)); } catch (Exception e) { throw new AssertionError(e); } }));

        // Nothing lies over the bar: a finger on its end button, through the window, ends the call.
        View stop = view(IdResources.stop);
        int[] at = new int[2];
        stop.getLocationInWindow(at);
        tap(host.get().getWindow().getDecorView(), at[0] + stop.getWidth() / 2f, at[1] + stop.getHeight() / 2f);
        assertTrue(await(() -> ExampleHostActivity.STATUSES.contains(CallEndReason.LIVE_ENDED)));
    }

    /** The agent asks to see the user's screen, the user agrees and Android allows the overlay and the capture. */
    private void userSharesTheScreen() throws Exception {
        agentRequestsScreenShare().getPositiveButton().performClick();
        // Android answers the overlay permission, then the capture consent, as the user allows them.
        ShadowActivity activity = shadowOf(host.get());
        ShadowActivity.IntentForResult overlay = activity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        activity.receiveResult(overlay.intent, android.app.Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult consent = activity.getNextStartedActivityForResult();
        assertNotNull(consent);
        activity.receiveResult(consent.intent, android.app.Activity.RESULT_OK, new Intent());
        assertTrue(await(() -> fragment.getService().getVideoShareState() == CommunicationService.ScreenShareState.ENABLED));
    }

    /** The agent sends a relay command on the call's stream. */
    private void agentRelays(String directive, List<?> arguments) throws Exception {
        CommunicationService service = fragment.getService();
        servers.signaling.farEnd().relay(servers.signaling.awaitSession(0, 20000), ((ConversationImpl) service.session.conversation).getName(),
                service.session.avCall.getCallId(), directive, arguments, true);
    }

    /** The agent's annotation overlay among the windows added to the window manager, or null. */
    private AnnotationView annotationOverlay() {
        android.view.WindowManager windows = (android.view.WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return (AnnotationView) ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windows))
                .getViews().stream().filter(v -> v instanceof AnnotationView).findFirst().orElse(null);
    }

    /** The number of strokes a view holds in its private map of paths. */
    private static int strokes(View view, String field) {
        try {
            java.lang.reflect.Field paths = view.getClass().getDeclaredField(field);
            paths.setAccessible(true);
            return ((java.util.Map<?, ?>) paths.get(view)).size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theAgentsAnnotationsShowInTheOverlayDuringTheScreenShareAndGoWhenItStops() throws Exception {
        startHost();
        connect();
        userSharesTheScreen();
        CommunicationService service = fragment.getService();
        agentRelays("annotate_start", List.of());
        assertTrue(await(() -> annotationOverlay() != null && annotationOverlay().isShown()));

        // A stroke of two points in the screen's portrait orientation, as fractions of the display (values as strings).
        agentRelays("annotate_customer_stream", List.of(
                java.util.Map.of("mode", "draw", "orientation", "portrait", "color", "#ff0000ff", "ratio", "0.005",
                        "objectId", "stroke1", "x", "0.1", "y", "0.2"),
                java.util.Map.of("x", "0.5", "y", "0.6")));
        AnnotationView overlay = annotationOverlay();
        assertTrue(await(() -> service.getDrawPaths().size() == 1 && strokes(overlay, "paths") == 1));
        CommunicationService.DrawPath path = service.getDrawPaths().get(0);
        assertEquals(AnnotateType.SCREEN_SHARE, path.scenarioType);
        assertEquals("stroke1", path.label);
        assertEquals(2, path.annotations.size());

        agentRelays("stop_screen_share", List.of());
        assertTrue(await(() -> service.getVideoShareState() == CommunicationService.ScreenShareState.DISABLED
                && annotationOverlay() == null && !overlay.isShown()));
        assertTrue(service.getDrawPaths().isEmpty());
    }

    @Test
    public void screenShareAgreedToStartsTheCaptureStreamUntilTheAgentStopsIt() throws Exception {
        startHost();
        connect();
        CommunicationService service = fragment.getService();
        ClientSession session = servers.signaling.awaitSession(0, 20000);
        userSharesTheScreen();
        assertTrue(service.isVideoEnabled());
        // The agent's side has the user's screen as a send-only video stream of its own.
        CallLeg share = session.getCalls().stream().filter(c -> c.getStartRequest() != null
                && "screenshare".equals(c.getStartRequest().optJSONObject("header").optString("stream_type"))).findFirst().orElse(null);
        assertTrue(share != null && await(() -> share.getState() == CallLeg.State.ESTABLISHED));
        assertTrue(share.getRemoteSdp().contains("m=video") && share.getRemoteSdp().contains("a=sendonly"));

        int sent = servers.signaling.farEnd().getReceived().size();
        servers.signaling.farEnd().relay(session, ((ConversationImpl) service.session.conversation).getName(),
                service.session.avCall.getCallId(), "stop_screen_share", List.of(), true);
        assertTrue(await(() -> service.getVideoShareState() == CommunicationService.ScreenShareState.DISABLED));
        assertFalse(service.isVideoEnabled());
        assertTrue(await(farEndGot(sent, "hide_screen_share")));
    }

    /** True once the renderer has been handed a frame after this call. */
    private static BooleanSupplier frameArrives(MceSurfaceViewRenderer renderer) {
        java.util.concurrent.atomic.AtomicBoolean arrived = new java.util.concurrent.atomic.AtomicBoolean();
        renderer.addFrameListener(bitmap -> arrived.set(true), 1f);
        return arrived::get;
    }

    /** Calls the agent with video and waits until both sides' video is on. */
    private void connectWithVideo() throws Exception {
        fragment.getService().startCall("agent1", true);
        assertTrue(await(() -> fragment.getService().getCallState() == CommunicationService.CallState3.SHARE_VIDEO));
    }

    /** The same from a host whose application starts the user's video. */
    private void startVideoCall() throws Exception {
        startHost("endUserInitialMedia", "AUDIO_VIDEO");
        connectWithVideo();
    }

    @Test
    public void theAgentsDrawingOnItsVideoReachesItsRendererAndItsEraseRemovesIt() throws Exception {
        startVideoCall();
        CommunicationService service = fragment.getService();
        RemoteVideoView agentView = fragment.videoFragment.associateView;
        assertTrue(await(agentView::isShown));
        // The views' opening moves end first (each move ends in a redraw from the service).
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        agentRelays("annotate_associate_stream", List.of(
                java.util.Map.of("mode", "draw", "annotation_type", "video", "orientation", "portrait", "color", "#ffff0000",
                        "ratio", "0.004", "objectId", "stroke1", "x", "0.25", "y", "0.25"),
                java.util.Map.of("x", "0.75", "y", "0.75")));
        assertTrue(await(() -> service.getParticipants().size() == 1));
        assertEquals("stroke1", service.getParticipants().get(0).label);
        // The user puts the agent's video full screen: once it has moved, its renderer draws the paths the service holds.
        agentView.muteButton.performClick();
        assertTrue(await(() -> { ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); return agentView.renderer.hasPaths(); }));

        agentRelays("annotate_associate_stream", List.of(
                java.util.Map.of("mode", "erase", "annotation_type", "video", "annotationIds", "[\"stroke1\"]")));
        assertTrue(await(() -> service.getParticipants().isEmpty()));
        // Back to the normal screen: the renderer redraws from the service, which holds no path now.
        agentView.speakerButton.performClick();
        assertTrue(await(() -> { ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); return !agentView.renderer.hasPaths(); }));
    }

    @Test
    public void localPreviewAndAgentVideoShowAndTheirRenderersGetFrames() throws Exception {
        startHost("endUserInitialMedia", "AUDIO_VIDEO");
        VideoCallFragment videos = fragment.videoFragment;
        assertTrue(videos.getView() != null && videos.getView() == fragment.videoView);
        assertFalse(videos.endUserView.isShown() || videos.associateView.isShown());

        connectWithVideo();
        assertTrue(await(() -> videos.endUserView.isShown() && videos.associateView.isShown()));
        assertTrue(await(frameArrives(videos.associateView.renderer)));
        assertTrue(await(frameArrives(videos.endUserView.renderer)));
        // The preview is the agent's window's small window, below the agent's labels.
        assertTrue(videos.associateView.normalScreenContainer == videos.endUserView.getParent());
        int[] agentBar = new int[2], preview = new int[2];
        view(IdResources.remote_inline_top_bar).getLocationInWindow(agentBar);
        videos.endUserView.getLocationInWindow(preview);
        assertTrue(preview[1] >= agentBar[1] + view(IdResources.remote_inline_top_bar).getHeight());
        // The agent's window's clock runs with the call.
        TextView clock = view(IdResources.remote_inline_duration);
        assertTrue(await(() -> {
            long seconds = fragment.getService().getCallDuration();
            return seconds >= 2 && clock.isShown() && String.format("00:%02d", seconds).equals(clock.getText().toString());
        }));
    }

    /** agent1's stream on the call: added (an add_stream instruction) or its media changed (a stream_changed event). */
    private void agentsCallStream(boolean added, String video) throws Exception {
        CommunicationService service = fragment.getService();
        ClientSession session = servers.signaling.awaitSession(0, 20000);
        org.json.JSONObject agent = new org.json.JSONObject().put("uri", "agent1").put("stream_id", service.session.avCall.getCallId())
                .put("stream_type", "audiovideo").put("stream_options", new org.json.JSONObject().put("audio", "sendrecv").put("video", video));
        org.json.JSONArray participants = new org.json.JSONArray().put(agent);
        servers.signaling.farEnd().notify(session, ((ConversationImpl) service.session.conversation).getName(), service.session.avCall.getCallId(), added
                ? java.util.Map.of("instructions", new org.json.JSONArray().put(new org.json.JSONObject().put("instruction_name", "add_stream").put("participants", participants)))
                : java.util.Map.of("event", new org.json.JSONObject().put("event_name", "stream_changed").put("participants", participants)));
    }

    @Test
    public void theAgentTurningTheCallsVideoOffAndOnTakesTheViewsAwayAndBringsThePreviewBack() throws Exception {
        startHost("endUserInitialMedia", "AUDIO_VIDEO");
        // agent1 is in the conversation with the call's stream alone.
        servers.signaling.settings().farEndName = "agent1";
        servers.signaling.settings().farEndInConversation = false;
        connectWithVideo();
        CommunicationService service = fragment.getService();
        VideoCallFragment videos = fragment.videoFragment;
        assertTrue(await(() -> videos.endUserView.isShown() && videos.associateView.isShown()));
        agentsCallStream(true, "sendrecv");
        assertTrue(await(() -> ((ConversationImpl) service.session.conversation).getWindowManager("agent1") != null
                && ((ConversationImpl) service.session.conversation).getWindowManager("agent1").getPresence() != null));

        agentsCallStream(false, "inactive");
        assertTrue(await(() -> service.getCallState() == CommunicationService.CallState3.CONNECTED_AUDIO
                && !videos.endUserView.isShown() && !videos.associateView.isShown()));
        agentsCallStream(false, "sendrecv");
        assertTrue(await(() -> videos.endUserView.isShown() && service.getLocalVideoTrack().enabled()));
        assertTrue(await(frameArrives(videos.endUserView.renderer)));
    }

    /** Calls agent1, who joins the conversation under the id the association gave. */
    private void connectToAgent1() throws Exception {
        servers.signaling.settings().farEndName = "agent1";
        connect();
        // The agent's streams are followed once the service observes the agent.
        assertTrue(await(() -> ((ConversationImpl) fragment.getService().session.conversation).getWindowManager("agent1") != null
                && ((ConversationImpl) fragment.getService().session.conversation).getWindowManager("agent1").getPresence() != null));
    }

    /** The agent adds (add_stream) or removes (remove_stream) their screen share stream in the call's conversation. */
    private void agentScreenShare(String instruction) throws Exception {
        CommunicationService service = fragment.getService();
        ClientSession session = servers.signaling.awaitSession(0, 20000);
        stubs.server.FarEnd agent = servers.signaling.farEnd();
        org.json.JSONObject share = new org.json.JSONObject().put("uri", agent.getName()).put("stream_id", "agent-share1")
                .put("stream_type", "screenshare").put("stream_options", new org.json.JSONObject().put("audio", "inactive").put("video", "sendonly"));
        agent.notify(session, ((ConversationImpl) service.session.conversation).getName(), service.session.avCall.getCallId(), java.util.Map.of("instructions",
                new org.json.JSONArray().put(new org.json.JSONObject().put("instruction_name", instruction).put("participants", new org.json.JSONArray().put(share)))));
    }

    /** In a call with agent1, the agent shares their screen: its view shows and gets frames. */
    private ScreenShareVideoView agentSharesTheirScreen() throws Exception {
        startHost();
        connectToAgent1();
        agentScreenShare("add_stream");
        ScreenShareVideoView view = fragment.videoFragment.screenShareView;
        assertTrue(await(view::isShown));
        assertTrue(await(frameArrives(view.renderer)));
        return view;
    }

    @Test
    public void theAgentsScreenShareShowsInItsViewAndGoesWhenItEnds() throws Exception {
        ScreenShareVideoView view = agentSharesTheirScreen();

        CallLeg share = servers.signaling.awaitSession(0, 20000).getLastCall();
        assertEquals(fragment.getService().getSettings().getParticipant().getCallId(), share.getStreamId());

        // The agent removes the stream: its call ends, its observer (RemoteStreamObserver) drops it and the view goes.
        agentScreenShare("remove_stream");
        assertTrue(await(() -> !view.isShown() && fragment.getService().getSettings().getParticipant() == null));
    }

    @Test
    public void aPhoneCallHoldsTheCallAndResumesItAlsoAfterCallWaitingButTheUsersOwnHoldFromTheBarStays() throws Exception {
        startHost();
        connect();
        CommunicationService service = fragment.getService();
        CommunicationService.CallState3 connected = service.getCallState();
        org.robolectric.shadows.ShadowTelephonyManager phone = shadowOf((android.telephony.TelephonyManager) host.get().getSystemService(Context.TELEPHONY_SERVICE));
        assertTrue(await(() -> service.isConnected() && phone.getListener() instanceof CallStateListener));
        phone.setCallState(android.telephony.TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(await(() -> service.getCallState() == CommunicationService.CallState3.HELD));
        phone.setCallState(android.telephony.TelephonyManager.CALL_STATE_IDLE);
        assertTrue(await(() -> service.getCallState() == connected));
        // A second call waits while the phone is off hook, is taken, and both end.
        phone.setCallState(android.telephony.TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(await(() -> service.getCallState() == CommunicationService.CallState3.HELD));
        phone.setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(android.telephony.TelephonyManager.CALL_STATE_OFFHOOK);
        phone.setCallState(android.telephony.TelephonyManager.CALL_STATE_IDLE);
        assertTrue(await(() -> service.getCallState() == connected));

        click(app.resource.ids.IdRes.voiceButtonId);
        assertTrue(await(() -> service.getCallState() == CommunicationService.CallState3.HELD));
        phone.setCallState(android.telephony.TelephonyManager.CALL_STATE_OFFHOOK);
        phone.setCallState(android.telephony.TelephonyManager.CALL_STATE_IDLE);
        service.executor.submit(() -> { }).get();
        assertEquals(CommunicationService.CallState3.HELD, service.getCallState());
    }

    @Test
    public void aTapShowsTheAgentsVideoControlsWhichFadeAndHideOnTheirTimersAndItsButtonsGoFullNormalAndMinimal() throws Exception {
        startHost("endUserInitialMedia", "AUDIO_VIDEO");
        RemoteVideoView agent = fragment.videoFragment.associateView;
        fragment.getService().startCall("agent1", true);
        assertTrue(await(agent::isShown));
        assertEquals(BaseVideoView.ScreenMode.NORMAL_SCREEN, agent.getScreenMode());
        // The controls the window showed when it was laid out are gone 7 s later.
        ShadowLooper.idleMainLooper(7000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(agent.overlayContainer.isShown());

        // A tap (away from the preview in the window's corner) shows them; from 5 s they fade (2 s) and at 7 s they hide.
        long tapped = SystemClock.uptimeMillis();
        tap(agent, 200, 150);
        assertTrue(agent.overlayContainer.isShown());
        ShadowLooper.idleMainLooper(4900, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(agent.overlayContainer.isShown() && agent.overlayContainer.getAnimation() == null);
        ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(agent.overlayContainer.isShown());
        assertTrue(agent.fadeOutAnimation.getStartTime() >= tapped + 5000);
        // A tap shows them and the next one hides them at once.
        tap(agent, 200, 150);
        assertTrue(agent.overlayContainer.isShown());
        tap(agent, 200, 150);
        assertFalse(agent.overlayContainer.isShown());

        // The full screen button fills the screen; the preview moves to a small window in it.
        tap(agent, 200, 150);
        click(IdResources.remote_inline_full_screen_btn);
        assertEquals(BaseVideoView.ScreenMode.FULL_SCREEN, agent.getScreenMode());
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        View screen = (View) agent.getParent();
        assertTrue(agent.getWidth() == screen.getWidth() && agent.getHeight() == screen.getHeight() && agent.getX() == 0 && agent.getY() == 0);
        LocalVideoView preview = fragment.videoFragment.endUserView;
        assertEquals(BaseVideoView.WindowSize.SMALL_WINDOW, preview.getWindowSize());
        assertTrue(preview.getParent() == agent.findViewById(IdResources.remote_full_inline_local_container));
        // Back in the normal window, with its controls shown, the minimise button takes it out of sight.
        agent.speakerButton.performClick();
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        click(IdResources.remote_inline_minimal_screen_btn);
        assertEquals(BaseVideoView.ScreenMode.MINIMAL_SCREEN, agent.getScreenMode());
        assertFalse(agent.getLayoutParams().width > 0);
    }

    @Test
    public void theSpotlightTapSetsTheFocusPointButIsLockedWhileTheAppIsInTheBackground() throws Exception {
        startHost();
        connect();
        CommunicationService service = fragment.getService();
        userSharesTheScreen();
        // While the user shares the screen, the share button starts the spotlight.
        if (!view(app.resource.ids.IdRes.screenShareButtonId).isShown()) {
            click(IdResources.more);
        }
        click(app.resource.ids.IdRes.screenShareButtonId);
        View spotlight = view(app.resource.ids.android.values.Ids.dockView);
        assertTrue(service.isAnnotationActive() && spotlight.isShown());

        // The app goes to the background (the foreground tracker tells its listeners 500 ms after the pause):
        // the service relays it and the spotlight takes no tap.
        android.graphics.PointF focus = service.getSpotlightPosition();
        int sent = servers.signaling.farEnd().getReceived().size();
        host.pause().stop();
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(await(farEndGot(sent, "app_pause")));
        tap(spotlight, 40, 60);
        assertEquals(focus, service.getSpotlightPosition());

        // Back in the foreground, a tap sets the focus point at the service.
        host.start().resume();
        ShadowLooper.idleMainLooper();
        tap(spotlight, 40, 60);
        assertEquals(new android.graphics.PointF(40, 60), service.getSpotlightPosition());
    }

    /** The agent's side sends a relay command on the call's stream. */
    private void agentSends(String directive) throws Exception {
        CommunicationService service = fragment.getService();
        servers.signaling.farEnd().relay(servers.signaling.awaitSession(0, 20000), ((ConversationImpl) service.session.conversation).getName(),
                service.session.avCall.getCallId(), directive, List.of(), true);
    }

    /** True once the notice banner shows the text of this string resource. */
    private BooleanSupplier noticeShows(int text) {
        return () -> view(app.resource.ids.IdRes.messageContainer).isShown() && noticeText(text).getAsBoolean();
    }

    private BooleanSupplier noticeText(int text) {
        return () -> Localisation.getInstance().getString(text).equals(((TextView) view(app.resource.ids.IdRes.messageText)).getText().toString());
    }

    @Test
    public void noticesShowForHoldTheAgentLostAndBackAndAStoppedShareForFourSeconds() throws Exception {
        startHost();
        connect();
        click(app.resource.ids.IdRes.voiceButtonId);
        assertTrue(await(noticeShows(R.string.application_universal_message_local_hold)));
        click(app.resource.ids.IdRes.voiceButtonId);
        assertTrue(await(() -> fragment.getService().getCallState() == CommunicationService.CallState3.CONNECTED_AUDIO));

        agentSends("network_disconnect");
        assertTrue(await(noticeShows(R.string.application_universal_message_associate_disconnected)));
        agentSends("network_recover");
        assertTrue(await(noticeShows(R.string.application_universal_message_associate_reconnected)));

        // Earlier banners' timers run out; the stopped share's banner then stays four seconds.
        ShadowLooper.idleMainLooper(4000, java.util.concurrent.TimeUnit.MILLISECONDS);
        userSharesTheScreen();
        agentSends("stop_screen_share");
        assertTrue(await(noticeShows(R.string.application_universal_message_screenshare_stopped)));
        ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(view(app.resource.ids.IdRes.messageContainer).isShown());
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(view(app.resource.ids.IdRes.messageContainer).isShown());
    }

    @Test
    public void aNoticeShownWhileAnotherIsUpStaysItsOwnFourSeconds() throws Exception {
        startHost();
        connect();
        // The controls a video window showed when it was laid out fade and hide first; their fade moves the clock.
        ShadowLooper.idleMainLooper(7000, java.util.concurrent.TimeUnit.MILLISECONDS);
        agentSends("network_disconnect");
        assertTrue(await(noticeShows(R.string.application_universal_message_associate_disconnected)));
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        agentSends("network_recover");
        assertTrue(await(noticeShows(R.string.application_universal_message_associate_reconnected)));
        ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(view(app.resource.ids.IdRes.messageContainer).isShown());
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(view(app.resource.ids.IdRes.messageContainer).isShown());
    }

    @Test
    public void barButtonsHideAsTheFlagsAndCallModeSayAndAHeadsetHidesTheSpeaker() throws Exception {
        startHost();
        connect();
        CommunicationService service = fragment.getService();
        int speaker = app.resource.ids.IdRes.speakerContainerId, mic = app.resource.ids.IdRes.micMuteContainerId,
                end = app.resource.ids.IdRes.endCallContainerId, actions = app.resource.ids.IdRes.actionContainerId;
        java.util.function.IntPredicate visible = id -> view(id).getVisibility() == View.VISIBLE;
        assertTrue(await(() -> java.util.stream.IntStream.of(speaker, mic, end, actions).allMatch(id -> view(id).isShown())));

        // The host hides end call and the actions; a wired headset takes the audio, so no speaker until it is unplugged.
        LiveFragment.uiOptions.hideEndCall = LiveFragment.uiOptions.hideActions = true;
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(await(() -> !visible.test(speaker) && !visible.test(end) && !visible.test(actions) && visible.test(mic)));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(await(() -> visible.test(speaker) && !visible.test(end) && !visible.test(actions) && visible.test(mic)));

        // A screen-share call mode has neither speaker nor mic mute once the call state is shown again.
        LiveFragment.uiOptions.currentMode = CallMode.SCREEN_SHARE;
        service.toggleHold();
        assertTrue(await(noticeShows(R.string.application_universal_message_local_hold)));
        service.toggleHold();
        assertTrue(await(() -> service.getCallState() == CommunicationService.CallState3.CONNECTED_AUDIO
                && !visible.test(speaker) && !visible.test(mic)));
    }

    /** A private field of one of the program's objects (the avatar's ring and overlays, the service's ringtone player). */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The colour of the avatar's ring. */
    private static int ring(CircleImageButton avatar) {
        return CallScreenTest.<android.graphics.Paint>field(avatar, "ringPaint").getColor();
    }

    @Test
    public void avatarRingsAndSpinsWhileConnectingThenShowsMuteHeldAndReconnecting() throws Exception {
        startHost();
        CircleImageButton avatar = view(IdResources.caller_avatar);
        // Robolectric ends an endless animator after one repeat (20 s of its clock, run through within a few idles), so the
        // spinner's starts are counted. While connecting it may start twice: the session's first CONNECTED replays the
        // call state (setRehydrationState), which starts the spinner again if it has already run out by then.
        java.util.concurrent.atomic.AtomicInteger spins = new java.util.concurrent.atomic.AtomicInteger();
        avatar.spinAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override public void onAnimationStart(android.animation.Animator animation) { spins.incrementAndGet(); }
        });
        // The device rings: notification volume up (Robolectric starts it at 0, which the service takes for silent).
        ((AudioManager) host.get().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource("android.resource://"
                + host.get().getPackageName() + "/" + app.res.ids.RawResources.ring), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        callAgent();
        assertTrue(await(() -> spins.get() > 0 && ring(avatar) == 0xff80ba68 && (float) field(avatar, "sweepAngle") == 270f));
        CommunicationService service = fragment.getService();
        assertTrue(await(() -> field(service, "mediaPlayer") != null
                && CallScreenTest.<android.media.MediaPlayer>field(service, "mediaPlayer").isPlaying()));
        assertTrue(CallScreenTest.<android.media.MediaPlayer>field(service, "mediaPlayer").isLooping());

        servers.rest.queue().advance(2);
        int idle = app.resource.ids.DrawableIds.iconIdleThemed, mute = app.resource.ids.DrawableIds.iconMuteThemed;
        assertTrue(await(() -> service.getCallState() == CommunicationService.CallState3.CONNECTED_AUDIO
                && (int) field(avatar, "leftOverlayResId") == idle));
        // The ringing stops once the call is connected.
        assertTrue(await(() -> field(service, "mediaPlayer") == null));
        click(app.resource.ids.IdRes.micMuteButtonId);
        assertEquals(mute, (int) field(avatar, "leftOverlayResId"));
        click(app.resource.ids.IdRes.micMuteButtonId);
        assertEquals(idle, (int) field(avatar, "leftOverlayResId"));
        // Held: the mute icon stands for the paused call, under the connected ring.
        int spun = spins.get();
        click(app.resource.ids.IdRes.voiceButtonId);
        assertTrue(await(noticeShows(R.string.application_universal_message_local_hold)));
        assertTrue(service.getCallState() == CommunicationService.CallState3.HELD
                && (int) field(avatar, "leftOverlayResId") == mute && ring(avatar) == 0xff80ba68);
        click(app.resource.ids.IdRes.voiceButtonId);
        assertTrue(await(() -> service.getCallState() == CommunicationService.CallState3.CONNECTED_AUDIO
                && (int) field(avatar, "leftOverlayResId") == idle));
        // The ringing stops once the call is connected.
        assertTrue(await(() -> field(service, "mediaPlayer") == null));
        // Resumed: the spinner is still under the connected ring; neither the hold nor the resume started it.
        assertTrue(await(() -> !avatar.spinAnimator.isStarted() && ring(avatar) == 0xff80ba68 && spins.get() == spun));

        // The signalling socket drops and the server turns the upgrades away for a while: an orange ring spins until the session is back.
        servers.signaling.settings().requiredToken = "another";
        servers.signaling.dropAllSockets();
        assertTrue(await(() -> spins.get() > spun && ring(avatar) == 0xffff8400));
        // Its notice is put up (the reconnect's waits move Robolectric's clock past the banner's 4 s).
        assertTrue(await(noticeText(R.string.application_universal_message_local_attempting_to_reconnect)));
        servers.signaling.settings().requiredToken = null;
        assertTrue(await(() -> service.getCallState3() == CommunicationService.CallState2.CONNECTED && ring(avatar) == 0xff80ba68));
        assertTrue(await(noticeText(R.string.application_universal_message_local_reconnected)));
    }

    /** A touch of the given action with one finger at (x0, 100) and, past the first, a second at (x1, 100). */
    private static MotionEvent touch(int action, int fingers, float x0, float x1) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = 100;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void aPinchZoomsTheAgentsFullScreenShareOverAStillFrameAndAFingerPansIt() throws Exception {
        ScreenShareVideoView view = agentSharesTheirScreen();
        ScaleFrameLayout zoomed = (ScaleFrameLayout) view.rightContainer;
        view.muteButton.performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 100, 0));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100, 150));
        // The live video gives way to a still frame while the fingers are down.
        assertEquals(View.VISIBLE, view.snapshotView.getVisibility());
        assertEquals(View.GONE, view.renderer.getVisibility());
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2, 100 - 10 * i, 150 + 40 * i));
        }
        assertTrue(zoomed.scale > 1f && zoomed.scale <= 3f);
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 50, 350));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 50, 0));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, view.renderer.getVisibility());
        // Half a second later one finger pans the zoomed frame.
        Thread.sleep(600);
        float x = zoomed.getX();
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 100, 0));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 1, 80, 0));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 80, 0));
        assertEquals(x - 20, zoomed.getX(), 0.5f);
    }

    /** The status strip's maximise button opens the audio panel; returns the panel, shown. */
    private View openAudioPanel() throws InterruptedException {
        View panel = view(app.resource.ui.ids.AppResources.IdRes.audioPanelId);
        click(app.resource.ids.IdRes.closeButtonId);
        assertTrue(await(panel::isShown));
        return panel;
    }

    /** Taps the audio panel's end call button; returns the confirmation it opens. */
    private LiveAlertDialog confirmEndCall() throws InterruptedException {
        click(app.resource.ui.ids.AppResources.IdRes.callButtonId);
        return (LiveAlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void audioPanelHoldsMutesMinimisesAndEndsWithConfirmation() throws Exception {
        startHost();
        connect();
        CommunicationService service = fragment.getService();
        CommunicationService.CallState3 connected = service.getCallState();
        // The status strip's maximise button opens the audio panel in the big window.
        View panel = openAudioPanel();

        click(app.resource.ui.ids.AppResources.IdRes.audioButtonId);
        assertTrue(await(() -> service.getCallState() == CommunicationService.CallState3.HELD));
        // The screens show the hold before the resume is tapped.
        service.executor.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
        click(app.resource.ui.ids.AppResources.IdRes.audioButtonId);
        assertTrue(await(() -> service.getCallState() == connected));
        AudioManager audio = (AudioManager) host.get().getSystemService(Context.AUDIO_SERVICE);
        click(app.resource.ui.ids.AppResources.IdRes.cameraButtonId);
        assertTrue(audio.isMicrophoneMute());

        click(app.resource.ui.ids.AppResources.IdRes.expandButtonId);
        assertFalse(panel.isShown());
        openAudioPanel();

        // Ending asks first: cancel keeps the call, yes ends it.
        LiveAlertDialog confirm = confirmEndCall();
        assertTrue(confirm.isShowing());
        confirm.getNegativeButton().performClick();
        assertEquals(connected, service.getCallState());
        // An open confirmation comes back when the activity is recreated, and still ends the call.
        confirm = confirmEndCall();
        host.recreate();
        assertNotSame(confirm, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ((LiveAlertDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        assertTrue(await(() -> service.getCallState() == CommunicationService.CallState3.DISCONNECTED));
    }

    @Test
    public void theEndOfTheCallClosesAnOpenEndCallConfirmation() throws Exception {
        startHost();
        connect();
        openAudioPanel();
        LiveAlertDialog confirm = confirmEndCall();
        assertTrue(confirm.isShowing());

        fragment.getService().endCall();
        assertTrue(await(() -> !confirm.isShowing()));
    }

    @Test
    public void theFlipButtonSwitchesTheCamera() throws Exception {
        startVideoCall();
        CommunicationService service = fragment.getService();
        CameraManager cameras = (CameraManager) service.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(cameras).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
        assertEquals("1", capturingCamera(service));
        fragment.videoFragment.endUserView.findViewById(IdResources.flip_camera).performClick();
        assertTrue(await(() -> { try { return "0".equals(capturingCamera(service)); } catch (Exception e) { throw new AssertionError(e); } }));
    }

    @Test
    public void theAgentFreezesTheUsersVideoAndAnnotatesItUntilTheUserEndsIt() throws Exception {
        startVideoCall();
        LocalVideoView preview = fragment.videoFragment.endUserView;
        assertTrue(await(preview::isShown));
        agentRelays("freeze_customer_stream", List.of());
        assertTrue(await(preview::isRemoteVisible));
        agentRelays("unfreeze_customer_stream", List.of());
        assertTrue(await(() -> !preview.isRemoteVisible()));

        // The agent annotates the user's video: the preview stays full screen until the user closes it.
        agentRelays("video_annotate_start", List.of());
        assertTrue(await(preview::isPreviewActive));
        int sent = servers.signaling.farEnd().getReceived().size();
        preview.cameraToggleButton.performClick();
        assertFalse(preview.isPreviewActive());
        assertTrue(await(farEndGot(sent, "video_annotate_stop")));
    }

    /** Drags a view by (dx, dy) with one finger. */
    private static void drag(View view, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        float x = 100, y = 75;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theAgentsVideoComesBackFromFullScreenWithItsTopBarAndIsDraggedWhileTheSpotlightIsOn() throws Exception {
        startVideoCall();
        RemoteVideoView agent = fragment.videoFragment.associateView;
        assertTrue(await(agent::isShown));
        userSharesTheScreen();
        // Full screen and back to the normal window, which shows its top bar while the screen is shared.
        agent.muteButton.performClick();
        agent.speakerButton.performClick();
        assertTrue(await(() -> view(IdResources.remote_top_bar).isShown()));
        // During a call the views are dragged while the spotlight is on.
        if (!view(app.resource.ids.IdRes.screenShareButtonId).isShown()) {
            click(IdResources.more);
        }
        click(app.resource.ids.IdRes.screenShareButtonId);
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        float x = agent.getX() - 10, y = agent.getY() - 10;
        drag(agent, -10, -10);
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(agent.getX() == x && agent.getY() == y);
    }

    @Test
    public void theUsersStrokeOnTheVideoGoesToTheAgentAsPoints() throws Exception {
        startVideoCall();
        LocalVideoView preview = fragment.videoFragment.endUserView;
        assertTrue(await(preview::isShown));
        int sent = servers.signaling.farEnd().getReceived().size();
        // A tap is a stroke of its press point alone; the drag after it goes as a second stroke.
        tap(preview);
        drag(preview, 40, 30);
        assertTrue(await(() -> servers.signaling.farEnd().getReceived().stream().skip(sent).filter(f -> f.toString().contains("annotate_customer_stream")).count() == 2));
        assertTrue(farEndGot(sent, "\"mode\":\"draw\"").getAsBoolean());
    }

    @Test
    public void theStartCameraScreenShowsBeforeTheCallAndItsStartButtonStartsTheCallWithTheCamera() throws Exception {
        startHost("endUserInitialMedia", "AUDIO_VIDEO");
        CommunicationService service = fragment.getService();
        LiveFragment.uiOptions.currentMode = CallMode.AUDIO_VIDEO;
        // The preview state, as a scenario whose configuration turns the user's video on leads to.
        service.switchToPreview();
        LocalVideoView preview = fragment.videoFragment.endUserView;
        assertTrue(await(() -> preview.isShown() && preview.primaryButton.isShown()));
        click(IdResources.start_in_video_btn);
        assertTrue(await(() -> service.getCallState().name().matches("CONNECT.*|SHARE.*") && service.isLocalVideoEnabled()));
    }

    @Test
    public void theAgentsScreenShareStaysWhenItsStreamEndsWhileTheCallIsHeld() throws Exception {
        ScreenShareVideoView view = agentSharesTheirScreen();
        CommunicationService service = fragment.getService();
        service.toggleHold();
        assertTrue(await(() -> service.getCallState() == CommunicationService.CallState3.HELD));
        agentScreenShare("remove_stream");
        assertTrue(await(() -> service.getSettings().getParticipant() == null));
        service.executor.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
        assertTrue(view.isShown());
    }
}
