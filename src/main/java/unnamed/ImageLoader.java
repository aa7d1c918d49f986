/*
 * Loads one image from a packed resource: readResourceBytes reads a four-byte entry count and that
 * many four-byte offsets, then returns the bytes from entry index's offset up to the next offset,
 * and loadImage decodes those bytes with Image.createImage.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader {

	private static byte[] buffer = new byte[4];
	
	// reads a little-endian int from the first four bytes of data
	private static int readInt(byte data[], int bufferOfs, int size) {
		int out = 0;
		for(int i = 3; i >= 0; i--) {
			out <<= 8;
			if(i == 3) out |= data[3];
			else out |= data[i] & 0xff;
		}
		return out;
	}
	
	public static Image loadImage(String filename, int index) {
		byte data[] = readResourceBytes(filename, index);
		Image img = Image.createImage(data, 0, data.length);
		System.gc();
		return img;
	}

	/**
	 * Offsets count from the end of the offset table, because skip runs after the table is read;
	 * with offsets 0, 100 and 250, index 1 gives 150 bytes starting 100 bytes past the table.
	 */
	private static byte[] readResourceBytes(String filename, int index) {
		int dataPos = 0;
		int dataSize = 0;
		try {
			InputStream stream = filename.getClass().getResourceAsStream(filename);
			stream.read(buffer);
			int fileCount = readInt(buffer, 0, 4);
			for(int i = 0; i < fileCount; i++) {
				stream.read(buffer);
				if(i == index) dataPos = readInt(buffer, 0, 4);
				else if(i == index + 1) dataSize = readInt(buffer, 0, 4) - dataPos;
			}

			stream.skip(dataPos);
			byte data[] = new byte[dataSize];
			stream.read(data);
			stream.close();
			return data;
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		return null;
	}

	private ImageLoader() {
	}
}
