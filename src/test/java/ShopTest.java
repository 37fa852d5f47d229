/*
 * Plays the shop and inn through their NPCs, reached by holding a direction from the start, and
 * checks gold, bag contents, saving, the opening story question and the special menu. Each test
 * begins with Play.newGame, which deletes the save and resets the shared static state, so results
 * do not depend on test order. The helpers shop, inn and pick send keys and wait out the prompt
 * animations, and count reads a stack through findSlot. Tests that turn the paid billing flag on
 * turn it off again in a finally block, so later tests run unpaid.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The shop and inn reached through their NPCs, saving, the story question and the special menu. */
public class ShopTest {
    /** Walks from the start to the shop NPC, talks and picks an entry of the shop's list. */
    static void shop(int entry) {
        // Forty frames of holding right walk the player to the shop NPC, and FIRE talks, opening
        // the shop's list on screen 8.
        Play.hold(Play.RIGHT, 40);
        Play.press(Play.FIRE);
        assertEquals(8, MenuScreen.screenId);
        Play.answer(entry);
        // List entries 0 to 4 open screens 9, 10, 12, 17 and 20, which the tests below use to buy
        // items, sell items, sell equipment, exchange tickets and draw the lottery.
        assertEquals(new int[] {9, 10, 12, 17, 20}[entry], MenuScreen.screenId);
    }

    static void inn(int entry) {
        // The inn NPC lies to the left of the start; its list is screen 15, where entry 0 rests
        // and entry 1 saves.
        Play.hold(Play.LEFT, 40);
        Play.press(Play.FIRE);
        assertEquals(15, MenuScreen.screenId);
        Play.answer(entry);
    }

    /** Opens the quantity picker on the cell, raises it `ups` times, lowers it `downs` times and confirms. */
    static void pick(int ups, int downs) {
        Play.press(Play.FIRE);
        // Four frames let the picker open before the raises, and twelve frames after FIRE let it
        // close, as in Play.answer.
        Play.frames(4);
        for (int i = 0; i < ups; i++) {
            Play.press(Play.UP);
        }
        for (int i = 0; i < downs; i++) {
            Play.press(Play.DOWN);
        }
        Play.press(Play.FIRE);
        Play.frames(12);
    }

    static int count(int itemId) {
        int slot = MainGameScreen.itemBag.findSlot(itemId);
        // A missing item has slot -1, so it counts as 0 instead of asking countAt for slot -1.
        return slot == -1 ? 0 : MainGameScreen.itemBag.countAt(slot);
    }

    @Test
    public void buyingKeepsWithinGoldAndTheStackOf99() throws Exception {
        Play.newGame(1);
        MainGameScreen.gold = 250;
        shop(0);
        // Item 0 costs 60: 250 gold pays for 4 at most
        pick(6, 1);
        // Six raises stop at 4 and one lower leaves 3, so 180 gold is paid, and the count of 8
        // means a new game starts with five of item 0.
        assertEquals(250 - 3 * 60, MainGameScreen.gold);
        assertEquals(8, count(0));
        // 97 owned: 2 more fill the stack whatever the gold
        MainGameScreen.itemBag.counts[0] = 97;
        MainGameScreen.gold = 10000;
        pick(5, 0);
        assertEquals(99, count(0));
        assertEquals(10000 - 2 * 60, MainGameScreen.gold);
        // Refused: a full stack, too little gold, no room in the bag
        Play.press(Play.FIRE);
        // The full stack is refused with shopTexts[1], then 59 gold, one short of the price of 60,
        // with shopTexts[0].
        assertEquals(GameData.shopTexts[1], MenuTest.prompt());
        Play.answer(0);
        MainGameScreen.gold = 59;
        Play.press(Play.FIRE);
        assertEquals(GameData.shopTexts[0], MenuTest.prompt());
        Play.answer(0);
        MainGameScreen.gold = 10000;
        // Slots 2 onward get one item 30 each, so no slot is empty and item 1 in the next cell,
        // which is not held, is refused with shopTexts[9] and no gold is taken.
        for (int i = 2; i < GameData.itemCapacity; i++) {
            MainGameScreen.itemBag.ids[i] = 30;
            MainGameScreen.itemBag.counts[i] = 1;
        }
        Play.press(Play.RIGHT);
        pick(0, 0);
        assertEquals(GameData.shopTexts[9], MenuTest.prompt());
        assertEquals(10000, MainGameScreen.gold);
        assertEquals(0, count(1));
        Play.answer(0);
        // Back to the shop's list, then back to play
        Play.press(Play.SOFT_RIGHT);
        // The first back returns to the list on screen 8; after four frames the second closes the
        // shop into play.
        assertEquals(8, MenuScreen.screenId);
        Play.frames(4);
        Play.press(Play.SOFT_RIGHT);
        Play.frames(4);
        assertEquals(0, MainGameScreen.dialogState);
    }

    @Test
    public void sellingPaysHalfThePriceUpToTheWholeStack() throws Exception {
        Play.newGame(1);
        shop(1);
        // Items sell for 30, half the buying price of 60: one raise sells 2 of the 5 potions, and
        // nine raises stop at the 3 left, emptying slot 0.
        pick(1, 0);
        assertEquals(500 + 2 * 30, MainGameScreen.gold);
        assertEquals(3, count(0));
        pick(9, 0);
        assertEquals(500 + 5 * 30, MainGameScreen.gold);
        assertEquals(-1, MainGameScreen.itemBag.itemAt(0));
    }

    @Test
    public void equipmentSellsForHalfItsGroupPriceAfterYes() throws Exception {
        Play.newGame(1);
        // Equipment 3 takes the first equipment entry; answer 1 shows its description, one FIRE
        // closes the box and the next reopens the choices, where answer 0 sells.
        MainGameScreen.addBagItem(3);
        shop(2);
        Play.press(Play.FIRE);
        Play.answer(1);
        assertTrue(MenuTest.boxText().indexOf("\u653b\u51fb\uff1a30") >= 0);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        Play.answer(0);
        // The question names the price 1500; answer 1 keeps both the item and the gold, and the
        // later "yes" pays the full 1500.
        assertTrue(MenuScreen.questionLines[0].indexOf("1500") >= 0);
        Play.answer(1);
        assertEquals(3, MainGameScreen.equipBag[0][0]);
        assertEquals(500, MainGameScreen.gold);
        Play.press(Play.FIRE);
        Play.answer(0);
        Play.answer(0);
        assertEquals(500 + 1500, MainGameScreen.gold);
        assertEquals(-1, MainGameScreen.equipBag[0][0]);
    }

    @Test
    public void ticketsBoughtInTheSpecialMenuExchangeForAGemOnlyWhenThereAreEnough() throws Exception {
        Play.newGame(1);
        try {
            // Row 6: ten exchange tickets, a purchase
            Billing.setPaidForTest(true);
            MenuTest.openTab(6);
            // FIRE opens the special menu, six downs reach row 6, and its purchase gives ten of
            // item 38.
            Play.keys(new int[] {Play.FIRE, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE});
        } finally {
            Billing.setPaidForTest(false);
        }
        assertEquals(10, count(38));
        // Two backs close the special menu and the system tab before the walk to the shop.
        Play.keys(new int[] {Play.SOFT_RIGHT, Play.SOFT_RIGHT});
        Play.frames(4);
        assertEquals(0, MainGameScreen.dialogState);
        shop(3);
        // A full bag refuses the gem and keeps the tickets
        int empty = MainGameScreen.itemBag.findSlot(-1);
        // The first free slot is kept, then one of each item not yet held, skipping gem 24, is
        // added until no slot is free, so the gem has no slot to go into.
        for (int id = 0; MainGameScreen.itemBag.findSlot(-1) != -1; id++) {
            if (id != 24 && count(id) == 0) {
                MainGameScreen.itemBag.addItem(id);
            }
        }
        Play.press(Play.FIRE);
        Play.answer(0);
        assertEquals(GameData.shopTexts[9], MenuTest.prompt());
        Play.answer(0);
        assertEquals(10, count(38));
        // Each item added above holds one, so a single removal per slot frees them all again.
        for (int slot = empty; slot < GameData.itemCapacity; slot++) {
            MainGameScreen.itemBag.removeOneAt(slot);
        }
        // Gem 24 costs 5 tickets: two exchanges, then too few
        for (int i = 0; i < 2; i++) {
            // The second gem stacks on the first, using all ten tickets.
            Play.press(Play.FIRE);
            Play.answer(0);
        }
        assertEquals(0, count(38));
        assertEquals(2, count(24));
        Play.press(Play.FIRE);
        Play.answer(0);
        assertEquals(GameData.shopTexts[6], MenuTest.prompt());
        Play.answer(0);
        assertEquals(2, count(24));
    }

    @Test
    public void lotteryRefusesWithoutGoldAndWinsIntoTheBagOrAtTheFeet() throws Exception {
        Play.newGame(1);
        shop(4);
        // With 500 gold the draw is refused with toast 5 and control returns to the list on screen
        // 8, so answer 4 picks the lottery again.
        Play.press(Play.FIRE);
        assertEquals(8, MenuScreen.screenId);
        assertEquals(5, MenuTest.toast());
        assertEquals(500, MainGameScreen.gold);
        assertEquals(-1, MainGameScreen.equipBag[0][0]);
        // 30000 gold: a prize from the pool, saved with the gold spent
        MainGameScreen.gold = 30000;
        Play.answer(4);
        Play.press(Play.FIRE);
        Play.frames(12);
        assertEquals(0, MainGameScreen.gold);
        assertTrue(inPool(MainGameScreen.equipBag[0][0]));
        assertTrue(MenuTest.saved());
        Play.answer(0);
        // A full bag: the prize lies at the player's feet as a pickup
        for (int i = 0; i < GameData.equipmentCapacity; i++) {
            // With every equipment entry filled, the prize becomes a map object of type -7 whose
            // actionId holds the equipment id; the loop keeps the last such object found.
            MainGameScreen.equipBag[i][0] = 3;
        }
        MainGameScreen.gold = 30000;
        Play.press(Play.FIRE);
        Play.frames(12);
        assertEquals(0, MainGameScreen.gold);
        assertTrue(MenuTest.prompt().endsWith(GameData.lotteryTexts[5]));
        Sprite prize = null;
        for (int i = 1; i < GameWorld.sprites.length; i++) {
            Sprite s = GameWorld.sprites[i];
            if (s.active && s.type == -7) {
                prize = s;
            }
        }
        assertNotNull(prize);
        assertTrue(inPool(prize.actionId));
        assertEquals(GameWorld.player.x, prize.x);
        assertEquals(GameWorld.player.y, prize.y);
    }

    static boolean inPool(int equipId) {
        for (int i = 0; i < GameData.lotteryPool.length; i++) {
            if (GameData.lotteryPool[i] == equipId) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void restingAtTheInnRestoresHpAndEn() throws Exception {
        Play.newGame(1);
        GameWorld.player.stamina = 10;
        MainGameScreen.energy = 0;
        inn(0);
        // Resting returns straight to play with HP and EN at their maximums.
        assertEquals(0, MainGameScreen.dialogState);
        assertEquals(GameWorld.player.maxStamina, GameWorld.player.stamina);
        assertEquals(MainGameScreen.maxEnergy, MainGameScreen.energy);
    }

    @Test
    public void aSaveAtTheInnIsRestoredAtTheNextStart() throws Exception {
        Play.newGame(1);
        MainGameScreen.gold = 12345;
        MainGameScreen.level = 7;
        // recalcStats runs after the level is set so the figures derived from it are recomputed
        // before the save.
        MainGameScreen.recalcStats();
        MainGameScreen.addBagItem(14);
        GameData.skillLevels[3] = 2;
        GameWorld.player.stamina = 33;
        inn(1);
        int x = GameWorld.player.x, y = GameWorld.player.y;
        // Two frames after choosing to save, the save record exists.
        Play.frames(2);
        assertTrue(MenuTest.saved());
        Play.answer(0);
        Play.press(Play.SOFT_RIGHT);
        Play.frames(4);
        assertEquals(0, MainGameScreen.dialogState);
        // The game goes on and is left unsaved, then starts again
        Play.hold(Play.DOWN, 10);
        // The values are overwritten after the save, so the checks below can only pass if the
        // restart reads them back from it.
        MainGameScreen.gold = 0;
        MainGameScreen.level = 1;
        MainGameScreen.equipBag[0][0] = -1;
        GameData.skillLevels[3] = 0;
        Play.game = new MainGameScreen();
        Play.game.init();
        // With a save present, starting opens screen 13, and FIRE restores gold, level, equipment,
        // skill levels, HP, the map and the position.
        assertEquals(13, MenuScreen.screenId);
        Play.press(Play.FIRE);
        assertEquals(12345, MainGameScreen.gold);
        assertEquals(7, MainGameScreen.level);
        assertEquals(14, MainGameScreen.equipBag[0][0]);
        assertEquals(2, GameData.skillLevels[3]);
        assertEquals(33, GameWorld.player.stamina);
        assertEquals(1, GameWorld.currentMap);
        // Where the save was made, beside the inn keeper
        assertEquals(x, GameWorld.player.x);
        assertEquals(y, GameWorld.player.y);
        // Without a save the start is a new game
        Play.newGame(1);
        // newGame deletes the save first, so this start is fresh, with 500 gold and level 1.
        assertEquals(500, MainGameScreen.gold);
        assertEquals(1, MainGameScreen.level);
    }

    @Test
    public void theStoryQuestionMovesTheStoryAndTheStoryTabShowsIt() throws Exception {
        // Story step 0 makes the first world frame open the question on screen 16; "yes" gives
        // step 1 on map 1, shown in the story tab as storyTexts[3].
        Play.newGame(0);
        Play.frames(1);
        assertEquals(16, MenuScreen.screenId);
        Play.answer(0);
        assertEquals(1, Stats.storyStep);
        assertEquals(1, GameWorld.currentMap);
        Play.frames(5);
        assertEquals(0, MainGameScreen.dialogState);
        MenuTest.openTab(5);
        assertEquals(GameData.storyTexts[3].replace("|", ""), MenuTest.boxText());
        // "No": two steps on, and away to map 24
        Play.newGame(0);
        Play.frames(1);
        // Here step 2 shows storyTexts[5].
        Play.answer(1);
        assertEquals(2, Stats.storyStep);
        assertEquals(24, GameWorld.currentMap);
        MenuTest.openTab(5);
        assertEquals(GameData.storyTexts[5].replace("|", ""), MenuTest.boxText());
    }

    @Test
    public void specialMenuPurchasesAreRefusedAndGrantNothing() throws Exception {
        Play.newGame(1);
        MenuTest.openTab(6);
        Play.press(Play.FIRE);
        assertEquals(14, MenuScreen.screenId);
        // Row 5: gold +50000
        Play.keys(new int[] {Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE});
        // Unpaid, the gold purchase shows toast 5 and adds nothing, and buying from the featured
        // list on screen 18 gives no equipment and returns to screen 14.
        assertEquals(5, MenuTest.toast());
        assertEquals(500, MainGameScreen.gold);
        // Row 0: the featured equipment list
        Play.keys(new int[] {Play.UP, Play.UP, Play.UP, Play.UP, Play.UP, Play.FIRE});
        assertEquals(18, MenuScreen.screenId);
        Play.press(Play.FIRE);
        assertEquals(-1, MainGameScreen.equipBag[0][0]);
        assertEquals(14, MenuScreen.screenId);
    }

    @Test
    public void paidPurchasesGrantGoldEquipmentTheShopAndSaving() throws Exception {
        Play.newGame(1);
        try {
            Billing.setPaidForTest(true);
            MenuTest.openTab(6);
            // The three FIREs open the special menu, open the featured list and buy its first
            // entry, which lands in the first equipment entry.
            Play.keys(new int[] {Play.FIRE, Play.FIRE, Play.FIRE});
            assertEquals(GameData.featuredEquipment[0], MainGameScreen.equipBag[0][0]);
            assertEquals(14, MenuScreen.screenId);
            Play.keys(new int[] {Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE});
            assertEquals(500 + 50000, MainGameScreen.gold);
            // Row 7 buys the shop entry, then opens the shop
            Play.keys(new int[] {Play.DOWN, Play.DOWN, Play.FIRE});
            // The shop row first sells the unlock and stays on screen 14; pressing it again opens
            // the shop's list directly.
            assertTrue(MainGameScreen.unlockShop);
            assertEquals(14, MenuScreen.screenId);
            Play.press(Play.FIRE);
            assertEquals(8, MenuScreen.screenId);
            Play.frames(4);
            Play.press(Play.SOFT_RIGHT);
            Play.frames(4);
            assertEquals(0, MainGameScreen.dialogState);
            // Saving from the system tab: bought, then it saves
            MenuTest.openTab(6);
            // The save row first sells the unlock without saving; the second FIRE saves, and six
            // frames let the record be written.
            Play.keys(new int[] {Play.DOWN, Play.FIRE});
            assertTrue(MainGameScreen.unlockSave);
            assertFalse(MenuTest.saved());
            Play.press(Play.FIRE);
            Play.frames(6);
            assertTrue(MenuTest.saved());
        } finally {
            Billing.setPaidForTest(false);
        }
    }
}
