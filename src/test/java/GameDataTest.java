/*
 * Checks that GameData's static tables agree with one another: item types come from itemData, each
 * group of three equipment variants shares a slot and a price, and every id in the shop, exchange,
 * featured, lottery, map and drop lists indexes a real row. It also checks that skill tree cells
 * and their prerequisites point at existing skills.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameDataTest {
    @Test
    public void itemTypeAndEquipmentSlotComeFromTheirRows() {
        // itemTexts holds two strings per item, so half its length is the item count.
        for (int id = 0; id < GameData.itemTexts.length / 2; id++) {
            assertEquals(GameData.itemData[id * 3], GameData.getItemType(id));
        }
        // Pins one known row: item 38 has type 8.
        assertEquals(8, GameData.getItemType(38));
        for (int id = 0; id < GameData.equipmentNames.length; id++) {
            int slot = GameData.getEquipmentSlot(id);
            assertTrue(slot >= 0 && slot < 5);
            // The three quality variants of a group share one slot and one price
            assertEquals(GameData.getEquipmentSlot(id / 3 * 3), slot);
        }
        // One price per group of three variants.
        assertEquals(GameData.equipmentNames.length / 3, GameData.equipmentPrices.length);
    }

    @Test
    public void everyListedIdHasItsEntry() {
        // Rows are three wide in itemData and nine wide in equipmentStats.
        int items = GameData.itemData.length / 3, equipment = GameData.equipmentStats.length / 9;
        assertEquals(items * 2, GameData.itemTexts.length);
        assertEquals(equipment, GameData.equipmentNames.length);
        byte[][] itemLists = {GameData.shopItems, GameData.exchangeItems, GameData.featuredItems};
        for (int l = 0; l < itemLists.length; l++) {
            for (int i = 0; i < itemLists[l].length; i++) {
                assertTrue(itemLists[l][i] >= 0 && itemLists[l][i] < items);
            }
        }
        short[][] equipmentLists = {GameData.featuredEquipment, GameData.lotteryPool};
        for (int l = 0; l < equipmentLists.length; l++) {
            for (int i = 0; i < equipmentLists[l].length; i++) {
                assertTrue(equipmentLists[l][i] >= 0 && equipmentLists[l][i] < equipment);
            }
        }
        // mapLevels holds two values per map; each odd entry must be an equipment id.
        assertEquals(GameData.mapLevels.length / 2, GameData.visitedMaps.length);
        for (int i = 1; i < GameData.mapLevels.length; i += 2) {
            assertTrue(GameData.mapLevels[i] < equipment);
        }
        int skills = GameData.skillTexts.length / 2;
        assertEquals(skills * 4, GameData.skillData.length);
        assertEquals(skills * 9, GameData.skillValues.length);
        // The tree has 36 cells; -1 marks an empty one, and each prerequisite must name a cell
        // that holds a skill.
        for (int cell = 0; cell < 36; cell++) {
            assertTrue(GameData.skillTree[cell] < skills);
            for (int k = 0; k < GameData.skillPrerequisites[cell].length; k++) {
                assertTrue(GameData.skillTree[GameData.skillPrerequisites[cell][k]] != -1);
            }
        }
        for (int kind = 0; kind < GameData.monsterStats.length / 9; kind++) {
            // Column 8 of each nine-wide monster row is the item it drops.
            int drop = GameData.monsterStats[kind * 9 + 8];
            assertTrue(drop < items);
        }
    }
}
