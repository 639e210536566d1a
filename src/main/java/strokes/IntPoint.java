/*
 * Integer point rounded from a TimedPoint. It prints as "x,y", and relativeTo prints the offset
 * from another point the same way: for example (12,15) relative to (10,10) gives "2,5". Equality
 * and hashing compare both coordinates.
 */
package strokes;

class IntPoint {
    final Integer x;
    final Integer y;

    public IntPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public IntPoint(TimedPoint tp) {
        this.x = Math.round(tp.x);
        this.y = Math.round(tp.y);
    }

    public String format() {
        return this.x + "," + this.y;
    }

    public String relativeTo(IntPoint origin) {
        return new IntPoint(this.x - origin.x, this.y - origin.y).toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || IntPoint.class != o.getClass()) return false;

        IntPoint tp = (IntPoint) o;

        return this.x.equals(tp.x) && this.y.equals(tp.y);
    }

    @Override
    public int hashCode() {
        return 31 * this.x.hashCode() + this.y.hashCode();
    }

    @Override
    public String toString() {
        return this.format();
    }

}
