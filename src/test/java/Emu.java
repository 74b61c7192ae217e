import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Runs the MIDlet once per test JVM in MicroEmulator's headless host and drives it as a player
 * does: menu entries through the menu's own command, keys through the canvas, each on the
 * emulator's event thread, then waits for the queued work to settle.
 */
class Emu {
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;
	static boolean sawSplash;
	static boolean sawMenu;

	static synchronized WarSquad midlet() throws Exception {
		if (WarSquad.instance == null) {
			System.setProperty("java.awt.headless", "true");
			Thread host = new Thread(new Runnable() {
				public void run() {
					org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader",
							"system", "WarSquad" });
				}
			});
			host.setDaemon(true);
			host.start();
			for (int i = 0; i < 1000 && !(current() instanceof MenuList); i++) {
				sawSplash |= current() instanceof SplashCanvas;
				Thread.sleep(10);
			}
			sawMenu = current() instanceof MenuList;
		}
		return WarSquad.instance;
	}

	static GameController game() throws Exception {
		Field field = WarSquad.class.getDeclaredField("game");
		field.setAccessible(true);
		return (GameController) field.get(midlet());
	}

	static Displayable current() {
		return WarSquad.instance == null || WarSquad.instance.getDisplay() == null ? null
				: WarSquad.instance.getDisplay().getCurrent();
	}

	/** Runs the action on the event thread and waits for it and the work it queues. */
	static void onUi(final Runnable action) throws Exception {
		final Throwable[] error = new Throwable[1];
		final boolean[] done = new boolean[1];
		Display.getDisplay(midlet()).callSerially(new Runnable() {
			public void run() {
				try {
					action.run();
				} catch (Throwable t) {
					error[0] = t;
				}
				synchronized (done) {
					done[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			while (!done[0])
				done.wait(10000);
		}
		if (error[0] != null)
			throw new AssertionError(error[0]);
		settle();
	}

	/** Waits until the queue is drained, no animation runs and the computer's turn is over. */
	static void settle() throws Exception {
		GameController game = game();
		int quiet = 0;
		for (int i = 0; i < 2000 && quiet < 5; i++) {
			final boolean[] ran = new boolean[1];
			Display.getDisplay(midlet()).callSerially(new Runnable() {
				public void run() {
					ran[0] = true;
				}
			});
			Thread.sleep(20);
			boolean busy = !ran[0] || game.isBusy() || game.state == GameController.STATE_SHOT
					|| game.state == GameController.STATE_LOADING
					|| (game.view != null && game.view.animState != 0);
			quiet = busy ? 0 : quiet + 1;
		}
	}

	/** Picks a main-menu entry by its label, as the menu's select command does. */
	static void menu(final String label) throws Exception {
		final MenuList menu = midlet().getMenu();
		onUi(new Runnable() {
			public void run() {
				for (int i = 0; i < menu.size(); i++) {
					if (menu.getString(i).equals(label)) {
						menu.setSelectedIndex(i, true);
						menu.commandAction(List.SELECT_COMMAND, menu);
						return;
					}
				}
				throw new AssertionError("no menu entry " + label);
			}
		});
	}

	static boolean menuHas(String label) throws Exception {
		MenuList menu = midlet().getMenu();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getString(i).equals(label))
				return true;
		return false;
	}

	/** Presses a key on the game canvas; gameAction 0 sends the key code as it is. */
	static void key(final int keyCodeOrAction) throws Exception {
		final WarSquadCanvas canvas = (WarSquadCanvas) game().canvas;
		onUi(new Runnable() {
			public void run() {
				canvas.keyPressed(keyCodeOrAction < 0 ? keyCodeOrAction
						: canvas.getKeyCode(keyCodeOrAction));
			}
		});
	}

	static void keys(int action, int times) throws Exception {
		for (int i = 0; i < times; i++)
			key(action);
	}

	static String text(int index) {
		return StringTable.getInstance().getString(index);
	}

	/** Starts mission 1 from the menu and waits for its turn panel. */
	static GameController newGame() throws Exception {
		if (!(current() instanceof MenuList))
			onUi(new Runnable() {
				public void run() {
					WarSquad.instance.showMenu();
				}
			});
		menu(text(3));
		return game();
	}

	/** The game's rolls (randomInt(100)) come from this list, round and round. */
	static void fixRolls(final int... rolls) throws Exception {
		Field field = GameController.class.getDeclaredField("random");
		field.setAccessible(true);
		field.set(game(), new Random() {
			int next = 0;

			public int nextInt() {
				return rolls[next++ % rolls.length] * (Integer.MAX_VALUE / 100);
			}
		});
	}

	/** From the turn panel or the free cursor, selects the unit as a player does. */
	static void select(Unit unit) throws Exception {
		GameController game = game();
		if (game.state == GameController.STATE_CURSOR && game.view.getMode() == 2)
			key(FIRE);
		if (game.state == GameController.STATE_UNIT_BAR)
			key(SOFT_RIGHT);
		while (game.level.cursor.getCursorX() < unit.x)
			key(RIGHT);
		while (game.level.cursor.getCursorX() > unit.x)
			key(LEFT);
		while (game.level.cursor.getCursorY() < unit.y)
			key(DOWN);
		while (game.level.cursor.getCursorY() > unit.y)
			key(UP);
		key(FIRE);
	}

	/** Uses icon i of the unit bar. */
	static void icon(int i) throws Exception {
		while (game().view.menuIndex != i)
			key(RIGHT);
		key(FIRE);
	}

	static Unit squad(int i) throws Exception {
		return (Unit) game().level.movablePieces.elementAt(i);
	}

	static Unit enemy(int i) throws Exception {
		return (Unit) game().level.secondaryPieces.elementAt(i);
	}

	static void place(final Unit unit, final int x, final int y) throws Exception {
		onUi(new Runnable() {
			public void run() {
				unit.setPosition((byte) x, (byte) y);
			}
		});
	}

	/** Loads mission n (0 to 9) the way the game goes on to the next one. */
	static GameController mission(final int n) throws Exception {
		final GameController game = newGame();
		onUi(new Runnable() {
			public void run() {
				game.launchCode = n;
				game.startGame(game.canvas);
			}
		});
		return game;
	}

	static final int UP = Canvas.UP;
	static final int DOWN = Canvas.DOWN;
	static final int LEFT = Canvas.LEFT;
	static final int RIGHT = Canvas.RIGHT;
	static final int FIRE = Canvas.FIRE;
}
