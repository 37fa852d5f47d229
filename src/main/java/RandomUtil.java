/*
 * Measures the default font once when the class loads, wraps colour-tagged text into lines of a
 * given pixel width, draws an arrow, outlined text and a two-tone frame, and gives bounded random
 * integers. wrapText walks the text one character at a time and carries the open colour tag across
 * breaks, so each returned line can be drawn on its own.
 */
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Text metrics, wrapping and small drawing helpers, and random numbers. */
public final class RandomUtil {
    public static int fontHeight, charWidth, lineSpacing = 2;
    private static final Random random = new Random();
    static {
        Font font = Font.getDefaultFont();
        fontHeight = font.getHeight();
        // Width of one full-width CJK character, taken once from the default font.
        charWidth = font.charWidth('\u4e2d');
    }

    /** Lines no wider than width: '|' breaks, colour tags take no width and a span crossing a break is closed and reopened. */
    public static String[] wrapText(String text, Font font, int width) {
        if (font == null) font = Font.getDefaultFont();
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        String colour = null;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (text.startsWith("[C:", i)) {
                // An opening tag is taken as exactly ten characters; i += 9 plus the loop's
                // increment skips all of it, and it adds no width.
                colour = text.substring(i, i + 10);
                line.append(colour);
                i += 9;
                continue;
            }
            if (text.startsWith("[/C]", i)) {
                colour = null;
                line.append("[/C]");
                i += 3;
                continue;
            }
            int w = font.charWidth(c);
            // Past the width, a break happens only when the line already has width, so a glyph
            // wider than the limit still gets a line. Example: width 20 and 12-pixel glyphs: the
            // first goes on at 0, the second breaks since 12 + 12 > 20.
            if (c == '|' || lineWidth > 0 && lineWidth + w > width) {
                if (colour != null) line.append("[/C]");
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                // Reopens the same colour so the next line starts inside the span.
                if (colour != null) line.append(colour);
                // The '|' itself is dropped, not drawn.
                if (c == '|') continue;
            }
            line.append(c);
            lineWidth += w;
        }
        // Empty text gives a zero-length array; a trailing '|' adds no empty line.
        if (line.length() > 0) lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** A small triangle centred on (x, y) pointing up (0), right (2), down (4) or left (6). */
    public static void drawArrow(Graphics g, int x, int y, int direction, int color, int outline) {
        // Tip at (0, -4) and base corners at (-4, 0) and (4, 0), so the unrotated arrow points up.
        int[] p = {0, -4, -4, 0, 4, 0};
        // Each pass maps (x, y) to (-y, x), a clockwise quarter turn with y pointing down: (0, -4)
        // becomes (4, 0). direction >> 1 turns, so odd values round down (3 acts as 2).
        for (int turn = direction >> 1; turn > 0; turn--) {
            for (int i = 0; i < 6; i += 2) {
                int dx = p[i];
                p[i] = -p[i + 1];
                p[i + 1] = dx;
            }
        }
        g.setColor(color);
        g.fillTriangle(x + p[0], y + p[1], x + p[2], y + p[3], x + p[4], y + p[5]);
        g.setColor(outline);
        // The modulo closes the outline from the last corner back to the first.
        for (int i = 0; i < 6; i += 2) g.drawLine(x + p[i], y + p[i + 1], x + p[(i + 2) % 6], y + p[(i + 3) % 6]);
    }

    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outline, int unused) {
        g.setColor(outline);
        // Four one-pixel offsets in the outline colour form a halo, then the text is drawn over
        // it.
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static void drawBorder(Graphics g, int x, int y, int w, int h) {
        g.setColor(144, 112, 72);
        // drawRect covers w by h pixels when given w - 1 and h - 1; the inner, lighter rectangle
        // sits one pixel inside.
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(184, 152, 104);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /**
     * Half-open range: randomInt(3, 6) gives 3, 4 or 5; high <= low gives low.
     */
    public static int randomInt(int low, int high) { return high <= low ? low : low + random.nextInt(high - low); }
}
