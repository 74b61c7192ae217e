/*
 * Runs the game as a MIDlet, and the first startApp builds the menu, display, splash, canvas and
 * GameController. Painting, keys, commands and canvas show/hide events go straight to the
 * GameController. showMenu and resumeGame switch the display between menu and canvas and toggle
 * the controller's playing flag. The constructor publishes the static instance used elsewhere, and
 * destroyApp stores a continue save when a level is under way. The class also sorts records by a
 * leading int, largest first.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;

public class WarSquad extends MIDlet implements RecordComparator {
	public void startApp() {
		// The platform calls startApp again when it resumes the MIDlet; the running game stays.
		if (game == null)
			startGame();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		if (game.started && (game.level != null)) {
			// The side to move is saved as 0 for the player's turn and 1 otherwise.
			SaveManager.saveContinue(game.level, game.isPlayerTurn() ? (byte) 0 : (byte) 1, game.getTurnCount());
		}
	}

	public static void exitGame() {
		// The save happens before notifyDestroyed, and instance is cleared last, so later reads of
		// WarSquad.instance get null.
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void showMenu() {
		if (game != null) {
			game.playing = false;
		}
		display.setCurrent(menuScreen);
	}

	public void resumeGame() {
		if (game != null) {
			game.playing = true;
		}

		if (game.view != null) {
			game.view.setAnimating(true);
		}
		display.setCurrent(canvas);
	}

	public void buildMenu(MenuList menu, boolean withSave) {
		// The menu is registered below as its own listener, so a menu that is not a
		// CommandListener is left untouched.
		if (!(menu instanceof CommandListener)) {
			return;
		}
		menu.setCommandListener(menu);
		menu.clearAll();
		while (menu.size() > 0){
			menu.delete(0);
		}

		// The first entry appears only when there is a saved game or a running one, and Save game
		// only with withSave, so the positions of later entries shift.
		if (SaveManager.hasContinueSave() || (game != null && game.started)) {
			menu.append(StringTable.getInstance().getString(15), null);
		}
		menu.append(StringTable.getInstance().getString(3), null);
		menu.append(StringTable.getInstance().getString(11), null);
		if (withSave) {
			menu.append(StringTable.getInstance().getString(10), null);
		}
		menu.append(StringTable.getInstance().getString(25), null);
		menu.append(StringTable.getInstance().getString(1), null);
		menu.append(StringTable.getInstance().getString(40), null);
		menu.append(StringTable.getInstance().getString(4), null);

		menu.addCommand(new Command(StringTable.getInstance().getString(4), Command.EXIT, 1));
		menu.addCommand(new Command(StringTable.getInstance().getString(6), Command.OK, 1));
	}

	void paintGame(Canvas canvas, Graphics g) {
		game.render(canvas, g);
	}

	public void handleCommand(Command cmd, Displayable screen) {
		game.commandAction(cmd, screen);
	}

	private Canvas createCanvas() {
		WarSquadCanvas keyScreen = new WarSquadCanvas();
		keyScreen.setGame(this);
		return keyScreen;
	}

	void handleInput(int keyPressed, int keyCode) {
		game.handleKey(keyPressed, keyCode);
	}

	public WarSquad() {
		// instance is set before anything loads, so resource lookups through WarSquad.instance, as
		// in SpriteLoader, work from construction on.
		instance = this;
		StringTable.getInstance().loadResource(TEXTS_FILE);
	}

	public MenuList getMenu() {
		return menuScreen;
	}

	public void canvasShown(Canvas newCanvas) {
		game.repaintGame(newCanvas);
	}

	public void canvasHidden(Canvas newCanvas) {
		game.handleHide(newCanvas);
	}

	public void closeSplash() {
		splash.finishLoading();
		// A second call without a new splash dereferences null.
		splash = null;
	}

	private MenuList menuScreen;
	private Canvas canvas;
	private GameController game;
	private Display display;
	private SplashCanvas splash;

	private void startGame() {
		menuScreen = new MenuList(this);
		// The display and splash are set up only the first time, while the menu is rebuilt on every
		// call.
		if (display == null) {
			display = Display.getDisplay(this);
			splash = new SplashCanvas(display, menuScreen);
		}
		// Any exception here is dropped and game stays null, so the next startApp calls startGame
		// again.
		try {
			buildMenu(menuScreen, false);
			canvas = createCanvas();
			game = new GameController(this, canvas);
		} catch (Exception e) {
		}
	}

	public Display getDisplay() {
		return display;
	}

	public static WarSquad instance;

	public static final int MAX_SCORES = 8;


	public static final String TEXTS_FILE = "texts.res";


	public int compare(byte[] rec1, byte[] rec2) {
		int first = 0;
		int second = 0;

		try {
			DataInputStream is = new DataInputStream(new ByteArrayInputStream(rec1));
			// If a read fails, that value and any not yet read stay 0.
			first = is.readInt();
			is = new DataInputStream(new ByteArrayInputStream(rec2));
			second = is.readInt();
		} catch (IOException e) {
		}
		// Larger values come first, so 500 against 300 returns -1 and rec1 precedes rec2.
		if (first > second) {
			return -1;
		} else if (first < second) {
			return +1;
		} else {
			return 0;
		}
	}

}
