/*
 * Holds a broken-down date and time in public fields and converts it to and from epoch
 * milliseconds, packed integers and fixed-width strings. setFromMillis and toEpochMillis do their
 * own day arithmetic, and treat every year divisible by 4 as a leap year. Mode 2 shifts
 * milliseconds by the static tzOffset, which initTimeZone sets. Other modes read the fields as
 * plain UTC. Parsing fills the fields in place and overwrites only what the input carries.
 */
package game;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateTime {
	private static final int[] MONTH_DAYS = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
	private static final int[] LEAP_MONTH_DAYS = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
	public static int FORMAT_YMD = 1;
	public static int FORMAT_DMY = 2;
	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;
	public int second;
	public int millis;
	public int weekday;
	public int weekCount;
	public int msOfWeek;
	/**
	 * Subtracted from epoch milliseconds under mode 2; it stays 0 until initTimeZone runs.
	 */
	private static long tzOffset;

	private DateTime(long timeValue, int timeMode, int tzMode) {
		if (timeMode == 1) {
			this.setFromMillis(timeValue, tzMode);
		} else {
			this.setFromMillis(timeValue, 0);
		}
	}

	public DateTime(long millis) {
		this(millis, 1, 2);
	}

	public DateTime() {
	}

	/**
	 * Converting to mode 2 subtracts tzOffset and any other non-zero target adds it. Equal modes
	 * or a target of 0 change nothing. The fields are rebuilt in mode 0, so weekday is recomputed.
	 */
	public final void adjustTimeZone(int fromMode, int toMode) {
		if (fromMode != toMode && toMode != 0) {
			long epochMillis = this.toEpochMillis();
			if (toMode == 2) {
				epochMillis -= tzOffset;
			} else {
				epochMillis += tzOffset;
			}

			this.setFromMillis(epochMillis, 0);
		}
	}

	// weeks counted from day 3657 after the epoch
	public final void setWeekTime(long millis) {
		// Division truncates toward zero, so times before the start day give negative values.
		// Example: 10 days and 1 hour after the start gives weekCount 1 and msOfWeek 3 days plus 1
		// hour, 262800000.
		long sinceStart = millis - 3657L * 86400000L;
		this.weekCount = (int)(sinceStart / 86400000L) / 7;
		this.msOfWeek = (int)(sinceStart % (86400000L * 7L));
	}

	public final void copyTo(DateTime target) {
		target.year = this.year;
		target.month = this.month;
		target.day = this.day;
		target.hour = this.hour;
		target.minute = this.minute;
		target.second = this.second;
		target.millis = this.millis;
		target.weekday = this.weekday;
		target.weekCount = this.weekCount;
		target.msOfWeek = this.msOfWeek;
	}

	public final void setDateFromInt(int dateInt) {
		this.year = dateInt / 10000;
		this.month = dateInt / 100 % 100;
		this.day = dateInt % 100;
	}

	public final void setTimeFromInt(int timeInt) {
		// Example: 134502 gives hour 13, minute 45, second 2; toTimeInt packs it back.
		this.hour = timeInt / 10000;
		this.minute = timeInt / 100 % 100;
		this.second = timeInt % 100;
	}

	public final String formatDate(int format) {
		return format == FORMAT_DMY ? this.formatDmy() : this.formatYmd();
	}

	private String formatDmy() {
		return (new StringBuffer()).append(TextUtil.formatPadded(this.day, 2)).append(TextUtil.formatPadded(this.month, 2)).append(TextUtil.formatPadded(this.year, 4)).toString();
	}

	public final String formatYmd() {
		return (new StringBuffer()).append(TextUtil.formatPadded(this.year, 4)).append(TextUtil.formatPadded(this.month, 2)).append(TextUtil.formatPadded(this.day, 2)).toString();
	}

	public final int toDateInt() {
		return 10000 * this.year + 100 * this.month + this.day;
	}

	public final String toCompactDateTime() {
		return (new StringBuffer()).append(this.formatYmd()).append(this.formatCompactTime()).toString();
	}

	public final String toDateTimeKey() {
		return (new StringBuffer()).append(this.formatYmd()).append("_").append(this.formatCompactTime()).toString();
	}

	public final String formatCompactTime() {
		return (new StringBuffer()).append(TextUtil.formatPadded(this.hour, 2)).append(TextUtil.formatPadded(this.minute, 2)).append(TextUtil.formatPadded(this.second, 2)).toString();
	}

	public final int toTimeInt() {
		return 10000 * this.hour + 100 * this.minute + this.second;
	}

	private String formatDashed() {
		return (new StringBuffer()).append(TextUtil.formatPadded(this.day, 2)).append("-").append(TextUtil.formatPadded(this.month, 2)).append("-").append(TextUtil.formatPadded(this.year, 2)).toString();
	}

	// with fromNow the seconds are added to the current clock time, otherwise they are split into hours and minutes
	public static String formatHourMinute(int seconds, boolean fromNow) {
		int hours;
		int minutes;
		if (fromNow) {
			long targetMillis = 1000L * seconds + System.currentTimeMillis();
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(targetMillis));
			// Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE in the default zone,
			// independent of tzOffset.
			hours = cal.get(11);
			minutes = cal.get(12);
		} else {
			// Example: 5400 seconds gives 90 minutes, printed 01:30; hours are not wrapped at 24.
			int totalMinutes = seconds / 60;
			hours = totalMinutes / 60;
			minutes = totalMinutes % 60;
		}

		return (new StringBuffer()).append(TextUtil.formatPadded(hours, 2)).append(":").append(TextUtil.formatPadded(minutes, 2)).toString();
	}

	public static String formatDuration(int seconds) {
		// Example: 3725 seconds gives 01:02:05, but 125 seconds gives only 02:05, since hours are
		// prefixed only when non-zero.
		int totalMinutes = seconds / 60;
		int hours = totalMinutes / 60;
		int minutes = totalMinutes % 60;
		int secs = seconds % 60;
		String result = (new StringBuffer()).append(TextUtil.formatPadded(minutes, 2)).append(":").append(TextUtil.formatPadded(secs, 2)).toString();
		if (hours > 0) {
			result = (new StringBuffer()).append(TextUtil.formatPadded(hours, 2)).append(":").append(result).toString();
		}

		return result;
	}

	public final String formatDateTime() {
		return (new StringBuffer()).append(this.formatDashed()).append(" ").append(this.formatTime()).toString();
	}

	public final String formatTime() {
		return (new StringBuffer()).append(TextUtil.formatPadded(this.hour, 2)).append(":").append(TextUtil.formatPadded(this.minute, 2)).append(":").append(TextUtil.formatPadded(this.second, 2)).toString();
	}

	public static DateTime now(int timeMode) {
		DateTime time = new DateTime();
		time.setNow(timeMode);
		return time;
	}

	// seconds of the day in the low bits, a day number since 2006 shifted above them
	public static int currentSecondsEncoded() {
		DateTime time = now(2);
		int encoded = time.second + 60 * time.minute + 3600 * time.hour;
		if (time.year >= 2006) {
			// The whole sum is shifted, since << binds looser than + and *. Seconds of the day
			// stay below 86400, under 2^17 = 131072, so they never reach the day bits. Before 2006
			// only the seconds remain.
			encoded += (time.year - 2006) * 400 + time.month * 31 + time.day << 17;
		}

		return encoded;
	}

	private static int currentMsOfDay(int timeMode) {
		long nowMillis = System.currentTimeMillis();
		if (timeMode == 2) {
			nowMillis -= tzOffset;
		}

		return (int)(nowMillis % 86400000L);
	}

	public static int minutesOfDay(int timeMode) {
		return currentMsOfDay(timeMode) / 60000;
	}

	public static String currentDateKey() {
		DateTime time = now(2);
		return time.toDateTimeKey();
	}

	private long toEpochMillis() {
		// Each int product fits for valid fields, e.g. 23 * 3600000 = 82800000, before the day
		// count is added as a long.
		long epochMillis = (long)(this.millis + 1000 * this.second + 60000 * this.minute + 3600000 * this.hour);
		return epochMillis + (long)this.dayCountFrom(1970) * 86400000L;
	}

	// days from January 1st of startYear up to this date
	private int dayCountFrom(int startYear) {
		// Example: month 3, day 1 in a year divisible by 4 gives 0 + 31 + 29 = 60, before whole
		// years from startYear are added.
		int days = this.day - 1;
		int[] monthDays = this.year % 4 != 0 ? MONTH_DAYS : LEAP_MONTH_DAYS;
		for (int m = 1; m < this.month; ++m) {
			days += monthDays[m - 1];
		}

		for (; startYear < this.year; ++startYear) {
			days += startYear % 4 != 0 ? 365 : 366;
		}

		return days;
	}

	public static long nowMillis() {
		return System.currentTimeMillis();
	}

	public final long getEpochMillis() {
		return this.toEpochMillis();
	}

	private int msOfDay() {
		return (int)(this.getEpochMillis() % 86400000L);
	}

	public final int getMinuteOfDay() {
		return this.msOfDay() / 60000;
	}

	public static long computeTzOffset() {
		DateTime utcTime = now(1);
		TimeZone tz = TimeZone.getDefault();
		// getOffset takes era 1, a zero-based month and a Calendar-style weekday from
		// setFromMillis. The zone's offset at that day's midnight is negated, so subtracting it
		// under mode 2 adds it.
		return -tz.getOffset(1, utcTime.year, utcTime.month - 1, utcTime.day, utcTime.weekday, 0);
	}

	public static long getTzOffset() {
		return tzOffset;
	}

	public static void initTimeZone() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		long gmtTime = cal.getTime().getTime();
		cal.setTimeZone(TimeZone.getDefault());
		long localTime = cal.getTime().getTime();
		// The two readings come from the same Calendar under GMT and the default zone. When they
		// agree, computeTzOffset supplies the offset.
		tzOffset = gmtTime - localTime;
		if (tzOffset == 0L) {
			tzOffset = computeTzOffset();
		}

		System.out.println((new StringBuffer()).append("m_TZDIFF=").append(tzOffset).append(" ").append((new DateTime(gmtTime, 1, 1)).formatTime()).append(" ").append((new DateTime(localTime, 2, 1)).formatTime()).toString());
	}

	private boolean parseTimeAt(String text, int start) {
		int length = text.length();

		int pos;
		// After leading spaces at least four characters are needed for HHMM. Seconds are read only
		// when six remain; otherwise second keeps its earlier value.
		for (pos = start; pos < length && text.charAt(pos) == ' '; ++pos) {
		}

		if (length - pos < 4) {
			return false;
		} else {
			this.hour = TextUtil.parseInt(text.substring(0 + pos, 2 + pos), 0);
			this.minute = TextUtil.parseInt(text.substring(pos + 2, pos + 4), 0);
			if (length - pos >= 6) {
				this.second = TextUtil.parseInt(text.substring(pos + 4, pos + 6), 0);
			}

			return !this.isValidTime() ? false : true;
		}
	}

	public final boolean parseTime(String text) {
		return this.parseTimeAt(text, 0);
	}

	public final long parseDateTime(String text, int format) {
		int length = text.length();
		// 32 is the space character. The date needs at least 8 characters before the first space,
		// or the whole text when there is none.
		int spacePos = text.indexOf(32);
		if (spacePos < 0) {
			spacePos = length;
		}

		if (spacePos < 8) {
			return 0L;
		} else {
			if (format == FORMAT_DMY) {
				this.day = TextUtil.parseInt(text.substring(0, 2), 0);
				this.month = TextUtil.parseInt(text.substring(2, 4), 0);
				this.year = TextUtil.parseInt(text.substring(4, 8), 0);
			} else {
				this.year = TextUtil.parseInt(text.substring(0, 4), 0);
				this.month = TextUtil.parseInt(text.substring(4, 6), 0);
				this.day = TextUtil.parseInt(text.substring(6, 8), 0);
			}

			if (!this.isValidDate()) {
				return 0L;
			} else if (spacePos < length && !this.parseTimeAt(text, spacePos)) {
				return 0L;
			} else {
				return this.toEpochMillis();
			}
		}
	}

	public final boolean setFromMillis(long millis, int timeMode) {
		if (timeMode == 2) {
			millis -= tzOffset;
		}

		long ms = millis % 1000L;
		long totalSeconds = millis / 1000L;
		long secs = totalSeconds % 60L;
		long totalMinutes = totalSeconds / 60L;
		long mins = totalMinutes % 60L;
		long totalHours = totalMinutes / 60L;
		long hours = totalHours % 24L;
		long totalDays = totalHours / 24L;
		this.hour = (int)hours;
		this.minute = (int)mins;
		this.second = (int)secs;
		this.millis = (int)ms;
		int days = (int)totalDays;
		// Epoch day 0 gives 5, so weekday runs 1 to 7 in Calendar numbering with Sunday as 1.
		this.weekday = 1 + (days + 4) % 7;
		// split into 4-year cycles starting with the leap year 1968
		int daysFrom1968 = days + 731;
		// Adding 731 days (366 + 365) counts from 1968 instead of 1970. Each 1461-day cycle is one
		// leap year and three common years. Example: day 800 gives 1531, one cycle, year 1972,
		// day-of-year 70.
		int cycles = daysFrom1968 / 1461;
		int newYear = 1968 + cycles * 4;
		int dayOfYear = daysFrom1968 - cycles * 1461;
		// Past the leap year's 366 days, the rest splits into whole 365-day years, e.g.
		// day-of-year 400 gives one more year and day 34.
		if (dayOfYear >= 366) {
			int rest = dayOfYear - 366;
			newYear += 1 + rest / 365;
			dayOfYear = rest % 365;
		}

		int[] monthDays = newYear % 4 != 0 ? MONTH_DAYS : LEAP_MONTH_DAYS;

		int monthIndex;
		// Month lengths are subtracted until the remainder fits. Day-of-year 70 in a leap year
		// passes 31 and 29 and lands on month 3, day 11.
		for (monthIndex = 0; monthIndex < monthDays.length && dayOfYear >= monthDays[monthIndex]; dayOfYear -= monthDays[monthIndex], ++monthIndex) {
		}

		this.year = newYear;
		this.month = monthIndex + 1;
		this.day = dayOfYear + 1;
		return true;
	}

	// timeValue is HHMMSSmmm, dateValue is DDMMYY
	public final boolean setDateTime(int timeValue, int dateValue) {
		// Example: 134502250 gives 250 ms and 13:45:02. Two-digit years below 50 become 20xx, the
		// rest 19xx, so 49 gives 2049 and 50 gives 1950.
		int ms = timeValue % 1000;
		int rest = timeValue / 1000;
		int secs = rest % 100;
		int mins = rest / 100 % 100;
		int hours = rest / 10000 % 100;
		int shortYear = dateValue % 100;
		int newMonth = dateValue / 100 % 100;
		int newDay = dateValue / 10000 % 100;
		int fullYear = shortYear + (shortYear < 50 ? 2000 : 1900);
		// Day is checked only against 1 to 31, not the month's length; on failure no field
		// changes.
		if (newMonth >= 1 && newMonth <= 12 && newDay >= 1 && newDay <= 31 && hours >= 0 && hours <= 23 && mins >= 0 && mins <= 59 && secs >= 0 && secs <= 59) {
			this.millis = ms;
			this.second = secs;
			this.minute = mins;
			this.hour = hours;
			this.day = newDay;
			this.month = newMonth;
			this.year = fullYear;
			return true;
		} else {
			return false;
		}
	}

	public final void setFromMinuteOfDay(int minuteOfDay) {
		// A fixed date is set so only hour and minute carry information; second and millis keep
		// their values.
		this.minute = minuteOfDay % 60;
		this.hour = minuteOfDay / 60;
		this.year = 2000;
		this.month = 1;
		this.day = 1;
	}

	private boolean setNow(int timeMode) {
		return this.setFromMillis(System.currentTimeMillis(), timeMode);
	}

	public final boolean isValidDate() {
		// Years below 1000 are rejected, and the day is checked against its month's length.
		if (!(this.year < 1000) && this.month >= 1 && this.month <= 12) {
			int[] monthDays = !(this.year % 4 != 0) ? LEAP_MONTH_DAYS : MONTH_DAYS;
			return !(this.day < 1 | this.day > monthDays[this.month - 1]);
		} else {
			return false;
		}
	}

	public final boolean isValidTime() {
		return !(this.hour < 0 | this.hour > 23) && !(this.minute < 0 | this.minute > 59) && !(this.second < 0 | this.second > 59);
	}
}
