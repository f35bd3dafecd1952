/*
 * Drives the game through Phone's keys and frames to check training jumps, the outcome of a full
 * jump, pausing and resuming the frame thread, the sound and vibration settings, hill 0's shape,
 * and the distance and points formulas. openTraining and startTraining walk from the title to a
 * hill's card or its jump screen, and Phone.jump then plays the jump itself. State is read and
 * methods are called by reflection through Phone.get and Phone.call. Every test but the pause test
 * uses a stepped phone, so keys and frames interleave the same way on each run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Jobs 3, 4, 14 and 15: training jumps, the jump itself, pause, sound and vibration. */
public class JumpTest {

  /** Title → the new-game menu → TRENING → the hill list → the hill's card. */
  static void openTraining(Phone phone, int hill) {
    // FIRE leaves the title for the new-game menu, DOWN reaches TRENING and FIRE opens the hill
    // list; move rather than play waits the six frames the menu takes to scroll.
    phone.play(Phone.FIRE);
    phone.move(Phone.DOWN);
    phone.play(Phone.FIRE);
    // Each DOWN selects the next hill, so hill 0 needs none.
    for (int i = 0; i < hill; i++) {
      phone.move(Phone.DOWN);
    }
    phone.play(Phone.FIRE);
    // Screen 3 is the hill's card; a failure here points at the menu path, not at the jump.
    assertEquals(3, phone.screen());
  }

  /** From the title, the hill's card and FIRE: the jump screen. */
  static void startTraining(Phone phone, int hill) {
    openTraining(phone, hill);
    phone.play(Phone.FIRE);
    assertEquals(2, phone.screen());
  }

  @Test
  public void trainingJumpsAgainOnTheSameHillAndEntersNoRecord() {
    Phone phone = Phone.stepped();
    Class<?> game = phone.midlet.getClass();
    // highScores is static, so it is read through the class; the clone keeps hill 2's table as it
    // was, since records[2] is the live array the game would change in place.
    int[][] records = (int[][]) Phone.get(game, "highScores");
    int[] before = records[2].clone();
    startTraining(phone, 2);
    assertEquals(1, phone.get("entryMode"));
    assertEquals(2, Phone.call(phone.get("currentHill"), "getIndex"));

    phone.jump(true);
    int distance = (Integer) Phone.call(phone.controller(), "getDistance");
    // Beating before[4] means this distance could have entered the table, so the unchanged table
    // and the empty store below show that training skipped it, not that the jump fell short.
    assertTrue("distance " + distance, distance > before[4]);

    // FIRE after the result starts another jump on the same hill: the jump screen stays and the
    // phase goes back to the start.
    phone.play(Phone.FIRE);
    assertEquals(2, phone.screen());
    assertTrue(phone.jumpPhase() <= 1);
    assertEquals(2, Phone.call(Phone.get(phone.controller(), "hill"), "getIndex"));
    assertArrayEquals(before, records[2]);
    // Phone.record returns null when the store cannot be opened, so no high score was saved.
    assertNull(Phone.record("HighScoresStore"));
  }

  @Test
  public void takeOffLandsMissingItCrashesAndWaitingOutTheWindDisqualifies() {
    Phone phone = Phone.stepped();
    startTraining(phone, 0);
    Object jumper = phone.controller();
    phone.jump(true);
    assertFalse((Boolean) Phone.get(jumper, "crashed"));
    assertFalse((Boolean) Phone.call(jumper, "isDisqualified"));
    assertTrue("telemark", (Boolean) Phone.call(jumper, "isTelemark"));
    int distance = (Integer) Phone.call(jumper, "getDistance");
    int points = (Integer) Phone.call(jumper, "computePoints");
    // Distances are fixed point with 1024 to the unit, as formatScore(61440, 0) giving 60 shows,
    // so this asks for more than 40.
    assertTrue("distance " + distance, distance > 40 << 10);
    // A landed jump earns style points plus distance points and nothing else.
    assertEquals((Integer) Phone.call(jumper, "computeStylePoints")
                 + (Integer) phone.call("distancePoints", distance), points);

    // Counted before the crash so that exactly one new vibration line is checked.
    int vibrations = Phone.lines("DeviceControl:");
    phone.play(Phone.FIRE);
    // Without the take-off press the jumper crashes, is disqualified and vibrates once.
    phone.jump(false);
    assertTrue((Boolean) Phone.get(jumper, "crashed"));
    assertTrue("disqualified", (Boolean) Phone.call(jumper, "isDisqualified"));
    assertEquals(vibrations + 1, Phone.lines("DeviceControl:"));

    phone.play(Phone.FIRE);
    phone.waitJumpPhase(1);
    // FIRE at the lights enters phase 2, the wind wait; no second FIRE follows.
    phone.play(Phone.FIRE);
    assertEquals(2, phone.jumpPhase());
    // 55 frames are within the 60 the game allows, so the phase has not moved on yet.
    phone.frames(55);
    assertEquals(2, phone.jumpPhase());
    // Once the wait runs out the jump ends in phase 8 with no points.
    phone.waitJumpPhase(8);
    assertEquals(0, Phone.call(jumper, "computePoints"));
    // LEFT from there returns to the start lights.
    phone.play(Phone.LEFT);
    assertTrue(phone.jumpPhase() <= 1);
  }

  @Test
  public void pauseStopsTheFramesAndStartResumesThem() throws Exception {
    // A free-running phone, since this test watches the game's own frame thread.
    Phone phone = new Phone();
    MIDletAccess host = MIDletBridge.getMIDletAccess(phone.midlet);
    host.pauseApp();
    // The first pause lets a frame that was under way finish before the count is read.
    Phone.pause(200);
    int frame = phone.frame();
    Phone.pause(500);
    assertEquals(frame, phone.frame());
    host.startApp();
    // frames(3) fails after its timeout if startApp did not restart the frames.
    phone.frames(3);

    // A resume between the frame thread's check of the pause and its wait is not lost. While
    // paused, each notify sends the thread round that check; it is caught waiting for the lock.
    Object view = phone.canvas();
    Thread loop = (Thread) Phone.get(view, "thread");
    host.pauseApp();
    // Waits until the thread sleeps in its pause wait.
    while (loop.getState() != Thread.State.WAITING) {
      Phone.pause(5);
    }
    for (long end = System.currentTimeMillis() + 10000; ; ) {
      synchronized (view) {
        StackTraceElement[] at = loop.getStackTrace();
        // BLOCKED with run on top of its stack means the thread was woken out of wait and is
        // queued for the view's lock at its pause check; holding that lock keeps it there while
        // startApp runs.
        if (loop.getState() == Thread.State.BLOCKED && at[0].getMethodName().equals("run")) {
          host.startApp();
          break;
        }
        // Otherwise the notify, sent under the lock, sends the thread round again.
        view.notify();
      }
      assertTrue("never caught between the check and the wait", System.currentTimeMillis() < end);
    }
    // Frames after the resume show that it was not lost.
    phone.frames(3);
  }

  @Test
  public void soundAndVibrationFollowTheSettings() {
    Phone phone = Phone.stepped();
    int sounds = Phone.lines("Sound:");
    // SOFT_RIGHT opens the main menu; its first move must click.
    phone.play(Phone.SOFT_RIGHT);
    phone.move(Phone.DOWN);
    assertTrue("a click on moving", Phone.lines("Sound:") > sounds);
    // Down to USTAWIENIA and in; FIRE on the second and third rows switches sound and vibration
    // off, and the two SOFT_RIGHT presses leave the settings and then the menu for the title.
    phone.move(Phone.DOWN, Phone.DOWN);
    phone.play(Phone.FIRE);
    phone.move(Phone.DOWN);
    phone.play(Phone.FIRE);
    phone.move(Phone.DOWN);
    phone.play(Phone.FIRE, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
    assertFalse((Boolean) Phone.get(phone.midlet.getClass(), "soundOn"));
    assertFalse((Boolean) Phone.get(phone.midlet.getClass(), "vibrationOn"));
    // Counts taken with both off; the crash below must add neither a sound nor a vibration line.
    sounds = Phone.lines("Sound:");
    int vibrations = Phone.lines("DeviceControl:");

    startTraining(phone, 0);
    phone.jump(false);
    assertTrue((Boolean) Phone.get(phone.controller(), "crashed"));
    assertEquals(sounds, Phone.lines("Sound:"));
    assertEquals(vibrations, Phone.lines("DeviceControl:"));
  }

  @Test
  public void hillProfileAndZonesMeetAtTheirBounds() {
    HillData hill = HillData.forIndex(0);
    int k = 1024;
    // The surface is flat at 40k up to 30k, rises linearly to 150k at 145k (87.5k sits halfway, at
    // 95k), stays flat to 187k, steps to 169k just past it, then rises from 203k to 300k at 473k,
    // with 338k halfway at 234.5k.
    int[] at = {0, 30 * k, 87 * k + 512, 145 * k, 187 * k, 187 * k + 1, 203 * k, 338 * k,
                473 * k, 600 * k};
    int[] height = {40 * k, 40 * k, 95 * k, 150 * k, 150 * k, 169 * k, 169 * k, 234 * k + 512,
                    300 * k, 300 * k};
    for (int i = 0; i < at.length; i++) {
      assertEquals("height at " + at[i], height[i], hill.getSurfaceY(at[i]));
    }
    // Each edge and the point one past it: an edge belongs to the zone below it.
    int[] edge = {30 * k, 30 * k + 1, 145 * k, 145 * k + 1, 187 * k, 187 * k + 1, 203 * k,
                  203 * k + 1, 473 * k, 473 * k + 1};
    int[] zone = {0, 1, 1, 3, 3, 4, 4, 10, 10, 11};
    for (int i = 0; i < edge.length; i++) {
      assertEquals("zone at " + edge[i], zone[i], hill.zoneAt(edge[i], false));
    }
    // With the flag set, the last edge itself falls in zone 9 instead of 10; one past it is 11
    // either way.
    assertEquals(9, hill.zoneAt(473 * k, true));
    assertEquals(11, hill.zoneAt(473 * k + 1, true));
  }

  @Test
  public void windFactorSpansHalfToOneAndAFifthOfKAndPointsFollowTheDistance() {
    Phone phone = Phone.stepped();
    openTraining(phone, 1);
    Object jumper = phone.controller();
    // startJump on the card's hill lets computeDistance be called directly, with no frames run.
    Phone.call(jumper, "startJump", phone.get("currentHill"));
    // min and max are 60 and 144 units at 1024 to the unit.
    int min = 61440, max = 147456;
    assertEquals(max, Phone.call(jumper, "computeDistance", 0, 1, false));
    assertEquals(max, Phone.call(jumper, "computeDistance", 0, 3, false));
    // 512 gives 104448, halfway between min and max, and 1024 gives min, so the first argument
    // moves the distance from max toward min.
    assertEquals(104448, Phone.call(jumper, "computeDistance", 512, 3, false));
    assertEquals(104448, Phone.call(jumper, "computeDistance", -512, 7, false));
    assertEquals(130236, Phone.call(jumper, "computeDistance", 0, 5, false));
    assertEquals(min, Phone.call(jumper, "computeDistance", 1024, 0, false));
    // A missed take-off draws a random distance, so twenty draws check that it stays in its range.
    for (int i = 0; i < 20; i++) {
      int missed = (Integer) Phone.call(jumper, "computeDistance", 0, 3, true);
      assertTrue("no take-off gives " + missed, missed >= min && missed <= min + 10668);
    }
    int k = 120 << 10;
    // At 120 units the distance earns 60 points; ten units more or less move it by 18432, that is
    // 18 points, each way.
    assertEquals(61440, phone.call("distancePoints", k));
    assertEquals(79872, phone.call("distancePoints", k + 10240));
    assertEquals(43008, phone.call("distancePoints", k - 10240));
  }
}
