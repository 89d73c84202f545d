import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;

// the game: a 3x3 board of lights; a keypad key switches its light and the lights above, below, left and right of it
public class GameModel extends GameCanvas
{
	public boolean[] board = new boolean[9];		// lights, row by row as the keys 1-9 lie on the keypad
	public int level;								// current level, from 1
	public int movesLeft;							// moves left in this level
	public MidiPlayer midi;							// music

	// gauge task on start-up: music and cheat code
	public void prepare( Gauge g )
	{
		midi = new MidiPlayer( this );
		midi.initTracks();

		addCheatCode( "luggage" );
	}

	// gauge task: new game
	public void newGame( Gauge g )
	{
		level = 1;
		score = 0;

		startLevel();

		g.setValue( 100 );
	}

	// gauge task: next level
	public void nextLevel( Gauge g )
	{
		level++;

		startLevel();

		g.setValue( 100 );
	}

	// light the board by pressing distinct random cells of a dark one
	private void startLevel()
	{
		// Distinct cells only, since pressing a cell twice cancels out. Level 1 gives 3 presses;
		// from level 7 on, all 9 cells are pressed, so the loop always finds a free cell.
		int presses = Math.min( level + 2, 9 );
		boolean[] pressed = new boolean[9];
		int cell;

		// A new array, not a reset, so a reference taken earlier keeps the previous board.
		board = new boolean[9];

		for( int i = 0; i < presses; i++ )
		{
			// The board is lit by the press rule alone, so pressing the same cells again turns it
			// dark.
			do { cell = nextRandom( 9 ); } while ( pressed[cell] );

			pressed[cell] = true;
			press( cell );
		}

		// Level 1 at difficulty 2 gives 3 + 3 - 2 = 4 moves.
		movesLeft = presses + 3 - app.difficulty;
	}

	// switch a cell and its neighbours
	public void press( int cell )
	{
		// Cell is row * 3 + column and must be 0-8. Each check below skips a neighbour past the
		// edge of the board.
		board[cell] = !board[cell];

		if ( cell > 2 )
			board[cell - 3] = !board[cell - 3];
		if ( cell < 6 )
			board[cell + 3] = !board[cell + 3];
		if ( cell % 3 > 0 )
			board[cell - 1] = !board[cell - 1];
		if ( cell % 3 < 2 )
			board[cell + 1] = !board[cell + 1];
	}

	// level cleared: score, and the next level through the loading screen
	private void clearLevel()
	{
		// Level 3 adds 30.
		score += 10 * level;

		midi.playTrack( 1 );

		commandListener.commandAction( levelClearedCommand, this );
	}

	// one move; a dark board clears the level, the last move with a light on ends the game
	private void play( int cell )
	{
		press( cell );
		// The count drops before the check, so a move that darkens the board clears the level even
		// when it was the last move.
		movesLeft--;

		// Repaint first, so the final move shows under the game-over or level screen.
		repaint();

		for( int i = 0; i < 9; i++ )
		{
			if ( board[i] )
			{
				// With moves left and a light on, play simply goes on.
				if ( movesLeft == 0 )
				{
					midi.playTrack( 2 );
					vibrateFor( 0, 500 );

					commandListener.commandAction( gameOverCommand, this );
				}

				return;
			}
		}

		clearLevel();
	}

	// restore application state from save-data
	public void restoreData( byte[] b, Gauge g ) throws Exception
	{
		DataInputStream dis = new DataInputStream( new ByteArrayInputStream( b ));

		// The order must match getSaveData. Data shorter than 21 bytes makes a read throw
		// EOFException.
		level = dis.readInt();
		score = dis.readInt();
		movesLeft = dis.readInt();

		// Reads into the existing board array.
		for( int i = 0; i < 9; i++ )
			board[i] = dis.readBoolean();

		dis.close();

		g.setValue( 100 );
	}

	// get data buffer to write to storage
	public byte[] getSaveData()
	{
		// 3 ints and 9 booleans: 21 bytes, in the order restoreData reads them.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream( bytes );

		try
		{
			dos.writeInt( level );
			dos.writeInt( score );
			dos.writeInt( movesLeft );

			for( int i = 0; i < 9; i++ )
				dos.writeBoolean( board[i] );

			dos.close();
		}
		catch( IOException e ) { }

		return bytes.toByteArray();
	}

	// save and game over: stop the level's music
	public void onSaveStart()
	{
		// Only track 0 is stopped; tracks 1 and 2 are left playing.
		if ( midi.currentTrack == 0 )
			midi.stopPlayback();
	}

	// the back key opens the pause menu, an interruption pauses
	public boolean canGoBack()
	{
		return true;
	}

	// notify of leaving the visible state: the level's music stops
	public void hideNotify()
	{
		if ( screenState == 2 )
			midi.stopPlayback();

		super.hideNotify();
	}

	// notify of entering the visible state: the level's music plays on the game screen, unless paused
	public void showNotify()
	{
		super.showNotify();

		if ( screenState == 2 && !paused )
		{
			// Track 0 picks up where it stopped. After track 1 or 2, the level music starts anew.
			if ( midi.currentTrack == 0 )
				midi.resume();
			else
				midi.playTrack( 0 );
		}
	}

	// draw the game screen; every other screen is the framework's
	public void paint( Graphics g )
	{
		if ( screenState != 2 )
		{
			super.paint( g );
			return;
		}

		// Four text lines of height stay free for the texts. On 176 x 208 with lines of 16:
		// min(176, 144) / 3 = 48, left 16, top 32.
		int size = Math.min( getWidth(), getHeight() - app.lineHeight * 4 ) / 3;
		int left = ( getWidth() - size * 3 ) / 2;
		int top = ( getHeight() - size * 3 ) / 2;

		// Resets any clip that came in, so the whole screen is filled.
		g.setClip( 0, 0, getWidth(), getHeight() );
		g.setColor( app.dimColor );
		g.fillRect( 0, 0, getWidth(), getHeight() );

		// lights on are filled, lights off outlined
		g.setColor( app.baseColor );

		for( int i = 0; i < 9; i++ )
		{
			// drawRect covers one pixel more than its width, so size - 5 outlines the same square
			// that fillRect fills with size - 4.
			if ( board[i] )
				g.fillRect( left + i % 3 * size + 2, top + i / 3 * size + 2, size - 4, size - 4 );
			else
				g.drawRect( left + i % 3 * size + 2, top + i / 3 * size + 2, size - 5, size - 5 );
		}

		drawText( g, gameTexts[0] + encodeText( " " + level, app.glyphLabels ), app.glyphImages, 0, 0, Graphics.LEFT | Graphics.TOP );
		drawText( g, gameTexts[1] + encodeText( " " + score, app.glyphLabels ), app.glyphImages, getWidth(), 0, Graphics.RIGHT | Graphics.TOP );
		drawText( g, gameTexts[2] + encodeText( " " + movesLeft, app.glyphLabels ), app.glyphImages, getWidth() / 2, getHeight() - app.lineHeight, Graphics.HCENTER | Graphics.TOP );

		// the pause mark on a dark box, so that it reads on a lit cell too
		if ( paused )
		{
			int width = measureWidth( gameTexts[3] );

			g.setColor( app.dimColor );
			g.fillRect( ( getWidth() - width ) / 2, ( getHeight() - app.lineHeight ) / 2, width, app.lineHeight );
			drawText( g, gameTexts[3], app.glyphImages, getWidth() / 2, ( getHeight() - app.lineHeight ) / 2, Graphics.HCENTER | Graphics.TOP );
		}
	}

	// process key press: keys 1-9 play, while paused every key goes to the cheat code
	public void keyPressed( int keyCode )
	{
		if ( screenState == 2 )
		{
			if ( paused )
			{
				// the code finishes the level
				if ( recordCheatKey( keyCode ) != -1 )
				{
					clearLevel();
					return;
				}
			}
			else if ( keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9 )
			{
				// KEY_NUM1 to KEY_NUM9 are consecutive codes, so key 1 gives cell 0 and key 9
				// gives cell 8.
				play( keyCode - Canvas.KEY_NUM1 );
				return;
			}
		}

		super.keyPressed( keyCode );
	}
}
