/*
 * Address lookup, contact search, point-of-interest search and position info, all kept in one
 * shared instance that also serves as the resolved address, since it extends Place and
 * parseAddress writes into its own fields. The selection setters (country, region, place, area,
 * street, house) reset every narrower selection and the cache when a value really changes. The
 * fetch methods build a query string and pass it to openRequest, which cancels the previous
 * connection and marks the list being refreshed as pending with -1. The Connection then calls
 * onConnectionData, which picks a parser from the request type or from a state number read from
 * the reply. It then calls onConnectionDone, which stores the status and message for that list and
 * calls notifyDone to refresh the screen. The cache fields record which selection the last address
 * reply answered, so isAddressCurrent can skip a repeat request.
 */
package game.ADR;

import game.CsvReader;
import game.DataStore;
import game.StringManager;
import game.TaskThread;
import game.TextUtil;
import game.GPS.GpsManager;
import game.GPS.GpsStatus;
import game.IO.Connection;
import game.IO.ConnectionListener;
import game.KRT.MapCanvas;
import game.NAV.Navigator;
import math.CelestialPosition;
import math.GeoPoint;

public final class AddressSearch extends Place implements ConnectionListener, Runnable {

    /**
     * Shared instance created on the first getInstance call.
     */
    private static AddressSearch instance;

    /**
     * Filled only when an address reply has more than one entry; slot 0 is a copy of this object
     * and the rest are read from the reply.
     */
    public Place[] addressParts;
    /**
     * Set by dispose and checked on each pass of the contact loop in run, which then stops at its
     * next check.
     */
    private boolean cancelled;
    public boolean addonContacts;
    public int contactCount;
    public String errorText;
    public boolean limitReached;
    /**
     * -1 while a contact search runs, 0 when the scan finished, 10000 when the scanner could not
     * be opened.
     */
    public int resultStatus;
    /**
     * Lower-cased query of the last finished contact search that did not use add-on contacts;
     * startSearch resets it to null.
     */
    public String lastQuery;
    public String queryLower;
    private TaskThread worker;
    public int layoutMode;
    public String addressMessage;
    public String pointsMessage;
    public String infoMessage;
    public String numbersMessage;
    public String placesMessage;
    public String poiMessage;
    public String streetsMessage;
    public int resultCount;
    /**
     * Cached marker list for getResults; null means it must be rebuilt on the next call.
     */
    public CelestialPosition[] results;
    public int cachedMode;
    public int currentMode;
    /**
     * Bounding box of the markers in results, rebuilt together with them.
     */
    public GeoPoint boundsMax;
    public GeoPoint boundsMin;
    /**
     * Largest of firstLevel, secondLevel and thirdLevel from the last address or points reply.
     */
    public int maxLevel;
    public int firstLevel;
    public int thirdLevel;
    public int secondLevel;
    public int firstCode;
    public int thirdCode;
    public int secondCode;
    /**
     * 2 after an address reply and 1 after a points reply when maxLevel is above zero, otherwise
     * 0.
     */
    public int resultLevel;
    /**
     * Set by mapSelectionToken and used when the address reply arrives.
     */
    private MapCanvas mapCanvas;
    public String[] pointNames;
    public int[] pointX;
    public int[] pointY;
    public Place detailPlace;
    public GeoPoint centerPoint;
    /**
     * Whether the last address reply held at least one entry; setAddressStatus turns a success
     * without entries into status 99.
     */
    private boolean hasEntries;
    /**
     * Raised by every startSearch; a worker that sees a different value than the one it started
     * with is stale and reports nothing.
     */
    private int searchGeneration;
    /**
     * The type passed to openRequest; it chooses the parser family in onConnectionData and the
     * screen in notifyDone.
     */
    public int requestType = 0;
    /**
     * Starts equal to requestType; for replies that carry a state number it is replaced by that
     * number, which picks the status set in onConnectionDone.
     */
    public int requestState = 0;
    public int searchMode;
    // Read by AddressScreen; no reply parser fills them, so they keep their defaults.
    public int routeKind;
    public String routeName1;
    public String routeName2;
    public int routeDistance;
    public int stepCount;
    public int[] distances;
    public int[] distanceData = new int[0];
    // The country of each town in placeNames: the country the towns were asked for.
    public int[] cityCountries;
    /**
     * True only while the pending request carries a map overview token, so the reply also holds
     * map data for mapCanvas.
     */
    private boolean mapTokenSent;
    /**
     * The only connection whose callbacks are handled; callbacks from any other connection are
     * ignored.
     */
    private Connection connection;
    public String[] numberNames;
    public String[] numberTexts;
    public int[] numberX;
    public int[] numberY;
    public String[] placeNames;
    /**
     * For each entry in placeNames, -1 or the index of the first entry of its run of equal names.
     */
    public int[] placeGroups;
    public String[] areaNames;
    public int[] areaTypes;
    public int[] placeCodes;
    public boolean placeListBit2;
    public String[] municipalityNames;
    public int[] municipalityTypes;
    public boolean placeListBit1;
    public boolean placeListBit4;
    public int[] placeX;
    public int[] placeY;
    public int poiCount;
    public CelestialPosition[] poiPositions;
    public GeoPoint allMax;
    public GeoPoint allMin;
    public int lastCategory;
    public int lastMaxResults;
    public Place lastAnchor;
    public int lastSubCategory;
    public MenuNode menuNode;
    public int poiCategory;
    public int searchMethod;
    public String searchName;
    public Place nearPlace;
    public Place anchor;
    public int poiSubCategory;
    /**
     * The selection the last parsed address or points reply answered, copied from the pending
     * fields in updateRequestKeys; isAddressCurrent compares it with the live selection.
     */
    private String cacheHouse;
    private String cachePlace;
    private String cacheArea;
    private int cachePlaceCode;
    private int cachePlaceSubCode;
    public String placesQuery;
    private String cacheMunicipality;
    private String cacheStreetArea;
    private String cacheStreet;
    public String streetsQuery;
    /**
     * Snapshot of the selection taken when an address request is sent, so the reply is tied to
     * what was asked even if the user changes the selection before it arrives.
     */
    public String pendingHouse;
    private String pendingPlace;
    private String pendingArea;
    private int pendingAreaType;
    private int pendingPlaceCode;
    private int pendingPlaceSubCode;
    /**
     * Query of the pending places request; it becomes placesQuery once the reply is parsed.
     */
    private String requestedPlaceQuery;
    private String pendingMunicipality;
    private int pendingMunicipalityType;
    private String pendingStreetArea;
    private String pendingStreet;
    /**
     * Query of the pending street request; it becomes streetsQuery once a streets, numbers or
     * address reply is handled.
     */
    private String requestedStreetQuery;
    /**
     * Ranked entry chosen through selectPlaceEntry; while it is set, setHouseText keeps the street
     * selection.
     */
    public RankedEntry placeEntry;
    public RankedEntry streetEntry;
    public int countryCode;
    public String houseText;
    public String pointName;
    public int pointIndex;
    public String placeName;
    public String areaName;
    public int areaType;
    public int placeCode;
    public int placeSubCode;
    public String placeCodeText;
    public int municipalityIndex;
    public String municipalityName;
    public int municipalityType;
    public String postcode;
    public String selectedStreetArea;
    public int regionCode;
    public String selectedStreet;
    public int streetIndex;
    /**
     * Status per list: -1 while pending or never fetched, 0 on success, otherwise the connection
     * status; address uses 99 and POIs use 98 for an empty success.
     */
    public int addressStatus;
    public int pointsStatus;
    public int infoStatus;
    public int numbersStatus;
    public int placesStatus;
    public int poiStatus;
    public int streetsStatus;
    public String[] streetNames;
    public boolean streetListBit2;
    public String[] streetAreas;
    public int[] streetCodes;
    public boolean streetListBit1;
    public boolean streetListBit4;
    public String[] streetInfos;
    public int[] streetGroups;
    // Kept here for the address screen between its steps (AddressScreen)
    public int itemId;
    public String itemLabel;
    public String categoryName;
    public int categoryPage;
    public int flagBits;
    public int matchState;
    public int filter;

    /**
     * Every status starts at -1, so each is*Current check fails until a reply has been handled.
     */
    public AddressSearch() {
        layoutMode = 0;
        placesStatus = -1;
        streetsStatus = -1;
        addressStatus = -1;
        numbersStatus = -1;
        pointsStatus = -1;
        infoStatus = -1;
        centerPoint = new GeoPoint();
        poiStatus = -1;
    }

    /**
     * Stops the current network request and tells any running contact worker to stop. The thread
     * is not waited for; it notices cancelled in its loop.
     */
    public final void dispose() {
        if (connection != null) {
            connection.cancel();
            connection = null;
        }
        if (worker != null) {
            cancelled = true;
            worker = null;
        }
    }

    /**
     * Clears the inherited Place fields that describe a shown place. selectHouseEntry calls it
     * after copying a ranked entry into this object.
     */
    private void clearPlaceData() {
        name = null;
        details = null;
        origin = 0;
        iconIndex = -1;
        selected = false;
        region = null;
        note = null;
        category = 0;
        subCategory = 0;
        extras = null;
        detail = null;
        kind = 0;
        country = null;
        zipCode = null;
        region = null;
    }

    private void resetCountry() {
        countryCode = 0;
    }

    private void resetHouse() {
        houseText = null;
    }

    /**
     * Clears the chosen place and the whole place list from the last places reply.
     */
    private void resetPlace() {
        municipalityIndex = -1;
        placeName = null;
        placeCode = 0;
        placeCodeText = null;
        postcode = null;
        placeSubCode = 0;
        municipalityName = null;
        municipalityType = 0;
        areaName = null;
        areaType = 0;
        placesQuery = null;
        placeNames = null;
        placeCodes = null;
        municipalityNames = null;
        municipalityTypes = null;
        areaNames = null;
        areaTypes = null;
        placeX = null;
        placeY = null;
        placeGroups = null;
    }

    /**
     * Clearing cachePlace and the codes is enough to make isAddressCurrent false, because that
     * check needs every cached key to be set and equal.
     */
    private void resetCache() {
        cachePlace = null;
        cachePlaceCode = 0;
        cachePlaceSubCode = 0;
        cacheStreet = null;
        cacheStreetArea = null;
        cacheHouse = null;
        addressParts = null;
        resultLevel = 0;
    }

    private void resetRegion() {
        regionCode = 0;
    }

    /**
     * Clears the street choice and the street, number and point lists that belong to it.
     */
    private void resetStreet() {
        streetIndex = -1;
        selectedStreet = null;
        selectedStreetArea = null;
        pointIndex = -1;
        pointName = null;
        streetsQuery = null;
        streetNames = null;
        streetInfos = null;
        streetGroups = null;
        streetAreas = null;
        streetCodes = null;
        numberNames = null;
        numberTexts = null;
        pointNames = null;
        pointX = null;
        pointY = null;
    }

    /**
     * Asks the server to resolve the current selection as a full address, with type 30.
     */
    public final void fetchDetails() {
        sendAddressRequest(30);
    }

    /**
     * Copies the selection into the pending fields before building the query, so updateRequestKeys
     * can record what this reply answers.
     */
    private void sendAddressRequest(int type) {
        StringBuffer buffer = new StringBuffer();
        pendingPlace = placeName;
        pendingPlaceCode = placeCode;
        pendingPlaceSubCode = placeSubCode;
        pendingMunicipality = municipalityName;
        pendingMunicipalityType = municipalityType;
        pendingArea = areaName;
        pendingAreaType = areaType;
        pendingStreet = selectedStreet;
        pendingStreetArea = selectedStreetArea;
        pendingHouse = houseText;
        String path = "/j2me/J2MEAdres.asp";
        buffer.append("c=");
        buffer.append(type);
        // Type 31 sends only the place name as free text; every other type sends the full
        // structured selection.
        if (type == 31) {
            buffer.append("&str=");
            buffer.append(Connection.urlEncode(pendingPlace));
        } else {
            buffer.append("&as=");
            buffer.append(Connection.urlEncode(pendingStreet));
            buffer.append("&asca=");
            buffer.append(Connection.urlEncode(pendingStreetArea));
            buffer.append("&ap=");
            buffer.append(Connection.urlEncode(pendingPlace));
            buffer.append("&apm=");
            buffer.append(Connection.urlEncode(municipalityName));
            buffer.append("&apmt=");
            buffer.append(municipalityType);
            buffer.append("&apa=");
            buffer.append(Connection.urlEncode(areaName));
            buffer.append("&apat=");
            buffer.append(areaType);
            buffer.append("&appc=");
            buffer.append(postcode != null ? Connection.urlEncode(postcode) : "");
            buffer.append("&ac=");
            // Sends the place code text when it is not empty, otherwise the numeric code; for
            // example placeCode 42 with an empty text gives "ac=42".
            buffer.append(TextUtil.isNotEmpty(placeCodeText) ? Connection.urlEncode(placeCodeText) : Integer.toString(placeCode));
            buffer.append("&acs=");
            buffer.append(pendingPlaceSubCode);
            buffer.append("&ah=");
            buffer.append(Connection.urlEncode(pendingHouse));
        }
        String token;
        // mapSelectionToken also sets mapTokenSent and mapCanvas, which parseAddress and
        // setAddressStatus read when the response arrives. It must run before openRequest.
        if ((token = mapSelectionToken()) != null) {
            buffer.append("&");
            buffer.append(token);
        }
        openRequest(path, buffer.toString(), type);
    }

    /**
     * Loads a stored place into the selection, then asks the server to resolve it with the given
     * type.
     */
    public final void fetchForPlace(Place place, int type) {
        copyFromPlace(place);
        sendAddressRequest(type);
    }

    /**
     * Starts a background prefix search over contacts. It first cancels any request and worker,
     * then resets the result fields, clears the favorites list that receives matches, and starts a
     * worker that runs run().
     */
    public final void startSearch(String query, boolean addonContacts) {
        dispose();
        requestState = 100;
        queryLower = query.toLowerCase();
        this.addonContacts = addonContacts;
        cancelled = false;
        lastQuery = null;
        limitReached = false;
        resultStatus = -1;
        errorText = "";
        contactCount = 0;
        DataStore.clearFavorites();
        // An older worker still inside its loop sees the changed generation, stops, and skips both
        // its status update and notifyDone.
        searchGeneration++;
        worker = new TaskThread(this);
        worker.start();
    }

    /**
     * Asks for information about a map coordinate. When the last info request for the same x and y
     * succeeded and detailPlace exists, it only notifies the screen and skips the network.
     */
    public final void fetchPosition(int x, int y, int type) {
        String request;
        StringBuffer buffer = new StringBuffer();
        if (infoStatus == 0 && detailPlace != null && centerPoint.getLon() == x && centerPoint.getLat() == y) {
            notifyDone();
            return;
        }
        centerPoint.setLon(x);
        centerPoint.setLat(y);
        // parseInfo writes into detailPlace, so it must exist before the reply arrives.
        if (detailPlace == null) {
            detailPlace = new Place();
        }
        request = "/j2me/J2MEInfo.asp";
        buffer.append("x=");
        buffer.append(x);
        buffer.append("&y=");
        buffer.append(y);
        openRequest(request, buffer.toString(), type);
    }

    /**
     * Requests points of interest for the chosen category, parsed by parsePois as type 92.
     */
    public final void fetchPoints() {
        String request;
        StringBuffer buffer = new StringBuffer();
        request = "/j2me/J2MEPoi.asp";
        buffer.append("mc=");
        buffer.append(poiCategory);
        buffer.append("&sc=");
        buffer.append(poiSubCategory);
        buffer.append("&mth=");
        buffer.append(searchMethod);
        buffer.append("&mx=");
        // Search method 2 always asks for 10 results; the other methods use the configured
        // maximum.
        if (searchMethod == 2) {
            buffer.append(10);
        } else {
            buffer.append(DataStore.maxResults);
        }
        // Without an anchor the server is asked for all points ("all=1"); otherwise the anchor's
        // coordinates are sent.
        if (anchor == null) {
            buffer.append("&all=1");
        } else {
            buffer.append("&x=");
            buffer.append(anchor.position.getLon());
            buffer.append("&y=");
            buffer.append(anchor.position.getLat());
        }
        // Methods 1 and 2 add the navigator's route to the query, and method 2 also adds its trip
        // data.
        if (searchMethod == 1 || searchMethod == 2) {
            Navigator nav = Navigator.getInstance();
            if (searchMethod == 2) {
                buffer.append("&");
                nav.appendTrip(buffer);
            }
            nav.appendRoute(buffer);
        }
        openRequest(request, buffer.toString(), 92);
    }

    /**
     * Requests the places matching the query in the current country and region. The old list
     * arrays are cleared first, so no stale list is shown while the request is open.
     */
    public final void fetchPlaces(String query) {
        String request;
        StringBuffer buffer = new StringBuffer();
        requestedPlaceQuery = query;
        // No map token is appended to this request, so the flag is cleared.
        mapTokenSent = false;
        placeNames = null;
        placeCodes = null;
        municipalityNames = null;
        municipalityTypes = null;
        areaNames = null;
        areaTypes = null;
        request = "/j2me/J2MEAdres.asp";
        buffer.append("c=");
        buffer.append(12);
        buffer.append("&ap=");
        buffer.append(Connection.urlEncode(query));
        buffer.append("&ac=");
        buffer.append(countryCode);
        buffer.append("&acs=");
        buffer.append(regionCode);
        buffer.append("&mxn=");
        // Uses the configured maximum only when enabled, otherwise 100.
        buffer.append(DataStore.useMaxResults ? DataStore.maxResults : 100);
        openRequest(request, buffer.toString(), 12);
    }

    /**
     * Requests streets matching the query inside the selected place and area, sent as type 22. The
     * server's reply state chooses the parser, so the answer may be a street list or an address.
     */
    public final void fetchStreets(String query) {
        String request;
        StringBuffer buffer = new StringBuffer();
        requestedStreetQuery = query;
        streetNames = null;
        streetInfos = null;
        streetAreas = null;
        streetCodes = null;
        request = "/j2me/J2MEAdres.asp";
        buffer.append("c=40");
        buffer.append("&as=");
        buffer.append(Connection.urlEncode(query));
        buffer.append("&ap=");
        buffer.append(Connection.urlEncode(placeName));
        buffer.append("&apm=");
        buffer.append(Connection.urlEncode(municipalityName));
        buffer.append("&apmt=");
        buffer.append(municipalityType);
        buffer.append("&apa=");
        buffer.append(Connection.urlEncode(areaName));
        buffer.append("&apat=");
        buffer.append(areaType);
        buffer.append("&ac=");
        buffer.append(placeCode);
        buffer.append("&acs=");
        buffer.append(placeSubCode);
        buffer.append("&ah=");
        buffer.append(Connection.urlEncode(houseText));
        buffer.append("&mxn=");
        buffer.append(DataStore.useMaxResults ? DataStore.maxResults : 100);
        String token;
        if ((token = mapSelectionToken()) != null) {
            buffer.append("&");
            buffer.append(token);
        }
        openRequest(request, buffer.toString(), 22);
    }

    /**
     * Fills the POI list from the GPS manager's fix list instead of the network. It only does so
     * when connectionState is 3, and gpsMode gives the number of entries. Each entry's place gets
     * that fix's position and a label: text 195 with the speed while a fix is pending, otherwise
     * text 699 with the fix time.
     */
    public final void loadGpsPositions() {
        GpsManager gps;
        AddressSearch self;
        int code;
        String message;
        if ((gps = GpsManager.getInstance()).connectionState == 3) {
            int count = gps.gpsMode;
            DataStore.clearHistory();
            resetPoiBounds();
            for (int i = 0; i < count; i++) {
                GpsStatus status;
                Place place = (status = gps.fixList[i]).dataListener;
                status.position.copyTo(place.position);
                Place target;
                StringBuffer buffer;
                String text;
                if (status.pendingFix) {
                    target = place;
                    buffer = new StringBuffer().append(StringManager.getText(195)).append(" (");
                    text = TextUtil.formatSpeed(status.speed, true);
                } else {
                    target = place;
                    buffer = new StringBuffer().append(StringManager.getText(699)).append(" (");
                    text = status.fixTime.formatTime();
                }
                target.label = buffer.append(text).append(")").toString();
                DataStore.addHistory(place);
                // The first point sets the bounds and each later one widens them.
                addToBounds(place, i == 0);
            }
            self = this;
            code = 0;
            message = null;
        } else {
            self = this;
            code = 10000;
            message = gps.getStateText();
        }
        // A success with no points becomes 98 in setPoiStatus, for example when state 3 has a
        // gpsMode of 0.
        self.setPoiStatus(code, message);
        notifyDone();
    }

    /**
     * Requests points of every category whose name matches searchName, over the whole map.
     */
    public final void fetchAllPoints() {
        String request;
        StringBuffer buffer = new StringBuffer();
        request = "/j2me/J2MEPoi.asp";
        buffer.append("mc=9999");
        buffer.append("&n=");
        buffer.append(Connection.urlEncode(searchName));
        buffer.append("&all=1");
        buffer.append("&mx=");
        buffer.append(DataStore.maxResults);
        openRequest(request, buffer.toString(), 92);
    }

    /**
     * When a map token was sent, a success with entries is passed to the map canvas and becomes
     * 10000 if the canvas rejects it; any other outcome clears the canvas request.
     */
    private void setAddressStatus(int status, String text) {
        if (mapTokenSent) {
            if (status == 0 && hasEntries) {
                if (!mapCanvas.handleResult(0, "")) {
                    status = 10000;
                }
            } else {
                mapCanvas.clearRequest();
            }
        }
        AddressSearch owner = this;
        int statusCode = status;
        // A success without entries is stored as 99. For example, status 0 with hasEntries false
        // first clears the map request, then sets addressStatus to 99.
        if (status == 0 && !hasEntries) {
            owner = this;
            statusCode = 99;
        }
        owner.addressStatus = statusCode;
        addressMessage = text;
    }

    private void setPointsStatus(int status, String text) {
        pointsStatus = status;
        pointsMessage = text;
    }

    /**
     * On failure detailPlace is replaced with a new Place, so stale details are not kept;
     * clearState then runs in every case.
     */
    private void setInfoStatus(int status, String text) {
        infoStatus = status;
        infoMessage = text;
        if (infoStatus != 0) {
            detailPlace = new Place();
        }
        detailPlace.clearState();
    }

    private void setPoiStatus(int status, String text) {
        poiStatus = status;
        poiMessage = text;
        // 98: the request succeeded but returned no points
        if (poiStatus == 0 && DataStore.historyCount() == 0) {
            poiStatus = 98;
        }
    }

    private void setPlacesStatus(int status, String text) {
        placesStatus = status;
        placesMessage = text;
    }

    private void setNumbersStatus(int status, String text) {
        numbersStatus = status;
        numbersMessage = text;
    }

    private void setStreetsStatus(int status, String text) {
        streetsStatus = status;
        streetsMessage = text;
    }

    /**
     * Created on the first call and returned on every later call.
     */
    public static AddressSearch getInstance() {
        if (instance == null) {
            instance = new AddressSearch();
        }
        return instance;
    }

    /**
     * Refreshes the marker cache first; the count is 0 when loading failed.
     */
    public final synchronized int getResultCount() {
        getResults();
        return resultCount;
    }

    /**
     * Builds the markers for the current mode from stored places, tagged with each place's icon
     * index, and records their bounding box. The array has countPlaces slots, but the cursor may
     * end sooner, so callers must use resultCount rather than the array length.
     */
    public final synchronized CelestialPosition[] getResults() {
        if (DataStore.flagsChanged || cachedMode != currentMode) {
            // The flag is reset here, so only the first caller after a change forces a rebuild.
            DataStore.flagsChanged = false;
            results = null;
        }
        if (results == null) {
            GeoPoint minPoint = new GeoPoint(0, 0);
            GeoPoint maxPoint = new GeoPoint(0, 0);
            try {
                int total = DataStore.countPlaces();
                CelestialPosition[] found = new CelestialPosition[total];
                DataStore query = DataStore.routeCursor(0, Place.codeFor(currentMode));
                int index = 0;
                while (true) {
                    if (index >= total) {
                        break;
                    }
                    Place item = query.nextPlace();
                    if (item == null) {
                        break;
                    }
                    found[index] = new CelestialPosition(item.position);
                    found[index].tag = item.iconIndex;
                    int x = item.position.getLon();
                    int y = item.position.getLat();
                    if (index == 0) {
                        minPoint.set(x, y);
                        maxPoint.set(x, y);
                    } else {
                        minPoint.atMost(x, y);
                        maxPoint.atLeast(x, y);
                    }
                    index++;
                }
                boundsMin = minPoint;
                boundsMax = maxPoint;
                results = found;
                resultCount = index;
                cachedMode = currentMode;
            } catch (Throwable ignored) {
                resultCount = 0;
                return null;
            }
        }
        return results;
    }

    /**
     * A token is returned only in layoutMode 1 with map selection enabled and a current selection.
     * In all other cases mapTokenSent ends false.
     */
    private String mapSelectionToken() {
        String token = null;
        mapTokenSent = layoutMode == 1 && DataStore.mapSelectionEnabled;
        if (mapTokenSent) {
            mapCanvas = MapCanvas.getInstance();
            if ((token = mapCanvas.buildOverviewQuery()) == null) {
                mapTokenSent = false;
            }
        }
        return token;
    }

    /**
     * Refreshes the POI cache first; the count is 0 until a POI reply has been stored.
     */
    public final synchronized int getPoiCount() {
        getPoiPositions();
        return poiCount;
    }

    /**
     * Returns markers for the points stored by parsePois or loadGpsPositions. It returns null
     * unless the last POI status was 0, and rebuilds the cache after resetPoiBounds has cleared
     * it.
     */
    public final synchronized CelestialPosition[] getPoiPositions() {
        if (poiStatus != 0) {
            return null;
        }
        if (poiPositions == null) {
            try {
                int total = DataStore.historyCount();
                CelestialPosition[] found = new CelestialPosition[total];
                DataStore stored = DataStore.favoriteCursorFrom(0);
                int index = 0;
                while (true) {
                    if (index >= total) {
                        break;
                    }
                    Place item = stored.nextPlace();
                    if (item == null) {
                        break;
                    }
                    found[index] = new CelestialPosition(item.position);
                    found[index].tag = item.iconIndex;
                    index++;
                }
                poiPositions = found;
                poiCount = index;
            } catch (Throwable ignored) {
                return null;
            }
        }
        return poiPositions;
    }

    /**
     * Returns text 9999 when no menu node is set. Otherwise it returns the node label, followed by
     * the sub-category label on a new line or after a comma when a sub-category is chosen.
     */
    public final String describe(boolean multiline) {
        if (menuNode == null) {
            return StringManager.getText(9999);
        }
        if (poiSubCategory > 0) {
            if (multiline) {
                return new StringBuffer().append(menuNode.label).append("\n").append(menuNode.labelOf(poiSubCategory)).toString();
            } else {
                return new StringBuffer().append(menuNode.label).append(", ").append(menuNode.labelOf(poiSubCategory)).toString();
            }
        }
        return menuNode.label;
    }

    /**
     * True only after an address status of 0 or 99 and when every cached key equals the live
     * selection. Codes must also be non-zero, so a place with placeCode 0 always counts as not
     * current and is fetched again.
     */
    public final boolean isAddressCurrent() {
        if (addressStatus != 0 && addressStatus != 99) {
            return false;
        }
        if (cacheHouse != null && cacheHouse.equals(houseText) && cacheStreet != null && cacheStreet.equals(selectedStreet) && cacheStreetArea != null && cacheStreetArea.equals(selectedStreetArea) && cachePlace != null && cachePlace.equals(placeName) && cachePlaceCode != 0 && cachePlaceCode == placeCode && cachePlaceSubCode != 0 && cachePlaceSubCode == placeSubCode && cacheMunicipality != null && cacheMunicipality.equals(municipalityName) && cacheArea != null && cacheArea.equals(areaName)) {
            return true;
        }
        return false;
    }

    /**
     * The key is lower-cased before the comparison, the same way startSearch stores queries; key
     * must not be null.
     */
    public final boolean isLastQuery(String key) {
        if (lastQuery != null && lastQuery.equals(key.toLowerCase())) {
            return true;
        }
        return false;
    }

    /**
     * True only when the last POI reply succeeded for the same category, sub-category and result
     * limit, and both anchors are null or compareWith with a tolerance of 20 reports them equal.
     */
    public final boolean isPoiCurrent() {
        if (poiStatus != 0) {
            return false;
        }
        if (!(lastCategory == poiCategory && lastSubCategory == poiSubCategory && lastMaxResults == DataStore.maxResults)) {
            return false;
        }
        if (anchor == null) {
            if (lastAnchor != null) {
                return false;
            }
            return true;
        }
        if (lastAnchor == null) {
            return false;
        }
        if (lastAnchor.compareWith(anchor, 20) != 0) {
            return false;
        }
        return true;
    }

    /**
     * The list counts as current only after a successful places reply for exactly this query.
     */
    public final boolean isPlacesCurrent(String name) {
        if (placesStatus != 0) {
            return false;
        }
        if (placesQuery != null && placesQuery.equals(name)) {
            return true;
        }
        return false;
    }

    public final boolean isStreetsCurrent(String name) {
        if (streetsStatus != 0) {
            return false;
        }
        if (streetsQuery != null && streetsQuery.equals(name)) {
            return true;
        }
        return false;
    }

    /**
     * Request type 91 shows the route summary; every other type, including the end of a contact
     * search, refreshes the active map screen.
     */
    private void notifyDone() {
        if (requestType == 91) {
            game.Navigator.showRouteSummary();
            return;
        }
        game.Navigator.getActiveMapScreen().refresh();
    }

    /**
     * Reads an address reply into this object. It first reads a kind and an entry count. With no
     * entries the address fields are blanked and hasEntries is false. Otherwise the first entry
     * fills this object, further entries go into addressParts, then three code and level pairs
     * follow, and then the map data when a token was sent. It returns -1 when a read fails.
     */
    private int parseAddress(Connection reader) {
        detail = null;
        iconIndex = -1;
        selected = false;
        addressParts = null;
        kind = reader.readInt(0);
        int count;
        if ((count = reader.readInt(0)) < 1) {
            hasEntries = false;
            priority = 0;
            order = 0;
            title = "";
            author = "";
            flags = 0;
            subtitle = "";
            level = 0;
            subDistrict = "";
            subDistrictKind = 0;
            description = "";
            notes = "";
            sortKey = "";
            zipCode = "";
            kind = 0;
            offsetX = 0;
            offsetY = 0;
            position.set(0, 0);
        } else {
            hasEntries = true;
            if (!readPlace(reader, this)) {
                return -1;
            }
            // The region code of the selection replaces the order value read from the reply.
            order = regionCode;
            if (count > 1) {
                addressParts = new Place[count];
                addressParts[0] = new Place();
                addressParts[0].copyFrom(this);
                for (int index = 1; index < count; index++) {
                    addressParts[index] = new Place();
                    if (!readPlace(reader, addressParts[index])) {
                        return -1;
                    }
                }
            }
            firstCode = reader.readInt(0);
            firstLevel = reader.readInt(0);
            secondCode = reader.readInt(0);
            secondLevel = reader.readInt(0);
            thirdCode = reader.readInt(0);
            thirdLevel = reader.readInt(0);
            // For example, levels 0, 3 and 1 give maxLevel 3, so resultLevel becomes 2.
            maxLevel = firstLevel;
            if (maxLevel < secondLevel) {
                maxLevel = secondLevel;
            }
            if (maxLevel < thirdLevel) {
                maxLevel = thirdLevel;
            }
            resultLevel = maxLevel > 0 ? 2 : 0;
            if (mapTokenSent) {
                mapCanvas.beginLoad();
                if (mapCanvas.parseResponse(reader) != 0) {
                    return -1;
                }
            }
        }
        // Runs for empty and non-empty replies alike, so even a reply with no match records the
        // selection it answered.
        updateRequestKeys();
        return 0;
    }

    /**
     * For replies to types 30 to 33 the pending snapshot from sendAddressRequest is kept. For
     * other types, such as a street search the server answered with an address, the street and its
     * area are taken from the reply and the pending fields are refilled from the live selection.
     * Either way the pending fields then become the cache.
     */
    private void updateRequestKeys() {
        if (requestType != 30 && requestType != 32 && requestType != 31 && requestType != 33) {
            selectedStreet = description;
            selectedStreetArea = notes;
            pendingPlace = placeName;
            pendingPlaceCode = placeCode;
            pendingPlaceSubCode = placeSubCode;
            pendingMunicipality = municipalityName;
            pendingMunicipalityType = municipalityType;
            pendingArea = areaName;
            pendingAreaType = areaType;
            pendingStreet = selectedStreet;
            pendingStreetArea = selectedStreetArea;
            pendingHouse = houseText;
        }
        cachePlace = pendingPlace;
        cachePlaceCode = pendingPlaceCode;
        cachePlaceSubCode = pendingPlaceSubCode;
        cacheMunicipality = pendingMunicipality;
        cacheArea = pendingArea;
        cacheStreet = pendingStreet;
        cacheStreetArea = pendingStreetArea;
        cacheHouse = pendingHouse;
        // Only replies to place or street list requests make the requested street query current.
        if (requestType == 22 || requestType == 12 || requestType == 13) {
            streetsQuery = requestedStreetQuery;
        }
    }

    /**
     * Reads a points reply: a header into this object, a list of named points with coordinates for
     * selectPoint, and the three code and level pairs. A negative count or a missing header string
     * makes it return -1. The position is zeroed until a point is chosen.
     */
    private int parsePoints(Connection reader) {
        priority = reader.readInt(0);
        order = regionCode;
        if ((title = reader.readString()) == null) {
            return -1;
        }
        if ((description = reader.readString()) == null) {
            return -1;
        }
        if ((notes = reader.readString()) == null) {
            return -1;
        }
        if ((sortKey = reader.readString()) == null) {
            return -1;
        }
        if (reader.readString() == null) {
            return -1;
        }
        if ((zipCode = reader.readString()) == null) {
            return -1;
        }
        detail = null;
        kind = 0;
        offsetX = 0;
        offsetY = 0;
        position.set(0, 0);
        int count = reader.readInt(0);
        if (count < 0) {
            return -1;
        }
        pointNames = new String[count];
        pointX = new int[count];
        pointY = new int[count];
        for (int i = 0; i < count; i++) {
            pointNames[i] = reader.readString();
            pointX[i] = reader.readInt(0);
            pointY[i] = reader.readInt(0);
        }
        firstCode = reader.readInt(0);
        firstLevel = reader.readInt(0);
        secondCode = reader.readInt(0);
        secondLevel = reader.readInt(0);
        thirdCode = reader.readInt(0);
        thirdLevel = reader.readInt(0);
        maxLevel = firstLevel;
        if (maxLevel < secondLevel) {
            maxLevel = secondLevel;
        }
        if (maxLevel < thirdLevel) {
            maxLevel = thirdLevel;
        }
        // Points replies mark the result level as 1, where address replies use 2.
        resultLevel = maxLevel > 0 ? 1 : 0;
        updateRequestKeys();
        return 0;
    }

    /**
     * Reads an info reply into detailPlace in a fixed order, including six info lines and a
     * position, then marks it as kind 8 with an empty name.
     */
    private int parseInfo(Connection reader) {
        detailPlace.infoLines = new String[6];
        detailPlace.priority = reader.readInt(0);
        detailPlace.order = reader.readInt(0);
        detailPlace.title = reader.readString();
        detailPlace.notes = reader.readString();
        for (int i = 0; i < 6; i++) {
            detailPlace.infoLines[i] = reader.readString();
        }
        detailPlace.description = reader.readString();
        detailPlace.zipCode = reader.readString();
        detailPlace.region = reader.readString();
        detailPlace.country = reader.readString();
        detailPlace.sortKey = reader.readString();
        detailPlace.position.setLon(reader.readInt(0));
        detailPlace.position.setLat(reader.readInt(0));
        detailPlace.kind = 8;
        detailPlace.name = "";
        detailPlace.iconIndex = -1;
        detailPlace.selected = false;
        return 0;
    }

    /**
     * Reads a POI reply: a record count, a count of extra strings per record, then the records,
     * which replace the stored list and bounds. The optional stamp string holds, in order,
     * distance, duration, air distance and a value that sets flag bit 4 when it is 8 or more.
     */
    private int parsePois(Connection reader) {
        CsvReader csv = new CsvReader();
        int total = reader.readInt(0);
        int extraCount = reader.readInt(0);
        DataStore.clearHistory();
        resetPoiBounds();
        for (int index = 0; index < total; index++) {
            Place place;
            (place = new Place()).name = reader.readString();
            place.details = reader.readString();
            place.category = reader.readInt(0);
            place.subCategory = reader.readInt(0);
            String stamp;
            if ((stamp = reader.readString()) != null) {
                csv.setText(stamp);
                place.distance = csv.readInt();
                place.duration = csv.readInt();
                place.airDistance = csv.readInt();
                if (csv.readInt() >= 8) {
                    place.flagsA |= 4;
                }
            }
            place.priority = reader.readInt(0);
            place.order = reader.readInt(0);
            place.title = reader.readString();
            place.notes = reader.readString();
            place.description = reader.readString();
            place.sortKey = reader.readString();
            place.note = reader.readString();
            int x = reader.readInt(0);
            int y = reader.readInt(0);
            place.position.set(x, y);
            if (extraCount > 0) {
                place.extras = new String[extraCount];
                for (int slot = 0; slot < extraCount; slot++) {
                    place.extras[slot] = reader.readString();
                }
                // Category 9998 is normalized. Other records with at least 10 extras have slots 4
                // and 5 moved into zipCode and the district, and those slots are blanked.
                if (place.category == 9998) {
                    place.normalize();
                } else if (extraCount >= 10) {
                    place.zipCode = place.extras[4];
                    place.extras[4] = "";
                    place.subtitle = place.extras[5];
                    place.extras[5] = "";
                }
            }
            DataStore.addHistory(place);
            addToBounds(place, index == 0);
        }
        // Records the request keys so isPoiCurrent can tell whether this list still matches the
        // search.
        lastCategory = poiCategory;
        lastSubCategory = poiSubCategory;
        lastMaxResults = DataStore.maxResults;
        lastAnchor = Place.copyOf(anchor);
        return 0;
    }

    /**
     * Reads a house-number reply. The first number is skipped, a header fills this object, then
     * come the name, text and coordinates of each number. Unlike the address and points parsers it
     * does not update the cache keys.
     */
    private int parseNumbers(Connection reader) {
        reader.readInt(0);
        priority = reader.readInt(0);
        order = regionCode;
        if ((title = reader.readString()) == null) {
            return -1;
        }
        if ((description = reader.readString()) == null) {
            return -1;
        }
        if ((notes = reader.readString()) == null) {
            return -1;
        }
        int count = reader.readInt(0);
        if (count < 0) {
            return -1;
        }
        numberNames = new String[count];
        numberTexts = new String[count];
        numberX = new int[count];
        numberY = new int[count];
        for (int i = 0; i < count; i++) {
            numberNames[i] = reader.readString();
            numberTexts[i] = reader.readString();
            numberX[i] = reader.readInt(0);
            numberY[i] = reader.readInt(0);
        }
        if (requestType == 22 || requestType == 12 || requestType == 13) {
            streetsQuery = requestedStreetQuery;
        }
        return 0;
    }

    /**
     * Reads a places reply; states 11 and 51 also carry coordinates for each entry. placesQuery is
     * set before parsing, so it names the query even when parsing fails. Every entry is tagged
     * with the country that was asked for.
     */
    private int parsePlaces(Connection reader, boolean withPosition) {
        placesQuery = requestedPlaceQuery;
        int flags = reader.readInt(0);
        placeListBit1 = (flags & 1) != 0;
        placeListBit2 = (flags & 2) != 0;
        placeListBit4 = (flags & 4) != 0;
        int count = reader.readInt(0);
        if (count < 0) {
            return -1;
        }
        placeNames = new String[count];
        placeCodes = new int[count];
        cityCountries = new int[count];
        municipalityNames = new String[count];
        municipalityTypes = new int[count];
        areaNames = new String[count];
        areaTypes = new int[count];
        if (withPosition) {
            placeX = new int[count];
            placeY = new int[count];
        }
        for (int index = 0; index < count; index++) {
            placeCodes[index] = reader.readInt(0);
            cityCountries[index] = countryCode;
            placeNames[index] = reader.readString();
            municipalityNames[index] = reader.readString();
            municipalityTypes[index] = reader.readInt(0);
            areaNames[index] = reader.readString();
            areaTypes[index] = reader.readInt(0);
            if (withPosition) {
                placeX[index] = reader.readInt(0);
                placeY[index] = reader.readInt(0);
            }
        }
        // links each entry to the first of a run with the same place name but different areas
        placeGroups = new int[count];
        for (int index = 0; index < count; index++) {
            int[] links;
            int target;
            int value;
            // For example, names A, A, A with areas x, y, z give groups 0, 0, 0, and a following B
            // gives -1. The same name with the same area also starts a new run.
            if (index > 0 && placeNames[index].equals(placeNames[index - 1]) && !areaNames[index].equals(areaNames[index - 1])) {
                if (placeGroups[index - 1] < 0) {
                    placeGroups[index - 1] = index - 1;
                }
                links = placeGroups;
                target = index;
                value = placeGroups[index - 1];
            } else {
                links = placeGroups;
                target = index;
                value = -1;
            }
            links[target] = value;
        }
        return 0;
    }

    /**
     * Reads a street list reply: the three flag bits, then a name, area, code and info string for
     * each street.
     */
    private int parseStreets(Connection reader) {
        streetsQuery = requestedStreetQuery;
        int flags = reader.readInt(0);
        streetListBit1 = (flags & 1) != 0;
        streetListBit2 = (flags & 2) != 0;
        streetListBit4 = (flags & 4) != 0;
        int count = reader.readInt(0);
        if (count < 0) {
            return -1;
        }
        streetNames = new String[count];
        streetInfos = new String[count];
        streetAreas = new String[count];
        streetCodes = new int[count];
        for (int i = 0; i < count; i++) {
            streetNames[i] = reader.readString();
            streetAreas[i] = reader.readString();
            streetCodes[i] = reader.readInt(0);
            streetInfos[i] = reader.readString();
        }
        streetGroups = new int[count];
        for (int i = 0; i < count; i++) {
            int[] links;
            int target;
            int value;
            // Streets are grouped by name alone. For example, Main, Main, Oak give groups 0, 0,
            // -1.
            if (i > 0 && streetNames[i].equals(streetNames[i - 1])) {
                if (streetGroups[i - 1] < 0) {
                    streetGroups[i - 1] = i - 1;
                }
                links = streetGroups;
                target = i;
                value = streetGroups[i - 1];
            } else {
                links = streetGroups;
                target = i;
                value = -1;
            }
            links[target] = value;
        }
        return 0;
    }

    /**
     * Handles a CSV message whose first field names its type. The add-on contact types switch the
     * map screen's mode, and the other types store a place, set the alternate GPS position, set
     * the own place, or add and open a destination. Unknown types are ignored.
     */
    public final void dispatchResponse(String source, String response) {
        CsvReader reader;
        String type;
        if ((type = (reader = new CsvReader(response)).readString()).equals("ADDONCONTACT100")) {
            openAddonScreen(6);
            return;
        }
        if (type.equals("ADDONCONTACT101")) {
            openAddonScreen(1);
            return;
        }
        if (type.equals("N4AADR")) {
            storePlace(reader);
            return;
        }
        if (type.equals("N4AFM")) {
            updateGpsPosition(reader);
            return;
        }
        if (type.equals("N4AOWN")) {
            setOwnPlace(reader);
            return;
        }
        if (type.equals("N4ADST")) {
            addDestination(reader);
        }
    }

    private static void openAddonScreen(int mode) {
        game.Navigator.getActiveMapScreen().startMode(mode);
    }

    /**
     * Stores the parsed place with origin 5 and opens it on the active map screen; a message that
     * fails to parse is dropped.
     */
    private static void addDestination(CsvReader reader) {
        Place place;
        if (!(place = new Place()).parseFrom(reader, false)) {
            return;
        }
        place.origin = 5;
        DataStore.addPlace(place);
        game.Navigator.getActiveMapScreen().openAddress(place);
    }

    /**
     * Sets the alternate fix position from two text fields parsed with TextUtil.parseIntOrZero,
     * then allows the GPS manager to connect.
     */
    private static void updateGpsPosition(CsvReader reader) {
        GpsManager gps;
        (gps = GpsManager.getInstance()).altFix.position.setLon(TextUtil.parseIntOrZero(reader.readString()));
        gps.altFix.position.setLat(TextUtil.parseIntOrZero(reader.readString()));
        gps.allowConnect = true;
    }

    /**
     * The parsed place becomes the stored settings place and the route options are saved.
     */
    private static void setOwnPlace(CsvReader reader) {
        Place place;
        if (!(place = new Place()).parseFrom(reader, false)) {
            return;
        }
        DataStore.settings = place;
        DataStore.saveRouteOptions();
    }

    private static void storePlace(CsvReader reader) {
        Place place;
        if (!(place = new Place()).parseFrom(reader, false)) {
            return;
        }
        place.origin = 5;
        DataStore.addPlace(place);
    }

    /**
     * Reads one entry into place and returns false as soon as a string is missing; one string is
     * read and thrown away. Whichever place is read, this object's author, flags, subtitle and
     * level get the pending municipality and area, so the resolved address carries the ones that
     * were asked for.
     */
    private boolean readPlace(Connection reader, Place place) {
        place.priority = reader.readInt(0);
        place.order = reader.readInt(0);
        if ((place.title = reader.readString()) == null) {
            return false;
        }
        if ((place.description = reader.readString()) == null) {
            return false;
        }
        if ((place.notes = reader.readString()) == null) {
            return false;
        }
        if ((place.sortKey = reader.readString()) == null) {
            return false;
        }
        if (reader.readString() == null) {
            return false;
        }
        if ((place.zipCode = reader.readString()) == null) {
            return false;
        }
        int x = reader.readInt(0);
        int y = reader.readInt(0);
        place.position.set(x, y);
        place.offsetX = reader.readInt(0);
        place.offsetY = reader.readInt(0);
        author = pendingMunicipality;
        flags = pendingMunicipalityType;
        subtitle = pendingArea;
        level = pendingAreaType;
        return true;
    }

    /**
     * Clears the POI marker cache and the bounds that addToBounds rebuilds.
     */
    private void resetPoiBounds() {
        poiPositions = null;
        poiCount = 0;
        allMin = new GeoPoint(0, 0);
        allMax = new GeoPoint(0, 0);
    }

    /**
     * Body of the contact worker. It adds each contact whose lower-cased name starts with
     * queryLower to the store. Because the limit is checked before adding, at most 41 matches are
     * stored, and limitReached is set when a 42nd match turns up.
     */
    @Override
    public void run() {
        int generation = searchGeneration;
        StringBuffer buffer = new StringBuffer();
        ContactScanner scanner = ContactScanner.getInstance();
        // One scan at a time: a replaced worker closes the shared scanner before the next opens it
        synchronized (scanner) {
            // Add-on contacts use a named source and normal contacts use null; on failure the
            // scanner writes an error text into buffer.
            if (scanner.open(addonContacts ? "addoncontacts" : null, buffer)) {
                Place item;
                while (!cancelled && generation == searchGeneration && (item = scanner.nextItem()) != null) {
                    if (!item.contact.toLowerCase().startsWith(queryLower)) {
                        continue;
                    }
                    if (contactCount > 40) {
                        limitReached = true;
                        break;
                    }
                    DataStore.addPlace(item);
                    contactCount++;
                }
                scanner.close();
                // A stale worker leaves resultStatus and lastQuery to the newer search.
                if (generation != searchGeneration) {
                    return;
                }
                resultStatus = 0;
                if (!addonContacts) {
                    lastQuery = queryLower;
                }
            } else {
                resultStatus = 10000;
                errorText = buffer.toString();
            }
        }
        // A cancelled or replaced worker does not notify the screen.
        if (!cancelled && generation == searchGeneration) {
            notifyDone();
        }
    }

    /**
     * Clears every selection level, the cache and the shown details.
     */
    public final void resetAll() {
        resetCountry();
        resetRegion();
        resetPlace();
        resetHouse();
        resetStreet();
        resetCache();
        detailPlace = null;
    }

    /**
     * A new country clears every narrower selection; setting the same code does nothing.
     */
    public final void setCountryCode(int code) {
        if (countryCode != code) {
            countryCode = code;
            resetRegion();
            resetPlace();
            resetHouse();
            resetStreet();
            resetCache();
        }
    }

    /**
     * countryCode and placeCode both come from priority, and regionCode and placeSubCode both come
     * from order; pointIndex is reset so no point is marked as chosen.
     */
    private void copyFromPlace(Place place) {
        countryCode = place.priority;
        regionCode = place.order;
        placeName = place.title;
        placeCode = place.priority;
        placeCodeText = place.townCodeText;
        placeSubCode = place.order;
        postcode = place.zipCode;
        municipalityName = place.author;
        municipalityType = place.flags;
        areaName = place.subtitle;
        areaType = place.level;
        selectedStreet = place.description;
        selectedStreetArea = place.notes;
        pointName = place.detail;
        houseText = place.sortKey;
        pointIndex = -1;
    }

    /**
     * A real change of house text always clears the cache. The street is cleared too, unless a
     * ranked place entry is chosen.
     */
    public final void setHouseText(String house) {
        if (houseText == null || !houseText.equals(house)) {
            houseText = house;
            if (placeEntry == null) {
                resetStreet();
            }
            resetCache();
        }
    }

    /**
     * Fills the whole selection from a ranked entry and marks the address as resolved with status
     * 0 and state 30, without sending any request.
     */
    public final void selectHouseEntry(int index) {
        RankedEntry entry = DataStore.getRankedEntry(index);
        setHouseText(entry.sortKey);
        entry.saveTo(this);
        clearPlaceData();
        requestState = 30;
        addressStatus = 0;
    }

    /**
     * Choosing the same index again does nothing. Index 0 selects the street itself as kind 2; any
     * other index selects a named point as kind 7. The index must lie within the arrays from the
     * last points reply.
     */
    public final void selectPoint(int index) {
        if (pointIndex != index) {
            pointIndex = index;
            pointName = pointNames[index];
            if (index == 0) {
                kind = 2;
                detail = null;
            } else {
                kind = 7;
                detail = pointNames[index];
            }
            position.set(pointX[index], pointY[index]);
            iconIndex = -1;
            selected = false;
            addressStatus = 0;
        }
    }

    /**
     * The index is always stored. A change in name, code, sub-code or municipality clears the
     * area, house, street and cache, and a zero code counts as a change even when both values are
     * equal.
     */
    private void setPlace(String name, int code, int subCode, String municipalityText, int municipalityCode, int index) {
        municipalityIndex = index;
        if (placeName == null || !placeName.equals(name) || placeCode == 0 || placeCode != code || placeSubCode == 0 || placeSubCode != subCode || municipalityName == null || !municipalityName.equals(municipalityText) || municipalityType != municipalityCode) {
            placeName = name;
            placeCode = code;
            placeSubCode = subCode;
            municipalityName = municipalityText;
            municipalityType = municipalityCode;
            areaName = null;
            areaType = 0;
            resetHouse();
            resetStreet();
            resetCache();
        }
    }

    private void setArea(String name, int type) {
        if (areaName == null || !areaName.equals(name) || areaType != type) {
            areaName = name;
            areaType = type;
            resetHouse();
            resetStreet();
            resetCache();
        }
    }

    /**
     * An index of -1 selects the empty area with type 0.
     */
    public final void selectArea(int index) {
        String name = "";
        int type = 0;
        if (index >= 0) {
            name = areaNames[index];
            type = areaTypes[index];
        }
        setArea(name, type);
    }

    /**
     * An index of -1 means no municipality: empty text and type 0. Choosing from the list drops
     * any ranked place or street entry.
     */
    public final void selectPlace(String name, int code, int subCode, int index) {
        String municipalityText = "";
        int municipalityCode = 0;
        if (index >= 0) {
            municipalityText = municipalityNames[index];
            municipalityCode = municipalityTypes[index];
        }
        setPlace(name, code, subCode, municipalityText, municipalityCode, index);
        placeEntry = null;
        streetEntry = null;
    }

    /**
     * Takes the place and area from a ranked entry, stores municipality index 0 and sets state 10.
     */
    public final void selectPlaceEntry(int index) {
        RankedEntry entry = DataStore.getRankedEntry(index);
        setPlace(entry.title, entry.priority, entry.order, entry.author, entry.flags, 0);
        setArea(entry.subtitle, entry.level);
        placeEntry = entry;
        streetEntry = null;
        requestState = 10;
    }

    /**
     * A new street area drops the chosen point and the cache.
     */
    public final void setStreetArea(String area) {
        if (selectedStreetArea == null || !selectedStreetArea.equals(area)) {
            selectedStreetArea = area;
            pointIndex = -1;
            pointName = null;
            resetCache();
        }
    }

    /**
     * A new region clears the place and every narrower selection; the same code does nothing.
     */
    public final void setRegionCode(int code) {
        if (regionCode != code) {
            regionCode = code;
            resetPlace();
            resetHouse();
            resetStreet();
            resetCache();
        }
    }

    /**
     * The index is always stored; a different street name clears its area, the chosen point and
     * the cache.
     */
    private void setStreet(String street, int index) {
        streetIndex = index;
        if (selectedStreet == null || !selectedStreet.equals(street)) {
            selectedStreet = street;
            selectedStreetArea = null;
            pointIndex = -1;
            pointName = null;
            resetCache();
        }
    }

    public final void selectStreet(String street, int index) {
        setStreet(street, index);
        streetEntry = null;
    }

    /**
     * Takes the street and area from a ranked entry, with no list index, and sets state 20.
     */
    public final void selectStreetEntry(int index) {
        RankedEntry entry = DataStore.getRankedEntry(index);
        setStreet(entry.description, -1);
        setStreetArea(entry.notes);
        streetEntry = entry;
        requestState = 20;
    }

    /**
     * Calling dispose first makes callbacks from the old connection fail the connection check, and
     * it stops any contact worker. Only the status of the list being fetched goes to -1; other
     * types, such as 90 or 92, keep their old status until onConnectionDone.
     */
    private void openRequest(String path, String params, int type) {
        dispose();
        requestType = type;
        requestState = requestType;
        switch (requestType) {
            case 12:
            case 13:
                placesStatus = -1;
                break;
            case 22:
                streetsStatus = -1;
                break;
            case 30:
            case 31:
            case 32:
            case 33:
                addressStatus = -1;
                break;
            default:
                break;
        }
        connection = new Connection(path, params, true, this);
        connection.start();
    }

    /**
     * The first point sets both corners; each later point widens the box through atMost and
     * atLeast.
     */
    private void addToBounds(Place place, boolean first) {
        int x = place.position.getLon();
        int y = place.position.getLat();
        if (first) {
            allMin.set(x, y);
            allMax.set(x, y);
            return;
        }
        allMin.atMost(x, y);
        allMax.atLeast(x, y);
    }

    /**
     * Callbacks from a connection that has since been replaced or aborted are dropped. Status
     * 10002 returns without touching any status and without notifyDone. Any other status goes to
     * the list that matches requestState, which onConnectionData may have replaced with the state sent by
     * the server.
     */
    public final void onConnectionDone(Connection reader, int status) {
        if (reader != connection) {
            return;
        }
        // Dropping the reference means a later dispose will not cancel this finished connection.
        connection = null;
        if (status == 10002) {
            return;
        }
        String text = reader.getMessage();
        switch (requestState) {
            case 10:
            case 11:
            case 12:
            case 13:
            case 50:
            case 51:
                setPlacesStatus(status, text);
                break;
            case 20:
            case 22:
                setStreetsStatus(status, text);
                break;
            case 23:
                setNumbersStatus(status, text);
                break;
            case 25:
                setPointsStatus(status, text);
                break;
            case 30:
            case 31:
            case 32:
            case 33:
                setAddressStatus(status, text);
                break;
            case 90:
            case 91:
                setInfoStatus(status, text);
                break;
            case 92:
                setPoiStatus(status, text);
                break;
            default:
                break;
        }
        // The screen is notified for both success and failure, once the status has been stored.
        notifyDone();
    }

    /**
     * Types 90 and 91 go straight to parseInfo and type 92 to parsePois, without a state number.
     * Every other reply starts with a state number, which replaces requestState and chooses the
     * parser, so a street request the server answers with state 30 is parsed as an address and
     * stored as addressStatus. An unknown state returns -1.
     */
    public final int onConnectionData(Connection reader) {
        if (reader != connection) {
            return -1;
        }
        if (requestType != 90 && requestType != 91) {
            if (requestType == 92) {
                return parsePois(reader);
            }
            requestState = reader.readInt(0);
            switch (requestState) {
                case 10:
                case 50:
                    return parsePlaces(reader, false);
                case 11:
                case 51:
                    return parsePlaces(reader, true);
                case 20:
                    return parseStreets(reader);
                case 23:
                    return parseNumbers(reader);
                case 25:
                    return parsePoints(reader);
                case 30:
                case 31:
                case 32:
                case 33:
                    return parseAddress(reader);
                default:
                    return -1;
            }
        }
        return parseInfo(reader);
    }

    /**
     * Progress reports are ignored, and true is returned for every report.
     */
    public final boolean onProgress(Connection reader, int state, int value) {
        return true;
    }
}
