/*
 * Shows one settings form at a time and writes the user's edits back into DataStore's static
 * fields. Each show method records a mode code, builds its form on first use, and loads the
 * current DataStore values into it. The form reports commands to accept, which calls applySave,
 * and applySave picks the matching save method from that mode. A save method that returns false
 * has already shown an error, and DataStore is left unchanged because its checks run before any
 * write. On true the profile is saved and the pending screen is shown. Some forms write the same
 * DataStore fields, so saving one changes what another shows.
 */
package game.SCR;

import game.DataStore;
import game.Navigator;
import game.StringManager;
import game.ADR.MenuNode;
import game.ADR.Place;
import game.GPS.GpsManager;
import game.IO.Connection;
import game.UI.Callback;
import game.UI.Form2;
import game.UI.ListMenu;
import game.UI.MenuItem;
import game.UI.TextField2;

/**
 * ConfigScreen implements configuration widgets
 */
public final class ConfigScreen implements Callback {

    /**
     * Mode code of the form shown last. Each show method sets it; applySave reads it to choose the
     * save method, and saveServers reads it to tell the two server lists apart.
     */
    private int mode;
    private Form2 delaysForm;
    private Form2 timesForm;
    private Form2 limitForm;
    private Form2 speedLimitsForm;
    private Form2 proxyForm;
    private Form2 serversForm;
    private Form2 routeModeForm;
    private Form2 myNamesForm;
    private Form2 correctionForm;
    private Form2 mapperForm;
    private Form2 followMeForm;
    private Form2 speedOffsetForm;
    private Form2 routeOptionsForm;
    private ListMenu adrList;
    private Form2 earlyWarningForm;

    /**
     * Command 15 saves the current form through applySave. Command 21 shows the pending screen
     * without saving anything. Other ids are ignored.
     */
    public void accept(MenuItem item) {
        switch (item.id) {
            case 15:
                applySave();
                break;
            case 21:
                Navigator.showPendingScreen();
                break;
            default:
                break;
        }
    }

    private boolean saveRouteMode() {
        // The value comes from the single number item, whose range of 1 to 120 is set in
        // showRouteMode.
        DataStore.maxErrors = routeModeForm.getItemNumber(369);
        return true;
    }

    private boolean saveServers() {
        // Slot 5 stays for the location message's marker (sendLocationMessage).
        String[] labels = new String[6];
        // Only the first five entries are read from the form, as items 5200 to 5204. An empty
        // entry is allowed. A non-empty entry must pass Place.isValidPhone, and the first one that
        // fails stops the save before anything is stored.
        for (int i = 0; i < 5; i++) {
            labels[i] = serversForm.getFormattedValue(5200 + i);
            if (labels[i].length() > 0) {
                if (!Place.isValidPhone(labels[i])) {
                    TextField2.createPlain(StringManager.getText(196));
                    return false;
                }
            }
        }
        String handle = serversForm.getFormattedValue(5299);
        // mode is 53 for the list opened by showSmsServers and 54 for the one opened by
        // showHttpServers. The whole stored array is replaced by the new one.
        if (mode == 53) {
            DataStore.menuLabelsA = labels;
            DataStore.supportCode = handle;
        } else {
            DataStore.menuLabelsB = labels;
            DataStore.developerCode = handle;
        }
        // Writes the menu lists straight away, apart from the profile save that applySave does
        // after this returns true.
        DataStore.saveMenus();
        return true;
    }

    private boolean saveMyNames() {
        boolean enabled = myNamesForm.isItemChecked(256);
        String localName = myNamesForm.getFormattedValue(734).trim();
        String remoteName = myNamesForm.getFormattedValue(735).trim();
        // Only the local name is required when the option is enabled; an empty remote name is
        // accepted.
        if (enabled && (localName.length() == 0)) {
            TextField2.createPlain(StringManager.getText(745));
            return false;
        }

        DataStore.useConnection = enabled;
        DataStore.connectionUser = localName;
        DataStore.connectionName = remoteName;

        // Called after the fields are written, so start sees the new connection values.
        GpsManager.getInstance().start();
        return true;
    }

    private boolean saveProxy() {
        DataStore.useProxy = proxyForm.isItemChecked(126);
        String proxyHost = proxyForm.getFormattedValue(264).trim();
        int proxyPort = proxyForm.getItemNumber(267);
        // A port of 0 or less falls back to 8080, the same default showProxy uses when it reads
        // the stored value.
        if (proxyPort <= 0) {
            proxyPort = 8080;
        }
        // Stored as one "host:port" string, so host "proxy" with port 0 becomes "proxy:8080". An
        // empty host clears the whole value whatever the port. showProxy splits it again with
        // Connection.hostOf and portOf.
        DataStore.connectionHost = (proxyHost.length() > 0) ? (proxyHost + ":" + proxyPort) : "";
        return true;
    }

    private boolean saveCorrection() {
        DataStore.flagAn = correctionForm.isItemChecked(900);
        // Both offsets are limited to -9999 through 99999 by showCorrection.
        DataStore.mapX = correctionForm.getItemNumber(901);
        DataStore.mapY = correctionForm.getItemNumber(902);
        return true;
    }

    private boolean saveMapper() {
        DataStore.useTestUrl = mapperForm.isItemChecked(900);
        DataStore.appVersion = mapperForm.getFormattedValue(901).trim();
        return true;
    }

    private boolean saveSpeedOffset() {
        DataStore.speedOffset = speedOffsetForm.getItemNumber(100);
        return true;
    }

    private boolean saveEarlyWarning() {
        DataStore.viewHeight = earlyWarningForm.getItemNumber(900);
        DataStore.viewWidth = earlyWarningForm.getItemNumber(901);
        return true;
    }

    private boolean saveAdrList() {
        // j counts only nodes not marked selected, which matches the row positions showAdrList
        // created. This holds only if getItems returns the nodes in the same order, and with the
        // same selected flags, as when the list was built.
        MenuNode[] adrs = StringManager.getItems();
        for (int i = 0, j = 0; i < adrs.length; i++) {
            if (!adrs[i].selected) {
                adrs[i].fresh = adrList.isChecked(j++);
            }
        }
        // The fresh flags are persisted here, apart from the profile.
        DataStore.saveMenuState();
        return true;
    }

    private boolean saveSpeedLimits() {
        // Item 900 + i maps to scoreWeights[i], one per speed band added in showSpeedLimits. Index
        // 0 is the band below 50 km/h and index 5 the band above 150 km/h.
        for (int i = 0; i < 6; i++) {
            DataStore.scoreWeights[i] = speedLimitsForm.getItemNumber(900 + i);
        }
        DataStore.volume = speedLimitsForm.getItemNumber(555);
        return true;
    }

    /**
     * useConnection and connectionUser are shared with saveMyNames. trackingServerUrl,
     * trackingInterval and timeoutMs are shared with saveFollowMe. Saving either form overwrites
     * the other's values.
     */
    private boolean saveRouteOptions() {
        boolean enabled = routeOptionsForm.isItemChecked(256);
        String connectionUser = routeOptionsForm.getFormattedValue(758).trim();
        String deviceUrl = routeOptionsForm.getFormattedValue(759).trim();
        String deviceName = routeOptionsForm.getFormattedValue(739).trim();
        String serverUrl = routeOptionsForm.getFormattedValue(736).trim();
        int interval = routeOptionsForm.getItemNumber(258);
        int timeout = routeOptionsForm.getItemNumber(741);
        // Subtracting 784 turns the value into an offset from the first radio id, the reverse of
        // selectRadio(784 + routeMode) in showRouteOptions. For example, a value of 786 stores
        // routeMode 2.
        int routeMode = routeOptionsForm.insertSelectedChar() - 784;
        boolean avoidTolls = routeOptionsForm.isItemChecked(783);
        // Checks run only when the option is enabled, so a disabled form saves its fields even
        // when they are empty. Both checks come before any DataStore write.
        if (enabled) {
            if (connectionUser.length() == 0 || deviceUrl.length() == 0) {
                TextField2.createPlain(StringManager.getText(744));
                return false;
            }
            if (serverUrl.length() == 0) {
                TextField2.createPlain(StringManager.getText(744));
                return false;
            }
        }
        DataStore.useConnection = enabled;
        DataStore.connectionUser = connectionUser;
        DataStore.gpsDeviceUrl = deviceUrl;
        DataStore.gpsDeviceName = deviceName;
        DataStore.trackingServerUrl = serverUrl;
        DataStore.trackingInterval = interval;
        DataStore.timeoutMs = timeout;
        DataStore.routeMode = routeMode;
        DataStore.avoidTolls = avoidTolls;
        // Saving this form always resets followMeMode to 0, which is the "Server" choice in
        // showFollowMe.
        DataStore.followMeMode = 0;

        GpsManager.getInstance().start();
        return true;
    }

    private boolean saveFollowMe() {
        int type = followMeForm.getItemType(737);
        String serverUrl = followMeForm.getFormattedValue(738).trim();
        String smsNumber = followMeForm.getFormattedValue(534).trim();
        String url = followMeForm.getFormattedValue(257).trim();
        int interval = followMeForm.getItemNumber(258);
        int delay = followMeForm.getItemNumber(741);
        boolean enabled = followMeForm.isItemChecked(742);
        // type follows the option order set in showFollowMe: 0 Server, 1 HTTP, 2 SMS, 3 Mapper.
        // Each of the first three modes checks only the field that mode needs; Mapper has no
        // check.
        if ((type == 0) && (serverUrl.length() == 0)) {
            TextField2.createPlain(StringManager.getText(744));
            return false;
        }
        if ((type == 2) && (!Place.isValidPhone(smsNumber))) {
            TextField2.createPlain(StringManager.getText(196));
            return false;
        }
        if (type == 1) {
            url = Place.normalizeUrl(url);
            if (url.indexOf('/', 7) == -1) {
                url += "/followme.asp";
            }
            if (!Place.isValidUrl(url)) {
                TextField2.createPlain(StringManager.getText(530));
                return false;
            }
        }
        // Reached only after the chosen type's check passes. Every field is stored whatever the
        // type, so values for the other modes are kept as well.
        DataStore.useConnection = enabled;
        DataStore.followMeMode = type;
        DataStore.trackingServerUrl = serverUrl;
        DataStore.trackingSmsNumber = smsNumber;
        DataStore.trackingUrl = url;
        DataStore.trackingInterval = interval;
        DataStore.timeoutMs = delay;

        GpsManager.getInstance().start();
        return true;
    }

    private boolean saveDelays() {
        DataStore.delayA = delaysForm.getItemNumber(364);
        DataStore.delayB = delaysForm.getItemNumber(365);
        DataStore.delayC = delaysForm.getItemNumber(366);
        return true;
    }

    private boolean saveTimes() {
        DataStore.timeA = timesForm.getItemNumber(361);
        DataStore.timeB = timesForm.getItemNumber(362);
        DataStore.timeC = timesForm.getItemNumber(556);
        DataStore.timeD = timesForm.getItemNumber(557);
        return true;
    }

    private boolean saveLimit() {
        DataStore.retryCount = limitForm.getItemNumber(559);
        return true;
    }

    // Refreshes the GPS info text while the route options form is showing.
    public void refreshIfShowing() {
        // The null check covers calls made before showRouteOptions has ever run, since refreshInfo
        // writes into this form.
        if ((routeOptionsForm != null) && routeOptionsForm.isShowing()) {
            refreshInfo();
        }
    }

    private void applySave() {
        boolean saved = false;
        // Codes 53 and 54 share saveServers. An unknown mode leaves saved false, so nothing is
        // stored.
        switch (mode) {
            case 53:
            case 54:
                saved = saveServers();
                break;
            case 62:
                saved = saveMyNames();
                break;
            case 63:
                saved = saveFollowMe();
                break;
            case 65:
                saved = saveMapper();
                break;
            case 66:
                saved = saveRouteOptions();
                break;
            case 71:
                saved = saveSpeedOffset();
                break;
            case 75:
                saved = saveTimes();
                break;
            case 76:
                saved = saveRouteMode();
                break;
            case 77:
                saved = saveSpeedLimits();
                break;
            case 78:
                saved = saveDelays();
                break;
            case 79:
                saved = saveLimit();
                break;
            case 83:
                saved = saveEarlyWarning();
                break;
            case 171:
                saved = saveAdrList();
                break;
            case 172:
                saved = saveProxy();
                break;
            case 173:
                saved = saveCorrection();
                break;
            default:
                break;
        }
        // A false result means a save method has already shown an error. In that case there is no
        // profile write and no navigation away from the form.
        if (saved) {
            DataStore.saveProfile();
            Navigator.showPendingScreen();
        }
    }

    public void showRouteMode() {
        // The mode is set before the form is built or shown, so a later save command dispatches to
        // saveRouteMode.
        this.mode = 76;
        // Each form is built once and then reused. Its values are reloaded from DataStore on every
        // show, so edits that were never saved are replaced.
        if (routeModeForm == null) {
            routeModeForm = new Form2(368, 1, this);
            routeModeForm.addMaskedItemById(369);
        }
        routeModeForm.setNumberRange(369, DataStore.maxErrors, 1, 120, 1);
        routeModeForm.deleteOrClear();
    }

    public void showHttpServers() {
        showServerForm(54);
    }

    public void showMyNames() {
        this.mode = 62;
        if (myNamesForm == null) {
            myNamesForm = new Form2(255, 1, this);
            myNamesForm.addDateItemById(256);
            myNamesForm.addMaskedItem(734, "My name");
            myNamesForm.addMaskedItem(735, "His name");
        }
        myNamesForm.setSelected(256, DataStore.useConnection);
        myNamesForm.setItemTextWithRange(734, DataStore.connectionUser, 0, 16);
        myNamesForm.setItemTextWithRange(735, DataStore.connectionName, 0, 16);
        myNamesForm.deleteOrClear();
    }

    public void showProxy() {
        this.mode = 172;
        if (proxyForm == null) {
            proxyForm = new Form2(123, 1, this);
            proxyForm.addDateItem(126, "Use Proxy:");
            proxyForm.addMaskedItem(264, "Address:");
            proxyForm.addMaskedItem(267, "PortNr:");
        }
        // Splits the "host:port" string written by saveProxy, using 8080 when no positive port is
        // found.
        String proxyHost = Connection.hostOf(DataStore.connectionHost);
        int proxyPort = Connection.portOf(DataStore.connectionHost);
        if (proxyPort <= 0) {
            proxyPort = 8080;
        }
        proxyForm.setSelected(126, DataStore.useProxy);
        proxyForm.setItemTextWithRange(264, proxyHost, 10, 256);
        proxyForm.setNumberRange(267, proxyPort, 0, 9999, 1);
        proxyForm.deleteOrClear();
    }

    public void showCorrection() {
        this.mode = 173;
        if (correctionForm == null) {
            correctionForm = new Form2("GPS Correction", 1, this);
            correctionForm.addDateItem(900, "Use Correction");
            correctionForm.addMaskedItem(901, "X/Long:");
            correctionForm.addMaskedItem(902, "Y/Lat:");
        }
        correctionForm.setSelected(900, DataStore.flagAn);
        correctionForm.setNumberRange(901, DataStore.mapX, -9999, 99999, 1);
        correctionForm.setNumberRange(902, DataStore.mapY, -9999, 99999, 1);
        correctionForm.deleteOrClear();
    }

    public void showMapper() {
        this.mode = 65;
        if (mapperForm == null) {
            mapperForm = new Form2("Mapper", 1, this);
            mapperForm.addDateItem(900, "Use test url");
            mapperForm.addMaskedItem(901, "Use other URL:");
        }
        mapperForm.setSelected(900, DataStore.useTestUrl);
        mapperForm.setItemTextWithRange(901, DataStore.appVersion, 0, 256);
        mapperForm.deleteOrClear();
    }

    public void showSpeedOffset() {
        this.mode = 71;
        if (speedOffsetForm == null) {
            speedOffsetForm = new Form2(790, 1, this);
            speedOffsetForm.addMaskedItem(100, StringManager.getText(790) + ": ");
        }
        speedOffsetForm.setNumberRange(100, DataStore.speedOffset, -100, 100, 1);
        speedOffsetForm.deleteOrClear();
    }

    public void showSmsServers() {
        showServerForm(53);
    }

    public void showEarlyWarning() {
        this.mode = 83;
        if (earlyWarningForm == null) {
            earlyWarningForm = new Form2("Nav Early Warning", 1, this);
            earlyWarningForm.addMaskedItem(900, "Display (sec.):");
            earlyWarningForm.addMaskedItem(901, "Audio (sec.):");
        }
        earlyWarningForm.setNumberRange(900, DataStore.viewHeight, 0, 60, 1);
        earlyWarningForm.setNumberRange(901, DataStore.viewWidth, 0, 60, 1);
        earlyWarningForm.deleteOrClear();
    }

    public void showAdrList() {
        this.mode = 171;
        MenuNode[] adrs = StringManager.getItems();
        // The nodes are sorted by label before rows are added. saveAdrList walks getItems in order
        // and relies on the row positions matching.
        MenuNode.sortByLabel(adrs);
        if (adrList == null) {
            adrList = ListMenu.createMenuById(431, this);
            adrList.setTitle(StringManager.getText(431), true, 0);
            adrList.setFlag(65544, true);
        }
        adrList.startMultiTap();
        // Only nodes not marked selected get a row, and j is the row index used for the check
        // mark.
        for (int i = 0, j = 0; i < adrs.length; i++) {
            if (!adrs[i].selected) {
                adrList.addMenuItem(new MenuItem(0, 0, adrs[i].label, 268435457));
                adrList.setChecked(j++, adrs[i].fresh);
            }
        }
        adrList.show();
    }

    public void showSpeedLimits() {
        this.mode = 77;
        if (speedLimitsForm == null) {
            speedLimitsForm = new Form2(370, 1, this);
            speedLimitsForm.addMaskedItemById(555);
            speedLimitsForm.addMaskedItem(900, "< 50 km/h");
            speedLimitsForm.addMaskedItem(901, "50-75 km/h");
            speedLimitsForm.addMaskedItem(902, "75-100 km/h");
            speedLimitsForm.addMaskedItem(903, "100-125 km/h");
            speedLimitsForm.addMaskedItem(904, "125-150 km/h");
            speedLimitsForm.addMaskedItem(905, ">150 km/h");
        }
        for (int i = 0; i < 6; i++) {
            // Each weight is limited to 0 through 9, and the volume below to 0 through 100 in
            // steps of 10.
            speedLimitsForm.setNumberRange(900 + i, DataStore.scoreWeights[i], 0, 9, 1);
        }
        speedLimitsForm.setNumberRange(555, DataStore.volume, 0, 100, 10);
        speedLimitsForm.deleteOrClear();
    }

    public void showRouteOptions() {
        this.mode = 66;
        if (routeOptionsForm == null) {
            routeOptionsForm = new Form2(224, 1, this);
            routeOptionsForm.addDateItemById(256);
            routeOptionsForm.addMaskedItemById(758);
            routeOptionsForm.addMaskedItemById(759);
            routeOptionsForm.addMaskedItemById(739);
            routeOptionsForm.addMaskedItemById(736);
            routeOptionsForm.resetBlink();
            routeOptionsForm.addRadioItemById(784);
            routeOptionsForm.addRadioItemById(785);
            routeOptionsForm.addRadioItemById(786);
            routeOptionsForm.addRadioItemById(787);
            routeOptionsForm.resetBlink();
            routeOptionsForm.addMaskedItemById(258);
            routeOptionsForm.addMaskedItemById(741);
            routeOptionsForm.resetBlink();
            routeOptionsForm.addDateItemById(783);
            routeOptionsForm.resetBlink();
            // Count item 900 holds the GPS status text that refreshInfo fills in.
            routeOptionsForm.addCountItem(900, "");
        }
        routeOptionsForm.setSelected(256, DataStore.useConnection);
        routeOptionsForm.setItemTextWithRange(758, DataStore.connectionUser, 0, 16);
        routeOptionsForm.setItemTextWithRange(759, DataStore.gpsDeviceUrl, 0, 4);
        routeOptionsForm.setItemTextWithRange(739, DataStore.gpsDeviceName, 0, 24);
        routeOptionsForm.setItemTextWithRange(736, DataStore.trackingServerUrl, 0, 256);
        routeOptionsForm.setNumberRange(258, DataStore.trackingInterval, 0, 3600, 1);
        routeOptionsForm.setNumberRange(741, DataStore.timeoutMs, 0, 30000, 1);
        // routeMode must be 0 to 3 to reach one of the radio ids 784 to 787.
        routeOptionsForm.selectRadio(784 + DataStore.routeMode);
        routeOptionsForm.setSelected(783, DataStore.avoidTolls);
        // Runs before the form is shown, so the status text is current when it appears.
        refreshInfo();
        routeOptionsForm.deleteOrClear();
    }

    public void showFollowMe() {
        this.mode = 63;
        if (followMeForm == null) {
            followMeForm = new Form2(714, 1, this);
            followMeForm.addTimeItemById(737);
            followMeForm.addMaskedItemById(738);
            followMeForm.addMaskedItemById(534);
            followMeForm.addMaskedItemById(257);
            followMeForm.addMaskedItemById(258);
            followMeForm.addMaskedItemById(741);
            followMeForm.addDateItemById(742);
        }
        String[] modes = {"Server", "HTTP", "SMS", "Mapper"};
        // followMeMode indexes this array directly, so it must stay in 0..3 or an
        // ArrayIndexOutOfBoundsException is thrown.
        followMeForm.setOptions(737, modes, modes[DataStore.followMeMode]);
        followMeForm.setItemTextWithRange(738, DataStore.trackingServerUrl, 0, 256);
        followMeForm.setItemTextWithRange(257, DataStore.trackingUrl, 0, 256);
        followMeForm.setItemTextWithRange(534, DataStore.trackingSmsNumber, 0, 20);
        followMeForm.setNumberRange(258, DataStore.trackingInterval, 0, 3600, 1);
        followMeForm.setNumberRange(741, DataStore.timeoutMs, 0, 1000, 1);
        followMeForm.setSelected(742, DataStore.useConnection);
        followMeForm.deleteOrClear();
    }

    public void showDelays() {
        this.mode = 78;
        if (delaysForm == null) {
            delaysForm = new Form2(363, 1, this);
            delaysForm.addMaskedItemById(364);
            delaysForm.addMaskedItemById(365);
            delaysForm.addMaskedItemById(366);
        }
        delaysForm.setNumberRange(364, DataStore.delayA, 0, 10000, 10);
        delaysForm.setNumberRange(365, DataStore.delayB, 0, 10000, 10);
        delaysForm.setNumberRange(366, DataStore.delayC, 0, 10000, 10);
        delaysForm.deleteOrClear();
    }

    public void showTimes() {
        this.mode = 75;
        if (timesForm == null) {
            timesForm = new Form2(360, 1, this);
            timesForm.addMaskedItemById(361);
            timesForm.addMaskedItemById(362);
            timesForm.addMaskedItemById(556);
            timesForm.addMaskedItemById(557);
        }
        timesForm.setNumberRange(361, DataStore.timeA, 0, 10000, 10);
        timesForm.setNumberRange(362, DataStore.timeB, 0, 10000, 10);
        timesForm.setNumberRange(556, DataStore.timeC, 0, 10000, 10);
        timesForm.setNumberRange(557, DataStore.timeD, 0, 10000, 10);
        timesForm.deleteOrClear();
    }

    public void showLimit() {
        this.mode = 79;
        if (limitForm == null) {
            limitForm = new Form2(558, 1, this);
            limitForm.addMaskedItemById(559);
        }
        limitForm.setNumberRange(559, DataStore.retryCount, 0, 10000, 1);
        limitForm.deleteOrClear();
    }

    private void showServerForm(int id) {
        this.mode = id;
        if (serversForm == null) {
            serversForm = new Form2(310, 1, this);
            for (int i = 0; i < 5; i++) {
                serversForm.addMaskedItem(5200 + i, StringManager.getText(553) + " " + (i + 1) + ":");
            }
            serversForm.addMaskedItem(5299, StringManager.getText(554) + ":");
        }
        // Both server lists share one form; only the title and the source fields change with the
        // mode.
        final String[] serverNames;
        String handle;
        int title;
        if (mode == 53) {
            serverNames = DataStore.menuLabelsA;
            handle = DataStore.supportCode;
            title = 310;
        } else {
            serverNames = DataStore.menuLabelsB;
            handle = DataStore.developerCode;
            title = 311;
        }
        serversForm.setTitleId(title);
        for (int i = 0; i < 5; i++) {
            // Reads indexes 0 to 4, so each stored list needs at least five entries.
            serversForm.setItemTextWithRange(5200 + i, serverNames[i], 10, 20);
        }
        serversForm.setItemTextWithRange(5299, handle, 10, 256);
        serversForm.deleteOrClear();
    }

    private void refreshInfo() {
        StringBuffer sb = new StringBuffer();
        GpsManager gpsManager = GpsManager.getInstance();
        int count = 0;
        // Counts valid fixes among the first gpsMode entries of fixList, so fixList must hold at
        // least gpsMode elements. With gpsMode 3 and two valid entries, the last line ends in ": 3
        // (2)".
        for (int i = 0; i < gpsManager.gpsMode; i++) {
            if (gpsManager.fixList[i].valid) {
                count++;
            }
        }
        sb.append("\n" + StringManager.getText(788) + ": ");
        sb.append(gpsManager.getStateText());
        sb.append("\n" + StringManager.getText(789) + ": " + gpsManager.gpsMode + " (" + count + ")");
        // Needs routeOptionsForm to exist. It is called only from showRouteOptions, after the form
        // is built, and from refreshIfShowing, which checks for null.
        routeOptionsForm.setItemValue(900, sb.toString());
    }
}
