package oracle.live.ui;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.call.audio.ChatUtils;
import app.call.audio.Localisation;
import app.res.ids.IdResources;
import app.res.ids.StringResourceIds;

/**
 * Hosts the video views of a call: the local preview (endUserView), the agent's video
 * (associateView) and the agent's screen share (screenShareView), all in one RelativeLayout
 * container. The views reach the service, the display and the host activity through it, and tell
 * it of the call and reconnect state after they change their layout.
 */
public class VideoCallFragment extends Fragment {

    /**
     * Height in pixels of the screen-share notice at the top of the screen; ShareNoticePresenter
     * stores it when the notice is shown. A raised full-screen view moves its content down by it.
     */
    static int sessionCounter;

    /**
     * Margins in dp of a normal-screen view from the screen edges (x from the side, y from the top
     * or bottom), for BaseVideoView.computePosition.
     */
    static final Point defaultPosition = new Point(15, 56);

    /**
     * The local preview.
     */
    LocalVideoView endUserView;

    /**
     * The agent's video.
     */
    RemoteVideoView associateView;

    /**
     * The agent's screen share.
     */
    ScreenShareVideoView screenShareView;

    /**
     * The RelativeLayout that holds the three views.
     */
    private ViewGroup videoContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.video_call_fragment, container, false);
    }

    /**
     * The views are attached before any mode change; their renderers are initialised only when the
     * service is running.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        videoContainer = (ViewGroup) view.findViewById(IdResources.video_container);
        endUserView = (LocalVideoView) view.findViewById(IdResources.localVideoView);
        associateView = (RemoteVideoView) view.findViewById(IdResources.remoteVideoView);
        screenShareView = (ScreenShareVideoView) view.findViewById(IdResources.screenShareVideoView);
        endUserView.bind(this, videoContainer, screenShareView, associateView);
        associateView.attach(this, videoContainer, endUserView);
        screenShareView.attach(this, videoContainer, endUserView);
        CommunicationService service = getCommunicationService();
        if (service != null) {
            endUserView.initRenderer(service);
            associateView.initRenderer(service);
            screenShareView.initRenderer(service);
        }
    }

    /**
     * The running service, or null before it is created.
     */
    CommunicationService getCommunicationService() {
        return CommunicationService.getInstance();
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2).
     */
    int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * The size of the display in pixels, without the system decorations; read through the views'
     * context, so a redraw that runs after the host went still has it.
     */
    Point getDisplaySize() {
        Point size = new Point();
        ((android.view.WindowManager) endUserView.getContext().getSystemService(android.content.Context.WINDOW_SERVICE))
                .getDefaultDisplay().getSize(size);
        return size;
    }

    int getDisplayMinSide() {
        Point size = getDisplaySize();
        return Math.min(size.x, size.y);
    }

    /**
     * The size of the container the views are laid out in; (0,0) before it is laid out.
     */
    Point getContainerSize() {
        if (videoContainer == null) {
            return new Point();
        }
        return new Point(videoContainer.getWidth(), videoContainer.getHeight());
    }

    int getContainerVisibility() {
        return videoContainer == null ? View.GONE : videoContainer.getVisibility();
    }

    /**
     * Fades the video container in or out over 400 ms. The local view keeps which of its modes
     * (remote freeze or preview) opened the container, so both flags only say who asks.
     */
    void animateLocalContainer(final boolean show, boolean remoteMode, boolean previewMode) {
        if (videoContainer == null) {
            return;
        }
        videoContainer.animate().cancel();
        if (show) {
            videoContainer.setAlpha(0f);
            videoContainer.setVisibility(View.VISIBLE);
            videoContainer.animate().alpha(1f).setDuration(400L);
        } else {
            videoContainer.animate().alpha(0f).setDuration(400L).withEndAction(new Runnable() {
                @Override
                public void run() {
                    videoContainer.setVisibility(View.GONE);
                    videoContainer.setAlpha(1f);
                }
            });
        }
    }

    /**
     * Asks whether to discard the frozen frame (and the drawings on it). Discarding leaves the
     * remote freeze and restarts the local capture.
     */
    void showFreezeDialog(boolean hasAnnotations) {
        Localisation strings = Localisation.getInstance();
        String message = strings.getString(hasAnnotations
                ? StringResourceIds.application_video_call_message_discard_frozen_annotation
                : StringResourceIds.application_video_call_message_discard_frozen);
        DialogFactory.createDialog(requireActivity(), 0,
                strings.getString(StringResourceIds.application_video_call_title_discard_frozen), message,
                strings.getString(StringResourceIds.application_universal_button_discard),
                strings.getString(StringResourceIds.application_universal_button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        endUserView.restoreWindowState(false);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Shows the call state on the views: the call-type icons, and the held overlay of the local
     * preview. Same name and argument as CallEventListener2.onCallStateChanged, so a listener
     * that holds this fragment can hand the service's call state on.
     */
    void onCallStateChanged(final CommunicationService.CallState3 state) {
        ChatUtils.runOnUiThread(getActivity(), new Runnable() {
            @Override
            public void run() {
                if (endUserView == null) {
                    return;
                }
                // The preview before a call is the start-camera screen.
                if (state == CommunicationService.CallState3.PREVIEW_VIDEO) {
                    endUserView.showCallScreen();
                }
                endUserView.refreshRemotePreview(state == CommunicationService.CallState3.HELD);
                endUserView.updateCallButtons(state);
                associateView.updateCallButtons(state);
                screenShareView.updateCallButtons(state);
            }
        });
    }

    /**
     * Shows the badge of each view while the connection is being recovered.
     */
    void onConnectionStateChanged(CommunicationService.CallState2 state) {
        if (endUserView == null) {
            return;
        }
        int visibility = state == CommunicationService.CallState2.RECONNECTING ? View.VISIBLE : View.GONE;
        BaseVideoView[] views = {endUserView, associateView, screenShareView};
        for (BaseVideoView view : views) {
            view.badgeShown = true;
            view.badgeVisibility = visibility;
            if (view.badgeContainer != null && view.getVisibility() == View.VISIBLE) {
                view.badgeContainer.setVisibility(visibility);
            }
        }
    }
}
