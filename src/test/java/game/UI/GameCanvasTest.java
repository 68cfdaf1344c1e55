package game.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import game.CMidlet;
import game.DeviceInfo;
import game.Navigator;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Screens shown in the program's canvas take keys: the canvas hands them to the screen, the
 * screen maps the fire key to its command and calls its listener.
 */
public class GameCanvasTest {
    // The MIDlet the headless device starts, for its Display.
    public static class DeviceMidlet extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    @BeforeClass
    public static void startDevice() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { DeviceMidlet.class.getName() });
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(100);
        }
        CMidlet.display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Navigator.createMainScreen();
    }

    // Paints once, as the display would, so the canvas takes keys; then presses and releases.
    // When the device paints while the screen changes, keys stay blocked for 200 ms after the
    // change: wait that out first.
    private static void press(int gameAction) throws InterruptedException {
        pressKey(Navigator.currentScreen.getKeyCode(gameAction));
    }

    private static void pressKey(int key) throws InterruptedException {
        GameCanvas canvas = Navigator.currentScreen;
        canvas.paint(Image.createImage(240, 320).getGraphics());
        Thread.sleep(250);
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    @Test
    public void listMenuFireSelectsItem() throws Exception {
        final Vector chosen = new Vector();
        ListMenu menu = new ListMenu("Menu", new Callback() {
            public void accept(MenuItem item) {
                if (item.id < 16000) {
                    chosen.addElement(item);
                }
            }
        });
        menu.addMenuItem(new MenuItem(101, "First"));
        MenuItem second = menu.addMenuItem(new MenuItem(102, "Second"));
        menu.show();
        assertSame(menu, Navigator.getShownScreen());

        press(Canvas.DOWN);
        press(Canvas.FIRE);

        assertEquals(1, chosen.size());
        assertSame(second, chosen.elementAt(0));
    }

    @Test
    public void dialogFireReportsDone() throws Exception {
        final int[] action = { -1 };
        TextField2 dialog = TextField2.createFromString("Text", "Title", 0, new CommandListener2() {
            public void onAction(TextField2 source, int command) {
                action[0] = command;
            }
        });
        assertSame(dialog, Navigator.getShownScreen());

        press(Canvas.FIRE);

        assertEquals(TextField2.MSG_DONE, action[0]);
    }

    @Test
    public void answerDialogPaintsEntryBoxAndTakesTypedAnswer() throws Exception {
        final int[] action = { -1 };
        TextField2 dialog = TextField2.createFromString("Please wait...", "Working", 2050, new CommandListener2() {
            public void onAction(TextField2 source, int command) {
                action[0] = command;
            }
        });
        dialog.setAnswer("19");
        // The entry box (variant 2048) sits one line below the wrapped text.
        dialog.paintAll(new ShapePainter(Image.createImage(240, 320)));

        pressKey(Canvas.KEY_NUM1);
        pressKey(Canvas.KEY_NUM9);

        assertEquals(TextField2.MSG_DONE, action[0]);
    }

    // The device may show the canvas as soon as the switch is queued: it must be in full-screen
    // mode by then, or the device keeps its status band over the top and the soft keys fall off.
    @Test
    public void canvasIsFullScreenWhenQueuedToShow() throws Exception {
        final Field dispatcher = Display.class.getDeclaredField("eventDispatcher");
        final Field mode = Displayable.class.getDeclaredField("fullScreenMode");
        dispatcher.setAccessible(true);
        mode.setAccessible(true);
        final EventDispatcher events = (EventDispatcher) dispatcher.get(CMidlet.display);
        final Vector shown = new Vector();
        dispatcher.set(CMidlet.display, new EventDispatcher() {
            public void put(EventDispatcher.Event event) {
                if (event instanceof EventDispatcher.ShowNotifyEvent) {
                    try {
                        shown.addElement(mode.get(Navigator.currentScreen));
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
                events.put(event);
            }
        });
        boolean flag = DeviceInfo.fullscreenFlag;
        DeviceInfo.fullscreenFlag = true;
        try {
            Navigator.createMainScreen();
            new ListMenu("Menu", null).show();
        } finally {
            dispatcher.set(CMidlet.display, events);
            DeviceInfo.fullscreenFlag = flag;
        }
        assertEquals(Boolean.TRUE, shown.elementAt(0));
    }

    // A repaint with the cursor where it was still shows the highlighted row: each paint clears
    // the frame first.
    @Test
    public void repaintKeepsTheHighlightedRow() throws Exception {
        ListMenu menu = new ListMenu("Menu", null);
        menu.addMenuItem(new MenuItem(101, "First"));
        menu.addMenuItem(new MenuItem(102, "Second"));
        menu.show();
        Image image = Image.createImage(240, 320);
        menu.paintAll(new ShapePainter(image));
        menu.paintAll(new ShapePainter(image));
        int[] column = new int[320];
        image.getRGB(column, 0, 1, 120, 0, 1, 320);
        int highlighted = 0;
        for (int y = 0; y < column.length; y++) {
            if ((column[y] & 0xffffff) == WidgetScreen.selectedBgColor) {
                highlighted++;
            }
        }
        assertTrue("" + highlighted, highlighted > 0);
    }
}
