/*
 * Starts the game through Emulator, waits for its first painted frame, checks the screen size and
 * tile grid, then expects the game to end within five seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theHostStartsTheGameDrawsItsFirstFrameAndEndsIt() throws Exception {
        assertTrue(Emulator.startGame() instanceof Display2);
        int[] screen = Emulator.waitForFrame(1, 10000);
        assertNotNull("no frame painted", screen);
        assertEquals(176, Display2.screenWidth);
        assertEquals(220, Display2.screenHeight);
        assertEquals(11, Display2.screenTilesX);
        // With 16-pixel tiles, 176 / 16 = 11 columns, while 220 / 16 = 13.75 is rounded up to 14
        // rows.
        assertEquals(14, Display2.screenTilesY);
        boolean drawn = false;
        // Any pixel other than pure white 0xffffff sets drawn; an all-white frame counts as blank.
        for (int i = 0; i < screen.length; i++) drawn |= screen[i] != 0xffffff;
        assertTrue("the first frame left the screen blank", drawn);
        assertTrue("the MIDlet did not end", Emulator.stopGame(5000));
    }
}
