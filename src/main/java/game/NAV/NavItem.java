/*
 * Holds the data for one route manoeuvre as plain public fields that other code fills and reads,
 * and turns some of them into display text. buildLabel takes its text from the first group that
 * applies, checked in order: the compact street and short names, then the primary and secondary
 * texts, then the alternate texts. getPrefix adds a localized lead-in chosen by labelKind. The
 * static predicates group symbol codes; the ramp group and the cross group are among the keys that
 * SymbolRenderer.drawByType draws with count labels.
 */
package game.NAV;

import game.StringManager;

public final class NavItem
{
    /**
     * Values of labelKind read by getPrefix: LABEL_EXPLICIT and any unlisted value give an empty
     * prefix, and the other two give a StringManager text followed by a colon and a space.
     */
    private static final int LABEL_EXPLICIT = 1;

    private static final int LABEL_PREFIX_EXIT = 2;

    private static final int LABEL_PREFIX_TO = 3;

    /**
     * Shown as a number beside a ramp symbol by SymbolRenderer.drawCount, but only when it is
     * greater than 1.
     */
    public int segments;

    public String shortName;

    public String shortDetail;

    public String streetName;

    public boolean atTrafficLights;

    public String roadRef;

    public int exitNumber;

    public int iconA;

    public boolean isBold;

    public boolean isHighlighted;

    public int iconB;

    public int iconC;

    public int pixelWidth;

    /**
     * Picks the symbol variant when SymbolRenderer.drawSymbol looks up a key; in drawArcMarker, a
     * value of 1 or 2 also adds symbol 82 or 83 below the roundabout.
     */
    public int lanePosition;

    public int pixelHeight;

    public int sideType;

    public int heading;

    public boolean isCompact;

    public boolean hasSecondary;

    public boolean hasAlternate;

    public boolean isLeftSide;

    public boolean isOneWay;

    public boolean inShadowBand;

    public boolean hasTickCosts;

    public boolean isMirrored;

    public String description;

    /** Label generation mode (see LABEL_* constants). */
    public int labelKind;

    public int cornerA;

    public int cornerB;

    public int sizeLimit;

    public boolean isShadowed;

    public String primaryText;

    public String secondaryText;

    public int startPos;

    public int endPos;

    public int canvasX;

    public int[] laneCodes;

    public int canvasY;

    public int canvasWidth;

    public char[] glyphs;

    /**
     * Printed beside the roundabout ring by SymbolRenderer.drawArcMarker.
     */
    public int routeNumber;

    public int canvasHeight;

    public int screenX;

    /**
     * Sets the direction in which drawArcMarker sweeps the filled part of the ring.
     */
    public boolean isClockwise;

    public boolean isCollapsed;

    /**
     * Exit angle used by drawArcMarker for keys other than 34 to 37; an angle of 0 is drawn as a
     * full ring.
     */
    public int angle;

    /**
     * Counts that drawLabels prints around a junction symbol: centerCount below it, leftCount to
     * its left and rightCount to its right; none is shown unless one of them exceeds 1.
     */
    public short centerCount;

    public short leftCount;

    public short rightCount;

    public short extraCount;

    public String altPrimary;

    public String altSecondary;

    public boolean isDashed;

    public String fallbackText;

    public int screenY;

    public int screenLimit;

    public int[] xCoords;

    public int[] yCoords;

    public int[] segLengths;

    public String[] tickTexts;

    public int[] tickCounts;

    public int[] tickOffsets;

    public boolean forceShow;

    /** Manoeuvre code: the SymbolRenderer key of its symbol. */
    public int symbolType;

    /** Meters from the previous manoeuvre to this one, and from the route's start to this one. */
    public int distance;

    public int cumulativeDistance;

    /** Seconds from the route's start to the previous manoeuvre. */
    public int elapsedTime;

    /** Position, in GeoPoint.getLat/getLon units. */
    public int latitude;

    public int longitude;

    public String roadNumber;

    public String placeName;

    /** Marked by the user in the route list as a part to avoid. */
    public boolean excluded;

    /** Speed limit (km/h) at a warning point on this part, 0 for none. */
    public int warningLevel;

    public boolean hasWarning;

    public boolean primaryWarning;

    public boolean secondaryWarning;

    public boolean isUTurn;

    public int roadClass;

    public int fromClass;

    public int toClass;

    public int leftClass;

    public int rightClass;

    public int junctionClass;

    public int flags;

    /**
     * Build the label prefix for the current label kind.
     */
    public final String getPrefix()
    {
        switch (labelKind) {
        case LABEL_EXPLICIT:
            return "";
        case LABEL_PREFIX_EXIT:
            return StringManager.getText(873) + ": ";
        case LABEL_PREFIX_TO:
            return StringManager.getText(874) + ": ";
        default:
            return "";
        }
    }

    /**
     * Build the display text of this item, or null if there is nothing to show.
     */
    public final String buildLabel(boolean withPrefix, boolean isExit, String suffix, boolean fixedLines)
    {
        StringBuffer buf = new StringBuffer();
        // Forcing isExit makes the secondary and alternate branches print "->" in place of suffix;
        // the compact branch ignores it.
        if (forceShow)
            isExit = true;
        // The branches are exclusive: isCompact wins over hasSecondary, which wins over
        // hasAlternate, so a secondary item with withPrefix false yields null even if alternate
        // texts are set. The compact branch needs streetName to be non-null.
        if (isCompact) {
            // Example with fixedLines false: streetName "Main", shortDetail "" and shortName "A1"
            // give "Main  A1". A non-empty shortDetail replaces shortName and is preceded by
            // suffix.
            if (streetName.length() > 0) {
                buf.append(streetName);
                buf.append("  ");
                if (fixedLines)
                    buf.append("\n");
                if (shortDetail.length() > 0) {
                    buf.append(suffix);
                    buf.append(shortDetail);
                } else {
                    buf.append(shortName);
                }
            } else if (shortName.length() > 0 || shortDetail.length() > 0) {
                buf.append(suffix);
                buf.append(shortName);
                buf.append("  ");
                if (fixedLines)
                    buf.append("\n");
                buf.append(shortDetail);
            }
        } else if (hasSecondary) {
            if (withPrefix) {
                // Side types (53, 54) get neither suffix nor arrow unless isExit is set.
                boolean notDirectional = !isSideType(sideType);
                if (primaryText.length() > 0) {
                    if (isExit) {
                        buf.append("->");
                    } else if (notDirectional)
                        buf.append(suffix);
                    buf.append(primaryText);
                    buf.append("  ");
                    if (fixedLines)
                        buf.append("\n");
                    buf.append(secondaryText);
                } else if (secondaryText.length() > 0) {
                    if (isExit) {
                        buf.append("->");
                    } else if (notDirectional)
                        buf.append(suffix);
                    buf.append(secondaryText);
                }
            }
        } else if (hasAlternate && this.altSecondary != null && withPrefix) {
            if (altPrimary.length() > 0) {
                if (isExit)
                    buf.append("->");
                else
                    buf.append(suffix);
                buf.append(altPrimary);
                buf.append("  ");
                if (fixedLines)
                    buf.append("\n");
                buf.append(altSecondary);
            } else if (this.altSecondary.length() > 0) {
                if (isExit)
                    buf.append("->");
                else
                    buf.append(suffix);
                buf.append(altSecondary);
            } else if (!fixedLines) {
                buf.append(fallbackText);
            }
        }
        // An empty buffer, from any branch that appended nothing, becomes null rather than an
        // empty string.
        if (buf.length() == 0)
            return null;
        return buf.toString();
    }

    /**
     * Codes that SymbolRenderer.drawByType sends to drawCount, which prints segments next to the
     * symbol.
     */
    public static boolean isRampType(int type)
    {
        return type == 41 || type == 42 || type == 50 || type == 51;
    }

    public static boolean isSideType(int type)
    {
        return type == 53 || type == 54;
    }

    /**
     * Four of the codes drawByType sends to drawLabels; there, 49 and 56 move the side counts one
     * step to the right.
     */
    public static boolean isCrossType(int type)
    {
        return type == 48 || type == 49 || type == 55 || type == 56;
    }
}
