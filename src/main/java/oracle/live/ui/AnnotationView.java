/*
 * Keeps a set of stroked polylines and draws them over its own area. addPath turns a list of
 * points into a path with its own round-capped pen, clearPaths resets and drops every path, and
 * onDraw paints each stored pair. showPaths must run before strokes can appear, because it turns
 * drawing on for this layout.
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

public class AnnotationView extends RelativeLayout {
    /**
     * Maps each path to the pen that strokes it. HashMap order is unspecified, so overlapping
     * strokes may paint in any order.
     */
    private Map<Path, Paint> paths;

    public AnnotationView(final Context context)
    {
        super(context);

        this.paths = new HashMap<>();
    }

    public void clearPaths()
    {
        for (Path path : paths.keySet())
            path.reset();
        paths.clear();
        invalidate();
    }

    public void showPaths()
    {
        setWillNotDraw(false);
        clearPaths();
    }

    protected void addPath(List<CommunicationService.AnnotationPoint> points, int color, float size)
    {
        final Path path = new Path();
        Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        pen.setColor(color);
        pen.setAntiAlias(true);
        pen.setStrokeWidth(size);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeCap(Paint.Cap.ROUND);
        paths.put(path, pen);

        int index = 0;
        for (CommunicationService.AnnotationPoint curP : points) {
            float x = curP.x;
            float y = curP.y;

            // The first point starts the path and each later point adds a straight segment, so an
            // empty list adds a path that draws nothing.
            if (index == 0)
                path.moveTo(x, y);
            else
                path.lineTo(x, y);

            ++index;
        }
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas)
    {
        if (paths != null) {
            for (Map.Entry<Path, Paint> entry : paths.entrySet())
                canvas.drawPath(entry.getKey(), entry.getValue());
        }
    }
}
