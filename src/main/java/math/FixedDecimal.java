/*
 * Does decimal arithmetic without floating point. Each value is mantissa times 10 to the exponent,
 * held in two longs, and both parts at Long.MAX_VALUE mark NaN. Operations mutate this in place.
 * add, multiply and divide align exponents and give up low digits when a long would overflow. The
 * static block builds the shared constants through a factory instance. sine, cosine, sqrt, atan,
 * asin, acos and atan2 combine the basic operations with those constants, and a NaN operand turns
 * most results into NaN.
 */
package math;

public class FixedDecimal {
	/**
	 * The value is mantissa times 10^exponent, and setValue stores any zero mantissa with exponent
	 * 0.
	 */
	public long exponent = 0;	
	public long mantissa = 0;
	public static final FixedDecimal SQRT_3;
	public static final FixedDecimal ZERO;
	public static final FixedDecimal ONE;
	public static final FixedDecimal MINUS_ONE;
	public static final FixedDecimal PI;
	public static final FixedDecimal MICRO_DEG_SCALE;
	public static final FixedDecimal HALF_PI;
	public static final FixedDecimal PI_OVER_4;
	public static final FixedDecimal PI_OVER_6;
	public static final FixedDecimal PI_OVER_12;
	public static final FixedDecimal TWO_PI;
	public static final FixedDecimal FOUR_PI;
	public static final FixedDecimal NEG_HALF_PI;
	public static final FixedDecimal NEG_PI;
	public static final FixedDecimal MICRO_DEG_TO_RAD;
	public static final FixedDecimal RAD_TO_MICRO_DEG;
	public static final FixedDecimal ARC_UNIT;
	public static final FixedDecimal CENTIDEG_TO_RAD;
	private static boolean FLOAT_MODE = false;

	private static final FixedDecimal NAN;

	/**
	 * Instance whose make methods build every FixedDecimal that the static helpers return; it must
	 * be set before any constant is created.
	 */
	private static FixedDecimal factory;

	private static final FixedDecimal COEF_A;
	private static final FixedDecimal COEF_V;
	private static final FixedDecimal COEF_W;
	private static final FixedDecimal COEF_X;
	private static final FixedDecimal FACT_2;
	private static final FixedDecimal FACT_4;
	private static final FixedDecimal FACT_6;
	private static final FixedDecimal FACT_8;
	private static final FixedDecimal FACT_10;
	private static final FixedDecimal FACT_3; // 3!
	private static final FixedDecimal FACT_5;
	private static final FixedDecimal FACT_7;
	private static final FixedDecimal FACT_9;
	private static final FixedDecimal FACT_11;
	private static final FixedDecimal TWO;
	private static final FixedDecimal FOUR;
	private static final FixedDecimal SIXTEEN;
	private static final FixedDecimal LOWER_BOUND;
	private static final FixedDecimal UPPER_BOUND;
	private static final FixedDecimal SMALL_LOWER;
	private static final FixedDecimal SMALL_UPPER;

	static {
		String s;
		// The flag read from the platform property is overridden below, so the factory ends up a
		// plain FixedDecimal.
		if((s = System.getProperty("microedition.configuration")) != null) {
			FLOAT_MODE = s.indexOf("1.0") < 0 || s.indexOf("1.1") >= 0;
		}
		System.out.println("HAS_CDLC_FLOAT="+FLOAT_MODE);

		// Floating-point mode is always switched off.
		FLOAT_MODE = false;

		factory = (FixedDecimal)(FLOAT_MODE ? newFloatImpl() : newDecimal());
		
		// Math constants
		NAN	= newMax();
		SQRT_3 = fromParts(1732050807568877294L, -18L);
		ZERO = newZero();
		ONE = fromLong(1L);
		MINUS_ONE = fromLong(-1L);
		fromParts(271828182845904512L, -17L);
		fromParts(2302585092994045684L, -18L);
		PI = fromParts(3141592653589793238L, -18L);
		MICRO_DEG_SCALE = fromLong(18000000L);
		
		// These start at zero and are filled only after NAN, ZERO, ONE and PI exist, because
		// multiply and divide read those through isNaN and sameAs.
		HALF_PI = newZero();
		PI_OVER_4  = newZero();
		PI_OVER_6  = newZero();
		PI_OVER_12 = newZero();
		TWO_PI = newZero();
		FOUR_PI = newZero();
		NEG_HALF_PI = newZero();
		NEG_PI = newZero();
		MICRO_DEG_TO_RAD = newZero();
		RAD_TO_MICRO_DEG = newZero();
		
		HALF_PI.setQuotient(PI, fromLong(2L));
		PI_OVER_4.setQuotient(PI, fromLong(4L));
		PI_OVER_6.setQuotient(PI, fromLong(6L));
		PI_OVER_12.setQuotient(PI, fromLong(12L));
		TWO_PI.setProduct(PI, fromLong(2L));
		FOUR_PI.setProduct(PI, fromLong(4L));
		NEG_HALF_PI.setQuotient(PI, fromLong(2L));
		NEG_HALF_PI.negate();
		NEG_PI.set(PI);
		NEG_PI.negate();
		// PI / 18000000 gives radians per unit when 180 degrees are 18000000 units, that is 100000
		// units per degree; RAD_TO_MICRO_DEG is its inverse.
		MICRO_DEG_TO_RAD.set(PI);
		MICRO_DEG_TO_RAD.divide(MICRO_DEG_SCALE);
		RAD_TO_MICRO_DEG.set(MICRO_DEG_SCALE);
		RAD_TO_MICRO_DEG.divide(PI);

		// ARC_UNIT and CENTIDEG_TO_RAD use the same relation with 18000 units per PI radians.
		ARC_UNIT = fromLong(18000L);
		ARC_UNIT.divide(PI);
		CENTIDEG_TO_RAD = copyOf(PI);
		CENTIDEG_TO_RAD.divide(fromLong(18000L));
		
		TWO = fromLong(2L);
		FOUR = fromLong(4L);
		SIXTEEN = fromLong(16L);
	
		FACT_2 = fromLong(2L);
		FACT_4 = fromLong(24L);
		FACT_6 = fromLong(720L);
		FACT_8 = fromLong(40320L);
		FACT_10 = fromLong(3628800L);
		FACT_3 = fromLong(6L);
		FACT_5 = fromLong(120L);
		FACT_7 = fromLong(5040L);
		FACT_9 = fromLong(362880L);
		FACT_11 = fromLong(39916800L);
		// Snap bounds for sine and cosine: plus or minus 0.99999999 and plus or minus 0.00000005.
		LOWER_BOUND = fromParts(-99999999L, -8L);
		UPPER_BOUND = fromParts(99999999L, -8L);
		SMALL_LOWER = fromParts(-5L, -8L);
		SMALL_UPPER = fromParts(5L, -8L);
		// Coefficients of the rational atan step: 1.4087812, 0.55913709, 0.60310579 and
		// 0.05160454.
		COEF_A = fromParts(14087812L, -7L);
		COEF_V = fromParts(55913709L, -8L);
		COEF_W = fromParts(60310579L, -8L);
		COEF_X = fromParts(5160454L, -8L);
	}
	
	FixedDecimal(FixedDecimal arg) {
		exponent = 0L;
		set(arg);
	}
	
	FixedDecimal(long arg, long arg1)
	{
		exponent = 0L;
		setValue(arg, arg1);
	}
	
	FixedDecimal(long arg) {
		exponent = 0L;
		setLong(arg);
	}
	
	FixedDecimal() {
		exponent = 0L;
	}
	
	/**
	 * Uses acos(a) = π/2 − asin(a). A NaN from asin, including for inputs beyond ±1, is returned
	 * unchanged.
	 */
	public final void acos(FixedDecimal a) {
		asin(a);
		if(isNaN()) return;
		
		negate();
		add(HALF_PI);
	}
	
	public void add(FixedDecimal a) {
		if(isNaN() || a.isNaN()) {
			
			set(NAN);
			return;
		}
		
		if(a.sameAs(ZERO)) return;
		
		long exp1 = exponent;
		long exp2 = a.exponent;
		
		long man1 = mantissa;
		long man2 = a.mantissa;
		
		// Multiplies the mantissa with the larger exponent by 10 until the exponents meet. Once
		// that mantissa reaches Long.MAX_VALUE / 100, the other is divided by 10 instead and loses
		// its last digit. Example: 1.5 (15, −1) plus 2 (2, 0) turns 2 into (20, −1), giving (35,
		// −1).
		while(exp1 != exp2) {
			if(exp1 > exp2) {
				if(Math.abs(man1) >= 92233720368547758L) {
					man2 /= 10L;
					exp2++;
				} else {
					man1 *= 10L;
					exp1--;
				}
			} else if(exp1 < exp2) {
				if(Math.abs(man2) >= 92233720368547758L) {
					man1 /= 10L;
					exp1++;
				} else {
					man2 *= 10L;
					exp2--;
				}				
			}
		}
		
		// If the sum would overflow, both mantissas drop one digit and the exponent rises once; a
		// sum that still overflows becomes NaN.
		if((man1 > 0L && man2 > Long.MAX_VALUE - man1) || 
		  (man1 < 0L && man2 < Long.MIN_VALUE - man1)) {
			man1 /= 10L;
			exp1++;
			man2 /= 10L;				
		}
		
		if(man1 > 0L && man2 > Long.MAX_VALUE - man1) {
			set(NAN);
			return;
		}
	
		if(man1 < 0L && man2 < Long.MIN_VALUE - man1) {
			set(NAN);
			return;
		}
		
		// Trailing zeros are not stripped, so 1 can end up as (10, −1), which sameAs treats as
		// different from ONE.
		setValue(man1 + man2, exp1);
	}

	/**
	 * asin(a) = atan(a / sqrt(1 - a^2)), with atan doing the arctangent. Inputs outside
	 * -1..1 give NaN. a is copied before this is overwritten, so a may be this.
	 */
	public final void asin(FixedDecimal a) {
		FixedDecimal temp1 = newZero();
		FixedDecimal temp2 = newZero();
		
		if(a.isNaN()) {
			set(NAN);
			return;
		}

		temp1.set(a);
		if(a.lessThan(MINUS_ONE) || temp1.greaterThan(ONE)) {
			set(NAN);
			return;
		} 
		
		// ±1 are answered directly because sqrt(1 − a²) would be zero there and the division below
		// would give NaN.
		if(temp1.sameAs(ONE)) {
			set(HALF_PI);
			return;
		}
		
		if(temp1.sameAs(MINUS_ONE)) {
			set(NEG_HALF_PI);
			return;
		}				
		
		set(temp1);
		// this becomes sqrt(1 − a²), and then temp2 becomes a divided by it.
		multiply(temp1);
		negate();
		add(ONE);
		sqrt();

		
		temp2.set(temp1);
		temp2.divide(this);

		atan(temp2);
	}
	
	public final void atan(FixedDecimal a) {
		// reduced records a negative input. atan is odd, so the sign is dropped here and restored
		// at the end.
		int reduced = 0;
		int flippedOneOverX = 0;
		int y = 0;

		FixedDecimal temp1 = newZero();
		FixedDecimal temp2 = newZero();
		FixedDecimal temp3 = newZero();
		
		if(a.isNaN()) {
			set(NAN);
			return;
		}
		
		temp1.set(a);

		if(temp1.lessThan(ZERO)) {
			temp1.negate();
			reduced = 1;
		}

		// For x > 1 the code uses atan(x) = π/2 − atan(1/x), so the loop below only sees values up
		// to 1.
		if(temp1.greaterThan(ONE)) {
			temp3.set(ONE);
			temp3.divide(temp1);
			temp1.set(temp3);
			flippedOneOverX = 1;
		} 

		// Reduce the argument below pi/12, counting the pi/6 steps taken.
		while(temp1.greaterThan(PI_OVER_12)) {
			// Each pass applies atan(x) = π/6 + atan((√3·x − 1)/(x + √3)), with this as scratch
			// for 1/(x + √3). Example: x = 1 takes two passes, 1 to 0.268 to −0.268, and π/3 +
			// atan(−0.268) = π/4.
			y++;

			set(temp1);
			add(SQRT_3);

			temp3.set(ONE);
			temp3.divide(this);

			set(temp3);
			temp1.multiply(SQRT_3);
			temp1.subtract(ONE);
			temp1.multiply(this);
		}
			
		// Rational approximation on the reduced argument.
		temp2.set(temp1);
		// With the reduced argument x, this becomes x·(W − X·x² + V/(x² + A)), using the COEF_
		// constants.
		temp2.multiply(temp1);
		temp3.set(temp2);
		temp3.add(COEF_A);
		set(COEF_V);
		divide(temp3);
		add(COEF_W);
		temp2.multiply(COEF_X);
		subtract(temp2);
		multiply(temp1);

		while(y > 0) {
			add(PI_OVER_6);
			y -= 1;
		}			

		if(flippedOneOverX != 0) {
			negate();
			add(HALF_PI);
		}

		if(reduced != 0) {
			negate();
		}
	}
	
	/**
	 * Picks the quadrant from the signs. x > 0 gives atan(y/x). For x < 0, y < 0 gives atan(y/x) −
	 * π, and y ≥ 0 gives π − atan(−y/x). x = 0 gives ±π/2 by the sign of y, or 0 when y is also
	 * zero.
	 */
	public final void atan2(FixedDecimal y, FixedDecimal x) {
		FixedDecimal temp = newZero();

		if(x.isNaN()) {
			set(NAN);
			return;
		}

		if(x.sameAs(ZERO) && y.sameAs(ZERO)) {
			set(ZERO);
			return;
		}
		
		if(x.greaterThan(ZERO)) {
			temp.setQuotient(y, x);
			atan(temp);
			return;
		}
		
		if(x.lessThan(ZERO)) {
		  if(y.lessThan(ZERO)) {
			  temp.setQuotient(y, x);
			  atan(temp);
			  subtract(PI);
			  return;
		  } else {
			  temp.setQuotient(y, x);
			  temp.negate();
			  atan(temp);
			  negate();
			  add(PI);
			  return;
		  }
		}
		

		boolean below = y.lessThan(ZERO);
		set(HALF_PI);
	  if(below) {
	    negate();
	  }
	}

	/**
	 * b is read after this has been set to a, so passing this as b multiplies a by itself.
	 */
	public final void setProduct(FixedDecimal a, FixedDecimal b) {
		set(a);
		multiply(b);
	}
	
	/**
	 * b is read after this has been set to a, so passing this as b divides a by itself.
	 */
	public final void setQuotient(FixedDecimal a, FixedDecimal b) {
		set(a);
		divide(b);
	}
	
	public void cosine(FixedDecimal arg)
	{
		FixedDecimal temp = new FixedDecimal();
		FixedDecimal temp5 = new FixedDecimal();
		FixedDecimal temp6 = new FixedDecimal();
		FixedDecimal temp7 = new FixedDecimal();
		FixedDecimal temp8 = new FixedDecimal();
		FixedDecimal temp9 = new FixedDecimal();
		FixedDecimal temp1 = new FixedDecimal(); 
		FixedDecimal temp2 = new FixedDecimal(); 
		FixedDecimal temp3 = new FixedDecimal(); 
		FixedDecimal temp4 = new FixedDecimal(); 
		FixedDecimal temp10 = new FixedDecimal();
		
		if(arg.isNaN()) {
			set(NAN);
			return;
		}

		temp.set(arg);
			
		// Bring the argument into the range -pi..pi.
		while(temp.greaterThan(PI)) {
			temp.subtract(TWO_PI);
		}
		
		while(temp.lessThan(NEG_PI)) {
			temp.add(TWO_PI);
		}

		// Builds the even powers x² to x¹⁰ and divides each by its factorial for 1 − x²/2! + x⁴/4!
		// − … − x¹⁰/10!. At x = π the first dropped term, x¹²/12!, is about 0.0019.
		temp1.setProduct(temp, temp);
		temp9.setQuotient(temp1, FACT_2);
		
		temp2.setProduct(temp1, temp1);
		temp8.setQuotient(temp2, FACT_4);
		
		temp3.setProduct(temp1, temp2);
		temp7.setQuotient(temp3, FACT_6);

		temp4.setProduct(temp1, temp3);
		temp6.setQuotient(temp4, FACT_8);
		
		temp10.setProduct(temp1, temp4);
		temp5.setQuotient(temp10, FACT_10);
		
		set(ONE);
		subtract(temp9);
		add(temp8);
		subtract(temp7);
		add(temp6);
		subtract(temp5);

		// Snap results within rounding error of -1, 1 or 0.
		if(lessThan(LOWER_BOUND)) {
			set(MINUS_ONE);
		} else if(greaterThan(UPPER_BOUND)) {
			set(ONE);
		} else if(greaterThan(SMALL_LOWER) && lessThan(SMALL_UPPER)) {
			set(ZERO);
		}
	}

	/**
	 * All static creation goes through factory, so its make methods decide the concrete type of
	 * every constant.
	 */
	public static FixedDecimal copyOf(FixedDecimal a) {
		return factory.makeCopy(a);
	}

	public static FixedDecimal fromParts(long mantissa, long exponent) {
		return factory.makeFromParts(mantissa, exponent);
	}

	public static FixedDecimal fromLong(long value) {
		return factory.makeFromLong(value);
	}

	public static FixedDecimal newZero() {
		return factory.makeZero();
	}

	public static FixedDecimal newMax() {
		return factory.makeMax();
	}

	public static Object newFloatImpl() {
		return new DoubleNumber();
	}

	public static Object newDecimal() {
		return new FixedDecimal();
	}

	// Instance factories, reached through the static factory instance.
	FixedDecimal makeCopy(FixedDecimal a) {
		return new FixedDecimal(a);
	}

	FixedDecimal makeFromParts(long mantissa, long exponent) {
		return new FixedDecimal(mantissa, exponent);
	}

	FixedDecimal makeFromLong(long value) {
		return new FixedDecimal(value);
	}

	FixedDecimal makeZero() {
		return new FixedDecimal();
	}

	// Both parts at Long.MAX_VALUE mark the NaN value.
	FixedDecimal makeMax() {
		return new FixedDecimal(Long.MAX_VALUE, Long.MAX_VALUE);
	}

	public void sine(FixedDecimal arg)
	{
		FixedDecimal temp1 = new FixedDecimal();
		FixedDecimal temp2 = new FixedDecimal();
		FixedDecimal temp3 = new FixedDecimal();
		FixedDecimal temp4 = new FixedDecimal();
		FixedDecimal temp5 = new FixedDecimal();
		FixedDecimal temp6 = new FixedDecimal();
		FixedDecimal temp7 = new FixedDecimal();
		FixedDecimal temp8 = new FixedDecimal();
		FixedDecimal temp9 = new FixedDecimal();
		FixedDecimal temp10 = new FixedDecimal();
		FixedDecimal temp11 = new FixedDecimal();
		FixedDecimal temp12 = new FixedDecimal();

		if(arg.isNaN()) {
			set(NAN);
			return;
		}
		
		temp1.set(arg);	

		// Bring the argument into the range -pi..pi.
		while(temp1.greaterThan(PI)) {
			temp1.subtract(TWO_PI);
		}
		while(temp1.lessThan(NEG_PI)) {
			temp1.add(TWO_PI);
		}
		
		// Odd powers x³ to x¹¹ over their factorials give x − x³/3! + x⁵/5! − … − x¹¹/11!. At x =
		// π the first dropped term, x¹³/13!, is about 0.00047.
		temp2.setProduct(temp1, temp1);
		temp3.setProduct(temp2, temp1);
		temp10.setQuotient(temp3, FACT_3);
		
		temp4.setProduct(temp2, temp3);
		temp11.setQuotient(temp4, FACT_5);

		temp5.setProduct(temp2, temp4);
		temp12.setQuotient(temp5, FACT_7);

		temp6.setProduct(temp2, temp5);
		temp9.setQuotient(temp6, FACT_9);

		temp7.setProduct(temp2, temp6);
		temp8.setQuotient(temp7, FACT_11);

		set(temp1);
		subtract(temp10);
		add(temp11);
		subtract(temp12);
		add(temp9);
		subtract(temp8);

		// Snap results within rounding error of -1, 1 or 0.
		if(lessThan(LOWER_BOUND)) {
			set(MINUS_ONE);
		} else if(greaterThan(UPPER_BOUND)) {
			set(ONE);
		} else if(greaterThan(SMALL_LOWER) && lessThan(SMALL_UPPER)) {
			set(ZERO);
		}
	}
	
	/**
	 * A zero mantissa resets the exponent to 0, so zeros stored here share one form that sameAs
	 * and toString expect.
	 */
	public void setValue(long mantissa1, long exponent2)
	{
		mantissa = mantissa1;
		exponent = exponent2;
		if(mantissa == 0L) {
			exponent = 0L;
		}
	}
	
	public void setLong(long mantissa1) {
		mantissa = mantissa1;
		exponent = 0L;
	}
	
	public void divide(FixedDecimal other) {
		if(isNaN() || other.isNaN()) {
			set(NAN);
			return;
		}
		
		// Only the exact form (1, 0) counts as ONE here, since sameAs compares the raw parts.
		if(other.sameAs(ONE)) {
			return;
		}
		
		long i1 = mantissa;
		long i2 = other.mantissa;

		long exp1 = exponent;
		long exp2 = other.exponent;

		// Division by zero yields NaN rather than throwing.
		if(i2 == 0L) {
			set(NAN);
			return;
		}
		if(i1 == 0L) {
			set(ZERO);
			return;
		}
		
		// Long division, one decimal digit per step.
		long tmp1 = 0L;
		long rslt = 0L;
		while(true) {
			// Each pass adds the next quotient digit and shifts the remainder up one place, or
			// shrinks the divisor when the remainder is too large to shift. It stops on a zero
			// remainder or when one more digit would overflow. Example: 1 / 4 yields digits 0, 2
			// and 5 while exp1 falls to −2, giving (25, −2) = 0.25.
			rslt = tmp1 + i1 / i2;
			i1 %= i2;
			if(i1 == 0L || Math.abs(rslt) > Long.MAX_VALUE/10L) {
				break;
			}
			if(Math.abs(i1) > Long.MAX_VALUE/10L) {
				i2 /= 10L;
				exp2++;
			} else {
				i1 *= 10L;
				exp1--;
			}
			tmp1 = rslt * 10L;
		}
		
		// Trailing zeros go into the exponent, so 100 / 5 gives (20, 0) and is stored as (2, 1).
		setValue(rslt, exp1 - exp2);
		stripZeros();
	}

	/**
	 * Aligns exponents the same way add does and then compares mantissas. Digits dropped during
	 * alignment are ignored, so values that differ only there count as equal. An exponent gap over
	 * 20 is unequal at once.
	 */
	public boolean approxEquals(FixedDecimal other) {
		long man0 = mantissa;
		long man1 = other.mantissa;
		long exp0 = exponent;
		long exp1 = other.exponent;
		
		if(isNaN() || other.isNaN()) {
			return false;
		}
		
		if(man0 == 0L && man1 == 0L) return true;
		if(man0 == man1 && exp0 == exp1) return true;

		long exponentGap = exp0 - exp1;
		if(exponentGap < -20L || exponentGap > 20L) return false;

		while(exp0 != exp1) {
			if(exp0 > exp1) {
				if(Math.abs(man0) >= 92233720368547758L) {
					man1 /= 10L;
					exp1++;
				} else {
					man0 *= 10L;
					exp0--;
				}
			} else if(exp0 < exp1) {
				if(Math.abs(man1) >= 92233720368547758L) {
					man0 /= 10L;
					exp0++;
				} else {
					man1 *= 10L;
					exp1--;
				}				
			}
		}

		if(man0 != man1) return false;
		return true;
	}
	
	/**
	 * Compares raw parts without alignment: any two zeros match, but (10, −1) and (1, 0) do not.
	 */
	public boolean sameAs(FixedDecimal other) {
		if(mantissa == 0L && other.mantissa == 0L) return true;
		if(mantissa == other.mantissa && exponent == other.exponent) return true;
		return false;
	}
	
	public boolean isNaN() {
		if(mantissa == NAN.mantissa && exponent == NAN.exponent) return true;
		return false;
	}
	
	/**
	 * Aligns exponents like add before comparing; a NaN on either side makes both greaterThan and
	 * lessThan return false.
	 */
	public boolean greaterThan(FixedDecimal other) {
		long exp1 = exponent;
		long exp2 = other.exponent;
		
		long man1 = mantissa;
		long man2 = other.mantissa;

		if(isNaN() || other.isNaN()) {
			return false;
		}
		
		while(exp1 != exp2) {
			if(exp1 > exp2) {
				if(Math.abs(man1) >= 92233720368547758L) {
					man2 /= 10L;
					exp2++;
				} else {
					man1 *= 10L;
					exp1--;
				}
			} else if(exp1 < exp2) {
				if(Math.abs(man2) >= 92233720368547758L) {
					man1 /= 10L;
					exp1++;
				} else {
					man2 *= 10L;
					exp2--;
				}				
			}
		}

		if(man1 > man2) return true;

		return false;
	}
	
	public boolean lessThan(FixedDecimal other) {
		long exp1 = exponent;
		long exp2 = other.exponent;
		
		long man1 = mantissa;
		long man2 = other.mantissa;
		if(isNaN() || other.isNaN()) {
			return false;
		}
		
		while(exp1 != exp2) {
			if(exp1 > exp2) {
				if(Math.abs(man1) >= 92233720368547758L) {
					man2 /= 10L;
					exp2++;
				} else {
					man1 *= 10L;
					exp1--;
				}
			} else if(exp1 < exp2) {
				if(Math.abs(man2) >= 92233720368547758L) {
					man1 /= 10L;
					exp1++;
				} else {
					man2 *= 10L;
					exp2--;
				}				
			}
		}
		
		if(man1 < man2) return true;
		
		return false;
	}
	
	public void multiply(FixedDecimal other) {
		if(other.isNaN() || isNaN()) {
			set(NAN);
			return;
		}
		
		if(other.sameAs(ZERO) || sameAs(ZERO)) {
			set(ZERO);
			return;
		}
		
		if(other.sameAs(ONE)) {
			return;
		}
		
		long man1 = mantissa;
		long man2 = other.mantissa;
		long exp1 = exponent;
		long exp2 = other.exponent;

		// Signs are removed first so the fit test Long.MAX_VALUE / man works on positive values,
		// and they are restored before the product. Example: 5×10^9 times 4×10^9 shrinks the first
		// to 5×10^8 with exponent 1, then the product 2×10^18 fits, giving 2×10^19.
		boolean neg1 = man1 < 0;
		if(neg1) {
			man1 = -man1;
		}

		boolean neg2 = man2 < 0;
		if(neg2) {
			man2 = -man2;
		}
		
		do {
			if(man2 > man1) { // scale down the larger mantissa until the product fits in a long
				if(Long.MAX_VALUE/man1 < man2) {
					man2 /= 10L;
					exp2++;
				} else {
					break;
				}
			} else {
				if(Long.MAX_VALUE/man2 < man1) {
					man1 /= 10L;
					exp1++;
				} else {
					break;
				}				
			}
		} while(true);

		if(neg1) man1 = -man1;
		if(neg2) man2 = -man2;

		setValue(man2 * man1, exp1 + exp2);
	}
	
	/**
	 * NaN is left as is, because negating its mantissa would turn it into an ordinary value.
	 */
	public void negate()
	{
		if(isNaN()) {
			return;
		}
		
		setValue(-mantissa, exponent);
	}
	
	/**
	 * Moves trailing decimal zeros into the exponent, so (2500, −4) becomes (25, −2). Zero is
	 * skipped because its mantissa would never stop the loop.
	 */
	private void stripZeros() {
		if(isNaN()) return;
		if(mantissa == 0L) return;
		
		while ((mantissa % 10L) == 0L) {
			mantissa /= 10L;
			exponent++;
		}
	}
	
	public void set(FixedDecimal arg) {
		mantissa = arg.mantissa;
		exponent = arg.exponent;
	}

	public void sqrt()
	{
		int flip = 0;
		FixedDecimal temp1 = new FixedDecimal();
		FixedDecimal temp = new FixedDecimal();
		
		if(isNaN()) {
			return;
		}
		
		if(lessThan(ZERO)) {
			set(NAN);
			return;
		}
		
		if(sameAs(ZERO)) {
			set(ZERO);
			return;
		}
		
		if(sameAs(ONE)) {
			set(ONE);
			return;
		}
		
		// For values below 1 it takes the root of 1/x and inverts the result at the end.
		if(lessThan(ONE)) {
			temp.set(ONE);
			temp.divide(this);
			flip = 1;
		} else {
			temp.set(this);
		}

		// Halving the exponent with truncation leaves temp an exponent of −1, 0 or 1, and the half
		// is added back to the result later. Example: 400 stored as (4, 2) gives exp1 1 and temp
		// 4; the iteration returns 2, and the exponent step makes it 20.
		long exp1 = temp.exponent / 2L;

		temp.exponent -= (2L * exp1);
		
		int adj = 0;
		// Each division by 16 is undone by one multiply by 4 afterwards, since √16 = 4. This keeps
		// temp at most 16 for the five Newton steps s = (s + temp/s)/2 that start from 2.
		while(temp.greaterThan(SIXTEEN)) {
			temp.divide(SIXTEEN);
			adj++;
		}
		
		// Newton iterations starting from 2.
		set(TWO);

		for(int i = 5; i > 0; i--) {
			temp1.set(temp);
			temp1.divide(this);
			add(temp1);
			divide(TWO);
		}
		
		while(adj-- > 0) {
			multiply(FOUR);
		}
		
		exponent += exp1;
		
		if(flip != 0) {
			temp.set(ONE);
			temp.divide(this);
			set(temp);
		}
	}

	public void subtract(FixedDecimal other)
	{
		if(other.sameAs(ZERO)) {
			return;
		}
		
		// other is copied before negation, so the caller's object is not changed and
		// subtract(this) still gives zero.
		other = new FixedDecimal(other);
		other.negate();
		add(other);
	}
	
	/**
	 * Shifts the mantissa by the exponent, and negative exponents drop digits toward zero, so
	 * (−25, −1) gives −2. NaN gives 0.
	 */
	public long toLong() {
		if(isNaN()) {
			return 0L;
		}
		
		long e = exponent;
		long tmp = mantissa;
		
		while(e != 0L) {
			if(e < 0L) {
				tmp /= 10L;
				e++;
			} else {
				tmp *= 10L;
				e--;
			}
		}
		
		return tmp;
	}

	public String toString() {
		if(isNaN()) {
			return "NaN";
		}
			
		// This rewrites the stored form of this object, not only the printed text.
		stripZeros();
		
		String num = Long.toString(this.mantissa);
		int size = num.length();
		boolean neg = false;
		if(this.mantissa < 0L) {
			neg = true;
			num = num.substring(1, size);
			size -= 1;
		}
		
		StringBuffer strBuf = new StringBuffer();
		
		// Negative exponents print as fixed point with leading zeros, so (25, −2) gives 0.25 and
		// (125, −1) gives 12.5. Otherwise more than six digits in total switch to exponent
		// notation, so (1234567, 0) gives 1.234567E6. Shorter values are padded with zeros, so (5,
		// 3) gives 5000.
		if(exponent < 0L) {
			int e = (int)Math.abs(exponent);
			if(e >= size) {
				strBuf.append(num);
				for(int i = 0; i < e-size; i++) {
					strBuf.insert(0, "0");	
				}
				strBuf.insert(0, "0.");
			} else {				
				strBuf.append(num.substring(0, size-e));
				strBuf.append(".");
				strBuf.append(num.substring(size - e));
			}
		} else {
			if(size + exponent > 6L) {
				char c = num.charAt(0);
				strBuf.append(c);
				if(num.length() > 1) {
					strBuf.append(".");
					strBuf.append(num.substring(1));
				} else {
					strBuf.append(".0");
				}
				strBuf.append("E"+(size-1+exponent));
			} else {				
				strBuf.append(num);
				for(int i = 0; i < exponent ; i++) {
					strBuf.append("0");
				}
			}
		}
		
		String ret = strBuf.toString();
		if(neg) {
			ret = "-"+ret;
		}
		return ret;
	}

}
