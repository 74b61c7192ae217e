/*
 * Runs a turn-based tactical game on a MIDP canvas through a state machine: the int state holds
 * one STATE_* code, and handleKey, commandAction and the turn engine move it between selecting,
 * walking, aiming and shooting. startGame sets STATE_LOADING, repaintGame queues run() on the
 * display's serial queue, and run() builds Level, MapPainter and AiController, then starts a turn.
 * A shot is animated by run() and resolveAction queuing each other through Display.callSerially
 * until the projectile hits something or leaves the map; finishTurn then returns to aiming. During
 * the enemy's turn, isBusy() is true and control passes to AiController. Progress is saved to the
 * continue slot at each turn start and when the canvas is hidden.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public class GameController implements CommandListener, Runnable {

	/**
	 * Minimum gap between animation steps. If resolveAction runs 8 ms after the previous step, it
	 * sleeps the remaining 12 ms.
	 */
	public static final long FRAME_MS = 20L;
	public static final long MIN_FRAME_MS = FRAME_MS;
	private static final int ZERO = 0;

	WarSquad midlet;

	Canvas canvas;
	Timer timer;
	TimerCallback tickTask;
	/**
	 * Flips on each toggleLight call, which requests level 100 on light 0 every time.
	 */
	boolean lightOn;

	private long lastFrameTime;
	/**
	 * The state that confirming selection 0 in unit bar mode 2 switches to: startTurn sets
	 * STATE_CURSOR and menu entry 3 sets STATE_END_TURN.
	 */
	short nextState;

	private Random random;
	boolean started;

	/**
	 * Values for state. isBusy treats only STATE_ENEMY_TURN and STATE_ENEMY_SHOT as owned by the
	 * turn engine.
	 */
	public static final short STATE_WALK = ZERO;
	public static final short STATE_CURSOR = 1;
	public static final short STATE_AIM = 2;
	public static final short STATE_SHOT = 3;
	public static final short STATE_END_TURN = 5;
	public static final short STATE_ENEMY_TURN = 7;
	public static final short STATE_ENEMY_SHOT = 8;
	public static final short STATE_LOST = 9;
	public static final short STATE_WON = 10;
	public static final short STATE_UNIT_BAR = 11;
	public static final short STATE_ALL_DONE = 12;
	public static final short STATE_RETRY = 13;
	public static final short STATE_LOADING = 14;

	MapPainter view;
	AiController turnHandler;
	int state;
	private int turnCount;


	/**
	 * The selected player unit. It is set to null when Back leaves unit bar mode 0, or when FIRE
	 * finds no movable unit under the cursor.
	 */
	Unit currentUnit;

	/**
	 * The projectile or move being animated; run() advances it while state is STATE_SHOT.
	 */
	MovingEntity targetActor;
	/**
	 * Tile coordinates from setCursor or setTargetActor; focusUnit and resolveAction use them as
	 * indexes into level.grid.
	 */
	int cursorX;
	int cursorY;
	int dirtyLeft;
	int dirtyRight;
	int dirtyTop;
	int dirtyBottom;

	boolean paused = false;
	private int lastMenuFlag = -1;

	/**
	 * handleHide saves only while this is true; markWon, markLost and showScores clear it.
	 */
	boolean playing;
	/**
	 * Chosen before a load: a win sets level.state and a retry sets level.state - 1, so with
	 * level.state 3 a retry passes 2 and a win passes 3.
	 */
	int launchCode;
	int slotRecordId;

	/**
	 * Unit that was selected when the player ended the turn; startTurn reselects it.
	 */
	private Unit pendingUnit = null;

	public GameController(WarSquad midlet, Canvas canvas) {
		this.midlet = midlet;
		this.canvas = canvas;

		try {
			// The IOException is swallowed. The assignment that follows clears only the parameter;
			// the canvas field stays set.
			new SpriteLoader(this);
			canvas = null;

		} catch (IOException e ) {
		}

		timer = new Timer();
		tickTask = new TimerCallback( this, 1 );
		// tickTask fires at once and then every 3000 ms on the timer's own thread.
		timer.schedule( tickTask, new Date(), 3000L );

		SaveManager.loadOptions(this);


	}

	/**
	 * STATE_LOADING makes render show the loading screen and makes repaintGame queue run(), which
	 * builds the game.
	 */
	void startGame(Canvas canvas) {
		state = STATE_LOADING;
		Display d = Display.getDisplay(midlet);
		Displayable current = d.getCurrent();

		// current is read before resumeGame, so repaintGame is called directly only when the
		// canvas was already on screen.
		midlet.resumeGame();

		if (current == canvas)
			repaintGame(canvas);
	}

	public  void toggleLight()	{
		DeviceControl.setLights(ZERO, 100);
		lightOn = !lightOn;

		// Repaints only while the unit bar is in mode 2 and the turn engine is idle.
		if (view != null && view.getMode() == 2 && !isBusy())
			view.repaintNow();
	}

	void render(Canvas canvas, Graphics g) {
		// view is null before the first load, so the loading screen is drawn without it.
		if (state == STATE_LOADING) {
			MapPainter.drawLoadingScreen(canvas, g);
			return;
		}
		view.paint(canvas, g);
	}

	void handleKey(int keyCode, int gameAction) {

		view.message = "";

		boolean redraw = true;
		// After startTurn the state is STATE_CURSOR with view mode 2. The first key press then
		// only dismisses that bar into unit bar mode 0 and is consumed.
		if (state == STATE_CURSOR && view.getMode() == 2) {
			view.setMode((byte) 0);
			state = STATE_UNIT_BAR;
			view.repaintNow();
			return;
		}


		if (keyCode == -6) {

			switch (state) {

			case STATE_LOST:
			case STATE_WON:
				// Re-dispatched as FIRE so that the win or loss handling below runs.
				handleKey(Canvas.KEY_NUM5, Canvas.FIRE);
				break;

			case GameController.STATE_RETRY:
				launchCode = level.state - 1;
				startGame(canvas);
				break;

			default:


				// The menu offers save entries only when the engine is not moving.
				redrawPending = true;
				updateMenu(!isBusy());
				midlet.showMenu();

			}
			return;
		}
		if (keyCode == -7) {

			switch (state) {

			case STATE_WALK:
				state = STATE_UNIT_BAR;
				view.repaintNow();
				break;

			case STATE_CURSOR:
				selectNextUnit(false);
				view.repaintNow();
				break;


			case STATE_AIM:
				state = STATE_UNIT_BAR;
				// state becomes STATE_UNIT_BAR before beginUnitTurn, so its STATE_SHOT to
				// STATE_AIM step does not apply; it only replaces a dead unit.
				level.cursor.startAnimation();
				level.cursor.moveToPiece(currentUnit, false);
				beginUnitTurn(currentUnit);
				// Resets the weapon option to 0 when the unit cannot act in grenade mode.
				if (!currentUnit.canActMode(Unit.WEAPON_GRENADE))
					view.option = 0;

				view.focusOn(currentUnit);
				view.repaintNow();
				break;

			case STATE_LOST:
			case STATE_WON:
				handleKey(Canvas.KEY_NUM5, Canvas.FIRE);
				break;

			case STATE_UNIT_BAR:
				// Mode 0 returns to the free cursor and drops the unit. Mode 1, weapon choice,
				// falls back to mode 0 and to index 0 when the unit has no moves. Mode 2 falls
				// back to mode 0.
				switch (view.getMode()) {

				case 0:
					state = STATE_CURSOR;
					level.cursor.stopAnimation();
					currentUnit = null;
					view.repaintNow();
					return;

				case 1:
					view.setMode((byte) 0);
					if (!currentUnit.hasAnyMoves())
						view.setMenuIndex((byte) 0);
					view.repaintNow();
					return;

				case 2:
					view.setMode((byte) 0);
					view.repaintNow();
					return;
				}
				break;

			case STATE_RETRY:
				// Order: drop the continue save, rebuild the menu without its resume entries, then
				// go to name entry for a high score, the score list for any points, or else the
				// menu.
				SaveManager.deleteContinue();

				updateMenu(false);

				if ( SaveManager.isHighScore(level.getTotalScore())) {
					showScores(true);
					return;
				}
				if (level.totalScore > ZERO)	{
					showScores(false);
					return;
				}

				midlet.showMenu();
				return;

			default:

			}
			return;
		}

		// Keys are ignored while the view animates; the two key codes above are still handled.
		if (view != null && view.animState > ZERO )
			return;

		switch (state) {

		case STATE_WALK:

			switch (gameAction) {

			case Canvas.FIRE:
				view.message = "";
				state = STATE_UNIT_BAR;
				view.setMode((byte) 0);
				redraw = true;
				break;

			case Canvas.UP:
				// A failed step reports a message, through finishUnit, only when the unit has no
				// moves left.
				if (!currentUnit.step(true)) {
					finishUnit(currentUnit);
				}
				break;

			case Canvas.DOWN:
				if (!currentUnit.step(false)) {
					finishUnit(currentUnit);
				}
				break;

			case Canvas.LEFT:
				// A failed commitMove reports a message, through commitUnit, only when canStep
				// also fails.
				if (!currentUnit.commitMove(true)) {
					commitUnit(currentUnit, true);
				}
				break;

			case Canvas.RIGHT:
				if (!currentUnit.commitMove(false)) {
					commitUnit(currentUnit, false);
				}
				break;

			}
			break;

		case STATE_CURSOR:
			// Cursor keys redraw only if the cursor moved. On FIRE with no movable unit under the
			// cursor, currentUnit becomes null and the state stays.
			redraw = moveCursor(gameAction);
			switch (gameAction) {

			case Canvas.FIRE:
				Unit found = level.findMovable(level.cursor.getCursorX(),
						level.cursor.getCursorY());
				currentUnit = found;
				if (found != null) {
					state = STATE_UNIT_BAR;
					view.setMode((byte) 0);
					view.setMenuIndex((byte) 0);
					level.cursor.startAnimation();
					redraw = true;
				}
				break;
			}
			break;

		case STATE_AIM:
			moveCursor(gameAction);

			int x = level.cursor.getCursorX();
			int y = level.cursor.getCursorY();


			switch (gameAction) {

			case Canvas.FIRE:
				// Option 1 picks weapon 1 and every other option picks weapon 0. A reachable
				// target starts the shot: the first advance is resolved here and resolveAction
				// keeps the animation going.
				currentUnit.weapon =
						view.option == 1 ? (byte) 1 : (byte) 0;
						if (currentUnit.isReachable(level.cursor.getCursorX(), level.cursor.getCursorY())) {
							view.focusOn(currentUnit);
							targetActor = currentUnit.moveTo(level.cursor.getCursorX(), level.cursor.getCursorY());
							view.forceTopBar = true;
							state = STATE_SHOT;
							level.cursor.setVisible(false);
							boolean advanced = targetActor.advance(true);
							resolveAction(targetActor, advanced);
						} else {
							// Message priority: out of range (string 9), then an empty grenade
							// stock (string 23), then the general refusal (string 7).
							if (currentUnit.isOutOfRange(level.cursor.getCursorX(), level.cursor.getCursorY()))
								view.message = StringTable.getInstance().getString(9);
							else
								if (currentUnit.weapon == Unit.WEAPON_GRENADE && currentUnit.grenade.getCount() <= 0)
									view.message = StringTable.getInstance().getString(23);
								else {
									view.message = StringTable.getInstance().getString(7);
								}
							redraw = true;
						}
				break;
			}
			break;

		case STATE_END_TURN:
			// Reached by the recursive handleKey from the unit bar. No redraw follows, because the
			// turn engine takes over drawing.
			state = STATE_ENEMY_TURN;
			view.setAnimating(true);
			level.selectedPieces.removeAllElements();
			redraw = false;
			break;

		case STATE_LOST:
			state = STATE_RETRY;
			break;

		case STATE_WON:
			// level.state 10 ends the campaign; any other value loads that value as the next
			// level.
			if (level.state != 10) {
				launchCode = level.state;
				startGame(canvas);
			} else {
				state = STATE_ALL_DONE;
			}
			break;

		case STATE_UNIT_BAR:
			switch (gameAction) {

			case Canvas.LEFT:
				view.changeOption(false);
				redraw = true;
				break;

			case Canvas.RIGHT:
				view.changeOption(true);
				redraw = true;
				break;

			case Canvas.FIRE:
				switch (view.getMode()) {

				case 0:
					// Entries: 0 walk, 1 open weapon choice (mode 1, option 0), 2 next unit, 3 end
					// turn.
					switch (view.menuIndex) {
					case 0:
						state = STATE_WALK;
						view.focusOn(currentUnit);
						break;
					case 1:
						view.option = 0;
						view.setMode((byte) 1);
						break;
					case 2:
						selectNextUnit(false);
						view.repaintNow();
						break;
					case 3:
						// The recursive handleKey below lands in case STATE_END_TURN, which switches
						// to STATE_ENEMY_TURN. That must happen before turnHandler.start(), so that
						// isBusy() is already true. pendingUnit lets startTurn reselect this unit.
						nextState = STATE_END_TURN;
						view.setSelection((byte) 0);
						view.setMode((byte) 2);
						level.cursor.moveToPiece(currentUnit, false);
						level.cursor.setFrame((short) 0);

						state = nextState;
						if (nextState == STATE_END_TURN) {

							handleKey(keyCode, gameAction);

							// Taken after the state switch and before the engine starts.
							level.snapshotMovable();
							pendingUnit = currentUnit;
							turnHandler.start();
						} else {

							level.cursor.moveToPiece(level.nextAfter(null), false);
							view.setMode((byte) 0);
							handleKey(keyCode, gameAction);
						}
						break;
					}
					break;

				case 1:
					if (view.option == 0)
						currentUnit.weapon = Unit.WEAPON_GUN;
					else
						currentUnit.weapon = Unit.WEAPON_GRENADE;


					// Without moves, the bar returns to mode 0 with index 2, the next-unit entry,
					// highlighted.
					if (currentUnit.hasAnyMoves()) {
						state = STATE_AIM;
						level.cursor.setFrame((short) 2);
					} else {

						view.setMode((byte) 0);
						view.setMenuIndex((byte) 2);
					}
					redraw = true;
					break;

				case 2:
					switch (view.getSelection()) {

					// nextState is STATE_END_TURN or STATE_CURSOR, the latter set by startTurn. For
					// STATE_CURSOR, the cursor jumps to the first unit and the re-entered FIRE
					// selects whatever stands under it.
					case 0:
						state = nextState;
						if (nextState == STATE_END_TURN) {

							handleKey(keyCode, gameAction);

							level.snapshotMovable();
							pendingUnit = currentUnit;
							turnHandler.start();
						} else {

							level.cursor.moveToPiece(level.nextAfter(null), false);
							view.setMode((byte) 0);
							handleKey(keyCode, gameAction);
						}
						break;

					case 1:
						// true opens the slot list for saving and false for loading.
						showSaveSlots(true, view.canvas);
						break;

					case 2:
						showSaveSlots(false, view.canvas);
						break;
					}
				}
				break;
			}
			break;

		case STATE_ALL_DONE:
			// Does not change state; it only records the score and clears the continue save.
			if (SaveManager.isHighScore(level.getTotalScore()))
				showScores(true);
			SaveManager.deleteContinue();
			updateMenu(false);
			break;

		case STATE_RETRY:
			switch (gameAction) {

			case Canvas.FIRE:
				launchCode = level.state - 1;
				startGame(canvas);
				// Returns before the redraw below, since the load repaints by itself.
				return;
			}
			break;

		}

		if (redraw)
			view.repaintNow();
	}

	void focusUnit(Unit unit) {
		setCursor(unit.x, unit.y);
		boolean changed = false;

		// While the engine moves, only the view is recentred; units are not relinked.
		if (isBusy())
			changed = view.centerViewOn(unit.x, unit.y, true);
		else
		{
			changed = view.focusOn(unit);
			level.linkAll(unit);
		}

		if (changed)
			view.repaintNow();

		if (unit.group == level.movablePieces && unit.hasAdjacentEnemy())
			level.finishMove();

		// Tasks are checked only for a player unit standing on a tile with grid code 27.
		if (level.grid[cursorX][cursorY] == 27
				&& unit.group == level.movablePieces)
			level.checkTasks(unit);

		// A unit with no moves left passes the selection on, skipping other units that also have
		// none.
		if (unit.movesLeft == ZERO)
			selectNextUnit(true);
	}

	/**
	 * True whenever the state is not STATE_WALK and the view was recentred.
	 */
	boolean followCursor(Cursor cursor, boolean refresh) {
		boolean result = false;
		if (state != STATE_WALK) {
			view.centerViewOn(cursor.getCursorX(), cursor.getCursorY(),
					false);
			result = true;
		}
		// Skipped on refresh, so the message shown before the refresh stays.
		if (!refresh)
			showRangeMessage();
		return result;
	}

	public void showRangeMessage() {
		// Repaints on every call, clearing the message unless it is an out-of-range aim.
		if (state == STATE_AIM && currentUnit.isOutOfRange(
				level.cursor.getCursorX(), level.cursor.getCursorY()))
			showMessage(StringTable.getInstance().getString(24));
		else
			showMessage("");
	}

	boolean resolveAction(MovingEntity actor, boolean refresh) {
		Unit target;
		boolean result = false;
		boolean acted = false;

		// The actor's pixel position, converted to the tile that is checked for a hit.
		int px = actor.getCurX() + actor.getOffsetX();
		int py = actor.getCurY() + actor.getOffsetY();
		setCursor(view.screenToTileX(px), view.screenToTileY(py));

		if (!view.isInView((byte) cursorX, (byte) cursorY))
			view.centerViewOn(cursorX, cursorY, true);

		// A shot that has left the map (cellAt -1) or flown farther than the limit ends without
		// acting.
		if ( this.level.cellAt(cursorX, cursorY) == -1
				|| actor.totalDistance() > BoardConfig.MAX_RANGE_SQUARED_SCALED) {
			acted = false;
			finishTurn();
			return false;
		}

		if ( !(actor instanceof MoveAction) ) {
			// A piece counts as hit only if it is not the actor's own board piece and was not
			// already visited on this path.
			if ((target = view.pieceAt(cursorX, cursorY)) != null
					&& target != actor.getBoard() && !actor.hasVisited(target)) {


				if (target.applyAction(actor)) {

					// If the hit ended the game, the turn is not finished; a repaint is forced
					// instead.
					if (state != STATE_LOST && state != STATE_WON) {
						acted = true;
						finishTurn();
						result = true;
					} else
						refresh = true;
				}
			}
			// A non-free tile stops a projectile even when nothing was hit.
			if (!TileType.isFree(level.grid[cursorX][cursorY])) {
				acted = true;
				finishTurn();
			}
		} else if (((MoveAction) actor).tryMove()) {
			acted = true;
			result = true;
			finishTurn();
		}

		// Throttles steps to at least MIN_FRAME_MS apart; an interrupted sleep just cuts the wait
		// short.
		long elapsed = System.currentTimeMillis() - lastFrameTime;
		if (elapsed < MIN_FRAME_MS) {
			try {
				Thread.sleep(MIN_FRAME_MS - elapsed);
			} catch (InterruptedException e) {
			}
		}
		lastFrameTime = System.currentTimeMillis();

		// With no hit and no turn engine running, run() is queued again; in STATE_SHOT it
		// advances targetActor one more step, which drives the animation. After a hit during the
		// engine's turn, control goes back to turnHandler instead.
		if (acted == false)
		{

			if (!isBusy())
			{
				Display disp = Display.getDisplay(midlet);
				disp.callSerially(this);
			}
		}
		else
		{

			if (isBusy())
			{
				Display disp = Display.getDisplay(midlet);
				disp.callSerially(turnHandler);	
				view.repaintNow();
			}
		}


		// Repaints after the steps above, including a hit that ended the game.
		if (refresh)
			view.repaintNow();
		return result;
	}

	public void run() {

		switch (state) {
		case STATE_SHOT:
			if (targetActor != null) {

				// One animation step. resolveAction either ends the shot or queues this method
				// again.
				boolean advanced = targetActor.advance(true);
				resolveAction(targetActor, advanced);
				return;
			}
			break;

		// Rebuilds level, view and turn engine, carrying over only state and totalScore from the
		// previous level. launchCode -1 loads the continue save, -2 loads the slot for slotRecordId,
		// and any other value is a level number.
		case STATE_LOADING:

			started = true;

			long now = System.currentTimeMillis();

			// Seeded with the load time; randomInt depends on it, so it is null before the first
			// load.
			random = new Random(now);


		int oldTotal = 0;
		byte oldState = 0;
		if (level != null) {

			oldTotal = level.getTotalScore();
			oldState = level.state;
		}

		level = new Level(this);
		level.state = oldState;
		level.totalScore = oldTotal;


		view = new MapPainter(this, canvas, level);


		turnHandler = new AiController(this, level);

		// Clears any pending engine run, the turn counter and the animated actor from the previous
		// level.
		turnPending = false;
		resetTurn();
		state = STATE_CURSOR;

		if (launchCode == -1) {
			SaveManager.loadContinue(level );
		}else if (launchCode == -2) {
			SaveManager.loadSlot(level, slotRecordId );

			// Lowered by one, and startTurn below adds one.
			setTurnCount(getTurnCount() - 1);
		} else {
			SaveManager.loadLevel( level, (byte) launchCode );	
		}
		// Only a positive launchCode refreshes: it costs the score penalty and restores moves. 0,
		// -1 and -2 do not.
		startTurn(launchCode >= 0 && launchCode != 0);
		return;
		}
	}

	public void selectUnit(Unit piece) {
		// Picking the current unit again while idle returns to the free cursor with frame 0; the
		// view still focuses on it.
		if (started && piece == currentUnit && !isBusy()) {
			state = STATE_CURSOR;
			level.cursor.setFrame((short) 0);
		}
		view.focusOn(piece);
	}

	/**
	 * lastMenuFlag caches the last flag, and its start value of -1 forces the first build. Once
	 * started, the menu is rebuilt only when the flag changes. Build errors are printed and
	 * ignored.
	 */
	void updateMenu(boolean hasSave) {
		int flag = hasSave ? 1 : 0;

		if (flag == lastMenuFlag && started)
			return;

		lastMenuFlag = flag;

		MenuList menu = midlet.getMenu();

		try {
			midlet.buildMenu(menu, hasSave);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void commandAction(Command command, Displayable d) {

		// EXIT and BACK are decided by command type before any label is compared.
		if (command.getCommandType() == Command.EXIT) {
			WarSquad.exitGame();
			return;
		}

		if (command.getCommandType() == Command.BACK) {
			midlet.resumeGame();
			return;
		}

		MenuList menu = midlet.getMenu();
		String action = null;


		// The list's select action and the command labelled with string 6 act on the highlighted
		// entry; any other command acts on its own label.
		if (command == List.SELECT_COMMAND || command.getLabel().equals(StringTable.getInstance().getString(6)))
		{
			action = menu.getString(menu.getSelectedIndex());
		}else{
			action = command.getLabel();
		}

		if (action.equals(StringTable.getInstance().getString(40))) {
			// There is no return here, so the label checks below still run, and none of them match
			// this label.
			OptionsForm message = new OptionsForm(this);
			Display display = Display.getDisplay(midlet);
			display.setCurrent(message);
		}
		if (action.equals(StringTable.getInstance().getString(3))) {
			// Zeroing the score keeps run() from carrying the old total into the new game.
			if (level != null)
				level.totalScore = 0;

			startGame(canvas);
			launchCode = 0;
			return;
		} else if (action.equals(StringTable.getInstance().getString(1))) {
			InfoForm item = new InfoForm(this);
            Display display = midlet.getDisplay();
            display.setCurrent(item);
			return;
		} else if (action.equals(StringTable.getInstance().getString(25))) {
			showScores(false);
			return;
		}

		else if (action.startsWith(StringTable.getInstance().getString(15))) {


			if (!started) {


				// Loads the continue save. The turn counter is lowered after startGame returns.
				launchCode = -1;
				startGame(canvas);


				turnCount = turnCount - 1;

				return;
			} else {
				midlet.resumeGame();
			}
		}
		if (action.equals(StringTable.getInstance().getString(11)))
			showSaveSlots(false, d);
		if (action.equals(StringTable.getInstance().getString(10))) {
			showSaveSlots(true, d);
		}

		if (action.equals(StringTable.getInstance().getString(0))) {
			midlet.resumeGame();
			return;
		} else if (action.equals(StringTable.getInstance().getString(4)))
			commandAction(new Command(StringTable.getInstance().getString(4), Command.EXIT, 1), d);
	}

	private boolean moveCursor(int key) {
		boolean action = false;
		switch (key) {

		case Canvas.UP:
			// Returns whether the cursor moved; keys other than the four directions return false.
			action = level.cursor.moveUp(true);
			break;

		case Canvas.DOWN:
			action = level.cursor.moveDown(true);
			break;

		case Canvas.LEFT:
			action = level.cursor.moveLeft(true);
			break;

		case Canvas.RIGHT:
			action = level.cursor.moveRight(true);
			break;
		}
		return action;
	}

	void beginUnitTurn(Unit unit) {

		if (isBusy())
		{
			// While the engine moves, any unit's turn start returns to STATE_ENEMY_TURN.
			state = STATE_ENEMY_TURN;
		}
		else
		{
			if (state == STATE_SHOT)
				state = STATE_AIM;

			// A dead unit is replaced with the first unit from nextAfter(null), and the bar is
			// reset.
			if (!unit.isAlive()) {

				Unit next = level.nextAfter(null);
				view.setMode((byte) 0);
				view.setMenuIndex((byte) 0);
				currentUnit = next;
			}


		}
	}

	public Random getRandom() {
		return random;
	}

	void finishTurn() {
		// Engine side: only STATE_ENEMY_SHOT is turned back into STATE_ENEMY_TURN. Player side:
		// the shot ends and the cursor comes back.
		if (isBusy()) {
			if (state == STATE_ENEMY_SHOT) {
				view.repaintNow();
				state = STATE_ENEMY_TURN;
			}
		} else {
			beginUnitTurn(currentUnit);
			// A MoveAction stays in targetActor; any other actor is dropped.
			if (!(targetActor instanceof MoveAction))
				targetActor = null;

			level.cursor.setVisible(true);
			followCursor(level.cursor, true);
			view.repaintNow();
		}
	}

	public int getTurnCount() {
		return turnCount;
	}

	/**
	 * With refresh, 5 points come off the mission score and both groups get their moves back.
	 * pendingUnit is reused only while it is still in the movable group and alive.
	 */
	public void startTurn(boolean refresh) {

		if (refresh) {
			level.addScore(StringTable.OFFSET_SMALL_NEG);
			for (Enumeration e = level.movablePieces.elements(); e
					.hasMoreElements();) {
				Unit piece = (Unit) e.nextElement();
				piece.resetMoves();
			}
			for (Enumeration e = level.secondaryPieces.elements(); e
					.hasMoreElements();) {
				Unit piece = (Unit) e.nextElement();
				piece.resetMoves();
			}


		}
		turnCount++;

		level.linkAll(null);
		// Opens unit bar mode 2, the turn-start bar, with selection 0.
		nextState = STATE_CURSOR;
		view.setMode((byte) 2);
		view.setSelection((byte) 0);

		if (pendingUnit != null && pendingUnit.group == level.movablePieces
				&& pendingUnit.isAlive()) {
			currentUnit = pendingUnit;
			level.cursor.moveToPiece(pendingUnit, false);
			level.cursor.startAnimation();
			state = STATE_UNIT_BAR;
			view.setMenuIndex((byte) 0);
			view.focusOn(pendingUnit);
		} else {
			selectNextUnit(false);
		}
		// Forced after either branch, so a reselected pendingUnit waits behind the mode 2 bar
		// until handleKey dismisses it.
		state = STATE_CURSOR;

		Display.getDisplay(midlet).setCurrent( view.canvas);
		view.repaintNow();

		// state is STATE_CURSOR here, so isPlayerTurn is true and the save records 0.
		SaveManager.saveContinue(level, isPlayerTurn() ? (byte) 0 : (byte) 1,
				getTurnCount());
	}

	public boolean isBusy() {
		return state == STATE_ENEMY_TURN || state == STATE_ENEMY_SHOT;
	}

	/**
	 * STATE_ENEMY_SHOT lets finishTurn return the engine to STATE_ENEMY_TURN.
	 */
	void setTargetActor(MovingEntity actor) {
		state = STATE_ENEMY_SHOT;
		this.targetActor = actor;


		int px = actor.getCurX() + actor.getOffsetX();
		int py = actor.getCurY() + actor.getOffsetY();
		// Same pixel-to-tile conversion as resolveAction, stored without recentring the view.
		cursorX = view.screenToTileX(px);
		cursorY = view.screenToTileY(py);
	}

	/**
	 * Does nothing unless the game was being played, or when the canvas is still the current screen
	 * (a hide queued by setCurrent of the canvas that was already current); otherwise it saves
	 * the continue slot and shows the menu.
	 */
	void handleHide(Canvas canvas) {
		if (!playing || Display.getDisplay(midlet).getCurrent() == canvas)
			return;

		// Handled the same way as key code -6 in handleKey.
		redrawPending = true;

		SaveManager.saveContinue(level, isPlayerTurn() ? (byte) 0 : (byte) 1,
				getTurnCount());
		updateMenu(!isBusy());
		midlet.showMenu();
	}

	boolean redrawPending = false;

	void repaintGame(Canvas canvas) {
		redrawPending = false;
		if (state == STATE_LOADING) {
			// Requests the loading screen, queues the build in run(), and flushes the repaint so
			// the screen appears before the build.
			canvas.repaint();
			Display disp = Display.getDisplay(midlet);
			disp.callSerially(this);
			canvas.serviceRepaints();
			return;
		}

		// A pending engine turn is run directly instead of being repainted.
		if (turnPending)
			turnHandler.run();
		else
			view.repaintNow();
	}





	/**
	 * When true, repaintGame runs turnHandler instead of repainting.
	 */
	boolean turnPending = false;

	boolean active = true;
	Level level;

	void setState(short state) {
		this.state = state;
	}

	void resetTurn() {
		turnCount = ZERO;
		targetActor = null;
	}

	void markWon() {
		// Clearing playing stops handleHide from saving over the ended game.
		level.won = true;
		playing = false;
	}

	void markLost() {
		level.won = false;
		playing = false;
	}

	public void spritesLoaded() {

		midlet.closeSplash();
	}

	public void showSaveSlots(boolean saveMode, Displayable from) {
		SaveSlotList menu = new SaveSlotList(this, saveMode, from);
        Display display = midlet.getDisplay();
		display.setCurrent(menu);
	}

	/**
	 * STATE_UNIT_BAR in mode 2 counts as not the player's turn.
	 */
	public boolean isPlayerTurn() {
		if (state == STATE_WALK)
			return true;
		if (state == STATE_UNIT_BAR) {
			if (view.getMode() == 2)
				return false;
			return true;
		}
		if (state == STATE_CURSOR)
			return true;
		if (state == STATE_AIM)
			return true;
		if (state == STATE_SHOT)
			return true;
		// STATE_END_TURN, the engine states, STATE_LOST, STATE_WON, STATE_ALL_DONE, STATE_RETRY
		// and STATE_LOADING all count as not the player's turn.
		return false;
	}

	private void commitUnit(Unit o, boolean refresh) {
		if (!o.canStep(refresh)) {
			showMessage(StringTable.getInstance().getString(7));
		}
	}

	private void finishUnit(Unit piece) {

		if (piece.hasMovesLeft() == false)

			showMessage(StringTable.getInstance().getString(7));
	}

	private void showMessage(String message) {
		view.message = message;
		view.repaintNow();
	}

	void setTurnCount(int turnCount) {
		this.turnCount = turnCount;
	}

	void showScores(boolean enterName) {
		playing = false;
        OptionsForm item;
		// Name entry gets the total score and level.state; the plain score list gets zeros.
		if (enterName)
			item = new OptionsForm(this, true, level.getTotalScore(),
					level.state);
		else
			item = new OptionsForm(this, false, ZERO, ZERO);


        Display display = midlet.getDisplay();
		display.setCurrent(item);
	}

	private void selectNextUnit(boolean refresh) {
		Unit unit = currentUnit;
		// With refresh, the loop skips units that have no moves and stops once it comes back to
		// currentUnit. Without refresh it takes the next unit.
		do {
			unit = level.nextAfter(unit);
		} while (refresh && unit != currentUnit
				&& unit.movesLeft == GameController.ZERO);
		// A null result wraps to the first unit.
		if (unit == null)
			unit = level.nextAfter(null);
		// With refresh, if the loop came back to currentUnit, nothing changes. Otherwise the unit
		// is selected, and while idle the unit bar is opened on it.
		if (unit != currentUnit || !refresh) {
			currentUnit = unit;
			if (!isBusy()) {
				level.cursor.moveToPiece(unit, false);
				view.focusOn(unit);
				level.cursor.startAnimation();
				state = STATE_UNIT_BAR;
				view.setMenuIndex((byte) 0);
			}
		}
	}

	private void setCursor(int x, int y) {
		cursorX = x;
		cursorY = y;
	}



	public static final String WALK_SOUND = "walk.snd";
	public static final String FIRE_SOUND = "fire.snd";
	public static final String FIRE_GR_SOUND = "fire_gr.snd";
	public static final String BOOM_SOUND = "boom.snd";

	byte mapTop[];
	byte mapBottom[];
	byte mapLeft[];
	byte mapRight[];

	Sound sound;





	/**
	 * max must be at least 1. For example, with max 10 the divisor is 214748364, so a draw of
	 * 1000000000 gives 4.
	 */
	public final int randomInt(int max) {
		int maxValue = Integer.MAX_VALUE;
		int value = Math.abs(random.nextInt());
		return value / (maxValue / max);
	}

	public final int absValue(int value) {
		return Math.abs(value);
	}





}
