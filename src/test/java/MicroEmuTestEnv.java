/*
 * Sets up MicroEmulator so that MIDP classes such as Image and RecordStore work in tests with no
 * window. An anonymous EmulatorContext supplies the J2SE input method, display and font manager,
 * and a display component with no UI. Common is then given an in-memory record store manager and
 * the default device built from that context. init does its work on the first call only; each
 * later call returns at once.
 */
import java.io.InputStream;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** MicroEmulator's default device and an in-memory record store, with no window. */
public final class MicroEmuTestEnv {
    /**
     * Set only after every step has succeeded, so a call that throws leaves it false and the next
     * call tries again.
     */
    private static boolean done;

    public static synchronized void init() throws Exception {
        if (done)
            return;
        EmulatorContext ctx = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Class.getResourceAsStream resolves the name; this class is in the default package,
            // so a relative name is looked up from the classpath root.
            public InputStream getResourceAsStream(String name) { return MicroEmuTestEnv.class.getResourceAsStream(name); }
            // The context refuses every platform request, such as opening a URL.
            public boolean platformRequest(String url) { return false; }
        };
        Common emulator = new Common(ctx);
        // The game's saves are kept in memory, not written to disk.
        emulator.setRecordStoreManager(new MemoryRecordStoreManager());
        // The default device description is loaded through this class's loader and built as a
        // J2SEDevice.
        emulator.setDevice(DeviceImpl.create(ctx, MicroEmuTestEnv.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        done = true;
    }
}
