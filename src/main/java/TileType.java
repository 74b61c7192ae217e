/*
 * Holds tile type ids 0 to 27, the shared tile sprite sheet loaded by loadTiles, and static
 * helpers that draw a tile and classify ids. The three passability checks share one range rule,
 * and tileClass folds ids into three classes.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * Tile type ids, the shared tile sprite sheet, the tile draw routine and the
 * passability checks.
 */
public class TileType {
	public static final short TILE_PX = 0x10;
	public static final short TILE_PX_HALF = 0x10;
	public static final byte TILE_TYPE_0 = 0;
	public static final byte TILE_TYPE_1 = 1;
	public static final byte TILE_TYPE_2 = 2;
	public static final byte TILE_TYPE_3 = 3;
	public static final byte TILE_TYPE_4 = 4;
	public static final byte TILE_TYPE_5 = 5;
	public static final byte TILE_TYPE_6 = 6;
	public static final byte TILE_TYPE_7 = 7;
	public static final byte TILE_TYPE_8 = 8;
	public static final byte TILE_TYPE_9 = 9;
	public static final byte TILE_TYPE_10 = 10;
	public static final byte TILE_TYPE_11 = 11;
	public static final byte TILE_TYPE_12 = 12;
	public static final byte TILE_TYPE_13 = 13;
	public static final byte TILE_TYPE_14 = 14;
	public static final byte TILE_TYPE_15 = 15;
	public static final byte TILE_TYPE_16 = 16;
	public static final byte TILE_TYPE_17 = 17;
	public static final byte TILE_TYPE_18 = 18;
	public static final byte TILE_TYPE_19 = 19;
	public static final byte TILE_TYPE_20 = 20;
	public static final byte TILE_TYPE_21 = 21;
	public static final byte TILE_TYPE_22 = 22;
	public static final byte TILE_TYPE_23 = 23;
	public static final byte TILE_TYPE_24 = 24;
	public static final byte TILE_TYPE_25 = 25;
	public static final byte TILE_TYPE_26 = 26;
	public static final byte TILE_TYPE_27 = 27;
	private static PixelBuffer tileSprite;

	/**
	 * Ids 15 to 23 (0xF to 0x17) are blocked and every other id, negatives included, passes.
	 * isClear and isFree apply the same range.
	 */
	public static boolean isOpen(final byte typeId) {
		if (typeId >= 0xF && typeId <= 0x17) {
			return false;
		}
		return true;
	}

	public static boolean isClear(final byte typeId) {
		if (typeId >= 0xF && typeId <= 0x17) {
			return false;
		}
		return true;
	}

	public static boolean isFree(final byte typeId) {
		if (typeId >= 0xF && typeId <= 0x17) {
			return false;
		}
		return true;
	}

	public static void loadTiles() {
		tileSprite = SpriteLoader.getSprite(4);
		return;
	}

	/**
	 * Reads tileSprite, so loadTiles must run first. The 16x16 block starts typeId*16 entries into
	 * the pixel array with the sheet width as scan length, so tiles sit side by side along the top
	 * of the sheet.
	 */
	static void drawTile(final Graphics g, final byte typeId, final int px, final int py) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		dg.drawPixels(tileSprite.pixels, false, typeId * 0x10, tileSprite.width, px, py, 0x10, 0x10, 0, 0x115c);
		return;
	}

	/**
	 * Id 27 keeps its value, ids 0 to 5 map to 6, and all others to 14. For example, 3 gives 6 and
	 * 10 gives 14.
	 */
	public static byte tileClass(final byte typeId) {
		if (typeId == TILE_TYPE_27) {
			return typeId;
		}
		if (typeId >= 0 && typeId <= 5) {
			return TILE_TYPE_6;
		}
		return TILE_TYPE_14;
	}
}
