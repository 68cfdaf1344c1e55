package math;

/** A mutable pair of long coordinates, as Geodesy computes and stores them. */
public class Point {
    public long x, y;

    public Point() {}

    public Point(long x, long y) {
        this.x = x;
        this.y = y;
    }
}
