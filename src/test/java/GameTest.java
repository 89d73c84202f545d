/*
 * Drives GameModel through the emulator that Phone shares. Each test starts a game from whatever
 * screen the previous test left, presses keys and waits for the expected screen. Board checks rely
 * on Phone.solution. Move counts follow startLevel: presses plus three, minus difficulty.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Play, game over, cheat code, Quit and Continue, through the running MIDlet.
 */
public class GameTest extends Phone {

	static GameModel model;

	@BeforeClass
	public static void startPhone() throws Exception {
		start("memory");
		model = (GameModel) game;
	}

	@Test
	public void newGameLightsTheBoardForTheDifficulty() throws Exception {
		newGame(2);
		assertEquals(2, app.difficulty);
		assertEquals(1, model.level);
		assertEquals(0, game.score);
		// Level 1 presses min(1 + 2, 9) = 3 cells, so the moves are 3 + 3 - 2 = 4.
		assertEquals(3 + 3 - 2, model.movesLeft);
		assertTrue(new String(toChars(model.board)).contains("1"));
		// Under this rule a 3x3 board has only one set of keys that turns it dark. Here that is
		// the three distinct cells startLevel pressed, so solution finds three keys.
		assertEquals(3, solution(model.board).length);
		assertEquals(0, model.midi.currentTrack);
	}

	@Test
	public void clearingALevelScoresAndBringsTheNextLevel() throws Exception {
		newGame(0);
		int[] keys = solution(model.board);
		for (int i = 0; i < keys.length; i++) {
			key(keys[i]);
		}
		waitForLevel(2);
		assertEquals(10, game.score);
		// Level 2 at difficulty 0 presses 4 cells, so 4 + 3 - 0 = 7 moves. The score is 10 * 1
		// from clearing level 1.
		assertEquals(4 + 3, model.movesLeft);
		assertEquals(4, solution(model.board).length);
	}

	@Test
	public void runningOutOfMovesEndsTheGame() throws Exception {
		newGame(1);
		// Difficulty 1 gives 5 moves. Five presses of cell 0 act as a single press, which cannot
		// undo three distinct presses, so the last move ends the game.
		for (int moves = model.movesLeft; moves > 0; moves--) {
			key(Canvas.KEY_NUM1);
		}
		waitForMainMenu();
		assertEquals(0, model.movesLeft);
		assertEquals(-1, app.newScoreIndex);
		assertEquals(2, model.midi.currentTrack);
		assertEquals(-1, MenuMidlet.indexOfString(app.mainItems, app.strings[1]));
	}

	@Test
	public void cheatCodeWhilePausedFinishesTheLevel() throws Exception {
		newGame(0);
		key(Canvas.KEY_NUM1);
		key(-6);
		choose(app.strings[12]);
		waitForGame();
		assertTrue(game.paused);
		// While the game is paused, this key goes to the cheat code and not to the board.
		key(Canvas.KEY_NUM1);
		int[] code = {Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM3};
		for (int i = 0; i < code.length; i++) {
			assertEquals(1, model.level);
			key(code[i]);
		}
		waitForLevel(2);
		assertFalse(game.paused);
		assertEquals(10, game.score);
	}

	@Test
	public void quitSavesAndContinueRestoresTheGame() throws Exception {
		newGame(0);
		key(Canvas.KEY_NUM5);
		boolean[] board = model.board.clone();
		int moves = model.movesLeft;
		key(-6);
		choose(app.strings[20]);
		waitForMainMenu();
		assertEquals(app.strings[1], app.mainItems[0]);
		// Wiping these makes the asserts prove that Continue read them back from the saved data.
		model.board = new boolean[9];
		model.movesLeft = 0;
		choose(app.strings[1]);
		waitForGame();
		assertEquals(1, model.level);
		assertEquals(0, game.score);
		assertEquals(moves, model.movesLeft);
		assertArrayEquals(board, model.board);
	}

	@Test
	public void aKeySwitchesItsLightAndItsFourNeighbours() {
		GameModel rule = model;
		boolean[] saved = rule.board;
		rule.board = new boolean[9];
		// Cell 4 switches cells 1, 3, 4, 5 and 7. Cell 0 then switches 0, 1 and 3, and cell 8
		// switches 5, 7 and 8.
		rule.press(4);
		assertEquals("010111010", new String(toChars(rule.board)));
		rule.press(0);
		assertEquals("100011010", new String(toChars(rule.board)));
		rule.press(8);
		assertEquals("100010001", new String(toChars(rule.board)));
		rule.board = saved;
	}
}
