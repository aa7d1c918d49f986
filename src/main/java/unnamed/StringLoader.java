/*
 * Loads text tables from entries of /res/string.bin into static arrays on GameScene and
 * GameCanvas. Each table starts with a count byte and then holds that many modified-UTF-8 strings,
 * read through DataInputStream. An error is printed and stops the rest of the loading.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class StringLoader {
	public static final void loadSceneTable() {
		InputStream myInput;
		try {
			myInput = ResourceReader.openEntry("/res/string.bin", 6);
			DataInputStream dataInputStream = new DataInputStream(myInput);
			// The count is a signed byte, so a value of 128 or more gives a negative size and
			// throws. Each record is a name, a short and two bytes.
			GameScene.sceneIds = new int[dataInputStream.readByte()][3];
			GameScene.sceneNames = new String[GameScene.sceneIds.length];
			int i = 0;
			while (i < GameScene.sceneIds.length) {
				GameScene.sceneNames[i] = dataInputStream.readUTF();
				GameScene.sceneIds[i][0] = dataInputStream.readShort();
				GameScene.sceneIds[i][1] = dataInputStream.readByte();
				GameScene.sceneIds[i][2] = dataInputStream.readByte();
				++i;
			}
			if (myInput != null) {
				myInput.close();
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	public static void loadStringTables() {
		try {
			InputStream stream = ResourceReader.openEntry("/res/string.bin", 11);
			DataInputStream dataInputStream = new DataInputStream(stream);
			// Masked to 0..255, unlike the two counts below, which are signed bytes and so are
			// valid only up to 127.
			int count = dataInputStream.readByte() & 255;
			GameCanvas.texts = new String[count];
			int i = 0;
			while (i < count) {
				GameCanvas.texts[i] = dataInputStream.readUTF();
				++i;
			}
			if (stream != null) {
				stream.close();
			}
			// If this or a later table fails, the tables already read stay loaded.
			InputStream stream1 = ResourceReader.openEntry("/res/string.bin", 12);
			DataInputStream dataInputStream1 = new DataInputStream(stream1);
			GameCanvas.menuTexts = new String[dataInputStream1.readByte()];
			int j = 0;
			while (j < GameCanvas.menuTexts.length) {
				GameCanvas.menuTexts[j] = dataInputStream1.readUTF();
				++j;
			}
			if (stream1 != null) {
				stream1.close();
			}
			InputStream stream2 = ResourceReader.openEntry("/res/string.bin", 13);
			DataInputStream dataInputStream2 = new DataInputStream(stream2);
			GameCanvas.labels = new String[dataInputStream2.readByte()];
			int k = 0;
			while (k < GameCanvas.labels.length) {
				GameCanvas.labels[k] = dataInputStream2.readUTF();
				++k;
			}
			if (stream2 != null) {
				stream2.close();
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}
}
