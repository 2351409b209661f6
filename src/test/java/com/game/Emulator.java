// Test support: runs MIDlets in MicroEmulator's 240x320 "large" device inside the test JVM, with no window.
package com.game;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

public final class Emulator {
    /** URLs passed to MIDlet.platformRequest (nothing is opened). */
    public static final Vector platformRequests = new Vector();
    /** JAD/manifest properties answered by MIDlet.getAppProperty. */
    public static final Hashtable appProperties = new Hashtable();
    /** How many times MIDlet.notifyDestroyed was called (it never exits the JVM here). */
    public static int destroyedCount;

    private static final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
    private static NoUiDisplayComponent screen;

    /** Installs the device and the emulator once; each call also empties the record stores and the records above. */
    public static synchronized void setUp() {
        install();
        platformRequests.removeAllElements();
        appProperties.clear();
        destroyedCount = 0;
        rms.deleteStores();
    }

    private static synchronized void install() {
        if (screen != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        screen = new NoUiDisplayComponent();
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        try {
            DeviceFactory.setDevice(DeviceImpl.create(context, Emulator.class.getClassLoader(),
                    "org/microemu/device/large/device.xml", J2SEDevice.class));
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return rms; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return (String) appProperties.get(key); }
            public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext c) { destroyedCount++; }
            public void destroyMIDletContext(MIDletContext c) { // keeps the MIDlet's Display usable, as on a phone
                if (c != null && c.getMIDletAccess() != null) {
                    MIDletBridge.setThreadMIDletContext(new MIDletContext());
                    MIDletBridge.registerMIDletAccess(c.getMIDletAccess());
                    MIDletBridge.setThreadMIDletContext(null);
                }
            }
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { platformRequests.addElement(url); return false; }
        });
    }

    /** Constructs a MIDlet and makes it the current one, without starting it; record stores are kept. */
    public static MIDlet create(Class midletClass) {
        install();
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        try {
            MIDlet midlet = (MIDlet) midletClass.newInstance();
            MIDletBridge.setCurrentMIDlet(midlet);
            return midlet;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
    }

    /** Calls the MIDlet's startApp as the emulator would. */
    public static void start(MIDlet midlet) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).startApp();
    }

    /** Waits until the MIDlet's event thread has run what is queued (setCurrent, showNotify, paint, callSerially). */
    public static void sync(MIDlet midlet) throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            final Object done = new Object();
            final boolean[] ran = new boolean[1];
            synchronized (done) {
                Display.getDisplay(midlet).callSerially(new Runnable() {
                    public void run() { synchronized (done) { ran[0] = true; done.notifyAll(); } }
                });
                long end = System.currentTimeMillis() + 5000;
                while (!ran[0] && System.currentTimeMillis() < end) {
                    done.wait(100);
                }
            }
        }
    }

    /** The last frame painted to the 240x320 screen (null before the first repaint). */
    public static Image screenImage() {
        return screen == null ? null : screen.getDisplayImage();
    }
}
