/*
 * Static helpers for image geometry. One converts a rotation in degrees to quarter turns; the
 * others apply a Matrix to integer points and rectangles in place. The mapping goes through float
 * arrays or a RectF, and the results are truncated back to int.
 */
package imageutils;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

public abstract class GeometryUtils {
    /**
     * Only 0, 90, 180 and 270 are accepted. For example, 90 gives 1, while -90 or 360 throw
     * IllegalArgumentException.
     */
    public static int degreesToQuarterTurns(int degrees) {
        switch (degrees) {
            case 0:
                return 0;
            case 90:
                return 1;
            case 180:
                return 2;
            case 270:
                return 3;
            default:
                throw new IllegalArgumentException("Invalid rotation: " + degrees);
        }
    }

    public static void mapPoints(Point[] points, Matrix matrix) {
        int i;
        int offset;
        // interleaved x, y pairs as expected by Matrix.mapPoints
        float[] coords = new float[points.length * 2];
        for (i = 0; i < points.length; i++) {
            offset = i * 2;
            Point point = points[i];
            coords[offset] = point.x;
            coords[offset + 1] = point.y;
        }
        matrix.mapPoints(coords);
        for (i = 0; i < points.length; i++) {
            offset = i * 2;
            // The cast truncates toward zero, so a mapped x of 10.7 becomes 10 and -0.5 becomes 0.
            points[i].set((int) coords[offset], (int) coords[offset + 1]);
        }
    }

    public static void mapRect(Rect rect, Matrix matrix) {
        RectF rectF = new RectF(rect);
        matrix.mapRect(rectF);
        // Overwrites the input rect. Under a rotation, the mapped RectF is the bounding box of the
        // transformed corners, and its edges are then truncated to int.
        rect.set((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
    }
}
