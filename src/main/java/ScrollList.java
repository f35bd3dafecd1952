/*
 * Lays out text lines and image rows as a vertical list and draws the visible part inside a panel.
 * Offsets and heights are fixed point with 10 fractional bits. A non-circular list moves toward
 * targetOffset by 1983 units per tick in animate. A circular list centres every line and scrolls
 * on at 991 units per tick, wrapping back to the first item. setItems must run before anything
 * else.
 */
import javax.microedition.lcdui.Graphics;

final class ScrollList {

	private final boolean circular;
	private String[] items;
	private int[] icons;
	private int[] offsets;
	private int[] heights;
	private int[] flags;
	private int totalHeight;
	private int targetOffset;
	private int offset;

	public ScrollList(boolean flag) {
		circular = flag;
	}
	
	public final void setItems(String[] arg) {
		items = new String[arg.length];
		icons = new int[items.length];
		offsets = new int[items.length];
		heights = new int[items.length];
		flags = new int[items.length];
		totalHeight = 0;
		for (int index = 0; index < items.length; index++) {
			final String itemText = arg[index];
			String flagText = null;
			String itemString = null;
			// A leading '<' starts a tag that ends at '>'. JABLER and CUBENZ replace the line with
			// image 4 or 3, INVERT switches colour and font, and C centres the text. Text after
			// '>' is kept, so "<C>" alone leaves a null item that draws nothing. With no '>',
			// indexOf returns -1 and substring throws.
			if (itemText != null && itemText.length() > 0 && itemText.charAt(0) == '<') {
				final int tagIndex;
				flagText = itemText.substring(1, tagIndex = itemText.indexOf('>'));
				if (tagIndex < itemText.length() - 1) {
					itemString = itemText.substring(tagIndex + 1);
				}
			} else {
				itemString = itemText;
			}
			if (flagText != null) {
				if (flagText.equals("JABLER")) {
					icons[index] = 4;
				} else if (flagText.equals("CUBENZ")) {
					icons[index] = 3;
				} else if (flagText.equals("INVERT")) {
					flags[index] |= 1;
				} else if (flagText.equals("C")) {
					flags[index] |= 2;
				}
			}
			items[index] = itemString;
			offsets[index] = totalHeight;
			if (circular) {
				flags[index] |= 2;
			}
			// Text rows are 14 pixels tall and image rows take their image's height. Both are
			// stored shifted left by 10.
			heights[index] = (icons[index] != 0 ? SkiJumpMidlet.getImage(icons[index]).getHeight() : 14) << 10;
			totalHeight += heights[index];
		}
	}
	
	public final void pageDown() {
		// Pages down by one window height, clamped so the last page ends at the bottom of the
		// list. From the last page it jumps to the top. Both offsets are set together, so the move
		// is not animated.
		if (offset < this.totalHeight - (visibleHeight() << 10)) {
			offset = targetOffset = Math.min(Math.max(offset + (visibleHeight() << 10), 0), totalHeight - (visibleHeight() << 10));
		} else {
			targetOffset = 0;
			offset = 0;
		}
	}

	public final void resetPosition() {
		if (circular) {
			// A circular list starts half a window above its first item.
			offset = targetOffset = -(visibleHeight() << 10) / 2;
		} else {
			targetOffset = 0;
			offset = 0;
		}
	}
	
	private final int itemWidth() {
		return 162;
	}

	private final int visibleHeight() {
		// A short non-circular list shrinks to fit its lines; 5 items give 70 pixels.
		return circular ? 126 : Math.min(126, 14 * items.length);
	}
	
	private final void paintItems(final Graphics g, final int adjustsOffsetX, final int adjustsOffsetY) {
		g.setClip(adjustsOffsetX, adjustsOffsetY, itemWidth(), visibleHeight());
		// A circular list wraps its offset into the total height so it repeats. A negative
		// starting offset is raised to 0 first.
		final int start = SkiJumpMidlet.wrapIndex(circular? Math.max(offset, 0) : offset, 0, totalHeight);
		final int itemIndex = SkiJumpMidlet.wrapIndex(SkiJumpMidlet.countLessOrEqual(offsets, start) - 1, 0, items.length);
		final int firstY = adjustsOffsetY + (offsets[itemIndex] - start >> 10);
		int ii = itemIndex;
		// Draws item after item until the window bottom is passed, wrapping to item 0 after the
		// last item.
		for (int y = firstY; y < adjustsOffsetY + visibleHeight(); y += heights[ii] >> 10, ii = (ii + 1) % items.length) {
			final boolean invertedColors = (flags[ii] & 1) != 0;
			final boolean centerText = (flags[ii] & 2) != 0;
			final int h = heights[ii] >> 10;
			if (!invertedColors) {
				g.setColor(0xffffff);
				// Non-inverted rows get a white band across the full 176-pixel width, cut down to
				// the window by the clip.
				g.fillRect(0, y, 176, h);
			}
			if (icons[ii] != 0) {
				g.drawImage(SkiJumpMidlet.getImage(icons[ii]), adjustsOffsetX + itemWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
			} else if (items[ii] != null) {
				final Font font = SkiJumpMidlet.getFont(invertedColors ? 2 : 1);
				final String text;
				// Centred text starts at x + 2 + (itemWidth - textWidth) / 2. Other text starts 4
				// pixels in from the left.
				font.drawString(g, text = items[ii], centerText ? (2 * adjustsOffsetX + 4 + itemWidth() - font.stringWidth(text)) / 2 : adjustsOffsetX + 4,
						(2 * y + h) / 2, Graphics.VCENTER | Graphics.LEFT);
			}
		}
		// Resets the clip to the full 176 by 208 area, not to the caller's clip.
		g.setClip(0, 0, 176, 208);
	}
	
	public final void paintFrame(final Graphics g) {
		int boxHeight = visibleHeight() + 6;
		final int offsetY = (222 - boxHeight) / 2;
		int boxWidth = itemWidth() + 6;
		final int offsetX = (176 - boxWidth) / 2;
		SkiJumpMidlet.paintPanel(g, offsetX, offsetY, boxWidth, boxHeight);
		this.paintItems(g, offsetX + 3, offsetY + 3);
	}

	public void scrollBy(int i) {
		// The target is clamped between 0 and totalHeight minus the window height, and animate
		// then moves offset toward it.
		targetOffset = Math.min(Math.max(targetOffset + i, 0), totalHeight - (visibleHeight() << 10));
	}
	
	public final void scrollUp() {
		scrollBy(-(14 << 10));
	}

	public final void scrollDown() {
		scrollBy(14 << 10);
	}

	public final void animate() {
		if (circular) {
			offset += 991;
		} else if (offset < targetOffset) {
			offset = Math.min(offset + 1983, targetOffset);
		} else if (offset > targetOffset) {
			offset = Math.max(offset - 1983, targetOffset);
		}
	}

}
