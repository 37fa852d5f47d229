/*
 * Holds the current map and a fixed pool of 48 sprites, with slot 0 as the player, and runs them
 * each frame. init must come first to fill the pool. loadMap then reads a map text file into two
 * tile layers and a list of placed objects. update moves the player from the held keys, runs and
 * animates the other active sprites, and spawns waiting placed objects once they come near the
 * camera. draw paints the tiles, then the sprites sorted by y. Each placed object is linked
 * through homes to the slot holding it, and its state changes on spawn, recycle and markKilled.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The loaded map, its objects and the frame that drives them. */
public final class GameWorld {
    // Default animation per object type: 0 player, 1 NPC, 2 portal, 3 chest, 4 enemy, 6 breakable, 7 shot, 8 effect
    private static final String TYPE_ANIMS = "011112444488811188887788811111114444114444444441166638";
    // stateFlags per default animation (5 is the boss): 8 terrain collision, 4 pushes the player out
    private static final byte[] ANIM_FLAGS = {8, 4, 4, 4, 12, 12, 4, 8, 0};
    // Tile colours: open, wall, four slopes, unused, the two layer switches
    private static final int[] TILE_COLOURS = {0x70a050, 0x404048, 0x8c8c64, 0x8c8c64, 0x8c8c64, 0x8c8c64, 0, 0, 0, 0, 0x5080c0, 0xc08050};
    /**
     * Always sprites[0], set once by init; loadMap moves the player but never resets it.
     */
    public static Sprite player;
    /**
     * Every slot holds a Monster, which spawnObject and update cast to; a slot is free while its
     * active flag is false.
     */
    public static Sprite[] sprites = new Sprite[48];
    /**
     * Behaviour id per slot. 100 marks the boss, which gets animation 5 and attack range 50 and is
     * never recycled. On a non-enemy, 0 means update runs no behaviour.
     */
    public static byte[] behaviours = new byte[48];
    /**
     * Function per slot, used by talk; -1 means none, and only placed objects spawned by update
     * get one.
     */
    public static byte[] functions = new byte[48];
    /**
     * mapWidth and mapHeight are in pixels, the tile count times Display2.tileSize; currentArea
     * comes from the map file, not from the loadMap arguments.
     */
    public static int currentMap, currentArea, mapWidth, mapHeight, tileCols, tileRows, viewLeft, viewTop;
    /**
     * Two layers of tileCols × tileRows values in row-major order, each a hex digit from 0 to 15.
     * draw uses them as indexes into TILE_COLOURS, so any value that gets drawn must stay below
     * that array's length of 12.
     */
    private static byte[][] tiles;
    // Placed objects of the map, six values each: type, kind, behaviour, function, column, row
    private static int[] objects = {};
    // Per placed object: 0 waiting to spawn, 1 out, 2 killed this visit
    private static byte[] objectStates = {};
    // Per slot: the placed object it holds, or -1
    private static byte[] homes = new byte[48];
    /**
     * Scratch array that draw refills every frame.
     */
    private static Sprite[] drawOrder = new Sprite[48];

    /**
     * Anything outside the map reads as 1, which is drawn in the wall colour, so the map edge
     * behaves like a border of tile 1. The layer must be 0 or 1.
     */
    public static int getTile(int layer, int col, int row) {
        if (col < 0 || row < 0 || col >= tileCols || row >= tileRows) {
            return 1;
        }
        return tiles[layer][row * tileCols + col];
    }

    /**
     * Centres the player, then clamps the camera to the map. With a screen of 176 and a mapWidth
     * of 320, player.x 300 gives min(212, 144) = 144. A map narrower than the screen makes the
     * inner bound negative, and the outer max pins the camera at 0.
     */
    public static int getCameraX() {
        return Math.max(0, Math.min(player.x - Display2.screenWidth / 2, mapWidth - Display2.screenWidth));
    }

    public static int getCameraY() {
        return Math.max(0, Math.min(player.y - Display2.screenHeight / 2, mapHeight - Display2.screenHeight));
    }

    // Only objects placed by the map have a function (talk); extra, 14 for the boss's decoy, is not read
    public static Sprite spawnObject(int anim, int layer, int type, int kind, int behaviour, int extra, int lifeTime, int x, int y) {
        // Takes the first inactive slot counting up from 1, so slot 0 is never handed out; if all
        // 47 are busy it returns null.
        for (int i = 1; i < 48; i++) {
            Monster m = (Monster) sprites[i];
            if (m.active) {
                continue;
            }
            m.reset();
            m.active = true;
            m.type = (byte) type;
            // A negative type sets only the action id here: no animation, flags or kind. update
            // advances frames only for sprites that have an animation.
            if (type < 0) {
                m.actionId = kind;
            } else {
                // The type's digit picks the default animation and its flags; for example, type 6
                // reads '4' and gets ANIM_FLAGS[4] = 12 (8 + 4). An explicit anim replaces the
                // animation but not these flags. The type must be below 54, the string's length.
                int a = behaviour == 100 ? 5 : TYPE_ANIMS.charAt(type) - '0';
                m.stateFlags = ANIM_FLAGS[a];
                if (m.isEnemy()) {
                    m.kind = (byte) kind;
                }
                m.animation = AnimationData.get(anim == -1 ? a : anim);
                m.setAction(0, true);
            }
            behaviours[i] = (byte) behaviour;
            functions[i] = -1;
            homes[i] = -1;
            // A zero or negative lifeTime becomes 100.
            m.lifeTime = (short) (lifeTime > 0 ? lifeTime : 100);
            m.mapLayer = (byte) (layer == -1 ? player.mapLayer : layer);
            // The position is set before onSpawn, so that hook runs with the sprite already in
            // place.
            m.setX(x);
            m.setY(y);
            m.onSpawn();
            // The boss's own AI attacks from 50 pixels
            if (behaviour == 100) {
                // This is set after onSpawn, so the range of 50 stands whatever onSpawn assigns.
                m.attackRange = 50;
            }
            return m;
        }
        return null;
    }

    // The area is the map file's own; the callers' second argument is not read
    public static void loadMap(int map, int unused0, int col, int row, int direction, int unused1, boolean unused2, int unused3) {
        // Slot 0, the player, is kept. Every other slot is emptied and its home cleared, because
        // the new map brings a fresh object list.
        for (int i = 1; i < 48; i++) {
            sprites[i].reset();
            homes[i] = -1;
        }
        // File layout: columns, rows and area, then one word per row for each layer, giving one
        // hex digit per column, then six numbers per placed object.
        String[] w = words("/maps/" + map + ".txt");
        tileCols = Integer.parseInt(w[0]);
        tileRows = Integer.parseInt(w[1]);
        tiles = new byte[2][tileCols * tileRows];
        int p = 3;
        for (int layer = 0; layer < 2; layer++) {
            // p advances once per row, so after both layers it points at the first object word.
            // Each row word needs at least tileCols characters.
            for (int r = 0; r < tileRows; r++, p++) {
                for (int c = 0; c < tileCols; c++) {
                    tiles[layer][r * tileCols + c] = (byte) Character.digit(w[p].charAt(c), 16);
                }
            }
        }
        objects = new int[w.length - p];
        for (int k = 0; k < objects.length; k++) {
            objects[k] = Integer.parseInt(w[p + k]);
        }
        // objectStates gets one entry per full group of six, so a trailing partial group never
        // spawns. All entries start at 0, so objects killed earlier come back on every load.
        objectStates = new byte[objects.length / 6];
        currentMap = map;
        currentArea = Integer.parseInt(w[2]);
        int ts = Display2.tileSize;
        mapWidth = tileCols * ts;
        mapHeight = tileRows * ts;
        // The +8 puts the player at the centre of a 16-pixel tile.
        player.setX(col * ts + 8);
        player.setY(row * ts + 8);
        player.setDirection((byte) direction);
        player.setAction(0, true);
        player.mapLayer = 0;
        // Minimap cell size: a 30 × 20 map gives min(3, 4) = 3 pixels, and a 50 × 40 map gives 2.
        // Above 120 tiles on a side it becomes 0, and createImage rejects a zero size with
        // IllegalArgumentException, so maps must stay within 120 tiles.
        int px = Math.min(3, 120 / Math.max(tileCols, tileRows));
        Image minimap = Image.createImage(tileCols * px, tileRows * px);
        Graphics g = minimap.getGraphics();
        for (int r = 0; r < tileRows; r++) {
            for (int c = 0; c < tileCols; c++) {
                // Only layer 0 appears on the minimap, with tile 1 dark and every other tile
                // light.
                g.setColor(getTile(0, c, r) == 1 ? 0x303038 : 0xd0d0b0);
                g.fillRect(c * px, r * px, px, px);
            }
        }
        MainGameScreen.minimap = minimap;
    }

    // The whitespace-separated words of a text resource; '#' starts a comment to the end of the line
    static String[] words(String name) {
        Vector v = new Vector();
        StringBuffer word = new StringBuffer();
        boolean comment = false;
        try {
            // getResourceAsStream returns null for a missing resource, which ends in a
            // NullPointerException at read rather than in the RuntimeException below.
            InputStream in = GameWorld.class.getResourceAsStream(name);
            int c;
            do {
                // Each byte becomes one char with no decoding, so the files are read as
                // single-byte text.
                c = in.read();
                if (c == '#') {
                    comment = true;
                } else if (c == '\n') {
                    comment = false;
                }
                // A byte up to space, the end value -1, or any byte inside a comment ends the
                // current word. '#' itself is never kept, so "12#x" yields "12". The final -1
                // flushes a last word that has no newline after it.
                if (c > ' ' && !comment) {
                    word.append((char) c);
                } else if (word.length() > 0) {
                    v.addElement(word.toString());
                    word.setLength(0);
                }
            } while (c >= 0);
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        String[] w = new String[v.size()];
        v.copyInto(w);
        return w;
    }

    /**
     * Searches from 47 down and stops at 0, so the player and any sprite outside the pool both
     * give slot 0.
     */
    private static int slotOf(Sprite s) {
        int i = 47;
        while (i > 0 && sprites[i] != s) {
            i--;
        }
        return i;
    }

    public static void recycle(Sprite s) {
        int i = slotOf(s);
        // The boss stays: its hiding place may lie beyond the view
        if (i == 0 || behaviours[i] == 100) {
            return;
        }
        s.reset();
        if (homes[i] >= 0) {
            // The object goes back to waiting rather than killed, so it spawns again when it next
            // comes within range.
            objectStates[homes[i]] = 0;
        }
        homes[i] = -1;
    }

    /**
     * State 2 keeps the placed object from spawning again until the next loadMap, and enemiesLeft
     * stops counting it.
     */
    public static void markKilled(Sprite s) {
        int i = slotOf(s);
        if (homes[i] >= 0) {
            objectStates[homes[i]] = 2;
        }
        homes[i] = -1;
    }

    public static boolean isPaused() {
        // Any nonzero dialog state stops update; draw does not check this and still runs.
        return MainGameScreen.dialogState != 0;
    }

    // Index of the view row at screenY, or -1 outside the view
    public static int findEntry(int id, byte layer, short screenY, int from, byte flags) {
        // Only screenY is read. With tileSize 16, screenY 40 gives row 2, counted from the screen
        // top even when viewTop is not 0.
        return screenY >= viewTop && screenY < Display2.viewBottom ? screenY / Display2.tileSize : -1;
    }

    /**
     * Must run before loadMap, which resets and places these sprites. Its AnimationData.get call
     * loads every animation at once.
     */
    public static void init() {
        for (int i = 0; i < 48; i++) {
            sprites[i] = new Monster();
            sprites[i].reset();
            homes[i] = -1;
        }
        player = sprites[0];
        player.active = true;
        // The player gets terrain collision (8) but not the push-out flag 4.
        player.stateFlags = 8;
        player.animation = AnimationData.get(0);
        player.setAction(0, true);
    }

    public static void update() {
        if (isPaused()) {
            return;
        }
        Sprite p = player;
        // The first held key in the order 1, 2, 4, 8 wins, giving direction 0, 4, 6 or 2; no held
        // key gives -1.
        int d = Stats.isKeyHeld(1) ? 0 : Stats.isKeyHeld(2) ? 4 : Stats.isKeyHeld(4) ? 6 : Stats.isKeyHeld(8) ? 2 : -1;
        // An action id of 6 or more holds the player still and ignores the direction keys until
        // the action ends, then returns to action 0.
        if (p.actionId >= 6) {
            p.moveForward(0);
            if (p.actionEnded) {
                p.setAction(0, true);
            }
        } else if (d >= 0) {
            p.setDirection((byte) d);
            p.moveForward(512);
            p.setAction(3, false);
        } else {
            p.moveForward(0);
            p.onIdle();
        }
        p.update();
        p.advanceFrame();
        p.updateVisibility();
        for (int i = 1; i < 48; i++) {
            Sprite s = sprites[i];
            // A frozen sprite skips its behaviour, movement, animation and visibility update for
            // the whole frame.
            if (!s.active || s.isFrozen()) {
                continue;
            }
            if (((Monster) s).isEnemy() || behaviours[i] != 0) {
                s.runBehaviour(behaviours[i]);
            }
            s.update();
            // update may have deactivated the sprite, and a sprite without an animation cannot
            // advance.
            if (s.active && s.animation != null) {
                s.advanceFrame();
            }
            s.updateVisibility();
        }
        // Placed objects waiting to spawn come out when their home is within the view and four tiles
        int ts = Display2.tileSize;
        // The window reaches 4 tiles beyond each screen edge. With camera x 100, 16-pixel tiles
        // and a 176-pixel screen, left is 36 and the right bound is 36 + 176 + 128 = 340, so an
        // object at column 20 (x 328) spawns.
        int left = getCameraX() - 4 * ts, top = getCameraY() - 4 * ts;
        for (int k = 0; k < objectStates.length; k++) {
            int o = k * 6;
            int x = objects[o + 4] * ts + 8, y = objects[o + 5] * ts + 8;
            if (objectStates[k] == 0 && x >= left && x < left + Display2.screenWidth + 8 * ts && y >= top && y < top + Display2.screenHeight + 8 * ts) {
                Sprite s = spawnObject(-1, 0, objects[o], objects[o + 1], objects[o + 2], 0, 0, x, y);
                if (s == null) {
                    // The pool is full: stop here and leave the remaining objects waiting for a
                    // later frame.
                    return;
                }
                objectStates[k] = 1;
                // Records which placed object this slot holds, so that recycle and markKilled can
                // update its state.
                homes[slotOf(s)] = (byte) k;
                functions[slotOf(s)] = (byte) objects[o + 3];
            }
        }
    }

    public static void draw(Graphics g) {
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        int ts = Display2.tileSize, cx = getCameraX(), cy = getCameraY();
        // The inclusive bounds draw one extra partial row and column; tiles past the map read as
        // 1.
        for (int r = cy / ts; r <= (cy + Display2.screenHeight) / ts; r++) {
            for (int c = cx / ts; c <= (cx + Display2.screenWidth) / ts; c++) {
                g.setColor(TILE_COLOURS[getTile(player.mapLayer, c, r)]);
                g.fillRect(c * ts - cx, r * ts - cy, ts, ts);
            }
        }
        int n = 0;
        for (int i = 0; i < 48; i++) {
            Sprite s = sprites[i];
            if (s.active && s.onScreen) {
                int j = n++;
                // Insertion by y: lower sprites (larger y) land later and are drawn over higher
                // ones. Sprites with equal y keep slot order, because the test is strictly
                // greater.
                for (; j > 0 && drawOrder[j - 1].y > s.y; j--) {
                    drawOrder[j] = drawOrder[j - 1];
                }
                drawOrder[j] = s;
            }
        }
        for (int i = 0; i < n; i++) {
            drawOrder[i].draw(g);
        }
        // A second pass runs after every sprite is drawn, over all active sprites even off screen,
        // so this drawing lies on top.
        for (int i = 0; i < 48; i++) {
            if (sprites[i].active) {
                sprites[i].drawFlagged(g);
            }
        }
    }

    // The confirm key: calls the function of the object in front of the player
    public static boolean talk() {
        for (int i = 1; i < 48; i++) {
            Sprite s = sprites[i];
            // Slots are checked in order, so when two objects qualify the lower slot's function
            // runs, and only one function runs per press.
            if (s.active && functions[i] >= 0 && player.isWithinReach(s, 10, 12, 10, 12)) {
                s.callFunction(functions[i]);
                return true;
            }
        }
        return false;
    }

    // True while a placed enemy of this map is not killed
    public static boolean enemiesLeft() {
        for (int k = 0; k < objectStates.length; k++) {
            // A placed object counts as an enemy when its type maps to animation 4. One that has
            // never spawned (state 0) still counts.
            if (objectStates[k] != 2 && TYPE_ANIMS.charAt(objects[k * 6]) == '4') {
                return true;
            }
        }
        return false;
    }
}
