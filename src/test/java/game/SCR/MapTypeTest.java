package game.SCR;

import static org.junit.Assert.assertEquals;

import game.DeviceInfo;
import game.Navigator;
import game.Phone;
import game.KRT.MapCanvas;
import game.UI.ShapePainter;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The map screen's key 0 steps through the map types; a type shown again from the cache is drawn once, on its own ground. */
public class MapTypeTest {

    @Test(timeout = 30000)
    public void typeFromTheCacheIsNotDrawnOverTheLastFrame() throws Exception {
        Phone.startWithServer();
        DeviceInfo.costsForecastMenu = DeviceInfo.costsMode = 240;
        DeviceInfo.costsPanel = DeviceInfo.damageMenu = 320;
        MapCanvas map = MapCanvas.getInstance();
        ItemRenderer screen = Navigator.getTripScreen();
        map.showPoint(513000, 5209000, 2, 8, 0); // Utrecht
        int[] types = { 8, 4, 0, 2, 8, 4 }; // the last 4 comes from the cache
        for (int i = 0; i < types.length; i++) {
            if (i > 0)
                screen.onKeyEvent('0', false);
            for (int k = 0; k < 100 && (map.isBusy() || map.getType() != types[i]); k++)
                Thread.sleep(100);
        }
        Image frame = Image.createImage(240, 320);
        ShapePainter g = new ShapePainter(frame);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320); // the last frame
        screen.paintFrame(g);
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, 10, 100, 1, 1);
        assertEquals(0xffffff, rgb[0] & 0xffffff);
    }
}
