/*
 * Probes the device at startup and stores what it finds in public static fields that the rest of
 * the program reads. init reads the application properties and the platform string, turns that
 * string into a numeric model code, and derives brand, form-factor, layout and key-code flags from
 * it. loadSettings later runs detectAll, which refines the code by screen size and recomputes
 * every flag, then the layout sizes and location sources, then media, identity and SMS.
 * setScreenSize and updateFlags run again when the canvas size changes. Because applyModelFlags
 * overwrites flags and key codes on each run, the order of these calls decides the final values.
 */
package game;

import javax.microedition.media.Manager;
import game.GPS.BtGpsConnector;
import game.MEDIA.AudioPlayer;
import game.MEDIA.MediaSettings;
import game.UI.FontTextRenderer;

/**
 * Comprehensive device capability detection and information reader.
 * Probes system properties, media capabilities, display metrics,
 * platform identity, and hardware features at startup.
 */
public final class DeviceInfo {

    // --- Application Identity ---
    public static String AppConfig = "";
    /**
     * Filled from the OSID system property by readOsId; stays empty when the property is absent.
     */
    public static String osId = "";
    /**
     * The microedition.platform property, or "j2me" when absent, with "/Moto", the device model
     * and the software version appended when device.model is set; every model test in
     * parseModelCode and fixModelCode searches this string.
     */
    public static String platformString;
    public static String locale;
    /**
     * MIDlet-Version, shortened by readAppInfo when it ends in ".0" and has exactly two dots, plus
     * any test suffixes.
     */
    public static String appVersion;
    public static String appVersionFull;
    public static String installSource;
    public static String appName;
    public static boolean appTestFlag;
    /**
     * Normalized by readImei (prefix cut, dots and spaces turned into dashes); empty when no IMEI
     * property exists.
     */
    public static String imei = "";
    public static String imsi = "";
    /**
     * The device id chosen by resolveDeviceId, which also writes it to DataStore field (0, 15).
     */
    public static String cacheCursor = "";
    public static String recipientPanel = "";

    // --- Platform & Model Detection ---
    public static int modelCode;
    /**
     * Starts at 0; applyModelFlags sets it from the first matching flag group, and platformName
     * turns it into a label.
     */
    public static int platformEnum;
    public static String profiles;
    public static String configuration;
    /**
     * Set by readProfiles when any MIDP entry in microedition.profiles carries a version of 2 or
     * more; once true it stays true.
     */
    public static boolean midp2Supported;
    /**
     * True for model codes 350 to 358 and for 511.
     */
    public static boolean emailForm;
    /**
     * True for brand 3, that is, model codes 300 to 399.
     */
    public static boolean messageForm;
    /**
     * Set by updateFlags for emailForm devices other than 354, 355 and 357; nothing in this class
     * clears it again.
     */
    public static boolean customFlag;

    // Manufacturer flags
    public static boolean motoFlag;
    /**
     * The brand flags come from modelCode / 100 in applyModelFlags: 1 gives seriesRFlag, 2
     * siemensFlag, 3 messageForm, 4 seriesUFlag, 5 sonyFlag and 6 motoFlag.
     */
    public static boolean sonyFlag;
    public static boolean seriesRFlag;
    public static boolean siemensFlag;
    public static boolean seriesUFlag;
    /**
     * Codes 150 to 169, plus 401.
     */
    public static boolean seriesXFlag;
    /**
     * Codes 180 to 198.
     */
    public static boolean seriesYFlag;
    /**
     * Codes 120 to 149; also copied into rotatedFlag.
     */
    public static boolean s40Flag;
    /**
     * Codes 170 to 179; also sets swapSoftkeys and panX and changes the key codes.
     */
    public static boolean s90Flag;
    /**
     * emailForm devices outside the 314 to 319 range, which in practice means every emailForm
     * code.
     */
    public static boolean s80Flag;
    public static boolean symbianS60Flag;
    public static boolean symbianS60UiqFlag;
    public static boolean sixteenBitFlag;
    public static boolean smartphoneFlag;
    public static boolean smartphoneSubFlag;
    public static boolean nokiaLegacyFlag;
    public static boolean windowsFlag;
    public static boolean pocketPcFlag;
    public static boolean pcFlag;
    public static boolean blackBerryFlag;
    public static boolean modelTwoFlag;
    public static boolean largeScreenFlag;

    // Special model flags
    public static boolean idle;
    public static boolean flagsMainPanel;
    public static boolean rotatedFlag;
    public static boolean exactSizeFlag2;
    public static boolean exactSizeFlag_other;
    public static boolean alertDialog2;
    public static boolean modelExactFlag;
    public static boolean pendingCount;
    public static boolean modelGroupFlag;
    public static boolean compactFlag;
    public static boolean compactFontFlag;
    public static boolean swapDimensions;
    public static boolean fullscreenFlag;
    public static boolean hasPointer;
    public static boolean extendedLayoutFlag;
    public static boolean openMainScreen;
    public static boolean hasCustomFont;
    public static boolean gpsModelFlag;
    /**
     * Decides, for seriesY models, whether applyModelFlags puts them into pendingCount (true) or
     * alertDialog2 (false).
     */
    public static boolean preferSeriesYLayout = true;
    public static boolean defaultEnabledFlag = true;
    public static boolean unusedFlag;
    public static boolean initedFlag;

    // --- Screen Metrics ---
    public static int canvasWidth;
    public static int canvasHeight;
    /**
     * Written by computeHeights from the raw canvas size, both at layout time and on every
     * setScreenSize call.
     */
    public static int mapAreaWidth;
    public static int mapAreaHeight;
    public static int physicalWidth;
    /**
     * Adjusted width written by computeWidths; computeFontSizes picks its size bands from it.
     */
    public static int layoutWidthAdj;
    /**
     * Adjusted height written by computeWidths, paired with layoutWidthAdj.
     */
    public static int dimensionsState;
    public static int marginA;
    public static int initialWidth;
    public static int barHeight;
    public static int textOffset;
    public static int initialHeight;
    public static int cacheCapacity;

    // Screen flags
    public static boolean alphaLevelsSupported;
    /**
     * True on s90 devices and, for fullscreen or pointer models other than 901, whenever the
     * canvas is wider than it is tall; updateFlags reads it for models 187 and 193.
     */
    public static boolean panX;
    public static boolean swapSoftkeys;

    // Color depth
    public static int colorCount;

    // Font sizes
    public static int fontSizeLarge;
    public static int cacheW;
    public static int cacheImage;
    /**
     * Whether FontTextRenderer reports one fixed character as drawn with its fallback glyph.
     */
    public static boolean fallbackCharFlag;

    // --- Media Capabilities ---
    public static int audioCapabilities;
    /**
     * Copied into audioEnabled by detectMediaSupport; both stay false when the media probe fails.
     */
    public static boolean audioAvailable;
    public static boolean audioEnabled;
    /**
     * Bit 1 means camera, bit 2 recorder, bit 4 video; detectMediaFeatures zeroes it for some
     * models.
     */
    public static int mediaFlags;
    public static boolean hasCamera;
    public static boolean hasRecorder;
    public static boolean hasVideo;
    public static boolean mediaCapabilitiesFlag;
    public static boolean fileMediaFlag;
    /**
     * True when the microedition.pim.version property exists.
     */
    public static boolean pendingOverrideFlag;
    public static boolean smscPresent;
    public static boolean smsSupported;

    // --- Location Capabilities ---
    public static boolean gpsAvailable;
    /**
     * The local Bluetooth address, read only when Bluetooth support was found.
     */
    public static String gpsDataLine;
    public static String gpsPortName;
    public static boolean hasGpsPort;
    /**
     * The socket port system property parsed with parseIntOrZero.
     */
    public static int gpsSocketPort;
    public static boolean locationApiFlag;
    /**
     * True when Bluetooth, a serial port or the location API is present; hasGpsPort and
     * gpsSocketPort do not count here.
     */
    public static boolean hasLocation;
    private static String[] commPorts;
    public static boolean hasCommPorts;
    // GPS quirks read by game.GPS: no native GPS API, no search prompt, scan mode 511 (slow Bluetooth
    // disconnect), Bluetooth blocked, serial reads without available(), abort a stalled read
    public static boolean nativeGps, skipSearchPrompt, bluetoothBlocked, readBypass, abortOnFail;
    public static int scanMode;

    // --- File System ---
    public static boolean fileConnSupportedFlag;
    /**
     * True when the FileConnection version property exists; set in init after the first flag pass.
     */
    public static boolean fileApiFlag;
    public static boolean fileRoutesEnabled;
    public static boolean storageFlag;
    public static boolean drawingCached;

    // --- Key Codes ---
    // Key code sentinels (-99999 = not found)
    public static final int NO_KEY = -99999;

    public static int leftSoftKey = -99999;
    public static int okKey = -99999;
    public static int rightSoftKey = -99999;
    public static int backKey = -99999;
    public static int clearKey = -99999;
    public static int softkeyOffset = -99999;
    public static int gpsOffset = -99999;
    public static int extraKeyCode = -99999;
    public static int softKeyRightFallback = -99999;
    public static int keyUnused1 = -99999;

    // Softkey layout state
    public static boolean showSoftkeys;
    public static boolean alternateSoftkeys;
    public static boolean forceSoftkeys;
    public static boolean softkeyOverrideFlag;
    public static boolean seqCapacity;
    public static boolean lastSkin;
    /**
     * Recomputed at the end of every updateFlags call.
     */
    public static boolean needsKeyFallback;

    // Further flags
    public static boolean memoryOk;
    public static boolean drawingFlag = false;
    public static boolean contentChanged;
    public static boolean listener;
    public static boolean extraFlagQ;
    public static boolean lastW;
    public static boolean lastH;

    // Set by the start path and the settings (read by CMidlet, SplashCanvas and GuiResources)
    public static boolean serverLinkEnabled;
    public static boolean forceServerLink;
    public static boolean doubleBuffered;
    public static boolean centeredLogo;
    public static boolean progressOnly;
    public static boolean highRes;
    public static boolean largeText;
    public static boolean softkeyPad;
    public static boolean wideLayout;
    // Screen resolution in dots per inch; 0 when unknown (GuiResources then uses its screen width).
    public static int refWidth;
    // Share and menu switches read by AddressScreen; mail goes out over HTTP, so it is on
    public static boolean emailEnabled = true;
    public static boolean inviteEnabled;
    public static boolean extraItems;
    public static boolean extraMenus;
    public static boolean fastDevice;
    // Read by ServerLink (system helper)
    public static boolean isLegacy;
    public static boolean showUpdatePrompt;
    public static boolean hasLights;
    // Read by the UI (GameCanvas, ListMenu, ShapePainter, TextField2) and AudioPlayer
    public static boolean keyRemapEnabled, bypassInputBlock, useClearSoftkey, slowAlpha, limitedImageSize, inclusiveRoundRectFill,
        altDevice, gsmCompat, gsmCompat2, noCacheDevice, noStreaming, noVolumeControl;
    // Read by the map (MapCanvas): vector maps with cable layers, map data streamed to the record
    // store, raster map types withheld
    public static boolean vectorMaps = true, storeChunks, restricted;
    // Feature switches the settings screen (OptionsScreen) shows its entries by
    public static boolean hasNavigation, hasPolicy, hasAlertTone, hasTrack, hasMapButtons, hideRecalc;
    // The owner entries (858/859): entering a report number is the only way to a stored report
    public static boolean ownerEnabled = true;
    public static int titleCopy;
    // Read by the navigation screen (MapViewer): layout and softkey bar quirks, refresh near turns
    public static boolean sideLayout, smallLandscapeIcons, hideSoftkeys, noSeparatorLine, fastRefreshNearTurns;
    public static int infoLineMode, topBarMode, topBarHeight;

    /**
     * Takes the first non-empty id from this order: imei (IMEI), the Bluetooth local
     * address, AppConfig (DEVICEID), imsi (IMSI), the id stored in DataStore, then a generated
     * one. readImei, readImsi and readDeviceIdProp must run first; gpsAvailable comes from
     * detectLocation, and until that has run the Bluetooth source is skipped.
     */
    public static void resolveDeviceId(){
        // Starts null, so the first test always falls through to imei.
        String deviceId = null;
        if (!TextUtil.isNotEmpty(deviceId)) {
            deviceId = imei;
        }
        if (!TextUtil.isNotEmpty(deviceId)) {
            if (gpsAvailable) {
                // Reached only when detectLocation found Bluetooth support; the two placeholder
                // addresses listed next are rejected so they never become an id.
                deviceId = BtGpsConnector.getLocalAddress();
                if (deviceId != null && (
                        deviceId.equals("000000000000") || deviceId.equals("123456789ABC"))) {
                    deviceId = null;
                }
            }
        }
        if (!TextUtil.isNotEmpty(deviceId)) {
            // AppConfig holds the DEVICEID property when readDeviceIdProp found one, otherwise the
            // empty default, which fails the test below.
            deviceId = AppConfig;
        }
        if (!TextUtil.isNotEmpty(deviceId)) {
            deviceId = imsi;
        }
        if (!TextUtil.isNotEmpty(deviceId)) {
            // Reuses an id stored by an earlier run; the same placeholder as above is rejected.
            deviceId = DataStore.readStringField(0, 15);
            if (deviceId != null && deviceId.equals("000000000000")) {
                deviceId = null;
            }
        }
        if (!TextUtil.isNotEmpty(deviceId)) {
            // Last resort: the current time via toHexString, a dash, then the sum of
            // platformString's character codes via toHexString; for example, a platform string
            // "ab" sums to 97 + 98 = 195.
            int hash = 0;
            for (int i = 0; i < platformString.length(); i++) {
                hash += platformString.charAt(i);
            }
            deviceId = TextUtil.toHexString(TextUtil.currentTimeInt(), 0) + "-" + TextUtil.toHexString(hash, 0);
        }
        // Whichever source won is written back, so later runs find it at the stored-id step unless
        // an earlier source, such as imei, is available.
        if (TextUtil.isNotEmpty(deviceId)) {
            DataStore.writeStringRecord(0, 15, deviceId);
            cacheCursor = deviceId;
        }
    }

    /**
     * Recomputes soft key visibility. Later steps override earlier ones, so their order decides
     * the result; for model 187, panX alone decides. Reads clearKey, so it must run after
     * applyKeyCodes.
     */
    public static void updateFlags(){
        // Model 193 swaps the soft keys in landscape mode
        if (modelCode == 193) {
            swapSoftkeys = panX;
            // Model 193 exchanges the -6/-7 codes for leftSoftKey and rightSoftKey when panX (landscape) is
            // set, then redraws the bar.
            if (swapSoftkeys) {
                leftSoftKey = -7;
                rightSoftKey = -6;
            } else {
                leftSoftKey = -6;
                rightSoftKey = -7;
            }
            // The null check lets this run before any screen exists, as it does during startup.
            if (Navigator.currentScreen != null) Navigator.currentScreen.requestRepaint(false);
        }

        // Base visibility: swapped, alternate or forced soft keys, or models 186 and 196; the
        // steps below may override it.
        showSoftkeys = swapSoftkeys || alternateSoftkeys || forceSoftkeys || modelCode == 186 || modelCode == 196;

        // A stored soft key swap forces the bar on only when softkeyOverrideFlag is also set.
        if (softkeyOverrideFlag && DataStore.softKeysSwapped) {
            showSoftkeys = true;
        }

        // Hiding the bar here also sets customFlag, which keeps needsKeyFallback false below.
        if (emailForm && modelCode != 355 && modelCode != 357 && modelCode != 354) {
            showSoftkeys = false;
            customFlag = true;
        }

        if (modelCode == 186) {
            // The major version is the number between the first '/' and the next '.' in
            // platformString; when readVersionMajor cannot find it, it returns 0, which also
            // counts as 610 or less.
            lastSkin = readVersionMajor() <= 610;
        }

        if (modelCode == 187) {
            showSoftkeys = panX;
        }

        // True only when there is no clear key and no other soft key or custom handling.
        needsKeyFallback = clearKey == NO_KEY && !showSoftkeys && !customFlag && !seqCapacity;
    }

    /**
     * Both steps read the raw canvas size and the model flags, so this must run after fixModelCode
     * has reapplied the flags.
     */
    private static void computeLayout(){
        computeWidths();
        computeHeights();
    }

    private static void detectMediaCapabilities(){
        // Only the presence of the property counts, not its value; applyModelFlags uses the result
        // to split messageForm devices, which is why detectAll calls this before fixModelCode.
        String mediaCaps = System.getProperty("supports.mediacapabilities");
        mediaCapabilitiesFlag = mediaCaps != null;
    }

    private static void detectMediaSupport(){
        boolean hasMediaMgr;
        try {
            // A null protocol asks for all content types, which probes whether the media API
            // exists; any Throwable, including a missing class, counts as no media.
            String[] types = Manager.getSupportedContentTypes(null);
            hasMediaMgr = types != null;
        } catch (Throwable e) {
            hasMediaMgr = false;
        }

        // Windows and PC platforms (idle) initialize audio even when the probe failed.
        if (hasMediaMgr || idle) {
            audioCapabilities = AudioPlayer.getInstance().initialize();
            audioAvailable = AudioPlayer.getInstance().isAvailable();
            audioEnabled = audioAvailable;
            // The media bits are read only when initialize reported some capability; for example,
            // flags 5 give camera and video but no recorder.
            if (audioCapabilities != 0) {
                mediaFlags = MediaSettings.getInstance().getMediaFlags();
                hasCamera = (mediaFlags & 1) != 0;
                hasRecorder = (mediaFlags & 2) != 0;
                hasVideo = (mediaFlags & 4) != 0;
            }
        }
    }

    private static void detectFontSupport(){
        fallbackCharFlag = FontTextRenderer.isFallbackChar('\u59ae');
    }

    private static void detectLocation(){
        // The listed model codes never probe Bluetooth and keep gpsAvailable false; for other
        // codes, any Throwable from the probe leaves it unchanged.
        switch (modelCode) {
            case 0: case 50: case 101: case 102:
            case 201: case 202: case 301: case 302:
            case 303: case 304: case 306: case 400:
            case 502: case 905:
                break;
            default:
                try { gpsAvailable = BtGpsConnector.isBluetoothSupported(); } catch (Throwable t) {}
                break;
        }

        if (gpsAvailable) {
            gpsDataLine = BtGpsConnector.getLocalAddress();
        }

        // readCommPorts sets hasCommPorts, which hasLocation uses below.
        readCommPorts();

        gpsPortName = System.getProperty("microedition.gpsport");
        hasGpsPort = gpsPortName != null;

        gpsSocketPort = TextUtil.parseIntOrZero(System.getProperty("nav4all.gpssocket"));

        locationApiFlag = System.getProperty("microedition.location.version") != null;

        gpsModelFlag = modelCode == 205 || modelCode == 510 || modelCode == 189 || modelCode == 194 || modelCode == 193 || modelCode == 196 || modelCode == 192;

        // Non-short-circuit ORs on booleans; the result is the same as with ||.
        hasLocation = gpsAvailable | hasCommPorts | locationApiFlag;
    }

    private static void readProfiles(){
        profiles = System.getProperty("microedition.profiles");
        configuration = System.getProperty("microedition.configuration");
        int pos;
        if (profiles != null) {
            int searchFrom = 0;
            // Scans every "MIDP" occurrence, so "MIDP-1.0 MIDP-2.0" reads 1 and then 2 and sets
            // the flag; moving searchFrom past each match keeps the loop from finding the same
            // spot again.
            while ((pos = profiles.indexOf("MIDP", searchFrom)) >= 0) {
                int prop = TextUtil.parseFirstNumber(profiles.substring(pos));
                // |= keeps a true result from an earlier entry when a later one is lower.
                midp2Supported |= prop >= 2;
                pos += 4;
                searchFrom = pos;
            }
        }
    }

    /**
     * Parses the platform string to determine the device model code.
     * Maps known model names to numeric codes for all supported manufacturers.
     */
    private static void parseModelCode() {
        // The code stays 0 when no test matches, which applyModelFlags treats as no brand.
        int code = 0;
        String ps = platformString;
        // A null platform string leaves modelCode unchanged; init always sets one first.
        if (ps == null) return;
        int idx;

        // Try emulator identification first
        idx = ps.indexOf("SunEmu");
        // An emulator match gives 300, which any match in the chain below replaces. The chain
        // stops at its first match, so longer substrings come before their prefixes (for example
        // "sonP910" before "sonP9"), and the bare vendor tests near the end (codes 100, 200, 300)
        // apply only when no model-specific substring matched.
        if (idx >= 0) code = 300;

        // Nokia models
        if (ps.indexOf("Nokia6600") >= 0) code = 151;
        else if (ps.indexOf("Nokia6630") >= 0) code = 156;
        else if (ps.indexOf("Nokia6670") >= 0) code = 153;
        else if (ps.indexOf("Nokia7610") >= 0) code = 157;
        else if (ps.indexOf("Nokia6260") >= 0) code = 158;
        else if (ps.indexOf("Nokia6290") >= 0) code = 191;
        else if (ps.indexOf("Nokia6110") >= 0) code = 192;
        else if (ps.indexOf("NokiaN90") >= 0) code = 160;
        else if (ps.indexOf("NokiaN91") >= 0) code = 183;
        else if (ps.indexOf("NokiaN95") >= 0 || ps.indexOf("NokiaN96") >= 0) code = 189;
        else if (ps.indexOf("NokiaN82") >= 0) code = 194;
        else if (ps.indexOf("NokiaN78") >= 0) code = 195;
        else if (ps.indexOf("NokiaE90") >= 0) code = 193;
        else if (ps.indexOf("NokiaN80") >= 0) code = 182;
        else if (ps.indexOf("NokiaN70") >= 0 || ps.indexOf("NokiaN72") >= 0) code = 159;
        else if (ps.indexOf("NokiaN73") >= 0) code = 188;
        else if (ps.indexOf("NokiaE61") >= 0 || ps.indexOf("NokiaE62") >= 0) code = 186;
        else if (ps.indexOf("NokiaE6") >= 0) code = 185;
        else if (ps.indexOf("NokiaE5") >= 0) code = 184;
        else if (ps.indexOf("NokiaE70") >= 0) code = 187;
        else if (ps.indexOf("NokiaE71") >= 0) code = 196;
        else if (ps.indexOf("Nokia5500") >= 0) code = 190;
        else if (ps.indexOf("Nokia6680") >= 0) code = 154;
        else if (ps.indexOf("Nokia6681") >= 0) code = 155;
        else if (ps.indexOf("Nokia7650") >= 0) code = 101;
        else if (ps.indexOf("Nokia3650") >= 0) code = 102;
        else if (ps.indexOf("Nokia9500") >= 0) code = 172;
        else if (ps.indexOf("Nokia9300") >= 0) code = 170;
        else if (ps.indexOf("Nokia6280") >= 0) code = 123;
        else if (ps.indexOf("Nokia6111") >= 0) code = 124;
        else if (ps.indexOf("Nokia6131") >= 0) code = 125;
        else if (ps.indexOf("Nokia6233") >= 0) code = 126;
        else if (ps.indexOf("Nokia7370") >= 0) code = 127;
        else if (ps.indexOf("Nokia3250") >= 0) code = 181;
        else if (ps.indexOf("Nokia3230") >= 0 || ps.indexOf("Nokia7710") >= 0) code = 150;
        else if (ps.indexOf("Nokia57") >= 0 || ps.indexOf("NokiaN9") >= 0 || ps.indexOf("NokiaN8") >= 0 || ps.indexOf("NokiaN7") >= 0 || ps.indexOf("NokiaE9") >= 0) code = 180;
        else if (ps.indexOf("Nokia23") >= 0 || ps.indexOf("Nokia26") >= 0 || ps.indexOf("Nokia27") >= 0 || ps.indexOf("Nokia28") >= 0
                || ps.indexOf("Nokia32") >= 0 || ps.indexOf("Nokia31") >= 0 || ps.indexOf("Nokia33") >= 0 || ps.indexOf("Nokia34") >= 0
                || ps.indexOf("Nokia35") >= 0 || ps.indexOf("Nokia51") >= 0 || ps.indexOf("Nokia52") >= 0 || ps.indexOf("Nokia53") >= 0
                || ps.indexOf("Nokia60") >= 0 || ps.indexOf("Nokia61") >= 0 || ps.indexOf("Nokia62") >= 0 || ps.indexOf("Nokia63") >= 0
                || ps.indexOf("Nokia65") >= 0 || ps.indexOf("Nokia70") >= 0 || ps.indexOf("Nokia72") >= 0 || ps.indexOf("Nokia73") >= 0
                || ps.indexOf("Nokia7600") >= 0 || ps.indexOf("Nokia86") >= 0) code = 120;

        // Siemens
        else if (ps.indexOf("CX65") >= 0) code = 201;
        else if (ps.indexOf("M65") >= 0) code = 202;
        else if (ps.indexOf("S65") >= 0) code = 203;
        else if (ps.indexOf("CX75") >= 0) code = 204;
        else if (ps.indexOf("SXG75") >= 0) code = 205;

        // Sony Ericsson
        else if (ps.indexOf("sonK700") >= 0) code = 301;
        else if (ps.indexOf("sonT630") >= 0) code = 302;
        else if (ps.indexOf("sonT610") >= 0) code = 303;
        else if (ps.indexOf("sonS700") >= 0) code = 304;
        else if (ps.indexOf("sonZ800") >= 0) code = 306;
        else if (ps.indexOf("sonW880") >= 0) code = 307;
        else if (ps.indexOf("sonK810") >= 0) code = 308;
        else if (ps.indexOf("sonC702") >= 0) code = 309;
        else if (ps.indexOf("sonM600") >= 0) code = 355;
        else if (ps.indexOf("sonW950") >= 0) code = 356;
        else if (ps.indexOf("sonP1i") >= 0) code = 357;
        else if (ps.indexOf("sonP910") >= 0) code = 353;
        else if (ps.indexOf("sonP990") >= 0) code = 354;
        else if (ps.indexOf("sonP900") >= 0) code = 351;
        else if (ps.indexOf("sonP9") >= 0) code = 350;

        // Samsung
        else if (ps.indexOf("SEC-SGHD720") >= 0) code = 401;
        else if (ps.indexOf("SEC-SGHD") >= 0) code = 400;

        // Other platforms
        else if (ps.indexOf("Palm OS") >= 0) code = 905;
        else if (ps.indexOf("BlackBerry") >= 0) code = 906;
        else if (ps.indexOf("SymbianJ2ME") >= 0) code = 600;
        else if (ps.indexOf("Symbian") >= 0) code = 51;
        else if (ps.indexOf("Windows CE") >= 0) code = 904;
        else if (ps.indexOf("Windows XP") >= 0) code = 903;
        else if (ps.indexOf("intent JTE") >= 0) code = 902;
        else if (ps.indexOf("AimsMIDP") >= 0) code = 901;
        else if (ps.startsWith("j2me")) code = 50;
        else if (ps.indexOf("Nokia") >= 0) code = 100;
        else if (ps.indexOf("SIE-") >= 0) code = 200;
        else if (ps.indexOf("SonyEricsson") >= 0) code = 300;

        // Codes are grouped in hundreds because applyModelFlags takes modelCode / 100 as the
        // brand; for example, 186 is brand 1 and 355 is brand 3.
        modelCode = code;
    }

    /**
     * Sets boolean flags for the detected model based on manufacturer and platform.
     */
    private static void applyModelFlags() {
        // Manufacturer flags
        int brand = modelCode / 100;
        // For example, 193 / 100 = 1 sets seriesRFlag, while 906 / 100 = 9 sets none of these
        // flags.
        switch (brand) {
            case 1: seriesRFlag = true; break;
            case 2: siemensFlag = true; break;
            case 3: messageForm = true; break;
            case 4: seriesUFlag = true; break;
            case 5: sonyFlag = true; break;
            case 6: motoFlag = true; break;
            case 0: default: break;
        }

        // Platform form factor flags
        emailForm = (modelCode >= 350 && modelCode < 359) || modelCode == 511;
        // Code 901 is split by its platform string, ignoring case: "smartphone" or "pocketpc"
        // picks that flag, and anything else gives pcFlag.
        if (modelCode == 901) {
            String lower = platformString.toLowerCase();
            smartphoneSubFlag = lower.indexOf("smartphone") >= 0;
            pocketPcFlag = lower.indexOf("pocketpc") >= 0;
            pcFlag = !smartphoneSubFlag && !pocketPcFlag;
        } else {
            // For other codes, 903 means PC and 902 means pocket PC.
            pcFlag = modelCode == 903;
            pocketPcFlag = modelCode == 902;
        }
        windowsFlag = smartphoneSubFlag || pocketPcFlag;
        blackBerryFlag = modelCode == 906;

        // messageForm devices outside emailForm are split by mediaCapabilitiesFlag, which is set
        // only in detectAll, so this split settles on the second run from fixModelCode.
        symbianS60Flag = messageForm && !emailForm && !mediaCapabilitiesFlag;
        symbianS60UiqFlag = messageForm && !emailForm && mediaCapabilitiesFlag;
        s40Flag = modelCode >= 120 && modelCode < 150;
        s90Flag = modelCode >= 170 && modelCode < 180;
        seriesXFlag = (modelCode >= 150 && modelCode < 170) || modelCode == 401;
        seriesYFlag = modelCode >= 180 && modelCode < 199;
        // For example, 355 is emailForm and lies outside 314 to 319, so s80Flag holds.
        sixteenBitFlag = modelCode >= 314 && modelCode <= 319;
        s80Flag = emailForm && !sixteenBitFlag;
        smartphoneFlag = seriesXFlag || seriesYFlag;
        // smartphones are the fast devices, which upload in parts
        fastDevice = smartphoneFlag;

        // Platform enum (left unchanged when no platform matches)
        int pe = platformEnum;
        // The first true flag in this chain wins, so each device gets a single value even when
        // several flags hold.
        if      (s40Flag)           pe = 1;
        else if (s90Flag)           pe = 6;
        else if (s80Flag)           pe = 4;
        else if (sixteenBitFlag)    pe = 5;
        else if (seriesXFlag)       pe = 2;
        else if (seriesYFlag)       pe = 3;
        else if (smartphoneSubFlag) pe = 7;
        else if (pocketPcFlag)      pe = 8;
        else if (pcFlag)            pe = 9;
        else if (blackBerryFlag)    pe = 10;
        else if (symbianS60Flag)    pe = 11;
        else if (symbianS60UiqFlag) pe = 12;
        else if (sonyFlag)          pe = 13;
        else if (motoFlag)          pe = 14;
        platformEnum = pe;

        // Misc model-specific flags
        nokiaLegacyFlag = modelCode == 160 || modelCode == 159 || seriesYFlag;
        // For example, 156 qualifies, while 151 and 160 do not (160 is in the legacy group).
        swapDimensions = modelCode >= 150 && modelCode < 180 && modelCode != 151 && !nokiaLegacyFlag;
        rotatedFlag = s40Flag;
        exactSizeFlag2 = modelCode == 160 || modelCode == 189;
        exactSizeFlag_other = modelCode == 159;
        alertDialog2 = modelCode == 160 || modelCode == 159 || (!preferSeriesYLayout && seriesYFlag);
        modelExactFlag = modelCode == 160;
        // Codes 150 to 179 and 401 always count; series Y codes count only while
        // preferSeriesYLayout is on, and alertDialog2 takes them when it is off.
        pendingCount = (modelCode >= 150 && modelCode < 180) || modelCode == 401 || (preferSeriesYLayout && seriesYFlag);
        modelGroupFlag = modelCode == 156 || modelCode == 153 || modelCode == 154 || modelCode == 155 || modelCode == 157;
        // appTestFlag comes from readAppInfo, which is why init calls that first.
        compactFlag = pendingCount || swapDimensions || modelGroupFlag || (appTestFlag && (seriesXFlag || seriesYFlag));
        // Windows and PC platforms; detectMediaSupport also initializes audio for these.
        idle = windowsFlag || pcFlag;
        largeScreenFlag = swapDimensions || idle;
        flagsMainPanel = idle || modelGroupFlag;
        compactFontFlag = (emailForm && modelCode != 352) || (modelCode == 901 && alternateSoftkeys && !fileConnSupportedFlag);
        swapSoftkeys = s90Flag;
        panX = s90Flag;
        unusedFlag = false;
        modelTwoFlag = modelCode == 126;
        initedFlag = true;
        fullscreenFlag = modelCode == 187 || modelCode == 189 || modelCode == 194 || modelCode == 195 || modelCode == 309 || modelCode == 901;
        hasPointer = modelCode == 193;
        extendedLayoutFlag = fullscreenFlag || hasPointer;
        // CMidlet.display must be set before the first call, since it is dereferenced here.
        alphaLevelsSupported = CMidlet.display.numAlphaLevels() > 2;
        colorCount = CMidlet.display.numColors();
        openMainScreen = sonyFlag || emailForm;
        hasCustomFont = seriesXFlag || s80Flag;
        // fileApiFlag is read in init after the first run of this method, so these two values are
        // final only after fixModelCode runs it again.
        fileRoutesEnabled = fileConnSupportedFlag && fileApiFlag;
        drawingCached = fileConnSupportedFlag && storageFlag;

        // computeFontSizes reads layoutWidthAdj from the last computeWidths run; on the first call
        // from init that is still 0, so the smallest size band applies until the layout has been
        // computed.
        computeFontSizes();
        applyKeyCodes();
        // Must follow applyKeyCodes: it reads clearKey and overrides leftSoftKey and rightSoftKey for
        // model 193.
        updateFlags();
    }

    private static void detectModel(){
        parseModelCode();
        applyModelFlags();
    }

    /**
     * Refines generic model codes using the screen size, then reapplies the model flags.
     */
    private static void fixModelCode() {
        // Generic Symbian is split by initialHeight: 320 -> 511, anything else -> 352. initialHeight
        // must be set before detectAll.
        if (modelCode == 51) {
            if (initialHeight == 320){
                modelCode = 511;
            }
            else {
                modelCode = 352;
            }
        }

        // Generic "j2me" platforms are refined by size and properties, and later tests overwrite
        // earlier ones; for example, a 640-wide screen with height 320 first gets 400 or 506 from
        // the height test and then 171 from the width test.
        if (modelCode == 50) {
            int w = initialHeight;
            if (w == 204 || w == 205 || w == 149) {
                // Heights 204, 205 and 149 give 502 without the file API; with it they give 501,
                // or 503 or 505 when the platform string carries the matching model tag.
                if (!fileApiFlag) { modelCode = 502; }
                else {
                    modelCode = 501;
                    if (platformString.indexOf("MotoV3") >= 0) modelCode = 503;
                    if (platformString.indexOf("MotoZ3") >= 0) modelCode = 505;
                }
            }
            if (initialHeight == 240 && initialWidth == 320) modelCode = 510;
            if (initialHeight == 320) {
                // Only a commports value of exactly "USB1" gives 506.
                String cp = System.getProperty("microedition.commports");
                if (cp != null && cp.equals("USB1")) { modelCode = 506; }
                else { modelCode = 400; }
            }
            if (initialWidth >= 640) modelCode = 171;
        }

        // Reruns every derived flag, font size and key code for the refined code.
        applyModelFlags();
    }

    private static void readIdentity(){
        // Only imei, imsi and AppConfig feed resolveDeviceId; readOsId just fills osId.
        readImei();
        readImsi();
        readDeviceIdProp();
        readOsId();
        resolveDeviceId();
    }

    public static void detectSmsSupport() {
        try {
            // Only the presence of the SMSC property counts; a SecurityException or any other
            // Throwable leaves both flags as they were.
            String smsc = System.getProperty("wireless.messaging.sms.smsc");
            smscPresent = smsc != null;
            smsSupported = smscPresent;
        } catch (Throwable t) {
        }
    }

    private static void readDeviceIdProp(){
        String dev = System.getProperty("DEVICEID");
        if (dev != null) {
            AppConfig = dev;
        }
    }

    private static void readImei(){
        // Tries vendor-specific and then generic property names in turn and keeps the first one
        // that is not null.
        String cc = System.getProperty("com.sonyericsson.imei");
        if (cc == null) cc = System.getProperty("com.sonyericsson.IMEI");
        if (cc == null) cc = System.getProperty("com.siemens.IMEI");
        if (cc == null) cc = System.getProperty("phone.imei");
        if (cc == null) cc = System.getProperty("IMEI");
        if (cc == null) cc = System.getProperty("imei");
        if (cc != null) {
            // For example, "IMEI 35.123 45" becomes "35-123-45": the prefix is cut, the ends
            // trimmed, and dots and spaces turned into dashes.
            if (cc.startsWith("IMEI")) cc = cc.substring(4);
            imei = cc.trim().replace('.', '-').replace(' ', '-');
        }
    }

    private static void readImsi(){
        String im = System.getProperty("IMSI");
        if (im != null) imsi = im;
    }

    private static void readOsId(){
        String os = System.getProperty("OSID");
        if (os != null) osId = os;
    }

    private static void readAppInfo(){
        appVersionFull = CMidlet.instance.getAppProperty("MIDlet-Version");
        appName = CMidlet.instance.getAppProperty("MIDlet-Name");
        // Drops a trailing ".0" only when there are exactly two dots, so "2.3.0" becomes "2.3"
        // while "2.0" and "2.3.1" stay as they are.
        appVersion = TextUtil.countChar(appVersionFull, '.') == 2 && appVersionFull.endsWith(".0") ? appVersionFull.substring(0, appVersionFull.length() - 2) : appVersionFull;
        String at = CMidlet.instance.getAppProperty("AppType");
        appTestFlag = at != null && at.equals("1");
        String atv = CMidlet.instance.getAppProperty("AppTestVersion");
        // The literal text "null" counts as absent; for example, version "2.3.0" with test version
        // "b1" gives full "2.3.0b1" and short "2.3b1".
        if (atv != null && !atv.equals("null")) {
            appVersionFull += atv;
            appVersion += atv;
        }
        // Test builds get "CN" after any test version, for example "2.3b1CN".
        if (appTestFlag) {
            appVersionFull += "CN";
            appVersion += "CN";
        }
        installSource = CMidlet.instance.getAppProperty("AppInstallSrc");
        if (installSource == null) installSource = "nosource";
    }

    public static String[] readCommPorts(){
        String cp = System.getProperty("microedition.commports");
        // hasCommPorts is false when splitFields gives null or an empty array; the array is also
        // returned to the caller.
        commPorts = CsvReader.splitFields(cp);
        hasCommPorts = commPorts != null && commPorts.length > 0;
        return commPorts;
    }

    public static String platformName() {
        // Labels for platformEnum; any value without a case, such as 0, gives null.
        switch (platformEnum) {
            case 1: return "Symbian S40";
            case 2: return "Symbian S60 2nd";
            case 3: return "Symbian S60 3rd";
            case 4: return "Symbian S60 UIQ2";
            case 5: return "Symbian S60 UIQ3";
            case 6: return "Symbian S80";
            case 7: return "WindowsMobile-SP";
            case 8: return "WindowsMobile-PPC";
            case 9: return "WindowsPC";
            case 11: return "SE JP-6";
            case 12: return "SE JP-7";
            case 13: return "Motorola";
            case 14: return "MotoSymbian";
            default: return null;
        }
    }

    private static int readVersionMajor(){
        // Reads the number between the first '/' and the next '.', so "X/612.1" gives 612; a
        // missing slash or dot gives 0.
        int start = platformString.indexOf('/');
        if (start < 0) return 0;
        start++;
        int end = platformString.indexOf('.', start);
        if (end < 0) return 0;
        return TextUtil.parseIntOrZero(platformString.substring(start, end));
    }

    public static void init() {
        // Must run first, because applyModelFlags reads appTestFlag.
        readAppInfo();
        platformString = System.getProperty("microedition.platform");
        locale = System.getProperty("microedition.locale");
        // With the fallback "j2me", parseModelCode reaches code 50 through its startsWith test,
        // unless device.model appends text that matches an earlier test.
        if (platformString == null) { platformString = "j2me"; }
        String devModel = System.getProperty("device.model");
        if (devModel != null) {
            String osVer = System.getProperty("device.software.version");
            // For example, platform "j2me", model "X1" and version "R1" give "j2me/MotoX1/R1"; a
            // missing version property is appended as the text "null".
            platformString = platformString + "/Moto" + devModel + "/" + osVer;
        }
        // The first flag pass runs before fileApiFlag is read below; fixModelCode in detectAll
        // repeats it with the final values.
        detectModel();
        readProfiles();
        detectFontSupport();
        pendingOverrideFlag = System.getProperty("microedition.pim.version") != null;
        fileApiFlag = System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    public static void detectAll() {
        // mediaCapabilitiesFlag must be set before fixModelCode reruns applyModelFlags, and the
        // layout needs the refined flags, so this order is fixed.
        detectMediaCapabilities();
        fixModelCode();
        computeLayout();
        detectLocation();
    }

    /**
     * Runs when the splash canvas has written the screen size and the stores are open: the model,
     * layout and location sources first, then media, identity and SMS.
     */
    public static void loadSettings() {
        detectAll();
        detectMediaFeatures();
        detectSmsSupport();
    }

    /**
     * Detects media capabilities and reads the device identity.
     */
    public static void detectMediaFeatures() {
        detectMediaSupport();
        // s90 devices and the listed models lose all media capabilities whatever the probe found;
        // the next group loses only recorder and video.
        if (s90Flag || modelCode == 154 || modelCode == 125 || modelCode == 158) {
            mediaFlags = 0;
            hasCamera = false;
            hasRecorder = false;
            hasVideo = false;
        }
        if (modelCode == 182 || modelCode == 160 || modelCode == 183 || modelCode == 187) {
            hasRecorder = false;
            hasVideo = false;
        }
        // Models 124 and 127 count as having file media even without detected capabilities, but
        // only when the file API exists.
        fileMediaFlag = fileApiFlag && (hasCamera || hasRecorder || audioEnabled || modelCode == 124 || modelCode == 127);
        // Identity comes last, after detectLocation has set gpsAvailable, so the Bluetooth address
        // can serve as a device id source.
        readIdentity();
    }

    /**
     * Computes the adjusted layout size from the canvas dimensions.
     * Handles 176x144, 352x288, wide-screen, PC, and model-specific cases.
     */
    private static void computeWidths() {
        // Works from the raw canvas size (canvasWidth x canvasHeight) and writes
        // layoutWidthAdj x dimensionsState.
        int w = canvasWidth;
        int h = canvasHeight;

        // QCIF screen adjustments: 176x144 -> 176x208, 352x288 -> 352x416
        if (w == 176 && h == 144) h = 208;
        // These two QCIF sizes are stretched to the taller portrait height at the same width.
        if (w == 352 && h == 288) h = 416;

        // Landscape-to-portrait swap for full-screen models (non-176 widths)
        if (fullscreenFlag && h > w && w != 176) {
            int tmp = w;
            w = h;
            h = tmp;
        }

        // PC / Windows: cap at 240x320
        if ((windowsFlag || pcFlag) && w >= 240 && h > 240) {
            w = 240;
            h = 320;
        }

        // 208x173 / 208x253: model-specific height
        if (w == 208 && (h == 173 || h == 253)) {
            // For example, 208x173 becomes 208x253 on model 352 and 208x320 on 353, 354 or 511;
            // other models keep their height.
            switch (modelCode) {
                case 352: h = 253; break;
                case 353: case 354: case 511: h = 320; break;
                default: break;
            }
        }

        // 176x204 / 176x205 -> 176x220
        if (w == 176 && (h == 204 || h == 205)) h = 220;
        // 128x149 -> 128x160
        if (w == 128 && h == 149) h = 160;
        // Nokia E90: forced to 800x352
        if (modelCode == 193) {
            w = 800;
            h = 352;
        }

        // Only computeFontSizes in this class reads these values; setScreenSize does not recompute
        // them.
        layoutWidthAdj = w;
        dimensionsState = h;
    }

    /**
     * Computes the content area dimensions.
     */
    private static void computeHeights() {
        // Derives mapAreaWidth x mapAreaHeight from the raw canvas size.
        int fullW = canvasWidth;
        int fullH = canvasHeight;

        // Square area for full-screen/pointer devices without extended layout
        if ((fullscreenFlag || hasPointer) && !extendedLayoutFlag) {
            if (fullW < fullH) {
                fullW = fullH;
            } else {
                fullH = fullW;
            }
        }

        mapAreaWidth = fullW;
        mapAreaHeight = fullH;
    }

    public static void setScreenSize(int w, int h) {
        // Returns early when nothing has changed; a nonzero textOffset forces a recompute even at
        // the same size and is then reset to 0.
        if (w == canvasWidth && h == canvasHeight && 0 == textOffset) return;
        
        canvasWidth = w;
        canvasHeight = h;
        textOffset = 0;

        // Only the map area is recomputed here; layoutWidthAdj and dimensionsState keep their
        // values from the last computeWidths run.
        computeHeights();

        if (fullscreenFlag || hasPointer) {
            // Landscape means width greater than height, and model 901 never pans; updateFlags
            // then redoes the soft key bar, for example by swapping the key codes on model 193.
            panX = (modelCode != 901) && (w > h);
            updateFlags();
        }
    }

    private static void applyKeyCodes() {
        // The first matching branch wins; model 205 is kept out of this branch and falls through
        // to the default one.
        if (siemensFlag && modelCode != 205) {

            // backKey shares okKey's code on these devices, as in most branches below.
            leftSoftKey = -1; okKey = -26; rightSoftKey = -4; backKey = okKey;
            clearKey = modelCode == 204 ? -17 : -9;
            softkeyOffset = -11;

        } else if (modelCode == 351) {

            leftSoftKey = -7; okKey = -5; rightSoftKey = -6; backKey = okKey;

        } else if (emailForm) {

            // emailForm devices get no soft key codes, except model 511, which gets -10 and -11.
            leftSoftKey = -99999; okKey = -5; rightSoftKey = -99999;
            gpsOffset = -11; clearKey = -8; backKey = okKey; softkeyOffset = -7;

            if (modelCode == 511) {
                leftSoftKey = -10; rightSoftKey = -11;
            }

        } else if (motoFlag) {

            leftSoftKey = -10; rightSoftKey = -11; clearKey = -8; softkeyOffset = -7;

        } else if (modelCode == 902) {

            leftSoftKey = -12345678; okKey = -99999;
            // Model 902 has no ok key and uses 13 as its back key.
            rightSoftKey = -12345679; backKey = 13;

        } else if (sonyFlag) {

            leftSoftKey = -21; okKey = -20; rightSoftKey = -22; backKey = okKey;
            softkeyOffset = -10;

            // Taller screens get a clear key; shorter ones have none.
            if (initialHeight >= 205) {
                clearKey = -8;
                gpsOffset = -103;
            } else {
                clearKey = NO_KEY;
                gpsOffset = -23;
            }

        } else {

            leftSoftKey = -6; okKey = -5; rightSoftKey = -7; backKey = okKey;
            clearKey = -8;
            softkeyOffset = -10;
            // messageForm devices also get gpsOffset -11; model 901 overrides clear and gpsOffset
            // just below.
            if (messageForm) gpsOffset = -11;

            if (modelCode == 901) {
                clearKey = -113;
                gpsOffset = -111;
            }

            extraKeyCode = -50;

            // S40 has no clear key, which can make updateFlags set needsKeyFallback.
            if (s40Flag) clearKey = NO_KEY;
            // s90 devices use clear code 8 and back -5; model 171 puts the right soft key on -6,
            // while the others use -14 and keep -6 in softKeyRightFallback.
            if (s90Flag) {
                clearKey = 8; backKey = -5;
                if (modelCode == 171) {
                    rightSoftKey = -6; leftSoftKey = -15; okKey = -14; gpsOffset = -14;
                } else {
                    rightSoftKey = -14; leftSoftKey = -15; okKey = -7; gpsOffset = -7;
                    softKeyRightFallback = -6;
                }
            }
        }
    }

    private static void computeFontSizes(){
        // Reset first, so a rerun from fixModelCode never keeps sizes from the earlier pass;
        // branches that set nothing leave all three at 0.
        fontSizeLarge = 0;
        cacheW = 0;
        cacheImage = 0;

        // For example, layoutWidthAdj 240 on a brand 1 device gives 24 in fontSizeLarge and
        // cacheImage, with cacheW 0; s90 devices instead get 32 in fontSizeLarge and cacheW, with
        // cacheImage 0.
        if (seriesRFlag || modelCode == 401) {
            cacheImage = 0;
            if (s90Flag) {
                fontSizeLarge = 32;
                cacheW = 32;
            } else {
                if (layoutWidthAdj <= 128) {
                    fontSizeLarge = 16;
                    cacheImage = 16;
                } else if (layoutWidthAdj <= 176) {
                    fontSizeLarge = 20;
                    cacheImage = 20;
                } else if (layoutWidthAdj >= 352) {
                    fontSizeLarge = 32;
                    cacheImage = 32;
                } else {
                    fontSizeLarge = 24;
                    cacheImage = 24;
                }
                return;
            }
        } else if (emailForm) {
            if (platformEnum == 5) {
                cacheImage = 0;
                fontSizeLarge = 19;
                cacheW = 34;
            } else {
                // Without compactFontFlag the sizes stay 0.
                if (!compactFontFlag) return;
                fontSizeLarge = 11;
                cacheW = 11;
            }
        } else if (messageForm) {
            // For example, layoutWidthAdj 128 gives 16, 200 gives 20 and 240 gives 26, the same
            // value in fontSizeLarge and cacheW.
            if (layoutWidthAdj <= 128) {
                fontSizeLarge = 16;
                cacheW = 16;
            } else if (modelCode == 355 || modelCode == 357) {
                fontSizeLarge = 32;
                cacheW = 32;
            } else if (layoutWidthAdj >= 240) {
                fontSizeLarge = 26;
                cacheW = 26;
            } else {
                fontSizeLarge = 20;
                cacheW = 20;
            }
        }
    }
}
