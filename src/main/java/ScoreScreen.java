/*
 * Shows one of two result tables for a competition. Mode 0 lists each competitor's total score in
 * ranking order; mode 1 lists the round score of each finalist under a heading with the round
 * number and hill. setMode builds the table, so it must run before paint or update. Keys scroll
 * the table one row at a time and update slides it toward the new position.
 */
import javax.microedition.lcdui.Graphics;

final class ScoreScreen
    extends Screen
{
      private final SkiJumpMidlet game;

      private int mode;

      private SkiJumpMidlet data;

      private Table table;



      public ScoreScreen(SkiJumpMidlet game)
      {
        this.game = game;
      }


      public final void setMode(int mode, SkiJumpMidlet data)
      {
        this.mode = mode;
        this.data = data;
        // Any mode other than 0 or 1 keeps the table built by an earlier call.
        switch (mode)
        {
            case 0:
              buildHighScores();
              break;

            case 1:
              buildStatistics();
              break;
        }

      }


      private final void buildHighScores()
      {
        table = new Table(3);
        table.setHeader(0, SkiJumpMidlet.getMenuText(40), Graphics.LEFT);
        table.setHeader(1, SkiJumpMidlet.getMenuText(41), Graphics.RIGHT);
        table.setHeader(2, SkiJumpMidlet.getMenuText(43), Graphics.LEFT);
        int[] ranking = data.getRanking();
        for (int i = 0; i < ranking.length; i++)
        {
            int scoreIndex = ranking[i];
            table.addRow();
            table.setCell(i, 0, SkiJumpMidlet.padLeft(Integer.toString(i + 1), 2, '0') + ".");
            // Totals are shown as plain integers, whereas round scores below go through
            // formatScore with argument 1.
            table.setCell(i, 1, Integer.toString(data.getTotalScore(scoreIndex)));
            table.setCell(i, 2, data.getCompetitorName(scoreIndex));
            // The row holding competitor index 0 gets the selection outline.
            if (scoreIndex == 0)
                table.setSelected(i);
        }
        table.layout();
      }


      private final void buildStatistics()
      {
        table = new Table(3);
        table.setHeader(0, SkiJumpMidlet.getMenuText(40), Graphics.LEFT);
        table.setHeader(1, SkiJumpMidlet.getMenuText(41), Graphics.RIGHT);
        table.setHeader(2, SkiJumpMidlet.getMenuText(43), Graphics.LEFT);
        int[] finalists = data.getFinalists();
        for (int i = 0; i < finalists.length; i++)
        {
            int scoreIndex = finalists[i];
            table.addRow();
            table.setCell(i, 0, SkiJumpMidlet.padLeft(Integer.toString(i + 1), 2, '0') + ".");
            table.setCell(i, 1, SkiJumpMidlet.formatScore(data.getRoundScore(scoreIndex), 1));
            table.setCell(i, 2, data.getCompetitorName(scoreIndex));
            if (scoreIndex == 0)
                table.setSelected(i);
        }
        table.layout();
      }


      public final void onCommand(int cmd)
      {
        // Command 0 continues the game and any other command resets the menu; action 8 triggers
        // command 0.
        if (cmd == 0)
          game.continueGame();
        else
          game.resetMenu();
      }


      public final void paint(Graphics g)
      {
        SkiJumpMidlet.paintBackground(g);
        if (mode == 0)
          SkiJumpMidlet.paintTitle(g, SkiJumpMidlet.getMenuText(44));
        else
        if (mode == 1)
          SkiJumpMidlet.paintHillResult(g, SkiJumpMidlet.getMenuText(45) + Integer.toString(data.getRoundIndex()) + SkiJumpMidlet.getMenuText(46), (data.getHillObject()));
        table.paint(g);
        SkiJumpMidlet.drawText(g, 48, SkiJumpMidlet.getMenuText(59), 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        SkiJumpMidlet.drawText(g, 48, SkiJumpMidlet.getMenuText(57), 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
      }


      public final void onKey(int key, int action)
      {
        switch (action)
        {
            case 1:
              // One 12-pixel step is one table row; update then moves 3 pixels a frame, so a step
              // takes 4 frames.
              table.scrollBy(-12);
              return;

            case 8:
              onCommand(0);
              return;

            case 6:
              table.scrollBy(12);
              return;
        }

      }


      /**
       * The repeats of a held key (GameView.keyRepeated) are handled exactly like presses.
       */
      public final void onKeyRepeated(int key, int action)
      {
        onKey(key, action);
      }


      public final void update()
      {
        table.animateScroll();
      }
}
