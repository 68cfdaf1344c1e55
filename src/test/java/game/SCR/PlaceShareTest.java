package game.SCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.DataStore;
import game.DeviceInfo;
import game.Navigator;
import game.Phone;
import game.TextUtil;
import game.ADR.Place;
import game.UI.Form2;
import game.UI.MenuItem;
import game.UI.TextField2;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A place shown with its options is shared by SMS as a user does it: the place menu's share
 * entry, the SMS entry of the share menu, a phone number typed into the SMS form and OK. The
 * messaging stand-in writes the message to the file named by messaging.outbox.
 */
public class PlaceShareTest {
    private static File outbox;

    @BeforeClass
    public static void start() throws Exception {
        outbox = File.createTempFile("outbox", ".txt");
        outbox.delete();
        outbox.deleteOnExit();
        System.setProperty("messaging.outbox", outbox.getPath());
        // a contact with a home and a work address first, then the sample contacts
        File contacts = File.createTempFile("contacts", ".vcf");
        contacts.deleteOnExit();
        Files.write(contacts.toPath(), ("BEGIN:VCARD\nFN:Karel Smit\nTEL:+31301112233\nEMAIL:karel@example.org\n"
            + "ADR;TYPE=HOME:;;Oudegracht 12;Utrecht;;;\nADR;TYPE=WORK:;;Domplein 9;Utrecht;;;\nEND:VCARD\n"
            + new String(Files.readAllBytes(new File("stubs/contacts.vcf").toPath()), "UTF-8")).getBytes("UTF-8"));
        System.setProperty("pim.contacts", contacts.getPath());
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Phone.start(new String[0]);
        // a phone that names an SMS centre, and the user's own details that go under the text
        DeviceInfo.smsSupported = true;
        DeviceInfo.emailEnabled = true;
        DataStore.settings = new Place();
        DataStore.settings.email = "tester@example.org";
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = AddressScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test(timeout = 30000)
    public void theSharedPlaceGoesOutBySms() throws Exception {
        AddressScreen screen = Navigator.getActiveMapScreen();
        Place place = new Place();
        place.title = "Utrecht";
        place.description = "Domplein";
        place.sortKey = "9";
        place.position.set(512149, 5209037);
        // the place menu (292) is up with this place in it
        ((Place[]) field(screen, "addressArray"))[0] = place;

        screen.accept(new MenuItem(800));
        screen.accept(new MenuItem(4));
        ((Form2) field(screen, "composeForm")).setItemTextWithRange(198, "0612345678", 32, 64);
        screen.accept(new MenuItem(28));

        // the stand-in writes a message in parts; a blank line ends it
        String sent = "";
        for (int i = 0; i < 100 && !sent.endsWith("\n\n"); i++) {
            Thread.sleep(50);
            sent = outbox.exists() ? new String(Files.readAllBytes(outbox.toPath()), "UTF-8") : "";
        }
        assertTrue(sent, sent.indexOf("sms://0612345678") >= 0);
        assertTrue(sent, sent.indexOf("Domplein 9, Utrecht") >= 0);
        // the history keeps the place shared, not its recipient
        assertTrue(Math.abs(DataStore.historyCursor(0).nextPlace().position.getLat() - 5209037) <= 1);
    }

    @Test(timeout = 30000)
    public void anEmptyNumberOffersTheContactsToPickFrom() throws Exception {
        AddressScreen screen = Navigator.getActiveMapScreen();
        ((Place[]) field(screen, "addressArray"))[0] = new Place();
        screen.accept(new MenuItem(800));
        screen.accept(new MenuItem(4));
        Form2 form = (Form2) field(screen, "composeForm");
        form.setItemTextWithRange(198, "", 32, 64);
        screen.accept(new MenuItem(28));
        // "select a contact from your addressbook?" Yes: each contact is listed once to pick from
        screen.onAction((TextField2) field(screen, "alertPanel"), 22);
        assertEquals(56, ((Integer) field(screen, "screenId")).intValue());
        assertEquals(3, ((java.util.Vector) field(screen, "recipients")).size());
        screen.accept(new MenuItem(4));
        assertEquals("+31301112233", form.getItemText(198));
    }

    @Test(timeout = 30000)
    public void theMailPreviewNamesTheRecipient() throws Exception {
        AddressScreen screen = Navigator.getActiveMapScreen();
        ((Place[]) field(screen, "addressArray"))[0] = new Place();
        screen.accept(new MenuItem(800));
        screen.accept(new MenuItem(36));
        ((Form2) field(screen, "emailForm")).setItemTextWithRange(100, "bram@example.org", 32, 256);
        screen.accept(new MenuItem(11115));
        assertTrue(String.valueOf(Navigator.getShownScreen()).startsWith("bram@example.org\n"));
    }

    @Test(timeout = 30000)
    public void emailAllFriendsMailsEachContactWithAnAddress() throws Exception {
        AddressScreen screen = Navigator.getActiveMapScreen();
        // the tell-a-friend text fetched within the hour is reused
        DataStore.tellAFriendTime = TextUtil.currentTimeMillis();
        screen.sendTellAFriend();
        screen.accept(new MenuItem(35));
        screen.accept(new MenuItem(28));
        // "This command will send an email to all your contacts": Yes
        screen.onAction((TextField2) field(screen, "alertPanel"), 22);
        String sent = "";
        for (int i = 0; i < 100 && sent.indexOf("anna@example.org") < 0; i++) {
            Thread.sleep(50);
            sent = outbox.exists() ? new String(Files.readAllBytes(outbox.toPath()), "UTF-8") : "";
        }
        assertTrue(sent, sent.indexOf("To: mms://anna@example.org\n") >= 0);
        // one mail per contact, not per address
        assertTrue(sent, sent.indexOf("To: mms://karel@example.org\n") >= 0);
        assertEquals(sent, sent.indexOf("To: mms://karel@example.org\n"), sent.lastIndexOf("To: mms://karel@example.org\n"));
        // a place flagged next ("Where am I?" -> a kind -> Details -> OK) does not reopen the mail form (65)
        java.lang.reflect.Method found = AddressScreen.class.getDeclaredMethod("setNextAddress", Place.class, game.GPS.GpsStatus.class);
        found.setAccessible(true);
        found.invoke(screen, new Place(), null);
        screen.accept(new MenuItem(4));
        screen.accept(new MenuItem(4));
        assertEquals(83, ((Integer) field(screen, "screenId")).intValue());
    }
}
