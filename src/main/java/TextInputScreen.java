/*
 * Lets the player edit a name with multi-tap digit keys. Each digit key cycles a pending character
 * through its letters. The pending character is added to the text when another key's letters
 * start, when more than 12 update ticks pass without a digit, or when the name is saved. Text is
 * capped at maxLength, which is 12. Command 0 and key code -8 erase; any other command commits the
 * text and saves the name through the game.
 */
import javax.microedition.lcdui.Graphics;

final class TextInputScreen extends Screen {

	private final SkiJumpMidlet game;
	private final TextInputScreen self;
	private static final int[] digitCodes = new int[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 };
	/**
	 * Entry i lists the characters for digit i in press order and ends with the digit itself.
	 */
	private static final String[] multiTapKeys = new String[] { " 0", ".,1", "A\u00a5BC\u00c62", "DE\u00caF3", "GHI4", "JKL\u00a35",
			"MN\u00d1O\u00d36", "PQRS\u008c7", "TUV8", "WXYZ\u00af\u008f9" };
	/** Building/editing text for input field */
	private StringBuffer text;
	/**
	 * '\0' means no character is pending.
	 */
	private char pending;
	/** Ticks since the last digit key */
	private int idleTicks;
	private int maxLength;
	
	public TextInputScreen(SkiJumpMidlet g) {
		game = g;
		setMaxLength(12);
		self = this;
	}

	public void loadName() {
		self.setText(SkiJumpMidlet.getPlayerName());
	}

	public void onCommand(int i) {
		switch (i) {
		case 0:
			self.backspace();
			break;
		default:
			self.commit();
			game.saveName(self.getText().toString());
			break;
		}
	}

	public void paint(Graphics g) {
		SkiJumpMidlet.paintBackground(g);
		SkiJumpMidlet.paintTitle(g, SkiJumpMidlet.getMenuText(48));
		final StringBuffer buffer = self.getText();
		SkiJumpMidlet.paintButton(g, 88 + 13, 84, SkiJumpMidlet.getMenuText(49), buffer.toString(), self.getPending());
		SkiJumpMidlet.drawText(g, 48, SkiJumpMidlet.getMenuText(64), 0, 208, Graphics.BOTTOM | Graphics.LEFT);
		SkiJumpMidlet.drawText(g, 48, SkiJumpMidlet.getMenuText(63), 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public void onKey(int i, int type) {
		switch (i) {
		case -8: // backspace
			self.backspace();
			break;
		default:
			self.typeDigit(i);
			break;
		}
	}

	public void update() {
		self.onTimeout();
	}

	private final void setMaxLength(int maxLength) {
		text = new StringBuffer();
		this.maxLength = maxLength;
	}

	public final void setText(String text) {
		this.text.setLength(0);
		if (text != null) {
			this.text.append(text);
		}
		pending = '\0';
		idleTicks = 0;
	}

	public final StringBuffer getText() {
		return text;
	}

	public final char getPending() {
		return pending;
	}

	private final void pressDigit(int k) {
		for (int i = 0; i < digitCodes.length; i++) {
			if (digitCodes[i] == k) {
				for (int pos = 0; pos < multiTapKeys[i].length(); pos++) {
					// If pending is one of this key's characters, the next one replaces it,
					// wrapping after the last. Pressing 4 with 'I' pending gives '4', and pressing
					// it again gives 'G'.
					if (multiTapKeys[i].charAt(pos) == pending) {
						pending = multiTapKeys[i].charAt(SkiJumpMidlet.wrapIndex(pos + 1, 0, multiTapKeys[i].length()));
						return;
					}
				}
				// A different key first adds the old pending character to the text and then starts
				// at its own first character. Pressing 4 then 5 adds G and leaves J pending.
				this.commit();
				pending = multiTapKeys[i].charAt(0);
				return;
			}
		}
		// Reached only for codes outside 48 to 57, and typeDigit already filters those out.
		throw new IllegalStateException();
	}

	public final void backspace() {
		// Backspace first drops an uncommitted character and only then deletes committed text, one
		// character at a time. Empty text stays empty.
		if (pending != '\0') {
			pending = '\0';
		} else {
			text.setLength(Math.max(text.length() - 1, 0));
		}
	}

	public final void typeDigit(int key) {
		// Full text, or any code that is not a digit, is ignored, so no new pending character can
		// start.
		if ((text.length() < maxLength) && (key >= 48) && (key <= 57)) {
			idleTicks = 0;
			this.pressDigit(key);
		}
	}

	public void onTimeout() {
		// Commits after more than 12 ticks without a digit key. Later ticks call commit again,
		// which does nothing while nothing is pending.
		if (++idleTicks > 12) {
			this.commit();
		}
	}

	private final void appendPending() {
        // Checks the length again, so the pending character is dropped if the text is already
        // full.
        if (text.length() < maxLength) {
            text.append(pending);
        }
        pending = '\0';
	}

	public final void commit() {
		if (pending != '\0') {
			this.appendPending();
		}
	}

}
