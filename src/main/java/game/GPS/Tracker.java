/*
 * Runs a background thread that polls, every 200 ms, flags set by other threads, and decides when
 * to talk to the tracking server. A send is either forced (start, settings change, refresh or a
 * new message) or paced (a new fix, sent only once the interval has passed). exchange builds one
 * GET URL with the user name, the current fix, the position history and any pending message. It
 * reports progress through setConnectionState and, on an OK reply, replaces the manager's list of
 * other users' positions. A message stays pending until a successful exchange has carried it.
 */
package game.GPS;

import game.ADR.Place;
import game.CsvReader;
import game.DataStore;
import game.DateTime;
import game.TaskThread;
import game.TextUtil;
import game.IO.Connection;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Follow-me mode 0 ("Server"): sends the position history to the tracking server
// (DataStore.trackingServerUrl) every trackingInterval seconds and keeps the positions of the
// others it returns, one "name,x,y,speed" line each, in GpsManager.fixList.
public final class Tracker implements Runnable {
   private GpsManager manager;
   /**
    * These three flags are written by callers and only read and cleared by the run loop.
    */
   private boolean paused;
   private boolean sendNow;
   private boolean pulse;
   /**
    * The currentTimeInt value at the last exchange, compared in milliseconds against
    * trackingInterval seconds.
    */
   private int lastSend;
   private String message;

   public Tracker(GpsManager manager) {
      this.manager = manager;
   }

   public final void start() {
      // The loop in run never returns, so calling start twice would give two senders.
      TaskThread.newThread(this).start();
   }

   // settings changed: send at once
   public final void update() {
      this.paused = false;
      this.sendNow = true;
   }

   public final void pause() {
      this.paused = true;
   }

   // a new usable fix: sent when the interval has passed
   public final void stop() {
      this.pulse = true;
   }

   public final void refresh() {
      this.sendNow = true;
   }

   public final void resume() {
      this.paused = false;
   }

   public final void sendMessage(String text) {
      synchronized (this) {
         this.message = text;
      }
      this.sendNow = true;
   }

   public final void run() {
      // The first pass of the loop sends at once.
      this.sendNow = true;

      while (true) {
         if (this.paused) {
            // While paused, nothing is sent and the state is forced back to 0.
            if (this.manager.connectionState != 0) {
               this.manager.setConnectionState(0);
            }
         } else if (this.sendNow || this.pulse
               && TextUtil.currentTimeInt() - this.lastSend >= 1000 * DataStore.trackingInterval) {
            // Both flags are cleared before the exchange, so a trigger that arrives during the
            // exchange causes another send on a later pass.
            this.sendNow = false;
            this.pulse = false;
            this.lastSend = TextUtil.currentTimeInt();
            this.exchange();
         }

         TextUtil.sleep(200);
      }
   }

   private void exchange() {
      String server = DataStore.trackingServerUrl;
      // Without a server URL nothing is sent. The trigger is already consumed, so the next send
      // waits for the next trigger.
      if (!TextUtil.isNotEmpty(server)) {
         this.manager.setConnectionState(0);
         return;
      }

      StringBuffer query = new StringBuffer(server);
      // The parameters are joined with '&' when the configured URL already carries a query.
      query.append(server.indexOf('?') < 0 ? "?" : "&");
      query.append("n=").append(Connection.urlEncode(DataStore.connectionUser));
      // A null result means no fix is sent, and the request still goes out with the name and
      // history.
      String fix = GpsManager.formatFix(null, null);
      if (fix != null) {
         query.append("&").append(fix);
      }
      this.manager.appendHistory(query);
      String sent = this.message;
      if (sent != null) {
         query.append("&m=").append(Connection.urlEncode(sent));
      }

      HttpConnection http = null;
      InputStream in = null;
      this.manager.setConnectionState(1);
      try {
         http = (HttpConnection) Connector.open(query.toString());
         this.manager.setConnectionState(2);
         // A reply other than OK leaves the pending message and the old position list in place.
         if (http.getResponseCode() != HttpConnection.HTTP_OK) {
            this.manager.setConnectionState(6);
         } else {
            in = http.openInputStream();
            this.readPositions(in);
            synchronized (this) {
               if (this.message == sent) {
                  this.message = null;
               }
            }
            this.manager.setConnectionState(3);
         }
      } catch (Throwable error) {
         // Any failure, including one while reading the reply, keeps the message so it is sent
         // again.
         this.manager.setConnectionState(5);
      }

      try {
         if (in != null) {
            in.close();
         }
         if (http != null) {
            http.close();
         }
      } catch (Throwable ignored) {
      }
   }

   /**
    * Reads the reply byte by byte, one char per byte, and splits lines on '\n' with '\r' dropped.
    * A final line without a newline is still handled at end of stream. Blank lines and lines with
    * fewer than four fields are skipped, and numbers that do not parse become 0.
    */
   private void readPositions(InputStream in) throws Exception {
      Vector fixes = new Vector();
      StringBuffer line = new StringBuffer();
      int c;

      do {
         c = in.read();
         if (c == -1 || c == '\n') {
            String[] fields = TextUtil.isNotEmpty(line.toString().trim()) ? CsvReader.splitFields(line.toString().trim()) : null;
            line.setLength(0);
            if (fields != null && fields.length >= 4) {
               GpsStatus status = new GpsStatus();
               status.dataListener = new Place();
               status.dataListener.name = fields[0];
               status.position.set(TextUtil.parseIntOrZero(fields[1]), TextUtil.parseIntOrZero(fields[2]));
               status.speed = TextUtil.parseIntOrZero(fields[3]);
               status.fixTime = status.clock;
               status.setTime(DateTime.nowMillis());
               status.valid = true;
               fixes.addElement(status);
            }
         } else if (c != '\r') {
            line.append((char) c);
         }
      } while (c != -1);

      GpsStatus[] list = new GpsStatus[fixes.size()];
      fixes.copyInto(list);
      // gpsMode is held at 0 while fixList is swapped, then set to the new count, so three usable
      // lines give 3.
      this.manager.gpsMode = 0;
      this.manager.fixList = list;
      this.manager.gpsMode = list.length;
   }
}
