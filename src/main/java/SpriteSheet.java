/*
 * Cuts an image into an equal grid of cells and draws one cell by number in row-major order.
 * Anchor flags shift the top-left corner before drawing. drawRegion draws the part of any image
 * that falls in a rectangle: it clips to that rectangle, offsets the whole image, and then
 * restores the caller's clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {

	private final Image image;
	private final int cellCols;
	private final int rows;
	private final int cellWidth;
	private final int cellHeight;
	
	public SpriteSheet(final Image image, final int cellCols, int rows) {
		this.image = image;
		this.cellCols = cellCols;
		this.rows = rows;
		// Integer division drops leftover pixels at the right and bottom edges.
		cellWidth = image.getWidth() / cellCols;
		cellHeight = image.getHeight() / rows;
	}
	
	public final int getCellWidth() {
		return cellWidth;
	}
	
	public final int getCellHeight() {
		return cellHeight;
	}
	
	public final void drawCell(final Graphics g, final int index, int x, int y, final int anchor) {
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= cellWidth;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= cellWidth / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= cellHeight;			
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= cellHeight / 2;
		}
		drawCellAt(g, index, x, y);
	}
	
	private final void drawCellAt(final Graphics g, final int index, final int x, final int y) {
		// In a 3-column sheet, cell 7 is at column 1, row 2.
		final int srcX = (index % cellCols) * cellWidth;
		final int srcY = (index / cellCols) * cellHeight;

		drawRegion(g, image, srcX, srcY, cellWidth, cellHeight, x, y);
	}

	public static final void drawRegion(final Graphics g, final Image image, final int srcX, final int srcY, final int width, final int height, final int x, final int y) {
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		// clipRect intersects with the current clip, so only the part of the cell inside that clip
		// is drawn.
		g.clipRect(x, y, width, height);
		// Skips the draw when the rectangle lies completely outside the saved clip.
		if ((x + width >= clipX) && (x <= clipX + clipWidth) && (y + height >= clipY) && (y <= clipY + clipHeight)) {
			g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
}
