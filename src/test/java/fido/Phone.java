/*
 * Starts MicroEmulator's headless phone once per VM, with an in-memory record store and the game's
 * MIDlet, and gives tests a way to act on it. Every input goes through serially: it runs code on
 * the display's event thread, waits for it and then lets two frames pass, and press, hold, release
 * and tap wrap mainCanvas callbacks in it. midlet holds the current instance and is replaced by
 * restart. requests collects the text of every message the emulator shows, for lastRequest.
 * waitFor and within poll a condition every 10 ms.
 */
package fido;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Runs the game once in MicroEmulator's headless phone and works its keys and screen. */
final class Phone {
    /**
     * Null until start runs, and replaced by each restart.
     */
    static PMIDlet midlet;
    /**
     * Filled by the message listener and read by lastRequest, both synchronized on the list.
     */
    static final List<String> requests = new ArrayList<String>();

    /**
     * Synchronized so only one caller launches the phone. The listener is added only on that
     * launch, which ends once startupStep is above 5.
     */
    static synchronized PMIDlet start() {
        if (midlet == null) {
            Message.addListener(new MessageListener() {
                public void showMessage(int level, String title, String text, Throwable throwable) {
                    synchronized (requests) {
                        requests.add(text);
                    }
                }
            });
            // The system class loader gives the game the same classes whose static fields the
            // tests read and write.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "fido.PMIDlet"});
            waitFor("the title screen", new Check() {
                public boolean ok() {
                    Object current = MIDletBridge.getCurrentMIDlet();
                    return current instanceof PMIDlet && ((PMIDlet) current).startupStep > 5;
                }
            });
            midlet = (PMIDlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** Closes the game as its exit screen does and starts it again, from a new record store when fresh. */
    static void restart(boolean fresh) throws Exception {
        start();
        // Exits only when the current MIDlet is still this one. After job14Exit it is not.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            serially(new Runnable() {
                public void run() {
                    midlet.exitApp();
                }
            });
        }
        if (fresh) {
            RecordStore.deleteRecordStore("11363");
        }
        // a phone starts the game in a new VM, where this flag starts false
        RecordStoreHelper.needsRebuild = false;
        // Kept so the wait below accepts only a new instance.
        final PMIDlet old = midlet;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("the title screen", new Check() {
            public boolean ok() {
                Object current = MIDletBridge.getCurrentMIDlet();
                return current != old && current instanceof PMIDlet && ((PMIDlet) current).startupStep > 5;
            }
        });
        midlet = (PMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(String what, Check check) {
        assertTrue("waited for " + what, within(20000, check));
    }

    /**
     * A condition that is already true returns at once. Otherwise it is checked every 10 ms until
     * ms have passed.
     */
    static boolean within(long ms, Check check) {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(10);
        }
        return true;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs on the phone's event thread, between two paints, as its key and pointer events do. */
    static void serially(final Runnable event) {
        // done serves as both the flag and the lock. The finally sets it even if the event throws
        // on the event thread.
        final boolean[] done = {false};
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    event.run();
                } finally {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        // Waits up to 20 s in 100 ms steps, then fails the test if the event has not run.
        synchronized (done) {
            long end = System.currentTimeMillis() + 20000;
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        assertTrue("the phone took the event", done[0]);
        frames(2);
    }

    /** Lets the phone paint a few frames. */
    static void frames(int count) {
        // Sleeps 60 ms per frame and does not watch the actual paints.
        sleep(count * 60L);
    }

    /**
     * Each key is held and then released, each step in its own serially call, so a press takes
     * about four frames.
     */
    static void press(int... keys) {
        for (int key : keys) {
            hold(key);
            release(key);
        }
    }

    static void hold(final int key) {
        serially(new Runnable() {
            public void run() {
                midlet.mainCanvas.keyPressed(key);
            }
        });
    }

    static void release(final int key) {
        serially(new Runnable() {
            public void run() {
                midlet.mainCanvas.keyReleased(key);
            }
        });
    }

    /**
     * Only a pointer release is sent to the canvas.
     */
    static void tap(final int x, final int y) {
        serially(new Runnable() {
            public void run() {
                midlet.mainCanvas.pointerReleased(x, y);
            }
        });
    }

    /**
     * Null until the emulator has shown a message.
     */
    static String lastRequest() {
        synchronized (requests) {
            return requests.isEmpty() ? null : requests.get(requests.size() - 1);
        }
    }
}
