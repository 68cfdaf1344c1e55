/*
 * Holds stateless helpers for string comparison, search, trimming and parsing, for conversion
 * between text and bytes, and for image decoding. It also covers Base64 and hex text and the
 * formatting of sizes, padded and fixed-point numbers, MAC strings, speeds and distances. The
 * distance and speed formatters read DataStore.unitMode, using metric output when it is 0 and
 * yards, miles or mph otherwise. Many of them route through formatMetric, formatYardsOrMiles and
 * formatDecimal. Several helpers swallow exceptions and return null, an empty string or a caller's
 * default instead of throwing, so their results need checking.
 */
package game;

import game.KRT.Region;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public final class TextUtil {
    public static void playTone() {
        // Bit 0 of audioCapabilities gates the tone. Manager.playTone takes a MIDI note, a
        // duration in milliseconds and a volume from 0 to 100, and any failure is ignored, leaving
        // the call silent.
        if ((DeviceInfo.audioCapabilities & 1) != 0) {
            try {
                Manager.playTone(92, 10, 80);
            } catch (Throwable throwable) {
            }
        }
    }

    /**
     * Compares character by character after Character.toLowerCase and returns the first
     * difference. When one string is a prefix of the other, the shorter sorts first: "ab" against
     * "ABC" gives 2 - 3 = -1.
     */
    public static int compareIgnoreCase(String a, String b) {
        int len0 = a.length();
        int len1 = b.length();

        int len = (len0 < len1) ? len0 : len1;
        int ret = 0;

        for (int i = 0; i < len; i++) {
            ret = Character.toLowerCase(a.charAt(i))
                    - Character.toLowerCase(b.charAt(i));
            if (ret != 0) {
                return ret;
            }
        }

        return len0 - len1;
    }

    public static int countChar(String text, char ch) {
        int ret = 0;
        int idx = 0;

        // Each match moves the search start one past it, so "aaa" counts 3 for 'a'.
        while ((idx = text.indexOf(ch, idx)) >= 0) {
            ++idx;
            ++ret;
        }

        return ret;
    }

    public static Image loadImage(byte[] bytes, int offset, int length) {
        // A zero length returns null without calling createImage, and decode failures also give
        // null.
        if (length == 0) {
            return null;
        }
        try {
            return Image.createImage(bytes, offset, length);
        } catch (Throwable throwable) {
            return null;
        }
    }

    public static Image loadImage(byte[] buf) {
        try {
            // A null buf or undecodable data is caught and gives null.
            return Image.createImage(buf, 0, buf.length);
        } catch (Throwable threadable) {
            return null;
        }
    }

    /**
     * Bytes are read as UTF-8 when utf8 is true and as ISO-8859-1 otherwise. Any exception, such
     * as a slice past the array end, yields an empty string rather than null.
     */
    public static String decodeString(byte[] bytes, int offset, int length, boolean utf8) {
        try {
            // Look for a null terminator and extract the string
            for (int i = 0; i < length; i++) {
                if (bytes[offset + i] == 0) {
                    // Shrinking length to i keeps the zero byte and everything after it out of the
                    // result: 'A','B',0,'C' with length 4 gives "AB".
                    length = i;
                    break;
                }
            }
            return new String(bytes, offset, length, utf8 ? "UTF-8" : "ISO-8859-1");
        } catch (Throwable ex) {
            return "";
        }
    }

    public static String decodeAscii(byte[] bytes, int offset, int len) {
        return decodeString(bytes, offset, len, false);
    }

    public static String decodeUtf8(byte[] bytes, int offset, int len) {
        return decodeString(bytes, offset, len, true);
    }

    public static String decodeUtf8(byte[] bytes) {
        return decodeString(bytes, 0, bytes.length, true);
    }

    /**
     * Each output char indexes the 64-character alphabet with the next six bits from
     * openMainScreen. Every char comes from that alphabet, so no '=' is ever produced.
     */
    public static String base64Encode(byte[] data, int off, int len) {
        StringBuffer strBuffer = new StringBuffer();
        openMainScreen brf = new openMainScreen(data, off, len);
        while (brf.hasMoreBits()) {
            strBuffer.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(brf.readBits(6)));
        }
        return strBuffer.toString();
    }

    /**
     * The thresholds sit at three units and division truncates: 3071 prints "3071 bytes", 3072
     * prints "3 KB", 5000 prints "4 KB" and 3145728 prints "3 MB".
     */
    public static String formatSize(int size) {
        if (size < 3072) {
            return new StringBuffer().append(size).append(" bytes").toString();
        }
        if (size < 3072 * 1024) {
            return new StringBuffer().append(size / 1024).append(" KB").toString();
        }
        return new StringBuffer().append(size / (1024 * 1024)).append(" MB").toString();
    }

    /**
     * Pads with zeros to at least digits characters, not counting the minus sign. Each loop pass
     * that finds fewer remaining digits adds a zero, so (7, 3) gives "007", (-5, 2) gives "-05"
     * and (123, 2) gives "123".
     */
    public static String formatPadded(int value, int digits) {
        StringBuffer sb = new StringBuffer();
        if (value < 0) {
            sb.append("-"); //$NON-NLS-1$
            value = -value;
        }

        int val = value;
        while (--digits > 0) {
            if (val < 10) {
                sb.append("0"); //$NON-NLS-1$
            }
            val /= 10;
        }

        sb.append(value);
        return sb.toString();
    }
    /**
     * Input is in metres. Passing cm as both of the first two thresholds leaves no range for the
     * rounded-to-tens branch, so values go straight from whole units to one-decimal kilometres or
     * miles.
     */
    private static String formatDistance(int dist, int cm, int m) {
        return (DataStore.unitMode != 0) ? formatYardsOrMiles(dist, cm, cm, m) : formatMetric(dist, cm, cm, m);
    }

    public static String formatDistanceLong(int dist) {
        // Metric example: 800 gives "800 m" and 1500 gives "1.5 km".
        return formatDistance(dist, 1000, 2000);
    }

    public static String formatDistanceShort(int dist) {
        // With a threshold of -1, every non-negative metric value uses kilometres: 500 gives "0.5
        // km".
        return formatDistance(dist, -1, 1000);
    }

    public static String formatMilesOnly(int dist) {
        int miles;

        if (DataStore.unitMode != 0) {
            // Imperial: 1000 * dist / 16093 gives hundredths of a mile, then rounds to whole
            // miles, so 5000 gives 310 and then 3. Only the below-one cases carry a unit; other
            // results are a bare number.
            miles = (int) (1000 * dist / 16093);
            miles = (miles + 50) / 100;
            if (miles < 1) return "< 1 mi"; //$NON-NLS-1$
        } else {
            miles = (dist + 500) / 1000;
            if (miles < 1) return "< 1 km"; //$NON-NLS-1$
        }

        return Integer.toString(miles);
    }

    private static String formatLength(int dist, int num) {
        return (DataStore.unitMode != 0) ? formatYards(dist) : formatMeters(dist, num);
    }

    private static String formatYards(int dist) {
        // dist here is in thousandths of a metre, and the yard value is negative only when dist
        // is, which returns "0 yd". Otherwise dist is rounded to whole metres for formatDistance,
        // so 2500 becomes 3 and prints "3 yd".
        int yd = (int) (10936L * dist / 10000000L);
        if (yd < 0) {
            if (dist <= 0) return "0 yd"; //$NON-NLS-1$
            return new StringBuffer().append((dist / 3)).append(" ft").toString(); //$NON-NLS-1$
        }
        return formatDistance((dist + 500) / 1000, 1000, 1000);
    }

    /**
     * dist is in millimetres. Below 1000, zero or less gives "0 m", num 1 gives whole centimetres
     * (456 gives "45 cm") and any other num gives two decimals of a metre (456 gives "0.46 m").
     */
    private static String formatMeters(int dist, int num) {
        if (dist < 1000) {
            if (dist <= 0) {
                return "0 m"; //$NON-NLS-1$
            } else if (num == 1) {
                return new StringBuffer().append((dist / 10)).append(" cm").toString(); //$NON-NLS-1$
            }
        }

        if ((dist < 1000 && num != 2) || dist < 1000) {
            return new StringBuffer().append(formatDecimal(dist, 1000, 2)).append(" m").toString(); //$NON-NLS-1$
        } else if ((dist < 100000 && num != 2) || dist < 1000) {
            return new StringBuffer().append(formatDecimal(dist, 1000, 1)).append(" m").toString(); //$NON-NLS-1$
        } else {
            return formatDistance((dist + 500) / 1000, 1000, 1000);
        }
    }

    public static String formatKilometres(int n) {
        // The result is a bare number. Metric uses (n + 5) / 10 and imperial n * 1000 / 16093. 995
        // is where one-decimal rounding would reach 10.0, so below it 1234 becomes 123 and prints
        // "1.2", and from 995 up a whole number prints, 99600 becoming 9960 and "100".
        int m = (DataStore.unitMode != 0) ? (int) (1000 * n / 16093) : (n + 5) / 10;
        if (m < 995) {
            return formatDecimal(m, 100, 1);
        }
        return Integer.toString((m + 50) / 100);
    }

    public static String formatDistanceMid(int dist) {
        return formatDistance(dist, 2000, 4000);
    }

    public static String formatRange(int dist) {
        // Metric: below 100 the value prints as is, below 1000 it is rounded to tens (345 gives
        // "350 m"), below 4000 it prints one decimal of a kilometre (2500 gives "2.5 km"), and
        // above that whole kilometres.
        return (DataStore.unitMode != 0) ? formatImperial(dist, 100, 800, 4000) : formatMetric(dist, 100, 1000, 4000);
    }

    /**
     * Imperial input is first scaled by 10936 / 10000. The result is the smallest multiple of five
     * above n, so 10 and 14 both give "15" and 15 gives "20"; negatives give "0".
     */
    public static String roundToFive(int n) {
        if (DataStore.unitMode != 0) n = (int) ((n * 10936L) / 10000);
        return (n < 0) ? "0" : new StringBuffer().append("").append((5 * ((n + 5) / 5))).toString(); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public static String formatLengthAuto(int dist, int num) {
        return formatLength(dist, num);
    }

    public static String formatDimensions(int w, int h, int num) {
        // Either side negative gives an empty string. Otherwise both sides use the same num, e.g.
        // metric 456 by 456 with num 1 gives "45 cm x 45 cm".
        if (w < 0 || h < 0) {
            return ""; //$NON-NLS-1$
        }
        return new StringBuffer().append(formatLengthAuto(w, num))
                .append(" x ").append(formatLengthAuto(h, num)).toString(); //$NON-NLS-1$
    }

    private static String formatYardsOrMiles(int dist, int cm, int m, int km) {
        // v0 is yards and v1 is hundredths of a mile. With formatDistanceLong, 800 gives v0 874
        // and "874 yd", while 1500 gives v0 1640 and v1 93, so (93 + 5) / 100 = 0 and 98 % 100 /
        // 10 = 9 print "0.9 mi".
        int v0 = (int) (dist * 10936L / 10000);
        int v1 = (int) (dist * 1000L / 16093);
        if (v0 < 0) {
            return "0 yd"; //$NON-NLS-1$
        } else if (v0 < cm) {
            return new StringBuffer().append(v0).append(" yd").toString(); //$NON-NLS-1$
        } else if (v0 < m) {
            return new StringBuffer().append((10 * ((v0 + 5) / 10))).append(" yd").toString(); //$NON-NLS-1$
        } else if (v0 < km) {
            return (new StringBuffer()
                    .append(((v1 + 5) / 100))
                    .append(".")
                    .append((((v1 + 5) % 100) / 10))
                    .append(" mi")).toString(); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            return new StringBuffer().append(((v1 + 50) / 100)).append(" mi").toString();
        }
    }

    private static String formatImperial(int dist, int cm, int m, int km) {
        // v0 scales metres by 110 / 100 with rounding, and v2 rounds that to tens, so both yard
        // branches print multiples of ten. v1 is thousandths of a mile: 50 gives "60 yd", and 1000
        // gives v1 621, which prints "0.6 mi".
        int v0 = (110 * dist + 50) / 100;
        int v1 = (int) (dist * 10000L / 16093);
        int v2 = 10 * ((v0 + 5) / 10);
        if (v2 < cm) {
            return new StringBuffer().append(v2).append(" yd").toString(); //$NON-NLS-1$
        } else if (v2 < m) {
            return new StringBuffer().append((10 * ((v2 + 5) / 10)))
                    .append(" yd").toString(); //$NON-NLS-1$
        } else if (v2 < km) {
            return (new StringBuffer()
                    .append(((v1 + 50) / 1000))
                    .append(".")
                    .append((((v1 + 50) % 1000) / 100))
                    .append(" mi")).toString(); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            return new StringBuffer().append(((v1 + 500) / 1000))
                    .append(" mi").toString();
        }
    }

    private static String formatMetric(int v, int cm, int m, int km) {
        // One-decimal kilometres round by adding 50 before splitting, so 1450 gives "1.5 km" and
        // 1449 gives "1.4 km". Whole kilometres round by adding 500.
        if (v < cm) {
            return new StringBuffer().append(v).append(" m").toString();
        } else if (v < m) {
            return new StringBuffer().append(10 * ((v + 5) / 10)).append(" m").toString();
        } else if (v < km) {
            return (new StringBuffer()
                    .append(((v + 50) / 1000))
                    .append(".")
                    .append((((v + 50) % 1000) / 100))
                    .append(" km")).toString(); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            return new StringBuffer().append(((v + 500) / 1000))
                    .append(" km").toString();
        }
    }

    /**
     * Zero padding counts only the whole part val / num, and the fraction comes from
     * formatDecimal. (5250, 1000, 2, 1) pads 5 to "05" and appends "5.3", giving "05.3".
     */
    public static String formatFixed(int val, int num, int digits, int n) {
        StringBuffer sb = new StringBuffer();
        if (val < 0) {
            sb.append("-"); //$NON-NLS-1$
            val = -val;
        }

        int val2 = val / num; //whole part
        while (--digits > 0) {
            if (val2 < 10) {
                sb.append("0"); //$NON-NLS-1$
            }
            val2 /= 10;
        }

        sb.append(formatDecimal(val, num, n));
        return sb.toString();
    }

    /**
     * val is fixed-point with num units per whole, and num must be a power of ten. val is first
     * rounded to the step num / 10^digits. Then num is added to the remainder so that dropping the
     * leading 1 keeps any leading zeros: (1050, 1000, 2) gives frac 1050 and "1.05".
     */
    public static String formatDecimal(int val, int num, int digits) {
        StringBuffer sb = new StringBuffer();
        if (digits > 0) {
            int c = 1;
            for (int i = 0; i < digits; i++) c *= 10;
            int min = num / c;
            if (min > 0) {
                val = ((val + (min / 2)) / min) * min;
            }
            int whole = val / num;
            int frac = num + val % num;
            sb.append(whole);
            sb.append("."); //$NON-NLS-1$
            // When the step is zero the string can be short, so the loop below pads with zeros:
            // (5, 10, 3) gives "0.500".
            String decimals = TextUtil.substringSafe(Integer.toString(frac), 1, digits);
            sb.append(decimals);
            int rem = digits - decimals.length();
            while (rem > 0) {
                sb.append("0"); //$NON-NLS-1$
                --rem;
            }
        } else sb.append((val + num / 2) / num);
        return sb.toString();
    }

    public static String formatMac(String macAddress) {
        StringBuffer sb = new StringBuffer();
        // Null or empty gives "---", and any length other than 12 is returned unchanged. Twelve
        // chars are split into six pairs joined by colons.
        if (macAddress == null || macAddress.length() == 0) {
            return "---"; //$NON-NLS-1$
        } else if (macAddress.length() != 12) {
            return macAddress;
        }

        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                sb.append(":"); //$NON-NLS-1$
            }
            sb.append(macAddress.substring(i, i + 2));
        }
        return sb.toString();
    }

    public static String formatSpeed(int v, boolean num) {
        if (v < 0) return "---"; //$NON-NLS-1$
        // Metric 50000 gives "50 km/h". Imperial 50000 * 1000 / 16093 gives 3106, then (3106 + 50)
        // / 100 gives "31 mph". A false num drops the unit.
        return (DataStore.unitMode != 0)
                ? new StringBuffer("")
                .append((((int) (v * 1000 / 16093)) + 50) / 100)
                .append(num ? " mph" : "") //$NON-NLS-1$ //$NON-NLS-2$
                .toString()
                : new StringBuffer("")
                .append(((v + 500) / 1000))
                .append(num ? " km/h" : "")
                .toString(); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public static byte[] getBytes(String str, boolean utf8) {
        try {
            // An encoding failure gives null, not an empty array.
            return (utf8 ? str.getBytes("UTF-8") : str.getBytes("ISO-8859-1")); //$NON-NLS-1$
        } catch (Throwable err) {
            return null;
        }
    }

    public static byte[] getUtf8Bytes(String text) {
        return TextUtil.getBytes(text, true);
    }

    public static int currentTimeInt() {
        // Keeps only the low 32 bits of the millisecond clock, so the value wraps and may be
        // negative.
        return (int) System.currentTimeMillis();
    }

    public static boolean hasNonDigit(String s) {
        for (int i = s.length() - 1; i >= 0; --i) {
            if (!Character.isDigit(s.charAt(i)))
                return true;
        }
        return false;
    }

    public static String toHex(byte b, int minDigits) {
        // Masking with 0xFF makes a negative byte print as two digits, so -1 gives "FF".
        return toHexString(b & 0xFF, minDigits);
    }

    /**
     * Digits are filled from the end of the buffer, and >>> stops a negative int after eight
     * digits, so -1 gives "FFFFFFFF". Zero gives "0" because padding runs at least once when len
     * is 0. minDigits must be at most 64, the buffer size.
     */
    public static String toHexString(int num, int minDigits) {
        final int MAX_DIGITS = 64;
        char[] cbuf = new char[MAX_DIGITS];
        int len = 0;
        while (len < MAX_DIGITS && num != 0) {
            cbuf[MAX_DIGITS - 1 - len] = hexChar(num & 0xF);
            num >>>= 4;
            ++len;
        }

        while ((len == 0) || (len < minDigits)) {
            cbuf[MAX_DIGITS - 1 - len] = '0';
            ++len;
        }

        return new String(cbuf, MAX_DIGITS - len, len);
    }

    public static int hexDigitValue(char hex) {
        // Expects '0' to '9' or uppercase 'A' to 'F'; 'A' maps to 10 and 'F' to 15.
        if (hex >= 'A') return hex - 'A' + 10;
        return hex - '0';
    }

    private static char hexChar(int num) {
        if (num >= 10) return (char) ('A' + (num - 10));
        return (char) ('0' + num);
    }

    public static boolean isNotEmpty(String s) {
        return (s != null && s.length() > 0);
    }

    public static void convertNewlines(StringBuffer sb) {
        // Newlines are counted first so the new array is sized exactly. The copy then runs
        // backwards, writing each '\n' followed by a '\r' before it, so "a\nb" becomes "a\r\nb".
        // Without newlines the buffer is untouched.
        char[] chars = sb.toString().toCharArray();
        int count = 0;

        for (int i = chars.length - 1; i >= 0; --i) {
            if (chars[i] == '\n') {
                ++count;
            }
        }

        if (count > 0) {
            int oldLen = chars.length;
            int newLen = oldLen + count;
            int oldIndex = oldLen - 1;
            int newIndex = newLen - 1;
            char[] newChars = new char[newLen];

            for (int i = oldIndex; i >= 0; --i) {
                newChars[newIndex--] = chars[i];
                if (chars[i] == '\n') {
                    newChars[newIndex--] = '\r';
                }
            }

            sb.setLength(0);
            sb.append(newChars, 0, newLen);
        }
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static boolean regionEquals(byte[] b0, byte[] b1, int off, int len) {
        // Compares the same len bytes from off in both arrays, moving off upward while i counts
        // down. A len of 0 returns true.
        for (int i = len; --i >= 0; ++off) {
            if (b0[off] != b1[off])
                return false;
        }
        return true;
    }

    public static boolean arraysEqual(int[] a, int[] b) {
        // A null on either side gives false, even when both are null.
        if (a == null || b == null) {
            return false;
        } else if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; ++i) {
            if (a[i] != b[i]) return false;
        }
        return true;
    }

    public static byte[] copyBytes(byte[] data, int offset, int length) {
        byte[] b = new byte[length];
        System.arraycopy(data, offset, b, 0, length);
        return b;
    }

    /**
     * Skips to the first digit and parses that run of digits, so "v12b3" gives 12 and "-5" gives
     * 5. No digits, or a run too long for an int, gives 0.
     */
    public static int parseFirstNumber(String s) {
        int len = s.length();
        int i0 = 0;
        while (i0 < len && !Character.isDigit(s.charAt(i0))) {
            ++i0;
        }
        if (i0 >= len) {
            return 0;
        }
        int i1 = i0;
        while (i1 < len && Character.isDigit(s.charAt(i1))) {
            ++i1;
        }
        return TextUtil.parseInt(s.substring(i0, i1), 0);
    }

    /**
     * Returns the value scaled by num. The integer part is multiplied by num and each fraction
     * digit adds its share of num / 10, num / 100 and so on, stopping at a non-digit or a zero
     * share. With num 1000, "12.345" gives 12345. When there are several dots, the last one is
     * used.
     */
    public static int parseDecimal(char[] chars, int off, int len, int num) {
        int dotIndex = -1;
        int lim = off + len;
        int end = lim;
        int val = 0;

        for (int i = off; i < lim; ++i) {
            if (chars[i] == '.') dotIndex = i;
        }

        if (dotIndex >= 0) {
            end = dotIndex;
            for (int i = dotIndex + 1, digits = num / 10;
                 i < lim && digits >= 1;
                 digits /= 10, ++i) {
                if (chars[i] >= '0' && chars[i] <= '9')
                    val += digits * (chars[i] - '0');
                else break;
            }
        }

        return val + parseDigits(chars, off, end - off) * num;
    }

    public static int parseHex(String hex, int defaultValue) {
        if (hex == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(hex, 16);
        } catch (NumberFormatException err) {
            return defaultValue;
        }
    }

    public static int parseDigits(char[] chars, int off, int len) {
        int val = 0;
        int lim = off + len;

        for (int i = off; i < lim; ++i) {
            char ch = chars[i];
            // Stops at the first non-digit, so a leading sign or space gives 0.
            if (ch >= '0' && ch <= '9') val = val * 10 + ch - '0';
            else break;
        }

        return val;
    }

    public static int parseInt(String s, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException err) {
            return defaultValue;
        }
    }

    public static int parseIntOrZero(String s) {
        return TextUtil.parseInt(s, 0);
    }

    public static long parseLong(String s, long defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException err) {
        }
        return defaultValue;
    }

    /**
     * Packs major.minor.micro as major << 16 | minor << 8 | micro, so "1.2.3" gives 66051. Fewer
     * than two dots gives 0, and minor and micro must stay below 256 to keep their own fields.
     */
    public static int parseVersion(String ver) {
        if (ver == null) {
            return 0;
        }
        int index1 = ver.indexOf('.');
        if (index1 < 0) {
            return 0;
        }
        int index2 = ver.indexOf('.', index1 + 1);
        if (index2 < 0) {
            return 0;
        }
        int major = TextUtil.parseIntOrZero(ver.substring(0, index1));
        int minor = TextUtil.parseIntOrZero(ver.substring(index1 + 1, index2));
        int micro = TextUtil.parseIntOrZero(ver.substring(index2 + 1));
        return (major << 16) | (minor << 8) | micro;
    }

    public static int randomInt(int lower, int upper) {
        // The result runs from lower to upper inclusive, and upper must be at least lower. It
        // comes from the clock in tenths of a second modulo the range size, with the sign dropped
        // because the int clock can be negative, so calls within the same 100 ms return the same
        // number.
        int num = TextUtil.currentTimeInt() / 100 % (upper - lower + 1);
        if (num < 0) {
            num = -num;
        }
        return lower + num;
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException err) {
        }
    }

    public static void sortObjects(Object[] a, int n, Region dc) {
        // Exchange sort over the first n elements. For each position, every later element that
        // compareDrawOrder ranks lower is swapped in, so a[i0] holds the lowest of the rest once
        // its inner loop ends. Equal elements can change order.
        for (int i0 = 0; i0 < n; ++i0) {
            for (int i1 = i0 + 1; i1 < n; ++i1) {
                Object o1 = a[i0];
                Object o2 = a[i1];
                if (dc.compareDrawOrder(o1, o2) > 0) {
                    a[i0] = o2;
                    a[i1] = o1;
                }
            }
        }
    }

    public static String substringSafe(String s, int offset, int len) {
        try {
            // Clamps len so the slice stops at the end of the string, so ("1460", 1, 5) gives
            // "460". A null string or an offset past the end is caught and gives null.
            if (len + offset > s.length()) len = s.length() - offset;
            return s.substring(offset, offset + len);
        } catch (Throwable err) {
            return null;
        }
    }

    /**
     * Strips only tab, space, '\n' and '\r' from both ends. It returns s itself when nothing is
     * removed, and "" when end falls below start, as for an all-whitespace string.
     */
    public static String trim(String s) {
        int len = s.length();
        int start = 0;

        while (start < len) {
            char ch = s.charAt(start);
            if (ch == '\t' || ch == ' ' || ch == '\n' || ch == '\r') ++start;
            else break;
        }

        int end = len - 1;
        while (end >= 0) {
            char ch = s.charAt(end);
            if (ch == '\t' || ch == ' ' || ch == '\n' || ch == '\r') --end;
            else break;
        }

        return (end >= start) ? ((start == 0 && end == len - 1) ? s : s.substring(start, end + 1)) : "";
    }

    public static String[] copyStrings(String[] a, int length) {
        // length must not exceed a.length; a smaller length truncates the copy.
        String[] a2 = new String[length];
        for (int i = 0; i < length; ++i) {
            a2[i] = a[i];
        }
        return a2;
    }

    public static String leftSubstring(String s, int length) {
        try {
            // Clamps length to the string; a null string or a negative length is caught and gives
            // null.
            if (length > s.length()) length = s.length();
            return s.substring(0, length);
        } catch (Throwable err) {
            return null;
        }
    }
}
