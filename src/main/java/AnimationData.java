/*
 * Loads every animation from one text file on the first request and keeps them for the rest of the
 * run. Each animation has a fill colour, four direction flags, frames of eight shorts each, and
 * actions stored as lists of byte pairs. The first four values of a frame are a box (left, top,
 * right, bottom) relative to the sprite's drawing point. drawFrame fills that box in the
 * animation's colour, mirrored about x when asked.
 */
import javax.microedition.lcdui.Graphics;

/** Frame boxes and action tables of one animation, loaded from /anim.txt; frames are drawn as one-colour boxes. */
public final class AnimationData {
    private static AnimationData[] all;
    public byte[] directionFlags = new byte[4];
    public byte[] actionLengths;
    public byte[][] actionData;
    public short[] frameRects;
    private int colour;
    private final short[] rect = new short[4];

    public static AnimationData get(int id) {
        if (all == null) {
            // File order: the animation count, then for each animation a hex colour, four flags, a
            // frame count, 8 × that count frame values, an action count, and for each action its
            // length followed by length × 2 bytes.
            String[] w = GameWorld.words("/anim.txt");
            int p = 0;
            all = new AnimationData[Integer.parseInt(w[p++])];
            for (int i = 0; i < all.length; i++) {
                AnimationData a = all[i] = new AnimationData();
                a.colour = Integer.parseInt(w[p++], 16);
                for (int d = 0; d < 4; d++) {
                    a.directionFlags[d] = Byte.parseByte(w[p++]);
                }
                a.frameRects = new short[Integer.parseInt(w[p++]) * 8];
                for (int j = 0; j < a.frameRects.length; j++) {
                    a.frameRects[j] = Short.parseShort(w[p++]);
                }
                int n = Integer.parseInt(w[p++]);
                a.actionLengths = new byte[n];
                a.actionData = new byte[n][];
                for (int k = 0; k < n; k++) {
                    a.actionLengths[k] = Byte.parseByte(w[p++]);
                    a.actionData[k] = new byte[a.actionLengths[k] * 2];
                    for (int j = 0; j < a.actionData[k].length; j++) {
                        a.actionData[k][j] = Byte.parseByte(w[p++]);
                    }
                }
            }
        }
        // There is no range check, so an id at or beyond the file's count throws
        // ArrayIndexOutOfBoundsException.
        return all[id];
    }

    public short[] getFrameRect(int frame) {
        // Copies only the four box values into one shared array, so each call overwrites the
        // previous result.
        System.arraycopy(frameRects, frame << 3, rect, 0, 4);
        return rect;
    }

    public void drawFrame(Graphics g, int frame, int x, int y, boolean mirrored, boolean flag) {
        int o = frame << 3;
        // Mirroring negates and swaps the two edges, so a box from -6 to 10 becomes -10 to 6 and
        // keeps its width of 16.
        int left = mirrored ? -frameRects[o + 2] : frameRects[o];
        int right = mirrored ? -frameRects[o] : frameRects[o + 2];
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        g.setColor(colour);
        g.fillRect(x + left, y + frameRects[o + 1], right - left, frameRects[o + 3] - frameRects[o + 1]);
    }
}
