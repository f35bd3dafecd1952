/*
 * Lays out and paints a scrollable text table of up to 32 rows, with 12-pixel rows and at most 108
 * pixels (9 rows) visible. Cells and headers are filled first, then layout measures each column
 * with font 1 to place the columns. paint centers a panel vertically and draws the header tags and
 * the visible rows. scrollBy sets a clamped target and animateScroll moves the visible offset
 * toward it each frame.
 */
import javax.microedition.lcdui.Graphics;

final class Table
{
      private final int columns;

      private int rows;

      private final String[] headers;

      private final int[] columnFlags;

      private final short[] columnX;

      private final short[] columnWidths;

      private final String[][] cells;

      private int selectedRow = -1;

      private int scrollTarget;

      private int scroll;



      public Table(int columns)
      {
        this.columns = columns;
        // Row storage is fixed at 32, so setCell with a row of 32 or more throws.
        cells = new String[32][columns];
        columnX = new short[columns];
        columnWidths = new short[columns];
        headers = new String[columns];
        scrollTarget = 0;
        scroll = 0;
        columnFlags = new int[columns];
      }


      public final void addRow()
      {
        rows++;
      }


      public final void setCell(int row, int column, String text)
      {
        cells[row][column] = text;
      }


      public final void setSelected(int row)
      {
        selectedRow = row;
      }


      public final void setHeader(int column, String header, int flags)
      {
        headers[column] = header;
        columnFlags[column] = flags;
      }


      public final void layout()
      {
        Font font = SkiJumpMidlet.getFont(1);
        for (int i = 0; i < columns; i++)
            columnWidths[i] = (short) font.stringWidth(headers[i]);

        for (int row = 0; row < rows; row++)
            for (int column = 0; column < columns; column++)
                columnWidths[column] = (short) Math.max(columnWidths[column], font.stringWidth(cells[row][column]));

        // Columns start at x 4 with 12 pixels between them, so widths 18 and 30 give x positions
        // 4, 34 and 76.
        columnX[0] = 4;
        for (int i = 1; i < columns; i++) {
            columnX[i] = (short) (columnX[i - 1] + columnWidths[i - 1] + 12);
        }
      }


      private final int contentHeight()
      {
        return Math.min(rows * 12, 108);
      }


      private final int viewHeight()
      {
        return contentHeight();
      }


      private final void drawRows(Graphics g, int x, int y)
      {
        g.clipRect(x, y, 162, contentHeight());
        // Only rows overlapping the window are drawn, plus one extra row above. Scroll 30 gives
        // rows 1 to 11 for a full window, clamped to the last row.
        int minRow = Math.max(scroll / 12 - 1, 0);
        int maxRow = Math.min((scroll + contentHeight()) / 12, rows - 1);
        int rowY = y - scroll + minRow * 12;
        for (int row = minRow; row <= maxRow; row++)
        {
            boolean even;
            // even is true for rows 0, 2, 4..., which get a white band and font
            // 1.
            Font font = SkiJumpMidlet.getFont((even = row % 2 == 0) ? 1 : 2);
            if (even)
            {
              g.setColor(0xFFFFFF);
              g.fillRect(0, rowY, 176, 12);
            }

            for (int col = 0; col < columns; col++)
            {
                // textY is rowY + 6, the middle of the 12-pixel row.
                int textY = (2 * rowY + 12) / 2;
                if ((columnFlags[col] & Graphics.RIGHT) != 0)
                    font.drawString(g, cells[row][col], x + columnX[col] + columnWidths[col], textY, Graphics.RIGHT | Graphics.VCENTER);
                else
                    font.drawString(g, cells[row][col], x + columnX[col], textY, Graphics.LEFT | Graphics.VCENTER);
            }
            if (row == selectedRow)
            {
              g.setColor(0xFF7300);
              g.drawRect(x, rowY, 161, 11);
            }
            rowY += 12;
        }

        // The clip narrowed by clipRect is reset to the full 176 by 208 area.
        g.setClip(0, 0, 176, 208);
      }


      public final void paint(Graphics g)
      {
        int height;
        int bottom = (height = contentHeight() + 6) + 13;
        // With 20 rows the panel is 114 high, bottom is 127 and top is (222 - 127) / 2 + 13 = 60.
        int top = (222 - bottom) / 2 + (bottom - height);
        for (int column = 0; column < columns; column++)
            SkiJumpMidlet.paintLabelTag(g, 7 + columnX[column], top, headers[column]);
        SkiJumpMidlet.paintPanel(g, 4, top, 168, height);
        drawRows(g, 7, top + 3);
      }


      public final void scrollBy(int delta)
      {
        int maxScroll = rows * 12;
        // The target stays between 0 and the hidden height. 20 rows give 240 - 108 = 132, and up
        // to 9 rows give 0, so short tables never scroll.
        scrollTarget = Math.min(Math.max(scrollTarget + delta, 0), maxScroll - viewHeight());
      }


      // Moves the visible scroll position toward the target by a few pixels per frame
      public final void animateScroll()
      {
        if (scroll < scrollTarget)
            scroll = Math.min(scroll + 3, scrollTarget);
        else
        if (scroll > scrollTarget)
            scroll = Math.max(scroll - 3, scrollTarget);
      }
}
