/*
 * Static hub for screen navigation: it holds at most one instance of each screen, creating most on
 * first use, and shows them on the single GameCanvas in currentScreen, which createMainScreen must
 * set before any show call. showScreenAt records the last overlay and the last main screen,
 * applies full-screen mode and makes the canvas current. The trip-screen methods run prepareTrip,
 * configure the screen and mostly finish with endUpdate. The notify methods pass GPS, route and
 * info updates to whichever screens exist, and reset drops every cached screen so later calls
 * rebuild them.
 */
package game;

import game.ADR.AddressSearch;
import game.ADR.Place;
import game.GPS.GpsStatus;
import game.KRT.MapCanvas;
import game.MEDIA.AudioPlayer;
import game.MEDIA.MediaSettings;
import game.SCR.AddressScreen;
import game.SCR.ConfigScreen;
import game.SCR.ItemRenderer;
import game.SCR.MainScreen;
import game.SCR.MapViewer;
import game.SCR.OptionsScreen;
import game.SCR.SatelliteScreen;
import game.SCR.StartupScreen;
import game.UI.GameCanvas;
import game.UI.ListMenu;
import game.UI.ProgressUi;
import game.UI.TextField2;
import game.UI.WidgetScreen;
import math.GeoPoint;

public final class Navigator {

	public static GameCanvas currentScreen;
	/**
	 * Starts true. applyFullScreen pushes it to the canvas only on devices with
	 * DeviceInfo.fullscreenFlag.
	 */
	private static boolean fullScreen = true;
	/**
	 * Last overlay screen shown, restored by showPendingScreen.
	 */
	private static WidgetScreen lastScreen;
	private static WidgetScreen lastMainScreen;
	private static int depth;
	private static SatelliteScreen menuScreen;
	private static AddressScreen navigationScreen;
	private static ItemRenderer tripScreen;
	public static MainScreen homeScreen;
	private static MapViewer routeScreen;
	private static ConfigScreen infoScreen;
	private static OptionsScreen searchScreen;

	public static void refreshHome(){
		homeScreen.cancelRepeatTimer();
	}
	
	public static void refreshHomeInfo(){
		homeScreen.refreshState();
	}

	// The route stopped or is being recalculated: the home menu updates its route entries.
	public static void notifyRouteChanged() {
		if (homeScreen != null)
			homeScreen.onPause();
	}

	public static void updateMenu() {
		if (menuScreen != null) 
			menuScreen.resetBlink();
	}

	public static void showRouteAt(int langIdx) {
		ensureRouteScreen();
		routeScreen.onSoundChanged(langIdx);
		showScreen(routeScreen);
	}
	
	private static void resetTripScreen(){
		tripScreen.endUpdate();
	}

	public static void beginBusy() {
		// Only the outermost beginBusy calls TextUtil.currentTimeInt, and its result is discarded.
		if (depth <= 0)
			TextUtil.currentTimeInt();
		depth++;
	}

	public static void endBusy() {
		depth--;
	}

	public static void showMainMenu() {
		// shows a fresh canvas first, then the current one again
		CMidlet.display.setCurrent(new GameCanvas());
		CMidlet.display.setCurrent(currentScreen);
	}

	public static String getAppTitle() {
		return (StringManager.getText(654));
	}

	// Shown by the address screen when the phone cannot send the chosen kind of message
	public static String featureUnavailableText() {
		return "This function is not available on this phone.";
	}

	public static WidgetScreen getShownScreen() {
		// The widget screen currently inside the canvas; this needs currentScreen set by
		// createMainScreen.
		return currentScreen.currentScreen;
	}

	public static ItemRenderer getTripScreen() {
		if (tripScreen == null)
			tripScreen = new ItemRenderer();
		return tripScreen;
	}

	public static WidgetScreen getLastMainScreen() {
		return lastMainScreen;
	}

	public static AddressScreen getActiveMapScreen() {
		// The active map screen is the navigation screen, created on demand.
		return getNavigationScreen();
	}

	public static AddressScreen getNavigationScreen() {
		if (navigationScreen == null)
			navigationScreen = new AddressScreen();
		return navigationScreen;
	}

	public static ConfigScreen getInfoScreen() {
		if (infoScreen == null)
			infoScreen = new ConfigScreen();
		return infoScreen;
	}

	public static boolean isCanvasActive() {
		return currentScreen.isSpecialScreen();
	}

	public static void createMainScreen() {
		currentScreen = new GameCanvas();
	}
	
	/**
	 * Creates the trip screen if needed and turns off its search, option and route flags, so each
	 * trip view starts from the same state and callers set only what they need.
	 */
	private static void prepareTrip(){
		getTripScreen();
		tripScreen.reset();
		tripScreen.setSearch(false);
		tripScreen.setOptions(false, false);
		tripScreen.setRoute(false);

	}
	public static void createHomeScreen() {
		homeScreen = new MainScreen();
	}
	
	private static void ensureRouteScreen() {
		getRouteScreen();
	}
	
	private static MapViewer getRouteScreen(){
		if (routeScreen == null)
			routeScreen = new MapViewer();
		return routeScreen;
	}
	
	private static boolean isOverlay(WidgetScreen screen){
		// An overlay is a ListMenu whose updateInputLabel returns true, or any home, trip or map
		// viewer screen. showScreenAt remembers it for showPendingScreen.
		if (screen instanceof ListMenu && ((ListMenu) screen).updateInputLabel())
			return true;
		return isHomeOrTrip(screen);
	}

	public static boolean isRouteShowing(){
		// isMainView is asked only when the route screen is the one shown, and its result
		// decides.
		if(routeScreen != null && routeScreen == getShownScreen() && 
				routeScreen.isMainView())
			return true;
		return false;
	}
	private static boolean isHomeOrTrip(WidgetScreen screen) {
		if (screen instanceof MainScreen)
			return true;
		if (screen instanceof ItemRenderer)
			return true;
		if (screen instanceof MapViewer)
			return true;
		return false;
	}

	public static void refreshHomeScreen() {
		refreshScreen();
	}

	public static void notifyUpdate(boolean enabled, boolean changed) {
		// Each screen is updated in its own try block, so one throwing screen does not stop the
		// rest. Only the route navigator's failure is printed.
		try {
			if (tripScreen != null && (enabled || changed))
				tripScreen.notifyChanged(changed);
		} catch (Throwable th) {
		}
		try {
			if (menuScreen != null)
				menuScreen.onIdle();
		} catch (Throwable th) {
		}
		try {
			game.NAV.Navigator.getInstance().updateGps(enabled || changed);
		} catch (Throwable th) {
			System.out.println("notifyUpdateGps exc A "+th);
		}
		try {
			// The map viewer gets the enabled flag alone, while the trip screen, navigator and
			// navigation screen react to enabled or changed.
			if (routeScreen != null)
				routeScreen.onUpdate(enabled);
		} catch (Throwable th) {
		}
		try {
			if (navigationScreen != null)
				navigationScreen.refreshLocation(enabled || changed);
		} catch (Throwable th) {
		}
	}

	public static void notifyRouteUpdate(int event) {
		try {
			if (routeScreen != null)
				routeScreen.onNavigatorEvent(event);
		} catch (Throwable th) {
		}
	}

	public static void notifyInfoUpdate() {
		try {
			if (infoScreen != null)
				infoScreen.refreshIfShowing();
		} catch (Throwable th) {
		}
	}

	public static void resetOnDeviceChange() {
		try {
			// Model 901 builds the navigation, route and trip screens up front instead of on first
			// use.
			if( DeviceInfo.modelCode == 901) {
				getNavigationScreen();
				getRouteScreen();
				getTripScreen();
			}
		} catch (Throwable th) {
		}
	}

	public static void enterFullScreen() {
		currentScreen.blockInput(true);
	}

	public static void reset(boolean sampleMode) {
		// Drops every cached screen and shared menu so that later getters build new ones.
		homeScreen = null;
		routeScreen = null;
		searchScreen = null;
		infoScreen = null;
		menuScreen = null;
		tripScreen = null;
		navigationScreen = null;
		AudioPlayer.menu = null;
		StringManager.helpMenu = null;
		currentScreen = null;
		lastScreen = null;
		WidgetScreen.optionsMenu = null;
		// Sample mode hands start-up to CMidlet.initGame. Otherwise the data stores are
		// reinitialised and a new canvas and home screen are created.
		if (sampleMode) {
			CMidlet.instance.initGame();
		} else {
			DataStore.initAll();
			createMainScreen();
			createHomeScreen();
		}
	}

	public static void showPendingScreen() {
		if (lastScreen != null)
			showScreen(lastScreen);
	}

	public static void showScreenAt(WidgetScreen screen, int pendingFlag) {
		if (screen == null)
			return;
		// A screen can be recorded as both the last overlay and the last main screen, for example
		// a MainScreen.
		if (isOverlay(screen)) {
			lastScreen = screen;
		}
		if (isHomeOrTrip(screen)) {
			lastMainScreen = screen;
		}
		currentScreen.showScreen(screen, pendingFlag);
		// Full-screen mode is applied before the canvas is made current (the switch is queued and
		// may show the canvas at once), and the repaint only happens once it is visible.
		applyFullScreen();
		if (!currentScreen.isShown())
			CMidlet.display.setCurrent(currentScreen);
		if (currentScreen.isShown())
			currentScreen.repaint();
		ProgressUi.updateProgress(0, 0);
	}

	public static void showScreen(WidgetScreen screen) {
		// A null screen shows the home screen instead. Otherwise the screen's itemCount is passed
		// as the pending flag.
		if (screen == null)
			refreshScreen();
		else
			showScreenAt(screen, screen.itemCount);
	}

	public static void showStartupScreen() {
		showScreen(new StartupScreen());
	}

	public static void showMediaItem(int menuItem) {
		MediaSettings.getInstance().setSelection(menuItem);
		showScreen(MediaSettings.getInstance());
	}

	public static void showTitleDialog() {
		TextField2.createPlain(StringManager.getText(654));
	}

	public static void showStartScreen() {
		// Nothing is shown unless DataStore.requireOrShow allows it.
		if (!DataStore.requireOrShow(null))
			return;
		if (menuScreen == null)
			menuScreen = new SatelliteScreen();
		showScreen(menuScreen);
	}

	public static void showAddressScreen(Place place, int itemIndex,
			boolean firstLevel, int x, int y) {
		prepareTrip();
		// y == 1 shows the place directly. Any other y sets mode y and page x before showing the
		// place at itemIndex, with level 1 when firstLevel is set.
		if (y == 1) {
			tripScreen.showAddress(place);
		} else {
			tripScreen.clearSelection();
			tripScreen.setMode(y);
			tripScreen.setPage(x);
			tripScreen.showAddressAt(place, firstLevel ? 1 : 0, itemIndex);
			resetTripScreen();
		}
	}

	public static void showPointScreen(GeoPoint point, int itemIndex,
			boolean session, int x, int y) {
		prepareTrip();
		if (y == 1) {
			// The point is wrapped in a Place so the same direct view as in showAddressScreen is
			// used.
			tripScreen.showAddress(new Place(point));
		} else {
			tripScreen.clearSelection();
			tripScreen.setSearch(session);
			tripScreen.setMode(y);
			tripScreen.setPage(x);
			tripScreen.showPoint(point, itemIndex,8,false);
			resetTripScreen();
		}
	}

	public static void showRouteOptions(int x, int y) {
		prepareTrip();
		// The selection is cleared only when the map canvas is not valid; otherwise it is kept.
		if (!MapCanvas.getInstance().isValid())
			tripScreen.clearSelection();
		tripScreen.setMode(y);
		tripScreen.setPage(x);
		resetTripScreen();
	}

	public static void showDestination(int x) {
		AddressSearch search;
		// Nothing happens unless the address search has results. The option flags are set the
		// opposite way from showOrigin.
		if ((search = AddressSearch.getInstance()).getResults() != null) {
			prepareTrip();
			tripScreen.clearSelection();
			tripScreen.setPage(x);
			tripScreen.showStrings(search.getLocationText(), search.title);
			tripScreen.setOptions(false,true);
			resetTripScreen();
		}
	}

	public static void showOrigin(int x) {
		AddressSearch search;
		if ((search = AddressSearch.getInstance()).anchor != null) {
			prepareTrip();
			tripScreen.clearSelection();
			tripScreen.setPage(x);
			tripScreen.showStrings(search.anchor.getLocationText(), search.anchor.title);
			tripScreen.setOptions(true,false);
			resetTripScreen();
		}
	}

	public static void showRouteMenu() {
		// Opens the active map screen with 12 and 1 through showTripDetails.
		showTripDetails(12, 1);
	}

	public static void showTripMode(int mode) {
		prepareTrip();
		tripScreen.setMode(mode);
		// Unlike the other trip views, this one is left inactive and endUpdate is not called.
		tripScreen.setActive(false);
	}

	public static void showCurrentRoute(int x) {
		game.NAV.Navigator navigator;
		GeoPoint startPoint = (navigator = game.NAV.Navigator.getInstance())
				.getStartPoint();
		GeoPoint endPoint = navigator.getEndPoint();
		// Only a route with a start point is shown, and the end point is passed on as returned.
		if (startPoint != null) {
			prepareTrip();
			tripScreen.clearSelection();
			tripScreen.setRoute(true);
			tripScreen.setPage(x);
			tripScreen.showRoute(startPoint, endPoint);
			resetTripScreen();
		}
	}

	public static void showSettingsPage(int item) {
		prepareTrip();
		tripScreen.select(true, item);
		resetTripScreen();
	}

	public static void showAddressRoute(Place place, int id) {
		prepareTrip();
		tripScreen.clearSelection();
		// Uses level 1 and item 1001, and records id in the screen's attachment.
		tripScreen.showAddressAt(place, 1, 1001);
		tripScreen.attachment = id;
		resetTripScreen();
	}

	public static void refreshScreen() {
		if (homeScreen != null)
			homeScreen.show();
	}

	public static void tryShowRouteSummary() {
		// Does nothing unless the route navigator is routing.
		if (!game.NAV.Navigator.getInstance().isRouting())
			return;
		ensureRouteScreen();
		routeScreen.showNavMenu();
	}

	public static void showRouteSummary() {
		ensureRouteScreen();
		routeScreen.showInfoMenu();
	}

	public static void startNavigation(Place origin, Place dest,
			boolean calcOnly) {
		// The last argument is true exactly when an origin is given.
		game.NAV.Navigator.getInstance().startRoute(origin, dest, false,
				 calcOnly, origin != null);
	}

	public static void showRouteSearch(boolean start) {
		ensureRouteScreen();
		if (start)
			routeScreen.resetView();
		showScreen(routeScreen);
	}

	public static void stopNavigation() {
		game.NAV.Navigator.getInstance().stop();
	}

	public static void showSearch() {
		OptionsScreen menu;
		// Created once; its repeat timer is cancelled only at creation.
		if (searchScreen == null) {
			menu = new OptionsScreen();
			menu.cancelRepeatTimer();
			searchScreen = menu;
		}
		searchScreen.show();
	}

	public static void toggleFullScreen() {
		// The flag is stored even when DeviceInfo.fullscreenFlag is off, in which case
		// applyFullScreen does nothing.
		fullScreen = !fullScreen;
		applyFullScreen();
	}

	public static void pauseSearch() {
		if (searchScreen != null)
			searchScreen.onPause();
	}

	public static void showAddressSearch( Place place, int item) {
		getActiveMapScreen().openPlace(place, item);
	}

	public static void showGpsSearch(int locX, GpsStatus status,
			int zoom) {
		getActiveMapScreen().start(locX, status, zoom);
	}

	public static void showTripDetails(int locX, int zoom) {
		getActiveMapScreen().start(locX, zoom);
	}

	private static void applyFullScreen() {
		if (DeviceInfo.fullscreenFlag) {
			currentScreen.setFullScreenMode(fullScreen);
		}
	}
}
