/*
 * Builds vCard text into a temporary file, points the pim.contacts system property at it and
 * drives ContactScanner through open, nextItem and close, checking which Places come out and in
 * what order. The property is JVM-wide and shared by all tests, so each test sets its own file
 * before calling open. open returns false and writes into the StringBuffer when a list cannot be
 * opened, and nextItem returns null once the cards are used up.
 */
package game.ADR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** Phone contacts read through the PIM list into Places, one per address kind. */
public class ContactScannerTest {

    /**
     * Writes the cards as UTF-8 to a temp file that is deleted when the JVM exits, and returns its
     * path for the tests to store in the system property.
     */
    private static String contactsFile(String cards) throws Exception {
        File file = File.createTempFile("contacts", ".vcf");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(cards.getBytes("UTF-8"));
        out.close();
        return file.getPath();
    }

    @Test
    public void contactsBecomePlacesWorkAddressFirst() throws Exception {
        // The first card has both a home and a work address and the second only a structured name
        // with no address, so three Places are expected: work, then home, then the name-only card.
        System.setProperty("pim.contacts", contactsFile(
                "BEGIN:VCARD\nFN:Anna de Vries\nTEL:+31612345678\nEMAIL:anna@example.org\n"
                + "ADR;TYPE=HOME:;;Kerkstraat 12a;Utrecht;;3511AB;Nederland\n"
                + "ADR;TYPE=WORK:;;Stationsplein 1;Amsterdam;;1012AB;Nederland\nEND:VCARD\n"
                + "BEGIN:VCARD\nN:Jansen;Piet;;;\nTEL:0301234567\nEND:VCARD\n"));
        ContactScanner scanner = ContactScanner.getInstance();
        StringBuffer error = new StringBuffer();
        assertTrue(scanner.open(null, error));

        // ADR parts after the two empty leading fields are street, town, region, postcode and
        // country; the street is split again, here into the street name and the house number "1",
        // which is kept as sortKey.
        Place work = scanner.nextItem();
        assertEquals("Anna de Vries", work.contact);
        assertEquals("+31612345678", work.phone);
        assertEquals("anna@example.org", work.email);
        assertEquals("Amsterdam", work.title);
        assertEquals("Stationsplein", work.description);
        assertEquals("1", work.sortKey);

        Place home = scanner.nextItem();
        assertEquals("Anna de Vries", home.contact);
        assertEquals("Utrecht", home.title);
        assertEquals("Kerkstraat", home.description);
        // A house number with a letter suffix, such as 12a, stays one string in sortKey.
        assertEquals("12a", home.sortKey);
        assertEquals("3511AB", home.zipCode);

        // N lists the family name first, but the contact comes out as given name then family name;
        // a card without ADR still yields a Place, with an empty title.
        Place plain = scanner.nextItem();
        assertEquals("Piet Jansen", plain.contact);
        assertEquals("", plain.title);
        // Null marks the end of the cards.
        assertNull(scanner.nextItem());
        scanner.close();
    }

    @Test
    public void aContactInTheTownOfTheOneBeforeIsKeptARepeatedOneIsNot() throws Exception {
        // The same card is used twice in a row, after a card for a different person in the same
        // town.
        String bram = "BEGIN:VCARD\nFN:Bram Jansen\nADR;TYPE=WORK:;;Domplein 9;Utrecht;;;\nEND:VCARD\n";
        System.setProperty("pim.contacts", contactsFile(
                "BEGIN:VCARD\nFN:Anna de Vries\nADR;TYPE=HOME:;;Oudegracht 120;Utrecht;;;\nEND:VCARD\n"
                + bram + bram));
        ContactScanner scanner = ContactScanner.getInstance();
        assertTrue(scanner.open(null, new StringBuffer()));
        // Only two Places come out: a new contact in the same town is kept, but the immediate
        // repeat of the second card is dropped.
        assertEquals("Anna de Vries", scanner.nextItem().contact);
        assertEquals("Bram Jansen", scanner.nextItem().contact);
        assertNull(scanner.nextItem());
        scanner.close();
    }

    @Test
    public void aListThatCannotBeOpenedReportsWhy() {
        System.clearProperty("pim.contacts.addoncontacts");
        StringBuffer error = new StringBuffer();
        // With the property cleared the list cannot be opened; the error text must name the
        // property, and not at its very start (index above 0).
        assertFalse(ContactScanner.getInstance().open("addoncontacts", error));
        assertTrue(error.toString(), error.toString().indexOf("pim.contacts.addoncontacts") > 0);
    }

    @Test
    public void aScanBrokenOffBeforeAHomeAddressDoesNotLeakItIntoTheNext() throws Exception {
        // The home address comes before the work address in this one card, so the home Place is
        // still pending when the first nextItem returns the work one.
        System.setProperty("pim.contacts", contactsFile(
                "BEGIN:VCARD\nFN:Anna de Vries\nADR;TYPE=HOME:;;Kerkstraat 12a;Utrecht;;;\n"
                + "ADR;TYPE=WORK:;;Stationsplein 1;Amsterdam;;;\nEND:VCARD\n"));
        ContactScanner scanner = ContactScanner.getInstance();
        assertTrue(scanner.open(null, new StringBuffer()));
        assertEquals("Amsterdam", scanner.nextItem().title);
        // Closing after one item and reopening the same scanner object must restart with the work
        // address; a held-over home address would come out first instead.
        scanner.close();
        assertTrue(scanner.open(null, new StringBuffer()));
        assertEquals("Amsterdam", scanner.nextItem().title);
        scanner.close();
    }
}
