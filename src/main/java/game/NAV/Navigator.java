package game.NAV;

import game.ADR.Place;
import game.GPS.GpsManager;
import game.GPS.GpsStatus;
import game.IO.Connection;
import game.IO.ConnectionListener;
import game.MEDIA.AudioPlayer;
import game.TextUtil;
import math.GeoPoint;

/**
 * The route engine: asks the route server for a route, keeps it in a RouteData, follows the GPS
 * fixes along its manoeuvres and tells MapViewer (through game.Navigator.notifyRouteUpdate) and
 * AudioPlayer the next manoeuvre.
 * <p>
 * Route request: POST /j2me/J2MERoute.asp, form fields as in the other /j2me/*.asp requests:
 * <pre>
 *   c=<route type 0..3>&rc=<1 recalculation, else 0>
 *   then the start: from a given origin  &x=<lon>&y=<lat>
 *                   else the GPS fix as GpsStatus.appendQuery(true) writes it:
 *                   &lt=..&gt=..&sp=<speed m/h>[&hc=1&cs=<course deg>]&x=<lon>&y=<lat>
 *   &tx=<destination lon>&ty=<destination lat>
 * </pre>
 * lon/lat are in GeoPoint.getLon/getLat units (degrees * 100000).
 * <p>
 * Reply: Connection's API reply (see game.IO.Connection): a status line, 0 when a route follows,
 * else the error (20004: no route found), a message line, then one value a line in this order
 * (int: a decimal number, str: the line's text, UTF-8):
 * <pre>
 *   int  routeId      the server's id of this route, sent back in POI requests along the route
 *   int  totalDist    decimeters
 *   int  totalTime    seconds
 *   int  altCount     0..9 alternative routes (F1..F9), then per alternative:
 *        int time (s), int dist (m)
 *   int  itemCount    manoeuvres including the destination (the last one, type 5), then per item:
 *        int  type       manoeuvre code = symbol key: 2 straight on, 17/20 turn left/right,
 *                        38 turn back, 41/42 exit left/right, 48/49 fork left/right, 53/54 keep
 *                        left/right (these from /res/symbols.dat), 33 roundabout (angle, exit),
 *                        5 destination
 *        int  lon, int lat
 *        int  dist       meters from the previous manoeuvre (or the start)
 *        int  time       seconds from the previous manoeuvre (or the start)
 *        str  street     name of the road taken at the manoeuvre
 *        str  toward     direction or town shown after it
 *        str  roadNumber
 *        str  place
 *        int  exit       exit number of a roundabout (else 0)
 *        int  angle      exit angle of a roundabout, degrees clockwise from the entry
 *        int  lanes      lane count shown beside ramp symbols
 *        int  left, int center, int right   branch counts shown beside junction symbols
 *        int  variant    symbol variant (lane position)
 *        int  limit      speed limit (km/h) at a warning point on the part, 0 for none
 *        int  flags      1 clockwise roundabout, 2 camera warning, 4 section control warning,
 *                        8 U-turn, 16 at traffic lights, 32 one-way, 64 exit is on the left
 * </pre>
 */
public final class Navigator implements ConnectionListener
{
    private static Navigator instance;

    /** Distance (m) at which a manoeuvre counts as reached. */
    private static final int REACHED = 30;

    /** Distance (m) from the route beyond which the position is off the route. */
    private static final int OFF_ROUTE = 80;

    public RouteData route;

    /** Navigation is suspended: fixes are not followed. */
    public boolean idle;

    /** The route is only calculated (a plan): it is shown, not followed. */
    public boolean simulating;

    /** 0 none, 1 on the route, 2 off the route, 3 waiting for a fix, 4 fix lost, 5 recalculating. */
    public int routeStatus;

    /** Route type 0..3 (texts 439..442). */
    public int routeIndex;

    /** Speed (percent) the times of a planned route are shown for. */
    public int zoomLevel = 100;

    /** Seconds the vehicle has stood still. */
    public int elapsedSeconds;

    /** Meters driven since the route started. */
    public int trackDistance;

    /** Alternative routes F1..F9: count, times (s) and distances (m). */
    public int pointCount;
    public int[] timeHours = new int[9];
    public int[] distances = new int[9];

    public Place originPlace;
    public Place destinationPlace;

    /** The destination when it is a point of interest, else null. */
    public Place selectedPlace;

    /** Length of the route in meters. */
    public int totalDistance;

    /** The last position followed along the route, null before the first. */
    public Place currentLocation;

    private int statusCode;
    private int progress;
    private Connection connection;
    private int routeId;
    private int itemIndex;
    private int itemDistance;
    private int offRouteDistance;
    private int offRouteCount;
    private int announced;
    private int lastFixTime;
    private int stoppedSince;
    private boolean pauseAsked;
    private boolean paused;
    private boolean viewerActive;
    private boolean recalculating;
    private int maxSpeed;
    private int lastLon;
    private int lastLat;

    public static Navigator getInstance()
    {
        if (instance == null)
            instance = new Navigator();
        return instance;
    }

    // ---------------------------------------------------------------- the route request

    /**
     * Ask the server for a route to dest, from origin or, when origin is null, from the GPS fix.
     * calcOnly only shows the route (simulating); recalc marks a recalculation of the route.
     */
    public final void startRoute(Place origin, Place dest, boolean recalc, boolean calcOnly, boolean fromOrigin)
    {
        if (dest == null)
            return;
        if (connection != null)
            connection.cancel();
        originPlace = fromOrigin ? origin : null;
        destinationPlace = dest;
        selectedPlace = dest.category != 0 ? dest : null;
        simulating = calcOnly;
        idle = false;
        paused = false;

        StringBuffer buffer = new StringBuffer();
        buffer.append("c=");
        buffer.append(routeIndex);
        buffer.append("&rc=");
        buffer.append(recalc ? 1 : 0);
        if (origin != null) {
            buffer.append("&x=");
            buffer.append(origin.position.getLon());
            buffer.append("&y=");
            buffer.append(origin.position.getLat());
        } else
            GpsManager.getInstance().fix.appendQuery(true, buffer);
        buffer.append("&tx=");
        buffer.append(dest.position.getLon());
        buffer.append("&ty=");
        buffer.append(dest.position.getLat());

        recalculating = recalc;
        statusCode = recalc ? 20104 : 20102;
        routeStatus = recalc ? 5 : 0;
        progress = 0;
        notifyViewer(0);
        connection = new Connection("/j2me/J2MERoute.asp", buffer.toString(), true, this);
        connection.enableProgress();
        connection.start();
    }

    /** Recalculate the route from the position, with the current route type. */
    public final void resetRoute()
    {
        if (destinationPlace != null)
            startRoute(simulating ? originPlace : null, destinationPlace, true, simulating, simulating);
    }

    /** Choose route type index and calculate the route again. */
    public final void selectLine(int index)
    {
        routeIndex = index;
        resetRoute();
    }

    public final void stop()
    {
        if (connection != null)
            connection.cancel();
        connection = null;
        route = null;
        destinationPlace = null;
        originPlace = null;
        selectedPlace = null;
        currentLocation = null;
        statusCode = 0;
        routeStatus = 0;
        pointCount = 0;
        totalDistance = 0;
        notifyViewer(0x1000);
        game.Navigator.notifyRouteChanged();
    }

    public final boolean isRouting()
    {
        return route != null || connection != null;
    }

    public final int onConnectionData(Connection reader)
    {
        if (reader != connection)
            return 10002;
        routeId = reader.readInt(0);
        int total = reader.readInt(0);
        int totalTime = reader.readInt(0);
        int alternatives = reader.readInt(0);
        if (alternatives < 0 || alternatives > 9)
            return 10016;
        for (int i = 0; i < alternatives; i++) {
            timeHours[i] = reader.readInt(0);
            distances[i] = reader.readInt(0);
        }
        int count = reader.readInt(0);
        if (count < 1)
            return 10016;
        NavItem[] items = new NavItem[count];
        int cumulative = 0;
        int elapsed = 0;
        for (int i = 0; i < count; i++) {
            NavItem item = items[i] = new NavItem();
            item.symbolType = reader.readInt(0);
            item.longitude = reader.readInt(0);
            item.latitude = reader.readInt(0);
            item.distance = reader.readInt(0);
            item.elapsedTime = elapsed;
            elapsed += reader.readInt(0);
            cumulative += item.distance;
            item.cumulativeDistance = cumulative;
            item.hasSecondary = true;
            item.primaryText = reader.readString();
            item.secondaryText = reader.readString();
            item.roadNumber = reader.readString();
            item.placeName = reader.readString();
            item.fallbackText = item.placeName;
            item.routeNumber = reader.readInt(0);
            item.angle = reader.readInt(0);
            item.segments = reader.readInt(0);
            item.leftCount = (short) reader.readInt(0);
            item.centerCount = (short) reader.readInt(0);
            item.rightCount = (short) reader.readInt(0);
            item.lanePosition = reader.readInt(0);
            item.warningLevel = reader.readInt(0);
            int flags = item.flags = reader.readInt(0);
            item.isClockwise = (flags & 1) != 0;
            item.primaryWarning = (flags & 2) != 0;
            item.secondaryWarning = (flags & 4) != 0;
            item.hasWarning = item.warningLevel > 0 && (flags & 6) != 0;
            item.isUTurn = (flags & 8) != 0;
            item.atTrafficLights = (flags & 16) != 0;
            item.isOneWay = (flags & 32) != 0;
            item.isLeftSide = (flags & 64) != 0;
            item.sizeLimit = item.symbolType;
        }
        RouteData data = new RouteData(items);
        data.isValid = true;
        data.totalDistance = total;
        data.totalTime = totalTime;
        pointCount = alternatives;
        totalDistance = total / 10;
        // a plan stands at its start: its current manoeuvre is the first one after it
        itemIndex = simulating && count > 1 ? 1 : 0;
        announced = 0;
        offRouteCount = 0;
        trackDistance = 0;
        maxSpeed = 0;
        lastLon = 0;
        route = data;
        statusCode = 20101;
        routeStatus = simulating ? 0 : 3;
        data.startIndex = simulating ? -1 : 0;
        itemDistance = items[itemIndex].distance;
        updateRemaining(itemDistance);
        return 0;
    }

    public final void onConnectionDone(Connection reader, int status)
    {
        if (reader != connection)
            return;
        connection = null;
        if (status == 10002)
            return;
        if (status != 0) {
            // the server found no route (20004), or the request failed (Connection's codes)
            statusCode = status;
            RouteData failed = new RouteData(new NavItem[] { new NavItem() });
            failed.isValid = status == 20004;
            failed.hasError = true;
            route = failed;
            notifyViewer(0x1000);
            return;
        }
        notifyViewer(simulating ? 0x1400 : 0x1000);
        if (!simulating)
            updateGps(true);
        if (!recalculating)
            game.Navigator.showRouteSearch(true);
    }

    public final boolean onProgress(Connection reader, int got, int total)
    {
        if (total > 0) {
            progress = (int) (100L * got / total);
            statusCode = 20111;
        }
        return true;
    }

    /** Add the route's id to a POI search along the route. */
    public final void appendRoute(StringBuffer buffer)
    {
        if (route != null && route.isValid) {
            buffer.append("&rid=");
            buffer.append(routeId);
        }
    }

    /** Add the remaining part of the trip (the next manoeuvre's index) to a POI search. */
    public final void appendTrip(StringBuffer buffer)
    {
        buffer.append("ri=");
        buffer.append(itemIndex);
    }

    // ---------------------------------------------------------------- following the fixes

    /** Follow the GPS fix along the route; called on each GPS update. */
    public final synchronized void updateGps(boolean changed)
    {
        RouteData r = route;
        if (r == null || !r.isValid || r.hasError || simulating || idle || paused || statusCode == 20109
                || connection != null)
            return;
        GpsStatus fix = GpsManager.getInstance().fix;
        int now = TextUtil.currentTimeInt();
        if (!fix.isUsable()) {
            int status = lastFixTime != 0 && now - lastFixTime > 20000 ? 4 : 3;
            if (status != routeStatus) {
                routeStatus = status;
                notifyViewer(0);
            }
            return;
        }
        lastFixTime = now;
        if (!changed)
            return;
        int lon = fix.position.getLon();
        int lat = fix.position.getLat();
        if (lastLon != 0)
            trackDistance += distance(lastLon, lastLat, lon, lat);
        lastLon = lon;
        lastLat = lat;
        currentLocation = new Place(fix.position);
        if (fix.speed > maxSpeed)
            maxSpeed = fix.speed;
        int flags = follow(lon, lat);
        flags |= checkStandstill(fix.speed, now);
        // with nothing else to tell, 0x2000 has MapViewer redraw the distances for the new fix
        notifyViewer(flags != 0 ? flags : 0x2000);
        try {
            if ((flags & 0x800) == 0)
                AudioPlayer.getInstance().playIfIdle();
        } catch (Throwable e) {
        }
    }

    /** Move along the manoeuvres for a position; returns the flags for the viewer. */
    private int follow(int lon, int lat)
    {
        NavItem[] items = route.all;
        int last = items.length - 1;
        int index = itemIndex;
        int d = distance(lon, lat, items[index].longitude, items[index].latitude);
        // a manoeuvre is passed when it is reached, or when the next one is nearer than the
        // part between them is long
        while (index < last) {
            NavItem next = items[index + 1];
            int dn = distance(lon, lat, next.longitude, next.latitude);
            if (d > REACHED && dn >= next.distance)
                break;
            index++;
            d = dn;
        }
        int flags = 0;
        if (index != itemIndex) {
            itemIndex = index;
            route.startIndex = index;
            announced = 0;
            flags = 0x1000;
        }
        itemDistance = d;
        if (index == last && d <= REACHED) {
            statusCode = 20109;
            routeStatus = 0;
            updateRemaining(0);
            return 0x800;
        }
        // off the route: farther from the part being driven than OFF_ROUTE
        offRouteDistance = index == 0 ? 0 : segmentDistance(lon, lat, items[index - 1], items[index]);
        if (offRouteDistance > OFF_ROUTE) {
            routeStatus = 2;
            if (++offRouteCount >= 3) {
                offRouteCount = 0;
                startRoute(null, destinationPlace, true, false, false);
                return flags;
            }
        } else {
            offRouteCount = 0;
            routeStatus = 1;
        }
        statusCode = index == last ? 20110 : 20101;
        updateRemaining(d);
        return flags;
    }

    /** Offer a pause (flag 0x100) after two minutes of standing still. */
    private int checkStandstill(int speed, int now)
    {
        if (speed >= 3000) {
            stoppedSince = 0;
            elapsedSeconds = 0;
            pauseAsked = false;
            return 0;
        }
        if (stoppedSince == 0)
            stoppedSince = now;
        elapsedSeconds = (now - stoppedSince) / 1000;
        if (elapsedSeconds >= 120 && !pauseAsked) {
            pauseAsked = true;
            return 0x100;
        }
        return 0;
    }

    private void updateRemaining(int d)
    {
        RouteData r = route;
        NavItem item = r.all[itemIndex];
        int left = r.totalDistance / 10 - item.cumulativeDistance;
        r.remainingDistance = r.placeDistance = d + left;
        int part = partEnd(itemIndex) - item.elapsedTime;
        int partLeft = item.distance <= 0 ? 0 : (int) ((long) part * d / item.distance);
        r.remainingTime = r.placeTime = r.totalTime - partEnd(itemIndex) + partLeft;
    }

    /** Seconds from the start to the end of part index. */
    private int partEnd(int index)
    {
        NavItem[] items = route.all;
        return index + 1 < items.length ? items[index + 1].elapsedTime : route.totalTime;
    }

    /** Meters between two points in GeoPoint.getLon/getLat units, on a plane. */
    static int distance(int lon1, int lat1, int lon2, int lat2)
    {
        double dy = (lat2 - lat1) * 1.1132;
        double dx = (lon2 - lon1) * 1.1132 * Math.cos(Math.toRadians(lat1 / 100000.0));
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /** Meters from a point to the part between two manoeuvres. */
    private static int segmentDistance(int lon, int lat, NavItem a, NavItem b)
    {
        double k = Math.cos(Math.toRadians(lat / 100000.0));
        double bx = (b.longitude - a.longitude) * k;
        double by = b.latitude - a.latitude;
        double px = (lon - a.longitude) * k;
        double py = lat - a.latitude;
        double len = bx * bx + by * by;
        double t = len > 0 ? (px * bx + py * by) / len : 0;
        if (t < 0)
            t = 0;
        if (t > 1)
            t = 1;
        double dx = px - t * bx;
        double dy = py - t * by;
        return (int) (Math.sqrt(dx * dx + dy * dy) * 1.1132);
    }

    private void notifyViewer(int flags)
    {
        if (viewerActive || flags != 0)
            game.Navigator.notifyRouteUpdate(flags);
    }

    // ---------------------------------------------------------------- what the screens read

    public final RouteData currentRoute()
    {
        return route;
    }

    private boolean following()
    {
        return route != null && route.isValid && !route.hasError;
    }

    /** The manoeuvre driven to, null without a route. */
    public final NavItem currentItem()
    {
        if (!following())
            return null;
        return route.all[itemIndex];
    }

    /** The manoeuvre after the current one. */
    public final NavItem nextItem()
    {
        if (!following() || itemIndex + 1 >= route.all.length)
            return null;
        return route.all[itemIndex + 1];
    }

    /** The item whose road name the info line shows. */
    public final NavItem nearestItem()
    {
        return currentItem();
    }

    /** Code of the current manoeuvre; 210 once the destination is reached, 0 without one. */
    public final int currentCode()
    {
        if (statusCode == 20109)
            return 210;
        NavItem item = currentItem();
        return item == null ? 0 : item.symbolType;
    }

    public final int getSymbolType(NavItem item)
    {
        return item.symbolType;
    }

    /** Meters to the current manoeuvre. */
    public final int currentDistance()
    {
        if (!following())
            return 0;
        return itemDistance;
    }

    /** Seconds to the current manoeuvre. */
    public final int currentTime()
    {
        if (!following())
            return 0;
        NavItem item = route.all[itemIndex];
        int part = partEnd(itemIndex) - item.elapsedTime;
        if (item.distance <= 0)
            return 0;
        return scaleTime((int) ((long) part * currentDistance() / item.distance));
    }

    private int scaleTime(int seconds)
    {
        return simulating ? seconds * 100 / zoomLevel : seconds;
    }

    public final Place currentPlace()
    {
        return following() && statusCode != 20109 ? selectedPlace : null;
    }

    public final int getStatusCode()
    {
        return statusCode;
    }

    public final int getProgressPercent()
    {
        return progress;
    }

    /** No manoeuvre can be shown: the route is being requested. */
    public final boolean needsRefresh()
    {
        return connection != null;
    }

    public final boolean hasNoData()
    {
        return !following();
    }

    /** The position and the destination are known, so a direction arrow can be shown. */
    public final boolean hasStatusLine()
    {
        return destinationPlace != null && lastLon != 0;
    }

    /** Direction from the position to the destination, hundredths of degrees (9000 ahead). */
    public final int destinationBearing()
    {
        GpsStatus fix = GpsManager.getInstance().fix;
        return fix.position.relativeBearing(destinationPlace.position, fix.courseAngle());
    }

    /** Meters from the position to the destination. */
    public final int destinationDistance()
    {
        return GpsManager.getInstance().fix.position.distanceMetres(destinationPlace.position);
    }

    public final boolean hasCenterMarker()
    {
        return connection != null;
    }

    /** The destination is the next manoeuvre. */
    public final boolean isOnTrack()
    {
        return following() && itemIndex == route.all.length - 1;
    }

    public final boolean isNoRouteYet()
    {
        return route == null;
    }

    /** A recalculation is running. */
    public final boolean isRecalculating()
    {
        return statusCode == 20104 && connection != null;
    }

    public final boolean isRecording()
    {
        return GpsManager.recording;
    }

    public final boolean isGpsLost()
    {
        return routeStatus == 4;
    }

    public final boolean isGpsOn()
    {
        return GpsManager.getInstance().fix.active;
    }

    public final boolean isGpsAvailable()
    {
        return simulating || GpsManager.getInstance().fix.isUsable();
    }

    public final boolean isPositionFixed()
    {
        return GpsManager.getInstance().fix.isUsable();
    }

    /** The position is off the route. */
    public final boolean isOffRoute()
    {
        return routeStatus == 2;
    }

    /** Meters from the position to the route. */
    public final int thresholdDistance()
    {
        return offRouteDistance;
    }

    public final boolean isOnHighway()
    {
        NavItem item = currentItem();
        return item != null && item.roadClass == 1;
    }

    /** Speed of the fix in km/h, 500 without a fix. */
    public final int getSpeedValue()
    {
        GpsStatus fix = GpsManager.getInstance().fix;
        return fix.isUsable() ? fix.speed / 1000 : 500;
    }

    /** A warning point is near on the current part. */
    public final boolean isWarningActive()
    {
        NavItem item = currentItem();
        return item != null && item.hasWarning && !simulating && currentDistance() < 1000;
    }

    public final boolean isSpeeding()
    {
        return isWarningActive() && GpsManager.getInstance().fix.speed > currentItem().warningLevel * 1000;
    }

    /** Speed sign of a warning point: limit, sprite frame, flags (1 camera, 4 distance), meters. */
    public final int[] panelParams()
    {
        if (!isWarningActive())
            return null;
        NavItem item = currentItem();
        int[] params = new int[6];
        params[1] = item.warningLevel;
        params[2] = 0;
        params[3] = (item.primaryWarning ? 1 : 0) | 4;
        params[4] = currentDistance();
        return params;
    }

    /** Speed limit to show on the dial, negative when exceeded; 0 for none. */
    public final int signalValue()
    {
        if (!isWarningActive())
            return 0;
        int limit = currentItem().warningLevel;
        return isSpeeding() ? -limit : limit;
    }

    /** The speed over the limit, km/h. */
    public final int signalAux()
    {
        if (!isSpeeding())
            return 0;
        return GpsManager.getInstance().fix.speed / 1000 - currentItem().warningLevel;
    }

    public final boolean firstCode()
    {
        return true;
    }

    /** The current manoeuvre leaves by a ramp. */
    public final boolean secondCode()
    {
        NavItem item = currentItem();
        return item != null && NavItem.isRampType(item.symbolType);
    }

    public final boolean canZoom()
    {
        return following();
    }

    public final int getArrivalTime()
    {
        return following() ? scaleTime(route.remainingTime) : 0;
    }

    public final int getRemainingDistance()
    {
        return following() ? route.remainingDistance : 0;
    }

    /** Average speed of the route in m/h. */
    public final int getAverageSpeed()
    {
        if (!following() || route.totalTime <= 0)
            return 0;
        return (int) ((long) route.totalDistance * 360 / scaleTime(route.totalTime));
    }

    /** Highest speed driven on the route, m/h. */
    public final int getMaxSpeed()
    {
        return maxSpeed;
    }

    public final int getSegmentArrivalTime()
    {
        return currentTime();
    }

    public final int getSegmentDistance()
    {
        return currentDistance();
    }

    /** Average speed of the current part in m/h. */
    public final int getSegmentSpeed()
    {
        if (!following())
            return 0;
        NavItem item = route.all[itemIndex];
        int time = scaleTime(partEnd(itemIndex) - item.elapsedTime);
        return time <= 0 ? 0 : (int) ((long) item.distance * 3600 / time);
    }

    /** Start and end of the route. */
    public final GeoPoint getStartPoint()
    {
        if (!following())
            return null;
        NavItem first = route.all[0];
        return new GeoPoint(first.longitude, first.latitude);
    }

    public final GeoPoint getEndPoint()
    {
        if (!following())
            return null;
        NavItem last = route.getDestinationItem();
        return new GeoPoint(last.longitude, last.latitude);
    }

    // ---------------------------------------------------------------- what the screens set

    public final void setActive(boolean active)
    {
        viewerActive = active;
    }

    /** Catch up with the GPS state (fix lost or back). */
    public final void syncState()
    {
        updateGps(false);
    }

    /** Start the announcements of the current manoeuvre anew. */
    public final void resetSession()
    {
        announced = 0;
    }

    public final void suspendNavigation()
    {
        idle = true;
    }

    public final void pause()
    {
        paused = true;
    }

    public final void resume()
    {
        paused = false;
        idle = false;
        stoppedSince = 0;
    }

    /** Starts, or stops a running, recording of the driven track. */
    public final void startRecording()
    {
        if (GpsManager.recording)
            stopRecording();
        else
            GpsManager.getInstance().exportRoute();
    }

    public final void stopRecording()
    {
        GpsManager.getInstance().finishRoute();
    }

    // ---------------------------------------------------------------- announcements

    /** Say the current manoeuvre again (forced: also when the route is finished). */
    public final void announce(boolean forced)
    {
        AudioPlayer.getInstance().playNext(forced);
    }

    public final boolean isFinished()
    {
        return !following() || statusCode == 20109;
    }

    /**
     * The prompt for the current manoeuvre, in AudioPlayer's sample key form: bits 0-9 the
     * manoeuvre code, 10-14 the exit number, 15-26 the distance in 10 m, bit 30 adds the traffic
     * light or U-turn note, bit 31 the manoeuvre that follows closely.
     */
    public final int nextPrompt(boolean forced)
    {
        NavItem item = currentItem();
        if (item == null)
            return -1;
        int d = currentDistance() / 10;
        if (d > 0xfff)
            d = 0xfff;
        int prompt = item.symbolType & 0x3ff | (item.routeNumber & 0x1f) << 10 | d << 15 | 0x40000000;
        NavItem following = nextItem();
        if (following != null && following.distance < 200)
            prompt |= 0x80000000;
        return prompt;
    }

    /** The prompt when the next announcement distance (2 km, 300 m, 40 m) is passed, else -1. */
    public final int nextIdlePrompt()
    {
        int d = currentDistance();
        int level = d < 40 ? 3 : d < 300 ? 2 : d < 2000 ? 1 : 0;
        if (level <= announced)
            return -1;
        announced = level;
        return nextPrompt(false);
    }
}
