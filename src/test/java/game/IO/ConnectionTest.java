/*
 * Runs an HttpServer on a free loopback port with two handlers that answer in the API reply
 * format: a status line, a message line, then payload lines and raw bytes. Each test builds a
 * Connection with a Recorder, starts it and waits on the Recorder's latch, which onConnectionDone
 * releases. The volatile fields carry what the connection's thread saw back to the JUnit thread.
 * The tests check three outcomes. A zero status hands the body to onConnectionData. A non-zero
 * status skips the parser and keeps the message. A path with no handler ends with status 10009.
 */
package game.IO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Requests through Connection to a server on 127.0.0.1, answered in the API reply format. */
public class ConnectionTest
{
  private HttpServer server;
  private String base;
  /**
   * Written on the server's handler thread and read on the test thread, hence volatile.
   */
  private volatile String receivedBody;

  @Before
  public void startServer() throws Exception
  {
    // Port 0 lets the system choose a free port; base is then built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/j2me/J2MEAdres.asp", new HttpHandler()
    {
      public void handle(HttpExchange exchange) throws java.io.IOException
      {
        receivedBody = new String(readAll(exchange.getRequestBody()), "UTF-8");
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write("0\nok\n12\nAmsterdam Centrum\n3\n".getBytes("UTF-8"));
        reply.write(new byte[] { 1, 2, 3 });
        // The CRLF closes the line holding the raw bytes, which Recorder skips with readLine
        // before reading -7 as a negative readInt.
        reply.write("\r\n-7\n".getBytes("UTF-8"));
        answer(exchange, 200, reply.toByteArray());
      }
    });
    server.createContext("/j2me/J2MEPoi.asp", new HttpHandler()
    {
      public void handle(HttpExchange exchange) throws java.io.IOException
      {
        // A first line of 27 becomes the reported status and the second line the message; the test
        // expects the parser never to run.
        answer(exchange, 200, "27\nNo such town\n".getBytes("UTF-8"));
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stopServer()
  {
    server.stop(0);
  }

  private static byte[] readAll(InputStream in) throws java.io.IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int n;
    // Stops when read returns -1 at the end of the body; the > 0 test also ends on a zero-length
    // read.
    while ((n = in.read(buffer)) > 0)
      out.write(buffer, 0, n);
    return out.toByteArray();
  }

  private static void answer(HttpExchange exchange, int code, byte[] body) throws java.io.IOException
  {
    // Declaring the exact length before writing gives the client a fixed-length body, and closing
    // the stream ends the exchange.
    exchange.sendResponseHeaders(code, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }

  /** Records what the connection reports and the thread it reports on. */
  private static class Recorder implements ConnectionListener
  {
    final CountDownLatch done = new CountDownLatch(1);
    volatile Thread thread;
    /**
     * -100 means onConnectionDone has not run, since every status these tests expect is 0 or
     * positive.
     */
    volatile int status = -100;
    volatile boolean dataRead;
    volatile int number;
    volatile String name;
    volatile byte[] blob;
    volatile int last;

    public void onConnectionDone(Connection connection, int status)
    {
      this.status = status;
      thread = Thread.currentThread();
      done.countDown();
    }

    public int onConnectionData(Connection connection)
    {
      dataRead = true;
      number = connection.readInt(0);
      name = connection.readString();
      blob = connection.readBytes();
      connection.readLine();
      last = connection.readInt(0);
      // Nonzero only when readBytes gave null; with the full reply above it returns 0, matching
      // the status 0 the first test expects.
      return blob == null ? 10016 : 0;
    }

    public boolean onProgress(Connection connection, int received, int total)
    {
      return true;
    }
  }

  @Test
  public void apiReplyIsParsedOnTheConnectionsThread() throws Exception
  {
    Recorder recorder = new Recorder();
    // The space in the query value is encoded by urlEncode, and the server receives it as a plus,
    // as in form encoding.
    Connection request = new Connection(base + "/j2me/J2MEAdres.asp", "c=12&q=" + Connection.urlEncode("Den Haag"), true, recorder);
    request.start();
    assertTrue(recorder.done.await(10, TimeUnit.SECONDS));
    assertEquals(0, recorder.status);
    // start runs the request on another thread, so the listener is not called on the caller's
    // thread.
    assertNotSame(Thread.currentThread(), recorder.thread);
    assertEquals("c=12&q=Den+Haag", receivedBody);
    assertEquals("ok", request.getMessage());
    assertEquals(12, recorder.number);
    assertEquals("Amsterdam Centrum", recorder.name);
    assertArrayEquals(new byte[] { 1, 2, 3 }, recorder.blob);
    assertEquals(-7, recorder.last);
  }

  @Test
  public void apiErrorStatusSkipsTheParser() throws Exception
  {
    Recorder recorder = new Recorder();
    Connection request = new Connection(base + "/j2me/J2MEPoi.asp", null, true, recorder);
    request.start();
    assertTrue(recorder.done.await(10, TimeUnit.SECONDS));
    assertEquals(27, recorder.status);
    assertFalse(recorder.dataRead);
    // For this non-zero status, messageFor returns the message line the server sent.
    assertEquals("No such town", Connection.messageFor(recorder.status, request.getMessage()));
  }

  @Test
  public void missingFileIsNotFound() throws Exception
  {
    Recorder recorder = new Recorder();
    // No handler is registered for this path, so the server answers 404; the connection reports
    // 10009 and never calls the parser.
    new Connection(base + "/n4adata/strings_1/xx.dat", null, false, recorder).start();
    assertTrue(recorder.done.await(10, TimeUnit.SECONDS));
    assertEquals(10009, recorder.status);
    assertFalse(recorder.dataRead);
  }
}
