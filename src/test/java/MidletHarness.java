import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Config;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts KDPlayer in-process on MicroEmulator's headless device (like org.microemu.app.Headless),
 * with its phone folders and saved state under a folder of the test's, and drives its screens.
 */
public final class MidletHarness {
    private MidletHarness() {}

    // One shared context: each J2SEInputMethod starts a non-daemon timer thread that is never stopped.
    private static final EmulatorContext CTX = new EmulatorContext() {
            private final DisplayComponent dc = new NoUiDisplayComponent();
            private final InputMethod im = new J2SEInputMethod();
            private final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            private final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) {
                // Resources come from the current MIDlet's class, so this works only while one is
                // current.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };


    /** Phone roots = userHome/.microemulator/filesystem/{c,e}/ ; RMS = userHome/.microemulator/suite-<name>/*.rs */
    public static MIDlet start(String midletClass, File userHome) throws Exception {
        MIDlet running = MIDletBridge.getCurrentMIDlet();   // destroy a still-running one while its RMS is current
        // The emulator's own Launcher is left running; only a program MIDlet is destroyed.
        if (running != null && !(running instanceof org.microemu.app.launcher.Launcher)) stop(running);
        System.setProperty("java.awt.headless", "true");
        // user.home is set before the cached meHome is cleared, so the next lookup builds it from
        // the new home.
        System.setProperty("user.home", userHome.getAbsolutePath());
        Field meHome = Config.class.getDeclaredField("meHome");   // Config caches <user.home>/.microemulator
        meHome.setAccessible(true);
        meHome.set(null, null);
        // Creating c makes /c/ a phone root that the MIDlet can list.
        new File(userHome, ".microemulator/filesystem/c").mkdirs();

        // Each start gets a new Common on the same shared context.
        Common common = new Common(CTX);
        common.setRecordStoreManager(new FileRecordStoreManager());  // Headless.main uses "--rms memory"
        List<String> args = new ArrayList<String>();
        args.add("--usesystemclassloader");
        args.add("--impl");
        args.add("org.microemu.cldc.file.FileSystem");
        args.add(midletClass);                                        // no "--quit": that one System.exit()s
        common.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);   // synchronous: constructor + startApp() run in this thread
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // A failed start leaves the previous MIDlet or null current; this check catches either
        // case.
        if (m == null || !m.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MIDlet " + midletClass + " did not start (see log), current=" + m);
        }
        return m;
    }

    /** Like the phone's "end app": destroyApp(true) unless the MIDlet already called notifyDestroyed(). */
    public static void stop(MIDlet m) throws Exception {
        org.microemu.MIDletContext ctx = MIDletBridge.getMIDletContext(m);  // null once notifyDestroyed() ran
        if (ctx != null) ctx.getMIDletAccess().destroyApp(true);          // calls MIDlet.destroyApp, cleans Display
    }

    /** Display.setCurrent(Displayable) is ASYNC (queued on the MIDlet's event thread); this waits until
     *  everything queued so far (setCurrent, callSerially, repaints) has run. */
    public static void flush(MIDlet m) throws InterruptedException {
        if (MIDletBridge.getMIDletContext(m) == null) return;   // destroyed: nothing left to run
        runOnUi(m, new Runnable() { public void run() {} });
    }

    /** Runs r on the event-dispatch thread (where real key/command events arrive), waits, rethrows failures. */
    public static void runOnUi(MIDlet m, final Runnable r) throws InterruptedException {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // This one-element array carries the failure out of the anonymous Runnable.
        final Throwable[] err = new Throwable[1];
        Display.getDisplay(m).callSerially(new Runnable() { public void run() {
            try { r.run(); } catch (Throwable t) { err[0] = t; } finally { done.countDown(); }
        }});
        // A task that never runs, such as one behind a blocked event thread, fails after 10
        // seconds instead of hanging the test.
        if (!done.await(10, java.util.concurrent.TimeUnit.SECONDS)) throw new AssertionError("UI thread stuck");
        // Errors such as AssertionError keep their type, so JUnit reports them as test failures,
        // not wrapped exceptions.
        if (err[0] instanceof RuntimeException) throw (RuntimeException) err[0];
        if (err[0] instanceof Error) throw (Error) err[0];
        if (err[0] != null) throw new RuntimeException(err[0]);
    }

    /** For setCurrent done by the MIDlet's own background threads: poll until current is of the wanted type. */
    public static <T extends Displayable> T waitForCurrent(MIDlet m, Class<T> type, long timeoutMs)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Flushing each round lets a setCurrent queued by a background thread take effect
            // before the check.
            flush(m);
            Displayable d = Display.getDisplay(m).getCurrent();
            if (type.isInstance(d)) return type.cast(d);
            if (System.currentTimeMillis() > end) throw new AssertionError("current is " + d + ", wanted " + type);
            Thread.sleep(20);
        }
    }

    /** The program's controller, as KDPlayer holds it. */
    public static AppController app(MIDlet m) throws Exception {
        // This reads the private field by name, so renaming it in KDPlayer breaks every test.
        Field f = KDPlayer.class.getDeclaredField("controller");
        f.setAccessible(true);
        return (AppController) f.get(m);
    }

    /** What a screen keeps in a field of its own. */
    public static Object field(Object owner, String field) throws Exception {
        // getDeclaredField looks only at the owner's own class, not its superclasses.
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(owner);
    }

    public static Command command(Object owner, String field) throws Exception {
        return (Command) field(owner, field);
    }

    /** Fires a command at its listener on the event thread, as a press of it would. */
    public static void fire(MIDlet m, final CommandListener l, final Command c, final Displayable d) throws Exception {
        runOnUi(m, new Runnable() { public void run() { l.commandAction(c, d); } });
        flush(m);
    }

    /** Chooses entry i of an IMPLICIT list. */
    public static void select(MIDlet m, CommandListener l, final javax.microedition.lcdui.List list, final int i)
            throws Exception {
        // Selecting first and then sending SELECT_COMMAND is what a press on an IMPLICIT list
        // delivers.
        runOnUi(m, new Runnable() { public void run() { list.setSelectedIndex(i, true); } });
        fire(m, l, javax.microedition.lcdui.List.SELECT_COMMAND, list);
    }

    public static Displayable current(MIDlet m) throws Exception {
        flush(m);
        return Display.getDisplay(m).getCurrent();
    }

    /** A mono 8 kHz tone of the given length. */
    public static File wav(File file, int seconds) throws Exception {
        // 8000 samples a second at 2 bytes each: 1 second is 16000 bytes, or 8000 frames.
        byte[] pcm = new byte[8000 * 2 * seconds];
        // Only the high byte of each little-endian sample is set, up to 40 of 127. i steps by 2,
        // so the phase grows 0.1 rad per sample: about 127 Hz at 8 kHz.
        for (int i = 0; i < pcm.length; i += 2) pcm[i + 1] = (byte) (40 * Math.sin(i / 20.0));
        javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(8000, 16, 1, true, false);
        javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(
                new java.io.ByteArrayInputStream(pcm), format, pcm.length / 2),
                javax.sound.sampled.AudioFileFormat.Type.WAVE, file);
        return file;
    }

    /** A copy of a test resource. */
    public static File copy(String resource, File file) throws Exception {
        InputStream in = MidletHarness.class.getResourceAsStream(resource);
        OutputStream out = new FileOutputStream(file);
        byte[] b = new byte[4096];
        // read gives -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        out.close();
        in.close();
        return file;
    }

    /** A folder /c/lib/ of two artists' three albums, an untagged tone and a video. */
    public static void library(File home) throws Exception {
        File lib = new File(home, ".microemulator/filesystem/c/lib");
        lib.mkdirs();
        String[] files = { "ann_sun.mp3", "ann_moon.mp3", "bob_sea.mp3", "clip.3gp" };
        for (int i = 0; i < files.length; i++) copy("/" + files[i], new File(lib, files[i]));
        // The tone has no tags, so it lists under the unknown artist and album.
        wav(new File(lib, "plain.wav"), 1);
    }

    /** Starts, adds /c/lib/ to the folders to scan with Read tags as given, exits, and starts again. */
    public static KDPlayer startScanned(File home, boolean readTags) throws Exception {
        KDPlayer m = (KDPlayer) start("KDPlayer", home);
        AppController app = app(m);
        app.library.addItem("/c/lib/");
        // readTags is set before the exit, so the second run uses it.
        app.readTags = readTags;
        app.closePlayer();
        // The second start uses the same home, so the file record store of the first run is found
        // again.
        return (KDPlayer) start("KDPlayer", home);
    }

    /** The texts of a form's string items. */
    public static String text(javax.microedition.lcdui.Form form) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            // A non-StringItem would throw ClassCastException here.
            javax.microedition.lcdui.StringItem item = (javax.microedition.lcdui.StringItem) form.get(i);
            text.append(item.getLabel()).append(item.getText());
        }
        return text.toString();
    }

    /** Chooses entry i of a list of the main menu's, and gives the screen it leads to. */
    public static Displayable choose(MIDlet m, javax.microedition.lcdui.List list, int i) throws Exception {
        // The main menu screen is the listener for all of its lists.
        select(m, app(m).menuScreen, list, i);
        return current(m);
    }

    /** Fires a command of the main menu's at a screen, and gives the screen it leads to. */
    public static Displayable menuCommand(MIDlet m, String command, Displayable screen) throws Exception {
        MenuScreen menu = app(m).menuScreen;
        fire(m, menu, command(menu, command), screen);
        return current(m);
    }
}
