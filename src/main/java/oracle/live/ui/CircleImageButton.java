/*
 * A round call-avatar button that draws a shadowed filled circle holding either a bitmap or the
 * caller's initials, then a ring arc, then up to two small overlay icons on top. onSizeChanged
 * derives the circle center, radius and every rectangle that onDraw uses later. Paint colors come
 * from CommunicationFragmentImpl.layoutConfig when its visible flag is false and from ColorPalette
 * otherwise, chosen by the call state read from the CommunicationService. A service must be set
 * with setService before the first draw, because the first drawCenter reads the call state from
 * it. While the spin animator runs, each update rotates the ring's start angle and redraws.
 */
package oracle.live.ui;

import static android.graphics.Paint.Style.FILL;
import static android.graphics.Paint.Style.STROKE;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.call.audio.ChatUtils;
import app.live.view.LiveFragment;
import app.resource.ids.ResourceIdArray;

import java.io.IOException;
import java.io.InputStream;

class CircleImageButton extends View implements AnimatorUpdateListener {
	/**
	 * Default ring color; ringColor starts as this value and onSizeChanged reapplies it to
	 * ringPaint.
	 */
	private final static int      imageA  = Color.parseColor("#80ba68");
	private CommunicationService  communicationService;
	/**
	 * Square around the circle, shifted 6 dp right and down like the drawn circle; it is the image
	 * rectangle when fillBounds is set and the base of ringRect.
	 */
	private final RectF           bounds           = new RectF();
	private final RectF           imageRect        = new RectF();
	private final RectF           leftOverlayRect  = new RectF();
	private final RectF           rightOverlayRect = new RectF();
	private final RectF           ringRect         = new RectF();
	private final Paint           ringPaint        = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint           shadowPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Ring start in degrees as drawArc takes it, moved 4 degrees per animator update.
	 */
	private float                 ringStartAngle   = 25;
	private final Paint           centerPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint           overlayPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint           textPaint        = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float                 centerX          = 0;
	private float                 centerY          = 0;
	private float                 radius           = 0;
	private float                 ringStrokeWidth  = dpToPx(2);
	private int                   ringColor        = imageA;
	/**
	 * A full ring at 360; startSpinner cuts it to 270 and stopSpinner restores 360.
	 */
	private float                 sweepAngle       = 360;

	/**
	 * The 0 to 100 values are never read; only the update callbacks matter, and they rotate the
	 * ring. The animator repeats forever in 10 second cycles.
	 */
	ValueAnimator                 spinAnimator     = ValueAnimator.ofInt(0, 100);
	private Bitmap                bitmap           = null;
	/**
	 * Pristine copy of the loaded image, kept only when setImage is told the image is a resource;
	 * resetBitmap and applyGradient rebuild bitmap from it.
	 */
	private Bitmap                bitmapBase       = null;
	/**
	 * Cached gradient version of bitmapBase, so repeated applyGradient calls skip redrawing;
	 * setImage clears it.
	 */
	private Bitmap                gradientBitmap   = null;
	private Bitmap                leftOverlayBitmap  = null;
	private Bitmap                rightOverlayBitmap = null;
	/**
	 * Overlay resource ids, -1 meaning none; kept so reloadOverlays can load them later.
	 */
	private int                   leftOverlayResId = -1;
	private int                   rightOverlayResId = -1;
	private int                   layoutWidth      = 0;
	private int                   layoutHeight     = 0;
	private int                   viewWidth;
	private int                   viewHeight;
	private boolean               fillBounds       = false;
	/**
	 * Set only here and cleared by the first drawCenter, so drawCenter picks colors just once;
	 * later color changes come from applyState.
	 */
	private boolean               colorsDirty      = true;
	private boolean               overlayColorsDirty = true;
	/**
	 * False makes the ring turn backwards; setDisabled sets it and stopSpinner resets it.
	 */
	private volatile boolean      spinForward      = true;
	private float                 textScale;

	public CircleImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// parsed value is not used
		Color.parseColor("#ffe3e3e5");

		readStyle(context, attrs);

		// FILL only until onSizeChanged switches the ring paint to STROKE with its width.
		ringPaint.setStyle(FILL);
		ringPaint.setColor(ringColor);
		centerPaint.setStyle(FILL);
		overlayPaint.setStyle(FILL);
		textScale = ChatUtils.getScreenDensity();
		textPaint.setStyle(FILL);
		// Text size scales with screen density, e.g. a density of 2 gives 60 px.
		textPaint.setTextSize((int) (textScale * 30));
		textPaint.setTextAlign(Align.LEFT);
		shadowPaint.setStyle(FILL);

		spinAnimator.addUpdateListener(this);
		spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
		spinAnimator.setDuration(10000);

		// A shadow layer on shapes such as circles is drawn by a software layer, which is why the
		// whole view is set to LAYER_TYPE_SOFTWARE.
		setLayerType(LAYER_TYPE_SOFTWARE, shadowPaint);
		shadowPaint.setShadowLayer(4, 2, 2, Color.GRAY);
		setWillNotDraw(false); //If not set, onDraw will not be called
	}

	/**
	 * Draws the shadowed circle, then either the bitmap or the caller's initials; with no bitmap
	 * and hideAvatar set it draws nothing.
	 */
	private void drawCenter(Canvas canvas) {
		if (colorsDirty) {
			// Hidden layout: layoutConfig fields are used as ARGB colors, with one fill for a
			// disconnected call and another for any other state.
			if (!CommunicationFragmentImpl.layoutConfig.visible) {
				if (communicationService.getCallState() == CommunicationService.CallState3.DISCONNECTED) {
					shadowPaint.setColor(CommunicationFragmentImpl.layoutConfig.cornerRadius);
					centerPaint.setColor(CommunicationFragmentImpl.layoutConfig.cornerRadius);
				} else {
					shadowPaint.setColor(CommunicationFragmentImpl.layoutConfig.minWidth);
					centerPaint.setColor(CommunicationFragmentImpl.layoutConfig.minWidth);
				}
				textPaint.setColor(CommunicationFragmentImpl.layoutConfig.outerWidth);

				overlayPaint
						.setColorFilter(new PorterDuffColorFilter(CommunicationFragmentImpl.layoutConfig.minHeight,
								Mode.SRC_IN));
			} else {
				textPaint.setColor(ColorPalette.textColor);

				if (communicationService.getCallState() == CommunicationService.CallState3.DISCONNECTED) {
					overlayPaint
							.setColorFilter(new PorterDuffColorFilter(ColorPalette.disconnectedOverlayColor, Mode.SRC_IN));
					centerPaint.setColor(ColorPalette.disconnectedColor);
					shadowPaint.setColor(Color.WHITE);
				} else {
					overlayPaint
							.setColorFilter(new PorterDuffColorFilter(ColorPalette.textColor, Mode.SRC_IN));
					centerPaint.setColor(ColorPalette.connectedColor);
					shadowPaint.setColor(ColorPalette.connectedColor);
				}
			}

			colorsDirty = false;
		}

		if (bitmap != null) {
			if (fillBounds) {
				imageRect.set(bounds);
			} else {
				// Centers the unscaled bitmap in the measured size: a 180 px layout and a 120 px
				// bitmap give top = (180 - 120) >> 1 = 30, so the image spans 30 to 150.
				imageRect.top = (layoutHeight - bitmap.getHeight()) >> 1;
				imageRect.left = (layoutWidth - bitmap.getWidth()) >> 1;
				imageRect.right = imageRect.left + bitmap.getWidth();
				imageRect.bottom = imageRect.top + bitmap.getHeight();
			}
			// The 6 dp shift matches the offset used for bounds in onSizeChanged, so circle and
			// image line up.
			canvas.drawCircle(centerX + dpToPx(6), centerY + dpToPx(6), radius,
					shadowPaint);
			canvas.drawBitmap(bitmap, null, imageRect, centerPaint);
		} else {
			if (LiveFragment.sessionConfig.hideAvatar) {
				return;
			}
			canvas.drawCircle(centerX + dpToPx(6), centerY + dpToPx(6), radius,
					centerPaint);
			// Initials are recomputed from the caller name on every draw; nothing is drawn when
			// getInitials returns null.
			String text = ChatUtils.getInitials(communicationService
					.getCallerName());
			if (text != null) {
				Rect textBounds = new Rect();
				textPaint.getTextBounds(text, 0, text.length(), textBounds);
				// x centers the text's width; the baseline at (viewHeight + textHeight) / 2 puts
				// the glyphs' vertical middle near the view's middle, using integer division.
				canvas.drawText(text, (viewWidth - textBounds.width()) / 2,
						(viewHeight + textBounds.height()) / 2, textPaint);
				setContentDescription(communicationService.getCallerName());
			}

		}
	}

	/**
	 * Draws the overlay icons into their fixed rectangles with overlayPaint's tint.
	 */
	private void drawOverlays(Canvas canvas) {
		if (overlayColorsDirty) {
			// In hidden mode this first call replaces the minHeight tint that drawCenter set on
			// the same frame with the outerWidth color.
			if (!CommunicationFragmentImpl.layoutConfig.visible) {
				overlayPaint
						.setColorFilter(new PorterDuffColorFilter(CommunicationFragmentImpl.layoutConfig.outerWidth,
								Mode.SRC_IN));
			}

			overlayColorsDirty = false;
		}
		if (leftOverlayBitmap != null) {
			canvas.drawBitmap(leftOverlayBitmap, null, leftOverlayRect,
					overlayPaint);
		}
		if (rightOverlayBitmap != null) {
			canvas.drawBitmap(rightOverlayBitmap, null, rightOverlayRect,
					overlayPaint);
		}
	}
	private void drawRing(Canvas canvas) {
		// useCenter is false, so only the stroked arc is drawn, not a pie wedge.
		canvas.drawArc(ringRect, ringStartAngle, sweepAngle, false, ringPaint);
	}
	private float dpToPx(float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
	private void readStyle(Context context, AttributeSet attrs) {
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
				ResourceIdArray.idValues);
		styledAttrs.recycle();
	}

	/**
	 * Removes any gradient shader from centerPaint and rebuilds bitmap from bitmapBase, undoing
	 * applyGradient; with no base the current bitmap stays.
	 */
	public void resetBitmap() {
		centerPaint.setShader(null);

		if (null != bitmapBase) {
			bitmap = Bitmap.createBitmap(bitmapBase);
		}
	}
	/**
	 * Unlike clearOverlays, also forgets the overlay ids, so a later reloadOverlays loads nothing.
	 */
	public void clearImages() {
		leftOverlayBitmap = null;
		rightOverlayBitmap = null;
		leftOverlayResId = -1;
		rightOverlayResId = -1;
		resetBitmap();
	}

	public void clearOverlays() {
		leftOverlayBitmap = null;
		rightOverlayBitmap = null;
		resetBitmap();
	}

	/**
	 * Id -1 asks the service for the cached caller image, keyed by the image key and session id,
	 * and gives null with no service. Any other id is decoded from a raw resource, which gives
	 * null if the data cannot be decoded.
	 */
	public Bitmap loadBitmap(int resId) {
		if (resId == -1) {
			if (communicationService == null) {
				return null;
			}
			return communicationService.getCachedBitmap(
					LiveFragment.liveConfig.getImageKey(), communicationService.getSessionId());
		} else {
			InputStream is = getResources().openRawResource(resId);
			Bitmap bitmap = BitmapFactory.decodeStream(is);

			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return bitmap;
		}
	}

	public void setService(CommunicationService service) {
		communicationService = service;
	}
	public void clearService() {
		communicationService = null;
	}

	/**
	 * Grays the ring and makes it turn backwards; stopSpinner turns it forward again.
	 */
	public void setDisabled() {
		spinForward = false;
		ringPaint.setColor(Color.parseColor("#878c90"));
	}
	/**
	 * Only when isBmpResource is true and a bitmap loaded is a base copy kept; otherwise
	 * applyGradient falls back to a gradient shader on the fill paint. It does not redraw.
	 */
	public void setImage(boolean isBmpResource, int resId, boolean fillBounds) {
		bitmap = loadBitmap(resId);

		if (isBmpResource && bitmap != null) {
			bitmapBase = bitmap.copy(bitmap.getConfig(), true);
		}else{
			bitmapBase = null;
		}

		gradientBitmap = null;
		this.fillBounds = fillBounds;
	}
	/**
	 * Darkens the bottom of the image, either by baking a gradient into a bitmap or, with no base
	 * image, by a shader on the fill paint.
	 */
	public void applyGradient() {
		if (bitmapBase != null) {
			if (gradientBitmap != null) {
				bitmap = Bitmap.createBitmap(gradientBitmap);
			} else {
				int width = bitmapBase.getWidth();
				int height = bitmapBase.getHeight();
	
				gradientBitmap = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(gradientBitmap);
				Paint tmpPaint = new Paint();
				tmpPaint.setAntiAlias(true);
				canvas.drawBitmap(bitmapBase, 0, 0, tmpPaint);
	
				// The gradient runs from black at the bottom edge to clear at mid-height, and
				// CLAMP leaves the upper half untouched: for height 120, black at y 120 fades out
				// by y 60.
				tmpPaint.setShader(new LinearGradient(0, height, 0, height / 2,
						Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP));
				// SRC_ATOP paints the gradient only where the image already has pixels, keeping
				// transparent corners clear.
				tmpPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_ATOP));
				canvas.drawRect(0, 0, width, height, tmpPaint);
	
				bitmap = Bitmap.createBitmap(gradientBitmap);
			}
		} else {
			// With no base image the circle fill itself fades from black at the view's bottom to
			// its current color at mid-height; resetBitmap removes this shader.
			centerPaint.setShader(new LinearGradient(0, viewHeight, 0,
					viewHeight / 2, Color.BLACK, centerPaint.getColor(),
					Shader.TileMode.CLAMP));
		}
	}
	public void setRingColor(int color) {
		ringPaint.setColor(color);
	}
	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		final int d = 4;
		// Moves 4 degrees per update either way; % 360 keeps the angle within one turn, e.g. 358 +
		// 4 = 362 becomes 2, while backward turns may go negative, which drawArc accepts.
		ringStartAngle = (ringStartAngle + (spinForward ? 1 : -1) * d) % 360;
		invalidate();
	}
	@Override
	protected synchronized void onDraw(Canvas canvas) {

		// Order sets the layering: the ring covers the circle edge and the overlays sit on top of
		// both.
		drawCenter(canvas);
		drawRing(canvas);
		drawOverlays(canvas);

	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored; the view is always a 90 dp square.
		layoutWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());
		layoutHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics()); 
		setMeasuredDimension(layoutWidth, layoutHeight);
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		this.viewWidth = w;
		this.viewHeight = h;
		ringPaint.setStyle(STROKE);
		ringPaint.setStrokeWidth(ringStrokeWidth);
		ringPaint.setColor(ringColor);

		// For a 180 px view at density 2, 12 dp is 24 px, so centerX = centerY = radius = 78; the
		// circle drawn 6 dp lower right spans 12 to 168, leaving room for the shadow.
		centerX = (w - dpToPx(12)) / 2;
		centerY = (h - dpToPx(12)) / 2;
		radius = Math.min(centerX, centerY);
		bounds.top = centerY - radius + dpToPx(6);
		bounds.bottom = centerY + radius + dpToPx(6);
		bounds.left = centerX - radius + dpToPx(6);
		bounds.right = centerX + radius + dpToPx(6);

		ringRect.set(bounds);
		// Insetting by half the stroke keeps the whole ring stroke inside bounds, e.g. 2 px each
		// side for a 4 px stroke.
		ringRect.inset(ringStrokeWidth / 2, ringStrokeWidth / 2);

		// With radius 78 and a 156 px bounds the left overlay is a 39 px square at 97.5, 97.5; the
		// right overlay spans 39 to 78 across at the same height.
		leftOverlayRect.left = radius + bounds.width() / 8;
		leftOverlayRect.top = radius + bounds.height() / 8;
		leftOverlayRect.right = leftOverlayRect.left + bounds.width() / 4;
		leftOverlayRect.bottom = leftOverlayRect.top + bounds.height() / 4;

		rightOverlayRect.left = radius - bounds.width() / 4;
		rightOverlayRect.top = leftOverlayRect.top;
		rightOverlayRect.right = rightOverlayRect.left + bounds.width() / 4;
		rightOverlayRect.bottom = leftOverlayRect.bottom;
	}

	/**
	 * Sets paint colors and tints for a call state and redraws, on every call, unlike the one-time
	 * choice in drawCenter.
	 */
	public void applyState(CommunicationService.CallState3 callState) {
		switch (callState) {
		case DISCONNECTED:
			if (!CommunicationFragmentImpl.layoutConfig.visible) {
				// In hidden mode a non-filling image is tinted solid; a bounds-filling image keeps
				// its own colors.
				if (!fillBounds) {
					centerPaint.setColorFilter(new PorterDuffColorFilter(
							CommunicationFragmentImpl.layoutConfig.minHeight, Mode.SRC_IN));
				} else {
					centerPaint.setColorFilter(null);
				}

				// DISCONNECTED differs from CONNECTING only by this cleared overlay tint; their
				// visible-layout branches match.
				overlayPaint.setColorFilter(null);
				shadowPaint.setColor(CommunicationFragmentImpl.layoutConfig.cornerRadius);
				centerPaint.setColor(CommunicationFragmentImpl.layoutConfig.cornerRadius);

			} else {
				centerPaint.setColor(ColorPalette.disconnectedColor);
			}

			invalidate();
			break;
		case CONNECTING:
			if (!CommunicationFragmentImpl.layoutConfig.visible) {
				if (!fillBounds) {
					centerPaint.setColorFilter(new PorterDuffColorFilter(
							CommunicationFragmentImpl.layoutConfig.minHeight, Mode.SRC_IN));
				} else {
					centerPaint.setColorFilter(null);
				}
				shadowPaint.setColor(CommunicationFragmentImpl.layoutConfig.cornerRadius);
				centerPaint.setColor(CommunicationFragmentImpl.layoutConfig.cornerRadius);
			} else {
				centerPaint.setColor(ColorPalette.disconnectedColor);
			}

			invalidate();
			break;
		// Any other call state takes the connected colors.
		default:
			if (!CommunicationFragmentImpl.layoutConfig.visible) {
				overlayPaint.setColorFilter(new PorterDuffColorFilter(
						CommunicationFragmentImpl.layoutConfig.outerWidth, Mode.SRC_IN));

				centerPaint.setColorFilter(null);
				shadowPaint.setColor(CommunicationFragmentImpl.layoutConfig.minWidth);
				centerPaint.setColor(CommunicationFragmentImpl.layoutConfig.minWidth);
				textPaint.setColor(CommunicationFragmentImpl.layoutConfig.outerWidth);
			} else {
				overlayPaint.setColorFilter(new PorterDuffColorFilter(
						ColorPalette.overlayColor, Mode.SRC_IN));

				centerPaint.setColor(ColorPalette.connectedColor);
				textPaint.setColor(ColorPalette.textColor);
				shadowPaint.setColor(Color.WHITE);
			}

			invalidate();
		}
	}
	@Override
	public boolean performClick() {
		return super.performClick();
	}

	/**
	 * Sets the left and right icons to be displayed as overlays over the main
	 * icon.
	 * 
	 * @param leftOverlay
	 *            the resource ID of the left overlay icon
	 * @param rightOverlay
	 *            the resource ID of the right overlay icon
	 */
	public void setOverlays(int leftOverlay, int rightOverlay) {
		this.leftOverlayResId  = leftOverlay;
		this.rightOverlayResId = rightOverlay;
		
		// The ids are stored even when the call display is not hidden, so reloadOverlays can load
		// them later. A service must be set before this is called.
		if (communicationService.getEventHandler().isHidden()) {
			// An overlay whose load fails stays null and is simply not drawn.
			leftOverlayBitmap = (leftOverlay != -1) ? loadBitmap(leftOverlay) : null;
			rightOverlayBitmap = (rightOverlay != -1) ? loadBitmap(rightOverlay) : null;

			// Loading at least one overlay also puts the bottom gradient on the center image.
			if (leftOverlayBitmap != null || rightOverlayBitmap != null) {
			applyGradient();
			}
		}
	}

	/**
	 * Loads the stored overlay ids whatever the hidden state, unlike setOverlays.
	 */
	public void reloadOverlays() {
		leftOverlayBitmap = (leftOverlayResId != -1) ? loadBitmap(leftOverlayResId) : null;
		rightOverlayBitmap = (rightOverlayResId != -1) ? loadBitmap(rightOverlayResId) : null;

		if (leftOverlayBitmap != null || rightOverlayBitmap != null) {
			applyGradient();
		}
	}
	/**
	 * Returns false if already spinning; the 270 degree arc leaves a gap so the rotation can be
	 * seen.
	 */
	public boolean startSpinner() {
		if (spinAnimator.isStarted()) {
			return false;
		} else {
			spinAnimator.start();
			sweepAngle = 270;
			return true;
		}
	}

	@Override
	public void setBackgroundColor(int color) {
		centerPaint.setColor(color);	
	}
	/**
	 * end() stops the repeating animator; the full ring and forward direction come back, and it
	 * returns false if it was not running.
	 */
	public boolean stopSpinner() {
		if (spinAnimator.isStarted()) {
			spinForward = true;
			spinAnimator.end();
			sweepAngle = 360;
			return true;
		}

		return false;
	}
}
