package game.SCR;

import game.DataStore;
import game.DeviceProfile;
import game.Navigator;
import game.StringManager;
import game.TextUtil;
import game.ADR.Place;
import game.ADR.RankedEntry;
import game.ADR.ScreenState;
import game.GPS.GpsManager;
import game.GPS.GpsStatus;
import game.IO.Connection;
import game.IO.ConnectionListener;
import game.IO.FileBrowser;
import game.MEDIA.MediaCodec;
import game.NAV.RouteGuide;
import game.UI.Callback;
import game.UI.CommandListener2;
import game.UI.Form2;
import game.UI.ListMenu;
import game.UI.MenuItem;
import game.UI.TextField2;
import game.UI.WidgetScreen;
import math.Coordinate;

import java.util.Vector;

public final class AddressScreen implements Callback, CommandListener2, ConnectionListener {
    private ScreenState appState;
    private Place edited;
    private Place lineFilter;
    private Place selected;
    private Place previousPlace;
    private Place pendingPlace;
    private int listOffset;
    private Coordinate position;
    private int createScreenId;
    public static byte[] savedBytes;
    private Connection activeRequest;
    private boolean uploadRequested;
    private ListMenu mainMenu;
    private ListMenu optionsMenu;
    private Form2 editForm;
    private int selectionCount;
    private ListMenu categoryMenu;
    private ListMenu sortMenu;
    private Form2 newAddressForm;
    private int scrollPos;
    private Connection statusRequest;
    private boolean detailsChanged;
    private Place searchPlace;
    private boolean listDirty;
    private String[] choices;
    private ListMenu addressList;
    private Connection downloadRequest;
    private TextField2 progressDialog;
    private Form2 detailForm;
    private int menuLevel;
    private int listIndex;
    private Place currentPlace;
    private WidgetScreen widgetScreen;
    private int resultCount;
    private GpsStatus gpsStatus;
    private Form2 coordinateForm;
    private Form2 contextMenu;
    private ListMenu contactList;
    private ListMenu dateField;
    private ListMenu prefixList;
    private String bodyText;
    private String composedText;
    private boolean detailsShown;
    private int mode;
    private int activeField;
    private boolean bulkMode;
    private int previousStyle;
    private String messageBody;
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

    private void showSendOptions() {
        createScreenId = 302;
        ListMenu listMenu;
        (listMenu = new ListMenu(749, this)).addItem(new MenuItem(750, 268435458));
        listMenu.addItem(new MenuItem(751, 268435458));
        listMenu.addItem(new MenuItem(752, 268435458));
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
        AddressScreen addressScreen;
        int n;
        final String f;
        String f2;
        final int n2;
        if (lineFilter.compareTo(place) == 0) {
            addressScreen = this;
            n = 518;
            f = StringManager.get(522);
            f2 = StringManager.get(213);
            n2 = 8388871;
        }
        else {
            if (edited == null) {
                edited = new Place();
            }
            edited.copyFrom(place);
            final StringBuffer sb;
            (sb = new StringBuffer()).append("\u0002");
            sb.append(String.valueOf(StringManager.get(169)) + " " + lineFilter.getSummary() + "\n\n");
            sb.append(String.valueOf(StringManager.get(170)) + " " + edited.getSummary());
            sb.append("\u0004");
            addressScreen = this;
            n = 517;
            f = sb.toString();
            f2 = StringManager.get(213);
            n2 = 8388614;
        }
        addressScreen.showDialog(n, TextField2.build(f, f2, n2, this));
    }

    private void onAddressChangeAnswered(final boolean b) {
        if (b) {
            Navigator.replacePlace(lineFilter, edited, false);
            return;
        }
        refreshView();
    }

    private void saveNewAddress() {
        final Place place;
        (place = new Place()).name = this.newAddressForm.getText(100).trim();
        place.address = this.newAddressForm.getText(101).trim();
        place.phone = this.newAddressForm.getText(102).trim();
        place.note = this.newAddressForm.getText(103).trim();
        if (!Place.isValidName(place.phone)) {
            TextField2.createPlain(StringManager.get(531));
            return;
        }
        place.applyDefaults(DataStore.defaultPlace, true);
        DataStore.settings = place;
        DataStore.saveAllPlaces();
        Connection.clearSession();
        finishSetup(true);
    }

    private void onRetryAnswered(final boolean b) {
        if (!b) {
            TextField2.createPlain(StringManager.get(192));
            return;
        }
        this.checkGps();
    }

    private static void onLevelSelected(final MenuItem menuItem) {
        if (menuItem.id > 8000 && menuItem.id < 8100) {
            DataStore.timeoutSec = menuItem.id - 8000;
            DataStore.saveProfile();
        }
    }

    private void dispatchState() {
        switch (appState.state) {
            case 26:
            case 39:
            case 40: {
                showOrderNotes();
                break;
            }
            case 41: {
                RouteGuide.getInstance().startRoute(appState.selectedPlace);
                Navigator.goHome(true);
                break;
            }
            default: {
                this.textIdForType(appState.selectedPlace);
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
        if ((n = mapKeyToLevel(menuItem.id)) >= 0) {
            DataStore.selectedMode = n;
            DataStore.saveProfile();
            if (appState.state != -1) {
                this.refreshView();
            }
        }
    }

    private void buildAndSendMessage() {
        final StringBuffer sb = new StringBuffer();
        if (phase == 6012 && !RouteGuide.getInstance().hasRoute()) {
            if (appState.state == 29) {
                Navigator.switchTo(1);
                return;
            }
            this.showDialog(550, TextField2.build(StringManager.get(843), StringManager.get(729), 256, this));
            return;
        }
        if (phase == 6999) {
            GpsManager.getInstance().setTargetName(this.nextAddress.name);
            this.onExitAction(false);
            return;
        }
        String suffix;
        if ((appState.state == 29 || appState.state == 28) && (suffix = (DataStore.gpsSource.length() > 0) ? DataStore.gpsSource : ((DataStore.mapRegion.length() > 0) ? DataStore.mapRegion : TextUtil.getUtf8Bytes(DataStore.secretA))).length() > 0) {
            final Place nextAddress = this.nextAddress;
            nextAddress.name = new StringBuffer().append(nextAddress.name).append("_").append(suffix).toString();
        }
        sb.append("&sc=");
        sb.append(phase);
        if (extras != null) {
            extras.appendTo(true, sb);
        }
        this.nextAddress.detail = sb.toString();
        this.nextAddress.kind = phase;
        DataStore.addOutgoing(this.nextAddress);
        this.onExitAction(false);
    }

    private void submitSearchAddress() {
        final String s;
        if (!Place.isValidName(s = this.contextMenu.getText(537).trim())) {
            TextField2.createPlain(StringManager.get(531));
            return;
        }
        (this.composeAddress = new Place()).phone = s;
        DataStore.setHomePlace(this.composeAddress);
        this.sendMessage(s, null, null, false, false);
    }

    private void onExitAnswered(final boolean b) {
        if (b) {
            this.openWith(4, null, 43);
        }
    }

    private void restoreStateAndAddress(final Place place) {
        appState.state = mode;
        returnState = previousStyle;
        if (place != null) {
            DataStore.setHomePlace(place);
        }
        this.rebuildList(false);
    }

    private void onOpenAnswered(final boolean b) {
        if (b) {
            this.textIdForType(DataStore.lastPlace);
            return;
        }
        this.showOverview();
    }

    private void prepareUpload(final String s, byte[] array) {
        if (array == null) {
            array = FileBrowser.readAll(s);
        }
        this.fileName = s;
        this.fileBytes = array;
        if (array == null || array.length == 0) {
            this.showMessage(StringManager.get(99));
            return;
        }
        if (array.length > 10000) {
            this.showDialog(541, TextField2.build(String.valueOf(TextUtil.formatSize(array.length)) + " " + StringManager.get(726), StringManager.get(97), 513, this));
            return;
        }
        this.beginUpload(true);
    }

    private void beginUpload(final boolean b) {
        if (!b) {
            if (this.sendRequest != null) {
                this.sendRequest.cancel();
            }
            this.showInfoText(StringManager.get(183));
            return;
        }
        this.uploadNextPart2();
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
            if ((s5 = GpsManager.buildPositionQuery(MediaCodec.encode(this.fileBytes), null)) == null) {
                this.progressDialog.dismiss();
                this.showMessage(StringManager.get(143));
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
        AddressScreen addressScreen;
        int size;
        // Fast devices and demo mode send the data in 40000-byte chunks.
        if (!DeviceProfile.fastDevice && !DataStore.demoMode) {
            addressScreen = this;
            size = 0;
        }
        else {
            addressScreen = this;
            size = 40000;
        }
        addressScreen.chunkSize = size;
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
            Navigator.openScreen(0, 18);
            return;
        }
        Navigator.goHome(true);
    }

    private void showRecipientConfirm(final Place place) {
        if (lineFilter == null) {
            lineFilter = new Place();
        }
        lineFilter.copyFrom(place);
        appState.state = 19;
        final StringBuffer sb;
        (sb = new StringBuffer()).append("\u0002");
        sb.append(String.valueOf(StringManager.get(169)) + " " + lineFilter.getSummary());
        sb.append("\u0004");
        this.showDialog(516, TextField2.build(sb.toString(), StringManager.get(212), 8388614, this));
    }

    private void onDiscardAnswered(final boolean b) {
        if (!b) {
            appState.state = 18;
        }
        this.refreshView();
    }

    public final void openAddress(final Place place) {
        if (appState.state == 26) {
            appState.state = 39;
        }
        this.textIdForType(place);
    }

    private void onBackAnswered(final boolean b) {
        if (b) {
            this.openMode(0, 20);
            return;
        }
        returnState = commandId;
        appState.state = countA;
        this.restoreView();
    }

    private void onCallAnswered(final boolean b) {
        if (b) {
            this.showDistanceList(RouteGuide.getInstance().distanceIndex);
            return;
        }
        this.showCallOptions();
    }

    private static MenuItem makeAddressItem(final int n, final Place place) {
        final String s = place.getTitle();
        final MenuItem menuItem;
        (menuItem = new MenuItem(n, s, null, place.icon)).subtitle = new StringBuffer().append(place.address).append("\n").append(place.getLocationText()).toString();
        // Items whose place carries a note get marked.
        if (TextUtil.isNotEmpty(place.note)) {
            menuItem.flags |= 0x1000;
        }
        return menuItem;
    }

    private static MenuItem makeSummaryItem(final int n, final Place place) {
        final String s = place.getTitle();
        final MenuItem menuItem;
        (menuItem = new MenuItem(n, s, null, place.icon)).subtitle = ((place.kind == 6) ? place.getMessageText() : place.getLocationText());
        if (TextUtil.isNotEmpty(place.note)) {
            menuItem.flags |= 0x1000;
        }
        return menuItem;
    }

    private static MenuItem makeNameItem(final int n, final Place place) {
        final StringBuffer sb;
        (sb = new StringBuffer()).setLength(0);
        sb.append(place.name);
        final MenuItem menuItem = new MenuItem(n, sb.toString(), null, place.icon);
        sb.setLength(0);
        sb.append(place.getLocationText());
        if (TextUtil.isNotEmpty(place.extra)) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(place.extra);
        }
        menuItem.subtitle = sb.toString();
        if (TextUtil.isNotEmpty(place.note)) {
            menuItem.flags |= 0x1000;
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
        (menuItem = new MenuItem(n, sb.toString(), null, place.icon)).highlightEnd = menuItem.text.indexOf(' ') + 1;
        sb.setLength(0);
        String p4;
        if ((p4 = place.getSubtitle()).length() == 0 && source != 2) {
            p4 = place.getPhoneText();
        }
        sb.append(p4);
        if (place.name != null && place.name.length() > 0 && source != 1) {
            sb.append(new StringBuffer().append(", ").append(place.name).toString());
        }
        menuItem.subtitle = sb.toString();
        if (TextUtil.isNotEmpty(place.note)) {
            menuItem.flags |= 0x1000;
        }
        return menuItem;
    }

    private void loadPage(final int n, final String s) {
        this.coordinateForm.addTitle(-1, s);
        this.coordinateForm.addNumberField(n + 0, "");
        this.coordinateForm.addNumberField(n + 1, "\u00b0");
        this.coordinateForm.addFieldPair(n + 2, n + 3, "\"");
        this.coordinateForm.addSuffix(n + 4, "  ");
        this.coordinateForm.endRow();
        this.coordinateForm.setRange(n + 0, 0, 0, 359, 0);
        this.coordinateForm.setRange(n + 1, 0, 0, 59, 0);
        this.coordinateForm.setRange(n + 2, 0, 0, 59, 0);
        this.coordinateForm.setRange(n + 3, 0, 0, 9, 0);
        this.coordinateForm.enableInput(n + 0);
        this.coordinateForm.enableInput(n + 1);
        this.coordinateForm.enableInput(n + 2);
        this.coordinateForm.enableInput(n + 3);
    }

    public static ListMenu createDisplayOptionsForm(final int n, final Callback callback) {
        final ListMenu listMenu = new ListMenu(426, callback);
        final int n2 = (n == 0) ? 268435458 : 0;
        final int n3 = (n == 2) ? 0 : 16;
        listMenu.addItem(new MenuItem(439, n2));
        listMenu.addItem(new MenuItem(440, n2));
        listMenu.addItem(new MenuItem(441, n2));
        listMenu.addItem(new MenuItem(442, n2));
        listMenu.addItem(new MenuItem(443, n2));
        listMenu.addItem(new MenuItem(444, n2));
        listMenu.addItem(new MenuItem(445, n2));
        listMenu.addItem(new MenuItem(446, n2));
        listMenu.addItem(new MenuItem(447, n2 | n3));
        if (n != 2) {
            listMenu.addItem(new MenuItem(599, 268435457));
            listMenu.setFlag(1, true);
        }
        else {
            listMenu.setStyle(21);
        }
        if (n != 0) {
            listMenu.setFlag(16779264, true);
            listMenu.setFlag(16, false);
        }
        int n4;
        if (n != 2) {
            n4 = DataStore.selectedMode;
        }
        else if ((n4 = RouteGuide.getInstance().displayMode) != 0) {
            if (n4 == 3) {
                n4 = 0;
            }
        }
        else {
            n4 = 3;
        }
        listMenu.findGroup(439).setChecked(439 + n4, true);
        listMenu.setItemValue(599, DataStore.selectedCode);
        return listMenu;
    }

    private void prepareSendFields() {
        this.composedText = "";
        this.bodyText = "";
        this.detailsShown = false;
        AddressScreen addressScreen;
        String messageText;
        if (this.activeField == 0) {
            if (this.bulkMode) {
                this.buildShareText();
            }
            else {
                this.buildShareTextShort();
            }
            addressScreen = this;
            messageText = DataStore.supportMail;
        }
        else {
            if (this.bulkMode) {
                this.buildLocationText();
            }
            else if (this.mode == 24) {
                this.buildLocationShort();
            }
            else {
                this.buildLocationCode();
            }
            addressScreen = this;
            messageText = DataStore.supportPhone;
        }
        addressScreen.messageText = messageText;
        this.messageBody = this.composedText;
        this.attachmentFlag = this.detailsShown;
    }

    private void showPickedAddress(final Place selected) {
        this.selected = selected;
        this.showDialog(505, TextField2.build(this.selected.getSummary(), StringManager.get(244), 8389633, this));
    }

    private void sendAlertRequest(final int createScreenId, final Place place) {
        this.createScreenId = createScreenId;
        this.lineIndex = ((appState.state != 40) ? 0 : 1);
        this.addressArray[this.lineIndex] = place;
        this.indexArray[this.lineIndex] = appState.state;
        this.rowIndexes[this.lineIndex] = returnState;
        this.rowStates[this.lineIndex] = this.createScreenId;
        final boolean b = createScreenId == 105;
        final int menuIndex = b ? 0 : 1;
        ListMenu listMenu;
        if ((listMenu = this.itemArray[menuIndex]) == null) {
            (listMenu = new ListMenu(292, this)).setFlag(1, true);
            listMenu.setFlag(16, true);
            if (DeviceProfile.extraMenus) {
                listMenu.addItem(new MenuItem(801, 0, "Leidingen adressen", 0));
            }
            listMenu.addItem(new MenuItem(294));
            listMenu.addItem(new MenuItem(296));
            listMenu.addItem(new MenuItem(124));
            listMenu.addItem(new MenuItem(293));
            if (!b) {
                listMenu.addItem(new MenuItem(901, 0, StringManager.get(239), 0));
            }
            listMenu.addItem(new MenuItem(800));
            listMenu.addItem(new MenuItem(702, 128));
            listMenu.addItem(new MenuItem(298));
            if (b) {
                listMenu.addItem(new MenuItem(592));
            }
            listMenu.addItem(new MenuItem(825));
            listMenu.addItem(new MenuItem(64));
            this.itemArray[menuIndex] = listMenu;
        }
        listMenu.setItemHidden(298, !TextUtil.isNotEmpty(place.note));
        listMenu.setItemDisabled(296, appState.state != 39);
        listMenu.setItemDisabled(702, returnState != 21);
        listMenu.setItemHidden(825, returnState != 21);
        listMenu.show();
    }

    public final void uploadRoute(final boolean requested) {
        if (this.activeRequest != null && this.progressDialog != null) {
            this.progressDialog.bringToFront();
            return;
        }
        AddressScreen.savedBytes = null;
        this.uploadRequested = requested;
        this.showDialog(539, TextField2.build(StringManager.get(187), StringManager.get(186), 1050114, this));
        (this.activeRequest = new Connection("/uploadroute/route.dat", null, false, this)).connect();
    }

    private void dispatchListUpdate() {
        switch (this.createScreenId) {
            case 2: {
                this.filterContactList();
                break;
            }
            case 3: {
                this.filterRouteNames();
                break;
            }
            case 4: {
                this.filterByPrefix();
                break;
            }
            case 101: {
                this.enableBy();
                break;
            }
        }
    }

    private void filterContactList() {
        final StringBuffer sb = new StringBuffer();
        final ListMenu contactList = this.contactList;
        if (contactList.getItemCount() > 1) {
            this.detailsChanged = (contactList.getSelectedIndex() < 0);
        }
        contactList.clear(false);
        contactList.addEntry(StringManager.get(484), -1);
        final String trim = contactList.getFilterText().trim().toLowerCase();
        int n3 = 0;
        if (!DataStore.compactLists) {
            final int category = this.appState.category;
            RankedEntry rankedEntry = null;
            final boolean singleChar = trim.length() == 1;
            final Vector entries;
            final int size = (entries = DataStore.getEntries()).size();
            for (int i = 0; i < size; ++i) {
                final RankedEntry rankedEntry2 = (RankedEntry)entries.elementAt(i);
                if ((category == 0 || rankedEntry2.category == category) && rankedEntry2.title != null && rankedEntry2.title.length() != 0
                        && (rankedEntry == null || rankedEntry.compareGroup(rankedEntry2) != 0)) {
                    rankedEntry = rankedEntry2;
                    boolean matches;
                    if (singleChar) {
                        matches = rankedEntry2.title.compareTo(trim) >= 0 || rankedEntry2.altTitle.compareTo(trim) >= 0;
                    }
                    else {
                        matches = rankedEntry2.title.startsWith(trim) || rankedEntry2.altTitle.startsWith(trim);
                    }
                    if (matches) {
                        sb.setLength(0);
                        if (category == 0) {
                            sb.append("[" + StringManager.categoryName(rankedEntry2.category, true) + "] ");
                        }
                        sb.append(rankedEntry2.title);
                        if (rankedEntry2.altTitle.length() > 0) {
                            sb.append(" (" + rankedEntry2.altTitle + ")");
                        }
                        if (rankedEntry2.tag.length() > 0) {
                            sb.append(" [" + rankedEntry2.tag + "]");
                        }
                        contactList.addEntry(sb.toString(), i);
                        ++n3;
                    }
                }
            }
        }
        contactList.setFocusMode(!this.detailsChanged && n3 > 0 ? 1 : 0);
    }

    private void filterRouteNames() {
        final StringBuffer sb = new StringBuffer();
        this.dateField.clear(false);
        this.dateField.addEntry(StringManager.get(484), -1);
        final String lc = this.dateField.getFilterText().trim().toLowerCase();
        int count = 0;
        RankedEntry anchor = this.appState.routeAnchor;
        if (!DataStore.compactLists && anchor != null && anchor.groupKey != null && anchor.groupKey.length() > 0) {
            int index = -1;
            boolean inGroup = false;
            final Vector entries;
            final int size = (entries = DataStore.getEntries()).size();
            for (int i = 0; i < size; ++i) {
                final RankedEntry rankedEntry = (RankedEntry)entries.elementAt(i);
                if (anchor.compareGroup(rankedEntry) != 0) {
                    if (inGroup) {
                        break;
                    }
                }
                else if (anchor.compareSubgroup(rankedEntry) != 0) {
                    if (inGroup) {
                        break;
                    }
                }
                else {
                    inGroup = true;
                    if (rankedEntry.label != null && rankedEntry.label.length() != 0 && (count == 0 || !anchor.label.equals(rankedEntry.label))) {
                        anchor = rankedEntry;
                        if (rankedEntry.label.equals(lc)) {
                            index = i;
                        }
                        sb.setLength(0);
                        sb.append(rankedEntry.label);
                        this.dateField.addEntry(sb.toString(), i);
                        ++count;
                    }
                }
            }
            this.dateField.selectEntry(index);
        }
        if (count == 0) {
            this.dateField.clear(false);
        }
        final ListMenu dateField;
        final String emptyText;
        if (count == 0 && lc.length() == 0) {
            dateField = this.dateField;
            emptyText = StringManager.get(487);
        }
        else {
            dateField = this.dateField;
            emptyText = null;
        }
        dateField.setEmptyText(emptyText);
    }
}
