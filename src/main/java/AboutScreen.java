/*
 * Shows a scrolling text page built from menu text 23, split at newline characters into list
 * items, and returns to the main menu on any command. onEnter and restart rebuild the list and
 * onExit drops it, so paint and update rely on onEnter having run first.
 */
import javax.microedition.lcdui.Graphics;

final class AboutScreen
    extends Screen
{
      private final SkiJumpMidlet game;

      private ScrollList dialog;



      public AboutScreen(SkiJumpMidlet game)
      {
        this.game = game;
      }


      private final void createDialog()
      {
        dialog = new ScrollList(true);
        dialog.setItems(SkiJumpMidlet.splitString(SkiJumpMidlet.getMenuText(23), '\n'));
      }


      public final void restart()
      {
        createDialog();
        dialog.resetPosition();
      }


      /**
       * The command id is ignored, so both soft keys lead back to the main menu.
       */
      public final void onCommand(int cmd)
      {
        game.showMainMenu();
      }


      public final void paint(Graphics g)
      {
        SkiJumpMidlet.paintBackground(g);
        SkiJumpMidlet.paintTitle(g, SkiJumpMidlet.getMenuText(22));
        dialog.paintFrame(g);
        SkiJumpMidlet.drawText(g, 48, SkiJumpMidlet.getMenuText(61), 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
      }


      public final void onKey(int key, int action)
      {
        switch (action)
        {
            case 8:
              onCommand(0);
              break;
        }

      }


      public final void update()
      {
        dialog.animate();
      }


      public final void onEnter()
      {
        createDialog();
        dialog.resetPosition();
      }


      public final void onExit()
      {
        dialog = null;
      }
}
