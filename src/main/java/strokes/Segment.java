/*
 * Mutable pair of TimedPoints; setEndpoints overwrites both and returns this for chaining.
 */
package strokes;

/** An internal structure */
public class Segment {
    public TimedPoint from;
    public TimedPoint to;

    public Segment setEndpoints(TimedPoint from, TimedPoint to) {
        this.from = from;
        this.to = to;
        return this;
    }
}
