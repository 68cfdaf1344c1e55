package game.ADR;

import game.CsvReader;
import game.DataStore;
import game.TextUtil;
import game.IO.Connection;

import javax.microedition.pim.Contact;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;

import math.CelestialPosition;
import math.GeoPoint;

/**
 * A stored or found place: a favorite, a history entry, a contact, a search result, a POI or a
 * message. The address key lives in the RankedEntry fields: priority = town code, order = town
 * sub code, title = town, author = municipality, flags = municipality kind, subtitle = district,
 * level = district kind, description = street name, notes = street area, sortKey = house number.
 * A Place built with a mode is a record filter (modes 1 to 3) or a sort order (sort modes).
 */
public class Place extends RankedEntry implements RecordFilter, RecordComparator {

    public int id = -1;
    public boolean dirty;
    public int typeCode;
    public String name;
    public String details;
    public String memo;
    public String phone;
    public String contact;
    public String email;
    public String address = "";
    public int kind;
    public String city;
    public String street;
    public String zipCode;
    public String country;
    public String region;
    public String extra;
    public int category;
    public int subCategory;
    public String note;
    public long created;
    public long timestamp;
    public int count;
    public int color;
    public String label;
    public String[] tags;
    public int flagsA;
    public int flagsB;
    public int version;
    public int regionB;
    public CelestialPosition position;
    public int offsetX;
    public int offsetY;
    public int iconIndex = -1;
    public boolean selected;
    public int origin;
    public String detail;
    public String[] extras;
    public String[] infoLines;
    public String townCodeText;
    public String subDistrict;
    public int subDistrictKind;
    public String code;
    public String website;
    public String extraInfo = "";
    public int extraCode;
    public String profiles;
    public int kindCode;
    public int pocketPcFlag;
    // Read by AddressScreen: the user confirmed this address, it is the current position, the
    // address it was linked to, and a result's road distance, travel time (s) and air distance
    // (m; the three numbers that lead a POI's stamp, kept in the stored record)
    public boolean confirmed;
    public boolean isCurrentPosition;
    public Place linkedAddress;
    public int distance;
    public int duration;
    public int airDistance;

    /** Filter or sort mode; 0 for a plain place. */
    private int mode;
    private String filterName;
    private Place filterPlace;

    public Place() {
        position = new CelestialPosition();
    }

    public Place(Place src) {
        position = new CelestialPosition();
        copyFrom(src);
    }

    public Place(GeoPoint point) {
        position = new CelestialPosition(point);
    }

    /**
     * Reads a phone contact. addressKind 1 takes the home address, 2 the work address, 0 none.
     */
    public Place(Contact item, int addressKind) {
        position = new CelestialPosition();
        contact = readString(item, Contact.FORMATTED_NAME);
        if (contact == null) {
            String[] parts = readArray(item, Contact.NAME, 0);
            if (parts != null) {
                contact = join(parts[Contact.NAME_GIVEN], parts[Contact.NAME_FAMILY], " ");
            }
        }
        if (contact == null) {
            contact = "";
        }
        // the key ContactScanner tells one item from the next by: the contact, its town and street
        author = contact;
        phone = readString(item, Contact.TEL);
        email = readString(item, Contact.EMAIL);
        if (addressKind == 0) {
            return;
        }
        int attr = addressKind == 1 ? Contact.ATTR_HOME : Contact.ATTR_WORK;
        try {
            for (int i = 0; i < item.countValues(Contact.ADDR); i++) {
                if ((item.getAttributes(Contact.ADDR, i) & attr) != 0) {
                    String[] parts = readArray(item, Contact.ADDR, i);
                    if (parts != null) {
                        setStreetLine(parts[Contact.ADDR_STREET]);
                        // the address search reads the town and street typed in city and street
                        street = description;
                        city = title = nonNull(parts[Contact.ADDR_LOCALITY]);
                        subtitle = parts[Contact.ADDR_STREET];
                        zipCode = parts[Contact.ADDR_POSTALCODE];
                        region = parts[Contact.ADDR_REGION];
                        country = parts[Contact.ADDR_COUNTRY];
                    }
                    break;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** A sort order for DataStore cursors and lists. */
    public Place(int sortMode) {
        mode = sortMode;
    }

    /** A record filter: mode 2 matches the same place exactly, mode 3 the same address key. */
    public Place(int filterMode, Place ref) {
        mode = filterMode;
        filterPlace = ref;
    }

    /** A record filter: mode 1 matches places with this name. */
    public Place(int filterMode, String ref) {
        mode = filterMode;
        filterName = ref;
    }

    private static String readString(Contact item, int field) {
        try {
            if (item.countValues(field) > 0) {
                return item.getString(field, 0);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static String[] readArray(Contact item, int field, int index) {
        try {
            if (item.countValues(field) > index) {
                return item.getStringArray(field, index);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static String join(String a, String b, String sep) {
        if (!TextUtil.isNotEmpty(a)) {
            return TextUtil.isNotEmpty(b) ? b : null;
        }
        if (!TextUtil.isNotEmpty(b)) {
            return a;
        }
        return a + sep + b;
    }

    /**
     * Splits "Kerkstraat 12a" into the street name and the house number: the last word is the
     * house number when it starts with a digit.
     */
    private void setStreetLine(String line) {
        line = nonNull(line).trim();
        int space = line.lastIndexOf(' ');
        if (space > 0 && space + 1 < line.length() && Character.isDigit(line.charAt(space + 1))) {
            description = line.substring(0, space).trim();
            sortKey = line.substring(space + 1);
        } else {
            description = line;
            sortKey = "";
        }
    }

    /** Copies every field of src, the position as a new point. */
    public final void copyFrom(Place src) {
        copyFrom((RankedEntry) src);
        gridX = src.gridX;
        gridY = src.gridY;
        id = src.id;
        typeCode = src.typeCode;
        name = src.name;
        details = src.details;
        memo = src.memo;
        phone = src.phone;
        contact = src.contact;
        email = src.email;
        address = src.address;
        kind = src.kind;
        city = src.city;
        street = src.street;
        zipCode = src.zipCode;
        country = src.country;
        region = src.region;
        distance = src.distance;
        airDistance = src.airDistance;
        extra = src.extra;
        category = src.category;
        subCategory = src.subCategory;
        note = src.note;
        created = src.created;
        timestamp = src.timestamp;
        duration = src.duration;
        count = src.count;
        color = src.color;
        label = src.label;
        tags = src.tags;
        flagsA = src.flagsA;
        flagsB = src.flagsB;
        version = src.version;
        regionB = src.regionB;
        if (src.position != null) {
            position = new CelestialPosition(src.position);
        }
        offsetX = src.offsetX;
        offsetY = src.offsetY;
        iconIndex = src.iconIndex;
        origin = src.origin;
        detail = src.detail;
        extras = src.extras;
        infoLines = src.infoLines;
        townCodeText = src.townCodeText;
        subDistrict = src.subDistrict;
        subDistrictKind = src.subDistrictKind;
        isCurrentPosition = src.isCurrentPosition;
        linkedAddress = src.linkedAddress;
        code = src.code;
        website = src.website;
        extraInfo = src.extraInfo;
        extraCode = src.extraCode;
    }

    public static Place copyOf(Place src) {
        return src == null ? null : new Place(src);
    }

    /** Clears the selection state of a place shown as details. */
    public final void clearState() {
        selected = false;
        dirty = false;
    }

    /** Called before a place is written: a new place gets its creation time and a name. */
    public final void prepare() {
        if (created == 0L) {
            created = System.currentTimeMillis();
        }
        if (timestamp == 0L) {
            timestamp = created;
        }
        // Of the address the record keeps only the town, street and house number (city,
        // street, sortKey): a place is stored under its title as name (a contact's name, else its text).
        if (!TextUtil.isNotEmpty(name)) {
            name = getTitle();
        }
        // a found address holds its town and street in title and description
        if (!TextUtil.isNotEmpty(city)) {
            city = title;
        }
        if (!TextUtil.isNotEmpty(street)) {
            street = description;
        }
    }

    /** A place counts while it has a name, a contact, a phone number or a valid position. */
    public final boolean isActive() {
        return TextUtil.isNotEmpty(name) || TextUtil.isNotEmpty(contact) || TextUtil.isNotEmpty(phone)
            || (position != null && position.isValid());
    }

    /** The user's own details: true once a name, phone number or e-mail address is set. */
    public final boolean hasData() {
        return TextUtil.isNotEmpty(name) || TextUtil.isNotEmpty(phone) || TextUtil.isNotEmpty(email);
    }

    /** Fills the fields this place leaves empty from the given defaults; withPosition also the position. */
    public final void applyDefaults(Place defaults, boolean withPosition) {
        if (defaults == null) {
            return;
        }
        if (!TextUtil.isNotEmpty(country)) {
            country = defaults.country;
        }
        if (!TextUtil.isNotEmpty(region)) {
            region = defaults.region;
        }
        if (!TextUtil.isNotEmpty(zipCode)) {
            zipCode = defaults.zipCode;
        }
        if (!TextUtil.isNotEmpty(city)) {
            city = defaults.city;
        }
        if (withPosition && !position.isValid() && defaults.position != null) {
            defaults.position.copyTo(position);
        }
    }

    /** A POI of category 9998 carries its tags in the extra strings. */
    public final void normalize() {
        if (extras != null) {
            tags = extras;
            extras = null;
        }
        finishLoad();
    }

    /** A feedback point: the first tag is its name, the second its description. */
    public final void finishLoad() {
        if (tags != null) {
            if (tags.length > 0 && !TextUtil.isNotEmpty(name)) {
                name = tags[0];
            }
            if (tags.length > 1 && !TextUtil.isNotEmpty(details)) {
                details = tags[1];
            }
        }
    }

    /**
     * Compares what a stored record keeps of the place: its title (a found address is stored under
     * its text as name, see prepare), contact and phone (a missing one is stored as ""), its street,
     * house number and town (a contact's home and work address), then the positions. Positions
     * closer than tolerance in both axes count as equal.
     */
    public final int compareWith(Place other, int tolerance) {
        int c = compareText(getTitle(), other.getTitle());
        if (c == 0) {
            c = compareText(getContactName(), other.getContactName());
        }
        if (c == 0) {
            c = compareText(getPhoneText(), other.getPhoneText());
        }
        if (c == 0) {
            c = compareText(getLocationText(), other.getLocationText());
        }
        if (c == 0 && position != null && other.position != null) {
            int d = position.getLon() - other.position.getLon();
            if (d > tolerance || -d > tolerance) {
                return d;
            }
            d = position.getLat() - other.position.getLat();
            if (d > tolerance || -d > tolerance) {
                return d;
            }
        }
        return c;
    }

    public final int compareWith(Place other) {
        return compareWith(other, 0);
    }

    public final int compareTo(Place other) {
        return compareWith(other, 0);
    }

    private static int compareText(String a, String b) {
        if (a == null || b == null) {
            return (a == null ? 0 : 1) - (b == null ? 0 : 1);
        }
        return TextUtil.compareIgnoreCase(a, b);
    }

    /**
     * The sort order of a Place built with a sort mode: 1 by name, 2 newest first, 3 by kind then
     * name, 4 by road distance, 5 by air distance (nearest first), any other by the address key.
     */
    public final int compare(Place a, Place b) {
        switch (mode) {
            case 1:
                return compareText(a.name, b.name);
            case 2:
                return a.timestamp == b.timestamp ? 0 : (a.timestamp > b.timestamp ? -1 : 1);
            case 3:
                return a.kind != b.kind ? a.kind - b.kind : compareText(a.name, b.name);
            case 4:
                return a.distance - b.distance;
            case 5:
                return a.airDistance - b.airDistance;
            default:
                return a.compareAll(b);
        }
    }

    public final int compare(byte[] rec1, byte[] rec2) {
        Place a = DataStore.parsePlace(rec1, false);
        Place b = DataStore.parsePlace(rec2, false);
        if (a == null || b == null) {
            return RecordComparator.EQUIVALENT;
        }
        int c = compare(a, b);
        return c < 0 ? RecordComparator.PRECEDES : (c > 0 ? RecordComparator.FOLLOWS : RecordComparator.EQUIVALENT);
    }

    public final boolean matches(Place candidate) {
        switch (mode) {
            case 1:
                return filterName != null && filterName.equals(candidate.name);
            case 2:
                return candidate.compareWith(filterPlace) == 0;
            case 3:
                return candidate.compareByKey(filterPlace) == 0;
            default:
                return mode == 0 || candidate.kind == mode - 100;
        }
    }

    public final boolean matches(byte[] candidate) {
        Place place = DataStore.parsePlace(candidate, false);
        return place != null && matches(place);
    }

    /** The record filter for a result list mode: 0 lists all, another mode only that kind. */
    public static Place codeFor(int listMode) {
        return listMode == 0 ? null : new Place(100 + listMode, (String) null);
    }

    /** A result whose details the server holds under its code. */
    public final boolean hasOnlineDetails() {
        return TextUtil.isNotEmpty(code);
    }

    public final String getTitle() {
        if (TextUtil.isNotEmpty(name)) {
            return name;
        }
        if (TextUtil.isNotEmpty(contact)) {
            return contact;
        }
        return getLocationText();
    }

    public final String getSubtitle() {
        if (TextUtil.isNotEmpty(details)) {
            return details;
        }
        return getLocationText();
    }

    public final String getContactName() {
        return contact == null ? "" : contact;
    }

    public final String getPhoneText() {
        return phone == null ? "" : phone;
    }

    public final String getMessageText() {
        return memo == null ? "" : memo;
    }

    public final String getCountText() {
        return count + "x";
    }

    /**
     * "street house, town", leaving out the parts that are empty; without street name or town (a
     * stored record keeps neither) the street and town the record keeps.
     */
    public final String getLocationText() {
        StringBuffer buffer = new StringBuffer();
        String road = TextUtil.isNotEmpty(description) ? description : street;
        String town = TextUtil.isNotEmpty(title) ? title : city;
        if (TextUtil.isNotEmpty(road)) {
            buffer.append(road);
            if (TextUtil.isNotEmpty(sortKey)) {
                buffer.append(' ').append(sortKey);
            }
        }
        if (TextUtil.isNotEmpty(town)) {
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            buffer.append(town);
        }
        return buffer.toString();
    }

    /** Title and location on separate lines, with the phone number when there is one. */
    public final String getSummary() {
        StringBuffer buffer = new StringBuffer(getTitle());
        String location = getLocationText();
        if (location.length() > 0 && !location.equals(buffer.toString())) {
            buffer.append('\n').append(location);
        }
        if (TextUtil.isNotEmpty(phone)) {
            buffer.append('\n').append(phone);
        }
        return buffer.toString();
    }

    /** The user's details under a shared text: name, address, phone and e-mail, a line each. */
    public final void appendSignature(StringBuffer buffer) {
        String[] lines = { name, address, phone, email };
        boolean first = true;
        for (int i = 0; i < lines.length; i++) {
            if (TextUtil.isNotEmpty(lines[i])) {
                if (!first) {
                    buffer.append('\n');
                }
                buffer.append(lines[i]);
                first = false;
            }
        }
    }

    /** Name and phone number on one line. */
    public final void appendShortSignature(StringBuffer buffer) {
        String line = join(name, phone, " ");
        if (line != null) {
            buffer.append(line);
        }
    }

    /**
     * Stores this queued place in the server's address book (J2MESetAddr.asp) with the request text
     * its record holds (details, as "Send flag-it queue" sends it); true once it is stored.
     */
    public final boolean synchronize() {
        return new Connection("/j2me/J2MESetAddr.asp", details, true, null).isOk();
    }

    /** The parameters of J2MESetAddr.asp, named as in the address requests. */
    public final String toQuery() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("n=").append(Connection.urlEncode(name));
        buffer.append("&ap=").append(Connection.urlEncode(title));
        buffer.append("&ac=").append(priority);
        buffer.append("&acs=").append(order);
        buffer.append("&as=").append(Connection.urlEncode(description));
        buffer.append("&ah=").append(Connection.urlEncode(sortKey));
        buffer.append("&x=").append(position.getLon());
        buffer.append("&y=").append(position.getLat());
        return buffer.toString();
    }

    /**
     * The fields parseFrom reads, comma separated and quoted: kind, name, town, town code, town
     * sub code, municipality, municipality kind, district, district kind, street, street area,
     * house number, zip code, phone, x, y and, when full, the note.
     */
    public final String encode(boolean full) {
        CsvReader out = new CsvReader();
        out.appendInt(kind);
        out.append(quote(name));
        // a place read back from its record keeps its town and street in city and street
        out.append(quote(TextUtil.isNotEmpty(title) ? title : city));
        out.appendInt(priority);
        out.appendInt(order);
        out.append(quote(author));
        out.appendInt(flags);
        out.append(quote(subtitle));
        out.appendInt(level);
        out.append(quote(TextUtil.isNotEmpty(description) ? description : street));
        out.append(quote(notes));
        out.append(quote(sortKey));
        out.append(quote(zipCode));
        out.append(quote(phone));
        out.appendInt(position.getLon());
        out.appendInt(position.getLat());
        if (full) {
            out.append(quote(note));
        }
        return out.toString();
    }

    private static String quote(String s) {
        return "\"" + (s == null ? "" : s) + "\"";
    }

    /** Reads what encode wrote; false when a number is missing or not a number. */
    public final boolean parseFrom(CsvReader in, boolean full) {
        int[] numbers = new int[2];
        kind = TextUtil.parseInt(in.readString(), -1);
        name = in.readString();
        title = in.readString();
        priority = TextUtil.parseInt(in.readString(), 0);
        order = TextUtil.parseInt(in.readString(), 0);
        author = in.readString();
        flags = TextUtil.parseInt(in.readString(), 0);
        subtitle = in.readString();
        level = TextUtil.parseInt(in.readString(), 0);
        description = in.readString();
        notes = in.readString();
        sortKey = in.readString();
        zipCode = in.readString();
        phone = in.readString();
        for (int i = 0; i < 2; i++) {
            String s = in.readString();
            numbers[i] = TextUtil.parseInt(s, Integer.MIN_VALUE);
            if (numbers[i] == Integer.MIN_VALUE) {
                return false;
            }
        }
        if (kind < 0) {
            return false;
        }
        position.set(numbers[0], numbers[1]);
        if (full) {
            note = in.readString();
        }
        return true;
    }

    /** An e-mail address: text, one '@', and a dot in the domain, without spaces. */
    public static boolean isValidEmail(String s) {
        if (s == null || s.indexOf(' ') >= 0) {
            return false;
        }
        int at = s.indexOf('@');
        if (at < 1 || s.indexOf('@', at + 1) >= 0) {
            return false;
        }
        int dot = s.lastIndexOf('.');
        return dot > at + 1 && dot < s.length() - 1;
    }

    /** A phone number: an optional leading '+' and at least three digits, nothing else. */
    public static boolean isValidPhone(String s) {
        if (s == null) {
            return false;
        }
        int digits = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch >= '0' && ch <= '9') {
                digits++;
            } else if (!(ch == '+' && i == 0)) {
                return false;
            }
        }
        return digits >= 3;
    }

    /** Puts "http://" in front of an address that names no scheme. */
    public static String normalizeUrl(String s) {
        if (s.indexOf("://") < 0) {
            return "http://" + s;
        }
        return s;
    }

    /** An http URL with a host name and no spaces. */
    public static boolean isValidUrl(String s) {
        if (s == null || !s.startsWith("http://") || s.indexOf(' ') >= 0) {
            return false;
        }
        int end = s.indexOf('/', 7);
        if (end < 0) {
            end = s.length();
        }
        return end > 7 && s.substring(7, end).indexOf('.') > 0;
    }
}
