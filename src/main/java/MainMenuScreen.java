/*
 * Draws a list menu and handles its input, with view modes 1, 2 and 3 plus a default mode 0. The
 * cursor row is position, and offset is the scroll value in units of 1024 per row. onKey only
 * records key flags. update first moves offset toward the cursor and then handles the flags, so a
 * selection is acted on only after the scroll has settled. confirmSelection turns the entry under
 * the cursor into a game action or a mode change, and onCommand backs out one mode level.
 * setResumable adds or removes a resume entry at the front of mode 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MainMenuScreen extends Screen {

	private final SkiJumpMidlet game;
	private int tickCount;
	/**
	 * Mode 0 is the main list. Modes 1, 2 and 3 each have their own entries, title and back
	 * target.
	 */
	private int viewMode = 0;
	/** List position index */
	private int position;
	/** Scroll offset for animation blending */
	private int offset;
	/**
	 * True while entry 0 (resume) is in the mode-0 list. It shifts the mode-0 entry count and
	 * every entry number by one.
	 */
	private boolean resumable;
	/** Key flags collected by onKey and handled in update */
	private transient int pendingKeys;
	
	public MainMenuScreen(SkiJumpMidlet g) {
		game = g;
	}

	public void setViewMode(int viewMode) {
		// Changing mode puts the cursor on row 0 with no animation. Choosing the current mode
		// again keeps the position.
		if (viewMode != this.viewMode) {
			this.setPosition(0);
			this.viewMode = viewMode;
		}
	}

	/**
	 * @return 0 when the offset has reached the position, 1 when it is past it, 2 when it lags behind
	 */
	private final int compareToTarget() {
		final int diff;
		// position counts rows, and offset is fixed point with 10 fractional bits, so position 3
		// matches offset 3072.
		if ((diff = offset - (position << 10)) < 0) {
			return 2;
		} else if (diff > 0) {
			return 1;
		} else {
			return 0;
		}
	}
	
	private final String getTitle() {
		switch (viewMode) {
		case 1:
			return SkiJumpMidlet.getMenuText(16);
		case 2:
			return SkiJumpMidlet.getMenuText(19);
		case 3:
			return SkiJumpMidlet.getMenuText(9);
		default:
			return SkiJumpMidlet.getMenuText(0);
		}
	}
	
	private final void paintWindow(final Graphics g, final int x, final int y, final int width, final int height) {
		final int rows = Math.min(this.getEntryCount(), 5);
		// The caller's clip is saved here and restored at the end, because clipRect can only
		// narrow it.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, y, width, height);
		final Font normalFont = SkiJumpMidlet.getFont(2);
		final Font selectedFont = SkiJumpMidlet.getFont(1);
		final int offset;
		// Draws from three rows above the offset row to three rows below it, which covers up to
		// five visible rows during a scroll; the clip cuts off the rest. j may be negative or past
		// the end, and getEntryType wraps it.
		final int start = ((offset = this.offset) - 3 * 1024) >> 10;
		for (int end = (offset + 3 * 1024) >> 10, j = start; j <= end; ++j) {
			// Rows are 14 pixels tall, and the row at the offset is centred. For example, with
			// offset 2048 and j = 3, (1024 * 14) >> 10 = 14, so the row sits 14 pixels below
			// centre minus 7.
			final int rowY = y + height / 2 - 7 + (((j << 10) - offset) * 14 >> 10);
			// with an even number of rows the lines are shifted by half a line
			final int lineY = (rows % 2 == 0) ? (rowY - 7) : rowY;
			final boolean selected;
			// The highlight is drawn only once scrolling has settled, so no row is highlighted
			// mid-animation.
			if (selected = (this.compareToTarget() == 0 && this.position == j)) {
				g.setColor(16777215);
				g.fillRect(x, lineY, width, 14);
			}
			(selected ? selectedFont : normalFont).drawString(g, getLabel(this.getEntryType(j)), x + 4, lineY + 7, Graphics.VCENTER | Graphics.LEFT);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public void paint(final Graphics g) {
		SkiJumpMidlet.paintBackground(g);
		SkiJumpMidlet.paintTitle(g, this.getTitle());
		// 14 pixels per row plus a 3-pixel border at top and bottom. With five rows this is 76,
		// and panelY is (222 - 76) / 2 = 73.
		final int visibleHeight = 6 +  14 * Math.min(this.getEntryCount(), 5);
		final int panelY = (222 - visibleHeight) / 2;
		SkiJumpMidlet.paintPanel(g, 33, panelY, 110, visibleHeight);
		final Image image =  SkiJumpMidlet.getImage(2);
		// Drawn to the left of the panel and vertically centred, and only if it fits the panel
		// height.
		if (image.getHeight() <= visibleHeight) {
			g.drawImage(image, 33 - image.getWidth(), panelY + visibleHeight / 2, Graphics.VCENTER | Graphics.LEFT);
		}
		// The list window is inset by the 3-pixel panel border on every side.
		this.paintWindow(g, 36, panelY + 3, 104, visibleHeight - 6);
		SkiJumpMidlet.drawText(g, 48, SkiJumpMidlet.getMenuText(60), 0, 208, Graphics.BOTTOM | Graphics.LEFT);
		SkiJumpMidlet.drawText(g, 48, SkiJumpMidlet.getMenuText(61), 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
	}

	private final int getEntryCount() {
		switch (viewMode) {
		case 1:
			return 2;
		case 2:
			return HillData.count();
		case 3:
			return 3;
		default:
			// 8 entries while a saved game can be resumed, 7 otherwise.
			return resumable ? 8 : 7;
		}
	}

	private final int getEntryType(final int i) {
		final int index;
		switch (viewMode) {
		case 1:
			// Mode 1 entries are 11 and 12, mode 3 entries are 8 to 10, and hill entries are 100
			// plus the hill index. Mode 0 gives 1 to 7, or 0 to 7 with the resume entry.
			return 11 + (index = SkiJumpMidlet.wrapIndex(i, 0, this.getEntryCount()));
		case 2:
			return 100 + (index = SkiJumpMidlet.wrapIndex(i, 0, this.getEntryCount()));
		case 3:
			return 8 + (index = SkiJumpMidlet.wrapIndex(i, 0, this.getEntryCount()));
		default:
			// A saved game adds entry 0 at the front; otherwise entries start at 1.
			return (resumable ? 0 : 1) + (index = SkiJumpMidlet.wrapIndex(i, 0, this.getEntryCount()));
		}
	}

	private static final String appendSuffix(final String text, final boolean b) {
		final StringBuffer sb;
		(sb = new StringBuffer(text)).append(' ').append(SkiJumpMidlet.getMenuText(b ? 14 : 15));
		return sb.toString();
	}

	private final String getLabel(final int i) {
		// Codes from 100 up are hills. Code 0 and any unlisted code fall to default, the label of
		// the entry that confirmSelection treats as resume.
		if (i >= 100) {
			return HillData.forIndex(i - 100).getName();
		}
		switch (i) {
		default:
			return SkiJumpMidlet.getMenuText(1);
		case 1:
			return SkiJumpMidlet.getMenuText(2);
		case 2:
			return SkiJumpMidlet.getMenuText(3);
		case 3:
			return SkiJumpMidlet.getMenuText(4);
		case 4:
			return SkiJumpMidlet.getMenuText(5);
		case 5:
			return SkiJumpMidlet.getMenuText(6);
		case 6:
			return SkiJumpMidlet.getMenuText(7);
		case 7:
			return SkiJumpMidlet.getMenuText(8);
		case 8:
			final String playerName = SkiJumpMidlet.getPlayerName();
			// Uses menu text 13 when no name is stored or the name is empty.
			return new StringBuffer().append(SkiJumpMidlet.getMenuText(12)).append(' ').append((playerName == null || playerName.length() <= 0) ? SkiJumpMidlet.getMenuText(13) : playerName).toString();
		case 9:
			return appendSuffix(SkiJumpMidlet.getMenuText(10), SkiJumpMidlet.isSoundOn());
		case 10:
			return appendSuffix(SkiJumpMidlet.getMenuText(11), SkiJumpMidlet.isVibrationOn());
		case 11:
			return SkiJumpMidlet.getMenuText(17);
		case 12:
			return SkiJumpMidlet.getMenuText(18);
		}
	}

	private final void setPosition(final int i) {
		// Setting offset together with position places the cursor with no scroll animation.
		this.offset = (this.position = i) << 10;
	}
	
	/**
	 * Takes an entry number. Mode 1 entries start at 11, and in the other modes entry 0 exists
	 * only while a saved game can be resumed.
	 */
	public void selectIndex(int i) {
		// Mode 1 entries 11 and 12 become rows 0 and 1. In mode 0, selectIndex(4) gives row 4 with
		// the resume entry and row 3 without it, and both are the row of entry 4.
		switch (viewMode) {
		case 1:
			setPosition(i - 11);
			break;
		default:
			if (resumable) {
				setPosition(i);
			} else {
				setPosition(i - 1);
			}
			break;
		}
	}

	private final void moveDown() {
		// With one entry or none the cursor does not move.
		if (this.getEntryCount() <= 1) {
			return;
		}
		// The move sound plays only from a settled state, so presses made during a scroll are
		// silent. position is left unwrapped, and offset then animates toward it.
		if (this.compareToTarget() == 0) {
			SkiJumpMidlet.playSound(4);
		}
		++this.position;
	}

	private final void moveUp() {
		if (this.getEntryCount() <= 1) {
			return;
		}
		if (this.compareToTarget() == 0) {
				 SkiJumpMidlet.playSound(4);
		}
		--this.position;
	}

	private final void confirmSelection() {
		int entry;
		// A hill entry passes the chosen hill to the game and plays no sound.
		if ((entry = this.getEntryType(position)) >= 100) {
			game.setSelectedHill(HillData.forIndex(entry - 100));
			return;
		}
		switch (entry) {
		case 1:
			SkiJumpMidlet.playSound(3);
			game.openNewGameMenu();
			break;
		case 2:
			SkiJumpMidlet.playSound(3);
			game.openJumpers();
			break;
		case 3:
			SkiJumpMidlet.playSound(3);
			game.openRecords();
			break;
		case 4:
			SkiJumpMidlet.playSound(3);
			this.setViewMode(3);
			break;
		case 5:
			SkiJumpMidlet.playSound(3);
			game.openInstructions();
			break;
		case 6:
			SkiJumpMidlet.playSound(3);
			game.openAbout();
			break;
		case 7:
			game.exitGame();
			break;
		case 8:
			game.showNameEntry(false);
			break;
		case 9:
			// The sound call comes before and after the toggle, and vibration is handled the same
			// way below, so the cue is given on both sides of the switch.
			SkiJumpMidlet.playSound(3);
			SkiJumpMidlet.toggleSound();
			SkiJumpMidlet.playSound(3);
			break;
		case 10:
			SkiJumpMidlet.vibrate();
			SkiJumpMidlet.toggleVibration();
			SkiJumpMidlet.vibrate();
			break;
		case 11:
			game.onStartPressed();
			break;
		case 12:
			game.openTrainingMenu();
			break;
		// Entry 0 (the resume entry) and any unlisted entry resume the game.
		default:
			SkiJumpMidlet.playSound(3);
			game.resumeGame();
			break;
		}
	}

	private final void addResumeEntry() {
		if (!this.resumable) {
			if (this.viewMode == 0) {
				// Entry 0 is inserted at the front, so the cursor moves from its place among the seven
				// entries one step on to stay on the same entry, with no animation.
				this.setPosition(SkiJumpMidlet.wrapIndex(this.position, 0, this.getEntryCount()) + 1);
			}
			this.resumable = true;
		}
	}

	private final void removeResumeEntry() {
		if (this.resumable) {
			// Checked while entry 0 is still there, from the cursor's place among the eight entries: it
			// moves one step back to stay on the same entry, with no animation. From entry 0 it goes to
			// the first row.
			if (this.viewMode == 0) {
				this.setPosition(Math.max(SkiJumpMidlet.wrapIndex(this.position, 0, this.getEntryCount()) - 1, 0));
			}
			this.resumable = false;
		}
	}

	public void setResumable(boolean resumable) {
		if (resumable) {
			addResumeEntry();
		} else {
			removeResumeEntry();
		}
	}

	private static final boolean inRange(final int n, final int min, final int max) {
		if (n < min || n > max) {
			return false;
		}
		return true;
	}
	
	public void update() {
		// Moves offset 283 units per tick toward position * 1024 and snaps onto it once a step
		// lands within 283 past it. A one-row move from 0 takes four ticks: 283, 566, 849, then
		// 1132 snaps to 1024.
		++tickCount;
		if (compareToTarget() != 0) {
			switch (compareToTarget()) {
			case 1:
				if (inRange(offset -= 283, (position << 10) - 283, position << 10)) {
					offset = position << 10;
				}
			case 0:
				break;
			case 2:
				if (inRange(offset += 283, position << 10, (position << 10) + 283)) {
					offset = position << 10;
				}
			default:
				break;
			}
		}
		// 4 selects, 2 moves up, 1 moves down
		if ((this.pendingKeys & 4) != 0) {
			this.pendingKeys &= ~4;
			// A selection made while scrolling is dropped, not delayed, because its flag has
			// already been cleared.
			if (compareToTarget() == 0) {
				confirmSelection();
			}
		}
		// Up is handled before down, so both in one tick leave the position unchanged.
		if ((this.pendingKeys & 2) != 0) {
			this.pendingKeys &= ~2;
			moveUp();
		}
		if ((this.pendingKeys & 1) != 0) {
			this.pendingKeys &= ~1;
			moveDown();
		}
	}

	public void onCommand(int command) {
		// Commands are ignored while the list is still scrolling.
		if (compareToTarget() != 0) {
			return;
		}
		if (command == 0) {
			confirmSelection();
			return;
		}
		// Backs out one level and puts the cursor on the entry that led to this mode. Mode 1
		// returns to entry 1 and mode 2 to mode-1 entry 12. Mode 3 saves the settings and returns
		// to entry 4.
		switch (viewMode) {
		case 0:
			game.showTitle();
			break;
		case 1:
			this.setViewMode(0);
			selectIndex(1);
			break;
		case 2:
			this.setViewMode(1);
			selectIndex(12);
			break;
		case 3:
			SkiJumpMidlet.saveSettings();
			this.setViewMode(0);
			selectIndex(4);
			break;
		}
	}
	
	private static final int keyToFlags(int keyCode, int keyType) {
		// Key types 1 and 2 set the up flag (2), 5 and 6 set the down flag (1), and 8 sets the
		// select flag (4).
		switch (keyType) {
		case 1:
		case 2:
			return 2;
		case 5:
		case 6:
			return 1;
		case 8:
			return 4;
		default:
			return 0;
		}
	}

	public void onKey(final int keyCode, final int keyType) {
		// Flags are OR-ed together, so several presses of one key before the next update count as
		// one.
		this.pendingKeys |= keyToFlags(keyCode, keyType);
	}

	public void onEnter() {
		SkiJumpMidlet.getAtlas(19);
	}

}
