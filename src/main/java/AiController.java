/*
 * Runs the computer's turn one unit at a time. start orders the units and calls run. Each run call
 * either advances the unit-selection states or steps the shot in progress. A unit first looks for
 * a target and hands it to moveUnit; otherwise decide picks a waiting, forced or random step.
 * Calls are paced at least 20 ms apart and go back through Display.callSerially, or recurse
 * directly when no repaint is needed.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * Plays the computer's turn unit by unit, choosing for each unit a target
 * to move to or a random step. Between steps it paces itself to about 20 ms
 * and continues through Display.callSerially.
 */
public class AiController implements Runnable {
	private static int sequenceCounter = 0;
	/**
	 * Set by endTurn and in the lost state; once true, run stops scheduling further calls.
	 */
	private boolean done;
	private boolean firstRun = true;
	private long lastTime;
	private boolean stopped;
	private Enumeration unitsEnum;
	private PlayerUnit activeUnit;
	/**
	 * Steps in which decide keeps committing the current move; reset to 0 when tryStep(true)
	 * fails.
	 */
	private int waitTicks = 0;
	/** Remaining forced steps for the active unit. */
	private byte retries;
	public static final int PRIORITY_A = 70;
	public static final int PRIORITY_B = 70;
	public static final int IDLE_CHANCE = 20;
	public static final int WAIT_MAX = 5;
	private GameController game;
	private Level army;


	public AiController(final GameController game, final Level army) {
		this.game = game;
		this.army = army;
	}

	/**
	 * Starts the computer's turn: orders the units so that those on selected
	 * tiles come first, then runs the first step.
	 */
	public void start() {
		game.view.setAnimating(true);
		done = false;
		waitTicks = 0;
		// Copies the pieces, then moves each one whose tile selectAt accepts to the front.
		// Removing at i and inserting at 0 leaves the next unchecked piece at i+1, so each piece
		// is checked once. Example: [A,B,C] with B and C accepted becomes [B,A,C], then [C,B,A].
		Vector order = new Vector(army.secondaryPieces.size());
		Enumeration it = army.secondaryPieces.elements();
		while (it.hasMoreElements()) {
			order.addElement(it.nextElement());
		}
		for (int i = 0; i < order.size(); ++i) {
			Unit b = (Unit) order.elementAt(i);
			if (game.level.selectAt(b.x, b.y)) {
				order.removeElement(b);
				order.insertElementAt(b, 0);
			}
		}
		unitsEnum = order.elements();
		stopped = false;
		run();
		return;
	}

	private void endTurn() {
		game.setState(GameController.STATE_UNIT_BAR);
		game.nextState = GameController.STATE_CURSOR;
		game.view.setSelection( (byte) 0);
		game.view.setMode( (byte) 2);
		done = true;
		game.startTurn(true);
		return;
	}

	/**
	 * Picks a grenade unless the target is out of reach or adjacent, in which case it picks a gun.
	 * An unreachable target stops the unit instead of starting a move. firstRun here only records
	 * whether a move action is created.
	 */
	private void moveUnit(final Unit target) {
		retries = 0;
		firstRun = true;
		activeUnit.weapon = Unit.WEAPON_GRENADE;
		if (!activeUnit.isReachable(target.x, target.y) || activeUnit.isAdjacentTo(target.x, target.y)) {
			activeUnit.weapon = Unit.WEAPON_GUN;
			if (!activeUnit.isReachable(target.x, target.y)) {
				firstRun = false;
			}
		}
		if (firstRun) {
			game.setTargetActor(activeUnit.moveTo(target.x, target.y));
		} else {
			stopped = true;
		}
		return;
	}

	/**
	 * Tries the branches in order: pending wait ticks, then the forced steps counted by retries (7
	 * when a unit is picked, 0 after moveUnit), then random choices. Each random choice draws its
	 * own randomInt(100). The unit stops once its moves reach 0.
	 */
	private void decide(final Unit target) {
		if (!activeUnit.tryStep(true)) {
			waitTicks = 0;
		}
		if (waitTicks-- > 0) {
			activeUnit.commitMove(true);
		} else if (retries-- > 0) {
			activeUnit.step(true);
		} else if (target != null && activeUnit.isValidMove(target.x, target.y, true)) {
			stopped = true;
		} else if (game.randomInt(100) < PRIORITY_A && activeUnit.tryStep(true)) {
			waitTicks = game.randomInt(WAIT_MAX);
			activeUnit.commitMove(true);
		} else if (game.randomInt(100) < IDLE_CHANCE) {
			stopped = true;
		} else if (game.randomInt(100) < PRIORITY_B) {
			activeUnit.step(false);
		} else {
			activeUnit.step(true);
		}
		if (activeUnit.movesLeft == 0) {
			stopped = true;
		}
		return;
	}

	/**
	 * One step of the computer's turn. Picks the next living unit when the
	 * current one is finished, lets it move or attack, advances a running
	 * move action, and schedules the next step.
	 */
	public void run() {
		if (game.redrawPending) {
			game.turnPending = true;
			return;
		}
		game.turnPending = false;
		if (!game.active) {
			return;
		}
		if (game.view.animState != 0) {
			return;
		}
		long frameDelay = 20L;
		game.level.selectedPieces.removeAllElements();
		switch (game.state) {
			case GameController.STATE_ENEMY_TURN:
			case GameController.STATE_UNIT_BAR: {
				// A new unit is needed when the current one stopped, died or has no moves left.
				// Dead units are skipped, and an exhausted enumeration ends the turn.
				if (stopped || activeUnit == null || !activeUnit.isAlive() || activeUnit.movesLeft == 0) {
					game.targetActor = null;
					boolean found = false;
					while (unitsEnum.hasMoreElements()) {
						activeUnit = (PlayerUnit) unitsEnum.nextElement();
						stopped = false;
						this.retries = 7;
						if (activeUnit.isAlive()) {
							found = true;
							break;
						}
					}
					if (!found) {
						endTurn();
						return;
					}
				}
				if (activeUnit != null && activeUnit.movesLeft > 0) {
					Unit target = activeUnit.findTargetIn(army.movablePieces.elements());
					if (target != null) {
						moveUnit(target);
						break;
					}
					decide(target);
					break;
				}
				break;
			}
			case GameController.STATE_ENEMY_SHOT: {
				boolean atNode=game.targetActor.advance(true);

				if (game.resolveAction(game.targetActor, atNode)) {
					return;
				}
				break;
			}
			case GameController.STATE_LOST: {
				done = true;
				return;
			}
		}
		// No sleep while a shot is in flight; otherwise waits until 20 ms have passed since the
		// previous call.
		if (game.state != GameController.STATE_ENEMY_SHOT) {
			long elapsed = System.currentTimeMillis() - lastTime;
			if (elapsed < frameDelay) {
				try {
					Thread.sleep(frameDelay - elapsed);
				} catch (final InterruptedException ex) {}
			}
		}
		lastTime = System.currentTimeMillis();
		if (!done && game.active && game.view.animState == 0) {
			// Returns through the display thread, with a repaint outside the shot state, when
			// selectAt accepts the unit's tile or the unit stopped. Otherwise the next step runs
			// at once by recursion.
			if ((activeUnit != null && game.level.selectAt(activeUnit.x, activeUnit.y)) || stopped) {
				if (game.state != GameController.STATE_ENEMY_SHOT) {
					game.view.repaintNow();
				}
				Display.getDisplay(game.midlet).callSerially(this);
			} else {
				run();
			}
			return;
		}
		return;
	}
}
