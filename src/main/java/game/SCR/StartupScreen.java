package game.SCR;

import game.DataStore;
import game.StringManager;
import game.UI.WidgetScreen;

/**
 * Settings item 10: shows the start text kept in the profile (DataStore.startText).
 */
public final class StartupScreen extends WidgetScreen {
    public StartupScreen() {
        title = StringManager.getText(10);
        if (DataStore.startText != null)
            addMessage(DataStore.startText);
    }
}
