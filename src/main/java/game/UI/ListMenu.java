/*
 * Shows a vertical list or a three-column grid of MenuItem entries held in a Vector, tracks a
 * cursor and a top index for scrolling, and reports user actions to a Callback as MenuItem
 * commands. Key, soft-key and pointer events move the cursor through moveForward, moveBackward or
 * hit-testing against position arrays filled during painting, and selectAction then decides
 * whether to toggle an item, open an owner submenu, dispatch to the listener or return to an
 * earlier screen. An optional edit field filters the list by marking non-matching items disabled.
 * Cached layout values (page size, largest top index, content size, truncated captions) are
 * cleared by invalidateLayout or onResume whenever items, flags or fonts change. The hit-test
 * arrays are only valid after a paint.
 */
package game.UI;

import game.CMidlet;
import game.DataStore;
import game.DeviceInfo;
import game.GuiResources;
import game.Navigator;
import game.StringManager;
import game.TextUtil;
import game.SCR.ItemRenderer;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Every loop walks items only up to itemCount2, which clampItemCount can lower below the Vector
 * size, so items beyond that count stay stored but are no longer listed.
 */
public class ListMenu extends WidgetScreen {
  private int backId;
  public int menuId;
  private int extraRows;
  private int fontId;
  /**
   * Stays true until the first key or pointer event; while it is true the grid title shows the
   * menu's base title in parentheses instead of the selected item's key.
   */
  private boolean needsInit;
  private boolean twoColumn;
  private boolean hasSeparators;
  private boolean countValid;
  private Sprite iconSet;
  private boolean iconFlag;
  protected String footerText;
  private int lastCursor;
  private int lastListFont;
  /**
   * The last digit typed, or the two-digit number it formed; handleDigitKey combines it with the
   * next digit only while it is 1 to 9.
   */
  private int pendingDigit;
  private int digitTime;
  /**
   * Static, so it is shared by all instances: on the sizing path with 0x4000 set, content widths
   * never shrink below the widest menu sized so far.
   */
  private static int maxWidthSeen;
  /**
   * Rows per page in list mode or cells per page in grid mode; it stays 0 until the first paint
   * sets it.
   */
  private int pageSize;
  /**
   * Number of enabled items at or before pageStart, used by paintList as the scroll bar range.
   */
  private int pageCount2;
  /**
   * Largest useful topIndex, cached by getPageStart until countValid is cleared.
   */
  private int pageStart;
  private int itemCount2;
  private Vector items;
  private Callback listener;
  /**
   * Rows that show this shared instance record -1 in itemIndices, so touching them never moves the
   * cursor.
   */
  private static MenuItem emptyItem = new MenuItem(12);
  protected String trailerText;
  /**
   * Number of items one vertical step moves in grid mode; paintBody sets it to 3.
   */
  private int rowCount;
  /**
   * Rows or cells recorded by the last paint; pointerPressed ignores presses while it is below 1.
   */
  private int visibleCount;
  private ListMenu parentMenu2;
  /**
   * Starts as 0x14: 0x10 turns on row numbering and digit selection, 0x4 makes updateKind pick
   * command 3 as the primary command when there is no opener menu.
   */
  public int flags = 20;
  /**
   * Screen that was shown before this one; propagateBack returns to it.
   */
  private WidgetScreen returnScreen;
  private ItemRenderer derivedRenderer;
  private int rendererWidth;
  private boolean noScroll;
  private boolean layoutDirty;
  /**
   * height2 and contentWidth2 hold -1 while unknown; ensureSize recomputes them only then.
   */
  private int height2;
  private int contentWidth2;
  /**
   * Holds the menu passed to attachTo, which is the menu that opened this one, not a child.
   */
  private ListMenu subMenu;
  private boolean didTouchSelect;
  // used for pointer hit-testing
  private int[] itemHeights;
  private int[] itemIndices;
  private int[] itemWidths;
  private int[] itemXs;
  private int[] itemYs;
  private int topIndex;
  private int cursor = -1; // item index (cursor<0 => nothing selected)
  /**
   * Zero puts text after a tab right-aligned at the row's end; a non-zero value draws it in a
   * column starting at least that many pixels in.
   */
  private int tabStop;
  private int lastTickTime;
  /**
   * Zero turns the idle timeout off; otherwise the menu goes back once this much time has passed
   * since the last activity.
   */
  private int timeoutTicks;
  /**
   * Keeps the base title, because paintBody overwrites title with the selected item's label on
   * each grid paint.
   */
  private String titleCopy;

  /**
   * Sets up the same empty state as the no-argument constructor, then stores the id, title and
   * listener.
   */
  public ListMenu(int menuId, String title, Callback listener) {
    lastCursor = -1;
    lastListFont = DataStore.listFontId;
    needsInit = true;
    items = new Vector(5, 5);
    pendingDigit = -1;
    this.menuId = menuId;
    this.title = title;
    titleCopy = this.title;
    this.listener = listener;
  }

  public ListMenu(int menuId, Callback listener) {
    this(menuId, StringManager.getText(menuId), listener);
  }

  public ListMenu(String title, Callback listener) {
    this(0, title, listener);
  }

  public ListMenu(String title) {
    this(0, title, null);
  }

  public ListMenu(int menuId) {
    this(menuId, StringManager.getText(menuId), null);
  }

  /**
   * Leaves menuId at 0 and the title and listener unset.
   */
  public ListMenu() {
    lastCursor = -1;
    lastListFont = DataStore.listFontId;
    needsInit = true;
    items = new Vector(5, 5);
    pendingDigit = -1;
  }

  /**
   * The leading 4 is passed as the item's first constructor argument; dataId becomes the item's
   * id, which the lookups below search by.
   */
  public final MenuItem addItem(String title, int dataId) {
    return addMenuItem(new MenuItem(4, title, null, dataId));
  }

  public final MenuItem addItemWithIcon(String title, int dataId, int iconIndex) {
    return addMenuItem(new MenuItem(4, title, iconIndex, null, dataId));
  }

  // used for user-dialog
  public final void addItems(String[] titles) {
    for (int i = 0; i < titles.length; i++)
      addMenuItem(new MenuItem(4, titles[i], null, i));
  }

  /**
   * Appends the item and updates the menu-wide flags from its low-nibble type: types 1 and 2
   * (drawn as check box and radio button) set 0x400 to reserve a gutter, owner items or 0x80 set
   * 0x4000000, and type 11 or 0x10 turns on one-pixel separators between rows. Layout caches are
   * then cleared, and the cursor is placed on the first selectable item if none was selected yet.
   */
  public final MenuItem addMenuItem(MenuItem item) {
    items.addElement(item);
    itemCount2++;
    int type;
    if ((type = item.typeFlags & 0xf) == 2 || type == 1)
      flags |= 0x400;
    if (item.owner != null || (item.typeFlags & 0x80) != 0)
      flags |= 0x4000000;
    if (type == 11 || (item.typeFlags & 0x10) != 0)
      hasSeparators = true;
    invalidateLayout();
    cancelRepeatTimer();
    requestRedraw();
    return item;
  }

  /**
   * Sets hasSeparators itself before adding, so every row gets its extra separator pixel even if
   * the new item's flags would not set it.
   */
  public final void resetBlink() {
    hasSeparators = true;
    addMenuItem(new MenuItem(0, 11));
  }

  private void cancelRepeatTimer() { // move the cursor to the first selectable item if none is selected
    if (cursor < 0) {
      moveForward(false);
      // Nothing in the list is selectable, so the view scrolls back to the top instead.
      if (cursor < 0) {
        topIndex = 0;
        needsRedraw = true;
      }
    }
  }

  /**
   * When clear is true and the changed item holds the cursor, the cursor is dropped and then moved
   * to the first selectable item; updateItem passes !enable for visibility and enable for the
   * interactive flag.
   */
  private void resetCursor(boolean clear, int idx) {
    if (clear && idx == cursor) {
      cursor = -1;
      topIndex = 0;
    }
    cancelRepeatTimer();
  }

  /**
   * Translates command ids into selectAction modes: 3 goes back (mode 1), 4, 6, 15 and 28 select
   * (mode 0), 21 is mode 2, 5 first offers the key to handleClearKey, and 11 shows the parent
   * menu.
   */
  protected final void handleCommand(int key) {
    switch (key) {
      case 3:
        selectAction(1);
        return;
      case 4:
      case 6:
      case 15:
      case 28:
        selectAction(0);
        return;
      case 5:
        if (!handleClearKey() && backId > 0)
          dispatchCommand(new MenuItem(backId));
        return;
      case 11:
        goBack3();
        return;
      case 19:
        dispatchCommand(new MenuItem(19));
        return;
      case 21:
        selectAction(2);
        return;
      default:
        return;
    }
  }

  /**
   * Any Throwable from the listener is caught so one bad command cannot end the event loop. On
   * OutOfMemoryError the caches are released, garbage is collected and the same command is retried
   * once; a successful retry is counted and the profile saved, and a second OutOfMemoryError only
   * shows a message screen.
   */
  private void dispatchCommand(MenuItem item) {
    try {
      if (listener != null)
        listener.accept(item);
    } catch (Throwable ex) {
      System.out.println(new StringBuffer().append("Exc in cmdAction ").append(ex).toString());
      if (ex instanceof OutOfMemoryError) {
        DataStore.releaseCaches();
        CMidlet.collectGarbage();
        // retry once after freeing memory
        try {
          if (listener != null)
            listener.accept(item);
          DataStore.outOfMemoryCount++;
          try {
            DataStore.saveProfile();
          } catch (Throwable ex2) {}
        } catch (Throwable ex2) {
          if (ex2 instanceof OutOfMemoryError) {
            try {
              TextField2.createPlain("Out-of-memory!\n\nRestart TrailMate then try again. ");
            } catch (Throwable ex3) {}
          }
        }
      }
    }
  }

  /**
   * Right-to-left languages swap the two directions first. With 0x20000 set, left selects and
   * right goes back; otherwise right opens the selected item's submenu or selects it, and left
   * goes back.
   */
  private void onHorizontalKey(int direction) {
    if (StringManager.isRightToLeft())
      direction = -direction;
    if ((flags & 0x20000) != 0) {
      selectAction(direction < 0 ? 0 : 1);
      return;
    }
    if (direction > 0) {
      // With no cursor, right does nothing, but left still goes back.
      if (cursor < 0)
        return;
      MenuItem item;
      if ((item = getItem(cursor)).owner != null) {
        item.owner.attachTo(this, true, 0);
        return;
      }
      selectAction(0);
    } else
      selectAction(1);
  }

  /**
   * routeData becomes true when nothing is selected or the selected item has id 118, unless
   * 0x40000000 forces it to false; soft keys are redrawn only when that value changes. Every
   * cursor move also sends command 16004 to the listener.
   */
  private void refreshState() {
    boolean didClearMultiTap;
    if ((flags & 0x40000000) == 0) {
      MenuItem item;
      didClearMultiTap = (item = getSelectedItem()) == null || item.id == 118;
    } else
      didClearMultiTap = false;
    if (didClearMultiTap != routeData) {
      routeData = didClearMultiTap;
      updateSoftkeys();
    }
    requestRedraw();
    dispatchCommand(new MenuItem(16004));
  }

  /**
   * With 0x20000000 set the typed text is not applied to the list here; the listener receives
   * command 16003 and handles it.
   */
  public final void commitFocused() {
    updateKind();
    if ((flags & 0x20000000) != 0) {
      needsRedraw = true;
      requestRedraw();
      dispatchCommand(new MenuItem(16003));
      return;
    }
    refreshFilter();
  }

  public final void setChecked(int itemIndex, boolean on) {
    getItem(itemIndex).active = on;
  }

  public final void setCheckedAndNotify(int dataId, boolean checked) {
    updateItem(dataId, null, null, checked, 2, 0);
  }

  /**
   * Checks the item with dataId and clears its radio group, searching owner submenus when it is
   * not in this menu. A group runs backward over items of the same type without 0x10 and forward
   * up to and including the first item carrying 0x10. Example: five type-2 items with 0x10 on the
   * last; selecting index 2 scans end to 5 and start to -1, so items 0 to 4 are cleared and only
   * item 2 stays active.
   */
  public final boolean selectItemById(int dataId, boolean fire) {
    int itemIndex;
    ListMenu m;
    if ((itemIndex = indexOfId(dataId)) < 0) { // search hierarchy
      if ((m = findMenuContaining(dataId)) == null)
        return false;
      itemIndex = m.indexOfId(dataId);
    } else
      m = this;
    int type;
    // Adding 0x10 to the type lets one mask test both the type bits and the group-end marker.
    int stop = (type = m.getItem(itemIndex).typeFlags & 0xf) | 0x10;
    int end;
    for (end = itemIndex; end < m.itemCount2; end++) {
      if ((m.getItem(end).typeFlags & stop) == stop) {
        end++;
        break;
      }
    }
    int start;
    // Stops at an item of another type or at the previous group's closing item, since that item
    // carries 0x10.
    for (start = itemIndex - 1; start >= 0 && (m.getItem(start).typeFlags & stop) == type; start--) {}
    for (int i = start + 1; i < end; i++) {
      if ((m.getItem(i).typeFlags & 0xf) == type)
        m.getItem(i).active = i == itemIndex;
    }
    // With fire set the cursor also moves to the item; otherwise only the check marks change.
    if (fire)
      m.selectById(dataId);
    m.needsRedraw = true;
    m.requestRedraw();
    return true;
  }

  /**
   * Goes back once the time since the last key, pointer or show event exceeds timeoutTicks.
   * Comparing the difference with zero keeps working when the int clock wraps.
   */
  private void checkTimeout2() {
    if (timeoutTicks != 0 && TextUtil.currentTimeInt() - lastTickTime - timeoutTicks > 0)
      selectAction(1);
  }

  /**
   * Clears the typed input, then updates the soft keys and the filter, so every item is enabled
   * again.
   */
  public final void insertSelectedChar() {
    resetInput();
    updateKind();
    refreshFilter();
  }

  /**
   * Returns where lookFor occurs in the lowercased label, searching only past item.order, past the
   * first tab when tabStop is set, and past leading spaces. A match right at that start is
   * returned as is. Otherwise, with word-start matching on, a later match counts only when the
   * character before it is neither a digit nor a lowercase letter. Example: "ri" in "north ridge"
   * gives 6 because a space precedes it, while "ar" in "marina" follows 'm' and gives -1.
   */
  private int findMatch(MenuItem item, String lookFor) {
    String s;
    int len = (s = item.text.toLowerCase()).length();
    int first = item.order;
    int tab;
    if (tabStop != 0 && (tab = s.indexOf("\t", first)) >= 0)
      first = tab + 1;
    while (first < len && s.charAt(first) == ' ')
      first++;
    int index;
    // Since the search begins at first, a result no larger than first is either a match at the
    // start or -1 for no match.
    if ((index = s.indexOf(lookFor, first)) <= first)
      return index;
    if (!DataStore.matchWordStarts)
      return -1;
    // accept a match inside the label only at the start of a word
    for (; index > item.order; index = s.indexOf(lookFor, index + 1)) {
      char c = s.charAt(index - 1);
      if (!Character.isDigit(c) && !Character.isLowerCase(c))
        return index;
    }
    return -1;
  }

  /**
   * checkTimeout sets 0x4005 and clears 0x10, so menus built here show no row numbers and do not
   * take digit keys.
   */
  public static ListMenu createMenu(String title, Callback disp) {
    ListMenu menu;
    (menu = new ListMenu(title, disp)).checkTimeout();
    return menu;
  }

  public static ListMenu createMenuById(int dataId, Callback disp) {
    ListMenu menu;
    (menu = new ListMenu(dataId, disp)).checkTimeout();
    return menu;
  }

  /**
   * A non-null title turns on the edit field (0x20); without allowEdit, 0x20000040 also routes
   * typed text to the listener instead of the local filter. updateScrollBar must run before
   * inputField.mode is set, because it creates the field on the first call. A null title removes
   * the field.
   */
  public final void setTitle(String newTitle, boolean allowEdit, int numMode) {
    if (newTitle != null) {
      titleCopy = newTitle;
      title = newTitle;
      flags |= 0x20;
      if (!allowEdit)
        flags |= 0x20000040;
      updateScrollBar();
      inputField.mode = numMode;
    } else
      flags &= ~0x20;
    updateScrollBar();
  }

  /**
   * Visibility is update type 3; hiding the item under the cursor moves the cursor on.
   */
  public final void setItemEnabled(int dataId, boolean enable) {
    updateItem(dataId, null, null, enable, 3, 0);
  }

  // fire action
  public final void selectAction(int mode) {
    boolean gotoback = false;
    if ((flags & 2) != 0 && (mode == 2 || mode == 1 && subMenu == null))
      return;
    if (mode <= 0) {
      MenuItem item = getSelectedItem();
      boolean forceSelect = (flags & 0x8008) != 0 && mode < 0;
      // Id 30 is the built-in item that switches between list and grid layout.
      if (item != null && item.id == 30) {
        setTwoColumn(!twoColumn);
      } else if ((flags & 0xa048) != 0 && !forceSelect) {
        if ((flags & 0xa008) != 0)
          dispatchCommand(new MenuItem(secondaryCommand));
        else
          dispatchCommand(new MenuItem(4));
      } else if (item != null) {
        if (item.owner != null) {
          item.owner.attachTo(this, true, 0);
        } else {
          // Check boxes and radio buttons with 0x10000000 toggle locally; every other item is
          // dispatched with full screen set on for the duration.
          if (!handleToggle(item))
            setFullScreen(true);
          // Items with 0x80000 return to the earlier screen before the listener runs.
          if ((item.typeFlags & 0x80000) != 0)
            propagateBack(this, mode);
          dispatchCommand(item);
          setFullScreen(false);
          // The listener may attach a submenu to the item while handling it, so owner is tested
          // again after dispatch.
          if (item.owner != null)
            item.owner.attachTo(this, true, 0);
          else if ((flags & 0x8009) == 0 && (item.typeFlags & 0x80800) == 0)
            gotoback = true;
        }
      }
    } else if ((flags & 0xe048) != 0) {
      if ((flags & 0x2008) != 0)
        dispatchCommand(new MenuItem(21));
      else
        dispatchCommand(new MenuItem(3));
    } else {
      if (subMenu == null)
        dispatchCommand(new MenuItem(16001));
      if (mode <= 1 && subMenu != null) {
        if (Navigator.getShownScreen() == this)
          Navigator.showScreenAt(subMenu, subMenu.itemCount);
      } else
        gotoback = true;
    }
    if (gotoback)
      propagateBack(this, mode);
  }

  /**
   * Returns the id of the first item whose data equals name, or -1 because idAt rejects the -1
   * index.
   */
  public final int indexOfData(Object name) {
    return idAt(indexOfDataValue(name));
  }

  public final int idOfLabel(String name) {
    return idAt(indexOfLabel(name));
  }

  /**
   * Depth-first search through owner submenus for a menu whose own menuId matches.
   */
  public final ListMenu findSubMenu(int dataId) {
    if (menuId == dataId)
      return this;
    for (int i = 0; i < itemCount2; i++) {
      ListMenu subber;
      ListMenu found;
      if ((subber = getItem(i).owner) != null && (found = subber.findSubMenu(dataId)) != null)
        return found;
    }
    return null;
  }

  // returns a submenu containing the given item
  public final ListMenu findMenuContaining(int dataId) {
    // This menu's own items are checked before any submenu, so a direct item wins over a deeper
    // one.
    for (int i = 0; i < itemCount2; i++) {
      if (getItem(i).id == dataId)
        return this;
    }
    for (int i = 0; i < itemCount2; i++) {
      ListMenu subber;
      ListMenu found;
      if ((subber = getItem(i).owner) != null && (found = subber.findMenuContaining(dataId)) != null)
        return found;
    }
    return null;
  }

  /**
   * Matches against each item's extraFlags value, not its keyChar.
   */
  public final int getIdByKey(int keyChar) {
    return idAt(indexOfKey(keyChar));
  }

  public final MenuItem getCheckedItem() {
    for (int i = 0; i < itemCount2; i++) {
      if (getItem(i).active)
        return getItem(i);
    }
    return null;
  }

  private MenuItem getItem(int index) {
    return (MenuItem) items.elementAt(index);
  }

  public final MenuItem getItemById(int dataId) {
    int index;
    if ((index = indexOfId(dataId)) < 0)
      return null;
    return getItem(index);
  }

  public final String clearMultiTap() {
    return getInputText();
  }

  /**
   * Turns a failed lookup (-1) or an index past the count into -1.
   */
  private int idAt(int index) {
    if (index >= 0 && index < itemCount2)
      return getItem(index).id;
    return -1;
  }

  public final int getItemCount() {
    return itemCount2;
  }

  /**
   * Counts enabled items from the end until a full page is reached; that index is the largest
   * topIndex that still fills a page. Example: 10 enabled items and pageSize 4 stop at index 6, so
   * pageStart is 6 and items 0 to 6 give pageCount2 = 7. If the list fits on one page the loop
   * runs out and pageStart is 0. topIndex is pulled back when past the limit.
   */
  private int getPageStart() {
    if (!countValid) {
      clampItemCount();
      int count = 0;
      int i;
      for (i = itemCount2 - 1; i >= 0; i--) {
        if (getItem(i).isEnabled()) {
          count++;
          if (count >= pageSize)
            break;
        }
      }
      pageStart = i < 0 ? 0 : i;
      if (topIndex > pageStart)
        topIndex = pageStart;
      int total = 0;
      for (; i >= 0; i--) {
        if (getItem(i).isEnabled())
          total++;
      }
      pageCount2 = total;
      countValid = true;
    }
    return pageStart;
  }

  /**
   * The order is: explicit fontId, then the user's list font when itemCount is 0 or below and
   * neither 0x4000 nor 0x20 is set, then a device-dependent default.
   */
  private TextRenderer getFont() {
    if (fontId != 0)
      return GuiResources.getFont(fontId);
    if (itemCount <= 0 && DataStore.listFontId != 0 && (flags & 0x4020) == 0)
      return GuiResources.getFont(DataStore.listFontId);
    if (DeviceInfo.extraFlagQ)
      return GuiResources.getFont(22);
    return GuiResources.getFont(23);
  }

  /**
   * Lazily computed by ensureSize; the cached value stays until resetSizes marks it -1.
   */
  public final int getContentHeight() {
    ensureSize();
    return height2;
  }

  public final int getContentWidth() {
    ensureSize();
    return contentWidth2;
  }

  /**
   * Returns the data object of the selected item, or null when nothing visible is selected.
   */
  public final Object labelFont() {
    MenuItem item;
    if ((item = getSelectedItem()) == null)
      return null;
    return item.data;
  }

  /**
   * Returns the selected item's extraFlags, or -1 when nothing visible is selected.
   */
  public final int getSelectedValue() {
    MenuItem item;
    if ((item = getSelectedItem()) == null)
      return -1;
    return item.extraFlags;
  }

  public final int nextMultiTapLabel() {
    return cursor;
  }

  /**
   * Returns null when the cursor sits on an item that is not visible; openOptionsMenu below
   * returns that item anyway.
   */
  public final MenuItem getSelectedItem() {
    if (cursor < 0)
      return null;
    if (!getItem(cursor).visible)
      return null;
    return getItem(cursor);
  }

  public final MenuItem openOptionsMenu() {
    if (cursor < 0)
      return null;
    return getItem(cursor);
  }

  public final String openInputPanel() {
    MenuItem item;
    if ((item = getSelectedItem()) == null)
      return null;
    return item.text;
  }

  public final void setItemInteractive(int dataId, boolean value) {
    updateItem(dataId, null, null, value, 4, 0);
  }

  public final void setItemReadOnly(int dataId, boolean readOnly) {
    updateItem(dataId, null, null, readOnly, 5, 0);
  }

  /**
   * Compares references first, so a null value matches an item whose data is null; otherwise
   * equals decides.
   */
  private int indexOfDataValue(Object value) {
    for (int i = 0; i < itemCount2; i++) {
      Object data;
      if ((data = getItem(i).data) == value || data != null && value != null && data.equals(value))
        return i;
    }
    return -1;
  }

  private int indexOfId(int dataId) {
    for (int i = 0; i < itemCount2; i++) {
      if (getItem(i).id == dataId)
        return i;
    }
    return -1;
  }

  private int indexOfLabel(String name) {
    if (name != null) {
      for (int i = 0; i < itemCount2; i++) {
        if (name.equals(getItem(i).text))
          return i;
      }
      return -1;
    }
    return -1;
  }

  private int indexOfHint(String which) {
    if (which != null) {
      for (int i = 0; i < itemCount2; i++) {
        if (which.equals(getItem(i).detail))
          return i;
      }
      return -1;
    }
    return -1;
  }

  private int indexOfKey(int keyChar) {
    for (int i = 0; i < itemCount2; i++) {
      if (getItem(i).extraFlags == keyChar)
        return i;
    }
    return -1;
  }

  public final boolean isChecked(int itemIndex) {
    return getItem(itemIndex).active;
  }

  /**
   * Sets 0x4005 and clears 0x10, which removes row numbers and the digit-key numbering path.
   */
  protected final void checkTimeout() {
    flags |= 0x4005;
    flags &= ~0x10;
  }

  /**
   * Turns on the edit field and turns off row numbering, so handleDigitKey no longer selects by
   * number.
   */
  public final void updateInputMode() {
    flags |= 0x20;
    flags &= ~0x10;
    updateScrollBar();
  }

  /**
   * True when this menu or any menu up the chain of openers has 0x400000 set.
   */
  public final boolean updateInputLabel() {
    if ((flags & 0x400000) != 0)
      return true;
    if (subMenu != null)
      return subMenu.updateInputLabel();
    return false;
  }

  private boolean isItemSelectable(int index) {
    return getItem(index).isSelectable();
  }

  /**
   * Soft keys are left to the base screen. Game actions follow the MIDP Canvas values: 1 up, 2
   * left, 5 right, 6 down, 8 fire; fire selects only on the first press, not on repeats.
   */
  protected final void onKeyEvent(int keyCode, boolean repeated) {
    needsInit = false;
    markActivity();
    if (keyCode != DeviceInfo.leftSoftKey && keyCode != DeviceInfo.rightSoftKey) {
      if (preprocessKey(keyCode, repeated))
        return;
      int action;
      if ((action = getGameAction(keyCode)) == 8 && !repeated)
        selectAction(-1);
      // In the grid, left and right step one cell, and up and down step a whole row of rowCount
      // cells.
      if (twoColumn) {
        switch (action) {
          case 1:
            scrollByStep(0, -1);
            break;
          case 2:
            scrollByStep(-1, 0);
            break;
          case 5:
            scrollByStep(1, 0);
            break;
          case 6:
            scrollByStep(0, 1);
            break;
          default:
            break;
        }
      } else {
        switch (action) {
          case 1:
            moveBackward(false);
            break;
          case 2:
            onHorizontalKey(-1);
            break;
          case 5:
            onHorizontalKey(1);
            break;
          case 6:
            moveForward(false);
            break;
          default:
            break;
        }
      }
      // Key codes 35 and 42 are the '#' and '*' keys; other character keys go to digit or
      // key-letter selection.
      if (isCharKey(keyCode) && !repeated) {
        switch (keyCode) {
          case 35:
            onSelectKey();
            return;
          case 42:
            onBack();
            return;
          default:
            handleDigitKey(keyCode);
            break;
        }
      }
    }
  }

  public final void setItemTitleById(int id, int titleId) {
    updateItem(id, StringManager.getText(titleId), null, false, 1, 0);
  }

  public final void setItemTextById(int id, String text) {
    updateItem(id, text, null, false, 1, 0);
  }

  /**
   * Applies one change to every item with the given id: 1 text (the cached caption is cleared so
   * it is truncated again), 2 active, 3 visible, 4 interactive, 5 read-only. The search continues
   * after a match and descends into every owner submenu up to 8 levels deep, so the same id is
   * updated in each menu that contains it.
   */
  public final void updateItem(int MenuItemId, String text, Image icon, boolean enable, int updateType, int recursion) {
    for (int i = 0; i < itemCount2; i++) {
      MenuItem item;
      if ((item = getItem(i)).id == MenuItemId) {
        switch (updateType) {
          case 1:
            item.text = text;
            item.caption = null;
            break;
          case 2:
            item.active = enable;
            break;
          case 3:
            item.visible = enable;
            invalidateLayout();
            resetCursor(!enable, i);
            break;
          case 4:
            item.interactive = enable;
            invalidateLayout();
            resetCursor(enable, i);
            break;
          case 5:
            item.readOnly = enable;
            break;
          default:
            break;
        }
        needsRedraw = true;
        requestRedraw();
      }
      if (item.owner != null && recursion < 8)
        item.owner.updateItem(MenuItemId, text, icon, enable, updateType, recursion + 1);
    }
  }

  /**
   * A horizontal step moves one item; a vertical step repeats the single move rowCount times.
   */
  private void scrollByStep(int direction0, int direction) {
    if (direction0 != 0) {
      if (direction0 < 0) {
        moveBackward(false);
        return;
      }
      moveForward(false);
      return;
    }
    for (int i = 0; i < rowCount; i++) {
      if (direction < 0)
        moveBackward(false);
      else
        moveForward(false);
    }
  }

  /**
   * Moves to the next selectable item. At the end it wraps to the first selectable item, unless
   * keepIfNone keeps the old cursor. A wrap passes true to scrollToCursor so non-selectable rows
   * above the new item, such as headings, come into view. Example: heading at 0, items 1 and 2,
   * cursor 2: the search runs off the end, wraps, skips 0, lands on 1 and scrolls up to show the
   * heading. With nothing selectable the cursor is -1 and the page scrolls instead.
   */
  private void moveForward(boolean keepIfNone) {
    boolean found = false;
    int startCursor = cursor;
    if (cursor < 0)
      cursor = -1;
    do {
      cursor++;
    } while (cursor < itemCount2 && !isItemSelectable(cursor));
    if (cursor >= itemCount2) {
      if (keepIfNone) {
        cursor = startCursor;
        return;
      }
      // wrap around to the top
      cursor = 0;
      while (cursor < itemCount2 && !isItemSelectable(cursor))
        cursor++;
      found = true;
    }
    if (cursor >= itemCount2) {
      cursor = -1;
      pageForward();
    } else
      scrollToCursor(found);
    refreshState();
  }

  /**
   * Cycles topIndex from 0 up to the largest page start and back to 0; a full redraw is needed
   * only when the items do not fit on one page.
   */
  private void pageForward() {
    if (++topIndex > getPageStart())
      topIndex = 0;
    needsRedraw |= pageSize < itemCount2;
  }

  /**
   * A changed user list font rebuilds the layout before painting. lastCursor is stored afterwards
   * so the next paint knows which rows gained or lost the highlight.
   */
  protected final void paintFrame(ShapePainter g) {
    if (lastListFont != DataStore.listFontId) {
      onResume();
      lastListFont = DataStore.listFontId;
    }
    if (twoColumn)
      paintBody(g);
    else
      paintList(g);
    isOffscreen = false;
    lastCursor = cursor;
  }

  // grid layout: three columns, with an extra row when there are more than 12 items
  protected final void paintBody(ShapePainter g) {
    int pagerColumnWidth = 0;
    int pagerColumns = 0;
    int iconWidth = 0;
    int iconLeft = 0;
    MenuItem selectedItem;
    if ((selectedItem = openOptionsMenu()) != null) {
      // The title becomes the selected item's label (or its detail when 0x100000 is set) with the
      // base title or the item's key in parentheses.
      String label = (selectedItem.typeFlags & 0x100000) == 0 ? selectedItem.text : selectedItem.detail;
      if (needsInit)
        title = new StringBuffer().append(label).append(" (").append(titleCopy).append(")").toString();
      else if (selectedItem.keyChar != ' ')
        title = new StringBuffer().append(label).append(" (").append(selectedItem.keyChar).append(")").toString();
      else
        title = label;
    } else
      title = titleCopy;
    paintOutline(g);
    TextRenderer nameFont;
    int captionFontId;
    if (DeviceInfo.extraFlagQ) {
      nameFont = GuiResources.getFont(19);
      captionFontId = 23;
    } else {
      nameFont = GuiResources.getFont(25);
      captionFontId = 26;
    }
    TextRenderer captionFont = GuiResources.getFont(captionFontId);
    int nameFontHeight = nameFont.getLineHeight();
    int captionFontHeight = captionFont.getLineHeight();
    // Sets the gap used both for the key character at the cell top and for the caption at the cell
    // bottom.
    int digitYOffset = DeviceInfo.extraFlagQ ? captionFontHeight / 2 : 1;
    int left = this.innerX;
    int top = this.innerY;
    int rows = 4;
    int columnWidth = innerWidth / 3;
    int rowHeight = innerHeight / 4;
    // More than 12 items add a fifth, half-height row with one to three columns. Example:
    // innerHeight 200 gives rowHeight 50, then halfRow 25 and rowHeight (200 - 25) / 4 = 43,
    // leaving 200 - 4 * 43 = 28 pixels for the fifth row.
    if (this.itemCount2 > 12) {
      if ((pagerColumns = this.itemCount2 - 12) > 3)
        pagerColumns = 3;
      pagerColumnWidth = innerWidth / pagerColumns;
      int halfRow = rowHeight / 2;
      rowHeight = (innerHeight - halfRow) / 4;
      rows++;
    }
    if (!isOffscreen || needsRedraw) {
      int cellCount = 3 * rows;
      // Hit-test arrays are rebuilt only when the number of cells changes.
      if (pageSize != cellCount || itemXs == null || itemXs.length != cellCount) {
        pageSize = cellCount;
        itemYs = new int[pageSize + 1];
        itemHeights = new int[pageSize];
        itemXs = new int[pageSize];
        itemWidths = new int[pageSize];
        itemIndices = new int[pageSize];
      }
      int x = left;
      int y = top;
      int column = 0;
      int row = 0;
      int maxCount;
      // With fewer than 12 items the loop runs to cellCount and fills the missing cells with blank
      // items.
      if ((maxCount = this.itemCount2) < 12)
        maxCount = cellCount;
      int index = 0;
      for (int i = this.topIndex; i < maxCount; i++) {
        MenuItem item;
        if ((item = i >= this.itemCount2 ? new MenuItem() : getItem(i)).isEnabled()) {
          // Blank padding cells record -1 so touching them never moves the cursor.
          itemIndices[index] = i >= this.itemCount2 ? -1 : i;
          itemXs[index] = x;
          itemYs[index] = y;
          // Cells in the extra fifth row draw only a centred caption, without key characters or
          // wrapping.
          boolean useMiniIcons = maxCount > 12 && row + 1 == rows;
          int w2;
          int h2;
          if (useMiniIcons) {
            // The last column takes the remainder of the integer division. Example: innerWidth 100
            // gives columns of 33, 33 and 100 - 66 = 34.
            w2 = column + 1 == pagerColumns ? innerWidth - column * pagerColumnWidth : pagerColumnWidth;
            h2 = innerHeight - row * rowHeight;
          } else {
            w2 = column + 1 == 3 ? innerWidth - column * columnWidth : columnWidth;
            h2 = row + 1 == rows ? innerHeight - row * rowHeight : rowHeight;
          }
          boolean selected = i == cursor;
          int primaryColor = selected ? WidgetScreen.selectedBgColor : normalColor;
          if (i != lastCursor || needsRedraw || !isOffscreen) {
            g.setColor(primaryColor);
            g.fillRect(x, y, w2, h2);
          }
          g.setColor(textColor);
          g.drawRect(x, y, w2 - 1, h2 - 1);
          // Colour order: hidden and selected, hidden, selected, read-only, the item's own colour
          // when selectedIndex is not negative, then the default text colour.
          int secondaryColor = selected && !item.visible ? WidgetScreen.selectedDisabledColor
              : !item.visible ? WidgetScreen.disabledColor : selected ? WidgetScreen.selectedTextColor
              : item.readOnly ? WidgetScreen.readOnlyColor : item.selectedIndex >= 0 ? item.selectedIndex : textColor;
          boolean hasIcon = false;
          if (item.iconIndex >= 0 && iconSet != null) {
            iconWidth = 2 * w2 / 3;
            int iconHeight = 2 * h2 / 3;
            iconLeft = x + w2 / 2;
            int centerY = y + h2 / 2;
            // The frame is built only when item.icon is null, at two thirds of the current cell
            // size, and is reused on later paints.
            if (item.icon == null)
              item.icon = iconSet.getFrame(iconWidth, iconHeight, item.iconIndex, primaryColor, true);
            if (item.icon != null) {
              iconWidth = item.icon.getWidth();
              iconLeft -= iconWidth / 2;
              int iconTop = centerY - iconHeight / 2;
              g.drawImage(item.icon, iconLeft, iconTop, 20);
              hasIcon = true;
            }
          } else if ((item.typeFlags & 0x200000) != 0) {
            iconWidth = w2 / 2;
            int chartHeight = h2 / 2;
            int centerX = x + w2 / 2;
            int centerY = y + h2 / 2;
            hasIcon = true;
            iconLeft = centerX - iconWidth / 2;
            g.drawBarChart(iconLeft, centerY - chartHeight / 2, iconWidth, chartHeight, secondaryColor == 16777215 ? 0 : secondaryColor, item.active);
          } else if (item.text != null) {
            String label = item.text;
            // When the label equals the detail text, the item's data object is shown instead; it
            // is cast to String.
            if (item.data != null && item.detail != null && label.equals(item.detail))
              label = (String) item.data;
            // item.count remembers the width the cached caption was truncated to, so a size change
            // forces a new truncation.
            if (item.caption == null || item.count != w2 - 4) {
              item.caption = captionFont.truncate(label, w2 - 4, false);
              item.count = w2 - 4;
            }
            g.setColor(secondaryColor);
            if (useMiniIcons) {
              captionFont.drawString(g, item.caption, x + w2 / 2, y + h2 / 2, 3);
            } else if (h2 - ((h2 - captionFontHeight - digitYOffset) / 2 + 1) - nameFontHeight / 2 >= captionFontHeight * 2) {
              int lineCount;
              if ((lineCount = TextRenderer.countLines(label, captionFont, w2 - 4)) > 2)
                lineCount = 2;
              TextRenderer.wrapText(label, g, captionFont, x + w2 / 2, y + h2 - digitYOffset - lineCount * captionFontHeight, w2 - 4, 2 * captionFontHeight, 0, null, 17, false);
            } else {
              captionFont.drawString(g, item.caption, x + w2 / 2, y + h2 - digitYOffset, 33);
            }
          }
          // With 0x80000000 set each cell shows its key character, top-left beside an icon or
          // centred above the caption.
          if ((flags & 0x80000000) != 0 && !useMiniIcons) {
            String s1 = item.keyChar == ' ' ? "" : String.valueOf(item.keyChar);
            g.setColor(secondaryColor);
            if (hasIcon) {
              int colX;
              if ((colX = x + (iconLeft - x) / 2 + iconWidth / 5 - nameFont.measureString(s1) / 2) < x)
                colX = x;
              nameFont.drawString(g, s1, colX, y + digitYOffset, 20);
            } else {
              nameFont.drawString(g, s1, x + w2 / 2, y + (h2 - captionFontHeight - digitYOffset) / 2 + 1, 3);
            }
          }
          // After the third column the next row starts at the left edge, one cell height lower.
          if (++column >= 3) {
            column = 0;
            row++;
            y += h2;
            x = left;
          } else
            x += w2;
          itemWidths[index] = w2;
          itemHeights[index] = h2;
          itemYs[index + 1] = y;
          if (++index >= cellCount)
            break;
        }
      }
      // rowCount of 3 makes up and down keys move exactly one grid row.
      visibleCount = index;
      rowCount = 3;
    }
  }

  // single-column list
  protected final void paintList(ShapePainter g) {
    boolean multiline = false;
    title = titleCopy;
    paintOutline(g);
    TextRenderer font = getFont();
    TextRenderer font1 = font.getStyleVariant();
    boolean useIcons = iconSet != null && (flags & 0x2000000) != 0;
    int sLeft;
    int leftBase;
    int sRight;
    // Positions are computed as sRight + leftBase * x, so right-to-left languages mirror the
    // layout from the right edge with right-anchored text (anchor bit 8 instead of 4).
    if (StringManager.isRightToLeft()) {
      sLeft = 8;
      leftBase = -1;
      sRight = rightToLeftOrigin();
    } else {
      sLeft = 4;
      leftBase = 1;
      sRight = 0;
    }
    int height = font.getLineHeight() + 2;
    int anchor2 = this.innerY;
    int height3 = this.innerHeight;
    // The edit field takes one text line above the list; with 0x4000 set, no items and no footer
    // or trailer, it moves down by one more row.
    if (inputField != null) {
      if ((flags & 0x4000) != 0 && this.itemCount2 == 0 && trailerText == null && footerText == null)
        anchor2 += height;
      int padWidth = innerWidth - 2 * GuiResources.gapSmall;
      int charWidth = font.getLineHeight() + 2;
      int left = this.innerX + GuiResources.gapSmall;
      int padY = anchor2 + GuiResources.gapSmall;
      anchor2 += charWidth + GuiResources.gapSmall + 1;
      height3 -= charWidth + GuiResources.gapSmall + 1;
      // The edit field's fields receive x, y, width and height in that order; pointerPressed later
      // adds charWidth and padLeft to find the field's bottom edge.
      inputField.lineHeight = sRight + leftBase * left;
      inputField.charWidth = padY;
      inputField.padTop = padWidth;
      inputField.padLeft = charWidth;
    }
    if (!isOffscreen || needsRedraw) {
      // The footer wraps onto at most four lines above the items and shrinks the space left for
      // rows.
      if (footerText != null) {
        g.setColor(12582912);
        int lines = TextRenderer.wrapText(footerText, g, font, sRight + leftBase * this.innerX, anchor2 + 1, innerWidth, 4 * height, 0, null, 0x10 | sLeft, false);
        anchor2 += lines * height;
        height3 -= lines * height;
      }
      if (useIcons && height < iconSet.height + 4)
        height = iconSet.height + 4;
      int separatedHeight = hasSeparators ? height + 1 : height;
      // Example: line height 18 with separators gives a row height of 19. height3 130 gives 6
      // rows, or 5 with extraRows 1. The centring below then shifts the rows down by
      // (130 - 114 + 1) / 2 = 8.
      int pageItemCount = height3 / separatedHeight;
      if (extraRows != 0)
        pageItemCount -= extraRows;
      if (pageItemCount < 1)
        pageItemCount = 1;
      // Arrays are reallocated only when the number of rows changes. A pending layoutDirty from
      // onResume re-scrolls to the cursor once the new page size is known.
      if (pageSize != pageItemCount) {
        pageSize = pageItemCount;
        itemYs = new int[pageSize + 1];
        itemHeights = new int[pageSize];
        itemIndices = new int[pageSize];
        clampItemCount();
        if (layoutDirty) {
          scrollToCursor(false);
          layoutDirty = false;
        }
      }
      // center the rows in the remaining space
      if (height3 > separatedHeight)
        anchor2 += (height3 - height3 / separatedHeight * separatedHeight + 1) / 2;
      // Becomes pageCount2 - 1 when the list scrolls and stays 0 when everything fits; a positive
      // value reserves room for the scroll bar.
      int maxTopIndex;
      if ((maxTopIndex = getPageStart()) > 0)
        maxTopIndex = pageCount2 - 1;
      if (maxTopIndex > 0)
        innerWidth -= GuiResources.spacing;
      int numberWidth;
      // Left gutter width: none with 0x1000000, box width for check boxes or radio buttons
      // (0x400), one letter for key characters (0x80000000), two digits for row numbers (0x10),
      // else 4 pixels.
      if ((flags & 0x1000000) == 0) {
        if ((flags & 0x400) != 0)
          numberWidth = GuiResources.fontHeight;
        else if ((flags & 0x80000000) != 0)
          numberWidth = font.measureString("M ");
        else if ((flags & 0x10) != 0)
          numberWidth = GuiResources.getFont(3).measureString("99 ");
        else
          numberWidth = 4;
      } else
        numberWidth = 4;
      int innerX = numberWidth;
      int width = innerWidth - innerX;
      if (useIcons) {
        width -= iconSet.width + 6;
        innerX += iconSet.width + 6;
      }
      int left = this.innerX;
      int y = anchor2;
      int right = sRight + leftBase * left;
      int count = this.itemCount2;
      int activeBeforeTop = 0;
      int index = 0;
      int firstEnabledIndex = -1;
      int first = this.topIndex;
      // Counts enabled items above the top row so row numbers continue across scrolling and match
      // the ordinals handleDigitKey counts.
      for (int i = 0; i < first; i++) {
        if (getItem(i).isEnabled())
          activeBeforeTop++;
      }
      boolean separatorPending = false;
      MenuItem item;
      // Runs to the end of the list; rows skipped because they are not enabled still schedule a
      // separator if they are of type 11.
      for (int i = first; i < count + 1 && (item = i < count ? getItem(i) : null) != null; i++) {
        if (!item.isEnabled()) {
          if ((item.typeFlags & 0xf) == 11)
            separatorPending = true;
        } else {
          int type = item.typeFlags & 0xf;
          boolean selected = i == cursor;
          boolean checkedChoice = item.active && type == 3;
          itemIndices[index] = item == emptyItem ? -1 : i;
          itemYs[index] = y;
          // The selected row grows by extraRows lines so its detail text fits underneath. Example:
          // height 19 and extraRows 2 give 57.
          int rowHeight = selected ? extraRows == 0 && (item.typeFlags & 0x20000) == 0 ? height : height + extraRows * height : height;
          int fgColor;
          if (selected && (!hidden || pointerActive)) {
            // Backgrounds are refilled only for the rows gaining or losing the highlight, or on a
            // full redraw (paintOutline cleared the frame).
            if (i != lastCursor || needsRedraw || !isOffscreen) {
              g.setColor(WidgetScreen.selectedBgColor);
              g.fillRect(left, y, innerWidth, rowHeight);
              g.setColor(WidgetScreen.selectionEdgeColor);
              g.drawLine(right + leftBase * GuiResources.gapSmall, y + rowHeight - 1, right + leftBase * (innerWidth - 1), y + rowHeight - 1);
              g.drawLine(right + leftBase * (innerWidth - 1), y + rowHeight - 1, right + leftBase * (innerWidth - 1), y + GuiResources.gapSmall);
            }
            fgColor = item.visible ? WidgetScreen.selectedTextColor : WidgetScreen.selectedDisabledColor;
          } else {
            if (i == lastCursor || needsRedraw) {
              g.setColor(normalColor);
              g.fillRect(left, y, innerWidth, rowHeight);
            }
            // A colour set with the 0x1000000 bit (see setItemIconId) overrides read-only and
            // hidden colours; without it the item colour is used only when no other state applies.
            fgColor = item.selectedIndex >= 0 && (item.selectedIndex & 0x1000000) != 0 ? item.selectedIndex & 0xffffff
                : item.readOnly ? WidgetScreen.readOnlyColor : !item.visible ? WidgetScreen.disabledColor
                : item.selectedIndex >= 0 ? item.selectedIndex : textColor;
          }
          TextRenderer labelFont = checkedChoice ? font1 : font;
          g.setColor(fgColor);
          int itemWidth;
          int itemX;
          if ((flags & 0x1000000) != 0 && (item.typeFlags & 0xf) != 0) {
            itemWidth = innerWidth - GuiResources.fontHeight - 2;
            itemX = GuiResources.fontHeight;
          } else {
            itemWidth = width;
            itemX = innerX;
            if (item.owner != null || (item.typeFlags & 0x80) != 0)
              itemWidth -= GuiResources.slotCount;
          }
          if (item.text != null) {
            String label = item.text;
            // With 0x80000 set, unselected rows show describe(), and the selected row shows its
            // text. multiline forces the caption to be rebuilt on the two rows whose highlight
            // just changed.
            if (item.detail != null && item.detail.length() > 0 && (flags & 0x80000) != 0) {
              if (selected) {
                label = item.text;
                multiline = i != lastCursor;
              } else {
                label = item.describe((flags & 0x100000) != 0);
                multiline = i == lastCursor;
              }
            }
            if (item.caption == null || item.count != itemWidth || multiline) {
              int pos = label.indexOf(9);
              boolean tabbed = false;
              String valueString;
              // With tabStop 0 the text after the tab becomes a right-aligned suffix; otherwise
              // the text before the tab is drawn first and the rest at the tab column.
              if (pos >= 0) { // optional plain-ASCII tabbing
                if (tabStop == 0) {
                  item.tooltip = new StringBuffer().append(" ").append(label.substring(pos + 1)).toString();
                  valueString = label.substring(0, pos);
                  tabbed = true;
                } else {
                  valueString = label.substring(pos + 1);
                  item.tooltip = label.substring(0, pos);
                }
              } else {
                item.tooltip = null;
                valueString = label;
                // With 0x1000 set, untabbed rows get the item's key as a " (k)" suffix.
                if ((flags & 0x1000) != 0 && item.keyChar != ' ')
                  item.tooltip = new StringBuffer().append(" (").append(item.keyChar).append(")").toString();
              }
              int w = item.tooltip != null ? font.measureString(item.tooltip) : 0;
              item.caption = font.truncate(valueString, itemWidth - w, false);
              // Decides whether the suffix stays separate and right-aligned (1) or is merged into
              // the caption (0), and the decision carries to later rebuilt rows. The first tabbed
              // row keeps it separate only when its value was truncated or takes at least a third
              // of the row. Example: width 120 and a 30-pixel value give 90 < 120, so the suffix
              // is merged.
              if (w > 0 && tabStop == 0) {
                if (tabbed && firstEnabledIndex != 0 && (firstEnabledIndex >= 0 || !item.caption.equals(valueString) || font.measureString(valueString) * 3 >= itemWidth)) {
                  firstEnabledIndex = 1;
                } else {
                  item.caption = new StringBuffer().append(item.caption).append(item.tooltip).toString();
                  item.tooltip = null;
                  firstEnabledIndex = 0;
                }
              }
              item.count = itemWidth;
            }
            if (tabStop != 0 && item.tooltip != null) {
              labelFont.drawString(g, item.tooltip, right + leftBase * itemX, y + 1, 0x10 | sLeft);
              int w;
              // The second column starts at tabStop, or further when the first part is wider.
              if ((w = labelFont.measureString(item.tooltip)) < tabStop)
                w = tabStop;
              labelFont.drawString(g, item.caption, w + right + leftBase * itemX, y + 1, 0x10 | sLeft);
            } else {
              if (item.tooltip != null)
                labelFont.drawString(g, item.tooltip, right + leftBase * itemWidth + 2, y + 1, 24);
              labelFont.drawString(g, item.caption, right + leftBase * itemX, y + 1, 0x10 | sLeft);
            }
            // Only an expanded selected row wraps its detail text in a smaller font into the extra
            // lines.
            if (rowHeight != height && item.detail != null) {
              labelFont = GuiResources.getFont(26);
              TextRenderer.wrapText(item.detail, g, labelFont, right + leftBase * itemX, y + height + 1, width, extraRows * height, 0, null, 0x10 | sLeft, false);
              // Image 12 comes from the GUI file only: the built-in GUI has none.
              if ((item.typeFlags & 0x1000) != 0 && GuiResources.getImage12() != null)
                g.drawImage(GuiResources.getImage12(), right + leftBase * itemWidth, y + 1, 24);
            }
          }
          if (useIcons) {
            int imageX = right + leftBase * (innerX - iconSet.width - 4);
            int imageY = y + (height - iconSet.height) / 2;
            iconSet.draw(g, imageX, imageY, item.iconIndex, iconFlag, 20);
            g.setColor(fgColor);
          }
          // Ordinary rows get a number or key letter in the gutter; check boxes (type 1) and radio
          // buttons (type 2) get a drawn box instead.
          if (type != 1 && type != 2) {
            if ((flags & 0x10) != 0 && (item.typeFlags & 0x10000) == 0 && (flags & 0x1000) == 0) {
              String s;
              TextRenderer f;
              if ((flags & 0x80000000) != 0) {
                s = item.keyChar == ' ' ? "" : String.valueOf(item.keyChar);
                f = font;
              } else {
                s = String.valueOf(index + activeBeforeTop + 1);
                f = GuiResources.getFontWithColor(3, fgColor);
              }
              f.drawString(g, s, right + leftBase, y + (height - f.getLineHeight()) / 2 + 1, 0);
            }
          } else {
            // The box size is forced to an odd number so the circle and tick are centred on a
            // pixel. Example: height 15 and fontHeight 16 give 15 - 3 = 12, which becomes 13.
            int boxSize = (height > GuiResources.fontHeight ? GuiResources.fontHeight : height) - 3;
            boxSize += 1 - (boxSize & 1);
            int boxLeft = right + leftBase * (GuiResources.fontHeight - boxSize) / 2;
            int boxTop = y + (height - boxSize) / 2;
            g.setColor(textColor);
            if (type == 2) {
              g.drawArc(boxLeft, boxTop, boxSize, boxSize, 0, 360);
              if (item.active)
                g.fillArc(boxLeft + 2, boxTop + 2, boxSize - 3, boxSize - 3, 0, 360);
            } else {
              g.drawRect(boxLeft, boxTop, boxSize, boxSize);
              if (item.active) {
                g.drawLine(boxLeft + 2, boxTop + boxSize / 2, boxLeft + boxSize / 2, boxTop + boxSize - 2);
                g.drawLine(boxLeft + boxSize - 2, boxTop + 2, boxLeft + boxSize / 2, boxTop + boxSize - 2);
              }
            }
            g.setColor(fgColor);
          }
          // Items with a submenu, or with 0x80, get an arrow at the right edge.
          if (item.owner != null || (item.typeFlags & 0x80) != 0)
            g.drawTicks(right + innerWidth, y + height / 2, -6, 4, true);
          // A separator line is drawn above this row when the previous item asked for one.
          if (separatorPending) {
            g.setColor(WidgetScreen.separatorColor);
            g.drawLine(right, y - 1, left + innerWidth, y - 1);
            separatorPending = false;
          }
          if ((item.typeFlags & 0x10) != 0)
            separatorPending = true;
          if (derivedRenderer != null && (item.typeFlags & 0x400000) != 0) {
            int x = right + leftBase * itemX + labelFont.measureString(item.caption);
            derivedRenderer.paintItem(g, item, x, y, innerWidth - (x - this.innerX), rowHeight);
          }
          // The extra separator pixel matches separatedHeight used for the page size, so the
          // computed number of rows fits.
          y += rowHeight;
          if (hasSeparators)
            y++;
          itemHeights[index] = rowHeight;
          itemYs[index + 1] = y;
          if (++index >= pageItemCount)
            break;
        }
      }
      visibleCount = index;
      if (trailerText != null) {
        int trailerHeight = TextRenderer.countLines(trailerText, font, innerWidth) * height;
        int trailerY;
        // The trailer is centred in the space below the last row and drawn only when it fits
        // there.
        if ((trailerY = y + (this.innerY + this.innerHeight - y - trailerHeight) / 2) >= y) {
          g.setColor(textColor);
          TextRenderer.wrapText(trailerText, g, font, sRight + leftBase * this.innerX, trailerY, innerWidth, this.innerHeight, 0, null, 0x10 | sLeft, false);
        }
      }
      paintScrollBar(g, activeBeforeTop, maxTopIndex, pageItemCount - 1);
      setScrollPosition(cursor, count - 1);
    }
    if (inputField != null) {
      // The edit box is narrowed by the scroll bar width when the list scrolls.
      if (getPageStart() > 0)
        inputField.padTop -= GuiResources.spacing;
      paintEditBox(g, font, inputField, false);
    }
  }

  /**
   * In key-letter modes '#' selects the item with that key; otherwise it tries the selected item's
   * extra action.
   */
  private void onSelectKey() {
    if ((flags & 0x80001000) != 0) {
      handleDigitKey(35);
      return;
    }
    hasExtraAction();
  }

  /**
   * Mirror of moveForward: with no cursor it starts from the bottom, and it wraps to the last
   * selectable item unless keepIfNone is set.
   */
  private void moveBackward(boolean keepIfNone) {
    boolean found = false;
    int startCursor = cursor;
    if (cursor < 0)
      cursor = itemCount2;
    do {
      cursor--;
    } while (cursor >= 0 && !isItemSelectable(cursor));
    if (cursor < 0) {
      if (keepIfNone) {
        cursor = startCursor;
        return;
      }
      // wrap around to the bottom
      cursor = itemCount2 - 1;
      while (cursor >= 0 && !isItemSelectable(cursor))
        cursor--;
      found = true;
    }
    if (cursor < 0) {
      cursor = -1;
      pageBackward();
    } else
      scrollToCursor(found);
    refreshState();
  }

  /**
   * Cycles topIndex downward, wrapping from 0 to the largest page start.
   */
  private void pageBackward() {
    if (--topIndex < 0)
      topIndex = getPageStart();
    needsRedraw |= pageSize < itemCount2;
  }

  /**
   * Only items with 0x10000000 toggle here: check boxes flip, and radio buttons are checked
   * through selectItemById without moving the cursor. Returning true tells selectAction not to
   * switch to full screen.
   */
  private boolean handleToggle(MenuItem item) {
    if ((item.typeFlags & 0x10000000) != 0) {
      switch (item.typeFlags & 0xf) {
        case 1:
          item.active = !item.active;
          needsRedraw = true;
          requestRedraw();
          return true;
        case 2:
          selectItemById(item.id, false);
          return true;
        default:
          break;
      }
    }
    return false;
  }

  /**
   * With 0x200000 set, once the page size is known the count is cut to one page, so later items
   * are ignored.
   */
  private void clampItemCount() {
    if ((flags & 0x200000) != 0 && pageSize > 0 && itemCount2 > pageSize)
      itemCount2 = pageSize;
  }

  /**
   * Scrolling never wraps, unlike key navigation; noScroll turns it off in list mode.
   */
  protected final void scrollBy(int direction) {
    if (twoColumn) {
      scrollByStep(0, direction);
      return;
    }
    if (!noScroll) {
      if (direction < 0) {
        moveBackward(true);
        return;
      }
      if (direction > 0)
        moveForward(true);
    }
  }

  protected final void onBackPressed() {
    selectAction(1);
  }

  /**
   * Hit-tests against the geometry recorded by the last paint. Presses above the first row or
   * below the last start a drag direction; presses in the edit field are ignored. A hit row moves
   * the cursor unless it is padding (-1), and the release then selects it.
   */
  protected final void pointerPressed(int x, int y) {
    needsInit = false;
    markActivity();
    didTouchSelect = false;
    if (visibleCount < 1)
      return;
    if ((flags & 0x20) != 0 && y <= inputField.charWidth + inputField.padLeft)
      return;
    if (!twoColumn && !noScroll && y < itemYs[0]) {
      setDragDirection(-1);
      return;
    }
    if (!twoColumn && !noScroll && y > itemYs[visibleCount]) {
      setDragDirection(1);
      return;
    }
    setDragDirection(0);
    for (int index = 0; index < visibleCount; index++) {
      if (y >= itemYs[index] && y <= itemYs[index] + itemHeights[index]
          && (!twoColumn || x >= itemXs[index] && x <= itemXs[index] + itemWidths[index])) {
        int newCursor;
        if ((newCursor = itemIndices[index]) != -1)
          cursor = newCursor;
        refreshState();
        didTouchSelect = true;
        return;
      }
    }
  }

  /**
   * Selects on release only when the press landed on a row.
   */
  protected final void pointerReleased(int x, int y) {
    if (didTouchSelect && cursor >= 0)
      selectAction(-1);
  }

  /**
   * Sets the first row directly, for the scroll bar; the cursor is left unchanged.
   */
  protected final void setScrollOffset(int index) {
    topIndex = index;
    needsRedraw = true;
    requestRedraw();
  }

  /**
   * Empties the list; with mode set, the typed filter input is also cleared.
   */
  public final void reset(boolean mode) {
    startMultiTap();
    if (mode)
      insertSelectedChar();
  }

  /**
   * Removes every item and clears the cursor; layout caches are cleared so sizes are recomputed.
   */
  public final void startMultiTap() {
    items.removeAllElements();
    itemCount2 = 0;
    invalidateLayout();
    cursor = -1;
    requestRedraw();
  }

  /**
   * Clears cached truncated captions so the next paint re-truncates them for the current font and
   * width.
   */
  private void clearAllText() {
    for (int i = 0; i < itemCount2; i++)
      getItem(i).caption = null;
  }

  private void invalidateLayout() {
    countValid = false;
    resetSizes();
  }

  private void resetSizes() {
    height2 = -1;
    contentWidth2 = -1;
  }

  private void markActivity() {
    lastTickTime = TextUtil.currentTimeInt();
  }

  /**
   * Runs only while menu is on screen. It climbs the chain of earlier screens while they are
   * ListMenus without 0x4020 and mode is not 1, then shows the first screen where the climb stops,
   * so nested menus can close together.
   */
  private void propagateBack(ListMenu menu, int mode) {
    if (returnScreen != null && Navigator.getShownScreen() == menu) {
      if (returnScreen instanceof ListMenu && mode != 1) {
        ListMenu parent;
        if (((parent = (ListMenu) returnScreen).flags & 0x4020) == 0) {
          parent.propagateBack(menu, mode);
          return;
        }
      }
      Navigator.showScreen(returnScreen);
    }
  }

  public final void selectById(int dataId) {
    selectIndex(indexOfId(dataId));
  }

  /**
   * A negative index, such as a failed lookup, leaves the cursor at -1, and cancelRepeatTimer then
   * picks the first selectable item; an index past the end selects the last item.
   */
  public final void selectIndex(int index) {
    if (index >= itemCount2)
      index = itemCount2 - 1;
    cursor = index;
    cancelRepeatTimer();
    scrollToCursor(false);
    requestRedraw();
  }

  public final void selectByLabel(String name) {
    selectIndex(indexOfLabel(name));
  }

  public final void selectByHint(String which) {
    selectIndex(indexOfHint(which));
  }

  /**
   * In numbering mode, digit N selects the Nth enabled item, and a second digit typed within 2000
   * ms forms a two-digit number. In key-letter mode (0x80001000) the first non-interactive item
   * with that key is selected and fired at once.
   */
  private void handleDigitKey(int keyCode) {
    int keyChar = getKeyChar(keyCode);
    int single = -1;
    int found = -1;
    int number;
    if ((flags & 0x80001000) == 0) {
      if ((flags & 0x10) == 0 || !isDigitChar(keyChar))
        return;
      int digit = keyChar - 48;
      // a second digit typed within two seconds forms a two-digit number
      number = pendingDigit > 0 && pendingDigit < 10 && digitTime + 2000 > TextUtil.currentTimeInt() ? 10 * pendingDigit + digit : digit;
      int count = this.itemCount2;
      int ordinal = 0;
      for (int i = 0; i < count; i++) {
        if (getItem(i).isEnabled()) {
          if (number == ++ordinal) {
            found = i;
            break;
          }
          // Remembers the item matching this digit alone, as a fallback when the two-digit number
          // has no item.
          if (digit == ordinal)
            single = i;
        }
      }
      // Example: with 8 enabled items, typing 1 then 2 gives 12; no item 12 exists, so item 2 is
      // chosen and 2 becomes the pending digit.
      if (found < 0 && single >= 0) {
        found = single;
        number = digit;
      }
    } else {
      for (int i = 0; i < this.itemCount2; i++) {
        if (!getItem(i).interactive && getItem(i).keyChar == keyChar) {
          found = i;
          break;
        }
      }
      number = 0;
    }
    pendingDigit = number;
    digitTime = TextUtil.currentTimeInt();
    // The match is applied only when it is selectable; the digit is still remembered.
    if (found >= 0 && isItemSelectable(found))
      selectIndex(found);
    if ((flags & 0x80001000) != 0)
      selectAction(-1);
  }

  /**
   * Scores every item with findMatch and places the cursor on the first non-interactive item
   * matching at its label start, else one whose match follows a space, else any other match. Items
   * without a match are disabled unless they are checked. Empty input re-enables every item.
   */
  protected final void refreshFilter() {
    int count = this.itemCount2;
    String lookFor;
    if ((lookFor = getInputText().toLowerCase()).length() > 0) {
      int second = -1;
      int first = -1;
      int third = -1;
      int matches = 0;
      for (int i = 0; i < count; i++) {
        MenuItem I;
        (I = getItem(i)).tagId = findMatch(I, lookFor);
        if (I.tagId >= 0)
          matches++;
      }
      // if no match, check if label startsWith after first char
      if (matches == 0 && lookFor.length() == 1) {
        for (int i = 0; i < count; i++) {
          MenuItem I;
          String s;
          if ((s = (I = getItem(i)).text.substring(I.order).toLowerCase()).compareTo(lookFor) >= 0)
            I.tagId = I.order;
        }
      }
      for (int i = 0; i < count; i++) {
        MenuItem I;
        if (!(I = getItem(i)).interactive) {
          int pos;
          if ((pos = I.tagId) == I.order) {
            third = i;
            break;
          }
          if (pos > I.order) {
            if (I.text.charAt(pos - 1) == ' ') {
              if (first < 0)
                first = i;
            } else if (second < 0)
              second = i;
          }
        }
      }
      if (third < 0)
        third = first;
      if (third < 0)
        third = second;
      // Stays -1 when no non-interactive item matched.
      cursor = third;
      for (int i = 0; i < count; i++) {
        MenuItem I;
        (I = getItem(i)).disabled = I.tagId < 0 && !I.active;
      }
    } else {
      for (int i = 0; i < count; i++)
        getItem(i).disabled = false;
      cancelRepeatTimer();
    }
    invalidateLayout();
    scrollToCursor(false);
    needsRedraw = true;
    // refreshState also sends command 16004, so the listener hears about each filter change.
    refreshState();
  }

  public final void selectByKey(int keyChar) {
    selectIndex(indexOfKey(keyChar));
  }

  public final void setFilterText(String text) {
    setInputText(text);
    refreshFilter();
  }

  public final void setExtraRows(int value) {
    extraRows = value;
  }

  public final void setFontId(int value) {
    fontId = value;
  }

  /**
   * Switching layouts also relabels the layout item (id 30) and rebuilds cached layout and
   * captions.
   */
  public final void setTwoColumn(boolean twoColumn) {
    this.twoColumn = twoColumn;
    applyWideFlag();
    invalidateLayout();
    onResume();
    requestRedraw();
  }

  public final void setIconSet(Sprite iconSet, boolean flag) {
    this.iconSet = iconSet;
    this.iconFlag = flag;
  }

  public final void setFooterText(String footerText) {
    this.footerText = footerText;
    invalidateLayout();
    requestRedraw();
  }

  /**
   * Stores a colour in selectedIndex; invert adds the 0x1000000 bit, which makes paintList use it
   * even on read-only or hidden rows.
   */
  public final void setItemIconId(int dataId, int index, boolean invert) {
    int i;
    if ((i = indexOfId(dataId)) >= 0)
      getItem(i).selectedIndex = index | (invert ? 16777216 : 0);
  }

  public final void setListener(Callback listener) {
    this.listener = listener;
  }

  public final void setTrailerText(String trailerText) {
    this.trailerText = trailerText;
    requestRedraw();
  }

  public final void setParentMenu(ListMenu parentMenu2) {
    this.parentMenu2 = parentMenu2;
    updateKind();
  }

  /**
   * Does nothing unless the flags actually change. twoColumn follows 0x100 only when initialWidth is at
   * least 128 and marginA at least 160.
   */
  public final void setFlag(int flag, boolean connect) {
    int newFlags;
    if ((newFlags = connect ? flags | flag : flags & ~flag) != flags) {
      flags = newFlags;
      setBacklight((flags & 0x10000000) != 0);
      if (DeviceInfo.initialWidth >= 128 && DeviceInfo.marginA >= 160)
        twoColumn = (flags & 0x100) != 0;
      onResume();
      updateScrollBar();
      requestRedraw();
    }
  }

  public final void setItemRenderer(ItemRenderer renderer, int width) {
    this.derivedRenderer = renderer;
    this.rendererWidth = width;
  }

  public final void setTabStop(int tabStop) {
    this.tabStop = tabStop;
  }

  /**
   * Restarts the idle clock, so the timeout counts from now.
   */
  public final void setTimeout(int value) {
    markActivity();
    this.timeoutTicks = value;
  }

  /**
   * Restarts the idle clock and sends command 16008 to the listener each time the menu is shown.
   */
  protected void onShow() {
    markActivity();
    dispatchCommand(new MenuItem(16008));
  }

  /**
   * True when TextField2 builds an input screen from the selected item's value.
   */
  public final boolean hasExtraAction() {
    if (cursor >= 0 && TextField2.createFromResource(getItem(cursor).value, inputField != null) != null)
      return true;
    return false;
  }

  /**
   * Does nothing when already shown, which keeps returnScreen from pointing at the menu itself.
   */
  public final void showWith(int softKeysFlag) {
    if (Navigator.getShownScreen() == this)
      return;
    returnScreen = Navigator.getShownScreen();
    attachTo(null, true, softKeysFlag);
  }

  public final void show() {
    showWith(0);
  }

  private void goBack3() {
    parentMenu2.show();
  }

  /**
   * Stores openMenu as this menu's opener and takes over its return screen; with doCallback, the
   * opener's listener and its flag bits 1 and 2 are copied too. softKeysFlag is raised to the
   * opener's itemCount, and to at least 3 with 0x200. updateKind runs after the opener is stored
   * because the primary command depends on it.
   */
  public final void attachTo(ListMenu openMenu, boolean doCallback, int softKeysFlag) {
    this.subMenu = openMenu;
    if (this.subMenu != null) {
      returnScreen = this.subMenu.returnScreen;
      if (doCallback) {
        listener = this.subMenu.listener;
        flags |= this.subMenu.flags & 3;
      }
      if (softKeysFlag < this.subMenu.itemCount)
        softKeysFlag = this.subMenu.itemCount;
    }
    if ((flags & 0x200) != 0 && softKeysFlag < 3)
      softKeysFlag = 3;
    updateKind();
    updateScrollBar();
    dispatchCommand(new MenuItem(16002));
    applyWideFlag();
    Navigator.showScreenAt(this, softKeysFlag);
  }

  private void onBack() {
    if ((flags & 0x80001000) != 0) {
      handleDigitKey(42);
      return;
    }
    dispatchCommand(new MenuItem(16005));
  }

  public final void onIdle() {
    checkTimeout2();
  }

  public String toString() {
    return title;
  }

  /**
   * Later blocks override earlier ones: 0x8000, 8 and 0x2000 each replace the soft key choice, and
   * 0x800000 clears all three commands at the end. With the clear soft key in use, command 5 takes
   * the primary slot when 0x10000 is set or the edit field holds text.
   */
  private void updateKind() {
    if ((flags & 0x80) != 0) {
      primaryCommand = 21;
    } else if (subMenu == null && (flags & 4) == 0) {
      if ((flags & 2) == 0)
        primaryCommand = 21;
      else
        primaryCommand = 0;
    } else {
      primaryCommand = 3;
    }
    softkeyMode = 6;
    secondaryCommand = 6;
    if ((flags & 0x4000) != 0 && itemCount2 == 0) {
      softkeyMode = 4;
      secondaryCommand = 4;
    }
    if ((flags & 0x800) != 0) {
      softkeyMode = 4;
      secondaryCommand = 4;
    }
    if ((flags & 0x8000) != 0) {
      primaryCommand = 3;
      secondaryCommand = 15;
      softkeyMode = 0;
    }
    if ((flags & 8) != 0) {
      primaryCommand = 21;
      secondaryCommand = 15;
      softkeyMode = 0;
    }
    if ((flags & 0x2000) != 0) {
      primaryCommand = 21;
      secondaryCommand = 28;
      softkeyMode = 28;
    }
    if (parentMenu2 != null)
      extraFlagR = 11;
    else
      extraFlagR = 0;
    if (DeviceInfo.useClearSoftkey) {
      if ((flags & 0x10000) != 0) {
        // The displaced primary command moves to extraFlagR, so it stays reachable.
        extraFlagR = primaryCommand;
        primaryCommand = 5;
      } else if (inputField != null && inputField.buffer.length() > 0) {
        primaryCommand = 5;
      }
    }
    if ((flags & 0x800000) != 0) {
      softkeyMode = 0;
      secondaryCommand = 0;
      primaryCommand = 0;
    }
    needsRedraw = true;
    updateSoftkeys();
  }

  /**
   * Only menus with 0x100 carry the layout item; its label switches between two text ids to match
   * the current layout.
   */
  private void applyWideFlag() {
    if ((flags & 0x100) != 0)
      setItemTitleById(30, twoColumn ? 827 : 826);
  }

  /**
   * Selects the key mapping for the current layout and drops every cached size, page count and
   * caption; layoutDirty makes the next list paint scroll to the cursor again.
   */
  protected final void onResume() {
    if (twoColumn)
      keyCodeSoft = 1;
    else
      keyCodeSoft = 0;
    invalidateLayout();
    layoutDirty = true;
    clearAllText();
    updateKind();
  }

  private void ensureSize() {
    if (contentWidth2 >= 0)
      return;
    if (twoColumn) {
      sizeWide();
      return;
    }
    sizeNarrow();
  }

  /**
   * Without file-connection support, the size stays -1 and is recomputed on every call.
   */
  private void sizeWide() {
    if (DeviceInfo.fileConnSupportedFlag) {
      contentWidth2 = 400;
      height2 = 400;
    }
  }

  /**
   * Width is the widest enabled label plus two font heights for the gutter and the arrow, plus
   * renderer, key hint, scroll bar and icon space. Height is one row per enabled item, plus
   * separators, extra rows, footer and edit field. Example: an 80-pixel label with fontHeight 12
   * needs 104 pixels before the scroll bar.
   */
  private void sizeNarrow() {
    TextRenderer font = getFont();
    int heightTotal = 0;
    int widthMax = 0;
    int height = font.getLineHeight() + 2;
    boolean useIcons;
    if ((useIcons = iconSet != null && (flags & 0x2000000) != 0) && height < iconSet.height + 4)
      height = iconSet.height + 4;
    for (int i = 0; i < itemCount2; i++) {
      MenuItem item;
      if ((item = getItem(i)).isEnabled()) {
        if (item.text != null) {
          int width = font.measureString(item.text) + GuiResources.fontHeight * 2;
          if (derivedRenderer != null && (item.typeFlags & 0x400000) != 0)
            width += rendererWidth;
          if ((flags & 0x1000) != 0 && item.keyChar != ' ')
            width += font.measureString(new StringBuffer().append(" (").append(item.keyChar).append(")").toString());
          if (widthMax < width)
            widthMax = width;
        }
        heightTotal += height;
        if (hasSeparators)
          heightTotal++;
      }
    }
    heightTotal += extraRows * height;
    if (!hidden)
      widthMax += GuiResources.spacing; // the scrollbar
    if (useIcons)
      widthMax += iconSet.width + 6;
    if (footerText != null)
      heightTotal += font.getLineHeight() * TextRenderer.countLines(footerText, font, widthMax);
    if (inputField != null)
      heightTotal += getFont().getLineHeight() + 2;
    // With file-connection support and 0x4000, the size is fixed at 400 and the width grows to the
    // widest seen by any instance.
    if (DeviceInfo.fileConnSupportedFlag && (flags & 0x4000) != 0) {
      heightTotal = 400;
      if (widthMax < 400)
        widthMax = 400;
      if (widthMax < maxWidthSeen)
        widthMax = maxWidthSeen;
      if (widthMax > maxWidthSeen)
        maxWidthSeen = widthMax;
    }
    contentWidth2 = widthMax;
    height2 = heightTotal + 1;
  }

  private void scrollToCursor(boolean showPrevious) {
    adjustTop(showPrevious);
  }

  /**
   * Counts enabled rows between topIndex and the cursor; when they fill a page, topIndex advances
   * until the cursor sits on the last row, never past getPageStart. Example: pageSize 5, topIndex
   * 0, cursor 7, all enabled: 7 rows are counted and topIndex moves to 3. A cursor above the top
   * becomes the top. A page size of 0 marks the layout dirty so paintList repeats this after
   * sizing.
   */
  private void adjustTop(boolean showPrevious) {
    if (cursor < 0)
      return;
    if (cursor >= topIndex) {
      if (pageSize == 0)
        layoutDirty = true;
      int rowBehind = 0;
      for (int i = topIndex; i < itemCount2; i++) {
        if (i < cursor && getItem(i).isEnabled())
          rowBehind++;
      }
      if (rowBehind >= pageSize && pageSize > 0) {
        int maxTopIndex = getPageStart();
        while (rowBehind >= pageSize && topIndex < maxTopIndex) {
          if (getItem(topIndex).isEnabled())
            rowBehind--;
          topIndex++;
        }
        needsRedraw = true;
      }
    } else {
      topIndex = cursor;
      needsRedraw = true;
    }
    // also show the non-selectable items directly above
    if (showPrevious) {
      // Stops at a selectable item, so only headings and similar rows are pulled into view.
      while (topIndex > 0 && getItem(topIndex - 1).isEnabled()) {
        if (isItemSelectable(topIndex - 1))
          return;
        needsRedraw = true;
        topIndex--;
      }
    }
  }

  /**
   * Creates the edit field when 0x20 is set and keeps the same instance on later calls; without
   * 0x20 the field is removed.
   */
  public final void updateScrollBar() {
    if ((flags & 0x20) != 0) {
      if (inputField == null) {
        inputField = new EditItem();
        inputField.setOffset(0, 16);
      }
      setInputField(inputField);
      return;
    }
    setInputField(null);
  }

  /**
   * Skips local filtering when typed text is routed to the listener (0x20000000).
   */
  public final void updateFilter() {
    if ((flags & 0x20000000) == 0)
      refreshFilter();
  }
}
