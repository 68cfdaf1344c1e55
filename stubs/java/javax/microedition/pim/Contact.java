// Stand-in for JSR-75 javax.microedition.pim.Contact: one contact read by PIM from a tester's vCard file, with the fields and attributes the program reads.
package javax.microedition.pim;

import java.util.Vector;

public class Contact {

    public static final int ADDR = 100;
    public static final int EMAIL = 103;
    public static final int FORMATTED_NAME = 105;
    public static final int NAME = 106;
    public static final int TEL = 115;

    public static final int ADDR_STREET = 2;
    public static final int ADDR_LOCALITY = 3;
    public static final int ADDR_REGION = 4;
    public static final int ADDR_POSTALCODE = 5;
    public static final int ADDR_COUNTRY = 6;

    public static final int NAME_FAMILY = 0;
    public static final int NAME_GIVEN = 1;

    public static final int ATTR_HOME = 8;
    public static final int ATTR_WORK = 512;

    /** Per field: values (String or String[]) and their attributes, in the order read. */
    private final Vector fields = new Vector();
    private final Vector values = new Vector();
    private final Vector attributes = new Vector();

    void add(int field, Object value, int attr) {
        fields.addElement(new Integer(field));
        values.addElement(value);
        attributes.addElement(new Integer(attr));
    }

    private int position(int field, int index) {
        int found = 0;
        for (int i = 0; i < fields.size(); i++) {
            if (((Integer) fields.elementAt(i)).intValue() == field) {
                if (found++ == index) {
                    return i;
                }
            }
        }
        throw new IndexOutOfBoundsException("field " + field + " has no value " + index);
    }

    public int countValues(int field) {
        int count = 0;
        for (int i = 0; i < fields.size(); i++) {
            if (((Integer) fields.elementAt(i)).intValue() == field) {
                count++;
            }
        }
        return count;
    }

    public int getAttributes(int field, int index) {
        return ((Integer) attributes.elementAt(position(field, index))).intValue();
    }

    /**
     * getString and getStringArray cast the stored value, so reading a field with the wrong type
     * throws ClassCastException here, where JSR-75 throws IllegalArgumentException.
     */
    public String getString(int field, int index) {
        return (String) values.elementAt(position(field, index));
    }

    public String[] getStringArray(int field, int index) {
        return (String[]) values.elementAt(position(field, index));
    }
}
