package game.MEDIA;

import game.CMidlet;
import game.CallbackTimer;
import game.DataStore;
import game.DeviceInfo;
import game.GuiResources;
import game.StringManager;
import game.TaskThread;
import game.TextUtil;
import game.TimerCallback;
import game.IO.Connection;
import game.IO.ConnectionListener;
import game.NAV.NavItem;
import game.NAV.Navigator;
import game.UI.Callback;
import game.UI.CommandListener2;
import game.UI.ListMenu;
import game.UI.MenuItem;
import game.UI.TextField2;
import game.UI.ProgressUi;
import game.UI.WidgetScreen;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.media.Manager;

public final class AudioPlayer implements ConnectionListener, CommandListener2, TimerCallback, Callback, Runnable {
    private static AudioPlayer instance;
    private Object stateLock;
    private Object queueLock;
    public AudioPlayer(){
        stateLock = new Object();
        queueLock = new Object();
        sampleQueue = new int[40];
        enabled = true;
        segmented = false;
        lastPrimeTime = lastSampleTime = TextUtil.currentTimeInt();
        resetState();
    }

    private boolean enabled;
    private boolean segmented;
    private boolean reloading;
    private boolean promptShown;
    private String trackId;
    private String trackTitle;
    private int trackFlags;
    private String currentId;
    private byte[] data;
    private int mediaFormat;
    private int tableOffset;
    private int entryCount;
    private int bodyOffset;
    private int indexOffset;
    private int dataOffset;
    private int sampleTotal;
    private boolean hasSamples;
    private byte[][] sampleCache;
    private int[] sampleLengths;
    private int[] sampleFlags;
    private int capabilities;
    private int capsPrimary;
    private int capsSecondary;
    private boolean nativeOk;
    private boolean supportsPlayer;
    private PlayerController listener;
    private String wavMime;
    private String mp3Mime;
    private String midiMime;
    private String toneMime;
    private String amrType;
    public static ListMenu menu;
    private InputStream playStream;
    private InputStream prefetchStream;
    private int prefetchSample;
    private int currentSample = -1;
    private int cursor;
    public boolean playing;
    private boolean prefetchMode;
    private boolean streamingMode;
    private WidgetScreen debugLog;
    private int volume;
    private Navigator navigator;
    private int lastSampleTime;
    private int lastPrimeTime;
    private int segmentCount;
    private int segmentLength;
    private Connection downloader;
    private String cachePath;
    private int segmentIndex;
    private int chunkCounter;
    private int totalBytes;
    private int bytesWritten;
    private TextField2 progressDialog;
    private boolean stopping;
    private String[] serverTypes;
    private int[] replies = new int[8];
    private int pendingCmd;
    private int nextCmdId;
    private int requestId;
    private Connection socket;
    private boolean needReconnect;
    private Object replyLock = new Object();
    private int[] sampleQueue;
    private int queueHead, queueTail;
    private boolean headerLoaded;

    // Large samples are split into chunks of this size, stored after the regular samples.
    private static final int LARGE_SAMPLE_SIZE = 20480;

    public final void run() {
        byte []buf = new byte[32];
        debug("thd ENTRY");

        Connection ct = socket;
        while (ct != null && ct==socket
                && ct.receiveBytes(-1, false, buf, 4)==4){
            debug("recv reply "+buf[0]+" "+buf[1] );
            switch (buf[0]){
                case 1:
                case 2:
                case 3:
                    synchronized (replyLock){
                        replies[buf[0]] = buf[1];
                        replyLock.notifyAll();
                        break;
                    }
                case 16:
                    byte status=buf[1];
                    int cid=Connection.readShort(buf, 2);
                    if (status!=4 && status!=1) break;
                    if (cid!=pendingCmd) break;
                    pendingCmd = 0;
                    onMediaFinished();
                    break;

            }
        }

        needReconnect = true;
        resetState();

        debug("thd EXIT");
    }

    private static String getAudioVersion() {
        return CMidlet.instance.getAppProperty("AppAudioVersion");
    }

    static byte[] fetchSample(AudioPlayer s, int sample) {
        return s.getSampleBytes(sample);
    }

    static void log(AudioPlayer s, String a) {
        s.debug(a);
    }

    static int getSampleTotal(AudioPlayer s) {
        return s.sampleTotal;
    }

    static int getMediaFlags(AudioPlayer s) {
        return s.mediaFormat;
    }
    
    static InputStream getPrefetchStream(AudioPlayer s) {
      return s.prefetchStream;
    }

    static int getVolume(AudioPlayer s) {
        return s.volume;
    }

    public final void returnToMenu() {
        if (downloader != null && progressDialog!=null) {
            progressDialog.deleteOrClear();
            return;
        }
        promptShown = false;
        showMenu();
    }
    
    public static boolean isMuted() {
        return DataStore.voiceMuted;
    }
    
    public static void startPlayback() {
        if (DeviceInfo.audioEnabled && !getInstance().needsData() && !getInstance().canStream()) {
            getInstance().promptDownload();
        } else {
            CMidlet.runStep();
        }
    }
    
    public static void reloadData() {
        getInstance().loadData();
    }
    
    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    public final int initialize() {
        try {
            supportsPlayer = Manager.getSupportedContentTypes(null) != null;
        } catch (Throwable t) {
            supportsPlayer = false;
        }
        nativeOk = DeviceInfo.windowsFlag ? serverAvailable() : false;
        if (supportsPlayer && listener == null) {
            listener = new PlayerController(this, null);
        }
        if (supportsPlayer || nativeOk) {
            initTypes();
        }
        return (supportsPlayer ? 1 : 0) | (nativeOk ? 2 : 0);
    }

    private int findSample(int value) {
        if (data == null) return -1;
        if (value == -1) return -1;
        int off = tableOffset;
        for (int i = 0; i < entryCount; i++, off += 7) {
            int key = Connection.readInt(data, off );
            if (key == value) return i;
        }

        return -1;
    }

    private boolean needsData() {
        if (currentId != null && currentId.equals("---")) {
            return true;
        }
        if (DataStore.audioMode != 0 && hasSampledMedia()) return false;
        if (data != null && data.length > 0) return true;
        return false;
    }

    private boolean loadData() {
        currentId = DataStore.readStringField(4, 0);
        data = DataStore.readRecordQuiet(4, 1);
        if ("".equals(currentId)) { currentId = null; data = null; } // no voice stored: records read back empty
        if ( !loadHeader() ) {
            clearData();
        }
        if ( data == null && !hasSampledMedia()) {
            data = Connection.readResource("/res/audio.aut");
            currentId = "default";
            if ( !loadHeader()  ) {
                clearData();
            }
        }
        if ( ( (currentId != null) && currentId.equals("---")) ) {
            return true;
        }
        if ( (data != null)) {
            return true;
        }
        return false;
    }

    private boolean loadDefaultData() {
        data = Connection.readResource("/res/audio.aut");
        if ( !loadHeader()  ) {
            clearData();
        }
        if ( (data != null)) {
            return true;
        }
        return false;
    }

    // Header: "GAUD", 13, 1, 8-byte version, then format flags and the table/index/data offsets.
    private boolean parseHeader(byte[] header, boolean full) {
        if (header == null) return false;
        if (header.length == 0 ) { mediaFormat = 0; return true; }
        if (header.length < 48) return false;
        if (header[0] != 'G' || header[1] != 'A' || header[2] != 'U' || header[3] != 'D') return false;
        if (header[4] != 13 || header[5] != 1) return false;
        String version = TextUtil.decodeAscii(header, 6, 8);
        if (!version.equals(AudioPlayer.getAudioVersion())) return false;
        if (full) {
            mediaFormat = Connection.readShort(header,  14);
            tableOffset = Connection.readInt(header, 16);
            entryCount = Connection.readShort(header, 20);
            bodyOffset = Connection.readInt(header,22);
            indexOffset =Connection.readInt(header, 28);
            sampleTotal = Connection.readShort(header,32);
            dataOffset = Connection.readInt(header,34);
            hasSamples = Connection.readByte(header, 40) != 0;
        } else if (mediaFormat !=Connection.readShort(header, 14)){
          return false;
        }
        segmentLength = Connection.readByte(header, 38);
        segmentCount = Connection.readByte(header, 39);

        if ((mediaFormat & capabilities) == 0 && DataStore.offsetX == 0){
          return false;
        }

        return true;
    }

    private boolean loadHeader() {
        if ( !parseHeader(data, true)) return false;
        if ( !readIndex() ) return false;
        return true;
    }

    private static boolean isSpecialDevice() {
        if (DeviceInfo.modelCode == 156
        		|| DeviceInfo.modelCode == 153
        		|| DeviceInfo.modelCode == 154
        		|| DeviceInfo.modelCode == 155
        		|| DeviceInfo.modelCode == 157
        		|| DeviceInfo.modelCode == 170
        		|| DeviceInfo.modelCode == 172
        		) return true;
        return false;
    }

    private boolean readIndex() {
        int off = indexOffset;
        int cnt = sampleTotal;
        if (cnt < 0) return false;
        if (cnt > 0) {
            if (data == null || off < 0 || off > data.length) return false;
            if (cnt > (data.length - off) / 9) return false;
        }
        sampleCache = new byte[cnt][];
        sampleLengths = new int[cnt];
        sampleFlags = new int[cnt];
        for (int i = 0; i < cnt; i++) {
            sampleLengths[i] =Connection.readInt(data, off +4);
            sampleFlags[i] =Connection.readShort(data, off +7);
            if (sampleLengths[i] < 0) return false;
            off += 9;
        }
        return true;
    }

    private void clearData() {
        data = null;
        mediaFormat = 0;
        sampleTotal = 0;
        sampleCache = null;
        sampleLengths = null;
        sampleFlags = null;
    }

    public final int getCapabilities() {
        return capabilities;
    }
    
    private int scanTypes(int list) {
        String[] types = list==1 ? getPlayerTypes() : getServerTypes();
        if (types == null) return 0;
        int result = 0;
        for (int i = 0; i < types.length; i++) {
            if ( (types[i].equals("audio/wav")) || (types[i].equals("audio/x-wav")) ) {
                wavMime = types[i];
                result |= 0x1;
                if (DeviceInfo.modelCode == 151 || (DeviceInfo.isLegacy && DeviceInfo.altDevice)) {
                  result |= 0x4;
                }
            }
            if (types[i].equals("audio/wav-pcm")) result |= 0x1;
            if (types[i].equals("audio/wav-gsm")) result |= 0x4;
            if (types[i].equals("audio/midi")) {
                midiMime = types[i];
                result |= 0x100;
            }
            if ((types[i].equals("audio/x-tone-seq")) && DeviceInfo.modelCode!=151 ) {
                toneMime = types[i];
                result |= 0x2;
            }
            if (types[i].equals("audio/mpeg3") || types[i].equals("audio/mpeg") || types[i].equals("audio/mp3")) {
                mp3Mime = types[i];
                result |= 0x8;
            }
            if (types[i].equals("audio/amr")) {
                amrType = types[i];
                result |= 0x40;
            }
            if (types[i].equals("audio/amr-wb")) result |= 0x200;
        }

        if ( DeviceInfo.modelCode == 401) {
          result &= ~8;
        }

        return result;
    }

    private void initTypes() {
        wavMime = "audio/x-wav";
        midiMime = "audio/midi";
        toneMime = "audio/x-tone-seq";
        mp3Mime = "audio/mp3";
        amrType = "audio/amr";

        capsPrimary = scanTypes(1);
        capsSecondary = scanTypes(2);
        capabilities = capsPrimary | capsSecondary;
    }

    private boolean canStream() {
        return DeviceInfo.windowsFlag && !nativeOk;
    }

    // Connects to the local media server; it greets with a magic word followed by its content types.
    private boolean connectServer() {
        byte[] reply = new byte[4];
        if (needReconnect) disconnectServer();

        if (socket==null){
            Connection  n = null;
            try {
                n = Connection.open( "socket://127.0.0.1:8103" );
            } catch (Throwable t) {
                n = null;
            }
            boolean ok = false;
            if (n!=null) {
                int typesCount;
                if ((n.receiveBytes(2000, false, reply, 4) == 4)
                  && Connection.readInt(reply,0)==-15562326
                  && ((typesCount=TextUtil.parseIntOrZero(n.readLine(2000)))>=0)
                ){
                    String []types= new String[typesCount];
                    int i=0;
                    for (;i<typesCount && (types[i]=n.readLine(2000))!=null; i++) {
                    }
                    if (i>=typesCount){
                        ok = true;
                        serverTypes = types;
                    }
                }

                if (ok){
                    socket = n;
                    needReconnect = false;
                    int i=0;
                    for (;i<replies.length;i++ ) replies[i] = -1;
                    TaskThread thread = TaskThread.newThread(this);
                    thread.start();

                } else {
                    n.close();
                }
            }
        }

        if (socket==null) return false;
        return true;
    }

    private void disconnectServer() {
        if (socket!=null) socket.close();
        socket = null;
        pendingCmd = 0;
        nextCmdId=0;
        resetState();
    }

    private boolean waitReply(int mod) {
        int tm = TextUtil.currentTimeInt() + 5000;

        while (tm - TextUtil.currentTimeInt() >= 0) {
            synchronized (replyLock){
                if (replies[mod] >= 0) break;
                try{replyLock.wait(1000); } catch (Throwable t) {}
            }
            continue;
        }

        int reply = replies[mod];
        debug("waitreply="+reply+"  cmd="+mod);

        replies[mod] = -1;

        if (reply < 0) {
            disconnectServer();
            return false;
        } else if (reply == 0) {
            return true;
        }

        return false;
    }

    private boolean serverAvailable() {
        if (DeviceInfo.windowsFlag)
        if (connectServer()) return true;
        return false;
    }
    
    private boolean playWm() {
        byte []cmd = new byte[32];

        debug("wmPlay 1");
        if (!serverAvailable()) return false;
        if (nextCmdId==0) return false;

        pendingCmd = nextCmdId;
        nextCmdId = 0;

        cmd[0] = 2;
        cmd[1] = 121;
        Connection.writeShort(cmd, 2, pendingCmd);
        cmd[4] = (byte)this.volume;
        if (!socket.sendBytes(cmd,0, 32)){
            disconnectServer();
            return false;
        }
        if (!waitReply(2)) return false;
        return true;
    }
    
    private boolean prefetchWm(String mime) {
        byte []cmd = new byte[32768];

        debug("wmPrefetchMedia 1");

        if (!serverAvailable()) return false;
        requestId++;
        if (requestId>100000) requestId = 1;
        nextCmdId = requestId;

        cmd[0] = 1;
        cmd[1] = 121;

        Connection.writeShort(cmd, 2, nextCmdId);
        cmd[4] = (byte)this.volume;
        Connection.writeString(cmd,5, mime,24 );
        if (!socket.sendBytes(cmd,0, 32)){
            disconnectServer();
            return false;
        }

        // Stream the media as length-prefixed blocks; a zero length ends it.
        int dread;
        do {
            try {
                dread = prefetchStream.read(cmd, 2, cmd.length-2 );
            } catch (Throwable t) {
                dread = 0;
            }
            if (dread < 0) dread = 0;
            Connection.writeShort(cmd,0,dread);

            if (!socket.sendBytes(cmd,0, dread+2)) {
                return false;
            }
        } while (dread != 0);

        socket.flush();

        if (!waitReply(1)) return false;
        return true;
    }

    public final String getMediaType(boolean midi) {
        String type = null;
        if (midi && (capabilities & 0x2) != 0) {
          type="ton";
        } else if (DeviceInfo.modelCode == 128 ) {
          type= "amr";
        } else if (DeviceInfo.modelCode == 151 ) {
          type= "gsms";
        } else if (DeviceInfo.isLegacy) {
          type= (capabilities & 0x40) != 0 ? "amr" : "gsm";
        } else if ((capabilities & 0x8) != 0) {
          type= (DeviceInfo.altDevice || isSpecialDevice()) ? "mpb" : "mpa";
        } else if ((capabilities & 0x4) != 0 ) {
          type= (DeviceInfo.gsmCompat || DeviceInfo.gsmCompat2) ? "gsm8" : "gsm";
        } else if ((capabilities & 0x40) != 0) {
          type= "amr";
        } else if ((capabilities & 0x1) != 0) {
          type= "pcm8";
        }
        
        switch (DataStore.offsetX){
          case 1: type = "mpa"; break;
          case 2: type = "mpb"; break;
          case 3: type = "amr"; break;
          case 4: type = "pcm8"; break;
          case 5: type = "gsm"; break;
          case 6: type = "amrs"; break;
          case 7: type = "gsms"; break;
          case 8: type = "gsm8"; break;
        }

        return type;
    }
    
    public final String getPlayMode() {
      chooseMode();
      if (prefetchMode) return "prefetch";
      else if (streamingMode) return "streaming";
      else return "none";
    }

    public final String[] getPlayerTypes() {
        if (listener==null) return null;
        return PlayerController.getContentTypes();
    }
    
    public final String[] getServerTypes() {
        if (!serverAvailable()) return null;
        return serverTypes;
    }
    
    public final void accept(MenuItem cmd) {
        switch (cmd.id) {
          case 16001:
          case 21: releaseMidlet(); return;
          case 148: onContinue(); return;
          default:
            if (cmd.id<9000 || cmd.id>=9999) return;
        }

        trackTitle =  cmd.describe(true);
        trackId = (String) cmd.data;
        trackFlags = cmd.extraFlags;
        if (trackId != null) {
            if ( promptShown || currentId == null || !trackId.equals(currentId) || data == null) {
                startTrack();
            } else {
                TextField2.createFromString("\u0005" + trackTitle + "\u0006\n" + StringManager.getText(144),
                        StringManager.getText(145), 1025, this);

            }
        }
    }
    
    private InputStream openStream(final int sample) {
        if (data == null) return null;
        final byte[] bytes = getSampleBytes(sample);
        if (bytes == null) return null;

        // In streaming mode the stream continues with the following queued samples.
        if (streamingMode) return new InputStream() {
            private final AudioPlayer owner;
            byte []current = bytes;
            int position;
            boolean finished;

            {
                owner = AudioPlayer.this;
            }

            public final int available() throws IOException {
                return current.length - position;
            }

            public final void close() throws IOException {
            }

            public final void mark(int limit) {}

            public final boolean markSupported() {
                return false;
            }

            public final int read(byte[] buffer) throws IOException {
                return read(buffer, 0, buffer.length);
            }

            public final int read(byte[] buffer, int offset, int length) throws IOException {
                int cnt=0;
                int c;
                for (; cnt < length; cnt++) {
                    c = read();
                    if (c<0) break;
                    buffer [offset + cnt] = (byte)c;
                }
            
                if (finished && cnt == 0) {
                    return -1;
                } 
                return cnt;
            }
            
            public final int read() throws IOException {
                if (finished) {
                    return -1;
                } else if (position < current.length) {
                    return current[position++]&0xFF;
                }
                
                byte[] next = null;
                int id;
                while ((id= owner.dequeueSample())>=0){
                    next = AudioPlayer.fetchSample(owner, id); 
                    if (next!=null && next.length>0) break;
                }
          
                log(AudioPlayer.this,"nextStream: " + (id));
                if (next == null) {
                    finished = true;
                    return -1;
                } else {
                    current = next;
                    position = 0;
                    if (id < 1 + getSampleTotal(owner)
                      && AudioPlayer.getMediaFlags(owner) == 0x40) {
                        position += 6;
                        if (position >= current.length) {
                            finished = true;
                            return -1;
                        }
                    }
                }
                return current[position++]&0xFF;
            }

            public final void reset() throws IOException {
                position = 0;
            }


            public final long skip(long count) throws IOException {
                int pos;
                for (pos=0; pos<count&&read()>=0; pos++) {}
                return pos;
            }
        };
        
        return new ByteArrayInputStream(bytes, 0, bytes.length);
    }

    private byte[] getSampleBytes(int sample) {
        if (downloader!=null) return null;
        if (sample<0) return null;
        
        byte[] result;
        if (sample >= sampleTotal) {
            if (!hasSamples) return null;
            if (!streamingMode) {
                if (sample != sampleTotal) return null;
                int tot = 0;
                int i=0;
                for (; i<sampleTotal; i++) {
                    if (sampleFlags[i] == 0) {
                        tot = sampleLengths[i];
                    }
                }
                
                result = new byte[tot];
                int off=0;
                for (int id=sampleTotal; off <tot; id++) {
                    byte[] ssample;
                    if ((ssample=DataStore.readRecordQuiet(4, 3+id)) ==null 
                             || off + ssample.length> tot) return null;
                  System.arraycopy(ssample, 0, result, off, ssample.length);
                  off+=ssample.length;
                }
            } else {
                result = DataStore.readRecordQuiet(4, 3+sample);
            }
            debug(" samWEL=" + (sample-sampleTotal) + " len=" + result.length);
            return result;
        }
        
        if (sampleCache == null) return null;
        result = sampleCache[sample];
        if (result == null) {
            if (data == null || data.length<=dataOffset) {
                result = DataStore.readRecordQuiet(4, 3 + sample); 
            } else {
                int o = dataOffset;
                for (int i=0; i < sample; i++) o+= sampleLengths[i];
                result = TextUtil.copyBytes(data,o,sampleLengths[sample]);
            }
            
            boolean enln = !DeviceInfo.noCacheDevice;
            if (enln && sampleFlags[sample]!= 0) sampleCache[sample] = result;
        }
        
        debug(" sam=" + sampleFlags[sample] + " len=" + result.length);
        return result;
    }

    private static boolean writeSample(int index, byte[] bytes, int off, int count) {
        if (bytes == null) return false;
        if (!DataStore.writeBytes(4, 3+index, bytes, off, count)) return false;
        return true;
    }
    
    public final int dequeueSample() {
        synchronized (sampleQueue) {
            if (queueTail == queueHead) {
                return -1;
            } else {
                int id = sampleQueue[queueHead];
                queueHead++;
                if (queueHead >= 40) queueHead = 0;
                debug("getSample " + (id));
                return id;
            }
        }
    }
    
    private boolean playLoop() {
        boolean ok;
        synchronized (stateLock){
            ok = false;
            try {
                boolean started = false;
                while (prefetchStream != null || prefetchNext()) {
                    if (startPlay()){
                        started = true;
                        break;
                    }
                }

                if (started) {
                    if (prefetchMode) prefetchNext();
                    ok = true;
                }
            } catch (Throwable exc) {}
            playing = ok;
            if (stopping && !ok) abort();

        }
        return ok;
    }
    
    private boolean prefetchMedia(final int newSample) {
        debug("prefetchMedia-1");

            prefetchStream = openStream(newSample);
            if (prefetchStream == null) {
                return false;
            }
            String mime;
            switch (mediaFormat & 0x3FF) {
              case 1: mime = wavMime; break;
              case 2: mime = toneMime; break;
              case 4: mime = wavMime; break;
              case 8: mime = mp3Mime; break;
              case 0x40: mime = amrType; break;
              case 0x100: mime = midiMime; break;
              default: return false;
            }
            this.prefetchSample = (newSample < sampleTotal) ? sampleFlags[newSample]: 0;
            volume = computeVolume();

            boolean ok;
            if (nativeOk){
                ok = prefetchWm(mime);
            } else if (supportsPlayer) {
                ok = listener.createPlayer(mime);
            } else {
                ok = false;
            }

            if (ok) {
                return true;
            } else {
                if (prefetchStream != null) {
                    try {
                        prefetchStream.close();
                    } catch (Throwable t) {
                    }
                }
                prefetchStream = null;
            }
            return false;
    }

    private boolean prefetchNext() {
        for (;;){
            int id;
            if ((id=dequeueSample())<0) break;
            if (prefetchMedia(id)) return true;
        }
        return false;
    }

    private int computeVolume() {
        if (DataStore.voiceMuted) return 0;

        int vol;
        int lev;
        int td = (navigator==null) ? 0 : navigator.totalDistance;

        if (td < 50000) lev = 0;
        else if (td < 75000) lev = 1;
        else if (td < 100000) lev = 2;
        else if (td < 125000) lev = 3;
        else if (td < 150000) lev = 4;
        else lev = 5;

        vol = DataStore.volume;
        lev = vol + (DataStore.scoreWeights[lev] - 5) * 10;
        if (lev > 100) lev = 100;
        if (lev < 0) lev = 0;
        if (lev < 10 && vol > 0) lev = 10;
        vol = lev;

        return vol;
    }
    
    private void nextSample() {
        if (cursor >= entryCount) cursor = 0;
        queueEntries(cursor++);
    }
    
    private void nextSegment() {
        if (cursor >= sampleTotal) cursor = 0;
        enqueueSample(cursor++);
    }

  public final void toggleMute() {
    setMuted( !DataStore.voiceMuted);
  }

  public final void setMuted(boolean muted) {
    DataStore.voiceMuted = muted;
    DataStore.saveProfile();
    volume = computeVolume();
    if (nativeOk) return;
    if (supportsPlayer) listener.stopPlayer();
  }

    private void playCue() {
        queueEntries(findSample(3044));
    }

    private boolean pushSample(int sid){
        if (DataStore.voiceMuted) return false;
        synchronized (sampleQueue) {
            debug("addSample-1 " + sid);
            int nl = this.queueTail+1;
            if (nl>=40) nl=0;
            if (nl == this.queueHead) {
                debug("addSample-FULL");
                return false;
            }

            this.sampleQueue[this.queueTail] = sid;
            this.queueTail = nl;
            return true;
        }
    }

    private void resetQueue(){
        synchronized (sampleQueue) {
            queueHead = queueTail = 0;
        }
    }

    private void debug(String a){
        if (debugLog!=null){
            synchronized (debugLog){
                debugLog.addMessage(a);
            }
        }
    }

    private void chooseMode() {
        if (DataStore.offsetY==0) {
            if (isSpecialDevice() || DeviceInfo.modelCode==181 || DeviceInfo.modelCode==158 || DeviceInfo.modelCode==190 || DeviceInfo.modelCode==128 || (DeviceInfo.isLegacy && (capabilities & 0x40) != 0)) {
                prefetchMode = false; streamingMode=true;
            } else if (DeviceInfo.noStreaming){
                prefetchMode = false; streamingMode=true;
            } else {
                streamingMode=false; prefetchMode=true;
            }
        } else{
            prefetchMode = DataStore.offsetY==1;
            streamingMode = DataStore.offsetY==2;
        }
    }
    
    private boolean canPlay() {
        if (!enabled || !isAvailable()) return false;
        if (downloader!=null) return false;
        if (navigator == null) navigator = Navigator.getInstance();
        return true;
    }

    public final boolean isAvailable(){
        if ((capabilities & 0x4f) != 0) return true;
        return false;
    }

    public final boolean hasSampledMedia() {
        if ((capabilities & 0xfefd) != 0) return true;
        return false;
    }
    
    private void ensurePlaying() {
        debug("startIfNotPlaying "  + playing);
        synchronized(stateLock) {
            if (playing) return;
            playing = true;
            chooseMode();
            CallbackTimer.scheduleOnce(this, 10);
        }
    }
    
    private boolean startPlay() {
        debug("playMedia-1");
        playStream = prefetchStream; currentSample = prefetchSample;
        prefetchStream = null; prefetchSample = -1;
        volume = computeVolume();

        boolean ok;
        if (nativeOk){
            ok = playWm();
        } else if (supportsPlayer){
            ok = listener.startPlayer();
        } else {
            ok = false;
        }

        if (ok) return true;
          
        if (playStream != null) try {playStream.close(); } catch (Throwable t) {}
        playStream = null;
        currentSample = -1;
        return false;
    }

    private void abort() {
        stopping = true;
        CMidlet.collectGarbage();
        nextSample();
        ensurePlaying();
    }

    private boolean enqueueSample(int sam) {
        if (sam  < 0 || sam >= sampleTotal) return false;
        if (sampleFlags[sam] == 0 && hasSamples) {
            int subCount = (sampleLengths[sam]+LARGE_SAMPLE_SIZE-1) / LARGE_SAMPLE_SIZE;
            for (int i = 0; i < subCount; i++) {
                pushSample(sampleTotal + i);
            }
            return true;
        }
        
        return pushSample(sam);
    }

    private void queueEntries(int st) {
        if (st < 0) return;
        if (st  >= entryCount) return;
        int off = tableOffset + st*7;
        int i0 = Connection.readShort(data, off + 5);
        int i1 = (st+1 == entryCount) ? dataOffset - bodyOffset :Connection.readShort(data, off + 5 + 7);
        int len =i1 - i0;
        if (len<=0 || len>16) return;
        int i, index = i0 + bodyOffset;
        for (i = 0; i < len; i++, index++) {
            int sample = Connection.readByte(data, index);
            enqueueSample(sample);
        }
    }
    
    private boolean applyFlags(int flags) {
        int next = 0;
        int address, esc2;

        address = flags & 0x7FFFFFF;
        esc2 = (address >> 15) & 0xFFF;
        if (esc2 > 10) {
            address &= 0xF8007FFF;
            address |= 0x30000;
        }
        
        int digital = findSample(address & 0x7FFFFFF);
        NavItem m = navigator.currentItem();
        if (digital < 0 || m == null) return false;

        ProgressUi.applyBacklight(3, 10000);

        switch ((flags >> 27) & 0x7) {
        case 2: queueEntries(findSample(0x3E1)); break;
        case 3: queueEntries(findSample(0x3E0)); break;
        }

        if (0 != (flags & 0x40000000)) {
          if (m.atTrafficLights ) queueEntries(findSample( 9191));
          if (m.isUTurn ) queueEntries(findSample( 10215));
        }

        if (esc2 > 10) {
            address = DataStore.altCodes ? 0x3dd : 0x3de;
            queueEntries(findSample(address | (esc2 << 15)));
        }

        queueEntries(digital);
        if (m.isOneWay) queueEntries(findSample(0x3e2 | (m.routeNumber << 10)));
        int sideType = (m.sideType==53 || m.sideType==54) ?1:0;
        if (m.hasSecondary && sideType==0) {
            next=10;
        } else if (m.isLeftSide ) {
            next=13;
        } else if (m.isHighlighted ) {
            next=14;
        }

        if (address != 11) {
            if (next != 0) {
                queueEntries(findSample(999 | (next << 10)));
            } else {
                NavItem following = navigator.nextItem();
                if ((flags & 0x80000000) != 0 && following != null) {
				    int adr;
				    if ((adr = findSample(following.sizeLimit | 0x20000)) <= 0)
					  adr = findSample(following.sizeLimit);
				    if (adr <= 0) return true;
				    queueEntries(findSample(997));
				    queueEntries(adr);
				} else {
				    int len = m.extraCount > 0 ? (int) m.extraCount : m.segments;
				    if (len <= 1 || esc2 >= 800) return true;
				    queueEntries(findSample(996 | (len << 10)));
				}
            }
        }
        return true;
    }

    private boolean playSilence() {
        clearData();
        data = new byte[0];
        mediaFormat = 0;
        return selectTrack("---");
    }
    
    public final void onMediaFinished() {
        debug("finishedMedia");
        try {
            playStream.close();
        } catch (Throwable t) {}
        playStream = null;
        currentSample = -1;
        CallbackTimer.scheduleOnce(this, 10);
    }

    public final synchronized void playNext(boolean forced) {
        if (!canPlay()) return;
        if (forced && navigator.isFinished()) return;
        if (currentSample == 0) return;
        if (TextUtil.currentTimeInt() - lastPrimeTime < 10000) return;

        lastSampleTime = TextUtil.currentTimeInt();
        synchronized (queueLock) {
            if (applyFlags(navigator.nextPrompt(forced))) {
                ensurePlaying();
            }
        }
    }

    public final synchronized void playIfIdle() {
        if (!canPlay()) return;
        if (navigator.isFinished()) return;
        if (currentSample == 0) return;
        if (TextUtil.currentTimeInt() - lastSampleTime < 2000) return;
        lastPrimeTime = TextUtil.currentTimeInt();
        synchronized (queueLock) {
            if (applyFlags(navigator.nextIdlePrompt())) {
                ensurePlaying();
            }
        }
    }

    public final synchronized void seek(int value) {
        if (!canPlay()) return;
        
        if (navigator.isFinished()) return;
        int index= findSample(value);
        if (index < 0) return;
        
        synchronized(queueLock) {
            queueEntries(index);
            ensurePlaying();
        }
    }
    
    public final void restart() {
        int target = this.segmented ? 0xB : 0;
        seekSample(target);
    }
    
    private boolean seekSample(int sample) {
        synchronized(queueLock) {
            for (int i = 0; i < this.sampleTotal; i++) {
                if (this.sampleFlags[i] == sample) {
                    enqueueSample(i);
                    this.ensurePlaying();
                    return true;
                }
            }
            return false;
        }
    }
    
        
    private boolean resetState() {
        synchronized(stateLock) {
            resetQueue();
            playing = false;
            currentSample = -1;
        }
        return true;
    }
    
    private boolean usesMidi() {
        if ((capabilities & 0x102) != 0) return true;
        return false;
    }
    
    public final void onTick(Timer t) { 
        playLoop(); 
    }

  private void startTrack() {
    boolean tone = (trackFlags & 0x102) != 0;
    
    if (tone && loadDefaultData() && selectTrack(trackId)) {
      handleError(0, null);
      return;
    }

    String suffix = getMediaType(tone);
    cachePath = new StringBuffer("/n4adata/audio_").append(getAudioVersion()).append("/").append(trackId).append("_").append(suffix).toString();


    segmentIndex = chunkCounter = totalBytes = bytesWritten = 0;
    headerLoaded = false;

    progressDialog = TextField2.createFromString("\u0005" + trackTitle + "\u0006\n"
          + StringManager.getText(150), StringManager.getText(204), 17827330, this);

    startDownload();
  }

  private void releaseMidlet() {
    if ( promptShown) {
      CMidlet.runStep();
    }
  }
  private boolean selectTrack(String trackId) {
    DataStore.deleteStore(4);
    DataStore.writeStringRecord(4, 0, trackId);
    if (!DataStore.writeBytesRecord(4, 1, data)) return false;
    this.currentId = trackId;
    return true;
  }

  private void promptDownload() {
    promptShown = true;
    TextField2.createFromString(StringManager.getText(146), StringManager.getText(145),
          1025, this);
  }

  private void startDownload() {
    String fullPath;
    if (segmented) {
      if (segmentIndex > 0 && segmentIndex == segmentCount) {
        handleError(0, "");
        return;
      }

      fullPath = new StringBuffer(cachePath).append("_").
            append(TextUtil.formatPadded(segmentIndex, 2)).append(".dat").toString();
      segmentIndex++;
    } else {
      fullPath = new StringBuffer(cachePath).append(".dat").toString();
    }

    downloader = new Connection(fullPath, null, false, this);
    downloader.enableProgress();
    downloader.start();
  }

  private void handleError(int code, String message) {
    StringBuffer err = new StringBuffer();
    err.append("\u0005");
    err.append(trackTitle);
    err.append("\u0006\n");
    reloading = (code == 0);
    if (data == null) reloading = false;

    if ( !reloading) {
      clearData();
      if (headerLoaded) DataStore.deleteRecord(4, 1);
      loadData();
      DataStore.closeStore(4);

      if (code == 10012) {
        err.append(Connection.errorText());
        TextField2.createStyled(err.toString(), 18, this);
      } else {
        if (code == 10002) {
          err.append(StringManager.getText(151));
        } else if (code == 10013) {
          err.append(StringManager.getText(152));
        } else {
          err.append(StringManager.getText(153));
          err.append(":\n\n");
          err.append(message);
        }

        TextField2.create(err.toString(), this);
      }
    } else {
      DataStore.closeStore(4);
      err.append(StringManager.getText(154));
      TextField2.createFromString(err.toString(), StringManager.getText(145), 768, this);
      restart();
    }

    if (progressDialog != null) progressDialog.resetBlink();
    progressDialog = null;
  }

  private void showMenu()  {
    if (menu == null) {
      menu = new ListMenu(302, this);
      menu.updateInputMode();
      menu.setFlag(37748737, true);
      menu.setFlag(1572864, true);
      menu.setExtraRows(1);
      menu.setIconSet(GuiResources.getFrame0(), true);
      menu.addMenuItem(new MenuItem(148, 2));
      int helpFlags = (hasSampledMedia() ? 1 : 0) | (usesMidi() ? 2 : 0);
      if (DataStore.offsetX != 0) helpFlags = 3;
      StringManager.addHelpItems(menu, helpFlags);
    }

    menu.insertSelectedChar();
    refreshMenu();

    menu.setFlag(4, !promptShown);
    menu.show();
  }

  private void refreshMenu() {
    if (menu == null) return;
    int currIdx = (currentId==null || currentId.equals("---"))? 148 : menu.indexOfData((Object) currentId);
    menu.selectItemById(currIdx, true);
  }

  private void onContinue() {
    playSilence();
    reloading = true;
    retryOrStart();
  }

  private void retryOrStart() {
    if (reloading) {
      DataStore.audioMode = 0;
      DataStore.saveProfile();
    }

    if (reloading && promptShown) {
      releaseMidlet();
    } else {
      refreshMenu();
    }
  }

  public final void onAction(TextField2 dialog, int option) {
    switch (option) {
      case 2:
        CMidlet.forceExit();
        break;
      case 23:
        if (trackId != null) return;
        reloading = true;
      case 20:
        retryOrStart();
        return;
      case 21:
        if (downloader != null) {
          downloader.cancel();
          return;
        }
        break;
      case 22:
        if (trackId != null) {
          startTrack();
          return;
        }
        showMenu();
        return;
      default:
        break;
    }
  }

  public final void onMessage(int msg) {
    if (msg==3) abort();
    else{
      debugLog = new WidgetScreen();
      game.Navigator.showScreen(debugLog);
      debug("test " + (msg));
      debug("curr: " + (prefetchSample)+" "+currentSample);
      debug("queue: " + (playing)+" "+(queueHead)+" "+(queueTail));
      for (int i=queueHead; ; i++ ){
        if (i==queueTail) break;
        debug("q["+i+"] "+(this.sampleQueue[i]));
        if (i+1>=this.sampleQueue.length) i=-1;
      }
      switch (msg) { 
      case 1: nextSegment(); break;
      case 2: playCue(); break;
      default: nextSample();
      }
      ensurePlaying();
    }
  }

  public final boolean onProgress(Connection conn, int arg0, int arg1) {
    if (totalBytes > 0) progressDialog.setProgress(conn.receivedLength + bytesWritten, totalBytes);
    return true;
  }

  public final int onConnectionData(Connection conn) {
    boolean hdLoaded = segmentIndex > 1;
    if (!hdLoaded) data = null;
    byte[] header = conn.readBytes(48);
    if (header == null) return 10016;
    if (!parseHeader(header, !hdLoaded)) return 10014;

    if (!hdLoaded) { 
      int size = dataOffset;
      if (size < 48) return 10014;
      try {
        data = new byte[size];
      } catch (Throwable t) {
        return 10015;
      }
      System.arraycopy(header, 0, data, 0, 48);
      if (!conn.readFully(data, 48, size - 48)) return 10016;
      if (!readIndex()) return 10014;
      data[40] = 1;
      hasSamples = true;
      if (!selectTrack(trackId)) return 10013;
    }


    int code = 0;
    headerLoaded = true;
    int off;
    int sumLength = 0;
    int width = 0;
    int i = 0;
    for (i=0; i < sampleTotal; i++) {
      if (sampleFlags[i] != 0) {
        if (width < sampleLengths[i]) width = sampleLengths[i];
      }
      sumLength += sampleLengths[i];
    }
    if (width < LARGE_SAMPLE_SIZE) width = LARGE_SAMPLE_SIZE;

    CMidlet.collectGarbage();
    if (!hdLoaded) {
      totalBytes = dataOffset + 2 * sumLength;
      if (segmentCount > 0) totalBytes += 48 * (segmentCount - 1);
      off = dataOffset;
    } else {
      off = 48;
    }
    byte[] buffer;
    int sampleNr;
    int oldOffset = bytesWritten;

    try {
      buffer = new byte[width];
      int start;
      int end;
      if (segmented) {
        start = (segmentIndex - 1) * segmentLength;
        end = (segmentIndex + 0) * segmentLength;
        if (end > sampleTotal) end = sampleTotal;
      } else {
        start = 0;
        end = sampleTotal;
      }

      sampleNr = start;

      while (sampleNr < end && code == 0) {
        int next;
        int len;
        if (sampleFlags[sampleNr] == 0) {
          // Big sample: stored as chunks after the regular samples
          len = sampleLengths[sampleNr];
          writeSample(sampleNr, buffer, 0, 0);
          next = sampleNr + 1;
          int offset = 0;
          for (int bSample = 0; offset < len && code == 0; bSample++) {
            int subLen = len - offset;
            if (subLen > LARGE_SAMPLE_SIZE) subLen = LARGE_SAMPLE_SIZE;
            if (!conn.readFully(buffer, 0, subLen)) {
              code = 10016;
              break;
            }

            if (!writeSample(sampleTotal + bSample, buffer, 0, subLen)) {
              code = 10013;
              break;
            }

            bytesWritten += subLen;
            chunkCounter++;
            if (chunkCounter % 4 == 0) onProgress(conn, 0, 0);

            offset = offset + subLen;
            off = off + subLen;
          }
        } else {
          len = sampleLengths[sampleNr];
          for (next = sampleNr + 1; next < end; next++) {
            if (len + sampleLengths[next] > width) break;
            if (sampleFlags[next] == 0) break;
            len += sampleLengths[next];
          }

          if (!conn.readFully(buffer, 0, len)) {
            code = 10016;
            break;
          }

          off += len;

          int offset = 0;
          for (i = sampleNr; i < next; i++) {
            if (!writeSample(i, buffer, offset, sampleLengths[i])) {
              code = 10013;
              break;
            }

            conn.advance();
            bytesWritten += sampleLengths[i];
            chunkCounter++;
            if (chunkCounter % 4 == 0) onProgress(conn, 0, 0);
            offset = offset + sampleLengths[i];
          }
        }
        sampleNr = next;
      }
    } catch (Throwable t) {
      code = 10015;
    }

    bytesWritten = (code != 0) ? oldOffset : bytesWritten + off;
    return code;
  }

  public final void onConnectionDone(Connection conn, int code) {
    if (conn != downloader) return;
    downloader = null;

    if (segmented && code == 0) {
      startDownload();
    } else {
      handleError(code, conn.getMessage());
    }
  }

}
