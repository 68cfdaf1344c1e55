package game.SCR;

import game.Capabilities;
import game.CategoryStore;
import game.DataStore;
import game.Navigator;
import game.StringManager;
import game.TextUtil;
import game.ADR.AddressSearch;
import game.ADR.Category;
import game.ADR.DamageReport;
import game.ADR.FeedbackClient;
import game.ADR.Place;
import game.GPS.GpsStatus;
import game.IO.Connection;
import game.IO.ConnectionListener;
import game.NAV.Router;
import game.UI.Callback;
import game.UI.CommandListener2;
import game.UI.Form2;
import game.UI.ListMenu;
import game.UI.MenuItem;
import game.UI.TextField2;
import math.Point;

public final class AddressScreen implements Callback, CommandListener2, ConnectionListener {

	public final void setExtraFlags(int menuKey) {
		lookupStatus = menuKey;
		if (menuKey == 0) rememberState();
		if (menuKey != 0 && DataStore.ownerPlace.isSet()) {
			onExitAction(true);
		} else {
			onExitAnswered(true);
		}
		return;
	}

	public final void showDisplayOptions() {
		appState.searchType = -1;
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

		if (previousCommand == null) {
			previousCommand = ListMenu.createMenuById(237, this);
			previousCommand.setFlag(272629825, true);
			previousCommand.setExtraRows(2);
		}

		if (newSearch) fillContactResults();

		if (returnState == 20 && previousCommand.commitMultiTap() == 1) {
			previousCommand.selectIndex(0);
			processPickedAddress();
		} else {

			// Check if too many contacts were found
			if (appState.limitReached) {
				TextField2 dialog = TextField2.createFromString(
						"More contacts have been found than are shown. Enter more letters.", 
						StringManager.getText(237), 
						517, 
						this);
				setAlertDialog(602, dialog);
			} else {
				previousCommand.show();
			}
		}
	}

	private void reshowContactSearch() {
		showContactSearch();
	}

	private void showMessageNumber(boolean newSearch) {
		StringBuffer sb = new StringBuffer();

		screenId = 420;
		if (contactField == null) {
			contactField = ListMenu.createMenu("Meldingsnr", this);
			contactField.setTitle("Meldingsnr", false, 0); 
		}
		if (!newSearch) contactField.setFilter("");
		contactField.show();
	}

	private void showMessageChoice(boolean newSearch) {
		StringBuffer sb = new StringBuffer();
		screenId = 421;
		if (feedbackField == null) {
			feedbackField = ListMenu.createMenu("Kies melding", this);
		}
		if (!newSearch) {
			feedbackField.reset(true);
			for (int i=0; i<feedbackSender.keys.length; i++) {
				sb.setLength(0);
				sb.append(feedbackSender.keys[i]);
				sb.append(", ");
				sb.append(DamageReport.shortKindText(feedbackSender.ids[i]));
				sb.append(", ");
				sb.append(feedbackSender.values[i]);	
				feedbackField.addItem(sb.toString(), i);
			}
		}
		feedbackField.show();

	}


	private void showCostsMenu() {
		screenId = 422;

		if (deleteCommand == null) {
			deleteCommand = new ListMenu("", this);
			deleteCommand.setFlag(5, true);	

			deleteCommand.addMenuItem(new MenuItem(19200, 0, "Graver kosten", 0)); 
			deleteCommand.addMenuItem(new MenuItem(19201, 0, "Netbeheerder", 0)); 
			deleteCommand.addMenuItem(new MenuItem(19202, 0, "Schade", 0)); 
			deleteCommand.addSeparator();

			deleteCommand.addMenuItem(new MenuItem(19205, 0, "Toon kaart", 0));
			deleteCommand.addMenuItem(new MenuItem(19203, 0, "Toon gegevens", 0)); 
			deleteCommand.addMenuItem(new MenuItem(19204, 0, "Toon PDF", 0)); 			
		}
		deleteCommand.setHeaderText(draft.label); 

		deleteCommand.setItemMarked(19200, !draft.isPointKind());
		deleteCommand.setItemMarked(19201, !draft.isLineKind());
		deleteCommand.setItemMarked(19202, !draft.isDamage());
		deleteCommand.show();
	}


	private void showTextDownload() {
		TextField2 dialog = TextField2.createFromString(
				"Bezig met ophalen van het tekst bestand", 
				"", 
				16778498, 
				this);
		setAlertDialog(578, dialog);
		feedbackSender.requestTxt();
	}

	private void showPdfDownload() {
		TextField2 dialog = TextField2.createFromString(
				"Bezig met ophalen van het PDF bestand", 
				"", 
				16778498, 
				this);
		setAlertDialog(576, dialog);
		feedbackSender.requestPdf();
	}


	private void openAddressScreen() {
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
			
			for (int i=0; i< 4; i++) dateFields.setItemVisible(100 + i, draft.extraNames[i]);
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
			setAlertDialog(569, dialog);
		}
		feedbackSender.saveSelection(draft, commandCode);
	
		return;

	}


	
	private void showFeedbackSent() {
		feedbackSender.resetPoll();
		TextField2 dialog = TextField2.createFromString(
				"De melding is op de Routemaat Leidingwacht server verwerkt en wordt als bewijsstuk 5 jaar bewaard.", 
				"", 0, this);
		setAlertDialog(571, dialog);
	}


	private void showCauseMenu() {
		screenId = 200;
		if (cacheCount == null) { 
			cacheTiles = new ListMenu(111, this);
			cacheTiles.addMenuItem(new MenuItem(4));
			cacheTiles.addSeparator();
			cacheTiles.addMenuItem(new MenuItem(114));
			cacheTiles.addMenuItem(new MenuItem(115));
			cacheTiles.addMenuItem(new MenuItem(116));
			cacheTiles.addMenuItem(new MenuItem(176));
			cacheTiles.addMenuItem(new MenuItem(112));
			cacheTiles.addMenuItem(new MenuItem(113));
			cacheTiles.addMenuItem(new MenuItem(117));

			cacheCount = new ListMenu(219, this);
			cacheCount.updateInputMode();
			cacheCount.setFlag(268435521, true);
			cacheCount.setExtraRows(2);
		}

		cacheCount.setParentMenu((ListMenu) null);
		switch (appState.searchType) {
		case 8:
		case 11:
		case 12:
		case 13: 
		case 14: 
		case 15:  
			cacheCount.setFlag(4194304, false);
			break;
		default: 
			if (DataStore.useSubMenu) cacheCount.setParentMenu(cacheTiles);
			cacheCount.setFlag(4194304, true);
		}
		cacheCount.resetBlink();
		fillNearbyList();
		cacheCount.show(); 
	}


	private void showDialMenu() {
		
	
		screenId = 82;

		boolean dialMode = appState.searchType == 29;

		if (dialCommand == null) {
			dialCommand = new ListMenu(702, this);
			MenuItem item;
			item = new MenuItem(6009, 773, 822, '1');
			dialCommand.addMenuItem(item);
			item = new MenuItem(6007, 771, 771, '2');
			dialCommand.addMenuItem(item);
			item = new MenuItem(6014, 778, 778, '3');
			dialCommand.addMenuItem(item);
			item = new MenuItem(6010, 774, 823, '4');
			dialCommand.addMenuItem(item);
			item = new MenuItem(6012, 772, 772, '5');
			dialCommand.addMenuItem(item);
			item = new MenuItem(6015, 779, 779, '6');
			dialCommand.addMenuItem(item);
			item = new MenuItem(6999, 780, 824, '7');
			dialCommand.addMenuItem(item);
			item = new MenuItem(6013, 775, 775, '8');
			dialCommand.addMenuItem(item);
			item = new MenuItem(6008, 777, 777, '9');
			dialCommand.addMenuItem(item);
			dialCommand.addMenuItem(new MenuItem(0x1E, '*'));
			item = new MenuItem(6000, 776, 776, '0');
			dialCommand.addMenuItem(item);
			dialCommand.setFlag(65, true);
		}

		dialCommand.setItemEnabled(6999, DataStore.selectedOption);
		dialCommand.setFlag(-2147483392, dialMode);
		dialCommand.setFontId(dialMode ? 21 : 0);

		dialCommand.setItemMarked(0x1E, !dialMode); // '*' only outside dial mode
		dialCommand.selectById(DataStore.selectedMode);
		dialCommand.show();
	}


	private void setNextAddress(Place next, GpsStatus data) {
		nextAddress = new Place(next);
		extras = data;
		showDialMenu();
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
		showPage(0);
	}

	private void showFlagsMenu() {
		screenId = 204;
		if (categoryField == null) {
			categoryField = new ListMenu("Flags", this);
			categoryField.updateInputMode();
			categoryField.setFlag(268959809, true);

			categoryField.setExtraRows(2);
			categoryField.setFontId(25);
		}

		categoryField.setFlagBits(appState.flagBits);
		categoryField.resetBlink();
		fillOptionList();

		categoryField.show(); 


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
	
	
	private void showAlertList() {
		screenId = 201;

		if (alertList == null) {
			alertMenu = new ListMenu(181, this);
			alertMenu.addMenuItem(new MenuItem(4));
			alertMenu.addSeparator();
			alertMenu.addMenuItem(new MenuItem(184));
			alertMenu.addMenuItem(new MenuItem(185));

			alertList = new ListMenu(222, this);
			alertList.updateInputMode();
			alertList.setFlag(268959809, true);
			alertList.setExtraRows(1);
		}

		alertList.setParentMenu((ListMenu) null);

		switch (appState.searchType) {
		case 8:
		case 11:
		case 12: 
		case 15: 
			alertList.setFlag(4194304, false);
			break;
		default:
			if (DataStore.useSubMenu) alertList.setParentMenu(alertMenu);
			alertList.setFlag(4194304, true);
		}
			alertList.resetBlink();
			fillAlertList();

			alertList.show(); 


	}

	
	private void showAddressPanel() {

		// Built anew each time it is shown
		addressPanel = new ListMenu("Adressen", this);
		addressPanel.updateInputMode();
		addressPanel.setFlag(268435456, true);
		addressPanel.setExtraRows(2);			
		addressPanel.resetBlink();
		fillAddressList();
		addressPanel.show(); 


	}



	private void showCacheDialog(Place item) {
		cache = item;
		TextField2 dialog = TextField2.createFromString(cache.describe(), StringManager.getText(378), 
				8388624, this);
		setAlertDialog(524, dialog);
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
			gisForm.addField(700);
			gisForm.addField(701);
		}
		gisForm.setItemTextWithRange(700, TextUtil.toText(DataStore.gisUser), 0, 32);
		gisForm.setItemTextWithRange(701, TextUtil.toText(DataStore.gisPassword), 0, 32);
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
			accountForm.addLabel(766);
			accountForm.addField(700);
			accountForm.addField(701);
			accountForm.addCheckBox(767);
		}
		accountForm.setItemTextWithRange(700, TextUtil.toText(DataStore.accountUser), 0, 32);
		accountForm.setItemTextWithRange(701, TextUtil.toText(DataStore.accountPassword), 0, 32);
		accountForm.setChecked(767, DataStore.rememberAccount);
		accountForm.setItemType(701, 4);
		accountForm.deleteOrClear();
	}

	private void setAlertDialog(int dialogId, TextField2 dialog) {
		alertPanel = dialog;
		currentCommand = dialogId;
	}

	private void onExitAnswered(boolean reload) {
		screenId = 70;
		if (ownerInfoMenu == null) {
			int style = lookupStatus == 2 ? 2 : 3;
			ownerInfoMenu = new Form2("Owner information", style, this);
			if (lookupStatus == 2) {
				ownerInfoMenu.addMaskedItem(102, "Email address");
			} else {
				ownerInfoMenu.addMaskedItem(100, "Name");
				ownerInfoMenu.addMaskedItem(101, "Company");
				ownerInfoMenu.addMaskedItem(102, "Email address");
				ownerInfoMenu.addMaskedItem(103, "Phone");
				ownerInfoMenu.addSeparator();
				ownerInfoMenu.addButton(11111, "Address:", StringManager.getText(13));
				ownerInfoMenu.addTextItem(105, "");
			}
			ownerInfoMenu.setItemType(102, 3);
			ownerInfoMenu.setItemType(103, 2);
		}
		if (reload) {
			Place owner;
			Place address;
			if ((owner = DataStore.ownerPlace) != null) {
				ownerInfoMenu.setItemTextWithRange(100, owner.name, 0, 64);
				ownerInfoMenu.setItemTextWithRange(101, owner.company, 0, 64);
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
			DataStore.ownerAddress = address;
		}
		String addressText = DataStore.ownerAddress.hasAddress() ? DataStore.ownerAddress.addressText() : "not set";
		ownerInfoMenu.setLabelText(105, addressText);
		ownerInfoMenu.deleteOrClear();
	}

	private void showDefaultCategory() {
		appState.categoryId = 254;
		appState.category = StringManager.getCategory(appState.categoryId);
		openCategory();
	}

	private void showCategoryMenu() {
		screenId = 101;
		if (categoryMenu == null) {
			categoryMenu = ListMenu.createMenuById(286, this);
			categoryMenu.setTitle(StringManager.getText(286), true, 0);
			categoryMenu.setItems(CategoryStore.mainCategories(), true);
			categoryMenu.setFlag(33554432, true);
		}
		fillCategoryMenu();
		categoryMenu.show();
	}

	private void openCategory() {
		if (appState.categoryId != 255 && appState.categoryId != 254) {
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
			subSearchMenu.setItems(CategoryStore.subCategories(), true);
			subSearchMenu.setFlag(33554432, true);
		}
		Category category = appState.category;
		subSearchMenu.reset(true);
		if (appState.categoryId != 255 && appState.categoryId != 254) {
			subSearchMenu.setHeaderText(StringManager.getText(504));
			subSearchMenu.addItem(StringManager.getText(505), 0);
		} else {
			subSearchMenu.setHeaderText(category.title);
		}
		for (int i = 0; i < category.count; i++) {
			subSearchMenu.addEntry(category.entries[i].title, category.entries[i].id, category.entries[i].icon);
		}
		if (appState.categoryId == 255) {
			subSearchMenu.addEntry(StringManager.getText(224), 9999, -1).enabled = DataStore.selectedOption;
		}
		subSearchMenu.setSelectedId(appState.selectedEntry);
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
		searchOptionsMenu.setItemChecked(8000 + DataStore.searchRadius, true);
		searchOptionsMenu.setItemEnabled(289, Router.getInstance().route != null);
		searchOptionsMenu.show();
	}

	private void startCategorySearch() {
		StringBuffer sb = new StringBuffer();
		screenId = 103;
		appState.resultMode = appState.searchType == 41 ? 2 : 1;
		if (returnState == 9) {
			sb.append("");
		} else {
			sb.append(StringManager.getText(508));
		}
		if (appState.categoryId == 255) {
			sb.setLength(0);
		}
		sb.append("");
		sb.append(appState.describe(true));
		sb.append("");
		if (appState.nearPlace != null && TextField2.charsPerLine(1280) >= 10) {
			sb.append("\n\n");
			sb.append(StringManager.getText(506));
			sb.append("");
			sb.append(appState.nearPlace.shortText());
			sb.append("");
		}
		setAlertDialog(500, TextField2.createFromString(sb.toString(), StringManager.getText(507), 16778498, this));
		if (appState.selectedEntry == 9999) {
			appState.searchAll();
			return;
		}
		if (appState.hasCachedResults()) {
			showCachedResults();
			return;
		}
		if (resultMenu != null) {
			resultMenu.reset(true);
		}
		appState.search();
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
			fillResults();
		}
		String footer;
		if (appState.resultMode == 2) {
			footer = StringManager.getText(389) + " (extra " + StringManager.getText(374) + ")";
		} else {
			footer = null;
		}
		resultMenu.setFooterText(footer);
		resultMenu.setSelectionMode(1);
		resultMenu.show();
	}

	private void openResult() {
		openSelectedResult();
	}

	private void showDetail() {
		showResultDetail(105, appState.detailItem);
	}

	private void showShareMenu() {
		screenId = 55;
		ListMenu menu;
		if ((menu = commandButtons[menuIndex]) == null) {
			if (menuIndex == 0) {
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
			commandButtons[menuIndex] = menu;
		}
		menu.show();
	}

	private void onShareAction() {
		int index = 0;
		boolean email = false;
		boolean supported;
		switch (shareAction) {
		case 35:
			supported = Capabilities.emailEnabled;
			email = true;
			break;
		case 36:
			supported = Capabilities.emailEnabled;
			email = true;
			break;
		case 37:
			supported = Capabilities.inviteEnabled;
			break;
		default:
			supported = Capabilities.smsEnabled;
			break;
		}
		emailMode = email;
		if (!supported) {
			setAlertDialog(557, TextField2.createMessage(Navigator.featureUnavailableText(), this));
			return;
		}
		setExtraFlags(1);
	}

	private void showSmsForm(boolean rebuild) {
		screenId = 60;
		if (composeForm == null || rebuild) {
			composeForm = new Form2(817, 4, this);
			composeForm.addField(198);
			composeForm.setItemType(198, 2);
			composeForm.addMaskedItem(102, "Message:");
			composeForm.addButton(11112, "", StringManager.getText(237));
			if (shareAction != 25) {
				composeForm.addButton(11113, "", "Preview");
			}
		}
		if (rebuild) {
			String phone = DataStore.lastContact != null ? DataStore.lastContact.phone : "";
			if (menuIndex == 0) {
				phone = "";
			}
			composeForm.setItemTextWithRange(198, phone, 32, 64);
			composeForm.setItemTextWithRange(102, messageBody, 32, 256);
		}
		composeForm.focusItem(198);
		composeForm.deleteOrClear();
	}

	private void confirmSend() {
		sendShareMessage(true);
	}

	private void previewSms() {
		StringBuffer sb = new StringBuffer();
		readComposeFields();
		buildMessage();
		sb.append("");
		sb.append(composeAddress.phone);
		sb.append("\n");
		sb.append("");
		sb.append(DataStore.ownerPlace.phone);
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
				emailForm.addTextItem(0, "To: all");
			} else {
				emailForm.addMaskedItem(100, "");
				emailForm.setItemType(100, 3);
			}
			emailForm.addMaskedItem(101, "Subject:");
			emailForm.addMaskedItem(102, "Message:");
			emailForm.addSeparator();
			if (!toAll) {
				emailForm.addButton(11114, "", StringManager.getText(237));
			}
			emailForm.addButton(11115, "", "Preview");
		}
		if (rebuild) {
			if (!toAll) {
				String address = DataStore.lastContact != null ? DataStore.lastContact.email : "";
				if (menuIndex == 0) {
					address = "";
				}
				emailForm.setItemTextWithRange(100, address, 32, 256);
			}
			emailForm.setItemTextWithRange(101, messageSubject, 32, 256);
			emailForm.setItemTextWithRange(102, messageBody, 32, 256);
		}
		emailForm.focusItem(toAll ? 101 : 100);
		emailForm.deleteOrClear();
	}


	private ListMenu addressPanel;
	private AddressSearch appState;
	private Point scratchVector;
	private int currentCommand;
	private int screenId;
	private Connection activeRequest;
	private boolean busy;
	private ListMenu contactField;
	private ListMenu feedbackField;
	private ListMenu deleteCommand;
	private Form2 listMenu;
	private Form2 dateFields;
	private Form2 confirmMenu;
	private int commandCode;
	private ListMenu cacheCount;
	private ListMenu cacheTiles;
	public DamageReport draft;
	private ListMenu mediaMenu;
	private ListMenu searchMenu;
	private Form2 optionsForm;
	private Form2 textEditor;
	private Form2 confirmDialogMenu;
	private ListMenu dialCommand;
	private Form2 detailForm;
	private ListMenu categoryField;
	private ListMenu contactList;
	private Form2 ownerInfoMenu;
	private Form2 gisForm;
	private int gisRequest;
	private FeedbackClient feedbackSender;
	private ListMenu alertList;
	private ListMenu alertMenu;
	private Place cache;
	private Connection fetcher;
	private TextField2 alertPanel;
	private Form2 accountForm;
	private int accountMode;
	private int lookupStatus;
	private int savedState;
	private ListMenu contactSearchField;
	private ListMenu previousCommand;
	private ListMenu categoryMenu;
	private ListMenu subSearchMenu;
	private ListMenu searchOptionsMenu;
	private ListMenu resultMenu;
	private ListMenu[] commandButtons;
	private Form2 composeForm;
	private Form2 emailForm;
	private int pageSize;
	private StringBuffer messageBuffer;
	private int shareAction;
	private int menuIndex;
	private boolean emailMode;
	private String messageSubject;
	private Place composeAddress;
	private String messageBody;
	private Place nextAddress;
	private GpsStatus extras;
	private boolean categoryBrowse;
	private int returnState;
	private int listIndex;
	private int[] rowStates;
}
