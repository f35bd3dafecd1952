/*
 * Draws and drives a jump on a hill. Four tile layers are loaded from the session's current hill
 * when the screen is entered. Each paint places the camera from the controller's position and
 * jumper height, draws the layers with the jumper between layers 1 and 2, then overlays a HUD
 * chosen by jump phase. update advances a frame counter and the session's play logic, and keys and
 * commands go to the session.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class PlayScreen
    extends Screen
{
      private final SkiJumpMidlet game;

      private final SkiJumpMidlet session;

      private TileMap layer1;

      private TileMap layer2;

      private TileMap layer3;

      private TileMap layer0;

      private int cameraX;

      private int cameraY;

      private int playerX;

      private int playerY;

      private int frameCount;



      public PlayScreen(SkiJumpMidlet game, SkiJumpMidlet session)
      {
        this.game = game;
        this.session = session;
      }


      private final void createLayers()
      {
        layer1 = createLayer(1);
        layer2 = createLayer(2);
        layer3 = createLayer(3);
        layer0 = createLayer(0);
      }


      private final TileMap createLayer(int index)
      {
        HillData hill = session.getCurrentHillData();
        return SkiJumpMidlet.loadTilemap((hill.getLayerTileset(index)), (hill.getLayerMap(index)));
      }


      private final void updateCamera()
      {
        HillData hill = session.getCurrentHillData();
        // Multiplying by 32 and shifting right by 15 divides by 1024, so a position of 204800
        // gives 200 pixels. Subtracting 88, half the 176 width, puts the jumper at mid-screen,
        // which makes the camera 112.
        cameraX = 32 * session.getController().getPosition() >> 15;
        cameraX -= 88;
        // The camera is kept between 0 and the map width in pixels less one screen width, so the
        // view stops at the map edges.
        cameraX = Math.min(Math.max(cameraX, 0), (32 * hill.getMapWidth() >> 15) - 176);
        cameraY = 32 * session.getController().getJumperHeight() >> 15;
        cameraY -= 104;
        cameraY = Math.min(Math.max(cameraY, 0), (32 * hill.getMapHeight() >> 15) - 208);
        layer0.setTarget(cameraX, cameraY);
        layer3.setTarget(cameraX, cameraY);
        layer1.setTarget(cameraX, cameraY);
        layer2.setTarget(cameraX, cameraY);
        playerX = 32 * session.getController().getPosition() >> 15;
        playerY = 32 * session.getController().getJumperHeight() >> 15;
      }


      private final void drawWorld(Graphics graphics)
      {
        updateCamera();
        // Translating by the negated camera lets the layers and the jumper draw in map pixels; the
        // second translate restores screen coordinates for the HUD.
        graphics.translate(-cameraX, -cameraY);
        layer0.paint(graphics);
        layer1.paint(graphics);
        SkiJumpMidlet.getAtlas(20).drawFrame(graphics, session.getController().getPoseIndex(), playerX, playerY, Graphics.TOP | Graphics.LEFT);
        layer2.paint(graphics);
        layer3.paint(graphics);
        graphics.translate(cameraX, cameraY);
      }


      private final void drawTopBar(Graphics graphics)
      {
        Image image = SkiJumpMidlet.getImage(5);
        // The image's right edge sits at x 163, and the two cells below are drawn 4 and 18 pixels
        // in from its left edge.
        graphics.drawImage(image, 163 - image.getWidth(), 6, Graphics.TOP | Graphics.LEFT);
        int leftFrame;
        int rightFrame;
        switch (session.getController().getJumpPhase())
        {
            case 1:
              leftFrame = 0;
              rightFrame = 2;
              break;

            default:
              leftFrame = 1;
              rightFrame = 0;
              break;
        }

        SpriteSheet sheet;
        (sheet = SkiJumpMidlet.getSprite(10)).drawCell(graphics, leftFrame, 167 - image.getWidth(), 9, Graphics.TOP | Graphics.LEFT);
        sheet.drawCell(graphics, rightFrame, 181 - image.getWidth(), 9, Graphics.TOP | Graphics.LEFT);
      }


      private final void drawSideHud(Graphics graphics)
      {
        SkiJumpMidlet controller;
        // The panel shows in phases 2 and 3, and in phase 4 only while the jumper is in the air,
        // where it shows the balance instead of the takeoff timing.
        boolean showPanel = (controller = session.getController()).getJumpPhase() == 2 || controller.getJumpPhase() == 3;
        boolean showWind = controller.getJumpPhase() == 4 && controller.isInAir();
        if (showPanel || showWind)
        {
          Image image = SkiJumpMidlet.getImage(6);
          graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
          Font font = SkiJumpMidlet.getFont(2);
          int textY = image.getHeight() / 2;
          font.drawString(graphics, SkiJumpMidlet.getMenuText(showWind ? 30 : 29), 3, textY, Graphics.LEFT | Graphics.VCENTER);
          // A value from -1024 to 1024 maps onto x 40 to 117: (77 * (1024 + v) / 2) >> 10 gives 0
          // for -1024, 38 for 0 and 77 for 1024.
          int barX = 40 + (77 * (1024 + (showWind ? controller.getBalance() : controller.getTakeoffTiming())) / 2 >> 10);
          graphics.drawImage(SkiJumpMidlet.getImage(7), barX, image.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
          font.drawString(graphics, SkiJumpMidlet.formatScore(session.getController().getGustEffect(), 1), 128, textY, Graphics.LEFT | Graphics.VCENTER);
          SkiJumpMidlet.getAtlas(18).drawFrame(graphics, session.getController().getWindDirection(), 161, textY, Graphics.TOP | Graphics.LEFT);
        }
      }


      private final void drawBanner(Graphics graphics, String text)
      {
        Font font;
        int width = (font = SkiJumpMidlet.getFont(1)).stringWidth(text) + 16;
        // The band is the text width plus 16, centered on the 176 width, so text 100 wide gives a
        // 116-wide band at x 30.
        int x = (176 - width) / 2;
        graphics.setColor(0x9E3E20);
        graphics.fillRect(x, 96, width, 16);
        graphics.setColor(0xFF7300);
        // The lighter fill is one pixel narrower and shorter, leaving the darker color as a rim on
        // the right and bottom.
        graphics.fillRect(x, 96, width - 1, 15);
        font.drawString(graphics, text, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
      }


      private final void drawFooter(Graphics graphics)
      {
        SkiJumpMidlet controller = session.getController();
        graphics.setColor(0xFF7300);
        // The footer is a 1-pixel line at y 194, a 12-pixel band from 195 and a 1-pixel line at
        // 207; text is centered at y 201 within the band.
        graphics.fillRect(0, 194, 176, 1);
        graphics.setColor(0x2266);
        graphics.fillRect(0, 195, 176, 12);
        graphics.setColor(0x9E3E20);
        graphics.fillRect(0, 207, 176, 1);
        Font font = SkiJumpMidlet.getFont(2);
        String text;
        if (controller.isDisqualified())
          text = SkiJumpMidlet.getMenuText(31);
        else
          switch (controller.getJumpPhase())
          {
              case 7:
                int points = controller.computePoints();
                text = SkiJumpMidlet.getMenuText(34) + SkiJumpMidlet.padLeft(SkiJumpMidlet.formatScore(points, 1), 4, ' ');
                break;

              case 6:
                int distance = controller.getDistance();
                int stylePoints = controller.computeStylePoints();
                String part = SkiJumpMidlet.getMenuText(32) + SkiJumpMidlet.padLeft(SkiJumpMidlet.formatScore(distance, 1), 5, ' ') + ", ";
                text = part + SkiJumpMidlet.getMenuText(33) + SkiJumpMidlet.padLeft(SkiJumpMidlet.formatScore(stylePoints, 1), 4, ' ');
                break;

              case 4:
                distance = controller.getDistance();
                text = SkiJumpMidlet.getMenuText(32) + SkiJumpMidlet.padLeft(SkiJumpMidlet.formatScore(distance, 1), 5, ' ');
                break;

              default:
                // In entry mode 1 the default line alternates every 36 frames: frames 0 to 35 show
                // menu text 35, frames 36 to 71 show the hill name and K point, and so on.
                if (session.getEntryMode() == 1 && (frameCount / 36 % 2 == 0))
                {
                    text = SkiJumpMidlet.getMenuText(35);
                    break;
                }

                HillData hill = session.getCurrentHillData();
                text = hill.getName() + " K" + SkiJumpMidlet.formatScore(hill.getKPoint(), 0);
                break;
          }

        if (text != null)
          font.drawString(graphics, text, 3, 201, Graphics.LEFT | Graphics.VCENTER);
        // The banner shows in phases 5 and 6 when isTelemark holds, while the phase frame count is
        // at most 9.
        if ((controller.getJumpPhase() == 6 || controller.getJumpPhase() == 5) && (controller.isTelemark()) && controller.getPhaseFrames() <= 9)
          drawBanner(graphics, SkiJumpMidlet.getMenuText(36));
      }


      private final void drawHud(Graphics graphics)
      {
        // Phases 0 and 1 get the top bar and phases 2 to 4 get the side panel; the footer is drawn
        // in every phase.
        switch (session.getController().getJumpPhase())
        {
            case 0:
            case 1:
              drawTopBar(graphics);
              break;

            case 2:
            case 3:
            case 4:
              drawSideHud(graphics);
              break;
        }

        drawFooter(graphics);
      }


      public final void paint(Graphics graphics)
      {
        drawWorld(graphics);
        drawHud(graphics);
      }


      public final void update()
      {
        frameCount++;
        session.updatePlay();
      }


      public final void onKey(int keyCode, int action)
      {
        session.pressKey(action);
      }


      public final void onKeyReleased(int keyCode, int action)
      {
        session.releaseKeyFlag(action);
      }


      public final void onCommand(int command)
      {
        // Command 0 is sent as action 8, so the soft key and that action take the same path into
        // the session.
        if (command == 0)
          onKey(0, 8);
        else
          game.resetMenu();
      }


      public final void onEnter()
      {
        SkiJumpMidlet.flushImages(1);
        SkiJumpMidlet.flushImages(0);
        SkiJumpMidlet.flushImages(3);
        SkiJumpMidlet.flushImages(4);
        SkiJumpMidlet.flushAtlas(19);
        SkiJumpMidlet.flushFonts(4);
        SkiJumpMidlet.flushFonts(0);
        createLayers();
      }


      public final void onExit()
      {
        // The groups flushed below include images 5 to 7, atlas 20 and sprite sheet 10, which the
        // paint methods above draw with.
        layer0 = null;
        layer1 = null;
        layer2 = null;
        layer3 = null;
        SkiJumpMidlet.flushImages(5);
        SkiJumpMidlet.flushImages(6);
        SkiJumpMidlet.flushImages(7);
        SkiJumpMidlet.flushAtlas(20);
        SkiJumpMidlet.flushSprites(10);
        SkiJumpMidlet.flushSprites(11);
        SkiJumpMidlet.flushSprites(11);
        SkiJumpMidlet.flushSprites(12);
        SkiJumpMidlet.flushSprites(12);
        SkiJumpMidlet.flushSprites(12);
      }
}
