/*
 * Keeps every test step on a settled frame. Each input helper waits until inputLockTime is 0 and
 * skipPaint is false, calls keyPressed and keyReleased on the canvas directly, then waits for the
 * game's frame to consume the key. Fields are read by name through the GameCanvas class from the
 * MIDlet's loader, because a class of the same name from the test classpath would be a different
 * class. waitFor polls every 10 ms for up to 20 seconds.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode (record store in memory, its own MIDlet
 * class loader) and drives the game through the canvas's key handlers, reading and setting the
 * game's fields by reflection. The game's own thread runs the frames.
 */
final class Phone
{
	/**
	 * Characters as the canvas receives them for the digit keys; the soft keys are the negative
	 * codes that mapKey turns into 4096 and 8192.
	 */
	static final int KEY_0 = '0', KEY_1 = '1', KEY_2 = '2', KEY_4 = '4', KEY_5 = '5', KEY_6 = '6', KEY_8 = '8';
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	final MIDlet midlet;
	final Class<?> game;
	final Object canvas;

	private Phone (final MIDlet midlet) throws Exception {
		this.midlet = midlet;
		// Loaded through the MIDlet's class loader so the fields read are those of the running
		// game.
		game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
		final Field made = midlet.getClass().getDeclaredField("canvas");
		made.setAccessible(true);
		// The canvas is built in startApp on the emulator's side, so the field is polled until
		// set.
		waitFor("the canvas", () -> made.get(midlet) != null);
		canvas = made.get(midlet);
	}

	/** A new MIDlet, with fresh game state and an empty record store, on its title screen. */
	static Phone startToTitle () throws Exception {
		final Phone phone = start();
		phone.waitState(2);
		return phone;
	}

	static Phone start () throws Exception {
		// Remembered so the wait can tell the new MIDlet from one left by an earlier test.
		final MIDlet previous = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--appclasspath", "target/classes", "GTSMIDlet" });
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != previous && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GTSMIDlet"));
		return new Phone(MIDletBridge.getCurrentMIDlet());
	}

	/** Ends the game loop, as 退出 does, and waits until the MIDlet is destroyed. */
	void stop () throws Exception {
		set("running", Boolean.FALSE);
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	/** Opens the main menu from the title screen. */
	Phone toMenu () throws Exception {
		waitState(2);
		key(KEY_8);
		waitState(4);
		return this;
	}

	/** From the title, 开始 through the overview and the intro pages into play on level 1. */
	Phone toPlay () throws Exception {
		toMenu();
		key(KEY_5);
		return throughIntro();
	}

	/** Waits for the first-visit intro and turns its pages into play. */
	Phone throughIntro () throws Exception {
		waitState(17);
		while (geti("screenState") == 17) {
			key(KEY_5);
		}
		waitState(16);
		return this;
	}

	/** Walks one row down onto a cell given a portal code, into the level it leads to. */
	void enterPortal (final int code) throws Exception {
		put(geti("playerRow") + 1, geti("playerCol"), code);
		holdUntil(KEY_6, () -> geti("screenState") == 18);
		waitState(16);
	}

	/** The code of a map cell. */
	int at (final int row, final int col) throws Exception {
		// Row-major: on a 7-column map, row 2, column 3 is byte 17.
		return ((byte[])get("mapCells"))[geti("mapCols") * row + col];
	}

	/** The code of the player's cell. */
	int here () throws Exception {
		return at(geti("playerRow"), geti("playerCol"));
	}

	void put (final int row, final int col, final int code) throws Exception {
		((byte[])get("mapCells"))[geti("mapCols") * row + col] = (byte)code;
	}

	/** Puts one enemy (kind 0) or cannon (kind 1) on a cell. */
	void place (final int kind, final int row, final int col) throws Exception {
		// Only slot 0 of each list is written, and the count is set to 1, so any other entity of
		// that kind leaves play.
		final int x = (Integer)call("cellX", row, col);
		final int y = (Integer)call("cellY", row, col);
		if (kind == 0) {
			ints("enemyPos")[0] = x;
			ints("enemyPos")[1] = y;
			ints("enemyHp")[0] = 20;
		}
		else {
			((int[][])get("cannonPos"))[0] = new int[] { x, y };
			ints("cannonHp")[0] = 40;
		}
		ints("entityCounts")[kind] = 1;
	}

	/** The text of the Alert shown over the canvas. */
	String alertText () throws Exception {
		waitFor("an alert", () -> display().getCurrent() instanceof Alert);
		return ((Alert)display().getCurrent()).getString();
	}

	Object get (final String name) throws Exception {
		return field(name).get(canvas);
	}

	int geti (final String name) throws Exception {
		return ((Number)get(name)).intValue();
	}

	int[] ints (final String name) throws Exception {
		return (int[])get(name);
	}

	void set (final String name, final Object value) throws Exception {
		field(name).set(canvas, value);
	}

	Object call (final String name, final Object... args) throws Exception {
		return invoke(canvas, name, args);
	}

	/** Calls a method of the object, or a static one of the class given in its place. */
	static Object invoke (final Object target, final String name, final Object... args) throws Exception {
		// Walks up the superclasses so inherited methods are found, taking the first one with a
		// matching name and argument count.
		for (Class<?> c = target instanceof Class ? (Class<?>)target : target.getClass(); c != null; c = c.getSuperclass()) {
			for (final Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	Class<?> gameClass (final String name) throws Exception {
		return game.getClassLoader().loadClass(name);
	}

	private Field field (final String name) throws Exception {
		// Only fields declared on GameCanvas itself are found, private ones included.
		final Field f = game.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** True between two frames. */
	boolean idle () throws Exception {
		return !(Boolean)get("skipPaint");
	}

	/** The same key tapped a number of times. */
	void keys (final int code, final int times) throws Exception {
		for (int i = 0; i < times; ++i) {
			key(code);
		}
	}

	/** One tap, seen by exactly one frame: pressed between frames once the input lock is over. */
	void key (final int code) throws Exception {
		// Waiting for the lock and for idle keeps the press from being dropped by the lock or
		// split across a frame.
		waitFor("input lock", () -> geti("inputLockTime") == 0 && idle());
		call("keyPressed", code);
		call("keyReleased", code);
		// Both key masks at 0 show the frame has consumed the tap.
		waitFor("the frame that reads the key", () -> geti("releasedKeys") == 0 && geti("heldKeys") == 0 && idle());
	}

	/** Holds a key for about the given number of frames. */
	void hold (final int code, final int frames) throws Exception {
		// 85 ms is the time taken per frame here, so six frames is about half a second.
		final long end = System.currentTimeMillis() + frames * 85L;
		holdUntil(code, () -> System.currentTimeMillis() > end);
	}

	/** Holds a key until the condition holds, then lets it go after that frame. */
	void holdUntil (final int code, final Condition condition) throws Exception {
		waitFor("input lock", () -> geti("inputLockTime") == 0 && idle());
		call("keyPressed", code);
		waitFor("the key's effect", condition);
		// Released only after the condition, so the key stays held through every frame until then.
		call("keyReleased", code);
		waitFor("the end of the frame", () -> idle());
	}

	/** Waits for the state and for the end of the frame that entered it. */
	void waitState (final int state) throws Exception {
		waitFor("screenState " + state, () -> geti("screenState") == state && idle());
	}

	interface Condition { boolean holds () throws Exception; }

	static void waitFor (final String what, final Condition condition) throws Exception {
		for (final long end = System.currentTimeMillis() + 20000; !condition.holds(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) {
				// The description names what never happened, for example "screenState 16".
				throw new AssertionError("timed out waiting for " + what);
			}
		}
	}

	DisplayAccess display () {
		return access().getDisplayAccess();
	}

	MIDletAccess access () {
		return MIDletBridge.getMIDletAccess(midlet);
	}

	/** Closes the screen shown over the canvas with its first command, as the player would. */
	void closeDialog () throws Exception {
		final Displayable shown = display().getCurrent();
		// getCommands is not public, so it is read by reflection. Element 0 is then passed to the
		// display's commandAction as if the player had picked it.
		final Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		display().commandAction((Command)((Vector<?>)commands.invoke(shown)).elementAt(0), shown);
		// Waiting for the canvas keeps the next key from reaching the closed screen.
		waitFor("the canvas", () -> display().getCurrent() == canvas);
	}
}
