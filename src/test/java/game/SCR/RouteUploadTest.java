/*
 * Drives the route upload from the menu down to the server's log. A temporary user.home holds a
 * 228-byte route file in the emulated file system, and the device model is re-detected from a
 * platform string. A recent GPS fix is planted, then two menu choices start the upload, and the
 * test polls the server's upload log to check the request it recorded.
 */
package game.SCR;

import static org.junit.Assert.assertTrue;

import game.DeviceInfo;
import game.Navigator;
import game.Phone;
import game.GPS.GpsStatus;
import game.GPS.GpsManager;
import game.UI.MenuItem;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The More menu's "Open route file" (420) on a smartphone (the NokiaN95 start.sh names): the
 * route file picked goes to the stand-in's uploadmedia.php in parts through J2MEUploadPart.asp.
 */
public class RouteUploadTest {
    @Test(timeout = 30000)
    public void aRouteFileIsUploadedInParts() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        // Set before the phone starts, so the emulated file system's root lies under this
        // temporary home.
        System.setProperty("user.home", home.getPath());
        File route = new File(home, ".microemulator/filesystem/c/routes/20261217_120000_route.dat");
        route.getParentFile().mkdirs();
        Files.write(route.toPath(), new byte[228]);
        Phone.startWithServer("--impl", "org.microemu.cldc.file.FileSystem");
        game.DataStore.initAll();
        DeviceInfo.platformString = "NokiaN95";
        // detectModel is private and static, so it is called by reflection once platformString is
        // set.
        java.lang.reflect.Method detect = DeviceInfo.class.getDeclaredMethod("detectModel");
        detect.setAccessible(true);
        detect.invoke(null);
        GpsStatus fix = GpsManager.getInstance().fix;
        fix.active = true;
        fix.state = 2;
        fix.lastUpdate = game.TextUtil.currentTimeInt();
        fix.fixType = 4;
        fix.position.setMillisPair(512140, 5209070);

        Navigator.createHomeScreen();
        Navigator.homeScreen.accept(Navigator.homeScreen.findMenuContaining(420).getItemById(420));
        Navigator.getActiveMapScreen().accept(new MenuItem(16006, "c/routes/20261217_120000_route.dat"));

        File log = Phone.data.resolve("uploads/uploads.txt").toFile();
        while (!log.exists())
            Thread.sleep(100);
        String line = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(line, line.indexOf(";uploadmedia.php;") > 0 && line.indexOf("&format=4&") > 0);
        // ptot must equal the 228 bytes written to the route file above.
        assertTrue(line, line.indexOf("&pprt=1&pptt=1&ppos=0&ptot=228") > 0);
    }
}
