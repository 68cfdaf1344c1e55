package game.IO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** An SMS sent through the phone's messaging reaches the number and reports back. */
public class SmsMessageTest
{
  @Test
  public void textGoesToEveryNumberField() throws Exception
  {
    File outbox = File.createTempFile("outbox", ".txt");
    outbox.deleteOnExit();
    // Set before start, so the messages go to the temporary file read back below.
    System.setProperty("messaging.outbox", outbox.getPath());
    final int[] result = { -100 };
    final CountDownLatch done = new CountDownLatch(1);
    ConnectionListener listener = new ConnectionListener()
    {
      public void onConnectionDone(Connection connection, int status)
      {
        result[0] = status;
        done.countDown();
      }

      public int onConnectionData(Connection connection)
      {
        return 0;
      }

      public boolean onProgress(Connection connection, int received, int total)
      {
        return true;
      }
    };
    // The empty fields and the trailing SMS_INFORMATION constant get no message.
    String[] fields = { "+31201234567", "", "", "", "0612345678", SmsMessage.SMS_INFORMATION };
    new SmsMessage(fields, "Lon=4.9,Lat=52.3", false, listener).start();
    assertTrue(done.await(10, TimeUnit.SECONDS));
    assertEquals(0, result[0]);
    String sent = new String(Files.readAllBytes(outbox.toPath()), "UTF-8");
    // Length 16 is the character count of Lon=4.9,Lat=52.3.
    assertEquals("To: sms://+31201234567\nType: text\nLength: 16\nLon=4.9,Lat=52.3\n\n"
        + "To: sms://0612345678\nType: text\nLength: 16\nLon=4.9,Lat=52.3\n\n", sent);
  }
}
