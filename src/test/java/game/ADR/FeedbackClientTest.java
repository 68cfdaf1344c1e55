package game.ADR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.Phone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.WebServer;

/**
 * A report's feedback listed, loaded (its stored ZIP parsed), a selection saved and the entry
 * loaded back, through FeedbackClient against the stand-in server on 127.0.0.1.
 */
public class FeedbackClientTest {
    private static WebServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = Phone.startWithServer();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    // Loads entry key and waits for the answer.
    private static DamageReport load(FeedbackClient client, String key) throws Exception {
        DamageReport report = new DamageReport();
        report.label = key;
        client.httpStatus = -1;
        client.requestFeedbackLoad(report);
        for (int i = 0; i < 200 && client.httpStatus == -1; i++)
            Thread.sleep(50);
        assertEquals(client.errorText, 0, client.httpStatus);
        return report;
    }

    @Test(timeout = 60000)
    public void feedbackIsListedLoadedSavedAndLoadedBack() throws Exception {
        FeedbackClient client = FeedbackClient.getInstance();
        client.requestFeedbackList("1001");
        for (int i = 0; i < 200 && client.errorCode == -1; i++)
            Thread.sleep(50);
        assertEquals(client.detailText, 0, client.errorCode);
        assertTrue(client.isMessage("1001"));
        assertEquals("1001-1", client.keys[0]);
        // listed with its kind (2: depth)
        assertEquals(2, client.ids[0]);

        DamageReport report = load(client, client.keys[0]);
        assertEquals(2, report.kind);
        assertEquals(120, report.depthCm);
        // the report block's stored ZIP was parsed and kept
        assertTrue(report.complete);

        report.fileNames[0] = "250";
        client.httpStatus = -1;
        client.saveSelection(report, 0);
        for (int i = 0; i < 200 && client.httpStatus == -1; i++)
            Thread.sleep(50);
        assertEquals(client.errorText, 0, client.httpStatus);

        assertEquals("250", load(client, "1001-1").fileNames[0]);
    }
}
