package game.KRT;

import game.CMidlet;
import game.CsvReader;
import game.DataStore;
import game.DeviceInfo;
import game.StringManager;
import game.TaskThread;
import game.TextUtil;
import game.ADR.DamageReport;
import game.ADR.Place;
import game.IO.Connection;
import game.IO.ConnectionListener;
import game.SCR.ItemRenderer;
import game.UI.CommandListener2;
import game.UI.ShapePainter;
import game.UI.TextField2;
import math.CelestialPosition;
import math.FixedDecimal;

import javax.microedition.lcdui.Image;

public final class MapCanvas implements ConnectionListener, CommandListener2, Runnable {
    // default scales per map type, plain and detailed profile
    private static int scaleType6;
    private static int detailScaleType6;
    private static int scaleType4;
    private static int detailScaleType4;
    private static int scaleType5;
    private static int detailScaleType5;
    private static int scaleType2;
    private static int detailScaleType2;
    private static int scaleType0;
    private static int detailScaleType0;
    public static int[] backgroundColors;
    private static int oversample;
    private static int maxScaleImage;
    private static int maxScaleVector;
    private static int maxScaleDefault;
    private static int minScaleImage;
    private static int minScaleVector;
    private static int minScaleVectorDetail = -4;
    private static int minScaleDefault;
    public boolean drawingCached;
    public int state = 0;
    private long cacheSerial;
    private int cacheCount;
    private MapElement[] cacheElements;
    private int cacheIndex;
    private static int cacheMax;
    private long cacheAge;
    private CelestialPosition converter;
    private int reportMaxScale;
    private int reportMinScale;
    private DamageReport report;
    private MapElement reportArea;
    private MapElement current;
    private byte[] fileChunkBuffer;
    private MapElement renderTarget;
    private boolean reloadPending;
    // history ring buffer
    private int[] seqQ;
    private int[] seqR;
    private int seqQi;
    private int seqSize;
    private int seqHead;
    private int[] seqT;
    private int[] seqS;
    private int seqCount;
    private int seqTail;
    private int seqStart;
    private boolean localReport;
    private static MapCanvas instance;
    private int lastH;
    private int lastW;
    private Image bufferImage;
    private boolean bufferFill;
    private boolean cacheDirty;
    private int bufferFocus;
    private int bufferStyle;
    private MapElement bufferElement;
    private Image drawnImage;
    private int memoryOk;
    private MapElement[] sortedLayers;
    public boolean showLayers = true;
    public MapElement[] overrideTiles;
    public int overrideMode = 1;
    public int overrideCount;
    public int selectedLayer;
    public boolean vectorEnabled;
    public int hitDirX;
    public int hitDirY;
    public int hitCount;
    public CelestialPosition hitPoint = new CelestialPosition();
    private ItemRenderer listener;
    private boolean hasReport;
    private int requestHeight;
    private int requestWidth;
    private MapElement[] pendingElements;
    private int pendingCount;
    private MapElement requestElement;
    private Connection connection;
    private MapElement savedElement;
    private int panX;
    private int panY;
    private boolean useBuffer;
    private ShapePainter cacheCanvas;
    private int cacheHeight;
    private Image cacheImage;
    private int cacheWidth;
    private VectorMap streamedMap;

    static {
        minScaleVector = -7;
        maxScaleVector = 16;
        minScaleDefault = -2;
        maxScaleDefault = 10;
        minScaleImage = -4;
        maxScaleImage = 10;
        scaleType0 = 0;
        scaleType4 = -2;
        scaleType2 = 0;
        scaleType5 = 2;
        scaleType6 = 0;
        detailScaleType0 = 0;
        detailScaleType4 = -2;
        detailScaleType2 = 0;
        detailScaleType5 = -1;
        detailScaleType6 = 0;
        backgroundColors = new int[]{14737632, 12632256, 8421504, 4210752};
        oversample = 3;
    }

    public MapCanvas() {
        selectedLayer = -1;
        current = new MapElement();
        converter = new CelestialPosition();
        savedElement = new MapElement();
        useBuffer = true;
        current.width = DeviceInfo.mapWidth;
        current.height = DeviceInfo.mapHeight;
        if (DeviceInfo.mapHeight <= 220) {
            scaleType5 = 1;
        }
        if (DeviceInfo.mapWidth <= 128) {
            scaleType0++;
            scaleType4++;
            scaleType2++;
            scaleType5++;
            scaleType6++;
            detailScaleType0++;
            detailScaleType4++;
            detailScaleType2++;
            detailScaleType5++;
            detailScaleType6++;
        }
        if (DeviceInfo.vectorMaps) {
            minScaleVectorDetail = -7;
            minScaleDefault = -4;
            minScaleImage = -7;
        }
        if (DeviceInfo.storeChunks) {
            streamedMap = new VectorMap();
            fileChunkBuffer = new byte[1024];
        }
        vectorEnabled = DeviceInfo.vectorMaps;
        loadState();
        initCache();
        initHistory();
        instance = this;
    }

    public final void clearRequest() {
        clearPending();
        state = 0;
        if (listener != null) {
            listener.onRequestDone(true);
        }
    }

    private void addOverride() {
        ensureOverrideArray();
        MapElement[] layers = current.layers;
        int count = current.layerCount;
        for (int i = 0; i < count; i++) {
            if (layers[i] != null && layers[i].vector != null) {
                int k;
                for (k = 0; k < overrideCount && !overrideTiles[k].matches(layers[i]); k++) {
                }
                if (overrideCount < overrideTiles.length) {
                    boolean visible;
                    if (k >= overrideCount) {
                        overrideTiles[k] = layers[i].copy();
                        overrideCount++;
                        visible = true;
                    } else {
                        if (overrideTiles[k].label != null) {
                            continue;
                        }
                        visible = overrideTiles[k].visible;
                        overrideTiles[k] = layers[i].copy();
                    }
                    overrideTiles[k].visible = visible;
                }
            }
        }
    }

    private void pushHistory() {
        if (seqQi >= 0 && seqQ[seqQi] == current.minX && seqR[seqQi] == current.maxY
                && seqS[seqQi] == current.type && seqT[seqQi] == current.scale) {
            return;
        }
        if (seqCount > 0) {
            int prevIdx = seqTail - 1;
            if (prevIdx < 0) {
                prevIdx = seqSize - 1;
            }
            if (seqQ[prevIdx] == current.minX && seqR[prevIdx] == current.maxY
                    && seqS[prevIdx] == current.type && seqT[prevIdx] == current.scale) {
                return;
            }
        }
        if (seqHead != seqTail) {
            if (seqTail > seqHead) {
                seqCount -= seqTail - seqHead;
            } else {
                seqCount -= seqSize - (seqHead - seqTail);
            }
            seqTail = seqHead;
        } else if (seqCount == seqSize) {
            if (++seqStart >= seqSize) {
                seqStart = 0;
            }
            seqCount--;
        }
        seqQ[seqTail] = current.minX;
        seqR[seqTail] = current.maxY;
        seqS[seqTail] = current.type;
        seqT[seqTail] = current.scale;
        seqCount++;
        if (++seqTail >= seqSize) {
            seqTail = 0;
        }
        seqHead = seqTail;
        seqQi = -1;
    }

    private void storeInCache(MapElement element) {
        if (localReport) {
            return;
        }
        int i;
        for (i = 0; i < cacheCount && (!cacheElements[i].isReady() || !cacheElements[i].covers(element)); i++) {
        }
        freeCache(i, false);
        if (i >= cacheCount) {
            if (cacheCount >= cacheMax) {
                int oldest = 0;
                long oldestUse = cacheElements[0].lastUsed;
                for (int k = 1; k < cacheCount; k++) {
                    if (cacheElements[k].lastUsed < oldestUse || cacheElements[k].status == 95) {
                        oldest = k;
                        oldestUse = cacheElements[k].lastUsed;
                    }
                }
                i = oldest;
            } else {
                i = cacheCount++;
                cacheElements[i] = new MapElement();
            }
            cacheElements[i].serial = ++cacheSerial;
        }
        element.copyTo(cacheElements[i]);
        if (DeviceInfo.storeChunks && cacheElements[i].vector != null && element.storeRecord != 0) {
            // move the streamed chunks from the download slot to the cache slot
            int chunks = (cacheElements[i].dataLength + 1024 - 1) / 1024;
            for (int k = 0; k < chunks; k++) {
                byte[] data;
                if ((data = readChunk(element.storeRecord, k)) != null) {
                    writeChunk(i, k, data, data.length);
                }
            }
            element.storeRecord = 0;
        }
        cacheElements[i].lastUsed = ++cacheAge;
        cacheIndex = i;
    }

    public final boolean isOverlayVisible() {
        if (overrideMode != 1 && (overrideMode != 2 || overrideCount <= 0)) {
            return false;
        }
        return true;
    }

    public final void appendReportParams(StringBuffer buffer) {
        buffer.append("mld=");
        if (report != null) {
            buffer.append(Connection.escape(report.id));
        }
        if (report != null) {
            MapElement rdArea;
            if ((rdArea = report.areas[0]) != null) {
                buffer.append("&rdx1=");
                buffer.append(rdArea.minX);
                buffer.append("&rdy1=");
                buffer.append(rdArea.minY);
                buffer.append("&rdx2=");
                buffer.append(rdArea.maxX);
                buffer.append("&rdy2=");
                buffer.append(rdArea.maxY);
            }
            MapElement wgsArea;
            if ((wgsArea = report.areas[1]) != null) {
                buffer.append("&wgsx1=");
                buffer.append(wgsArea.minX);
                buffer.append("&wgsy1=");
                buffer.append(wgsArea.minY);
                buffer.append("&wgsx2=");
                buffer.append(wgsArea.maxX);
                buffer.append("&wgsy2=");
                buffer.append(wgsArea.maxY);
            }
        }
    }

    public final boolean isBusy() {
        return state != 0;
    }

    public final boolean isVectorMode() {
        return vectorEnabled && !hasReport;
    }

    public final synchronized void cancelRequest() {
        if (state != 0) {
            if (connection != null) {
                connection.close();
                connection = null;
            }
            finishRequest(true);
        }
    }

    private void freeCache(int keep, boolean force) {
        if (isMemoryLow() || force || DeviceInfo.vectorMaps) {
            bufferImage = null;
            for (int i = 0; i < cacheCount; i++) {
                if (cacheElements[i].vector != null && i != keep && cacheElements[i].vector != current.vector) {
                    cacheElements[i].vector.release();
                }
            }
            if (isMemoryLow()) {
                for (int i = 0; i < cacheCount; i++) {
                    if (cacheElements[i].image != null && i != keep && cacheElements[i].image != current.image) {
                        cacheElements[i].image = null;
                        cacheElements[i].status = 95;
                        if (!isMemoryLow()) {
                            return;
                        }
                    }
                }
            }
        }
    }

    private void clearPending() {
        pendingElements = null;
        pendingCount = 0;
    }

    public final void resetHits() {
        if (current.vector != null) {
            VectorMap.resetSelection();
        }
        hitCount = 0;
    }

    private void prepareElement(MapElement element) {
        element.width = requestWidth;
        element.height = requestHeight;
        element.prepare();
        if (requestElement != null) {
            if (requestElement.requestMode != 0) {
                element.centerX = requestElement.centerX;
                element.centerY = requestElement.centerY;
                element.rectX1 = requestElement.rectX1;
                element.rectY1 = requestElement.rectY1;
                element.rectX2 = requestElement.rectX2;
                element.rectY2 = requestElement.rectY2;
            }
            element.detailed = requestElement.detailed;
        }
        if (element.isReady()) {
            element.status = 0;
        } else {
            element.status = 96;
        }
    }

    public final void beginLoad() {
        state = 1;
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    public final void copyCurrentTo(MapElement target) {
        current.copyTo(target);
    }

    private int renderElement(MapElement element) {
        ShapePainter canvas = null;
        if (element.status != 97 && element.status != 0) {
            return element.status;
        }
        drawingCached = useBuffer;
        if (useBuffer) {
            releaseVectors();
            if ((canvas = getCacheCanvas(element.width, element.height)) == null) {
                freeCache(-1, true);
                canvas = getCacheCanvas(element.width, element.height);
            }
        }
        boolean show = showLayers;
        int grid = DataStore.showGrid ? element.grid : 0;
        if (!element.vector.render(canvas, element.width, element.height, element.scale, element.scrollX, element.scrollY, element.zoom, grid, show)) {
            freeCache(-1, true);
            if (!element.vector.render(canvas, element.width, element.height, element.scale, element.scrollX, element.scrollY, element.zoom, grid, show)) {
                drawingCached = false;
                element.status = 97;
                return 97;
            }
        }
        element.status = 0;
        return 0;
    }

    public final boolean hasDetail() {
        return current.detailed;
    }

    public final boolean paintMap(ShapePainter g) {
        boolean painted = false;
        int x = current.offsetX + panX;
        int y = current.offsetY + panY;
        if (x != 0 || y != 0) {
            g.setColor(10526880);
            g.fillRect(0, 0, DeviceInfo.canvasWidth, DeviceInfo.canvasHeight);
        }
        if (current.status == 0) {
            if (current.type == 9) {
                g.setColor(10526880);
                g.fillRect(0, 0, DeviceInfo.canvasWidth, DeviceInfo.canvasHeight);
                painted = true;
            }
            if (current.image != null) {
                g.drawImage(current.image, x, y, 20);
                painted = true;
            }
            if (current.vector != null) {
                current.vector.paint(g, x, y, current.scrollX, current.scrollY, current.zoom, showLayers);
                painted = true;
            } else {
                paintGrid(g);
            }
        }
        if (!painted) {
            g.setColor(16777215);
            g.fillRect(0, 0, DeviceInfo.canvasWidth, DeviceInfo.canvasHeight);
        }
        return painted;
    }

    public final void paintLayers(ShapePainter g, int layer) {
        int x = current.offsetX + panX;
        int y = current.offsetY + panY;
        if (showLayers && current.detailed) {
            if (useBuffer) {
                return;
            }
            if (!g.canCache() || !paintBufferedLayers(g, x, y)) {
                drawLayers(g, x, y, layer);
            }
        }
    }

    private boolean paintBufferedLayers(ShapePainter g, int x, int y) {
        if (memoryOk == 0) {
            memoryOk = Runtime.getRuntime().freeMemory() < 2097152L ? -1 : 1;
        }
        if (memoryOk < 0) {
            return false;
        }
        MapElement[] layers = sortedLayers;
        if (current.layerCount <= 0) {
            return false;
        }
        try {
            if (bufferElement == null) {
                bufferElement = new MapElement();
            }
            boolean valid = !cacheDirty;
            if (!bufferElement.isSameView(current)) {
                valid = false;
            }
            if (bufferStyle != DataStore.forcedLineWidth) {
                valid = false;
            }
            if (bufferFill != DataStore.layerFill) {
                valid = false;
            }
            if (bufferFocus != selectedLayer) {
                valid = false;
            }
            if (bufferImage == null || !valid) {
                bufferImage = null;
                cacheDirty = false;
                current.copyTo(bufferElement);
                bufferStyle = DataStore.forcedLineWidth;
                bufferFill = DataStore.layerFill;
                bufferFocus = selectedLayer;
                int width = layers[0].width;
                int height = layers[0].height;
                if (drawnImage == null || drawnImage.getWidth() != width || drawnImage.getHeight() != height) {
                    drawnImage = null;
                    CMidlet.collectGarbage();
                    drawnImage = Image.createImage(width, height);
                }
                Image image = drawnImage;
                ShapePainter painter = new ShapePainter(image);
                painter.setColor(16777215);
                painter.fillRect(0, 0, width, height);
                drawLayers(painter, 0, 0, 0);
                bufferImage = ShapePainter.convertImage(image, -1, 0, true, null);
            }
            if (bufferImage == null) {
                throw new Exception();
            }
            g.drawImage(bufferImage, x, y, 20);
            return true;
        } catch (Throwable e) {
            System.out.println(new StringBuffer().append("DrawLeidingFail ").append(e).toString());
            return false;
        }
    }

    private void drawLayers(ShapePainter g, int x, int y, int only) {
        MapElement style = new MapElement();
        MapElement[] layers = sortedLayers;
        int count = current.layerCount;
        if (only != 0) {
            layers = current.layers;
        }
        boolean cached = g.canCache();
        int visible = 0;
        for (int i = 0; i < count; i++) {
            if (layers[i] != null && layers[i].vector != null && layers[i].visible) {
                visible++;
                if ((selectedLayer < 0 || selectedLayer == i || layers[i].level % 100 <= 1 || !cached) && (cached || only <= 0 || only == visible)) {
                    resolveStyle(layers[i], style);
                    layers[i].updateStyle();
                    layers[i].vector.drawLines(g, style.color, style.fillColor, style.lineWidth, style.fillStyle, x + current.scrollX, y + current.scrollY, layers[i].width, layers[i].height, layers[i].scale, layers[i].zoom);
                }
            }
        }
    }

    public final int drawLegend(ShapePainter g, MapElement layer, int x, int y, int anchor) {
        MapElement style = new MapElement();
        resolveStyle(layer, style);
        VectorMap.drawLegend(g, style.color, style.lineWidth, x, y, anchor);
        return style.color;
    }

    public final void drawOverview(ShapePainter g, int x, int y, int width, int height, int anchor) {
        if (!localReport) {
            return;
        }
        int areaX = reportArea.minX;
        int areaY = reportArea.maxY;
        int areaWidth = reportArea.extentWidth;
        int areaHeight = reportArea.extentHeight;
        int left = screenToMapX(0);
        int top = screenToMapY(0);
        int viewWidth = screenToMapX(DeviceInfo.canvasWidth) - left;
        int viewHeight = top - screenToMapY(DeviceInfo.canvasHeight);
        if (areaWidth > 0 && areaHeight > 0) {
            int w = width;
            int h = height;
            if (viewWidth >= areaWidth && viewHeight >= areaHeight) {
                // view is larger than the area: frame the view, box the area
                if (viewWidth > viewHeight) {
                    h = viewHeight * h / viewWidth;
                } else {
                    w = viewWidth * w / viewHeight;
                }
                int boxWidth = (areaWidth * w + viewWidth / 2) / viewWidth;
                int boxHeight = (areaHeight * h + viewHeight / 2) / viewHeight;
                int boxX = ((areaX - left) * w + viewWidth / 2) / viewWidth;
                int boxY = ((top - areaY) * h + viewHeight / 2) / viewHeight;
                if ((anchor & 0x20) != 0) {
                    y -= h;
                }
                if ((anchor & 8) != 0) {
                    x -= w;
                }
                g.setColor(4080);
                g.drawRect(x, y, w + 1, h + 1);
                g.setColor(16711680);
                g.drawRect(x + boxX, y + boxY, boxWidth + 1, boxHeight + 1);
            } else {
                // area is larger: frame the area, box the view
                if (areaWidth > areaHeight) {
                    h = areaHeight * h / areaWidth;
                } else {
                    w = areaWidth * w / areaHeight;
                }
                int boxWidth = (viewWidth * w + areaWidth / 2) / areaWidth;
                int boxHeight = (viewHeight * h + areaHeight / 2) / areaHeight;
                int boxX = ((left - areaX) * w + areaWidth / 2) / areaWidth;
                int boxY = ((areaY - top) * h + areaHeight / 2) / areaHeight;
                if ((anchor & 0x20) != 0) {
                    y -= h;
                }
                if ((anchor & 8) != 0) {
                    x -= w;
                }
                g.setColor(16711680);
                g.drawRect(x, y, w + 1, h + 1);
                g.setColor(4080);
                g.drawRect(x + boxX, y + boxY, boxWidth + 1, boxHeight + 1);
            }
        }
    }

    public final void paintReport(ShapePainter g) {
        if (hasReport) {
            report.paint(g);
        }
    }

    private void paintGrid(ShapePainter g) {
        if (!DataStore.showGrid) {
            return;
        }
        int x = current.offsetX + panX;
        int y = current.offsetY + panY;
        g.drawGrid(current.grid, x, y, DeviceInfo.canvasWidth - x, DeviceInfo.canvasHeight - y, getBackgroundColor());
    }

    private void refreshBuffer() {
        if (useBuffer && cacheCanvas != null) {
            drawLayers(cacheCanvas, 0, 0, 0);
        }
        drawingCached = false;
    }

    private int neighbourIndex(int direction) {
        if (cacheCount == 0) {
            return -1;
        }
        int index;
        if (direction < 0) {
            for (index = cacheIndex - 1; index >= 0 && cacheElements[index].status == 95; index--) {
            }
        } else {
            for (index = cacheIndex + 1; index < cacheCount && cacheElements[index].status == 95; index++) {
            }
        }
        if (index >= 0 && index < cacheCount) {
            return index;
        }
        return -1;
    }

    public final boolean handleResult(int status, String message) {
        if (status == 10002) {
            return false;
        }
        if (status == 0) {
            if (pendingCount > 0) {
                prepareElement(pendingElements[0]);
                if (!pendingElements[0].isReady()) {
                    status = 96;
                }
                if (pendingElements[0].type == 7) {
                    status = 96;
                }
            } else {
                status = 96;
            }
        }
        if (status == 0) {
            MapElement base = pendingElements[0];
            storeInCache(base);
            base.clearLayers();
            for (int i = 1; i < pendingCount; i++) {
                prepareElement(pendingElements[i]);
                if (pendingElements[i].isReady()) {
                    if (!pendingElements[i].customColor) {
                        pendingElements[i].color = pendingElements[i].altColor = layerColor(i - 1);
                    }
                    if (pendingElements[i].type == 7) {
                        base.addLayer(pendingElements[i]);
                    } else {
                        storeInCache(pendingElements[i]);
                    }
                }
            }
            if (pendingElements[0].vector != null) {
                status = renderElement(pendingElements[0]);
            }
        }
        applyResult(pendingElements != null ? pendingElements[0] : null, status, message);
        clearPending();
        finishRequest(false);
        return status == 0;
    }

    private void finishRequest(boolean cancelled) {
        state = 0;
        if (isValid() && !cancelled) {
            storeInCache(current);
            pushHistory();
            saveState();
        }
        if (listener != null) {
            listener.onRequestDone(cancelled);
        }
    }

    private void releaseVectors() {
        for (int i = 0; i < cacheCount; i++) {
            if (cacheElements[i].vector != null) {
                cacheElements[i].vector.release();
            }
        }
    }

    private int mapDeltaY(int dy) {
        return current.toMapDeltaY(dy);
    }

    public final CelestialPosition screenToPosition(int x, int y, CelestialPosition pos) {
        return makePosition(screenToMapX(x), screenToMapY(y), pos);
    }

    private int mapDeltaX(int dx) {
        return current.toMapDeltaX(dx);
    }

    private void setPositionX(int x, CelestialPosition pos) {
        pos.setX(useAltCoordinates(), screenToMapX(x));
    }

    public final int screenToMapX(int x) {
        return current.toMapX(x - panX);
    }

    private void setPositionY(int y, CelestialPosition pos) {
        pos.setY(useAltCoordinates(), screenToMapY(y));
    }

    public final int screenToMapY(int y) {
        return current.toMapY(y - panY);
    }

    private static CelestialPosition makePosition(int x, int y, CelestialPosition pos) {
        if (pos == null) {
            pos = new CelestialPosition();
        }
        if (instance.useAltCoordinates()) {
            pos.setAlt(x, y);
        } else {
            pos.set(x, y);
        }
        return pos;
    }

    private static int layerColor(int index) {
        switch (index % 6) {
            case 0:
                return 16711935;
            case 1:
                return 16711680;
            case 2:
                return 255;
            case 3:
                return 32768;
            case 4:
                return 16744448;
            default:
                return 8421376;
        }
    }

    public final int getCenterX() {
        return current.centerX;
    }

    public final int getCenterY() {
        return current.centerY;
    }

    private int defaultScale(int type) {
        if (DataStore.detailMode && showLayers) {
            switch (type) {
                case 0:
                    return detailScaleType0;
                case 2:
                    return detailScaleType2;
                case 4:
                    return detailScaleType4;
                case 5:
                    return detailScaleType5;
                case 6:
                    return detailScaleType6;
                case 8:
                    return detailScaleType5;
                default:
                    return current.scale;
            }
        }
        switch (type) {
            case 0:
                return scaleType0;
            case 2:
                return scaleType2;
            case 4:
                return scaleType4;
            case 5:
                return scaleType5;
            case 6:
                return scaleType6;
            case 8:
                return scaleType5;
            default:
                return current.scale;
        }
    }

    public final int getDefaultScale() {
        return defaultScale(current.type);
    }

    public final MapElement getCurrent() {
        return current;
    }

    public static byte[] readChunk(int slot, int chunk) {
        return DataStore.readRecord(14, slot + chunk * (cacheMax + 1));
    }

    public final int getCenterMapX() {
        return screenToMapX(DeviceInfo.canvasWidth / 2);
    }

    public final int getCenterMapY() {
        return screenToMapY(DeviceInfo.canvasHeight / 2);
    }

    public final String getMessage() {
        return current.message;
    }

    public final int getRequestScale() {
        if (state != 0 && requestElement != null) {
            return requestElement.scale;
        }
        return current.scale;
    }

    public static MapCanvas getInstance() {
        if (instance == null) {
            instance = new MapCanvas();
        }
        return instance;
    }

    private void resolveStyle(MapElement layer, MapElement style) {
        if (DataStore.forcedLineWidth != 0) {
            style.color = layer.altColor;
            style.fillStyle = 0;
            style.lineWidth = DataStore.forcedLineWidth;
        } else {
            style.color = layer.color;
            style.fillColor = layer.fillColor;
            style.fillStyle = layer.fillStyle;
            style.lineWidth = layer.lineWidth;
            if (!DataStore.layerFill || localReport && !DeviceInfo.vectorMaps) {
                style.fillStyle = 0;
            }
            if (current.scale >= -1) {
                style.fillStyle = 0;
            }
        }
        if (style.lineWidth < 0) {
            style.lineWidth = 1;
        }
    }

    public final int getOverrideMode() {
        ensureOverrideArray();
        return overrideMode;
    }

    public final void computeLabelPoint(int distance, int quadrant, CelestialPosition out) {
        FixedDecimal sx = FixedDecimal.fromLong(hitDirX);
        FixedDecimal sy = FixedDecimal.fromLong(-hitDirY);
        FixedDecimal ang = FixedDecimal.newZero();
        FixedDecimal scale = FixedDecimal.newZero();
        FixedDecimal length = FixedDecimal.fromLong(distance);
        ang.atan2(sy, sx);
        ang.add(FixedDecimal.HALF_PI);
        scale.set(ang);
        scale.multiply(FixedDecimal.ARC_UNIT);
        int deg = (int) scale.toLong() / 100;
        while (deg >= 360) {
            deg -= 360;
        }
        while (deg < 0) {
            deg += 360;
        }
        boolean flip;
        switch (quadrant) {
            case 1:
                flip = !(deg >= 90 && deg <= 270);
                break;
            case 2:
                flip = deg > 90 && deg < 270;
                break;
            case 3:
                flip = deg > 0 && deg < 180;
                break;
            default:
                flip = deg > 180;
                break;
        }
        if (flip) {
            ang.add(FixedDecimal.PI);
        }
        sx.cosine(ang);
        sx.multiply(length);
        sy.sine(ang);
        sy.multiply(length);
        int bx = hitPoint.getX();
        int by = hitPoint.getY();
        out.setX(bx + (int) sx.toLong());
        out.setY(by + (int) sy.toLong());
    }

    public final int getLayerCount() {
        return current.layerCount;
    }

    public final MapElement[] getLayers() {
        return current.layers;
    }

    public final MapElement getLayer(int index) {
        return current.getLayer(index);
    }

    private int maxScale(int type) {
        if (localReport) {
            return reportMaxScale;
        }
        return maxScaleFor(type);
    }

    public final int getMaxScale() {
        return maxScale(current.type);
    }

    private static int maxScaleFor(int type) {
        switch (type) {
            case 4:
            case 6:
            case 9:
                return maxScaleImage;
            case 5:
            case 8:
                return maxScaleVector;
            default:
                return maxScaleDefault;
        }
    }

    public final DamageReport getReport() {
        if (hasReport) {
            return report;
        }
        return null;
    }

    public final String getReportId() {
        if (hasReport) {
            return report.id;
        }
        return null;
    }

    public final int measure(int value, boolean flag) {
        return current.measure(value, flag);
    }

    private int minScale(int type) {
        if (localReport) {
            return reportMinScale;
        }
        return minScaleFor(type);
    }

    public final int getMinScale() {
        return minScale(current.type);
    }

    private int minScaleFor(int type) {
        switch (type) {
            case 4:
            case 6:
            case 9:
                return minScaleImage;
            case 5:
            case 8:
                if (DataStore.detailMode && showLayers) {
                    return minScaleVectorDetail;
                }
                return minScaleVector;
            default:
                return minScaleDefault;
        }
    }

    public final int measure(int value, boolean flag, CelestialPosition pos) {
        return current.measure(value, flag, pos);
    }

    public static int getBackgroundColor() {
        return backgroundColors[DataStore.backgroundIndex];
    }

    public final int getLeft() {
        int left = current.offsetX;
        if (current.scrollX > 0) {
            left += current.scrollX;
        }
        return left;
    }

    public final int getScale() {
        return current.scale;
    }

    public static String scaleText(int scale) {
        return Integer.toString(scale);
    }

    public final String getScaleText() {
        return scaleText(current.scale);
    }

    public final Place getSelectedPlace() {
        if (current.vector != null) {
            return VectorMap.getSelectedPlace();
        }
        return null;
    }

    public final int resolveScale(int mode, int type) {
        int def = defaultScale(type);
        switch (mode) {
            case 1000:
                return current.scale;
            case 1001:
                return def;
            case 1002:
                if (current.scale > def) {
                    return def;
                }
                return current.scale;
            default:
                return mode;
        }
    }

    public final int getStatus() {
        return current.status;
    }

    public final int getType() {
        return current.type;
    }

    public final int getPanX() {
        return panX;
    }

    private ShapePainter getCacheCanvas(int width, int height) {
        if (cacheImage == null || cacheWidth != width || cacheHeight != height) {
            cacheImage = null;
            cacheCanvas = null;
            try {
                cacheWidth = width;
                cacheHeight = height;
                cacheImage = Image.createImage(width, height);
                cacheCanvas = new ShapePainter(cacheImage);
            } catch (Throwable e) {
                // no buffer; the caller frees memory and retries
            }
        }
        return cacheCanvas;
    }

    private void showNeighbour(int direction) {
        int index;
        if ((index = neighbourIndex(direction)) >= 0) {
            requestMap(cacheElements[index], 0);
        }
    }

    public final boolean hasNext() {
        return neighbourIndex(1) >= 0;
    }

    public final boolean hasPrevious() {
        return neighbourIndex(-1) >= 0;
    }

    public final boolean isValid() {
        return current.isValid();
    }

    public final boolean isCustomLocation() {
        if (current.scale == -1 && current.type == 8 && current.centerX == 1972120 && current.centerY == 4828710) {
            return false;
        }
        return true;
    }

    public final boolean isPanned() {
        if (panX == 0 && panY == 0) {
            return false;
        }
        return true;
    }

    private void initHistory() {
        seqSize = 32;
        resetSeq();
        seqQ = new int[seqSize];
        seqR = new int[seqSize];
        seqS = new int[seqSize];
        seqT = new int[seqSize];
    }

    private void initCache() {
        cacheMax = 12;
        cacheCount = 0;
        cacheElements = new MapElement[cacheMax];
    }

    public final String buildOverviewQuery() {
        StringBuffer buffer = new StringBuffer();
        cancelRequest();
        requestElement = null;
        requestWidth = current.width;
        requestHeight = current.height;
        buffer.append("i=0");
        buffer.append("&w=");
        buffer.append(requestWidth);
        buffer.append("&h=");
        buffer.append(requestHeight);
        buffer.append("&nk=1");
        buffer.append("&s=");
        buffer.append(-1);
        buffer.append("&t=");
        buffer.append(8);
        return buffer.toString();
    }

    public final boolean isWithinMax() {
        return current.scale <= getDefaultScale();
    }

    public final boolean isSameArea(MapElement element) {
        return current.isSameArea(element);
    }

    public final boolean isLocalReport() {
        return localReport;
    }

    public final boolean isCurrentComplete() {
        return current.isComplete();
    }

    public final boolean hasReport() {
        return hasReport;
    }

    public final boolean isTypeAvailable(int type) {
        if (localReport) {
            for (int i = 0; i < report.areaCount; i++) {
                if (report.areas[i].type == type) {
                    return true;
                }
            }
            return false;
        }
        switch (type) {
            case 0:
            case 4:
                return !DeviceInfo.restricted;
            case 5:
                return false;
            case 6:
            case 9:
                return !DeviceInfo.restricted && DataStore.detailMode;
            default:
                return true;
        }
    }

    public static boolean intersectsScreen(int x1, int y1, int x2, int y2) {
        if (y1 >= DeviceInfo.mapHeight && y2 >= DeviceInfo.mapHeight || y1 < 0 && y2 < 0
                || x1 >= DeviceInfo.mapWidth && x2 >= DeviceInfo.mapWidth || x1 < 0 && x2 < 0) {
            return false;
        }
        return true;
    }

    public final boolean useAltCoordinates() {
        return current.useAltCoordinates();
    }

    public final void tabHeader(TextField2 remark, int tabNum) {
        if (tabNum == 22) {
            connection.start();
            return;
        }
        clearRequest();
    }

    private static boolean isMemoryLow() {
        CMidlet.collectGarbage();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        long needed = DeviceInfo.mapWidth * DeviceInfo.mapHeight * 3;
        if (freeMemory >= totalMemory / 10L && freeMemory + needed <= totalMemory) {
            return false;
        }
        return true;
    }

    public final boolean panBy(int dx, int dy) {
        if (!current.isValid()) {
            return false;
        }
        return showPoint(current.minX + mapDeltaX(dx), current.maxY + mapDeltaY(dy), current.scale, current.type, 0);
    }

    public final boolean reload() {
        if (isBusy()) {
            return false;
        }
        if (applyPendingReload()) {
            return true;
        }
        if (isValid()) {
            return false;
        }
        return requestMap(new MapElement(current), 0);
    }

    private boolean applyPendingReload() {
        if (!reloadPending) {
            return false;
        }
        if (hasReport) {
            if (localReport) {
                MapElement element = new MapElement(reportArea);
                element.requestMode = 1;
                element.scale = -2;
                requestMap(element, 0);
            } else {
                moveTo(report.location, defaultScale(reportArea.type));
            }
        } else {
            if (!isValid()) {
                return false;
            }
            startRender(current);
        }
        return true;
    }

    private void ensureOverrideArray() {
        if (overrideTiles == null) {
            overrideTiles = new MapElement[64];
            loadOverrides();
        }
    }

    private boolean requestMap(MapElement element, int flags) {
        int min = minScale(element.type);
        int max = maxScale(element.type);
        if (element.scale < min) {
            element.scale = min;
        }
        if (element.scale > max) {
            element.scale = max;
        }
        element.width = DeviceInfo.mapWidth;
        element.height = DeviceInfo.mapHeight;
        element.detailed = DataStore.detailMode && showLayers;
        if (element.width > 1 && element.height > 1) {
            if (!element.canRequest()) {
                return false;
            }
            if (state != 0) {
                return false;
            }
            reloadPending = false;
            if (localReport) {
                return showReportArea(element);
            }
            if (!loadFromCache(element) && !startDownload(element, flags)) {
                return false;
            }
            return true;
        }
        return false;
    }

    public final boolean showArea(int x1, int y1, int x2, int y2, int scale, int type, int flags) {
        int mode = 0;
        if ((flags & 2) != 0) {
            mode = 1;
        } else if ((flags & 1) != 0) {
            mode = 3;
        }
        MapElement element = new MapElement(x1, y1, x2, y2, scale, type, mode, flags);
        element.layerId = current.layerId;
        element.layerCode = current.layerCode;
        return requestMap(element, flags);
    }

    public final boolean showPoint(int x, int y, int scale, int type, int flags) {
        return showArea(x, y, 0, 0, scale, type, flags);
    }

    private boolean loadFromCache(MapElement element) {
        if (localReport) {
            return false;
        }
        for (int i = 0; i < cacheCount; i++) {
            if (cacheElements[i].isReady() && cacheElements[i].covers(element)) {
                if (DeviceInfo.storeChunks && cacheElements[i].vector != null) {
                    cacheElements[i].vector.load(i, cacheElements[i].dataLength);
                }
                if (!cacheElements[i].isRendered() && cacheElements[i].vector != null) {
                    freeCache(i, false);
                    startRender(cacheElements[i]);
                } else {
                    applyResult(cacheElements[i], cacheElements[i].status, "");
                    finishRequest(false);
                }
                return true;
            }
        }
        return false;
    }

    private boolean startDownload(MapElement request, int flags) {
        StringBuffer buffer = new StringBuffer();
        int x2 = 0;
        int y2 = 0;
        state = 1;
        if (listener != null) {
            listener.onStateChanged(state);
        }
        requestElement = request;
        requestWidth = request.width;
        requestHeight = request.height;
        int scale = request.scale;
        int x1;
        int y1;
        switch (request.requestMode) {
            case 1:
                x1 = request.centerX;
                y1 = request.centerY;
                break;
            case 3:
                x1 = request.rectX1;
                y1 = request.rectY1;
                x2 = request.rectX2;
                y2 = request.rectY2;
                scale = minScale(request.type);
                break;
            default:
                x1 = request.minX;
                y1 = request.maxY;
                break;
        }
        int options = 0;
        if (DataStore.compactMode) {
            options |= 0x10000;
        }
        if (request.detailed && request.scale <= 14 && (instance.vectorEnabled || hasReport)) {
            options |= 0x80000;
            if (DataStore.requestLabels) {
                options |= 0x20000;
            }
        }
        options |= 0x40000 | 0x200000 | 0x400000;
        String path = "/j2me/J2MEKaart.asp";
        buffer.append("t=");
        buffer.append(request.type);
        buffer.append("&s=");
        buffer.append(scale);
        buffer.append("&i=0");
        buffer.append("&x1=");
        buffer.append(x1);
        buffer.append("&y1=");
        buffer.append(y1);
        buffer.append("&x2=");
        buffer.append(x2);
        buffer.append("&y2=");
        buffer.append(y2);
        buffer.append("&w=");
        buffer.append(requestWidth);
        buffer.append("&h=");
        buffer.append(requestHeight);
        buffer.append("&rw=");
        buffer.append(DeviceInfo.canvasWidth);
        buffer.append("&rh=");
        buffer.append(DeviceInfo.canvasHeight);
        buffer.append("&c=");
        buffer.append(request.requestMode);
        buffer.append("&cp=");
        buffer.append(Integer.toString(options, 16));
        if (hasReport) {
            buffer.append("&mld=");
            buffer.append(Connection.urlEncode(report.id));
        }
        connection = new Connection(path, buffer.toString(), true, this);
        if ((flags & 4) != 0) {
            TextField2.show(StringManager.getText(62), null, 1025, this);
        } else {
            connection.start();
        }
        return true;
    }

    private boolean showReportArea(MapElement element) {
        if (reportArea.type != element.type) {
            int i;
            for (i = 0; i < report.areaCount && report.areas[i].type != element.type; i++) {
            }
            if (i >= report.areaCount) {
                i = 0;
            }
            reportArea = report.areas[i];
            if (localReport) {
                computeScaleRange();
                if (element.scale < reportMinScale) {
                    element.scale = reportMinScale;
                }
                if (element.scale > reportMaxScale) {
                    element.scale = reportMaxScale;
                }
            }
        }
        MapElement area = reportArea;
        element.zoom = area.scale - element.scale;
        element.status = area.status;
        element.type = area.type;
        element.image = area.image;
        element.layerCount = area.layerCount;
        element.layers = area.layers;
        element.vector = new VectorMap(area.vector);
        int maxWidth = DeviceInfo.mapWidth * oversample;
        int maxHeight = DeviceInfo.mapHeight * oversample;
        long fullWidth = shiftByScale(element.zoom, area.width);
        long width = fullWidth;
        long fullHeight = shiftByScale(element.zoom, area.height);
        long height = fullHeight;
        boolean fitsWidth = fullWidth < DeviceInfo.mapWidth;
        if (!fitsWidth) {
            width = maxWidth;
        }
        boolean fitsHeight = fullHeight < DeviceInfo.mapHeight;
        if (!fitsHeight) {
            height = maxHeight;
        }
        element.width = (int) width;
        element.height = (int) height;
        long areaWidth = area.maxX - area.minX;
        long areaHeight = area.maxY - area.minY;
        int spanX = (int) (width * areaWidth / fullWidth);
        int spanY = (int) (height * areaHeight / fullHeight);
        int centerX;
        int centerY;
        switch (element.requestMode) {
            case 1:
                centerX = element.centerX;
                centerY = element.centerY;
                break;
            case 3:
                centerX = (element.rectX1 + element.rectX2) / 2;
                centerY = (element.rectY1 + element.rectY2) / 2;
                break;
            default:
                centerX = element.minX + spanX / 2;
                centerY = element.maxY - spanY / 2;
                break;
        }
        element.minX = centerX - spanX / 2;
        element.minY = centerY - spanY / 2;
        element.maxX = element.minX + spanX;
        element.maxY = element.minY + spanY;
        int innerX = spanX / oversample;
        int innerY = spanY / oversample;
        int marginX = (spanX - innerX) / 2;
        int marginY = (spanY - innerY) / 2;
        int edgeX = 100 * spanX / (100 * oversample);
        int edgeY = 100 * spanY / (100 * oversample);
        // keep the visible part inside the report area
        if (element.minX + marginX > area.maxX - edgeX) {
            element.minX = area.maxX - edgeX - marginX;
            element.maxX = element.minX + spanX;
        }
        if (element.maxX - marginX < area.minX + edgeX) {
            element.maxX = area.minX + edgeX + marginX;
            element.minX = element.maxX - spanX;
        }
        if (element.minY + marginY > area.maxY - edgeY) {
            element.minY = area.maxY - edgeY - marginY;
            element.maxY = element.minY + spanY;
        }
        if (element.maxY - marginY < area.minY + edgeY) {
            element.maxY = area.minY + edgeY + marginY;
            element.minY = element.maxY - spanY;
        }
        long dx = element.minX - area.minX;
        long dy = element.maxY - area.maxY;
        element.scrollX = -(int) (fullWidth * dx / areaWidth);
        element.scrollY = (int) (fullHeight * dy / areaHeight);
        if (fitsWidth) {
            element.minX = area.minX;
            element.maxX = area.minX + spanX;
            element.scrollX = 0;
        }
        if (fitsHeight) {
            element.minY = area.minY;
            element.maxY = area.minY + spanY;
            element.scrollY = 0;
        }
        if ((centerX < area.minX || centerX > area.maxX || centerY < area.minY || centerY > area.maxY) && (element.flags & 8) != 0) {
            element.status = 10027;
        }
        element.prepare();
        for (int i = 0; i < area.layerCount; i++) {
            MapElement layer = element.layers[i];
            element.fitLayer(layer);
            layer.prepare();
        }
        lastW = DeviceInfo.mapWidth;
        lastH = DeviceInfo.mapHeight;
        startRender(element);
        return true;
    }

    public final void showNext() {
        showNeighbour(1);
    }

    public final boolean goForward() {
        if (seqCount <= 1) {
            return false;
        }
        if (seqHead == seqTail) {
            return false;
        }
        int qi = seqHead;
        if (++seqHead >= seqSize) {
            seqHead = 0;
        }
        seqQi = qi;
        return showPoint(seqQ[qi], seqR[qi], seqT[qi], seqS[qi], 0);
    }

    public final boolean selectNextLayer() {
        if (useBuffer) {
            return false;
        }
        if (DataStore.layerCycling) {
            MapElement[] layers = sortedLayers;
            int count;
            if ((count = current.layerCount) == 0) {
                return false;
            }
            int index = selectedLayer + 1;
            for (int n = 0; n < count; n++, index++) {
                if (index >= count) {
                    index = 0;
                }
                if (layers[index].visible && layers[index].level % 100 > 1) {
                    selectedLayer = index;
                    break;
                }
            }
        } else {
            selectedLayer = -1;
        }
        return selectedLayer != bufferFocus;
    }

    public final void showPrevious() {
        showNeighbour(-1);
    }

    public final boolean goBack() {
        if (seqCount <= 1) {
            return false;
        }
        int qi = seqHead;
        if (--qi < 0) {
            qi = seqSize - 1;
        }
        if (qi == seqStart) {
            return false;
        }
        seqHead = qi;
        if (--qi < 0) {
            qi = seqSize - 1;
        }
        seqQi = qi;
        return showPoint(seqQ[qi], seqR[qi], seqT[qi], seqS[qi], 0);
    }

    public final int parseResponse(Connection response) {
        clearPending();
        int lines;
        if ((lines = response.readInt(0)) < 1) {
            return 10016;
        }
        response.readInt(0);
        for (int i = 1; i < lines; i++) {
            response.readLine();
        }
        pendingCount = response.readInt(0);
        if (pendingCount < 0) {
            pendingCount = 0;
            return 10016;
        }
        int[] sizes;
        try {
            if (pendingElements == null || pendingCount > pendingElements.length) {
                pendingElements = new MapElement[pendingCount];
            }
            sizes = new int[pendingCount];
        } catch (OutOfMemoryError e) {
            clearPending();
            return 10015;
        }
        for (int i = 0; i < pendingCount; i++) {
            if (pendingElements[i] == null) {
                pendingElements[i] = new MapElement();
            }
            sizes[i] = readElementHeader(response, pendingElements[i]);
            if (sizes[i] < 0) {
                return 10016;
            }
        }
        response.readLine();
        response.readLine();
        response.readLine();
        response.readLine();
        state = 2;
        if (listener != null) {
            listener.onProgress(state, 0, 0);
        }
        for (int i = 0; i < pendingCount; i++) {
            boolean isLayer = pendingElements[i].type == 7;
            int size = sizes[i];
            pendingElements[i].dataLength = size;
            if (pendingElements[i].type != 9) {
                byte[] data;
                if (DeviceInfo.storeChunks && !isLayer) {
                    // stream the data into the record store in chunks
                    data = fileChunkBuffer;
                    int chunk = 0;
                    int read = 0;
                    while (read < size) {
                        int length;
                        if ((length = size - read) > data.length) {
                            length = data.length;
                        }
                        if (!response.readFully(data, 0, length)) {
                            return 10016;
                        }
                        if (!writeChunk(cacheMax, chunk, data, length)) {
                            return 10013;
                        }
                        read += length;
                        chunk++;
                    }
                } else {
                    try {
                        data = response.readBytes(size);
                    } catch (OutOfMemoryError e) {
                        return 10015;
                    }
                    if (data == null) {
                        return 10016;
                    }
                }
                try {
                    if (pendingElements[i].type != 4 && pendingElements[i].type != 6 && pendingElements[i].type != 7 && pendingElements[i].type != 8 && pendingElements[i].type != 5) {
                        pendingElements[i].image = Image.createImage(data, 0, data.length);
                    } else {
                        if (DeviceInfo.storeChunks && !isLayer) {
                            pendingElements[i].vector = streamedMap;
                            streamedMap.load(cacheMax, size);
                            pendingElements[i].storeRecord = cacheMax;
                        } else {
                            pendingElements[i].vector = new VectorMap(data, size);
                        }
                        if (!pendingElements[i].vector.isValid()) {
                            pendingElements[i].vector = null;
                        }
                    }
                } catch (Throwable e) {
                    if (e instanceof OutOfMemoryError) {
                        return 10015;
                    }
                    return 96;
                }
            }
        }
        return 0;
    }

    public static int readElementHeader(Connection response, MapElement element) {
        CsvReader reader = new CsvReader();
        element.status = -1;
        String path;
        if ((path = response.readLine()) == null) {
            return -1;
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (slash >= 0 && dot >= 0 && dot > slash) {
            element.fileName = path.substring(slash + 1, dot);
        }
        int size = response.readInt(0);
        element.scale = response.readInt(0);
        element.type = response.readInt(0);
        element.minX = response.readInt(0);
        element.maxY = response.readInt(0);
        element.maxX = response.readInt(0);
        element.minY = response.readInt(0);
        element.layerId = response.readInt(0);
        element.layerCode = response.readChar();
        element.label = response.readLine();
        element.info = response.readLine();
        element.defaultLabel = element.label;
        element.defaultInfo = element.info;
        String style;
        if ((style = response.readLine()) != null) {
            reader.setText(style);
            element.active = reader.nextInt() != 0;
            element.color = reader.nextColor();
            element.fillColor = reader.nextColor();
            element.altColor = reader.nextColor();
            element.defaultLineWidth = reader.nextInt();
            element.fillStyle = reader.nextInt();
            element.level = reader.nextInt();
            element.customColor = style.indexOf(",") >= 0;
        }
        return size;
    }

    public final void rerender() {
        if (current.vector != null) {
            current.vector.release();
        }
        startRender(current);
    }

    public final boolean rerenderIfBuffered() {
        if (!useBuffer) {
            return false;
        }
        rerender();
        return true;
    }

    public final boolean refresh() {
        return showPoint(current.minX, current.maxY, current.scale, current.type, 0);
    }

    public final void clearCache() {
        for (int i = 0; i < cacheCount; i++) {
            cacheElements[i] = null;
        }
        cacheCount = 0;
        cacheIndex = 0;
    }

    private void resetSeq() {
        seqTail = 0;
        seqStart = 0;
        seqCount = 0;
        seqHead = 0;
        seqQi = -1;
    }

    public final void updateLayers() {
        sortLayers();
        selectNextLayer();
        cacheDirty = true;
    }

    public final boolean clearStatus() {
        if (!current.isReady()) {
            return false;
        }
        current.status = 0;
        return true;
    }

    public void loadOverrides() {
        DataStore store = new DataStore();
        store.open(0, 24, false);
        overrideMode = store.readInt() + 1;
        int count = store.readInt() != -1 ? 0 : store.readInt();
        for (int i = 0; i < count; i++) {
            overrideTiles[i] = new MapElement();
            overrideTiles[i].layerId = store.readInt();
            overrideTiles[i].layerCode = (char) store.readInt();
            overrideTiles[i].visible = store.readBoolean();
            overrideTiles[i].label = store.readString();
        }
        overrideCount = count;
        store.close();
    }

    private void loadState() {
        DataStore store = new DataStore();
        store.open(0, 3, false);
        int x = store.readInt();
        int y = store.readInt();
        int scale = store.readInt();
        int type = store.readInt();
        store.close();
        if (type != 0) {
            current.centerX = x;
            current.centerY = y;
            current.scale = scale;
            current.type = type - 1;
        } else {
            current.centerX = 1972120;
            current.centerY = 4828710;
            current.scale = -1;
            current.type = 8;
        }
        current.requestMode = 1;
        current.minX = current.centerX;
        current.maxY = current.centerY;
        current.maxX = current.centerX;
        current.minY = current.centerY;
        if (!DataStore.allowAllTypes && !DeviceInfo.vectorMaps) {
            current.type = 8;
        }
    }

    public boolean retryRequest() {
        if (state != 0) {
            return false;
        }
        if (requestElement == null) {
            return false;
        }
        if (!startDownload(requestElement, 0)) {
            return false;
        }
        return true;
    }

    public final void run() {
        try {
            if (renderTarget.status == 10027) {
                applyResult(null, renderTarget.status, Connection.errorText(renderTarget.status));
            } else {
                applyResult(renderTarget, renderElement(renderTarget), "");
            }
            finishRequest(false);
        } catch (Throwable e) {
            System.out.println(new StringBuffer().append("DrawKaartRun: ").append(e).toString());
        }
    }

    public void saveOverrides() {
        DataStore store = new DataStore();
        if (store.open(0, 24, true)) {
            store.writeInt(overrideMode - 1);
            int count = overrideCount;
            store.writeInt(-1);
            store.writeInt(count);
            for (int i = 0; i < count; i++) {
                store.writeInt(overrideTiles[i].layerId);
                store.writeInt(overrideTiles[i].layerCode);
                store.writeBoolean(overrideTiles[i].visible);
                store.writeString(overrideTiles[i].label);
            }
            store.close();
        }
    }

    private void saveState() {
        DataStore store = new DataStore();
        if (localReport) {
            return;
        }
        if (store.open(0, 3, true)) {
            store.writeInt(getCenterX());
            store.writeInt(getCenterY());
            store.writeInt(current.scale);
            store.writeInt(current.type + 1);
            store.close();
        }
    }

    private static int shiftByScale(int shift, int value) {
        if (shift > 0) {
            return value << shift;
        }
        if (shift < 0) {
            return value >> -shift;
        }
        return value;
    }

    public final int hitTest(int x, int y) {
        int hits = 0;
        MapElement[] layers = current.layers;
        int count = current.layerCount;
        int originX = current.offsetX + current.scrollX + panX;
        int originY = current.offsetY + current.scrollY + panY;
        if (current.status != 0) {
            return 0;
        }
        boolean changed = false;
        int threshold = 8;
        int nearest = -1;
        int nearestDistance = 0;
        int hitX = 0;
        int hitY = 0;
        int dirX = 0;
        int dirY = 0;
        if (current.scale <= -8) {
            threshold = 3;
        }
        for (int i = 0; i < count; i++) {
            if (layers[i] != null && layers[i].vector != null) {
                boolean hit;
                if (layers[i].visible) {
                    int distance = layers[i].vector.distanceTo(originX, originY, current.zoom, x, y);
                    layers[i].hitDistance = distance;
                    if ((hit = distance >= 0 && distance < 64) && (nearest < 0 || nearestDistance > distance)) {
                        nearest = i;
                        nearestDistance = distance;
                        hitX = layers[i].vector.getHitX();
                        hitY = layers[i].vector.getHitY();
                        dirX = layers[i].vector.getHitDirX();
                        dirY = layers[i].vector.getHitDirY();
                    }
                } else {
                    hit = false;
                }
                if (hit != layers[i].highlighted) {
                    changed = true;
                    layers[i].highlighted = hit;
                }
            }
        }
        if (nearest >= 0) {
            for (int i = 0; i < count; i++) {
                int distance = layers[i].hitDistance;
                layers[i].highlighted = distance >= 0 && (distance <= nearestDistance || distance < threshold);
                if (layers[i].highlighted) {
                    hits++;
                }
            }
            setPositionX(hitX, hitPoint);
            setPositionY(hitY, hitPoint);
            hitDirX = dirX;
            hitDirY = dirY;
        }
        hitCount = hits;
        if (hits == 0) {
            return 0;
        }
        if (changed) {
            return 2;
        }
        return 1;
    }

    public final boolean containsPoint(int x, int y) {
        if (current.status != 0) {
            return false;
        }
        if (current.vector == null) {
            return false;
        }
        int originX = current.offsetX + current.scrollX + panX;
        int originY = current.offsetY + current.scrollY + panY;
        return current.vector.contains(originX, originY, current.zoom, x, y);
    }

    private void applyResult(MapElement element, int status, String message) {
        if (status == 0) {
            element.copyTo(current);
            if (current.vector != null) {
                VectorMap.resetSelection();
            }
            applyOverrides();
            sortLayers();
            selectNextLayer();
            refreshBuffer();
            current.status = 0;
        } else {
            if (status == 96 || status == 97) {
                message = Connection.errorText(status);
            }
            current.status = status;
            current.message = message;
        }
        centerImage();
    }

    public final void setReport(DamageReport newReport, boolean reload) {
        if (newReport == report) {
            return;
        }
        boolean hadReport = hasReport;
        clearCache();
        resetSeq();
        cacheDirty = true;
        if (newReport != null) {
            report = newReport;
            hasReport = true;
            showLayers = true;
            setOverrideMode((MapElement) null, 1);
            localReport = DataStore.localReports;
            if (!hadReport) {
                current.copyTo(savedElement);
            }
            reportArea = report.areas[0];
            if (localReport) {
                computeScaleRange();
            }
        } else {
            report = null;
            hasReport = false;
            localReport = false;
            if (hadReport) {
                savedElement.copyTo(current);
            }
        }
        reloadPending = true;
        if (reload) {
            reload();
        }
    }

    private void centerImage() {
        if (current.status == 0) {
            current.offsetX = (DeviceInfo.canvasWidth - current.width) / 2;
            current.offsetY = (DeviceInfo.canvasHeight - current.height) / 2;
        }
    }

    private static boolean writeChunk(int slot, int chunk, byte[] data, int length) {
        return DataStore.writeRecord(14, slot + chunk * (cacheMax + 1), data, 0, length);
    }

    public final boolean initPoint(int x, int y, int scale, int type) {
        if (current.isValid()) {
            return false;
        }
        current.setRequest(x, y, 0, 0, scale, type, 1);
        return true;
    }

    public final boolean initArea(int x1, int y1, int x2, int y2, int type) {
        if (current.isValid()) {
            return false;
        }
        current.setRequest(x1, y1, x2, y2, 0, type, 3);
        return true;
    }

    public final boolean moveTo(int x, int y) {
        if (!current.isValid()) {
            return false;
        }
        return showPoint(x, y, current.scale, current.type, 2);
    }

    public final boolean moveTo(int x, int y, int scale) {
        if (!current.isValid()) {
            return false;
        }
        return showPoint(x, y, scale, current.type, 2);
    }

    private boolean moveTo(CelestialPosition pos, int scale) {
        if (pos == null) {
            return false;
        }
        boolean alt = useAltCoordinates();
        return moveTo(pos.getX(alt), pos.getY(alt), scale);
    }

    public final boolean step(int x, int y, int stepsX, int stepsY) {
        if (!current.isValid()) {
            return false;
        }
        return showPoint(x + stepsX * mapDeltaX(DeviceInfo.canvasWidth / 4), y + stepsY * mapDeltaY(DeviceInfo.canvasHeight / 4), current.scale, current.type, 2);
    }

    public void setOverrideMode(MapElement layer, int mode) {
        ensureOverrideArray();
        int newMode = mode;
        if (mode > 2) {
            newMode = 2;
        }
        if (newMode == 2 && layer != null && overrideTiles != null) {
            if (overrideMode != 2) {
                for (int i = 0; i < overrideCount; i++) {
                    overrideTiles[i].visible = false;
                }
            }
            for (int i = 0; i < overrideCount; i++) {
                if (overrideTiles[i].matches(layer)) {
                    boolean visible;
                    switch (mode) {
                        case 3:
                            visible = true;
                            break;
                        case 4:
                            visible = false;
                            break;
                        default:
                            visible = !overrideTiles[i].visible;
                            break;
                    }
                    overrideTiles[i].visible = visible;
                    break;
                }
            }
        }
        overrideMode = newMode;
        cacheDirty = true;
        saveOverrides();
        applyOverrides();
    }

    public void setListener(ItemRenderer listener) {
        this.listener = listener;
    }

    public final void setPan(int x, int y) {
        if (localReport && (x != 0 || y != 0)) {
            MapElement area = reportArea;
            int fullWidth = shiftByScale(current.zoom, area.width);
            int fullHeight = shiftByScale(current.zoom, area.height);
            if (fullWidth <= DeviceInfo.mapWidth) {
                x = 0;
            } else {
                int left = current.scrollX + current.offsetX;
                int right = current.scrollX + current.offsetX + fullWidth - DeviceInfo.mapWidth + 1;
                int margin = 0 * DeviceInfo.mapWidth / 100;
                int minLeft = left - margin;
                int maxRight = right + margin;
                if (x > -minLeft) {
                    x = -minLeft;
                }
                if (x < -maxRight) {
                    x = -maxRight;
                }
            }
            if (fullHeight <= DeviceInfo.mapHeight) {
                y = 0;
            } else {
                int top = current.scrollY + current.offsetY;
                int bottom = current.scrollY + current.offsetY + fullHeight - DeviceInfo.mapHeight + 1;
                int margin = 0 * DeviceInfo.mapHeight / 100;
                int minTop = top - margin;
                int maxBottom = bottom + margin;
                if (y > -minTop) {
                    y = -minTop;
                }
                if (y < -maxBottom) {
                    y = -maxBottom;
                }
            }
        }
        panX = x;
        panY = y;
    }

    private void sortLayers() {
        MapElement[] layers = current.layers;
        int count = current.layerCount;
        if (sortedLayers == null || sortedLayers.length < count) {
            sortedLayers = new MapElement[count];
        }
        for (int i = 0; i < count; i++) {
            int level;
            if ((level = layers[i].level % 100 - 1) > 3) {
                level = 3;
            }
            if (level < 0) {
                level = 0;
            }
            if (DataStore.lineWidths[level] != 0) {
                layers[i].lineWidth = DataStore.lineWidths[level];
            } else {
                layers[i].lineWidth = layers[i].defaultLineWidth;
            }
            sortedLayers[i] = layers[i];
        }
        TextUtil.sort(sortedLayers, count, current);
    }

    private void startRender(MapElement element) {
        state = 3;
        if (renderTarget == null) {
            renderTarget = new MapElement();
        }
        element.copyTo(renderTarget);
        if (listener != null) {
            listener.onStateChanged(state);
        }
        TaskThread.create(this).start();
    }

    public final int toScreenX(CelestialPosition pos) {
        return toScreenX(pos.getX(useAltCoordinates()));
    }

    public final int toScreenX(int x) {
        return current.toScreenX(x) + panX;
    }

    public final int toScreenY(CelestialPosition pos) {
        return toScreenY(pos.getY(useAltCoordinates()));
    }

    public final int toScreenY(int y) {
        return current.toScreenY(y) + panY;
    }

    public final boolean changeType(int type, int x, int y) {
        if (!current.isValid()) {
            return false;
        }
        if (current.type == type) {
            return false;
        }
        boolean reset = false;
        int cx = getCenterX();
        int cy = getCenterY();
        int scale = current.scale;
        if (!DeviceInfo.vectorMaps) {
            int def = defaultScale(type);
            if (scale != def) {
                scale = def;
                cx = x;
                cy = y;
                reset = true;
            }
        }
        // type 8 uses the other coordinate system
        if (current.type == 8 && type != 8) {
            converter.convertAlt(cx, cy);
            cx = converter.getX();
            cy = converter.getY();
        } else if (current.type != 8 && type == 8) {
            converter.convert(cx, cy);
            cx = converter.getAltX();
            cy = converter.getAltY();
        }
        showPoint(cx, cy, scale, type, 2);
        return reset;
    }

    private void applyOverrides() {
        if (showLayers && current.detailed) {
            addOverride();
            MapElement[] layers = current.layers;
            int count = current.layerCount;
            for (int i = 0; i < count; i++) {
                if (layers[i] != null && layers[i].vector != null) {
                    boolean visible;
                    if (overrideMode != 1 && overrideTiles != null) {
                        if (overrideMode != 0) {
                            visible = false;
                            for (int k = 0; k < overrideCount; k++) {
                                if (overrideTiles[k].matches(layers[i])) {
                                    visible = overrideTiles[k].visible;
                                }
                            }
                        } else {
                            visible = false;
                        }
                    } else {
                        visible = true;
                    }
                    layers[i].visible = visible;
                }
            }
        }
    }

    private void computeScaleRange() {
        int scale = reportArea.scale;
        reportMinScale = scale - 7;
        int mapWidth = DeviceInfo.mapWidth;
        int mapHeight = DeviceInfo.mapHeight;
        int width = reportArea.width;
        int height = reportArea.height;
        int max = scale;
        if (width / mapWidth > height / mapHeight) {
            for (int size = mapWidth; size < width; size *= 2) {
                max++;
            }
        } else {
            for (int size = mapHeight; size < height; size *= 2) {
                max++;
            }
        }
        reportMaxScale = max;
    }

    public int handleTile(int x, int y) {
        if (state != 0) {
            return 0;
        }
        if (!current.isValid()) {
            return 0;
        }
        if (localReport) {
            if (lastW == DeviceInfo.mapWidth || lastH == DeviceInfo.mapHeight) {
                return 0;
            }
            lastW = DeviceInfo.mapWidth;
            lastH = DeviceInfo.mapHeight;
            computeScaleRange();
        } else if (current.width >= DeviceInfo.mapWidth && current.height >= DeviceInfo.mapHeight) {
            int tempX = current.offsetX;
            int tempY = current.offsetY;
            if (x >= DeviceInfo.mapWidth) {
                current.offsetX -= x - DeviceInfo.mapWidth / 2;
            }
            if (y >= DeviceInfo.mapHeight) {
                current.offsetY -= y - DeviceInfo.mapHeight / 2;
            }
            if (current.offsetX < DeviceInfo.mapWidth - current.width) {
                current.offsetX = DeviceInfo.mapWidth - current.width;
            }
            if (current.offsetY < DeviceInfo.mapHeight - current.height) {
                current.offsetY = DeviceInfo.mapHeight - current.height;
            }
            if (tempX == current.offsetX && tempY == current.offsetY) {
                return 0;
            }
            return 1;
        }
        refresh();
        return 2;
    }

    public final void onConnectionDone(Connection finished, int status) {
        connection = null;
        handleResult(status, finished.getMessage());
    }

    public final int onConnectionData(Connection response) {
        return parseResponse(response);
    }

    public final boolean onProgress(Connection source, int received, int total) {
        if (total > 0 && received >= total) {
            state = 3;
        }
        if (listener != null) {
            listener.onProgress(state, received, total);
        }
        return true;
    }

    public final boolean zoomTo(int scale, int x, int y) {
        if (!current.isValid()) {
            return false;
        }
        return showPoint(x, y, scale, current.type, 2);
    }

    public final boolean zoomToRect(int left, int top, int right, int bottom) {
        if (!current.isValid()) {
            return false;
        }
        int x1 = screenToMapX(left);
        int y1 = screenToMapY(top);
        int x2 = screenToMapX(right);
        int y2 = screenToMapY(bottom);
        if (x1 > x2) {
            int swap = x1;
            x1 = x2;
            x2 = swap;
        }
        if (y1 > y2) {
            int swap = y1;
            y1 = y2;
            y2 = swap;
        }
        return showArea(x1, y1, x2, y2, current.scale, current.type, 1);
    }
}
