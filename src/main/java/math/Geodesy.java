package math;

/** A collection of functions that operate on spherical geometry. */
public final class Geodesy {
    /** Sines of whole degrees, scaled by 1000000. */
    private static final int [] sines = { 0, 17452, 34899, 52335, 69756, 87155,
            104528, 121869, 139173, 156434, 173648, 190808, 207911, 224951, 241921,
            258819, 275637, 292371, 309016, 325568, 342020, 358367, 374606, 390731,
            406736, 422618, 438371, 453990, 469471, 484809, 500000, 515038, 529919,
            544639, 559192, 573576, 587785, 601815, 615661, 629320, 642787, 656059,
            669130, 681998, 694658, 707106, 719339, 731353, 743144, 754709, 766044,
            777145, 788010, 798635, 809016, 819152, 829037, 838670, 848048, 857167,
            866025, 874619, 882947, 891006, 898794, 906307, 913545, 920504, 927183,
            933580, 939692, 945518, 951056, 956304, 961261, 965925, 970295, 974370,
            978147, 981627, 984807, 987688, 990268, 992546, 994521, 996194, 997564,
            998629, 999390, 999847, 1000000 };

    /** Equatorial radius. */
    public static final FixedDecimal equatorialRadius = FixedDecimal.fromParts (63781370, 0);

    /** Flattening of ellipsoidal model where f = (a - b) / a. */
    public static final FixedDecimal flattening = FixedDecimal.fromLong (1);
    static {
        // 298257223563 with exponent -9 is 298.257223563, so flattening ends up as 1 /
        // 298.257223563.
        flattening.divide (FixedDecimal.fromParts (298257223563L, -9));
    }

    /** Scaled angle from origin. */
    public static int angleOf (int i, int j) {
        FixedDecimal r = FixedDecimal.fromLong (i);
        r.atan2 (r, FixedDecimal.fromLong (j));
        r.multiply (FixedDecimal.ARC_UNIT);

        return (int) r.toLong ();
    }

    /** Bearing angle difference. */
    private static int bearingDifference (int scaledAngle, int angle) {
        // Adds ninety degrees in hundredths. The result is not wrapped, so it may fall outside
        // 0..35999; scaledSine normalises it.
        return scaledAngle - angle + 9000;
    }

    /** Find angle between points in the scaled space. */
    public static int scaledAngle (Point pt1, Point pt2, Point scale) {
        // Scale components are per mille, so 1000 leaves a difference unchanged and 500 turns 40
        // into 20, truncating toward zero.
        long dx = scale.x * (pt2.x - pt1.x) / 1000;
        long dy = scale.y * (pt2.y - pt1.y) / 1000;
        // The y difference goes first and the x difference second.
        return angleOf ( (int) dy, (int) dx);
    }

    /** Scaled bearing from origin. */
    public static int scaledBearing (Point p1, Point p2, Point scale, int bearing) {
        return bearingDifference (scaledAngle (p1, p2, scale), bearing);
    }

    /** Square of distance between points. */
  public static long squaredDistance (Point pt1, Point pt2) {
    // Don't use a root function if comparing distances.
    long dx = pt2.x - pt1.x;
    long dy = pt2.y - pt1.y;
    // Each square is a long, so the sum overflows once a difference passes about 3.03 billion.
    return dx * dx + dy * dy;
  }

    /** Find distance between points in the scaled space. */
    public static long distance (Point pt1, Point pt2, Point scale) {
        return sqrt (squaredScaledDistance (pt1, pt2, scale));
    }

    /** Square of scaled distance between points. */
    public static long squaredScaledDistance (Point pt1, Point pt2, Point scale) {
        // Don't use root functions if comparing distances.
        long dx = scale.x * (pt2.x - pt1.x) / 1000;
        long dy = scale.y * (pt2.y - pt1.y) / 1000;
        return dx * dx + dy * dy;
    }

    /** Cosine is a sine + ninety degrees. */
    public static int scaledCosine (int angle, int scale, boolean accurate) {
        // accurate is passed on as the divide flag, so true divides by the cosine instead of
        // multiplying by it.
        return scaledSine (angle + 9000, scale, accurate);
    }

    /** Projects a point onto the segment between pt1 and pt2.
     *
     * @return true if the projection lies within the segment, false if the
     * nearest end of the segment was stored instead.
     */
    public static boolean projectOntoSegment (Point p, Point pt1, Point pt2,
            Point intersection) {
        // Vertical and horizontal segments are solved directly because the general case divides by
        // both jota and kota. The first else pairs with the inner if, the second with the outer
        // one.
        if (pt1.x == pt2.x || pt1.y == pt2.y)
            if (pt1.x == pt2.x) {
                intersection.x = pt1.x;
                intersection.y = p.y;
            } else {
                intersection.x = p.x;
                intersection.y = pt1.y;
            }

        else {
            long jota = pt2.y - pt1.y;
            long kota = pt2.x - pt1.x;
            // lamda is the line's y intercept and mu that of the perpendicular through p. Both
            // truncate, so the projection is approximate. For example, pt1 (0,0), pt2 (4,4) and p
            // (4,0) give lamda 0, mu 4 and intersection (2,2).
            long lamda = pt2.y - jota * pt2.x / kota;
            long mu = p.y + kota * p.x / jota;

            // Intersection of the segment's line with its perpendicular through p.
            intersection.x = jota * kota * (mu - lamda) / (jota * jota + kota * kota);
            intersection.y = (jota * jota * mu + kota * kota * lamda) /
                    (jota * jota + kota * kota);
        }

        boolean result;

        // The projection lies on the line, so leaving the bounding box means it fell past an end.
        if (intersection.x < Math.min (pt1.x, pt2.x) ||
                intersection.x > Math.max (pt1.x, pt2.x) ||
                intersection.y < Math.min (pt1.y, pt2.y) ||
                intersection.y > Math.max (pt1.y, pt2.y)) {
            // Find the closest end of the segment.
            long from1 = p.x - pt1.x;
            long from2 = p.y - pt1.y;
            long squared1 = from1 * from1 + from2 * from2;
            long to1 = p.x - pt2.x;
            long to2 = p.y - pt2.y;
            long squared2 = to1 * to1 + to2 * to2;

            // On a tie pt2 is chosen.
            if (squared1 < squared2) {
                intersection.x = pt1.x;
                intersection.y = pt1.y;
            } else {
                intersection.x = pt2.x;
                intersection.y = pt2.y;
            }

            result = false;

        } else result = true;
        return result;
}


    /** Multiplies j by the sine of angle i (in hundredths of a degree),
     * or divides j by it when scale is true.
     */
    public static int scaledSine (int i, int j, boolean scale) {
        while (i < 0) i += 36000;
        while (i >= 36000) i -= 36000;

        int n, m;
        if (i < 9000) {
            // i / 100 is at most 89, so the next entry is at most index 90, the table's last.
            n = sines [i / 100];
            m = sines [i / 100 + 1];
        } else if (i < 18000) {
            // Mirrored around ninety degrees.
            n = sines [ (18000 - i - 1) / 100 + 1];
            m = sines [ (18000 - i - 1) / 100];
        } else if (i < 27000) {
            n = sines [ (i - 18000) / 100];
            m = sines [ (i - 18000) / 100 + 1];
        } else {
            n = sines [ (36000 - i - 1) / 100 + 1];
            m = sines [ (36000 - i - 1) / 100];
        }

        // Interpolate the value.
        int d = n + i % 100 * (m - n) / 100;

        int p;
        if (scale) {
      // At exactly 0 or 180 degrees d is 0 and this division throws ArithmeticException. In both
      // branches the product fits an int only while |j| is at most 2147. Adding half the divisor
      // rounds non-negative results to nearest.
      p = (j * 1000000 + d / 2) / d;
    } else {
      p = (j * d + 500000) / 1000000;
    }

    // The table holds magnitudes only, and the sign is applied after rounding.
    if (i >= 18000) p = -p;

        return p;
    }

    /** Square root of a long integer. */
    public static long sqrt (long m) {
        FixedDecimal r = FixedDecimal.fromLong (m);
        r.sqrt ();
        return r.toLong ();
    }

}
