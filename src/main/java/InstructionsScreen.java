/*
 * Shows the instruction text, split at each newline, in a non-circular ScrollList. Key types 1 and
 * 6 scroll by one line, and held keys repeat. Command 0 and key type 8 page down, wrapping back to
 * the top from the last page. Any other command returns to the main menu, and update moves the
 * list toward its target offset.
 */
import javax.microedition.lcdui.Graphics;

final class InstructionsScreen extends Screen {
	
	private final SkiJumpMidlet game;
	private ScrollList list;

	public InstructionsScreen(SkiJumpMidlet game) {
		this.game = game;
		// Built once in the constructor, so the text is read only when the screen is created.
		list = new ScrollList(false);
		list.setItems(SkiJumpMidlet.splitString(SkiJumpMidlet.getMenuText(21), '\n'));
	}

	/**
	 * Without this call the list keeps its position between visits.
	 */
	public void resetScroll() {
		list.resetPosition();
	}

	public void onCommand(int i) {
		switch (i) {
		case 0:
			list.pageDown();
			break;
		default:
			game.showMainMenu();
			break;
		}
	}

	public void paint(Graphics g) {
		SkiJumpMidlet.paintBackground(g);
		SkiJumpMidlet.paintTitle(g, SkiJumpMidlet.getMenuText(20));
		list.paintFrame(g);
		SkiJumpMidlet.drawText(g, 48, SkiJumpMidlet.getMenuText(62), 0, 208, Graphics.BOTTOM | Graphics.LEFT);
		SkiJumpMidlet.drawText(g, 48, SkiJumpMidlet.getMenuText(61), 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public void onKey(int i, int type) {
		switch (type) {
		case 1:
			list.scrollUp();
			break;
		case 6:
			list.scrollDown();
			break;
		case 8:
			onCommand(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Gets the repeats of a held key (GameView.keyRepeated), each handled as another press; a
	 * release goes to onKeyReleased, which does nothing here.
	 */
	public void onKeyRepeated(int i, int type) {
		onKey(i, type);
	}

	public void update() {
		list.animate();
	}

}
