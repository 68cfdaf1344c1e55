package game.SCR;

import game.ADR.AddressSearch;
import game.ADR.ContactScanner;
import game.ADR.FeedbackClient;
import game.ADR.Place;
import game.ADR.RankedEntry;
import game.CMidlet;
import game.DataStore;
import game.DateTime;
import game.GPS.GpsManager;
import game.GPS.GpsStatus;
import game.IO.Connection;
import game.IO.ConnectionListener;
import game.IO.FileBrowser;
import game.IO.RouteRequest;
import game.IO.Transfer;
import game.MEDIA.MediaSettings;
import game.NAV.Navigator;
import game.StringManager;
import game.TextUtil;
import game.UI.Callback;
import game.UI.CommandListener2;
import game.UI.Form2;
import game.UI.ListMenu;
import game.UI.MenuItem;
import game.UI.TextField2;
import math.CelestialPosition;
import math.GeoPoint;

import java.util.Vector;

public final class AddressScreen implements Callback, CommandListener2, ConnectionListener {
    private ListMenu addressField;
    private AddressSearch appState;
    private Place selectedAddress;
    private Place currentAddress;
    private int retryCount;
    private CelestialPosition mapPoint;
    private int screenId;
    private ListMenu navCommand;
    private Connection activeRequest;
    private boolean busy;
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
    private ListMenu categoryField;
    private ListMenu detailsMenu;
    private Form2 formMenu;
    private Form2 optionsForm;
    private int phase;
    private FeedbackClient feedbackSender;
    private ListMenu alertList;
    private Connection importRequest;
    private boolean detailsShown;
    private boolean hasSelection;
    private Place cache;
    private int index;
    private boolean detailsChanged;
    private boolean gpsActive;
    private GeoPoint currentLocation;
    private GpsStatus locationListener;
    private String[] choices;
    private Connection fetcher;
    private int action;
    private int processedIndex;
    private int lookupStatus;
    private int selectionStart;
    private int selectionEnd;
    private Place addressA;
    private GpsStatus gpsInfo;
    private Place addressB;
    private int queueSize;
    private DataStore dataStore;
    private int phase2;
    private int processedCount;
    private int savedIndex;
    private ListMenu feedbackField;
    private ListMenu previousCommand;
    private Form2 actionMenu;
    private ListMenu callCommand;
    private ListMenu pickField;
    private ListMenu contactList2;
    private ListMenu contactSearchField;
    private ListMenu dialCommand;
    private Form2 settingsForm;
    private ListMenu[] commandButtons;
    private Form2 detailsForm;
    private Form2 editForm;
    private ListMenu firstSecondary;
    private ListMenu contactList;
    private ListMenu editButton;
    private ListMenu deleteCommand;
    private ListMenu nearbyList;
    private ListMenu entryIterator;
    private int pageOffset;
    private boolean editMode;
    private int activeField;
    private String pendingText;
    private boolean uploadActive;
    private Place nextAddress;
    private GpsStatus extras;
    private int commandId;
    private Connection sendRequest2;
    private RouteRequest uploadRequest;
    private Connection lookupRequest;
    private boolean mediaEnabled;
    private int chunkSize;
    private int pendingCount;
    private Connection sendRequest;
    private int uploadCount;
    private Connection listRequest;
    private int[] indexArray;

    // Rebuilds the list from the places that share the filter's key and match the typed text.
    private void saveState() {
        StringBuffer buf = new StringBuffer();
        if (entryIterator.itemCount() > 1) {
            hasSelection = entryIterator.smallFont() < 0;
        }
        entryIterator.reset(false);
        entryIterator.addItem(StringManager.getText(484), -1);
        String filter = entryIterator.clearMultiTap().trim().toLowerCase();
        int count = 0;
        RankedEntry query = appState.rankedFilter;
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
                            if (result != null && (tabIndex = result.label.indexOf(9)) >= 0) {
                                result.label = result.label.substring(0, tabIndex);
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
                                result = entryIterator.addItem(buf.toString(), slot);
                                count++;
                            }
                        }
                    }
                }
            }
        }
        entryIterator.selectIndex(!hasSelection && count > 0 ? 1 : 0);
    }

    private void showMessage(String remaining) {
        showDialog(542, TextField2.createFromString(remaining, StringManager.getText(97), 270, this));
    }

    private static void exitToMenu() {
        game.Navigator.showRouteOptions(0, -1);
    }

    private void goBack2() {
        navigateBack();
    }

    private void onBackAction(boolean arg) {
        switch (phase) {
            case 1:
                if (arg)
                    handleCommand();
                else
                    navigateBack();
                break;
            default:
                shutdownMedia();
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
                    startSelect();
                else
                    stopService();
                break;
            case 3:
                flagsMainPanel(arg);
                break;
            default:
                shutdownMedia();
                break;
        }
    }

    private void onExitAction(boolean arg) {
        switch (lookupStatus) {
            case 1:
                updateView(true);
                break;
            case 2:
                formMenu = null;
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
                showFlagsSub();
                break;
            case 1:
                this.dimensionsState(savedIndex);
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
                f.writeString(p.toString());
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

    public final void showFavorites() {
        exportAddresses(DataStore.favoritePlaces(3), "favorites");
    }

    public final void showHistory() {
        exportAddresses(DataStore.historyPlaces(3), "history");
    }

    public final void showSearchResults() {
        String displayStr = null;
        if (feedbackSender.resultCode != 0) {
            displayStr = Connection.messageFor(feedbackSender.resultCode, feedbackSender.statusText);
        } else if (feedbackSender.items.length == 0) {
            displayStr = "Geen gegevens gevonden!";
        } else {
            showAddresses();
        }

        showReportTypeMenu(displayStr);
    }

    public final void onDeleteAction() {
        int dialogId;
        TextField2 dialog;
        if (feedbackSender.httpStatus == 0) {
            showSubmitted();
        } else if (feedbackSender.httpStatus == 10002) {
            showSummary();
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
        loadSubCategory();
    }

    private void onMapAction(boolean arg) {
        if (gpsActive) {
            GpsManager.stop();
            GpsManager.shutdown();
        }
        gpsActive = false;
        switch (screenId) {
            case 51:
            case 52:
                applyMarginA(arg);
                break;
            case 91:
                applyPhysicalWidth(arg);
                break;
            default:
                break;
        }
    }

    private void showError(int index, String errorDetail) {
        if (index == 0) {
            TextField2.createFromString(StringManager.getText(597), StringManager.getText(595), 768, this);
        } else
            TextField2.createPlain(Connection.messageFor(0, errorDetail));
    }

    private String resolveText(int screenId) {
        String text;
        text = null;

        if (appState.errorCode != 0) {
            if (appState.errorCode != 99) {
                return Connection.lookupText(appState.errorCode, appState.errorDetail);
            }
            if (screenId != 33) {
                showAlertDialog();
                return text;
            }
        } else {
            currentAddress.fillFrom(appState, true);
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
                applyHeader(true);
        } else
            s = Connection.lookupText(appState.resultStatus, appState.errorText);
        return s;
    }

    private void onDeleteResult(int index) {
        activeRequest = null;
        if (index == 10002) {
            return;
        }
        if (index == 0) {
            if (busy) {
                Navigator.getInstance().restart();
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
        if (appState.detailStatus == 0 || (appState.stateCode != 27 && appState.stateCode != 34)) {
            cache = appState.selectedPlace;
            currentLocation.setLon(cache.lon);
            if (appState.stateCode == 8) {
                showDialog(525, TextField2.createFromString(new StringBuffer().append(StringManager.getText(541)).append("\n\n").append(cache.displayText()).toString(), "", 8, this));
            } else {
                saveWithPrefix();
            }
            return null;
        }

        return Connection.lookupText(appState.detailStatus, appState.detailValue);
    }

    private String resolveLocationPrompt() {
        String addr;
        addr = StringManager.getText(538);
        if (appState.detailStatus == 0) {
            addr = new StringBuffer().append(addr).append("\n\n").append(StringManager.getText(539)).append(" ").append(appState.selectedPlace.displayText()).toString();
        }
        showDialog(520, TextField2.createFromString(addr, "", 1025, this));
        return null;
    }

    public final void onNotificationsAction() {
        String text = null;
        if (feedbackSender.errorCode != 0) {
            text = Connection.lookupText(feedbackSender.errorCode, feedbackSender.detailText);
        } else if (feedbackSender.keys.length != 0) {
            showItems(false);
        } else {
            text = "Geen meldingen gevonden!";
        }

        if (text != null) {
            showDialog(573, TextField2.create(text, this));
        }
    }

    public final void onSecondAction() {
        String errMsg;
        int dialogId;
        TextField2 dialog;
        if (feedbackSender.httpStatus == 0) {
            showCostOptions();
        } else if (feedbackSender.httpStatus == 10002) {
            showItems(true);
        } else {
            errMsg = Connection.messageFor(feedbackSender.httpStatus, feedbackSender.errorText);
            dialogId = 575;
            dialog = TextField2.createFromString(errMsg, "", 270, this);
            showDialog(dialogId, dialog);

        }
    }

    private void onSaveResult(int index, String errorDetail) {
        fetcher = null;
        if (index == 10002) {
            return;
        }
        if (index == 0) {
            showRegionList();
        } else {
            choices = null;
            TextField2.createPlain(Connection.messageFor(0, errorDetail));
        }
    }

    private String resolveEditText() {
        String text;
        text = null;

        if (appState.routeStatus == 98) {
            if (appState.pendingPlace == null) {
                text = new StringBuffer().append('\u0005').append(appState.formatAddress(true)).append('\u0006').append("\n\n").append(StringManager.getText(118)).toString();
            } else {
                text = new StringBuffer().append('\u0005').append(appState.formatAddress(true)).append('\u0006').append("\n\n").append(StringManager.getText(509)).append("\n").append(appState.pendingPlace.displayText()).toString();
            }
        } else if (appState.routeStatus != 0) {
            return Connection.lookupText(appState.routeStatus, appState.routeDetail);
        } else if (DataStore.historyCount() == 1) {
            appState.chosenPlace = DataStore.openStore(0).nextPlace();
            appState.pendingAddress = null;
            refreshFields();
        } else {
            navigateBackIf(true);
        }
        return text;
    }

    private String saveCurrentAddress() {
        if (appState.detailStatus == 0) {
            addressB.flags |= 1;
            addressB.copyFrom(appState.selectedPlace, false);
            DataStore.addPlaceFlag(addressB);
            processedCount++;
        }
        processPendingEntries();
        return null;
    }

    public final void onThirdAction() {
        String errMsg;
        int dialogId;
        TextField2 dialog;
        if (feedbackSender.httpStatus == 0)
            onFeedbackSent();
        else if (feedbackSender.httpStatus == 10002)
            applyMediaCapabilities(false);
        else {
            errMsg = Connection.messageFor(feedbackSender.httpStatus, feedbackSender.errorText);
            dialogId = 570;
            dialog = TextField2.createFromString(errMsg, "", 270, this);
            showDialog(dialogId, dialog);
        }
    }

    private void onBottomAction(boolean arg) {
        switch (appState.stateCode) {
            case 28:
                if (!arg)
                    showDialog(550, TextField2.createFromString(StringManager.getText(commandId == 0x1b57 ? 765 : 781), StringManager.getText(729), 768, this));
                else
                    goBack2();
                break;
            case 29:
                if (!arg)
                    game.Navigator.showRouteAt(0);
                else
                    shutdownMedia();
                break;
            default:
                switch (commandId) {
                    case 6009:
                        dispatchByState();
                        break;
                    case 6011:
                        maybeConfirmAddress();
                        break;
                    default:
                        shutdownMedia();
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
        switch (appState.pageKind) {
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
        if (appState.listStatus != 0) {
            return Connection.lookupText(appState.listStatus, appState.listDetail);
        }
        if (appState.listItems.length == 0) {
            return StringManager.getText(86);
        }
        if (appState.listItems.length != 1) {
            matchCount = 0;
            for (int slot = 0; slot < appState.listItems.length; slot++) {
                if (appState.listRanks[slot] == -1 || appState.listRanks[slot] == slot) {
                    matchCount++;
                }
            }
            if (matchCount != 1) {
                showLinesList();
                return null;
            }
            appState.selectOption(appState.listItems[0], appState.listValues[0], appState.listFlags, 0);
            showSecondaryList();
            return null;
        }
        appState.selectOption(appState.listItems[0], appState.listValues[0], appState.listFlags, 0);
        appState.chooseIndex(0);
        if (appState.listUnique) {
            showDialog(601, TextField2.createFromString(StringManager.getText(485), StringManager.getText(84), 517, this));
            return null;
        }
        showLineDetails();
        return null;
    }

    private void reloadList() {
        showSecondDetails();
    }

    private String resolveNavText()
    {
        if (appState.pageKind == 23)
            return resolveMoveText();
        return resolveCallText();
    }

    private String resolveMoveText() {
        if (appState.menuStatus != 0) {
            return Connection.lookupText(appState.menuStatus, appState.menuDetail);
        }
        if (appState.menuItems.length == 0) {
            return StringManager.getText(95);
        }
        showTopTen();
        return null;
    }

    private String resolveCallText() {
        if (appState.poiStatus != 0) {
            return Connection.lookupText(appState.poiStatus, appState.poiDetail);
        }
        if (appState.poiItems.length == 0) {
            return StringManager.getText(95);
        }
        if (appState.poiItems.length != 1) {
            int matchCount = 0;
            for (int slot = 0; slot < appState.poiItems.length; slot++) {
                if (appState.poiRanks[slot] == -1 || appState.poiRanks[slot] == slot) {
                    matchCount++;
                }
            }
            if (matchCount != 1) {
                showItemList();
                return null;
            }
            appState.selectItem(appState.poiItems[0], 0);
            showSecondItemList();
            return null;
        }
        appState.selectItem(appState.poiItems[0], 0);
        appState.applyFilter("");
        if (appState.poiFlag) {
            showDialog(601, TextField2.createFromString(StringManager.getText(489), StringManager.getText(96), 517, this));
            return null;
        }
        startDownloadOrAsk();
        return null;
    }

    private String resolveLinkText() {
        if (appState.pageKind == 25)
            return resolveDialText();
        if (appState.addressParts != null)
            return onOpenAction();
        else
            return resolveDistanceText();
    }

    private String resolveDistanceText() {
        StringBuffer buffer;
        if (appState.errorCode != 0) {
            return Connection.lookupText(appState.errorCode, appState.errorDetail);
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

        if (appState.selectionCount == 2)
            showSummaryCounts();
        else
            prepareSearch(appState);
        return null;
    }

    private String resolveDialText() {
        if (appState.phoneStatus != 0) {
            return Connection.lookupText(appState.phoneStatus, appState.phoneDetail);
        }
        if (appState.nameQuery.length() <= 0 || appState.selectionCount <= 0)
            showAttrForm();
        else
            showSummaryCounts();
        return null;
    }

    private String onOpenAction() {
        showDistanceList();
        return null;
    }

    private void onUpdateResult(int index, String errorDetail) {
        sendRequest2 = null;
        if (index == 0) {
            nextAddress.flags |= 2;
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
        if (index == 10002) {
            return;
        }

        String displayStr = null;
        if (index == 10002) {
            displayStr = StringManager.getText(183);
        } else if (index != 0) {
            displayStr = new StringBuffer().append(StringManager.getText(182)).append(" ").append(conn.describe()).toString();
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
        if (appState.routeStatus == 98)
            text = StringManager.getText(517);
        else
            text = resolveEditText();
        return text;
    }

    public final void onRefreshAll() {
        if (feedbackSender.httpStatus != 0 && feedbackSender.httpStatus != 10002) {
            showDialog(577, TextField2.createFromString(Connection.messageFor(feedbackSender.httpStatus, feedbackSender.errorText), "", 270, this));
            return;
        }
        showCostOptions();
    }

    public final void onCancelAll()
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
        s0 = this.actionMenu.getFormattedValue(arg0 + 0);
        s1 = this.actionMenu.getFormattedValue(arg0 + 1);
        s2 = this.actionMenu.getFormattedValue(arg0 + 2);
        s3 = this.actionMenu.getFormattedValue(arg0 + 3);
        s4 = this.actionMenu.getItemText(arg0 + 4);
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

    private Place resolveFavorite() {
        if (previousCommand == null)
            return null;
        return DataStore.getPlace(previousCommand.smallFont());
    }

    private Place resolveHomeAddress() {
        if (mineList == null) {
            return null;
        } else {
            return DataStore.getFavorite(mineList.smallFont());
        }
    }

    private Place resolveRecent() {
        if (categoryField == null) {
            return null;
        } else {
            return DataStore.getHome(categoryField.smallFont());
        }
    }

    private Place resolveSavedAddress() {
        if (alertList == null) {
            return null;
        } else {
            return DataStore.getWork(alertList.smallFont());
        }
    }

    private Place resolveSelectedAddress() {
        if (navCommand == null) {
            return null;
        }
        int selectedIndex = navCommand.smallFont();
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

}
