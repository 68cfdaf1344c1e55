package game.SCR;

import game.DateTime;
import game.KeyMap;
import game.Navigator;
import game.ADR.FeedbackClient;
import game.ADR.Place;
import game.GPS.GpsManager;
import game.GPS.GpsStatus;
import game.IO.FileBrowser;
import game.KRT.MapCanvas;
import game.KRT.PolylineEditor;
import game.KRT.Region;
import game.NAV.RouteData;
import game.UI.Callback;
import game.UI.ListMenu;
import game.UI.MenuItem;
import game.UI.ShapePainter;
import game.UI.WidgetScreen;
import math.CelestialPosition;
import math.GeoPoint;

/**
 * The map screen: shows MapCanvas with its layers, a damage report and a polyline sketch, and
 * moves it by keys and pointer. Keys: arrows step, 1/3 zoom in/out, 7/9 back/forward through the
 * history, 4/6 previous/next cached map, 0 next map type, 8 next layer, 5 hit test at the centre
 * (on the cable map a hit opens the cable feedback menu),
 * 2 sketch point, * undo sketch point, # export sketch (CSV and DXF). The right softkey opens the
 * layer menu.
 */
public final class ItemRenderer extends WidgetScreen implements Callback, Runnable {
    // map types the 0 key cycles through
    private static final int[] TYPES = {8, 5, 4, 6, 0, 2, 9};

    public int attachment;
    private final ItemRendererState s = new ItemRendererState();
    private final MapCanvas map;
    private final PolylineEditor sketch = new PolylineEditor();
    private boolean menuPending;
    // the place whose cables are looked up once the map has answered there (findCables)
    private Place cablePlace;
    // set while findCables moves the map, which a map from the cache answers before it is shown
    private boolean moving;

    public ItemRenderer() {
        map = MapCanvas.getInstance();
        map.setListener(this);
        primaryCommand = 3;
        secondaryCommand = 4;
    }

    // ----- set up by Navigator -----

    public final void reset() {
        s.place = null;
        s.anchor = null;
        s.position = null;
        s.pendingPosition = null;
        s.title = null;
        s.label = null;
        s.selected = -1;
        s.hitIndex = 0;
        map.setPan(0, 0);
    }

    public final void setSearch(boolean search) {
        s.enabled = search;
    }

    /** Whether the place shown is the route's origin or its destination. */
    public final void setOptions(boolean origin, boolean destination) {
        s.expanded = origin;
        s.hovered = destination;
    }

    public final void setRoute(boolean route) {
        s.highlighted = route;
    }

    /** Mode 0 is the plain map, 1 the cable map with its layers; other modes keep the layers. */
    public final void setMode(int mode) {
        s.kind = mode;
        if (mode == 0 || mode == 1) {
            map.showLayers = mode == 1;
        }
    }

    public final void setPage(int page) {
        s.index = page;
    }

    public final void clearSelection() {
        s.place = null;
        s.anchor = null;
        s.position = null;
        s.hitIndex = 0;
        map.resetHits();
    }

    public final void showStrings(String line, String city) {
        s.title = line;
        s.label = city;
    }

    public final void showAddress(Place place) {
        showAddressAt(place, 0, -1);
        endUpdate();
    }

    public final void showAddressAt(Place place, int level, int item) {
        s.place = place;
        s.selected = item;
        if (place != null && place.position != null) {
            s.pendingPosition = new CelestialPosition(place.position);
        }
    }

    public final void showPoint(GeoPoint point, int item, int type, boolean keep) {
        s.place = new Place(point);
        s.selected = item;
        s.pendingPosition = new CelestialPosition(point);
    }

    public final void showRoute(GeoPoint start, GeoPoint end) {
        s.anchor = new CelestialPosition(start);
        s.position = end != null ? new CelestialPosition(end) : null;
        CelestialPosition last = s.position != null ? s.position : s.anchor;
        boolean alt = map.useAltCoordinates();
        int x1 = Math.min(s.anchor.getXAt(alt), last.getXAt(alt));
        int y1 = Math.min(s.anchor.getYAt(alt), last.getYAt(alt));
        int x2 = Math.max(s.anchor.getXAt(alt), last.getXAt(alt));
        int y2 = Math.max(s.anchor.getYAt(alt), last.getYAt(alt));
        if (!map.initArea(x1, y1, x2, y2, map.getType())) {
            map.showArea(x1, y1, x2, y2, map.getScale(), map.getType(), 1);
        } else {
            map.reload();
        }
    }

    /** Selects item of the layer menu; with open set, endUpdate opens the menu. */
    public final void select(boolean open, int item) {
        s.selected = item;
        menuPending = open;
    }

    /** Moves the map to the place or point set up before, and shows the screen. */
    public final void endUpdate() {
        CelestialPosition target = s.pendingPosition;
        s.pendingPosition = null;
        if (target != null) {
            boolean alt = map.useAltCoordinates();
            int x = target.getXAt(alt);
            int y = target.getYAt(alt);
            if (map.initPoint(x, y, map.getDefaultScale(), map.getType())) {
                map.reload();
            } else {
                map.moveTo(x, y, cablePlace != null ? map.getDefaultScale() : map.getScale());
            }
        }
        setActive(s.active);
        if (menuPending) {
            menuPending = false;
            showLayerMenu();
        }
    }

    /** Shows the cable map at place; once the map has answered there, its cables are hit-tested at the place. */
    public final void findCables(Place place) {
        // under the map's lock, which its loads answer under (onRequestDone)
        synchronized (map) {
            // a map load still running (a pan) would refuse the move and be hit-tested instead
            map.cancelRequest();
            setMode(1);
            showAddressAt(place, 0, -1);
            // at the scale a loaded report is shown at, whatever zoom the map was left at
            cablePlace = place;
            moving = true;
            endUpdate();
            moving = false;
            // a map from the cache has answered already: hit-tested now, with the map shown, so that
            // its list or dialog comes over the map
            if (!map.isBusy()) {
                onRequestDone(false);
            }
        }
    }

    /** Shows the screen and loads the map if it has none; active keeps it on the GPS position. */
    public final void setActive(boolean active) {
        s.active = active;
        Navigator.showScreen(this);
        if (!map.isValid() && !map.isBusy()) {
            map.reload();
        }
    }

    /** A new GPS position; with the screen active the map follows it. */
    public final void notifyChanged(boolean changed) {
        GpsStatus fix = GpsManager.getInstance().fix;
        if (changed && s.active && fix != null && fix.hasValidFix() && !map.isBusy()) {
            boolean alt = map.useAltCoordinates();
            map.moveTo(fix.position.getXAt(alt), fix.position.getYAt(alt));
        }
        requestRedraw();
    }

    /** The map position under the centre of the screen. */
    public final CelestialPosition getPosition() {
        return map.screenToPosition(getScreenWidth() / 2, getScreenHeight() / 2, null);
    }

    // ----- told by MapCanvas -----

    public final void onRequestDone(boolean cancelled) {
        map.setPan(0, 0);
        s.value = 0;
        s.count = 0;
        requestRedraw();
        if (cablePlace != null && !cancelled && !map.isBusy() && !moving) {
            s.hitIndex = map.hitTest(map.toScreenX(cablePlace.position), map.toScreenY(cablePlace.position));
            cablePlace = null;
            // listed on the display's thread (run), as after a key, not on the map's
            game.CMidlet.display.callSerially(this);
        }
    }

    public final void run() {
        Navigator.getActiveMapScreen().showCablesFound();
    }

    public final void onStateChanged(int state) {
        requestRedraw();
    }

    public final void onProgress(int state, int received, int total) {
        s.value = received;
        s.count = total;
        requestRedraw();
    }

    // ----- told by FeedbackClient about a damage report it loaded or saved -----

    public final void onMessageDone() {
        FeedbackClient client = FeedbackClient.getInstance();
        if (client.httpStatus == 0 && client.message != null && client.message.complete) {
            map.setReport(client.message, true);
        }
        s.value = 0;
        s.count = 0;
        setActive(s.active);
    }

    public final boolean onProgress(int received, int total) {
        s.value = received;
        s.count = total;
        requestRedraw();
        return true;
    }

    // ----- layer menu -----

    private void showLayerMenu() {
        ListMenu layerMenu = new ListMenu("Kaartlagen", this);
        layerMenu.setItemRenderer(this, 24);
        Region[] layers = map.getLayers();
        for (int i = 0; i < map.getLayerCount(); i++) {
            String label = layers[i].getLayerLabel();
            MenuItem item = layerMenu.addMenuItem(new MenuItem(100 + i, label != null ? label : layers[i].getFullLabel(), 0x400000));
            item.data = layers[i];
        }
        if (s.selected >= 0 && s.selected < map.getLayerCount()) {
            layerMenu.selectIndex(s.selected);
        }
        layerMenu.show();
    }

    /** A layer chosen in the layer menu is switched on or off; the menu's other commands pass. */
    public final void accept(MenuItem item) {
        if (item.data instanceof Region) {
            map.setOverrideMode((Region) item.data, 2);
            if (map.isValid()) {
                map.rerender();
            }
            Navigator.showScreen(this);
        }
    }

    /** Draws the legend of the layer a menu item stands for, at the right of its row. */
    public final void paintItem(ShapePainter g, MenuItem item, int x, int y, int width, int height) {
        if (item.data instanceof Region) {
            map.drawLegend(g, (Region) item.data, x + width - 2, y + height / 2, 8);
        }
    }

    // ----- WidgetScreen -----

    protected final void handleCommand(int command) {
        switch (command) {
            case 3:
                Navigator.refreshScreen();
                break;
            case 4:
                showLayerMenu();
                break;
        }
    }

    protected final void onKeyEvent(int key, boolean repeated) {
        int cx = map.getCenterMapX();
        int cy = map.getCenterMapY();
        switch (KeyMap.mapKey(key) >= '0' && KeyMap.mapKey(key) <= '9' ? 0 : getGameAction(key)) {
            case 1:
                map.step(cx, cy, 0, 1);
                return;
            case 6:
                map.step(cx, cy, 0, -1);
                return;
            case 2:
                map.step(cx, cy, -1, 0);
                return;
            case 5:
                map.step(cx, cy, 1, 0);
                return;
        }
        switch (KeyMap.mapKey(key)) {
            case '1':
                map.zoomTo(map.getScale() - 1, cx, cy);
                break;
            case '3':
                map.zoomTo(map.getScale() + 1, cx, cy);
                break;
            case '7':
                map.goBack();
                break;
            case '9':
                map.goForward();
                break;
            case '4':
                map.showPrevious();
                break;
            case '6':
                map.showNext();
                break;
            case '0':
                map.changeType(nextType(), cx, cy);
                break;
            case '8':
                if (map.selectNextLayer()) {
                    map.updateLayers();
                }
                break;
            case '5':
                s.hitIndex = map.hitTest(getScreenWidth() / 2, getScreenHeight() / 2);
                if (s.hitIndex != 0 && map.showLayers) {
                    Navigator.getActiveMapScreen().showCableFeedback();
                    return;
                }
                break;
            case '2':
                sketch.appendPoint(getPosition(), true);
                break;
            case '*':
                sketch.popPoint(getPosition(), false);
                break;
            case '#':
                exportSketch();
                break;
            default:
                handleKeyDefault(key);
                return;
        }
        requestRedraw();
    }

    /** Writes the sketch as CSV and as DXF into the storage folder and tells the result. */
    private void exportSketch() {
        String path = FileBrowser.getStoragePath("sketch", DateTime.currentDateKey() + "_sketch");
        sketch.setFile(path, 3);
        int csv = sketch.saveFile();
        sketch.setFile(path, 0);
        int dxf = sketch.saveFile();
        s.title = csv > 0 && dxf > 0 ? path : "Export failed";
    }

    private int nextType() {
        int i = 0;
        while (i < TYPES.length && TYPES[i] != map.getType()) {
            i++;
        }
        for (int n = 1; n <= TYPES.length; n++) {
            int type = TYPES[(i + n) % TYPES.length];
            if (map.isTypeAvailable(type)) {
                return type;
            }
        }
        return map.getType();
    }

    protected final void pointerPressed(int x, int y) {
        s.offsetX = x;
        s.offsetY = y;
        s.scrolling = false;
    }

    protected final void pointerDragged(int x, int y) {
        if (Math.abs(x - s.offsetX) > 4 || Math.abs(y - s.offsetY) > 4) {
            s.scrolling = true;
        }
        if (s.scrolling) {
            map.setPan(x - s.offsetX, y - s.offsetY);
            requestRedraw();
        }
    }

    /** A drag pans the map by its length, a tap hit-tests the layers there. */
    protected final void pointerReleased(int x, int y) {
        if (s.scrolling) {
            s.scrolling = false;
            if (!map.panBy(s.offsetX - x, y - s.offsetY)) {
                map.setPan(0, 0);
            }
        } else {
            s.hitIndex = map.hitTest(x, y);
        }
        requestRedraw();
    }

    protected final void paintFrame(ShapePainter g) {
        int w = getScreenWidth();
        int h = getScreenHeight();
        map.paintMap(g);
        map.paintLayers(g, 0);
        map.paintReport(g);
        sketch.draw(g);
        drawMarker(g, s.place != null ? s.place.position : null, 0xff0000);
        if (s.highlighted) {
            drawRoute(g);
            drawMarker(g, s.anchor, 0x00a000);
            drawMarker(g, s.position, 0xff0000);
        }
        if (s.hitIndex != 0) {
            int hx = map.toScreenX(map.hitPoint);
            int hy = map.toScreenY(map.hitPoint);
            g.setColor(0xff00ff);
            g.drawRect(hx - 4, hy - 4, 8, 8);
        }
        g.setColor(colorInk);
        g.drawLine(w / 2 - 5, h / 2, w / 2 + 5, h / 2);
        g.drawLine(w / 2, h / 2 - 5, w / 2, h / 2 + 5);
        String status;
        if (map.isBusy()) {
            status = s.count > 0 ? s.value * 100 / s.count + "%" : "...";
        } else if (map.getStatus() != 0) {
            status = map.getMessage();
        } else {
            status = s.title != null ? s.title : map.getScaleText();
        }
        if (status != null) {
            g.setColor(colorWhite);
            g.fillRect(0, 0, w, 14);
            g.setColor(colorInk);
            g.drawString(status, 2, 0, 20);
        }
        drawSoftkeys(g, -1);
    }

    /** The route's line through its manoeuvres, as the route server sent them. */
    private void drawRoute(ShapePainter g) {
        RouteData r = game.NAV.Navigator.getInstance().currentRoute();
        if (r == null || !r.isValid || r.hasError) {
            return;
        }
        r.loadWindow(0, r.itemCount + 1);
        g.setColor(0x0000ff);
        for (int i = 1; i < r.items.length; i++) {
            CelestialPosition a = new CelestialPosition(new GeoPoint(r.items[i - 1].longitude, r.items[i - 1].latitude));
            CelestialPosition b = new CelestialPosition(new GeoPoint(r.items[i].longitude, r.items[i].latitude));
            g.drawLine(map.toScreenX(a), map.toScreenY(a), map.toScreenX(b), map.toScreenY(b));
        }
    }

    private void drawMarker(ShapePainter g, CelestialPosition position, int color) {
        if (position == null) {
            return;
        }
        int x = map.toScreenX(position);
        int y = map.toScreenY(position);
        g.setColor(color);
        g.fillArc(x - 4, y - 4, 9, 9, 0, 360);
    }
}
