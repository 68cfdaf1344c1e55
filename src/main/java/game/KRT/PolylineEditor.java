/*
 * Keeps a set of editable polylines in parallel arrays: positions, F_START/F_END flags and colour
 * indices. Clicks and hover build, undo and cut their segments, and the editor draws and exports
 * them. Points below fixedCount are committed, and appendPoint, popPoint and removeIfNear only
 * work on the tail above it; commitBase moves that boundary up to the current count. Hit testing
 * runs in MapCanvas screen pixels: snapTo pulls new points onto nearby vertices, trackHover marks
 * the nearest segment, and removeMarked cuts at that mark. draw, serialize and the CSV or DXF
 * writers that saveFile selects all read the same arrays.
 */
package game.KRT;

import game.CsvReader;
import game.DataStore;
import game.DateTime;
import game.DeviceInfo;
import game.TextUtil;
import game.IO.FileBrowser;
import game.UI.ShapePainter;
import math.CelestialPosition;
import math.Geodesy;
import math.Point;

public final class PolylineEditor
{
    /**
     * Palette that colorOf reads with a bounds check, so any colour index may be stored without
     * checking its range.
     */
    public static final int colors[]={};
    /**
     * points, flags and colorIndices are parallel arrays of length capacity; only the first
     * pointCount slots are meaningful, and stale slots beyond that are fully overwritten before
     * reuse.
     */
    private int colorIndices[];
    private int flags[];
    private int pointCount;
    private CelestialPosition points[];
    /**
     * End of the rubber-band preview line; draw draws that line only while anchorPoint is
     * non-null.
     */
    private CelestialPosition cursorPoint;
    /**
     * Last appended vertex of the uncommitted polyline; non-null enables updatePreview and the
     * preview line in draw.
     */
    private CelestialPosition anchorPoint;
    // first vertex of a polyline
    private static final int F_START         =1;
    // last vertex of a polyline
    private static final int F_END         =2;
    /**
     * Count of committed points; popPoint never drops below it, and pointCount equal to it means
     * the next appended point starts a new polyline.
     */
    private int fixedCount;
    /**
     * Grows in steps of 128 through grow; copyFrom sets it to the source's point count.
     */
    private int capacity=128;
    /**
     * Lon/lat bounds from computeBounds(true); the lim fields below hold the XOffset/YOffset
     * bounds from computeBounds(false). Both sets only feed the DXF header.
     */
    private int extMinY;
    private int extMinX;
    private int limMinY;
    private int limMinX;
    private int extMaxY;
    private int extMaxX;
    private int limMaxY;
    private int limMaxX;
    /**
     * chooseFile round-trips lastFileName and lastFileFilter, while saveFile and setFile use
     * lastFilePath and formatIndex, so the two pairs do not share state.
     */
    private String lastFileName;
    private String lastFilePath;
    private int lastFileFilter;
    private int formatIndex;
    private MapCanvas config;
    /**
     * Index of the first vertex of the hovered segment, set by trackHover; -1 means no mark, and
     * removeMarked and reset return it to -1.
     */
    private int markIndex;
    /**
     * When set, removeMarked splits a polyline at a middle segment instead of deleting a vertex.
     */
    private boolean autoClose=true;
    /**
     * Number of consecutive trackHover calls that found the same segment.
     */
    private int sameHoverCount;
    public PolylineEditor()
    {
        super();

        this.points=new CelestialPosition[this.capacity];
        this.flags=new int[this.capacity];
        this.colorIndices=new int[this.capacity];
        this.markIndex=-1;
        this.config=MapCanvas.getInstance();
    }
    /**
     * Appends a vertex without snapping. With startSegment the vertex opens a new polyline;
     * otherwise it extends the last one, and the F_END mark moves from the old last vertex to the
     * new one.
     */
    public final void addPoint(CelestialPosition position,int colorIndex,boolean startSegment)
    {
        if (this.pointCount>=this.capacity)
            this.grow();

        // Only uncommitted predecessors lose F_END, so a committed polyline keeps its end flag.
        if (this.pointCount>this.fixedCount&&!startSegment)
            this.flags[this.pointCount-1]&=~F_END;

        this.points[this.pointCount]=position;
        if (startSegment)
            this.flags[this.pointCount]=F_START;
        else
            this.flags[this.pointCount]=0;
        // Every appended vertex is provisionally the end of its polyline until the next one
        // continues it.
        this.flags[this.pointCount]|=F_END;

        this.colorIndices[this.pointCount]=colorIndex;
        this.pointCount++;
    }
    /**
     * Writes the count followed by one i=dx_dy_c entry per vertex. Coordinates are deltas from the
     * previous vertex of the same polyline, and the first vertex of each polyline is absolute with
     * c=0. Example: (100,200) start then (105,190) gives 0=100_200_0 and 1=5_-10_1.
     */
    public final void serialize(StringBuffer output)
    {
        output.append("");
        output.append(this.pointCount);
        int previousX;
        int previousY;
        previousX=0;
        previousY=0;

        for (int i=0;i<this.pointCount;i++)
        {
            boolean startSegment=(this.flags[i]&F_START)!=0;
            if (startSegment)
            {
                // Resetting to zero makes a start vertex's delta equal to its absolute lon/lat.
                previousX=0;
                previousY=0;
            }

            int x=this.points[i].getLon();
            int y=this.points[i].getLat();
            output.append("");
            output.append(i);
            output.append("=");
            output.append(x-previousX);
            output.append("_");
            output.append(y-previousY);
            output.append("_");
            output.append(startSegment?0:1);
            previousX=x;
            previousY=y;
        }
    }
    /**
     * Compares squared screen distance with the squared radius, strictly less. Example: dx=3, dy=4
     * gives 25, which is near for radius 8 (64).
     */
    private boolean isNear(CelestialPosition p1,CelestialPosition p2,int radius)
    {
        int x1;
        x1=this.config.toScreenX(p1);

        int y1;
        y1=this.config.toScreenY(p1);

        int x2;
        x2=this.config.toScreenX(p2);

        int y2;
        y2=this.config.toScreenY(p2);

        int dx;
        dx=x2-x1;

        int dy;
        dy=y2-y1;

        int dist2;
        dist2=dx*dx+dy*dy;

        boolean near;
        near=dist2<radius*radius;

        return near;
    }
    /**
     * Undo of the last uncommitted vertex. With two or more uncommitted vertices, it removes the
     * last one, hands F_END to the new last one and re-anchors the preview there. The cursor goes
     * to position when resetCursor is set, otherwise to the anchor. With one or none, it truncates
     * to fixedCount and leaves no preview.
     */
    public final void popPoint(CelestialPosition position,boolean resetCursor)
    {
        this.cursorPoint=null;
        this.anchorPoint=null;

        if (this.pointCount>this.fixedCount+1)
        {
            this.flags[this.pointCount-1]&=~F_END;

            this.pointCount--;
            this.flags[this.pointCount-1]|=F_END;
            this.anchorPoint=this.points[this.pointCount-1];
            if (resetCursor)
                this.cursorPoint=position;
            else
                this.cursorPoint=this.anchorPoint;
        }
        else
        {
            this.pointCount=this.fixedCount;
        }
    }
    /**
     * Treats a click within 8 pixels of the last uncommitted vertex as an undo request.
     */
    private boolean removeIfNear(CelestialPosition position)
    {
        if (this.pointCount>this.fixedCount&&this.isNear(position,this.points[this.pointCount-1],8))
        {
            this.popPoint(position,true);
            return true;
        }
        else
            return false;
    }
    /**
     * A click either undoes the last vertex or, when nothing is uncommitted, starts a new
     * polyline. Other clicks while drawing do nothing here.
     */
    public final void handleClick(CelestialPosition position)
    {
        if(!this.removeIfNear(position)&&this.pointCount==this.fixedCount)
            this.appendPoint(position,false);
    }
    /**
     * Finds min/max over all points, in lon/lat or in XOffset/YOffset, seeding from the first
     * point. With no points, all four bounds stay zero.
     */
    private void computeBounds(boolean geographic)
    {
        int minX;
        int maxX;
        int minY;
        int maxY;

        minX=0;
        maxX=0;
        minY=0;
        maxY=0;

        for (int i=0;i<this.pointCount;i++)
        {
            int x;
            int y;
            if (geographic)
            {
                x=this.points[i].getLon();
                y=this.points[i].getLat();
            }
            else
            {
                x=this.points[i].getXOffset();
                y=this.points[i].getYOffset();
            }
            if (i==0)
            {
                minX=maxX=x;
                minY=maxY=y;
            }
            else
            {
                if (minX>x)
                    minX=x;

                if (maxX<x)
                    maxX=x;

                if (minY>y)
                    minY=y;

                if (maxY<y)
                    maxY=y;
            }
        }

        if (geographic)
        {
            this.extMinX=minX;
            this.extMinY=minY;
            this.extMaxX=maxX;
            this.extMaxY=maxY;
        }
        else
        {
            this.limMinX=minX;
            this.limMinY=minY;
            this.limMaxX=maxX;
            this.limMaxY=maxY;
        }
    }
    /**
     * Removes the segment from markIndex to markIndex+1; markIndex+1 exists because trackHover
     * only marks a segment's first vertex. The four cases are: the first segment of a longer
     * polyline drops its start vertex; a two-vertex polyline drops both vertices; a last segment
     * drops its end vertex; a middle segment either splits into two polylines (autoClose) or drops
     * vertex markIndex.
     */
    public final void removeMarked()
    {
        if (this.markIndex<0||this.pointCount==0)
            return;
        int startIndex;
        int writeIndex;
        int readIndex;
        startIndex=this.markIndex;
        if ((this.flags[startIndex]&F_START)!=0)
        {
            // Start vertex whose next vertex is not an end: that vertex becomes the new start.
            if ((this.flags[startIndex+1]&F_END)==0)
            {
                readIndex=startIndex+1;
                writeIndex=startIndex;
                this.flags[startIndex+1]|=F_START;
            }
            else
            {
                // Both vertices of a two-point polyline go, so the copy skips two slots.
                readIndex=startIndex+2;
                writeIndex=startIndex;
            }
        }
        else if ((this.flags[startIndex+1]&F_END)!=0)
        {
            // Last segment: vertex markIndex+1 is dropped and markIndex becomes the end.
            readIndex=startIndex+2;
            writeIndex=startIndex+1;
            this.flags[startIndex]|=F_END;
        }
        else if (this.autoClose)
        {
            // Split without deleting: equal read and write indices skip the compaction below.
            readIndex=startIndex;
            writeIndex=startIndex;
            this.flags[startIndex]|=F_END;
            this.flags[startIndex+1]|=F_START;
        }
        else
        {
            readIndex=startIndex+1;
            writeIndex=startIndex;
        }

        if (readIndex!=writeIndex)
        {
            // Shifts the remaining vertices left over the removed slots, keeping flags and colours
            // aligned.
            for (int i=readIndex;i<this.pointCount;i++)
            {
                this.points[writeIndex]=this.points[i];
                this.flags[writeIndex]=this.flags[i];
                this.colorIndices[writeIndex]=this.colorIndices[i];
                writeIndex++;
            }
            this.pointCount=writeIndex;
        }

        this.markIndex=-1;
    }
    /**
     * Deep-copies the positions and copies the flags and colour indices, sizing the arrays exactly
     * to the source count. fixedCount, markIndex, the preview and the file settings keep this
     * editor's own values. A zero-point source gives capacity 0, and the next append grows it to
     * 128.
     */
    public final void copyFrom(PolylineEditor other)
    {
        this.pointCount=other.pointCount;
        this.capacity=other.pointCount;
        this.points=new CelestialPosition[this.capacity];
        this.flags=new int[this.capacity];
        this.colorIndices=new int[this.capacity];
        for (int i=0;i<this.pointCount;i++)
        {
            this.points[i]=new CelestialPosition(other.points[i]);
            this.flags[i]=other.flags[i];
            this.colorIndices[i]=other.colorIndices[i];
        }
    }
    /**
     * Drops all points but keeps the arrays and capacity; later appends overwrite the old slots.
     */
    public final void clear()
    {
        this.pointCount=0;
    }
    /**
     * Only moves the preview while a polyline is being drawn, snapping the cursor onto a vertex
     * within the current snap radius.
     */
    public final void updatePreview(CelestialPosition position)
    {
        if (this.anchorPoint!=null)
            this.cursorPoint=this.snapTo(position);
    }
    /**
     * Draws each non-start vertex as a 2-pixel line from its predecessor, switching colour only
     * when the colour index changes. The marked segment is drawn in 8421376, and the preview line
     * from anchor to cursor follows in the same colour.
     */
    public final void draw(ShapePainter drawer)
    {
        int currentX;
        int currentY;
        int previousX;
        int previousY;
        previousX=0;
        previousY=0;

        // -1 matches no stored index, so the first vertex always sets the colour.
        int previousColorIndex=-1;

        for (int i=0;i<this.pointCount;i++)
        {
            currentX=this.config.toScreenX(this.points[i]);
            currentY=this.config.toScreenY(this.points[i]);

            if (previousColorIndex!=this.colorIndices[i])
            {
                previousColorIndex=this.colorIndices[i];
                drawer.setColor(colorOf(previousColorIndex));
            }

            if (this.markIndex>=0)
            {
                // The line ending at markIndex+1 is the marked segment; the next vertex restores
                // its normal colour.
                if (i==this.markIndex+1)
                    drawer.setColor(8421376);
                else if (i==this.markIndex+2)
                    drawer.setColor(colorOf(previousColorIndex));
            }

            if ((this.flags[i]&F_START)==0)
                drawer.drawThickLine(2,previousX,previousY,currentX,currentY);
            previousX=currentX;
            previousY=currentY;

        }

        if (this.anchorPoint!=null)
        {
            drawer.setColor(8421376);
            drawer.drawThickLine(2,this.config.toScreenX(this.anchorPoint),this.config.toScreenY(this.anchorPoint),this.config.toScreenX(this.cursorPoint),this.config.toScreenY(this.cursorPoint));
        }

    }
    /**
     * Returns the index of the first vertex of the segment whose projection point lies nearest the
     * position in screen pixels, or -1 when there are no segments. No distance limit applies.
     * Distances are squared in long to avoid int overflow.
     */
    private int nearestSegment(CelestialPosition position)
    {
        Point target=new Point();
        Point projection=new Point();
        Point currentPoint=new Point();
        Point previousPoint=new Point();

        target.x=this.config.toScreenX(position);
        target.y=this.config.toScreenY(position);
        long minDistance2;
        minDistance2=-1;

        int minSegmentIndex;
        minSegmentIndex=-1;

        for (int i=0;i<this.pointCount;i++)
        {
            currentPoint.x=this.config.toScreenX(this.points[i]);
            currentPoint.y=this.config.toScreenY(this.points[i]);

            if ((this.flags[i]&F_START)==0)
            {
                Geodesy.projectOntoSegment(target,currentPoint,previousPoint,projection);

                long dx;
                dx=projection.x-target.x;
                long dy;
                dy=projection.y-target.y;
                long distance2;
                distance2=dx*dx+dy*dy;

                if (minDistance2<0||minDistance2>distance2)
                {
                    minDistance2=distance2;
                    // A segment is identified by its first vertex, i-1, which is the index
                    // removeMarked expects.
                    minSegmentIndex=i-1;
                }
            }

            previousPoint.x=currentPoint.x;
            previousPoint.y=currentPoint.y;
        }

        return minSegmentIndex;
    }

/*
    Trouve le point le plus proche du clic. Retourne -1 si aucun ne se trouve assez près.

    point: point cible (en pixels)
    requirePivot: skips points that are neither segment starts nor ends
    maxDist: distance maximale (en pixels) pour accepter le point

    retourne: index du point trouvé
*/
    private int findNearest(CelestialPosition point,boolean requirePivot,int maxDist)
    {
        int targetX;
        int targetY;
        targetX=this.config.toScreenX(point);
        targetY=this.config.toScreenY(point);


        int bestDistance2;
        bestDistance2=-1;

        int bestIndex;
        bestIndex=-1;

        for (int i=0;i<this.pointCount;i++)
        {
            if (((this.flags[i]&(F_START|F_END))!=0)||!requirePivot)
            {
                int currentX;
                currentX=this.config.toScreenX(this.points[i]);

                int currentY;
                currentY=this.config.toScreenY(this.points[i]);

                int x;
                x=currentX-targetX;

                int y;
                y=currentY-targetY;

                int distance2;
                distance2=x*x+y*y;

                // Strict comparison keeps the earlier index on ties.
                if (bestDistance2<0||bestDistance2>distance2)
                {
                    bestDistance2=distance2;
                    bestIndex=i;
                }
            }
        }

        // A distance equal to maxDist is still accepted, unlike isNear's strict test. With no
        // candidates, bestDistance2 stays -1 and the result is -1.
        if (bestDistance2>maxDist*maxDist)
            bestIndex=-1;

        return bestIndex;
    }
    public final int size()
    {
        return this.pointCount;
    }
    /**
     * Adds 128 slots and copies the full old arrays; for example, 128 grows to 256.
     */
    private void grow()
    {
        int newCapacity;
        newCapacity=this.capacity+128;

        CelestialPosition newPoints[];
        newPoints=new CelestialPosition[newCapacity];

        int newFlags[];
        newFlags=new int[newCapacity];

        int newSegmentIndices[];
        newSegmentIndices=new int[newCapacity];

        System.arraycopy(this.points,0,newPoints,0,this.capacity);
        System.arraycopy(this.flags,0,newFlags,0,this.capacity);
        System.arraycopy(this.colorIndices,0,newSegmentIndices,0,this.capacity);

        this.capacity=newCapacity;
        this.points=newPoints;
        this.flags=newFlags;
        this.colorIndices=newSegmentIndices;
    }
    /**
     * Seeds the default FileBrowser with the last filter and name, then stores what it reports
     * back. When browsing is unsupported, the fields stay unchanged.
     */
    public final void chooseFile()
    {
        FileBrowser browser;
        browser=FileBrowser.getDefault();
        browser.setOffset("",this.lastFileFilter);
        browser.setLabel(this.lastFileName);

        if (!FileBrowser.isSupported())
            return;

        this.lastFileFilter=browser.getOffset();
        this.lastFileName=browser.getLabel();

    }
    /**
     * Appends a snapped vertex coloured by DataStore.overlayMode. It starts a new polyline when
     * nothing is uncommitted and otherwise extends the current one, then anchors the preview on
     * it. With requirePivot, a position near the last uncommitted vertex undoes it instead.
     */
    public final void appendPoint(CelestialPosition point,boolean requirePivot)
    {
        if (this.pointCount>=this.capacity)
            this.grow();

        if (requirePivot)
        {
            if (this.removeIfNear(point))
                return;
        }

        CelestialPosition snapped;
        snapped=this.snapTo(point);

        // When snapping hits an existing vertex, this slot holds that same CelestialPosition
        // object rather than a copy.
        this.points[this.pointCount]=snapped;
        this.colorIndices[this.pointCount]=DataStore.overlayMode;
        this.flags[this.pointCount]=0;

        if (this.pointCount>this.fixedCount)
            this.flags[this.pointCount-1]&=~F_END;

        if (this.pointCount==this.fixedCount)
            this.flags[this.pointCount]=F_START;

        this.flags[this.pointCount]|=F_END;

        this.pointCount++;
        this.anchorPoint=snapped;
        this.cursorPoint=snapped;
    }
    public final void reset()
    {
        this.cursorPoint=null;
        this.anchorPoint=null;
        this.markIndex=-1;
    }
    /**
     * The snap radius is 16 pixels when starting a polyline and 8 when continuing. Example: a
     * point 10 pixels from a vertex snaps when starting (100 ≤ 256) but not when continuing (100 >
     * 64).
     */
    private CelestialPosition snapTo(CelestialPosition point)
    {
        int maxDistance;
        maxDistance=(this.pointCount==this.fixedCount)?16:8;
        int nearestIndex;
        nearestIndex=this.findNearest(point,false,maxDistance);
        CelestialPosition snapped;
        snapped=(nearestIndex>=0)?this.points[nearestIndex]:point;
        return snapped;
    }
    /** The file and format (3 CSV, 2 DXF in WGS84, else DXF in RD) saveFile writes next. */
    public final void setFile(String path,int format)
    {
        this.lastFilePath=path;
        this.formatIndex=format;
    }
    /**
     * Returns 0 when file browsing is unsupported, 1 on success and -1 when the export fails. The
     * chosen format index decides between CSV (3), DXF in lon/lat (2) and DXF in offsets (anything
     * else).
     */
    public final int saveFile()
    {
        FileBrowser browser;
        browser=FileBrowser.getDefault();
        browser.setOffset("",this.formatIndex);
        browser.setLabel(this.lastFilePath);

        if (!FileBrowser.isSupported())
            return 0;

        this.formatIndex=browser.getOffset();
        this.lastFilePath=browser.getLabel();

        if (this.formatIndex==3)
        {
            boolean success;
            success=this.exportCsv(this.lastFilePath);
            return success?1:-1;
        }

        boolean success;
        success=this.exportDxf(this.lastFilePath,this.formatIndex==2);
        return success?1:-1;
    }
    /**
     * Counts repeated hovers over the same segment. A new segment sets the mark and restarts the
     * count at 1; the same segment adds one unless reset is set, which holds the count. Example:
     * three calls on one segment without reset return 1, 2, 3.
     */
    public final int trackHover(CelestialPosition position,boolean reset)
    {
        int newMarkIndex;
        newMarkIndex=this.nearestSegment(position);
        if (this.markIndex!=newMarkIndex)
        {
            this.markIndex=newMarkIndex;
            this.sameHoverCount=1;
        }
        else if (!reset)
            this.sameHoverCount++;
        return this.sameHoverCount;
    }
    /**
     * Commits every current point, so undo can no longer remove them and the next append opens a
     * new polyline.
     */
    public final void commitBase()
    {
        this.fixedCount=this.pointCount;
        this.cursorPoint=null;
        this.anchorPoint=null;
    }
    /**
     * Writes one row per segment: the colour index plus one, the palette colour in hex, the
     * constant 2, then the start and end XOffset/YOffset. Start vertices only supply the previous
     * coordinates. It returns false only when the file cannot be opened.
     */
    private boolean exportCsv(String path)
    {
        CsvReader row=new CsvReader();
        String filePath;
        filePath=FileBrowser.withExtension(path,"csv");
        FileBrowser writer;
        writer=FileBrowser.open(filePath,1);
        if (writer==null)
            return false;
        int previousX;
        int previousY;
        previousX=0;
        previousY=0;
        for (int i=0;i<this.pointCount;i++)
        {
            int x;
            x=this.points[i].getXOffset();
            int y;
            y=this.points[i].getYOffset();
            if ((this.flags[i]&F_START)==0)
            {
                int color;
                color=this.colorIndices[i];
                // The single row buffer is reset before each segment, so rows do not accumulate.
                row.resetCursor();
                row.appendInt(color+1);
                row.append(Integer.toString(colorOf(color),16));
                row.appendInt(2);
                row.append(TextUtil.formatDecimal(previousX,1000,6));
                row.append(TextUtil.formatDecimal(previousY,1000,6));
                row.append(TextUtil.formatDecimal(x,1000,6));
                row.append(TextUtil.formatDecimal(y,1000,6));
                row.appendNewline();
                writer.writeString(row.toString());
            }
            previousX=x;
            previousY=y;
        }
        writer.close();
        return true;
    }
    /**
     * Writes a minimal DXF file using lon/lat at scale 100000 or offsets at scale 1000. It has 999
     * comment lines, a HEADER whose extents and limits both use the computed bounds, an empty
     * BLOCKS section, and ENTITIES. Each F_START vertex opens a POLYLINE and each F_END vertex
     * closes it with SEQEND, so the output nests correctly only while every start is followed by
     * an end.
     */
    private boolean exportDxf(String path,boolean geographic)
    {
        String filePath;
        filePath=FileBrowser.withExtension(path,"");
        FileBrowser writer;
        writer=FileBrowser.open(filePath,1);
        if (writer==null)
            return false;
        // Bounds must be computed before the header, because the extent fields are read right
        // after.
        this.computeBounds(geographic);
        int scale;
        int minX;
        int minY;
        int maxX;
        int maxY;
        if (geographic)
        {
            scale=100000;
            minX=this.extMinX;
            minY=this.extMinY;
            maxX=this.extMaxX;
            maxY=this.extMaxY;
        }
        else
        {
            scale=1000;
            minX=this.limMinX;
            minY=this.limMinY;
            maxX=this.limMaxX;
            maxY=this.limMaxY;
        }
        String dateStr;
        dateStr=DateTime.now(2).formatDateTime();
        String header;
        header=new StringBuffer().append("Software: TrailPlotter version ").append(DeviceInfo.appVersion).toString();
        writeLine(writer,999,header);
        String created;
        created=new StringBuffer().append("Created on: ").append(dateStr).toString();
        writeLine(writer,999,created);
        writeLine(writer,0,"SECTION");
        writeLine(writer,2,"HEADER");
        writeLine(writer,9,"$EXTMIN");
        writeCoord(writer,10,scale,minX);
        writeCoord(writer,20,scale,minY);
        writeLine(writer,9,"$EXTMAX");
        writeCoord(writer,10,scale,maxX);
        writeCoord(writer,20,scale,maxY);
        writeLine(writer,9,"$LIMMIN");
        writeCoord(writer,10,scale,minX);
        writeCoord(writer,20,scale,minY);
        writeLine(writer,9,"$LIMMAX");
        writeCoord(writer,10,scale,maxX);
        writeCoord(writer,20,scale,maxY);
        writeLine(writer,0,"ENDSEC");
        writeLine(writer,0,"SECTION");
        writeLine(writer,2,"BLOCKS");
        writeLine(writer,0,"ENDSEC");
        writeLine(writer,0,"SECTION");
        writeLine(writer,2,"ENTITIES");
        for (int i=0;i<this.pointCount;i++)
        {
            int x;
            int y;
            if (geographic)
            {
                x=this.points[i].getLon();
                y=this.points[i].getLat();
            }
            else
            {
                x=this.points[i].getXOffset();
                y=this.points[i].getYOffset();
            }
            if ((this.flags[i]&F_START)!=0)
            {
                writeLine(writer,0,"POLYLINE");
                writeLine(writer,8,"0");
                // Group 70 of 0 marks an open polyline; groups 10 and 20 give the polyline
                // entity's own placeholder origin.
                writeLine(writer,70,"0");
                writeLine(writer,10,"0");
                writeLine(writer,20,"0");
            }
            writeLine(writer,0,"VERTEX");
            writeLine(writer,8,"0");
            writeCoord(writer,10,scale,x);
            writeCoord(writer,20,scale,y);
            if ((this.flags[i]&F_END)!=0)
                writeLine(writer,0,"SEQEND");
        }
        writeLine(writer,0,"ENDSEC");
        writeLine(writer,0,"EOF");
        writer.close();
        return true;
    }
    // the palette may hold fewer entries than the colour indices in use; those draw black
    private static int colorOf(int index)
    {
        // Range check keeps indices outside the palette from throwing.
        return index>=0&&index<colors.length?colors[index]:0;
    }
    /**
     * Writes one coordinate pair with value formatted by TextUtil.formatDecimal at the caller's
     * scale.
     */
    private void writeCoord(FileBrowser writer,int key,int scale,int value)
    {
        writeLine(writer,key,TextUtil.formatDecimal(value,scale,6));
    }
    /**
     * Writes one DXF group as a space and the group code, then the value, each ended with CRLF.
     */
    private static void writeLine(FileBrowser writer,int key,String value)
    {
        writer.writeString(" ");
        writer.writeString(Integer.toString(key));
        writer.writeString("\r\n");
        writer.writeString(value);
        writer.writeString("\r\n");
    }
}
