/*
 * Checks the rules beneath the jobs by calling Level, Unit and grenade methods directly on a game
 * started through Emu. Most calls run inside Emu.onUi, on the event thread as game code does, and
 * copy their results into final arrays that the anonymous runnables can write, with the assertions
 * made after the action has settled. Missions are loaded by index through Emu.mission, which
 * reuses the one controller.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on: tasks and their order, scores, turns, sight and blasts. */
public class RulesTest {

	/**
	 * Replaces the task list with the given types, none done, under the given task mode.
	 */
	private static void tasks(final Level level, int mode, byte... types) {
		level.taskMode = (byte) mode;
		level.taskTypes.removeAllElements();
		level.taskDone.removeAllElements();
		for (int k = 0; k < types.length; k++)
			level.addTask(types[k]);
	}

	@Test
	public void checkWinByTaskMode() throws Exception {
		final GameController game = Emu.newGame();
		final Level level = game.level;
		final boolean[] ends = new boolean[4];
		Emu.onUi(new Runnable() {
			public void run() {
				// Mode 2 does not end the mission while task 0 is still pending, even with task 1
				// done.
				tasks(level, 2, Level.TASK_KILL_ENEMIES, Level.TASK_REACH_TARGET);
				level.setTaskDone((byte) 1, true);
				ends[0] = level.checkWin(null);
				// Mode 1: a task done out of order is taken back with its bonus.
				tasks(level, 1, Level.TASK_KILL_ENEMIES, Level.TASK_REACH_TARGET);
				level.completeTask(Level.TASK_REACH_TARGET);
				ends[1] = level.isTaskDone((byte) 1);
				// Mode 0: a task done after a pending one fails the mission.
				tasks(level, 0, Level.TASK_KILL_ENEMIES, Level.TASK_REACH_TARGET);
				level.setTaskDone((byte) 1, true);
				ends[2] = level.checkWin(null);
			}
		});
		assertFalse(ends[0]);
		assertFalse(ends[1]);
		assertEquals(0, level.getMissionScore());
		assertTrue(ends[2]);
		assertEquals(GameController.STATE_LOST, game.state);
		Emu.onUi(new Runnable() {
			public void run() {
				tasks(level, 2, Level.TASK_KILL_ENEMIES, Level.TASK_REACH_TARGET);
				level.setTaskDone((byte) 0, true);
				level.setTaskDone((byte) 1, true);
				ends[3] = level.checkWin(null);
			}
		});
		assertTrue(ends[3]);
		assertEquals(GameController.STATE_WON, game.state);
	}

	@Test
	public void addScoreRaisesANegativeScoreToZero() throws Exception {
		Level level = Emu.newGame().level;
		level.missionScore = 50;
		level.totalScore = 200;
		// The mission score stops at 0 (50 - 100), while the total takes the full loss: 200 - 100
		// = 150.
		level.addScore(-100);
		assertEquals(0, level.getMissionScore());
		assertEquals(150, level.getTotalScore());
	}

	@Test
	public void nextAfterWrapsAndSkipsUnitsWithoutMoves() throws Exception {
		Level level = Emu.newGame().level;
		Unit first = Emu.squad(0);
		Unit second = Emu.squad(1);
		Unit last = Emu.squad(2);
		// nextAfter wraps from the last squad unit to the first and passes over units with 0
		// moves; when no unit has moves it returns the unit it was given.
		assertSame(first, level.nextAfter(last));
		second.movesLeft = 0;
		assertSame(last, level.nextAfter(first));
		first.movesLeft = 0;
		last.movesLeft = 0;
		assertSame(second, level.nextAfter(second));
	}

	@Test
	public void turningAndWalkingCosts() throws Exception {
		Emu.newGame();
		final Unit unit = Emu.squad(0);
		final int[] seen = new int[5];
		Emu.onUi(new Runnable() {
			public void run() {
				// From 90 moves: step(true) turns to facing 7 for 1 (89); committing that step
				// costs 15 (74); step(false) turns back and the next step costs 11 in all (63);
				// with 9 moves left commitMove refuses and returns false.
				unit.step(true);
				seen[0] = unit.facing;
				seen[1] = unit.movesLeft;
				unit.commitMove(true);
				seen[2] = unit.movesLeft;
				unit.step(false);
				unit.commitMove(true);
				seen[3] = unit.movesLeft;
				unit.movesLeft = 9;
				seen[4] = unit.commitMove(true) ? 1 : 0;
			}
		});
		assertEquals(7, seen[0]);
		assertEquals(89, seen[1]);
		assertEquals(74, seen[2]);
		assertEquals(63, seen[3]);
		assertEquals(0, seen[4]);
	}

	@Test
	public void moveConeAndLineOfSight() throws Exception {
		final GameController game = Emu.newGame();
		final Unit unit = Emu.squad(0);
		final boolean[] seen = new boolean[8];
		Emu.onUi(new Runnable() {
			public void run() {
				int x = unit.x;
				int y = unit.y;
				// With the flag set, one across and three up is allowed but two across and two up
				// is not; without it two and two passes, while two tiles straight behind does not.
				seen[0] = unit.isValidMove(x + 1, y - 3, true);
				seen[1] = unit.isValidMove(x + 2, y - 2, true);
				seen[2] = unit.isValidMove(x + 2, y - 2, false);
				seen[3] = unit.isValidMove(x, y + 2, false);
				seen[4] = unit.hasLineOfSight(x, y - 6);
				// Each obstacle sits halfway along the line and is cleared before the next check,
				// so each result reflects one obstacle; grid value 15 blocks sight.
				game.level.grid[x][y - 3] = 15;
				seen[5] = unit.hasLineOfSight(x, y - 6);
				game.level.grid[x][y - 3] = 0;
				game.level.grid[x + 1][y - 5] = 15;
				// The test expects the line from (x, y) to (x + 1, y - 9) to be blocked by a wall
				// at (x + 1, y - 5).
				seen[7] = unit.hasLineOfSight(x + 1, y - 9);
				game.level.grid[x + 1][y - 5] = 0;
				// A tower added to group 2 on the midpoint tile blocks sight as the wall did.
				game.level.addPiece((byte) 2, Unit.KIND_TOWER, null, (byte) x, (byte) (y - 3), (byte) -1,
						(byte) -1, (byte) -1, (byte) 0);
				seen[6] = unit.hasLineOfSight(x, y - 6);
			}
		});
		assertTrue(seen[0]);
		assertFalse(seen[1]);
		assertTrue(seen[2]);
		assertFalse(seen[3]);
		assertTrue(seen[4]);
		assertFalse("a wall hides", seen[5]);
		assertFalse("a tower hides", seen[6]);
		assertFalse("a steep line passes no wall", seen[7]);
	}

	@Test
	public void grenadeLandingShiftStaysOnTheMap() throws Exception {
		final GameController game = Emu.newGame();
		final Unit unit = Emu.squad(0);
		final MovingEntity[] cells = new MovingEntity[2];
		// With rolls 0, 99, 99 at the far corner and roll 0 at the origin, the landing tile stays
		// on the aimed corner, and the two throws leave the unit with no grenades.
		Emu.fixRolls(0, 99, 99);
		Emu.onUi(new Runnable() {
			public void run() {
				cells[0] = unit.grenade.createCell(game.level.width - 1, game.level.height - 1);
			}
		});
		Emu.fixRolls(0);
		Emu.onUi(new Runnable() {
			public void run() {
				cells[1] = unit.grenade.createCell(0, 0);
			}
		});
		assertEquals(game.level.width - 1, cells[0].tileX);
		assertEquals(game.level.height - 1, cells[0].tileY);
		assertEquals(0, cells[1].tileX);
		assertEquals(0, cells[1].tileY);
		assertEquals(0, unit.grenade.getCount());
	}

	@Test
	public void deathsMoveUnitsAwayScoreAndDoTheirTasks() throws Exception {
		final GameController game = Emu.mission(5);
		final Level level = game.level;
		Emu.fixRolls(0);
		final Unit enemy = Emu.enemy(0);
		final Unit squad = Emu.squad(0);
		final Unit target = (Unit) level.fixedPieces.elementAt(0);
		Emu.onUi(new Runnable() {
			public void run() {
				// takeDamage returns true when the 100 damage kills; the dead enemy leaves
				// secondaryPieces for removedPieces, and the dead target leaves fixedPieces and
				// turns its tile to grid value 14.
				assertTrue(enemy.takeDamage((byte) 100, (byte) 0));
				squad.die(true);
				target.die(true);
			}
		});
		assertTrue(level.removedPieces.contains(enemy));
		assertFalse(level.secondaryPieces.contains(enemy));
		assertTrue(level.removedPieces.contains(squad));
		assertFalse(level.fixedPieces.contains(target));
		assertEquals(14, level.grid[target.x][target.y]);
		// +100 for the enemy, -100 for the squad unit.
		assertEquals(0, level.getMissionScore());
		Emu.onUi(new Runnable() {
			public void run() {
				((Unit) level.fixedPieces.elementAt(0)).die(true);
				// Each death takes the enemy out of secondaryPieces, so killing element 0 until
				// the group is empty reaches every enemy.
				while (level.secondaryPieces.size() > 0)
					((Unit) level.secondaryPieces.elementAt(0)).die(true);
			}
		});
		assertTrue(level.isTaskDone((byte) 0));
		assertTrue(level.isTaskDone((byte) 1));
		assertEquals(GameController.STATE_WON, game.state);
	}

	@Test
	public void tasksDoneByReachingRescuingAndEscorting() throws Exception {
		final GameController game = Emu.mission(6);
		final Level level = game.level;
		final Unit prisoner = level.specialPiece;
		final Unit rescuer = Emu.squad(0);
		// Standing next to the prisoner and focusing the rescuer completes task 0 and puts the
		// prisoner first in the squad.
		Emu.place(rescuer, prisoner.x, prisoner.y + 1);
		Emu.onUi(new Runnable() {
			public void run() {
				game.focusUnit(rescuer);
			}
		});
		assertTrue(level.isTaskDone((byte) 0));
		assertSame(prisoner, Emu.squad(0));
		// Focusing the prisoner on tile (2, 1) completes task 1 and wins mission index 6.
		Emu.place(prisoner, 2, 1);
		Emu.onUi(new Runnable() {
			public void run() {
				game.focusUnit(prisoner);
			}
		});
		assertTrue(level.isTaskDone((byte) 1));
		assertEquals(GameController.STATE_WON, game.state);
		// Emu.mission returns the same controller, so game still refers to it; on mission index 1,
		// focusing a unit on tile (6, 0) wins.
		Emu.mission(1);
		final Unit walker = Emu.squad(0);
		Emu.place(walker, 6, 0);
		Emu.onUi(new Runnable() {
			public void run() {
				game.focusUnit(walker);
			}
		});
		assertEquals(GameController.STATE_WON, game.state);
	}
}
