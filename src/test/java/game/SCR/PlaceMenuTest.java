/*
 * Saves a favourite, then opens the map screen in mode 8, picks the favourites entry and then the
 * first listed place. It checks that the place menu (101) is up, and then its "Navigate to" entry
 * (294) must make that place the route engine's destination.
 */
package game.SCR;

import static org.junit.Assert.assertEquals;

import game.DataStore;
import game.Navigator;
import game.Phone;
import game.ADR.Place;
import game.UI.MenuItem;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The place menu (292): a favourite shown with its options (mode 8), its "Navigate to" entry
 * hands the place to the route engine as its destination.
 */
public class PlaceMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(new String[0]);
    }

    private static Object field(Object owner, String name) throws Exception {
        // The field is always looked up on AddressScreen, whatever the owner's class.
        Field f = AddressScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test(timeout = 30000)
    public void navigateToMakesThePlaceTheDestination() throws Exception {
        Place place = new Place();
        place.title = "Utrecht";
        place.description = "Oudegracht";
        place.sortKey = "12";
        place.position.set(512120, 5209000);
        // The place is saved before the screen starts, so the favourites list can offer it.
        DataStore.savePlace(place);

        AddressScreen screen = Navigator.getActiveMapScreen();
        screen.start(0, 8);
        screen.accept(new MenuItem(219));
        screen.accept(new MenuItem(4));
        assertEquals(101, ((Integer) field(screen, "screenId")).intValue());

        screen.accept(new MenuItem(294));
        // The expected name is made of description, sortKey and title: "Oudegracht 12, Utrecht".
        assertEquals("Oudegracht 12, Utrecht", game.NAV.Navigator.getInstance().destinationPlace.name);
    }
}
