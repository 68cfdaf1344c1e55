/*
 * Client for the server's feedback and report scripts. Each public request method builds a query,
 * then startRequest cancels any running request, records a request code in requestType and starts
 * a Connection with this object as listener. The Connection calls back into onConnectionData,
 * which picks a parser by requestType, into onProgress, and finally into onConnectionDone, which
 * stores status and text in fields chosen by the code and calls the matching Navigator screen
 * hook. Alongside this, the thread started by setPolling fetches a point list for the report on
 * the map through its own pollConnection and publishes it in nodes, which buildMenu and getItem
 * read under the object lock.
 */
package game.ADR;

import game.DataStore;
import game.Navigator;
import game.TaskThread;
import game.TextUtil;
import game.IO.Connection;
import game.IO.ConnectionListener;
import game.KRT.MapCanvas;
import game.KRT.Region;
import math.CelestialPosition;
import math.GeoPoint;

public final class FeedbackClient implements ConnectionListener, Runnable {

    /**
     * Milliseconds to wait between polls: 1000 after startup or resetPoll, then 15 or 5 minutes as
     * set by resetPollTimer.
     */
    private int pollInterval;
    private boolean pollEnabled;
    private int lastPollTime;
    /**
     * Non-null while a poll is running; run starts no new poll until onConnectionDone clears it.
     */
    private Connection pollConnection;
    private Thread pollThread;
    /**
     * Points from the last poll, replaced whole by parsePoiList; itemCount holds the size of that
     * array.
     */
    public Place[] nodes;
    public int itemCount;
    /**
     * Positions built from nodes by buildMenu; null means they are not yet built for the current
     * nodes.
     */
    public CelestialPosition[] menuCache;
    public int cachedCount;
    
    private static FeedbackClient instance;

    public String statusText;
    public String detailText;
    public String errorText;
    public int pendingCode = 0;
    public int requestType = 0;
    /**
     * Status of the last request 10; it is -1 until one finishes.
     */
    public int resultCode = -1;
    public int errorCode;
    public int httpStatus;
    public String basePath;
    public int[] ids;
    public String[] keys;
    public String[] values;
    public String feedbackText;
    public boolean ready;
    /**
     * items and kratItems are parallel arrays filled by parseItems: entry i of one goes with entry
     * i of the other.
     */
    public Place[] items;
    public Region[] kratItems;
    public String messageId;
    /**
     * The regular request in flight; callbacks from any other Connection, including a cancelled
     * one, are ignored.
     */
    private Connection connection;
    /**
     * Report that the current request reads or fills; requestPdf, requestTxt and saveFeedback use
     * it as set by an earlier call.
     */
    public DamageReport message;


    public FeedbackClient () {
    
        new GeoPoint();
        // -1 in both codes means no answer has been stored yet; isMessage stays false until
        // errorCode becomes 0.
        httpStatus = -1;
        errorCode = -1;
    }

    public final void cancelRequest () {
    
        // Clearing the field makes late callbacks from the cancelled connection fail the identity
        // checks, so they are dropped.
        if (connection != null) {
        
            connection.cancel();
            connection = null;
        }
    }

    public final void setPolling (boolean on) {
    
        // Polling runs only while both the caller and DataStore allow it. The thread is started
        // once, on the first call with on true, and it keeps running; turning polling off only
        // makes its loop idle.
        pollEnabled = on & DataStore.pollingAllowed;
        if (on && pollThread == null) {
        
            pollThread = TaskThread.newThread(this);
            pollThread.start();
        }
    }

    public final void requestFeedbackList (String meldingsid) {
    
        StringBuffer queryBuffer = new StringBuffer();
        // Resetting errorCode and detailText keeps isMessage false until the answer to this new
        // list request arrives.
        errorCode = -1;
        detailText = null;
        this.messageId = meldingsid;
        String path = "/j2me/J2MEFeedbackListFB.asp";

        queryBuffer.append("mld=");
        queryBuffer.append(Connection.urlEncode(meldingsid));

        startRequest(path, queryBuffer.toString(), null, 300);
    }

    /**
     * Called when a poll ends. It waits 15 minutes after status 0 and 5 minutes otherwise, timed
     * from now, and frees pollConnection so that run can start the next poll.
     */
    private void resetPollTimer (int errorStatus) {
    
        ready = true;
        pollInterval = (errorStatus == 0) ? 15*60*1000 : 5*60*1000;
        lastPollTime = TextUtil.currentTimeInt();
        pollConnection = null;
    }

    private void setResult (int status, String info) {
    
        resultCode = status;
        statusText = info;
        // A failed search drops the old lists so that no stale results stay visible.
        if (resultCode != 0) {
        
            items = null;
            kratItems = null;
        }
    }

    private void setDetail (int errorCode, String info) {
    
        this.errorCode = errorCode;
        detailText = info;
    }

    private void setError (int status, String info) {
    
        httpStatus = status;
        errorText = info;
    }

    /**
     * Used for request 304. On status 0 it opens base URL + basePath, where basePath was set by
     * parsePdfPath.
     */
    private void setPdfResult (int status, String info) {
    
        httpStatus = status;
        errorText = info;
        if (status == 0) {
        
            String path = new StringBuffer().append(Connection.getBaseUrl())
                .append(basePath).toString();
            
            Connection.openUrl(path, 0);
        }
    }

    public final synchronized int getItemCount () {
    
        // buildMenu runs first so that cachedCount matches the array it builds; when there are no
        // nodes, the count from before is returned.
        buildMenu();
        return cachedCount;
    }

    /**
     * Builds the position array once per nodes list and reuses it until parsePoiList clears
     * menuCache. Each entry's tag is its index in nodes, so getItem(tag) returns the source Place.
     * On an error nothing is cached and null is returned, so the next call tries again.
     */
    public final synchronized CelestialPosition[] buildMenu () {
    
        if (nodes == null) {
        
            return null;
        }

        if (menuCache == null) {
        
            try {
                int count = itemCount;
                CelestialPosition[] row = new CelestialPosition[count];
                
                for (int i = 0; i < count; i++) {
                
                    row[i] = new CelestialPosition(nodes[i].position);
                    row[i].tag = i;
                }
                
                menuCache = row;
                cachedCount = count;
            } catch (Throwable rex) {
            
                return null;
            }
        }
        
        return menuCache;
    }

    public final synchronized Place getItem (int index) {
    
        if (index >= 0 && index < itemCount && nodes != null) {
        
            return nodes[index];
        }
        return null;
    }

    public static FeedbackClient getInstance () {
    
        if (instance == null) {
        
            instance = new FeedbackClient();
        }
        return instance;
    }

    /**
     * True when the last list answer was for this message id. errorCode becomes 0 only through
     * onFailure with status 0 for request 300.
     */
    public final boolean isMessage (String meldingsId) {
    
        if (messageId != null && messageId.equals(meldingsId) && (errorCode == 0)) {
        
            return true;
        }

        return false;
    }

    /**
     * Hands the finished request to the screen that asked for it; a code not listed here does
     * nothing.
     */
    private static void dispatchAction (int requestCode) {
    
        switch (requestCode) {
        case 10:
            Navigator.getNavigationScreen().showSearchResults();
            break;

        case 100:
        case 101:
            Navigator.getTripScreen().onMessageDone();
            break;

        case 200:
            Navigator.getNavigationScreen().onFeedbackSaved();
            break;

        case 300:
            Navigator.getNavigationScreen().onFeedbackListLoaded();
            break;

        case 301:
            Navigator.getNavigationScreen().onFeedbackLoaded();
            break;

        case 302:
            Navigator.getNavigationScreen().onSelectionSaved();
            break;

        case 303:
            Navigator.getNavigationScreen().onTextLoaded();
            break;

        case 304:
            Navigator.getNavigationScreen().onPdfLoaded();
            
            break;
        }
    }

    private void dispatchRequest () {
    
        dispatchAction(requestType);
    }

    public final void requestFeedbackLoad (DamageReport feedbackInfo) {
    
        StringBuffer queryBuffer = new StringBuffer();
        // parent points at the report itself, and saveFeedback later reads the key from parent.
        // initArrays is called before the request goes out; parseMessage later fills fileNames,
        // extraNames and extraValues up to their lengths.
        message = feedbackInfo;
        message.parent = feedbackInfo;
        message.initArrays();

        String path = "/j2me/J2MEFeedbackLoadFB.asp";

        queryBuffer.append("mld=");
        queryBuffer.append(Connection.urlEncode(message.label));

        startRequest(path, queryBuffer.toString(), null, 301);
    }

    /**
     * Record 19 holds the last saved message: slot 0 holds its bytes, slot 1 holds a flag (1 or 2)
     * written by parseSavedData, slot 2 its path. Returns null when nothing is stored or the bytes
     * do not parse.
     */
    public static DamageReport loadStoredMessage () {
    
        byte[] stored = DataStore.readRecordQuiet(19, 0);
        if (stored != null && stored.length != 0) {
        
            DamageReport info = new DamageReport();
            if (!info.parse(stored)) {
            
                return null;
            }

            // Flag 1, written when loaded was set, leaves bit 2 clear and restores loaded; flag 2
            // leaves loaded at its default.
            if ((DataStore.readIntField(19, 1) & 2) == 0) {
            
                info.loaded = true;
            }

            return info;
        }
        
        return null;
    }

    public final void loadMessage (String receiveId) {
    
        StringBuffer queryBuffer = new StringBuffer();
        message = new DamageReport(receiveId);
        // The id demo starts out marked as loaded; any other id starts unloaded.
        message.loaded = receiveId.equals("demo");

        String path = "/j2me/J2MEMeldingLoad.asp";

        queryBuffer.append("mld=");
        queryBuffer.append(Connection.urlEncode(receiveId));

        startRequest(path, queryBuffer.toString(), null, 101);
    }

    private int parsePoiList (Connection conn) {
    
        // Answer layout: item count, tag count per item, then for each item an int code, x and y
        // as longs, two int offsets and the tag strings. A negative count is rejected with 10016.
        int size = conn.readInt(0);
        
        int tags = conn.readInt(0);
        if (size < 0 || tags < 0) {
        
            return 10016;
        }

        Place[] list = new Place[size];
        for (int i = 0; i < size; i++) {
        
            Place result = new Place();
            list[i] = result;
            result.tags = new String[tags];
            Place node = result;
            node.kind = 9998;
            node.extraCode = conn.readInt(0);
            CelestialPosition pt = node.position = new CelestialPosition ();
            pt.setXMillis(conn.readLong(0L));
            pt.setYMillis(conn.readLong(0L));
            pt.setXOffset(conn.readInt(0));
            pt.setYOffset(conn.readInt(0));

            for (int j = 0; j < tags; j++) {
            
                result.tags[j] = conn.readString();
            }
            
            result.finishLoad();
        }
        // The list is built off to the side and swapped in under the lock, so buildMenu and
        // getItem see either the old list or the complete new one; clearing menuCache forces a
        // rebuild.
        synchronized (this) {
        
            nodes = list;
            itemCount = size;
            menuCache = null;
        }
        
        return 0;
    }

    private int parseItems (Connection conn) {
    
        // Each record holds name, address and code, two strings that are read and dropped,
        // priority and order, seven more strings, two ints for the position, and then a level, a
        // char and two strings for the region.
        int count = conn.readInt(0);
        if (count < 0) {
        
            return 10016;
        }

        items = new Place[count];
        kratItems = new Region[items.length];
        for (int i = 0; i < items.length; i++) {
        
            Place loc = items[i] = new Place();
            Region krt = kratItems[i] = new Region();
            loc.name = conn.readString();
            loc.address = conn.readString();
            loc.code = conn.readString();
            conn.readString();
            conn.readString();
            loc.priority = conn.readInt(0);
            loc.order = conn.readInt(0);
            loc.title = conn.readString();
            loc.notes = conn.readString();
            loc.description = conn.readString();
            loc.sortKey = conn.readString();
            loc.phone = conn.readString();
            loc.website = conn.readString();
            loc.extraInfo = conn.readString();

            int wr = conn.readInt(0);
            int wd = conn.readInt(0);
            loc.position.set(wr, wd);

            krt.level = conn.readInt(0);
            krt.kind = conn.readChar();
            krt.ownerName = conn.readString();
            krt.subtitle = conn.readString();
            // The region's title and detail repeat the two strings just read.
            krt.title = krt.ownerName;
            krt.detail = krt.subtitle;
        }
        
        return 0;
    }

    private int parseLabels (Connection conn) {
    
        int count = conn.readInt(0);
        if (count < 0) {
        
            return 10016;
        }

        // Reading stops with 10016 at the first null key, null value or zero id, leaving the rest
        // of the arrays unfilled.
        keys = new String[count];
        values = new String[keys.length];
        ids = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
        
            if ((keys[i] = conn.readString()) == null) {
            
                return 10016;
            }

            if ((values[i] = conn.readString()) == null) {
            
                return 10016;
            }

            if ((ids[i] = conn.readInt(0)) == 0) {
            
                return 10016;
            }
        }
        
        return 0;
    }

    private int parseMessage (Connection conn) {
    
        // Layout: kind, origin and target as four ints each, an extra int, the symbol region
        // (level, two strings, one byte), depth and cause. Then come strings for each slot of
        // fileNames, extraNames and extraValues, and last the same block that parseSavedData reads
        // for requests 100 and 101.
        message.kind = conn.readInt(0);
        
        CelestialPosition point = new CelestialPosition();
        message.origin = point;
        point.setXMillis(conn.readInt(0));
        point.setYMillis(conn.readInt(0));
        point.setXOffset(conn.readInt(0));
        point.setYOffset(conn.readInt(0));
        
        point = new CelestialPosition();
        message.target = point;
        point.setXMillis(conn.readInt(0));
        point.setYMillis(conn.readInt(0));
        point.setXOffset(conn.readInt(0));
        point.setYOffset(conn.readInt(0));
        
        message.extra = conn.readInt(0);
        
        Region symbol = new Region();
        message.symbol = symbol;
        symbol.regionType = 7;
        symbol.level = conn.readInt(0);
        symbol.ownerName = conn.readString();
        symbol.subtitle = conn.readString();
        symbol.title = symbol.ownerName;
        symbol.detail = symbol.subtitle;
        symbol.altDisplayValue = conn.readByte(0);
        // note is taken from the symbol only after all of its fields, including altDisplayValue,
        // are filled.
        message.note = symbol.getLayerLabel();
        message.depthCm = conn.readInt(0);
        message.causeCode = conn.readInt(0);

        for (int i = 0; i < message.fileNames.length; i++) {
        
            message.fileNames[i] = conn.readString();
        }
        
        for (int i = 0; i < message.extraNames.length; i++) {
        
            message.extraNames[i] = conn.readString();
        }
        
        for (int i = 0; i < message.extraValues.length; i++) {
        
            message.extraValues[i] = conn.readString();
        }
        
        return parseSavedData(conn);
    }

    private int parseAck (Connection conn) {
    
        message.pathSpec = conn.readString();
        
        return 0;
    }

    /**
     * Reads the path, skips five strings, then reads a byte block; both path and bytes are needed,
     * else 10016. The bytes must parse into message (10021 otherwise) before record 19 is written:
     * bytes in slot 0, flag 1 or 2 from loaded in slot 1, path in slot 2. A failed write to slot 0
     * or 1 returns 10013; the result of the path write is not checked.
     */
    private int parseSavedData (Connection conn) {
    
        message.pathSpec = conn.readString();
        for (int i = 0; i < 5; i++) {
        
            conn.readString();
        }
        
        byte[] responseBytes = conn.readBytes();
        if (message.pathSpec != null && responseBytes != null) {
        
            if (!message.parse(responseBytes)) {
            
                return 10021;
            }

            if (!DataStore.writeBytesRecord(19, 0, responseBytes)) {
            
                return 10013;
            }

            if (!DataStore.writeIntRecord(19, 1,
                (message.loaded ? 1 : 2))) {
            
                return 10013;
            }

            DataStore.writeStringRecord(19, 2, message.pathSpec);
            
            return 0;
        }
        
        return 10016;
    }

    private int parsePdfPath (Connection conn) {
    
        // The path kept here is what setPdfResult appends to the base URL when request 304 ends
        // with status 0.
        if ((basePath = conn.readString()) == null) {
        
            return 10016;
        }
        
        return 0;
    }

    private int parseDetail (Connection conn) {
    
        // The first five strings are skipped; the text after them is required, and a null read
        // gives 10016.
        for (int i = 0; i < 5; i++) {
        
            conn.readString();
        }
        
        if ((feedbackText = conn.readText(false)) == null) {
        
            return 10016;
        }
        
        return 0;
    }

    public final void run () {
    
        StringBuffer queryBuffer = new StringBuffer();
        pollInterval = 1000; // Ask soon after startup
        lastPollTime = TextUtil.currentTimeInt();
        // Checks once a second. A poll starts only if polling is on, the interval has passed since
        // lastPollTime, no poll is running and the map shows a report. For example, after a
        // successful poll the interval is 900000 ms, so the next poll starts on the first tick at
        // least 15 minutes later.
        while (true) {
        
            TextUtil.sleep(1000);
            if (!pollEnabled) {
            
                continue;
            }

            if (lastPollTime != 0
                && (TextUtil.currentTimeInt() - lastPollTime) < pollInterval) {
            
                continue;
            }

            if (pollConnection != null) {
            
                continue;
            }

            // Polls ask for the feedback points of the report shown on the map.
            if (!MapCanvas.getInstance().hasReport()) {
            
                // Skipping here does not reset the timer, so a poll starts on the first tick after
                // a report appears.
                continue;
            }

            String path = "/j2me/J2MEFeedbackPoiList.asp";
            queryBuffer.setLength(0);
            MapCanvas.getInstance().appendReportParams(queryBuffer);
            // pollConnection is assigned before start, so later ticks cannot start a second poll.
            pollConnection = new Connection (path,
                queryBuffer.toString(), true, this);
            
            pollConnection.start();
        }
    }

    public final void saveSelection (DamageReport item, int kind) {
    
        StringBuffer queryBuffer = new StringBuffer();
        message = item;
        String path = "/j2me/J2MEFeedbackSaveFB.asp";

        queryBuffer.append("mld=");
        queryBuffer.append(Connection.urlEncode(message.label));
        queryBuffer.append("&sel=");
        queryBuffer.append(kind);

        // kind 1 sends extraNames, kind 2 sends extraValues and any other kind sends fileNames.
        // For example, kind 0 with label L and fileNames a and b gives the query
        // mld=L&sel=0&n=2&s0=a&s1=b.
        String[] items;
        switch (kind) {
        default: items = message.fileNames; break;
        case 1: items = message.extraNames; break;
        case 2: items = message.extraValues; break;
        }
        
        queryBuffer.append("&n=");
        queryBuffer.append(items.length);
        for (int i = 0; i < items.length; i++) {
        
            queryBuffer.append("&s");
            queryBuffer.append(i);
            queryBuffer.append("=");
            queryBuffer.append(Connection.urlEncode(items[i]));
        }

        startRequest(path, queryBuffer.toString(), null, 302);
    }

    public final void saveFeedback (DamageReport info) {
    
        StringBuffer queryBuffer = new StringBuffer();
        message = info;
        String path = "/j2me/J2MEFeedbackSave.asp";

        queryBuffer.append("mld=");
        // The key comes from message.parent, so parent must be set beforehand, as
        // requestFeedbackLoad does; the report body goes as POST data from buildPacket.
        queryBuffer.append(Connection.urlEncode(message.parent.getKey()));
        queryBuffer.append("&fbt=");
        queryBuffer.append(message.kind);

        byte[] postData = message.buildPacket();
        startRequest(path, queryBuffer.toString(), postData, 200);
    }

    public final void saveMelding (DamageReport info) {
    
        StringBuffer queryBuffer = new StringBuffer();
        message = info;
        String path = "/j2me/J2MEMeldingSave.asp";
        // The query starts with c=100, and appendQuery adds the report's own fields after it.
        queryBuffer.append("c=100");
        message.appendQuery(queryBuffer);

        startRequest(path, queryBuffer.toString(), null, 100);
    }

    private void startRequest (String path, String queryString, byte[] postData, int requestCode) {
    
        // Cancelling first keeps at most one regular request running. requestType is set before
        // start, so every callback of the new connection reads the right code.
        cancelRequest();
        
        pendingCode = requestCode;
        requestType = pendingCode;
        
        connection = new Connection(path, queryString, true, this);
        if (postData != null) {
        
            connection.setPostData(postData, 0, postData.length);
        }

        connection.start();
    }

    public final void requestPdf () {
    
        StringBuffer queryBuffer = new StringBuffer();
        String path = "/j2me/J2MEFeedbackPdfFB.asp";
        queryBuffer.append("mld=");
        queryBuffer.append(Connection.urlEncode(message.label));

        startRequest(path, queryBuffer.toString(), null, 304);
    }

    public final void requestTxt () {
    
        StringBuffer queryBuffer = new StringBuffer();
        String path = "/j2me/J2MEFeedbackTxtFB.asp";
        queryBuffer.append("mld=");
        queryBuffer.append(Connection.urlEncode(message.label));

        startRequest(path, queryBuffer.toString(), null, 303);
    }

    public final void resetPoll () {
    
        // Restarts the wait at 1000 ms from now, so the next poll comes within a tick or two
        // instead of after minutes.
        pollInterval = 1000; // Ask soon after startup
        lastPollTime = TextUtil.currentTimeInt();
    }

    public final void onConnectionDone (Connection conn, int status) {
    
        // The end of a poll only resets the poll timer; it never touches the regular request
        // fields or calls a screen hook.
        if (conn == pollConnection) {
        
            resetPollTimer(status);
            
            return;
        }

        if (conn != connection) {
        
            return;
        }

        // Cleared before the screen hook runs, so a hook that starts a new request finds no
        // connection to cancel.
        connection = null;
        // Status 10002 ends here, with nothing stored and no hook called.
        if (status == 10002) {
        
            return;
        }

        String text = conn.getMessage();
        // Each code keeps its status in its own fields: 10 in resultCode, 300 in errorCode for
        // isMessage, 304 in httpStatus (opening the PDF on status 0), and the rest in httpStatus
        // and errorText.
        switch (requestType) {
        case 10:
            setResult(status, text);
            break;

        case 100:
        case 101:
        case 200:
        case 301:
        case 302:
        case 303:
            setError(status, text);
            break;

        case 300:
            setDetail(status, text);
            break;

        case 304:
            setPdfResult(status, text);
            break;
        }
        
        dispatchRequest();
    }

    /**
     * Picks the parser for the answer by requestType. It returns 0 on success, the parser's error
     * code, or -1 for a stale connection or an unknown code; request 302 reads nothing.
     */
    public final int onConnectionData (Connection conn) {
    
        if (conn == pollConnection) {
        
            return parsePoiList(conn);
        }
        
        if (conn != connection) {
        
            return -1;
        }

        switch (requestType) {
        case 10:
            return parseItems(conn);
        case 101:
        case 100:
            return parseSavedData(conn);
        case 200:
            return parseAck(conn);
        case 300:
            return parseLabels(conn);
        case 301:
            return parseMessage(conn);
        case 302:
            return 0;
        case 303:
            return parseDetail(conn);
        case 304:
            return parsePdfPath(conn);
        }
        
        return -1;
    }

    public final boolean onProgress (Connection conn, int i, int total) {
    
        if (conn != connection) {
        
            return true;
        }

        // Only requests 100 and 101 forward progress to the trip screen and pass back its answer;
        // every other case returns true.
        switch (requestType) {
        case 101:
        case 100:
            return Navigator.getTripScreen()
                .onProgress(i, total);
        }
        
        return true;
    }
}
