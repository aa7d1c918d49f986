/*
 * Reads resources packed into one archive file whose header is a little-endian entry count and
 * then one 4-byte offset per entry, each offset counted from the end of that table. The openEntry
 * methods seek to an entry and return the open stream, readEntryBytes copies one entry out, and
 * loadImage and readStringEntry decode such bytes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceReader {
	/**
	 * Scratch buffers shared by every static reader, so each read overwrites the last one; values
	 * are decoded before the next read.
	 */
	private static byte[] flagBuffer = new byte[1];
	private static byte[] shortBuffer = new byte[2];
	private static byte[] intBuffer = new byte[4];

	public static InputStream openEntry(String fileName, int resourceId) {
		InputStream in = null;
		int offset = 0;
		try {
			in = fileName.getClass().getResourceAsStream(fileName);
			in.read(intBuffer);
			int base = readBytesAsInt(intBuffer, 0, 4);
			int i = 0;
			// The whole offset table is read even after the wanted entry is found, so the stream
			// ends just past the table, which is where offsets are measured from.
			while (i < base) {
				in.read(intBuffer);
				if (i == resourceId) {
					offset = readBytesAsInt(intBuffer, 0, 4);
				}
				++i;
			}
			in.skip(offset);
		} catch (Exception ex) {
			ex.printStackTrace();
			in = null;
		}
		return in;
	}

	/**
	 * props needs at least five slots and gets a 2-byte value and four 1-byte values from the
	 * header; the text follows as little-endian 16-bit chars. Returns null on any failure.
	 */
	public static String readStringEntry(String resourcePath, int entryIndex, int[] props) {
		String result = null;
		try {
			byte[] data = null;
			if (entryIndex < 0) {
				InputStream stream = resourcePath.getClass().getResourceAsStream(resourcePath);
				data = new byte[stream.available()];
				stream.read(data);
				stream.close();
			} else {
				data = ResourceReader.readEntryBytes(resourcePath, entryIndex);
			}
			if (data != null) {
				props[0] = readBytesAsInt(data, 0, 2);
				props[1] = readBytesAsInt(data, 2, 1);
				props[2] = readBytesAsInt(data, 3, 1);
				props[3] = readBytesAsInt(data, 4, 1);
				props[4] = readBytesAsInt(data, 5, 1);
				int charCount = readBytesAsInt(data, 6, 2);
				// The stored length is in bytes, so it is halved: a length of 6 gives 3 chars read
				// from offsets 8, 10 and 12.
				char[] characters = new char[charCount /= 2];
				int i = 0;
				while (i < charCount) {
					characters[i] = (char) readBytesAsInt(data, 8 + (i << 1), 2);
					++i;
				}
				result = new String(characters);
				data = null;
				characters = null;
				System.gc();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Little-endian: the last byte goes in first and keeps its sign, and the others are masked.
	 * For bytes {0x34, 0x12} with length 2 this gives 0x1234, and {0xFF, 0xFF} gives -1.
	 */
	public static int readBytesAsInt(byte[] data, int offset, int length) {
		int value = 0;
		int i = length - 1;
		while (i >= 0) {
			int packedByte = value << 8;
			value = i == length - 1 ? packedByte | data[i + offset] : packedByte | data[i + offset] & 255;
			--i;
		}
		return value;
	}

	public static boolean readBoolean(InputStream in) throws IOException {
		in.read(flagBuffer);
		// Bytes 128 to 255 are negative as Java bytes, so only 1 to 127 count as true.
		if (flagBuffer[0] > 0) {
			return true;
		}
		return false;
	}

	public static byte readByte(InputStream in) throws IOException {
		in.read(flagBuffer);
		return flagBuffer[0];
	}

	public static short readShort(InputStream stream) throws IOException {
		stream.read(shortBuffer);
		int rawValue = shortBuffer[1] << 8 | shortBuffer[0] & 255;
		short value = (short) rawValue;
		return value;
	}

	// Always decodes the first four bytes of the array; offset and byteCount are ignored.
	private static int readInt4(byte[] bytes, int offset, int byteCount) {
		int value = 0;
		for (int i = 3; i >= 0; --i) {
			int packedByte = value << 8;
			value = i == 3 ? packedByte | bytes[3] : packedByte | bytes[i] & 255;
		}
		return value;
	}

	/**
	 * A negative id loads fileName directly as an image. Returns null on failure.
	 */
	public static Image loadImage(String fileName, int resourceId) {
		Image img = null;
		try {
			if (resourceId < 0) {
				img = Image.createImage(fileName);
			} else {
				byte[] data = ResourceReader.readEntryBytes(fileName, resourceId);
				img = Image.createImage(data, 0, data.length);
				data = null;
				System.gc();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return img;
	}

	public static InputStream openEntryUnchecked(String fileName, int resourceId) {
		InputStream in = null;
		try {
			int offset = 0;
			in = fileName.getClass().getResourceAsStream(fileName);
			in.read(intBuffer);
			int base = ResourceReader.readInt4(intBuffer, 0, 4);
			int i = 0;
			while (i < base) {
				in.read(intBuffer);
				if (i == resourceId) {
					offset = ResourceReader.readInt4(intBuffer, 0, 4);
				}
				++i;
			}
			in.skip(offset);
		} catch (Exception ex) {
			// Unlike openEntry, the stream is still returned after a failure, possibly part-read.
			ex.printStackTrace();
		}
		return in;
	}

	public static byte[] readEntryBytes(String fileName, int resourceId) {
		int size = 0;
		try {
			InputStream in = fileName.getClass().getResourceAsStream(fileName);
			in.read(intBuffer);
			int total = ResourceReader.readInt4(intBuffer, 0, 4);
			int offset = 0;
			int i = 0;
			while (i < total) {
				in.read(intBuffer);
				if (i == resourceId) {
					offset = ResourceReader.readInt4(intBuffer, 0, 4);
				} else if (i == resourceId + 1) {
					// Size is the next entry's offset minus this one's; with no next entry, size
					// stays 0 and an empty array is returned.
					size = ResourceReader.readInt4(intBuffer, 0, 4) - offset;
				}
				++i;
			}
			in.skip(offset);
			byte[] data = new byte[size];
			in.read(data);
			in.close();
			return data;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
