/*
 * Reads comma-separated fields in order from a string or char array window, and separately builds
 * delimited text from appended values. setText or setSource sets the window and the cursor. Every
 * read method goes through readField, which copies the next field into one shared 256-char buffer
 * and moves the cursor past its comma, so fields come back strictly in sequence. resetCursor
 * rewinds reading and also empties the built text, and toString prefers the built text, once
 * append has run, over the source window.
 */
package game;

public final class CsvReader {

    char[] source;
    int length, start, end, cursor;
    /**
     * Shared by all reads: each read overwrites it, and fieldLength marks how much of it is valid.
     */
    char[] buffer = new char[256];
    int fieldLength;
    String separator;
    StringBuffer builder;
    int count;

    public CsvReader() {
    }

    public CsvReader(String text) {
        setText(text);
    }

    public final void append(String text) {
        if (builder == null) {
            builder = new StringBuffer();
        }
        if (separator == null) {
            separator = ",";
        }
        // The separator, a comma unless set, goes before every value but the first: append("a")
        // then append("b") builds a,b.
        if (count++ > 0) {
            builder.append(separator);
        }
        if (text == null) {
            text = "";
        }
        builder.append(text);
    }

    public final void appendInt(int value) {
        append(Integer.toString(value));
    }

    /**
     * Goes through append, so the separator precedes it too: append("a") then appendNewline gives
     * a,\r\n.
     */
    public final void appendNewline() {
        append("\r\n");
    }

    /**
     * Reads to the end, then rewinds. "a,b," counts 2 because the last comma is consumed with b
     * and leaves the cursor at end, and empty text counts 0.
     */
    private int countFields() {
        int fields = 0;

        while (cursor < end) {
            readField();
            ++fields;
        }
        resetCursor();

        return fields;
    }

    public final int getAppendCount() {
        return count;
    }

    private void readField() {
        int start;
        int colon = 0;
        fieldLength = 0;

        if (cursor < end) {
            // A quoted field keeps only the text up to the next quote and drops the rest up to the
            // comma: "x,y"z,w yields x,y then w.
            if (source[cursor] == '\"') {
                ++cursor;
                start = cursor;
                while (cursor < end && source[cursor] != '\"') {
                    ++cursor;
                }
                colon = cursor;
                while (cursor < end && source[cursor] != ',') {
                    ++cursor;
                }
            } else {
                start = cursor;
                while (cursor < end && source[cursor] != ',') {
                    ++cursor;
                }
                colon = cursor;
            }
            fieldLength = colon - start;
            // Longer fields are cut to the buffer's 256 chars, but the cursor still moves past the
            // whole field.
            if (fieldLength > 256) {
                fieldLength = 256;
            }
            for (int idx = 0; idx < fieldLength; ++idx) {
                buffer[idx] = source[start + idx];
            }
            if (cursor < end) {
                ++cursor;
            }
        }
    }

    public final char readChar() {
        readField();
        // An empty field reads as '\0'.
        return fieldLength > 0 ? buffer[0] : '\0';
    }

    public final int readIntRadix(int radix) {
        readField();
        return TextUtil.parseDecimal(buffer, 0, fieldLength, radix);
    }

    public final int readHex() {
        readField();
        try {
            return Integer.parseInt(new String(buffer, 0, fieldLength), 16);
        } catch (Throwable th) {
            return 0;
        }
    }

    public final int readInt() {
        readField();
        return TextUtil.parseDigits(buffer, 0, fieldLength);
    }

    public final String readString() {
        readField();
        return new String(buffer, 0, fieldLength);
    }

    public final void resetCursor() {
        cursor = start;
        if (builder != null) {
            builder.setLength(0);
            count = 0;
        }
    }

    public final void setSource(char[] data, int offset, int len) {
        source = data;
        length = len;
        start = offset;
        end = start + length;
        cursor = start;
    }

    public final void setText(String text) {
        source = text.toCharArray();
        length = source.length;
        start = 0;
        end = start + length;
        cursor = start;
    }

    public final void setSeparator(String sep) {
        separator = sep;
    }

    public final void skipFields(int field) {
        while (field > 0) {
            readField();
            --field;
        }
    }

    public static String[] splitFields(String text) {
        if (text == null) {
            return null;
        }
        // A null string gives null rather than an empty array.
        CsvReader reader = new CsvReader(text);
        int count = reader.countFields();
        String[] fields = new String[count];
        for (int idx = 0; idx < count; ++idx) {
            fields[idx] = reader.readString();
        }
        return fields;
    }

    public final String toString() {
        if (builder != null) {
            return builder.toString();
        } else if (source != null) {
            return new String(source, start, length);
        } else {
            return super.toString();
        }
    }
}
