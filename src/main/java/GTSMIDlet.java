/*
 * The first startApp builds the canvas and a later one only calls repaintIfNeeded. pauseApp makes
 * two static GameCanvas calls, releasing the display before marking it lost.
 */
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it makes the GameCanvas, which makes itself current and runs
 * its own thread, and passes the phone's pause and resume on to it.
 */
public final class GTSMIDlet extends MIDlet
{
	public static GTSMIDlet app;
	private GameCanvas canvas;

	public GTSMIDlet () {
		app = this;
	}

	protected void startApp () {
		if (canvas == null) {
			canvas = new GameCanvas();
		}
		else {
			canvas.repaintIfNeeded();
		}
	}

	protected void pauseApp () {
		GameCanvas.releaseDisplay();
		GameCanvas.markDisplayLost();
	}

	public void destroyApp (final boolean unconditional) {
		notifyDestroyed();
	}
}
