package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet of frames cut from one or more PNG images. Instances are cached per id in a static
 * table and freed only by evictCleared.
 */
public final class ImageSheet
{	
	public static void init(int count)
	{
		// Table size is fixed by SPT_COUNT, so every id passed to get or setCacheState must be
		// below 20. This must run before get.
		cache = new ImageSheet[SPT_COUNT];
		cacheState = new int[SPT_COUNT];
	}
	
	private ImageSheet(InputStream stream, int id, int[] list)
	{
		// Load sprite from resource
		load(stream, id, list);
	}
	
	public final int getFrameWidth(int index)
	{
		return width[index];
	}
	
	public final int getFrameHeight(int index)
	{
		return height[index];
	}
	
	// Mark every sprite whose cached state is not 1 for release
	public static final void releaseUnused()
	{
		// Only state 1 survives. Every other state becomes 0, so the next evictCleared drops that
		// sprite.
		for(int i = 0; i < cacheState.length; i++)
		{
			if(cacheState[i] != 1)
			{
				// cacheState: 0 = to release, 1 = kept
				cacheState[i] = 0;
			}
		}
	}
	
	// Completely release cached data of sprite where cacheState = 0
	public static final void evictCleared()
	{
		// Nulls the arrays and images so they can be collected. A later get for the same id
		// reloads the sprite from the resources.
		for(int i = 0; i < cacheState.length; i++)
		{
			if(cacheState[i] == 0 && cache[i] != null)
			{
				ImageSheet spt = cache[i];
				spt.srcX = null;
				spt.srcY = null;
				spt.width = null;
				spt.height = null;
				for(int j = 0; j < spt.images.length; j++)
				{
					spt.images[j] = null;
				}
				spt.images = null;
				cache[i] = null;
			}
		}
	}
	
	public static final void setCacheState(int id, int state)
	{
		// State 1 is sticky: once a sprite is kept, this call never lowers it.
		if(cacheState[id] != 1)
		{
			cacheState[id] = state;
		}
	}
	
	/**
	 * frame packs bits 0-11 as the frame index, bits 12-13 as rotation, and bits 14/15 and 30/31
	 * as flip flags. Bits 30/31 also move the anchor. Example: 0x80001005 gives index 5, rotation
	 * 0x1000 and flip 1, so flipTable[3][1] = 7, and x is moved left by the rotated width.
	 */
	public final void drawFrame(Graphics g, int x, int y, int frame, int n)
	{
		try
		{
			// Modify flip frame value if source or char is flipped
			int flip = 0;
			// Bit 31 XOR bit 15 gives flip 1, and bit 30 XOR bit 14 adds flip 2 (3 with both). A
			// set pair cancels itself.
			if(((((frame >> 31) & 1) ^ ((frame >> 15) & 1)) != 0)) { flip = 1; }
			if(((((frame >> 30) & 1) ^ ((frame >> 14) & 1)) != 0)) { flip = (flip > 0)?3:2; }
			int index = frame & 0xfff;
			
			// Get width & height of frame
			int w = width[index];
			int h = height[index];

			// Modify on width & height by rotate
			switch(frame & 0x3000)
			{
				case 0x1000: // Rotate 270, width & height swapped
					w = height[index];
					h = width[index];
					flip = flipTable[3][flip];
					break;
					
				case 0x2000: // Rotate 180
					flip = flipTable[2][flip];
					break;
					
				case 0x3000: // Rotate 90, width & height swapped
					w = height[index];
					h = width[index];
					flip = flipTable[1][flip];
					break;
					
				default: // Keep original sprite
					flip = flipTable[0][flip];
					break;
			}
			
			// Modify flip coordinate
			if((frame & 0x80000000) != 0) x -= w;
			// With bit 31 or 30 set, (x, y) is the right or bottom edge, so it is moved back by
			// the rotated size.
			if((frame & 0x40000000) != 0) y -= h;
			
			// Draw frame
			g.drawRegion(images[n], srcX[index], srcY[index], width[index], height[index], flip, x, y, Graphics.TOP | Graphics.LEFT);
		}
		catch(Exception e)
		{
			// A bad index or null image is only printed, and the frame is not drawn.
			e.printStackTrace();
		}
	}
	
	/**
	 * Same decoding as drawFrame, then the source region is cut to the box. Example: unflipped, x
	 * = -10, minX = 0, fw = 30 gives fx + 10, fw = 20, drawn at 0.
	 */
	public final void drawClipped(Graphics g, int x, int y, int frame, int n, int minX, int minY, int maxX, int maxY)
	{
		try
		{
			// Modify flip frame value if source or char is flipped
			int flip = 0;
			if(((((frame >> 31) & 1) ^ ((frame >> 15) & 1)) != 0)) { flip = 1; }
			if(((((frame >> 30) & 1) ^ ((frame >> 14) & 1)) != 0)) { flip = (flip > 0)?3:2; }
			int index = frame & 0xfff;
			
			// Get width & height of frame
			int w = width[index];
			int h = height[index];
			
			// Modify on width & height by rotate
			boolean swap = false;
			switch(frame & 0x3000)
			{
				case 0x1000: // Rotate 270, width & height swapped
					w = height[index];
					h = width[index];
					swap = true;
					flip = flipTable[3][flip];
					break;
					
				case 0x2000: // Rotate 180
					flip = flipTable[2][flip];
					break;
					
				case 0x3000: // Rotate 90, width & height swapped
					w = height[index];
					h = width[index];
					swap = true;
					flip = flipTable[1][flip];
					break;
					
				default: // Keep original sprite
					flip = flipTable[0][flip];
					break;
			}
			
			// Modify flip coordinate
			if((frame & 0x80000000) != 0) x -= w;
			if((frame & 0x40000000) != 0) y -= h;
			
			// Draw frame
			int xx = x;
			int yy = y;
			int fx = srcX[index];
			int fy = srcY[index];
			int fw = width[index];
			int fh = height[index];
			// Frames wholly outside the box draw nothing. A frame touching an edge still counts.
			if((xx + fw >= minX && xx <= maxX) && (yy + fh >= minY && yy <= maxY))
			{
				// Only unrotated frames are trimmed. Rotated ones are drawn whole at (xx, yy).
				if(!swap)
				{
					// Fix position & size if sprite oversize
					if(xx < minX)
					{
						// When mirrored, the left screen edge shows the source's right side, so
						// only the width shrinks and fx stays.
						if((frame & 0x80000000) != 0)
						{
							fw -= minX - xx;
						}
						else
						{
							fx += minX - xx;
							fw -= minX - xx;
						}
						xx = minX;
					}
					if(yy < minY)
					{
						if((frame & 0x40000000) != 0)
						{
							fh -= minY - yy;
						}
						else
						{
							fy += minY - yy;
							fh -= minY - yy;
						}
						yy = minY;
					}
					if(xx + fw > maxX)
					{
						// When mirrored, the right screen edge shows the source's left side, so fx
						// moves past the cut columns.
						if((frame & 0x80000000) != 0)
						{
							fx += xx + fw - maxX;
							fw -= xx + fw - maxX;
						}
						else
						{
							fw = maxX - xx;
						}
					}
					if(yy + fh > maxY)
					{
						if((frame & 0x40000000) != 0)
						{
							fy += yy + fh - maxY;
							fh -= yy + fh - maxY;
						}
						else
						{
							fh = maxY - yy;
						}
					}
					g.drawRegion(images[n], fx, fy, fw, fh, flip, xx, yy, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					g.drawRegion(images[n], fx, fy, fw, fh, flip, xx, yy, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Layout: a skipped byte, a short frame count, then per frame short x, short y and unsigned
	 * byte w, h. Then a byte image count, and with more than one image a short position and
	 * length. Pixel data comes from PNG_PATH entry id.
	 */
	private void load(InputStream stream, int id, int[] list)
	{
		try
		{
			// Skip header byte
			ResourceReader.readByte(stream);
			
			// Read frame count (short)
			count = ResourceReader.readShort(stream);
			
			// Init array
			srcX = new short[count];
			srcY = new short[count];
			width = new short[count];
			height = new short[count];
			
			// Read frame data (short, short, byte, byte)
			for(int i = 0; i < count; i++)
			{
				srcX[i] = ResourceReader.readShort(stream);
				srcY[i] = ResourceReader.readShort(stream);
				width[i] = (short)ResourceReader.readByte(stream);
				// Bytes are signed, so adding 256 maps e.g. -56 to 200 and keeps sizes in 0..255.
				if(width[i] < 0) width[i] += 256;
				height[i] = (short)ResourceReader.readByte(stream);
				if(height[i] < 0) height[i] += 256;
			}
			
			// Read image count (byte)
			imageCount = ResourceReader.readByte(stream);
			
			// Read fragment data
			short position = 0;
			short length = 0;
			byte[] bytes = null;
			images = new Image[imageCount];
			byte[] data = null;
			int index = 0;
			
			if(imageCount > 1)
			{
				// Read split data
				position = ResourceReader.readShort(stream);
				length = ResourceReader.readShort(stream);
			}
			
			// Read image data
			data = ResourceReader.readEntryBytes(PNG_PATH, id);
			for(int i = 0; i < imageCount; i++)
			{
				// Each later image reuses the first image's bytes, with length bytes at position
				// replaced by the next patch from the stream. One buffer serves all patches since
				// they share a length.
				if(i > 0)
				{
					// Read & split image data
					if(bytes == null)
					{
						bytes = new byte[length];
					}
					stream.read(bytes);
					System.arraycopy(bytes, 0, data, position, length);
				}
				
				// Create image
				if(list != null)
				{
					// With a list, image i is built only when list[i] == i. The others stay null.
					if(list[i] == i)
					{
						images[i] = Image.createImage(data, 0, data.length);
						index = i;
					}
				}
				else
				{
					images[i] = Image.createImage(data, 0, data.length);
					index = i;
				}
			}
			
			// Close stream
			stream.close();
			
			// Query size of the last created image
			images[index].getWidth();
			images[index].getHeight();
		}
		catch(Throwable e)
		{
			// Any Exception reaches get, which prints it and leaves the slot null. Errors
			// propagate further.
			throw rethrow(e);
		}
	}
	
	public static ImageSheet get(int id, int cstate, int[] list)
	{
		// A cache hit only updates the state, and a state of 1 is never lowered.
		if(cache[id] != null)
		{
			setCacheState(id, cstate);
			return cache[id];
		}
		
		try
		{
			InputStream stream = ResourceReader.openEntryUnchecked(SPT_PATH, id);
			// Together with the byte load skips, two bytes come before the frame count.
			stream.read(); // skip the first byte
			cache[id] = new ImageSheet(stream, id, list);
			cacheState[id] = cstate;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// Null when loading failed.
		return cache[id];
	}
	
	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast is erased, so the original throwable is thrown unchanged. The return type only
		// lets callers write "throw rethrow(e)".
		throw (T) thrown;
	}
	
	private short count; // frame count
    private short[] srcX; // regionX
    private short[] srcY; // regionY
    public short[] width;
    public short[] height;
    private int imageCount; // PNG count
    private static final String SPT_PATH = "/res/spt.bin";
    private static final String PNG_PATH = "/res/sptpng.bin";
    private static final int SPT_COUNT = 20;
    private static ImageSheet[] cache;
	private static int[] cacheState; // 0 = release, 1 = keep
	private Image[] images;

	/**
	 * Rows are chosen by rotation and columns by flip 0..3. Values are the MIDP Sprite transform
	 * constants 0..7 taken by drawRegion.
	 */
	private static int[][] flipTable = {
		{ 0, 2, 1, 3 }, // no rotation
		{ 5, 4, 7, 6 }, // rotate 90
		{ 3, 1, 2, 0 }, // rotate 180
		{ 6, 7, 4, 5 } // rotate 270
	};
}
