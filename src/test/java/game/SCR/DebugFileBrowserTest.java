package game.SCR;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import game.Navigator;
import game.Phone;
import game.UI.ListMenu;
import game.UI.MenuItem;

import org.junit.Test;

/** Settings -> Debug -> Filebrowser (1790): the browser hands Cancel (and a picked file) back to the settings. */
public class DebugFileBrowserTest {
    @Test(timeout = 30000)
    public void cancelReturnsToSettings() throws Exception {
        Phone.start(new String[0]);
        OptionsScreen options = new OptionsScreen();
        options.show();
        options.accept(new MenuItem(1790));
        ListMenu browser = (ListMenu) Navigator.getHomeScreen();
        assertNotSame(options, browser);
        browser.selectAction(1);
        assertSame(options, Navigator.getHomeScreen());
    }
}
