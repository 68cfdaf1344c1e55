package game.KRT;

import static org.junit.Assert.*;

import org.junit.Test;

public class RegionTest {

    /** A 240 x 320 pixel map of the given box, drawn at pixel offset (offsetX, offsetY). */
    private static Region map(int type, int minX, int maxY, int maxX, int minY, int offsetX, int offsetY) {
        Region r = new Region();
        r.regionType = 7;
        r.left = minX;
        r.bottom = maxY;
        r.right = maxX;
        r.top = minY;
        r.mapWidth = 240;
        r.mapHeight = 320;
        r.updateLayout();
        r.regionType = type;
        r.gridX = offsetX;
        r.gridY = offsetY;
        return r;
    }

    @Test
    public void pixelAndMapCoordinatesAreInverses() {
        Region r = map(5, 150000000, 470000000, 150240000, 469680000, -10, 20);
        // pixel (offsetX, offsetY) is the top left corner of the box, y grows downwards
        assertEquals(150000000, r.toScreenX(-10));
        assertEquals(470000000, r.toScreenY(20));
        assertEquals(150120000, r.toScreenX(110));
        assertEquals(469840000, r.toScreenY(180));
        for (int px = -10; px < 230; px += 37) {
            assertEquals(px, r.toModelX(r.toScreenX(px)));
            assertEquals(px + 20, r.toModelY(r.toScreenY(px + 20)));
        }
        assertEquals(1000, r.scaleWidth(1));
    }

    @Test
    public void measuringAWgs84MapFollowsItsPosition() {
        // 0.024 degrees of longitude on 240 pixels
        Region r = map(8, 538000, 5216000, 540400, 5212800, 0, 0);
        Region elsewhere = map(8, 300000, 5340000, 302400, 5336800, 0, 0);
        int first = r.measure(100, false);
        // the same region measured again after it moved must match a fresh one
        r.left = elsewhere.left;
        r.bottom = elsewhere.bottom;
        assertEquals(elsewhere.measure(100, false), r.measure(100, false));
        // 1000 units of 1e-5 degrees at 52.15 N is about 684 m, in millimetres
        assertEquals(684000, first, 3000);
    }
}
