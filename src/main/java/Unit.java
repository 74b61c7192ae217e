import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A piece on the board. It has a tile position in x/y, a facing among the eight direct compass
 * codes, and a move budget that turning (1 per step) and stepping (10 straight, 15 diagonal)
 * spend.
 */
public class Unit {

	private static final short STEP_LIMIT = 10;

	private static final byte KIND_EMPTY = 0;
	public static final byte KIND_SCOUT = 3;
	public static final byte KIND_HUNTER = 5;
	public static final byte KIND_RAIDER = 6;
	public static final byte KIND_CANNON = 7;
	public static final byte KIND_TOWER = 8;

	// Kompass-Richtungen: 8 direkte + 8 "indirekte"
	private static final short DIR_CODE_0 = 0; // 0 = N
	private static final short DIR_CODE_1 = 1; // 1 = NO
	private static final short DIR_CODE_2 = 2; // 2 = O
	private static final short DIR_CODE_3 = 3; // 3 = SO
	private static final short DIR_CODE_4 = 4; // 4 = S
	private static final short DIR_CODE_5 = 5; // 5 = SW
	private static final short DIR_CODE_6 = 6; // 6 = W
	private static final short DIR_CODE_7 = 7; // 7 = NW
	private static final short DIR_CODE_8 = 8; // 8 = NNO
	private static final short DIR_CODE_9 = 9; // 9 = ONO
	private static final short DIR_CODE_10 = 10; // 10 = OSO
	private static final short DIR_CODE_11 = 11; // 11 = SSO
	private static final short DIR_CODE_12 = 12; // 12 = SSW
	private static final short DIR_CODE_13 = 13; // 13 = WSW
	private static final short DIR_CODE_14 = 14; // 14 = WNW
	private static final short DIR_CODE_15 = 15; // 15 = NNW

	// Art der Unit (KIND_*).
	byte kind;

	private static final int MAX_COST = 100;
	private static final int FLEE_THRESHOLD = 70;
	private static final int RANGE_SQUARED_DEFAULT = 70 * 70;

	byte hp;
	/** True, wenn Änderungen der Unit dem Spiel gemeldet werden. */
	private boolean notifyOnChange = true;
	/** Ob die Unit noch aktiv ist. */
	boolean active;
	// Richtung der Unit (ein Kompass-Winkel).
	short facing;
	// Unit-Position in Feld-Koordinaten.
	byte x;
	byte y;

	// destination
	byte nextX;
	byte nextY;

	byte weapon;
	public static final byte WEAPON_GUN = 0;
	public static final byte WEAPON_GRENADE = 1;
	BoardConfig gun;
	EnemyUnit grenade;

	int movesLeft;
	private int maxMoves;
	private static final int DEFAULT_STEP = 1;
	private Level board;
	PixelBuffer sprite;
	protected GameController game;
	/** Verweis auf Gruppe, zu der die Unit gehört. */
	protected Vector group;

	/**
	 * Konstruktor für neue Units.
	 * 
	 * @param code
	 *            Art der Unit.
	 */
	public Unit(GameController game, Level board, byte code) {
		this.game = game;
		this.board = board;
		this.facing = DIR_CODE_0;
		this.kind = code;
		this.grenade = new EnemyUnit(game, this, WEAPON_GRENADE);

		// Only KIND_EMPTY gets a gun, and only KIND_EMPTY and KIND_SCOUT start with moves (90).
		// A code without a case keeps hp 0, no sprite and no gun.
		switch (code) {
		case KIND_EMPTY:
			hp = 50;
			maxMoves = 3 * 30;
			this.gun = new BoardConfig(game, this, WEAPON_GUN);
			this.setSprite(SpriteLoader.getSprite(0));
			break;
		case KIND_SCOUT:
			hp = 20;
			maxMoves = 3 * 30;
			this.gun = null;
			this.grenade.setCount((byte) 0);
			this.setSprite(SpriteLoader.getSprite(21));
			break;
		case KIND_HUNTER:
			hp = 30;
			maxMoves = 0;
			this.setSprite(SpriteLoader.getSprite(19));
			break;
		case KIND_RAIDER:
			hp = 30;
			maxMoves = 0;
			this.setSprite(SpriteLoader.getSprite(17));
			break;
		case KIND_CANNON:
			hp = 30;
			maxMoves = 0;
			this.setSprite(SpriteLoader.getSprite(20));
			break;
		case KIND_TOWER:
			hp = 30;
			maxMoves = 0;
			this.setSprite(SpriteLoader.getSprite(18));
			break;
		}

		this.movesLeft = maxMoves;
		this.active = true;
		this.weapon = WEAPON_GUN;
	}

	public boolean hasMovesLeft() {
		return movesLeft >= 1;
	}

	/**
	 * Scans the 3x3 block including the own tile and reports any active KIND_SCOUT in it.
	 */
	public boolean hasAdjacentEnemy() {
		for (byte dx = (byte) (x - 1); dx <= x + 1; dx++)
			for (byte dy = (byte) (y - 1); dy <= y + 1; dy++) {
				Unit other = board.pieceAt(dx, dy);
				if (other == null || other.kind != KIND_SCOUT || !other.active)
					continue;
				return true;
			}
		return false;
	}

	/**
	 * Dreht den Blick der Figur um einen Schritt.
	 * 
	 * @param ccw
	 *            Richtung.
	 * @return false, wenn keine Moves mehr vorhanden sind, true sonst.
	 */
	public boolean step(boolean ccw) {
		// Each turn costs one move. facing only cycles through DIR_CODE_0..DIR_CODE_7: ccw lowers
		// it and wraps 0 to 7, otherwise it rises and wraps 7 to 0.
		if (movesLeft >= 1) {
			if (ccw && --facing < 0)
				facing = DIR_CODE_7;
			else if (!ccw && ++facing > DIR_CODE_7)
				facing = DIR_CODE_0;
			movesLeft--;
			if (notifyOnChange)
				game.focusUnit(this);
			return true;
		}
		return false;
	}

	/** Dreht den Blick der Figur um $step-Schritte. */
	public boolean stepMany(boolean direction, int step) {
		// Only the result of the last turn is returned, so false means at least that turn was
		// refused. With step 0 it returns false without turning.
		boolean result = false;
		for (int i = 0; i < step; i++)
			result = step(direction);
		return result;
	}

	/**
	 * Berechnet die Koordinaten des Nachbarfeldes in Blickrichtung.
	 * 
	 * @param ccw
	 *            true: vorwärts, false: rückwärts.
	 */
	void computeNextTile(boolean ccw) {
		// Starts from the own tile, so a facing outside 0..7 leaves nextX/nextY equal to x/y. The
		// byte fields narrow each sum silently.
		this.nextX = this.x;
		this.nextY = this.y;
		// ccw true moves forward along facing, false moves backward.
		final int delta = ccw ? 1 : -1;
		switch (this.facing) {
		case DIR_CODE_0:
			this.nextY -= delta;
			break;
		case DIR_CODE_1:
			this.nextX += delta;
			this.nextY -= delta;
			break;
		case DIR_CODE_2:
			this.nextX += delta;
			break;
		case DIR_CODE_3:
			this.nextX += delta;
			this.nextY += delta;
			break;
		case DIR_CODE_4:
			this.nextY += delta;
			break;
		case DIR_CODE_5:
			this.nextX -= delta;
			this.nextY += delta;
			break;
		case DIR_CODE_6:
			this.nextX -= delta;
			break;
		case DIR_CODE_7:
			this.nextX -= delta;
			this.nextY -= delta;
			break;
		}
	}

	/**
	 * Bestimmt, ob für das nächste Feld genug Moves vorhanden sind.
	 * 
	 * @return false, wenn <nextX, nextY> spielbar ist und die Moves nicht
	 *         reichen, true sonst.
	 */
	public boolean canStep(boolean ccw) {
		// An unplayable next tile returns true here; tryStep rejects it before calling this.
		computeNextTile(ccw);
		if (!board.isPlayable(this.nextX, this.nextY))
			return true;
		// A straight step costs 10 and a diagonal one 10 + 10/2 = 15. This must match the cost
		// deducted in commitMove.
		int cost = 10;
		if (this.facing == DIR_CODE_1 || this.facing == DIR_CODE_7
				|| this.facing == DIR_CODE_3 || this.facing == DIR_CODE_5)
			cost += cost / 2;
		if (this.movesLeft < cost)
			return false;
		return true;
	}

	/**
	 * Bestimmt, ob die Figur in das nächste Feld steigen darf.
	 * 
	 * @param ccw
	 *            true: vorwärts, false: rückwärts.
	 * @return Ob die Figur das nächste Feld betreten darf.
	 */
	public boolean tryStep(boolean ccw) {
		computeNextTile(ccw);
		// nextX und nextY Koordinaten müssen innerhalb des Maps liegen
		if (!board.isPlayable(this.nextX, this.nextY))
			return false;
		return canStep(ccw);
	}

	/**
	 * Führt einen Schritt auf das nächste Feld aus, falls es betreten werden
	 * darf.
	 * 
	 * @param ccw
	 *            true: vorwärts, false: rückwärts.
	 * @return Ob der Schritt ausgeführt wurde.
	 */
	public boolean commitMove(boolean ccw) {
		if (!tryStep(ccw))
			return false;
		// Same cost rule as canStep; change both together.
		int cost = 10;
		if (this.facing == DIR_CODE_1 || this.facing == DIR_CODE_7
				|| this.facing == DIR_CODE_3 || this.facing == DIR_CODE_5)
			cost += cost / 2;
		movesLeft -= cost;
		this.x = nextX;
		this.y = nextY;
		// The cursor follows the unit only while game.state is 0.
		if (game.state == GameController.STATE_WALK)
			board.cursor.moveTo(x, y, false);
		if (notifyOnChange)
			game.focusUnit(this);
		return true;
	}

	protected void setSprite(PixelBuffer sprite) {
		this.sprite = sprite;
	}

	void paint(Graphics gr) {
		if(sprite == null)
			return;
		DirectGraphics dg = DirectUtils.getDirectGraphics(gr);
		// Only kinds below KIND_HUNTER pick a frame by facing, and a scout only while its group is
		// board.movablePieces. Everything else, and inactive units, draw frame 0.
		if (kind < KIND_HUNTER && (kind != KIND_SCOUT || group == board.movablePieces)) {
			// Frames lie side by side, 16 pixels wide, so facing 3 starts at offset 48 of the
			// first row; the scanlength is sprite.width. 4444 is DirectGraphics' 16-bit ARGB pixel
			// format.
			if (active)
				dg.drawPixels(sprite.pixels, true, 16 * facing, sprite.width, (x - game.view.viewX) * 16,
						(y - game.view.viewY) * 16, 16, 16, 0, 4444);
			else
				dg.drawPixels(sprite.pixels, true, 0, sprite.width, (x - game.view.viewX) * 16,
						(y - game.view.viewY) * 16, 16, 16, 0, 4444);
		} else
			dg.drawPixels(sprite.pixels, true, 0, sprite.width, (x - game.view.viewX) * 16,
					(y - game.view.viewY) * 16, 16, 16, 0, 4444);
	}

	protected void setMovesLeft(int movesLeft) {
		this.movesLeft = movesLeft;
	}

	/**
	 * Teilt zurück, ob die Unit das angegebene Ziel-Feld erreichen kann. Dabei
	 * werden sowohl die verbleibende Anzahl von Moves als auch notwendige
	 * Richtungswechsel berücksichtigt. Richtung und Moves werden nicht
	 * geändert.
	 * 
	 * @param nx
	 *            Ziel x.
	 * @param ny
	 *            Ziel y.
	 * @return Erreichbarkeit des Zielfeldes.
	 */
	public boolean isReachable(int nx, int ny) {
		// This is a trial. planRouteTo really turns the unit and spends moves, and canActNow is
		// asked after that turn, so the turning cost counts. facing, movesLeft and notifyOnChange
		// are restored below.
		if (!canActNow() || isOutOfRange(nx, ny))
			return false;
		boolean result = false;
		short oldFacing = this.facing;
		int oldMoves = this.movesLeft;
		boolean flag = this.notifyOnChange;
		this.notifyOnChange = false;

		if (planRouteTo(nx, ny)) {
			// The grenade also needs a grenade left.
			if (weapon == WEAPON_GRENADE)
				result = ((grenade.getCount() > 0) && this.canActNow());
			else
				result = this.canActNow();

		}

		// Ausgangszustand wiederherstellen
		this.facing = oldFacing;
		this.movesLeft = oldMoves;
		this.notifyOnChange = flag;
		return result;
	}

	/**
	 * Dreht die Unit mit der kleineren Zahl von Schritten so, dass das Ziel
	 * <nx, ny> in Blickrichtung liegt.
	 * 
	 * @param nx
	 * @param ny
	 * @return Ob die Drehung gelungen ist.
	 */

	private boolean planRouteTo(int nx, int ny) {
		// Already facing the target, so there is no turn and no cost.
		if (isValidMove(nx, ny, true))
			return true;

		boolean flag = this.notifyOnChange;
		this.notifyOnChange = false;

		short oldFacing = this.facing;
		int oldMoves = this.movesLeft;
		// A temporary budget of 20 keeps the up to 9 trial turns from failing for lack of moves.
		this.movesLeft = 20;

		// Drehschritte in die eine Richtung zählen
		byte ccwSteps = 0;
		// ccwSteps counts turns made with step(false), which raises facing.
		do {
			this.step(false);
			ccwSteps++;
		} while (!this.isValidMove(nx, ny, true) && (ccwSteps < 9));
		// Ausgangslage wieder herstellen
		this.facing = oldFacing;

		// Drehschritte in die andere Richtung zählen
		byte cwSteps = 0;
		// cwSteps counts turns made with step(true), which lowers facing.
		do {
			this.step(true);
			cwSteps++;
		} while (!this.isValidMove(nx, ny, true) && (cwSteps < 9));
		// Ausgangslage wieder herstellen
		this.facing = oldFacing;
		this.movesLeft = oldMoves;

		// Ties go to step(false). A count of 9 means no facing put the target in the narrow cone.
		// The chosen turns spend real moves and notify if the caller allowed it.
		boolean ccw = (cwSteps < ccwSteps);
		int steps = (cwSteps < ccwSteps) ? cwSteps : ccwSteps;
		this.notifyOnChange = flag;
		// negative Lösung
		if (steps == 9)
			return false;
		// positive Lösung: in $ccw-Richtung drehen
		return stepMany(ccw, steps);
	}

	/**
	 * Bestimmt ob diese Einheit sich bewegen kann.
	 */
	public boolean canActNow() {
		return canActMode(this.weapon);
	}

	/**
	 * Bestimmt ob diese Einheit sich in einem bestimmten Modus bewegen kann.
	 */
	public boolean canActMode(byte mode) {
		// A weapon can act only while movesLeft is at least its cost. Unknown weapons never
		// can.
		switch (mode) {
		case WEAPON_GUN:
			return movesLeft >= gun.getCost();
		case WEAPON_GRENADE:
			return (this.movesLeft >= grenade.getCost());
		}

		return false;
	}

	public boolean hasAnyMoves() {
		return ((this.movesLeft >= this.gun.getCost()) || (this.movesLeft >= this.grenade
				.getCost()));
	}

	/**
	 * Teilt zurück, ob das angegebene Ziel-Feld in Blickrichtung liegt, ohne
	 * daß sich die Einheit drehen muss.
	 * 
	 * @param nx
	 *            Ziel-Quadrant Koordinate 'x'.
	 * @param ny
	 *            Ziel-Quadrant Koordinate 'y'.
	 * @param flat
	 *            true: nur direkt in Blickrichtung, false: breiterer Kegel.
	 * @return bool
	 */
	public boolean isValidMove(int nx, int ny, boolean flat) {

		// Eigenes Feld
		if (nx == x && ny == y)
			return false;

		// Muss in Blick-Richtung liegen
		short dr = (short) this.directionTo(nx, ny);
		// flat allows one neighbour of facing on each side of the 16-way ring; otherwise three.
		int numRow = (flat) ? 1 : 3;
		if (!isWithinReach(dr, this.facing, (byte) numRow))
			return false;
		return true;
	}

	/**
	 * Bestimmt ob $direction in Blickrichtung $facing innerhalb der Reichweite
	 * $numRow liegt.
	 * 
	 * @param direction
	 *            Richtung zum Ziel.
	 * @param facing
	 *            Blick-Richtung.
	 * @param numRow
	 *            Zahl der Nachbarrichtungen je Seite.
	 * @return bool
	 */
	static private boolean isWithinReach(short direction, short facing,
			byte numRow) {
		// Richtungen im Uhrzeigersinn
		final short rotSens[] = {DIR_CODE_0, DIR_CODE_8, DIR_CODE_1, DIR_CODE_9, DIR_CODE_2, DIR_CODE_10,
				DIR_CODE_3, DIR_CODE_11, DIR_CODE_4, DIR_CODE_12, DIR_CODE_5, DIR_CODE_13, DIR_CODE_6, DIR_CODE_14,
				DIR_CODE_7, DIR_CODE_15};
		// Index of facing in the clockwise 16-way ring. A facing not in the ring leaves index 0
		// (N).
		byte dias = 0;
		for (byte i = 0; i < rotSens.length; i++) {
			if (rotSens[i] == facing) {
				dias = i;
				break;
			}
		}

		// Facing DIR_CODE_2 sits at index 4, so numRow 1 checks indices 3..5, which are codes 9, 2
		// and 10. Indices past either end wrap around.
		byte diag1 = (byte) (dias - numRow);
		byte diag2 = (byte) (dias + numRow);
		for (byte i = diag1; i <= diag2; i++) {
			if (rotSens[wrapIndex(i, (byte) rotSens.length)] == direction) {
				return true;
			}
		}
		return false;
	}

	private static byte wrapIndex(byte index, byte size) {
		// Indices at or above size are reduced by modulo and negatives have size added. Here they
		// overshoot by at most 3.
		if (index >= size)
			return (byte) (index % size);
		else
			while (index < 0) {
				index += size;
			}
		return index;
	}

	/**
	 * @param nx
	 *            Ziel x.
	 * @param ny
	 *            Ziel y.
	 * @return Ob das angepeilte Ziel-Feld einsehbar ist.
	 */
	public boolean hasLineOfSight(int nx, int ny) {

		// The own tile and the adjacent tiles of the move cone are visible without tracing a line.
		if (nx == x && ny == y || isInReachCone(nx, ny))
			return true;

		if (!isValidMove(nx, ny, false))
			return false;

		// Berechnungen in Pixel-Koordinaten
		MapPainter view = this.game.view;
		int xd = view.tileToScreenX(x);
		int yd = view.tileToScreenY(y);
		int xt = view.tileToScreenX(nx);
		int yt = view.tileToScreenY(ny);

		// Targets beyond 160*160, after dropping 8 fraction bits, are out of sight. This is the
		// same limit isOutOfRange uses for the gun.
		int card = MovingEntity.distanceSquared(xd, yd, xt, yt, 8);
		if ((card >> 8) > BoardConfig.MAX_RANGE_SQUARED)
			return false;
		// Schrittweite in Festkomma (8 Bit) bestimmen
		int dx = (xt - xd) << 8;
		int dy = (yt - yd) << 8;
		// größere Strecke bestimmen und besondere
		// Behandlung für parallele Züge
		boolean doSteep = (game.absValue(dx) < game.absValue(dy));
		if ((dx != 0) || (dy != 0))
			if (dx == 0)
				dy = (dy / game.absValue(dy)) << 9;
			else if ((dy == 0))
				dx = (dx / game.absValue(dx)) << 9;

			else if (!doSteep) {
				dy = MovingEntity.safeDivide(dy << 1, game.absValue(dx), 8);
				dx = (dx / game.absValue(dx)) << 9;
			} else {
				dx = MovingEntity.safeDivide(dx << 1, game.absValue(dy), 8);
				dy = (dy / game.absValue(dy)) << 9;
			}

		int tileX = view.screenToTileX(xd);
		int tileY = view.screenToTileY(yd);
		xd = xd << 8;
		yd = yd << 8;

		byte quadrant;

		// Advances one step per pass until the target tile is reached (visible). The view is
		// blocked by a tile of -1, a non-clear tile, or a fixed KIND_TOWER.
		while ((tileX >= 0) && (tileY >= 0) && (tileX < board.width)
				&& (tileY < board.height)) {

			xd += dx;
			yd += dy;

			tileX = view.screenToTileX(xd >> 8);
			tileY = view.screenToTileY(yd >> 8);

			if (tileX == nx && tileY == ny)
				return true;

			quadrant = board.grid[tileX][tileY];
			if ((quadrant == -1) || !TileType.isClear(quadrant))
				return false;

			// ein Turm verdeckt die Sicht
			Unit tower = board.findAt(board.fixedPieces.elements(), tileX, tileY);
			if (tower != null && tower.kind == KIND_TOWER)
				return false;
		}

		return true;
	}

	/**
	 * Prüft ob die Ziel-Unit einsehbar ist.
	 * 
	 * @param targetUint
	 *            Ziel-Unit.
	 * @return Ob die Unit die Ziel-Unit sehen kann.
	 */
	public boolean canSeeUnit(Unit targetUint) {
		int nx = targetUint.x;
		int ny = targetUint.y;
		return this.hasLineOfSight(nx, ny);
	}

	/**
	 * Sucht die erste lebende Unit, die diese Unit sehen kann.
	 * 
	 * @param ec
	 *            Enumeration mit Units, unter denen die Unit sucht.
	 * @return Unit, die sich im Sichtbereich der Unit befindet, oder null.
	 */
	public Unit findTargetIn(Enumeration ec) {
		Unit coords = null;

		// Returns the first living unit in sight, in enumeration order, which need not be the
		// nearest.
		for (Unit chess; ec.hasMoreElements();) {
			chess = (Unit) ec.nextElement();
			if (chess.isAlive() && this.canSeeUnit(chess)) {
				coords = chess;
				break;
			}
		}
		return coords;
	}

	/**
	 * Bestimmt die Richtung, in der das übergebene Feld von den Koordinaten
	 * (x,y) aus liegt.
	 * 
	 * @param nx
	 *            Zeile des Ziels.
	 * @param ny
	 *            Spalte des Ziels.
	 */
	private int directionTo(int nx, int ny) {
		int dx;
		int dy;

		dx = nx - this.x;
		dy = ny - this.y;

		// Exact straight or diagonal lines map to the eight direct codes, and everything else to
		// one of the eight in-between sectors. For example dx 1 and dy -3 gives DIR_CODE_8 (NNO).
		// The own tile yields DIR_CODE_0.
		if (dx == 0 && dy < 0)
			return DIR_CODE_0;
		if (dx == 0 && dy > 0)
			return DIR_CODE_4;
		if (dx > 0 && dy == 0)
			return DIR_CODE_2;
		if (dx < 0 && dy == 0)
			return DIR_CODE_6;
		if (dx == dy && dx > 0)
			return DIR_CODE_3;
		if (dx == dy && dx < 0)
			return DIR_CODE_7;
		if (dx == -dy && dx > 0)
			return DIR_CODE_1;
		if (dx == -dy && dx < 0)
			return DIR_CODE_5;
		if (dx > 0 && dy < 0 && (-dy) > dx)
			return DIR_CODE_8;
		if (dx > 0 && dy < 0 && (-dy) < dx)
			return DIR_CODE_9;
		if (dx > 0 && dy > 0 && (dy) < dx)
			return DIR_CODE_10;
		if (dx > 0 && dy > 0 && (dy) > dx)
			return DIR_CODE_11;
		if (dx < 0 && dy > 0 && (dy) > (-dx))
			return DIR_CODE_12;
		if (dx < 0 && dy > 0 && (dy) < (-dx))
			return DIR_CODE_13;
		if (dx < 0 && dy < 0 && (-dy) < (-dx))
			return DIR_CODE_14;
		if (dx < 0 && dy < 0 && (-dy) > (-dx))
			return DIR_CODE_15;

		return DIR_CODE_0;
	}

	/**
	 * Dreht die Unit zum Ziel und erzeugt die Aktion dorthin. Die
	 * verbleibenden Moves werden kalkuliert.
	 * 
	 * @param nx
	 *            Ziel-Quadrant x-koordinate
	 * @param ny
	 *            Ziel-Quadrant y-koordinate
	 * @return die erzeugte Aktion oder null
	 */
	public MovingEntity moveTo(int nx, int ny) {
		MovingEntity result = null;
		// The result of turning is ignored. The cost of the current weapon is deducted before
		// createCell runs, even if it then returns null.
		planRouteTo(nx, ny);
		if (weapon == WEAPON_GUN) {
			movesLeft -= gun.getCost();
			result = gun.createCell(nx, ny);
		} else if (weapon == WEAPON_GRENADE) {
			movesLeft -= grenade.getCost();
			result = grenade.createCell(nx, ny);
		}
		if (result != null) {
			// The action is marked selected only if both the own tile and the target tile can be
			// selected.
			if (board.selectAt(x, y))
				if (board.selectAt(nx, ny))
					result.setSelected(true);
		}
		return result;
	}

	/**
	 * Wendet die übergebene Aktion auf diese Unit an.
	 * 
	 * @param inAction
	 * @return Ob die Aktion getroffen hat.
	 */
	boolean applyAction(MovingEntity inAction) {
		// Recorded as visited before damage is rolled, so the action has seen this unit even on a
		// miss.
		inAction.addVisited(this);
		
		// A tower always gets power 5*20 = 100, other units the action's hit chance. The
		// byte cast keeps only values within -128..127.
		int dist = (kind == KIND_TOWER)?5*20:inAction.hitChance();
		game.level.hasHints = inAction instanceof MoveAction;
		boolean pass = takeDamage((byte) inAction.getDamage(), (byte)dist);

		if (pass) {
			game.view.needsTurnOverlay = true;
			game.level.addStep(x, y, false);

		}
		return pass;
	}

	protected boolean takeDamage(byte angle, byte power) {

		// A roll above power misses. Damage is angle scaled by (50 + roll)/100, so angle 20 with
		// roll 30 gives 20*80/100 = 16.
		if (game.randomInt(100) > power)
			return false;
		int dmg = angle * (50 + game.randomInt(100)) / 100;
		byte oldHp = hp;
		hp -= dmg;

		// die runs only when hp crosses from positive to zero or below, so a dead unit hit again
		// does not die twice.
		if (hp <= 0 && oldHp > 0) {
			die(true);
		}

		return true;
	}

	/**
	 * Berechnet das Angriffs-Ergebnis für diese Unit.
	 * 
	 * @param inAction
	 * @return Ob der Angriff getroffen hat.
	 */
	boolean attackWith(MoveAction inAction, byte dmg, byte power) {
		return takeDamage(dmg, power);
	}

	void die(boolean explode) {
		// Sprite 2 wins for movable pieces and scouts, even when they are also in secondaryPieces.
		// Kinds from KIND_HUNTER up that are in neither group get no sprite and grid value 14 at
		// their tile.
		if (board.movablePieces.contains(this) || kind == KIND_SCOUT)
			setSprite(SpriteLoader.getSprite(2));
		else if(board.secondaryPieces.contains(this))
			setSprite(SpriteLoader.getSprite(3));
		else if(kind >= KIND_HUNTER) {
			setSprite(null);
			board.grid[x][y] = 14;
		}
		active = false;
		// Selected before the removal, so that the end of the mission that removePiece may find
		// keeps its state.
		game.selectUnit(this);
		board.removePiece(this, !explode);
		// HUNTER, RAIDER and CANNON set off a blast at their tile after removal; towers do
		// not.
		if (kind >= KIND_HUNTER && kind != KIND_TOWER) {
			MoveAction blast = new MoveAction(game, null, new EnemyUnit(game,
					null, WEAPON_GRENADE), x, y, false);
			game.targetActor = blast;
			blast.arrive();
		}

	}

	public boolean isAlive() {
		return active;
	}

	/**
	 * Abspeichern der Gruppe, zu der die Unit gehört.
	 * 
	 * @param vg
	 *            Gruppe in die die Unit gehört.
	 */
	void setGroup(Vector vg) {
		group = vg;
	}

	/**
	 * Setzt die Unit auf ein Feld des Maps.
	 * 
	 * @param nx
	 *            Zeile des Feldes.
	 * @param ny
	 *            Spalte des Feldes.
	 */
	void setPosition(byte nx, byte ny) {
		x = nx;
		y = ny;

	}

	/** Setzt movesLeft auf MAX. */
	public void resetMoves() {
		movesLeft = maxMoves;
	}

	/**
	 * Covers the own tile and all eight neighbours.
	 */
	public boolean isAdjacentTo(int x1, int y1) {

		if (game.absValue(x - x1) > 1
				|| game.absValue(y - y1) > 1)
			return false;
		else
			return true;
	}

	/**
	 * Facing straight gives the three tiles of the row in front. Facing diagonally gives the 2x2
	 * block toward that corner, which also holds the own tile. Codes 8..15 never match.
	 */
	private boolean isInReachCone(int nx, int ny) {
		// Im Folgenden werden erlaubte Zugkegel für die
		// einzelnen Richtungen geprüft
		switch (this.facing) {
		case DIR_CODE_0:
			return (ny == y - 1 && nx >= x - 1 && nx <= x + 1);
		case DIR_CODE_1:
			return (nx >= x && nx <= x + 1 && ny >= y - 1 && ny <= y);
		case DIR_CODE_2:
			return (nx == x + 1 && ny >= y - 1 && ny <= y + 1);
		case DIR_CODE_3:
			return (nx >= x && nx <= x + 1 && ny >= y && ny <= y + 1);
		case DIR_CODE_4:
			return (ny == y + 1 && nx >= x - 1 && nx <= x + 1);
		case DIR_CODE_5:
			return (nx >= x - 1 && nx <= x && ny >= y && ny <= y + 1);
		case DIR_CODE_6:
			return (nx == x - 1 && ny >= y - 1 && ny <= y + 1);
		case DIR_CODE_7:
			return (nx >= x - 1 && nx <= x && ny >= y - 1 && ny <= y);
		default:
			break;
		}

		return false;
	}

	/**
	 * Teilt zurück, ob das angegebene Ziel-Feld außerhalb der Reichweite der
	 * Unit liegt.
	 * 
	 * @param nx
	 *            Ziel-Quadrant Koordinate 'x'.
	 * @param ny
	 *            Ziel-Quadrant Koordinate 'y'.
	 * @return Ob das Ziel-Quadrant außer Reichweite liegt.
	 */
	public boolean isOutOfRange(int nx, int ny) {
		// The own tile counts as out of range. The gun allows 160*160 and the grenade only
		// 70*70, both compared after dropping 8 fraction bits.
		if ((x == nx) && (y == ny))
			return true;

		// Distanz ohne Berücksichtigung von Drehungen
		MapPainter paint = game.view;
		int xd = paint.tileToScreenX(x);
		int yd = paint.tileToScreenY(y);
		int xt = paint.tileToScreenX(nx);
		int yt = paint.tileToScreenY(ny);

		int dim;
		if (weapon == WEAPON_GUN)
			dim = BoardConfig.MAX_RANGE_SQUARED;
		else
			dim = RANGE_SQUARED_DEFAULT;
		int card = MovingEntity.distanceSquared(xd, yd, xt, yt, 8);
		if ((card >> 8) > dim)
			return true;

		return false;
	}
}
