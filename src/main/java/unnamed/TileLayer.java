package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile map with an optional run-length grid at tileWidth by tileHeight granularity. cellWidth and
 * cellHeight are the drawn tile size.
 */
public final class TileLayer {
	private byte[][] rowData;
	public int tileWidth;
	private int columns;
	private int rows;
	public int tileHeight;
	public int cellWidth;
	public int cellHeight;
	private static Image tileSheet;
	private static int sheetId = -1;
	private int tilesAcross;
	private byte[] tileIndices;
	private byte[] tileAttributes;
	private boolean useRle;

	public TileLayer(boolean compressed) {
		this.useRle = compressed;
	}

	public final int getWidth() {
		return this.cellWidth * this.columns;
	}

	public final int getHeight() {
		return this.cellHeight * this.rows;
	}

	/**
	 * Returns 1 outside the map, including x or y of 0, and 0 for an empty row. Raw rows hold one
	 * value per column from index 1. Other rows hold (value, run length) pairs from index 2, and
	 * runs are summed until they cover the column: pairs (5,3),(7,2) give 7 for column 4.
	 */
	public final int getTileAt(int x, int y) {
		if (x > 0 && y > 0 && x < this.getWidth() && y < this.getHeight()) {
			int tileCol = x / this.tileWidth;
			int tileRow = y / this.tileHeight;
			if (tileRow >= this.rowData.length) {
				return 0;
			}
			if (this.rowData[tileRow][0] == 0) {
				return 0;
			}
			if (this.rowData[tileRow][0] == 1) {
				return this.rowData[tileRow][tileCol + 1];
			}
			try {
				int sum = 0;
				int i = 2;
				do {
					sum += this.rowData[tileRow][i + 1];
					if (this.rowData[tileRow][i + 1] < 0) {
						sum += 256;
					}
					i += 2;
				} while (sum < tileCol + 1);
				return this.rowData[tileRow][i -= 2];
			} catch (Exception e) {
				e.printStackTrace();
				return 1;
			}
		}
		return 1;
	}

	/**
	 * The map wraps by modulo. left..right and top..bottom are inclusive and stepped by cell. xPos
	 * and yPos wrap within a tileWidth by tileHeight area, and these parameters hide the fields of
	 * the same name.
	 */
	protected final void drawTiles(Graphics g, int left, int top, int right, int bottom, int tileWidth, int tileHeight) {
		int yPos = top % tileHeight;
		int y = top;
		while (y <= bottom) {
			int xPos = left % tileWidth;
			int x = left;
			while (x <= right) {
				int tileIndex;
				try {
					int offsetX = x % (this.cellWidth * this.columns);
					int offsetYCell = y % (this.cellHeight * this.rows);
					int tileY = offsetYCell / this.cellHeight;
					int tileX = offsetX / this.cellWidth;
					int col = tileY * this.columns + tileX;
					int id = this.tileIndices[col];
					// Byte -1 marks an empty cell and stays -1. Other negative bytes map to
					// 128..254, so -2 gives 254.
					if (this.tileIndices[col] < -1) {
						id += 256;
					}
					tileIndex = id;
				} catch (Exception e) {
					e.printStackTrace();
					tileIndex = -1;
				}
				if (tileIndex != -1) {
					int flipBits = 0;
					if (this.tileAttributes != null) {
						int offsetX = x % (this.cellWidth * this.columns);
						int offsetYCell = y % (this.cellHeight * this.rows);
						int tileY = offsetYCell / this.cellHeight;
						int tileX = offsetX / this.cellWidth;
						int col = tileY * this.columns + tileX % this.columns;
						// Four 2-bit attribute entries per byte, moved up to bits 15 and 14
						flipBits = this.tileAttributes[col / 4] << ((col % 4 << 1) + 8);
					}
					// Bit 15 alone gives TRANS_MIRROR, bit 14 alone gives TRANS_MIRROR_ROT180, and
					// both give TRANS_ROT180. Anchor 20 is TOP|LEFT.
					g.drawRegion(tileSheet, tileIndex % this.tilesAcross * this.cellWidth, tileIndex / this.tilesAcross * this.cellHeight, this.cellWidth, this.cellHeight, (flipBits & 32768) != 0 ? ((flipBits & 16384) != 0 ? 3 : 2) : ((flipBits & 16384) != 0 ? 1 : 0), xPos, yPos, 20);
				}
				xPos += this.cellWidth;
				if (xPos >= tileWidth) {
					xPos = 0;
				}
				x += this.cellWidth;
			}
			yPos += this.cellHeight;
			if (yPos >= tileHeight) {
				yPos = 0;
			}
			y += this.cellHeight;
		}
	}

	public final void release() {
		int i = 0;
		while (this.rowData != null && i < this.rowData.length) {
			this.rowData[i] = null;
			++i;
		}
		this.rowData = null;
		this.tileIndices = null;
		this.tileAttributes = null;
		System.gc();
	}

	/**
	 * Only format 0 is read. Layout: sheet id, little-endian column and row shorts, signed
	 * cell-size bytes, one index per cell, an attribute flag and table, then a zero byte.
	 */
	public final void loadMap(String fileName, int resourceId) {
		try {
			InputStream in = null;
			in = resourceId < 0 ? GameCanvas.openResource(fileName.getClass(), fileName) : ResourceReader.openEntryUnchecked(fileName, resourceId);
			int format = ResourceReader.readByte(in);
			if (format != 0) {
				in.close();
				return;
			}
			int spriteSheetId = ResourceReader.readByte(in);
			this.columns = ResourceReader.readShort(in);
			this.rows = ResourceReader.readShort(in);
			this.cellWidth = ResourceReader.readByte(in);
			this.cellHeight = ResourceReader.readByte(in);
			this.tileIndices = new byte[this.columns * this.rows];
			in.read(this.tileIndices);
			byte attrFlag = ResourceReader.readByte(in);
			if (attrFlag > 0) {
				// Two bits per cell, rounded up to whole bytes: 10 cells need 3 bytes.
				this.tileAttributes = new byte[this.columns * this.rows / 4 + (this.columns * this.rows % 4 > 0 ? 1 : 0)];
				in.read(this.tileAttributes);
			}
			if (ResourceReader.readByte(in) != 0) {
				in.close();
				return;
			}
			// The tile sheet is static and is reloaded only when the sheet id changes.
			if (spriteSheetId != sheetId) {
				sheetId = spriteSheetId;
				tileSheet = null;
				tileSheet = ResourceReader.loadImage("/res/bpng.bin", sheetId);
			}
			this.tilesAcross = tileSheet.getWidth() / this.cellWidth;
			if (this.useRle) {
				this.tileWidth = ResourceReader.readByte(in);
				this.tileHeight = ResourceReader.readByte(in);
				// Chunks per row: 20 columns of 16 px with tileWidth 32 give 10.
				int chunkWidth = this.cellWidth * this.columns / this.tileWidth;
				int chunkHeight = this.cellHeight * this.rows / this.tileHeight;
				this.rowData = new byte[chunkHeight][];
				int row = 0;
				while (row < chunkHeight) {
					int rowType = ResourceReader.readByte(in);
					switch (rowType) {
						case 0: {
							this.rowData[row] = new byte[1];
							this.rowData[row][0] = 0;
							break;
						}
						// Raw row: the type marker sits at index 0 and the chunk values follow it.
						case 1: {
							this.rowData[row] = new byte[chunkWidth + 1];
							in.read(this.rowData[row], 1, chunkWidth);
							this.rowData[row][0] = 1;
							break;
						}
						default: {
							// The run count is unsigned. Pairs are stored from index 2, matching
							// what getTileAt reads.
							int runCount = ResourceReader.readByte(in);
							if (runCount < 0) {
								runCount += 256;
							}
							this.rowData[row] = new byte[2 + runCount * 2];
							in.read(this.rowData[row], 2, runCount * 2);
							this.rowData[row][0] = 2;
						}
					}
					++row;
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
