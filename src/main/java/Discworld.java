import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Discworld extends MenuMidlet {

	public Discworld() {
		super(new GameModel(), true, true, new int[] {0xffffff, 0x0});
		this.screenType = 1;
		if (((Displayable)this.game).getWidth() < 150) {
			this.font = Font.getFont(64, 0, 8);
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
	public final void paintProgress(Graphics graphics, int grad) {
		this.barHeight = ((Displayable)game).getHeight() / 10;
		this.barWidth = ((Displayable)game).getWidth() - 5;
		graphics.setColor(0);
		graphics.fillRect(0, 0, ((Displayable)game).getWidth(),
				((Displayable)game).getHeight());
		int i = this.barWidth * ((grad << 8) / 100) >> 8;
		int j = (((Displayable)game).getWidth() - this.barWidth) / 2;
		int k = (((Displayable)game).getHeight() - this.barHeight) / 2;
		graphics.setColor(0xffff33);
		graphics.drawRect(j - 1, k - 1, this.barWidth + 2, this.barHeight + 2);
		int m;
		int tR;
		int tG;
		int tB;
		for (int l = 0; l < i; l++) {
			m = (i - l << 8) / this.barWidth;
			tR = this.startRed + ((this.endRed - this.startRed) * m >> 8);
			tG = this.startGreen + ((this.endGreen - this.startGreen) * m >> 8);
			tB = this.startBlue + ((this.endBlue - this.startBlue) * m >> 8);
			graphics.setColor(tR, tG, tB);
			graphics.drawLine(j + l, k, j + l, k + this.barHeight);
		}

	}

}
