package math;

import static org.junit.Assert.*;

import org.junit.Test;

public class CelestialPositionTest {

    /** RD in millimetres to WGS84 in 1e-5 degrees and back. */
    @Test
    public void rdAndWgs84MeetAtFixedPointsAndRoundTrip() {
        int[][] points = {
            // RD x, RD y, longitude, latitude: Amersfoort (the RD origin) and the Dam, Amsterdam
            {155000000, 463000000, 538721, 5215517},
            {121687000, 487484000, 489801, 5237422},
        };
        for (int i = 0; i < points.length; i++) {
            CelestialPosition rd = CelestialPosition.createAt(points[i][0], points[i][1]);
            assertEquals(points[i][2], rd.getLon(), 2);
            assertEquals(points[i][3], rd.getLat(), 2);

            CelestialPosition wgs = new CelestialPosition();
            wgs.setLonLat(rd.getLon(), rd.getLat());
            assertEquals(points[i][0], wgs.getXOffset(), 2000);
            assertEquals(points[i][1], wgs.getYOffset(), 2000);
        }
    }

    @Test
    public void bearingPointsToTheTargetAndDistancesKeepTheirUnitsPastOneDegree() {
        CelestialPosition here = CelestialPosition.createAt(155000000, 463000000);
        assertEquals(9000, here.relativeBearing(CelestialPosition.createAt(165000000, 463000000), 0), 5);
        assertEquals(-9000, here.relativeBearing(CelestialPosition.createAt(145000000, 463000000), 0), 5);

        CelestialPosition near = CelestialPosition.createAt(155000000, 563000000);   // 100 km north
        CelestialPosition far = CelestialPosition.createAt(155000000, 583000000);    // 120 km, past a degree
        assertEquals(100000000, near.distanceFine(here), 1000);
        assertEquals(120000000, far.distanceFine(here), 300000);
        assertEquals(far.distanceTo(here) * 100, far.distanceFine(here));
    }

    /** A position set by its grid offsets takes the coordinates it is copied from. */
    @Test
    public void copyFromPositionMovesAPositionSetByGridOffsets() {
        CelestialPosition p = CelestialPosition.createAt(165000000, 463000000);
        p.copyFromPosition(new GeoPoint(0, 0));
        assertEquals(0, p.getLon());
        assertEquals(0, p.getLat());
    }
}
