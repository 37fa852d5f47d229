/*
 * Keeps the player's figures in static fields and drives each frame: tick hands keys to the open
 * menu screen while dialogState is 1, and otherwise to play, where fire talks or attacks, shortcut
 * keys cast skills or use items, and the world updates. recalcStats rebuilds attack, defense,
 * agility, crit and the HP and EN limits from base values, worn equipment and gems, stat skills
 * and the timed buff, and changes of equipment, level or buff call it. Combat compares these
 * figures with monster rows in GameData.monsterStats and spawns effect objects through
 * GameWorld.spawnObject. saveGame and loadGame write and read one record in the same fixed order.
 * paint draws the world, the HUD, any open menu screen and a toast, in that order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: the player's figures and bags, combat and skills, the HUD, the drawing
 * calls the menus use, and saving.
 */
public final class MainGameScreen extends Canvas {
    // -- Player figures; energy/maxEnergy are the EN bar, the player's health is its stamina --
    public static int gold, attack, defense, agility, critRate, critDamage;
    /**
     * bonusStat adds to both crit rate and crit damage; gainExp grants 3 stat points and 1 skill
     * point per level.
     */
    public static int baseAttack, baseDefense, baseAgility, bonusStat, statPoints, skillPoints;
    public static int level, exp, expNeeded, energy, maxEnergy;
    // Bonus percents from gems of types 4 (drop rate) and 5 (experience)
    public static int dropBonus, expBonus;
    /**
     * The two scroll flags are set by drawBox on each draw and read by scrollDialog, so scrolling
     * follows the last frame drawn.
     */
    public static boolean unlockShop, unlockSave, hasMoreAbove, hasMoreBelow;
    /**
     * Indexed by image number; init loads numbers 5, 6, 7, 18 and 20, and number 5 holds the skill
     * icons stacked in 16-pixel rows.
     */
    public static Image[] images = new Image[21];
    public static Image minimap;
    // Entry 0 the equipment id, 1-3 gems, -1 empty
    public static int[][] equipSlots = new int[5][4];
    /**
     * Worn slots and bag entries are swapped as whole arrays, so gems move with their equipment;
     * freeBagIndex scans only the first GameData.equipmentCapacity entries, while saving writes
     * all 30.
     */
    public static int[][] equipBag = new int[30][4];
    public static ItemBag itemBag = new ItemBag();
    public static MenuScreen dialog;
    // 0 playing, 1 a menu screen is open
    public static byte dialogState = 0;
    public static boolean running = true;
    /**
     * Kept between 0 and 5 by adjustVolumeByKey and drawn as five bars.
     */
    public static int volume = 3;
    // Skills on keys 1, 3, 7, 9 and items on * and #; -1 empty
    public static int[] shortcuts = {-1, -1, -1, -1, -1, -1};
    /**
     * Key bit masks for Stats.isKeyPressed, in the same order as shortcuts and shortcutNames.
     */
    private static final int[] shortcutKeys = {128, 256, 512, 1024, 2048, 4096};
    private static final String[] shortcutNames = {"1", "3", "7", "9", "*", "#"};
    // Damage percent of the power shot (player action 33) last cast
    private static int powerPercent = 100;
    /**
     * Set by onMonsterAttack when the player's stamina reaches 0; while set, enemy attacks are
     * ignored until tick handles the revive.
     */
    private static boolean reviving = false;
    static String[] dialogLines = new String[0];
    /**
     * Index of the first wrapped line shown in the text box.
     */
    private static int dialogTop = 0;
    /**
     * toastCode picks a text in GameData.toastTexts, toastId an item for code 1 or an equipment
     * for code 2, and toastTimer counts the frames left.
     */
    static int toastCode, toastId, toastTimer;
    private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Indexed by item type as returned by GameData.getItemType, types 0 to 8.
     */
    private static final int[] typeColors = {0xe03030, 0x3060e0, 0xff6080, 0x60a0ff, 0xffd040, 0x40d060, 0x40e0e0, 0xc060ff, 0xb0b0b0};
    /**
     * Indexed by equipment id modulo 3 for the icon border.
     */
    private static final int[] qualityColors = {0xffffff, 0x0054a6, 0xff00ff};

    public MainGameScreen() {
        setFullScreenMode(true);
    }

    public final void init() {
        // Only these image numbers load here; a failed load is printed and leaves that entry null.
        int[] ids = {5, 6, 7, 18, 20};
        for (int i = 0; i < ids.length; i++) {
            try {
                images[ids[i]] = ImageLoader.loadImage("image" + ids[i] + Display2.imageSuffix, Display2.imagePack, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // newGame and loadGame both load a map and read GameWorld.player, so the world is set up
        // before either runs.
        GameWorld.init();
        dialog = new MenuScreen(this);
        if (!loadGame()) {
            newGame();
        }
        // A loaded game and a new one both start on menu screen 13.
        setDialogState((byte) 1);
        dialog.setScreen((byte) 13);
    }

    static void newGame() {
        level = 1;
        exp = 0;
        gold = 500;
        baseAttack = 10;
        baseDefense = 5;
        baseAgility = 5;
        bonusStat = 5;
        statPoints = 0;
        skillPoints = 3;
        for (int i = 0; i < equipSlots.length; i++) {
            clear(equipSlots[i]);
        }
        for (int i = 0; i < equipBag.length; i++) {
            clear(equipBag[i]);
        }
        // Equipment 0 is worn in slot 0, its gem holes empty from the clear above.
        equipSlots[0][0] = 0;
        itemBag.clear();
        // Five each of items 0 and 3 form two stacks, and shortcuts 4 and 5 (keys * and #) point
        // at them.
        for (int i = 0; i < 5; i++) {
            itemBag.addItem(0);
            itemBag.addItem(3);
        }
        shortcuts[4] = 0;
        shortcuts[5] = 3;
        // The map is loaded before recalcStats reads the player, and healFully comes last so it
        // fills HP and EN to the limits just computed.
        GameWorld.loadMap(1, 2, 10, 9, 4, 0, false, 0);
        recalcStats();
        healFully();
    }

    private static void clear(int[] entry) {
        for (int i = 0; i < entry.length; i++) {
            entry[i] = -1;
        }
    }

    // One frame: the open menu screen, or play
    public final void tick() {
        // The toast counts down even while a menu screen is open.
        if (toastTimer > 0) {
            toastTimer--;
        }
        if (dialogState != 0) {
            // update returning true closes the menu screen; the frame ends either way, so play
            // never runs under an open menu.
            if (dialog.update()) {
                setDialogState((byte) 0);
            }
            return;
        }
        // Either key bit 32 or 64 opens menu screen 0.
        if (Stats.isKeyPressed(32 | 64)) {
            setDialogState((byte) 1);
            dialog.setScreen((byte) 0);
            return;
        }
        if (Stats.storyStep == 0 && GameWorld.currentMap == 1) {
            // The story event of the first map asks its question once
            setDialogState((byte) 1);
            dialog.setScreen((byte) 16);
            dialog.showMessage(GameData.storyTexts[0], GameData.storyTexts[1]);
            return;
        }
        // Fire talks first; only when GameWorld.talk reports nothing does the player attack.
        if (Stats.isKeyPressed(16) && !GameWorld.talk()) {
            playerAttack();
        }
        // Shortcuts 0 to 3 cast skills and 4 to 5 use items; an item shortcut with none left in
        // the bag does nothing.
        for (int i = 0; i < 6; i++) {
            if (Stats.isKeyPressed(shortcutKeys[i]) && shortcuts[i] != -1) {
                if (i < 4) {
                    castSkill(shortcuts[i]);
                } else if (itemBag.findSlot(shortcuts[i]) != -1) {
                    useBagItem(itemBag.findSlot(shortcuts[i]));
                }
            }
        }
        GameWorld.update();
        if (reviving) {
            // The fallen player wakes on the first map with full HP and EN
            reviving = false;
            // The same map call as newGame puts the fallen player at the new-game spot, and menu
            // screen 13 opens as at start.
            GameWorld.loadMap(1, 2, 10, 9, 4, 0, false, 0);
            healFully();
            setDialogState((byte) 1);
            dialog.setScreen((byte) 13);
        }
    }

    protected final void keyPressed(int keyCode) {
        // Both the raw key code and its mapped game action go to Stats, which isKeyPressed reads
        // in tick.
        Stats.keyDown(keyCode, getGameAction(keyCode));
    }

    protected final void keyReleased(int keyCode) {
        Stats.keyUp(keyCode, getGameAction(keyCode));
    }

    protected final void paint(Graphics g) {
        // The screen is cleared to black first; world, HUD, menu screen and toast then draw in
        // that order, each over the ones before.
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
        GameWorld.draw(g);
        drawHud(g);
        if (dialogState != 0) {
            dialog.render(g);
        }
        if (toastTimer > 0) {
            String text = GameData.toastTexts[toastCode];
            // itemTexts has two entries per item and the first, at id*2, is appended; item 3 uses
            // index 6.
            if (toastCode == 1) {
                text += GameData.itemTexts[toastId << 1];
            } else if (toastCode == 2) {
                text += GameData.equipmentNames[toastId];
            }
            // The clip is widened again before the toast, since drawing before it can leave a
            // narrower clip.
            g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            RandomUtil.drawOutlinedText(g, text, Display2.screenWidth >> 1, 30, Graphics.TOP | Graphics.HCENTER, 0xffff00, 0, 0);
        }
    }

    private static void drawHud(Graphics g) {
        Sprite player = GameWorld.player;
        drawLetters(g, 4, 4, "HP");
        // The HP bar shows the player's stamina in colour 0 (red) and the EN bar below it uses
        // colour 1 (blue).
        drawProgressBar(g, 22, 6, 60, player.stamina, player.maxStamina, 0);
        drawLetters(g, 4, 14, "EN");
        drawProgressBar(g, 22, 16, 60, energy, maxEnergy, 1);
        drawLetters(g, Display2.screenWidth - 40, 4, "LV");
        drawDigits(g, Display2.screenWidth - 4, 5, String.valueOf(level), -1, 0);
        int y = Display2.screenHeight - 22;
        for (int i = 0; i < 6; i++) {
            // Cells are 20 wide on a 23-pixel pitch, starting 69 left of the centre, with the two
            // item cells 6 further right; on a 240-wide screen skills sit at x 51, 74, 97 and 120,
            // and items at 149 and 172.
            int x = (Display2.screenWidth >> 1) - 69 + i * 23 + (i < 4 ? 0 : 6);
            g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            g.setColor(0x302820);
            g.fillRect(x, y, 20, 20);
            g.setColor(0xd8c8a0);
            g.drawRect(x, y, 20, 20);
            if (shortcuts[i] != -1) {
                if (i < 4) {
                    drawSkillIcon(g, x + 2, y + 2, shortcuts[i]);
                } else {
                    drawItemIcon(g, x + 2, y + 2, shortcuts[i]);
                    int slot = itemBag.findSlot(shortcuts[i]);
                    // The count is that of the first stack of the item, or 0 once none is left
                    // while the shortcut stays set.
                    drawDigits(g, x + 20, y + 13, String.valueOf(slot == -1 ? 0 : itemBag.countAt(slot)), -1, 0);
                }
            }
            drawLetters(g, x + 1, y - 1, shortcutNames[i]);
        }
    }

    // -- Figures --

    public static void recalcStats() {
        // GameWorld.player is cast to Monster for its buff fields alertTimer and iconId.
        Monster player = (Monster) GameWorld.player;
        attack = baseAttack;
        defense = baseDefense;
        agility = baseAgility;
        // Crit rate is kept in tenths of a percent
        critRate = 50 + bonusStat;
        // Crit damage is a percent multiplier, so 150 turns a 40-point hit into 60 in
        // attackTarget.
        critDamage = 150 + bonusStat;
        // Base limits: HP 100 plus 20 per base defense (defense 5 gives 200), EN 50 plus 5 per
        // level (level 1 gives 55).
        int healthLimit = 100 + baseDefense * 20;
        int energyLimit = 50 + level * 5;
        dropBonus = 0;
        expBonus = 0;
        for (int slot = 0; slot < 5; slot++) {
            int id = equipSlots[slot][0];
            if (id == -1) {
                continue;
            }
            // equipmentStats holds 9 entries per equipment: 1 to 7 are the bonuses in the order
            // used here and 8 the hole count; equipment crit rate is in whole percent, so a 2 adds
            // 20 tenths.
            attack += GameData.equipmentStats[id * 9 + 1];
            defense += GameData.equipmentStats[id * 9 + 2];
            agility += GameData.equipmentStats[id * 9 + 3];
            critRate += GameData.equipmentStats[id * 9 + 4] * 10;
            critDamage += GameData.equipmentStats[id * 9 + 5];
            healthLimit += GameData.equipmentStats[id * 9 + 6];
            energyLimit += GameData.equipmentStats[id * 9 + 7];
            // Holes 1 to 3 each hold a gem item id; itemData has 3 entries per item with the value
            // at +1, and only types 2 to 7 add to a figure here.
            for (int hole = 1; hole < 4; hole++) {
                int gem = equipSlots[slot][hole];
                if (gem == -1) {
                    continue;
                }
                int value = GameData.itemData[gem * 3 + 1];
                switch (GameData.getItemType(gem)) {
                    case 2: healthLimit += value; break;
                    case 3: energyLimit += value; break;
                    case 4: dropBonus += value; break;
                    case 5: expBonus += value; break;
                    case 6: agility += value; break;
                    case 7: critRate += value * 10; break;
                }
            }
        }
        // Only learned skills whose skillData entry 0 is 0 count; entry 3 picks the figure and
        // skillValues holds 9 values per skill, one per level, so skill 2 at level 3 reads index
        // 20.
        for (int id = 0; id < GameData.skillLevels.length; id++) {
            int lv = GameData.skillLevels[id];
            if (lv == 0 || GameData.skillData[id * 4] != 0) {
                continue;
            }
            int value = GameData.skillValues[id * 9 + lv - 1];
            switch (GameData.skillData[id * 4 + 3]) {
                case 0: attack += value; break;
                case 1: defense += value; break;
                case 2: agility += value; break;
                case 3: critRate += value * 10; break;
                case 4: critDamage += value; break;
                case 5: healthLimit += value; break;
                case 6: energyLimit += value; break;
            }
        }
        // The timed buff counts while the bubble over the player shows
        if (player.alertTimer != -1) {
            // The buff adds its skill's value at the current level; castSkill sets alertTimer to 0
            // and recalls recalcStats to start it.
            attack += GameData.skillValues[player.iconId * 9 + GameData.skillLevels[player.iconId] - 1];
        }
        // 50 times the level squared: level 3 needs 450.
        expNeeded = 50 * level * level;
        // Stamina and energy are only clamped down to the new limits, never raised; healFully
        // refills them.
        player.maxStamina = healthLimit;
        if (player.stamina > healthLimit) {
            player.stamina = healthLimit;
        }
        maxEnergy = energyLimit;
        if (energy > maxEnergy) {
            energy = maxEnergy;
        }
    }

    public static void healFully() {
        GameWorld.player.stamina = GameWorld.player.maxStamina;
        energy = maxEnergy;
    }

    static void gainExp(int amount) {
        exp += amount;
        // The loop lets one gain cross several levels, and recalcStats inside it raises expNeeded
        // each time; from level 1 with 180 exp, 50 is spent for level 2 and the 130 left stays
        // below the new 200.
        while (exp >= expNeeded) {
            exp -= expNeeded;
            level++;
            statPoints += 3;
            skillPoints++;
            recalcStats();
            showToast((byte) 6, 0);
            GameWorld.spawnObject(-1, -1, -5, 0, 0, 0, 0, GameWorld.player.x, GameWorld.player.y);
            GameWorld.spawnObject(-1, -1, 12, 0, 0, 0, 0, GameWorld.player.x, GameWorld.player.y);
        }
    }

    public static boolean isLowHp() {
        // True below a quarter: with 200 max, 49 gives 196 and is low, 50 gives 200 and is not.
        return GameWorld.player.stamina * 4 < GameWorld.player.maxStamina;
    }

    public static boolean allMonstersDead() {
        return !GameWorld.enemiesLeft();
    }

    // The chance in percent to evade a hit is half the agility
    static boolean evades(int agilityValue) {
        // Integer halving: agility 15 gives 7, so only rolls below 7 evade.
        return RandomUtil.randomInt(0, 100) < agilityValue / 2;
    }

    // -- Combat --

    private static void playerAttack() {
        Sprite player = GameWorld.player;
        // An action of 30 or more still playing blocks new attacks, as it does skills in
        // castSkill.
        if (player.actionId >= 30 && !player.actionEnded) {
            return;
        }
        player.setAction(30, true);
        // The nearest object right in front is hit at once, else a shot flies
        Monster target = null;
        // Every sprite from index 1 on is treated as a Monster; among those hittable within the 16
        // and 20 reach, the one with the least distance is chosen.
        for (int i = 1; i < GameWorld.sprites.length; i++) {
            Monster m = (Monster) GameWorld.sprites[i];
            if (m.active && m.canBeHit() && player.isWithinReach(m, 16, 20, 16, 20)
                    && (target == null || distance(m) < distance(target))) {
                target = m;
            }
        }
        if (target != null) {
            attackTarget(target, 30);
        } else {
            // With no target in reach a type 20 shot is fired instead.
            shoot(20);
        }
    }

    private static int distance(Sprite s) {
        // Manhattan distance, used only to compare: an offset of (3, -4) gives 7.
        return Math.abs(s.x - GameWorld.player.x) + Math.abs(s.y - GameWorld.player.y);
    }

    private static void shoot(int type) {
        Sprite player = GameWorld.player;
        Sprite shot = GameWorld.spawnObject(-1, -1, type, 0, 0, 0, 0, player.x, player.y);
        // spawnObject can return null, and then no shot flies; otherwise it takes the player's
        // facing and moves at 1536.
        if (shot != null) {
            shot.setDirection(player.getDirection());
            shot.moveForward(1536);
        }
    }

    private static void castSkill(int skillId) {
        Monster player = (Monster) GameWorld.player;
        int lv = GameData.skillLevels[skillId];
        // The skill must be learned and no attack action may still be playing.
        if (lv == 0 || player.actionId >= 30 && !player.actionEnded) {
            return;
        }
        // skillData holds 4 entries per skill: 1 the EN cost, 2 the player's action, 3 the kind
        // chosen below, and 0 decides whether recalcStats counts the skill as a stat bonus.
        int kind = GameData.skillData[skillId * 4 + 3];
        int value = GameData.skillValues[skillId * 9 + lv - 1];
        Monster target = null;
        if (kind == 1 || kind == 2) {
            // Kinds 1 and 2 take the first enemy with stamina left in facing range 4, in sprite
            // order and not the nearest; with none, the skill is dropped before any EN is spent.
            for (int i = 1; i < GameWorld.sprites.length && target == null; i++) {
                Monster m = (Monster) GameWorld.sprites[i];
                if (m.active && m.isEnemy() && m.stamina > 0 && player.isInFacingRange(m, 4)) {
                    target = m;
                }
            }
            if (target == null) {
                return;
            }
        }
        int cost = GameData.skillData[skillId * 4 + 1];
        // Short of EN, toast 7 shows and nothing is spent.
        if (energy < cost) {
            showToast((byte) 7, 0);
            return;
        }
        energy -= cost;
        player.setAction(GameData.skillData[skillId * 4 + 2], true);
        switch (kind) {
            case 0:
                // Stored in a field because attackTarget reads it later for action 33.
                powerPercent = value;
                shoot(21);
                break;
            case 1:
            case 2:
                // Monster holds (phase 0) or drains (phase 1) a target in AI state 9
                target.stateFlags &= ~0x80;
                target.moveForward(0);
                target.setState((byte) 9);
                target.onActionChanged(8);
                // Kind 1 gives phase 0 (hold) and kind 2 phase 1 (drain).
                target.phase = kind - 1;
                target.phaseTimer = 0;
                GameWorld.spawnObject(-1, -1, 22, 0, 0, 0, 0, player.x, player.y);
                break;
            case 3:
                // alertTimer leaving -1 is what makes recalcStats add the buff's attack.
                player.alertTimer = 0;
                player.iconId = skillId;
                recalcStats();
                GameWorld.spawnObject(-1, -1, 23, 0, 0, 0, 0, player.x, player.y);
                break;
            case 4:
                // Every active, on-screen, hittable sprite is struck at once as action 33 at this
                // power, each with effect 18.
                powerPercent = value;
                for (int i = 1; i < GameWorld.sprites.length; i++) {
                    Monster m = (Monster) GameWorld.sprites[i];
                    if (m.active && m.onScreen && m.canBeHit()) {
                        GameWorld.spawnObject(-1, -1, 18, 0, 0, 0, 0, m.x, m.y);
                        attackTarget(m, 33);
                    }
                }
                break;
        }
    }

    /** The player's hit on t; action 30 is a plain shot, 33 a skill at powerPercent. */
    public static void attackTarget(Monster t, int action) {
        if (!t.canBeHit()) {
            return;
        }
        if (!t.isEnemy()) {
            // A non-enemy only plays action 1 and takes no damage.
            t.setAction(1, false);
            return;
        }
        // A target already at 0 stamina takes no further hit.
        if (t.stamina == 0) {
            return;
        }
        // monsterStats holds 9 entries per kind: 1 attack, 2 defense, 3 agility, 4 experience, 6
        // gold, 7 drop chance, 8 a fixed drop item or -1.
        int row = t.kind * 9;
        if (evades(GameData.monsterStats[row + 3])) {
            GameWorld.spawnObject(-1, -1, -4, 0, 0, 0, 0, t.x, t.y);
            return;
        }
        // Attack 40 against defense 12 deals 28 for action 30, and 40 * 150 / 100 - 12 = 48 for
        // action 33 at 150 percent; the result is never below 1.
        int damage = attack * (action == 33 ? powerPercent : 100) / 100 - GameData.monsterStats[row + 2];
        if (damage < 1) {
            damage = 1;
        }
        // critRate is in tenths of a percent: 55 means rolls below 55 of 1000, a 5.5 percent
        // chance, and a crit scales 48 by 150 to 72.
        boolean critical = RandomUtil.randomInt(0, 1000) < critRate;
        if (critical) {
            damage = damage * critDamage / 100;
        }
        // Object -2 shows the damage number; its critical flag is set only when the spawn
        // succeeded.
        Monster number = (Monster) GameWorld.spawnObject(-1, -1, -2, damage, 0, 0, 0, t.x, t.y);
        if (number != null) {
            number.critical = critical;
        }
        GameWorld.spawnObject(-1, -1, 10, 0, 0, 0, 0, t.x, t.y);
        t.addStamina(-damage);
        t.healthBarTimer = 0;
        // A held target stays held; Monster drops its loot when its stamina runs out
        if (t.aiState != 9) {
            // Outside the hold state the target is pushed to state 7 with action 7.
            t.stateFlags &= ~0x80;
            t.setState((byte) 7);
            t.onActionChanged(7);
        }
    }

    /** An enemy's attack frame: hits the player within reach, against defense and evasion. */
    public static void onMonsterAttack(Monster m) {
        Sprite player = GameWorld.player;
        // The reach is the distance the enemy attacks from, and 6 more
        if (reviving || !m.isCloseTo(player, m.attackRange + 6)) {
            return;
        }
        if (evades(agility)) {
            GameWorld.spawnObject(-1, -1, -4, 0, 0, 0, 0, player.x, player.y);
            return;
        }
        // Enemy attack minus player defense, never below 1: attack 20 against defense 25 still
        // deals 1.
        int damage = GameData.monsterStats[m.kind * 9 + 1] - defense;
        if (damage < 1) {
            damage = 1;
        }
        GameWorld.spawnObject(-1, -1, -3, damage, 0, 0, 0, player.x, player.y);
        player.addStamina(-damage);
        player.setAction(6, true);
        // A stamina of exactly 0 flags the revive that tick handles after the world update.
        if (player.stamina == 0) {
            reviving = true;
        }
    }

    public static void dropLoot(Monster m) {
        int row = m.kind * 9;
        short[] stats = GameData.monsterStats;
        // Gold is always paid.
        gold += stats[row + 6];
        // The chance is in percent plus dropBonus; with 20, a fixed item drops on 20 in 100, and
        // otherwise (or with no fixed item) object -7 for this kind drops on 20 in 400, i.e. 5
        // percent.
        int chance = stats[row + 7] + dropBonus;
        if (stats[row + 8] != -1 && RandomUtil.randomInt(0, 100) < chance) {
            GameWorld.spawnObject(-1, -1, -6, stats[row + 8], 0, 0, 0, m.x, m.y);
        } else if (RandomUtil.randomInt(0, 400) < chance) {
            GameWorld.spawnObject(-1, -1, -7, m.kind * 3, 0, 0, 0, m.x, m.y);
        }
        GameWorld.spawnObject(-1, -1, 11, 0, 0, 0, 0, m.x, m.y);
        GameWorld.markKilled(m);
        m.reset();
        // Experience is scaled by expBonus: 30 with a bonus of 20 gives 36.
        gainExp(stats[row + 4] * (100 + expBonus) / 100);
    }

    // -- Bags, equipment and shortcuts --

    public static void useBagItem(int bagIndex) {
        // bagIndex must hold an item; type 0 restores HP through addStamina and any other type
        // restores EN, capped at maxEnergy.
        int id = itemBag.itemAt(bagIndex);
        int value = GameData.itemData[id * 3 + 1];
        if (GameData.getItemType(id) == 0) {
            GameWorld.player.addStamina(value);
        } else {
            energy = Math.min(maxEnergy, energy + value);
        }
        itemBag.removeOneAt(bagIndex);
        GameWorld.spawnObject(-1, -1, 19, 0, 0, 0, 0, GameWorld.player.x, GameWorld.player.y);
    }

    private static int freeBagIndex() {
        for (int i = 0; i < GameData.equipmentCapacity; i++) {
            // The first free entry is the first whose id is -1.
            if (equipBag[i][0] == -1) {
                return i;
            }
        }
        return -1;
    }

    /** Takes the equipment in the slot off into the equipment bag; false when the bag is full. */
    public static boolean equipItem(int slot) {
        int index = freeBagIndex();
        if (index == -1) {
            return false;
        }
        int[] entry = equipBag[index];
        // The slot takes the free entry's array and the bag takes the worn array, gems included.
        equipBag[index] = equipSlots[slot];
        equipSlots[slot] = entry;
        recalcStats();
        return true;
    }

    /** Puts the bag's equipment on; what its slot held goes to the bag in its place. */
    public static void unequipItem(int bagIndex) {
        // The slot comes from the equipment's own kind; if it was empty, the bag entry becomes
        // that empty array and is free again.
        int slot = GameData.getEquipmentSlot(equipBag[bagIndex][0]);
        int[] entry = equipSlots[slot];
        equipSlots[slot] = equipBag[bagIndex];
        equipBag[bagIndex] = entry;
        recalcStats();
    }

    public static boolean addBagItem(int equipId) {
        int index = freeBagIndex();
        if (index == -1) {
            return false;
        }
        // Only the id is set; the hole entries of the reused array stay as they were.
        equipBag[index][0] = equipId;
        return true;
    }

    // Orders the equipment bag by id, the empty entries last
    public static void sortBag() {
        for (int i = 1; i < equipBag.length; i++) {
            // An insertion sort of whole rows, stable for equal ids: ids 5, -1, 2 end as 2, 5, -1.
            for (int j = i; j > 0 && sortKey(equipBag[j]) < sortKey(equipBag[j - 1]); j--) {
                int[] entry = equipBag[j];
                equipBag[j] = equipBag[j - 1];
                equipBag[j - 1] = entry;
            }
        }
    }

    private static int sortKey(int[] entry) {
        // An empty entry maps to the largest int so it sorts last.
        return entry[0] == -1 ? Integer.MAX_VALUE : entry[0];
    }

    public static void setSkillBar(int choice, int itemId) {
        // Choice 0 or 1 sets the item shortcut on * or #.
        shortcuts[4 + choice] = itemId;
    }

    public static void setSkillShortcut(int choice, int skillId) {
        shortcuts[choice] = skillId;
    }

    // -- Game states --

    public static void setDialogState(byte state) {
        dialogState = state;
    }

    public static void setPendingState(byte state) {
        // Only state 2 has an effect: it clears running.
        if (state == 2) {
            running = false;
        }
    }

    public static void showToast(byte code, int id) {
        toastCode = code;
        toastId = id;
        // A toast lasts 30 frames, counted down in tick.
        toastTimer = 30;
    }

    /** A purchase from the special menu; the billing service decides. */
    public final void selectOption(int option) {
        // When the purchase fails, toast 5 shows and nothing is granted.
        if (!Billing.purchase(option)) {
            showToast((byte) 5, 0);
            return;
        }
        if (option == 0) {
            healFully();
        } else if (option == 1) {
            skillPoints += 3;
        } else if (option == 2) {
            statPoints += 9;
        } else if (option == 3) {
            gold += 50000;
        } else if (option == 4) {
            // Ten of item 38 are added one at a time, and addItem's result is not checked.
            for (int i = 0; i < 10; i++) {
                itemBag.addItem(38);
            }
        } else if (option == 5) {
            unlockShop = true;
        } else if (option == 7) {
            unlockSave = true;
        } else if (option >= 14) {
            itemBag.addItem(GameData.featuredItems[option - 14]);
        } else if (option >= 9) {
            addBagItem(GameData.featuredEquipment[option - 9]);
        }
    }

    public static void adjustVolumeByKey() {
        // Key bit 4 lowers and bit 8 raises the volume, within 0 to 5.
        if (Stats.isKeyPressed(4) && volume > 0) {
            volume--;
        } else if (Stats.isKeyPressed(8) && volume < 5) {
            volume++;
        }
    }

    // -- Saving --

    private static int[] figures() {
        Sprite player = GameWorld.player;
        // The order of these 19 values is the save layout; loadGame reads them back by position
        // and calls this method only for the count, so a new value must go to both places.
        return new int[] {level, exp, gold, baseAttack, baseDefense, baseAgility, bonusStat, statPoints, skillPoints,
            unlockShop ? 1 : 0, unlockSave ? 1 : 0, volume, Stats.storyStep, Stats.bonusCount, player.stamina, energy,
            GameWorld.currentMap, player.x, player.y};
    }

    public static void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int[] values = figures();
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
            // After the figures come skill levels as bytes, visited maps as booleans, 35 entries
            // of 4 ints (5 worn, then 30 in the bag), item id and count pairs, then the 6
            // shortcuts.
            for (int i = 0; i < GameData.skillLevels.length; i++) {
                out.writeByte(GameData.skillLevels[i]);
            }
            for (int i = 0; i < GameData.visitedMaps.length; i++) {
                out.writeBoolean(GameData.visitedMaps[i]);
            }
            for (int i = 0; i < 35; i++) {
                int[] entry = i < 5 ? equipSlots[i] : equipBag[i - 5];
                for (int j = 0; j < 4; j++) {
                    out.writeInt(entry[j]);
                }
            }
            for (int i = 0; i < itemBag.ids.length; i++) {
                out.writeInt(itemBag.ids[i]);
                out.writeInt(itemBag.counts[i]);
            }
            for (int i = 0; i < shortcuts.length; i++) {
                out.writeInt(shortcuts[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            // The first record of a new store gets id 1, so later saves overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // A failed save is only printed; the earlier record stays.
            e.printStackTrace();
        }
    }

    /** Restores the saved game; false when there is none. */
    static boolean loadGame() {
        byte[] data;
        try {
            // Without the store, opening with create false throws and the caller starts a new
            // game.
            RecordStore store = RecordStore.openRecordStore("save", false);
            data = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception e) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Figures are read into f first; stamina, energy, map and position are applied after
            // the map loads.
            int[] f = new int[figures().length];
            for (int i = 0; i < f.length; i++) {
                f[i] = in.readInt();
            }
            level = f[0];
            exp = f[1];
            gold = f[2];
            baseAttack = f[3];
            baseDefense = f[4];
            baseAgility = f[5];
            bonusStat = f[6];
            statPoints = f[7];
            skillPoints = f[8];
            unlockShop = f[9] == 1;
            unlockSave = f[10] == 1;
            volume = f[11];
            Stats.storyStep = f[12];
            Stats.bonusCount = f[13];
            for (int i = 0; i < GameData.skillLevels.length; i++) {
                GameData.skillLevels[i] = in.readByte();
            }
            for (int i = 0; i < GameData.visitedMaps.length; i++) {
                GameData.visitedMaps[i] = in.readBoolean();
            }
            for (int i = 0; i < 35; i++) {
                int[] entry = i < 5 ? equipSlots[i] : equipBag[i - 5];
                for (int j = 0; j < 4; j++) {
                    entry[j] = in.readInt();
                }
            }
            for (int i = 0; i < itemBag.ids.length; i++) {
                itemBag.ids[i] = in.readInt();
                itemBag.counts[i] = in.readInt();
            }
            for (int i = 0; i < shortcuts.length; i++) {
                shortcuts[i] = in.readInt();
            }
            // The map loads before the position is set so the saved x and y replace where the map
            // puts the player.
            GameWorld.loadMap(f[16], 0, 0, 0, 4, 0, false, 0);
            GameWorld.player.setX(f[17]);
            GameWorld.player.setY(f[18]);
            // recalcStats runs before stamina and energy are restored, since it clamps them to the
            // limits it sets.
            recalcStats();
            GameWorld.player.stamina = f[14];
            energy = f[15];
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Figures assigned before a read fails stay changed; init then calls newGame, which
            // sets them again.
            return false;
        }
    }

    // -- Text box --

    public static void initDialog(String text, int width) {
        dialogLines = RandomUtil.wrapText(text, null, width);
        // Text is wrapped to the given width and shown from its first line.
        dialogTop = 0;
    }

    public static void scrollDialog() {
        // Key 1 scrolls up and key 2 down, bounded by the flags drawBox set on the last draw.
        if (Stats.isKeyPressed(1) && hasMoreAbove) {
            dialogTop--;
        } else if (Stats.isKeyPressed(2) && hasMoreBelow) {
            dialogTop++;
        }
    }

    /** Draws the text set by initDialog from its scroll position, honouring the colour tags. */
    public static void drawBox(Graphics g, int x, int y, int w, int h) {
        int lineH = RandomUtil.fontHeight + RandomUtil.lineSpacing;
        // Rows that fit inside the 4-pixel margins: height 100 with 16-pixel lines gives 92 / 16 =
        // 5 rows.
        int rows = (h - 8) / lineH;
        hasMoreAbove = dialogTop > 0;
        hasMoreBelow = dialogTop + rows < dialogLines.length;
        Font font = Font.getDefaultFont();
        g.setClip(x, y, w, h);
        g.setFont(font);
        int lineY = y + 4;
        for (int i = dialogTop; i < dialogLines.length && i < dialogTop + rows; i++) {
            String line = dialogLines[i];
            int lineX = x + 5;
            int color = 0;
            while (line.length() > 0) {
                // Text before a '[' is drawn in the current colour; "[C:" with a hex value sets
                // the colour, and any other bracket tag returns to black, so "a[C:ff0000]b[x]c"
                // draws a black, b red, c black.
                int tag = line.indexOf('[');
                String part = tag == -1 ? line : line.substring(0, tag);
                g.setColor(color);
                g.drawString(part, lineX, lineY, Graphics.TOP | Graphics.LEFT);
                lineX += font.stringWidth(part);
                if (tag == -1) {
                    break;
                }
                int end = line.indexOf(']', tag);
                if (line.startsWith("[C:", tag)) {
                    color = Integer.parseInt(line.substring(tag + 3, end), 16);
                } else {
                    color = 0;
                }
                // The tag up to its ']' is skipped and the rest of the line goes round again.
                line = line.substring(end + 1);
            }
            lineY += lineH;
        }
        // The clip is widened again so the arrows can sit on the box's edge.
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        if (hasMoreAbove) {
            RandomUtil.drawArrow(g, x + w - 8, y + 6, 0, 0x404040, 0);
        }
        if (hasMoreBelow) {
            RandomUtil.drawArrow(g, x + w - 8, y + h - 6, 4, 0x404040, 0);
        }
    }

    // -- Drawing calls of the menus and map objects; the system font stands in for bitmap digits --

    /** align -1 right at x, 0 centred, 1 left; highlight 1 a raised, 2 a lowered value. */
    public static void drawDigits(Graphics g, int x, int y, String text, int align, int highlight) {
        // The anchor follows align and the colour follows highlight: green raised, red lowered,
        // white otherwise.
        int anchor = align < 0 ? Graphics.RIGHT : align == 0 ? Graphics.HCENTER : Graphics.LEFT;
        int color = highlight == 1 ? 0x60ff60 : highlight == 2 ? 0xff6060 : 0xffffff;
        g.setFont(smallFont);
        // The text is placed so its bottom sits at y + 7 whatever the font height; a 12-pixel font
        // starts at y - 5.
        RandomUtil.drawOutlinedText(g, text, x, y + 7 - smallFont.getHeight(), anchor | Graphics.TOP, color, 0, 0);
        g.setFont(Font.getDefaultFont());
    }

    public static void drawLetters(Graphics g, int x, int y, String text) {
        g.setFont(smallFont);
        RandomUtil.drawOutlinedText(g, text, x, y + 7 - smallFont.getHeight(), Graphics.LEFT | Graphics.TOP, 0xffd040, 0, 0);
        g.setFont(Font.getDefaultFont());
    }

    public static void drawProgressBar(Graphics g, int x, int y, int w, int value, int max, int color) {
        int[] colors = {0xe03030, 0x3060e0, 0x40c040};
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        g.setColor(0x202020);
        g.fillRect(x, y, w, 4);
        g.setColor(colors[color]);
        // The fill is w times the value capped at max over max, and 0 when max is 0: 37 of 100 on
        // a 60-wide bar fills 22.
        g.fillRect(x, y, max > 0 ? w * Math.min(value, max) / max : 0, 4);
    }

    /** A scroll bar: rows shown of rows in all, from the first row shown. */
    public static void drawScrollBar(Graphics g, int x, int y, int w, int h, int shown, int rows, int first) {
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        g.setColor(0x3a2a1a);
        g.fillRect(x, y, w, h);
        g.setColor(0xd8c8a0);
        // The thumb starts h * first / rows down and is h * shown / rows long; rows must be above
        // 0; 5 of 20 rows from row 10 in an 80-high bar start 40 down and run 20.
        g.fillRect(x + 1, y + h * first / rows, w - 2, h * shown / rows);
    }

    public static void drawItemIcon(Graphics g, int x, int y, int itemId) {
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        // A 14-pixel square coloured by item type stands for the icon.
        g.setColor(typeColors[GameData.getItemType(itemId)]);
        g.fillRect(x + 1, y + 1, 14, 14);
    }

    public static void drawEquipIcon(Graphics g, int cx, int cy, int equipId) {
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        // The fill shifts with the equipment slot: slot 2 gives 0x8090a0 + 0x302010 = 0xb0b0b0.
        g.setColor(0x8090a0 + GameData.getEquipmentSlot(equipId) * 0x181008);
        g.fillRect(cx - 7, cy - 7, 14, 14);
        g.setColor(qualityColors[equipId % 3]);
        g.drawRect(cx - 7, cy - 7, 13, 13);
    }

    /** An equipment cell: its icon and a dot for each hole, filled with the gem's colour. */
    public static void drawEquipCell(Graphics g, int cx, int cy, int[] equipment) {
        if (equipment[0] == -1) {
            return;
        }
        drawEquipIcon(g, cx, cy, equipment[0]);
        // Entry 8 of the equipment's row gives how many dots to draw; dots are 4 pixels apart and
        // black for empty holes.
        int holes = GameData.equipmentStats[equipment[0] * 9 + 8];
        for (int hole = 0; hole < holes; hole++) {
            int gem = equipment[1 + hole];
            g.setColor(gem == -1 ? 0 : typeColors[GameData.getItemType(gem)]);
            g.fillRect(cx - 6 + hole * 4, cy + 4, 3, 3);
        }
    }

    public static void drawBagSlot(Graphics g, int cx, int cy, int bagIndex) {
        int id = itemBag.itemAt(bagIndex);
        // An empty slot draws nothing.
        if (id == -1) {
            return;
        }
        drawItemIcon(g, cx - 8, cy - 8, id);
        drawDigits(g, cx + 10, cy + 3, String.valueOf(itemBag.countAt(bagIndex)), -1, 0);
    }

    public static void drawSkillIcon(Graphics g, int x, int y, int skillId) {
        g.setClip(x, y, 16, 16);
        // images[5] is a vertical strip of 16-pixel icons and the clip shows just one; skill 3 is
        // drawn 48 pixels up.
        g.drawImage(images[5], x, y - skillId * 16, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
    }

    /** A damage number: style 0 the enemy's, 1 the player's; critical ones are larger. */
    public static void drawNumber(Graphics g, int cx, int cy, int value, int style, int critical) {
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, critical == 1 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM));
        // Style 0 draws yellow, any other red, anchored at its bottom centre.
        RandomUtil.drawOutlinedText(g, String.valueOf(value), cx, cy, Graphics.BOTTOM | Graphics.HCENTER, style == 0 ? 0xffff40 : 0xff4040, 0, 0);
        g.setFont(Font.getDefaultFont());
    }

    public static void drawImageClip(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
        g.setClip(x, y, w, h);
        // Shows the w by h region at (sx, sy) of the image at (x, y).
        g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
    }

    public static void drawSoftKeys(Graphics g, int left, int right, String[] labels) {
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        int y = Display2.screenHeight - 2;
        // left and right index labels.
        RandomUtil.drawOutlinedText(g, labels[left], 2, y, Graphics.BOTTOM | Graphics.LEFT, 0xffffff, 0, 0);
        RandomUtil.drawOutlinedText(g, labels[right], Display2.screenWidth - 2, y, Graphics.BOTTOM | Graphics.RIGHT, 0xffffff, 0, 0);
    }

    public static void drawMinimap(Graphics g, int x, int y) {
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        g.drawImage(minimap, x, y, Graphics.TOP | Graphics.LEFT);
        // The marker blinks, drawn while bit 4 of the frame count is clear: four frames shown,
        // four hidden.
        if ((Stats.frameCount & 4) == 0) {
            g.setColor(0xff0000);
            // The player's map position is scaled to the minimap: x 320 on a 640-wide map with an
            // 80-wide minimap lands at 40.
            g.fillRect(x + GameWorld.player.x * minimap.getWidth() / GameWorld.mapWidth - 1,
                y + GameWorld.player.y * minimap.getHeight() / GameWorld.mapHeight - 1, 3, 3);
        }
    }

    public static void drawSoundSettings(Graphics g, int cx, int cy) {
        for (int i = 0; i < 5; i++) {
            // Five bars rising in height; those below the volume are lit, so volume 3 lights the
            // first three.
            g.setColor(i < volume ? 0x40c040 : 0x404040);
            g.fillRect(cx - 40 + i * 17, cy + 4 - i * 4, 12, 8 + i * 4);
        }
        RandomUtil.drawArrow(g, cx - 52, cy + 8, 6, 0xffffff, 0);
        RandomUtil.drawArrow(g, cx + 52, cy + 8, 2, 0xffffff, 0);
    }
}
