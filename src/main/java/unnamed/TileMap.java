package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws up to two tile layers into a static wraparound buffer and copies the visible part to the
 * screen. When scrolling it redraws only the newly exposed tile strips.
 */
public final class TileMap
{	
	public TileMap(int x, int y, int mapWidth, int mapHeight)
	{
	}
	
	public final void load(int fgIndex, int bgIndex, int count)
	{
		layers = new TileLayer[count];
		
		// Falls through on purpose: count 2 loads the background, then the foreground. Other
		// counts leave layers[0] null.
		switch(count)
		{
			case 2:
				layers[1] = new TileLayer(false);
				layers[1].loadMap(BG_PATH, bgIndex);
				
			case 1:
				layers[0] = new TileLayer(true);
				layers[0].loadMap(FG_PATH, fgIndex);
		}
		layerCount = count;
		
		int w = viewWidth;
		int h = viewHeight;
		
		// Create buffer image
		if(buffer == null)
		{
			int cellWidth = layers[0].cellWidth;
			int cellHeight = layers[0].cellHeight;
			// Adds at least one extra cell each way. Example: w = 176 with cell 16 gives 192, and
			// with cell 24 gives 176 - 8 + 48 = 216.
			int lW = (w % cellWidth == 0)?(w + cellWidth):(w - (w % cellWidth) + 2 * cellWidth);
			int lH = (h % cellHeight == 0)?(viewHeight + cellHeight):(h - (h % cellHeight) + 2 * cellHeight);
			buffer = Image.createImage(lW, lH);
			bufferGraphics = buffer.getGraphics();
		}
		resetCache();
	}
	
	public final void release()
	{
		// layers ends up null, so load must run before any other call.
		for(int i = 0; i < layers.length; i++)
		{
			layers[i].release();
			layers[i] = null;
		}
		layers = null;
	}
	
	public final void setScroll(int x, int y)
	{
		viewX = x;
		viewY = y;
	}
	
	/**
	 * A negative cachedX makes the next paint redraw the whole buffer.
	 */
	public final void resetCache()
	{
		cachedX = -1;
		cachedY = -1;
	}
	
	public final int getMapWidth()
	{
		return layers[0].getWidth();
	}
	
	public final int getMapHeight()
	{
		return layers[0].getHeight();
	}
	
	public final int getTileWidth()
	{
		return layers[0].cellWidth;
	}
	
	public final int getTileHeight()
	{
		return layers[0].cellHeight;
	}
	
	public final int getCols()
	{
		return layers[0].tileWidth;
	}
	
	public final int getRows()
	{
		return layers[0].tileHeight;
	}
	
	public final int getTileAt(int col, int row)
	{
		return layers[0].getTileAt(col, row);
	}
	
	public final void paint(Graphics gState)
	{
		int bufL = viewX;
		int bufT = viewY;
		int w = viewWidth;
		int h = viewHeight;
		int vL = bufL;
		int vT = bufT;
		int vR = bufL + w;
		int vB = bufT + h;
		int tW = buffer.getWidth();
		int tH = buffer.getHeight();
		bufferGraphics.setColor(16777215);
		bufferGraphics.setClip(0, 0, tW, tH);
		
		// Calc cache
		int cellWidth = layers[0].cellWidth;
		int cellHeight = layers[0].cellHeight;
		// rL, rT are the view origin rounded down to a cell. rR, rB are the last cell column and
		// row that fit in the buffer.
		int rL = vL - (vL % cellWidth);
		int rT = vT - (vT % cellHeight);
		int rR = vL + tW - cellWidth;
		rR -= (rR % cellWidth);
		int rB = vT + tH - cellHeight;
		rB -= (rB % cellHeight);
		if(cachedX < 0)
		{
			drawLayers(bufferGraphics, rL, rT, rR, rB, tW, tH);
			
			// Cache data
			cachedX = rL;
			cachedY = rT;
			cachedRight = rR;
			cachedBottom = rB;
		}
		else
		{
			if(cachedX != rL)
			{
				int xL = 0;
				int xR = 0;
				// Only the strip between the old and new ranges is drawn, on the side the view
				// moved to.
				if(cachedX < rL)
				{
					xL = cachedRight + cellWidth;
					xR = rR;
				}
				else
				{
					xL = rL;
					xR = cachedX - cellWidth;
				}
				drawLayers(bufferGraphics, xL, rT, xR, rB, tW, tH);
				
				// Cache data
				cachedX = rL;
				cachedRight = rR;
			}
			
			if(cachedY != rT)
			{
				int yT = 0;
				int yB = 0;
				if(cachedY < rT)
				{
					yT = cachedBottom + cellHeight;
					yB = rB;
				}
				else
				{
					yT = rT;
					yB = cachedY - cellHeight;
				}
				// The row strip spans the new rL..rR, so a diagonal scroll fills the corner as
				// well.
				drawLayers(bufferGraphics, rL, yT, rR, yB, tW, tH);
				
				// Cache data
				cachedY = rT;
				cachedBottom = rB;
			}
		}
		
		// Render content
		int rX = bufL % tW;
		int rY = bufT % tH;
		vR = vR % tW;
		vB = vB % tH;
		if(vR > rX)
		{
			if(vB > rY)
			{
				// Render rect(rX, rY, w, h) to viewport(0, 0)
				drawBuffer(gState, rX, rY, w, h, 0, 0);
			}
			else
			{
				// Render rect(rX, rY, w, h - vB) to viewport(0, 0)
				drawBuffer(gState, rX, rY, w, h - vB, 0, 0);
				// Render rect(rX, 0, w, vB) to viewport(0, h - vB)
				drawBuffer(gState, rX, 0, w, vB, 0, h - vB);
			}
		}
		else
		{
			if(vB > rY)
			{
				// Render rect(rX, rY, w - vR, h) to viewport(0, 0)
				drawBuffer(gState, rX, rY, w - vR, h, 0, 0);
				// Render rect(0, rY, vR, h) to viewport(w - vR, 0)
				drawBuffer(gState, 0, rY, vR, h, w - vR, 0);
			}
			else
			{
				// Render rect(rX, rY, w - vR, h - vB) to viewport(0, 0)
				drawBuffer(gState, rX, rY, w - vR, h - vB, 0, 0);
				// Render rect(rX, 0, w - vR, vB) to viewport(0, h - vB)
				drawBuffer(gState, rX, 0, w - vR, vB, 0, h - vB);
				// Render rect(0, rY, vR, h - vB) to viewport(w - vR, 0)
				drawBuffer(gState, 0, rY, vR, h - vB, w - vR, 0);
				// Render rect(0, 0, vR, vB) to viewport(w - vR, h - vB)
				drawBuffer(gState, 0, 0, vR, vB, w - vR, h - vB);
			}
		}
		// The clip is left as the view rectangle at (0, 0), without offsetX and offsetY.
		gState.setClip(0, 0, viewWidth, viewHeight);
	}
	
	private void drawBuffer(Graphics gs, int x1, int y1, int x2, int y2, int vx, int vy)
	{
		// offsetX and offsetY shift the map on screen, 30 pixels down by default.
		gs.setClip(vx + offsetX, vy + offsetY, x2, y2);
		gs.drawImage(buffer, vx - x1 + offsetX, vy - y1 + offsetY, Graphics.TOP | Graphics.LEFT);
	}
	
	private void drawLayers(Graphics gs, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		// Back to front: the background layer first, layer 0 on top.
		for(int i = layerCount - 1; i >= 0; i--)
		{
			layers[i].drawTiles(gs, x1, y1, x2, y2, x3, y3);
		}
	}
	
	private static final String FG_PATH = "/res/mapf.bin";
	private static final String BG_PATH = "/res/mapb.bin";

	private static Image buffer;
	private static Graphics bufferGraphics;

	private int viewX; // screen scroll position X
	private int viewY; // screen scroll position Y
	private int viewWidth = 176;
	private int viewHeight = 220; 
	
	private int offsetX = 0;
	private int offsetY = 30;

	private int layerCount;
	private int cachedX;
	private int cachedY;
	private int cachedRight;
	private int cachedBottom;
	
	private TileLayer[] layers;
}
