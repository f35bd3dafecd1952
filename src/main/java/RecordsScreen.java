/*
 * Shows the stored high-score table for one hill at a time, rebuilding a three-column table of
 * rank, score and name whenever the hill index changes. reset must run before the first paint,
 * because the table is only created by buildTable.
 */
import javax.microedition.lcdui.Graphics;

final class RecordsScreen
  extends Screen
{
      private final SkiJumpMidlet game;

      private Table table;

      private int index;



      public RecordsScreen(SkiJumpMidlet game)
      {
        this.game = game;
      }


      public final void reset()
      {
        index = 0;
        buildTable(currentEntry());
      }


      private final void buildTable(HillData hill)
      {
        table = new Table(3);
        table.setHeader(0, SkiJumpMidlet.getMenuText(40), Graphics.LEFT);
        table.setHeader(1, SkiJumpMidlet.getMenuText(42), Graphics.RIGHT);
        table.setHeader(2, SkiJumpMidlet.getMenuText(43), Graphics.LEFT);
        // There is one row per slot reported by scoreSlots; ranks are padded to two digits, so
        // slot 0 reads "01.".
        int count = SkiJumpMidlet.scoreSlots(hill);
        for (int i = 0; i < count; i++)
        {
            table.addRow();
            table.setCell(i, 0, SkiJumpMidlet.padLeft(Integer.toString(i + 1), 2, '0') + '.');
            table.setCell(i, 1, SkiJumpMidlet.formatScore(SkiJumpMidlet.getHighScore(hill, i), 1));
            table.setCell(i, 2, SkiJumpMidlet.getHighScoreName(hill, i));
        }
        table.layout();
      }


      public final void onCommand(int cmd)
      {
        if (cmd == 0)
          nextItem();
        else
          game.showMainMenu();
      }


      private HillData currentEntry()
      {
        return HillData.forIndex(index);
      }


      public final void paint(Graphics g)
      {
        SkiJumpMidlet.paintBackground(g);
        SkiJumpMidlet.paintHillResult(g, SkiJumpMidlet.getMenuText(47), (currentEntry()));
        table.paint(g);
        SkiJumpMidlet.drawText(g, 48, SkiJumpMidlet.getMenuText(62), 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        SkiJumpMidlet.drawText(g, 48, SkiJumpMidlet.getMenuText(57), 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
      }


      private final void nextItem()
      {
        // The index passes through wrapIndex with bounds 0 and HillData.count() before the table
        // is rebuilt for the new hill.
        index = SkiJumpMidlet.wrapIndex(index + 1, 0, HillData.count());
        buildTable(currentEntry());
      }


      private final void previousItem()
      {
        index = SkiJumpMidlet.wrapIndex(index - 1, 0, HillData.count());
        buildTable(currentEntry());
      }


      public final void onKey(int key, int action)
      {
        // Actions 1 and 2 step back, 5 and 6 step forward, and 8 acts as command 0, which also
        // steps forward. Repeats do the same, so a held key keeps cycling.
        switch (action)
        {
            case 1:
            case 2:
              previousItem();
              return;

            case 8:
              onCommand(0);
              return;

            case 5:
            case 6:
              nextItem();
              break;
        }

      }


      public final void onKeyRepeated(int key, int action)
      {
        onKey(key, action);
      }
}
