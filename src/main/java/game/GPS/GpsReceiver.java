/*
 * Reads NMEA sentences from a stream connection on its own thread, checks their checksums and
 * parses position, speed, fix and satellite data into a shared GpsStatus. runLoop opens the
 * connection and sends init commands, then repeatedly calls readSentence and isValidSentence,
 * which dispatches on the five-letter id to a parser. Each parser sets a bit in flags, and the
 * loop uses these bits to judge fix quality. A one-second watchdog timer compares the time with
 * the deadline set around reads and writes, and closes the streams when it passes, which breaks a
 * blocked read. On disconnect the loop retries with growing delays until a listener is set, a
 * probe ends or finished is set.
 */
package game.GPS;

import game.CallbackTimer;
import game.CsvReader;
import game.DataStore;
import game.DateTime;
import game.DeviceInfo;
import game.Navigator;
import game.TextUtil;
import game.TimerCallback;
import game.UI.ProgressUi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class GpsReceiver extends Thread implements TimerCallback {
   private static final char[] sentenceGpgga = new char[]{'G', 'P', 'G', 'G', 'A'};
   private static final char[] sentenceGpgll = new char[]{'G', 'P', 'G', 'L', 'L'};
   private static final char[] sentenceGpgsa = new char[]{'G', 'P', 'G', 'S', 'A'};
   private static final char[] sentenceGpgsv = new char[]{'G', 'P', 'G', 'S', 'V'};
   private static final char[] sentenceGprmc = new char[]{'G', 'P', 'R', 'M', 'C'};
   private static final char[] sentenceGpvtg = new char[]{'G', 'P', 'V', 'T', 'G'};
   /**
    * Shared status object. Its state code is written from this thread and from the watchdog, and
    * sentence parsing runs while holding its lock.
    */
   protected GpsStatus state;
   /**
    * A non-null value ends the run loop and the read loop; finish then notifies threads waiting on
    * it.
    */
   protected Object listener;
   protected boolean connectedOnce;
   protected boolean probeSucceeded;
   protected boolean probeMode;
   protected boolean probingBaudRate;
   protected int timeout;
   protected String url;
   protected boolean keepAlive;
   protected boolean wakeFlag;
   protected int mode;
   private Timer watchdog;
   /**
    * Time by which the current read or write must finish, or 0 when none is pending; the watchdog
    * checks it.
    */
   private int deadline;
   protected boolean gotFix;
   protected int lastFixTime;
   protected boolean noFixWarned;
   protected int lastKeepAlive;
   protected int retryCount;
   protected boolean finished;
   protected boolean connected;
   protected boolean restartRequested;
   /**
    * Bits set by the parsers for the current connection: 1 GGA, 2 GSA, 4 a complete GSV set, 8
    * RMC, 16 VTG. They are cleared on each new connection.
    */
   protected int flags;
   /**
    * Number of the last GSV message accepted in the set being assembled, or 0 when no set is in
    * progress.
    */
   protected int segmentIndex;
   private CsvReader parser;
   private int lineLength;
   /**
    * Holds one line of up to 256 printable characters; lineLength gives the used length.
    */
   private char[] buffer;
   protected StreamConnection connection;
   protected InputStream input;
   protected OutputStream output;
   protected boolean running;
   protected boolean paused;
   protected Object closeLock;
   private boolean timedOut;
   /**
    * Staging slots for the GSV set being assembled, four per message; they are copied to the
    * status only when the last message arrives.
    */
   protected SatelliteSlot[] segments;

   public GpsReceiver(String url, GpsStatus status) {
      this.segments = new SatelliteSlot[12];
      this.segmentIndex = 0;
      this.connection = null;
      this.output = null;
      this.input = null;
      this.closeLock = new Object();
      this.buffer = new char[256];
      this.parser = new CsvReader();
      this.mode = 7;
      this.url = url;
      this.state = status;
   }

   /**
    * Leaves url, state and mode unset for subclasses; with url null, openConnection yields no
    * connection.
    */
   public GpsReceiver() {
      this.segments = new SatelliteSlot[12];
      this.segmentIndex = 0;
      this.connection = null;
      this.output = null;
      this.input = null;
      this.closeLock = new Object();
      this.buffer = new char[256];
      this.parser = new CsvReader();
   }

   public final void setListener(Object listener) {
      this.listener = listener;
   }

   /**
    * Mode 3 opens the connection for reading and writing, with timeouts enabled; subclasses may
    * override this to supply another connection.
    */
   protected StreamConnection openConnection() throws Exception {
      return this.url == null ? null : (StreamConnection)Connector.open(this.url, 3, true);
   }

   /**
    * Guarded by closeLock because both the run thread and the watchdog call it. Closing the
    * streams is what unblocks a read stuck past its deadline.
    */
   protected final void closeStreams() {
      synchronized(this.closeLock) {
         if (this.input != null) {
            try {
               this.input.close();
            } catch (Throwable ignored) {
            }
         }

         if (this.output != null) {
            try {
               this.output.close();
            } catch (Throwable ignored) {
            }
         }

         if (this.connection != null) {
            try {
               this.connection.close();
            } catch (Throwable ignored) {
            }
         }

         this.input = null;
         this.output = null;
         this.connection = null;
      }
   }

   protected final void runLoop() {
      this.state.simulated = false;
      this.state.valid = false;
      this.state.hasCourse = true;
      this.state.hasSpeed = true;
      this.state.hasAltitude = true;
      this.state.label = null;
      this.state.state = 10;
      this.retryCount = 0;
      // In this strict mode, state codes other than 2 are forced back to 1 while reading, and a
      // disconnect in any state other than 1 or 2 is reported as 5.
      boolean strictMode = DeviceInfo.extendedLayoutFlag && this.mode == 2;
      // The watchdog survives reconnects: it is created once and cancelled only when the loop
      // ends.
      if (this.watchdog == null) {
         this.watchdog = CallbackTimer.schedule(this, 1000, 1000);
      }

      while(this.listener == null) {
         if (!this.connected) {
            Navigator.beginBusy();

            try {
               ProgressUi.refresh();
               this.connection = this.openConnection();
               if (this.connection != null) {
                  TextUtil.sleep(20);
                  this.input = this.connection.openInputStream();
                  this.output = this.connection.openOutputStream();
                  TextUtil.currentTimeInt();
                  this.flags = 0;
                  this.gotFix = false;
                  this.noFixWarned = false;
                  this.lastFixTime = 0;
                  this.timedOut = false;
                  this.deadline = 0;
                  this.restartRequested = false;
                  this.connected = true;
               }
            } catch (Throwable error) {
               // A SecurityException yields state 8, other failures yield 5, and the exception
               // message is kept as the label.
               if (error instanceof SecurityException) {
                  this.state.state = 8;
               } else {
                  this.state.state = 5;
               }

               this.state.label = error.getMessage();
            }

            Navigator.endBusy();
         }

         if (this.connected) {
            // State 12, set on a restart, is kept across the reconnect; otherwise the link shows 1
            // until the first valid sentence sets 2.
            if (this.state.state != 12 && !strictMode) {
               this.state.state = 1;
            }

            this.connectedOnce = true;
            this.retryCount = 0;
            int invalidSince = 0;
            boolean awaitingValid = false;
            this.setPriority(7);
            this.sendKeepAlive(true);
            this.sendInitCommands();

            while(true) {
               while(this.listener == null && !this.restartRequested && !this.finished) {
                  this.sendKeepAlive(false);
                  if (!this.readSentence()) {
                     break;
                  }

                  boolean valid;
                  // Parsing runs under the status lock, so code that locks the status object never
                  // sees a half-applied sentence.
                  synchronized(this.state) {
                     valid = this.isValidSentence();
                     if (valid) {
                        this.state.state = 2;
                        awaitingValid = false;
                     }
                  }

                  if (strictMode && this.state.state != 2) {
                     this.state.state = 1;
                  }

                  if (!valid) {
                     // invalid data is tolerated for a limited time before the link is dropped
                     if (!awaitingValid) {
                        // The first invalid sentence starts the clock, and later ones compare
                        // against it: 3000 ms while probing baud rates, 10000 ms otherwise.
                        // Example: without probing, invalid data from t=0 keeps the link until an
                        // invalid sentence arrives at t≥10000.
                        awaitingValid = true;
                        invalidSince = TextUtil.currentTimeInt();
                     } else if (this.probingBaudRate) {
                        if (TextUtil.currentTimeInt() - invalidSince >= 3000) {
                           if (!this.tryNextBaudRate()) {
                              break;
                           }

                           awaitingValid = true;
                        }
                     } else if (TextUtil.currentTimeInt() - invalidSince >= 10000) {
                        break;
                     }
                  } else {
                     // In probe mode one valid sentence is enough: success is recorded and the
                     // connection is dropped.
                     if (this.probeMode || this.finished) {
                        this.probeSucceeded = true;
                        break;
                     }

                     awaitingValid = false;
                     // Once a rate works, the init commands are sent again, because sendRaw
                     // skipped them while probing unless keepAlive was set.
                     if (this.probingBaudRate) {
                        this.probingBaudRate = false;
                        this.sendInitCommands();
                     }
                  }

                  // Fix bookkeeping starts once a GSA sentence has been seen. With GGA and a full
                  // GSV set also in, a zero total SNR plus zero satellites used, with no fix ever
                  // or none for over 30 s, raises noFixWarned.
                  if ((this.flags & 2) == 2) {
                     if ((this.flags & 5) == 5) {
                        if (this.state.signal + this.state.satellitesUsed == 0 && (this.lastFixTime == 0 || TextUtil.currentTimeInt() - this.lastFixTime > 30000)) {
                           this.noFixWarned = true;
                        }

                        // When signal returns after a warning and no satellites are used, gotFix
                        // is cleared so the block below runs again and can resend time aiding.
                        if (this.state.signal > 0) {
                           if (this.noFixWarned) {
                              this.noFixWarned = false;
                              if (this.state.satellitesUsed == 0) {
                                 this.gotFix = false;
                              }
                           }

                           this.lastFixTime = TextUtil.currentTimeInt();
                        }
                     }

                     if (!this.gotFix) {
                        this.gotFix = true;
                        // Aiding is sent here only when the fix type is 1 or less and aiding is
                        // enabled in DataStore.
                        if (this.state.fixType <= 1 && DataStore.aidingEnabled) {
                           this.sendTimeAiding(1);
                        }
                     }
                  }

                  // A pending aiding request from DataStore is consumed once, with its value used
                  // as the reset mode.
                  if (DataStore.pendingAiding != 0) {
                     this.sendTimeAiding(DataStore.pendingAiding);
                     DataStore.pendingAiding = 0;
                  }
               }

               this.setPriority(5);
               // Exit state: 12 on restart; otherwise 5 for a strict-mode failure, 6 for a
               // watchdog timeout, 7 for data that stayed invalid, else 11.
               if (this.restartRequested) {
                  this.state.state = 12;
               }

               if (this.state.state != 12) {
                  if (strictMode && this.state.state != 2 && this.state.state != 1) {
                     this.state.state = 5;
                  } else if (this.timedOut) {
                     this.state.state = 6;
                  } else if (awaitingValid) {
                     this.state.state = 7;
                  } else {
                     this.state.state = 11;
                  }
               }
               break;
            }
         } else if (this.state.state == 12) {
            this.state.state = 11;
         }

         this.closeStreams();
         this.connected = false;
         ProgressUi.refresh();
         if (this.probeMode) {
            break;
         }

         if (this.finished) {
            break;
         }

         // The retry delay grows with failures: 1 s for retries 1–9, 4 s from the 10th and 20 s
         // from the 200th. A restart request uses the timeout given to setTimeout instead.
         ++this.retryCount;
         int delay = 1000;
         if (this.retryCount >= 10) {
            delay = 4000;
         }

         if (this.retryCount >= 200) {
            delay = 20000;
         }

         if (this.restartRequested) {
            delay = this.timeout;
         }

         int wakeAt = TextUtil.currentTimeInt();
         wakeAt += delay;

         // Waits in 100 ms steps until the delay passes or wakeUp is called, but never leaves
         // while paused; a listener ends the wait at once. Comparing the difference keeps working
         // when the int clock wraps.
         while(true) {
            int now = TextUtil.currentTimeInt();
            if (wakeAt - now <= 0 || this.wakeFlag) {
               if (!this.paused) {
                  break;
               }
            }

            if (this.listener != null) {
               break;
            }

            TextUtil.sleep(100);
         }

         this.wakeFlag = false;
      }

      if (this.watchdog != null) {
         this.watchdog.cancel();
      }

      this.finish();
   }

   /**
    * Requests a restart: the read loop ends, the state becomes 12 and the reconnect waits timeout
    * ms.
    */
   public final void setTimeout(int timeout) {
      this.restartRequested = true;
      this.timeout = timeout;
   }

   public final boolean isRunning() {
      return this.running;
   }

   /**
    * Compares buffer positions 1–5, the id after '$', with the given five characters.
    */
   public final boolean matchesSentenceId(char[] sentenceId) {
      for(int index = 0; index < 5; ++index) {
         int position = index + 1;
         if (this.buffer[position] != sentenceId[index]) {
            return false;
         }
      }

      return true;
   }

   /**
    * This version has no other rates, so a probing failure ends the connection; subclasses
    * override it.
    */
   protected boolean tryNextBaudRate() {
      return false;
   }

   public final void finish() {
      // The state is captured before it is zeroed, so a probe result can report how the run ended.
      int lastState = this.state.state;
      this.state.state = 0;
      this.running = false;
      if (this.listener != null) {
         synchronized(this.listener) {
            this.listener.notifyAll();
         }
      }

      if (this.probeMode) {
         GpsManager.getInstance().onConnectionFinished(this, this.probeSucceeded, this.connectedOnce, lastState);
      }

   }

   /**
    * Example: for a line ending in '*4F', the two hex digits give 0x4F, which must equal the XOR
    * of every character between '$' and '*'. A sentence whose id is not followed by a comma at
    * index 6 still counts as valid, as does an unknown id.
    */
   protected final boolean isValidSentence() {
      if (this.lineLength < 6) {
         return false;
      } else if (this.buffer[0] != '$') {
         return false;
      } else if (this.buffer[this.lineLength - 3] != '*') {
         return false;
      } else {
         char digit = this.buffer[this.lineLength - 2];
         int expected = TextUtil.hexDigitValue(digit);
         digit = this.buffer[this.lineLength - 1];
         expected = expected * 16 + TextUtil.hexDigitValue(digit);
         int checksum = 0;

         for(int index = 1; index < this.lineLength - 3; ++index) {
            digit = this.buffer[index];
            checksum ^= digit;
         }

         if (expected != checksum) {
            return false;
         } else if (this.buffer[6] != ',') {
            return true;
         } else {
            // The parser gets only the fields: the text after the comma and before the '*' and its
            // two digits.
            this.parser.setSource(this.buffer, 7, this.lineLength - 7 - 3);
            if (this.matchesSentenceId(sentenceGprmc)) {
               return this.parseGprmc();
            } else if (this.matchesSentenceId(sentenceGpgga)) {
               return this.parseStatus();
            } else if (this.matchesSentenceId(sentenceGpgsa)) {
               return this.parseGpgsa();
            } else if (this.matchesSentenceId(sentenceGpvtg)) {
               return this.parseGpvtg();
            } else if (this.matchesSentenceId(sentenceGpgsv)) {
               return this.parseGpgsv();
            } else {
               return this.matchesSentenceId(sentenceGpgll) ? parseIgnored() : true;
            }
         }
      }
   }

   /**
    * Skips six fields to reach the satellite count, then skips one more field and reads altitude
    * with readIntRadix(1000).
    */
   private boolean parseStatus() {
      this.parser.skipFields(6);
      this.state.satellitesUsed = this.parser.readInt();
      this.parser.skipFields(1);
      this.state.altitude = this.parser.readIntRadix(1000);
      this.flags |= 1;
      return true;
   }

   private static boolean parseIgnored() {
      return true;
   }

   /**
    * Skips the mode field, then reads the fix type, twelve satellite PRN fields and the three
    * dilution values.
    */
   private boolean parseGpgsa() {
      this.parser.skipFields(1);
      this.state.fixType = this.parser.readInt();

      for(int index = 0; index < 12; ++index) {
         this.state.usedSatellitePrns[index] = this.parser.readInt();
      }

      this.state.pdop = this.parser.readIntRadix(1000);
      this.state.hdop = this.parser.readIntRadix(1000);
      this.state.vdop = this.parser.readIntRadix(1000);
      this.flags |= 2;
      return true;
   }

   /**
    * Messages in a set must arrive in order from 1; a gap resets segmentIndex and drops the
    * message. A count above the staging size grows the array and drops the message, so that set is
    * lost. Example: 10 satellites over 3 messages: messages 1 and 2 fill slots 0–3 and 4–7, and
    * message 3 fills 10-(3-1)*4 = 2 slots at 8–9.
    */
   private boolean parseGpgsv() {
      int totalMessages = this.parser.readInt();
      int messageNumber = this.parser.readInt();
      int satellitesInView = this.parser.readInt();
      if (satellitesInView > this.segments.length) {
         this.segments = new SatelliteSlot[satellitesInView];
         this.segmentIndex = 0;
         return true;
      } else {
         if (messageNumber == 1) {
            this.segmentIndex = 1;
         } else {
            if (this.segmentIndex + 1 != messageNumber) {
               this.segmentIndex = 0;
               return true;
            }

            int nextIndex = this.segmentIndex + 1;
            this.segmentIndex = nextIndex;
         }

         int count;
         if (messageNumber >= totalMessages) {
            count = satellitesInView - (totalMessages - 1) * 4;
         } else {
            count = 4;
         }

         int slot = (messageNumber - 1) * 4;
         // Rejects messages whose numbers or counts would write outside the staging array.
         if (messageNumber < 1 || slot < 0 || count < 0 || count > this.segments.length - slot) {
            this.segmentIndex = 0;
            return true;
         }

         for(int index = 0; index < count; ++slot) {
            if (this.segments[slot] == null) {
               this.segments[slot] = new SatelliteSlot();
            }

            this.segments[slot].prn = this.parser.readInt();
            this.segments[slot].elevation = this.parser.readIntRadix(100);
            this.segments[slot].azimuth = this.parser.readIntRadix(100);
            this.segments[slot].snr = this.parser.readInt();
            ++index;
         }

         // Only the last message publishes. The status array grows when needed but never shrinks,
         // so satellitesInView gives the number of entries in use, and signal becomes their SNR
         // sum.
         if (totalMessages == messageNumber) {
            this.state.signal = 0;
            if (satellitesInView > this.state.satellites.length) {
               this.state.satellites = new SatelliteSlot[satellitesInView];
            }

            for(int index = 0; index < satellitesInView; ++index) {
               if (this.state.satellites[index] == null) {
                  this.state.satellites[index] = new SatelliteSlot();
               }

               this.state.satellites[index].prn = this.segments[index].prn;
               this.state.satellites[index].elevation = this.segments[index].elevation;
               this.state.satellites[index].azimuth = this.segments[index].azimuth;
               this.state.satellites[index].snr = this.segments[index].snr;
               int signal = this.state.signal;
               this.state.signal = signal + this.segments[index].snr;
            }

            this.state.satellitesInView = satellitesInView;
            this.flags |= 4;
         }

         return true;
      }
   }

   /**
    * Reads time, validity, latitude and longitude with hemisphere letters, speed, course and date
    * in RMC field order, then marks the status locked and timestamps it.
    */
   private boolean parseGprmc() {
      int time = this.parser.readIntRadix(1000);
      char status = this.parser.readChar();
      boolean active = status == 'A';
      this.state.active = active;
      int value = this.parser.readIntRadix(10000);
      char hemisphere = this.parser.readChar();
      this.state.position.setLatitudeDeg(value, hemisphere);
      value = this.parser.readIntRadix(10000);
      hemisphere = this.parser.readChar();
      this.state.position.setLongitudeDeg(value, hemisphere);
      value = this.parser.readIntRadix(1000);
      // Speed from RMC is used only if no VTG has been seen on this connection, because VTG sets
      // bit 16 and its speed takes precedence.
      if ((this.flags & 16) == 0) {
         // knots to metres per hour
         this.state.speed = value * 1852 / 1000;
      }

      this.state.rawCourse = this.parser.readIntRadix(100);
      int date = this.parser.readInt();
      this.state.setPosition(time, date);
      this.state.lastUpdate = TextUtil.currentTimeInt();
      this.state.locked = true;
      this.flags |= 8;
      return true;
   }

   private boolean parseGpvtg() {
      // Skips six fields and stores the next one as speed.
      this.parser.skipFields(6);
      this.state.speed = this.parser.readIntRadix(1000);
      this.flags |= 16;
      return true;
   }

   /**
    * Reads bytes up to a line feed and keeps only printable ASCII, so the carriage return is
    * dropped and the line ends at the checksum digits. The deadline (3 s while probing, 10 s
    * otherwise) lets the watchdog close the stream to break a stuck read.
    */
   protected final boolean readSentence() {
      int timeoutMs = this.probingBaudRate ? 3000 : 10000;
      this.deadline = TextUtil.currentTimeInt() + timeoutMs;

      try {
         int idleCount = 0;
         int available = 0;
         int length = 0;

         while(true) {
            if (this.listener != null || this.timedOut) {
               this.deadline = 0;
               return false;
            }

            // Unless a DeviceInfo flag bypasses it, available() is polled first: up to 20 idle
            // checks 100 ms apart, after which the code falls through to a blocking read.
            if (!DeviceInfo.readBypass && !DeviceInfo.abortOnFail) {
               if (available == 0) {
                  available = this.input.available();
                  if (available > 2048) {
                     // drop a backlog that is too large to catch up with
                     this.input.skip((long)available);
                     available = 0;
                     length = 0;
                     TextUtil.sleep(100);
                     continue;
                  }

                  if (available == 0) {
                     if (this.timedOut) {
                        return false;
                     }

                     if (idleCount++ < 20) {
                        TextUtil.sleep(100);
                        continue;
                     }
                  }
               }

               --available;
               idleCount = 0;
            }

            int read = this.input.read();
            if (read == -1) {
               this.deadline = 0;
               return false;
            }

            // A line longer than 256 characters is cut there; the byte that overflowed is
            // discarded, and the rest arrives as the next line.
            if (read == 10 || length >= 256) {
               this.lineLength = length;
               this.deadline = 0;
               return true;
            }

            if (read >= 32 && read < 128) {
               this.buffer[length++] = (char)read;
            }
         }
      } catch (Throwable error) {
         this.deadline = 0;
         return false;
      }
   }

   /**
    * Does nothing without a stored position. Otherwise it builds a sentence from the stored
    * latitude and longitude with five decimals, the GPS week and seconds of week for the current
    * time minus the stored fix age, and the reset mode, with 0 replaced by 1.
    */
   protected final void sendTimeAiding(int resetMode) {
      DateTime gpsTime = new DateTime();
      if (!DataStore.hasStoredPosition) {
         return;
      }

      if (resetMode == 0) {
         resetMode = 1;
      }

      long millis = DateTime.nowMillis();
      millis -= DataStore.storedFixAge;
      gpsTime.setWeekTime(millis);
      int week = gpsTime.weekCount;
      int secondsOfWeek = gpsTime.msOfWeek / 1000;
      String lon = TextUtil.formatDecimal(DataStore.storedLon, 100000, 5);
      String lat = TextUtil.formatDecimal(DataStore.storedLat, 100000, 5);
      String sentence = new StringBuffer()
         .append("PSRF104,")
         .append(lat)
         .append(",")
         .append(lon)
         .append(",")
         .append("0")
         .append(",")
         .append("0")
         .append(",")
         .append(secondsOfWeek)
         .append(",")
         .append(week)
         .append(",12,")
         .append(resetMode)
         .toString();
      this.sendSentence(sentence);
   }

   public final void wakeUp() {
      this.paused = false;
      this.wakeFlag = true;
   }

   public void run() {
      this.runLoop();
   }

   /**
    * Wraps the body as $body*HH followed by CRLF, where HH is the XOR of the body's characters in
    * two upper-case hex digits; for example, a checksum of 10 gives "0A".
    */
   protected final boolean sendSentence(String sentence) {
      int checksum = 0;
      int length = sentence.length();

      for(int index = 0; index < length; ++index) {
         char character = sentence.charAt(index);
         checksum ^= character;
      }

      String hex = Integer.toString(checksum, 16).toUpperCase();
      if (checksum < 16) {
         hex = new StringBuffer().append("0").append(hex).toString();
      }

      hex = new StringBuffer()
         .append("$")
         .append(sentence)
         .append("*")
         .append(hex)
         .append("\r\n")
         .toString();
      return this.sendRaw(hex);
   }

   public void start() {
      this.running = true;
      super.start();
   }

   /**
    * Called by the one-second watchdog timer.
    */
   public void onTick(Timer timer) {
      if (timer == this.watchdog) {
         this.checkTimeout();
      }
   }

   /**
    * When a read or write overruns its deadline, probing moves to the next baud rate with a new 3
    * s deadline. Otherwise timedOut is set and the streams are closed, so the pending call fails
    * and the run loop drops the connection.
    */
   private void checkTimeout() {
      if (this.deadline != 0) {
         int limit = this.deadline;
         int now = TextUtil.currentTimeInt();
         if (limit - now < 0) {
            this.deadline = 0;
            if (this.probingBaudRate && this.tryNextBaudRate()) {
               this.deadline = TextUtil.currentTimeInt() + 3000;
            } else {
               this.timedOut = true;
               if (DeviceInfo.abortOnFail) {
                  this.state.state = 12;
               }

               this.closeStreams();
            }
         }
      }
   }

   protected void sendInitCommands() {
      // Not sent in probe mode, where only a valid incoming sentence is needed.
      if (!this.probeMode) {
         this.sendSentence("PSRF103,00,00,01,01");
         this.sendSentence("PSRF103,01,00,00,01");
         this.sendSentence("PSRF103,02,00,01,01");
         this.sendSentence("PSRF103,03,00,05,01");
         this.sendSentence("PSRF103,04,00,01,01");
         this.sendSentence("PSRF103,05,00,01,01");
      }
   }

   /**
    * While probing baud rates, writes are skipped and reported as success unless keepAlive is on.
    * The 10 s deadline around the write lets the watchdog close a blocked output.
    */
   protected final boolean sendRaw(String data) {
      if (this.timedOut) {
         return false;
      } else if (this.probingBaudRate && !this.keepAlive) {
         return true;
      } else {
         this.deadline = TextUtil.currentTimeInt() + 10000;

         boolean written;
         try {
            this.output.write(data.getBytes());
            this.output.flush();
            written = true;
         } catch (IOException error) {
            written = false;
         }

         this.deadline = 0;
         return written;
      }
   }

   /**
    * Only when keepAlive is set: at most one keep-alive per 60 s unless forced.
    */
   protected final void sendKeepAlive(boolean force) {
      if (this.keepAlive && (force || this.lastKeepAlive == 0 || this.lastKeepAlive + 60000 - TextUtil.currentTimeInt() < 0)) {
         this.sendRaw("$STA\r\n");
         this.lastKeepAlive = TextUtil.currentTimeInt();
      }

   }
}
