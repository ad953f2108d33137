package fido;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas draws the menu and game screens and the bitmap text, plus up to five floating signs,
 * on a fixed 240x320 layout. It also turns key presses into numeric keypad codes, combining them
 * into diagonals during gameplay.
 */
public class SignCanvas extends Canvas {

    /** Animation parameters */
    private static int wobble = 0;
    private static int wobbleStep = 1;
    /* Toggled on every paint so that menus and hints can blink */
    public static boolean blinkToggle = true;
    public static boolean blinkOn = true;
    public static boolean blinkPhase = true;
    // When true, the bold-tag glyphs (42 and 43) wobble sideways in drawText
    public static boolean animate = true;

    /* Status control */
    private final byte layerCount = 4;
    private int[] layerX = new int[layerCount];
    private int[] layerY = new int[layerCount];
    private int[] layerZ = new int[layerCount];
    public GameTimer timer;
    public byte screenMode;
    private PMIDlet dad;
    public static boolean busy = false;
    private static boolean hasHint = false;   // Adds key hints to soft button labels
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Computed once, when the canvas is built, from the static screen size. Changing screenWidth
     * or screenHeight later does not move the 240x320 layout.
     */
    public int offsetX = (screenWidth - 240) >> 1;
    public int offsetY = (screenHeight - 320) >> 1;
    public boolean hasOffset = (this.offsetX != 0) || (this.offsetY != 0);
    public static boolean hasPointer = false;
    public static boolean postSigns = false;
    public static int pageIndex = 0;

    /** Sign status */
    private static boolean drawSignsEnabled = true;
    private static boolean[] signUsed = new boolean[5];
    private static int[] signX = new int[5];
    private static int[] signY = new int[5];
    private static int[] signAge = new int[5];
    private static int[] signTargetX = new int[5];
    private static int[] signTargetY = new int[5];
    private static int[] signLife = new int[5];
    private static byte[] signAnchor = new byte[5];
    private static byte[][] signText = new byte[5][];
    private static int[] signColor = new int[5];
    private static boolean[] signHasFrame = new boolean[5];

    /** Image resources */
    private static final String[] imageNames = {"ps", "ss", "ss2"};
    private static byte currentImageId = -1;
    private static Image backgroundImage = null;

    /** Glyph width tables for the bitmap fonts. */
    private static final byte[] widthsA = {7,5,7,7,7,7,7,7,7,7,7,7,7,7,6,6,7,7,5,7,7,7,8,7,7,7,7,7,7,6,7,7,8,7,7,7,7,6,5,7,7,7,8,8,4,4,4,7,9,5,6,6,6,6,4,9,8,7,6,2,8,8};
    private static final byte[] widthsB = {6,5,6,6,6,6,6,6,6,6,6,6,6,6,5,5,6,6,5,6,6,6,7,6,6,6,6,6,6,5,6,6,7,6,6,6,6,5,5,6,6,6,8,8,4,4,4,7,7,5,6,6,5,5,4,9,7,7,6,1,8,8};
    private static final byte[] widthsC = {11,6,9,10,12,9,11,10,11,11,13,11,10,12,9,9,11,12,6,7,12,10,16,13,13,11,13,12,9,12,12,13,18,12,12,11,13,10,8,13,12,13,13,13,6,11};
    private static final byte[] widthsD = {11,6,8,9,10,8,9,9,10,10,11,10,9,10,9,8,9,11,5,7,10,9,14,12,12,10,12,11,9,11,10,12,16,11,11,10,12,9,7,11,10,12,11,11,5,11};
    private static final byte[] widthsE = {36, 17, 32, 27, 34, 27, 31, 28, 31, 31};
    private static final byte[] widthsF = {25, 12, 22, 19, 25, 19, 22, 20, 22, 22};
    private static final byte[] widthsG = {18, 9, 15, 15, 19, 14, 17, 16, 17, 17};
    private static final byte[] fontWidthsA = widthsA;
    public static final SpriteSheet smallFont = new SpriteSheet("a", 0, 5, 7, 8, fontWidthsA, null, false, null);
    private static final byte[] fontWidthsB = widthsC;
    public static final SpriteSheet titleFont = new SpriteSheet("ag", 0, 5, 14, 16, fontWidthsB, null, false, null);
    private static final byte[] fontWidthsC = widthsE;
    public static final SpriteSheet bodyFont = new SpriteSheet("n", 0, 5, 0, 44, fontWidthsC, null, false, null);

// Touch controls
    private static boolean leftTapActive = false;
    private static int[] leftTapRect = new int[]{0, 0, 0, 0};
    private static boolean rightTapActive = false;
    private static int[] rightTapRect = new int[]{0, 0, 0, 0};
    private static boolean hintVisible = false;

// ----------------------------------------------------------------
    /**
     * Create a new game canvas
     */
    public SignCanvas(PMIDlet dad) {
        setFullScreenMode(true);
        this.dad = dad;
        if (hasPointerEvents()) {
            hasPointer = true;
        }
        screenMode = 0;   // Intro menus
        timer = new GameTimer(this, 100);
        // Clear signs
        for (int i = 0; i < 5; i++) {
            SignCanvas.signUsed[i] = false;
        } // end for
    }

// ----------------------------------------------------------------
    /**
     * Load or change the background image for the scenario.
     */
    public static final void loadImage(byte id) {
        // An id of -1 drops the reference so the image memory can be reclaimed.
        if (id == -1) { // Release image to free memory
            try {
                backgroundImage = null;
            } catch (Exception e) {
                System.out.println(e);
            }
            currentImageId = id;
        } else {     // Loads a new image in the place of the previous one
            // The same id is not loaded twice. Valid ids are 0 to 2, indexing imageNames. Any
            // other value throws ArrayIndexOutOfBoundsException, which is not caught here.
            if (id != currentImageId) {
                try {
                    backgroundImage = Image.createImage("/fido/png/" + imageNames[id] + ".png");
                    currentImageId = id;
                } catch (IOException err) {
                    GameController.errorMessage = "" + err;
                    backgroundImage = null;
                    // The id is recorded even when loading fails, so a later call with the same id
                    // does not retry the load.
                    currentImageId = id;
                    System.out.println(err);
                }
            }
        }
    }

// ----------------------------------------------------------------
    /**
     * Draw the background image for the scenario.
     */
    public static final void drawBackdrop(Graphics g) {
        try {
            // Clear the background to black
            g.setColor(0x0);
            g.fillRect(0, 0, 240, 320);
            // Draw any background elements
            if (backgroundImage != null) {
                // The image is centered in the logical 240x320 area, regardless of the real screen
                // size.
                g.drawImage(backgroundImage, 240 / 2, 320 / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
        } catch (RuntimeException err) {
            GameController.errorMessage = "" + err;
            err.printStackTrace();
        }
    }

// ----------------------------------------------------------------
    /**
     * Touch presses are ignored; taps are handled when the pointer is released.
     */
    protected final void pointerPressed(int x, int y) {
    } // end pointerPressed

// ----------------------------------------------------------------
    /**
     * Handles a tap when the pointer is released.
     */
    protected final void pointerReleased(int x, int y) {
        if (hasPointer) {
            handleTap(x, y);
        }
    }

    /**
     * Finds the touched position and calls the handler for the key
     * equivalent to the touched button.
     */
    private final void handleTap(int x, int y) {
        if (hasPointer) {
            // Comparisons are strict, so a tap exactly on a rectangle edge misses.
            if (rightTapActive && (x > rightTapRect[0]) && (x < rightTapRect[2])) {
                // Check for right soft
                if ((y > rightTapRect[1]) && (y < rightTapRect[3])) {
                    keyPressed(-7);
                } // endif-rightTapActive
            } // endif RS
            if (leftTapActive && (x > leftTapRect[0]) && (x < leftTapRect[2])) {
                // Check for left soft
                if ((y > leftTapRect[1]) && (y < leftTapRect[3])) {
                    keyPressed(-6);
                } // endif-leftTapActive
            } // endif LS
            // If hint screen is showing, then any gesture passes to
            // the central action key.
            if (!rightTapActive && !leftTapActive && ((dad.menuScreen != null && dad.menuScreen.state == 0) || hintVisible)) {
                keyPressed(KEY_NUM5);
            }
        }
    }

// ----------------------------------------------------------------
    /**
     * Paints the canvas.
     */
    protected final void paint(Graphics g) {
        int gap = 30;
        g.setColor(0x0);
        // Before the translation, the clip is wider than the screen by gap, so the clear can also
        // cover the margins.
        g.setClip(0, 0, screenWidth + gap, screenHeight + gap);
        // Clear the margins only during gameplay, except in states 5, 6 and 10
        if ((dad.gameScreen == null || GameController.state != 5) && dad.gameScreen != null
                && GameController.state != 6 && GameController.state != 10) {
            g.fillRect(0, 0, screenWidth + gap, screenHeight + gap);
        }
        if (hasOffset) {
            // Centers the fixed 240x320 layout. The clip below is set in the translated
            // coordinates.
            g.translate(offsetX, offsetY);
        }
        g.setClip(0, 0, 240, 320);
        // Tap areas and the hint flag are reset on every frame. drawButtons and drawHint set them
        // again during this paint, so taps only match what was drawn last.
        hintVisible = false;
        leftTapActive = false;
        rightTapActive = false;
        // blinkToggle flips on every paint and blinkOn on every second paint. blinkPhase flips
        // only when both are true, which is every fourth paint.
        blinkToggle = !blinkToggle;
        if (blinkToggle) {
            blinkOn = !blinkOn;
        }  // So it blinks ON/OFF on every second display cycle
        if (blinkOn && blinkToggle) {
            blinkPhase = !blinkPhase;
        }

// Handle screen activities
        switch (screenMode) {
            case 0: // Intro menues
                try {
                    g.fillRect(0, 0, screenWidth + gap, screenHeight + gap);
                    dad.menuScreen.paint(g);
                } catch (RuntimeException err) {
                    err.printStackTrace();
                }
                break;
            case 1:  // Game play
                try {
                    dad.gameScreen.paint(g);
                } catch (RuntimeException err) {
                    err.printStackTrace();
                }
                break;
        } // end switch of screens

        if (drawSignsEnabled) {
            try {
                drawSigns(g);
            } catch (RuntimeException err) {
                err.printStackTrace();
            }
        } // drawSigns
        if ("S60".equals("s40")) {
            System.gc();
        }
        if (hasOffset) {
            g.translate(-offsetX, -offsetY);
        }
    }// end paint

// ----------------------------------------------------------------
    /**
     * Routes key presses to the active screen. During gameplay the key is
     * mapped to a numeric keypad code and combined into diagonals first.
     */
    protected final void keyPressed(int key) {
        int reKey;
        switch (screenMode) {
            case 0: // Intro menues
                dad.menuScreen.handleKey(key);
                break;
            case 1:  // Game play
                // Exceptions raised while handling a gameplay key are discarded, so one bad key
                // cannot stop input.
                try {
                    reKey = mapKey(key);
                    reKey = remapKey(reKey);
                    dad.gameScreen.handleKey(reKey);
                } catch (RuntimeException err) {
                }
                break;
        } // end switch of screens mode
    }// end keyPressed

    /**
     * Combines the newly pressed direction with the one GameTimer.heldKey reports as held, giving
     * a keypad diagonal. For example, LEFT (4) held plus UP (2) pressed gives 1, and DOWN (8) held
     * plus RIGHT (6) pressed gives 9. Whenever a key is substituted, timer.combined is set so that
     * resolveRelease can undo the diagonal later.
     */
    private final int remapKey(int key) {
        int btnStatus = GameTimer.heldKey;
        int newKey = key;
        // While the center key is held, any new key is turned into the center key, and no diagonal
        // is formed.
        if (btnStatus == KEY_NUM5) {
            key = KEY_NUM5;
            newKey = key;
        } // Center key held, it stays the center key
        else if (btnStatus == 0) { // The button was not pressed, do nothing
        } else {
            switch (key) {
                case KEY_NUM2: // The new key is UP
                    if (btnStatus == KEY_NUM4) {
                        newKey = KEY_NUM1;
                    } // UP+LEFT
                    else if (btnStatus == KEY_NUM6) {
                        newKey = KEY_NUM3;
                    } // UP+RIGHT
                    break;
                case KEY_NUM8: // The new key is DOWN
                    if (btnStatus == KEY_NUM4) {
                        newKey = KEY_NUM7;
                    } // DOWN+LEFT
                    else if (btnStatus == KEY_NUM6) {
                        newKey = KEY_NUM9;
                    } // DOWN+RIGHT
                    break;
                case KEY_NUM4: // The new key is LEFT
                    if (btnStatus == KEY_NUM2) {
                        newKey = KEY_NUM1;
                    } // UP+LEFT
                    else if (btnStatus == KEY_NUM8) {
                        newKey = KEY_NUM7;
                    } // DOWN+LEFT
                    break;
                case KEY_NUM6: // The new key is RIGHT
                    if (btnStatus == KEY_NUM2) {
                        newKey = KEY_NUM3;
                    } // UP+RIGHT
                    else if (btnStatus == KEY_NUM8) {
                        newKey = KEY_NUM9;
                    } // DOWN+RIGHT
                    break;
                // The combined flag is cleared before the releases. resolveRelease then returns 0
                // for each of them, so the center key stops every direction and none is resent.
                case KEY_NUM5: // Center key releases all directions
                    timer.combined = false;
                    keyReleased(KEY_NUM1);
                    keyReleased(KEY_NUM2);
                    keyReleased(KEY_NUM3);
                    keyReleased(KEY_NUM4);
                    keyReleased(KEY_NUM6);
                    keyReleased(KEY_NUM7);
                    keyReleased(KEY_NUM8);
                    keyReleased(KEY_NUM9);
                    break;
                default: // Any other key releases the held one
                    if (btnStatus != KEY_NUM5) {
                        keyReleased(btnStatus);
                    }
                    break;
            } // end switch
        } // something was pressed and now are successive pressing
        // Only a diagonal substitution reaches this point with a changed key. In the center-key
        // branch, key and newKey are both set to 5.
        if (newKey != key) {
            timer.combined = true;
        }
        return newKey;
    } // end remapKey

// ----------------------------------------------------------------
    /**
     * Translates the soft keys and key 8 into numeric keypad codes; any other
     * key is translated into its game action.
     */
    public final int toGameAction(int keyCode) {
        // While paused, raw codes 6 and 7 map like the soft keys. Right maps to 6 and left to 4.
        if (PMIDlet.paused) { // Compatiblity
            if (keyCode == 6) {
                keyCode = -6;
            } else if (keyCode == 7) {
                keyCode = -7;
            }
        } // end handling of paused cases
        switch (keyCode) {
            case -7: // Right soft key
                return KEY_NUM6;
            case -6: // Left soft key
                return KEY_NUM4;
            case 8:
                return KEY_NUM5;
            default:
                return getGameAction(keyCode);
        } // end switch
    } // end  toGameAction

// ----------------------------------------------------------------
    /**
     * Method called on releasing a keyboard button. During gameplay the
     * released key ends the actor's action, and a key that was combined into
     * a diagonal is sent again on its own.
     */
    protected final void keyReleased(int key) {
        int reKey;
        switch (screenMode) {
            case 0:
                break;
            case 1:
                reKey = mapKey(key);
                // resolveRelease has to run before applyActorAction. That way the diagonal ends
                // first and the surviving direction is then started on its own through handleKey.
                int subKey = resolveRelease(reKey); // Releases stored subtitution
                dad.gameScreen.applyActorAction(reKey);  // Ends actor direction/action
                if (subKey != 0) {
                    dad.gameScreen.handleKey(subKey);
                } // It released and finished with a substituted key
                break;
        } // end switch screen
    } // end keyReleased

    /**
     * Maps game actions to numeric keypad codes. Soft keys (and keys 6/7
     * when paused) are left as soft key codes.
     */
    private int mapKey(int key) {
        // While paused, raw codes 6 and 7 are treated as the left and right soft keys.
        if (PMIDlet.paused) { // Compatiblity
            if (key == 6) {
                key = -6;
            } else if (key == 7) {
                key = -7;
            }
        } // end handling of paused cases
        // Soft keys keep their negative codes. Keys without one of the five matched game actions
        // keep their own code.
        if (key != -6 && key != -7) {  // When soft keys are used, do nothing
            switch (toGameAction(key)) {
                case RIGHT:
                    key = KEY_NUM6;
                    break;
                case DOWN:
                    key = KEY_NUM8;
                    break;
                case LEFT:
                    key = KEY_NUM4;
                    break;
                case UP:
                    key = KEY_NUM2;
                    break;
                case FIRE:
                    key = KEY_NUM5;
                    break;
            } // end gameaction-specific switch
        } // end not soft keys mode
        return key;
    }

    /**
     * When one direction of a diagonal is released, returns the direction
     * that is still held, or 0 if there is none.
     */
    private final int resolveRelease(int key) {
        // Undoes a diagonal when one of its two directions is released. For example, with 1
        // (UP+LEFT) held, releasing UP returns 4, so LEFT carries on. The combined flag is cleared
        // even when nothing matches, so a second release never resends a direction.
        int reKey = 0;
        if (timer.combined) {
            timer.combined = false;
            int btnStatus = GameTimer.heldKey;
            switch (key) {
                case KEY_NUM2: // UP released
                    if (btnStatus == KEY_NUM1) {
                        reKey = KEY_NUM4;
                    } // LEFT
                    else if (btnStatus == KEY_NUM3) {
                        reKey = KEY_NUM6;
                    } // RIGHT
                    break;
                case KEY_NUM4: // LEFT released
                    if (btnStatus == KEY_NUM1) {
                        reKey = KEY_NUM2;
                    } // UP
                    else if (btnStatus == KEY_NUM7) {
                        reKey = KEY_NUM8;
                    } // DOWN
                    break;
                case KEY_NUM6: // RIGHT released
                    if (btnStatus == KEY_NUM3) {
                        reKey = KEY_NUM2;
                    } // UP
                    else if (btnStatus == KEY_NUM9) {
                        reKey = KEY_NUM8;
                    } // DOWN
                    break;
                case KEY_NUM8: // DOWN released
                    if (btnStatus == KEY_NUM7) {
                        reKey = KEY_NUM4;
                    } // LEFT
                    else if (btnStatus == KEY_NUM9) {
                        reKey = KEY_NUM6;
                    } // RIGHT
                    break;
            } // end switch
        } // something was pressed and now are successive pressing
        return reKey;
    }

// ----------------------------------------------------------------
    /**
     * Sends a key straight to the game screen while in game state 6.
     */
    public final void sendKey(int key) {
        // The key is forwarded only during gameplay while GameController.state is 6. Otherwise it
        // is ignored.
        if (screenMode == 1) {
            if (GameController.state == 6) {
                dad.gameScreen.handleActorKey(key);
            }
        }
    }  // end sendKey

// ----------------------------------------------------------------
    /**
     * Converts a number into glyph indices, left-padded with zeros to at
     * least "digits" digits. Negative numbers get glyph 51 as sign.
     */
    public static final byte[] toDigits(int numb, int digits) {
        // For example, toDigits(-7, 3) gives {51, 0, 0, 7}. At most nine padding zeros are
        // available. A width beyond the number's length plus nine makes getChars throw
        // StringIndexOutOfBoundsException.
        int currentDigit = 0;
        int skip = 0;
        byte len = 0;
        byte[] newLabel;
        if (numb < 0) {
            numb = -numb;
            skip = 1;
            len = 1;
        }
        String iS = String.valueOf(numb);
        digits = Math.max(iS.length(), digits);
        char[] workDigits = new char[digits];
        newLabel = new byte[len + digits];
        iS = "000000000" + iS;
        iS.getChars(iS.length() - digits, iS.length(), workDigits, 0);
        if (skip == 1) {
            newLabel[0] = 51;
        }
        // Digits follow the sign, if any
        for (int i = 0; i < digits; i++) {
            currentDigit = Character.digit(workDigits[i], 10);
            newLabel[len + i] = (byte) currentDigit;
        }

        return newLabel;
    }

// ----------------------------------------------------------------
    /**
     * Returns the width in pixels of a glyph string drawn with the given
     * font. Glyph 100 counts as a 4 pixel space.
     */
    public static final int measureText(byte[] message, SpriteSheet font) {
        // For example, two glyphs of width 7 with a space between them measure 7 + 4 + 7 = 18.
        // Every glyph other than 100 must index the font's width table.
        int length = message.length;
        int xPos = 0;
        try {
            for (int i = 0; i < length; i++) {
                if (message[i] != 100) {
                    xPos += font.widths[message[i]];
                } else {
                    xPos += 4;
                }
            }
        } catch (RuntimeException err) {
            xPos += 4;
        }
        return xPos;
    }

// ----------------------------------------------------------------
    /**
     * Draws a string of glyph indices with a bitmap font at the given
     * coordinate. The high nibble of the anchor selects the horizontal
     * alignment, the low nibble is passed to the font.
     */
    public static final void drawText(Graphics g, byte[] message,
            int x, int y, byte anchor, SpriteSheet font) {
        // The wobble swings between -2 and 2. It flips direction once its magnitude exceeds 1. It
        // advances once per drawText call on toggled frames, so its speed depends on how many
        // strings are drawn per frame.
        if (animate && blinkToggle) {
            if (Math.abs(wobble) > 1) {
                wobbleStep = -wobbleStep;
            }
            wobble += wobbleStep;
        }
        int length = message.length;
        int xPos = 0;
        int displacement = 0;
        int extraPixels = 0;
        int messageWidth = measureText(message, font);
        // The anchor byte packs two fields. For example, 18 (0x12) gives centered text with spec
        // 2, 34 gives right aligned with spec 2, and 32 gives right aligned with spec 0.
        byte align = (byte) ((anchor >> 4) & 0x0F);
        byte fontSpecs = (byte) (anchor & 0x0f);
        switch (align) {
            case 1: // Centered
                // A 50 pixel message drawn at x starts at x - 25.
                xPos = -(messageWidth >> 1);
                break;
            case 2: // Right aligned
                xPos = -messageWidth;
                break;
        } // end horizontal align cases
        for (int i = 0; i < length; i++) {
            byte glyph = 0x0;
            try {
                glyph = message[i];
            } catch (RuntimeException err) {
                err.printStackTrace();
            }
            if (glyph != 100) { // It's a valid character so add its width
                displacement = 0;
                if (glyph == 45) {
                    displacement = 3;
                }  // Glyph 45 is drawn 3 pixels lower
                extraPixels = 0;
                // Glyphs 42 and 43 move in opposite directions, so the bold tags spread apart and
                // close together in turn.
                if (animate && (glyph == 42 || glyph == 43)) {
                    if (glyph == 43) {
                        extraPixels = -wobble;
                    } else {
                        extraPixels = wobble;
                    }
                }
                // Draw from the SpriteSheet at the correct location + displacement
                font.draw(g, glyph, x + xPos + extraPixels, y + displacement, 0, fontSpecs);
                xPos += font.widths[glyph];
            } else {
                xPos += 4;  // Space width
            }
        } // end for
    }

// ----------------------------------------------------------------
    /**
     * Draws one page of word-wrapped text and, if requested, a page counter.
     * Returns true when the current page is the last one.
     */
    public static final boolean drawPagedText(Graphics g, byte[] message, int x, int y, int tw, int th, int lineGap, byte mode, SpriteSheet font, boolean pager) {
        // The column count is only an estimate at 6 pixels per glyph, so a width of 200 allows 33
        // glyphs per line.
        int fontWidth = 6;  // Approximate glyph width
        int interval = lineGap + font.frameHeight;
        int lines = th / interval;
        int columns = tw / fontWidth;
        boolean last = false;
        // This fallback glyph string is shown if splitting the text fails.
        byte[][] text = new byte[][]{{14, 27, 27, 24, 27}};
        try {
            text = splitLines(message, columns);
        } catch (RuntimeException err) {
            err.printStackTrace();
        }

        for (int i = 0; i < lines; i++) {
            // Page p shows lines p*lines through p*lines + lines - 1.
            if (pageIndex * lines + i < text.length) {
                byte[] line = text[i + (pageIndex * lines)];
                try {
                    drawText(g, line, x, y + interval * i, mode, font);
                } catch (RuntimeException err) {
                }
            } else {
                last = true;
            }
        }

        if (pager) {
            int page = pageIndex + 1;  // From index to real page number
            byte[] separator = new byte[]{':'};
            byte[] sPages = toDigits(page, 1);
            // The page total is rounded up. For example, 25 lines at 11 per page gives 2 + 1 = 3.
            // th must cover at least one line interval, or this division by lines throws.
            byte[] sTotalPages = toDigits((text.length / lines) +
                    (text.length % lines != 0 ? 1 : 0), 1);
            sPages = concat(sPages, separator, false);
            sPages = concat(sPages, sTotalPages, false);
            drawText(g, sPages, 240 / 2, 310, (byte) 18, smallFont);
        } // end pager

        // The text counts as finished once the current page reaches its final line.
        if ((pageIndex + 1) * lines >= text.length) {
            last = true;
        } // The current arrived to the end of the remaining lines
        // Return flag for informing text is done
        return last;
    }

// ----------------------------------------------------------------
    /**
     * Regular-size body text.
     */
    public static final boolean drawMessage(Graphics g, byte[] message,
            boolean pager) {
        return SignCanvas.drawPagedText(g, message, 120, 53,
                200, 214, 10, (byte) 17, smallFont, pager);
    }

// ----------------------------------------------------------------
    /**
     * Draws a list of option titles with their numeric values right-aligned.
     */
    public static final void drawOptions(Graphics g, byte[][] titles, byte[] values, int x, int y) {
        SpriteSheet font = smallFont;
        int size = titles.length;
        int separation = (320 - (y + font.frameHeight + 20)) / size;
        if (titles != null) {
            drawList(g, titles, x, y, (byte) 0);
        }
        if (values != null) {
            for (int i = 0; i < size; i++) {
                // Values are drawn right aligned (anchor 32) at the mirrored x, in rows matching
                // drawList's spacing.
                drawText(g, toDigits(values[i], 1), 240 - x, y + separation * i, (byte) 32, font);
            }
        }
    }

    /**
     * Draw any 2 columns table.
     */
    public static final void drawTwoColumns(Graphics g, byte[][] leftColumn,
            byte[][] rightColumn, int x, int y) {
        if (leftColumn != null) {
            drawList(g, leftColumn, x, y, (byte) 0);
        }
        if (rightColumn != null) {
            drawList(g, rightColumn, 240 - x, y, (byte) 32);
        }
    }

    /**
     * Draw any vertical chain of strings; the selected entry blinks.
     */
    public static final void drawList(Graphics g, byte[][] strings, int x, int y, byte mode) {
        SpriteSheet font = smallFont;
        int size = strings.length;
        // Entries are spread evenly over the space between y and 20 pixels above the bottom. For
        // example, y = 60 with frameHeight 8 and 4 entries gives (320 - 88) / 4 = 58. The list
        // must not be empty.
        int separation = (320 - (y + font.frameHeight + 20)) / size;
        for (int i = 0; i < size; i++) {
            // The selected entry is skipped on toggled frames, so it blinks.
            if (GameController.selectedIndex != i || !SignCanvas.blinkToggle) {
                drawText(g, strings[i], x, y + separation * i, mode, font);
            }
        }
    }

// ----------------------------------------------------------------
    /**
     * Draw left and right buttons texts.
     */
    public static final void drawButtons(Graphics g, byte[] leftButton, byte[] rightButton) {
        byte[] leftEx, rightEx;
        leftEx = new byte[]{55, 100};
        rightEx = new byte[]{100, 56};
        byte[] emblem;
        SpriteSheet font = smallFont;
        int delta = 3;
        int rightPos = 0;
        if (leftButton != null) { // Left
            emblem = leftButton;
            if (hasHint) {
                emblem = concat(leftEx, emblem, false);
            }
            if (hasPointer) {
                leftTapActive = true;
                // The tap rectangle pads the label by delta on each side. It spans x from 4 to 4 +
                // width + 6, and y from 310 - frameHeight - 3 to 313.
                leftTapRect[0] = 4;
                leftTapRect[1] = 310 - font.frameHeight - delta;
                leftTapRect[2] = leftTapRect[0] +
                        measureText(emblem, font) + delta * 2;
                leftTapRect[3] = leftTapRect[1] + font.frameHeight + delta * 2;
            }
            drawText(g, emblem, 7, 310, (byte) 2, font);
        }
        if (rightButton != null) { // Right
            emblem = rightButton;
            if (hasHint) {
                emblem = concat(emblem, rightEx, false);
            }
            if (hasPointer) {
                rightTapActive = true;
                rightPos = measureText(emblem, font);
                // Mirror of the left rectangle. Its right edge ends at 240 - 7 + delta = 236.
                rightTapRect[0] = 240 - 7 - rightPos - delta;
                rightTapRect[1] = 310 - font.frameHeight - delta;
                rightTapRect[2] = rightTapRect[0] +
                        rightPos + delta * 2;
                rightTapRect[3] = rightTapRect[1] + font.frameHeight + delta * 2;
            }
            drawText(g, emblem, 240 - 7, 310, (byte) 34, font);
        }
    }

// ----------------------------------------------------------------
    /**
     * Draw what back/select buttons should be pressed.
     */
    public static final void drawHint(Graphics g, boolean atTitle) {
        byte[] message = PMIDlet.textResource.getEntry((byte) 36);
        SpriteSheet font = smallFont;
        if (blinkOn) {
            drawText(g, message, 240 / 2, 320 - 107, (byte) 18, font);
            if (hasHint) {
                message = PMIDlet.textResource.getEntry((byte) 57);
                drawText(g, message, 240 / 2, 320 - 53, (byte) 18, font);
            } // It has the extended help text
        } // Blinking toggle
        // This flag makes any tap outside the soft buttons act as the center key.
        hintVisible = true;
    } // end drawHint

    /**
     * Splits a text into lines of at most "len" glyphs, breaking at line
     * feeds (glyph 109) or at spaces (glyph 100).
     */
    private static final byte[][] splitLines(byte[] para, int len) {
        // Breaks the text into lines of at most len glyphs. A line feed inside the window wins.
        // Otherwise the line ends at the last space. If there is no space, the line is cut hard
        // after len glyphs. Each line keeps its break glyph, because the end index is word + 1.
        // len must be positive. An empty text yields a single empty line.
        byte[][] lines;
        byte LF = 109;
        int length = para.length;
        int wrapLines = 5;
        // Each pass of the loop stores one line end. This size allows one entry per len glyphs
        // plus some slack.
        int[] lineEnds = new int[wrapLines + ((length / len)) + len];
        int lastProcessed = 0;
        int lastNewLine = 0;
        int word = lastNewLine + len;

        while (lastNewLine < length) {
            // Clamped to length - 1 so the backwards line-feed search stays inside the array.
            int lastFeed = word < length ? word : length - 1;

            // Locate the last line feed
            while (para[lastFeed] != LF && lastFeed > lastNewLine) {
                lastFeed--;
            }

            // Locate the last space; a word longer than the line is cut
            while (word < length && para[word] != 100 && word > lastNewLine) {
                word--;
            }
            // No space was found inside the window, so the line is cut to exactly len glyphs.
            if (word == lastNewLine) {
                word = lastNewLine + len - 1;
            }

            if (lastFeed > lastNewLine) {
                word = lastFeed;
            } else if (word > length - 1) {
                word = length - 1;  // The rest fits in one line
            }

            lineEnds[lastProcessed] = word + 1;
            lastProcessed++;
            lastNewLine = word + 1;
            word = lastNewLine + len;
        }

        if (lastProcessed < 1) {
            lastProcessed = 1;
            lineEnds[0] = length;  // Short text fits in a single line
        }
        lines = new byte[lastProcessed][];
        lines[0] = copyRange(para, 0, lineEnds[0]);
        for (int i = 1; i < lastProcessed; i++) {
            lines[i] = copyRange(para, lineEnds[i - 1], lineEnds[i]);
        }
        return lines;
    }

    /**
     * Take a particular range from a byte source.
     */
    public static final byte[] copyRange(byte[] source, int begin, int end) {
        // end is exclusive. end must be at least begin, and both must lie within source.
        byte[] output = new byte[end - begin];
        System.arraycopy(source, begin, output, 0, output.length);
        return output;
    }

    /**
     * Juxtapose byte sources, the result can be wrapped in bold tags.
     */
    public static final byte[] concat(byte[] begin, byte[] end, boolean bold) {
        // With bold set, the result reads 43, 100, joined glyphs, 100, 42. For example,
        // concat({1},{2},true) gives {43,100,1,2,100,42}.
        byte[] bStart = new byte[]{100, 42};
        byte[] bStop = new byte[]{43, 100};
        int m = begin.length;
        int k = end.length;
        byte[] resized = new byte[m + k];
        System.arraycopy(begin, 0,
                resized, 0, m);
        System.arraycopy(end, 0,
                resized, m, k);
// Wraps the joined result in bold tags
        if (bold) {
            resized = concat(bStop, resized, false);
            resized = concat(resized, bStart, false);
        }
        return resized;
    }

// ----------------------------------------------------------------
    /**
     * Retrieves the pointer to the next free sign or -1 if all are busy.
     */
    public static final int createSign(int x, int inY, int targetX, int targetY, int ttl, byte[] message, int color,
            byte anchor, boolean frame) {
        int value = -1;
        try {
            for (int i = 0; i < 5; i++) {
                if (!signUsed[i]) {
                    value = i;
                    // Construct and show the sign's state
                    signUsed[i] = true;
                    // Positions are stored in fixed point, multiplied by 32 (<< 5), so the easing
                    // in drawSigns can move in fractions of a pixel. The target is raised by 10
                    // pixels.
                    signX[i] = x << 5;
                    signY[i] = inY << 5;
                    signTargetX[i] = targetX << 5;
                    signTargetY[i] = (targetY - 10) << 5;
                    signAge[i] = 0;
                    // A ttl of -1 or below keeps the sign until clearSigns is called. drawSigns
                    // only ages signs with life > -1.
                    signLife[i] = ttl;
                    signText[i] = message;
                    // Default sign color
                    if (color == 0xFFFFFFFF) {
                        color = 0xffaa00;
                    }
                    signColor[i] = color;
                    // Setting i to 5 ends the loop, so only the first free slot is taken. The
                    // anchor and frame are written through value for that slot.
                    i = 5;
                    signAnchor[value] = anchor;
                    signHasFrame[value] = frame;
                }
            }
        } catch (RuntimeException err) {
            System.out.println("Excep en creaCartel");
            err.printStackTrace();
        }
        return value;
    }

// ----------------------------------------------------------------
    /**
     * Clears the list of current signs.
     */
    public static final void clearSigns(byte[] index) {
        for (int i = 0; i < 5; i++) {
            if (signUsed[i]) {
// Remove the sign
                signUsed[i] = false;
                signText[i] = null;
            } // end if-signUsed
        } // end for
    }

// ----------------------------------------------------------------
    /**
     * Moves and draws the active signs; expired signs fall off the screen
     * and are removed.
     */
    private static final void drawSigns(Graphics g) {
        g.setClip(0, 0, 240, 320);

        SpriteSheet font = titleFont;
// Handle the signs collection
        boolean flash = false;
        for (int i = 0; i < 5; i++) {
            if (signUsed[i] && !flash) {
// Move the sign - step the animation
                signX[i] += (signTargetX[i] - signX[i]) / 5;
                signY[i] += (signTargetY[i] - signY[i]) / 5;
                int x = signX[i] >> 5;
                int y = signY[i] >> 5;

// Draw the actual text using the chosen font and anchor point
                try {
                    // Framed signs are drawn only on toggled frames, so they blink.
                    if (!signHasFrame[i] || blinkToggle) {
                        drawText(g, signText[i], x + 7, y + (19 - 14),
                                signAnchor[i], font);
                    }
                } catch (NullPointerException err) {
// The sign has been removed
                }

// Handle transient signs
                if (signLife[i] > -1) {
// Count the sign's lifetime, then let it fall off the screen
                    if (signAge[i] < signLife[i]) {
                        signAge[i]++;
                    } else {
                        // Once the sign's life is over, its target drops 800 units (25 pixels)
                        // every frame, so the sign accelerates downwards. The slot is freed only
                        // after the sign passes y = 320.
                        signTargetY[i] += 800;
                        if (y > 320) {
// It's off screen, so it may be completely removed
                            signText[i] = null;
                            signUsed[i] = false;
                        }
                    }
                }
            } // end signUsed
        } // end for
    } // end drawSigns

// ----------------------------------------------------------------
    /**
     * Scales a value by a factor of 1.36.
     */
    public static int scale(int pixels) {
        // For example, 100 becomes 136. Integer division truncates, so 7 becomes 9 (952 / 100).
        return pixels * 136 / 100;
    }
}
