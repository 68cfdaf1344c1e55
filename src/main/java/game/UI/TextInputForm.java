/*
 * Shows a platform Form with a single text field so the user can edit an EditItem's text. show
 * creates one shared instance on first use and reuses it. display copies the item's buffer into
 * the field, records the WidgetScreen to return to, and focuses the field. commandAction sends the
 * entered string to that screen's commitText only on OK, then shows the screen again.
 */
package game.UI;

import game.CMidlet;
import game.Navigator;
import game.StringManager;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class TextInputForm extends Form
implements CommandListener {

	/**
	 * Replaced on every display, so only the most recent caller is returned to and receives the
	 * committed text.
	 */
	private WidgetScreen callback;

	private TextField input;

	private static TextInputForm instance;

	public TextInputForm() {
		super(StringManager.getText(613));
		// Input is capped at 256 characters.
		input = new TextField("", "", 256, TextField.ANY);
		append(input);
		addCommand(new Command(StringManager.getText(20), Command.OK, 1));
		addCommand(new Command(StringManager.getText(21), Command.BACK, 1));
		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		// OK and Back both return to the callback, but only OK commits the text.
		if (command.getCommandType() == Command.OK) {
			callback.commitText(input.getString());
		}
		Navigator.showScreen(callback);
	}

	public static void show(EditItem menuitem, WidgetScreen screen) {
		if (instance == null) {
			// The form and its commands are built once and reused by every later call.
			instance = new TextInputForm();
		}
		instance.display(menuitem, screen);
	}

	private void display(EditItem edit, WidgetScreen callback) {
		this.callback = callback;
		// TextField.setString throws IllegalArgumentException when the text is longer than the
		// field's 256-character maximum.
		input.setString(edit.buffer.toString());
		CMidlet.display.setCurrent(this);
		CMidlet.display.setCurrentItem(input);
	}
}
