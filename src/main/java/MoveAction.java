import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * Draws sprite 10 lifted along an arc from the start tile to the destination tile. markReachable
 * passes the units around the landing tile to Unit.attackWith.
 */
public class MoveAction extends MovingEntity {
	/* Weights handed to Unit.attackWith by markReachable: the landing tile,
	   the ring around it, and the second ring reached across a free tile. */
	public static final byte COST_HIGH = 0x50;
	/**
	 * The weights are used in pairs: the landing tile gets 0x50 with 100, the first ring 0x32 with
	 * 100, and the second ring 0xA with 0x1E.
	 */
	public static final byte COST_MID = 0x32;
	public static final byte COST_LOW = 0xA;
	public static final byte COST_NEAR = 0x1E;
	/** Pixel width and height of a single board tile. */
	public static final int TILE_SIZE = 0x10;
	/** Fractional bits used by the fixed-point distance helpers. */
	private static final int FIXED_SHIFT = 8;
	/** Pixel distance from the start to the target; tryMove ends the move
	 *  once the piece has covered it. */
	private int maxCost;
	/**
	 * Holds maxCost * 8 and is never 0, because paint divides by it.
	 */
	private int costScale;
	private boolean visible;
	PixelBuffer image;


	public MoveAction(final GameController game, final Unit owner, final BoardConfig wd, final int xTo, final int yTo, final boolean visible) {
		super(game, owner, wd, xTo, yTo);
		this.visible = visible;
		image = SpriteLoader.getSprite(0xA);
		maxCost = MovingEntity.distanceScaled(targetX, targetY, curPxX, curPxY, FIXED_SHIFT);
		// Example: maxCost 32 gives (32 << 7) / 16 = 256. A start equal to the target gives 0,
		// which is forced to 1 below so paint never divides by zero.
		costScale = (maxCost << 7) / TILE_SIZE;
		if (costScale == 0) {
			costScale = 1;
		}
	}


	public void paint(final Graphics g) {
		if (!visible) {
			return;
		}
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		int xDraw = (curPxX + offsetX) - (image.width >> 1);
		int yDraw = (curPxY + offsetY) - (image.width >> 1);
		// Lift height grows with the distance travelled and folds back after half the path. With
		// maxCost 32 (costScale 256), 16 px travelled gives h = 16, the peak. At 32 px, h is 32,
		// which folds down to 0.
		int h = (remainingDistance() << 8) / costScale;
		if (h > TILE_SIZE) {
			h = TILE_SIZE - (h - TILE_SIZE);
		}
		// Once the piece has passed the target, the fold drives h below zero. Taking the absolute
		// value and capping it at TILE_SIZE keeps the lift within 0 to 16 px.
		h = world.absValue(h);
		if (h > TILE_SIZE) {
			h = TILE_SIZE;
		}
		g.setClip(xDraw, yDraw - h, image.width, image.height);
		world.dirtyLeft = world.view.screenToTileX(xDraw);
		world.dirtyRight = world.view.screenToTileX(xDraw + image.width);
		world.dirtyTop = world.view.screenToTileY(yDraw - h);
		world.dirtyBottom = world.view.screenToTileY(yDraw + image.height);
		world.paused = false;
		dg.drawPixels(image.pixels, true, 0, image.width, xDraw, yDraw - h, image.width, image.height, 0, 0x115c);
		return;
	}

	/**
	 * Marks the landing tile and passes every unit on the surrounding ring,
	 * and on the second ring reached across a free tile, to Unit.attackWith;
	 * tiles whose unit responds are marked as well.
	 */
	public void markReachable() {
		// The landing tile is always stepped, whether or not a unit stands on it.
		world.level.addStep(tileX, tileY, true);
		markTile(tileX, tileY, COST_HIGH, (byte) 100);
		markTile((byte) (tileX - 1), tileY, COST_MID, (byte) 100);
		markTile((byte) (tileX + 1), tileY, COST_MID, (byte) 100);
		markTile((byte) (tileX - 1), (byte) (tileY - 1), COST_MID, (byte) 100);
		markTile(tileX, (byte) (tileY - 1), COST_MID, (byte) 100);
		markTile((byte) (tileX + 1), (byte) (tileY - 1), COST_MID, (byte) 100);
		markTile((byte) (tileX - 1), (byte) (tileY + 1), COST_MID, (byte) 100);
		markTile(tileX, (byte) (tileY + 1), COST_MID, (byte) 100);
		markTile((byte) (tileX + 1), (byte) (tileY + 1), COST_MID, (byte) 100);
		// A second-ring tile is tried only across a free neighbour that is in bounds. A diagonal
		// neighbour opens two outer tiles and an orthogonal one opens one. So each of the 12
		// non-corner outer tiles is tried at most once, and the four corners never are.
		if (world.level.inBounds(tileX - 1, tileY - 1) && TileType.isFree(world.level.grid[tileX - 1][tileY - 1])) {
			markTile((byte) (tileX - 1), (byte) (tileY - 2), COST_LOW, COST_NEAR);
			markTile((byte) (tileX - 2), (byte) (tileY - 1), COST_LOW, COST_NEAR);
		}
		if (world.level.inBounds(tileX, tileY - 1) && TileType.isFree(world.level.grid[tileX][tileY - 1])) {
			markTile(tileX, (byte) (tileY - 2), COST_LOW, COST_NEAR);
		}
		if (world.level.inBounds(tileX + 1, tileY - 1) && TileType.isFree(world.level.grid[tileX + 1][tileY - 1])) {
			markTile((byte) (tileX + 1), (byte) (tileY - 2), COST_LOW, COST_NEAR);
			markTile((byte) (tileX + 2), (byte) (tileY - 1), COST_LOW, COST_NEAR);
		}
		if (world.level.inBounds(tileX + 1, tileY) && TileType.isFree(world.level.grid[tileX + 1][tileY])) {
			markTile((byte) (tileX + 2), tileY, COST_LOW, COST_NEAR);
		}
		if (world.level.inBounds(tileX + 1, tileY + 1) && TileType.isFree(world.level.grid[tileX + 1][tileY + 1])) {
			markTile((byte) (tileX + 2), (byte) (tileY + 1), COST_LOW, COST_NEAR);
			markTile((byte) (tileX + 1), (byte) (tileY + 2), COST_LOW, COST_NEAR);
		}
		if (world.level.inBounds(tileX, tileY + 1) && TileType.isFree(world.level.grid[tileX][tileY + 1])) {
			markTile(tileX, (byte) (tileY + 2), COST_LOW, COST_NEAR);
		}
		if (world.level.inBounds(tileX - 1, tileY + 1) && TileType.isFree(world.level.grid[tileX - 1][tileY + 1])) {
			markTile((byte) (tileX - 1), (byte) (tileY + 2), COST_LOW, COST_NEAR);
			markTile((byte) (tileX - 2), (byte) (tileY + 1), COST_LOW, COST_NEAR);
		}
		if (world.level.inBounds(tileX - 1, tileY) && TileType.isFree(world.level.grid[tileX - 1][tileY])) {
			markTile((byte) (tileX - 2), tileY, COST_LOW, COST_NEAR);
		}
		return;
	}

	/**
	 * Called when the piece reaches its destination tile: flags the level,
	 * centres the view on the tile and requests the turn overlay.
	 */
	void arrive() {
		world.level.hasHints = true;
		world.view.centerViewOn(tileX, tileY, true);
		world.view.needsTurnOverlay = true;
	}

	/**
	 * Steps the tile only if a unit stands there and its attackWith accepts. dx and dy reach
	 * attackWith as its two weights.
	 */
	private void markTile(final byte x, final byte y, final byte dx, final byte dy) {
		Unit b = world.level.pieceAt(x, y);
		if (b != null && b.attackWith(this, dx, dy)) {
			world.level.addStep(x, y, true);
		}
	}

	/**
	 * Returns true, after calling arrive, once the piece has covered the
	 * distance to its target; false while it is still on the way.
	 */
	public boolean tryMove() {
		// (startPxX, targetPxX) is the start point, so this measures the distance travelled.
		// Reaching or passing maxCost ends the move.
		if (MovingEntity.distanceScaled(curPxX, curPxY, startPxX, targetPxX, FIXED_SHIFT) >= maxCost) {
			arrive();
			return true;
		}
		return false;
	}
}
