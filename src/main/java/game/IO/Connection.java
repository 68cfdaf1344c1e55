package game.IO;

import game.CMidlet;
import game.DataStore;
import game.UI.TextField2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/*
 * One request to a web server (or one socket), run on a thread of its own, and the byte helpers
 * of the program's binary formats (little-endian: ZIP, GSTR, GGUI, GSPL, GAUD, symbols.dat).
 *
 * A url starting with "/" is relative to the base URL: the JAD property AppServerUrl, or
 * AppServerUrl<n> for the server n (1-12) chosen in the settings (DataStore.serverIndex).
 * A request with a body is a POST of that body (or, with setPostData, a POST of the bytes with
 * the body as the query string); without one it is a GET.
 *
 * Reply format of the API (api == true), UTF-8, every line ending in "\n" (a "\r" before it is
 * dropped):
 *   line 1: status, a decimal int; 0 is success, anything else is an error code
 *   line 2: message, free text (may be empty); getMessage() returns it
 *   then, only with status 0, the body, one value a line, read in order by the listener's
 *   onConnectionData: numbers in decimal (readInt/readLong/readByte/readChar), strings as the
 *   line itself (readString/readLine), a blob (readBytes()) as a line holding its length n
 *   followed by n raw bytes, and raw bytes of a length the body announced (readBytes(n),
 *   readFully) right after the preceding "\n". A raw request (api == false) has no status lines:
 *   the body is the whole reply.
 * zlib.ZipEntryInput serves the same line readers from the text entries of a stored ZIP.
 *
 * Status codes passed to onConnectionDone: 0, the API status, the value onConnectionData
 * returned, an HTTP status other than 200, or 10002 cancelled, 10009 not found (HTTP 404),
 * 10011 not permitted, 10012 no connection, 10016 reply cut short or unreadable.
 */
public class Connection implements Runnable
{
  private static final Vector running = new Vector();
  private static boolean suspended;
  private static boolean active;
  protected static String lastError = "";
  private static String session;

  public int totalLength;
  public int receivedLength;
  public byte[] payload;

  private String url;
  private String body;
  private boolean api;
  protected ConnectionListener listener;
  private byte[] postData;
  private int postOffset;
  private int postLength;
  private boolean progress;
  private boolean defaultServer;
  protected volatile boolean cancelled;
  protected String message = "";

  private StreamConnection link;
  private InputStream in;
  private OutputStream out;
  private byte[] buffer;
  private int bufferPos;
  private int bufferEnd;
  private boolean readFailed;

  protected Connection()
  {
  }

  public Connection(String url, String body, boolean api, ConnectionListener listener)
  {
    this.url = url;
    this.body = body;
    this.api = api;
    this.listener = listener;
  }

  // ---- the request ----

  public final void enableProgress()
  {
    progress = true;
  }

  public final void useDefaultServer()
  {
    defaultServer = true;
  }

  public final void setPostData(byte[] data, int offset, int length)
  {
    postData = data;
    postOffset = offset;
    postLength = length;
  }

  public void start()
  {
    new Thread(this).start();
  }

  public void cancel()
  {
    cancelled = true;
    closeLink();
  }

  /** Runs the request on the calling thread; without a listener the reply lands in payload. */
  public final boolean isOk()
  {
    return execute() == 0;
  }

  public final String getMessage()
  {
    return message;
  }

  public void run()
  {
    int status = execute();
    if (listener != null)
      listener.onConnectionDone(this, status);
  }

  private int execute()
  {
    int status;
    synchronized (running)
    {
      running.addElement(this);
      active = true;
    }
    try
    {
      status = (suspended || cancelled) ? 10002 : perform();
    }
    catch (SecurityException e)
    {
      status = 10011;
      setError(e);
    }
    catch (OutOfMemoryError e)
    {
      status = 10015;
    }
    catch (Throwable e)
    {
      status = in == null ? 10012 : 10016;
      setError(e);
    }
    closeLink();
    if (cancelled)
      status = 10002;
    synchronized (running)
    {
      running.removeElement(this);
      active = running.size() > 0;
    }
    if (status != 0 && message.length() == 0)
      message = errorText(status);
    return status;
  }

  private int perform() throws IOException
  {
    String target = url;
    if (target.startsWith("/"))
      target = serverUrl(defaultServer ? 0 : DataStore.serverIndex) + target;
    boolean post = body != null || postData != null;
    byte[] content = null;
    if (postData != null)
    {
      if (body != null)
        target = target + (target.indexOf('?') < 0 ? "?" : "&") + body;
      content = new byte[postLength];
      System.arraycopy(postData, postOffset, content, 0, postLength);
    }
    else if (body != null)
    {
      content = body.getBytes("UTF-8");
    }
    HttpConnection http = (HttpConnection) Connector.open(target, Connector.READ_WRITE, true);
    link = http;
    http.setRequestMethod(post ? HttpConnection.POST : HttpConnection.GET);
    if (api && session != null)
      http.setRequestProperty("Cookie", session);
    if (content != null)
    {
      http.setRequestProperty("Content-Type", postData != null ? "application/octet-stream"
          : "application/x-www-form-urlencoded");
      http.setRequestProperty("Content-Length", Integer.toString(content.length));
      out = http.openOutputStream();
      out.write(content);
      out.close();
      out = null;
    }
    int code = http.getResponseCode();
    if (api)
    {
      String cookie = http.getHeaderField("Set-Cookie");
      if (cookie != null)
        session = cookie.indexOf(';') < 0 ? cookie : cookie.substring(0, cookie.indexOf(';'));
    }
    if (code != HttpConnection.HTTP_OK)
    {
      message = http.getResponseMessage() == null ? "" : http.getResponseMessage();
      return code == HttpConnection.HTTP_NOT_FOUND ? 10009 : code;
    }
    long length = http.getLength();
    totalLength = length > 0 ? (int) length : 0;
    in = http.openInputStream();
    if (api)
    {
      String line = readLine(false);
      if (line == null)
        return 10016;
      int status;
      try
      {
        status = Integer.parseInt(line.trim());
      }
      catch (NumberFormatException e)
      {
        return 10016;
      }
      message = readLine();
      if (message == null)
        message = "";
      if (status != 0)
        return status;
    }
    if (cancelled)
      return 10002;
    if (listener == null)
    {
      payload = getData();
      return payload == null ? 10016 : 0;
    }
    return listener.onConnectionData(this);
  }

  private void setError(Throwable e)
  {
    lastError = e.getMessage() == null ? e.toString() : e.getMessage();
    message = lastError;
  }

  private void closeLink()
  {
    try
    {
      if (in != null)
        in.close();
    }
    catch (Throwable e)
    {
    }
    try
    {
      if (out != null)
        out.close();
    }
    catch (Throwable e)
    {
    }
    try
    {
      if (link != null)
        link.close();
    }
    catch (Throwable e)
    {
    }
  }

  // ---- reading the reply ----

  private int fill()
  {
    if (bufferPos < bufferEnd)
      return bufferEnd - bufferPos;
    if (in == null || cancelled)
      return -1;
    if (buffer == null)
      buffer = new byte[1024];
    try
    {
      int n = in.read(buffer, 0, buffer.length);
      if (n <= 0)
        return -1;
      bufferPos = 0;
      bufferEnd = n;
      receivedLength += n;
      return n;
    }
    catch (IOException e)
    {
      readFailed = true;
      return -1;
    }
  }

  /** One line of the reply without its line end; null at the end of the reply. */
  public String readLine(boolean utf8)
  {
    byte[] line = new byte[64];
    int length = 0;
    boolean any = false;
    while (fill() > 0)
    {
      any = true;
      byte b = buffer[bufferPos++];
      if (b == 10)
        break;
      if (b == 13)
        continue;
      if (length == line.length)
      {
        byte[] longer = new byte[2 * length];
        System.arraycopy(line, 0, longer, 0, length);
        line = longer;
      }
      line[length++] = b;
    }
    if (!any)
      return null;
    if (utf8)
    {
      try
      {
        return new String(line, 0, length, "UTF-8");
      }
      catch (Throwable e)
      {
      }
    }
    return new String(line, 0, length);
  }

  public final String readLine()
  {
    return readLine(true);
  }

  public final String readString()
  {
    return readLine(true);
  }

  /** The rest of the reply as text, its lines joined by "\n"; null if nothing is left. */
  public final String readText(boolean utf8)
  {
    String line = readLine(utf8);
    if (line == null)
      return null;
    StringBuffer text = new StringBuffer(line);
    while ((line = readLine(utf8)) != null)
      text.append('\n').append(line);
    return readFailed ? null : text.toString();
  }

  public final int readInt(int defaultValue)
  {
    String line = readLine(false);
    try
    {
      return Integer.parseInt(line.trim());
    }
    catch (Throwable e)
    {
      return defaultValue;
    }
  }

  public final long readLong(long defaultValue)
  {
    String line = readLine(false);
    try
    {
      return Long.parseLong(line.trim());
    }
    catch (Throwable e)
    {
      return defaultValue;
    }
  }

  public final int readByte(int defaultValue)
  {
    return readInt(defaultValue) & 255;
  }

  public final char readChar()
  {
    return (char) readInt(0);
  }

  /** A blob: a line with its length, then that many bytes. */
  public final byte[] readBytes()
  {
    int length = readInt(-1);
    if (length < 0)
      return null;
    return readBytes(length);
  }

  public final byte[] readBytes(int length)
  {
    byte[] data = new byte[length];
    return readFully(data, 0, length) ? data : null;
  }

  public final boolean readFully(byte[] data, int offset, int length)
  {
    while (length > 0)
    {
      int n = fill();
      if (n <= 0)
        return false;
      if (n > length)
        n = length;
      System.arraycopy(buffer, bufferPos, data, offset, n);
      bufferPos += n;
      offset += n;
      length -= n;
    }
    return true;
  }

  /** Everything left of the reply, reporting progress as it comes. */
  public final byte[] getData()
  {
    byte[] data = new byte[totalLength > 0 ? totalLength : 4096];
    int length = 0;
    int n;
    while ((n = fill()) > 0)
    {
      if (length + n > data.length)
      {
        byte[] larger = new byte[2 * (length + n)];
        System.arraycopy(data, 0, larger, 0, length);
        data = larger;
      }
      System.arraycopy(buffer, bufferPos, data, length, n);
      bufferPos += n;
      length += n;
      if (!advance())
        return null;
    }
    if (cancelled || readFailed || (totalLength > 0 && receivedLength < totalLength))
      return null;
    if (length != data.length)
    {
      byte[] exact = new byte[length];
      System.arraycopy(data, 0, exact, 0, length);
      data = exact;
    }
    return data;
  }

  public final String getText()
  {
    byte[] data = getData();
    if (data == null)
      return null;
    try
    {
      return new String(data, 0, data.length, "UTF-8");
    }
    catch (Throwable e)
    {
      return new String(data);
    }
  }

  /** Tells the listener how far the reply has come; false once the request is to stop. */
  public final boolean advance()
  {
    if (progress && listener != null && !cancelled)
    {
      if (!listener.onProgress(this, receivedLength, totalLength))
        cancel();
    }
    return !cancelled;
  }

  // ---- sockets ----

  /** A socket ("socket://host:port"), or null if it cannot be opened. */
  public static Connection open(String address)
  {
    Connection socket = new Connection(address, null, false, null);
    try
    {
      socket.link = (StreamConnection) Connector.open(address, Connector.READ_WRITE, true);
      socket.in = socket.link.openInputStream();
      socket.out = socket.link.openOutputStream();
      return socket;
    }
    catch (Throwable e)
    {
      socket.closeLink();
      lastError = e.toString();
      return null;
    }
  }

  public final void close()
  {
    cancel();
  }

  public final boolean sendBytes(byte[] data, int offset, int length)
  {
    try
    {
      out.write(data, offset, length);
      return true;
    }
    catch (Throwable e)
    {
      return false;
    }
  }

  public final boolean writeLine(String text)
  {
    try
    {
      byte[] data = text.getBytes("UTF-8");
      return sendBytes(data, 0, data.length) && flush();
    }
    catch (Throwable e)
    {
      return false;
    }
  }

  public final boolean flush()
  {
    try
    {
      out.flush();
      return true;
    }
    catch (Throwable e)
    {
      return false;
    }
  }

  /**
   * Reads up to length bytes into data, waiting at most timeoutMs (-1: no limit) for them. With
   * partial the bytes that came within the time are returned, else all or nothing arrives.
   * Returns the count read, or -1.
   */
  public final int receiveBytes(int timeoutMs, boolean partial, byte[] data, int length)
  {
    long deadline = System.currentTimeMillis() + timeoutMs;
    int count = 0;
    try
    {
      while (count < length)
      {
        if (bufferPos < bufferEnd)
        {
          int n = bufferEnd - bufferPos;
          if (n > length - count)
            n = length - count;
          System.arraycopy(buffer, bufferPos, data, count, n);
          bufferPos += n;
          count += n;
          continue;
        }
        if (timeoutMs >= 0 && in.available() == 0)
        {
          if (System.currentTimeMillis() >= deadline)
            break;
          Thread.sleep(20);
          continue;
        }
        int n = in.read(data, count, length - count);
        if (n < 0)
          break;
        count += n;
      }
    }
    catch (Throwable e)
    {
    }
    return (count == length || (partial && count > 0)) ? count : -1;
  }

  /** One line from a socket, waiting at most timeoutMs for it; null if none came. */
  public final String readLine(int timeoutMs)
  {
    long deadline = System.currentTimeMillis() + timeoutMs;
    StringBuffer line = new StringBuffer();
    byte[] one = new byte[1];
    while (true)
    {
      int left = (int) (deadline - System.currentTimeMillis());
      if (left <= 0 || receiveBytes(left, false, one, 1) != 1)
        return null;
      if (one[0] == 10)
        return line.toString();
      if (one[0] != 13)
        line.append((char) (one[0] & 255));
    }
  }

  // ---- everything running ----

  /** Cancels every running request; none starts until resume. */
  public static void shutdown()
  {
    synchronized (running)
    {
      suspended = true;
      for (int i = running.size() - 1; i >= 0; i--)
        ((Connection) running.elementAt(i)).cancel();
    }
  }

  public static void resume()
  {
    suspended = false;
  }

  /** Whether a request is running; setActive(false) clears it after a pause cut one short. */
  public static void setActive(boolean on)
  {
    synchronized (running)
    {
      active = on || running.size() > 0;
    }
  }

  public static boolean isActive()
  {
    return active;
  }

  /** Forgets the server session, so the next API request starts a new one. */
  public static void clearSession()
  {
    session = null;
  }

  // ---- servers and addresses ----

  private static String serverUrl(int index)
  {
    String url = null;
    if (index > 0)
      url = CMidlet.instance.getAppProperty("AppServerUrl" + index);
    if (url == null)
      url = CMidlet.instance.getAppProperty("AppServerUrl");
    return url == null ? "" : url;
  }

  /** The base URL of the chosen server, without a trailing "/"; "" if none is set. */
  public static String getBaseUrl()
  {
    return serverUrl(DataStore.serverIndex);
  }

  /** Whether url answers within timeoutSeconds. */
  public static boolean isReachable(String url, int timeoutSeconds)
  {
    Connection probe = new Connection(url, null, false, null);
    Thread thread = new Thread(probe);
    thread.start();
    long deadline = System.currentTimeMillis() + 1000L * timeoutSeconds;
    try
    {
      while (thread.isAlive() && System.currentTimeMillis() < deadline)
        Thread.sleep(50);
    }
    catch (InterruptedException e)
    {
    }
    if (thread.isAlive())
    {
      probe.cancel();
      return false;
    }
    return probe.payload != null;
  }

  /** Asks each server set in the JAD for its base and shows which answer. */
  public static void checkServers()
  {
    new Thread()
    {
      public void run()
      {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i <= 12; i++)
        {
          String base = serverUrl(i);
          if (i > 0 && base.equals(serverUrl(0)))
            continue;
          text.append(i).append(": ").append(base).append(isReachable(base + "/", 5) ? " OK" : " -").append('\n');
        }
        TextField2.createPlain(text.toString());
      }
    }.start();
  }

  /** Hands url to the phone (browser, dialler); with exitIfNeeded the program ends if it must. */
  public static boolean openUrl(String url, int exitIfNeeded)
  {
    try
    {
      if (CMidlet.instance.platformRequest(url) && exitIfNeeded != 0)
        CMidlet.requestExit();
      return true;
    }
    catch (Throwable e)
    {
      lastError = e.toString();
      return false;
    }
  }

  public static String hostOf(String address)
  {
    if (address == null)
      return "";
    int colon = address.lastIndexOf(':');
    return colon < 0 ? address : address.substring(0, colon);
  }

  public static int portOf(String address)
  {
    int colon;
    if (address == null || (colon = address.lastIndexOf(':')) < 0)
      return 0;
    try
    {
      return Integer.parseInt(address.substring(colon + 1));
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }

  /** Form-encodes text as UTF-8 for a query string; null gives "". */
  public static String urlEncode(String text)
  {
    if (text == null)
      return "";
    StringBuffer out = new StringBuffer();
    byte[] bytes;
    try
    {
      bytes = text.getBytes("UTF-8");
    }
    catch (Throwable e)
    {
      bytes = text.getBytes();
    }
    for (int i = 0; i < bytes.length; i++)
    {
      int c = bytes[i] & 255;
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '*')
        out.append((char) c);
      else if (c == ' ')
        out.append('+');
      else
        out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
    }
    return out.toString();
  }

  // ---- error texts ----

  /** The cause of the last failure to connect. */
  public static String errorText()
  {
    return lastError;
  }

  public static String errorText(int status)
  {
    switch (status)
    {
    case 0:
      return "";
    case 10002:
      return "Cancelled";
    case 10009:
      return "Not found";
    case 10011:
      return "Not permitted";
    case 10012:
      return "No connection: " + lastError;
    case 10013:
      return "Could not store the data";
    case 10014:
      return "Wrong data format";
    case 10015:
      return "Out of memory";
    case 10016:
      return "Reply incomplete";
    default:
      return "Error " + status;
    }
  }

  /** The text to show for a finished request: the server's message, else its status. */
  public static String messageFor(int status, String detail)
  {
    if (detail != null && detail.length() > 0)
      return detail;
    return errorText(status);
  }

  // ---- resources ----

  /** A resource of the program's JAR, or null. */
  public static byte[] readResource(String name)
  {
    InputStream stream = null;
    try
    {
      stream = Connection.class.getResourceAsStream(name);
      if (stream == null)
        return null;
      byte[] data = new byte[4096];
      int length = 0;
      int n;
      while ((n = stream.read(data, length, data.length - length)) > 0)
      {
        length += n;
        if (length == data.length)
        {
          byte[] larger = new byte[2 * length];
          System.arraycopy(data, 0, larger, 0, length);
          data = larger;
        }
      }
      byte[] exact = new byte[length];
      System.arraycopy(data, 0, exact, 0, length);
      return exact;
    }
    catch (Throwable e)
    {
      return null;
    }
    finally
    {
      try
      {
        if (stream != null)
          stream.close();
      }
      catch (Throwable e)
      {
      }
    }
  }

  // ---- byte helpers, little-endian ----

  public static int readByte(byte[] data, int offset)
  {
    return data[offset] & 255;
  }

  public static int readShort(byte[] data, int offset)
  {
    return (data[offset] & 255) | ((data[offset + 1] & 255) << 8);
  }

  public static int readRgb(byte[] data, int offset)
  {
    return (data[offset] & 255) | ((data[offset + 1] & 255) << 8) | ((data[offset + 2] & 255) << 16);
  }

  public static int readInt(byte[] data, int offset)
  {
    return (data[offset] & 255) | ((data[offset + 1] & 255) << 8) | ((data[offset + 2] & 255) << 16)
        | ((data[offset + 3] & 255) << 24);
  }

  /** A zero-terminated string of at most length bytes. */
  public static String readString(byte[] data, int offset, int length)
  {
    int end = offset;
    while (end < offset + length && end < data.length && data[end] != 0)
      end++;
    try
    {
      return new String(data, offset, end - offset, "UTF-8");
    }
    catch (Throwable e)
    {
      return new String(data, offset, end - offset);
    }
  }

  public static void writeByte(byte[] data, int offset, int value)
  {
    data[offset] = (byte) value;
  }

  public static void writeShort(byte[] data, int offset, int value)
  {
    data[offset] = (byte) value;
    data[offset + 1] = (byte) (value >> 8);
  }

  public static void writeInt(byte[] data, int offset, int value)
  {
    writeShort(data, offset, value);
    writeShort(data, offset + 2, value >> 16);
  }

  public static void writeLong(byte[] data, int offset, long value)
  {
    writeInt(data, offset, (int) value);
    writeInt(data, offset + 4, (int) (value >> 32));
  }

  public static void writeBytes(byte[] data, int offset, byte[] source, int sourceOffset, int length)
  {
    System.arraycopy(source, sourceOffset, data, offset, length);
  }

  public static void writeBytes(byte[] data, int offset, byte[] source)
  {
    writeBytes(data, offset, source, 0, source.length);
  }

  /** text as UTF-8 in a field of length bytes, zero-filled (cut if longer). */
  public static void writeString(byte[] data, int offset, String text, int length)
  {
    byte[] bytes;
    try
    {
      bytes = text.getBytes("UTF-8");
    }
    catch (Throwable e)
    {
      bytes = text.getBytes();
    }
    for (int i = 0; i < length; i++)
      data[offset + i] = i < bytes.length ? bytes[i] : 0;
  }
}
