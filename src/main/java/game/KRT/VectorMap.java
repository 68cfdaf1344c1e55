package game.KRT;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import game.ADR.Place;
import game.UI.ShapePainter;
import math.CelestialPosition;
import math.Geodesy;
import math.Point;

/**
 * Parsed vector map data: the payload of map types 4, 5, 6 and 8 and of overlay layers (type 7)
 * in a map server reply, and of the route maps and layers in a damage report. It draws itself,
 * hit-tests and remembers the polygon last selected.
 *
 * Payload, big-endian as java.io.DataInputStream reads it:
 *   int   minX, maxY, maxX, minY  bounds, in the units of the map type (RD millimetres; type 8:
 *                                 WGS84 in 1e-5 degrees)
 *   short width, height           pixels those bounds fill at the payload's own scale
 *   short scale                   that scale (the s= steps of the map request)
 *   short count                   number of shapes, each:
 *     byte  kind                  0 polyline, 1 polygon (closed; filled when the style fills)
 *     int   color                 0xRRGGBB, or -1 for the layer's colour
 *     UTF   label                 DataOutputStream.writeUTF; the shape's name, may be empty
 *     short n                     number of points, then n times: int x, int y (bounds' units)
 * A point's pixel is (x - minX) * width / (maxX - minX) from the left and
 * (maxY - y) * height / (maxY - minY) from the top, doubled per step of zoom.
 */
public final class VectorMap {
    private static VectorMap selectedMap;
    private static int selectedShape;

    private boolean valid;
    private int minX, maxY, maxX, minY;
    private int width, height, scale;
    private int count;
    private byte[] kinds;
    private int[] colors;
    private String[] labels;
    // shape i has the points starts[i] .. starts[i + 1] - 1
    private int[] starts;
    private int[] xs;
    private int[] ys;
    private Image image;
    private int hitX, hitY, hitDirX, hitDirY;

    public VectorMap() {
    }

    public VectorMap(byte[] data, int length) {
        parse(data, length);
    }

    /** Shares the parsed shapes of other; the copy has not been rendered. */
    public VectorMap(VectorMap other) {
        valid = other.valid;
        minX = other.minX;
        maxY = other.maxY;
        maxX = other.maxX;
        minY = other.minY;
        width = other.width;
        height = other.height;
        scale = other.scale;
        count = other.count;
        kinds = other.kinds;
        colors = other.colors;
        labels = other.labels;
        starts = other.starts;
        xs = other.xs;
        ys = other.ys;
    }

    private void parse(byte[] data, int length) {
        valid = false;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, length));
            minX = in.readInt();
            maxY = in.readInt();
            maxX = in.readInt();
            minY = in.readInt();
            width = in.readShort();
            height = in.readShort();
            scale = in.readShort();
            count = in.readShort();
            kinds = new byte[count];
            colors = new int[count];
            labels = new String[count];
            starts = new int[count + 1];
            int[] px = new int[64];
            int[] py = new int[64];
            int points = 0;
            for (int i = 0; i < count; i++) {
                kinds[i] = in.readByte();
                colors[i] = in.readInt();
                labels[i] = in.readUTF();
                int n = in.readShort();
                starts[i] = points;
                if (points + n > px.length) {
                    int size = (points + n) * 2;
                    int[] nx = new int[size];
                    int[] ny = new int[size];
                    System.arraycopy(px, 0, nx, 0, points);
                    System.arraycopy(py, 0, ny, 0, points);
                    px = nx;
                    py = ny;
                }
                for (int k = 0; k < n; k++) {
                    px[points] = in.readInt();
                    py[points] = in.readInt();
                    points++;
                }
            }
            starts[count] = points;
            xs = px;
            ys = py;
            valid = maxX > minX && maxY > minY && width > 0 && height > 0;
        } catch (Exception e) {
            valid = false;
        }
    }

    /** Reads the payload back from the record-store chunks MapCanvas streamed it into. */
    public final void load(int slot, int length) {
        byte[] data = new byte[length];
        int read = 0;
        for (int chunk = 0; read < length; chunk++) {
            byte[] part = MapCanvas.readChunk(slot, chunk);
            if (part == null) {
                break;
            }
            int n = part.length < length - read ? part.length : length - read;
            System.arraycopy(part, 0, data, read, n);
            read += n;
        }
        image = null;
        parse(data, read);
    }

    public final boolean isValid() {
        return valid;
    }

    public final boolean isOpen() {
        return valid;
    }

    public final boolean isUsable() {
        return valid && count > 0;
    }

    /** True once rendered into a buffer that paint can show. */
    public final boolean isFinal() {
        return image != null;
    }

    /** Gives the element the payload's bounds, pixel size and scale. */
    public final void fill(Region element) {
        element.left = minX;
        element.bottom = maxY;
        element.right = maxX;
        element.top = minY;
        element.mapWidth = width;
        element.mapHeight = height;
        element.scale = scale;
    }

    public final void release() {
        image = null;
    }

    private int toPixelX(int x, int originX, int zoom) {
        return originX + (int) ((long) (x - minX) * shift(width, zoom) / (maxX - minX));
    }

    private int toPixelY(int y, int originY, int zoom) {
        return originY + (int) ((long) (maxY - y) * shift(height, zoom) / (maxY - minY));
    }

    private static long shift(int value, int zoom) {
        return zoom >= 0 ? (long) value << zoom : (long) value >> -zoom;
    }

    /** Draws the map into canvas (w x h pixels) and keeps it for paint. */
    public final boolean render(ShapePainter canvas, int w, int h, int scale, int scrollX, int scrollY,
            int zoom, int grid, boolean show) {
        image = null;
        if (canvas == null || !valid) {
            return false;
        }
        canvas.setColor(16777215);
        canvas.fillRect(0, 0, w, h);
        if (grid > 0) {
            canvas.drawGrid(grid, 0, 0, w, h, MapCanvas.getBackgroundColor());
        }
        drawShapes(canvas, 0, 0, 1, 0, scrollX, scrollY, zoom);
        image = canvas.getImage();
        return true;
    }

    /** Shows the rendered buffer, or draws the shapes straight onto g when there is none. */
    public final void paint(ShapePainter g, int x, int y, int scrollX, int scrollY, int zoom, boolean show) {
        if (image != null) {
            g.drawImage(image, x, y, 20);
        } else if (valid) {
            drawShapes(g, 0, 0, 1, 0, x + scrollX, y + scrollY, zoom);
        }
    }

    /** Draws an overlay layer in the layer's style. */
    public final void drawLines(ShapePainter g, int color, int fillColor, int lineWidth, int fillStyle, int x, int y,
            int w, int h, int scale, int zoom) {
        if (valid) {
            drawShapes(g, color, fillColor, lineWidth, fillStyle, x, y, zoom);
        }
    }

    private void drawShapes(ShapePainter g, int color, int fillColor, int lineWidth, int fillStyle, int originX,
            int originY, int zoom) {
        int[] px = new int[16];
        int[] py = new int[16];
        for (int i = 0; i < count; i++) {
            int n = starts[i + 1] - starts[i];
            if (n > px.length) {
                px = new int[n];
                py = new int[n];
            }
            for (int k = 0; k < n; k++) {
                px[k] = toPixelX(xs[starts[i] + k], originX, zoom);
                py[k] = toPixelY(ys[starts[i] + k], originY, zoom);
            }
            if (kinds[i] == 1 && fillStyle != 0) {
                g.setColor(fillColor);
                g.fillPolygon(px, py, 0, n, false);
            }
            g.setColor(colors[i] != -1 ? colors[i] : color);
            g.drawPolyline(lineWidth, px, py, n);
            if (kinds[i] == 1 && n > 2) {
                g.drawLine(px[n - 1], py[n - 1], px[0], py[0]);
            }
        }
    }

    /** A short line in the layer's style, placed by anchor (Graphics RIGHT 8, BOTTOM 0x20). */
    public static void drawLegend(ShapePainter g, int color, int lineWidth, int x, int y, int anchor) {
        int length = 16;
        if ((anchor & 8) != 0) {
            x -= length;
        }
        if ((anchor & 0x20) != 0) {
            y -= lineWidth;
        }
        g.setColor(color);
        g.drawThickLine(lineWidth, x, y, x + length, y);
    }

    /**
     * Distance in pixels from (x, y) to the nearest line, -1 when there is none; the nearest point
     * and the direction of its segment are kept for getHitX/Y and getHitDirX/Y.
     */
    public final int distanceTo(int originX, int originY, int zoom, int x, int y) {
        if (!valid) {
            return -1;
        }
        Point p = new Point(x, y);
        Point a = new Point();
        Point b = new Point();
        Point hit = new Point();
        long best = -1;
        for (int i = 0; i < count; i++) {
            int first = starts[i];
            int last = starts[i + 1] - 1;
            for (int k = first; k <= last; k++) {
                int next = k + 1;
                if (next > last) {
                    if (kinds[i] != 1 || last - first < 2) {
                        break;
                    }
                    next = first;
                }
                a.x = toPixelX(xs[k], originX, zoom);
                a.y = toPixelY(ys[k], originY, zoom);
                b.x = toPixelX(xs[next], originX, zoom);
                b.y = toPixelY(ys[next], originY, zoom);
                Geodesy.projectOntoSegment(p, a, b, hit);
                long d = Geodesy.squaredDistance(p, hit);
                if (best < 0 || d < best) {
                    best = d;
                    hitX = (int) hit.x;
                    hitY = (int) hit.y;
                    hitDirX = (int) (b.x - a.x);
                    hitDirY = (int) (b.y - a.y);
                }
            }
        }
        return best < 0 ? -1 : (int) Geodesy.sqrt(best);
    }

    public final int getHitX() {
        return hitX;
    }

    public final int getHitY() {
        return hitY;
    }

    public final int getHitDirX() {
        return hitDirX;
    }

    public final int getHitDirY() {
        return hitDirY;
    }

    /** True when (x, y) lies inside a polygon; that polygon becomes the selection. */
    public final boolean contains(int originX, int originY, int zoom, int x, int y) {
        for (int i = count - 1; valid && i >= 0; i--) {
            if (kinds[i] != 1) {
                continue;
            }
            boolean inside = false;
            int first = starts[i];
            int last = starts[i + 1] - 1;
            for (int k = first, j = last; k <= last; j = k++) {
                int xk = toPixelX(xs[k], originX, zoom);
                int yk = toPixelY(ys[k], originY, zoom);
                int xj = toPixelX(xs[j], originX, zoom);
                int yj = toPixelY(ys[j], originY, zoom);
                if ((yk > y) != (yj > y) && x < xk + (long) (xj - xk) * (y - yk) / (yj - yk)) {
                    inside = !inside;
                }
            }
            if (inside) {
                selectedMap = this;
                selectedShape = i;
                return true;
            }
        }
        return false;
    }

    public static void resetSelection() {
        selectedMap = null;
    }

    /** The selected polygon as a place: its label at the middle of its points. */
    public static Place getSelectedPlace() {
        VectorMap map = selectedMap;
        if (map == null) {
            return null;
        }
        int first = map.starts[selectedShape];
        int last = map.starts[selectedShape + 1];
        long sumX = 0;
        long sumY = 0;
        for (int k = first; k < last; k++) {
            sumX += map.xs[k];
            sumY += map.ys[k];
        }
        int n = last - first;
        CelestialPosition position = new CelestialPosition();
        if (MapCanvas.getInstance().useAltCoordinates()) {
            position.setLonLat((int) (sumX / n), (int) (sumY / n));
        } else {
            position.setOffsetPair((int) (sumX / n), (int) (sumY / n));
        }
        Place place = new Place(position);
        place.name = map.labels[selectedShape];
        return place;
    }
}
