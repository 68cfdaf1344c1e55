/*
 * Tests that share one server (started by Phone.startWithServer) and the home screen, and each
 * plan the same route from Utrecht to Amersfoort. Each test calls plan() before it checks the
 * engine's first part, the home menu entries, the map drawing or the route types list. The sound
 * test plans nothing and only opens the options entry.
 */
package game.SCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import game.Navigator;
import game.Phone;
import game.ADR.Place;
import game.KRT.MapCanvas;
import game.MEDIA.AudioPlayer;
import game.NAV.RouteData;
import game.UI.MenuItem;
import game.UI.ShapePainter;
import game.UI.WidgetScreen;

import javax.microedition.lcdui.Image;

import math.CelestialPosition;
import math.GeoPoint;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A planned route from the stand-in server (Utrecht east to a turn, then north to Amersfoort): what
 * the plan shows, its line on the map, Stop route on the home menu, the route types list; and Settings -> Sound
 * -> Reload sounds.
 */
public class RouteScreensTest {
    /**
     * The navigation engine singleton, shared by every test; each call to plan() starts a new
     * navigation on it.
     */
    private static game.NAV.Navigator engine;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startWithServer();
        Navigator.createHomeScreen();
        engine = game.NAV.Navigator.getInstance();
    }

    private static RouteData plan() throws InterruptedException {
        Navigator.startNavigation(new Place(new GeoPoint(512140, 5209070)), new Place(new GeoPoint(538780, 5215610)), true);
        // Polls up to 100 times at 100 ms until the engine needs no refresh and holds a route; if
        // it never does, route is null and the next line throws.
        for (int i = 0; i < 100 && (engine.needsRefresh() || engine.currentRoute() == null); i++)
            Thread.sleep(100);
        RouteData route = engine.currentRoute();
        // Loads the first three route items; the tests read items[1] and items[2] from this
        // window.
        route.loadWindow(0, 3);
        assertEquals(3, route.items.length);
        return route;
    }

    @Test(timeout = 30000)
    public void aPlanShowsTheWayToItsFirstTurn() throws Exception {
        RouteData route = plan();
        assertEquals(17, engine.currentCode());
        assertEquals(route.items[1].distance, engine.currentDistance());
        assertTrue(engine.currentDistance() > 1000);
        // the part's time: the time from the start to the turn
        assertEquals(route.items[2].elapsedTime, engine.currentTime());
    }

    @Test(timeout = 30000)
    public void stopRouteDisablesItsEntriesAtOnce() throws Exception {
        plan();
        MainScreen home = Navigator.homeScreen;
        // onPause runs before the first check, so the later asserts require engine.stop() alone to
        // hide entries 216 and 60, with no new pause.
        home.onPause();
        assertTrue(home.getItemById(216).visible);
        engine.stop();
        assertFalse(home.getItemById(216).visible);
        assertFalse(home.getItemById(60).visible);
    }

    @Test(timeout = 30000)
    public void theRouteIsDrawnOnTheMap() throws Exception {
        plan();
        Navigator.showCurrentRoute(0);
        MapCanvas map = MapCanvas.getInstance();
        // Waits until the map has finished loading and is valid, so the painted frame holds the
        // route line.
        for (int i = 0; i < 100 && (map.isBusy() || !map.isValid()); i++)
            Thread.sleep(100);
        Image image = Image.createImage(WidgetScreen.getScreenWidth(), WidgetScreen.getScreenHeight());
        Navigator.getTripScreen().paintFrame(new ShapePainter(image));
        // halfway along the part north from the turn to the destination
        CelestialPosition turn = new CelestialPosition(new GeoPoint(538780, 5209070));
        CelestialPosition end = new CelestialPosition(new GeoPoint(538780, 5215610));
        int[] rgb = new int[1];
        // The turn and the end share longitude 538780, so that x with the mean of their screen y
        // values is the middle of the northward part; the alpha byte is masked off before
        // comparing to blue.
        image.getRGB(rgb, 0, 1, map.toScreenX(end), (map.toScreenY(turn) + map.toScreenY(end)) / 2, 1, 1);
        assertEquals(0x0000ff, rgb[0] & 0xffffff);
    }

    @Test(timeout = 30000)
    public void theRouteTypesListChecksTheRouteType() throws Exception {
        plan();
        new MapViewer().accept(new MenuItem(426)); // the guidance menu's entry
        assertEquals(442, ((game.UI.ListMenu) Navigator.getShownScreen()).getCheckedItem().id);
    }

    /**
     * Has no timeout and uses only the class setup, not plan().
     */
    @Test
    public void reloadSoundsOpensTheVoiceMenu() {
        new OptionsScreen().accept(new MenuItem(248));
        assertSame(AudioPlayer.menu, Navigator.getShownScreen());
    }
}
