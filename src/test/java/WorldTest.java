import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class WorldTest {
    private static final int TS = 16;

    @Test
    public void thePlayerWalksUntilAWallStopsIt() throws Exception {
        Play.start();
        Sprite player = GameWorld.player;
        // Below the wall block (columns 4-7, rows 4-6), in its solid column 5
        Play.place(player, 5, 9);
        // Thirty frames are more than enough to reach the wall from row 9.
        Play.hold(Play.UP, 30);
        // The box top (y - 4) rests on the wall row's bottom edge, 7 * 16
        assertEquals(7 * TS + 4, player.y);
        // The column's centre: 5 * 16 + 8 = 88. Walking up never shifts x.
        assertEquals(5 * TS + 8, player.x);
        Play.hold(Play.UP, 5);
        assertEquals(7 * TS + 4, player.y);
        Play.hold(Play.DOWN, 10);
        // Ten frames down move 20 pixels, two a frame, so the wall does not hold the player when
        // leaving it.
        assertEquals(7 * TS + 4 + 20, player.y);
    }

    @Test
    public void aSlopeSlidesThePlayerAlongIt() throws Exception {
        Play.start();
        Sprite player = GameWorld.player;
        // Under the slope (tile 2) at column 7, row 6, the box's left corner in that column
        player.setX(7 * TS + 10);
        player.setY(8 * TS + 8);
        Play.hold(Play.UP, 12);
        // Pushed up-right along the slope, three quarters of the step on each axis
        for (int i = 0; i < 5; i++) {
            int x = player.x, y = player.y;
            Play.hold(Play.UP, 1);
            assertEquals(x + 1, player.x);
            assertEquals(y - 1, player.y);
        }
        // Walking right into the slope at column 4, row 6 slides down-right, and the slide stops
        // at a wall put below and right of it, column 5, row 7
        java.lang.reflect.Field tiles = GameWorld.class.getDeclaredField("tiles");
        tiles.setAccessible(true);
        ((byte[][]) tiles.get(null))[0][7 * GameWorld.tileCols + 5] = 1;
        player.setX(3 * TS - 2);
        player.setY(6 * TS + 6);
        Play.hold(Play.RIGHT, 30);
        // The slide from (46, 102) ends at (72, 115), centred on column 4.
        assertEquals(4 * TS + 8, player.x);
        assertEquals(7 * TS + 3, player.y);
    }

    @Test
    public void layerSwitchTilesOpenThePassageOfTheOtherLayer() throws Exception {
        Play.start();
        // With every enemy removed, nothing can block or hit the player on the way.
        Play.removeEnemiesBut(null);
        Sprite player = GameWorld.player;
        // Row 14 is a wall on layer 0; on layer 1 it has a gap at columns 16-17, entered over
        // tiles 11 at row 13 and left over tiles 10 at row 16
        player.setX(17 * TS);
        player.setY(12 * TS + 8);
        assertEquals(0, player.mapLayer);
        Play.hold(Play.DOWN, 8);
        assertEquals(1, player.mapLayer);
        Play.hold(Play.DOWN, 24);
        // 16 * 16 = 256 is the top of row 16, so the player has crossed the tiles 10 there.
        assertTrue("y " + player.y, player.y > 16 * TS);
        assertEquals(0, player.mapLayer);
    }

    @Test
    public void anEnemyNoticesThePlayerChasesAndItsAttackHits() throws Exception {
        Play.start();
        Sprite player = GameWorld.player;
        Monster enemy = Play.find(38);
        Play.removeEnemiesBut(enemy);
        assertEquals(0, enemy.aiState);
        // Two rows below the watcher at (19, 11), in front of it
        Play.place(player, 19, 13);
        MainGameScreen.agility = 0;
        boolean chased = false;
        // The loop stops at the first loss of stamina, which is the first hit, or after 200
        // frames.
        for (int i = 0; i < 200 && player.stamina == player.maxStamina; i++) {
            Play.frames(1);
            chased |= enemy.aiState == 1;
        }
        assertTrue("never chased", chased);
        // Its attack frame hits: kind 2's attack 22 less the player's defense 5
        assertEquals(6, enemy.actionId);
        // 22 - 5 = 17.
        assertEquals(player.maxStamina - 17, player.stamina);
        assertNotNull(Play.find(-3));
        assertEquals(6, player.actionId);
    }

    @Test
    public void aWatcherSeesOnlyThePlayerInFrontAndAWandererNeverChases() throws Exception {
        Play.start();
        Sprite player = GameWorld.player;
        Monster watcher = Play.find(38);
        int wx = watcher.x, wy = watcher.y;
        // Above the watcher (behaviour 2), which faces down: behind it, so it stays put
        Play.place(player, 19, 9);
        Play.frames(40);
        assertTrue(watcher.active);
        assertEquals(0, watcher.aiState);
        assertEquals(wx, watcher.x);
        assertEquals(wy, watcher.y);
        // Kept right above the wanderer (behaviour 0) at (4, 17), long enough to be faced
        Play.place(player, 4, 15);
        Play.frames(1);
        Monster wanderer = Play.find(32);
        boolean moved = false;
        for (int i = 0; i < 100; i++) {
            player.setX(wanderer.x);
            // The player is moved 20 pixels above the wanderer every frame, so it stays in front
            // of it.
            player.setY(wanderer.y - 20);
            int x = wanderer.x, y = wanderer.y;
            Play.frames(1);
            assertTrue(wanderer.active);
            moved |= wanderer.x != x || wanderer.y != y;
            assertEquals(0, wanderer.aiState);
        }
        assertTrue(moved);
    }

    @Test
    public void theChestGivesItsEquipmentOncePerMap() throws Exception {
        Play.start();
        Sprite player = GameWorld.player;
        // Left of the chest at (10, 6), facing it
        Play.place(player, 8, 6);
        Play.hold(Play.RIGHT, 10);
        Play.press(Play.FIRE);
        Play.frames(6);
        assertEquals(1, Play.find(52).actionId);
        Monster pickup = Play.find(-7);
        assertNotNull(pickup);
        // mapLevels pairs map 1 with equipment 1
        assertEquals(1, pickup.actionId);
        // Index 0 records map 1. The reload below relies on this flag.
        assertTrue(GameData.visitedMaps[0]);
        // -1 marks an empty bag slot until the pickup is walked over.
        assertEquals(-1, MainGameScreen.equipBag[0][0]);
        // It lies just below the chest
        Play.hold(Play.DOWN, 5);
        assertFalse(pickup.active);
        assertEquals(1, MainGameScreen.equipBag[0][0]);
        // Back on the map the chest stays open and gives nothing
        GameWorld.loadMap(1, 2, 10, 9, 0, 0, false, 0);
        Play.frames(1);
        assertEquals(1, Play.find(52).actionId);
        Play.place(player, 8, 6);
        Play.hold(Play.RIGHT, 10);
        Play.press(Play.FIRE);
        Play.frames(10);
        assertNull(Play.find(-7));
        // No second piece reached the bag.
        assertEquals(-1, MainGameScreen.equipBag[1][0]);
    }

    @Test
    public void aPortalLoadsItsMapOnlyWhenTheMapsEnemiesAreDead() throws Exception {
        Play.start();
        // Below the portal to map 2 (function 7) at (12, 2)
        Play.place(GameWorld.player, 12, 4);
        Play.hold(Play.UP, 20);
        Play.press(Play.FIRE);
        // While the map's enemies live, the first press leaves the player on map 1.
        assertEquals(1, GameWorld.currentMap);
        Play.removeEnemiesBut(null);
        Play.press(Play.FIRE);
        assertEquals(2, GameWorld.currentMap);
        // Arrival at tile (18, 9), centred: 296 and 152.
        assertEquals(18 * TS + 8, GameWorld.player.x);
        assertEquals(9 * TS + 8, GameWorld.player.y);
    }

    @Test
    public void theFirstPortalAlsoOpensAtLowHp() throws Exception {
        Play.start();
        Sprite player = GameWorld.player;
        // Below the portal to map 25 (function 1) at (2, 2), enemies alive
        Play.place(player, 2, 4);
        Play.hold(Play.UP, 20);
        // Exactly a quarter is not enough. Only strictly less opens the portal, for example 25
        // fails and 24 passes when the maximum is 100.
        player.stamina = player.maxStamina / 4;
        Play.press(Play.FIRE);
        assertEquals(1, GameWorld.currentMap);
        player.stamina = player.maxStamina / 4 - 1;
        Play.press(Play.FIRE);
        assertEquals(25, GameWorld.currentMap);
    }

    @Test
    public void theInnAndShopKeepersOpenTheirScreens() throws Exception {
        Play.start();
        // The inn keeper stands at (6, 9), four tiles left of the start
        Play.hold(Play.LEFT, 30);
        Play.press(Play.FIRE);
        assertEquals(1, MainGameScreen.dialogState);
        assertEquals(15, MenuScreen.screenId);
        Play.answer(0);
        assertEquals(0, MainGameScreen.dialogState);
        // The shop keeper at (14, 9)
        Play.hold(Play.RIGHT, 60);
        Play.press(Play.FIRE);
        assertEquals(1, MainGameScreen.dialogState);
        assertEquals(8, MenuScreen.screenId);
    }

    @Test
    public void theMapTabShowsTheAreaAndTheMinimapWithThePlayer() throws Exception {
        Play.start();
        Play.press(Play.SOFT_LEFT);
        // Four presses to the right move from the first tab to screen 4.
        Play.keys(new int[] {Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.RIGHT});
        assertEquals(4, MenuScreen.screenId);
        // The area's name heads the tab: map 1 is the home village, another area draws another name
        assertEquals(0, GameWorld.currentArea);
        int[] name = new int[162 * 20], other = new int[162 * 20];
        Play.screen.getRGB(name, 0, 162, 7, 33, 162, 20);
        // The area is changed only to force a different redraw. It is restored below.
        GameWorld.currentArea = 4;
        Play.frames(1);
        Play.screen.getRGB(other, 0, 162, 7, 33, 162, 20);
        assertFalse(Arrays.equals(name, other));
        GameWorld.currentArea = 0;
        // Three pixels a tile: a wall corner and open ground
        assertEquals(66, MainGameScreen.minimap.getWidth());
        int[] pixel = new int[1];
        MainGameScreen.minimap.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0x303038, pixel[0] & 0xffffff);
        // Pixel (3, 9) lies in tile (1, 3).
        MainGameScreen.minimap.getRGB(pixel, 0, 1, 3, 9, 1, 1);
        assertEquals(0xd0d0b0, pixel[0] & 0xffffff);
        // The blinking marker: the minimap sits centred in the tab's box, the player at (168, 152)
        do {
            Play.frames(1);
        } while ((Stats.frameCount & 4) != 0);
        // With integer division, mx = 7 + 48 + 31 = 86 and my = 57 + 42 + 28 = 127.
        int mx = 7 + (162 - 66) / 2 + 168 * 66 / 352, my = 57 + (150 - 66) / 2 + 152 * 66 / 352;
        Play.screen.getRGB(pixel, 0, 1, mx, my, 1, 1);
        assertEquals(0xff0000, pixel[0] & 0xffffff);
    }

    @Test
    public void objectsComeOutAsTheyNearTheViewAndFarOnesAreRecycledAndRespawn() throws Exception {
        Play.start();
        // Map 41 is 64 x 64 tiles; its enemy at (30, 32) is far to the right of the entry (12, 32)
        GameWorld.loadMap(41, 2, 12, 32, 2, 0, false, 0);
        assertEquals(4, GameWorld.currentArea);
        Sprite player = GameWorld.player;
        int homeX = 30 * TS + 8;
        Monster enemy = null;
        for (int i = 0; i < 150 && enemy == null; i++) {
            Play.hold(Play.RIGHT, 1);
            enemy = Play.find(44);
        }
        assertNotNull(enemy);
        // It came out at its home as that entered four tiles beyond the view's right edge
        assertEquals(homeX, enemy.x);
        int margin = homeX - GameWorld.getCameraX() - Display2.screenWidth;
        // Four tiles is 64 pixels. The lower bound allows for the pixels walked between two
        // frames.
        assertTrue("margin " + margin, margin > 60 && margin <= 64);
        // A damaged enemy that later returns with full stamina shows it was created anew.
        enemy.stamina = 1;
        // More than six tiles beyond the view it is recycled
        Play.place(player, 12, 32);
        Play.frames(1);
        assertNull(Play.find(44));
        // and comes out again, whole, when the player returns
        Play.place(player, 24, 32);
        Play.frames(1);
        enemy = Play.find(44);
        assertNotNull(enemy);
        assertEquals(homeX, enemy.x);
        assertEquals(enemy.maxStamina, enemy.stamina);
    }
}
