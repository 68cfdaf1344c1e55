package game.MEDIA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.IO.Connection;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

/** The built-in voice pack: its samples are WAV streams that PlayerController plays. */
public class PlayerControllerTest {

    // The host lists no content types; the player still counts as able to play WAV.
    @Test
    public void wavPlayableWithoutListedTypes() {
        AudioPlayer player = AudioPlayer.getInstance();
        player.initialize();
        assertTrue((player.getCapabilities() & 1) != 0);
        assertTrue(player.isAvailable());
    }

    @Test
    public void sampleFromPackPlays() throws Exception {
        byte[] pack = Connection.readResource("/res/audio.aut");
        assertEquals("GAUD", new String(pack, 0, 4));
        // Index entry of sample 1 (the manoeuvre sound): data offset and length.
        int index = Connection.readInt(pack, 28) + 9;
        int offset = Connection.readInt(pack, index);
        int length = Connection.readRgb(pack, index + 4);
        AudioInputStream wav = AudioSystem.getAudioInputStream(new ByteArrayInputStream(pack, offset, length));
        assertEquals(8000f, wav.getFormat().getSampleRate(), 0f);

        AudioPlayer owner = AudioPlayer.getInstance();
        PlayerController controller = new PlayerController(owner, null);
        Field stream = AudioPlayer.class.getDeclaredField("prefetchStream");
        stream.setAccessible(true);
        stream.set(owner, new ByteArrayInputStream(pack, offset, length));
        assertTrue(controller.createPlayer("audio/x-wav"));
        assertTrue(controller.startPlayer());
    }
}
