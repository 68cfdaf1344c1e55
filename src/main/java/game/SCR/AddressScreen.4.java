package game.SCR;

import game.CsvReader;
import game.DataStore;
import game.Navigator;
import game.StringManager;
import game.TextUtil;
import game.ADR.AddressSearch;
import game.ADR.ContactScanner;
import game.ADR.FeedbackInfo;
import game.ADR.MenuNode;
import game.ADR.Place;
import game.GPS.GpsManager;
import game.GPS.GpsStatus;
import game.IO.Connection;
import game.IO.ConnectionListener;
import game.IO.RouteRequest;
import game.IO.Transfer;
import game.UI.Callback;
import game.UI.CommandListener2;
import game.UI.Form2;
import game.UI.ListMenu;
import game.UI.MenuItem;
import game.UI.TextField2;
import game.UI.WidgetScreen;
import math.Coordinate;
import math.GeoPoint;

public final class AddressScreen implements Callback, CommandListener2, ConnectionListener {
    private AddressSearch appState;
    private Place currentAddress;
    private Coordinate mapPoint;
    private int currentCommand;
    private int screenId;
    public static byte[] savedBytes;
    private Connection activeRequest;
    private boolean busy;
    private ListMenu deleteCommand;
    private Form2 listMenu;
    private Form2 dateFields;
    private Form2 confirmMenu;
    private int commandCode;
    private int retryCount;
    private Transfer connection;
    private boolean confirmed;
    private boolean deferred;
    private int messageCount;
    private ListMenu mineList;
    private ListMenu feedbackForm;
    private ListMenu dialCommand;
    private Form2 dialogMenu;
    private Form2 deviationPointList;
    private Form2 detailForm;
    private ListMenu contactList;
    private Connection importRequest;
    private int index;
    private boolean gpsActive;
    private GeoPoint currentLocation;
    private GpsStatus gpsInfo;
    private boolean locationPending;
    private String[] choices;
    private ListMenu addressList;
    private TextField2 alertPanel;
    private Form2 optionsMenu;
    private WidgetScreen gridDialog;
    private int listCount;
    private int lookupStatus;
    private int pendingState;
    private Place addressA;
    private Place addressB;
    private int entryCount;
    private int processedCount;
    private ListMenu previousCommand;
    private ListMenu firstSecondary;
    private ListMenu callCommand;
    private ListMenu addressField;
    private Form2 messageForm;
    private Form2 composeForm;
    private Form2 confirmDialogMenu;
    private ListMenu pickField;
    private ListMenu editButton;
    private ListMenu contactList2;
    private ListMenu linesForm;
    private ListMenu cancelButton;
    private ListMenu dateField;
    private ListMenu detailsMenu;
    private ListMenu itemForm;
    private ListMenu secondItemForm;
    private ListMenu materialField;
    private ListMenu attrsForm;
    private ListMenu distancesForm;
    private ListMenu heightField;
    private ListMenu byteCountForm;
    private int pageSize;
    private DataStore locationSource;
    private int pageOffset;
    private Place lastLine;
    private StringBuffer messageBuffer;
    private String baseMessage;
    private String bodyText;
    private boolean detailsShown;
    private int listIndex;
    private int activeField;
    private boolean bulkMode;
    private String messageBody;
    private Place composeAddress;
    private String messageText;
    private Place nextAddress;
    private String messageText2;
    private Connection sendRequest2;
    private boolean pendingUpdate;
    private int uploadResult;
    private RouteRequest uploadRequest;
    private int previousType;
    private int previousMode;
    private ListMenu[] flagForms = new ListMenu[48];
    private int returnState;
    private Connection lookupRequest;
    private boolean mediaEnabled;
    private byte[] fileBytes;
    private String sendSubject;
    private String fileName;
    private String uploadParams;
    private int chunkSize;
    private int chunkIndex;
    private int queueSize;
    private Connection sendRequest;
    private int chunkOffset;
    private int chunkTotal;
    private String fileTitle;
    private Connection listRequest;
    private Connection detailRequest;
    private Place[] addressArray;
    private int[] indexArray;
    private int lineIndex;
    private ListMenu[] itemArray;
    private int[] rowIndexes;
    private int[] rowStates;
    private int countA;
    private int clearedFlag;

    private void submitNewAddress() {
        readComposeFields();
        if (composeAddress.phoneNumber.length() == 0) {
            askAddressbookContact();
        } else if (!composeAddress.isPhoneValid()) {
            TextField2.createPlain(StringManager.getText(196));
        } else {
            commitSelection();
        }
    }

    private void submitEmailAddress() {
        readSendFields();
        if (listIndex == 35) {
            showDialog(559, TextField2.createFromString("This command will send an email to all your contacts in your addressbook!\nAre you sure?", "", 1025, this));
        } else if (composeAddress.email.length() == 0) {
            askAddressbookContact();
        } else if (!composeAddress.isEmailValid()) {
            TextField2.createPlain(StringManager.getText(531));
        } else {
            commitSelection();
        }
    }

    private void showOrLoad(boolean flag) {
        if (uploadResult == 0) {
            shutdownMedia();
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
                openContactFromList();
                return;

            case 34:
                applyMoveTarget();
                return;

            case 35:
                openEntryFromList();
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

            case 70:
                openOptionsMenu();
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

            case 101:
                handleStatusChoice();
                return;

            case 103:
            case 111:
                handleCategoryChoice();
                return;

            case 104:
                loadSelectedAddress();
                return;

            case 191:
                applyNameField();
                return;

            case 200:
                openFirst();
                return;

            case 201:
                openCurrent();
                return;

            case 203:
                openThird();
                return;

            case 204:
                openSecond();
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
                captureDeviationPoint();
                return;

            case 411:
                collectPipeTypes();
                return;

            case 412:
                captureDeviationLine();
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
        if ((item = pickField.getSelectedItem()) == null) {
            return;
        }
        appState.selectCountry(item.extraFlags);
        DataStore.selectedRoute = item.extraFlags;
        DataStore.save();
        FeedbackInfo info = StringManager.getCountryInfo(appState.countryId);
        if (appState.countryId > 0 && info.regionCount > 1 && ((info.flags & 2) != 0 || DataStore.regionsEnabled)) {
            showRegionList();
        } else {
            appState.selectRegion(0);
            showCityInput();
        }
    }

    private void chooseFolder() {
        MenuItem item;
        if ((item = editButton.getSelectedItem()) == null) {
            return;
        }
        appState.selectRegion(item.extraFlags);
        showCityInput();
    }

    private void applyNewName() {
        int index;
        if ((index = contactList2.getSelectedIndex()) >= 0) {
            appState.selectCity(index);
            showPostcodeInput();
            return;
        }
        String text;
        if ((text = contactList2.getText().trim()).length() < 1) {
            TextField2.createPlain(StringManager.getText(83));
            return;
        }
        if (appState.isKnownCity(text)) {
            display(buildCityMatches());
            return;
        }
        showDialog(500, TextField2.createFromString(StringManager.getText(85), StringManager.getText(84), 16778498, this));
        appState.searchCity(text);
    }

    private void selectGroupItem() {
        MenuItem item;
        if ((item = linesForm.getSelectedItem()) == null) {
            return;
        }
        int position = item.extraFlags;
        appState.setCity(appState.cityNames[position], appState.cityCodes[position], appState.regionName, position);
        if (appState.cityVariants[position] != -1) {
            showCityVariants();
            return;
        }
        appState.setCityIndex(position);
        showStreetInput();
    }

    private void removeSelectedItem() {
        MenuItem item;
        if ((item = cancelButton.getSelectedItem()) == null) {
            return;
        }
        int position = item.extraFlags;
        appState.setCityIndex(position);
        showStreetInput();
    }

    private void applyFolderName() {
        int index;
        if ((index = dateField.getSelectedIndex()) >= 0) {
            appState.pickSuggestion(index);
            display(buildPostcodeList());
            return;
        }
        String text = dateField.getText().trim();
        appState.setPostcode(text);
        if (appState.resolvedAddress != null) {
            showHouseNumberInput();
            return;
        }
        if (appState.cityName != null) {
            screenId = 4;
            showDialog(500, TextField2.createFromString(StringManager.getText(94), StringManager.getText(93), 16778498, this));
            appState.searchStreet(appState.streetInput);
        } else {
            showCityRequired();
        }
    }

    private void applyAddressEdit() {
        int index;
        if ((index = detailsMenu.getSelectedIndex()) >= 0) {
            appState.selectStreet(index);
            // A tab in the selected label marks an entry with further choices
            if (detailsMenu.getSelectedLabel().indexOf(9) > 0) {
                appState.pickSuggestion(index);
                display(buildPostcodeList());
                return;
            } else {
                showStreetInput();
                return;
            }
        }

        String text = detailsMenu.getText().trim();
        if (appState.isKnownStreet(text)) {
            display(buildStreetMatches());
            return;
        }

        if (text.length() == 0) {
            appState.setPostcode("");
            appState.setStreet("", -1);
            appState.setHouseNumber("");
            showDialog(604, TextField2.createFromString(StringManager.getText(488), StringManager.getText(93), 1032, this));
            return;
        }

        if (appState.cityName != null) {
            appState.setPostcode("");
            appState.setStreet(text, -1);
            appState.setHouseNumber(text);
            showStreetInput();
        } else {
            showDialog(500, TextField2.createFromString(StringManager.getText(94), StringManager.getText(93), 16778498, this));
            appState.searchStreet(text);
        }
    }

    private void selectFromList() {
        MenuItem item;
        if ((item = itemForm.getSelectedItem()) == null) {
            return;
        }
        int position = item.extraFlags;
        if (appState.streetNames == null || position < 0 || position >= appState.streetNames.length) {
            return;
        }

        appState.setStreet(appState.streetNames[position], position);

        if (appState.streetVariants[position] != -1) {
            showStreetVariants();
        } else {
            appState.setHouseNumber("");
            showHouseNumberInput();
        }
    }

    private void applyFieldValue() {
        MenuItem item;
        if ((item = secondItemForm.getSelectedItem()) == null) {
            return;
        }
        appState.setHouseNumber(item.text);
        showHouseNumberInput();
    }

    private void applyMoveTarget() {
        MenuItem item;
        if ((item = materialField.getSelectedItem()) == null) {
            return;
        }
        int position = item.extraFlags;
        if (appState.alternativeCities == null || position < 0 || position >= appState.alternativeCities.length) {
            return;
        }

        String first = appState.streetQuery;
        String last = appState.postcode;
        appState.setCity(appState.alternativeCities[position], appState.alternativeCode, appState.alternativeRegion, -1);
        appState.setCityIndex(-1);
        appState.setPostcode(last);

        screenId = 4;
        showDialog(500, TextField2.createFromString(StringManager.getText(94), StringManager.getText(93), 16778498, this));
        appState.searchStreet(first);
    }

    private void openContactFromList() {
        MenuItem item;
        if ((item = attrsForm.getSelectedItem()) == null) {
            return;
        }
        int position = item.extraFlags;
        if (appState.results != null && position >= 0 && position < appState.results.length) {
            appState.selectResult(position);
            finishAddress(appState);
        } else {
            return;
        }
    }

    private void openEntryFromList() {
        MenuItem item;
        if ((item = distancesForm.getSelectedItem()) == null) {
            return;
        }
        int position = item.extraFlags;
        if (appState.postcodeList != null && position >= 0 && position < appState.postcodeList.length) {
            appState.setPostcode(appState.postcodeList[position]);
            finishAddress(appState);
        } else {
            return;
        }
    }

    private void applySearchText() {
        String text;
        if ((text = heightField.getText().trim()).equals(appState.foundPostcode)) {
            if (appState.resultType == 25 && appState.results.length > 0) {
                showPostcodeResults();
                return;
            }
            if (appState.matchState == 2) {
                finishAddress(appState);
                return;
            }
        }
        appState.postcode = text;
        showHouseNumberInput();
    }

    private void showResults() {
        showResultList(null, 0, 0);
    }

    private void nextPendingAddress() {
        while ((nextAddress = locationSource.nextPendingPlace()) != null) {
            if ((nextAddress.flags & 2) == 0) {
                sendAddressUpdate();
                return;
            }
            pageOffset++;
        }
        navigateBack(false);
    }

    // Sends the next chunk of the file, or finishes once every byte has gone out
    private void uploadNextPart() {
        if (chunkIndex >= fileBytes.length) {
            finishUpload((String) null);
            return;
        }
        queueSize++;
        int size;
        if ((size = fileBytes.length - chunkIndex) > chunkSize) {
            size = chunkSize;
        }
        String path = "/j2me/J2MEUploadPart.asp";
        String body = new StringBuffer().append(uploadParams).append("&purl=").append(Connection.urlEncode(fileTitle)).append("&pprt=").append(queueSize)
                .append("&pptt=").append(chunkTotal).append("&ppos=").append(chunkIndex).append("&ptot=").append(fileBytes.length).toString();
        sendRequest = new Connection(path, body, true, this);
        sendRequest.setBody(fileBytes, chunkIndex, size);
        sendRequest.prepare();
        chunkIndex += size;
        chunkOffset = size;
        sendRequest.start();
    }

    private void applyNameField() {
        String text;
        if ((text = byteCountForm.getText().trim()).length() < 1) {
            TextField2.createPlain(StringManager.getText(514));
            return;
        }
        appState.searchName = text;
        appState.searchResults = null;
        showDialog(500, TextField2.createFromString(StringManager.getText(516), StringManager.getText(515), 16778498, this));
        appState.startNameSearch();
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
                appState.action = position;
                openPlace(target);
                return;
        }
    }

    public final void refreshLocation(boolean flag) {
        if (flag && gpsActive) {
            gpsInfo = GpsManager.getInstance().getFixCopy();
            if (gpsInfo != null) {
                useGpsFix(false);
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
            handleBack();
        }
    }

    private void backFromForm() {
        if (appState.state == 254) {
            closeMedia();
            return;
        }
        if (returnState == 9) {
            handleBack();
            return;
        }
        if (appState.action == 41) {
            handleBack();
            return;
        }
        showSearchResults();
    }

    private void backFromDetail() {
        if (appState.state == 254) {
            closeMedia();
            return;
        }
        if (returnState == 9) {
            handleBack();
            return;
        }
        if (appState.action == 41) {
            handleBack();
            return;
        }
        if (appState.routeInfo.stepCount > 0) {
            showHistory();
        } else {
            showSearchResults();
        }
    }

    private void backFromList() {
        if (returnState == 9) {
            showHistory();
            return;
        }
        if (returnState == 8) {
            showRecent();
            return;
        }
        if (returnState == 19) {
            backFromDetail();
            return;
        }
        if (appState.action == 41) {
            handleBack();
            return;
        }
        showLookupList();
    }

    private void cancelAction2() {
        showShareMenu();
    }

    private void handleBackKey() {
        switch (screenId) {
            case 1:
                handleBack();
                return;

            case 2:
                showCountryList();
                return;

            case 3:
                if (appState.cityName == null) {
                    showCityInput();
                } else {
                    showPostcodeInput();
                }
                return;

            case 4:
                if (appState.cityName == null) {
                    showStreetInput();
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
                showPostcodeInput();
                return;

            case 22:
                showCityInput();
                return;

            case 24:
                showPostcodeInput();
                return;

            case 25:
            case 35:
            case 45:
                if (appState.cityName == null) {
                    showPostcodeInput();
                } else {
                    showStreetInput();
                }
                return;

            case 34:
                showPostcodeInput();
                return;

            case 50:
                closeRouteInput();
                return;

            case 55:
                returnFromList();
                return;

            case 60:
            case 65:
                cancelAction2();
                return;

            case 67:
                closeSendOptions();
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
                handleBack();
                return;

            case 82:
                closeProjectType();
                return;

            case 83:
                showCategoryPad();
                return;

            case 84:
                handleBack();
                return;

            case 87:
                shutdownMedia();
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
                returnToMap(false);
                return;

            case 111:
                backFromForm();
                return;

            case 191:
                handleBack();
                return;

            case 200:
            case 201:
            case 203:
            case 214:
                handleBack();
                return;

            case 204:
                showHomeScreen();
                return;

            case 251:
                handleBack();
                return;

            case 252:
                showCostOptions();
                return;

            case 300:
                showMapScreen();
                return;

            case 301:
                returnFromDetails();
                return;

            case 302:
                shutdownMedia();
                return;

            case 400:
                exitToMenu();
                return;

            case 401:
                resumeView();
                return;

            case 402:
                onMapAction();
                return;

            case 411:
                restartView();
                return;

            case 412:
                onMapAction();
                return;

            case 420:
                showOptions();
                return;

            case 421:
                stopDownload(true);
                return;

            case 422:
                closeReport(true);
                return;

            case 423:
            case 424:
            case 425:
                showNameSearch();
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
        DataStore.supportId = TextUtil.timestamp();
        DataStore.saveSupportInfo();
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
            reader.setLine(conn.readLine());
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
        composeAddress.phoneNumber = first;
        messageText = second;
    }

    private void readSendFields() {
        String first = confirmDialogMenu.getFormattedValue(100).trim();
        String second = confirmDialogMenu.getFormattedValue(101).trim();
        String third = confirmDialogMenu.getFormattedValue(102).trim();
        messageBody = second;
        messageText = third;
        composeAddress = new Place();
        composeAddress.email = first;
    }

    private static void capDisplayCount() {
        if (DataStore.timeoutSec > 30) {
            DataStore.timeoutSec = 30;
        }
    }

    private void showOptions() {
        if (gridDialog != null) {
            Navigator.showScreen(gridDialog);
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
        buffer.append(nextAddress.toQuery());
        buffer.append(nextAddress.queryTail);
        sendRequest2 = new Connection("/j2me/J2MESetAddr.asp", buffer.toString(), true, this);
        sendRequest2.start();
    }

    private void rememberState() {
        gridDialog = Navigator.getHomeScreen();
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
        contactList2.setFlag(2048, contactList2.getSelectedIndex() < 0);
    }

    private void refreshFieldState3() {
        dateField.setFlag(2048, dateField.getSelectedIndex() < 0);
    }

    private void refreshFieldState4() {
        detailsMenu.setFlag(2048, detailsMenu.getSelectedIndex() < 0);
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
        if ((payload = GpsManager.buildReport(gpsInfo, place.position)) == null) {
            return;
        }
        postRequest(kind == 30 ? "/flitser.php" : "/trafficjamp.php", payload);
    }

    public final void showStatus() {
        showProgressScreen(51);
    }

    private void fetchNextAddress() {
        if (deferred) {
            showMessage(10002, "");
            return;
        }
        Place place;
        // Skip contacts that have no valid e-mail address
        while ((place = ContactScanner.getInstance().nextContact()) != null && !place.isEmailValid()) {
        }
        if (place == null) {
            showMessage(0, (String) null);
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

    private void startBinaryRequest(RouteRequest request, int mode) {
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
            DataStore.currentPlace.status = 0;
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
        buffer.append(lastLine.getDisplayName());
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
        buffer.append(lastLine.getDisplayName());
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
        DataStore.reportEvent(place.recordId, kind);
        fillMineList();
    }
}
