/*
 * Shows the title picture with two soft-key labels and counts frames for the left label. Action 8
 * acts as command 0, which resumes a saved game or otherwise opens the new-game menu. Every other
 * key and command opens the main menu, each after playing sound 3.
 */
import javax.microedition.lcdui.Graphics;

final class TitleScreen
  extends Screen
{
      private final SkiJumpMidlet game;

      private int frame;



      public TitleScreen(SkiJumpMidlet game)
      {
        this.game = game;
      }


      public final void onCommand(int cmd)
      {
        SkiJumpMidlet.playSound(3);
        if (cmd == 0)
        {
          if (game.hasSavedGame())
            game.resumeGame();
          else
            game.openNewGameMenu();
        } else
          game.showMainMenu();
      }


      public final void paint(Graphics g)
      {
        g.drawImage(SkiJumpMidlet.getImage(0), 0, 0, Graphics.TOP | Graphics.LEFT);
        SkiJumpMidlet.drawTextAnchored(g, 48, SkiJumpMidlet.getMenuText(game.hasSavedGame() ? 59 : 58), frame, 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        SkiJumpMidlet.drawText(g, 48, SkiJumpMidlet.getMenuText(57), 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
      }


      public final void onKey(int key, int action)
      {
        if (action == 8)
          onCommand(0);
        else
          onCommand(1);
      }


      public final void update()
      {
        frame++;
      }


      public final void onEnter()
      {
        SkiJumpMidlet.flushImages(1);
      }


      public final void onExit()
      {
        // Image 0 is the title picture drawn by paint.
        SkiJumpMidlet.flushImages(0);
      }
}
