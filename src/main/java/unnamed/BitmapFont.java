/*
 * Draws text from one image strip in which the glyphs sit side by side. The constructor takes a
 * width per glyph, either given, unpacked from a string, or all equal, and sums them into each
 * glyph's x position in the strip. glyphIndex maps a character code to a slot in the strip, with
 * -1 meaning a space. drawString clips the Graphics to one glyph's cell and draws the whole strip
 * shifted left so only that glyph shows. It then restores the saved clip before the next glyph.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
   public final Image image;
   public final int[] charWidths;
   public final int spaceWidth;
   public final int charHeight;
   /**
    * Prefix sums of charWidths giving each glyph's left edge in the strip; for example, widths
    * {5,3,4} give offsets {0,5,8}.
    */
   private int[] charOffsets;
   /**
    * Clip saved at the start of each drawString call and put back after every glyph.
    */
   private int clipX;
   private int clipY;
   private int clipWidth;
   private int clipHeight;

   public BitmapFont(Image image, int[] widths, int spaceWidth) {
      this.image = image;
      if (widths != null) {
         this.charWidths = widths;
      } else {
         // Without a width table the strip is cut into equal cells of spaceWidth; a 560-pixel
         // strip with spaceWidth 5 gives 112 glyphs of width 5.
         this.charWidths = new int[image.getWidth() / spaceWidth];

         for(int i = 0; i < this.charWidths.length; ++i) {
            this.charWidths[i] = spaceWidth;
         }
      }

      this.spaceWidth = spaceWidth;
      this.charHeight = image.getHeight();
      this.charOffsets = new int[this.charWidths.length];
      this.charOffsets[0] = 0;

      // Each offset is the previous offset plus the previous glyph's width, so glyph 0 always
      // starts at x 0.
      for(int i = 0; i < this.charWidths.length - 1; ++i) {
         this.charOffsets[i + 1] = this.charOffsets[i] + this.charWidths[i];
      }

   }

   // Each char holds two byte-sized widths; a trailing 0xFF low byte marks an odd count.
   private static int[] charsToBytes(String packed) {
      if (packed != null) {
         int length = packed.length();
         // Two widths per char, less one when the last char's low byte is 255. Chars 0x0506 and
         // 0x07FF give length 3 and the result {5,6,7}.
         int[] bytes = new int[(length << 1) - ((packed.charAt(length - 1) & 255) == 255 ? 1 : 0)];
         int charPos = 0;

         for(int bytePos = 0; charPos < length; bytePos += 2) {
            char ch = packed.charAt(charPos);
            bytes[bytePos] = ch >>> 8 & 255;
            // This skips the 255 marker byte of an odd count, which has no slot in the array.
            if (bytePos < bytes.length - 1) {
               bytes[bytePos + 1] = ch & 255;
            }

            ++charPos;
         }

         return bytes;
      } else {
         return null;
      }
   }

   public BitmapFont(Image image, String packedWidths, int spaceWidth) {
      this(image, charsToBytes(packedWidths), spaceWidth);
   }

   public final int charWidth(int charCode) {
      // A space (-1) measures spaceWidth; unprintable codes (Integer.MIN_VALUE) measure 0, as does
      // any slot outside 0..111.
      int index = glyphIndex(charCode);
      if (index == -1) {
         return this.spaceWidth;
      } else {
         return index >= 0 && index < 112 ? this.charWidths[index] : 0;
      }
   }

   public final int stringWidth(String text) {
      int width = 0;
      int len = text.length();

      for(int i = 0; i < len; ++i) {
         width += this.charWidth(text.charAt(i));
      }

      return width;
   }

   /**
    * Codes below 127 shift down by 33, so 32 becomes -1 (space), 33 becomes slot 0 and 126 becomes
    * slot 93. Codes under 32 fall below -1 and are rejected. A fixed list of codes at 127 or above
    * maps to slots 94–111, and every other code returns Integer.MIN_VALUE.
    */
   private static int glyphIndex(int code) {
      if (code >= 127) {
         switch(code) {
         case 211:
            return 108;
         case 243:
            return 99;
         case 260:
            return 103;
         case 261:
            return 94;
         case 262:
            return 104;
         case 263:
            return 95;
         case 280:
            return 105;
         case 281:
            return 96;
         case 321:
            return 106;
         case 322:
            return 97;
         case 323:
            return 107;
         case 324:
            return 98;
         case 346:
            return 109;
         case 347:
            return 100;
         case 377:
            return 110;
         case 378:
            return 101;
         case 379:
            return 111;
         case 380:
            return 102;
         default:
            return Integer.MIN_VALUE;
         }
      } else {
         code -= 33;
         if (code >= -1 && code < 112) {
            return code;
         } else {
            return Integer.MIN_VALUE;
         }
      }
   }

   public final void drawString(Graphics g, String text, int x, int y, int align) {
      this.drawString(g, text, x, y, align, -1);
   }

   public final void drawString(Graphics g, String text, int x, int y, int align, int length) {
      if (text != null && text.length() != 0) {
         // A length of -1, or one past the end, draws the whole string.
         if (length == -1 || length > text.length()) {
            length = text.length();
         }

         this.clipX = g.getClipX();
         this.clipY = g.getClipY();
         this.clipWidth = g.getClipWidth();
         this.clipHeight = g.getClipHeight();
         int alignOffset = 0;
         // Align 2 centres the text on x and align 1 makes it end at x; other values leave x as
         // the left edge. The width is measured on the whole text even when length cuts it short.
         if (align == 2) {
            alignOffset = -(this.stringWidth(text) >> 1);
         } else if (align == 1) {
            alignOffset = -this.stringWidth(text);
         }

         for(int i = 0; i < length; ++i) {
            int charIndex;
            // Unprintable characters are skipped without moving x.
            if ((charIndex = glyphIndex(text.charAt(i))) >= -1) {
               if (charIndex == -1) {
                  x += this.spaceWidth;
               } else {
                  // A glyph at strip offset 8 with width 4, drawn at x 100, gets the clip 100..103
                  // while the strip is drawn at 92, so strip columns 8..11 land in the clip.
                  // Anchor 20 is top-left.
                  g.clipRect(x + alignOffset, y, this.charWidths[charIndex], this.charHeight);
                  g.drawImage(this.image, x + alignOffset - this.charOffsets[charIndex], y, 20);
                  x += this.charWidths[charIndex];
                  // clipRect only narrows the clip, so without this reset each later glyph would
                  // be clipped against the earlier glyph's cell.
                  g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
               }
            }
         }

      }
   }
}
