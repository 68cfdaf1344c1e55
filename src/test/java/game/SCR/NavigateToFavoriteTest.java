package game.SCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.DataStore;
import game.Navigator;
import game.Phone;
import game.ADR.Place;
import game.UI.MenuItem;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * "Navigate to address" with a favourite: the favourites entry of the search menu, the place
 * picked from the list, handed to the route engine as its destination and kept in the history.
 */
public class NavigateToFavoriteTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(new String[0]);
        // a position source is chosen, which navigating asks for
        DataStore.hasQuery = true;
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = AddressScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test(timeout = 30000)
    public void thePickedFavoriteBecomesTheDestination() throws Exception {
        Place place = new Place();
        place.title = "Utrecht";
        place.description = "Domplein";
        place.sortKey = "9";
        place.position.set(512149, 5209037);
        DataStore.savePlace(place);

        AddressScreen screen = Navigator.getActiveMapScreen();
        // mode 6 is "Navigate to address"; its search menu lists the favourites under 219
        screen.start(0, 6);
        assertEquals(300, ((Integer) field(screen, "screenId")).intValue());
        screen.accept(new MenuItem(219));
        assertEquals(200, ((Integer) field(screen, "screenId")).intValue());
        screen.accept(new MenuItem(4));

        Place destination = game.NAV.Navigator.getInstance().destinationPlace;
        assertEquals("Domplein 9, Utrecht", destination.name);
        assertTrue(Math.abs(destination.position.getLon() - 512149) <= 1 && Math.abs(destination.position.getLat() - 5209037) <= 1);
        assertEquals("Domplein 9, Utrecht", DataStore.historyCursor(0).nextPlace().name);
    }
}
