import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The pause menu's seven tabs, driven from play with keys. */
public class MenuTest {
    /** Opens the pause menu from play and moves into the given tab. */
    static void openTab(int tab) {
        // Soft-left opens the pause menu (dialogState 1) with focus on the tab strip. Each right
        // moves one tab, and fire enters it, handing focus to the tab's contents.
        Play.press(Play.SOFT_LEFT);
        assertEquals(1, MainGameScreen.dialogState);
        for (int i = 0; i < tab; i++) {
            Play.press(Play.RIGHT);
        }
        Play.press(Play.FIRE);
        assertEquals(tab, MenuScreen.screenId);
        assertFalse(MenuScreen.tabStripFocused);
    }

    /** The text of the open prompt. */
    static String prompt() {
        StringBuffer text = new StringBuffer();
        // With no prompt open the text is empty rather than an exception.
        for (int i = 0; MenuScreen.promptLines != null && i < MenuScreen.promptLines.length; i++) {
            text.append(MenuScreen.promptLines[i]);
        }
        return text.toString();
    }

    /** The text of the scrolling text box (its lines joined). */
    static String boxText() throws Exception {
        String[] lines = MainGameScreen.dialogLines;
        StringBuffer text = new StringBuffer();
        // The box keeps its text as laid-out lines. Joined, they give the source text without its
        // '|' breaks, so the expected texts below drop every '|'.
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    /** The toast on screen, or -1. */
    static int toast() {
        // A toast code counts only while its timer runs, so an expired toast reads as -1.
        return MainGameScreen.toastTimer > 0 ? MainGameScreen.toastCode : -1;
    }

    static boolean saved() {
        try {
            // Opening without create fails when no save exists, and any exception is taken as "no
            // save".
            RecordStore.openRecordStore("save", false).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void statusTabSpendsPointsOnlyOnYes() throws Exception {
        Play.newGame(1);
        MainGameScreen.statPoints = 3;
        int attack = MainGameScreen.attack, baseDefense = MainGameScreen.baseDefense, maxHealth = GameWorld.player.maxStamina;
        openTab(0);
        // Right, right puts two points on the first stat, down moves to the second, and right puts
        // the third there: 3 spent, none left.
        Play.keys(new int[] {Play.RIGHT, Play.RIGHT, Play.DOWN, Play.RIGHT});
        assertEquals(0, MainGameScreen.statPoints);
        // No points left: right adds nothing; left takes a pending point back
        Play.press(Play.RIGHT);
        // The count stays at 1, because with no free points right adds nothing.
        assertEquals(1, MainGameScreen.dialog.pendingCounts[1]);
        Play.press(Play.LEFT);
        assertEquals(0, MainGameScreen.dialog.pendingCounts[1]);
        // Taking the pending point back returns it to the pool, and the next right spends it
        // again.
        assertEquals(1, MainGameScreen.statPoints);
        Play.press(Play.RIGHT);
        // "No" keeps the points pending and the base figures as they were
        Play.press(Play.FIRE);
        // Fire asks for confirmation, and answer 1 is "No".
        assertEquals(GameData.systemMessages[1], MenuScreen.questionLines[0]);
        Play.answer(1);
        assertEquals(baseDefense, MainGameScreen.baseDefense);
        assertEquals(2, MainGameScreen.dialog.pendingCounts[0]);
        Play.press(Play.FIRE);
        Play.answer(0);
        // Together the pending 2 + 1 points give attack +2, max HP +20 and base defense +1, and
        // the pending counts clear.
        assertEquals(baseDefense + 1, MainGameScreen.baseDefense);
        assertEquals(attack + 2, MainGameScreen.attack);
        assertEquals(maxHealth + 20, GameWorld.player.maxStamina);
        assertEquals(0, MainGameScreen.dialog.pendingCounts[0]);
        // Back leaves the tab, back again resumes play
        Play.press(Play.SOFT_RIGHT);
        assertTrue(MenuScreen.tabStripFocused);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(0, MainGameScreen.dialogState);
    }

    @Test
    public void itemsTabUsesSetsAShortcutAndDrops() throws Exception {
        Play.newGame(1);
        GameWorld.player.stamina = 10;
        openTab(1);
        // Slot 0: five small HP potions, used
        Play.press(Play.FIRE);
        Play.answer(0);
        Play.answer(0);
        // itemData holds three values per item, with the effect at index id * 3 + 1. Item 0
        // restores itemData[1], and item 6 below uses itemData[19].
        assertEquals(10 + GameData.itemData[1], GameWorld.player.stamina);
        assertEquals(4, MainGameScreen.itemBag.countAt(0));
        // Slot 1: EN potions, set on the * shortcut, then one dropped
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        // Answer 1 is the shortcut action and answer 2 below is the drop. The * key's shortcut is
        // index 4.
        Play.answer(1);
        Play.answer(0);
        assertEquals(3, MainGameScreen.shortcuts[4]);
        Play.press(Play.FIRE);
        Play.answer(2);
        Play.answer(0);
        assertEquals(4, MainGameScreen.itemBag.countAt(1));
    }

    @Test
    public void gemInlayNeedsAHoleAndChargesOneHundred() throws Exception {
        Play.newGame(1);
        // The gem lands in bag slot 2, after the two starting stacks.
        MainGameScreen.itemBag.addItem(6);
        openTab(1);
        // Slot 2: a gem, offered the slots with the empty helmet slot first; the weapon has no hole
        Play.keys(new int[] {Play.RIGHT, Play.RIGHT});
        Play.press(Play.FIRE);
        Play.answer(0);
        // Left moves from the first offered slot to the weapon slot, index 0.
        Play.press(Play.LEFT);
        Play.press(Play.FIRE);
        assertEquals(GameData.inlayTexts[2], prompt());
        Play.answer(0);
        // A one-hole weapon, but gold below 100
        MainGameScreen.equipSlots[0][0] = 1;
        MainGameScreen.gold = 99;
        Play.press(Play.FIRE);
        Play.answer(0);
        assertEquals(GameData.inlayTexts[4], prompt());
        Play.answer(0);
        // A refusal leaves the gem in the bag and the hole empty.
        assertEquals(6, MainGameScreen.itemBag.itemAt(2));
        assertEquals(-1, MainGameScreen.equipSlots[0][1]);
        // With the gold the gem goes in for 100 and raises max HP
        MainGameScreen.gold = 500;
        int maxHealth = GameWorld.player.maxStamina;
        Play.press(Play.FIRE);
        Play.answer(0);
        // The inlay runs over several frames, and 20 let it finish before the checks.
        Play.frames(20);
        assertEquals(6, MainGameScreen.equipSlots[0][1]);
        // 500 - 100 = 400.
        assertEquals(400, MainGameScreen.gold);
        assertEquals(-1, MainGameScreen.itemBag.itemAt(2));
        assertEquals(maxHealth + GameData.itemData[6 * 3 + 1], GameWorld.player.maxStamina);
        Play.answer(0);
        // The closing answer returns the tab to its list, subState 0.
        assertEquals(0, MenuScreen.subState);
    }

    @Test
    public void equipmentTabTakesOffPutsOnDescribesSortsAndDrops() throws Exception {
        Play.newGame(1);
        MainGameScreen.addBagItem(26);
        MainGameScreen.addBagItem(10);
        int baseAttack = MainGameScreen.baseAttack, agility = MainGameScreen.agility;
        openTab(2);
        // An empty slot offers nothing
        Play.press(Play.FIRE);
        assertEquals(0, MenuScreen.subState);
        Play.press(Play.LEFT);
        Play.press(Play.FIRE);
        Play.answer(0);
        // Answer 0 on a worn item describes it in the text box, subState 3.
        assertEquals(3, MenuScreen.subState);
        assertTrue(boxText().indexOf("\u653b\u51fb\uff1a12") >= 0);
        Play.press(Play.FIRE);
        // Taken off into the first free bag entry
        Play.press(Play.FIRE);
        Play.answer(1);
        assertEquals(-1, MainGameScreen.equipSlots[0][0]);
        // Bag entries 0 and 1 hold ids 26 and 10, so the weapon, id 0, goes to entry 2 and attack
        // falls back to baseAttack.
        assertEquals(0, MainGameScreen.equipBag[2][0]);
        assertEquals(baseAttack, MainGameScreen.attack);
        // Into the bag: sorted by id
        Play.keys(new int[] {Play.DOWN, Play.DOWN});
        assertEquals(1, MenuScreen.subState);
        Play.press(Play.FIRE);
        Play.answer(2);
        assertEquals(0, MainGameScreen.equipBag[0][0]);
        assertEquals(10, MainGameScreen.equipBag[1][0]);
        assertEquals(26, MainGameScreen.equipBag[2][0]);
        // Described from the bag
        Play.keys(new int[] {Play.RIGHT, Play.RIGHT});
        Play.press(Play.FIRE);
        Play.answer(1);
        // Answer 1 on a bag entry describes it in subState 6, and soft-right closes that view.
        assertEquals(6, MenuScreen.subState);
        assertTrue(boxText().indexOf("\u978b\u5b50") >= 0);
        Play.press(Play.SOFT_RIGHT);
        // Put on: the shoes go to slot 3 and the cursor follows them there
        Play.press(Play.FIRE);
        // Right, right left the cursor on bag entry 2, id 26. Answer 0 puts it on.
        Play.answer(0);
        assertEquals(26, MainGameScreen.equipSlots[3][0]);
        assertEquals(-1, MainGameScreen.equipBag[2][0]);
        assertEquals(0, MenuScreen.subState);
        assertEquals(3, MenuScreen.cursorIndex);
        // Each equipment has nine stats, so index 26 * 9 + 3 = 237 is item 26's agility, and 3 * 9
        // + 1 below is item 3's attack.
        assertEquals(agility + GameData.equipmentStats[26 * 9 + 3], MainGameScreen.agility);
        // Dropped after "yes"
        Play.press(Play.DOWN);
        // One down reaches bag entry 0, and answer 3 is drop.
        Play.press(Play.FIRE);
        Play.answer(3);
        assertEquals(GameData.equipMessages[1], MenuScreen.questionLines[0]);
        Play.answer(0);
        assertEquals(-1, MainGameScreen.equipBag[0][0]);
        // Dropping empties the entry without moving later entries up.
        assertEquals(10, MainGameScreen.equipBag[1][0]);
    }

    @Test
    public void equipmentSwapNeedsRoomToTakeOffButNotToPutOn() throws Exception {
        Play.newGame(1);
        for (int i = 0; i < GameData.equipmentCapacity; i++) {
            MainGameScreen.equipBag[i][0] = 3;
        }
        // With every bag entry filled, equipItem(0) reports false.
        assertFalse(MainGameScreen.equipItem(0));
        openTab(2);
        Play.press(Play.LEFT);
        Play.press(Play.FIRE);
        Play.answer(1);
        // Take-off is refused with equipMessages[0], and the weapon stays on.
        assertEquals(GameData.equipMessages[0], prompt());
        assertEquals(0, MainGameScreen.equipSlots[0][0]);
        Play.press(Play.FIRE);
        assertEquals(0, MenuScreen.subState);
        // Putting on swaps with the slot in place, full bag or not
        Play.keys(new int[] {Play.DOWN, Play.DOWN});
        Play.press(Play.FIRE);
        Play.answer(0);
        assertEquals(3, MainGameScreen.equipSlots[0][0]);
        // The worn weapon, id 0, takes the bag entry the new item left.
        assertEquals(0, MainGameScreen.equipBag[0][0]);
        assertEquals(MainGameScreen.baseAttack + GameData.equipmentStats[3 * 9 + 1], MainGameScreen.attack);
    }

    @Test
    public void skillsTabLearnsDescribesSetsAndRefuses() throws Exception {
        Play.newGame(1);
        MainGameScreen.skillPoints = 1;
        int attack = MainGameScreen.attack;
        openTab(3);
        // Skill 0 (passive): described, learnt with the one point, then refused for lack of points
        Play.press(Play.FIRE);
        // A passive skill's menu has two entries. An active one below has three, the third setting
        // a shortcut.
        assertEquals(2, MenuScreen.promptLines.length);
        Play.answer(1);
        assertEquals(2, MenuScreen.subState);
        assertEquals(GameData.skillTexts[1].replace("|", ""), boxText());
        Play.press(Play.FIRE);
        // Fire closes the description and fire reopens the menu, then the two answers learn and
        // confirm.
        Play.press(Play.FIRE);
        Play.answer(0);
        Play.answer(0);
        assertEquals(1, GameData.skillLevels[0]);
        assertEquals(0, MainGameScreen.skillPoints);
        // Level 1 of skill 0 adds skillValues[0] to attack.
        assertEquals(attack + GameData.skillValues[0], MainGameScreen.attack);
        Play.press(Play.FIRE);
        Play.answer(0);
        assertEquals(GameData.skillMessages[1], prompt());
        Play.answer(0);
        assertEquals(1, GameData.skillLevels[0]);
        // Row 1, column 1 (skill 6) needs skill 1 first
        MainGameScreen.skillPoints = 1;
        Play.keys(new int[] {Play.DOWN, Play.RIGHT});
        Play.press(Play.FIRE);
        Play.answer(0);
        assertEquals(GameData.skillMessages[0], prompt());
        Play.answer(0);
        // The refusal keeps both the level and the point.
        assertEquals(0, GameData.skillLevels[6]);
        assertEquals(1, MainGameScreen.skillPoints);
        // At level 9 it learns no more
        GameData.skillLevels[1] = 1;
        GameData.skillLevels[6] = 9;
        // With the prerequisite met, level 9 is the cap and brings skillMessages[2].
        Play.press(Play.FIRE);
        Play.answer(0);
        assertEquals(GameData.skillMessages[2], prompt());
        Play.answer(0);
        assertEquals(1, MainGameScreen.skillPoints);
        // Row 0, column 3: the active skill 2 goes on a shortcut only once learnt
        Play.keys(new int[] {Play.UP, Play.RIGHT});
        Play.press(Play.FIRE);
        assertEquals(3, MenuScreen.promptLines.length);
        Play.answer(2);
        // Setting a shortcut before learning is refused with skillMessages[4].
        assertEquals(GameData.skillMessages[4], prompt());
        Play.answer(0);
        Play.press(Play.FIRE);
        Play.answer(0);
        Play.answer(0);
        assertEquals(1, GameData.skillLevels[2]);
        Play.press(Play.FIRE);
        Play.answer(2);
        // Answer 1 in the shortcut list picks shortcut 1, which then holds skill id 2.
        Play.answer(1);
        assertEquals(2, MainGameScreen.shortcuts[1]);
    }

    @Test
    public void mapTabDrawsTheMinimapAndGivesFocusBack() throws Exception {
        Play.newGame(1);
        openTab(4);
        // With nothing to scroll, focus returns to the strip after one frame.
        Play.frames(1);
        assertTrue(MenuScreen.tabStripFocused);
        int w = MainGameScreen.minimap.getWidth(), h = MainGameScreen.minimap.getHeight();
        // The minimap has three pixels per tile column.
        assertEquals(GameWorld.tileCols * 3, w);
        int[] map = new int[w * h];
        MainGameScreen.minimap.getRGB(map, 0, w, 0, 0, w, h);
        // The same size as Play.screen, 176 × 220.
        int[] screen = new int[176 * 220];
        Play.screen.getRGB(screen, 0, 176, 0, 0, 176, 220);
        // Every open-tile pixel of the minimap is on screen, but for the blinking player dot
        assertTrue(Math.abs(count(map, 0xd0d0b0) - count(screen, 0xd0d0b0)) <= 9);
    }

    static int count(int[] pixels, int colour) {
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is masked off so only the RGB value is compared.
            if ((pixels[i] & 0xffffff) == colour) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void storyTabShowsItsStepAndScrollsOnlyWhenItMust() throws Exception {
        Play.newGame(1);
        openTab(5);
        assertEquals(GameData.storyTexts[3].replace("|", ""), boxText());
        // The text fits: focus goes straight back to the tab strip
        Play.frames(1);
        assertTrue(MenuScreen.tabStripFocused);
        String text = GameData.storyTexts[3];
        try {
            // Three copies joined by '|' overflow the box. Left then right reopens the tab so the
            // new text is laid out, and fire enters it.
            GameData.storyTexts[3] = text + "|" + text + "|" + text;
            Play.press(Play.LEFT);
            Play.press(Play.RIGHT);
            Play.press(Play.FIRE);
            assertTrue(MainGameScreen.hasMoreBelow);
            assertFalse(MainGameScreen.hasMoreAbove);
            Play.press(Play.DOWN);
            assertTrue(MainGameScreen.hasMoreAbove);
            assertFalse(MenuScreen.tabStripFocused);
            Play.press(Play.UP);
            assertFalse(MainGameScreen.hasMoreAbove);
            assertFalse(MenuScreen.tabStripFocused);
            // Up at the top hands focus back to the strip
            Play.press(Play.UP);
            assertTrue(MenuScreen.tabStripFocused);
        } finally {
            // storyTexts is shared static data, so it is restored even when an assertion fails.
            GameData.storyTexts[3] = text;
        }
    }

    @Test
    public void systemTabVolumeHelpSaveLockAndExit() throws Exception {
        Play.newGame(1);
        MainGameScreen.volume = 3;
        MainGameScreen.running = true;
        openTab(6);
        // Two downs reach the volume row. Fire starts adjusting, and left lowers 3 to 2.
        Play.keys(new int[] {Play.DOWN, Play.DOWN, Play.FIRE, Play.LEFT});
        assertEquals(2, MainGameScreen.volume);
        Play.keys(new int[] {Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.RIGHT});
        // Four rights from 2 stop at 5, the top volume.
        assertEquals(5, MainGameScreen.volume);
        // Fire ends adjusting, down moves to help, and fire opens it.
        Play.keys(new int[] {Play.FIRE, Play.DOWN, Play.FIRE});
        // The help text scrolls both ways
        assertEquals(2, MenuScreen.subState);
        assertTrue(MainGameScreen.hasMoreBelow);
        Play.keys(new int[] {Play.DOWN, Play.DOWN});
        assertTrue(MainGameScreen.hasMoreAbove);
        Play.press(Play.UP);
        Play.press(Play.UP);
        assertFalse(MainGameScreen.hasMoreAbove);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(0, MenuScreen.subState);
        // Saving is locked without the purchase: refused, nothing saved
        Play.keys(new int[] {Play.UP, Play.UP, Play.FIRE});
        // newGame sets billing to unpaid, so save shows toast 5 and writes nothing.
        assertEquals(5, toast());
        assertFalse(MainGameScreen.unlockSave);
        assertFalse(saved());
        assertEquals(0, MenuScreen.subState);
        // Exit: "no" stays, "yes" ends the game
        try {
            // Three downs from save reach exit, and answer 1 is "no".
            Play.keys(new int[] {Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE});
            Play.answer(1);
            assertTrue(MainGameScreen.running);
            Play.press(Play.FIRE);
            Play.answer(0);
            assertFalse(MainGameScreen.running);
        } finally {
            // running is static, so it is restored for later tests.
            MainGameScreen.running = true;
        }
    }
}
