/*
 * Draws a full-screen loading screen on a fixed 240x320 layout (black background, title, progress
 * bar and label), then calls midlet.advanceStep() at the end of every paint.
 */
package fido;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class LoadingCanvas
	extends Canvas
{
	private PMIDlet midlet;
	
	public LoadingCanvas(PMIDlet midlet)
	{
		super();
		setFullScreenMode(true);
		this.midlet = midlet;
	}

	protected final void paint(Graphics g) 
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);

		int startX = 20;
		int startY = 160;
		int height = 7;
		int width = 200;
		int step = 40;
		g.setColor(0xaaaaaa);
		// Each step adds 40 pixels, so a startupStep of 5 fills the 200-pixel outline exactly; a
		// startupStep of 2 fills 80 pixels.
		g.fillRect(startX, startY, midlet.startupStep * step, height);
		g.setColor(0xffffff);
		g.drawRect(startX, startY, width, height);
		g.drawString("FIDO DIDO", 120, 80, Graphics.HCENTER|Graphics.TOP);
		g.setColor(0xcccccc);
		g.drawString("LOADING...", 120, 240, Graphics.HCENTER|Graphics.TOP);
        g.setClip(0, 320, 240, 320);
        g.setColor(0);
        g.fillRect(0, 320, 240, 320);
        g.setClip(0, 0, 240, 50);

		midlet.advanceStep();
	}

}
