/*
 * Starts the game once, copies the real canvas size into the shared screen figures, then runs a
 * loop on its own thread. Each pass of the loop ticks and repaints the canvas, aiming at one frame
 * every 66 ms until MainGameScreen.running turns false.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: screen figures and the frame loop. */
public final class Display2 extends MIDlet implements Runnable {
    /**
     * These are defaults until startApp. screenTilesX and screenTilesY then become the screen size
     * divided by tileSize and rounded up: 176 / 16 gives 11, and 220 / 16 = 13.75 gives 14.
     */
    public static int screenWidth = 176, screenHeight = 220, tileSize = 16, tileSizeFixed = 16 << 8,
        screenTilesX = 11, screenTilesY = 14, viewRight = 176, viewBottom = 220, scale = 16;
    public static String imageSuffix = ".png", imagePack = "/";
    private MainGameScreen canvas;

    protected void startApp() {
        // startApp also runs again on resume after pauseApp, and returning here stops a second
        // canvas and loop thread from starting.
        if (canvas != null) return;
        canvas = new MainGameScreen();
        viewRight = screenWidth = canvas.getWidth();
        viewBottom = screenHeight = canvas.getHeight();
        screenTilesX = (screenWidth + tileSize - 1) / tileSize;
        screenTilesY = (screenHeight + tileSize - 1) / tileSize;
        canvas.init();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(this).start();
    }

    public void run() {
        while (MainGameScreen.running) {
            long start = System.currentTimeMillis();
            Stats.nextFrame();
            canvas.tick();
            canvas.repaint();
            canvas.serviceRepaints();
            // Sleeps for the rest of a 66 ms frame; a frame that took longer starts the next one
            // at once, so the game slows down rather than skipping ticks.
            long rest = 66 - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {}
            }
        }
        notifyDestroyed();
    }

    protected void pauseApp() {}
    protected void destroyApp(boolean unconditional) {}
}
