// Stand-in for JSR-75 javax.microedition.pim.ContactList: the contacts read by PIM from a tester's vCard file.
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

public class ContactList {

    private Vector contacts;

    ContactList(Vector contacts) {
        this.contacts = contacts;
    }

    public Enumeration items() throws PIMException {
        if (contacts == null) {
            throw new PIMException("list is closed");
        }
        return contacts.elements();
    }

    public void close() throws PIMException {
        if (contacts == null) {
            throw new PIMException("list is closed");
        }
        contacts = null;
    }
}
