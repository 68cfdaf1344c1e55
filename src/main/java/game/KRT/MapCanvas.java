/*
 * Keeps one map view and fills it with map regions that are either downloaded from a server or cut
 * from a loaded DamageReport, then renders, caches and pans them. A request runs through
 * requestMap, which tries loadFromCache, showReportArea or startDownload. A download comes back
 * through onConnectionData (parseResponse) and onConnectionDone (handleResult), while vector
 * renders run on a TaskThread through startRender and run. Every path ends in applyResult, which
 * copies the result into current, and finishRequest, which caches it, records it in the
 * back/forward ring and saves the view. The state field blocks new requests until it returns to 0,
 * and layer visibility comes from an override table that is saved in the record store.
 */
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
    /**
     * Indexed by DataStore.backgroundIndex in getBackgroundColor, so that index must stay within
     * 0..3.
     */
    public static int[] backgroundColors;
    /**
     * Report views are laid out this many times the map area on each axis, so panning can stay
     * inside one render before a new one is needed.
     */
    private static int oversample;
    private static int maxScaleImage;
    private static int maxScaleVector;
    private static int maxScaleDefault;
    private static int minScaleImage;
    private static int minScaleVector;
    /**
     * Lowest scale for types 5 and 8 when the detailed profile is active; the constructor lowers
     * it to -7 on vector-map devices.
     */
    private static int minScaleVectorDetail = -4;
    private static int minScaleDefault;
    /**
     * Set by renderElement to whether it drew into the off-screen cache canvas, and cleared by
     * refreshBuffer or by a failed render.
     */
    public boolean drawingCached;
    /**
     * 0 means idle; startDownload and beginLoad set 1, parseResponse sets 2 after the headers, and
     * startRender or onProgress set 3 for the render phase.
     */
    public int state = 0;
    private long cacheSerial;
    /**
     * Number of used slots in cacheElements, at most cacheMax.
     */
    private int cacheCount;
    /**
     * Cached regions; the slot index is also the record-store slot for a region's streamed chunks.
     */
    private Region[] cacheElements;
    /**
     * Slot of the region most recently stored or shown; showNext and showPrevious step from it.
     */
    private int cacheIndex;
    /**
     * Also used as the record-store slot for a download in progress, one past the last cache slot.
     */
    private static int cacheMax;
    /**
     * Counter that is copied into each cache entry's timeStamp, so a smaller stamp means the entry
     * was used longer ago.
     */
    private long cacheAge;
    private CelestialPosition converter;
    private int reportMaxScale;
    private int reportMinScale;
    private DamageReport report;
    /**
     * The report layer that is shown at the moment; showReportArea switches it when a different
     * regionType is requested.
     */
    private Region reportArea;
    private Region current;
    private byte[] fileChunkBuffer;
    /**
     * Private copy of the region to render, so the caller's Region can change while run works on
     * another thread.
     */
    private Region renderTarget;
    /**
     * Set by setReport so that the next reload rebuilds the view for the new report, and cleared
     * by requestMap.
     */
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
    /**
     * True when the report is laid out on the device from its own layers, not requested from the
     * server; it comes from DataStore.localReports.
     */
    private boolean localReport;
    private static MapCanvas instance;
    /**
     * Map area size at the last local-report layout; handleTile only recomputes the scale range
     * when this size changes.
     */
    private int lastH;
    private int lastW;
    /**
     * bufferImage and the fields after it hold the pre-drawn layer image and the settings it was
     * drawn with; paintBufferedLayers compares them to decide on a redraw.
     */
    private Image bufferImage;
    private boolean bufferFill;
    private boolean cacheDirty;
    private int bufferFocus;
    private int bufferStyle;
    private Region bufferElement;
    private Image drawnImage;
    /**
     * Checked once: 0 means not yet tested, -1 means too little free memory for the layer buffer,
     * and 1 means the buffer may be used.
     */
    private int memoryOk;
    /**
     * The children of current in drawing order, rebuilt by sortLayers whenever current changes.
     */
    private Region[] sortedLayers;
    public boolean showLayers = true;
    /**
     * Per-layer visibility entries, created lazily with 64 slots by ensureOverrideArray and saved
     * through saveOverrides.
     */
    public Region[] overrideTiles;
    /**
     * 0 hides every layer, 1 shows every layer, and 2 uses the per-layer visibility in
     * overrideTiles.
     */
    public int overrideMode = 1;
    public int overrideCount;
    /**
     * Index of the focused layer in sortedLayers, or -1 when every layer is drawn the same.
     */
    public int selectedLayer;
    public boolean vectorEnabled;
    /**
     * Direction of the line hit nearest by the last hitTest; computeLabelPoint uses it to place a
     * label at a right angle to it.
     */
    public int hitDirX;
    public int hitDirY;
    public int hitCount;
    public CelestialPosition hitPoint = new CelestialPosition();
    private ItemRenderer listener;
    private boolean hasReport;
    /**
     * Map size of the request in progress, applied to each parsed element by prepareElement.
     */
    private int requestHeight;
    private int requestWidth;
    /**
     * Reused between responses and grown only when a response holds more elements than it can
     * take.
     */
    private Region[] pendingElements;
    private int pendingCount;
    /**
     * The last region sent to the server, kept for retryRequest, getRequestScale and
     * prepareElement.
     */
    private Region requestElement;
    private Connection connection;
    private Region savedElement;
    /**
     * Screen offset applied on top of the region's grid position by every conversion and paint
     * method.
     */
    private int panX;
    private int panY;
    /**
     * When true, layers are drawn into the cache image at render time and paintLayers draws
     * nothing itself.
     */
    private boolean useBuffer;
    private ShapePainter cacheCanvas;
    private int cacheHeight;
    private Image cacheImage;
    private int cacheWidth;
    /**
     * Created only when chunks are stored; it is reused for each streamed download and reads its
     * bytes from the record store.
     */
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

    /**
     * Sets up the view for the device size and the saved view. It adjusts static scale limits, so
     * it relies on being built once through getInstance.
     */
    public MapCanvas() {
        selectedLayer = -1;
        current = new Region();
        converter = new CelestialPosition();
        savedElement = new Region();
        useBuffer = true;
        current.mapWidth = DeviceInfo.mapAreaWidth;
        current.mapHeight = DeviceInfo.mapAreaHeight;
        // A map area of at most 220 pixels high gets default scale 1 for type 5, not 2.
        if (DeviceInfo.mapAreaHeight <= 220) {
            scaleType5 = 1;
        }
        // On map areas up to 128 pixels wide, every plain and detailed default scale goes up by
        // one, so a default of -2 becomes -1.
        if (DeviceInfo.mapAreaWidth <= 128) {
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
        // The 1024-byte buffer matches the chunk size that storeInCache uses to count chunks.
        if (DeviceInfo.storeChunks) {
            streamedMap = new VectorMap();
            fileChunkBuffer = new byte[1024];
        }
        vectorEnabled = DeviceInfo.vectorMaps;
        // loadState fills current, so current must exist before this call; the cache and history
        // are empty at start.
        loadState();
        initCache();
        initHistory();
        instance = this;
    }

    /**
     * Drops the parsed elements and goes idle without touching current, then reports the request
     * to the listener as cancelled.
     */
    public final void clearRequest() {
        clearPending();
        state = 0;
        if (listener != null) {
            listener.onRequestDone(true);
        }
    }

    /**
     * Makes sure every child layer of current that has vector data has an entry in overrideTiles.
     * A new layer is added visible, an entry with a null ownerName is replaced by a fresh copy
     * that keeps its visibility, and an entry with an ownerName is left unchanged. Once all 64
     * slots are used, no entry is added or replaced.
     */
    private void addOverride() {
        ensureOverrideArray();
        Region[] layers = current.children;
        int count = current.childCount;
        for (int i = 0; i < count; i++) {
            if (layers[i] != null && layers[i].data != null) {
                int k;
                // Linear search; afterwards k is either the matching entry or overrideCount when
                // there is none.
                for (k = 0; k < overrideCount && !overrideTiles[k].matchesKey(layers[i]); k++) {
                }
                if (overrideCount < overrideTiles.length) {
                    boolean visible;
                    if (k >= overrideCount) {
                        overrideTiles[k] = layers[i].copy();
                        overrideCount++;
                        visible = true;
                    } else {
                        if (overrideTiles[k].ownerName != null) {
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

    /**
     * Adds current to the back/forward ring, unless it equals the entry being revisited or the
     * newest entry. Example: after views A, B, C (tail 3) and one goBack, head is 2 and B is
     * shown. A new view D then drops C, writes D at index 2, and ends with tail and head at 3 and
     * count at 3.
     */
    private void pushHistory() {
        // goBack and goForward set seqQi before the request, so the view they load is not recorded
        // again when finishRequest calls this.
        if (seqQi >= 0 && seqQ[seqQi] == current.left && seqR[seqQi] == current.bottom
                && seqS[seqQi] == current.regionType && seqT[seqQi] == current.scale) {
            return;
        }
        if (seqCount > 0) {
            int prevIdx = seqTail - 1;
            if (prevIdx < 0) {
                prevIdx = seqSize - 1;
            }
            if (seqQ[prevIdx] == current.left && seqR[prevIdx] == current.bottom
                    && seqS[prevIdx] == current.regionType && seqT[prevIdx] == current.scale) {
                return;
            }
        }
        // The user went back, so the forward entries between head and tail are dropped before the
        // new entry is written at head.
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
        seqQ[seqTail] = current.left;
        seqR[seqTail] = current.bottom;
        seqS[seqTail] = current.regionType;
        seqT[seqTail] = current.scale;
        seqCount++;
        if (++seqTail >= seqSize) {
            seqTail = 0;
        }
        // head and tail match again, so goForward has nothing to show until goBack is used.
        seqHead = seqTail;
        seqQi = -1;
    }

    /**
     * Copies a region into the cache, reusing the slot of a complete entry for the same node if
     * there is one, then a free slot, and otherwise the least recently used slot. Local report
     * views are never cached, because they are built from the report itself.
     */
    private void storeInCache(Region element) {
        if (localReport) {
            return;
        }
        int i;
        // The loop stops at the first complete entry for the same node, or at cacheCount when
        // there is none.
        for (i = 0; i < cacheCount && (!cacheElements[i].isComplete() || !cacheElements[i].isSameNodeAs(element)); i++) {
        }
        // Memory is freed before copying so the incoming region has room; slot i keeps its data.
        freeCache(i, false);
        if (i >= cacheCount) {
            // When the cache is full, the oldest timeStamp loses, but an entry whose image was
            // dropped (state 95) is taken as soon as it is reached, and a later older entry can
            // still replace it.
            if (cacheCount >= cacheMax) {
                int oldest = 0;
                long oldestUse = cacheElements[0].timeStamp;
                for (int k = 1; k < cacheCount; k++) {
                    if (cacheElements[k].timeStamp < oldestUse || cacheElements[k].state == 95) {
                        oldest = k;
                        oldestUse = cacheElements[k].timeStamp;
                    }
                }
                i = oldest;
            } else {
                i = cacheCount++;
                cacheElements[i] = new Region();
            }
            // A new key marks the slot as holding a different region from before.
            cacheElements[i].key = ++cacheSerial;
        }
        element.copyTo(cacheElements[i]);
        if (DeviceInfo.storeChunks && cacheElements[i].data != null && element.sourceIndex != 0) {
            // move the streamed chunks from the download slot to the cache slot
            int chunks = (cacheElements[i].iconIndex + 1024 - 1) / 1024;
            // Example: iconIndex 2500 gives (2500 + 1023) / 1024 = 3 chunks, copied from the
            // download slot to slot i.
            for (int k = 0; k < chunks; k++) {
                byte[] data;
                if ((data = readChunk(element.sourceIndex, k)) != null) {
                    writeChunk(i, k, data, data.length);
                }
            }
            // Zeroing sourceIndex keeps the same chunks from being copied again when this element
            // is cached a second time.
            element.sourceIndex = 0;
        }
        // The fresh stamp makes this entry the most recently used one for the eviction above.
        cacheElements[i].timeStamp = ++cacheAge;
        cacheIndex = i;
    }

    /**
     * Overlays count as visible in mode 1, or in mode 2 when at least one override entry exists.
     */
    public final boolean isOverlayVisible() {
        if (overrideMode != 1 && (overrideMode != 2 || overrideCount <= 0)) {
            return false;
        }
        return true;
    }

    /**
     * Appends the report id and, when present, the bounds of report layers 0 and 1 as URL
     * parameters; with no report only "mld=" is written.
     */
    public final void appendReportParams(StringBuffer buffer) {
        buffer.append("mld=");
        if (report != null) {
            buffer.append(Connection.urlEncode(report.pathSpec));
        }
        if (report != null) {
            Region rdArea;
            if ((rdArea = report.layers[0]) != null) {
                buffer.append("&rdx1=");
                buffer.append(rdArea.left);
                buffer.append("&rdy1=");
                buffer.append(rdArea.top);
                buffer.append("&rdx2=");
                buffer.append(rdArea.right);
                buffer.append("&rdy2=");
                buffer.append(rdArea.bottom);
            }
            Region wgsArea;
            if ((wgsArea = report.layers[1]) != null) {
                buffer.append("&wgsx1=");
                buffer.append(wgsArea.left);
                buffer.append("&wgsy1=");
                buffer.append(wgsArea.top);
                buffer.append("&wgsx2=");
                buffer.append(wgsArea.right);
                buffer.append("&wgsy2=");
                buffer.append(wgsArea.bottom);
            }
        }
    }

    public final boolean isBusy() {
        return state != 0;
    }

    public final boolean isVectorMode() {
        return vectorEnabled && !hasReport;
    }

    /**
     * Closes any open connection first, so a late reply cannot call back, then ends the request as
     * cancelled, which skips caching and history.
     */
    public final synchronized void cancelRequest() {
        if (state != 0) {
            if (connection != null) {
                connection.close();
                connection = null;
            }
            finishRequest(true);
        }
    }

    /**
     * Acts only when memory is low, when forced, or on vector-map devices. It drops the layer
     * buffer and releases vector data of every entry except keep and the one shared with current.
     * If memory is still low, it drops cached images one at a time, marking each state 95, and
     * stops as soon as memory is sufficient again.
     */
    private void freeCache(int keep, boolean force) {
        if (isMemoryLow() || force || DeviceInfo.vectorMaps) {
            bufferImage = null;
            for (int i = 0; i < cacheCount; i++) {
                if (cacheElements[i].data != null && i != keep && cacheElements[i].data != current.data) {
                    cacheElements[i].data.release();
                }
            }
            if (isMemoryLow()) {
                for (int i = 0; i < cacheCount; i++) {
                    if (cacheElements[i].image != null && i != keep && cacheElements[i].image != current.image) {
                        cacheElements[i].image = null;
                        cacheElements[i].state = 95;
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
        if (current.data != null) {
            VectorMap.resetSelection();
        }
        hitCount = 0;
    }

    /**
     * Fits a parsed element to the requested map size. For a request not made by left/bottom
     * (coordType not 0), it takes the request's center and corners, so the result matches what was
     * asked for. An incomplete element gets state 96.
     */
    private void prepareElement(Region element) {
        element.mapWidth = requestWidth;
        element.mapHeight = requestHeight;
        element.updateLayout();
        if (requestElement != null) {
            if (requestElement.coordType != 0) {
                element.centerX = requestElement.centerX;
                element.centerY = requestElement.centerY;
                element.x1 = requestElement.x1;
                element.y1 = requestElement.y1;
                element.x2 = requestElement.x2;
                element.y2 = requestElement.y2;
            }
            element.enabled = requestElement.enabled;
        }
        if (element.isComplete()) {
            element.state = 0;
        } else {
            element.state = 96;
        }
    }

    public final void beginLoad() {
        state = 1;
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    public final void copyCurrentTo(Region target) {
        current.copyTo(target);
    }

    /**
     * Renders an element's vector data and returns the new state: 0 on success, 97 when rendering
     * failed even after freeing memory. An element in any other state is returned unchanged.
     */
    private int renderElement(Region element) {
        ShapePainter canvas = null;
        if (element.state != 97 && element.state != 0) {
            return element.state;
        }
        drawingCached = useBuffer;
        if (useBuffer) {
            // Vector data of all cached regions is released before the cache canvas is
            // (re)allocated, to make room for the image.
            releaseVectors();
            if ((canvas = getCacheCanvas(element.mapWidth, element.mapHeight)) == null) {
                freeCache(-1, true);
                canvas = getCacheCanvas(element.mapWidth, element.mapHeight);
            }
        }
        boolean show = showLayers;
        // The grid is drawn at the element's zoomPercent only when the grid option is on;
        // otherwise 0 is passed.
        int grid = DataStore.showGrid ? element.zoomPercent : 0;
        // A failed render is retried once after forcing the cache to free everything.
        if (!element.data.render(canvas, element.mapWidth, element.mapHeight, element.scale, element.gridCol, element.gridRow, element.fullCount, grid, show)) {
            freeCache(-1, true);
            if (!element.data.render(canvas, element.mapWidth, element.mapHeight, element.scale, element.gridCol, element.gridRow, element.fullCount, grid, show)) {
                drawingCached = false;
                element.state = 97;
                return 97;
            }
        }
        element.state = 0;
        return 0;
    }

    public final boolean hasDetail() {
        return current.enabled;
    }

    /**
     * Draws current at its grid position plus pan and returns whether anything but the blank fill
     * was drawn. A region in error state (not 0) leaves the screen filled with the blank fill.
     */
    public final boolean paintMap(ShapePainter g) {
        boolean painted = false;
        int x = current.gridX + panX;
        int y = current.gridY + panY;
        // When the image is offset, the uncovered screen edges are filled first.
        if (x != 0 || y != 0) {
            g.setColor(10526880);
            g.fillRect(0, 0, DeviceInfo.canvasWidth, DeviceInfo.canvasHeight);
        }
        if (current.state == 0) {
            if (current.regionType == 9) {
                g.setColor(10526880);
                g.fillRect(0, 0, DeviceInfo.canvasWidth, DeviceInfo.canvasHeight);
                painted = true;
            }
            if (current.image != null) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner goes
                // at x, y.
                g.drawImage(current.image, x, y, 20);
                painted = true;
            }
            if (current.data != null) {
                current.data.paint(g, x, y, current.gridCol, current.gridRow, current.fullCount, showLayers);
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

    /**
     * Draws the vector layers over the map on screens that did not bake them in at render time.
     * The default painter first tries the cached layer image, then falls back to drawing the lines
     * directly.
     */
    public final void paintLayers(ShapePainter g, int layer) {
        int x = current.gridX + panX;
        int y = current.gridY + panY;
        if (showLayers && current.enabled) {
            // With useBuffer, refreshBuffer has already drawn the layers into the cache image that
            // paintMap shows.
            if (useBuffer) {
                return;
            }
            if (!g.isDefault() || !paintBufferedLayers(g, x, y)) {
                drawLayers(g, x, y, layer);
            }
        }
    }

    /**
     * Draws all layers once into an off-screen image and reuses it while the view and layer
     * settings are unchanged. It returns false when memory was short at the first check, when
     * there are no layers, or on any failure, so the caller draws the lines directly.
     */
    private boolean paintBufferedLayers(ShapePainter g, int x, int y) {
        if (memoryOk == 0) {
            // Below 2 MiB of free memory at the first call, the buffer stays disabled for the life
            // of this object.
            memoryOk = Runtime.getRuntime().freeMemory() < 2097152L ? -1 : 1;
        }
        if (memoryOk < 0) {
            return false;
        }
        Region[] layers = sortedLayers;
        if (current.childCount <= 0) {
            return false;
        }
        try {
            if (bufferElement == null) {
                bufferElement = new Region();
            }
            // The image is redrawn when updateLayers or setOverrideMode marked it dirty, when the
            // region moved off the buffered grid, or when line width, fill or focused layer
            // changed.
            boolean valid = !cacheDirty;
            if (!bufferElement.isNearInGrid(current)) {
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
                int width = layers[0].mapWidth;
                int height = layers[0].mapHeight;
                // The drawing image is reused when its size matches the first layer and is
                // otherwise reallocated after a garbage collection.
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
                // The layers are drawn on a white-filled image, and the image passed to the screen
                // is the one replaceColor returns.
                bufferImage = ShapePainter.replaceColor(image, -1, 0, true, null);
            }
            // A null result is handled like any other failure by the catch below.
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

    /**
     * Draws the line layers at x, y plus the grid offset. With only 0, it walks sortedLayers;
     * otherwise it walks the unsorted children, and on a non-default painter it draws just the
     * only-th visible layer (counted from 1).
     */
    private void drawLayers(ShapePainter g, int x, int y, int only) {
        Region style = new Region();
        Region[] layers = sortedLayers;
        int count = current.childCount;
        if (only != 0) {
            layers = current.children;
        }
        boolean cached = g.isDefault();
        int visible = 0;
        for (int i = 0; i < count; i++) {
            if (layers[i] != null && layers[i].data != null && layers[i].visible) {
                visible++;
                // On the default painter, with a focused layer only that layer and layers whose
                // priority % 100 is at most 1 are drawn. Other painters ignore the focus and, when
                // only > 0, take just the matching visible layer.
                if ((selectedLayer < 0 || selectedLayer == i || layers[i].priority % 100 <= 1 || !cached) && (cached || only <= 0 || only == visible)) {
                    resolveStyle(layers[i], style);
                    layers[i].data.drawLines(g, style.displayValue, style.altValue, style.weight, style.rank, x + current.gridCol, y + current.gridRow, layers[i].mapWidth, layers[i].mapHeight, layers[i].scale, layers[i].fullCount);
                }
            }
        }
    }

    /**
     * Draws a legend sample for one layer with the same style rules as the map lines, and returns
     * the colour used.
     */
    public final int drawLegend(ShapePainter g, Region layer, int x, int y, int anchor) {
        Region style = new Region();
        resolveStyle(layer, style);
        VectorMap.drawLegend(g, style.displayValue, style.weight, x, y, anchor);
        return style.displayValue;
    }

    /**
     * For a local report, draws a small overview of width by height at x, y. It frames whichever
     * is larger, the report area or the current view, and draws the other as an inner box. The
     * anchor bits follow Graphics BOTTOM (0x20) and RIGHT (8).
     */
    public final void drawOverview(ShapePainter g, int x, int y, int width, int height, int anchor) {
        if (!localReport) {
            return;
        }
        int areaX = reportArea.left;
        int areaY = reportArea.bottom;
        int areaWidth = reportArea.width;
        int areaHeight = reportArea.height;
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
                // Adding half the divisor rounds to the nearest pixel. Example: area 500 wide,
                // view 1000, frame w 60 gives (30000 + 500) / 1000 = 30.
                int boxWidth = (areaWidth * w + viewWidth / 2) / viewWidth;
                int boxHeight = (areaHeight * h + viewHeight / 2) / viewHeight;
                int boxX = ((areaX - left) * w + viewWidth / 2) / viewWidth;
                int boxY = ((top - areaY) * h + viewHeight / 2) / viewHeight;
                // Bottom or right anchoring moves the origin by the frame size so that frame edge
                // lands on y or x.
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
            report.draw(g);
        }
    }

    /**
     * Draws the grid only when the grid option is on, filling from the image origin to the
     * bottom-right screen edge.
     */
    private void paintGrid(ShapePainter g) {
        if (!DataStore.showGrid) {
            return;
        }
        int x = current.gridX + panX;
        int y = current.gridY + panY;
        g.drawGrid(current.zoomPercent, x, y, DeviceInfo.canvasWidth - x, DeviceInfo.canvasHeight - y, getBackgroundColor());
    }

    /**
     * Bakes the current layers into the cache image after a new view is applied, so paintMap shows
     * them without paintLayers.
     */
    private void refreshBuffer() {
        if (useBuffer && cacheCanvas != null) {
            drawLayers(cacheCanvas, 0, 0, 0);
        }
        drawingCached = false;
    }

    /**
     * Returns the nearest cache slot before (negative direction) or after cacheIndex whose image
     * was not dropped, or -1 when there is none.
     */
    private int neighbourIndex(int direction) {
        if (cacheCount == 0) {
            return -1;
        }
        int index;
        if (direction < 0) {
            for (index = cacheIndex - 1; index >= 0 && cacheElements[index].state == 95; index--) {
            }
        } else {
            for (index = cacheIndex + 1; index < cacheCount && cacheElements[index].state == 95; index++) {
            }
        }
        if (index >= 0 && index < cacheCount) {
            return index;
        }
        return -1;
    }

    /**
     * Finishes a download once the connection ends. Status 10002 is ignored and leaves the request
     * open. A successful response without a complete first element, or whose first element is
     * itself a layer (type 7), becomes 96. On success the base region is cached and its later
     * layer elements are attached to it. Any vector data is rendered here on the calling thread,
     * not through startRender.
     */
    public final synchronized boolean handleResult(int status, String message) {
        if (status == 10002) {
            return false;
        }
        if (status == 0) {
            // The first element is the map itself; the elements after it are layers or further
            // regions.
            if (pendingCount > 0) {
                prepareElement(pendingElements[0]);
                if (!pendingElements[0].isComplete()) {
                    status = 96;
                }
                if (pendingElements[0].regionType == 7) {
                    status = 96;
                }
            } else {
                status = 96;
            }
        }
        if (status == 0) {
            Region base = pendingElements[0];
            storeInCache(base);
            // Children are rebuilt from this response, so layers of an earlier use of this Region
            // do not remain.
            base.clearChildren();
            for (int i = 1; i < pendingCount; i++) {
                prepareElement(pendingElements[i]);
                if (pendingElements[i].isComplete()) {
                    if (!pendingElements[i].customColor) {
                        // Layers without their own colour take the palette in order: the first
                        // layer (i = 1) gets colour 0.
                        pendingElements[i].displayValue = pendingElements[i].altDisplayValue = layerColor(i - 1);
                    }
                    // Type 7 elements become layers of the base region; other complete elements
                    // are cached as regions of their own.
                    if (pendingElements[i].regionType == 7) {
                        base.addChild(pendingElements[i]);
                    } else {
                        storeInCache(pendingElements[i]);
                    }
                }
            }
            if (pendingElements[0].data != null) {
                status = renderElement(pendingElements[0]);
            }
        }
        // On failure pendingElements can be null, which is allowed because applyResult only uses
        // the element on success.
        applyResult(pendingElements != null ? pendingElements[0] : null, status, message);
        clearPending();
        finishRequest(false);
        return status == 0;
    }

    /**
     * Goes idle and, unless cancelled, caches the new view, records it in history and saves it.
     * The listener is told after these steps, whether the request succeeded or not.
     */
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

    /**
     * Frees the vector data of every cache entry, current's included; render paths call this
     * before allocating the cache image.
     */
    private void releaseVectors() {
        for (int i = 0; i < cacheCount; i++) {
            if (cacheElements[i].data != null) {
                cacheElements[i].data.release();
            }
        }
    }

    private int mapDeltaY(int dy) {
        return current.scaleHeight(dy);
    }

    /**
     * Converts a screen point to map coordinates and wraps them in a position, creating one when
     * pos is null.
     */
    public final CelestialPosition screenToPosition(int x, int y, CelestialPosition pos) {
        return makePosition(screenToMapX(x), screenToMapY(y), pos);
    }

    private int mapDeltaX(int dx) {
        return current.scaleWidth(dx);
    }

    private void setPositionX(int x, CelestialPosition pos) {
        pos.setXAt(useAltCoordinates(), screenToMapX(x));
    }

    public final int screenToMapX(int x) {
        return current.toScreenX(x - panX);
    }

    private void setPositionY(int y, CelestialPosition pos) {
        pos.setYAt(useAltCoordinates(), screenToMapY(y));
    }

    public final int screenToMapY(int y) {
        return current.toScreenY(y - panY);
    }

    /**
     * Uses instance, not a parameter, to decide whether x, y are longitude/latitude or an offset
     * pair.
     */
    private static CelestialPosition makePosition(int x, int y, CelestialPosition pos) {
        if (pos == null) {
            pos = new CelestialPosition();
        }
        if (instance.useAltCoordinates()) {
            pos.setLonLat(x, y);
        } else {
            pos.setOffsetPair(x, y);
        }
        return pos;
    }

    /**
     * Six colours in a cycle, so index 7 gets the same colour as index 1.
     */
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

    /**
     * Returns the preferred scale for a region type. The detailed set applies when the pipe map
     * option is on and layers are shown, type 8 shares type 5's values, and other types keep the
     * current scale.
     */
    private int defaultScale(int type) {
        if (DataStore.showPipeMap && showLayers) {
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
        return defaultScale(current.regionType);
    }

    public final Region getCurrent() {
        return current;
    }

    /**
     * Chunk records interleave by slot: record = slot + chunk * (cacheMax + 1), so with 12 slots,
     * chunk 2 of slot 3 is record 29, and slot 12 holds downloads.
     */
    public static byte[] readChunk(int slot, int chunk) {
        return DataStore.readRecordQuiet(14, slot + chunk * (cacheMax + 1));
    }

    public final int getCenterMapX() {
        return screenToMapX(DeviceInfo.canvasWidth / 2);
    }

    public final int getCenterMapY() {
        return screenToMapY(DeviceInfo.canvasHeight / 2);
    }

    public final String getMessage() {
        return current.text;
    }

    /**
     * While a request is in progress this is the scale being fetched, so the UI can show the
     * target scale before it arrives.
     */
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

    /**
     * Builds the drawing style for a layer. A forced line width replaces width and colour and
     * disables rank. Otherwise rank is zeroed when fill is off, when a local report is shown on a
     * non-vector device, or at scale -1 and above. A negative width becomes 1.
     */
    private void resolveStyle(Region layer, Region style) {
        if (DataStore.forcedLineWidth != 0) {
            style.displayValue = layer.altDisplayValue;
            style.rank = 0;
            style.weight = DataStore.forcedLineWidth;
        } else {
            style.displayValue = layer.displayValue;
            style.altValue = layer.altValue;
            style.rank = layer.rank;
            style.weight = layer.weight;
            if (!DataStore.layerFill || localReport && !DeviceInfo.vectorMaps) {
                style.rank = 0;
            }
            if (current.scale >= -1) {
                style.rank = 0;
            }
        }
        if (style.weight < 0) {
            style.weight = 1;
        }
    }

    public final int getOverrideMode() {
        ensureOverrideArray();
        return overrideMode;
    }

    /**
     * Places a point at distance from the last hit point, at a right angle to the hit line, on the
     * side chosen by quadrant. The direction's angle has a quarter turn added, is brought into
     * 0..359, and is turned a half turn when it points to the wrong side.
     */
    public final void computeLabelPoint(int distance, int quadrant, CelestialPosition out) {
        FixedDecimal sx = FixedDecimal.fromLong(hitDirX);
        // The y direction is negated before atan2, because screen y grows downward.
        FixedDecimal sy = FixedDecimal.fromLong(-hitDirY);
        FixedDecimal ang = FixedDecimal.newZero();
        FixedDecimal scale = FixedDecimal.newZero();
        FixedDecimal length = FixedDecimal.fromLong(distance);
        ang.atan2(sy, sx);
        ang.add(FixedDecimal.HALF_PI);
        scale.set(ang);
        scale.multiply(FixedDecimal.ARC_UNIT);
        // The angle is scaled by ARC_UNIT and divided by 100, then wrapped to 0..359 by the two
        // loops below.
        int deg = (int) scale.toLong() / 100;
        while (deg >= 360) {
            deg -= 360;
        }
        while (deg < 0) {
            deg += 360;
        }
        boolean flip;
        // Quadrant 1 keeps angles 90..270, 2 keeps 0..90 and 270..359, 3 keeps 180..359 and 0, and
        // any other value keeps 0..180; angles outside the kept range flip.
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
        int bx = hitPoint.getXOffset();
        int by = hitPoint.getYOffset();
        out.setXOffset(bx + (int) sx.toLong());
        out.setYOffset(by + (int) sy.toLong());
    }

    public final int getLayerCount() {
        return current.childCount;
    }

    public final Region[] getLayers() {
        return current.children;
    }

    public final Region getLayer(int index) {
        return current.getChild(index);
    }

    /**
     * A local report limits scale by the range from computeScaleRange; otherwise the limit depends
     * on region type.
     */
    private int maxScale(int type) {
        if (localReport) {
            return reportMaxScale;
        }
        return maxScaleFor(type);
    }

    public final int getMaxScale() {
        return maxScale(current.regionType);
    }

    /**
     * Image types 4, 6 and 9 share one limit, vector types 5 and 8 another, and every other type
     * uses the default.
     */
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
            return report.pathSpec;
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
        return minScale(current.regionType);
    }

    /**
     * Vector types 5 and 8 may zoom further in when the detailed profile (pipe map and layers
     * shown) is active.
     */
    private int minScaleFor(int type) {
        switch (type) {
            case 4:
            case 6:
            case 9:
                return minScaleImage;
            case 5:
            case 8:
                if (DataStore.showPipeMap && showLayers) {
                    return minScaleVectorDetail;
                }
                return minScaleVector;
            default:
                return minScaleDefault;
        }
    }

    public final int measure(int value, boolean flag, CelestialPosition pos) {
        return current.measureAlong(value, flag, pos);
    }

    public static int getBackgroundColor() {
        return backgroundColors[DataStore.backgroundIndex];
    }

    /**
     * Left edge of the drawn map on screen: gridX, moved right by gridCol only when gridCol is
     * positive.
     */
    public final int getLeft() {
        int left = current.gridX;
        if (current.gridCol > 0) {
            left += current.gridCol;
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
        if (current.data != null) {
            return VectorMap.getSelectedPlace();
        }
        return null;
    }

    /**
     * Turns a scale request into a scale: 1000 keeps the current scale, 1001 uses the type's
     * default, 1002 takes the smaller of current and default, and any other value is taken as the
     * scale itself.
     */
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
        return current.state;
    }

    public final int getType() {
        return current.regionType;
    }

    public final int getPanX() {
        return panX;
    }

    /**
     * Keeps one cache image and recreates it only on a size change. It returns null when
     * allocation fails, so the caller can free memory and call again.
     */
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
        return current.isSelectable();
    }

    /**
     * False only when the view equals the startup default that loadState uses when nothing is
     * saved.
     */
    public final boolean isCustomLocation() {
        if (current.scale == -1 && current.regionType == 8 && current.centerX == 1972120 && current.centerY == 4828710) {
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

    /**
     * 32 entries; resetSeq only sets indexes, so its order relative to the array allocation does
     * not matter.
     */
    private void initHistory() {
        seqSize = 32;
        resetSeq();
        seqQ = new int[seqSize];
        seqR = new int[seqSize];
        seqS = new int[seqSize];
        seqT = new int[seqSize];
    }

    /**
     * Resets the cache; cacheMax is static, so this also fixes the record-slot layout used by
     * readChunk and writeChunk.
     */
    private void initCache() {
        cacheMax = 12;
        cacheCount = 0;
        cacheElements = new Region[cacheMax];
    }

    /**
     * Cancels any request and builds the query for the fixed overview map, scale -1 type 8, at the
     * current map size; requestElement is cleared so retryRequest does nothing afterwards.
     */
    public final String buildOverviewQuery() {
        StringBuffer buffer = new StringBuffer();
        cancelRequest();
        requestElement = null;
        requestWidth = current.mapWidth;
        requestHeight = current.mapHeight;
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

    /**
     * True when the current scale does not exceed the default scale for its type.
     */
    public final boolean isWithinMax() {
        return current.scale <= getDefaultScale();
    }

    public final boolean isSameArea(Region element) {
        return current.isNear(element);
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

    /**
     * In a local report, only types that are present among the report layers are available.
     * Otherwise types 0 and 4 need an unrestricted device, type 5 is never offered, and types 6
     * and 9 also need the pipe map option.
     */
    public final boolean isTypeAvailable(int type) {
        if (localReport) {
            for (int i = 0; i < report.layers.length; i++) {
                if (report.layers[i].regionType == type) {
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
                return !DeviceInfo.restricted && DataStore.showPipeMap;
            default:
                return true;
        }
    }

    /**
     * False only when both points lie beyond the same edge of the map area, so a segment crossing
     * the area counts as visible.
     */
    public static boolean intersectsScreen(int x1, int y1, int x2, int y2) {
        if (y1 >= DeviceInfo.mapAreaHeight && y2 >= DeviceInfo.mapAreaHeight || y1 < 0 && y2 < 0
                || x1 >= DeviceInfo.mapAreaWidth && x2 >= DeviceInfo.mapAreaWidth || x1 < 0 && x2 < 0) {
            return false;
        }
        return true;
    }

    public final boolean useAltCoordinates() {
        return current.isRegionNode();
    }

    /**
     * Callback from the prompt that startDownload shows for flag 4: tabNum 22 sends the prepared
     * connection, and any other answer abandons the request.
     */
    public final void onAction(TextField2 remark, int tabNum) {
        if (tabNum == 22) {
            connection.start();
            return;
        }
        clearRequest();
    }

    /**
     * Forces a garbage collection, then counts memory as low when free memory is under a tenth of
     * total or under three bytes per map pixel. Example: a 240 by 320 map area needs 230400 bytes
     * free.
     */
    private static boolean isMemoryLow() {
        CMidlet.collectGarbage();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        long needed = DeviceInfo.mapAreaWidth * DeviceInfo.mapAreaHeight * 3;
        if (freeMemory >= totalMemory / 10L && freeMemory >= needed) {
            return false;
        }
        return true;
    }

    /**
     * Pans by a screen distance converted to map units from the current left/bottom, keeping scale
     * and type.
     */
    public final boolean panBy(int dx, int dy) {
        if (!current.isSelectable()) {
            return false;
        }
        return showPoint(current.left + mapDeltaX(dx), current.bottom + mapDeltaY(dy), current.scale, current.regionType, 0);
    }

    /**
     * Returns false while busy. It first applies a pending report change, and otherwise reloads
     * only when the current view is not selectable, using a copy of current.
     */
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
        return requestMap(new Region(current), 0);
    }

    /**
     * Rebuilds the view after setReport. A local report opens on its active layer at scale -2
     * around its center, a server report moves to the report location at the default scale, and
     * without a report the current view is rendered again.
     */
    private boolean applyPendingReload() {
        if (!reloadPending) {
            return false;
        }
        if (hasReport) {
            if (localReport) {
                Region element = new Region(reportArea);
                element.coordType = 1;
                element.scale = -2;
                requestMap(element, 0);
            } else {
                moveTo(report.location, defaultScale(reportArea.regionType));
            }
        } else {
            if (!isValid()) {
                return false;
            }
            startRender(current);
        }
        return true;
    }

    /**
     * Loads the saved override table the first time it is needed.
     */
    private void ensureOverrideArray() {
        if (overrideTiles == null) {
            overrideTiles = new Region[64];
            loadOverrides();
        }
    }

    /**
     * Common entry point for every navigation call. It clamps the scale to the type's range, sizes
     * the region for the map area, and rejects it when off screen or while another request runs.
     * It then lays out a local report or tries the cache before downloading.
     */
    private synchronized boolean requestMap(Region element, int flags) {
        int min = minScale(element.regionType);
        int max = maxScale(element.regionType);
        if (element.scale < min) {
            element.scale = min;
        }
        if (element.scale > max) {
            element.scale = max;
        }
        element.mapWidth = DeviceInfo.mapAreaWidth;
        element.mapHeight = DeviceInfo.mapAreaHeight;
        element.enabled = DataStore.showPipeMap && showLayers;
        // A map area of 1 pixel or less means no usable layout yet, so nothing is requested.
        if (element.mapWidth > 1 && element.mapHeight > 1) {
            if (!element.isVisibleOnScreen()) {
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
        Region element = new Region(x1, y1, x2, y2, scale, type, mode, flags);
        element.level = current.level;
        element.kind = current.kind;
        return requestMap(element, flags);
    }

    public final boolean showPoint(int x, int y, int scale, int type, int flags) {
        return showArea(x, y, 0, 0, scale, type, flags);
    }

    /**
     * Looks for a complete cache entry for the same node. Unfinished vector data goes to a
     * background render; anything else is applied at once. Returns true when the cache handled the
     * request.
     */
    private boolean loadFromCache(Region element) {
        if (localReport) {
            return false;
        }
        for (int i = 0; i < cacheCount; i++) {
            if (cacheElements[i].isComplete() && cacheElements[i].isSameNodeAs(element)) {
                // With chunk storage, a cached region's vector bytes live in the record store and
                // are loaded back from its slot here.
                if (DeviceInfo.storeChunks && cacheElements[i].data != null) {
                    cacheElements[i].data.load(i, cacheElements[i].iconIndex);
                }
                if (cacheElements[i].data != null && !cacheElements[i].data.isFinal()) {
                    freeCache(i, false);
                    startRender(cacheElements[i]);
                } else {
                    applyResult(cacheElements[i], cacheElements[i].state, "");
                    finishRequest(false);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the map query from the request and opens a connection. It always returns true, and
     * the result arrives later through the ConnectionListener callbacks.
     */
    private boolean startDownload(Region request, int flags) {
        StringBuffer buffer = new StringBuffer();
        int x2 = 0;
        int y2 = 0;
        state = 1;
        if (listener != null) {
            listener.onStateChanged(state);
        }
        requestElement = request;
        requestWidth = request.mapWidth;
        requestHeight = request.mapHeight;
        int scale = request.scale;
        int x1;
        int y1;
        // coordType 1 sends the center, 3 sends both corners, and any other value sends
        // left/bottom.
        switch (request.coordType) {
            case 1:
                x1 = request.centerX;
                y1 = request.centerY;
                break;
            case 3:
                x1 = request.x1;
                y1 = request.y1;
                x2 = request.x2;
                y2 = request.y2;
                // A rectangle request asks for the type's smallest scale.
                scale = minScale(request.regionType);
                break;
            default:
                x1 = request.left;
                y1 = request.bottom;
                break;
        }
        int options = 0;
        if (DataStore.compactMode) {
            options |= 0x10000;
        }
        // Vector layer data is requested only for layer-enabled regions at scale 14 or below, when
        // vector mode is on or a report is loaded.
        if (request.enabled && request.scale <= 14 && (instance.vectorEnabled || hasReport)) {
            options |= 0x80000;
            if (DataStore.requestLabels) {
                options |= 0x20000;
            }
        }
        options |= 0x40000 | 0x200000 | 0x400000;
        String path = "/j2me/J2MEKaart.asp";
        buffer.append("t=");
        buffer.append(request.regionType);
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
        buffer.append(request.coordType);
        buffer.append("&cp=");
        buffer.append(Integer.toString(options, 16));
        if (hasReport) {
            buffer.append("&mld=");
            buffer.append(Connection.urlEncode(report.pathSpec));
        }
        connection = new Connection(path, buffer.toString(), true, this);
        // Flag 4 shows a text prompt first; onAction starts the connection once it is answered.
        if ((flags & 4) != 0) {
            TextField2.createFromString(StringManager.getText(62), null, 1025, this);
        } else {
            connection.start();
        }
        return true;
    }

    /**
     * Lays out a view of a local report without a download. It picks the report layer for the
     * type, sizes the render up to oversample times the map area, clamps the visible middle into
     * the report area, and works out the pixel offset into the full-scale render.
     */
    private boolean showReportArea(Region element) {
        // Switching to another report layer recomputes the scale range and clamps the element into
        // it; a type missing from the report falls back to layer 0.
        if (reportArea.regionType != element.regionType) {
            int i;
            for (i = 0; i < report.layers.length && report.layers[i].regionType != element.regionType; i++) {
            }
            if (i >= report.layers.length) {
                i = 0;
            }
            reportArea = report.layers[i];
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
        Region area = reportArea;
        // fullCount is the number of doublings from the report's own scale. Example: report scale
        // 0 and view scale -2 give 2, so a 200-pixel report renders 800 wide.
        element.fullCount = area.scale - element.scale;
        element.state = area.state;
        element.regionType = area.regionType;
        element.image = area.image;
        element.childCount = area.childCount;
        element.children = area.children;
        element.data = new VectorMap(area.data);
        int maxWidth = DeviceInfo.mapAreaWidth * oversample;
        int maxHeight = DeviceInfo.mapAreaHeight * oversample;
        long fullWidth = shiftByScale(element.fullCount, area.mapWidth);
        long width = fullWidth;
        long fullHeight = shiftByScale(element.fullCount, area.mapHeight);
        long height = fullHeight;
        // A render smaller than the map area is shown whole; otherwise only oversample times the
        // map area is rendered.
        boolean fitsWidth = fullWidth < DeviceInfo.mapAreaWidth;
        if (!fitsWidth) {
            width = maxWidth;
        }
        boolean fitsHeight = fullHeight < DeviceInfo.mapAreaHeight;
        if (!fitsHeight) {
            height = maxHeight;
        }
        element.mapWidth = (int) width;
        element.mapHeight = (int) height;
        long areaWidth = area.right - area.left;
        long areaHeight = area.bottom - area.top;
        // Map units covered by the rendered part. Example: width 720, full 800, area 1000 units
        // gives a span of 900.
        int spanX = (int) (width * areaWidth / fullWidth);
        int spanY = (int) (height * areaHeight / fullHeight);
        int centerX;
        int centerY;
        switch (element.coordType) {
            case 1:
                centerX = element.centerX;
                centerY = element.centerY;
                break;
            case 3:
                centerX = (element.x1 + element.x2) / 2;
                centerY = (element.y1 + element.y2) / 2;
                break;
            default:
                centerX = element.left + spanX / 2;
                centerY = element.bottom - spanY / 2;
                break;
        }
        element.left = centerX - spanX / 2;
        element.top = centerY - spanY / 2;
        element.right = element.left + spanX;
        element.bottom = element.top + spanY;
        // The inner third is what the screen shows; margins are the off-screen parts on each side.
        // With span 900: inner 300, margin 300, edge 300.
        int innerX = spanX / oversample;
        int innerY = spanY / oversample;
        int marginX = (spanX - innerX) / 2;
        int marginY = (spanY - innerY) / 2;
        int edgeX = 100 * spanX / (100 * oversample);
        int edgeY = 100 * spanY / (100 * oversample);
        // keep the visible part inside the report area
        if (element.left + marginX > area.right - edgeX) {
            element.left = area.right - edgeX - marginX;
            element.right = element.left + spanX;
        }
        if (element.right - marginX < area.left + edgeX) {
            element.right = area.left + edgeX + marginX;
            element.left = element.right - spanX;
        }
        if (element.top + marginY > area.bottom - edgeY) {
            element.top = area.bottom - edgeY - marginY;
            element.bottom = element.top + spanY;
        }
        if (element.bottom - marginY < area.top + edgeY) {
            element.bottom = area.top + edgeY + marginY;
            element.top = element.bottom - spanY;
        }
        long dx = element.left - area.left;
        long dy = element.bottom - area.bottom;
        // Pixel offset of the render inside the full-scale image, proportional to the distance
        // from the area's left and bottom.
        element.gridCol = -(int) (fullWidth * dx / areaWidth);
        element.gridRow = (int) (fullHeight * dy / areaHeight);
        // A render that fits is pinned to the area origin with no offset.
        if (fitsWidth) {
            element.left = area.left;
            element.right = area.left + spanX;
            element.gridCol = 0;
        }
        if (fitsHeight) {
            element.top = area.top;
            element.bottom = area.top + spanY;
            element.gridRow = 0;
        }
        // When the asked-for center lies outside the area and bit 8 of originCode is set, run
        // reports status 10027 and does not render.
        if ((centerX < area.left || centerX > area.right || centerY < area.top || centerY > area.bottom) && (element.originCode & 8) != 0) {
            element.state = 10027;
        }
        element.updateLayout();
        // Layers share the element's geometry so they line up with the map when drawn.
        for (int i = 0; i < area.childCount; i++) {
            Region layer = element.children[i];
            element.copyGeometryTo(layer);
            layer.updateLayout();
        }
        lastW = DeviceInfo.mapAreaWidth;
        lastH = DeviceInfo.mapAreaHeight;
        startRender(element);
        return true;
    }

    public final void showNext() {
        showNeighbour(1);
    }

    /**
     * Shows the entry at head and moves head forward; it returns false when at the newest entry.
     */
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

    /**
     * Moves the focus to the next visible layer whose priority % 100 is above 1, wrapping around,
     * or clears it when cycling is off. It returns true when the buffered layer image was drawn
     * with another focus and must be redrawn. Nothing changes when layers are baked into the cache
     * image.
     */
    public final boolean selectNextLayer() {
        if (useBuffer) {
            return false;
        }
        if (DataStore.layerCycling) {
            Region[] layers = sortedLayers;
            int count;
            if ((count = current.childCount) == 0) {
                return false;
            }
            int index = selectedLayer + 1;
            for (int n = 0; n < count; n++, index++) {
                if (index >= count) {
                    index = 0;
                }
                if (layers[index].visible && layers[index].priority % 100 > 1) {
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

    /**
     * Shows the entry before the one on screen and leaves head pointing past it; it returns false
     * when the entry on screen is the oldest one.
     */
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

    /**
     * Reads a map response: a header, one header block per element, then the element bodies. It
     * returns 0 on success, 10016 for malformed or short data, 10015 when out of memory, 10013
     * when a chunk cannot be stored, and 96 when a body cannot be decoded.
     */
    public final int parseResponse(Connection response) {
        clearPending();
        int lines;
        // The first number counts header lines; after a second number, the remaining lines are
        // skipped.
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
                pendingElements = new Region[pendingCount];
            }
            sizes = new int[pendingCount];
        } catch (OutOfMemoryError e) {
            clearPending();
            return 10015;
        }
        for (int i = 0; i < pendingCount; i++) {
            if (pendingElements[i] == null) {
                pendingElements[i] = new Region();
            }
            sizes[i] = readElementHeader(response, pendingElements[i]);
            if (sizes[i] < 0) {
                return 10016;
            }
        }
        // Four lines between the headers and the bodies are skipped unread.
        response.readLine();
        response.readLine();
        response.readLine();
        response.readLine();
        state = 2;
        if (listener != null) {
            listener.onProgress(state, 0, 0);
        }
        for (int i = 0; i < pendingCount; i++) {
            boolean isLayer = pendingElements[i].regionType == 7;
            int size = sizes[i];
            // The body size is kept in iconIndex, so storeInCache and loadFromCache can count the
            // chunks later.
            pendingElements[i].iconIndex = size;
            // Type 9 elements have no body.
            if (pendingElements[i].regionType != 9) {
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
                    // Types 4, 5, 6, 7 and 8 carry vector data; every other type is decoded as an
                    // image.
                    if (pendingElements[i].regionType != 4 && pendingElements[i].regionType != 6 && pendingElements[i].regionType != 7 && pendingElements[i].regionType != 8 && pendingElements[i].regionType != 5) {
                        pendingElements[i].image = Image.createImage(data, 0, data.length);
                    } else {
                        if (DeviceInfo.storeChunks && !isLayer) {
                            // The shared streamedMap reads back the chunks just written to the
                            // download slot; sourceIndex marks where storeInCache copies them
                            // from.
                            pendingElements[i].data = streamedMap;
                            streamedMap.load(cacheMax, size);
                            pendingElements[i].sourceIndex = cacheMax;
                        } else {
                            pendingElements[i].data = new VectorMap(data, size);
                        }
                        // Vector data that does not check out is dropped, leaving the element
                        // without data.
                        if (!pendingElements[i].data.isValid()) {
                            pendingElements[i].data = null;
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

    /**
     * Reads one element header into element and returns its body size, or -1 when the stream ends.
     * The icon name is the path's file name without extension, so "a/b/tile.png" gives "tile". The
     * optional style line also sets customColor when it contains a comma.
     */
    public static int readElementHeader(Connection response, Region element) {
        CsvReader reader = new CsvReader();
        // State -1 marks the element as not yet prepared until prepareElement sets it.
        element.state = -1;
        String path;
        if ((path = response.readLine()) == null) {
            return -1;
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (slash >= 0 && dot >= 0 && dot > slash) {
            element.iconName = path.substring(slash + 1, dot);
        }
        int size = response.readInt(0);
        element.scale = response.readInt(0);
        element.regionType = response.readInt(0);
        element.left = response.readInt(0);
        element.bottom = response.readInt(0);
        element.right = response.readInt(0);
        element.top = response.readInt(0);
        element.level = response.readInt(0);
        element.kind = response.readChar();
        element.ownerName = response.readLine();
        element.subtitle = response.readLine();
        element.title = element.ownerName;
        element.detail = element.subtitle;
        String style;
        if ((style = response.readLine()) != null) {
            reader.setText(style);
            element.selected = reader.readInt() != 0;
            element.displayValue = reader.readHex();
            element.altValue = reader.readHex();
            element.altDisplayValue = reader.readHex();
            element.sortKey = reader.readInt();
            element.rank = reader.readInt();
            element.priority = reader.readInt();
            element.customColor = style.indexOf(",") >= 0;
        }
        return size;
    }

    /**
     * Drops the current vector data and renders current again in the background.
     */
    public final void rerender() {
        if (current.data != null) {
            current.data.release();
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

    /**
     * Requests current again at its left/bottom, scale and type; it can be served from the cache.
     */
    public final boolean refresh() {
        return showPoint(current.left, current.bottom, current.scale, current.regionType, 0);
    }

    /**
     * Empties the cache slots; chunk records in the store are left and get overwritten when slots
     * are reused.
     */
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

    /**
     * Re-sorts layers after a style change, picks the focus again and marks the layer buffer
     * dirty.
     */
    public final void updateLayers() {
        sortLayers();
        selectNextLayer();
        cacheDirty = true;
    }

    public final boolean clearStatus() {
        if (!current.isComplete()) {
            return false;
        }
        current.state = 0;
        return true;
    }

    /**
     * Record 24 holds the mode minus one, then -1 and a count followed by that many entries. If
     * the second number is not -1, no entries are loaded.
     */
    public void loadOverrides() {
        DataStore store = new DataStore();
        store.beginRecord(0, 24, false);
        overrideMode = store.readInt() + 1;
        int count = store.readInt() != -1 ? 0 : store.readInt();
        for (int i = 0; i < count; i++) {
            overrideTiles[i] = new Region();
            overrideTiles[i].level = store.readInt();
            overrideTiles[i].kind = (char) store.readInt();
            overrideTiles[i].visible = store.readBool();
            overrideTiles[i].ownerName = store.readString();
        }
        overrideCount = count;
        store.saveAll();
    }

    /**
     * Record 3 holds center x, y, scale and type plus one; a stored type of 0 means no saved view,
     * and the default view is used. Devices without vector maps and without the all-types option
     * are held to type 8.
     */
    private void loadState() {
        DataStore store = new DataStore();
        store.beginRecord(0, 3, false);
        int x = store.readInt();
        int y = store.readInt();
        int scale = store.readInt();
        int type = store.readInt();
        store.saveAll();
        if (type != 0) {
            current.centerX = x;
            current.centerY = y;
            current.scale = scale;
            current.regionType = type - 1;
        } else {
            current.centerX = 1972120;
            current.centerY = 4828710;
            current.scale = -1;
            current.regionType = 8;
        }
        current.coordType = 1;
        current.left = current.centerX;
        current.bottom = current.centerY;
        current.right = current.centerX;
        current.top = current.centerY;
        if (!DataStore.allowAllTypes && !DeviceInfo.vectorMaps) {
            current.regionType = 8;
        }
    }

    /**
     * Sends the last request again, without its prompt flag; it does nothing while busy or before
     * any request.
     */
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

    /**
     * Background render started by startRender. Being synchronized, it begins only after the
     * method that started it releases the lock. Status 10027 is reported as an error without
     * rendering, and any exception ends the request as cancelled.
     */
    public final synchronized void run() {
        try {
            if (renderTarget.state == 10027) {
                applyResult(null, renderTarget.state, Connection.errorText(renderTarget.state));
            } else {
                applyResult(renderTarget, renderElement(renderTarget), "");
            }
            finishRequest(false);
        } catch (Throwable e) {
            System.out.println(new StringBuffer().append("DrawKaartRun: ").append(e).toString());
            finishRequest(true);
        }
    }

    /**
     * Writes the layout that loadOverrides reads: mode minus one, the marker -1, the count, then
     * level, kind, visibility and ownerName per entry.
     */
    public void saveOverrides() {
        DataStore store = new DataStore();
        if (store.beginRecord(0, 24, true)) {
            store.writeInt(overrideMode - 1);
            int count = overrideCount;
            store.writeInt(-1);
            store.writeInt(count);
            for (int i = 0; i < count; i++) {
                store.writeInt(overrideTiles[i].level);
                store.writeInt(overrideTiles[i].kind);
                store.writeBool(overrideTiles[i].visible);
                store.writeString(overrideTiles[i].ownerName);
            }
            store.saveAll();
        }
    }

    /**
     * Local report views are not saved, so startup returns to the last server view.
     */
    private void saveState() {
        DataStore store = new DataStore();
        if (localReport) {
            return;
        }
        if (store.beginRecord(0, 3, true)) {
            store.writeInt(getCenterX());
            store.writeInt(getCenterY());
            store.writeInt(current.scale);
            store.writeInt(current.regionType + 1);
            store.saveAll();
        }
    }

    /**
     * Scales value by powers of two: shift 2 turns 100 into 400, and shift -1 turns 100 into 50.
     */
    private static int shiftByScale(int shift, int value) {
        if (shift > 0) {
            return value << shift;
        }
        if (shift < 0) {
            return value >> -shift;
        }
        return value;
    }

    /**
     * Tests a screen point against the visible layers and marks the hit ones. It returns 0 for no
     * hit, 2 when the set of hit layers changed in the first pass, and 1 otherwise. On a hit, it
     * stores the nearest point and its line direction for computeLabelPoint.
     */
    public final int hitTest(int x, int y) {
        int hits = 0;
        Region[] layers = current.children;
        int count = current.childCount;
        int originX = current.gridX + current.gridCol + panX;
        int originY = current.gridY + current.gridRow + panY;
        if (current.state != 0) {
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
        // At scale -8 and below the closeness margin drops from 8 to 3.
        if (current.scale <= -8) {
            threshold = 3;
        }
        for (int i = 0; i < count; i++) {
            if (layers[i] != null && layers[i].data != null) {
                boolean hit;
                if (layers[i].visible) {
                    int distance = layers[i].data.distanceTo(originX, originY, current.fullCount, x, y);
                    layers[i].extra = distance;
                    // A distance from 0 to 63 counts as a hit; the smallest one is the nearest
                    // layer.
                    if ((hit = distance >= 0 && distance < 64) && (nearest < 0 || nearestDistance > distance)) {
                        nearest = i;
                        nearestDistance = distance;
                        hitX = layers[i].data.getHitX();
                        hitY = layers[i].data.getHitY();
                        dirX = layers[i].data.getHitDirX();
                        dirY = layers[i].data.getHitDirY();
                    }
                } else {
                    hit = false;
                }
                if (hit != layers[i].flagged) {
                    changed = true;
                    layers[i].flagged = hit;
                }
            }
        }
        if (nearest >= 0) {
            for (int i = 0; i < count; i++) {
                int distance = layers[i].extra;
                // The second pass also marks layers as close as the nearest one, or within the
                // threshold, so overlapping lines are all selected.
                layers[i].flagged = layers[i].visible && layers[i].data != null && distance >= 0 && (distance <= nearestDistance || distance < threshold);
                if (layers[i].flagged) {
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

    /**
     * True only when current shows vector data and that data contains the screen point.
     */
    public final boolean containsPoint(int x, int y) {
        if (current.state != 0) {
            return false;
        }
        if (current.data == null) {
            return false;
        }
        int originX = current.gridX + current.gridCol + panX;
        int originY = current.gridY + current.gridRow + panY;
        return current.data.contains(originX, originY, current.fullCount, x, y);
    }

    /**
     * On success, copies element into current and refreshes selection, visibility, sort order,
     * focus and the baked layer image. On failure, only current's state and message change, so the
     * old map stays in current.
     */
    private void applyResult(Region element, int status, String message) {
        if (status == 0) {
            element.copyTo(current);
            if (current.data != null) {
                VectorMap.resetSelection();
            }
            applyOverrides();
            sortLayers();
            selectNextLayer();
            refreshBuffer();
            current.state = 0;
        } else {
            // Statuses 96 and 97 get the standard error text, replacing any message from the
            // connection.
            if (status == 96 || status == 97) {
                message = Connection.errorText(status);
            }
            current.state = status;
            current.text = message;
        }
        centerImage();
    }

    /**
     * Enters or leaves report mode, clearing cache and history. The first report saves the plain
     * view, and leaving report mode restores it. Overrides are reset to show every layer, and the
     * view is rebuilt now or at the next reload.
     */
    public final synchronized void setReport(DamageReport newReport, boolean reload) {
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
            setOverrideMode((Region) null, 1);
            localReport = DataStore.localReports;
            if (!hadReport) {
                current.copyTo(savedElement);
            }
            reportArea = report.layers[0];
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

    /**
     * Centers the map image in the canvas; a 720-wide map on a 240-wide canvas gets gridX -240.
     */
    private void centerImage() {
        if (current.state == 0) {
            current.gridX = (DeviceInfo.canvasWidth - current.mapWidth) / 2;
            current.gridY = (DeviceInfo.canvasHeight - current.mapHeight) / 2;
        }
    }

    /**
     * Uses the same record layout as readChunk.
     */
    private static boolean writeChunk(int slot, int chunk, byte[] data, int length) {
        return DataStore.writeBytes(14, slot + chunk * (cacheMax + 1), data, 0, length);
    }

    /**
     * Sets the view without loading anything, and only while current is not selectable; initArea
     * does the same for a rectangle.
     */
    public final boolean initPoint(int x, int y, int scale, int type) {
        if (current.isSelectable()) {
            return false;
        }
        current.setBounds(x, y, 0, 0, scale, type, 1);
        return true;
    }

    public final boolean initArea(int x1, int y1, int x2, int y2, int type) {
        if (current.isSelectable()) {
            return false;
        }
        current.setBounds(x1, y1, x2, y2, 0, type, 3);
        return true;
    }

    /**
     * Moves to a map point at the current scale and type, passing flag 2 to showArea.
     */
    public final boolean moveTo(int x, int y) {
        if (!current.isSelectable()) {
            return false;
        }
        return showPoint(x, y, current.scale, current.regionType, 2);
    }

    public final boolean moveTo(int x, int y, int scale) {
        if (!current.isSelectable()) {
            return false;
        }
        return showPoint(x, y, scale, current.regionType, 2);
    }

    private boolean moveTo(CelestialPosition pos, int scale) {
        if (pos == null) {
            return false;
        }
        boolean alt = useAltCoordinates();
        return moveTo(pos.getXAt(alt), pos.getYAt(alt), scale);
    }

    /**
     * Moves by stepsX and stepsY quarter screens from x, y.
     */
    public final boolean step(int x, int y, int stepsX, int stepsY) {
        if (!current.isSelectable()) {
            return false;
        }
        return showPoint(x + stepsX * mapDeltaX(DeviceInfo.canvasWidth / 4), y + stepsY * mapDeltaY(DeviceInfo.canvasHeight / 4), current.scale, current.regionType, 2);
    }

    /**
     * Sets the override mode and, for a given layer in mode 2, changes its entry: 3 shows it, 4
     * hides it, and 2 toggles it. Mode values above 2 are stored as 2. Entering mode 2 from
     * another mode hides every entry first. The table is then saved and applied.
     */
    public void setOverrideMode(Region layer, int mode) {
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
                if (overrideTiles[i].matchesKey(layer)) {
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

    /**
     * Sets the pan. In a local report, it is held so the render's edges stay on screen, and set to
     * zero on an axis where the full render fits. Example: full width 800, map 240, grid at -100
     * gives x in -461..100.
     */
    public final void setPan(int x, int y) {
        if (localReport && (x != 0 || y != 0)) {
            Region area = reportArea;
            int fullWidth = shiftByScale(current.fullCount, area.mapWidth);
            int fullHeight = shiftByScale(current.fullCount, area.mapHeight);
            if (fullWidth <= DeviceInfo.mapAreaWidth) {
                x = 0;
            } else {
                int left = current.gridCol + current.gridX;
                int right = current.gridCol + current.gridX + fullWidth - DeviceInfo.mapAreaWidth + 1;
                int margin = 0 * DeviceInfo.mapAreaWidth / 100;
                int minLeft = left - margin;
                int maxRight = right + margin;
                if (x > -minLeft) {
                    x = -minLeft;
                }
                if (x < -maxRight) {
                    x = -maxRight;
                }
            }
            if (fullHeight <= DeviceInfo.mapAreaHeight) {
                y = 0;
            } else {
                int top = current.gridRow + current.gridY;
                int bottom = current.gridRow + current.gridY + fullHeight - DeviceInfo.mapAreaHeight + 1;
                int margin = 0 * DeviceInfo.mapAreaHeight / 100;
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

    /**
     * Orders current's layers into sortedLayers and sets each layer's line width. Levels come from
     * priority % 100 minus one, clamped to 0..3: priority 203 gives level 2. A non-zero DataStore
     * size for that level wins over the layer's sortKey.
     */
    private void sortLayers() {
        Region[] layers = current.children;
        int count = current.childCount;
        if (sortedLayers == null || sortedLayers.length < count) {
            sortedLayers = new Region[count];
        }
        for (int i = 0; i < count; i++) {
            int level;
            if ((level = layers[i].priority % 100 - 1) > 3) {
                level = 3;
            }
            if (level < 0) {
                level = 0;
            }
            if (DataStore.sizes[level] != 0) {
                layers[i].weight = DataStore.sizes[level];
            } else {
                layers[i].weight = layers[i].sortKey;
            }
            sortedLayers[i] = layers[i];
        }
        TextUtil.sortObjects(sortedLayers, count, current);
    }

    /**
     * Marks the request as rendering and starts run on a new thread with a private copy of
     * element.
     */
    private void startRender(Region element) {
        state = 3;
        if (renderTarget == null) {
            renderTarget = new Region();
        }
        element.copyTo(renderTarget);
        if (listener != null) {
            listener.onStateChanged(state);
        }
        TaskThread.newThread(this).start();
    }

    public final int toScreenX(CelestialPosition pos) {
        return toScreenX(pos.getXAt(useAltCoordinates()));
    }

    /**
     * Converts a map x to a screen x through current, plus the pan.
     */
    public final int toScreenX(int x) {
        return current.toModelX(x) + panX;
    }

    public final int toScreenY(CelestialPosition pos) {
        return toScreenY(pos.getYAt(useAltCoordinates()));
    }

    public final int toScreenY(int y) {
        return current.toModelY(y) + panY;
    }

    /**
     * Switches the view to another region type around the current center. Type 8 uses
     * longitude/latitude and the others use offsets, so the center is converted when crossing that
     * boundary. On non-vector devices the scale resets to the type's default around x, y, and the
     * return value says so.
     */
    public final boolean changeType(int type, int x, int y) {
        if (!current.isSelectable()) {
            return false;
        }
        if (current.regionType == type) {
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
        if (current.regionType == 8 && type != 8) {
            converter.setLonLat(cx, cy);
            cx = converter.getXOffset();
            cy = converter.getYOffset();
        } else if (current.regionType != 8 && type == 8) {
            converter.setOffsetPair(cx, cy);
            cx = converter.getLon();
            cy = converter.getLat();
        }
        showPoint(cx, cy, scale, type, 2);
        return reset;
    }

    /**
     * Sets each data layer's visibility from the override mode: mode 1 shows all, mode 0 hides
     * all, and mode 2 uses the matching entry, with the last match winning and hidden when none
     * matches.
     */
    private void applyOverrides() {
        if (showLayers && current.enabled) {
            addOverride();
            Region[] layers = current.children;
            int count = current.childCount;
            for (int i = 0; i < count; i++) {
                if (layers[i] != null && layers[i].data != null) {
                    boolean visible;
                    if (overrideMode != 1 && overrideTiles != null) {
                        if (overrideMode != 0) {
                            visible = false;
                            for (int k = 0; k < overrideCount; k++) {
                                if (overrideTiles[k].matchesKey(layers[i])) {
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

    /**
     * A local report may zoom out seven steps from its own scale, and may zoom in one step per
     * doubling of the map area needed to reach the report's size. The axis used is the one with
     * the larger integer ratio. Example: map 240, report 1000 wide gives 240, 480, 960, so three
     * steps.
     */
    private void computeScaleRange() {
        int scale = reportArea.scale;
        reportMinScale = scale - 7;
        int mapWidth = DeviceInfo.mapAreaWidth;
        int mapHeight = DeviceInfo.mapAreaHeight;
        int width = reportArea.mapWidth;
        int height = reportArea.mapHeight;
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

    /**
     * Reacts to a change of map area or a tap near its edge. It returns 0 when nothing changed, 1
     * when the image was shifted, and 2 when a refresh was requested. A local report is laid out
     * again only when the map area size changed. An image covering the area is shifted so far
     * edges stay on screen; anything else is refreshed.
     */
    public int handleTile(int x, int y) {
        if (state != 0) {
            return 0;
        }
        if (!current.isSelectable()) {
            return 0;
        }
        if (localReport) {
            if (lastW == DeviceInfo.mapAreaWidth && lastH == DeviceInfo.mapAreaHeight) {
                return 0;
            }
            lastW = DeviceInfo.mapAreaWidth;
            lastH = DeviceInfo.mapAreaHeight;
            computeScaleRange();
        } else if (current.mapWidth >= DeviceInfo.mapAreaWidth && current.mapHeight >= DeviceInfo.mapAreaHeight) {
            int tempX = current.gridX;
            int tempY = current.gridY;
            if (x >= DeviceInfo.mapAreaWidth) {
                current.gridX -= x - DeviceInfo.mapAreaWidth / 2;
            }
            if (y >= DeviceInfo.mapAreaHeight) {
                current.gridY -= y - DeviceInfo.mapAreaHeight / 2;
            }
            if (current.gridX < DeviceInfo.mapAreaWidth - current.mapWidth) {
                current.gridX = DeviceInfo.mapAreaWidth - current.mapWidth;
            }
            if (current.gridY < DeviceInfo.mapAreaHeight - current.mapHeight) {
                current.gridY = DeviceInfo.mapAreaHeight - current.mapHeight;
            }
            if (tempX == current.gridX && tempY == current.gridY) {
                return 0;
            }
            return 1;
        }
        refresh();
        return 2;
    }

    /**
     * Clearing connection first stops cancelRequest from closing a finished connection.
     */
    public final void onConnectionDone(Connection finished, int status) {
        connection = null;
        handleResult(status, finished.getMessage());
    }

    public final int onConnectionData(Connection response) {
        return parseResponse(response);
    }

    /**
     * Once every byte has arrived, the state moves to 3 before the listener is told.
     */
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
        if (!current.isSelectable()) {
            return false;
        }
        return showPoint(x, y, scale, current.regionType, 2);
    }

    /**
     * Turns a screen rectangle into map corners, orders them, and requests that area with flag 1.
     */
    public final boolean zoomToRect(int left, int top, int right, int bottom) {
        if (!current.isSelectable()) {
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
        return showArea(x1, y1, x2, y2, current.scale, current.regionType, 1);
    }
}
