/*
 * Holds one field report. parse fills it from a zip archive: map and metadata entries become base
 * and route layers, a polyline store, an optional grid marker and a location. The report can then
 * draw that content, add it to a request query string and build a fixed-layout binary feedback
 * packet. parse resets per-parse state and hands each entry to a reader chosen by file name, and
 * each reader sets a bit in flagBits. The result counts as complete only when the metadata entry
 * and a route layer were both read and pathSpec splits into three parts.
 */
package game.ADR;

import game.UI.ShapePainter;

public final class DamageReport {
	public String projectName;
	public String regionName;
	public String fileName;
	public String fileNames[];
	public String extraNames[];
	public String extraValues[];
	/**
	 * Cause ids in the order createCauses lists them; id 5 appears twice and 12 is absent, so the
	 * menu has twelve entries.
	 */
	private static final int causeMap[] = {
		1, 2, 3, 4, 11, 13, 5, 5, 6, 9, 10, 8
	};
	public math.CelestialPosition location;
	public game.KRT.PolylineEditor layerStore;
	public game.KRT.Region symbol;
	public byte data[];
	public String pathSpec;
	public int kind;
	public String note;
	public int extra;
	public math.CelestialPosition origin;
	public int depthCm;
	public int causeCode;
	public boolean loaded;
	/**
	 * flagBits records which entry types parse has seen: 1 metadata, 2 route layer, 4 ghosts, 8
	 * layer list, 16 layer data; only bits 1 and 2 decide completeness.
	 */
	public int flagBits, chunkCount;
	public DamageReport parent;
	public math.CelestialPosition target;
	/**
	 * Index 0 holds the base layers and the lkidata route map, index 1 the other route maps and
	 * route layers; layerCounts keeps, per index, the next child slot readLayer fills.
	 */
	public game.KRT.Region layers[];
	public int layerCounts[];
	public String label;
	public boolean complete;
	public int gridX, gridY, groupCount;
	int groupIndex;
	public math.CelestialPosition center;
	public boolean swapAxes;
	public String groupName;

	public DamageReport() {
		layerStore = new game.KRT.PolylineEditor();
		layerCounts = new int[2];
		layers = new game.KRT.Region[2];
		initLayers();
	}

	public DamageReport(String pathSpec) {
		layerStore = new game.KRT.PolylineEditor();
		layerCounts = new int[2];
		layers = new game.KRT.Region[2];
		this.pathSpec = pathSpec;
		initLayers();
	}

	/**
	 * Without data this fails at once. Otherwise state becomes 0 when the element is complete and
	 * 96 when not, and only state 0 returns true, so an incomplete element makes parse fail.
	 */
	private static boolean finishElement(game.KRT.Region e) {
		if (e.data == null) return false;
		e.data.fill(e);
		e.updateLayout();
		e.enabled = true;
		e.state = e.isComplete() ? 0 : 96;
		return e.state == 0;
	}

	/**
	 * Layout is a 256-byte header of fixed offsets, then the parent's pathSpec, the note, the
	 * cache cursor and the imsi, each followed by one zero byte left from allocation. Header bytes
	 * for symbol or target stay zero when those are null; parent and origin must be set before
	 * calling.
	 */
	public final byte[] buildPacket() {
		byte[] paStr = game.TextUtil.getUtf8Bytes(parent.pathSpec);
		if (note == null) note = "";
		byte[] laStr = game.TextUtil.getUtf8Bytes(game.DeviceInfo.cacheCursor);
		byte[] lonStr = game.TextUtil.getUtf8Bytes(game.DeviceInfo.imsi);
		byte[] latStr = game.TextUtil.getUtf8Bytes(note);
		// The extra 4 bytes are the four string terminators: a 10-byte path, empty note, 3-byte
		// cursor and 15-byte imsi give 256 + 10 + 15 + 0 + 3 + 4 = 288 bytes.
		int reqLen = 256 + paStr.length + lonStr.length + latStr.length
			+ laStr.length + 4;

		byte[] buf = new byte[reqLen];
		game.IO.Connection.writeString(buf, 0, "GEOVFDBK", 8);
		game.IO.Connection.writeShort(buf, 8, 256);
		game.IO.Connection.writeLong(buf, 18, origin.getLonMillis());
		game.IO.Connection.writeLong(buf, 26, origin.getLatMillis());
		game.IO.Connection.writeInt(buf, 34, origin.getXOffset());
		game.IO.Connection.writeInt(buf, 38, origin.getYOffset());
		game.IO.Connection.writeInt(buf, 42, kind);
		// Each string length is written as a single byte that includes its terminator.
		game.IO.Connection.writeByte(buf, 46, paStr.length + 1);
		game.IO.Connection.writeInt(buf, 47, depthCm);
		game.IO.Connection.writeInt(buf, 51, causeCode);
		game.IO.Connection.writeByte(buf, 55, latStr.length + 1);
		if (symbol != null) {
			game.IO.Connection.writeInt(buf, 56, symbol.level);
			game.IO.Connection.writeInt(buf, 60, symbol.kind);
		}
		game.IO.Connection.writeByte(buf, 64, laStr.length + 1);
		game.IO.Connection.writeByte(buf, 65, lonStr.length + 1);
		if (target != null) {
			game.IO.Connection.writeLong(buf, 66, target.getLonMillis());
			game.IO.Connection.writeLong(buf, 74, target.getLatMillis());
			game.IO.Connection.writeInt(buf, 82, target.getXOffset());
			game.IO.Connection.writeInt(buf, 86, target.getYOffset());
		}
		game.IO.Connection.writeInt(buf, 90, extra);
		if (symbol != null) {
			game.IO.Connection.writeInt(buf, 94, symbol.altDisplayValue);
		}
		// reqLen is reused as the write cursor, starting just past the header and stepping over
		// each string plus its zero byte.
		reqLen = 256;
		game.IO.Connection.writeBytes(buf, reqLen, paStr, 0, paStr.length);
		reqLen += paStr.length + 1;
		game.IO.Connection.writeBytes(buf, reqLen, latStr, 0, latStr.length);
		reqLen += latStr.length + 1;
		game.IO.Connection.writeBytes(buf, reqLen, laStr, 0, laStr.length);
		reqLen += laStr.length + 1;
		game.IO.Connection.writeBytes(buf, reqLen, lonStr, 0, lonStr.length);
		return buf;
	}

	/**
	 * Grid sizes are divided by 100 before measure turns them into pixels along each axis.
	 * Unless swapAxes is set, width and height are exchanged, matching the 0 or 9000 that
	 * appendQuery sends.
	 */
	private void drawMarker(ShapePainter painter) {
		if (center == null) return;
		game.KRT.MapCanvas c = game.KRT.MapCanvas.getInstance();
		int a = c.measure(gridX / 100, false, center);
		int b = c.measure(gridY / 100, true, center);
		if (!swapAxes) {
			int tmp = a;
			a = b;
			b = tmp;
		}
		// The rectangle is centred on center's screen point; the frame starts 4 pixels up and left
		// of it and is 12 pixels larger on each axis.
		int mx = c.toScreenX(center) - (a / 2);
		int my = c.toScreenY(center) - (b / 2);
		painter.setColor(0xff4020);
		painter.drawFrame(8, mx - 4, my - 4, a + 12, b + 12);
	}

	public final void draw(ShapePainter painter) {
		layerStore.draw(painter);
		drawMarker(painter);
	}

	/**
	 * A marker with gridX 2000, gridY 500, group index 1 of 3 named "A", center lon 5 lat 7 and
	 * swapAxes false gives "&gi=2000_500_1_3_A&gn=1&g0=5_7_9000". Whatever the polyline store
	 * serializes follows.
	 */
	public final void appendQuery(StringBuffer buf) {
		if (center != null) {
			buf.append("&gi=");
			buf.append(gridX);
			buf.append("_");
			buf.append(gridY);
			buf.append("_");
			buf.append(groupIndex);
			buf.append("_");
			buf.append(groupCount);
			buf.append("_");
			buf.append(game.IO.Connection.urlEncode(groupName));
			buf.append("&gn=1");
			buf.append("&g0=");
			buf.append(center.getLon());
			buf.append("_");
			buf.append(center.getLat());
			buf.append("_");
			buf.append(swapAxes ? 0 : 9000);
		}
		if (layerStore != null) {
			layerStore.serialize(buf);
		}
	}

	private static String directionText(int id) {
		switch (id) {
		case 1: return "Links";
		case 2: return "Rechts";
		case 3: return "Onder";
		case 4: return "Boven";
		default: return "";
		}
	}

	/**
	 * Builds one menu node per causeMap entry, in that order, labelled by describeKind with slot
	 * -1; the repeated 5 gives two identical nodes.
	 */
	public static MenuNode[] createCauses() {
		int len = causeMap.length;
		MenuNode[] list = new MenuNode[len];
		for (int i = 0; i < len; i++
		) {
			list[i] = new MenuNode();
			list[i].id = causeMap[i];
			list[i].label = describeKind(causeMap[i]);
			list[i].slot = -1;
		}
		return list;
	}

	public static String describeKind(int id) {
		switch (id) {
		case 1: return "Foute horizontale ligging";
		case 2: return "Foute diepte ligging";
		case 3: return "Niet getekende leiding (weesleiding)";
		case 4: return "Leiding niet gevonden";
		case 5: return "Graafschade";
		case 6: return "Aanwijzer aanvraag";
		case 8: return "Cable search";
		case 9: return "Aanwijzer overschrijding 3 dagen grens (art. 13)";
		case 10: return "Aanwijzer te laat op projeect (art. 13)";
		case 11: return "Nethinder (art. 3)";
		case 12: return "Schade gezien";
		case 13: return "Verkeerd perceel";
		default: return "";
		}
	}

	public final String getKindDescription() {
		return describeKind(kind);
	}

	public static String shortKindText(int id) {
		switch (id) {
		case 1: return "Foute h. ligging";
		case 2: return "Foute d. ligging";
		case 3: return "Weesleiding";
		case 4: return "Niet gevonden";
		case 5: return "Graafschade";
		case 6: return "Aanw. aanvraag";
		case 8: return "Cable search";
		case 9: return "Aanw. 3 dagen";
		case 10: return "Aanw. te laat";
		case 11: return "Nethinder";
		case 12: return "Schade gezien";
		case 13: return "V. perceel";
		default: return "";
		}
	}

	/**
	 * causeCode 1 to 4 maps to a side text; any other value gives an empty string.
	 */
	public final String causeTextShort() {
		return directionText(causeCode);
	}

	/**
	 * For depthCm 40, kind 1 and causeCode 2 this appends "40 cm (Rechts)"; other kinds get only
	 * "40 cm".
	 */
	public final void appendDescription(StringBuffer buf) {
		buf.append(depthCm);
		buf.append(" cm");
		if (isHorizontalFault()) {
			buf.append(" (");
			buf.append(causeTextShort());
			buf.append(")");
		}
	}

	public final boolean isPointKind() {
		switch (kind) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Every kind here is also a point kind; 9 and 10 are point kinds only, and 5, 6 and 8 are
	 * neither.
	 */
	public final boolean isLineKind() {
		switch (kind) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 11:
		case 12:
		case 13:
			return true;
		default:
			return false;
		}
	}

	public final boolean isDamage() {
		return kind == 5;
	}

	public final boolean isHorizontalFault() {
		return kind == 1;
	}

	public final boolean isDepthFault() {
		return kind == 2;
	}

	private void initLayers() {
		layers[0] = new game.KRT.Region();
		layers[1] = new game.KRT.Region();
	}

	/**
	 * Sizes the name and value arrays, which neither constructor allocates.
	 */
	public final void initArrays() {
		fileNames = new String[8];
		extraNames = new String[4];
		extraValues = new String[12];
	}

	/**
	 * Only rows whose first field is 304 count. After four skipped fields, four coordinate pairs
	 * give a bounding box whose size becomes gridX and gridY and whose middle becomes center:
	 * corners (10,20), (30,20), (30,50), (10,50) give 20 by 30 around (20,35). Each matching row
	 * overwrites the previous one, coordinates are not scaled by 10 as in readMlddata, and the
	 * result is always true.
	 */
	private boolean readGhosts(zlib.ZipEntryInput in) {
		game.CsvReader reader = new game.CsvReader();
		flagBits |= 4;
		String line;
		while ((line = in.readLine()) != null) {
			reader.setText(line);
			int type = reader.readInt();
			if (type != 304) continue;
			reader.skipFields(4);
			int lr = reader.readInt();
			int br = lr;
			int ur = reader.readInt();
			int vr = ur;
			for (int i = 0; i < 3; i++) {
				int xr = reader.readInt();
				int yr = reader.readInt();
				if (lr > xr) lr = xr;
				if (br < xr) br = xr;
				if (ur > yr) ur = yr;
				if (vr < yr) vr = yr;
			}
			gridX = br - lr;
			gridY = vr - ur;
			swapAxes = true;
			int cx = lr + gridX / 2;
			int cy = ur + gridY / 2;
			center = new math.CelestialPosition();
			center.setOffsetPair(cx, cy);
			// The group name is the next two fields joined by a space.
			groupName = reader.readString() + " ";
			groupName += reader.readString();
		}
		return true;
	}

	/**
	 * Fills the next child slot of the chosen layer with the entry's vector data. A null entry, a
	 * null child or an incomplete element fails parse, and the slot counter has already advanced
	 * by then.
	 */
	private boolean readLayer(zlib.ZipEntryInput in, int depth) {
		flagBits |= 16;
		byte buf[] = in.readEntryData();
		if (buf == null) return false;
		game.KRT.Region e = layers[depth].getChild(layerCounts[depth]++);
		if (e == null) return false;
		e.data = new game.KRT.VectorMap(buf, buf.length);
		return finishElement(e);
	}

	/**
	 * Reads a count, allocates that many children, then reads one header per child into the same
	 * Region object, tags it type 7 and adds it; a bad header fails parse.
	 */
	private boolean readLayerList(zlib.ZipEntryInput in, int depth) {
		game.KRT.Region e = new game.KRT.Region();
		flagBits |= 8;
		int n = in.readInt(0);
		layers[depth].allocateChildren(n);
		for (int i = 0; i < n; i++
		) {
			if (game.KRT.MapCanvas.readElementHeader(in, e) < 0) return false;
			e.regionType = 7;
			layers[depth].addChild(e);
		}
		return true;
	}

	/**
	 * Type 4 goes to layer 0, types 5 and 8 to layer 1, so a later entry for the same layer
	 * replaces the earlier data; chunkCount counts these entries.
	 */
	private boolean readRouteLayer(zlib.ZipEntryInput in, int t) {
		flagBits |= 2;
		chunkCount++;
		byte buf[] = in.readEntryData();
		if (buf == null) return false;
		int d = t == 4 ? 0 : 1;
		layers[d].data = new game.KRT.VectorMap(buf, buf.length);
		layers[d].regionType = t;
		return finishElement(layers[d]);
	}

	/**
	 * Type 1 rows set pathSpec. Type 108 rows add a segment and type 301 rows set location, both
	 * with coordinates scaled by 10; other types are skipped.
	 */
	private boolean readMlddata(zlib.ZipEntryInput in) {
		game.CsvReader reader = new game.CsvReader();
		flagBits |= 1;
		String line;
		int lastX = -1;
		int lastY = -1;
		while ((line = in.readLine()) != null) {
			reader.setText(line);
			switch (reader.readInt()) {
			case 1:
				reader.skipFields(2);
				pathSpec = reader.readString();
				break;
			case 108: {
				reader.skipFields(4);
				int x1 = reader.readInt() * 10;
				int y1 = reader.readInt() * 10;
				int x2 = reader.readInt() * 10;
				int y2 = reader.readInt() * 10;
				// A new polyline starts only when this segment does not begin where the last one
				// ended: (1,2)-(3,4) then (3,4)-(5,6) give one line through (10,20), (30,40),
				// (50,60).
				if (x1 != lastX || y1 != lastY) {
					layerStore.addPoint(math.CelestialPosition.createAt(x1, y1), 0, true);
				}
				layerStore.addPoint(math.CelestialPosition.createAt(x2, y2), 0, false);
				lastX = x2;
				lastY = y2;
				break;
			}
			case 301: {
				reader.skipFields(4);
				int xc = reader.readInt();
				int yc = reader.readInt();
				location = new math.CelestialPosition();
				location.setOffsetPair(xc * 10, yc * 10);
				break;
			}
			}
		}
		return true;
	}

	/**
	 * Earlier layer children and counts are cleared first, so a report can be parsed again.
	 * Unknown entry names are ignored; the first reader that returns false aborts with false and
	 * leaves complete false.
	 */
	public final boolean parse(byte buf[]) {
		data = buf;
		complete = false;
		zlib.ZipEntryInput in = new zlib.ZipEntryInput(data);
		flagBits = 0;
		chunkCount = 0;
		layerCounts[0] = 0;
		layerCounts[1] = 0;
		layers[0].clearChildren();
		layers[1].clearChildren();
		while (in.nextEntry()) {
			String name = in.getName();
			boolean ok = true;
			if (name.equals("mlddata.mld")) {
				ok = readMlddata(in);
			} else if (name.equals("lkidata.pda")) {
				ok = readRouteLayer(in, 4);
			} else if (name.equals("rdroutemap.pda")) {
				ok = readRouteLayer(in, 5);
			} else if (name.equals("wgsroutemap.pda")) {
				ok = readRouteLayer(in, 8);
			} else if (name.equals("ghosts.dat")) {
				ok = readGhosts(in);
			} else if (name.equals("layers.txt")) {
				ok = readLayerList(in, 0);
			} else if (name.equals("routelayers.txt")) {
				ok = readLayerList(in, 1);
			} else if (name.startsWith("layer_")) {
				ok = readLayer(in, 0);
			} else if (name.startsWith("routelayer_")) {
				ok = readLayer(in, 1);
			}
			if (!ok) return false;
		}
		// pathSpec may come from the constructor or from a metadata type-1 row; if it does not
		// split into three parts, parse fails.
		if (!parseKey()) return false;
		complete = (flagBits & 3) == 3;
		return complete;
	}

	public final void mergeLayers(game.KRT.PolylineEditor src) {
		layerStore.copyFrom(src);
	}

	public final void setFields(math.CelestialPosition c, int gx, int gy, boolean swap, int gi, int gc, String gn) {
		center = c;
		gridX = gx;
		gridY = gy;
		swapAxes = swap;
		groupIndex = gi;
		groupCount = gc;
		groupName = gn;
	}

	public final String getKey() {
		StringBuffer buf = new StringBuffer();
		if (!parseKey()) return null;
		buf.append(regionName);
		buf.append("/");
		buf.append(projectName);
		buf.append("//");
		buf.append(fileName);
		return buf.toString();
	}

	/**
	 * "reg/proj/file.x" gives region "reg", project "proj" and file "file.x". "a/b/" fails for its
	 * empty file part, "a/b/c/d" keeps "c/d" as the file, and empty region or project parts are
	 * accepted. getKey rebuilds the key with a double slash before the file.
	 */
	private boolean parseKey() {
		if (pathSpec == null) return false;
		int i1 = pathSpec.indexOf('/');
		if (i1 < 0) return false;
		int i2 = pathSpec.indexOf('/', i1 + 1);
		if (i2 < 0) return false;
		int len = pathSpec.length();
		if (len == i2 + 1) return false;
		regionName = pathSpec.substring(0, i1);
		projectName = pathSpec.substring(i1 + 1, i2);
		fileName = pathSpec.substring(i2 + 1, len);
		return true;
	}
}
