import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * The game started in MicroEmulator's headless runner, as a player's phone runs it, its keys
 * pressed through the phone's key events. The MIDlet's classes belong to MicroEmulator's MIDlet
 * class loader, so its state is read by reflection. A stepped phone stops the game's frame thread
 * and runs each frame itself, as that thread does (update, repaint, serviceRepaints), so that
 * keys and frames interleave the same way on every run; the game's random numbers are seeded.
 */
final class Phone {

  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
      SOFT_RIGHT = -7, CLEAR = -8;

  /** What the MIDlet printed (the stand-ins' sound and vibration lines among it). */
  static final List<String> output = new ArrayList<String>();

  private final boolean stepped;

  MIDlet midlet;

  private Canvas canvas;

  /** A phone on its own frame thread. */
  Phone() {
    this(false);
  }

  /** A stepped phone, its frames run by the test. */
  static Phone stepped() {
    return new Phone(true);
  }

  /** A new phone: MicroEmulator with empty record stores and the MIDlet started. */
  private Phone(boolean stepped) {
    this.stepped = stepped;
    if (MIDletBridge.getCurrentMIDlet() != null) {
      try {
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    }
    Logger.removeAllAppenders();
    Logger.addAppender(new LoggerAppender() {
      public void append(LoggingEvent event) {
        synchronized (output) {
          output.add(event.getMessage());
        }
        if (event.getLevel() == LoggingEvent.ERROR) {
          System.err.println(event.getMessage());
        }
      }
    });
    Headless.main(new String[] {"SkiJumpMidlet"});
    started();
  }

  /** Switches the phone off and on: the MIDlet is destroyed and a new one starts. */
  void restart() {
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    started();
  }

  private void started() {
    midlet = MIDletBridge.getCurrentMIDlet();
    if (!midlet.getClass().getName().equals("SkiJumpMidlet")) {
      throw new AssertionError("the MIDlet did not start: " + midlet);
    }
    long end = System.currentTimeMillis() + 10000;
    while ((canvas = (Canvas) Display.getDisplay(midlet).getCurrent()) == null) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("no canvas");
      }
      pause(5);
    }
    if (stepped) {
      Thread loop = (Thread) get(canvas, "thread");
      call(canvas, "stop");
      try {
        loop.join(10000);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      ((Random) get("random")).setSeed(2004);
    }
    frames(1);
  }

  Canvas canvas() {
    return canvas;
  }

  /** Presses and releases keys as the phone's keypad does, and waits until the MIDlet had them. */
  void press(int... keys) {
    for (int key : keys) {
      hold(key);
      release(key);
    }
  }

  void hold(int key) {
    display().keyPressed(key);
    sync();
  }

  void release(int key) {
    display().keyReleased(key);
    sync();
  }

  /** Presses each key and lets the frames after it run, as a player does between presses. */
  void play(int... keys) {
    for (int key : keys) {
      press(key);
      frames(2);
    }
  }

  /** Presses each key and waits until the menu has scrolled to the entry. */
  void move(int... keys) {
    for (int key : keys) {
      press(key);
      frames(6);
    }
  }

  private DisplayAccess display() {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  /** Waits until the phone's event thread has handled what was sent before. */
  private void sync() {
    final boolean[] done = new boolean[1];
    Display.getDisplay(midlet).callSerially(new Runnable() {
      public void run() {
        synchronized (done) {
          done[0] = true;
          done.notifyAll();
        }
      }
    });
    synchronized (done) {
      long end = System.currentTimeMillis() + 5000;
      while (!done[0] && System.currentTimeMillis() < end) {
        try {
          done.wait(100);
        } catch (InterruptedException e) {
          throw new AssertionError(e);
        }
      }
    }
  }

  int frame() {
    return (Integer) get(midlet.getClass(), "frameCount");
  }

  /** Lets n frames of the game run; a MIDlet that has ended has none. */
  void frames(int n) {
    int target = frame() + n;
    long end = System.currentTimeMillis() + 10000 + 200 * n;
    while (frame() < target && MIDletBridge.getCurrentMIDlet() == midlet) {
      if (stepped) {
        call(canvas, "update");
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
          canvas.repaint();
          canvas.serviceRepaints();
        }
      } else if (System.currentTimeMillis() > end) {
        throw new AssertionError("the frames stopped at " + frame());
      } else {
        pause(5);
      }
    }
  }

  interface Condition {
    boolean holds();
  }

  /** Lets frames run until the condition holds, at most the given number. */
  void until(String what, int frames, Condition condition) {
    for (int i = 0; !condition.holds(); i++) {
      if (i >= frames) {
        throw new AssertionError("no " + what + " within " + frames + " frames");
      }
      frames(1);
    }
  }

  static void pause(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  int screen() {
    return (Integer) get("screenId");
  }

  int jumpPhase() {
    return (Integer) get(controller(), "jumpPhase");
  }

  void waitJumpPhase(final int phase) {
    until("jump phase " + phase, 400, new Condition() {
      public boolean holds() {
        return jumpPhase() == phase;
      }
    });
  }

  Object controller() {
    return get("controller");
  }

  int jumpValue(String field) {
    return (Integer) get(controller(), field);
  }

  /**
   * Plays one jump from the start lights to the stop, as a player does: FIRE at the lights, FIRE
   * once the wind is good (within the 60 frames the game allows), and, with takeOff, FIRE in the
   * middle of the take-off window, the balance kept with left and right, and a telemark just
   * before landing.
   */
  void jump(boolean takeOff) {
    waitJumpPhase(1);
    press(FIRE);
    waitJumpPhase(2);
    until("good wind", 60, new Condition() {
      public boolean holds() {
        return jumpValue("windDirection") <= 2 || jumpValue("phaseFrames") >= 57;
      }
    });
    press(FIRE);
    waitJumpPhase(3);
    Object hill = get(controller(), "hill");
    if (takeOff) {
      final int middle = ((Integer) call(hill, "getTakeoffStartX") + (Integer) call(hill, "getTakeoffEdgeX")) / 2;
      until("the take-off window", 200, new Condition() {
        public boolean holds() {
          return jumpValue("position") + jumpValue("speed") / 2 >= middle;
        }
      });
      press(FIRE);
    }
    waitJumpPhase(4);
    int held = 0;
    while (takeOff && jumpPhase() == 4) {
      int balance = jumpValue("balance");
      int want = balance > 64 ? LEFT : balance < -64 ? RIGHT : 0;
      if (want != held) {
        if (held != 0) {
          release(held);
        }
        if (want != 0) {
          hold(want);
        }
        held = want;
      }
      int surface = (Integer) call(hill, "getSurfaceY", jumpValue("position"));
      if (!(Boolean) get(controller(), "telemark")
          && jumpValue("position") > (Integer) call(hill, "getLandingStartX")
          && jumpValue("height") > surface - 26 * 1024) {
        press(FIRE);
      }
      frames(1);
    }
    if (held != 0) {
      release(held);
    }
    waitJumpPhase(7);
  }

  /** A field of the MIDlet's classes; a Class stands for its static fields. */
  static Object get(Object target, String name) {
    try {
      return field(target, name).get(target instanceof Class ? null : target);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  private static Field field(Object target, String name) {
    Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
    for (; c != null; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if (f.getName().equals(name)) {
          f.setAccessible(true);
          return f;
        }
      }
    }
    throw new AssertionError("no field " + name);
  }

  /** Calls a method of the MIDlet's classes; a Class stands for its static methods. */
  static Object call(Object target, String name, Object... args) {
    Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
    for (; c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
          m.setAccessible(true);
          try {
            return m.invoke(target instanceof Class ? null : target, args);
          } catch (java.lang.reflect.InvocationTargetException e) {
            throw new AssertionError(e.getCause());
          } catch (IllegalAccessException e) {
            throw new AssertionError(e);
          }
        }
      }
    }
    throw new AssertionError("no method " + name);
  }

  Object get(String name) {
    return get(midlet, name);
  }

  Object call(String name, Object... args) {
    return call(midlet, name, args);
  }

  /** A class of the MIDlet, from its own class loader. */
  Class<?> type(String name) {
    try {
      return Class.forName(name, true, midlet.getClass().getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  /** How many lines the MIDlet printed that start so. */
  static int lines(String start) {
    int n = 0;
    synchronized (output) {
      for (String line : output) {
        if (line != null && line.startsWith(start)) {
          n++;
        }
      }
    }
    return n;
  }

  /** Record 1 of a record store of the phone, or null when there is none. */
  static byte[] record(String store) {
    try {
      RecordStore rs = RecordStore.openRecordStore(store, false);
      try {
        return rs.getRecord(1);
      } finally {
        rs.closeRecordStore();
      }
    } catch (RecordStoreException e) {
      return null;
    }
  }
}
