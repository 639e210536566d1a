package strokes;

/**
 * Bezier curve by 4 points:
 * start, control1, control2 and end
 */
public class CubicBezier {
    public TimedPoint start;
    public TimedPoint control1;
    public TimedPoint control2;
    public TimedPoint end;

    /**
     * Keeps the given references without copying them and returns this for chaining.
     */
    public CubicBezier setPoints(TimedPoint s1, TimedPoint c1, TimedPoint c2, TimedPoint e2) {
        this.start = s1;
        this.control1 = c1;
        this.control2 = c2;
        this.end = e2;
        return this;
    }

    /*
    Length of the bezier curve is the sum of the norm of the lines
    between every computed point on the curve by the function below
     */
    public float length () {
        float startX = start.x;
        float control1X = control1.x;
        float control2X = control2.x;
        float endX = end.x;

        float startY = start.y;
        float control1Y = control1.y;
        float control2Y = control2.y;
        float endY = end.y;

        double tx = 0.0;
        double ty = 0.0;
        float length = 0.0f;

        // Eleven samples at t = 0, 0.1, …, 1.0 give ten chords. For example, a straight curve from
        // (0,0) to (10,0) with its controls on that line gives 10.
        for (int i = 0; i <= 10; i++) {
            float t = (float) i / 10;

            double x = bezierAt(t, startX, control1X, control2X, endX);
            double y = bezierAt(t, startY, control1Y, control2Y, endY);

            if (i > 0) {
                double xdiff = x - tx;
                double ydiff = y - ty;

                length += Math.sqrt(xdiff * xdiff + ydiff * ydiff);
            }

            tx = x;
            ty = y;
        }

        return length;
    }

    /**
     * Cubic Bezier function
     */
    public double bezierAt(float t, float p1, float c1, float c2, float p2) {
        return p1 * (1.0 - t) * (1.0 - t) * (1.0 - t) +
                c1 * 3.0 * (1.0 - t) * (1.0 - t) * t +
                c2 * 3.0 * (1.0 - t) * t * t +
                p2 * t * t * t;
    }
}
