package game.SCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.Navigator;
import game.Phone;
import game.StringManager;
import game.ADR.Place;
import game.UI.ListMenu;
import game.UI.MenuItem;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The address search's street step against the stand-in server's data: the street typed is the
 * query the house number step asks with (one that matches no street is reported), and a number
 * picked from the house-number list offered for a missing number gives that address; a town's
 * second district picked searches its own streets; a Measure entry offers the place its search
 * found (not an address kept as favourite before, and still after it is found again).
 */
public class StreetSearchTest {
    private static AddressScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startWithServer();
        screen = Navigator.getActiveMapScreen();
    }

    private static Object field(String name) throws Exception {
        Field f = AddressScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    // Waits for the step (a server answer moves the screen on the connection's thread).
    private static void waitFor(int id) throws Exception {
        for (int i = 0; i < 200 && ((Integer) field("screenId")).intValue() != id; i++) {
            Thread.sleep(50);
        }
        assertEquals(id, ((Integer) field("screenId")).intValue());
    }

    private static void type(String list, String text) throws Exception {
        ((ListMenu) field(list)).setFilterText(text);
        screen.accept(new MenuItem(4));
    }

    @Test(timeout = 60000)
    public void theTypedStreetIsAskedForAndAPickedNumberFound() throws Exception {
        screen.start(1, 9);
        waitFor(1);
        screen.accept(new MenuItem(4));
        waitFor(2);
        type("cityInput", "Amersfoort");
        waitFor(4);

        type("streetInput", "Qwerty");
        type("houseInput", "12");
        String notFound = StringManager.getText(95);
        for (int i = 0; i < 200 && !notFound.equals(String.valueOf(Navigator.getShownScreen())); i++) {
            Thread.sleep(50);
        }
        assertEquals(notFound, String.valueOf(Navigator.getShownScreen()));

        type("streetInput", "Lange");
        type("houseInput", "999");
        waitFor(25);
        // a display option picked over the house list redraws that list
        screen.accept(new MenuItem(440));
        assertEquals(1, game.DataStore.selectedMode);
        screen.accept(new MenuItem(439));
        ((ListMenu) field("houseList")).selectIndex(2);
        screen.accept(new MenuItem(4));
        waitFor(101);
        Place place = ((Place[]) field("addressArray"))[0];
        assertEquals("Langestraat 4, Amersfoort", place.getLocationText());
        assertTrue(Math.abs(place.position.getLat() - 5215602) <= 1);

        // Utrecht's second district (Leidsche Rijn): its only street is taken for the number
        screen.start(1, 9);
        waitFor(1);
        screen.accept(new MenuItem(4));
        waitFor(2);
        type("cityInput", "Utrecht");
        waitFor(22);
        ((ListMenu) field("districtList")).selectIndex(1);
        screen.accept(new MenuItem(4));
        type("houseInput", "10");
        waitFor(101);
        assertEquals("Verlengde Vleutenseweg 10, Utrecht", ((Place[]) field("addressArray"))[0].getLocationText());
    }

    // country, Amersfoort, Langestraat and the house number, in the search just started
    private static void findInAmersfoort(String number) throws Exception {
        waitFor(1);
        screen.accept(new MenuItem(4));
        waitFor(2);
        type("cityInput", "Amersfoort");
        waitFor(4);
        type("streetInput", "Lange");
        type("houseInput", number);
    }

    // "Navigate to address" (mode 6): the address found is kept as favourite at once, then routed to
    private static void navigateTo(String number) throws Exception {
        game.DataStore.hasQuery = true;
        screen.start(1, 6);
        findInAmersfoort(number);
        game.NAV.Navigator route = game.NAV.Navigator.getInstance();
        for (int i = 0; i < 200 && (route.destinationPlace == null || !route.destinationPlace.name.equals("Langestraat " + number + ", Amersfoort")); i++) {
            Thread.sleep(50);
        }
    }

    @Test(timeout = 60000)
    public void theMeasureEntryOffersThePlaceItsSearchFound() throws Exception {
        // a favourite found with its house number is no Measure place
        navigateTo("12");
        // Settings -> Information -> "Measure 3": no place of its kind yet, its search (mode 13)
        screen.startMode(3);
        findInAmersfoort("60");
        waitFor(104);
        // the next time it offers that place; Yes shows it with the entry's options, Back goes
        // back to where the entry was opened
        game.UI.WidgetScreen before = Navigator.getShownScreen();
        screen.startMode(3);
        assertEquals(504, ((Integer) field("currentCommand")).intValue());
        screen.onAction((game.UI.TextField2) field("alertPanel"), 22);
        assertEquals(104, ((Integer) field("screenId")).intValue());
        assertEquals("Langestraat 60, Amersfoort", ((Place[]) field("addressArray"))[0].name);
        screen.accept(new MenuItem(3));
        assertEquals(before, Navigator.getShownScreen());
        // No and the same place found again: it stays one favourite (beside Langestraat 12)
        screen.startMode(3);
        screen.onAction((game.UI.TextField2) field("alertPanel"), 23);
        findInAmersfoort("60");
        waitFor(104);
        // found again in "Navigate to address", the favourite stays as it is, the entry's place
        navigateTo("60");
        int favourites = 0;
        for (game.DataStore cursor = game.DataStore.placeCursor(0); cursor.nextPlace() != null; favourites++);
        assertEquals(2, favourites);
        screen.startMode(3);
        assertEquals(504, ((Integer) field("currentCommand")).intValue());
    }
}
