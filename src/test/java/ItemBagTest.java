/*
 * Checks the item bag's limits: a stack holds at most 99 of an item, a full bag takes no new item,
 * and a slot emptied by removal is where the next new item goes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ItemBagTest {
    @Test
    public void stacksStopAtNinetyNineAndSlotsAtCapacity() {
        ItemBag bag = new ItemBag();
        for (int i = 0; i < 99; i++) {
            assertTrue(bag.addItem(0));
        }
        assertEquals(99, bag.countAt(0));
        // A full stack takes no more and opens no second stack of the same item
        assertFalse(bag.addItem(0));
        assertFalse(bag.hasRoomFor(0, 0));
        for (int id = 1; id < GameData.itemCapacity; id++) {
            assertTrue(bag.addItem(id));
        }
        assertFalse(bag.addItem(GameData.itemCapacity));
        assertEquals(-1, bag.itemAt(GameData.itemCapacity));
        // Slot 3 holds a single item 3, so one removal empties it.
        bag.removeOneAt(3);
        assertEquals(-1, bag.itemAt(3));
        assertTrue(bag.addItem(30));
        assertEquals(3, bag.findSlot(30));
        assertEquals(-1, bag.findSlotFrom(30, 4));
    }
}
