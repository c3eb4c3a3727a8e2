/*
 * Turns call, connection, screen-share and annotation callbacks into on-screen feedback. It shows
 * short notices that hide themselves after four seconds and are announced to accessibility
 * services, a yes/no dialog for stopping a screen share, and one close-only error dialog at a
 * time. bind must run first because it sets the activity and views that every display path uses;
 * setCommunicationService supplies the state most handlers read. The ids of an unfinished notice
 * or confirmation stay in pendingMessage and pendingConfirmation, so saveState and restoreState
 * can carry them across recreation.
 */
package oracle.live.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.webrtc.VideoTrack;

import app.signaling.IncomingRequest;
import app.signaling.MediaState;
import app.signaling.StreamController;
import app.signaling.ConnectionState;
import app.core.signaling.media.stream.Kind;
import app.call.audio.HeadsetAudioRouter;
import app.call.audio.LocaleManager;
import app.core.signaling.util.UiThreadHelper;
import app.res.ids.IdResources;
import app.res.ids.StringResourceIds;
import oracle.live.ui.CommunicationService.CallState;
import oracle.live.ui.CommunicationService.CamState;
import oracle.live.ui.CommunicationService.ScreenShareState;

class FeedbackPresenter 
	implements CommunicationListener, SizeListener, OverlayMarker {
	private static final String logTag = FeedbackPresenter.class.getName();
	public static final LocaleManager strings = LocaleManager.getInstance();
    
	private CommunicationService
	communicationService;

	/* Android members and references */
	private FragmentActivity
	activity = null;
	
	private View
	rootView;
	
	/* Message View */
	private View
	noticeView,
	screenShareNotice;
	
	private TextView
	noticeMessage;

	private Dialog
	noticeDialog;

	/* Pending view state, saved to and restored from a Bundle */
	private int
	pendingMessage = 0,
	pendingConfirmation = 0;

	/* Counts shown notices so only the latest notice's timer hides the view */
	private int
	noticeSerial = 0;

	/**
	 * Returns early after clearCommunicationService. ENABLED and PAUSED both count as a remote
	 * share in progress, so the indicator and control stay active while the share is paused.
	 */
	private void updateShareState(ScreenShareState state) {
		if (communicationService == null)
			return;
		
		CommunicationFragmentImpl fragment = communicationService.getCommunicationFragment();
		
		boolean
		remote_in_progress = state == ScreenShareState.ENABLED || state == ScreenShareState.PAUSED;
		
		fragment.remoteShareIndicator.setRemoteShareActive(remote_in_progress);
		fragment.remoteShareControl.setRemoteShareActive(remote_in_progress);
		
	}
	
	/**
	 * pendingMessage is set before the UI runnable is posted, so saveState records the notice even
	 * if it has not been drawn yet.
	 */
	private void showNotice(final int resourceId) {
		pendingMessage = resourceId;

		UiThreadHelper.runOnUiThread(activity, new Runnable(){

			@Override
			public void run() {
				/* Display the View */
				noticeMessage.setText(strings.getResourceString(resourceId));
				noticeView.setVisibility(View.VISIBLE);
				
				/* Fire AccessibilityEvent */
				AccessibilityManager myAccessibilityManager =
					(AccessibilityManager) activity.getSystemService(
						FragmentActivity.ACCESSIBILITY_SERVICE);
		
				if (myAccessibilityManager.isEnabled()) { // Only if the feature is enabled.
					AccessibilityEvent event = AccessibilityEvent.obtain();
					event.setEventType(
						AccessibilityEvent.TYPE_ANNOUNCEMENT);
			
					event.setClassName(NoticeView.class.getName());
					event.setPackageName(activity.getPackageName());
					event.getText().add(strings.getResourceString(resourceId));
			
					myAccessibilityManager.sendAccessibilityEvent(event);
				}
				
				/* Hide View 4 seconds later */
				final int serial = ++noticeSerial;
				// The no-argument Handler binds to the looper of the thread running this runnable,
				// so the delayed hide runs on that same thread.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (serial != noticeSerial)
							return;
						noticeView.setVisibility(View.GONE);
						pendingMessage = 0;
					}
				}, 4000);
			}
		});
	}

	/**
	 * The id stays in pendingConfirmation until either button is tapped, so a dialog still open
	 * during saveState is rebuilt by restoreState.
	 */
	private void showConfirmation(final int messageId) {
		pendingConfirmation = messageId;
		final LiveAlertDialog dialog = new LiveAlertDialog(activity, null,
			strings.getResourceString(pendingConfirmation),
			strings.getResourceString(StringResourceIds.application_universal_button_yes),
			strings.getResourceString(StringResourceIds.application_universal_button_no));
		
		dialog.getPositiveButton().setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					pendingConfirmation = 0;
					Log.d(logTag, "User allowed.Stop to share screen.");
					// A local share is stopped, and any other share is ended through
					// endScreenShare.
					if(communicationService.isLocalSharing()) {
			    		communicationService.stopScreenShare();
			    	}else {
			    		communicationService.endScreenShare();
			    	}
					dialog.dismiss();
				}
			});
		
		dialog.getNegativeButton().setOnClickListener(new OnClickListener() {
				
			@Override
			public void onClick(View v) {
				pendingConfirmation = 0;
				Log.d(logTag, "User disallowed. Stay on current state.");
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}

	@Override
	public void onResourceLimitReached() {
		showNotice(StringResourceIds.application_universal_message_resource_limit_reached);
	}

	@Override
	public void onCallEnded() {
	}

	@Override
	public void onAgentWaiting() {
	}

	@Override
	public void onNoAgentAvailable() {
		// A title id of -1 gives the dialog no title; only the message and a close button are
		// shown.
		showErrorDialog(-1, StringResourceIds.application_universal_message_no_agent_available, 0);
	}

	@Override
	public void onScreenShareStarted() {
	}

	@Override
	public void onCallHeld() {
	}

	@Override
	public void onIdle() {
	}

	@Override
	public void onNoticeRequested(final int messageId) { 
		showErrorDialog(-1,messageId,0);
	}

	protected void onCleared() {
	}

	@Override
	public Context getContext() {
		// Uses the activity set in bind, so calling this before bind fails.
		return activity.getApplicationContext();
	}

	@Override
	public void onTextUpdated(String msg) {
	}

	@Override
	public void onInfoReceived(String info, String callId, String call) {
	}

	@Override
	public void onConnectionStateChanged(ConnectionState newState,
			ConnectionState oldState) {
		// Keyed on the new state, not the previous one. Entering RECONNECTING shows the
		// attempting-to-reconnect notice whatever the previous state was; the other two cases fire
		// only when the previous state is RECONNECTING.
		switch (newState) {
		case RECONNECTING:
			showNotice(StringResourceIds.application_universal_message_local_attempting_to_reconnect);
			break;

		case CONNECTED:
			if (oldState == ConnectionState.RECONNECTING) {
				showNotice(StringResourceIds.application_universal_message_local_reconnected);
			}
			break;
			
		case FAILED:
			if (oldState == ConnectionState.RECONNECTING) {
				// The service is told about the failed reconnect before the try-later notice is
				// queued.
				communicationService.onReconnectFailed();
				showNotice(StringResourceIds.application_universal_message_try_later);
			}
			break;
		}
	}

	@Override
	public void onAssociateStateChanged(StreamController remote, boolean disconnected) {

		showNotice(disconnected ?
			StringResourceIds.application_universal_message_associate_disconnected
		:
			StringResourceIds.application_universal_message_associate_reconnected
		);
	}

	@Override
	public void onCameraFinished(final MediaState state, IncomingRequest req) {
		showNotice(StringResourceIds.application_video_call_message_finished_using_camera);
	}

	@Override
	public void onRequestReceived(IncomingRequest request) {
	}

	@Override
	public void onRemoteKindChanged(Kind kind) {
	}

	@Override
	public void onScreenShareStateChanged(ScreenShareState state) {
		// prompt_hidden is true here, so moving from a visible share notice to DISABLED shows the
		// stopped notice. The indicators are then updated from the same state.
		applyScreenShareState(state, true);
		updateShareState(state);
	}
	
	/**
	 * All work runs on the UI thread. prompt_hidden controls only whether DISABLED may announce
	 * the stop; setCommunicationService passes false so attaching a service never shows that
	 * notice.
	 */
	public void applyScreenShareState(final ScreenShareState state, final boolean prompt_hidden) {
		Log.d(logTag, "Changing to screen share state "+state);
		UiThreadHelper.runOnUiThread(activity, new Runnable()
		{
			public void run() {
				switch(state)
				{
					case ENABLED:
						// Update interface
						VideoPanelFragment.sharedOrientation =
							screenShareNotice.getHeight();
						screenShareNotice.setVisibility(View.VISIBLE);
						((TextView) rootView
							.findViewById(IdResources.notification_screenshare_active)
						).setText(strings.getResourceString(StringResourceIds.application_universal_message_screen_share_tap_to_stop));
						break;

					case PAUSED:
						screenShareNotice.setVisibility(View.VISIBLE);
						break;

					case CONNECTING:
						screenShareNotice.setVisibility(View.INVISIBLE);
						break;

					case DISABLED:
						// Visibility is checked before hiding, so the stopped notice appears only
						// when a share notice was actually on screen.
						if (screenShareNotice.getVisibility() == View.VISIBLE && prompt_hidden)
							showNotice(StringResourceIds.application_universal_message_screenshare_stopped);
						screenShareNotice.setVisibility(View.INVISIBLE);
						break;
						
					default:
						Log.d(logTag, "No special handling for screen share state = "+state);
						break;
				}				
			}
		});		
	}

	@Override
	public void onCameraReleased(final MediaState state, IncomingRequest req) {
	}

	@Override
	public void onCallStateChanged(CallState state) {
		switch(state) {
			case HELD:
				// Re-entering HELD from HELD shows no new notice. The local-hold text is chosen
				// when the active config's name equals the conference id; otherwise, including
				// when there is no active config, the remote-hold text is used.
				if (communicationService.getPreviousCallState() != CallState.HELD)
				{
					showNotice
					( communicationService.getActiveConfig() != null &&
						communicationService.getActiveConfig().getName().equals(communicationService.getConferenceId())
					  ?
						StringResourceIds.application_universal_message_local_hold
					  :
						StringResourceIds.application_universal_message_remote_hold
					);
				}
				break;

			default:
				// Any non-HELD state clears the notice, but only if it currently shows the
				// remote-hold text; other notices are left to their timers.
				if (
					strings.getResourceString(
						StringResourceIds.application_universal_message_remote_hold
					).equals(noticeMessage.getText()) 
				){
				UiThreadHelper.runOnUiThread(activity, new Runnable(){
					public void run() {
						noticeView.setVisibility(View.GONE);
						pendingMessage = 0;
					}
				});
			}
			break;
		}
	    // Runs for every state, after the notice handling.
	    communicationService.setPendingCallState(state);
	}

	@Override
	public void onSpeakerChanged(boolean enableSpeaker) {
	}

	@Override
	public void onMuted(boolean enableMuted) {
	}

	@Override
	public void onVideoStarted() {
	}

	@Override
	public void onVideoStopped() {
	}

	public void setCommunicationService(
		CommunicationService communicationService
	) {
		this.communicationService = communicationService;
		
		if (communicationService != null) {
			// A null remote video state is treated as DISABLED, so the share notice starts hidden.
			applyScreenShareState(
				communicationService.getRemoteVideoState() == null 
				? 
					ScreenShareState.DISABLED
				:
					communicationService.getRemoteVideoState(),
				false
			);
		}
	}

	@Override
	public void onRemoteScreenShareEnded() {
		/* Remote screen is hidden - don't display the notice. */
		if (communicationService.isLocalVideoEnabled()) {
			showNotice(StringResourceIds.application_universal_message_remote_screen_share_stopped);
		} else {
			Log.d(logTag,"Suppressing remote screen share ending notice and remote screen share is currently hidden..");
		}
	}

	@Override
	public void onAnnotationChanged(CallEventListener callback, CallViewListener viewMode) {
	}

	@Override
	public void onCallEventError(CallEvent cE) {
		//The user has entered an invalid URL
		if (communicationService.isMeetingCall()
		&&
			strings.getResourceString(
				StringResourceIds.application_meeting_message_invalid_url
			).equals(cE.getMessage())
		) {
			showErrorDialog(
				StringResourceIds.application_meeting_title_invalid_url,
				StringResourceIds.application_meeting_message_invalid_url,
				0
			);
		}
	}

	@Override
	public void onVideoTrack(VideoTrack track) {
	}

	@Override
	public void onFlag(boolean flag) {
	}

	@Override
	public void onRemoteAnnotationChanged(
		boolean remote_annotating,
		CallViewListener listener
	) {
		// Two conditions pick one of four texts. Example: preview enabled and remote_annotating
		// false gives the annotation-stopped text, while preview disabled and remote_annotating
		// true gives the annotation-video-started text.
		showNotice(
			communicationService.isPreviewEnabled()
			  ?	remote_annotating ?
					StringResourceIds.application_video_call_message_remote_annotation_started
				:
					StringResourceIds.application_video_call_message_remote_annotation_stopped
			 :	remote_annotating ?
					StringResourceIds.application_video_call_message_remote_annotation_video_started
				:
					StringResourceIds.application_video_call_message_remote_annotation_video_stopped
		);
	}

	@Override
	public void onSizeChanged(final int messageId) {
		showNotice(messageId);
	}
	
	@Override
	public void onRequestHandled(IncomingRequest request) {
	}

	/* Save the currently active message to Bundle */
	public void saveState(Bundle state) {
		// Zero means "nothing pending", so only non-zero ids are written, under fixed keys that
		// restoreState reads back.
		if (state == null)
			return;
		if (pendingMessage != 0)
			state.putInt("noticeViewPendingMessage", pendingMessage);
		if (pendingConfirmation != 0)
			state.putInt("noticeViewPendingConfirmation", pendingConfirmation);
	}
		
	// Restore the state of the notice view
	public void restoreState(Bundle state) {
		if (state == null)
			return;
		
		// A missing key reads as 0 and shows nothing. A restored notice starts a fresh four-second
		// timer.
		int messageId = state.getInt("noticeViewPendingMessage", 0);
		if (messageId != 0)
			showNotice(messageId);
		
		int confirmId = state.getInt("noticeViewPendingConfirmation", 0);
		if (confirmId != 0)
			showConfirmation(confirmId);
		
	}
	
	public void bind(FragmentActivity activity, View view) {
		// The activity must be stored before getContext is called at the end of this method.
		this.activity = activity;
		this.rootView = view;

		// NoticeView
		noticeView = rootView.findViewById(IdResources.notice_view);
		noticeView.setVisibility(View.INVISIBLE);
		// The notice view is display-only. The share notice is clickable, and a tap asks for
		// confirmation only while the remote video state is ENABLED, so taps while PAUSED do
		// nothing.
		noticeView.setClickable(false);
		noticeMessage = (TextView) rootView.
			findViewById(IdResources.notice_message); 

		// ScreenShare Notice
		screenShareNotice =
			rootView.findViewById(IdResources.screen_share_notice);
		screenShareNotice.setVisibility(View.INVISIBLE);
		screenShareNotice.setClickable(true);
		screenShareNotice.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(communicationService.getRemoteVideoState() == ScreenShareState.ENABLED) {
						showConfirmation(StringResourceIds.application_universal_message_stop_screen_share);
					}
				}
		});

		/* Listen to audio route changes */
		HeadsetAudioRouter.getInstance(getContext()).
			setUiCallback(this);
	}

	protected void showErrorDialog(final int titleId, final int messageId,final int flag) {
		// The outer check avoids posting when a dialog is already showing. The check inside the
		// runnable catches a second request that was queued before the first dialog was shown.
		// Requests made while a dialog is open are dropped, not queued.
		if (noticeDialog == null) {

			UiThreadHelper.runOnUiThread(activity, new Runnable(){
				public void run() {
					if (noticeDialog != null) {
						return;
					}
					// An id of -1 for title or message leaves that part null. The only button is
					// the close button.
					final LiveAlertDialog newDialog = new LiveAlertDialog(
						activity,
						
						titleId != -1
						?
							strings.getResourceString(titleId)
						:
							null,
							
						messageId != -1
						?
							strings.getResourceString(messageId)
						:
							null,
							
						strings.getResourceString(StringResourceIds.application_universal_button_close),
						null,
						flag
					);

					newDialog.getPositiveButton()
						.setOnClickListener(new OnClickListener(){
							public void onClick(View view) {
								newDialog.dismiss();
								noticeDialog = null;
							}
					});
					
					// noticeDialog is cleared on any dismissal, not only on the close tap, so the
					// next request can open a new dialog.
					newDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							noticeDialog = null;							
						}
						
					});

					newDialog.show();
					noticeDialog = newDialog;
				}
			});
		}
	}

	// Class name reported with the notice's accessibility announcement
	static class NoticeView 
	{
		NoticeView(Activity activity, Context mContext) {
			
		}
	}

	@Override
	public void onPreviewStopped() {
	}

	@Override
	public void onPreviewReady() {
	}

	@Override
	public void onRemoteTrack(VideoTrack track) {
	}

	@Override
	public void onLocalTrack(VideoTrack track) {
	}
	
	@Override
	public void onHidden() {
	}

	@Override
	public void onPaused() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onRemoteMuted() {
	}

	@Override
	public void onUpgrade() {
	}

	@Override
	public void onRemoteFrozenAnnotationStarted() {
		showNotice(StringResourceIds.application_video_call_message_remote_frozen_annotation_started);
	}

	@Override
	public void onCameraLost(CamState state) {
	}

	@Override
	public void onTransferred() {
	}

	@Override
	public void onBandwidthLow() {
	}

	public void clearCommunicationService() {
		communicationService = null;
	}

	@Override
	public void onRemoteSharing() {
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onDurationUpdated(long duration) {
	}

	@Override
	public void onRemoteFrozenAnnotationStopped() {
		showNotice(StringResourceIds.application_video_call_message_remote_frozen_annotation_stopped);
	}
}
