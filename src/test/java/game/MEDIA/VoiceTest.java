package game.MEDIA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.DataStore;
import game.Phone;
import game.ADR.Place;
import game.GPS.GpsManager;
import game.GPS.GpsStatus;
import game.NAV.Navigator;
import game.UI.MenuItem;

import java.io.File;

import math.GeoPoint;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Menu 302 downloads a voice from the stand-in web server; the route's next turn is then spoken
 * with it. What plays reaches the file SOUND_OUT (stubs/asound.conf) once the player closes.
 */
public class VoiceTest {
    private static final File SOUND = new File(System.getenv("SOUND_OUT"));

    @BeforeClass
    public static void start() throws Exception {
        Phone.startWithServer();
        AudioPlayer.getInstance().initialize();
        AudioPlayer.reloadData();
    }

    private static long played() throws InterruptedException {
        for (int i = 0; i < 100 && SOUND.length() == 0; i++)
            Thread.sleep(100);
        return SOUND.length();
    }

    private static synchronized void installVoice() throws InterruptedException {
        if ("en".equals(DataStore.readStringField(4, 0)))
            return;
        SOUND.delete();
        AudioPlayer.getInstance().returnToMenu();
        AudioPlayer.getInstance().accept(AudioPlayer.menu.getItemById(9000));
        // Once stored, the voice's start chime (660 and 880 Hz, 320 ms at 8 kHz, written as 16-bit) plays.
        assertEquals(2560 * 2, played());
    }

    @Test
    public void voiceFromTheServerIsStoredAndPlays() throws Exception {
        installVoice();
        assertEquals("en", DataStore.readStringField(4, 0));
    }

    // A fix at lon/lat, in the receiver's status and in the filtered one the engine follows.
    private static void moveTo(Navigator navigator, int lon, int lat) {
        GpsStatus[] fixes = { GpsManager.getInstance().rawFix, GpsManager.getInstance().fix };
        for (int i = 0; i < fixes.length; i++) {
            fixes[i].fixValid = true;
            fixes[i].fixType = 4;
            fixes[i].speed = 50000;
            fixes[i].position.setMillisPair(lon, lat);
        }
        navigator.updateGps(true);
    }

    @Test
    public void nextTurnIsSpokenWithinTwoKilometres() throws Exception {
        installVoice();
        Navigator navigator = Navigator.getInstance();
        moveTo(navigator, 512140, 5209070);
        // The stand-in's route runs east to a left turn at 538780,5209070, then north.
        navigator.startRoute(null, new Place(new GeoPoint(538780, 5215610)), false, false, false);
        for (int i = 0; i < 100 && (navigator.needsRefresh() || navigator.routeStatus == 3); i++)
            Thread.sleep(100);
        assertEquals(20101, navigator.getStatusCode());
        Thread.sleep(2000);
        SOUND.delete();
        moveTo(navigator, 530000, 5209070);
        Thread.sleep(1000);
        assertTrue(!SOUND.exists());
        Thread.sleep(2000);
        moveTo(navigator, 537800, 5209070);
        // The manoeuvre sample: 990 Hz, 180 ms.
        assertEquals(1440 * 2, played());
        navigator.stop();
    }
}
