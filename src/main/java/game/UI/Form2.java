/*
 * A scrollable form screen that keeps up to 32 items in a fixed array, each with its kind in the
 * low four bits of typeFlags and row-layout flags above them. The add methods append label and
 * field pairs, and the setters find an item by id, change it and call notifyChanged, which records
 * in layoutStamp whether layout can restart at that item or must cover the whole form. Each paint
 * fetches the fonts, runs layoutAll if needed, lets updateScroll pick a vertical shift that keeps
 * the focused item in view, then paints every item inside the viewport by its kind. Keys, softkey
 * commands and taps reach the focused item through sendKey or sendFocusEvent, and setFocus
 * rebuilds the softkey commands and input-field binding for the new focus.
 */
package game.UI;

import game.DataStore;
import game.DeviceInfo;

/**
 * A scrollable form screen that manages a collection of child items
 * such as labels, text blocks, text input fields, radio buttons,
 * checkboxes, on/off toggles, option items, numeric items and dividers.
 * <p>
 * Items can be focused with the keys or selected by tapping.
 *
 * @see game.UI.EditItem
 */
public final class Form2 extends game.UI.WidgetScreen {
    // 0 when the layout is current, -1 for a full relayout, otherwise 1 + index to relayout from
    private int layoutStamp;
    /**
     * Index of the focused item in items, or -1 for none. It changes only through setFocus after
     * construction, which also moves the per-item focus mark.
     */
    protected int focusIndex;
    /**
     * Both fonts are fetched again on every paint by updateMultiTapPage, before smallFont runs
     * layout. The layout helpers measure with them, so they must be set before layoutAll runs.
     */
    protected game.UI.TextRenderer textFont;
    protected game.UI.TextRenderer labelFont;
    /**
     * Receives a MenuItem for the style's commands and for action items. It may be null, and then
     * notifications are dropped.
     */
    private game.UI.Callback listener;
    /**
     * Set by pointerPressed and cleared by pointerReleased, so a release sends the pointer-up
     * event only after a press on this screen.
     */
    private boolean pointerHeld;
    /**
     * Number of used slots in items. Every loop stops here rather than at items.length.
     */
    protected int itemCount3;
    protected game.UI.EditItem[] items;
    /**
     * Gates value stepping of text items in adjustText and setting of the 0x4000 flag in
     * configureNumber. It starts false.
     */
    private static boolean autoFormat = false;
    /**
     * Picks the pair of softkey commands in nextMultiTapLabel. Values 1 to 4 are handled, and any
     * other value leaves the inherited commands as they are.
     */
    private int style;
    /**
     * Copies of the style's two commands, taken before focus-based swaps, so handleCommand can
     * tell them apart from per-item commands.
     */
    private int defaultLeft;
    private int defaultRight;
    /**
     * Count of rows whose bottom lies below the viewport, as found by updateScroll, or -1 when
     * every row fits. It is passed to the scroll bar.
     */
    private int overflowRows;
    /**
     * Vertical offset added to every item's y when painting and hit-testing. updateScroll
     * recomputes it each frame so the focused item stays visible.
     */
    private int scrollShift;
    /**
     * Total number of row changes counted by updateScroll, and pageStart is the count of
     * overflowing rows up to the focused item. Both feed paintScrollBar.
     */
    private int columnTotal;
    private int pageStart;

    /**
     * Creates a new multi-purpose form.
     */
    public Form2(String title, int style, game.UI.Callback l) {
        this.listener = l;
        this.title = title;
        // Capacity is fixed at 32, and appendItem does not grow the array.
        this.items = new game.UI.EditItem[32];
        this.itemCount3 = 0;
        // -1 means no focus yet, and deleteOrClear moves focus to the first actionable item when
        // it shows the form.
        this.focusIndex = -1;
        this.style = style;
    }

    /**
     * Creates a new multi-purpose form titled with the localized text for the id.
     */
    public Form2(int textId, int style, game.UI.Callback l) {
        this(game.StringManager.getText(textId), style, l);
    }

    /**
     * Sets the title to the localized text for the id, for a form shown under several titles.
     */
    public final void setTitleId(int textId) {
        this.title = game.StringManager.getText(textId);
    }

    /**
     * Creates an uninitialised form.
     */
    public Form2() {
    }

    /**
     * Adds a checkbox item that ends its row.
     */
    public final void addCheckbox(int id, String text) {
        // 257 is 0x101: kind 1 (checkbox) in the low nibble plus 0x100, which makes layoutAll
        // start a new row after it.
        appendItem(new game.UI.EditItem(id, text, 257));
    }

    /**
     * Adds a label followed by an action item that notifies the listener
     * when activated.
     */
    public final void addTitledItem(int labelFlags, String prompt, String initialText) {
        // Labels get id -1, so id lookups such as findItem(-1) return the first label.
        game.UI.EditItem e = new game.UI.EditItem(-1, prompt, 6);
        appendItem(e);

        // 780 is 0x30C: kind 12 (action item) with 0x100 ending the row and 0x200, which makes
        // layoutAll push the item flush against the row's right edge.
        e = new EditItem(labelFlags, initialText, 780);
        appendItem(e);
    }

    /**
     * Adds a label followed by an option item that cycles through its choices
     * and ends its row.
     */
    private void addTimeItem(int labelFlags, String prompt) {
        game.UI.EditItem e = new game.UI.EditItem(-1, prompt, 6);
        appendItem(e);

        // 773 is 0x305: kind 5 (option item) with the row-end and right-align flags.
        e = new EditItem(labelFlags, "", 773);
        appendItem(e);
    }

    /**
     * Same as addTimeItem, using the localized text for the id as the label.
     */
    public final void addTimeItemById(int titleId) {
        addTimeItem(titleId, game.StringManager.getText(titleId));
    }

    /**
     * Adds a label followed by an option item that cycles through its choices.
     */
    public final void addChoiceItem(int commandId, String label) {
        game.UI.EditItem item = new game.UI.EditItem(-1, label, 6);
        appendItem(item);

        // Kind 5 with no layout flags, so the next added item can share its row.
        item = new game.UI.EditItem(commandId, "", 5);
        appendItem(item);
    }

    /**
     * Adds a label followed by two text input fields.
     */
    public final void clearFormState(int idA, int idB, String label) {
        game.UI.EditItem item = new game.UI.EditItem(-1, label, 6);
        appendItem(item);

        // Both fields are kind 4 with no row flags, so layoutAll places the label and both fields
        // on one row while the width allows.
        item = new game.UI.EditItem(idA, "", 4);
        appendItem(item);

        item = new game.UI.EditItem(idB, "", 4);
        appendItem(item);
    }

    /**
     * Adds a label followed by a text input field that ends its row.
     */
    public final void addMaskedItem(int labelFlags, String label) {
        game.UI.EditItem e = new game.UI.EditItem(-1, label, 6);
        appendItem(e);

        // 772 is 0x304: a kind 4 text field with the row-end and right-align flags. Masking of its
        // text depends only on setItemType giving it state 4.
        e = new game.UI.EditItem(labelFlags, "", 772);
        appendItem(e);
    }

    /**
     * Same as addMaskedItem, using the localized text for the id as the label.
     */
    public final void addMaskedItemById(int titleId) {
        addMaskedItem(titleId, game.StringManager.getText(titleId));
    }

    /**
     * Adds a label followed by a text input field.
     */
    public final void addSecretItem(int labelFlags, String label) {
        game.UI.EditItem e = new game.UI.EditItem(-1, label, 6);
        appendItem(e);

        // Plain kind 4 field with no flags, so it keeps flowing on the label's row.
        e = new game.UI.EditItem(labelFlags, "", 4);
        appendItem(e);
    }

    private void appendItem(game.UI.EditItem e) {
        // There is no bounds check, so a 33rd item throws ArrayIndexOutOfBoundsException. Setting
        // -1 forces the next paint to lay out every item.
        items[itemCount3++] = e;
        layoutStamp = -1;
    }

    /**
     * Makes the most recently added item end its row.
     */
    public final void cancelRepeatTimer() {
        if (itemCount3 > 0) {
            // Sets the row-end flag on the last item only; it does nothing on an empty form.
            items[itemCount3 - 1].typeFlags |= 0x100;
        }
    }

    /**
     * Adds a label followed by an on/off toggle that ends its row.
     */
    public final void addDateItem(int labelFlags, String label) {
        game.UI.EditItem e = new game.UI.EditItem(-1, label, 6);
        appendItem(e);

        // 775 is 0x307: kind 7 (on/off toggle) with the row-end and right-align flags.
        e = new game.UI.EditItem(labelFlags, "", 775);
        appendItem(e);
    }

    /**
     * Same as addDateItem, using the localized text for the id as the label.
     */
    public final void addDateItemById(int labelFlags) {
        addDateItem(labelFlags, game.StringManager.getText(labelFlags));
    }

    /**
     * Adds a radio button that ends its row.
     */
    public final void addRadioItem(int labelFlags, String label) {
        // 258 is 0x102: kind 2 (radio) ending its row. Every kind 2 item in the form belongs to
        // one group, as selectRadio shows.
        game.UI.EditItem e = new game.UI.EditItem(labelFlags, label, 258);
        appendItem(e);
    }

    /**
     * Adds a radio button labelled with the localized text for the id.
     */
    public final void addRadioItemById(int titleId) {
        addRadioItem(titleId, game.StringManager.getText(titleId));
    }

    /**
     * Adds a horizontal divider line.
     */
    public final void resetBlink() {
        // 266 is 0x10A: kind 10 (divider) ending its row. layoutDivider gives it the full width
        // and a height of 3.
        appendItem(new game.UI.EditItem(-1, "", 266));
    }

    /**
     * Adds a block of wrapped text that ends its row.
     */
    public final void addCountItem(int labelFlags, String label) {
        // 262 is 0x106: kind 6 wrapped text ending its row, carrying its own id unlike labels.
        game.UI.EditItem e = new game.UI.EditItem(labelFlags, label, 262);
        appendItem(e);
    }

    /**
     * Adds a block of wrapped text using the localized text for the id.
     */
    public final void addCountItemById(int titleId) {
        addCountItem(titleId, game.StringManager.getText(titleId));
    }

    private void clearMultiTap() {
        // Gives focus to the first actionable item only when nothing is focused yet; moveFocus
        // goes forward from -1 to index 0.
        if (focusIndex < 0 && itemCount3 > 0) {
            moveFocus(1, false);
        }
    }

    protected final void handleCommand(int commandId) {
        // The style's left command always goes to the listener, and so does its right command
        // unless the focused item is an action item. Any other command, such as 13 or 5 placed on
        // a softkey by nextMultiTapLabel, is passed to the focused item as a game action.
        if (commandId == defaultRight && !commitMultiTap() || commandId == defaultLeft || forwardAllCommands()) {
            notifyListener(commandId);
        } else {
            // -99999 stands in for a key code, so the handlers see only the command in gameAction.
            // For a focused action item, the right command ends in handleAction, which notifies
            // with the item's id.
            sendKey(-99999, commandId);
        }
    }

    private void notifyListener(int cmd) {
        // Any Throwable from the listener is caught and printed, so a listener failure does not
        // escape into key or pointer handling.
        try {
            if (listener != null) {
                listener.accept(new MenuItem(cmd));
            }
        } catch (Throwable e) {
            System.out.println("Exc in form " + e);
        }
    }

    private void handleCheckKey(game.UI.EditItem item, int keyCode, int gameAction) {
        boolean changed = false;

        // 13 is the toggle command from softkeys or taps. Any other positive action is a command
        // this item ignores, and 0 means a raw key whose game action is checked below.
        if (gameAction == 13) {
            changed = true;
        } else if (gameAction > 0) {
            return;
        } else {
            switch (getGameAction(keyCode)) {
                case 2:
                case 5:
                    changed = true;
                    break;
                default:
                    break;
            }
        }

        if (changed) {
            // Flips the state and then marks the item for partial relayout, so its "on"/"off" text
            // is measured again.
            item.active = !item.active;
            notifyChanged(item.id);
        }
    }

    private void handleAction(game.UI.EditItem item, int gameAction) {
        // Fires for any nonzero action, including a pointer release, where sendFocusEvent passes
        // the item's id as the action.
        if (gameAction != 0) {
            notifyListener(item.id);
        }
    }

    private void cycleOption(game.UI.EditItem item, int gameAction) {
        // Only command 13 cycles. Raw keys and other commands leave the option unchanged.
        if (gameAction != 13) {
            return;
        }
        if (item.options != null) {
            // Wraps around, so with three options index 2 moves to 0. An item without options
            // ignores the command.
            if (++item.optionIndex >= item.options.length) {
                item.optionIndex = 0;
            }
            item.text = item.options[item.optionIndex];
            notifyChanged(item.id);
        }
    }

    private void adjustText(game.UI.EditItem item, int keyCode, int gameAction) {
        int step = 1;
        String oldText = item.text;
        // Command 5 clears through the inherited handleClearKey. A raw key with game action 2
        // steps down and 5 steps up, and any other key returns without change.
        if (gameAction == 5) {
            handleClearKey();
        } else if (gameAction > 0) {
            return;
        } else {
            switch (getGameAction(keyCode)) {
                case 2: step = -1; break;
                case 5: break;
                default: return;
            }
            // Stepping applies only to items with a positive rangeStep while autoFormat is on. The
            // result is clamped to the item's range.
            if (item.rangeStep > 0 && autoFormat) {
                int v = game.TextUtil.parseInt(item.text, 0);
                v += step * item.rangeStep;
                item.text = "" + item.clamp(v);
            }
        }
        // Compares against the text saved before the change, so notifications and relayout happen
        // only when the text actually changed.
        if (!oldText.equals(item.text)) {
            notifyChanged(item.id);
        }
    }

    private void activateItem(game.UI.EditItem item, int keyCode, int gameAction) {
        // Command 13 and raw game actions 2 and 5 select this radio and clear the others. Other
        // commands are ignored.
        if (gameAction == 13) {
            selectRadio(item.id);
        } else if (gameAction > 0) {
        } else {
            switch (getGameAction(keyCode)) {
                case 2:
                case 5:
                    selectRadio(item.id);
                    break;
                default:
                    break;
            }
        }
    }

    private void adjustValue(game.UI.EditItem item, int keyCode, int gameAction) {
        int step = 1;
        int oldValue = item.value;
        if (gameAction > 0) {
            return;
        }
        // Case 2 falls through into case 5, so both apply the step, and case 2 negates it first.
        // With value 10 and rangeStep 5, action 2 gives clamp(5) and action 5 gives clamp(15).
        switch (getGameAction(keyCode)) {
            case 2:
                step = -1;
            case 5:
                if (item.rangeStep > 0) {
                    item.value = item.clamp(item.value + step * item.rangeStep);
                }
            default:
        }
        if (oldValue != item.value) {
            notifyChanged(item.id);
        }
    }

    private void refreshTimeValue(game.UI.EditItem item) {
        // Writes to the focused item rather than the argument; commitFocused passes the focused
        // item, so both are the same.
        items[focusIndex].text = getInputText();
        notifyChanged(item.id);
    }

    private void notifyChanged(int cmd) {
        int idx = indexOf(cmd);
        // A single pending change keeps a partial relayout from that item, and a second different
        // item forces a full relayout. For example, stamp 0 with a change at index 3 gives 4, and
        // a later change at index 5 gives -1. An unknown id with stamp 0 gives 0, so no relayout
        // happens.
        layoutStamp = (layoutStamp == 0 || layoutStamp == idx + 1) ? idx + 1 : -1;
        requestRedraw();
    }

    public final void commitFocused() {
        if (focusIndex >= 0) {
            // Only kind 4 text fields pull the text back from the shared input field.
            switch (items[focusIndex].typeFlags & 0x000F) {
                case 4:
                    refreshTimeValue(items[focusIndex]);
                    break;
                default:
            }
        }
    }

    public final void clearItem(int itemId) {
        game.UI.EditItem e = findItem(itemId);
        if (e == null) {
            return;
        }
        // Resets the cursor as well, so the next edit starts at position 0.
        e.text = "";
        e.cursor = 0;
        notifyChanged(itemId);
    }

    private void paintCheckOrRadio(ShapePainter g, game.UI.EditItem item, boolean isCheckbox) {
        // Geometry is read from the layout fields: rowIndex is x, colIndex is y, lineCount is
        // width and maxLength is height, inset by 2 on each side.
        int x = item.rowIndex + 2;
        int y = item.colIndex + 2 + scrollShift;
        int w = item.lineCount - 4;
        int h = item.maxLength - 4;

        // isPassword marks the focused item, as setFocus sets it, so only that item gets the
        // double outline.
        if (item.isPassword) {
            g.setColor(game.UI.WidgetScreen.colorShadow);
            g.drawRect(x - 1, y - 1, w + 1, h + 1);
            g.drawRect(x, y, w - 1, h - 1);
        }

        y++;
        g.setColor(game.UI.WidgetScreen.colorInk);

        // The mark is square and kept even. For an item 20 high, h is 16, so s is 12; for 21 high,
        // h is 17, so s is 12 again.
        int s = h - 4 - (h & 1);

        if (!isCheckbox) {
            g.drawArc(x, y, s, s, 0, 360);
            if (item.active) {
                g.fillArc(x + 2, y + 2, s - 3, s - 3, 0, 360);
            }
        } else {
            g.drawRect(x, y, s, s);
            if (item.active) {
                g.drawLine(x + 2, y + s / 2, x + s / 2, y + s - 2);
                g.drawLine(x + s - 2, y + 2, x + s / 2, y + s - 2);
            }
        }

        // hintText was truncated by layoutTextField to fit beside the mark.
        textFont.drawString(g, item.hintText, x + s + 2, y + s / 2, 6);
    }

    private void paintDivider(ShapePainter g, game.UI.EditItem item) {
        g.setColor(game.UI.WidgetScreen.colorInk);
        // A one-pixel horizontal line inset by 1 from both ends of the item's width.
        g.drawLine(item.rowIndex + 1, item.colIndex + 1 + scrollShift,
                item.rowIndex + item.lineCount - 1, item.colIndex + 1 + scrollShift);
    }

    private void paintText(ShapePainter g, game.UI.EditItem item) {
        g.setColor(game.UI.WidgetScreen.colorInk);
        // Wraps within the item's width, which layoutRadioItem set to the full row when the text
        // needs more than one line.
        TextRenderer.wrapText(item.text, g, textFont, item.rowIndex + 1,
                item.colIndex + 3 + scrollShift, item.lineCount, 0, 0, null, 20, false);
    }

    private void paintSelectable(ShapePainter g, game.UI.EditItem item) {
        // The inset box is stored in the item for paintEditBox: x and y in lineHeight and
        // charWidth, width and height in padTop and padLeft.
        item.lineHeight = item.rowIndex + 2;
        item.charWidth = item.colIndex + 2 + scrollShift;
        item.padTop = item.lineCount - 4;
        item.padLeft = item.maxLength - 5;
        paintEditBox(g, labelFont, item, true);
    }

    public final boolean isChecked(int id) {
        game.UI.EditItem e = findItem(id);
        if (e == null) {
            return false;
        }
        return e.active;
    }

    public final int getItemType(int id) {
        game.UI.EditItem e = findItem(id);
        if (e == null) {
            return -1;
        }
        // Returns the option index of a cycling item, or -1 when the id is not found.
        return e.optionIndex;
    }

    public final String getItemText(int id) {
        game.UI.EditItem e = findItem(id);
        if (e == null) {
            return null;
        }
        return e.text;
    }

    public final int getItemNumber(int id) {
        game.UI.EditItem e = findItem(id);
        if (e == null) {
            return 0;
        }
        // The text is parsed and clamped to the item's range, so out-of-range text yields the
        // nearest bound.
        int value = game.TextUtil.parseInt(e.text, 0);
        return e.clamp(value);
    }

    public final String getFormattedValue(int id) {
        game.UI.EditItem e = findItem(id);
        if (e == null) {
            return "";
        }
        // Only states 6 (time) and 7 (date) are reformatted; any other item returns its raw text.
        if (e.state != 6 && e.state != 7) {
            return e.text;
        }
        game.DateTime dt = new game.DateTime();
        if (!fillValue(id, dt)) {
            return "";
        }
        // Dates are stored day first by setItemFromValue but returned year first here. Times come
        // back in compact form.
        if (e.state == 7) {
            return dt.formatYmd();
        }
        return dt.formatCompactTime();
    }

    private boolean fillValue(int id, game.DateTime dt) {
        game.UI.EditItem e = findItem(id);
        if (e == null) {
            return false;
        }
        if (e.state == 7) {
            // Stored date text is day-month-year. A zero result from parseDateTime counts as a
            // parse failure.
            long parsed = dt.parseDateTime(e.text, game.DateTime.FORMAT_DMY);
            return parsed != 0L ? true : false;
        } else if (e.state == 6) {
            return dt.parseTime(e.text);
        }
        return false;
    }

    public final game.UI.EditItem findItem(int id) {
        // Linear scan that returns the first match, so duplicate ids hide later items.
        for (int i = 0; i < itemCount3; i++) {
            if (items[i].id == id) {
                return items[i];
            }
        }
        return null;
    }

    private int indexOf(int id) {
        for (int i = 0; i < itemCount3; i++) {
            if (items[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    public final String getItemString(int id) {
        game.UI.EditItem e = findItem(id);
        if (e == null) {
            return null;
        }
        return e.text;
    }

    public final boolean isItemChecked(int id) {
        return isChecked(id);
    }

    public final int insertSelectedChar() {
        for (int i = 0; i < itemCount3; i++) {
            // Returns the id of the first selected radio, or -1 when none is selected.
            if ((items[i].typeFlags & 0x000F) == 2 && items[i].active) {
                return items[i].id;
            }
        }
        return -1;
    }

    private boolean commitMultiTap() {
        // On devices with extraFlagQ set, the right command always goes to the listener.
        if (DeviceInfo.extraFlagQ) {
            return false;
        }
        if (focusIndex >= 0) {
            // Only a focused action item (kind 12) takes the right command for itself.
            int type = items[focusIndex].typeFlags & 0x000F;
            if (type == 12) {
                return true;
            }
        }
        return false;
    }

    private static boolean forwardAllCommands() {
        return false;
    }

    protected final void onKeyEvent(int keyCode, boolean pressed) {
        // The inherited preprocessor gets the first look, and when it consumes the key, focus and
        // items see nothing.
        if (preprocessKey(keyCode, pressed)) {
            return;
        }
        // Game action 1 moves focus back and 6 moves it forward, both wrapping. Other keys go to
        // the focused item with game action 0, so the handlers look up the key themselves.
        switch (getGameAction(keyCode)) {
            case 1:
                moveFocus(-1, false);
                break;
            case 6:
                moveFocus(1, false);
                break;
            default:
                sendKey(keyCode, 0);
                break;
        }
    }

    private void layoutTextItem(game.UI.EditItem item) {
        // Action items display their text unchanged and take their size from sizeItem.
        item.hintText = item.text;
        sizeItem(item);
    }

    private void layoutFormattedItem(game.UI.EditItem item) {
        switch (item.state) {
            case 4:
                // State 4 shows five asterisks whatever the length, and empty text stays empty.
                int len = item.text.length();
                if (len > 0) {
                    item.hintText = "*****";
                } else {
                    item.hintText = item.text;
                }
                break;
            case 5:
                // State 5 prefixes a currency sign and shows a fixed placeholder while empty.
                item.unitText = DataStore.euroSign + " ";
                if (item.text.length() == 0) {
                    item.hintText = "PM";
                } else {
                    item.hintText = item.unitText + item.text;
                }
                break;
            case 6:
                item.unitText = ":";
                int n = item.text.length();
                // Separators go after the second and fourth characters: "123045" becomes
                // "12:30:45", "1234" becomes "12:34:" and "123" becomes "12:3".
                if (n >= 4) {
                    item.hintText = item.text.substring(0, 2) + ":" + item.text.substring(2, 4) + ":"
                            + game.TextUtil.substringSafe(item.text, 4, n);
                } else if (n >= 2) {
                    item.hintText = item.text.substring(0, 2) + ":"
                            + game.TextUtil.substringSafe(item.text, 2, n);
                } else {
                    item.hintText = item.text;
                }
                break;
            case 7:
                item.unitText = "/";
                int len2 = item.text.length();
                // Same splitting with "/": "12345678" becomes "12/34/5678".
                if (len2 >= 4) {
                    item.hintText = item.text.substring(0, 2) + "/" + item.text.substring(2, 4) + "/"
                            + game.TextUtil.substringSafe(item.text, 4, len2);
                } else if (len2 >= 2) {
                    item.hintText = item.text.substring(0, 2) + "/"
                            + game.TextUtil.substringSafe(item.text, 2, len2);
                } else {
                    item.hintText = item.text;
                }
                break;
            default:
                item.hintText = item.text;
                break;
        }
        sizeItem(item);
    }

    private void layoutAll(boolean pageWrap) {
        int lineWidth = 0;
        int rowWidth;
        int maxW;
        int rowX;
        int rowY;

        // Page-wrap mode starts at 0 with a right edge that grows to the widest row. The form's
        // own call passes false, which lays out inside the inner area.
        if (pageWrap) {
            maxW = getScreenWidth() - game.GuiResources.spacing;
            rowX = 0;
            rowY = 0;
            if (DeviceInfo.fileConnSupportedFlag) {
                maxW = DeviceInfo.canvasWidth / 4;
            }
            rowWidth = 0;
        } else {
            rowX = innerX;
            rowY = innerY;
            maxW = innerWidth - game.GuiResources.spacing;
            rowWidth = rowX + maxW;
        }

        int rightEdge = rowWidth;

        // A stamp of -1 gives -2 and a stamp of 0 gives -1, both meaning a full pass. A stamp of k
        // + 1 restarts at item k.
        int restart = layoutStamp - 1;
        int startIdx;

        if (restart < 0 || restart >= itemCount3) {
            startIdx = 0;
            restart = -1;
        } else {
            startIdx = restart;
            // A partial pass resumes from the row cursor saved in the previous item's selectEnd,
            // blinkPhase and selectStart, so earlier items keep their positions.
            if (restart > 0) {
                rowX = items[startIdx - 1].selectEnd;
                rowY = items[startIdx - 1].blinkPhase;
                lineWidth = items[startIdx - 1].selectStart;
            }
        }

        for (int i = startIdx; i < itemCount3; i++) {
            game.UI.EditItem item = items[i];
            // Hidden items are skipped entirely and keep their old geometry.
            if (item.visible) {
            int oldW = item.lineCount;
            int oldH = item.maxLength;
            int oldRow = item.colIndex;

            // Each kind sets the item's width in lineCount and its height in maxLength. Kinds
            // without a case keep their previous size.
            switch (item.typeFlags & 0x000F) {
                case 1:
                    layoutTextField(item, maxW);
                    break;
                case 2:
                    layoutTextField(item, maxW);
                    break;
                case 4:
                case 5:
                    layoutFormattedItem(item);
                    break;
                case 6:
                    layoutRadioItem(item, maxW);
                    break;
                case 7:
                    layoutBooleanItem(item);
                    break;
                case 9:
                    layoutNumberItem(item);
                    break;
                case 10:
                    layoutDivider(item, maxW);
                    break;
                case 12:
                    layoutTextItem(item);
                    break;
                default:
                    break;
            }

            // No item may be wider than the usable width.
            if (item.lineCount > maxW) {
                item.lineCount = maxW;
            }

            // In page-wrap mode the right edge grows to fit, so the check below only triggers for
            // right-aligned items.
            if (pageWrap && rowX + item.lineCount > rightEdge) {
                rightEdge = rowX + item.lineCount;
            }

            // Overflowing items and 0x200 items are right-aligned. With rightEdge 200, rowX 150
            // and width 80, newX is 120, which is below 150, so the item starts a new row at x
            // 120. The previous item is stretched to the right edge either way.
            if (rowX + item.lineCount > rightEdge || (item.typeFlags & 0x200) != 0) {
                int newX = rightEdge - item.lineCount;
                if (newX < rowX) {
                    rowX = newX;
                    rowY += lineWidth;
                    if (i > 0) {
                        items[i - 1].lineCount = rightEdge - items[i - 1].rowIndex;
                    }
                    lineWidth = 0;
                } else {
                    rowX = newX;
                    if (i > 0) {
                        items[i - 1].lineCount = rightEdge - items[i - 1].rowIndex;
                    }
                }
            }

            item.rowIndex = rowX;
            item.colIndex = rowY;

            // A row is as tall as its tallest item so far.
            if (lineWidth < item.maxLength) {
                lineWidth = item.maxLength;
            }

            // The row-end flag returns the cursor to the left, advances by the row height and
            // stretches the item to the right edge.
            if ((item.typeFlags & 0x100) != 0) {
                rowX = innerX;
                rowY += lineWidth;
                item.lineCount = rightEdge - item.rowIndex;
                lineWidth = 0;
            } else {
                rowX += item.lineCount;
            }

            // The cursor is saved in each item, so a later partial pass can resume right after it.
            item.selectEnd = rowX;
            item.blinkPhase = rowY;
            item.selectStart = lineWidth;

            // In a partial pass, layout stops at the first item whose width, height and row are
            // unchanged, since nothing after it can move. Otherwise it continues in full.
            if (restart >= 0) {
                if (oldW == item.lineCount && oldH == item.maxLength && oldRow == item.colIndex) {
                    break;
                }
                restart = -1;
            }
            }
        }
    }

    private void smallFont() {
        // Skips layout while the stamp says it is current, then marks it current after a pass.
        if (layoutStamp == 0) {
            return;
        }
        layoutAll(false);
        layoutStamp = 0;
    }

    private void layoutBooleanItem(game.UI.EditItem item) {
        // Text ids 215 and 214 give the shown word for the on and off states.
        item.hintText = game.StringManager.getText(item.active ? 215 : 214);
        sizeItem(item);
    }

    private void layoutTextField(game.UI.EditItem item, int lineHeight) {
        // The text is truncated to leave room for the mark drawn by paintCheckOrRadio. The item
        // takes the full row width.
        item.hintText = textFont.truncate(item.text, lineHeight - 8 - textFont.getLineHeight(), false);
        item.lineCount = lineHeight;
        item.maxLength = labelFont.getLineHeight() + 6;
    }

    private static void layoutDivider(game.UI.EditItem item, int lineHeight) {
        item.lineCount = lineHeight;
        item.maxLength = 3;
    }

    private void layoutRadioItem(game.UI.EditItem item, int lineHeight) {
        // Single-line text is sized to fit, and text that wraps takes the full width. Height grows
        // by one line height per wrapped line.
        int nl = TextRenderer.countLines(item.text, textFont, lineHeight);
        if (nl > 1) {
            item.lineCount = lineHeight;
        } else {
            item.lineCount = textFont.measureString(item.text) + 2;
        }
        item.maxLength = nl * textFont.getLineHeight() + 6;
    }

    private void layoutNumberItem(game.UI.EditItem item) {
        // Number items display their integer value, not their text.
        item.hintText = Integer.toString(item.value);
        sizeItem(item);
    }

    private void sizeItem(game.UI.EditItem item) {
        int h = labelFont.getLineHeight();
        int w = labelFont.measureString(item.hintText);
        // The width is at least scrollX digit widths. For example, with hint width 40 and "0" 7
        // wide, scrollX 5 gives 35, so 40 stays and lineCount becomes 50.
        int dw = labelFont.measureString("0") * item.scrollX;
        if (w < dw) {
            w = dw;
        }
        // Kind 4 fields get one extra line height of width when the screen uses wide softkeys.
        if ((item.typeFlags & 0x000F) == 4 && isWideSoftkeys()) {
            w += h;
        }
        item.lineCount = w + 10;
        item.maxLength = h + 7;
    }

    private void moveFocus(int dir, boolean skipLabels) {
        if (itemCount3 <= 0) {
            return;
        }

        int start = focusIndex;
        boolean skip = skipLabels;
        int newIndex = focusIndex;

        for (int i = 0; i < itemCount3; i++) {
            // With skipLabels, moving forward skips until an item with the row-end flag has been
            // passed, which jumps to the next row. Moving backward checks after the step instead.
            if (skip && dir > 0) {
                skip = (items[newIndex].typeFlags & 0x100) == 0;
            }

            newIndex += dir;
            // Wraps both ways: from -1 or 0, moving back lands on the last item, and moving past
            // the end lands on 0.
            if (newIndex < 0) {
                newIndex = itemCount3 - 1;
            }
            if (newIndex >= itemCount3) {
                newIndex = 0;
            }

            if (skip && dir < 0) {
                skip = (items[newIndex].typeFlags & 0x100) == 0;
            }

            // At most itemCount3 steps are tried. If no actionable item is found, focus is set
            // again to where it was.
            if (skip || !items[newIndex].isActionable()) {
                continue;
            }

            start = newIndex;
            break;
        }

        // setFocus runs even when focus did not move, so softkeys and layout are refreshed anyway.
        setFocus(start);
    }

    protected final void paintFrame(ShapePainter g) {
        // The fonts must be fetched before smallFont, because layout measures with them, and
        // layout must finish before updateScroll reads the positions.
        paintOutline(g);
        updateMultiTapPage();
        smallFont();

        updateScroll(focusIndex);
        for (int i = 0; i < itemCount3; i++) {
            game.UI.EditItem item = items[i];
            // Items that are only partly inside the viewport are not drawn at all.
            if (item.colIndex + scrollShift < innerY
                    || item.colIndex + item.maxLength + scrollShift > innerY + innerHeight) {
                continue;
            }
            if (!item.visible) {
                continue;
            }
            // While memoryOk is set and alignedFlag is not, only the focused item is repainted.
            // memoryOk is cleared at the end of every frame.
            if (memoryOk && !item.isPassword && !alignedFlag) {
                continue;
            }

            // Kinds 1 and 2 share one painter with a square or round mark, kind 6 is plain text,
            // kind 10 is a line, and every other kind is drawn as an edit box.
            switch (item.typeFlags & 0x000F) {
                case 1:
                    paintCheckOrRadio(g, item, true);
                    break;
                case 2:
                    paintCheckOrRadio(g, item, false);
                    break;
                case 6:
                    paintText(g, item);
                    break;
                case 10:
                    paintDivider(g, item);
                    break;
                default:
                    paintSelectable(g, item);
                    break;
            }
        }

        paintScrollBar(g, pageStart, overflowRows, columnTotal - 1);
        memoryOk = false;
    }

    private void sendKey(int keyCode, int gameAction) {
        if (focusIndex < 0) {
            return;
        }
        game.UI.EditItem item = items[focusIndex];

        // Kinds 1 and 7 both toggle active. Kinds without a case, such as labels and dividers,
        // ignore input.
        switch (item.typeFlags & 0x000F) {
            case 1:
            case 7:
                handleCheckKey(item, keyCode, gameAction);
                break;
            case 4:
                adjustText(item, keyCode, gameAction);
                break;
            case 5:
                cycleOption(item, gameAction);
                break;
            case 2:
                activateItem(item, keyCode, gameAction);
                break;
            case 9:
                adjustValue(item, keyCode, gameAction);
                break;
            case 12:
                handleAction(item, gameAction);
                break;
            default:
        }
    }

    private void sendFocusEvent(int eventType) {
        if (focusIndex < 0) {
            return;
        }
        game.UI.EditItem item = items[focusIndex];
        // Event 0 is a tap on the already focused item, sent as command 13, so toggles flip,
        // options cycle and radios select.
        if (eventType == 0) {
            switch (item.typeFlags & 0x000F) {
                case 1:
                case 7:
                    handleCheckKey(item, 0, 13);
                    break;
                case 5:
                    cycleOption(item, 13);
                    break;
                case 2:
                    activateItem(item, 0, 13);
                    break;
                default:
                    break;
            }
        }
        // Event 2 is the pointer release. Action items fire on release, so a first tap focuses
        // them on press and fires them on release.
        if (eventType == 2) {
            switch (item.typeFlags & 0x000F) {
                case 12:
                    handleAction(item, item.id);
                    break;
                default:
                    break;
            }
        }
    }

    protected final void pointerPressed(int x, int y) {
        // Hit-testing uses inclusive edges and the current scroll shift. The first item containing
        // the point wins.
        for (int i = 0; i < itemCount3; i++) {
            game.UI.EditItem item = items[i];
            if (x >= item.rowIndex && x <= item.rowIndex + item.lineCount
                    && y >= item.colIndex + scrollShift && y <= item.colIndex + scrollShift + item.maxLength) {
                // A tap on a label focuses the first actionable item at or after it. When none
                // follows, the tap does nothing.
                for (int j = i; j < itemCount3; j++) {
                    if (items[j].isActionable()) {
                        if (focusIndex == j) {
                            // pointerHeld is normally false here, so an item is activated once per
                            // tap.
                            sendFocusEvent(pointerHeld ? 1 : 0);
                        } else {
                            setFocus(j);
                        }
                        break;
                    }
                }
                break;
            }
        }
        pointerHeld = true;
    }

    protected final void pointerReleased(int x, int y) {
        if (pointerHeld) {
            sendFocusEvent(2);
        }
        pointerHeld = false;
    }

    private void setFocus(int newIndex) {
        focusIndex = newIndex;
        for (int i = 0; i < itemCount3; i++) {
            // Only the new focus keeps the focus mark used by painting.
            items[i].isPassword = (i == newIndex);
        }
        // The softkeys and the bound input field depend on the focused kind, so both are rebuilt
        // on every focus change.
        nextMultiTapLabel();
        openOptionsMenu();
        // A full relayout is forced because the focused item's size can change.
        layoutStamp = -1;
        forceRedraw();
    }

    public final void setChecked(int itemId, boolean checked) {
        game.UI.EditItem e = findItem(itemId);
        if (e == null) {
            return;
        }
        // Sets the state directly: for a radio, other radios stay as they are, unlike selectRadio.
        e.active = checked;
        notifyChanged(itemId);
    }

    public final void setOptions(int itemId, String[] options, String current) {
        game.UI.EditItem e = findItem(itemId);
        if (e == null) {
            return;
        }
        e.selectOption(options, current);
        notifyChanged(itemId);
    }

    public final void setItemType(int elementId, int state) {
        game.UI.EditItem e = findItem(elementId);
        if (e == null) {
            return;
        }
        e.state = state;

        // State 4 masks the text in layoutFormattedItem and also sets the 0x4000 flag.
        if (state == 4) {
            e.typeFlags |= 0x4000;
        }
        if (state == 7) {
            // Date and time items become numeric with 8-digit and 6-digit maxima. The limits 10
            // and 8 equal those digit counts plus the two separators layoutFormattedItem inserts.
            configureNumber(elementId, 0, 99999999, 1);
            setItemLimits(elementId, 10, 10);
        }
        if (state == 6) {
            configureNumber(elementId, 0, 999999, 1);
            setItemLimits(elementId, 8, 8);
        }
    }

    private void setNumericValue(int itemId, int value) {
        game.UI.EditItem e = findItem(itemId);
        if (e == null) {
            return;
        }
        // The value is clamped to the range and the cursor placed after the last character.
        e.text = Integer.toString(e.clamp(value));
        e.cursor = e.text.length();
        notifyChanged(itemId);
    }

    public final void setNumberRange(int itemId, int defaultVal, int minVal, int maxVal, int step) {
        // The range must be set first so the default is clamped against it.
        configureNumber(itemId, minVal, maxVal, step);
        setNumericValue(itemId, defaultVal);
    }

    public final void configureNumber(int itemId, int minVal, int maxVal, int step) {
        game.UI.EditItem e = findItem(itemId);
        if (e == null) {
            return;
        }
        // The state changes to 1 only while isEditing is false.
        if (!e.isEditing()) {
            e.state = 1;
        }
        if (step > 0 && autoFormat) {
            e.typeFlags |= 0x4000;
        } else {
            e.typeFlags &= ~0x4000;
        }
        e.setRange(minVal, maxVal, step);

        // number of decimal digits of maxVal
        int bits = 1;
        int pwr = 10;
        // maxVal 250 gives 3: 250 ≥ 10 makes 2, 250 ≥ 100 makes 3, and 250 < 1000 stops. Values
        // below 10, including negatives, give 1.
        while (maxVal >= pwr) {
            bits++;
            pwr *= 10;
        }
        e.setOffset(bits, bits);
    }

    public final void setItemText(int id, String text) {
        game.UI.EditItem e = findItem(id);
        if (e == null) {
            return;
        }
        // Date input is parsed year first and stored day first through setItemFromValue. Text that
        // fails to parse leaves the item empty.
        if (e.state == 6 || e.state == 7) {
            game.DateTime dt = new game.DateTime();
            if (e.state == 7) {
                dt.parseDateTime(text, game.DateTime.FORMAT_YMD);
            } else {
                dt.parseTime(text);
            }
            setItemFromValue(id, dt);
            return;
        }

        // null is stored as empty text, and state 3 shows "@" instead of empty.
        if (text == null) {
            text = "";
        }
        if (e.state == 3 && text.length() == 0) {
            text = "@";
        }

        // Numeric items store the clamped integer, so "150" with a maximum of 99 becomes "99".
        if (e.isEditing() && text.length() > 0) {
            int val = game.TextUtil.parseIntOrZero(text);
            e.text = Integer.toString(e.clamp(val));
        } else {
            e.text = text;
        }

        e.cursor = e.text.length();
        notifyChanged(id);
    }

    public final void setItemTextWithRange(int id, String text, int offsetLeft, int offsetRight) {
        // Limits are applied before the text so the new text is judged against them.
        setItemLimits(id, offsetLeft, offsetRight);
        setItemText(id, text);
    }

    public final void setItemLimits(int id, int padLeft, int padRight) {
        game.UI.EditItem e = findItem(id);
        if (e == null) {
            return;
        }
        e.setOffset(padLeft, padRight);
    }

    private void setItemFromValue(int elementId, game.DateTime dt) {
        game.UI.EditItem e = findItem(elementId);
        if (e == null) {
            return;
        }
        if (e.state == 7) {
            // Invalid values clear the text rather than keeping the old one.
            e.text = dt.isValidDate() ? dt.formatDate(game.DateTime.FORMAT_DMY) : "";
        } else if (e.state == 6) {
            e.text = dt.isValidTime() ? dt.formatCompactTime() : "";
        }
        e.cursor = e.text.length();
        notifyChanged(elementId);
    }

    public final void focusItem(int id) {
        int idx = indexOf(id);
        // Unknown ids leave focus unchanged.
        if (idx >= 0) {
            setFocus(idx);
        }
    }

    public final void setSelected(int elementId, boolean selected) {
        setChecked(elementId, selected);
    }

    public final void selectRadio(int elementId) {
        for (int i = 0; i < itemCount3; i++) {
            // All kind 2 items form a single group: exactly the matching id is selected. An
            // unknown id clears them all.
            if ((items[i].typeFlags & 0x000F) == 2) {
                items[i].active = (items[i].id == elementId);
            }
        }
        notifyChanged(elementId);
    }

    public final void setItemValue(int exitId, String value) {
        game.UI.EditItem e = findItem(exitId);
        if (e == null) {
            return;
        }
        // Stores the text as given, with no clamping or formatting.
        e.text = value;
        notifyChanged(exitId);
    }

    public final void setItemVisible(int elementId, boolean visible) {
        int idx = indexOf(elementId);
        if (idx >= 0) {
            items[idx].visible = visible;
            // Showing an item forces a full relayout. Hiding one leaves a partial relayout
            // starting at it.
            if (visible) {
                layoutStamp = -1;
            }
            notifyChanged(elementId);
        }
    }

    public final void deleteOrClear() {
        // Focus is set first so the softkeys and input binding below match the focused item.
        clearMultiTap();
        nextMultiTapLabel();
        openOptionsMenu();
        layoutStamp = -1;
        // The full relayout is forced before the screen is shown, so the first paint lays out
        // everything.
        game.Navigator.showScreen(this);
    }

    private void nextMultiTapLabel() {
        softkeyMode = 0;
        extraFlagR = 0;
        width = null;
        bgColor = null;
        // Without a distinct fire key, the focused item's command also goes into extraFlagR below.
        boolean noFireKey = DeviceInfo.okKey == -99999 || DeviceInfo.okKey == DeviceInfo.backKey;
        boolean isMidpTouchDevice = !DeviceInfo.extraFlagQ && noFireKey;
        int typeMode = 0;
        int defaultType = 0;
        String overrideText = null;
        switch (style) {
            case 1:
                primaryCommand = 21;
                secondaryCommand = 15;
                break;
            case 2:
                primaryCommand = 21;
                secondaryCommand = 4;
                break;
            case 3:
                primaryCommand = 3;
                secondaryCommand = 4;
                break;
            case 4:
                primaryCommand = 3;
                secondaryCommand = 28;
                break;
        }

        if (focusIndex >= 0) {
            switch (items[focusIndex].typeFlags & 0x000F) {
                case 1:
                case 2:
                case 5:
                case 7:
                    // Toggle-like kinds get command 13 on the primary softkey on pointer devices,
                    // and otherwise through softkeyMode and extraFlagR. handleCommand passes 13 to
                    // sendKey as a toggle.
                    if (DeviceInfo.hasPointer) {
                        typeMode = 13;
                        break;
                    }
                    extraFlagR = 13;
                    softkeyMode = 13;
                    break;
                case 12:
                    // On devices where isMidpTouchDevice holds, the action item's id and text take
                    // the secondary softkey. Otherwise its id goes to softkeyMode and extraFlagR.
                    if (isMidpTouchDevice) {
                        defaultType = items[focusIndex].id;
                        overrideText = items[focusIndex].text;
                        break;
                    }
                    softkeyMode = extraFlagR = items[focusIndex].id;
                    break;
                case 4:
                    // Pointer devices get command 5 on the primary softkey for text fields, which
                    // adjustText treats as clear.
                    if (DeviceInfo.hasPointer) {
                        typeMode = 5;
                    }
                    break;
            }
        }

        // Captured before the focus-based swaps below, so handleCommand still recognises the style's
        // left and right commands.
        defaultLeft = primaryCommand;
        defaultRight = secondaryCommand;

        // The displaced secondary command moves to softkeyMode, and the action item's text becomes
        // the secondary label through bgColor.
        if (defaultType != 0) {
            if (noFireKey) {
                extraFlagR = secondaryCommand;
            }
            softkeyMode = secondaryCommand;
            secondaryCommand = defaultType;
            bgColor = overrideText;
        }

        // overrideText is set only with defaultType, so width is null when typeMode applies.
        if (typeMode != 0) {
            if (noFireKey) {
                extraFlagR = primaryCommand;
            }
            softkeyMode = primaryCommand;
            primaryCommand = typeMode;
            width = overrideText;
        }

        // When no case chose a command, extraFlagR falls back to the secondary command.
        if (softkeyMode == 0 && extraFlagR == 0) {
            extraFlagR = secondaryCommand;
        }
        updateSoftkeys();
    }

    private void updateMultiTapPage() {
        labelFont = game.GuiResources.getFont(26);
        textFont = game.GuiResources.getFont(25);
    }

    private void updateScroll(int fieldIndex) {
        if (itemCount3 == 0) {
            return;
        }

        int hiddenCols = 0;
        int newColumnTotal = 0;
        int newPageStart = 0;
        int newShift = 0;
        int scrollAdjust = 0;
        int oldPageStart = 0;
        boolean keepOldScroll = false;
        int top = innerY;
        int bottom = innerY + innerHeight;

        // Scanning starts at index 1 because each item is compared with the previous one to spot
        // row changes. oldPageStart ends up as the number of row changes.
        for (int i = 1; i < itemCount3; i++) {
            game.UI.EditItem item = items[i];
            int curTop = item.colIndex;
            int curBot = item.colIndex + item.maxLength;
            boolean differentRow = item.colIndex != items[i - 1].colIndex;

            // A focused item above the viewport records a shift that puts its top at the viewport
            // top, along with its row count.
            if (curTop + scrollShift < top && i == fieldIndex) {
                scrollAdjust = top - curTop;
                newPageStart = oldPageStart;
                keepOldScroll = true;
            }

            // Each row whose first item reaches below the viewport counts once. Rows at or before
            // the focus are also counted toward pageStart.
            if (curBot > bottom) {
                if (differentRow) {
                    hiddenCols++;
                    if (i <= fieldIndex) {
                        newColumnTotal++;
                    }
                }

                // With bottom 200 and a focused item from 210 to 230, the shift becomes -30 and
                // the item is drawn at 180 to 200.
                if (i == fieldIndex) {
                    newShift = bottom - curBot;
                }
            }

            if (differentRow) {
                oldPageStart++;
            }
        }

        if (hiddenCols > 0) {
            // When the focus lies in fewer overflowing rows than the current page, the view
            // scrolls up only if the focus is above the top. Otherwise it keeps the previous page
            // and shift.
            if (newColumnTotal < pageStart) {
                if (keepOldScroll) {
                    newShift = scrollAdjust;
                    newColumnTotal = newPageStart;
                } else {
                    newColumnTotal = pageStart;
                    newShift = scrollShift;
                }
            }

            overflowRows = hiddenCols;
            pageStart = newColumnTotal;
            columnTotal = oldPageStart;
        } else {
            // Everything fits, so the scroll bar gets -1.
            overflowRows = -1;
        }
        // newShift stays 0 unless one of the cases above set it, so the view snaps back when the
        // focus fits.
        scrollShift = newShift;
    }

    private void openOptionsMenu() {
        game.UI.EditItem item = null;

        if (focusIndex >= 0) {
            // Only kind 4 text fields are bound. Every other focus passes null to setInputField.
            switch (items[focusIndex].typeFlags & 0x000F) {
                case 4:
                    item = items[focusIndex];
                    item.setText(item.text, false);
                    if (item.isEditing() || item.state == 2) {
                        item.mode = -2147483647;
                    }
                    break;
                default:
                    break;
            }
        }
        setInputField(item);
    }

    private static boolean matchesInput(game.UI.EditItem item, String input) {
        // Numeric-editing items, and state 5 items with input, reject input that clamping would
        // change or that holds a non-digit. With range 0 to 99, "150" clamps to 99 and fails.
        if (item.isEditing() || (item.state == 5 && input.length() > 0)) {
            int val = game.TextUtil.parseInt(input, 0);
            if (val != item.clamp(val) || game.TextUtil.hasNonDigit(input)) {
                return false;
            }
        }
        return true;
    }

    public final boolean isItemEmpty(int itemId) {
        game.DateTime dt = new game.DateTime();
        game.UI.EditItem e = findItem(itemId);
        if (e == null) {
            return false;
        }
        // Empty text counts as true. Otherwise the result is whether the text parses as a date or
        // time, so non-empty text in other states gives false.
        if (e.text.length() == 0) {
            return true;
        }
        return fillValue(itemId, dt);
    }

    public final boolean validateInput(String text) {
        if (focusIndex >= 0) {
            // Only kind 4 text fields are checked. Any other focus, or no focus, accepts the
            // input.
            switch (items[focusIndex].typeFlags & 0x000F) {
                case 4:
                    game.UI.EditItem e = items[focusIndex];
                    return matchesInput(e, text);
                default:
                    break;
            }
            return true;
        }
        return true;
    }
}
