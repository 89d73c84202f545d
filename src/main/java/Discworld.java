/*
 * Sets up the menu MIDlet with a GameModel, colours, padding and, on narrow screens, a smaller
 * font, and removes one main-menu entry once resources are ready. It also paints a loading screen:
 * a black background with a yellow outline and a gradient bar filled in proportion to a
 * percentage.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Discworld extends MenuMidlet {

	public Discworld() {
		super(new GameModel(), true, true, new int[] {0xffffff, 0x0});
		this.screenType = 1;
		// Screens narrower than 150 pixels get the small proportional font.
		if (this.game.getWidth() < 150) {
			this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		this.baseColor = 16776960;
		this.boxPadding = 6;
		if (!this.useLetters) { this.boxColor = 0x0; } 
		else { this.boxColor = 15313705; }
		this.boxEdgeColor = 15126575;
	}

	public final void onResourcesReady() {
		this.mainItems = removeString(this.mainItems, this.strings[31]);
	}

	// gradient colours of the progress bar, from start to end
	private int startRed = 255;
	private int startGreen = 196;
	private int startBlue = 0;
	private int endRed = 0;
	private int endGreen = 0;
	private int endBlue = 0;
	private int barHeight;
	private int barWidth;
	public final void paintProgress(Graphics graphics, int value) {
		this.barHeight = game.getHeight() / 10;
		this.barWidth = game.getWidth() - 5;
		graphics.setColor(0);
		graphics.fillRect(0, 0, game.getWidth(),
				game.getHeight());
		// Fixed-point percentage scaled by 256, so value is read as 0 to 100; with width 240 the
		// bar is 235 wide, and value 50 gives 128, then 235 * 128 >> 8 = 117 filled columns.
		int filled = this.barWidth * ((value << 8) / 100) >> 8;
		int left = (game.getWidth() - this.barWidth) / 2;
		int top = (game.getHeight() - this.barHeight) / 2;
		graphics.setColor(0xffff33);
		graphics.drawRect(left - 1, top - 1, this.barWidth + 2, this.barHeight + 2);
		int fraction;
		int tR;
		int tG;
		int tB;
		for (int x = 0; x < filled; x++) {
			// Fraction falls from filled/barWidth of 256 at column 0 towards 0 at the leading
			// edge, so the leading column takes nearly the start colour; with 117 of 235 filled,
			// column 0 gets 127, making red about 128.
			fraction = (filled - x << 8) / this.barWidth;
			tR = this.startRed + ((this.endRed - this.startRed) * fraction >> 8);
			tG = this.startGreen + ((this.endGreen - this.startGreen) * fraction >> 8);
			tB = this.startBlue + ((this.endBlue - this.startBlue) * fraction >> 8);
			graphics.setColor(tR, tG, tB);
			graphics.drawLine(left + x, top, left + x, top + this.barHeight);
		}

	}

}
