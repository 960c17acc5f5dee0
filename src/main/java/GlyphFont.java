/*
 * Renders text with a bitmap font stored as one horizontal strip image. The constructor turns the
 * glyph widths into x offsets within the strip and maps each CHARSET character to its offset and
 * width. drawString places a pen according to an anchor flag. For each known character it then
 * clips the graphics context to that glyph's rectangle and draws the whole strip shifted so only
 * that column shows. The pen position and the last glyph drawn stay in fields between calls.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GlyphFont {

   /**
    * Glyph order in the image strip. The i-th width given to the constructor belongs to the i-th
    * character here, so the widths array must not be longer than this string.
    */
   public static final String CHARSET = new String (
      "abcdefghijklmnopqrstuvwxyz:,.! 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ()\"-*#<?/"
   );

   /**
    * Maps a one-character String to an Integer pair of {x offset in the strip, glyph width}.
    */
   private Hashtable glyphs = new Hashtable();
   private Image image;
   private int[] widths;
   private int[] offsets;
   private char[] chars;
   private int penX = 0, penY = 0;

   Integer[] lastGlyph;

   public GlyphFont(String imageName, int[] widths, byte thin) {
      this.chars = CHARSET.toCharArray();
      this.loadImage(imageName);

      this.widths = new int[widths.length];
      this.offsets = new int[widths.length];

      for (int i = 0; i < widths.length; i++) {
         this.widths[i] = widths[i];
         if (i != 0) {
            // Offsets are running sums of the earlier widths, e.g. widths {3, 4, 5} give offsets
            // {0, 3, 7}.
            this.offsets[i] = this.offsets[i - 1] + this.widths[i - 1];
         }
      }

      for (int i = 0; i < widths.length; i++) {
         this.glyphs.put(
            String.valueOf(this.chars[i]),
            new Integer[] { new Integer(this.offsets[i]), new Integer(this.widths[i]) }
         );
      }
   }

   public final int getImageHeight() {
      return this.image.getHeight();
   }

   public final void drawString(Graphics g, String text, int an_x, int an_y, int flag) {
      if (text == null) return;

      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      char[] chars = text.toCharArray();
      this.penX = an_x;
      this.penY = an_y;

      // Flags are sums of MIDP Graphics anchors: 17 HCENTER|TOP, 24 RIGHT|TOP, 33 HCENTER|BOTTOM,
      // 36 LEFT|BOTTOM and 40 RIGHT|BOTTOM. 68 and 72 treat BASELINE like BOTTOM. Any other value
      // draws from the top-left corner.
      switch (flag) {
         case 17:
            this.penX -= this.stringWidth(text) >> 1;
            break;
         case 24:
            this.penX -= this.stringWidth(text);
            break;
         case 33:
            this.penX -= this.stringWidth(text) >> 1;
            this.penY -= this.getGlyphHeight();
            break;
         case 36:
         case 68:
            this.penY -= this.getGlyphHeight();
            break;
         case 40:
         case 72:
            this.penX -= this.stringWidth(text);
            this.penY -= this.getGlyphHeight();
            break;
      }

      for (int i = 0; i < chars.length; i++) {
         // Characters missing from the font are skipped without moving the pen.
         if (this.glyphs.containsKey(String.valueOf(chars[i]))) {
            // The clip is restored before every glyph because drawRegion narrows it and then
            // resets it to a fixed rectangle.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            // 0x14 is TOP|LEFT, so each glyph is drawn at the pen with no alignment shift.
            this.drawChar(g, chars[i], this.penX, this.penY, 0x14);
            Integer[] glyph = (Integer[]) this.glyphs.get(String.valueOf(chars[i]));
            // Advance by the glyph width plus one pixel of spacing, the same step stringWidth
            // uses.
            this.penX += glyph[1].intValue() + 1;
         }
      }
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   private void drawChar(Graphics g, char c, int x, int y, int flag) {
      lastGlyph = (Integer[]) this.glyphs.get(String.valueOf(c));
      drawRegion(g, this.image,
         lastGlyph[0].intValue(), 0, lastGlyph[1].intValue(), this.image.getHeight(),
         x, y, flag);
   }

   /**
    * Draws the source rectangle at (src_x, src_y) by clipping to the target rectangle and drawing
    * the full image offset by the source position, so only that rectangle's pixels land inside the
    * clip.
    */
   private static void drawRegion(Graphics g, Image image, int src_x, int src_y,
      int width, int height, int an_x, int an_y, int flag) {
      if (image == null) return;

      int x = an_x + alignOffsetX(width, flag);
      int y = an_y + alignOffsetY(height, flag);
      g.clipRect(x, y, width, height);
      if ((g.getClipWidth() | g.getClipWidth()) > 0)
         g.drawImage(image, x - src_x, y - src_y, 0);

      // set back normal clip
      g.setClip(0, 0, 128, 348);
   }

   /**
    * Bit 1 is HCENTER and bit 8 is RIGHT; HCENTER wins when both are set.
    */
   private static int alignOffsetX(int width, int align) {
      if ((align & 1) == 1) { // align horizontally
         return -(width >>> 1);
      } else if ((align & 8) == 8) { // align right
         return -width;
      } else {
         return 0;
      }
   }

   private static int alignOffsetY(int height, int align) {
      if ((align & 2) == 2) { // align vertically
         return -(height >>> 1);
      } else if ((align & 32) == 32) {
         return -height;
      } else {
         return 0;
      }
   }

   /**
    * On failure the error is only printed and image stays null, so drawRegion draws nothing.
    */
   private void loadImage(String name) {
      try {
         this.image = Image.createImage(name);
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("image creation error");
      }
      System.gc();
   }

   /**
    * Adds width plus one for each known character, so the total includes a trailing spacing pixel;
    * e.g. widths 3 and 4 for "ab" give 4 + 5 = 9.
    */
   public final int stringWidth(String text) {
      if (text == null) return 0;

      int textLen = 0;
      Integer[] glyph = null;
      char[] chars = text.toCharArray();

      for (int i = 0; i < text.length(); i++) {
         if (this.glyphs.containsKey(String.valueOf(chars[i]))) {
            glyph = (Integer[]) this.glyphs.get(String.valueOf(chars[i]));
            textLen += glyph[1].intValue() + 1;
         }
      }
      return textLen;
   }

   private int getGlyphHeight() {
      return this.image.getHeight();
   }

}
