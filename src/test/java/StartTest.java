/*
 * Checks the first start and a restart against a record store kept in files. The first test picks
 * German from the language list. The second test changes settings, plays, exits and starts again,
 * expecting the same settings and table. Name order keeps the first test ahead of the second,
 * which relies on its choice of German.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The first start asks for the language; Exit saves the settings and the table, which the next start reads back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends Phone {

	@BeforeClass
	public static void startPhone() throws Exception {
		// the record store lives in files under this home, so a fresh emulator reads it back
		File home = Files.createTempDirectory("discworld").toFile();
		System.setProperty("user.home", home.getPath());
		start("file");
	}

	@Test
	public void firstStartShowsTheLanguageListAndSwitchesToTheChoice() throws Exception {
		waitFor("the language list", new Condition() {
			public boolean holds() {
				return items() != null;
			}
		});
		assertSame(app.localeNames, items());
		assertEquals("English", items()[selected()]);
		choose("Deutsch");
		waitForMainMenu();
		assertEquals(1, app.langIndex);
		assertEquals("Neues Spiel", app.mainItems[0]);
		assertEquals(-1, MenuMidlet.indexOfString(app.mainItems, "Bestenliste"));
	}

	@Test
	public void nextStartReadsBackWhatExitSaved() throws Exception {
		toMainMenu();
		choose(app.strings[26]);
		choose(app.strings[33]);
		newGame(2);
		toMainMenu();
		// These are copies, because the restart loads into a new MIDlet whose arrays are compared
		// against them.
		int[] scores = app.scores.clone();
		String[] names = app.scoreNames.clone();
		MenuMidlet old = app;
		// Exit saves the settings and the table, which the next start reads back.
		choose(app.strings[21]);
		start("file");
		assertNotSame(old, app);
		waitFor("the main menu", new Condition() {
			public boolean holds() {
				return items() != null;
			}
		});
		assertSame(app.mainItems, items());
		assertEquals(1, app.langIndex);
		assertEquals("Neues Spiel", app.strings[15]);
		assertFalse(game.soundEnabled);
		assertFalse(game.vibrateEnabled);
		// With sound off, the main menu shows strings[27] at index 2.
		assertEquals(2, MenuMidlet.indexOfString(app.mainItems, app.strings[27]));
		assertEquals(2, app.difficulty);
		assertArrayEquals(scores, app.scores);
		assertArrayEquals(names, app.scoreNames);
		assertEquals(old.useLetters, app.useLetters);
	}
}
