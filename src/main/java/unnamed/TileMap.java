package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	public Image telpointImage;
	public int screenX;
	public int screenY;
	public int viewWidth;
	public int viewHeight;
	private int startCol;
	private int startRow;
	public int cameraX;
	public int cameraY;
	public BuddyList mapData;
	public Image buffer;
	public Graphics bufferGraphics;
	public int tileWidth;
	public int tileHeight;
	public int bufferWidth;
	public int bufferHeight;
	public int tilesAcross;
	public int tilesDown;
	public int mapPixelWidth;
	public int mapPixelHeight;
	public int mapCols;
	public int mapRows;
	private int bufferOffsetX;
	private int bufferOffsetY;
	private int tileOffsetX;
	private int tileOffsetY;
	private int clampedX;
	private int clampedY;
	private int tileCol;
	private int tileRow;
	private static boolean ready = false;

	public final void initBuffer() {
		this.screenX = 0;
		this.screenY = 0;
		this.viewWidth = (int) GameConstants.statusCode;
		this.viewHeight = (int) GameConstants.roundTimer;
		this.tileWidth = 16;
		this.tileHeight = 16;
		this.mapCols = mapData.kind;
		this.mapRows = mapData.level;
		this.mapPixelWidth = this.mapCols * this.tileWidth;
		// The map height is padded by the amount viewHeight is rounded up below, so the camera can
		// still scroll far enough to show the last row. With viewHeight 180 and 16-pixel tiles, 4
		// is left over and 12 is added, giving 192.
		this.mapPixelHeight = this.mapRows * this.tileHeight +
				(this.viewHeight % this.tileHeight > 0 ? this.tileHeight - this.viewHeight % this.tileHeight : 0);
		// Width is rounded down to whole tiles and height is rounded up. A view within one tile of
		// the map size is set to the full map size instead.
		this.viewWidth -= this.viewWidth % this.tileWidth;
		this.viewHeight = this.viewHeight % this.tileHeight > 0 ? this.viewHeight + (this.tileHeight - this.viewHeight % this.tileHeight) : this.viewHeight;
		if (this.viewWidth + this.tileWidth > this.mapPixelWidth) {
			this.viewWidth = this.mapPixelWidth;
		}
		if (this.viewHeight + this.tileHeight > this.mapPixelHeight) {
			this.viewHeight = this.mapPixelHeight;
		}
		// startCol and startRow are the view size in tiles. scroll uses them to reach the column
		// or row just past the far edge. The buffer is one tile larger each way so that partly
		// visible tiles fit.
		this.startCol = this.viewWidth / this.tileWidth;
		this.startRow = this.viewHeight / this.tileHeight;
		this.tilesAcross = startCol + 1;
		this.tilesDown = startRow + 1;
		this.bufferWidth = this.tilesAcross * this.tileWidth;
		this.bufferHeight = this.tilesDown * this.tileHeight;
		this.buffer = null;
		this.bufferGraphics = null;
		System.gc();
		this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
		this.bufferGraphics = this.buffer.getGraphics();
		this.bufferGraphics.setColor(0x00);
		this.bufferGraphics.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
		this.bufferOffsetX = 0;
		this.bufferOffsetY = 0;
		this.tileOffsetX = 0;
		this.tileOffsetY = 0;
		this.clampedX = 0;
		this.clampedY = 0;
		this.tileCol = 0;
		this.tileRow = 0;
		this.cameraX = 0;
		this.cameraY = 0;
		ready = false;
		if (mapData.portrait != null) {
			int row = 0;
			while (row < this.tilesDown & row < mapData.level) {
				int col = 0;
				while (col < this.tilesAcross & col < mapData.kind) {
					// In a tile cell, the low 6 bits pick the frame and bit 6 flips it. Bit 7
					// marks the tile as blocked (see walkableAt).
					byte frame = ScreenUtil.getLow6Bits((short) mapData.mapGrid[row][col]);
					boolean flip = ScreenUtil.isBit6Set((short) mapData.mapGrid[row][col]);
					ScreenUtil.drawFrame(this.bufferGraphics, mapData.portrait, frame,
							col * this.tileWidth, row * this.tileHeight, flip);
					col++;
				}
				row++;
			}
		}
	}

	/**
	 * index names the tileset image. The status extra images are named by costs. When status is 0,
	 * no costs entry is read.
	 */
	private void loadTileImages(int index, short[] portraits) {
		mapData.portrait = ScreenUtil.loadImage("map/" + index);
		mapData.portraits = new Image[mapData.status];
		for (byte i = 0; i < mapData.portraits.length; i++) {
			mapData.portraits[i] = ScreenUtil.loadImage("map/" + portraits[i]);
		}
	}

	/**
	 * The delta is clamped so the camera stays within 0..mapPixel-view. Only the tiles that came
	 * into view are redrawn into the ring buffer, and paint assembles the view from the buffer.
	 */
	public final void scroll(int deltaX, int deltaY) {
		int signY = 0;
		int signX = 0;
		int actualScrollX;
		if (this.cameraX + deltaX < 0) {
			actualScrollX = 0 - this.cameraX;
		} else if (this.cameraX + deltaX + this.viewWidth > this.mapPixelWidth) {
			actualScrollX = this.mapPixelWidth - (this.cameraX + this.viewWidth);
		} else {
			actualScrollX = deltaX;
		}
		int actualScrollY;
		if (this.cameraY + deltaY < 0) {
			actualScrollY = 0 - this.cameraY;
		} else if (this.cameraY + deltaY + this.viewHeight > this.mapPixelHeight) {
			actualScrollY = this.mapPixelHeight - (this.cameraY + this.viewHeight);
		} else {
			actualScrollY = deltaY;
		}
		this.cameraX += actualScrollX;
		this.cameraY += actualScrollY;
		// Redraw into the wrapping buffer only the tile columns that scrolled into view
		if (actualScrollX != 0) {
			signX = actualScrollX < 0 ? -1 : 1;
			int scrollWidth = Math.abs(actualScrollX);
			// |delta|/tile + 1 columns are redrawn, capped at the buffer width. A 20-pixel move
			// redraws 2 columns. Each step goes back one column against the scroll direction.
			int scrollTiles = (int) (scrollWidth / this.tileWidth + 1 < (int) this.tilesAcross ? scrollWidth / this.tileWidth + 1 : this.tilesAcross);
			this.clampedX = ScreenUtil.wrapAround(this.cameraX, 0, this.mapPixelWidth);
			this.bufferOffsetX = ScreenUtil.wrapAround(this.cameraX, 0, this.bufferWidth);
			this.tileCol = ScreenUtil.wrapAround((this.clampedX / this.tileWidth), 0, this.mapCols);
			this.tileOffsetX = ScreenUtil.wrapAround(this.bufferOffsetX / this.tileWidth, 0, this.tilesAcross);
			int startWrapped = ScreenUtil.wrapAround(this.tileCol, (int) (actualScrollX > 0 ? this.startCol : 0), this.mapCols);
			// This pass still uses tileRow and tileOffsetY from the last vertical scroll. The
			// vertical pass below runs after it and uses the tileCol just updated, so the two
			// passes must stay in this order.
			int row = ScreenUtil.wrapAround(this.tileRow, 0, this.mapRows);
			int tileOffsetXWrapped = ScreenUtil.wrapAround(this.tileOffsetX, actualScrollX > 0 ? this.startCol : 0, this.tilesAcross);
			int tileOffsetYWrapped = ScreenUtil.wrapAround(this.tileOffsetY, 0, this.tilesDown);
			if (scrollTiles != 0) {
				for (int drawResult = 0; drawResult < scrollTiles; drawResult++) {
					for (int k = 0; k < this.tilesDown; k++) {
						ScreenUtil.drawFrame(this.bufferGraphics, (Image) this.mapData.portrait, (int) ScreenUtil.getLow6Bits((short) this.mapData.mapGrid[ScreenUtil.wrapAround(row, k, this.mapRows)][ScreenUtil.wrapAround(startWrapped, -signX * drawResult, this.mapCols)]), (int) (ScreenUtil.wrapAround(tileOffsetXWrapped, -signX * drawResult, this.tilesAcross) * this.tileWidth), (int) (ScreenUtil.wrapAround(tileOffsetYWrapped, k, this.tilesDown) * this.tileHeight), (boolean) (ScreenUtil.isBit6Set((short) this.mapData.mapGrid[ScreenUtil.wrapAround(row, k, this.mapRows)][ScreenUtil.wrapAround(startWrapped, -signX * drawResult, this.mapCols)])));
					}
				}
			}
		}
		// Same for the tile rows that scrolled into view
		if (actualScrollY != 0) {
			signY = actualScrollY < 0 ? -1 : 1;
			int scrollHeight = Math.abs(actualScrollY);
			int scrollTiles = scrollHeight / this.tileHeight + 1 < this.tilesDown ? scrollHeight / this.tileHeight + 1 : this.tilesDown;
			this.clampedY = ScreenUtil.wrapAround(this.cameraY, 0, this.mapPixelHeight);
			this.bufferOffsetY = ScreenUtil.wrapAround(this.cameraY, 0, this.bufferHeight);
			this.tileRow = ScreenUtil.wrapAround((int) (this.clampedY / this.tileHeight), 0, this.mapRows);
			this.tileOffsetY = ScreenUtil.wrapAround((int) (this.bufferOffsetY / this.tileHeight), 0, this.tilesDown);
			int row = ScreenUtil.wrapAround(this.tileRow, actualScrollY > 0 ? this.startRow : 0, this.mapRows);
			int col = ScreenUtil.wrapAround(this.tileCol, 0, this.mapCols);
			int tileOffsetYWrapped = ScreenUtil.wrapAround(this.tileOffsetY, actualScrollY > 0 ? this.startRow : 0, this.tilesDown);
			int tileOffsetXWrapped = ScreenUtil.wrapAround(this.tileOffsetX, 0, this.tilesAcross);
			if (scrollTiles != 0) {
				for (int drawResult = 0; drawResult < scrollTiles; drawResult++) {
					for (int k = 0; k < this.tilesAcross; k++) {
						ScreenUtil.drawFrame(this.bufferGraphics, (Image) this.mapData.portrait, (int) ScreenUtil.getLow6Bits((short) this.mapData.mapGrid[ScreenUtil.wrapAround(row, -signY * drawResult, this.mapRows)][ScreenUtil.wrapAround(col, k, this.mapCols)]), (int) (ScreenUtil.wrapAround(tileOffsetXWrapped, k, this.tilesAcross) * this.tileWidth), (int) (ScreenUtil.wrapAround(tileOffsetYWrapped, -signY * drawResult, this.tilesDown) * this.tileHeight), (boolean) (ScreenUtil.isBit6Set((short) this.mapData.mapGrid[ScreenUtil.wrapAround(row, -signY * drawResult, this.mapRows)][ScreenUtil.wrapAround(col, k, this.mapCols)])));
					}
				}
			}
		}
	}

	/**
	 * The buffer is a ring, so the view may straddle its right and bottom edges. drawClipHeight
	 * holds the width from bufferOffsetX to the buffer's right edge, capped at viewWidth, and idx
	 * holds the matching height; the wrap values are what is left of the view. With bufferWidth
	 * 192, bufferOffsetX 150 and viewWidth 176, 42 pixels come from the right end and 134 from
	 * buffer x 0.
	 */
	public final void paint(Graphics g) {
		int drawClipWidth = 0;
		int drawClipHeight = this.bufferWidth - this.bufferOffsetX <= this.viewWidth ? this.bufferWidth - this.bufferOffsetX : this.viewWidth;
		int idx = this.bufferHeight - this.bufferOffsetY <= this.viewHeight ? this.bufferHeight - this.bufferOffsetY : this.viewHeight;
		int wrapClipWidth = this.viewWidth - drawClipHeight;
		int wrapClipHeight = this.viewHeight - idx;
		// The buffer wraps around, so it is drawn in up to four pieces
		if ((drawClipHeight > 0) & (idx > 0)) {
			drawRegion(g, this.buffer, this.bufferOffsetX, this.bufferOffsetY, drawClipHeight, idx, this.screenX + 0, this.screenY + 0);
		}
		if ((wrapClipWidth > 0) & (wrapClipHeight > 0)) {
			drawRegion(g, this.buffer, 0, 0, wrapClipWidth, wrapClipHeight, this.screenX + drawClipHeight, this.screenY + idx);
		}
		if ((drawClipHeight > 0) & (wrapClipHeight > 0)) {
			drawRegion(g, this.buffer, this.bufferOffsetX, 0, drawClipHeight, wrapClipHeight, this.screenX + 0, this.screenY + idx);
		}
		if ((wrapClipWidth > 0) & (idx > 0)) {
			drawRegion(g, this.buffer, 0, this.bufferOffsetY, wrapClipWidth, idx, this.screenX + drawClipHeight, this.screenY + 0);
		}


		drawTeleports(g);

		// idx is reused as the loop counter, so the four drawRegion calls above must come first.
		int spot = mapData.score;

		for (idx = 0; idx < spot; idx++) {
			// Only objects with pets 0 are drawn. The clip is set to the object's rectangle in
			// screen coordinates, and the image is offset by its pivot (pivotX, powers). 20 is
			// TOP|LEFT.
			if ((mapData.pets[idx]) == 0 && ScreenUtil.rectsIntersect(mapData.hpMax[idx], mapData.mpMax[idx],
					(int) mapData.stars[idx], (int) mapData.roles[idx], this.cameraX, this.cameraY, this.viewWidth, this.viewHeight)) {
				g.setClip((int) mapData.hpMax[idx] - this.cameraX, (int) mapData.mpMax[idx] - this.cameraY,
						(int) mapData.stars[idx], (int) mapData.roles[idx]);
				g.drawImage(mapData.portraits[mapData.goldAmounts[idx]],
						(int) mapData.hpMax[idx] - this.cameraX - (int) mapData.pivotX[idx],
						(int) mapData.mpMax[idx] - this.cameraY - (int) mapData.powers[idx], 20);
			}
		}
		// Restores the full-screen clip that the object loop changed.
		g.setClip(0, 0, (int) GameConstants.statusCode, (int) GameConstants.roundTimer);
	}

	private void loadMap(String mapName, boolean load) throws IOException {
		DataInputStream open;
		if (load) {
			open = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/map/").append(mapName).append(".map").toString()));
			// The .map layout is one skipped byte, then columns, rows, a little-endian tileset
			// index, and the grid in row-major order at one byte per cell.
			open.readByte();
			mapData.kind = (byte) open.readByte();
			mapData.level = (byte) open.readByte();
			mapData.count = (short) ScreenUtil.readLittleEndianShort(open);
			mapData.mapGrid = new short[mapData.level][mapData.kind];
			for (int row = 0; row < mapData.level; row++) {
				for (int col = 0; col < mapData.kind; col++) {
					// readByte is signed. Masking to 0..255 keeps bit 7 as a positive value, so
					// the flag tests stay valid.
					mapData.mapGrid[row][col] = open.readByte();
					if (mapData.mapGrid[row][col] < 0) {
						mapData.mapGrid[row][col] = (short) (mapData.mapGrid[row][col] & 255);
					}
				}
			}
			open.close();
		}
	}

	private void loadMapInfo(String mapName, boolean load) throws IOException {
		if (load) {
			DataInputStream cliamRewardformId = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/map/").append(mapName).append(".mdp").toString()));
			mapData.total = (short) 0;
			mapData.mode = (short) 0;
			mapData.tier = (short) 0;
			cliamRewardformId.readByte();
			cliamRewardformId.readByte();
			cliamRewardformId.readByte();
			mapData.title = ScreenUtil.readShortString(cliamRewardformId);
			mapData.score = (short) cliamRewardformId.readByte();
			mapData.dirtyFlag = (byte) cliamRewardformId.readByte();
			mapData.pendingFlag = (byte) cliamRewardformId.readByte();
			mapData.selectionFlag = (byte) cliamRewardformId.readByte();
			mapData.status = (byte) cliamRewardformId.readByte();
			if (mapData.score > 0) {
				mapData.goldAmounts = new short[mapData.score];
				mapData.pivotX = new short[mapData.score];
				mapData.powers = new short[mapData.score];
				mapData.stars = new byte[mapData.score];
				mapData.roles = new byte[mapData.score];
				mapData.hpMax = new short[mapData.score];
				mapData.mpMax = new short[mapData.score];
				mapData.pets = new byte[mapData.score];
				for (int idx = 0; idx < mapData.score; idx++) {
					mapData.goldAmounts[idx] = (short) ScreenUtil.readLittleEndianShort(cliamRewardformId);
					mapData.pivotX[idx] = (short) ScreenUtil.readLittleEndianShort(cliamRewardformId);
					mapData.powers[idx] = (short) ScreenUtil.readLittleEndianShort(cliamRewardformId);
					mapData.stars[idx] = cliamRewardformId.readByte();
					mapData.roles[idx] = cliamRewardformId.readByte();
					mapData.hpMax[idx] = (short) ScreenUtil.readLittleEndianShort(cliamRewardformId);
					mapData.mpMax[idx] = (short) ScreenUtil.readLittleEndianShort(cliamRewardformId);
					mapData.pets[idx] = cliamRewardformId.readByte();
					// Entries with pets 1 are also copied, in file order, into the compact
					// atk..spd/extraA/extraB arrays. total counts them and sizes those arrays.
					if (mapData.pets[idx] == 1) {
						mapData.total += (short) 1;
					}
				}

				mapData.atk = new short[mapData.total];
				mapData.def = new short[mapData.total];
				mapData.agi = new short[mapData.total];
				mapData.luk = new short[mapData.total];
				mapData.spd = new short[mapData.total];
				mapData.extraA = new byte[mapData.total];
				mapData.extraB = new byte[mapData.total];

				byte slot = 0;
				for (int idx = 0; idx < mapData.score; idx++) {
					if ((mapData.pets[idx]) == 1) {
						mapData.atk[slot] = mapData.goldAmounts[idx];
						mapData.def[slot] = mapData.pivotX[idx];
						mapData.agi[slot] = mapData.powers[idx];
						mapData.extraA[slot] = mapData.stars[idx];
						mapData.extraB[slot] = mapData.roles[idx];
						mapData.luk[slot] = mapData.hpMax[idx];
						mapData.spd[slot] = mapData.mpMax[idx];
						slot++;
					}
				}
			}
			if (mapData.dirtyFlag > 0) {
				mapData.hitPoints = new short[20];
				mapData.flags = new byte[mapData.dirtyFlag];
				mapData.durations = new short[mapData.dirtyFlag];
				mapData.colors = new byte[mapData.dirtyFlag];
				mapData.sizes = new byte[mapData.dirtyFlag];
				for (int idx = 0; idx < mapData.dirtyFlag; idx++) {
					int isNew = 1;
					mapData.flags[idx] = cliamRewardformId.readByte();
					mapData.durations[idx] = (short) ScreenUtil.readLittleEndianShort(cliamRewardformId);
					mapData.colors[idx] = cliamRewardformId.readByte();
					mapData.sizes[idx] = cliamRewardformId.readByte();
					// Each duration is replaced by its index in hitPoints, a table of at most 20
					// distinct values. step starts at the next free slot (tier) and becomes the
					// matching slot if the value is already present.
					mapData.step = (byte) mapData.tier;
					for (byte slot = 0; slot < mapData.hitPoints.length; slot = (byte) (slot + 1)) {
						if (mapData.hitPoints[slot] == mapData.durations[idx]) {
							isNew = 0;
							mapData.step = (byte) slot;
						}
					}
					if (isNew != 0) {
						mapData.hitPoints[mapData.tier] = mapData.durations[idx];
						mapData.tier = (byte) (mapData.tier + 1);
					}
					mapData.durations[idx] = mapData.step;
				}
			}
			if (mapData.pendingFlag > 0) {
				mapData.xs = new short[20];
				mapData.ys = new short[mapData.pendingFlag];
				mapData.types = new byte[mapData.pendingFlag];
				mapData.states = new byte[mapData.pendingFlag];
				for (int idx = 0; idx < mapData.pendingFlag; idx++) {
					int isNew = 1;
					mapData.ys[idx] = (short) ScreenUtil.readLittleEndianShort(cliamRewardformId);
					mapData.types[idx] = cliamRewardformId.readByte();
					mapData.states[idx] = cliamRewardformId.readByte();
					// Same deduplication as above: each ys value becomes an index into the xs
					// table of at most 20 distinct values, and mode counts the filled slots.
					mapData.step = (byte) mapData.mode;
					for (byte slot = 0; slot < mapData.xs.length; slot = (byte) (slot + 1)) {
						if (mapData.xs[slot] == mapData.ys[idx]) {
							isNew = 0;
							mapData.step = (byte) slot;
						}
					}
					if (isNew != 0) {
						mapData.xs[mapData.mode] = mapData.ys[idx];
						mapData.mode = (byte) (mapData.mode + 1);
					}
					mapData.ys[idx] = (short) mapData.step;
				}
			}
			if (mapData.selectionFlag > 0) {
				mapData.groups = new byte[mapData.selectionFlag];
				mapData.levels = new byte[mapData.selectionFlag];
				mapData.exitMaps = new short[mapData.selectionFlag];
				mapData.exitPoints = new short[mapData.selectionFlag];
				for (int idx = 0; idx < mapData.selectionFlag; idx++) {
					mapData.groups[idx] = cliamRewardformId.readByte();
					mapData.levels[idx] = cliamRewardformId.readByte();
					mapData.exitMaps[idx] = (short) ScreenUtil.readLittleEndianShort(cliamRewardformId);
					mapData.exitPoints[idx] = (short) ScreenUtil.readLittleEndianShort(cliamRewardformId);
				}
			}
			if (mapData.status > 0) {
				mapData.costs = new short[mapData.status];
				for (int idx = 0; idx < mapData.status; idx++) {
					mapData.costs[idx] = (short) ScreenUtil.readLittleEndianShort(cliamRewardformId);
				}
			}
			cliamRewardformId.close();
		}
		// This runs even when load is false, using whatever counts mapData already holds. The
		// result is pendingFlag + dirtyFlag + total + 24, stored in a byte.
		mapData.rank = (byte) (mapData.pendingFlag + mapData.dirtyFlag + mapData.total + 3 + 20);
		mapData.rank = (byte) (mapData.rank + 1);
	}

	public final void loadLevel(short levelId) {
		String mapName;
		// The level id is zero-padded to four digits, so 7 becomes "0007", 42 becomes "0042" and
		// 1234 stays "1234".
		if (levelId / 1000 > 0) {
			mapName = new StringBuffer().append(levelId).toString();
		} else if (levelId / 100 > 0) {
			mapName = new StringBuffer().append("0").append(levelId).toString();
		} else if (levelId / 10 > 0) {
			mapName = new StringBuffer().append("00").append(levelId).toString();
		} else {
			mapName = new StringBuffer().append("000").append(levelId).toString();
		}
		try {
			loadMap(mapName, true);
			loadMapInfo(mapName, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.loadTileImages(mapData.count, mapData.costs);
	}

	/**
	 * Coordinates are in pixels. The result is -2 outside the map, -1 for a tile with bit 7 set or
	 * one listed in colors/sizes (x/y), and 1 otherwise.
	 */
	public final byte walkableAt(int mapX, int mapY) {
		if (mapY >= 0 && mapY < mapData.level * 16 && mapX >= 0 && mapX < mapData.kind * 16) {
			int tileX = mapX / 16;
			int tileY = mapY / 16;
			if (ScreenUtil.isBit7Set((short) mapData.mapGrid[tileY][tileX])) {
				return -1;
			}
			for (byte colorIndex = 0; colorIndex < mapData.dirtyFlag; colorIndex = (byte) (colorIndex + 1)) {
				if (tileX == mapData.colors[colorIndex] && tileY == mapData.sizes[colorIndex]) {
					return -1;
				}
			}
			return 1;
		}
		return -2;
	}

	/**
	 * Both arguments are divided by 16, so they are pixel positions. The result is 100 plus the
	 * index of the matching entry, or -1 if there is none.
	 */
	public final byte teleportAt(int tileX, int tileY) {
		int mapColor = tileY / 16;
		int mapSize = tileX / 16;
		for (byte groupIndex = 0; groupIndex < mapData.selectionFlag; groupIndex = (byte) (groupIndex + 1)) {
			if (mapSize == mapData.groups[groupIndex] && mapColor == mapData.levels[groupIndex]) {
				return (byte) (100 + groupIndex);
			}
		}
		return -1;
	}

	/**
	 * Only the tables built during loading are dropped. mapGrid, the object arrays and
	 * groups/levels are kept, so paint, walkableAt and teleportAt still work.
	 */
	public final void releaseData() {
		mapData.costs = null;
		mapData.flags = null;
		mapData.hitPoints = null;
		mapData.ys = null;
		mapData.xs = null;
		mapData.types = null;
		mapData.states = null;
		mapData.def = null;
		mapData.agi = null;
		mapData.atk = null;
		mapData.luk = null;
		mapData.spd = null;
		mapData.extraA = null;
		mapData.extraB = null;
		mapData.durations = null;
		ready = false;
		System.gc();
	}

	/**
	 * Each marker is 16x32 pixels and anchored at its tile's top-left corner. The image is loaded
	 * once, on first paint.
	 */
	private void drawTeleports(Graphics g) {
		if (telpointImage == null) {
			telpointImage = ScreenUtil.loadImage("telpoint");
		}
		g.setClip(0, 0, (int) GameConstants.statusCode, (int) GameConstants.roundTimer);
		for (byte slot = 0; slot < mapData.selectionFlag; slot = (byte) (slot + 1)) {
			short tpX = (short) (16 * mapData.groups[slot]);
			short tpY = (short) (16 * mapData.levels[slot]);
			if (ScreenUtil.rectsIntersect(tpX, tpY, 16, 32, this.cameraX, this.cameraY, this.viewWidth, this.viewHeight)) {
				g.drawImage(telpointImage, (int) tpX - this.cameraX, (int) tpY - this.cameraY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Only the region appears because the clip is set to the target rectangle and the whole image
	 * is shifted by the source offset. The caller's clip is restored afterwards.
	 */
	private static void drawRegion(Graphics g, Image image, int x, int y, int width, int height, int destX, int destY) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(destX, destY, width, height);
		g.drawImage(image, destX - x, destY - y, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static boolean isReady() {
		return ready;
	}

	public static void setReady(boolean value) {
		ready = value;
	}
}
