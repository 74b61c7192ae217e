/*
 * One TimerTask type serves four jobs, chosen by the constructor used. The tick form toggles the
 * controller light. The splash form dismisses the splash screen. The board form refocuses on the
 * current unit and repaints. The plain controller form clears the view message and repaints.
 */
import java.util.TimerTask;

public class TimerCallback extends TimerTask {
	private SplashCanvas screen = null;
	private MapPainter board = null;
	private GameController controller = null;
	private boolean isTick = false;

	public TimerCallback(SplashCanvas scr) {
		screen = scr;
	}

	public TimerCallback(GameController game) {
		controller = game;
	}

	public TimerCallback(GameController game, int tick) {
		controller = game;
		isTick = true;
	}

	public TimerCallback(MapPainter v) {
		board = v;
	}

	public void run() {
		synchronized (this) {
			if (isTick) {
				controller.toggleLight();
				return;
			}
			if (screen != null) {
				try {
					screen.dismiss();
					if (screen.isUserDismissed()) {
						screen.showNextScreen();
						// Clearing screen makes a later run of this same task skip the splash
						// branch.
						screen = null;
					}
				} catch (NullPointerException e) {
				}
			} else if (board != null) {
				board.focusOn(board.game.currentUnit);
				board.repaintNow();
			} else if (controller != null) {
				controller.view.message = "";
				controller.view.repaintNow();
			}
		}
	}
}
