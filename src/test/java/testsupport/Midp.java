package testsupport;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.cldc.file.FileSystem;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator's default device without a window, set up as org.microemu.app.Headless does, so
 * tests can make LCDUI objects and start MIDlets. Platform requests are recorded in
 * {@link #platformRequests}.
 */
public final class Midp {

	public static final List<String> platformRequests = new ArrayList<String>();

	private static final EmulatorContext context = new EmulatorContext() {
		private final DisplayComponent displayComponent = new NoUiDisplayComponent();
		private final InputMethod inputMethod = new J2SEInputMethod();
		private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
		private final FontManager fontManager = new J2SEFontManager();

		public DisplayComponent getDisplayComponent() { return displayComponent; }
		public InputMethod getDeviceInputMethod() { return inputMethod; }
		public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
		public FontManager getDeviceFontManager() { return fontManager; }

		public InputStream getResourceAsStream(String name) {
			return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		}

		public boolean platformRequest(String url) {
			platformRequests.add(url);
			return false;
		}
	};

	private static boolean ready;

	private static File fileRoot;

	private Midp() {
	}

	/** Sets up the device (once), enough to make LCDUI objects outside a MIDlet. */
	public static synchronized void setUp() {
		if (!ready) {
			emulator(new ArrayList<String>());
			ready = true;
		}
	}

	/**
	 * Starts the MIDlet class with the app properties of a JAD file; answers the running MIDlet, or
	 * null when it has already ended.
	 */
	public static synchronized MIDlet start(String midletClass, String jadPath) {
		Common emulator = emulator(new ArrayList<String>(Arrays.asList(
				midletClass, "--propertiesjad", jadPath)));
		emulator.initMIDlet(true);
		ready = true;
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		if (midlet != null && !midlet.getClass().getName().equals(midletClass)) {
			throw new IllegalStateException("MIDlet did not start: " + midletClass);
		}
		return midlet;
	}

	/** Starts the MIDlet class with the given app properties. */
	public static MIDlet start(String midletClass, Properties appProperties) throws IOException {
		File jad = File.createTempFile("midp", ".jad");
		jad.deleteOnExit();
		Writer out = new FileWriter(jad);
		try {
			for (Map.Entry<Object, Object> e : appProperties.entrySet()) {
				out.write(e.getKey() + ": " + e.getValue() + "\n");
			}
		} finally {
			out.close();
		}
		return start(midletClass, jad.getPath());
	}

	/**
	 * The MIDlet's current Displayable once the display has handled what was queued before
	 * (MicroEmulator's setCurrent takes effect on its event thread).
	 */
	public static Displayable current(MIDlet midlet) throws InterruptedException {
		Display display = Display.getDisplay(midlet);
		final CountDownLatch done = new CountDownLatch(1);
		display.callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		if (!done.await(30, TimeUnit.SECONDS)) {
			throw new IllegalStateException("display events not handled");
		}
		return display.getCurrent();
	}

	/**
	 * Registers MicroEmulator's JSR-75 file system (once) on a new temporary folder that holds the
	 * root "root1/", so file:///root1/... URLs open there; answers that folder.
	 */
	public static synchronized File fileSystem() throws IOException {
		if (fileRoot == null) {
			File dir = File.createTempFile("jsr75", "");
			dir.delete();
			new File(dir, "root1").mkdirs();
			Map<String, String> config = new HashMap<String, String>();
			config.put(FileSystem.fsRootConfigProperty, dir.getPath());
			new FileSystem().registerImplementation(config);
			fileRoot = dir;
		}
		return fileRoot;
	}

	private static Common emulator(List<String> args) {
		args.addAll(0, Arrays.asList("--rms", "memory", "--appclassloader", "system"));
		Common emulator = new Common(context);
		emulator.initParams(args, new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		return emulator;
	}
}
