/*
 * Runs a ski-jumping game in which one MIDlet object takes several roles. It routes lifecycle
 * events, input and painting to the screen picked by screenId, and keeps static caches of images,
 * fonts and sounds plus settings and per-hill record tables saved in record stores. It also tracks
 * a championship of hills, rounds and scores, and steps a single jump frame by frame in fixed
 * point with 10 fractional bits. The constructor points rootMidlet, controller and midlet at this
 * instance, and starting or loading a championship does the same for activeMatch, so calls such as
 * midlet.setPhase land back here. Game flow runs through phase: setPhase stores it, dispatchPhase
 * shows the matching screen, and advancePhase picks the next step when the player continues.
 * initImages must run before any cache getter, since they index the arrays it creates.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class SkiJumpMidlet
    extends MIDlet {

  /**
   * The view is created and started only on the first call; when the platform resumes after
   * pauseApp, the same view is made current again and resumed, keeping its state.
   */
  public final void startApp() {
    if (gameView == null) {
      gameView = new GameView(this);
      Display.getDisplay(this).setCurrent(gameView);
      gameView.start();
    } else {
      Display.getDisplay(this).setCurrent(gameView);
      gameView.resume();
    }
  }

  /**
   * Skips the pause when no view has been created yet.
   */
  public final void pauseApp() {
    if (gameView != null) {
      gameView.pause();
    }
  }

  /**
   * The view is stopped before the save is written; saveGame decides by itself whether there is a
   * game worth keeping.
   */
  public final void destroyApp(boolean unconditional) {
    if (gameView != null) {
      gameView.stop();
    }
    saveGame();
  }

  /**
   * Goes through destroyApp so a user exit stores the game exactly as a platform shutdown does,
   * then tells the platform the MIDlet has finished.
   */
  public final void exitGame() {
    destroyApp(false);
    notifyDestroyed();
  }

  /**
   * Ids 9 and 10 both map to the text input screen; saveName tells them apart by screenId to
   * choose between starting a championship and going back to the menu. An unknown id gives null,
   * so screenId must stay within 0..11 for nextFrame and the input methods.
   */
  private final Screen getScreen(int screenId) {
    switch (screenId) {
      case 0:
        return titleScreen;
      case 1:
        return menuScreen;
      case 2:
        return playScreen;
      case 3:
        return detailScreen;
      case 4:
        return aboutScreen;
      case 5:
        return instructionsScreen;
      case 6:
        return recordsScreen;
      case 7:
        return scoreScreen;
      case 8:
        return jumpersScreen;
      case 9:
      case 10:
        return textInputScreen;
      case 11:
        return resultScreen;
      default:
        return null;
    }
  }

  private final Screen currentScreen() {
    return getScreen(screenId);
  }

  /**
   * onExit and onEnter run only when the id actually changes, old screen first; screenId is
   * assigned in either case, so switching to the current screen leaves it as it is.
   */
  private final void switchScreen(int target) {
    if (target != screenId) {
      Screen screen = currentScreen();
      if (screen != null) {
        screen.onExit();
      }
      screen = getScreen(target);
      if (screen != null) {
        screen.onEnter();
      }
    }
    screenId = target;
  }

  /**
   * midlet is this same object, so this runs advancePhase on the shared game state.
   */
  public final void continueGame() {
    midlet.advancePhase();
  }

  /**
   * The view mode is set before the switch so the menu already holds mode 1 when its onEnter runs;
   * openTrainingMenu and saveName follow the same order with modes 2 and 3.
   */
  public final void openNewGameMenu() {
    menuScreen.setViewMode(1);
    switchScreen(1);
  }

  /**
   * A championship needs a non-empty player name; without one the name entry opens as screen 9,
   * and saveName starts the championship once the name is stored. An empty stored name counts as
   * missing.
   */
  public final void onStartPressed() {
    String playerName = getPlayerName();
    if (playerName != null && playerName.length() > 0) {
      midlet.startChampionship();
    } else {
      showNameEntry(true);
    }
  }

  /**
   * isStart picks screen 9, after which saveName starts a championship, or screen 10, after which
   * it returns to the menu in view mode 3.
   */
  public final void showNameEntry(boolean isStart) {
    textInputScreen.loadName();
    switchScreen(isStart ? 9 : 10);
  }

  /**
   * screenId still holds the 9 or 10 chosen in showNameEntry, because the switch away only happens
   * in the branches below. The name is written to settings before either branch runs.
   */
  public final void saveName(String name) {
    setPlayerName(name);
    saveSettings();
    if (screenId == 9) {
      startChampionship();
    } else {
      menuScreen.setViewMode(3);
      switchScreen(1);
    }
  }

  public final void openPlayScreen() {
    switchScreen(2);
  }

  /**
   * Phase 3 uses score screen mode 0 and phase 4 uses mode 1 in showRoundResults, both filled from
   * the active match.
   */
  public final void showRanking() {
    scoreScreen.setMode(0, midlet.getActiveMatch());
    switchScreen(7);
  }

  public final void showRoundResults() {
    scoreScreen.setMode(1, midlet.getActiveMatch());
    switchScreen(7);
  }

  /**
   * competition is null in training, since dispatchPhase passes activeMatch only when entryMode is
   * 0.
   */
  public final void showHillDetails(HillData hill, SkiJumpMidlet competition) {
    detailScreen.setData(hill, competition);
    switchScreen(3);
  }

  public final void openTrainingMenu() {
    menuScreen.setViewMode(2);
    switchScreen(1);
  }

  /**
   * Choosing a hill in the training menu starts training at once on that hill, showing its details
   * first as phase 1.
   */
  public final void setSelectedHill(HillData hill) {
    midlet.startTraining(hill);
  }

  /**
   * Re-shows the screen for the stored phase without changing it; this is how a game restored by
   * loadGame at startup continues.
   */
  public final void resumeGame() {
    midlet.dispatchPhase();
  }

  /**
   * Unlike showMainMenu it also moves the selection: to entry 0 when a game can be resumed,
   * otherwise to entry 1.
   */
  public final void resetMenu() {
    menuScreen.setResumable(hasSavedGame());
    menuScreen.setViewMode(0);
    menuScreen.selectIndex(hasSavedGame() ? 0 : 1);
    showMainMenu();
  }

  /**
   * The resume entry is refreshed on every visit because phase may have been reset to 0 since the
   * menu was last shown.
   */
  public final void showMainMenu() {
    menuScreen.setResumable(hasSavedGame());
    menuScreen.setViewMode(0);
    switchScreen(1);
  }

  public final void showTitle() {
    switchScreen(0);
  }

  public final void openAbout() {
    aboutScreen.restart();
    switchScreen(4);
  }

  public final void openJumpers() {
    jumpersScreen.initValues();
    switchScreen(8);
  }

  public final void openInstructions() {
    instructionsScreen.resetScroll();
    switchScreen(5);
  }

  public final void openRecords() {
    recordsScreen.reset();
    switchScreen(6);
  }

  public final void openNotQualified(SkiJumpMidlet competition) {
    resultScreen.setOutcome(competition);
    switchScreen(11);
  }

  /**
   * place comes from getRank(0) in dispatchPhase, the 0-based position of the player in the
   * ranking.
   */
  public final void openFinalPlace(int place) {
    resultScreen.setStage(place);
    switchScreen(11);
  }

  /**
   * True whenever phase is non-zero, in a championship or in training; advancePhase sets phase
   * back to 0 when a game ends.
   */
  public final boolean hasSavedGame() {
    return midlet.hasActiveGame();
  }

  /**
   * Called once per frame: the static frameCount read by paintButton's blinking advances, the snow
   * moves, then the current screen updates. currentScreen must not be null here.
   */
  public final void nextFrame() {
    frameCount++;
    updateSnow();
    currentScreen().update();
  }

  /**
   * Commands, key events and painting go only to the screen selected by screenId.
   */
  public final void onCommand(int command) {
    currentScreen().onCommand(command);
  }

  public final void onKeyPressed(int keyCode, int action) {
    currentScreen().onKey(keyCode, action);
  }

  public final void onKeyReleased(int keyCode, int action) {
    currentScreen().onKeyReleased(keyCode, action);
  }

  public final void onKeyRepeated(int keyCode, int action) {
    currentScreen().onKeyRepeated(keyCode, action);
  }

  public final void paintScreen(Graphics g) {
    currentScreen().paint(g);
  }

  public SkiJumpMidlet() {
    // Sets light 0 to level 100 at startup.
    DeviceControl.setLights(0, 100);
    // Resources load before the screens are created, because screens and paint helpers read the
    // caches through getImage, getFont and getAtlas, which index arrays created by initImages.
    initTexts();
    initImages();
    loadHighScores();
    loadSettings();
    loadSounds();
    // After this call rootMidlet, controller and midlet all refer to this object; PlayScreen and
    // ResultScreen also receive midlet, which is this same instance.
    setRootMidlet(this);
    midlet = this;
    titleScreen = new TitleScreen(this);
    menuScreen = new MainMenuScreen(this);
    detailScreen = new DetailScreen(this);
    playScreen = new PlayScreen(this, midlet);
    aboutScreen = new AboutScreen(this);
    instructionsScreen = new InstructionsScreen(this);
    recordsScreen = new RecordsScreen(this);
    scoreScreen = new ScoreScreen(this);
    jumpersScreen = new JumpersScreen(this);
    textInputScreen = new TextInputScreen(this);
    resultScreen = new ResultScreen(this, midlet);
    // The snow arrays must exist before the first nextFrame, which calls updateSnow.
    initSnow();
    // The default menu selection depends on whether loadGame restored a non-zero phase, and is
    // made once the menu has entry 0 for it.
    loadGame();
    menuScreen.setResumable(hasSavedGame());
    menuScreen.selectIndex(hasSavedGame() ? 0 : 1);
  }

  /**
   * Gives a value from from up to to - 1 when to is greater than from: the remainder of nextInt
   * lies within plus or minus (width - 1), and abs folds it into 0..width-1. Example:
   * randomRange(-1, 2) yields -1, 0 or 1, as used for the snow drift.
   */
  public static final int randomRange(int from, int to) {
    return from + Math.abs(randomSource.nextInt() % (to - from));
  }

  /**
   * Creates 32 flakes scattered over a 176 by 208 area, the size the paint helpers in this file
   * use for the screen.
   */
  private static final void initSnow() {
    SkiJumpMidlet.snowX = new int[32];
    SkiJumpMidlet.snowY = new int[32];
    int i = SkiJumpMidlet.snowX.length;
    while (--i >= 0) {
      snowX[i] = randomRange(0, 176);
      snowY[i] = randomRange(0, 208);
    }
  }

  /**
   * Even-indexed flakes fall 1 pixel per frame and odd ones 2, each drifting -1, 0 or +1 sideways;
   * a flake that passes y 208 restarts at the top at a random x.
   */
  private static final void updateSnow() {
    int i = SkiJumpMidlet.snowX.length;
    while (--i >= 0) {
      int j = i % 2 == 0 ? 1 : 2;
      SkiJumpMidlet.snowY[i] = (SkiJumpMidlet.snowY[i] + j);
      SkiJumpMidlet.snowX[i] = (SkiJumpMidlet.snowX[i] + randomRange(-1, 2));
      int k = SkiJumpMidlet.snowX[i];
      if (SkiJumpMidlet.snowY[i] > 208) {
        SkiJumpMidlet.snowX[i] = randomRange(0, 176);
        SkiJumpMidlet.snowY[i] = 0;
      }
    }
  }

  /**
   * Frames 0 and 1 of atlas 21 follow the same even/odd split as updateSnow, so the faster flakes
   * use frame 1.
   */
  private static final void paintSnow(Graphics g) {
    FrameSet f = getAtlas(21);
    int i = SkiJumpMidlet.snowX.length;
    while (--i >= 0) {
      f.drawFrame(g, i % 2 == 0 ? 0 : 1, SkiJumpMidlet.snowX[i],
                  SkiJumpMidlet.snowY[i], Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Image 1 is drawn at the origin, then snow on top; screens paint their own content after this
   * call.
   */
  public static final void paintBackground(Graphics g) {
    g.drawImage(getImage(1), 0, 0, Graphics.TOP | Graphics.LEFT);
    paintSnow(g);
  }

  /**
   * Fills the 38-pixel header band with color 8806 and draws the title in font 4 at x 11,
   * vertically centered on y 19, the middle of the band.
   */
  public static final void paintTitle(Graphics g, String title) {
    g.setColor(8806);
    g.fillRect(0, 0, 176, 38);
    getFont(4).drawString(g, title, 11, 19, Graphics.VCENTER | Graphics.LEFT);
  }

  /**
   * With hillName the band holds two lines, hillName in font 0 above and the hill's name in font 4
   * below; without it only the hill line is centered on y 19. Either way the K-point text in font
   * 3 follows the hill name one pixel after its measured width.
   */
  public static final void paintHillResult(Graphics g, String hillName,
                                            HillData hill) {
    g.setColor(8806);
    g.fillRect(0, 0, 176, 38);
    // getKPoint is treated as 10-bit fixed point and shown without decimals, so a kPoint of 92 <<
    // 10 becomes "K92".
    String kPointText = new StringBuffer().append('K').append(formatScore(hill
        .getKPoint(), 0)).toString();
    Font titleFont = getFont(0);
    Font hillFont = getFont(4);
    int baseline;
    if (hillName != null) {
      // Each font's height here is its lineHeight minus its baseline. Example: if both are 9,
      // totalHeight is 18, the gap between lines is 6 and the top padding 3, so lineStart is 19 -
      // 3 - 9 = 7 and the second line's baseline is 7 + 9 + 6 = 22.
      int totalHeight = titleFont.lineHeight() - titleFont.baseline()
                        + hillFont.lineHeight() - hillFont.baseline();
      int lineSpacing = totalHeight / 3;
      int topPadding = totalHeight / 6;
      int lineStart = 19 - topPadding
          - (titleFont.lineHeight() - titleFont.baseline());
      titleFont.drawString(g, hillName, 11, lineStart - titleFont.baseline(),
                           Graphics.TOP | Graphics.LEFT);
      baseline = lineStart + (titleFont.lineHeight() - titleFont.baseline())
                 + lineSpacing;
    } else {
      // Single-line case: the line's height is split evenly above and below y 19.
      baseline = 19 - (hillFont.lineHeight() - hillFont.baseline()) / 2;
    }
    hillFont.drawString(g, hill.getName(), 11, baseline - hillFont.baseline(),
                        Graphics.TOP | Graphics.LEFT);
    Font kPointFont = getFont(3);
    kPointFont.drawString(g, kPointText,
                        11 + 1 + hillFont.stringWidth(hill.getName()),
                        baseline - kPointFont.baseline(),
                        Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Uses the same two-line arithmetic as paintHillResult, but both lines are centered on x 88,
   * half of the 176-pixel width: leftText in font 3 above and rightText in font 4 below.
   */
  public static final void paintSplitRow(Graphics g, String leftText,
                                          String rightText) {
    g.setColor(8806);
    g.fillRect(0, 0, 176, 38);
    Font smallFont = getFont(3);
    Font mediumFont = getFont(4);
    int smallLineHeight = smallFont.lineHeight() - smallFont.baseline();
    int totalHeight = smallLineHeight + mediumFont.lineHeight()
                      - mediumFont.baseline();
    int lineSpacing = totalHeight / 3;
    int topPadding = totalHeight / 6;
    int smallBaseline = 19 - topPadding - (smallFont.lineHeight()
                                            - smallFont.baseline());
    int mediumBaseline = smallBaseline + (smallFont.lineHeight() - smallFont
                                           .baseline()) + lineSpacing;
    smallFont.drawString(g, leftText, 88, smallBaseline - smallFont.baseline(),
                         Graphics.TOP | Graphics.HCENTER);
    mediumFont.drawString(g, rightText, 88,
                          mediumBaseline - mediumFont.baseline(),
                          Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * The tag's bottom edge lies on y; it is 13 pixels high with 2 pixels of padding on each side of
   * the label. A one-pixel border in color 16741120 surrounds it except at the bottom, a line in
   * 10370592 marks the right edge, and the fill uses the header color 8806.
   */
  public static final void paintLabelTag(Graphics g, int x, int y,
                                          String label) {
    Font labelFont = getFont(2);
    int tagWidth = labelFont.stringWidth(label) + 4;
    int tagHeight = 13;
    int tagLeft = x - 2;
    int tagTop = y - tagHeight;
    g.setColor(16741120);
    g.fillRect(tagLeft - 1, tagTop - 1, tagWidth + 2, tagHeight + 1);
    g.setColor(10370592);
    g.drawLine(tagLeft + tagWidth, tagTop - 1, tagLeft + tagWidth,
               tagTop + tagHeight);
    g.setColor(8806);
    g.fillRect(tagLeft, tagTop, tagWidth, tagHeight);
    labelFont.drawString(g, label, x, (tagTop * 2 + tagHeight) / 2,
                         Graphics.VCENTER | Graphics.LEFT);
  }

  public static final void paintButton(Graphics g, int y, int width,
                                        String label, String value,
                                        int labelIcon) {
    int bx = 4;
    // The box widens by 16 for its 8-pixel inner margins but stops at 168, so it never passes x
    // 172. Example: a width of 200 becomes min(216, 168) = 168.
    width = Math.min(width + bx * 4, 172 - bx);
    g.setColor(8806);
    g.drawRect(bx, y, width - 1, 15);
    g.setColor(16777215);
    g.fillRect(bx + 1, y + 1, width - 2, 14);
    Font valueFont = getFont(1);
    Font labelFont = valueFont;
    int iconWidth = 0;
    // Blinking cursor: toggles every other frame pair
    boolean animateOn = frameCount / 2 % 2 != 0;
    // In the on phase the cursor is filled dark, so its letter takes the light font.
    if (animateOn) {
      labelFont = getFont(2);
    }
    // labelIcon -1 means no cursor; 0 means a cursor cell as wide as a space with no character in
    // it; any other value is drawn as that character.
    if (labelIcon != -1) {
      char iconChar = ' ';
      iconWidth = labelFont.charWidth(labelIcon != 0 ? (char) labelIcon : iconChar)
                  + 1;
    }
    // totalWidth spans the value, one letter gap and the cursor cell, and decides whether the text
    // must be moved left.
    int totalWidth = valueFont.stringWidth(value);
    if (labelIcon != -1) {
      totalWidth += valueFont.letterSpacing() + iconWidth;
    }
    int valueX = bx + 8;
    // When text plus cursor would pass the right margin, they shift left so the end and the cursor
    // stay visible while the start is cut by the clip below, as in a scrolling edit field.
    if (valueX + totalWidth > bx + width - 8) {
      valueX = bx + width - 8 - totalWidth;
    }
    // The caller's clip is saved and put back after drawing, so the narrowed clip only cuts this
    // field's text.
    int savedClipX = g.getClipX();
    int savedClipY = g.getClipY();
    int savedClipW = g.getClipWidth();
    int savedClipH = g.getClipHeight();
    g.clipRect(bx + 8, y + 1, width - 8 * 2, 14);
    // (2y + 16) / 2 is y + 8, the vertical middle of the 16-pixel box.
    int centerY = (y * 2 + 16) / 2;
    valueFont.drawString(g, value, valueX, centerY, Graphics.VCENTER | Graphics.LEFT);
    if (labelIcon != -1) {
      int iconX = valueX + valueFont.stringWidth(value)
                  + valueFont.letterSpacing();
      if (animateOn) {
        g.setColor(8806);
        // The filled cell is 16 pixels high, but the clip set above limits it to the 14-pixel
        // inside of the box.
        g.fillRect(iconX, y + 1, iconWidth, 18 - 2);
      }
      if (labelIcon != 0) {
        labelFont.drawChar(g, (char) labelIcon, iconX, centerY,
                           Graphics.VCENTER | Graphics.LEFT);
      }
    }
    g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    // The label tag is drawn last, at x 12 on the box's top edge, so it overlaps the border.
    paintLabelTag(g, bx * 3, y, label);
  }

  /**
   * A field with a label and a value but no cursor.
   */
  public static final void paintLabelRow(Graphics g, int y, int width,
                                          String label, String value) {
    paintButton(g, y, width, label, value, -1);
  }

  /**
   * The box is always 168 wide; width here is the horizontal offset of the second pair from the
   * first, which starts at x 12.
   */
  public static final void paintTwoLabelRows(Graphics g, int y, int width,
                                              String label0, String value0,
                                              String label1, String value1) {
    int bx = 4;
    g.setColor(8806);
    g.drawRect(bx, y, 167, 15);
    g.setColor(16777215);
    g.fillRect(bx + 1, y + 1, 166, 15 - 1);
    Font valueFont = getFont(1);
    int centerY = (y * 2 + 16) / 2;
    valueFont.drawString(g, value0, bx * 3, centerY, Graphics.VCENTER | Graphics.LEFT);
    paintLabelTag(g, bx * 3, y, label0);
    valueFont.drawString(g, value1, bx * 3 + width, centerY, Graphics.VCENTER | Graphics.LEFT);
    paintLabelTag(g, bx * 3 + width, y, label1);
  }

  /**
   * A dark fill with two nested white outlines inset by 1 and 2 pixels.
   */
  public static final void paintPanel(Graphics g, int x, int y, int width,
                                       int height) {
    g.setColor(8806);
    g.fillRect(x, y, width, height);
    g.setColor(16777215);
    g.drawRect(x + 1, y + 1, width - 3, height - 3);
    g.drawRect(x + 2, y + 2, width - 5, height - 5);
  }

  /**
   * The old save is removed first by deleting record 1 and then the whole store, with exceptions
   * swallowed so a missing store is not an error. A new store holding one record is written only
   * when isSaveable is true, so training and finished games leave no save behind.
   */
  public final void saveGame() {
    try {
      RecordStore rs = null;
      try {
        rs = RecordStore.openRecordStore("SaveGameStore", false);
        rs.deleteRecord(1);
      } finally {
        if (rs != null) {
          try {
            rs.closeRecordStore();
          } catch (Exception e) {
          }
        }
      }
      RecordStore.deleteRecordStore("SaveGameStore");
    } catch (Exception e) {
    }
    if (midlet.isSaveable()) {
      RecordStore rs = null;
      try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // The record holds whatever saveState writes, and loadGame hands it back to loadState,
        // which reads the same order.
        midlet.saveState(dos);
        dos.close();
        byte[] data = baos.toByteArray();
        rs = RecordStore.openRecordStore("SaveGameStore", true);
        rs.addRecord(data, 0, data.length);
      } catch (Exception e) {
      } finally {
        if (rs != null) {
          try {
            rs.closeRecordStore();
          } catch (Exception e) {
          }
        }
      }
    }
  }

  /**
   * Any failure, such as no store or no record 1, is swallowed; with nothing restored phase stays
   * 0, and the constructor then offers no resume entry.
   */
  private final void loadGame() {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("SaveGameStore", false);
      byte[] data = rs.getRecord(1);
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
      midlet.loadState(dis);
      dis.close();
    } catch (Exception e) {
    } finally {
      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (Exception e) {
        }
      }
    }
  }

  // Values are fixed-point with 10 fractional bits
  public static final String formatScore(int fixedValue, int decimalPlaces) {
    // The whole part comes from an arithmetic shift and at most one decimal digit from the low 10
    // bits as 10 * fraction >> 10. Example: 2560 gives 2 and 10 * 512 >> 10 = 5, so "2.5"; any
    // decimalPlaces above 0 still gives one digit.
    StringBuffer sb = new StringBuffer();
    sb.append(fixedValue >> 10);
    if (decimalPlaces > 0) {
      sb.append('.').append(
          10 * (Math.abs(fixedValue) & 1024 - 1) >> 10);
    }
    return sb.toString();
  }

  /**
   * Each hill gets 5 slots, read from record 1 as an int score then a UTF name, hill after hill.
   * If any read fails, the defaults below overwrite every hill, so partly read data is not kept.
   */
  public static final void loadHighScores() {
    highScores = new int[HillData.count()][5];
    highScoreNames = new String[HillData.count()][5];
    boolean loaded = false;
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("HighScoresStore", false);
      byte[] data = rs.getRecord(1);
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
          data, 0, data.length));
      for (int i = 0; i < HillData.count(); i++) {
        for (int j = 0; j < 5; j++) {
          highScores[i][j] = dis.readInt();
          highScoreNames[i][j] = dis.readUTF();
        }
      }
      dis.close();
      loaded = true;
    } catch (Exception e) {
    } finally {
      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (Exception e) {
        }
      }
    }
    if (!loaded) {
      for (int i = 0; i < HillData.count(); i++) {
        int kPoint = HillData.forIndex(i).getKPoint();
        for (int j = 0; j < 5; j++) {
          // Default names rotate through jumperNames 1..9 by hill plus slot, never using slot 0,
          // the player. Example: hill 8, slot 3 gives 11, which wrapIndex turns into 1 + 10 % 9 =
          // 2.
          int q = i + j;
          // Default tables hold 100%, 90%, ..., 60% of the hill's kPoint.
          highScores[i][j] = (100 - j * 10) * kPoint / 100;
          highScoreNames[i][j] = jumperNames[wrapIndex(q, 1, jumperNames.length)];
        }
      }
    }
  }

  /**
   * Writes the layout loadHighScores reads, replacing record 1 if the store already has one and
   * adding it otherwise. highScoresDirty is cleared once the attempt finishes, whatever its
   * outcome.
   */
  private static final void saveHighScores() {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("HighScoresStore", true);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      for (int i = 0; i < HillData.count(); i++) {
        for (int j = 0; j < 5; j++) {
          dos.writeInt(highScores[i][j]);
          dos.writeUTF(highScoreNames[i][j]);
        }
      }
      dos.close();
      byte[] data = baos.toByteArray();
      if (rs.getNumRecords() >= 1) {
        rs.setRecord(1, data, 0, data.length);
      } else {
        rs.addRecord(data, 0, data.length);
      }
    } catch (Exception e) {
    } finally {
      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (Exception e) {
        }
      }
    }
    highScoresDirty = false;
  }

  /**
   * Matches the 5 slots per hill allocated in loadHighScores.
   */
  public static final int scoreSlots(HillData hill) {
    return 5;
  }

  public static final int getHighScore(HillData hill, int position) {
    return highScores[hill.getIndex()][position];
  }

  public static final String getHighScoreName(HillData hill, int position) {
    return highScoreNames[hill.getIndex()][position];
  }

  /**
   * Entries from position to 3 move down one slot and the old last entry falls off. Example:
   * position 1 copies 3 to 4, 2 to 3 and 1 to 2, then writes slot 1.
   */
  private static final void insertScore(int hillIndex, int score, String name,
                                         int position) {
    int i = 5;
    while (--i > position) {
      highScoreNames[hillIndex][i] = highScoreNames[hillIndex][i - 1];
      highScores[hillIndex][i] = highScores[hillIndex][i - 1];
    }
    highScoreNames[hillIndex][position] = name;
    highScores[hillIndex][position] = score;
    highScoresDirty = true;
  }

  /**
   * Returns the first slot holding a strictly lower score, so a tie ranks below the existing
   * entry; -1 means it beats none of the five. This relies on the table staying in descending
   * order, which insertScore keeps.
   */
  private static final int findScorePosition(int hillIndex, int score) {
    for (int i = 0; i < 5; i++) {
      if (score > highScores[hillIndex][i]) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Reduces a fixed-point score to tenths so comparisons ignore finer bits. Example: 2560 (2.5)
   * gives 10 * 2 + 5 = 25.
   */
  private static final int normalizeScore(int score) {
    int whole = score >> 10;
    // As in formatScore, the mask is 1023, and the fraction becomes one digit, 10*frac >> 10.
    int decimal = Math.abs(score) & 1024 - 1;
    return 10 * whole + (10 * decimal >> 10);
  }

  /**
   * Rejects a score only when the same name already holds it at one-decimal precision, so one
   * result is not listed twice; equal scores under different names both stay eligible.
   */
  public static final boolean isNewScore(int hillIndex, String name,
                                          int score) {
    for (int i = 0; i < 5; i++) {
      if (name.equals(highScoreNames[hillIndex][i])
          && normalizeScore(score) == normalizeScore(highScores[hillIndex][i])) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the slot the score went into, or -1 when it duplicates an entry or beats none;
   * canEnterScore treats slot 0 as a new hill record. Only the in-memory table changes here, and
   * saveIfDirty writes it later.
   */
  public static final int recordScore(HillData hill, String playerName,
                                       int score) {
    if (isNewScore(hill.getIndex(), playerName, score)) {
      int insertPos = findScorePosition(hill.getIndex(), score);
      if (insertPos != -1) {
        insertScore(hill.getIndex(), score, playerName, insertPos);
        return insertPos;
      }
    }
    return -1;
  }

  /**
   * advancePhase calls this when the player continues past a championship jump, so a record made
   * at landing is written before the round is scored.
   */
  public static final void saveIfDirty() {
    if (highScoresDirty) {
      saveHighScores();
    }
  }

  /**
   * Sound slots 0..5 come from resources 32, 31, 33, 30, 34 and 35 in that order; updateJump plays
   * slots 0, 1, 2 and 5 by index, so reordering changes which sound each event plays. A resource
   * that fails leaves null, and playSound catches the resulting exception.
   */
  public static final void loadSounds() {
    sounds = new Sound[] {
        createSound(readResource(32)), createSound(readResource(31)),
        createSound(readResource(33)), createSound(readResource(30)),
        createSound(readResource(34)), createSound(readResource(35))};
  }

  private static final Sound createSound(byte[] data) {
    try {
      return new Sound(data, 1);
    } catch (Exception e) {
      return null;
    }
  }

  public static final void playSound(int soundId) {
    if (isSoundOn()) {
      try {
        sounds[soundId].play(1);
      } catch (Exception e) {
      }
    }
  }

  public static final void vibrate() {
    if (isVibrationOn()) {
      try {
        // Runs the vibrator for 250 milliseconds; any failure is ignored.
        DeviceControl.startVibra(1, 250);
      } catch (Exception e) {
      }
    }
  }

  public static final String getPlayerName() {
    return playerName;
  }

  /**
   * Also writes jumperNames slot 0, so competitor id 0 in a championship shows the player's name
   * wherever getJumperName is used.
   */
  public static final void setPlayerName(String name) {
    jumperNames[0] = name;
    playerName = name;
  }

  public static final boolean isSoundOn() {
    return soundOn;
  }

  public static final void setSoundOn(boolean state) {
    soundOn = state;
  }

  public static final boolean isVibrationOn() {
    return vibrationOn;
  }

  public static final void setVibrationOn(boolean state) {
    vibrationOn = state;
  }

  public static final void toggleSound() {
    setSoundOn(!isSoundOn());
  }

  public static final void toggleVibration() {
    setVibrationOn(!isVibrationOn());
  }

  /**
   * Reads sound, vibration and name in the order saveSettings writes them. With no readable record
   * both switches default to on and the name to null.
   */
  public static final void loadSettings() {
    boolean loaded = false;
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("SettingsStore", false);
      byte[] data = rs.getRecord(1);
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
      soundOn = dis.readBoolean();
      vibrationOn = dis.readBoolean();
      playerName = dis.readUTF();
      dis.close();
      loaded = true;
    } catch (Exception e) {
    } finally {
      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (Exception e) {
        }
      }
    }
    if (!loaded) {
      vibrationOn = true;
      soundOn = true;
      playerName = null;
    }
    // Runs whether loading worked or not, so slot 0 of jumperNames matches playerName after this
    // call.
    jumperNames[0] = playerName;
  }

  public static final void saveSettings() {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("SettingsStore", true);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeBoolean(soundOn);
      dos.writeBoolean(vibrationOn);
      // A null name is stored as an empty string since writeUTF cannot take null; it loads back as
      // "", which onStartPressed treats the same as no name.
      dos.writeUTF(playerName != null ? playerName : "");
      dos.close();
      byte[] data = baos.toByteArray();
      if (rs.getNumRecords() >= 1) {
        rs.setRecord(1, data, 0, data.length);
      } else {
        rs.addRecord(data, 0, data.length);
      }
    } catch (Exception e) {
    } finally {
      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Texts are addressed by position through getMenuText, so adding or removing an entry shifts
   * every later id, including the ids 56 to 64 that drawTextAligned compares against.
   */
  public static final void initTexts() {
    menuTexts = new String[] {
        "MENU", "POWR\u00d3T DO GRY", "NOWA GRA", "ZAWODNICY", "REKORDY",
        "USTAWIENIA", "INSTRUKCJA", "O PROGRAMIE", "WYJ\u008cCIE", "USTAWIENIA",
        "D\u008fWI\u00caK", "WIBRACJE", "IMI\u00ca:", "(BRAK)",
        "W\u00a3.", "WY\u00a3.", "NOWA GRA", "MISTRZOSTWA", "TRENING",
        "TRENING", "INSTRUKCJA",
        "1. NA SKOCZNI\n<INVERT>PO ZAPALENIU SI\u00ca ZIELO-\n<INVERT>NEGO \u008cWIAT\u00a3A NACI\u008cNIJ\n<INVERT>AKCJA. NA LEPSZY WIATR\n<INVERT>MO\u00afESZ OCZEKIWA\u00c6 DO 5\n<INVERT>SEKUND. PO NACI\u008cNI\u00caCIU\n<INVERT>PRZYCISKU AKCJA ROZPO-\n<INVERT>CZYNASZ ZJAZD. ZATRZY-\n<INVERT>MAJ (AKCJA) BIEGN\u00a5CY\n<INVERT>PUNKT (G\u00d3RA EKRANU)\n<INVERT>MO\u00afLIWIE NAJBLI\u00afEJ\n<INVERT>\u008cRODKA ABY SKOCZY\u00c6\n<INVERT>NAJDALEJ. W CZASIE LOTU\n<INVERT>MANEWRUJ SKOCZKIEM\n<INVERT>(PRAWO/LEWO). UTRZYMUJ\n<INVERT>PUNKT NAJBLI\u00afEJ \u008cRODKA\n<INVERT>BY UZYSKA\u00c6 NAJWY\u00afSZE\n<INVERT>NOTY ZA STYL.\n<INVERT>ABY WYKONA\u00c6 TELEMARK\n<INVERT>(EKSTRA PUNKTY) NACI\u008cNIJ\n<INVERT>AKCJA TU\u00af PRZED L\u00a5DOWA-\n<INVERT>NIEM.\n2. MISTRZOSTWA\n<INVERT>MISTRZOSTWA ROZGRYWA-\n<INVERT>NE S\u00a5 NA CZTERECH\n<INVERT>SKOCZNIACH. ABY AWANSO-\n<INVERT>WA\u00c6 DO KOLEJNEJ SERII\n<INVERT>MUSISZ ZNALE\u008f\u00c6 SI\u00ca\n<INVERT>W\u008cR\u00d3D 2/3 NAJLEPSZYCH\n<INVERT>SKOCZK\u00d3W.",
        "O PROGRAMIE",
        "\nSKOKI 2004\n1.0.3\n\n\n<JABLER>\n\n\nPRODUKCJA\n<CUBENZ>\n\nGFX, DESIGN\nJAN KOWALSKI\n\nPROGRAMOWANIE\nPIOTR NOWAK",
        "ZAWODNICY", "ZAWODNIK", "WYBICIE", "STYL", "ULUBIONA SKOCZNIA",
        "SKOK:", "STYL:", "DYSKWALIFIKACJA", "SKOK: ", "STYL: ", "PUNKTY: ",
        "TRENING", "TELEMARK!", "REKORD", "ZAWODNIK", "FAWORYT", "LP", "PKT",
        "SKOK", "ZAWODNIK", "KLASYFIKACJA", "WYNIKI ", " SERII", "REKORDY",
        "PODAJ IMI\u00ca", "ZAWODNIK", "KONIEC GRY", "MIEJSCE",
        "GRATULACJE!",
        "<C>NIESTETY NIE ZAJ\u00a5\u00a3E\u008c\n<C>MIEJSCA NA PODIUM.",
        "<C>NIE ZAKWALIFIKOWA\u00a3E\u008c\n<C>SI\u00ca DO DRUGIEJ SERII.",
        "<C>NIE ZAKWALIFIKOWA\u00a3E\u008c\n<C>SI\u00ca DO KOLEJNYCH\n<C>ZAWOD\u00d3W.",
        "OPCJE", "MENU", "START", "DALEJ", "WYBIERZ", "POWR\u00d3T", " # ",
        "ZAPISZ", "USU\u00d1", "M"
    };
  }

  public static final String getMenuText(int id) {
    return menuTexts[id];
  }

  /**
   * 10 names, one per jumper id; competitorIds in a championship holds these ids.
   */
  public static final int getJumperCount() {
    return jumperNames.length;
  }

  public static final String getJumperName(int index) {
    return jumperNames[index];
  }

  /**
   * takeoffMarks, styleMarks and favouriteHills are indexed by jumper id and hold -1 for the
   * player at 0; the callers in this file, generateJump and findFavourite, pass only ids 1 to 9.
   */
  public static final int getTakeoffMark(int hillId) {
    return takeoffMarks[hillId];
  }

  public static final int getStyleMark(int hillId) {
    return styleMarks[hillId];
  }

  public static final HillData getHill(int hillId) {
    return HillData.forIndex(favouriteHills[hillId]);
  }

  /**
   * Allocates empty caches: 18 images, 8 sprite sheets for ids 10..17, 5 fonts and 4 atlases for
   * ids 18..21, and reads the two tables that fonts 1 and 2 share.
   */
  public static final void initImages() {
    images = new Image[18];
    sprites = new SpriteSheet[8];
    fonts = new Font[5];
    atlases = new FrameSet[4];
    fontTableLeft = readResource(26);
    fontTableTop = readResource(27);
  }

  private static final Image createImage(int resourceId) {
    try {
      byte[] data = readResource(resourceId);
      return Image.createImage(data, 0, data.length);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Loads on first use and caches the result; a failed load stores null, so the next call tries
   * again.
   */
  public static final Image getImage(int resourceId) {
    if (images[resourceId] == null) {
      images[resourceId] = createImage(resourceId);
    }
    return images[resourceId];
  }

  /**
   * Clears the slot so the next getImage reloads the image from its resource.
   */
  public static final void flushImages(int resourceId) {
    images[resourceId] = null;
  }

  /**
   * The frame width comes from spriteSizes at id - 10: fixed 3, 37 and 162 for ids 10..12, and for
   * ids 13..17 the values createFont stores just before calling this.
   */
  private static final SpriteSheet createSprite(int imageId) {
    int frameWidth = spriteSizes[imageId - 10];
    return new SpriteSheet(getImage(imageId), 1, frameWidth);
  }

  /**
   * Only ids 10..17 fit the 8-slot cache.
   */
  public static final SpriteSheet getSprite(int resourceId) {
    if (sprites[resourceId - 10] == null) {
      sprites[resourceId - 10] = createSprite(resourceId);
    }
    return sprites[resourceId - 10];
  }

  public static final void flushSprites(int resourceId) {
    sprites[resourceId - 10] = null;
  }

  /**
   * A failed open or parse returns null, which getAtlas caches and retries on the next call.
   */
  private static final FrameSet createAtlas(int resourceId) {
    try {
      InputStream inputStream = openResourceStream(resourceId);
      return new FrameSet(inputStream);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Only ids 18..21 fit the 4-slot cache.
   */
  public static final FrameSet getAtlas(int resourceId) {
    if (atlases[resourceId - 18] == null) {
      atlases[resourceId - 18] = createAtlas(resourceId);
    }
    return atlases[resourceId - 18];
  }

  public static final void flushAtlas(int resourceId) {
    atlases[resourceId - 18] = null;
  }

  /**
   * The class of the resourcePaths array serves only as a handle for getResourceAsStream; every
   * path starts with a slash, so it is looked up from the JAR root.
   */
  private static final InputStream openResource(String fileName) {
    return resourcePaths.getClass().getResourceAsStream(fileName);
  }

  // Packed resource: a table of (offset, length) shorts followed by the data
  private static final byte[] readResourceChunk(String path, int resourceId)
      throws IOException {
    // The table holds 4 bytes per chunk. Example: chunk 3 skips 12 bytes, reads its offset and
    // length, then skips offset - 16 more so the stream stands at offset from the file start.
    // Offset and length are signed shorts, so each is at most 32767.
    DataInputStream dis = new DataInputStream(openResource(path));
    dis.skip(4 * resourceId);
    short offset = dis.readShort();
    short length = dis.readShort();
    dis.skip(offset - 4 * resourceId - 4);
    byte[] buffer = new byte[length];
    dis.readFully(buffer);
    dis.close();
    return buffer;
  }

  /**
   * A path containing a colon names a chunk in a packed file, which is read whole into memory
   * first; a plain path is streamed straight from the JAR.
   */
  public static final InputStream openResourceStream(int resourceId) {
    String path = resourcePaths[resourceId];
    if (path.indexOf(':') != -1) {
      return new ByteArrayInputStream(readResource(resourceId));
    }
    return openResource(path);
  }

  /**
   * A path such as "/c:3" splits at the colon into file "/c" and chunk 3. Plain files are copied
   * in 256-byte blocks until read returns 0 or -1. Any failure returns null.
   */
  public static final byte[] readResource(int resourceId) {
    try {
      InputStream inputStream;
      String path = resourcePaths[resourceId];
      if (path.indexOf(':') != -1) {
        return readResourceChunk(path.substring(0, path.indexOf(':')),
                                 Integer.parseInt(path.substring(path
            .indexOf(':') + 1)));
      } else {
        inputStream = openResourceStream(resourceId);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[256];
        int length;
        while ( (length = inputStream.read(data, 0, data.length)) > 0) {
          buffer.write(data, 0, length);
        }
        inputStream.close();
        return buffer.toByteArray();
      }
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * For each font the length of its first table goes into spriteSizes before createSprite reads it
   * as the sheet's frame width, so those two steps must stay in order. createSprite is called
   * directly, so these sheets never enter the sprite cache. Fonts 1 and 2 share the tables from
   * initImages and differ only in their sheet.
   */
  private static final Font createFont(int fontId) {
    switch (fontId) {
      case 0: {
        byte[] data = readResource(24);
        spriteSizes[4] = data.length;
        return new Font(createSprite(14), 0, 0, 2, 9, data, readResource(25));
      }
      case 1: {
        spriteSizes[5] = fontTableLeft.length;
        return new Font(createSprite(15), 0, 2, 2, 8, fontTableLeft,
                        fontTableTop);
      }
      case 2: {
        spriteSizes[6] = fontTableLeft.length;
        return new Font(createSprite(16), 0, 2, 2, 8, fontTableLeft,
                        fontTableTop);
      }
      case 3: {
        byte[] data = readResource(28);
        spriteSizes[7] = data.length;
        return new Font(createSprite(17), 0, 0, 0, 7, data, readResource(29));
      }
      case 4: {
        byte[] data = readResource(22);
        spriteSizes[3] = data.length;
        return new Font(createSprite(13), 0, -1, 0, 9, data, readResource(23));
      }
    }
    return null;
  }

  /**
   * Fonts are built on first use; valid ids are 0..4.
   */
  public static final Font getFont(int id) {
    if (fonts[id] == null) {
      fonts[id] = createFont(id);
    }
    return fonts[id];
  }

  public static final void flushFonts(int id) {
    fonts[id] = null;
  }

  /**
   * Draws one icon from atlas 19 rather than glyphs: the frame is chosen by comparing text with
   * menu texts 56 to 64, and text matching none of them gets frame 0.
   */
  private static final void drawTextAligned(Graphics g, String text, int time,
                                             int x, int y, int alignment,
                                             int lineStart, int lineSpacing,
                                             int charSpacing) {
    FrameSet f = getAtlas(19);
    int frame = 0;
    if (text.equals(getMenuText(56))) {
      frame = 0;
    } else if (text.equals(getMenuText(57))) {
      frame = 1;
    } else if (text.equals(getMenuText(58))) {
      // Texts 58 and 59 animate with time through the 0, 1, 2, 1 cycle. Example: time 5 wraps to
      // 1, giving frame 3 for text 58 and frame 6 for text 59.
      frame = 2 + animationOffsets[wrapIndex(time / 1, 0,
                                             animationOffsets.length)];
    } else if (text.equals(getMenuText(59))) {
      frame = 5 + animationOffsets[wrapIndex(time / 1, 0,
                                             animationOffsets.length)];
    } else if (text.equals(getMenuText(60))) {
      frame = 8;
    } else if (text.equals(getMenuText(61))) {
      frame = 9;
    } else if (text.equals(getMenuText(62))) {
      frame = 10;
    } else if (text.equals(getMenuText(63))) {
      frame = 5;
    } else if (text.equals(getMenuText(64))) {
      frame = 9;
    }
    int frameWidth = f.width(frame);
    int frameHeight = f.height(frame);
    // Left and right placements keep 3 pixels from the anchor.
    if ( (alignment & Graphics.RIGHT) != 0) {
      // x becomes the icon's left edge according to the horizontal anchor, as Graphics anchors do.
      x -= frameWidth + 3;
    } else if ( (alignment & Graphics.HCENTER) != 0) {
      x -= frameWidth / 2;
    } else {
      x += 3;
    }
    // BOTTOM also keeps 3 pixels above y; with neither BOTTOM nor VCENTER the icon's top sits on
    // y.
    if ( (alignment & Graphics.BOTTOM) != 0) {
      y -= frameHeight + 3;
    } else if ( (alignment & Graphics.VCENTER) != 0) {
      y -= frameHeight / 2;
    }
    f.drawFrame(g, frame, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * With time 0 the animated icons show their first frame.
   */
  public static final void drawText(Graphics g, int frame, String text, int x,
                                     int y, int anchor) {
    drawTextAligned(g, text, 0, x, y, anchor, 0, 1, 2);
  }

  public static final void drawTextAnchored(Graphics g, int frame, String text,
                                             int time, int x, int y,
                                             int anchor) {
    drawTextAligned(g, text, time, x, y, anchor, 0, 1, 2);
  }

  /**
   * The data resource holds originX, originY, parallaxX and parallaxY as shorts, then cols and
   * rows as signed bytes, then one byte per cell row by row. Parallax values are multiplied by 4.
   * Any failure returns null.
   */
  public static final TileMap loadTilemap(int tilesetResourceId,
                                          int dataResourceId) {
    try {
      byte[] data = readResource(dataResourceId);
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
          data, 0, data.length));
      short originX = dis.readShort();
      short originY = dis.readShort();
      int parallaxX = dis.readShort() << 2;
      int parallaxY = dis.readShort() << 2;
      int cols = dis.readByte();
      int rows = dis.readByte();
      TileMap m = new TileMap(cols, rows, tilesetResourceId);
      m.setOrigin(originX, originY);
      m.setParallax(parallaxX, parallaxY);
      for (int i = 0; i < rows; i++) {
        for (int j = 0; j < cols; j++) {
          // Each cell is stored one lower than the value passed to setCell, so a stored -1 becomes
          // 0.
          m.setCell(j, i, dis.readByte() + 1);
        }
      }
      return m;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Wraps index into min..max-1 on either side, since Java's % keeps the sign of the dividend.
   * Example: wrapIndex(-1, 0, 8) gives -1, then -1 + 8 = 7; wrapIndex(9, 0, 8) gives 1.
   */
  public static final int wrapIndex(int index, int min, int max) {
    int wrapped = min + (index - min) % (max - min);
    return wrapped < min ? wrapped + max - min : wrapped;
  }

  /**
   * Pads on the left up to totalWidth characters; text already that long comes back unchanged.
   */
  public static final String padLeft(String text, int totalWidth, char padChar) {
    StringBuffer sb = new StringBuffer(totalWidth);
    int padCount = totalWidth - text.length();
    while (--padCount >= 0) {
      sb.append(padChar);
    }
    return sb.append(text).toString();
  }

  /**
   * Writes the length, or -1 for null, followed by the elements; readIntArray reads the same
   * layout and turns -1 back into null.
   */
  public static final void writeIntArray(DataOutputStream dos, int[] array) {
    try {
      if (array == null) {
        dos.writeInt( -1);
        return;
      }
      dos.writeInt(array.length);
      for (int i = 0; i < array.length; i++) {
        dos.writeInt(array[i]);
      }
    } catch (Throwable tmp) {
      throw rethrow(tmp);
    }
  }

  public static final int[] readIntArray(DataInputStream dis) {
    try {
      int length = dis.readInt();
      if (length < 0) {
        return null;
      }
      int[] array = new int[length];
      for (int i = 0; i < array.length; i++) {
        array[i] = dis.readInt();
      }
      return array;
    } catch (Throwable tmp) {
      throw rethrow(tmp);
    }
  }

  /**
   * Reorders indices so values[indices[k]] is descending by swapping pairs, an O(n²) exchange
   * sort; values itself is not changed. Example: values {5, 9, 7} with indices {0, 1, 2} ends as
   * {1, 2, 0}.
   */
  public static final void sortByValue(int[] indices, int[] values) {
    int i = indices.length;
    while (--i >= 0) {
      int j = indices.length;
      while (--j > i) {
        if (values[indices[i]] < values[indices[j]]) {
          int swapValue = indices[i];
          indices[i] = indices[j];
          indices[j] = swapValue;
        }
      }
    }
  }

  /**
   * Linear search returning the first matching index or -1. getRank uses it on ranking to find the
   * place that holds a given competitor slot.
   */
  public static final int indexOfValue(int[] array, int value) {
    int i;
    for (i = 0; i < array.length; i++) {
      if (array[i] == value) {
        break;
      }
    }
    if (i < array.length) {
      return i;
    }
    return -1;
  }

  /**
   * Counts leading elements up to the first one greater than value; on an ascending array this is
   * the number of elements not above value.
   */
  public static final int countLessOrEqual(int[] array, int value) {
    int count;
    for (count = 0; count < array.length; count++) {
      if (array[count] > value) {
        break;
      }
    }
    return count;
  }

  public static final void fillIdentity(int[] array) {
    int i = array.length;
    while (--i >= 0) {
      array[i] = i;
    }
  }

  /**
   * Layout: an int that is read and skipped, width and height as shorts, then width * height
   * 16-bit pixels row by row. 4444 selects the library's ARGB format with 4 bits per channel for
   * drawPixels.
   */
  public static final Image readImage(DataInputStream dis) {
    try {
      dis.readInt();
      short width = dis.readShort();
      short height = dis.readShort();
      short[] pixels = new short[width * height];
      for (int i = 0; i < pixels.length; i++) {
        pixels[i] = dis.readShort();
      }
      Image image = DirectUtils.createImage(width, height, 61440);
      DirectUtils.getDirectGraphics(image.getGraphics()).drawPixels(
          pixels, true, 0, width, 0, 0, width, height, 0, 4444);
      return image;
    } catch (Throwable tmp) {
      throw rethrow(tmp);
    }
  }

  /**
   * The result has one slot per delimiter plus one. Consecutive delimiters give empty strings,
   * while a trailing delimiter leaves the last slot null and an empty text gives a single null
   * slot.
   */
  public static final String[] splitString(String text, char delimiter) {
    int count = 0;
    for (int pos = 0; (pos = text.indexOf(delimiter, pos)) != -1; pos++) {
      count++;
    }
    String[] result = new String[count + 1];
    int start = 0;
    int index = 0;
    while (start < text.length()) {
      int end = text.indexOf(delimiter, start);
      if (end == -1) {
        end = text.length();
      }
      result[index] = text.substring(start, end);
      start = end + 1;
      index++;
    }
    return result;
  }

  /**
   * setController and the assignment both store this object, so midlet and controller are the same
   * instance.
   */
  private final void setRootMidlet(SkiJumpMidlet midlet) {
    rootMidlet = midlet;
    setController(this);
    controller = this;
  }

  /**
   * 0 means a championship, set by startChampionship, and 1 means training, set by startTraining.
   */
  public final int getEntryMode() {
    return entryMode;
  }

  /**
   * Training uses the hill chosen in the menu, a championship the hill at hillIndex.
   */
  public final HillData getCurrentHillData() {
    if (entryMode == 1) {
      return currentHill;
    }
    return activeMatch.getHillObject();
  }

  public final SkiJumpMidlet getActiveMatch() {
    return activeMatch;
  }

  public final SkiJumpMidlet getController() {
    return controller;
  }

  public final boolean hasActiveGame() {
    if (phase != 0) {
      return true;
    }
    return false;
  }

  /**
   * Only a championship in progress is saved; training is never written.
   */
  public final boolean isSaveable() {
    if (entryMode == 0 && hasActiveGame()) {
      return true;
    }
    return false;
  }

  /**
   * Phase to screen: 1 hill details, 2 play, 3 overall ranking, 4 round results, 5 not qualified,
   * 6 final place. Phase 0 shows nothing, so callers that end a game show the title themselves.
   */
  public final void dispatchPhase() {
    switch (phase) {
      case 1:
        rootMidlet.showHillDetails(getCurrentHillData(),
                               entryMode == 0 ? activeMatch : null);
        return;
      case 2:
        rootMidlet.openPlayScreen();
        return;
      case 3:
        rootMidlet.showRanking();
        return;
      case 4:
        rootMidlet.showRoundResults();
        return;
      case 5:
        rootMidlet.openNotQualified(activeMatch);
        return;
      case 6:
        rootMidlet.openFinalPlace(activeMatch.getRank(0));
        return;
    }
  }

  /**
   * Every phase change shows its screen at once.
   */
  public final void setPhase(int id) {
    phase = id;
    dispatchPhase();
  }

  /**
   * Training stays in phases 1 and 2: advancePhase sends each finished training jump straight into
   * another jump on the same hill, so the null activeMatch is never read.
   */
  public final void startTraining(HillData hill) {
    entryMode = 1;
    activeMatch = null;
    currentHill = hill;
    setPhase(1);
  }

  /**
   * initRound ends by setting phase 3, so a new championship opens on the ranking before the first
   * hill; continuing from there calls nextHill, which moves hillIndex from -1 to 0.
   */
  public final void startChampionship() {
    entryMode = 0;
    setParentMidlet(this);
    activeMatch = this;
    currentHill = null;
    activeMatch.initRound();
  }

  public final void advancePhase() {
    switch (phase) {
      // From the hill details the jump starts.
      case 1:
        showJump();
        return;
      // In a championship the player's points and distance go into slot 0, computer jumpers
      // without a jump are simulated, and finishRound moves to phase 4. Any record from this jump
      // is written first by saveIfDirty.
      case 2:
        if (entryMode == 0) {
          SkiJumpMidlet.saveIfDirty();
          activeMatch.setJump(0, controller.computePoints(),
                              controller.getDistance());
          activeMatch.fillMissingJumps();
          activeMatch.finishRound();
        } else {
          showJump();
        }
        return;
      // After the ranking the next hill follows; after the last hill the final place is shown as
      // phase 6.
      case 3:
        if (activeMatch.isNextHillAvailable()) {
          activeMatch.nextHill();
        } else {
          activeMatch.openSummary();
        }
        return;
      // After round 1 a finalist keeps the round-1 results in the previous-round arrays and jumps
      // again on the same hill; after round 2 a finalist returns to the overall ranking. A player
      // who is not a finalist is out in either round.
      case 4:
        if (activeMatch.getRoundIndex() == 1) {
          if (activeMatch.isFinalist(0)) {
            activeMatch.storePreviousRound();
            showJump();
          } else {
            showNotQualified();
          }
        } else if (activeMatch.isFinalist(0)) {
          setPhase(3);
        } else {
          showNotQualified();
        }
        return;
      // Both end screens reset phase to 0, which removes the resume option, before the title
      // appears.
      case 5:
      case 6:
        setPhase(0);
        rootMidlet.showTitle();
        return;
    }
  }

  /**
   * The jump state is reset for the current hill before the play screen shows.
   */
  public final void showJump() {
    controller.startJump(getCurrentHillData());
    setPhase(2);
  }

  public final void showFinalResults() {
    setPhase(6);
  }

  public final void showNotQualified() {
    setPhase(5);
  }

  /**
   * Also inserts the distance into the hill's record table as a side effect, and returns true only
   * when it took first place. Training never records.
   */
  public final boolean canEnterScore(int distance) {
    if (entryMode == 0) {
      SkiJumpMidlet match = activeMatch;
      if (SkiJumpMidlet.recordScore(match.getHillObject(), match
                                    .getCompetitorName(0), distance) == 0) {
        return true;
      }
      return false;
    }
    return false;
  }

  public final int distancePoints(int distance) {
    // Returns 60.0 (61440 in 10-bit fixed point) when distance equals kPoint, plus or minus 1.8 per
    // unit of difference. Example: kPoint + 10.0 (10240 more) gives 61440 + 18432 = 79872, i.e.
    // 78.0. The long arithmetic keeps 18 * distance from overflowing.
    return 61440
        + (int) (18L * ((long) distance - getCurrentHillData().getKPoint()) / 10L);
  }

  /**
   * Same formula as randomRange, but drawing from this object's own Random.
   */
  public final int randomInRange(int min, int max) {
    return min + Math.abs(random.nextInt() % (max - min));
  }

  /**
   * Only phase 2 runs the jump. The key bits go to handleKeyInput first, then the action bit 0x10
   * is cleared so one press acts once even while the key is held, then the physics advance one
   * frame.
   */
  public final void updatePlay() {
    switch (phase) {
      case 2:
        controller.handleKeyInput(flags);
        flags &= 0xffffffef;
        controller.updateJump();
        return;
    }
  }

  /**
   * The codes match the Canvas game actions FIRE 8, UP 1, DOWN 6, LEFT 2 and RIGHT 5;
   * handleKeyInput reads 0x10 as the action and 0x4 and 0x8 to steer left and right.
   */
  private static final int keyToFlag(int keyCode) {
    switch (keyCode) {
      case 8:
        return 16;
      case 1:
        return 1;
      case 6:
        return 2;
      case 2:
        return 4;
      case 5:
        return 8;
      default:
        return 0;
    }
  }

  /**
   * In phase 7, stopped after landing, only the action key continues; in phase 8, start timed out,
   * any key continues. Otherwise the key's bit is added to flags for updatePlay.
   */
  public final void pressKey(int keyCode) {
    if (keyCode == 8 && controller.getJumpPhase() == 7
        || controller.getJumpPhase() == 8) {
      rootMidlet.continueGame();
    } else {
      flags |= keyToFlag(keyCode);
    }
  }

  public final void releaseKeyFlag(int keyCode) {
    // The mask removes 0x10 from the bits to clear, so releasing the action key leaves it to
    // updatePlay.
    flags &= ~(keyToFlag(keyCode) & 0xffffffef);
  }

  /**
   * Writes entryMode and phase, then either the competition arrays or the training hill's index,
   * then the jump state; loadState reads the same order.
   */
  public final void saveState(DataOutputStream dos) {
    try {
      dos.writeInt(entryMode);
      dos.writeInt(phase);
      if (entryMode == 0) {
        activeMatch.saveCompetition(dos);
      } else {
        dos.writeInt(currentHill.getIndex());
      }
      controller.saveJump(dos);
    } catch (Throwable tmp) {
      throw rethrow(tmp);
    }
  }

  /**
   * For a championship, midlet and activeMatch are pointed at this object again, as
   * startChampionship does, before the arrays are read.
   */
  public final void loadState(DataInputStream dis) {
    try {
      entryMode = dis.readInt();
      phase = dis.readInt();
      if (entryMode == 0) {
        setParentMidlet(this);
        activeMatch = this;
        activeMatch.loadCompetition(dis);
      } else {
        currentHill = HillData.forIndex(dis.readInt());
      }
      controller.loadJump(dis);
    } catch (Throwable tmp) {
      throw rethrow(tmp);
    }
  }

  private final void setParentMidlet(SkiJumpMidlet midlet) {
    this.midlet = midlet;
  }

  /**
   * hillIndex is -1 before the first nextHill.
   */
  public final HillData getHillObject() {
    return HillData.forIndex(hillIndex);
  }

  public final boolean isNextHillAvailable() {
    if (hillIndex + 1 < HillData.count()) {
      return true;
    }
    return false;
  }

  /**
   * Points for a place in a hill's combined result, from 100 for first down to 16 for 15th; places
   * beyond 15 get 31 minus the place, so 16th gets 15, and 0 or below gets 0.
   */
  private static final int getPointsForRank(int rank) {
    if (rank > 15) {
      return 15 + (16 - rank);
    }
    switch (rank) {
      case 1:
        return 100;
      case 2:
        return 80;
      case 3:
        return 60;
      case 4:
        return 50;
      case 5:
        return 45;
      case 6:
        return 40;
      case 7:
        return 36;
      case 8:
        return 32;
      case 9:
        return 29;
      case 10:
        return 26;
      case 11:
        return 24;
      case 12:
        return 22;
      case 13:
        return 20;
      case 14:
        return 18;
      case 15:
        return 16;
      default:
        return 0;
    }
  }

  /**
   * Each slot from from to to - 1 swaps with a random slot in the same range, so slots outside it
   * keep their values; initRound starts at 1 so the player stays in slot 0.
   */
  private final void shuffle(int[] a, int from, int to) {
    for (int i = from; i < to; i++) {
      int j = midlet.randomInRange(from, to);
      int r = a[i];
      a[i] = a[j];
      a[j] = r;
    }
  }

  public final int getRoundIndex() {
    return round;
  }

  public final int findFavourite() {
    for (int i = 0; i < competitorIds.length; i++) {
      int player = competitorIds[i];
      // Returns the first competitor whose favourite hill matches the current hill,
      // or 0 when none does.
      if (player != 0 && getHill(player).getIndex() == getHillObject().getIndex()) {
        return i;
      }
    }
    return 0;
  }

  /**
   * index is a slot; competitorIds turns it into the jumper id used to look up the name.
   */
  public final String getCompetitorName(int index) {
    return getJumperName(competitorIds[index]);
  }

  public final int getTotalScore(int index) {
    return scores[index];
  }

  public final int getRoundScore(int index) {
    return roundPoints[index];
  }

  public final int getRank(int position) {
    return indexOfValue(ranking, position);
  }

  public final int[] getRanking() {
    return ranking;
  }

  public final int[] getFinalists() {
    return finalists;
  }

  /**
   * Checks the first 6 * (n + 1) / 10 entries of finalists, which buildFinalists sorts best first.
   * Example: with 10 jumpers that is 66 / 10 = 6, so the best six of the round go through.
   */
  public final boolean isFinalist(int playerIndex) {
    int i = 6 * (finalists.length + 1) / 10;
    while (--i >= 0) {
      if (finalists[i] == playerIndex) {
        return true;
      }
    }
    return false;
  }

  /**
   * hillIndex and round start at -1 for no hill yet; competitorIds holds ids 0..9 with only 1..9
   * shuffled, so the player keeps slot 0, and ranking starts in slot order.
   */
  public final void initRound() {
    hillIndex = -1;
    round = -1;
    competitorIds = new int[10];
    fillIdentity(competitorIds);
    shuffle(competitorIds, 1, competitorIds.length);
    scores = new int[competitorIds.length];
    roundPoints = new int[competitorIds.length];
    previousPoints = new int[competitorIds.length];
    jumpDistances = new int[competitorIds.length];
    previousDistances = new int[competitorIds.length];
    ranking = new int[competitorIds.length];
    fillIdentity(ranking);
    midlet.setPhase(3);
  }

  public final void openSummary() {
    midlet.showFinalResults();
  }

  /**
   * Collects the slots whose distance is not -1, that is those that jumped this round, and sorts
   * them by roundPoints, best first.
   */
  private final void buildFinalists() {
    int total = 0;
    int i = competitorIds.length;
    while (--i >= 0) {
      if (jumpDistances[i] != -1) {
        total++;
      }
    }
    finalists = new int[total];
    i = competitorIds.length;
    total = 0;
    while (--i >= 0) {
      if (jumpDistances[i] != -1) {
        finalists[total++] = i;
      }
    }
    sortByValue(finalists, roundPoints);
  }

  /**
   * Runs after the second round on each hill: each slot's two-round total, skipping -1 for a
   * missing jump, is ranked, the getPointsForRank points for each place are added to scores, and
   * ranking is re-sorted by scores. Example: the best combined total adds 100.
   */
  private final void updateRanking() {
    int[] combined = new int[competitorIds.length];
    for (int i = 0; i < combined.length; i++) {
      combined[i] = 0;
      if (roundPoints[i] != -1) {
        combined[i] += roundPoints[i];
      }
      if (previousPoints[i] != -1) {
        combined[i] += previousPoints[i];
      }
    }
    int[] indices = new int[competitorIds.length];
    fillIdentity(indices);
    sortByValue(indices, combined);
    for (int i = 0; i < indices.length; i++) {
      scores[indices[i]] += getPointsForRank(i + 1);
    }
    sortByValue(ranking, scores);
  }

  /**
   * In round 1 every computer jumper without a jump is simulated; in round 2 only the first 6 * n
   * / 10 finalists from round 1, since finalists is not rebuilt until finishRound. Slot 0 is
   * skipped because the player's jump arrives through setJump in advancePhase.
   */
  public final void fillMissingJumps() {
    if (getRoundIndex() == 1) {
      for (int i = 0; i < competitorIds.length; i++) {
        if (i != 0) {
          if (jumpDistances[i] == -1) {
            generateJump(i);
          }
        }
      }
    } else {
      int i = 6 * finalists.length / 10;
      for (int j = 0; j < i; j++) {
        int k = finalists[j];
        if (k != 0) {
          if (jumpDistances[k] == -1) {
            generateJump(k);
          }
        }
      }
    }
  }

  /**
   * finalists is rebuilt from this round's jumps every time; only after round 2 is the
   * championship ranking updated, once per hill.
   */
  public final void finishRound() {
    buildFinalists();
    if (getRoundIndex() == 2) {
      updateRanking();
    }
    midlet.setPhase(4);
  }

  private final void clearJumps() {
    int i = competitorIds.length;
    while (--i >= 0) {
      // -1 in roundPoints makes updateRanking skip a slot that never jumped.
      roundPoints[i] = -1;
      // -1 in jumpDistances marks a competitor who has not jumped yet; buildFinalists and
      // fillMissingJumps rely on it.
      jumpDistances[i] = -1;
    }
  }

  public final void storePreviousRound() {
    round++;
    // previousPoints is what updateRanking adds to the second round's points.
    System.arraycopy(roundPoints, 0, previousPoints, 0, roundPoints.length);
    // round goes from 1 to 2 here. The current round is saved before clearJumps resets it to -1.
    System.arraycopy(jumpDistances, 0, previousDistances, 0, jumpDistances.length);
    clearJumps();
  }

  /**
   * Moves to the next hill at round 1 with no jumps yet, then shows its details.
   */
  public final void nextHill() {
    hillIndex++;
    round = 1;
    clearJumps();
    midlet.setPhase(1);
  }

  public final void setJump(int playerIndex, int points, int distance) {
    roundPoints[playerIndex] = points;
    jumpDistances[playerIndex] = distance;
  }

  public final void generateJump(int playerIndex) {
    int pts = getTakeoffMark(competitorIds[playerIndex]);
    // Jumpers with a higher take-off mark scatter less. Example: 819 gives range 102, so
    // takeoffTiming stays within ±102 and f is at least 922.
    int range = 1024 - pts;
    range /= 2;
    int timing = midlet.randomInRange( -range, range + 1);
    // takeoffPressed is false here, so computeDistance scores from the timing; the wind direction
    // is rolled afresh for each computer jump, apart from the player's wind.
    int distance = midlet.getController().computeDistance(timing, midlet
        .randomInRange(0, 8), false);
    int points = midlet.distancePoints(distance);
    int min = 50 * getStyleMark(competitorIds[playerIndex]) >> 10;
    int max = 60 * getStyleMark(competitorIds[playerIndex]) >> 10;
    // roundPoints receives the point total (distance points plus a random 37.0..45.0 when the style
    // mark is 768) and jumpDistances receives the distance. The same order is used for the
    // player in advancePhase.
    setJump(playerIndex, Math.max(points + midlet.randomInRange(min * 1024, max * 1024 + 1), 0), distance);
  }

  /**
   * Order must match loadCompetition; finalists is null until the first finishRound, which
   * writeIntArray stores as -1.
   */
  public final void saveCompetition(DataOutputStream dos) {
    try {
      dos.writeInt(hillIndex);
      dos.writeInt(round);
      writeIntArray(dos, competitorIds);
      writeIntArray(dos, scores);
      writeIntArray(dos, roundPoints);
      writeIntArray(dos, previousPoints);
      writeIntArray(dos, jumpDistances);
      writeIntArray(dos, previousDistances);
      writeIntArray(dos, ranking);
      writeIntArray(dos, finalists);
    } catch (Throwable tmp) {
      throw rethrow(tmp);
    }
  }

  public final void loadCompetition(DataInputStream dis) {
    try {
      hillIndex = dis.readInt();
      round = dis.readInt();
      competitorIds = readIntArray(dis);
      scores = readIntArray(dis);
      roundPoints = readIntArray(dis);
      previousPoints = readIntArray(dis);
      jumpDistances = readIntArray(dis);
      previousDistances = readIntArray(dis);
      ranking = readIntArray(dis);
      finalists = readIntArray(dis);
    } catch (Throwable tmp) {
      throw rethrow(tmp);
    }
  }

  private final void setController(SkiJumpMidlet midlet) {
    this.midlet = midlet;
  }

  /**
   * Resetting phaseFrames makes every phase time itself from 0.
   */
  private final void setJumpPhase(int phase) {
    jumpPhase = phase;
    phaseFrames = 0;
  }

  public final int getJumpPhase() {
    return jumpPhase;
  }

  public final void startJump(HillData hill) {
    this.hill = hill;
    // The run starts at getStartX() and getStartY(), with takeoffTiming at -1024 as if at the start
    // of the take-off window.
    position = hill.getStartX();
    height = hill.getStartY();
    verticalSpeed = 0;
    speed = 0;
    takeoffPressed = false;
    disqualified = false;
    telemark = false;
    takeoffTiming = -1024;
    crashed = false;
    styleTotal = 0;
    // Wind direction 0..7 and gust 0..1023 are rolled for each jump; phase 2 may change them
    // further.
    windDirection = midlet.randomInRange(0, 8);
    gust = midlet.randomInRange(0, 1024);
    setJumpPhase(0);
  }

  public final int getPosition() {
    return position;
  }

  public final int getJumperHeight() {
    return height;
  }

  /**
   * Phase 3 and an upright phase 6 ask the hill for the pose at the position; phase 4 picks 5 or 6
   * beyond ±512 balance, else 7, or 9 after the telemark press; a crash cycles poses 13 to 15 from
   * styleTotal's whole part. Example: styleTotal 5 << 10 gives wrapIndex(5, 13, 16) = 14.
   */
  public final int getPoseIndex() {
    switch (getJumpPhase()) {
      case 3:
        return hill.zoneAt(position, telemark);
      case 4:
        if (telemark) {
          return 9;
        } else if (balance < -512) {
          return 5;
        } else if (balance > 512) {
          return 6;
        } else {
          return 7;
        }
      case 5:
        if (telemark) {
          return 8;
        } else {
          return 9;
        }
      case 6:
        if (crashed) {
          return wrapIndex(styleTotal >> 10, 13, 16);
        } else {
          return hill.zoneAt(position, telemark);
        }
      case 7:
        if (crashed) {
          return wrapIndex(styleTotal >> 10, 13, 16);
        } else {
          return 12;
        }
    }
    return 0;
  }

  public final int computeStylePoints() {
    if (getJumpPhase() == 8) {
      return 0;
    }
    // One minus the mean absolute balance over the flight, clamped to 0..1024. Example: mean
    // balance 256 gives 768, and with factor 50 the style points are 38400, i.e. 37.5.
    int i = Math.min(Math.max(1024 - balanceTotal / airFrames, 0), 1024);
    // A crash scores 15 per unit, pressing the action in flight (telemark) 60, and no press 50.
    int factor = crashed ? 15 : telemark ? 60 : 50;
    return factor * i;
  }

  /**
   * Style points plus distance points, both in fixed point, floored at 0.
   */
  public final int computePoints() {
    int i = computeStylePoints();
    int distance = getDistance();
    return Math.max(i + midlet.distancePoints(distance), 0);
  }

  public final int getDistance() {
    if (getJumpPhase() == 8) {
      return 0;
    }
    // In flight the live position counts; after landing, in phases 6 and 7, the planned landing
    // point targetPosition is used, so the run-out slide adds no distance.
    int delta = getJumpPhase() != 6 && jumpPhase != 7 ? position - hill.getTakeoffEdgeX()
        : targetPosition - hill.getTakeoffEdgeX();
    int range = hill.getKPointX() - hill.getTakeoffEdgeX();
    // Linear map where reaching getKPointX() counts as kPoint. Example: a delta of half the range
    // gives kPoint / 2. Positions before getTakeoffEdgeX() give 0.
    int i = (int) ((long) delta * hill.getKPoint() / range);
    return Math.max(i, 0);
  }

  public final boolean isTakeoffWindow() {
    if (getJumpPhase() == 3) {
      // The window opens at getTakeoffStartX() and closes once take-off has been pressed.
      if (position >= hill.getTakeoffStartX()) {
        if (!takeoffPressed) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True only during controlled flight: phase 4, not disqualified and before the telemark press.
   */
  public final boolean isInAir() {
    if (getJumpPhase() == 4) {
      if (!isDisqualified()) {
        if (!telemark) {
          return true;
        }
      }
    }
    return false;
  }

  public final int getTakeoffTiming() {
    return takeoffTiming;
  }

  public final int getBalance() {
    return balance;
  }

  public final boolean isDisqualified() {
    return disqualified;
  }

  /**
   * A telemark that ended in a crash does not count.
   */
  public final boolean isTelemark() {
    if (telemark) {
      if (!crashed) {
        return true;
      }
    }
    return false;
  }

  public final int getWindDirection() {
    return windDirection;
  }

  public final int getPhaseFrames() {
    return phaseFrames;
  }

  /**
   * Maps gust 0..1024 onto 512..3584. Example: gust 512 gives 512 * 1536 * 2 >> 10 = 1536, plus
   * 512 makes 2048.
   */
  public final int getGustEffect() {
    return 512 + (gust * 1536 << 1 >> 10);
  }

  /**
   * The action bit moves phase 1 to 2 and 2 to 3, marks the take-off inside the window in phase 3,
   * and starts the telemark in flight; pressed more than 30.0 above the surface, with height
   * growing downward, it turns the landing into a crash. While flying undisqualified, left and
   * right shift balanceVelocity by 24.
   */
  public final void handleKeyInput(int flags) {
    if (0 != (flags & 0x10)) {
      switch (getJumpPhase()) {
        case 1:
          setJumpPhase(2);
          break;
        case 2:
          setJumpPhase(3);
          break;
        case 3:
          if (isTakeoffWindow()) {
            takeoffPressed = true;
          }
          break;
        case 4:
          if (!telemark) {
            telemark = true;
            if (height < hill.getSurfaceY(position) - 1024 * 30) {
              crashed = true;
            }
          }
          break;
      }
    }
    if (jumpPhase == 4 && !disqualified) {
      if (0 != (flags & 0x4)) {
        balanceVelocity -= 24;
      } else if (0 != (flags & 0x8)) {
        balanceVelocity += 24;
      }
    }
  }

  public final int computeDistance(int takeoffTiming, int windDirection,
                                      boolean takeoffPressed) {
    int min = 5 * hill.getKPoint() / 10;
    int max = 12 * hill.getKPoint() / 10;
    int f;
    // f is the quality of the jump: 1024 for a take-off at the window's middle, falling to 0 at
    // either end. Example: timing 512 gives f 512, halfway between the minimum and maximum
    // distance.
    if (takeoffPressed) {
      f = midlet.randomInRange(0, 1024 / 8);
    } else {
      f = 1024 - Math.abs(takeoffTiming);
    }
    // Directions 0 and 2 add 10% and 1 adds 20%; 4 and 6 take 10% off and 5 takes 20%.
    switch (windDirection) {
      case 0:
        f = 11 * f / 10;
        break;
      case 1:
        f = 12 * f / 10;
        break;
      case 2:
        f = 11 * f / 10;
        break;
      case 4:
        f = 9 * f / 10;
        break;
      case 6:
        f = 9 * f / 10;
        break;
      case 5:
        f = 8 * f / 10;
        break;
    }
    // Maps f (0..1024) onto 0.5..1.2 of kPoint. Example: takeoffTiming 0 and windDirection 1
    // give f = 1228, which is clamped to 1024 and yields the maximum. Wind directions 3 and 7 leave
    // f unchanged.
    return min + ((max - min) * Math.min(f, 1024) >> 10);
  }

  private final void beginLanding() {
    if (!takeoffPressed) {
      disqualified = true;
    }
    // Horizontal run to the landing point: the distance (between 0.5 and 1.2 of kPoint) is rescaled
    // into hill position units, where kPoint corresponds to getKPointX() - getTakeoffEdgeX(). The
    // long product keeps the fixed-point values from overflowing. The third argument is
    // !takeoffPressed, so a jumper who never pressed take-off gets a random factor near the 0.5
    // minimum.
    int delta = (int) ((long) computeDistance(getTakeoffTiming(), getWindDirection(), !takeoffPressed) * (hill.getKPointX() - hill.getTakeoffEdgeX()) / hill.getKPoint());
    // targetPosition is fixed here at take-off; getDistance later measures from the take-off edge
    // to this point.
    targetPosition = position + delta;
    // frames is the flight time in frames, in 10-bit fixed point, to cover delta at the current
    // speed; speed is positive because phase 3 adds 128 on every frame before the edge.
    int frames = (delta << 10) / speed;
    // verticalSpeed is still 0 from startJump here, since phase 3 never changes it, so predictedY
    // equals height.
    int predictedY = height + (verticalSpeed * frames >> 10);
    // targetY is the vertical drop from the jumper to 5.0 above the surface at targetPosition.
    int targetY = hill.getSurfaceY(targetPosition) - 5 * 1024 - predictedY;
    // Height grows downwards like screen y, so with a positive getTakeoffAngle() this starting
    // speed points upwards.
    verticalSpeed = -(speed * hill.getTakeoffAngle()) >> 10;
    // Solves targetY = v * t + g * t² / 2 for g with t = frames; 2048 is the factor 2 in 10-bit
    // fixed point. The flight therefore comes down near targetPosition whatever the hill's shape.
    gravity = (int) (2048L * (targetY - ((long) verticalSpeed * frames >> 10)) / ((long) frames * frames >> 10));
    setJumpPhase(4);
    balance = 0;
    balanceTarget = 0;
    balanceVelocity = 0;
    balanceTotal = 0;
    airFrames = 0;
  }

  public final void updateJump() {
    // previousPosition lets the end of this method add the distance moved this frame to styleTotal
    // during a crash.
    int previousPosition = position;
    phaseFrames++;
    if (getJumpPhase() == 2) {
      // During phase 2, each frame has a 1-in-10 chance to step windDirection by ±1, wrapping
      // within 0..7.
      if (midlet.randomInRange(0, 10) == 0) {
        if (midlet.randomInRange(0, 2) == 0) {
          windDirection = wrapIndex(windDirection + 1, 0, 8);
        } else {
          windDirection = wrapIndex(windDirection - 1, 0, 8);
        }
      }
      // Gust jumps to a random value from 204 below to about 1024 above its current value, then is
      // clamped to 0..1024, so it tends to rise.
      if (midlet.randomInRange(0, 10) == 0) {
        gust = midlet.randomInRange(gust - 1024 / 5, gust + 1024);
        gust = Math.min(Math.max(gust, 0), 1024);
      }
    }
    switch (getJumpPhase()) {
      // After 18 frames sound 0 plays and phase 1 waits for the action key.
      case 0:
        if (phaseFrames > 18) {
          playSound(0);
          setJumpPhase(1);
        }
        break;
      case 2:
        // Phase 2 ends on its own after 60 frames with disqualified set and phase 8. Until then
        // sound 5 plays every 12 frames.
        if (phaseFrames > 3 * 20) {
          playSound(1);
          disqualified = true;
          setJumpPhase(8);
        } else if (phaseFrames > 0 && phaseFrames % 12 == 0) {
          playSound(5);
        }
        break;
      // speed grows by 0.125 (128) every frame; crossing getTakeoffEdgeX() starts the flight
      // whether or not take-off was pressed, and beginLanding disqualifies a jumper who did not
      // press.
      case 3:
        speed += 128;
        position += speed;
        if (position >= hill.getTakeoffEdgeX()) {
          beginLanding();
        } else {
          height = hill.getSurfaceY(position);
        }
        // takeoffTiming is frozen at the moment take-off is pressed, so it records how far from the
        // middle of the window the press came.
        if (!takeoffPressed) {
          int windowStart = hill.getTakeoffStartX();
          int windowEnd = hill.getTakeoffEdgeX();
          int pos = this.position;
          pos = Math.min(Math.max(pos, windowStart), windowEnd);
          int windowMiddle = (windowEnd + windowStart) / 2;
          // Take-off timing as -1024 at the window's start, 0 at its middle and 1024 at the edge.
          // Example: a window from 0 to 2048 has its middle at 1024, and position 1536 gives 512.
          takeoffTiming = (pos - windowMiddle << 10) / (windowMiddle - windowStart);
        }
        break;
      case 4:
        position += speed;
        verticalSpeed += gravity;
        height += verticalSpeed;
        int pointY = hill.getSurfaceY(position);
        int pointB = hill.getLandingStartX();
        // Touchdown is past getLandingStartX() and within 10.0 of the surface. The jump crashes if
        // take-off was never pressed or if |balance| is at least half of its 1024 range.
        if (position > pointB && height > pointY - 10 * 1024) {
          if (!takeoffPressed || Math.abs(getBalance()) >= 512) {
            crashed = true;
          }
          setJumpPhase(5);
        } else {
          // Every 5 frames the balance target flips at random to -1024 or 1024; balance is pulled
          // toward it by 16 per frame against the player's 24-per-press correction, with the
          // velocity capped at ±60.
          if (phaseFrames % 5 == 0) {
            if (midlet.randomInRange(0, 2) == 0) {
              balanceTarget = -1 * 1024;
            } else {
              balanceTarget = 1024;
            }
          }
          if (balance > balanceTarget) {
            balanceVelocity -= 16;
          } else {
            balanceVelocity += 16;
          }
          balanceVelocity = Math.min(Math.max(balanceVelocity, -60), 60);
          balance = Math
                    .min(Math.max(balance + balanceVelocity, -1024), 1024);
          // The sum of |balance| over airFrames gives the mean that computeStylePoints turns into
          // style points.
          balanceTotal += Math.abs(balance);
          airFrames++;
        }
        break;
      // After touchdown the jumper keeps falling until within 5.0 of the surface; then the landing
      // is scored: canEnterScore records the distance, sound 2 marks a new hill record and sound 1
      // anything else, with a vibration on a crash.
      case 5:
        position += speed;
        verticalSpeed += gravity;
        height += verticalSpeed;
        int i = hill.getSurfaceY(position);
        if (height > i - 5 * 1024) {
          setJumpPhase(6);
          playSound(midlet.canEnterScore(getDistance()) ? 2 : 1);
          if (crashed) {
            vibrate();
          }
        }
        break;
      case 6:
        int p = position;
        if (p > hill.getMapWidth()) {
          // Braking removes 0.34 (348) per frame once past getMapWidth(), and speed never drops
          // below 0.
          speed -= 1024 * 34 / 100;
          speed = Math.max(0, speed);
        }
        position += speed;
        height = hill.getSurfaceY(position);
        // Stop point: an eighth of the way from getLandingEndX() to the map's width.
        int maxPos = hill.getLandingEndX() - (hill.getLandingEndX() - hill.getMapWidth()) / 8;
        if (position > maxPos) {
          position = maxPos;
          speed = 0;
        }
        // Stopping leads to phase 7, where pressKey lets the action key continue.
        if (speed == 0) {
          setJumpPhase(7);
        }
        break;
    }
    // While crashed, styleTotal gains a quarter of each frame's travel (256 / 1024), so
    // getPoseIndex steps the tumble pose every 4.0 of position.
    if (crashed) {
      styleTotal += (position - previousPosition) * 256 >> 10;
    }
  }

  /**
   * Field order must match loadJump exactly, since the save is a flat stream.
   */
  public final void saveJump(DataOutputStream dos) {
    try {
      dos.writeInt(takeoffTiming);
      dos.writeBoolean(takeoffPressed);
      dos.writeBoolean(disqualified);
      dos.writeInt(balance);
      dos.writeInt(balanceTarget);
      dos.writeInt(balanceVelocity);
      dos.writeInt(balanceTotal);
      dos.writeInt(airFrames);
      dos.writeInt(jumpPhase);
      dos.writeInt(phaseFrames);
      dos.writeInt(position);
      dos.writeInt(height);
      dos.writeInt(speed);
      dos.writeInt(verticalSpeed);
      dos.writeInt(gravity);
      dos.writeInt(targetPosition);
      dos.writeInt(styleTotal);
      dos.writeBoolean(crashed);
      dos.writeInt(windDirection);
      dos.writeInt(gust);
      // Before the first jump since the start there is no hill yet; startJump sets the next one.
      dos.writeInt(hill == null ? 0 : hill.getIndex());
    } catch (Throwable tmp) {
      throw rethrow(tmp);
    }
  }

  /**
   * The hill is looked up again by its saved index, so the 0 written before any jump restores hill
   * 0.
   */
  public final void loadJump(DataInputStream dis) {
    try {
      takeoffTiming = dis.readInt();
      takeoffPressed = dis.readBoolean();
      disqualified = dis.readBoolean();
      balance = dis.readInt();
      balanceTarget = dis.readInt();
      balanceVelocity = dis.readInt();
      balanceTotal = dis.readInt();
      airFrames = dis.readInt();
      jumpPhase = dis.readInt();
      phaseFrames = dis.readInt();
      position = dis.readInt();
      height = dis.readInt();
      speed = dis.readInt();
      verticalSpeed = dis.readInt();
      gravity = dis.readInt();
      targetPosition = dis.readInt();
      styleTotal = dis.readInt();
      crashed = dis.readBoolean();
      windDirection = dis.readInt();
      gust = dis.readInt();
      hill = HillData.forIndex(dis.readInt());
    } catch (Throwable tmp) {
      throw rethrow(tmp);
    }
  }

  /**
   * Casting to the type parameter, which the call site infers as an unchecked type, lets a checked
   * exception such as IOException through without a throws clause. It never returns; callers write
   * throw rethrow(t) only so Java's flow rules see the branch end.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t)
      throws T {
    throw((T) t);
  }

  private GameView gameView;

  /**
   * Counts frames from nextFrame; paintButton derives its blink state from it, switching every 2
   * frames.
   */
  private static int frameCount = 0;
  /**
   * Starts at 0, the title screen; switchScreen keeps it in step with the screen hooks.
   */
  private int screenId = 0;
  private final TitleScreen titleScreen;
  private final MainMenuScreen menuScreen;
  private final DetailScreen detailScreen;
  private final PlayScreen playScreen;
  private final AboutScreen aboutScreen;
  private final InstructionsScreen instructionsScreen;
  private final RecordsScreen recordsScreen;
  private final ScoreScreen scoreScreen;
  private final JumpersScreen jumpersScreen;
  private final TextInputScreen textInputScreen;
  private final ResultScreen resultScreen;
  private static final Random randomSource = new Random();
  private static int[] snowX;
  private static int[] snowY;
  /**
   * Set when insertScore changes a table, cleared by saveHighScores.
   */
  private static boolean highScoresDirty;
  /**
   * Per hill, 5 distances in 10-bit fixed point, best first, with matching names in
   * highScoreNames.
   */
  private static int[][] highScores;
  private static String[][] highScoreNames;
  private static Sound[] sounds;
  private static boolean soundOn;
  private static boolean vibrationOn;
  private static String playerName;
  private static String[] menuTexts;
  /**
   * Indexed by jumper id; slot 0 holds the player's name, set by loadSettings and setPlayerName,
   * and may be null.
   */
  final static String[] jumperNames = {
      null, "A. MALYCZ", "M. SCHMADT", "J. AHONEM", "R. MANTEJA",
      "A. HOLDERGER", "M. HAUTAMAKI", "H. MIYAHURA", "G. COCON", "W. KAMTEE"};
  /**
   * Hill index for each jumper id, read by getHill; -1 for the player.
   */
  private static final int[] favouriteHills = {
      -1, 1, 2, 1, 0, 1, 2, 3, 3, 0};
  /**
   * Per jumper id, fractions of 1024; higher values narrow the take-off timing scatter in
   * generateJump.
   */
  private static final int[] takeoffMarks = {
      -1, 819, 768, 768, 716, 716, 665, 665, 614, 614};
  /**
   * Per jumper id, fractions of 1024 scaling the random style points in generateJump.
   */
  private static final int[] styleMarks = {
      -1, 768, 768, 614, 819, 614, 716, 665, 716, 819};
  /**
   * Resource id to JAR path; a suffix ":n" names chunk n inside a packed file.
   */
  private static final String[] resourcePaths = {
      "/a", "/b", "/c:3", "/c:1", "/c:2", "/c:7", "/c:5", "/c:4", "/d", "/e",
      "/c:8", "/f", "/g", "/h", "/i:11", "/i:10", "/i:9", "/i:8", "/j", "/k",
      "/l", "/m", "/i:0", "/i:1", "/i:2", "/i:3", "/i:4", "/i:5", "/i:6",
      "/i:7", "/n:12", "/n:13", "/n:14", "/n:15", "/n:16", "/n:17", "/n:0",
      "/n:1", "/n:2", "/n:3", "/n:4", "/n:5", "/n:6", "/n:7", "/n:8", "/n:9",
      "/n:10", "/n:11"
  };
  /**
   * Frame widths for sprite ids 10..17; the -1 entries are filled by createFont before their sheet
   * is made.
   */
  private static final int[] spriteSizes = {
      3, 37, 162, -1, -1, -1, -1, -1
  };
  /**
   * Added to base frames in drawTextAligned to play frames forward and then back.
   */
  private static final int[] animationOffsets = {
      0, 1, 2, 1
  };
  private static Image[] images;
  private static SpriteSheet[] sprites;
  private static Font[] fonts;
  private static FrameSet[] atlases;
  private static byte[] fontTableLeft;
  private static byte[] fontTableTop;
  /**
   * Separate from the static randomSource; the game logic draws from this one through
   * randomInRange.
   */
  private final Random random = new Random();
  /**
   * rootMidlet, controller, midlet and activeMatch all refer to this object once set; each call
   * site uses the name of the role it needs.
   */
  private SkiJumpMidlet rootMidlet;
  /**
   * Key bits from keyToFlag: set by pressKey, cleared by releaseKeyFlag, with the action bit
   * cleared by updatePlay.
   */
  private int flags;
  private int entryMode;
  /**
   * 0 when no game is under way, 1..6 for the steps listed in dispatchPhase; non-zero means
   * resumable.
   */
  private int phase;
  private SkiJumpMidlet activeMatch;
  private HillData currentHill;
  private SkiJumpMidlet controller;
  private SkiJumpMidlet midlet;
  /**
   * Index of the current championship hill, -1 before the first.
   */
  private int hillIndex;
  /**
   * 1 or 2 on a hill, -1 before the first hill.
   */
  private int round;
  /**
   * Slot to jumper id; after initRound slot 0 holds id 0, the player.
   */
  private int[] competitorIds;
  private int[] scores;
  /**
   * Per slot, current-round points, -1 before the slot has jumped.
   */
  private int[] roundPoints;
  private int[] previousPoints;
  private int[] jumpDistances;
  private int[] previousDistances;
  private int[] ranking;
  /**
   * Slots that jumped in the last finished round, best first; null until the first finishRound.
   */
  private int[] finalists;
  private boolean disqualified;
  private boolean telemark;
  /**
   * -1024 at the window start, 0 in the middle and 1024 at the take-off edge; frozen once take-off
   * is pressed.
   */
  private int takeoffTiming;
  private boolean takeoffPressed;
  /**
   * Sway in -1024..1024; at touchdown an absolute balance of 512 or more is a crash.
   */
  private int balance;
  private int balanceTarget;
  private int balanceVelocity;
  private int balanceTotal;
  private int airFrames;
  /**
   * 0 counts 18 frames, 1 waits for the action key, 2 waits at most 60 frames for the start, 3
   * in-run, 4 flight, 5 touchdown, 6 run-out, 7 stopped, 8 start timed out.
   */
  private int jumpPhase;
  private int phaseFrames;
  /**
   * position, height and the speeds are in 10-bit fixed point; height grows downward like screen
   * y.
   */
  private int position;
  private int height;
  private int speed;
  private int verticalSpeed;
  /**
   * Per-frame change of verticalSpeed, chosen in beginLanding so the flight reaches
   * targetPosition.
   */
  private int gravity;
  private int targetPosition;
  private boolean crashed;
  /**
   * Travel accumulated while crashed, used only for the tumble pose.
   */
  private int styleTotal;
  /**
   * 0..7; computeDistance shows the effect of each value.
   */
  private int windDirection;
  /**
   * 0..1024, read through getGustEffect.
   */
  private int gust;
  private HillData hill;
}
