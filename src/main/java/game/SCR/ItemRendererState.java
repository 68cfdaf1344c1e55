/*
 * Groups plain package-private fields with no methods, so any class in game.SCR that holds the
 * object can read or change each one directly. Apart from cursor, delay and the four metric
 * arrays, every field starts at its Java default of zero, false or null.
 */
package game.SCR;

import game.ADR.Place;
import math.CelestialPosition;

// Mutable state for {@link ItemRenderer}
final class ItemRendererState
{
  int kind;
  Object data;
  Object item;
  int index;
  String label;
  String title;
  boolean enabled;
  boolean active;
  boolean highlighted;
  boolean drawn;
  boolean dirty;
  boolean hovered;
  boolean scrolling;
  boolean expanded;
  Place place;
  CelestialPosition anchor;
  CelestialPosition position;
  CelestialPosition pendingPosition;
  int cursor = 0;
  int selected;
  int anchorIndex;
  int hitIndex;

  int count;
  int itemCount;
  int anchorPos;
  int foreground;
  int selectedBg;
  int gap;
  int scratch;
  int colCount;

  int left, right, top, bottom;
  int width, height;
  int itemWidth;
  int minWidth, maxWidth;
  int marginX, marginY;
  int itemSpacing;
  int rowSpacing;
  int offsetX, offsetY;
  int scrollPos;
  int pageSize;
  int totalHeight;
  int totalWidth;
  int maxLines;
  int columns;
  int rows;
  int maxRows;
  int frameCount;
  int selectionMode;

  // Per-item metrics, fixed capacity of 32
  int[] widths = new int[32];
  /**
   * An index above 31 in widths, heights, xs or ys throws ArrayIndexOutOfBoundsException, so item
   * indexes must stay within that range.
   */
  int[] heights = new int[32];
  int[] xs = new int[32];
  int[] ys = new int[32];

  int textLineCount;

  int delay = 1000;
  int step;
  int stepSize;
  int counter;
  int value;
}
