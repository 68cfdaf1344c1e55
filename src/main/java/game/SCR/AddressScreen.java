package game.SCR;

import game.ADR.AddressSearch;
import game.ADR.ContactScanner;
import game.ADR.DamageReport;
import game.ADR.FeedbackClient;
import game.ADR.FeedbackInfo;
import game.ADR.MenuNode;
import game.ADR.Place;
import game.ADR.RankedEntry;
import game.CMidlet;
import game.CsvReader;
import game.DataStore;
import game.DateTime;
import game.DeviceInfo;
import game.GPS.GpsManager;
import game.GPS.GpsStatus;
import game.IO.Connection;
import game.IO.ConnectionListener;
import game.IO.FileBrowser;
import game.IO.SmsMessage;
import game.IO.Transfer;
import game.KRT.MapCanvas;
import game.KRT.Region;
import game.MEDIA.MediaCodec;
import game.MEDIA.MediaSettings;
import game.Navigator;
import game.StringManager;
import game.TextUtil;
import game.UI.Callback;
import game.UI.CommandListener2;
import game.UI.Form2;
import game.UI.ListMenu;
import game.UI.MenuItem;
import game.UI.TextField2;
import game.UI.WidgetScreen;
import math.CelestialPosition;
import math.GeoPoint;

import java.util.Vector;

/**
 * Screen controller for address, POI, damage-report and feedback flows. Each prompt is opened with
 * a numeric code kept in currentCommand, and onAction uses that code to decide what the user's
 * answer does next.
 */
public final class AddressScreen implements Callback, CommandListener2, ConnectionListener {
    private AddressSearch appState;
    private Place edited;
    private Place lineFilter;
    private Place selected;
    private Place previousPlace;
    private Place pendingPlace;
    private int listOffset;
    private CelestialPosition mapPoint;
    private int screenId;
    public static byte[] savedBytes;
    private Connection activeRequest;
    private boolean busy;
    private ListMenu mainMenu;
    private ListMenu optionsMenu;
    private Form2 editForm;
    private int selectionCount;
    private ListMenu categoryMenu;
    private ListMenu sortMenu;
    private Form2 ownerInfoMenu;
    private int scrollPos;
    private Connection statusRequest;
    private boolean detailsChanged;
    private Place searchPlace;
    private boolean listDirty;
    private String[] choices;
    private ListMenu addressList;
    private Connection downloadRequest;
    private TextField2 alertPanel;
    private Form2 detailForm;
    private int menuLevel;
    private int listIndex;
    private Place currentPlace;
    private WidgetScreen widgetScreen;
    private int resultCount;
    private GpsStatus gpsStatus;
    private Form2 coordinateForm;
    private Form2 contextMenu;
    private ListMenu cityInput;
    private ListMenu houseInput;
    private ListMenu prefixList;
    private String bodyText;
    private String baseMessage;
    private boolean detailsShown;
    private int shareAction;
    private int activeField;
    private boolean bulkMode;
    private int previousStyle;
    private String messageSubject;
    private Place composeAddress;
    private String messageText;
    private boolean attachmentFlag;
    private Place nextAddress;
    private GpsStatus extras;
    private int phase;
    private int returnState;
    private byte[] fileBytes;
    private String sendSubject;
    private String fileName;
    private String fileName2;
    private int chunkSize;
    private int chunkOffset;
    private int queueSize;
    private Connection sendRequest;
    private int chunkIndex;
    private int chunkTotal;
    private String fileTitle;
    private Place[] addressArray;
    private int[] indexArray;
    private int lineIndex;
    private ListMenu[] itemArray;
    private int[] rowIndexes;
    private int[] rowStates;
    private int countA;
    private int commandId;
    private ListMenu addressField;
    private Place selectedAddress;
    private Place currentAddress;
    private int retryCount;
    private ListMenu navCommand;
    private ListMenu backCommand;
    private ListMenu shareCommand;
    private Form2 dialogMenu;
    private Form2 listMenu;
    private Form2 confirmMenu;
    private int lookupIndex;
    private int entryCount;
    private Transfer connection;
    private boolean confirmed;
    private int messageCount;
    private ListMenu mineList;
    private ListMenu cancelButton;
    private ListMenu linesForm;
    private Form2 confirmDialogMenu;
    private ListMenu flagQueueList;
    private ListMenu detailsMenu;
    private Form2 formMenu;
    private Form2 optionsForm;
    private FeedbackClient feedbackSender;
    private ListMenu historyMenu;
    private Connection importRequest;
    private boolean hasSelection;
    private Place cache;
    private int index;
    private boolean gpsActive;
    private GeoPoint currentLocation;
    private GpsStatus locationListener;
    private Connection infoRequest;
    private int action;
    private int processedIndex;
    private int lookupStatus;
    private int selectionStart;
    private int selectionEnd;
    private Place addressA;
    private GpsStatus gpsInfo;
    private Place addressB;
    private DataStore dataStore;
    private int phase2;
    private int processedCount;
    private int savedIndex;
    private ListMenu reportChoiceList;
    private ListMenu contactResultList;
    private ListMenu callCommand;
    private ListMenu pickField;
    private ListMenu contactList2;
    private ListMenu contactSearchField;
    private ListMenu projectTypeMenu;
    private Form2 settingsForm;
    private ListMenu[] commandButtons;
    private Form2 detailsForm;
    private ListMenu firstSecondary;
    private ListMenu contactList;
    private ListMenu editButton;
    private ListMenu deleteCommand;
    private ListMenu nearbyList;
    private ListMenu streetInput;
    private int pageOffset;
    private boolean editMode;
    private String pendingText;
    private boolean uploadActive;
    private Connection sendRequest2;
    private Connection uploadRequest;
    private Connection lookupRequest;
    private boolean mediaEnabled;
    private int pendingCount;
    private int uploadCount;
    private Connection listRequest;
    private int stepIndex;
    private Place lastAddress;
    private Place searchAddress;
    private int listMode;
    private int currentCommand;
    private ListMenu reportNumberInput;
    private Form2 dateFields;
    private int commandCode;
    private int itemCount;
    private boolean initialized;
    private boolean refreshing;
    private TextField2 dialog;
    private ListMenu resultList;
    private ListMenu historyList;
    public DamageReport draft;
    private ListMenu menuList;
    private ListMenu cableMenu;
    private Form2 cableTypeForm;
    private Form2 directionForm;
    private Form2 offsetForm;
    private ListMenu poiList;
    private int total;
    private ListMenu feedbackList;
    private boolean hasChanges;
    private boolean waitingForFix;
    private boolean showDetails;
    private boolean locationValid;
    private int optionIndex;
    private Place chosen;
    private int selectedIndex;
    private int poiReturnMode;
    private int poiRequestCode;
    private Place destination;
    private Place syncAddress;
    private int syncIndex;
    private DataStore syncSource;
    private int syncedCount;
    private int newCount;
    private ListMenu subSearchMenu;
    private ListMenu resultMenu;
    private ListMenu[] pageLists;
    private ListMenu detailsList;
    private ListMenu routeList;
    private ListMenu favoritesList;
    private ListMenu recentList;
    private ListMenu costList;
    private ListMenu typeList;
    private ListMenu statusList;
    private ListMenu resultsList;
    private ListMenu choiceList;
    private int choiceIndex;
    private DataStore dataSource;
    private int pageIndex;
    private Place editedAddress;
    private StringBuffer messageBuffer;
    private String subjectText;
    private boolean sendPending;
    private int selectedItemId;
    private int pageListIndex;
    private boolean resumePending;
    private String lookupText;
    private Place pendingAddress;
    private String statusText;
    private boolean loaded;
    private GpsStatus lastGpsStatus;
    private String projectName;
    private int previousType;
    private int previousMode;
    private boolean autoAdvance;
    private int requestCode;
    private boolean deferred;
    private ListMenu feedbackForm;
    private Form2 deviationPointList;
    private boolean locationPending;
    private Form2 accountForm;
    private int listCount;
    private int savedState;
    private Form2 messageForm;
    private Form2 composeForm;
    private Form2 emailForm;
    private ListMenu countryList;
    private ListMenu regionList;
    private ListMenu cityList;
    private ListMenu districtList;
    private ListMenu streetList;
    private ListMenu streetDistrictList;
    private ListMenu houseList;
    private ListMenu houseRanges;
    private ListMenu infoMenu;
    private int pageSize;
    private DataStore locationSource;
    private Place lastLine;
    private ListMenu recipientList;
    private Vector recipients;
    private String messageText2;
    private boolean pendingUpdate;
    private int uploadResult;
    private ListMenu[] flagForms = new ListMenu[48];
    private Connection detailRequest;
    private int clearedFlag;
    private ListMenu addressPanel;
    private ListMenu favoritesMenu;
    private ListMenu favoritesOptionsMenu;
    private ListMenu mediaMenu;
    private ListMenu searchMenu;
    private Form2 textEditor;
    private Form2 gisForm;
    private int gisRequest;
    private ListMenu historyOptionsMenu;
    private int accountMode;
    private ListMenu searchOptionsMenu;
    private boolean categoryBrowse;
    private ListMenu presetPlaceMenu;
    private boolean waiting;
    private ListMenu feedbackMenu;
    private Form2 firstChoiceForm;
    private Form2 secondChoiceForm;
    private int choiceValue;
    private ListMenu detailMenu;
    private ListMenu actionMenu;
    private boolean cityChanged;
    private boolean streetChanged;
    private int offset;
    private int count;
    private int listPosition;
    private Place editedPlace;
    private ListMenu groupMenu;
    private Form2 optionForm;
    private int pendingAction;
    private Place selectedPlace;
    private ListMenu presetList;
    private ListMenu optionList;
    private ListMenu toolList;
    private Form2 inputForm;
    private int scrollOffset;
    private ListMenu infoList;
    private ListMenu nearbyPlaceList;
    private boolean confirmPending;
    private int positionSource;
    private boolean allowNavPosition;
    private boolean allowGpsPosition;
    private boolean fixRequired;
    private int activeStep;
    private GpsStatus presetFix;
    private Place lastPlace;
    private int exportFailed;
    private ListMenu storedList;
    private ListMenu categoryPoiList;
    private ListMenu searchList;
    private ListMenu nearbyPoiList;
    private ListMenu favoritePoiList;
    private ListMenu historyPoiList;
    private Place reportPlace;
    private int reportKind;
    private int reportType;
    private int reportReturnAction;
    private boolean sending;
    private GpsStatus lastFix;
    private boolean showAllCategories;
    private int nextAction;
    private Connection tellAFriendRequest;
    private boolean uploadAfterPick;
    private String uploadTitle;
    private Connection shareRequest;
    private Connection versionRequest;
    private String newVersion;
    private String versionUrl;
    private ListMenu[] tabLists;
    private int[] tabIds;
    private int savedMode;
    private int savedAction;

    public AddressScreen() {
        appState = AddressSearch.getInstance();
        feedbackSender = FeedbackClient.getInstance();
        mapPoint = new CelestialPosition();
        currentLocation = new GeoPoint();
        searchAddress = new Place();
        composeAddress = DataStore.homePlace != null ? DataStore.homePlace : new Place();
        addressArray = new Place[2];
        indexArray = new int[2];
        rowIndexes = new int[2];
        rowStates = new int[2];
        itemArray = new ListMenu[2];
        commandButtons = new ListMenu[2];
    }

    // 4, 15 and 28 are the OK commands and 3, 21, 16001 and 16005 the back commands of the lists
    // and forms; 16003 (typed filter changed) and 16004 (cursor moved) come from the lists; other ids
    // are the menu entries of this screen's menus.
    public final void accept(MenuItem item) {
        // the location message screens 51 and 52 have no form: the form their dialog was shown
        // over goes back, as screen 91 does
        if (screenId == 51 || screenId == 52) {
            showOptions();
            return;
        }
        switch (item.id) {
            case 3:
            case 21:
            case 16001:
                handleBackKey();
                return;
            case 4:
            case 15:
            case 28:
                dispatchCommand();
                return;
            case 16003:
                dispatchListUpdate();
                return;
            case 16004:
                handleSoftKey();
                return;
            case 16005:
                handleBackKey();
                return;
            case 16002: // a list about to be shown, and shown
            case 16008:
                return;
            // the file browser that startUpload opens: the file picked, and leaving it
            case 16006:
                prepareUpload(item.text, null);
                return;
            case 16007:
                game.Navigator.showPendingScreen();
                return;
            case 599:
                onNavigationChoice(item);
                return;
            case 11112:
            case 11114:
                askForContact();
                return;
            case 11113:
                previewSms();
                return;
            case 11115:
                showMessagePreview();
                return;
            case 19200:
            case 19201:
            case 19202:
                commandCode = item.id - 19200;
                showCostsScreen(false);
                return;
            // the POI search options (102): all the category's POIs, those around the GPS
            // position, or those around a place picked as an address is
            case 288:
                appState.anchor = null;
                startCategorySearch();
                return;
            case 289:
                if ((gpsInfo = GpsManager.getInstance().getValidFix()) == null) {
                    showNoGpsFix();
                    return;
                }
                setCenter(new Place(gpsInfo.position));
                return;
            case 101:
                pickPoiAddress(0);
                return;
            // the place menu's entries that run a search mode on the place shown, the mode the
            // main menu gives the same entry (124: 7, 901 shows text 239: 26); 6 navigates
            case 294:
                handleMenuCommand(6);
                return;
            case 124:
                handleMenuCommand(7);
                return;
            case 901:
                handleMenuCommand(26);
                return;
            case 64:
                showPlaceDetails();
                return;
            // the place menu's share entry: the share menu (55) for the place shown
            case 800:
                activeField = 1;
                lastLine = addressArray[lineIndex];
                showShareMenu();
                return;
            // the last entries of the favourites (200) and history (201) options menus
            case 117:
                exportFavorites();
                return;
            case 185:
                exportHistory();
                return;
            // the place menu's own entries; the favourites (5) and history (6) stores' entries
            case 293:
                saveAsFavorite(addressArray[lineIndex]);
                return;
            case 298:
                TextField2.createWithoutListener(addressArray[lineIndex].note);
                return;
            case 592:
                DataStore.deleteHistory(addressArray[lineIndex].id);
                handleBackKey();
                return;
            case 114:
                addressArray[lineIndex] = selectedFavorite();
                handleMenuCommand(6);
                return;
            case 116:
                DataStore.deleteFavorite(favoritesMenu.getSelectedValue());
                showFavoritesList();
                return;
            case 176:
                DataStore.deleteStore(5);
                DataStore.placeCacheReady = false;
                showFavoritesList();
                return;
            case 113:
                toggleSortOrder();
                return;
            // a new favourite is found as a new address is, and kept from its place menu (293)
            case 112:
                appState.searchMode = 8;
                resetSearch();
                return;
            // the favourite's name in the details form (screen 85), saved back by its OK
            case 115:
                nextAddress = selectedFavorite();
                showDetailForm();
                screenId = 85;
                return;
            case 184:
                DataStore.resetDirty();
                showHistoryList();
                return;
            case 19203:
                showTextDownload();
                return;
            case 19204:
                showPdfDownload();
                return;
            case 19205:
                openAddressScreen();
                return;
            // cable feedback menu (400): each entry starts a report of its DamageReport kind
            case 19000:
                startFeedback(5);
                return;
            case 19010:
            case 19011:
            case 19012:
            case 19013:
                startFeedback(item.id - 19009);
                return;
            case 19014:
            case 19015:
            case 19016:
                startFeedback(item.id - 19003);
                return;
            case 19020:
            case 19021:
                startFeedback(item.id - 19011);
                return;
            case 19022:
                startFeedback(6);
                return;
            case 19030:
                startFeedback(8);
                return;
        }
        if (item.id >= 750 && item.id <= 752) {
            onSendOptionPicked(item);
        } else if (item.id > 8000 && item.id < 8100) {
            onLevelSelected(item);
        } else if (slotIndex(item.id) >= 0) {
            onNavigationChoice(item);
        } else if (screenId == 300) {
            openTypeEntry(item.id);
        } else if (screenId == 55) {
            shareAction = item.id;
            onShareAction();
        }
    }

    // AddressSearch calls this when an answer has arrived; requestState tells which list it filled.
    public final void refresh() {
        String text;
        switch (appState.requestState) {
            case 30:
            case 31:
            case 32:
            case 33:
                text = resolveLinkText();
                break;
            case 90:
            case 91:
                text = resolveLocationText();
                break;
            case 92:
                text = resolveRouteText();
                break;
            case 100:
                text = resolveContactsText();
                break;
            default:
                text = resolveSelectionText();
                break;
        }
        if (text != null) {
            TextField2.createPlain(text);
        }
    }

    public final void sendTellAFriend() {
        activeField = 0;
        tellAFriend();
    }

    public final void showUpdate() {
        checkVersion();
    }

    public final void dispatchAction(int menuKey) {
        setExtraFlags(menuKey);
    }

    public final void sendMessage(String phone, String subject, String text, boolean byMail, boolean toAll) {
        shareAction = toAll ? 35 : (byMail ? 36 : 24);
        bulkMode = byMail;
        if (phone != null) {
            composeAddress = new Place();
            composeAddress.phone = phone;
        }
        prepareSendFields();
        if (subject != null) {
            messageSubject = subject;
        }
        if (text != null) {
            messageText = text;
        }
        if (byMail) {
            showEmailForm(true);
            return;
        }
        showSmsForm(true);
    }

    public final void openRouteFile(boolean allFiles) {
        startUpload(null, null, null, false, allFiles);
    }

    public final void checkPending() {
        startExport(0);
    }

    public final void sendFlagQueue() {
        startSending(DataStore.countPlaces());
    }

    private void showSendOptions() {
        screenId = 302;
        ListMenu listMenu;
        (listMenu = new ListMenu(749, this)).addMenuItem(new MenuItem(750, 268435458));
        listMenu.addMenuItem(new MenuItem(751, 268435458));
        listMenu.addMenuItem(new MenuItem(752, 268435458));
        listMenu.setFlag(1, true);
        listMenu.setChecked(751 + DataStore.selectedIndex, true);
        listMenu.show();
    }

    private void onSendOptionPicked(final MenuItem menuItem) {
        if (menuItem.id < 750 || menuItem.id > 752) {
            return;
        }
        listIndex = menuItem.id - 751;
        if (listIndex < 0) {
            DataStore.selectedIndex = listIndex;
            DataStore.selectedName = "";
            DataStore.saveProfile();
            return;
        }
        if (choices != null && listIndex == DataStore.selectedIndex) {
            showChoiceList();
            return;
        }
        loadChoices();
    }

    private void confirmSelection() {
        final MenuItem ac;
        if ((ac = addressList.getSelectedItem()) == null) {
            return;
        }
        DataStore.selectedIndex = listIndex;
        DataStore.selectedName = (String)ac.data;
        DataStore.saveProfile();
        Navigator.showPendingScreen();
    }

    private void confirmAddressChange(final Place place) {
        int n;
        final String f;
        String f2;
        final int n2;
        if (lineFilter.compareTo(place) == 0) {
            n = 518;
            f = StringManager.getText(522);
            f2 = StringManager.getText(213);
            n2 = 8388871;
        }
        else {
            if (edited == null) {
                edited = new Place();
            }
            edited.copyFrom(place);
            final StringBuffer sb;
            (sb = new StringBuffer()).append("\u0002");
            sb.append(String.valueOf(StringManager.getText(169)) + " " + lineFilter.getSummary() + "\n\n");
            sb.append(String.valueOf(StringManager.getText(170)) + " " + edited.getSummary());
            sb.append("\u0004");
            n = 517;
            f = sb.toString();
            f2 = StringManager.getText(213);
            n2 = 8388614;
        }
        showDialog(n, TextField2.createFromString(f, f2, n2, this));
    }

    private void onAddressChangeAnswered(final boolean b) {
        if (b) {
            Navigator.startNavigation(null, edited, false);
            return;
        }
        refreshCurrentList();
    }

    private void saveNewAddress() {
        final Place place;
        (place = new Place()).name = ownerText(100);
        place.address = ownerText(101);
        place.email = this.ownerInfoMenu.getItemText(102).trim();
        place.phone = ownerText(103);
        if (!Place.isValidEmail(place.email)) {
            TextField2.createPlain(StringManager.getText(531));
            return;
        }
        place.applyDefaults(DataStore.defaultPlace, true);
        DataStore.settings = place;
        DataStore.saveRouteOptions();
        Connection.clearSession();
        onExitAction(true);
    }

    /** A field of the owner form; the short form (e-mail only) has no name, company or phone. */
    private String ownerText(int id) {
        String text = this.ownerInfoMenu.getItemText(id);
        return text == null ? null : text.trim();
    }

    private void onRetryAnswered(final boolean b) {
        if (!b) {
            TextField2.createPlain(StringManager.getText(192));
            return;
        }
        this.locate();
    }

    private static void onLevelSelected(final MenuItem menuItem) {
        if (menuItem.id > 8000 && menuItem.id < 8100) {
            DataStore.maxResults = menuItem.id - 8000;
            DataStore.saveProfile();
        }
    }

    private void dispatchState() {
        switch (appState.searchMode) {
            case 26:
            case 39:
            case 40: {
                showOrderNotes();
                break;
            }
            case 41: {
                Navigator.startNavigation(null, appState.detailPlace, false);
                Navigator.refreshScreen();
                break;
            }
            default: {
                this.prepareAddress(appState.detailPlace);
                break;
            }
        }
    }

    private void onNavigationChoice(final MenuItem menuItem) {
        if (menuItem.id == 599) {
            DataStore.selectedCode = menuItem.value;
            DataStore.saveProfile();
            return;
        }
        final int n;
        if ((n = slotIndex(menuItem.id)) >= 0) {
            DataStore.selectedMode = n;
            DataStore.saveProfile();
            if (appState.searchMode != -1) {
                this.refreshCurrentList();
            }
        }
    }

    private void buildAndSendMessage() {
        final StringBuffer sb = new StringBuffer();
        if (phase == 6999) {
            GpsManager.getInstance().setPendingName(this.nextAddress.name);
            this.onExitAction(false);
            return;
        }
        String suffix;
        if ((appState.searchMode == 29 || appState.searchMode == 28) && (suffix = (DataStore.connectionName.length() > 0) ? DataStore.connectionName : ((DataStore.connectionUser.length() > 0) ? DataStore.connectionUser : TextUtil.decodeUtf8(DataStore.secretA))).length() > 0) {
            final Place nextAddress = this.nextAddress;
            nextAddress.name = new StringBuffer().append(nextAddress.name).append("_").append(suffix).toString();
        }
        // the queued record's request text carries the address parts toQuery writes
        sb.append(this.nextAddress.toQuery());
        sb.append("&sc=");
        sb.append(phase);
        if (extras != null) {
            extras.appendQuery(true, sb);
        }
        this.nextAddress.details = sb.toString();
        this.nextAddress.kind = phase;
        DataStore.addPlaceFlag(this.nextAddress);
        this.onExitAction(false);
    }

    private void submitSearchAddress() {
        final String s;
        if (!Place.isValidEmail(s = this.messageForm.getItemText(537).trim())) {
            TextField2.createPlain(StringManager.getText(531));
            return;
        }
        (this.composeAddress = new Place()).phone = s;
        DataStore.setHomePlace(this.composeAddress);
        this.sendMessage(s, null, null, false, false);
    }

    private void onExitAnswered(final boolean b) {
        if (b) {
            this.start(4, null, 43);
        }
    }

    private void restoreStateAndAddress(final Place place) {
        appState.searchMode = shareAction;
        returnState = previousStyle;
        if (place != null) {
            DataStore.setHomePlace(place);
        }
        this.refreshCurrentList();
    }

    private void onOpenAnswered(final boolean b) {
        if (b) {
            this.prepareAddress(DataStore.lastPlace);
            return;
        }
        this.showTypeMenu();
    }

    private void prepareUpload(final String s, byte[] array) {
        if (array == null) {
            array = FileBrowser.readAll(s);
        }
        this.fileName = s;
        this.fileBytes = array;
        if (array == null || array.length == 0) {
            this.showMessage(StringManager.getText(99));
            return;
        }
        if (array.length > 10000) {
            this.showDialog(541, TextField2.createFromString(String.valueOf(TextUtil.formatSize(array.length)) + " " + StringManager.getText(726), StringManager.getText(97), 513, this));
            return;
        }
        this.beginUpload(true);
    }

    private void beginUpload(final boolean b) {
        if (!b) {
            if (this.sendRequest != null) {
                this.sendRequest.cancel();
            }
            this.showMessage2(StringManager.getText(183));
            return;
        }
        this.confirmFileSend();
        String s;
        String s2;
        if (this.sendSubject != null) {
            s = new StringBuffer().append("cmd=1&to=").append(Connection.urlEncode(this.sendSubject)).toString();
            if (DataStore.settings.phone.length() != 0) {
                s2 = new StringBuffer().append(s).append("&from=").append(Connection.urlEncode(DataStore.settings.phone)).toString();
                s = s2;
            }
        }
        else {
            s2 = "cmd=0";
            s = s2;
        }
        String s3;
        String s4;
        if ((s3 = Connection.getBaseUrl()).length() > 0) {
            int n;
            if (this.fileName != null) {
                if (this.fileName.indexOf("route") >= 0) {
                    n = 4;
                }
                else if (this.fileName.indexOf("audio") >= 0) {
                    n = 3;
                }
                else if (this.fileName.indexOf("video") >= 0) {
                    n = 1;
                }
                else if (this.fileName.indexOf("photo") >= 0) {
                    n = 2;
                }
                else {
                    n = 0;
                }
            }
            else {
                n = 0;
            }
            final int format = n;
            GpsManager.getInstance();
            MediaCodec.init();
            String s5;
            if ((s5 = GpsManager.formatFix(MediaCodec.encode(this.fileBytes), null)) == null) {
                this.alertPanel.resetBlink();
                this.showMessage(StringManager.getText(143));
                return;
            }
            s = new StringBuffer().append("map=").append(Connection.urlEncode(DataStore.selectedName)).append("&text=")
                    .append(Connection.urlEncode(DataStore.uploadText)).append("&").append(s5).append("&format=").append(format).toString();
            s4 = new StringBuffer().append(s3).append("/uploadmedia.php").toString();
        }
        else {
            s4 = "/j2me/J2MEUploadRoute2.asp";
        }
        if (this.fileName != null) {
            s = new StringBuffer().append(s).append("&file=").append(Connection.urlEncode(FileBrowser.getFileName(this.fileName))).toString();
        }
        this.fileTitle = s4;
        this.fileName2 = s;
        int size;
        // Fast devices and demo mode send the data in 40000-byte chunks.
        if (!DeviceInfo.fastDevice && !DataStore.demoMode) {
            size = 0;
        }
        else {
            size = 40000;
        }
        chunkSize = size;
        chunkIndex = 0;
        chunkOffset = 0;
        queueSize = 0;
        if (chunkSize > 0) {
            chunkTotal = (this.fileBytes.length + chunkSize - 1) / chunkSize;
            this.uploadNextPart();
            return;
        }
        this.writeBytesToFile();
    }

    private static void navigateAfterSave(final boolean b) {
        if (b) {
            Navigator.showRouteOptions(0, 18);
            return;
        }
        Navigator.refreshScreen();
    }

    private void showRecipientConfirm(final Place place) {
        if (lineFilter == null) {
            lineFilter = new Place();
        }
        lineFilter.copyFrom(place);
        appState.searchMode = 19;
        final StringBuffer sb;
        (sb = new StringBuffer()).append("\u0002");
        sb.append(String.valueOf(StringManager.getText(169)) + " " + lineFilter.getSummary());
        sb.append("\u0004");
        this.showDialog(516, TextField2.createFromString(sb.toString(), StringManager.getText(212), 8388614, this));
    }

    private void onDiscardAnswered(final boolean b) {
        if (!b) {
            appState.searchMode = 18;
        }
        this.refreshCurrentList();
    }

    public final void openAddress(final Place place) {
        if (appState.searchMode == 26) {
            appState.searchMode = 39;
        }
        this.prepareAddress(place);
    }

    private void onBackAnswered(final boolean b) {
        if (b) {
            this.start(0, 20);
            return;
        }
        returnState = commandId;
        appState.searchMode = countA;
        this.restoreState();
    }

    private void onCallAnswered(final boolean b) {
        if (b) {
            this.showNearbyList();
            return;
        }
        this.showOptions();
    }

    private static MenuItem makeAddressItem(final int n, final Place place) {
        final String s = place.getTitle();
        final MenuItem menuItem;
        (menuItem = new MenuItem(n, s, null, place.id)).detail = new StringBuffer().append(place.address).append("\n").append(place.getLocationText()).toString();
        // Items whose place carries a note get marked.
        if (TextUtil.isNotEmpty(place.note)) {
            menuItem.typeFlags |= 0x1000;
        }
        return menuItem;
    }

    private static MenuItem makeSummaryItem(final int n, final Place place) {
        final String s = place.getTitle();
        final MenuItem menuItem;
        (menuItem = new MenuItem(n, s, null, place.id)).detail = ((place.kind == 6) ? place.getMessageText() : place.getLocationText());
        if (TextUtil.isNotEmpty(place.note)) {
            menuItem.typeFlags |= 0x1000;
        }
        return menuItem;
    }

    private static MenuItem makeNameItem(final int n, final Place place) {
        final StringBuffer sb;
        (sb = new StringBuffer()).setLength(0);
        sb.append(place.name);
        final MenuItem menuItem = new MenuItem(n, sb.toString(), null, place.id);
        sb.setLength(0);
        sb.append(place.getLocationText());
        if (TextUtil.isNotEmpty(place.extra)) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(place.extra);
        }
        menuItem.detail = sb.toString();
        if (TextUtil.isNotEmpty(place.note)) {
            menuItem.typeFlags |= 0x1000;
        }
        return menuItem;
    }

    private static MenuItem makeDetailedItem(final int n, final Place place) {
        final StringBuffer sb;
        (sb = new StringBuffer()).setLength(0);
        if (place.kind == 5) {
            sb.append("[SMS] ");
        }
        if (place.count != 0) {
            sb.append(String.valueOf(place.getCountText()) + ", ");
        }
        String s = place.getContactName();
        // 1: the name stands in for the contact, 2: the phone text does
        int source = 0;
        if (s.length() == 0 && place.name != null && place.name.length() > 0) {
            s = place.name;
            source = 1;
        }
        if (s.length() == 0) {
            s = place.getPhoneText();
            source = 2;
        }
        sb.append(s);
        final MenuItem menuItem;
        (menuItem = new MenuItem(n, sb.toString(), null, place.id)).order = menuItem.text.indexOf(' ') + 1;
        sb.setLength(0);
        String p4;
        if ((p4 = place.getSubtitle()).length() == 0 && source != 2) {
            p4 = place.getPhoneText();
        }
        sb.append(p4);
        if (place.name != null && place.name.length() > 0 && source != 1) {
            sb.append(new StringBuffer().append(", ").append(place.name).toString());
        }
        menuItem.detail = sb.toString();
        if (TextUtil.isNotEmpty(place.note)) {
            menuItem.typeFlags |= 0x1000;
        }
        return menuItem;
    }

    private void loadPage(final int n, final String s) {
        this.coordinateForm.addCountItem(-1, s);
        this.coordinateForm.addRadioItem(n + 0, "");
        this.coordinateForm.addRadioItem(n + 1, "\u00b0");
        this.coordinateForm.clearFormState(n + 2, n + 3, "\"");
        this.coordinateForm.addSecretItem(n + 4, "  ");
        this.coordinateForm.cancelRepeatTimer();
        this.coordinateForm.setNumberRange(n + 0, 0, 0, 359, 0);
        this.coordinateForm.setNumberRange(n + 1, 0, 0, 59, 0);
        this.coordinateForm.setNumberRange(n + 2, 0, 0, 59, 0);
        this.coordinateForm.setNumberRange(n + 3, 0, 0, 9, 0);
        this.coordinateForm.setItemVisible(n + 0, true);
        this.coordinateForm.setItemVisible(n + 1, true);
        this.coordinateForm.setItemVisible(n + 2, true);
        this.coordinateForm.setItemVisible(n + 3, true);
    }

    public static ListMenu createDisplayOptionsForm(final int n, final Callback callback) {
        final ListMenu listMenu = new ListMenu(426, callback);
        final int n2 = (n == 0) ? 268435458 : 0;
        final int n3 = (n == 2) ? 0 : 16;
        listMenu.addMenuItem(new MenuItem(439, n2));
        listMenu.addMenuItem(new MenuItem(440, n2));
        listMenu.addMenuItem(new MenuItem(441, n2));
        listMenu.addMenuItem(new MenuItem(442, n2));
        listMenu.addMenuItem(new MenuItem(443, n2));
        listMenu.addMenuItem(new MenuItem(444, n2));
        listMenu.addMenuItem(new MenuItem(445, n2));
        listMenu.addMenuItem(new MenuItem(446, n2));
        listMenu.addMenuItem(new MenuItem(447, n2 | n3));
        if (n != 2) {
            listMenu.addMenuItem(new MenuItem(599, 268435457));
            listMenu.setFlag(1, true);
        }
        else {
            listMenu.setFlag(21, true);
        }
        if (n != 0) {
            listMenu.setFlag(16779264, true);
            listMenu.setFlag(16, false);
        }
        int n4;
        if (n != 2) {
            n4 = DataStore.selectedMode;
        }
        else if ((n4 = game.NAV.Navigator.getInstance().routeIndex) != 0) {
            if (n4 == 3) {
                n4 = 0;
            }
        }
        else {
            n4 = 3;
        }
        listMenu.findMenuContaining(439).setCheckedAndNotify(439 + n4, true);
        if (n != 2)
            listMenu.getItemById(599).value = DataStore.selectedCode;
        return listMenu;
    }

    private void prepareSendFields() {
        this.baseMessage = "";
        this.bodyText = "";
        this.detailsShown = false;
        String messageText;
        if (this.activeField == 0) {
            if (this.bulkMode) {
                this.buildShareText();
            }
            else {
                this.buildShareTextShort();
            }
            messageText = DataStore.savedNote;
        }
        else {
            if (this.bulkMode) {
                this.buildLocationText();
            }
            else if (this.shareAction == 24) {
                this.buildLocationShort();
            }
            else {
                this.buildLocationCode();
            }
            messageText = DataStore.savedNoteAlt;
        }
        this.messageText = messageText;
        this.messageSubject = this.bodyText;
        this.attachmentFlag = this.detailsShown;
    }

    // the place is added as a new favourite
    private Place saveAsFavorite(Place place) {
        (place = new Place(place)).id = -1;
        DataStore.savePlace(place);
        return place;
    }

    private void showPickedAddress(final Place selected) {
        this.selected = selected;
        this.showDialog(505, TextField2.createFromString(this.selected.getSummary(), StringManager.getText(244), 8389633, this));
    }

    private void sendAlertRequest(final int screenId, final Place place) {
        this.screenId = screenId;
        this.lineIndex = ((appState.searchMode != 40) ? 0 : 1);
        this.addressArray[this.lineIndex] = place;
        this.indexArray[this.lineIndex] = appState.searchMode;
        this.rowIndexes[this.lineIndex] = returnState;
        this.rowStates[this.lineIndex] = this.screenId;
        final boolean b = screenId == 105;
        final int menuIndex = b ? 0 : 1;
        ListMenu listMenu;
        if ((listMenu = this.itemArray[menuIndex]) == null) {
            (listMenu = new ListMenu(292, this)).setFlag(1, true);
            listMenu.setFlag(16, true);
            if (DeviceInfo.extraMenus) {
                listMenu.addMenuItem(new MenuItem(801, 0, "Leidingen adressen", 0));
            }
            listMenu.addMenuItem(new MenuItem(294));
            listMenu.addMenuItem(new MenuItem(296));
            listMenu.addMenuItem(new MenuItem(124));
            listMenu.addMenuItem(new MenuItem(293));
            if (!b) {
                listMenu.addMenuItem(new MenuItem(901, 0, StringManager.getText(239), 0));
            }
            listMenu.addMenuItem(new MenuItem(800));
            listMenu.addMenuItem(new MenuItem(702, 128));
            listMenu.addMenuItem(new MenuItem(298));
            if (b) {
                listMenu.addMenuItem(new MenuItem(592));
            }
            listMenu.addMenuItem(new MenuItem(825));
            listMenu.addMenuItem(new MenuItem(64));
            this.itemArray[menuIndex] = listMenu;
        }
        listMenu.setItemEnabled(298, TextUtil.isNotEmpty(place.note));
        listMenu.setItemEnabled(296, appState.searchMode == 39);
        listMenu.setItemEnabled(702, returnState == 21);
        listMenu.setItemEnabled(825, returnState == 21);
        listMenu.show();
    }

    public final void uploadRoute(final boolean requested) {
        if (this.activeRequest != null && this.alertPanel != null) {
            this.alertPanel.deleteOrClear();
            return;
        }
        AddressScreen.savedBytes = null;
        this.busy = requested;
        this.showDialog(539, TextField2.createFromString(StringManager.getText(187), StringManager.getText(186), 1050114, this));
        (this.activeRequest = new Connection("/uploadroute/route.dat", null, false, this)).start();
    }

    private void dispatchListUpdate() {
        switch (this.screenId) {
            case 2: {
                this.filterContactList();
                break;
            }
            case 3: {
                this.filterRouteNames();
                break;
            }
            case 4: {
                this.saveState();
                break;
            }
            case 101: {
                this.fillCategoryList();
                break;
            }
        }
    }

    private void filterContactList() {
        final StringBuffer sb = new StringBuffer();
        final ListMenu cityInput = this.cityInput;
        if (cityInput.getItemCount() > 1) {
            this.detailsChanged = (cityInput.getSelectedValue() < 0);
        }
        cityInput.reset(false);
        cityInput.addItem(StringManager.getText(484), -1);
        final String trim = cityInput.clearMultiTap().trim().toLowerCase();
        int n3 = 0;
        if (!DataStore.compactLists) {
            final int category = this.appState.poiCategory;
            RankedEntry rankedEntry = null;
            final boolean singleChar = trim.length() == 1;
            final Vector entries;
            final int size = (entries = DataStore.placeList()).size();
            for (int i = 0; i < size; ++i) {
                final RankedEntry rankedEntry2 = (RankedEntry)entries.elementAt(i);
                if ((category == 0 || rankedEntry2.priority == category) && rankedEntry2.title != null && rankedEntry2.title.length() != 0
                        && (rankedEntry == null || rankedEntry.compareByKey(rankedEntry2) != 0)) {
                    rankedEntry = rankedEntry2;
                    boolean matches;
                    if (singleChar) {
                        matches = rankedEntry2.title.compareTo(trim) >= 0 || rankedEntry2.subtitle.compareTo(trim) >= 0;
                    }
                    else {
                        matches = rankedEntry2.title.startsWith(trim) || rankedEntry2.subtitle.startsWith(trim);
                    }
                    if (matches) {
                        sb.setLength(0);
                        if (category == 0) {
                            sb.append("[" + StringManager.getEntryName(rankedEntry2.priority, true) + "] ");
                        }
                        sb.append(rankedEntry2.title);
                        if (rankedEntry2.subtitle.length() > 0) {
                            sb.append(" (" + rankedEntry2.subtitle + ")");
                        }
                        if (rankedEntry2.author.length() > 0) {
                            sb.append(" [" + rankedEntry2.author + "]");
                        }
                        cityInput.addItem(sb.toString(), i);
                        ++n3;
                    }
                }
            }
        }
        cityInput.selectIndex(!this.detailsChanged && n3 > 0 ? 1 : 0);
    }

    private void filterRouteNames() {
        final StringBuffer sb = new StringBuffer();
        this.houseInput.reset(false);
        this.houseInput.addItem(StringManager.getText(484), -1);
        final String lc = this.houseInput.clearMultiTap().trim().toLowerCase();
        int count = 0;
        RankedEntry anchor = this.appState.streetEntry;
        if (!DataStore.compactLists && anchor != null && anchor.description != null && anchor.description.length() > 0) {
            int index = -1;
            boolean inGroup = false;
            final Vector entries;
            final int size = (entries = DataStore.placeList()).size();
            for (int i = 0; i < size; ++i) {
                final RankedEntry rankedEntry = (RankedEntry)entries.elementAt(i);
                if (anchor.compareByKey(rankedEntry) != 0) {
                    if (inGroup) {
                        break;
                    }
                }
                else if (anchor.compareByDetail(rankedEntry) != 0) {
                    if (inGroup) {
                        break;
                    }
                }
                else {
                    inGroup = true;
                    if (rankedEntry.description != null && rankedEntry.description.length() != 0 && (count == 0 || !anchor.description.equals(rankedEntry.description))) {
                        anchor = rankedEntry;
                        if (rankedEntry.description.equals(lc)) {
                            index = i;
                        }
                        sb.setLength(0);
                        sb.append(rankedEntry.description);
                        this.houseInput.addItem(sb.toString(), i);
                        ++count;
                    }
                }
            }
            this.houseInput.selectIndex(index);
        }
        if (count == 0) {
            this.houseInput.reset(false);
        }
        final ListMenu houseInput;
        final String emptyText;
        if (count == 0 && lc.length() == 0) {
            houseInput = this.houseInput;
            emptyText = StringManager.getText(487);
        }
        else {
            houseInput = this.houseInput;
            emptyText = null;
        }
        houseInput.setFooterText(emptyText);
    }

    // Rebuilds the list from the places that share the filter's key and match the typed text.
    private void saveState() {
        StringBuffer buf = new StringBuffer();
        if (streetInput.getItemCount() > 1) {
            hasSelection = streetInput.getSelectedValue() < 0;
        }
        streetInput.reset(false);
        streetInput.addItem(StringManager.getText(484), -1);
        String filter = streetInput.clearMultiTap().trim().toLowerCase();
        int count = 0;
        RankedEntry query = appState.placeEntry;
        if (!DataStore.editMode && query != null) {
            boolean found = false;
            MenuItem result = null;
            boolean singleChar = filter.length() == 1;
            Vector vc;
            int size = (vc = DataStore.placeList()).size();
            for (int slot = 0; slot < size; slot++) {
                RankedEntry entry = (RankedEntry) vc.elementAt(slot);
                if (query.compareByKey(entry) != 0) {
                    if (found) {
                        break;
                    }
                } else {
                    found = true;
                    if (entry.description != null && entry.description.length() != 0) {
                        if (count != 0 && query.compareByDetail(entry) == 0) {
                            int tabIndex;
                            if (result != null && (tabIndex = result.text.indexOf(9)) >= 0) {
                                result.text = result.text.substring(0, tabIndex);
                            }
                        } else {
                            query = entry;
                            boolean matches;
                            if (singleChar) {
                                matches = entry.description.compareTo(filter) >= 0;
                            } else {
                                matches = entry.description.startsWith(filter);
                            }
                            if (matches) {
                                buf.setLength(0);
                                buf.append(entry.description);
                                if (entry.sortKey != null) {
                                    buf.append("\t");
                                    buf.append(entry.sortKey);
                                }
                                result = streetInput.addItem(buf.toString(), slot);
                                count++;
                            }
                        }
                    }
                }
            }
        }
        streetInput.selectIndex(!hasSelection && count > 0 ? 1 : 0);
    }

    private void showMessage(String remaining) {
        showDialog(542, TextField2.createFromString(remaining, StringManager.getText(97), 270, this));
    }

    private static void exitToMenu() {
        game.Navigator.showRouteOptions(0, -1);
    }

    private void goBack2() {
        showOptions();
    }

    private void onBackAction(boolean arg) {
        switch (scrollPos) {
            case 1:
                if (arg)
                    handleCommand();
                else
                    showOptions();
                break;
            default:
                showOptions();
                break;
        }
    }

    private void onMenuAction(boolean arg) {
        switch (action) {
            case 1:
                if (arg)
                    MediaSettings.getInstance().applySettings();
                else
                    game.Navigator.showPendingScreen();
                break;
            case 2:
                if (arg)
                    showSendOptions();
                else
                    stopService();
                break;
            case 3:
                flagsMainPanel(arg);
                break;
            default:
                showOptions();
                break;
        }
    }

    private void onExitAction(boolean arg) {
        switch (lookupStatus) {
            case 1:
                lookupStatus = 0;
                updateView(true);
                break;
            case 2:
                formMenu = null;
                lookupStatus = 0;
                if (arg)
                    CMidlet.runStep();
                else
                    CMidlet.forceExit();
                break;
            default:
                showOptions();
                break;
        }
    }

    private void onRefresh() {
        switch (phase2) {
            case 0:
                showFlagsMenu();
                break;
            case 1:
                this.openStoredPlace(savedIndex);
                break;
            default:
                break;
        }
    }

    private void showResult(int index, String errorDetail) {
        connection = null;
        String message;
        if (confirmed)
            ContactScanner.getInstance().close();
        if (index == 0) {
            message = StringManager.getText(757);
            if (confirmed)
                message += " (" + messageCount + " messages)";
            showDialog(531, TextField2.createFromString(message, StringManager.getText(755), 768, this));
        } else
            showDialog(561, TextField2.create(Connection.messageFor(0, errorDetail), this));
    }

    private void onConfirm() {
        switch (activeField) {
            case 0:
                showOptions();
                break;
            case 1:
                restoreState();
                break;
            default:
                break;
        }
    }

    private void askRetry(boolean arg) {
        if (arg) {
            showOptions();
        } else {
            showDialog(554, TextField2.createFromString(StringManager.getText(781), StringManager.getText(729), 768, this));
        }
    }

    private void saveMessage(String s) {
        int dialogId;
        TextField2 dialog;
        if (mediaEnabled) {
            MediaSettings.getInstance().handleMessage(s);
        } else if (s == null) {
            dialogId = 540;
            dialog = TextField2.createFromString(StringManager.getText(728), StringManager.getText(97), 768, this);
            showDialog(dialogId, dialog);
        }
    }

    private static void exportAddresses(DataStore store, String filePrefix) {
        String path;
        FileBrowser f;
        boolean success;
        Place p;
        int count;
        success = false;
        count = 0;
        path = FileBrowser.getStoragePath("addresses", DateTime.currentDateKey() + "_" + filePrefix + ".txt");
        f = FileBrowser.open(path, 5);
        if (f != null) {
            count = 0;
            while ((p = store.nextPlace()) != null) {
                f.writeString(p.encode(true));
                f.writeString("\r\n");
                count++;
            }
            f.close();
            success = true;
        }
        if (!success) {
            TextField2.createPlain("Failed to export addresses " + path);
        } else {
            TextField2.createFromString(count + " addresses are exported to " + path, "Export addresses", 768, null);
        }
    }

    public final void exportFavorites() {
        exportAddresses(DataStore.placeCursor(3), "favorites");
    }

    public final void exportHistory() {
        exportAddresses(DataStore.historyCursor(3), "history");
    }

    public final void showSearchResults() {
        String displayStr = null;
        if (feedbackSender.resultCode != 0) {
            displayStr = Connection.messageFor(feedbackSender.resultCode, feedbackSender.statusText);
        } else if (feedbackSender.items.length == 0) {
            displayStr = "Geen gegevens gevonden!";
        } else {
            showAddressPanel();
        }

        display(displayStr);
    }

    public final void onFeedbackSaved() {
        int dialogId;
        TextField2 dialog;
        if (feedbackSender.httpStatus == 0) {
            onReportSent();
        } else if (feedbackSender.httpStatus == 10002) {
            confirmReport();
        } else {
            dialogId = 567;
            dialog = TextField2.createFromString(Connection.messageFor(feedbackSender.httpStatus, feedbackSender.errorText), "", 270, this);
            showDialog(dialogId, dialog);
        }
    }

    private void clearLookup()
    {
        lookupRequest = null;
        showResults();
    }

    private void clearSearch()
    {
        listRequest = null;
        trySelectLookup();
    }

    private void onMapAction(boolean arg) {
        if (gpsActive) {
            GpsManager.stopGps();
        }
        gpsActive = false;
        switch (screenId) {
            case 51:
            case 52:
                sendLocationMessage(arg);
                break;
            case 91:
                applyLocation(arg);
                break;
            default:
                break;
        }
    }

    private void showError(int index, String errorDetail) {
        if (index == 0) {
            // J2MEVersion.asp's reply: a newer version than the program's is offered for download.
            if (TextUtil.parseVersion(newVersion) > TextUtil.parseVersion(DeviceInfo.appVersionFull))
                showDialog(598, TextField2.createFromString(new StringBuffer().append(newVersion).append("\n").append(StringManager.getText(598)).toString(), StringManager.getText(595), 1025, this));
            else
                TextField2.createFromString(StringManager.getText(597), StringManager.getText(595), 768, this);
        } else
            TextField2.createPlain(Connection.messageFor(0, errorDetail));
    }

    private String resolveText(int screenId) {
        String text;
        text = null;

        if (appState.addressStatus != 0) {
            if (appState.addressStatus != 99) {
                return Connection.messageFor(appState.addressStatus, appState.addressMessage);
            }
            if (screenId != 33) {
                showAlertDialog();
                return text;
            }
        } else {
            currentAddress.copyFrom(appState);
        }

        prepareAddress(currentAddress);
        return text;
    }

    private String resolveContactsText() {
        String s;
        s = null;
        if (appState.resultStatus == 0) {
            if (appState.contactCount == 0)
                s = "No contacts found";
            else
                showContactResults(true);
        } else
            s = Connection.messageFor(appState.resultStatus, appState.errorText);
        return s;
    }

    private void onDeleteResult(int index) {
        activeRequest = null;
        if (index == 10002) {
            return;
        }
        if (index == 0) {
            if (busy) {
                game.NAV.Navigator.getInstance().resetRoute();
                return;
            }
            showDialog(540, TextField2.createFromString(StringManager.getText(188), StringManager.getText(186), 768, this));
        } else
            showDialog(540, TextField2.createPlain(StringManager.getText(199)));
    }

    private String resolveLocationText() {
        if (index == 1) {
            return resolveLocationPrompt();
        }
        return resolveSearchText();
    }

    private String resolveSearchText() {
        if (appState.infoStatus == 0 || (appState.searchMode != 27 && appState.searchMode != 34)) {
            cache = appState.detailPlace;
            // currentLocation may be a fix's or the navigator's own point, which keeps its longitude.
            currentLocation = new GeoPoint(currentLocation.getLon(), currentLocation.getLat());
            currentLocation.setLon(cache.position.getLon());
            if (appState.searchMode == 8) {
                showDialog(525, TextField2.createFromString(new StringBuffer().append(StringManager.getText(541)).append("\n\n").append(cache.getSummary()).toString(), "", 8, this));
            } else {
                saveWithPrefix();
            }
            return null;
        }

        return Connection.messageFor(appState.infoStatus, appState.infoMessage);
    }

    private String resolveLocationPrompt() {
        String addr;
        addr = StringManager.getText(538);
        if (appState.infoStatus == 0) {
            addr = new StringBuffer().append(addr).append("\n\n").append(StringManager.getText(539)).append(" ").append(appState.detailPlace.getSummary()).toString();
        }
        showDialog(520, TextField2.createFromString(addr, "", 1025, this));
        return null;
    }

    public final void onFeedbackListLoaded() {
        String text = null;
        if (feedbackSender.errorCode != 0) {
            text = Connection.messageFor(feedbackSender.errorCode, feedbackSender.detailText);
        } else if (feedbackSender.keys.length != 0) {
            showMessageChoice(false);
        } else {
            text = "Geen meldingen gevonden!";
        }

        if (text != null) {
            showDialog(573, TextField2.create(text, this));
        }
    }

    public final void onFeedbackLoaded() {
        String errMsg;
        int dialogId;
        TextField2 dialog;
        if (feedbackSender.httpStatus == 0) {
            showCostsMenu();
        } else if (feedbackSender.httpStatus == 10002) {
            showMessageChoice(true);
        } else {
            errMsg = Connection.messageFor(feedbackSender.httpStatus, feedbackSender.errorText);
            dialogId = 575;
            dialog = TextField2.createFromString(errMsg, "", 270, this);
            showDialog(dialogId, dialog);

        }
    }

    private void onSaveResult(int index, String errorDetail) {
        infoRequest = null;
        if (index == 10002) {
            return;
        }
        if (index == 0) {
            showChoiceList();
        } else {
            choices = null;
            TextField2.createPlain(Connection.messageFor(0, errorDetail));
        }
    }

    private String resolveEditText() {
        String text;
        text = null;

        if (appState.poiStatus == 98) {
            if (appState.nearPlace == null) {
                text = new StringBuffer().append('\u0005').append(appState.describe(true)).append('\u0006').append("\n\n").append(StringManager.getText(118)).toString();
            } else {
                text = new StringBuffer().append('\u0005').append(appState.describe(true)).append('\u0006').append("\n\n").append(StringManager.getText(509)).append("\n").append(appState.nearPlace.getSummary()).toString();
            }
        } else if (appState.poiStatus != 0) {
            return Connection.messageFor(appState.poiStatus, appState.poiMessage);
        } else if (DataStore.historyCount() == 1) {
            appState.detailPlace = DataStore.favoriteCursorFrom(0).nextPlace();
            appState.addressParts = null;
            refreshFields();
        } else {
            showResults(true);
        }
        return text;
    }

    private String saveCurrentAddress() {
        if (appState.infoStatus == 0) {
            addressB.flags |= 1;
            addressB.copyFrom(appState.detailPlace);
            DataStore.addPlaceFlag(addressB);
            processedCount++;
        }
        syncAddresses();
        return null;
    }

    public final void onSelectionSaved() {
        String errMsg;
        int dialogId;
        TextField2 dialog;
        if (feedbackSender.httpStatus == 0)
            showFeedbackSent();
        else if (feedbackSender.httpStatus == 10002)
            showCostsScreen(false);
        else {
            errMsg = Connection.messageFor(feedbackSender.httpStatus, feedbackSender.errorText);
            dialogId = 570;
            dialog = TextField2.createFromString(errMsg, "", 270, this);
            showDialog(dialogId, dialog);
        }
    }

    private void onBottomAction(boolean arg) {
        switch (appState.searchMode) {
            case 28:
                if (!arg)
                    showDialog(550, TextField2.createFromString(StringManager.getText(phase == 0x1b57 ? 765 : 781), StringManager.getText(729), 768, this));
                else
                    goBack2();
                break;
            case 29:
                if (!arg)
                    game.Navigator.showRouteAt(0);
                else
                    showOptions();
                break;
            default:
                switch (phase) {
                    case 6009:
                        dispatchByState();
                        break;
                    case 6011:
                        maybeConfirmAddress();
                        break;
                    default:
                        showOptions();
                        break;
                }
                break;
        }
    }

    private void onLoadResult(int index, String errorDetail)
    {
        if (confirmed && index == 0)
        {
            fetchNextAddress();
            return;
        }
        showResult(index, errorDetail);
    }

    private void onImportResult(int index, String errorDetail) {
        importRequest = null;
        int dialogId;
        TextField2 dialog;
        if (index == 0) {
            dialogId = 538;
            dialog = TextField2.createFromString(StringManager.getText(757), StringManager.getText(755), 768, this);
        } else {
            dialogId = 538;
            dialog = TextField2.create(Connection.messageFor(0, errorDetail), this);
        }
        showDialog(dialogId, dialog);
    }

    private void onExportResult(int index, String errorDetail)
    {
        uploadRequest = null;
        int dialogId;
        TextField2 dialog;
        if (index == 0) {
            dialogId = 533;
            dialog = TextField2.createFromString(StringManager.getText(757), StringManager.getText(755), 768, this);
        } else {
            dialogId = 563;
            dialog = TextField2.create(Connection.messageFor(0, errorDetail), this);
        }
        showDialog(dialogId, dialog);
    }

    private String resolveSelectionText() {
        switch (appState.requestState) {
            case 20:
                return resolveCallText();
            case 23:
                return resolveMoveText();
            default:
                return resolveDefaultText();
        }
    }

    private String resolveDefaultText() {
        int matchCount;
        if (appState.placesStatus != 0) {
            return Connection.messageFor(appState.placesStatus, appState.placesMessage);
        }
        if (appState.placeNames.length == 0) {
            return StringManager.getText(86);
        }
        if (appState.placeNames.length != 1) {
            matchCount = 0;
            for (int slot = 0; slot < appState.placeNames.length; slot++) {
                if (appState.placeGroups[slot] == -1 || appState.placeGroups[slot] == slot) {
                    matchCount++;
                }
            }
            if (matchCount != 1) {
                showCityList();
                return null;
            }
            appState.selectPlace(appState.placeNames[0], appState.placeCodes[0], appState.regionCode, 0);
            showDistrictList();
            return null;
        }
        appState.selectPlace(appState.placeNames[0], appState.placeCodes[0], appState.regionCode, 0);
        appState.selectArea(0);
        if (appState.placeListBit4) {
            showDialog(601, TextField2.createFromString(StringManager.getText(485), StringManager.getText(84), 517, this));
            return null;
        }
        showStreetInput();
        return null;
    }

    private void reloadList() {
        showDistrictList();
    }

    private String resolveNavText()
    {
        if (appState.requestState == 23)
            return resolveMoveText();
        return resolveCallText();
    }

    private String resolveMoveText() {
        if (appState.numbersStatus != 0) {
            return Connection.messageFor(appState.numbersStatus, appState.numbersMessage);
        }
        if (appState.numberNames.length == 0) {
            return StringManager.getText(95);
        }
        showHouseList();
        return null;
    }

    private String resolveCallText() {
        if (appState.streetsStatus != 0) {
            return Connection.messageFor(appState.streetsStatus, appState.streetsMessage);
        }
        if (appState.streetNames.length == 0) {
            return StringManager.getText(95);
        }
        if (appState.streetNames.length != 1) {
            int matchCount = 0;
            for (int slot = 0; slot < appState.streetNames.length; slot++) {
                if (appState.streetGroups[slot] == -1 || appState.streetGroups[slot] == slot) {
                    matchCount++;
                }
            }
            if (matchCount != 1) {
                showStreetList();
                return null;
            }
            appState.selectStreet(appState.streetNames[0], 0);
            showStreetDistrictList();
            return null;
        }
        appState.selectStreet(appState.streetNames[0], 0);
        appState.setStreetArea("");
        if (appState.streetListBit4) {
            showDialog(601, TextField2.createFromString(StringManager.getText(489), StringManager.getText(96), 517, this));
            return null;
        }
        beginAddressSearch();
        return null;
    }

    private String resolveLinkText() {
        if (appState.requestState == 25)
            return resolveDialText();
        if (appState.addressParts != null)
            return onOpenAction();
        else
            return resolveDistanceText();
    }

    private String resolveDistanceText() {
        StringBuffer buffer;
        if (appState.addressStatus != 0) {
            return Connection.messageFor(appState.addressStatus, appState.addressMessage);
        }
        if (appState.routeKind != 0) {
            String header;
            String routeName;
            if (appState.routeKind == 1) {
                buffer = new StringBuffer().append(StringManager.getText(494)).append(" (");
                routeName = appState.routeName1;
            } else {
                buffer = new StringBuffer().append(StringManager.getText(495)).append(" (");
                routeName = appState.routeName2;
            }
            header = buffer.append(routeName).append(")\n\n").toString();
            showDialog(535, TextField2.createFromString(new StringBuffer().append(header).append("\n\n").append(StringManager.getText(496)).append(" ").append(TextUtil.formatMilesOnly(appState.routeDistance)).append(" km").toString(), StringManager.getText(96), 517, this));
            return null;
        }

        if (appState.resultLevel == 2)
            showHouseRanges();
        else
            prepareAddress(appState);
        return null;
    }

    private String resolveDialText() {
        if (appState.pointsStatus != 0) {
            return Connection.messageFor(appState.pointsStatus, appState.pointsMessage);
        }
        if (!TextUtil.isNotEmpty(appState.houseText) || appState.resultLevel <= 0)
            showNearbyList();
        else
            showHouseRanges();
        return null;
    }

    private String onOpenAction() {
        showResultList();
        return null;
    }

    private void onUpdateResult(int index, String errorDetail) {
        sendRequest2 = null;
        if (index == 0) {
            nextAddress.flagsA |= 2;
            DataStore.addPlaceFlag(nextAddress);
            pageOffset++;
            nextPendingAddress();
            return;
        }
        if (index == 10002) {
            askRetry(true);
            return;
        }
        showDialog(549, TextField2.createFromString(Connection.messageFor(0, errorDetail), StringManager.getText(729), 270, this));
    }

    private void onRequestDone(Connection conn, int index)
    {
        sendRequest = null;

        String displayStr = null;
        if (index == 10002) {
            displayStr = StringManager.getText(183);
        } else if (index != 0) {
            displayStr = new StringBuffer().append(StringManager.getText(182)).append(" ").append(conn.getMessage()).toString();
        }

        if (displayStr != null) {
            showMessage(displayStr);
            return;
        }
        if (chunkSize > 0) {
            uploadNextPart();
        } else {
            saveMessage(displayStr);
        }
    }

    private String resolveRouteText() {
        String text;
        if (appState.poiStatus == 98)
            text = StringManager.getText(517);
        else
            text = resolveEditText();
        return text;
    }

    public final void onPdfLoaded() {
        if (feedbackSender.httpStatus != 0 && feedbackSender.httpStatus != 10002) {
            showDialog(577, TextField2.createFromString(Connection.messageFor(feedbackSender.httpStatus, feedbackSender.errorText), "", 270, this));
            return;
        }
        showCostsMenu();
    }

    public final void onTextLoaded()
    {
        if (feedbackSender.httpStatus != 0 && feedbackSender.httpStatus != 10002) {
            showDialog(579, TextField2.createFromString(Connection.messageFor(feedbackSender.httpStatus, feedbackSender.errorText), "", 270, this));
            return;
        }

        TextField2.createFromString(feedbackSender.feedbackText, "", 71303168, null);
    }

    private boolean applyTime(int arg0, boolean arg1) {
        String s0;
        String s1;
        String s2;
        String s3;
        String s4;
        int degrees;
        int minutes;
        int seconds;
        int centiseconds;
        char direction;
        s0 = this.coordinateForm.getFormattedValue(arg0 + 0);
        s1 = this.coordinateForm.getFormattedValue(arg0 + 1);
        s2 = this.coordinateForm.getFormattedValue(arg0 + 2);
        s3 = this.coordinateForm.getFormattedValue(arg0 + 3);
        s4 = this.coordinateForm.getItemText(arg0 + 4);
        if (s0.length() != 0 && s1.length() != 0 && s2.length() != 0 && s3.length() != 0 && s4.length() != 0) {
            degrees = TextUtil.parseInt(s0, 0x270f);
            minutes = TextUtil.parseInt(s1, 0x270f);
            seconds = TextUtil.parseInt(s2, 0x270f);
            centiseconds = TextUtil.parseInt(s3, 0x270f) * 10;
            direction = s4.charAt(0);
            if (degrees < 0 || degrees > 180 || minutes < 0 || minutes > 59 || seconds < 0 || seconds > 59 || centiseconds < 0 || centiseconds > 99) {
                return false;
            } else {
                if (arg1) {
                    this.mapPoint.setLatitudeDms(degrees, minutes, seconds, centiseconds, direction);
                } else {
                    this.mapPoint.setLongitudeDms(degrees, minutes, seconds, centiseconds, direction);
                }
                return true;
            }
        }
        return false;
    }

    private static int mapKeyToLevel(int arg0) {
        switch (arg0) {
            case 4:
            case 34:
                return 2;
            case 5:
                return 1;
            case 3:
                return 3;
            default:
                return 0;
        }
    }

    private static int isTwoState(int arg0) {
        if (arg0 == 2)
            return 1;
        else
            return 0;
    }

    public static int slotIndex(int arg1) {
        if (arg1 >= 0x1b7 && arg1 <= 0x1bf)
            return arg1 - 439;
        else
            return -1;
    }

    private Place selectedContact() {
        if (contactResultList == null)
            return null;
        return DataStore.getPlace(contactResultList.getSelectedValue());
    }

    private Place selectedFavorite() {
        if (favoritesMenu == null) {
            return null;
        } else {
            return DataStore.getFavorite(favoritesMenu.getSelectedValue());
        }
    }

    private Place selectedFlag() {
        if (flagQueueList == null) {
            return null;
        } else {
            return DataStore.getHome(flagQueueList.getSelectedValue());
        }
    }

    private Place selectedHistoryPlace() {
        if (historyMenu == null) {
            return null;
        } else {
            return DataStore.getWork(historyMenu.getSelectedValue());
        }
    }

    private Place selectedPreset() {
        if (presetPlaceMenu == null) {
            return null;
        }
        int selectedIndex = presetPlaceMenu.getSelectedValue();
        if (selectedIndex < 0) {
            return null;
        }
        return StringManager.getGroups()[selectedIndex];
    }

    private static int textIdForType(int code) {
        int id = 0;
        switch (code) {
            case 1:
            case 2:
                id = 51;
                break;
            case 6:
                id = 236;
                break;
            case 7:
                id = 124;
                break;
            case 8:
            case 11:
            case 12:
            case 13:
            case 14:
            case 42:
                id = 569;
                break;
            case 15:
                id = 394;
                break;
            case 18:
                id = 212;
                break;
            case 19:
                id = 213;
                break;
            case 20:
                id = 240;
                break;
            case 22:
                id = 299;
                break;
            case 26:
            case 39:
                id = 101;
                break;
            case 0:
            case 3:
            case 4:
            case 5:
            case 9:
            case 10:
            case 16:
            case 17:
            case 21:
            case 23:
            case 24:
            case 25:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 40:
            case 41:
                break;
        }
        return id;
    }

	private void loadPoiSubCategories() {
		// In local mode the subcategories are not fetched from the server, and the lookup runs at
		// once.
		if (!StringManager.isRemoteFresh()) {
			showDialog(562, TextField2.createFromString("Ophalen Klant POI subcategorien", null, 17827074, this));
			listRequest = new Connection("/j2me/J2MEGetUserPoiSubCat.asp", null, true, this);
			listRequest.start();
			return;
		}

		trySelectLookup();
	}

	private void applyLocation(boolean $back) {
		if ($back) {
			showOptions();
		} else {
			currentLocation = gpsInfo.position;
			showLocation();
		}
	}

	private void sendLocationMessage(boolean $cancelled) {
		StringBuffer $text = new StringBuffer();

		if ($cancelled) {
			return;
		}

		// Screen 51 uses the primary header and field set, and every other screen uses the
		// secondary ones.
		String $header = screenId == 51 ? StringManager.getText(193) : StringManager.getText(194);
		String[] $fields = screenId == 51 ? DataStore.menuLabelsA : DataStore.menuLabelsB;

		// Body is the header line, then "Lon=<lon>,Lat=<lat>,<time>,<speed>", then the device
		// description.
		$text.append($header);
		$text.append("\n");
		$text.append("Lon=");
		$text.append(gpsInfo.position.getLon());
		$text.append(",");
		$text.append("Lat=");
		$text.append(gpsInfo.position.getLat());
		$text.append(",");
		$text.append(gpsInfo.formatTime());
		$text.append(",");
		$text.append(gpsInfo.formatSpeed(false));
		$text.append("\n");
		$text.append(DataStore.settings.getSummary());

		// This writes into the shared static field array, so later users of that array also see
		// SMS_INFORMATION in slot 5.
		$fields[5] = SmsMessage.SMS_INFORMATION;

		startRequest(new SmsMessage($fields, $text.toString(), false, this), 0, false);
	}

	private void showMessage2(String $message) {
		if ($message != null) {
			dialog = TextField2.createMarked($message, this);
		}
	}

	private void showAlertDialog() {
		showDialog(553, TextField2.createFromString(StringManager.getText(845), StringManager.getText(237), 518, this));
	}

	private void sendAddressRequest() {
		Navigator.showAddressScreen(cache, 1001, true, mapKeyToLevel(appState.searchMode), textIdForType(appState.searchMode));
	}

	@Override
	public final void onAction(TextField2 $source, int $result) {
		if ($source == dialog) {
			dialog = null;

			if ($result == 2) {
				CMidlet.forceExit();
			}

			return;
		} else if ($source != alertPanel) {
			return;
		}

		// The code and panel are copied and cleared before dispatch, because most handlers open a
		// new alert and set currentCommand again. Clearing afterwards would wipe that new prompt.
		int $command = currentCommand;
		TextField2 $closed = alertPanel;

		alertPanel = null;
		currentCommand = 0;

		switch ($command) {
			case 500:
				if ($result == 21) {
					appState.dispose();
				}

				break;

			case 501:
				if ($result == 21) {
					stopLoader();
				}

				break;

			// Every branch here returns straight away, so resetBlink is called in each branch
			// instead of at the end of the method.
			case 503:
				switch ($result) {
					case 21:
						advance();
						$closed.resetBlink();
						return;

					case 22:
						showStart(true);
						$closed.resetBlink();
						return;

					case 23:
						showMenu(false);
						$closed.resetBlink();
						return;

					default:
						$closed.resetBlink();
						return;
				}

			case 504:
				retryIfRequested($result == 22);
				break;

			case 505:
				if ($result == 22) {
					applyPending();
				}

				break;

			case 506:
				if ($result == 22) {
					clearAndRefresh();
				}

				break;

			case 507:
				// Result 21 does nothing. Result 20 confirms and any other result declines.
				if ($result != 21) {
					confirmRoute($result == 20);
				}

				break;

			case 508:
				if ($result == 21) {
					onMapAction(true);
					resetSearch(true);
				}

				break;

			case 509:
				if ($result == 21) {
					stopPlayer();
				}

				break;

			case 510:
				if ($result == 21) {
					cancelRequest();
				}

				break;

			case 512:
				continueAfterChoice($result == 22);
				break;

			case 513:
				onBackAnswered($result == 4);
				break;

			case 516:
				onDiscardAnswered($result == 4);
				break;

			case 517:
				onAddressChangeAnswered($result == 4);
				break;

			case 518:
				showPoiSelection();
				break;

			case 519:
				navigateAfterSave($result == 22);
				break;

			case 520:
				confirmOverwrite($result == 22);
				break;

			case 521:
				confirmSend($result == 22);
				break;

			case 522:
				if ($result == 21) {
					cancelAction();
				}

				break;

			case 523:
				onOpenAnswered($result == 22);
				break;

			case 524:
				if ($result == 16) {
					sendAddressRequest();
				}

				break;

			case 525:
				if ($result == 22) {
					saveWithPrefix();
				}

				break;

			case 526:
			case 532:
				reopenForm();
				break;

			case 527:
				if ($result == 4) {
					dispatchState();
					break;
				}

				showResults(false);
				break;

			case 528:
				if ($result == 19) {
					prepareCall(appState.detailPlace);
				}

				break;

			case 529:
				onStoreConfirmed($result == 22);
				break;

			case 530:
				onPoiAddressConfirmed($result == 22);
				break;

			// Both codes share the handler, and the flag tells it which code closed the panel. The
			// same holds for 533 and 563.
			case 531:
			case 561:
				finishList($command == 531);
				break;

			case 533:
			case 563:
				finishUpload($command == 533);
				break;

			case 534:
				resetSearch(true);
				break;

			case 535:
				if ($result != 4 && $result != 22) {
					break;
				}

				prepareAddress(appState);
				break;

			case 536:
				if ($result == 22) {
					disableBy();
					break;
				}

				showResults(false);
				break;

			case 537:
				if ($result == 21) {
					stopConnection();
				}

				break;

			case 598:
				if ($result == 22) {
					Connection.openUrl(versionUrl, 1);
				}

				break;

			case 538:
				closeDialog();
				break;

			case 539:
				// Any running import is cancelled before the form is redrawn.
				if (activeRequest != null) {
					activeRequest.cancel();
				}

				refreshForm();
				break;

			case 541:
			case 542:
				beginUpload($result == 22 || $result == 24);
				break;

			case 543:
				showNoConnection();
				break;

			case 544:
				finishSending($result == 22);
				break;

			case 545:
				if ($result == 21) {
					stopDownload();
				}

				break;

			case 546:
				if ($result == 22) {
					showSendOptions();
				}

				break;

			case 547:
				if ($result == 22) {
					buildAndSendMessage();
					break;
				}

				cancelSending(true);
				break;

			case 548:
			case 549:
				if ($result == 24) {
					sendAddressUpdate();
					break;
				}

				stopService();
				break;

			case 550:
				showStatus();
				break;

			case 551:
				if ($result == 19) {
					prepareCall(lastAddress);
				}

				break;

			case 553:
				if ($result == 4) {
					enterAddressSearch();
				}

				break;

			case 554:
				showOptions();
				break;

			case 555:
				if ($result == 24) {
					reportSyncError();
					break;
				}

				closeSync();
				break;

			case 556:
				onAddressConfirmed($result == 22);
				break;

			case 557:
				onConfirm();
				break;

			case 558:
				continueSend($result == 22);
				break;

			case 559:
				if ($result == 22) {
					saveNoteAndSend();
				}

				break;

			case 560:
				if ($result == 21) {
					stopRecipient();
				}

				break;

			case 562:
				if ($result == 21) {
					stopUpload();
				}

				break;

			case 564:
				showFeedbackMenu();
				break;

			case 565:
				confirmPoi($result == 22);
				break;

			case 566:
				if ($result == 21) {
					closeFeedback();
				}

				break;

			case 567:
				if ($result == 24) {
					sendReport();
					break;
				}

				closeFeedback();
				break;

			case 568:
				showFeedbackMenu();
				break;

			case 569:
				if ($result == 21) {
					closeReport();
				}

				break;

			case 570:
				if ($result == 24) {
					sendFeedback();
					break;
				}

				closeReport();
				break;

			case 571:
				showCostsMenu();
				break;

			case 572:
			case 573:
			case 574:
			case 575:
			case 576:
			case 577:
			case 578:
				// Codes 572 to 578 behave the same: result 24 loads the PDF, and anything else
				// goes back to the cost options.
				if ($result == 24) {
					showPdfDownload();
					break;
				}

				showCostsMenu();
				break;

			case 579:
				if ($result == 24) {
					showTextDownload();
					break;
				}

				showCostsMenu();
				break;

			case 600:
			case 601:
			case 602:
			case 603:
			case 604:
				// Only results 4 and 22 refresh. Any other answer just closes the panel.
				if ($result != 4 && $result != 22) {
					break;
				}

				refreshCurrent();
				break;

			// Unlisted codes only redraw the form.
			default:
				refreshForm();
				break;
		}

		$closed.resetBlink();
	}

	private boolean isOfflineMode() {
		return (appState.searchMode == 6 || appState.searchMode == 18) && DataStore.offlineMode;
	}

	private void applyKrtItem(Region $region) {
		draft.symbol = $region;
		draft.note = $region.title;
		draft.origin = new CelestialPosition(Navigator.getTripScreen().getPosition());

		// Kinds 1 and 2 need a location form before the report is submitted. Other kinds submit
		// straight away with the map centre as position.
		if (draft.kind == 1 || draft.kind == 2) {
			showLocationForm(false);
		} else {
			confirmReport();
		}
	}

	private void applySelectedKrtItem() {
		Region cable = (Region) cableMenu.getSelectedItem().data;
		// a cable of the cable info: what to report on it is chosen first; the map keeps it as its one hit
		if (draft == null) {
			MapCanvas map = MapCanvas.getInstance();
			for (int i = 0; i < map.getLayerCount(); i++)
				map.getLayers()[i].flagged = map.getLayers()[i] == cable;
			map.hitCount = 1;
			showFeedbackMenu();
			return;
		}
		applyKrtItem(cable);
	}

	private void collectPipeTypes() {
		StringBuffer $types = new StringBuffer();
		int $count = 0;

		// Checkbox ids 19100 to 19109. Checked labels are joined with ", ", e.g. two checked give
		// "A, B". At least one must be checked.
		for (int $item = 19100; $item < 19110; $item++) {
			if (cableTypeForm.isChecked($item)) {
				if ($count++ > 0) {
					$types.append(", ");
				}

				$types.append(cableTypeForm.getItemString($item));
			}
		}

		if ($count == 0) {
			TextField2.createPlain("Selecteer tenminste 1 type leiding.");
			return;
		}

		draft.note = $types.toString();
		draft.origin = Navigator.getTripScreen().getPosition();

		confirmReport();
	}

	private void captureDeviationLine() {
		draft.depthCm = directionForm.getItemNumber(2000);
		// Choice ids start at 1000, so selected index 1000 gives direction 1. Anything below 1000
		// gives a direction of 0 or less and is rejected below.
		draft.causeCode = checkedChoice(directionForm, 1000, 4) - 1000 + 1;

		if (draft.depthCm <= 0) {
			TextField2.createPlain("Voer de afwijking via loodlijn op kabel/leiding in.");
			return;
		} else if (draft.causeCode <= 0) {
			TextField2.createPlain("Voer de richting van de afwijking op beeldscherm ten opzichte van de aangegeven leiding in.");
			return;
		}

		draft.center = new CelestialPosition();

		// The entered deviation is scaled by 10 before offsetting, e.g. 3 becomes 30.
		MapCanvas.getInstance().computeLabelPoint(draft.depthCm * 10, draft.causeCode, draft.center);

		confirmReport();
	}

	private void captureDeviationPoint() {
		draft.depthCm = offsetForm.getItemNumber(2000);
		// Point deviations carry no direction.
		draft.causeCode = 0;

		if (draft.depthCm <= 0) {
			TextField2.createPlain("Voer de afwijking via loodlijn op kabel/leiding in.");
			return;
		}

		confirmReport();
	}

	private void searchContact() {
		String $name = contactSearchField.clearMultiTap().trim();

		// A contact already held by appState is shown at once without a new search.
		if (appState.isLastQuery($name)) {
			showMessage2(resolveContactsText());
		} else {
			showDialog(500, TextField2.createFromString("Busy searching contact", StringManager.getText(237), 16778498, this));
			appState.startSearch($name, false);
		}
	}

	private void processPickedAddress() {
		Place $picked = null;

		if (($picked = selectedContact()) == null) {
			return;
		} else {
			// the contact's address goes the way of the current search mode
			prepareAddress($picked);
		}
	}

	private void searchReportNumber() {
		String $name = reportNumberInput.clearMultiTap().trim();

		if (feedbackSender.isMessage($name)) {
			showReport();
		} else {
			draft = null;
			showDialog(572, TextField2.createFromString("Bezig met opzoeken van het meldingsnr", "", 16778498, this));
			feedbackSender.requestFeedbackList($name);
		}
	}

	private void fetchFeedback() {
		MenuItem $item = reportChoiceList.getSelectedItem();

		if ($item == null) {
			return;
		}

		// Each fetch starts a fresh report, replacing any earlier draft.
		draft = new DamageReport();
		draft.label = feedbackSender.keys[$item.value];

		showDialog(574, TextField2.createFromString("Bezig met ophalen van de feedback", "", 16778498, this));
		feedbackSender.requestFeedbackLoad(draft);
	}

	private void setSelection(int $selection) {
		// A negative selection means the choice was cancelled.
		if ($selection < 0) {
			cancelSelection(true);
			return;
		} else {
			commandCode = $selection;
			applySelection(false);
		}
	}

	private void collectGeneralFields() {
		for (int $index = 0; $index < 8; $index++) {
			draft.fileNames[$index] = listMenu.getItemText(100 + $index).trim();
		}

		sendFeedback();
	}

	private void collectDateFields() {
		// Fields are copied into the draft before validation, so invalid input is still kept in
		// the draft when the method returns early.
		for (int $index = 0; $index < 4; $index++) {
			draft.extraNames[$index] = dateFields.getItemText(100 + $index).trim();
		}

		if (!dateFields.isItemEmpty(100)) {
			TextField2.createPlain("Ongeldige datum.");
			return;
		}

		sendFeedback();
	}

	private void collectTimeFields() {
		for (int $index = 0; $index < 12; $index++) {
			draft.extraValues[$index] = confirmMenu.getItemText(100 + $index).trim();
		}

		if (!confirmMenu.isItemEmpty(100)) {
			TextField2.createPlain("Ongeldige tijd/datum.");
			return;
		}

		if (!confirmMenu.isItemEmpty(101)) {
			TextField2.createPlain("Ongeldige tijd/datum.");
			return;
		}

		sendFeedback();
	}

	private void checkMeasurementType(int $type, boolean $ask) {
		// Types 1 to 4 map to steps 11 to 14. Any other type leaves stepIndex unchanged.
		switch ($type) {
			case 2:
				stepIndex = 12;
				break;

			case 1:
				stepIndex = 11;
				break;

			case 3:
				stepIndex = 13;
				break;

			case 4:
				stepIndex = 14;
				break;
		}

		// When asking, the current return state and mode are kept so the answer can restore them.
		// Otherwise both are reset to -1.
		if ($ask) {
			previousMode = returnState;
			previousType = appState.searchMode;

			showDialog(504, TextField2.createFromString(StringManager.getText($type == 1 ? 0x9f : 0xb1), null, 0x401, this));

			return;
		}

		previousMode = previousType = -1;

		// A stored address for this type is offered first. Without one, the search starts
		// directly.
		Place $destination = DataStore.findPlaceByKind($type);

		if ($destination != null) {
			showDialog(504, TextField2.createFromString(StringManager.getText(107) + "\n" + $destination.getSummary(), null, 0x401, this));

			return;
		} else {
			start(1, stepIndex);
		}
	}

	private void reopenForm() {
		openAddress(currentAddress, false);
	}

	private void dispatchByState() {
		switch (appState.searchMode) {
			case 14:
			case 11:
			case 13:
			case 12:
				editAddress(currentAddress);
				break;

			default:
				advance();
				break;
		}
	}

	private void selectProjectType() {
		MenuItem $item = projectTypeMenu.getSelectedItem();

		if ($item == null) {
			return;
		}

		phase = $item.id;
		projectName = $item.text;
		DataStore.projectType = phase;

		DataStore.saveSettings();

		// Mode 29 names the file straight away with no suffix, except for project type 6999, which
		// goes to the details form first.
		if (appState.searchMode == 29 && phase != 6999) {
			buildFileName("");
		} else {
			showProjectDetails();
		}
	}

	private void buildFileName(String $suffix) {
		StringBuffer $fileName = new StringBuffer();

		// A flag on the route needs a route: refused, the place keeps its name.
		if (phase == 6012 && game.NAV.Navigator.getInstance().route == null) {
			if (appState.searchMode == 29) {
				Navigator.showTripMode(1);
				return;
			}
			this.showDialog(550, TextField2.createFromString(StringManager.getText(843), StringManager.getText(729), 256, this));
			return;
		}

		// The title must be taken from name before name is overwritten with the file name below.
		nextAddress.title = nextAddress.name;

		String $extra;

		if (($extra = nextAddress.extraInfo).length() > 0) {
			nextAddress.title = new StringBuffer().append(nextAddress.title).append(" (").append($extra).append(")").toString();
		}

		// Spaces become underscores, e.g. project "Nieuw project" with suffix "a b" gives
		// "Nieuw_project_<date>_a_b". An empty suffix adds no trailing underscore.
		$fileName.append(projectName.replace(' ', '_'));
		$fileName.append("_");
		$fileName.append(DateTime.now(2).toCompactDateTime());

		if ($suffix.length() > 0) {
			$fileName.append("_");
			$fileName.append($suffix.replace(' ', '_'));
		}

		nextAddress.name = $fileName.toString();
		buildAndSendMessage();
	}

	private void buildNameFromInput() {
		buildFileName(detailForm.getItemText(2000));
	}

	private void applyQueriedItem() {
		MenuItem $m = contactList.getSelectedItem();

		if ($m == null) {
			return;
		}

		appState.itemId = $m.id;
		appState.itemLabel = $m.text;

		showItemDetails();
	}

	private void enterAddressSearch() {
		// The current mode is saved in listMode and put back by restoreAfterAddress, which mode
		// 33 reaches through handleAddress.
		listMode = appState.searchMode;

		appState.searchMode = 33;
		searchAddress.clearState();

		editPlace(searchAddress);
	}

	private void restoreAfterAddress(Place $address) {
		screenId = 202;
		appState.searchMode = listMode;
		returnState = 4;

		if ($address == null) {
			showOptions();
			return;
		}

		prepareAddress($address);
	}

	private void prepareAddress(Place $address) {
		if ($address == null) {
			return;
		}

		$address.normalize();

		// The caller's place is normalised but then copied, so later changes apply only to the
		// copy held in chosen.
		Place $copy = new Place($address);
		// 1: store the address right away, 2: ask before storing it
		int $locationState = 0;

		chosen = $copy;

		DataStore.saveNewPlace($copy);

		// In bulk mode (return state 12 with modes 1, 2, 4 or 5) nothing is stored or asked.
		boolean $bulk = returnState == 12 && (appState.searchMode == 4 || appState.searchMode == 5 || appState.searchMode == 2 || appState.searchMode == 1);

		if (!$bulk && !DataStore.skipAddressCheck) {
			if (DataStore.alwaysSave) {
				$locationState = 1;
			} else if ($copy.typeCode != 9) {
				if (appState.searchMode == 6) {
					$locationState = 1;
				} else if ((appState.searchMode == 0 || appState.searchMode == 1 || appState.searchMode == 2 || appState.searchMode == 4 || appState.searchMode == 5 || appState.searchMode == 3 || appState.searchMode == 7
						|| appState.searchMode == 18 || appState.searchMode == 19 || appState.searchMode == 20 || appState.searchMode == 22) & //
						(DataStore.favoriteIdOf($copy) < 0 && $copy.typeCode != 8 && !$copy.confirmed) & //
						(DataStore.indexOfName($copy.name) < 0)) {
					$locationState = 2;
				}
			}
		}

		if ($locationState == 2) {
			// Marking the copy as confirmed before asking stops maybeConfirmAddress from asking a
			// second time for the same place.
			$copy.confirmed = true;
			showDialog(529, TextField2.createFromString(new StringBuffer().append(StringManager.getText(482)).append("\n\n").append($copy.getSummary()).toString(), "", 1,
					this));
		} else {
			onStoreConfirmed($locationState == 1);
		}
	}

	private void onStoreConfirmed(boolean $store) {
		// Storing is suppressed whenever the address check is skipped, even if the user agreed.
		if (($store &= !DataStore.skipAddressCheck)) {
			DataStore.storePlace(chosen);
		}

		// A place without a position opens in the address search instead of continuing when it was
		// stored or is a contact's address, kept or not. Category 6011 is exempt.
		if (!chosen.position.isValid() && chosen.category != 6011 && ($store || TextUtil.isNotEmpty(chosen.contact))) {
			openAddress(new Place(chosen), true);

			return;
		}

		maybeConfirmAddress();
	}

	private void maybeConfirmAddress() {
		boolean $confirm = DataStore.confirmAddresses && !chosen.confirmed;

		// Modes 6, 18 and 19 never ask for confirmation, and only the listed return states allow
		// it.
		switch (appState.searchMode) {
			case 18:
			case 19:
			case 6:
				$confirm = false;
				break;
		}

		switch (returnState) {
			case 16:
			case 9:
			case 8:
			case 7:
			case 6:
			case 5:
			case 4:
			case 3:
			case 2:
			case 1:
			case 21:
				break;

			default:
				$confirm = false;
				break;
		}

		if (!$confirm) {
			onAddressConfirmed(true);
		} else {
			showDialog(556, TextField2.createFromString(new StringBuffer().append("Address confirmation").append(":").append("\n\n").append(chosen.getSummary()).toString(), "", 1,
					this));
		}
	}

	private void onAddressConfirmed(boolean $confirmed) {
		if ($confirmed) {
			handleAddress(chosen, appState.searchMode);
		} else {
			showOptions();
		}
	}

	private void handleAddress(Place $address, int $mode) {
		switch ($mode) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				// Return state 12 shows the linked address under code 1002 instead of the chosen
				// one.
				if (returnState == 12) {
					Navigator.showAddressScreen($address.linkedAddress, 1002, true, mapKeyToLevel($mode), textIdForType($mode));
				} else {
					Navigator.showAddressScreen($address, 1001, true, mapKeyToLevel($mode), textIdForType($mode));
				}

				break;

			case 6:
				Navigator.startNavigation(null, $address, false);
				break;

			case 7:
				Navigator.startNavigation(null, $address, true);
				break;

			case 33:
				restoreAfterAddress($address);
				break;

			case 10:
				showSavedRoute($address);
				break;

			case 8:
			case 9:
				showOptions($address, 0);
				break;

			case 11:
				showOptions($address, 1);
				break;

			case 12:
				showOptions($address, 2);
				break;

			case 13:
				showOptions($address, 3);
				break;

			case 14:
				showOptions($address, 4);
				break;

			case 15:
				showPickedAddress($address);
				break;

			case 18:
				showRecipientConfirm($address);
				break;

			case 19:
				confirmAddressChange($address);
				break;

			case 22:
				onPoiAddressPicked($address);
				break;

			case 20:
				routeTo($address);
				break;

			case 23:
				prepareCall($address);
				break;

			case 24:
			case 25:
			case 36:
			case 37:
			case 38:
				startReport($address, 1, $mode);
				break;

			case 26:
			case 39:
				showLineDialog($address);
				break;

			case 27:
			case 34:
				showMapEntry($address);
				break;

			case 28:
			case 29:
				setNextAddress($address, gpsInfo);
				break;

			case 30:
			case 31:
				sendAlertRequest($address, $mode);
				break;

			case 32:
				MediaSettings.getInstance().open(false, $address, gpsInfo);
				break;

			case 40:
				showPlaceEdit($address);
				break;

			case 41:
				selectCategory($address, 102, 0);
				break;

			case 42:
				showPlaceOptions($address);
				break;

			case 43:
				showCacheDialog($address);
				break;
		}
	}

	private void selectCategory() {
		MenuItem $m = categoryMenu.getSelectedItem();

		if ($m == null) {
			return;
		}

		// A negative value opens the category menu. Value 255 keeps the current subcategory, and
		// any other value resets it.
		if ($m.extraFlags < 0) {
			showAllCategories = true;
			showCategoryMenu();

			return;
		}

		if ($m.extraFlags != 255) {
			appState.poiSubCategory = 0;
		}

		appState.poiCategory = $m.extraFlags;

		// Category 9999 needs its subcategories loaded before the lookup.
		if (appState.poiCategory == 9999) {
			loadPoiSubCategories();
		} else {
			trySelectLookup();
		}
	}

	private void selectSubCategory() {
		MenuItem $m = subSearchMenu.getSelectedItem();

		if ($m == null) {
			return;
		}

		// Value 6099 is "other" and opens its own list.
		if ($m.extraFlags == 6099) {
			showOtherSubCategory();

			return;
		}

		appState.poiSubCategory = $m.extraFlags;

		// Return state 9 and subcategory 9999 search without a reference address.
		if (returnState == 9 || appState.poiSubCategory == 9999) {
			appState.anchor = null;

			startCategorySearch();
		} else if (returnState == 19) {
			startCategorySearch();
		} else {
			showSearchOptions();
		}
	}

	private void trySelectLookup() {
		appState.menuNode = StringManager.getItemById(appState.poiCategory);

		if (appState.menuNode.childCount > 0) {
			showSubCategories(true);
		} else if (returnState == 19) {
			startCategorySearch();
		} else {
			showSearchOptions();
		}
	}

	private void pickPoiAddress(int $code) {
		poiReturnMode = appState.searchMode;
		poiRequestCode = $code;

		start($code, 22);
	}

	private void onPoiAddressPicked(Place $address) {
		screenId = 102;
		// The mode saved by pickPoiAddress is restored. A null address means the pick was
		// cancelled.
		appState.searchMode = poiReturnMode;
		returnState = 7;

		if ($address == null) {
			showSearchOptions();
		} else {
			appState.anchor = new Place($address);
			// The copy's type is reset to 0 so the reference address is not treated as its
			// original type.
			appState.anchor.typeCode = 0;

			startCategorySearch();
		}
	}

	private void onPoiAddressConfirmed(boolean $confirmed) {
		screenId = 102;

		if ($confirmed) {
			startCategorySearch();
		} else {
			showSearchOptions();
		}
	}

	private void selectPoiAddress() {
		Place $address = DataStore.getLastPlaceAt(resultMenu.getSelectedItem().extraFlags);

		appState.detailPlace = $address;

		DataStore.lastCategory = appState.poiCategory;

		if (returnState == 9) {
			prepareAddress(appState.detailPlace);
		} else {
			showPoiAddress();
		}
	}

	private void syncAddresses() {
		while ((syncAddress = syncSource.nextPlace()) != null) {
			// A clear bit 2 counts the address as new. Bit 1 marks it as synchronised, so it is
			// skipped if met again.
			if ((syncAddress.flagsB & 2) == 0) {
				newCount++;
			}

			if ((syncAddress.flagsB & 1) == 0) {
				// The loop stops at the first failed synchronisation without refreshing. The
				// failed address is not counted in syncedCount.
				if (!syncAddress.synchronize()) {
					reportSyncError();

					return;
				}

				syncAddress.flagsB |= 1;

				DataStore.addPlaceFlag(syncAddress);
			}

			syncedCount++;
		}

		onRefresh();
	}

	private void finishList(boolean $first) {
		// An empty list just redraws the form.
		if (itemCount == 0) {
			refreshForm();
		} else {
			closeList($first);
		}
	}

	private void closeDialog() {
		refreshForm();
	}

	private void selectPageItem() {
		MenuItem $m = pageLists[pageListIndex].getSelectedItem();

		if ($m == null) {
			return;
		}

		selectedItemId = $m.id;

		showPageItem();
	}

    private void submitNewAddress() {
        readComposeFields();
        if (composeAddress.phone.length() == 0) {
            askForContact();
        } else if (!Place.isValidPhone(composeAddress.phone)) {
            TextField2.createPlain(StringManager.getText(196));
        } else {
            saveNoteAndSend();
        }
    }

    private void submitEmailAddress() {
        readSendFields();
        if (shareAction == 35) {
            showDialog(559, TextField2.createFromString("This command will send an email to all your contacts in your addressbook!\nAre you sure?", "", 1025, this));
        } else if (composeAddress.email.length() == 0) {
            askForContact();
        } else if (!Place.isValidEmail(composeAddress.email)) {
            TextField2.createPlain(StringManager.getText(531));
        } else {
            saveNoteAndSend();
        }
    }

    private void showOrLoad(boolean flag) {
        if (uploadResult == 0) {
            showOptions();
        } else {
            processChoice(flag);
        }
    }

    private void dispatchCommand() {
        switch (screenId) {
            case 1:
                openSelectedAddress();
                return;

            case 2:
                applyNewName();
                return;

            case 3:
                applyFolderName();
                return;

            case 4:
                applyAddressEdit();
                return;

            case 11:
                chooseFolder();
                return;

            case 12:
                selectGroupItem();
                return;

            case 14:
                selectFromList();
                return;

            case 22:
                removeSelectedItem();
                return;

            case 24:
                applyFieldValue();
                return;

            case 25:
                openEntryFromList();
                return;

            case 34:
                applyMoveTarget();
                return;

            case 35:
                openContactFromList();
                return;

            case 45:
                applySearchText();
                return;

            case 50:
                handleRouteInput(false);
                return;

            case 55:
                handleListSelection();
                return;

            case 56:
                pickRecipient();
                return;

            case 60:
                submitNewAddress();
                return;

            case 64:
                submitSearchAddress();
                return;

            case 65:
                submitEmailAddress();
                return;

            case 67:
                showSendOptions();
                return;

            case 303:
                confirmSelection();
                return;

            case 70:
                saveNewAddress();
                return;

            case 71:
                saveLocalSettings();
                return;

            case 72:
                saveServerSettings();
                return;

            case 80:
                startRouting();
                return;

            case 82:
                selectProjectType();
                return;

            case 83:
                buildNameFromInput();
                return;

            case 85:
                nextAddress.name = detailForm.getItemText(2000).trim();
                DataStore.savePlace(nextAddress);
                showFavoritesList();
                return;

            case 101:
                selectCategory();
                return;

            case 103:
            case 111:
                selectSubCategory();
                return;

            case 104:
                selectPoiAddress();
                return;

            case 191:
                applyNameField();
                return;

            case 200:
                openSelectedFavorite();
                return;

            case 201:
                openSelectedHistoryPlace();
                return;

            case 203:
                openSelectedPreset();
                return;

            case 204:
                openSelectedFlag();
                return;

            case 214:
                applyQueriedItem();
                return;

            case 251:
                searchContact();
                return;

            case 252:
                processPickedAddress();
                return;

            case 401:
                applySelectedKrtItem();
                return;

            case 402:
                captureDeviationLine();
                return;

            case 411:
                collectPipeTypes();
                return;

            case 412:
                captureDeviationPoint();
                return;

            case 420:
                searchReportNumber();
                return;

            case 421:
                fetchFeedback();
                return;

            case 423:
                collectGeneralFields();
                return;

            case 424:
                collectDateFields();
                return;

            case 425:
                collectTimeFields();
                break;

            default:
                break;
        }
    }

    private void openSelectedAddress() {
        MenuItem item;
        if ((item = countryList.getSelectedItem()) == null) {
            return;
        }
        appState.setCountryCode(item.extraFlags);
        DataStore.selectedRoute = item.extraFlags;
        DataStore.saveSettings();
        FeedbackInfo info = StringManager.getEntry(appState.countryCode);
        if (appState.countryCode > 0 && info != null && info.score > 1 && ((info.id & 2) != 0 || DataStore.regionsEnabled)) {
            showRegionList();
        } else {
            appState.setRegionCode(0);
            showCityInput();
        }
    }

    private void chooseFolder() {
        MenuItem item;
        if ((item = regionList.getSelectedItem()) == null) {
            return;
        }
        appState.setRegionCode(item.extraFlags);
        showCityInput();
    }

    private void applyNewName() {
        int index;
        if ((index = cityInput.getSelectedValue()) >= 0) {
            appState.selectPlaceEntry(index);
            showStreetInput();
            return;
        }
        String text;
        if ((text = cityInput.clearMultiTap().trim()).length() < 1) {
            TextField2.createPlain(StringManager.getText(83));
            return;
        }
        if (appState.isPlacesCurrent(text)) {
            display(resolveDefaultText());
            return;
        }
        showDialog(500, TextField2.createFromString(StringManager.getText(85), StringManager.getText(84), 16778498, this));
        appState.fetchPlaces(text);
    }

    private void selectGroupItem() {
        MenuItem item;
        if ((item = cityList.getSelectedItem()) == null) {
            return;
        }
        int position = item.extraFlags;
        appState.selectPlace(appState.placeNames[position], appState.placeCodes[position], appState.regionCode, position);
        if (appState.placeGroups[position] != -1) {
            showDistrictList();
            return;
        }
        appState.selectArea(position);
        showHouseInput();
    }

    private void removeSelectedItem() {
        MenuItem item;
        if ((item = districtList.getSelectedItem()) == null) {
            return;
        }
        int position = item.extraFlags;
        appState.selectArea(position);
        showHouseInput();
    }

    private void applyFolderName() {
        int index;
        if ((index = houseInput.getSelectedValue()) >= 0) {
            appState.selectHouseEntry(index);
            display(resolveLinkText());
            return;
        }
        String text = houseInput.clearMultiTap().trim();
        String street = appState.selectedStreet;
        appState.setHouseText(text);
        if (appState.detailPlace != null) {
            beginAddressSearch();
            return;
        }
        if (appState.placeName != null) {
            screenId = 4;
            showDialog(500, TextField2.createFromString(StringManager.getText(94), StringManager.getText(93), 16778498, this));
            appState.fetchStreets(street);
        } else {
            showCityInput();
        }
    }

    private void applyAddressEdit() {
        int index;
        if ((index = streetInput.getSelectedValue()) >= 0) {
            appState.selectStreetEntry(index);
            // A tab in the selected label marks an entry with further choices
            if (streetInput.getSelectedItem().text.indexOf(9) > 0) {
                appState.selectHouseEntry(index);
                display(resolveLinkText());
                return;
            } else {
                showHouseInput();
                return;
            }
        }

        String text = streetInput.clearMultiTap().trim();
        if (appState.isStreetsCurrent(text)) {
            display(resolveCallText());
            return;
        }

        if (text.length() == 0) {
            appState.setHouseText("");
            appState.selectStreet("", -1);
            appState.setHouseText("");
            showDialog(604, TextField2.createFromString(StringManager.getText(488), StringManager.getText(93), 1032, this));
            return;
        }

        if (appState.placeName != null) {
            // the typed street is the query the house number step asks the streets with
            appState.setHouseText("");
            appState.selectStreet(text, -1);
            showHouseInput();
        } else {
            showDialog(500, TextField2.createFromString(StringManager.getText(94), StringManager.getText(93), 16778498, this));
            appState.fetchStreets(text);
        }
    }

    private void selectFromList() {
        MenuItem item;
        if ((item = streetList.getSelectedItem()) == null) {
            return;
        }
        int position = item.extraFlags;
        if (appState.streetNames == null || position < 0 || position >= appState.streetNames.length) {
            return;
        }

        appState.selectStreet(appState.streetNames[position], position);

        if (appState.streetGroups[position] != -1) {
            showStreetDistrictList();
        } else {
            appState.setStreetArea(appState.streetAreas[position]);
            beginAddressSearch();
        }
    }

    private void applyFieldValue() {
        MenuItem item;
        if ((item = streetDistrictList.getSelectedItem()) == null) {
            return;
        }
        appState.setStreetArea(item.detail);
        beginAddressSearch();
    }

    private void applyMoveTarget() {
        MenuItem item;
        if ((item = nearbyList.getSelectedItem()) == null) {
            return;
        }
        int position = item.extraFlags;
        if (appState.pointNames == null || position < 0 || position >= appState.pointNames.length) {
            return;
        }

        String first = appState.streetsQuery;
        String last = appState.postcode;
        appState.selectPlace(appState.pointNames[position], appState.placeCode, appState.regionCode, -1);
        appState.selectArea(-1);
        appState.setHouseText(last);

        screenId = 4;
        showDialog(500, TextField2.createFromString(StringManager.getText(94), StringManager.getText(93), 16778498, this));
        appState.fetchStreets(first);
    }

    private void openContactFromList() {
        MenuItem item;
        if ((item = resultList.getSelectedItem()) == null) {
            return;
        }
        int position = item.extraFlags;
        if (appState.addressParts != null && position >= 0 && position < appState.addressParts.length) {
            prepareAddress(appState.addressParts[position]);
        } else {
            return;
        }
    }

    private void openEntryFromList() {
        MenuItem item;
        if ((item = houseList.getSelectedItem()) == null) {
            return;
        }
        int position = item.extraFlags;
        if (appState.numberNames != null && position >= 0 && position < appState.numberNames.length) {
            // the street stays; entry 0 ("Any number") is the street without a number
            appState.houseText = position == 0 ? "" : appState.numberNames[position];
            beginAddressSearch();
        } else {
            return;
        }
    }

    private void applySearchText() {
        String text;
        if ((text = houseRanges.clearMultiTap().trim()).equals(appState.postcode)) {
            if (appState.requestState == 25 && appState.results.length > 0) {
                showHouseList();
                return;
            }
            if (appState.matchState == 2) {
                prepareAddress(appState);
                return;
            }
        }
        appState.postcode = text;
        beginAddressSearch();
    }

    private void showResults() {
        showResultList(null, 0, 0);
    }

    private void nextPendingAddress() {
        while ((nextAddress = locationSource.nextPlace()) != null) {
            if ((nextAddress.flagsA & 2) == 0) {
                sendAddressUpdate();
                return;
            }
            pageOffset++;
        }
        showOptions();
    }

    // Sends the next chunk of the file, or finishes once every byte has gone out
    private void uploadNextPart() {
        if (chunkIndex >= fileBytes.length) {
            saveMessage(null);
            return;
        }
        queueSize++;
        int size;
        if ((size = fileBytes.length - chunkIndex) > chunkSize) {
            size = chunkSize;
        }
        String path = "/j2me/J2MEUploadPart.asp";
        String body = new StringBuffer().append(fileName2).append("&purl=").append(Connection.urlEncode(fileTitle)).append("&pprt=").append(queueSize)
                .append("&pptt=").append(chunkTotal).append("&ppos=").append(chunkIndex).append("&ptot=").append(fileBytes.length).toString();
        sendRequest = new Connection(path, body, true, this);
        sendRequest.setPostData(fileBytes, chunkIndex, size);
        sendRequest.enableProgress();
        chunkIndex += size;
        chunkOffset = size;
        sendRequest.start();
    }

    private void applyNameField() {
        String text;
        if ((text = infoMenu.clearMultiTap().trim()).length() < 1) {
            TextField2.createPlain(StringManager.getText(514));
            return;
        }
        appState.searchName = text;
        appState.results = null;
        showDialog(500, TextField2.createFromString(StringManager.getText(516), StringManager.getText(515), 16778498, this));
        appState.fetchAllPoints();
    }

    private void handleMenuCommand(int position) {
        if (position < 0) {
            return;
        }
        Place target = addressArray[lineIndex];
        switch (position) {
            case 23:
                reportPlace(target, position);
                return;

            default:
                returnState = 19;
                appState.searchMode = position;
                prepareAddress(target);
                return;
        }
    }

    public final void refreshLocation(boolean flag) {
        if (flag && gpsActive) {
            gpsInfo = GpsManager.getInstance().getFixCopy();
            if (gpsInfo != null) {
                onMapAction(false);
                return;
            }
            if (currentCommand == 508) {
                updateGpsWaitText();
                return;
            }
            if (flag) {
                showNoGpsFix();
            }
            return;
        }
    }

    private void backFromEditor() {
        if (pendingUpdate) {
            sendPendingUpdate();
        } else {
            showOptions();
        }
    }

    private void backFromForm() {
        if (appState.searchMode == 254) {
            showOptions();
            return;
        }
        if (returnState == 9) {
            showOptions();
            return;
        }
        if (appState.searchMode == 41) {
            showOptions();
            return;
        }
        showCategoryMenu();
    }

    private void backFromDetail() {
        if (appState.searchMode == 254) {
            showOptions();
            return;
        }
        if (returnState == 9) {
            showOptions();
            return;
        }
        if (appState.searchMode == 41) {
            showOptions();
            return;
        }
        if (appState.stepCount > 0) {
            showHistoryList();
        } else if (appState.menuNode != null && appState.menuNode.childCount > 0) {
            showSubCategories(false);
        } else {
            showCategoryMenu();
        }
    }

    private void backFromList() {
        if (returnState == 9) {
            showHistoryList();
            return;
        }
        if (returnState == 8) {
            showFavoritesList();
            return;
        }
        if (returnState == 19) {
            backFromDetail();
            return;
        }
        if (appState.searchMode == 41) {
            showOptions();
            return;
        }
        showLookupList();
    }

    private void cancelAction2() {
        showShareMenu();
    }

    private void handleBackKey() {
        // a Measure entry's place menu (modes 11 to 14) goes back to where the entry was opened
        if (screenId > 101 && screenId < 105 && appState.searchMode > 10 && appState.searchMode < 15) {
            showOptions();
            return;
        }
        switch (screenId) {
            case 1:
                showOptions();
                return;

            case 2:
                showCountryList();
                return;

            case 3:
                if (appState.placeName == null) {
                    showCityInput();
                } else {
                    showStreetInput();
                }
                return;

            case 4:
                if (appState.placeName == null) {
                    showHouseInput();
                } else {
                    showCityInput();
                }
                return;

            case 11:
                showCountryList();
                return;

            case 12:
                showCityInput();
                return;

            case 14:
                showStreetInput();
                return;

            case 22:
                showCityInput();
                return;

            case 24:
                showStreetInput();
                return;

            case 25:
            case 35:
            case 45:
                if (appState.placeName == null) {
                    showStreetInput();
                } else {
                    showHouseInput();
                }
                return;

            case 34:
                showStreetInput();
                return;

            case 50:
                showOptions();
                return;

            case 55:
                showOptions();
                return;

            case 56:
                continueSend(false);
                return;

            case 60:
            case 65:
                cancelAction2();
                return;

            case 67:
                showOptions();
                return;

            case 70:
                onExitAction(false);
                return;

            case 71:
                onMenuAction(false);
                return;

            case 72:
                onBackAction(false);
                return;

            case 80:
                showOptions();
                return;

            case 82:
                showOptions();
                return;

            case 83:
                showProjectTypeMenu();
                return;

            case 85:
                showFavoritesList();
                return;

            case 84:
                showOptions();
                return;

            case 87:
                showOptions();
                return;

            case 101:
                backFromEditor();
                return;

            case 102:
            case 103:
                backFromDetail();
                return;

            case 104:
                backFromList();
                return;

            case 105:
                showOptions();
                return;

            case 111:
                backFromForm();
                return;

            case 191:
                showOptions();
                return;

            case 200:
            case 201:
            case 203:
            case 214:
                showOptions();
                return;

            case 204:
                showOptions();
                return;

            case 251:
                showOptions();
                return;

            case 252:
                showCostsMenu();
                return;

            case 300:
                showOptions();
                return;

            case 301:
                showOptions();
                return;

            case 302:
                showOptions();
                return;

            case 303:
                showSendOptions();
                return;

            case 400:
                exitToMenu();
                return;

            case 401:
                showFeedbackMenu();
                return;

            case 402:
                onMapAction();
                return;

            case 411:
                showFeedbackMenu();
                return;

            case 412:
                onMapAction();
                return;

            case 420:
                showOptions();
                return;

            case 421:
                showMessageNumber(true);
                return;

            case 422:
                showMessageChoice(true);
                return;

            case 423:
            case 424:
            case 425:
                showCostsMenu();
                break;

            default:
                break;
        }
    }

    private int readSavedBytes() {
        savedBytes = activeRequest.readBytes();
        if (savedBytes == null) {
            return 10016;
        }
        return 0;
    }

    private int readNames(Connection conn) {
        int count;
        if ((count = conn.readInt(-1)) < 0) {
            return -1;
        }
        choices = new String[count];
        for (int i = 0; i < count; i++) {
            if ((choices[i] = conn.readLine()) == null) {
                return -1;
            }
        }
        return 0;
    }

    private static int parseCredentials(Connection conn) {
        String text;
        if ((text = conn.readText(true)) == null) {
            return 10016;
        }
        int indexOf;
        if ((indexOf = text.indexOf("---")) < 0) {
            return 10016;
        }
        String first = TextUtil.trim(text.substring(0, indexOf));
        String second = TextUtil.trim(text.substring(indexOf + 3));
        if (first.length() == 0 || second.length() == 0) {
            return 10016;
        }
        DataStore.supportName = first;
        DataStore.supportUrl = second;
        DataStore.tellAFriendTime = TextUtil.currentTimeMillis();
        DataStore.saveSupport();
        return 0;
    }

    private static int noError() {
        return 0;
    }

    private static int readAddressList(Connection conn) {
        CsvReader reader = new CsvReader();
        int count;
        if ((count = conn.readInt(-1)) < 0) {
            return 10016;
        }
        MenuNode[] nodes = new MenuNode[count];
        for (int i = 0; i < count; i++) {
            nodes[i] = new MenuNode();
            reader.setText(conn.readLine());
            nodes[i].id = reader.readHex();
            nodes[i].label = reader.readString().trim();
            nodes[i].slot = -1;
        }
        StringManager.setItems(nodes);
        return 0;
    }

    private void updateProgress(int position) {
        alertPanel.setProgress(chunkIndex - chunkOffset + position, fileBytes.length);
    }

    private void readComposeFields() {
        String first = composeForm.getFormattedValue(198).trim();
        String second = composeForm.getFormattedValue(102).trim();
        composeAddress = new Place();
        composeAddress.phone = first;
        messageText = second;
    }

    private void readSendFields() {
        String first = emailForm.getFormattedValue(100).trim();
        String second = emailForm.getFormattedValue(101).trim();
        String third = emailForm.getFormattedValue(102).trim();
        messageSubject = second;
        messageText = third;
        composeAddress = new Place();
        composeAddress.email = first;
    }

    private static void capDisplayCount() {
        if (DataStore.maxResults > 30) {
            DataStore.maxResults = 30;
        }
    }

    private void showOptions() {
        if (widgetScreen != null) {
            Navigator.showScreen(widgetScreen);
        } else {
            Navigator.refreshScreen();
        }
    }

    private void showSearchForm() {
        new StringBuffer();
        if (currentCommand != 555) {
            showDialog(555, TextField2.createFromString("Search address", StringManager.getText(729), 16778498, this));
        }
        alertPanel.setProgress(processedCount, entryCount);
        appState.fetchPosition(addressB.position.getLon(), addressB.position.getLat(), 90);
    }

    private void sendAddressUpdate() {
        StringBuffer buffer = new StringBuffer();
        if (currentCommand != 548) {
            showDialog(548, TextField2.createFromString(StringManager.getText(731), StringManager.getText(729), 16778498, this));
        }
        alertPanel.setProgress(pageOffset, pageSize);
        buffer.append(nextAddress.details);
        sendRequest2 = new Connection("/j2me/J2MESetAddr.asp", buffer.toString(), true, this);
        sendRequest2.start();
    }

    private void rememberState() {
        widgetScreen = Navigator.getShownScreen();
        listCount = returnState;
    }

    private void handleSoftKey() {
        switch (screenId) {
            case 2:
                refreshFieldState2();
                break;
            case 3:
                refreshFieldState3();
                break;
            case 4:
                refreshFieldState4();
                break;
            default:
                break;
        }
    }

    private void refreshFieldState2() {
        cityInput.setFlag(2048, cityInput.getSelectedValue() < 0);
    }

    private void refreshFieldState3() {
        houseInput.setFlag(2048, houseInput.getSelectedValue() < 0);
    }

    private void refreshFieldState4() {
        streetInput.setFlag(2048, streetInput.getSelectedValue() < 0);
    }

    public final void showNotice() {
        showProgressScreen(52);
    }

    private void startRequest(Transfer transfer, int retries, boolean flag) {
        StringBuffer buffer = new StringBuffer();
        if (connection != null) {
            connection.cancel();
        }
        connection = transfer;
        this.retryCount = retries;
        confirmed = flag;
        messageCount = 0;
        deferred = false;
        showDialog(510, TextField2.createFromString(StringManager.getText(756), StringManager.getText(755), 17827074, this));
        if (flag) {
            if (!ContactScanner.getInstance().open(null, buffer)) {
                showError(10000, buffer.toString());
                return;
            }
            fetchNextAddress();
            return;
        }
        connection.start();
    }

    private void postRequest(String path, String body) {
        String prefix = Connection.getBaseUrl();
        if (importRequest != null) {
            importRequest.cancel();
        }
        importRequest = new Connection(new StringBuffer().append(prefix).append(path).toString(), body, true, this);
        showDialog(501, TextField2.createFromString(StringManager.getText(756), StringManager.getText(755), 17827074, this));
        importRequest.start();
    }

    private void sendAlertRequest(Place place, int kind) {
        String payload;
        if ((payload = GpsManager.formatFix(gpsInfo, place.position)) == null) {
            return;
        }
        postRequest(kind == 30 ? "/flitser.php" : "/trafficjamp.php", payload);
    }

    public final void showStatus() {
        showProgressScreen(51);
    }

    private void fetchNextAddress() {
        if (deferred) {
            showResult(10002, "");
            return;
        }
        Place place;
        // Skip contacts that have no valid e-mail address
        while ((place = ContactScanner.getInstance().nextContact()) != null && !Place.isValidEmail(place.email)) {
        }
        if (place == null) {
            showResult(0, null);
            return;
        }
        messageCount++;
        if (alertPanel != null) {
            alertPanel.setContent(new StringBuffer().append(StringManager.getText(756)).append("\n\n\u0005").append(place.email).append(" (").append(messageCount)
                    .append(")").toString());
        }
        connection = connection.copy();
        connection.setRecipient(place);
        connection.start();
    }

    private void startBinaryRequest(Connection request, int mode) {
        if (uploadRequest != null) {
            uploadRequest.cancel();
        }
        uploadRequest = request;
        uploadResult = mode;
        showDialog(509, TextField2.createFromString(StringManager.getText(756), StringManager.getText(755), 17827074, this));
        uploadRequest.start();
    }

    private void showProgressScreen(int newScreen) {
        screenId = newScreen;
        TextField2 dialog;
        (dialog = TextField2.createFromString(StringManager.getText(190), StringManager.getText(191), 2050, this)).setAnswer("19");
        showDialog(507, dialog);
    }

    public final void showMessageEditor() {
        screenId = 64;
        if (messageForm == null) {
            messageForm = new Form2(536, 2, this);
            messageForm.addMaskedItemById(537);
        }
        messageForm.setItemTextWithRange(537, composeAddress.email, 0, 256);
        messageForm.deleteOrClear();
    }

    private void setCurrentAddress(Place place) {
        if (place != null) {
            DataStore.currentPlace = place;
            DataStore.currentPlace.clearState();
        }
        updateMenuLabel(false);
    }

    private void buildShareText() {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(DataStore.supportUrl);
        buffer.append("\n");
        DataStore.settings.appendSignature(buffer);
        buffer.append("\n");
        baseMessage = buffer.toString();
        bodyText = DataStore.supportName;
    }

    private void buildShareTextShort() {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(DataStore.supportUrl);
        buffer.append("\n");
        DataStore.settings.appendShortSignature(buffer);
        baseMessage = buffer.toString();
    }

    private void buildLocationText() {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(StringManager.getText(532));
        buffer.append(" ");
        buffer.append(lastLine.getTitle());
        buffer.append("\n");
        buffer.append("\nLon: ");
        buffer.append(lastLine.position.longitudeString());
        buffer.append("\nLat: ");
        buffer.append(lastLine.position.latitudeString());
        buffer.append("\n");
        buffer.append("\nSent by:\n");
        DataStore.settings.appendSignature(buffer);
        buffer.append("\n");
        baseMessage = buffer.toString();
        bodyText = "My location";
        detailsShown = true;
    }

    private void buildLocationCode() {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("N4AADR,");
        buffer.append(lastLine.encode(false));
        baseMessage = buffer.toString();
    }

    private void buildLocationShort() {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(StringManager.getText(532));
        buffer.append("\n");
        buffer.append(lastLine.getTitle());
        buffer.append("\nLon: ");
        buffer.append(lastLine.position.longitudeString());
        buffer.append("\nLat: ");
        buffer.append(lastLine.position.latitudeString());
        DataStore.settings.appendShortSignature(buffer);
        baseMessage = buffer.toString();
    }

    private void showTrafficEvent(Place place, int kind) {
        if (place == null) {
            return;
        }
        DataStore.updateKind(place.id, kind);
        fillFavoritesList();
    }

	public final void setExtraFlags(int menuKey) {
		lookupStatus = menuKey;
		if (menuKey == 0) rememberState();
		if (menuKey != 0 && DataStore.settings.hasData()) {
			onExitAction(true);
		} else {
			showOwnerForm(true);
		}
		return;
	}

	public final void showDisplayOptions() {
		appState.searchMode = -1;
		screenId = 301;
		createDisplayOptionsForm(0, this).show();
	}


	private void showContactSearch() {

		screenId = 251;
		if (contactSearchField == null) {
			contactSearchField = ListMenu.createMenuById(237, this);
			contactSearchField.setTitle("Name", false, 0);
			contactSearchField.setTrailerText("Enter first letters of contact name.");
		}
		contactSearchField.show(); 
	}


	private void showContactResults(boolean newSearch) {
		screenId = 252;

		if (contactResultList == null) {
			contactResultList = ListMenu.createMenuById(237, this);
			contactResultList.setFlag(272629825, true);
			contactResultList.setExtraRows(2);
		}

		if (newSearch) fillContactResults();

		if (returnState == 20 && contactResultList.getItemCount() == 1) {
			contactResultList.selectIndex(0);
			processPickedAddress();
		} else {

			// Check if too many contacts were found
			if (appState.limitReached) {
				TextField2 dialog = TextField2.createFromString(
						"More contacts have been found than are shown. Enter more letters.", 
						StringManager.getText(237), 
						517, 
						this);
				showDialog(602, dialog);
			} else {
				contactResultList.show();
			}
		}
	}

	private void reshowContactSearch() {
		showContactSearch();
	}

	public final void showMessageNumber(boolean newSearch) {
		StringBuffer sb = new StringBuffer();

		screenId = 420;
		if (reportNumberInput == null) {
			reportNumberInput = ListMenu.createMenu("Meldingsnr", this);
			reportNumberInput.setTitle("Meldingsnr", false, 0); 
		}
		if (!newSearch) reportNumberInput.setFilterText("");
		reportNumberInput.show();
	}

	private void showMessageChoice(boolean newSearch) {
		StringBuffer sb = new StringBuffer();
		screenId = 421;
		if (reportChoiceList == null) {
			reportChoiceList = ListMenu.createMenu("Kies melding", this);
		}
		if (!newSearch) {
			reportChoiceList.reset(true);
			for (int i=0; i<feedbackSender.keys.length; i++) {
				sb.setLength(0);
				sb.append(feedbackSender.keys[i]);
				sb.append(", ");
				sb.append(DamageReport.shortKindText(feedbackSender.ids[i]));
				sb.append(", ");
				sb.append(feedbackSender.values[i]);	
				reportChoiceList.addItem(sb.toString(), i);
			}
		}
		reportChoiceList.show();

	}


	private void showCostsMenu() {
		// no report loaded (an unknown number): back to the number entry
		if (draft == null) {
			showMessageNumber(true);
			return;
		}
		screenId = 422;

		if (deleteCommand == null) {
			deleteCommand = new ListMenu("", this);
			deleteCommand.setFlag(5, true);	

			deleteCommand.addMenuItem(new MenuItem(19200, 0, "Graver kosten", 0)); 
			deleteCommand.addMenuItem(new MenuItem(19201, 0, "Netbeheerder", 0)); 
			deleteCommand.addMenuItem(new MenuItem(19202, 0, "Schade", 0)); 
			deleteCommand.resetBlink();

			deleteCommand.addMenuItem(new MenuItem(19205, 0, "Toon kaart", 0));
			deleteCommand.addMenuItem(new MenuItem(19203, 0, "Toon gegevens", 0)); 
			deleteCommand.addMenuItem(new MenuItem(19204, 0, "Toon PDF", 0)); 			
		}
		deleteCommand.setTitle(draft.label, true, 0); 

		deleteCommand.setCheckedAndNotify(19200, !draft.isPointKind());
		deleteCommand.setCheckedAndNotify(19201, !draft.isLineKind());
		deleteCommand.setCheckedAndNotify(19202, !draft.isDamage());
		deleteCommand.show();
	}


	private void showTextDownload() {
		TextField2 dialog = TextField2.createFromString(
				"Bezig met ophalen van het tekst bestand", 
				"", 
				16778498, 
				this);
		showDialog(578, dialog);
		feedbackSender.requestTxt();
	}

	private void showPdfDownload() {
		TextField2 dialog = TextField2.createFromString(
				"Bezig met ophalen van het PDF bestand", 
				"", 
				16778498, 
				this);
		showDialog(576, dialog);
		feedbackSender.requestPdf();
	}


	private void openAddressScreen() {
		feedbackSender.loadMessage(feedbackSender.messageId);
		Navigator.showAddressScreen(
				new Place(draft.origin), 
				1002, 
				true, 6, -1);

	}

	private void showCostsScreen(boolean newSearch) {
		switch(commandCode) {
		case 0: showCostsForecast(newSearch); return; 
		case 1: showContractorForm(newSearch); return; 
		case 2: showDamageForm(newSearch); return; 
		}

	}




	private void showCostsForecast(boolean n) {
		screenId = 423;

		if (listMenu == null) {
			listMenu = new Form2("Graver kosten (prognose)", 3, this);
			listMenu.addMaskedItem(100, "Administratiekosten:");
			listMenu.addMaskedItem(101, "Graver extra dwarsgleuven:");
			listMenu.addMaskedItem(102, "Overleg met netbeheerder:");
			listMenu.addMaskedItem(103, "Stilstandskosten:");
			listMenu.addMaskedItem(104, "Organisatiekosten:");
			listMenu.addMaskedItem(105, "Onvoorzien:");
			listMenu.addMaskedItem(106, "Claims derden:");
			listMenu.addMaskedItem(107, "Totaal (excl. BTW):");
			for (int i=100; i <= 107; i++) listMenu.setItemLimits(i, 0, 64);

			for (int i=0; i< 8; i++) {
				listMenu.configureNumber(100 + i, 0, 100000000, 0);
				listMenu.setItemType(100 + i, 5);
			}
		}

		// When reshowing form, don't change values
		if (!n) {
			for (int i=0; i< 8; i++) listMenu.setItemText(100 + i, draft.fileNames[i]);
			listMenu.focusItem(100);
		}

		listMenu.deleteOrClear();
	}

	private void showContractorForm(boolean n) {
		screenId = 424;

		if (dateFields == null) {
			dateFields = new Form2("Netbeheerder", 3, this);
			dateFields.addMaskedItem(100, "Datum gereedmelding correctie tekening:");
			dateFields.addMaskedItem(101, "Waargenomen afwijking:");
			dateFields.addMaskedItem(102, "Correctiebewijs:");
			dateFields.addMaskedItem(103, "Opmerking netbeheerder:");
			for (int i=100; i <= 103; i++) dateFields.setItemLimits(i, 0, 64);

			dateFields.setItemType(100, 7);

			dateFields.configureNumber(101, 0, 100000, 1);

		}

		if (!n) {
			
			for (int i=0; i< 4; i++) dateFields.setItemValue(100 + i, draft.extraNames[i]);
			dateFields.setItemVisible(101, draft.isDepthFault() || draft.isHorizontalFault());

			dateFields.focusItem(100);
		}

		dateFields.deleteOrClear();

	}

	private void showDamageForm(boolean newScreen) {
		screenId = 425;

		if (confirmMenu == null) {
			confirmMenu = new Form2("Schade", 3, this);
			confirmMenu.addMaskedItem(100, "Tijdstip einde storing:");
			confirmMenu.addMaskedItem(101, "Start tijdstip reparatie op storingsplek:");
			confirmMenu.addMaskedItem(102, "Gemelde storingsduur aan DTE (min.):");
			confirmMenu.addMaskedItem(103, "Aantal getroffen adressen burgers:");
			confirmMenu.addMaskedItem(104, "Aantal getroffen adressen bedrijven:");
			confirmMenu.addMaskedItem(105, "Totale reparatieduur in uren:");
			confirmMenu.addMaskedItem(106, "Aantal reparatiemedewerkers op werkplek:");
			confirmMenu.addMaskedItem(107, "Totaal arbeidskosten:");
			confirmMenu.addMaskedItem(108, "Totaal materiaalkosten:");
			confirmMenu.addMaskedItem(109, "Totaal reparatiekosten:");
			confirmMenu.addMaskedItem(110, "Door netbeheerder betaalde vervolgschade:");
			confirmMenu.addMaskedItem(111, "Geclaimde vervolgschade:");
			for (int i=100; i <= 111; i++) confirmMenu.setItemLimits(i, 0, 64);

			for (int i=107; i <= 111; i++) {
				confirmMenu.configureNumber(i, 0, 100000000, 0);
				confirmMenu.setItemType(i, 5);
			}

			confirmMenu.setItemType(100, 6);
			confirmMenu.setItemType(101, 6);

			confirmMenu.configureNumber(102, 0, 10000000, 1);
			confirmMenu.configureNumber(103, 0, 10000000, 1);
			confirmMenu.configureNumber(104, 0, 10000000, 1);
			confirmMenu.configureNumber(105, 0, 10000000, 1);
			confirmMenu.configureNumber(106, 0, 10000000, 1);
		}

		// When reshowing form, don't change values
		if (!newScreen) {
			for (int i=0; i< 12; i++) confirmMenu.setItemText(100 + i, draft.extraValues[i]);
			confirmMenu.focusItem(100);
		}

		confirmMenu.deleteOrClear();
	
	}


	private void sendFeedback() {
		if (currentCommand != 569) {
			TextField2 dialog = TextField2.createFromString(
					"Bezig met versturen van de feedback", "", 16778498, this);
			showDialog(569, dialog);
		}
		feedbackSender.saveSelection(draft, commandCode);
	
		return;

	}


	
	private void showFeedbackSent() {
		feedbackSender.resetPoll();
		TextField2 dialog = TextField2.createFromString(
				"De melding is op de Routemaat Leidingwacht server verwerkt en wordt als bewijsstuk 5 jaar bewaard.", 
				"", 0, this);
		showDialog(571, dialog);
	}


	private void showFavoritesList() {
		screenId = 200;
		if (favoritesMenu == null) { 
			favoritesOptionsMenu = new ListMenu(111, this);
			favoritesOptionsMenu.addMenuItem(new MenuItem(4));
			favoritesOptionsMenu.resetBlink();
			favoritesOptionsMenu.addMenuItem(new MenuItem(114));
			favoritesOptionsMenu.addMenuItem(new MenuItem(115));
			favoritesOptionsMenu.addMenuItem(new MenuItem(116));
			favoritesOptionsMenu.addMenuItem(new MenuItem(176));
			favoritesOptionsMenu.addMenuItem(new MenuItem(112));
			favoritesOptionsMenu.addMenuItem(new MenuItem(113));
			favoritesOptionsMenu.addMenuItem(new MenuItem(117));

			favoritesMenu = new ListMenu(219, this);
			favoritesMenu.updateInputMode();
			favoritesMenu.setFlag(268435521, true);
			favoritesMenu.setExtraRows(2);
		}

		favoritesMenu.setParentMenu(null);
		switch (appState.searchMode) {
		case 8:
		case 11:
		case 12:
		case 13: 
		case 14: 
		case 15:  
			favoritesMenu.setFlag(4194304, false);
			break;
		default: 
			if (DeviceInfo.defaultEnabledFlag) favoritesMenu.setParentMenu(favoritesOptionsMenu);
			favoritesMenu.setFlag(4194304, true);
		}
		favoritesMenu.resetBlink();
		fillFavoritesList();
		favoritesMenu.show(); 
	}


	private void showProjectTypeMenu() {
		
	
		screenId = 82;

		boolean dialMode = appState.searchMode == 29;

		if (projectTypeMenu == null) {
			projectTypeMenu = new ListMenu(702, this);
			MenuItem item;
			item = new MenuItem(6009, 773, 822, '1');
			projectTypeMenu.addMenuItem(item);
			item = new MenuItem(6007, 771, 771, '2');
			projectTypeMenu.addMenuItem(item);
			item = new MenuItem(6014, 778, 778, '3');
			projectTypeMenu.addMenuItem(item);
			item = new MenuItem(6010, 774, 823, '4');
			projectTypeMenu.addMenuItem(item);
			item = new MenuItem(6012, 772, 772, '5');
			projectTypeMenu.addMenuItem(item);
			item = new MenuItem(6015, 779, 779, '6');
			projectTypeMenu.addMenuItem(item);
			item = new MenuItem(6999, 780, 824, '7');
			projectTypeMenu.addMenuItem(item);
			item = new MenuItem(6013, 775, 775, '8');
			projectTypeMenu.addMenuItem(item);
			item = new MenuItem(6008, 777, 777, '9');
			projectTypeMenu.addMenuItem(item);
			projectTypeMenu.addMenuItem(new MenuItem(0x1E, '*'));
			item = new MenuItem(6000, 776, 776, '0');
			projectTypeMenu.addMenuItem(item);
			projectTypeMenu.setFlag(65, true);
		}

		projectTypeMenu.setItemEnabled(6999, DataStore.selectedOption);
		projectTypeMenu.setFlag(-2147483392, dialMode);
		projectTypeMenu.setFontId(dialMode ? 21 : 0);

		projectTypeMenu.setCheckedAndNotify(0x1E, !dialMode); // '*' only outside dial mode
		projectTypeMenu.selectById(DataStore.projectType);
		projectTypeMenu.show();
	}


	private void setNextAddress(Place next, GpsStatus data) {
		nextAddress = new Place(next);
		// queued as a new flag: the place's own id (its history record's) would replace the queued flag of that id
		nextAddress.id = -1;
		extras = data;
		showProjectTypeMenu();
	}


	private void showDetailForm() {
		screenId = 83;
		if (detailForm == null) {
			detailForm = new Form2(679, 3, this);
			detailForm.addMaskedItem(2000, StringManager.getText(554) + ":");
		}
		detailForm.setItemTextWithRange(2000, nextAddress.name, 0, 64);
		detailForm.deleteOrClear();
	}


	private void showFirstPage() {
		setExtraFlags(0);
	}

	private void showFlagsMenu() {
		screenId = 204;
		if (flagQueueList == null) {
			flagQueueList = new ListMenu("Flags", this);
			flagQueueList.updateInputMode();
			flagQueueList.setFlag(268959809, true);

			flagQueueList.setExtraRows(2);
			flagQueueList.setFontId(25);
		}

		flagQueueList.setFlag(appState.flagBits, true);
		flagQueueList.resetBlink();
		fillFlagQueueList();

		flagQueueList.show(); 


	}

	private void showContactMenu() {
		screenId = 214;
	
		if (contactList == null) {
			contactList = new ListMenu("Flags", this);
			
			contactList.addMenuItem(new MenuItem(6009, 0, 773, 0));
			contactList.addMenuItem(new MenuItem(6007, 0, 771, 0));
			contactList.addMenuItem(new MenuItem(6014, 0, 778, 0));
			contactList.addMenuItem(new MenuItem(6010, 0, 774, 0));
			contactList.addMenuItem(new MenuItem(6012, 0, 772, 0));
			contactList.addMenuItem(new MenuItem(6015, 0, 779, 0));
			contactList.addMenuItem(new MenuItem(6999, 0, 780, 0));
			contactList.addMenuItem(new MenuItem(6013, 0, 775, 0));
			contactList.addMenuItem(new MenuItem(6008, 0, 777, 0));
			contactList.addMenuItem(new MenuItem(6000, 0, 776, 0));

			contactList.setFlag(64, true); 
		}

		contactList.setItemEnabled(6999, DataStore.selectedOption);
		contactList.show(); 


	}
	
	
	private void showHistoryList() {
		screenId = 201;

		if (historyMenu == null) {
			historyOptionsMenu = new ListMenu(181, this);
			historyOptionsMenu.addMenuItem(new MenuItem(4));
			historyOptionsMenu.resetBlink();
			historyOptionsMenu.addMenuItem(new MenuItem(184));
			historyOptionsMenu.addMenuItem(new MenuItem(185));

			historyMenu = new ListMenu(222, this);
			historyMenu.updateInputMode();
			historyMenu.setFlag(268959809, true);
			historyMenu.setExtraRows(1);
		}

		historyMenu.setParentMenu(null);

		switch (appState.searchMode) {
		case 8:
		case 11:
		case 12: 
		case 15: 
			historyMenu.setFlag(4194304, false);
			break;
		default:
			if (DeviceInfo.defaultEnabledFlag) historyMenu.setParentMenu(historyOptionsMenu);
			historyMenu.setFlag(4194304, true);
		}
			historyMenu.resetBlink();
			fillHistoryList();

			historyMenu.show(); 


	}

	
	private void showAddressPanel() {

		// Built anew each time it is shown
		addressPanel = new ListMenu("Adressen", this);
		addressPanel.updateInputMode();
		addressPanel.setFlag(268435456, true);
		addressPanel.setExtraRows(2);			
		addressPanel.resetBlink();
		fillFeedbackList();
		addressPanel.show(); 


	}



	private void showCacheDialog(Place item) {
		cache = item;
		TextField2 dialog = TextField2.createFromString(cache.getSummary(), StringManager.getText(378), 
				8388624, this);
		showDialog(524, dialog);
	}


	public final boolean showGisViewer(int mode) {
		gisRequest = mode;
		// No form needed when the login is already known
		if (mode != 0 && (DataStore.gisUser.length > 0 && DataStore.gisPassword.length > 0 || DataStore.gisSkipLogin)) {
			return false;
		}
		screenId = 72;
		if (gisForm == null) {
			gisForm = new Form2("GIS viewer", 3, this);
			gisForm.addMaskedItemById(700);
			gisForm.addMaskedItemById(701);
		}
		gisForm.setItemTextWithRange(700, TextUtil.decodeUtf8(DataStore.gisUser), 0, 32);
		gisForm.setItemTextWithRange(701, TextUtil.decodeUtf8(DataStore.gisPassword), 0, 32);
		gisForm.setItemType(701, 4);
		gisForm.deleteOrClear();
		return true;
	}

	public final void showAccountForm(int mode) {
		accountMode = mode;
		if (mode != 0 && DataStore.accountPassword.length > 0) {
			loginWithAccount(true);
			return;
		}
		screenId = 71;
		if (accountForm == null) {
			accountForm = new Form2(698, 3, this);
			accountForm.addCountItemById(766);
			accountForm.addMaskedItemById(700);
			accountForm.addMaskedItemById(701);
			accountForm.addCheckbox(767, StringManager.getText(767));
		}
		accountForm.setItemTextWithRange(700, TextUtil.decodeUtf8(DataStore.accountUser), 0, 32);
		accountForm.setItemTextWithRange(701, TextUtil.decodeUtf8(DataStore.accountPassword), 0, 32);
		accountForm.setChecked(767, DataStore.rememberAccount);
		accountForm.setItemType(701, 4);
		accountForm.deleteOrClear();
	}

	private void showDialog(int dialogId, TextField2 dialog) {
		alertPanel = dialog;
		currentCommand = dialogId;
	}

	private void showOwnerForm(boolean reload) {
		screenId = 70;
		if (ownerInfoMenu == null || (lookupStatus == 2) != (ownerInfoMenu.getItemText(100) == null)) {
			int style = lookupStatus == 2 ? 2 : 3;
			ownerInfoMenu = new Form2("Owner information", style, this);
			if (lookupStatus == 2) {
				ownerInfoMenu.addMaskedItem(102, "Email address");
			} else {
				ownerInfoMenu.addMaskedItem(100, "Name");
				ownerInfoMenu.addMaskedItem(101, "Company");
				ownerInfoMenu.addMaskedItem(102, "Email address");
				ownerInfoMenu.addMaskedItem(103, "Phone");
				ownerInfoMenu.resetBlink();
				ownerInfoMenu.addTitledItem(11111, "Address:", StringManager.getText(13));
				ownerInfoMenu.addCheckbox(105, "");
			}
			ownerInfoMenu.setItemType(102, 3);
			ownerInfoMenu.setItemType(103, 2);
		}
		if (reload) {
			Place owner;
			Place address;
			if ((owner = DataStore.settings) != null) {
				ownerInfoMenu.setItemTextWithRange(100, owner.name, 0, 64);
				ownerInfoMenu.setItemTextWithRange(101, owner.address, 0, 64);
				ownerInfoMenu.setItemTextWithRange(102, owner.email, 0, 256);
				ownerInfoMenu.setItemTextWithRange(103, owner.phone, 0, 64);
				// The address copy keeps neither name nor phone
				Place copy = new Place(owner);
				copy.name = null;
				copy.phone = null;
				address = copy;
			} else {
				address = new Place();
			}
			DataStore.settings = address;
		}
		String addressText = DataStore.settings.getLocationText().length() > 0 ? DataStore.settings.getLocationText() : "not set";
		ownerInfoMenu.setItemText(105, addressText);
		ownerInfoMenu.deleteOrClear();
	}

	private void showDefaultCategory() {
		appState.poiCategory = 254;
		appState.menuNode = StringManager.getItemById(appState.poiCategory);
		openCategory();
	}

	private void showCategoryMenu() {
		screenId = 101;
		if (categoryMenu == null) {
			categoryMenu = ListMenu.createMenuById(286, this);
			categoryMenu.setTitle(StringManager.getText(286), true, 0);
			categoryMenu.setIconSet(game.GuiResources.getFrame2(), true);
			categoryMenu.setFlag(33554432, true);
		}
		fillCategoryList();
		categoryMenu.show();
	}

	private void openCategory() {
		if (appState.poiCategory != 255 && appState.poiCategory != 254) {
			showSubCategories(true);
			return;
		}
		showAccountForm(3);
	}

	private void showSubCategories(boolean rebuild) {
		screenId = 111;
		if (!rebuild) {
			reshowSubCategories();
			return;
		}
		if (subSearchMenu == null) {
			subSearchMenu = ListMenu.createMenuById(504, this);
			subSearchMenu.setTitle(StringManager.getText(504), true, 0);
			subSearchMenu.setIconSet(game.GuiResources.getFrame2(), true);
			subSearchMenu.setFlag(33554432, true);
		}
		MenuNode category = appState.menuNode;
		subSearchMenu.reset(true);
		if (appState.poiCategory != 255 && appState.poiCategory != 254) {
			subSearchMenu.setTitle(StringManager.getText(504), true, 0);
			subSearchMenu.addItem(StringManager.getText(505), 0);
		} else {
			subSearchMenu.setTitle(category.label, true, 0);
		}
		for (int i = 0; i < category.childCount; i++) {
			subSearchMenu.addItemWithIcon(category.children[i].label, category.children[i].id, category.children[i].slot);
		}
		if (appState.poiCategory == 255) {
			subSearchMenu.addItemWithIcon(StringManager.getText(224), 9999, -1).disabled = !DataStore.selectedOption;
		}
		subSearchMenu.selectByKey(appState.poiSubCategory);
		subSearchMenu.show();
	}

	private void browseCategories() {
		categoryBrowse = true;
		showCategoryMenu();
	}

	private void searchCategories() {
		categoryBrowse = false;
		showCategoryMenu();
	}

	private void showSearchOptions() {
		screenId = 102;
		if (searchOptionsMenu == null) {
			searchOptionsMenu = new ListMenu(287, this);
			searchOptionsMenu.setFlag(1, true);
			searchOptionsMenu.addMenuItem(new MenuItem(288));
			searchOptionsMenu.addMenuItem(new MenuItem(289));
			searchOptionsMenu.addMenuItem(new MenuItem(101));
			ListMenu radiusMenu = new ListMenu(594);
			radiusMenu.addMenuItem(new MenuItem(8010, 8010, "10", 268435458));
			radiusMenu.addMenuItem(new MenuItem(8020, 8020, "20", 268435458));
			radiusMenu.addMenuItem(new MenuItem(8030, 8030, "30", 268435458));
			radiusMenu.addMenuItem(new MenuItem(8040, 8040, "40", 268435458));
			radiusMenu.addMenuItem(new MenuItem(8050, 8050, "50", 268435458));
			radiusMenu.addMenuItem(new MenuItem(8060, 8060, "60", 268435458));
			searchOptionsMenu.addMenuItem(new MenuItem(radiusMenu));
		}
		searchOptionsMenu.setCheckedAndNotify(8000 + DataStore.maxResults, true);
		searchOptionsMenu.setItemEnabled(289, game.NAV.Navigator.getInstance().route != null);
		searchOptionsMenu.show();
	}

	private void startCategorySearch() {
		StringBuffer sb = new StringBuffer();
		screenId = 103;
		appState.searchMethod = appState.searchMode == 41 ? 2 : 1;
		if (returnState == 9) {
			sb.append("");
		} else {
			sb.append(StringManager.getText(508));
		}
		if (appState.poiCategory == 255) {
			sb.setLength(0);
		}
		sb.append("");
		sb.append(appState.describe(true));
		sb.append("");
		if (appState.nearPlace != null && TextField2.getMaxLines(1280) >= 10) {
			sb.append("\n\n");
			sb.append(StringManager.getText(506));
			sb.append("");
			sb.append(appState.nearPlace.getTitle());
			sb.append("");
		}
		showDialog(500, TextField2.createFromString(sb.toString(), StringManager.getText(507), 16778498, this));
		if (appState.poiSubCategory == 9999) {
			appState.fetchAllPoints();
			return;
		}
		if (resultMenu != null) {
			resultMenu.reset(true);
		}
		if (appState.isPoiCurrent()) {
			showResults(true);
			return;
		}
		appState.fetchPoints();
	}

	private void showResults(boolean refill) {
		screenId = 104;
		if (resultMenu == null) {
			resultMenu = ListMenu.createMenuById(291, this);
			resultMenu.setFlag(268435456, true);
			resultMenu.setExtraRows(2);
			resultMenu.setTitle(StringManager.getText(291), true, 0);
		}
		if (refill) {
			fillResultList();
		}
		String footer;
		if (appState.searchMethod == 2) {
			footer = StringManager.getText(389) + " (extra " + StringManager.getText(374) + ")";
		} else {
			footer = null;
		}
		resultMenu.setFooterText(footer);
		resultMenu.setTwoColumn(false);
		resultMenu.show();
	}

	private void openResult() {
		openSelectedResult();
	}

	private void showDetail() {
		sendAlertRequest(105, appState.detailPlace);
	}

	private void showShareMenu() {
		screenId = 55;
		ListMenu menu;
		if ((menu = commandButtons[activeField]) == null) {
			if (activeField == 0) {
				menu = new ListMenu("Tell my friend", this);
				menu.addMenuItem(new MenuItem(36, 0, "Email to friend", 0));
				menu.addMenuItem(new MenuItem(35, 0, "Email all friends", 0));
				menu.addMenuItem(new MenuItem(24, 0, 297, 0));
			} else {
				menu = new ListMenu(800, this);
				menu.addMenuItem(new MenuItem(24, 0, 297, 0));
				menu.addMenuItem(new MenuItem(25, 0, 512, 0));
				menu.addMenuItem(new MenuItem(36, 0, 819, 0));
			}
			menu.setFlag(1, true);
			menu.setFlag(2112, true);
			commandButtons[activeField] = menu;
		}
		menu.show();
	}

	private void onShareAction() {
		int index = 0;
		boolean email = false;
		boolean supported;
		switch (shareAction) {
		case 35:
			supported = DeviceInfo.emailEnabled;
			email = true;
			break;
		case 36:
			supported = DeviceInfo.emailEnabled;
			email = true;
			break;
		case 37:
			supported = DeviceInfo.inviteEnabled;
			break;
		default:
			supported = DeviceInfo.smsSupported;
			break;
		}
		bulkMode = email;
		if (!supported) {
			showDialog(557, TextField2.create(Navigator.featureUnavailableText(), this));
			return;
		}
		setExtraFlags(1);
	}

	private void showSmsForm(boolean rebuild) {
		screenId = 60;
		if (composeForm == null || rebuild) {
			composeForm = new Form2(817, 4, this);
			composeForm.addMaskedItemById(198);
			composeForm.setItemType(198, 2);
			composeForm.addMaskedItem(102, "Message:");
			composeForm.addTitledItem(11112, "", StringManager.getText(237));
			if (shareAction != 25) {
				composeForm.addTitledItem(11113, "", "Preview");
			}
		}
		if (rebuild) {
			String phone = DataStore.lastContact != null ? DataStore.lastContact.phone : "";
			if (activeField == 0) {
				phone = "";
			}
			composeForm.setItemTextWithRange(198, phone, 32, 64);
			composeForm.setItemTextWithRange(102, messageText, 32, 256);
		}
		composeForm.focusItem(198);
		composeForm.deleteOrClear();
	}

	private void confirmSend() {
		continueSend(true);
	}

	private void previewSms() {
		StringBuffer sb = new StringBuffer();
		readComposeFields();
		buildMessage();
		sb.append("");
		sb.append(composeAddress.phone);
		sb.append("\n");
		sb.append("");
		sb.append(DataStore.settings.phone);
		sb.append("\n");
		sb.append("\f\n");
		sb.append(messageBuffer.toString());
		TextField2.createFromString(sb.toString(), null, 1792, null);
	}

	private void showEmailForm(boolean rebuild) {
		screenId = 65;
		boolean toAll = shareAction == 35;
		if (emailForm == null || rebuild) {
			emailForm = new Form2("Email", 4, this);
			if (toAll) {
				emailForm.addCheckbox(0, "To: all");
			} else {
				emailForm.addMaskedItem(100, "");
				emailForm.setItemType(100, 3);
			}
			emailForm.addMaskedItem(101, "Subject:");
			emailForm.addMaskedItem(102, "Message:");
			emailForm.resetBlink();
			if (!toAll) {
				emailForm.addTitledItem(11114, "", StringManager.getText(237));
			}
			emailForm.addTitledItem(11115, "", "Preview");
		}
		if (rebuild) {
			if (!toAll) {
				String address = DataStore.lastContact != null ? DataStore.lastContact.email : "";
				if (activeField == 0) {
					address = "";
				}
				emailForm.setItemTextWithRange(100, address, 32, 256);
			}
			emailForm.setItemTextWithRange(101, messageSubject, 32, 256);
			emailForm.setItemTextWithRange(102, messageText, 32, 256);
		}
		emailForm.focusItem(toAll ? 101 : 100);
		emailForm.deleteOrClear();
	}

    // One menu per search type, built on first use.

    private void updateDisplayFully() {
        updateDisplay(true);
    }

    // Shows recipient, sender, subject and body of the message about to be sent.
    private void showMessagePreview() {
        StringBuffer buffer = new StringBuffer();
        readSendFields();
        buildMessage();
        buffer.append("");
        buffer.append(composeAddress.email);
        buffer.append("\n");
        buffer.append("");
        buffer.append(DataStore.settings.name);
        buffer.append("\n");
        buffer.append("");
        buffer.append(messageSubject);
        buffer.append("\n");
        buffer.append("\f\n");
        buffer.append(messageBuffer.toString());
        TextField2.createFromString(buffer.toString(), null, 1792, null);
    }

    private void askForContact() {
        showDialog(558, TextField2.createFromString("Do you want to select a contact from your addressbook?", "", 1025, this));
    }

    private void continueSend(boolean z) {
        if (z) {
            closeInput();
            return;
        }
        if (bulkMode) {
            showEmailForm(z);
            return;
        }
        showSmsForm(z);
    }

    private void saveNoteAndSend() {
        if (activeField == 0) {
            DataStore.savedNote = messageText;
        } else {
            DataStore.savedNoteAlt = messageText;
        }
        DataStore.saveSettings();
        // a shared place goes into the history; the recipient is no place
        if (activeField != 0) {
            DataStore.saveNewPlace(lastLine);
        }
        buildMessage();
        if (bulkMode) {
            // "Email all friends" sends one mail to each contact with an e-mail address
            sendMail(shareAction == 35);
            return;
        }
        if (shareAction == 24) {
            sendSmsPlain();
            return;
        }
        sendSms();
    }

    private void sendSms() {
        startRequest(new game.IO.SmsMessage(composeAddress.phone, messageBuffer.toString(), true, this), 1, false);
    }

    private void sendSmsPlain() {
        startRequest(new game.IO.SmsMessage(composeAddress.phone, messageBuffer.toString(), false, this), 1, false);
    }

    private void sendMail(boolean z) {
        game.IO.MailMessage mail = new game.IO.MailMessage(composeAddress, messageSubject, this);
        TextUtil.convertNewlines(messageBuffer);
        mail.setBody(messageBuffer.toString());
        if (attachmentFlag && lastLine != null) {
            mail.setPosition(lastLine.position.getLat(), lastLine.position.getLon());
        }
        if (activeField == 0) {
            mail.prepare();
        }
        startRequest(mail, 1, z);
    }

    private void resendMail() {
        if (activeField == 0 && bulkMode) {
            sendMail(true);
            return;
        }
    }

    // Message body is the optional note followed by the message text.
    private void buildMessage() {
        messageBuffer = new StringBuffer();
        if (messageText.length() > 0) {
            messageBuffer.append(messageText);
            messageBuffer.append("\n\n");
        }
        messageBuffer.append(baseMessage);
        if (messageSubject.length() == 0) {
            messageSubject = bodyText;
        }
    }

    private void showTypeMenu() {
        int type;
        int titleId;
        if ((titleId = textIdForType(type = appState.searchMode)) == 0) {
            return;
        }
        ListMenu menu;
        if ((menu = flagForms[type]) == null) {
            int limited = type == 15 ? 1 : 0;
            int alternate = type == 6 ? 1 : 0;
            (menu = new ListMenu(titleId, this)).setFlag(4194305, true);
            if (limited == 0) {
                menu.addMenuItem(new MenuItem(217));
                menu.addMenuItem(new MenuItem(233));
                menu.addMenuItem(new MenuItem(218));
            }
            menu.addMenuItem(new MenuItem(219));
            menu.addMenuItem(new MenuItem(222));
            if (DeviceInfo.pendingOverrideFlag && limited == 0) {
                menu.addMenuItem(new MenuItem(237));
            }
            if (limited == 0) {
                menu.addMenuItem(new MenuItem(239));
                menu.addMenuItem(new MenuItem(725, 128));
                menu.addMenuItem(new MenuItem(235));
                menu.addMenuItem(new MenuItem(240));
                menu.addMenuItem(new MenuItem(221));
                menu.addMenuItem(new MenuItem(245));
                menu.addMenuItem(new MenuItem(207));
            }
            menu.addMenuItem(new MenuItem(999, 0, "Flags", 128));
            if (limited == 0) {
                menu.addMenuItem(new MenuItem(415));
                if (alternate == 0) {
                    menu.addMenuItem(new MenuItem(234));
                }
                if (alternate != 0) {
                    menu.addMenuItem(new MenuItem(223));
                }
            }
            flagForms[type] = menu;
        }
        menu.setItemEnabled(223, !DataStore.compactMenu);
        menu.setItemEnabled(234, game.NAV.Navigator.getInstance().route != null);
        menu.setItemEnabled(240, type != 20);
        menu.setItemEnabled(239, type != 22);
        menu.setItemEnabled(725, type != 22);
        menu.setItemEnabled(219, DataStore.hasPlaces());
        menu.setItemEnabled(222, DataStore.openStoreChecked());
        menu.setItemEnabled(999, DataStore.hasRoutes());
        menu.setItemEnabled(245, StringManager.hasGroups());
        menu.setItemEnabled(207, DataStore.lastTarget != null);
        menu.setItemEnabled(415, DataStore.extrasEnabled);
        screenId = 300;
        menu.show();
    }

    private void showCountryList() {
        screenId = 1;
        if (countryList == null) {
            countryList = ListMenu.createMenuById(80, this);
            countryList.setTitle(StringManager.getText(80), true, 0);
            countryList.setIconSet(game.GuiResources.getFrame3(), true);
            countryList.setFlag(33554432, true);
            FeedbackInfo[] countries = StringManager.getEntries();
            countryList.addItem(StringManager.getText(73), 0);
            for (int i = 0; i < countries.length; i++) {
                countryList.addItemWithIcon(countries[i].text, countries[i].count, countries[i].kind);
            }
        }
        if (DataStore.singleCountry) {
            DataStore.countryIndex = 0;
        }
        countryList.selectIndex(DataStore.countryIndex);
        if (editedPlace != null) {
            countryList.selectByLabel(editedPlace.country);
        }
        countryList.show();
    }

    private void showRegionList() {
        screenId = 11;
        if (regionList == null) {
            regionList = ListMenu.createMenuById(71, this);
            regionList.setTitle(StringManager.getText(71), true, 0);
        }
        regionList.reset(true);
        FeedbackInfo country = StringManager.getEntry(appState.countryCode);
        regionList.addItem(StringManager.getText(72), 0);
        for (int i = 0; country != null && i < country.tags.length; i++) {
            regionList.addItemWithIcon(country.tags[i], country.ranks[i], country.sizes[i]);
        }
        regionList.selectIndex(appState.regionCode);
        if (editedPlace != null) {
            regionList.selectByLabel(editedPlace.region);
        }
        regionList.show();
    }

    private void showCityInput() {
        StringBuffer buffer = new StringBuffer();
        screenId = 2;
        if (cityInput == null) {
            cityInput = ListMenu.createMenuById(81, this);
            cityInput.setTitle(StringManager.getText(82), false, 0);
        }
        cityChanged = false;
        if (editedPlace != null) {
            cityInput.setFilterText(editedPlace.city);
        }
        if (appState.countryCode != 0) {
            buffer.append(StringManager.getEntryName(appState.countryCode, false));
        }
        if (appState.regionCode != 0) {
            buffer.append(new StringBuffer().append(", ").append(StringManager.getPhrase(appState.countryCode, appState.regionCode, false)).toString());
        }
        cityInput.setTrailerText(buffer.toString());
        filterContactList();
        refreshFieldState2();
        cityInput.show();
    }

    private void showCityList() {
        String selectedLabel = null;
        StringBuffer buffer = new StringBuffer();
        screenId = 12;
        if (cityList == null) {
            cityList = ListMenu.createMenuById(87, this);
            cityList.setFlag(1572864, true);
            cityList.setExtraRows(1);
        }
        cityList.reset(true);
        for (int i = 0; i < appState.placeNames.length; i++) {
            // Only the first entry of each group of equal names is listed.
            if (appState.placeGroups[i] == -1 || appState.placeGroups[i] == i) {
                buffer.setLength(0);
                if (appState.countryCode == 0 || appState.countryCode != appState.cityCountries[i]) {
                    buffer.append(new StringBuffer().append("[").append(StringManager.getEntryName(appState.cityCountries[i], true)).append("] ")
                            .toString());
                }
                buffer.append(appState.placeNames[i]);
                MenuItem item;
                (item = cityList.addItem(buffer.toString(), i)).detail = appState.municipalityNames[i];
                if (selectedLabel == null && appState.placeName != null && appState.placeNames[i].equals(appState.placeName) && appState.cityCountries[i] == appState.countryCode) {
                    selectedLabel = buffer.toString();
                }
            }
        }
        if (selectedLabel != null) {
            cityList.selectByLabel(selectedLabel);
        }
        if (appState.placeListBit2) {
            showDialog(603, TextField2.createFromString(StringManager.getText(492), StringManager.getText(87), 517, this));
            return;
        }
        if (appState.placeListBit1) {
            showDialog(602, TextField2.createFromString(StringManager.getText(486), StringManager.getText(87), 517, this));
            return;
        }
        cityList.show();
    }

    private void showDistrictList() {
        screenId = 22;
        if (districtList == null) {
            districtList = ListMenu.createMenuById(87, this);
            districtList.setFlag(1572864, true);
            districtList.setExtraRows(1);
        }
        districtList.reset(true);
        for (int index = appState.municipalityIndex; index < appState.placeNames.length && appState.placeGroups[index] == appState.municipalityIndex; index++) {
            MenuItem item;
            (item = districtList.addItem(appState.placeName, index)).detail = appState.areaNames[index];
        }
        districtList.selectByLabel(appState.areaName);
        districtList.show();
    }

    private void showHouseInput() {
        StringBuffer buffer = new StringBuffer();
        screenId = 3;
        if (houseInput == null) {
            houseInput = ListMenu.createMenuById(88, this);
            houseInput.setTitle(StringManager.getText(89), false, 1);
        }
        if (editedPlace != null) {
            houseInput.setFilterText(editedPlace.sortKey);
            // a town picked from the list skips the street step: the place's street is the query
            if (appState.selectedStreet == null) {
                appState.selectStreet(editedPlace.street, -1);
            }
        }
        buffer.append(new StringBuffer().append(appState.placeName).append(", ").toString());
        buffer.append(StringManager.getEntryName(appState.countryCode, true));
        if (appState.regionCode != 0) {
            buffer.append(new StringBuffer().append(", ").append(StringManager.getPhrase(appState.countryCode, appState.regionCode, false)).toString());
        }
        if (appState.areaName.length() > 0) {
            buffer.append(new StringBuffer().append(", ").append(appState.areaName).toString());
        }
        if (appState.selectedStreet != null) {
            if (appState.houseText != null) {
                buffer.append(new StringBuffer().append(", ").append(appState.selectedStreet).toString());
            } else {
                buffer.append(new StringBuffer().append(" [").append(appState.selectedStreet).append("]").toString());
            }
        }
        houseInput.setTrailerText(buffer.toString());
        filterRouteNames();
        refreshFieldState3();
        houseInput.show();
    }

    private void showStreetInput() {
        StringBuffer buffer = new StringBuffer();
        screenId = 4;
        if (streetInput == null) {
            streetInput = ListMenu.createMenuById(90, this);
            streetInput.setTitle(StringManager.getText(91), false, 0);
        }
        streetChanged = false;
        if (editedPlace != null) {
            streetInput.setFilterText(editedPlace.street);
        }
        buffer.append(new StringBuffer().append(appState.placeName).append(", ").toString());
        buffer.append(StringManager.getEntryName(appState.countryCode, true));
        if (appState.regionCode != 0) {
            buffer.append(new StringBuffer().append(", ").append(StringManager.getPhrase(appState.countryCode, appState.regionCode, false)).toString());
        }
        if (appState.areaName.length() > 0) {
            buffer.append(new StringBuffer().append(", ").append(appState.areaName).toString());
        }
        if (appState.selectedStreet == null && TextUtil.isNotEmpty(appState.streetsQuery)) {
            buffer.append(new StringBuffer().append(" [").append(appState.streetsQuery).append("]").toString());
        }
        streetInput.setTrailerText(buffer.toString());
        saveState();
        refreshFieldState4();
        streetInput.show();
    }

    private void showStreetList() {
        StringBuffer buffer = new StringBuffer();
        screenId = 14;
        if (streetList == null) {
            streetList = ListMenu.createMenuById(96, this);
            streetList.setFlag(1572864, true);
            streetList.setExtraRows(1);
        }
        streetList.reset(true);
        for (int i = 0; i < appState.streetNames.length; i++) {
            if (appState.streetGroups[i] == -1 || appState.streetGroups[i] == i) {
                buffer.setLength(0);
                buffer.append(appState.streetNames[i]);
                MenuItem item;
                (item = streetList.addItem(buffer.toString(), i)).detail = appState.streetInfos[i];
            }
        }
        streetList.selectByLabel(appState.selectedStreet);
        if (appState.streetListBit2) {
            showDialog(603, TextField2.createFromString(StringManager.getText(490), StringManager.getText(96), 517, this));
            return;
        }
        if (appState.streetListBit1) {
            showDialog(602, TextField2.createFromString(StringManager.getText(491), StringManager.getText(96), 517, this));
            return;
        }
        streetList.show();
    }

    private void showStreetDistrictList() {
        screenId = 24;
        if (streetDistrictList == null) {
            streetDistrictList = ListMenu.createMenuById(100, this);
            streetDistrictList.setFlag(1572864, true);
            streetDistrictList.setExtraRows(1);
        }
        streetDistrictList.reset(true);
        for (int index = appState.streetIndex; index < appState.streetNames.length && appState.streetGroups[index] == appState.streetIndex; index++) {
            MenuItem item;
            (item = streetDistrictList.addItem(appState.selectedStreet, index)).detail = appState.streetAreas[index];
        }
        streetDistrictList.selectByLabel(appState.selectedStreetArea);
        streetDistrictList.show();
    }

    private void showNearbyList() {
        screenId = 34;
        if (nearbyList == null) {
            nearbyList = ListMenu.createMenuById(189, this);
        }
        nearbyList.reset(true);
        int limit = appState.pointNames.length > 10 ? 10 : appState.pointNames.length;
        for (int i = 0; i < limit; i++) {
            if (appState.distanceData.length > 0) {
                // Distance rounded to whole thousands, shown with two digits.
                int rounded = (appState.distances[i] + 500) / 1000;
                String label = new StringBuffer().append(rounded < 10 ? "0" : "").append(rounded).append(" ").append(appState.pointNames[i])
                        .toString();
                nearbyList.addItem(label, i);
            } else {
                nearbyList.addItem(appState.pointNames[i], i);
            }
        }
        nearbyList.selectByLabel(appState.placeName);
        showDialog(600, TextField2.createFromString(new StringBuffer().append("").append(appState.placesQuery).append(", ").append(appState.streetsQuery)
                .append("").append(StringManager.getText(493)).toString(), StringManager.getText(189), 517, this));
    }

    private void beginAddressSearch() {
        if (appState.isAddressCurrent() && appState.searchMode != 1) {
            display(resolveLinkText());
            return;
        }
        showDialog(500, TextField2.createFromString(StringManager.getText(102), StringManager.getText(101), 16778498, this));
        appState.fetchDetails();
    }

    private void showHouseList() {
        screenId = 25;
        if (houseList == null) {
            houseList = ListMenu.createMenuById(497, this);
        }
        houseList.reset(true);
        appState.numberNames[0] = StringManager.getText(499);
        houseList.addItems(appState.numberNames);
        houseList.selectByLabel(appState.houseText);
        if (TextUtil.isNotEmpty(appState.streetsQuery)) {
            showDialog(600, TextField2.createFromString(new StringBuffer().append("").append(appState.placesQuery).append(", ").append(appState.streetsQuery)
                    .append("").append(StringManager.getText(498)).toString(), StringManager.getText(497), 517, this));
            return;
        }
        houseList.show();
    }

    private void showResultList() {
        screenId = 35;
        if (resultList == null) {
            resultList = ListMenu.createMenuById(500, this);
        }
        resultList.reset(true);
        for (int i = 0; i < appState.addressParts.length; i++) {
            int rounded = (appState.addressParts[i].distance + 500) / 1000;
            String name = appState.addressParts[i].kind == 1 ? appState.addressParts[i].city : appState.addressParts[i].label;
            String label = new StringBuffer().append(rounded < 10 ? "0" : "").append(rounded).append(" ").append(name).toString();
            resultList.addItem(label, i);
        }
        showDialog(600, TextField2.createFromString(new StringBuffer().append("").append(appState.placesQuery).append(", ").append(appState.streetsQuery)
                .append("").append(StringManager.getText(501)).toString(), StringManager.getText(500), 517, this));
    }

    private void showHouseRanges() {
        screenId = 45;
        if (houseRanges == null) {
            houseRanges = ListMenu.createMenuById(88, this);
            houseRanges.setTitle(StringManager.getText(89), false, 1);
            houseRanges.setFlag(1073741824, true);
        }
        StringBuffer buffer = new StringBuffer();
        int firstStart = appState.firstCode;
        int firstEnd = appState.firstLevel;
        int secondStart = appState.secondCode;
        int secondEnd = appState.secondLevel;
        int thirdStart = appState.thirdCode;
        int thirdEnd = appState.thirdLevel;
        if (firstStart > 0) {
            buffer.append(new StringBuffer().append(firstStart).append("-").append(firstEnd).toString());
        }
        if (secondStart > 0) {
            if (buffer.length() > 0) {
                buffer.append(" +++ ");
            }
            buffer.append(new StringBuffer().append(secondStart).append("-").append(secondEnd).toString());
        }
        if (thirdStart > 0) {
            if (buffer.length() > 0) {
                buffer.append(" +++ ");
            }
            buffer.append(new StringBuffer().append(thirdStart).append("-").append(thirdEnd).toString());
        }
        buffer.insert(0, new StringBuffer().append(StringManager.getText(502)).append("\n").toString());
        houseRanges.setTrailerText(buffer.toString());
        houseRanges.setFilterText(appState.houseText);
        houseRanges.show();
    }

    private void confirmFileSend() {
        showDialog(543, TextField2.createFromString(new StringBuffer().append(StringManager.getText(98)).append(" (").append(fileBytes.length).append(" byte)")
                .toString(), StringManager.getText(97), 1050114, this));
    }

    private void showInfo() {
        screenId = 191;
        if (infoMenu == null) {
            infoMenu = ListMenu.createMenuById(513, this);
            infoMenu.setTitle(StringManager.getText(513), false, 0);
            infoMenu.setFlag(1073807360, true);
        }
        infoMenu.show();
    }

    private void showPlaceDetails() {
        StringBuffer buffer = new StringBuffer();
        Place selected = addressArray[lineIndex];
        buffer.append(selected.getTitle());
        if (TextUtil.isNotEmpty(selected.extra)) {
            buffer.append(new StringBuffer().append("").append(selected.extra).append("").toString());
        }
        String[] lines;
        if ((lines = selected.infoLines) != null) {
            // The first four lines are already part of the title.
            for (int i = 4; i < lines.length; i++) {
                if (lines[i].length() > 0) {
                    buffer.append(new StringBuffer().append("\n").append(lines[i]).toString());
                }
            }
        }
        TextField2.createFromString(buffer.toString(), StringManager.getText(64), 7, null);
    }

    private void showPlaceOptions(Place target) {
        sendAlertRequest(84, target);
    }

    private void showLayerMenu() {
        screenId = 203;
        if (presetPlaceMenu == null) {
            presetPlaceMenu = new ListMenu(245, this);
            presetPlaceMenu.startMultiTap();
            presetPlaceMenu.setFlag(4194369, true);
            presetPlaceMenu.setExtraRows(2);
            fillPresetList();
        }
        presetPlaceMenu.setFilterText("");
        presetPlaceMenu.show();
    }

    private void writeBytesToFile() {
        sendRequest = new Connection(fileTitle, fileName2, true, this);
        sendRequest.setPostData(fileBytes, 0, fileBytes.length);
        sendRequest.start();
    }

    private void onTimer() {
        switch (screenId) {
            case 104:
                updateLookup();
                break;
            default:
                break;
        }
    }

    private void restartSearch() {
        screenId = 253;
        appState.startSearch("", true);
    }

    // Offers the last used address unless the current search type makes it pointless.
    private void startNewSearch() {
        editedPlace = null;
        if (DataStore.lastPlace == null) {
            resetSearch();
            return;
        }
        if (appState.searchMode == 19 && lineFilter.compareWith(DataStore.lastPlace) == 0 || appState.searchMode == 18 || appState.searchMode >= 8 && appState.searchMode <= 14 || !DataStore.askForLastAddress || DataStore.singleCountry) {
            resetSearch();
            return;
        }
        showDialog(523, TextField2.createFromString(new StringBuffer().append(StringManager.getText(483)).append("\n").append(DataStore.lastPlace.getTitle()).toString(), "",
                1, this));
    }

    private void resetSearch() {
        if (!DataStore.keepSearch) {
            appState.resetAll();
        }
        if (countryList != null) {
            countryList.setFilterText("");
        }
        if (regionList != null) {
            regionList.setFilterText("");
        }
        if (cityInput != null) {
            cityInput.setFilterText("");
        }
        if (cityList != null) {
            cityList.setFilterText("");
        }
        if (districtList != null) {
            districtList.setFilterText("");
        }
        if (houseInput != null) {
            houseInput.setFilterText("");
        }
        if (streetInput != null) {
            streetInput.setFilterText("");
        }
        if (streetList != null) {
            streetList.setFilterText("");
        }
        if (streetDistrictList != null) {
            streetDistrictList.setFilterText("");
        }
        if (nearbyList != null) {
            nearbyList.setFilterText("");
        }
        if (houseList != null) {
            houseList.setFilterText("");
        }
        if (resultList != null) {
            resultList.setFilterText("");
        }
        if (houseRanges != null) {
            houseRanges.setFilterText("");
        }
        showCountryList();
    }

    private void editPlace(Place editedPlace) {
        this.editedPlace = editedPlace;
        resetSearch();
    }

    public final void showCableFeedback() {
        prepareFeedback();
        showFeedbackMenu();
    }

    private void showFeedbackMenu() {
        screenId = 400;
        if (feedbackMenu == null) {
            ListMenu menu;
            feedbackMenu = menu = new ListMenu("Kabel feedback", this);
            menu.setFlag(5, true);
            menu.addMenuItem(new MenuItem(19000, 0, "Graafschade", 0));
            menu.resetBlink();
            menu.addMenuItem(new MenuItem(19010, 0, "Foute horizontale ligging", 0));
            menu.addMenuItem(new MenuItem(19011, 0, "Foute diepte ligging", 0));
            menu.addMenuItem(new MenuItem(19012, 0, "Niet getekende leiding (weesleiding)", 0));
            menu.addMenuItem(new MenuItem(19013, 0, "Leiding niet gevonden", 0));
            menu.addMenuItem(new MenuItem(19014, 0, "Nethinder (art. 3)", 0));
            menu.addMenuItem(new MenuItem(19015, 0, "Schade gezien", 0));
            menu.addMenuItem(new MenuItem(19016, 0, "Verkeerd perceel", 0));
            menu.resetBlink();
            ListMenu lateMenu;
            (lateMenu = new ListMenu("")).addMenuItem(new MenuItem(19020, 0, "Overschrijding 3 dagen grens", 0));
            lateMenu.addMenuItem(new MenuItem(19021, 0, "Te laat op project", 0));
            menu.addMenuItem(new MenuItem(lateMenu));
            menu.addMenuItem(new MenuItem(19022, 0, "", 0));
            menu.resetBlink();
            menu.addMenuItem(new MenuItem(19030, 0, "Cable search", 0));
        }
        feedbackMenu.show();
    }

    private void checkCables(boolean z) {
        if (draft.kind == 3) {
            showCableTypes(z);
            return;
        }
        game.KRT.MapCanvas.getInstance().refresh();
        game.KRT.MapCanvas layer;
        int hits;
        if ((hits = (layer = game.KRT.MapCanvas.getInstance()).hitCount) == 0) {
            showDialog(564, TextField2.create("Geen enkele leiding gevonden in de buurt van het aangewezen punt.", this));
            return;
        }
        if (hits == 1) {
            if (z) {
                showFeedbackMenu();
                return;
            }
            int size = layer.getLayerCount();
            Region[] cables = layer.getLayers();
            int i;
            for (i = 0; i < size && !cables[i].flagged; i++) {}
            applyKrtItem(cables[i]);
            return;
        }
        showCableList();
    }

    private void startFeedback(int type) {
        if (type == 8) {
            showDialog(564, TextField2.create("Nog niet geimplementeerd...", this));
            return;
        }
        draft = new DamageReport();
        draft.kind = type;
        draft.parent = game.KRT.MapCanvas.getInstance().getReport();
        draft.origin = Navigator.getTripScreen().getPosition();
        if ((draft.target = game.KRT.MapCanvas.getInstance().hitPoint) == null) {
            askForPoint();
            return;
        }
        checkCables(false);
    }

    private void showCableList() {
        screenId = 401;
        if (cableMenu == null) {
            cableMenu = new ListMenu(839, this);
            cableMenu.setFlag(69, true);
        }
        cableMenu.reset(true);
        cableMenu.setItemRenderer(Navigator.getTripScreen(), DeviceInfo.largeScreenFlag ? 64 : 32);
        game.KRT.MapCanvas layer;
        int size = (layer = game.KRT.MapCanvas.getInstance()).getLayerCount();
        Region[] cables = layer.getLayers();
        int index = 0;
        for (int i = 0; i < size; i++) {
            Region cable;
            if ((cable = cables[i]).flagged) {
                // Hit cables get consecutive item ids from 6100.
                int id = 6100 + index++;
                MenuItem item;
                (item = cableMenu.addMenuItem(new MenuItem(id, cable.getFullLabel(), 4194304))).icon = cable.image;
                item.data = cable;
            }
        }
        cableMenu.show();
    }

    private void showCableTypes(boolean keepSelection) {
        screenId = 411;
        if (cableTypeForm == null) {
            cableTypeForm = new Form2("Leidingtype", 3, this);
            cableTypeForm.addCheckbox(19100, "Buisleiding");
            cableTypeForm.addCheckbox(19101, "Kabel");
            cableTypeForm.addCheckbox(19102, "Mantelbuis");
            cableTypeForm.addCheckbox(19103, "Riool");
        }
        if (!keepSelection) {
            for (int i = 19100; i < 19110; i++) {
                cableTypeForm.setChecked(i, false);
            }
            cableTypeForm.setChecked(19100, true);
        }
        cableTypeForm.deleteOrClear();
    }

    private void showLocationForm(boolean keepValues) {
        if (draft.isHorizontalFault()) {
            showDirectionForm(keepValues);
            return;
        }
        showOffsetForm(keepValues);
    }

    private void showDirectionForm(boolean keepValues) {
        screenId = 402;
        if (directionForm == null) {
            directionForm = new Form2("Liggingsgegevens", 3, this);
            directionForm.addSecretItem(2000, "Afwijking (cm) :");
            directionForm.resetBlink();
            directionForm.addCountItem(-1, "Richting van afwijking:");
            directionForm.addRadioItem(1000, "Links");
            directionForm.addRadioItem(1001, "Rechts");
            directionForm.addRadioItem(1002, "Onder");
            directionForm.addRadioItem(1003, "Boven");
        }
        if (!keepValues) {
            directionForm.setNumberRange(2000, 0, 0, 100000, 1);
            directionForm.clearItem(2000);
            directionForm.selectRadio(1000);
            directionForm.focusItem(2000);
        }
        directionForm.deleteOrClear();
    }

    private void showOffsetForm(boolean keepValues) {
        screenId = 412;
        if (offsetForm == null) {
            offsetForm = new Form2("Liggingsgegevens", 3, this);
            offsetForm.addSecretItem(2000, "Afwijking (cm) :");
        }
        if (!keepValues) {
            offsetForm.setNumberRange(2000, 0, 0, 100000, 1);
            offsetForm.clearItem(2000);
            offsetForm.focusItem(2000);
        }
        offsetForm.deleteOrClear();
    }

    private void showReportOnMap() {
        Navigator.showAddressScreen(new Place(draft.origin), 0, false, 5, -1);
    }

    private void confirmReport() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Zijn de gegevens correct?\n\n");
        buffer.append("Type: ");
        buffer.append(draft.getKindDescription());
        buffer.append("\n");
        if (draft.isHorizontalFault() || draft.isDepthFault()) {
            buffer.append("Liggingsgegevens: ");
            draft.appendDescription(buffer);
            buffer.append("\n");
        }
        if (draft.note != null) {
            buffer.append("Leidinggegevens: ");
            buffer.append(draft.note);
            buffer.append("\n");
        }
        showDialog(565, TextField2.createFromString(buffer.toString(), "", 1, this));
    }

    private void sendReport() {
        // a feedback belongs to the report shown on the map (its key and path go with it)
        if (draft.parent == null) {
            showDialog(564, TextField2.create("Versturen is niet mogelijk zonder melding op de kaart.", this));
            return;
        }
        if (draft.parent.loaded) {
            showDialog(564, TextField2.create("Versturen is niet mogelijk voor de demo.", this));
            return;
        }
        if (currentCommand != 566) {
            showDialog(566, TextField2.createFromString("Bezig met versturen van de feedback", "", 16778498, this));
        }
        feedbackSender.saveFeedback(draft);
    }

    private void onReportSent() {
        feedbackSender.resetPoll();
        showDialog(DataStore.returnToMap ? 567 : 568,
                TextField2.createFromString("De melding is op de Atlas LineWatch server verwerkt en wordt als bewijsstuk 5 jaar bewaard.",
                "", 0, this));
    }

    private void showSettingsForm() {
        screenId = 80;
        if (settingsForm == null) {
            settingsForm = new Form2(340, 2, this);
            settingsForm.addCheckbox(7000, new StringBuffer().append(StringManager.getText(384)).append(":").toString());
            settingsForm.addCheckbox(7010, new StringBuffer().append(StringManager.getText(385)).append(":").toString());
            String[] firstChoices = {StringManager.getText(343), StringManager.getText(344)};
            String[] secondChoices = {StringManager.getText(345), StringManager.getText(346)};
            settingsForm.setOptions(7004, firstChoices, firstChoices[0]);
            settingsForm.setOptions(7014, secondChoices, secondChoices[0]);
        }
        settingsForm.deleteOrClear();
    }

    public final void restart() {
        rememberState();
        Navigator.showMainMenu();
    }

    public final void startMode(int mode) {
        AddressSearch appState = this.appState;
        nextAction = -1;
        appState.searchMode = -1;
        rememberState();
        checkMeasurementType(mode, false);
    }

    private void openSelectedFavorite() {
        Place place = selectedFavorite();
        if (place == null) {
            return;
        }
        prepareAddress(place);
    }

    private void openSelectedHistoryPlace() {
        Place place = selectedHistoryPlace();
        if (place == null) {
            return;
        }
        prepareAddress(place);
    }

    private void openStoredPlace(int id) {
        Place place = DataStore.getPlace(id);
        if (place == null) {
            checkMeasurementType(id, true);
            return;
        }
        prepareAddress(place);
    }

    private void locate() {
        screenId = 91;
        fixRequired = appState.searchMode == 8 || appState.searchMode == 9 || appState.searchMode == 10 || appState.searchMode == 22 || appState.searchMode == 41
                || appState.searchMode == 27 || appState.searchMode == 34 || appState.searchMode == 30 || appState.searchMode == 31
                || appState.searchMode == 32 && DataStore.extendedModes;
        allowGpsPosition = appState.searchMode != 27 && appState.searchMode != 34;
        allowNavPosition = appState.searchMode != 27 && appState.searchMode != 34 && appState.searchMode != 30 && appState.searchMode != 31
                && appState.searchMode != 32;
        GpsManager.getInstance().ensureConnected();
        gpsInfo = presetFix != null ? presetFix : GpsManager.getInstance().getValidFix();
        currentPlace = null;
        currentLocation = null;
        if (gpsInfo != null) {
            currentLocation = gpsInfo.position;
            usePositionFix();
            return;
        }
        useGpsPosition();
    }

    // Falls back to the navigator's location when no GPS position may be used.
    private void useNavigationPosition() {
        Place location = game.NAV.Navigator.getInstance().currentLocation;
        if (location != null && allowNavPosition) {
            currentPlace = new Place(location);
            currentLocation = location.position;
            currentPlace.isCurrentPosition = true;
            showDialog(521, TextField2.createFromString(new StringBuffer().append(StringManager.getText(733)).append(" ").append(location.getSummary()).toString(), "", 1,
                    this));
            return;
        }
        waitForPosition();
    }

    private void useGpsPosition() {
        GpsManager.getInstance();
        currentLocation = GpsManager.getLastPosition();
        if (currentLocation != null && allowGpsPosition) {
            positionSource = 1;
            requestAddress(currentLocation);
            return;
        }
        useNavigationPosition();
    }

    private void openSelectedPreset() {
        Place place = selectedPreset();
        if (place == null) {
            return;
        }
        if (place.hasOnlineDetails()) {
            loadDetails(place, 33);
            return;
        }
        prepareAddress(place);
    }

    private void requestAddress(GeoPoint point) {
        showDialog(522, TextField2.createFromString(StringManager.getText(375), StringManager.getText(376), 16778498, this));
        appState.fetchPosition(point.getLon(), point.getLat(), 90);
    }

    public final void openPlace(Place place, int mode) {
        appState.searchMode = mode;
        nextAction = 18;
        rememberState();
        prepareAddress(place);
    }

    private void startSearch() {
        switch (appState.searchMode) {
            case 6:
            case 7:
            case 27:
                if (!DataStore.requireOrShow(null)) {
                    return;
                }
                break;
            default:
                break;
        }
        if (hasPendingScreen()) {
            waitForPosition();
            return;
        }
        switch (appState.searchMode) {
            case 11:
            case 12:
            case 13:
            case 14:
            case 19:
            case 20:
            case 22:
            case 33:
            case 42:
            case 43:
                break;
            default:
                rememberState();
                break;
        }
        if (appState.searchMode == 2 && tryResume(1)) {
            return;
        }
        if (nextAction != 0) {
            runAction(nextAction);
            return;
        }
        showTypeMenu();
    }

    public final void start(int nextAction, GpsStatus presetFix, int mode) {
        appState.searchMode = mode;
        this.nextAction = nextAction;
        this.presetFix = presetFix;
        startSearch();
    }

    public final void start(int nextAction, int mode) {
        start(nextAction, null, mode);
    }

    // 255 selects all categories.
    private void selectAllCategories() {
        resetResults();
        if (appState.poiCategory != 255) {
            appState.categoryPage = 0;
        }
        appState.poiCategory = 255;
        appState.categoryName = StringManager.getItemName(appState.poiCategory);
        searchCategories();
    }

    private void selectCategory(Place center, int categoryId, int categoryPage) {
        resetResults();
        appState.anchor = new Place(center);
        appState.poiCategory = categoryId;
        appState.poiSubCategory = 0;
        appState.categoryPage = categoryPage;
        appState.categoryName = StringManager.getItemName(appState.poiCategory);
        appState.menuNode = StringManager.getItemById(categoryId);
        startCategorySearch();
    }

    private void setCenter(Place center) {
        resetResults();
        appState.anchor = new Place(center);
        searchAround();
    }

    private void searchAroundCenter() {
        resetResults();
        if (appState.resultCount == 0) {
            showDialog(536, TextField2.createFromString(StringManager.getText(593), "", 1, this));
            return;
        }
        searchAround();
    }

    private void startExport(int phase2) {
        screenId = 215;
        this.phase2 = phase2;
        entryCount = DataStore.countPlaces();
        processedCount = 0;
        exportFailed = 0;
        syncSource = DataStore.newPlaceCursor();
        syncAddresses();
    }

    private void loadDetails(Place place, int mode) {
        this.selectedPlace = place;
        if (place.code.length() == 0) {
            showDialog(552, TextField2.createFromString(StringManager.getText(844), StringManager.getText(237), 263, this));
            return;
        }
        if (place.code.length() == 0) {
            showNoDetails();
            return;
        }
        showDialog(500, TextField2.createFromString(StringManager.getText(102), StringManager.getText(101), 16778498, this));
        appState.fetchForPlace(place, mode);
    }

    private void startReport(Place reportPlace, int reportType, int reportKind) {
        this.reportType = reportType;
        this.reportPlace = reportPlace;
        this.reportKind = reportKind;
        reportReturnAction = nextAction;
        if (reportKind != 0 && reportKind != 38) {
            editReport();
            return;
        }
        chooseReportKind();
    }

    public final void tellAFriend() {
        rememberState();
        if (!TextUtil.isNotEmpty(DataStore.supportUrl)) {
            DataStore.supportUrl = "Free mobile phone navigation with RoadAtlas.\nDownload now:\nhttp://roadatlas.example.\n\nSent by:";
        }
        if (!TextUtil.isNotEmpty(DataStore.supportName)) {
            DataStore.supportName = "Free navigation with RoadAtlas";
        }
        // A message fetched within the last hour is reused.
        if (DataStore.tellAFriendTime != 0 && TextUtil.currentTimeMillis() - DataStore.tellAFriendTime < 3600000) {
            showShareMenu();
            return;
        }
        showDialog(560, TextField2.createFromString("Getting tell-a-friend message", null, 17827074, this));
        tellAFriendRequest = new Connection("http://roadatlas.example/taf/gettaf.php", null, false, this);
        tellAFriendRequest.start();
    }

    public final void showAbout() {
        rememberState();
        showSection(2);
    }

    private void exportAll() {
        startExport(1);
    }

    private void startSending(int count) {
        if (count <= 0) {
            TextField2.createFromString("Nothing to send.", StringManager.getText(729), 768, null);
            return;
        }
        pageSize = DataStore.countPlaces();
        pageOffset = 0;
        locationSource = DataStore.newPlaceCursor();
        nextPendingAddress();
    }

    private void showPending() {
        showPendingList();
    }

    public final void openRouteOptions() {
        if (game.NAV.Navigator.getInstance().isRouting()) {
            showDialog(519, TextField2.createFromString(StringManager.getText(521), StringManager.getText(212), 8389633, this));
            return;
        }
        Navigator.showRouteOptions(0, 18);
    }

    public final void checkVersion() {
        showDialog(537, TextField2.createFromString(StringManager.getText(596), StringManager.getText(595), 16778498, this));
        versionRequest = new Connection("/j2me/J2MEVersion.asp", "check=1", true, this);
        versionRequest.start();
    }

    private void chooseRouteStart() {
        screenId = 81;
        savedAction = nextAction;
        savedMode = appState.searchMode;
        game.NAV.Navigator navigator = game.NAV.Navigator.getInstance();
        if (navigator.currentLocation != null) {
            showDialog(512, TextField2.createFromString(new StringBuffer().append(StringManager.getText(519)).append("\n").append(navigator.currentLocation.getSummary()).toString(),
                    StringManager.getText(518), 1025, this));
            return;
        }
        askRouteStart();
    }

    private void routeTo(Place place) {
        nextAction = savedAction;
        appState.searchMode = savedMode;
        Navigator.showAddressRoute(place, savedMode != 26 && savedMode != 39 ? textIdForType(savedMode) : 292);
    }

    private void askRouteStart() {
        showDialog(513, TextField2.createFromString(StringManager.getText(520), StringManager.getText(518), 774, this));
    }

    private void openSelectedFlag() {
        Place place = selectedFlag();
        if (place == null) {
            return;
        }
        prepareAddress(place);
    }

    private void toggleSortOrder() {
        DataStore.sortAlphabetical = !DataStore.sortAlphabetical;
        DataStore.saveSettings();
        fillFavoritesList();
    }

    private void fillStoredList() {
        if (storedList == null) {
            return;
        }
        DataStore places = DataStore.placeCursor(0);
        int selected = storedList.getSelectedValue();
        storedList.reset(true);
        Place place;
        while ((place = places.nextPlace()) != null) {
            String label = place.getTitle();
            MenuItem item = storedList.addMenuItem(new MenuItem(9300, label, null, place.id));
            item.detail = place.getLocationText();
            if (TextUtil.isNotEmpty(place.note)) {
                item.typeFlags |= 0x1000;
            }
        }
        if (selected >= 0) {
            storedList.selectIndex(selected);
        }
    }

    private void fillFavoritesList() {
        if (favoritesMenu == null) {
            return;
        }
        int selected = favoritesMenu.getSelectedValue();
        favoritesMenu.reset(true);
        DataStore places = DataStore.placeCursor(DataStore.sortAlphabetical ? 1 : 0);
        int count = 0;
        Place place;
        while ((place = places.nextPlace()) != null) {
            favoritesMenu.addMenuItem(makeAddressItem(9000, place));
            count++;
        }
        boolean empty = count == 0;
        if (empty) {
            favoritesMenu.addMenuItem(new MenuItem(118));
        }
        favoritesMenu.updateFilter();
        favoritesMenu.selectIndex(selected);
        favoritesOptionsMenu.setItemEnabled(4, !empty);
        favoritesOptionsMenu.setItemEnabled(114, !empty);
        favoritesOptionsMenu.setItemEnabled(115, !empty);
        favoritesOptionsMenu.setItemEnabled(116, !empty);
        favoritesOptionsMenu.setItemEnabled(176, !empty);
    }

    private void fillNearbyList() {
        if (nearbyPlaceList == null) {
            return;
        }
        int selected = nearbyPlaceList.getSelectedValue();
        nearbyPlaceList.reset(true);
        DataStore places = DataStore.routeCursor(3, Place.codeFor(appState.filter));
        int count = 0;
        Place place;
        while ((place = places.nextPlace()) != null) {
            nearbyPlaceList.addMenuItem(makeSummaryItem(9400, place));
            count++;
        }
        if (count == 0) {
            nearbyPlaceList.addMenuItem(new MenuItem(118));
        }
        nearbyPlaceList.updateFilter();
        nearbyPlaceList.selectIndex(selected);
    }

    private void fillHistoryList() {
        if (historyMenu == null) {
            return;
        }
        int selected = historyMenu.getSelectedValue();
        historyMenu.reset(true);
        DataStore places = DataStore.historyCursor(3);
        int count = 0;
        Place place;
        while ((place = places.nextPlace()) != null) {
            historyMenu.addMenuItem(makeNameItem(9100, place));
            count++;
        }
        boolean empty = count == 0;
        if (empty) {
            historyMenu.addMenuItem(new MenuItem(118));
        }
        historyMenu.updateFilter();
        historyMenu.selectIndex(selected);
        historyOptionsMenu.setItemEnabled(4, !empty);
        historyOptionsMenu.setItemEnabled(184, !empty);
    }

    private void fillFeedbackList() {
        if (addressPanel == null) {
            return;
        }
        int selected = addressPanel.getSelectedValue();
        addressPanel.reset(true);
        Place[] items = feedbackSender.items;
        int length = items.length;
        for (int index = 0; index < length; index++) {
            addressPanel.addMenuItem(makeDetailedItem(9000, items[index]));
        }
        if (length == 0) {
            addressPanel.addMenuItem(new MenuItem(118));
        }
        addressPanel.updateFilter();
        addressPanel.selectIndex(selected);
    }

    // Without the full list only the eight most used categories are shown.
    private void fillCategoryList() {
        MenuNode[] categories = StringManager.getItems();
        categoryMenu.reset(true);
        categoryMenu.setTwoColumn(false);
        categoryMenu.setFlag(64, !showAllCategories);
        int remaining;
        if (showAllCategories) {
            MenuNode.sortByLabel(categories);
            remaining = categories.length;
            categoryMenu.setFlag(2097152, false);
        } else {
            categoryMenu.addItem(StringManager.getText(503), -1);
            MenuNode.sortByAge(categories);
            remaining = 8;
            categoryMenu.setFlag(2097152, true);
        }
        for (int index = 0; index < categories.length; index++) {
            if (!categories[index].selected && categories[index].fresh
                    && (showAllCategories || categories[index].timestamp != 0)) {
                categoryMenu.addItemWithIcon(categories[index].label, categories[index].id, categories[index].slot);
                if (--remaining <= 0) {
                    break;
                }
            }
        }
        categoryMenu.selectByKey(appState.poiCategory);
        categoryMenu.show();
    }

    private void fillResultList() {
        StringBuffer buffer = new StringBuffer();
        DataStore places = DataStore.favoriteCursorFrom(DataStore.sortAlphabetical ? 1 : appState.searchMethod == 2 ? 4 : 5);
        int selected = resultMenu.getSelectedValue();
        resultMenu.setTitle(appState.describe(false), true, 0);
        resultMenu.setTwoColumn(true);
        boolean showDistance = appState.anchor != null;
        Place place;
        while ((place = places.nextPlace()) != null) {
            buffer.setLength(0);
            if (showDistance) {
                if (place.distance > 0) {
                    buffer.append(TextUtil.formatDistanceShort(place.distance));
                    if (appState.searchMethod == 2) {
                        buffer.append(" (");
                        buffer.append(place.duration / 60);
                        buffer.append(")\t");
                    } else {
                        buffer.append("\t");
                    }
                } else {
                    buffer.append(TextUtil.formatDistanceShort(place.airDistance));
                    buffer.append("\t");
                }
                buffer.append("  ");
            }
            if (place.flagsA != 0) {
                buffer.append("*");
            }
            buffer.append(place.name);
            String subtitle;
            if (place.typeCode == 102 && TextUtil.isNotEmpty(subtitle = place.getSubtitle())) {
                buffer.append(", ");
                buffer.append(subtitle);
            }
            MenuItem item = resultMenu.addItem(buffer.toString(), place.id);
            if (place.typeCode == 9999) {
                buffer.setLength(0);
                boolean renamed = !place.contact.equals(place.name);
                if (renamed) {
                    buffer.append(place.contact);
                    buffer.append("\n");
                }
                buffer.append(place.extras[1]);
                buffer.append(":");
                buffer.append(place.extras[2]);
                if (!renamed) {
                    buffer.append("\n");
                    buffer.append(place.getLocationText());
                }
                item.detail = buffer.toString();
            } else if (TextUtil.isNotEmpty(place.description)) {
                item.detail = place.description;
            } else {
                item.detail = place.getLocationText();
            }
            if (TextUtil.isNotEmpty(place.note)) {
                item.typeFlags |= 0x1000;
            }
        }
        if (selected >= 0) {
            resultMenu.selectIndex(selected);
        }
    }

    private void updateGpsWaitText() {
        String status = GpsManager.getInstance().fix.getStatusText();
        String text = status != null
                ? new StringBuffer().append(StringManager.getText(351)).append("\n\n\u0005").append(status).toString() : StringManager.getText(351);
        if (alertPanel != null) {
            alertPanel.setContent(text);
        }
    }

    private void fillPresetList() {
        Place[] presets = StringManager.getGroups();
        int length = presets.length;
        for (int index = 0; index < length; index++) {
            Place place = presets[index];
            MenuItem item = presetPlaceMenu.addMenuItem(new MenuItem(9200, place.name, null, index));
            item.detail = place.getLocationText();
        }
    }

    public final void startUpload(String uploadTitle, String path, byte[] data, boolean uploadAfterPick, boolean allowAll) {
        if (uploadRequest != null && alertPanel != null) {
            alertPanel.deleteOrClear();
            return;
        }
        this.uploadAfterPick = uploadAfterPick;
        this.uploadTitle = uploadTitle;
        if (path == null && data == null) {
            FileBrowser.openBrowser(FileBrowser.getRoot(), StringManager.getText(97), allowAll ? 2 : 0, this);
            return;
        }
        prepareUpload(path, data);
    }

    private void waitForPosition() {
        gpsInfo = GpsManager.getInstance().getValidFix();
        if (gpsInfo == null) {
            if (DataStore.requireOrShow(this)) {
                showDialog(508, TextField2.createFromString(StringManager.getText(351), null, 17827074, this));
                updateGpsWaitText();
                gpsActive = true;
                GpsManager.getInstance().ensureConnected();
                return;
            }
            finishLocating(true);
        } else {
            finishLocating(false);
        }
    }

    private void refreshCurrentList() {
        ListMenu list;
        switch (screenId) {
            case 2:
                Navigator.refreshHomeScreen();
                return;
            case 4:
                Navigator.refreshScreen();
                return;
            case 12:
                list = cityList;
                break;
            case 14:
                list = streetList;
                break;
            case 25:
                list = houseList;
                break;
            case 34:
                list = nearbyList;
                break;
            case 35:
                list = resultList;
                break;
            case 252:
                list = contactResultList;
                break;
            default:
                return;
        }
        list.requestRedraw();
    }

    public final void onConnectionDone(Connection request, int status) {
        String response = request.getMessage();
        if (request == importRequest) {
            onImportResult(status, response);
        }
        if (request == listRequest) {
            clearSearch();
        }
        if (request == lookupRequest) {
            clearLookup();
        }
        if (request == versionRequest) {
            showError(status, response);
        }
        if (request == uploadRequest) {
            onExportResult(status, response);
        }
        if (request == activeRequest) {
            onDeleteResult(status);
        }
        if (request == infoRequest) {
            onSaveResult(status, response);
        }
        if (request == sendRequest2) {
            onUpdateResult(status, response);
        }
        if (request == tellAFriendRequest) {
            showShareMenu();
        }
        if (request == shareRequest) {
            onShareLoaded();
        }
        if (request == sendRequest) {
            onRequestDone(request, status);
        }
        if (request == connection) {
            onLoadResult(status, response);
        }
    }

    public final int onConnectionData(Connection request) {
        if (request == uploadRequest) {
            return noError();
        }
        if (request == activeRequest) {
            return readSavedBytes();
        }
        if (request == infoRequest) {
            return readNames(request);
        }
        if (request == listRequest) {
            return readAddressList(request);
        }
        if (request == tellAFriendRequest) {
            return parseCredentials(request);
        }
        if (request == shareRequest) {
            return shareProgress(request);
        }
        if (request == versionRequest) {
            newVersion = request.readLine();
            versionUrl = request.readLine();
        }
        return 0;
    }

    public final boolean onProgress(Connection request, int done, int total) {
        if (alertPanel != null) {
            if (currentCommand == 543) {
                updateProgress(done);
            } else if (currentCommand == 539) {
                alertPanel.setProgress(done, total);
            }
        }
        return true;
    }

    // A resolved answer's text is shown; null means a screen has already been opened.
    private void display(String text) {
        if (text != null) {
            TextField2.createPlain(text);
        }
    }

    // The remembered screen comes back with the return state that went with it.
    private void restoreState() {
        returnState = listCount;
        showOptions();
    }

    // Place menu variants 0 to 4 are the screens 101 to 105; 105 is the one over the map.
    private void showOptions(Place place, int variant) {
        // a place a Measure entry (variants 1 to 4) found anew is kept as favourite under its kind,
        // which the entry offers the next time
        Place kept;
        if (variant > 0 && ((kept = DataStore.findPlaceByKind(variant)) == null || kept.compareWith(place) != 0)) {
            showTrafficEvent(saveAsFavorite(place), variant);
        }
        sendAlertRequest(101 + variant, place);
    }

    private void openAddress(Place place, boolean edit) {
        if (edit) {
            editAddress(place);
            return;
        }
        openAddress(place);
    }

    private void editAddress(Place place) {
        if (place == null) {
            showOptions();
            return;
        }
        editPlace(place);
    }

    // With keepLists the typed texts of the address lists stay for the next search.
    private void resetSearch(boolean keepLists) {
        if (keepLists) {
            appState.resetAll();
            showCountryList();
            return;
        }
        resetSearch();
    }

    private void confirmSend(boolean send) {
        if (send) {
            confirmSend();
        }
    }

    private void showResultList(Place anchor, int offset, int count) {
        if (anchor != null) {
            appState.anchor = anchor;
        }
        showResultList();
    }

    // The report forms 402 and 412 are left without sending.
    private void onMapAction() {
        onMapAction(false);
        showFeedbackMenu();
    }

    // A notice over one of the address steps has been read: the step it belongs to goes on.
    private void refreshCurrent() {
        switch (screenId) {
            case 2:
                showStreetInput();
                return;
            case 4:
                beginAddressSearch();
                return;
            default:
                refreshForm();
        }
    }

    // The place picked in the search history when a search gave one answer.
    private void refreshFields() {
        if (appState.detailPlace != null) {
            prepareAddress(appState.detailPlace);
        }
    }

    private void saveWithPrefix() {
        prepareAddress(cache);
    }

    // The list of the address step under a closed dialog is shown again; any other screen comes
    // back when the dialog closes.
    private void refreshForm() {
        ListMenu[] lists = { countryList, cityInput, houseInput, streetInput, regionList, cityList, streetList, districtList,
                streetDistrictList, houseList, nearbyList, resultList, houseRanges };
        int[] ids = { 1, 2, 3, 4, 11, 12, 14, 22, 24, 25, 34, 35, 45 };
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == screenId && lists[i] != null) {
                lists[i].show();
                return;
            }
        }
    }

    // ---- waiting dialogs cancelled: the request behind each one stops ----

    private void stopLoader() {
        if (importRequest != null) {
            importRequest.cancel();
            importRequest = null;
        }
    }

    private void stopPlayer() {
        if (uploadRequest != null) {
            uploadRequest.cancel();
            uploadRequest = null;
        }
    }

    private void cancelRequest() {
        if (connection != null) {
            connection.cancel();
            connection = null;
        }
        if (confirmed) {
            ContactScanner.getInstance().close();
        }
    }

    private void stopConnection() {
        if (versionRequest != null) {
            versionRequest.cancel();
            versionRequest = null;
        }
    }

    private void stopRecipient() {
        if (tellAFriendRequest != null) {
            tellAFriendRequest.cancel();
            tellAFriendRequest = null;
        }
    }

    private void stopUpload() {
        if (listRequest != null) {
            listRequest.cancel();
            listRequest = null;
        }
    }

    private void stopDownload() {
        if (downloadRequest != null) {
            downloadRequest.cancel();
            downloadRequest = null;
        }
    }

    private void cancelAction() {
        appState.dispose();
    }

    private void stopService() {
        if (sendRequest2 != null) {
            sendRequest2.cancel();
            sendRequest2 = null;
        }
        showOptions();
    }

    private void closeFeedback() {
        feedbackSender.resetPoll();
        showFeedbackMenu();
    }

    private void closeReport() {
        feedbackSender.resetPoll();
        showFeedbackMenu();
    }

    private void closeSync() {
        appState.dispose();
        showOptions();
    }

    private void cancelSending(boolean back) {
        nextAddress = null;
        if (back) {
            showOptions();
        }
    }

    private void cancelSelection(boolean back) {
        commandCode = -1;
        if (back) {
            showFeedbackMenu();
        }
    }

    private void closeList(boolean first) {
        showOptions();
    }

    // The address book's contacts with a number (or, for mail, an address) are listed (screen
    // 56); the one picked becomes the form's recipient (pickRecipient).
    private void closeInput() {
        StringBuffer error = new StringBuffer();
        ContactScanner scanner = ContactScanner.getInstance();
        if (!scanner.open(null, error)) {
            TextField2.createPlain(error.toString());
            return;
        }
        screenId = 56;
        recipients = new Vector();
        recipientList = ListMenu.createMenuById(237, this);
        recipientList.setFlag(272629825, true);
        Place contact;
        while ((contact = scanner.nextContact()) != null) {
            if (bulkMode ? Place.isValidEmail(contact.email) : TextUtil.isNotEmpty(contact.phone)) {
                recipientList.addMenuItem(makeDetailedItem(9000, contact)).extraFlags = recipients.size();
                recipients.addElement(contact);
            }
        }
        scanner.close();
        recipientList.show();
    }

    private void pickRecipient() {
        MenuItem item;
        if ((item = recipientList.getSelectedItem()) == null) {
            return;
        }
        Place contact = DataStore.lastContact = (Place) recipients.elementAt(item.extraFlags);
        if (bulkMode) {
            emailForm.setItemTextWithRange(100, contact.email, 32, 256);
            showEmailForm(false);
            return;
        }
        composeForm.setItemTextWithRange(198, contact.phone, 32, 64);
        showSmsForm(false);
    }

    // ---- answers to the dialogs of onAction ----

    // The address in hand is taken further; modes 11 to 14 edit it instead (dispatchByState).
    private void advance() {
        prepareAddress(currentAddress);
    }

    private void showStart(boolean again) {
        if (again) {
            resetSearch();
            return;
        }
        startSearch();
    }

    private void showMenu(boolean rebuild) {
        if (rebuild) {
            flagForms[appState.searchMode] = null;
        }
        showTypeMenu();
    }

    // Dialog 504: the stored address for the type is used, or the search starts without it.
    private void retryIfRequested(boolean useStored) {
        Place destination;
        if (previousType >= 0) {
            returnState = previousMode;
            appState.searchMode = previousType;
        } else {
            // a Measure entry's stored place is taken as the place its search finds (handleAddress)
            appState.searchMode = stepIndex;
        }
        if (useStored && (destination = DataStore.findPlaceByKind(stepIndex - 10)) != null) {
            prepareAddress(destination);
            return;
        }
        start(1, stepIndex);
    }

    // Dialog 505 (showPickedAddress): the picked place is taken.
    private void applyPending() {
        prepareAddress(selected);
    }

    private void clearAndRefresh() {
        resetSearch();
    }

    // Dialog 507 over the location message screens 51 and 52: 20 sends it at the next GPS fix.
    private void confirmRoute(boolean send) {
        if (send) {
            gpsActive = true;
            GpsManager.getInstance().ensureConnected();
            return;
        }
        onMapAction(true);
    }

    // Dialog 512: the route starts at the navigator's location, or the user picks a start.
    private void continueAfterChoice(boolean fromHere) {
        if (fromHere) {
            routeTo(addressArray[lineIndex]);
            return;
        }
        askRouteStart();
    }

    private void showPoiSelection() {
        showCategoryMenu();
    }

    // Dialog 520: the location found is used.
    private void confirmOverwrite(boolean use) {
        if (use) {
            prepareAddress(appState.detailPlace);
            return;
        }
        showOptions();
    }

    // Dialog 536: no results around the centre; the search runs without the centre.
    private void disableBy() {
        appState.anchor = null;
        startCategorySearch();
    }

    private void prepareCall(Place place) {
        if (place == null || !TextUtil.isNotEmpty(place.phone)) {
            TextField2.createPlain(StringManager.getText(196));
            return;
        }
        Connection.openUrl(new StringBuffer().append("tel:").append(place.phone).toString(), 0);
    }

    private void showNoConnection() {
        if (sendRequest != null) {
            sendRequest.cancel();
            sendRequest = null;
        }
        TextField2.createPlain(Connection.errorText());
    }

    // Dialog 544: the next pending address is sent, or sending stops.
    private void finishSending(boolean more) {
        if (more) {
            nextPendingAddress();
            return;
        }
        showOptions();
    }

    // Dialog 555 (Cancel/Retry) names the address that failed and clears it; its Retry, calling
    // this again without one, synchronises the pending addresses again.
    private void reportSyncError() {
        if (syncAddress == null) {
            startExport(phase2);
            return;
        }
        showDialog(555, TextField2.createFromString(new StringBuffer().append(Connection.errorText()).append("\n\n").append(syncAddress.getTitle()).toString(),
                StringManager.getText(729), 270, this));
        syncAddress = null;
    }

    private void sendPendingUpdate() {
        pendingUpdate = false;
        sendAddressUpdate();
    }

    private void showNoGpsFix() {
        TextField2.createPlain(StringManager.getText(192));
    }

    // Dialog 565 (confirmReport): the report is sent, or its forms open again.
    private void confirmPoi(boolean send) {
        if (send) {
            sendReport();
            return;
        }
        showFeedbackMenu();
    }

    // ---- steps of the flows ----

    // The owner details are known: the shared message is composed.
    private void updateView(boolean rebuild) {
        prepareSendFields();
        if (bulkMode) {
            showEmailForm(rebuild);
            return;
        }
        showSmsForm(rebuild);
    }

    private void updateDisplay(boolean rebuild) {
        updateView(rebuild);
    }

    private void flagsMainPanel(boolean open) {
        if (open) {
            showFlagsMenu();
            return;
        }
        showOptions();
    }

    private void handleCommand() {
        dispatchCommand();
    }

    // Screen 55 OK: the focused share entry is taken as if picked.
    private void handleListSelection() {
        MenuItem item;
        if ((item = commandButtons[activeField].getSelectedItem()) == null) {
            return;
        }
        shareAction = item.id;
        onShareAction();
    }

    private void handleRouteInput(boolean back) {
        showOptions();
    }

    // Screen 80 OK: the route settings are kept and the start of the route is asked.
    private void startRouting() {
        DataStore.routeType = settingsForm.getItemNumber(7004);
        DataStore.routeMode = settingsForm.getItemNumber(7014);
        DataStore.saveProfile();
        chooseRouteStart();
    }

    // Screen 71 OK: the account is kept and the step that asked for it goes on.
    private void saveLocalSettings() {
        DataStore.accountUser = TextUtil.getUtf8Bytes(accountForm.getItemText(700).trim());
        DataStore.accountPassword = TextUtil.getUtf8Bytes(accountForm.getItemText(701).trim());
        DataStore.rememberAccount = accountForm.isItemChecked(767);
        DataStore.saveSettings();
        loginWithAccount(false);
    }

    // Screen 72 OK: the GIS viewer login is kept.
    private void saveServerSettings() {
        DataStore.gisUser = TextUtil.getUtf8Bytes(gisForm.getItemText(700).trim());
        DataStore.gisPassword = TextUtil.getUtf8Bytes(gisForm.getItemText(701).trim());
        DataStore.saveSettings();
        showOptions();
    }

    // Mode 3 is the customer POI list (openCategory); the settings page (mode 0) just returns.
    private void loginWithAccount(boolean stored) {
        if (accountMode == 3) {
            loadPoiSubCategories();
            return;
        }
        if (!stored && !DataStore.rememberAccount) {
            DataStore.accountPassword = new byte[0];
        }
        showOptions();
    }

    // A request of this screen still waits for the GPS.
    private boolean hasPendingScreen() {
        return gpsActive && alertPanel != null;
    }

    // Mode 2 goes back to the results it found last, when they still hold.
    private boolean tryResume(int listMode) {
        if (resultMenu == null || !appState.isPoiCurrent()) {
            return false;
        }
        showResults(false);
        return true;
    }

    // Step 1 is a new address, 12 the GPS position, 16 the list of menu 245, 7 the cables at the
    // GPS position (the home menu starts with these); other steps open the menu of the mode.
    private void runAction(int action) {
        switch (action) {
            case 1:
                startNewSearch();
                return;
            case 12:
                locate();
                return;
            case 16:
                showLayerMenu();
                return;
            case 7:
                showCablesAtPosition();
                return;
            default:
                showTypeMenu();
                return;
        }
    }

    private void resetResults() {
        appState.results = null;
        if (resultMenu != null) {
            resultMenu.reset(false);
        }
    }

    private void searchAround() {
        if (appState.poiCategory == 0) {
            searchCategories();
            return;
        }
        startCategorySearch();
    }

    private void reshowSubCategories() {
        if (subSearchMenu == null) {
            showSubCategories(true);
            return;
        }
        subSearchMenu.show();
    }

    // Screen 104: the picked result is opened.
    private void openSelectedResult() {
        Place place = selectedPreset();
        if (place != null) {
            prepareAddress(place);
        }
    }

    private void showOtherSubCategory() {
        appState.poiSubCategory = 6099;
        startCategorySearch();
    }

    private void showPoiAddress() {
        prepareAddress(appState.detailPlace);
    }

    private void showPlaceEdit(Place place) {
        editPlace(place);
    }

    private void showSavedRoute(Place place) {
        Navigator.startNavigation(null, place, false);
    }

    private void showMapEntry(Place place) {
        Navigator.showAddressScreen(place, 0, false, 5, -1);
    }

    private void showLineDialog(Place place) {
        startReport(place, 1, appState.searchMode);
    }

    private void reportPlace(Place place, int kind) {
        startReport(place, kind, 0);
    }

    private void showOrderNotes() {
        startReport(appState.detailPlace, 1, appState.searchMode);
    }

    // The location found is offered (screen 91).
    private void showLocation() {
        currentPlace = new Place(appState);
        currentPlace.isCurrentPosition = true;
        requestAddress(currentLocation);
    }

    private void usePositionFix() {
        positionSource = 0;
        requestAddress(currentLocation);
    }

    private void finishLocating(boolean noFix) {
        gpsActive = false;
        if (noFix || gpsInfo == null) {
            if (fixRequired) {
                showNoGpsFix();
            }
            return;
        }
        currentLocation = gpsInfo.position;
        usePositionFix();
    }

    private void showReport() {
        onFeedbackListLoaded();
    }

    private void showItemDetails() {
        showDialog(500, TextField2.createFromString(StringManager.getText(102), StringManager.getText(101), 16778498, this));
        appState.fetchDetails();
    }

    private void showPageItem() {
        openStoredPlace(selectedItemId);
    }

    private void showProjectDetails() {
        showDetailForm();
    }

    private void showLookupList() {
        showSearchOptions();
    }

    private void showPendingList() {
        startSending(DataStore.countPlaces());
    }

    private void showSection(int section) {
        StringManager.showVersion();
    }

    private void showChoiceList() {
        screenId = 303;
        if (addressList == null) {
            addressList = new ListMenu(749 + listIndex + 2, this);
        }
        addressList.reset(false);
        for (int i = 0; i < choices.length; i++) {
            addressList.addMenuItem(new MenuItem(9300 + i, 0, choices[i], 0)).data = choices[i];
        }
        addressList.selectByLabel(DataStore.selectedName);
        addressList.show();
    }

    private void processChoice(boolean flag) {
        beginUpload(flag);
    }

    // The cables at the report's place: the cable map is asked there and its hits listed
    // (showCablesFound); a report on one starts from the feedback menu.
    private void editReport() {
        draft = null;
        Navigator.getTripScreen().findCables(reportPlace);
    }

    // The map's hit test at the place: its cables as the cable list shows them, or none.
    public final void showCablesFound() {
        if (game.KRT.MapCanvas.getInstance().hitCount == 0) {
            showDialog(564, TextField2.create("Geen enkele leiding gevonden in de buurt van het aangewezen punt.", this));
            return;
        }
        showCableList();
    }

    // Cable info at the GPS position (the last one known without a fix), as locate takes it.
    private void showCablesAtPosition() {
        GpsManager.getInstance().ensureConnected();
        GpsStatus fix = GpsManager.getInstance().getValidFix();
        GeoPoint position = fix != null ? fix.position : GpsManager.getLastPosition();
        if (position == null) {
            showNoGpsFix();
            return;
        }
        startReport(new Place(position), 1, appState.searchMode);
    }

    private void chooseReportKind() {
        showFeedbackMenu();
    }

    private void prepareFeedback() {
        draft = new DamageReport();
        feedbackSender.resetPoll();
    }

    // No map point is known for the report: the map is shown to pick one.
    private void askForPoint() {
        showReportOnMap();
    }

    private void applySelection(boolean again) {
        if (again) {
            showFavoritesList();
            return;
        }
        sendFeedback();
    }

    private void updateLookup() {
        if (resultMenu != null) {
            resultMenu.resetBlink();
        }
    }

    private void updateMenuLabel(boolean rebuild) {
        flagForms[appState.searchMode < 0 ? 0 : appState.searchMode] = null;
    }

    private void onShareLoaded() {
        shareRequest = null;
        showShareMenu();
    }

    private int shareProgress(Connection request) {
        return parseCredentials(request);
    }

    private void showNoDetails() {
        TextField2.createPlain(StringManager.getText(844));
    }

    // The Flags list (screen 204): the queued flags, each under its record id, which selectedFlag reads back.
    private void fillFlagQueueList() {
        flagQueueList.reset(true);
        DataStore places = DataStore.newPlaceCursor();
        Place place;
        while ((place = places.nextPlace()) != null) {
            flagQueueList.addMenuItem(makeNameItem(9100, place));
        }
        flagQueueList.updateFilter();
    }

    private void fillContactResults() {
        contactResultList.reset(false);
        // the contacts the search kept in the store, each under its record id
        DataStore places = DataStore.newFavoriteCursor();
        Place place;
        while ((place = places.nextPlace()) != null) {
            contactResultList.addMenuItem(makeDetailedItem(9000, place));
        }
    }

    // The names for send option listIndex are asked (a GET: their count, then one a line); readNames
    // and onSaveResult take the answer.
    private void loadChoices() {
        if (infoRequest != null) {
            infoRequest.cancel();
        }
        infoRequest = new Connection(new StringBuffer().append(Connection.getBaseUrl()).append("/uploadmedia.php?list=").append(listIndex).toString(),
                null, true, this);
        infoRequest.start();
    }

    private void finishUpload(boolean first) {
        sendRequest = null;
        showOptions();
    }

    // The id of the checked one of count choices from first on; first - 1 when none is.
    private static int checkedChoice(Form2 form, int first, int count) {
        for (int id = first; id < first + count; id++) {
            if (form.isChecked(id)) {
                return id;
            }
        }
        return first - 1;
    }

    // Entries of the search-type menu (screen 300): each opens the list titled with its text id;
    // 217, the first, enters a new address and 207 takes the last target.
    private void openTypeEntry(int id) {
        switch (id) {
            case 217:
                startNewSearch();
                return;
            case 725:
                returnState = 0;
                selectAllCategories();
                return;
            case 219:
                showFavoritesList();
                return;
            case 222:
                showHistoryList();
                return;
            case 237:
                showContactSearch();
                return;
            case 245:
                showLayerMenu();
                return;
            case 999:
                showFlagsMenu();
                return;
            case 207:
                prepareAddress(DataStore.lastTarget);
                return;
            case 233:
                showInfo();
                return;
            case 240:
                locate();
                return;
            case 239:
                showCablesAtPosition();
                return;
        }
    }
}
