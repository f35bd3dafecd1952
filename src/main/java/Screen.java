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
       * Drag and release do nothing by default; only screens that override them react.
       */
      public void onDrag(int keyCode, int action) {}

      public void onRelease(int keyCode, int action) {}

      public abstract void onCommand(int commandId);

      public abstract void paint(Graphics g);
}
