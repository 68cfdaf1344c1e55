/*
 * Holds the editing state of a menu entry: a StringBuffer with a cursor, a numeric range with
 * clamping, and an option list whose chosen string is copied into the inherited text. The state
 * field drives the flow: isEditing treats states 1, 5, 6 and 7 as active, and finishEdit only acts
 * in state 4, emptying the buffer and clearing flag 0x4000. Every field is public, so other
 * classes read and write them directly; TextInputForm, for example, reads buffer to fill its text
 * field.
 */
package game.UI;

public final class EditItem extends MenuItem {

    public int state;
    public int mode = 0;
    public int maxLength;
    public boolean isPassword;
    public String hintText;
    public int cursor;
    public int blinkPhase;
    public int scrollPos;
    public int lineCount;
    public int lineHeight;
    public int charWidth;
    public int minValue;
    public int maxValue;
    public int rangeStep;
    public int rangeBase;
    public int selectStart;
    public int selectEnd;
    public StringBuffer buffer = new StringBuffer();
    public String[] options;
    public int optionIndex;
    public String unitText;
    public int rowIndex;
    public int colIndex;
    public int padLeft;
    public int padTop;
    public int scrollX;
    public int scrollY;

    public EditItem() {
        // Passes id 0, value 0, null text, icon index -1 and typeFlags 0x4.
        super(0, 0, null, -1, 0x4, null, 0);
    }

    public EditItem(int id, String text, int typeFlags) {
        // keyOf returns its argument, so value equals id.
        super(id, keyOf(id), text, -1, typeFlags, null, 0);
    }

    public final boolean finishEdit() {
        // Any state other than 4 leaves the buffer, state and flags untouched.
        if (this.state != 0x4) {
            return false;
        }
        setText("", true);
        this.state = 0;
        this.typeFlags &= ~0x4000;
        return true;
    }

    public final void setText(String text, boolean keepLength) {
        this.buffer.setLength(0);
        if (text != null) {
            this.buffer.append(text);
        }
        // Keeps the cursor inside the new text: cursor 5 with text "abc" becomes 3.
        if (this.cursor > this.buffer.length()) {
            this.cursor = this.buffer.length();
        }
        // The cursor jumps to the end only when keepLength is true or flag 0x4000 is set.
        // Otherwise it keeps its clamped position.
        if (!keepLength && (this.typeFlags & 0x4000) == 0) {
            return;
        }
        this.cursor = this.buffer.length();
    }

    public final int clamp(int value) {
        // The minimum is checked first, so if min > max the result is max: min 10, max 5, value 7
        // gives 10, then 5.
        if (value < this.minValue) {
            value = this.minValue;
        }
        if (value > this.maxValue) {
            value = this.maxValue;
        }
        return value;
    }

    public final void clear() {
        this.buffer.setLength(0);
        this.cursor = 0;
    }

    public final boolean isEditing() {
        return this.state == 0x1 || this.state == 0x5 || this.state == 0x7 || this.state == 0x6;
    }

    public final void selectOption(String[] values, String current) {
        // values must be non-null and non-empty. An empty array leaves optionIndex 0 and then
        // fails on the array read below.
        this.options = values;
        // find the index of the current value, falling back to the first option
        for (this.optionIndex = 0; this.optionIndex < this.options.length
                && !this.options[this.optionIndex].equals(current); this.optionIndex++) {
        }
        if (this.optionIndex >= this.options.length) {
            this.optionIndex = 0;
        }
        // With options {"Low","High"} and current "High", optionIndex is 1 and text becomes
        // "High". A null current matches nothing, so index 0 is chosen.
        this.text = this.options[this.optionIndex];
    }

    public final void setRange(int min, int max, int step) {
        // Does not re-clamp any stored value and leaves rangeBase unchanged.
        this.minValue = min;
        this.maxValue = max;
        this.rangeStep = step;
    }

    public final void setOffset(int x, int y) {
        this.scrollX = x;
        this.scrollY = y;
    }
}
