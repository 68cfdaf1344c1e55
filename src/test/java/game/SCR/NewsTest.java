package game.SCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import game.DataStore;
import game.Navigator;
import game.Phone;
import game.StringManager;
import game.TextUtil;
import game.UI.MenuItem;
import server.WebServer;

import org.junit.Test;

/**
 * At start the splash asks the news server for the newest message id (news_id.php) and, for an id
 * not shown before, its text (news_msg.php), which it shows before the home menu (a news not shown
 * then, the licence being cancelled, comes at the next start; one fetched before a language is
 * picked at that start shows then). The text is kept through a language change, and main menu
 * "News" shows it again.
 */
public class NewsTest {
    @Test(timeout = 30000)
    public void newestMessageIsFetchedAtStart() throws Exception {
        WebServer server = Phone.startWithServer();
        DataStore.initAll(); // the start reads the news kept: none yet
        new MainScreen().accept(new MenuItem(722)); // main menu "News" shows text 760
        assertEquals(StringManager.getText(760), Navigator.getShownScreen().toString());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        fetch(new SplashCanvas()); // a start whose licence is cancelled: its news arrives unseen
        DataStore.initAll(); // the next start shows it
        SplashCanvas splash = new SplashCanvas();
        fetch(splash);
        DataStore.initAll(); // a language picked at that start (Navigator.reset) reads the settings back
        splash.onMenuSelected();
        assertEquals("New maps of Utrecht and Amersfoort are online.\n", Navigator.getShownScreen().toString());
        splash.onAction(null, 0); // the news dialog's OK
        DataStore.initAll(); // a language change later: the news is read back
        Object shown = Navigator.getShownScreen();
        new MainScreen().accept(new MenuItem(722)); // main menu "News" shows it again
        assertNotSame(shown, Navigator.getShownScreen());
        assertEquals("20240115", DataStore.noteText);
        assertEquals("New maps of Utrecht and Amersfoort are online.\n",
                TextUtil.decodeUtf8(DataStore.noteBytes, 0, DataStore.noteBytes.length));
        assertEquals("New maps of Utrecht and Amersfoort are online.\n", Navigator.getShownScreen().toString());
    }

    private static void fetch(SplashCanvas splash) throws InterruptedException {
        byte[] before = DataStore.noteBytes;
        splash.fetchNews();
        splash.downloadPending();
        for (int i = 0; i < 100 && DataStore.noteBytes == before; i++)
            Thread.sleep(100);
        Thread.sleep(300);
    }
}
