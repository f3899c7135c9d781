package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Fixed-width block of pre-wrapped text that can be revealed character by character from the
 * start.
 */
public final class WrappedText extends Widget
{
    private BitmapFont currentFont;
    private BitmapFont font;
    private final int lineHeight;
    private final int lineOffset;
    private final String[] lines;
    /**
     * A negative value means no background fill, so the text is drawn over whatever lies beneath.
     */
    private int backgroundColor = -1;
    /**
     * revealed is written by setRevealed() and compared in update(), where a change forces a
     * redraw.
     */
    private volatile int revealed = -1;
    private volatile int lastRevealed = -1;
    public int scrollTop;
    public int totalChars;

    private WrappedText(GameScreen s, int x, int y, int w, String[] l, BitmapFont f)
    {
        // Each line takes 130% of the glyph height. For example, charHeight 10 gives lineHeight
        // 13, so 4 lines make height 52.
        super(s, x, y, w, f.charHeight * 130 / 100 * l.length);
        font = f;
        currentFont = font;
        lineHeight = currentFont.charHeight * 130 / 100;
        // This centres the glyph in its line. With lineHeight 13 and charHeight 10, the offset is
        // 3>>1 = 1.
        lineOffset = lineHeight - currentFont.charHeight >> 1;
        lines = l;
        // scrollTop holds the pixel height of the rows shown so far. All rows count as shown
        // initially.
        scrollTop = height;
        totalChars = 0;
        for (int i=0; i<l.length; i++){
            totalChars += l[i].length();
        }
    }

    public WrappedText(GameScreen s, int x, int y, int w, String t, BitmapFont f){
        this(s, x, y, w, wrapLines(w, t, f), f);
    }

    // count == -1 shows all text; otherwise only the first count characters.
    public final void setRevealed(int count)
    {
        // A count of -1 means fully revealed, so the visible height is the whole block.
        if (count == -1){
            scrollTop = height;
        }else{
            int textOffset = 0;

            if (count > 0){
                int remaining = count;

                for (; textOffset<lines.length; textOffset++){
                    // The line where the count runs out is still counted, because it is partly
                    // shown. For example, lines of 5 and 5 chars with count 7 gives textOffset 2.
                    if ((remaining -= lines[textOffset].length()) <= 0){
                        textOffset++;
                        break;
                    }
                }
            }

            // A count of 0 leaves textOffset at 0, so nothing is treated as shown.
            scrollTop = currentFont.charHeight * 130 / 100 * textOffset;
        }

        revealed = count;
    }

    public final boolean update()
    {
        Graphics g;

        if (currentFont != font){
            currentFont = font;
            dirty = true;
        }

        int count;

        if ((count = revealed) != lastRevealed){
            lastRevealed = count;
            dirty = true;
        }

        if (dirty){
            if (backgroundColor >= 0){
                g = graphics;
                g.setColor(backgroundColor);
                g.fillRect(0, 0, width, height);
            }

            int textOffset;
            int lineY = 0;
            String[] lines = this.lines;
            final int lineHeight = this.lineHeight;
            final int lineOffset = this.lineOffset;
            g = graphics;
            int clipY = g.getClipY();
            final int clipEnd = clipY + g.getClipHeight();

            if (count == -1){
                for (textOffset=0; textOffset<lines.length; textOffset++){
                    // Lines entirely above the clip and empty lines are skipped, but lineY still
                    // advances for them.
                    if (lineY + lineHeight >= clipY && lines[textOffset].length() != 0){
                        // Lines entirely below the clip end the loop, since every later line lies
                        // lower.
                        if (lineY > clipEnd){
                            break;
                        }

                        currentFont.drawString(g, lines[textOffset], 0, lineY + lineOffset, 0);
                    }

                    lineY += lineHeight;
                }
            }else{
                for (textOffset=0; textOffset<lines.length && count > 0; textOffset++){
                    count -= lines[textOffset].length();

                    if (lineY + lineHeight >= clipY && lines[textOffset].length() != 0){
                        if (lineY > clipEnd){
                            break;
                        }

                        // A negative count means this line is only partly revealed. length()+count
                        // is how many of its characters to draw.
                        if (count >= 0){
                            currentFont.drawString(g, lines[textOffset], 0, lineY + lineOffset, 0);
                        }else{
                            currentFont.drawString(g, lines[textOffset], 0, lineY + lineOffset, 0, lines[textOffset].length() + count);
                        }
                    }

                    lineY += lineHeight;
                }
            }
        }

        // Always returns false, so the widget is only redrawn again when a change marks it dirty.
        return false;
    }

    // Splits text into lines no wider than width, breaking at the last space where possible.
    private static String[] wrapLines(int width, String text, BitmapFont f)
    {
        StringBuffer line = new StringBuffer("");
        Vector result = new Vector();
        int lineWidth = 0;
        int wsIndex = -1;
        int i = 0;
        int textLen = text.length();
        char c;

        while (i < textLen){
            boolean draw = true;

            if ((c = text.charAt(i)) == ' '){
                wsIndex = i;
            }else if (c == 13){
                i++;
                continue;
            }

            // A line breaks when adding the next character would reach the width, not just exceed
            // it.
            if (c == '\n' || lineWidth + f.charWidth(c) >= width){
                if (wsIndex != -1 && c != '\n'){
                    // This cuts the partial word back to the last space and rescans from that
                    // space. A word longer than the line with no space is split mid-word.
                    line.delete(line.length() - (i - wsIndex), line.length());
                    i = wsIndex;
                    c = text.charAt(i);
                }

                result.addElement(line.toString());
                line.delete(0, line.length());
                lineWidth = 0;
                // The space or newline at a break is not carried into the next line.
                draw = c != '\n' && c != ' ';
                wsIndex = -1;
            }

            if (draw){
                lineWidth += f.charWidth(c);
                line.append(c);
            }

            i++;
        }

        if (line.length() > 0){
            result.addElement(line.toString());
        }

        String[] arr = new String[result.size()];

        for (i=0; i<result.size(); i++){
            arr[i] = (String)result.elementAt(i);
        }

        return arr;
    }
}
