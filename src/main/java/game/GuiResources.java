/*
 * Loads and caches GUI fonts, sprites and images, and keeps global layout metrics, from a
 * device-specific data file. load builds the file path, starts a Connection and blocks.
 * onConnectionData then parses the fixed-size header, stores it as record 1 of store 8 and stores
 * each data chunk as record 3 + index, and onConnectionDone wakes load. A later reload reads
 * record 1 back, and parseHeader checks it against the current version and fills the offset and
 * size tables. readEntry then fetches chunks by index for the font, frame and image caches, which
 * are rebuilt empty whenever data validates. The static metrics are set by applyDefaults or by the
 * header, and recomputeLayout derives the rest.
 */
package game;

import game.IO.Connection;
import game.IO.ConnectionListener;
import game.UI.FontTextRenderer;
import game.UI.Sprite;
import game.UI.TextRenderer;
import javax.microedition.lcdui.Image;

/**
 * Container of loaded resources (fonts and images).
 */
public final class GuiResources implements ConnectionListener {

	private static GuiResources instance;

	/** offset of the first data chunk in the GUI file */
	private static final int GUI_DATA_OFFSET = 216;

	/* pairs of data chunk indexes for each font node; the second one is -1 when absent */
	private static final int[] source = {
		25,27,26,-1,28,29,30,35,31,-1,32,-1,33,-1,34,-1,20,-1,21,-1,22,-1,23,-1,24,-1,36,-1,37,-1,38,-1,39,-1,40,-1,41,-1};

	/**
	 * Layout metrics shared by the whole program: applyDefaults or a parsed header sets the base
	 * values and recomputeLayout derives the rest, so most stay zero until one of those runs.
	 */
	public static int gapTotal;
	public static int gapTiny;
	public static int gapSmall;
	public static int uiScale;
	public static int rowHeight;
	public static int lineStep;
	public static int fontHeight;
	public static int offsetX;
	public static int fontSize;
	public static int strokeWidth;
	public static int referenceWidth;
	public static int lineSpacing;
	public static int padding;
	public static int maxHeight;
	public static int maxWidth;
	public static int scaleFactor;
	public static int screenWidth;
	public static int slotCount = 10;
	public static int spacing ;
	private Image cachedIcon;
	/**
	 * Number of chunks listed in the header, at most 48.
	 */
	private int entryCount;
	/**
	 * Set once the downloaded header is stored as record 1, so onConnectionDone knows to delete
	 * that record if the download then fails.
	 */
	private boolean hasNewData;
	/**
	 * Either just the header or the full file: readEntry slices chunks from it only when it is
	 * longer than the header.
	 */
	private byte[] data;
	private TextRenderer[] nodeCache;
	private int[] dataOffsets;
	private int[] dataSizes;	// sizes[48]
	private Sprite[] frameCache;
	private Image[] imageCache;
	private ConnectionListener listener;
	private Connection loader;
	private String version;
	private TextRenderer emptyNode;

	/**
	 * Sized for 48 chunks, images 10 to 18, frames 0 to 9 and 32 font nodes. validateData
	 * reallocates the three caches.
	 */
	public GuiResources() {
		this.dataOffsets = new int[48];
		this.dataSizes = new int[48];
		this.imageCache = new Image[9];
		this.frameCache = new Sprite[10];
		this.nodeCache = new TextRenderer[32];
		this.emptyNode = new TextRenderer();
	}

	private void applyDefaults() {
		{
			screenWidth = 130;
			gapTiny = 2;
			rowHeight = 8;
			fontSize = 12;
			strokeWidth = 4;
			gapSmall = 2;
			gapTotal = gapTiny + gapSmall;
			maxWidth = 160;
			maxHeight = 130;
		}

		recomputeLayout();
	}

	public static void clearNodeCache() {
		getInstance().clearNodes();
	}

	private void clearNodes() {
		for (int i = 0; i < this.nodeCache.length; i++)
			this.nodeCache[i] = null;
	}

	public static Image getIcon() {
		return getInstance().loadIcon();
	}

	/**
	 * A failed load is swallowed and leaves the field null, so the next call tries again.
	 */
	private Image loadIcon() {
		if (cachedIcon == null) {
			try {
				cachedIcon = Image
						.createImage("/icons/icon29.png");
			} catch (Throwable th) {
			}
		}
		return cachedIcon;
	}

	public static Sprite getFrame8() {
		return getInstance().loadFrame(8);
	}

	public static Sprite getFrame0() {
		return getInstance().loadFrame(0);
	}

	public static Sprite getFrame9() {
		return getInstance().loadFrame(9);
	}

	public static Image getImage10() {
		return getInstance().loadImage(10);
	}

	public static Sprite getFrame7() {
		return getInstance().loadFrame(7);
	}

	/**
	 * Picks the newer of the bundled and property versions, as TextUtil.parseVersion orders them.
	 * On a tie the property value wins.
	 */
	private static String getGuiVersion() {
		String bundled = StringManager.appId;
		String stored = CMidlet.instance
				.getAppProperty("AppGuiVersion");
		if (TextUtil.parseVersion(bundled) > TextUtil.parseVersion(stored))
			return bundled;
		else
			return stored;
	}

	public static Image getImage16() {
		return getInstance().loadImage(16);
	}

	public static TextRenderer getFontWithColor(int nodeIdx, int color){
		return getInstance().resolveNode(nodeIdx, color);
	}

	public static TextRenderer getFont(int nodeIdx) {
		return getInstance().resolveNode(nodeIdx, -1);
	}

	/**
	 * Returns the font node for the index, switched to a coloured variant when a colour is given.
	 * */
	private TextRenderer resolveNode(int inNodeIdx, int fontRgbColor) {
		byte[] secondBlock = null;
		int secondSize = 0;
		int index = inNodeIdx;
		// Only nodes 3, 8 and 13 have coloured variants, and only for a non-negative colour, so
		// getFont's -1 skips this. The checks run in order, so red wins over the green tests.
		// Example: node 8 with 0x00C800 has g = 200, above 160, giving node 11; with 0xFF0000 it
		// gives node 10.
		if (fontRgbColor >= 0
				&& (index == 8 || index == 13 || index == 3)) {

				int r = (fontRgbColor >> 16) & 0xff;
				int g = (fontRgbColor >> 8) & 0xff;
				int b = (fontRgbColor) & 0xff;
				if (r > 0 && g < r && b < r) { // Red text
					index += 2;
				}
				else if (g > 160 && r < g && b < g) { // Green text
					index += 3;
				}
				else if (g > 0 && r < g && b < g) { // Green text
					index += 4;
				}
				else if (g > 192){
					index += 1;// White text
				}
		}

		// The cache slot is the shifted index, so each colour variant is cached apart from its
		// base node.
		if (this.nodeCache[index] == null) {
			TextRenderer node;

			if (index > 18) {
				node = new FontTextRenderer(index);
				this.nodeCache[index] = node;
			} else {
				int firstChunkIdx = source[2 * index];
				int secondChunkIdx = source[2 * index + 1];

				byte[] firstBlock = readEntry(firstChunkIdx);
				int firstSize = this.dataSizes[firstChunkIdx];

				// Only a positive second index is read, so the -1 marker means the node has a
				// single chunk.
				if (secondChunkIdx > 0) {
					secondBlock = readEntry(secondChunkIdx);
					secondSize = this.dataSizes[secondChunkIdx];
				}

				if (firstBlock != null) {
					node = new TextRenderer(index, firstBlock, firstSize,
							secondBlock, secondSize);
					this.nodeCache[index] = node;
				} else {
					// With no first chunk, a built-in font stands in, chosen by the requested node
					// rather than the colour variant: node 8 in red looks up node 10, and if that
					// chunk is absent it gives node 19.
					int defaultEntryType;
					switch (inNodeIdx) {
					case 3:
						defaultEntryType = 25;
						break;

					case 8:
						defaultEntryType = 19;
						break;

					default:
						defaultEntryType = 21;
						break;
					}
					index = defaultEntryType;

					if (this.nodeCache[index] == null) {
						node = new FontTextRenderer(index);
						this.nodeCache[index] = node;
					}
				}
			}
			if (this.nodeCache[index] == null) return emptyNode;
		}

		return this.nodeCache[index];
	}

	public static Image getImage11() {
		return getInstance().loadImage(11);
	}

	public static synchronized GuiResources getInstance() {
		if (instance == null) {
			instance = new GuiResources();
		}

		return instance;
	}

	/**
	 * A frame id is also its chunk index. A missing chunk caches null, which the next call treats
	 * as not loaded.
	 */
	private Sprite loadFrame(int id) {
		Sprite frame;
		Sprite cachedFrame;

		cachedFrame = this.frameCache[id];
		frame = cachedFrame;
		if (cachedFrame == null) {
			byte[] cachedData;
			cachedData = readEntry(id);
			frame = cachedData != null ? new Sprite(cachedData, this.dataSizes[id]) : null;
			this.frameCache[id] = frame;
		}

		return frame;
	}

	private Image loadImage(int id) {
		// Image ids 10 to 18 map to cache slots 0 to 8, while the chunk index stays the id.
		int dataIndex = id - 10;

		if (this.imageCache[dataIndex] == null) {
			this.imageCache[dataIndex] = TextUtil.loadImage(readEntry(id));
		}

		return this.imageCache[dataIndex];
	}

	public static Image getImage14() {
		return getInstance().loadImage(14);
	}

	/**
	 * With referenceWidth 130, 65 pixels gives 254 * 65 / 130 = 127.
	 */
	public static int toScreenUnits(int devicePixels) {
		return 254 * devicePixels / referenceWidth;
	}

	public static Sprite getFrame5() {
		return getInstance().loadFrame(5);
	}

	public static Sprite getFrame4() {
		return getInstance().loadFrame(4);
	}

	public static Image getImage15() {
		return getInstance().loadImage(15);
	}

	public static Image getImage12() {
		return getInstance().loadImage(12);
	}

	/**
	 * Scales by referenceWidth / 254, the inverse of toScreenUnits.
	 */
	public static int mmToPixels(int mm) {
		// With referenceWidth 130, 254 gives 100 * 254 * 130 / 25400 = 130.
		return 100 * mm * referenceWidth / 25400;
	}

	public static Sprite getFrame2() {
		return getInstance().loadFrame(2);
	}

	public static Sprite getFrame3() {
		return getInstance().loadFrame(3);
	}

	public static Image getImage17() {
		return getInstance().loadImage(17);
	}

	public static Sprite getFrame6() {
		return getInstance().loadFrame(6);
	}

	public static Image getImage13() {
		return getInstance().loadImage(13);
	}

	/**
	 * Defaults come first, so they remain when the stored data is missing or rejected. The result
	 * says whether data was loaded.
	 */
	public static boolean reload() {
		getInstance().applyDefaults();
		return getInstance().loadData();
	}

	public static void refreshMetrics() {
		// Creates the singleton first because recomputeLayout fetches a font through it.
		getInstance();
		recomputeLayout();
	}

	private void resetData() {
		this.data = null;
		applyDefaults();
	}

	private boolean loadData() {
		data = DataStore.readRecordQuiet(8, 1);
		if (!validateData())
			resetData();
		if (data != null) {
			return true;
		} else {
			return false;
		}
	}

	private boolean saveData() {
		// Deleting the whole store first also drops chunk records from an older download.
		DataStore.deleteStore(8);
		return DataStore.writeBytesRecord(8, 1, this.data);
	}

	private static void recomputeLayout() {
		if (screenWidth <= 0)
			screenWidth = 130;

		if (DeviceInfo.largeText) {
			spacing = strokeWidth * 3;
		} else {
			spacing = strokeWidth;
		}

		int fontIdx;
		TextRenderer node;
		fontIdx = DeviceInfo.largeText ? 21 : 23;
		node = getFont(fontIdx);
		fontHeight = node.getLineHeight();
		lineSpacing = spacing;
		// A 16-pixel font gives lineStep 16 + 4 = 20.
		lineStep = fontHeight + ( fontHeight/4 );

		scaleFactor = (screenWidth >= 180) ? 2 : 1;
		// Scales 10 with the width: 130 gives 10 and 260 gives 20.
		uiScale = 10 * screenWidth / 130;

		offsetX = DeviceInfo.softkeyPad ? spacing : 0;
		referenceWidth = DeviceInfo.refWidth;
		// A zero device reference width falls back to screenWidth, which is kept positive above,
		// so toScreenUnits does not divide by zero.
		if(referenceWidth == 0)
			referenceWidth = screenWidth;
	}

	private boolean validateData() {
		if (data == null) {
			return false;
		} else if (!parseHeader(data))
			return false;

		// Fresh caches drop fonts, frames and images built from earlier data.
		this.imageCache = new Image[9];
		this.frameCache = new Sprite[10];
		this.nodeCache = new TextRenderer[32];

		return true;
	}

	private byte[] readEntry(int index) {
		byte[] data;

		if (this.data == null)
			return null;
		if (this.dataSizes[index] == 0)
			return null;

		// There are two layouts. A buffer longer than the header holds every chunk at its offset
		// and is sliced after a bounds check. A header-only buffer, as a download leaves it, reads
		// chunk i from record 3 + i.
		if (this.data.length > 216) {
			if (this.dataOffsets[index] < 0
					|| this.dataOffsets[index] > this.data.length - this.dataSizes[index])
				return null;
			data = TextUtil.copyBytes(this.data,
					this.dataOffsets[index], this.dataSizes[index]);
		} else {
			data = DataStore.readRecordQuiet(8, 3 + index);
		}

		return data;
	}

	private static boolean writeEntry(int idx, byte[] data, int len) {
		if (data == null) {
			return false;
		}
		if (!DataStore.writeBytes(8, 3 + idx, data, 0, len)) {
			return false;
		}
		return true;
	}

	public final boolean isBusy() {
		return loader != null;
	}

	public final boolean isOutdated() {
		// Outdated when nothing is loaded or the loaded version differs from getGuiVersion, for
		// example after a newer bundled version.
		if (this.data == null || !version.equals(getGuiVersion())) {
			return true;
		} else {
			return false;
		}
	}

	public final void load(ConnectionListener listener) {
		StringBuffer urlBuffer;

		urlBuffer = new StringBuffer();
		this.listener = listener;
		this.hasNewData = false;

		urlBuffer.append("/n4adata/gui_");
		urlBuffer.append(getGuiVersion());
		urlBuffer.append( "/gui_" + DeviceInfo.layoutWidthAdj + "x"
				+ DeviceInfo.dimensionsState );
		// A size suffix is added only for 240x320 or 320x240 (x140, x180, x200 or x220, chosen by
		// flags and model code) and for high-res 176x220 or 220x176 (x130). For example, high-res
		// 176x220 ends in gui_176x220x130.dat.
		if ( (DeviceInfo.layoutWidthAdj == 240 && DeviceInfo.dimensionsState == 320)
				|| (DeviceInfo.layoutWidthAdj == 320 && DeviceInfo.dimensionsState == 240) )
		{
			if( (DeviceInfo.highRes && DeviceInfo.refWidth<130) || DeviceInfo.wideLayout
					|| DeviceInfo.modelCode == 186)
					urlBuffer.append("x140");
			else
				if(!(DeviceInfo.compactFlag || DeviceInfo.modelCode == 184
						|| DeviceInfo.modelCode == 308))
				{
					if(DeviceInfo.modelCode == 307)
						urlBuffer.append("x220");
					else
						urlBuffer.append("x180");
				}
				else
					urlBuffer.append("x200");
		}
		if ( (DeviceInfo.highRes
					&& ( (DeviceInfo.layoutWidthAdj==176 && DeviceInfo.dimensionsState==220)
							|| ( DeviceInfo.layoutWidthAdj==220
							&& DeviceInfo.dimensionsState==176) ) )
		) {
			urlBuffer.append("x130");
		}

		urlBuffer.append(".dat");
		// The connection starts while this monitor is held and wait() releases it, so the
		// notifyAll in onConnectionDone, run on another thread, cannot come first. load() blocks
		// until then.
		synchronized (this) {
			this.loader = new Connection(urlBuffer.toString(), null, false, this);

			loader.enableProgress();
			loader.useDefaultServer();
			loader.start();
			try {
				wait();
			} catch (Throwable th) {
			}
		}
	}

	/**
	 * Accepts at least 216 bytes with fixed values in bytes 0 to 5 and an 8-byte version at 6
	 * equal to getGuiVersion. It then reads the width at 14, metric bytes 16 to 23, the chunk
	 * count at 118 and one 2-byte size per chunk from 120.
	 */
	private boolean parseHeader(byte[] data) {
		if (data == null) {
			return false;
		}
		else if (data.length < 216) {
			return false;
		}
		else if (data[0] != 71
				|| data[1] != 71
				|| data[2] != 85
				|| data[3] != 73) {
			return false;
		}
		else if (data[4] != 16
				|| data[5] != 1) {
			return false;
		}

		this.version = TextUtil.decodeAscii(data, 6, 8);
		if (!this.version.equals(getGuiVersion())) {
			return false;
		}
		screenWidth = Connection.readShort(data, 14);

		// Some header bytes are halved or doubled: a byte of 6 gives gapTiny 3, and a byte of 5
		// gives rowHeight 10.
		this.gapTiny = (data[16] & 0xff) / 2;
		this.rowHeight = 2 * (data[17] & 0xff);
		this.fontSize = data[18] & 0xff;
		this.strokeWidth = data[19] & 0xff;
		this.gapSmall = data[20] & 0xff;
		this.padding = data[21] & 0xff;
		this.gapTotal = this.gapTiny + this.gapSmall;

		this.maxWidth = data[22] & 0xff;
		this.maxHeight = data[23] & 0xff;

		int count = Connection.readShort(data, 118);
		// The size table must end by byte 216, so 120 + 2 * count allows at most 48 chunks, which
		// also fits both arrays.
		if (count > this.dataOffsets.length || count > this.dataSizes.length
				|| 120 + count * 2 > GUI_DATA_OFFSET) {
			return false;
		}
		this.entryCount = count;

		// Chunks lie back to back after the header: sizes 100, 0, 50 give offsets 216, 316, 316, a
		// zero size marking an absent chunk.
		int entryOffset = GUI_DATA_OFFSET;

		{
			int idx;
			for (idx = 0; idx < this.entryCount; idx++) {
				this.dataOffsets[idx] = entryOffset;
				int entrySize = this.dataSizes[idx] = Connection.readShort(data, 120 + idx * 2);
				{
					entryOffset += entrySize;		// entrySize=0 mean unused entry in current specific gui.dat
				}
			}
			// Unused slots are zeroed, so readEntry returns null for them.
			for (; idx < this.dataSizes.length; idx++) {
				this.dataOffsets[idx] = 0;
				this.dataSizes[idx] = 0;
			}
		}
		recomputeLayout();	// sets basic GuiResources vars

		return true;
	}

	public final void onConnectionDone(Connection request, int error) {
		if (request != this.loader) {
			return;
		}

		// On failure the defaults return, and a header record written by this download is deleted
		// so that loadData will not find it.
		if (error != 0 || this.data == null) {
			resetData();
			if (this.hasNewData) {
				DataStore.deleteRecord(8, 1);
			}
		}
		DataStore.closeStore(8);

		this.loader = null;
		this.listener = null;
		synchronized (this) {
			this.notifyAll();
		}
	}

	/**
	 * Returns 0 on success, 10016 when the header or a chunk cannot be read, 10014 for a rejected
	 * header, 10013 when storing fails, and -1 for a foreign connection or a failed final
	 * validation.
	 */
	public final int onConnectionData(Connection request) {
		int error = 0;

		if (request != this.loader)
			error = -1;
		else {
			byte[] tmpHeader = request.readBytes(GUI_DATA_OFFSET);
			if (tmpHeader == null)
				error = 10016;
			else if (!parseHeader(tmpHeader))
				error = 10014;
			else {
				this.data = tmpHeader;
				if (!saveData())
					error = 10013;
				else {
					this.hasNewData = true;

					/* allocate read buffer */
					int maxEntrySize = 0;
					{
						int idx;
						for (idx = 0; idx < this.entryCount; idx++) {
							if (maxEntrySize < this.dataSizes[idx])
								maxEntrySize = this.dataSizes[idx];
						}
					}

					CMidlet.collectGarbage();
					byte[] tempBuffer = new byte[maxEntrySize];

					{
						int idx;
						for (idx = 0; idx < this.entryCount; idx++) {
							if (!request.readFully(tempBuffer, 0, this.dataSizes[idx])) {
								error = 10016;
								break;
							} else {
								request.advance();
								if (!writeEntry(idx, tempBuffer, this.dataSizes[idx])) {
									error = 10013;
									break;
								}
							}
						}
					}

					// data is still just the header, so validation resets the caches and readEntry
					// will read chunks from their records.
					if (error == 0) {
						if (!validateData())
							error = -1;
					}
				}
			}
		}

		return error;
	}

	public final boolean onProgress(Connection request, int received, int total) {
		// listener is only set between load() and onConnectionDone.
		return this.listener.onProgress(request, received, total);
	}
}
