package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.IO.Connection;
import game.IO.ConnectionListener;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zlib.ZipEntryInput;

/** The stand-in web server on a free 127.0.0.1 port, asked through Connection as the program asks it. */
public class WebServerTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private WebServer server;
  private String base;

  @Before
  public void start() throws Exception
  {
    Path data = folder.getRoot().toPath();
    Path source = Paths.get("stubs/server/data");
    try (Stream<Path> files = Files.walk(source))
    {
      for (Path file : (Iterable<Path>) files::iterator)
        if (!file.equals(source))
          Files.copy(file, data.resolve(source.relativize(file).toString()));
    }
    server = WebServer.start(0, data.toFile());
    base = "http://127.0.0.1:" + server.port();
  }

  @After
  public void stop()
  {
    server.stop();
  }

  /** Runs a request, hands the reply to reader and returns the status onConnectionDone got. */
  private int request(String path, String body, boolean api, final ConnectionListener reader) throws Exception
  {
    final CountDownLatch done = new CountDownLatch(1);
    final int[] status = { -1 };
    new Connection(base + path, body, api, new ConnectionListener()
    {
      public void onConnectionDone(Connection connection, int code)
      {
        status[0] = code;
        done.countDown();
      }

      public int onConnectionData(Connection connection)
      {
        return reader == null ? 0 : reader.onConnectionData(connection);
      }

      public boolean onProgress(Connection connection, int received, int total)
      {
        return true;
      }
    }).start();
    assertTrue(done.await(10, TimeUnit.SECONDS));
    return status[0];
  }

  private abstract static class Reader implements ConnectionListener
  {
    public void onConnectionDone(Connection connection, int status)
    {
    }

    public boolean onProgress(Connection connection, int received, int total)
    {
      return true;
    }
  }

  @Test
  public void townSearchAnswersFromTheTownsFile() throws Exception
  {
    final String[] found = new String[2];
    int status = request("/j2me/J2MEAdres.asp", "c=12&ap=amers&ac=0&acs=0&mxn=100", true, new Reader()
    {
      public int onConnectionData(Connection reply)
      {
        // state 11: flags, count, then code, name, municipality, kind, district, kind, x, y
        found[0] = reply.readInt(0) + "/" + reply.readInt(0) + "/" + reply.readInt(0) + "/" + reply.readInt(0);
        found[1] = reply.readString();
        return 0;
      }
    });
    assertEquals(0, status);
    assertEquals("11/0/1/307", found[0]);
    assertEquals("Amersfoort", found[1]);
  }

  @Test
  public void savedReportGroupIsReturnedWithTheReport() throws Exception
  {
    final String[] ghost = new String[1];
    Reader block = new Reader()
    {
      public int onConnectionData(Connection reply)
      {
        reply.readString();
        for (int i = 0; i < 5; i++)
          reply.readString();
        ZipEntryInput zip = new ZipEntryInput(reply.readBytes());
        while (zip.nextEntry())
          if (zip.getName().equals("ghosts.dat"))
            ghost[0] = zip.readLine();
        return 0;
      }
    };
    assertEquals(0, request("/j2me/J2MEMeldingLoad.asp", "mld=1001", true, block));
    assertEquals(null, ghost[0]);
    assertEquals(0, request("/j2me/J2MEMeldingSave.asp", "c=100&gi=2000_4000_0_1_Kabel+Noord&gn=1&g0=512130_5209050_0", true, null));
    assertEquals(0, request("/j2me/J2MEMeldingLoad.asp", "mld=1001", true, block));
    assertTrue(ghost[0], ghost[0].startsWith("304,1001,0,1,0,"));
    assertTrue(ghost[0], ghost[0].endsWith(",Kabel,Noord"));
    assertTrue(new File(folder.getRoot(), "reports/1001/saves.txt").isFile());
  }

  @Test
  public void missingContentFileIsNotFound() throws Exception
  {
    assertEquals(10009, request("/n4adata/strings_00000001/xx.dat", null, false, null));
  }
}
