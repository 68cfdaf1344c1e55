/*
 * Holds one double and implements the FixedDecimal operations on it: arithmetic and trigonometry
 * change the receiver in place, comparisons read both values, and the factory methods build new
 * instances through the private constructors. Each operation that takes another FixedDecimal casts
 * it to DoubleNumber, so mixing in another subclass throws ClassCastException.
 */
package math;

/** Wrapper for a scalar double precision decimal value.
 * Implements the FixedDecimal interface but is actually a floating point wrapper. */
public final class DoubleNumber extends FixedDecimal {
    /** Zero-initialize. */
    double value = 0;
    private DoubleNumber (double value) { this.value = value; }
    /**
     * Copies through set, so copyFrom must also be a DoubleNumber.
     */
    private DoubleNumber (FixedDecimal copyFrom) { set (copyFrom); }
    /** Mantissa part, then power-of-ten exponent part. */
    private DoubleNumber (long mantissa, long exponent) { setValue (mantissa, exponent); }
    private DoubleNumber (long value) { setLong (value); }

    DoubleNumber() {}

    public final void add (FixedDecimal base) { value += ((DoubleNumber) base).value; }
    /**
     * Math.cos takes the angle in radians; sine below works the same way.
     */
    public final void cosine (FixedDecimal angle) { value = Math.cos (((DoubleNumber) angle).value); }
    /* Factory methods. */
    final FixedDecimal duplicate (FixedDecimal copyFrom) { return new DoubleNumber (copyFrom); }
    /**
     * Scales the mantissa by powers of ten in setValue, so (125, -2) gives about 1.25.
     */
    final FixedDecimal createScaled (long mantissa, long exponent) { return new DoubleNumber (mantissa, exponent); }
    final FixedDecimal createLong   (long value)                  { return new DoubleNumber (value); }
    final FixedDecimal createZero   ()                            { return new DoubleNumber(); }
    /**
     * The "maximum" is NaN, not the largest finite double, so callers detect it with isNaN rather
     * than by comparison.
     */
    final FixedDecimal createMax    () {
        DoubleNumber m = (DoubleNumber) createZero ();
        m.value = Double.NaN;
        return m;
    }

    /**
     * A zero dividend yields zero. A zero divisor follows IEEE rules and gives infinity
     * or NaN.
     */
    public final void divide (FixedDecimal base) { value = value / ((DoubleNumber) base).value; }
    /** Comparative methods. */
    public final boolean approxEquals (FixedDecimal base) { return value == ((DoubleNumber) base).value; }
    /**
     * Both equality checks use exact ==, so NaN is never equal to anything, itself included, and
     * greaterThan and lessThan are false against NaN.
     */
    public final boolean sameAs (FixedDecimal base)       { return value == ((DoubleNumber) base).value; }
    public final boolean isNaN () { return Double.isNaN (value); }
    public final boolean greaterThan (FixedDecimal base)  { return value >  ((DoubleNumber) base).value; }
    public final boolean lessThan (FixedDecimal base)     { return value <  ((DoubleNumber) base).value; }
    public final void multiply (FixedDecimal base) { value *= ((DoubleNumber) base).value; }
    /**
     * Zero becomes -0.0, which still compares equal to 0.0.
     */
    public final void negate () { value = -1 * value; }
    public final void set (FixedDecimal base) { value = ((DoubleNumber) base).value; }

    /**
     * Scales one power of ten per step, so rounding adds up: (125, -2) goes 125, 12.5, 1.25. An
     * exponent outside ±100000 returns early and leaves the bare mantissa unscaled. Large
     * exponents within that range overflow to infinity or underflow to zero.
     */
    public final void setValue (long mantissa, long exponent) {
        value = mantissa;
        if (exponent < -100000L || exponent > 100000L) return;
        for (; exponent < 0; exponent++) value /= 10;
        for (; exponent > 0; exponent--) value *= 10;
    }

    /**
     * Longs beyond 2^53 lose precision when widened to double.
     */
    public final void setLong (long amount) { value = amount; }
    public final void sine (FixedDecimal angle)  { value = Math.sin (((DoubleNumber) angle).value); }
    public final void sqrt ()                    { value = value < 0.0f ? Double.NaN : Math.sqrt (value); }
    public final void subtract (FixedDecimal base) { value -= ((DoubleNumber) base).value; }
    /**
     * The cast truncates toward zero, maps NaN to 0 and clamps infinities to Long.MAX_VALUE or
     * Long.MIN_VALUE.
     */
    public final long toLong ()                  { return (long) value; }
    public final String toString ()              { return Double.toString (value); }
}
