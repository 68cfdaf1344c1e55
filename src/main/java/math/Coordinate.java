/*
 * Turns a coordinate stored as a signed long into display text, and converts degree, minute and
 * second parts into degrees scaled by 100000. rawValue counts 100000000 units per degree, and its
 * sign gives the hemisphere. computeParts splits it once into cached degree, minute, second and
 * scaled fields. formatAs then picks one of five layouts from the global DataStore.mapStyleIndex.
 * The static packDms and unpackDms yield the same 100000-per-degree scale as scaledTotal.
 */
package math;

import game.DataStore;
import game.TextUtil;

// Represents an latitudinal or longitudinal grid coordinate that may have
// decimal, minute or second components.
public final class Coordinate {
	/**
	 * Labels for the five layouts, listed in the same order as modes 0 to 4 of formatAs.
	 */
	public static final String[] FORMATS = {
			"GGG\u00b0MM\'S.sss\" NWES",
			"GGG\u00b0MM.mmmm\' NWES",
			"GGG.ggggg NWES",
			"GGG.ggggg",
			"GGGggggg (x100000)",
		};
	public long rawValue;
	public int scale = 1;
	public int scaledTotal;
	public int degrees;
	public int minutes;
	public int seconds;
	public int decimalMinutes;
	public boolean isLatitude;
	public char hemisphere;
	public int sign;
	private boolean computed;
	
	// Packs the specified decimal, minute, second, and scaled second component 
	// values and returns combined value 
	public static int packDms(int arg1, int arg2, int arg3, int arg4, char arg5) {
		int multiplier = 100000; //10^5, gives us 5 mantissa numerals.
		int multiplier1 = 60;
		int multiplier2 = 3600;
		int multiplier3 = 360000;
		// Each fraction is rounded up with (a + b - 1) / b, and arg4 is in hundredths of a second,
		// hence 360000. Example: 12, 30, 27, 0 gives 1200000 + 50000 + 750 + 0 = 1250750.
		int value = (multiplier * arg1) +
			(multiplier * arg2 + multiplier1 - 1) / multiplier1 +
			(multiplier * arg3 + multiplier2 - 1) / multiplier2 +
			(multiplier * arg4 + multiplier3 - 1) / multiplier3;
		// Only a positive total is negated, so a value that is already negative keeps its sign.
		if((arg5 == 'S' || arg5 == 'W') && value > 0) {
			value *= -1;
		}
		return value;
	}
	
  // Converts a value packed as DDDMMmmmm (degrees, minutes, ten-thousandths
  // of a minute) to degrees scaled by 100000.
  public static int unpackDms(int aValue, char hemisphere) {
    int multiplier3 = 360000;
    int multiplier2 = 3600;
    int multiplier = 100000;
    int multiplier1 = 60;

    int deg1, sec1, fSec1, min1;
    int tmp;
    // Example: 12304500 gives exponent 12, min1 30, tmp 4500 ten-thousandths of a minute, fSec1
    // 2700 hundredths, sec1 27 and fSec1 0, so the result is 1250750.
    int mantissa = aValue % 1000000;
    int exponent = aValue / 1000000;
    
    tmp = mantissa % 10000;

    min1 = mantissa / 10000;
    fSec1 = 6000 * tmp / 10000;

    sec1 = fSec1 / 100;
    fSec1 = fSec1 % 100;
    deg1 = exponent;
    
    // Each term truncates, unlike the rounding up in packDms, so one minute gives 1666 here but
    // 1667 from packDms.
    int result = deg1 * multiplier + min1 * multiplier / multiplier1 + sec1 * multiplier / multiplier2 +
    	fSec1 * multiplier / multiplier3;
    if((hemisphere == 'S' || hemisphere == 'W') && result > 0) {
    	result *= -1;
    }
    return result;
  }
  
	/**
	 * A scale of 1000 times the base of 100000 in computeParts makes 100000000 raw units per
	 * degree.
	 */
	public Coordinate(long arg, boolean arg1) {
		rawValue = arg;
		this.scale = 1000;
		this.isLatitude = arg1;
	}

	/**
	 * The computed flag makes this run only once, so a later change to rawValue or isLatitude does
	 * not reach the printed text.
	 */
	private void computeParts() {
		if(computed) return;
		
		int base = 100000;
		int scale = this.scale * base;

		if(rawValue < 0L) {
			this.hemisphere = isLatitude ? 'S' : 'W';
		}
		else {
			this.hemisphere = isLatitude ? 'N' : 'E';
		}
		
		// Example: rawValue 1250750000 gives scaledTotal 1250750, degrees 12, decimalMinutes
		// 3045000 (30.45 minutes in 1/100000), minutes 30 and seconds 2700000.
		this.scaledTotal = (int)(rawValue / 1000L);
		
		// Division truncates toward zero, and a negative result is negated below, so all parts
		// stay non-negative while sign and hemisphere carry the direction.
		this.degrees = (int)(rawValue / scale);
		
		if(rawValue < 0L) {
			this.sign = -1;
			this.degrees = -this.degrees;
			this.scaledTotal = -this.scaledTotal;
		} else {
			this.sign = 1;
		}

		// v holds minutes scaled by 100000000. Dividing it by 1000 gives decimalMinutes in
		// 1/100000 minute, and 60 times its leftover gives seconds in 1/100000 second.
		long v = 60L * (Math.abs(rawValue) % scale);
		this.decimalMinutes = (int)(v / 1000L);
		this.minutes = (int)(v / scale);
		this.seconds = (int)((60L * (v % scale)) / 1000L);

		computed = true;
	}
	
	private String formatAs(int mode, boolean fullPrecision) {
		computeParts();
		// Modes 0 to 2 print magnitudes with the hemisphere letter, and mode 3 restores the sign
		// instead. Mode 4 prints the raw long, divided by 1000 to the 1/100000-degree scale unless
		// fullPrecision is set. Any other mode yields ERR.
		switch(mode) {
		case 0: // DDDMMSS.ss
			return 
			TextUtil.formatPadded(degrees, 3)+"\u00b0"+
			TextUtil.formatPadded(minutes, 2)+"\'"+
			TextUtil.formatFixed(seconds, 100000, 2, fullPrecision ? 5 : 3)+"\" "+
			hemisphere;
		case 1: // DDDMM.mmm
			return 
			TextUtil.formatPadded(degrees, 3)+"\u00b0"+
			TextUtil.formatFixed(decimalMinutes, 100000, 2, 4)+"\' "+
			hemisphere;
		case 2: // DDD.dddd
			return TextUtil.formatDecimal(scaledTotal, 100000, 5) + " "+ hemisphere;
		case 3: // DDD.dddd
			return TextUtil.formatDecimal(sign * scaledTotal, 100000, 5);
		case 4:
			if(fullPrecision) {
				return Long.toString(rawValue);
			}
			else {
				return Long.toString(rawValue / 1000L);
			}
		}
		return "ERR";
	}
		
	/**
	 * The layout follows DataStore.mapStyleIndex at call time, so the same Coordinate prints
	 * differently once that index changes.
	 */
	public final String format(boolean fullPrecision) {
		return formatAs(DataStore.mapStyleIndex, fullPrecision);
	}
	
	/**
	 * Passes fullPrecision false, so in mode 4 the last three raw digits are dropped.
	 */
	public final String toString() {
		return format(false);
	}
}
