import javax.microedition.lcdui.Graphics;

/**
 * Base class for all UI screens.
 */
abstract class Screen
{

      /** Called when this screen becomes active. */
      public void onEnter() {}

      /** Called when this screen is replaced. */
      public void onExit() {}

      /** Per-frame logic update. */
      public void update() {}

      public abstract void onKey(int keyCode, int action);

      /**
       * Key releases and repeats do nothing by default; only screens that override them react.
       */
      public void onKeyReleased(int keyCode, int action) {}

      public void onKeyRepeated(int keyCode, int action) {}

      public abstract void onCommand(int commandId);

      public abstract void paint(Graphics g);
}
