/*
 * Holds a grid of tile numbers for one layer and paints the part inside the clip, offset by
 * parallax. Each cell keeps 0 for empty or 1 plus a tile index, stored minus 128 so values up to
 * 255 fit in a byte. paint derives the layer's base from origin, target and parallax factor, where
 * 1024 means the layer moves fully with the target.
 */
import javax.microedition.lcdui.Graphics;

final class TileMap
{
      private final SpriteSheet tileset;

      private final int columns;

      private final int rows;

      private final byte[] cells;

      private int originX;

      private int originY;

      private int parallaxX;

      private int parallaxY;

      private int targetX;

      private int targetY;



      public TileMap(int columns, int rows, int index)
      {
        this.columns = columns;
        this.rows = rows;
        cells = new byte[rows * columns];
        tileset = SkiJumpMidlet.getSprite(index);
      }


      public final void setCell(int x, int y, int value)
      {
        cells[y * columns + x] = (byte) (value - 128);
      }


      public final void paint(Graphics graphics)
      {
        // With origin 0 and target 100, factor 1024 keeps the base at 0 and factor 512 gives base
        // 50, so after a -100 translate the layer moves half as far.
        int baseX = originX - ((targetX - originX) * (parallaxX - 1024) >> 10);
        int baseY = originY - ((targetY - originY) * (parallaxY - 1024) >> 10);

        int cellWidth = tileset.getCellWidth();
        int cellHeight = tileset.getCellHeight();

        // The extra column and row before the first visible one cover division rounding toward
        // zero when the clip starts left of or above the base.
        int minCol = Math.max((graphics.getClipX() - baseX) / cellWidth - 1, 0);
        int maxCol = Math.min((graphics.getClipX() + graphics.getClipWidth() - baseX) / cellWidth, columns - 1);
        int minRow = Math.max((graphics.getClipY() - baseY) / cellHeight - 1, 0);
        int maxRow = Math.min((graphics.getClipY() + graphics.getClipHeight() - baseY) / cellHeight, rows - 1);

        int y = baseY + minRow * cellHeight;
        for (int row = minRow; row <= maxRow; row++)
        {
          int x = baseX + minCol * cellWidth;
          for (int col = minCol; col <= maxCol; col++)
          {
            int value;
            if ((value = cells[row * columns + col] + 128) != 0)
              tileset.drawCell(graphics, value - 1, x, y, Graphics.TOP | Graphics.LEFT);
            x += cellWidth;
          }
          y += cellHeight;
        }
      }


      public final void setTarget(int x, int y)
      {
        targetX = x;
        targetY = y;
      }


      public final void setParallax(int x, int y)
      {
        parallaxX = x;
        parallaxY = y;
      }


      public final void setOrigin(int x, int y)
      {
        originX = x;
        originY = y;
      }
}
