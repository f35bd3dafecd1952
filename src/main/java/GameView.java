/*
 * Runs the game loop on its own thread and forwards painting and key events to the midlet. Each
 * pass updates the game, repaints, waits for the paint to finish, then sleeps out the rest of an
 * 83 ms frame; a frame that took longer only yields. Key handlers, update and the body of paint
 * all hold this object's lock, so input, logic and drawing never overlap. stop and resume notify
 * the same lock to cut a wait short.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

final class GameView
  extends FullCanvas
  implements Runnable
{
      private final SkiJumpMidlet game;

      private volatile Thread thread;

      private volatile boolean paused;



      public GameView(SkiJumpMidlet game)
      {
        this.game = game;
      }


      public final synchronized void start()
      {
        (thread = new Thread(this)).start();
      }


      public final synchronized void stop()
      {
        // Clearing the field ends run's loop, which compares the field with its own thread; a
        // later start makes a fresh thread.
        thread = null;
        notify();
      }


      public final synchronized void pause()
      {
        paused = true;
      }


      public final synchronized void resume()
      {
        paused = false;
        notify();
      }


      public final void paint(Graphics graphics)
      {
        // The clip is reset to the full 176 by 208 area before each screen paints.
        graphics.setClip(0, 0, 176, 208);
        synchronized (this)
        {
          game.paintScreen(graphics);
        }
      }


      public final synchronized void keyPressed(int keyCode)
      {
        // Key codes -6 and -7 go to onCommand as 0 and 1; every other key goes to
        // onKeyPressed with its game action.
        switch (keyCode)
        {
            case -6:
              game.onCommand(0);
              return;

            case -7:
              game.onCommand(1);
              return;
        }

        game.onKeyPressed(keyCode, getGameAction(keyCode));
      }


      public final synchronized void keyReleased(int keyCode)
      {
        game.onKeyReleased(keyCode, getGameAction(keyCode));
      }


      public final synchronized void keyRepeated(int keyCode)
      {
        game.onKeyRepeated(keyCode, getGameAction(keyCode));
      }


      public final synchronized void update()
      {
        game.nextFrame();
      }


      public final void run()
      {
        Thread current = Thread.currentThread();
        while (current == thread)
        {
          // Block while paused until resumed or stopped
          while (paused && current == thread)
          {
            try
            {
              synchronized (this)
              {
                // Checked again under the lock, so that a resume() or stop() made after the check
                // above is not missed.
                if (paused && current == thread)
                {
                  wait();
                }
              }
            }
            catch (Exception ex) {}
          }

          if (!paused)
          {
            long now = System.currentTimeMillis();
            update();
            repaint();
            // run holds no lock here: serviceRepaints blocks until paint has run, and paint needs
            // this lock, so holding it would stall both threads.
            serviceRepaints();
            long time;
            if ((time = System.currentTimeMillis() - now) < 83)
            {
              try
              {
                synchronized (this)
                {
                  wait(83 - time);
                  continue;
                }
              }
              catch (Exception ex)
              {
                continue;
              }
            }
            Thread.yield();
          }
        }
      }
}
