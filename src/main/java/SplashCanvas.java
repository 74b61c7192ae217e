import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The next screen appears only after both dismiss (from the timer or a key) and finishLoading have
 * run, whichever comes last.
 */
public class SplashCanvas extends FullCanvas implements CommandListener {
	public static final int SPLASH_DELAY_MS = 3000;
	private Display display; // Diese Klasse hat keine Referenz zu GameController !
	private Displayable nextScreen;
	private Timer timer = new Timer();
	private boolean closing = false;
	private boolean userDismissed = false;
	private Image splashImage;
	private TimerCallback pendingTask;

	public SplashCanvas(Display nokia3510aDisplay, Displayable nextScreen) {
		this.display = nokia3510aDisplay;
		this.nextScreen = nextScreen;

		try {
			// If the image cannot load, splashImage stays null and paint draws nothing.
			this.splashImage = Image.createImage("/splash.png");
		} catch (IOException e) {

		}
		// Becoming current triggers showNotify, which starts the delay timer.
		nokia3510aDisplay.setCurrent(this);
	}

	/**
	 * Show the next screen replacing the splash image and stop the timer since
	 * we're no longer showing.
	 */
	void showNextScreen() {
		this.timer.cancel();
		this.splashImage = null;

		this.display.setCurrent(this.nextScreen);
	}

	/**
	 * When the canvas is made visible, schedule the next screen to be shown
	 * after a predetermined period.
	 */
	protected void showNotify() {
		// After a key or the delay has dismissed the splash, the timer is not needed again.
		if (!this.closing)
			this.timer.schedule(new TimerCallback(this), SplashCanvas.SPLASH_DELAY_MS);
	}

	/**
	 * Signals that we're ready to switch screens.
	 */
	public synchronized void finishLoading() {
		this.userDismissed = true;
		if (this.closing)
			this.showNextScreen();
	}

	public void commandAction(Command c, Displayable s) {

	}

	/**
	 * Queue the next screen and close the splash screen when the timer
	 * callback is triggered.
	 */
	synchronized void dismiss() {
		this.closing = true;
		this.pendingTask = null;
		if (this.userDismissed)
			this.showNextScreen();
	}

	/**
	 * Easy way to query whether or not the canvas has been dismissed.
	 */
	public boolean isUserDismissed() {
		return this.userDismissed;
	}

	/**
	 * Allow the user to instantly dismiss the splash screen by pressing a
	 * key.
	 */
	protected synchronized void keyPressed(int keyCode) {
		// A key ends the wait early, but the switch still waits for finishLoading.
		this.timer.cancel();
		this.dismiss();
	}

	protected void paint(Graphics g) {
		if (this.splashImage != null) {
			g.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		}

	}
}
