import static org.junit.Assert.*;

import org.junit.Test;

public class CombatTest {
    private static final int TS = 16;

    @Test
    public void shotsKillAnEnemyShowingTheNumbersAndItsExpAndGoldLevelThePlayerUp() throws Exception {
        Play.start();
        Sprite player = GameWorld.player;
        Monster enemy = Play.find(38);
        // Only this enemy is left, so the gold check sees its reward alone.
        Play.removeEnemiesBut(enemy);
        enemy.stamina = 40;
        // Above the watcher at (19, 11), behind it, facing down at it
        Play.place(player, 19, 8);
        // No criticals and no player evasion keep every hit at exactly 17.
        MainGameScreen.critRate = 0;
        MainGameScreen.agility = 0;
        // One short of the level: the kill's 26 experience reaches level 2 with 26 - 1 = 25 left.
        MainGameScreen.exp = MainGameScreen.expNeeded - 1;
        int gold = MainGameScreen.gold, points = MainGameScreen.skillPoints, numbers = 0;
        // Fires every 20th step until the gold changes, giving up after 300.
        for (int i = 0; i < 300 && MainGameScreen.gold == gold; i++) {
            if (i % 20 == 0) {
                Play.press(Play.FIRE);
            } else {
                Play.frames(1);
            }
            Monster number = Play.find(-2);
            if (number != null) {
                // Kind 2's defense 5 off the player's attack 22
                assertEquals(17, number.actionId);
                numbers++;
            }
        }
        assertTrue(numbers > 0);
        assertFalse(enemy.active && enemy.type == 38);
        // Kind 2 gives 35 gold and 26 experience
        assertEquals(gold + 35, MainGameScreen.gold);
        assertEquals(2, MainGameScreen.level);
        assertEquals(25, MainGameScreen.exp);
        // Three stat points for each level gained.
        assertEquals(3, MainGameScreen.statPoints);
        assertEquals(points + 1, MainGameScreen.skillPoints);
        assertNotNull(Play.find(-5));
    }

    @Test
    public void thePlayersHitIsAttackLessDefenseAtLeastOneAndCriticalsMultiplyIt() throws Exception {
        Play.start();
        Monster enemy = Play.find(32);
        // Kind 0: stamina 60, defense 1, agility 1 (never evades)
        MainGameScreen.critRate = 0;
        MainGameScreen.attackTarget(enemy, 30);
        assertEquals(60 - 21, enemy.stamina);
        assertEquals(21, Play.find(-2).actionId);
        assertFalse(Play.find(-2).critical);
        assertEquals(7, enemy.aiState);
        Play.frames(9);
        MainGameScreen.critRate = 1000;
        MainGameScreen.attackTarget(enemy, 30);
        // critDamage 155 %
        assertEquals(39 - 32, enemy.stamina);
        assertEquals(32, Play.find(-2).actionId);
        assertTrue(Play.find(-2).critical);
        Play.frames(9);
        MainGameScreen.critRate = 0;
        // Attack 1 against defense 1 gives 0, raised to the minimum of 1.
        MainGameScreen.attack = 1;
        MainGameScreen.attackTarget(enemy, 30);
        assertEquals(6, enemy.stamina);
        assertEquals(1, Play.find(-2).actionId);
    }

    @Test
    public void aHitKnocksAChasingEnemyBack() throws Exception {
        Play.start();
        Sprite player = GameWorld.player;
        Monster enemy = Play.find(38);
        Play.removeEnemiesBut(enemy);
        // Kind 0's row: agility 1, so it never evades
        enemy.kind = 0;
        // Five tiles left of the watcher at (19, 11), facing it; it sees the player and comes
        Play.place(player, 14, 11);
        Play.hold(Play.RIGHT, 1);
        for (int i = 0; i < 10 && enemy.aiState != 1; i++) {
            Play.frames(1);
        }
        Play.press(Play.FIRE);
        for (int i = 0; i < 20 && enemy.aiState != 7; i++) {
            Play.frames(1);
        }
        assertEquals(7, enemy.aiState);
        int x = enemy.x;
        Play.frames(7);
        // Pushed away from the player (up to 42 pixels in 7 frames; the map's edge is near)
        assertTrue("moved by " + (enemy.x - x), enemy.x - x >= 20);
    }

    @Test
    public void anEnemyWithNoStaminaLeftDiesThoughHitAgain() throws Exception {
        Play.start();
        Monster enemy = Play.find(32);
        // One hit of 21 takes kind 0's last stamina; the player keeps shooting as fast as it can
        enemy.stamina = 21;
        MainGameScreen.critRate = 0;
        int gold = MainGameScreen.gold;
        for (int i = 0; i < 60 && MainGameScreen.gold == gold; i++) {
            if (i % 7 == 0) {
                MainGameScreen.attackTarget(enemy, 30);
            }
            Play.frames(1);
        }
        // Only the first hit that takes the last stamina pays: a dying enemy hit again gives its
        // 10 gold once.
        assertEquals(gold + 10, MainGameScreen.gold);
    }

    @Test
    public void aShotBreaksABreakable() throws Exception {
        Play.start();
        // Facing down at the breakable at (3, 12)
        Play.place(GameWorld.player, 3, 11);
        Monster crate = Play.find(50);
        Play.press(Play.FIRE);
        assertEquals(1, crate.actionId);
        Play.frames(8);
        assertFalse(crate.active && crate.type == 50);
    }

    // The enemy's attack frame with the enemy dy pixels below the player
    private static void hitPlayer(Monster enemy, int dy) {
        enemy.setX(GameWorld.player.x);
        enemy.setY(GameWorld.player.y + dy);
        MainGameScreen.onMonsterAttack(enemy);
    }

    @Test
    public void anEnemysHitIsItsAttackLessDefenseUnlessEvadedOrOutOfReach() throws Exception {
        Play.start();
        Sprite player = GameWorld.player;
        Monster enemy = Play.find(32);
        int full = player.stamina;
        // Kind 0's attack 8 against defense 5
        MainGameScreen.agility = 0;
        hitPlayer(enemy, 20);
        assertEquals(full - 3, player.stamina);
        assertEquals(3, Play.find(-3).actionId);
        assertEquals(6, player.actionId);
        Play.frames(9);
        MainGameScreen.defense = 100;
        hitPlayer(enemy, 20);
        // Defense 100 beats attack 8, so the hit does the minimum of 1.
        assertEquals(full - 4, player.stamina);
        Play.frames(9);
        // Agility 200 evades every hit: a "miss" label and no damage
        MainGameScreen.agility = 200;
        hitPlayer(enemy, 20);
        assertEquals(full - 4, player.stamina);
        assertNotNull(Play.find(-4));
        assertNull(Play.find(-3));
        // Out of reach (36 pixels) nothing happens
        MainGameScreen.agility = 0;
        hitPlayer(enemy, 36);
        assertEquals(full - 4, player.stamina);
        // The enemy that lines up swings from 5 tiles, and its hit reaches that far
        hitPlayer(Play.find(40), 70);
        // Defense is still 100, so this hit also does 1.
        assertEquals(full - 5, player.stamina);
    }

    @Test
    public void theBossHitsFromItsOwnReachAndKeepsItsWoundsWhileHidingAway() throws Exception {
        Play.start();
        GameWorld.loadMap(41, 2, 55, 50, 4, 0, false, 0);
        Play.frames(1);
        Sprite player = GameWorld.player;
        Monster boss = Play.find(38);
        Play.removeEnemiesBut(boss);
        MainGameScreen.agility = 0;
        // Every boss hit does only 1, so the player survives the wait.
        MainGameScreen.defense = 1000;
        // Standing still, the player is hit from the 50 pixels the boss attacks from
        int full = player.stamina;
        for (int i = 0; i < 100 && player.stamina == full; i++) {
            Play.frames(1);
        }
        assertEquals(full - 1, player.stamina);
        // Out of its reach up the corridor, it hides in the far corner, beyond the view, with its wounds
        boss.stamina = 3000;
        for (int i = 0; i < 80; i++) {
            // Re-placed every frame so the player stays out of the boss's reach for all 80 frames.
            Play.place(player, 54, 40);
            Play.frames(1);
        }
        assertEquals(4, boss.aiState);
        // Still the same object, not a new boss with fresh stamina.
        assertSame(boss, Play.find(38));
        assertEquals(3000, boss.stamina);
    }

    @Test
    public void experienceCarriesOverSeveralLevelsAndEachGivesThreeStatPointsAndOneSkillPoint() throws Exception {
        Play.start();
        // 50 * level * level to the next level
        int points = MainGameScreen.skillPoints;
        // 50 * 1 * 1 = 50 reaches level 2 and 50 * 2 * 2 = 200 reaches level 3, leaving 5; the
        // next level then needs 50 * 3 * 3 = 450.
        MainGameScreen.gainExp(50 + 200 + 5);
        assertEquals(3, MainGameScreen.level);
        assertEquals(5, MainGameScreen.exp);
        assertEquals(450, MainGameScreen.expNeeded);
        assertEquals(6, MainGameScreen.statPoints);
        assertEquals(points + 2, MainGameScreen.skillPoints);
        assertEquals(50 + 3 * 5, MainGameScreen.maxEnergy);
    }

    @Test
    public void aDroppedItemReachesTheBagUnlessTheBagIsFull() throws Exception {
        Play.start();
        Sprite player = GameWorld.player;
        // A full drop chance: kind 0 drops item 30
        MainGameScreen.dropBonus = 100;
        Monster enemy = Play.find(32);
        MainGameScreen.dropLoot(enemy);
        Monster item = Play.find(-6);
        assertEquals(30, item.actionId);
        player.setX(item.x);
        // 32 pixels above; holding down for 12 frames walks the player onto the item.
        player.setY(item.y - 32);
        Play.hold(Play.DOWN, 12);
        assertFalse(item.active);
        // Slots 0 and 1 hold the starting potions, so the item lands in slot 2.
        assertEquals(2, MainGameScreen.itemBag.findSlot(30));
        assertEquals(1, MenuTest.toast());
        // Every slot taken by another item
        for (int id = 6; id < 27; id++) {
            assertTrue(MainGameScreen.itemBag.addItem(id));
        }
        enemy = Play.find(33);
        MainGameScreen.dropLoot(enemy);
        item = Play.find(-6);
        assertEquals(31, item.actionId);
        player.setX(item.x);
        player.setY(item.y - 32);
        Play.hold(Play.DOWN, 12);
        assertTrue(item.active);
        assertEquals(-1, MainGameScreen.itemBag.findSlot(31));
        assertEquals(3, MenuTest.toast());
    }

    @Test
    public void learntSkillsOnKeysOneAndThreeHoldAndDrainAnEnemy() throws Exception {
        Play.start();
        Sprite player = GameWorld.player;
        Monster enemy = Play.find(38);
        Play.removeEnemiesBut(enemy);
        // Kind 0's row: agility 1, so it never evades, and 10 gold
        enemy.kind = 0;
        MainGameScreen.critRate = 0;
        // Three tiles left of the watcher at (19, 11), facing it; it sees the player and comes
        Play.place(player, 16, 11);
        Play.hold(Play.RIGHT, 1);
        Play.frames(3);
        // Learns skills 13 and 14 without spending skill points.
        GameData.skillLevels[13] = 1;
        GameData.skillLevels[14] = 1;
        MainGameScreen.setSkillShortcut(0, 13);
        MainGameScreen.setSkillShortcut(1, 14);
        // 49 and 51 are Canvas.KEY_NUM1 and KEY_NUM3, the keys for shortcut slots 0 and 1. This
        // skill costs 12 energy, the drain 20.
        Play.press(49);
        assertEquals(9, enemy.aiState);
        assertEquals(0, enemy.phase);
        assertEquals(MainGameScreen.maxEnergy - 12, MainGameScreen.energy);
        assertEquals(36, player.actionId);
        assertNotNull(Play.find(16));
        // Held about 3 * 10 frames at skill level 1, without moving
        int x = enemy.x, y = enemy.y;
        boolean moved = false;
        for (int i = 0; i < 28; i++) {
            if (i == 10) {
                Play.press(Play.FIRE);
            } else {
                Play.frames(1);
            }
            assertEquals(9, enemy.aiState);
            moved |= enemy.x != x || enemy.y != y;
        }
        // A shot hurts it and it stays held
        assertEquals(200 - 21, enemy.stamina);
        // Released soon after (the enemies stand still while the player's shot leaves)
        for (int i = 0; i < 10 && enemy.aiState == 9; i++) {
            Play.frames(1);
        }
        assertEquals(1, enemy.aiState);
        assertEquals(-1, enemy.phase);
        // The drain takes 20 / 10 stamina a frame until the enemy dies
        Play.press(51);
        assertEquals(1, enemy.phase);
        assertEquals(MainGameScreen.maxEnergy - 32, MainGameScreen.energy);
        for (int i = 0; i < 5; i++) {
            int stamina = enemy.stamina;
            Play.frames(1);
            assertEquals(stamina - 2, enemy.stamina);
        }
        // A second drain takes the place of the first one's effect
        Play.frames(9);
        Play.press(51);
        int gold = MainGameScreen.gold;
        // Two frames of 2 stamina each kill it.
        enemy.stamina = 4;
        Play.frames(2);
        assertFalse(enemy.active && enemy.type == 38);
        assertNull(Play.find(17));
        assertEquals(gold + 10, MainGameScreen.gold);
        assertFalse("the held enemy moved", moved);
    }

    @Test
    public void itemsOnStarAndHashRestoreHpAndEn() throws Exception {
        Play.start();
        Sprite player = GameWorld.player;
        // A new game puts the small HP potion (80) on '*' and the small EN potion (30) on '#'
        player.stamina = 50;
        // 42 and 35 are Canvas.KEY_STAR and KEY_POUND. 50 + 80 = 130, and one of five potions is
        // used.
        Play.press(42);
        assertEquals(130, player.stamina);
        assertEquals(4, MainGameScreen.itemBag.countAt(0));
        MainGameScreen.energy = MainGameScreen.maxEnergy - 10;
        Play.press(35);
        // Energy is capped: maxEnergy - 10 + 30 ends at maxEnergy.
        assertEquals(MainGameScreen.maxEnergy, MainGameScreen.energy);
        assertEquals(4, MainGameScreen.itemBag.countAt(1));
        // With none left the key does nothing
        for (int i = 0; i < 4; i++) {
            Play.press(42);
        }
        player.stamina = 50;
        Play.press(42);
        assertEquals(50, player.stamina);
    }

    @Test
    public void atNoHpThePlayerWakesOnTheFirstMapWithFullHpAndEn() throws Exception {
        Play.start();
        Sprite player = GameWorld.player;
        Play.removeEnemiesBut(Play.find(38));
        // Two rows below the watcher at (19, 11), which sees the player and attacks
        Play.place(player, 19, 13);
        player.stamina = 1;
        MainGameScreen.energy = 0;
        MainGameScreen.agility = 0;
        for (int i = 0; i < 200 && MainGameScreen.dialogState == 0; i++) {
            Play.frames(1);
        }
        assertEquals(13, MenuScreen.screenId);
        assertEquals(1, GameWorld.currentMap);
        // Tile (10, 9) at 16 pixels a tile, plus 8 for the tile's centre.
        assertEquals(10 * TS + 8, player.x);
        assertEquals(9 * TS + 8, player.y);
        assertEquals(player.maxStamina, player.stamina);
        assertEquals(MainGameScreen.maxEnergy, MainGameScreen.energy);
        Play.press(Play.FIRE);
        assertEquals(0, MainGameScreen.dialogState);
    }
}
