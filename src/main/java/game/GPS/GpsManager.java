package game.GPS;

import game.CMidlet;
import game.CallbackTimer;
import game.DataStore;
import game.DateTime;
import game.DeviceInfo;
import game.GuiResources;
import game.Navigator;
import game.StringManager;
import game.TextUtil;
import game.TimerCallback;
import game.UI.Callback;
import game.UI.CommandListener2;
import game.UI.ListMenu;
import game.UI.MenuItem;
import game.UI.ShapePainter;
import game.UI.TextField2;
import game.UI.TextRenderer;
import game.UI.WidgetScreen;
import game.IO.Connection;
import game.IO.ConnectionListener;
import game.IO.FileBrowser;
import game.IO.SmsMessage;
import game.ADR.Place;
import math.GeoPoint;

import java.util.Timer;
import java.util.Vector;

public final class GpsManager implements CommandListener2, Callback, TimerCallback, ConnectionListener
{
	private static GpsManager instance;
		
	private static BtGpsConnector gpsHelper;

	private boolean stopped;
	private boolean connectOnly;
	private int fixCount;
	private int lastSaveTime;
	private int fixStartTime;

	public int gpsMode;
	public GpsStatus[] fixList;

	public GpsStatus fix;
	public GpsStatus rawFix;
	public GpsStatus altFix;

	private int lastPollTime, lastFilterTime;
	public boolean continuous = true;
	private int firstSampleTime;
	public int sampleCount;
	public int staleCount;
	long sumX, sumY;

	private int lastStatus = 0;
	private boolean lastMode = false;
	private boolean hadFix = false;
	private int lastX = 0;
	private int lastY = 0;

	// connection

	private GpsReceiver activeConnection;

	private GpsReceiver routeConnection;


	// position history

	public int storedCount;
	public int writeIndex;
	public HistoryEntry[] history;

	// route recording

	public static boolean recording;
	private byte[] routeBuffer;
	private FileBrowser routeFile;
	private String routePath;
	private boolean hasPrevPoint;

	private int prevSpeed;
	private int lastFlushTime;
	private int prevTime;
	private int prevX;
	private int prevY;
	private boolean writeOk;
	private int bufferPos;

	// Bluetooth search

	private BluetoothDevice currentItem;

	private int listIndex;
	private int itemCount;
	private int failCount;
	private Vector results;
	private int currentIndex;
	private int attemptCount;
	int stepIndex;
	private int timeoutCount;
	private int goodCount;
	private int goodCount2;
	private int[] statuses;
	private int passNumber;
	private String[] names;
	private SearchScreen listener;
	private TextField2 resultForm;
	private String pendingName;

	private WidgetScreen logScreen;
	private Timer startTimer;
	private Timer listTimer;
	private Timer nextTimer;
	private Timer updateTimer;

	private Tracker tracker;

	private TextField2 activeAlert;

	public boolean allowConnect;
	private int lastTrackingTime, lastRouteTime;
	private Connection trackingRequest;
	private Connection routeRequest;
	public int connectionState;

	//---------------------------------------------------------
	// constructor
	//---------------------------------------------------------

	public GpsManager ()
	{
		fix = new GpsStatus();
		rawFix = new GpsStatus();
		altFix = new GpsStatus();

		if (DeviceInfo.gpsAvailable || DeviceInfo.nativeGps)
			gpsHelper = new BtGpsConnector(this);

		history = new HistoryEntry[15];

		lastFilterTime = lastPollTime = TextUtil.currentTimeInt();

		updateTimer = CallbackTimer.schedule(this, 100, 100);
	}

	public static synchronized GpsManager getInstance ()
	{
		if (instance == null)
			instance = new GpsManager();

		return instance;
	}

	public static synchronized BtGpsConnector getHelper ()
	{
		return gpsHelper;
	}

	private void handleSession (boolean result)
	{
		if (result)
		{
			DataStore.internalGpsFound = true;
			addResult(new BluetoothDevice(4));
			selectItem(results.size() - 1);
		}
		else
			nextStartStep();
	}

	private void clearTask ()
	{
		activeConnection = null;
	}

	//---------------------------------------------------------
	// search
	//---------------------------------------------------------

	public final void addResult (BluetoothDevice result)
	{
		if (stopped)
			return;

		results.addElement(result);

		if (listener != null)
			listener.onDeviceFound(result);
	}

	public final void onSearchEnd (boolean cancel, boolean startup)
	{
		if (startTimer != null)
			startTimer.cancel();

		listener = null;

		if (cancel && results.size() == 0)
		{
			TextField2.create(StringManager.getText(132), this);
			return;
		}

		switch (stepIndex)
		{
			case 2: clearTask(); break;
			case 3: releaseHelper(); break;
		}

		if (startup)
			finishSearch();
		else
			nextStartStep();
	}


	//---------------------------------------------------------
	// search
	//---------------------------------------------------------

	private void finishSearch ()
	{
		itemCount = results.size();

		if (itemCount > 0)
		{
			resultForm = TextField2.createFromString(StringManager.getText(133),
					StringManager.getText(120), 1050114, this);

			listTimer = CallbackTimer.scheduleOnce(this, 500);
		}
		else
			TextField2.create(StringManager.getText(129), this);
	}

	private void beginProbe ()
	{
		if (stopped)
			return;

		goodCount = 0;
		goodCount2 = 0;
		currentIndex = 0;
		listIndex = 0;
		passNumber = 1;

		statuses = new int[itemCount];
		names = new String[itemCount];

		for (int i = 0; i < itemCount; i ++)
		{
			BluetoothDevice device = (BluetoothDevice) results.elementAt(i);

			statuses[i] = device.getCategory();

			if (statuses[i] != 0)
				goodCount ++;

			if (statuses[i] <= 2)
				goodCount2 ++;

			if (logScreen != null)
				logScreen.addMessage(i + ":" + TextUtil.toHexString(device.getClassBits(), 6) + ":" + device.getDisplayName() + ":" + TextUtil.formatMac(device.getAddress()));
		}

		if (logScreen != null)
			Navigator.showScreen(logScreen);
		else
		{
			// start probing directly

			attemptCount = 0;
			failCount = 0;
			timeoutCount = 0;

			probeNext();
		}
	}

	private void probeNext ()
	{
		while (currentIndex < itemCount && statuses[currentIndex] != passNumber)
			currentIndex ++;

		if (currentIndex == itemCount)
		{
			if (passNumber < 5)
			{
				int retryPass;

				for (retryPass = 0; retryPass < itemCount; retryPass ++)
				{
					if (statuses[retryPass] == passNumber)
						break;
				}

				// continue with the next pass; after pass 2 only if no device is left
				// on this pass and no connection had timed out

				if (retryPass >= itemCount && timeoutCount == 0 || passNumber <= 2)
				{
					passNumber ++;
					currentIndex = 0;

					probeNext();

					return;
				}
			}

			showResults();
		}
		else
		{
			pendingName = null;

			currentItem = (BluetoothDevice) results.elementAt(currentIndex ++);

			resultForm.setContent(StringManager.getText(133) + "\n\n\u0005" + currentItem.getDisplayName() + "\u0006");
			resultForm.requestRedrawDeferred();

			currentItem.refreshDetails(true);

			resultForm.setProgress(listIndex ++, passNumber <= 2 ? goodCount2 : goodCount);
			resultForm.setContent(StringManager.getText(133) + "\n\n\u0005" + currentItem.getDisplayName() + "\u0006");

			nextTimer = CallbackTimer.scheduleOnce(this, 100);
		}
	}

	private void showResults ()
	{
		if (stopped)
			return;

		currentIndex = -1;

		int success = 0;
		int result = 0;

		for (int i = 0; i < itemCount; i ++)
			if (statuses[i] > 0 && statuses[i] <= passNumber)
			{
				result = i;
				success ++;
			}

		if (success == 0)
		{
			int reason;

			if (timeoutCount > 0)
				reason = -1;
			else
			if (failCount > 0 && failCount == attemptCount)
				reason = 130;
			else
				reason = 129;

			showError(reason);
		}
		else
		if (success == 1)
			selectItem(result);
		else
		{
			// show results
			
			ListMenu menu = new ListMenu(139, this);
			menu.setFlag(1, true);
			menu.setExtraRows(1);

			for (int i = 0; i < itemCount; i ++)
			{
				if (statuses[i] > 0 && statuses[i] <= passNumber)
				{
					BluetoothDevice device = (BluetoothDevice) results.elementAt(i);

					MenuItem item = menu.addMenuItem(new MenuItem(9000 + i, device.getDisplayName()));
					item.detail = TextUtil.formatMac(device.getAddress());
				}
			}

			menu.show();
		}
	}

	private void selectItem (int index)
	{
		BluetoothDevice selected = (BluetoothDevice) results.elementAt(index);

		if (selected == null)
		{
			// fallback ...

			TextField2.create(StringManager.getText(134), this);
			return;
		}

		if (selected.kind == 2)
		{
			String name = names[index];

			if (name == null)
			{
				// fallback ...

				TextField2.create(StringManager.getText(134), this);
				return;
			}

			DataStore.gpsReceiverUrl = name;
			DataStore.gpsDeviceAddress = selected.getAddress();
			DataStore.gpsDeviceClass = selected.getClassBits();
		}
		else
		if (selected.kind == 3)
			DataStore.gpsCommPort = selected.name;

		DataStore.gpsSourceName = selected.getDisplayName();
		DataStore.gpsSource = selected.kind;

		showMessage();
	}

	private void showMessage ()
	{
		DataStore.saveSettings();

		TextField2.createFromString(StringManager.getText(135) + ": \n" + DataStore.gpsSourceName,
				StringManager.getText(120), 768, this);
	}

	private void startWithPort (String portName)
	{
		if (portName == null)
			return;

		connectOnly = false;

		resetHelper();
		disconnect(false);

		DataStore.gpsSource = 3;
		DataStore.gpsCommPort = portName;
		DataStore.saveSettings();

		shutdown(true);
	}

	private void shutdown (boolean startup)
	{
		stopped = true;

		if (listTimer != null)
			listTimer.cancel();

		if (nextTimer != null)
			nextTimer.cancel();

		if (startTimer != null)
			startTimer.cancel();

		resetHelper();

		activeConnection = null;
		results = null;
		statuses = null;
		names = null;

		if (resultForm != null)
		{
			resultForm.resetBlink();
			resultForm = null;
		}

		Navigator.pauseSearch();
		Navigator.updateMenu();
		Navigator.showPendingScreen();

		if (!connectOnly)
			reconnect();

		if (connectOnly)
			CMidlet.runStep();
	}

	//---------------------------------------------------------
	// CommandListener2
	//---------------------------------------------------------

	public final void accept (MenuItem item)
	{
		if (item.id >= 9000 && item.id < 9100)
			selectItem(item.id - 9000);
		else
		if (item.id >= 9500 && item.id < 9600)
			startWithPort(item.text);

		else
		switch (item.id)
		{
			case 16001:

				shutdown(false);
				break;
		}
	}

	public final void onAction (TextField2 form, int command)
	{
		if (activeAlert != null)
		{
			activeAlert = null;
			return;
		}

		switch (command)
		{
			case 2:

				CMidlet.forceExit();
				break;

			case 20:

				shutdown(true);
				return;

			case 21:

				shutdown(false);
				return;

			case 22:

				startScan(true);
				return;

			case 23:

				CMidlet.runStep();
				return;
		}
	}

	//---------------------------------------------------------
	// callbacks
	//---------------------------------------------------------

	protected final void onConnectionFinished (GpsReceiver server, boolean success, boolean cancel, int timeout)
	{
		// ignore results, if automatic start sequence was canceled
		// or a new task was started

		if (stopped)
			return;

		if (server != activeConnection)
			return;

		if (stepIndex == 2)
		{
			handleSession(success);
			return;
		}

		if (!success)
			statuses[currentIndex - 1] = 0;

		if (!cancel)
			failCount ++;

		if (timeout == 8)
			timeoutCount ++;

		activeConnection = null;

		probeNext();
	}

	public final void onTaskFinished (boolean fatal)
	{
		if (stopped)
			return;

		attemptCount ++;

		if (pendingName != null && !fatal)
		{
			names[currentIndex - 1] = pendingName;

			activeConnection = (GpsReceiver) createBluetoothReceiver(pendingName, new GpsStatus());
			activeConnection.start();
		}
		else
		{
			statuses[currentIndex - 1] = 0;
			probeNext();
		}
	}

	public final boolean onProgress (Connection task, int event, int timeout)
	{
		return true;
	}

	public final int onConnectionData (Connection task)
	{
		return 0;
	}

	//---------------------------------------------------------
	// create connection states
	//---------------------------------------------------------

	public final void setPendingName (String name)
	{
		pendingName = name;
	}

	public final void setConnectionState (int state)
	{
		connectionState = state;
		Navigator.notifyInfoUpdate();
	}

	public final String getStateText ()
	{
		switch (connectionState)
		{
			case 0: return "inactive";
			case 1: return "connecting";
			case 2: return "busy login";
			case 3: return "connected";
			case 4: return "disconnected";
			case 5: return "cannot connect";
			case 6: return "cannot login";
			default: return "";
		}
	}

	//---------------------------------------------------------
	// helper functions
	//---------------------------------------------------------

	private static Object createBluetoothReceiver (String name, GpsStatus status)
	{
		return new BluetoothGpsReceiver(name, status);
	}

	private static Object createLocationTracker (boolean init, GpsStatus status)
	{
		return new LocationTracker(init, status);
	}

	private static Object createSerialReceiver (String name, boolean auto, GpsStatus status)
	{
		return new SerialGpsReceiver(name, auto, status);
	}

	private Object createSocketTask()
	{
		if (DeviceInfo.gpsSocketPort == 0)
			return null;

		return new GpsReceiver("socket://127.0.0.1:" + DeviceInfo.gpsSocketPort, rawFix);
	}

	private Object createSimulator()
	{
		return new PositionFeeder(rawFix);
	}

	public static String getSourceName ()
	{
		switch (DataStore.gpsSource)
		{
			case 1:
				return StringManager.getText(600);

			case 2:
				return DataStore.gpsSourceName;

			case 3:
				return StringManager.getText(602) + " via " + DataStore.gpsCommPort;

			case 4:
				return "Internal GPS";

			case 5:
				return StringManager.getText(721);

			case 6:
				return "Internal GPS via " + DeviceInfo.gpsPortName;

			case 7:
				return "Socket via port " + DeviceInfo.gpsSocketPort;

			case 8:
				return StringManager.getText(603);

			default:
				return null;
		}
	}

	/**
	 * Lets the user pick a GPS source if none has been chosen yet, then continues the start sequence.
	 */

	public static void selectDefaultSource ()
	{
		if (!DataStore.hasQuery && DataStore.gpsSource != 1)
		{
			int mode;

			if (DeviceInfo.hasGpsPort)
				mode = 6;
			else
			if (DeviceInfo.nokiaLegacyFlag || DataStore.internalGpsFound)
				mode = 4;
			else
			if (!DeviceInfo.gpsAvailable && !DeviceInfo.locationApiFlag && !DeviceInfo.hasCommPorts)
				mode = 1;
			else
				mode = 0;

			if (DeviceInfo.skipSearchPrompt && mode == 0)
				mode = 1;

			if (mode == 0)
			{
				TextField2.createFromString(StringManager.getText(121), StringManager.getText(120), 1025, getInstance());
				return;
			}

			DataStore.gpsSource = mode;
			DataStore.saveSettings();
			CMidlet.runStep();
			return;
		}

		CMidlet.runStep();
	}

	private boolean openConnection()
	{
		Object task = null;

		if (routeConnection != null)
			return true;

		switch (DataStore.gpsSource)
		{
			case 3:
				task = createSerialReceiver(null, false, rawFix);
				break;

			case 6:
				task = createSerialReceiver(null, true, rawFix);
				break;

			case 7:
				task = createSocketTask();
				break;

			case 2:
				if (DataStore.gpsReceiverUrl != null)
					task = createBluetoothReceiver(null, rawFix);
				break;

			case 4:
			case 8:
				task = createLocationTracker(false, rawFix);
				break;

			case 5:
				task = createSimulator();
				break;

			default:
				return false;
		}

		if (task == null)
			return false;

		routeConnection = (GpsReceiver) task;
		routeConnection.start();

		return true;
	}

	private boolean disconnect (boolean wait)
	{
		boolean running = routeConnection != null;

		if (running)
		{
			Object lock = new Object();

			synchronized (lock)
			{
				routeConnection.setListener(lock);

				if (wait && routeConnection.isRunning())
				{
		            int timeout;

		            if (DeviceInfo.scanMode == 511)
		            	timeout = 1000;
		            else
		            	timeout = 15000;

		            try
		            {
		                lock.wait(timeout);
		            }
		            catch (Throwable tr) { }
		        }
			}

			if (!routeConnection.isRunning())
				routeConnection = null;
		}

		return running;
	}

	public static void stopGps ()
	{
		if (instance != null)
		{
			resetHelper();
			instance.disconnect(true);
		}
	}

	private boolean reconnect ()
	{
		disconnect(true);

		if (!openConnection())
			return false;

		return true;
	}

	private boolean closeConnection ()
	{
		if (routeConnection != null)
			routeConnection.wakeUp();

		return true;
	}

	public final boolean ensureConnected ()
	{
		if (!openConnection())
			return false;

		return closeConnection();
	}

	public final void sendCommand (int command)
	{
		if (routeConnection != null)
			routeConnection.setTimeout(command);
	}

	//---------------------------------------------------------
	// start
	//---------------------------------------------------------

	public final void start ()
	{
		lastRouteTime = lastTrackingTime = TextUtil.currentTimeInt();

		activeAlert = null;

		if (DataStore.useConnection)
			ensureConnected();
		else
			saveState();

		updateSession();
	    updateTrackingMode(true);
	}

	private void handleResultTask ()
	{
		if (gpsHelper == null || !gpsHelper.connectTo(currentItem))
			onTaskFinished(true);
	}

	public final void initLogAndStart()
	{
		logScreen = new WidgetScreen();

		startScan(false);
	}

	public final void updateSession ()
	{
		if (DataStore.useConnection && DataStore.followMeMode == 0)
		{
			if (tracker == null)
			{
				tracker = new Tracker(this);
				tracker.start();
			}
			else
				tracker.update();
		}
		else
		{
			if (tracker != null)
				tracker.pause();
		}
	}

	public final boolean hasFixAbove (int speed)
	{
		return fix.hasValidFix() && fix.speed > speed;
	}

	public final GpsStatus getFixCopy ()
	{
		GpsStatus copy = new GpsStatus(fix);

		if (!copy.isUsable())
			return null;

		return copy;
	}

	public final GpsStatus getAltFix ()
	{
		if (!altFix.hasValidFix())
			return null;

		return altFix;
	}

	public final GpsStatus getValidFix ()
	{
		if (!fix.hasValidFix())
			return null;

		return fix;
	}

	public static GeoPoint getLastPosition ()
	{
		if (!DataStore.hasStoredPosition)
			return null;

		return new GeoPoint(DataStore.storedLon, DataStore.storedLat);
	}

	public static String formatFix (GpsStatus status, GeoPoint position)
	{
		if (status == null && (status = position == null ? getInstance().getFixCopy() : getInstance().fix) == null)
			return null;

		if (position == null)
			position = status.position;

		return "x=" + position.getLon() + "&y=" + position.getLat() + "&z=" + status.altitude / 1000 +
				"&c=" + status.course + "&v=" + status.speed + "&sat=" + status.satellitesInView +
				"&t=" + status.clock.toTimeInt() + "&d=" + status.clock.toDateInt();
	}

	//---------------------------------------------------------
	// Bluetooth search
	//---------------------------------------------------------

	/**
	 * Starts the Bluetooth device search. This function will always stop GPS.
	 */

	public final boolean startScan (boolean connect)
	{
		connectOnly = connect;

		resetHelper();

		listener = new SearchScreen();

		Navigator.showScreen(listener);

		results = new Vector();

		// disconnect Bluetooth - this may take some time

		int delay;

		if (disconnect(true))
		{
			delay = 1000;

		    if (DeviceInfo.scanMode == 511)
		    	delay = 15000;
		}
		else
			delay = 5;

		startTimer = CallbackTimer.scheduleOnce(this, delay);

		return true;
	}

	private void restartSearch()
	{
		 stepIndex = 0;
		 stopped = false;

		 nextStartStep();
	}

	private void nextStartStep()
	{
		switch (++ stepIndex)
		{
			case 1:
				scanPorts(true);
				break;

			case 2:
				startProbe();
				break;

			case 3:
				checkNativeDevice();
				break;

			case 4:
				scanPorts(false);
				break;

			default:
				finishSearch();
		}
	}

	private void startProbe()
	{
		if (DataStore.autoConnect && !DeviceInfo.nokiaLegacyFlag &&
			!DeviceInfo.hasGpsPort && !DataStore.internalGpsFound)
		{
			if (DeviceInfo.locationApiFlag)
			{
				activeConnection = (GpsReceiver) createLocationTracker(true, new GpsStatus());
				activeConnection.start();
				return;
   		 }
		}

		nextStartStep();
	}

	private void scanPorts(boolean auto)
	{
		String[] portNames = DeviceInfo.readCommPorts();

		if (portNames == null)
		{
			nextStartStep();
			return;
		}

		if (DeviceInfo.hasCommPorts && DataStore.usePorts)
		{
			int count = 0;

			for (int i = 0; count < 4 && i < portNames.length; i ++)
			{
				String name = portNames[i].toLowerCase();

				if (name.startsWith("ir"))
					continue;  // do not try to open infrared port

				// "at5" ports on the first pass only, all others on the second

				if (name.startsWith("at5"))
				{
					if (!auto)
						continue;
				}
				else
				{
					if (auto)
						continue;
				}

				BluetoothDevice device = new BluetoothDevice(3);

				device.name = portNames[i];
				device.trusted = !auto;

				addResult(device);

				count ++;
			}
		}

		nextStartStep();
	}

	private void checkNativeDevice ()
	{
		// call initialize() method of internal GPS receiver.

		if (DeviceInfo.gpsAvailable && DataStore.autoStart)
		{
			int error = gpsHelper.initialize();

			if (error != 0)
				showError(error);
		}
		else
			nextStartStep();
	}

	private void showError (int code)
	{
		if (code < 0)
			TextField2.createFromIndex(879, this);
		else
			TextField2.create(StringManager.getText(code), this);
	}

	public final void showPortMenu()
	{
		ListMenu menu = new ListMenu("Select port", this);

		String[] portNames = DeviceInfo.readCommPorts();
		
		if (portNames == null)
			return;
		
		for (int i = 0; i < portNames.length; i ++)
			menu.addMenuItem(new MenuItem(9500 + i, 0, portNames[i], 268435458));
		
		if (TextUtil.isNotEmpty(DataStore.gpsCommPort))
		{
			int index = menu.idOfLabel(DataStore.gpsCommPort);
		
			menu.selectItemById(index, true);
		}
		
		menu.show();
	}

	public final boolean stopWithMode (int mode, boolean connect)
	{
		connectOnly = connect;

		resetHelper();
		disconnect(false);

		DataStore.gpsSource = mode;
		DataStore.saveSettings();

		shutdown(true);

		return true;
	}

	private boolean startRecording(Place origin)
	{
		lastFlushTime = 0;
		bufferPos = 0;

		hasPrevPoint = false;

		prevX = 0;
		prevY = 0;
		prevSpeed = 0;
		prevTime = 0;

		if (routeBuffer == null)
			routeBuffer = new byte[10000];

		routePath = FileBrowser.getStoragePath("routes", DateTime.currentDateKey() + "_route.dat");

		routeFile = FileBrowser.open(routePath, 1);

		if (routeFile == null)
			return false;

		int fromX, fromY, toX, toY;
		String originName;
		String originStreet;

		if (origin != null)
		{
			originName = origin.name;
			originStreet = origin.street;

			fromX = origin.position.getLon();
			fromY = origin.position.getLat();
		}
		else
		{
			originName = "";
			originStreet = "";

			fromY = 0;
			fromX = 0;
		}

		if (fix.isUsable())
		{
			toX = fix.position.getLon();
			toY = fix.position.getLat();
		}
		else
		{
			toY = 0;
			toX = 0;
		}

		byte[] bytes = TextUtil.getUtf8Bytes(originName);
		byte[] streetBytes = TextUtil.getUtf8Bytes(originStreet);

		int streetLength = streetBytes.length;
		int nameLength = bytes.length;

		int offset = 0;

		//---------------------------------------------------------------------------------------------------------------------------
		// Layout: 24 + N1 + N2

		Connection.writeShort(routeBuffer, offset, 258);						// format version in file header

		Connection.writeInt(routeBuffer, offset += 2, DateTime.currentSecondsEncoded());				// write timestamp
		Connection.writeInt(routeBuffer, offset += 4, toX);					// 6: write route from
		Connection.writeInt(routeBuffer, offset += 4, toY);
		Connection.writeInt(routeBuffer, offset += 4, fromX);					// 14: write route to
		Connection.writeInt(routeBuffer, offset += 4, fromY);
		routeBuffer[offset += 4] = (byte) streetLength;				// 22: write lengths and strings
		routeBuffer[offset += 1] = (byte) nameLength;

		Connection.writeBytes(routeBuffer, offset += 1, streetBytes);
		Connection.writeBytes(routeBuffer, offset + streetLength, bytes);

		offset += streetLength + nameLength;
		bufferPos = offset;

		//---------------------------------------------------------------------------------------------------------------------------

		recording = true;
		writeOk = true;

		return true;
	}

	private boolean stopRecording()
	{
		if (!recording)
			return false;

		flushRoute(true);
		routeFile.close();

		recording = false;

		return writeOk;
	}

	/**
	 * Starts recording of a new route, using the current position as origin.
	 *
	 */

	public final void exportRoute()
	{
		if (!DeviceInfo.fileApiFlag)
		{
			TextField2.createPlain(StringManager.getText(655));
			return;
		}

		stopRecording();

		if (!startRecording(null))
			TextField2.createPlain(StringManager.getText(656) + "\n\n" + "(" + routePath + ")");
		else
			ensureConnected();		// the points come from the GPS source
	}

	public final void finishRoute()
	{
		if (!recording)
		{
			TextField2.createPlain(StringManager.getText(657));
			return;
		}

		if (stopRecording())
			TextField2.createWithoutListener(StringManager.getText(658) + ":\n\n" + routePath);
		else
			TextField2.createPlain(StringManager.getText(659));
	}

	//---------------------------------------------------------
	// route recording
	//---------------------------------------------------------

	public final void writeRouteByte (int value)
	{
		if (!recording)
			return;

		if (bufferPos + 32 > routeBuffer.length)
			return;

		flushRoute(false);

		routeBuffer[bufferPos ++] = (byte) value;
	}

	/**
	 * Writes one entry to the current route record.
	 *
	 */

	private void writeRoutePoint()
	{
		if (!recording)
			return;

		if (!fix.hasValidFix())
			return;

		flushRoute(false);

		int newX = fix.position.getLon();
		int newY = fix.position.getLat();
		int newSpeed = fix.speed;
		int newTime = TextUtil.currentTimeInt();

		int xDelta = newX - prevX;
		int yDelta = newY - prevY;
		int speedDelta = newSpeed - prevSpeed;
		int timeDelta = newTime - prevTime;

		if (xDelta < - 32768 || xDelta > 32767 || yDelta < - 32768 || yDelta > 32767 ||
			speedDelta < - 32768 || speedDelta > 32767 || timeDelta < - 32768 || timeDelta > 32767 || !hasPrevPoint)
		{
			hasPrevPoint = false;

			xDelta = yDelta = speedDelta = timeDelta = 0;
		}

		byte flags = (byte) (fix.satellitesUsed + (fix.isUsable() ? 16 : 0));

		if (!hasPrevPoint)
		{
			// absolute point

			routeBuffer[bufferPos] = -6;

			Connection.writeInt(routeBuffer, bufferPos + 1, newX);
			Connection.writeInt(routeBuffer, bufferPos + 5, newY);
			Connection.writeInt(routeBuffer, bufferPos + 9, newSpeed);
			Connection.writeInt(routeBuffer, bufferPos + 13, newTime);

			bufferPos += 17;
		}

		routeBuffer[bufferPos + 0] = flags;
		Connection.writeShort(routeBuffer, bufferPos + 1, speedDelta);
		Connection.writeShort(routeBuffer, bufferPos + 3, fix.courseAngle());
		Connection.writeShort(routeBuffer, bufferPos + 5, xDelta);
		Connection.writeShort(routeBuffer, bufferPos + 7, yDelta);
		Connection.writeShort(routeBuffer, bufferPos + 9, timeDelta);

		bufferPos += 11;

		prevX = newX;
		prevY = newY;
		prevSpeed = newSpeed;
		prevTime = newTime;
		hasPrevPoint = true;
	}

	public final void onPositionRecorded(Place p)
	{
		if (DataStore.nightColors && DataStore.autoRecordRoute)
		{
			stopRecording();		// start recording of a new route
			startRecording(p);
		}
	}

	private boolean shouldUpdate()
	{
		int time = TextUtil.currentTimeInt();

		if (time - lastPollTime < 200)
			return false;

		int pollDelay = time - lastFilterTime;

		if (pollDelay >= 1200 || pollDelay >= 800 && rawFix.locked)
		{
			rawFix.locked = false;
			lastFilterTime = time;

			return true;
		}

		return false;
	}

	//---------------------------------------------------------

	private static void resetHelper ()
	{
		if (gpsHelper != null)
			gpsHelper.stopServer();
	}

	private static void releaseHelper()
	{
		if (gpsHelper != null)
			gpsHelper.stopServer();
	}

	private void updateTrackingMode(boolean source)
	{
		if (!DataStore.useConnection || activeAlert != null || !fix.isUsable() || !source)
			return;

		switch (DataStore.followMeMode)
		{
			case 0:
				pulseTracker();
				break;

			case 1:
				sendTracking(false);
				break;

			case 2:
				sendPosition();
				break;

			case 3:
				sendTracking(true);
				break;
		}
	}

	private void pulseTracker()
	{
		if (tracker != null)
			tracker.stop();
	}

	public final void notifyTracker()
	{
		if (tracker != null)
			tracker.refresh();
	}

	public final void resumeTracker()
	{
		if (tracker != null)
			tracker.resume();
	}

	public final void sendTrackerMessage(String text)
	{
		if (tracker != null)
			tracker.sendMessage(text);
	}

	public static boolean saveState()
	{
		DataStore.saveTrips();

		return true;
	}

	private void recordHistory()
	{
		synchronized (history)
		{
			HistoryEntry entry = history[writeIndex];

			if (entry == null)
				entry = new HistoryEntry();

			fix.velocity.copyTo(entry.point);

			entry.speed = fix.speed;
			entry.course = fix.course;
			entry.time = (int) (TextUtil.currentTimeMillis() - CMidlet.startTime) / 100; // deciseconds

			history[writeIndex] = entry;

			if (++ writeIndex >= history.length)
				writeIndex = 0;

			if (storedCount < history.length)
				storedCount ++;
		}
	}

	public final int getAverageSpeed()
	{
		int sum = 0;

		synchronized (history)
		{
			HistoryEntry[] entries = history;
			int index = (writeIndex == 0 ? entries.length : writeIndex) - 1;

			for (int i = 0; i < storedCount; i ++)
			{
				sum += entries[index].speed;

				if (-- index < 0)
					index = entries.length - 1;
			}
		}

		if (storedCount > 0)
			sum /= storedCount;

		return sum;
	}

	/**
	 * Appends the position history (newest first, later entries as deltas) as URL parameters.
	 */

	public final void appendHistory(StringBuffer buffer)
	{
		int prevHistX = 0;
		int prevHistY = 0;
		int prevSpeed = 0;
		int prevCourse = 0;
		long prevHistTime = 0L;

		synchronized (history)
		{
			HistoryEntry[] entries = history;
			int index = (writeIndex == 0 ? entries.length : writeIndex) - 1;

			for (int i = 0; i < storedCount; i ++)
			{
				int x = entries[index].point.getLon();
				int y = entries[index].point.getLat();
				int speed = entries[index].speed;
				int course = entries[index].course;
				long time = entries[index].time;

				if (i == 0)
				{
					buffer.append("&x" + i + "=" + x + "&y" + i + "=" + y + "&t" + i + "=" + time);

					if (DataStore.sendSpeedHistory)
						buffer.append("&v" + i + "=" + speed + "&c" + i + "=" + course);
				}
				else
				{
					buffer.append("&x" + i + "=" + (x - prevHistX) + "&y" + i + "=" + (y - prevHistY) + "&t" + i + "=" + (prevHistTime - time));

					if (DataStore.sendSpeedHistory)
						buffer.append("&v" + i + "=" + (speed - prevSpeed) + "&c" + i + "=" + (course - prevCourse));
				}

				prevHistX = x;
				prevHistY = y;
				prevSpeed = speed;
				prevCourse = course;
				prevHistTime = time;

				if (-- index < 0)
					index = entries.length - 1;
			}

			buffer.append("&xyn=" + storedCount);
		}
	}

	private void onUpdateTimer ()
	{
		if (!shouldUpdate())
			return;

		// merge updated positions

		synchronized (rawFix)
		{
			rawFix.position.copyTo(rawFix.trail);
			rawFix.position.copyTo(rawFix.velocity);
			rawFix.velocity.clear();

			rawFix.update();
			rawFix.updateFixAge();
			rawFix.copyState(fix);
		}

		TextUtil.currentTimeInt();

		if (fix.isUsable())
			recordHistory();

		if (firstSampleTime == 0)
			firstSampleTime = TextUtil.currentTimeInt();

		// average the position samples

		if (fix.isUsable())
		{
			if (fix.speed <= 2000 && fix.fixValid)
			{
				// reset counter if last stale count was > 5

				fix.timeValid = false;

				if (staleCount > 5 && !continuous)
					sampleCount = 0;

				if (sampleCount == 0)
					firstSampleTime = TextUtil.currentTimeInt();

				staleCount = 0;
			}
			else
			{
				if (!fix.timeValid)
				{
					int timeout;

					if (continuous)
						timeout = 0;
					else
					{
						if (TextUtil.currentTimeInt() - firstSampleTime > 120000)
							timeout = 5;
						else
							timeout = 3;
					}

					if (staleCount ++ > timeout)
						fix.timeValid = true;
					else
					if (fix.speed > 30000 || !fix.fixValid)
						fix.timeValid = true;
				}
			}

			if (!fix.timeValid || continuous)
			{
				if (sampleCount == 0)
				{
					sumX = 0;
					sumY = 0;
				}

				sampleCount ++;
				sumX += fix.velocity.getLon();
				sumY += fix.velocity.getLat();

				fix.startPosition.set((int) (sumX / sampleCount), (int) (sumY / sampleCount));
			}
			else
			{
				fix.velocity.copyTo(fix.previousPosition);
				fix.velocity.copyTo(fix.startPosition);
			}

		}

		fix.velocity.copyTo(fix.position);

		boolean newStatus = false;
		boolean newPosition = false;
		boolean newFix = fix.hasValidFix();

		if (fix.state != lastStatus || fix.active != lastMode || newFix != hadFix)
			newStatus = true;

		if (newFix && (lastX != fix.position.getLon() || lastY != fix.position.getLat()))
			newPosition = true;

		lastStatus = fix.state;
		lastMode = fix.active;

		lastX = fix.position.getLon();
		lastY = fix.position.getLat();
		hadFix = newFix;

		if (DataStore.gpsSource == 5)
			newPosition = true;

		boolean update = false;

		if (fix.isUsable())
		{
			if (fixStartTime == 0)
				fixStartTime = TextUtil.currentTimeInt();

			if (TextUtil.currentTimeInt() - fixStartTime >= 30000)
			{
				// remember the position after 30 seconds of usable fixes

				DataStore.storedLon = fix.position.getLon();
				DataStore.storedLat = fix.position.getLat();
				DataStore.storedFixAge = fix.timeSinceFix;

				DataStore.hasStoredPosition = true;

				update = fixCount ++ == 0;
			}
		}
		else
			fixStartTime = TextUtil.currentTimeInt();

		Navigator.notifyUpdate(newStatus, newPosition);

		updateTrackingMode(newStatus || newPosition);
		writeRoutePoint();

		if (lastSaveTime == 0 || TextUtil.currentTimeInt() - lastSaveTime >= 60000 || update)		// update every minute
		{
			DataStore.saveTrips();
			lastSaveTime = TextUtil.currentTimeInt();
		}

		lastPollTime = TextUtil.currentTimeInt();
	}

	private void flushRoute(boolean force)
	{
		if (force || lastFlushTime == 0 || TextUtil.currentTimeInt() - lastFlushTime > 60000 || bufferPos >= routeBuffer.length - 256)
		{
			if (bufferPos > 0)
			{
				writeOk &= routeFile.write(routeBuffer, 0, bufferPos);
				bufferPos = 0;
			}

			lastFlushTime = TextUtil.currentTimeInt();
		}
	}

	private void onStartTimer ()
	{
		restartSearch();
	}

	private void onNextTimer ()
	{
		if (stopped)
			return;

		switch (currentItem.kind)
		{
			case 2:
				handleResultTask();
				return;

			case 3:
				retryWithName();
				break;
		}
	}

	private void retryWithName()
	{
		attemptCount ++;

		activeConnection = (GpsReceiver) createSerialReceiver(currentItem.name, false, new GpsStatus());
		activeConnection.start();
	}

	public final void onTick (Timer iSource)
	{
		if (iSource == updateTimer)
			onUpdateTimer();
		else
		if (iSource == startTimer)
			onStartTimer();
		else
		if (iSource == listTimer)
			beginProbe();
		else
		if (iSource == nextTimer)
			onNextTimer();
	}

	private void sendTracking (boolean autonomous)
	{
		String url;

		if (autonomous)
		{
			String baseUrl = Connection.getBaseUrl();

			if (baseUrl == null)
				return;

			url = baseUrl + "/tracking.php";
		}
		else
			url = DataStore.trackingUrl;

		if (!TextUtil.isNotEmpty(url) || trackingRequest != null)
			return;

		int interval = 1000 * DataStore.trackingInterval;

		if (lastTrackingTime != 0 && TextUtil.currentTimeInt() - lastTrackingTime < interval)
			return;

		String text = formatFix(null, null);

		if (text == null)
			return;

		text = text + "&st=" + fix.satellitesUsed + "&sv=" + fix.satellitesInView + "&ss=" + fix.signal +
				"&fx=" + fix.fixType + "&pd=" + fix.pdop + "&map=" + DataStore.devText;

		trackingRequest = new Connection(url, text, false, this);
		trackingRequest.start();
	}

	private void sendPosition ()
	{
		if (!TextUtil.isNotEmpty(DataStore.trackingSmsNumber) || routeRequest != null)
			return;

		int interval = 1000 * DataStore.trackingInterval;

		if (lastRouteTime != 0 && TextUtil.currentTimeInt() - lastRouteTime < interval)
			return;

		String text = "N0CALL," + fix.position.getLon() + "," + fix.position.getLat() + "," + fix.formatTime() + "," + fix.formatSpeed(false);

		routeRequest = new SmsMessage(DataStore.trackingSmsNumber, text, true, this);
		routeRequest.start();
	}

	public final void onConnectionDone (Connection sender, int event)
	{
        if ((sender == routeRequest || sender == trackingRequest) && event != 0 && DataStore.showAlerts)
			activeAlert = TextField2.create(StringManager.getText(110), this);

		if (sender == routeRequest)
		{
			lastRouteTime = TextUtil.currentTimeInt();
			routeRequest = null;
		}

		if (sender == trackingRequest)
		{
			lastTrackingTime = TextUtil.currentTimeInt();
			trackingRequest = null;
		}
	}

	//---------------------------------------------------------
	// search screen
	//---------------------------------------------------------

	private final class SearchScreen extends TextField2
	{
		private Vector foundNames;
		private int foundCount;

		SearchScreen ()
		{
			title = StringManager.getText(136);
			chars = new char[0];
			lastWidth = 0;
			setScrollPosition(0, 0);
			secondaryCommand = 9;
			foundNames = new Vector();
		}

		public final void onDeviceFound (BluetoothDevice device)
		{
			if (device.kind != 2)
				return;

			foundCount ++;

			String name = device.getDisplayName();
			foundNames.addElement(name);

			if (logScreen != null)
				logScreen.addMessage("found: " + foundCount + ": " + name);

			requestRedrawDeferred();
		}

		protected final void handleCommand (int keyCode)
		{
			if (keyCode == 9)
			{
				setFullScreen(true);
				onSearchEnd(false, true);
			}
		}

		protected final void paintFrame (ShapePainter painter)
		{
			super.paintFrame(painter);

			TextRenderer normalFont = GuiResources.getFont(26);
			int height = normalFont.getLineHeight();
			int y;

			painter.setColor(WidgetScreen.colorInk);
			y = innerY + 2 * height;

			int count = foundNames.size();
			normalFont.drawString(painter, count + " " + StringManager.getText(137), innerX + innerWidth / 2, y, 17);
			normalFont.drawString(painter, StringManager.getText(138), innerX + innerWidth / 2, y + height, 17);

			y += 3 * height;

			// show only the names that fit on the screen

			if ((count -= (innerY + innerHeight - y) / height) < 0)
				count = 0;

			for (; count < foundNames.size(); count ++)
			{
				normalFont.drawString(painter, (String) foundNames.elementAt(count), innerX + height, y, 20);
				y += height;
			}
		}
	}
}
