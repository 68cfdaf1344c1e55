package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Settings -> Languages lists the Dutch pack of strings.dat's language list; picking it downloads it and the texts change. */
public class LanguageTest {
    @Test(timeout = 30000)
    public void dutchIsDownloadedAndUsed() throws Exception {
        Phone.startWithServer();
        // the titles of search modes 1 and 2 (51) and of POI "Search in" -> "Address" (299)
        assertTrue(StringManager.getText(51).length() > 0 && StringManager.getText(299).length() > 0);
        StringManager.getInstance().onResume();
        StringManager.getInstance().accept(StringManager.helpMenu.getItemById(9000));
        while (!StringManager.getText(1).equals("Hoofdmenu"))
            Thread.sleep(100);
        assertEquals("Tonen op kaart", StringManager.getText(51));
        assertEquals("Zoeken bij adres", StringManager.getText(299));
    }
}
