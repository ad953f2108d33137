/*
 * Loads a PNG sprite sheet from the resources, optionally recolours it, and cuts it row by row
 * into one image per frame, plus horizontally mirrored copies when asked. The constructor does all
 * loading and cutting, with remapColors and mirrorPixels as its pixel helpers. draw hands off to
 * drawFrame, which picks a frame, unpacks an anchor byte, may paint a filled band beside the
 * frame, and then draws a stored image or a transformed region. The constructor and drawFrame both
 * overwrite frameWidth and frameHeight from the per-frame tables, so these fields hold the size of
 * the last frame touched.
 */
package fido;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet
{
    public int frameCount, frameWidth, frameHeight;
    public byte[] widths, heights;
    private int[] paletteFrom = null;
    private int[] paletteTo = null;
	private Image[] frames = null;
	private Image[] mirroredFrames = null;
	private boolean mirrorEnabled;
	private final int screenWidth = 240, screenHeight = 320;
	
	public boolean busy = false;
	public boolean shadowEnabled = false;
	private String name;	
	public int[] shadowColors;
	public int shadowOffsetX = 0;
	public int shadowExtra = 0;
	
	/**
	 * Shared by every sheet: the sum of the drop in free heap measured across each constructor
	 * run.
	 */
	public static int memoryUsed = 0;
	
    public SpriteSheet(String path, int count, int framesPerRow, int width, int height, byte[] widthTable, byte[] heightTable, boolean mirror, int[] destPalette)
    {
    	Image tileMap = null;
    	
    	// Collecting before reading free memory makes the baseline reflect live data, so the later
    	// difference approximates what this sheet kept.
    	System.gc();
    	long currentMem = Runtime.getRuntime().freeMemory();
    	int framesThisRow	= 0;
    	int currentX 		= 0;
    	int currentY		= 0;
    	int rowMaxHeight 	= 0;
    	this.name = path;
    	
    	this.mirrorEnabled = mirror;
    	this.frameWidth = width;
    	this.frameHeight = height;
    	this.widths = widthTable;
    	this.heights = heightTable;
    	this.frameCount = count;
    	
    	//load the image
    	try {
    		tileMap = Image.createImage("/fido/png/" + path + ".png");
		} catch (Exception e) {
			//a missing image leaves tileMap null
		}	
    	// The tables override the count argument: with a widths table of length 6, frameCount
    	// becomes 6 whatever count says.
    	if(widths != null)
    		frameCount = widths.length;
    	else if(heights != null)
        	frameCount = heights.length;
    	
    	//init buffers
    	frames = new Image[frameCount];
		if (mirrorEnabled)
			mirroredFrames = new Image[frameCount];
		else
			mirroredFrames = null;
    	
		//recolour the sheet: the source colours are read from the bottom-left block sized like the last frame
		if (destPalette != null)
		{
			int i = frameCount - 1;	
			if (widths != null)
				frameWidth = widths[i];
			if (heights != null)
				frameHeight = heights[i];
			int[] tempBuffer = new int[frameWidth * frameHeight];
			// These pixels, in row-major order, are the source colours that remapColors matches
			// index by index against destPalette.
			tileMap.getRGB(tempBuffer, 0, frameWidth, 0, tileMap.getHeight() - frameHeight, frameWidth, frameHeight);
			tileMap = remapColors(tileMap, tempBuffer, destPalette);
		}
    	
    	//chop up
		for (int i = 0; i < frameCount; i++)
		{
			if (widths != null)
				frameWidth = widths[i];
			if (heights != null)
				frameHeight = heights[i];
			
			int[] frameBuffer = new int[frameWidth * frameHeight];
			// The scan length equals frameWidth, so the buffer holds exactly one frame with no
			// padding.
			tileMap.getRGB(frameBuffer, 0, frameWidth, currentX, currentY, frameWidth, frameHeight);
			frames[i] = Image.createRGBImage(frameBuffer, frameWidth, frameHeight, true);
			
			//mirror this frame
			if (mirrorEnabled)
			{
				frameBuffer = mirrorPixels(frameBuffer, frameWidth);
				mirroredFrames[i] = Image.createRGBImage(frameBuffer, frameWidth, frameHeight, true);
			}
			
			//loop counts
			currentX += frameWidth;
			// Frames run left to right; after framesPerRow of them, x returns to 0 and y drops by
			// the tallest frame of that row. For example, with 3 per row and heights 16, 24 and
			// 16, the next row starts at y = 24.
			rowMaxHeight = Math.max(rowMaxHeight, frameHeight);
			if (framesThisRow < framesPerRow - 1)
				framesThisRow++;
			else
			{
				framesThisRow = 0;
				currentX = 0;
				currentY += rowMaxHeight;
				rowMaxHeight = 0;
			}	
		}
			
		tileMap = null;
		busy = false;
		System.gc();
		currentMem = (int)(currentMem - Runtime.getRuntime().freeMemory());
		memoryUsed += currentMem;
    }
    
    private final Image remapColors(Image inputImage, int[] pixels, int[] paletteMap)
    {
    	int width = inputImage.getWidth();
    	int height = inputImage.getHeight();
    	int[] tempBuffer = new int[width * height];
    	inputImage.getRGB(tempBuffer, 0, width, 0, 0, width, height);
    	for (int i = 0; i < tempBuffer.length; i++)
    	{
    		//skip transparent, black and white pixels
    		if (tempBuffer[i] == 0 || tempBuffer[i] == -16777216 || tempBuffer[i] == -1)
    			continue;
    		
    		//search through replacement map
    		try {
				// The first match wins. If pixels is shorter than paletteMap and nothing matched
				// earlier, the index error is caught and the pixel keeps its colour.
				for (int j = 0; j < paletteMap.length; j++)
				{
					if (tempBuffer[i] == pixels[j])
					{
						tempBuffer[i] = paletteMap[j];
						break;
					}
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
    	}
    	return Image.createRGBImage(tempBuffer, width, height, true);
}
    
    public final void draw (Graphics g, int frame, int x, int y, int tr, byte anchor)
    {
    	drawFrame(g, frame, x, y, tr, anchor);	
    }
    
    private final void drawFrame(Graphics g, int frame, int x, int y, int tr, int anchorByte)
    {
    	// Negative frames draw nothing; indices past the end are clamped to the last frame.
    	if (frame < 0)
    		return;
    	if (frame > frameCount - 1)
    		frame = frameCount - 1;
    	
		//unpack the anchor byte: high nibble for x, low nibble for y
		byte ax = (byte)((anchorByte >> 4) & 0x0F);
		// For example, 0x21 gives ax = 2 (RIGHT) and ay = 1 (VCENTER); any other nibble value
		// keeps LEFT or TOP.
		byte ay = (byte)(anchorByte & 0x0F);
		int anchorPointX = Graphics.LEFT;
		int anchorPointY = Graphics.TOP;
    	
		//take this frame's size from the tables
		if (widths != null)
			frameWidth = widths[frame];
		if (heights != null)
			frameHeight = heights[frame];
		
		//calculate the anchor points
		if (ax == 1)
			anchorPointX = Graphics.HCENTER;
		else if (ax == 2)
			anchorPointX = Graphics.RIGHT;
		if (ay == 1)
			anchorPointY = Graphics.VCENTER;
		else if (ay == 2)
			anchorPointY = Graphics.BOTTOM;
		
		//fill from the tile towards the screen edge with the frame's colour
		if(shadowEnabled && ax != 1 && ay != 1)
		{
			// The band's top is y minus the frame height, and it is shadowExtra taller than the
			// frame. With a RIGHT anchor, x = 100, width 20 and offset 4, it spans from 0 and is
			// 76 wide.
			int beyond = x;
			g.setColor(shadowColors[frame]);
			if (ax == 2)
			{
				beyond -= widths[frame] + shadowOffsetX;
				g.fillRect(0, y - heights[frame], beyond, heights[frame] + shadowExtra);
			}
			else
			{
				beyond += widths[frame] - shadowOffsetX;
				g.fillRect(beyond, y - heights[frame], screenWidth, heights[frame] + shadowExtra);
			}
		}
		
    	// Any drawing exception is swallowed, so that frame is simply not drawn.
    	try {
        	//flip horizontally
    		if (tr == -1 && mirrorEnabled)
    			g.drawImage(mirroredFrames[frame], x, y,  anchorPointX | anchorPointY);
    		else if (tr == 0)
    			g.drawImage(frames[frame], x, y, anchorPointX | anchorPointY);
    		//otherwise map the index (0..3) to a drawRegion transform
    		else 
    		{
    			// These are the MIDP Sprite transform codes: 1 gives ROT270 (6), 2 gives ROT180
    			// (3) and 3 gives ROT90 (5).
    			int[] translations = new int[]{0, 6, 3, 5};
    			int translatedIndex = translations[tr];
    			
    			g.drawRegion(frames[frame], 0, 0, frameWidth, frameHeight, translatedIndex, x, y, anchorPointX | anchorPointY);
    		}    			
		} catch (Exception e) {
		}
    }
    
    private final int[] mirrorPixels(int[] inputBuffer, int nWidth)
    {
    	// The row count comes from the buffer length. Each row is reversed, with phase as the
    	// destination column: a 3-wide row a, b, c becomes c, b, a.
    	int height = inputBuffer.length / nWidth;
    	int[] temp = new int[inputBuffer.length];
    	for (int i = 0; i < height; i++)
    	{
    		int phase = 0;
    		for (int j = nWidth - 1; j > -1; j--)
    		{
    			temp[i * nWidth + phase] = inputBuffer[i * nWidth + j];
    			phase++;
    		}
    	}
    	return temp;
    }
}
