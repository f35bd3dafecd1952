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
      pause(5);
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

  /** Record 1 of a record store of the phone, or null when there is none. */
  static byte[] record(String store) {
    try {
      javax.microedition.rms.RecordStore rs =
          javax.microedition.rms.RecordStore.openRecordStore(store, false);
      try {
        return rs.getRecord(1);
      } finally {
        rs.closeRecordStore();
      }
    } catch (javax.microedition.rms.RecordStoreException e) {
      return null;
    }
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
    until("good wind", 10000, new Condition() {
      public boolean holds() {
        int level = jumpValue("windLevel");
        return jumpPhase() != 2 || level <= 3 || level == 7 || jumpValue("phaseFrames") > 45;
      }
    });
    press(FIRE);
    waitJumpPhase(3);
    Object hill = get(controller(), "hill");
    if (takeOff) {
      final int middle = ((Integer) call(hill, "getLowD") + (Integer) call(hill, "getHighD")) / 2;
      until("the take-off window", 20000, new Condition() {
        public boolean holds() {
          return jumpValue("position") + jumpValue("speed") >= middle;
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
      int surface = (Integer) call(hill, "interpolatePoints", jumpValue("position"));
      if (!(Boolean) get(controller(), "jumpStarted")
          && jumpValue("position") > (Integer) call(hill, "getLowF")
          && jumpValue("height") > surface - 26 * 1024) {
        press(FIRE);
      }
      pause(5);
    }
    if (held != 0) {
      release(held);
    }
    waitJumpPhase(7);
  }
}
