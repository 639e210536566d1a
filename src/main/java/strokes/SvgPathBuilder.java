/*
 * Builds one SVG path element for a stroke: an absolute move to the start point followed by cubic
 * curves, each given relative to the previous curve's end. curveTo appends the curve text and
 * advances lastPoint. toString wraps everything in a path tag with the stroke width.
 */
package strokes;

// This class is not thread safe.
public class SvgPathBuilder {
    public final static Character MOVE_COMMAND = 'M';
    public final static Character CURVE_COMMAND = 'c';
    private final StringBuilder pathData;
    private final Integer strokeWidth;
    private final IntPoint origin;
    private IntPoint lastPoint;


    public SvgPathBuilder(IntPoint start, Integer strokeWidth) {
        this.strokeWidth = strokeWidth;
        this.origin = start;
        this.lastPoint = start;
        this.pathData =  new StringBuilder();
        // The lowercase c command is written once. Later curve triplets rely on SVG's rule that
        // repeated coordinate sets continue the previous command.
        this.pathData.append(CURVE_COMMAND);
    }

    private String formatCurve(IntPoint control1, IntPoint control2, IntPoint end) {
        String currentCurveData = control1.relativeTo(lastPoint) + " "
                + control2.relativeTo(lastPoint) + " "
                + end.relativeTo(lastPoint) + " ";

        // A curve whose three points all round to lastPoint adds no text. In that case end equals
        // lastPoint, so advancing lastPoint in curveTo changes nothing.
        if ("0,0 0,0 0,0 ".equals(currentCurveData)) {
            return "";
        } else {
            return currentCurveData;
        }
    }

    public SvgPathBuilder curveTo(IntPoint control1, IntPoint control2, IntPoint end) {
        final String curveData = formatCurve(control1, control2, end);
        this.pathData.append(curveData);
        this.lastPoint = end;

        return this;
    }

    public final IntPoint getLastPoint() {
        return this.lastPoint;
    }

    public final Integer getStrokeWidth() {
        return this.strokeWidth;
    }

    @Override
    public String toString() {
        StringBuilder path = new StringBuilder();
        path.append("<path ")
                .append("stroke-width=\"").append(this.strokeWidth).append("\" ")
                .append("d=\"")
                .append(MOVE_COMMAND)
                .append(this.origin)
                .append(pathData)
                .append("\"/>");

        return path.toString();
    }

}
