package game.MEDIA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.Navigator;
import game.Phone;
import game.GPS.GpsManager;
import game.GPS.GpsStatus;
import game.UI.MenuItem;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The media screen's OK opens the file browser; the file picked there goes to the stand-in web
 * server's uploadmedia.php with the position and its kind (from its name: 2 photo).
 */
public class MediaUploadTest {
    @Test(timeout = 30000)
    public void pickedFileIsUploadedWithThePosition() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
        File photo = new File(home, ".microemulator/filesystem/c/media/photo_1.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), "not much of a picture".getBytes("UTF-8"));
        Phone.startWithServer("--impl", "org.microemu.cldc.file.FileSystem");
        GpsStatus fix = GpsManager.getInstance().fix;
        // A receiver that is on and navigating, updated just now.
        fix.active = true;
        fix.state = 2;
        fix.lastUpdate = game.TextUtil.currentTimeInt();
        fix.fixType = 4;
        fix.position.setMillisPair(512140, 5209070);

        MediaSettings.initMedia();
        MediaSettings.getInstance().handleCommand(4);
        // the browser's title row is the upload's
        java.lang.reflect.Field title = game.UI.ListMenu.class.getDeclaredField("titleCopy");
        title.setAccessible(true);
        assertEquals(game.StringManager.getText(97), title.get(Navigator.getShownScreen()));
        Navigator.getActiveMapScreen().accept(new MenuItem(16006, "c/media/photo_1.jpg"));

        File log = Phone.data.resolve("uploads/uploads.txt").toFile();
        while (!log.exists())
            Thread.sleep(100);
        String line = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(line, line.indexOf(";uploadmedia.php;") > 0 && line.indexOf(";21;") > 0);
        assertTrue(line, line.indexOf("x=512140&y=5209070&") > 0 && line.endsWith("&format=2&file=photo_1.jpg\n"));
    }
}
