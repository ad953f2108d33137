/*
 * Runs the per-frame simulation for a fixed pool of 13 actors stored in parallel arrays: one
 * player slot and twelve item slots spawned ahead of the camera. updateActors is called each frame
 * and walks the slots from 12 down to 0. For the player it calls applyInput and updateCharacter;
 * for items it calls updateItem; then it calls spawnObjects. updateCharacter builds the player's
 * velocity from momentum, swing, push and slope terms, then moves the player, tests it against
 * items and compares its height with groundAt to switch between above and below the water line.
 * Positions and speeds are fixed-point with 12 fractional bits, so >> 12 gives pixels, and track
 * must be assigned before resetActors or updateActors run.
 */
package fido;

import javax.microedition.lcdui.Graphics;

public final class ActorManager {
    private final PMIDlet midlet;
    public Figure figure;
    public TrackView track;
    private final String[] stateNames = {"E_PARADO", "E_MOVIENDOSE", "E_FRENANDO", "E_AGACHADO", "E_SALTANDO",
        "E_GIRANDO", "E_HOSTION", "E_HUNDIENDOSE", "E_MUERTO", "E_DOBLESALTO"};
    /**
     * Frame sequences indexed by item kind 0 to 8. updateItem advances animIndex through the row's
     * length and paintItems draws row[animIndex]; for a bubble, paintItems also draws the first
     * frame of the row for the kind it contains.
     */
    private static final byte[][] animFrames = {
        {},
        {0, 1, 2, 1},
        {0, 1, 2},
        {4},
        {3},
        {0, 0, 1, 1, 1, 1, 1, 0, 0, 2, 2, 2, 2, 2},
        {3},
        {5},
        {6}};
    /**
     * Pixel shift subtracted when drawing a kind 5 frame, indexed by frame number; row 5 of
     * animFrames only holds frames 0 to 2, so the lookup stays inside these three entries.
     */
    private static final byte[] spriteOffsets = {12, 13, 13};

    // Actor pool: slot 0 is the player, slots 1..12 are items and bubbles.
    public int[] worldX = new int[13];
    public int[] worldY = new int[13];
    /**
     * Bubble sway counter: updateItem moves it one step per frame and keeps it between -5 and 5,
     * reversing the bubble at each end.
     */
    public int[] wobble = new int[13];
    /**
     * Position inside the animFrames row for this slot's kind, wrapped back to 0 after the last
     * frame.
     */
    public int[] animIndex = new int[13];
    /**
     * Horizontal speed an item returns to each frame before the player's extra speed is added; for
     * kinds 5 and 6 with useRoadPos it holds a track node index instead of a speed.
     */
    public int[] baseVx = new int[13];
    public int[] baseVy = new int[13];
    public long[] velX = new long[13];
    public long[] velY = new long[13];
    /**
     * For the player this is the input direction code 0 to 4 read by applyInput; for a bubble it
     * is its sway direction, 3 or 4.
     */
    public byte[] direction = new byte[13];
    /**
     * Item kind of each slot; resetActors sets every slot to -1, and kind 0 is what updateActors
     * treats as the player.
     */
    public byte[] kind = new byte[13];
    /**
     * Static, so every instance shares this table. For the player it is the movement state; for a
     * bubble it holds the kind of item inside it, with 1 meaning an empty bubble.
     */
    public static byte[] state = new byte[13];
    public boolean[] active = new boolean[13];
    /**
     * Set on an item released from a popped bubble; updateItem then adds a fixed vertical kick to
     * its speed every frame.
     */
    public boolean[] hit = new boolean[13];
    /**
     * Board angle in degrees, kept in 0..359 by every update in this class.
     */
    public int tilt;
    /**
     * Rotation summed over the current spin; it is cleared on entering state 5 and after a full
     * turn past 340 degrees either way awards a trick.
     */
    public int spin;
    public boolean enabled = true;
    public static boolean inAir;
    public static boolean aboveWater;
    public static boolean diving;
    public static boolean celebrating;
    public static boolean debug = false;
    private final byte zeroState = 0, altState = 1;
    /**
     * Base velocities per item kind. Slot 0 of itemSpeedY also serves as the strength of jumps,
     * stomps on bubbles and bomb knock-backs. The static block scales both arrays in place once
     * per class load.
     */
    private static final int[] itemSpeedX = {
        20480, 4096, 0, 0, 2, 0, 0};
    private static final int[] itemSpeedY = {
        45056, -4096, -12288, 0, 8, 0, 0};
    private final int hoverMin = 20, hoverMax = 30;
    public static int groundY = 0;
    /**
     * Downward speed limit below which gravity or slope acceleration is still added to momentum; a
     * quarter of it also caps slope when pushEnabled is set.
     */
    private int maxHeight = 40960;
    private int fallThreshold = 20480;
    public static int accel = 4096;
    private int friction = 8192;
    /**
     * Derived from maxHeight before scaling and then scaled on its own in applyFixedScale.
     */
    private int swingLimit = maxHeight << 1;
    public final boolean ready = true;
    /**
     * Triangular number of whole steps in fallThreshold, shifted back to fixed point: 20480 >> 12
     * is 5, 5 * 6 >> 1 is 15, and 15 << 12 gives 61440 before scaling.
     */
    private int stepHeight = (fallThreshold >> 12) * ((fallThreshold >> 12) + 1) >> 1 << 12;
    private int fallDepth = 61440;
    /**
     * Height above the ground line beyond which updateAirborne marks the player as airborne: 61440
     * + 61440 = 122880 before scaling.
     */
    private int dropLimit = stepHeight + fallDepth;
    /**
     * Signed speed terms that updateCharacter sums into netSpeed and decays toward zero each
     * frame.
     */
    private int swing = 0, lateralPush = 0;
    private int netSpeed;
    /**
     * Horizontal and vertical velocity targets; velX[0] takes targetVx directly and velY[0] takes
     * targetVy plus momentum.
     */
    private long targetVx = 0, targetVy = 0;
    /**
     * Extra vertical speed added to velY[0]; negative values lift the player.
     */
    private int momentum = 0;
    /**
     * Set by jump and cleared at the start of every applyInput, so it affects momentum for a
     * single frame.
     */
    private int jumpBoost = 0;
    public static int baseOffset = 0;
    /**
     * Copied from the static baseOffset when the instance is created, so later changes to
     * baseOffset do not reset it.
     */
    private int slope = baseOffset;
    private int turnRate = 0;
    private final boolean hasShadow = true;
    private final int spawnMin = 25;
    private final int spawnMax = 30;
    private final int maxDrop = 30;
    public boolean swingEnabled = true;
    public boolean fastDecel = false;
    public boolean pushEnabled = false;
    public boolean canAccelerate = true;
    private int maxAngle = 360;
    public boolean turnWithKeys = false;
    public int jumpCharge = 0;
    public final int maxCharge = 8;
    public boolean chargeEnabled = true;
    public boolean overHill = false;
    private boolean landedBounce = false;
    private int hangLimit = 49152, kick = 8192, maxLeftPush = 65536, scrollSpeed = 1024, bubbleStep = 640;
    /**
     * Divisor for targetVx and targetVy, taken from maxHeight before applyFixedScale runs and not
     * scaled afterwards.
     */
    private int dampDiv = maxHeight >> 1;
    private int bodyLeft = 0, bodyTop = 0, bodyRight = 0, bodyBottom = 0;
    public int lapCount = 0;
    public int level = 9;
    /**
     * True at construction, so each new instance scales its own tuning values exactly once.
     */
    private boolean needsInit = true;
    public static boolean fastTurn = false;
    private int angleOffset = 35;
    private int drawAngle = tilt + angleOffset;
    public boolean reverse = false;
    private boolean useBody = true;
    private int bounceSpeed = 2048;
    private final int hitDelay = 15;
    /**
     * Frames the player may spend on the water at low speed before updateSinking forces state 6.
     */
    private int hitTimer = hitDelay;
    /**
     * Board end points, the feet point and the vertical-axis points computed by checkCollisions;
     * the inAir branch of updateCharacter reads hotLeft and hotTop for particles.
     */
    private int hotLeft, hotTop, hotRight, hotBottom, feetX, feetY;
    private int prevGroundY = 0;
    /**
     * spawnTimer is compared with the camera X and advanced after each formation, so it sets the
     * spacing between formations.
     */
    private int spawnInterval = 100;
    private int spawnTimer = spawnInterval;
    private int spawnCooldownBase = 60;
    private final int spawnPad = 30;
    private int spawnCooldown = spawnCooldownBase;
    /**
     * Vertical offset for ground-following items: kind 5 sits this far below the ground line and
     * kind 6 half of it above.
     */
    private int hoverOffset = 24576;
    /**
     * When set, kinds 5 and 6 are positioned from a stored node index instead of moving at half
     * the player's speed.
     */
    private boolean useRoadPos = false;

    public ActorManager(PMIDlet midlet) {
        this.midlet = midlet;
        System.out.println("en constructor de Actores, antes d Fig");
        // A failure building Figure is printed and leaves figure null, and later drawing and
        // particle calls rely on it.
        try {
            figure = new Figure();
        } catch (RuntimeException excpt) {
            System.out.println("excep instanciando Fig");
            excpt.printStackTrace();
        }
        // Runs after the field initializers, so derived values such as stepHeight, dropLimit and
        // swingLimit are computed from raw numbers and then scaled one by one.
        if (needsInit) {
            needsInit = false;
            applyFixedScale();
        }
    }

    static {
        // Runs once per class load and rewrites the static tables in place, so every instance
        // shares the scaled values; instance tuning values are scaled separately in
        // applyFixedScale.
        accel = SignCanvas.scale(accel);
        for (int i = 0; i < itemSpeedX.length; i++) {
            itemSpeedX[i] = SignCanvas.scale(itemSpeedX[i]);
            itemSpeedY[i] = SignCanvas.scale(itemSpeedY[i]);
        }
    }

    /**
     * Passes each instance tuning value through SignCanvas.scale in place, which is why a second
     * call would scale them twice; dampDiv, maxAngle and the spawn counters are left unscaled.
     */
    private final void applyFixedScale() {
        friction = SignCanvas.scale(friction);
        maxHeight = SignCanvas.scale(maxHeight);
        fallThreshold = SignCanvas.scale(fallThreshold);
        swingLimit = SignCanvas.scale(swingLimit);
        stepHeight = SignCanvas.scale(stepHeight);
        fallDepth = SignCanvas.scale(fallDepth);
        dropLimit = SignCanvas.scale(dropLimit);
        maxLeftPush = SignCanvas.scale(maxLeftPush);
        hangLimit = SignCanvas.scale(hangLimit);
        kick = SignCanvas.scale(kick);
        scrollSpeed = SignCanvas.scale(scrollSpeed);
        bubbleStep = SignCanvas.scale(bubbleStep);
        hoverOffset = SignCanvas.scale(hoverOffset);
        bounceSpeed = SignCanvas.scale(bounceSpeed);
    }

    /**
     * Clears every slot to an inactive, kind -1 actor in state 4, then reactivates slot 0 as the
     * player in the air and above water. The player's start point is written to track as offsets
     * of 20 and -50 from track.startX and track.startY.
     */
    public final void resetActors(int gm) {
        for (int i = 0; i < 13; i++) {
            worldX[i] = 0;
            worldY[i] = 0;
            velX[i] = 0;
            velY[i] = 0;
            wobble[i] = 0;
            animIndex[i] = 0;
            state[i] = 4;
            direction[i] = 0;
            kind[i] = -1;
            active[i] = false;
            hit[i] = false;
        }
        tilt = 315;
        inAir = true;
        aboveWater = true;
        track.playerStartX = track.startX + 20;
        track.playerStartY = track.startY - 50;
        kind[0] = 0;
        active[0] = true;
        diving = false;
        spawnTimer = spawnInterval;
    }

    /**
     * Takes the lowest inactive slot from 1 to 12 and fills it from the per-type speed tables,
     * returning the slot or -1 when all twelve are active, in which case nothing changes. Only
     * type 1 uses startState, as the bubble's contents; other types start in state 0.
     */
    private final int spawnItem(
            final int type, int posX,
            int posY, byte startState) {

        int slot = -1;
        try {
            try {
                for (int i = 1; i < 13; i++) {
                    if (!active[i]) {
                        slot = i;
                        break;
                    }
                }
                if (slot != -1) {
                    active[slot] = true;
                    worldX[slot] = posX;
                    worldY[slot] = posY;
                    velX[slot] = itemSpeedX[type];
                    velY[slot] = itemSpeedY[type];
                    baseVx[slot] = itemSpeedX[type];
                    baseVy[slot] = itemSpeedY[type];
                    wobble[slot] = 0;
                    animIndex[slot] = 0;
                    state[slot] = 0;
                    direction[slot] = 0;
                    kind[slot] = (byte) type;
                    hit[slot] = false;
                    if (type == 1) {
                        // Subtracts a random amount from randomInt(1, 4096) so bubbles rise at
                        // slightly different rates, and picks sway direction 3 when randomInt(0,
                        // 50) is below 25 and 4 otherwise.
                        velY[slot] -= PMIDlet.randomInt(1, 4096);
                        wobble[slot] = 0;
                        state[slot] = startState;
                        direction[slot] = PMIDlet.randomInt(0, 50)
                                < 25 ? (byte) 3 : (byte) 4;
                        return slot;
                    }
                }
                return slot;
            } catch (RuntimeException excpt) {
                excpt.printStackTrace();
            }
        } catch (RuntimeException excpt) {
            System.out.println("excep en creaItem");
            excpt.printStackTrace();
        }
        return slot;
    }

    private final void updateCharacter(final Graphics g) {
        try {
            int angle = track.getAngle(track.segment);
            // Turns the segment angle into a signed slope: 30 gives -30 and 330 gives 30, so
            // steeper ramps give a larger absolute value either way.
            int tiltDeg = angle < 90 ? -angle : 360 - angle;
            // A single wrap suffices while tilt stays in 0..359, because the offset is 35.
            drawAngle = tilt + angleOffset;
            if (drawAngle > 359) {
                drawAngle -= 360;
            } else if (drawAngle < 0) {
                drawAngle += 360;
            }
            try {
                // Below the water line and not crashed: momentum grows with ramp steepness, for
                // example tiltDeg 45 adds half of accel. Friction pulls it back while the player
                // is not rising faster than fallThreshold; with fastDecel, friction shrinks on
                // steep ramps by (90 - |tiltDeg|) / 90.
                if (!aboveWater && state[0] != 6) {
                    if (canAccelerate && velY[0] < maxHeight) {
                        momentum += accel * Math.abs(tiltDeg) / 90;
                    }
                    if (velY[0] > -fallThreshold) {
                        if (!fastDecel) {
                            momentum -= friction;
                        } else {
                            momentum -= friction * (90 - Math.abs(tiltDeg))
                                    / 90;
                        }
                    }
                    // swing and slope step toward zero by fixed amounts, so a value smaller than
                    // the step passes zero and changes sign rather than settling exactly.
                    if (swing > 0) {
                        swing -= scrollSpeed * 3;
                    } else if (swing < 0) {
                        swing += scrollSpeed * 3;
                    }
                    if (slope > 0) {
                        slope -= scrollSpeed;
                    } else if (slope < 0) {
                        slope += scrollSpeed;
                    }
                } else {
                    // Above water or crashed: a crashed player gains a small fixed scaled 5 per
                    // frame, otherwise gravity adds accel until the speed reaches maxHeight.
                    if (state[0] == 6) {
                        momentum += SignCanvas.scale(5);
                    } else if (velY[0] < maxHeight) {
                        momentum += accel;
                    }
                    // landedBounce is set on surfacing; on the first such frame outside state 4 it
                    // cuts momentum to 75 percent, for example 8192 becomes 6144.
                    if (landedBounce && state[0] != 4) {
                        momentum = 75 * momentum / 100;
                        landedBounce = false;
                    }
                    // During a dive bobOffset starts negative from beginDive and animStep grows by
                    // accel each frame, so the offset climbs until it passes zero. Then the dive
                    // ends, state 4 is set if still above water, and it scores 150 and one trick.
                    if (diving) {
                        figure.bobOffset += figure.animStep;
                        figure.animStep += accel;
                        figure.frameBase++;
                        if (figure.bobOffset > 0) {
                            diving = false;
                            figure.bobOffset = 0;
                            figure.animStep = 0;
                            if (aboveWater) {
                                setState(0, (byte) 4);
                            }
                            figure.spawnSpray(worldX[0], worldY[0], -150);
                            GameController.trickCount++;
                            GameController.score += 150;
                            SignCanvas.createSign(120, 370, 120, 267, 20,
                                    PMIDlet.textResource.getEntry((byte) 62), 14540253, (byte) 16, false);
                        }
                    }
                    // While airborne, targetVx decays by bubbleStep, and more than three tricks in
                    // one air time turns on celebrating, which spawns particles each frame and
                    // makes updateItem skip moving ordinary items.
                    if (inAir) {
                        if (targetVx > 0) {
                            targetVx -= bubbleStep;
                        } else if (targetVx < 0) {
                            targetVx += bubbleStep;
                        }
                        if (GameController.trickCount > 3) {
                            celebrating = true;
                        }
                        if (celebrating) {
                            figure.spawnParticle(hotLeft, hotTop, 8);
                        }
                    }
                }
                if (turnRate > 0) {
                    turnRate -= 2;
                } else if (turnRate < 0) {
                    turnRate += 2;
                }
                // Push decays only while riding the water, so a push gathered there is kept
                // through a jump.
                if (!inAir) {
                    if (lateralPush > 0) {
                        lateralPush -= scrollSpeed << 1;
                    } else if (lateralPush < 0) {
                        lateralPush += scrollSpeed << 1;
                    }
                }
                if (!inAir) {
                    // Direction components come from the track's cosine and sine tables for the
                    // current segment angle; the sine is negated so a positive value moves the
                    // player up the screen, where Y grows downward.
                    long cosVel = (track.lookupCos(track.getAngle(track.segment), -1) << 12) * 30 / 10000;
                    long sinVel = -((track.lookupSin(track.getAngle(track.segment), -1) << 12) * 30) / 10000;
                    // Drift per frame grows with slope, for example tiltDeg 30 gives 4096 * 30 /
                    // 15 = 8192 before scaling; swing accumulates it only while its size is under
                    // swingLimit.
                    int drift = SignCanvas.scale(4096 * tiltDeg / 15);
                    if (!swingEnabled) {
                        swing = 0;
                    } else if (Math.abs(swing) < swingLimit) {
                        swing += drift;
                    }
                    // With pushEnabled, slope gains baseOffset * |tiltDeg| / 15 per frame until it
                    // reaches a quarter of maxHeight; otherwise it is held at zero.
                    if (pushEnabled) {
                        if (slope < maxHeight >> 2) {
                            slope += baseOffset * Math.abs(tiltDeg) / 15;
                        }
                    } else {
                        slope = 0;
                    }
                    // All speed terms are summed and spread along the ramp direction, divided by
                    // the unscaled dampDiv, so a larger netSpeed moves the player faster along the
                    // slope.
                    netSpeed = swing + lateralPush + baseOffset + slope;
                    targetVx = cosVel * netSpeed / dampDiv;
                    targetVy = sinVel * netSpeed / dampDiv;
                }
                // A jump first clears any downward momentum so the boost is not spent cancelling a
                // fall, then the result is clamped so it never lifts faster than maxLeftPush.
                if (jumpBoost != 0) {
                    if (momentum > 0) {
                        momentum = 0;
                    }
                    momentum += jumpBoost;
                    if (momentum < -maxLeftPush) {
                        momentum = -maxLeftPush;
                    }
                }
                // Velocity is set before updateTurn, applyMovement and updateAirborne, so the
                // water line checks see the position after this frame's move.
                velX[0] = targetVx;
                velY[0] = targetVy + momentum;
                updateTurn();
                applyMovement(g);
                updateAirborne();
            } catch (RuntimeException excpt) {
                excpt.printStackTrace();
            }
            // Camera height is the player's height relative to the ground line, in pixels; the
            // subtraction happens before the shift.
            track.cameraY = worldY[0] - groundY >> 12;
        } catch (RuntimeException excpt) {
            System.out.println("Excepcion en movimientosPersonajes");
            excpt.printStackTrace();
        }
    }

    /**
     * Keys rotate the board freely only when turnWithKeys is set and the player is airborne; in
     * every other case the board eases toward the ramp.
     */
    private void updateTurn() {
        try {
            if (turnWithKeys && inAir) {
                tilt += turnRate;
                if (tilt < 0) {
                    tilt += 360;
                } else if (tilt > 359) {
                    tilt -= 360;
                }
            } else {
                alignToRamp();
            }
        } catch (RuntimeException excpt) {
            System.out.println("excep en gestionaGiro");
            excpt.printStackTrace();
        }
    }

    /**
     * Maps the ramp and board angles to signed values between -90 and 90, marking 91 to 269 as out
     * of range with 1000. Then it moves tilt halfway toward the ramp: tilt 10 on a 30 degree ramp
     * gives -10 and -30, the difference 20 >> 1 is 10, and tilt becomes 20. Only runs on the water
     * outside state 6.
     */
    private void alignToRamp() {
        try {
            if (!inAir && state[0] != 6) {
                int angle = track.getAngle(track.segment);
                int leftAngle = angle < 91 ? -angle : angle > 269 ? 360
                        - angle : 1000;
                int rightAngle = tilt < 91 ? -tilt : tilt > 269 ? 360 - tilt
                        : 1000;
                if (leftAngle != 1000 && rightAngle != 1000) {
                    tilt += rightAngle - leftAngle >> 1;
                    if (tilt > 359) {
                        tilt -= 360;
                    } else if (tilt < 0) {
                        tilt += 360;
                    }
                }
            }
        } catch (RuntimeException excpt) {
            System.out.println("Excep en ajustaTablaARampa");
            excpt.printStackTrace();
        }
    }

    /**
     * Uses the same signed mapping as alignToRamp. Both signed angles lie within -90..90, so their
     * difference is at most 180 and below either limit of 360; the result therefore depends only
     * on neither angle lying in 91..269. Returns true if an exception occurs.
     */
    private boolean hasGoodEntry() {
        boolean valid = true;
        try {
            int angle = track.getAngle(track.segment);
            int leftAngle = angle < 91 ? -angle : angle > 269 ? 360 - angle
                    : 1000;
            int rightAngle = tilt < 91 ? -tilt : tilt > 269 ? 360 - tilt : 1000;
            int limit = fastTurn ? 360 : maxAngle;
            valid = leftAngle != 1000 && rightAngle != 1000 && Math
                    .abs(rightAngle - leftAngle) < limit;
        } catch (RuntimeException excpt) {
            System.out.println("excep en buenaEntrada");
            excpt.printStackTrace();
        }
        return valid;
    }

    private void updateAirborne() {
        try {
            // groundAt can throw near the end of the track, in which case the previous ground
            // height is kept for this frame.
            int previous = prevGroundY = groundY;
            try {
                groundY = groundAt(0, track.segment);
            } catch (RuntimeException excpt) {
                groundY = previous;
                excpt.printStackTrace();
            }
            // The player has just crossed below the ground line from above.
            if (aboveWater && worldY[0] >= groundY) {
                aboveWater = false;
                figure.spawnSpray(worldX[0], worldY[0], 1);
                // A landing from crouch, jump or spin while falling. A good entry resumes the ride
                // and settles tricks. A spin of over 200 degrees either way scores 100, and a
                // combo of n tricks adds n * 35 points and bonus time.
                if (inAir && (state[0] == 4 || state[0] == 5 || state[0] == 3)
                        && velY[0] > 0) {
                    if (hasGoodEntry()) {
                        inAir = false;
                        if (state[0] == 5 && (spin < -200 || spin > 200)) {
                            figure.spawnSpray(worldX[0], worldY[0], -100);
                            if (spin < 0) {
                                SignCanvas.createSign(120, 370, 120, 267, 20,
                                        PMIDlet.textResource.entries[60], 14540253, (byte) 16, false);
                            } else {
                                SignCanvas.createSign(120, 370, 120, 267, 20,
                                        PMIDlet.textResource.entries[61], 14540253, (byte) 16, false);
                            }
                            GameController.trickCount++;
                            GameController.score += 100;
                            spin = 0;
                        }
                        if (state[0] != 3 && state[0] != 6) {
                            setState(0, (byte) 1);
                        }
                        int combo = GameController.trickCount - 1;
                        if (combo > 0) {
                            GameController.score += GameController.trickCount * 35;
                            SignCanvas.clearSigns(null);
                            SignCanvas.createSign(120, 370, 120, 267, 40,
                                    SignCanvas.concat(PMIDlet.textResource.getEntry((byte) 63),
                                    SignCanvas.toDigits(GameController.trickCount, 1), false), 14540253, (byte) 18, false);
                            int bonusPoints;
                            // Bonus time doubles for small combos and then grows linearly with
                            // extra points: 3 tricks give combo 2 and 4 seconds, 6 tricks give
                            // combo 5, 25 seconds and 200 more points.
                            if (combo < 5) {
                                bonusPoints = 1 << combo;
                            } else {
                                bonusPoints = combo * 5;
                                GameController.score += combo * 40;
                            }
                            SignCanvas.createSign(120, 370, 120, 273, 40,
                                    SignCanvas.concat(
                                    SignCanvas.concat(new byte[]{(byte) (SignCanvas.titleFont.frameCount - 1)},
                                    SignCanvas.toDigits(bonusPoints, 1), false),
                                    PMIDlet.textResource.getEntry((byte) 64), false), 14540253, (byte) 16, false);
                            GameController.timeLeft += bonusPoints;
                        }
                        GameController.trickCount = 0;
                        celebrating = false;
                    } else {
                        setState(0, (byte) 6);
                        if (momentum < 0) {
                            momentum = 0;
                        }
                        figure.spawnSpray(worldX[0], worldY[0], 0);
                        celebrating = false;
                        GameController.trickCount = 0;
                    }
                    figure.spawnSpray(worldX[0], worldY[0], 0);
                } else if (state[0] == 9) {
                    diving = false;
                    figure.bobOffset = 0;
                    figure.spawnSpray(worldX[0], worldY[0], 0);
                    setState(0, (byte) 6);
                }
            } else if (!aboveWater && worldY[0] < groundY) {
                aboveWater = true;
                if (state[0] == 4 || state[0] == 5) {
                    inAir = true;
                }
                landedBounce = true;
            }
            // Riding off a drop more than dropLimit above the ground switches to state 4 in the
            // air; overHill records whether the input direction was 3 or 4 at that moment.
            if (aboveWater && !diving && state[0] != 6 && state[0] != 4
                    && state[0] != 5 && groundY - worldY[0] > dropLimit) {
                inAir = true;
                if (direction[0] != 3 && direction[0] != 4) {
                    overHill = false;
                } else {
                    overHill = true;
                }
                setState(0, (byte) 4);
            }
            // Outside GameController states 2 and 10, a crashed player sunk 655360 below the
            // ground line switches the game to state 14.
            if (GameController.state != 2 && GameController.state != 10 && state[0] == 6 && worldY[0]
                    - groundY > 655360) {
                GameController.state = 14;
            }
            updateSinking();
        } catch (RuntimeException excpt) {
            System.out.println("Excep en gestionaOnAirs");
            excpt.printStackTrace();
        }
    }

    /**
     * Puts the player 655360 above the current groundY with a fixed forward speed, the board
     * matching the ramp and the sinking timer refilled. It removes every item except kind 5 and
     * every particle except kind 4, and resets track.bonus to 240.
     */
    public final void spawnAtStart() {
        worldY[0] = groundY - 655360;
        state[0] = 0;
        overHill = false;
        velX[0] = SignCanvas.scale(16384);
        velY[0] = 0;
        lateralPush = 0;
        targetVx = SignCanvas.scale(16384);
        targetVy = 0;
        netSpeed = 0;
        momentum = 0;
        diving = false;
        celebrating = false;
        tilt = track.getAngle(track.segment);
        hitTimer = hitDelay;
        for (int i = 1; i < 13; i++) {
            if (kind[i] != 5) {
                active[i] = false;
            }
        }
        for (int i = 0; i < 30; i++) {
            if (figure.particleKind[i] != 4) {
                figure.particleActive[i] = false;
            }
        }
        track.bonus = 240;
        track.lap = GameController.cameraX;
    }

    /**
     * Linearly interpolates the ground height at the actor's X between track nodes node and node +
     * 1, in pixels. With nodes (100, 200) and (132, 216) and the actor at 116, dy is 16 * 16 / 32
     * = 8 and the result is 208 << 12. When the nodes share an X it divides by pixelsPerNode
     * instead, and when y0 is 0 it returns the current groundY.
     */
    public int groundAt(final int index, final int node) {
        int x0 = track.getNodeX(node) >> 12;
        int y0 = track.getNodeY(node) >> 12;
        int x1 = track.getNodeX(node + 1) >> 12;
        int y1 = track.getNodeY(node + 1) >> 12;
        int dy = ((worldX[index] >> 12) - x0) * (y1 - y0)
                / (x1 - x0 != 0 ? x1 - x0 : track.pixelsPerNode >> 12);
        return y0 != 0 ? y0 + dy << 12 : groundY;
    }

    /**
     * Normal states move by velocity and then run collisions; state 6 only sinks by a fixed scaled
     * step and caps velX without applying it, so a crashed player does not move sideways or
     * collide.
     */
    private final void applyMovement(Graphics g) {
        try {
            if (state[0] != 6) {
                worldX[0] += velX[0];
                worldY[0] += velY[0];
                track.updateSegment(worldX[0]);
                checkCollisions(g);
            } else {
                worldY[0] += SignCanvas.scale(12288);
                if (velX[0] > SignCanvas.scale(20480)) {
                    velX[0] = SignCanvas.scale(20480);
                }
            }
        } catch (RuntimeException excpt) {
            System.out.println("Excep en aplicaMov");
            excpt.printStackTrace();
        }
    }

    /**
     * Only acts in GameController state 6. It removes the item and applies its reward by kind, and
     * kinds 7 and 8 launch the player by overriding momentum and targetVx. The pickup particle is
     * spawned for every kind, including ones with no reward case.
     */
    private final void collectBonus(final int index) {
        try {
            if (GameController.state == 6) {
                active[index] = false;
                switch (kind[index]) {
                    case 2:
                        GameController.score += 25;
                        GameController.pickups++;
                        break;
                    case 3: {
                        SignCanvas.createSign(120, -50, 120, 120, 25, PMIDlet.textResource.getEntry((byte) 49), 0, (byte) 17, true);
                        GameController.score += 50;
                        GameController.timeLeft += 3;
                        break;
                    }
                    case 7:
                        momentum = -SignCanvas.scale(143360);
                        targetVx = SignCanvas.scale(40960);
                        celebrating = true;
                        break;
                    case 8:
                        momentum = -SignCanvas.scale(20480);
                        targetVx = SignCanvas.scale(102400);
                        celebrating = true;
                        break;
                    default:
                        break;
                }
                figure.spawnParticle(worldX[index], worldY[index], 6);
            }
        } catch (RuntimeException excpt) {
            System.out.println("excep en pillaPremio");
            excpt.printStackTrace();
        }
    }

    /**
     * Places the figure on screen and derives the board's two end points from Figure.boardFrame *
     * 22 degrees and half the board width. Feet, head and body points follow. It then tests every
     * active item except kind 5 with a feet rectangle, and bubbles also with circles around the
     * board.
     */
    private final boolean checkCollisions(final Graphics g) {
        boolean result = false;
        try {
            int screenX = (worldX[0] >> 12) - GameController.cameraX;
            int screenY = (worldY[0] >> 12) - GameController.cameraY;
            try {
                if (state[0] != 6) {
                    figure.placeFigure(screenX, screenY, drawAngle);
                }
            } catch (RuntimeException excpt) {
                System.out.println("excep en orden dentro de colpersonajes");
                excpt.printStackTrace();
            }
            int headX = worldX[0];
            // Head point sits half the first hit height above the player's Y, shifted by the dive
            // bob offset.
            int headY = worldY[0] + figure.bobOffset - (Figure.hitHeights[0]
                    << 12 >> 1);
            int spanAngle = Figure.boardFrame * 22;
            int halfW = track.lookupCos(spanAngle, -1)
                    * (Figure.boardWidth >> 1 << 12) / 1000;
            int halfH = -(track.lookupSin(spanAngle, -1)
                    * (Figure.boardWidth >> 1 << 12) / 1000);
            hotLeft = Figure.boardX - halfW;
            hotTop = Figure.boardY - halfH;
            hotRight = Figure.boardX + halfW;
            hotBottom = Figure.boardY + halfH;
            // Feet point is offset perpendicular to the board, with the half extents swapped, from
            // its centre; while diving the head point is used instead.
            feetX = diving ? headX : Figure.boardX + halfH;
            feetY = diving ? headY : Figure.boardY - halfW;
            if (useBody) {
                bodyLeft = Figure.boardX - (halfW >> 1);
                bodyTop = Figure.boardY - (halfH >> 1);
                bodyRight = Figure.boardX + (halfW >> 1);
                bodyBottom = Figure.boardY + (halfH >> 1);
            }
            if (state[0] != 6) {
                for (int i = 1; i < 13; i++) {
                    if (active[i] && kind[i] != 5) {
                        byte kindOf = kind[i];
                        int itemX = worldX[i] >> 12;
                        int itemY = worldY[i] >> 12;
                        byte feetWidth = Figure.hitWidths[0];
                        // Kind 6 is tested against a feet box three halves of the base height
                        // tall, while other kinds use three quarters; items use two thirds of
                        // their own height.
                        int feetHeight = kind[i] == 6 ? Figure.hitHeights[0] * 3 >> 1
                                : Figure.hitHeights[0] * 3 >> 2;
                        if (rectOverlap(feetX >> 12, feetY >> 12,
                                feetWidth, feetHeight, itemX, itemY,
                                Figure.hitWidths[kindOf],
                                (Figure.hitHeights[kindOf] << 1) / 3)) {
                            // Feet contact pops a bubble, treats kinds 4 and 6 as bombs, and
                            // collects every other kind.
                            if (kindOf == 1) {
                                popBubble(i);
                            } else if (kindOf != 4 && kindOf != 6) {
                                collectBonus(i);
                            } else {
                                hitBomb(i);
                            }
                        }
                        // Bubbles near the board get a coarse box test first, then circle tests
                        // against the board centre, the body points and the two board ends.
                        if (kind[i] == 1
                                && rectOverlap(Figure.boardX >> 12,
                                Figure.boardY >> 12,
                                Figure.boardWidth + 6, Figure.boardWidth + 6, itemX, itemY,
                                Figure.hitWidths[kindOf],
                                Figure.hitHeights[kindOf])) {
                            boolean centerHit = circleHit(g, Figure.boardX >> 12,
                                    Figure.boardY >> 12, worldX[i] >> 12,
                                    worldY[i] >> 12, Figure.hitWidths[kind[i]] >> 1);
                            if (inAir && !diving
                                    && (centerHit || useBody
                                    && (circleHit(g, bodyLeft >> 12,
                                    bodyTop >> 12, worldX[i] >> 12,
                                    worldY[i] >> 12,
                                    Figure.hitWidths[kind[i]]
                                    >> 1)
                                    || circleHit(g, bodyRight >> 12,
                                    bodyBottom >> 12,
                                    worldX[i] >> 12,
                                    worldY[i] >> 12,
                                    Figure.hitWidths[kind[i]]
                                    >> 1)))) {
                                // A stomp needs the player falling with the drawn angle within 60
                                // degrees of level, so (drawAngle + 60) % 360 is under 121, and
                                // the board above the bubble. It then bounces the player unless
                                // the bubble holds a bomb, whose knock-back comes from popBubble.
                                if (velY[0] > 0
                                        && (drawAngle + 60) % 360 < 121
                                        && Figure.boardY < worldY[i]) {
                                    if (state[i] != 4) {
                                        momentum = -itemSpeedY[0];
                                        targetVx += SignCanvas.scale(12288);
                                    }
                                    popBubble(i);
                                } else {
                                    popBubble(i);
                                }
                            } else if (circleHit(g, hotRight >> 12,
                                    hotBottom >> 12, worldX[i]
                                    >> 12, worldY[i] >> 12,
                                    Figure.hitWidths[kind[i]]
                                    >> 1)) {
                                popBubble(i);
                            } else if (circleHit(g, hotLeft >> 12,
                                    hotTop >> 12, worldX[i] >> 12,
                                    worldY[i] >> 12,
                                    Figure.hitWidths[kind[i]]
                                    >> 1)) {
                                popBubble(i);
                            }
                        }
                    }
                }
            }
        } catch (RuntimeException excpt) {
            System.out.println("Excep en colpersonajes");
            excpt.printStackTrace();
        }
        return result;
    }

    /**
     * Centre-based box test with half sizes from >> 1, so odd widths lose half a pixel on each
     * side; edges that just touch count as a hit.
     */
    private final boolean rectOverlap(
            final int x1, final int y1, final int w1, final int h1,
            final int x2, final int y2, final int w2,
            final int h2) {
        boolean hit = false;
        try {
            int absDx = Math.abs(x1 - x2);
            int absDy = Math.abs(y1 - y2);
            hit = absDx <= (w1 >> 1) + (w2 >> 1)
                    && absDy <= (h1 >> 1) + (h2 >> 1);
        } catch (RuntimeException excpt) {
            System.out.println("excep en colisionRect");
            excpt.printStackTrace();
        }
        return hit;
    }

    /**
     * Distance test against the squared radius; a point exactly on the circle does not count.
     */
    private final boolean circleHit(
            final Graphics g, final int x,
            final int y, final int otherX, final int otherY,
            final int radius) {
        return (x - otherX) * (x - otherX) + (y - otherY) * (y - otherY) < radius
                * radius;
    }

    /**
     * Knocks the player up by the base jump strength and back at a random speed from 7 to 11 whole
     * units. It lifts the player above the ground line if at or below it, and unless diving starts
     * a spin whose direction comes from the slot's parity. The bomb slot is then freed, guarded
     * against -1.
     */
    private final void hitBomb(final int index) {
        try {
            figure.spawnParticle(worldX[index], worldY[index], 5);
            if (state[0] != 6) {
                momentum = -itemSpeedY[0];
                velX[0] = 0;
                netSpeed = 0;
                targetVx = -SignCanvas.scale(PMIDlet.randomInt(7, 11) << 12);
                aboveWater = true;
                inAir = true;
                if (worldY[0] > groundY - 1) {
                    worldY[0] = groundY - SignCanvas.scale(12288);
                }
                if (!diving) {
                    if (index % 2 == 0) {
                        direction[0] = 4;
                    } else {
                        direction[0] = 3;
                    }
                    setState(0, (byte) 5);
                }
            }
            if (index != -1) {
                active[index] = false;
            }
        } catch (RuntimeException excpt) {
            System.out.println("excep en pillabomba");
            excpt.printStackTrace();
        }
    }

    /**
     * Frees the bubble first, so spawnItem may reuse the same slot for its contents. Empty bubbles
     * yield nothing; a bomb applies hitBomb at the bubble. Kinds 7 and 8 are collected on the spot
     * by rewriting this slot's kind. Any other contents spawn a new item marked hit.
     */
    private final void popBubble(final int index) {
        try {
            active[index] = false;
            figure.spawnParticle(worldX[index], worldY[index], 7);
            if (state[index] != 1) {
                if (state[index] == 4) {
                    hitBomb(index);
                } else if (state[index] != 7 && state[index] != 8) {
                    int slot = spawnItem(state[index], worldX[index],
                            worldY[index], state[index]);
                    hit[slot] = true;
                } else {
                    kind[index] = state[index];
                    collectBonus(index);
                }
            }
        } catch (RuntimeException excpt) {
            System.out.println("excep. en Rompeburbuja: ");
            excpt.printStackTrace();
        }
    }

    /**
     * Walks slots from 12 down to 0, so items move before the player tests collisions against
     * them; player input is read only in GameController state 6, and no new items spawn in state
     * 10.
     */
    public final void updateActors(final Graphics g) {
        for (int i = 12; i > -1; i--) {
            if (active[i]) {
                if (kind[i] == 0) {
                    if (GameController.state == 6) {
                        applyInput();
                    }
                    updateCharacter(g);
                } else {
                    updateItem(i);
                }
            }
        }
        if (GameController.state != 10) {
            spawnObjects();
        }
    }

    /**
     * Counts down hitTimer on each frame the player rides the water at or below bounceSpeed; it is
     * refilled only after a crash or in spawnAtStart, so short slow spells add up. At zero the
     * player crashes into state 6 and stops.
     */
    private final void updateSinking() {
        try {
            if (!inAir && GameController.state != 10 && velX[0] <= bounceSpeed && state[0] != 6) {
                if (hitTimer == 0) {
                    setState(0, (byte) 6);
                    figure.spawnSpray(worldX[0], worldY[0], 0);
                    velX[0] = 0;
                    hitTimer = hitDelay;
                } else {
                    hitTimer--;
                }
            }
        } catch (RuntimeException excpt) {
            System.out.println("Excep en compHundimientos");
            excpt.printStackTrace();
        }
    }

    /**
     * Spawns in three parts each frame. A kind 5 marker is placed when the track segment comes
     * within lookahead of quarterNodes. A single bubble with random contents appears when the
     * cooldown runs out. A formation is added when the camera passes spawnTimer.
     */
    private final void spawnObjects() {
        int horizon = 983040;
        int nodeIndex = 0;
        int spawnX = 0;
        int spawnY = 0;
        int lookahead = useRoadPos ? TrackView.nodeSpacing : TrackView.nodeSpacing << 1;
        if (GameController.checkpointCount < 4 && track.segment + lookahead >=
                track.quarterNodes) {
            int nodeAt = useRoadPos ? track.quarterNodes
                    : track.segment + TrackView.nodeSpacing;
            int slot = spawnItem(5, track.getNodeX(nodeAt),
                    track.getNodeY(nodeAt), (byte) 5);
            if (slot == -1) {
                return;
            }
            if (useRoadPos) {
                baseVx[slot] = track.quarterNodes;
            } else {
                velX[slot] = velX[0] >> 1;
                worldX[slot] = track.getNodeX(nodeAt);
                worldY[slot] = track.getNodeY(nodeAt) + hoverOffset;
            }
            // Moves the next marker threshold on: with checkpointCount 0 and 400 nodes it becomes
            // 200, and after the count rises to 1 the next threshold is 300.
            track.quarterNodes = (GameController.checkpointCount + 2) * track.totalNodes
                    / 4;
            if (GameController.state == 2 && GameController.checkpointCount < 4) {
                GameController.checkpointCount++;
            }
        }
        if (spawnCooldown > 0) {
            spawnCooldown--;
        } else {
            // Contents of the single bubble by roll, with level 0: under 20 kind 2, 20 to 35 kind
            // 3, 36 to 59 kind 4, 60 to 85 kind 8, 86 to 95 kind 7, else empty. A higher level
            // narrows the kind 3 band and widens the kind 4 band.
            spawnCooldown = PMIDlet.randomInt(spawnCooldownBase, spawnCooldownBase + 30);
            int kindPick = 1;
            int roll = PMIDlet.randomInt(0, 100);
            if (roll < 20) {
                kindPick = 2;
            } else if (roll < 36 - GameController.level) {
                kindPick = 3;
            } else if (roll < 60 + (GameController.level << 1)) {
                kindPick = 4;
            } else if (roll < 86) {
                kindPick = 8;
            } else if (roll < 96) {
                kindPick = 7;
            }
            // The spawn point lies horizon / pixelsPerNode nodes ahead of the current segment; a
            // bubble is added only if that node is before the last node, since groundAt reads node
            // + 1.
            int nodeOffset = horizon / track.pixelsPerNode;
            nodeIndex = track.segment + nodeOffset;
            spawnX = track.getNodeX(nodeIndex);
            spawnY = track.getNodeY(nodeIndex) + 491520;
            if (nodeIndex < track.totalNodes - 1) {
                spawnItem(1, spawnX, spawnY - 1310720, (byte) kindPick);
            }
        }
        // nodeIndex is still 0 when the cooldown branch did not run this frame, and spawnY is 0
        // then too, which triggers recomputing the spawn point.
        if (GameController.cameraX > spawnTimer && nodeIndex < track.totalNodes - 1) {
            if (spawnY == 0) {
                int nodeA = horizon / track.pixelsPerNode;
                int nodeB = track.segment + nodeA;
                spawnX = track.getNodeX(nodeB);
                spawnY = track.getNodeY(nodeB);
            }
            int roll = PMIDlet.randomInt(0, 100);
            // Under 15: two bubbles two columns apart holding kind 2 or 4 by roll parity, with a
            // kind 3 bubble in the middle column.
            if (roll < 15) {
                int baseY = spawnY - 655360;
                int kindPick2 = roll % 2 == 0 ? 2 : 4;
                for (int col = 0; col < 2; col++) {
                    spawnItem(1, spawnX + 131072 * col * 2,
                            baseY, (byte) kindPick2);
                }
                spawnItem(1, spawnX + 131072, baseY, (byte) 3);
            } else if (roll < 50) {
                int baseY = spawnY - 217088;
                int count = PMIDlet.randomInt(3, 6);
                for (int col = 0; col < count; col++) {
                    if (col % 2 == 0) {
                        spawnItem(1, spawnX + 131072 * col,
                                baseY, (byte) 1);
                    } else {
                        spawnItem(2, spawnX + 131072 * col,
                                baseY, (byte) 2);
                    }
                }
            } else if (roll < 70) {
                int count = PMIDlet.randomInt(4, 8);
                for (int col = 0; col < count; col++) {
                    spawnItem(2, spawnX + 131072 * col,
                            spawnY - 131072 * col, (byte) 2);
                    if (roll % 1 == 3) {
                        spawnItem(1, spawnX + 131072 * col,
                                spawnY - 131072 * col + (Figure.hitHeights[1]
                                << 1),
                                (byte) 1);
                    }
                }
            } else if (roll < 85) {
                int count = 3 + roll % 6;
                int flagA = roll % 3 == 0 ? 1 : 0;
                int flagB = roll % 3 == 1 ? 1 : 0;
                int kindV = 1;
                for (int idx = 0; idx < count; idx++) {
                    int stepX = idx * (Figure.hitWidths[1] << 12);
                    int offset = flagA != 0 ? -stepX >> 1
                            : flagB != 0 ? stepX >> 1 : 0;
                    if (idx == count - 1) {
                        kindV = roll % 2 == 0 ? 3 : 2;
                        offset -= Figure.hitWidths[1] << 12;
                    }
                    spawnItem(1, spawnX + stepX, spawnY + offset,
                            (byte) kindV);
                }
            } else if (roll < 90 + GameController.level && GameController.state == 6) {
                int nodeAt = track.segment + TrackView.nodeSpacing;
                int slot = spawnItem(6, track.getNodeX(nodeAt),
                        track.getNodeY(nodeAt), (byte) 6);
                if (slot == -1) {
                    return;
                }
                if (useRoadPos) {
                    baseVx[slot] = track.quarterNodes;
                } else {
                    velX[slot] = velX[0] >> 1;
                    worldX[slot] = track.getNodeX(nodeAt);
                    worldY[slot] = track.getNodeY(nodeAt);
                }
            }
            // The next formation waits for the camera to move 240 plus a random spawnInterval to
            // spawnInterval + 30 further.
            spawnTimer += 240 + PMIDlet.randomInt(spawnInterval,
                    spawnInterval + 30);
        }
    }

    /**
     * Does nothing when the state is unchanged, so the side effects run only on entry. For the
     * player, entering 5 restarts the spin count and entering 6 zeroes momentum, targetVy,
     * jumpBoost and netSpeed.
     */
    public final void setState(final int index, final byte newState) {
        try {
            if (newState != state[index]) {
                if (index == 0) {
                    state[index] = newState;
                    if (newState == 5) {
                        spin = 0;
                    }
                    if (newState == 6) {
                        momentum = 0;
                        targetVy = 0;
                        jumpBoost = 0;
                        netSpeed = 0;
                    }
                } else if (index != 0) {
                    state[index] = newState;
                }
            }
        } catch (RuntimeException excpt) {
            System.out.println("Excep en cambiaEstado");
            excpt.printStackTrace();
        }
    }

    private final void updateItem(final int index) {
        try {
            byte kindOf = kind[index];
            int bump = 0;
            switch (kindOf) {
                case 1:
                    // The bubble moves its wobble one step per frame and reverses its horizontal
                    // drift after reaching 5 or -5, so after the first swing each half swing lasts
                    // 11 frames.
                    switch (direction[index]) {
                        case 3:
                            if (wobble[index] < 5) {
                                wobble[index]++;
                                break;
                            } else {
                                baseVx[index] = -baseVx[index];
                                direction[index] = 4;
                                break;
                            }
                        case 4:
                            if (wobble[index] > -5) {
                                wobble[index]--;
                                break;
                            } else {
                                baseVx[index] = -baseVx[index];
                                direction[index] = 3;
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 2:
                case 3:
                case 4:
                    // Items released from a bubble get a constant vertical offset each frame,
                    // upward for kind 2 and downward for kinds 3 and 4, because velY is rebuilt
                    // from baseVy every frame.
                    if (hit[index]) {
                        bump = 1;
                    }
                    break;
                case 5:
                case 6: {
                    // Ground-following kinds keep hoverOffset below the ground line for kind 5 or
                    // half of it above for kind 6. With useRoadPos they are read from the node
                    // stored in baseVx; otherwise they move at half the player's speed. If
                    // groundAt throws, the old height is kept.
                    int offset = kindOf == 5 ? hoverOffset : -hoverOffset >> 1;
                    if (useRoadPos) {
                        worldX[index] = track.getNodeX(baseVx[index]);
                        worldY[index] = track.getNodeY(baseVx[index])
                                + offset;
                        break;
                    } else {
                        velX[index] = velX[0] >> 1;
                        worldX[index] += velX[index];
                        int oldY = worldY[index];
                        try {
                            worldY[index] =
                                groundAt(index, worldX[index] / track.pixelsPerNode)
                                + offset;
                            break;
                        } catch (Exception ex) {
                            worldY[index] = oldY;
                            ex.printStackTrace();
                            break;
                        }
                    }
                }
                default:
                    break;
            }
            // Other items use their base speed plus whatever part of the player's speed exceeds
            // hangLimit / 2, with the vertical part also multiplied by track.speed >> 14. While
            // celebrating they are not moved at all.
            if (kindOf != 5 && kindOf != 6 && !celebrating) {
                velX[index] = velX[0] > hangLimit >> 1
                        ? baseVx[index]
                        + (velX[0] - (hangLimit >> 1))
                        : baseVx[index];
                velY[index] = velX[0] > hangLimit >> 1
                        ? baseVy[index]
                        + (velX[0] - (hangLimit >> 1))
                        * (track.speed >> 14)
                        : baseVy[index];
                if (bump != 0) {
                    if (kindOf == 2) {
                        velY[index] -= accel << 2;
                    } else {
                        velY[index] += accel * 6;
                    }
                }
                worldX[index] += velX[index];
                worldY[index] += velY[index];
            }
            if (animIndex[index] < animFrames[kindOf].length - 1) {
                animIndex[index]++;
            } else {
                animIndex[index] = 0;
            }
            // Items that have scrolled left of the camera are freed for reuse.
            if (worldX[index] >> 12 < GameController.cameraX) {
                active[index] = false;
            }
        } catch (RuntimeException excpt) {
            System.out.println("Excep en acciones objetos2");
            excpt.printStackTrace();
        }
    }

    private final void applyInput() {
        try {
            byte dir = direction[0];
            int hang = hangLimit;
            // Clearing jumpBoost here limits a jump impulse to the frame in which jump sets it.
            jumpBoost = 0;
            if (state[0] == 4) {
                jump();
            } else if (state[0] == 9) {
                beginDive();
            }
            switch (dir) {
                case 0:
                    // Stops the player when 0 <= velX[0] < 8192, that is when velX[0] >> 13 is 0,
                    // unless crouching or in the air.
                    if (!inAir && state[0] != 3 && velX[0] >> 1 >> 12 == 0L) {
                        velX[0] = 0;
                        if (state[0] != 6) {
                            setState(0, (byte) 0);
                        }
                    }
                    break;
                case 1:
                    // Crouching (state 3) is entered only from states 0, 1 and 2; releasing it
                    // through direction 2 sets state 4, which the next applyInput turns into a
                    // jump.
                    if (state[0] != 0 && state[0] != 1 && state[0] != 2) {
                        break;
                    }
                    setState(0, (byte) 3);
                    break;
                case 2:
                    if (state[0] == 3) {
                        setState(0, (byte) 4);
                    }
                    break;
                case 3:
                    // Direction 3 on the water pushes with a full kick while netSpeed is under
                    // hangLimit. In the air during jump or spin it rotates by -20, or ramps by 3
                    // per frame when turnWithKeys is set. Passing -340 in one spin scores a trick
                    // and 100 points.
                    if (state[0] != 0 && state[0] != 1 && state[0] != 2) {
                        if ((state[0] != 4 && state[0] != 5) || !aboveWater) {
                            break;
                        }
                        turnRate = turnWithKeys ? turnRate - 3 : -20;
                        if (turnRate < -20) {
                            turnRate = -20;
                        }
                        if (!turnWithKeys) {
                            tilt += turnRate;
                            if (tilt < 0) {
                                tilt += 360;
                            }
                            spin += turnRate;
                            if (spin < -340) {
                                figure.spawnSpray(worldX[0], worldY[0], -100);
                                SignCanvas.createSign(120, 370, 120, 267, 20,
                                        PMIDlet.textResource.getEntry((byte) 60), 14540253, (byte) 16, false);
                                GameController.trickCount++;
                                GameController.score += 100;
                                spin = 0;
                            }
                        }
                        setState(0, (byte) 5);
                        break;
                    }
                    setState(0, (byte) 1);
                    if (netSpeed < hang) {
                        lateralPush += kick;
                    }
                    break;
                case 4:
                    // Direction 4 mirrors direction 3, but the push on the water is only half a
                    // kick, and spins past 340 score the other trick label.
                    if (state[0] != 1 && state[0] != 2 && state[0] != 0) {
                        if ((state[0] != 4 && state[0] != 5) || !aboveWater) {
                            break;
                        }
                        turnRate = turnWithKeys ? turnRate + 3
                                : 20;
                        if (turnRate > 20) {
                            turnRate = 20;
                        }
                        if (!turnWithKeys) {
                            tilt += turnRate;
                            if (tilt > 359) {
                                tilt -= 360;
                            }
                            spin += turnRate;
                            if (spin > 340) {
                                figure.spawnSpray(worldX[0], worldY[0], -100);
                                GameController.trickCount++;
                                SignCanvas.createSign(120, 370, 120, 267, 20,
                                        PMIDlet.textResource.getEntry((byte) 61), 14540253, (byte) 16, false);
                                GameController.score += 100;
                                spin = 0;
                            }
                        }
                        setState(0, (byte) 5);
                        break;
                    }
                    setState(0, (byte) 2);
                    if (netSpeed > -hang) {
                        lateralPush -= kick >> 1;
                    }
                    break;
                default:
                    break;
            }
        } catch (RuntimeException excpt) {
            System.out.println("Excep en accionesPersonajes");
            excpt.printStackTrace();
        }
    }

    /**
     * Only acts on the water; inAir is set only when already above the ground line. With
     * chargeEnabled the charge is forced to 8, giving the full -itemSpeedY[0] boost. Otherwise an
     * external jumpCharge of 4 gives half of it, and the charge is used up either way.
     */
    private final void jump() {
        if (!inAir) {
            if (aboveWater) {
                inAir = true;
            }
            if (chargeEnabled) {
                jumpCharge = maxCharge;
            }
            jumpBoost = -(jumpCharge * itemSpeedY[0]) / maxCharge;
            jumpCharge = 0;
            figure.spawnSpray(worldX[0], worldY[0], 2);
        }
    }

    /**
     * A dive starts only when whole vertical speed is between -8 and 8 and the board is within 45
     * degrees of level. The player is then lifted by 2/7 of the base jump speed and bobOffset
     * starts at twice that, so updateCharacter counts it back up to zero. Otherwise it drops back
     * to state 4 without setState's side effects.
     */
    private final void beginDive() {
        if (!diving) {
            if (velY[0] >> 12 < 9L && velY[0] >> 12 > -9L
                    && (tilt > 315 || tilt < 45)) {
                diving = true;
                velY[0] = -(2 * itemSpeedY[0]) / 7;
                figure.animStep = (int) velY[0] << 1;
                figure.bobOffset = figure.animStep;
                figure.frameBase = 0;
            } else {
                state[0] = 4;
                diving = false;
            }
        }
    }

    public final void paintFido(final Graphics g) {
        int screenX = (worldX[0] >> 12) - GameController.cameraX;
        int screenY = (worldY[0] >> 12) - GameController.cameraY;
        try {
            // A crashed player is drawn at a fixed angle of -40; if drawing throws, the player is
            // put into state 6 and drawn again at that angle.
            if (state[0] == 6) {
                drawAngle = -40;
            }
            figure.paintFigure(g, screenX, screenY, drawAngle);
        } catch (RuntimeException excpt) {
            System.out.println(new StringBuffer().append("error pintando fido, ang: ").append(drawAngle)
                    .append(" u otra excepcion").toString());
            excpt.printStackTrace();
            setState(0, (byte) 6);
            figure.paintFigure(g, screenX, screenY, -40);
        }
    }

    public final void paintItems(final Graphics g) {
        try {
            for (int i = 1; i < 13; i++) {
                if (active[i]) {
                    int screenX = (worldX[i] >> 12) - GameController.cameraX;
                    int screenY = (worldY[i] >> 12) - GameController.cameraY;
                    // Bubbles are drawn first and then their contents, using the first frame of
                    // the contents' row. Kinds without a case, such as 7 and 8, are not drawn on
                    // their own, since popBubble collects those instead of spawning them.
                    byte frame = animFrames[kind[i]][animIndex[i]];
                    switch (kind[i]) {
                        case 1:
                            figure.burbSheet.draw(g, frame, screenX, screenY,
                                    0, (byte) 17);
                            if (state[i] != 1) {
                                try {
                                    figure.objectSheet.draw(g,
                                            animFrames[state[i]][0], screenX,
                                            screenY, 0, (byte) 17);
                                } catch (RuntimeException excpt) {
                                    excpt.printStackTrace();
                                }
                            }
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 6:
                            figure.objectSheet.draw(g, frame, screenX, screenY,
                                    0, (byte) 17);
                            break;
                        case 5:
                            figure.checkSheet.draw(g, frame,
                                    screenX - spriteOffsets[frame], screenY, 0,
                                    (byte) 2);
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (RuntimeException excpt) {
            System.out.println("excep en pintaobjetos");
            excpt.printStackTrace();
        }
    }
}
