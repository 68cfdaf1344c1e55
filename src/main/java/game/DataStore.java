/*
 * Persists the program's settings and its stored places in MIDP record stores, picking each store
 * by its index in storeNames. The static side opens stores lazily under storeLock, counts opens
 * per store, and maps slot r of a store to record id r+1, padding with empty records so the
 * numbering stays dense; on some devices a slot goes instead to its own chunk stores or to a file.
 * An instance is either a cursor that yields Place objects from a store (or from a Vector in
 * legacy mode), or a one-record reader or writer: it is started by beginRecord, fed by read or
 * write calls in a fixed field order, and finished by saveAll. initStores must run first because
 * it creates the lock; initAll then loads every settings slot of store 0 into static fields and
 * upgrades them with ensureDefaults, and the save methods write the same slots back in the same
 * order.
 */
package game;

import game.ADR.MenuNode;
import game.ADR.Place;
import game.ADR.RankedEntry;
import game.GPS.PositionFeeder;
import game.IO.Connection;
import game.IO.FileBrowser;
import game.UI.CommandListener2;
import game.UI.TextField2;
import game.UI.WidgetScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class DataStore
{
  /**
   * A store's position in this array is the storeId that every method here takes; stores and
   * openCounts are sized from it, and chunk stores and option files are named from these entries
   * plus suffixes. purgeStores keeps only store names that start with one of these entries, so any
   * new store must be listed here.
   */
  private static final String[] storeNames =
    {
      "storage", "stringstore4", "stringstr", "stringhlp", "audiostore4", "favorites2", "history2", "splash", "gui2", "ime", "navdata3", "navguide", "navcoord", "navkaart", "kaart", "contacts", "poi", "logging", "flagit2", "melding"
    };
  public static boolean prefAutoZoom;
  public static boolean prefBeep = false;
  /**
   * Entries from stores 5 and 6 wrapped as RankedEntry, filled and sorted by placeList;
   * placeCacheReady says whether it still matches the stores, and every write or delete on stores
   * 5 and 6 clears it.
   */
  public static Vector placeCache = new Vector();
  public static boolean placeCacheReady = false;
  public static boolean prefTraffic;
  public static boolean prefMetric = false;
  public static boolean prefShowSpeed;
  public static boolean prefShowCompass = true;
  public static boolean vibrate = true;
  public static int offsetX = 0;
  public static int offsetY = 0;
  public static boolean voiceMuted;
  public static int defaultAngle = 0;
  public static boolean prefNorthUp;
  public static int cursorOffset;
  public static boolean profileFlag;
  public static boolean soundOn;
  public static boolean prefRotateMap;
  public static boolean prefShowScale = true;
  /**
   * byteIn or byteOut is non-null once beginRecord has started a read or a write on this instance;
   * saveAll checks the writer first.
   */
  ByteArrayInputStream byteIn;
  ByteArrayOutputStream byteOut;
  public static String[] labels = new String[3];
  public static int serverIndex;
  public static String[] labelCodes = new String[3];
  /**
   * Slot and store given to the last beginRecord; saveAll writes the collected bytes back to this
   * place.
   */
  int currentRecord;
  int currentStore;
  public static boolean prefZoomButtons;
  public static boolean prefAutoCenter = true;
  public static boolean prefKeyLock;
  public static int routeType = 0;
  /**
   * Slot 20 of store 0, and workPlace slot 23; both are kept in memory only while active.
   */
  public static Place favoritePlace = null;
  public static Place workPlace = null;
  DataInputStream inStream;
  DataOutputStream outStream;
  public static int sessionCount;
  public static int settingsVersion = 0;
  public static String welcomedVersion;
  public static int screenMode = 2;
  public static boolean largeScreen = false;
  public static int overlayMode;
  public static boolean prefShowLabels = true;
  static WidgetScreen logScreen;
  public static int panelWidth;
  public static int panelHeight;
  public static boolean developerFlag;
  public static boolean registered;
  public static boolean everRegistered;
  public static boolean supportUnlocked;
  public static boolean devBuild;
  /**
   * Cursor state: recordEnum walks the records of openStore, and stays null when the store could
   * not be opened, which makes nextPlace return null at once.
   */
  private RecordEnumeration recordEnum;
  private Place filterPlace;
  private Place lastRead;
  private Place limitPlace;
  private RecordStore openStore;
  /**
   * Holds the storeId the cursor opened, so closeCursor can release that store's open count.
   */
  private int recordCursor;
  /**
   * Set for stores 5 and 6 only; there nextPlace skips places whose isActive is false without
   * deleting them.
   */
  private boolean filterFlag;
  /**
   * When set, the cursor walks this Vector from listPos instead of a record store.
   */
  private Vector sourceList;
  private int listPos;
  public static boolean prefWideFont;
  public static boolean prefShowPoi = true;
  public static boolean prefSplash;
  public static boolean prefShowTips = true;
  /**
   * Set whenever store 18 gains or loses a record (addPlaceFlag, deleteRoute), so readers of that
   * store can tell it changed.
   */
  public static boolean flagsChanged = true;
  // Address and POI search: whether the result limit (maxResults) applies to the address lists,
  // whether address requests carry the map selection, and whether the feedback points of a
  // report are polled.
  public static boolean useMaxResults;
  public static boolean mapSelectionEnabled;
  public static boolean pollingAllowed = true;
  public static int fontSizeSmall;
  public static int fontSizeLarge;
  public static int gpsInterval;
  public static int gpsMode;
  public static int gpsPort;
  public static int idleTicks = 0;
  public static int mapCacheSize = 0;
  public static int mapDetail;
  /**
   * Both halves of the key pair from slot 25 of store 0; they start as empty arrays so the length
   * checks in bundleString, saveSecrets and updateFlags work before loadSecrets has run.
   */
  public static byte[] pubKeyB = new byte[0];
  public static byte[] pubKeyA = new byte[0];
  public static boolean prefSaveTrack;
  public static String gpsCommPort;
  public static boolean prefLockPosition;
  public static int mapX;
  public static int mapY;
  public static int queryMode;
  public static String gpsDeviceAddress;
  public static String gpsSourceName;
  public static boolean avoidTolls;
  public static boolean fullScreen = true;
  public static boolean showStatusBar = true;
  public static boolean softKeysSwapped = false;
  public static String gpsReceiverUrl;
  public static int gpsSource;
  public static int accountState;
  public static boolean hasQuery;
  public static boolean touchInput;
  public static int touchDelay;
  public static boolean autoTestMode;
  /**
   * Opens not yet released per store: openStoreAt adds one, releaseStore takes one off, closeStore
   * resets to zero. The store itself stays open in stores until closeStore.
   */
  private static int[] openCounts = new int[storeNames.length];
  public static int speedLimit;
  public static boolean speedWarning;
  public static boolean showSpeedLimit;
  public static int volume;
  public static int storedLat;
  public static int storedLon;
  public static boolean hasStoredPosition;
  public static int storedFixAge;
  /**
   * Slot 21 of store 0; setLastPlace writes it, and it is kept in memory only while active.
   */
  public static Place lastPlace;
  public static int lastMenu;
  public static String lastQuery;
  public static int lastCategory;
  public static String lastSearch;
  /**
   * Slot 11 of store 0, written by saveRecent; homePlace below is slot 22 in the long layout.
   */
  public static Place recentPlace;
  public static int recentCount;
  public static Place homePlace;
  public static String supportLine;
  public static String supportUrl;
  public static int styleIndex;
  public static boolean showHints;
  public static boolean hintsShown;
  public static int hintIndex;
  public static int[] sizes = new int[4];
  public static int alertVolume;
  public static int alertDistance;
  public static int alertSpeed;
  public static int dayStartMinute;
  public static int nightStartMinute;
  public static boolean alertEnabled;
  public static int zoomLevel;
  public static int routeZoomLevel;
  public static int levelChangedAt;
  public static int configuredLevel;
  public static int activeLevel;
  public static int pollInterval = 0;
  public static boolean showAltitude;
  /**
   * Halves loaded from slot 0 of store 0; secretString yields text only when both are non-empty.
   */
  public static byte[] secretB = new byte[0];
  public static byte[] secretA = new byte[0];
  public static int languageIndex = -1;
  public static String languageCode = "";
  public static String voiceName;
  public static String trackingUrl = "";
  public static int alertLevel;
  public static boolean simulate = false;
  public static boolean demoMode = false;
  public static boolean showStreets = true;
  public static boolean showCities = true;
  public static boolean showRivers = true;
  public static String euroSign = "\u20ac";
  public static int compassCalibrationY;
  public static int compassCalibrationX;
  public static boolean nightColors = false;
  public static boolean autoRecalculate = true;
  /**
   * Stored in the profile as maxErrors + 1, so a record without this field reads back as -1 and
   * ensureDefaults then sets it to 2.
   */
  public static int maxErrors = 0;
  public static int errorCount;
  public static int mapScheme = 0;
  public static int mediumDistance;
  public static int longDistance;
  public static int maxDistance;
  public static int turnDistance = 0;
  public static int laneDistance = 0;
  public static int warnDistance = 0;
  public static int exitDistance = 0;
  public static int viewHeight = 0;
  public static int farDistance = 0;
  public static int viewWidth = 0;
  public static int nearDistance = 0;
  public static int backlightMode = 0;
  public static int lightApi;
  public static int alertDelay = 0;
  public static boolean showBattery;
  public static int[] scoreWeights = new int[6];
  public static int schemaVersion = 1;
  public static int noteKind;
  /**
   * Raw bytes of slot 18, shown by showNoteDialog; null blanks the slot on save.
   */
  public static byte[] noteBytes;
  public static String noteText;
  public static boolean autoSave;
  public static boolean cacheDirty = false;
  public static boolean keepScreenOn = false;
  public static int settingsId;
  public static boolean settingsLoaded = false;
  /**
   * Place from slot 10 of store 0 in the long layout; saveRouteOptions writes it back and
   * isCacheOpen checks hasData on it.
   */
  public static Place settings;
  public static String[] menuLabelsB = new String[6];
  public static String[] menuLabelsA = new String[6];
  // The most results a POI search asks for (mx), 10..60: "Search in" -> text 594.
  public static int maxResults;
  public static boolean autoConnect;
  public static boolean useConnection = false;
  public static String connectionUser = "";
  public static String connectionName = "";
  public static String connectionHost = "";
  public static int profileId;
  public static int trackInterval;
  /**
   * Open RecordStore per storeId, or null when closed; filled lazily by openStoreAt and cleared by
   * closeStore.
   */
  private static RecordStore[] stores = new RecordStore[storeNames.length];
  public static boolean trackLogging;
  public static boolean showStartup = false;
  public static boolean hasSecretB;
  public static boolean[] navLayers = new boolean[5];
  public static boolean[] trackLayers = new boolean[5];
  public static boolean[] infoLayers = new boolean[5];
  public static boolean[] mapLayers = new boolean[5];
  public static boolean[] searchLayers = new boolean[5];
  public static boolean[] listLayers = new boolean[5];
  public static boolean[] poiLayers = new boolean[5];
  public static boolean[] routeLayers = new boolean[5];
  public static boolean layersCustomized = false;
  public static boolean layersLocked = false;
  public static boolean showZoomBar;
  public static boolean showClock = true;
  public static boolean showCoordinates;
  public static boolean showDistance = true;
  public static boolean avoidFerries;
  public static boolean avoidHighways;
  public static boolean allowUturns;
  public static boolean allowUnpaved;
  public static boolean showArrows = true;
  public static boolean roundaboutHints;
  public static int routeColor;
  public static int mapStyleIndex = 0;
  // The distance units (Settings -> Screen, 261-263): 0 km and metres, 1 miles, 2 miles and yards.
  public static int unitMode = 0;
  public static int colorScheme = 0;
  public static boolean showOneWays;
  public static boolean showHouseNumbers;
  public static boolean showBuildings = false;
  public static boolean showLanes = false;
  public static boolean showSigns;
  public static boolean snapToRoad = false;
  public static boolean showEta = false;
  public static boolean showRemaining;
  public static boolean showNextTurn;
  public static boolean showStreetName;
  public static boolean showSpeedCameras;
  public static boolean showDirections;
  public static boolean showElevation;
  /**
   * Created only by initStores; every synchronized block in this class locks on it, so initStores
   * must run before any store access or the lock is null.
   */
  private static Object storeLock;
  public static String supportId;
  public static String supportName;
  public static int supportVersion;
  public static boolean askOnExit;
  public static boolean confirmDelete;
  public static boolean rememberLast = false;
  public static boolean sortByDistance;
  public static boolean useShortcuts;
  public static String developerCode;
  public static String supportCode;
  /**
   * Set in initAll for model code 901; then the places of addPlace and addHistory live in
   * favoriteList and historyList in memory instead of stores 15 and 16.
   */
  private static boolean legacyMode;
  public static Place routeOption;
  public static int routeMode;
  public static int timeoutMs;
  public static boolean restartPending;
  public static String gpsDeviceName;
  public static int followMeMode;
  public static String gpsDeviceUrl;
  public static String lastVersion;
  public static String lastBuild;
  public static boolean updateAvailable = false;
  public static boolean checkUpdates;
  public static String startText;
  public static String trackingServerUrl;
  public static int trackingInterval;
  public static String homeText;
  public static boolean gpsAutoConnect;
  public static boolean fastScroll = false;
  public static boolean voiceEnabled;
  public static boolean gpsLogging;
  public static boolean showTrack = false;
  public static boolean voiceNumbers;
  public static boolean routingOff;
  public static boolean showOverview;
  public static boolean showTurnList;
  public static boolean showPoiNames;
  /**
   * Created in initAll only in legacy mode; ids in it come from nextRecordId.
   */
  private static Vector favoriteList;
  /**
   * Last id given out by writePlaceRecord; ids start at 1, so a Place with id 0 or below never
   * matches indexOfId.
   */
  private static int nextRecordId;
  private static Vector historyList;
  public static boolean legacyInput;
  public static int routeProfile;
  public static int retryCount = 0;
  // Start path switches (CMidlet, SplashCanvas, StringManager, MainScreen)
  public static boolean skipStartup;
  public static boolean readyCheckEnabled;
  public static int serverMode;
  public static boolean skipDownloads;
  public static boolean quickStart;
  public static boolean newsEnabled = true;
  public static boolean offlineMode;
  public static boolean exitFlag;
  public static int exitCode;
  public static boolean saveState;
  public static boolean optionsDisabled;
  public static boolean dirtyFlag;
  public static boolean lockedFlag;
  // Settings screen choices (OptionsScreen), list/key behaviour (ListMenu, GameCanvas) and voice (AudioPlayer)
  public static int listFontId, outOfMemoryCount, altKeymapMode, audioMode, displayMode, alertTone,
      rangeMeters, meterValue, timeoutIndex, routeInfoStyle, gprsProtocol, gprsAuth, gprsMethod;
  public static boolean matchWordStarts, animationsOff, altCodes, showAlerts, showRoutes, showDebugLog, useTts, timeFormat,
      routeCheck, noWarnings, showCounter, altRoute, lookAhead, wideAudio, showMap, screenOption, dumpRoute, dumpTopo,
      showRouteInfo, showAllGps, supportRouteReg, toonErrors, uploadPartwise, alwaysAddHistory, askHistoryAddress, favMenu,
      alwaysStateChoice, substringSearch, autoSendGps, testNavSymbols, testNavWarnings, screenTimeouts, kartButtons,
      showPipeMap, sendRecalcFlags, dayMode, addressConfirmation, limitScroll, useSubscreens, testMaxSpeed, testFeedback,
      forceInternalGps;
  // Map drawing and requests (MapCanvas) and position shifts (CelestialPosition)
  public static boolean showGrid, layerFill, compactMode, requestLabels, layerCycling, allowAllTypes, localReports,
      mapShiftEnabled, positionQueryEnabled;
  public static int forcedLineWidth, backgroundIndex;
  // Configuration forms (ConfigScreen)
  public static boolean useProxy, flagAn, useTestUrl, followMe;
  public static int speedOffset, delayA, delayB, delayC, timeA, timeB, timeC, timeD;
  public static String appVersion = "", trackingSmsNumber = "";
  // GPS (game.GPS, SatelliteScreen): the device search, receiver aiding, tracking and the satellite screen
  public static boolean internalGpsFound, usePorts = true, autoStart = true, aidingEnabled, bluetoothAllowed, extendedMode,
      sendSpeedHistory, autoRecordRoute, showAdvanced, metricUnits;
  public static int pendingAiding, gpsDeviceClass, skyMode;
  public static String devText = "";
  // Navigation screen (MapViewer): speed panel, marker, font of the details, locks while driving
  public static boolean showDetail, showMarker, routeLocked, freezeMap, routeEditLocked, lockMenusWhileDriving,
      blockWhileDriving, mediaOnExit;
  public static int speedAlertMode, fontSizeOverride;
  // Address screen choices (AddressScreen)
  public static int selectedIndex;
  public static String selectedName = "";
  public static int selectedCode;
  public static int selectedMode;
  public static boolean selectedOption;
  public static int selectedRoute;
  public static int countryIndex;
  public static int projectType;
  public static long tellAFriendTime;
  public static boolean sortAlphabetical;
  public static boolean useSubMenu;
  public static boolean skipAddressCheck;
  public static boolean singleCountry;
  public static boolean compactLists;
  public static boolean compactMenu;
  public static boolean returnToMap;
  public static boolean rememberAccount;
  public static boolean regionsEnabled;
  public static boolean keepSearch;
  public static boolean gisSkipLogin;
  public static boolean extrasEnabled;
  public static boolean extendedModes;
  public static boolean editMode;
  public static boolean confirmAddresses;
  public static boolean askForLastAddress;
  public static boolean alwaysSave;
  public static byte[] gisUser = new byte[0];
  public static byte[] gisPassword = new byte[0];
  public static byte[] accountUser = new byte[0];
  public static byte[] accountPassword = new byte[0];
  public static String uploadText = "";
  public static String savedNote;
  public static String savedNoteAlt;
  public static Place lastContact;
  public static Place currentPlace;
  public static Place lastTarget;
  public static Place defaultPlace;

  /**
   * Used as a one-record reader or writer: call beginRecord, then the read or write methods in the
   * record's field order, then saveAll.
   */
  public DataStore()
  {
  }

  /**
   * Cursor over the records of store storeId. A non-zero sortMode builds a Place used as the
   * comparator and filter is used as the record filter; enumerateRecords is called without
   * keepUpdated, so later writes don't change the walk. If the store can't be opened or the
   * enumeration fails, recordEnum stays null and nextPlace yields nothing.
   */
  private DataStore(int storeId, int sortMode, Place filter)
  {
    if (openStoreAt(storeId))
    {
      this.recordCursor = storeId;
      this.openStore = stores[storeId];
      // limitPlace is only set when sorting; nextPlace uses it to drop neighbours that compare
      // equal.
      this.limitPlace = sortMode != 0 ? new Place(sortMode) : null;
      this.filterPlace = filter;
      this.filterFlag = storeId == 5 || storeId == 6;
      try
      {
        recordEnum = openStore.enumerateRecords(filter, limitPlace, false);
      }
      catch (Throwable ignored)
      {
      }
    }
  }

  /**
   * List cursor; a non-zero sortMode sorts the caller's Vector itself, so favoriteCursorFrom
   * reorders historyList in legacy mode.
   */
  private DataStore(Vector places, int sortMode, Place filter)
  {
    if (sortMode != 0)
      sortPlaces(places, new Place(sortMode));
    this.filterPlace = filter;
    this.sourceList = places;
  }

  /**
   * Legacy mode replaces or appends in favoriteList; otherwise the record with place.id in store
   * 15 is overwritten or a new one appended, and place.id updated.
   */
  public static boolean addPlace(Place place)
  {
    if (legacyMode)
      return writePlaceRecord(favoriteList, place);
    return writePlaceRecordById(15, place);
  }

  /**
   * Like the store path of addPlace but for store 18, with no in-memory list even in legacy mode.
   */
  public static boolean addPlaceFlag(Place place)
  {
    flagsChanged = true;
    return writePlaceRecordById(18, place);
  }

  public static boolean addHistory(Place place)
  {
    if (legacyMode)
      return writePlaceRecord(historyList, place);
    return writePlaceRecordById(16, place);
  }

  /**
   * Only lowers the open count; the store stays cached and open. Each true return of openStoreAt
   * that opened a real store needs one call here.
   */
  private static void releaseStore(int storeId)
  {
    synchronized (storeLock)
    {
      openCounts[storeId]--;
    }
  }

  // models 121 to 123 close and reopen the store after every write
  private static boolean syncStore(int storeId)
  {
    // On every other model nothing is done and true is returned; storeBytes ignores the result
    // either way.
    if (DeviceInfo.modelCode != 121 && DeviceInfo.modelCode != 122 && DeviceInfo.modelCode != 123)
      return true;
    return reopenStore(storeId);
  }

  /**
   * Free bytes reported by store 5, or -1 when the store can't be opened or the query throws.
   */
  public static int availableSize()
  {
    int size = -1;
    if (!openStoreAt(5))
      return -1;
    try
    {
      size = stores[5].getSizeAvailable();
    }
    catch (Throwable ignored)
    {
    }
    releaseStore(5);
    return size;
  }

  /**
   * Deletes every record store whose name matches none of storeNames; with report set, shows the
   * deleted names under a count line in a text field.
   */
  public static void purgeStores(boolean report)
  {
    String[] names = RecordStore.listRecordStores();
    int deleted = 0;
    StringBuffer buffer = new StringBuffer();
    if (names != null)
      for (int index = 0; index < names.length; index++)
      {
        int storeId;
        // Looks for an id whose name starts this store name. For ids that use chunk stores the
        // bare name does not count: on such a device "storage" is deleted while "storage_1_0" is
        // kept. Names built by recreateStore, such as "favorites2#0", also match by prefix and
        // stay.
        for (storeId = 0; storeId < storeNames.length && (!names[index].startsWith(storeNames[storeId]) || usesMultiStore(storeId) && names[index].equals(storeNames[storeId])); storeId++)
        {
        }
        // storeId past the end means no entry matched.
        if (storeId >= storeNames.length)
        {
          deleted++;
          buffer.append(new StringBuffer().append(names[index]).append("\n").toString());
          try
          {
            RecordStore.deleteRecordStore(names[index]);
          }
          catch (Throwable ignored)
          {
          }
        }
      }
    if (report)
    {
      buffer.insert(0, new StringBuffer().append("Aantal: ").append(deleted).append("\n").toString());
      TextField2.createWithoutListener(buffer.toString());
    }
  }

  /**
   * Blanks slot record with an empty record instead of removing it, so later slots keep their
   * record ids; readers then see an empty record and fall back to defaults.
   */
  public static boolean deleteRecord(int storeId, int record)
  {
    return writeBytes(storeId, record, null, 0, 0);
  }

  /**
   * Legacy mode empties the list; otherwise store 15 is deleted whole and made again, empty, on
   * its next open.
   */
  public static void clearFavorites()
  {
    if (legacyMode)
    {
      favoriteList.setSize(0);
      return;
    }
    deleteStore(15);
  }

  /**
   * Marks the place cache stale and deletes store 6, the store historyCursor reads.
   */
  public static void resetDirty()
  {
    placeCacheReady = false;
    deleteStore(6);
  }

  public static void clearHistory()
  {
    if (legacyMode)
    {
      historyList.setSize(0);
      return;
    }
    deleteStore(16);
  }

  /**
   * Ends the work begun by beginRecord: a writer stores its bytes in slot currentRecord of
   * currentStore and returns that write's result, a reader just closes its streams. Returns false
   * when neither began, which is how a read of a missing or empty record ends.
   */
  public final boolean saveAll()
  {
    if (byteOut != null)
      return writeBytesRecord(currentStore, currentRecord, finishWrite());
    if (byteIn != null)
      return closeInput();
    return false;
  }

  /**
   * Closes every store while holding the lock for the whole loop; closeEveryStore does the same
   * but takes the lock per store.
   */
  public static void closeAll()
  {
    synchronized (storeLock)
    {
      for (int storeId = 0; storeId < stores.length; storeId++)
        closeStore(storeId);
    }
  }

  /**
   * Returns true once a read was begun, even when closing throws.
   */
  private boolean closeInput()
  {
    if (byteIn == null)
      return false;
    try
    {
      byteIn.close();
      inStream.close();
    }
    catch (IOException ignored)
    {
    }
    return true;
  }

  /**
   * On a close failure the slot is cleared but the open count is kept and false is returned, which
   * makes reopenStore give up. On success the count is reset to zero.
   */
  public static boolean closeStore(int storeId)
  {
    synchronized (storeLock)
    {
      if (stores[storeId] != null)
        try
        {
          stores[storeId].closeRecordStore();
        }
        catch (Throwable e)
        {
          stores[storeId] = null;
          return false;
        }
      stores[storeId] = null;
      openCounts[storeId] = 0;
      return true;
    }
  }

  /**
   * Collects the written bytes before closing the streams; null only when no write was begun.
   */
  private byte[] finishWrite()
  {
    if (byteOut == null)
      return null;
    byte[] data = byteOut.toByteArray();
    try
    {
      byteOut.close();
      outStream.close();
    }
    catch (IOException ignored)
    {
    }
    return data;
  }

  public static int countPlaces()
  {
    return countRecords(18);
  }

  /**
   * Appends empty records until the store holds recordCount of them. storeBytes passes the slot
   * number, so the append that follows gets record id slot + 1: a store with 2 records written at
   * slot 5 gets records 3 to 5 as padding and the data as record 6.
   */
  private static void padRecords(int storeId, int recordCount)
  {
    synchronized (storeLock)
    {
      try
      {
        int count;
        if ((count = stores[storeId].getNumRecords()) < recordCount)
        {
          byte[] empty = new byte[0];
          for (int index = count; index < recordCount; index++)
            stores[storeId].addRecord(empty, 0, 0);
        }
      }
      catch (Throwable ignored)
      {
      }
    }
  }

  // upgrades settings written by older versions step by step
  private static void ensureDefaults()
  {
    // Each block runs only when the loaded settingsVersion is below its number, sets the fields
    // added at that step and raises the version. A first run reads version 0 from the missing
    // profile and passes every block to end at 34; a profile saved at 25 runs only the blocks from
    // 27 on. Must run after loadProfile, which overwrites settingsVersion.
    if (settingsVersion < 1)
    {
      settingsVersion = 1;
      scoreWeights[0] = scoreWeights[1] = scoreWeights[2] = 5;
      scoreWeights[3] = scoreWeights[4] = scoreWeights[5] = 5;
      defaultAngle = 90;
      schemaVersion = 1;
      resetFlags();
      alertDelay = 2000;
    }
    if (settingsVersion < 7)
    {
      settingsVersion = 7;
      viewWidth = 300;
      viewHeight = 90;
      nearDistance = 300;
      farDistance = 1500;
      turnDistance = 200;
      laneDistance = 200;
      warnDistance = 700;
      exitDistance = 500;
      longDistance = 2000;
      mediumDistance = 1000;
      maxDistance = 4500;
    }
    if (settingsVersion < 8)
    {
      settingsVersion = 8;
      mapX = 468;
      mapY = -268;
    }
    if (settingsVersion < 9)
    {
      settingsVersion = 9;
      zoomLevel = 9;
      routeZoomLevel = 9;
    }
    if (settingsVersion < 11)
    {
      settingsVersion = 11;
      dayStartMinute = 420;
      nightStartMinute = 1200;
    }
    if (settingsVersion < 15)
    {
      settingsVersion = 15;
      activeLevel = 2;
      configuredLevel = 2;
      followMeMode = 0;
      trackingServerUrl = "";
    }
    if (settingsVersion < 23)
    {
      settingsVersion = 23;
      alertLevel = 4;
      legacyInput = DeviceInfo.modelCode != 151 && DeviceInfo.modelCode != 156 && DeviceInfo.modelCode != 153 && DeviceInfo.modelCode != 154 && DeviceInfo.modelCode != 155 && DeviceInfo.modelCode != 157;
      routeProfile = 1;
      routeMode = 0;
      trackingInterval = 1800;
      timeoutMs = 30000;
      pollInterval = 3;
    }
    if (settingsVersion < 25)
    {
      settingsVersion = 25;
      cursorOffset = 15;
    }
    if (settingsVersion < 27)
    {
      settingsVersion = 27;
      sessionCount = 0;
    }
    if (settingsVersion < 28)
    {
      settingsVersion = 28;
      avoidHighways = false;
      allowUnpaved = false;
      allowUturns = false;
      avoidFerries = false;
    }
    if (settingsVersion < 30)
    {
      settingsVersion = 30;
      // routingOff comes from the profile, so this step keeps gpsMode when routing was switched
      // off.
      if (!routingOff)
        gpsMode = 1;
    }
    if (settingsVersion < 32)
    {
      settingsVersion = 32;
      showSpeedCameras = false;
    }
    if (settingsVersion < 33)
    {
      settingsVersion = 33;
      profileId = 1;
    }
    if (settingsVersion < 34)
    {
      settingsVersion = 34;
      styleIndex = 1;
    }
    // These three clamps run on every start, whatever the version: a stored retryCount of 0,
    // maxErrors of -1 or maxResults of 0 get their defaults.
    if (retryCount <= 0)
      retryCount = 20;
    if (maxErrors < 0)
      maxErrors = 2;
    if (maxResults <= 0)
      maxResults = 30;
  }

  /**
   * Default visibility for the eight layer arrays; navLayers, searchLayers, infoLayers and
   * poiLayers keep their index 4 unchanged.
   */
  public static void resetFlags()
  {
    layersLocked = false;
    layersCustomized = false;
    routeLayers[0] = true;
    routeLayers[1] = true;
    routeLayers[2] = false;
    routeLayers[3] = true;
    routeLayers[4] = false;
    listLayers[0] = true;
    listLayers[1] = false;
    listLayers[2] = true;
    listLayers[3] = false;
    listLayers[4] = false;
    mapLayers[0] = true;
    mapLayers[1] = true;
    mapLayers[2] = true;
    mapLayers[3] = false;
    mapLayers[4] = false;
    navLayers[0] = true;
    navLayers[1] = true;
    navLayers[2] = false;
    navLayers[3] = true;
    searchLayers[0] = true;
    searchLayers[1] = false;
    searchLayers[2] = true;
    searchLayers[3] = false;
    infoLayers[0] = false;
    infoLayers[1] = true;
    infoLayers[2] = true;
    infoLayers[3] = false;
    poiLayers[0] = true;
    poiLayers[1] = true;
    poiLayers[2] = false;
    poiLayers[3] = true;
    trackLayers[0] = true;
    trackLayers[1] = true;
    trackLayers[2] = false;
    trackLayers[3] = true;
    trackLayers[4] = false;
  }

  /**
   * Unlike deleteRecord, these three take a real record id (a Place's id) and remove the record,
   * and each sets the flag its store's readers watch.
   */
  public static boolean deleteFavorite(int recordId)
  {
    placeCacheReady = false;
    return deleteRecordOf(5, recordId);
  }

  public static boolean deleteRoute(int recordId)
  {
    flagsChanged = true;
    return deleteRecordOf(18, recordId);
  }

  public static boolean deleteHistory(int recordId)
  {
    placeCacheReady = false;
    return deleteRecordOf(6, recordId);
  }

  /**
   * On devices where this store goes to chunk stores or files, reports true without deleting
   * anything. Otherwise the cached handle is closed first, since MIDP won't delete a store that is
   * open; false when the delete fails.
   */
  public static boolean deleteStore(int storeId)
  {
    synchronized (storeLock)
    {
      if (usesMultiStore(storeId))
        return true;
      if (isFallbackStore(storeId))
        return true;
      try
      {
        closeStore(storeId);
        RecordStore.deleteRecordStore(storeNames[storeId]);
        return true;
      }
      catch (Throwable e)
      {
        return false;
      }
    }
  }

  /**
   * Removes record recordId; false when the store won't open or the id is unknown. The lock is
   * held from open to release, so no other locked call closes the store in between.
   */
  private static boolean deleteRecordOf(int storeId, int recordId)
  {
    boolean success = true;
    synchronized (storeLock)
    {
      if (!openStoreAt(storeId))
        return false;
      try
      {
        stores[storeId].deleteRecord(recordId);
      }
      catch (Throwable e)
      {
        success = false;
      }
      releaseStore(storeId);
      return success;
    }
  }

  /**
   * Always true, even when some closeStore call failed.
   */
  public static boolean closeEveryStore()
  {
    for (int storeId = 0; storeId < stores.length; storeId++)
      closeStore(storeId);
    return true;
  }

  /**
   * Frees the enumeration and gives back the open count the constructor took; afterwards nextPlace
   * returns null because recordEnum is null.
   */
  private void closeCursor()
  {
    if (recordEnum != null)
      recordEnum.destroy();
    recordEnum = null;
    openStore = null;
    releaseStore(recordCursor);
  }

  /**
   * Diagnostics for store 1: shows a log screen with its record ids, gaps, sizes and memory
   * figures.
   */
  public static void dumpStore()
  {
    if (!openStoreAt(1))
      return;
    dumpRecords(stores[1]);
  }

  /**
   * Prints to the console and, once dumpRecords has created it, to the log screen.
   */
  private static void log(String text)
  {
    System.out.println(text);
    if (logScreen != null)
      logScreen.addMessage(text);
  }

  /**
   * Records the ids the enumeration yields and checks them against the dense range 1..count: each
   * missing id is logged, as is any id above count or below zero, then the size of every id in the
   * range. A count that disagrees with the enumeration just lists the ids found. Memory is logged
   * after a collection, before and after closing every store.
   */
  private static void dumpRecords(RecordStore store)
  {
    logScreen = new WidgetScreen();
    Navigator.showScreen(logScreen);
    log(new StringBuffer().append("store: ").append(store).toString());
    try
    {
      int count = store.getNumRecords();
      log(new StringBuffer().append("cnt: ").append(count).toString());
      int[] ids = new int[count];
      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
      int found;
      for (found = 0; enumeration.hasNextElement() && found < count; found++)
        ids[found] = enumeration.nextRecordId();
      if (found == count)
      {
        for (int id = 1; id <= count; id++)
        {
          int index;
          for (index = 0; index < count && ids[index] != id; index++)
          {
          }
          if (index >= count)
            log(new StringBuffer().append("miss: ").append(id).toString());
        }
        for (int index = 0; index < count; index++)
        {
          if (ids[index] < 0 || ids[index] > count)
            log(new StringBuffer().append("oor: ").append(ids[index]).toString());
        }
        int total = 0;
        for (int index = 0; index < count; index++)
          total += store.getRecordSize(ids[index]);
        for (int id = 1; id <= count; id++)
          log(new StringBuffer().append("S[").append(id).append("] ").append(store.getRecordSize(id)).toString());
        log(new StringBuffer().append("sze: ").append(total).append(" ").append(store.getSize()).append(" ").append(store.getSizeAvailable()).toString());
      }
      else
      {
        log(new StringBuffer().append("count mismatch: ").append(found).append(" versus ").append(count).toString());
        for (int index = 0; index < found; index++)
          log(new StringBuffer().append("id[").append(index).append("] ").append(ids[index]).toString());
      }
    }
    catch (Throwable e)
    {
      log(new StringBuffer().append("exc: ").append(e).toString());
    }
    int start = TextUtil.currentTimeInt();
    CMidlet.collectGarbage();
    int elapsed = TextUtil.currentTimeInt() - start;
    log("Memory:");
    log(new StringBuffer().append(" ").append(Runtime.getRuntime().totalMemory()).append(" ").append(Runtime.getRuntime().freeMemory()).append(" (").append(elapsed).append(" ms) ").toString());
    closeAll();
    int start2 = TextUtil.currentTimeInt();
    CMidlet.collectGarbage();
    int elapsed2 = TextUtil.currentTimeInt() - start2;
    log("Memory2:");
    log(new StringBuffer().append(" ").append(Runtime.getRuntime().totalMemory()).append(" ").append(Runtime.getRuntime().freeMemory()).append(" (").append(elapsed2).append(" ms) ").toString());
    log("DONE");
  }

  /**
   * Opens each store without creating it, logs its record count and closes it again; a store that
   * fails to open logs the exception instead.
   */
  public static void listStores()
  {
    String[] names = RecordStore.listRecordStores();
    log(new StringBuffer().append("stores: cnt=").append(names.length).toString());
    for (int index = 0; index < names.length; index++)
    {
      log(new StringBuffer().append("[").append(index).append("] ").append(names[index]).toString());
      try
      {
        RecordStore store = RecordStore.openRecordStore(names[index], false);
        log(new StringBuffer().append("  reccnt=").append(store.getNumRecords()).toString());
        store.closeRecordStore();
      }
      catch (Throwable e)
      {
        log(new StringBuffer().append(" exc: ").append(e).toString());
      }
    }
  }

  // interleaves both byte arrays into time-seeded padding, then scrambles the result
  private static String encodeCredentials(byte[] first, byte[] second, boolean base64)
  {
    StringBuffer buffer = new StringBuffer();
    int factor;
    byte[] longer;
    if (first.length > second.length)
    {
      factor = 2;
      longer = first;
    }
    else
    {
      factor = 2;
      longer = second;
    }
    int length;
    // The buffer is twice the longer array plus 10 bytes: for 3 and 1 bytes it is 16. first goes
    // to even positions 6, 8, 10; second goes backward over odd positions from length - 3, here
    // 13, so the two never overlap.
    byte[] data = new byte[length = factor * longer.length + 10];
    int now;
    // Bytes not overwritten below keep this time-based filler, so the output differs between
    // calls.
    int seed = ((now = TextUtil.currentTimeInt()) << 7) + now;
    for (int index = 0; index < length; index++)
      data[index] = (byte)(seed >> (index & 0xf));
    // Each length is cast to one byte, so only its low 8 bits are kept: a length of 300 is stored
    // as 44.
    data[4] = (byte)first.length;
    data[length - 2] = (byte)second.length;
    for (int index = 0; index < first.length; index++)
      data[6 + 2 * index] = first[index];
    for (int index = 0; index < second.length; index++)
      data[length - 3 - 2 * index] = second[index];
    // Byte 0 stays as is; every later byte is XORed with a key taken from byte 0 plus its own
    // index.
    int key = data[0] ^ 0x5a;
    for (int index = 1; index < length; index++)
      data[index] ^= key + index;
    // Left to right, each byte keeps its own low five bits shifted up and takes the top three bits
    // of the next byte; the last byte is left as it was.
    for (int index = 2; index < length; index++)
      data[index - 1] = (byte)((data[index - 1] & 0xff) << 3 | (data[index] & 0xff) >> 5);
    // base64 for buildSupportText, two hex digits per byte for secretString.
    if (base64)
      return TextUtil.base64Encode(data, 0, length);
    for (int index = 0; index < length; index++)
      buffer.append(TextUtil.toHex(data[index], 2));
    return buffer.toString();
  }

  /**
   * In legacy mode the store is read fully into a new Vector first, which also closes the
   * enumeration, and the cursor then walks that copy.
   */
  private static DataStore openCursor(int storeId, int sortMode)
  {
    if (legacyMode)
    {
      Vector places = new Vector();
      appendRecords(storeId, 0, null, places);
      return new DataStore(places, sortMode, null);
    }
    return new DataStore(storeId, sortMode, null);
  }

  /**
   * Cursor over the places addPlace keeps: favoriteList itself in legacy mode, store 15 otherwise.
   */
  public static DataStore newFavoriteCursor()
  {
    if (legacyMode)
      return new DataStore(favoriteList, 0, null);
    return new DataStore(15, 0, null);
  }

  public static DataStore placeCursor(int sortMode)
  {
    return openCursor(5, sortMode);
  }

  /**
   * Reads store 18 directly even in legacy mode, with the given filter.
   */
  public static DataStore routeCursor(int sortMode, Place filter)
  {
    return new DataStore(18, sortMode, filter);
  }

  public static DataStore newPlaceCursor()
  {
    return openCursor(18, 0);
  }

  public static DataStore historyCursor(int sortMode)
  {
    return openCursor(6, sortMode);
  }

  /**
   * Cursor over the places addHistory keeps, sorted when sortMode is non-zero: historyList in
   * legacy mode, store 16 otherwise.
   */
  public static DataStore favoriteCursorFrom(int sortMode)
  {
    if (legacyMode)
      return new DataStore(historyList, sortMode, null);
    return new DataStore(16, sortMode, null);
  }

  /**
   * Record id of the first place in store storeId that the filter accepts, or -1 when place is
   * null or nothing matches; exact picks filter mode 2 over 3.
   */
  private static int findIdFor(int storeId, Place place, boolean exact)
  {
    if (place == null)
      return -1;
    Place filter = new Place(exact ? 2 : 3, place);
    Place found;
    DataStore cursor = new DataStore(storeId, 0, filter);
    found = cursor.nextPlace();
    // openStore is still set when nextPlace stopped at a match, so the cursor is closed here to
    // release the store; a walk to the end has closed it already.
    if (cursor.openStore != null)
      cursor.closeCursor();
    if (found == null)
      return -1;
    return found.id;
  }

  /**
   * Same search as findIdFor, with a name filter (mode 1).
   */
  private static int findIdByName(int storeId, String name)
  {
    if (name == null)
      return -1;
    Place filter = new Place(1, name);
    Place found;
    DataStore cursor = new DataStore(storeId, 0, filter);
    found = cursor.nextPlace();
    if (cursor.openStore != null)
      cursor.closeCursor();
    if (found == null)
      return -1;
    return found.id;
  }

  public static int indexOfName(String name)
  {
    return findIdByName(5, name);
  }

  /**
   * Record id of a matching entry in store 6, or -1; saveNewPlace uses it so a match is
   * overwritten instead of added twice.
   */
  public static int nextId(Place place)
  {
    return findIdFor(6, place, true);
  }

  // data is split over stores of 20000 bytes each; the first chunk starts with the total length
  private static byte[] readMultiRecord(int storeId, int record)
  {
    byte[] result = null;
    int total = 0;
    int offset = 0;
    int chunkCount = 1;
    // chunkCount starts at 1 and is fixed once chunk 0 gives the total. For 45000 bytes it becomes
    // 3: chunk 0 holds the 4-byte header and 20000 bytes, chunk 1 another 20000, chunk 2 the last
    // 5000. A missing chunk store or record gives null.
    for (int chunk = 0; chunk < chunkCount; chunk++)
    {
      String name = new StringBuffer().append(storeNames[storeId]).append("_").append(record).append("_").append(chunk).toString();
      RecordStore store;
      try
      {
        store = RecordStore.openRecordStore(name, false);
      }
      catch (Throwable e)
      {
        return null;
      }
      byte[] data;
      try
      {
        data = store.getRecord(1);
      }
      catch (Throwable e)
      {
        data = null;
      }
      try
      {
        store.closeRecordStore();
      }
      catch (Throwable ignored)
      {
      }
      if (data == null)
        return null;
      int length;
      if (chunk == 0)
      {
        // The total is read low byte first, the order writeMultiRecord uses.
        result = new byte[total = (data[0] & 0xff) + ((data[1] & 0xff) << 8) + ((data[2] & 0xff) << 16) + ((data[3] & 0xff) << 24)];
        // A total of 0 makes chunkCount 0, so the loop ends and an empty array is returned.
        chunkCount = (total + 20000 - 1) / 20000;
        length = total > 20000 ? 20000 : total;
        System.arraycopy(data, 4, result, 0, length);
      }
      else
      {
        if ((length = total - offset) > 20000)
          length = 20000;
        // A later chunk whose size differs from what the total predicts makes the whole read null.
        if (data.length != length)
          return null;
        System.arraycopy(data, 0, result, offset, length);
      }
      offset += length;
    }
    return result;
  }

  /**
   * Reads the whole file named after the store and slot, such as storage_3, under the options
   * storage path.
   */
  private static byte[] readOptionFile(int storeId, int record)
  {
    return FileBrowser.readAll(FileBrowser.getStoragePath("options", new StringBuffer().append(storeNames[storeId]).append("_").append(record).toString()));
  }

  /**
   * Writes data as chunk stores named store_record_chunk, each in record 1 of its store, chunk 0
   * led by the 4-byte total. An empty write still makes one chunk with only the header, which
   * reads back as an empty array. A failed chunk deletes that chunk store and returns false;
   * chunks written before it, and higher chunks from an earlier longer write, are left, but
   * readers only go as far as the header's total.
   */
  private static boolean writeMultiRecord(int storeId, int record, byte[] data, int offset, int length)
  {
    int total = length;
    int chunkCount = length == 0 ? 1 : (length + 20000 - 1) / 20000;
    int written = 0;
    boolean success = true;
    for (int chunk = 0; chunk < chunkCount; chunk++)
    {
      String name = new StringBuffer().append(storeNames[storeId]).append("_").append(record).append("_").append(chunk).toString();
      RecordStore store;
      try
      {
        store = RecordStore.openRecordStore(name, true);
      }
      catch (Throwable e)
      {
        return false;
      }
      try
      {
        // Record 1 must exist before setRecord can replace it.
        if (store.getNumRecords() < 1)
          store.addRecord(new byte[0], 0, 0);
      }
      catch (Throwable ignored)
      {
      }
      int chunkLength;
      if (chunk == 0)
      {
        chunkLength = total > 20000 ? 20000 : total;
        byte[] first = new byte[chunkLength + 4];
        first[0] = (byte)(total & 0xff);
        first[1] = (byte)(total >> 8 & 0xff);
        first[2] = (byte)(total >> 16 & 0xff);
        first[3] = (byte)(total >> 24 & 0xff);
        System.arraycopy(data, offset, first, 4, chunkLength);
        try
        {
          store.setRecord(1, first, 0, first.length);
        }
        catch (Throwable e)
        {
          success = false;
        }
      }
      else
      {
        if ((chunkLength = total - written) > 20000)
          chunkLength = 20000;
        try
        {
          store.setRecord(1, data, offset + written, chunkLength);
        }
        catch (Throwable e)
        {
          success = false;
        }
      }
      try
      {
        store.closeRecordStore();
      }
      catch (Throwable ignored)
      {
      }
      if (!success)
      {
        try
        {
          RecordStore.deleteRecordStore(name);
        }
        catch (Throwable ignored)
        {
        }
        return false;
      }
      written += chunkLength;
    }
    return true;
  }

  private static boolean writeOptionFile(int storeId, int record, byte[] data, int offset, int length)
  {
    return FileBrowser.writeFile(FileBrowser.getStoragePath("options", new StringBuffer().append(storeNames[storeId]).append("_").append(record).toString()), data, offset, length);
  }

  /**
   * Closes and opens the store again; false when closing fails. The new open restarts the count at
   * 1.
   */
  public static boolean reopenStore(int storeId)
  {
    synchronized (storeLock)
    {
      if (!closeStore(storeId))
        return false;
      return openStoreAt(storeId);
    }
  }

  /**
   * Null until placeList has built the cache, and for any index outside it.
   */
  public static RankedEntry getRankedEntry(int index)
  {
    if (!placeCacheReady)
      return null;
    if (index >= 0 && index < placeCache.size())
      return (RankedEntry)placeCache.elementAt(index);
    return null;
  }

  /**
   * Empties the cache; the next placeList reads both stores again.
   */
  public static void releaseCaches()
  {
    placeCache.removeAllElements();
    placeCacheReady = false;
  }

  /**
   * Rebuilds only when stale: every place from store 5, then every place from store 6, each as a
   * RankedEntry. Otherwise the same Vector is returned; a rebuild empties and refills that same
   * object.
   */
  public static Vector placeList()
  {
    if (!placeCacheReady)
    {
      placeCache.removeAllElements();
      DataStore favorites = placeCursor(0);
      Place favorite;
      while ((favorite = favorites.nextPlace()) != null)
        placeCache.addElement(new RankedEntry(favorite));
      DataStore history = historyCursor(0);
      Place visited;
      while ((visited = history.nextPlace()) != null)
        placeCache.addElement(new RankedEntry(visited));
      // Sorted once after both stores are read, so entries from both end up in one order.
      RankedEntry.sortVector(placeCache);
      placeCacheReady = true;
    }
    return placeCache;
  }

  /**
   * recordId is the real record id, not a slot; a missing record gives null.
   */
  private static Place loadPlaceById(int storeId, int recordId)
  {
    Place place;
    if ((place = parsePlace(readRecordRaw(storeId, recordId), false)) != null)
      place.id = recordId;
    return place;
  }

  private static Place findById(Vector places, int recordId)
  {
    int index;
    if ((index = indexOfId(places, recordId)) < 0)
      return null;
    return (Place)places.elementAt(index);
  }

  /**
   * Searches from the end; ids of 0 or below never match, so writePlaceRecord always appends a
   * place with such an id.
   */
  private static int indexOfId(Vector places, int recordId)
  {
    if (recordId > 0)
    {
      for (int index = places.size() - 1; index >= 0; index--)
        if (((Place)places.elementAt(index)).id == recordId)
          return index;
      return -1;
    }
    return -1;
  }

  /**
   * The one flag chooses both the retrying read and the long layout with the extra address fields
   * and notes.
   */
  private static Place readPlaceAt(int storeId, int record, boolean full)
  {
    return parsePlace(readRecordOrRetry(storeId, record, full), full);
  }

  /**
   * Reads slot record, which is record id record + 1; chunk-store and file devices are routed
   * first. A slot past the last record reads as an empty array, which beginRead treats like a
   * missing record. A failing read gives null, or with retry set, a 100 ms pause, a garbage
   * collection and one more try.
   */
  private static byte[] readRecordOrRetry(int storeId, int record, boolean retry)
  {
    byte[] data = null;
    if (usesMultiStore(storeId))
      return readMultiRecord(storeId, record);
    if (isFallbackStore(storeId))
      return readOptionFile(storeId, record);
    if (!openStoreAt(storeId))
      return null;
    int attempt = 0;
    while (attempt < 2)
    {
      try
      {
        if (record < stores[storeId].getNumRecords())
        {
          data = stores[storeId].getRecord(record + 1);
          break;
        }
        return new byte[0];
      }
      catch (Throwable e)
      {
        if (retry)
        {
          TextUtil.sleep(100);
          CMidlet.collectGarbage();
          attempt++;
          continue;
        }
      }
      break;
    }
    releaseStore(storeId);
    return data;
  }

  public static byte[] readRecordQuiet(int storeId, int record)
  {
    return readRecordOrRetry(storeId, record, false);
  }

  public static byte[] readRecordRetry(int storeId, int record)
  {
    return readRecordOrRetry(storeId, record, true);
  }

  /**
   * 0 for a missing slot or one shorter than four bytes.
   */
  public static int readIntField(int storeId, int record)
  {
    byte[] data;
    if ((data = readRecordQuiet(storeId, record)) != null && data.length >= 4)
      return Connection.readInt(data, 0);
    return 0;
  }

  /**
   * Decodes the slot as UTF-8; null only when the read fails.
   */
  public static String readStringField(int storeId, int record)
  {
    byte[] data;
    if ((data = readRecordQuiet(storeId, record)) == null)
      return null;
    return TextUtil.decodeUtf8(data, 0, data.length);
  }

  public static Place getPlace(int recordId)
  {
    if (legacyMode)
      return findById(favoriteList, recordId);
    return loadPlaceById(15, recordId);
  }

  /**
   * Empty unless a key is loaded or the developer flag is on; else both key halves and
   * developerCode joined by colons, with "null" in the last place when no code is set.
   */
  public static String bundleString()
  {
    if (pubKeyA.length == 0 && !developerFlag)
      return "";
    return new StringBuffer().append(TextUtil.decodeUtf8(pubKeyA)).append(":").append(TextUtil.decodeUtf8(pubKeyB)).append(":").append(developerCode).toString();
  }

  /**
   * Joins the device fields with ';' and encodes them as the first part with an empty second part,
   * as base64.
   */
  public static String buildSupportText()
  {
    CsvReader writer;
    (writer = new CsvReader()).setSeparator(";");
    writer.append(DeviceInfo.appName);
    writer.append(DeviceInfo.imei);
    writer.append(DeviceInfo.imsi);
    writer.append(DeviceInfo.AppConfig);
    writer.append(DeviceInfo.osId);
    return encodeCredentials(writer.toString().getBytes(), "".getBytes(), true);
  }

  /**
   * Hex text of both halves, or empty when either is missing.
   */
  public static String secretString()
  {
    if (secretA.length != 0 && secretB.length != 0)
      return encodeCredentials(secretA, secretB, false);
    return "";
  }

  public static Place getFavorite(int recordId)
  {
    return loadPlaceById(5, recordId);
  }

  /**
   * First place in store 5, in unsorted enumeration order, whose kind equals kind; null when none
   * has it.
   */
  public static Place findPlaceByKind(int kind)
  {
    DataStore cursor = placeCursor(0);
    Place place;
    do
    {
      if ((place = cursor.nextPlace()) == null)
        return null;
    }
    while (place.kind != kind);
    return place;
  }

  /**
   * getHome reads record recordId from store 18 and getWork from store 6.
   */
  public static Place getHome(int recordId)
  {
    return loadPlaceById(18, recordId);
  }

  public static Place getWork(int recordId)
  {
    return loadPlaceById(6, recordId);
  }

  /**
   * Yields the next place, or null at the end after closing the cursor. When sorted, a place that
   * compares equal to the one returned before it is deleted from the store, so A, A, B yields A
   * then B and removes the second A. A record that MIDP returns as null (an empty record) or whose
   * read throws is deleted too.
   */
  public final Place nextPlace()
  {
    if (sourceList != null)
      return nextFromList();
    if (recordEnum == null)
      return null;
    while (recordEnum.hasNextElement())
    {
      int recordId;
      try
      {
        recordId = recordEnum.nextRecordId();
      }
      catch (Throwable e)
      {
        break;
      }
      try
      {
        Place place;
        if ((place = parsePlace(openStore.getRecord(recordId), false)) != null)
        {
          // continue jumps past the delete below, so inactive places stay stored.
          if (filterFlag && !place.isActive())
            continue;
          if (lastRead == null || limitPlace == null || lastRead.compareWith(place) != 0)
          {
            lastRead = place;
            place.id = recordId;
            return place;
          }
        }
      }
      catch (Throwable ignored)
      {
      }
      // unreadable records and duplicates of the previous entry are removed
      try
      {
        openStore.deleteRecord(recordId);
      }
      catch (Throwable ignored)
      {
      }
    }
    closeCursor();
    return null;
  }

  /**
   * Advances listPos past places the filter rejects; null at the end of the list.
   */
  private Place nextFromList()
  {
    Place place;
    do
    {
      if (listPos >= sourceList.size())
        return null;
      place = (Place)sourceList.elementAt(listPos++);
    }
    while (filterPlace != null && !filterPlace.matches(place));
    return place;
  }

  public static Place getLastPlaceAt(int recordId)
  {
    if (legacyMode)
      return findById(historyList, recordId);
    return loadPlaceById(16, recordId);
  }

  public static int historyCount()
  {
    if (legacyMode)
      return historyList.size();
    return countRecords(16);
  }

  /**
   * Reads by real record id, unlike the slot-based readers.
   */
  private static byte[] readRecordRaw(int storeId, int recordId)
  {
    byte[] data = null;
    if (!openStoreAt(storeId))
      return null;
    try
    {
      data = stores[storeId].getRecord(recordId);
    }
    catch (Throwable ignored)
    {
    }
    releaseStore(storeId);
    return data;
  }

  /**
   * 0 also when the store can't be opened.
   */
  private static int countRecords(int storeId)
  {
    int count = 0;
    if (!openStoreAt(storeId))
      return 0;
    try
    {
      count = stores[storeId].getNumRecords();
    }
    catch (Throwable ignored)
    {
    }
    releaseStore(storeId);
    return count;
  }

  /**
   * When no position source is set, shows text 104 with listener and returns false.
   */
  public static boolean requireOrShow(CommandListener2 listener)
  {
    if (!hasQuery)
    {
      TextField2.create(StringManager.getText(104), listener);
      return false;
    }
    return true;
  }

  public static boolean hasPlaces()
  {
    return countRecords(5) > 0;
  }

  public static boolean hasRoutes()
  {
    return countPlaces() > 0;
  }

  /**
   * True when store 6 holds at least one record.
   */
  public static boolean openStoreChecked()
  {
    return countRecords(6) > 0;
  }

  /**
   * Returns true with no RecordStore for stores on chunk stores or files, since their reads and
   * writes go elsewhere. Otherwise the count goes up first and the store is opened with create, so
   * a missing store is made empty. On a RecordStoreException the store is deleted and made again
   * into the cache, yet this call still reports false.
   */
  private static boolean openStoreAt(int storeId)
  {
    synchronized (storeLock)
    {
      if (usesMultiStore(storeId))
        return true;
      if (isFallbackStore(storeId))
        return true;
      openCounts[storeId]++;
      if (stores[storeId] != null)
        return true;
      try
      {
        stores[storeId] = RecordStore.openRecordStore(storeNames[storeId], true);
        return true;
      }
      catch (Throwable e)
      {
        if (e instanceof RecordStoreException)
          stores[storeId] = recreateStore(storeId);
        return false;
      }
    }
  }

  /**
   * Must be the first call: creates the lock, then drops stores with unknown names.
   */
  public static boolean initStores()
  {
    storeLock = new Object();
    purgeStores(false);
    return true;
  }

  /**
   * False when the settings place has data; otherwise asks the active map screen to run action 2
   * and returns true.
   */
  public static boolean isCacheOpen()
  {
    if (settings.hasData())
      return false;
    Navigator.getActiveMapScreen().dispatchAction(2);
    return true;
  }

  /**
   * Reserves room for the store's record count, then copies every place the cursor yields; always
   * true.
   */
  private static boolean appendRecords(int storeId, int sortMode, Place filter, Vector places)
  {
    places.ensureCapacity(places.size() + countRecords(storeId));
    DataStore cursor = new DataStore(storeId, sortMode, filter);
    Place place;
    while ((place = cursor.nextPlace()) != null)
      places.addElement(place);
    return true;
  }

  /**
   * Reads slot 1 in the order saveSettings writes it, skipping the slot saveSettings fills with
   * false. With no record every read falls back to null, 0 or false.
   */
  private static boolean loadAccount()
  {
    DataStore reader;
    (reader = new DataStore()).beginRecord(0, 1, false);
    gpsReceiverUrl = reader.readOptString();
    gpsSourceName = reader.readOptString();
    gpsDeviceAddress = reader.readOptString();
    gpsCommPort = reader.readOptString();
    gpsSource = reader.readInt();
    queryMode = reader.readInt();
    reader.readBool();
    profileFlag = reader.readBool();
    reader.saveAll();
    // Applied after the read, so a stored source is overridden whenever the socket port is set;
    // updateMode then resets sources the device can't use.
    if (DeviceInfo.gpsSocketPort != 0)
      gpsSource = 7;
    updateMode();
    return true;
  }

  /**
   * Load order matters: legacyMode before anything reads places, the secrets before loadMenus
   * (which recomputes the flags once the codes are known), and loadProfile before ensureDefaults,
   * which upgrades what it read.
   */
  public static boolean initAll()
  {
    legacyMode = DeviceInfo.modelCode == 901;
    if (legacyMode)
    {
      historyList = new Vector();
      favoriteList = new Vector();
    }
    loadSecrets(false);
    loadSecrets(true);
    loadSettings();
    loadProfile();
    ensureDefaults();
    loadAccount();
    loadTrips();
    loadMenus();
    loadRoute();
    loadWork();
    loadHome();
    loadRecent();
    loadFavorites();
    loadCompass();
    loadNotes();
    loadSupport();
    int testMode;
    // Test mode 1 or 2 from the AppTestMode property fixes zoom, level and source, and presets the
    // position from AppTestX and AppTestY when either is non-zero; mode 1 also skips the start
    // screen and sets autoTestMode.
    if ((testMode = TextUtil.parseIntOrZero(CMidlet.instance.getAppProperty("AppTestMode"))) == 1 || testMode == 2)
    {
      prefShowTips = true;
      zoomLevel = 10;
      routeZoomLevel = 10;
      activeLevel = 0;
      configuredLevel = 0;
      gpsSource = 5;
      hasQuery = true;
      if (mapStyleIndex > 4)
        mapStyleIndex = 0;
      colorScheme = 0;
      int testX = TextUtil.parseIntOrZero(CMidlet.instance.getAppProperty("AppTestX"));
      int testY = TextUtil.parseIntOrZero(CMidlet.instance.getAppProperty("AppTestY"));
      if (testX != 0 || testY != 0)
      {
        PositionFeeder.presetX = testX;
        PositionFeeder.presetY = testY;
      }
    }
    if (testMode == 1)
    {
      showStartup = false;
      autoTestMode = true;
    }
    DeviceInfo.updateFlags();
    return true;
  }

  private static boolean loadTrips()
  {
    DataStore reader;
    (reader = new DataStore()).beginRecord(0, 2, false);
    storedLon = reader.readInt();
    storedLat = reader.readInt();
    storedFixAge = reader.readInt();
    // Only the marker 123 counts as a stored position, so a missing record reads as none.
    hasStoredPosition = reader.readInt() == 123;
    reader.saveAll();
    return true;
  }

  /**
   * Slot 21; a place read back inactive is dropped to null.
   */
  private static void loadRoute()
  {
    lastPlace = readPlaceAt(0, 21, false);
    clearLastPlace();
  }

  /**
   * Slot 26 as UTF-8 text.
   */
  private static void loadRecent()
  {
    lastSearch = readStringField(0, 26);
  }

  /**
   * Slot 11 goes to recentPlace, dropped when inactive.
   */
  private static void loadHome()
  {
    recentPlace = readPlaceAt(0, 11, false);
    clearRecent();
  }

  /**
   * Slot 22 in the long layout goes to homePlace.
   */
  private static void loadWork()
  {
    homePlace = readPlaceAt(0, 22, true);
  }

  // two zero-separated byte strings, XOR-masked with 90 + index
  private static boolean loadSecrets(boolean keys)
  {
    byte[] data;
    // keys picks slot 25 for the key pair, else slot 0 for the secrets. For unmasked bytes a, b,
    // 0, c, 0 the first half is ab and the second c; without a second zero the fields keep their
    // earlier values.
    if ((data = readRecordQuiet(0, keys ? 25 : 0)) != null && data.length > 1)
    {
      for (int index = 0; index < data.length; index++)
        data[index] ^= 90 + index;
      int firstEnd;
      for (firstEnd = 0; firstEnd < data.length && data[firstEnd] != 0; firstEnd++)
      {
      }
      int secondEnd;
      for (secondEnd = firstEnd + 1; secondEnd < data.length && data[secondEnd] != 0; secondEnd++)
      {
      }
      if (secondEnd < data.length)
      {
        byte[] first = TextUtil.copyBytes(data, 0, firstEnd);
        byte[] second = TextUtil.copyBytes(data, firstEnd + 1, secondEnd - firstEnd - 1);
        if (keys)
        {
          pubKeyA = first;
          pubKeyB = second;
        }
        else
        {
          secretA = first;
          secretB = second;
        }
      }
    }
    // hasSecretB is set only from the secrets read here; saveSecrets uses it to decide whether the
    // second half is written.
    if (!keys)
      hasSecretB = secretB.length > 0;
    updateFlags();
    return true;
  }

  private static boolean loadCompass()
  {
    DataStore reader;
    (reader = new DataStore()).beginRecord(0, 19, false);
    compassCalibrationX = reader.readInt();
    compassCalibrationY = reader.readInt();
    reader.saveAll();
    return true;
  }

  /**
   * Slots 20 and 23; either is dropped when inactive.
   */
  private static void loadFavorites()
  {
    favoritePlace = readPlaceAt(0, 20, false);
    workPlace = readPlaceAt(0, 23, false);
    clearHomeWork();
  }

  /**
   * Slot 17 holds kind and text; slot 18 holds the raw bytes showNoteDialog shows.
   */
  private static boolean loadNotes()
  {
    DataStore reader;
    (reader = new DataStore()).beginRecord(0, 17, false);
    noteKind = reader.readInt();
    noteText = reader.readString();
    reader.saveAll();
    noteBytes = readRecordQuiet(0, 18);
    return true;
  }

  // fields are read in the order saveProfile writes them; retired slots are skipped
  private static boolean loadProfile()
  {
    DataStore reader;
    (reader = new DataStore()).beginRecord(0, 7, false);
    // Each bare read skips a slot that saveProfile fills with a constant. A record shorter than
    // this list, or no record at all, leaves every later field at 0, empty text or false.
    settingsId = reader.readInt();
    reader.readBool();
    rememberLast = reader.readBool();
    reader.readInt();
    reader.readInt();
    reader.readInt();
    reader.readInt();
    reader.readString();
    restartPending = reader.readBool();
    trackingInterval = reader.readInt();
    startText = reader.readString();
    reader.readInt();
    schemaVersion = reader.readInt();
    backlightMode = reader.readInt();
    fastScroll = reader.readBool();
    largeScreen = reader.readBool();
    viewWidth = reader.readInt();
    viewHeight = reader.readInt();
    reader.readBool();
    alertDelay = reader.readInt();
    // Stored one higher: a missing field reads 0 and gives -1, which ensureDefaults replaces with
    // 2.
    maxErrors = reader.readInt() - 1;
    scoreWeights[0] = reader.readInt();
    scoreWeights[1] = reader.readInt();
    scoreWeights[2] = reader.readInt();
    scoreWeights[3] = reader.readInt();
    scoreWeights[4] = reader.readInt();
    scoreWeights[5] = reader.readInt();
    defaultAngle = reader.readInt();
    reader.readBool();
    longDistance = reader.readInt();
    mediumDistance = reader.readInt();
    maxDistance = reader.readInt();
    reader.readInt();
    routeType = reader.readInt();
    reader.readInt();
    keepScreenOn = reader.readBool();
    reader.readBool();
    reader.readInt();
    // Settings whose default is on are stored inverted, so a missing field (false) loads as true.
    showArrows = !reader.readBool();
    showStartup = !reader.readBool();
    reader.readString();
    homeText = reader.readString();
    reader.readBool();
    reader.readBool();
    retryCount = reader.readInt();
    turnDistance = reader.readInt();
    prefMetric = reader.readBool();
    warnDistance = reader.readInt();
    reader.readBool();
    // The saved version is read here; ensureDefaults upgrades from it after this method.
    settingsVersion = reader.readInt();
    exitDistance = reader.readInt();
    reader.readBool();
    reader.readBool();
    screenMode = reader.readInt();
    reader.readBool();
    // Five ints per array, in the same array order saveProfile writes.
    reader.readBools(mapLayers, 5);
    reader.readBools(listLayers, 5);
    reader.readBools(routeLayers, 5);
    reader.readBools(navLayers, 5);
    reader.readBools(searchLayers, 5);
    reader.readBools(poiLayers, 5);
    reader.readBools(trackLayers, 5);
    reader.readBools(infoLayers, 5);
    zoomLevel = reader.readInt();
    routeZoomLevel = reader.readInt();
    mapScheme = reader.readInt();
    reader.readBool();
    prefShowScale = !reader.readBool();
    showTrack = reader.readBool();
    reader.readInt();
    dayStartMinute = reader.readInt();
    nightStartMinute = reader.readInt();
    reader.readBool();
    reader.readInt();
    reader.readInt();
    showClock = !reader.readBool();
    showLanes = reader.readBool();
    showEta = reader.readBool();
    prefShowCompass = !reader.readBool();
    prefBeep = reader.readBool();
    reader.readBool();
    maxResults = reader.readInt();
    autoConnect = reader.readBool();
    vibrate = !reader.readBool();
    timeFormat = reader.readBool();
    newsEnabled = !reader.readBool();
    reader.readBool();
    reader.readInt();
    prefKeyLock = reader.readBool();
    unitMode = reader.readInt();
    mapStyleIndex = reader.readInt();
    colorScheme = reader.readInt();
    reader.readInt();
    reader.readInt();
    pollInterval = reader.readInt();
    reader.readBool();
    mapCacheSize = reader.readInt();
    nightColors = reader.readBool();
    reader.readBool();
    connectionName = reader.readString();
    connectionHost = reader.readString();
    connectionUser = reader.readString();
    useConnection = reader.readBool();
    reader.readInt();
    prefSaveTrack = !reader.readBool();
    soundOn = reader.readBool();
    touchInput = reader.readBool();
    panelHeight = reader.readInt();
    panelWidth = reader.readInt();
    offsetX = reader.readInt();
    offsetY = reader.readInt();
    reader.readBool();
    speedLimit = reader.readInt();
    speedWarning = reader.readBool();
    prefLockPosition = reader.readBool();
    mapX = reader.readInt();
    mapY = reader.readInt();
    sessionCount = reader.readInt();
    followMeMode = reader.readInt();
    gpsAutoConnect = reader.readBool();
    trackingServerUrl = reader.readString();
    gpsDeviceUrl = reader.readString();
    gpsDeviceName = reader.readString();
    timeoutMs = reader.readInt();
    gpsLogging = reader.readBool();
    autoRecalculate = !reader.readBool();
    configuredLevel = reader.readInt();
    alertDistance = reader.readInt();
    alertSpeed = reader.readInt();
    alertVolume = reader.readInt();
    alertEnabled = reader.readBool();
    snapToRoad = reader.readBool();
    reader.readBool();
    reader.readBool();
    prefAutoZoom = reader.readBool();
    reader.readOptString();
    reader.readOptString();
    reader.readOptString();
    voiceName = reader.readString();
    voiceNumbers = !reader.readBool();
    languageCode = reader.readString();
    labels[2] = reader.readString();
    labels[1] = reader.readString();
    labels[0] = reader.readString();
    labelCodes[2] = reader.readString();
    labelCodes[1] = reader.readString();
    labelCodes[0] = reader.readString();
    // Stored one higher, so a missing field gives -1, the field's initial value.
    languageIndex = reader.readInt() - 1;
    voiceEnabled = reader.readBool();
    voiceMuted = reader.readBool();
    reader.readBool();
    reader.readBool();
    avoidHighways = reader.readBool();
    avoidFerries = reader.readBool();
    allowUnpaved = !reader.readBool();
    allowUturns = !reader.readBool();
    useShortcuts = reader.readBool();
    routeColor = reader.readInt();
    lastVersion = reader.readString();
    levelChangedAt = reader.readInt();
    activeLevel = reader.readInt();
    lastBuild = reader.readString();
    alertLevel = reader.readInt();
    reader.readBool();
    volume = reader.readInt();
    fontSizeSmall = reader.readInt();
    fontSizeLarge = reader.readInt();
    prefWideFont = reader.readBool();
    legacyInput = !reader.readBool();
    routeProfile = reader.readInt();
    routeMode = reader.readInt();
    checkUpdates = !reader.readBool();
    reader.readInt();
    roundaboutHints = reader.readBool();
    reader.readBool();
    reader.readInt();
    reader.readInt();
    mapDetail = reader.readInt();
    autoSave = reader.readBool();
    prefZoomButtons = reader.readBool();
    showOneWays = reader.readBool();
    showHouseNumbers = reader.readBool();
    avoidTolls = reader.readBool();
    trackInterval = reader.readInt();
    reader.readBool();
    showAltitude = reader.readBool();
    showStreetName = !reader.readBool();
    showOverview = !reader.readBool();
    cursorOffset = reader.readInt();
    showPoiNames = reader.readBool();
    showTurnList = !reader.readBool();
    showZoomBar = !reader.readBool();
    reader.readBool();
    confirmDelete = reader.readBool();
    reader.readInt();
    trackLogging = reader.readBool();
    reader.readBool();
    sortByDistance = reader.readBool();
    prefShowSpeed = !reader.readBool();
    prefRotateMap = reader.readBool();
    showBattery = !reader.readBool();
    routingOff = !reader.readBool();
    gpsMode = reader.readInt();
    gpsPort = reader.readInt();
    gpsInterval = reader.readInt();
    welcomedVersion = reader.readString();
    reader.readInt();
    reader.readBool();
    showHints = !reader.readBool();
    sizes[0] = reader.readInt();
    sizes[1] = reader.readInt();
    sizes[2] = reader.readInt();
    sizes[3] = reader.readInt();
    reader.readBool();
    hintIndex = reader.readInt();
    showNextTurn = !reader.readBool();
    showCoordinates = reader.readBool();
    overlayMode = reader.readInt();
    styleIndex = reader.readInt();
    reader.readBool();
    lastCategory = reader.readInt();
    lastMenu = reader.readInt();
    lastQuery = reader.readString();
    reader.readBool();
    showSpeedCameras = reader.readBool();
    showSpeedLimit = !reader.readBool();
    showDirections = !reader.readBool();
    reader.readBool();
    profileId = reader.readInt();
    everRegistered = reader.readBool();
    showRemaining = !reader.readBool();
    askOnExit = reader.readBool();
    // The start-up question's answer and the accepted licence (StringManager saves them here).
    exitFlag = reader.readBool();
    saveState = reader.readBool();
    // Cleared whatever was stored, so saveProfile writes false next time unless it is set again.
    restartPending = false;
    reader.saveAll();
    // Lets saveProfile write; before this it refuses, so defaults never overwrite a profile that
    // wasn't read.
    settingsLoaded = true;
    return true;
  }

  /**
   * Slot 10 in the long layout; a new empty Place when the read fails, so settings is never null
   * afterwards.
   */
  private static boolean loadSettings()
  {
    settings = readPlaceAt(0, 10, true);
    if (settings == null)
      settings = new Place();
    return true;
  }

  /**
   * Reads slot 14: the marker 256, a count, then id, timestamp and flags per entry, matched to
   * nodes by id; a wrong marker ignores the contents. Bit 0 of flags clear means fresh, as
   * saveMenuState writes it.
   */
  public static boolean loadMenuState(MenuNode[] nodes)
  {
    int usedCount = 0;
    int freshCount = 0;
    DataStore reader;
    if ((reader = new DataStore()).beginRecord(0, 14, false))
    {
      if (reader.readInt() == 256)
      {
        int count = reader.readInt();
        for (int entry = 0; entry < count; entry++)
        {
          int id = reader.readInt();
          int timestamp = reader.readInt();
          int flags = reader.readInt();
          for (int index = 0; index < nodes.length; index++)
          {
            if (nodes[index].id != id)
              continue;
            nodes[index].fresh = (flags & 1) == 0;
            nodes[index].timestamp = timestamp;
            if (timestamp != 0)
              usedCount++;
            if (timestamp != 0 && nodes[index].fresh)
              freshCount++;
            break;
          }
        }
      }
      reader.saveAll();
    }
    int[] defaults =
    {
      255, 102, 106, 120, 105, 111, 101
    };
    // With fewer than seven stamped entries or none fresh, as on a first run, each default id
    // still at timestamp 0 gets the current time.
    if (usedCount < defaults.length || freshCount == 0)
    {
      int now = TextUtil.currentTimeInt();
      for (int entry = 0; entry < defaults.length; entry++)
      {
        for (int index = 0; index < nodes.length; index++)
        {
          if (nodes[index].id == defaults[entry] && nodes[index].timestamp == 0)
            nodes[index].timestamp = now;
        }
      }
    }
    // Whatever was stored, node 255 is made fresh and current and 254 expanded; 9999 and 9998 get
    // now + 1 while devBuild is set.
    for (int index = 0; index < nodes.length; index++)
    {
      if (nodes[index].id == 255)
      {
        nodes[index].fresh = true;
        nodes[index].timestamp = TextUtil.currentTimeInt();
      }
      if (nodes[index].id == 9999 && devBuild)
      {
        nodes[index].fresh = true;
        nodes[index].timestamp = TextUtil.currentTimeInt() + 1;
      }
      if (nodes[index].id == 9998 && devBuild)
      {
        nodes[index].fresh = true;
        nodes[index].timestamp = TextUtil.currentTimeInt() + 1;
      }
      if (nodes[index].id == 254)
        nodes[index].expanded = true;
    }
    return true;
  }

  /**
   * Slot 9: five optional strings into each label array (index 5 is not filled here), then the two
   * codes; updateFlags recomputes the flags from them.
   */
  private static boolean loadMenus()
  {
    DataStore reader;
    (reader = new DataStore()).beginRecord(0, 9, false);
    for (int index = 0; index < 5; index++)
      menuLabelsA[index] = reader.readOptString();
    for (int index = 0; index < 5; index++)
      menuLabelsB[index] = reader.readOptString();
    supportCode = reader.readOptString();
    developerCode = reader.readOptString();
    reader.saveAll();
    updateFlags();
    return true;
  }

  /**
   * Slot 8 in the order saveSupport writes it.
   */
  private static boolean loadSupport()
  {
    DataStore reader;
    (reader = new DataStore()).beginRecord(0, 8, false);
    supportVersion = reader.readInt();
    supportName = reader.readString();
    supportId = reader.readString();
    supportUrl = reader.readString();
    supportLine = reader.readString();
    reader.saveAll();
    return true;
  }

  /**
   * True only when DeviceInfo.s40Flag or blackBerryFlag is set, and then for stores 0, 1, 4, 7, 8,
   * 9 and 10 or a negative id; those keep each slot in its own chunk stores.
   */
  private static boolean usesMultiStore(int storeId)
  {
    if (!DeviceInfo.s40Flag && !DeviceInfo.blackBerryFlag || storeId >= 0 && storeId != 1 && storeId != 4 && storeId != 10 && storeId != 7 && storeId != 8 && storeId != 9 && storeId != 0)
      return false;
    return true;
  }

  /**
   * Only on model code 205: every store except 5, 6, 15 and 16 is kept as files.
   */
  private static boolean isFallbackStore(int storeId)
  {
    if (DeviceInfo.modelCode != 205)
      return false;
    switch (storeId)
    {
      case 5:
      case 6:
      case 15:
      case 16:
        return false;
      default:
        return true;
    }
  }

  /**
   * record is a slot number, not a record id. A writer touches no store until saveAll; a reader
   * returns false for a missing or empty slot, after which every read gives its default.
   */
  public final boolean beginRecord(int storeId, int record, boolean write)
  {
    this.currentStore = storeId;
    this.currentRecord = record;
    if (write)
      return beginWrite();
    return beginRead(readRecordQuiet(storeId, record));
  }

  private boolean beginRead(byte[] data)
  {
    if (data == null)
      return false;
    if (data.length == 0)
      return false;
    byteIn = new ByteArrayInputStream(data);
    inStream = new DataInputStream(byteIn);
    return true;
  }

  private boolean beginWrite()
  {
    byteOut = new ByteArrayOutputStream();
    outStream = new DataOutputStream(byteOut);
    return true;
  }

  /**
   * The order here must match parsePlace field by field; full adds city, street, zip code and
   * country after kind and the notes at the end. city and street can appear twice, and parsing
   * assigns both copies, so the later one wins. Null tags are written as a count of 0; a null
   * place gives null, which storeBytes stores as an empty record.
   */
  private static byte[] serializePlace(Place place, boolean full)
  {
    if (place == null)
      return null;
    place.prepare();
    DataStore writer;
    (writer = new DataStore()).beginWrite();
    writer.writeInt(place.typeCode);
    writer.writeString(place.name);
    writer.writeString(place.details);
    writer.writeString(place.memo);
    writer.writeString(place.street);
    writer.writeString(place.sortKey);
    writer.writeString(place.phone);
    writer.writeInt(place.position.getLon());
    writer.writeInt(place.position.getLat());
    writer.writeString(place.contact);
    writer.writeInt(place.kind);
    if (full)
    {
      writer.writeString(place.city);
      writer.writeString(place.street);
      writer.writeString(place.zipCode);
      writer.writeString(place.country);
    }
    writer.writeString(place.region);
    writer.writeInt(place.distance);
    writer.writeInt(place.airDistance);
    writer.writeString(place.extra);
    writer.writeInt(place.category);
    writer.writeString(place.note);
    writer.writeInt(place.level);
    writer.writeLong(place.created);
    writer.writeString(place.email);
    writer.writeString(place.city);
    writer.writeInt(place.duration);
    writer.writeInt(place.count);
    writer.writeInt(place.color);
    writer.writeString(place.label);
    writer.writeLong(place.timestamp);
    int tagCount = place.tags == null ? 0 : place.tags.length;
    writer.writeInt(tagCount);
    for (int index = 0; index < tagCount; index++)
      writer.writeString(place.tags[index]);
    writer.writeInt(place.flagsA);
    writer.writeInt(place.flagsB);
    writer.writeInt(place.version);
    writer.writeInt(place.regionB);
    if (full)
      writer.writeString(place.notes);
    return writer.finishWrite();
  }

  /**
   * Gives an empty string on any failure: no read begun (the stream is null), end of data, or bad
   * data.
   */
  public final String readString()
  {
    try
    {
      return inStream.readUTF();
    }
    catch (Throwable e)
    {
      return "";
    }
  }

  /**
   * Only the int 1 is true, matching writeBool.
   */
  public final boolean readBool()
  {
    if (readInt() == 1)
      return true;
    return false;
  }

  private void readBools(boolean[] values, int count)
  {
    for (int index = 0; index < count; index++)
      values[index] = readInt() == 1;
  }

  /**
   * 0 on failure, so reading past the end of an older record yields 0.
   */
  public final int readInt()
  {
    try
    {
      return inStream.readInt();
    }
    catch (Throwable e)
    {
      return 0;
    }
  }

  private long readLong()
  {
    try
    {
      return inStream.readLong();
    }
    catch (Throwable e)
    {
      return 0L;
    }
  }

  /**
   * An empty string reads back as null, so a null written by writeString comes back as null.
   */
  private String readOptString()
  {
    try
    {
      String text;
      if ((text = inStream.readUTF()).length() != 0)
        return text;
      return null;
    }
    catch (Throwable e)
    {
      return null;
    }
  }

  /**
   * Marks menu item id fresh with the current time and writes the whole menu state; an unknown id
   * does nothing.
   */
  public static void markDirty(int id)
  {
    MenuNode node;
    if ((node = StringManager.getItem(id)) == null)
      return;
    node.fresh = true;
    node.timestamp = TextUtil.currentTimeInt();
    saveMenuState();
  }

  /**
   * Deletes the store and creates it empty; if that fails, tries names with #0 to #15 appended and
   * returns the first that opens, or null. An alternative store stays cached only until
   * closeStore, since openStoreAt always opens the plain name.
   */
  private static RecordStore recreateStore(int storeId)
  {
    String name = storeNames[storeId];
    try
    {
      RecordStore.deleteRecordStore(name);
    }
    catch (Throwable ignored)
    {
    }
    try
    {
      return RecordStore.openRecordStore(name, true);
    }
    catch (Throwable e)
    {
      int attempt = 0;
      while (attempt < 16)
      {
        String alternative = new StringBuffer().append(name).append("#").append(attempt).toString();
        try
        {
          return RecordStore.openRecordStore(alternative, true);
        }
        catch (Throwable retry)
        {
          attempt++;
        }
      }
      return null;
    }
  }

  /**
   * Runs after a failed write. Purges unknown stores, then walks the store's record ids, counting
   * id 0 and ids above the record count. If either was seen and the store is neither 5 nor 6, the
   * store and all its records are deleted and it is reopened empty.
   */
  private static void checkStore(int storeId)
  {
    int count = 0;
    int zeroIds = 0;
    int outOfRange = 0;
    purgeStores(false);
    RecordStore store;
    if ((store = stores[storeId]) == null)
      return;
    try
    {
      count = store.getNumRecords();
    }
    catch (Throwable ignored)
    {
    }
    try
    {
      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
      // runs until the enumeration throws past its last element
      while (true)
      {
        int recordId;
        if ((recordId = enumeration.nextRecordId()) == 0)
        {
          zeroIds++;
          continue;
        }
        if (recordId > count)
          outOfRange++;
      }
    }
    catch (Throwable e)
    {
      if ((zeroIds > 0 || outOfRange > 0) && storeId != 5 && storeId != 6)
      {
        deleteStore(storeId);
        openStoreAt(storeId);
      }
    }
  }

  /**
   * Blanks slots 1 to 15 of store 0 except 10, closes every store, deletes every store whose name
   * is not exactly storeNames[0], then exits. Slot 0, slot 10 and slots from 16 on remain in store
   * 0.
   */
  public static void resetAllStores()
  {
    for (int record = 0; record < 16; record++)
    {
      if (record != 0 && record != 10)
        deleteRecord(0, record);
    }
    for (int storeId = 0; storeId < stores.length; storeId++)
      closeStore(storeId);
    String[] names;
    if ((names = RecordStore.listRecordStores()) != null)
    {
      for (int index = 0; index < names.length; index++)
      {
        if (!names[index].equals(storeNames[0]))
          try
          {
            RecordStore.deleteRecordStore(names[index]);
          }
          catch (Throwable ignored)
          {
          }
      }
    }
    CMidlet.forceExit();
  }

  // falls back to the configured level six hours after the last change
  public static void refreshLimit()
  {
    // A levelChangedAt of 0 counts as expired, so the level is reset at once.
    if (activeLevel != configuredLevel && (levelChangedAt == 0 || TextUtil.currentTimeInt() - levelChangedAt > 21600000))
      activeLevel = configuredLevel;
  }

  /**
   * Blanks slot 1 of store 8; clearIme and clearSplash do the same for slot 1 of store 9 and slot
   * 0 of store 7.
   */
  public static void clearGui()
  {
    deleteRecord(8, 1);
  }

  public static void clearIme()
  {
    deleteRecord(9, 1);
  }

  public static void clearSplash()
  {
    deleteRecord(7, 0);
  }

  /**
   * Writes slot 1 in the order loadAccount reads it; the fixed false fills the slot loadAccount
   * skips. updateMode then runs whether or not the write began.
   */
  public static boolean saveSettings()
  {
    DataStore writer;
    if ((writer = new DataStore()).beginRecord(0, 1, true))
    {
      writer.writeString(gpsReceiverUrl);
      writer.writeString(gpsSourceName);
      writer.writeString(gpsDeviceAddress);
      writer.writeString(gpsCommPort);
      writer.writeInt(gpsSource);
      writer.writeInt(queryMode);
      writer.writeBool(false);
      writer.writeBool(profileFlag);
      writer.saveAll();
    }
    updateMode();
    return true;
  }

  public static boolean saveTrips()
  {
    DataStore writer;
    if ((writer = new DataStore()).beginRecord(0, 2, true))
    {
      writer.writeInt(storedLon);
      writer.writeInt(storedLat);
      writer.writeInt(storedFixAge);
      // 123 marks a stored position; loadTrips treats anything else as none.
      writer.writeInt(hasStoredPosition ? 123 : 0);
      writer.saveAll();
    }
    return true;
  }

  /**
   * A null text updates the field but writes nothing.
   */
  public static void setLastSearch(String text)
  {
    lastSearch = text;
    writeStringRecord(0, 26, text);
  }

  /**
   * The place is written before clearRecent, so an inactive place is still stored but dropped from
   * memory.
   */
  public static void saveRecent()
  {
    writePlaceAt(0, 11, recentPlace, false);
    clearRecent();
  }

  /**
   * Builds first, 0, second, 0 and masks byte i with 90 + i, the form loadSecrets reads. For the
   * secrets the second half is left out unless hasSecretB is set. Halves of 2 and 3 bytes give 7
   * bytes: halves at 0-1 and 3-5, zeros at 2 and 6.
   */
  public static boolean saveSecrets(boolean keys)
  {
    updateFlags();
    byte[] first;
    byte[] second;
    if (keys)
    {
      first = pubKeyA;
      second = pubKeyB;
    }
    else
    {
      first = secretA;
      second = secretB;
    }
    int secondLength = !hasSecretB && !keys ? 0 : second.length;
    byte[] data = new byte[first.length + secondLength + 2];
    System.arraycopy(first, 0, data, 0, first.length);
    System.arraycopy(second, 0, data, first.length + 1, secondLength);
    for (int index = 0; index < data.length; index++)
      data[index] ^= 90 + index;
    return writeBytesRecord(0, keys ? 25 : 0, data);
  }

  public static boolean saveCompass()
  {
    DataStore writer;
    (writer = new DataStore()).beginRecord(0, 19, true);
    writer.writeInt(compassCalibrationX);
    writer.writeInt(compassCalibrationY);
    writer.saveAll();
    return true;
  }

  /**
   * Drops inactive places first, so each such place is written as null, which blanks its slot.
   */
  public static void saveHomeWork()
  {
    clearHomeWork();
    writePlaceAt(0, 20, favoritePlace, false);
    writePlaceAt(0, 23, workPlace, false);
  }

  /**
   * A null noteText makes writeUtf fail and leaves the string out, which loadNotes then reads as
   * empty; a null noteBytes blanks slot 18.
   */
  public static boolean saveNotes()
  {
    DataStore writer;
    (writer = new DataStore()).beginRecord(0, 17, true);
    writer.writeInt(noteKind);
    writer.writeUtf(noteText);
    writer.saveAll();
    writeBytesRecord(0, 18, noteBytes);
    return true;
  }

  /**
   * Refuses to write until loadProfile has run. Every read in loadProfile has a write at the same
   * position here; constants fill retired slots, and the inverted booleans and the +1 fields
   * mirror the reads. A field added in one method but not at the same place in the other shifts
   * every later field.
   */
  public static boolean saveProfile()
  {
    if (!settingsLoaded)
      return false;
    DataStore writer;
    if ((writer = new DataStore()).beginRecord(0, 7, true))
    {
      writer.writeInt(settingsId);
      writer.writeBool(false);
      writer.writeBool(rememberLast);
      writer.writeInt(0);
      writer.writeInt(0);
      writer.writeInt(0);
      writer.writeInt(0);
      writer.writeString((String)null);
      writer.writeBool(restartPending);
      writer.writeInt(trackingInterval);
      writer.writeString(startText);
      writer.writeInt(0);
      writer.writeInt(schemaVersion);
      writer.writeInt(backlightMode);
      writer.writeBool(fastScroll);
      writer.writeBool(largeScreen);
      writer.writeInt(viewWidth);
      writer.writeInt(viewHeight);
      writer.writeBool(false);
      writer.writeInt(alertDelay);
      // Stored one higher; loadProfile takes the 1 off again.
      writer.writeInt(maxErrors + 1);
      writer.writeInt(scoreWeights[0]);
      writer.writeInt(scoreWeights[1]);
      writer.writeInt(scoreWeights[2]);
      writer.writeInt(scoreWeights[3]);
      writer.writeInt(scoreWeights[4]);
      writer.writeInt(scoreWeights[5]);
      writer.writeInt(defaultAngle);
      writer.writeBool(false);
      writer.writeInt(longDistance);
      writer.writeInt(mediumDistance);
      writer.writeInt(maxDistance);
      writer.writeInt(0);
      writer.writeInt(routeType);
      writer.writeInt(0);
      writer.writeBool(keepScreenOn);
      writer.writeBool(false);
      writer.writeInt(0);
      writer.writeBool(!showArrows);
      writer.writeBool(!showStartup);
      writer.writeString((String)null);
      writer.writeString(homeText);
      writer.writeBool(false);
      writer.writeBool(false);
      writer.writeInt(retryCount);
      writer.writeInt(turnDistance);
      writer.writeBool(prefMetric);
      writer.writeInt(warnDistance);
      writer.writeBool(false);
      writer.writeInt(settingsVersion);
      writer.writeInt(exitDistance);
      writer.writeBool(false);
      writer.writeBool(false);
      writer.writeInt(screenMode);
      writer.writeBool(false);
      writer.writeBools(mapLayers, 5);
      writer.writeBools(listLayers, 5);
      writer.writeBools(routeLayers, 5);
      writer.writeBools(navLayers, 5);
      writer.writeBools(searchLayers, 5);
      writer.writeBools(poiLayers, 5);
      writer.writeBools(trackLayers, 5);
      writer.writeBools(infoLayers, 5);
      writer.writeInt(zoomLevel);
      writer.writeInt(routeZoomLevel);
      writer.writeInt(mapScheme);
      writer.writeBool(false);
      writer.writeBool(!prefShowScale);
      writer.writeBool(showTrack);
      writer.writeInt(0);
      writer.writeInt(dayStartMinute);
      writer.writeInt(nightStartMinute);
      writer.writeBool(false);
      writer.writeInt(0);
      writer.writeInt(0);
      writer.writeBool(!showClock);
      writer.writeBool(showLanes);
      writer.writeBool(showEta);
      writer.writeBool(!prefShowCompass);
      writer.writeBool(prefBeep);
      writer.writeBool(false);
      writer.writeInt(maxResults);
      writer.writeBool(autoConnect);
      writer.writeBool(!vibrate);
      writer.writeBool(timeFormat);
      writer.writeBool(!newsEnabled);
      writer.writeBool(false);
      writer.writeInt(0);
      writer.writeBool(prefKeyLock);
      writer.writeInt(unitMode);
      writer.writeInt(mapStyleIndex);
      writer.writeInt(colorScheme);
      writer.writeInt(0);
      writer.writeInt(0);
      writer.writeInt(pollInterval);
      writer.writeBool(false);
      writer.writeInt(mapCacheSize);
      writer.writeBool(nightColors);
      writer.writeBool(false);
      writer.writeString(connectionName);
      writer.writeString(connectionHost);
      writer.writeString(connectionUser);
      writer.writeBool(useConnection);
      writer.writeInt(0);
      writer.writeBool(!prefSaveTrack);
      writer.writeBool(soundOn);
      writer.writeBool(touchInput);
      writer.writeInt(panelHeight);
      writer.writeInt(panelWidth);
      writer.writeInt(offsetX);
      writer.writeInt(offsetY);
      writer.writeBool(false);
      writer.writeInt(speedLimit);
      writer.writeBool(speedWarning);
      writer.writeBool(prefLockPosition);
      writer.writeInt(mapX);
      writer.writeInt(mapY);
      writer.writeInt(sessionCount);
      writer.writeInt(followMeMode);
      writer.writeBool(gpsAutoConnect);
      writer.writeString(trackingServerUrl);
      writer.writeString(gpsDeviceUrl);
      writer.writeString(gpsDeviceName);
      writer.writeInt(timeoutMs);
      writer.writeBool(gpsLogging);
      writer.writeBool(!autoRecalculate);
      writer.writeInt(configuredLevel);
      writer.writeInt(alertDistance);
      writer.writeInt(alertSpeed);
      writer.writeInt(alertVolume);
      writer.writeBool(alertEnabled);
      writer.writeBool(snapToRoad);
      writer.writeBool(false);
      writer.writeBool(false);
      writer.writeBool(prefAutoZoom);
      writer.writeString("");
      writer.writeString("");
      writer.writeString("");
      writer.writeString(voiceName);
      writer.writeBool(!voiceNumbers);
      writer.writeString(languageCode);
      writer.writeString(labels[2]);
      writer.writeString(labels[1]);
      writer.writeString(labels[0]);
      writer.writeString(labelCodes[2]);
      writer.writeString(labelCodes[1]);
      writer.writeString(labelCodes[0]);
      // Stored one higher, so the initial -1 is written as 0.
      writer.writeInt(languageIndex + 1);
      writer.writeBool(voiceEnabled);
      writer.writeBool(voiceMuted);
      writer.writeBool(false);
      writer.writeBool(false);
      writer.writeBool(avoidHighways);
      writer.writeBool(avoidFerries);
      writer.writeBool(!allowUnpaved);
      writer.writeBool(!allowUturns);
      writer.writeBool(useShortcuts);
      writer.writeInt(routeColor);
      writer.writeString(lastVersion);
      writer.writeInt(levelChangedAt);
      writer.writeInt(activeLevel);
      writer.writeString(lastBuild);
      writer.writeInt(alertLevel);
      writer.writeBool(false);
      writer.writeInt(volume);
      writer.writeInt(fontSizeSmall);
      writer.writeInt(fontSizeLarge);
      writer.writeBool(prefWideFont);
      writer.writeBool(!legacyInput);
      writer.writeInt(routeProfile);
      writer.writeInt(routeMode);
      writer.writeBool(!checkUpdates);
      writer.writeInt(0);
      writer.writeBool(roundaboutHints);
      writer.writeBool(false);
      writer.writeInt(0);
      writer.writeInt(0);
      writer.writeInt(mapDetail);
      writer.writeBool(autoSave);
      writer.writeBool(prefZoomButtons);
      writer.writeBool(showOneWays);
      writer.writeBool(showHouseNumbers);
      writer.writeBool(avoidTolls);
      writer.writeInt(trackInterval);
      writer.writeBool(false);
      writer.writeBool(showAltitude);
      writer.writeBool(!showStreetName);
      writer.writeBool(!showOverview);
      writer.writeInt(cursorOffset);
      writer.writeBool(showPoiNames);
      writer.writeBool(!showTurnList);
      writer.writeBool(!showZoomBar);
      writer.writeBool(false);
      writer.writeBool(confirmDelete);
      writer.writeInt(0);
      writer.writeBool(trackLogging);
      writer.writeBool(false);
      writer.writeBool(sortByDistance);
      writer.writeBool(!prefShowSpeed);
      writer.writeBool(prefRotateMap);
      writer.writeBool(!showBattery);
      writer.writeBool(!routingOff);
      writer.writeInt(gpsMode);
      writer.writeInt(gpsPort);
      writer.writeInt(gpsInterval);
      writer.writeString(welcomedVersion);
      writer.writeBool(false);
      writer.writeBool(false);
      writer.writeBool(!showHints);
      writer.writeInt(sizes[0]);
      writer.writeInt(sizes[1]);
      writer.writeInt(sizes[2]);
      writer.writeInt(sizes[3]);
      writer.writeBool(false);
      writer.writeInt(hintIndex);
      writer.writeBool(!showNextTurn);
      writer.writeBool(showCoordinates);
      writer.writeInt(overlayMode);
      writer.writeInt(styleIndex);
      writer.writeBool(false);
      writer.writeInt(lastCategory);
      writer.writeInt(lastMenu);
      writer.writeString(lastQuery);
      writer.writeBool(false);
      writer.writeBool(showSpeedCameras);
      writer.writeBool(!showSpeedLimit);
      writer.writeBool(!showDirections);
      writer.writeBool(false);
      writer.writeInt(profileId);
      writer.writeBool(everRegistered);
      writer.writeBool(!showRemaining);
      writer.writeBool(askOnExit);
      writer.writeBool(exitFlag);
      writer.writeBool(saveState);
      writer.saveAll();
    }
    // Runs whether or not the write began.
    DeviceInfo.updateFlags();
    return true;
  }

  public static boolean saveRouteOptions()
  {
    return writePlaceAt(0, 10, settings, true);
  }

  /**
   * Writes the marker 256, the count, then id, timestamp and 0 for fresh or 1 otherwise per node,
   * the layout loadMenuState reads. Returns true even when the write could not begin.
   */
  public static boolean saveMenuState()
  {
    MenuNode[] nodes = StringManager.getItems();
    DataStore writer;
    if ((writer = new DataStore()).beginRecord(0, 14, true))
    {
      writer.writeInt(256);
      writer.writeInt(nodes.length);
      for (int index = 0; index < nodes.length; index++)
      {
        writer.writeInt(nodes[index].id);
        writer.writeInt(nodes[index].timestamp);
        writer.writeInt(nodes[index].fresh ? 0 : 1);
      }
      writer.saveAll();
      return true;
    }
    return true;
  }

  /**
   * Null labels and codes are written as empty strings, which loadMenus reads back as null.
   */
  public static boolean saveMenus()
  {
    updateFlags();
    DataStore writer;
    if ((writer = new DataStore()).beginRecord(0, 9, true))
    {
      for (int index = 0; index < 5; index++)
        writer.writeString(menuLabelsA[index]);
      for (int index = 0; index < 5; index++)
        writer.writeString(menuLabelsB[index]);
      writer.writeString(supportCode);
      writer.writeString(developerCode);
      writer.saveAll();
      return true;
    }
    return true;
  }

  /**
   * Same order as loadSupport.
   */
  public static boolean saveSupport()
  {
    DataStore writer;
    (writer = new DataStore()).beginRecord(0, 8, true);
    writer.writeInt(supportVersion);
    writer.writeUtf(supportName);
    writer.writeUtf(supportId);
    writer.writeUtf(supportUrl);
    writer.writeUtf(supportLine);
    writer.saveAll();
    return true;
  }

  /**
   * A null place is written as an empty record.
   */
  private static boolean writePlaceAt(int storeId, int record, Place place, boolean full)
  {
    return writeBytesRecord(storeId, record, serializePlace(place, full));
  }

  /**
   * The single path for slot writes. Null data becomes an empty record; chunk-store and file
   * devices are routed first. A slot past the end pads the store and appends, any other slot is
   * replaced in place: with 3 records, slot 2 replaces record 3 and slot 5 pads and appends record
   * 6. On failure, retry adds one more try after a pause and a collection; a final failure runs
   * checkStore, which may delete the whole store, and returns false.
   */
  private static boolean storeBytes(int storeId, int record, byte[] data, int offset, int length, boolean retry)
  {
    boolean success = true;
    synchronized (storeLock)
    {
      if (data == null)
        data = new byte[0];
      if (usesMultiStore(storeId))
        return writeMultiRecord(storeId, record, data, offset, length);
      if (isFallbackStore(storeId))
        return writeOptionFile(storeId, record, data, offset, length);
      if (!openStoreAt(storeId))
        return false;
      int attempt = 0;
      while (attempt < 2)
      {
        try
        {
          if (record >= stores[storeId].getNumRecords())
          {
            padRecords(storeId, record);
            stores[storeId].addRecord(data, offset, length);
          }
          else
          {
            stores[storeId].setRecord(record + 1, data, offset, length);
          }
          syncStore(storeId);
        }
        catch (Throwable e)
        {
          if (retry && attempt < 1)
          {
            TextUtil.sleep(100);
            CMidlet.collectGarbage();
            attempt++;
            continue;
          }
          checkStore(storeId);
          success = false;
        }
        break;
      }
      releaseStore(storeId);
      return success;
    }
  }

  public static boolean writeBytes(int storeId, int record, byte[] data, int offset, int length)
  {
    return storeBytes(storeId, record, data, offset, length, false);
  }

  public static boolean writeBytesRecord(int storeId, int record, byte[] data)
  {
    return storeBytes(storeId, record, data, 0, data != null ? data.length : 0, false);
  }

  public static boolean writeBytesSafe(int storeId, int record, byte[] data, int offset, int length)
  {
    return storeBytes(storeId, record, data, offset, length, true);
  }

  /**
   * Four bytes via Connection.writeInt, read back with readIntField.
   */
  public static boolean writeIntRecord(int storeId, int record, int value)
  {
    byte[] data;
    Connection.writeInt(data = new byte[4], 0, value);
    return writeBytesRecord(storeId, record, data);
  }

  /**
   * UTF-8 bytes of text; false and nothing written for null.
   */
  public static boolean writeStringRecord(int storeId, int record, String text)
  {
    if (text == null)
      return false;
    return writeBytesRecord(storeId, record, TextUtil.getUtf8Bytes(text));
  }

  /**
   * Gives kind to record recordId of store 5 and resets it to 0 on every other place that had it,
   * so among the places the cursor yields only recordId keeps it. Each change is saved at once
   * through savePlace while the enumeration walks on.
   */
  public static void updateKind(int recordId, int kind)
  {
    DataStore cursor = placeCursor(0);
    Place place;
    while ((place = cursor.nextPlace()) != null)
    {
      if (place.id == recordId)
      {
        place.kind = kind;
        savePlace(place);
        continue;
      }
      if (place.kind == kind)
      {
        place.kind = 0;
        savePlace(place);
      }
    }
  }

  /**
   * Shows text 760 when no note bytes are stored, otherwise the bytes decoded as UTF-8.
   */
  public static void showNoteDialog(CommandListener2 listener)
  {
    TextField2.createFromString(noteBytes == null ? StringManager.getText(760) : TextUtil.decodeUtf8(noteBytes, 0, noteBytes.length), null, 0, listener);
  }

  /**
   * In-place exchange sort: for each position, any later element that compares smaller is swapped
   * in. [3, 1, 2] becomes [1, 3, 2], then [1, 2, 3]. Equal places may change order.
   */
  private static void sortPlaces(Vector places, Place comparator)
  {
    int size = places.size();
    for (int first = 0; first < size; first++)
      for (int second = first + 1; second < size; second++)
      {
        Place left = (Place)places.elementAt(first);
        Place right = (Place)places.elementAt(second);
        if (comparator.compare(left, right) > 0)
        {
          places.setElementAt(right, first);
          places.setElementAt(left, second);
        }
      }
  }

  /**
   * Null only for null data. Empty or short data still gives a Place whose missing fields are 0,
   * empty or false, because every read falls back to a default. The order must match
   * serializePlace.
   */
  public static Place parsePlace(byte[] data, boolean full)
  {
    if (data == null)
      return null;
    DataStore reader;
    (reader = new DataStore()).beginRead(data);
    Place place;
    (place = new Place()).typeCode = reader.readInt();
    place.name = reader.readString();
    place.details = reader.readString();
    place.memo = reader.readString();
    place.street = reader.readString();
    place.sortKey = reader.readString();
    place.phone = reader.readString();
    int x = reader.readInt();
    place.position.setLonLat(x, reader.readInt());
    place.contact = reader.readString();
    place.kind = reader.readInt();
    if (full)
    {
      place.city = reader.readString();
      place.street = reader.readString();
      place.zipCode = reader.readString();
      place.country = reader.readString();
    }
    place.region = reader.readString();
    place.distance = reader.readInt();
    place.airDistance = reader.readInt();
    place.extra = reader.readString();
    place.category = reader.readInt();
    place.note = reader.readString();
    place.level = reader.readInt();
    place.created = reader.readLong();
    place.email = reader.readString();
    place.city = reader.readString();
    place.duration = reader.readInt();
    place.count = reader.readInt();
    place.color = reader.readInt();
    place.label = reader.readString();
    place.timestamp = reader.readLong();
    // Records without a timestamp take the creation time.
    if (place.timestamp == 0L)
      place.timestamp = place.created;
    int tagCount;
    // A count of 0 or less leaves tags as the new Place has it.
    if ((tagCount = reader.readInt()) > 0)
    {
      place.tags = new String[tagCount];
      for (int index = 0; index < tagCount; index++)
        place.tags[index] = reader.readString();
    }
    place.flagsA = reader.readInt();
    place.flagsB = reader.readInt();
    place.version = reader.readInt();
    place.regionB = reader.readInt();
    if (full)
      place.notes = reader.readString();
    reader.closeInput();
    return place;
  }

  /**
   * Compares the two codes with fixed strings, and devBuild is set on every call. registered
   * follows the developer flag, a loaded key or an earlier registration; here everRegistered is
   * only ever raised, though loadProfile may still overwrite it.
   */
  private static void updateFlags()
  {
    supportUnlocked = supportCode != null && supportCode.equals("8952346");
    developerFlag = developerCode != null && developerCode.equals("5683453");
    devBuild = true;
    registered = developerFlag || pubKeyA.length > 0 || everRegistered;
    everRegistered |= registered;
  }

  /**
   * place.id >= 0 overwrites that record; if that fails, as for id 0, which MIDP never hands out,
   * or a deleted record, the place is appended and gets a new id. dirty ends false after an
   * overwrite and true after an append, even a failed one; success is false only when the append
   * fails.
   */
  private static boolean writePlaceRecordById(int storeId, Place place)
  {
    boolean success = true;
    synchronized (storeLock)
    {
      place.dirty = false;
      byte[] data;
      if ((data = serializePlace(place, false)) == null)
        return false;
      if (!openStoreAt(storeId))
        return false;
      RecordStore store = stores[storeId];
      if (place.id >= 0)
      {
        try
        {
          store.setRecord(place.id, data, 0, data.length);
        }
        catch (Throwable e)
        {
          place.id = -1;
        }
      }
      if (place.id < 0)
      {
        try
        {
          place.id = store.addRecord(data, 0, data.length);
        }
        catch (Throwable e)
        {
          success = false;
        }
        place.dirty = true;
      }
      releaseStore(storeId);
      return success;
    }
  }

  /**
   * Replaces the entry with the same id, or gives the place the next id and appends it; always
   * true.
   */
  private static boolean writePlaceRecord(Vector places, Place place)
  {
    int index;
    if ((index = indexOfId(places, place.id)) >= 0)
      places.setElementAt(place, index);
    else
    {
      place.id = ++nextRecordId;
      places.addElement(place);
    }
    return true;
  }

  /**
   * Resets source codes 2, 4, 6, 7 and 8 to 0 when the device lacks what each needs. hasQuery is
   * then true for sources 3 to 8, and for 2 only with a non-empty receiver URL; 0 and 1 never.
   * Source 2 on a device without gpsAvailable becomes 0, so hasQuery turns false. accountState is
   * 2 with a URL, else 0.
   */
  private static void updateMode()
  {
    if (!DeviceInfo.gpsAvailable && gpsSource == 2)
      gpsSource = 0;
    if (!DeviceInfo.locationApiFlag && gpsSource == 8)
      gpsSource = 0;
    if (!DeviceInfo.nokiaLegacyFlag && !profileFlag && gpsSource == 4)
      gpsSource = 0;
    if (!DeviceInfo.hasGpsPort && gpsSource == 6)
      gpsSource = 0;
    if (DeviceInfo.gpsSocketPort == 0 && gpsSource == 7)
      gpsSource = 0;
    hasQuery = gpsSource == 2 && gpsReceiverUrl != null && gpsReceiverUrl.length() > 0 || gpsSource == 3 || gpsSource == 7 || gpsSource == 8 || gpsSource == 4 || gpsSource == 6 || gpsSource == 5;
    accountState = gpsReceiverUrl != null && gpsReceiverUrl.length() > 0 ? 2 : 0;
  }

  /**
   * Writes to store 5 and marks the place cache stale.
   */
  public static boolean savePlace(Place place)
  {
    placeCacheReady = false;
    return writePlaceRecordById(5, place);
  }

  // the favourite's record id of a place (the favourite it matches), -1 when it is none
  public static int favoriteIdOf(Place place)
  {
    return findIdFor(5, place, true);
  }

  // keeps a place as a new favourite; a favourite it matches stays as it is (a Measure favourite
  // keeps its kind); its own id (its history record's, from saveNewPlace) is left as it is
  public static boolean storePlace(Place place)
  {
    if (favoriteIdOf(place) >= 0)
      return true;
    (place = new Place(place)).id = -1;
    // The copy with id -1 is appended as a new record instead of overwriting the record in store 5
    // that has the caller's id.
    return savePlace(place);
  }

  /**
   * Reuses the id of a matching place in store 6, or -1 to append, so saving the same place again
   * overwrites it. It also becomes the last place (slot 21) before the store write.
   */
  public static boolean saveNewPlace(Place place)
  {
    place.id = nextId(place);
    placeCacheReady = false;
    setLastPlace(place);
    if (!writePlaceRecordById(6, place))
      return false;
    return true;
  }

  /**
   * The place is written before clearLastPlace, so an inactive place is stored but dropped from
   * memory.
   */
  public static void setLastPlace(Place place)
  {
    lastPlace = place;
    writePlaceAt(0, 21, lastPlace, false);
    clearLastPlace();
  }

  /**
   * Slot 22 in the long layout, read back by loadWork.
   */
  public static void setHomePlace(Place place)
  {
    homePlace = place;
    writePlaceAt(0, 22, homePlace, true);
  }

  /**
   * These clear helpers keep only active places in memory; they never touch the stores.
   */
  private static void clearLastPlace()
  {
    if (lastPlace != null && !lastPlace.isActive())
      lastPlace = null;
  }

  private static void clearRecent()
  {
    if (recentPlace != null && !recentPlace.isActive())
      recentPlace = null;
  }

  private static void clearHomeWork()
  {
    if (favoritePlace != null && !favoritePlace.isActive())
      favoritePlace = null;
    if (workPlace != null && !workPlace.isActive())
      workPlace = null;
  }

  public final boolean writeBool(boolean value)
  {
    return writeInt(value ? 1 : 0);
  }

  private boolean writeBools(boolean[] values, int count)
  {
    for (int index = 0; index < count; index++)
      if (!writeInt(values[index] ? 1 : 0))
        return false;
    return true;
  }

  /**
   * False when no write was begun (no stream) or writing fails.
   */
  public final boolean writeInt(int value)
  {
    try
    {
      outStream.writeInt(value);
      return true;
    }
    catch (Throwable e)
    {
      return false;
    }
  }

  private boolean writeLong(long value)
  {
    try
    {
      outStream.writeLong(value);
      return true;
    }
    catch (Throwable e)
    {
      return false;
    }
  }

  /**
   * null is written as an empty string. A string over 65535 encoded bytes makes writeUTF throw;
   * false is returned with nothing written.
   */
  public final boolean writeString(String text)
  {
    try
    {
      DataOutputStream stream;
      String value;
      if (text == null)
      {
        stream = outStream;
        value = "";
      }
      else
      {
        stream = outStream;
        value = text;
      }
      stream.writeUTF(value);
      return true;
    }
    catch (Throwable e)
    {
      return false;
    }
  }

  /**
   * Unlike writeString, null is not mapped: writeUTF throws, nothing is written and false is
   * returned.
   */
  private boolean writeUtf(String text)
  {
    try
    {
      outStream.writeUTF(text);
      return true;
    }
    catch (Throwable e)
    {
      return false;
    }
  }
}
