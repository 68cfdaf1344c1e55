package game.SCR;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import game.DeviceInfo;
import game.Navigator;
import game.Phone;
import game.KRT.MapCanvas;
import game.UI.ShapePainter;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The map screen's key 0 steps through the map types; a type shown again from the cache is drawn once, on its own ground, with its cable layers. */
public class MapTypeTest {

    @Test(timeout = 30000)
    public void typeFromTheCacheIsNotDrawnOverTheLastFrame() throws Exception {
        Phone.startWithServer();
        DeviceInfo.canvasWidth = DeviceInfo.mapAreaWidth = 240;
        DeviceInfo.canvasHeight = DeviceInfo.mapAreaHeight = 320;
        MapCanvas map = MapCanvas.getInstance();
        ItemRenderer screen = Navigator.getTripScreen();
        game.DataStore.showPipeMap = true;
        map.showPoint(512033, 5209100, -1, 8, 0); // Utrecht, where the cables cross
        int[] types = { 8, 4, 6, 0, 2, 9, 8, 4 }; // the last 4 comes from the cache
        int[] first = new int[240 * 320];
        int[] rgb = new int[240 * 320];
        for (int i = 0; i < types.length; i++) {
            if (i > 0)
                screen.onKeyEvent('0', false);
            for (int k = 0; k < 100 && (map.isBusy() || map.getType() != types[i]); k++)
                Thread.sleep(100);
            if (i == 1)
                paint(screen, first);
        }
        paint(screen, rgb);
        assertEquals(0xffffff, rgb[100 * 240 + 10] & 0xffffff);
        assertArrayEquals(first, rgb);
    }

    // paints the screen over a black last frame
    private static void paint(ItemRenderer screen, int[] rgb) {
        Image frame = Image.createImage(240, 320);
        ShapePainter g = new ShapePainter(frame);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320); // the last frame
        screen.paintFrame(g);
        frame.getRGB(rgb, 0, 240, 0, 0, 240, 320);
    }
}
