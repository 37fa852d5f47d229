/** The item bag: GameData.itemCapacity slots, each a stack of up to 99 of one item. */
public final class ItemBag {
    /**
     * Each slot's item id, -1 when empty; counts holds the stack size at the same index.
     */
    public int[] ids = new int[GameData.itemCapacity];
    public int[] counts = new int[GameData.itemCapacity];

    public ItemBag() {
        clear();
    }

    public final void clear() {
        for (int i = 0; i < ids.length; i++) {
            ids[i] = -1;
            counts[i] = 0;
        }
    }

    public final int itemAt(int slot) {
        // A slot past the end reads as empty instead of throwing; countAt has no such check.
        return slot < ids.length ? ids[slot] : -1;
    }

    public final int countAt(int slot) {
        return counts[slot];
    }

    public final int findSlot(int id) {
        return findSlotFrom(id, 0);
    }

    public final int findSlotFrom(int id, int from) {
        for (int i = from; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    public final void removeOneAt(int slot) {
        // When the last one goes, the slot is freed by setting its id back to -1.
        if (--counts[slot] == 0) {
            ids[slot] = -1;
        }
    }

    // A stack below 99 of the item takes it, else the first empty slot
    public final boolean addItem(int id) {
        // An empty slot gets the id and its count moves from 0 to 1; a stack just grows by one.
        int slot = findRoom(id, 0);
        if (slot == -1) {
            return false;
        }
        ids[slot] = id;
        counts[slot]++;
        return true;
    }

    public final boolean hasRoomFor(int id, int from) {
        return findRoom(id, from) != -1;
    }

    private int findRoom(int id, int from) {
        int slot = findSlotFrom(id, from);
        if (slot != -1) {
            // Only the first stack of the item at or after from is tried; if it already holds 99,
            // no empty slot is looked for and the item is refused.
            return counts[slot] < 99 ? slot : -1;
        }
        // With no stack of the item, the first empty slot (id -1) at or after from is used.
        return findSlotFrom(-1, from);
    }
}
