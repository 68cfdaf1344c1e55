/*
 * Reads the device's contact list through the PIM API and turns contacts into Place entries. open
 * must succeed first: it opens a read-only contact list and keeps its item enumeration, which
 * nextItem and nextContact then share and advance. nextItem goes through fetchNext, which can
 * return two entries for one contact across two calls by carrying current and homePending between
 * them. nextItem also drops an entry that equals the one it returned last. close releases the
 * list, and open resets the cursor state for a new pass.
 */
package game.ADR;

import game.StringManager;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/**
 * Walks the device contacts and yields up to two Places per contact, chosen by its address
 * attributes. homePending means a home-address entry is still pending for the current contact.
 */
public final class ContactScanner {

    /**
     * Enumeration over the opened list; null until open succeeds and again after close.
     */
    private Enumeration contacts;
    /**
     * Contact read by the last fetchNext; kept so that a pending home entry can be built from it
     * on the next call.
     */
    private Contact current;
    /**
     * Last Place returned by nextItem, used to drop a repeat of it; open clears it for a new pass.
     */
    private Place currentItem;
    private boolean homePending;
    private boolean hasWorkAddress;
    private PIM pim;
    private ContactList contactList;
    private static ContactScanner instance;

    public final void close () {
    
        if (contactList != null) {
            try {
                contactList.close();
            } catch (Throwable rex) {
            }
        }
        
        contactList = null;
        contacts = null;
        currentItem = null;
    }

    /**
     * Lazily creates the one shared scanner on the first call and returns that same object
     * afterwards.
     */
    public static ContactScanner getInstance () {
    
        if (instance == null) {
        
            instance = new ContactScanner();
        }
        
        return instance;
    }

    public final Place nextItem () {
    
        while (true) {
            Place next = fetchNext();
            if (next == null) {
            
                return null;
            }
            // Only back-to-back entries are compared, by priority, order, title, author and
            // subtitle; an equal entry that is not adjacent is still returned.
            if (currentItem == null || currentItem.compareByKey(next) != 0) {
            
                currentItem = next;
                return next;
            }
        }
    }

    /** Each contact once, with its name, number and e-mail address but no address. */
    public final Place nextContact () {
    
        try {
            if (!contacts.hasMoreElements()) {
            
                return null;
            }
            
            return new Place((Contact) contacts.nextElement(), 0);
        } catch (Throwable rex) {
        
            return null;
        }
    }

    /**
     * Place mode 2 is used when the contact has a work-attributed address, 1 for the pending home
     * entry and 0 when it has neither.
     */
    private Place fetchNext () {
    
        if (!homePending) {
        
            try {
                if (!contacts.hasMoreElements()) {
                
                    return null;
                }
                
                current = (Contact) contacts.nextElement();
            } catch (Throwable rex) {
            
                return null;
            }
            
            int attrs = 0;
            try {
                // Attributes of every address value are ORed together, so a contact with one home
                // and one work address gets both bits: the first call returns mode 2 with
                // homePending set, and the next call returns mode 1. If a read fails partway, the
                // bits gathered so far still count.
                for (int i = 0; i < current.countValues(Contact.ADDR); i++) {
                
                    attrs |= current.getAttributes(Contact.ADDR, i);
                }
            } catch (Throwable rex) {
            }
            
            homePending = (attrs & Contact.ATTR_HOME) != 0;
            hasWorkAddress = (attrs & Contact.ATTR_WORK) != 0;
            if (hasWorkAddress) {
            
                return new Place(current, 2);
            }
            if (!homePending) {
            
                return new Place(current, 0);
            }
        }
        
        if (homePending) {
        
            // Cleared before returning so that the following call moves on to the next contact.
            homePending = false;
            return new Place(current, 1);
        }

        return null;
    }

    /**
     * result is emptied either way; on failure it gets StringManager text 0x367, a colon, a line
     * break and the exception text, and the list is closed.
     */
    public final boolean open (String prompt, StringBuffer result) {
    
        boolean defaultOk = false;
        result.setLength(0);
        currentItem = null;
        homePending = false;
        try {
        
            if (pim == null) {
            
                pim = PIM.getInstance();
            }

            // A non-null prompt is passed as the list name; null opens the default contact list.
            boolean named = (prompt != null);
            if (named) {
            
                contactList = (ContactList) pim.openPIMList(
                    PIM.CONTACT_LIST, PIM.READ_ONLY, prompt);
            } else {
            
                contactList = (ContactList) pim.openPIMList(
                    PIM.CONTACT_LIST, PIM.READ_ONLY);
            }
            
            contacts = contactList.items();
            defaultOk = true;
        } catch (Throwable rex) {
        
            result.append(StringManager.getText(0x367));
            result.append(":\n");
            result.append(rex.toString());
        }
        if (!defaultOk) {
        
            close();
        }
        
        return defaultOk;
    }
}
