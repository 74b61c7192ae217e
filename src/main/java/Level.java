import java.util.Enumeration;
import java.util.Vector;

public class Level {
	
	private int ticks = 0;
	public static final byte TYPE_SQUAD = (byte)0;
	public static final byte TYPE_ENEMY = (byte)1;
	public static final byte TYPE_FIXED = (byte)2;
	public static final byte TYPE_DEAD_SQUAD = (byte)10;
	public static final byte TYPE_DEAD_ENEMY = (byte)11;
	byte[][] grid;
	Vector pendingRows; //Vector (Byte row)
	Vector pendingCols; //Vector (Byte col)
	boolean hasHints;
	public static final byte TASK_NONE = (byte)-1;
	public static final byte TASK_KILL_ENEMIES = (byte)1;
	public static final byte TASK_DESTROY_TARGETS = (byte)2;
	public static final byte TASK_REACH_TARGET = (byte)3;
	public static final byte TASK_SCOUT_TO_TARGET = (byte)4;
	public static final byte TASK_RESCUE = (byte)5;

	String label = "";
	byte state;
	/**
	 * Rule for the order of tasks, checked in checkWin.
	 */
	byte taskMode;
	private byte activeCount; //Fixed pieces still counting towards TASK_DESTROY_TARGETS
	
	Vector taskTypes; //Vector (Byte taskType), types of predefined tasks
	Vector taskDone; //Vector (Boolean), done flag of the task at the same index
	
	Vector movablePieces; //Vector (Unit)
	Vector secondaryPieces; //Vector (Unit)
	Vector fixedPieces; //Vector (Unit)
	Unit specialPiece; //Unit moved into the movable group by finishMove
	Vector removedPieces; //Vector (Unit), units taken out of the movable or secondary group
	Vector selectedPieces; //Units already linked
	
	Cursor cursor;
	int missionScore;
	int totalScore = 0;
	int width;
	int height;
	GameController game;
	boolean won;

	public Level(GameController game) {
		this.game = game;
		TileType.loadTiles();
		cursor = new Cursor(game, this);
		movablePieces = new Vector();
		secondaryPieces = new Vector();
		fixedPieces = new Vector();
		specialPiece = null;
		removedPieces = new Vector();
		pendingRows = new Vector();
		pendingCols = new Vector();
		selectedPieces = new Vector();
		
		taskTypes = new Vector();
		taskDone = new Vector();
		taskMode = 2;
	}
	
	//Task management
	void recountActive() {
		this.activeCount = 0;
		Unit displayObj;
		for(Enumeration en = this.fixedPieces.elements(); en.hasMoreElements();) {
			displayObj = (Unit)en.nextElement();
			if (displayObj.kind != 8) 
				this.activeCount++;
		}
	}
	
	/**
	 * A cell is playable only if it is on the grid, its tile is open, and no piece of any group
	 * stands on it; pieces in removedPieces do not block.
	 */
	public boolean isPlayable(int v, int t) {
		if ((v < 0) || (t < 0) || (v >= width) || (t >= height))
			return false; //out of bounds
		if (!TileType.isOpen(this.grid[v][t])) return false; //wall
		if (this.pieceAt(v, t) != null) return false; //blocked
		return true;
	}
	
	public boolean inBounds(int v, int t) {
		if ((v < 0) || (t < 0) || (v >= width) || (t >= height))
			return false;
		return true;
	}
	
	public Unit findMovable(int v, int t) {
		return findAt(movablePieces.elements(), v, t);
	}
	
	Unit findAt(Enumeration en, int v, int t) {
		while (en.hasMoreElements()) {
			Unit p = (Unit)en.nextElement();
			if (p.x == v && p.y == t)
				return p;
		}
		return null;
	}
	
	public Unit pieceAt(int v, int t) {
		Unit p;
		p = findAt(movablePieces.elements(), v, t);
		if (p != null) return p;
		p = findAt(secondaryPieces.elements(), v, t);
		if (p != null) return p;
		p = findAt(fixedPieces.elements(), v, t);
		if (p != null) return p;
		if (specialPiece != null && specialPiece.x == v && specialPiece.y == t)
			return specialPiece;
		return null;
	}
	
	public Unit pieceOrCandidateAt(int v, int t) {
		Unit piece = pieceAt(v, t);
		if (piece != null) return piece;
		return findAt(removedPieces.elements(), v, t);
	}
	
	/**
	 * Pieces with kind 5 or more are fixed pieces, and every fixed piece except kind 8 counts down
	 * activeCount. A non-fixed piece moves to removedPieces only if it was in the movable or
	 * secondary group. With silent set, no time change, panel update, task completion or checkWin
	 * happens.
	 */
	public void removePiece(Unit piece, boolean silent) {
		if (piece.kind >= 5) {
			if (piece.kind != 8)
				decrementActive();
			fixedPieces.removeElement(piece);
		} else {
			if (movablePieces.contains(piece)) {
				removedPieces.addElement(piece);
				movablePieces.removeElement(piece);
				// Losing a movable piece costs 100; losing a secondary piece below earns 100.
				if (!silent) addScore(-100);
			}
			if (secondaryPieces.contains(piece)) {
				removedPieces.addElement(piece);
				secondaryPieces.removeElement(piece);
				
				if (!silent) {
					addScore(100);
					if (game.currentUnit != null && !game.isBusy()) {
						game.view.setMode((byte)0);
						game.setState(GameController.STATE_UNIT_BAR);
						if (!game.currentUnit.hasAnyMoves()) game.view.setMenuIndex((byte)0);
						if (game.currentUnit.movesLeft == 0) game.view.setMenuIndex((byte)2);
						cursor.setFrame(Cursor.FRAME_A);
						cursor.moveToPiece(game.currentUnit, false);
					}
				}
				
				//Complete pending TASK_KILL_ENEMIES
				if (!silent && secondaryPieces.size() == 0 && hasPendingTask(Level.TASK_KILL_ENEMIES)) {
					completeTask(Level.TASK_KILL_ENEMIES);
				}
			}
		}
		if (!silent) checkWin(piece);
	}
	
	/**
	 * Scans the pieces after u for one with moves left, then wraps to the start, which may return
	 * u itself. If u is not in the group, the first loop uses up the enumeration and only the wrap
	 * scan runs. If nothing has moves left, u is returned unchanged. With u null the movable group
	 * must not be empty.
	 */
	public Unit nextAfter(Unit u) {
		//go to next
		Unit p;
		Enumeration en;
		for (en = movablePieces.elements(); en.hasMoreElements();)
			if ((Unit)en.nextElement() == u) break;
		while (en.hasMoreElements()) {
			p = (Unit)en.nextElement();
			if (p.movesLeft > 0)
				return p;
		}
		//from start
		for (en = movablePieces.elements(); en.hasMoreElements();) {
			p = (Unit)en.nextElement();
			if (p.movesLeft > 0)
				return p;
		}
		if (u == null) u = (Unit)movablePieces.elementAt(0);
		return u;
	}
	
	public void snapshotMovable() {
		Unit src;
		selectedPieces.removeAllElements();
		for (Enumeration en = movablePieces.elements(); en.hasMoreElements();) {
			src = (Unit)en.nextElement();
			selectedPieces.addElement(src);
		}
	}
	
	/**
	 * Returns true if dest was already selected, so callers can stop at the first success.
	 */
	public boolean tryLink(Unit src, Unit dest) {
		if (selectedPieces.contains(dest)) return true; //done
		if (src.canSeeUnit(dest)) {
			selectedPieces.addElement(dest);
			if (!game.isBusy()) {
				game.timer.schedule(new TimerCallback(game.view), 1000L);
				game.view.keepVisible(dest.x, dest.y, false);
			}
			return true;
		}
		return false;
	}
	
	//Tries to link the unit from any movable piece
	public boolean tryLinkAll(Unit dest) {
		if (selectedPieces.contains(dest)) return true; //done
		Unit src;
		for (Enumeration en = movablePieces.elements(); en.hasMoreElements();) {
			src = (Unit)en.nextElement();
			if (tryLink(src, dest)) return true; //done
		}
		return false;
	}
	
	/**
	 * Returns true without selecting anything for an empty cell, a fixed piece, a movable piece or
	 * one already selected. False means no movable piece has line of sight to the cell.
	 */
	public boolean selectAt(int v, int t) {
		Unit piece = this.pieceOrCandidateAt(v, t);
		if (selectedPieces.contains(piece)) return true;
		if (piece == null) return true;
		if (piece.kind >= 5 
				|| piece.group == movablePieces) return true;
		Unit src;
		for (Enumeration en = movablePieces.elements(); en.hasMoreElements();) {
			src = (Unit)en.nextElement();
			//If at range
			if (src.hasLineOfSight(v, t)) {
				selectedPieces.addElement(piece);
				if (!game.isBusy()) {
					game.timer.schedule(new TimerCallback(game.view), 1000L);
					game.view.keepVisible(piece.x, piece.y, false);
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * With dest null, each target may be linked from any movable piece instead of from dest.
	 */
	public void linkAll(Unit dest) {
		Unit src;
		for (Enumeration en = secondaryPieces.elements(); en.hasMoreElements();) {
			src = (Unit)en.nextElement();
			if (dest != null) tryLink(dest, src);
			else tryLinkAll(src);
		}
		if (specialPiece != null) {
			if (dest != null) tryLink(dest, specialPiece);
			else tryLinkAll(specialPiece);
		}
	}
	
	//Methods for loading
	void setSize(byte v, byte t) {
		// The grid is indexed [v][t], so v ranges over width and t over height.
		grid = new byte[v][t];
		width = v;
		height = t;
		selectedPieces.removeAllElements();
	}
	
	/**
	 * Creates a piece and adds it to the group selected by its type.
	 * @param type TYPE_SQUAD, TYPE_ENEMY, TYPE_FIXED, TYPE_DEAD_SQUAD, TYPE_DEAD_ENEMY or 3
	 * @param kind
	 * @param label
	 * @param v
	 * @param t
	 * @param facing -1 to keep the default
	 * @param movesLeft -1 to keep the default
	 * @param hp -1 to keep the default
	 * @param mode
	 */
	void addPiece(byte type, byte kind, String label, byte v, byte t, byte facing, byte movesLeft, byte hp, byte mode) {
		Unit piece = null;
		switch (type) {
		case TYPE_SQUAD:
		case TYPE_DEAD_SQUAD:
			piece = new Unit(game, this, kind);
			if (kind == 3)
				piece.setSprite(SpriteLoader.getSprite(0));
			break;
		case TYPE_DEAD_ENEMY:
		case TYPE_ENEMY:
			piece = new PlayerUnit(game, this, kind);
			break;
		case TYPE_FIXED:
			piece = new Unit(game, this, kind);
			break;
		case 3:
			piece = new Unit(game, this, kind);
			break;
		}
		piece.setPosition(v, t);
		
		piece.grenade.setCount(mode);
		if (facing != -1) piece.facing = facing;
		if (movesLeft != -1) piece.setMovesLeft((int)movesLeft);
		if (hp != (byte)-1) piece.hp = hp;
		switch (type) {
		case TYPE_SQUAD:
		case TYPE_DEAD_SQUAD:
			piece.setGroup(movablePieces);
			movablePieces.addElement(piece);
			break;
		case TYPE_DEAD_ENEMY:
		case TYPE_ENEMY:
			piece.setGroup(secondaryPieces);
			secondaryPieces.addElement(piece);
			break;
		case TYPE_FIXED:
			fixedPieces.addElement(piece);
			break;
		case 3:
			specialPiece = piece;
			break;
		}
		// Types 10 and 11 join their group first and are then marked dead.
		if (type == TYPE_DEAD_SQUAD || type == TYPE_DEAD_ENEMY) {
			//Mark inactive unit as candidate
			piece.die(false);
		}
	}
	
	void clearPieces() {
		movablePieces.removeAllElements();
		secondaryPieces.removeAllElements();
		fixedPieces.removeAllElements();
		specialPiece = null;
		removedPieces.removeAllElements();
		taskTypes.removeAllElements();
		taskDone.removeAllElements();
	}
	
	public void moveCursorToFirst() {
		if (movablePieces.size() > 0)
			cursor.moveToPiece((Unit)movablePieces.elementAt(0), true);
	}
	
	//=======================================================
	
	public void addStep(byte v, byte t, boolean target) {
		// hasHints stays true once any step is a target, until clearSteps.
		hasHints |= target;
		// pendingRows and pendingCols are parallel lists that share one index per step.
		pendingRows.addElement(new Byte(v));
		pendingCols.addElement(new Byte(t));
	}
	
	public void clearSteps() {
		pendingRows.removeAllElements();
		pendingCols.removeAllElements();
		hasHints = false;
	}
	
	public byte cellAt(int v, int t) {
		if ((v < 0) || (t < 0) || (v >= width) || (t >= height))
			return (byte)-1; //out of bounds
		return this.grid[v][t];
	}
	
	//=======================================================
	
	public byte stepRow(int n) {
		return ((Byte)pendingRows.elementAt(n)).byteValue();
	}
	
	public byte stepCol(int n) {
		return ((Byte)pendingCols.elementAt(n)).byteValue();
	}
		
	/**
	 * Needs at least one pending step and only uses the first one.
	 */
	void applyCell() {
		grid[stepRow(0)][stepCol(0)] = 
			TileType.tileClass(game.level.grid[stepRow(0)][stepCol(0)]);
		
	}

	public int getMissionScore() {
		return missionScore;
	}

	/**
	 * A negative result is raised to 0, and totalScore gets the same correction. With
	 * missionScore 50, addScore(-100) gives -50, and dif 50 brings missionScore back to 0.
	 */
	public void addScore(int a) {
		missionScore += a;
		totalScore += a;
		if (missionScore < 0) {
			int dif = 0 - getMissionScore();
			missionScore += dif;
			totalScore += dif;
		}
	}
	
	/**
	 * Register a removed fixed piece, which counts towards completing a TASK_DESTROY_TARGETS.
	 */
	public void decrementActive() {
		activeCount--;
		// Only an exact drop to 0 completes the task.
		if (activeCount == 0) {
			if (hasPendingTask(TASK_DESTROY_TARGETS))
				completeTask(TASK_DESTROY_TARGETS);
		}
	}

	public int getTotalScore() {
		return totalScore;
	}
	
	public void checkTasks(Unit unfinished) {
		// A pending TASK_REACH_TARGET is always completed first. For units other than kind 3, a
		// second TASK_REACH_TARGET is completed if one is pending.
		byte taskType = (unfinished.kind == 3)?TASK_SCOUT_TO_TARGET:TASK_REACH_TARGET;
		if (hasPendingTask(Level.TASK_REACH_TARGET)) completeTask(Level.TASK_REACH_TARGET);
		if (hasPendingTask(taskType)) completeTask(taskType);
	}

	/**
	 * Attempts to update the status of a task to "done".
	 * @param taskType
	 * @return true if an incomplete task of the type was found.  False if the task was already
	 * done, or not found within the level.
	 */
	boolean completeTask(byte taskType) {
		byte index = findTask(taskType);
		if (index != -1) {
			//Complete task
			taskDone.setElementAt(new Boolean(true), index);
			// The bonus is awarded before checkWin. In taskMode 1, checkWin may reset this flag,
			// and the bonus is then taken back. For example, TASK_DESTROY_TARGETS adds 400 and then
			// subtracts 400.
			addScore(taskBonus(taskType));
			
			//Check end game
			checkWin(null);
			
			if (!((Boolean)taskDone.elementAt(index)).booleanValue()) {
				addScore(-taskBonus(taskType));
			}
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @param taskType
	 * @return point value of completing the given tasks, or 0.
	 */
	private int taskBonus(byte taskType) {
		switch (taskType) {
		case TASK_RESCUE: return 100;
		case TASK_SCOUT_TO_TARGET: return 300;
		case TASK_KILL_ENEMIES: return 500;
		case TASK_REACH_TARGET: return 100;
		case TASK_DESTROY_TARGETS: return 400;
		default: return 0;
		}
	}
	
	/**
	 * 
	 * @param taskType
	 * @return index of an incomplete task, or -1 if not found
	 */
	private byte findTask(byte taskType) {
		byte k = 0;
		/* skip done tasks and tasks of other types */
		while ((k < taskDone.size()) && 
				(((Boolean)taskDone.elementAt(k)).booleanValue() 
						||  ((Byte)taskTypes.elementAt(k)).byteValue() != taskType)) {
			k++;
		}
		if (k < taskDone.size()) return k;
		return -1;
	}
	
	boolean hasPendingTask(byte taskType) {
		for (int k = 0; k < taskTypes.size(); ++k)
			if (((Byte)taskTypes.elementAt(k)).byteValue() == taskType
					&& !((Boolean)taskDone.elementAt(k)).booleanValue())
				return true;
		return false;
	}
	
	public void addTask(byte taskType) {
		taskTypes.addElement(new Byte(taskType));
		taskDone.addElement(new Boolean(false));
	}
	
	public byte taskCount() {
		return (byte)taskTypes.size();
	}
	
	public byte getTaskType(byte index) {
		return ((Byte)taskTypes.elementAt(index)).byteValue();
	}
	
	public void setTaskDone(byte index, boolean done) {
		if (index >= taskDone.size()) throw new IllegalArgumentException("no task at given index. Index==" + index);
		taskDone.setElementAt(new Boolean(done), index);
	}
	
	public boolean isTaskDone(byte index) {
		if (index >= taskDone.size()) throw new IllegalArgumentException("no task at given index. Index==" + index);
		return ((Boolean)taskDone.elementAt(index)).booleanValue();
	}

	/**
	 * 
	 * @param balance unit that was just removed, or null
	 * @return true if the level was won or lost
	 */
	boolean checkWin(Unit balance) {
		boolean success = false;
		boolean lose = false;
		if (balance != null
				&& balance.kind == 3
				&& !balance.isAlive()
				) {
			lose = true;
		}
		// Losing every movable piece overrides the task check. With an empty task list, every mode
		// reports success.
		if (movablePieces.size() == 0) {
			lose = true;
		} else {
			Boolean done; 
			boolean orderBroken;
			// The constructor default, 2, selects mode 2.
			switch (taskMode) {
			case 0:
				//All tasks must be done; a done task after a pending one fails the level
				success = true;
				orderBroken = false;
				for (Enumeration en = taskDone.elements(); en.hasMoreElements();) {
					done = (Boolean)en.nextElement();
					if (!done.booleanValue()) success = false;
					orderBroken = orderBroken || !done.booleanValue();
					if (orderBroken && done.booleanValue()) lose = true;
				}
				break;
			case 1:
				//Tasks after the first pending one are reset
				success = true;
				orderBroken = false;
				for (byte k = 0; k < taskDone.size(); ++k) {
					if (orderBroken) //if break occurred
						taskDone.setElementAt(new Boolean(false), k);
					if (!((Boolean)taskDone.elementAt(k)).booleanValue()) {
						success = false;
						orderBroken = true; 
					}
				}
				break;
			case 2:
				//Check if all done
				success = true;
				for (Enumeration en = taskDone.elements(); en.hasMoreElements();)
					success &= ((Boolean)en.nextElement()).booleanValue();
				break;
			}
		}
		// Success is checked before loss, so it wins when both are set.
		if (success) {//end game
			game.state = GameController.STATE_WON;
			game.updateMenu(false);
			game.redrawPending = false;
			game.markWon();
		} else if (lose) {//end game
			game.state = GameController.STATE_LOST;
			game.updateMenu(false);
			game.redrawPending = false;
			game.markLost();
			game.state = GameController.STATE_LOST;
			/* Remove score since game over */
			this.addScore(-this.getMissionScore());
		}
		return success || lose;
	}
	
	public void finishMove() {
		//Add special piece to movable group
		if (specialPiece != null) {
			// Inserted at index 0, so it becomes the first movable piece for moveCursorToFirst and
			// for nextAfter's wrap scan.
			movablePieces.insertElementAt(specialPiece, 0);
			specialPiece.setGroup(movablePieces);
			specialPiece.setSprite(SpriteLoader.getSprite(0));
			specialPiece = null;
		}
		if (hasPendingTask(Level.TASK_RESCUE)) {
			completeTask(Level.TASK_RESCUE);
		}
	}


}
