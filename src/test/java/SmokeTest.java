import static org.junit.Assert.*;
import org.junit.Test;

public class SmokeTest {
    @Test
    public void walks() throws Exception {
        Play.newGame(1);
        int y = GameWorld.player.y;
        Play.hold(Play.DOWN, 10);
        assertTrue(GameWorld.player.y > y);
    }
}
