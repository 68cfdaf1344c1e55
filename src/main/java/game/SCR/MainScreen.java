/*
 * Main menu list that is also its own callback, command listener and timer callback. The
 * constructor builds a fixed list of items, some of which depend on device and build flags. accept
 * routes each chosen item id to a navigator, map screen, GPS, media or DataStore action. onPause
 * recomputes which items are enabled, checked or read-only from the current state; it runs on each
 * show and after route recording is exported or finished. Exit goes either straight through
 * CMidlet or through a confirm dialog whose answer returns via onAction, which also clears the
 * busy state that refreshState sets.
 */
package game.SCR;

import game.CMidlet;
import game.DataStore;
import game.DeviceInfo;
import game.Navigator;
import game.StringManager;
import game.TimerCallback;
import game.GPS.GpsManager;
import game.MEDIA.MediaSettings;
import game.UI.Callback;
import game.UI.CommandListener2;
import game.UI.ListMenu;
import game.UI.MenuItem;
import game.UI.ProgressUi;
import game.UI.TextField2;
import game.UI.WidgetScreen;

import java.util.Timer;

public final class MainScreen extends ListMenu implements Callback, CommandListener2, TimerCallback {

    /**
     * Holds the screen that was showing when refreshState opened its dialog; onAction clears it.
     */
    private WidgetScreen dialog;
    private boolean menuBusy;
    /**
     * While true, onTick skips CMidlet.collectGarbage.
     */
    public static boolean paused = false;

    public MainScreen() {
        super(StringManager.getText(1));
        setFlag(4194304, true);
        setFlag(3, true);
        setFlag(4, false);
        if (DeviceInfo.compactFontFlag) {
            setFontId(19);
        }
        setListener(this);
        // Items are added last, after the flags and the listener are set.
        checkTimeout2();
    }

    /**
     * If CMidlet is ready, this moves to the first item and asks to exit straight away. Otherwise
     * it opens a dialog, and the answer comes back through onAction.
     */
    public void cancelRepeatTimer() {
        if (CMidlet.isReady()) {
            getPageStart();
        } else {
            TextField2.createFromString(StringManager.getText(481), StringManager.getText(480), 1025, this);
        }
    }

    /**
     * menuBusy lets only one dialog open at a time. Only onAction clears it, so repeated
     * calls are ignored until the dialog closes.
     */
    public void refreshState() {
        if (menuBusy) {
            return;
        }

        menuBusy = true;
        // Keeps the screen that was showing before the dialog opens; onAction drops the reference.
        dialog = Navigator.getShownScreen();
        ProgressUi.showProgress(0);
        TextField2 dlg = TextField2.createFromString(StringManager.getText(854),
                StringManager.getText(480),
                402653699, this);
        // The dialog times out after 60000 ms, which is one minute.
        dlg.setTimeout(60000);
    }

    public void accept(MenuItem item) {
        // Each case hands off to another screen or service. Ids with no case, and 4345, do
        // nothing.
        switch (item.id) {
            case 2:
                cancelRepeatTimer();
                break;
            case 10:
                Navigator.showStartupScreen();
                break;
            case 60:
                Navigator.tryShowRouteSummary();
                break;
            case 101:
                Navigator.showTripDetails(0, 26);
                break;
            case 124:
                Navigator.showTripDetails(0, 7);
                break;
            case 131:
                Navigator.showTripDetails(12, 9);
                break;
            case 211:
                Navigator.showTripMode(0);
                break;
            case 216:
                game.NAV.Navigator.getInstance().stop();
                break;
            case 224:
                // Builds that are not dev builds show the title dialog instead of the route
                // options form.
                if (DataStore.devBuild) {
                    Navigator.getInfoScreen().showRouteOptions();
                } else {
                    Navigator.showTitleDialog();
                }
                break;
            case 225:
                Navigator.showTripDetails(12, 10);
                break;
            case 236:
                Navigator.showTripDetails(0, 6);
                break;
            case 239:
                Navigator.showTripDetails(7, 26);
                break;
            case 245:
                Navigator.showTripDetails(16, 1);
                break;
            case 300:
                Navigator.showSearch();
                break;
            case 308:
                Navigator.showStartScreen();
                break;
            case 359:
                Navigator.showTripDetails(12, 27);
                break;
            case 379:
                Navigator.getActiveMapScreen().showUpdate();
                break;
            case 418:
                Navigator.getActiveMapScreen().showMessageEditor();
                break;
            case 419:
                Navigator.getActiveMapScreen().sendMessage(null, null, null, false, false);
                break;
            case 420:
                Navigator.getActiveMapScreen().openRouteFile(false);
                break;
            case 421:
                Navigator.getActiveMapScreen().openRouteFile(true);
                break;
            case 422:
                game.NAV.Navigator.getInstance().resetRoute();
                break;
            case 426:
                Navigator.getActiveMapScreen().checkPending();
                break;
            case 688:
                MediaSettings.initMedia();
                MediaSettings.commitMedia();
                break;
            case 702:
                Navigator.showTripDetails(12, 28);
                break;
            case 704:
                // item.active holds the new toggle state; it is stored and the profile is saved
                // right away.
                DataStore.nightColors = item.active;
                DataStore.saveProfile();
                break;
            case 705:
                GpsManager.getInstance().exportRoute();
                // onPause refreshes the export and finish items, because only one of them is
                // enabled, depending on GpsManager.recording.
                onPause();
                break;
            case 706:
                GpsManager.getInstance().finishRoute();
                onPause();
                break;
            case 722:
                // a news record never written reads as byte[0]: no news, text 760
                if (DataStore.noteBytes != null && DataStore.noteBytes.length == 0) {
                    DataStore.noteBytes = null;
                }
                DataStore.showNoteDialog(null);
                break;
            case 1211:
                Navigator.showTripMode(1);
                break;
            case 1723:
                Navigator.getActiveMapScreen().sendFlagQueue();
                break;
            case 1909:
                CMidlet.forceExit();
                break;
            case 1920:
                Navigator.getActiveMapScreen().sendTellAFriend();
                break;
            case 4345:
                return;
            default:
                break;
        }
    }

    // Builds the main menu and its options submenu.
    private void checkTimeout2() {
        addMenuItem(new MenuItem(216));
        addMenuItem(new MenuItem(236, 128));
        addMenuItem(new MenuItem(211, 128));
        addMenuItem(new MenuItem(101, 128));
        addMenuItem(new MenuItem(60, 128));
        addMenuItem(new MenuItem(359));
        addMenuItem(new MenuItem(702, 128));
        addMenuItem(new MenuItem(239));
        addMenuItem(new MenuItem(300, 128));
        addMenuItem(new MenuItem(379, 128));
        addMenuItem(new MenuItem(124, 128));
        addMenuItem(new MenuItem(308));
        addMenuItem(new MenuItem(131));
        addMenuItem(new MenuItem(225));
        // The options submenu exists only when DeviceInfo.defaultEnabledFlag is set, yet onPause
        // still sets the check state of id 417.
        if (DeviceInfo.defaultEnabledFlag) {
            ListMenu subMenu = new ListMenu(417);
            subMenu.addMenuItem(new MenuItem(704, 268435457));
            subMenu.addMenuItem(new MenuItem(705));
            subMenu.addMenuItem(new MenuItem(706));
            subMenu.addMenuItem(new MenuItem(419));
            subMenu.addMenuItem(new MenuItem(418));
            // The route file and reset entries appear only in dev builds, as the Advanced and Debug settings do.
            if (DataStore.devBuild) {
                subMenu.addMenuItem(new MenuItem(420));
                subMenu.addMenuItem(new MenuItem(421));
                subMenu.addMenuItem(new MenuItem(422));
            }
            addMenuItem(new MenuItem(subMenu));
        }
        addMenuItem(new MenuItem(426));
        addMenuItem(new MenuItem(245));
        addMenuItem(new MenuItem(224, 0));
        // The media entry is added only when the device reports media flags or audio.
        if (DeviceInfo.mediaFlags != 0 || DeviceInfo.audioEnabled || DeviceInfo.audioAvailable) {
            addMenuItem(new MenuItem(688, 128));
        }
        addMenuItem(new MenuItem(1723, 0, "Send flag-it queue", 0));
        addMenuItem(new MenuItem(722));
        addMenuItem(new MenuItem(1920, "Tell a friend"));
        setItemIconId(1920, 0xff0000, false);
        addMenuItem(new MenuItem(1211, 0, "Leidingkaart", 128));
        addMenuItem(new MenuItem(2));
        if (DataStore.devBuild) {
            addMenuItem(new MenuItem(1909, 0, "Exit Now", 0));
        }
    }

    private void getPageStart() {
        // Moves the selection to the first item before requesting exit.
        selectIndex(0);
        CMidlet.requestExit();
    }

    public void onAction(TextField2 dlg, int id) {
        // The two checks are independent: result 20102 requests exit directly, and 22 does so
        // through getPageStart. Any result, including other ids, clears the busy flag so that
        // refreshState can open a dialog again.
        if (id == 20102) {
            CMidlet.requestExit();
        }
        if (id == 22) {
            getPageStart();
        }
        menuBusy = false;
        dialog = null;
    }

    protected void onShow() {
        // Each show resets the selection to the top and recomputes item states through onPause.
        selectIndex(0);
        onPause();
    }

    public void onTick(Timer timer) {
        // Runs the list's own tick handling first.
        super.onTick(timer);
        if (!paused) {
            CMidlet.collectGarbage();
        }
    }

    public void onPause() {
        // Navigating means a route is active and the navigator is not idle.
        boolean navigating = game.NAV.Navigator.getInstance().isRouting() && !game.NAV.Navigator.getInstance().idle;
        // The stop and route summary items stay usable without an active route if a favorite place
        // is stored.
        setItemEnabled(216, navigating || (DataStore.favoritePlace != null));
        setItemEnabled(60, navigating || (DataStore.favoritePlace != null));
        // Item 224 is read-only while DataStore.useConnection is set.
        setItemReadOnly(224, DataStore.useConnection);
        setCheckedAndNotify(417, !DataStore.optionsDisabled);
        setCheckedAndNotify(704, DataStore.nightColors);
        setItemEnabled(705, !GpsManager.recording);
        setItemEnabled(706, GpsManager.recording);
        setItemEnabled(1723, DataStore.hasRoutes());
        // Checked only when neither dirtyFlag nor lockedFlag is set.
        setCheckedAndNotify(1211, !(DataStore.dirtyFlag || DataStore.lockedFlag));
    }
}
