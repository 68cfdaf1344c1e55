package game.NAV;

/**
 * A route as the route server sent it: its manoeuvres (NavItems) with the totals, and what is left
 * of it while it is followed. Navigator fills and updates it.
 */
public final class RouteData
{
    /** Changes with every new route, so a screen can tell that its list is stale. */
    public static int KEY;

    /** Number of manoeuvres, the destination item not counted. */
    public int itemCount;

    /** The window loaded by loadWindow: items[0] is the manoeuvre at the window's first index. */
    public NavItem[] items;

    /** False while no route has arrived. */
    public boolean isValid;

    /** The server answered with an error. */
    public boolean hasError;

    /** Meters and seconds from the position to the destination. */
    public int remainingDistance;
    public int remainingTime;

    /** Meters and seconds from the position to the chosen place. */
    public int placeDistance;
    public int placeTime;

    /** Length of the whole route in decimeters, and its time in seconds. */
    public int totalDistance;
    public int totalTime;

    /** Index of the manoeuvre being driven to, -1 before the route is followed. */
    public int startIndex = -1;

    /** All manoeuvres, the destination item last. */
    NavItem[] all;

    RouteData(NavItem[] all)
    {
        this.all = all;
        itemCount = all.length - 1;
        items = all;
        KEY++;
    }

    /**
     * Make items[] hold count manoeuvres from index first on (fewer at the end of the route).
     */
    public final void loadWindow(int first, int count)
    {
        if (first < 0)
            first = 0;
        if (first > all.length)
            first = all.length;
        if (first + count > all.length)
            count = all.length - first;
        if (count < 0)
            count = 0;
        items = new NavItem[count];
        System.arraycopy(all, first, items, 0, count);
    }

    public final NavItem getDestinationItem()
    {
        return all[all.length - 1];
    }
}
