/*
 * Latches key input between frames: keyDown and keyUp set bits in held and arrived, and nextFrame
 * copies arrived into pressed once per frame. isKeyPressed is therefore true for one frame per
 * press, while isKeyHeld lasts until release. nextFrame also counts frames.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Keys latched per frame, frame and story counters. */
public final class Stats {
    public static int frameCount, storyStep, bonusCount;
    /**
     * Bit masks built by keyBit; pressed holds only what arrived before the last nextFrame.
     */
    private static int held, arrived, pressed;
    public static boolean isKeyPressed(int mask) { return (pressed & mask) != 0; }
    // A key pressed and let go within one frame counts as held for that frame
    public static boolean isKeyHeld(int mask) { return ((held | pressed) & mask) != 0; }
    /**
     * Bit 16 comes from the centre or fire key, bit 32 from key code -6.
     */
    public static boolean isConfirmPressed() { return isKeyPressed(16 | 32); }
    public static boolean isBackPressed() { return isKeyPressed(64); }
    public static boolean isAnyKeyPressed() { return pressed != 0; }
    /**
     * Synchronized with nextFrame so a press cannot land between copying and clearing arrived.
     */
    public static synchronized void keyDown(int keyCode, int gameAction) {
        int bit = keyBit(keyCode, gameAction);
        held |= bit;
        arrived |= bit;
    }
    /**
     * arrived keeps the bit, so a tap released before the next frame still shows as pressed.
     */
    public static synchronized void keyUp(int keyCode, int gameAction) { held &= ~keyBit(keyCode, gameAction); }
    public static synchronized void nextFrame() {
        pressed = arrived;
        arrived = 0;
        frameCount++;
    }
    /**
     * Key codes are checked before game actions, so number keys get their own bits; unmapped input
     * gives 0 and is ignored.
     */
    private static int keyBit(int keyCode, int gameAction) {
        switch (keyCode) {
        case -6: return 32;
        case -7: return 64;
        case -5: case 10: case Canvas.KEY_NUM5: return 16;
        case Canvas.KEY_NUM2: return 1;
        case Canvas.KEY_NUM8: return 2;
        case Canvas.KEY_NUM4: return 4;
        case Canvas.KEY_NUM6: return 8;
        case Canvas.KEY_NUM1: return 128;
        case Canvas.KEY_NUM3: return 256;
        case Canvas.KEY_NUM7: return 512;
        case Canvas.KEY_NUM9: return 1024;
        case Canvas.KEY_STAR: return 2048;
        case Canvas.KEY_POUND: return 4096;
        }
        switch (gameAction) {
        case Canvas.UP: return 1;
        case Canvas.DOWN: return 2;
        case Canvas.LEFT: return 4;
        case Canvas.RIGHT: return 8;
        case Canvas.FIRE: return 16;
        }
        return 0;
    }
    public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
    }
}
