package game.SCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import game.DataStore;
import game.Navigator;
import game.Phone;
import game.ADR.Place;
import game.UI.Form2;
import game.UI.ListMenu;
import game.UI.MenuItem;
import game.UI.TextField2;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The place menu's "Save as favourite" and "Show note", and the favourites and history lists'
 * options (sort, edit, delete, delete all, clear history) on the lists shown; the addresses found
 * kept as favourites once each, elsewhere only after Yes to dialog 529.
 */
public class FavoritesMenuTest {
    private static AddressScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Phone.start(new String[0]);
        // a position source is chosen, which "Navigate to address" (mode 6) asks for
        DataStore.hasQuery = true;
        screen = Navigator.getActiveMapScreen();
    }

    private static Object field(String name) throws Exception {
        Field f = AddressScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    private static Place place(String street, String number) {
        Place place = new Place();
        place.title = "Utrecht";
        place.description = street;
        place.sortKey = number;
        place.position.set(512149, 5209037);
        place.name = place.getLocationText();
        return place;
    }

    // the favourites list's first entry, selected
    private static String first() throws Exception {
        ListMenu list = (ListMenu) field("favoritesMenu");
        list.selectIndex(0);
        return list.getSelectedItem().text;
    }

    @Test(timeout = 30000)
    public void thePlaceShownIsKeptAndItsNoteShown() throws Exception {
        DataStore.deleteStore(5);
        Place place = place("Domplein", "9");
        place.note = "Bell twice";
        ((Place[]) field("addressArray"))[0] = place;
        screen.accept(new MenuItem(293));
        DataStore favorites = DataStore.placeCursor(0);
        assertEquals("Domplein 9, Utrecht", favorites.nextPlace().name);
        assertNull(favorites.nextPlace());

        screen.accept(new MenuItem(298));
        assertEquals("Bell twice", String.valueOf(Navigator.getShownScreen()));
    }

    @Test(timeout = 30000)
    public void aPlaceKeptInTheHistoryIsReadBackWhereItWasFound() throws Exception {
        DataStore.deleteStore(6);
        Place found = place("Oudegracht", "120");
        found.position.set(512086, 5209179);
        DataStore.saveNewPlace(found);
        // the same address found again is the same history entry
        (found = place("Oudegracht", "120")).position.set(512086, 5209179);
        DataStore.saveNewPlace(found);
        DataStore history = DataStore.historyCursor(0);
        Place kept = history.nextPlace();
        assertEquals(512086, kept.position.getLon());
        assertEquals(5209179, kept.position.getLat());
        assertNull(history.nextPlace());
    }

    // an address as the search finds it: no name, its own position
    private static Place found(String street, String number, int lon) {
        Place place = place(street, number);
        place.name = null;
        place.position.set(lon, 5209037);
        return place;
    }

    // the names of the places a cursor sorted by name (1) reads
    private static String names(DataStore cursor) {
        StringBuffer names = new StringBuffer();
        for (Place place; (place = cursor.nextPlace()) != null;) {
            names.append(place.name).append(';');
        }
        return names.toString();
    }

    @Test(timeout = 30000)
    public void addressesFoundAreKeptOnceEach() throws Exception {
        DataStore.deleteStore(5);
        DataStore.deleteStore(6);
        // a used phone: the history's record ids are not the favourites'
        DataStore.saveNewPlace(place("Vredenburg", "1"));
        // "Navigate to address" (mode 6) with A, B and A again
        for (String number : new String[] { "10", "60", "10" }) {
            screen.start(0, 6);
            screen.openAddress(found("Slotlaan", number, 512000 + Integer.parseInt(number)));
        }
        String favourites = "Slotlaan 10, Utrecht;Slotlaan 60, Utrecht;";
        assertEquals(favourites, names(DataStore.placeCursor(1)));
        assertEquals(favourites + "Vredenburg 1, Utrecht;", names(DataStore.historyCursor(1)));
        // elsewhere ("Show on map", mode 0) a new address is kept only after Yes to dialog 529
        for (int answer : new int[] { 23, 22 }) {
            screen.start(0, 0);
            screen.openAddress(found("Biltstraat", "5", 512003));
            assertEquals(529, ((Integer) field("currentCommand")).intValue());
            screen.onAction((TextField2) field("alertPanel"), answer);
            assertEquals((answer == 22 ? "Biltstraat 5, Utrecht;" : "") + favourites, names(DataStore.placeCursor(1)));
        }
    }

    @Test(timeout = 30000)
    public void theFavouritesOptionsActOnTheList() throws Exception {
        DataStore.deleteStore(5);
        DataStore.savePlace(place("Biltstraat", "5"));
        DataStore.savePlace(place("Oudegracht", "12"));
        screen.start(0, 6);
        screen.accept(new MenuItem(219));
        assertEquals("Oudegracht 12, Utrecht", first());
        screen.accept(new MenuItem(113));
        assertEquals("Biltstraat 5, Utrecht", first());

        screen.accept(new MenuItem(115));
        ((Form2) field("detailForm")).setItemTextWithRange(2000, "Office", 0, 64);
        screen.accept(new MenuItem(4));
        assertEquals("Office", first());

        screen.accept(new MenuItem(116));
        assertEquals("Oudegracht 12, Utrecht", first());
        screen.accept(new MenuItem(176));
        assertNull(DataStore.placeCursor(0).nextPlace());

        DataStore.saveNewPlace(place("Vredenburg", "1"));
        screen.accept(new MenuItem(222));
        screen.accept(new MenuItem(184));
        assertNull(DataStore.historyCursor(0).nextPlace());
    }
}
