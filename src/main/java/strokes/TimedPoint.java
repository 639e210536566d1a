/*
 * Mutable point with a capture time. setPosition stamps the current wall-clock milliseconds, and
 * velocityFrom divides the distance by the elapsed time.
 */
package strokes;

// This class is not thread safe, you need to provide synchronization by yourself.
public class TimedPoint {
    public float x;
    public float y;
    public long timestamp;

    public float distanceTo(TimedPoint p) {
        return (float) Math.sqrt(
                Math.pow(p.x - this.x, 2) +
                        Math.pow(p.y - this.y, 2));
    }

    public TimedPoint setPosition(float x, float y) {
        this.x = x;
        this.y = y;
        this.timestamp = System.currentTimeMillis();
        return this;
    }

    public float velocityFrom(TimedPoint start) {
        long diffInMs = this.timestamp - start.timestamp;
        // A zero or negative gap counts as 1 ms, so 5 px with equal timestamps gives 5.0. NaN or
        // infinite results become 0.
        if (diffInMs <= 0) {
            diffInMs = 1;
        }

        float velocity = distanceTo(start) / diffInMs;
        return Float.isInfinite(velocity) || Float.isNaN(velocity) ? 0.0f : velocity;
    }
}
