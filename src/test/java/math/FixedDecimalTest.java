/*
 * Checks the fixed-point decimal arithmetic and the Geodesy helpers against java.lang.Math and
 * hand-worked values; results are compared in millionths through a helper that works on a copy.
 */
package math;

import static org.junit.Assert.*;

import org.junit.Test;

public class FixedDecimalTest {

    private static long micros(FixedDecimal v) {
        // Copied so that scaling by a million leaves the caller's value untouched.
        FixedDecimal r = FixedDecimal.copyOf(v);
        r.multiply(FixedDecimal.fromLong(1000000));
        return r.toLong();
    }

    @Test
    public void arithmeticAndTrigonometryFollowMath() {
        FixedDecimal r = FixedDecimal.fromLong(2);
        r.sqrt();
        assertEquals(Math.sqrt(2) * 1e6, micros(r), 2);
        assertEquals(12345L, Geodesy.sqrt(12345L * 12345L), 1);

        FixedDecimal angle = FixedDecimal.fromParts(5235988L, -7L); // 0.5235988 rad = 30 degrees
        FixedDecimal s = FixedDecimal.newZero();
        s.sine(angle);
        assertEquals(500000, micros(s), 2);
        FixedDecimal c = FixedDecimal.newZero();
        c.cosine(angle);
        assertEquals(Math.cos(0.5235988) * 1e6, micros(c), 2);

        FixedDecimal q = FixedDecimal.fromLong(1);
        q.divide(FixedDecimal.fromLong(8));
        // No tolerance here: one eighth is exactly 0.125, so the division must land on 125000.
        assertEquals(125000, micros(q));
    }

    @Test
    public void angleStraightDownIsMinusNinetyWhenTheResultOverwritesY() {
        FixedDecimal r = FixedDecimal.fromLong(-5);
        // r is both the receiver and the y argument: y = -5, x = 0 must still give -π/2 although
        // the result is written into r.
        r.atan2(r, FixedDecimal.newZero());
        assertEquals(-Math.PI / 2 * 1e6, micros(r), 2);
        assertEquals(-9000, Geodesy.angleOf(-5, 0), 1);
    }

    @Test
    public void scaledSineRoundsDivisionsToNearest() {
        // 45° with the flag set divides: 1000 / 0.7071 = 1414.2, rounded to 1414; 30° without it
        // multiplies, giving 500.
        assertEquals(Math.round(1000 / Math.sin(Math.PI / 4)), Geodesy.scaledSine(4500, 1000, true));
        assertEquals(Math.round(1000 * Math.sin(Math.PI / 6)), Geodesy.scaledSine(3000, 1000, false));
    }

    @Test
    public void southernAndWesternAnglesKeepPositiveMinutesAndSeconds() {
        // 0.5075° is 30.45 minutes, and 0.45 minutes is 27 seconds, which the seconds field holds
        // as 2700000.
        Coordinate c = new Coordinate(-1250750000L, true); // 12.5075 degrees south
        c.toString();
        assertEquals('S', c.hemisphere);
        assertEquals(12, c.degrees);
        assertEquals(30, c.minutes);
        assertEquals(2700000, c.seconds);
    }

    @Test
    public void projectionOntoASegmentStaysOnIt() {
        Point hit = new Point();
        assertTrue(Geodesy.projectOntoSegment(new Point(5, 7), new Point(0, 0), new Point(10, 0), hit));
        assertEquals(5, hit.x);
        assertEquals(0, hit.y);
        // (20, 3) lies past the segment's end, so the hit is clamped to x = 10; the return value
        // is not checked here.
        Geodesy.projectOntoSegment(new Point(20, 3), new Point(0, 0), new Point(10, 0), hit);
        assertEquals(10, hit.x);
    }

    /** A NaN subtracted stays NaN, and the subtraction ends. */
    @Test(timeout = 10000)
    public void subtractingNaNGivesNaN() {
        FixedDecimal x = FixedDecimal.fromLong(1);
        x.subtract(FixedDecimal.newMax());
        assertTrue(x.isNaN());
    }
}
