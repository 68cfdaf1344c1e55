package game.SCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import game.CMidlet;
import game.DataStore;
import game.UI.MenuItem;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** Settings chosen in OptionsScreen are saved at once and come back when the profile is read again. */
public class OptionsScreenTest {
    // Only the MIDlet context the record stores and JAD properties need; no start stages.
    public static class StoreMidlet extends CMidlet {
        public void startApp() {
            CMidlet.instance = this;
            CMidlet.display = Display.getDisplay(this);
        }
    }

    @BeforeClass
    public static void startDevice() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "src/main/resources/game.jad",
                StoreMidlet.class.getName() });
        // startApp has run when the display is set
        for (int i = 0; i < 100 && CMidlet.display == null; i++)
            Thread.sleep(100);
        DataStore.initStores();
        DataStore.initAll();
    }

    private static void choose(OptionsScreen options, int id, boolean active) {
        MenuItem item = new MenuItem(id, 268435457);
        item.active = active;
        options.accept(item);
    }

    private static void reload() {
        DataStore.closeAll();
        DataStore.initAll();
    }

    @Test
    public void changedSettingsSurviveReload() {
        OptionsScreen options = new OptionsScreen();
        choose(options, 1000, true);  // map layer: first layer of the search set
        choose(options, 473, true);   // show speed
        choose(options, 458, true);   // screen mode 2
        choose(options, 723, false);  // Advanced -> News -> "Show news" off
        choose(options, 331, true);   // 12-hour clock
        choose(options, 19000, true); // meter step +1000 meter, the last one
        assertEquals(1000, DataStore.meterValue);
        DataStore.searchLayers[0] = false;
        DataStore.prefShowSpeed = false;
        DataStore.screenMode = 0;
        DataStore.newsEnabled = true;
        DataStore.timeFormat = false;
        reload();
        assertTrue(DataStore.searchLayers[0]);
        assertTrue(DataStore.prefShowSpeed);
        assertEquals(2, DataStore.screenMode);
        assertFalse(DataStore.newsEnabled);
        assertTrue(DataStore.timeFormat);

        choose(options, 473, false);
        reload();
        assertFalse(DataStore.prefShowSpeed);
    }

    /** The units radios (261-263) pick the distance units, kept in the profile; the coordinate format stays. */
    @Test
    public void unitsRadiosPickDistanceUnits() {
        OptionsScreen options = new OptionsScreen();
        int format = DataStore.mapStyleIndex;
        choose(options, 263, true);
        reload();
        assertEquals("2 mi", game.TextUtil.formatDistanceLong(3000));
        choose(options, 261, true);
        reload();
        assertEquals("3 km", game.TextUtil.formatDistanceLong(3000));
        assertEquals(format, DataStore.mapStyleIndex);
    }

    /** Debug and Advanced show in dev builds, News sits in Advanced, manual GPS sources only in offline mode. */
    @Test
    public void hiddenEntriesFollowBuildAndOfflineMode() {
        DataStore.devBuild = true;
        DataStore.offlineMode = false;
        OptionsScreen options = new OptionsScreen();
        options.cancelRepeatTimer();
        MenuItem gps = options.getItemById(303);
        options.accept(gps);
        options.onPause();
        assertTrue(options.getItemById(433).isEnabled());
        assertFalse(gps.owner.getItemById(721).isEnabled());

        MenuItem advanced = options.getItemById(247);
        options.accept(advanced);
        options.accept(advanced);
        assertNotNull(advanced.owner.getItemById(722));
        assertNull(options.getItemById(722));

        DataStore.offlineMode = true;
        options.onPause();
        assertTrue(gps.owner.getItemById(721).isEnabled());
        DataStore.offlineMode = false;
    }
}
