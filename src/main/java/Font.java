/*
 * Draws text from a sprite sheet in which each character is one cell. A glyph index comes from an
 * optional character map, or else from the character code minus a fixed start. Widths come from an
 * optional per-glyph table, or else every glyph is one cell wide. drawString shifts the start
 * point by the anchor flags using these measures, then draws each glyph top-left and advances by
 * its width plus the letter spacing.
 */
import javax.microedition.lcdui.Graphics;

final class Font
{
      private final SpriteSheet tileset;

      private final int mode;

      private final int letterSpacing;

      private final int baseline;

      private final int lineHeight;

      private byte[] widths;

      private byte[] charMap;



      public Font(SpriteSheet tileset, int mode, int spacing, int baseline, int lineHeight)
      {
        this.tileset = tileset;
        this.mode = mode;
        letterSpacing = spacing;
        this.baseline = baseline;
        this.lineHeight = lineHeight;
      }


      public Font(SpriteSheet tileset, int mode, int spacing, int baseline, int lineHeight, byte[] widths)
      {
        this(tileset, mode, spacing, baseline, lineHeight);
        this.widths = widths;
      }


      public Font(SpriteSheet tileset, int mode, int spacing, int baseline, int lineHeight, byte[] widths, byte[] charMap)
      {
        this(tileset, mode, spacing, baseline, lineHeight, widths);
        this.charMap = charMap;
      }


      public final int stringWidth(String text)
      {
        if (widths != null)
        {
            // With a width table, the total is the glyph widths plus one letter spacing between
            // each pair: three glyphs of widths 5, 6 and 5 with spacing 1 give 18.
            int width = (text.length() - 1) * letterSpacing;
            for (int index = text.length(); --index >= 0; )
                width += charWidth(text.charAt(index));

            return width;
        }

        return text.length() * tileset.getCellWidth();
      }


      public final int charWidth(char c)
      {
        if (widths != null)
            return widths[glyphIndex(c)];
        return tileset.getCellWidth();
      }


      public final int glyphHeight()
      {
        return tileset.getCellHeight();
      }


      public final int baseline()
      {
        return baseline;
      }


      public final int lineHeight()
      {
        return lineHeight;
      }


      public final int letterSpacing()
      {
        return letterSpacing;
      }


      private final int glyphIndex(char c)
      {
        // The map is indexed from the space character, so only characters from 32 up can be looked
        // up.
        if (charMap != null)
            return charMap[c - 32];

        // Mode 0 starts the glyphs at the space character, so 'A' gives 33; any other mode starts
        // them at '0', so '5' gives 5.
        return (c - (mode == 0 ? 32 : 48));
      }


      public final void drawString(Graphics graphics, String text, int x, int y, int anchor)
      {
        if ((anchor & Graphics.RIGHT) != 0)
            x -= stringWidth(text);
        else
        if ((anchor & Graphics.HCENTER) != 0)
            x -= stringWidth(text) / 2;

        // Vertical anchors are tested in the order BOTTOM, BASELINE, VCENTER, and only the first
        // one set applies; VCENTER moves up by the mean of line height and baseline, so 10 and 8
        // give 9.
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= glyphHeight();
        else
        if ((anchor & Graphics.BASELINE) != 0)
            y -= lineHeight();
        else
        if ((anchor & Graphics.VCENTER) != 0)
            y -= (lineHeight() + baseline()) / 2;

        int length = text.length();

        for (int index = 0; index < length; index++)
        {
            char ch = text.charAt(index);
            tileset.drawCell(graphics, glyphIndex(ch), x, y, Graphics.TOP | Graphics.LEFT);
            x += charWidth(ch) + letterSpacing;
        }
      }


      public final void drawChar(Graphics graphics, char c, int x, int y, int anchor)
      {
        if ((anchor & Graphics.RIGHT) != 0)
            x -= charWidth(c);
        else
        if ((anchor & Graphics.HCENTER) != 0)
            x -= charWidth(c) / 2;

        if ((anchor & Graphics.BOTTOM) != 0)
            y -= glyphHeight();
        else
        if ((anchor & Graphics.BASELINE) != 0)
            y -= lineHeight();
        else
        if ((anchor & Graphics.VCENTER) != 0)
            y -= (lineHeight() + baseline()) / 2;

        tileset.drawCell(graphics, glyphIndex(c), x, y, Graphics.TOP | Graphics.LEFT);
      }
}
