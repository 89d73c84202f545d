/*
 * Runs the menu side of the game: it loads the bitmap font, saved settings, language texts and
 * intro images, then fills the canvas's screenState and screenData with one screen at a time.
 * commandAction reacts to the canvas's commands by setting nextState, loadingTask, afterLoading
 * and pendingAction, then either calls showState directly or sets game.running to false. showState
 * turns nextState into a screen data array and resets it to 0, and processPending carries out the
 * queued pendingAction. Settings and high scores are saved to record store "d" in destroyApp and
 * read back in loadResources in the same field order, and the two must stay in step. Texts are
 * kept in the canvas's coded form whenever the bitmap font is active.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Menu screens, high scores, languages and bitmap font loading.
 */
public class MenuMidlet extends MIDlet implements CommandListener {

	/**
	 * Display.
	 */
	public Display display = Display.getDisplay(this);

	/**
	 * Empty because the constructor has already queued the loading screen through showState.
	 */
	public void startApp() {
	}

	/**
	 * @see MIDlet#pauseApp
	 */
	public void pauseApp() {
	}

	/**
	 * Screen transitions; 3 slides each screen in and out in a random direction.
	 */
	public static int transitionMode = 3;

	/**
	 * Background.
	 */
	public Image background;

	/**
	 * Faded background.
	 */
	public Image fadedBackground;

	/**
	 * Selection frame of the character selector, read from the font file.
	 */
	public Image selectionImage;

	/**
	 * Frames.
	 */
	public Image[][] frameImages;

	/**
	 * Background colors of the intro splashes; the last one is the main menu's.
	 */
	public int[] splashColors;

	/**
	 * Cursor images.
	 */
	public Image[] cursorImages;

	/**
	 * Main menu items.
	 */
	public String[] mainItems;

	/**
	 * In-game menu items.
	 */
	public String[] pauseItems;

	/**
	 * Length of a high score name.
	 */
	public int maxNameLength = 3;

	/**
	 * Number of digits in a high score.
	 */
	public int digitCount = 5;

	/**
	 * High scores.
	 */
	public int[] scores;

	/**
	 * High score names.
	 */
	public String[] scoreNames;

	/**
	 * High score texts.
	 */
	public String[] scoreTexts;

	/**
	 * Index of the new high score entry.
	 */
	public int newScoreIndex = -1;

	/**
	 * Task run behind the loading screen.
	 */
	public int loadingTask;

	/**
	 * Screen shown after the loading screen.
	 */
	public int afterLoading;

	/**
	 * Top score melody player.
	 */
	public Player melodyPlayer;

	/**
	 * Language strings.
	 */
	public String[] strings;

	/**
	 * Level names.
	 */
	public String[] levelNames;

	/**
	 * Language names.
	 */
	public String[] localeNames;

	/**
	 * Language codes.
	 */
	public String[] localeCodes;

	/**
	 * Help pages.
	 */
	public String[] helpPages;

	/**
	 * About text.
	 */
	public String aboutText;

	/**
	 * Includes the sound option.
	 */
	public boolean hasSound;

	/**
	 * Includes the vibration option.
	 */
	public boolean hasVibration;

	/**
	 * Current help page.
	 */
	public int pageIndex;

	/**
	 * Level of difficulty.
	 */
	public int difficulty;

	/**
	 * Current language.
	 */
	public int langIndex;

	/**
	 * Header of the text screen.
	 */
	public String currentHeader;

	/**
	 * Body of the text screen.
	 */
	public String currentBody;

	/**
	 * Characters for name entry when the system font is used.
	 */
	public char[] glyphChars;

	/**
	 * Images embedded in a text by #NN escapes.
	 */
	public Image[] embeddedImages;

	/**
	 * Glyphs of the bitmap font.
	 */
	public Image[] glyphImages;

	/**
	 * Darker glyphs for portrait layout.
	 */
	public Image[] glyphImagesAlt;

	/**
	 * Characters each glyph stands for.
	 */
	public String[] glyphLabels;

	/**
	 * Height of a text line.
	 */
	public byte lineHeight;

	/**
	 * Width of the widest character: a cell of the character selector and the high score table.
	 */
	public byte digitWidth;

	/**
	 * Width of a space.
	 */
	public byte spaceWidth;

	/**
	 * Gap between characters.
	 */
	public byte padX;

	/**
	 * Gap between lines.
	 */
	public byte lineGap;

	/**
	 * Glyph height of the bitmap font.
	 */
	public byte fontHeight;

	/**
	 * Widest glyph of the bitmap font.
	 */
	public byte maxCharWidth;

	/**
	 * Space width of the bitmap font.
	 */
	public byte fontSpaceWidth;

	/**
	 * Character gap of the bitmap font.
	 */
	public byte fontCharGap;

	/**
	 * Line gap of the bitmap font.
	 */
	public byte fontLineGap;

	/**
	 * Number of glyphs in the bitmap font.
	 */
	public char glyphCount;

	/**
	 * Dash that breaks a word too long for a line.
	 */
	public char dashChar;

	/**
	 * Space in coded text.
	 */
	public char spaceChar = '\uffff';

	/**
	 * Line break in coded text.
	 */
	public char lineBreakChar = '\ufffe';

	/**
	 * Whether the system font is used instead of the bitmap font.
	 */
	public boolean useLetters;

	/**
	 * Whether texts of the bitmap font are drawn on a box.
	 */
	public boolean glyphBox = false;

	/**
	 * Whether texts of the system font are drawn on a box.
	 */
	public boolean fontBox = true;

	/**
	 * Font.
	 */
	public Font font = Font.getDefaultFont();

	/**
	 * Current menu screen.
	 */
	public int screenId;

	/**
	 * Layout: 0 unknown, 1 landscape, 2 portrait.
	 */
	public int screenType;

	/**
	 * Top of list.
	 */
	public int listTop;

	/**
	 * Next screen.
	 */
	public int nextState;

	/**
	 * Pending action.
	 */
	public int pendingAction;

	/**
	 * Background color of the main menu.
	 */
	public int backgroundColor;

	/**
	 * Darkened background color, behind the other screens.
	 */
	public int dimColor;

	/**
	 * Main.
	 */
	public Command selectCmd = new Command("", Command.SCREEN, 0);

	/**
	 * Confirm name.
	 */
	public Command confirmCmd = new Command("", Command.SCREEN, 0);

	/**
	 * Change name.
	 */
	public Command charCmd = new Command("", Command.SCREEN, 0);

	/**
	 * Change name.
	 */
	public Command deleteCmd = new Command("", Command.SCREEN, 0);

	/**
	 * Leave top score.
	 */
	public Command backCmd = new Command("", Command.SCREEN, 0);

	/**
	 * Leave new record.
	 */
	public Command okCmd = new Command("", Command.SCREEN, 0);

	/**
	 * View help items.
	 */
	public Command nextPageCmd = new Command("", Command.SCREEN, 0);

	/**
	 * View help items.
	 */
	public Command prevPageCmd = new Command("", Command.SCREEN, 0);

	/**
	 * View help items.
	 */
	public Command lastPageCmd = new Command("", Command.SCREEN, 0);

	/**
	 * Start game with the selected level.
	 */
	public Command startCmd = new Command("", Command.SCREEN, 0);

	/**
	 * Leave level selection.
	 */
	public Command levelBackCmd = new Command("", Command.SCREEN, 0);

	/**
	 * In-game menu.
	 */
	public Command pauseSelectCmd = new Command("", Command.SCREEN, 0);

	/**
	 * Leave the in-game menu for the game.
	 */
	public Command resumeCmd = new Command("", Command.SCREEN, 0);

	/**
	 * Leave about screen.
	 */
	public Command returnCmd = new Command("", Command.SCREEN, 0);

	/**
	 * Select language.
	 */
	public Command languageCmd = new Command("", Command.SCREEN, 0);

	/**
	 * Leave language selection.
	 */
	public Command languageBackCmd = new Command("", Command.SCREEN, 0);

	/**
	 * Score texts need rebuilding.
	 */
	public boolean needsRefresh;

	/**
	 * Whether to preload images.
	 */
	public boolean preloadFrames = false;

	/**
	 * Border color of the text boxes.
	 */
	public int boxEdgeColor;

	/**
	 * Text color.
	 */
	public int baseColor;

	/**
	 * Text color of the items beside the selected one in portrait layout.
	 */
	public int shadedColor;

	/**
	 * Fill color of the text boxes.
	 */
	public int boxColor = 0xFFFFFF;

	/**
	 * Blink phase of the new high score entry.
	 */
	public int blinkPhase;

	/**
	 * Padding and corner size of the text boxes.
	 */
	public int boxPadding = 6;

	/**
	 * Canvas whose screenState and screenData this class fills in; commandAction often hands
	 * control back by setting its running flag to false after choosing the next screen.
	 */
	public GameCanvas game;

	/**
	 * Binds this {@link MIDlet} to its {@link GameCanvas}.
	 * @param game {@link GameCanvas} which is bound to this instance of {@link MIDlet}
	 * @param hasSound Includes the sound option
	 * @param hasVibration Includes the vibration option
	 */
	public MenuMidlet(final GameCanvas game, final boolean hasSound, boolean hasVibration, final int[] splashColors) {
		this.game = game;

		// Static back reference so code in GameCanvas can reach this MIDlet.
		GameCanvas.app = this;

		game.setFullScreenMode(true);

		// The canvas forwards its commands here, so every button built by buildLeftItem and
		// buildRightItem lands in commandAction.
		game.commandListener = this;

		this.hasSound = hasSound;
		this.hasVibration = hasVibration;

		this.splashColors = splashColors;

		// First screen is the loading screen (7) running task 8, followed by state 10, the intro
		// animation, which falls back to the main menu when there are no intro frames.
		nextState = 7;
		loadingTask = 8;
		afterLoading = 10;

		// The canvas is not yet current, so the loading branch of showState makes it current
		// through display.setCurrent.
		showState();
	}

	/**
	 * Returns record 1 of the named store, or null when the store is missing or unreadable; on any
	 * failure the store is closed and deleted so that a broken store does not stay behind for the
	 * next run.
	 */
	public static byte[] loadRecord(final String name) {
		RecordStore store = null;

		byte[] data = null;

		try {
			store = RecordStore.openRecordStore(name, false);

			// Record ids start at 1.
			data = store.getRecord(1);

			store.closeRecordStore();
		} catch (Exception e) {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e1) {
			}

			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception e1) {
			}
		}

		return data;
	}

	/**
	 * Replaces the whole store: deleting it first means the fresh store's only record gets id 1,
	 * which is the id loadRecord reads. Returns false, and deletes the partly written store, on
	 * any failure, including null data.
	 */
	public static boolean saveRecord(final String name, final byte[] data) {
		RecordStore store = null;

		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}

		boolean result = true;

		try {
			store = RecordStore.openRecordStore(name, true);

			store.addRecord(data, 0, data.length);

			store.closeRecordStore();
		} catch (Exception e) {
			result = false;

			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e1) {
			}

			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception e1) {
			}
		}

		return result;
	}

	/**
	 * Saves settings and high scores, then exits.
	 */
	public void destroyApp(boolean force) {
		// Record layout: language byte, difficulty byte, sound and vibration booleans, score count
		// byte, then an int and a UTF name for each score, then the useLetters boolean;
		// loadResources reads exactly this order. notifyDestroyed runs even when saving fails.
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

			DataOutputStream out = new DataOutputStream(byteStream);

			out.writeByte(langIndex);
			out.writeByte(difficulty);

			out.writeBoolean(game.soundEnabled);
			out.writeBoolean(game.vibrateEnabled);

			out.writeByte(scores.length);

			for (int i = 0; i < scores.length; i++) {
				out.writeInt(scores[i]);
				out.writeUTF(scoreNames[i]);
			}

			out.writeBoolean(useLetters);

			saveRecord("d", byteStream.toByteArray());

			out.close();
		} catch (Exception e) {
		}

		notifyDestroyed();
	}

	/**
	 * Command actions.
	 */
	public final void commandAction(Command c, Displayable d) {
		// The level list built by buildMenu keeps its selected index in screenData[2][0]; that
		// index becomes the difficulty. Loading task 4 then leads into the game screen (9).
		if (c == startCmd) {
			difficulty = ((int[]) ((Object[]) ((GameCanvas) d).screenData)[2])[0];

			nextState = 7;
			pendingAction = 1;

			loadingTask = 4;
			afterLoading = 9;

			game.running = false;
		}

		// Going back, or confirming the language that is already active, returns straight to the
		// main menu with no reload.
		if (c == levelBackCmd || c == languageBackCmd || (c == languageCmd && (langIndex == ((int[]) ((Object[]) ((GameCanvas) d).screenData)[2])[0]))) {
			nextState = 1;

			showState();
		} else if (c == languageCmd) {
			// Language changed; reload.
			langIndex = ((int[]) ((Object[]) ((GameCanvas) d).screenData)[2])[0];

			// A different language needs its texts reloaded, so the loading screen runs task 13
			// and then shows the main menu.
			nextState = 7;
			loadingTask = 13;
			afterLoading = 1;

			game.running = false;
		}

		if (c == selectCmd || c == pauseSelectCmd) {
			// screenData[1] holds the menu's item texts and screenData[2][0] the selected index,
			// as laid out by buildMenu.
			String itemText = ((String[]) ((Object[]) ((GameCanvas) d).screenData)[1])[((int[]) ((Object[]) ((GameCanvas) d).screenData)[2])[0]];

			// Items are matched by text rather than position because the sound, vibration,
			// continue and language items are inserted or left out in loadLanguage, which shifts
			// every index.
			if (screenId == 1) {
				if (itemText.equals(strings[15])) {
					if (levelNames.length > 0) {
						// The level list replaces the main menu in place while screenId stays 1;
						// its own buttons carry startCmd and levelBackCmd, so selectCmd is not
						// involved there.
						game.screenData = buildMenu(background, levelNames, difficulty, new Object[][]{buildLeftItem(strings[38], startCmd), buildRightItem(strings[0], levelBackCmd)});
					} else {
						// With no level names, the game starts at once using the same loading
						// sequence as startCmd.
						nextState = 7;
						pendingAction = 1;

						loadingTask = 4;
						afterLoading = 9;

						game.running = false;
					}
				}

				// strings[1] is only in the menu when record store "s" existed while loadLanguage
				// ran; it uses loading task 6 before the game screen.
				if (itemText.equals(strings[1])) {
					nextState = 7;
					pendingAction = 1;

					loadingTask = 6;
					afterLoading = 9;

					game.running = false;
				}

				// State 4 shows the high score table with only a back button.
				if (itemText.equals(strings[31])) {
					nextState = 4;

					game.running = false;
				}

				// State 5 is the generic text screen, fed from currentHeader and currentBody.
				if (itemText.equals(strings[2])) {
					nextState = 5;
					currentHeader = strings[2];
					currentBody = aboutText;

					game.running = false;
				}

				// The language item is only added when a language list was loaded, so the
				// localeCodes check keeps this from matching when that list is missing.
				if (localeCodes != null && itemText.equals(strings[39])) {
					game.screenData = buildMenu(background, localeNames, langIndex, new Object[][]{buildLeftItem(strings[38], languageCmd), buildRightItem(strings[0], languageBackCmd)});
				}

				// Exiting also saves settings and scores through destroyApp.
				if (itemText.equals(strings[21])) {
					destroyApp(true);
				}
			}

			// In the in-game menu strings[12] and strings[22] are one item whose label setPaused
			// swaps; both choices end with pendingAction 2, which returns to the game.
			if (screenId == 2) {
				if (itemText.equals(strings[12])) {
					setPaused(true, true);

					pendingAction = 2;

					game.running = false;
				}

				if (itemText.equals(strings[22])) {
					setPaused(false, true);

					pendingAction = 2;

					game.running = false;
				}

				// The game is unpaused before leaving so the paused flag does not carry into the
				// next game; loading task 7 runs before the main menu appears.
				if (itemText.equals(strings[20])) {
					if (game.paused) {
						setPaused(false, false);
					}

					nextState = 7;
					loadingTask = 7;
					afterLoading = 1;

					game.running = false;
				}
			}

			// Each toggle rewrites its label in both menus so they stay in step, but only the menu
			// on screen gets its layout row updated. Example: with sound off the item reads
			// strings[27]; choosing it sets soundEnabled and relabels it strings[26], which
			// matches the choice loadLanguage makes from soundEnabled.
			if (itemText.equals(strings[27])) {
				game.soundEnabled = true;

				replaceLabel(mainItems, strings[27], strings[26], (screenId == 1));
				replaceLabel(pauseItems, strings[27], strings[26], (screenId == 2));
			}

			if (itemText.equals(strings[26])) {
				game.soundEnabled = false;

				replaceLabel(mainItems, strings[26], strings[27], (screenId == 1));
				replaceLabel(pauseItems, strings[26], strings[27], (screenId == 2));
			}

			if (itemText.equals(strings[34])) {
				game.vibrateEnabled = true;

				replaceLabel(mainItems, strings[34], strings[33], (screenId == 1));
				replaceLabel(pauseItems, strings[34], strings[33], (screenId == 2));
			}

			if (itemText.equals(strings[33])) {
				game.vibrateEnabled = false;

				replaceLabel(mainItems, strings[33], strings[34], (screenId == 1));
				replaceLabel(pauseItems, strings[33], strings[34], (screenId == 2));
			}

			// Help always opens at page 0 and, through lastPageCmd or prevPageCmd on page 0,
			// returns to whichever menu screenId names.
			if (itemText.equals(strings[6])) {
				pageIndex = 0;

				nextState = 6;

				game.running = false;
			}
		}

		if (c == resumeCmd) {
			pendingAction = 2;

			game.running = false;
		}

		// The about screen returns to the menu it was opened from.
		if (c == returnCmd) {
			nextState = screenId;

			game.running = false;
		}

		if (c == nextPageCmd) {
			pageIndex++;

			nextState = 6;

			game.running = false;
		}

		// Going back from the first help page leaves help, as the last page's button does.
		if (c == lastPageCmd || (c == prevPageCmd && pageIndex == 0)) {
			nextState = screenId;

			game.running = false;
		}

		if (c == prevPageCmd && pageIndex > 0) {
			pageIndex--;

			nextState = 6;

			game.running = false;
		}

		// Leave high score screen.
		if (c == backCmd || c == okCmd) {
			// Clearing newScoreIndex stops the blinking of the new entry in paintHighScores.
			newScoreIndex = -1;

			nextState = 1;

			game.running = false;
		}

		// Append `charIndex` to the buffer.
		if (c == charCmd) {
			// With the bitmap font the selected cell index itself is appended as the character,
			// since coded names hold glyph indices (loadLanguage looks names up in glyphLabels by
			// character); with the system font it indexes glyphChars. When the name reaches
			// maxNameLength the left button becomes confirmCmd. Deleting a character from a full
			// name restores charCmd, and deleting from an empty buffer does nothing.
			if (!useLetters) {
				((Object[]) game.screenData)[2] = ((String) ((Object[]) game.screenData)[2]) + (char) charIndex;
			} else {
				((Object[]) game.screenData)[2] = ((String) ((Object[]) game.screenData)[2]) + glyphChars[charIndex];
			}

			// Name complete.
			if (((String) ((Object[]) game.screenData)[2]).length() == maxNameLength) {
				((Object[][]) ((Object[]) game.screenData)[3])[0] = buildLeftItem(strings[41], confirmCmd);
			}
		}

		// Remove the last char from the buffer.
		if (c == deleteCmd && ((String) ((Object[]) game.screenData)[2]).length() > 0) {
			((Object[]) game.screenData)[2] = ((String) ((Object[]) game.screenData)[2]).substring(0, ((String) ((Object[]) game.screenData)[2]).length() - 1);

			// Name no longer complete.
			if (((String) ((Object[]) game.screenData)[2]).length() == maxNameLength - 1) {
				((Object[][]) ((Object[]) game.screenData)[3])[0] = buildLeftItem(strings[38], charCmd);
			}
		}

		// Insert the new high score into the table.
		if (c == confirmCmd) {
			// Entries from newScoreIndex down shift one slot, dropping the last one. Example with
			// five slots and newScoreIndex 1: slot 4 takes slot 3, 3 takes 2, 2 takes 1, then slot
			// 1 receives the new score and name.
			for (int i = scores.length - 1; i > newScoreIndex; i--) {
				scores[i] = scores[i - 1];
				scoreNames[i] = scoreNames[i - 1];
			}

			scores[newScoreIndex] = game.score;
			scoreNames[newScoreIndex] = (String) ((Object[]) game.screenData)[2];

			nextState = 8;

			game.running = false;
		}

		// Between levels the loading screen runs task 5 and goes back to the game screen;
		// showState is called directly here instead of stopping the canvas loop.
		if (c == game.levelClearedCommand) {
			nextState = 7;
			loadingTask = 5;
			afterLoading = 9;

			showState();
		}

		// Game over.
		if (c == game.gameOverCommand) {
			// A finished game removes its saved game. If the store does not exist the delete
			// throws first and the menu is left alone, which is consistent because the continue
			// item is only present when the store existed.
			try {
				RecordStore.deleteRecordStore("s");
				mainItems = removeString(mainItems, strings[1]);
			} catch (Exception e) {
			}

			// The new entry goes into the first slot whose score the game score equals or beats,
			// so a tie ranks above the older score; when no slot qualifies newScoreIndex ends at
			// scores.length and no name entry follows.
			if (game.score != 0) {
				// Find the high score position.
				for (newScoreIndex = 0; newScoreIndex < scores.length; newScoreIndex++) {
					if (game.score >= scores[newScoreIndex]) {
						break;
					}
				}
			}

			// processPending turns this into calls to game.onSaveStart and game.onFinish.
			pendingAction = 9;

			// In sliding mode the next screen starts a full screen width and height away and moves
			// in from there.
			if (transitionMode == 3) {
				game.offsetX = game.getWidth();
				game.offsetY = game.getHeight();
			}

			// No high score entry for a zero score.
			if (game.score == 0 || newScoreIndex >= scores.length) {
				nextState = 1;

				showState();
			} else {
				nextState = 3;

				showState();
			}
		}
	}

	/**
	 * Show the screen selected by `nextState`.
	 */
	public final void showState() {
		// Main menu.
		if (nextState == 1) {
			// loadImages only recreates images that are null, such as the background that
			// pendingAction 1 clears in processPending; after a game over (pendingAction 9) this
			// reload is skipped.
			if (pendingAction != 9) {
				loadImages();
			}

			screenId = 1;

			// Menu screens use screenState 9 with the five-part data array from buildMenu.
			game.screenState = 9;
			game.screenData = buildMenu(background, mainItems, 0, new Object[][]{buildLeftItem(strings[38], selectCmd)});

			game.showNotify();
		}

		// In-game menu.
		if (nextState == 2) {
			screenId = 2;

			// The canvas is told it is hidden before its data is swapped, then shown again once
			// the pause menu is in place.
			game.hideNotify();

			game.screenData = buildMenu(fadedBackground, pauseItems, 0, new Object[][]{buildLeftItem(strings[38], pauseSelectCmd), buildRightItem(strings[0], resumeCmd)});
			game.screenState = 9;

			game.showNotify();
		}

		// Show high score or new record.
		if (nextState == 4 || nextState == 8) {
			// Headers are centred; one wider than the screen is pinned to x 0 and marked with mode
			// -1. Example: a 200 px header on a 176 px screen gives left -12, which becomes 0 with
			// mode -1.
			int width = game.measureWidth(strings[31]);
			int left = (game.getWidth() - width) / 2;
			int textMode = 0;

			if (left < 0) {
				left = 0;

				textMode = -1;
			}

			// The melody player is created and realized once and then reused; if creation fails it
			// stays null and is attempted again next time.
			if (melodyPlayer == null) {
				try {
					melodyPlayer = Manager.createPlayer(getClass().getResourceAsStream("/TopScoreMelody.mid"), "audio/midi");

					melodyPlayer.realize();
				} catch (Exception e) {
				}
			}

			game.screenState = 3;

			if (nextState == 8) {
				// Play melody.
				game.playSound(melodyPlayer);

				// High score data is background, header, header layout ints and buttons;
				// paintHighScores adds ints[0] to ints[2] for the header x.
				game.screenData = new Object[]{
					fadedBackground,
					strings[31],
					new int[]{
						0,
						width,
						left,
						textMode
					},
					new Object[][]{
						buildLeftItem(strings[41], okCmd)
					}
				};
			} else {
				game.screenData = new Object[]{
					fadedBackground,
					strings[31],
					new int[]{
						0,
						width,
						left,
						textMode
					},
					new Object[][]{
						buildRightItem(strings[0], backCmd)
					}
				};
			}

			// Forces paintHighScores to rebuild the score texts, which may have changed since the
			// table was last shown.
			needsRefresh = true;

			game.showNotify();
		}

		if (nextState == 6) {
			int width = game.measureWidth(strings[6]);
			int left = (game.getWidth() - width) / 2;
			int textMode = 0;

			if (left < 0) {
				left = 0;

				textMode = -1;
			}

			final Object[] leftButtonData;

			// The last page's left button leaves help instead of turning the page.
			if (pageIndex < helpPages.length - 1) {
				leftButtonData = buildLeftItem(strings[8], nextPageCmd);
			} else {
				leftButtonData = buildLeftItem(strings[10], lastPageCmd);
			}

			game.screenState = 10;

			// Text screens use screenState 10 with background, header, body, buttons and a
			// seven-int layout array whose second entry is the body height from measureHeight.
			game.screenData = new Object[]{
				fadedBackground,
				strings[6],
				helpPages[pageIndex],
				new Object[][]{
					buildRightItem(strings[0], prevPageCmd),
					leftButtonData
				},
				new int[]{
					0,
					game.measureHeight(helpPages[pageIndex]),
					0,
					width,
					left,
					textMode,
					0
				}
			};

			game.showNotify();
		}

		if (nextState == 5) {
			int width = game.measureWidth(currentHeader);
			int left = (game.getWidth() - width) / 2;
			int textMode = 0;

			if (left < 0) {
				left = 0;

				textMode = -1;
			}

			game.screenState = 10;

			game.screenData = new Object[]{
				fadedBackground,
				currentHeader,
				currentBody,
				new Object[][]{
					buildRightItem(strings[0], returnCmd)
				},
				new int[]{
					0,
					game.measureHeight(currentBody),
					0,
					width,
					left,
					textMode,
					0
				}
			};

			game.showNotify();
		}

		// High score name entry.
		if (nextState == 3) {
			// Built once for the system font: indices 0 to 25 hold 'A' to 'Z' and 26 to 35 hold
			// '0' to '9', so charIndex 27 enters '1'.
			if (useLetters && glyphChars == null) {
				glyphChars = new char[26 + 10];

				for (char i = 'A'; i < 'A' + 26; i++) {
					glyphChars[i - 'A'] = i;
				}

				for (char i = '0'; i < '0' + 10; i++) {
					glyphChars[i + 26 - '0'] = i;
				}
			}

			int width = game.measureWidth(strings[31]);
			int left = (game.getWidth() - width) / 2;
			int textMode = 0;

			if (left < 0) {
				left = 0;

				textMode = -1;
			}

			game.screenState = 11;
			// Name entry starts with the first cell selected and an empty name buffer in
			// screenData[2], which charCmd and deleteCmd edit in place.
			charIndex = 0;
			game.screenData = new Object[]{
				fadedBackground,
				strings[31],
				"",
				new Object[][]{
					buildLeftItem(strings[38], charCmd),
					buildRightItem(strings[40], deleteCmd)
				},
				new int[]{
					0,
					width,
					left,
					textMode
				}
			};

			game.showNotify();
		}

		// Loading screen.
		if (nextState == 7) {
			// The loading screen carries a fresh gauge from 0 to 100 together with the task to run
			// and the state to show after it.
			game.screenState = 12;
			game.screenData = new Object[]{
				new Gauge("", false, 100, 0), new int[]{
					loadingTask, afterLoading
				}
			};

			// When the canvas is already current showNotify is called directly; otherwise making
			// it current lets the platform deliver showNotify.
			if (display.getCurrent() == game) {
				game.showNotify();
			} else {
				display.setCurrent(game);
			}
		}

		// State 9 is the game itself, drawn with screenState 2.
		if (nextState == 9) {
			screenId = 9;

			game.screenState = 2;

			game.repaint();

			game.showNotify();
		}

		// Intro animation.
		if (nextState == 10) {
			// Intro frames are consumed once: clearing frameImages makes any later request for
			// state 10 go straight to the main menu and lets the frames be garbage collected.
			if (frameImages != null) {
				game.screenState = 1;
				game.screenData = new Object[]{frameImages, splashColors, new int[]{0, 2500, 0, 0}};

				if (transitionMode == 3) {
					game.offsetX = game.getWidth();
					game.offsetY = game.getHeight();
				}

				frameImages = null;

				game.showNotify();
			} else {
				nextState = 1;

				showState();
			}
		}

		// Language selection.
		if (nextState == 11) {
			// Language choice when screenId is 1 offers only a select button, unlike the version
			// opened from the main menu, which also has a back button.
			screenId = 1;

			game.screenState = 9;
			game.screenData = buildMenu(background, localeNames, langIndex, new Object[][]{buildLeftItem(strings[38], languageCmd)});

			game.showNotify();
		}

		// Cleared so a later call without a new nextState shows nothing.
		nextState = 0;
	}

	/**
	 * Carries out the action queued in pendingAction and clears it: 1 drops the menu background, 2
	 * returns to the game screen and drops the menu data, 9 finishes a game.
	 */
	public final void processPending() {
		if (pendingAction == 1) {
			background = null;
		}

		if (pendingAction == 2) {
			screenId = 9;

			game.screenState = 2;

			game.repaint();

			game.showNotify();

			game.screenData = null;
		}

		if (pendingAction == 9) {
			game.onSaveStart();

			game.onFinish();
		}

		pendingAction = 0;
	}

	/**
	 * Pause or resume the game.
	 */
	public final void setPaused(boolean on, boolean refreshMenu) {
		// The pause item's label is swapped between strings[12] and strings[22] to match the new
		// paused state.
		game.paused = on;

		if (game.paused) {
			replaceLabel(pauseItems, strings[12], strings[22], refreshMenu);
		} else {
			replaceLabel(pauseItems, strings[22], strings[12], refreshMenu);
		}
	}

	/**
	 * Relabels the item whose text equals oldText and, when refreshMenu is set, recomputes that
	 * item's layout row in the shown menu.
	 */
	private final void replaceLabel(String[] items, String oldText, String newText, boolean refreshMenu) {
		int index = indexOfString(items, oldText);

		items[index] = newText;

		// Recomputes the row as buildMenu does: width, then centred x, clamped to the cursor width
		// in landscape or to 0 in portrait with mode -1 when it had to be clamped.
		if (refreshMenu) {
			// Update the layout of the shown label.
			((int[][]) ((Object[]) game.screenData)[4])[index][0] = 0;
			((int[][]) ((Object[]) game.screenData)[4])[index][1] = game.measureWidth(items[index]);
			((int[][]) ((Object[]) game.screenData)[4])[index][2] = (game.getWidth() - ((int[][]) ((Object[]) game.screenData)[4])[index][1]) / 2;

			if (screenType == 1) {
				if (((int[][]) ((Object[]) game.screenData)[4])[index][2] < cursorImages[0].getWidth()) {
					((int[][]) ((Object[]) game.screenData)[4])[index][2] = cursorImages[0].getWidth();
					((int[][]) ((Object[]) game.screenData)[4])[index][3] = -1;
				}
			} else if (screenType == 2) {
				if (((int[][]) ((Object[]) game.screenData)[4])[index][2] < 0) {
					((int[][]) ((Object[]) game.screenData)[4])[index][2] = 0;
					((int[][]) ((Object[]) game.screenData)[4])[index][3] = -1;
				}
			} else {
				((int[][]) ((Object[]) game.screenData)[4])[index][3] = 0;
			}
		}
	}

	/**
	 * Get index of string or -1.
	 */
	public static int indexOfString(String[] array, String item) {
		// Compares with equals, so a match needs identical text, not the same instance; the first
		// match wins.
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(item)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Insert new item.
	 */
	public static String[] insertString(String[] string, String item, int index) {
		// Returns a copy one longer with item at index and later entries moved up; index may range
		// from 0 to the old length. Example: inserting X at 1 into [a, b] gives [a, X, b]; at 2 it
		// appends.
		String[] newList = new String[string.length + 1];

		boolean shiftIndex = false;

		for (int i = 0; i < newList.length; i++) {
			if (i == index) {
				// Following items move one position up.
				shiftIndex = true;

				newList[i] = item;
			} else {
				newList[i] = string[shiftIndex ? i - 1 : i];
			}
		}

		return newList;
	}

	/**
	 * A general purpose method that removes string from array.
	 * It creates a new array.
	 */
	public final String[] removeString(String[] string, String item) {
		int index;

		// Returns the same array unchanged when item is absent, or a new array without the first
		// occurrence.
		if ((index = indexOfString(string, item)) != -1) {
			return removeStringAt(string, index);
		}

		return string;
	}

	/**
	 * A general purpose method that removes string at index from array.
	 * It creates a new array.
	 */
	private final static String[] removeStringAt(String[] string, int index) {
		// Example: removing index 1 from [a, b, c] gives [a, c].
		String[] newList = new String[string.length - 1];

		boolean shiftIndex = false;

		for (int i = 0; i < string.length; i++) {
			if (i == index) {
				// Following items move one position down.
				shiftIndex = true;
			} else {
				newList[shiftIndex ? i - 1 : i] = string[i];
			}
		}

		return newList;
	}

	/**
	 * Load the list of languages.
	 */
	private final void loadLanguageList() {
		try {
			// The language list holds a count byte and then a UTF name and a UTF code for each
			// language; when the resource is missing the read fails and the list fields stay
			// unassigned.
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/mlang"));

			byte numLanguages = stream.readByte();

			localeNames = new String[numLanguages];
			localeCodes = new String[numLanguages];

			for (int i = 0; i < numLanguages; i++) {
				localeNames[i] = stream.readUTF();
				localeCodes[i] = stream.readUTF();
			}

			stream.close();

			for (int i = 0; i < numLanguages; i++) {
				// Names are stored in coded form so the bitmap font can draw them in the language
				// menu.
				localeNames[i] = game.encodeText(localeNames[i], glyphLabels);
			}

			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Load the strings of the current language and build the menus.
	 */
	public final void loadLanguage(Gauge g) {
		boolean wasUseLetters = useLetters;
		useLetters = false;

		try {
			// Language 0 reads "/lang"; any other index n reads "/lang" followed by n, for example
			// "/lang2".
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/lang" + (langIndex > 0 ? "" + langIndex : "")));

			game.wrapByChar = false;

			byte version = stream.readByte();

			// File versions 10 and 11 switch the canvas to wrapping by character instead of by
			// word.
			if (version == 10 || version == 11) {
				game.wrapByChar = true;
			}

			strings = new String[stream.readUnsignedByte()];

			for (int i = 0; i < strings.length; i++) {
				strings[i] = stream.readUTF();

				game.encodeText(strings[i], glyphLabels);
			}

			// These string slots are blanked after reading, so any text the file holds for them is
			// discarded.
			final byte[] indexes = new byte[]{3, 5, 7, 11, 13, 14, 16, 17, 18, 23, 24, 25, 28, 30, 35, 36, 37};

			// Unused strings are cleared.
			for (int i = 0; i < indexes.length; i++) {
				strings[indexes[i]] = "";
			}

			g.setValue(20);

			// Values the file holds here are read only to reach the level names that follow.
			stream.readByte();
			stream.readByte();

			stream.readUnsignedByte();

			stream.readUTF();

			levelNames = new String[stream.readUnsignedByte()];

			for (int i = 0; i < levelNames.length; i++) {
				levelNames[i] = stream.readUTF();

				game.encodeText(levelNames[i], glyphLabels);
			}

			g.setValue(22);

			aboutText = stream.readUTF();

			game.encodeText(aboutText, glyphLabels);

			stream.readUTF();

			helpPages = new String[stream.readUnsignedByte()];

			for (int i = 0; i < helpPages.length; i++) {
				helpPages[i] = stream.readUTF();

				game.encodeText(helpPages[i], glyphLabels);

				// Fixed-point progress over 22 to 25: the index ratio is scaled by 65536, times 3,
				// then shifted back. Example with two pages: page 1 gives 32768 times 3 = 98304,
				// shifted by 16 gives 1, so the gauge shows 23.
				g.setValue(22 + (3 * ((i << 16) / helpPages.length) >> 16));
			}

			// Each game text is preceded by an id byte that is read and dropped.
			game.gameTexts = new String[stream.readUnsignedByte()];

			for (int i = 0; i < game.gameTexts.length; i++) {
				// Skip id value.
				stream.readByte();

				game.gameTexts[i] = stream.readUTF();

				game.encodeText(game.gameTexts[i], glyphLabels);

				g.setValue(25 + (10 * ((i << 16) / game.gameTexts.length) >> 16));
			}

			stream.close();

			loadLanguageList();

			// Set up renderer.
			if (useLetters) {
				// System font metrics: the width of 'w' serves as the cell width and plain space
				// and newline mark breaks.
				lineHeight = (byte) font.getHeight();
				digitWidth = (byte) font.charWidth('w');

				spaceWidth = (byte) font.charWidth(' ');

				padX = 0;
				lineGap = 0;

				dashChar = '-';
				spaceChar = ' ';
				lineBreakChar = '\n';
			} else {
				// Bitmap font metrics come from the font file; coded text uses two reserved
				// characters for space and line break, and the dash is the coded form of '-'.
				lineHeight = fontHeight;
				digitWidth = maxCharWidth;

				spaceWidth = fontSpaceWidth;

				padX = fontCharGap;
				lineGap = fontLineGap;

				dashChar = game.encodeText("-", glyphLabels).charAt(0);
				spaceChar = '\uffff';
				lineBreakChar = '\ufffe';
			}

			for (int i = 0; i < strings.length; i++) {
				strings[i] = game.encodeText(strings[i], glyphLabels);
			}

			g.setValue(36);

			for (int i = 0; i < levelNames.length; i++) {
				levelNames[i] = game.encodeText(levelNames[i], glyphLabels);
			}

			g.setValue(37);

			// Format about text.
			aboutText = game.wrapText(game.encodeText(aboutText, glyphLabels), game.getWidth());

			g.setValue(38);

			// Format help texts.
			for (int i = 0; i < helpPages.length; i++) {
				// Help pages are wrapped to the screen width only after the renderer metrics above
				// are set, since wrapping depends on them.
				helpPages[i] = game.wrapText(game.encodeText(helpPages[i], glyphLabels), game.getWidth());
			}

			g.setValue(39);

			for (int i = 0; i < game.gameTexts.length; i++) {
				game.gameTexts[i] = game.encodeText(game.gameTexts[i], glyphLabels);
			}

			g.setValue(40);

			System.gc();
		} catch (final Exception ex) {
		}

		// Menus are rebuilt from the new language. Vibration then sound are both inserted at 1, so
		// sound ends up second and vibration third; continue goes first and language just before
		// the last item.
		mainItems = new String[]{
			strings[15],
			strings[31],
			strings[6],
			strings[2],
			strings[21]
		};

		pauseItems = new String[]{
			strings[12],
			strings[6],
			strings[20]
		};

		if (hasVibration) {
			String label = game.vibrateEnabled ? strings[33] : strings[34];

			mainItems = insertString(mainItems, label, 1);
			pauseItems = insertString(pauseItems, label, 1);
		}

		if (hasSound) {
			String label = game.soundEnabled ? strings[26] : strings[27];

			mainItems = insertString(mainItems, label, 1);
			pauseItems = insertString(pauseItems, label, 1);
		}

		// Only the existence of the saved game store is checked; opening without create throws
		// when it is missing, which leaves the continue item out.
		try {
			// A saved game exists.
			RecordStore store = RecordStore.openRecordStore("s", false);

			store.closeRecordStore();

			mainItems = insertString(mainItems, strings[1], 0);
		} catch (Exception e) {
		}

		if (localeCodes != null) {
			mainItems = insertString(mainItems, strings[39], mainItems.length - 1);
		}

		// Hook for subclasses.
		onResourcesReady();

		// Compute top of list.
		if (screenType == 1) {
			// The list top leaves room for two lines in landscape and four lines with three gaps
			// in portrait, measured up from the bottom.
			listTop = game.getHeight() - lineHeight * 2 - lineGap;
		}

		if (screenType == 2) {
			listTop = game.getHeight() - lineHeight * 4 - lineGap * 3;
		}

		String defaultName = "AAA";

		if (!useLetters) {
			defaultName = game.encodeText(defaultName, glyphLabels);
		}

		// No saved scores.
		if (scores == null) {
			// Table size is as many rows as fit below two header lines. Example: height 208,
			// lineHeight 12, lineGap 2 gives (208 - 24) / 14 = 13 rows.
			scores = new int[(game.getHeight() - lineHeight * 2) / (lineHeight + lineGap)];
			scoreNames = new String[(game.getHeight() - lineHeight * 2) / (lineHeight + lineGap)];
			scoreTexts = new String[(game.getHeight() - lineHeight * 2) / (lineHeight + lineGap)];

			for (int i = 0; i < scoreNames.length; i++) {
				scoreNames[i] = defaultName;
			}
		} else {
			// Resize saved scores and convert names to the current font.
			int[] newScores = new int[(game.getHeight() - (lineHeight << 1)) / (lineHeight + lineGap)];
			// Saved scores are copied into a table sized for the current screen; extra slots get
			// the default name and surplus saved entries are dropped.
			String[] newNames = new String[(game.getHeight() - (lineHeight << 1)) / (lineHeight + lineGap)];

			for (int i = 0; i < newScores.length; i++) {
				if (i < scores.length) {
					newScores[i] = scores[i];

					// Names switch form when the font changed since they were saved: letters are
					// coded for the bitmap font, and coded names become letters by taking the last
					// character of each glyph's label.
					if (wasUseLetters && !useLetters) {
						newNames[i] = game.encodeText(scoreNames[i], glyphLabels);
					} else if (!wasUseLetters && useLetters) {
						// Finding corresponding character.
						newNames[i] = "";

						for (int j = 0; j < scoreNames[i].length(); j++) {
							char c = scoreNames[i].charAt(j);

							newNames[i] = newNames[i] + glyphLabels[c].charAt(glyphLabels[c].length() - 1);
						}
					} else {
						newNames[i] = scoreNames[i];
					}
				} else {
					newNames[i] = defaultName;
				}
			}

			scores = newScores;
			scoreNames = newNames;
		}
	}

	/**
	 * Load font, settings, language and images.
	 */
	public final void loadResources(Gauge g) {
		// Layout is decided once: portrait when taller than wide. There shadedColor is baseColor
		// with each component multiplied by 0x8000 / 65536, one half, so 0xFF becomes 0x7F.
		if (screenType == 0) {
			final int shade = 0x8000;

			if (game.getHeight() > game.getWidth()) {
				screenType = 2;

				shadedColor = (((((baseColor >> 16) & 0xFF) * shade) >> 16) & 0xFF) << 16
						| (((((baseColor >> 8) & 0xFF) * shade) >> 16) & 0xFF) << 8
						| ((((baseColor) & 0xFF) * shade) >> 16) & 0xFF;
			} else {
				screenType = 1;
			}
		}

		// Wider screens get larger box padding and corners.
		if (game.getWidth() > 132) {
			boxPadding = 12;
		}

		try {
			// Font file order: glyph count char, height, space width, character gap, line gap, a
			// flag choosing the image type byte, a palette count with three bytes per entry, five
			// images of width and height bytes plus one byte per pixel, then each glyph as a UTF
			// label, a width byte and width times fontHeight pixel bytes.
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/font0.bsf"));

			// Number of glyphs in the font.
			glyphCount = stream.readChar();

			glyphImages = new Image[glyphCount];

			if (screenType == 2) {
				glyphImagesAlt = new Image[glyphCount];
			}

			glyphLabels = new String[glyphCount];

			fontHeight = stream.readByte();
			fontSpaceWidth = stream.readByte();

			fontCharGap = stream.readByte();
			fontLineGap = stream.readByte();

			int imageType = 67;

			if (stream.readBoolean()) {
				imageType = -61;
			}

			// Palette.
			byte[] header = new byte[stream.readByte() * 3];

			// The palette is copied into every image buffer built below.
			for (int i = 0; i < header.length; i++) {
				header[i] = stream.readByte();
			}

			// Of the five images read, the first four become cursor images and the fifth the
			// character selector frame.
			cursorImages = new Image[3 + 1];

			for (int i = 0; i < 5; i++) {
				int width = stream.readByte();
				int height = stream.readByte();
				byte[] data = new byte[8 + header.length + width * height];

				// Width.
				data[2] = (byte) (width >> 8);
				// Each buffer holds two zero bytes, big-endian width and height, the type byte,
				// the palette entry count, the palette and then the pixels, and is passed as one
				// block to GameCanvas.createPngImage.
				data[3] = (byte) (width);

				// Height.
				data[4] = (byte) (height >> 8);
				data[5] = (byte) (height);

				data[6] = (byte) imageType;

				// Palette size.
				data[7] = (byte) (header.length / 3);

				System.arraycopy(header, 0, data, 8, header.length);

				for (int j = 0; j < width * height; j++) {
					data[8 + header.length + j] = stream.readByte();
				}

				if (i < 4) {
					cursorImages[i] = GameCanvas.createPngImage(data);
				} else {
					selectionImage = GameCanvas.createPngImage(data);
				}
			}

			g.setValue(10);

			for (int i = 0; i < glyphCount; i++) {
				glyphLabels[i] = stream.readUTF();

				int width = stream.readByte();

				// maxCharWidth ends as the widest glyph, used as the cell width for the bitmap
				// font.
				maxCharWidth = (byte) Math.max(maxCharWidth, width);

				byte[] data = new byte[8 + header.length + width * fontHeight];

				// Width.
				data[2] = (byte) (width >> 8);
				data[3] = (byte) width;

				// Height.
				data[4] = (byte) (fontHeight >> 8);
				data[5] = (byte) fontHeight;

				data[6] = (byte) imageType;

				// Palette size.
				data[7] = (byte) (header.length / 3);

				System.arraycopy(header, 0, data, 8, header.length);

				for (int j = 0; j < width * fontHeight; j++) {
					data[8 + header.length + j] = stream.readByte();
				}

				glyphImages[i] = GameCanvas.createPngImage(data);

				// Portrait layout also keeps a copy of each glyph made from the same data with
				// brightness adjusted by -50.
				if (screenType == 2) {
					data = GameCanvas.adjustBrightness(data, -50);

					glyphImagesAlt[i] = GameCanvas.createPngImage(data);
				}

				g.setValue(10 + (10 * ((i << 16) / glyphCount) >> 16));
			}

			stream.close();

			System.gc();
		} catch (final Exception ex) {
			// Any failure while reading the font switches to the system font.
			useLetters = true;
		}

		loadLanguageList();

		langIndex = -1;

		// Picks the language whose code occurs in the device locale; the last match wins, and a
		// code containing "en" is used only while nothing has matched yet. Example: locale "de-DE"
		// with codes en, de picks en at first, then de.
		if (this.localeNames != null) {
			// Detect current locale.
			String locale = System.getProperty("microedition.locale");

			// A device without a locale property is treated as English.
			if (locale == null) {
				locale = "en";
			}

			for (int i = 0; i < localeNames.length; i++) {
				if (locale.indexOf(localeCodes[i]) != -1 || (langIndex == -1 && localeCodes[i].indexOf("en") != -1)) {
					langIndex = i;
				}
			}

			if (langIndex == -1) {
				langIndex = 0;
			}
		}

		// Defaults apply when no saved settings can be read.
		game.soundEnabled = hasSound;
		game.vibrateEnabled = hasVibration;

		try {
			// loadRecord returns null when nothing is saved; constructing the byte stream from
			// null then throws and all defaults stay. A record cut short leaves the fields read
			// before the failure.
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(loadRecord("d")));

			langIndex = stream.readByte();

			// Without a language list only the default language file can be used, so the saved
			// index is ignored.
			if (this.localeNames == null) {
				langIndex = 0;
			}

			difficulty = stream.readByte();

			game.soundEnabled = stream.readBoolean();
			game.vibrateEnabled = stream.readBoolean();

			scores = new int[stream.readByte()];
			scoreNames = new String[scores.length];
			scoreTexts = new String[scores.length];

			for (int i = 0; i < scores.length; i++) {
				scores[i] = stream.readInt();
				scoreNames[i] = stream.readUTF();
			}

			useLetters = stream.readBoolean();

			stream.close();
		} catch (Exception e) {
		}

		// Runs after useLetters has been restored from the record, because loadLanguage compares
		// it with the font it ends up using to convert saved names.
		loadLanguage(g);

		if (splashColors != null) {
			try {
				frameImages = new Image[2][];

				int index1 = 1;

				// Count the frames of the first animation.
				while (true) {
					// Counts frames base_1.png, base_2.png and so on until a resource is missing,
					// which makes in.read throw. Example: with bsg_1 and bsg_2 present index1 ends
					// at 3, leaving slot 0 for the base image.
					try {
						InputStream in = getClass().getResourceAsStream(imageBases[0] + "_" + index1 + ".png");

						in.read();

						in.close();

						index1++;
					} catch (Exception e) {
						break;
					}
				}

				frameImages[0] = new Image[index1];

				if (preloadFrames) {
					for (int i = 1; i < index1; i++) {
						frameImages[0][i] = Image.createImage(imageBases[0] + "_" + i + ".png");

						g.setValue(40 + ((i << 16) / index1 * 20 >> 16));
					}
				}

				int index2 = 1;

				Image image;

				// Insert further numbered images after the first one.
				while (true) {
					try {
						// Each image named base0 followed by a number, such as "/bsg1.png",
						// inserts a new name into imageBases at index2 together with a one-slot
						// frame array and a colour copied from splashColors[0]; the first missing
						// image ends the loop. Example: ["/bsg", "/title"] becomes ["/bsg",
						// "/bsg1", "/title"] and colours [a, b] become [a, a, b].
						image = Image.createImage(imageBases[0] + index2 + ".png");

						Image[][] newImage = new Image[frameImages.length + 1][1];

						int[] colors = new int[splashColors.length + 1];

						colors[index2] = splashColors[0];

						colors[colors.length - 1] = splashColors[splashColors.length - 1];

						for (int i = 0; i < index2; i++) {
							newImage[i] = frameImages[i];

							colors[i] = splashColors[i];
						}

						frameImages = newImage;
						splashColors = colors;

						String[] str = new String[imageBases.length + 1];

						for (int i = 0; i < index2; i++) {
							str[i] = imageBases[i];
						}

						str[index2] = imageBases[0] + index2;

						for (int i = index2 + 1; i < str.length; i++) {
							str[i] = imageBases[i - 1];
						}

						imageBases = str;

						index2++;
					} catch (IOException e) {
						image = null;
					}

					if (image == null) {
						break;
					}
				}

				g.setValue(50);

				int index3 = 1;

				// Count the frames of the last animation.
				while (true) {
					try {
						// Frames of the last intro animation are counted the same way as those of
						// the first.
						InputStream in = getClass().getResourceAsStream(imageBases[imageBases.length - 1] + "_" + index3 + ".png");

						in.read();

						in.close();

						index3++;
					} catch (Exception e) {
						break;
					}
				}

				frameImages[frameImages.length - 1] = new Image[index3];

				if (preloadFrames) {
					for (int i = 1; i < index3; i++) {
						frameImages[frameImages.length - 1][i] = Image.createImage(imageBases[imageBases.length - 1] + "_" + i + ".png");

						g.setValue(40 + (((i << 16) / index3 * 20) >> 16));
					}
				}

				// Slot 0 of the first and last animation holds its base image, which is also used
				// as the menu background.
				frameImages[0][0] = Image.createImage(imageBases[0] + ".png");
				frameImages[frameImages.length - 1][0] = Image.createImage(imageBases[imageBases.length - 1] + ".png");

				background = frameImages[frameImages.length - 1][0];

				// The last splash colour belongs to the main menu, matching the last animation.
				backgroundColor = splashColors[frameImages.length - 1];

				// Darken each color component.
				int shade = 52428;
				int result = 0;

				// Each component keeps about a fifth of its value: 52428 / 65536 is about 0.8 and
				// is subtracted. Example: 0xFF gives 255 + (-13369140 >> 16) = 255 - 204 = 51,
				// 0x33.
				for (int i = 0; i < 3; i++) {
					int c = (backgroundColor >> (8 * (2 - i))) & 0xFF;

					c += -c * shade >> 16;

					result |= c << (8 * (2 - i));
				}

				dimColor = result;

				g.setValue(60);
			} catch (IOException e) {
			}
		}

		loadImages();

		// After menus and images are ready, the canvas prepares its own resources with the same
		// gauge.
		game.prepare(g);

		g.setValue(100);

		game.vibrate(300, false);
	}

	/**
	 * Called at the end of menu building in loadLanguage, before the list top and score table are
	 * set, so a subclass can still adjust the menus.
	 */
	public void onResourcesReady() {
	}

	private Object[] buildLeftItem(final String text, final Command cmd) {
		// Left buttons sit at x 0; mode becomes -1 when the text is wider than three sevenths of
		// the screen. Example: on a 176 px screen the limit is 176 / 7 * 3 = 75, so an 80 px label
		// gets -1.
		return new Object[]{text, new int[]{
				-6,
				0,
				game.measureWidth(text), // Width.
				0,
				game.measureWidth(text) > game.getWidth() / 7 * 3 ? -1 : 0
			}, cmd};
	}

	private Object[] buildRightItem(final String text, final Command cmd) {
		// Right buttons end at the right edge, their width capped at three sevenths of the screen.
		// Example on 176 px: a 40 px label starts at 136, a 90 px label at 176 - 75 = 101.
		return new Object[]{text, new int[]{
				-7,
				0,
				game.measureWidth(text), // Width.
				game.getWidth() - (game.measureWidth(text) < game.getWidth() / 7 * 3 ? game.measureWidth(text) : game.getWidth() / 7 * 3),
				game.measureWidth(text) > game.getWidth() / 7 * 3 ? -1 : 0
			}, cmd};
	}

	private Object buildMenu(final Image background, final String[] items, final int index, final Object[][] buttons) {
		// Each coordinate row holds an offset, width, x and mode; the result is background, items,
		// the selected index, buttons and these rows, the layout commandAction and replaceLabel
		// index into.
		final int[][] coords = new int[items.length][4];

		// Construct coordinates for menu.
		for (int i = 0; i < coords.length; i++) {
			// Width.
			coords[i][1] = game.measureWidth(items[i]);

			// Middle X.
			coords[i][2] = (game.getWidth() - coords[i][1]) / 2;

			// Landscape keeps items clear of the cursor image: an item centred closer to the edge
			// than the cursor width starts at that width with mode -1. Example: a 170 px item on
			// 176 px centres at 3 and moves to the cursor width.
			if (screenType == 1 && coords[i][2] < cursorImages[0].getWidth()) {
				coords[i][2] = cursorImages[0].getWidth();
				coords[i][3] = -1;
			}

			if (screenType == 2 && coords[i][2] < 0) {
				coords[i][2] = 0;
				coords[i][3] = -1;
			}
		}

		return new Object[]{
			background,
			items,
			new int[]{
				index
			},
			buttons,
			coords
		};
	}

	/**
	 * Load the background and create its faded version if there is no image for it.
	 */
	public final void loadImages() {
		try {
			// Only missing images are loaded, so calling this again after the background was
			// cleared restores just that image.
			if (background == null) {
				background = Image.createImage(imageBases[imageBases.length - 1] + ".png");
			}

			if (fadedBackground == null) {
				try {
					// A ready-made faded image, the last base name followed by "faded.png", takes
					// priority over computing one.
					fadedBackground = Image.createImage(imageBases[imageBases.length - 1] + "faded.png");
				} catch (IOException e) {
					int shade = 52428;
					int[] rgb = new int[background.getWidth() * background.getHeight()];

					background.getRGB(rgb, 0, background.getWidth(), 0, 0, background.getWidth(), background.getHeight());

					for (int i = 0; i < rgb.length; i++) {
						int red = rgb[i] >> 16 & 0xFF;
						int green = rgb[i] >> 8 & 0xFF;
						int blue = rgb[i] & 0xFF;

						// Each component keeps about a fifth of its value, as for dimColor, and
						// alpha is discarded because drawRGB is told not to process it.
						rgb[i] = red + (-red * shade >> 16) << 16 | green + (-green * shade >> 16) << 8 | blue + (-blue * shade >> 16);
					}

					fadedBackground = Image.createImage(background.getWidth(), background.getHeight());
					fadedBackground.getGraphics().drawRGB(rgb, 0, background.getWidth(), 0, 0, background.getWidth(), background.getHeight(), false);
				}
			}

			return;
		} catch (IOException ex) {
			return;
		}
	}

	/**
	 * Base names of the intro images.
	 */
	public String[] imageBases = {"/bsg", "/title"};

	/**
	 * Selected cell of the character selector; showState resets it to 0 before name entry and
	 * charCmd appends the character it denotes.
	 */
	public int charIndex;

	/**
	 * Paint the high score screen.
	 */
	public final void paintHighScores(Graphics g) {
		// Score texts are rebuilt only after showState marks them stale, zero-padded on the left
		// to digitCount digits. Example: 42 becomes 00042, in coded form for the bitmap font.
		if (needsRefresh) {
			String zero = game.encodeText("0", glyphLabels);

			for (int i = 0; i < scores.length; i++) {
				scoreTexts[i] = game.encodeText("" + scores[i], glyphLabels);

				while (scoreTexts[i].length() < digitCount) {
					if (!useLetters) {
						scoreTexts[i] = zero + scoreTexts[i];
					} else {
						scoreTexts[i] = "0" + scoreTexts[i];
					}
				}
			}

			needsRefresh = false;
		}

		g.setColor(dimColor);
		g.fillRect(0, 0, game.getWidth(), game.getHeight());

		if (((Object[]) game.screenData)[0] != null) {
			// The background is centred over the dim fill, so a smaller image leaves a dimColor
			// border.
			g.drawImage(((Image) ((Object[]) game.screenData)[0]), game.getWidth() / 2, game.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		}

		game.drawTextAligned(g, (String) ((Object[]) game.screenData)[1], glyphImages, game.offsetX + ((int[]) ((Object[]) game.screenData)[2])[2] + ((int[]) ((Object[]) game.screenData)[2])[0], game.offsetY, Graphics.TOP | Graphics.LEFT, glyphBox, fontBox, true);

		g.setClip(0, 0, game.getWidth(), game.getHeight());

		// Paint score list.
		int fontTop = game.offsetY + (game.getHeight() - lineHeight * scores.length - lineGap * (scores.length - 1)) / 2;

		// With the system font, boxes are drawn behind the name column, three cells wide around a
		// quarter of the width, and the score column, digitCount cells wide around three quarters.
		if (useLetters) {
			GameCanvas.drawRoundBox(g, game.offsetX + game.getWidth() / 4 - digitWidth * 3 / 2, fontTop, digitWidth * 3, lineHeight * scores.length);
			GameCanvas.drawRoundBox(g, game.offsetX + game.getWidth() - game.getWidth() / 4 - digitWidth * digitCount / 2, fontTop, digitWidth * digitCount, lineHeight * scores.length);
		}

		// Rows are centred vertically. Example: 13 rows of height 12 with gap 2 on 208 px give
		// (208 - 156 - 24) / 2 = 14. The new entry is drawn only when blinkPhase is 1 and the
		// screen has stopped sliding, so it blinks.
		for (int j = 0; j < scores.length; j++) {
			// The new entry blinks once the screen is in place.
			if (j != newScoreIndex || (game.offsetX == 0 && game.offsetY == 0 && blinkPhase == 1)) {
				// Print name.
				game.drawTextAligned(g, scoreNames[j], glyphImages, game.offsetX + game.getWidth() / 4, fontTop, Graphics.TOP | Graphics.HCENTER, false, false, false);

				// Print score.
				game.drawTextAligned(g, scoreTexts[j], glyphImages, game.offsetX + game.getWidth() - game.getWidth() / 4, fontTop, Graphics.TOP | Graphics.HCENTER, false, false, false);
			}

			fontTop += lineHeight + lineGap;
		}

		// The phase toggles on every paint once the screen is in place, so the new entry appears
		// on every other frame.
		if (game.offsetX == 0 && game.offsetY == 0) {
			blinkPhase ^= 1;
		}
	}

	/**
	 * Paint loading screen.
	 */
	public void paintProgress(Graphics g, final int value) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, game.getWidth(), game.getHeight());

		final int maxWidth = game.getWidth() - game.getWidth() / 6;
		// Fixed-point with 8 fraction bits. Example: width 176 gives maxWidth 147; value 50 gives
		// 12800 / 100 = 128, and 147 times 128 shifted by 8 is 73 px.
		final int progressWidth = (maxWidth * ((value << 8) / 100)) >> 8;
		final int progressHeight = game.getHeight() / 10;

		g.setColor(0xFF);
		// The bar is one tenth of the screen high and sits one bar height above the bottom, filled
		// blue inside a black outline of the full width.
		g.fillRect((game.getWidth() - maxWidth) >> 1, game.getHeight() - progressHeight - progressHeight, progressWidth, progressHeight);
		g.setColor(0x000000);
		g.drawRect((game.getWidth() - maxWidth) >> 1, game.getHeight() - progressHeight - progressHeight, maxWidth, progressHeight);
	}
}
