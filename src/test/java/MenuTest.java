/*
 * Checks the menus, the name entry, the settings and the screens that do not jump by playing keys
 * on a stepped phone, then tests the static helpers, ScrollList and TextInputScreen on their own.
 * open walks from the title into one main-menu entry, and settings reads the saved settings record
 * back. Screen numbers, view modes and positions are read through Phone.get, so each assertion
 * names the state a key press must leave behind.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/** Jobs 2, 6, 7, 9, 10 and 11: the menus and the screens that don't jump. */
public class MenuTest {

  /**
   * Matches the lines Sound.play prints for the 20-byte sound a menu move plays, so counting them
   * counts clicks.
   */
  static final String CLICK = "Sound: the phone plays 20 bytes";

  /** From the title: the main menu, then down to the entry and FIRE. */
  static void open(Phone phone, int entry) {
    // SOFT_RIGHT opens the main menu from the title; DOWN uses move so that each scroll ends
    // before FIRE.
    phone.play(Phone.SOFT_RIGHT);
    for (int i = 0; i < entry; i++) {
      phone.move(Phone.DOWN);
    }
    phone.play(Phone.FIRE);
  }

  /**
   * Record 1 of SettingsStore holds sound, vibration and the player's name in that order; call it
   * only once the settings have been saved.
   */
  static Object[] settings() throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(
        Phone.record("SettingsStore")));
    return new Object[] {in.readBoolean(), in.readBoolean(), in.readUTF()};
  }

  @Test
  public void mainMenuOpensEachEntryAndTheRightSoftKeyComesBack() {
    Phone phone = Phone.stepped();
    phone.play(Phone.SOFT_RIGHT);
    Object menu = phone.get("menuScreen");
    // ZAWODNICY, REKORDY, USTAWIENIA (the menu in its settings mode), INSTRUKCJA, O PROGRAMIE
    int[] screens = {8, 6, 1, 5, 4};
    for (int i = 0; i < screens.length; i++) {
      // Counted per move, so each DOWN must add exactly one click.
      int clicks = Phone.lines(CLICK);
      phone.move(Phone.DOWN);
      assertEquals(clicks + 1, Phone.lines(CLICK));
      phone.play(Phone.FIRE);
      assertEquals(screens[i], phone.screen());
      // Only USTAWIENIA stays on the menu screen, in view mode 3.
      assertEquals(i == 2 ? 3 : 0, Phone.get(menu, "viewMode"));
      phone.play(Phone.SOFT_RIGHT);
      assertEquals(1, phone.screen());
      assertEquals(0, Phone.get(menu, "viewMode"));
      // The menu comes back on the entry it left, so the next DOWN reaches the next one.
      assertEquals(i + 1, Phone.get(menu, "position"));
    }
    phone.play(Phone.SOFT_RIGHT);
    // SOFT_RIGHT in the main menu returns to the title.
    assertEquals(0, phone.screen());
  }

  @Test
  public void nameEntryTypesLettersByTappingAndSavesTheName() throws IOException {
    Phone phone = Phone.stepped();
    // FIRE opens the new-game menu, and FIRE on MISTRZOSTWA asks for a name, since none is stored.
    phone.play(Phone.FIRE, Phone.FIRE);
    assertEquals("MISTRZOSTWA without a name", 9, phone.screen());
    Object entry = phone.get("textInputScreen");
    phone.play('2', '2', '2');
    // The tapped letter is pending, not yet in the text.
    assertEquals('B', Phone.get(entry, "pending"));
    // Another key commits B and starts its own pending letter.
    phone.play('3');
    assertEquals("B", Phone.get(entry, "text").toString());
    // Thirteen frames let the pending D time out into the text.
    phone.frames(13);
    assertEquals("BD", Phone.get(entry, "text").toString());
    // CLEAR removes the pending letter before any typed one.
    phone.play('4', Phone.CLEAR);
    assertEquals("BD", Phone.get(entry, "text").toString());
    // SOFT_LEFT takes D out, and four taps of 5 reach £, a non-ASCII letter that the saved UTF
    // string must carry.
    phone.play(Phone.SOFT_LEFT, '5', '5', '5', '5');
    assertEquals('\u00a3', Phone.get(entry, "pending"));
    // SOFT_RIGHT commits £, saves the name and starts the championship with it as competitor 0.
    phone.play(Phone.SOFT_RIGHT);
    assertEquals("B\u00a3", settings()[2]);
    assertEquals("the championship starts", 7, phone.screen());
    assertEquals("B\u00a3", Phone.call(phone.midlet, "getCompetitorName", 0));
  }

  @Test
  public void settingsToggleSoundAndVibrationAndAreKeptAfterARestart() throws IOException {
    Phone phone = Phone.stepped();
    open(phone, 3);
    Object menu = phone.get("menuScreen");
    assertEquals(3, Phone.get(menu, "viewMode"));
    // FIRE on the first settings row.
    phone.play(Phone.FIRE);
    assertEquals("IMIĘ opens the name entry", 10, phone.screen());
    // One tap of 2 gives A; SOFT_RIGHT saves the name and comes back to the settings.
    phone.play('2', Phone.SOFT_RIGHT);
    assertEquals(1, phone.screen());
    assertEquals(3, Phone.get(menu, "viewMode"));
    assertArrayEquals(new Object[] {true, true, "A"}, settings());
    // FIRE on the second and third rows switches sound and vibration off.
    phone.move(Phone.DOWN);
    phone.play(Phone.FIRE);
    phone.move(Phone.DOWN);
    phone.play(Phone.FIRE);
    assertArrayEquals("kept until the settings are left",
                      new Object[] {true, true, "A"}, settings());
    phone.play(Phone.SOFT_RIGHT);
    // Leaving the settings writes them.
    assertArrayEquals(new Object[] {false, false, "A"}, settings());

    // The new MIDlet must read back what was saved.
    phone.restart();
    Class<?> game = phone.midlet.getClass();
    assertFalse((Boolean) Phone.get(game, "soundOn"));
    assertFalse((Boolean) Phone.get(game, "vibrationOn"));
    assertEquals("A", Phone.get(game, "playerName"));
    // An emptied name brings the name entry up again at MISTRZOSTWA.
    open(phone, 3);
    // IMIĘ, CLEAR the single A, save the empty name and leave the settings; three UPs then take
    // the menu from USTAWIENIA to NOWA GRA.
    phone.play(Phone.FIRE, Phone.CLEAR, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
    phone.move(Phone.UP, Phone.UP, Phone.UP);
    phone.play(Phone.FIRE, Phone.FIRE);
    assertEquals(9, phone.screen());
  }

  @Test
  public void jumpersStepThroughTheNineComputerJumpersAndWrap() {
    Phone phone = Phone.stepped();
    open(phone, 1);
    assertEquals(8, phone.screen());
    Object jumpers = phone.get("jumpersScreen");
    // One value per computer jumper, nine in all.
    assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9}, (int[]) Phone.get(jumpers, "values"));
    for (int i = 1; i <= 9; i++) {
      // The ninth RIGHT wraps from 8 back to 0.
      phone.play(Phone.RIGHT);
      assertEquals(i % 9, Phone.get(jumpers, "index"));
    }
    // LEFT from 0 wraps to 8.
    phone.play(Phone.LEFT);
    assertEquals(8, Phone.get(jumpers, "index"));
    // FIRE sets the index back to 0.
    phone.play(Phone.FIRE);
    assertEquals(0, Phone.get(jumpers, "index"));
    phone.play(Phone.SOFT_RIGHT);
    assertEquals(1, phone.screen());
  }

  @Test
  public void instructionsScrollAndPageDownToTheEndThenWrapToTheTop() {
    Phone phone = Phone.stepped();
    open(phone, 4);
    assertEquals(5, phone.screen());
    Object list = Phone.get(phone.get("instructionsScreen"), "list");
    // press alone runs no frames; ten frames let the scroll finish one 14-pixel row.
    phone.press(Phone.DOWN);
    phone.frames(10);
    assertEquals(14 << 10, Phone.get(list, "offset"));
    phone.press(Phone.UP);
    phone.frames(10);
    assertEquals(0, Phone.get(list, "offset"));
    // The last page starts one 126-pixel window above the end.
    int last = (Integer) Phone.get(list, "totalHeight") - (126 << 10);
    int[] pages = {126 << 10, 252 << 10, last, 0};
    // FIRE pages down by a window; the third page clamps to last and the fourth wraps to the top.
    for (int page : pages) {
      phone.play(Phone.FIRE);
      assertEquals(page, Phone.get(list, "offset"));
    }
  }

  @Test
  public void aboutCreditsScrollByThemselves() {
    Phone phone = Phone.stepped();
    open(phone, 5);
    assertEquals(4, phone.screen());
    Object credits = Phone.get(phone.get("aboutScreen"), "dialog");
    // The credits advance 991 per frame with no key pressed, 99100 over the 100 frames.
    int offset = (Integer) Phone.get(credits, "offset");
    phone.frames(100);
    assertEquals(offset + 100 * 991, Phone.get(credits, "offset"));
    phone.play(Phone.FIRE);
    assertEquals(1, phone.screen());
  }

  @Test
  public void wrapSplitPadAndFormatKeepTheirEdges() {
    // The range includes its low bound and excludes its high one, and values any distance outside
    // it wrap, as -10 giving 6 shows.
    assertEquals(7, SkiJumpMidlet.wrapIndex(-1, 0, 8));
    assertEquals(6, SkiJumpMidlet.wrapIndex(-10, 0, 8));
    assertEquals(0, SkiJumpMidlet.wrapIndex(8, 0, 8));
    assertEquals(9, SkiJumpMidlet.wrapIndex(0, 1, 10));
    // An empty last piece or an empty input gives null, while an empty middle piece gives an empty
    // string.
    assertArrayEquals(new String[] {"a", null}, SkiJumpMidlet.splitString("a,", ','));
    assertArrayEquals(new String[] {"a", "", "b"}, SkiJumpMidlet.splitString("a,,b", ','));
    assertArrayEquals(new String[] {null}, SkiJumpMidlet.splitString("", ','));
    // padLeft fills on the left and never cuts a longer string.
    assertEquals("07", SkiJumpMidlet.padLeft("7", 2, '0'));
    assertEquals("123", SkiJumpMidlet.padLeft("123", 2, '0'));
    // Scores are fixed point with 1024 to the unit: 2560 is 2.5, and 1023 shows as 0.9 because the
    // digit is cut, not rounded.
    assertEquals("2.5", SkiJumpMidlet.formatScore(2560, 1));
    assertEquals("60", SkiJumpMidlet.formatScore(61440, 0));
    assertEquals("0.9", SkiJumpMidlet.formatScore(1023, 1));
    assertEquals("-1.5", SkiJumpMidlet.formatScore(-512, 1));
  }

  @Test
  public void scrollListClampsToItsLastPageAndReadsItsTags() {
    ScrollList list = new ScrollList(false);
    String[] lines = new String[12];
    java.util.Arrays.fill(lines, "L");
    lines[0] = "<INVERT>X";
    lines[1] = "<C>";
    list.setItems(lines);
    assertEquals("X", ((String[]) Phone.get(list, "items"))[0]);
    assertNull(((String[]) Phone.get(list, "items"))[1]);
    assertArrayEquals(new int[] {1, 2, 0}, java.util.Arrays.copyOf((int[]) Phone.get(list, "flags"), 3));
    // 12 rows of 14 pixels in a 126-pixel window leave 42 pixels to scroll.
    for (int i = 0; i < 5; i++) {
      // Five rows would be 70 pixels, but the target stops at 42.
      list.scrollDown();
    }
    assertEquals(42 << 10, Phone.get(list, "targetOffset"));
    list.scrollUp();
    // One animate moves the offset only part of the way toward the new target.
    list.animate();
    assertEquals(1983, Phone.get(list, "offset"));
    // A page down near the top clamps to the last page; from the last page it wraps to 0.
    list.pageDown();
    assertEquals(42 << 10, Phone.get(list, "offset"));
    list.pageDown();
    assertEquals(0, Phone.get(list, "offset"));

    ScrollList shortList = new ScrollList(false);
    shortList.setItems(new String[] {"A", "B"});
    // Two rows fit in the window, so there is nothing to scroll.
    shortList.scrollDown();
    assertEquals(0, Phone.get(shortList, "targetOffset"));

    ScrollList credits = new ScrollList(true);
    credits.setItems(new String[] {"A"});
    // The credits list starts half a window above its top and moves by 991 per animate, as on the
    // about screen.
    credits.resetPosition();
    credits.animate();
    assertEquals(-(126 << 10) / 2 + 991, Phone.get(credits, "offset"));
  }

  @Test
  public void menuConfirmsTheOldEntryBeforeAMoveAndDropsFireWhileScrolling() {
    Phone phone = Phone.stepped();
    phone.play(Phone.SOFT_RIGHT);
    Object menu = phone.get("menuScreen");
    // FIRE and DOWN in one frame: NOWA GRA opens, then the new-game menu moves to TRENING.
    phone.press(Phone.FIRE, Phone.DOWN);
    phone.frames(1);
    assertEquals(1, Phone.get(menu, "viewMode"));
    // FIRE is handled first, confirming NOWA GRA, and only then does DOWN move to TRENING.
    assertEquals(1, Phone.get(menu, "position"));
    // Still scrolling: FIRE and the soft keys are dropped.
    phone.press(Phone.FIRE, Phone.SOFT_RIGHT);
    // One frame since DOWN leaves the menu still scrolling, so both keys are dropped.
    phone.frames(6);
    assertEquals(1, Phone.get(menu, "viewMode"));
    phone.play(Phone.FIRE);
    assertEquals("TRENING opens the hills", 2, Phone.get(menu, "viewMode"));
    phone.move(Phone.UP);
    // position may hold -1 or 3 after the wrap, so it is brought into the four entries before
    // comparing.
    assertEquals("the list wraps", 3, SkiJumpMidlet.wrapIndex(
        (Integer) Phone.get(menu, "position"), 0, 4));
  }

  @Test
  public void nameEntryKeepsTwelveLettersAndDeletesThePendingOneFirst() {
    // Built with null and driven directly, without a phone.
    TextInputScreen entry = new TextInputScreen(null);
    for (int i = 0; i < 14; i++) {
      // Alternating keys commit each letter on the next press; the text holds twelve, so the last
      // two are dropped.
      entry.typeDigit(i % 2 == 0 ? '2' : '3');
    }
    entry.commit();
    assertEquals("ADADADADADAD", entry.getText().toString());
    entry.setText("AB");
    // * starts no pending letter.
    entry.typeDigit('*');
    assertEquals('\0', entry.getPending());
    entry.typeDigit('4');
    // The backspace drops the pending letter before any typed one.
    entry.backspace();
    assertEquals("AB", entry.getText().toString());
    // Two backspaces remove the typed letters, and a third on empty text leaves it empty.
    entry.backspace();
    entry.backspace();
    entry.backspace();
    assertEquals("", entry.getText().toString());
    entry.typeDigit('9');
    // Twelve timeouts keep the letter pending; the thirteenth commits it.
    for (int i = 0; i < 12; i++) {
      entry.onTimeout();
    }
    assertEquals("", entry.getText().toString());
    entry.onTimeout();
    assertEquals("W", entry.getText().toString());
  }
}
