/*
 * Plays each job of the game through the MIDlet that Emu runs once per JVM, so every test shares
 * one controller, one in-memory record store and whatever earlier tests left there; most tests
 * therefore start with Emu.newGame or the menu instead of relying on earlier state. Keys and menu
 * picks go through Emu's helpers, which run on the event thread and then wait for the queue,
 * animations and the computer's turn to settle, so each assertion sees the finished result. Where
 * a result depends on chance, Emu.fixRolls replaces the controller's random source with a fixed
 * cycle of rolls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** One test for each job of the game, played through the running MIDlet. */
public class JobsTest {

	@Test
	public void startShowsSplashThenMenu() throws Exception {
		// Only the first call to Emu.midlet starts the host and records whether the splash and
		// then the menu appeared, so these flags hold for whichever test ran first.
		Emu.midlet();
		assertTrue(Emu.sawSplash);
		assertTrue(Emu.sawMenu);
		MenuList menu = Emu.midlet().getMenu();
		assertEquals(Emu.text(8), menu.getTitle());
		for (int entry : new int[] { 3, 11, 25, 1, 40, 4 })
			assertTrue(Emu.text(entry), Emu.menuHas(Emu.text(entry)));
	}

	@Test
	public void newGameOpensMissionOneWithItsTurnPanel() throws Exception {
		GameController game = Emu.newGame();
		assertSame(game.canvas, Emu.current());
		assertEquals(1, game.level.state);
		assertEquals("First Contact", game.level.label);
		assertEquals(1, game.getTurnCount());
		assertEquals(2, game.view.getMode());
		// The turn panel flips lightOn on its own; this waits up to 80 times 50 ms, four seconds,
		// for one flip.
		boolean light = game.lightOn;
		for (int i = 0; i < 80 && game.lightOn == light; i++)
			Thread.sleep(50);
		assertNotEquals("the panel switches", light, game.lightOn);
		Emu.key(Emu.UP);
		assertEquals(GameController.STATE_UNIT_BAR, game.state);
		assertEquals(0, game.view.getMode());
		assertSame(Emu.squad(0), game.currentUnit);
	}

	@Test
	public void cursorSelectsAUnit() throws Exception {
		GameController game = Emu.newGame();
		// FIRE leaves the turn panel for the unit bar, and SOFT_RIGHT from there opens the free
		// cursor, the same route Emu.select takes.
		Emu.key(Emu.FIRE);
		Emu.key(Emu.SOFT_RIGHT);
		assertEquals(GameController.STATE_CURSOR, game.state);
		Cursor cursor = game.level.cursor;
		int x = cursor.getCursorX();
		int y = cursor.getCursorY();
		Emu.key(Emu.UP);
		assertEquals(y - 1, cursor.getCursorY());
		Emu.key(Emu.LEFT);
		assertEquals(x - 1, cursor.getCursorX());
		Emu.key(Emu.DOWN);
		Emu.key(Emu.RIGHT);
		assertEquals(x, cursor.getCursorX());
		assertEquals(y, cursor.getCursorY());
		Emu.select(Emu.squad(2));
		assertSame(Emu.squad(2), game.currentUnit);
		assertEquals(GameController.STATE_UNIT_BAR, game.state);
		Emu.key(Emu.SOFT_RIGHT);
		Emu.key(Emu.SOFT_RIGHT);
		assertSame(Emu.squad(0), game.currentUnit);
	}

	@Test
	public void turnAndWalkSpendMoves() throws Exception {
		GameController game = Emu.newGame();
		Unit unit = Emu.squad(0);
		Emu.key(Emu.FIRE);
		Emu.icon(0);
		assertEquals(GameController.STATE_WALK, game.state);
		// Starting from 90 moves: DOWN turns to facing 1 for 1 (89); UP turning back plus the LEFT
		// step take 11 together (78); the RIGHT step back takes 10 (68).
		Emu.key(Emu.DOWN);
		assertEquals(1, unit.facing);
		assertEquals(89, unit.movesLeft);
		Emu.key(Emu.UP);
		assertEquals(0, unit.facing);
		int y = unit.y;
		Emu.key(Emu.LEFT);
		assertEquals(y - 1, unit.y);
		assertEquals(78, unit.movesLeft);
		Emu.key(Emu.RIGHT);
		assertEquals(y, unit.y);
		assertEquals(68, unit.movesLeft);
		// A step costs 10, so with 5 left it is refused, the unit stays put and the view shows the
		// same message as a shot refused for lack of moves.
		unit.movesLeft = 5;
		Emu.key(Emu.LEFT);
		assertEquals(y, unit.y);
		assertEquals(Emu.text(7), game.view.message);
	}

	@Test
	public void gunHitsAndKillsAnEnemy() throws Exception {
		GameController game = Emu.newGame();
		// Every roll is fixed at 50; with it, the first shot leaves the enemy at 25 hp and the
		// second kills it.
		Emu.fixRolls(50);
		Unit shooter = Emu.squad(0);
		Unit enemy = Emu.enemy(0);
		// The enemy stands three tiles up the y axis from the shooter, so three UP presses in aim
		// mode put the aim on it.
		Emu.place(enemy, shooter.x, shooter.y - 3);
		Emu.key(Emu.FIRE);
		Emu.icon(1);
		Emu.key(Emu.FIRE);
		assertEquals(GameController.STATE_AIM, game.state);
		Emu.keys(Emu.UP, 3);
		Emu.key(Emu.FIRE);
		assertEquals(25, enemy.hp);
		// A shot costs 15 moves: 90 - 15 = 75.
		assertEquals(75, shooter.movesLeft);
		Emu.key(Emu.FIRE);
		assertFalse(enemy.isAlive());
		assertTrue(game.level.removedPieces.contains(enemy));
		assertEquals(1, game.level.secondaryPieces.size());
		assertEquals(100, game.level.getMissionScore());
	}

	@Test
	public void fireRefusalsSayWhy() throws Exception {
		GameController game = Emu.newGame();
		Emu.key(Emu.FIRE);
		Emu.icon(1);
		Emu.key(Emu.FIRE);
		// Eleven tiles out, the shot is refused with message 9 and no moves are spent.
		Emu.keys(Emu.UP, 11);
		Emu.key(Emu.FIRE);
		assertEquals(Emu.text(9), game.view.message);
		assertEquals(90, Emu.squad(0).movesLeft);
		// Three tiles away again but with 14 moves, one short of the 15 a shot costs, the refusal
		// gives message 7 instead.
		Emu.keys(Emu.DOWN, 8);
		Emu.squad(0).movesLeft = 14;
		Emu.key(Emu.FIRE);
		assertEquals(Emu.text(7), game.view.message);
		assertEquals(14, Emu.squad(0).movesLeft);
	}

	@Test
	public void grenadeBlastsTheTileAround() throws Exception {
		GameController game = Emu.newGame();
		// No shift of the landing tile; the landing tile is hit for 80, its neighbour for 25.
		Emu.fixRolls(50, 0, 50, 0, 0);
		Unit thrower = Emu.squad(0);
		Unit enemy = Emu.enemy(0);
		Unit neighbour = Emu.enemy(1);
		Emu.place(enemy, thrower.x, thrower.y - 3);
		Emu.place(neighbour, thrower.x + 1, thrower.y - 3);
		Emu.key(Emu.FIRE);
		Emu.icon(1);
		Emu.key(Emu.RIGHT);
		assertEquals(1, game.view.option);
		Emu.key(Emu.FIRE);
		Emu.keys(Emu.UP, 3);
		Emu.key(Emu.FIRE);
		// One throw uses one grenade; the enemy on the landing tile dies, the neighbour drops to
		// 25 hp and the landing tile's grid value becomes 6.
		assertEquals(1, thrower.grenade.getCount());
		assertFalse(enemy.isAlive());
		assertEquals(25, neighbour.hp);
		assertEquals(6, game.level.grid[enemy.x][enemy.y]);
		// With no grenades left the same throw is refused with message 23.
		thrower.grenade.setCount((byte) 0);
		Emu.key(Emu.FIRE);
		Emu.key(Emu.RIGHT);
		Emu.key(Emu.FIRE);
		Emu.keys(Emu.UP, 3);
		Emu.key(Emu.FIRE);
		assertEquals(Emu.text(23), game.view.message);
	}

	@Test
	public void nextUnitIcon() throws Exception {
		GameController game = Emu.newGame();
		Emu.key(Emu.FIRE);
		Emu.icon(2);
		assertSame(Emu.squad(1), game.currentUnit);
		assertEquals(Emu.squad(1).x, game.level.cursor.getCursorX());
		// A lone unit with no moves hides icons 1 and 2: LEFT from 3 steps over both.
		game.level.movablePieces.removeAllElements();
		game.level.movablePieces.addElement(game.currentUnit);
		game.currentUnit.movesLeft = 0;
		game.view.menuIndex = 3;
		Emu.key(Emu.LEFT);
		assertEquals(0, game.view.menuIndex);
	}

	@Test
	public void endTurnLetsTheEnemyMoveThenRestoresMoves() throws Exception {
		GameController game = Emu.newGame();
		// Shots miss and the enemy only turns.
		Emu.fixRolls(70);
		game.level.missionScore = 50;
		game.level.totalScore = 50;
		Emu.squad(0).movesLeft = 40;
		Unit enemy = Emu.enemy(0);
		// Packs position and facing into one number so a single comparison shows whether the enemy
		// moved or turned during its turn.
		int before = enemy.x * 1000 + enemy.y * 10 + enemy.facing;
		Emu.key(Emu.FIRE);
		// Icon 3 ends the turn; once the computer's turn has settled, turn 2 opens on the panel in
		// the cursor state, moves are back at 90 and the mission score is 5 lower (50 to 45).
		Emu.icon(3);
		assertEquals(GameController.STATE_CURSOR, game.state);
		assertEquals(2, game.view.getMode());
		assertEquals(2, game.getTurnCount());
		assertEquals(90, Emu.squad(0).movesLeft);
		assertEquals(45, game.level.getMissionScore());
		assertNotEquals(before, enemy.x * 1000 + enemy.y * 10 + enemy.facing);
	}

	@Test
	public void wonMissionsLeadToTheNextUpToTheLast() throws Exception {
		final GameController game = Emu.newGame();
		// Missions 1 to 10 in turn: completing every task on the event thread wins, and FIRE on
		// the win screen loads the next; after the tenth, FIRE leads to STATE_ALL_DONE.
		for (int n = 1; n <= 10; n++) {
			assertEquals(n, game.level.state);
			assertTrue(game.level.taskCount() > 0);
			Emu.onUi(new Runnable() {
				public void run() {
					for (byte k = 0; k < game.level.taskCount(); k++)
						game.level.completeTask(game.level.getTaskType(k));
				}
			});
			assertEquals(GameController.STATE_WON, game.state);
			assertTrue(game.level.won);
			Emu.key(Emu.FIRE);
		}
		assertEquals(GameController.STATE_ALL_DONE, game.state);
	}

	@Test
	public void lostMissionOffersRetry() throws Exception {
		final GameController game = Emu.mission(2);
		killSquad(game);
		assertEquals(GameController.STATE_LOST, game.state);
		assertFalse(game.level.won);
		Emu.key(Emu.FIRE);
		assertEquals(GameController.STATE_RETRY, game.state);
		Emu.key(Emu.SOFT_LEFT);
		assertEquals(3, game.level.state);
		assertEquals(3, game.level.movablePieces.size());
		assertEquals(GameController.STATE_CURSOR, game.state);
	}

	/**
	 * Kills every squad unit inside one event-thread action and waits for the game to settle, so
	 * the caller next sees the lost state.
	 */
	static void killSquad(final GameController game) throws Exception {
		Emu.onUi(new Runnable() {
			public void run() {
				// The selected unit, the first, dies last.
				for (int i = game.level.movablePieces.size() - 1; i >= 0; i--)
					((Unit) game.level.movablePieces.elementAt(i)).die(true);
			}
		});
	}

	@Test
	public void quitAsksForNameAndListsTheScore() throws Exception {
		final GameController game = Emu.newGame();
		// A total far above anything played puts this entry first in the sorted score list,
		// whatever earlier tests stored.
		game.level.totalScore = 2000000000;
		killSquad(game);
		Emu.key(Emu.FIRE);
		// FIRE on the loss screen opens the retry choice and SOFT_RIGHT quits, which removes the
		// continue record and opens the name entry.
		Emu.key(Emu.SOFT_RIGHT);
		assertFalse(SaveManager.hasContinueSave());
		final OptionsForm entry = (OptionsForm) Emu.current();
		assertEquals(Emu.text(29), ((StringItem) entry.get(0)).getLabel());
		final TextField name = (TextField) entry.get(1);
		assertEquals(SaveManager.loadLastName(), name.getString());
		Emu.onUi(new Runnable() {
			public void run() {
				name.setString("Ada");
				// OK stores the name, read back by loadLastName, and shows the score list titled
				// with entry 25, best entry first.
				entry.commandAction(new Command(Emu.text(5), Command.OK, 1), entry);
			}
		});
		assertEquals("Ada", SaveManager.loadLastName());
		final Form list = (Form) Emu.current();
		assertEquals(Emu.text(25), list.getTitle());
		assertTrue(((StringItem) list.get(0)).getText().startsWith("1. Ada 2000000000"));
		Emu.onUi(new Runnable() {
			public void run() {
				((OptionsForm) list).commandAction(new Command(Emu.text(5), Command.OK, 1), list);
			}
		});
		Emu.menu(Emu.text(25));
		assertTrue(((StringItem) ((Form) Emu.current()).get(0)).getText().contains("Ada"));
	}

	@Test
	public void saveIntoASlotAndLoadItBack() throws Exception {
		final GameController game = Emu.newGame();
		Emu.key(Emu.FIRE);
		Emu.key(Emu.SOFT_LEFT);
		assertTrue(Emu.menuHas(Emu.text(10)));
		// Empties the slot store directly, under the same store name SaveManager uses, so the load
		// list below starts empty.
		RecordEnumeration stored = SaveManager.getSlotRecords();
		while (stored.hasNextElement())
			RecordStore.openRecordStore("slots", false).deleteRecord(stored.nextRecordId());
		Emu.menu(Emu.text(11));
		final SaveSlotList none = (SaveSlotList) Emu.current();
		assertEquals(0, none.size());
		Emu.onUi(new Runnable() {
			public void run() {
				none.commandAction(List.SELECT_COMMAND, none);
			}
		});
		assertSame(none, Emu.current());
		Emu.menu(Emu.text(10));
		final SaveSlotList slots = (SaveSlotList) Emu.current();
		final int last = slots.size() - 1;
		// The save list's last entry ends with string 13; picking it stores the game into a slot
		// and returns to the canvas.
		assertTrue(slots.getString(last).endsWith(Emu.text(13)));
		pick(slots, last);
		assertSame(game.canvas, Emu.current());
		final Unit enemy = Emu.enemy(0);
		Emu.onUi(new Runnable() {
			public void run() {
				enemy.die(true);
			}
		});
		Emu.key(Emu.SOFT_LEFT);
		Emu.menu(Emu.text(11));
		SaveSlotList load = (SaveSlotList) Emu.current();
		// Slot entries read string 12, the slot number, string 26 and the mission number, which
		// SaveManager.loadMissionId takes from a record's first byte.
		assertEquals(Emu.text(12) + (last + 1) + " " + Emu.text(26) + "1", load.getString(last));
		pick(load, last);
		// The restored game has both enemies back, the score from before the kill and turn 1,
		// since loadSlot adds no turn offset.
		assertEquals(2, game.level.secondaryPieces.size());
		assertEquals(0, game.level.getMissionScore());
		assertEquals(1, game.getTurnCount());
		assertEquals("First Contact", game.level.label);
	}

	static void pick(final List list, final int index) throws Exception {
		Emu.onUi(new Runnable() {
			public void run() {
				list.setSelectedIndex(index, true);
				((SaveSlotList) list).commandAction(List.SELECT_COMMAND, list);
			}
		});
	}

	@Test
	public void continueRestoresTheGameStoredAtTurnStart() throws Exception {
		GameController game = Emu.newGame();
		Unit unit = Emu.squad(0);
		int x = unit.x;
		int y = unit.y;
		Emu.key(Emu.FIRE);
		Emu.icon(0);
		Emu.key(Emu.LEFT);
		assertNotEquals(y, unit.y);
		Emu.key(Emu.SOFT_LEFT);
		// As after a restart: a controller that has not started a game yet.
		game.started = false;
		assertTrue(Emu.menuHas(Emu.text(15)));
		Emu.menu(Emu.text(15));
		// loadContinue sets the stored turn less 1 and starting the turn adds 1 back, so turn 1
		// returns with the unit where it stood before the step.
		assertEquals(1, game.getTurnCount());
		assertEquals(x, Emu.squad(0).x);
		assertEquals(y, Emu.squad(0).y);
	}

	@Test
	public void inGameMenuContinuesWhereItWas() throws Exception {
		GameController game = Emu.newGame();
		Emu.key(Emu.FIRE);
		Emu.key(Emu.SOFT_RIGHT);
		// Moving the cursor up one before leaving lets the checks below tell the live game from a
		// reloaded one.
		Emu.key(Emu.UP);
		Emu.key(Emu.SOFT_LEFT);
		assertTrue(Emu.current() instanceof MenuList);
		// The platform pauses and resumes the MIDlet: the running game stays.
		Emu.onUi(new Runnable() {
			public void run() {
				WarSquad.instance.pauseApp();
				WarSquad.instance.startApp();
			}
		});
		Emu.menu(Emu.text(15));
		assertSame(game.canvas, Emu.current());
		assertEquals(GameController.STATE_CURSOR, game.state);
		assertEquals(Emu.squad(0).y - 1, game.level.cursor.getCursorY());
	}

	@Test
	public void helpAndAboutReturnToTheMenu() throws Exception {
		Emu.midlet();
		Emu.onUi(new Runnable() {
			public void run() {
				WarSquad.instance.showMenu();
			}
		});
		Emu.menu(Emu.text(1));
		final InfoForm help = (InfoForm) Emu.current();
		assertEquals(Emu.text(2), ((StringItem) help.get(0)).getText());
		Emu.onUi(new Runnable() {
			public void run() {
				help.commandAction(new Command(Emu.text(5), Command.OK, 1), help);
			}
		});
		assertTrue(Emu.current() instanceof MenuList);
		Emu.menu(Emu.text(40));
		final OptionsForm about = (OptionsForm) Emu.current();
		assertEquals(Emu.text(41) + "\n" + Emu.text(42), ((StringItem) about.get(0)).getText());
		Emu.onUi(new Runnable() {
			public void run() {
				about.commandAction(new Command(Emu.text(0), Command.BACK, 1), about);
			}
		});
		assertTrue(Emu.current() instanceof MenuList);
	}

	@Test
	public void exitStoresTheRunningGame() throws Exception {
		Emu.newGame();
		// The continue record is removed first, so the one found afterwards can only come from
		// destroyApp.
		SaveManager.deleteContinue();
		assertFalse(SaveManager.hasContinueSave());
		Emu.midlet().destroyApp(true);
		assertTrue(SaveManager.hasContinueSave());
	}
}
