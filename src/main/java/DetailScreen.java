/*
 * Shows a hill's record distance and record holder, plus the favourite competitor when one is set,
 * over the shared background. setData must run before paint, because paint reads result directly.
 * Command 0 continues the game and any other command resets the menu.
 */
import javax.microedition.lcdui.Graphics;

final class DetailScreen extends Screen {

	private final SkiJumpMidlet game;
	private HillData result;
	private SkiJumpMidlet player;

	public DetailScreen(SkiJumpMidlet game) {
		this.game = game;
	}

	public void setData(HillData result, SkiJumpMidlet player) {
		this.result = result;
		this.player = player;
	}

	public void onCommand(int i) {
		switch (i) {
		case 0:
			game.continueGame();
			break;
		default:
			game.resetMenu();
			break;
		}
	}
	
	public void paint(Graphics g) {
		SkiJumpMidlet.paintBackground(g);
		SkiJumpMidlet.paintHillResult(g, null, result);
		SkiJumpMidlet.paintTwoLabelRows(g, 92, 64, SkiJumpMidlet.getMenuText(37), new StringBuffer().append(SkiJumpMidlet.formatScore(result.getRecordDistance(), 1)).append(SkiJumpMidlet.getMenuText(65)).toString(), SkiJumpMidlet.getMenuText(38), result.getRecordHolder());
		// The favourite row appears only when setData was given a player. A null player leaves it
		// out.
		if (this.player != null) {
			SkiJumpMidlet.paintLabelRow(g, 126, 79, SkiJumpMidlet.getMenuText(39), this.player.getCompetitorName(this.player.findFavourite()));
		}
		SkiJumpMidlet.drawText(g, 48, SkiJumpMidlet.getMenuText(59), 0, 208, Graphics.BOTTOM | Graphics.LEFT);
		SkiJumpMidlet.drawText(g, 48, SkiJumpMidlet.getMenuText(57), 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public void onKey(int keyCode, int keyType) {
		switch(keyType) {
		// Key type 8 acts like command 0 and continues the game. Every other key type is ignored.
		case 8:
			onCommand(0);
			break;
		default:
			break;
		}
	}

}
