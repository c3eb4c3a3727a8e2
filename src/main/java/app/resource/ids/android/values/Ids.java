package app.resource.ids.android.values;

import app.res.ids.IdResources;

/**
 * The parts of the floating call widget (CallControlsView), each the id that
 * app.res.ids.IdResources already holds for that view.
 */
public final class Ids {
    /** The widget's root, a RelativeLayout that the parts below are laid out in. */
    public static final int controlsRoot = IdResources.widget;
    /** The avatar button (CircleImageButton); the other parts are anchored to it. */
    public static final int mainButton = IdResources.caller_avatar;
    /** The status strip (CallOverlay). */
    public static final int secondaryView = IdResources.floating_message;
    /** The notices (ShareNoticePresenter). */
    public static final int labelView = IdResources.notice_container;
    /** The control bar (CallControlsPresenter). */
    public static final int bottomView = IdResources.top_panel;
    /** The status text beside the avatar (ConnectAvatarController). */
    public static final int rightBar = IdResources.greeting_message;
    /** The annotation spotlight (AnnotationSpotlightView). */
    public static final int dockView = IdResources.annotation_spotlight_view;
}
