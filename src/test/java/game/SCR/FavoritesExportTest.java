package game.SCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.DataStore;
import game.DeviceInfo;
import game.Navigator;
import game.Phone;
import game.ADR.Place;
import game.UI.MenuItem;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A found address kept as a favourite is exported from the favourites list's options menu through
 * FileConnection (MicroEmulator's file system below user.home) as one record per place.
 */
public class FavoritesExportTest {
    private static File home;

    @BeforeClass
    public static void start() throws Exception {
        home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
        Phone.start(new String[] { "--impl", "org.microemu.cldc.file.FileSystem" });
        DeviceInfo.fileApiFlag = true;
    }

    static File find(File dir, String suffix) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File found = files[i].isDirectory() ? find(files[i], suffix) : files[i].getName().endsWith(suffix) ? files[i] : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test(timeout = 30000)
    public void aSavedPlaceIsListedAndExported() throws Exception {
        Place place = new Place();
        place.title = "Utrecht";
        place.description = "Domplein";
        place.sortKey = "9";
        place.position.set(512149, 5209037);
        DataStore.savePlace(place);
        assertEquals("Domplein 9, Utrecht", DataStore.placeCursor(1).nextPlace().getTitle());

        // the last entry of the favourites list's options menu
        Navigator.getActiveMapScreen().accept(new MenuItem(117));

        File exported = find(home, "_favorites.txt");
        assertTrue(String.valueOf(exported), exported != null);
        String text = new String(Files.readAllBytes(exported.toPath()), "UTF-8");
        assertTrue(text, text.indexOf("\"Domplein 9, Utrecht\",\"Utrecht\"") >= 0);
        // the street field, read back from the record's street
        assertTrue(text, text.indexOf(",\"Domplein\",") >= 0);
    }
}
