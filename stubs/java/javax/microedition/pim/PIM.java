// Stand-in for JSR-75 javax.microedition.pim.PIM: opens contact lists read from vCard files named by the system properties pim.contacts (default list) and pim.contacts.<list name>.
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class PIM {

    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static PIM instance;

    public static PIM getInstance() {
        if (instance == null) {
            instance = new PIM();
        }
        return instance;
    }

    /**
     * The mode is ignored, whereas JSR-75 throws IllegalArgumentException for a mode other than
     * READ_ONLY, WRITE_ONLY or READ_WRITE.
     */
    public ContactList openPIMList(int pimListType, int mode) throws PIMException {
        return openList(pimListType, "pim.contacts");
    }

    public ContactList openPIMList(int pimListType, int mode, String name) throws PIMException {
        return openList(pimListType, "pim.contacts." + name);
    }

    private ContactList openList(int pimListType, String property) throws PIMException {
        if (pimListType != CONTACT_LIST) {
            throw new PIMException("list type " + pimListType + " not supported");
        }
        String file = System.getProperty(property);
        if (file == null) {
            throw new PIMException("no contact list: " + property + " is not set");
        }
        Vector items = new Vector();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                readCards(in, items);
            } finally {
                in.close();
            }
        } catch (java.io.IOException e) {
            throw new PIMException(e.toString());
        }
        return new ContactList(items);
    }

    /** Reads vCard records: FN, N, TEL, EMAIL and ADR (TYPE=HOME or TYPE=WORK). */
    private static void readCards(BufferedReader in, Vector items) throws java.io.IOException {
        Contact card = null;
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String head = line.substring(0, colon).toUpperCase();
            String value = line.substring(colon + 1);
            int semi = head.indexOf(';');
            String key = semi < 0 ? head : head.substring(0, semi);
            String params = semi < 0 ? "" : head.substring(semi);
            if (key.equals("BEGIN")) {
                card = new Contact();
            } else if (card == null) {
                continue;
            } else if (key.equals("END")) {
                items.addElement(card);
                card = null;
            } else if (key.equals("FN")) {
                card.add(Contact.FORMATTED_NAME, value, 0);
            } else if (key.equals("N")) {
                card.add(Contact.NAME, splitParts(value, 5), 0);
            } else if (key.equals("TEL")) {
                // TEL and EMAIL values always get attribute 0 whatever their TYPE parameters, so a
                // test for a mobile, home or work number never matches here.
                card.add(Contact.TEL, value, 0);
            } else if (key.equals("EMAIL")) {
                card.add(Contact.EMAIL, value, 0);
            } else if (key.equals("ADR")) {
                int attributes = 0;
                if (params.indexOf("HOME") >= 0) {
                    attributes |= Contact.ATTR_HOME;
                }
                if (params.indexOf("WORK") >= 0) {
                    attributes |= Contact.ATTR_WORK;
                }
                card.add(Contact.ADDR, splitParts(value, 7), attributes);
            }
        }
    }

    private static String[] splitParts(String value, int count) {
        String[] parts = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = value.indexOf(';', start);
            if (end < 0) {
                end = value.length();
            }
            if (start <= value.length()) {
                String part = value.substring(start, end);
                parts[i] = part.length() == 0 ? null : part;
            }
            start = end + 1;
        }
        return parts;
    }
}
