/*
 * Holds the data behind one menu entry: id, value, display text, flag words, icon and an attached
 * object. Nearly every constructor chains into the seven-argument one, which sets interactive when
 * typeFlags has bit 0x40000. Constructors taking an int text id resolve it through stringOf, and
 * those given no value use keyOf(id), which is id itself. The low four bits of typeFlags act as a
 * kind code that isEnabled rejects at 0xB and isActionable rejects at 0x6. describe joins text and
 * detail for display.
 */
package game.UI;

import game.StringManager;

import javax.microedition.lcdui.Image;

public class MenuItem {
    public int id;
    public int value;
    public int typeFlags;
    public int extraFlags;
    public String text;
    public String detail;
    public String tooltip;
    public int iconIndex = -1;
    public int order;
    public Image icon;
    public Object data;
    public char keyChar;
    public int tagId;
    public int count;
    public int selectedIndex = -1;
    public String caption;
    public ListMenu owner;
    public boolean active = false;
    public boolean visible = true;
    public boolean interactive = false;
    public boolean disabled = false;
    public boolean readOnly = false;

    /**
     * Sets only id, value, text and owner. typeFlags stays 0, so the 0x40000 check never runs and
     * interactive stays false.
     */
    public MenuItem(ListMenu menuRef, int id, int value, String text) {
        this.id = id;
        this.value = value;
        this.text = text;
        this.owner = menuRef;
    }

    public MenuItem(ListMenu menuRef) {
        // menuRef must be non-null. Its menuId becomes both id and value, and its title becomes
        // the text.
        this(menuRef, menuRef.menuId, menuRef.menuId, menuRef.title);
    }

    public MenuItem(int id, int value, String text, int iconIndex, int typeFlags, Object data, int extraFlags) {
        this.id = id;
        this.value = value;
        this.text = text;
        this.iconIndex = iconIndex;
        this.typeFlags = typeFlags;
        this.data = data;
        this.extraFlags = extraFlags;
        if ((this.typeFlags & 0x40000) != 0) {
            this.interactive = true;
        }
    }

    public MenuItem(int id, int labelId, int descId, char key) {
        // The label string fills both text and detail, so describe repeats it, e.g. "Save (Save)".
        // The description string is stored in data.
        this(id, stringOf(labelId), 0);
        this.keyChar = key;
        this.detail = stringOf(labelId);
        this.data = stringOf(descId);
    }

    public MenuItem(int id, String text, char key, int typeFlags) {
        // detail is set to the same string as text, so describe(false) yields "Open, Open".
        this(id, text, typeFlags);
        this.keyChar = key;
        this.detail = text;
    }

    public MenuItem(int id, String text, char key) {
        this(id, text, key, 0);
    }

    public MenuItem(int id, char key) {
        this(id, stringOf(id), key, 0);
    }

    public MenuItem(int id, char key, int typeFlags) {
        this(id, stringOf(id), key, typeFlags);
    }

    public MenuItem(int id, String text, int iconIndex, Object data, int extraFlags) {
        // value is 0 here, while the two overloads below use -1 and the (id, text) forms use id.
        // Callers relying on value must pick the overload deliberately.
        this(id, 0, text, iconIndex, 0, data, extraFlags);
    }

    public MenuItem(int id, String text, Object data, int extraFlags) {
        this(id, 0, text, -1, 0, data, extraFlags);
    }

    public MenuItem(int id, String text, int iconIndex, int typeFlags, Object data) {
        this(id, -1, text, iconIndex, typeFlags, data, 0);
    }

    public MenuItem(int id, String text, int iconIndex, int typeFlags, int extraFlags) {
        this(id, -1, text, iconIndex, typeFlags, null, extraFlags);
    }

    public MenuItem(int id, int value, String text, int iconIndex, int typeFlags) {
        this(id, value, text, iconIndex, typeFlags, null, 0);
    }

    public MenuItem(int id, int value, String text, int typeFlags) {
        this(id, value, text, -1, typeFlags, null, 0);
    }

    public MenuItem(int id, String text, int typeFlags) {
        this(id, keyOf(id), text, -1, typeFlags, null, 0);
    }

    public MenuItem(int id, String text) {
        this(id, keyOf(id), text, -1, 0, null, 0);
    }

    public MenuItem(int id, int value, int textId, int typeFlags) {
        this(id, value, stringOf(textId), -1, typeFlags, null, 0);
    }

    public MenuItem(int id, int typeFlags) {
        // Both value and text derive from id: value is id and text is its looked-up string.
        this(id, keyOf(id), stringOf(id), -1, typeFlags, null, 0);
    }

    public MenuItem(int id) {
        this(id, keyOf(id), stringOf(id), -1, 0, null, 0);
    }

    /**
     * Leaves field defaults: iconIndex -1, selectedIndex -1, visible true, owner null and flags 0.
     */
    public MenuItem() {
    }

    public final boolean isEnabled() {
        // An entry counts as enabled only when it is not interactive, not disabled, and its kind
        // is not 0xB. typeFlags 0x1B has kind 0xB, so it yields false. typeFlags 0x40001 set
        // interactive in the constructor, so it also yields false.
        if (!this.interactive && !this.disabled && (this.typeFlags & 0xF) != 0xB) {
            return true;
        }
        return false;
    }

    public final boolean isActionable() {
        // An id of -1 marks an entry that cannot be acted on, as does kind 6.
        return this.id != -1 && (this.typeFlags & 0xF) != 0x6;
    }

    public static int keyOf(int value) {
        return value;
    }

    public static String stringOf(int value) {
        // Shared lookup used by every constructor that takes an int text id.
        return StringManager.getText(value);
    }

    public final String describe(boolean parens) {
        // A null or empty detail returns text alone, which may itself be null.
        if (this.detail == null || this.detail.length() == 0) {
            return this.text;
        }
        if (parens) {
            // text "Sword" and detail "x2" give "Sword (x2)" with parens, or "Sword, x2" without.
            return new StringBuffer().append(this.text).append(" (").append(this.detail).append(")").toString();
        }
        return new StringBuffer().append(this.text).append(", ").append(this.detail).toString();
    }

    public final boolean isSelectable() {
        return isEnabled();
    }

    public String toString() {
        // Lets the entry print as its text. The result is null when text is null.
        return this.text;
    }
}
