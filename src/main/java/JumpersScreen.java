/*
 * Lets the player browse jumpers one at a time, showing the name, two marks as tenths and a hill
 * name. initValues builds the list of jumper numbers and must run before paint; onExit drops it.
 * Key types 1 and 2 step back, while types 5, 6 and 8 and command 0 step forward, wrapping at both
 * ends.
 */
import javax.microedition.lcdui.Graphics;

final class JumpersScreen extends Screen {
	
	private final SkiJumpMidlet game;
	private int[] values;
	private int index;

	public JumpersScreen(SkiJumpMidlet game) {
		this.game = game;
	}

	public void initValues() {
		index = 0;
		// Jumper 0 is skipped, so with a jumper count of 4 the array is {1, 2, 3}.
		values = new int[SkiJumpMidlet.getJumperCount() - 1];
		int count = 0;
		for (int i = 0; i < SkiJumpMidlet.getJumperCount(); i++) {
			if (i == 0) {
				continue;
			}
			values[count++] = i;
		}
	}

	public void onCommand(int i) {
		switch (i) {
		case 0:
			next();
			break;
		default:
			game.showMainMenu();
			break;
		}
	}
	
	private static final String formatFraction(final int n) {
		StringBuffer sb = new StringBuffer();
		// Integer division turns n into tenths: n = 1024 gives 11264 / 1025 = 10, shown as
		// "10/10", and n = 512 gives 5632 / 1025 = 5.
		sb.append(11 * n / 1025).append('/').append(10);
		return sb.toString();
	}

	public void paint(Graphics g) {
		SkiJumpMidlet.paintBackground(g);
		final int jumper = values[index];
		SkiJumpMidlet.paintLabelRow(g, 67, 84, SkiJumpMidlet.getMenuText(25), SkiJumpMidlet.getJumperName(jumper));
		SkiJumpMidlet.paintTwoLabelRows(g, 101, 84, SkiJumpMidlet.getMenuText(26), formatFraction(SkiJumpMidlet.getTakeoffMark(jumper)), SkiJumpMidlet.getMenuText(27), formatFraction(SkiJumpMidlet.getStyleMark(jumper)));
		SkiJumpMidlet.paintLabelRow(g, 135, 151, SkiJumpMidlet.getMenuText(28), SkiJumpMidlet.getHill(jumper).getName());
		SkiJumpMidlet.paintTitle(g, SkiJumpMidlet.getMenuText(24));
		SkiJumpMidlet.drawText(g, 48, SkiJumpMidlet.getMenuText(62), 0, 208, Graphics.BOTTOM | Graphics.LEFT);
		SkiJumpMidlet.drawText(g, 48, SkiJumpMidlet.getMenuText(61), 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
	}
	
	private final void next() {
		index = SkiJumpMidlet.wrapIndex(index + 1, 0, values.length);
	}

	private final void previous() {
		index = SkiJumpMidlet.wrapIndex(index - 1, 0, values.length);
	}

	public void onKey(int i, int type) {
		switch (type) {
		case 1:
		case 2:
			previous();
			break;
		case 5:
		case 6:
			next();
			break;
		case 8:
			onCommand(0);
			break;
		default:
			break;
		}
	}

	public void onKeyRepeated(int i, int type) {
		onKey(i, type);
	}

	public void onExit() {
		values = null;
	}

}
