/*
 * Walks the main and pause menus, help, about, the language list, the sound and vibration
 * switches, pausing and interruption. It then calls encodeText, measureWidth, measureHeight and
 * wrapText directly. The tests share one emulator and run in no fixed order, so each first reaches
 * its screen through toMainMenu or newGame. The language test ends back in German, which the setup
 * chose for its wide label.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Main and pause menus, help, about, language, settings and interruption, through the running MIDlet; then the text rules.
 */
public class MenuTest extends Phone {

	@BeforeClass
	public static void startPhone() throws Exception {
		start("memory");
		// German holds a label wider than the screen
		choose("Deutsch");
		waitFor("German", new Condition() {
			public boolean holds() {
				return items() != null && items() == app.mainItems && app.langIndex == 1;
			}
		});
	}

	/**
	 * The body is compared by reference with element 2 of the screen data, so callers must pass
	 * the very string held by app.
	 */
	static void waitForText(final String body) throws Exception {
		waitFor("the text screen", new Condition() {
			public boolean holds() {
				return game.screenState == 10 && game.running && app.nextState == 0 && ((Object[]) game.screenData)[2] == body;
			}
		});
	}

	static void waitForPauseMenu() throws Exception {
		waitFor("the pause menu", new Condition() {
			public boolean holds() {
				return items() != null && items() == app.pauseItems;
			}
		});
	}

	@Test
	public void mainMenuMovesThroughTheItemsAndScrollsALongLabel() throws Exception {
		toMainMenu();
		assertEquals(0, selected());
		key(action(Canvas.RIGHT));
		// Key 6 moves right like the RIGHT action, so two steps reach index 2.
		key(Canvas.KEY_NUM6);
		assertEquals(2, selected());
		key(action(Canvas.LEFT));
		assertEquals(1, selected());
		// Pressing right once per item stops on the last item without wrapping.
		for (int i = 0; i < app.mainItems.length; i++) {
			key(action(Canvas.RIGHT));
		}
		assertEquals(app.mainItems.length - 1, selected());
		// Element 4 holds an offset and width pair for each label. The vibration label is wider
		// than the screen less two cursor images, so its offset keeps changing while the menu is
		// shown.
		final int[] label = ((int[][]) ((Object[]) game.screenData)[4])[MenuMidlet.indexOfString(app.mainItems, app.strings[33])];
		assertTrue(label[1] > game.getWidth() - 2 * app.cursorImages[0].getWidth());
		final int left = label[0];
		waitFor("the long label to scroll", new Condition() {
			public boolean holds() {
				return label[0] != left;
			}
		});
	}

	@Test
	public void helpTurnsAndScrollsPagesAndReturnsToItsMenu() throws Exception {
		toMainMenu();
		choose(app.strings[6]);
		waitForText(app.helpPages[0]);
		int[] view = (int[]) ((Object[]) game.screenData)[4];
		// DOWN moves the view's top offset below zero, and UP brings it back to 0.
		key(action(Canvas.DOWN));
		assertTrue(view[0] < 0);
		key(action(Canvas.UP));
		assertEquals(0, view[0]);
		// -6 turns to the next page and -7 turns back. -7 on the first page leaves help. -6 on the
		// last page returns to the menu that opened help, which is the pause menu below.
		key(-6);
		waitForText(app.helpPages[1]);
		assertEquals(app.strings[10], ((Object[][]) ((Object[]) game.screenData)[3])[1][0]);
		key(-7);
		waitForText(app.helpPages[0]);
		key(-7);
		waitForMainMenu();
		newGame(0);
		key(-6);
		choose(app.strings[6]);
		waitForText(app.helpPages[0]);
		key(-6);
		waitForText(app.helpPages[1]);
		key(-6);
		waitForPauseMenu();
	}

	@Test
	public void aboutShowsTheAboutTextAndBackReturns() throws Exception {
		toMainMenu();
		choose(app.strings[2]);
		waitForText(app.aboutText);
		assertEquals(app.strings[2], ((Object[]) game.screenData)[1]);
		key(-7);
		waitForMainMenu();
	}

	@Test
	public void languageItemSwitchesEveryTextOnlyForAnotherLanguage() throws Exception {
		toMainMenu();
		String[] items = app.mainItems;
		choose(app.strings[39]);
		// The list opens with the current language, German at index 1, selected; -7 leaves it
		// unchanged.
		assertSame(app.localeNames, items());
		assertEquals(1, selected());
		key(-7);
		waitForMainMenu();
		choose(app.strings[39]);
		choose("Deutsch");
		waitForMainMenu();
		// Choosing the language already in use keeps the same item array. Choosing another one
		// replaces the arrays and every text.
		assertSame(items, app.mainItems);
		choose(app.strings[39]);
		choose("English");
		waitFor("English", new Condition() {
			public boolean holds() {
				return items() != null && items() == app.mainItems && app.langIndex == 0;
			}
		});
		assertNotSame(items, app.mainItems);
		assertEquals("New game", app.strings[15]);
		assertEquals("Easy", app.levelNames[0]);
		assertTrue(app.helpPages[0].startsWith("The Librarian"));
		assertEquals("Level", game.gameTexts[0]);
		choose(app.strings[39]);
		choose("Deutsch");
		waitFor("German", new Condition() {
			public boolean holds() {
				return items() != null && items() == app.mainItems && app.langIndex == 1;
			}
		});
		assertEquals("Neues Spiel", app.strings[15]);
	}

	@Test
	public void soundAndVibrationSwitchTheirLabelsAndSettingsInBothMenus() throws Exception {
		toMainMenu();
		// Each switch turns its setting off and swaps its label in place, in both the main and the
		// pause menu. The pause menu then turns both settings back on.
		choose(app.strings[26]);
		assertFalse(game.soundEnabled);
		assertEquals(app.strings[27], items()[selected()]);
		assertTrue(MenuMidlet.indexOfString(app.pauseItems, app.strings[27]) != -1);
		choose(app.strings[33]);
		assertFalse(game.vibrateEnabled);
		assertEquals(app.strings[34], items()[selected()]);
		assertTrue(MenuMidlet.indexOfString(app.pauseItems, app.strings[34]) != -1);
		newGame(0);
		key(-6);
		choose(app.strings[27]);
		assertTrue(game.soundEnabled);
		assertEquals(app.strings[26], items()[selected()]);
		choose(app.strings[34]);
		assertTrue(game.vibrateEnabled);
		assertEquals(app.strings[33], items()[selected()]);
		assertTrue(MenuMidlet.indexOfString(app.mainItems, app.strings[26]) != -1);
		assertTrue(MenuMidlet.indexOfString(app.mainItems, app.strings[33]) != -1);
	}

	@Test
	public void pauseMenuPausesResumesAndGoesBack() throws Exception {
		newGame(0);
		GameModel model = (GameModel) game;
		key(-6);
		choose(app.strings[12]);
		waitForGame();
		assertTrue(game.paused);
		boolean[] board = model.board.clone();
		key(Canvas.KEY_NUM1);
		// Key 1 changes nothing while paused. After strings[22] resumes, the first pause item is
		// strings[12] again, and -7 from the pause menu goes back to a game that takes moves.
		assertArrayEquals(board, model.board);
		key(-6);
		choose(app.strings[22]);
		waitForGame();
		assertFalse(game.paused);
		assertEquals(app.strings[12], app.pauseItems[0]);
		key(-6);
		waitForPauseMenu();
		key(-7);
		waitForGame();
		key(Canvas.KEY_NUM1);
		assertFalse(model.board[0] == board[0]);
	}

	@Test
	public void anInterruptionPausesTheGame() throws Exception {
		newGame(0);
		// Showing another screen hides the canvas, which pauses the game. The first pause item
		// then becomes strings[22], the item that unpauses.
		app.display.setCurrent(new Form("Call"));
		waitFor("the pause", new Condition() {
			public boolean holds() {
				return game.paused;
			}
		});
		assertEquals(app.strings[22], app.pauseItems[0]);
		app.display.setCurrent(game);
	}

	@Test
	public void textRulesEncodeMeasureAndWrap() {
		assertTrue(app.useLetters);
		assertEquals("a\ufffd05b#c", game.encodeText("a#05b#c", app.glyphLabels));
		String lines = "ab\nabcdef\nabc";
		assertEquals(app.font.stringWidth("abcdef"), game.measureWidth(lines));
		// Three lines take three line heights plus the two gaps between them, and the width is
		// that of the widest line.
		assertEquals(3 * app.lineHeight + 2 * app.lineGap, game.measureHeight(lines));
		String word = "MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM";
		String wrapped = game.wrapText("A " + word, game.getWidth());
		String[] parts = wrapped.split("\n");
		assertTrue(parts.length > 2);
		assertEquals("A", parts[0]);
		for (int i = 0; i < parts.length; i++) {
			assertTrue(game.measureWidth(parts[i]) <= game.getWidth());
		}
		// The word is too wide for one line, so wrapText splits it over lines that end in a
		// hyphen. Removing each "-\n" gives back the text with a single break after "A".
		assertEquals("A\n" + word, wrapped.replace("-\n", ""));
	}
}
