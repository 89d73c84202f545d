import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	public Command gameOverCommand		= new Command("", Command.SCREEN, 0);
	public Command levelClearedCommand	= new Command("", Command.SCREEN, 0);
	public int screenState				= 2;
	public int backKeyCode				= -6;		// key-code that leaves the waiting state
	public Object screenData;
	public static MenuMidlet app;

	public CommandListener commandListener;
	public int score;
	public boolean paused;							// game paused? cheat-code keys are entered while paused
	public boolean wrapByChar;						// allow line-wrapping by character, not just by word?
	public String[] gameTexts;

	public static Graphics currentGraphics;
	public Thread animThread;						// animation thread
	public boolean running;							// is this game-canvas currently running?
	public int activeTasks;							// number of run() calls currently in progress
	public boolean frameWaiting;					// waiting for screen to finish repainting?
	public int offsetX;								// offset for sliding animation
	public int offsetY;
	public boolean soundEnabled;					// can use sound?
	public boolean soundPlaying;					// sound being played?
	public boolean playingResource;					// sound being played a Java resource (versus a Player)?
	public boolean vibrateEnabled;					// vibration enabled?
	public int[][] cheatCodes;						// cheat-codes list
	public int[] cheatHistory;						// recent key presses
	public int cheatIndex;							// next index a key press should be recorded into

	private static long[] crcTable;					// crc32 lookup table for png creation

	public Random random = new Random();

	// constructor
	public GameCanvas()
	{
	}

	// constructor - creates a canvas representing the specified screen, presently in the middle of some operation
	private GameCanvas( int _screenState, Object _screenData )
	{
		// Used for the gauge task thread started by the loading screen. screenData is then the
		// Gauge itself.
		screenState = _screenState;
		screenData = _screenData;
	}

	// notify of entering the visible state
	public void showNotify()
	{
		// start screen animation, unless waiting or another run() is still active
		if ( screenState != 2 && activeTasks == 0 )
		{
			animThread = new Thread( this );
			// Set before start so the new thread's loop does not exit at once.
			running = true;
			animThread.start();
		}
	}

	// notify of leaving the visible state
	public void hideNotify()
	{
		// Leaving view during the waiting state on screen 9 pauses the game, unless it is already
		// paused or canGoBack refuses.
		if ( screenState == 2 && app.screenId == 9 && !paused )
		{
			if ( canGoBack() )
			{
				app.setPaused(true, false);
			}
		}
	}

	// gauge task on start-up: prepare the game
    public void prepare( Gauge g )
    {
    }

	// draw overlay on initial progress-bar/loading screen
	public void drawOverlay( Graphics g )
	{
	}

	// draw the screen
	private synchronized void renderScreen( Graphics g )
	{
		int j;

		// Any exception, for example from malformed screenData, is swallowed here, so painting
		// never propagates it.
		try
		{
			currentGraphics = g;

			// reset clip
			currentGraphics.setClip( 0, 0, getWidth(), getHeight() );

			// draw main menu
			if ( screenState == 9 )
			{
				// fill background
				if ( app.screenId == 1 )
					currentGraphics.setColor( app.backgroundColor );
				else
					currentGraphics.setColor( app.dimColor );

				currentGraphics.fillRect( 0, 0, getWidth(), getHeight() );

				// Menu screenData: [0] background image or null, [1] item strings, [2][0] selected
				// index, [3] scrolling items. [4][i] holds per-item scroll data: [0] offset, [1]
				// text width, [2] base x, [3] step.
				if ((( Object[] )screenData)[0] != null )
					currentGraphics.drawImage( ( Image )(( Object[] )screenData)[0], getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER );

				// draw menu contents - big items
				if ( app.screenType == 1 )
				{
					// The big-item clip leaves a cursor-width margin on each side for the arrows.
					currentGraphics.setClip( offsetX + app.cursorImages[0].getWidth(), offsetY + app.listTop,
											 getWidth() - app.cursorImages[0].getWidth() * 2, app.lineHeight );

					drawTextAligned( currentGraphics, (( String[] )(( Object[] )screenData)[1])[(( int[] )(( Object[] )screenData)[2])[0]],
									 app.glyphImages, offsetX + (( int[][] )(( Object[] )screenData)[4])[(( int[] )(( Object[] )screenData)[2])[0]][2] + (( int[][] )(( Object[] )screenData)[4])[(( int[] )(( Object[] )screenData)[2])[0]][0], offsetY + app.listTop, Graphics.LEFT | Graphics.TOP, app.glyphBox, app.fontBox, true );
					currentGraphics.setClip( 0, 0, getWidth(), getHeight() );

					if ((( int[] )(( Object[] )screenData)[2])[0] > 0 )
					{
						currentGraphics.drawImage( app.cursorImages[2], offsetX, offsetY + app.listTop, Graphics.LEFT | Graphics.TOP );
					}

					if ((( int[] )(( Object[] )screenData)[2])[0] < (( String[] )(( Object[] )screenData)[1]).length - 1 )
					{
						currentGraphics.drawImage( app.cursorImages[3], offsetX + getWidth(), offsetY + app.listTop, Graphics.RIGHT | Graphics.TOP );
					}
				}

				// draw menu contents - little items
				if ( app.screenType == 2 )
				{
					if ((( int[] )(( Object[] )screenData)[2])[0] > 0 )
					{
						// Neighbour items are drawn in shadedColor by swapping it into baseColor,
						// which drawTextAligned reads. The old value is restored right after.
						j = app.baseColor;
						app.baseColor = app.shadedColor;

						drawTextAligned( currentGraphics, (( String[] )(( Object[] )screenData)[1])[(( int[] )(( Object[] )screenData)[2])[0] - 1],
										 app.glyphImagesAlt, offsetX + (( int[][] )(( Object[] )screenData)[4])[(( int[] )(( Object[] )screenData)[2])[0] - 1][2] + (( int[][] )(( Object[] )screenData)[4])[(( int[] )(( Object[] )screenData)[2])[0] - 1][0], offsetY + app.listTop, Graphics.LEFT | Graphics.TOP, app.glyphBox, app.fontBox, true );

						app.baseColor = j;
					}

					if ((( int[] )(( Object[] )screenData)[2])[0] < (( String[] )(( Object[] )screenData)[1]).length - 1 )
					{
						j = app.baseColor;
						app.baseColor = app.shadedColor;

						// The next item sits two lines and two gaps below the list top; the
						// selected item sits one line and one gap below.
						drawTextAligned( currentGraphics, (( String[] )(( Object[] )screenData)[1])[(( int[] )(( Object[] )screenData)[2])[0] + 1],
										 app.glyphImagesAlt, offsetX + (( int[][] )(( Object[] )screenData)[4])[(( int[] )(( Object[] )screenData)[2])[0] + 1][2] + (( int[][] )(( Object[] )screenData)[4])[(( int[] )(( Object[] )screenData)[2])[0] + 1][0], offsetY + app.listTop + app.lineHeight * 2 + app.lineGap * 2, Graphics.LEFT | Graphics.TOP, app.glyphBox, app.fontBox, true );

						app.baseColor = j;
					}

					drawTextAligned( currentGraphics, (( String[] )(( Object[] )screenData)[1])[(( int[] )(( Object[] )screenData)[2])[0]],
									 app.glyphImages, offsetX + (( int[][] )(( Object[] )screenData)[4])[(( int[] )(( Object[] )screenData)[2])[0]][2] + (( int[][] )(( Object[] )screenData)[4])[(( int[] )(( Object[] )screenData)[2])[0]][0], offsetY + app.listTop + app.lineHeight + app.lineGap, Graphics.LEFT | Graphics.TOP, app.glyphBox, app.fontBox, true );

					if ((( int[] )(( Object[] )screenData)[2])[0] > 0 )
					{
						currentGraphics.drawImage( app.cursorImages[0], offsetX + getWidth() / 2, offsetY + app.listTop - app.cursorImages[0].getHeight(), Graphics.HCENTER | Graphics.TOP );
					}

					if ((( int[] )(( Object[] )screenData)[2])[0] < (( String[] )(( Object[] )screenData)[1]).length - 1 )
					{
						currentGraphics.drawImage( app.cursorImages[1], offsetX + getWidth() / 2, offsetY + app.listTop + app.lineHeight * 3 + app.lineGap * 2, Graphics.HCENTER | Graphics.TOP );
					}
				}

				// draw scrolling items
				drawScrollingItems( currentGraphics );
			}

			// draw misc screen
			if ( screenState == 3 )
			{
				// draw menu contents
				app.paintHighScores( currentGraphics );

				// draw scrolling items
				drawScrollingItems( currentGraphics );
			}

			// draw text-viewer
			if ( screenState == 10 )
			{
				currentGraphics.setColor( app.dimColor );
				currentGraphics.fillRect( 0, 0, getWidth(), getHeight() );

				if ((( Object[] )screenData)[0] != null )
					currentGraphics.drawImage( ( Image )(( Object[] )screenData)[0], getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER );

				// Viewer screenData: [1] title, [2] body, and [4] int data. In [4], [0] is the
				// vertical scroll (0 or negative), [1] the body height and [6] the body offset of
				// the first visible line.
				drawTextAligned( currentGraphics, ( String )(( Object[] )screenData)[1], app.glyphImages, offsetX + (( int[] )(( Object[] )screenData)[4])[4] + (( int[] )(( Object[] )screenData)[4])[2], offsetY, Graphics.LEFT | Graphics.TOP, app.glyphBox, app.fontBox, true );
				g.setClip( 0, 0, getWidth(), getHeight() );

				// draw up and down cursors, if scrolling is enabled in that direction
				if ((( int[] )(( Object[] )screenData)[4])[0] < 0 )
				{
					currentGraphics.drawImage( app.cursorImages[0], offsetX + getWidth() / 2, offsetY + app.lineHeight, Graphics.HCENTER | Graphics.TOP );
				}

				// The visible body height is the screen minus two lines, one gap and two cursor
				// heights. Example: lineHeight 20, gap 4 and 8-px cursors give 320 - 40 - 4 - 16 =
				// 260. The down cursor shows while part of the body is still below.
				if ( -(( int[] )(( Object[] )screenData)[4])[0] < (( int[] )(( Object[] )screenData)[4])[1] - ( getHeight() - app.lineHeight * 2 - app.lineGap - app.cursorImages[0].getHeight() * 2 ))
				{
					currentGraphics.drawImage( app.cursorImages[1], offsetX + getWidth() / 2, offsetY + getHeight() - app.lineHeight - app.lineGap - app.cursorImages[1].getHeight(), Graphics.HCENTER | Graphics.TOP );
				}

				// clip to the text area between the cursors
				currentGraphics.setClip( offsetX, offsetY + app.lineHeight + app.cursorImages[0].getHeight() - 2, getWidth(), getHeight() - app.lineHeight * 2 - app.lineGap - app.cursorImages[0].getHeight() * 2 + 2 );

				// scrolled body text
				drawTextAligned( currentGraphics, ( String )(( Object[] )screenData)[2], app.glyphImages, offsetX + getWidth() / 2, offsetY + app.lineHeight + app.cursorImages[0].getHeight() + (( int[] )(( Object[] )screenData)[4])[0], Graphics.HCENTER | Graphics.TOP, app.glyphBox, app.fontBox, false );

				// draw scrolling items
				drawScrollingItems( currentGraphics );
			}

			// draw on-screen character selector
			if ( screenState == 11 )
			{
				int columns, rows, left, top, selRow, selCol, index;

				currentGraphics.setColor( app.dimColor );
				currentGraphics.fillRect( 0, 0, getWidth(), getHeight() );

				if ((( Object[] )screenData)[0] != null )
				{
					currentGraphics.drawImage( ( Image )(( Object[] )screenData)[0], getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER );
				}

				// draw title
				drawTextAligned( currentGraphics, ( String )(( Object[] )screenData)[1], app.glyphImages, offsetX + (( int[] )(( Object[] )screenData)[4])[2] + (( int[] )(( Object[] )screenData)[4])[0], offsetY, Graphics.LEFT | Graphics.TOP, app.glyphBox, app.fontBox, true );

				// number of characters per row and number of rows
				columns = getWidth() / app.digitWidth;

				if ( !app.useLetters )
				{
					// Rows round up. Example: 40 glyphs at 12 per row give 4 rows.
					rows = app.glyphImages.length / columns;
					if ( rows * columns != app.glyphImages.length )
						rows++;
				}
				else
				{
					rows = app.glyphChars.length / columns;
					if ( rows * columns != app.glyphChars.length )
						rows++;
				}

				left = ( getWidth() - columns * app.digitWidth ) / 2;
				top = app.lineHeight + app.lineGap + ( getHeight() - app.lineHeight * 3 - app.lineGap * 3 - rows * app.lineHeight ) / 2;
				// charIndex is a row-major index into this grid.
				selRow = app.charIndex / columns;
				selCol = app.charIndex - columns * selRow;

				// keep the selected row on screen
				if ( top < app.lineHeight + app.lineGap )
					top = app.lineHeight + app.lineGap + ( app.selectionImage.getHeight() - app.lineHeight ) / 2;

				// If the selection's lower edge would fall below the result line, the grid is
				// pulled up so the selection stays visible.
				if ( top + selRow * app.lineHeight + app.lineHeight / 2 + app.selectionImage.getHeight() / 2 > getHeight() - app.lineHeight * 2 - app.lineGap * 2 )
					top = getHeight() - app.lineHeight * 2 - app.lineGap * 2 - ( selRow * app.lineHeight + app.lineHeight / 2 + app.selectionImage.getHeight() / 2 );

				currentGraphics.setClip( offsetX, offsetY + app.lineHeight + app.lineGap, getWidth(), getHeight() - app.lineHeight * 3 - app.lineGap * 3 );

				if ( app.useLetters )
				{
					drawRoundBox( currentGraphics, offsetX + left, offsetY + top, columns * app.digitWidth, rows * app.lineHeight );
					currentGraphics.setColor( app.baseColor );
				}

				// draw character list
				index = 0;

				for( int row = 0; row < rows; row++ )
				{
					for ( int col = 0; col < columns; col++ )
					{
						// Cells past the end of the set in the last row stay empty but still
						// advance index.
						if ( !app.useLetters && index < app.glyphImages.length )
							currentGraphics.drawImage( app.glyphImages[index], offsetX + left + col * app.digitWidth + app.digitWidth / 2, offsetY + top + row * app.lineHeight, Graphics.HCENTER | Graphics.TOP );
						else if ( app.useLetters && index < app.glyphChars.length )
							currentGraphics.drawChar( app.glyphChars[index], offsetX + left + col * app.digitWidth + app.digitWidth / 2, offsetY + top + row * app.lineHeight, Graphics.HCENTER | Graphics.TOP );

						index++;
					}
				}

				// draw selection cursor
				if ( !app.useLetters )
					currentGraphics.drawImage( app.selectionImage, offsetX + left + selCol * app.digitWidth + app.digitWidth / 2, offsetY + top + selRow * app.lineHeight + app.lineHeight / 2, Graphics.HCENTER | Graphics.VCENTER );
				else
					currentGraphics.drawRect( offsetX + left + selCol * app.digitWidth + app.digitWidth / 2 - app.digitWidth / 2 - 1, offsetY + top + selRow * app.lineHeight + app.lineHeight / 2 - app.lineHeight / 2 - 1, app.digitWidth + 1, app.lineHeight + 1 );

				// draw scrolling items
				drawScrollingItems( currentGraphics );

				// draw result
				drawTextAligned( currentGraphics, ( String )(( Object[] )screenData)[2], app.glyphImages, offsetX + getWidth() / 2, offsetY + getHeight() - app.lineHeight * 2 - app.lineGap, Graphics.HCENTER | Graphics.TOP, app.glyphBox, app.fontBox, true );
			}

			if ( screenState == 12 )
			{
				// draw overlay on initial progress-bar/loading screen
				if ( app.nextState == 9 )
					drawOverlay( currentGraphics );
				else
					app.paintProgress( currentGraphics, ( ( Gauge )(( Object[] )screenData)[0] ).getValue() );
			}

			// draw splash screen
			if ( screenState == 1 )
			{
				// Splash screenData: [0] frames per splash, [1] background colour per splash, [2]
				// {splash index, pause ms, frame index, skip flag}.
				currentGraphics.setColor(((int[])(( Object[] )screenData)[1])[(( int[] )(( Object[] )screenData)[2])[0]]);
				currentGraphics.fillRect( 0, 0, getWidth(), getHeight() );

				if ((( int[] )(( Object[] )screenData)[2])[0] > 0 )		// remove previous splash from memory
				{
					(( Image[][] )(( Object[] )screenData)[0])[(( int[] )(( Object[] )screenData)[2])[0] - 1][(( int[] )(( Object[] )screenData)[2])[2]] = null;
				}

				if ((( Image[][] )(( Object[] )screenData)[0])[(( int[] )(( Object[] )screenData)[2])[0]][(( int[] )(( Object[] )screenData)[2])[2]] == null )		// in case memory was freed during animation
				{
					// Frame 0 loads base.png; later frames load base_N.png.
					try
					{
						(( Image[][] )(( Object[] )screenData)[0])[(( int[] )(( Object[] )screenData)[2])[0]][(( int[] )(( Object[] )screenData)[2])[2]] = Image.createImage( app.imageBases[(( int[] )(( Object[] )screenData)[2])[0]] + ((( int[] )(( Object[] )screenData)[2])[2] > 0 ? "_" + (( int[] )(( Object[] )screenData)[2])[2] : "" ) + ".png" );
					}
					catch( IOException e ) { }
				}

				currentGraphics.drawImage( (( Image[][] )(( Object[] )screenData)[0])[(( int[] )(( Object[] )screenData)[2])[0]][(( int[] )(( Object[] )screenData)[2])[2]], offsetX + getWidth() / 2, offsetY + getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER );
			}
		}
		catch( Exception e ) { }

		// Cleared after the catch, so a failed paint still releases threads waiting in
		// waitForFrame or run().
		frameWaiting = false;
	}

	// draw the screen
	public void paint( Graphics g )
	{
		renderScreen( g );
	}

	// draw the scrolling items
	private void drawScrollingItems( Graphics g )
	{
		for( int i = 0; i < (( Object[][] )(( Object[] )screenData)[3]).length; i++ )
		{
			// Each scrolling item is {text, int data, Command}. data holds [0] key code, [1]
			// scroll offset, [2] text width, [3] x, [4] step. The clip is 3/7 of the width,
			// divided first: 240 gives 34 * 3 = 102.
			g.setClip( offsetX + (( int[] )(( Object[][] )(( Object[] )screenData)[3])[i][1])[3], offsetY + getHeight() - app.lineHeight, getWidth() / 7 * 3, app.lineHeight );
			drawTextAligned( g, ( String )(( Object[][] )(( Object[] )screenData)[3])[i][0], app.glyphImages, offsetX + (( int[] )(( Object[][] )(( Object[] )screenData)[3])[i][1])[3] + (( int[] )(( Object[][] )(( Object[] )screenData)[3])[i][1])[1], offsetY + getHeight() - app.lineHeight, Graphics.LEFT | Graphics.TOP, app.glyphBox, app.fontBox, true );
			g.setClip( 0, 0, getWidth(), getHeight() );
		}
	}

	// update scrolling text
	private void updateScrolling()
	{
		for( int i = 0; i < (( Object[][] )(( Object[] )screenData)[3]).length; i++ )
		{
			for ( int j = 0; j < 3; j++ )
			{
				if ((( int[] )(( Object[][] )(( Object[] )screenData)[3])[i][1])[4] != 0 )
				{
					(( int[] )(( Object[][] )(( Object[] )screenData)[3])[i][1])[1] += (( int[] )(( Object[][] )(( Object[] )screenData)[3])[i][1])[4];

					// Same back-and-forth as the menu items, bounded by the 3/7 clip width. Exact
					// equality is required here too.
					if ((( int[] )(( Object[][] )(( Object[] )screenData)[3])[i][1])[1] == 0 ||
						(( int[] )(( Object[][] )(( Object[] )screenData)[3])[i][1])[1] + (( int[] )(( Object[][] )(( Object[] )screenData)[3])[i][1])[2] == getWidth() / 7 * 3 )
						(( int[] )(( Object[][] )(( Object[] )screenData)[3])[i][1])[4] = -(( int[] )(( Object[][] )(( Object[] )screenData)[3])[i][1])[4];
				}
			}
		}
	}

	// draw a rounded box
	public static void drawRoundBox( Graphics g, int x, int y, int l, int h )
	{
		// The edge box reaches 2 px above and below and boxPadding/2 to each side. The inner box
		// is inset by 1 px, leaving a 1-px border.
		g.setColor( app.boxEdgeColor );

		g.fillRoundRect( x - app.boxPadding / 2, y - 2, l + app.boxPadding, h + 4,
						 app.boxPadding, app.boxPadding );

		g.setColor( app.boxColor );

		g.fillRoundRect( x - app.boxPadding / 2 + 1, y - 1, l + app.boxPadding - 2, h + 2,
						 app.boxPadding, app.boxPadding );
	}

	// slide vertically
	private void slideVertical( int start, int addend, int multiplier )
	{
		long t;

		while( start > 0 && start < 1000 )
		{
			t = System.currentTimeMillis();

			// start is progress in thousandths. Converting it to 16.16 fixed point and squaring
			// gives an ease curve. Example: start 500 becomes 32768, squaring and shifting gives
			// 16384, so on a 320-px screen the offset is 320 * 16384 / 65536 = 80 px.
			offsetY = multiplier * addend *
					  ( getHeight() * ( int )( ( ( ( long )start * 65536L / 1000L ) *
							  ( ( long )start * 65536L / 1000L ) ) / 65536L ) / 65536 );

			waitForFrame();

			// Progress advances by elapsed milliseconds, so a slide takes about a second whatever
			// the frame rate. The loop ends once start leaves 1..999.
			start += addend * ( int )( System.currentTimeMillis() - t );
		}
	}

	// slide horizontally
	private void slideHorizontal( int start, int addend, int multiplier )
	{
		long t;

		while( start > 0 && start < 1000 )
		{
			t = System.currentTimeMillis();

			// Same easing as slideVertical, applied to the width.
			offsetX = multiplier * addend *
					  ( getWidth() * ( int )( ( ( ( long )start * 65536L / 1000L ) *
							  ( ( long )start * 65536L / 1000L ) ) / 65536L ) / 65536 );

			waitForFrame();

			start += addend * ( int )( System.currentTimeMillis() - t );
		}
	}

	// screen-transition: slide in from a random direction
	private void randomTransitionIn()
	{
		offsetX = 0;
		offsetY = 0;

		switch ( nextRandom( 4 ))
		{
			// Starting at 999 with addend -1 runs the offset down toward 0, which slides the
			// screen in. multiplier picks the side.
			case 0: slideVertical( 999, -1, -1 ); break;
			case 1: slideVertical( 999, -1, 1 ); break;
			case 2: slideHorizontal( 999, -1, -1 ); break;
			case 3: slideHorizontal( 999, -1, 1 ); break;
		}

		offsetX = 0;
		offsetY = 0;
	}

	// screen-transition: slide out in a random direction
	private void randomTransitionOut()
	{
		switch ( nextRandom( 4 ))
		{
			case 0: slideVertical( 1, 1, -1 ); break;
			case 1: slideVertical( 1, 1, 1 ); break;
			case 2: slideHorizontal( 1, 1, -1 ); break;
			case 3: slideHorizontal( 1, 1, 1 ); break;
		}

		// The offsets are left at full size so this screen stays out of view until the next state
		// paints.
		offsetX = getWidth();
		offsetY = getHeight();
	}

	// helper function to wait for a new frame to be rendered
	private void waitForFrame()
	{
		// Set before repaint so that a paint finishing before the loop starts is not missed.
		// renderScreen clears it.
		frameWaiting = true;

		repaint();

		try
		{
			while ( frameWaiting ) {	Thread.sleep( 16 ); }		// wait for one frame to be drawn
		}
		catch( InterruptedException e ) { }
	}

	// runs the current screen's animation or background task
	public void run()
	{
		// Counts runs in progress so showNotify does not start a second animation thread while
		// this one is active.
		activeTasks++;

		// draw loading-images
		if ( screenState == 12 )
		{
			// run the actual task in a separate thread while the gauge is shown
			new Thread( new GameCanvas( (( int[] )(( Object[] )screenData)[1])[0], (( Object[] )screenData)[0] ) ).start();

			// repaint until the gauge is full
			while ( running )
			{
				// The child canvas started above gets the gauge as its screenData and the task
				// state from [1][0], and its run() performs that task. Gauge states skip showState
				// at the end, so only this loader advances the screen.
				repaint();

				try { Thread.sleep( 200 ); } catch( InterruptedException e ) { }

				// Polling stops only once the task sets the gauge to 100.
				if ( (( Gauge )(( Object[] )screenData)[0]).getValue() == 100 )
					running = false;
			}

			repaint();

			// One more frame after the last repaint lets the full gauge show before moving on.
			try { Thread.sleep( 200 ); } catch( InterruptedException e ) { }

			// do next action
			app.nextState = (( int[] )(( Object[] )screenData)[1])[1];
		}

		// draw splash screen
		if ( screenState == 1 )
		{
			// For each splash the [2] state is reset: [0] splash, [2] frame, [3] skip flag set by
			// keyPressed.
			for( int j = 0; j < (( Image[][] )(( Object[] )screenData)[0]).length; j++ )		// loop through splashes
			{
				(( int[] )(( Object[] )screenData)[2])[0] = j;
				(( int[] )(( Object[] )screenData)[2])[2] = 0;
				(( int[] )(( Object[] )screenData)[2])[3] = 0;

				waitForFrame();

				if ( MenuMidlet.transitionMode == 3 )		// slide a random direction
					randomTransitionIn();

				try
				{
					// Frame 0 is drawn before this loop and each pass loads frame i + 1, hence
					// length - 1 passes.
					for( int i = 0; i < (( Image[][] )(( Object[] )screenData)[0])[(( int[] )(( Object[] )screenData)[2])[0]].length - 1; i++ )
					{
						if ((( int[] )(( Object[] )screenData)[2])[3] == 1 )		// key pressed: skip to last frame
						{
							// Jumping i to the last index ends the loop after this pass.
							i = (( Image[][] )(( Object[] )screenData)[0])[(( int[] )(( Object[] )screenData)[2])[0]].length - 1;
							(( int[] )(( Object[] )screenData)[2])[2] = i;

							if ((( Image[][] )(( Object[] )screenData)[0])[(( int[] )(( Object[] )screenData)[2])[0]][(( int[] )(( Object[] )screenData)[2])[2]] == null )
							{
								(( Image[][] )(( Object[] )screenData)[0])[(( int[] )(( Object[] )screenData)[2])[0]][(( int[] )(( Object[] )screenData)[2])[2]] = Image.createImage( app.imageBases[j] + "_" + i + ".png" );
							}
						}
						else
						{
							long t = System.currentTimeMillis();

							(( Image[][] )(( Object[] )screenData)[0])[(( int[] )(( Object[] )screenData)[2])[0]][(( int[] )(( Object[] )screenData)[2])[2]] = null;
							// The previous frame is released and collected before the next is
							// decoded, so only one frame of a splash is held at a time.
							System.gc();
							(( int[] )(( Object[] )screenData)[2])[2]++;

							if ((( Image[][] )(( Object[] )screenData)[0])[(( int[] )(( Object[] )screenData)[2])[0]][(( int[] )(( Object[] )screenData)[2])[2]] == null )		// in case memory was freed during animation
							{
								(( Image[][] )(( Object[] )screenData)[0])[(( int[] )(( Object[] )screenData)[2])[0]][(( int[] )(( Object[] )screenData)[2])[2]] = Image.createImage( app.imageBases[j] + "_" + ( i + 1 ) + ".png" );
							}

							waitForFrame();

							// Frames are paced at 200 ms including load and paint time. An overrun
							// still sleeps 1 ms.
							int l = 200 - ( int )( System.currentTimeMillis() - t );

							if ( l < 0 )
								l = 1;

							try { Thread.sleep( l ); } catch( InterruptedException e ) { }
						}
					}
				}
				catch (java.io.IOException e) { }

				// pause after splash
				repaint();

				try { Thread.sleep(((int[])(( Object[] )screenData)[2])[1] ); } catch( InterruptedException e ) { }

				// There is no slide-out after the last splash; the next state follows directly.
				if ( j < (( Image[][] )(( Object[] )screenData)[0]).length - 1 && MenuMidlet.transitionMode == 3 )
					randomTransitionOut();
			}

			app.nextState = 1;

			// is app to be localised: yes?
			if ( app.localeNames != null )
			{
				try		// attempt to read previous locale
				{
					// Only whether record "d" exists and yields a byte matters. Any failure sends
					// the player to language selection.
					DataInputStream dis = new DataInputStream( new ByteArrayInputStream( MenuMidlet.loadRecord( "d" ) ));

					dis.readByte();

					dis.close();
				}
				catch( Exception e )		// if error reading record, start select-language screen
				{
					app.nextState = 11;
				}
			}
		}

		// index of the scrolling-data array and offset of the scrolled item within it
		int j = -1;
		// j selects an int array in screenData and k the start of the title scroll entry within
		// it: [k] offset, [k+1] width, [k+3] step.
		int k = 0;

		// draw main menu
		if ( screenState == 9 )
		{
			// create images on-the-fly if necessary
			if ( app.pendingAction == 9 )
			{
				app.processPending();

				app.loadImages();

				(( Object[] )screenData)[0] = app.background;
			}

			if ( MenuMidlet.transitionMode == 3 )		// slide a random direction
				randomTransitionIn();

			int width = getWidth();

			// leave room for the left and right cursors in the big menu
			if ( app.screenType == 1 )
				width -= app.cursorImages[0].getWidth() * 2;

			// animate until stopped
			while ( running )
			{
				// update scrolling text
				for( int i = 0; i < (( String[] )(( Object[] )screenData)[1]).length; i++ )
				{
					// Each frame steps a too-wide item's offset three times. The step flips at
					// offset 0 or when the right edge meets the area width. Equality is tested, so
					// the offset must land exactly on both bounds.
					for ( int r = 0; r < 3; r++ )
					{
						if ((( int[][] )(( Object[] )screenData)[4])[i][3] != 0 )
						{
							(( int[][] )(( Object[] )screenData)[4])[i][0] += (( int[][] )(( Object[] )screenData)[4])[i][3];

							if ((( int[][] )(( Object[] )screenData)[4])[i][0] == 0 ||
								(( int[][] )(( Object[] )screenData)[4])[i][0] + (( int[][] )(( Object[] )screenData)[4])[i][1] == width )
								(( int[][] )(( Object[] )screenData)[4])[i][3] = -(( int[][] )(( Object[] )screenData)[4])[i][3];
						}
					}
				}

				frameWaiting = true;

				updateScrolling();

				repaint();

				// wait for screen to finish drawing
				try
				{
					// Polled every 200 ms here, against 16 ms in waitForFrame.
					while ( frameWaiting ) {	Thread.sleep( 200 ); }		// wait for one frame to be drawn
				}
				catch( InterruptedException e ) { }
			}
		}

		// draw misc or text-viewer screen
		if ( screenState == 3 )
		{
			if ( MenuMidlet.transitionMode == 3 )		// slide a random direction
				randomTransitionIn();

			j = 2;
		}

		if ( screenState == 10 )
		{
			if ( MenuMidlet.transitionMode == 3 )		// slide a random direction
				randomTransitionIn();

			j = 4;
			k = 2;
		}

		// prepare to draw on-screen character selector
		if ( screenState == 11 )
		{
			app.processPending();
			app.loadImages();

			(( Object[] )screenData)[0] = app.fadedBackground;

			if ( MenuMidlet.transitionMode == 3 )		// slide a random direction
				randomTransitionIn();

			j = 4;
			k = 0;
		}

		if ( j != -1 )
		{
			while ( running )
			{
				// update scrolling text
				for ( int r = 0; r < 3; r++ )
				{
					if ((( int[] )(( Object[] )screenData)[j])[k + 3] != 0 )
					{
						(( int[] )(( Object[] )screenData)[j])[k] += (( int[] )(( Object[] )screenData)[j])[k + 3];

						if ((( int[] )(( Object[] )screenData)[j])[k] == 0 ||
							(( int[] )(( Object[] )screenData)[j])[k] + (( int[] )(( Object[] )screenData)[j])[k + 1] == getWidth() )
							(( int[] )(( Object[] )screenData)[j])[k + 3] = -(( int[] )(( Object[] )screenData)[j])[k + 3];
					}
				}

				frameWaiting = true;

				updateScrolling();

				repaint();

				// wait for screen to finish drawing
				try
				{
					while ( frameWaiting ) {	Thread.sleep( 200 ); }		// wait for one frame to be drawn
				}
				catch( InterruptedException e ) { }
			}
		}

		if ( screenState == 9 && MenuMidlet.transitionMode == 3 )		// slide a random direction
			randomTransitionOut();

		if (( screenState == 3 || screenState == 10 || screenState == 11 ) && MenuMidlet.transitionMode == 3 )		// slide a random direction
			randomTransitionOut();

		if ( screenState == 4 )
			app.game.newGame(( Gauge )screenData );

		if ( screenState == 5 )
			app.game.nextLevel(( Gauge )screenData );

		// restore a saved game; can throw exceptions
		if ( screenState == 6 )
		{
			try
			{
				// A restore that throws deletes the save store and drops the strings[1] menu item,
				// so that save is not offered again.
				app.game.restoreData( MenuMidlet.loadRecord( "s" ), ( Gauge )screenData );
			}
			catch( Exception e )
			{
				// remove saved-file
				try { RecordStore.deleteRecordStore( "s" ); } catch( Exception e2 ) { }

				// remove the matching main-menu item
				app.mainItems = app.removeString( app.mainItems, app.strings[1] );
			}
		}

		if ( screenState == 7 )
		{
			app.game.onSaveStart();

			// save game and add the matching main-menu item if not already present
			if ( MenuMidlet.saveRecord( "s", app.game.getSaveData() ) )
			{
				// The item goes to the top of the menu, only after a successful save and only
				// once.
				if ( MenuMidlet.indexOfString( app.mainItems, app.strings[1] ) == -1 )
					app.mainItems = MenuMidlet.insertString( app.mainItems, app.strings[1], 0 );
			}

			(( Gauge )screenData).setValue( 100 );

			app.game.onFinish();
		}

		if ( screenState == 8 )
			app.loadResources((Gauge)screenData);

		if ( screenState == 13 )
		{
			app.loadLanguage(( Gauge )screenData );

			(( Gauge )screenData).setValue( 100 );
		}

		// Dropped before showState and processPending, so a showNotify reached from them is not
		// blocked by this run.
		activeTasks--;

		// if not running a gauge task, show the next state and perform any pending actions
		if ( screenState != 4 && screenState != 5 && screenState != 6 && screenState != 7 &&
		 screenState != 8 && screenState != 13 )
		{
			// Gauge states run in the child canvas started by the loading screen, which moves on
			// by itself.
			app.showState();

			app.processPending();
		}
	}

	// try and trigger a command based on the key pressed
	private boolean dispatchKeyCommand( int keyCode )
	{
		for( int i = 0; i < (( Object[][] )(( Object[] )screenData)[3]).length; i++ )
		{
			try
			{
				// An item bound to -6 also fires on FIRE or key 5. The first matching item wins.
				if ( keyCode == (( int[] )(( Object[][] )(( Object[] )screenData)[3])[i][1])[0] ||
					 ( getGameAction( keyCode ) == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 ) && (( int[] )(( Object[][] )(( Object[] )screenData)[3])[i][1])[0] == -6 )
				{
					app.commandAction(( Command )(( Object[][] )(( Object[] )screenData)[3])[i][2], this );
					return true;
				}
			}
			catch( Exception e ) { }
		}

		return false;
	}

	// process key press
	public void keyPressed( int keyCode )
	{
		int j;
		String s;
		boolean handled;

		// While no animation runs, only the waiting-state back key below is handled.
		if ( running )
		{
			// This only sets the skip flag; the splash loop in run() acts on it.
			if ( screenState == 1 )
				(( int[] )(( Object[] )screenData)[2])[3] = 1;

			if ( screenState == 9 || screenState == 10 || screenState == 3 || screenState == 11 )
			{
				handled = dispatchKeyCommand( keyCode );

				// menu navigation
				if ( screenState == 9 && !handled )
				{
					if (( app.screenType == 1 && ( getGameAction( keyCode ) == Canvas.LEFT || keyCode == Canvas.KEY_NUM4 )) ||
						( app.screenType == 2 && ( getGameAction( keyCode ) == Canvas.UP || keyCode == Canvas.KEY_NUM2 )))
					{
						if ((( int[] )(( Object[] )screenData)[2])[0] > 0 )
							(( int[] )(( Object[] )screenData)[2])[0]--;
					}

					if (( app.screenType == 1 && ( getGameAction( keyCode ) == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6 )) ||
						( app.screenType == 2 && ( getGameAction( keyCode ) == Canvas.DOWN || keyCode == Canvas.KEY_NUM8 )))
					{
						if ((( int[] )(( Object[] )screenData)[2])[0] < (( String[] )(( Object[] )screenData)[1]).length - 1 )
							(( int[] )(( Object[] )screenData)[2])[0]++;
					}
				}

				// scrolling text-viewer
				if ( screenState == 10 && !handled )
				{
					if (( getGameAction( keyCode ) == Canvas.UP || keyCode == Canvas.KEY_NUM2 ) && (( int[] )(( Object[] )screenData)[4])[0] < 0 )		// up
					{
						// [4][6] is the body offset of the top visible line. Moving up finds the
						// line break before it and scrolls down by that line's height plus a gap.
						j = (( int[] )(( Object[] )screenData)[4])[6];
						s = (( String )(( Object[] )screenData)[2]).substring( 0, j - 1 );
						(( int[] )(( Object[] )screenData)[4])[6] = ( s.lastIndexOf( app.lineBreakChar ) != -1 ? s.lastIndexOf( app.lineBreakChar ) + 1 : 0 );
						(( int[] )(( Object[] )screenData)[4])[0] += measureHeight((( String )(( Object[] )screenData)[2]).substring( (( int[] )(( Object[] )screenData)[4])[6], j - 1 )) + app.lineGap;		// positive to shift down on screen
					}

					if (( getGameAction( keyCode ) == Canvas.DOWN || keyCode == Canvas.KEY_NUM8 ) && -(( int[] )(( Object[] )screenData)[4])[0] < (( int[] )(( Object[] )screenData)[4])[1] - ( getHeight() - app.lineHeight * 2 - app.lineGap - app.cursorImages[0].getHeight() * 2 ))		// down
					{
						// Moving down advances [4][6] past the next line break and scrolls up by
						// that line's height plus a gap. It is allowed only while part of the body
						// is still below.
						j = (( int[] )(( Object[] )screenData)[4])[6];
						s = (( String )(( Object[] )screenData)[2]).substring( j );
						(( int[] )(( Object[] )screenData)[4])[6] += ( s.indexOf( app.lineBreakChar ) != -1 ? s.indexOf( app.lineBreakChar ) + 1 : s.length() - 1 );
						(( int[] )(( Object[] )screenData)[4])[0] -= measureHeight((( String )(( Object[] )screenData)[2]).substring( j, (( int[] )(( Object[] )screenData)[4])[6] - 1 )) + app.lineGap;		// negative to shift up on screen
					}
				}

				// character selector
				if ( screenState == 11 && !handled )
				{
					if ( getGameAction( keyCode ) == Canvas.UP || keyCode == Canvas.KEY_NUM2 )			// up
					{
						// Up and down move one grid row, getWidth() / digitWidth cells, which
						// matches the renderer's column count.
						if ( app.charIndex - getWidth() / app.digitWidth >= 0 )
							app.charIndex -= getWidth() / app.digitWidth;
					}

					if ( getGameAction( keyCode ) == Canvas.DOWN || keyCode == Canvas.KEY_NUM8 )		// down
					{
						if ( app.charIndex + getWidth() / app.digitWidth < ( app.useLetters ? app.glyphChars.length : app.glyphImages.length ))
							app.charIndex += getWidth() / app.digitWidth;
					}

					if ( getGameAction( keyCode ) == Canvas.LEFT || keyCode == Canvas.KEY_NUM4 )		// left
					{
						if ( app.charIndex > 0 )
							app.charIndex--;
					}

					if ( app.charIndex + 1 < ( app.useLetters ? app.glyphChars.length : app.glyphImages.length ))
					{
						if ( getGameAction( keyCode ) == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6 )		// right
							app.charIndex++;
					}
				}
			}
		}

		// The waiting state reacts only to backKeyCode, and only when canGoBack allows it.
		if ( screenState == 2 && keyCode == backKeyCode )
		{
			if ( canGoBack() )
			{
				app.nextState = 2;

				app.showState();
			}
		}
	}

	// may the waiting screen be left?
	public boolean canGoBack()
	{
		// Returns false here, so neither the back key nor the hideNotify pause acts unless
		// overridden.
		return false;
	}

	// gauge task: new game
	public void newGame(Gauge g)
	{
	}

	// save-game store operation starting
	public void onSaveStart()
	{
	}

	// gauge task: next level
	public void nextLevel(Gauge g)
	{
	}

	// after-save setup
	public void onFinish()
	{
	}

	// get data buffer to write to storage
	public byte[] getSaveData()
	{
		return null;
	}

	// restore application state from save-data
	public void restoreData(byte[] b, Gauge g) throws Exception
	{
	}

	public final void playSound( Object res )
	{
		try
		{
			// One sound plays at a time; a request while one is playing is dropped.
			if ( soundEnabled && !soundPlaying )
			{
				if ( res instanceof String )		// resource path: create a player for the resource
				{
					playingResource = true;

					Player p = null;

					// Only a .wav suffix is played as WAV; anything else is handed over as MIDI.
					if ((( String )res ).endsWith( ".wav" ))
						p = Manager.createPlayer( this.getClass().getResourceAsStream( "/" + res ), "audio/x-wav" );
					else
						p = Manager.createPlayer( this.getClass().getResourceAsStream( "/" + res ), "audio/midi" );

					p.addPlayerListener( this );
					// A player that fails to start is closed before rethrowing, and the outer
					// catch leaves soundPlaying false.
					try { p.start(); } catch( Exception e ) { p.close(); throw e; }
				}
				else if ( res instanceof Player )
				{
					// The listener is removed before being added again, so a reused Player never
					// notifies twice.
					playingResource = false;

					(( Player )res ).removePlayerListener( this );
					(( Player )res ).addPlayerListener( this );
					(( Player )res ).start();
				}

				soundPlaying = true;
			}
		}
		catch( Exception e )
		{
			soundPlaying = false;
		}
	}

	public final synchronized void playerUpdate( Player player, String event, Object eventData )
	{
		// Only players created here from resources are closed. A passed-in Player stays open for
		// reuse.
		if ( event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED )
		{
			// release resource after playing
			if ( playingResource )
				player.close();

			soundPlaying = false;
		}
	}

	public final void vibrateFor( int pattern, int ms )
	{
		vibrate( ms, false );
	}

	public final void vibrate( int ms, boolean force )
	{
		try
		{
			// force vibrates even when vibration is turned off. Failures are ignored.
			if ( vibrateEnabled || force )
				app.display.vibrate( ms );
		}
		catch( Exception e ) { }
	}

	// escape character: parse the two-digit escape value
	private static int parseEscapeCode( String s, int i )
	{
		// Returns -1 when fewer than two characters follow i or they are not a number. Example:
		// "#07" gives 7.
		int l = -1;

		try { l = Integer.parseInt( s.substring( i + 1, i + 3 )); } catch( Exception e ) { }

		return l;
	}

	// create encoded version of a string, with a character set array passed as an argument
	public final String encodeText( String strUncoded, String[] chars )
	{
		String strCoded = "";
		boolean parsed;

		if ( !app.useLetters )
		{
			for( int i = 0; i < strUncoded.length(); i++ )
			{
				char c = strUncoded.charAt( i );

				if ( c == ' ' )
					strCoded += '\uffff';
				else if (( c == '\r' || c == '\n' ))
					strCoded += '\ufffe';
				else if ( c == '#' && parseEscapeCode( strUncoded, i ) != -1 )		// escape character: keep escape value
				{
					strCoded += "\ufffd" + strUncoded.charAt( i + 1 ) + "" + strUncoded.charAt( i + 2 );
					i += 2;
				}
				else
				{
					// find the character set containing the character
					parsed = false;

					for( char k = 0; k < chars.length; k++ )
					{
						if ( chars[k].indexOf( c ) == -1 )
							continue;

						strCoded += k;
						parsed = true;

						// '##' writes one '#' glyph and consumes the second '#'.
						if ( c == '#' && i + 1 < strUncoded.length() && strUncoded.charAt( i + 1 ) == '#' )
							i++;

						break;
					}

					// A character found in no set switches the whole app to font mode. That
					// character is left out of the string returned here.
					if ( !parsed )
						app.useLetters = true;
				}
			}

			return strCoded;
		}
		else
		{
			String altCoding = "";

			while( strUncoded.indexOf( "#" ) != -1 )
			{
				altCoding += strUncoded.substring( 0, strUncoded.indexOf( "#" ));

				if ( parseEscapeCode( strUncoded, strUncoded.indexOf( "#" )) != -1 )		// escape character: keep escape value
				{
					altCoding += '\ufffd' + strUncoded.substring( strUncoded.indexOf( "#" ) + 1, strUncoded.indexOf( "#" ) + 3 );
					strUncoded = strUncoded.substring( strUncoded.indexOf( "#" ) + 3 );
				}
				else
				{
					altCoding += "#";
					strUncoded = strUncoded.substring( strUncoded.indexOf( "#" ) + 1 );
				}
			}

			altCoding += strUncoded;

			return altCoding;
		}
	}

	// get total width of some coded text, in pixels
	public final int measureWidth( String strCoded )
	{
		int i;

		if ( !app.useLetters )
		{
			char c;
			int w, maxW;

			w = maxW = 0;

			for( i = 0; i < strCoded.length(); i++ )
			{
				c = strCoded.charAt( i );

				if ( c == '\uffff' )
					w += app.spaceWidth;
				else if ( c == '\ufffe' )
				{
					maxW = Math.max( maxW, w );
					w = 0;
				}
				else if ( c == '\ufffd' )
				{
					// Glyphs and images add padX between items and 1 px after the last. An escape
					// spans the marker plus two digits, hence i += 2.
					w += app.embeddedImages[parseEscapeCode( strCoded, i )].getWidth() + ( i < strCoded.length() - 1 ? app.padX : 1 );
					i += 2;
				}
				else
					w += app.glyphImages[strCoded.charAt( i )].getWidth() + ( i < strCoded.length() - 1 ? app.padX : 1 );
			}

			return Math.max( maxW, w );
		}
		else
		{
			String strUncoded;
			String s;
			int maxW = 0;

			// The appended newline makes the loop handle the last line like the others.
			strUncoded = strCoded + "\n";

			while ( strUncoded.indexOf( "\n" ) != -1 )
			{
				i = 0;
				s = strUncoded.substring( 0, strUncoded.indexOf( "\n" ));

				// step through segment using embedded images
				if ( s.indexOf( '\ufffd' ) != -1 )
				{
					while ( s.indexOf( '\ufffd' ) != -1 )
					{
						i += app.font.stringWidth( s.substring( 0, s.indexOf( '\ufffd' ))) + app.embeddedImages[parseEscapeCode( s, s.indexOf( '\ufffd' ))].getWidth();
						// +3 skips the marker and its two digits.
						s = s.substring( s.indexOf( '\ufffd' ) + 3 );

						if ( s.length() > 0 )
							i += app.padX;
					}

					i += app.font.stringWidth( s );
				}
				else		// segment without embedded images
					i = app.font.stringWidth( s );

				maxW = Math.max( maxW, i );

				strUncoded = strUncoded.substring( strUncoded.indexOf( "\n" ) + 1 );
			}

			return maxW;
		}
	}

	// get total width of a character, in pixels
	private static int charWidth( char c )
	{
		if ( !app.useLetters )
			return app.glyphImages[c].getWidth();
		else
			return app.font.charWidth( c );
	}

	// get the height of some coded text, in pixels; embedded images may increase a line's height
	public final int measureHeight( String strCoded )
	{
		String strUncoded;
		String s;
		int h, maxH;

		maxH = 0;

		// Each line is lineHeight tall, or as tall as its tallest embedded image, with lineGap
		// between lines. An empty string still counts as one line. Example: three plain lines at
		// lineHeight 10 and gap 2 give 10 + 12 + 12 = 34.
		strUncoded = strCoded + app.lineBreakChar;

		while( strUncoded.indexOf( app.lineBreakChar ) != -1 )
		{
			s = strUncoded.substring( 0, strUncoded.indexOf( app.lineBreakChar ));
			strUncoded = strUncoded.substring( strUncoded.indexOf( app.lineBreakChar ) + 1 );

			h = app.lineHeight;

			while ( s.indexOf( '\ufffd' ) != -1 )
			{
				h = Math.max( h, app.embeddedImages[parseEscapeCode( s, s.indexOf( '\ufffd' ))].getHeight() );
				s = s.substring( s.indexOf( '\ufffd' ) + 1 );
			}

			maxH += h + ( maxH > 0 ? app.lineGap : 0 );
		}

		return maxH;
	}

	// draw coded text to screen using given image array
	public final void drawText( Graphics g, String strCoded, Image[] images, int x, int y, int spriteAnchor )
	{
		drawTextAligned( g, strCoded, images, x, y, spriteAnchor, false, false, false );
	}

	// draw coded text to screen using given image array
	public final void drawTextAligned( Graphics g, String strCoded, Image[] images, int x, int y, int spriteAnchor, boolean glyphBox, boolean fontBox, boolean resetClip )
	{
		int i, j, l;

		char c;

		// For bottom anchoring, y moves up by all but one line, so the last line lands where a
		// single line would with the same anchor.
		if (( spriteAnchor & Graphics.BOTTOM ) > 0 )
			y -= measureHeight( strCoded ) - app.lineHeight;

		String strUncoded;
		String s;
		int w, h, maxW, maxH;

		// get total bounds of text
		maxW = measureWidth( strCoded );
		maxH = measureHeight( strCoded );

		if ( !app.useLetters )
		{
			// draw box under text
			if ( glyphBox )
			{
				int oldClipX = g.getClipX();
				int oldClipY = g.getClipY();
				int oldClipWidth = g.getClipWidth();
				int oldClipHeight = g.getClipHeight();

				// reset clip for drawing box paddings
				if ( resetClip )
					g.setClip( 0, 0, getWidth(), getHeight() );

				if (( spriteAnchor & Graphics.RIGHT ) > 0 )
					drawRoundBox( g, x - maxW, y, maxW, maxH );
				else if (( spriteAnchor & Graphics.HCENTER ) > 0 )
					drawRoundBox( g, x - maxW / 2, y, maxW, maxH );
				else
					drawRoundBox( g, x, y, maxW, maxH );

				g.setClip( oldClipX, oldClipY, oldClipWidth, oldClipHeight );
			}

			// skip over lines that are above the clip area
			while( y < g.getClipY() && y + app.lineHeight < g.getClipY() )
			{
				s = "";

				if ( strCoded.indexOf( '\ufffe' ) != -1 )
				{
					s = strCoded.substring( 0, strCoded.indexOf( '\ufffe' ));
					strCoded = strCoded.substring( strCoded.indexOf( '\ufffe' ) + 1 );
				}
				else
					strCoded = "";

				// shift down by amount used by line
				y += measureHeight( s ) + app.lineGap;
			}

			w = x;

			// Graphics.RIGHT for RHS-aligned text
			if (( spriteAnchor & Graphics.RIGHT ) > 0 )
				x -= ( strCoded.indexOf( '\ufffe' ) == -1 ? measureWidth( strCoded ) : measureWidth( strCoded.substring( 0, strCoded.indexOf( '\ufffe' ))));

			// Graphics.HCENTER for centered text
			if (( spriteAnchor & Graphics.HCENTER ) > 0 )
				x -= ( strCoded.indexOf( '\ufffe' ) == -1 ? measureWidth( strCoded ) / 2 : measureWidth( strCoded.substring( 0, strCoded.indexOf( '\ufffe' ))) / 2 );

			i = ( strCoded.indexOf( '\ufffe' ) == -1 ? measureHeight( strCoded ) : measureHeight( strCoded.substring( 0, strCoded.indexOf( '\ufffe' ))));
			// j centres plain glyphs in a line made taller by an image. Example: a 20-px image at
			// lineHeight 10 gives j = 5.
			j = ( i - app.lineHeight ) / 2;

			for( int k = 0; k < strCoded.length(); k++ )
			{
				c = strCoded.charAt( k );

				while ( c == '\uffff' )
				{
					x += app.spaceWidth;

					k++;

					if ( k >= strCoded.length() )
						return;

					c = strCoded.charAt( k );
				}

				while ( c == '\ufffe' )
				{
					x = w;

					if (( spriteAnchor & Graphics.RIGHT ) > 0 )			// Graphics.RIGHT for RHS-aligned text
						x -= ( strCoded.substring( k + 1 ).indexOf( '\ufffe' ) == -1 ? measureWidth( strCoded.substring( k +  1 )) : measureWidth( strCoded.substring( k + 1, ( k + 1 ) + strCoded.substring( k + 1 ).indexOf( '\ufffe' ))));
					if (( spriteAnchor & Graphics.HCENTER ) > 0 )			// Graphics.HCENTER for centered text
						x -= ( strCoded.substring( k + 1 ).indexOf( '\ufffe' ) == -1 ? measureWidth( strCoded.substring( k +  1 )) / 2 : measureWidth( strCoded.substring( k + 1, ( k + 1 ) + strCoded.substring( k + 1 ).indexOf( '\ufffe' ))) / 2 );

					y += i + app.lineGap;
					i = ( strCoded.substring( k + 1 ).indexOf( '\ufffe' ) == -1 ? measureHeight( strCoded.substring( k +  1 )) : measureHeight( strCoded.substring( k + 1, ( k + 1 ) + strCoded.substring( k + 1 ).indexOf( '\ufffe' ))));
					j = ( i - app.lineHeight ) / 2;

					// Lines are laid out top-down, so once y passes the clip bottom nothing later
					// can show.
					if ( y > g.getClipY() + g.getClipHeight() )
						return;

					k++;

					if ( k >= strCoded.length() )
						return;

					c = strCoded.charAt( k );
				}

				// embedded image
				if ( c == '\ufffd' )
				{
					l = parseEscapeCode( strCoded, k );
					// The & 50 keeps only the vertical anchor bits (VCENTER, TOP, BOTTOM) and
					// forces LEFT, since x was already shifted for right or centred alignment.
					g.drawImage( app.embeddedImages[l], x, y + ( i - app.embeddedImages[l].getHeight() ) / 2, spriteAnchor & 50 | Graphics.LEFT );
					x += app.embeddedImages[l].getWidth() + app.padX;
					k += 2;
				}
				else
				{
					// only paint within clip area
					if (( x > g.getClipX() && x < g.getClipX() + g.getClipWidth() ) ||
						( x + images[c].getWidth() > g.getClipX() && x + images[c].getWidth() < g.getClipX() + g.getClipWidth() ))
					{
						// Glyphs outside the clip are skipped, but x advances in both branches.
						g.drawImage( images[c], x, y + j, spriteAnchor & 50 | Graphics.LEFT );
						x += images[c].getWidth() + app.padX;
					}
					else
						x += images[c].getWidth() + app.padX;
				}
			}
		}
		else
		{
			if (( spriteAnchor & Graphics.VCENTER ) > 0 )
			{
				y -= maxH / 2;
				// VCENTER is resolved here by moving y up half the text height, so lines are then
				// placed from the top.
				spriteAnchor = ( spriteAnchor & ~Graphics.VCENTER ) | Graphics.TOP;
			}

			// draw box under text
			if ( fontBox )
			{
				int oldClipX = g.getClipX();
				int oldClipY = g.getClipY();
				int oldClipWidth = g.getClipWidth();
				int oldClipHeight = g.getClipHeight();

				// reset clip for drawing box paddings
				if ( resetClip )
					g.setClip( 0, 0, getWidth(), getHeight() );

				if (( spriteAnchor & Graphics.RIGHT ) > 0 )
					drawRoundBox( g, x - maxW, y, maxW, maxH );
				else if (( spriteAnchor & Graphics.HCENTER ) > 0 )
					drawRoundBox( g, x - maxW / 2, y, maxW, maxH );
				else
					drawRoundBox( g, x, y, maxW, maxH );

				g.setClip( oldClipX, oldClipY, oldClipWidth, oldClipHeight );
			}

			g.setColor( app.baseColor );
			g.setFont( app.font );

			strUncoded = strCoded + "\n";

			w = x;

			while ( strUncoded.indexOf( "\n" ) != -1 )
			{
				s = strUncoded.substring( 0, strUncoded.indexOf( "\n" ));
				x = w;

				if (( spriteAnchor & Graphics.RIGHT ) > 0 )					// Graphics.RIGHT for RHS-aligned text
					x -= measureWidth( s );
				if (( spriteAnchor & Graphics.HCENTER ) > 0 )				// Graphics.HCENTER for centered text
					x -= measureWidth( s ) / 2;

				h = measureHeight( s );
				j = ( h - app.lineHeight ) / 2;

				// only print lines visible on screen
				if ( y + app.lineHeight > g.getClipY() && y < g.getClipY() + g.getClipHeight() )
				{
					// line with embedded images
					if ( s.indexOf( '\ufffd' ) != -1 )
					{
						i = 0;

						while ( s.indexOf( '\ufffd' ) != -1 )
						{
							g.drawString( s.substring( 0, s.indexOf( '\ufffd' )), x + i, y + j, spriteAnchor & 50 | Graphics.LEFT );
							i += app.font.stringWidth( s.substring( 0, s.indexOf( '\ufffd' )));
							l = parseEscapeCode( s, s.indexOf( '\ufffd' ));
							g.drawImage( app.embeddedImages[l], x + i, y + ( h - app.embeddedImages[l].getHeight() ) / 2, spriteAnchor & 50 | Graphics.LEFT );
							i += app.embeddedImages[l].getWidth();
							s = s.substring( s.indexOf( '\ufffd' ) + 3 );

							if ( s.length() > 0 )
								i += app.padX;
						}

						g.drawString( s, x + i, y + j, spriteAnchor & 50 | Graphics.LEFT );
					}
					else		// line without embedded images
						g.drawString( s, x, y + j, spriteAnchor & 50 | Graphics.LEFT );
				}

				// move to next line
				y += measureHeight( strUncoded.substring( 0, strUncoded.indexOf( "\n" ))) + app.lineGap;

				// stop once below the clip area
				if ( y >= g.getClipY() + g.getClipHeight() )
					return;

				strUncoded = strUncoded.substring( strUncoded.indexOf( "\n" ) + 1 );
			}
		}
	}

	// explicit text-wrap
	public final String wrapText( String strUncoded, int maxW )
	{
		String strCoded;
		String strWord;
		String s;
		int i, k, w;

		strCoded = "";
		w = 0;
		// The appended spaceChar makes the outer loop also take the final segment.
		strUncoded += app.spaceChar;

		while ( strUncoded.indexOf( app.spaceChar ) != -1 )
		{
			// extract first paragraph
			s = strUncoded.substring( 0, strUncoded.indexOf( app.spaceChar ));
			strUncoded = strUncoded.substring( strUncoded.indexOf( app.spaceChar ) + 1 );

			// for every word up to end of paragraph
			while ( s.indexOf( app.lineBreakChar ) != -1 )
			{
				strWord = s.substring( 0, s.indexOf( app.lineBreakChar ));
				i = measureWidth( strWord );
				s = s.substring( s.indexOf( app.lineBreakChar ) + 1, s.length() );

				// word fits on this line
				if ( w + ( w > 0 ? app.spaceWidth : 0 ) + i <= maxW )
				{
					strCoded += ( w > 0 ? "" + app.spaceChar : "" ) + strWord + app.lineBreakChar;
				}
				else
				{
					// small enough to fit on its own line
					if ( i <= maxW )
					{
						strCoded += app.lineBreakChar + strWord + app.lineBreakChar;
					}
					else		// too big to fit on a line on its own, break up with dashes where necessary
					{
						if ( strCoded.length() > 0 )
							strCoded += app.lineBreakChar;

						w = 0;

						for( k = 0; k < strWord.length(); k++ )
						{
							// character fits on this line
							if ( w + ( w > 0 ? app.padX : 0 ) + ( strWord.charAt( k ) != '\ufffd' ? charWidth( strWord.charAt( k )) : app.embeddedImages[parseEscapeCode( strWord, k )].getWidth() ) <= maxW )
							{
								strCoded += strWord.charAt( k );
								w += ( w > 0 ? app.padX : 0 ) + ( strWord.charAt( k ) != '\ufffd' ? charWidth( strWord.charAt( k )) : app.embeddedImages[parseEscapeCode( strWord, k )].getWidth() );
							}
							else if ( !wrapByChar )		// character won't fit, replace last character with dash
							{
								// The last emitted character is swapped for dashChar. k -= 2 plus
								// the loop's k++ lands on the swapped-out character, which starts
								// the next line. Example: if "abc" fits and 'd' does not, 'c'
								// becomes the dash and wrapping resumes at 'c'.
								strCoded = (( strCoded.substring( 0, strCoded.length() - 1 ))) + app.dashChar + app.lineBreakChar;
								w = 0;
								k -= 2;		// re-process the replaced character
							}
							else	// force line wrap by character
							{
								strCoded += app.lineBreakChar;
								w = 0;
								k -= 1;		// re-process the character on the next line
							}
						}

						// add line-break after oversized word
						strCoded += app.lineBreakChar;
					}
				}

				w = 0;
			}

			// last word of the paragraph
			i = measureWidth( s );

			if ( w + ( w > 0 ? app.spaceWidth : 0 ) + i <= maxW )		// word fits on this line
			{
				strCoded += ( w > 0 ? "" + app.spaceChar : "" ) + s;
				// Only the segment ending a chunk keeps its width, so text after the next
				// spaceChar can join this line.
				w += ( w > 0 ? app.spaceWidth : 0 ) + i;
			}
			else if ( i <= maxW )		// small enough to fit on its own line
			{
				strCoded += app.lineBreakChar + s;
				w = i;
			}
			else		// too big to fit on a line on its own, break up with dashes where necessary
			{
				if ( strCoded.length() > 0 )
					strCoded += app.lineBreakChar;

				w = 0;

				for( k = 0; k < s.length(); k++ )
				{
					// character fits on this line
					if ( w + ( w > 0 ? app.padX : 0 ) + ( s.charAt( k ) != '\ufffd' ? charWidth( s.charAt( k )) : app.embeddedImages[parseEscapeCode( s, k )].getWidth() ) <= maxW )
					{
						strCoded += s.charAt( k );
						w += ( w > 0 ? app.padX : 0 ) + ( s.charAt( k ) != '\ufffd' ? charWidth( s.charAt( k )) : app.embeddedImages[parseEscapeCode( s, k )].getWidth() );
					}
					else if ( !wrapByChar )		// character won't fit, replace last character with dash
					{
						strCoded = ( strCoded.substring( 0, ( strCoded.length() - 1 ))) + app.dashChar + app.lineBreakChar;
						w = 0;
						k -= 2;		// re-process the replaced character
					}
					else		// force line wrap by character
					{
						strCoded += app.lineBreakChar;
						w = 0;
						k -= 1;		// re-process the character on the next line
					}
				}
			}
		}

		return strCoded;
	}

	/**
	 * The history is sized to the longest sequence, so every code can be compared from slot 0.
	 */
	private void addCheatCode( int[] codes )
	{
		int[][] newCodes;

		// add to the list of cheats
		if ( cheatCodes == null )
		{
			cheatCodes = new int[][]{ codes };
			cheatHistory = new int[codes.length];
		}
		else
		{
			newCodes = new int[cheatCodes.length + 1][];

			for( int j = 0; j < cheatCodes.length; j++ )
				newCodes[j] = cheatCodes[j];

			newCodes[cheatCodes.length] = codes;

			cheatCodes = newCodes;
		}

		// resize recent-history to match largest key-sequence
		if ( codes.length > cheatHistory.length )
			cheatHistory = new int[codes.length];
	}

	// convert letters to keypad key-codes and add them as a cheat-code
	public final void addCheatCode( String s )
	{
		int i;
		int[] key;

		// Letters map to their phone-keypad digit. Any other character leaves its entry at 0.
		key = new int[s.length()];

		for( i = 0; i < key.length; i++ )
		{
			if ( s.charAt( i ) == '0' )
				key[i] = Canvas.KEY_NUM0;

			if ( s.charAt( i ) == '1' )
				key[i] = Canvas.KEY_NUM1;

			if ( s.charAt( i ) == '2' || ( s.charAt( i ) >= 'a' && s.charAt( i ) <= 'c' ) || ( s.charAt( i ) >= 'A' && s.charAt( i ) <= 'C' ))
				key[i] = Canvas.KEY_NUM2;

			if ( s.charAt( i ) == '3' || ( s.charAt( i ) >= 'd' && s.charAt( i ) <= 'f' ) || ( s.charAt( i ) >= 'D' && s.charAt( i ) <= 'F' ))
				key[i] = Canvas.KEY_NUM3;

			if ( s.charAt( i ) == '4' || ( s.charAt( i ) >= 'g' && s.charAt( i ) <= 'i' ) || ( s.charAt( i ) >= 'G' && s.charAt( i ) <= 'I' ))
				key[i] = Canvas.KEY_NUM4;

			if ( s.charAt( i ) == '5' || ( s.charAt( i ) >= 'j' && s.charAt( i ) <= 'l' ) || ( s.charAt( i ) >= 'J' && s.charAt( i ) <= 'L' ))
				key[i] = Canvas.KEY_NUM5;

			if ( s.charAt( i ) == '6' || ( s.charAt( i ) >= 'm' && s.charAt( i ) <= 'o' ) || ( s.charAt( i ) >= 'M' && s.charAt( i ) <= 'O' ))
				key[i] = Canvas.KEY_NUM6;

			if ( s.charAt( i ) == '7' || ( s.charAt( i ) >= 'p' && s.charAt( i ) <= 's' ) || ( s.charAt( i ) >= 'P' && s.charAt( i ) <= 'S' ))
				key[i] = Canvas.KEY_NUM7;

			if ( s.charAt( i ) == '8' || ( s.charAt( i ) >= 't' && s.charAt( i ) <= 'v' ) || ( s.charAt( i ) >= 'T' && s.charAt( i ) <= 'V' ))
				key[i] = Canvas.KEY_NUM8;

			if ( s.charAt( i ) == '9' || ( s.charAt( i ) >= 'w' && s.charAt( i ) <= 'z' ) || ( s.charAt( i ) >= 'W' && s.charAt( i ) <= 'Z' ))
				key[i] = Canvas.KEY_NUM9;

			if ( s.charAt( i ) == '*' )
				key[i] = Canvas.KEY_STAR;

			if ( s.charAt( i ) == '#' )
				key[i] = Canvas.KEY_POUND;
		}

		addCheatCode( key );
	}

	public final int recordCheatKey( int i )
	{
		int j;

		j = -1;

		// Keys count only while paused and once at least one code was added.
		if ( paused && cheatHistory != null && cheatCodes != null )
		{
			cheatHistory[cheatIndex] = i;
			cheatIndex++;

			for( i = 0; i < cheatCodes.length; i++ )
			{
				// Each sequence is compared against the recorded keys from slot 0. A match clears
				// the history and unpauses.
				if ( cheatCodes[i].length <= cheatIndex )		// enough keys recorded for this sequence
				{
					j = i;

					// check for a mis-match
					for( int l = 0; l < cheatCodes[i].length; l++ )
						if ( cheatCodes[i][l] != cheatHistory[l] ) j = -1;

					if ( j != -1 )
					{
						cheatIndex = 0;

						app.setPaused(false, false);
						app.game.showNotify();
					}
				}
			}

			// When the history is full the oldest key is dropped. Example: with length 3 and keys
			// a, b, c, the history shifts to b, c and cheatIndex becomes 2.
			if ( cheatIndex == cheatHistory.length )
			{
				cheatIndex--;

				for( i = 0; i < cheatHistory.length - 1; i++ )
					cheatHistory[i] = cheatHistory[i + 1];
			}
		}

		// Returns the matched code's index, or -1.
		return j;
	}

	// get next random int in range 0 to upperRange - 1
	public final int nextRandom( int upperRange )
	{
		// -(i + 1) maps Integer.MIN_VALUE to MAX_VALUE without overflow. The trailing % is still
		// needed: for upperRange 4 the divisor is 536870911, and MAX_VALUE / 536870911 is 4.
		// upperRange must be positive.
		int i;

		// get next raw random value
		i = random.nextInt();

		// force value to be positive
		if ( i < 0 )
			i = -( i + 1 );

		// scale value down by dividing by (INT_MAX / upperRange)
		return ( i / ( Integer.MAX_VALUE / upperRange )) % upperRange;
	}

	// read a length-prefixed buffer: an int length followed by that many bytes
	public static byte[] readStream( InputStream i )
	{
		byte[] b = null;

		try
		{
			DataInputStream dis = new DataInputStream( i );

			// A length that cannot be read, or is negative, leaves b null.
			b = new byte[dis.readInt()];
			dis.readFully( b );
			dis.close();
		}
		catch( Exception e ) { }

		return b;
	}

	// darken (negative percent) or brighten (positive percent) the palette by a percentage
	public static byte[] adjustBrightness( byte[] b, int percent )
	{
		// number of palette entries, unsigned
		int paletteSize = b[7];

		// Same palette layout as createPngImage: count at byte 7, RGB triples from byte 8. b is
		// changed in place and returned.
		if ( paletteSize < 0 )
			paletteSize += 256;

		// darken
		if ( percent < 0 )
		{
			for( int j = 0; j < paletteSize * 3; j++ )
			{
				int newVal = b[8 + j];

				if ( newVal < 0 )
					newVal += 256;

				// 16.16 fixed-point scaling. Example: percent -50 and value 200 give (50 << 16) /
				// 100 = 32768, and 32768 * 200 >> 16 = 100, so the value becomes 100.
				newVal -= ( ( -percent << 16 ) / 100 ) * newVal >> 16;

				if ( newVal < 0 )
					newVal = 0;

				b[8 + j] = ( byte )newVal;
			}
		}
		else	// brighten
		{
			for( int j = 0; j < paletteSize * 3; j++ )
			{
				int newVal = b[8 + j];

				if ( newVal < 0 )
					newVal += 256;

				// percent 0 also takes this branch and leaves every value unchanged. Example: +50
				// on 200 gives 300, which is clamped to 255.
				newVal += ( ( percent << 16 ) / 100 ) * newVal >> 16;

				if ( newVal > 255 )
					newVal = 0xff;

				b[8 + j] = ( byte )newVal;
			}
		}

		return b;
	}

	// Create a PNG image from raw palette image data, written as an uncompressed PNG into a temp buffer.
	public static Image createPngImage( byte[] b )
	{
		// b layout: width at bytes 2-3 and height at 4-5, both big-endian. Byte 6 holds flags: bit
		// 7 transparency, bits 3-6 bit depth, bits 0-2 colour type. Byte 7 is the palette count
		// read unsigned, so 0 to 255 entries. Three bytes per palette entry follow from offset 8,
		// then h rows of w bytes each.
		int w, h, i, n, c, p, chunkStart, adler1, adler2;
		byte[] pngBuff;

		// get the image bounds
		w = ( b[2] & 0x00ff ) << 8 |
			( b[3] & 0x00ff );

		h = ( b[4] & 0x00ff ) << 8 |
			( b[5] & 0x00ff );

		// Equals h * (w + 1), because every PNG row starts with a filter byte (0 here) followed by
		// w pixel bytes. w must not be 0, or the division throws. Example: 16x8 gives 128 + 8 =
		// 136. The buffer's 41 covers the 8-byte signature, the 25-byte IHDR chunk (length, name,
		// 13 data bytes, CRC) and the PLTE length and name. The transparency chunk takes 13 bytes:
		// length, name, one alpha byte and CRC.
		i = h * w +
			h * w / w;					// each row of pixels is a filter byte (always 0) plus width

		// allocate temp buffer
		pngBuff = new byte[ 41 +		// signature, IHDR chunk, PLTE length and name

						( b[7] < 0 ? b[7] + 256 : b[7] ) * 3	// palette data

						+ 4 +														// PLTE crc

						( ( b[6] & 0x80 ) > 0 ? 13 : 0 ) +							// transparency chunk

						12 +														// IDAT length, name and crc

						11 +														// zlib header, block header and adler32

						i +															// image data

						12 ];		// IEND chunk

		// write signature
		pngBuff[0] = ( byte )0x89;
		pngBuff[1] = ( byte )0x50;
		pngBuff[2] = ( byte )0x4E;
		pngBuff[3] = ( byte )0x47;
		pngBuff[4] = ( byte )0x0D;
		pngBuff[5] = ( byte )0x0A;
		pngBuff[6] = ( byte )0x1A;
		pngBuff[7] = ( byte )0x0A;

		// IHDR chunk size
		pngBuff[8] = 0;
		pngBuff[9] = 0;
		pngBuff[10] = 0;
		pngBuff[11] = 13;

		// chunk name
		pngBuff[12] = ( byte )0x49;
		pngBuff[13] = ( byte )0x48;
		pngBuff[14] = ( byte )0x44;
		pngBuff[15] = ( byte )0x52;

		pngBuff[16] = ( byte )( w >> 24 );
		pngBuff[17] = ( byte )( w >> 16 );
		pngBuff[18] = ( byte )( w >> 8 );
		pngBuff[19] = ( byte )( w );		// w

		pngBuff[20] = ( byte )( h >> 24 );
		pngBuff[21] = ( byte )( h >> 16 );
		pngBuff[22] = ( byte )( h >> 8 );
		pngBuff[23] = ( byte )( h );		// h

		pngBuff[24] = ( byte )( b[6] >> 3 & 0xf );		// bit depth
		pngBuff[25] = ( byte )( b[6] & 7 );				// colour type

		// The IHDR CRC covers the name and its 13 data bytes, offsets 12 to 28. Bytes 26-28
		// (compression, filter, interlace) stay 0.
		c = crc32( pngBuff, 12, 29 );			// IHDR CRC

		pngBuff[29] = ( byte )( c >> 24 );
		pngBuff[30] = ( byte )( c >> 16 );
		pngBuff[31] = ( byte )( c >> 8 );
		pngBuff[32] = ( byte )c;

		if (( n = b[7] ) < 0 )
			n += 256;	// palette size, unsigned

		// write PLTE chunk size
		pngBuff[33] = ( byte )( n * 3 >> 24 );
		pngBuff[34] = ( byte )( n * 3 >> 16 );
		pngBuff[35] = ( byte )( n * 3 >> 8 );
		pngBuff[36] = ( byte )( n * 3 );

		// chunk name
		pngBuff[37] = ( byte )0x50;
		pngBuff[38] = ( byte )0x4C;
		pngBuff[39] = ( byte )0x54;
		pngBuff[40] = ( byte )0x45;

		// palette
		System.arraycopy( b, 8, pngBuff, 41, n * 3 );

		p = 41 + n * 3;
		c = crc32( pngBuff, 37, p );		// PLTE CRC

		pngBuff[p++] = ( byte )( c >> 24 );
		pngBuff[p++] = ( byte )( c >> 16 );
		pngBuff[p++] = ( byte )( c >> 8 );
		pngBuff[p++] = ( byte )c;

		// start of the next chunk's name, where its CRC begins
		chunkStart = 37 + ( 12 + n * 3 );

		// write tRNS chunk if transparency is present
		if (( b[6] & 0x80 ) > 0 )
		{
			// chunk size 1
			p += 3;
			// The high length bytes skipped by p += 3, the alpha byte skipped below and the IEND
			// length are never written. They are 0 only because a new Java array is zero-filled.
			pngBuff[p++] = 1;

			// chunk name
			pngBuff[p++] = 0x74;
			pngBuff[p++] = 0x52;
			pngBuff[p++] = 0x4E;
			pngBuff[p++] = 0x53;

			// palette entry 0 fully transparent
			p++;

			// The chunk CRC starts at chunkStart, which is 37 + 12 + 3n. The PLTE name sits at 37
			// and is followed by 3n palette bytes, a 4-byte CRC and this chunk's 4-byte length, so
			// the CRC covers only the name and data.
			c = crc32( pngBuff, chunkStart, p );

			pngBuff[p++] = ( byte )( c >> 24 );
			pngBuff[p++] = ( byte )( c >> 16 );
			pngBuff[p++] = ( byte )( c >> 8 );
			pngBuff[p++] = ( byte )c;

			chunkStart += 13;
		}

		// write IDAT chunk size
		pngBuff[p++] = ( byte )( 11 + i >> 24 );
		pngBuff[p++] = ( byte )( 11 + i >> 16 );
		pngBuff[p++] = ( byte )( 11 + i >> 8 );
		pngBuff[p++] = ( byte )( 11 + i );

		// chunk name
		pngBuff[p++] = ( byte )0x49;
		pngBuff[p++] = ( byte )0x44;
		pngBuff[p++] = ( byte )0x41;
		pngBuff[p++] = ( byte )0x54;

		// zlib
		pngBuff[p++] = ( byte )0x78;
		pngBuff[p++] = ( byte )0xDA;

		// deflate header
		pngBuff[p++] = ( byte )0x01;		// final bit set, no compression
		// Only one stored deflate block is written, and its LEN field is 16 bits, so i must not
		// exceed 65535. Example: 255x255 gives 65280 and fits; 256x256 gives 65792 and does not.
		pngBuff[p++] = ( byte )( i & 0xff );					// data length LSB
		pngBuff[p++] = ( byte )( i >> 8 & 0xff );				// data length MSB
		pngBuff[p++] = ( byte )(( i ^ 0xff ) & 0xff );			// complement LSB
		pngBuff[p++] = ( byte )(( i >> 8 ^ 0xff ) & 0xff );	// complement MSB

		// filter byte of first row
		p++;

		// copy image data for each row, leaving a zero filter byte before each
		for( int j = 0; j < h; j++ )
		{
			// Source rows follow the palette back to back. Each destination row leaves one byte in
			// front of it for its filter value.
			System.arraycopy( b, 8 + n * 3 + j * w, pngBuff, p, w );

			p += w + 1;
		}

		// back up to the byte after the last image-data byte
		p--;

		// adler32 checksum
		adler1 = 1;
		adler2 = 0;

		// Adler-32 covers all i stored bytes, filter bytes included. Reducing mod 65521 at each
		// step keeps both sums far from int overflow.
		for( int j = p - i; j < p; j++ )
		{
			adler1 = ( adler1 + ( pngBuff[j] & 0x00ff )) % 65521;
			adler2 = ( adler2 + adler1 ) % 65521;
		}

		adler1 = (( adler2 << 16 ) + adler1 );
		pngBuff[p++] = ( byte )(( adler1 >> 24 ) & 0x00ff );
		pngBuff[p++] = ( byte )(( adler1 >> 16 ) & 0x00ff );
		pngBuff[p++] = ( byte )(( adler1 >> 8 ) & 0x00ff );
		pngBuff[p++] = ( byte )(( adler1 ) & 0x00ff );

		c = crc32( pngBuff, chunkStart, p );		// IDAT CRC

		pngBuff[p++] = ( byte )( c >> 24 );
		pngBuff[p++] = ( byte )( c >> 16 );
		pngBuff[p++] = ( byte )( c >> 8 );
		pngBuff[p++] = ( byte )c;

		// IEND chunk size (zero)
		p += 4;

		// chunk name
		pngBuff[p++] = 0x49;
		pngBuff[p++] = 0x45;
		pngBuff[p++] = 0x4E;
		pngBuff[p++] = 0x44;

		// IEND CRC
		pngBuff[p++] = ( byte )0xAE;
		// IEND carries no data, so its CRC is a fixed value.
		pngBuff[p++] = 0x42;
		pngBuff[p++] = 0x60;
		pngBuff[p] = ( byte )0x82;

		return Image.createImage( pngBuff, 0, pngBuff.length );
	}

	// generate CRC32 value for a set of bytes
	private static int crc32( byte[] b, int s, int e )
	{
		// The table is built once, on first use. s is inclusive and e exclusive.
		if ( crcTable == null )
		{
			int n;
			long c;

			crcTable = new long[256];

			for( n = 0; n < 256; n++ )
			{
				c = n;

				for( int k = 0; k < 8; k++ )
				{
					if (( c & 1 ) == 1 )
						c = 0xEDB88320L ^ ( c >> 1 );
					else
						c >>= 1;
				}

				crcTable[n] = c;
			}
		}

		long c = 0xFFFFFFFFL;

		for( int n = s; n < e; n++ )
		{
			// Masking with 0xFF drops the sign extension of b[n]. c stays within 32 bits, so >> 8
			// shifts in zeros.
			c = crcTable[( int )(( c ^ b[n] ) & 0xFF ) ] ^ ( c >> 8 ) ;
		}

		c = ( c ^ 0xFFFFFFFFL );

		return ( int )c;
	}
}
