/*
 * Runs the menu screens of the game. A byte state selects what paint draws and where handleKey
 * sends each key. handleKey turns raw key codes into calls to selectNext, selectPrevious, confirm,
 * activate, increaseValue or decreaseValue. Each of these switches on state to move a selection,
 * change a value or enter another state, and a repaint follows every key. Most state changes go
 * with a SignCanvas.loadImage call, and settings and scores are read and written through
 * RecordStoreHelper. The screen shares static flags such as SignCanvas.postSigns, busy and
 * pageIndex with SignCanvas, and paint reads them to build the header sign once after each state
 * change.
 */
package fido;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameScreen {
    // reference to the mid‑let
    private final PMIDlet midlet;

    /**
     * One-byte text drawn below the current code column in state 10 to mark it.
     */
    public static final byte[] lessThanGlyph = {60};
    /**
     * One-byte text drawn above the current code column in state 10 to mark it.
     */
    public static final byte[] equalsGlyph   = {61};

    /**
     * Filled only by activate case 6 and set back to null when leaving state 5; paint state 5
     * walks it line by line.
     */
    private byte[][] entries = null;       // lines of the credits screen
    /**
     * Each row holds one score as five digits from SignCanvas.toDigits, filled when the score
     * table opens and drawn beside PMIDlet.scoreNames.
     */
    private byte[][] slots = new byte[5][5]; // score digits of the score table

    /** Currently selected entry in the main menu */
    public int selectedIndex = 1;

    /**
     * Indexed by main menu position; paint shows labels[selectedIndex], except positions 4 and 5,
     * which get their on/off text from getToggleLabel.
     */
    private static byte[][] labels = new byte[10][];
    // which menu entries are enabled
    public static boolean[] enabled = new boolean[10];

    // --- state ---
    public byte state;          // current screen state (menu/submenu)
    /**
     * increaseValue and decreaseValue clamp it to 0..3 in state 16, and paint shows text entry 53
     * + level.
     */
    public byte level = 1;      // selected level (0..3)
    /**
     * Wraps through 0..maxSlot in state 14, is shown as slotIndex + 1, and becomes
     * GameController.level when the game starts.
     */
    public byte slotIndex = 0;  // currently chosen starting stage

    /**
     * Kept in 0..2 by selectNext and selectPrevious in state 10, so it always indexes code.
     */
    private byte column = 0;    // column index in the code selector
    /**
     * confirm stores this same array object, not a copy, in PMIDlet.scoreNames.
     */
    private byte[] code = {10, 10, 10}; // 3‑digit selector (0..35 wrap)

    public int animTick = 0;
    public int animOffset = -32;
    public boolean active = true;
    public boolean pendingFlag = false;
    public static int globalCounter = 0;
    public static int globalY = 0;
    public static int globalIndex = 0;

    private int keyMode = 0;
    public int delay = 0;
    /**
     * Set to 53 when the credits open; paint adds 2 on each frame, which moves every line up.
     */
    private int scrollY = 0;
    /**
     * Highest stage read from record 2 when settings[2] is set, and the upper bound for slotIndex.
     */
    private byte maxSlot = 0;

    private String lastKeyText = "";
    /**
     * Text resource index of the left button on the logo pages: 15 when entering state 17, 70 for
     * state 18 and 69 for state 19.
     */
    public static byte menuMode = 15;
    /**
     * Static, so each construction replaces the logo shared by all instances.
     */
    private static Image logo = null;

    /**
     * Picks backdrop image 1 or 0 by flag, loads the logo, then fills labels and enabled for menu
     * positions 0..9. Position 4 starts with text entry 5 and is enabled only when
     * PMIDlet.hasSound is set. Position 8 is enabled only when PMIDlet.url exists and the game has
     * not started.
     */
    GameScreen(PMIDlet midlet, boolean flag) {
        this.pendingFlag = flag;
        if (this.pendingFlag) {
            SignCanvas.loadImage((byte)1);
        } else {
            SignCanvas.loadImage((byte)0);
        }

        // On IOException the stack trace is printed and logo keeps its earlier value, which is
        // null on the first construction.
        try {
            logo = Image.createImage("/fido/png/log_" + "lor" + ".png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.midlet = midlet;
        labels[0] = PMIDlet.textResource.getEntry((byte)0);
        enabled[0] = false;
        labels[1] = PMIDlet.textResource.getEntry((byte)1);
        enabled[1] = true;
        labels[2] = PMIDlet.textResource.getEntry((byte)2);
        enabled[2] = true;
        labels[3] = PMIDlet.textResource.getEntry((byte)3);
        enabled[3] = true;
        labels[4] = PMIDlet.textResource.getEntry((byte)5);
        enabled[4] = PMIDlet.hasSound;
        labels[5] = PMIDlet.textResource.getEntry((byte)7);
        enabled[5] = false;
        labels[6] = PMIDlet.textResource.getEntry((byte)8);
        enabled[6] = true;
        // Position 8 leads to state 17, whose actions open PMIDlet.url, so it is offered only when
        // a url exists.
        labels[8] = PMIDlet.textResource.getEntry((byte)65);
        enabled[8] = PMIDlet.url != null && !PMIDlet.started;
        labels[9] = PMIDlet.textResource.getEntry((byte)9);
        enabled[9] = true;
        labels[7] = PMIDlet.textResource.getEntry((byte)10);
        enabled[7] = true;
    }

    /**
     * Replaces PMIDlet.settings with the booleans in record 1, keeping the current array length,
     * and disables position 0. When settings[2] is true, one byte from record 2 becomes both
     * maxSlot and slotIndex. Because enabled[0] was just cleared, selectedIndex ends at 1. The
     * main timer is then stopped.
     */
    public final void reloadOptions() {
        PMIDlet.settings = RecordStoreHelper.loadBooleans(1, PMIDlet.settings.length);
        enabled[0] = false;
        if (PMIDlet.settings[2]) {
            this.maxSlot = RecordStoreHelper.loadBytes(2, 1)[0];
            this.slotIndex = this.maxSlot;
        }

        if (enabled[0]) {
            this.selectedIndex = 0;
        } else {
            this.selectedIndex = 1;
        }

        this.midlet.mainCanvas.timer.active = false;
    }

    /**
     * Every key ends in a repaint, even when the current state ignores it.
     */
    public final void handleKey(int rawKey) {
        this.lastKeyText = "" + rawKey;
        int key = rawKey;
        // map keys 6 and 7 to the soft key codes
        if (PMIDlet.paused) {
            // Only while PMIDlet.paused do raw codes 6 and 7 act as the left (-6) and right (-7)
            // soft keys below.
            if (rawKey == 6) {
                key = -6;
            } else if (rawKey == 7) {
                key = -7;
            }
        }

        switch(this.state) {
            case 0:
                // KEY_NUM5, raw code 8 or -5 count as the select key on the first two screens.
                if (Canvas.KEY_NUM5 == key || 8 == key || -5 == key) {
                    if ("4".equals("3")) {
                        SignCanvas.loadImage((byte)2);
                        this.state = 19;
                        menuMode = 69;
                        break;
                    } else {
                        // Moves from state 0 to the title screen (state 1), stops the timer and
                        // sets its maxDelay to 100.
                        SignCanvas.loadImage((byte)1);
                        this.state = 1;
                        this.midlet.mainCanvas.timer.active = false;
                        this.midlet.mainCanvas.timer.maxDelay = 100;
                        break;
                    }
                }
                break;
            case 1:
                if (Canvas.KEY_NUM5 == key || 8 == key || -5 == key) {
                    this.midlet.mainCanvas.timer.active = false;
                    this.midlet.mainCanvas.timer.maxDelay = 100;
                    this.state = 2;
                    // Enters the main menu and starts sound 0 with loop 0, which playMidi turns
                    // into endless looping when 0 is below midiCount.
                    this.midlet.soundPlayer.play((byte)0, 0);
                }
                break;
            case 19:
                // On page 19, the right soft key opens URL page 2 and the left soft key returns to
                // the title screen.
                if (-7 == key) {
                    PMIDlet.pageIndex = 2;
                    this.midlet.launchUrl();
                } else if (-6 == key) {
                    SignCanvas.loadImage((byte)1);
                    this.state = 1;
                    this.midlet.mainCanvas.timer.active = false;
                    this.midlet.mainCanvas.timer.maxDelay = 100;
                }
                break;
            default:
                // The order of the tests matters: -7 and -6 are handled before any game action,
                // and NUM5 or FIRE reach activate before the up and down tests. So in state 10, UP
                // changes a digit only when the key is not also FIRE.
                if (key == -7) {
                    this.activate();
                } else if (Canvas.RIGHT == this.midlet.mainCanvas.toGameAction(key) || Canvas.KEY_NUM6 == key) {
                    this.selectNext();
                } else if (key == -6) {
                    this.confirm();
                } else if (Canvas.LEFT == this.midlet.mainCanvas.toGameAction(key) || Canvas.KEY_NUM4 == key) {
                    this.selectPrevious();
                } else if (Canvas.KEY_NUM5 != key && Canvas.FIRE != this.midlet.mainCanvas.toGameAction(key)) {
                    if (Canvas.KEY_NUM2 == key || Canvas.UP == this.midlet.mainCanvas.toGameAction(key)) {
                        this.increaseValue();
                    } else if (Canvas.DOWN == this.midlet.mainCanvas.toGameAction(key) || Canvas.KEY_NUM8 == key) {
                        this.decreaseValue();
                    }
                } else {
                    this.activate();
                }
        }

        this.midlet.mainCanvas.repaint();
    }

    /**
     * Returns text entry 4 or 5 for the sound option and 6 or 7 for the other toggle; for example,
     * sound on gives entry 4.
     */
    private final byte[] getToggleLabel(boolean value, boolean soundOption) {
        return soundOption ? PMIDlet.textResource.getEntry(value ? (byte)4 : (byte)5) : PMIDlet.textResource.getEntry(value ? (byte)6 : (byte)7);
    }

    private final void selectNext() {
        int first = 0;
        switch(this.state) {
            case 2:
                // Wraps past the last position to 0 and keeps going until an enabled entry is
                // found; for example, from 9 with 0 disabled it lands on 1.
                do {
                    ++this.selectedIndex;
                    if (this.selectedIndex == enabled.length) {
                        this.selectedIndex = first;
                    }
                } while(!enabled[this.selectedIndex]);
                break;
            case 3:
                // busy holds what drawMessage returned on the last paint. While it is false the
                // next page is shown; once it is true, the menu is shown again.
                if (!SignCanvas.busy) {
                    SignCanvas.pageIndex++;
                    break;
                }
                state = 2;
                SignCanvas.loadImage((byte)1);
                break;
            case 10:
                if (this.column < 2) {
                    ++this.column;
                }
                break;
            // Goes to page 18 with left label 70. If the game has already started, selectPrevious
            // in state 18 exits the app at once.
            case 11:
                menuMode = 70;
                state = 18;
                if (PMIDlet.started) {
                    selectPrevious();
                }
                break;
            case 14:
                // Cycles the stage forward through 0..maxSlot; for example, with maxSlot 2 the
                // order is 0, 1, 2, 0.
                if (slotIndex < maxSlot) {
                    slotIndex++;
                } else {
                    slotIndex = 0;
                }
                break;
            case 16:
                increaseValue();
                break;
            case 17:
                midlet.launchUrl();
                break;
            case 18:
                try {
                    // playTrack(100) reaches play with sound 100, which stops playback before the
                    // URL is opened.
                    midlet.soundPlayer.playTrack((byte)100);
                } catch (RuntimeException re) {
                    re.printStackTrace();
                }
                PMIDlet.pageIndex = 1;
                midlet.launchUrl();
                break;
            default:
                break;
        }
    }

    /**
     * Moves backward through the same states that selectNext moves forward through, and also acts
     * as "back" for pages without a previous item.
     */
    private final void selectPrevious() {
        switch (this.state) {
            case 2:
                // Wraps below 0 to the last position and skips disabled entries, just as
                // selectNext does going forward.
                do {
                    this.selectedIndex--;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = enabled.length - 1;
                    }
                } while (!enabled[this.selectedIndex]);
                break;

            case 3:
                // Clears busy so selectNext can step forward again. At page 0, the menu is shown
                // again.
                SignCanvas.busy = false;
                if (SignCanvas.pageIndex > 0) {
                    SignCanvas.pageIndex--;
                } else {
                    SignCanvas.pageIndex = 0;
                    state = 2;
                    SignCanvas.loadImage((byte)1);
                }
                break;

            case 4:
            case 11:
            case 17:
                state = 2;
                SignCanvas.loadImage((byte)1);
                break;

            case 6:
                // Leaving the score table clears its signs, resets GameController.selectedIndex to
                // -1 and puts the menu on position 1, then falls through to the shared exit.
                SignCanvas.clearSigns(null);
                GameController.selectedIndex = -1;
                selectedIndex = 1;
                // fallthrough
            case 5:
                // Drops the credits lines, restores the menu timer delay and restarts the looping
                // menu sound 0.
                entries = null;
                state = 2;
                midlet.mainCanvas.timer.maxDelay = 100;
                midlet.soundPlayer.play((byte)0, 0);
                SignCanvas.loadImage((byte)1);
                break;

            case 10:
                if (this.column > 0) {
                    this.column--;
                }
                break;

            case 14:
                if (slotIndex > 0) {
                    slotIndex--;
                } else {
                    slotIndex = maxSlot;
                }
                break;

            case 16:
                decreaseValue();
                break;

            case 18:
                midlet.exitApp();
                break;
        }
    }

    /**
     * In state 10 the current digit wraps 35 to 0, so 35 becomes 0. In state 16 the level stops at
     * 3.
     */
    private final void increaseValue() {
        switch (this.state) {
            case 10:
                code[column]++;
                if (code[column] > 35) {
                    code[column] = 0;
                }
                break;

            case 16:
                if (level < 3) {
                    level++;
                }
                break;
        }
    }

    /**
     * In state 10 the current digit wraps 0 to 35, so 0 becomes 35. In state 16 the level stops at
     * 0.
     */
    private final void decreaseValue() {
        switch (this.state) {
            case 10:
                code[column]--;
                if (code[column] < 0) {
                    code[column] = 35;
                }
                break;

            case 16:
                if (level > 0) {
                    level--;
                }
                break;
        }
    }

    /**
     * Called for the left soft key (-6). It means "back" on the listed pages, and "save" or "done"
     * in states 10 and 14.
     */
    private final void confirm() {
        switch (this.state) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 11:
            case 17:
                this.selectPrevious();
                break;

            case 10:
                // Needs GameController.selectedIndex to be a valid score index. The code is stored
                // as that name and saved to record 4 + index, so index 2 writes record 6. The
                // method then opens the score table through activate with position 7.
                PMIDlet.scoreNames[GameController.selectedIndex] = code;
                RecordStoreHelper.saveBytes((byte)(4 + GameController.selectedIndex), PMIDlet.scoreNames[GameController.selectedIndex]);
                state = 2;
                selectedIndex = 7;
                activate();
                break;

            case 14:
                // Leaving stage choice calls reloadOptions, which resets slotIndex to the stored
                // maxSlot when settings[2] is set. postSigns is set so paint builds the header
                // sign again.
                SignCanvas.clearSigns(null);
                state = 2;
                reloadOptions();
                SignCanvas.loadImage((byte)1);
                SignCanvas.postSigns = true;
                break;

            case 18:
                midlet.exitApp();
                break;
        }
    }

    /**
     * In the main menu it opens the selected entry. In other states it performs that page's
     * forward action.
     */
    private final void activate() {
        if (state == 2) {
            switch (selectedIndex) {
                case 1:
                    SignCanvas.loadImage((byte)2);
                    state = 14;
                    SignCanvas.postSigns = true;
                    break;

                case 2:
                    SignCanvas.loadImage((byte)2);
                    state = 3;
                    SignCanvas.pageIndex = 0;
                    SignCanvas.busy = false;
                    break;

                case 3:
                    SignCanvas.loadImage((byte)2);
                    state = 4;
                    break;

                case 4:
                    // settings[0] is set to true before play is called, because play does nothing
                    // while settings[0] is false. Turning sound off stops playback through track
                    // 100. Either way the new settings are saved to record 1.
                    if (PMIDlet.settings[0]) {
                        PMIDlet.settings[0] = false;
                        midlet.soundPlayer.playTrack((byte)100);
                    } else {
                        PMIDlet.settings[0] = true;
                        midlet.soundPlayer.play((byte)0, 0);
                    }
                    RecordStoreHelper.saveBooleans((byte)1, PMIDlet.settings);
                    break;

                case 5:
                    PMIDlet.settings[1] = !PMIDlet.settings[1];
                    RecordStoreHelper.saveBooleans((byte)1, PMIDlet.settings);
                    break;

                case 6: {
                    SignCanvas.loadImage((byte)2);
                    // Builds the 18 credit lines from fixed text entries. blankLine is a one-byte
                    // line used as a spacer. scrollY starts at 53 so the first line enters from
                    // the bottom of the text band.
                    this.entries = new byte[18][];
                    byte[] blankLine = new byte[]{100};
                    this.entries[0]  = PMIDlet.textResource.entries[41];
                    this.entries[1]  = blankLine;
                    this.entries[2]  = PMIDlet.textResource.entries[24];
                    this.entries[3]  = PMIDlet.textResource.entries[25];
                    this.entries[4]  = PMIDlet.textResource.entries[26];
                    this.entries[5]  = PMIDlet.textResource.entries[27];
                    this.entries[6]  = blankLine;
                    this.entries[7]  = PMIDlet.textResource.entries[30];
                    this.entries[8]  = PMIDlet.textResource.entries[31];
                    this.entries[9]  = PMIDlet.textResource.entries[32];
                    this.entries[10] = PMIDlet.textResource.entries[33];
                    this.entries[11] = PMIDlet.textResource.entries[24];
                    this.entries[12] = PMIDlet.textResource.entries[34];
                    this.entries[13] = blankLine;
                    this.entries[14] = PMIDlet.textResource.entries[35];
                    this.entries[15] = blankLine;
                    this.entries[16] = PMIDlet.textResource.entries[71];
                    this.entries[17] = PMIDlet.textResource.entries[72];
                    this.state = 5;
                    this.scrollY = 53;
                    this.midlet.mainCanvas.timer.maxDelay = 100;
                    this.midlet.soundPlayer.playTrack((byte)0);
                }
                break;

                case 7: {
                    SignCanvas.postSigns = true;
                    SignCanvas.loadImage((byte)2);
                    state = 6;
                    // Reloads the scores from record 3, one 3-byte name from record 4 + i for each
                    // score, and turns each score into five digits for paint.
                    int len = PMIDlet.scores.length;
                    PMIDlet.scores = RecordStoreHelper.loadInts(3, len);
                    for (int i = 0; i < len; i++) {
                        PMIDlet.scoreNames[i] =
                                RecordStoreHelper.loadBytes(4 + i, 3);
                        slots[i] =
                                SignCanvas.toDigits(PMIDlet.scores[i], 5);
                    }
                }
                break;

                case 8:
                    SignCanvas.loadImage((byte)2);
                    state = 17;
                    // Opens logo page 17 on URL page 0 with left label 15.
                    PMIDlet.pageIndex = 0;
                    menuMode = 15;
                    break;

                case 9:
                    SignCanvas.loadImage((byte)2);
                    state = 11;
                    break;
            }
        } else {
            switch (state) {
                case 3:
                case 11:
                    selectNext();
                    break;

                case 14:
                    SignCanvas.clearSigns(null);
                    // Starts the game at the chosen stage with the game frame delay. state is set
                    // to 2 first, so the menu is shown when control comes back here.
                    midlet.mainCanvas.timer.maxDelay = GameTimer.frameDelay;
                    state = 2;
                    GameController.level = slotIndex;
                    midlet.gameScreen.startGame();
                    midlet.mainCanvas.screenMode = 1;
                    break;

                case 17:
                case 18:
                    selectNext();
                    break;

            }
        }
    }


    /**
     * Clears the 240x320 screen to black, sets the draw color to white and draws the page for the
     * current state. States 5 and 6 to 16 also update shared values, such as scrollY and
     * SignCanvas.postSigns, while drawing.
     */
    public final void paint(Graphics graphics) {
        byte[] leftLabel = GameController.backLabel;
        byte[] rightLabel = GameController.nextLabel;
        byte[] empty = new byte[0];
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        switch(this.state) {
            case 0:
                this.paintIntro(graphics);
                // Repainting the intro turns the timer on, and leaving state 0 turns it off again.
                this.midlet.mainCanvas.timer.active = true;
                break;
            case 1:
                SignCanvas.drawBackdrop(graphics);
                SignCanvas.drawHint(graphics, false);
                break;
            case 2: {
                SignCanvas.drawBackdrop(graphics);
                byte[] label;
                if (this.selectedIndex == 4) {
                    label = this.getToggleLabel(PMIDlet.settings[0], true);
                } else if (this.selectedIndex == 5) {
                    label = this.getToggleLabel(PMIDlet.settings[1], false);
                } else {
                    label = labels[this.selectedIndex];
                }

                SignCanvas.drawText(graphics, SignCanvas.concat(label, empty, true), 120, 240, (byte)16, SignCanvas.titleFont);
                break;
            }
            case 3:
                SignCanvas.drawBackdrop(graphics);
                // Stores drawMessage's result in SignCanvas.busy, which selectNext and
                // selectPrevious use to decide whether to change page or leave.
                SignCanvas.busy = SignCanvas.drawMessage(graphics, PMIDlet.textResource.getEntry((byte)46), false);
                SignCanvas.drawButtons(graphics, leftLabel, rightLabel);
                break;
            case 4: {
                SignCanvas.drawBackdrop(graphics);
                byte[] order = new byte[]{6, 4, 5};
                SignCanvas.drawOptions(graphics, new byte[][]{PMIDlet.textResource.entries[21], PMIDlet.textResource.entries[20], PMIDlet.textResource.entries[23]}, order, 40, 26);
                SignCanvas.drawButtons(graphics, leftLabel, null);
                break;
            }
            case 5: {
                // scrolling credits
                SignCanvas.drawBackdrop(graphics);
                int lineHeight = 5 + SignCanvas.smallFont.frameHeight;
                for (int line = 0; line < this.entries.length; line++) {
                    if (320 + lineHeight * line - this.scrollY - 53 > 0 && 320 + lineHeight * line - this.scrollY < 267) {
                        SignCanvas.drawText(graphics, this.entries[line], 120, 320 + lineHeight * line - this.scrollY, (byte)17, SignCanvas.smallFont);
                    }
                }

                this.scrollY += 2;
                SignCanvas.drawButtons(graphics, leftLabel, null);
                break;
            }
            case 6:
                SignCanvas.drawBackdrop(graphics);
                // postSigns is set when a page opens, so the header sign is created once and not
                // on every frame.
                if (SignCanvas.postSigns) {
                    SignCanvas.postSigns = false;
                    SignCanvas.clearSigns(null);
                    SignCanvas.createSign(120, -50, 120, 31, -1, PMIDlet.textResource.getEntry((byte)10), 14540253, (byte)16, false);
                }

                SignCanvas.drawTwoColumns(graphics, PMIDlet.scoreNames, this.slots, 70, 120);
                SignCanvas.drawButtons(graphics, leftLabel, null);
                break;
            case 10: {
                SignCanvas.drawBackdrop(graphics);
                if (SignCanvas.postSigns) {
                    SignCanvas.postSigns = false;
                    SignCanvas.clearSigns(null);
                    SignCanvas.createSign(120, -50, 120, 31, -1, PMIDlet.textResource.getEntry((byte)40), 14540253, (byte)16, false);
                }

                // Both marker rows are spacer bytes except the current column. They are drawn only
                // while SignCanvas.blinkOn is set, so the markers blink.
                byte[] above = new byte[]{100, 100, 100};
                byte[] below = new byte[]{100, 100, 100};
                below[this.column] = lessThanGlyph[0];
                above[this.column] = equalsGlyph[0];
                SignCanvas.drawText(graphics, this.code, 120, 160, (byte)17, SignCanvas.smallFont);
                if (SignCanvas.blinkOn) {
                    SignCanvas.drawText(graphics, above, 120, 150, (byte)18, SignCanvas.smallFont);
                    SignCanvas.drawText(graphics, below, 120, 170, (byte)16, SignCanvas.smallFont);
                }

                SignCanvas.drawButtons(graphics, PMIDlet.textResource.getEntry((byte)59), null);
                break;
            }
            case 11:
                SignCanvas.drawBackdrop(graphics);
                SignCanvas.drawText(graphics, PMIDlet.textResource.entries[13], 120, 160, (byte)17, SignCanvas.smallFont);
                SignCanvas.drawButtons(graphics, PMIDlet.textResource.entries[15], PMIDlet.textResource.entries[14]);
                break;
            case 12:
                SignCanvas.drawBackdrop(graphics);
                SignCanvas.drawMessage(graphics, PMIDlet.textResource.getEntry((byte)68), true);
                SignCanvas.drawButtons(graphics, null, PMIDlet.textResource.getEntry((byte)17));
                break;
            case 14:
                SignCanvas.drawBackdrop(graphics);
                if (SignCanvas.postSigns) {
                    SignCanvas.postSigns = false;
                    SignCanvas.clearSigns(null);
                    SignCanvas.createSign(120, -50, 120, 31, -1, PMIDlet.textResource.getEntry((byte)43), 14540253, (byte)16, false);
                }

                // Shows text entry 78, a spacer and slotIndex + 1 as one digit, so stage 0 shows
                // "1".
                SignCanvas.drawText(graphics, SignCanvas.concat(SignCanvas.concat(PMIDlet.textResource.entries[78], new byte[]{100}, false), SignCanvas.toDigits(this.slotIndex + 1, 1), true), 120, 213,
                        (byte)17, SignCanvas.smallFont);
                SignCanvas.drawButtons(graphics, leftLabel, rightLabel);
                break;
            case 16:
                SignCanvas.drawBackdrop(graphics);
                if (SignCanvas.postSigns) {
                    SignCanvas.postSigns = false;
                    SignCanvas.clearSigns(null);
                    SignCanvas.createSign(120, -50, 120, 31, -1, PMIDlet.textResource.getEntry((byte)52), 14540253, (byte)16, false);
                }

                // Levels 0..3 map to text entries 53..56.
                SignCanvas.drawText(graphics, SignCanvas.concat(PMIDlet.textResource.entries[53 + this.level], empty, true), 120, 213, (byte)17, SignCanvas.smallFont);
                SignCanvas.drawButtons(graphics, leftLabel, rightLabel);
                break;
            case 17:
            case 18:
            case 19: {
                SignCanvas.drawBackdrop(graphics);
                if (!"4".equals("0")) {
                    // Blacks out a band from y 26 as tall as the logo, centers the logo in that
                    // band and starts the paged text 26 pixels below it.
                    graphics.setColor(0);
                    graphics.fillRect(0, 26, 240, logo.getHeight());
                }

                if (logo != null) {
                    graphics.drawImage(logo, 120, 26 + (logo.getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
                }

                int textY = 52 + logo.getHeight();
                SignCanvas.drawPagedText(graphics, PMIDlet.textResource.getEntry((byte)66), 120, textY, 200, 214, 10, (byte)17, SignCanvas.smallFont, false);
                SignCanvas.drawButtons(graphics, PMIDlet.textResource.getEntry(menuMode), PMIDlet.textResource.getEntry((byte)14));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws backdrop 0 for the intro, then loads image 1 so the title screen that follows draws
     * backdrop 1.
     */
    private final void paintIntro(Graphics graphics) {
        SignCanvas.loadImage((byte)0);
        SignCanvas.drawBackdrop(graphics);
        SignCanvas.loadImage((byte)1);
    }
}
