/*
 * Ends a game with a score of 10, then drives the name entry that follows and checks the name it
 * builds and where the table stores it. The helpers read the screen data by position. Element 2 is
 * the name so far, and element 3 holds label pairs, of which leftLabel takes the first.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A game over with a score opens the name entry, whose cursor chooses the characters, and then the table.
 */
public class HighScoreTest extends Phone {

	@BeforeClass
	public static void startPhone() throws Exception {
		start("memory");
	}

	/** Clears level 1 and runs out of moves on level 2: a score of 10. */
	static void gameOverWithScore() throws Exception {
		final GameModel model = (GameModel) game;
		newGame(0);
		int[] keys = solution(model.board);
		for (int i = 0; i < keys.length; i++) {
			key(keys[i]);
		}
		waitForLevel(2);
		// Level 2 gives 7 moves. Seven presses of cell 0 act as one, which leaves a board lit by
		// four distinct presses still lit.
		for (int moves = model.movesLeft; moves > 0; moves--) {
			key(Canvas.KEY_NUM1);
		}
		waitFor("the name entry", new Condition() {
			public boolean holds() {
				// The name entry takes keys only once its state is running with no state change
				// pending.
				return game.screenState == 11 && game.running && app.nextState == 0;
			}
		});
	}

	static String name() {
		return (String) ((Object[]) game.screenData)[2];
	}

	static String leftLabel() {
		return (String) ((Object[][]) ((Object[]) game.screenData)[3])[0][0];
	}

	@Test
	public void theCursorChoosesTheNameThatLandsWithTheScore() throws Exception {
		gameOverWithScore();
		assertEquals(0, app.newScoreIndex);
		// The cursor starts on A and stays where it was after each entry. Right twice and -6 enter
		// C. Right and FIRE enter D. Down and up return to D, and three lefts reach A.
		key(action(Canvas.RIGHT));
		key(action(Canvas.RIGHT));
		key(-6);
		key(action(Canvas.RIGHT));
		key(action(Canvas.FIRE));
		key(action(Canvas.DOWN));
		key(action(Canvas.UP));
		for (int i = 0; i < 3; i++) {
			key(action(Canvas.LEFT));
		}
		assertEquals(app.strings[38], leftLabel());
		key(-6);
		assertEquals("CDA", name());
		assertEquals(app.strings[41], leftLabel());
		key(-6);
		waitFor("the table", new Condition() {
			public boolean holds() {
				return game.screenState == 3 && game.running && app.nextState == 0;
			}
		});
		assertEquals(10, app.scores[0]);
		assertEquals("CDA", app.scoreNames[0]);
		assertEquals(0, app.scores[1]);
		assertEquals("AAA", app.scoreNames[1]);
		assertEquals(0, app.newScoreIndex);
		key(-6);
		waitForMainMenu();
		assertEquals(-1, app.newScoreIndex);
	}

	@Test
	public void deleteRemovesTheLastCharacterBeforeOk() throws Exception {
		gameOverWithScore();
		key(-6);
		key(-6);
		key(action(Canvas.RIGHT));
		key(-6);
		assertEquals("AAB", name());
		// -7 deletes the last character. With the name short again, the left label goes back to
		// strings[38].
		key(-7);
		assertEquals("AA", name());
		assertEquals(app.strings[38], leftLabel());
		key(action(Canvas.RIGHT));
		key(-6);
		key(-6);
		waitFor("the table", new Condition() {
			public boolean holds() {
				return game.screenState == 3;
			}
		});
		assertEquals("AAC", app.scoreNames[app.newScoreIndex]);
	}
}
