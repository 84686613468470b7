/*
 * Loads a sprite from three little-endian resources under /sprite/bin/: modules, actions and
 * frames. It then computes each frame's width and height. Modules are image rectangles, and frames
 * are lists of pieces that place a module at an offset, with the index sign marking mirroring.
 * drawFrame walks a frame's pieces and hands each module rectangle to ScreenUtil.drawFrameRegion.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	/**
	 * Four shorts per module: the first two locate the image region, and the last two give its
	 * width and height, as used by drawFrame and computeBounds.
	 */
	public short[][] modules;
	public short[][] actions;
	/**
	 * frames[f][p] is a module index whose negative sign means mirrored, followed by the piece's x
	 * and y offsets.
	 */
	public short[][][] frames;
	public short frameCount, moduleCount, frameFileCount, actionCount;
	/**
	 * Width and height of the box around all pieces of each frame; frames that are null keep 0, 0.
	 */
	public short[][] frameBounds;

	public Sprite() {
	}

	public Sprite(String path) {
		this.modules = this.loadModules(new StringBuffer(String.valueOf(path)).append("_mod.bin")
				.toString());
		this.actions = this.loadActions(new StringBuffer(String.valueOf(path)).append("_act.bin")
				.toString());
		this.frames = this.loadFrames(new StringBuffer(String.valueOf(path)).append("_frame.bin")
				.toString());
		// computeBounds sizes frameBounds by frameCount, so frameCount must be copied from the
		// frame file first.
		this.frameCount = this.frameFileCount;
		this.computeBounds();
	}

	/**
	 * Reads modules from "png" plus index, e.g. index "3" gives png3_mod.bin, while actions and
	 * frames still come from path.
	 */
	public Sprite(String path, String index) {
		this.modules = this.loadModules(new StringBuffer("png").append(index)
				.append("_mod.bin").toString());
		this.actions = this.loadActions(new StringBuffer(String.valueOf(path)).append("_act.bin")
				.toString());
		this.frames = this.loadFrames(new StringBuffer(String.valueOf(path)).append("_frame.bin")
				.toString());
		this.frameCount = this.frameFileCount;
		this.computeBounds();
	}

	private void computeBounds() {
		this.frameBounds = new short[this.frameCount][2];

		while (true) {
			for (short i = 0; i < this.frameCount; i++) {
				if (this.frames[i] != null) {
					short[] xRight = null, yBottom = null, xLeft = null, yTop = null;
					xRight = new short[this.frames[i].length];
					yBottom = new short[this.frames[i].length];
					xLeft = new short[this.frames[i].length];
					yTop = new short[this.frames[i].length];
					short numLimbs = (short) xRight.length;

					for (short j = 0; j < numLimbs; j++) {
						// compute the right, bottom, left and top edges of each piece
						xRight[j] = (short) (this.frames[i][j][1] + this.modules[Math
								.abs(this.frames[i][j][0])][2]);
						yBottom[j] = (short) (this.frames[i][j][2] + this.modules[Math
								.abs(this.frames[i][j][0])][3]);
						xLeft[j] = this.frames[i][j][1];
						yTop[j] = this.frames[i][j][2];
					}

					// After sorting, the last right edge is the maximum and the first left edge is
					// the minimum. For example, pieces spanning x -4..3 and 2..10 give a width of
					// 10 - (-4) = 14.
					sortShorts(xRight);
					sortShorts(yBottom);
					sortShorts(xLeft);
					sortShorts(yTop);
					this.frameBounds[i][0] = (short) (xRight[xRight.length - 1] - xLeft[0]);
					this.frameBounds[i][1] = (short) (yBottom[yBottom.length - 1] - yTop[0]);
				}
			}

			return;
		}
	}

	/**
	 * In-place ascending bubble sort; each outer pass moves the smallest remaining value down to
	 * index i.
	 */
	private static void sortShorts(short[] shorts) {
		for (short i = 0; i < shorts.length; i++) {
			for (short j = (short) (shorts.length - 2); j >= i; j--) {
				if (shorts[j + 1] < shorts[j]) {
					short temp = shorts[j + 1];
					shorts[j + 1] = shorts[j];
					shorts[j] = temp;
				}
			}
		}
	}

	private short[][][] loadFrames(String path) {
		short[][][] result = (short[][][]) null;
		short[] frameData = this.readShorts(path);
		// The first two shorts of each file are skipped, and the third is the entry count; the
		// other loaders use the same header.
		short offset = 0 + 2;
		this.frameFileCount = frameData[offset++];
		result = new short[this.frameFileCount][][];
		short numPieces = 0;

		try {
			for (int f = 0; f < this.frameFileCount; f++) {
				// Each frame is a piece count followed by three shorts per piece.
				numPieces = frameData[offset++];
				result[f] = new short[numPieces][3];

				for (int p = 0; p < numPieces; p++) {
					for (int piece = 0; piece < 3; piece++) {
						result[f][p][piece] = frameData[offset++];
					}
				}
			}
		} catch (Exception e) {
			;
		}

		return result;
	}

	private short[][] loadModules(String path) {
		short[][] result = (short[][]) null;
		short[] moduleData = this.readShorts(path);
		short offset = 0 + 2;
		this.moduleCount = moduleData[offset++];
		result = new short[this.moduleCount][4];

		try {
			for (int module = 0; module < this.moduleCount; module++) {
				for (int limb = 0; limb < 4; limb++) {
					result[module][limb] = moduleData[offset++];
				}
			}
		} catch (Exception e) {
			;
		}

		return result;
	}

	private short[][] loadActions(String path) {
		short[][] result = (short[][]) null;
		short[] actionData = this.readShorts(path);
		short offset = 0 + 2;
		this.actionCount = actionData[offset++];
		result = new short[this.actionCount][];

		try {
			for (int a = 0; a < this.actionCount; a++) {
				// Actions vary in length: a frame count followed by that many frame numbers.
				short numFrames = actionData[offset++];
				result[a] = new short[numFrames];

				for (int f = 0; f < numFrames; f++) {
					result[a][f] = actionData[offset++];
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	private short[] readShorts(String path) {
		InputStream is = null;
		short[] result = (short[]) null;

		try {
			is = this.getClass().getResourceAsStream(
					new StringBuffer("/sprite/bin/").append(path).toString());
			ByteArrayOutputStream stream = new ByteArrayOutputStream(1024);
			byte[] fileBytes = new byte[128];

			int bytesRead;
			// Copies the whole resource in 128-byte chunks until read returns -1.
			while ((bytesRead = is.read(fileBytes)) != -1) {
				stream.write(fileBytes, 0, bytesRead);
			}

			fileBytes = stream.toByteArray();
			result = new short[fileBytes.length >> 1];

			// little-endian 16-bit values
			for (int i = 0; i < fileBytes.length; i += 2) {
				// Low byte first, so bytes 0x34, 0x12 give 0x1234; masking with 255 stops sign
				// extension.
				result[i >> 1] = (short) ((fileBytes[i + 1] & 255) << 8 | fileBytes[i] & 255);
			}

			is.close();
			stream.close();
		} catch (Exception e) {
			;
		}

		return result;
	}

	/**
	 * Draws each piece at its frame offset from (x, y). flags >> 1 is added to every x and anchor
	 * to every y, and a negative module index draws that module mirrored.
	 */
	public static void drawFrame(Graphics g, Sprite sprite, Image image, int frameIdx, int x, int y,
			int flags, int anchor) {
		int dx = 0;
		int dy = 0;
		int flipped = 0;
		int pieceCount = sprite.frames[frameIdx].length;

		for (int i = 0; i < pieceCount; i++) {
			boolean mirror = sprite.frames[frameIdx][i][0] < 0;
			int moduleIndex = Math.abs(sprite.frames[frameIdx][i][0]);
			int pieceX = x + sprite.frames[frameIdx][i][1] + (flags >> 1);
			int pieceY = y + sprite.frames[frameIdx][i][2] + anchor;
			ScreenUtil.drawFrameRegion(g, image, sprite.modules[moduleIndex][0],
					sprite.modules[moduleIndex][1], pieceX, pieceY, sprite.modules[moduleIndex][2],
					sprite.modules[moduleIndex][3], mirror);
		}

	}
}
