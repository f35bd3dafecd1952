// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: the members
// that the game calls, drawn with MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectGraphics {

  private final Graphics graphics;

  DirectGraphics(Graphics graphics) {
    this.graphics = graphics;
  }

  /**
   * The game passes manipulation 0, which draws the image as it is.
   */
  public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
    graphics.drawImage(image, x, y, anchor);
  }

  /**
   * Draws 4444 pixels (4 bits each of alpha, red, green and blue), the format the game passes, as
   * ARGB; with transparency off every pixel is opaque.
   */
  public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                         int x, int y, int width, int height, int manipulation, int format) {
    int[] argb = new int[width * height];
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int p = pixels[offset + row * scanlength + col];
        int c = 0;
        // Each 4-bit channel n becomes the 8-bit value n * 17, so 0xF gives 0xFF.
        for (int shift = 12; shift >= 0; shift -= 4) {
          c = (c << 8) | ((p >> shift) & 0xF) * 17;
        }
        argb[row * width + col] = c;
      }
    }
    graphics.drawRGB(argb, 0, width, x, y, width, height, transparency);
  }
}
