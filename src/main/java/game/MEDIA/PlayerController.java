/*
 * Wraps a MIDP media Player for AudioPlayer. createPlayer builds a pending player from the owner's
 * prefetch stream, then realizes and prefetches it. startPlayer swaps that player in as the active
 * one, applies the owner's volume and starts it. When the active player reports end of media or an
 * error, it is closed and the owner's onMediaFinished is called. createPlayer must succeed before
 * startPlayer, and one player can stay pending while another plays.
 */
package game.MEDIA;

import game.DeviceInfo;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

final class PlayerController implements PlayerListener {
    /**
     * Active player. Only this player's events reach the owner.
     */
    private Player player;
    /**
     * Set by createPlayer and moved into player by startPlayer.
     */
    private Player pendingPlayer;
    private final AudioPlayer owner;

    PlayerController(AudioPlayer owner, PlayerAccessTag tag) {
        this(owner);
    }

    private PlayerController(AudioPlayer owner) {
        this.owner = owner;
    }

    public static String[] getContentTypes() {
        String[] types = Manager.getSupportedContentTypes(null);
        // Some hosts list no types although createPlayer plays WAV and MIDI streams
        if (types == null || types.length == 0)
            types = new String[] { "audio/x-wav", "audio/midi" };
        return types;
    }
    
    /**
     * Returns false when nothing is pending. Any earlier active player is closed before it is
     * replaced. On failure the new player is closed and the slot cleared, so no finish event is
     * sent for it.
     */
    public final boolean startPlayer() {
        try {
            if (pendingPlayer==null) return false;
            if (this.player != null) {
                this.player.close();
            }
            this.player = pendingPlayer;
            this.pendingPlayer = null;
            setVolume(this.player, AudioPlayer.getVolume(owner));
            this.player.start();
            return true;
        } catch (Throwable t) {
            if (this.player != null) {
                this.player.close();
            }
            this.player = null;
            AudioPlayer.log(owner, "Exc2: " +         t);
            return false;
        }
    }

    /**
     * Events from any other player, such as a pending one, are ignored.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        AudioPlayer.log(owner, "playerupdate: " + event);
        if (player == this.player) {
            AudioPlayer.log(owner, "updatePlayer: " + event);
            if ((event == END_OF_MEDIA) || (event == ERROR)) {
                this.player.close();
                this.player = null;
                owner.onMediaFinished();
            }
        }
    }
    
    public final boolean createPlayer(String mime) {
        try {
            AudioPlayer.log(owner, "A-1 " + mime);
            this.pendingPlayer = Manager.createPlayer(AudioPlayer.getPrefetchStream(owner), mime);
            this.pendingPlayer.addPlayerListener(this);
            this.pendingPlayer.realize();
            this.pendingPlayer.prefetch();
            return true;
        } catch (Throwable t) {
            if (pendingPlayer != null) {
                pendingPlayer.close();
            }
            pendingPlayer = null;
            AudioPlayer.log(owner,"Exc1: " + (t));
            return false;
        }
    }

    /**
     * Returns true even when the player has no VolumeControl. The level comes from the owner's
     * computeVolume, which keeps it within 0 to 100.
     */
    private boolean setVolume(Player player, int level) {
        if (DeviceInfo.noVolumeControl) return false;
        if (player == null) return false;
        try {
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(level);
            }

            return true;
        } catch (Throwable t) {
            AudioPlayer.log(owner, "volume EXC: " + t.getMessage());
            return false;
        }
    }

    /**
     * Only re-applies the owner's current volume to the active player. setMuted calls it after
     * recomputing the volume.
     */
    public final void stopPlayer() {
        try {
            if (player!=null) setVolume(this.player, AudioPlayer.getVolume(owner));
        } catch (Exception exception) {
        }
    }
}
