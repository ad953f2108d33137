/*
 * Checks game helpers directly on the phone, which is started once for the class. Private methods
 * are reached through call, which uses reflection and rethrows the method's own exception. Tests
 * that change static game state save it first and put it back in finally blocks, so later tests
 * see the game as they left it.
 */
package fido;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on, each checked where a slip would show. */
public class RulesTest {
    static PMIDlet game;

    @BeforeClass
    public static void phone() {
        game = Phone.start();
    }

    /**
     * getDeclaredMethod on the given type also finds private methods. The target exception is
     * unwrapped from InvocationTargetException so assertions see it directly.
     */
    static Object call(Object target, Class<?> type, String name, Class<?>[] parameters, Object... arguments) throws Exception {
        Method method = type.getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    static byte[][] splitLines(byte[] text, int length) throws Exception {
        return (byte[][]) call(null, SignCanvas.class, "splitLines", new Class<?>[] {byte[].class, int.class}, text, length);
    }

    @Test
    public void textTableSplitsAtEachSeparatorAndEndsAtTheDoubleOne() throws Exception {
        // Entry 79 of the text table is empty.
        DataTable table = new DataTable("/fido/dat/tx", false);
        assertArrayEquals(new byte[] {25, 21, 10, 34}, table.getEntry((byte) 1));
        assertArrayEquals(new byte[] {100, 24, 15, 100}, table.getEntry((byte) 50));
        assertArrayEquals(new byte[] {21, 14, 31, 14, 21}, table.getEntry((byte) 78));
        assertNull(table.entries[79]);
        // A fresh table of 0x51 slots keeps the file's entries out of the split below.
        table.entries = new byte[0x51][];
        // Over the first nine bytes, 101 separates entries. Trace: 5 | 7 | 8, 9, then 101 101 ends
        // the split, so 4 after it is not stored and entry 3 stays null.
        call(table, DataTable.class, "splitEntries", new Class<?>[] {byte[].class, int.class},
                new byte[] {5, 101, 7, 101, 8, 9, 101, 101, 4, 101}, 9);
        assertArrayEquals(new byte[] {7}, table.entries[1]);
        assertArrayEquals(new byte[] {8, 9}, table.entries[2]);
        assertNull(table.entries[3]);
    }

    @Test
    public void aWholeFileIsReadUpToTheBufferSize() {
        // With the second argument true, the whole file is kept as entry 0 and ends with two 101
        // bytes. Reading the class file gives exactly 7000 bytes.
        byte[] text = new DataTable("/fido/dat/tx", true).entries[0];
        assertEquals(101, text[text.length - 2]);
        assertEquals(101, text[text.length - 1]);
        assertEquals(7000, new DataTable("/fido/ActorManager.class", true).entries[0].length);
    }

    @Test
    public void digitsArePaddedAndSigned() {
        // A short number is left-padded with zeros, and one longer than the width keeps all its
        // digits. -7 gets 51 in front of its two digits.
        assertArrayEquals(new byte[] {0, 0, 4, 2}, SignCanvas.toDigits(42, 4));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, SignCanvas.toDigits(123456, 2));
        assertArrayEquals(new byte[] {51, 0, 7}, SignCanvas.toDigits(-7, 2));
    }

    @Test
    public void linesBreakAtTheLastSpaceOrLineFeedWithinTheWidth() throws Exception {
        // At width 5 the break follows the last 100 that fits, and that byte stays on the first
        // line.
        byte[][] lines = splitLines(new byte[] {10, 11, 100, 12, 13, 14, 100, 15}, 5);
        assertEquals(2, lines.length);
        assertArrayEquals(new byte[] {10, 11, 100}, lines[0]);
        assertArrayEquals(new byte[] {12, 13, 14, 100, 15}, lines[1]);
        // 109 also breaks, and it ends the line even when everything fits in width 33. A line with
        // no break byte is cut after five bytes.
        lines = splitLines(new byte[] {10, 109, 11, 100, 12, 13, 14}, 5);
        assertArrayEquals(new byte[] {10, 109}, lines[0]);
        assertArrayEquals(new byte[] {11, 100, 12, 13, 14}, lines[1]);
        assertEquals(1, splitLines(new byte[] {10, 100, 11}, 33).length);
        lines = splitLines(new byte[] {10, 109, 11}, 33);
        assertEquals(2, lines.length);
        assertArrayEquals(new byte[] {11}, lines[1]);
        lines = splitLines(new byte[] {10, 11, 12, 13, 14, 15, 16, 100, 17}, 5);
        assertArrayEquals(new byte[] {10, 11, 12, 13, 14}, lines[0]);
        assertArrayEquals(new byte[] {15, 16, 100, 17}, lines[1]);
    }

    @Test
    public void textWidthAddsGlyphWidthsAndFourForASpace() {
        // Glyph widths add up, and byte 100 adds 4: 7 + 5 + 4 + 7 = 23 in the small font. Byte 109
        // also adds 4, after 11 for glyph 0 in the title font.
        assertEquals(7 + 5 + 4 + 7, SignCanvas.measureText(new byte[] {0, 1, 100, 2}, SignCanvas.smallFont));
        assertEquals(11 + 4, SignCanvas.measureText(new byte[] {0, 109}, SignCanvas.titleFont));
    }

    @Test
    public void intsAreStoredInThreeBytes() {
        int[] scores = RecordStoreHelper.loadInts(3, 5);
        try {
            // Only the low 24 bits are kept, so 0x1000005 loads as 5. The real scores are written
            // back afterwards.
            RecordStoreHelper.saveInts((byte) 3, new int[] {0, 255, 65536, 0xffffff, 0x1000005});
            assertArrayEquals(new int[] {0, 255, 65536, 0xffffff, 5}, RecordStoreHelper.loadInts(3, 5));
        } finally {
            RecordStoreHelper.saveInts((byte) 3, scores);
        }
    }

    @Test
    public void sineAndCosineFollowTheQuadrants() {
        TrackView track = new TrackView(game);
        int[] angles = {0, 30, 90, 150, 180, 210, 270, 330, 355};
        int[] sines = {0, 500, 1000, 500, 0, -500, -1000, -500, -87};
        int[] cosines = {1000, 866, 0, -866, -1000, -866, 0, 866, 996};
        for (int i = 0; i < angles.length; i++) {
            // Values are scaled by 1000. For example, 355 degrees gives -87 and 996.
            assertEquals("sin " + angles[i], sines[i], track.lookupSin(angles[i], -1));
            assertEquals("cos " + angles[i], cosines[i], track.lookupCos(angles[i], -1));
        }
    }

    @Test
    public void slopesGiveTheNearestFiveDegreeAngleInTheirQuadrant() throws Exception {
        TrackView track = new TrackView(game);
        // A slope of 1000 gives 45 degrees plus 90 for each quadrant after the first. In quadrant
        // 1, 120 rounds to 5 and 140 to 10.
        assertEquals(45, track.angleFromIndex(1000, 1));
        assertEquals(135, track.angleFromIndex(1000, 2));
        assertEquals(225, track.angleFromIndex(1000, 3));
        assertEquals(315, track.angleFromIndex(1000, 4));
        assertEquals(5, track.angleFromIndex(120, 1));
        assertEquals(10, track.angleFromIndex(140, 1));
        Class<?>[] ints = {int.class, int.class};
        // computeAngle gives 0 for (0, 10), 45 for (10, 10) and 315 for (-10, 10).
        assertEquals(0, call(track, TrackView.class, "computeAngle", ints, 0, 10));
        assertEquals(45, call(track, TrackView.class, "computeAngle", ints, 10, 10));
        assertEquals(315, call(track, TrackView.class, "computeAngle", ints, -10, 10));
    }

    /**
     * Sets GameTimer.heldKey and calls remapKey, which is declared in SignCanvas, on mainCanvas.
     * heldKey is reset to 0 even if the call throws.
     */
    static int remap(int held, int key) throws Exception {
        GameTimer.heldKey = held;
        try {
            return (Integer) call(game.mainCanvas, SignCanvas.class, "remapKey", new Class<?>[] {int.class}, key);
        } finally {
            GameTimer.heldKey = 0;
        }
    }

    @Test
    public void twoHeldDirectionsMakeADiagonal() throws Exception {
        // Two perpendicular directions give the diagonal between them. With nothing held, with 5
        // held, or with the opposite key held, the result is the plain key, except that 5 held
        // keeps 5.
        assertEquals(Canvas.KEY_NUM1, remap(Canvas.KEY_NUM4, Canvas.KEY_NUM2));
        assertEquals(Canvas.KEY_NUM3, remap(Canvas.KEY_NUM2, Canvas.KEY_NUM6));
        assertEquals(Canvas.KEY_NUM7, remap(Canvas.KEY_NUM8, Canvas.KEY_NUM4));
        assertEquals(Canvas.KEY_NUM9, remap(Canvas.KEY_NUM6, Canvas.KEY_NUM8));
        assertEquals(Canvas.KEY_NUM6, remap(0, Canvas.KEY_NUM6));
        assertEquals(Canvas.KEY_NUM5, remap(Canvas.KEY_NUM5, Canvas.KEY_NUM4));
        assertEquals(Canvas.KEY_NUM8, remap(Canvas.KEY_NUM2, Canvas.KEY_NUM8));
    }

    @Test
    public void everyRunRidesWithTheSameSpeeds() {
        int accel = ActorManager.accel;
        // Creating two ActorManagers must leave the static accel value unchanged.
        new ActorManager(game);
        new ActorManager(game);
        assertEquals(accel, ActorManager.accel);
    }

    @Test
    public void inTheWaterEachAngleTakesTheNearestBoardFrame() {
        Figure figure = new Figure();
        boolean aboveWater = ActorManager.aboveWater;
        ActorManager.aboveWater = false;
        try {
            int[] angles = {0, 100, 200, 300};
            int[] frames = {0, 2, 14, 14};
            for (int i = 0; i < angles.length; i++) {
                // Reset to -1 so that an angle for which placeFigure sets no frame would show up.
                Figure.boardFrame = -1;
                figure.placeFigure(120, 160, angles[i]);
                assertEquals("angle " + angles[i], frames[i], Figure.boardFrame);
            }
        } finally {
            ActorManager.aboveWater = aboveWater;
        }
    }

    @Test
    public void aFullPoolPutsTheCheckpointOffAndDropsTheHazard() throws Exception {
        ActorManager actors = new ActorManager(game);
        actors.track = new TrackView(game);
        actors.track.buildTrack();
        int rows = GameController.checkpointCount, cameraX = GameController.cameraX;
        byte state = GameController.state;
        Random random = PMIDlet.random;
        Class<?>[] none = new Class<?>[0];
        try {
            // With every slot active, spawnObjects leaves quarterNodes at 0. Once slot 3 is free,
            // it gets kind 5 and quarterNodes becomes half the track's nodes.
            Arrays.fill(actors.active, true);
            GameController.checkpointCount = 0;
            actors.track.quarterNodes = 0;
            call(actors, ActorManager.class, "spawnObjects", none);
            assertEquals(0, actors.track.quarterNodes);
            actors.active[3] = false;
            call(actors, ActorManager.class, "spawnObjects", none);
            assertEquals(5, actors.kind[3]);
            assertEquals(actors.track.totalNodes / 2, actors.track.quarterNodes);

            // Four checkpoints, play state, a camera at 1 << 20 and a random source that always
            // returns 174. spawnObjects then only has to run without throwing.
            GameController.checkpointCount = 4;
            GameController.state = 6;
            GameController.cameraX = 1 << 20;
            PMIDlet.random = new Random() {
                public int nextInt() {
                    return 87 << 1;
                }
            };
            call(actors, ActorManager.class, "spawnObjects", none);
        } finally {
            GameController.checkpointCount = rows;
            GameController.cameraX = cameraX;
            GameController.state = state;
            PMIDlet.random = random;
        }
    }

    @Test
    public void aSheetOfEvenFramesTakesItsPalette() {
        // Drawing frame 1 must put the given colour 0xff00ff00 at the centre pixel (6, 6).
        SpriteSheet sheet = new SpriteSheet("ic", 2, 2, 12, 12, null, null, false, new int[] {0xff00ff00});
        Image image = Image.createImage(12, 12);
        sheet.draw(image.getGraphics(), 1, 0, 0, 0, (byte) 0);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 6, 6, 1, 1);
        assertEquals(0xff00ff00, pixel[0]);
    }
}
