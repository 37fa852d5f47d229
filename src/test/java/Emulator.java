import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayComponent;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** MicroEmulator's default device and a MIDlet context for tests, set up as org.microemu.app.Headless does. */
public final class Emulator implements org.microemu.EmulatorContext, DisplayRepaintListener {
    private static Emulator instance;
    private final NoUiDisplayComponent display = new NoUiDisplayComponent();
    private final InputMethod input = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fonts = new J2SEFontManager();
    private final Common common = new Common(this);
    /**
     * -1 until the first paint, so waiting for frame 0 still waits for a paint.
     */
    private int paintedFrame = -1;
    private MIDlet game;

    /** Device, RMS in memory and the context of an unstarted Display2: Image, Font and RecordStore work after this. */
    public static synchronized void init() {
        // Only the first call sets things up; every test shares one device and one memory record
        // store.
        if (instance != null) return;
        instance = new Emulator();
        instance.display.addDisplayRepaintListener(instance);
        // "--rms memory" keeps record stores in memory only, and "--appclassloader system" loads
        // Display2 from the test class path.
        instance.common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--appclassloader", "system", "Display2"})),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Display2 is created while this thread has a MIDlet context, and the context is cleared
        // afterwards so the thread keeps none.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        MIDletBridge.setCurrentMIDlet(new Display2());
        MIDletBridge.setThreadMIDletContext(null);
    }

    /** Starts Display2 the way the host does (its MIDlet launching, startApp) and returns it. */
    public static MIDlet startGame() {
        init();
        // Set before starting, because a previous stopGame leaves it false.
        MainGameScreen.running = true;
        instance.common.initMIDlet(true);
        return instance.game = MIDletBridge.getCurrentMIDlet();
    }

    /** Ends the game as the system tab's exit does (MainGameScreen.running = false); true once the host has destroyed the MIDlet. */
    public static boolean stopGame(long timeoutMillis) throws InterruptedException {
        MainGameScreen.running = false;
        long end = System.currentTimeMillis() + timeoutMillis;
        while (MIDletBridge.getMIDletContext(instance.game) != null && System.currentTimeMillis() < end) Thread.sleep(20);
        return MIDletBridge.getMIDletContext(instance.game) == null;
    }

    /** Waits up to timeoutMillis for a paint of the display at or after Stats.frameCount reached frame; returns its 0xRRGGBB pixels, or null. */
    public static int[] waitForFrame(int frame, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (instance) {
            while (instance.paintedFrame < frame && System.currentTimeMillis() < end) instance.wait(50);
            if (instance.paintedFrame < frame) return null;
            int[] data = instance.display.getDisplayImage().getData();
            // Masks off the alpha byte to leave 0xRRGGBB.
            for (int i = 0; i < data.length; i++) data[i] &= 0xffffff;
            return data;
        }
    }

    public synchronized void repaintInvoked(MutableImage image) {
        // Records the frame counter current when the paint happened; waiters compare against it.
        paintedFrame = Stats.frameCount;
        notifyAll();
    }

    public DisplayComponent getDisplayComponent() { return display; }
    public InputMethod getDeviceInputMethod() { return input; }
    public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
    public FontManager getDeviceFontManager() { return fonts; }
    public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
    public boolean platformRequest(String url) { return false; }
}
