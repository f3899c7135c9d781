/*
 * Holds text split into lines that fit a width and paints them in full or only their first
 * revealed characters, so a caller can type text out. Row spacing is 130% of the font's character
 * height, and height and revealedHeight are whole multiples of it. update() repaints when the
 * count set by setRevealed differs from the last one drawn.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class WrappedText extends Widget
{
    private BitmapFont currentFont;
    private BitmapFont font;
    private final int lineHeight;
    private final int lineOffset;
    private final String[] lines;
    /**
     * A negative value means no background fill.
     */
    private int backgroundColor = -1;
    private volatile int revealed = -1;
    private volatile int lastRevealed = -1;
    public int revealedHeight;
    public int totalChars;

    private WrappedText(GameScreen s, int x, int y, int w, String[] wrapped, BitmapFont f)
    {
        // Height is row spacing times the line count; a charHeight of 12 gives rows of 12 * 130 /
        // 100 = 15 pixels.
        super(s, x, y, w, f.charHeight * 130 / 100 * wrapped.length);
        font = f;
        currentFont = font;
        lineHeight = currentFont.charHeight * 130 / 100;
        // Centers the glyphs in the row; with rows of 15 and charHeight 12 this is 1 pixel.
        lineOffset = lineHeight - currentFont.charHeight >> 1;
        lines = wrapped;
        // revealedHeight holds the pixel height of the rows shown so far. All rows count as shown
        // initially.
        revealedHeight = height;
        totalChars = 0;
        // Counts only the characters kept in lines, since wrapping drops the spaces and newlines
        // it breaks on.
        for (int i=0; i<wrapped.length; i++){
            totalChars += wrapped[i].length();
        }
    }

    public WrappedText(GameScreen s, int x, int y, int w, String t, BitmapFont f){
        this(s, x, y, w, wrapLines(w, t, f), f);
    }

    // count == -1 shows all text; otherwise only the first count characters.
    public final void setRevealed(int count)
    {
        if (count == -1){
            revealedHeight = height;
        }else{
            int shownLines = 0;

            if (count > 0){
                int remaining = count;

                for (; shownLines<lines.length; shownLines++){
                    // The line where the count runs out is still counted, because it is partly
                    // shown. For example, lines of 5 and 5 chars with count 7 gives shownLines 2.
                    if ((remaining -= lines[shownLines].length()) <= 0){
                        shownLines++;
                        break;
                    }
                }
            }

            // A count of 0 leaves shownLines at 0, so nothing is treated as shown.
            revealedHeight = currentFont.charHeight * 130 / 100 * shownLines;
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

            int lineIndex;
            int lineY = 0;
            String[] lines = this.lines;
            final int lineHeight = this.lineHeight;
            final int lineOffset = this.lineOffset;
            g = graphics;
            int clipY = g.getClipY();
            final int clipEnd = clipY + g.getClipHeight();

            if (count == -1){
                for (lineIndex=0; lineIndex<lines.length; lineIndex++){
                    // Rows above the clip are skipped and drawing stops at the first row below it;
                    // empty lines take space but draw nothing.
                    if (lineY + lineHeight >= clipY && lines[lineIndex].length() != 0){
                        if (lineY > clipEnd){
                            break;
                        }

                        currentFont.drawString(g, lines[lineIndex], 0, lineY + lineOffset, 0);
                    }

                    lineY += lineHeight;
                }
            }else{
                for (lineIndex=0; lineIndex<lines.length && count > 0; lineIndex++){
                    // With lines "hello" and "world" and count 7, the first line is drawn whole
                    // with 2 left over. The second line drops to -3, so 5 + (-3) = 2 of its
                    // characters are passed, and the loop ends.
                    count -= lines[lineIndex].length();

                    if (lineY + lineHeight >= clipY && lines[lineIndex].length() != 0){
                        if (lineY > clipEnd){
                            break;
                        }

                        if (count >= 0){
                            currentFont.drawString(g, lines[lineIndex], 0, lineY + lineOffset, 0);
                        }else{
                            currentFont.drawString(g, lines[lineIndex], 0, lineY + lineOffset, 0, lines[lineIndex].length() + count);
                        }
                    }

                    lineY += lineHeight;
                }
            }
        }

        return false;
    }

    // Splits text into lines no wider than width, breaking at the last space where possible.
    private static String[] wrapLines(int width, String text, BitmapFont f)
    {
        // Characters are appended to line until the next one would reach the width, then the line
        // is pushed to result.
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

            // The test uses >=, so a line never reaches exactly the full width; for width 128,
            // lineWidth 120 and an 8-pixel character, it breaks.
            if (c == '\n' || lineWidth + f.charWidth(c) >= width){
                if (wsIndex != -1 && c != '\n'){
                    // Removes the last space and what follows it, then restarts from that space.
                    // For width 40 with 10-pixel characters, "ab cd" breaks at c: "ab " loses one
                    // character to become "ab", and "cd" starts the next line.
                    line.delete(line.length() - (i - wsIndex), line.length());
                    i = wsIndex;
                    c = text.charAt(i);
                }

                result.addElement(line.toString());
                line.delete(0, line.length());
                lineWidth = 0;
                // A space or newline that causes the break is dropped. Any other character starts
                // the next line, which splits a word that had no space before it.
                draw = c != '\n' && c != ' ';
                wsIndex = -1;
            }

            if (draw){
                lineWidth += f.charWidth(c);
                line.append(c);
            }

            i++;
        }

        // Keeps the last unfinished line; empty text gives an empty array.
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
