package game;

import org.junit.Test;

/** Settings -> Languages lists the Dutch pack of strings.dat's language list; picking it downloads it and the texts change. */
public class LanguageTest {
    @Test(timeout = 30000)
    public void dutchIsDownloadedAndUsed() throws Exception {
        Phone.startWithServer();
        StringManager.getInstance().onResume();
        StringManager.getInstance().accept(StringManager.helpMenu.getItemById(9000));
        while (!StringManager.getText(1).equals("Hoofdmenu"))
            Thread.sleep(100);
    }
}
