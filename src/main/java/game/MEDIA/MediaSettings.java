package game.MEDIA;

import game.Navigator;
import game.StringManager;
import game.UI.WidgetScreen;

/**
 * The media screen (home menu item 688, Navigator.showMediaItem) and what the phone can record:
 * DeviceInfo keeps getMediaFlags as camera, recorder and video flags.
 */
public final class MediaSettings extends WidgetScreen {
    private static MediaSettings instance;
    private int selection;

    public static MediaSettings getInstance() {
        if (instance == null)
            instance = new MediaSettings();
        return instance;
    }

    /**
     * Bits from the MMAPI system properties: 1 camera snapshots, 2 audio recording, 4 video
     * recording.
     */
    public final int getMediaFlags() {
        int flags = 0;
        if (System.getProperty("video.snapshot.encodings") != null)
            flags |= 1;
        if ("true".equals(System.getProperty("supports.recording")) && System.getProperty("audio.encodings") != null)
            flags |= 2;
        if ("true".equals(System.getProperty("supports.recording")) && System.getProperty("video.encodings") != null)
            flags |= 4;
        return flags;
    }

    /** Starts the screen afresh on its first entry. */
    public static void initMedia() {
        getInstance().title = StringManager.getText(688);
        getInstance().setSelection(0);
    }

    public static void commitMedia() {
        Navigator.showScreen(getInstance());
    }

    public final void setSelection(int menuItem) {
        selection = menuItem;
    }
}
