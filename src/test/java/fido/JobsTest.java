/*
 * Drives the running game through MicroEmulator's phone, one test per feature, by sending key
 * presses and taps through Phone and asserting on the game's fields, its screen pixels and its
 * record store. Setup brings the game to menu state 2 before each test. Most tests return there at
 * the end, so the next setup only checks and moves on. The helpers build on each other: select and
 * open move through main-menu entries, startRun picks slot 0 and waits until the run is in game
 * state 6, and pauseMenu and quitRun leave a run through the pause menu. The game keeps most of
 * its state in static fields and the record store, which every test shares and some tests set
 * directly.
 */
package fido;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of JOBS.md, played with the keys and taps of the running game in MicroEmulator. */
public class JobsTest {
    /**
     * Soft-key codes, passed unchanged to the canvas's keyPressed and keyReleased.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Same values as Canvas.KEY_NUM2 to KEY_NUM8.
     */
    static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;
    /**
     * Read again from Phone.midlet after each restart, because a restart makes a new MIDlet
     * instance.
     */
    PMIDlet game;

    /**
     * Keeps the running game when it is the current MIDlet, in screen mode 0 and menu state 2.
     * Otherwise it restarts without wiping the store and presses 5 twice, which job01Start shows
     * takes the title from state 0 through 1 to 2.
     */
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

    /**
     * Presses 6 until the entry is selected. job02MainMenu shows the cycle 1, 2, 3, 4, 6, 7, 8, 9,
     * so an entry outside it, such as 5, keeps this loop going.
     */
    void select(int entry) {
        while (game.menuScreen.selectedIndex != entry) {
            Phone.press(KEY_6);
        }
    }

    void open(int entry) {
        select(entry);
        Phone.press(KEY_5);
    }

    /** Paints the current screen into an image, as the canvas does, and gives back its pixels. */
    int[] snapshot() {
        // Sized for the 240 by 320 screen and filled on the event thread by serially, which waits
        // for the paint before returning.
        final int[] pixels = new int[240 * 320];
        Phone.serially(new Runnable() {
            public void run() {
                Image image = Image.createImage(240, 320);
                // Screen mode 0 is the menus, and any other mode paints the game screen.
                if (game.mainCanvas.screenMode == 0) {
                    game.menuScreen.paint(image.getGraphics());
                } else {
                    game.gameScreen.paint(image.getGraphics());
                }
                // With a scan length of 240, pixel (x, y) lands at y * 240 + x, as job09Controls
                // reads it.
                image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
            }
        });
        return pixels;
    }

    /** Starts a run on the first level. */
    void startRun() {
        open(1);
        // Slots cycle from 0 up to the highest reached level (job03Play), so pressing 6 comes back
        // to slot 0.
        while (game.menuScreen.slotIndex != 0) {
            Phone.press(KEY_6);
        }
        Phone.press(KEY_5);
        waitForLevel();
        Phone.press(KEY_5);
        assertEquals(6, GameController.state);
    }

    /**
     * The left soft key opens the pause menu. job07Pause shows its cycle 0, 1, 3, 4, so entry 2
     * would never be reached here.
     */
    void pauseMenu(int entry) {
        Phone.press(LEFT_SOFT);
        while (GameController.menuIndex != entry) {
            Phone.press(KEY_6);
        }
        Phone.press(KEY_5);
    }

    /**
     * Pause entry 3 leads to state 7, and the right soft key there leaves the run. The checks
     * confirm the menu is back and its timer is no longer paused.
     */
    void quitRun() {
        pauseMenu(3);
        Phone.press(RIGHT_SOFT);
        assertEquals(0, game.mainCanvas.screenMode);
        assertEquals(2, game.menuScreen.state);
        assertFalse("the menus' timer runs again", game.mainCanvas.timer.paused);
    }

    /** Waits until the loading bar is full and the level's "press 5" screen shows. */
    static void waitForLevel() {
        // Polls loadDone every 10 ms and fails the test after 20 s.
        Phone.waitFor("the level loaded", new Phone.Check() {
            public boolean ok() {
                return GameController.loadDone;
            }
        });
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
        // A fresh restart deletes the record store, so the checks below see the values the game
        // writes on a first start: the flag in record 1 set, five default scores in record 3, and
        // a 3-byte name in each of records 4 to 8.
        Phone.restart(true);
        game = Phone.midlet;
        assertSame(game.mainCanvas, Display.getDisplay(game).getCurrent());
        // Phone waits for startupStep above 5, and here it must be exactly 6.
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
        // The second press, into menu state 2, puts a new player in SoundPlayer.player.
        assertNotSame(before, SoundPlayer.player);
    }

    @Test
    public void job02MainMenu() {
        select(1);
        // Expected selections after each press of 6 starting from entry 1: entry 5 is skipped, and
        // 9 wraps back to 1.
        int[] next = {2, 3, 4, 6, 7, 8, 9, 1};
        for (int i = 0; i < next.length; i++) {
            Phone.press(KEY_6);
            assertEquals(next[i], game.menuScreen.selectedIndex);
        }
        // Key 4 steps back, so from 1 it wraps to 9. The RIGHT and LEFT game actions move the same
        // way as 6 and 4.
        Phone.press(KEY_4);
        assertEquals(9, game.menuScreen.selectedIndex);
        Phone.press(game.mainCanvas.getKeyCode(Canvas.RIGHT));
        assertEquals(1, game.menuScreen.selectedIndex);
        Phone.press(game.mainCanvas.getKeyCode(Canvas.LEFT));
        Phone.press(game.mainCanvas.getKeyCode(Canvas.LEFT));
        // From 1, two steps left give 9 and then 8.
        assertEquals(8, game.menuScreen.selectedIndex);
        // Each of these three keys opens the selected entry 8 (state 17), and the left soft key
        // returns to the menu.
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
        // reached is the saved level byte from record 2 when settings[2] is set, and 0 otherwise.
        int reached = PMIDlet.settings[2] ? RecordStoreHelper.loadBytes(2, 1)[0] : 0;
        // reached + 1 presses walk through every slot from 0 to reached and end where they
        // started, without the index going past reached.
        for (int i = 0; i <= reached; i++) {
            Phone.press(KEY_6);
            assertTrue(game.menuScreen.slotIndex <= reached);
        }
        assertEquals(first, game.menuScreen.slotIndex);
        Phone.press(KEY_4);
        // Key 4 steps back and wraps from slot 0 to reached. For example, with reached 2 and first
        // 0, the slot becomes 2.
        assertEquals(first > 0 ? first - 1 : reached, game.menuScreen.slotIndex);
        int slot = game.menuScreen.slotIndex;
        Phone.press(KEY_5);
        assertEquals(1, game.mainCanvas.screenMode);
        assertEquals(slot, GameController.level);
        waitForLevel();
        // The load has run to step 10 by the time loadDone is set.
        assertEquals(10, GameController.loadStep);
        // About 300 ms later the level's start screen is in state 5. Pressing 5 starts play, with
        // the clock set to checkpointTime and a new player.
        Phone.frames(5);
        assertEquals(5, GameController.state);
        Player before = SoundPlayer.player;
        Phone.press(KEY_5);
        assertEquals(6, GameController.state);
        assertEquals(GameController.checkpointTime, GameController.timeLeft);
        assertNotSame(before, SoundPlayer.player);
        quitRun();
    }

    /** Moves an item onto Fido's board, frame after frame, until the game takes it. */
    static boolean bring(final ActorManager actors, final int item) {
        for (int f = 0; f < 10 && actors.active[item]; f++) {
            Phone.serially(new Runnable() {
                public void run() {
                    actors.worldX[item] = Figure.boardX;
                    actors.worldY[item] = Figure.boardY;
                }
            });
        }
        return !actors.active[item];
    }

    /** Brings an item of one of the kinds onto Fido while he rides the wave; tries a few of them. */
    static boolean take(ActorManager actors, int content, int... kinds) {
        for (int tries = 0; tries < 5; tries++) {
            if (bring(actors, find(actors, content, kinds))) {
                return true;
            }
        }
        return false;
    }

    /** Finds an item of one of the kinds (a bubble: with that content), keeping Fido on the wave meanwhile. */
    static int find(ActorManager actors, int content, int... kinds) {
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            onTheWave();
            for (int i = 1; i < 13; i++) {
                for (int kind : kinds) {
                    if (actors.active[i] && actors.kind[i] == kind && (content < 0 || ActorManager.state[i] == content)) {
                        return i;
                    }
                }
            }
            Phone.sleep(50);
        }
        throw new AssertionError("no item of kinds " + Arrays.toString(kinds));
    }

    /**
     * Waits until Fido is neither airborne nor in state 6. If the game reaches state 14 instead,
     * it presses 5, which job04Ride shows returns play to state 6, and waits again. It recurses
     * for as long as each wait ends in state 14.
     */
    static void onTheWave() {
        Phone.waitFor("Fido on the wave", new Phone.Check() {
            public boolean ok() {
                return !ActorManager.inAir && ActorManager.state[0] != 6 || GameController.state == 14;
            }
        });
        if (GameController.state == 14) {
            Phone.press(KEY_5);
            onTheWave();
        }
    }

    @Test
    public void job04Ride() {
        startRun();
        GameController.timeLeft = 500;
        final ActorManager actors = game.gameScreen.actors;
        onTheWave();
        int x = actors.worldX[0];
        int ticks = GameController.timeLeft;
        Phone.sleep(2000);
        // Fido's x must grow by more than 200 << 12, which is 819200 world units, in two seconds
        // with no key held.
        assertTrue("Fido surfs by himself", actors.worldX[0] > x + (200 << 12));
        assertTrue("the time runs", GameController.timeLeft < ticks);

        int score = GameController.score;
        boolean jumped = false;
        // Up to ten attempts, stopping once the score has risen by 100. An attempt that is not
        // airborne within 1 s is retried. Holding 6 turns Fido until spin drops below -300, he
        // lands, or the game reaches state 14.
        for (int jump = 0; jump < 10 && GameController.score < score + 100; jump++) {
            onTheWave();
            Phone.press(KEY_5);
            if (!Phone.within(1000, new Phone.Check() {
                public boolean ok() {
                    return ActorManager.inAir;
                }
            })) {
                continue;
            }
            jumped = true;
            Phone.hold(KEY_6);
            Phone.waitFor("a spin", new Phone.Check() {
                public boolean ok() {
                    return actors.spin < -300 || !ActorManager.inAir || GameController.state == 14;
                }
            });
            Phone.release(KEY_6);
            onTheWave();
        }
        assertTrue("5 jumps", jumped);
        assertTrue("a spin scores", GameController.score >= score + 100);

        // A kind-1 item with content 1, then any kind-2 or kind-3 item, which must add at least 25
        // points.
        assertTrue("a bubble pops", take(actors, 1, 1));
        score = GameController.score;
        assertTrue("a can or a clock scores", take(actors, -1, 2, 3) && GameController.score >= score + 25);

        // Keeps key 4 held, and presses it again if heldKey changed, until the game reaches state
        // 14 within 40 s. A press of 5 then returns to play, with Fido's state no longer 6.
        long end = System.currentTimeMillis() + 40000;
        while (GameController.state != 14) {
            assertTrue("Fido sinks when he slows down", System.currentTimeMillis() < end);
            if (GameTimer.heldKey != KEY_4) {
                Phone.hold(KEY_4);
            }
            Phone.sleep(100);
        }
        Phone.release(KEY_4);
        Phone.press(KEY_5);
        assertEquals(6, GameController.state);
        assertFalse(ActorManager.state[0] == 6);
        quitRun();
    }


    /** Puts Fido just before the end of a quarter of the track, waits until the game counts it and gives the time it added. */
    static int passQuarter(final ActorManager actors, final int quarter) {
        final TrackView track = actors.track;
        int added = 0;
        int ticks = GameController.timeLeft;
        Phone.serially(new Runnable() {
            public void run() {
                // Puts Fido two nodes before the quarter mark. For example, with 400 nodes of 16
                // pixels, quarter 1 gives (100 - 2) * 16 = 1568.
                actors.worldX[0] = (quarter * track.totalNodes / 4 - 2) * track.pixelsPerNode;
            }
        });
        long end = System.currentTimeMillis() + 20000;
        // Polls every 5 ms until checkpointCount reaches the quarter, pressing 5 if Fido sinks
        // into state 14. added keeps the largest rise of timeLeft between two polls, so the
        // clock's own ticking does not hide the bonus.
        while (GameController.checkpointCount < quarter) {
            assertTrue("quarter " + quarter + " passed", System.currentTimeMillis() < end);
            if (GameController.state == 14) {
                Phone.press(KEY_5);
            }
            Phone.sleep(5);
            added = Math.max(added, GameController.timeLeft - ticks);
            ticks = GameController.timeLeft;
        }
        return Math.max(added, GameController.timeLeft - ticks);
    }

    @Test
    public void job05LevelEnd() {
        startRun();
        ActorManager actors = game.gameScreen.actors;
        GameController.timeLeft = 500;
        // A kind-2 item is taken before the first level's quarters are run.
        assertTrue(take(actors, -1, 2));
        while (true) {
            // The actors are read afresh on each level rather than reusing the first level's
            // instance.
            actors = game.gameScreen.actors;
            int level = GameController.level;
            for (int quarter = 1; quarter < 4; quarter++) {
                // the clock may tick in the same frame
                assertTrue("quarter " + quarter + " adds time", passQuarter(actors, quarter) >= GameController.checkpointTime - 1);
            }
            int score = GameController.score;
            // The fourth quarter ends the level in state 10. A few frames later, the score has
            // grown by at least pickups times the time left.
            passQuarter(actors, 4);
            waitForState(10);
            Phone.frames(4);
            assertTrue("the bonus counts", GameController.score >= score + GameController.pickups * GameController.timeLeft);
            Phone.press(LEFT_SOFT);
            // On the last level the loop ends. On any other level, the left soft key moves to the
            // next level, which must also be saved in record 2.
            if (level == GameController.maxLevels - 1) {
                break;
            }
            assertEquals(level + 1, GameController.level);
            assertEquals(level + 1, RecordStoreHelper.loadBytes(2, 1)[0]);
            waitForLevel();
            Phone.press(KEY_5);
            assertEquals(6, GameController.state);
        }
        assertEquals(11, GameController.state);
        // After the last level the game is in state 11. Up to 20 presses of the right soft key
        // page back to the menus, and the slot chooser then opens on the last level.
        for (int page = 0; page < 20 && game.mainCanvas.screenMode == 1; page++) {
            Phone.press(RIGHT_SOFT);
        }
        assertEquals(2, game.menuScreen.state);
        Phone.press(KEY_5);
        assertEquals(14, game.menuScreen.state);
        assertEquals(GameController.maxLevels - 1, game.menuScreen.slotIndex);
        Phone.press(LEFT_SOFT);
    }

    /**
     * The five 3-byte names, records 4 to 8, in table order.
     */
    static byte[][] names() {
        byte[][] names = new byte[5][];
        for (int i = 0; i < 5; i++) {
            names[i] = RecordStoreHelper.loadBytes(4 + i, 3);
        }
        return names;
    }

    /** Ends a run by its clock with the given score, then leaves the time-up sign with the left soft key. */
    void timeUp(int score) {
        // A clock set to 0 ends the run. The game goes through state 2, and the left soft key
        // leaves it, taking the game back to the menu screen.
        startRun();
        GameController.score = score;
        GameController.timeLeft = 0;
        waitForState(2);
        Phone.press(LEFT_SOFT);
        assertEquals(0, game.mainCanvas.screenMode);
    }

    @Test
    public void job06TimeUp() {
        // A score of 0 goes straight back to menu state 2.
        timeUp(0);
        assertEquals(2, game.menuScreen.state);

        int[] scores = RecordStoreHelper.loadInts(3, 5);
        byte[][] names = names();
        // A score above the top entry opens name entry (state 10). The typed keys are saved with
        // the left soft key, and the score table (state 6) then shows.
        timeUp(scores[0] + 1000);
        assertEquals(10, game.menuScreen.state);
        Phone.press(KEY_2, KEY_6, KEY_8, KEY_8, KEY_6, KEY_2, KEY_4);
        Phone.press(LEFT_SOFT);
        assertEquals(6, game.menuScreen.state);
        assertArrayEquals(new byte[] {11, 8, 11}, RecordStoreHelper.loadBytes(4, 3));
        assertTrue(RecordStoreHelper.loadInts(3, 5)[0] >= scores[0] + 1000);
        // Every old entry has moved one place down.
        for (int i = 1; i < 5; i++) {
            assertEquals(scores[i - 1], RecordStoreHelper.loadInts(3, 5)[i]);
            assertArrayEquals(names[i - 1], RecordStoreHelper.loadBytes(4 + i, 3));
        }
        Phone.press(LEFT_SOFT);
        assertEquals(2, game.menuScreen.state);

        timeUp(scores[0] + 2000);
        // One key and the left soft key save a new top name. The previous top name moves to second
        // place and the old top name to third.
        Phone.press(KEY_8, LEFT_SOFT);
        assertArrayEquals(new byte[] {9, 10, 10}, RecordStoreHelper.loadBytes(4, 3));
        assertArrayEquals(new byte[] {11, 8, 11}, RecordStoreHelper.loadBytes(5, 3));
        assertArrayEquals(names[0], RecordStoreHelper.loadBytes(6, 3));
        Phone.press(LEFT_SOFT);
        assertEquals(2, game.menuScreen.state);
    }

    @Test
    public void job07Pause() {
        startRun();
        // The right soft key pauses (state 1). For 1.5 s neither the clock nor Fido's x changes.
        Phone.press(RIGHT_SOFT);
        assertEquals(1, GameController.state);
        int ticks = GameController.timeLeft;
        int x = game.gameScreen.actors.worldX[0];
        Phone.sleep(1500);
        assertEquals(ticks, GameController.timeLeft);
        assertEquals(x, game.gameScreen.actors.worldX[0]);
        // Pause-menu selections after each press of 6 from entry 0: entry 2 is skipped, and 4
        // wraps to 0.
        int[] next = {1, 3, 4, 0};
        for (int i = 0; i < next.length; i++) {
            Phone.press(KEY_6);
            assertEquals(next[i], GameController.menuIndex);
        }
        Phone.press(KEY_4);
        assertEquals(4, GameController.menuIndex);
        // From 4, a press of 6 wraps to 0, and 5 there resumes play.
        Phone.press(KEY_6, KEY_5);
        assertEquals(6, GameController.state);

        // After pause entry 1, sound is off in both settings[0] and record 1. The right soft key
        // then stores it as on and returns to pause state 1.
        pauseMenu(1);
        assertFalse(PMIDlet.settings[0]);
        assertFalse(RecordStoreHelper.loadBooleans(1, 3)[0]);
        Phone.press(RIGHT_SOFT);
        assertTrue(RecordStoreHelper.loadBooleans(1, 3)[0]);
        assertEquals(1, GameController.state);

        // Pause entry 3 asks in state 7. The left soft key backs out to state 1, while 5 and then
        // the right soft key leave for the menus.
        pauseMenu(3);
        assertEquals(7, GameController.state);
        Phone.press(LEFT_SOFT);
        assertEquals(1, GameController.state);
        Phone.press(KEY_5, RIGHT_SOFT);
        assertEquals(0, game.mainCanvas.screenMode);
        assertEquals(2, game.menuScreen.state);

        startRun();
        // Pause entry 4 goes to state 4. The right soft key there leaves for menu state 18, the
        // same state job14Exit reaches from the menus.
        pauseMenu(4);
        assertEquals(4, GameController.state);
        Phone.press(RIGHT_SOFT);
        assertEquals(0, game.mainCanvas.screenMode);
        assertEquals(18, game.menuScreen.state);
    }

    @Test
    public void job08HowToPlay() {
        open(2);
        assertEquals(3, game.menuScreen.state);
        int pages = 1;
        // Pages turn alternately with the right soft key and 6. Nine presses at most, and more
        // than two pages, before the menu is back.
        while (game.menuScreen.state == 3) {
            Phone.press(pages % 2 == 0 ? KEY_6 : RIGHT_SOFT);
            pages++;
            assertTrue(pages < 10);
        }
        assertTrue("several pages", pages > 2);
        assertEquals(2, game.menuScreen.state);
        // Entry 2 is still selected, so 5 reopens it. Key 6 then turns to page 1, and 4 turns back
        // to page 0 without leaving.
        Phone.press(KEY_5, KEY_6);
        assertEquals(1, SignCanvas.pageIndex);
        Phone.press(KEY_4);
        assertEquals(0, SignCanvas.pageIndex);
        assertEquals(3, game.menuScreen.state);
        Phone.press(LEFT_SOFT);
        assertEquals(2, game.menuScreen.state);
    }

    @Test
    public void job09Controls() {
        open(3);
        assertEquals(4, game.menuScreen.state);
        int[] pixels = snapshot();
        // The pixel at (42, 30) must be opaque white.
        assertEquals("the keys' labels are drawn", 0xffffffff, pixels[30 * 240 + 42]);
        Phone.press(LEFT_SOFT);
        assertEquals(2, game.menuScreen.state);
    }

    @Test
    public void job10Sound() throws Exception {
        // Turns sound on first if it is off, so the next open(4) turns it off.
        if (!PMIDlet.settings[0]) {
            open(4);
        }
        Player before = SoundPlayer.player;
        open(4);
        assertFalse(PMIDlet.settings[0]);
        assertFalse(SoundPlayer.playing);
        assertFalse(RecordStoreHelper.loadBooleans(1, 3)[0]);
        // After a restart with sound off, the second title press keeps the same player. Turning
        // sound on again stores the flag and makes a new player.
        Phone.restart(false);
        game = Phone.midlet;
        Phone.press(KEY_5);
        before = SoundPlayer.player;
        Phone.press(KEY_5);
        assertFalse(PMIDlet.settings[0]);
        assertSame("no music when sound is off", before, SoundPlayer.player);
        open(4);
        assertTrue(RecordStoreHelper.loadBooleans(1, 3)[0]);
        assertNotSame(before, SoundPlayer.player);
    }

    int scrollY() {
        try {
            // Reads the private scrollY field declared in GameScreen, on menuScreen. Any
            // reflection failure becomes an AssertionError.
            java.lang.reflect.Field field = GameScreen.class.getDeclaredField("scrollY");
            field.setAccessible(true);
            return field.getInt(game.menuScreen);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void job11Credits() {
        open(6);
        assertEquals(5, game.menuScreen.state);
        int scroll = scrollY();
        Phone.sleep(1000);
        // The offset must grow by more than 10 within 1 s, with no key pressed.
        assertTrue("the credits scroll by themselves", scrollY() > scroll + 10);
        Phone.press(LEFT_SOFT);
        assertEquals(2, game.menuScreen.state);
    }

    @Test
    public void job12HighScores() {
        open(7);
        assertEquals(6, game.menuScreen.state);
        // The table in memory must match records 3 to 8.
        assertArrayEquals(RecordStoreHelper.loadInts(3, 5), PMIDlet.scores);
        for (int i = 0; i < 5; i++) {
            assertArrayEquals(RecordStoreHelper.loadBytes(4 + i, 3), PMIDlet.scoreNames[i]);
        }
        Phone.press(LEFT_SOFT);
        assertEquals(2, game.menuScreen.state);
    }

    @Test
    public void job13MoreGames() {
        open(8);
        assertEquals(17, game.menuScreen.state);
        Phone.press(RIGHT_SOFT);
        // Phone records the text of each message MicroEmulator shows, and the last one must end
        // with the game's url plus "&p=0".
        Phone.waitFor("the portal request", new Phone.Check() {
            public boolean ok() {
                return Phone.lastRequest() != null && Phone.lastRequest().endsWith(PMIDlet.url + "&p=0");
            }
        });
        Phone.press(LEFT_SOFT);
        assertEquals(2, game.menuScreen.state);
    }

    @Test
    public void job14Exit() {
        open(9);
        // Entry 9 asks in state 11, and the left soft key cancels. Pressing 5 and then the right
        // soft key reaches state 18, where the right soft key sends the request ending in "&p=1".
        assertEquals(11, game.menuScreen.state);
        Phone.press(LEFT_SOFT);
        assertEquals(2, game.menuScreen.state);
        Phone.press(KEY_5, RIGHT_SOFT);
        assertEquals(18, game.menuScreen.state);
        Phone.press(RIGHT_SOFT);
        Phone.waitFor("the portal request", new Phone.Check() {
            public boolean ok() {
                return Phone.lastRequest() != null && Phone.lastRequest().endsWith(PMIDlet.url + "&p=1");
            }
        });
        // Holding the left soft key, with no release sent, ends this MIDlet, so it is no longer
        // the current one.
        Phone.hold(LEFT_SOFT);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void job15Touch() throws Exception {
        Phone.restart(false);
        game = Phone.midlet;
        // Taps at the centre step the title screens. A tap at (8, 306) leaves the controls screen,
        // and a tap at (232, 306) starts the selected slot.
        Phone.tap(120, 160);
        assertEquals(1, game.menuScreen.state);
        Phone.tap(120, 160);
        assertEquals(2, game.menuScreen.state);
        open(3);
        Phone.tap(8, 306);
        assertEquals(2, game.menuScreen.state);
        open(1);
        Phone.tap(232, 306);
        assertEquals(1, game.mainCanvas.screenMode);
        waitForLevel();
        // A centre tap starts play, and a tap at (8, 306) pauses it.
        Phone.tap(120, 160);
        assertEquals(6, GameController.state);
        Phone.frames(2);
        Phone.tap(8, 306);
        assertEquals(1, GameController.state);
        Phone.press(KEY_5);
        quitRun();
    }
}
