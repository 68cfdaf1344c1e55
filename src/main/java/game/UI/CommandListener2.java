/*
 * A single-method callback that is handed a TextField2 and an int action through onAction.
 */
package game.UI;

public interface CommandListener2 {
    void onAction(TextField2 dialog, int action);
}
