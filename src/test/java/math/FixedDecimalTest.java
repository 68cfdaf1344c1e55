package math;

import static org.junit.Assert.*;

import org.junit.Test;

public class FixedDecimalTest {

    private static long micros(FixedDecimal v) {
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
        assertEquals(125000, micros(q));
    }

    @Test
    public void projectionOntoASegmentStaysOnIt() {
        Point hit = new Point();
        assertTrue(Geodesy.projectOntoSegment(new Point(5, 7), new Point(0, 0), new Point(10, 0), hit));
        assertEquals(5, hit.x);
        assertEquals(0, hit.y);
        Geodesy.projectOntoSegment(new Point(20, 3), new Point(0, 0), new Point(10, 0), hit);
        assertEquals(10, hit.x);
    }
}
