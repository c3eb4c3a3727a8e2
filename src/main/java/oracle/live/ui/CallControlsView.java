/*
 * Drives a floating call widget: it inflates the controls layout, hands its subviews to four
 * presenters (avatar, controls bar, overlay and share notice), places the main button and its
 * three neighbours in the screen corner given by the layout config, and turns touches or ENTER
 * presses on the main button into taps. A tap either toggles the expanded flag or, when a
 * disconnected call has no short code, shows a disconnected status instead. ControlListener
 * callbacks are forwarded to the presenters. createView must run before attachService, because
 * attachService lays out the views that createView looks up.
 */
package oracle.live.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import java.util.Calendar;
import java.util.List;

import app.call.audio.AudioRouter;
import app.call.audio.ChatUtils;
import app.call.audio.Localisation;
import app.call.core.config.FeatureFlags;
import app.resource.ids.android.values.Ids;
import app.resource.ids.android.values.Layouts;
import app.resource.ids.android.values.Strings;

public class CallControlsView implements View.OnTouchListener, ControlListener {

    /**
     * The four presenters are created with the view, so the constructor, collectListeners and
     * registerCallbacks can register them before any views exist.
     */
    protected ConnectAvatarController avatarController = new ConnectAvatarController();
    protected CallControlsPresenter callControls = new CallControlsPresenter();
    protected CallOverlay callOverlay = new CallOverlay();
    protected ShareNoticePresenter shareNotice = new ShareNoticePresenter();
    /**
     * Shared by all instances; supplies the disconnected status string that handleTap shows.
     */
    private final static Localisation localisation = Localisation.getInstance();

    /**
     * Set by createView; getRootView returns null before that.
     */
    private ViewGroup controlsRoot;

    private FragmentActivity activity;
    private CommunicationService service;
    /**
     * Changed only by expand and collapse; false until the first tap.
     */
    private boolean expanded;

    private CircleImageButton mainButton;
    private View secondaryView;
    private View labelView;
    private View rightBar;
    private View bottomView;

    private View dockView;

    /**
     * Raw screen position and wall-clock time of the last ACTION_DOWN, read by isMoved and
     * isRecent when the finger lifts.
     */
    private long downTime;
    private int downX;
    private int downY;

    /**
     * Set when a tap lands on a disconnected call with no short code; the next tap that gets past
     * that check clears it and restores the avatar background.
     */
    private volatile boolean awaitingCode = false;

    /**
     * Pixel values computed by initDimensions from dp; all stay 0 until applyLayout runs.
     */
    private int edgeMarginX = 0;
    private int edgeMarginY = 0;
    private int bottomMargin = 0;
    private int labelOffset = 0;

    /**
     * gap4 and gap7 inset the secondary view; maxWidth is the fixed width of the right bar in the
     * bottom-right quarter.
     */
    private int gap4 = 0;
    private int gap7 = 0;
    private int smallGap = 0;
    private int maxWidth = 0;

    public CallControlsView(FragmentActivity callFragment) {
        this.activity = callFragment;

        // attach our controller to the audio router; the host hands the call events to the
        // listeners that collectListeners gives it
        AudioRouter audioRouter = AudioRouter.getInstance(callFragment.getApplicationContext());
        audioRouter.addStateListener(avatarController);
    }

    private FragmentActivity getActivity() {
        return activity;
    }

    private Resources getResources() {
        return activity.getResources();
    }

    /**
     * Determines when a drag has moved beyond a reasonable tap threshold.
     * @param fingerX the current x finger position
     * @param fingerY the current y finger position
     * @return true when there is movement
     */
    private boolean isMoved(float fingerX, float fingerY) {
        // Uses the distance in raw screen pixels from the ACTION_DOWN point; a down at (100, 100)
        // and an up at (112, 116) give dx 12 and dy 16, so a distance of 20, which is not above
        // the limit, and the gesture still counts as a tap.
        float dx = Math.abs(fingerX - downX);
        float dy = Math.abs(fingerY - downY);
        // deploy pythagorean theorem to get distance
        double distance = Math.sqrt(Math.pow(dx, 2d) + Math.pow(dy, 2d));
        // determine threshold exceeded
        return distance > 20;
    }

    /**
     * Detect if the current event is a tap.  Related to an up or end gesture
     * @param fingerX current x finger position
     * @param fingerY current y finger position
     * @return true when event is a tap
     */
    private boolean isTap(float fingerX, float fingerY) {
        // Both conditions must hold: the finger stayed within 20 px and lifted within 800 ms of
        // touching down.
        return !isMoved(fingerX, fingerY) && isRecent();
    }

    /**
     * Tap should be quick.  If it takes too long we don't want to see
     * it as a tap.
     * @return true while time passed still qualifies for a tap
     */
    private boolean isRecent() {
        // Compares wall-clock milliseconds with downTime, so a press held 801 ms or longer is not
        // a tap.
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long tapTime = currentTime - downTime;
        return tapTime <= 800;
    }

    private boolean hasShortCode() {
        String code = service.getShortCode();
        return code != null && !code.isEmpty();
    }

    private void handleTap() {
        // The short-circuit && means getShortCode is only called when a service exists and the
        // call is disconnected.
        if (service != null && service.getCallState() ==
                CommunicationService.CallState3.DISCONNECTED &&
                !hasShortCode()) {
            // A disconnected call without a short code never expands: the avatar is grayed, the
            // disconnected text is shown and the method returns before notifying listeners.
            awaitingCode = true;
            avatarController.setGrayBackground();
            avatarController.showStatusText(
                    localisation.getString(Strings.disconnectedStatus),null);
            return;
        } else if (awaitingCode) {
            // The next tap that gets past the check above leaves the waiting state and restores
            // the normal avatar color.
            awaitingCode = false;
            avatarController.updateBackgroundColor();
        }

        // An expanded widget collapses only while the call is connecting; in every other state the
        // tap ends here and listeners are not notified.
        if (expanded) {
            if (service != null && service.getCallState() ==
                    CommunicationService.CallState3.CONNECTING) {
                collapse();
            } else {
                return;
            }
        } else {
            expand();
        }
        // Reached only after expand or collapse, so listeners hear about each actual toggle.
        avatarController.notifyListeners();
    }

    private void onPress() {
        // Runs on every ACTION_DOWN, before it is known whether the gesture becomes a tap.
        callControls.hidePanelIfHidden();
        callOverlay.checkVisibility();
    }

    private void initDimensions() {
        // Each dp value is scaled by the display density and truncated toward zero by the int
        // cast; at density 1.5, 7dp gives 10 px and -31dp gives -46 px.
        edgeMarginX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                CommunicationFragmentImpl.layoutConfig.innerPadding, getResources().getDisplayMetrics());
        edgeMarginY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                CommunicationFragmentImpl.layoutConfig.outerPadding, getResources().getDisplayMetrics());
        smallGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                6.0f, getResources().getDisplayMetrics());
        bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                20.0f , getResources().getDisplayMetrics());
        // labelOffset is negative, so the bottom view's margin on the button side pulls it back
        // over the main button.
        labelOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                -31.0f, getResources().getDisplayMetrics());
        gap4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                4.0f, getResources().getDisplayMetrics());
        gap7 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                7.0f, getResources().getDisplayMetrics());
        maxWidth =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                220.0f, getResources().getDisplayMetrics());
    }

    /**
     * Establish layout within the window.  This will allow us to set the
     * layout of the view into the designated screen quarter.  The quarter
     * codes 3, 6, 9 and 12 stand for top left, top right, bottom left and
     * bottom right; any other code adds no rules.
     */
    private void layoutMainButton(int quarter) {
        // A code outside 3, 6, 9 and 12 leaves params without margins as well as rules, so
        // RelativeLayout places the button at the parent's top left.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        switch (quarter) {
            case 3:
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // Margins are set only on the two edges the button is pinned to.
                params.setMargins(edgeMarginX, edgeMarginY, 0, 0);
                break;
            case 6:
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.setMargins(0, edgeMarginY, edgeMarginX, 0);
                break;
            case 9:
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.setMargins(edgeMarginX, 0, 0, edgeMarginY);
                break;
            case 12:
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.setMargins(0, 0, edgeMarginX, edgeMarginY);
                break;
        }
        // screenX holds the main button's view id, which the three neighbour layouts use as their
        // RelativeLayout anchor.
        int screenX = Ids.mainButton;
        layoutBottomView(quarter, screenX);
        layoutSecondaryView(quarter, screenX);
        layoutRightBar(quarter, screenX);
        mainButton.setLayoutParams(params);
    }

    /**
     * Puts the right bar beside the button on the side facing the screen centre, sharing the
     * button's top edge in the top quarters and its bottom edge in the bottom quarters.
     */
    private void layoutRightBar(int quarter, int screenX) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        switch (quarter) {
            case 3:
                params.addRule(RelativeLayout.RIGHT_OF, screenX);
                params.addRule(RelativeLayout.ALIGN_TOP, screenX);
                params.setMargins(smallGap, 0, 0, 0);
                break;
            case 6:
                params.addRule(RelativeLayout.LEFT_OF, screenX);
                params.addRule(RelativeLayout.ALIGN_TOP, screenX);
                params.setMargins(0, 0, smallGap, 0);
                break;
            case 9:
                params.addRule(RelativeLayout.RIGHT_OF, screenX);
                params.addRule(RelativeLayout.ALIGN_BOTTOM, screenX);
                params.setMargins(smallGap, 0, 0, 0);
                break;
            case 12:
                params.addRule(RelativeLayout.LEFT_OF, screenX);
                params.addRule(RelativeLayout.ALIGN_BOTTOM, screenX);
                params.setMargins(0, 0, smallGap, 0);
                // Only the bottom-right quarter fixes the bar width, at maxWidth (220dp); the
                // other quarters wrap their content.
                params.width = maxWidth;
                break;
        }
        rightBar.setLayoutParams(params);
        // The minimum height is applied for every quarter code, including codes the switch does
        // not handle.
        rightBar.setMinimumHeight(ChatUtils.dpToPx(90));
    }

    /**
     * Layout the secondary view next to the main button.
     * @param quarter the requested quarter for the main view
     * @param screenX the screen id of the main button view
     */
    private void layoutSecondaryView(int quarter, int screenX) {
        // Top quarters put the view below the button and bottom quarters put it above, aligned
        // with the button's outer edge; gap4 insets it from that edge and gap7 spaces the side
        // away from the button.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        switch (quarter) {
            case 3:
                params.addRule(RelativeLayout.BELOW, screenX);
                params.addRule(RelativeLayout.ALIGN_LEFT, screenX);
                params.setMargins(gap4, 0, 0, gap7);
                break;
            case 6:
                params.addRule(RelativeLayout.BELOW, screenX);
                params.addRule(RelativeLayout.ALIGN_RIGHT, screenX);
                params.setMargins(0, 0, gap4, gap7);
                break;
            case 9:
                params.addRule(RelativeLayout.ABOVE, screenX);
                params.addRule(RelativeLayout.ALIGN_LEFT, screenX);
                params.setMargins(gap4, gap7, 0, 0);
                break;
            case 12:
                params.addRule(RelativeLayout.ABOVE, screenX);
                params.addRule(RelativeLayout.ALIGN_RIGHT, screenX);
                params.setMargins(0, gap7, gap4, 0);
                break;
        }
        secondaryView.setLayoutParams(params);
    }

    /**
     * Establish layout for the bottom container
     */
    private void layoutBottomView(int quarter, int screenX) {
        // Places the bottom view beside the button on the inward side, with the negative
        // labelOffset on the button side and bottomMargin (20dp) on the top or bottom edge it
        // shares with the button.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        switch (quarter) {
            case 3:
                params.addRule(RelativeLayout.RIGHT_OF, screenX);
                params.addRule(RelativeLayout.ALIGN_TOP, screenX);
                // callControls.applyLayout runs only for the four known quarter codes.
                callControls.applyLayout();
                params.setMargins(labelOffset, bottomMargin, 0, 0);
                break;
            case 6:
                params.addRule(RelativeLayout.LEFT_OF, screenX);
                params.addRule(RelativeLayout.ALIGN_TOP, screenX);
                callControls.applyLayout();
                params.setMargins(0, bottomMargin, labelOffset, 0);
                break;
            case 9:
                params.addRule(RelativeLayout.RIGHT_OF, screenX);
                params.addRule(RelativeLayout.ALIGN_BOTTOM, screenX);
                callControls.applyLayout();
                params.setMargins(labelOffset, 0, 0, bottomMargin);
                break;
            case 12:
                params.addRule(RelativeLayout.LEFT_OF, screenX);
                params.addRule(RelativeLayout.ALIGN_BOTTOM, screenX);
                callControls.applyLayout();
                params.setMargins(0, 0, labelOffset, bottomMargin);
                break;
        }
        bottomView.setLayoutParams(params);
    }

    protected View getRootView() {
        return controlsRoot;
    }

    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle state) {
        // attachToRoot is false, so the caller must add the returned view to its container.
        View root = inflater.inflate(Layouts.callControls,
                container, false);
        // reference capture avatar with a click trigger
        controlsRoot = (ViewGroup) root.findViewById(Ids.controlsRoot);
        // The layout must hold a CircleImageButton at Ids.mainButton, or this cast throws.
        mainButton = (CircleImageButton)
                controlsRoot.findViewById(Ids.mainButton);
        secondaryView = controlsRoot.findViewById(Ids.secondaryView);
        labelView = controlsRoot.findViewById(Ids.labelView);
        bottomView =
                controlsRoot.findViewById(Ids.bottomView);
        rightBar = controlsRoot.findViewById(Ids.rightBar);
        // setVideoView later casts dockView to AnnotationSpotlightView.
        dockView = controlsRoot.findViewById(Ids.dockView);

        // manage touch events for tap, drag, etc
        mainButton.setOnTouchListener(this);

        // Only the up event of an ENTER press calls handleTap, so one press is one tap.
        // Returning false lets default key handling run as well.
        mainButton.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    handleTap();
                }
                return false;
            }
        });
        // Focusable, so the button can receive the ENTER key events handled above.
        mainButton.setFocusable(true);

        // Each presenter gets the activity and the views it draws into: the avatar controller gets
        // the main button and right bar, the controls presenter the bottom and dock views, the
        // overlay the secondary view, and the share notice the label.
        avatarController.bindViews(getActivity(), mainButton, rightBar);
        callControls.attachViews(getActivity(), bottomView, dockView);
        callOverlay.bindViews(getActivity(), secondaryView);
        shareNotice.bindView(getActivity(), labelView);

        return root;
    }

    /**
     * Unregisters callControls and avatarController from the audio router and tells shareNotice
     * its view is gone.
     */
    public void detach() {
        AudioRouter audioRouter = AudioRouter.getInstance(
                activity.getApplicationContext());
        audioRouter.removeAudioListener(callControls);
        audioRouter.removeStateListener(callControls);
        audioRouter.removeStateListener(avatarController);
        shareNotice.onViewDestroyed();
    }

    public void refresh() {
        avatarController.resetAvatar();
    }

    /**
     * Enables or disables the widget's buttons: the avatar and the controls of the bar. Does
     * nothing for a part whose views are not created yet.
     */
    public void setActive(boolean active) {
        if (mainButton != null) {
            mainButton.setEnabled(active);
        }
        callControls.setButtonsEnabled(active);
    }

    public void saveState(Bundle state) {
        // make sure the text notice saves its state
        shareNotice.saveState(state);
    }

    /**
     * Respond to a service attach event
     * @param commService the communication service to attach
     */
    public void attachService(CommunicationService commService) {
        // Stored first so that handleTap, showStatus and showVideoPanel see the new service.
        this.service = commService;

        // Makes this object the event handler's ControlListener, so the ControlListener methods
        // below start receiving calls for this service.
        commService.getEventHandler().setListener(this);
        callControls.onServiceConnected(service);
        callOverlay.attachService(service);
        shareNotice.setService(commService);
        avatarController.attachService(service);
        // Runs last and needs the views from createView; it also recomputes the pixel dimensions
        // for the current display.
        applyLayout();
    }

    public void detachService() {
        // Assumes attachService has run, since service is used without a null check; the field
        // keeps its value after detaching.
        service.getEventHandler().notifyListener();
        callControls.onServiceDisconnected();
        callOverlay.detachService();
        shareNotice.clearService();
        avatarController.detachService();
    }

    public void restoreState(Bundle state) {
        shareNotice.restoreState(state);
    }

    protected void applyLayout() {
        // Dimensions are recomputed first because every layout method reads them;
        // layoutConfig.flags supplies the quarter code.
        initDimensions();
        layoutMainButton(CommunicationFragmentImpl.layoutConfig.flags);
    }

    /**
     * List.add does not check for duplicates, so calling this twice registers each presenter
     * twice, and removeListeners takes out only one occurrence of each.
     */
    public void collectListeners(List<CallEventListener2> callListeners) {
        callListeners.add(avatarController);
        callListeners.add(callControls);
        callListeners.add(callOverlay);
        callListeners.add(shareNotice);
    }

    /**
     * Makes callControls and callOverlay listeners of avatarController.
     */
    public void registerCallbacks() {
        avatarController.addListener(callControls);
        avatarController.addListener(callOverlay);
    }

    public void addStatusListener(Refreshable statusListener) {
        avatarController.addListener(statusListener);
    }

    public void addOverlayListener(ShareListener overlay) {
        callOverlay.addShareListener(overlay);
    }

    public void addCallListener(CallControlsListener callListener) {
        callControls.addListener(callListener);
    }

    public void clearOverlays() {
        avatarController.resetAvatarView();
    }

    protected void applyLayoutConfig(CommunicationFragmentImpl newConfig) {
        if(callControls != null)
            callControls.setCallFragment(newConfig);
    }

    protected void setVideoView(LocalVideoView localVideoView) {
        // Does nothing before createView; after that, the layout's dock view must be an
        // AnnotationSpotlightView or the cast throws.
        if(dockView != null)
            ((AnnotationSpotlightView)dockView).setVideoView(localVideoView);
    }

    protected void removeListeners(List<CallEventListener2> callListeners) {
        callListeners.remove(avatarController);
        callListeners.remove(callControls);
        callListeners.remove(callOverlay);
        callListeners.remove(shareNotice);
    }

    @Override
    public void showAudioPanel(boolean showPanel) {
        callOverlay.setVisibleAnimated(showPanel, false);
    }

    @Override
    public void setAudioPanelVisible(boolean hide) {
        callOverlay.hideAnimated(hide);
    }

    @Override
    public void onHiddenChanged(boolean hide) {
        avatarController.setActiveIndicator(hide);
    }

    @Override
    public void setAvatarVisible(boolean showAvatar) {
        avatarController.setVisible(showAvatar);
    }

    /**
     * Determine whether the call control should be processed.  Both the
     * call overlay and the call controls must allow it.
     * @return boolean when we are allowed to process
     */
    @Override
    public boolean canToggle() {
        return callOverlay.isExpanded() && callControls.isTransitionIdle();
    }

    @Override
    public void showVideoPanel(boolean showButton) {
        // replay the current call state on the bar before it is shown or hidden
        if (service != null) {
            callControls.onCallStateChanged(service.getCallState());
        }
        callControls.setPanelVisible(showButton, false);
    }

    /**
     * Handle a call to show or hide the call panel.
     * @param showPanel set to true to show the call panel
     */
    @Override
    public void setVideoPanelVisible(boolean showPanel) {
        callControls.showPanel(showPanel);
    }

    @Override
    public void showStatus(boolean show, String text, String label) {
        // With FeatureFlags.statusLabelOnly on and status text disabled on the service, the text
        // is blanked and the label kept, whatever show says.
        if(FeatureFlags.statusLabelOnly &&
                service != null &&
                !service.isStatusTextEnabled()){
            avatarController.showStatusText("", label);
        } else {
            if (service != null) {
                // A suppressed or blocked status clears both strings before show is applied; for
                // example, show true with text and label set still ends as two empty strings.
                if (service.isStatusSuppressed() || service.isStatusBlocked()) {
                    text = "";
                    label = "";
                }
            }
            // Hiding blanks only the text and keeps the label.
            if (show) {
                avatarController.showStatusText(text, label);
            } else {
                avatarController.showStatusText("", label);
            }
        }
    }

    /**
     * expanded is changed only here and in expand; any visible change comes from the
     * avatarController.notifyListeners call in handleTap.
     */
    protected void collapse() {
        if (expanded) {
            expanded = false;
        }
    }

    protected void expand() {
        if (!expanded) {
            expanded = true;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The action is compared unmasked, so only the plain UP and DOWN codes match; move and
        // pointer events fall to default.
        final int action = event.getAction();
        switch(action) {
            case MotionEvent.ACTION_UP:
                if (view != null) {
                    // performClick runs on every UP, drag or not, so click listeners and
                    // accessibility still see the gesture even though this listener consumes the
                    // touch.
                    view.performClick();
                }
                // Raw coordinates are used at both down and up, so the tap test works in screen
                // space.
                if (isTap(event.getRawX(), event.getRawY())) {
                    handleTap();
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // DOWN has no break and falls through to default, which does nothing.
                downX = (int) event.getRawX();
                downY = (int) event.getRawY();
                downTime = Calendar.getInstance().getTimeInMillis();
                onPress();
            default:
                // continue without doing anything
        }
        // Returning true consumes every event, so the button's own touch handling does not run.
        return true;
    }
}
