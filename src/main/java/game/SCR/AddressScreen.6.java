package game.SCR;

import game.UI.Callback;
import game.UI.Form2;
import game.UI.ListMenu;
import game.UI.MenuItem;
import game.UI.WidgetScreen;

public final class AddressScreen implements Callback, game.UI.CommandListener2, game.IO.ConnectionListener {
    private game.ADR.AddressSearch search;
    private game.ADR.Place place;
    private math.Calc calc;
    private int screenState;
    private ListMenu layerMenu;
    private game.IO.Connection activeRequest;
    private boolean waiting;
    public game.ADR.Feedback feedback;
    private ListMenu feedbackMenu;
    private ListMenu cableMenu;
    private Form2 cableTypeForm;
    private Form2 firstChoiceForm;
    private Form2 secondChoiceForm;
    private int choiceValue;
    private game.ADR.AddressInfo addressInfo;
    private ListMenu detailMenu;
    private ListMenu actionMenu;
    private boolean cityChanged;
    private boolean streetChanged;
    private int offset;
    private game.ADR.Place previousPlace;
    private WidgetScreen widget;
    private int count;
    private int listPosition;
    private game.ADR.Place editedPlace;
    private ListMenu groupMenu;
    private ListMenu resultMenu;
    private Form2 optionForm;
    private ListMenu countryList;
    private ListMenu regionList;
    private ListMenu cityInput;
    private ListMenu cityList;
    private ListMenu districtList;
    private ListMenu houseInput;
    private ListMenu streetInput;
    private ListMenu streetList;
    private ListMenu streetDistrictList;
    private ListMenu nearbyList;
    private ListMenu houseList;
    private ListMenu resultList;
    private ListMenu houseRanges;
    private ListMenu infoMenu;
    private game.ADR.Place positionSource;
    private StringBuffer messageBuffer;
    private String messageText;
    private String defaultSubject;
    private int sendType;
    private int noteSlot;
    private boolean sendByMail;
    private String subject;
    private game.ADR.Place recipient;
    private String note;
    private boolean attachPosition;
    // One menu per search type, built on first use.
    private ListMenu[] flagForms = new ListMenu[48];
    private byte[] fileBytes;
    private String fileName2;
    private game.IO.Connection sendRequest;
    private String fileTitle;
    private game.ADR.Place[] places;
    private int placeIndex;
    private int pendingAction;

    private void updateDisplayFully() {
        updateDisplay(true);
    }

    // Shows recipient, sender, subject and body of the message about to be sent.
    private void showMessagePreview() {
        StringBuffer buffer = new StringBuffer();
        readInputs();
        buildMessage();
        buffer.append("");
        buffer.append(recipient.name);
        buffer.append("\n");
        buffer.append("");
        buffer.append(game.Settings.ownAddress.name);
        buffer.append("\n");
        buffer.append("");
        buffer.append(subject);
        buffer.append("\n");
        buffer.append("\f\n");
        buffer.append(messageBuffer.toString());
        game.UI.Dialogs.show(buffer.toString(), null, 1792, null);
    }

    private void askForContact() {
        showDialog(558, game.UI.Dialogs.show("Do you want to select a contact from your addressbook?", "", 1025, this));
    }

    private void continueSend(boolean z) {
        if (z) {
            closeInput();
        }
        if (sendByMail) {
            composeMail(z);
            return;
        }
        composeSms(z);
    }

    private void saveNoteAndSend() {
        if (noteSlot == 0) {
            game.Settings.savedNote = note;
        } else {
            game.Settings.savedNoteAlt = note;
        }
        game.Settings.save();
        game.Settings.addRecent(recipient);
        buildMessage();
        if (sendByMail) {
            sendMail(false);
            return;
        }
        if (sendType == 24) {
            sendSmsPlain();
            return;
        }
        sendSms();
    }

    private void sendSms() {
        send(new game.IO.SmsMessage(recipient.phone, messageBuffer.toString(), true, this), 1);
    }

    private void sendSmsPlain() {
        send(new game.IO.SmsMessage(recipient.phone, messageBuffer.toString(), false, this), 1);
    }

    private void sendMail(boolean z) {
        game.IO.MailMessage mail = new game.IO.MailMessage(recipient, subject, this);
        game.TextUtil.clean(messageBuffer);
        mail.setBody(messageBuffer.toString());
        if (attachPosition && positionSource != null) {
            mail.setPosition(positionSource.position.getLat(), positionSource.position.getLon());
        }
        if (noteSlot == 0) {
            mail.prepare();
        }
        send(mail, 1, z);
    }

    private void resendMail() {
        if (noteSlot == 0 && sendByMail) {
            sendMail(true);
            return;
        }
    }

    // Message body is the optional note followed by the message text.
    private void buildMessage() {
        messageBuffer = new StringBuffer();
        if (note.length() > 0) {
            messageBuffer.append(note);
            messageBuffer.append("\n\n");
        }
        messageBuffer.append(messageText);
        if (subject.length() == 0) {
            subject = defaultSubject;
        }
    }

    private void showTypeMenu() {
        int type;
        int titleId;
        if ((titleId = menuTitle(type = search.type)) == 0) {
            return;
        }
        ListMenu menu;
        if ((menu = flagForms[type]) == null) {
            int limited = type == 15 ? 1 : 0;
            int alternate = type == 6 ? 1 : 0;
            (menu = new ListMenu(titleId, this)).setStyle(4194305, true);
            if (limited == 0) {
                menu.add(new MenuItem(217));
                menu.add(new MenuItem(233));
                menu.add(new MenuItem(218));
            }
            menu.add(new MenuItem(219));
            menu.add(new MenuItem(222));
            if (game.Config.extraItems && limited == 0) {
                menu.add(new MenuItem(237));
            }
            if (limited == 0) {
                menu.add(new MenuItem(239));
                menu.add(new MenuItem(725, 128));
                menu.add(new MenuItem(235));
                menu.add(new MenuItem(240));
                menu.add(new MenuItem(221));
                menu.add(new MenuItem(245));
                menu.add(new MenuItem(207));
            }
            menu.add(new MenuItem(999, 0, "Flags", 128));
            if (limited == 0) {
                menu.add(new MenuItem(415));
                if (alternate == 0) {
                    menu.add(new MenuItem(234));
                }
                if (alternate != 0) {
                    menu.add(new MenuItem(223));
                }
            }
            flagForms[type] = menu;
        }
        menu.setVisible(223, !game.Settings.compactMenu);
        menu.setEnabled(234, game.NAV.Navigator.getInstance().route != null);
        menu.setEnabled(240, type != 20);
        menu.setEnabled(239, type != 22);
        menu.setEnabled(725, type != 22);
        menu.setEnabled(219, game.Settings.optionOneEnabled());
        menu.setEnabled(222, game.Settings.optionTwoEnabled());
        menu.setEnabled(999, game.Settings.flagsEnabled());
        menu.setEnabled(245, game.Catalog.hasLayers());
        menu.setEnabled(207, game.Settings.lastTarget != null);
        menu.setEnabled(415, game.Settings.extrasEnabled);
        screenState = 300;
        menu.show();
    }

    private void showCountryList() {
        screenState = 1;
        if (countryList == null) {
            countryList = ListMenu.create(80, this);
            countryList.setHeader(game.Catalog.text(80), true, 0);
            countryList.setIcons(game.Icons.countryFlags(), true);
            countryList.setStyle(33554432, true);
            game.ADR.Country[] countries = game.Catalog.countries();
            countryList.add(game.Catalog.text(73), 0);
            for (int i = 0; i < countries.length; i++) {
                countryList.addEntry(countries[i].name, countries[i].icon, countries[i].id);
            }
        }
        if (game.Settings.singleCountry) {
            game.Settings.countryIndex = 0;
        }
        countryList.select(game.Settings.countryIndex);
        if (editedPlace != null) {
            countryList.select(editedPlace.country);
        }
        countryList.show();
    }

    private void showRegionList() {
        screenState = 11;
        if (regionList == null) {
            regionList = ListMenu.create(71, this);
            regionList.setHeader(game.Catalog.text(71), true, 0);
        }
        regionList.clear(true);
        game.ADR.Country country = game.Catalog.country(search.country);
        regionList.add(game.Catalog.text(72), 0);
        for (int i = 0; i < country.regionNames.length; i++) {
            regionList.addEntry(country.regionNames[i], country.regionIcons[i], country.regionIds[i]);
        }
        regionList.select(search.region);
        if (editedPlace != null) {
            regionList.select(editedPlace.region);
        }
        regionList.show();
    }

    private void showCityInput() {
        StringBuffer buffer = new StringBuffer();
        screenState = 2;
        if (cityInput == null) {
            cityInput = ListMenu.create(81, this);
            cityInput.setHeader(game.Catalog.text(82), false, 0);
        }
        cityChanged = false;
        if (editedPlace != null) {
            cityInput.setText(editedPlace.city);
        }
        if (search.country != 0) {
            buffer.append(game.Catalog.countryName(search.country, false));
        }
        if (search.region != 0) {
            buffer.append(new StringBuffer().append(", ").append(game.Catalog.regionName(search.country, search.region, false)).toString());
        }
        cityInput.setInfo(buffer.toString());
        updateCityInput();
        updateCityCommands();
        cityInput.show();
    }

    private void showCityList() {
        String selectedLabel = null;
        StringBuffer buffer = new StringBuffer();
        screenState = 12;
        if (cityList == null) {
            cityList = ListMenu.create(87, this);
            cityList.setStyle(1572864, true);
            cityList.setLayout(1);
        }
        cityList.clear(true);
        for (int i = 0; i < search.cityNames.length; i++) {
            // Only the first entry of each group of equal names is listed.
            if (search.cityGroups[i] == -1 || search.cityGroups[i] == i) {
                buffer.setLength(0);
                if (search.country == 0 || search.country != search.cityCountries[i]) {
                    buffer.append(new StringBuffer().append("[").append(game.Catalog.countryName(search.cityCountries[i], true)).append("] ")
                            .toString());
                }
                buffer.append(search.cityNames[i]);
                MenuItem item;
                (item = cityList.add(buffer.toString(), i)).marker = search.cityMarkers[i];
                if (selectedLabel == null && search.cityName != null && search.cityNames[i].equals(search.cityName) && search.cityCountries[i] == search.cityCountry) {
                    selectedLabel = buffer.toString();
                }
            }
        }
        if (selectedLabel != null) {
            cityList.selectLabel(selectedLabel);
        }
        if (search.tooManyCities) {
            showDialog(603, game.UI.Dialogs.show(game.Catalog.text(492), game.Catalog.text(87), 517, this));
            return;
        }
        if (search.citiesApproximate) {
            showDialog(602, game.UI.Dialogs.show(game.Catalog.text(486), game.Catalog.text(87), 517, this));
            return;
        }
        cityList.show();
    }

    private void showDistrictList() {
        screenState = 22;
        if (districtList == null) {
            districtList = ListMenu.create(87, this);
            districtList.setStyle(1572864, true);
            districtList.setLayout(1);
        }
        districtList.clear(true);
        for (int index = search.cityIndex; index < search.cityNames.length && search.cityGroups[index] == search.cityIndex; index++) {
            MenuItem item;
            (item = districtList.add(search.cityName, index)).marker = search.districtMarkers[index];
        }
        districtList.selectValue(search.district);
        districtList.show();
    }

    private void showHouseInput() {
        StringBuffer buffer = new StringBuffer();
        screenState = 3;
        if (houseInput == null) {
            houseInput = ListMenu.create(88, this);
            houseInput.setHeader(game.Catalog.text(89), false, 1);
        }
        if (editedPlace != null) {
            houseInput.setText(editedPlace.houseNumber);
        }
        buffer.append(new StringBuffer().append(search.cityName).append(", ").toString());
        buffer.append(game.Catalog.countryName(search.cityCountry, true));
        if (search.cityRegion != 0) {
            buffer.append(new StringBuffer().append(", ").append(game.Catalog.regionName(search.cityCountry, search.cityRegion, false)).toString());
        }
        if (search.district.length() > 0) {
            buffer.append(new StringBuffer().append(", ").append(search.district).toString());
        }
        if (search.streetResult != null) {
            if (search.houseResult != null) {
                buffer.append(new StringBuffer().append(", ").append(search.streetName).toString());
            } else {
                buffer.append(new StringBuffer().append(" [").append(search.streetName).append("]").toString());
            }
        }
        houseInput.setInfo(buffer.toString());
        updateHouseInput();
        updateHouseCommands();
        houseInput.show();
    }

    private void showStreetInput() {
        StringBuffer buffer = new StringBuffer();
        screenState = 4;
        if (streetInput == null) {
            streetInput = ListMenu.create(90, this);
            streetInput.setHeader(game.Catalog.text(91), false, 0);
        }
        streetChanged = false;
        if (editedPlace != null) {
            streetInput.setText(editedPlace.street);
        }
        buffer.append(new StringBuffer().append(search.cityName).append(", ").toString());
        buffer.append(game.Catalog.countryName(search.cityCountry, true));
        if (search.cityRegion != 0) {
            buffer.append(new StringBuffer().append(", ").append(game.Catalog.regionName(search.cityCountry, search.cityRegion, false)).toString());
        }
        if (search.district.length() > 0) {
            buffer.append(new StringBuffer().append(", ").append(search.district).toString());
        }
        if (search.streetResult == null) {
            buffer.append(new StringBuffer().append(" [").append(search.streetHint).append("]").toString());
        }
        streetInput.setInfo(buffer.toString());
        updateStreetInput();
        updateStreetCommands();
        streetInput.show();
    }

    private void showStreetList() {
        StringBuffer buffer = new StringBuffer();
        screenState = 14;
        if (streetList == null) {
            streetList = ListMenu.create(96, this);
            streetList.setStyle(1572864, true);
            streetList.setLayout(1);
        }
        streetList.clear(true);
        for (int i = 0; i < search.streetNames.length; i++) {
            if (search.streetGroups[i] == -1 || search.streetGroups[i] == i) {
                buffer.setLength(0);
                buffer.append(search.streetNames[i]);
                MenuItem item;
                (item = streetList.add(buffer.toString(), i)).marker = search.streetMarkers[i];
            }
        }
        streetList.selectLabel(search.streetName);
        if (search.tooManyStreets) {
            showDialog(603, game.UI.Dialogs.show(game.Catalog.text(490), game.Catalog.text(96), 517, this));
            return;
        }
        if (search.streetsApproximate) {
            showDialog(602, game.UI.Dialogs.show(game.Catalog.text(491), game.Catalog.text(96), 517, this));
            return;
        }
        streetList.show();
    }

    private void showStreetDistrictList() {
        screenState = 24;
        if (streetDistrictList == null) {
            streetDistrictList = ListMenu.create(100, this);
            streetDistrictList.setStyle(1572864, true);
            streetDistrictList.setLayout(1);
        }
        streetDistrictList.clear(true);
        for (int index = search.streetIndex; index < search.streetNames.length && search.streetGroups[index] == search.streetIndex; index++) {
            MenuItem item;
            (item = streetDistrictList.add(search.streetName, index)).marker = search.streetVariantMarkers[index];
        }
        streetDistrictList.selectValue(search.streetDistrict);
        streetDistrictList.show();
    }

    private void showNearbyList() {
        screenState = 34;
        if (nearbyList == null) {
            nearbyList = ListMenu.create(189, this);
        }
        nearbyList.clear(true);
        int limit = search.nearbyNames.length > 10 ? 10 : search.nearbyNames.length;
        for (int i = 0; i < limit; i++) {
            if (search.distanceData.length > 0) {
                // Distance rounded to whole thousands, shown with two digits.
                int rounded = (search.distances[i] + 500) / 1000;
                String label = new StringBuffer().append(rounded < 10 ? "0" : "").append(rounded).append(" ").append(search.nearbyNames[i])
                        .toString();
                nearbyList.add(label, i);
            } else {
                nearbyList.add(search.nearbyNames[i], i);
            }
        }
        nearbyList.selectLabel(search.cityName);
        showDialog(600, game.UI.Dialogs.show(new StringBuffer().append("").append(search.typedCity).append(", ").append(search.typedStreet)
                .append("").append(game.Catalog.text(493)).toString(), game.Catalog.text(189), 517, this));
    }

    private void startSearch() {
        if (search.isComplete() && search.type != 1) {
            showScreen(searchResultScreen());
            return;
        }
        showDialog(500, game.UI.Dialogs.show(game.Catalog.text(102), game.Catalog.text(101), 16778498, this));
        search.begin();
    }

    private void showHouseList() {
        screenState = 25;
        if (houseList == null) {
            houseList = ListMenu.create(497, this);
        }
        houseList.clear(true);
        search.houseOptions[0] = game.Catalog.text(499);
        houseList.setItems(search.houseOptions);
        houseList.selectLabel(search.houseSelection);
        if (search.streetHint.length() > 0) {
            showDialog(600, game.UI.Dialogs.show(new StringBuffer().append("").append(search.typedCity).append(", ").append(search.typedStreet)
                    .append("").append(game.Catalog.text(498)).toString(), game.Catalog.text(497), 517, this));
            return;
        }
        houseList.show();
    }

    private void showResultList() {
        screenState = 35;
        if (resultList == null) {
            resultList = ListMenu.create(500, this);
        }
        resultList.clear(true);
        for (int i = 0; i < search.results.length; i++) {
            int rounded = (search.results[i].distance + 500) / 1000;
            String name = search.results[i].kind == 1 ? search.results[i].city : search.results[i].label;
            String label = new StringBuffer().append(rounded < 10 ? "0" : "").append(rounded).append(" ").append(name).toString();
            resultList.add(label, i);
        }
        showDialog(600, game.UI.Dialogs.show(new StringBuffer().append("").append(search.typedCity).append(", ").append(search.typedStreet)
                .append("").append(game.Catalog.text(501)).toString(), game.Catalog.text(500), 517, this));
    }

    private void showHouseRanges() {
        screenState = 45;
        if (houseRanges == null) {
            houseRanges = ListMenu.create(88, this);
            houseRanges.setHeader(game.Catalog.text(89), false, 1);
            houseRanges.setStyle(1073741824, true);
        }
        StringBuffer buffer = new StringBuffer();
        int firstStart = search.firstRangeStart;
        int firstEnd = search.firstRangeEnd;
        int secondStart = search.secondRangeStart;
        int secondEnd = search.secondRangeEnd;
        int thirdStart = search.thirdRangeStart;
        int thirdEnd = search.thirdRangeEnd;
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
        buffer.insert(0, new StringBuffer().append(game.Catalog.text(502)).append("\n").toString());
        houseRanges.setMessage(buffer.toString());
        houseRanges.setText(search.houseText);
        houseRanges.show();
    }

    private void confirmFileSend() {
        showDialog(543, game.UI.Dialogs.show(new StringBuffer().append(game.Catalog.text(98)).append(" (").append(fileBytes.length).append(" byte)")
                .toString(), game.Catalog.text(97), 1050114, this));
    }

    private void showInfo() {
        screenState = 191;
        if (infoMenu == null) {
            infoMenu = ListMenu.create(513, this);
            infoMenu.setHeader(game.Catalog.text(513), false, 0);
            infoMenu.setStyle(1073807360, true);
        }
        infoMenu.show();
    }

    private void showPlaceDetails() {
        StringBuffer buffer = new StringBuffer();
        game.ADR.Place selected = places[placeIndex];
        buffer.append(selected.getTitle());
        if (selected.extra != 0) {
            buffer.append(new StringBuffer().append("").append(selected.getExtraText()).append("").toString());
        }
        String[] lines;
        if ((lines = selected.lines) != null) {
            // The first four lines are already part of the title.
            for (int i = 4; i < lines.length; i++) {
                if (lines[i].length() > 0) {
                    buffer.append(new StringBuffer().append("\n").append(lines[i]).toString());
                }
            }
        }
        game.UI.Dialogs.show(buffer.toString(), game.Catalog.text(64), 7, null);
    }

    private void showPlaceOptions(game.ADR.Place target) {
        openPlace(84, target);
    }

    private void showLayerMenu() {
        screenState = 203;
        if (layerMenu == null) {
            layerMenu = new ListMenu(245, this);
            layerMenu.init();
            layerMenu.setStyle(4194369, true);
            layerMenu.setLayout(2);
            fillLayerMenu();
        }
        layerMenu.reset();
        layerMenu.show();
    }

    private void writeBytesToFile() {
        sendRequest = new game.IO.Connection(fileTitle, fileName2, true, this);
        sendRequest.write(fileBytes, 0, fileBytes.length);
        sendRequest.start();
        sendRequest.finish();
    }

    private void onTimer() {
        switch (screenState) {
            case 104:
                updateLookup();
                break;
            default:
                break;
        }
    }

    private void restartSearch() {
        screenState = 253;
        search.find("", true);
    }

    // Offers the last used address unless the current search type makes it pointless.
    private void startNewSearch() {
        editedPlace = null;
        if (game.Settings.lastAddress == null) {
            resetSearch();
            return;
        }
        if (search.type == 19 && place.compare(game.Settings.lastAddress) == 0 || search.type == 18 || search.type >= 8 && search.type <= 14 || !game.Settings.askForLastAddress || game.Settings.singleCountry) {
            resetSearch();
            return;
        }
        showDialog(523, game.UI.Dialogs.show(new StringBuffer().append(game.Catalog.text(483)).append("\n").append(game.Settings.lastAddress.getTitle()).toString(), "",
                1, this));
    }

    private void resetSearch() {
        if (!game.Settings.keepSearch) {
            search.reset();
        }
        if (countryList != null) {
            countryList.reset();
        }
        if (regionList != null) {
            regionList.reset();
        }
        if (cityInput != null) {
            cityInput.reset();
        }
        if (cityList != null) {
            cityList.reset();
        }
        if (districtList != null) {
            districtList.reset();
        }
        if (houseInput != null) {
            houseInput.reset();
        }
        if (streetInput != null) {
            streetInput.reset();
        }
        if (streetList != null) {
            streetList.reset();
        }
        if (streetDistrictList != null) {
            streetDistrictList.reset();
        }
        if (nearbyList != null) {
            nearbyList.reset();
        }
        if (houseList != null) {
            houseList.reset();
        }
        if (resultList != null) {
            resultList.reset();
        }
        if (houseRanges != null) {
            houseRanges.reset();
        }
        showCountryList();
    }

    private void editPlace(game.ADR.Place editedPlace) {
        this.editedPlace = editedPlace;
        resetSearch();
    }

    public final void showCableFeedback() {
        prepareFeedback();
        showFeedbackMenu();
    }

    private void showFeedbackMenu() {
        screenState = 400;
        if (feedbackMenu == null) {
            ListMenu menu;
            feedbackMenu = menu = new ListMenu("Kabel feedback", this);
            menu.setStyle(5, true);
            menu.add(new MenuItem(19000, 0, "Graafschade", 0));
            menu.addSeparator();
            menu.add(new MenuItem(19010, 0, "Foute horizontale ligging", 0));
            menu.add(new MenuItem(19011, 0, "Foute diepte ligging", 0));
            menu.add(new MenuItem(19012, 0, "Niet getekende leiding (weesleiding)", 0));
            menu.add(new MenuItem(19013, 0, "Leiding niet gevonden", 0));
            menu.add(new MenuItem(19014, 0, "Nethinder (art. 3)", 0));
            menu.add(new MenuItem(19015, 0, "Schade gezien", 0));
            menu.add(new MenuItem(19016, 0, "Verkeerd perceel", 0));
            menu.addSeparator();
            ListMenu lateMenu;
            (lateMenu = new ListMenu("")).add(new MenuItem(19020, 0, "Overschrijding 3 dagen grens", 0));
            lateMenu.add(new MenuItem(19021, 0, "Te laat op project", 0));
            menu.add(new MenuItem(lateMenu));
            menu.add(new MenuItem(19022, 0, "", 0));
            menu.addSeparator();
            menu.add(new MenuItem(19030, 0, "Cable search", 0));
        }
        feedbackMenu.show();
    }

    private void checkCables(boolean z) {
        if (feedback.type == 3) {
            showCableTypes(z);
            return;
        }
        game.KRT.MapCanvas.getInstance().refresh();
        game.KRT.CableLayer layer;
        int hits;
        if ((hits = (layer = game.KRT.CableLayer.getInstance()).hitCount) == 0) {
            showDialog(564, game.UI.Dialogs.show("Geen enkele leiding gevonden in de buurt van het aangewezen punt.", this));
            return;
        }
        if (hits == 1) {
            if (z) {
                showFeedbackMenu();
                return;
            }
            int size = layer.size();
            game.KRT.Cable[] cables = layer.getCables();
            int i;
            for (i = 0; i < size && !cables[i].hit; i++) {}
            reportCable(cables[i]);
            return;
        }
        showCableList();
    }

    private void startFeedback(int type) {
        if (type == 8) {
            showDialog(564, game.UI.Dialogs.show("Nog niet geimplementeerd...", this));
            return;
        }
        feedback = new game.ADR.Feedback();
        feedback.type = type;
        feedback.position = game.KRT.CableLayer.getInstance().getPosition();
        if ((feedback.target = game.KRT.CableLayer.getInstance().getTarget()) == null) {
            askForPoint();
            return;
        }
        checkCables(false);
    }

    private void showCableList() {
        screenState = 401;
        if (cableMenu == null) {
            cableMenu = new ListMenu(839, this);
            cableMenu.setStyle(69, true);
        }
        cableMenu.clear(true);
        cableMenu.setSource(game.KRT.MapCanvas.getInstance(), game.Config.largeIcons ? 64 : 32);
        game.KRT.CableLayer layer;
        int size = (layer = game.KRT.CableLayer.getInstance()).size();
        game.KRT.Cable[] cables = layer.getCables();
        int index = 0;
        for (int i = 0; i < size; i++) {
            game.KRT.Cable cable;
            if ((cable = cables[i]).hit) {
                // Hit cables get consecutive item ids from 6100.
                int id = 6100 + index++;
                MenuItem item;
                (item = cableMenu.add(new MenuItem(id, cable.getLabel(), 4194304))).icon = cable.getIcon();
                item.data = cable;
            }
        }
        cableMenu.show();
    }

    private void showCableTypes(boolean keepSelection) {
        screenState = 411;
        if (cableTypeForm == null) {
            cableTypeForm = new Form2("Leidingtype", 3, this);
            cableTypeForm.addOption(19100, "Buisleiding");
            cableTypeForm.addOption(19101, "Kabel");
            cableTypeForm.addOption(19102, "Mantelbuis");
            cableTypeForm.addOption(19103, "Riool");
        }
        if (!keepSelection) {
            for (int i = 19100; i < 19110; i++) {
                cableTypeForm.setChecked(i, false);
            }
            cableTypeForm.check(19100);
        }
        cableTypeForm.show();
    }
}
