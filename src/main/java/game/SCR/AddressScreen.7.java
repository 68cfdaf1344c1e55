package game.SCR;

import game.ADR.AddressSearch;
import game.ADR.Category;
import game.ADR.DamageReport;
import game.ADR.FeedbackClient;
import game.ADR.Place;
import game.App;
import game.Database;
import game.GPS.GpsFix;
import game.GPS.GpsManager;
import game.IO.FileBrowser;
import game.IO.FormRequest;
import game.IO.HttpRequest;
import game.IO.PostRequest;
import game.IO.RequestListener;
import game.NAV.Navigator;
import game.Resources;
import game.UI.DialogListener;
import game.UI.Form;
import game.UI.ListItem;
import game.UI.ListListener;
import game.UI.ListView;
import game.UI.MessageBox;
import game.Utils;
import math.GeoPoint;
import math.Transform;

public final class AddressScreen implements ListListener, DialogListener, RequestListener {
    private ListView feedbackList;
    private AddressSearch search;
    private Place selectedPlace;
    private int listMode;
    private Transform transform;
    private int dialogId;
    private int state;
    private ListView presetList;
    private HttpRequest downloadRequest;
    private boolean refreshPending;
    private ListView menuList;
    private ListView optionList;
    private ListView toolList;
    private Form editForm;
    private Form inputForm;
    private Form detailForm;
    private int scrollOffset;
    private FormRequest searchRequest;
    private ListView recentList;
    private ListView recentMenu;
    public DamageReport report;
    private ListView infoList;
    private Form directionForm;
    private Form offsetForm;
    private ListView nearbyList;
    private FeedbackClient feedbackClient;
    private ListView favoriteList;
    private ListView favoriteMenu;
    private HttpRequest lookupRequest;
    private boolean confirmPending;
    private boolean sendPending;
    private Place currentPlace;
    private int positionSource;
    private boolean allowNavPosition;
    private boolean allowGpsPosition;
    private boolean waitingForGps;
    private GeoPoint position;
    private GpsFix fix;
    private boolean fixRequired;
    private HttpRequest infoRequest;
    private MessageBox dialog;
    private int activeStep;
    private GpsFix presetFix;
    private Place lastPlace;
    private int exportTotal;
    private Database exportCursor;
    private int exportMode;
    private int exportDone;
    private int exportFailed;
    private ListView storedList;
    private Form settingsForm;
    private ListView categoryList;
    private ListView resultList;
    private ListView cityList;
    private ListView streetList;
    private ListView poiList;
    private ListView contactList;
    private ListView routeList;
    private ListView categoryPoiList;
    private ListView searchList;
    private ListView nearbyPoiList;
    private ListView favoritePoiList;
    private ListView historyPoiList;
    private int sendTotal;
    private Database sendCursor;
    private int sendDone;
    private Place reportPlace;
    private int reportKind;
    private int reportType;
    private int reportReturnAction;
    private boolean sending;
    private GpsFix lastFix;
    private int retryCount;
    private HttpRequest checkRequest;
    private boolean showAllCategories;
    private PostRequest postRequest;
    private int nextAction;
    private HttpRequest tellAFriendRequest;
    private boolean uploadAfterPick;
    private String uploadTitle;
    private int pageIndex;
    private HttpRequest uploadRequest;
    private HttpRequest shareRequest;
    private HttpRequest versionRequest;
    private ListView[] tabLists;
    private int[] tabIds;
    private int savedMode;
    private int savedAction;

    private void showLocationForm(boolean keepValues) {
        if (report.locationType == 1) {
            showDirectionForm(keepValues);
            return;
        }
        showOffsetForm(keepValues);
    }

    private void showDirectionForm(boolean keepValues) {
        state = 402;
        if (directionForm == null) {
            directionForm = new Form("Liggingsgegevens", 3, this);
            directionForm.addNumberField(2000, "Afwijking (cm) :");
            directionForm.addSeparator();
            directionForm.addLabel(-1, "Richting van afwijking:");
            directionForm.addOption(1000, "Links");
            directionForm.addOption(1001, "Rechts");
            directionForm.addOption(1002, "Onder");
            directionForm.addOption(1003, "Boven");
        }
        if (!keepValues) {
            directionForm.setNumber(2000, 0, 0, 100000, 1);
            directionForm.resetField(2000);
            directionForm.selectOption(0);
            directionForm.focusField(2000);
        }
        directionForm.show();
    }

    private void showOffsetForm(boolean keepValues) {
        state = 412;
        if (offsetForm == null) {
            offsetForm = new Form("Liggingsgegevens", 3, this);
            offsetForm.addNumberField(2000, "Afwijking (cm) :");
        }
        if (!keepValues) {
            offsetForm.setNumber(2000, 0, 0, 100000, 1);
            offsetForm.resetField(2000);
            offsetForm.focusField(2000);
        }
        offsetForm.show();
    }

    private void showReportOnMap() {
        App.showOnMap(new Place(report.location), 0, false, 5, -1);
    }

    private void confirmReport() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Zijn de gegevens correct?\n\n");
        buffer.append("Type: ");
        buffer.append(report.getTypeName());
        buffer.append("\n");
        if (report.hasOffset() || report.hasDirection()) {
            buffer.append("Liggingsgegevens: ");
            report.appendLocation(buffer);
            buffer.append("\n");
        }
        if (report.cableInfo != null) {
            buffer.append("Leidinggegevens: ");
            buffer.append(report.cableInfo);
            buffer.append("\n");
        }
        showDialog(565, MessageBox.create(buffer.toString(), "", 1, this));
    }

    private void sendReport() {
        if (report.account.demo) {
            showDialog(564, MessageBox.create("Versturen is niet mogelijk voor de demo.", this));
            return;
        }
        if (dialogId != 566) {
            showDialog(566, MessageBox.create("Bezig met versturen van de feedback", "", 16778498, this));
        }
        feedbackClient.send(report);
    }

    private void onReportSent() {
        feedbackClient.clear();
        showDialog(Database.returnToMap ? 567 : 568,
                MessageBox.create("De melding is op de Atlas LineWatch server verwerkt en wordt als bewijsstuk 5 jaar bewaard.",
                "", 0, this));
    }

    private void showSettingsForm() {
        state = 80;
        if (settingsForm == null) {
            settingsForm = new Form(340, 2, this);
            addFormField(7000, new StringBuffer().append(Resources.getText(384)).append(":").toString());
            addFormField(7010, new StringBuffer().append(Resources.getText(385)).append(":").toString());
            String[] firstChoices = {Resources.getText(343), Resources.getText(344)};
            String[] secondChoices = {Resources.getText(345), Resources.getText(346)};
            settingsForm.getField(7004).setChoices(firstChoices, firstChoices[0]);
            settingsForm.getField(7014).setChoices(secondChoices, secondChoices[0]);
        }
        settingsForm.show();
    }

    public final void restart() {
        clearScreen();
        showMainMenu(false);
    }

    public final void startMode(int mode) {
        AddressSearch search = this.search;
        nextAction = -1;
        search.mode = -1;
        clearScreen();
        openItem(mode, false);
    }

    private void openCity() {
        Place place = getSelectedCity();
        if (place == null) {
            return;
        }
        showPlace(place);
    }

    private void openStreet() {
        Place place = getSelectedStreet();
        if (place == null) {
            return;
        }
        showPlace(place);
    }

    private void openStoredPlace(int id) {
        Place place = Database.getPlace(id);
        if (place == null) {
            openItem(id, true);
            return;
        }
        showPlace(place);
    }

    private void locate() {
        state = 91;
        fixRequired = search.mode == 8 || search.mode == 9 || search.mode == 10 || search.mode == 22 || search.mode == 41
                || search.mode == 27 || search.mode == 34 || search.mode == 30 || search.mode == 31
                || search.mode == 32 && Database.extendedModes;
        allowGpsPosition = search.mode != 27 && search.mode != 34;
        allowNavPosition = search.mode != 27 && search.mode != 34 && search.mode != 30 && search.mode != 31
                && search.mode != 32;
        GpsManager.getInstance().requestFix();
        fix = presetFix != null ? presetFix : GpsManager.getInstance().getFix();
        currentPlace = null;
        position = null;
        if (fix != null) {
            position = fix.position;
            usePositionFix();
            return;
        }
        useGpsPosition();
    }

    // Falls back to the navigator's location when no GPS position may be used.
    private void useNavigationPosition() {
        Place location = Navigator.getInstance().currentLocation;
        if (location != null && allowNavPosition) {
            currentPlace = new Place(location);
            position = location.position;
            currentPlace.isCurrentPosition = true;
            showDialog(521, MessageBox.create(new StringBuffer().append(Resources.getText(733)).append(" ").append(location.getDescription()).toString(), "", 1,
                    this));
            return;
        }
        waitForPosition();
    }

    private void useGpsPosition() {
        GpsManager.getInstance();
        position = GpsManager.getLastPosition();
        if (position != null && allowGpsPosition) {
            positionSource = 1;
            requestAddress(position);
            return;
        }
        useNavigationPosition();
    }

    private void openPoi() {
        Place place = getSelectedPoi();
        if (place == null) {
            return;
        }
        if (place.hasOnlineDetails()) {
            loadDetails(place, 33);
            return;
        }
        showPlace(place);
    }

    private void requestAddress(GeoPoint point) {
        showDialog(522, MessageBox.create(Resources.getText(375), Resources.getText(376), 16778498, this));
        search.reverseGeocode(point.getLatitude(), point.getLongitude(), 90);
    }

    public final void openPlace(Place place, int mode) {
        search.mode = mode;
        nextAction = 18;
        clearScreen();
        showPlace(place);
    }

    private void startSearch() {
        switch (search.mode) {
            case 6:
            case 7:
            case 27:
                if (!Database.ensureGps((DialogListener) null)) {
                    return;
                }
                break;
            default:
                break;
        }
        if (hasPendingScreen()) {
            showPendingScreen();
            return;
        }
        switch (search.mode) {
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
                clearScreen();
                break;
        }
        if (search.mode == 2 && tryResume(1)) {
            return;
        }
        if (nextAction != 0) {
            runAction(nextAction);
            return;
        }
        showDefault();
    }

    public final void start(int nextAction, GpsFix presetFix, int mode) {
        search.mode = mode;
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
        if (search.categoryId != 255) {
            search.categoryPage = 0;
        }
        search.categoryId = 255;
        search.categoryName = Resources.getCategoryName(search.categoryId);
        searchCategories();
    }

    private void selectCategory(Place center, int categoryId, int categoryPage) {
        resetResults();
        search.center = new Place(center);
        search.categoryId = categoryId;
        search.categoryPage = categoryPage;
        search.categoryName = Resources.getCategoryName(search.categoryId);
        searchCategory();
    }

    private void setCenter(Place center) {
        resetResults();
        search.center = new Place(center);
        searchAround();
    }

    private void searchAroundCenter() {
        resetResults();
        if (search.resultCount == 0) {
            showDialog(536, MessageBox.create(Resources.getText(593), "", 1, this));
            return;
        }
        searchAround();
    }

    private void startExport(int exportMode) {
        state = 215;
        this.exportMode = exportMode;
        exportTotal = Database.pendingCount();
        exportDone = 0;
        exportFailed = 0;
        exportCursor = Database.pendingList();
        exportNext();
    }

    private void loadDetails(Place place, int mode) {
        this.selectedPlace = place;
        if (place.detailsId.length() == 0) {
            showDialog(552, MessageBox.create(Resources.getText(844), Resources.getText(237), 263, this));
            return;
        }
        if (place.detailsId.length() == 0) {
            showNoDetails();
            return;
        }
        showDialog(500, MessageBox.create(Resources.getText(102), Resources.getText(101), 16778498, this));
        search.loadDetails(place, mode);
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
        clearScreen();
        if (!Utils.hasText(Database.tellAFriendText)) {
            Database.tellAFriendText = "Free mobile phone navigation with RoadAtlas.\nDownload now:\nhttp://roadatlas.example.\n\nSent by:";
        }
        if (!Utils.hasText(Database.tellAFriendSubject)) {
            Database.tellAFriendSubject = "Free navigation with RoadAtlas";
        }
        // A message fetched within the last hour is reused.
        if (Database.tellAFriendTime != 0 && Utils.currentTime() - Database.tellAFriendTime < 3600000) {
            showTellAFriend();
            return;
        }
        showDialog(560, MessageBox.create("Getting tell-a-friend message", null, 17827074, this));
        tellAFriendRequest = new HttpRequest("http://roadatlas.example/taf/gettaf.php", null, false, this);
        tellAFriendRequest.start();
    }

    public final void showAbout() {
        clearScreen();
        showSection(2);
    }

    private void exportAll() {
        startExport(1);
    }

    private void startSending(int count) {
        if (count <= 0) {
            MessageBox.create("Nothing to send.", Resources.getText(729), 768, null);
            return;
        }
        sendTotal = Database.pendingCount();
        sendDone = 0;
        sendCursor = Database.pendingList();
        sendNext();
    }

    private void showPending() {
        showPendingList();
    }

    public final void openRouteOptions() {
        if (Navigator.getInstance().navigating) {
            showDialog(519, MessageBox.create(Resources.getText(521), Resources.getText(212), 8389633, this));
            return;
        }
        App.openScreen(0, 18);
    }

    public final void checkVersion() {
        showDialog(537, MessageBox.create(Resources.getText(596), Resources.getText(595), 16778498, this));
        versionRequest = new HttpRequest("/j2me/J2MEVersion.asp", "check=1", true, this);
        versionRequest.start();
    }

    private void chooseRouteStart() {
        state = 81;
        savedAction = nextAction;
        savedMode = search.mode;
        Navigator navigator = Navigator.getInstance();
        if (navigator.hasCurrentLocation()) {
            showDialog(512, MessageBox.create(new StringBuffer().append(Resources.getText(519)).append("\n").append(navigator.currentLocation.getDescription()).toString(),
                    Resources.getText(518), 1025, this));
            return;
        }
        askRouteStart();
    }

    private void routeTo(Place place) {
        nextAction = savedAction;
        search.mode = savedMode;
        App.navigateTo(place, savedMode != 26 && savedMode != 39 ? routeTypeFor(savedMode) : 292);
    }

    private void askRouteStart() {
        showDialog(513, MessageBox.create(Resources.getText(520), Resources.getText(518), 774, this));
    }

    private void openContact() {
        Place place = getSelectedContact();
        if (place == null) {
            return;
        }
        showPlace(place);
    }

    private void toggleSortOrder() {
        Database.sortAlphabetical = !Database.sortAlphabetical;
        Database.saveSettings();
        fillResultList();
    }

    private void fillStoredList() {
        if (storedList == null) {
            return;
        }
        Database places = Database.storedPlaces();
        int selected = storedList.getSelectedIndex();
        storedList.clear();
        Place place;
        while ((place = places.next()) != null) {
            String label = place.getLabel();
            ListItem item = storedList.addItem(new ListItem(9300, label, null, place.id));
            item.detail = place.getAddress();
            if (Utils.hasText(place.note)) {
                item.flags |= 0x1000;
            }
        }
        if (selected >= 0) {
            storedList.select(selected);
        }
    }

    private void fillRecentList() {
        if (recentList == null) {
            return;
        }
        int selected = recentList.getSelectedIndex();
        recentList.clear();
        Database places = Database.recentPlaces(1);
        int count = 0;
        Place place;
        while ((place = places.next()) != null) {
            recentList.addItem(createRecentItem(9000, place));
            count++;
        }
        boolean empty = count == 0;
        if (empty) {
            recentList.addItem(new ListItem(118));
        }
        recentList.update();
        recentList.select(selected);
        recentMenu.setCommandEnabled(4, !empty);
        recentMenu.setCommandEnabled(114, !empty);
        recentMenu.setCommandEnabled(115, !empty);
        recentMenu.setCommandEnabled(116, !empty);
        recentMenu.setCommandEnabled(176, !empty);
    }

    private void fillNearbyList() {
        if (nearbyList == null) {
            return;
        }
        int selected = nearbyList.getSelectedIndex();
        nearbyList.clear();
        Database places = Database.nearbyPlaces(3, Place.keyFor(search.filter));
        int count = 0;
        Place place;
        while ((place = places.next()) != null) {
            nearbyList.addItem(createNearbyItem(9400, place));
            count++;
        }
        if (count == 0) {
            nearbyList.addItem(new ListItem(118));
        }
        nearbyList.update();
        nearbyList.select(selected);
    }

    private void fillFavoriteList() {
        if (favoriteList == null) {
            return;
        }
        int selected = favoriteList.getSelectedIndex();
        favoriteList.clear();
        Database places = Database.favoritePlaces(3);
        int count = 0;
        Place place;
        while ((place = places.next()) != null) {
            favoriteList.addItem(createFavoriteItem(9100, place));
            count++;
        }
        boolean empty = count == 0;
        if (empty) {
            favoriteList.addItem(new ListItem(118));
        }
        favoriteList.update();
        favoriteList.select(selected);
        favoriteMenu.setCommandEnabled(4, !empty);
        favoriteMenu.setCommandEnabled(184, !empty);
    }

    private void fillFeedbackList() {
        if (feedbackList == null) {
            return;
        }
        int selected = feedbackList.getSelectedIndex();
        feedbackList.clear();
        Place[] items = feedbackClient.items;
        int length = items.length;
        for (int index = 0; index < length; index++) {
            feedbackList.addItem(createFeedbackItem(9000, items[index]));
        }
        if (length == 0) {
            feedbackList.addItem(new ListItem(118));
        }
        feedbackList.update();
        feedbackList.select(selected);
    }

    // Without the full list only the eight most used categories are shown.
    private void fillCategoryList() {
        Category[] categories = Resources.getCategories();
        categoryList.setTabbed(false);
        categoryList.setFlag(64, !showAllCategories);
        int remaining;
        if (showAllCategories) {
            Category.sortByName(categories);
            remaining = categories.length;
            categoryList.setFlag(2097152, false);
        } else {
            categoryList.addText(Resources.getText(503), -1);
            Category.sortByUsage(categories);
            remaining = 8;
            categoryList.setFlag(2097152, true);
        }
        for (int index = 0; index < categories.length; index++) {
            if (!categories[index].hidden && categories[index].visible
                    && (showAllCategories || categories[index].usage != 0)) {
                categoryList.addEntry(categories[index].name, categories[index].id, categories[index].icon);
                if (--remaining <= 0) {
                    break;
                }
            }
        }
        categoryList.selectId(search.categoryId);
        categoryList.show();
    }

    private void fillResultList() {
        StringBuffer buffer = new StringBuffer();
        Database places = Database.resultPlaces(Database.sortAlphabetical ? 1 : search.sortOrder == 2 ? 4 : 5);
        int selected = resultList.getSelectedIndex();
        resultList.setTitle(search.getTitle(false), 16711680);
        resultList.setTabbed(true);
        boolean showDistance = search.center != null;
        Place place;
        while ((place = places.next()) != null) {
            buffer.setLength(0);
            if (showDistance) {
                if (place.distance > 0) {
                    buffer.append(Utils.formatDistance(place.distance));
                    if (search.sortOrder == 2) {
                        buffer.append(" (");
                        buffer.append(place.duration / 60);
                        buffer.append(")\t");
                    } else {
                        buffer.append("\t");
                    }
                } else {
                    buffer.append(Utils.formatDistance(place.airDistance));
                    buffer.append("\t");
                }
                buffer.append("  ");
            }
            if (place.marked != 0) {
                buffer.append("*");
            }
            buffer.append(place.name);
            String subtitle;
            if (place.type == 102 && Utils.hasText(subtitle = place.getSubtitle())) {
                buffer.append(", ");
                buffer.append(subtitle);
            }
            ListItem item = resultList.addText(buffer.toString(), place.id);
            if (place.type == 9999) {
                buffer.setLength(0);
                boolean renamed = !place.fullName.equals(place.name);
                if (renamed) {
                    buffer.append(place.fullName);
                    buffer.append("\n");
                }
                buffer.append(place.fields[1]);
                buffer.append(":");
                buffer.append(place.fields[2]);
                if (!renamed) {
                    buffer.append("\n");
                    buffer.append(place.getAddress());
                }
                item.detail = buffer.toString();
            } else if (Utils.hasText(place.description)) {
                item.detail = place.description;
            } else {
                item.detail = place.getAddress();
            }
            if (Utils.hasText(place.note)) {
                item.flags |= 0x1000;
            }
        }
        if (selected >= 0) {
            resultList.select(selected);
        }
    }

    private void updateGpsWaitText() {
        String status = GpsManager.getInstance().status.getText();
        String text = status != null
                ? new StringBuffer().append(Resources.getText(351)).append("\n\n\u0005").append(status).toString() : Resources.getText(351);
        if (dialog != null) {
            dialog.setText(text);
        }
    }

    private void fillPresetList() {
        Place[] presets = Resources.getPresets();
        int length = presets.length;
        for (int index = 0; index < length; index++) {
            Place place = presets[index];
            ListItem item = presetList.addItem(new ListItem(9200, place.name, null, index));
            item.detail = place.getAddress();
        }
    }

    public final void startUpload(String uploadTitle, String path, byte[] data, boolean uploadAfterPick, boolean allowAll) {
        if (uploadRequest != null && dialog != null) {
            dialog.show();
            return;
        }
        this.uploadAfterPick = uploadAfterPick;
        this.uploadTitle = uploadTitle;
        if (path == null && data == null) {
            FileBrowser.open(FileBrowser.getRootPath(), Resources.getText(97), allowAll ? 2 : 0, this);
            return;
        }
        upload(path, data);
    }

    private void waitForPosition() {
        fix = GpsManager.getInstance().getFix();
        if (fix == null) {
            if (Database.ensureGps(this)) {
                showDialog(508, MessageBox.create(Resources.getText(351), null, 17827074, this));
                updateGpsWaitText();
                waitingForGps = true;
                GpsManager.getInstance().requestFix();
                return;
            }
            finishLocating(true);
        } else {
            finishLocating(false);
        }
    }

    private void refreshCurrentList() {
        ListView list;
        switch (state) {
            case 2:
                refreshHome();
                return;
            case 4:
                refreshMapView();
                return;
            case 12:
                list = poiList;
                break;
            case 14:
                list = categoryPoiList;
                break;
            case 25:
                list = favoritePoiList;
                break;
            case 34:
                list = nearbyPoiList;
                break;
            case 35:
                list = historyPoiList;
                break;
            case 252:
                list = storedList;
                break;
            default:
                return;
        }
        list.repaint();
    }

    public final void onRequestComplete(HttpRequest request, int status) {
        String response = request.getResponse();
        if (request == postRequest) {
            onPostResult(status, response);
        }
        if (request == searchRequest) {
            onSearchResult(status, response);
        }
        if (request == lookupRequest) {
            onLookupResult(status, response);
        }
        if (request == versionRequest) {
            onVersionResult(status, response);
        }
        if (request == uploadRequest) {
            onUploadSent(request, status);
        }
        if (request == downloadRequest) {
            onDownloadResult(status);
        }
        if (request == infoRequest) {
            onInfoResult(status, response);
        }
        if (request == checkRequest) {
            onCheckResult(status, response);
        }
        if (request == tellAFriendRequest) {
            onTellAFriendLoaded();
        }
        if (request == shareRequest) {
            onShareLoaded();
        }
    }

    public final int getRequestProgress(HttpRequest request) {
        if (request == uploadRequest) {
            return uploadProgress();
        }
        if (request == downloadRequest) {
            return downloadProgress();
        }
        if (request == infoRequest) {
            return infoProgress(request);
        }
        if (request == tellAFriendRequest) {
            return tellAFriendProgress(request);
        }
        if (request == shareRequest) {
            return shareProgress(request);
        }
        return 0;
    }

    public final boolean onRequestProgress(HttpRequest request, int done, int total) {
        if (dialog != null) {
            if (dialogId == 543) {
                updateEventProgress(done);
            } else if (dialogId == 539) {
                dialog.setProgress(done, total);
            }
        }
        return true;
    }
}
