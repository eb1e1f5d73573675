package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Boots the MIDlet from Main.startApp in headless MicroEmulator against the stub news server
 * (stubs/server, over a copy of stubs/data), and drives it with keys as a user does.
 */
final class Emulator {
    /**
     * The common negative MIDP codes; KeyCodes keeps exactly these on MicroEmulator (-1 platform),
     * so press hands them to the canvas unchanged.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static int port;
    static File data;
    /** what MicroEmulator logged: notifyDestroyed, platformRequest URLs, ... */
    static final Vector log = new Vector();
    /** "memory", or "file" for the runs of {@link #restart}, which keep RMS in files between them */
    static String rms = "memory";
    /** false leaves baseUrl out of the JAD: the MIDlet's built-in URL then reaches the server as the JVM's proxy */
    static boolean jadBaseUrl = true;

    /** Starts the server, then the MIDlet with the JAD's app properties plus the given lines. */
    static void start(String... jadLines) throws Exception {
        startServer();
        startMidlet(jadLines);
    }

    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed again at once so the stub
        // server can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Each run works on a fresh copy, so tests that append to category or paper properties
        // leave stubs/data as it is.
        data = Files.createTempDirectory("news").toFile();
        Path from = new File(System.getProperty("project.basedir", "."), "stubs/data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Files.walk yields a directory before its contents, so every parent exists before
                // its files are copied. The root maps onto data itself, which already exists,
                // hence REPLACE_EXISTING.
                Files.copy(p, data.toPath().resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Thread server = new Thread(() -> {
            try {
                // Looked up by name: NewsServer is in the default package, which code in a named
                // package cannot import.
                Class.forName("NewsServer").getMethod("main", String[].class)
                        .invoke(null, (Object) new String[] {"" + port, data.getPath()});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // A daemon, so the JVM can end when the tests do without stopping the server.
        server.setDaemon(true);
        server.start();
        // the connection probe asks http://api.portal.example/connect.jsp through the JVM's proxy
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        // server() throws until the server listens; up to 10 s, in 100 ms steps.
        waitFor(() -> {
            try {
                return server("act=log") != null;
            } catch (Exception e) {
                return false;
            }
        }, 10000);
    }

    static void startMidlet(String... jadLines) throws Exception {
        File jad = File.createTempFile("newsreader", ".jad");
        StringBuilder text = new StringBuilder("MIDlet-1: NewsReader,,com.galneno.newshunt.Main\nMIDlet-Name: NewsReader\n"
                + "MIDlet-Vendor: NewsReader\nMIDlet-Version: 1.0.0\nfKey: news\nBrand: generic\n"
                + (jadBaseUrl ? "baseUrl: http://127.0.0.1:" + port + "/cr.action?client=j2me&\n" : ""));
        for (String line : jadLines) {
            text.append(line).append('\n');
        }
        try (FileOutputStream out = new FileOutputStream(jad)) {
            out.write(text.toString().getBytes("UTF-8"));
        }
        // the system class loader reads MIDP's properties from the JVM's
        System.setProperty("microedition.profiles", "MIDP-2.0");
        System.setProperty("microedition.configuration", "CLDC-1.1");
        System.setProperty("microedition.platform", "MicroEmulator");
        // Every MicroEmulator log message is collected for logged(), e.g. the platformRequest
        // URLs.
        Logger.addAppender(event -> log.addElement(event.getMessage()));
        // 240x320 is the screen size the MIDlet reports, seen as res=240x320 in the server's
        // queries.
        Thread midlet = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "--resizableDevice", "240", "320",
                "--propertiesjad", jad.getPath(), "com.galneno.newshunt.Main"}));
        midlet.setDaemon(true);
        midlet.start();
    }

    /**
     * Runs test.method() as a start of the phone: in a JVM of its own, so MicroEmulator and the
     * MIDlet start afresh, with the RMS in files that the next start finds again. The server
     * keeps running here. Fails with the run's output when the method fails.
     */
    static void restart(Class test, String method) throws Exception {
        // The child gets the same classpath and a user.home next to the data folder, so file RMS
        // written by one start is found by the next. Its arguments are the ones main reads, in
        // order.
        Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + data + "-home", Emulator.class.getName(), "" + port, data.getPath(), test.getName(), method)
                .redirectErrorStream(true).start();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // All output is read before waitFor, so a child that fills its pipe cannot block.
        for (int b; (b = run.getInputStream().read()) >= 0;) {
            out.write(b);
        }
        System.out.print(out);
        // main exits with 0 on success, 1 when the method threw, and 2 on the watchdog's timeout.
        if (run.waitFor() != 0) {
            throw new AssertionError(method + " failed:\n" + out);
        }
    }

    /** The JVM of one start: port, data folder, test class, method. */
    public static void main(String[] args) throws Exception {
        port = Integer.parseInt(args[0]);
        data = new File(args[1]);
        // startMidlet, called by the test method, then keeps RMS in files.
        rms = "file";
        // Properties do not pass to a child JVM, so the proxy is set again for the connection
        // probe.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", args[0]);
        // After 120 s it prints every thread's stack and exits with 2, so a hung start fails
        // instead of blocking restart for good.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(120000);
            } catch (InterruptedException e) {
            }
            System.out.println(args[3] + " timed out; its threads:");
            for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                System.out.println(t.getKey() + " " + java.util.Arrays.asList(t.getValue()));
            }
            System.exit(2);
        });
        watchdog.setDaemon(true);
        watchdog.start();
        try {
            // The method must be public, static and take no arguments; its own exception arrives
            // wrapped.
            Class.forName(args[2]).getMethod(args[3]).invoke(null);
        } catch (InvocationTargetException e) {
            e.getCause().printStackTrace();
            System.exit(1);
        }
        // Ends the JVM even while threads that are not daemons still run.
        System.exit(0);
    }

    /**
     * Presses and releases a key on the MIDlet's canvas, on MicroEmulator's event thread as a
     * user's key comes; fails when that thread does not get to it (the MIDlet stops answering).
     */
    static void press(int key) throws InterruptedException {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // Runs in order with MicroEmulator's own key events; the latch shows the event thread got
        // to it.
        MainCanvas.display.callSerially(() -> {
            MainCanvas.getInstance().keyPressed(key);
            MainCanvas.getInstance().keyReleased(key);
            done.countDown();
        });
        if (!done.await(5, java.util.concurrent.TimeUnit.SECONDS)) {
            throw new AssertionError("the MIDlet stops answering keys");
        }
        // Gives the MIDlet time to act on the key before the next one comes.
        Thread.sleep(150);
    }

    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                // A RuntimeException counts as "not yet". The final check after the deadline is
                // not caught, so it can throw.
                if (condition.getAsBoolean()) {
                    return true;
                }
            } catch (RuntimeException notYet) {
                // state still being built by the MIDlet's threads
            }
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    static boolean screenIs(Class type) {
        // False while no screen is set, since isInstance(null) is false.
        return type.isInstance(MainCanvas.currentScreen);
    }

    static boolean logged(String text) {
        for (int i = 0; i < log.size(); i++) {
            if (String.valueOf(log.elementAt(i)).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Asks the stub server for what it received (act=reports, forms, hits, log). */
    static String server(String query) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/cr.action?" + query).openStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0;) {
                out.write(b);
            }
            return out.toString("UTF-8");
        }
    }
}
