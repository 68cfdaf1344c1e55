/*
 * Talks to two local helper services over sockets. The main stream is line-based, with "key?"
 * queries and "key=value" settings for version, device ids, bluetooth and brightness, and
 * lightStream is a binary channel that converts a position for a given time. One instance created
 * by init holds all state, the static methods delegate to it, and a shared lock serializes use of
 * the streams. No connection is tried until exitRequested is set; after a failure lightStream
 * waits 10 s and the main stream 60 s before retrying.
 */
package game;

import com.nokia.mid.ui.DeviceControl;
import game.IO.Connection;
import game.UI.CommandListener2;
import game.UI.ProgressUi;
import game.UI.TextField2;
import game.UI.WidgetScreen;
import math.CelestialPosition;

public final class ServerLink implements CommandListener2 {
	private boolean bluetoothChecked;
	private boolean bluetoothOff;
	public static int connectionState;
	public static boolean exitRequested;
	private static ServerLink instance;
	private static WidgetScreen log;
	private int brightness = 100;
	private int lastBrightnessTime;
	private int lastIoTime;
	private int lastLightFail;
	private int lastMainFail;
	private Object lock = new Object();
	private Connection lightStream;
	private Connection mainStream;
	private boolean btRequested;
	public static String serverVersion;
	private int state; // 0=no dialog, 1=first run dlg, 2=update dlg, 3=download dlg, 4=exit confirm

	public static boolean queryPosition(CelestialPosition bs, long ts) {
		if (instance == null) return false;
		return instance.fetchPosition(bs, ts);
	}

	/**
	 * Logs a fixed coordinate before and after queryPosition; log must exist, which startLogger
	 * ensures.
	 */
	public static void runRouteTest() {
		CelestialPosition coord = new CelestialPosition();
		DateTime dt = new DateTime();
		log.addMessage("Start");

		coord.set(12147587, 3123806);
		dt.year = 2006;
		dt.month = 6;
		dt.day = 25;
		dt.hour = 15;
		dt.minute = 6;
		dt.second = 0;

		log.addMessage("[0]: " + coord.getLon() + "," + coord.getLat());
		boolean result = queryPosition(coord, dt.getEpochMillis());
		log.addMessage("  result: " + result);
		log.addMessage("  coord:  " + coord.getLon() + "," + coord.getLat());
	}

	public static void openDownloadPage() {
		TextUtil.sleep(2000);
		String file = DeviceInfo.windowsFlag ? "SysHelperWM_ME_204.cab"
				: (DeviceInfo.seriesYFlag ? "SysHelper_3rd_206.sisx" : "SysHelper_2nd_205.sis");
		Connection.openUrl("http://www.vendor.example/mobile/" + file, 0);
	}

	/**
	 * Startup goes on at once unless isLegacy or windowsFlag is set, the helper still fails to
	 * connect, and the model code is not 901. isRetryNeeded, which opens a connection, runs only
	 * when the platform test passes.
	 */
	public static void start2() {
		if (!DeviceInfo.isLegacy && !DeviceInfo.windowsFlag
				|| !instance.isRetryNeeded() || DeviceInfo.modelCode == 901) {
			exitRequested = true;
			CMidlet.runStep();
		} else {
			instance.showFirstRunDialog();
		}
	}

	public static String describeVersion() {
		return "(" + serverVersion + ") (" + getBuildVariant() + ")";
	}

	/**
	 * Switches bluetooth back off only when a request turned it on, it was off at first connect,
	 * and the main stream is open.
	 */
	private void restoreBluetooth() {
		if (btRequested && bluetoothOff && mainStream != null) {
			setBluetooth(false);
		}
	}

	private boolean connectLight() {
		if (lightStream == null) {
			try {
				lightStream = Connection.open("socket://127.0.0.1:8104");
			} catch (Throwable t) {
				closeLightStream();
				return false;
			}
		}
		return true;
	}

	/**
	 * On a fresh open, the helper's version must equal getBuildVariant, or the stream closes and
	 * connectionState becomes -2. Then missing device ids are filled when windowsFlag is set,
	 * bluetooth is recorded once and settings are pushed. connectionState ends 1 on success, -1 on
	 * I/O failure and 0 on a SecurityException.
	 */
	private boolean connectMain() {
		synchronized (lock) {
			try {
				if (mainStream == null) {
					mainStream = Connection.open("socket://127.0.0.1:8100");
					serverVersion = queryValue("version");
					if (serverVersion == null) serverVersion = "";
					String expected = getBuildVariant();
					if (!serverVersion.equals(expected)) {
						closeMainStream();
						connectionState = -2;
						return false;
					}
					if (DeviceInfo.windowsFlag) {
						if (DeviceInfo.imei.length() == 0) {
							DeviceInfo.imei = queryValue("imei");
							DeviceInfo.resolveDeviceId();
						}
						if (DeviceInfo.imsi.length() == 0) {
							DeviceInfo.imsi = queryValue("imsi");
						}
					}
					if (!bluetoothChecked) {
						bluetoothOff = readBluetooth() == 0;
						bluetoothChecked = true;
					}
					pushSettings();
				}
				// queryValue and writeSetting close the stream when an exchange fails, so it can
				// be null here even right after opening.
				if (mainStream == null) {
					connectionState = -1;
					return false;
				}
				connectionState = 1;
				return true;
			} catch (Throwable t) {
				closeMainStream();
				connectionState = t instanceof SecurityException ? 0 : -1;
				return false;
			}
		}
	}

	private int readBluetooth() {
		return TextUtil.parseInt(queryValue("bluetooth"), -1);
	}

	private int fetchBluetooth() {
		if (!canRetryMain()) return -1;
		synchronized (lock) {
			if (!connectMain()) return -1;
			return readBluetooth();
		}
	}

	/**
	 * Sends "key?" and waits up to 2000 ms: key "version" with reply "version=205" yields "205". A
	 * failed write or read closes the stream, while a reply for another key returns null and keeps
	 * it open. Clearing lastIoTime lets the next command go without waiting.
	 */
	private String queryValue(String key) {
		throttleIo();
		if (!mainStream.writeLine(key + "?\n")) {
			closeMainStream();
			return null;
		}
		String resp = mainStream.readLine(2000);
		if (resp == null) {
			closeMainStream();
			return null;
		}
		lastIoTime = 0;
		if (!resp.startsWith(key + "=")) return null;
		return resp.substring(key.length() + 1);
	}

	/**
	 * Keeps at least 100 ms between commands: with the last command at 5000 and now 5040, it
	 * sleeps 60 ms.
	 */
	private void throttleIo() {
		if (lastIoTime != 0) {
			int wait = lastIoTime + 100 - TextUtil.currentTimeInt();
			if (wait > 0) TextUtil.sleep(wait);
		}
		lastIoTime = TextUtil.currentTimeInt();
	}

	private boolean writeSetting(String key, String value) {
		throttleIo();
		if (!mainStream.writeLine(key + "=" + value + "\n")) {
			closeMainStream();
			return false;
		}
		lastIoTime = TextUtil.currentTimeInt();
		return true;
	}

	/**
	 * Needs exitRequested. After closeLightStream stamps a failure, 10000 ms must pass before a
	 * retry, and the stamp is then cleared; canRetryMain applies the same rule with 60000 ms.
	 */
	private boolean canRetryLight() {
		if (!exitRequested) return false;
		if (lastLightFail != 0 && TextUtil.currentTimeInt() - lastLightFail < 10000) return false;
		lastLightFail = 0;
		return true;
	}

	private boolean canRetryMain() {
		if (!exitRequested) return false;
		if (lastMainFail != 0 && TextUtil.currentTimeInt() - lastMainFail < 60000) return false;
		lastMainFail = 0;
		return true;
	}

	/**
	 * Command 4 moves the update dialog on to the download dialog, and the download dialog to the
	 * exit dialog while the helper still fails; otherwise it ends startup like 21 and 23. Command
	 * 22 shows the update dialog only when the prompt is enabled and neither that nor a later
	 * dialog was shown. Command 24 reopens the first-run dialog; other ids do nothing.
	 */
	public final void onAction(TextField2 dialog, int cmdId) {
		switch (cmdId) {
		case 4:
			if (state == 2) {
				showDownloadDialog();
				return;
			}
			if (state == 3 && isRetryNeeded()) {
				showExitDialog();
				return;
			}
			break;
		case 21:
		case 23:
			break;
		case 22:
			if (DeviceInfo.showUpdatePrompt && state < 2) {
				showUpdateDialog();
				return;
			}
			showDownloadDialog();
			return;
		case 24:
			showFirstRunDialog();
		default:
			return;
		}
		exitRequested = true;
		CMidlet.runStep();
	}

	private void showUpdateDialog() {
		state = 2;
		TextField2.createFromString(StringManager.getText(353), StringManager.getText(581), 4194821, this);
	}

	private void showFirstRunDialog() {
		state = 1;
		TextField2.createFromString(StringManager.getText(582), StringManager.getText(581), 4194817, this);
	}

	private void showExitDialog() {
		state = 4;
		TextField2.createFromString(StringManager.getText(611), StringManager.getText(581), 4194574, this);
	}

	/**
	 * Shows the download message and opens the download page on a separate thread after a 2 s
	 * pause.
	 */
	private void showDownloadDialog() {
		state = 3;
		String msg = StringManager.getText(583);
		TextField2 dlg = TextField2.createFromString(msg, StringManager.getText(581), 773, this);
		dlg.deleteOrClear();
		TaskThread.newThread(new Runnable() {
			public void run() {
				openDownloadPage();
			}
		}).start();
	}

	private void closeMainStream() {
		if (mainStream != null) mainStream.close();
		mainStream = null;
		lastMainFail = TextUtil.currentTimeInt();
	}

	private void closeLightStream() {
		if (lightStream != null) lightStream.close();
		lightStream = null;
		lastLightFail = TextUtil.currentTimeInt();
	}

	public static int queryBluetooth() {
		if (instance == null) return -1;
		return instance.fetchBluetooth();
	}

	/**
	 * Resets connectionState, tries one connection and clears the failure stamp so later calls are
	 * not held back. It returns true only for -1 or -2, so a SecurityException counts as no retry
	 * needed.
	 */
	private boolean isRetryNeeded() {
		synchronized (lock) {
			connectionState = 0;
			instance.connectMain();
			lastMainFail = 0;
		}
		return connectionState < 0 ? true : false;
	}

	public static String getBuildVariant() {
		if (DeviceInfo.windowsFlag) {
			return "204";
		} else if (DeviceInfo.seriesYFlag) {
			return "206";
		}
		return "205";
	}

	public static void init() {
		instance = new ServerLink();
	}

	public static boolean setBluetooth(boolean enabled) {
		if (instance == null) return false;
		return instance.applyBluetooth(enabled);
	}

	private boolean applyBluetooth(boolean enabled) {
		if (!canRetryMain()) return false;
		synchronized (lock) {
			if (!connectMain()) return false;
			if (!writeSetting("bluetooth", enabled ? "1" : "0")) return false;
			// btRequested remembers any request to switch bluetooth on, which restoreBluetooth
			// checks.
			btRequested |= enabled;
			return true;
		}
	}

	/**
	 * init must have created the instance.
	 */
	public static boolean setBrightness(int value) {
		return instance.applyBrightness(value);
	}

	/**
	 * Going from 0 to a positive value switches the device lights on directly. The value is stored
	 * even when the helper cannot be tried, so pushSettings sends it on the next connect. A new
	 * call waits up to 2000 ms for the previous worker to clear lastBrightnessTime and returns
	 * false if it has not.
	 */
	private boolean applyBrightness(int value) {
		if (value > 0 && brightness == 0 && DeviceInfo.hasLights) {
			DeviceControl.setLights(0, value);
		}
		brightness = value;
		if (!canRetryMain()) return false;

		while (lastBrightnessTime != 0) {
			if (TextUtil.currentTimeInt() - lastBrightnessTime >= 2000) break;
			if (lastBrightnessTime == 0) break;
			TextUtil.sleep(10);
		}
		if (lastBrightnessTime != 0) return false;
		lastBrightnessTime = TextUtil.currentTimeInt();

		TaskThread.newThread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (connectMain()) {
						// The worker reads brightness when it runs, so the newest value is the one
						// sent.
						writeSetting("intens", brightness + "");
					}
				}
				lastBrightnessTime = 0;
			}
		}).start();
		return true;
	}

	public static void startLogger() {
		if (log == null) log = new WidgetScreen();
		Navigator.showScreen(log);
		TaskThread.newThread(new Runnable() {
			public void run() {
				runRouteTest();
			}
		}).start();
	}

	public static void onBackground() {
		if (instance != null) instance.restoreBluetooth();
	}

	/**
	 * Sends brightness, then the light flag; the flag is skipped when the first write fails.
	 */
	private void pushSettings() {
		synchronized (lock) {
			if (mainStream == null) return;
			if (!writeSetting("intens", brightness + "")) return;
			writeSetting("enalight", ProgressUi.lightEnabled ? "1" : "0");
		}
	}

	/**
	 * Each coordinate is scaled by 3686400 / 100000 with rounding: a value of 1 becomes (3686400 +
	 * 50000) / 100000 = 37. The 24-byte request holds a fixed word, both values, the constant 110,
	 * and the week number and millisecond of week for ts.
	 */
	private boolean fetchPosition(CelestialPosition bs, long ts) {
		DateTime dt = new DateTime();
		byte[] buf = new byte[32];

		if (!canRetryLight()) return false;
		synchronized (lock) {
			if (log != null) log.addMessage("-- connect");
			if (!connectLight()) return false;
			if (log != null) log.addMessage("-- connected");

			long resId = 3686400;
			long lon = bs.getLon() * resId;
			long lat = bs.getLat() * resId;
			lon = (lon + 50000) / 100000;
			lat = (lat + 50000) / 100000;

			dt.setWeekTime(ts);
			Connection.writeInt(buf, 0, 1437237256);
			Connection.writeInt(buf, 4, (int) lon);
			Connection.writeInt(buf, 8, (int) lat);
			Connection.writeInt(buf, 12, 110);
			Connection.writeInt(buf, 16, dt.weekCount);
			Connection.writeInt(buf, 20, dt.msOfWeek);

			if (!lightStream.sendBytes(buf, 0, 24)) {
				closeLightStream();
				return false;
			}
			// The reply must be exactly 16 bytes within 2000 ms; a wrong magic or nonzero status
			// returns false without closing the stream.
			if (lightStream.receiveBytes(2000, false, buf, 16) != 16) {
				closeLightStream();
				return false;
			}

			int magic = Connection.readInt(buf, 0);
			int status = Connection.readInt(buf, 4);
			lon = Connection.readInt(buf, 8);
			lat = Connection.readInt(buf, 12);
			if (magic != 142649941 || status != 0) return false;

			// The reverse scaling rounds to nearest by adding half the factor: 37 gives (1843200 +
			// 3700000) / 3686400 = 1. bs is overwritten only on success.
			lon = resId / 2 + lon * 100000;
			lat = resId / 2 + lat * 100000;
			bs.set((int) (lon / resId), (int) (lat / resId));
			return true;
		}
	}

	public static void reloadSettings() {
		if (instance != null) instance.pushSettings();
	}
}
