// Stand-in for JSR-75 javax.microedition.pim.PIMException: the error a contact list that cannot be opened or read throws.
package javax.microedition.pim;

public class PIMException extends Exception {

    public PIMException(String detailMessage) {
        super(detailMessage);
    }
}
