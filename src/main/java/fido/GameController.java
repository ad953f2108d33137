/*
 * Runs the game session as a state machine keyed on the static state byte: startGame enters
 * loading (5), paintLoading builds the actors and track one step per frame, and a confirm in state
 * 5 moves to 13 and then to play (6). paint is called every frame and, by state, updates the
 * camera and actors and draws the scene, HUD and overlays, while handleKey maps key codes to
 * handleBack, handleSelect, advanceStage and moveMenuUp. Those handlers move between the pause
 * menu (1), game over (2), level complete (10), the final message (11), retry (14) and the two
 * exits to the menu screen (4 and 7). Most session data is kept in public statics so other classes
 * can read and change it between frames.
 */
package fido;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameController {
	
	private final PMIDlet midlet;
	/**
	 * True while the controller is active; nothing in this class reads or changes it after it is
	 * set.
	 */
	private boolean active = false;
	/**
	 * Public static flag; this class never reads or writes it after initialization.
	 */
	public static boolean fastCamera = false;
	/**
	 * Private field set to 0; nothing in this class reads or changes it.
	 */
	private int lastKey = 0;

	
	/**
	 * Labels for the soft-key buttons, fetched once from the text resource when the class loads,
	 * so PMIDlet.textResource must be ready before this class is first used.
	 */
	public static final byte[] nextLabel  = PMIDlet.textResource.getEntry((byte) 17);
	public static final byte[] backLabel  = PMIDlet.textResource.getEntry((byte) 16);
	private static final byte[] keyTableA = new byte[] {26, 22, 19, 26};
	private static final byte[] keyTableB = new byte[] {21, 17, 15, 38};
	/**
	 * Passed to the HUD icon SpriteSheet in the constructor.
	 */
	private static final byte[] keyTableC = keyTableA;
	/**
	 * When true, paint skips the camera and actor updates but still draws the scene; it is set
	 * during loading and in the pause menu and cleared when play resumes.
	 */
	public static boolean paused = false;
	/**
	 * Cleared on every key press; the pause menu draws its labels only while this is false.
	 */
	public static boolean busy = false;
	public ActorManager actors;
	/**
	 * Slot in the high-score table that the last score earned, or -1 if it earned none;
	 * advanceStage uses it to pick the menu screen's state.
	 */
	public static int selectedIndex = -1;
	public static boolean needsRedraw = true;
	public static boolean loadDone = false;
	public static GameController instance;
	private byte[][] labels;
	/**
	 * One entry per pause-menu label; menu navigation skips disabled entries, and entries 0, 3 and
	 * 4 are always enabled, so the wrap-around loops always find an entry to stop on.
	 */
	private final boolean[] itemEnabled;
	public static int menuIndex = 0;
	public static int score = 0;
	/**
	 * Score shown in the HUD; it climbs toward score by up to 5 per frame, so a 23-point jump
	 * takes five frames to show in full.
	 */
	public static int displayedScore = 0;
	/**
	 * Index of the next loading step; paintLoading does one step per frame and stops at 10.
	 */
	public static int loadStep = 0;
	public static int pickups = 0;
	/**
	 * Frame counter for the level-complete tally; the tally shows animCounter >> 2, so it counts
	 * one pickup every four frames.
	 */
	public static int animCounter = 0;
	public static int level = 0;
	public boolean dirty = false;
	/**
	 * Current screen state; the value is checked in paint, paintHud, handleKey, handleBack,
	 * handleSelect and advanceStage, so a new state must be added to each switch that should react
	 * to it.
	 */
	public static byte state = 1;
	public static int stage = 0;
	public static int maxLevels = 10;
	public static int subStep = 0;
	public static int maxSteps = 6;
	/**
	 * Camera origin in screen pixels, derived from the player's fixed-point world position in
	 * updateCamera.
	 */
	public static int cameraX = 0;
	public static int cameraY = 0;
	public static int savedIndex = 0;
	public static int pendingCount = 0;
	public static int eventCount = 0;
	public static int counter = 0;
	public boolean visible = true;
	public Image iconImage;
	public static int speedLimit = 50;
	public static int tempIndex = 0;
	public static int selectedRow = 0;
	public static boolean clipped = false;
	public int currentScreen = 0;
	public boolean soundOn = true;
	private boolean cameraUpdating = false;
	private final boolean fixedFlag;
	private final int maxFrame;
	public static long frameDelay = 15L;
	public static int startTries = 3;
	/**
	 * Retries left in the current level, reset to startTries when a game or a new level starts,
	 * decreased on each retry and set to 0 when time runs out.
	 */
	public static int triesLeft = GameController.startTries;
	public static long timeout = 200000L;
	public static long elapsed = 0L;
	public static long startTime = 0L;
	public static int checkpointCount = 0;
	/**
	 * Whole time units left in the level; updateTimer decreases it and the level bonus multiplies
	 * pickups by it.
	 */
	public static int timeLeft = 0;
	public static int checkpointTime = 0;
	/**
	 * Frames counted while in state 6; it drives updateTimer's 20-frame step and is reset when a
	 * load finishes.
	 */
	public static long tick = 0L;
	private final SpriteSheet hudIcons;

	/**
	 * Moves the camera toward a target that keeps player 0 at the centre of the 240x320 screen,
	 * plus a lookahead along its velocity. World values are fixed point with 12 fractional bits,
	 * so >> 12 gives pixels. With wrapAround set the camera jumps to the target, which is used on
	 * spawn. Otherwise it closes a fifth of the X gap and an eighth of the Y gap each frame. For
	 * example, worldX 500 and velX 2 << 12 with scale 8 give a target of 500 - 120 + 16 = 396, and
	 * a camera at 300 moves to 300 + 96 / 5 = 319.
	 */
	private void updateCamera(boolean wrapAround) {
    	try {
            cameraUpdating = true;
            int worldX = actors.worldX[0] >> 12;
            int worldY = actors.worldY[0] >> 12;
            // The horizontal lookahead is shorter during a celebration, and the vertical lookahead
            // is much longer while airborne, so the view leads a jump more than it leads ground
            // movement.
            int velocityScaleX = ActorManager.celebrating ? 6 : 8;
            int velocityScaleY = ActorManager.inAir ? 8 : 3;
            int deltaX = (int)(actors.velX[0] * velocityScaleX) >> 12;
            int deltaY = (int)(actors.velY[0] * velocityScaleY) >> 12;
            int targetX = worldX - 120 + deltaX;
            int targetY = worldY - 160 + deltaY;
            // Only X is clamped, so the view never scrolls left of the world origin while Y may go
            // negative.
            if (targetX < 0) {
                targetX = 0;
            }
            // Snapping here keeps the camera from sweeping across the level after a respawn or a
            // fresh load.
            if (wrapAround) {
                cameraX = targetX;
                cameraY = targetY;
            } else {
                cameraX += (targetX - cameraX) / 5;
                cameraY += (targetY - cameraY) / 8;
            }
        } catch (RuntimeException e) {
            System.out.println("excep en moverCamara1");
            e.printStackTrace();
        }
    }

	/**
	 * Per-frame entry point whose work depends on state. The cases are stacked on purpose. In
	 * state 6 the timer ticks first, then the code falls into the update block shared with states
	 * 2, 10 and 14, then into the drawing block shared with 1, 4 and 7, so frozen screens still
	 * redraw the last scene. Each stage is wrapped separately, so an exception in one layer is
	 * printed and the rest of the frame still draws.
	 */
	public final void paint(Graphics g) {
        switch (state) {
            case 5:
                paintLoading(g);
                return;
            case 6: {
                // No break, so play falls through to the camera and actor update below.
                updateTimer();
            }
            case 2:
            case 10:
            case 14: {
                // Running the update while paused would move the world behind the menu and the
                // loading overlay.
                if (!paused) {
                    try {
						updateCamera(false);
					} catch (RuntimeException e) {
						System.out.println("excep en moverCamara");
						e.printStackTrace();
					}
                    try {
						actors.updateActors(g);
					} catch (RuntimeException e2) {
						System.out.println("excep en desdePantalla");
						e2.printStackTrace();
					}
                }
            }
            // Layer order matters: background, then items, then the road, then the player, then
            // particles. The HUD and the bubbles are drawn afterwards so they stay on top.
            case 1:
            case 4:
            case 7: {
                try {
                    actors.track.paintBackground(g);
                    actors.paintItems(g);
                    actors.track.paintRoad(g);
                    try {
						actors.paintFido(g);
					} catch (RuntimeException e3) {
						System.out.println("mal rollo pintando a fido");
						e3.printStackTrace();
					}
                    actors.figure.updateParticles(g);
                }
                catch (RuntimeException e4) {
                    System.out.println("falla pintado");
                    e4.printStackTrace();
                }
                try {
					paintHud(g);
				} catch (RuntimeException e5) {
					System.out.println("falla en drawGame");
					e5.printStackTrace();
				}
                try {
					actors.figure.paintBubbles(g);
				} catch (RuntimeException e6) {
					System.out.println("falla en pinta goteron");
					e6.printStackTrace();
				}
                return;
            }
            case 11: {
                SignCanvas.drawBackdrop(g);
                // The return value is kept in SignCanvas.busy, where advanceStage reads it to
                // decide whether to turn the page or leave this screen.
                SignCanvas.busy = SignCanvas.drawMessage(g, PMIDlet.textResource.getEntry((byte) 68), false);
                SignCanvas.drawButtons(g, null, nextLabel);
                return;
            }
            // Start-of-try screen: it posts a level sign once, with the level number counted from
            // 1, then sends a simulated 5 key. handleSelect takes that in state 13, switches to
            // play and starts the countdown, so this state lasts one frame.
            case 13: {
                if (SignCanvas.postSigns) {
                    SignCanvas.postSigns = false;
                    SignCanvas.clearSigns(null);
                    byte[] str = SignCanvas.concat(SignCanvas.concat(PMIDlet.textResource.entries[78], new byte[] {100}, false), SignCanvas.toDigits(level + 1, 1), false);
                    SignCanvas.createSign(20, -50, 20, 267, 60, str, 14540253, (byte) 1, false);
                }
                handleKey(Canvas.KEY_NUM5);
                return;
            }
        }
    }

	/**
	 * Leaves state 9, which has no paint case, so nothing is drawn until startGame switches to
	 * loading. Labels 1 and 2 depend on the settings flags, and paintHud refreshes them while the
	 * menu is open.
	 */
	public GameController(final PMIDlet midlet) {
        this.fixedFlag = true;
        this.maxFrame = 20;
        this.hudIcons = new SpriteSheet("mc", 4, 1, 0, 9, GameController.keyTableC, null, false, null);
		GameController.instance = this;
        this.midlet = midlet;
        GameController.score = 0;
        GameController.displayedScore = 0;
        GameController.loadStep = 0;
        GameController.stage = 0;
        GameController.subStep = 0;
        GameController.state = 9;
        (this.labels = new byte[5][])[0] = PMIDlet.textResource.getEntry((byte) 0);
        this.labels[1] = PMIDlet.textResource.getEntry((byte)((PMIDlet.settings[0]) ? 4 : 5));
        this.labels[2] = PMIDlet.textResource.getEntry((byte)((PMIDlet.settings[1]) ? 6 : 7));
        this.labels[3] = PMIDlet.textResource.getEntry((byte) 37);
        this.labels[4] = PMIDlet.textResource.getEntry((byte) 9);
        this.itemEnabled = new boolean[5];
        for (byte i = 0; i < 5; ++i) {
            this.itemEnabled[i] = true;
        }
        // The sound toggle can be chosen only on a device with sound, and entry 2 is always
        // skipped.
        this.itemEnabled[1] = PMIDlet.hasSound;
        this.itemEnabled[2] = false;
        try {
            this.iconImage = Image.createImage("/fido/png/ic.png");
        }
        catch (IOException ex) {
            this.iconImage = null;
        }
    }

	/**
	 * Sets up a new game from the first loading step with full retries and a zero score. It stays
	 * paused until paintLoading finishes, and drops the reference to the menu screen.
	 */
	public final void startGame() {
        GameController.paused = true;
        SignCanvas.postSigns = true;
        this.midlet.mainCanvas.timer.countingDown = true;
        GameController.score = 0;
        GameController.displayedScore = 0;
        GameController.loadStep = 0;
        GameController.state = 5;
        GameController.triesLeft = GameController.startTries;
        GameController.needsRedraw = true;
        this.midlet.menuScreen = null;
    }

	/**
	 * Forward action for the 6 key and for the confirm key on the screens that leave a session. In
	 * the menu it moves down with wrap-around. On the final message it turns pages, then treats
	 * the game as over. In states 4 and 7 it drops the actors, builds the menu screen and resumes
	 * the menu timer and music.
	 */
	private final void advanceStage() {
        switch (GameController.state) {
            case 1: {
                do {
                    // The loop wraps from 4 back to 0 and skips disabled entries; for example,
                    // from 1 it passes the disabled 2 and stops at 3.
                    if (++GameController.menuIndex == 5) {
                        GameController.menuIndex = 0;
                    }
                } while (!this.itemEnabled[GameController.menuIndex]);
                break;
            }
            case 11: {
                // While drawMessage last returned false another page is shown; once it returned
                // true, state 2 with handleBack stores any high score and exits to the menu.
                if (!SignCanvas.busy) {
                    ++SignCanvas.pageIndex;
                    break;
                }
                GameController.state = 2;
                this.handleBack();
                break;
            }
            case 7:
            case 4: {
                try {
                    // The track and actors are released before System.gc so their memory can be
                    // reclaimed before the menu screen allocates its own.
                    this.actors.track = null;
                    this.actors = null;
                }
                catch (RuntimeException ex2) {
                    ex2.printStackTrace();
                }
                System.gc();
                SignCanvas.clearSigns(null);
                this.midlet.menuScreen = new GameScreen(this.midlet, true);
                this.midlet.mainCanvas.pageIndex = 0;
                this.midlet.menuScreen.state = 2;
                this.midlet.menuScreen.reloadOptions();
                // Quitting from state 4 sends the menu screen to state 18, and exits the app when
                // PMIDlet.started is set; leaving after a game with a new high-score slot opens
                // menu state 10 instead.
                if (GameController.state == 4) {
                    SignCanvas.loadImage((byte) 2);
                    this.midlet.menuScreen.state = 18;
                    GameScreen.menuMode = 70;
                    if (PMIDlet.started) {
                        this.midlet.exitApp();
                    }
                }
                else if (GameController.selectedIndex != -1) {
                    SignCanvas.loadImage((byte) 2);
                    this.midlet.menuScreen.state = 10;
                }
                this.midlet.mainCanvas.timer.paused = false;
                this.midlet.mainCanvas.screenMode = 0;
                this.midlet.mainCanvas.repaint();
                this.midlet.soundPlayer.play((byte) 0, 0);
                break;
            }
            default: {
                break;
            }
        }
    }

	/**
	 * Moves the pause-menu cursor up, wrapping from 0 to 4 and skipping disabled entries.
	 */
	private final void moveMenuUp() {
        switch (GameController.state) {
            case 1: {
                do {
                    if (--GameController.menuIndex < 0) {
                        GameController.menuIndex = 4;
                    }
                } while (!this.itemEnabled[GameController.menuIndex]);
                break;
            }
            default: {
                break;
            }
        }
    }

	/**
	 * Back action, by state. After a completed level (10) it saves progress and either loads the
	 * next level or shows the final message. After game over (2) it records a high score and
	 * leaves to the menu through advanceStage. From states 4 and 7 it returns to the pause menu.
	 */
	private final void handleBack() {
        switch (GameController.state) {
            case 10: {
                try {
                    SignCanvas.clearSigns(null);
                    // Sets settings flag 2 and writes all the settings to record 1 before the next
                    // level starts.
                    PMIDlet.settings[2] = true;
                    RecordStoreHelper.saveBooleans((byte) 1, PMIDlet.settings);
                    SignCanvas.loadImage((byte) 2);
                    // With maxLevels 10, level 8 moves to 9 and loads it; at level 9 the final
                    // message (state 11) is shown instead.
                    if (GameController.level < GameController.maxLevels - 1) {
                        ++GameController.level;
                        final byte[] arg = { (byte) GameController.level };
                        final byte stored = RecordStoreHelper.loadBytes(2, 1)[0];
                        // Record 2 keeps the highest level reached, so replaying an earlier level
                        // never lowers it.
                        if (arg[0] > stored) {
                            RecordStoreHelper.saveBytes((byte) 2, arg);
                        }
                        GameController.loadStep = 0;
                        GameController.needsRedraw = true;
                        GameController.state = 5;
                        GameController.triesLeft = GameController.startTries;
                    }
                    else {
                        SignCanvas.pageIndex = 0;
                        GameController.state = 11;
                    }
                    this.actors.track.segment = 0;
                    GameController.checkpointCount = 0;
                    break;
                }
                catch (RuntimeException ex) {
                    ex.printStackTrace();
                    break;
                }
            }
            case 2: {
                GameController.selectedIndex = -1;
                PMIDlet.scores = RecordStoreHelper.loadInts(3, 5);
                // Finds the first slot the score beats; with scores {900, 700, 500, 300, 100} and
                // a score of 600 that is slot 2. A tie does not win a slot.
                for (int i = 0; i < PMIDlet.scores.length; ++i) {
                    if (GameController.score > PMIDlet.scores[i]) {
                        GameController.selectedIndex = i;
                        break;
                    }
                }
                if (GameController.selectedIndex != -1) {
                    // Shifts lower entries down one place, dropping the last one. The 3-byte
                    // record for each slot is copied the same way, from record 3 + i to record 4 +
                    // i, before the new score is written into its slot.
                    for (int i = PMIDlet.scores.length - 1; i > GameController.selectedIndex; --i) {
                        PMIDlet.scores[i] = PMIDlet.scores[i - 1];
                        RecordStoreHelper.saveBytes((byte) (4 + i), RecordStoreHelper.loadBytes(3 + i, 3));
                    }
                    PMIDlet.scores[GameController.selectedIndex] = GameController.score;
                    RecordStoreHelper.saveInts((byte) 3, PMIDlet.scores);
                }
                // Rewinds the track, then goes through state 7 so advanceStage tears the session
                // down and opens the menu screen.
                this.actors.track.segment = 0;
                GameController.state = 7;
                this.advanceStage();
                break;
            }
            case 7:
            case 4: {
                GameController.state = 1;
                break;
            }
            default: {
                break;
            }
        }
    }

	/**
	 * Confirm action, by state. It starts a retry (14), starts the countdown (13), leaves loading
	 * once it is done (5), acts on the chosen menu entry (1), and passes the exit screens to
	 * advanceStage.
	 */
	private final void handleSelect() {
        switch (GameController.state) {
            case 14: {
                // Each retry costs one try; the player is respawned at the start and the camera
                // snaps to it before the start screen shows.
                --GameController.triesLeft;
                GameController.state = 13;
                this.actors.spawnAtStart();
                this.updateCamera(true);
                SignCanvas.postSigns = true;
                break;
            }
            case 13: {
                try {
                    GameController.state = 6;
                    this.midlet.mainCanvas.timer.countingDown = true;
                    // The time limit grows with the level: level 0 gives 67 and level 4 gives 115.
                    this.midlet.mainCanvas.timer.setTimer(0, (GameController.level + 1) * 12 + 55);
                    // The start sound and the elapsed-time reset happen only on the first try of a
                    // level, not on retries.
                    if (GameController.triesLeft == GameController.startTries) {
                        this.midlet.soundPlayer.play((byte) 1, 0);
                        GameController.elapsed = 0L;
                    }
                    GameController.startTime = System.currentTimeMillis();
                    break;
                }
                catch (RuntimeException ex) {
                    ex.printStackTrace();
                    break;
                }
            }
            case 5: {
                System.gc();
                // Confirms before the last loading step have no effect; loadDone is set only once
                // paintLoading has run all its steps.
                if (GameController.loadDone) {
                    this.midlet.mainCanvas.timer.paused = false;
                    SignCanvas.postSigns = true;
                    GameController.paused = false;
                    GameController.needsRedraw = false;
                    GameController.tick = 0L;
                    SignCanvas.clearSigns(null);
                    SignCanvas.loadImage((byte) -1);
                    GameController.state = 13;
                    this.updateCamera(true);
                    break;
                }
                break;
            }
            case 1: {
                // Entry 0 resumes play, 3 returns to the menu screen through state 7, 4 opens the
                // quit screen (state 4), and 1 toggles the saved sound setting. Entry 2 is
                // disabled, so no case is needed for it.
                switch (GameController.menuIndex) {
                    case 0: {
                        GameController.state = 6;
                        GameController.paused = false;
                        this.midlet.mainCanvas.timer.countingDown = true;
                        this.midlet.mainCanvas.timer.paused = false;
                        GameController.startTime = System.currentTimeMillis();
                        break;
                    }
                    case 3: {
                        GameController.state = 7;
                        break;
                    }
                    case 4: {
                        GameController.state = 4;
                        break;
                    }
                    case 1: {
                        PMIDlet.settings[0] = !PMIDlet.settings[0];
                        RecordStoreHelper.saveBooleans((byte) 1, PMIDlet.settings);
                        if (PMIDlet.settings[0]) {
                            this.midlet.soundPlayer.play((byte) 1, 0);
                            break;
                        }
                        SoundPlayer.stopIfPlaying();
                        break;
                    }
                }
                break;
            }
            case 11:
            case 7:
            case 4: {
                this.advanceStage();
                break;
            }
        }
    }

	/**
	 * Entry point for key presses. During play the soft keys open the pause menu, and any other
	 * key except 0 is handed to GameTimer as the held key. On every other screen the key goes to
	 * the back and confirm handlers, then to the number-key actions, and the screen is repainted.
	 */
	public final void handleKey(int i) {
        GameController.busy = false;
        // Codes 6 and 7 are remapped to the soft-key codes -6 and -7 only while PMIDlet.paused is
        // set.
        if (PMIDlet.paused) {
            if (i == 6) {
                i = -6;
            }
            else if (i == 7) {
                i = -7;
            }
        }
        if (GameController.state == 6) {
            // Opening the pause menu stops both the countdown and the timer and puts the cursor on
            // the first entry.
            if (i == -6 || i == -7) {
                GameController.menuIndex = 0;
                GameController.state = 1;
                GameController.paused = true;
                this.midlet.mainCanvas.timer.paused = true;
                this.midlet.mainCanvas.timer.countingDown = false;
                this.midlet.mainCanvas.repaint();
            }
            else if (i != Canvas.KEY_NUM0) {
                this.midlet.mainCanvas.timer.paused = false;
                GameController.paused = false;
                GameTimer.heldKey = i;
            }
        }
        else {
            switch (i) {
                case -6: {
                    this.handleBack();
                    break;
                }
                case -7:
                case 8: {
                    this.handleSelect();
                    break;
                }
            }
            // This second switch runs after the first, so one press can trigger a soft-key action
            // and a number-key action; the two switches share no key codes.
            switch (i) {
                case Canvas.KEY_NUM2: {
                    this.resetLevel();
                    break;
                }
                case Canvas.KEY_NUM8: {
                    this.onLevelEnd();
                    break;
                }
                case Canvas.KEY_NUM5: {
                    this.handleSelect();
                    break;
                }
                case Canvas.KEY_NUM6: {
                    this.advanceStage();
                    break;
                }
                case Canvas.KEY_NUM4: {
                	moveMenuUp();
                    break;
                }
            }
            this.midlet.mainCanvas.repaint();
        }
    }

	public static void logMessage(final String str) {
    }

	/**
	 * Incremental level loader, called by paint each frame in state 5. Each call runs the one step
	 * chosen by loadStep, such as creating the actors, the track, the scenery, the actor reset and
	 * the background, then advances loadStep and draws a progress box. The value of debugMarker
	 * shows how far the last step got. Once loadStep reaches 10 it draws the backdrop and hint and
	 * sets loadDone, so the next confirm key starts the level.
	 */
	private final void paintLoading(Graphics canvas) {
        GameController.loadDone = false;
        boolean hasError = false;
        if (GameController.loadStep < 1) {
            try {
                GameController.debugMarker = 11;
                SignCanvas.clearSigns(null);
                GameController.debugMarker = 12;
                SignCanvas.postSigns = true;
                this.midlet.mainCanvas.timer.countingDown = false;
                SignCanvas.drawBackdrop(canvas);
                GameController.debugMarker = 13;
                SignCanvas.loadImage((byte) -1);
                GameController.debugMarker = 14;
            }
            catch (RuntimeException ex3) {
                GameController.debugMarker = 15;
                logMessage("excep en primer paso carga");
                ex3.printStackTrace();
            }
        }
        else if (GameController.loadStep < 2) {
            try {
                GameController.debugMarker = 21;
                // The null checks let a reload reuse existing objects, while advanceStage nulls
                // them when a session ends.
                if (this.actors == null) {
                    GameController.debugMarker = 22;
                    this.actors = new ActorManager(this.midlet);
                }
                GameController.debugMarker = 23;
            }
            catch (RuntimeException ex4) {
                GameController.errorMessage = "" + ex4;
                GameController.debugMarker = 24;
                hasError = true;
                System.out.println("error instanciando actores");
                ex4.printStackTrace();
            }
        }
        else if (GameController.loadStep < 3) {
            GameController.debugMarker = 31;
            try {
                GameController.debugMarker = 32;
                if (this.actors.track == null) {
                    GameController.debugMarker = 33;
                    this.actors.track =  new TrackView(this.midlet);
                }
                GameController.debugMarker = 34;
            }
            catch (RuntimeException ex5) {
                GameController.errorMessage = "" + ex5;
                GameController.debugMarker = 35;
                hasError = true;
                System.out.println("error instanciando fondo");
                ex5.printStackTrace();
            }
        }
        else if (GameController.loadStep < 4) {
            try {
                GameController.debugMarker = 41;
                this.actors.track.buildTrack();
                GameController.debugMarker = 42;
            }
            catch (RuntimeException ex6) {
                hasError = true;
                GameController.debugMarker = 43;
                System.out.println("error actores.fondo.creaescenario");
                ex6.printStackTrace();
            }
        }
        else if (GameController.loadStep < 5) {
            try {
                GameController.debugMarker = 51;
                this.actors.track.tick(GameController.level);
                GameController.debugMarker = 52;
            }
            catch (RuntimeException ex7) {
                hasError = true;
                GameController.debugMarker = 53;
                System.out.println("error incia fondo");
                ex7.printStackTrace();
            }
        }
        else if (GameController.loadStep < 6) {
            try {
                GameController.debugMarker = 61;
                this.actors.resetActors(GameController.level);
                GameController.debugMarker = 62;
            }
            catch (RuntimeException ex8) {
                hasError = true;
                GameController.debugMarker = 63;
                System.out.println("error iniciactores");
                ex8.printStackTrace();
            }
        }
        else if (GameController.loadStep < 7) {
            GameController.debugMarker = 71;
            // The level time shrinks with the level: level 0 gives 200 * 40 / 160 = 50 and level 9
            // gives 6200 / 160 = 38.
            GameController.checkpointTime = 200 * (40 - (GameController.level << 0)) / 160;
            GameController.timeLeft = GameController.checkpointTime;
            GameController.checkpointCount = 0;
            GameController.pickups = 0;
            try {
                GameController.debugMarker = 72;
                this.actors.track.loadBackground(GameController.level);
                GameController.debugMarker = 73;
            }
            catch (RuntimeException ex9) {
                GameController.errorMessage = "" + ex9;
                GameController.debugMarker = 74;
                hasError = true;
                System.out.println("error cargabackground");
                ex9.printStackTrace();
            }
        }
        else if (GameController.loadStep < 8) {
            try {
                GameController.debugMarker = 81;
                SignCanvas.loadImage((byte) 2);
                GameController.debugMarker = 82;
            }
            catch (RuntimeException ex10) {
                GameController.errorMessage = "" + ex10;
                GameController.debugMarker = 83;
                ex10.printStackTrace();
            }
        }
        // Steps 8 and 9 do no work and only advance the bar, so it keeps moving until the finish
        // branch.
        if (GameController.loadStep < 10) {
            ++GameController.loadStep;
            System.gc();
            if (SignCanvas.postSigns) {
                SignCanvas.postSigns = false;
                SignCanvas.clearSigns(null);
                SignCanvas.createSign(240, -50, 240, 53, -1, SignCanvas.concat(SignCanvas.concat(PMIDlet.textResource.entries[78], new byte[]{100}, false), SignCanvas.toDigits(GameController.level + 1, 1), false), 14540253, (byte)1, false);
            }
            final int boxTop = 134;
            final int boxHeight = 53;
            canvas.setColor(6052521);
            // A failed step changes the box colour, and loading continues with the next step.
            if (hasError) {
                canvas.setColor(16711680);
            }
            canvas.fillRect(20, boxTop, 200, boxHeight);
            canvas.setColor(0);
            canvas.drawRect(20, boxTop, 200, boxHeight);
            // With loadStep already increased, the bar is (595 * loadStep) >> 5 pixels wide: 18
            // after the first step and 185 after the tenth, against a 186-pixel track.
            final int progress = 595 * GameController.loadStep;
            // Centres the label, a 6-pixel gap and the 8-pixel bar vertically inside the 53-pixel
            // box.
            int textY = boxTop + (boxHeight - (SignCanvas.smallFont.frameHeight + 8 + 6) >> 1);
            SignCanvas.drawText(canvas, PMIDlet.textResource.entries[39], 120, (textY += 6) + SignCanvas.smallFont.frameHeight - 6, (byte) 18, SignCanvas.smallFont);
            canvas.setColor(10066329);
            canvas.fillRect(27, textY + SignCanvas.smallFont.frameHeight, 186, 8);
            canvas.setColor(16777215);
            canvas.fillRect(27, textY + SignCanvas.smallFont.frameHeight, progress >> 5, 8);
            this.midlet.mainCanvas.timer.paused = true;
            GameController.paused = true;
        }
        else {
            try {
                SignCanvas.drawBackdrop(canvas);
                this.midlet.mainCanvas.timer.paused = false;
                GameController.loadDone = true;
                SignCanvas.drawHint(canvas, true);
            }
            catch (RuntimeException ex11) {
                System.out.println("excep en fin de paso carga " + (GameController.loadStep - 1));
                ex11.printStackTrace();
            }
        }
        // While the timer is paused nothing else drives repaints, so the loader requests the next
        // frame itself.
        if (this.midlet.mainCanvas.timer.paused) {
            this.midlet.mainCanvas.repaint();
        }
    }

	/**
	 * Text of the last exception caught by paintLoading.
	 */
	public static String errorMessage = "";
	public static int trickCount = 0;
	/**
	 * Progress marker set by paintLoading before and after each call; the tens digit is the step
	 * and the units digit shows how far it got.
	 */
	public static int debugMarker = 0;

	/**
	 * Draws the overlay for the current state. The menu, game-over and exit screens return early.
	 * States 6, 10 and 14 leave the switch and draw the in-game HUD below, with time left, score
	 * and the checkpoint progress bar.
	 */
	private final void paintHud(Graphics g) {
        final byte[] steerHint = PMIDlet.textResource.entries[14];
        final byte[] jumpHint = PMIDlet.textResource.entries[15];

        g.setClip(0, 0, 240, 320);
        GameController.clipped = false;

        switch (GameController.state) {
            case 6: { break; }
            case 14: {
                SignCanvas.drawHint(g, false);
                break;
            }
            // The postSigns guard adds the level bonus, pickups times timeLeft, only once, on the
            // first frame of this state, then posts the result signs.
            case 10: {
                if (SignCanvas.postSigns) {
                    GameController.animCounter = 0;
                    GameController.score += GameController.pickups * GameController.timeLeft;
                    SignCanvas.postSigns = false;
                    SignCanvas.clearSigns(null);
                    SignCanvas.createSign(120, -50, 120, 240, -1, PMIDlet.textResource.getEntry((byte)42), 0, (byte)18, false);
                    SignCanvas.createSign(120, -50, 120, 246, -1, PMIDlet.textResource.getEntry((byte)44), 0, (byte)16, false);
                }
                final int cy = 105;
                SignCanvas.drawText(g,
                    SignCanvas.concat(SignCanvas.concat(SignCanvas.concat(
                        SignCanvas.toDigits(GameController.animCounter >> 2, 1),
                        PMIDlet.textResource.getEntry((byte)50), false),
                        SignCanvas.toDigits(GameController.timeLeft, 1), false),
                        PMIDlet.textResource.getEntry((byte)64), false),
                    120, cy - 16, (byte)17, SignCanvas.smallFont);
                final byte[] scoreBytes = SignCanvas.toDigits(GameController.pickups * GameController.timeLeft, 1);
                SignCanvas.drawText(g,
                    SignCanvas.concat(SignCanvas.concat(PMIDlet.textResource.getEntry((byte)73), scoreBytes, false),
                        PMIDlet.textResource.getEntry((byte)74), false),
                    120, cy + 16, (byte)17, SignCanvas.smallFont);
                // The tally counts up to pickups * 4 frames, for example 20 frames for 5 pickups,
                // before the continue button appears.
                if (GameController.animCounter < GameController.pickups << 2) {
                    ++GameController.animCounter;
                    break;
                }
                SignCanvas.drawButtons(g, steerHint, null);
                break;
            }
            case 1: {
                if (!GameController.busy) {
                    // Rebuilt each frame so the labels follow the current sound and settings
                    // flags.
                    this.labels[1] = PMIDlet.textResource.getEntry((byte)((PMIDlet.settings[0]) ? 4 : 5));
                    this.labels[2] = PMIDlet.textResource.getEntry((byte)((PMIDlet.settings[1]) ? 6 : 7));
                    SignCanvas.drawText(g,
                        SignCanvas.concat(this.labels[GameController.menuIndex], new byte[0], true),
                        120, 213, (byte)17, SignCanvas.smallFont);
                    SignCanvas.drawText(g, PMIDlet.textResource.getEntry((byte)11), 120, 160, (byte)17, SignCanvas.titleFont);
                    SignCanvas.drawButtons(g, null, steerHint);
                }
                return;
            }
            case 2: {
                if (SignCanvas.postSigns) {
                    SignCanvas.postSigns = false;
                    SignCanvas.clearSigns(null);
                    SignCanvas.createSign(120, -50, 120, 160, -1, PMIDlet.textResource.getEntry((byte)12), 0, (byte)17, false);
                }
                SignCanvas.drawButtons(g, steerHint, null);
                return;
            }
            case 4: {
                SignCanvas.drawText(g, PMIDlet.textResource.entries[13], 120, 160, (byte)17, SignCanvas.smallFont);
                SignCanvas.drawButtons(g, jumpHint, steerHint);
                return;
            }
            case 7: {
                SignCanvas.drawText(g, PMIDlet.textResource.entries[38], 120, 160, (byte)17, SignCanvas.smallFont);
                SignCanvas.drawButtons(g, jumpHint, steerHint);
                return;
            }
            default: { return; }
        }

        // in-game HUD: remaining time, score and track progress
        this.hudIcons.draw(g, 1, 120, 6, 0, (byte)16);
        SignCanvas.drawText(g, SignCanvas.toDigits(GameController.timeLeft, 1), 120, 12 + this.hudIcons.frameHeight, (byte)16, SignCanvas.bodyFont);

        if (GameController.displayedScore < GameController.score) {
            GameController.displayedScore = Math.min(GameController.displayedScore + 5, GameController.score);
        }
        this.hudIcons.draw(g, 0, 7, 6, 0, (byte)0);
        SignCanvas.drawText(g, SignCanvas.toDigits(GameController.displayedScore, 5), 7, 12 + this.hudIcons.frameHeight, (byte)0, SignCanvas.titleFont);

        // The track is split into four checkpoints. With totalNodes 400 (100 per checkpoint),
        // checkpointCount 1 and segment 150, the bar is 60 * 50 / 100 = 30 pixels; past the last
        // node it is full at 60.
        final int col = this.actors.track.totalNodes / 4;
        final int dist = this.actors.track.segment - col * GameController.checkpointCount;
        final int barWidth = (this.actors.track.segment <= this.actors.track.totalNodes) ? 60 * dist / col : 60;
        // The text is three raw glyph bytes, the first taken from checkpointCount.
        SignCanvas.drawText(g, new byte[] { (byte)GameController.checkpointCount, 58, 4 }, 233, 18 + this.hudIcons.frameHeight + 5, (byte)32, SignCanvas.smallFont);
        this.hudIcons.draw(g, 3, 233, 6, 0, (byte)32);
        g.setColor(15597568);
        g.fillRect(173, 12 + this.hudIcons.frameHeight, barWidth, 5);
        g.setColor(0);
        g.drawRect(173, 12 + this.hudIcons.frameHeight, 60, 5);
        // On touch devices a pause button is drawn during play, since there are no soft keys.
        if (SignCanvas.hasPointer && GameController.state == 6) {
            SignCanvas.drawButtons(g, PMIDlet.textResource.getEntry((byte)11), null);
        }
    }

	private final void onLevelEnd() {
	}

	private final void resetLevel() {
	}

    /**
     * Called once per frame during play.
     */
    private final void updateTimer() {
        ++GameController.tick;
        // the remaining time drops by one every 20 frames
        if (GameController.tick % 20L == 0L) {
            --GameController.timeLeft;
            // Running out of time ends the game whatever tries are left: state 2 shows game over
            // and triesLeft is set to 0.
            if (GameController.timeLeft < 0) {
                GameController.timeLeft = 0;
                GameController.state = 2;
                GameController.paused = true;
                GameController.triesLeft = 0;
                SignCanvas.postSigns = true;
            }
        }
    }

    /**
     * Ends a key action for player 0 and clears the held key. A player in state 3 moves on to
     * state 4; otherwise a pending sideways direction (3 or 4) is cleared.
     */
    public final void applyActorAction(int key) {
        GameTimer.heldKey = 0;
        if (this.actors == null) { return; }
        final byte actorState = ActorManager.state[0];
        if (actorState == 3) {
            this.actors.setState(0, (byte)4);
        } else {
            if (actorState == 3 && ActorManager.aboveWater) {
                if (this.actors.velX[0] >> 12 > 0L) {
                    this.actors.setState(0, (byte)1);
                    return;
                }
                if (this.actors.velX[0] >> 12 < 0L) {
                    this.actors.setState(0, (byte)2);
                    return;
                }
                if (ActorManager.state[0] != 6) {
                    this.actors.setState(0, (byte)0);
                }
                return;
            }
            // release a pending sideways move
            if (this.actors.direction[0] == 3 || this.actors.direction[0] == 4) {
                this.actors.direction[0] = 0;
            }
        }
    }

    /**
     * Maps play keys to player 0. Keys 4 and 6 set the sideways direction, which is applied at
     * once when the player is over a hill. Keys 2, 5 and 8 jump or charge. In state 6 every key
     * only runs applyActorAction.
     */
    public final void handleActorKey(int key) {
        if (this.actors == null) { return; }
        if (ActorManager.state[0] == 6) {
            this.applyActorAction(key);
            return;
        }

        switch (key) {
            case Canvas.KEY_NUM4: {
                this.actors.direction[0] = 4;
                if (this.actors.overHill) {
                    this.applyActorAction(key);
                    this.actors.overHill = false;
                }
                break;
            }
            case Canvas.KEY_NUM6: {
                this.actors.direction[0] = 3;
                if (this.actors.overHill) {
                    this.applyActorAction(key);
                    this.actors.overHill = false;
                }
                break;
            }
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM8: {
                final int currentState = ActorManager.state[0];
                if (currentState == 4 || currentState == 5) {
                    // 143360 is 35 << 12, so a player in state 4 or 5 more than 35 pixels above
                    // groundY switches to state 9 instead of jumping.
                    final int dropHeight = ActorManager.groundY - this.actors.worldY[0];
                    if (dropHeight > 143360) {
                        this.actors.setState(0, (byte)9);
                        this.applyActorAction(key);
                        break;
                    }
                }
                final int actorAir = ActorManager.state[0];
                // A new jump is allowed from states 0 to 3, or from 4 or 5 when less than 35
                // pixels above ground with positive velY.
                boolean airborneOrLanding = actorAir == 0 || actorAir == 1 || actorAir == 2 || actorAir == 3
                    || ((actorAir == 4 || actorAir == 5) && ActorManager.groundY - this.actors.worldY[0] < 143360 && this.actors.velY[0] > 0L);
                if (airborneOrLanding) {
                    this.actors.setState(0, (byte)3);
                    // Each accepted press adds one to jumpCharge up to maxCharge; the
                    // applyActorAction call that follows then moves state 3 on to state 4.
                    if (this.actors.jumpCharge < this.actors.maxCharge) {
                        ++this.actors.jumpCharge;
                    }
                }
                this.applyActorAction(key);
                break;
            }
        }
    }
     
}
