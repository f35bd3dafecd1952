/*
 * Loads a list of frames from a stream that begins with a four-byte format tag and a frame count.
 * Each frame carries a signed x and y hotspot byte followed by image data in the tagged format.
 * drawFrame subtracts the hotspot, so the given point lands on that pixel of the frame. Any
 * failure while reading is rethrown unchanged from the constructor.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class FrameSet
{
      final Image[] images;

      final short[] offsetX;

      final short[] offsetY;



      public FrameSet(InputStream in)
      {
        try
        {
          DataInputStream s;
          int magic = (s = new DataInputStream(in)).readInt();
          short count = s.readShort();
          images = new Image[count];
          offsetX = new short[count];
          offsetY = new short[count];
          for (int i = 0; i < count; i++)
          {
            offsetX[i] = (short) s.readByte();
            offsetY[i] = (short) s.readByte();
            // 'RGBS': frame data decoded by the game itself
            if (magic == 1380401747)
            {
              // Two bytes are skipped before readImage decodes the frame.
              s.readShort();
              images[i] = SkiJumpMidlet.readImage(s);
            } else
            // 'PNGS': length-prefixed encoded image
            if (magic == 1347307347)
            {
              byte[] buffer = new byte[s.readShort()];
              s.readFully(buffer);
              images[i] = Image.createImage(buffer, 0, buffer.length);
            }
          }

          s.close();
        } catch (Throwable thrown)
        {
          // The call's return type lets the constructor end in a throw, so the final arrays count
          // as assigned on every path.
          throw sneakyThrow(thrown);
        }
      }


      public final void drawFrame(Graphics graphics, int index, int x, int y, int anchor)
      {
        DirectUtils.getDirectGraphics(graphics).drawImage(images[index], x - offsetX[index], y - offsetY[index], anchor, 0);
      }


      public final int width(int index)
      {
        return images[index].getWidth();
      }


      public final int height(int index)
      {
        return images[index].getHeight();
      }


      // Rethrows any throwable unchanged without declaring it
      private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
      {
        throw (T) thrown;
      }
}
