package game.SCR;

import static org.junit.Assert.assertEquals;

import game.Navigator;
import game.Phone;
import game.UI.ListMenu;
import game.UI.MenuItem;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A contact found by the first letters of its name and picked has its address searched: its town,
 * then (the town picked from the list) its street and house number are asked for and reached
 * (stubs/contacts.vcf: Anna de Vries, Oudegracht 120, Utrecht), also after an earlier search; a
 * contact's home and work address are told apart in the list and kept as two history entries.
 */
public class ContactAddressTest {
    private static Object field(Object owner, String name) throws Exception {
        Field f = AddressScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    // The contact list (screen 252) once it holds count entries.
    private static ListMenu contactsFound(AddressScreen screen, int count) throws Exception {
        for (int i = 0; i < 200 && (((Integer) field(screen, "screenId")).intValue() != 252
            || field(screen, "contactResultList") == null || ((ListMenu) field(screen, "contactResultList")).getItemCount() < count); i++) {
            Thread.sleep(50);
        }
        return (ListMenu) field(screen, "contactResultList");
    }

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("microedition.pim.version", "1.0");
        // the sample contacts and one with a home and a work address
        java.nio.file.Path contacts = java.nio.file.Files.createTempFile("contacts", ".vcf");
        java.nio.file.Files.write(contacts, (new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/contacts.vcf")), "UTF-8")
            + "BEGIN:VCARD\nFN:Karel Smit\nTEL:+31301112233\nADR;TYPE=HOME:;;Oudegracht 12;Utrecht;;;\n"
            + "ADR;TYPE=WORK:;;Domplein 9;Utrecht;;;\nEND:VCARD\n").getBytes("UTF-8"));
        System.setProperty("pim.contacts", contacts.toString());
        Phone.startWithServer();
        // a used phone: the place at a position asked before (as "Where am I?" asks it), answered
        // before a test's search mode would take it on
        game.ADR.AddressSearch state = game.ADR.AddressSearch.getInstance();
        state.fetchPosition(512140, 5209070, 90);
        for (int i = 0; i < 200 && state.infoStatus != 0; i++) {
            Thread.sleep(50);
        }
    }

    @Test(timeout = 60000)
    public void pickedContactsAddressIsSearched() throws Exception {
        AddressScreen screen = Navigator.getActiveMapScreen();
        game.ADR.AddressSearch state = game.ADR.AddressSearch.getInstance();
        // "Navigate to address" (mode 6), which the licence accepted at the start opens
        game.DataStore.hasQuery = true;
        screen.start(0, 6);
        screen.accept(new MenuItem(237));
        ((ListMenu) field(screen, "contactSearchField")).setFilterText("an");
        screen.accept(new MenuItem(4));
        contactsFound(screen, 1);
        screen.accept(new MenuItem(4));
        // country, town (Utrecht typed in), the town's first district, the house number
        for (int id : new int[] { 1, 2, 22, 3 }) {
            for (int i = 0; i < 200 && ((Integer) field(screen, "screenId")).intValue() != id; i++) {
                Thread.sleep(50);
            }
            screen.accept(new MenuItem(4));
        }
        game.NAV.Navigator route = game.NAV.Navigator.getInstance();
        for (int i = 0; i < 200 && route.destinationPlace == null; i++) {
            Thread.sleep(50);
        }
        assertEquals("Oudegracht", state.streetsQuery);
        assertEquals("Oudegracht 120, Utrecht", route.destinationPlace.name);
        // History: the contact's entry shows its name
        game.DataStore.hasQuery = true;
        screen.start(0, 6);
        screen.accept(new MenuItem(222));
        ListMenu history = (ListMenu) field(screen, "historyMenu");
        history.selectIndex(0);
        assertEquals("Anna de Vries", history.getSelectedItem().text);

        // Karel Smit's two addresses, each listed with the address and picked: one history entry each
        String listed = "";
        for (int index = 0; index < 2; index++) {
            screen.start(0, 6);
            screen.accept(new MenuItem(237));
            ((ListMenu) field(screen, "contactSearchField")).setFilterText("ka");
            screen.accept(new MenuItem(4));
            ListMenu found = contactsFound(screen, 2);
            found.selectIndex(index);
            listed += found.getSelectedItem().detail + ";";
            screen.accept(new MenuItem(4));
        }
        assertEquals("Oudegracht 12, Utrecht, Karel Smit;Domplein 9, Utrecht, Karel Smit;", listed);
        int entries = 0;
        game.DataStore cursor = game.DataStore.historyCursor(0);
        for (game.ADR.Place place; (place = cursor.nextPlace()) != null;) {
            entries += "Karel Smit".equals(place.name) ? 1 : 0;
        }
        assertEquals(2, entries);
    }

    // Cable info at an address (home "Address", mode 26, which keeps nothing and asks nothing):
    // Karel Smit's work address (Domplein 9, Utrecht) is searched before the cable map is asked
    // there, and the cable there is listed (screen 401), not "none found" at 0,0 (564).
    @Test(timeout = 60000)
    public void cableInfoAtAContactsAddressSearchesItFirst() throws Exception {
        AddressScreen screen = Navigator.getActiveMapScreen();
        game.DataStore.showPipeMap = true;
        game.DataStore.hasQuery = true;
        screen.start(0, 26);
        screen.accept(new MenuItem(237));
        ((ListMenu) field(screen, "contactSearchField")).setFilterText("ka");
        screen.accept(new MenuItem(4));
        contactsFound(screen, 2).selectIndex(1);
        screen.accept(new MenuItem(4));
        for (int id : new int[] { 1, 2, 22, 3 }) {
            for (int i = 0; i < 200 && ((Integer) field(screen, "screenId")).intValue() != id; i++) {
                Thread.sleep(50);
            }
            screen.accept(new MenuItem(4));
        }
        for (int i = 0; i < 200 && ((Integer) field(screen, "screenId")).intValue() != 401 && ((Integer) field(screen, "currentCommand")).intValue() != 564; i++) {
            Thread.sleep(50);
        }
        assertEquals(401, ((Integer) field(screen, "screenId")).intValue());
    }
}
