package game;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.microemu.app.Headless;

import server.WebServer;

/** Starts MicroEmulator's device headless for a test, then the program's stores, texts and canvas. */
public class Phone {
    private static final CountDownLatch started = new CountDownLatch(1);

    public static class Device extends CMidlet {
        public void startApp() {
            CMidlet.instance = this;
            CMidlet.display = javax.microedition.lcdui.Display.getDisplay(this);
            started.countDown();
        }
    }

    /** options go before the MIDlet's name (e.g. --propertiesjad FILE, --impl CLASS). */
    public static void start(String[] options) throws Exception {
        String[] args = new String[options.length + 2];
        args[0] = "--usesystemclassloader";
        System.arraycopy(options, 0, args, 1, options.length);
        args[args.length - 1] = Device.class.getName();
        System.setProperty("java.awt.headless", "true");
        Headless.main(args);
        started.await(10, TimeUnit.SECONDS);
        DataStore.initStores();
        StringManager.initialize();
        Navigator.createMainScreen();
    }

    /** The stand-in web server's data folder (what it stores lands there). */
    public static Path data;

    /** The stand-in web server on a free port of 127.0.0.1 with a copy of its data, and the phone pointed at it. */
    public static WebServer startWithServer(String... options) throws Exception {
        data = Files.createTempDirectory("webdata");
        Path source = Paths.get("stubs/server/data");
        try (Stream<Path> files = Files.walk(source)) {
            for (Iterator<Path> it = files.iterator(); it.hasNext();) {
                Path file = it.next();
                if (!file.equals(source))
                    Files.copy(file, data.resolve(source.relativize(file).toString()));
            }
        }
        WebServer server = WebServer.start(0, data.toFile());
        File jad = File.createTempFile("phone", ".jad");
        jad.deleteOnExit();
        FileOutputStream out = new FileOutputStream(jad);
        out.write(("AppStringsVersion: 00000001\nAppAudioVersion: 00000001\nAppServerUrl: http://127.0.0.1:" + server.port() + "\n").getBytes("UTF-8"));
        out.close();
        String[] all = new String[options.length + 2];
        System.arraycopy(options, 0, all, 2, options.length);
        all[0] = "--propertiesjad";
        all[1] = jad.getPath();
        start(all);
        return server;
    }
}
