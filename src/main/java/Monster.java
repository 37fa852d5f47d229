/*
 * Drives game sprites of many kinds, with the numeric type field choosing the branch in each
 * method: enemies, floating damage popups, dropped item and equipment pickups, short effects and a
 * few map objects. update() runs per tick for lifetimes, alerts and pickups. runBehaviour() runs
 * the enemy state machine when given mode 100, and draw() and drawFlagged() render pickups,
 * popups, health bars and alert bubbles. A monster can hold a spawned effect sprite in owner,
 * which follows it and is reset along with it. Most other state is read from statics in GameWorld,
 * MainGameScreen and GameData, such as the player, camera, images and bags.
 */
import javax.microedition.lcdui.Graphics;

public final class Monster extends Sprite {
    /**
     * timer counts ticks since spawn or reset and sets the lifetime of popups and pickups. phase
     * -1 means no phase, while 0 and 1 select the two branches in runBehaviour. phaseTimer counts
     * ticks within a phase.
     */
    public int timer = 0, phase = -1, phaseTimer = 0;
    public boolean critical = false;
    /**
     * -1 means off. Once started, healthBarTimer counts up in drawFlagged until it passes
     * lifeTime, and alertTimer counts up in update until it passes 600.
     */
    public int healthBarTimer = -1, alertTimer = -1;
    /**
     * Used only by the mode 100 state machine. waitTime is how long a state waits, and jumpX and
     * jumpY hold the player position sampled 10 ticks before the jump in state 4.
     */
    public int waitTime = 0, jumpX = 0, jumpY = 0;
    public short lifeTime = 100;
    public int iconId = 0;

    public final void onIdle() {
        if (this.type == 0) this.setAction(0, false);
    }

    /**
     * Each branch that ends an object's life calls reset() and returns, so nothing later in the
     * tick touches the reset object.
     */
    public final void update() {
        if (this.isFrozen()) return;
        super.update();
        if (this.alertTimer != -1) {
            this.alertTimer++;
            // recalcStats runs once, on the tick the alert passes 600 and goes back to -1.
            if (this.alertTimer > 600) { this.alertTimer = -1; MainGameScreen.recalcStats(); }
        }
        // Popups of types -2, -3 and -5 are reset when timer reaches 8, and type -4 when it
        // reaches 11.
        if (this.type == -2 || this.type == -3 || this.type == -5) {
            this.timer++;
            if (this.timer > 7) { this.reset(); return; }
        } else {
            if (this.type == -4) {
                this.timer++;
                if (this.timer > 10) { this.reset(); return; }
            } else {
                if (this.type == -6 || this.type == -7) {
                    this.timer++;
                    if (this.timer > 100) { this.reset(); return; }
                    if (this.isNear(GameWorld.player, 1)) {
                        boolean ok;
                        // Type -6 adds an item to the item bag, type -7 equipment to the
                        // equipment bag. Toast codes 1/3 and 2/4 tell the two outcomes apart.
                        // On failure the pickup stays and the toast repeats on each tick the
                        // player is near.
                        if (this.type == -6) { ok = MainGameScreen.itemBag.addItem(this.actionId); MainGameScreen.showToast((byte) (ok ? 1 : 3), this.actionId); }
                        else { ok = MainGameScreen.addBagItem(this.actionId); MainGameScreen.showToast((byte) (ok ? 2 : 4), this.actionId); }
                        if (ok) this.reset();
                        return;
                    }
                    return;
                }
                // These effect types last one pass of their action and are reset when it ends.
                if (this.type == 10 || this.type == 11 || this.type == 12 || this.type == 18 || this.type == 19 || this.type == 23 || this.type == 24 || this.type == 53) {
                    if (this.actionEnded) { this.reset(); return; }
                } else if (this.type == 20 || this.type == 21) {
                    Monster t;
                    if ((t = this.findTarget(16)) != null) {
                        // (dir + 4) & 7 turns the target to face opposite this object among eight
                        // directions, so direction 6 gives 10 & 7 = 2. The attack code is 30 for
                        // type 20 and 33 for type 21.
                        t.setDirection((byte)(this.getDirection() + 4 & 7));
                        MainGameScreen.attackTarget(t, this.type == 20 ? 30 : 33);
                        this.moveForward(0);
                        this.reset();
                    }
                    // Flag 0x4000 in stateFlags also ends the object, stopping its movement first.
                    if ((this.stateFlags & 0x4000) != 0) { this.moveForward(0); this.reset(); return; }
                    return;
                } else if (this.type == 22) {
                    // Following the player's action 36 is what keeps this object alive. Any other
                    // player action resets it.
                    if (GameWorld.player.actionId != 36) this.reset();
                    if (this.actionEnded) { this.reset(); return; }
                } else if (this.type == 49 || this.type == 50 || this.type == 51) {
                    // These types end only after finishing action 1, so other actions can run to
                    // their end without removing them.
                    if (this.actionId == 1 && this.actionEnded) { this.reset(); return; }
                } else if (this.type == 52 && this.actionId == 2 && this.actionEnded) {
                    // mapLevels holds pairs of a map and a paired value. The first pair whose map
                    // matches the current one is marked visited, and a type -7 object is spawned
                    // with the paired value 8 px below this one. If no pair matches, nothing is
                    // spawned.
                    this.setAction(1, false);
                    short dest = -1;
                    for (int i = 0; i < GameData.mapLevels.length; i += 2) { if (GameData.mapLevels[i] == GameWorld.currentMap) { dest = GameData.mapLevels[i+1]; GameData.visitedMaps[i>>1] = true; break; } }
                    if (dest != -1) GameWorld.spawnObject(-1, -1, -7, dest, 0, 0, 0, this.x, this.y+8);
                    return;
                }
            }
        }
        return;
    }

    public final boolean isFrozen() {
        // Enemies are frozen while the player is in certain actions; for 30 and 33 only on action
        // frame 1. update() then skips all of its work for that tick.
        if (this.isEnemy()) {
            if (GameWorld.player.actionId == 30 || GameWorld.player.actionId == 33) { if (GameWorld.player.actionFrame == 1) return true; }
            else if (GameWorld.player.actionId == 39) return true;
            else if (GameWorld.player.actionId == 42) return true;
        }
        return false;
    }

    /**
     * Seventeen types count as enemies. The check feeds freezing, hit tests, spawn setup, health
     * bars and findTarget.
     */
    public final boolean isEnemy() {
        if (this.type == 6 || this.type == 7 || this.type == 8 || this.type == 9) return true;
        if (this.type == 32 || this.type == 33 || this.type == 34 || this.type == 35) return true;
        if (this.type == 38 || this.type == 40 || this.type == 41 || this.type == 42) return true;
        if (this.type == 43 || this.type == 44 || this.type == 45 || this.type == 46 || this.type == 39) return true;
        return false;
    }

    public final boolean canBeHit() {
        // By Java precedence this is (player action not 9, 12 or 15) OR (own action not 15). An
        // enemy can't be hit only while its own action is 15 and the player's action is 9, 12 or
        // 15.
        if (this.isEnemy())
            return GameWorld.player.actionId != 9 && GameWorld.player.actionId != 12 && GameWorld.player.actionId != 15 || this.actionId != 15;
        // Types 49 to 51 can always be hit, and every other non-enemy type never can.
        if (this.type == 49 || this.type == 50 || this.type == 51) return true;
        return false;
    }

    /**
     * Script hooks picked by number. Most cases act only once all monsters are dead, then load a
     * map and reset this object. Case 1 also acts when HP is low, and cases 3 and 4 open dialog
     * screens without a reset. Cases 2, 10 and 12 add 4, 1 and 1 to Stats.bonusCount.
     */
    public final void callFunction(byte function) {
        switch (function) {
            case 0: if (this.actionId == 0) this.setAction(2, false); break;
            case 1: if (!MainGameScreen.isLowHp() && !MainGameScreen.allMonstersDead()) break;
                GameWorld.loadMap(25, 3, 15, 13, 4, 0, false, 0); this.reset(); break;
            case 2: if (!MainGameScreen.allMonstersDead()) break;
                GameWorld.loadMap(33, 2, 12, 13, 2, 0, false, 0); Stats.bonusCount += 4; this.reset(); break;
            case 3: MainGameScreen.setDialogState((byte)1); MainGameScreen.dialog.setScreen((byte)15); break;
            case 4: MainGameScreen.setDialogState((byte)1); MainGameScreen.dialog.setScreen((byte)8); break;
            case 5: if (!MainGameScreen.allMonstersDead()) break;
                GameWorld.loadMap(10, 3, 14, 19, 2, 0, false, 0); this.reset(); break;
            case 6: if (!MainGameScreen.allMonstersDead()) break;
                GameWorld.loadMap(25, 2, 11, 13, 4, 0, false, 0); this.reset(); break;
            case 7: if (!MainGameScreen.allMonstersDead()) break;
                GameWorld.loadMap(2, 2, 18, 9, 2, 0, false, 0); this.reset(); break;
            case 8: if (!MainGameScreen.allMonstersDead()) break;
                GameWorld.loadMap(22, 3, 11, 12, 4, 0, false, 0); this.reset(); break;
            case 9: if (!MainGameScreen.allMonstersDead()) break;
                GameWorld.loadMap(1, 2, 10, 9, 4, 0, false, 0); this.reset(); break;
            case 10: if (!MainGameScreen.allMonstersDead()) break;
                Stats.bonusCount++; GameWorld.loadMap(23, 3, 16, 20, 2, 0, false, 0); this.reset(); break;
            case 11: if (!MainGameScreen.allMonstersDead()) break;
                GameWorld.loadMap(1, 4, 9, 16, 0, 0, false, 0); this.reset(); break;
            case 12: if (!MainGameScreen.allMonstersDead()) break;
                Stats.bonusCount++; GameWorld.loadMap(41, 2, 12, 32, 0, 0, false, 0); this.reset(); break;
            default: System.out.println("callFunction: function is not define! "); break;
        }
    }

    public final void onSpawn() {
        this.timer = 0; this.critical = false;
        if (this.isEnemy()) {
            // Type 40 gets 5 * scale as the second AI parameter, and the other enemies get 30.
            if (this.type == 40) { this.setOverlay(MainGameScreen.images[7], -1728053248); this.setAiParams(7*Display2.scale, 5*Display2.scale, 20); }
            else { this.setOverlay(MainGameScreen.images[7], -1728053248); this.setAiParams(7*Display2.scale, 30, 20); }
            // monsterStats rows are 9 wide, with column 0 as max stamina and column 5 as speed.
            // kind 2 reads indices 18 and 23. Type 39 ignores the table.
            if (this.type == 39) { this.maxStamina = 299999; this.speed = 8; }
            else { this.maxStamina = GameData.monsterStats[this.kind*9+0]; this.speed = GameData.monsterStats[this.kind*9+5]; }
            // Enemies start at full stamina, which drawHealthBar later divides by.
            this.stamina = this.maxStamina;
        } else if (this.type == -6 || this.type == -7) {
            this.boundsCache[0] = -8; this.boundsCache[1] = -20; this.boundsCache[2] = 8; this.boundsCache[3] = 4;
        } else if (this.type == 1 || this.type == 4 || this.type == 5 || this.type == 14 || this.type == 15 || this.type == 25 || this.type == 26 || this.type == 28 || this.type == 30 || this.type == 31 || this.type == 36 || this.type == 37) {
            // These types get the overlay only if image 7 is loaded, while enemies set it
            // regardless.
            if (MainGameScreen.images[7] != null) this.setOverlay(MainGameScreen.images[7], -1728053248);
        } else if (this.type == 52) {
            // Type 52 starts in action 0 on a map not yet visited and in action 1 otherwise,
            // matching the visited flag that update() sets. Here i/2 and i>>1 pick the same pair.
            for (int i = 0; i < GameData.mapLevels.length; i += 2) if (GameData.mapLevels[i] == GameWorld.currentMap) { if (!GameData.visitedMaps[i/2]) this.setAction(0, true); else this.setAction(1, true); break; }
        }
    }

    /**
     * Also clears the per-life fields, and resets and unlinks any owner sprite so an attached
     * effect goes away with this one.
     */
    public final void reset() { super.reset(); this.timer = 0; this.critical = false; this.healthBarTimer = -1; this.phase = -1; this.phaseTimer = 0; if (this.owner != null) { this.owner.reset(); this.owner = null; } }

    public final void draw(Graphics graphics) {
        super.draw(graphics);
        if (this.type == -6) {
            // After tick 80 the pickup is skipped on even ticks, so it blinks for its last 20
            // ticks before update() removes it at 100.
            if (this.timer > 80 && (this.timer & 1) == 0) return;
            int cx = this.x - GameWorld.getCameraX(), cy = this.y - GameWorld.getCameraY();
            graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            // An item pickup with actionId -1 draws only the base sprite.
            if (this.actionId != -1) {
                MainGameScreen.drawImageClip(graphics, MainGameScreen.images[7], cx - (MainGameScreen.images[7].getWidth()>>1), cy - (MainGameScreen.images[7].getHeight()>>1), 0, 0, MainGameScreen.images[7].getWidth(), MainGameScreen.images[7].getHeight());
                // The bob offset follows timer & 3 = 0, 1, 2, 3 and gives -1, 0, 1, 0, so the icon
                // moves a pixel up and down every four ticks. The item icon sits 8 px further left
                // and up than the equipment icon.
                MainGameScreen.drawItemIcon(graphics, cx - 8, cy - 8 - 12 + ((this.timer & 3) == 3 ? 0 : (this.timer & 3) - 1), this.actionId);
            }
        } else if (this.type == -7) {
            if (this.timer > 80 && (this.timer & 1) == 0) return;
            int cx = this.x - GameWorld.getCameraX(), cy = this.y - GameWorld.getCameraY();
            graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            MainGameScreen.drawImageClip(graphics, MainGameScreen.images[7], cx - (MainGameScreen.images[7].getWidth()>>1), cy - (MainGameScreen.images[7].getHeight()>>1), 0, 0, MainGameScreen.images[7].getWidth(), MainGameScreen.images[7].getHeight());
            MainGameScreen.drawEquipIcon(graphics, cx, cy - 12 + ((this.timer & 3) == 3 ? 0 : (this.timer & 3) - 1), this.actionId);
        }
    }

    public final void drawFlagged(Graphics graphics) {
        super.drawFlagged(graphics);
        // The count advances per draw call, not per update, and the bar hides once it passes
        // lifeTime, which defaults to 100.
        if ((this.type == 0 || this.isEnemy()) && this.healthBarTimer != -1) {
            this.healthBarTimer++;
            if (this.healthBarTimer > this.lifeTime) this.healthBarTimer = -1;
            this.drawHealthBar(graphics);
        }
        // Type 0 returns after its bubble, so it never draws popup numbers.
        if (this.type == 0) { this.drawBubble(graphics); return; }
        if (this.type == -2 || this.type == -3 || this.type == -4 || this.type == -5) {
            int offset = 32;
            // The text rises fast and then slows. At timer 3 it sits 43 px up, and after timer 7
            // it climbs 1 px per tick, so timer 10 gives 56 px. Only type -4 lives past timer 7,
            // because update() resets the others then.
            if (this.timer == 1) offset += 4;
            else if (this.timer == 2) offset += 8;
            else if (this.timer == 3) offset += 11;
            else if (this.timer == 4) offset += 14;
            else if (this.timer == 5) offset += 17;
            else if (this.timer == 6) offset += 19;
            else if (this.timer == 7) offset += 21;
            else if (this.timer > 7) offset += this.timer - 7 + 21;
            int cx = this.x - GameWorld.getCameraX(), cy = this.y - GameWorld.getCameraY() - offset;
            if (this.type == -4) {
                // Types -4 and -5 draw a fixed 63x12 strip from image 18, taken at rows 12 and 24,
                // instead of a number.
                MainGameScreen.drawImageClip(graphics, MainGameScreen.images[18], cx - 31, cy - 12, 0, 12, 63, 12);
            } else if (this.type == -5) {
                MainGameScreen.drawImageClip(graphics, MainGameScreen.images[18], cx - 31, cy - 12, 0, 24, 63, 12);
            } else if (this.critical) {
                // A critical hit adds the row-0 strip 37 px above the number. On its first tick it
                // also tiles image 20 across the screen 16 px below, and cols rounds up: a 240 px
                // screen gives 240/16+1 = 16 tiles.
                MainGameScreen.drawImageClip(graphics, MainGameScreen.images[18], cx - 31, cy - 37, 0, 0, 63, 12);
                // Type -2 uses number style 0 and type -3 style 1. The last argument tells
                // critical and normal numbers apart.
                MainGameScreen.drawNumber(graphics, cx, cy, this.actionId, this.type == -2 ? 0 : 1, 1);
                if (this.timer == 1) {
                    int cols = Display2.screenWidth / 16 + 1;
                    graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                    for (int i = 0; i < cols; i++) graphics.drawImage(MainGameScreen.images[20], i*16, cy + 16, 20);
                }
            } else {
                MainGameScreen.drawNumber(graphics, cx, cy, this.actionId, this.type == -2 ? 0 : 1, 0);
            }
        }
    }

    private void drawHealthBar(Graphics graphics) {
        graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        // The bar is 16 by 2 px and sits 45 px above the sprite. The first fill is overdrawn by
        // the part for remaining stamina, so 150 of 600 stamina gives hw = 150*16/600 = 4 px.
        int cx = this.x - GameWorld.getCameraX(), cy = this.y - GameWorld.getCameraY() - 45;
        graphics.setColor(16711680);
        graphics.fillRect(cx - 8, cy, 16, 2);
        int hw = this.stamina * 16 / this.maxStamina;
        graphics.setColor(16187136);
        graphics.fillRect(cx - 8, cy, hw, 2);
    }

    private void drawBubble(Graphics graphics) {
        // The bubble shows skill icon iconId, centred 54 px above the sprite, only while an alert
        // runs.
        if (this.alertTimer != -1) {
            int cx = this.x - GameWorld.getCameraX(), cy = this.y - GameWorld.getCameraY() - 54;
            // blink at the start and near the end of the alert
            if (this.alertTimer < 5 || this.alertTimer > 550) { if ((this.alertTimer & 1) == 0) return; }
            MainGameScreen.drawSkillIcon(graphics, cx - 8, cy - 8, this.iconId);
        }
    }

    public final void runBehaviour(byte mode) {
        super.runBehaviour(mode);
        // Action 6 is the attack animation, which onActionChanged(3) sets. The hit fires on frame
        // 3 for type 6 and frame 1 for the rest. It fires only at frameTimer 0, so once per frame,
        // and not while the world is paused.
        if (this.actionId == 6) {
            int f = this.type == 6 ? 3 : 1;
            if (this.actionFrame == f && this.frameTimer == 0 && !GameWorld.isPaused()) MainGameScreen.onMonsterAttack(this);
        }
        // Phase 1 drains stamina on each call: 10 by default, or a skillValues entry divided by 10
        // and picked by skillLevels[14]. The owner effect stays on the monster. Zero stamina ends
        // the phase and drops loot. After 50 ticks only the effect is released, and the drain goes
        // on.
        if (this.phase == 1) {
            this.phaseTimer++;
            if (this.owner != null) { this.owner.setX(this.x); this.owner.setY(this.y); }
            int dmg = 10;
            if (GameData.skillLevels[14] > 0) dmg = GameData.skillValues[126 + (GameData.skillLevels[14] - 1)] / 10;
            this.addStamina(-dmg);
            if (this.stamina <= 0) { this.phase = -1; if (this.owner != null) { this.owner.reset(); this.owner = null; } MainGameScreen.dropLoot(this); }
            if (this.phaseTimer > 50) { if (this.owner != null) { this.owner.reset(); this.owner = null; } this.phaseTimer = 0; }
        }
        // In phase 0 a type 16 effect is spawned on the first tick and the monster waits limit
        // ticks before going to state 1. limit is 20, or ten times a skillValues entry when
        // skillLevels[13] is above 0. Zero stamina drops loot. Phase 1 goes to state 1 at once
        // with a type 17 effect.
        switch (this.aiState) {
            case 9: this.phaseTimer++;
                if (this.phase == 0) {
                    int limit = 20;
                    if (GameData.skillLevels[13] > 0) limit = GameData.skillValues[117 + (GameData.skillLevels[13] - 1)] * 10;
                    if (this.phaseTimer == 1) { if (this.owner != null) { this.owner.reset(); this.owner = null; } this.owner = (Monster) GameWorld.spawnObject(-1, -1, 16, 0, 0, 0, 0, this.x, this.y+1); }
                    else if (this.phaseTimer > limit) { this.phaseTimer = 0; this.setState((byte)1); if (this.owner != null) { this.owner.reset(); this.owner = null; } this.phase = -1; }
                    if (this.stamina <= 0) { if (this.owner != null) { this.owner.reset(); this.owner = null; } MainGameScreen.dropLoot(this); this.phase = -1; }
                } else if (this.phase == 1) { this.setState((byte)1); if (this.owner != null) this.owner.reset(); this.owner = (Monster) GameWorld.spawnObject(-1, -1, 17, 0, 0, 0, 0, this.x, this.y+1); }
                break;
        }
        if (mode == 100) {
            int dx = this.x - GameWorld.player.x; if (dx < 0) dx = -dx;
            int dy = this.y - GameWorld.player.y; if (dy < 0) dy = -dy;
            // dx and dy are already absolute, giving a Manhattan distance, so a player 30 left and
            // 15 below is 45 away, inside the range of 50 used in state 1.
            int dist = Math.abs(dx) + Math.abs(dy);
            switch (this.aiState) {
                case 0: this.waitTime = 50; this.stateTimer = 0; this.setAction(0, false); this.setState((byte)1); break;
                case 1:
                    // Within 50 the monster stops, faces the player and counts waitTicks down,
                    // attacking once it passes zero. Farther away it walks toward the player.
                    // Apart from that, once stateTimer reaches waitTime it starts action 21 and
                    // state 3.
                    if (dist < 50) {
                        this.stateFlags &= ~0x80; this.moveForward(0); this.onActionChanged(0);
                        this.turnToward(GameWorld.player);
                        if (this.waitTicks-- <= 0) { this.setState((byte)2); this.onActionChanged(3); }
                    } else { this.setTarget(GameWorld.player.x, GameWorld.player.y); this.onActionChanged(1); }
                    if (this.stateTimer >= this.waitTime) { this.stateFlags &= ~0x80; this.moveForward(0); this.setState((byte)3); this.setAction(21, false); this.waitTime = RandomUtil.randomInt(100, 300); this.stateTimer = 0; }
                    break;
                // The next attack waits a random count from randomInt(1, 10).
                case 2: if (this.actionEnded) { this.setState((byte)1); this.onActionChanged(0); this.waitTicks = RandomUtil.randomInt(1, 10); } break;
                // Bit 4 is cleared every tick in this state. The move to the fixed position happens
                // only once the action ends.
                case 3: if (this.actionEnded) { GameWorld.spawnObject(4, -1, 6, 0, 4, 14, 38, this.x, this.y); this.fixedPosition = false; this.setX(61*Display2.scale); this.setY(61*Display2.scale); this.setState((byte)4); } this.stateFlags &= ~4; break;
                case 4:
                    // The monster lands where the player was 10 ticks earlier, not where the
                    // player is now. Landing restores flag 4 and the fixed position, and sets
                    // randomInt(20, 60) as the next wait.
                    if (this.stateTimer == this.waitTime - 10) { this.jumpX = GameWorld.player.x; this.jumpY = GameWorld.player.y; }
                    else if (this.stateTimer >= this.waitTime) { this.setX(this.jumpX); this.setY(this.jumpY); this.stateFlags |= 4; this.fixedPosition = true; this.setAction(0, false); this.setDirection((byte)4); this.setState((byte)1); this.waitTime = RandomUtil.randomInt(20, 60); this.stateTimer = 0; }
                    break;
                // States 5 and 6 push back 768 on their first tick only, then hold still until the
                // action ends.
                case 5: if (this.actionEnded) { this.setState((byte)1); this.onActionChanged(0); this.moveForward(0); break; }
                    if (this.stateTimer == 0) this.moveBackward(768); else this.moveForward(0); break;
                case 6: if (this.actionEnded) { this.setState((byte)1); this.onActionChanged(0); this.moveForward(0); break; }
                    if (this.stateTimer == 0) this.moveBackward(768); else this.moveForward(0); break;
                // State 7 knockback decays: 2560 for ticks 0 to 2, 1024 for 3 and 4, 512 for 5 and
                // 6, then 0. Leaving needs both an ended action and at least 10 ticks. Zero
                // stamina goes to state 8, which drops loot through onActionChanged(9).
                case 7: if (this.actionEnded) this.finishAction();
                    if (this.actionEnded && this.stateTimer >= 10) { if (this.stamina == 0) { this.setState((byte)8); this.onActionChanged(9); } else { this.setState((byte)1); this.onActionChanged(0); } break; }
                    if (this.stateTimer == 0 || this.stateTimer == 1 || this.stateTimer == 2) this.moveBackward(2560);
                    else if (this.stateTimer == 3 || this.stateTimer == 4) this.moveBackward(1024);
                    else if (this.stateTimer == 5 || this.stateTimer == 6) this.moveBackward(512);
                    else if (this.stateTimer >= 7) this.moveBackward(0);
                    break;
            }
            this.stateTimer++;
        }
    }

    /**
     * Maps AI codes to animation ids. Code 9 drops loot instead, and codes not listed do nothing.
     */
    public final void onActionChanged(int action) {
        switch (action) {
            case 0: this.setAction(0, false); break;
            case 1: this.setAction(3, false); break;
            case 3: this.setAction(6, false); break;
            case 6: this.setAction(9, false); break;
            case 7: this.setAction(12, false); break;
            case 8: this.setAction(15, false); break;
            case 9: MainGameScreen.dropLoot(this); break;
        }
    }

    // first active monster-type sprite within range of this one
    private Monster findTarget(int range) {
        // Slot 0 is never checked. Slots 1 to 47 are scanned in order, so the lowest matching
        // index wins.
        for (int i = 1; i < 48; i++)
            if (GameWorld.sprites[i].active && ((Monster) GameWorld.sprites[i]).isEnemy() && this.isCloseTo(GameWorld.sprites[i], range))
                return (Monster) GameWorld.sprites[i];
        return null;
    }
}
