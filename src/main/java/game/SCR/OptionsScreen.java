/*
 * Turns settings-menu choices into stored preferences and keeps each menu's marks in step with
 * them. accept receives every selection. Command ids either run an action elsewhere or build a
 * fresh submenu into item.owner, and all other ids fall through to applySetting. applySetting
 * writes DataStore, saves the profile and calls onPause to re-mark the GPS and media submenus.
 * Each build method pairs with an apply method that reads DataStore back into checks and radio
 * selections, so a mapping in applySetting and its reverse in the apply method must change
 * together. The two reset prompts share one dialog, and pendingAction tells them apart when
 * onAction receives the answer.
 */
package game.SCR;

import game.DataStore;
import game.DeviceInfo;
import game.GPS.GpsManager;
import game.IO.Connection;
import game.IO.FileBrowser;
import game.MEDIA.AudioPlayer;
import game.MEDIA.MediaSettings;
import game.Navigator;
import game.StringManager;
import game.ServerLink;
import game.UI.Callback;
import game.UI.CommandListener2;
import game.UI.FontTest;
import game.UI.ListMenu;
import game.UI.MenuItem;
import game.UI.ProgressUi;
import game.UI.TextField2;

/**
 * Options screen. It builds the settings tree, writes choices straight into DataStore, saves them,
 * and keeps the marks of the open submenus in step with the stored values.
 */
public final class OptionsScreen extends ListMenu implements Callback, CommandListener2
{
    /**
     * Each entry becomes item id 8500 + minutes and is stored unchanged. A zero entry is shown
     * with text 870 instead of a number.
     */
    private static final int[] timeoutMinutes;
    /**
     * Each step becomes item id 18000 + step, and the step is stored in meters.
     */
    private static final int[] meterSteps = { 0, 25, 50, 100, 150, 200, 300, 400, 500, 750, 1000 };
    /**
     * Holds 100 or 101 and is set just before a confirm dialog opens.
     */
    private int pendingAction;

static {
    // The order here is the display order in onSelectKey. Each entry must stay below 300 so that
    // 8500 + minutes lands in applySetting's 8500–8799 band; the largest entry, 120, gives 8620.
    timeoutMinutes = new int[] { 0, 5, 10, 15, 20, 25, 30, 60, 120 };
}

/**
 * Builds only the screen shell. The items are added later by cancelRepeatTimer, which calls
 * buildAudioMenu3.
 */
public OptionsScreen()
{
    // Text 300 is the title here and also the title of both reset confirmation dialogs.
    super(StringManager.getText(300));
    setFlag(4194304, true);
    setFlag(1, true);
    // The screen registers itself as listener so that selections reach accept.
    setListener((Callback) this);
}

/**
 * Stores the value behind a checked or chosen item. Item ids double as setting keys, and many
 * radio groups store the id minus the group's first id. Saving and re-syncing happen only when
 * changed ends up true.
 */
private void applySetting(final MenuItem item)
{
    // Only cases that store something set this to true. It decides whether the profile is saved
    // and the submenus re-marked at the end.
    boolean changed = false;
    // Stays 0 except in the 324–328 case, which sets exactly one bit before mapDetail is touched.
    int mask = 0;
    // Read once before the switch. Cases 622, 623 and 798 read item.active directly, which is the
    // same value.
    final boolean active = item.active;
    // The labelled block lets a case jump past the shared changed = true line by using break
    // settings instead of a plain break.
    settings: {
        switch (item.id) {
            case 131: {
                DataStore.showRoutes = active;
                break;
            }
            case 148: {
                // The mute state goes through AudioPlayer rather than straight into a DataStore
                // field. applyMediaFlags marks item 148 from DataStore.voiceMuted.
                AudioPlayer.getInstance().setMuted(active);
                break;
            }
            case 219: {
                DataStore.voiceEnabled = active;
                break;
            }
            case 220: {
                DataStore.showDebugLog = active;
                break;
            }
            case 222: {
                DataStore.prefBeep = active;
                break;
            }
            case 225: {
                DataStore.useTts = active;
                break;
            }
            case 261:
            case 262:
            case 263: {
                // 261, 262 and 263 store unitMode 0, 1 and 2. applyScreenFlags selects unitMode +
                // 261, so these ids must stay consecutive.
                DataStore.unitMode = item.id - 261;
                break;
            }
            case 304: {
                DataStore.offlineMode = active;
                break;
            }
            // displayMode holds a single bit value per choice (128, 1, 8, 16, 32, 64, 2, 4 for
            // 313–320). applyDisplayFlags maps each value back to its id and treats any unknown
            // value as 314.
            case 313: {
                DataStore.displayMode = 128;
                break;
            }
            case 314: {
                DataStore.displayMode = 1;
                break;
            }
            case 315: {
                DataStore.displayMode = 8;
                break;
            }
            case 316: {
                DataStore.displayMode = 16;
                break;
            }
            case 317: {
                DataStore.displayMode = 32;
                break;
            }
            case 318: {
                DataStore.displayMode = 64;
                break;
            }
            case 319: {
                DataStore.displayMode = 2;
                break;
            }
            case 320: {
                DataStore.displayMode = 4;
                break;
            }
            case 324:
            case 325:
            case 326:
            case 327:
            case 328: {
                // The inner switch covers exactly the five outer case labels, so mask is always
                // one non-zero bit when the update below runs.
                switch (item.id) {
                    case 324: {
                        mask = 2048;
                        break;
                    }
                    case 325: {
                        mask = 512;
                        break;
                    }
                    case 326: {
                        mask = 1024;
                        break;
                    }
                    case 327: {
                        mask = 256;
                        break;
                    }
                    case 328: {
                        mask = 4096;
                        break;
                    }
                }
                // This clears only this option's bit and sets it again when active, leaving all
                // other bits of mapDetail as they were. Example: mapDetail 0x300 with 325 (0x200)
                // switched off becomes 0x100. applyDisplayFlags reads back the same five masks, so
                // both places must change together.
                DataStore.mapDetail &= ~mask;
                // A second example: 327 (0x100) switched on over mapDetail 0x800 gives 0x900, and
                // applyDisplayFlags then checks both 324 and 327.
                DataStore.mapDetail |= (active ? mask : 0);
                break;
            }
            case 330:
            case 331: {
                // timeFormat is true only for 331, and applyScreenFlags maps it back the same way.
                DataStore.timeFormat = (item.id == 331);
                break;
            }
            // Light modes: 715 → 0, 451 → 1, 452 → 2, 1200 → 3, 1201 → 4. applyLightFlags maps
            // DataStore.backlightMode back using this table and falls back to 715.
            case 451: {
                // Light choices go through ProgressUi.setLightMode rather than a direct field
                // write, and applyLightFlags reselects them from DataStore.backlightMode. Like the
                // other plain cases, this still ends with changed = true, so the profile is saved.
                ProgressUi.setLightMode(1);
                break;
            }
            case 452: {
                ProgressUi.setLightMode(2);
                break;
            }
            // screenMode: 456 → 1, 457 → 0, 458 → 2. applyNavFlags falls back to 457 for any other
            // value.
            case 456: {
                DataStore.screenMode = 1;
                break;
            }
            case 457: {
                DataStore.screenMode = 0;
                break;
            }
            case 458: {
                DataStore.screenMode = 2;
                break;
            }
            case 459: {
                DataStore.routeCheck = active;
                break;
            }
            case 470: {
                // The value is stored inverted: a checked box means noWarnings is false.
                // applyServerFlags reads it back with the same negation.
                DataStore.noWarnings = !active;
                break;
            }
            case 472: {
                DataStore.soundOn = active;
                break;
            }
            case 473: {
                DataStore.prefShowSpeed = active;
                break;
            }
            case 474: {
                DataStore.showAlerts = active;
                break;
            }
            // This is the same field as case 910 with the opposite sense: checking 599 clears
            // showCounter, while checking 910 sets it. applyMeterFlags and applyServerFlags mirror
            // this pairing.
            case 599: {
                DataStore.showCounter = !active;
                break;
            }
            case 608: {
                DataStore.altRoute = active;
                break;
            }
            case 617:
            case 618: {
                // 617 stores alertTone 0 and 618 stores 1. applyScreenFlags adds 617 back.
                DataStore.alertTone = item.id - 617;
                break;
            }
            case 622: {
                DataStore.vibrate = item.active;
                break;
            }
            case 623: {
                DataStore.prefShowScale = item.active;
                break;
            }
            case 715: {
                ProgressUi.setLightMode(0);
                break;
            }
            case 716:
            case 717:
            case 718: {
                // Both fields receive the same value: 716 → 0, 717 → 1, 718 → 2. applyTrackFlags
                // reselects the item from alertCount alone.
                DataStore.colorScheme = DataStore.alertLevel = item.id - 716;
                break;
            }
            case 723: {
                DataStore.newsEnabled = active;
                break;
            }
            case 791:
            case 792:
            case 793: {
                // 791–793 store routeOption 0–2, and applyNavFlags selects 791 + routeOption.
                DataStore.routeType = item.id - 791;
                break;
            }
            case 798: {
                DataStore.lookAhead = item.active;
                break;
            }
            case 800:
            case 801:
            case 802:
            case 803:
            case 804:
            case 805:
            case 806:
            case 807:
            case 808: {
                // 800–808 store offsetX 0–8, and applyAdvancedFlags selects 800 + offsetX.
                DataStore.offsetX = item.id - 800;
                break;
            }
            case 820:
            case 821:
            case 822:
            case 823:
            case 824:
            case 825:
            case 826:
            case 827:
            case 828:
            case 829:
            case 830:
            case 831:
            case 832:
            // 835 sits apart from the 820–832 run and stores lightApi 15. applyAdvancedFlags
            // selects 820 + 15 = 835, so the reverse mapping still lands on this item.
            case 835: {
                // Example: 826 stores lightApi 6 and 835 stores 15. Any light API id must keep the
                // same distance from 820 in both buildLightApiMenu and this case list.
                DataStore.lightApi = item.id - 820;
                // The light API is reloaded right after its index is stored, so the new choice is
                // used at once.
                ProgressUi.reloadLightApi();
                break;
            }
            case 840:
            case 841:
            case 842:
            case 843: {
                // 840–843 store offsetY 0–3, and applyAdvancedFlags selects 840 + offsetY.
                DataStore.offsetY = item.id - 840;
                break;
            }
            case 865: {
                DataStore.wideAudio = active;
                break;
            }
            case 866:
            case 867: {
                // showMap is true only for 866, matching the reverse choice in applyScreenFlags.
                DataStore.showMap = (item.id == 866);
                break;
            }
            case 868: {
                DataStore.screenOption = active;
                // Only this option refreshes Navigator.screen immediately after storing its value.
                Navigator.currentScreen.requestRepaint(false);
                break;
            }
            case 869: {
                DataStore.showHints = active;
                break;
            }
            case 870: {
                DataStore.dumpRoute = active;
                break;
            }
            case 871: {
                DataStore.dumpTopo = active;
                break;
            }
            case 876: {
                DataStore.showRouteInfo = active;
                break;
            }
            case 881: {
                DataStore.showAllGps = active;
                break;
            }
            case 892: {
                DataStore.supportRouteReg = active;
                break;
            }
            case 909: {
                DataStore.toonErrors = active;
                break;
            }
            case 910: {
                DataStore.showCounter = active;
                break;
            }
            case 961: {
                DataStore.uploadPartwise = active;
                break;
            }
            case 964: {
                DataStore.alwaysAddHistory = active;
                break;
            }
            case 965: {
                DataStore.askHistoryAddress = active;
                break;
            }
            case 966: {
                DataStore.favMenu = active;
                break;
            }
            case 975: {
                DataStore.alwaysStateChoice = active;
                break;
            }
            case 977: {
                DataStore.substringSearch = active;
                break;
            }
            case 985: {
                DataStore.autoSendGps = active;
                break;
            }
            case 991: {
                DataStore.testNavSymbols = active;
                break;
            }
            case 993: {
                DataStore.testNavWarnings = active;
                break;
            }
            // The id decade picks the array and the last digit the index, e.g. 1023 → dist462[3].
            // The decades are not in title order: 1000s → 464, 1010s → 463, 1020s → 462, 1030s →
            // 461, 1040s → 460, 1050s → 465, 1060s → 467, 1070s → 466. Arrays 460, 461, 465 and
            // 466 use only indexes 0–3.
            case 1000: {
                DataStore.searchLayers[0] = active;
                break;
            }
            case 1001: {
                DataStore.searchLayers[1] = active;
                break;
            }
            case 1002: {
                DataStore.searchLayers[2] = active;
                break;
            }
            case 1003: {
                DataStore.searchLayers[3] = active;
                break;
            }
            case 1004: {
                DataStore.searchLayers[4] = active;
                break;
            }
            case 1010: {
                DataStore.navLayers[0] = active;
                break;
            }
            case 1011: {
                DataStore.navLayers[1] = active;
                break;
            }
            case 1012: {
                DataStore.navLayers[2] = active;
                break;
            }
            case 1013: {
                DataStore.navLayers[3] = active;
                break;
            }
            case 1014: {
                DataStore.navLayers[4] = active;
                break;
            }
            case 1020: {
                DataStore.routeLayers[0] = active;
                break;
            }
            case 1021: {
                DataStore.routeLayers[1] = active;
                break;
            }
            case 1022: {
                DataStore.routeLayers[2] = active;
                break;
            }
            case 1023: {
                DataStore.routeLayers[3] = active;
                break;
            }
            case 1024: {
                DataStore.routeLayers[4] = active;
                break;
            }
            case 1030: {
                DataStore.listLayers[0] = active;
                break;
            }
            case 1031: {
                DataStore.listLayers[1] = active;
                break;
            }
            case 1032: {
                DataStore.listLayers[2] = active;
                break;
            }
            case 1033: {
                DataStore.listLayers[3] = active;
                break;
            }
            case 1040: {
                DataStore.mapLayers[0] = active;
                break;
            }
            case 1041: {
                DataStore.mapLayers[1] = active;
                break;
            }
            case 1042: {
                DataStore.mapLayers[2] = active;
                break;
            }
            case 1043: {
                DataStore.mapLayers[3] = active;
                break;
            }
            case 1050: {
                DataStore.poiLayers[0] = active;
                break;
            }
            case 1051: {
                DataStore.poiLayers[1] = active;
                break;
            }
            case 1052: {
                DataStore.poiLayers[2] = active;
                break;
            }
            case 1053: {
                DataStore.poiLayers[3] = active;
                break;
            }
            case 1060: {
                DataStore.infoLayers[0] = active;
                break;
            }
            case 1061: {
                DataStore.infoLayers[1] = active;
                break;
            }
            case 1062: {
                DataStore.infoLayers[2] = active;
                break;
            }
            case 1063: {
                DataStore.infoLayers[3] = active;
                break;
            }
            case 1064: {
                DataStore.infoLayers[4] = active;
                break;
            }
            case 1070: {
                DataStore.trackLayers[0] = active;
                break;
            }
            case 1071: {
                DataStore.trackLayers[1] = active;
                break;
            }
            case 1072: {
                DataStore.trackLayers[2] = active;
                break;
            }
            case 1073: {
                DataStore.trackLayers[3] = active;
                break;
            }
            case 1168: {
                DataStore.screenTimeouts = active;
                break;
            }
            case 1200: {
                ProgressUi.setLightMode(3);
                break;
            }
            case 1201: {
                ProgressUi.setLightMode(4);
                break;
            }
            case 1210: {
                DataStore.kartButtons = active;
                break;
            }
            case 1699: {
                DataStore.showPipeMap = active;
                break;
            }
            case 1700:
            case 1701:
            case 1702:
            case 1703:
            case 1704:
            case 1705:
            case 1706:
            case 1707:
            case 1708:
            case 1709:
            case 1710:
            case 1711:
            case 1712: {
                // 1700 (automatic) stores 0 and 1712 stores 12. applyAdvancedFlags selects 1700 +
                // serverIndex.
                DataStore.serverIndex = item.id - 1700;
                break;
            }
            case 1720: {
                // server check only, nothing to save
                Connection.checkServers();
                break settings;
            }
            case 1798: {
                DataStore.sendRecalcFlags = active;
                break;
            }
            case 1877: {
                DataStore.dayMode = active;
                break;
            }
            case 1887: {
                DataStore.addressConfirmation = active;
                break;
            }
            case 1908: {
                DataStore.limitScroll = active;
                break;
            }
            case 1910: {
                DataStore.useSubscreens = active;
                break;
            }
            case 1912: {
                DataStore.testMaxSpeed = active;
                break;
            }
            case 1913: {
                DataStore.testFeedback = active;
                break;
            }
            case 7110:
            case 7111:
            case 7112: {
                // Protocol 7110–7112 stores 0–2, auth 7120–7124 stores 0–4, and method 7130–7132
                // stores 0–2. applyGprsFlags adds the same bases back.
                DataStore.gprsProtocol = item.id - 7110;
                break;
            }
            case 7120:
            case 7121:
            case 7122:
            case 7123:
            case 7124: {
                // Example: 7124 stores gprsAuth 4.
                DataStore.gprsAuth = item.id - 7120;
                break;
            }
            case 7130:
            case 7131:
            case 7132: {
                // Example: 7132 stores gprsMethod 2, which applyGprsFlags turns back into 7130 +
                // 2.
                DataStore.gprsMethod = item.id - 7130;
                break;
            }
            // Only these four ranges are stored. applyDistanceFlags selects 8100 for any other
            // rangeMeters value.
            case 8100: {
                // These four cases store the distance itself rather than an offset from the id.
                // That is why applyDistanceFlags needs its own switch to find the id again.
                DataStore.rangeMeters = 100;
                break;
            }
            case 8101: {
                DataStore.rangeMeters = 200;
                break;
            }
            case 8102: {
                DataStore.rangeMeters = 2000;
                break;
            }
            case 8103: {
                DataStore.rangeMeters = 5000;
                break;
            }
            // Each band in this default branch sets changed itself and leaves through break
            // settings, so the shared changed = true below is skipped. An id that matches no band
            // also leaves through break settings, but with changed still false, so nothing is
            // saved. Example: 18300 stores meterValue 300.
            default: {
                // value-encoded ids: the offset from the range start is the stored value
                if (item.id >= 18000 && item.id <= 19000) {
                    // The band includes 19000, the id for the top meterSteps entry (1000).
                    // onResume runs here, before the save and onPause at the end of this method.
                    DataStore.meterValue = item.id - 18000;
                    changed = true;
                    onResume();
                    break settings;
                }
                // This band holds minutes, not a list position. onSelectKey builds ids as 8500 +
                // timeoutMinutes[i], so choosing "60 min." stores 60, and applyTimeoutFlags
                // selects 8500 + 60 again.
                if (item.id >= 8500 && item.id < 8800) {
                    // Example: 8505 stores timeoutIndex 5, the "5 min." item.
                    DataStore.timeoutIndex = item.id - 8500;
                    changed = true;
                    onResume();
                    break settings;
                }
                // buildFontMenu adds the offsets 0, 19–22, 25 and 26 to its base, so "Small bold"
                // under Menu is 10025 and stores menuStyle 25. An offset of 100 or more would fall
                // into the Route info band.
                if (item.id >= 10000 && item.id < 10100) {
                    // Example: 10021 ("Normal bold" under Menu) stores listFontId 21, and
                    // refreshState2 reselects 10000 + 21 on the next build.
                    DataStore.listFontId = item.id - 10000;
                    changed = true;
                    onResume();
                    break settings;
                }
                // This is the last band. Unlike the three above, it reaches the shared break
                // settings below instead of its own. changed is already true by then, so the save
                // still happens. Example: 10119 stores routeInfoStyle 19.
                if (item.id >= 10100 && item.id < 10200) {
                    DataStore.routeInfoStyle = item.id - 10100;
                    changed = true;
                    onResume();
                }
                // Reached for any id that is in no band, such as the −1 item of buildConfirmMenu.
                // changed is still false in that case, so nothing is saved.
                break settings;
            }
        }
        // Only cases that end with a plain break reach this line. Cases that leave through break
        // settings either set changed themselves or leave it false.
        changed = true;
    }
    // Every stored change is saved at once, and onPause then re-syncs the GPS and media submenus
    // with the new values.
    if (changed) {
        // The profile is written before onPause re-marks the submenus from the same DataStore
        // fields.
        DataStore.saveProfile();
        onPause();
    }
}

/**
 * Runs the action behind command-like ids. Ids that open a submenu build it fresh into item.owner,
 * so its marks reflect DataStore at the moment it opens. Every other id, including all option
 * toggles, goes to applySetting.
 */
public final void accept(final MenuItem item) {
    // Every case returns, so at most one action runs per selection, and only the default reaches
    // applySetting.
    switch (item.id) {
        case 10: {
            Navigator.showStartupScreen();
            return;
        }
        case 50: {
            // Assigning item.owner replaces any submenu built for this item earlier. Each opening
            // therefore picks up the current DataStore values.
            item.owner = buildAudioMenu();
            return;
        }
        case 125: {
            GpsManager.getInstance().startScan(false);
            return;
        }
        case 227: {
            Navigator.getInfoScreen().showRouteOptions();
            return;
        }
        case 229: {
            Navigator.getActiveMapScreen().showStatus();
            return;
        }
        case 230: {
            Navigator.getActiveMapScreen().showNotice();
            return;
        }
        case 232: {
            item.owner = buildDistanceMenu();
            return;
        }
        case 247: {
            // Item 247 is added to the top level by buildAudioMenu3, and onPause hides it while
            // DataStore.devBuild is false.
            item.owner = buildNavMenuA();
            return;
        }
        case 248: {
            AudioPlayer.getInstance().returnToMenu();
            return;
        }
        case 249: {
            // Item 249 wipes all stores at once, with no prompt. Item 434 reaches the same
            // DataStore.resetAllStores call only after confirmResetStores' dialog returns type 22.
            DataStore.resetAllStores();
            return;
        }
        case 301: {
            StringManager.getInstance().onResume();
            return;
        }
        case 302: {
            AudioPlayer.getInstance().returnToMenu();
            return;
        }
        case 303: {
            item.owner = buildTripMenu();
            return;
        }
        case 308: {
            Navigator.showStartScreen();
            return;
        }
        case 309: {
            Navigator.getActiveMapScreen().setExtraFlags(0);
            return;
        }
        case 310: {
            Navigator.getInfoScreen().showSmsServers();
            return;
        }
        case 311: {
            Navigator.getInfoScreen().showHttpServers();
            return;
        }
        case 329: {
            item.owner = buildScreenMenu();
            return;
        }
        case 337: {
            GpsManager.getInstance().notifyTracker();
            return;
        }
        case 338: {
            GpsManager.stopGps();
            return;
        }
        case 393: {
            Navigator.showTripDetails(0, 8);
            return;
        }
        case 394: {
            Navigator.showTripDetails(0, 15);
            return;
        }
        case 423: {
            // checkTimeout2 builds action items only, so this submenu has no apply step.
            item.owner = checkTimeout2();
            return;
        }
        case 424: {
            item.owner = buildMediaMenu();
            return;
        }
        case 425: {
            item.owner = buildDisplayMenu();
            return;
        }
        case 426: {
            Navigator.getActiveMapScreen().showDisplayOptions();
            return;
        }
        case 427: {
            item.owner = buildMediaMenuB();
            return;
        }
        case 428: {
            item.owner = buildLightMenu();
            return;
        }
        case 429: {
            item.owner = buildRouteDistanceMenu();
            return;
        }
        case 430: {
            item.owner = buildNavMenu();
            return;
        }
        case 431: {
            Navigator.getInfoScreen().showAdrList();
            return;
        }
        case 432: {
            item.owner = buildNavKeyMenu();
            return;
        }
        case 433: {
            item.owner = buildDebugMenu();
            return;
        }
        case 434: {
            // Only opens a prompt. The reset itself happens later in onAction, when the answer is
            // of type 22.
            confirmResetStores();
            return;
        }
        case 435: {
            Navigator.getActiveMapScreen().startMode(1);
            return;
        }
        case 436: {
            Navigator.getActiveMapScreen().startMode(2);
            return;
        }
        case 437: {
            Navigator.getActiveMapScreen().startMode(3);
            return;
        }
        case 438: {
            Navigator.getActiveMapScreen().startMode(4);
            return;
        }
        case 450: {
            AudioPlayer.getInstance().restart();
            return;
        }
        case 468: {
            // Same flow with pendingAction 101. On a type 22 answer, onAction resets the flags,
            // saves and re-marks the route distance checkboxes.
            confirmResetFlags();
            return;
        }
        case 475: {
            Navigator.getInfoScreen().showSpeedLimits();
            return;
        }
        case 600:
        case 601:
        case 603: {
            // 600, 601 and 603 start modes 1, 2 and 4 (id − 600 + 1); 602 is handled on its own.
            // Item 1862 also starts mode 4, and applyGpsFlags highlights 1862 for that mode.
            GpsManager.getInstance().stopWithMode(item.id - 600 + 1, false);
            return;
        }
        case 602: {
            // Item 602 opens a port list instead of starting a mode. applyGpsFlags still selects
            // 602 when gpsSource is 3.
            GpsManager.getInstance().showPortMenu();
            return;
        }
        case 609: {
            item.owner = buildGprsMenu();
            return;
        }
        case 698: {
            Navigator.getActiveMapScreen().showAccountForm(0);
            return;
        }
        case 714: {
            Navigator.getInfoScreen().showFollowMe();
            return;
        }
        case 721: {
            // Mode 5 is the one that applyGpsFlags maps back to item 721.
            GpsManager.getInstance().stopWithMode(5, false);
            return;
        }
        case 722: {
            item.owner = buildVoiceMenu();
            return;
        }
        case 724: {
            // The command listener is cleared and noteKind reset before the notes are saved.
            DataStore.showNoteDialog(null);
            DataStore.noteKind = 0;
            DataStore.saveNotes();
            return;
        }
        case 790: {
            Navigator.getInfoScreen().showSpeedOffset();
            return;
        }
        case 794: {
            item.owner = buildVoiceSettingsMenu();
            return;
        }
        case 795: {
            item.owner = buildConfirmMenu();
            return;
        }
        case 856: {
            item.owner = refreshState2();
            return;
        }
        case 857: {
            item.owner = onSelectKey();
            return;
        }
        case 858: {
            Navigator.getActiveMapScreen().showMessageNumber(false);
            return;
        }
        case 859: {
            Navigator.getActiveMapScreen().showAbout();
            return;
        }
        case 862: {
            // Mode 6 is also what 5101 starts when DeviceInfo.hasGpsPort is set. For gpsSource 6,
            // applyGpsFlags therefore selects 862 in the source group and 5101 in the quick-start
            // group.
            GpsManager.getInstance().stopWithMode(6, false);
            return;
        }
        case 863: {
            item.owner = buildMeterMenu2();
            return;
        }
        case 864: {
            item.owner = refreshState();
            return;
        }
        case 900: {
            DataStore.purgeStores(true);
            return;
        }
        case 901: {
            DataStore.clearSplash();
            DataStore.clearGui();
            DataStore.clearIme();
            return;
        }
        case 902: {
            StringManager.showVersion();
            return;
        }
        case 903: {
            DataStore.listStores();
            return;
        }
        case 904: {
            DataStore.dumpStore();
            return;
        }
        case 908: {
            Navigator.getInfoScreen().showEarlyWarning();
            return;
        }
        case 971: {
            ProgressUi.runTest();
            return;
        }
        case 972: {
            AudioPlayer.getInstance().onMessage(3);
            return;
        }
        case 973: {
            FontTest.show(0);
            return;
        }
        case 974: {
            FontTest.show(1);
            return;
        }
        case 976: {
            Navigator.getActiveMapScreen().checkVersion();
            return;
        }
        case 981: {
            AudioPlayer.getInstance().onMessage(2);
            return;
        }
        case 982: {
            AudioPlayer.getInstance().onMessage(0);
            return;
        }
        case 983: {
            AudioPlayer.getInstance().onMessage(1);
            return;
        }
        case 984: {
            ServerLink.setBluetooth(true);
            return;
        }
        case 989: {
            ServerLink.setBluetooth(false);
            return;
        }
        case 990: {
            GpsManager.getInstance().initLogAndStart();
            return;
        }
        case 992: {
            ServerLink.startLogger();
            return;
        }
        case 994: {
            Navigator.getInfoScreen().showMapper();
            return;
        }
        case 995: {
            Navigator.getInfoScreen().showCorrection();
            return;
        }
        case 1698: {
            Navigator.getActiveMapScreen().showGisViewer(0);
            return;
        }
        case 1790: {
            FileBrowser.openBrowser(null, null, 0, this);
            return;
        }
        case 1791: {
            TextField2.createWithoutListener(FileBrowser.getStorageRoot());
            return;
        }
        case 1862: {
            // Starts mode 4, the same mode 603 gets through the 600 + formula above. applyGpsFlags
            // selects 1862 rather than 603 for gpsSource 4.
            GpsManager.getInstance().stopWithMode(4, false);
            return;
        }
        case 1878: {
            item.owner = buildSafetyMenu();
            return;
        }
        case 1888: {
            item.owner = buildRouteMenu();
            return;
        }
        case 1930: {
            GpsManager.getInstance();
            return;
        }
        case 2100:
        case 2101:
        case 2102: {
            // Example: 2101 passes 1. These ids never reach applySetting, so this choice is not
            // written to the profile here and no apply method reselects it.
            MediaSettings.getInstance().selectMediaType(item.id - 2100);
            return;
        }
        case 5100: {
            // Mode 1, the same mode item 600 starts. For gpsSource 1, applyGpsFlags selects 600 in
            // the source group and 5100 in the quick-start group.
            GpsManager.getInstance().stopWithMode(1, false);
            return;
        }
        case 5101: {
            // Starts mode 6 (the phone's GPS port) when there is one and mode 4 (JSR-179)
            // otherwise. applyGpsFlags maps both modes back to 5101.
            GpsManager.getInstance().stopWithMode(DeviceInfo.hasGpsPort ? 6 : 4, false);
            return;
        }
        case 5102: {
            // Starts whatever queryMode holds. applyGpsFlags selects 5102 only when gpsSource
            // equals queryMode and no earlier rule matched.
            GpsManager.getInstance().stopWithMode(DataStore.queryMode, false);
            return;
        }
        case 5103: {
            // For gpsSource 8, applyGpsFlags' quick-start switch selects 5103. Its source-group
            // formula gives 607, an id buildTripMenu does not create.
            GpsManager.getInstance().stopWithMode(8, false);
            return;
        }
        case 7100: {
            Navigator.getInfoScreen().showProxy();
            return;
        }
        case 7101: {
            StringManager.fetchHelp("gprs.php");
            return;
        }
        // the debug file browser (1790): nothing here uses a picked file, so both it and Cancel
        // come back to the settings
        case 16006:
        case 16007: {
            Navigator.showScreen(this);
            return;
        }
        default: {
            // Reached by every id not listed above, including radio items, checkboxes and plain
            // ids such as 1720 and the −1 item.
            applySetting(item);
            return;
        }
    }
}

/**
 * Builds submenu 864, which holds the single route-info checkbox 876. It is marked from
 * DataStore.showRouteInfo before accept hands it out.
 */
private ListMenu refreshState()
{
    ListMenu m;
    (m = new ListMenu(864)).addMenuItem(new MenuItem(876, 0, StringManager.getText(864), 268435457));
    applyRouteFlag(m);
    return m;
}

/**
 * Builds the submenu for item 423. It holds actions for trip details, map modes 1–4, server lists
 * and owner information, and accept handles all of them directly.
 */
private static ListMenu checkTimeout2()
{
    ListMenu m;
    (m = new ListMenu(423)).addMenuItem(new MenuItem(394));
    m.addMenuItem(new MenuItem(393));
    m.addMenuItem(new MenuItem(435));
    m.addMenuItem(new MenuItem(436));
    m.addMenuItem(new MenuItem(437));
    m.addMenuItem(new MenuItem(438));
    m.addMenuItem(new MenuItem(310));
    m.addMenuItem(new MenuItem(311));
    // Item 309 carries a fixed label instead of a text id. For it, accept calls setExtraFlags(0)
    // on the active map screen.
    m.addMenuItem(new MenuItem(309, "Owner information"));
    // The owner items appear only when both ownerEnabled and devBuild hold.
    if (DeviceInfo.ownerEnabled && DataStore.devBuild) {
        m.addMenuItem(new MenuItem(858));
        m.addMenuItem(new MenuItem(859));
    }
    return m;
}

/**
 * Single-checkbox submenu for 1887, marked from DataStore.addressConfirmation by applyAddressFlag.
 */
private ListMenu buildRouteMenu()
{
    ListMenu m;
    (m = new ListMenu("Address confirmation")).addMenuItem(new MenuItem(1887, 0, "Address confirmation", 268435457));
    applyAddressFlag(m);
    return m;
}

/**
 * Radio group for the audio format: ids 800–808, which applySetting stores as offsetX 0–8. It has
 * no apply step of its own; buildDebugMenu runs applyAdvancedFlags on the parent menu, which
 * selects 800 + offsetX.
 */
private static ListMenu getFont()
{
    ListMenu m;
    (m = new ListMenu("Audio formaat")).addMenuItem(new MenuItem(800, 800, "Automatisch", 268435458));
    m.addMenuItem(new MenuItem(801, 801, "MP3-Lo", 268435458));
    m.addMenuItem(new MenuItem(802, 802, "MP3-Me", 268435458));
    m.addMenuItem(new MenuItem(803, 803, "AMR", 268435458));
    m.addMenuItem(new MenuItem(804, 804, "WAVE-PCM", 268435458));
    m.addMenuItem(new MenuItem(805, 805, "WAVE-GSM", 268435458));
    m.addMenuItem(new MenuItem(806, 806, "AMR+Silence", 268435458));
    m.addMenuItem(new MenuItem(807, 807, "GSM+Silence", 268435458));
    m.addMenuItem(new MenuItem(808, 808, "GSM 8kHz", 268435474));
    return m;
}

/**
 * Radio group 840–843 for offsetY. Like getFont, it gets its mark from the applyAdvancedFlags call
 * in buildDebugMenu.
 */
private static ListMenu wrapTop()
{
    ListMenu m;
    (m = new ListMenu("Audio mode")).addMenuItem(new MenuItem(840, 840, "Automatisch", 268435458));
    m.addMenuItem(new MenuItem(841, 841, "Prefetch", 268435458));
    m.addMenuItem(new MenuItem(842, 842, "Streaming", 268435458));
    m.addMenuItem(new MenuItem(843, 843, "Nothing special", 268435474));
    return m;
}

/**
 * Builds the timeout submenu for item 857. buildAudioMenu3 adds that item only while
 * DeviceInfo.hideRecalc is off.
 */
private ListMenu onSelectKey()
{
    final ListMenu m = new ListMenu(857);
    // Checkbox 869 (showHints) is added only when DeviceInfo.modelCode equals 901.
    // applyTimeoutFlags sets its mark either way.
    if (DeviceInfo.modelCode == 901) {
        m.addMenuItem(new MenuItem(869, 268435473));
    }
    // Creates one radio item per entry. A zero entry gets text 870 and the others get "N min.".
    // The id carries the minutes, e.g. 8530 for 30 min.
    for (int i = 0; i < timeoutMinutes.length; ++i) {
        String label;
        if (timeoutMinutes[i] == 0) {
            label = StringManager.getText(870);
        }
        else {
            label = Integer.toString(timeoutMinutes[i]) + " min.";
        }
        // Example: the 0 entry gives id 8500 with text 870 and stores timeoutIndex 0, while 120
        // gives 8620.
        m.addMenuItem(new MenuItem(8500 + timeoutMinutes[i], 0, label, 268435458));
    }
    applyTimeoutFlags(m);
    return m;
}

/**
 * Builds the capture-type list for the debug menu. Its ids are handled in accept and passed to
 * MediaSettings, so nothing here is stored or reselected.
 */
private static ListMenu wrapBottom()
{
    ListMenu m;
    (m = new ListMenu("Media formaat")).addMenuItem(new MenuItem(2100, -1, "Photo", 128));
    m.addMenuItem(new MenuItem(2101, -1, "Video", 128));
    m.addMenuItem(new MenuItem(2102, -1, "Audio", 128));
    // Each media type the phone cannot capture is hidden. 2100–2102 pass 0–2 to selectMediaType.
    m.setItemInteractive(2100, !DeviceInfo.hasCamera);
    m.setItemInteractive(2101, !DeviceInfo.hasVideo);
    m.setItemInteractive(2102, !DeviceInfo.hasRecorder);
    return m;
}

/**
 * Radio group for colorScheme and alertLevel, followed by the 865 checkbox. The items are listed
 * as 718, 716, 717. applyTrackFlags selects by id, so this display order does not affect which
 * item is marked.
 */
private ListMenu buildConfirmMenu()
{
    ListMenu m;
    (m = new ListMenu(795)).addMenuItem(new MenuItem(718, 268435458));
    m.addMenuItem(new MenuItem(716, 268435458));
    m.addMenuItem(new MenuItem(717, 268435458));
    // The −1 item matches no case in accept and no band in applySetting, so selecting it stores
    // nothing.
    m.addMenuItem(new MenuItem(-1, -1, StringManager.getText(797), 65552));
    m.addMenuItem(new MenuItem(865, 268435457));
    applyTrackFlags(m);
    return m;
}

/**
 * Builds submenu 329 with these parts: the time format (330/331) and unit (261–263) radio groups,
 * two optional groups guarded by device flags, and three checkboxes.
 */
private ListMenu buildScreenMenu()
{
    ListMenu m;
    (m = new ListMenu(329)).addMenuItem(new MenuItem(330, 268435458));
    m.addMenuItem(new MenuItem(331, 268435474));
    m.addMenuItem(new MenuItem(261, 268435458));
    m.addMenuItem(new MenuItem(262, 268435458));
    m.addMenuItem(new MenuItem(263, 268435474));
    // These guards must match the ones in applyScreenFlags, which selects 617/618 and 866/867
    // under the same flags.
    if (DeviceInfo.hasAlertTone) {
        m.addMenuItem(new MenuItem(617, 268435458));
        m.addMenuItem(new MenuItem(618, 268435474));
    }
    if (DeviceInfo.hasTrack) {
        m.addMenuItem(new MenuItem(866, 268435458));
        m.addMenuItem(new MenuItem(867, 268435474));
    }
    m.addMenuItem(new MenuItem(868, 268435457));
    m.addMenuItem(new MenuItem(1168, 0, "Screen timeouts", 268435457));
    if (DeviceInfo.hasMapButtons) {
        // Item 1210 exists only with DeviceInfo.hasMapButtons, while applyScreenFlags sets 1210
        // without that guard.
        m.addMenuItem(new MenuItem(1210, 0, "Kaart buttons", 268435457));
    }
    applyScreenFlags(m);
    return m;
}

/**
 * Builds one font chooser. The offsets added to baseId are the stored style values, so they must
 * stay below 100 to keep the 10000 and 10100 bands apart.
 */
private static ListMenu buildFontMenu(final int baseId, final String title)
{
    ListMenu m;
    (m = new ListMenu(title)).addMenuItem(new MenuItem(baseId, -1, "default", 268435458));
    // Example: with baseId 10100, "Large bold" is 10119 and stores routeInfoStyle 19. "default" is
    // the base itself and stores 0.
    m.addMenuItem(new MenuItem(baseId + 26, -1, "Small plain", 268435458));
    m.addMenuItem(new MenuItem(baseId + 25, -1, "Small bold", 268435458));
    m.addMenuItem(new MenuItem(baseId + 22, -1, "Normal plain", 268435458));
    m.addMenuItem(new MenuItem(baseId + 21, -1, "Normal bold", 268435458));
    m.addMenuItem(new MenuItem(baseId + 20, -1, "Large plain", 268435458));
    m.addMenuItem(new MenuItem(baseId + 19, -1, "Large bold", 268435474));
    return m;
}

/**
 * Builds submenu 856 with one font chooser for the menu list (the 10000 band) and one for route
 * info (the 10100 band).
 */
private ListMenu refreshState2()
{
    ListMenu m;
    (m = new ListMenu(856)).addMenuItem(new MenuItem(buildFontMenu(10000, "Menu")));
    m.addMenuItem(new MenuItem(buildFontMenu(10100, "Route info")));
    // Both choosers are reselected from DataStore each time this menu is built.
    m.selectItemById(10000 + DataStore.listFontId, false);
    m.selectItemById(10100 + DataStore.routeInfoStyle, false);
    return m;
}

/**
 * Builds the GPRS submenu: a protocol radio group (7110–7112), a method radio group (7130–7132),
 * and proxy and help actions handled in accept.
 */
private ListMenu buildGprsMenu()
{
    final ListMenu m = new ListMenu("GPRS Network");
    ListMenu sub;
    (sub = new ListMenu("Protocol")).addMenuItem(new MenuItem(7110, 0, "Automatic", 268435458));
    sub.addMenuItem(new MenuItem(7111, 0, "HTTP", 268435458));
    sub.addMenuItem(new MenuItem(7112, 0, "Socket", 268435458));
    m.addMenuItem(new MenuItem(sub));
    ListMenu sub2;
    (sub2 = new ListMenu("Method")).addMenuItem(new MenuItem(7130, 0, "Automatic", 268435458));
    sub2.addMenuItem(new MenuItem(7131, 0, "POST", 268435458));
    sub2.addMenuItem(new MenuItem(7132, 0, "GET", 268435458));
    m.addMenuItem(new MenuItem(sub2));
    m.addMenuItem(new MenuItem(7100, 0, "Proxy", 0));
    m.addMenuItem(new MenuItem(7101, 0, "Help", 0));
    applyGprsFlags(m);
    return m;
}

/**
 * Builds the GPS submenu for item 303. It holds scan and start-screen actions, the
 * alternative-route checkbox, a quick-start group 5100–5103, and a source group of 600–603, 1862,
 * 862 and 721. applyGpsFlags then sets visibility, labels and the selected items, and onPause
 * repeats that whenever this submenu exists.
 */
private ListMenu buildTripMenu()
{
    ListMenu m;
    (m = new ListMenu(303)).addMenuItem(new MenuItem(125));
    m.addMenuItem(new MenuItem(308, 16));
    m.addMenuItem(new MenuItem(608, 268435473));
    m.addMenuItem(new MenuItem(5100, 0, StringManager.getText(600), 2));
    // 5101 and 5102 start with texts 860 and 861 as labels. applyGpsFlags may later set or clear
    // their detail text.
    m.addMenuItem(new MenuItem(5101, 0, StringManager.getText(860), 131074));
    m.addMenuItem(new MenuItem(5102, 0, StringManager.getText(861), 131074));
    m.addMenuItem(new MenuItem(5103, 0, "LAPI advanced", 131074));
    m.resetBlink();
    m.addMenuItem(new MenuItem(600, 2));
    m.addMenuItem(new MenuItem(601, 2));
    m.addMenuItem(new MenuItem(602, 2));
    m.addMenuItem(new MenuItem(603, 0, "LAPI", 2));
    m.addMenuItem(new MenuItem(1862, "Internal (LAPI)", 2));
    m.addMenuItem(new MenuItem(862, 2));
    m.addMenuItem(new MenuItem(721, 18));
    applyGpsFlags(m);
    return m;
}

/**
 * Submenu 50 with three checkboxes: 623 (prefShowScale), 622 (vibrate) and 798 (lookAhead), all
 * marked by applyMapFlags.
 */
private ListMenu buildAudioMenu()
{
    ListMenu m;
    (m = new ListMenu(50)).addMenuItem(new MenuItem(623, 268435457));
    m.addMenuItem(new MenuItem(622, 268435457));
    m.addMenuItem(new MenuItem(798, 268435457));
    applyMapFlags(m);
    return m;
}

/**
 * Radio group for DataStore.lightApi. 835 is the only id outside 820–832, and applyAdvancedFlags
 * reaches it through 820 + 15.
 */
private static ListMenu buildLightApiMenu()
{
    ListMenu m;
    (m = new ListMenu("Light API")).addMenuItem(new MenuItem(820, 820, "Automatisch", 268435458));
    m.addMenuItem(new MenuItem(821, 821, "Symbian", 268435458));
    m.addMenuItem(new MenuItem(822, 822, "Nokia", 268435458));
    m.addMenuItem(new MenuItem(823, 823, "Motorola", 268435458));
    m.addMenuItem(new MenuItem(824, 824, "Samsung", 268435458));
    m.addMenuItem(new MenuItem(825, 825, "Siemens", 268435458));
    m.addMenuItem(new MenuItem(826, 826, "Motorola Fun", 268435458));
    m.addMenuItem(new MenuItem(827, 827, "LG", 268435458));
    m.addMenuItem(new MenuItem(828, 828, "Flash on/off", 268435458));
    m.addMenuItem(new MenuItem(829, 829, "Flash pulse", 268435458));
    m.addMenuItem(new MenuItem(830, 830, "iMelody", 268435458));
    m.addMenuItem(new MenuItem(831, 831, "Blackberry", 268435458));
    m.addMenuItem(new MenuItem(832, 832, "Test-only", 268435458));
    m.addMenuItem(new MenuItem(835, 835, "No API", 268435474));
    return m;
}

/**
 * Submenu 428 for the backlight mode. The items appear in the order 715, 1201, 1200, 451, 452,
 * while applySetting maps them to light modes 0, 4, 3, 1 and 2. applyLightFlags reselects them
 * from backlightMode.
 */
private ListMenu buildLightMenu()
{
    ListMenu m;
    (m = new ListMenu(428)).addMenuItem(new MenuItem(715, 268435458));
    m.addMenuItem(new MenuItem(1201, 796, StringManager.getText(796) + " 1", 268435458));
    m.addMenuItem(new MenuItem(1200, 796, StringManager.getText(796) + " 2" + "*", 268435458));
    m.addMenuItem(new MenuItem(451, 268435458));
    m.addMenuItem(new MenuItem(452, 268435474));
    applyLightFlags(m);
    return m;
}

/**
 * Submenu 794 holds the account-form action 698 and a nested list with the checkboxes 131, 225,
 * 219 and 222. applyVoiceFlags is called on the outer menu, not on the nested list that holds the
 * four checkboxes.
 */
private ListMenu buildVoiceSettingsMenu()
{
    ListMenu m;
    (m = new ListMenu(794)).addMenuItem(new MenuItem(698));
    ListMenu sub;
    (sub = new ListMenu(300)).addMenuItem(new MenuItem(131, 268435457));
    sub.addMenuItem(new MenuItem(225, 268435457));
    sub.addMenuItem(new MenuItem(219, 268435457));
    sub.addMenuItem(new MenuItem(222, 268435457));
    m.addMenuItem(new MenuItem(sub));
    applyVoiceFlags(m);
    return m;
}

/**
 * Submenu 722 holds checkbox 723 for newsEnabled and action 724; accept clears the note state and
 * saves the notes for 724.
 */
private ListMenu buildVoiceMenu()
{
    ListMenu m;
    (m = new ListMenu(722)).addMenuItem(new MenuItem(723, 268435457));
    m.addMenuItem(new MenuItem(724));
    applyNotesFlag(m);
    return m;
}

/**
 * Fills this screen's top level. accept builds most submenus on demand. The pipe-map submenu is
 * the exception: it is built here and checked from DataStore.showPipeMap straight away.
 */
private void buildAudioMenu3()
{
    addMenuItem(new MenuItem(10));
    addMenuItem(new MenuItem(423, 128));
    addMenuItem(new MenuItem(424, 128));
    addMenuItem(new MenuItem(863, 128));
    addMenuItem(new MenuItem(425, 128));
    addMenuItem(new MenuItem(232, 128));
    addMenuItem(new MenuItem(427, 128));
    ListMenu light;
    (light = new ListMenu(428)).addMenuItem(new MenuItem(428, 128));
    light.addMenuItem(new MenuItem(795, 128));
    addMenuItem(new MenuItem(light));
    addMenuItem(new MenuItem(430, 128));
    addMenuItem(new MenuItem(431, 128));
    addMenuItem(new MenuItem(303, 128));
    addMenuItem(new MenuItem(329, 128));
    addMenuItem(new MenuItem(856, 128));
    // Item 857 appears only while hideRecalc is off.
    if (!DeviceInfo.hideRecalc) {
        addMenuItem(new MenuItem(857, 128));
    }
    addMenuItem(new MenuItem(434));
    addMenuItem(new MenuItem(1888, 0, "Address confirmation", 128));
    addMenuItem(new MenuItem(1878, 0, "Safety first", 128));
    addMenuItem(new MenuItem(864, 128));
    addMenuItem(new MenuItem(609, 0, "GPRS Network", 128));
    addMenuItem(new MenuItem(794, 128));
    addMenuItem(new MenuItem(1698, 0, "GIS viewer", 0));
    ListMenu sub;
    (sub = new ListMenu("Toon leidingkaart")).addMenuItem(new MenuItem(1699, 0, "Toon leidingkaart", 268435457));
    addMenuItem(new MenuItem(sub));
    sub.setCheckedAndNotify(1699, DataStore.showPipeMap);
    // 247 and 433 are added last, and onPause hides both while DataStore.devBuild is false.
    addMenuItem(new MenuItem(247, 262272));
    addMenuItem(new MenuItem(433, 262272));
}

/**
 * Submenu 427 holds mute checkbox 148, restart action 450 when sampled media is supported, and
 * action 248. onPause re-marks 148 through findSubMenu(427).
 */
private ListMenu buildMediaMenuB()
{
    ListMenu m;
    (m = new ListMenu(427)).addMenuItem(new MenuItem(148, 268435473));
    if (AudioPlayer.getInstance().hasSampledMedia()) {
        m.addMenuItem(new MenuItem(450));
    }
    m.addMenuItem(new MenuItem(248));
    applyMediaFlags(m);
    return m;
}

/**
 * Submenu 425 holds a map action, checkbox group 321 and radio group 312 for displayMode. In group
 * 321, each of the five ids owns one mapDetail bit. Item 313 is not built here, although both
 * applySetting and applyDisplayFlags handle it.
 */
private ListMenu buildDisplayMenu()
{
    ListMenu m;
    (m = new ListMenu(425)).addMenuItem(new MenuItem(426, 128));
    ListMenu sub;
    (sub = new ListMenu(321)).addMenuItem(new MenuItem(324, 268435457));
    sub.addMenuItem(new MenuItem(325, 268435457));
    sub.addMenuItem(new MenuItem(326, 268435457));
    sub.addMenuItem(new MenuItem(327, 268435457));
    sub.addMenuItem(new MenuItem(328, 268435457));
    m.addMenuItem(new MenuItem(sub));
    ListMenu sub2;
    (sub2 = new ListMenu(312)).addMenuItem(new MenuItem(314, 268435458));
    sub2.addMenuItem(new MenuItem(315, 268435458));
    sub2.addMenuItem(new MenuItem(316, 268435458));
    sub2.addMenuItem(new MenuItem(317, 268435458));
    sub2.addMenuItem(new MenuItem(318, 268435458));
    sub2.addMenuItem(new MenuItem(319, 268435458));
    sub2.addMenuItem(new MenuItem(320, 268435458));
    m.addMenuItem(new MenuItem(sub2));
    applyDisplayFlags(m);
    return m;
}

/**
 * Submenu 863: the 599 checkbox, which stores showCounter inverted, followed by one radio item per
 * meterSteps entry.
 */
private ListMenu buildMeterMenu2()
{
    ListMenu m;
    (m = new ListMenu(863)).addMenuItem(new MenuItem(599, 268435457));
    m.resetBlink();
    // Each step becomes id 18000 + step with the label "+step meter", e.g. 18150 for "+150 meter".
    for (int i = 0; i < meterSteps.length; ++i) {
        final int step = meterSteps[i];
        m.addMenuItem(new MenuItem(18000 + step, 0, "+" + Integer.toString(step) + " meter", 268435458));
    }
    applyMeterFlags(m);
    return m;
}

/**
 * Submenu 232 with four fixed range choices, 8100–8103. applySetting stores them as rangeMeters
 * 100, 200, 2000 and 5000.
 */
private ListMenu buildDistanceMenu()
{
    ListMenu m;
    (m = new ListMenu(232)).addMenuItem(new MenuItem(8100, 8100, "100 m", 268435458));
    m.addMenuItem(new MenuItem(8101, 8101, "200 m", 268435458));
    m.addMenuItem(new MenuItem(8102, 8102, "2000 m", 268435458));
    m.addMenuItem(new MenuItem(8103, 8103, "5000 m", 268435458));
    applyDistanceFlags(m);
    return m;
}

/**
 * Single checkbox 1877 for DataStore.dayMode, marked by applySafetyFlags.
 */
private ListMenu buildSafetyMenu()
{
    ListMenu m;
    (m = new ListMenu("Safety first")).addMenuItem(new MenuItem(1877, 0, "Safety first", 268435457));
    applySafetyFlags(m);
    return m;
}

/**
 * Radio group 1700–1712 for serverIndex, plus action 1720, which applySetting turns into a server
 * check without saving. The marks come from applyAdvancedFlags in buildDebugMenu.
 */
private static ListMenu buildServerMenu()
{
    ListMenu m;
    (m = new ListMenu("Server")).addMenuItem(new MenuItem(1700, -1, "Automatisch", 268435458));
    m.addMenuItem(new MenuItem(1701, -1, "Server 1", 268435458));
    m.addMenuItem(new MenuItem(1702, -1, "Server 2", 268435458));
    m.addMenuItem(new MenuItem(1703, -1, "Server 3", 268435458));
    m.addMenuItem(new MenuItem(1704, -1, "Backup server (603 ext)", 268435458));
    m.addMenuItem(new MenuItem(1705, -1, "Server 11 (CN)", 268435458));
    m.addMenuItem(new MenuItem(1706, -1, "Server 12 (CN)", 268435458));
    m.addMenuItem(new MenuItem(1707, -1, "Server 13 (CN)", 268435458));
    m.addMenuItem(new MenuItem(1708, -1, "601 server (ext)", 268435458));
    m.addMenuItem(new MenuItem(1709, -1, "601 server (int)", 268435458));
    m.addMenuItem(new MenuItem(1710, -1, "603 server (int)", 268435458));
    m.addMenuItem(new MenuItem(1711, -1, "E'de server (int)", 268435458));
    m.addMenuItem(new MenuItem(1712, -1, "122 server (int)", 268435474));
    m.addMenuItem(new MenuItem(1720, -1, "Controleer de servers", 0));
    return m;
}

/**
 * Submenu 430 holds the screenMode radio group (456–458), the routeCheck checkbox 459, the
 * routeType radio group (791–793) and the speed-offset action 790.
 */
private ListMenu buildNavMenu()
{
    ListMenu m;
    (m = new ListMenu(430)).addMenuItem(new MenuItem(456, 268435458));
    m.addMenuItem(new MenuItem(457, 268435458));
    m.addMenuItem(new MenuItem(458, 268435474));
    m.addMenuItem(new MenuItem(459, 268435473));
    m.addMenuItem(new MenuItem(791, 268435458));
    m.addMenuItem(new MenuItem(792, 268435458));
    m.addMenuItem(new MenuItem(793, 268435474));
    m.addMenuItem(new MenuItem(790));
    applyNavFlags(m);
    return m;
}

/**
 * Submenu 424 with two actions, 301 and 302, both handled in accept. It holds no state to mark.
 */
private static ListMenu buildMediaMenu()
{
    ListMenu m;
    (m = new ListMenu(424)).addMenuItem(new MenuItem(301, 128));
    m.addMenuItem(new MenuItem(302, 128));
    return m;
}

/**
 * Submenu 247, hidden while DataStore.devBuild is false. It holds checkboxes marked by
 * applyServerFlags, actions handled in accept, and the items 429, 432, 722 and 50, whose submenus
 * accept builds when chosen.
 */
private ListMenu buildNavMenuA()
{
    ListMenu m;
    (m = new ListMenu(247)).addMenuItem(new MenuItem(1798, -1, "send recalc flags", 268435457));
    m.addMenuItem(new MenuItem(892, -1, "Support routereg", 268435457));
    m.addMenuItem(new MenuItem(994, -1, "Mapper server cfg", 0));
    m.addMenuItem(new MenuItem(909, -1, "Toon errorcodes", 268435457));
    m.addMenuItem(new MenuItem(1908, -1, "Limit scroll 20", 268435457));
    m.addMenuItem(new MenuItem(1910, -1, "Use subscreens", 268435457));
    m.addMenuItem(new MenuItem(470, 268435457));
    m.addMenuItem(new MenuItem(472, 268435457));
    m.addMenuItem(new MenuItem(473, 268435457));
    m.addMenuItem(new MenuItem(474, 268435457));
    m.addMenuItem(new MenuItem(475));
    m.addMenuItem(new MenuItem(429));
    m.addMenuItem(new MenuItem(432));
    m.addMenuItem(new MenuItem(908, 908, "Nav Early Warning", 0));
    // 910 sets showCounter directly, while 599 in buildMeterMenu2 stores its inverse.
    m.addMenuItem(new MenuItem(910, -1, "auto recalculaton", 268435457));
    m.addMenuItem(new MenuItem(1930, 0, "XY-middeling", 0));
    m.addMenuItem(new MenuItem(722, 128));
    m.addMenuItem(new MenuItem(50, 128));
    m.addMenuItem(new MenuItem(976, 976, "Versiecontrole", 0));
    applyServerFlags(m);
    return m;
}

/**
 * Submenu 433, hidden while DataStore.devBuild is false. It holds five radio submenus built by
 * static helpers, test and storage actions, many checkboxes and a nested list 224.
 * applyAdvancedFlags is called once on this menu and holds every mark for it, including the radio
 * ids of the nested helpers.
 */
private ListMenu buildDebugMenu()
{
    ListMenu m;
    (m = new ListMenu(433)).addMenuItem(new MenuItem(buildServerMenu()));
    m.addMenuItem(new MenuItem(getFont()));
    m.addMenuItem(new MenuItem(wrapTop()));
    m.addMenuItem(new MenuItem(wrapBottom()));
    m.addMenuItem(new MenuItem(buildLightApiMenu()));
    m.addMenuItem(new MenuItem(1790, -1, "Filebrowser", 0));
    m.addMenuItem(new MenuItem(1791, -1, "Fileroot n4a", 0));
    m.addMenuItem(new MenuItem(995, -1, "GPS Correction", 0));
    m.addMenuItem(new MenuItem(984, 984, "BT on", 0));
    m.addMenuItem(new MenuItem(989, 989, "BT off", 0));
    m.addMenuItem(new MenuItem(990, 990, "All BT devices", 0));
    m.addMenuItem(new MenuItem(982, 982, "Test audio guides", 0));
    m.addMenuItem(new MenuItem(983, 983, "Test audio samples", 0));
    m.addMenuItem(new MenuItem(981, 981, "Test audio rijbaan", 0));
    m.addMenuItem(new MenuItem(972, 972, "Test audio duurproef", 0));
    m.addMenuItem(new MenuItem(971, 971, "Test light", 0));
    m.addMenuItem(new MenuItem(973, 973, "Test fonts 1", 0));
    m.addMenuItem(new MenuItem(974, 974, "Test fonts 2", 0));
    m.addMenuItem(new MenuItem(992, 992, "Test coord", 0));
    m.addMenuItem(new MenuItem(304, 268435457));
    m.addMenuItem(new MenuItem(1913, 0, "Test feedback", 268435457));
    m.addMenuItem(new MenuItem(1912, 0, "Test maxspeed", 268435457));
    m.addMenuItem(new MenuItem(993, 0, "Test nav warnings", 268435457));
    m.addMenuItem(new MenuItem(991, 0, "Test nav symbols", 268435457));
    m.addMenuItem(new MenuItem(870, 0, "Dump route", 268435457));
    m.addMenuItem(new MenuItem(871, 0, "Dump topo", 268435457));
    m.addMenuItem(new MenuItem(881, 0, "Show all gps info", 268435457));
    m.addMenuItem(new MenuItem(220, 268435457));
    m.addMenuItem(new MenuItem(975, 975, "Altijd state-keuze", 268435457));
    m.addMenuItem(new MenuItem(977, 977, "Substringsearch in lijsten", 268435457));
    m.addMenuItem(new MenuItem(966, 966, "Toon fav/his optiemenu", 268435457));
    m.addMenuItem(new MenuItem(965, 965, "Adresinvoer historyadres vragen", 268435457));
    m.addMenuItem(new MenuItem(964, 964, "Altijd aan history toevoegen", 268435457));
    m.addMenuItem(new MenuItem(985, 985, "Autosend GPS SRF-init", 268435457));
    m.addMenuItem(new MenuItem(961, 961, "Upload partwise", 268435457));
    // Item 249 resets all stores through accept without a prompt, unlike item 434 on the top
    // level.
    m.addMenuItem(new MenuItem(249));
    m.addMenuItem(new MenuItem(900, 900, "Cleanup storage", 0));
    m.addMenuItem(new MenuItem(903, 903, "List all storages", 0));
    m.addMenuItem(new MenuItem(904, 904, "Dump audio storage", 0));
    m.addMenuItem(new MenuItem(901, 901, "Delete splash+GUI", 0));
    m.addMenuItem(new MenuItem(902, 902, "Toon disclaimer", 0));
    ListMenu gps;
    (gps = new ListMenu(224)).addMenuItem(new MenuItem(227));
    gps.addMenuItem(new MenuItem(229));
    gps.addMenuItem(new MenuItem(230));
    gps.addMenuItem(new MenuItem(714));
    m.addMenuItem(new MenuItem(gps));
    applyAdvancedFlags(m);
    return m;
}

/**
 * Submenu 429 holds eight lists titled 460–467, whose ids follow applySetting's decade scheme, and
 * the reset action 468. Each entry is stored as its own boolean, so several distances in one list
 * can be on at once.
 */
private ListMenu buildRouteDistanceMenu()
{
    final ListMenu m = new ListMenu(429);
    // Text 469 labels the last choice in several distance groups.
    final String other = StringManager.getText(469);
    ListMenu menu460;
    (menu460 = new ListMenu(460)).addMenuItem(new MenuItem(1040, 1040, "200 m", 268435457));
    menu460.addMenuItem(new MenuItem(1041, 1041, "400 m", 268435457));
    menu460.addMenuItem(new MenuItem(1042, 1042, "600 m", 268435457));
    menu460.addMenuItem(new MenuItem(1043, 1043, other, 268435457));
    m.addMenuItem(new MenuItem(menu460));
    ListMenu menu461;
    (menu461 = new ListMenu(461)).addMenuItem(new MenuItem(1030, 1030, "300 m", 268435457));
    menu461.addMenuItem(new MenuItem(1031, 1031, "700 m", 268435457));
    menu461.addMenuItem(new MenuItem(1032, 1032, "1500 m", 268435457));
    menu461.addMenuItem(new MenuItem(1033, 1033, "3000 m", 268435457));
    m.addMenuItem(new MenuItem(menu461));
    ListMenu menu462;
    (menu462 = new ListMenu(462)).addMenuItem(new MenuItem(1020, 1020, "<50 m", 268435457));
    menu462.addMenuItem(new MenuItem(1021, 1021, "100 m", 268435457));
    menu462.addMenuItem(new MenuItem(1022, 1022, "300 m", 268435457));
    menu462.addMenuItem(new MenuItem(1023, 1023, "400/500/600 m", 268435457));
    menu462.addMenuItem(new MenuItem(1024, 1024, other, 268435457));
    m.addMenuItem(new MenuItem(menu462));
    ListMenu menu463;
    (menu463 = new ListMenu(463)).addMenuItem(new MenuItem(1010, 1010, "100 m", 268435457));
    menu463.addMenuItem(new MenuItem(1011, 1011, "200 m", 268435457));
    menu463.addMenuItem(new MenuItem(1012, 1012, "400 m", 268435457));
    menu463.addMenuItem(new MenuItem(1013, 1013, "600 m", 268435457));
    menu463.addMenuItem(new MenuItem(1014, 1014, other, 268435457));
    m.addMenuItem(new MenuItem(menu463));
    ListMenu menu464;
    (menu464 = new ListMenu(464)).addMenuItem(new MenuItem(1000, 1000, "<50 m", 268435457));
    menu464.addMenuItem(new MenuItem(1001, 1001, "200 m", 268435457));
    menu464.addMenuItem(new MenuItem(1002, 1002, "400 m", 268435457));
    menu464.addMenuItem(new MenuItem(1003, 1003, "600 m", 268435457));
    menu464.addMenuItem(new MenuItem(1004, 1004, other, 268435457));
    m.addMenuItem(new MenuItem(menu464));
    ListMenu menu465;
    (menu465 = new ListMenu(465)).addMenuItem(new MenuItem(1050, 1050, "300 m (> 500 m)", 268435457));
    menu465.addMenuItem(new MenuItem(1051, 1051, "700 m", 268435457));
    menu465.addMenuItem(new MenuItem(1052, 1052, "1500 m", 268435457));
    menu465.addMenuItem(new MenuItem(1053, 1053, "3000 m", 268435457));
    m.addMenuItem(new MenuItem(menu465));
    ListMenu menu466;
    (menu466 = new ListMenu(466)).addMenuItem(new MenuItem(1070, 1070, "100 m", 268435457));
    menu466.addMenuItem(new MenuItem(1071, 1071, "300 m", 268435457));
    menu466.addMenuItem(new MenuItem(1072, 1072, "400/500/600 m", 268435457));
    menu466.addMenuItem(new MenuItem(1073, 1073, other, 268435457));
    m.addMenuItem(new MenuItem(menu466));
    ListMenu menu467;
    (menu467 = new ListMenu(467)).addMenuItem(new MenuItem(1060, 1060, "100 m", 268435457));
    menu467.addMenuItem(new MenuItem(1061, 1061, "200 m", 268435457));
    menu467.addMenuItem(new MenuItem(1062, 1062, "400 m", 268435457));
    menu467.addMenuItem(new MenuItem(1063, 1063, "600 m", 268435457));
    menu467.addMenuItem(new MenuItem(1064, 1064, other, 268435457));
    m.addMenuItem(new MenuItem(menu467));
    // 468 asks for confirmation through confirmResetFlags. On a type 22 answer, onAction resets
    // the flags and re-marks these lists.
    m.addMenuItem(new MenuItem(468));
    applyRouteDistanceFlags(m);
    return m;
}

/**
 * Submenu 432 with two GPS actions, 337 and 338, handled directly in accept.
 */
private static ListMenu buildNavKeyMenu()
{
    ListMenu m;
    (m = new ListMenu(432)).addMenuItem(new MenuItem(337));
    m.addMenuItem(new MenuItem(338));
    return m;
}

/**
 * Adds the top-level items, then enables 302 only when DeviceInfo.audioEnabled is set.
 */
public final void cancelRepeatTimer() {
    buildAudioMenu3();
    setItemEnabled(302, DeviceInfo.audioEnabled);
}

/**
 * Acts only for result type 22. pendingAction, set by whichever prompt was opened last, picks the
 * reset: 100 wipes all stores, while 101 resets the flags, saves the profile and reapplies the
 * route distance checkboxes on this menu.
 */
public final void onAction(final TextField2 dialog, final int type) {
    // Any other result type returns at once and leaves pendingAction as it is. The next type 22
    // answer therefore still acts on the last prompt opened.
    if (type != 22) {
        return;
    }
    switch (pendingAction) {
        case 100: {
            DataStore.resetAllStores();
            break;
        }
        case 101: {
            DataStore.resetFlags();
            DataStore.saveProfile();
            // The checkboxes are re-marked on this screen itself, not on the submenu built for
            // item 429.
            applyRouteDistanceFlags(this);
            break;
        }
    }
}

private void confirmResetStores()
{
    // pendingAction is set before the dialog opens because onAction reads it when the answer
    // arrives.
    pendingAction = 100;
    // Text 478 is the prompt and text 300 the title. This screen is the listener, so the answer
    // arrives in onAction.
    TextField2.createFromString(StringManager.getText(478), StringManager.getText(300), 1025, this);
}

private void confirmResetFlags()
{
    // Uses the same dialog as confirmResetStores; only pendingAction tells the two results apart.
    pendingAction = 101;
    // Text 479 is the prompt for the flag reset. The title and the listener are the same as in
    // confirmResetStores.
    TextField2.createFromString(StringManager.getText(479), StringManager.getText(300), 1025, this);
}

/**
 * Re-syncs the GPS and media submenus each time the screen is shown.
 */
protected final void onShow() {
    onPause();
}

private static void applyRouteFlag(final ListMenu m)
{
    m.setCheckedAndNotify(876, DataStore.showRouteInfo);
}

private static void applyAddressFlag(final ListMenu m)
{
    m.setCheckedAndNotify(1887, DataStore.addressConfirmation);
}

private static void applyTimeoutFlags(final ListMenu m)
{
    // 869 is marked even on menus where onSelectKey did not add it.
    m.setCheckedAndNotify(869, DataStore.showHints);
    // timeoutIndex holds minutes, so the id is rebuilt exactly as onSelectKey built it.
    m.selectItemById(8500 + DataStore.timeoutIndex, true);
}

private static void applyTrackFlags(final ListMenu m)
{
    // Only alertCount is read back; applySetting writes it and alertLevel together.
    m.selectItemById(716 + DataStore.colorScheme, false);
    m.setCheckedAndNotify(865, DataStore.wideAudio);
}

private static void applyScreenFlags(final ListMenu m)
{
    m.selectItemById(DataStore.timeFormat ? 331 : 330, false);
    // Example: unitMode 2 selects 263. The guards below mirror buildScreenMenu, so the optional
    // groups are touched only when they were built.
    m.selectItemById(DataStore.unitMode + 261, false);
    if (DeviceInfo.hasAlertTone) {
        m.selectItemById(DataStore.alertTone + 617, false);
    }
    if (DeviceInfo.hasTrack) {
        m.selectItemById(DataStore.showMap ? 866 : 867, false);
    }
    m.setCheckedAndNotify(868, DataStore.screenOption);
    m.setCheckedAndNotify(1168, DataStore.screenTimeouts);
    // 1210 is marked without the hasMapButtons guard that buildScreenMenu uses to add it.
    m.setCheckedAndNotify(1210, DataStore.kartButtons);
}

private static void applyGprsFlags(final ListMenu m)
{
    // Example: gprsProtocol 2 selects 7112, and gprsMethod 1 selects 7131.
    m.selectItemById(7110 + DataStore.gprsProtocol, true);
    m.selectItemById(7130 + DataStore.gprsMethod, true);
    m.selectItemById(7120 + DataStore.gprsAuth, true);
}

/**
 * onPause passes findSubMenu(303) straight in, so a missing submenu arrives as null and is
 * skipped. Capability flags are refreshed first because every mark below depends on them.
 */
private static void applyGpsFlags(final ListMenu m)
{
    if (m == null) {
        return;
    }
    DeviceInfo.updateFlags();
    // ok is true when internal GPS, LAPI or the force flag is available. 5101 is hidden when ok is
    // false. 5103 is hidden when ok is true or there is no Bluetooth.
    final boolean ok = DeviceInfo.hasGpsPort || DeviceInfo.locationApiFlag || DataStore.forceInternalGps;
    m.setItemInteractive(5101, !ok);
    // 5102 is hidden while queryMode is 0, which is also the case where its label below is left
    // untouched.
    m.setItemInteractive(5102, DataStore.queryMode == 0);
    m.setItemInteractive(5103, ok || !DeviceInfo.gpsAvailable);
    // buildTripMenu always adds 5101 and 5102, so on a menu it built both lookups find their item.
    MenuItem target = m.getItemById(5101);
    // The 5101 label is set to text 852 plus the version only when there is no JSR-179, no
    // force flag and a GPS port. With JSR-179 or the force flag it is reset to null. In the
    // remaining case the earlier label stays.
    if (!DeviceInfo.locationApiFlag && !DataStore.forceInternalGps) {
        if (DeviceInfo.hasGpsPort) {
            target.detail = StringManager.getText(852) + " " + DeviceInfo.appVersion;
        }
    }
    else {
        target.detail = null;
    }
    final MenuItem mode = m.getItemById(5102);
    // The 5102 label shows the source description only when a query mode is set.
    if (DataStore.queryMode != 0) {
        GpsManager.getInstance();
        // The label is recomputed on every call, so it follows the current query source each time
        // the submenu is built or re-synced.
        mode.detail = GpsManager.getSourceName();
    }
    // In offline mode each source is hidden by its own capability. Otherwise every source item is
    // hidden.
    if (DataStore.offlineMode) {
        m.setItemInteractive(601, !DeviceInfo.hasNavigation);
        m.setItemInteractive(602, !DeviceInfo.hasCommPorts);
        m.setItemInteractive(603, !DeviceInfo.gpsAvailable);
        m.setItemInteractive(1862, !DeviceInfo.locationApiFlag);
        m.setItemInteractive(862, !DeviceInfo.hasGpsPort);
        // 600 and 721 stay visible in offline mode regardless of any capability flag.
        m.setItemInteractive(600, false);
        m.setItemInteractive(721, false);
    }
    else {
        m.setItemInteractive(601, true);
        m.setItemInteractive(602, true);
        m.setItemInteractive(603, true);
        m.setItemInteractive(862, true);
        m.setItemInteractive(1862, true);
        m.setItemInteractive(600, true);
        m.setItemInteractive(721, true);
    }
    // 608 is hidden by capability and checked from altRoute, in this order.
    m.setItemInteractive(608, !DeviceInfo.hasNavigation || !DeviceInfo.hasPolicy);
    m.setCheckedAndNotify(608, DataStore.altRoute);
    // gpsSource → selected item: 1 → 600, 2 → 601, 3 → 602 through 600 + gpsSource − 1. Modes 4, 5
    // and 6 override this to 1862, 721 and 862. Mode 0 selects nothing in this group.
    if (DataStore.gpsSource != 0) {
        // Example: gpsSource 2 gives 600 + 2 − 1 = 601. gpsSource 5 first computes 604 and is then
        // replaced by 721.
        int id = 600 + DataStore.gpsSource - 1;
        switch (DataStore.gpsSource) {
            case 4: {
                id = 1862;
                break;
            }
            case 5: {
                id = 721;
                break;
            }
            case 6: {
                id = 862;
                break;
            }
        }
        m.selectItemById(id, false);
    }
    // Second selection, in the quick-start group: 1 → 5100, 4 or 6 → 5101, 8 → 5103, otherwise
    // 5102 only when gpsSource equals queryMode. When no rule applies, target2 stays 0 and nothing
    // is selected.
    int target2 = 0;
    switch (DataStore.gpsSource) {
        case 1: {
            target2 = 5100;
            break;
        }
        case 4:
        case 6: {
            target2 = 5101;
            break;
        }
        case 8: {
            target2 = 5103;
            break;
        }
        default: {
            // Example: gpsSource 2 with queryMode 2 selects 5102. gpsSource 0 with queryMode 0
            // also selects 5102, because the two are equal.
            if (DataStore.gpsSource == DataStore.queryMode) {
                target2 = 5102;
                break;
            }
            break;
        }
    }
    if (target2 != 0) {
        m.selectItemById(target2, false);
    }
}

private static void applyMapFlags(final ListMenu m)
{
    m.setCheckedAndNotify(623, DataStore.prefShowScale);
    m.setCheckedAndNotify(622, DataStore.vibrate);
    m.setCheckedAndNotify(798, DataStore.lookAhead);
}

private static void applyLightFlags(final ListMenu m)
{
    // Example: backlightMode 3 selects 1200. Mode 0, and any value outside 1–4, keeps 715.
    int id = 715;
    switch (DataStore.backlightMode) {
        case 1: {
            id = 451;
            break;
        }
        case 2: {
            id = 452;
            break;
        }
        case 3: {
            id = 1200;
            break;
        }
        case 4: {
            id = 1201;
            break;
        }
    }
    m.selectItemById(id, false);
}

/**
 * Reapplies state to submenus 303 and 427 when they exist, and hides 247 and 433 outside dev
 * builds. applySetting also calls this after every saved change.
 */
public final void onPause() {
    applyGpsFlags(findSubMenu(303));
    applyMediaFlags(findSubMenu(427));
    // Passing !devBuild hides both items when devBuild is false. The same call shows them again
    // once devBuild is true.
    setItemInteractive(247, !DataStore.devBuild);
    setItemInteractive(433, !DataStore.devBuild);
}

private static void applyVoiceFlags(final ListMenu m)
{
    m.setCheckedAndNotify(131, DataStore.showRoutes);
    m.setCheckedAndNotify(225, DataStore.useTts);
    m.setCheckedAndNotify(219, DataStore.voiceEnabled);
    m.setCheckedAndNotify(222, DataStore.prefBeep);
}

private static void applyNotesFlag(final ListMenu m)
{
    m.setCheckedAndNotify(723, DataStore.newsEnabled);
}

private static void applyMediaFlags(final ListMenu m)
{
    // m is null when submenu 427 has not been built yet, because onPause passes findSubMenu(427)
    // unchecked.
    if (m == null) {
        return;
    }
    m.setCheckedAndNotify(148, DataStore.voiceMuted);
}

private static void applyDisplayFlags(final ListMenu m)
{
    // These are the same masks applySetting uses for 324–328.
    m.setCheckedAndNotify(324, (DataStore.mapDetail & 0x800) != 0);
    m.setCheckedAndNotify(325, (DataStore.mapDetail & 0x200) != 0);
    m.setCheckedAndNotify(326, (DataStore.mapDetail & 0x400) != 0);
    m.setCheckedAndNotify(327, (DataStore.mapDetail & 0x100) != 0);
    m.setCheckedAndNotify(328, (DataStore.mapDetail & 0x1000) != 0);
    int id;
    // Example: displayMode 16 selects 316. A value of 0, or a value combining two bits such as 3,
    // falls to 314.
    switch (DataStore.displayMode) {
        case 2: {
            id = 319;
            break;
        }
        case 4: {
            id = 320;
            break;
        }
        case 8: {
            id = 315;
            break;
        }
        case 16: {
            id = 316;
            break;
        }
        case 32: {
            id = 317;
            break;
        }
        case 64: {
            id = 318;
            break;
        }
        case 128: {
            id = 313;
            break;
        }
        default: {
            id = 314;
            break;
        }
    }
    m.selectItemById(id, true);
}

private static void applyMeterFlags(final ListMenu m)
{
    // Example: meterValue 150 selects 18150. Item 599 is marked from the inverse of showCounter,
    // matching how applySetting stores it.
    m.selectItemById(18000 + DataStore.meterValue, true);
    m.setCheckedAndNotify(599, !DataStore.showCounter);
}

private static void applyDistanceFlags(final ListMenu m)
{
    // Example: rangeMeters 2000 selects 8102. Any unlisted value, including 0, selects 8100 like
    // the 100 m case.
    int key = 8100;
    switch (DataStore.rangeMeters) {
        case 100:  key = 8100; break;
        case 200:  key = 8101; break;
        case 2000: key = 8102; break;
        case 5000: key = 8103; break;
        default:   key = 8100; break;
    }
    m.selectItemById(key, true);
}

private static void applySafetyFlags(final ListMenu m)
{
    m.setCheckedAndNotify(1877, DataStore.dayMode);
}

private static void applyNavFlags(final ListMenu m)
{
    // Example: screenMode 2 selects 458, while 0 and unknown values keep 457.
    int id = 457;
    switch (DataStore.screenMode) {
        case 1: {
            id = 456;
            break;
        }
        case 2: {
            id = 458;
            break;
        }
    }
    m.selectItemById(id, false);
    m.setCheckedAndNotify(459, DataStore.routeCheck);
    // Example: routeType 1 selects 792.
    m.selectItemById(791 + DataStore.routeType, false);
}

private static void applyServerFlags(final ListMenu m)
{
    m.setCheckedAndNotify(909, DataStore.toonErrors);
    // 470 is marked from the negation, the reverse of applySetting storing !active.
    m.setCheckedAndNotify(470, !DataStore.noWarnings);
    m.setCheckedAndNotify(472, DataStore.soundOn);
    m.setCheckedAndNotify(473, DataStore.prefShowSpeed);
    m.setCheckedAndNotify(474, DataStore.showAlerts);
    m.setCheckedAndNotify(892, DataStore.supportRouteReg);
    m.setCheckedAndNotify(910, DataStore.showCounter);
    m.setCheckedAndNotify(1798, DataStore.sendRecalcFlags);
    m.setCheckedAndNotify(1908, DataStore.limitScroll);
    m.setCheckedAndNotify(1910, DataStore.useSubscreens);
}

private static void applyAdvancedFlags(final ListMenu m)
{
    // Example: serverIndex 0 selects 1700 (automatic), offsetX 8 selects 808 and lightApi 15
    // selects 835. These four radio ids live in the submenus that buildDebugMenu nests into the
    // menu passed here.
    m.selectItemById(1700 + DataStore.serverIndex, true);
    m.selectItemById(800 + DataStore.offsetX, true);
    m.selectItemById(840 + DataStore.offsetY, true);
    m.selectItemById(820 + DataStore.lightApi, true);
    m.setCheckedAndNotify(304, DataStore.offlineMode);
    m.setCheckedAndNotify(1913, DataStore.testFeedback);
    m.setCheckedAndNotify(993, DataStore.testNavWarnings);
    m.setCheckedAndNotify(991, DataStore.testNavSymbols);
    m.setCheckedAndNotify(220, DataStore.showDebugLog);
    m.setCheckedAndNotify(975, DataStore.alwaysStateChoice);
    m.setCheckedAndNotify(985, DataStore.autoSendGps);
    m.setCheckedAndNotify(961, DataStore.uploadPartwise);
    m.setCheckedAndNotify(870, DataStore.dumpRoute);
    m.setCheckedAndNotify(871, DataStore.dumpTopo);
    m.setCheckedAndNotify(881, DataStore.showAllGps);
    m.setCheckedAndNotify(1912, DataStore.testMaxSpeed);
    m.setCheckedAndNotify(977, DataStore.substringSearch);
    m.setCheckedAndNotify(966, DataStore.favMenu);
    m.setCheckedAndNotify(965, DataStore.askHistoryAddress);
    m.setCheckedAndNotify(964, DataStore.alwaysAddHistory);
}

private static void applyRouteDistanceFlags(final ListMenu m)
{
    // Each line reads one array slot back to its id. The tens digit of id − 1000 picks the array
    // and the units digit the index; for example, routeLayers[3] marks 1023. onAction also runs
    // this on the screen itself after a flag reset.
    m.setCheckedAndNotify(1000, DataStore.searchLayers[0]);
    m.setCheckedAndNotify(1001, DataStore.searchLayers[1]);
    m.setCheckedAndNotify(1002, DataStore.searchLayers[2]);
    m.setCheckedAndNotify(1003, DataStore.searchLayers[3]);
    m.setCheckedAndNotify(1004, DataStore.searchLayers[4]);
    m.setCheckedAndNotify(1010, DataStore.navLayers[0]);
    m.setCheckedAndNotify(1011, DataStore.navLayers[1]);
    m.setCheckedAndNotify(1012, DataStore.navLayers[2]);
    m.setCheckedAndNotify(1013, DataStore.navLayers[3]);
    m.setCheckedAndNotify(1014, DataStore.navLayers[4]);
    m.setCheckedAndNotify(1020, DataStore.routeLayers[0]);
    m.setCheckedAndNotify(1021, DataStore.routeLayers[1]);
    m.setCheckedAndNotify(1022, DataStore.routeLayers[2]);
    m.setCheckedAndNotify(1023, DataStore.routeLayers[3]);
    m.setCheckedAndNotify(1024, DataStore.routeLayers[4]);
    m.setCheckedAndNotify(1030, DataStore.listLayers[0]);
    m.setCheckedAndNotify(1031, DataStore.listLayers[1]);
    m.setCheckedAndNotify(1032, DataStore.listLayers[2]);
    m.setCheckedAndNotify(1033, DataStore.listLayers[3]);
    m.setCheckedAndNotify(1040, DataStore.mapLayers[0]);
    m.setCheckedAndNotify(1041, DataStore.mapLayers[1]);
    m.setCheckedAndNotify(1042, DataStore.mapLayers[2]);
    m.setCheckedAndNotify(1043, DataStore.mapLayers[3]);
    m.setCheckedAndNotify(1050, DataStore.poiLayers[0]);
    m.setCheckedAndNotify(1051, DataStore.poiLayers[1]);
    m.setCheckedAndNotify(1052, DataStore.poiLayers[2]);
    m.setCheckedAndNotify(1053, DataStore.poiLayers[3]);
    m.setCheckedAndNotify(1070, DataStore.trackLayers[0]);
    m.setCheckedAndNotify(1071, DataStore.trackLayers[1]);
    m.setCheckedAndNotify(1072, DataStore.trackLayers[2]);
    m.setCheckedAndNotify(1073, DataStore.trackLayers[3]);
    m.setCheckedAndNotify(1060, DataStore.infoLayers[0]);
    m.setCheckedAndNotify(1061, DataStore.infoLayers[1]);
    m.setCheckedAndNotify(1062, DataStore.infoLayers[2]);
    m.setCheckedAndNotify(1063, DataStore.infoLayers[3]);
    m.setCheckedAndNotify(1064, DataStore.infoLayers[4]);
}
}
