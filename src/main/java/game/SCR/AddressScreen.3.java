package game.SCR;

import game.AppData;
import game.CMidlet;
import game.DateTime;
import game.Navigator;
import game.Resources;
import game.ADR.AddressState;
import game.ADR.DamageReport;
import game.ADR.FeedbackSender;
import game.ADR.Place;
import game.GPS.GpsStatus;
import game.IO.ConnectionListener;
import game.IO.DataStore;
import game.IO.RouteRequest;
import game.IO.SmsMessage;
import game.KRT.MapCanvas;
import game.KRT.Region;
import game.MEDIA.MediaSettings;
import game.UI.Callback;
import game.UI.CommandListener2;
import game.UI.Form2;
import game.UI.ListMenu;
import game.UI.MenuItem;
import game.UI.TextField2;
import math.CelestialPosition;
import math.GeoPoint;

/**
 * Screen controller for address, POI, damage-report and feedback flows. Each prompt is opened with
 * a numeric code kept in pendingState, and onDialogResult uses that code to decide what the user's
 * answer does next.
 */
public final class AddressScreen implements Callback, CommandListener2, ConnectionListener {

	private AddressState appState;
	private int stepIndex;
	private Place lastAddress;
	private Place searchAddress;
	private int listIndex;
	private CelestialPosition mapPosition;
	private int pendingState;
	private int screenId;
	private RouteRequest importRequest;
	private boolean active;
	private ListMenu callCommand;
	private ListMenu feedbackForm;
	private Form2 generalForm;
	private Form2 dateForm;
	private Form2 timeForm;
	private int mode;
	private int itemCount;
	private DataStore dataStore;
	private boolean initialized;
	private boolean refreshing;
	private int pendingCount;
	private TextField2 dialog;
	private Place currentAddress;
	private ListMenu resultList;
	private ListMenu historyList;
	public DamageReport draft;
	private ListMenu menuList;
	private ListMenu regionList;
	private Form2 pipeTypeForm;
	private Form2 lineDeviationForm;
	private Form2 pointDeviationForm;
	private ListMenu projectList;
	private Form2 nameForm;
	private ListMenu poiList;
	private ListMenu listField2;
	private Form2 settingsForm;
	private Form2 detailsForm;
	private int total;
	private FeedbackSender feedbackSender;
	private ListMenu feedbackList;
	private RouteRequest uploadRequest;
	private Place cache;
	private boolean hasChanges;
	private boolean waitingForFix;
	private boolean showDetails;
	private GeoPoint currentLocation;
	private GpsStatus gpsInfo;
	private boolean locationValid;
	private RouteRequest downloadRequest;
	private TextField2 alertPanel;
	private int optionIndex;
	private Place chosen;
	private int selectedIndex;
	private int poiReturnMode;
	private int poiRequestCode;
	private Place destination;
	private Place syncAddress;
	private int syncIndex;
	private AppData syncSource;
	private int syncedCount;
	private int newCount;
	private ListMenu contactSearchField;
	private ListMenu categoryList;
	private ListMenu subCategoryList;
	private ListMenu poiAddressList;
	private ListMenu[] pageLists;
	private ListMenu detailsList;
	private ListMenu routeList;
	private ListMenu favoritesList;
	private ListMenu recentList;
	private ListMenu contactList;
	private ListMenu costList;
	private ListMenu typeList;
	private ListMenu statusList;
	private ListMenu resultsList;
	private ListMenu choiceList;
	private int choiceIndex;
	private AppData dataSource;
	private int pageIndex;
	private Place editedAddress;
	private StringBuffer messageBuffer;
	private String messageText;
	private String subjectText;
	private boolean sendPending;
	private int selectedItemId;
	private int pageListIndex;
	private boolean resumePending;
	private int retryCount;
	private String lookupText;
	private Place pendingAddress;
	private String statusText;
	private boolean loaded;
	private Place selectedAddress;
	private GpsStatus lastGpsStatus;
	private int projectType;
	private String projectName;
	private int previousType;
	private int previousMode;
	private int returnState;
	private boolean autoAdvance;
	private int requestCode;
	private RouteRequest listRequest;

	private void loadPoiSubCategories() {
		// In local mode the subcategories are not fetched from the server, and the lookup runs at
		// once.
		if (!Resources.isLocal()) {
			showDialog(562, TextField2.createFromString("Ophalen Klant POI subcategorien", null, 17827074, this));
			listRequest = new RouteRequest("/j2me/J2MEGetUserPoiSubCat.asp", null, true, this);
			listRequest.start();
			return;
		}

		trySelectLookup();
	}

	private void applyLocation(boolean $back) {
		if ($back) {
			handleBack();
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
		String $header = screenId == 51 ? Resources.getString(193) : Resources.getString(194);
		String[] $fields = screenId == 51 ? AppData.primaryMessageFields : AppData.secondaryMessageFields;

		// Body is the header line, then "Lon=<lon>,Lat=<lat>,<fix>,<status>", then the device
		// description.
		$text.append($header);
		$text.append("\n");
		$text.append("Lon=");
		$text.append(gpsInfo.position.getLongitude());
		$text.append(",");
		$text.append("Lat=");
		$text.append(gpsInfo.position.getLatitude());
		$text.append(",");
		$text.append(gpsInfo.getFixText());
		$text.append(",");
		$text.append(gpsInfo.getStatusText(false));
		$text.append("\n");
		$text.append(AppData.deviceInfo.describe(false));

		// This writes into the shared static field array, so later users of that array also see
		// SMS_INFORMATION in slot 5.
		$fields[5] = SmsMessage.SMS_INFORMATION;

		sendMessage(new SmsMessage($fields, $text.toString(), false, this), 0);
	}

	private void showMessage2(String $message) {
		if ($message != null) {
			dialog = TextField2.createMarked($message, this);
		}
	}

	private void showAlertDialog() {
		showDialog(553, TextField2.createFromString(Resources.getString(845), Resources.getString(237), 518, this));
	}

	private void sendAddressRequest() {
		Navigator.showAddressScreen(cache, 1001, true, addressScreenMode(appState.mode), addressScreenTitle(appState.mode));
	}

	@Override
	public final void onDialogResult(TextField2 $source, int $result) {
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
		// new alert and set pendingState again. Clearing afterwards would wipe that new prompt.
		int $command = pendingState;
		TextField2 $closed = alertPanel;

		alertPanel = null;
		pendingState = 0;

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

			// Every branch here returns straight away, so clearMultiTap is called in each branch
			// instead of at the end of the method.
			case 503:
				switch ($result) {
					case 21:
						advance();
						$closed.clearMultiTap();
						return;

					case 22:
						showStart(true);
						$closed.clearMultiTap();
						return;

					case 23:
						showMenu(false);
						$closed.clearMultiTap();
						return;

					default:
						$closed.clearMultiTap();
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
				retryDownload($result == 4);
				break;

			case 516:
				retryUpload($result == 4);
				break;

			case 517:
				retryStore($result == 4);
				break;

			case 518:
				showPoiSelection();
				break;

			case 519:
				confirmDelete($result == 22);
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
				confirmReplace($result == 22);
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

				showSummary(false);
				break;

			case 528:
				if ($result == 19) {
					prepareCall(appState.chosenAddress);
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

				prepareSearch(appState);
				break;

			case 536:
				if ($result == 22) {
					disableBy();
					break;
				}

				showSummary(false);
				break;

			case 537:
				if ($result == 21) {
					stopConnection();
				}

				break;

			case 538:
				closeDialog();
				break;

			case 539:
				// Any running import is cancelled before the form is redrawn.
				if (importRequest != null) {
					importRequest.cancel();
				}

				refreshForm();
				break;

			case 541:
			case 542:
				onPoiConfirmed($result == 22 || $result == 24);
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
				resetList(true);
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
				confirmNavigation($result == 22);
				break;

			case 559:
				if ($result == 22) {
					sendBulkIfNeeded();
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
				showPoiResults();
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
					retryFeedback();
					break;
				}

				closeFeedback();
				break;

			case 568:
				showPoiResults();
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
				showCostOptions();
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
					showPdfLoading();
					break;
				}

				showCostOptions();
				break;

			case 579:
				if ($result == 24) {
					showTextLoading();
					break;
				}

				showCostOptions();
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

		$closed.clearMultiTap();
	}

	private boolean isOfflineMode() {
		return (appState.mode == 6 || appState.mode == 18) && AppData.useOffline;
	}

	private void applyKrtItem(Region $region) {
		draft.region = $region;
		draft.description = $region.getName();
		draft.position = new CelestialPosition(MapCanvas.getInstance().center);

		// Kinds 1 and 2 need a location form before the report is submitted. Other kinds submit
		// straight away with the map centre as position.
		if (draft.kind == 1 || draft.kind == 2) {
			showLocationForm(false);
		} else {
			submitReport();
		}
	}

	private void applySelectedKrtItem() {
		applyKrtItem((Region) regionList.getSelectedObject());
	}

	private void collectPipeTypes() {
		StringBuffer $types = new StringBuffer();
		int $count = 0;

		// Checkbox ids 19100 to 19109. Checked labels are joined with ", ", e.g. two checked give
		// "A, B". At least one must be checked.
		for (int $item = 19100; $item < 19110; $item++) {
			if (pipeTypeForm.isChecked($item)) {
				if ($count++ > 0) {
					$types.append(", ");
				}

				$types.append(pipeTypeForm.getItemLabel($item));
			}
		}

		if ($count == 0) {
			TextField2.createPlain("Selecteer tenminste 1 type leiding.");
			return;
		}

		draft.description = $types.toString();
		draft.position = Navigator.getTripScreen().getPosition();

		submitReport();
	}

	private void captureDeviationLine() {
		draft.deviation = lineDeviationForm.getItemNumber(2000);
		// Choice ids start at 1000, so selected index 1000 gives direction 1. Anything below 1000
		// gives a direction of 0 or less and is rejected below.
		draft.direction = lineDeviationForm.getSelectedIndex() - 1000 + 1;

		if (draft.deviation <= 0) {
			TextField2.createPlain("Voer de afwijking via loodlijn op kabel/leiding in.");
			return;
		} else if (draft.direction <= 0) {
			TextField2.createPlain("Voer de richting van de afwijking op beeldscherm ten opzichte van de aangegeven leiding in.");
			return;
		}

		draft.deviationPosition = new CelestialPosition();

		// The entered deviation is scaled by 10 before offsetting, e.g. 3 becomes 30.
		MapCanvas.getInstance().offsetPoint(draft.deviation * 10, draft.direction, draft.deviationPosition);

		submitReport();
	}

	private void captureDeviationPoint() {
		draft.deviation = pointDeviationForm.getItemNumber(2000);
		// Point deviations carry no direction.
		draft.direction = 0;

		if (draft.deviation <= 0) {
			TextField2.createPlain("Voer de afwijking via loodlijn op kabel/leiding in.");
			return;
		}

		submitReport();
	}

	private void searchContact() {
		String $name = contactSearchField.getText().trim();

		// A contact already held by appState is shown at once without a new search.
		if (appState.hasContact($name)) {
			showMessage2(getContactMessage());
		} else {
			showDialog(500, TextField2.createFromString("Busy searching contact", Resources.getString(237), 16778498, this));
			appState.searchContact($name, false);
		}
	}

	private void processPickedAddress() {
		Place $picked = null;

		if (($picked = pickedAddress()) == null) {
			return;
		} else if (appState.mode == 43) {
			prepareAddress($picked);
		} else {
			showPlaceMode($picked, 32);
		}
	}

	private void searchReportNumber() {
		String $name = callCommand.getText().trim();

		if (feedbackSender.hasReport($name)) {
			showReport();
		} else {
			showDialog(572, TextField2.createFromString("Bezig met opzoeken van het meldingsnr", "", 16778498, this));
			feedbackSender.lookupReport($name);
		}
	}

	private void fetchFeedback() {
		MenuItem $item = feedbackForm.getSelectedItem();

		if ($item == null) {
			return;
		}

		// Each fetch starts a fresh report, replacing any earlier draft.
		draft = new DamageReport();
		draft.reportNumber = feedbackSender.reportNumbers[$item.value];

		showDialog(574, TextField2.createFromString("Bezig met ophalen van de feedback", "", 16778498, this));
		feedbackSender.fetchFeedback(draft);
	}

	private void setSelection(int $selection) {
		// A negative selection means the choice was cancelled.
		if ($selection < 0) {
			cancelSelection(true);
			return;
		} else {
			mode = $selection;
			applySelection(false);
		}
	}

	private void collectGeneralFields() {
		for (int $index = 0; $index < 8; $index++) {
			draft.generalFields[$index] = generalForm.getItemText(100 + $index).trim();
		}

		sendFeedback();
	}

	private void collectDateFields() {
		// Fields are copied into the draft before validation, so invalid input is still kept in
		// the draft when the method returns early.
		for (int $index = 0; $index < 4; $index++) {
			draft.dateFields[$index] = dateForm.getItemText(100 + $index).trim();
		}

		if (!dateForm.isValid(100)) {
			TextField2.createPlain("Ongeldige datum.");
			return;
		}

		sendFeedback();
	}

	private void collectTimeFields() {
		for (int $index = 0; $index < 12; $index++) {
			draft.timeFields[$index] = timeForm.getItemText(100 + $index).trim();
		}

		if (!timeForm.isValid(100)) {
			TextField2.createPlain("Ongeldige tijd/datum.");
			return;
		}

		if (!timeForm.isValid(101)) {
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
			previousType = appState.mode;

			showDialog(504, TextField2.createFromString(Resources.getString($type == 1 ? 0x9f : 0xb1), null, 0x401, this));

			return;
		}

		previousMode = previousType = -1;

		// A stored address for this type is offered first. Without one, the search starts
		// directly.
		Place $destination = AppData.getStoredAddress($type);

		if ($destination != null) {
			showDialog(504, TextField2.createFromString(Resources.getString(107) + "\n" + $destination.describe(), null, 0x401, this));

			return;
		} else {
			startSearch(1, stepIndex);
		}
	}

	private void reopenForm() {
		openAddress(currentAddress, false);
	}

	private void dispatchByState() {
		switch (appState.mode) {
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
		MenuItem $item = projectList.getSelectedItem();

		if ($item == null) {
			return;
		}

		projectType = $item.id;
		projectName = $item.label;
		AppData.projectType = projectType;

		AppData.save();

		// Mode 29 names the file straight away with no suffix, except for project type 6999, which
		// goes to the details form first.
		if (appState.mode == 29 && projectType != 6999) {
			buildFileName("");
		} else {
			showProjectDetails();
		}
	}

	private void buildFileName(String $suffix) {
		StringBuffer $fileName = new StringBuffer();

		// The title must be taken from name before name is overwritten with the file name below.
		selectedAddress.title = selectedAddress.name;

		String $extra;

		if (($extra = selectedAddress.getExtraInfo()).length() > 0) {
			selectedAddress.title = new StringBuffer().append(selectedAddress.title).append(" (").append($extra).append(")").toString();
		}

		// Spaces become underscores, e.g. project "Nieuw project" with suffix "a b" gives
		// "Nieuw_project_<date>_a_b". An empty suffix adds no trailing underscore.
		$fileName.append(projectName.replace(' ', '_'));
		$fileName.append("_");
		$fileName.append(DateTime.get(2).format());

		if ($suffix.length() > 0) {
			$fileName.append("_");
			$fileName.append($suffix.replace(' ', '_'));
		}

		selectedAddress.name = $fileName.toString();
		buildAndSendMessage();
	}

	private void buildNameFromInput() {
		buildFileName(nameForm.getItemText(2000));
	}

	private void applyQueriedItem() {
		MenuItem $m = listField2.getSelectedItem();

		if ($m == null) {
			return;
		}

		appState.itemId = $m.id;
		appState.itemLabel = $m.label;

		showItemDetails();
	}

	private void enterAddressSearch() {
		// The current mode is saved in listIndex and put back by restoreAfterAddress, which mode
		// 33 reaches through handleAddress.
		listIndex = appState.mode;

		appState.mode = 33;
		searchAddress.clear();

		showAddressSearch(searchAddress);
	}

	private void restoreAfterAddress(Place $address) {
		screenId = 202;
		appState.mode = listIndex;
		returnState = 4;

		if ($address == null) {
			returnHome(false);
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

		AppData.addRecent($copy);

		// In bulk mode (return state 12 with modes 1, 2, 4 or 5) nothing is stored or asked.
		boolean $bulk = returnState == 12 && (appState.mode == 4 || appState.mode == 5 || appState.mode == 2 || appState.mode == 1);

		if (!$bulk && !AppData.skipAddressCheck) {
			if (AppData.alwaysSave) {
				$locationState = 1;
			} else if ($copy.type != 9) {
				if (appState.mode == 6) {
					$locationState = 1;
				} else if ((appState.mode == 0 || appState.mode == 1 || appState.mode == 2 || appState.mode == 4 || appState.mode == 5 || appState.mode == 3 || appState.mode == 7
						|| appState.mode == 18 || appState.mode == 19 || appState.mode == 20 || appState.mode == 22) & //
						($copy.storeIndex < 0 && $copy.type != 8 && !$copy.confirmed) & //
						(AppData.indexOf($copy) < 0)) {
					$locationState = 2;
				}
			}
		}

		if ($locationState == 2) {
			// Marking the copy as confirmed before asking stops maybeConfirmAddress from asking a
			// second time for the same place.
			$copy.confirmed = true;
			showDialog(529, TextField2.createFromString(new StringBuffer().append(Resources.getString(482)).append("\n\n").append($copy.describe()).toString(), "", 1,
					this));
		} else {
			onStoreConfirmed($locationState == 1);
		}
	}

	private void onStoreConfirmed(boolean $store) {
		// Storing is suppressed whenever the address check is skipped, even if the user agreed.
		if (($store &= !AppData.skipAddressCheck)) {
			AppData.storeAddress(chosen);

			// A stored place that needs updating opens in the editor instead of continuing.
			// Category 6011 is exempt.
			if (chosen.needsUpdate && chosen.categoryId != 6011) {
				openAddress(new Place(chosen), true);

				return;
			}
		}

		maybeConfirmAddress();
	}

	private void maybeConfirmAddress() {
		boolean $confirm = AppData.confirmAddresses && !chosen.confirmed;

		// Modes 6, 18 and 19 never ask for confirmation, and only the listed return states allow
		// it.
		switch (appState.mode) {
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
			showDialog(556, TextField2.createFromString(new StringBuffer().append("Address confirmation").append(":").append("\n\n").append(chosen.describe()).toString(), "", 1,
					this));
		}
	}

	private void onAddressConfirmed(boolean $confirmed) {
		if ($confirmed) {
			handleAddress(chosen, appState.mode);
		} else {
			handleBack();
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
					Navigator.showAddressScreen($address.linkedAddress, 1002, true, addressScreenMode($mode), addressScreenTitle($mode));
				} else {
					Navigator.showAddressScreen($address, 1001, true, addressScreenMode($mode), addressScreenTitle($mode));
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
				showRoute($address);
				break;

			case 23:
				prepareCall($address);
				break;

			case 24:
			case 25:
			case 36:
			case 37:
			case 38:
				showOptionsFor($address, 1, $mode);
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
				showPlaceAt($address, gpsInfo);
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
				openPlaceAt($address, 102, 0);
				break;

			case 42:
				showPlaceMenu($address);
				break;

			case 43:
				showPlaceInfo($address);
				break;
		}
	}

	private void selectCategory() {
		MenuItem $m = categoryList.getSelectedItem();

		if ($m == null) {
			return;
		}

		// A negative value opens the category menu. Value 255 keeps the current subcategory, and
		// any other value resets it.
		if ($m.value < 0) {
			showCategoryMenu();

			return;
		}

		if ($m.value != 255) {
			appState.subCategory = 0;
		}

		appState.category = $m.value;

		// Category 9999 needs its subcategories loaded before the lookup.
		if (appState.category == 9999) {
			loadPoiSubCategories();
		} else {
			trySelectLookup();
		}
	}

	private void selectSubCategory() {
		MenuItem $m = subCategoryList.getSelectedItem();

		if ($m == null) {
			return;
		}

		// Value 6099 is "other" and opens its own list.
		if ($m.value == 6099) {
			showOtherSubCategory();

			return;
		}

		appState.subCategory = $m.value;

		// Return state 9 and subcategory 9999 search without a reference address.
		if (returnState == 9 || appState.subCategory == 9999) {
			appState.poiAddress = null;

			searchPoi();
		} else if (returnState == 19) {
			searchPoi();
		} else {
			showPoiList();
		}
	}

	private void trySelectLookup() {
		appState.categoryInfo = Resources.getPoiCategory(appState.category);

		if (appState.categoryInfo.subCategoryCount > 0) {
			showSubCategories();
		} else if (returnState == 19) {
			searchPoi();
		} else {
			showPoiList();
		}
	}

	private void pickPoiAddress(int $code) {
		poiReturnMode = appState.mode;
		poiRequestCode = $code;

		startSearch($code, 22);
	}

	private void onPoiAddressPicked(Place $address) {
		screenId = 102;
		// The mode saved by pickPoiAddress is restored. A null address means the pick was
		// cancelled.
		appState.mode = poiReturnMode;
		returnState = 7;

		if ($address == null) {
			showPoiList();
		} else {
			appState.poiAddress = new Place($address);
			// The copy's type is reset to 0 so the reference address is not treated as its
			// original type.
			appState.poiAddress.type = 0;

			searchPoi();
		}
	}

	private void onPoiAddressConfirmed(boolean $confirmed) {
		screenId = 102;

		if ($confirmed) {
			searchPoi();
		} else {
			showPoiList();
		}
	}

	private void selectPoiAddress() {
		Place $address = AppData.findAddress(poiAddressList.getSelectedId());

		appState.chosenAddress = $address;

		AppData.setLastCategory(appState.category);

		if (returnState == 9) {
			prepareAddress(appState.chosenAddress);
		} else {
			showPoiAddress();
		}
	}

	private void syncAddresses() {
		while ((syncAddress = syncSource.nextAddress()) != null) {
			// A clear bit 2 counts the address as new. Bit 1 marks it as synchronised, so it is
			// skipped if met again.
			if ((syncAddress.syncFlags & 2) == 0) {
				newCount++;
			}

			if ((syncAddress.syncFlags & 1) == 0) {
				// The loop stops at the first failed synchronisation without refreshing. The
				// failed address is not counted in syncedCount.
				if (!syncAddress.synchronize()) {
					reportSyncError();

					return;
				}

				syncAddress.syncFlags |= 1;

				AppData.updateAddress(syncAddress);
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
}
