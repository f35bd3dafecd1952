// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves, done with
// MIDP 2.0 images and graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {

  private DirectUtils() {
  }

  /**
   * A mutable image filled with the colour. MIDP 2.0 mutable images are opaque, so the colour's
   * alpha is not kept.
   */
  public static Image createImage(int width, int height, int argb) {
    Image image = Image.createImage(width, height);
    Graphics g = image.getGraphics();
    g.setColor(argb & 0xFFFFFF);
    g.fillRect(0, 0, width, height);
    return image;
  }

  public static DirectGraphics getDirectGraphics(Graphics g) {
    return new DirectGraphics(g);
  }
}
