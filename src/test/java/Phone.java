/*
 * Runs the MIDlet headless in MicroEmulator and lets tests act as a user. key calls the canvas's
 * keyPressed on the test thread, while items, selected and choose read the menu on screen. The
 * MIDlet runs on its own threads, so each step that expects a screen polls a Condition through
 * waitFor. It does not assume the last key has already taken effect. Each start replaces the two
 * static fields, which every test of a class then shares.
 */
import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs Discworld in MicroEmulator with no window and drives it as a user does.
 */
public class Phone {

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static MenuMidlet app;

	public static GameCanvas game;

	/**
	 * Starts a fresh emulator and waits for a new Discworld MIDlet.
	 */
	public static void start(final String rms) throws Exception {
		// The MIDlet current before launch is kept, so a restart waits for the new instance and
		// not the old one.
		final Object old = MIDletBridge.getCurrentMIDlet();
		Thread thread = new Thread() {
			public void run() {
				Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "Discworld"});
			}
		};
		// A daemon thread lets the JVM exit while the emulator is still running.
		thread.setDaemon(true);
		thread.start();
		waitFor("the MIDlet", new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() instanceof Discworld && MIDletBridge.getCurrentMIDlet() != old;
			}
		});
		app = (MenuMidlet) MIDletBridge.getCurrentMIDlet();
		game = app.game;
	}

	public static void waitFor(String what, Condition condition) throws Exception {
		// Polls every 50 ms for up to 30 s, then fails with the name of what it was waiting for.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	public static void key(int keyCode) {
		game.keyPressed(keyCode);
	}

	public static int action(int gameAction) {
		return game.getKeyCode(gameAction);
	}

	/**
	 * Items of the menu on screen, once it takes keys; else null.
	 */
	public static String[] items() {
		// State 9 is the menu. While running is false or nextState is nonzero, the menu is treated
		// as not yet taking keys.
		if (game.screenState != 9 || !game.running || app.nextState != 0) {
			return null;
		}
		return (String[]) ((Object[]) game.screenData)[1];
	}

	public static int selected() {
		return ((int[]) ((Object[]) game.screenData)[2])[0];
	}

	public static void waitForMainMenu() throws Exception {
		waitFor("the main menu", new Condition() {
			public boolean holds() {
				return items() != null && items() == app.mainItems;
			}
		});
	}

	/**
	 * Moves the cursor of the menu on screen to the label and selects it.
	 */
	public static void choose(final String label) throws Exception {
		waitFor("a menu with " + label, new Condition() {
			public boolean holds() {
				return items() != null && MenuMidlet.indexOfString(items(), label) != -1;
			}
		});
		int index = MenuMidlet.indexOfString(items(), label);
		// Moves the cursor one step per key until the label is selected, then -6 picks it.
		while (selected() < index) {
			key(action(Canvas.RIGHT));
		}
		while (selected() > index) {
			key(action(Canvas.LEFT));
		}
		key(-6);
	}

	/**
	 * From the first-run language list or the main menu: a new game at the difficulty.
	 */
	public static void newGame(int difficulty) throws Exception {
		toMainMenu();
		choose(app.strings[15]);
		choose(app.levelNames[difficulty]);
		waitForGame();
	}

	public static void toMainMenu() throws Exception {
		waitFor("the main menu", new Condition() {
			public boolean holds() throws Exception {
				// The condition steers toward the main menu while it polls. -6 opens the pause
				// menu from the game, the language list takes its selected entry, and the pause
				// menu takes strings[20].
				if (game.screenState == 2 && app.screenId == 9) {
					key(-6);
				}
				if (items() != null && (items() == app.localeNames || items() == app.pauseItems)) {
					choose(items() == app.localeNames ? items()[selected()] : app.strings[20]);
				}
				return items() != null && items() == app.mainItems;
			}
		});
	}

	public static void waitForGame() throws Exception {
		waitFor("the game screen", new Condition() {
			public boolean holds() {
				return game.screenState == 2 && app.screenId == 9 && app.nextState == 0;
			}
		});
	}

	/** Keys 1-9 whose presses turn the board dark. */
	static int[] solution(boolean[] board) {
		// Tries all 512 subsets of the nine cells in increasing order, switching each chosen cell
		// and its neighbours as press does. The keys come out in cell order as KEY_NUM1 + cell.
		for (int set = 0; set < 512; set++) {
			boolean[] b = board.clone();
			for (int cell = 0; cell < 9; cell++) {
				if ((set >> cell & 1) != 0) {
					b[cell] ^= true;
					if (cell > 2) b[cell - 3] ^= true;
					if (cell < 6) b[cell + 3] ^= true;
					if (cell % 3 > 0) b[cell - 1] ^= true;
					if (cell % 3 < 2) b[cell + 1] ^= true;
				}
			}
			if (!new String(toChars(b)).contains("1")) {
				int[] keys = new int[Integer.bitCount(set)];
				for (int cell = 0, n = 0; cell < 9; cell++) {
					if ((set >> cell & 1) != 0) keys[n++] = Canvas.KEY_NUM1 + cell;
				}
				return keys;
			}
		}
		throw new AssertionError("no solution");
	}

	static char[] toChars(boolean[] b) {
		char[] c = new char[b.length];
		for (int i = 0; i < b.length; i++) c[i] = b[i] ? '1' : '0';
		return c;
	}

	static void waitForLevel(final int level) throws Exception {
		waitFor("level " + level, new Condition() {
			public boolean holds() {
				return ((GameModel) game).level == level && game.screenState == 2 && app.screenId == 9 && app.nextState == 0;
			}
		});
	}
}
