/*
 * Shows either a place view for stages 0 to 2 or a titled text box for stages 3 to 5. setStage or
 * setOutcome chooses the stage, and one of them must run before paint. setOutcome picks text 54
 * when the round index is 1 and text 55 otherwise. setStage sends any value outside 0 to 2 to
 * stage 3 with text 53. Only command 1 continues the game; any key calls onCommand(0), which does
 * nothing.
 */
import javax.microedition.lcdui.Graphics;

final class ResultScreen extends Screen {
	
	private static final String[] labels = new String[] { "I", "II", "III" };
	private final SkiJumpMidlet game;
	private final SkiJumpMidlet host;
	private final ScrollList textBox;
	private int stage;

	public ResultScreen(final SkiJumpMidlet game, SkiJumpMidlet host) {
		this.game = game;
		this.host = host;
		textBox = new ScrollList(false);
	}

	public void setOutcome(final SkiJumpMidlet g) {
		if (g.getRoundIndex() == 1) {
			stage = 4;
			textBox.setItems(SkiJumpMidlet.splitString(SkiJumpMidlet.getMenuText(54), '\n'));
		} else {
			stage = 5;
			textBox.setItems(SkiJumpMidlet.splitString(SkiJumpMidlet.getMenuText(55), '\n'));
		}
	}

	public void setStage(int i) {
		if (i < 0 || i > 2) {
			stage = 3;
			textBox.setItems(SkiJumpMidlet.splitString(SkiJumpMidlet.getMenuText(53), '\n'));
			return;
		}
		stage = 0 + i;
	}
	
	public void onCommand(int i) {
		if (i == 1) {
			game.continueGame();
		}
	}

	public void paint(Graphics g) {
		SkiJumpMidlet.paintBackground(g);
			switch (stage) {
			case 0:
			case 1:
			case 2:
				final int imageId;
				// Image 8 for first place and 9 for second and third.
				g.drawImage(SkiJumpMidlet.getImage(imageId = (stage == 0) ? 8 : 9), 88, 208, Graphics.BOTTOM | Graphics.HCENTER);
				// labels[stage] gives the Roman numeral for places 1 to 3.
				SkiJumpMidlet.paintSplitRow(g, new StringBuffer().append(labels[stage - 0]).append(' ').append(SkiJumpMidlet.getMenuText(51)).toString(), SkiJumpMidlet.getMenuText(52));
				break;
			case 3:
			case 4:
			case 5:
				SkiJumpMidlet.paintTitle(g, SkiJumpMidlet.getMenuText(50));
				textBox.paintFrame(g);
				break;
			}
			SkiJumpMidlet.drawText(g, 48, SkiJumpMidlet.getMenuText(57), 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public void onKey(int keyCode, int keyType) {
		this.onCommand(0);
	}

}
