/*
 * Boots Micro inside the test JVM under MicroEmulator, with a display that shows nothing, J2SE
 * input and fonts, and record stores kept in memory. start is called first. press then feeds keys
 * to the game canvas, and waitFor polls public state that the game's own threads change.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the real Micro under MicroEmulator inside the test JVM, with no window, and presses its keys.
 */
public class MicroRunner {
    /**
     * These negative codes are handed straight to the canvas, and the tests rely on the game
     * mapping them to the arrows and fire.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** Starts the MIDlet and waits until loading is done and the menu shows. */
    public static Micro start() throws Exception {
        final DisplayComponent display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources such as levels.dat are read from the test classpath.
            public InputStream getResourceAsStream(String name) { return MicroRunner.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        // The system class loader lets the tests see the same Micro classes the emulator runs. The
        // memory record store starts empty in each JVM.
        common.initParams(new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory", "Micro")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
        final Micro game = (Micro) MIDletBridge.getCurrentMIDlet();
        // Loading may take up to 30 seconds before the main menu is current.
        waitFor(() -> game.ready && Micro.menuShown && game.mc.current == game.mc.main, 30000);
        return game;
    }

    /** Presses and releases each key in turn, giving the main loop time to act on each. */
    public static void press(Micro game, int... codes) throws Exception {
        for (int code : codes) {
            game.gameCanvas.keyPressed(code);
            game.gameCanvas.keyReleased(code);
            // Each key gets 150 ms for the main loop to act before the next one.
            Thread.sleep(150);
        }
    }

    /**
     * Polls every 20 ms and throws AssertionError once ms have passed, so a timeout fails the
     * test. Exceptions from the condition propagate unchanged.
     */
    public static void waitFor(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
