/*
 * Builds and animates a side-scrolling track as a line of nodes, draws it, and tracks which node
 * the player is on. buildTrack must run first: it allocates the node arrays, sets the starting
 * positions and angles, and picks the starting motion values from a preset. Each paintRoad call
 * runs advance, which steps speed, velocity, curvature and tilt toward their targets, fires
 * scheduled events and checkpoints, and recomputes y and angle for the window of nodes around
 * segment. updateSegment moves segment as the player's x passes node x values and carries the
 * wave's baseline and phase along. Positions are fixed point with shift fractional bits, and in
 * flat mode the y and angle arrays hold only a window indexed relative to firstVisible.
 */
package fido;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TrackView {
	private PMIDlet host;
	/**
	 * Number of fractional bits in fixed-point values; 1 << 12 = 4096 is one screen pixel once
	 * paintRoad shifts back down.
	 */
	private int shift = 12;
	
	/**
	 * posiciones x de los nodos de la pista
	 */
	public int[] nodeX;
	
	/**
	 * posiciones y de los nodos de la pista
	 */
	public int[] nodeY;
	
	/**
	 * Preset node positions, copied only when the track is neither generated nor flat; buildTrack
	 * sets them to null afterwards.
	 */
	public int[] initialX = new int[0];
	public int[] initialY = new int[0];
	
	/**
	 * angulo formado entre cada pareja de puntos
	 */
	public int[] angles;
	
	/**
	 * tramo en el que se encuentra el jugador
	 */
	public int segment = 0;
	
	private final int segmentsPerBlock = 4;
	
	/**
	 * Sine times 1000 from 0 to 90 degrees in 5-degree steps, indexed by angle / 5; lookupSin
	 * mirrors the other quadrants onto these 19 entries.
	 */
	private final int[] sinTable = { 0, 87, 174, 259, 342, 423, 500, 574, 643, 707, 766, 819, 866, 906, 940, 966, 985, 996,
			1000 };
	
	/**
	 * tangente * 1000 para cada angulo, en pasos de 5 grados
	 */
	private final int[] distanceTable = { 0, 87, 176, 268, 364, 466, 577, 700, 839, 1000, 1192, 1428, 1732, 2145, 2747,
			3732, 5671, 11430, 30000, 32000 };
	
	public boolean looping = false;
	public boolean visible = true;
	
	public int playerStartX;
	public int playerStartY;
	/**
	 * When set, buildTrack builds the track from random segment-type patterns instead of the flat
	 * or preset layout.
	 */
	private boolean generated = false;
	/**
	 * When set, getNodeX computes x from the index alone, and the y and angle arrays are a sliding
	 * window offset by firstVisible.
	 */
	private boolean flatTrack = true;
	/**
	 * Gates the per-frame advance call in paintRoad.
	 */
	private boolean pendingUpdate = true;
	

	
	public final int startX =  0 << shift;
	public final int startY =  0 << shift;
	
	/**
	 * One segment-type code per node; in generated mode each code indexes typeWeights, segRise,
	 * segOffsetX and segOffsetY to find that node's step.
	 */
	private byte[] segTypes;
	private byte[] typeWeights = new byte[0];
	private byte[] segRise = new byte[0];
	private int[] segOffsetX = new int[0];
	private int[] segOffsetY = new int[0];
	private final byte firstType =  0;
	private final byte secondType =  1;
	/**
	 * A candidate type may follow the previous node only when its typeLimits entry equals the
	 * previous type's typeNext entry.
	 */
	private int[] typeLimits = new int[0];
	private int[] typeNext = new int[0];
	public static boolean enabled = true;
	private boolean ready = false;

	private final byte[] patternFlat = new byte[] { 3, 4, 12, 0, 0, 11 };
	private final byte[] patternRise = new byte[] { 10, 10, 10, 0, 0, 6 };
	private final byte[] patternDip = new byte[] { 12, 10, 0, 8, 6, 13, 0 };
	private final byte[] patternShort = new byte[] { 1, 9 };
	private final byte[] patternJump = new byte[] { 7, 8 };
	private final byte[] patternTwo = new byte[] { 2, 4 };
	private final byte[] patternLong = new byte[] { 11, 5 };
	/**
	 * Each pattern is a run of segment-type codes copied into segTypes one after another.
	 */
	private final byte[][] patterns = new byte[][] { patternFlat, patternRise, patternDip, patternShort, patternJump,
			patternTwo, patternLong };
	
	/**
	 * Compared with typeNext of the previous node's type when a pattern is drawn.
	 */
	private int[] patternFlag = new int[] { 0, 0, 1, 0, 0, 1, 0 };
	private int[] patternMask = new int[] { 0, 1, 0, 0, 0, 1, 1 };
	
	private boolean useRandomPattern = true;
	private boolean usePatterns =  true;
	/**
	 * Pattern index drawn last, used to count consecutive draws of patterns with index above 2.
	 */
	private byte lastType =  -1;
	public boolean finished = false;
	/**
	 * Phase of the wave at the current segment, in degrees 0 to 359; advance moves it by tilt / 10
	 * each frame.
	 */
	private int heading = 90;
	
	/**
	 * velocidad de incremento de la velocidad
	 */
	public final int minStep = SignCanvas.scale(5 << shift - 5);
	public final int stepCount = 2;
	/**
	 * shift - 1 binds before <<, so this is scale(2 << 11) = scale(4096), and minStep above is
	 * scale(5 << 7) = scale(640). advance uses minStep for speed, speedStep for curvature and
	 * angleStep for tilt.
	 */
	public final int speedStep = SignCanvas.scale(2 << shift - 1);
	public final int angleStep = 15;
	
	/**
	 * At spacing 12, pixelsPerNode is 20 px (81920 in fixed point), totalNodes is 48000 / 20 =
	 * 2400 and visibleNodes is 31; at spacing 6 these are 40 px, 1200 and 19.
	 */
	public static final int nodeSpacing = PMIDlet.lowDetail ? 6 : 12;
	public final int pixelsPerNode = (240 << shift) / nodeSpacing;
	/**
	 * generated and flatTrack are declared above this line, so their initial values are the ones
	 * read here.
	 */
	public final int totalNodes = (!generated && !flatTrack ? initialX.length : (48000 << shift) / pixelsPerNode);
	private final int visibleNodes = flatTrack ? (nodeSpacing << 1) + 7 : totalNodes;
	
	/**
	 * velocidad del circuito interna
	 */
	public int speed = 0 << shift;
	/**
	 * In advance, speed sets the baseline slope, (speed / nodeSpacing) * 16 per node; velocity
	 * scales the 1000-based sine into the y offset; curvature is the wave length in fixed-point
	 * pixels; tilt drives heading.
	 */
	public int velocity = 32;
	public long curvature = 200 << shift;
	public int tilt = 1;
	/**
	 * advance recomputes nodes from segment - windowNodes to segment + windowNodes - 1, so 15 on
	 * each side at spacing 12.
	 */
	public static final int windowNodes = nodeSpacing + 3;
	
	/**
	 * Never reassigned in this class, so events[0] is the only row read or scheduled.
	 */
	private int activeEvent = 0;
	private final int laneTotal = 4;
	public final int minIndex =  0;
	public final int stepIndex =  1;
	public final int typeIndex =  2;
	public final int kindCount =  3;
	public final int kindTotal =  4;
	public final String[] eventNames = { "EV_PEND", "EV_AMP", "EV_LONG", "EV_AV", "EV_CUART" };
	private final byte eventPend =  0;
	private final byte eventAmp =  1;
	private final byte eventLong =  2;
	/**
	 * Indices into presets, returned by chooseEvent for type-4 events.
	 */
	private final byte typeSurf =  0;
	private final byte typeSnow =  1;
	private final byte typeBruta =  2;
	private final byte typePlana =  3;
	private final byte typeRepecho =  4;
	private final int eventCount = 5;
	
	/**
	 * Each preset row is {target speed, velocity, curvature, tilt}; the surf speed works out to
	 * 21600.
	 */
	private final int[] presetSurf = { 2 * 900 * 12, 50, 56 << shift, -300 };
	private final int[] presetSnow = { 41 * 600, 282, 128 << shift, -10 };
	private final int[] presetBruta = { 32672, 456, 199 << shift, -10 };
	private final int[] presetPlana = { 0, 0, 0 << shift, 0 };
	private final int[] presetRepecho = { -2264, 94, 128 << shift, -10 };
	private final int[][] presets;
	public final String[] surfaceNames = { "OLA_SURF", "OLA_SNOW", "OLA_BRUTA", "OLA_PLANA", "OLA_REPECHO" };
	
	/**
	 * Targets set by events; advance moves each live value one step toward its target per frame.
	 */
	private int targetSpeed;
	private int targetVelocity;
	private int targetCurvature;
	private int targetTilt;
	/**
	 * Target for ActorManager.baseOffset, nonzero only while a preset-4 event is in force.
	 */
	private int boost = 0;
	private Image bgImage;
	public int bonus = 0;
	public int lap = 0;
	public int hits = 0;
	/**
	 * Half of this value lowers the background image in paintBackground.
	 */
	public int cameraY = 0;
	public int shake = 0;
	
	/**
	 * Set when an event fires and cleared each time updateSegment moves forward a node.
	 */
	private boolean eventActive = false;
	public int eventType;
	public int eventParam;
	public int eventStart;
	/**
	 * Rows of {trigger marker, event type, parameter}; the marker is compared with elapsed when
	 * eventDriven is set and with segment otherwise.
	 */
	private int[][] events;
	
	/**
	 * Frame count from advance, used as the event marker in event-driven mode.
	 */
	private int elapsed = 0;
	/**
	 * Pixel distance after which non-event-driven mode fires the pending event at once; at 20 px
	 * per node this is 240 nodes.
	 */
	private final int threshold = 4800;
	private final int laneOffset = 2;
	private final boolean useShadow = true;
	private final boolean useGlow = true;
	private boolean eventDriven = true;
	
	/**
	 * Node distance between checkpoints, 600 at spacing 12.
	 */
	public int quarterNodes;
	private int bgColor;
	private final int[] bgColors = { 10009591, 24229, 2860527, 16054527, 7542807 };
	private int bgWidth;
	private int bgHeight;
	public int screenHeight = 320;

	public TrackView(PMIDlet midlet) {
		// Row 0 is replaced by buildTrack and chooseEvent before advance reads it.
		int[][] defaultEvents = new int[][] { { 0, 0, 24600 }, { 0, 1, 0 }, { 0, 2, 128 << shift }, { 0, 3, -10 },
				{ 10, 1, 282 }, { 200, 4, 0 }, { 500, 4, 1 } };
		events = defaultEvents;
		// Row order matches typeSurf through typeRepecho, so those values index this array.
		presets = new int[][] { presetSurf, presetSnow, presetBruta, presetPlana, presetRepecho };
		host = midlet;
	}

	/**
	 * Creates the track and calculates his points
	 */
	public final void buildTrack() {
		// In flat mode these hold only the visible window, 31 entries at spacing 12, not the whole
		// track.
		nodeX = new int[visibleNodes];
		nodeY = new int[visibleNodes];
		// Resetting firstVisible makes relative and absolute indices equal while the start is laid
		// out.
		firstVisible = 0;
		// Same baseline formula as advance, so the initial base matches the wave at this segment;
		// speed still holds its previous value here, 0 on the first call.
		int startBase = startY + ((speed / nodeSpacing) * 16 * segment);
		prevBaseY = startBase;
		nextBaseY = startBase;
		baseY = startBase;
		
		if (generated) {
			//seed and calculate slope for nodes
			try {
				if (useRandomPattern) {
					// Generar posibles curvas
					segTypes = new byte[visibleNodes];
					if (usePatterns) {
						byte patternIndex = 0;
						int runLength = 0;
						for (int node = 0; node < visibleNodes;) {
							try {
								// The first node compares against a random value from randomInt(0,
								// 2); later nodes compare against typeNext of the previous node's
								// type.
								int compare = node == 0 ? PMIDlet.randomInt(0, 2) : typeNext[segTypes[node - 1]];
								// A redraw happens only after more than two consecutive high-index
								// patterns, so until then the first draw is kept whatever its
								// flag.
								do {
									patternIndex = (byte) PMIDlet.randomInt(0, patterns.length);
								} while(!(node == 0) && !(patternFlag[patternIndex] == compare) && (runLength > 2));
								if (runLength > 2) {
									runLength = 0;
								}
								// Counts runs where both this pattern and the last have index
								// above 2; any other draw restarts the count.
								if (patternIndex > 2 && lastType > 2) {
									runLength++;
								} else {
									runLength = 0;
								}
								lastType = patternIndex;
							} catch (RuntimeException e) {
								e.printStackTrace();
							}
							// The last pattern is cut short when it would run past visibleNodes.
							for (int step = 0; node < visibleNodes && step < patterns[patternIndex].length; step++) {
								segTypes[node++] = patterns[patternIndex][step];
							}
						}
					} else {
						// Fixed opening types 3 and 4; after that each type is drawn until it
						// chains with its predecessor, and type 13 may not follow types 1 or 5.
						segTypes[0] = 3;
						segTypes[1] = 4;
						for (int node = 2; node < segTypes.length; node++) {
							byte candidate;
							do {
								candidate = (byte) PMIDlet.randomInt(0, typeWeights.length);
							} while((typeLimits[candidate] != typeNext[segTypes[node - 1]]) || ((candidate == 13) && ((segTypes[node - 1] == 1) || (segTypes[node - 1] == 5))));
							segTypes[node] = candidate;
						}
					}
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			
			setNodeX(0, startX);
			setNodeY(0, startY);
			
			try {
				for (int node = 0; node < segTypes.length - 1; node++) {
					byte type = segTypes[node];
					byte width = typeWeights[type];
					int rise = segRise[type];
					// A positive segOffsetX trims the left of the step and a negative one trims
					// the bottom; a positive segOffsetY trims width and a negative one reduces
					// rise. Example: width 10, rise 4, segOffsetX 2, segOffsetY -1 gives dx 8, dy
					// 3.
					int cutLeft = segOffsetX[type] > 0 ? segOffsetX[type] : 0;
					int cutBottom = segOffsetX[type] > 0 ? 0 : -segOffsetX[type];
					int usableWidth = segOffsetY[type] > 0 ? width - segOffsetY[type] : width;
					int usableRise = segOffsetY[type] > 0 ? rise : rise + segOffsetY[type];
					int dx = usableWidth - cutLeft;
					int dy = usableRise - cutBottom;
					setNodeX(node + 1, getNodeX(node) + (dx << shift));
					setNodeY(node + 1, getNodeY(node) + (dy << shift));
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		} else {
			try {
				if (flatTrack) {
					setNodeX(0, startX);
					setNodeY(0, startY);
					for (int node = 1; node < visibleNodes; node++) {
						// Each step is 240 / nodeSpacing pixels, the same as pixelsPerNode, so
						// these x values agree with what getNodeX computes from the index in flat
						// mode.
						setNodeX(node, getNodeX(node - 1) + ((240 / nodeSpacing) << shift));
						// 12 + 1 pixels per node, so node n starts 13n pixels below startY;
						// advance overwrites these on its first run.
						setNodeY(node, startY + (12 * (node << shift)) + (node << shift));
					}
				} else {
					int node;
					for (node = 0; node < initialX.length; node++) {
						setNodeX(node, initialX[node]);
						setNodeY(node, initialY[node]);
					}
					for (node = 0; node < visibleNodes; node++) {
						// Preset heights are stretched four times vertically.
						setNodeY(node, getNodeY(node) * 4);
					}
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		
		// Drops the seed arrays and requests collection once their values are copied.
		initialX = null;
		initialY = null;
		System.gc();
		
		//try to calculate angle for points
		angles = new int[visibleNodes];
		for (int node = 0; node < visibleNodes - 1; node++) {
			// Screen y grows downward, so dy is positive when the next node is higher on screen.
			setAngle(node, computeAngle(getNodeY(node) - getNodeY(node + 1), getNodeX(node + 1) - getNodeX(node)));
		}
		
		// The result is always a preset index: with custom chosen, type 4 matches no case and
		// value stays 0; otherwise value is one of the five preset constants.
		int preset = chooseEvent(4, 0, true);
		// Base speed is 25000 plus a random amount that grows with level, before scaling.
		targetSpeed = 25000 + PMIDlet.randomInt(0, GameController.level * 2000);
		speed = 	  targetSpeed     = SignCanvas.scale(targetSpeed);
		// Velocity is half the preset velocity plus a level / maxLevels share of that half; preset
		// 1 (282) gives scale(141) at level 0.
		velocity =    targetVelocity  = SignCanvas.scale(presets[preset][1] >> 1) + GameController.level * SignCanvas.scale(presets[preset][1] >> 1) / GameController.maxLevels;
		curvature =   targetCurvature = SignCanvas.scale(presets[preset][2]);
		tilt = 		  targetTilt 	  = presets[preset][3];
		
		// Replaces what chooseEvent scheduled: the first event is a tilt event keeping the current
		// tilt, and since elapsed restarts at 0 it fires at marker segment + 5.
		events[0][0] = segment + 5;
		events[0][1] = 3;
		events[0][2] = tilt;
		elapsed = 0;
		quarterNodes = totalNodes / 4;
	}

	public final void tick(int frame) {
	}

	public final void loadBackground(int index) {
		final int[] backgrounds = { 0, 1, 2, 3, 4, 0, 1, 2, 3, 4 };
		// The image is reloaded only when needsRedraw is set, so bgImage must already be loaded
		// when it is not, or the size reads below throw.
		if (GameController.needsRedraw) {
			bgImage = null;
			System.gc();
			try {
				bgImage = Image.createImage("/fido/png/bg_" + backgrounds[index] + ".png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// backgrounds folds indices 0 to 9 onto five images and colors.
		bgColor = bgColors[backgrounds[index]];
		bgWidth = bgImage.getWidth();
		bgHeight = bgImage.getHeight();
	}

	public final void paintBackground(Graphics graphics) {
		try {
			graphics.setColor(bgColor);
			graphics.fillRect(0, 0, 240, 320);
			// Half-speed horizontal parallax; for non-negative cameraX the first tile starts
			// between -bgWidth and 0, and tiles repeat until x reaches 240.
			int x = -((GameController.cameraX >> 1) % bgWidth);
			int bottom = 320 - (cameraY >> 1);
			// The image never rises above the bottom edge; only a negative cameraY moves it down,
			// for example cameraY -100 gives bottom 370.
			if (bottom < 320) {
				bottom = 320;
			}
			while (x < 240) {
				graphics.drawImage(bgImage, x, bottom - bgHeight, Graphics.TOP | Graphics.LEFT);
				x += bgWidth;
			}
		} catch (RuntimeException e) {
			System.out.println("excep en fondo");
			e.printStackTrace();
		}
	}

	public final void paintRoad(Graphics graphics) {
		try {
			// Node y values are recomputed here, before drawing, so each frame paints the current
			// wave.
			if (pendingUpdate && !GameController.paused) {
				advance();
			}
			int roadColor = 13037055;
			int backColor = 7510207;
			int prevX = (getNodeX(firstVisible) >> shift) - GameController.cameraX;
			int prevY = (getNodeY(firstVisible) >> shift) - GameController.cameraY;
			for (int node = firstVisible; node < lastVisible - 2; node++) {
				int nextX = (getNodeX(node + 1) >> shift) - GameController.cameraX;
				int nextY = (getNodeY(node + 1) >> shift) - GameController.cameraY;
				graphics.setColor(roadColor);
				// Fills from the lower endpoint of each step to the screen bottom; the triangle
				// then fills the wedge under the sloped edge, with its third corner below the
				// higher endpoint.
				graphics.fillRect(prevX, Math.max(prevY, nextY), nextX - prevX, 320 - Math.max(prevY, nextY));
				graphics.fillTriangle(prevX, prevY, nextX, nextY, prevY > nextY ? nextX : prevX,
						Math.max(prevY, nextY));
				graphics.setColor(0);
				graphics.drawLine(prevX, prevY, nextX, nextY);
				prevX = nextX;
				prevY = nextY;
			}
			if (!PMIDlet.lowDetail) {
				// The back layer takes x one node behind and y one node ahead of firstVisible, and
				// in flat mode getNodeX accepts the -1 index.
				int backX = (getNodeX(firstVisible - 1) >> shift) - GameController.cameraX;
				int backY = (getNodeY(firstVisible + 1) >> shift) - GameController.cameraY;
				// Moves each back-layer y halfway toward the bottom edge, for example 120 becomes
				// 220.
				backY += (320 - backY) >> 1;
				for (int node = firstVisible; node < lastVisible - 2; node++) {
					if (node % 2 == 0) {
						// Each back-layer step spans two nodes; its y index is clamped to
						// lastVisible - 1.
						int nextBackX = (getNodeX(node + 2 - 1) >> shift) - GameController.cameraX;
						int lastIndex = node + 2 + 1;
						if (lastIndex > lastVisible - 1) {
							lastIndex = lastVisible - 1;
						}
						int nextBackY = (getNodeY(lastIndex) >> shift) - GameController.cameraY;
						nextBackY += (320 - nextBackY) >> 1;
						graphics.setColor(backColor);
						graphics.fillRect(backX, Math.max(backY, nextBackY), nextBackX - backX,
								320 - Math.max(backY, nextBackY));
						graphics.fillTriangle(backX, backY, nextBackX, nextBackY, backY > nextBackY ? nextBackX : backX,
								Math.max(backY, nextBackY));
						graphics.setColor(0);
						graphics.drawLine(backX, backY, nextBackX, nextBackY);
						backX = nextBackX;
						backY = nextBackY;
					}
					if (ActorManager.debug) {
						graphics.setColor(16777215);
					}
				}
			}
		} catch (RuntimeException e) {
			System.out.println("excep en pinta simple");
			e.printStackTrace();
		}
	}

	private int baseY;
	private int nextBaseY;
	private int prevBaseY;
	private int nextAngle;
	private int prevAngle;
	private int firstVisible;
	private int lastVisible;

	/**
	 * Recalcula las y y los angulos de los nodos visibles para obtener la linea curva
	 */
	private void advance() {
		// Frames in states 14 and 1, or with actor 0 in state 6, do not count toward event timing.
		if (GameController.state != 14 && GameController.state != 1 && ActorManager.state[0] != 6)
			elapsed++;
		// One add or subtract of 360 is enough because the change per frame is tilt / 10.
		heading += tilt / 10;
		if (heading > 359)
			heading -= 360;
		else if (heading < 0)
			heading += 360;
		// Clamped at 0 so the window never starts before the first node.
		firstVisible = segment - TrackView.windowNodes < 0 ? 0 : segment - TrackView.windowNodes;
		lastVisible = segment + TrackView.windowNodes;
		if (!eventActive || eventDriven) {
			// Without event timing, if the player has gone more than threshold pixels since the
			// last event, the pending event's trigger becomes this segment so it fires now.
			if (!eventDriven && (segment - eventStart)*(pixelsPerNode>>shift) > threshold)
				events[activeEvent][0] = segment;
					
			// The event trigger is compared with elapsed frames when eventDriven is set and with
			// the node index otherwise.
			int marker = eventDriven ? elapsed : segment;
			// Checkpoints come every quarter of totalNodes, at nodes 600, 1200, 1800 and 2400 at
			// spacing 12; the fourth sets calm targets and switches to state 10, and the others
			// show a sign and add time.
			if (GameController.state == 6 && segment >= (GameController.checkpointCount + 1) * totalNodes / 4) {
				GameController.checkpointCount++;
				if (GameController.checkpointCount == 4) {
					targetSpeed = 8000;
					targetVelocity = SignCanvas.scale(30);
					targetCurvature = SignCanvas.scale(80 << shift);
					targetTilt = -40;
					SignCanvas.postSigns = true;
					GameController.state = 10;
				} else {
					SignCanvas.clearSigns(null);
					SignCanvas.createSign(120, -50, 120, 160, 25, PMIDlet.textResource.getEntry((byte) 48),
							0, (byte) 17, true);
					GameController.timeLeft += GameController.checkpointTime;
				}
			} else if ((GameController.state == 6 || GameController.state == 2) && marker == events[activeEvent][0]) {
				// Reached only when the marker equals the trigger exactly, in state 6 or 2.
				eventStart = segment;
				eventType = events[activeEvent][1];
				eventParam = events[activeEvent][2];
				switch (eventType) {
				case 1:
					targetVelocity = eventParam;
					targetVelocity = SignCanvas.scale(targetVelocity);
					break;
				case 0:
					targetSpeed = eventParam;
					targetSpeed = SignCanvas.scale(targetSpeed);
					break;
				case 2:
	
					targetCurvature = eventParam;
					targetCurvature = SignCanvas.scale(targetCurvature);
					break;
				case 3:
					targetTilt = eventParam;
					break;
				case 4:
					int preset = eventParam;
					// Preset 3 keeps the current target speed instead of using its row value.
					targetSpeed = preset != 3 ? presets[preset][0] : targetSpeed;
					targetSpeed = SignCanvas.scale(targetSpeed);
					targetVelocity = presets[preset][1];
					// Preset 0 gets only the scaled half velocity; other presets add the level
					// share, as in buildTrack.
					targetVelocity = preset == 0 ? SignCanvas.scale(targetVelocity >> 1)
							: SignCanvas.scale(targetVelocity >> 1)
									+ GameController.level * SignCanvas.scale(targetVelocity >> 1)
											/ GameController.maxLevels;
					targetCurvature = presets[preset][2];
					targetCurvature = SignCanvas.scale(targetCurvature);
					targetTilt = presets[preset][3];
				}
	
				// Only the preset-4 event raises the offset target; any other event resets it to
				// 0.
				if (eventType == 4 && eventParam == 4)
					boost = 12 << shift;
				else
					boost = 0;
				eventActive = true;
				// Schedules the next event into events[0] with a random type.
				chooseEvent(-1, -1, true);
			} // aqui se acaba el caso de la creación del evento
	
			// Each value snaps to its target within one step, otherwise moves one step toward it
			// unless canAdjust refuses; for velocity, curvature and tilt the snap makes the
			// following step test false.
			if (Math.abs(speed - targetSpeed) < minStep)
				speed = targetSpeed;
			else if (speed < targetSpeed && canAdjust(0, true))
				speed += minStep;
			else if (speed > targetSpeed && canAdjust(0, false))
				speed -= minStep;
	
			if (Math.abs(velocity - targetVelocity) < 2)
				velocity = targetVelocity;
			if (velocity < targetVelocity && canAdjust(1, true))
				velocity += 2;
			else if (velocity > targetVelocity && canAdjust(1, false))
				velocity -= 2;
	
			if (Math.abs(curvature - targetCurvature) < speedStep)
				curvature = targetCurvature;
			if (curvature < targetCurvature && canAdjust(2, true))
				curvature += speedStep;
			else if (curvature > targetCurvature && canAdjust(2, false))
				curvature -= speedStep;
			
			if (Math.abs(tilt - targetTilt) < angleStep)
				tilt = targetTilt;
			
			if (tilt < targetTilt && canAdjust(3, true))
				tilt += angleStep;
			else if (tilt > targetTilt && canAdjust(3, false))
				tilt -= angleStep;
			
			// Rises by a quarter pixel (1024) per frame but falls by a whole pixel (4096).
			if (ActorManager.baseOffset < boost)
				ActorManager.baseOffset += 1 << (shift - 2);
			else if (ActorManager.baseOffset > boost)
				ActorManager.baseOffset -= 1 << shift;
			
		}
	
		// CALCULA RECURVA
		long step;
		int angle;
		long wavelength;
		for (int node = firstVisible; node < lastVisible; node++) {
			// Nodes per wave cycle in fixed point; curvature is a long because 200 << 12 shifted
			// again is 3355443200, past the int range.
			wavelength = (curvature << shift) / pixelsPerNode;
			// Degrees advanced per node in fixed point, 0 when the wavelength is 0. Example:
			// curvature 80 px at 20 px per node gives wavelength 4 << 12 and 90 << 12 degrees per
			// node.
			step = wavelength != 0 ? ((360 << shift) << shift) / wavelength : 0;
			// Phase of this node relative to the current segment; with 90 degrees per node, node
			// segment + 2 is at heading + 180.
			step = ((heading << shift) + (node - segment) * step) >> shift;
	
			// Wrapped into 0 to 359 so lookupSin can index its table.
			if (step > 359L)
				step %= 360L;
			else if (step < 0L)
				step = step % 360L + 360L;
			angle = (int) step;
			// Baseline slopes linearly from the base carried at segment.
			int baseY = this.baseY + ((speed / nodeSpacing) * 16) * (node - segment);
			setNodeY(node, baseY + (lookupSin(angle, -1) * velocity));
			// Keeps the base and phase of the neighbouring nodes so updateSegment can carry them
			// over and the wave stays continuous when segment changes.
			if (node == segment+1) {
				nextBaseY = baseY;
				nextAngle = angle;
			}else if (node > 0 && node == segment-1) {
				prevBaseY = baseY;
				prevAngle = angle;
			}
		}
	
		// Calcular el angulo
		for (int node = firstVisible; node < lastVisible - 1; node++)
			setAngle(node, computeAngle(getNodeY(node) - getNodeY(node + 1), getNodeX(node + 1) - getNodeX(node)));
	}

	private boolean canAdjust(int which, boolean increase) {
		boolean allowed = true;
		switch (which) {
		case 0:
			// Speed may not fall while velocity is above scale(150) and speed is below
			// scale(20000).
			if ((!increase) && (velocity > SignCanvas.scale(150)) && (speed < SignCanvas.scale(20000))) {
				allowed = false;
			}
			break;
		case 1:
			// Velocity may not rise under that same condition, or with |tilt| above 100, or above
			// 3 times the curvature in pixels when curvature exceeds scale(40), or above 1.5 times
			// it otherwise; curvature 30 px caps velocity at 45.
			if ((increase && (((velocity > SignCanvas.scale(150)) && (speed < SignCanvas.scale(20000)))
					|| (Math.abs(tilt) > 100)
					|| ((velocity > ((curvature >> shift) * 3)) && ((curvature >> shift) > SignCanvas.scale(20 * 2)))
					|| ((velocity > (((curvature * 3) >> shift) >> 1))
							&& ((curvature >> shift) <= SignCanvas.scale(20 * 2)))))) {
				allowed = false;
			}
			break;
		case 2:
			// By Java precedence this reads A || (B && C): curvature may not fall below scale(25)
			// px, nor fall while velocity is under five times curvature and curvature is under
			// scale(90) px.
			if ((!increase) && ((curvature < SignCanvas.scale(25 << shift)
					|| (velocity < ((curvature >> shift) * 5L))
					&& (curvature < ((SignCanvas.scale(90) << shift))))))
				allowed = false;
			break;
		case 3:
			// Tilt may not rise while positive, nor fall while negative with velocity above
			// scale(60); case 3 falls into the empty default.
			if ((increase && (tilt > 0)) || (!increase) && (tilt < 0 && velocity > SignCanvas.scale(20*3)))
				allowed = false;
		default:
		}
		return allowed;
	}

	private int chooseEvent(int type, int distance, boolean allowPreset) {
		int value = 0;
		int gap = 240;
		int custom = 1;
		boolean isRepecho = (eventType == 4 && eventParam == 4);
		boolean isSurf = (eventType == 4 && eventParam == 0);
		int choice = PMIDlet.randomInt(0, 100);
		// An explicit distance wins; after a repecho or surf preset the gap is 720 px, otherwise
		// it is random between 240 and 480 px.
		if (distance != -1)
			gap = distance;
		else if (isRepecho || isSurf)
			gap = 12 * 60;
		else
			gap = PMIDlet.randomInt(20 * 12, 40 * 12);
		int position;
		// In event-driven mode the next event is set by frame count; otherwise by node count, for
		// example 720 / 20 = 36 nodes ahead.
		if (eventDriven && isRepecho)
			position = elapsed + 40;
		else if (eventDriven && isSurf && choice % 2 == 0)
			position = elapsed + 60;
		else if (eventDriven)
			position = elapsed + PMIDlet.randomInt(15, 40);
		else 
			position = segment + (gap / (pixelsPerNode>>shift));
		// The chance of a preset event instead of a single-parameter one rises when the threshold
		// goes from 45 to 100 after a repecho.
		if (allowPreset) {
			int num = isRepecho ? 100 : 45;
			num = PMIDlet.randomInt(0, 100) > num ? 1 : 0;
			custom = num;
		}
		if (custom != 0) {
			// create the events for the track
			if (type == -1) {
				// Type bands from choice: below 40 tilt, below 60 curvature, below 80 speed,
				// otherwise velocity.
				if (choice < 40)
					type = 3;
				else if (choice < 60)
					type = 2;
				else if (choice < 80)
					type = 0;
				else if (choice < 100)
					type = 1;
			}

			// Ranges widen with level + 1 over maxLevels; at level + 1 == maxLevels speed values
			// fall between 15000 and 35000.
			int maxLevels = GameController.maxLevels;
			int level = GameController.level + 1;
			switch (type) {
			case 0:
				value = PMIDlet.randomInt(5000 + 10000 * level / maxLevels, 15000 + 20000 * level / maxLevels);
				break;
			case 1:
				value = PMIDlet.randomInt(50, 50 + 450 * level / maxLevels);
				break;
			case 2:
				value = PMIDlet.randomInt(50 << shift, (50 << shift) + (150 << shift) * level / maxLevels);
				break;
			case 3:
				// Tilt values with magnitude below 10 are drawn again.
				do {
					value = PMIDlet.randomInt(-80 + -120 * level / maxLevels, 80 + 220 * level / maxLevels);
				} while (Math.abs(value) < 10);
			}
		} else {
			type = 4;
			// Preset bands from choice; surf is skipped when the last event parameter was 0, and
			// plana and repecho are skipped when it was 4, with snow as the fallback.
			if (choice < 37 && eventParam != 0) {
				value = typeSurf;
			} else if (choice < 60) {
				value = typeSnow;
			} else if (choice < 80) {
				value = typeBruta;
			} else if (choice < 85 && eventParam != 4) {
				value = typePlana;
			} else if (eventParam != 4) {
				value = typeRepecho;
			} else {
				value = typeSnow;
			}
		}
		// Only row 0 is ever written; the returned value is also the new event parameter.
		events[0][0] = position;
		events[0][1] = type;
		events[0][2] = value;
		return value;
	}
	
	/**
	 * pone es indice para el tramo siguiente en el que se encuentra el muñeco
	 * @param x
	 */
	public void updateSegment(int x) {
		int previous;
		try {
			previous = this.segment;
			// x is in the same fixed-point units as node x; each node crossed forward takes the
			// base and phase stored for segment + 1.
			while (x > getNodeX(this.segment + 1)) {
				this.segment++;
				this.baseY = nextBaseY;
				this.heading = nextAngle;
				eventActive = false;
			}
			// Backward movement is checked only when no forward step happened in this call.
			if (previous == this.segment) {
				while ((x < getNodeX(this.segment)) && (previous > 0)) {
					this.segment--;
					this.baseY = prevBaseY;
					this.heading = prevAngle;
				}
			}
		} catch (RuntimeException e) {
			System.out.println("Excep en actualizaTramo");
			e.printStackTrace();
		}
	}

	/**
	 * devuelve la x del nodo indicado
	 * @param node
	 * @return
	 */
	public int getNodeX(int node) {
		int result = 0;
		try {
			// In flat mode x needs no array, so any index works, negative ones included; node 3
			// gives 245760, which is 60 px.
			result = flatTrack ? node * pixelsPerNode : nodeX[node];
		} catch (RuntimeException e) {
			System.out.println("excep en dameXNodo");
		}
		return result;
	}

	public int getNodeY(int node) {
		int result = 0;
		try {
			// Only the upper end of the window is checked; an index below firstVisible throws, is
			// caught, and gives 0.
			if (node - firstVisible < visibleNodes)
				result = flatTrack ? nodeY[node - firstVisible] : nodeY[node];
		} catch (Exception e) {
			System.out.println("excepcion en dameYnodo");
			e.printStackTrace();
		}
		return result;
	}

	public void setNodeY(int node, int value) {
		try {
			// Out-of-range writes are caught and dropped; setNodeX and setAngle below let the
			// exception reach the caller.
			if (flatTrack) {
				nodeY[node - firstVisible] = value;
			} else {
				nodeY[node] = value;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	public void setNodeX(int node, int value) {
		if (flatTrack)
			nodeX[node - firstVisible] = value;
		else
			nodeX[node] = value;
	}

	public void setAngle(int node, int value) {
		if (flatTrack)
			angles[node - firstVisible] = value;
		else
			angles[node] = value;
	}

	public int getAngle(int node) {
		int result = 0;
		try {
			if (node - firstVisible < visibleNodes || !flatTrack)
				result = flatTrack ? angles[node - firstVisible] : angles[node];
		} catch (RuntimeException e) {
			System.out.println("Excep en dameAngTramo");
			e.printStackTrace();
		}
		return result;
	}

	private final int computeAngle(int dy, int dx) {
		try {
			int quadrant = 0;
			int ratio;
			// Tangent times 1000, to match distanceTable; a vertical step (dx 0) uses 31000.
			if (dx != 0)
				ratio = Math.abs(1000 * dy / dx);
			else
				ratio = 31000;
	
			// Example: dy = -13 px and dx = 20 px give ratio 650 and quadrant 4; the table index
			// is 7, so the angle is 360 - 35 = 325.
			if (dy >= 0 && dx > 0)
				quadrant = 1;
			else if (dy > 0 && dx <= 0)
				quadrant = 2;
			else if (dy <= 0 && dx < 0)
				quadrant = 3;
			else if (dy < 0 && dx >= 0)
				quadrant = 4;
	
			int angle = angleFromIndex(ratio, quadrant);
			// A quadrant-4 step with ratio near 0 comes back as 360, which is folded to 0.
			if (angle == 360)
				angle = 0;
	
			return angle;
		} catch (Exception e) {}
		return -1;
	}

	public final int lookupSin(int angle, int quadrant) {
		try {
			int result = 0;
			if (quadrant == -1) {
				// Quadrant from the angle when the caller passes -1: 0 to 89 is 1, 90 to 179 is 2,
				// and so on.
				quadrant = (angle / 90) + 1;
			}

			// Example: angle 200 is quadrant 3, giving -sinTable[4] = -342; a caught exception
			// returns -1.
			if (quadrant == 1) {
				result = sinTable[angle / 5];
			} else if (quadrant == 2) {
				result = sinTable[(180 - angle) / 5];
			} else if (quadrant == 3) {
				result = -sinTable[(angle - 180) / 5];
			} else if (quadrant == 4) {
				result = -sinTable[(360 - angle) / 5];
			}
			return result;
		} catch (Exception e) {
		}
		return -1;
	}

	public final int lookupCos(int angle, int quadrant) {
		try {
			int result = 0;
			if (quadrant == -1) {
				quadrant = (angle / 90) + 1;
			}

			if (quadrant == 1) {
				// Cosine as the sine of the complementary angle, with the quadrant fixed to 1;
				// angle 120 gives -lookupSin(30, 1) = -500.
				result = lookupSin(90 - angle, 1);
			} else if (quadrant == 2) {
				result = -lookupSin(angle - 90, 1);
			} else if (quadrant == 3) {
				result = -lookupSin(90 - (angle - 180), 1);
			} else if (quadrant == 4) {
				result = lookupSin(angle - 270, 1);
			}

			return result;
		} catch (Exception e) {
		}
		return -1;
	}

	public final int angleFromIndex(int ratio, int quadrant) {
		
		int angle;
		try {
			// Table index times 5 gives degrees in the first quadrant, then it is mirrored into
			// the given quadrant.
			angle = searchDistance(0, 19, ratio) * 5;
			switch (quadrant) {
			case 2:
				return (180 - angle);
			case 3:
				return (180 + angle);
			case 4:
				return (360 - angle);
			default:
				return (angle);
			}
		}catch (Exception e) {}
		return -1;
	}

	private final int searchDistance(int low, int high, int target) {
		// Recursive search over distanceTable from low to high, needing low < high, that returns
		// the index of the exact match or of the nearer neighbour.
		int middle = (low + high) / 2;
		int middleValue = this.distanceTable[middle];
		if (target == middleValue)
			return middle;
		if (low == high - 1) {
			// Chooses between the last two entries by their midpoint; a target of 600 stops
			// between 577 and 700, whose midpoint 638 is above it, so index 6 (30 degrees) is
			// returned.
			if (((middleValue + this.distanceTable[high]) >> 1) > target)
				return middle;
			return high;
		}
		if (target < this.distanceTable[middle])
			return searchDistance(low, middle, target);
		return searchDistance(middle, high, target);
	}

}
