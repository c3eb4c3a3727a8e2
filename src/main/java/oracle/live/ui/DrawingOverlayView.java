/*
 * Draws a set of stroked lines over its children, each stored as a Path mapped to its own Paint.
 * drawPath builds one line from a point list, stores it and requests a redraw. clearPaths resets
 * and drops every stored line. onDraw strokes each stored pair. enableDrawing turns on drawing for
 * the layout and starts from an empty set.
 */
package oracle.live.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DrawingOverlayView extends RelativeLayout {

    /**
     * Draw order follows HashMap iteration, so overlapping lines have no defined stacking order.
     */
    private Map<Path, Paint> pathPaints = new HashMap<Path, Paint>();

    public DrawingOverlayView(Context context) {
        super(context);
    }

    public void clearPaths() {
        Set<Path> paths = this.pathPaints.keySet();
        for (Path path : paths) {
            path.reset();
        }
        this.pathPaints.clear();
        invalidate();
    }

    /**
     * Draws a line through the given points.
     * @param points points of the line, in pixels
     * @param color line color
     * @param strokeWidth line width
     */
    protected void drawPath(final List<CommunicationService.AnnotationPoint> points, int color, float strokeWidth) {
        // Every call adds a new entry, so repeated calls accumulate lines until clearPaths.
        Path path = new Path();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        pathPaints.put(path, paint);

        int i = 0;
        // The point's width and height fields are used as pixel x and y; the first point starts
        // the line and each later one extends it, so an empty list stores a path that draws
        // nothing.
        for (CommunicationService.AnnotationPoint point : points) {
            float x = point.width;
            float y = point.height;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
            i++;
        }
        invalidate();
    }

    public void enableDrawing() {
        // Layouts skip onDraw by default, so the stored lines would never be painted without this.
        setWillNotDraw(false);
        clearPaths();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.pathPaints != null) {
            Set<Path> paths = this.pathPaints.keySet();
            for (Path path : paths) {
                Paint paint = this.pathPaints.get(path);
                canvas.drawPath(path, paint);
            }
        }
    }

}
