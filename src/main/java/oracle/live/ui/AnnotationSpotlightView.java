package oracle.live.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.res.ids.DrawableResources;
import app.resource.ids.IdRes;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Overlay that shows a spotlight pointer where the user touches and reports the touched point to
 * the {@link CommunicationService}. Touches on the surrounding control bars do not move the
 * pointer, and touches inside the primary bounds are passed through.
 */
class AnnotationSpotlightView extends RelativeLayout implements ForegroundTracker.ForegroundListener {
    
    // Used to check boundaries
    private View firstView, secondView, thirdView;
    private View fourthView, fifthView, sixthView;
    /**
     * These are null until updateBounds runs, so the bounds checks must follow it.
     */
    private Rect primaryBounds, secondaryBounds, tertiaryBounds;
    private Rect emptyRect;
    private LocalVideoView videoView;
    private CommunicationService communication;
    
    private ForegroundTracker spotlightController;
    private ImageView pointerView;
    private Drawable pointerDrawable;
    private boolean locked;
    private Map<Path,Paint> pathPaints;
    
    /*
     * Is it inside the secondary or tertiary Rect?
     */
    private boolean isInSecondaryBounds(int X, int Y) {
        return (secondaryBounds.contains(X, Y) 
                || tertiaryBounds.contains(X, Y));
    }
    
    /*
     * Is it inside the primary Rect?
     */
    private boolean isInPrimaryBounds(int X, int Y) {
        return primaryBounds.contains(X, Y);
    }
    
    private boolean isVideoVisible() {
        return (videoView != null 
                && videoView.getVisibility() == View.VISIBLE);
    }
    
    /*
     * Is the layout mode NORMAL_SCREEN?
     */
    private boolean isNormalScreen() {
        if (communication != null) {
            return (communication.getLayoutMode() == BaseVideoView.ScreenMode.NORMAL_SCREEN);
            
        }
        return false;
    }
    
    /*
     * Is the current state NORMAL_SCREEN?
     */
    private boolean isAltNormalScreen() {
        if (communication != null) {
            return (communication.getCurrentState() == BaseVideoView.ScreenMode.NORMAL_SCREEN);
            
        }
        return false;
    }
    
    /*
     * Return the on-screen Rect of the View, or an empty Rect if it is missing or not visible.
     */
    private Rect getViewBounds(View view) {
        if (view != null && view.getVisibility() == View.VISIBLE)
        {
            int[] viewLocation = new int[2];
            view.getLocationOnScreen(viewLocation);
            int X = viewLocation[0];
            int Y = viewLocation[1];
            return new Rect(X , Y, X + view.getWidth(), Y + view.getHeight());
        } 
        // Missing or hidden views share this empty Rect, which contains no point, so they never
        // match. It must not be modified.
        return emptyRect;
    }
    
    /*
     * Updates the bounds from the current on-screen positions of the bound views.
     */
    private void updateBounds() {
        Rect bounds1 = getViewBounds(firstView);
        Rect bounds2 = getViewBounds(secondView);
        Rect bounds2alt = getViewBounds(sixthView);
        Rect bounds3alt = getViewBounds(fifthView);
        Rect bounds2Normal = getViewBounds(fourthView);
        Rect bounds3Normal = getViewBounds(thirdView);
        // Prefer the second view's bounds when they contain the first view's
        primaryBounds = (bounds2.contains(bounds1))
            ? bounds2
            : bounds1;
        // The "other mode" view is used when the state is not NORMAL_SCREEN, and the normal-mode
        // view otherwise.
        tertiaryBounds = (!isAltNormalScreen())
            ? bounds3alt
            : bounds2alt;
        secondaryBounds = (!isNormalScreen())
            ? bounds3Normal
            : bounds2Normal;
    }
    
    /**
     * Removes all spotlight pointers from the view.
     */
    public void clearSpotlight() {
        removeView(pointerView);
        Set<Path> paths = pathPaints.keySet();
        for (Path path: paths) {
            path.reset();
        }
        // Paths are reset before the map is cleared. invalidate then redraws with nothing to
        // paint.
        pathPaints.clear();
        invalidate();
    }
    
    /**
     * Looks up the views of the given parent layout whose bounds limit the touch handling.
     */
    protected void bindViews(RelativeLayout parentView) {
        firstView = parentView.
                findViewById(IdRes.pass_through_area);
        secondView = parentView.
                findViewById(IdRes.pass_through_container);
        thirdView = parentView.
                findViewById(IdRes.controls_other_mode);
        fourthView = parentView.
                findViewById(IdRes.controls_normal_mode);
        fifthView = parentView.
                findViewById(IdRes.alt_controls_other_mode);
        sixthView = parentView.
                findViewById(IdRes.alt_controls_normal_mode);
    }
    
    /**
     * Binds the communications service to this view.
     */
    protected void setCommunication(CommunicationService svc) {
        communication = svc;
    }
    
    /**
     * Enables or disables the handling of touch events.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Registers this view as foreground listener when attached, and unregisters it otherwise.
     */
    /** A centred spotlight stands in the middle of the view. */
    protected void setCentered(boolean centered) {
        if (centered) {
            showSpotlightAt(getWidth() / 2f, getHeight() / 2f);
        }
    }

    protected void setAttached(boolean attached) {
        if (attached) {
            // The null check keeps repeated attach calls from registering this listener more than
            // once.
            if (spotlightController == null) {
                spotlightController = ForegroundTracker.getInstance(getContext());
                spotlightController.addListener(this);
            }
        }
        else {
            if (spotlightController != null) {
                spotlightController.removeListener(this);
                spotlightController = null;
            }
        }
    }

    /**
     * Binds the {@link LocalVideoView} to this view.
     * 
     * @param vv {@link LocalVideoView} instance
     */
    protected void setVideoView(LocalVideoView vv) {
        videoView = vv;
    }
    
    /**
     * Prepares the pointer image and binds the views of the parent layout.
     * 
     * @param clearLayer Send false to setup the view but not clear first.
     */
    public void setup(boolean clearLayer) {
        
        // ViewGroups skip onDraw by default, so without this the paths would never be drawn.
        setWillNotDraw(false);
        
        pointerDrawable = getResources().getDrawable(DrawableResources.communication_spotlight, null);
        
        if (pointerView == null) {
            
            pointerView = new ImageView(getContext());
            
            pointerView.setImageDrawable(pointerDrawable);
        }
        
        ViewParent parentView = getParent();
        if (parentView instanceof RelativeLayout) { 
            // With any other parent, the bound views stay null and all bounds stay empty.
            bindViews((RelativeLayout) parentView);
        }
        
        if (clearLayer) {
            clearSpotlight();
        }
    }
    
    /**
     * Shows the pointer centered on the given position and sends the position to the
     * {@link CommunicationService} as a {@link PointF}.
     * 
     * @param xPos X position for the pointer
     * @param yPos Y position for the pointer
     */
    protected void showSpotlightAt(float xPos, float yPos) 
    {
        // Clearing first removes pointerView from this layout, so addView does not fail on a child
        // that already has a parent.
        clearSpotlight();
        
        addView(pointerView);
        
        // center the pointer on the touched point
        int width = pointerDrawable.getIntrinsicWidth() / 2;
        // For a 64x64 drawable with a touch at (100, 200), the pointer is placed at (68, 168).
        int height = pointerDrawable.getIntrinsicHeight() / 2;

        pointerView.setX(xPos - width);
        pointerView.setY(yPos - height);

        if (communication != null) {
            communication.setFocusPoint(new PointF(xPos, yPos));
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (pathPaints != null) {
            
            for (Path path: pathPaints.keySet()) {
                canvas.drawPath(path, pathPaints.get(path));
            }
        }
    }
    
    /**
     * Handles clicks on pointers and actions for this {@link View}.
     * 
     * @param event {@link MotionEvent} dispatched from the View this 
     *     is assigned to.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        // && binds tighter than ||, so the full-mode check applies only when the video is visible.
        // Returning false leaves the event unconsumed.
        if (locked || isVideoVisible() && videoView.isFullMode) {
            return false;
        }
        
        boolean interceptEvent = true;
        
        // The bounds can change between events
        updateBounds();
        
        // Event screen coordinates
        int rawX = (int) event.getRawX(),
            rawY = (int) event.getRawY();
        
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Don't move the pointer when touching the control bars
            if (!isInSecondaryBounds(rawX, rawY)) {
                // The pointer is placed in view coordinates
                showSpotlightAt(event.getX(), event.getY());
            }
           break;

        case MotionEvent.ACTION_MOVE:
            break;

        case MotionEvent.ACTION_UP:
            // This keeps the click and accessibility handling tied to the touch.
            performClick();
            break;

        default:
            interceptEvent = false;
            break;
        }
        
        // Touches inside the primary bounds are passed through
        return interceptEvent && !isInPrimaryBounds(rawX, rawY);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
    
    /**
     * Sets locked state to <code>true</code>.
     */
    @Override
    public void onBackground() {
        setLocked(true);
    }
    
    /**
     * Unlocks the view unless the call is held.
     */
    @Override
    public void onForeground() {
        if (communication != null) {
            CommunicationService.CallState3 callState = communication.getCallState(); 
            
            // With no communication bound, the view stays locked.
            if (CommunicationService.CallState3.HELD != callState) {
                setLocked(false);
            }
        }
    }

    public AnnotationSpotlightView(Context context, AttributeSet attrs) {
        super(context, attrs);

        pathPaints = new HashMap<Path,Paint>();
        locked = false;
        
        firstView = null;
        secondView = null;
        thirdView = null;
        fourthView = null;
        fifthView = null;
        sixthView = null;
        
        // The shared empty Rect returned by getViewBounds for missing or hidden views.
        emptyRect = new Rect(0, 0, 0, 0);

        communication = null;

        primaryBounds = null;
        secondaryBounds = null;
        tertiaryBounds = null;
    }

}
