import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * The game started in MicroEmulator's headless runner, as a player's phone runs it. The MIDlet's
 * classes belong to MicroEmulator's MIDlet class loader, so its state is read by reflection.
 */
final class Phone {

  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
      SOFT_RIGHT = -7, CLEAR = -8;

  /** What the MIDlet printed (the stand-ins' sound and vibration lines among it). */
  static final List<String> output = new ArrayList<String>();

  MIDlet midlet;

  /** A new phone: MicroEmulator with empty record stores and the MIDlet started. */
  Phone() {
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
    until("the game's canvas", 10000, new Condition() {
      public boolean holds() {
        return canvas() != null;
      }
    });
    frames(1);
  }

  Object canvas() {
    return Display.getDisplay(midlet).getCurrent();
  }

  /** Presses and releases a key as the phone's keypad does, and waits until the MIDlet had it. */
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

  private DisplayAccess display() {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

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

  /** Waits for n frames of the game loop. */
  void frames(int n) {
    final int target = frame() + n;
    until("frame " + target, 10000 + 200 * n, new Condition() {
      public boolean holds() {
        return frame() >= target;
      }
    });
  }

  interface Condition {
    boolean holds();
  }

  static void until(String what, long millis, Condition condition) {
    long end = System.currentTimeMillis() + millis;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  int screen() {
    return (Integer) get(midlet, "screenId");
  }

  int jumpPhase() {
    return (Integer) get(midlet, "jumpPhase");
  }

  void waitJumpPhase(final int phase) {
    until("jump phase " + phase, 60000, new Condition() {
      public boolean holds() {
        return jumpPhase() == phase;
      }
    });
  }

  /** A field of the MIDlet's classes; a Class stands for its static fields. */
  static Object get(Object target, String name) {
    try {
      return field(target, name).get(target instanceof Class ? null : target);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  static void set(Object target, String name, Object value) {
    try {
      field(target, name).set(target instanceof Class ? null : target, value);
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
    throw new AssertionError("no method " + name);
  }

  /** A class of the MIDlet, from its own class loader. */
  Class<?> type(String name) {
    try {
      return Class.forName(name, true, midlet.getClass().getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  Object call(String name, Object... args) {
    return call(midlet, name, args);
  }

  Object get(String name) {
    return get(midlet, name);
  }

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
}
