package game.SCR;

import static org.junit.Assert.assertSame;

import game.Navigator;
import game.Phone;
import game.UI.Callback;
import game.UI.ListMenu;
import game.UI.MenuItem;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Settings -> Debug -> Filebrowser (1790): a file picked in the browser brings the user back to the
 * settings, whose Back still leads where it did before (not into the browser again).
 */
public class DebugFileBrowserTest {
    @Test(timeout = 30000)
    public void pickedFileReturnsToSettings() throws Exception {
        Phone.start(new String[0]);
        OptionsScreen options = new OptionsScreen();
        options.show();
        Field back = ListMenu.class.getDeclaredField("returnScreen");
        back.setAccessible(true);
        Object before = back.get(options);
        options.accept(new MenuItem(1790));
        Field listener = ListMenu.class.getDeclaredField("listener");
        listener.setAccessible(true);
        Callback browser = (Callback) listener.get(Navigator.getShownScreen());
        browser.accept(new MenuItem(200, "notes.txt")); // a file entry of the listing
        assertSame(options, Navigator.getShownScreen());
        assertSame(before, back.get(options));
    }
}
