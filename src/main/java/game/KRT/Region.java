/*
 * Region maps a screen rectangle (left/right across, top/bottom down) onto a model area of
 * mapWidth by mapHeight units whose origin is at gridX/gridY, with the model Y axis running
 * upward. updateLayout derives the pixel size, centre and tiling flags from the rectangle and then
 * picks a scale bar through updateZoom. The scale and to/from conversion methods all read those
 * derived fields, so they give stale results until it has run. Each copy method moves one group of
 * fields between instances. The near/same checks compare two regions within a tolerance of 10
 * units.
 */
package game.KRT;

import javax.microedition.lcdui.Image;

import game.DataStore;
import game.GuiResources;
import math.CelestialPosition;
import math.GeoPoint;

public final class Region {
    /**
     * Filled by addChild up to childCount; slots past childCount may still hold old references
     * after clearChildren.
     */
    public Region children[];
    public Image image;
    public VectorMap data;
    /**
     * Reused by measure for every call on a region node, so no new positions are allocated per
     * measurement.
     */
    private CelestialPosition scratchA;
    private CelestialPosition scratchB;
    public long key;
    public long timeStamp;
    /**
     * Starts at -1; isSelectable and isClickable accept only 0, and isComplete rejects 95.
     */
    public int state = -1;
    public int regionType;
    public int scale;
    public int left;
    public int right;
    public int top;
    public int bottom;
    public int mapWidth;
    public int mapHeight;
    public int coordType;
    public int centerX;
    public int centerY;
    public int x1;
    public int y1;
    public int x2;
    public int y2;
    public int width;
    public int height;
    public int fullCount;
    public int gridRow;
    public int gridCol;
    public int gridX;
    public int gridY;
    public int priority;
    public int weight;
    public int childCount;
    public int zoomValue;
    public int zoomPercent;
    public int zoomMode;
    public boolean hasChildren;
    public boolean enabled;
    public boolean flagged;
    /**
     * Set by updateLayout when the integer pixels per model unit exceed 0x30d40; the conversions
     * then use that integer ratio instead of a long multiply-then-divide.
     */
    public boolean tiledX;
    public boolean tiledY;
    public boolean customColor;
    public int level;
    public char   kind;
    public String ownerName;
    public String title;
    public String subtitle;
    public String detail;
    public boolean selected;
    public boolean visible;
    public String iconName;
    public int iconIndex;
    public int displayValue;
    public int altValue;
    public int altDisplayValue;
    public int sortKey;
    public int rank;
    public int originCode;
    public int sourceIndex;
    public int extra;
    public String text = "";
    /**
     * Takes every field that copyTo carries from other; fields outside the copy groups, such as
     * gridX, weight, key and text, keep their defaults.
     */
    public Region(Region other) { other.copyTo(this); }
    
    /**
     * Collapses the rectangle to the point (left, bottom): right and top equal it, so width and
     * height come out 0 until both are set and updateLayout runs.
     */
    public Region(int left, int bottom, int x2, int y2, int scale, int regionType, int coordType, int originCode)
    {
        this.left = left;
        this.bottom = bottom;
        this.right = left;
        this.top = bottom;
        this.scale = scale;
         this.regionType = regionType;
        this.centerX = left;
        this.centerY = bottom;
         this.x1 = left;
        this.y1 = bottom;
        this.x2 = x2;
         this.y2 = y2;
        this.coordType = coordType;
        this.originCode = originCode;
    }
    
    public Region() {}

    /**
     * Converts by the ratio mapWidth/width, the reverse of scaleWidth, and returns 0 while either
     * size is not positive. Tiled example: width 600000, mapWidth 2 gives ratio 300000, so 900000
     * becomes 3.
     */
    private int inverseScaleX(int pixelDelta)
    {
        int result = 0;
        int screenWidth = width;
        int modelWidth = mapWidth;
        if (screenWidth > 0 && modelWidth > 0)
        {
            if (tiledX)
             result = (int) (((long)pixelDelta) / (((long)screenWidth) / modelWidth));
            else
             result = (int) (((long)pixelDelta) * modelWidth / screenWidth);
        }
        return result;
    }
    
    private int inverseScaleY(int pixelDelta)
    {
        int result = 0;
        int screenHeight = height;
        int modelHeight = mapHeight;
        if (screenHeight > 0 && modelHeight > 0)
        {
            if (tiledY)
             result = (int) (((long)pixelDelta) / (((long)screenHeight) / modelHeight));
            else
             result = (int) (((long)pixelDelta) * modelHeight / screenHeight);
        }
        return result;
    }
    
    // Picks a round distance for the scale bar that fits into the measured span.
    private void updateZoom()
    {
        final int scaleSteps[] =
        {
            100, 125, 150, 175, 200, 250, 300, 400, 500, 600, 700, 750, 800, 900
        };
         final int fallbackSteps[] =
        {
            10, 20, 50, 100, 200, 400, 800, 1000, 2000, 5000, 10000, 20000, 40000, 80000
        };
        zoomValue = 0;
        zoomPercent = 0;
        zoomMode = 0;
        int pixels = 100;
        pixels = GuiResources.mmToPixels(pixels);
        int val = measure(pixels, false);
        int targetPercent = 0;
        int foundDistance = 0;
        if (val > 0)
        {
             // Region nodes (type 8) get a bar only when scale is 9 or less.
             if (scale <= 9 || regionType!= 8)
             {
                if (val < 100000)
                {
                     // Scans down for the largest step below val and stops at index 0, so the
                     // result is at least 10. Example: val 450 gives 400.
                     int bestIndex = fallbackSteps.length - 1;
                    for (; bestIndex > 0; --bestIndex)
                     {
                        if (fallbackSteps[bestIndex] < val)
                         break;
                     }
                    foundDistance = fallbackSteps[bestIndex];
                }
                else
                {
                     // Walks the steps upward, multiplying by 10 each time the table wraps, and
                     // stops before the first value above val. Example: val 123456 climbs through
                     // 900000? no: through 90000 to 100000, then 125000 is too large, giving
                     // 100000.
                     int stepIndex = 0;
                    int scaleNumerator = 1;
                    while (scaleNumerator > 0)
                    {
                        int nextIndex = stepIndex + 1;
                        int nextNumerator = scaleNumerator;
                         if (nextIndex >= scaleSteps.length)
                         {
                            nextIndex = 0;
                            nextNumerator *= 10;
                        }
                        if (scaleSteps[nextIndex] * nextNumerator > val)
                         break;
                        stepIndex = nextIndex;
                        scaleNumerator = nextNumerator;
                    }
                    if (scaleNumerator > 0)
                     foundDistance = scaleSteps[stepIndex] * scaleNumerator;
                }
                // Computes the bar's drawn length as found*pixels/val, scaled by 100. Example:
                // pixels 400, val 450, found 400 gives 35555; results below 100 leave the zoom
                // unset.
                if (foundDistance > 0 && (targetPercent = (int) (100L * foundDistance * pixels / val)) >= 100)
                {
                    zoomValue = foundDistance;
                    zoomPercent = targetPercent;
                    zoomMode = 5;
                }
             }
         }
    }
    
    public void updateLayout()
    {
        width = right - left;
        height = bottom - top;
        centerX = left + width / 2;
        centerY = top + height / 2;
        // The integer division throws if mapWidth or mapHeight is 0, so both must be set before
        // this call.
        tiledX = width / mapWidth > 0x30d40;
        tiledY = height / mapHeight > 0x30d40;
        if (regionType != 7)
         updateZoom();
    }
    
    /**
     * Orders regions with rank 0 before ranked ones, then by descending weight; it can serve as a
     * sort comparator.
     */
    public int compareDrawOrder(Object obj1, Object obj2)
    {
        Region a = (Region) obj1;
        Region b = (Region) obj2;
        int diff = (a.rank == 0 ? 0 : 1) - (b.rank == 0 ? 0 : 1);
        if (diff != 0)
         return diff;
        diff = b.weight - a.weight;
        if (diff != 0)
         return diff;
        return 0;
    }

    private boolean isLargerThan(Region other)
    {
        return mapWidth >= other.mapWidth && mapHeight >= other.mapHeight;
    }
    
    /**
     * Not symmetric: this region must be at least as large as other in both map dimensions. Types
     * 2 and 7 must also agree on level and kind.
     */
    public boolean isSameNodeAs(Region other)
    {
        if (!isLargerThan(other))
         return false;
        if (!isNear(other))
         return false;
        if (regionType != other.regionType)
         return false;
        if (regionType == 2 || regionType == 7)
         {
            if (level != other.level || kind != other.kind)
             return false;
        }
        return true;
    }
    
    /**
     * Chooses the reference point from coordType, checking type 1 before type 2, so a mixed pair
     * compares centres. Scales must match unless either side is type 2. Type 2 needs both corners
     * within 10 units, and each axis difference is compared inclusively against 10.
     */
    public boolean isNear(Region other)
    {
        if (enabled != other.enabled)
         return false;
        int dx;
        int dy;
        if (scale != other.scale && other.coordType != 2 && coordType != 2)
        {
            return false;
        }
        else if (other.coordType == 1 || coordType == 1)
        {
            dx = centerX - other.centerX;
             dy = centerY - other.centerY;
        }
        else if (other.coordType == 2 || coordType == 2)
        {
            int diffX = x1 - other.x1;
             int diffY = y1 - other.y1;
            if (diffX < 0)
             diffX = -diffX;
            if (diffY < 0)
             diffY = -diffY;
            if (diffX > 10 || diffY > 10)
             return false;
            dx = x2 - other.x2;
             dy = y2 - other.y2;
        }
        else
        {
            dx = left - other.left;
             dy = bottom - other.bottom;
        }
        if (dx < 0)
         dx = -dx;
        if (dy < 0)
         dy = -dy;
        return dx <= 10 && dy <= 10;
    }
    
    public boolean matchesKey(Region key)
    {
        if (key == null)
         return false;
        if (level != key.level || kind != key.kind)
         return false;
        // For levels 100000 and 100001, differing owner names reject the match only when both
        // names are non-null.
        if ((level == 100000 || level == 100001) && ownerName != null && key.ownerName != null && ownerName.equals(key.ownerName)== false)
         return false;
        return true;
    }
    
    public boolean isNearInGrid(Region other)
    {
        // Rejects only when both grid coordinates differ, so regions sharing a row or column go on
        // to isNear.
        if (gridX != other.gridX && gridY != other.gridY)
         return false;
        return isNear(other);
    }
    
    /**
     * Stores a fresh Region filled by copyTo, so later edits to child do not reach the stored one.
     * Once 32 children are held, further calls are silently ignored.
     */
    public void addChild(Region child)
    {
        if (children == null)
         allocateChildren(32);
        if (childCount >= children.length)
         return;
        children[childCount] = new Region();
        child.copyTo(children[childCount++]);
    }
    
    /**
     * Only resets the count; the array is kept, and addChild replaces slots with new objects.
     */
    public void clearChildren()
    {
        childCount = 0;
    }
    
    public static boolean isRegionType(int type)
    {
        switch (type)
         {
            case 8: return true;
        }
        return false;
    }

    public boolean isRegionNode()
    {
        return isRegionType(regionType);
    }
    
    /**
     * Non-region nodes count as finished at once; region nodes wait for data to report final.
     */
    public boolean isFinished()
    {
        if (isRegionNode())
         return data != null && data.isFinal();
        return true;
    }
    
    /**
     * Requires positive screen and map sizes, open data if any, and some content (data or image)
     * unless regionType is 9.
     */
    public boolean isComplete()
    {
        if (state == 95)
         return false;
        if (height <= 0 || mapHeight <= 0)
         return false;
        if (width <= 0 || mapWidth <= 0)
         return false;
        if (data != null && data.isOpen()== false)
         return false;
        if (data == null && image == null && regionType != 9)
         return false;
        return true;
    }
    
    public boolean isSelectable()
    {
        if (state != 0)
         return false;
        return isComplete();
    }
    
    public boolean isClickable()
    {
        if (state != 0)
         return false;
        // Any one of these is enough: usable data, an image, or regionType 9.
        return data != null && data.isUsable() || image != null || regionType == 9;
    }
    
    public boolean isVisibleOnScreen()
    {
        int leftX = 0;
        int topY = 0;
        int rightX = 0;
        int bottomY = 0;
        // Types 0 and 1 reduce to a single point; type 2 uses the x1/y1–x2/y2 box.
        switch (coordType)
        {
            default:
                leftX = rightX = left;
                topY = bottomY = bottom;
                 break;
            case 1:
                leftX = rightX = centerX;
                topY = bottomY = centerY;
                 break;
            case 2:
                leftX = x1;
                 topY = y1;
                rightX = x2;
                 bottomY = y2;
                 break;
        }
        // Region nodes are always reported visible; the overlap test applies only to other types.
        if (isRegionNode())
         return true;
        return GeoPoint.overlaps(leftX, topY, rightX, bottomY);
    }
    
    public String getLayerLabel()
    {
        if (regionType != 2 && regionType != 7)
         return null;
        if (level == 0 || kind == 0)
         return null;
        // String concatenation prints a null owner or subtitle as "null".
        return ownerName + ":" + subtitle;
    }

    public String getFullLabel()
    {
        return title + " " + detail;
    }
    
    public Region getChild(int index)
    {
        return index >= 0 && index < childCount ? children[index] : null;
    }
    
    public int getDisplayValue()
    {
        // A global style setting, not this region, chooses between the two values.
        if (DataStore.styleIndex != 0)
         return altDisplayValue;
        return displayValue;
    }

    /**
     * Converts model units to pixels as unit*height/mapHeight. Example: height 300, mapHeight 100,
     * unit 7 gives 21. It returns 0 when either size is not positive.
     */
    public int scaleHeight(int unit)
    {
        if (height <= 0 || mapHeight <= 0)
         return 0;
        if (tiledY)
         return (int) (((long)height) / mapHeight) * unit;
        return (int) (((long)unit) * height / mapHeight);
    }
    
    public int scaleWidth(int unit)
    {
        if (width <= 0 || mapWidth <= 0)
         return 0;
        if (tiledX)
         return (int) (((long)width) / mapWidth) * unit;
        return (int) (((long)unit) * width / mapWidth);
    }
    
    public int toScreenX(int mapX)
    {
        if (width <= 0 || mapWidth <= 0)
         return 0;
        int relX = 0;
        int screenX;
        // Offsets from gridX before scaling. Example: left 10, width 300, mapWidth 100, gridX 50,
        // mapX 60 gives 10 + 30 = 40.
        int relativeX = mapX - gridX;
        if (tiledX)
         relX = (int) (((long)width) / mapWidth * relativeX);
        else
         relX = (int) (((long)relativeX) * width / mapWidth);
        screenX = left + relX;
        return screenX;
    }
    
    public int toScreenY(int mapY)
    {
        if (height <= 0 || mapHeight <= 0)
         return 0;
        int screenYLocal = 0;
        int screenY;
        int shiftedY = mapY - gridY;
        // Flips the axis so that gridY lands on the bottom edge and gridY+mapHeight on the top.
        // Example: top 0, height 200, mapHeight 100, gridY 0, mapY 25 gives remainder 75, so
        // screen Y 150.
        int remainder = mapHeight - shiftedY;
        if (tiledY)
         screenYLocal = (int) (((long)height) / mapHeight * remainder);
        else
         screenYLocal = (int) (((long)remainder) * height / mapHeight);
        screenY = top + screenYLocal;
        return screenY;
    }
    
    public int toModelX(int screenX)
    {
        if (width <= 0 || mapWidth <= 0)
         return 0;
        int showX = screenX - left;
        if (tiledX)
         showX = showX / (width / mapWidth);
        else
         showX = (int) (((long)showX) * mapWidth / width);
        return showX + gridX;
    }
    
    public int toModelY(int screenY)
    {
        if (height <= 0 || mapHeight <= 0)
         return 0;
        int showY = screenY - top;
        if (tiledY)
         showY = showY / (height / mapHeight);
        else
         showY = (int) (((long)showY) * mapHeight / height);
        // Undoes the flip in toScreenY. Example: screen Y 150 gives showY 75, then 100 - 75 + 0 =
        // 25, matching the earlier trace.
        return mapHeight - showY + gridY;
    }

    /**
     * Converts through scaleWidth or scaleHeight, raised to at least 1. For region nodes it treats
     * (left, bottom) as lon/lat, shifts that point by the result along one axis, and returns the
     * distance between the two points times 100.
     */
    public int measure(int pixelDistance, boolean vertical)
    {
        int unitsPerPixel = vertical ? scaleHeight(pixelDistance) : scaleWidth(pixelDistance);
        if (unitsPerPixel <= 0)
         unitsPerPixel = 1;
        if (isRegionNode())
         {
            int startX = left;
            int startY = bottom;
            if (scratchA == null)
                scratchA = new CelestialPosition();
            if (scratchB == null)
                scratchB = new CelestialPosition();
            scratchA.setLonLat(startX, startY);
      if (vertical)
             startY += unitsPerPixel;
        else
             startX += unitsPerPixel;
      scratchB.setLonLat(startX, startY);
            unitsPerPixel = scratchA.distanceTo(scratchB);
      unitsPerPixel *= 100;
        }
        return unitsPerPixel;
    }

    /**
     * Scales the distance by 100 before conversion, matching the factor measure applies to
     * region-node distances.
     */
    public int measureAlong(int modelDistance, boolean vertical, CelestialPosition startPos)
    {
        modelDistance *= 100;
        return computeMeasure(modelDistance, vertical, startPos);
    }

    /**
     * For region nodes it offsets startPos by the distance, rebuilds the end position from those
     * offsets, and converts the absolute lat or lon difference; without startPos it returns 0.
     * Other types convert the distance directly. Any result below 1 becomes 1.
     */
    private int computeMeasure(int modelDistance, boolean vertical, CelestialPosition startPos)
    {
        int result = 0;
        if (isRegionNode())
         {
            if (startPos == null)
                return 0;
            int endX = startPos.getXOffset();
            int endY = startPos.getYOffset();
            if (vertical)
             endY += modelDistance;
            else
             endX += modelDistance;

            CelestialPosition endPos = new CelestialPosition();
            
            endPos.setOffsetPair(endX, endY);
            if (vertical)
             result = inverseScaleY(endPos.getLat() - startPos.getLat());
            else
             result = inverseScaleX(endPos.getLon() - startPos.getLon());
            if (result < 0)
             result = -result;
         }
        else
         {
          if (vertical)
              result = inverseScaleY(modelDistance);
          else
              result = inverseScaleX(modelDistance);
        }

        if (result <= 0)
         result = 1;
        return result;
    }
    
    /**
     * The new Region gets only the attribute group (labels, values, rank, priority, visibility);
     * geometry, state, image, data and children stay at defaults.
     */
    public Region copy()
    {
        Region copyObj = new Region();
        copyAttributesTo(copyObj);
        return copyObj;
    }
    
    private void copyIdentityTo(Region other)
    {
        other.state = state;
        other.scale = scale;
        other.regionType = regionType;
        other.timeStamp = timeStamp;
    }

    public void copyGeometryTo(Region other)
    {
        other.left = left;
        other.bottom = bottom;
        other.right = right;
        other.top = top;
        other.mapWidth = mapWidth;
        other.mapHeight = mapHeight;
        other.width = width;
        other.height = height;
        other.coordType = coordType;
        other.centerX = centerX;
        other.centerY = centerY;
        other.x1 = x1;
        other.y1 = y1;
        other.x2 = x2;
        other.y2 = y2;
        other.fullCount = fullCount;
        other.gridRow = gridRow;
        other.gridCol = gridCol;
        other.zoomValue = zoomValue;
        other.zoomPercent = zoomPercent;
        other.zoomMode = zoomMode;
    }

    private void copyImageTo(Region other)
    {
        other.image = image;
        other.data = data;
        other.iconIndex = iconIndex;
        other.iconName = iconName;
    }

    private void copyAttributesTo(Region other)
    {
        other.level = level;
        other.kind = kind;
        other.ownerName = ownerName;
        other.title = title;
        other.subtitle = subtitle;
        other.detail = detail;
        other.selected = selected;
        other.displayValue = displayValue;
        other.altValue = altValue;
        other.altDisplayValue = altDisplayValue;
        other.sortKey = sortKey;
        other.rank = rank;
        other.priority = priority;
        other.visible = visible;
    }
    
    /**
     * Keeps the target array when it is long enough; child references are shared, not duplicated,
     * and the target's slots beyond the source length are left as they were.
     */
    private void copyChildrenTo(Region other)
    {
        other.enabled = enabled;
        other.childCount = childCount;
        other.hasChildren = hasChildren;
        if (children == null)
        {
            other.children = null;
        }
        else
        {
            if (other.children == null || other.children.length < children.length)
             other.children = new Region[children.length];
            System.arraycopy(children, 0, other.children, 0, children.length);
        }
    }
    
    /**
     * Runs every copy group. Fields outside the groups, such as gridX, gridY, tiledX, weight, key
     * and text, keep the target's current values.
     */
    public void copyTo(Region other)
    {
        copyIdentityTo(other);
        copyGeometryTo(other);
        copyImageTo(other);
        copyAttributesTo(other);
        copyChildrenTo(other);
    }
    
    /**
     * Replaces any existing array and drops the children held in it; childCount is left as it is.
     */
    public void allocateChildren(int capacity)
    {
        children = new Region[capacity];
    }
    
    /**
     * Resets position the same way as the positional constructor, but keeps originCode.
     */
    public void setBounds(int left, int bottom, int x2, int y2, int scale, int regionType, int coordType)
    {
        this.left = left;
        this.bottom = bottom;
        this.right = left;
        this.top = bottom;
        this.scale = scale;
        this.regionType = regionType;
        this.centerX = left;
        this.centerY = bottom;
        this.x1 = left;
        this.y1 = bottom;
        this.x2 = x2;
        this.y2 = y2;
        this.coordType = coordType;
    }
    
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(" sta="); sb.append(state);
        sb.append(" crd="); sb.append(coordType);
        sb.append(" lt-x="); sb.append(left);
        // The label lt-y prints bottom, the same corner used by the constructor and isNear.
        sb.append(" lt-y="); sb.append(bottom);
        sb.append(" c-x="); sb.append(centerX);
        sb.append(" c-y="); sb.append(centerY);
        sb.append(" r-x1="); sb.append(x1);
        sb.append(" r-y1="); sb.append(y1);
        sb.append(" r-x2="); sb.append(x2);
        sb.append(" r-y2="); sb.append(y2);
        sb.append(" t="); sb.append(regionType);
        sb.append(" s="); sb.append(scale);
        sb.append(" w="); sb.append(mapWidth);
        sb.append(" h="); sb.append(mapHeight);
        String layer = getLayerLabel();
        if (layer != null) sb.append(" layer="+layer);
        return sb.toString();
    }
    
}
