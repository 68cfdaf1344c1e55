/*
 * Serves a fixed route reply from a loopback HttpServer. The program finds the server through a
 * proxy MicroEmulator put into MIDletBridge, which answers only the AppServerUrl property. Each
 * test sets a GPS fix, then calls requestRoute, which starts routing and waits until the reply's
 * position has been followed. It then feeds positions through moveTo, which writes both GpsManager
 * statuses and calls updateGps. The first test follows the current item, distances and finish as
 * positions advance. The second leaves the route for three positions and expects a new request
 * with rc=1. stop puts back the previous emulator and CMidlet instance, so state from this test
 * does not carry over.
 */
package game.NAV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import game.ADR.Place;
import game.CMidlet;
import game.GPS.GpsManager;
import game.GPS.GpsStatus;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;

import math.GeoPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * The engine asks the route server on 127.0.0.1 for a route and follows GPS fixes along it: north
 * 1 km to a right turn, then east 680 m to the destination.
 */
public class NavigatorTest
{
  /**
   * Status 0 and an empty message, then header numbers and a count of 3. Each item that follows
   * starts with the code that currentCode reports (2, 20, 5), its x, y and distance, then four
   * text lines and nine zeros.
   */
  private static final String ROUTE = "0\n\n7\n16820\n100\n1\n110\n1800\n3\n"
      + "2\n490000\n5237000\n0\n0\nStart\n\n\n\n0\n0\n0\n0\n0\n0\n0\n0\n0\n"
      + "20\n490000\n5237900\n1002\n60\nDamrak\nCentrum\nS100\nAmsterdam\n0\n0\n0\n0\n0\n0\n0\n0\n0\n"
      + "5\n491000\n5237900\n680\n40\nDam\n\n\nAmsterdam\n0\n0\n0\n0\n0\n0\n0\n0\n0\n";

  private HttpServer server;
  /**
   * Saved in start, so that stop can restore the emulator and CMidlet found before the test.
   */
  private MicroEmulator previous;
  private CMidlet midlet;
  /**
   * Written on the server's handler thread and read by the test's assertions, hence volatile.
   */
  private volatile String body;
  private Navigator navigator;

  @Before
  public void start() throws Exception
  {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/j2me/J2MERoute.asp", new HttpHandler()
    {
      public void handle(HttpExchange exchange) throws java.io.IOException
      {
        body = new String(readAll(exchange.getRequestBody()), "UTF-8");
        byte[] reply = ROUTE.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
      }
    });
    server.start();
    final String base = "http://127.0.0.1:" + server.getAddress().getPort();
    // The JAD property AppServerUrl points the program at the server.
    previous = MIDletBridge.getMicroEmulator();
    MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] { MicroEmulator.class }, new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args)
          {
            // Every other call gets null; base is final so that the anonymous handler can capture
            // it.
            return method.getName().equals("getAppProperty") && "AppServerUrl".equals(args[0]) ? base : null;
          }
        }));
    midlet = CMidlet.instance;
    // A CMidlet is created only when none exists; the original value, null included, is restored
    // in stop.
    if (midlet == null)
      CMidlet.instance = new CMidlet();
    navigator = Navigator.getInstance();
  }

  @After
  public void stop()
  {
    // Teardown runs in reverse: navigator, server, then the saved emulator and CMidlet.
    navigator.stop();
    server.stop(0);
    MIDletBridge.setMicroEmulator(previous);
    CMidlet.instance = midlet;
  }

  private static byte[] readAll(InputStream in) throws java.io.IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int n;
    while ((n = in.read(buffer)) > 0)
      out.write(buffer, 0, n);
    return out.toByteArray();
  }

  private void requestRoute(boolean recalc) throws InterruptedException
  {
    // The destination is 491000,5237900, the route's last point.
    navigator.startRoute(null, new Place(new GeoPoint(491000, 5237900)), recalc, false, false);
    // After the answer the connection's thread follows the fix it finds (the route's state
    // leaves 3); wait for that, so that no fix of this test is followed twice.
    for (int i = 0; i < 100 && (navigator.needsRefresh() || navigator.routeStatus == 3); i++)
      Thread.sleep(100);
    assertEquals(20101, navigator.getStatusCode());
  }

  // A usable fix at lon/lat, in the receiver's status and in the filtered one GpsManager hands on.
  private static void fixAt(int lon, int lat)
  {
    GpsStatus[] fixes = { GpsManager.getInstance().rawFix, GpsManager.getInstance().fix };
    for (int i = 0; i < fixes.length; i++) {
      fixes[i].fixValid = true;
      fixes[i].fixType = 4;
      fixes[i].speed = 50000;
      fixes[i].position.setMillisPair(lon, lat);
    }
  }

  private void moveTo(int lon, int lat)
  {
    fixAt(lon, lat);
    navigator.updateGps(true);
  }

  @Test
  public void fixesAdvanceAlongTheRouteToTheDestination() throws Exception
  {
    // The fix has to be in place before the request, since the request body ends with its x and y.
    fixAt(490000, 5237000);
    requestRoute(false);
    // rc=0 marks a fresh route; the body ends with the start position and the destination.
    assertTrue(body, body.startsWith("c=0&rc=0&") && body.endsWith("&x=490000&y=5237000&tx=491000&ty=5237900"));
    assertEquals(2, navigator.currentRoute().itemCount);

    // On the first leg, 400 units short of the turn at 5237900.
    moveTo(490000, 5237500);
    assertEquals(20, navigator.currentCode());
    assertEquals(445, navigator.currentDistance(), 5);
    assertEquals(1, navigator.routeStatus);
    // 1125 is the 445 to the turn plus the 680 of the last leg.
    assertEquals(1125, navigator.currentRoute().remainingDistance, 5);

    moveTo(490000, 5237890);
    // Ten units short of the turn, the current item is already the final one, with code 5.
    assertEquals(5, navigator.currentCode());
    // The remaining distance is close to the 680 of the last leg.
    assertEquals(679, navigator.currentRoute().remainingDistance, 5);

    // Five units short of the destination, the route counts as finished.
    moveTo(490995, 5237900);
    assertEquals(20109, navigator.getStatusCode());
    assertEquals(210, navigator.currentCode());
    assertTrue(navigator.isFinished());
  }

  @Test
  public void staysOffTheRouteThreeFixesAndRecalculates() throws Exception
  {
    fixAt(490000, 5237000);
    requestRoute(false);
    // x 490300 is 300 units off the first leg at x 490000, so routeStatus becomes 2 on this first
    // off-route position.
    moveTo(490300, 5237300);
    assertEquals(2, navigator.routeStatus);
    moveTo(490300, 5237350);
    // The third off-route position in a row starts a new request.
    moveTo(490300, 5237400);
    // Waits until the recalculated route has been answered.
    for (int i = 0; i < 100 && navigator.needsRefresh(); i++)
      Thread.sleep(100);
    // rc=1 marks a recalculation, and the start sent is the third off-route position.
    assertTrue(body, body.startsWith("c=0&rc=1&") && body.indexOf("&x=490300&y=5237400&") > 0);
  }
}
