package fido;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of JOBS.md, played with the keys and taps of the running game in MicroEmulator. */
public class JobsTest {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;
    PMIDlet game;

    @Before
    public void atMainMenu() throws Exception {
        game = Phone.start();
        if (MIDletBridge.getCurrentMIDlet() != game || game.mainCanvas.screenMode != 0 || game.menuScreen.state != 2) {
            Phone.restart(false);
            Phone.press(KEY_5, KEY_5);
        }
        game = Phone.midlet;
        assertEquals(2, game.menuScreen.state);
    }

    static byte[] text(int index) {
        return PMIDlet.textResource.entries[index];
    }

    void open(int entry) {
        while (game.menuScreen.selectedIndex != entry) {
            Phone.press(KEY_6);
        }
        Phone.press(KEY_5);
    }

    /** Paints the current screen into an image, as the canvas does, and gives back its pixels. */
    int[] snapshot() {
        final int[] pixels = new int[240 * 320];
        Phone.serially(new Runnable() {
            public void run() {
                Image image = Image.createImage(240, 320);
                if (game.mainCanvas.screenMode == 0) {
                    game.menuScreen.paint(image.getGraphics());
                } else {
                    game.gameScreen.paint(image.getGraphics());
                }
                image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
            }
        });
        return pixels;
    }

    void startRun() {
        open(1);
        Phone.press(KEY_5);
        Phone.waitFor("the level loaded", new Phone.Check() {
            public boolean ok() {
                return GameController.loadDone;
            }
        });
        Phone.press(KEY_5);
        assertEquals(6, GameController.state);
    }

    void pauseMenu(int entry) {
        Phone.press(LEFT_SOFT);
        while (GameController.menuIndex != entry) {
            Phone.press(KEY_6);
        }
        Phone.press(KEY_5);
    }

    void quitRun() {
        pauseMenu(3);
        Phone.press(RIGHT_SOFT);
        assertEquals(0, game.mainCanvas.screenMode);
        assertEquals(2, game.menuScreen.state);
    }

    static void waitForState(final int state) {
        Phone.waitFor("game state " + state, new Phone.Check() {
            public boolean ok() {
                return GameController.state == state;
            }
        });
    }

    @Test
    public void job01Start() throws Exception {
        Phone.restart(true);
        game = Phone.midlet;
        assertSame(game.mainCanvas, javax.microedition.lcdui.Display.getDisplay(game).getCurrent());
        assertEquals(6, game.startupStep);
        assertEquals(0, game.menuScreen.state);
        assertTrue(RecordStoreHelper.loadBooleans(1, 3)[0]);
        assertArrayEquals(new int[] {75000, 50000, 25000, 10000, 5000}, RecordStoreHelper.loadInts(3, 5));
        for (int i = 0; i < 5; i++) {
            assertEquals(3, RecordStoreHelper.loadBytes(4 + i, 3).length);
        }
        Phone.press(KEY_5);
        assertEquals(1, game.menuScreen.state);
        Player before = SoundPlayer.player;
        Phone.press(KEY_5);
        assertEquals(2, game.menuScreen.state);
        assertNotSame(before, SoundPlayer.player);
    }

    @Test
    public void job02MainMenu() {
        int[] next = {2, 3, 4, 6, 7, 8, 9, 1};
        for (int i = 0; i < next.length; i++) {
            Phone.press(KEY_6);
            assertEquals(next[i], game.menuScreen.selectedIndex);
        }
        Phone.press(KEY_4);
        assertEquals(9, game.menuScreen.selectedIndex);
        Phone.press(game.mainCanvas.getKeyCode(Canvas.RIGHT));
        assertEquals(1, game.menuScreen.selectedIndex);
        Phone.press(game.mainCanvas.getKeyCode(Canvas.LEFT));
        Phone.press(game.mainCanvas.getKeyCode(Canvas.LEFT));
        assertEquals(8, game.menuScreen.selectedIndex);
        int[] openers = {KEY_5, game.mainCanvas.getKeyCode(Canvas.FIRE), RIGHT_SOFT};
        for (int i = 0; i < openers.length; i++) {
            Phone.press(openers[i]);
            assertEquals(17, game.menuScreen.state);
            Phone.press(LEFT_SOFT);
            assertEquals(2, game.menuScreen.state);
        }
    }

    @Test
    public void job03Play() {
        open(1);
        assertEquals(14, game.menuScreen.state);
        int first = game.menuScreen.slotIndex;
        int reached = PMIDlet.resultFlags[2] ? RecordStoreHelper.loadBytes(2, 1)[0] : 0;
        for (int i = 0; i <= reached; i++) {
            Phone.press(KEY_6);
            assertTrue(game.menuScreen.slotIndex <= reached);
        }
        assertEquals(first, game.menuScreen.slotIndex);
        Phone.press(KEY_4);
        assertEquals(first > 0 ? first - 1 : reached, game.menuScreen.slotIndex);
        int slot = game.menuScreen.slotIndex;
        Phone.press(KEY_5);
        assertEquals(1, game.mainCanvas.screenMode);
        assertEquals(slot, GameController.level);
        Phone.waitFor("the loading bar to fill", new Phone.Check() {
            public boolean ok() {
                return GameController.loadDone;
            }
        });
        assertEquals(10, GameController.loadStep);
        Phone.frames(5);
        assertEquals(5, GameController.state);
        Player before = SoundPlayer.player;
        Phone.press(KEY_5);
        assertEquals(6, GameController.state);
        assertEquals(GameController.scale, GameController.maxTicks);
        assertNotSame(before, SoundPlayer.player);
        quitRun();
    }
}
