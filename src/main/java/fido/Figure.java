/*
 * Draws an animated figure from several sprite sheets and runs a 30-slot particle pool.
 * placeFigure turns a screen position and animation step into the board's world position and frame
 * in the static boardX, boardY and boardFrame, which paintFigure reads to draw the board behind or
 * in front of the body and legs, so place should run before paint each frame. spawnSpray and
 * spawnParticle claim free slots, updateParticles draws each active slot and advances it unless
 * paused, and paintBubbles draws only bubble particles. Flags in ActorManager and GameController
 * select poses, camera offsets and pausing.
 */
package fido;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Figure {

    public int spawnCount = 0;
    /**
     * Parallel arrays indexed by slot form the pool, and a slot is free when particleActive is
     * false. Positions and speeds are 20.12 fixed point (shift right by 12 for pixels), except
     * that kinds 6 and 8 reuse particleSpeedX as a frame index and kind 3 uses it as a tick
     * counter.
     */
    public int[] particleX = new int[30];
    public int[] particleY = new int[30];
    public int[] particleSpeedX = new int[30];
    public int[] particleSpeedY = new int[30];
    public int[] particleAge = new int[30];
    public int[] particleKind = new int[30];
    public boolean[] particleActive = new boolean[30];
    /**
     * Indexed by spray type 0 to 3: sprayOffsetX and sprayOffsetY are the upper and lower sideways
     * speeds, sprayRangeX and sprayRangeY the upper and lower upward speeds, all in pixels per
     * tick before the shift to 20.12, while sprayCount and sprayCountMax bound how many particles
     * a burst asks for and sprayBaseOffsetX moves the start x.
     */
    private static final int[] sprayOffsetX = {2, -3, 7, 1};
    private static final int[] sprayOffsetY = {-2, -6, 1, 1};
    private static final int[] sprayRangeX = {12, 6, 7, 4};
    private static final int[] sprayRangeY = {6, 4, 6, 4};
    private static final int[] sprayCountMax = {9, 8, 6, 1};
    private static final int[] sprayCount = {5, 4, 3, 1};
    private static final int[] sprayBaseOffsetX = {0, -12, 3, 0};
    /**
     * Live bubble particles (kind 4); a new bubble is only made while this is below 3, and it
     * drops when one sinks past y 345.
     */
    public int bubbleCount = 0;
    private SpriteSheet boardSheet;
    private SpriteSheet bodySheet;
    private SpriteSheet legSheet;
    private SpriteSheet bodyAltSheet;
    private int tileSize;
    private int halfTileSize;
    /**
     * Bob height in 20.12 fixed point; paintFigure shifts it to pixels and adds it to body and
     * legs only while diving.
     */
    public int bobOffset = 0;
    public int animStep = 0;
    /**
     * Added to the pose to form boardFrame while diving.
     */
    public int frameBase = 0;
    private static final byte[] poseTableA = {0x33, 0x2f, 0x25, 0x17, 0x0c, 0x18, 0x26, 0x2f, 0x33, 0x2f, 0x25, 0x17, 0x0c, 0x18, 0x26, 0x2f};
    private static final byte[] poseTableB = {0x0c, 0x18, 0x26, 0x2f, 0x33, 0x2f, 0x25, 0x17, 0x0c, 0x18, 0x26, 0x2f, 0x33, 0x2f, 0x25, 0x17};
    private static final byte[] poseTableC = {0x26, 0x23, 0x1b, 0x11, 0x09, 0x12, 0x1c, 0x23, 0x26, 0x23, 0x1b, 0x11, 0x09, 0x12, 0x1c, 0x23};
    private static final byte[] poseTableD = {0x09, 0x12, 0x1c, 0x23, 0x26, 0x23, 0x1b, 0x11, 0x09, 0x12, 0x1c, 0x23, 0x26, 0x23, 0x1b, 0x11};
    private static final byte[] poseTableE = {0x1d, 0x1a, 0x15, 0x0d, 0x07, 0x0e, 0x16, 0x1b, 0x1d, 0x1a, 0x15, 0x0d, 0x07, 0x0e, 0x16, 0x1b};
    private static final byte[] poseTableF = {0x07, 0x0e, 0x16, 0x1b, 0x1d, 0x1a, 0x15, 0x0d, 0x07, 0x0e, 0x16, 0x1b, 0x1d, 0x1a, 0x15, 0x0d};
    private static final byte[] boardWidths = poseTableA;
    private static final byte[] boardHeights = poseTableB;
    public static byte boardWidth = boardWidths[0];
    private static final byte[] bodyRowA = {0x35, 0x30, 0x27, 0x2e, 0x35, 0x30, 0x27, 0x2e};
    private static final byte[] bodyRowB = {0x27, 0x2e, 0x35, 0x30, 0x27, 0x2e, 0x35, 0x30};
    private static final byte[] bodyRowC = {0x27, 0x23, 0x1d, 0x22, 0x27, 0x23, 0x1d, 0x22};
    private static final byte[] bodyRowD = {0x1d, 0x22, 0x27, 0x23, 0x1d, 0x22, 0x27, 0x23};
    private static final byte[] bodyRowE = {0x1f, 0x1c, 0x16, 0x1b, 0x1f, 0x1c, 0x16, 0x1b};
    private static final byte[] bodyRowF = {0x16, 0x1b, 0x1f, 0x1c, 0x16, 0x1b, 0x1f, 0x1c};
    private static final byte[] shortRowA = {0x1f, 0x1c};
    private static final byte[] shortRowB = {0x16, 0x1b};
    private static final byte[] bodyWidths = bodyRowA;
    private static final byte[] bodyHeights = bodyRowB;
    private static final byte[] legRowA = {0x22, 0x22, 0x1a, 0x1d, 0x22, 0x22, 0x1a, 0x1d};
    private static final byte[] legRowB = {0x1a, 0x1d, 0x22, 0x22, 0x1a, 0x1d, 0x22, 0x22};
    private static final byte[] legRowC = {0x19, 0x18, 0x13, 0x15, 0x19, 0x18, 0x13, 0x15};
    private static final byte[] legRowD = {0x13, 0x15, 0x19, 0x18, 0x13, 0x15, 0x19, 0x18};
    private static final byte[] armRowA = {0x14, 0x13, 0x0f, 0x10, 0x14, 0x13, 0x0f, 0x10};
    private static final byte[] armRowB = {0x0f, 0x10, 0x14, 0x13, 0x0f, 0x10, 0x14, 0x13};
    private static final byte[] shortArmA = {0x14, 0x13};
    private static final byte[] shortArmB = {0x0f, 0x10};
    private static final byte[] legWidths = legRowA;
    private static final byte[] legHeights = legRowB;
    private static final byte[] tailA = {0x2e, 0x29};
    private static final byte[] tailB = {0x24, 0x28};
    private static final byte[] tailC = {0x24, 0x1f};
    private static final byte[] pairA = {0x1b, 0x1d};
    private static final byte[] pairB = {0x1b, 0x18};
    private static final byte[] pairC = {0x17, 0x17};
    private static final byte[] bodyAltWidths = tailA;
    private static final byte[] bodyAltHeights = tailB;
    private static final byte[] headA = {0x2c, 0x2c, 0x34};
    private static final byte[] headB = {0x1b, 0x19, 0x1a};
    private static final byte[] headC = {0x21, 0x20, 0x26};
    private static final byte[] headD = {0x14, 0x13, 0x13};
    private static final byte[] headE = {0x1a, 0x19, 0x1e};
    private static final byte[] headF = {0x10, 0x0f, 0x0f};
    private static final byte[] headWidths = headA;
    private static final byte[] headHeights = headB;
    public final SpriteSheet splatSheet = new SpriteSheet("spl", 3, 3, 0, 0, headWidths, headHeights, false, null);
    int idleFrame = 0;
    private static final byte[] burbRowA = {0x2c, 0x2a, 0x32, 0x30};
    private static final byte[] burbRowB = {0x2c, 0x32, 0x2a, 0x30};
    private static final byte[] burbRowC = {0x20, 0x1c, 0x24, 0x24};
    private static final byte[] burbRowD = {0x20, 0x24, 0x1e, 0x24};
    private static final byte[] chkRowA = {0x18, 0x16, 0x1c, 0x1c};
    private static final byte[] chkRowB = {0x18, 0x1c, 0x16, 0x1c};
    private static final byte[] burbWidths = burbRowA;
    private static final byte[] burbHeights = burbRowB;
    public final SpriteSheet burbSheet = new SpriteSheet("burb", 4, 4, 0, 0, burbWidths, burbHeights, false, null);
    public static byte firstBurbByte = burbWidths[0];
    private static final byte[] checkRowA = {0x2c, 0x33, 0x26};
    private static final byte[] checkRowB = {0x4a, 0x4a, 0x4b};
    private static final byte[] checkRowC = {0x21, 0x26, 0x1b};
    private static final byte[] checkRowD = {0x37, 0x37, 0x37};
    private static final byte[] checkRowE = {0x19, 0x1d, 0x15};
    private static final byte[] checkRowF = {0x2b, 0x2a, 0x2b};
    private static final byte[] checkWidths = checkRowA;
    private static final byte[] checkHeights = checkRowB;
    public final SpriteSheet checkSheet = new SpriteSheet("chk", 3, 3, 0, 0, checkWidths, checkHeights, false, null);
    private static final byte[] brRowA = {0x11, 0x13, 0x14};
    private static final byte[] brRowB = {0x12, 0x14, 0x12};
    private final SpriteSheet brSheet = new SpriteSheet("br", 3, 3, 0, 0, brRowA, brRowB, false, null);
    private static final byte[] objRowA = {0x19, 0x1a, 0x1b, 0x1e, 0x18, 0x1c, 0x18};
    private static final byte[] objRowB = {0x1c, 0x1c, 0x1a, 0x1e, 0x18, 0x18, 0x1c};
    private static final byte[] objRowC = {0x13, 0x13, 0x14, 0x16, 0x12, 0x15, 0x12};
    private static final byte[] objRowD = {0x14, 0x14, 0x13, 0x16, 0x12, 0x12, 0x15};
    private static final byte[] objRowE = {0x0f, 0x0f, 0x0f, 0x12, 0x0e, 0x11, 0x0f};
    private static final byte[] objRowF = {0x10, 0x10, 0x0f, 0x12, 0x0e, 0x0f, 0x11};
    private static final byte[] objWidths = objRowA;
    private static final byte[] objHeights = objRowB;
    public final SpriteSheet objectSheet = new SpriteSheet("obj", 7, 7, 0, 0, objWidths, objHeights, false, null);
    private static final byte fidoWidth = (byte) SignCanvas.scale(18);
    private static final byte fidoHeight = (byte) SignCanvas.scale(26);
    /**
     * Index 0 is the figure's scaled size; the other entries reuse burb and obj table values, and
     * index 5 is zero.
     */
    public static byte[] hitWidths = {
        fidoWidth,
        burbWidths[0],
        objWidths[0],
        objWidths[4],
        objWidths[3],
        0,
        objWidths[3],
        objWidths[3],
        objWidths[4],
        objWidths[5]
    };
    public static byte[] hitHeights = {
        fidoHeight,
        burbHeights[0],
        objHeights[0],
        objHeights[4],
        objHeights[3],
        0,
        objHeights[3],
        objHeights[3],
        objHeights[4],
        objHeights[5]
    };
    private static final byte[] expRowA = {0x12, 0x14, 0x18, 0x20, 0x20, 0x20};
    private static final byte[] expRowB = {0x0e, 0x12, 0x14, 0x18, 0x18, 0x18};
    private static final byte[] expRowC = {0x0a, 0x0c, 0x0e, 0x10, 0x10, 0x10};
    private static final byte[] expWidths = expRowA;
    public final SpriteSheet explosionSheet = new SpriteSheet("exp", 6, 6, 0, 0, expWidths, expWidths, false, null);
    private static final byte[] gotRowA = {0x0e, 0x0a, 0x07, 0x06};
    private static final byte[] gotRowB = {0x0e, 0x0a, 0x07, 0x06};
    private static final byte[] gotRowC = {0x0a, 0x07, 0x06, 0x04};
    private static final byte[] gotRowD = {0x0a, 0x07, 0x06, 0x04};
    private static final byte[] gotRowE = {0x08, 0x06, 0x04, 0x03};
    private static final byte[] gotRowF = {0x08, 0x06, 0x04, 0x03};
    private static final byte[] gotWidths = gotRowA;
    private static final byte[] gotHeights = gotRowB;
    private final SpriteSheet gotSheet = new SpriteSheet("got_3", 4, 4, 0, 0, gotWidths, gotHeights, false, null);
    final int offsetX = SignCanvas.scale(-15);
    final int offsetY = SignCanvas.scale(0);
    private final int pivot = SignCanvas.scale(5);
    private final int[] anchorOffsets = {SignCanvas.scale(30), SignCanvas.scale(21)};
    private Image gotImage;
    /**
     * One entry per pose: [0] holds frame indexes, [1] x offsets and [2] y offsets, each with
     * column 0 for the body, 1 for the legs and 2 for the board. The underwater pose mapping picks
     * entries 16 to 19, and the constructor rescales the offset rows.
     */
    private int[][][] frameOffsets = {
        {{0, 0, 0}, {-9, -4, -1}, {-36, -15, -2}},
        {{0, 0, 1}, {-12, -6, -3}, {-34, -13, -10}},
        {{0, 1, 2}, {-12, -5, 4}, {-37, -18, -21}},
        {{1, 1, 3}, {-13, -2, 10}, {-34, -18, -28}},
        {{1, 2, 4}, {-14, 1, 14}, {-34, -18, -34}},
        {{2, 2, 5}, {-14, 6, 9}, {-31, -19, -34}},
        {{2, 3, 6}, {-17, 4, 0}, {-29, -23, -36}},
        {{3, 3, 7}, {-11, 6, -5}, {-29, -28, -34}},
        {{3, 4, 8}, {-9, 7, -9}, {-32, -31, -34}},
        {{4, 4, 9}, {-3, 3, -11}, {-18, -29, -32}},
        {{4, 5, 10}, {-3, 6, -7}, {-16, -29, -32}},
        {{5, 5, 11}, {0, 1, -5}, {-24, -28, -31}},
        {{5, 6, 12}, {-3, -1, -4}, {-29, -36, -34}},
        {{6, 6, 13}, {7, -4, -6}, {-31, -28, -23}},
        {{7, 7, 14}, {0, -4, -6}, {-28, -24, -16}},
        {{7, 7, 15}, {2, -3, -6}, {-28, -21, -7}},
        {{0, 0, 0}, {-9, -4, -1}, {-36, -15, -2}},
        {{0, 0, 1}, {-10, -5, -2}, {-32, -13, -10}},
        {{0, 1, 2}, {-15, -10, -1}, {-29, -11, -15}},
        {{0, 7, 14}, {-3, 2, -1}, {-32, -18, -8}},
        {{0, 7, 15}, {-7, -1, -1}, {-32, -16, -5}},};
    // Board position in 20.12 fixed point, and its frame index
    public static int boardX;
    public static int boardY;
    /**
     * Written by placeFigure and read by paintFigure; boardFrame may exceed the board sheet's
     * frame count, and paint splits it into a frame and a sub-sheet index.
     */
    public static int boardFrame;

    public Figure() {
        System.out.println("inicio Fig");
        // Each sheet is built in its own try, so one failure does not stop the others; a sheet
        // that fails leaves its field null.
        try {
            byte[] widths = Figure.copyPrefix(boardWidths);
            byte[] heights = Figure.copyPrefix(boardHeights);
            boardSheet = new SpriteSheet("tb", widths.length, 4, 0, 0, widths, heights, false, null);
        } catch (RuntimeException e) {
            System.out.println("excep creando tabla fido");
            e.printStackTrace();
        }
        try {
            byte[] widths = Figure.copyPrefix(bodyWidths);
            byte[] heights = Figure.copyPrefix(bodyHeights);
            bodySheet = new SpriteSheet("cu", bodyWidths.length, 4, 0, 0, widths, heights, false, null);
        } catch (RuntimeException e) {
            System.out.println("excep creando cuerpo fido");
            e.printStackTrace();
        }
        try {
            byte[] widths = Figure.copyPrefix(legWidths);
            byte[] heights = Figure.copyPrefix(legHeights);
            legSheet = new SpriteSheet("pi", widths.length, 4, 0, 0, widths, heights, false, null);
        } catch (RuntimeException e) {
            System.out.println("excep creando piernas fido");
            e.printStackTrace();
        }
        try {
            bodyAltSheet = new SpriteSheet("cu2", bodyAltWidths.length, 2, 0, 0, bodyAltWidths, bodyAltHeights, false, null);
        } catch (RuntimeException e) {
            System.out.println("excep creando cuerpoA fido");
            e.printStackTrace();
        }
        // Step units per pose: paint and place divide the step by 22, so steps 0 to 21 give pose 0
        // and 22 to 43 give pose 1.
        tileSize = 22;
        halfTileSize = tileSize >> 1;
        bobOffset = 0;
        animStep = 0;
        try {
            // If loading fails the exception is ignored and gotImage keeps its null default; only
            // paintBubbles draws it.
            gotImage = Image.createImage("/fido/png/got_1.png");
        } catch (IOException e) {
        }
        // Scales the x and y offset rows by 136/100 with integer division, truncating toward zero:
        // -9 becomes -12 and 7 becomes 9. Row 0 holds frame indexes and is left alone.
        // frameOffsets is an instance field, so each new Figure scales its own array once.
        for (int poseIdx = 0; poseIdx < frameOffsets.length; ++poseIdx) {
            for (int col = 0; col < 3; ++col) {
                for (int row = 1; row < 3; ++row) {
                    frameOffsets[poseIdx][row][col] = (frameOffsets[poseIdx][row][col] * 136) / 100;
                }
            }
        }
    }

    // On some device builds only the first quarter of the table is used
    public static byte[] copyPrefix(byte[] source) {
        // With the literal "m2e" neither comparison matches, so the ternary yields 0 and length is
        // the full source length; the result is a new array of that size.
        int length = (!"m2e".toLowerCase().equals("m2pred") && !"m2e".toLowerCase().equals("m2mred") ? 0 : 1) != 0 ? source.length / 4 : source.length;
        byte[] copy = new byte[length];
        for (int idx = 0; idx < length; ++idx) {
            copy[idx] = source[idx];
        }
        return copy;
    }

    /**
     * Draws the figure at the given screen position for the given step. A negative step draws only
     * the alternate body (and, underwater, the splat); a non-negative step draws body and legs
     * from frameOffsets plus the board at the place placeFigure stored. A runtime exception is
     * logged and the rest of the drawing is abandoned.
     */
    public void paintFigure(Graphics graphics, int x, int y, int step) {
        try {
            int pose = (step / tileSize);
            // Underwater the pose is folded onto entries 16 to 19: poses 0 to 2 become 16 to 18, 3
            // to 8 become 18, and 9 or more become 14, then 3, then 19. E.g. step 70 gives 70 / 22
            // = 3 and so entry 18, while step 250 gives 11 and so entry 19.
            if (!ActorManager.aboveWater) {
                if (pose > 2 && pose < 9) {
                    pose = 2;
                } else if (pose > 8) {
                    pose = 14;
                }
                if (pose > 13) {
                    pose -= 11;
                }
                pose += 16;
            }
            int drawX = x + offsetX;
            int drawY = y + offsetY;
            int table = pose;
            int bob = 0;
            if (step < 0) {
                // Side 1 is chosen whenever blinking is off or the game is paused, so the
                // alternate body holds one frame while paused.
                int side = (SignCanvas.blinkOn && !GameController.paused ? 0 : 1);
                bodyAltSheet.draw(graphics, side, drawX + pivot - anchorOffsets[side], drawY + pivot - 3, 0, (byte) 2);
            }
            if (!ActorManager.aboveWater) {
                // The splat frame cycles 0, 1, up to frameCount - 1, then back to 0 while running;
                // pausing resets it to 0.
                if (idleFrame < splatSheet.frameCount - 1 && !GameController.paused) {
                    ++idleFrame;
                } else {
                    idleFrame = 0;
                }
                splatSheet.draw(graphics, idleFrame, drawX + pivot, drawY + pivot, 0, (byte) 34);
            }
            if (step > -1) {
                // While diving the board is drawn first so body and legs cover it, and the figure
                // bobs; otherwise the board is drawn last, in front.
                if (ActorManager.diving) {
                    table = 0;
                    bob = (bobOffset >> 12);
                    int sub = 0;
                    int frame = Figure.boardFrame;
                    // A combined frame beyond the sheet is split into a sub-sheet and frame: with
                    // a frameCount of 8, frame 13 becomes sub 1, frame 5.
                    if (frame > boardSheet.frameCount - 1) {
                        sub = frame / boardSheet.frameCount;
                        frame %= boardSheet.frameCount;
                    }
                    // boardX and boardY are world positions in 20.12, so they are shifted to
                    // pixels and the camera is subtracted here.
                    boardSheet.draw(graphics, frame, (Figure.boardX >> 12) - GameController.cameraX, (Figure.boardY >> 12) - GameController.cameraY, sub, (byte) 17);
                }
                // Body and legs take their frame and offsets from columns 0 and 1 of the pose
                // entry, added to the figure's position; bob is 0 unless diving.
                int bodyFrame = frameOffsets[table][0][0];
                int bodySub = 0;
                if (bodyFrame > bodySheet.frameCount - 1) {
                    bodySub = bodyFrame / bodySheet.frameCount;
                    bodyFrame %= bodySheet.frameCount;
                }
                int bodyDx = frameOffsets[table][1][0];
                int bodyDy = frameOffsets[table][2][0];
                bodySheet.draw(graphics, bodyFrame, (drawX + bodyDx), (drawY + bodyDy + bob), bodySub, (byte) 0);
                int legFrame = frameOffsets[table][0][1];
                int legSub = 0;
                if (legFrame > legSheet.frameCount - 1) {
                    legSub = legFrame / legSheet.frameCount;
                    legFrame %= legSheet.frameCount;
                }
                int legDx = frameOffsets[table][1][1];
                int legDy = frameOffsets[table][2][1];
                legSheet.draw(graphics, legFrame, (drawX + legDx), (drawY + legDy + bob), legSub, (byte) 0);
                if (!ActorManager.diving) {
                    int sub = 0;
                    int frame = Figure.boardFrame;
                    if (frame > boardSheet.frameCount - 1) {
                        sub = frame / boardSheet.frameCount;
                        frame %= boardSheet.frameCount;
                    }
                    boardSheet.draw(graphics, frame, (Figure.boardX >> 12) - GameController.cameraX, (Figure.boardY >> 12) - GameController.cameraY, sub, (byte) 17);
                }
            }
        } catch (RuntimeException e) {
            System.out.println("Excep en pintaPersonaje");
            e.printStackTrace();
        }
    }

    /**
     * Works out where the board goes for this step without drawing, using the same pose folding as
     * paintFigure, and stores the result in boardX, boardY and boardFrame; a negative step leaves
     * them unchanged.
     */
    public void placeFigure(int x, int y, int step) {
        try {
            int pose = step / tileSize;
            if (!ActorManager.aboveWater) {
                if (pose > 2 && pose < 9) {
                    pose = 2;
                } else if (pose > 8) {
                    pose = 14;
                }
                if (pose > 13) {
                    pose -= 11;
                }
                pose += 16;
            }
            int drawX = x + offsetX;
            int drawY = y + offsetY;
            if (step > -1) {
                // While diving the board follows the given point plus the camera (drawX - offsetX
                // is just x) and takes frame pose + frameBase.
                if (ActorManager.diving) {
                    int frameOffset = pose + frameBase;
                    Figure.boardX = (drawX - offsetX + GameController.cameraX) << 12;
                    Figure.boardY = (drawY - offsetY + GameController.cameraY) << 12;
                    Figure.boardFrame = frameOffset;
                } else {
                    int dx = frameOffsets[pose][1][2];
                    int dy = frameOffsets[pose][2][2];
                    int frame = frameOffsets[pose][0][2];
                    Figure.boardFrame = frame;
                    // The board position is the frame's top-left from frameOffsets plus half the
                    // sprite size, moved to world coordinates and 20.12. For a frame past the
                    // first sub-sheet, sub rows 1 and 3 swap width and height before halving; e.g.
                    // a 40 by 20 frame in row 1 adds 10 to x and 20 to y.
                    if (frame > boardSheet.frameCount - 1) {
                        int row = frame / boardSheet.frameCount;
                        int col = frame % boardSheet.frameCount;
                        byte spriteW = boardSheet.widths[col];
                        byte spriteH = boardSheet.heights[col];
                        if (row == 1 || row == 3) {
                            spriteW = spriteH;
                            spriteH = boardSheet.widths[col];
                        }
                        Figure.boardX = (drawX + dx + (spriteW >> 1) + GameController.cameraX) << 12;
                        Figure.boardY = (drawY + dy + (spriteH >> 1) + GameController.cameraY) << 12;
                    } else {
                        Figure.boardX = (drawX + dx + (boardSheet.widths[frame] >> 1) + GameController.cameraX) << 12;
                        Figure.boardY = (drawY + dy + (boardSheet.heights[frame] >> 1) + GameController.cameraY) << 12;
                    }
                }
            }
        } catch (RuntimeException e) {
            System.out.println("excep en calculaPosPintadoTabla");
            e.printStackTrace();
        }
    }

    /**
     * Emits a random burst of particles of the given type at x, y in 20.12; x is stored relative
     * to the camera while y stays a world position. A negative type instead makes type-3 number
     * particles whose age is -type, e.g. -50 shows 50.
     */
    public final void spawnSpray(int x, int y, int type) {
        try {
            int initialAge = 0;
            if (type < 0) {
                initialAge = -type;
                type = 3;
            }
            // The speed bounds are shifted to 20.12; for type 0 the upward speed is drawn from 6
            // << 12 to 12 << 12 and the sideways speed from -2 << 12 to 2 << 12.
            int maxUp = (sprayRangeX[type] << 12);
            int minUp = (sprayRangeY[type] << 12);
            int maxSide = (sprayOffsetX[type] << 12);
            int minSide = (sprayOffsetY[type] << 12);
            int count = PMIDlet.randomInt(sprayCount[type], sprayCountMax[type]);
            // slot is not reset between particles, so each search resumes at the last claimed
            // slot; once all 30 are taken the rest of the burst is dropped.
            int slot = 0;
            for (int burst = 0; burst < count; ++burst) {
                int up = PMIDlet.randomInt(minUp, maxUp);
                int side = PMIDlet.randomInt(minSide, maxSide);
                // Other types get a random start age, which for the default kinds is the got sheet
                // frame and must be 0 for the particle to later turn into a bubble.
                if (type != 3) {
                    initialAge = PMIDlet.randomInt(0, 3);
                }
                while (slot < 30) {
                    if (!particleActive[slot]) {
                        particleActive[slot] = true;
                        particleAge[slot] = initialAge;
                        particleX[slot] = x - (GameController.cameraX << 12) + (sprayBaseOffsetX[type] << 12);
                        particleY[slot] = y;
                        particleSpeedX[slot] = side;
                        particleSpeedY[slot] = -up;
                        // Number particles are stored fully camera-relative and move only
                        // vertically, since their speedX is reused as a lifetime counter.
                        if (type == 3) {
                            particleY[slot] -= (GameController.cameraY << 12);
                            particleSpeedX[slot] = 0;
                        }
                        particleKind[slot] = type;
                        break;
                    }
                    ++slot;
                }
            }
        } catch (RuntimeException e) {
            System.out.println("Excep en salpicon");
            e.printStackTrace();
        }
    }

    /**
     * Claims the first free slot for a still particle of the given kind at x, y in 20.12; when the
     * pool is full nothing is added. Kinds 5 to 8 subtract the camera when drawn, so for them x
     * and y are world positions.
     */
    public final void spawnParticle(int x, int y, int kind) {
        int slot = 0;
        while (slot < 30) {
            if (!particleActive[slot]) {
                particleActive[slot] = true;
                particleKind[slot] = kind;
                particleX[slot] = x;
                particleY[slot] = y;
                particleAge[slot] = 0;
                particleSpeedX[slot] = 0;
                particleSpeedY[slot] = 0;
                return;
            }
            ++slot;
        }
    }

    /**
     * Draws each active particle, then advances it unless the game is paused. Kinds 5 to 8
     * subtract the camera on both axes when drawn, the default kinds only on y, and kind 3 on
     * neither; kind 4 is drawn by paintBubbles instead.
     */
    public final void updateParticles(Graphics graphics) {
        int limitX = 25;
        for (int slot = 0; slot < 30; ++slot) {
            if (particleActive[slot]) {
                // Kind 6 sets this to 2 before falling through to kind 8's drawing, so its
                // lifetime below is frameCount << 2 against frameCount << 1 for kind 8; with a
                // frameCount of 3 they age up to 12 and 6.
                int shift = 1;
                int kind = particleKind[slot];
                int screenX = particleX[slot] >> 12;
                int screenY = particleY[slot] >> 12;
                switch (kind) {
                    case 5:
                        screenX -= GameController.cameraX;
                        int localY = screenY - GameController.cameraY;
                        explosionSheet.draw(graphics, particleAge[slot], screenX, localY, 0, (byte) 17);
                        break;
                    case 6:
                        shift = 2;
                    case 8:
                        screenX -= GameController.cameraX;
                        localY = screenY - GameController.cameraY;
                        brSheet.draw(graphics, particleSpeedX[slot] >> 0, screenX, localY, 0, (byte) 17);
                        break;
                    case 7:
                        screenX -= GameController.cameraX;
                        localY = screenY - GameController.cameraY;
                        burbSheet.draw(graphics, 3 + particleAge[slot], screenX, localY, 0, (byte) 17);
                        break;
                    case 3:
                        // Numbers appear only on blink-on frames, as the three-place digits of
                        // particleAge joined by SignCanvas.concat with text entry 74.
                        if (SignCanvas.blinkToggle) {
                            byte[] textBytes = PMIDlet.textResource.entries[74];
                            byte[] digits = SignCanvas.toDigits(particleAge[slot], 3);
                            SignCanvas.concat(digits, textBytes, false);
                            SignCanvas.drawText(graphics, digits, screenX, screenY, (byte) 18, SignCanvas.smallFont);
                        }
                        break;
                    case 4:
                        break;
                    default:
                        localY = screenY - GameController.cameraY;
                        // Default kinds are freed as soon as they leave the area: x outside -25 to
                        // 265 or y past 345 ends them without waiting for a lifetime.
                        if (screenX >= -limitX && screenX <= 240 + limitX && localY <= 345) {
                            gotSheet.draw(graphics, particleAge[slot], screenX, localY, 0, (byte) 17);
                        } else {
                            particleActive[slot] = false;
                        }
                        break;
                }
                if (!GameController.paused) {
                    switch (kind) {
                        case 5:
                            // Kind 5 steps through the explosion frames once and frees its slot on
                            // the last one.
                            if (particleAge[slot] < explosionSheet.frameCount - 1) {
                                ++particleAge[slot];
                            } else {
                                particleActive[slot] = false;
                            }
                            break;
                        case 6:
                        case 8:
                            if (particleAge[slot] < brSheet.frameCount << shift) {
                                ++particleAge[slot];
                            } else {
                                particleActive[slot] = false;
                            }
                            // Each tick picks a random br frame, kept in particleSpeedX, for the
                            // next draw.
                            particleSpeedX[slot] = PMIDlet.randomInt(0, brSheet.frameCount);
                            break;
                        case 7:
                            if (particleAge[slot] < 2) {
                                ++particleAge[slot];
                            } else {
                                particleActive[slot] = false;
                            }
                            break;
                        case 3:
                            // Number particles rise at their spawn speed; speedX counts ticks and
                            // frees the slot when it reaches 30.
                            particleY[slot] += particleSpeedY[slot];
                            if (particleSpeedX[slot] < 30) {
                                ++particleSpeedX[slot];
                            } else {
                                particleActive[slot] = false;
                            }
                            break;
                        case 4:
                            particleY[slot] += particleSpeedY[slot];
                            particleX[slot] += particleSpeedX[slot];
                            // Bubbles free themselves and decrement bubbleCount once past y 345;
                            // after 120 ticks of age each tick multiplies both speeds by 1.5, e.g.
                            // 1024, then 1536, then 2304.
                            if (particleY[slot] >> 12 > 345) {
                                --bubbleCount;
                                particleActive[slot] = false;
                            } else if (particleAge[slot] < 120) {
                                ++particleAge[slot];
                            } else {
                                particleSpeedX[slot] += particleSpeedX[slot] >> 1;
                                particleSpeedY[slot] += particleSpeedY[slot] >> 1;
                            }
                            break;
                        default:
                            // Default kinds move ballistically, with ActorManager.accel added to
                            // the vertical speed each tick.
                            particleX[slot] += particleSpeedX[slot];
                            particleY[slot] += particleSpeedY[slot];
                            particleSpeedY[slot] += ActorManager.accel;
                            // A falling particle (at least one pixel per tick downward) with age 0
                            // may turn into a bubble, but only while fewer than 3 exist, its x is
                            // inside 25 to 215, and randomInt(0, 250) falls below the chance,
                            // which is 8 right of x 120 and 1 otherwise; screenX is the value from
                            // before this tick's move.
                            if (particleAge[slot] == 0 && particleSpeedY[slot] >> 12 > 0) {
                                int chance = 1;
                                if (particleX[slot] >> 12 > 120) {
                                    chance = 8;
                                }
                                if (bubbleCount < 3 && screenX > limitX && screenX < 240 - limitX && PMIDlet.randomInt(0, 250) < chance) {
                                    // The bubble takes the highest free slot and the source slot
                                    // is freed; its y is made camera-relative because paintBubbles
                                    // draws raw positions, and it drifts left by an eighth to a
                                    // quarter pixel and down by a quarter to half a pixel per
                                    // tick. If no slot is free the source particle carries on.
                                    for (int free = 29; free > -1; --free) {
                                        if (!particleActive[free]) {
                                            particleActive[free] = true;
                                            particleActive[slot] = false;
                                            particleKind[free] = 4;
                                            particleX[free] = particleX[slot];
                                            particleY[free] = particleY[slot] - (GameController.cameraY << 12);
                                            particleAge[free] = 0;
                                            particleSpeedX[free] = -PMIDlet.randomInt(512, 1024);
                                            particleSpeedY[free] = PMIDlet.randomInt(1024, 2048);
                                            ++bubbleCount;
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Draws at most 3 active bubble particles with gotImage, centred on their stored pixel
     * position; the lowest-numbered slots are drawn first.
     */
    public final void paintBubbles(Graphics graphics) {
        int drawn = 0;
        for (int slot = 0; slot < 30 && drawn < 3; ++slot) {
            if (particleActive[slot] && particleKind[slot] == 4) {
                int x = particleX[slot] >> 12;
                int y = particleY[slot] >> 12;
                graphics.drawImage(gotImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
                ++drawn;
            }
        }
    }
}
