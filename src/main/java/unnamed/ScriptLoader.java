/*
 * Parses a script resource into a Vector of typed entries. The script is entry 0 of a packed
 * resource, found through the same count-and-offset header used for images. Each entry is a type
 * byte and then fields whose layout depends on that type. readEntry joins the fields into one
 * string with "/#" between them and wraps it in LabeledValue, RecordList or NamedList, reading
 * child entries recursively for the two list types. loadScript must run before runEntries, because
 * the entries Vector is only created in loadScript.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class ScriptLoader {

	/**
	 * Parsed top-level entries, in file order; null until loadScript has parsed the leading count.
	 */
	private Vector entries;
	
	private String path;
	
	public ScriptLoader(String path) {
		this.path = path;
	}
	
	private static byte[] buffer = new byte[4];

	/**
	 * The leading short only sets the Vector's initial capacity; parsing continues until the byte
	 * stream is exhausted, however many entries that yields. Both the normal path and the
	 * exception path return true.
	 */
	public final boolean loadScript() {
		byte data[] = readResourceBytes(path, 0);
		DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(data));
		// Kept outside the try so the error message can report the type byte being handled when
		// parsing failed.
		byte itemType = -1;
		try {
			short numCmds = inputStream.readShort();
			entries = new Vector(numCmds);
			while(inputStream.available() > 0) {
				itemType = inputStream.readByte();
				Entity entry = readEntry(itemType, inputStream);
				entries.addElement(entry);
			}
			return true;
		} catch(Exception exception) {
			System.out.println((new StringBuffer("Build Error: script's type is ")).append(itemType).toString());
			exception.printStackTrace();
		}
		return true;
	}

	/**
	 * Fields must be read in exactly the order each case lists them, because the stream is
	 * sequential and the next entry starts right after the last field. For example, type 1
	 * followed by the shorts 5 and -2 becomes the name "5/#-2". A type that no case handles reads
	 * nothing after its type byte and returns null. The list cases use that null to end their
	 * child loops.
	 */
	private Entity readEntry(int itemType, DataInputStream in)
			throws IOException {
		StringBuffer strBuf = new StringBuffer();
		Entity entry = null;
		switch(itemType) {
		case 0:
			{
			strBuf.append(in.readShort());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			entry = new LabeledValue(itemType, strBuf.toString());
			break;
			}
		case 1:
			{
			strBuf.append(in.readShort());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			entry = new LabeledValue(itemType, strBuf.toString());
			break;
			}
		case 2:
			{
			strBuf.append(in.readByte());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			entry = new LabeledValue(itemType, strBuf.toString());
			break;
			}
		case 3:
			{
			strBuf.append(in.readByte());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			entry = new LabeledValue(itemType, strBuf.toString());
			break;
			}
		// Types 4 and 20 carry no fields and get an empty name.
		case 4:
			{
			entry = new LabeledValue(itemType, "");
			break;
			}
		case 5:
			{
			strBuf.append(in.readShort());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			entry = new LabeledValue(itemType, strBuf.toString());
			break;
			}
		case 6:
			{
				strBuf.append(in.readShort());
				strBuf.append("/#");
				strBuf.append(in.readUTF());
				strBuf.append("/#");
				strBuf.append(in.readUTF());
				entry = new LabeledValue(itemType, strBuf.toString());
				break;
			}
		case 7:
			{
			strBuf.append(in.readShort());
			strBuf.append("/#");
			strBuf.append(in.readByte()); 
			entry = new LabeledValue(itemType, strBuf.toString());
			break;
			}
		case 8:
			{
			strBuf.append(in.readByte());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			entry = new LabeledValue(itemType, strBuf.toString());
			break;
			}
		case 9:
			{
			strBuf.append(in.readByte());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			entry = new LabeledValue(itemType, strBuf.toString());
			break;
			}
		case 10:
			{
			// Unlike the other cases, this one leaves a trailing "/#" after the third short.
			strBuf.append(in.readByte());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			strBuf.append("/#");
			entry = new LabeledValue(itemType, strBuf.toString());
			break;
			}
		case 11:
			{
			strBuf.append(in.readByte());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			strBuf.append("/#");
			// readUTF reads a two-byte length followed by modified UTF-8 bytes, so string fields
			// take a variable number of bytes.
			strBuf.append(in.readUTF());
			entry = new LabeledValue(itemType, strBuf.toString());
			break;
			}
		case 12:
			{
			strBuf.append(in.readUTF());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			entry = new LabeledValue(itemType, strBuf.toString());
			break;
			}
		case 13:
			{
			strBuf.append(in.readShort());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			entry = new LabeledValue(itemType, strBuf.toString());
			break;
			}
		case 14:
			{
			// Child entries may be lists themselves, so nesting can go to any depth; the
			// terminating type byte is consumed by the final readByte.
			entry = new RecordList(itemType, "");
			// nested entries are read until one of an unknown type (null) is met
			Entity cs;
			while((cs = readEntry(in.readByte(), in)) != null)
				((RecordList) entry).items.addElement(cs);
			break;
			}
		case 16:
			{
			// The header fields (a string, a byte and a short) come before the children and form
			// the list's own name.
			strBuf.append(in.readUTF());
			strBuf.append("/#");
			strBuf.append(in.readByte());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			entry = new NamedList(itemType, strBuf.toString());
			Entity cs;
			while((cs = readEntry(in.readByte(), in)) != null)
				((NamedList) entry).items.addElement(cs);
			break;
			}
		case 18:
			{
			strBuf.append(in.readByte());
			entry = new LabeledValue(itemType, strBuf.toString());
			break;
			}
		case 19:
			{
			strBuf.append(in.readByte());
			entry = new LabeledValue(itemType, strBuf.toString());
			break;
			}
		case 20:
			{
			entry = new LabeledValue(itemType, ""); 
			break;
			}
		case 21:
			{
			strBuf.append(in.readByte());
			entry = new LabeledValue(itemType, strBuf.toString());
			break;
			}
		case 22:
			{
			strBuf.append(in.readShort());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			strBuf.append("/#");
			strBuf.append(in.readShort());
			entry = new LabeledValue(itemType, strBuf.toString());
			break;
			}
		case 23:
			{
			strBuf.append(in.readByte());
			entry = new LabeledValue(itemType, strBuf.toString());
			break;
			}
		case 24:
			{
			strBuf.append(in.readByte());
			entry = new LabeledValue(itemType, strBuf.toString());
			break;
			}
		case 25:
			{
			strBuf.append(in.readShort());
			entry = new LabeledValue(itemType, strBuf.toString());
			break;
			}
		case 26:
			{
			strBuf.append(in.readUTF());
			entry = new LabeledValue(itemType, strBuf.toString());
			break;
			}
		case 27:
			{
			strBuf.append(in.readUTF());
			entry = new LabeledValue(itemType, strBuf.toString());
			break;
			}
		case 28:
			{
			strBuf.append(in.readUTF());
			entry = new LabeledValue(itemType, strBuf.toString());
			break;
			}
		}
		// Prints the joined field string for every entry, including list headers; for unknown
		// types the string is empty.
		System.out.println(strBuf.toString());
		return entry;
	}

	/**
	 * Prints each entry's name in order. Returns true only when there are no entries and false
	 * otherwise, whether or not printing threw. entries must already have been filled by
	 * loadScript.
	 */
	public final boolean runEntries() {
		int numCmds = entries.size();
		Entity entry = null;
		try {
			for(int cmd = 0; cmd < numCmds; cmd++) {
				entry = (Entity) entries.elementAt(cmd);
				System.out.println(entry.name);
			}
		} catch(Exception exception) {
			// entry holds the element being handled when the exception occurred.
			System.out.println((new StringBuffer("Run Error: script's type is ")).append(entry.getId()).toString());
			exception.printStackTrace();
		}
		if(0 >= numCmds) {
			return true;
		}
		return false;
	}
	
	// reads a little-endian int from the first four bytes of data
	private static int readInt(byte data[], int bufferOfs, int size) {
				// Byte 3 is OR'd in unmasked, so its sign carries into the result; the lower three
				// bytes are masked with 0xff. For example, bytes 16, 0, 0, 0 give 16.
				int out = 0;
				for(int i = 3; i >= 0; i--) {
					out <<= 8;
					if(i == 3) out |= data[3];
					else out |= data[i] & 0xff;
				}
				return out;
			}

		/**
		 * Offsets are taken relative to the end of the offset table. When the loop ends before
		 * reaching index + 1, dataSize stays 0. Any exception is printed and null is returned.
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
}
