/*
 * A view that draws a fixed image, by default the connecting image resource, centered in its
 * bounds, with a gray ring arc that shows only while the spin animator runs. onMeasure sizes the
 * view from the bitmap's density-scaled size, or 145 dp with no bitmap, and onSizeChanged derives
 * the ring rectangle from the final size. Each animator update rotates the arc's start angle by 4
 * degrees and redraws, and startSpinner and stopSpinner start and end that motion.
 */
package oracle.live.ui;

import static android.graphics.Paint.Style.FILL;
import static android.graphics.Paint.Style.STROKE;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.call.audio.ChatUtils;
import app.resource.ids.generated.main.ImageResources;
import app.resource.ids.ResourceIdArray;

import java.io.IOException;
import java.io.InputStream;

class ConnectingImageButton extends View implements AnimatorUpdateListener {
	private final RectF 			bounds 			= new RectF();
	private final RectF				spareRect = new RectF();
	private final RectF             innerRect        = new RectF();
	private final RectF             arcRect         = new RectF();
	private final Paint             ringPaint        = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint             shadowPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Arc start in degrees, moved 4 per animator update.
	 */
	private float                   startAngle   = 25;
	private final Paint             imagePaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint             filterPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint             textPaint        = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float                   centerX          = 0;
	private float                   centerY          = 0;
	private float                   radius           = 0;
	private float                   ringStrokeWidth  = dpToPx(2);
	/**
	 * Gray ring color, applied to ringPaint in onSizeChanged.
	 */
	private int                     ringColor        = Color.parseColor("#969696");
	private float                   sweepAngle       = 360;

	ValueAnimator spinAnimator = ValueAnimator.ofInt(0, 100);
	private Bitmap bitmap = null;
	private int layoutWidth = 0;
	private int layoutHeight = 0;
	private float textScale;
	private volatile boolean spinForward = true;
	/**
	 * Image shown until setImage is called; the constructor loads it.
	 */
	private int resId = ImageResources.connectingImage;

	@SuppressLint("ResourceType")
	public ConnectingImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// parsed value is not used
		Color.parseColor("#ffe3e3e5");

		readStyle(context, attrs);

		ringPaint.setStyle(FILL);
		ringPaint.setColor(ringColor);

		imagePaint.setStyle(FILL);
		filterPaint.setStyle(FILL);
		textScale = ChatUtils.getScreenDensity();
		textPaint.setStyle(FILL);
		textPaint.setTextSize((int) (textScale * 30));
		textPaint.setTextAlign(Align.LEFT);
		shadowPaint.setStyle(FILL);

		spinAnimator.addUpdateListener(this);
		spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
		spinAnimator.setDuration(10000);

		setLayerType(LAYER_TYPE_SOFTWARE, shadowPaint);
		shadowPaint.setShadowLayer(4, 2, 2, Color.GRAY);
		setWillNotDraw(false); //If not set, onDraw will not be called
		
		// Loading here, before the first measure, lets onMeasure size the view from the bitmap.
		setImage(resId);
	}
	
	/**
	 * Draws the bitmap unscaled and centered in the measured size; a 200 px layout and a 100 px
	 * bitmap give left = (200 - 100) >> 1 = 50.
	 */
	private void drawCenterImage(Canvas canvas) {
		shadowPaint.setColor(Color.BLACK);
		imagePaint.setColor(Color.BLACK);
		textPaint.setColor(Color.BLACK);
		ColorFilter colorFilter = new PorterDuffColorFilter(this.getResources().getColor(android.R.color.transparent), PorterDuff.Mode.SRC_IN);
		filterPaint.setColorFilter(colorFilter);
		
		if (bitmap != null) {
			spareRect.top    = (layoutHeight - this.bitmap.getHeight()) >> 1;
			spareRect.left   = (layoutWidth - this.bitmap.getWidth()) >> 1;
			spareRect.right  = spareRect.left + this.bitmap.getWidth();
			spareRect.bottom = spareRect.top + this.bitmap.getHeight();
			
            canvas.drawBitmap(bitmap, null, spareRect, imagePaint);
		}
	}
	
	private void drawRing(Canvas canvas) {	
		 // The ring is drawn only while spinning; the 360 that stopSpinner leaves is reset to 90
		 // by the next startSpinner before the arc is drawn again.
		 if (spinAnimator.isStarted()) {
             canvas.drawArc(arcRect, startAngle, sweepAngle, false, ringPaint);
		 }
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
	public int getResId() {
		return resId;
	}
	
	/**
	 * Decodes a raw resource; the result is null if the data cannot be decoded.
	 */
	public Bitmap loadBitmap(int resId) {		
		InputStream is = getResources().openRawResource(resId);
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		
		try {
		    is.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
		
		return bitmap;	
	}

	/**
	 * Redraws but does not request a new layout, so the measured size stays until the next
	 * measure.
	 */
	public void setImage(int resId) {
		this.resId = resId;
		this.bitmap = loadBitmap(resId);
		
		invalidate();
	}
	
    public boolean startSpinner() {
        if (spinAnimator.isStarted()) {
            return false;
        } else {
            spinAnimator.start();
            // A quarter arc, unlike the 270 degree arc in CircleImageButton.
            sweepAngle = 90;
            return true;
        }
    }

    
    public boolean stopSpinner() {
        if (spinAnimator.isStarted()) {
            spinForward = true;
            spinAnimator.end();
            sweepAngle = 360;
            return true;
        }

        return false;
    }
    
	@Override
    public void onAnimationUpdate(ValueAnimator animation) {
        final int d = 4;
        this.startAngle = (this.startAngle + (spinForward ? 1 : -1) * d) % 360;
        this.invalidate();
    }
	
	@Override
	protected synchronized void onDraw(Canvas canvas) {

		drawCenterImage(canvas);
		drawRing(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored; the size is the bitmap's size scaled to the display
		// density, or 145 dp without one.
		if (bitmap == null) {
			this.layoutWidth  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 145, getResources().getDisplayMetrics());  
			this.layoutHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 145, getResources().getDisplayMetrics());
		} else {
			this.layoutWidth  = bitmap.getScaledWidth(getResources().getDisplayMetrics());
			this.layoutHeight = bitmap.getScaledHeight(getResources().getDisplayMetrics());
		}
		
		// The size is raised to the suggested minimums from the view's minimum size and
		// background.
		if (layoutWidth < getSuggestedMinimumWidth()) {
			layoutWidth = getSuggestedMinimumWidth();
		}
		if (layoutHeight < getSuggestedMinimumHeight()) {
			layoutHeight = getSuggestedMinimumHeight();
		}

	    setMeasuredDimension(layoutWidth, layoutHeight);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		ringPaint.setStyle(STROKE);
		ringPaint.setStrokeWidth(ringStrokeWidth);
		ringPaint.setColor(ringColor);

		// Same geometry as CircleImageButton: a 290 px view at density 2 gives centerX = radius =
		// 133, with the circle bounds from 12 to 278.
		centerX = (w - dpToPx(12)) / 2;
		centerY = (h - dpToPx(12)) / 2;
		radius = Math.min(centerX, centerY);
		bounds.top = centerY - radius + dpToPx(6);
		bounds.bottom = centerY + radius + dpToPx(6);
		bounds.left = centerX - radius + dpToPx(6);
		bounds.right = centerX + radius + dpToPx(6);

		arcRect.set(bounds);
		// Half-stroke inset keeps the arc stroke inside bounds.
		arcRect.inset(ringStrokeWidth / 2, ringStrokeWidth / 2);

		innerRect.left = radius + bounds.width() / 8;
		innerRect.top = radius + bounds.height() / 8;
		innerRect.right = innerRect.left + bounds.width() / 4;
		innerRect.bottom = innerRect.top + bounds.height() / 4;
	}
}
