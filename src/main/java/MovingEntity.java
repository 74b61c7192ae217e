import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A line segment that moves straight from a unit's tile to a destination tile, in 8-bit fixed
 * point. Its path is sampled into static tables shared by every instance.
 */
public class MovingEntity {
	/** advance returns true on every (MIN_STEPS + 1)-th call. */
	private static final int MIN_STEPS = 3;
	/** Number of path samples precomputed into the shared tables. */
	private static final int MAX_STEPS = 0xa0;
	/** Call counter used by advance. */
	private int stepCounter = 0;
	private static final int SAMPLE_COUNT = 4;
	/** Scaled squared distance after which the trailing end of the line
	 *  starts to follow the leading end. */
	private static final int TABLE_SIZE = 0x1000;
	protected static final int WHITE = 0xffffff;
	/** Units already handled during this move. */
	private Vector visited;
	protected GameController world;
	BoardConfig board;
	protected Unit cell;
	/** Tile the piece starts from. */
	protected byte startX;
	protected byte startY;
	/** Destination tile. */
	protected byte tileX;
	protected byte tileY;
	/** Screen position of the start tile. */
	protected int startPxX;
	protected int targetPxX;
	/** Current screen position of the leading end. */
	protected int curPxX;
	protected int curPxY;
	/** Current screen position of the trailing end. */
	protected int nextPxX;
	protected int nextPxY;
	/** Fixed-point accumulators of the leading end. */
	private int fixedX;
	private int fixedY;
	/** Fixed-point accumulators of the trailing end. */
	private int fixedNextX;
	private int fixedNextY;
	/** Screen position of the destination tile. */
	protected int targetX;
	protected int targetY;
	/** Normalised fixed-point direction. */
	private int deltaX;
	private int deltaY;
	/** Fixed-point movement per step. */
	private int stepX;
	private int stepY;
	/** Pixel offset applied when drawing. */
	protected int offsetX;
	protected int offsetY;
	private int boardHeight;
	private int tableIndex;
	/** Set once the trailing end has started to move. */
	private boolean finished;
	private boolean selected;
	private int damage;
	/**
	 * The tables are allocated once. Each new instance's precompute overwrites them, so they only
	 * ever hold the latest entity's samples.
	 */
	private static int[] sinTable;
	private static int[] cosTable;
	private static int[] xTable;
	private static int[] yTable;
	private int sampleIndex;


	public MovingEntity(final GameController game, final Unit b, final BoardConfig wd, final int x, final int y) {
        if (sinTable == null) {
			sinTable = new int[MAX_STEPS];
			cosTable = new int[MAX_STEPS];
			xTable = new int[MAX_STEPS];
			yTable = new int[MAX_STEPS];
		}
		visited = new Vector();
		world = game;
		board = wd;
		cell = b;
		finished = false;
		tileX = (byte) x;
		tileY = (byte) y;
		startX = tileX;
		startY = tileY;
		// With a null unit, the field access throws and the start stays at the destination tile.
		try {
			startX = b.x;
			startY = b.y;
		} 
		catch (final Exception ex) {}
		offsetX = 0;
		offsetY = 0;
		startPxX = world.view.tileToScreenX(startX);
		// targetPxX holds the start tile's screen Y. The distance helpers pair it with startPxX as
		// the start point.
		targetPxX = world.view.tileToScreenY(startY);
		targetX = world.view.tileToScreenX(x);
		targetY = world.view.tileToScreenY(y);
		curPxX = world.view.tileToScreenX(startX);
		curPxY = world.view.tileToScreenY(startY);
		nextPxX = curPxX;
		nextPxY = curPxY;
		deltaX = targetX - curPxX;
		deltaX <<= 8;
		deltaY = targetY - curPxY;
		deltaY <<= 8;
		// The direction is a unit vector in 8-bit fixed point: dx * 256 / distance. Example: dx 30
		// and dy 40 give distance 50, deltaX 153 and deltaY 204. A zero distance leaves both at 0,
		// because safeDivide returns 0.
		final int dist = MovingEntity.distanceScaled(targetX, targetY, curPxX, curPxY, 8) << 8;
		try {
			deltaX = MovingEntity.safeDivide(deltaX, dist, 8);
			deltaY = MovingEntity.safeDivide(deltaY, dist, 8);
		} catch (ArithmeticException e) {
			deltaX = 0; deltaY = 0;
		}
		fixedX = curPxX << 8;
		fixedY = curPxY << 8;
		fixedNextX = nextPxX << 8;
		fixedNextY = nextPxY << 8;
		// Each step is twice the unit vector, about 2 px per call.
		stepX = deltaX << 1;
		stepY = deltaY << 1;
		precompute();
		return;
	}

	/**
	 * Moves one step: from the precomputed tables when useTbl is set and
	 * samples remain, otherwise from the fixed-point accumulators. Returns
	 * true on every (MIN_STEPS + 1)-th call.
	 */
	public boolean advance(final boolean useTbl) {
		if (useTbl && sampleIndex < MAX_STEPS) {
			curPxX = sinTable[sampleIndex];
			curPxY = cosTable[sampleIndex];
			nextPxX = xTable[sampleIndex];
			nextPxY = yTable[sampleIndex++];
		} else {
			fixedX += stepX;
			curPxX = fixedX >> 8;
			fixedY += stepY;
			curPxY = fixedY >> 8;
			if (finished) {
				fixedNextX += stepX;
				nextPxX = fixedNextX >> 8;
				fixedNextY += stepY;
				nextPxY = fixedNextY >> 8;
			} else if (!finished && MovingEntity.distanceSquared(curPxX, curPxY, nextPxX, nextPxY, 8) >= TABLE_SIZE) {
				finished = true;
			}
		}
		// Counts every call, including the calls precompute makes.
		if (stepCounter++ == MIN_STEPS) {
			stepCounter = 0;
			return true;
		}
		return false;
	}

	/** Integer square root of F << pw, by ten Newton steps. */
	public static int fixedDiv(final int F, final int pw) {
		if (F == 0) {
			return 0;
		}
		// The first guess equals (F + (1 << pw)) / 2. The F == 0 check above keeps k / F from
		// dividing by zero.
		final int k = F << pw;
		int px = F + k / F >> 1;
		px = px + k / px >> 1;
		px = px + k / px >> 1;
		px = px + k / px >> 1;
		px = px + k / px >> 1;
		px = px + k / px >> 1;
		px = px + k / px >> 1;
		px = px + k / px >> 1;
		px = px + k / px >> 1;
		px = px + k / px >> 1;
		return px;
	}

	public static int distanceScaled(final int x1, final int y1, final int x2, final int y2, final int bitWidth) {
		// Gives the plain pixel distance: sqrt((d² << w) << w) >> w. Example: points 30 and 40
		// apart give 2500 << 16, root 12800, shifted right by 8 to give 50. d² << 2w must fit in
		// an int, so with w = 8 only distances below about 181 px stay exact.
		return fixedDiv(distanceSquared(x1, y1, x2, y2, bitWidth), bitWidth) >> bitWidth;
	}

	public static int distanceSquared(final int x1, final int y1, final int x2, final int y2, final int bitWidth) {
        int xDist = x1 - x2;
		int yDist = y1 - y2;
		if (xDist < 0) {
			xDist = -xDist;
		}
		if (yDist < 0) {
			yDist = -yDist;
		}
		return (xDist * xDist + yDist * yDist) << bitWidth;
	}

	public static final int safeDivide(final int a, final int b, final int bitWidth) {
		final int num = a << bitWidth;
		int result = 0;
		// A zero divisor yields 0 instead of throwing.
		try { result = num / b; }
		catch(ArithmeticException e) { }
		return result;
	}

	public void paint(final Graphics g) {
		int x1 = ((curPxX + offsetX < nextPxX + offsetX) ? (curPxX + offsetX) : (nextPxX + offsetX));
		int y1 = ((curPxY + offsetY < nextPxY + offsetY) ? (curPxY + offsetY) : (nextPxY + offsetY));
		int x2 = ((curPxX + offsetX > nextPxX + offsetX) ? (curPxX + offsetX) : (nextPxX + offsetX));
		int y2 = ((curPxY + offsetY > nextPxY + offsetY) ? (curPxY + offsetY) : (nextPxY + offsetY));
		world.dirtyLeft = world.view.screenToTileX(x1);
		world.dirtyRight = world.view.screenToTileX(x2);
		world.dirtyTop = world.view.screenToTileY(y1);
		world.dirtyBottom = world.view.screenToTileY(y2);
		world.paused = false;
		g.setClip(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
		g.setColor(WHITE);
		g.drawLine(curPxX + offsetX, curPxY + offsetY, nextPxX + offsetX, nextPxY + offsetY);
		return;
	}

	public int getCurX() {
		return curPxX;
	}

	public int getCurY() {
		return curPxY;
	}

	/**
	 * Sets the pixel offsets that paint applies to both ends of the line.
	 */
	public void setOffset(final int offX, final int offY) {
		offsetX = offX;
		offsetY = offY;
		return;
	}

	/**
	 * Picks one of two board values depending on whether the distance
	 * travelled so far is within the board's limit.
	 */
	public short hitChance() {
		if (remainingDistance() <= board.getShortRange()) {
			return (short) board.getShortRangeChance();
		}
		return (short) board.getLongRangeChance();
	}

	public int remainingDistance() {//Текущий путь.
		// Distance from the start point to the leading end, that is, the distance travelled.
		return distanceScaled(startPxX, targetPxX, curPxX, curPxY, 8);
	}

	public int totalDistance() {//Общий.
		// Squared distance travelled, scaled by 256. For example, 10 px gives 25600.
		return distanceSquared(startPxX, targetPxX, curPxX, curPxY, 8);
	}

	public int getDamage() {
		return damage;
	}

	public void setDamage(final int damage) {
		this.damage = damage;
		return;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public int getScreenX() {
		return curPxX + offsetX;
	}

	public int getScreenY() {
		return curPxY + offsetY;
	}

	public int getNextX() {
		return nextPxX + offsetX;
	}

	public int getDoubleY() {
		return nextPxY + nextPxY;
	}

	public Unit getBoard() {
		return cell;
	}

	public boolean hasVisited(final Unit b) {
		// Vector.contains compares with equals. The list starts empty for each entity.
		return visited.contains(b);
	}

	public void addVisited(final Unit b) {
		visited.addElement(b);
		return;
	}

	/**
	 * Shifts the drawing offsets by the given number of tiles.
	 */
	public void shiftOffset(final int dx, final int dy) {
		// Positive tile counts shift the drawing up and left by 16 px per tile.
		offsetX -= dx * 0x10;
		offsetY -= dy * 0x10;
		return;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(final boolean selected) {
		this.selected = selected;
		return;
	}

	/**
	 * Runs the path once to fill the shared position tables, then rewinds
	 * the accumulators and takes the first sample.
	 */
	private void precompute() {
		// Saves the accumulators so the dry run leaves the entity at its start.
		final int h = fixedX;
		final int v = fixedY;
		final int h2 = fixedNextX;
		final int v2 = fixedNextY;
		for (int i = 0; i < MovingEntity.MAX_STEPS; ++i) {
			advance(false);
			MovingEntity.sinTable[i] = curPxX;
			MovingEntity.cosTable[i] = curPxY;
			MovingEntity.xTable[i] = nextPxX;
			MovingEntity.yTable[i] = nextPxY;
		}
		// The dry run may have set finished. Clearing it makes the trailing end wait again for the
		// 4 px gap.
		finished = false;
		fixedX = h;
		fixedY = v;
		fixedNextX = h2;
		fixedNextY = v2;
		sampleIndex = 0;
		advance(true);
		return;
	}
}
