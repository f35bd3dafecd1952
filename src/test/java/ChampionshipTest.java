/*
 * Drives the game through the stepped Phone helper: tests press keys, run frames, then read screen
 * numbers and fields or call methods by name. The helpers chain into a championship, with
 * startChampionship ending on the ranking (screen 7), nextHill going through the hill card (3) to
 * the jump screen (2), and roundResults and assertNotQualified reading the result screens.
 * playChampionship repeats that for four hills and returns false as soon as the player drops out.
 * Other tests check the high-score table, saving and resuming across a restart, World Cup points
 * and a save/load round trip.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 5, 8, 12 and 13: the championship, its records, exit and resume. */
public class ChampionshipTest {

  /** From the title: NOWA GRA → MISTRZOSTWA, with the name "A" typed first when there is none. */
  static void startChampionship(Phone phone) {
    // With no saved game, the first FIRE on the title opens the new-game menu
    // (TitleScreen.onCommand) and the second confirms its first entry.
    phone.play(Phone.FIRE, Phone.FIRE);
    // Screen 9 shows up only when no name is set; typing '2' and confirming gives the name "A"
    // that later tests expect.
    if (phone.screen() == 9) {
      phone.play('2', Phone.SOFT_RIGHT);
    }
    assertRanking(phone);
  }

  /**
   * The ranking is screen 7 in phase 3 with score screen mode 0, while roundResults expects phase
   * 4 and mode 1.
   */
  static void assertRanking(Phone phone) {
    assertEquals(7, phone.screen());
    assertEquals(3, phone.get("phase"));
    assertEquals(0, Phone.get(phone.get("scoreScreen"), "mode"));
  }

  /** From the ranking: the next hill's card, then its jump screen. */
  static void nextHill(Phone phone, int hill) {
    phone.play(Phone.FIRE);
    assertEquals(3, phone.screen());
    assertEquals(hill, phone.get("hillIndex"));
    phone.play(Phone.FIRE);
    assertEquals(2, phone.screen());
  }

  /** After a jump: FIRE shows the round's results; true when the player goes on. */
  static boolean roundResults(Phone phone, int round) {
    phone.play(Phone.FIRE);
    assertEquals(7, phone.screen());
    assertEquals(4, phone.get("phase"));
    assertEquals(1, Phone.get(phone.get("scoreScreen"), "mode"));
    assertEquals(round, phone.call("getRoundIndex"));
    // Jumper 0 is the player, so this reports whether the player reached the next round.
    return (Boolean) phone.call("isFinalist", 0);
  }

  /**
   * The stage is 4 when the player is out after round 1 and 5 after round 2; SOFT_RIGHT then goes
   * back to screen 0 in phase 0.
   */
  static void assertNotQualified(Phone phone, int stage) {
    phone.play(Phone.FIRE);
    assertEquals(11, phone.screen());
    assertEquals(stage, Phone.get(phone.get("resultScreen"), "stage"));
    phone.play(Phone.FIRE);
    assertEquals(11, phone.screen());
    phone.play(Phone.SOFT_RIGHT);
    assertEquals(0, phone.screen());
    assertEquals(0, phone.get("phase"));
  }

  static int total(int[] values) {
    int sum = 0;
    for (int value : values) {
      sum += value;
    }
    return sum;
  }

  /** Plays all four hills; false when the player is out before the end. */
  static boolean playChampionship(Phone phone) {
    for (int hill = 0; hill < 4; hill++) {
      assertRanking(phone);
      nextHill(phone, hill);
      phone.jump(true);
      if (!roundResults(phone, 1)) {
        assertNotQualified(phone, 4);
        return false;
      }
      // Round 1 leaves all ten jumpers in finalists, and round 2 cuts them to six.
      assertEquals("every jumper jumped", 10, ((int[]) phone.get("finalists")).length);
      phone.play(Phone.FIRE);
      assertEquals(2, phone.screen());
      phone.jump(true);
      if (!roundResults(phone, 2)) {
        assertNotQualified(phone, 5);
        return false;
      }
      assertEquals("six jumped again", 6, ((int[]) phone.get("finalists")).length);
      // 100 + 80 + 60 + 50 + 45 + 40 + 36 + 32 + 29 + 26 World Cup points a hill
      assertEquals(498 * (hill + 1), total((int[]) phone.get("scores")));
      phone.play(Phone.FIRE);
    }
    assertRanking(phone);
    int place = (Integer) phone.call("getRank", 0);
    phone.play(Phone.FIRE);
    assertEquals(11, phone.screen());
    assertEquals(6, phone.get("phase"));
    // The stage is capped at 3: places 0 to 2 keep their value and place 5, for example, gives
    // stage 3.
    assertEquals(Math.min(place, 3), Phone.get(phone.get("resultScreen"), "stage"));
    phone.play(Phone.SOFT_RIGHT);
    assertEquals(0, phone.screen());
    assertEquals(0, phone.get("phase"));
    return true;
  }

  @Test
  public void championshipRunsHillAfterHillToTheFinalScreen() {
    Phone phone = Phone.stepped();
    startChampionship(phone);
    assertEquals("A", phone.call("getPlayerName"));
    // The main menu's cursor, left on WYJŚCIE one step up from POWRÓT DO GRY, is on WYJŚCIE
    // again once the championship is over.
    phone.play(Phone.SOFT_RIGHT);
    phone.move(Phone.UP);
    phone.play(Phone.SOFT_RIGHT, Phone.FIRE);
    nextHill(phone, 0);
    // Pressing FIRE in phase 1 leads to phase 8, a jump the assertion below counts as not
    // qualifying.
    phone.waitJumpPhase(1);
    phone.play(Phone.FIRE);
    phone.waitJumpPhase(8);
    assertFalse("a disqualified jump does not qualify", roundResults(phone, 1));
    assertNotQualified(phone, 4);
    phone.play(Phone.SOFT_RIGHT);
    Object menu = phone.get("menuScreen");
    // Entry type 7 is the one confirmSelection maps to exitGame, so the cursor has come back to
    // it.
    assertEquals(7, Phone.call(menu, "getEntryType", Phone.get(menu, "position")));
    phone.play(Phone.SOFT_RIGHT);

    // A full run can end early when the player is out, so it is retried; a third failure fails the
    // test.
    for (int tries = 1; ; tries++) {
      startChampionship(phone);
      if (playChampionship(phone)) {
        break;
      }
      assertTrue("out before the end in three championships", tries < 3);
    }
  }

  @Test
  public void aRecordJumpEntersTheTableInPlaceAndIsThereAfterARestart() {
    Phone phone = Phone.stepped();
    startChampionship(phone);
    nextHill(phone, 0);
    Class<?> game = phone.midlet.getClass();
    // The rows are cloned because the record insertion shifts the live arrays in place.
    int[] before = ((int[][]) Phone.get(game, "highScores"))[0].clone();
    String[] namesBefore = ((String[][]) Phone.get(game, "highScoreNames"))[0].clone();
    // The fanfare is counted by log lines, so exactly one more must appear after the record jump.
    int fanfares = Phone.lines("Sound: the phone plays 19 bytes");
    phone.jump(true);
    int distance = (Integer) Phone.call(phone.controller(), "getDistance");
    assertTrue("distance " + distance, distance > before[0]);
    assertEquals(fanfares + 1, Phone.lines("Sound: the phone plays 19 bytes"));
    phone.play(Phone.FIRE);
    assertNotNull(Phone.record("HighScoresStore"));

    // After a restart the fields are read from the new midlet class, so they show what was loaded
    // from HighScoresStore.
    phone.restart();
    game = phone.midlet.getClass();
    int[] after = ((int[][]) Phone.get(game, "highScores"))[0];
    String[] names = ((String[][]) Phone.get(game, "highScoreNames"))[0];
    assertEquals(distance, after[0]);
    assertEquals("A", names[0]);
    // The new record at slot 0 pushes old slots 0 to 3 down by one, and the old fifth entry is
    // dropped.
    for (int i = 1; i < 5; i++) {
      assertEquals(before[i - 1], after[i]);
      assertEquals(namesBefore[i - 1], names[i]);
    }
    // REKORDY: the main menu, with POWRÓT DO GRY first for the saved championship
    phone.play(Phone.SOFT_RIGHT);
    // With a saved game the menu starts on resume entry 0, so three steps down reach entry type 3,
    // which opens the records on screen 6.
    phone.move(Phone.DOWN, Phone.DOWN, Phone.DOWN);
    phone.play(Phone.FIRE);
    assertEquals(6, phone.screen());
    Object records = phone.get("recordsScreen");
    String[][] cells = (String[][]) Phone.get(Phone.get(records, "table"), "cells");
    assertEquals("A", cells[0][2]);
    assertEquals(Phone.call(game, "formatScore", distance, 1), cells[0][1]);
    phone.play(Phone.RIGHT);
    assertEquals(1, Phone.get(records, "index"));
    // Two steps left from index 1 wrap through 0 to 3 across the four hills.
    phone.play(Phone.LEFT, Phone.LEFT);
    assertEquals(3, Phone.get(records, "index"));
    // Any command other than 0 on the records screen returns to the main menu, screen 1.
    phone.play(Phone.SOFT_RIGHT);
    assertEquals(1, phone.screen());
  }

  @Test
  public void exitSavesTheChampionshipAndTheNextStartResumesIt() {
    Phone phone = Phone.stepped();
    startChampionship(phone);
    // Saved before its first jump too
    phone.restart();
    // hasSavedGame is true after the restart, so FIRE on the title resumes straight into the
    // ranking.
    phone.play(Phone.FIRE);
    assertRanking(phone);
    nextHill(phone, 0);
    phone.waitJumpPhase(1);
    phone.play(Phone.FIRE);
    phone.play(Phone.FIRE);
    phone.waitJumpPhase(4);
    // The extra frames move the jump on from the start of phase 4, so the position checked after
    // resuming is a mid-jump value.
    phone.frames(3);
    phone.play(Phone.SOFT_RIGHT);
    assertEquals(1, phone.screen());
    int position = phone.jumpValue("position");
    int[] competitors = (int[]) phone.get("competitorIds");
    // WYJŚCIE is one step up from POWRÓT DO GRY
    phone.move(Phone.UP);
    phone.play(Phone.FIRE);
    // Choosing exit leaves MicroEmulator with a different current MIDlet, while the save record
    // has already been written.
    assertTrue(phone.midlet != org.microemu.MIDletBridge.getCurrentMIDlet());
    assertNotNull(Phone.record("SaveGameStore"));

    phone.restart();
    assertTrue((Boolean) phone.call("hasSavedGame"));
    phone.play(Phone.SOFT_RIGHT);
    Object menu = phone.get("menuScreen");
    assertTrue((Boolean) Phone.get(menu, "resumable"));
    assertEquals(0, Phone.get(menu, "position"));
    // MainMenuScreen.onKey only sets a flag that update handles, so one frame must run before the
    // screen changes.
    phone.press(Phone.FIRE);
    phone.frames(1);
    assertEquals(2, phone.screen());
    assertEquals(4, phone.jumpPhase());
    assertEquals(position, phone.jumpValue("position"));
    assertArrayEquals(competitors, (int[]) phone.get("competitorIds"));
    assertEquals(0, phone.get("hillIndex"));
    phone.waitJumpPhase(7);
    // Left without input, the resumed jump is expected to miss the next round.
    assertFalse(roundResults(phone, 1));

    // Resumed from the title, a championship that ends leaves the main menu on NOWA GRA.
    phone.restart();
    phone.play(Phone.FIRE);
    assertNotQualified(phone, 4);
    phone.play(Phone.SOFT_RIGHT);
    menu = phone.get("menuScreen");
    assertEquals(1, Phone.call(menu, "getEntryType", Phone.get(menu, "position")));
  }

  @Test
  public void recordTableInsertsBelowEqualScoresAndSkipsARepeatedEntry() {
    Phone phone = Phone.stepped();
    Class<?> game = phone.midlet.getClass();
    Object hill = Phone.call(phone.type("HillData"), "forIndex", 0);
    int[] table = ((int[][]) Phone.get(game, "highScores"))[0];
    String[] names = ((String[][]) Phone.get(game, "highScoreNames"))[0];
    // Defaults: 100%, 90%, ..., 60% of the K point, 60 m
    assertArrayEquals(new int[] {61440, 55296, 49152, 43008, 36864}, table);
    // 51200 falls between 55296 and 49152, so it goes in at slot 2.
    assertEquals(2, Phone.call(game, "recordScore", hill, "X", 51200));
    // An equal score goes below the one already there: next to 55296 at slot 1 it lands at slot 2.
    assertEquals(2, Phone.call(game, "recordScore", hill, "Y", 55296));
    // The same name with the same score is turned down as a repeat, and a score below the lowest
    // slot also returns -1.
    assertEquals(-1, Phone.call(game, "recordScore", hill, "Y", 55296));
    assertEquals(-1, Phone.call(game, "recordScore", hill, "Z", 10240));
    assertEquals(0, Phone.call(game, "recordScore", hill, "W", 71680));
    // W at slot 0 shifts everything down, which moves Y from slot 2 to slot 3 and X to slot 4.
    assertArrayEquals(new int[] {71680, 61440, 55296, 55296, 51200}, table);
    assertEquals("W", names[0]);
    assertEquals("Y", names[3]);
    assertEquals("X", names[4]);
  }

  @Test
  public void theSixBestJumpAgainAndBothRoundsEarnWorldCupPoints() {
    Phone phone = Phone.stepped();
    Phone.call(phone.midlet, "setPlayerName", "A");
    phone.call("startChampionship");
    phone.call("nextHill");
    // Distances are in 1024ths of a metre, as 61440 is 60 m, so 100 * i * k is 100i metres.
    int k = 1024;
    for (int i = 1; i < 10; i++) {
      phone.call("setJump", i, 100 * i * k, 1);
    }
    // At 350 the player is between jumpers 3 and 4, seventh of ten, and one place short of the six
    // finalists.
    phone.call("setJump", 0, 350 * k, 1);
    phone.call("finishRound");
    assertArrayEquals(new int[] {9, 8, 7, 6, 5, 4, 0, 3, 2, 1}, (int[]) phone.get("finalists"));
    assertFalse("seventh", (Boolean) phone.call("isFinalist", 0));
    // Running finishRound again with 450 ranks the player sixth, which is inside the cut.
    phone.call("setJump", 0, 450 * k, 1);
    phone.call("finishRound");
    assertTrue("sixth", (Boolean) phone.call("isFinalist", 0));
    // No World Cup points are handed out until the second round is over.
    assertEquals(0, total((int[]) phone.get("scores")));

    phone.call("storePreviousRound");
    int[] second = {1000, 0, 0, 0, 0, 700, 550, 400, 250, 100};
    for (int i : new int[] {0, 5, 6, 7, 8, 9}) {
      phone.call("setJump", i, second[i] * k, 1);
    }
    phone.call("finishRound");
    // Both rounds: 0 1450, 5 1200, 6 1150, 7 1100, 8 1050, 9 1000, then 4..1 with round 1 alone
    assertArrayEquals(new int[] {100, 26, 29, 32, 36, 80, 60, 50, 45, 40},
                      (int[]) phone.get("scores"));
    assertArrayEquals(new int[] {0, 5, 6, 7, 8, 9, 4, 3, 2, 1}, (int[]) phone.get("ranking"));
    assertEquals(0, phone.call("getRank", 0));
  }

  @Test
  public void aSaveInTheMiddleOfAJumpLoadsBackEveryField() throws Exception {
    Phone phone = Phone.stepped();
    startChampionship(phone);
    nextHill(phone, 0);
    phone.waitJumpPhase(1);
    phone.play(Phone.FIRE, Phone.FIRE);
    phone.waitJumpPhase(4);
    phone.frames(2);
    String[] fields = {"entryMode", "phase", "hillIndex", "round", "competitorIds", "scores",
        "roundPoints", "previousPoints", "jumpDistances", "previousDistances", "ranking",
        "finalists", "takeoffTiming", "takeoffPressed", "disqualified", "balance", "balanceTarget",
        "balanceVelocity", "balanceTotal", "airFrames", "jumpPhase", "phaseFrames", "position",
        "height", "speed", "verticalSpeed", "gravity", "targetPosition", "styleTotal", "crashed",
        "windDirection", "gust"};
    assertNull("no round is over yet", phone.get("finalists"));
    Object[] saved = new Object[fields.length];
    for (int i = 0; i < fields.length; i++) {
      saved[i] = phone.get(fields[i]);
    }
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    phone.call("saveState", new java.io.DataOutputStream(bytes));

    // The state is changed with another hill, a new round and more frames before loading, so every
    // matching field has to come from loadState.
    phone.call("startJump", Phone.call(phone.type("HillData"), "forIndex", 3));
    phone.call("initRound");
    phone.frames(5);
    phone.call("loadState", new java.io.DataInputStream(
        new java.io.ByteArrayInputStream(bytes.toByteArray())));
    for (int i = 0; i < fields.length; i++) {
      Object value = phone.get(fields[i]);
      // int arrays are compared by their contents, other values with equals.
      if (value instanceof int[]) {
        assertArrayEquals(fields[i], (int[]) saved[i], (int[]) value);
      } else {
        assertEquals(fields[i], saved[i], value);
      }
    }
    // The hill is back to index 0 even though startJump had switched it to hill 3.
    assertEquals(0, Phone.call(Phone.get(phone.controller(), "hill"), "getIndex"));
  }
}
