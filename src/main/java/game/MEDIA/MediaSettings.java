package game.MEDIA;

import game.DataStore;
import game.Navigator;
import game.StringManager;
import game.ADR.Place;
import game.GPS.GpsStatus;
import game.UI.WidgetScreen;

/**
 * The media screen (home menu item 688, Navigator.showMediaItem) and what the phone can record:
 * DeviceInfo keeps getMediaFlags as camera, recorder and video flags.
 */
public final class MediaSettings extends WidgetScreen {
    private static MediaSettings instance;
    private static final String[] TYPE_NAMES = { "Photo", "Video", "Audio" };
    private int selection;
    // 0 photo, 1 video, 2 audio (settings items 2100-2102)
    private int mediaType;
    private Place place;
    // The fix the upload is sent with; MediaCodec hands it to the upload query.
    GpsStatus fix;

    private MediaSettings() {
        primaryCommand = 3;
        secondaryCommand = 4;
    }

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

    public final void selectMediaType(int type) {
        mediaType = type;
    }

    /** Address option 32: a media file for this place, sent with the fix it was taken at. */
    public final void open(boolean keepNote, Place place, GpsStatus fix) {
        this.place = place;
        this.fix = fix;
        if (!keepNote)
            DataStore.uploadText = "";
        addMessage(TYPE_NAMES[mediaType] + (place == null || place.name == null ? "" : ": " + place.name));
        Navigator.showScreen(this);
    }

    /** The note typed in the address screen's message editor goes with the upload. */
    public final void handleMessage(String text) {
        DataStore.uploadText = text == null ? "" : text;
        applySettings();
    }

    /** Picks the file and uploads it through the address screen. */
    public final void applySettings() {
        Navigator.getActiveMapScreen().startUpload(title, null, null, true, true);
    }

    protected void handleCommand(int command) {
        if (command == 4)
            applySettings();
        else
            Navigator.showPendingScreen();
    }
}
