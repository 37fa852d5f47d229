/*
 * Moves, collides, animates and draws a map object in 8.8 fixed point. Each update() pushes the
 * player out of an overlapping sprite and steers toward targetX/targetY while flag 0x80 is set. It
 * then eases vx/vy toward targetVx/targetVy, clips the step against wall tiles through
 * probeDirection() with corner sliding, moves in whole pixels, switches layer on tiles 10 and 11,
 * and recycles sprites far outside the camera. Facing is one of eight directions from 0 (up)
 * clockwise to 7, and changing it restarts the current animation action, whose row, mirroring,
 * timing and bounds come from the AnimationData. runBehaviour() runs a numbered AI state machine
 * over updateIdle(), setTarget() and the actionEnded flag, reporting changes through
 * onActionChanged(). The constructor sets only hit boxes and bounds, so reset() supplies the
 * working defaults.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class for sprites placed on the map.
 * Handles movement with velocity-based steering, collision detection
 * against terrain tiles and other sprites, state machines for AI,
 * animation frame queries, and visibility culling.
 */
public abstract class Sprite {

    // Flag bits: 0x4 overlap check with the player, 0x8 terrain collision,
    // 0x10 visibility flag, 0x80 moving to target, 0x100 target reached,
    // 0x200 overlapping another sprite, 0x4000 blocked by a wall this frame.
    public short stateFlags;
    // Sides blocked this frame: 1 right, 2 left, 4 down, 8 up
    private byte statusBits;

    // When set, sprites may move and face diagonally.
    public static boolean diagonalMoves = false;

    public static short defaultWidth = 12;
    public static short defaultHeight = 7;

    /**
     * Cleared by reset(); when false at the start of update() the sprite is reset again and does
     * not move, and only active sprites take part in the player overlap check.
     */
    public boolean active;
    /**
     * Selects the visibility rule in updateVisibility(): such sprites are judged by
     * GameWorld.findEntry on their terrainId and screen row instead of by frame bounds against the
     * view.
     */
    public boolean fixedPosition;

    /**
     * Written by updateVisibility() and read in update(), where only sprites currently on screen
     * push the player out of their box.
     */
    public boolean onScreen;

    /**
     * xFixed and x describe the same position at two scales: xFixed == x << 8 after setX() and
     * after every update() step. For example x = 40 gives xFixed = 10240.
     */
    public int xFixed; // 8 bit fixed-point (x << 8)
    public int yFixed;
    public int x; // position in map (screen coord = x - GameWorld.getCameraX())
    public int y;

    // -- Movement --
    public int vx, vy; // current velocity (fixed-point, smoothed toward target)
    /**
     * Velocities use the same 8.8 unit as xFixed, so 256 is one pixel per update; steer() writes
     * speed * 256 here and approachVelocity() moves vx/vy toward these values.
     */
    public int targetVx, targetVy; // desired velocity (set by AI or input)
    /**
     * Whole pixels per update used by steer() as its step size; reset() sets 2, which becomes a
     * target velocity of 512.
     */
    public int speed;
    /**
     * Read by steer() only while flag 0x80 is set; setTarget() and pickWanderTarget() both write
     * it together with that flag.
     */
    public int targetX, targetY; // pathfinding destination
    /**
     * Single saved copy of the target, meaningful only while targetMemo.active is true; see
     * saveTarget().
     */
    private int savedTargetX;
    private int savedTargetY;

    // Collision box offsets relative to the sprite's x, y
    public short boundLeft, boundRight;
    public short boundTop, boundBottom;

    // The object's type, set by GameWorld.spawnObject
    public byte type;
    // -- AI state used by runBehaviour() --
    public byte aiState;
    public byte kind; // enemy kind, a row of GameData.monsterStats
    /**
     * Facing 0 is up, then clockwise in 45-degree steps to 7 (up-left), matching applyVelocity();
     * reset() sets 4 (down), and changes go through setDirection() so the animation row is
     * reloaded.
     */
    private byte direction;

    public byte prevHitX;
    public byte prevHitY;

    public byte counter;
    /**
     * Added to the screen y only in the fixed-position visibility test, before the box bottom is
     * passed to GameWorld.findEntry.
     */
    public int yOffset;
    // Sprite currently overlapping this one, with the velocities saved on contact
    private Sprite attachedTo;
    /**
     * This sprite's velocity at the moment tryAttach() found an overlap, or 0 when there is none;
     * update() reads the partner's copy to decide which way to push and which moves to cancel.
     */
    private int savedVx;
    private int savedVy;
    public Sprite owner;

    /**
     * Both boxes are refreshed with update(this) each frame before the active check and cleared by
     * reset(); targetMemo.active also serves as the "target saved" flag of saveTarget() and
     * restoreTarget().
     */
    public HitBox hitBox;
    public HitBox targetMemo;

    // -- Tile data at current position --
    public short terrainId = 0;
    /**
     * Every GameWorld.getTile lookup in this class uses this layer, so switching it changes which
     * walls probeDirection() and hasClearLine() see.
     */
    public byte mapLayer = 0; // terrain layer, switched by tiles 10 and 11

    /**
     * Kept within 0..maxStamina when changed through addStamina(); runBehaviour() sends a sprite
     * that ends its knockback with stamina 0 to state 8.
     */
    public int stamina;
    public int maxStamina;

    // Axis preference while steering: 1 right, 2 left, 3 down, 4 up, 5 swap axis
    private byte pathMode = 0;
    /**
     * -1 or a direction code 0..7 telling update() which way to slide after a blocked probe;
     * blockDist limits a straight slide, Integer.MAX_VALUE when the neighbouring tile is solid
     * too. Each probeDirection() call clears both first.
     */
    private byte blockSide = -1;
    private int blockDist = 0;

    /**
     * Largest change to vy/vx per call of approachVelocity(); 5120 is 20 pixels per update in 8.8
     * units, so for speeds up to 20 the target velocity is reached in a single step.
     */
    private int accelY = 5120;
    private int accelX = 5120;

    /**
     * Ray state is static and shared by all sprites; hasClearLine() reinitialises every field it
     * reads, and the values left afterwards belong to whichever sprite called last.
     */
    private static int rayStepX; // ray marching state for line-of-sight
    private static int rayStepY;
    private static int rayLength;
    private static int rayX;
    private static int rayY;
    private static int rayFracX;
    private static int rayFracY;
    private static int rayTileX;
    private static int rayTileY;
    /**
     * Squared pixel distance from the most recent isNearTiles(), isCloseToPixels() or
     * isInFacingRangeAt() call made by any sprite.
     */
    private static int distSquared;
    private static byte raySignX;
    private static byte raySignY;
    /**
     * Vector from the sprite to the hasClearLine() target, with a zero component replaced by 1.
     */
    private static int lineDx;
    private static int lineDy;

    /**
     * An overlay image is drawn centered on the sprite before the frame and widens
     * getFrameBounds(); hasOverlay without an image draws the computed silhouette instead.
     */
    private Image overlayImage = null;
    private boolean hasOverlay = false;
    /**
     * Static, so setOverlay(null, color) recolors the silhouette of every sprite; its top byte is
     * the alpha that drawRGB honours.
     */
    private static int outlineColor = 0xff404048;
    /**
     * Scratch buffers shared by all sprites and created lazily by initScratch(): a 32 x 48 image
     * to render one frame into and pixel arrays for its copy and the slanted output.
     */
    private static Image scratchImage;
    private static Graphics scratchGraphics;
    private static int[] scratchPixels;
    private static int[] outputPixels;

    /**
     * Null until assigned; while null, setAction() only marks the action ended, drawAt() draws
     * nothing and getFrameBounds() returns boundsCache.
     */
    public AnimationData animation;
    public int animBase;
    /**
     * First row in animation.actionData for an action; the row actually used is actionId plus the
     * facing's offset from getDirectionOffset().
     */
    public int actionId;
    /**
     * Filled by loadFrame() from the row's byte pairs; frameIndex is kept in 0..255.
     */
    private int frameIndex;
    private int frameDelay;
    /**
     * actionFrame counts pairs within the current row; frameTimer counts updates spent on the
     * frame, and a negative value holds the frame because advanceFrame() never increments it.
     */
    public int actionFrame;
    public int frameTimer;
    /**
     * Set when advanceFrame() wraps past the last frame and cleared only when setAction() restarts
     * an action; runBehaviour() waits on it to leave the attack and hit states.
     */
    public boolean actionEnded;
    /**
     * Filled by loadFrameBounds() with the frame's two rectangles in left, top, right, bottom
     * order, already flipped when mirrored.
     */
    public short[] frameBounds = new short[4];
    public short[] frameBoundsAlt = new short[4];
    /**
     * Written as a side effect of getDirectionOffset(), so it reflects the facing used by the last
     * frame load.
     */
    public boolean mirrored;
    /**
     * Filled by getFrameBounds() when an overlay widens the frame rectangle, and zeroed by
     * reset().
     */
    public short[] boundsCache = new short[4];
    // -- Idle wander AI --
    private byte idlePhase = 0; // 0=pick target, 1=walking, 2=resting
    /**
     * Rest countdown for phase 2 of updateIdle().
     */
    private byte idleTimer = 0;
    private byte wanderAxis = 0; // 0=horizontal wander, 1=vertical wander
    public byte actionCounter = 0;
    /**
     * Zeroed by setState() and incremented at the end of every runBehaviour() call.
     */
    public int stateTimer = 0; // ticks in current state
    /**
     * Decremented each tick the sprite waits within attack range in state 1; the attack starts
     * when it was already 0 or below before the decrement.
     */
    public int waitTicks = 0; // countdown before next attack
    // -- Aggro AI configuration (set via setAiParams()) --
    private int sightRange = 0; // detection radius in pixels
    /**
     * Compared with the Manhattan distance |dx| + |dy| to the player in runBehaviour(), not a
     * straight-line distance; reset() sets 30.
     */
    int attackRange = 0; // distance to trigger attack (pixels)
    /**
     * Upper bound for RandomUtil.randomInt when refilling waitTicks; setAiParams() raises values
     * below 2 to 2 so the range 2..maxWait stays in order.
     */
    private int maxWait = 0; // max random wait between attacks

    /**
     * Only the hit boxes and collision box are set here; speed, direction and the AI ranges stay 0
     * until reset() gives them their defaults.
     */
    public Sprite() {
        hitBox = new HitBox(HitBox.PRIMARY);
        targetMemo = new HitBox(HitBox.SECONDARY);
        resetBounds();
    }

    /**
     * Offsets from x, y: a sprite at (100, 50) has a box from x 92 to 107 and y 46 to 53, 16 by 8
     * pixels.
     */
    public final void resetBounds() {
        boundLeft = -8;
        boundRight = 7;
        boundTop = -4;
        boundBottom = 3;
    }

    /**
     * Arguments are in left, top, right, bottom order; the box drives probeDirection(),
     * tryAttach(), isWithinReach() and the push-out in update().
     */
    public final void setBounds(short left, short top, short right, short bottom) {
        boundLeft = left;
        boundRight = right;
        boundTop = top;
        boundBottom = bottom;
    }

    /**
     * With maxStamina 10, stamina 8 plus 5 gives 10 and stamina 3 minus 7 gives 0; an amount of 0
     * returns at once, leaving the value unchecked.
     */
    public final void addStamina(int amount) {
        if (amount == 0) {
            return;
        }
        stamina += amount;
        // Positive values clamp to max; negative values floor at 0
        if (stamina > 0 && stamina > maxStamina) {
            stamina = maxStamina;
        }
        if (stamina < 0) {
            stamina = 0;
        }
    }

    private void setTargetVelocity(int vx, int vy) {
        targetVy = vy;
        targetVx = vx;
    }

    /**
     * Sets only the target velocity along the current facing; vx/vy reach it through
     * approachVelocity() in update(), and moveForward(0) is how the AI brakes to a stop.
     */
    public final void moveForward(int distX) {
        applyVelocity(direction, distX);
    }

    /**
     * distX is a fixed-point speed, so 768 is three pixels per update. Straight facings use it
     * whole and diagonals use (distX >> 2) * 3 on both axes, so 768 gives 576 per axis. A
     * direction outside 0..7 leaves the target velocity unchanged.
     */
    private void applyVelocity(byte direction, int distX) {
        // Diagonal components are scaled to 3/4 of the given speed
        int speedComponent = (short) ((distX >> 2) * 3);
        switch (direction) {
            case 0: // up
                setTargetVelocity(0, -distX);
                break;
            case 1: // up-right
                setTargetVelocity(speedComponent, -speedComponent);
                break;
            case 2: // right
                setTargetVelocity(distX, 0);
                break;
            case 3: // down-right
                setTargetVelocity(speedComponent, speedComponent);
                break;
            case 4: // down
                setTargetVelocity(0, distX);
                break;
            case 5: // down-left
                setTargetVelocity(-speedComponent, speedComponent);
                break;
            case 6: // left
                setTargetVelocity(-distX, 0);
                break;
            case 7: // up-left
                setTargetVelocity(-speedComponent, -speedComponent);
                break;
        }
    }

    /**
     * The opposite facing is (direction + 4) & 7, so 6 (left) gives 2 (right); the facing itself
     * is kept, so the sprite backs away while still looking the same way.
     */
    public final void moveBackward(int distX) {
        applyVelocity((byte) (direction + 4 & 7), distX);
    }

    /**
     * Only a real change restarts the current action from frame 0, so calling this every update
     * with the same value does not reset the animation; the restart loads the row and mirroring
     * for the new facing.
     */
    public final void setDirection(byte newDirection) {
        if (direction != newDirection) {
            direction = newDirection;
            setAction(actionId, true);
        }
    }

    public final byte getDirection() {
        return direction;
    }

    /**
     * Maps the eight facings onto four directionFlags entries (up side, right, down side, left),
     * returns the low two bits as an offset added to actionId and sets mirrored from bit 4. Facing
     * 6 with directionFlags[3] = 5 uses row actionId + 1, drawn mirrored.
     */
    private byte getDirectionOffset(byte direction) {
        byte offset = 0;
        mirrored = false;
        switch (direction) {
            case 0:
            case 1:
            case 7:
                offset = (byte) (animation.directionFlags[0] & 3);
                mirrored = (animation.directionFlags[0] & 4) != 0;
                break;
            case 2:
                offset = (byte) (animation.directionFlags[1] & 3);
                mirrored = (animation.directionFlags[1] & 4) != 0;
                break;
            case 3:
            case 4:
            case 5:
                offset = (byte) (animation.directionFlags[2] & 3);
                mirrored = (animation.directionFlags[2] & 4) != 0;
                break;
            case 6:
                offset = (byte) (animation.directionFlags[3] & 3);
                mirrored = (animation.directionFlags[3] & 4) != 0;
                break;
        }
        return offset;
    }

    /**
     * True only when an animation is assigned and at least one of its four direction entries is
     * nonzero.
     */
    public final boolean hasActions() {
        if (animation == null) {
            return false;
        } else if (animation.directionFlags[0] == 0 && animation.directionFlags[1] == 0 && animation.directionFlags[2] == 0 && animation.directionFlags[3] == 0) {
            return false;  // no direction has any action
        }
        return true;
    }

    /**
     * Keeps the fixed-point copy in step; update() computes the next step from xFixed and compares
     * it with x, so writing x alone would produce a wrong step.
     */
    public final void setX(int x) {
        this.x = x;
        xFixed = (this.x << 8);
    }

    public final void setY(int y) {
        this.y = y;
        yFixed = (this.y << 8);
    }

    /**
     * Map to screen conversion by subtracting the camera position.
     */
    public final int getScreenX() {
        return x - GameWorld.getCameraX();
    }

    public final int getScreenY() {
        return y - GameWorld.getCameraY();
    }

    public final void turnToward(Sprite target) {
        turnTowardPoint(target.x, target.y);
    }

    // Picks one of the 8 directions from the vector to the point
    public final void turnTowardPoint(int tx, int ty) {
        int dx = tx - x;
        int dy = ty - y;
        if (dx > 0) {
            // target is to the right
            if (dy < 0) {
                // target is above
                if (-dy > (dx << 1)) {
                    setDirection((byte) 0); // target is roughly above
                } else if ((-(dy << 1)) < dx) {
                    setDirection((byte) 2); // target is roughly right
                } else if (diagonalMoves) {
                    setDirection((byte) 1); // target is to the upper-right
                } else if (dx > -dy) {
                    setDirection((byte) 2);
                } else {
                    setDirection((byte) 0);
                }
            } else {
                if (dy <= (dx << 1)) {
                    if ((dy << 1) < dx) {
                        setDirection((byte) 2); // target is roughly right
                    } else if (diagonalMoves) {
                        setDirection((byte) 3); // target is to the lower-right
                    } else if (dx > dy) {
                        setDirection((byte) 2);
                    } else {
                        setDirection((byte) 4);
                    }
                } else {
                    setDirection((byte) 4); // target is roughly below
                }
            }
        } else {
            if (dy < 0) {
                if (-dy > (-(dx << 1))) {
                    setDirection((byte) 0); // target is roughly above
                } else if ((-(dy << 1)) < (-dx)) {
                    setDirection((byte) 6); // target is roughly left
                } else if (diagonalMoves) {
                    setDirection((byte) 7); // target is to the upper-left
                } else if ((-dx) > (-dy)) {
                    setDirection((byte) 6);
                } else {
                    setDirection((byte) 0);
                }
            } else {
                if (dy <= ((-dx) << 1)) {
                    if ((dy << 1) < (-dx)) {
                        setDirection((byte) 6); // target is roughly left
                    } else if (diagonalMoves) {
                        setDirection((byte) 5); // target is to the lower-left
                    } else if ((-dx) > dy) {
                        setDirection((byte) 6);
                    } else {
                        setDirection((byte) 4);
                    }
                } else {
                    setDirection((byte) 4); // target is roughly below
                }
            }
        }
    }

    /**
     * dir * 2 because a quarter turn is two of the eight facings, and & 7 wraps, so facing 7
     * turned by +1 gives 1. For +1, (vx, vy) becomes (-vy, vx): right (256, 0) becomes (0, 256),
     * down, which is clockwise with y growing downward. Other dir values turn the facing but leave
     * velocities as they are.
     */
    public final void rotate(byte dir) {
        // dir: +1 = clockwise 90 degrees, -1 = counterclockwise 90 degrees, 2 = flip 180
        setDirection((byte) (direction + dir * 2 & 7));

        if (dir == 1) {
            int temp = targetVx;
            targetVx = -targetVy;
            targetVy = temp;
            temp = vx;
            vx = -vy;
            vy = temp;

        } else if (dir == 2) {
            targetVx = -targetVx;
            targetVy = -targetVy;
            vx = -vx;
            vy = -vy;

        } else if (dir == -1) {
            int temp = targetVx;
            targetVx = targetVy;
            targetVy = -temp;
            temp = vx;
            vx = vy;
            vy = -temp;

        }
    }

    // Computes the velocity toward (targetX, targetY) and updates the facing
    private void steer() {
        // --- Phase 1: compute desired velocity from the distance to the target ---

        int curVx = this.vx, curVy = this.vy;
        // dx and dy below are absolute gaps, used only to choose the longer axis in phase 2.
        int desiredVx, desiredVy;

        // Compute distance to target
        int dx = (x > targetX) ? (x - targetX) : (x - targetX) * -1;
        int dy = (y > targetY) ? (y - targetY) : (y - targetY) * -1;
        // Example with speed 2 and targetX 103: from x 100 the gap 3 exceeds speed, so desiredVx =
        // 512; from x 102 the gap 1 gives desiredVx = curVx = 256, vx already equals the target,
        // approachVelocity() changes nothing and the sprite lands exactly on 103.
        if (x > targetX) {
            if ((x - targetX) > speed) {
                desiredVx = -speed * 256; // full speed left
            } else {
                desiredVx = curVx = (targetX - x) * 256; // last step lands on the target
            }
        } else if (x < targetX) {
            if ((targetX - x) > speed) {
                desiredVx = speed * 256; // full speed right
            } else {
                desiredVx = curVx = (targetX - x) * 256; // last step lands on the target
            }
        } else {
            desiredVx = 0;
            curVx = 0;
        }

        // --- Y-axis steering ---
        if (y > targetY) {
            if ((y - targetY) > speed) {
                desiredVy = -speed * 256; // full speed up
            } else {
                desiredVy = curVy = (targetY - y) * 256; // last step lands on the target
            }
        } else if (y < targetY) {
            if ((targetY - y) > speed) {
                desiredVy = speed * 256; // full speed down
            } else {
                desiredVy = curVy = (targetY - y) * 256; // last step lands on the target
            }
        } else {
            desiredVy = 0;
            curVy = 0;
        }


        // --- Phase 2: resolve diagonal conflicts and path modes ---

        if (desiredVx != 0 && desiredVy != 0) {
            // Diagonal: either scale both axes, or follow one axis at a time.
            if (diagonalMoves) {
                // Scaling both axes by 3/4 keeps a diagonal close to the straight speed: 512
                // becomes 384 per axis.
                desiredVx = (desiredVx >> 2) * 3;
                desiredVy = (desiredVy >> 2) * 3;
                curVx = (curVx >> 2) * 3;
                curVy = (curVy >> 2) * 3;
            } else {
                // Keep following the axis chosen earlier while it still leads to the target
                if (pathMode == 1) {
                    // Modes 1..4 remember the axis and sign chosen on an earlier update; while the
                    // target still lies that way the other axis is zeroed, giving an L-shaped
                    // path, otherwise the mode drops to 0 and is chosen again below.
                    if (desiredVx > 0) {
                        setDirection((byte) 2);
                        desiredVy = 0;
                        curVy = 0;
                    } else {
                        pathMode = 0;
                    }
                } else if (pathMode == 2) {
                    if (desiredVx < 0) {
                        setDirection((byte) 6);
                        desiredVy = 0;
                        curVy = 0;
                    } else {
                        pathMode = 0;
                    }
                } else if (pathMode == 3) {
                    if (desiredVy > 0) {
                        setDirection((byte) 4);
                        desiredVx = 0;
                        curVx = 0;
                    } else {
                        pathMode = 0;
                    }
                } else if (pathMode == 4) {
                    if (desiredVy < 0) {
                        setDirection((byte) 0);
                        desiredVx = 0;
                        curVx = 0;
                    } else {
                        pathMode = 0;
                    }
                }

                // Mode 5, set by runBehaviour() after a wall hit while chasing, forces the shorter
                // axis once and is then replaced by the mode 1..4 picked here. With dx 40 and dy
                // 10 the horizontal axis is chosen, or the vertical one in mode 5.
                if (pathMode == 0 || pathMode == 5) {
                    // Move along the axis with the larger distance (mode 5 picks the other one)
                    int isHorizontal = 0;
                    if (dx > dy) {
                        isHorizontal = 1;
                    }

                    if (pathMode == 5) {
                        isHorizontal = isHorizontal == 0 ? 1 : 0;
                        pathMode = 0;
                    }

                    if (isHorizontal != 0) {
                        desiredVy = curVy = 0;
                        if (desiredVx < 0) {
                            setDirection((byte) 6);
                            pathMode = 2;
                        } else if (desiredVx > 0) {
                            setDirection((byte) 2);
                            pathMode = 1;
                        }
                    } else {
                        desiredVx = curVx = 0;
                        if (desiredVy < 0) {
                            setDirection((byte) 0);
                            pathMode = 4;
                        } else if (desiredVy > 0) {
                            setDirection((byte) 4);
                            pathMode = 3;
                        }
                    }


                }
            }
        }

        // --- Phase 3: write final velocity ---

        targetVx = desiredVx;
        // Writing vx/vy here bypasses the easing of approachVelocity() on a final step and on a
        // zeroed axis; full-speed components keep the previous velocity because curVx started as
        // this.vx.
        targetVy = desiredVy;
        this.vx = curVx;
        this.vy = curVy;


        // --- Phase 4: determine arrival vs. still navigating ---

        if (x == targetX && y == targetY) {
            // Arrived at destination
            stateFlags |= 0x100;
            // Clearing 0x80 stops update() from calling steer(), and 0x100 is what updateIdle()
            // waits for; both velocity axes were already set to 0 above because x and y equal the
            // target.
            stateFlags &= ~0x80;
            pathMode = 0;
        } else if (diagonalMoves) {
            // With diagonals the facing follows the vector to the target rather than the velocity
            // signs.
            turnTowardPoint(targetX, targetY);
        } else {
            // Still navigating — update facing direction to match velocity.
            if (desiredVx < 0) {
                setDirection((byte) 6); // left
            } else if (desiredVx > 0) {
                setDirection((byte) 2); // right
            }

            // Vertical movement overrides the horizontal facing
            if (desiredVy < 0) {
                setDirection((byte) 0); // up
                return;
            }

            if (desiredVy > 0) {
                setDirection((byte) 4); // down
                return;
            }

            return;
        }
    }


    /**
     * Saves only when nothing is saved yet, so a second save keeps the first target and one
     * restoreTarget() undoes it; runBehaviour() saves the wander target when it spots the player.
     */
    public final void saveTarget() {
        if (!targetMemo.active) {
            targetMemo.active = true;
            savedTargetX = targetX;
            savedTargetY = targetY;
        }
    }

    public final void restoreTarget() {
        if (targetMemo.active) {
            targetMemo.active = false;
            targetX = savedTargetX;
            targetY = savedTargetY;
        }
    }

    /**
     * Each call zeroes vx/vy, so the velocity is rebuilt from 0 by steer() and approachVelocity()
     * on the next update.
     */
    public final void setTarget(int tx, int ty) {
        targetVx = 0;
        targetVy = 0;
        vx = 0;
        vy = 0;
        targetX = tx;
        targetY = ty;
        // mark the sprite as moving to a target
        stateFlags |= 0x80;
    }

    // Returns how far (up to dist) the collision box can move in the given direction
    // before hitting a wall tile; records a side to slide along in blockSide/blockDist.
    private int probeDirection(byte dir, int dist) {
        // The result never exceeds dist and is 0 when the box already touches a wall that way; a
        // step leaving the map is refused whole. Tile 1 is solid; 2, 3, 4 and 5 are diagonal tiles
        // whose wall line moves one pixel per pixel of the box edge's offset inside the tile, and
        // each straight direction checks the two types that can face it.
        if (dir == -1) {
            return 0;
        }

        // Cleared on every call, so update() sees only the slide hint from the latest probe.
        blockSide = -1;
        blockDist = 0;
        int res = 0;

        if (dir == 0) { // up
            int leftX = x + boundLeft;
            int rightX = x + boundRight;
            int topY = y + boundTop;
            int tileLeft = leftX / Display2.tileSize;
            int tileRight = rightX / Display2.tileSize;
            int offsetLeft = leftX - tileLeft * Display2.tileSize;
            int offsetRight = rightX - tileRight * Display2.tileSize;
            int tileTop = topY / Display2.tileSize;
            // Example with 16-pixel tiles: topY 37 lies in row 2 and stopY starts at 48; scanning
            // row 1 drops stopY to 32, so a solid tile there allows a 5-pixel step ending with the
            // top at 32, still inside row 2.
            int stopY = (tileTop + 1) * Display2.tileSize;
            int targetTileY = (topY - dist) / Display2.tileSize;
            if ((topY - dist) < 0) {
                return 0;
            }

            int leftTileType = GameWorld.getTile(mapLayer, tileLeft, tileTop);
            int rightTileType = GameWorld.getTile(mapLayer, tileRight, tileTop);
            res = dist;
            if (leftTileType == 1) {
                return 0;
            }
            if (leftTileType == 2) {
                // The inner expression reduces to offsetLeft, so the wall line sits offsetLeft
                // pixels above the bottom of the box's row. If the top is already at or above it
                // nothing moves and blockSide 1 asks update() to slide up-right; otherwise the
                // step stops at the line.
                int wallEdge = stopY - (Display2.tileSize - (Display2.tileSize - offsetLeft));
                if (topY <= wallEdge) {
                    blockSide = 1;
                    return 0;
                }
                if ((topY - dist) <= wallEdge) {
                    return topY - wallEdge;
                }
            }

            if (rightTileType == 1) {
                return 0;
            }
            if (rightTileType == 4) {
                int wallEdge = stopY - (Display2.tileSize - offsetRight);
                if (topY <= wallEdge) {
                    blockSide = 7;
                    return 0;
                }
                if ((topY - dist) <= wallEdge) {
                    return topY - wallEdge;
                }
            }

            // Rows between the box and the destination are scanned nearest first, so the first
            // blocking row decides the result.
            for (int scanTile = tileTop - 1; scanTile >= targetTileY; scanTile--) {
                leftTileType = GameWorld.getTile(mapLayer, tileLeft, scanTile);
                rightTileType = GameWorld.getTile(mapLayer, tileRight, scanTile);
                stopY -= Display2.tileSize;
                if (leftTileType == 1) {
                    res = topY - stopY;
                    // A solid tile under only the left corner with no room left lets the box slide
                    // right: blockDist is the distance from the box's left edge to the next
                    // column, e.g. leftX 35 with 16-pixel tiles gives 48 - 35 = 13. When room
                    // remains or both corners are blocked, no slide is recorded.
                    if (res != 0 || rightTileType == 1) {
                        return res;
                    }

                    blockSide = 2;
                    int nextTile = GameWorld.getTile(mapLayer, tileLeft + 1, scanTile);
                    if (nextTile != 1) {
                        blockDist = (tileLeft + 1) * Display2.tileSize - leftX;
                    } else {
                        blockDist = Integer.MAX_VALUE;
                    }

                    return res;
                } else if (leftTileType == 2) {
                    // Inside the loop the same diagonal test is measured from the scanned row; an
                    // offset of 0 puts the wall on the row edge, which is handled like the plain
                    // gap.
                    int wallEdge = Display2.tileSize - (Display2.tileSize - offsetLeft);
                    if (wallEdge == 0) {
                        res = topY - stopY;
                        if (res == 0) {
                            blockSide = 1;
                        }
                        return res;
                    }

                    wallEdge = stopY - wallEdge;
                    if ((topY - dist) <= wallEdge) {
                        res = topY - wallEdge;
                        return res;
                    }
                }

                if (rightTileType == 1) {
                    res = topY - stopY;
                    if (res != 0 || leftTileType == 1) {
                        return res;
                    }

                    blockSide = 6;
                    int nextTile = GameWorld.getTile(mapLayer, tileRight - 1, scanTile);
                    if (nextTile != 1) {
                        // (tileRight - 1 + 1) is tileRight, so blockDist counts the box pixels
                        // inside the right corner's column: rightX 50 with 16-pixel tiles gives 50
                        // - 48 + 1 = 3, the slide left needed to clear it.
                        blockDist = rightX - (tileRight - 1 + 1) * Display2.tileSize + 1;
                    } else {
                        blockDist = Integer.MAX_VALUE;
                    }

                    return res;
                } else if (rightTileType == 4) {
                    int wallEdge = Display2.tileSize - offsetRight;
                    if (wallEdge == 0) {
                        res = topY - stopY;
                        if (res == 0) {
                            blockSide = 7;
                        }
                        return res;
                    }

                    wallEdge = stopY - wallEdge;
                    if ((topY - dist) <= wallEdge) {
                        res = topY - wallEdge;
                        return res;
                    }
                }
            }

            return res;
        } else if (dir == 2) { // right
            // Mirrors the up case along x. stopX starts at the left edge of the column holding the
            // box's right side, and the gap is stopX - rightX - 1 because rightX is the last
            // covered pixel: rightX 45 with a solid tile at x 48 allows 48 - 45 - 1 = 2.
            int topY = y + boundTop;
            int bottomY = y + boundBottom;
            int rightX = x + boundRight;
            int tileTop = topY / Display2.tileSize;
            int tileBottom = bottomY / Display2.tileSize;
            int offsetTop = topY - tileTop * Display2.tileSize;
            int offsetBottom = bottomY - tileBottom * Display2.tileSize;
            int tileRight = rightX / Display2.tileSize;
            int stopX = tileRight * Display2.tileSize;
            int targetTileX = (rightX + dist) / Display2.tileSize;
            if (targetTileX >= GameWorld.tileCols) {
                return 0;
            }

            int topTileType = GameWorld.getTile(mapLayer, tileRight, tileTop);
            int bottomTileType = GameWorld.getTile(mapLayer, tileRight, tileBottom);
            res = dist;
            if (topTileType == 1) {
                return 0;
            }
            if (topTileType == 4) {
                int wallEdge = stopX + (Display2.tileSize - (Display2.tileSize - offsetTop));
                if (rightX >= wallEdge) {
                    blockSide = 3;
                    return 0;
                }

                if ((rightX + dist) >= wallEdge) {
                    return wallEdge - rightX;
                }
            }

            if (bottomTileType == 1) {
                return 0;
            }
            if (bottomTileType == 3) {
                // For type 3 the wall line is tileSize - offsetBottom - 1 pixels into the column,
                // so it is nearer the lower the box bottom sits in its tile; if already reached,
                // blockSide 1 slides up-right.
                int wallEdge = stopX + (Display2.tileSize - offsetBottom - 1);
                if (rightX >= wallEdge) {
                    blockSide = 1;
                    return 0;
                }

                if ((rightX + dist) >= wallEdge) {
                    return wallEdge - rightX;
                }
            }

            for (int scanTile = tileRight + 1; scanTile <= targetTileX; scanTile++) {

                topTileType = GameWorld.getTile(mapLayer, scanTile, tileTop);
                bottomTileType = GameWorld.getTile(mapLayer, scanTile, tileBottom);
                stopX += Display2.tileSize;
                if (topTileType == 1) {
                    res = stopX - rightX - 1;
                    if (res != 0 || bottomTileType == 1) {
                        return res;
                    }

                    // Only the top corner is blocked with no room left, so blockSide 4 slides the
                    // box down until its top clears that row, (tileTop + 1) * tileSize - topY
                    // pixels away.
                    blockSide = 4;
                    int nextTile = GameWorld.getTile(mapLayer, scanTile, tileTop + 1);
                    if (nextTile != 1) {
                        blockDist = (tileTop + 1) * Display2.tileSize - topY;
                    } else {
                        blockDist = Integer.MAX_VALUE;
                    }

                    return res;
                } else if (topTileType == 4) {
                    int wallEdge = Display2.tileSize - (Display2.tileSize - offsetTop);
                    if (wallEdge == 0) {
                        res = stopX - rightX - 1;
                        if (res == 0) {
                            blockSide = 3;
                        }
                        return res;
                    }

                    wallEdge = stopX + wallEdge;
                    if ((rightX + dist) >= wallEdge) {
                        res = wallEdge - rightX;
                        return res;
                    }
                }

                if (bottomTileType == 1) {
                    res = stopX - rightX - 1;
                    if (res != 0 || topTileType == 1) {
                        return res;
                    }

                    blockSide = 0;
                    int nextTile = GameWorld.getTile(mapLayer, scanTile, tileBottom - 1);
                    if (nextTile != 1) {
                        blockDist = bottomY - (tileBottom - 1 + 1) * Display2.tileSize + 1;
                    } else {
                        blockDist = Integer.MAX_VALUE;
                    }

                    return res;
                } else if (bottomTileType == 3) {
                    int wallEdge = Display2.tileSize - offsetBottom - 1;
                    if (wallEdge == 0) {
                        res = stopX - rightX - 1;
                        if (res == 0) {
                            blockSide = 1;
                        }
                        return res;
                    }

                    wallEdge = stopX + wallEdge;
                    if ((rightX + dist) >= wallEdge) {
                        res = wallEdge - rightX;
                        return res;
                    }
                }
            }
            return res;
        } else if (dir == 4) { // down
            // Same scheme as up, with stopY at the top of the bottom edge's row and a gap of stopY
            // - bottomY - 1; type 5 under the left corner and type 3 under the right corner are
            // the diagonal tiles checked.
            int leftX = x + boundLeft;
            int rightX = x + boundRight;
            int bottomY = y + boundBottom;
            int tileLeft = leftX / Display2.tileSize;
            int tileRight = rightX / Display2.tileSize;
            int offsetLeft = leftX - tileLeft * Display2.tileSize;
            int offsetRight = rightX - tileRight * Display2.tileSize;
            int tileBottom = bottomY / Display2.tileSize;
            int stopY = tileBottom * Display2.tileSize;
            int targetTileY = (bottomY + dist) / Display2.tileSize;
            if (targetTileY >= GameWorld.tileRows) {
                return 0;
            }


            int leftTileType = GameWorld.getTile(mapLayer, tileLeft, tileBottom);
            int rightTileType = GameWorld.getTile(mapLayer, tileRight, tileBottom);
            res = dist;
            if (leftTileType == 1) {
                return 0;
            }
            if (leftTileType == 5) {
                int wallEdge = stopY + (Display2.tileSize - (Display2.tileSize - offsetLeft));
                if (bottomY >= wallEdge) {
                    blockSide = 3;
                    return 0;
                }

                if ((bottomY + dist) >= wallEdge) {
                    return wallEdge - bottomY;
                }
            }

            if (rightTileType == 1) {
                return 0;
            }
            if (rightTileType == 3) {
                int wallEdge = stopY + (Display2.tileSize - offsetRight - 1);
                if (bottomY >= wallEdge) {
                    blockSide = 5;
                    return 0;
                }

                if ((bottomY + dist) >= wallEdge) {
                    return wallEdge - bottomY;
                }
            }


            for (int scanTile = tileBottom + 1; scanTile <= targetTileY; scanTile++) {
                leftTileType = GameWorld.getTile(mapLayer, tileLeft, scanTile);
                rightTileType = GameWorld.getTile(mapLayer, tileRight, scanTile);
                stopY += Display2.tileSize;
                if (leftTileType == 1) {
                    res = stopY - bottomY - 1;
                    if (res != 0 || rightTileType == 1) {
                        return res;
                    }

                    blockSide = 2;
                    int nextTile = GameWorld.getTile(mapLayer, tileLeft + 1, scanTile);
                    if (nextTile != 1) {
                        blockDist = (tileLeft + 1) * Display2.tileSize - leftX;
                    } else {
                        blockDist = Integer.MAX_VALUE;
                    }

                    return res;
                } else if (leftTileType == 5) {
                    int wallEdge = Display2.tileSize - (Display2.tileSize - offsetLeft);
                    if (wallEdge == 0) {
                        res = stopY - bottomY - 1;
                        if (res == 0) {
                            blockSide = 3;
                        }
                        return res;
                    }

                    wallEdge = stopY + wallEdge;
                    if ((bottomY + dist) >= wallEdge) {
                        res = wallEdge - bottomY;
                        return res;
                    }
                }

                if (rightTileType == 1) {
                    res = stopY - bottomY - 1;
                    if (res != 0 || leftTileType == 1) {
                        return res;
                    }

                    blockSide = 6;
                    int nextTile = GameWorld.getTile(mapLayer, tileRight - 1, scanTile);
                    if (nextTile != 1) {
                        blockDist = rightX - (tileRight - 1 + 1) * Display2.tileSize + 1;
                    } else {
                        blockDist = Integer.MAX_VALUE;
                    }

                    return res;
                } else if (rightTileType == 3) {
                    int wallEdge = Display2.tileSize - offsetRight - 1;
                    if (wallEdge == 0) {
                        res = stopY - bottomY - 1;
                        if (res == 0) {
                            blockSide = 5;
                        }
                        return res;
                    }

                    wallEdge = stopY + wallEdge;
                    if ((bottomY + dist) >= wallEdge) {
                        res = wallEdge - bottomY;
                        return res;
                    }
                }

            }
            return res;
        } else if (dir == 6) { // left
            int topY = y + boundTop;
            int bottomY = y + boundBottom;
            int leftX = x + boundLeft;
            int tileTop = topY / Display2.tileSize;
            int tileBottom = bottomY / Display2.tileSize;
            int offsetTop = topY - tileTop * Display2.tileSize;
            int offsetBottom = bottomY - tileBottom * Display2.tileSize;
            int tileLeft = leftX / Display2.tileSize;
            int stopX = (tileLeft + 1) * Display2.tileSize;
            int targetTileX = (leftX - dist) / Display2.tileSize;
            if ((leftX - dist) < 0) {
                return 0;
            }

            int topTileType = GameWorld.getTile(mapLayer, tileLeft, tileTop);
            int bottomTileType = GameWorld.getTile(mapLayer, tileLeft, tileBottom);
            res = dist;
            if (topTileType == 1) {
                return 0;
            }
            if (topTileType == 2) {
                int wallEdge = stopX - (Display2.tileSize - (Display2.tileSize - offsetTop));
                if (leftX <= wallEdge) {
                    blockSide = 5;
                    return 0;
                }
                if ((leftX - dist) <= wallEdge) {
                    return leftX - wallEdge;
                }
            }

            if (bottomTileType == 1) {
                return 0;
            }
            if (bottomTileType == 5) {
                int wallEdge = stopX - (Display2.tileSize - offsetBottom);
                if (leftX <= wallEdge) {
                    blockSide = 7;
                    return 0;
                }
                if ((leftX - dist) <= wallEdge) {
                    return leftX - wallEdge;
                }
            }

            for (int scanTile = tileLeft - 1; scanTile >= targetTileX; scanTile--) {
                topTileType = GameWorld.getTile(mapLayer, scanTile, tileTop);
                bottomTileType = GameWorld.getTile(mapLayer, scanTile, tileBottom);
                stopX -= Display2.tileSize;
                if (topTileType == 1) {
                    res = leftX - stopX;
                    if (res != 0 || bottomTileType == 1) {
                        return res;
                    }

                    blockSide = 4;
                    int nextTile = GameWorld.getTile(mapLayer, scanTile, tileTop + 1);
                    if (nextTile != 1) {
                        blockDist = (tileTop + 1) * Display2.tileSize - topY;
                    } else {
                        blockDist = Integer.MAX_VALUE;
                    }

                    return res;
                } else if (topTileType == 2) {
                    int wallEdge = Display2.tileSize - (Display2.tileSize - offsetTop);
                    if (wallEdge == 0) {
                        res = leftX - stopX;
                        if (res == 0) {
                            blockSide = 5;
                        }
                        return res;
                    }

                    wallEdge = stopX - wallEdge;
                    if ((leftX - dist) <= wallEdge) {
                        res = leftX - wallEdge;
                        return res;
                    }
                }

                if (bottomTileType == 1) {
                    res = leftX - stopX;
                    if (res != 0 || topTileType == 1) {
                        return res;
                    }

                    blockSide = 0;
                    int nextTile = GameWorld.getTile(mapLayer, scanTile, tileBottom - 1);
                    if (nextTile != 1) {
                        blockDist = bottomY - (tileBottom - 1 + 1) * Display2.tileSize + 1;
                    } else {
                        blockDist = Integer.MAX_VALUE;
                    }

                    return res;
                } else if (bottomTileType == 5) {
                    int wallEdge = Display2.tileSize - offsetBottom;
                    if (wallEdge == 0) {
                        res = leftX - stopX;
                        if (res == 0) {
                            blockSide = 7;
                        }
                        return res;
                    }

                    wallEdge = stopX - wallEdge;
                    if ((leftX - dist) <= wallEdge) {
                        res = leftX - wallEdge;
                        return res;
                    }
                }
            }

            return res;
        } else if (dir == 1) { // up-right
            // Diagonal probes test only the tile holding the moved corner and never record a
            // slide. If that tile is solid, the step is cut to the horizontal gap when the tile
            // beside the corner is solid and to the vertical gap when the tile above it is, the
            // vertical one winning when both are.
            int rightX = x + boundRight;
            int topY = y + boundTop;
            int tileRight = rightX / Display2.tileSize;
            int tileTop = topY / Display2.tileSize;
            int endX = rightX + dist;
            int endY = topY - dist;
            int tileEndX = endX / Display2.tileSize;
            int tileEndY = endY / Display2.tileSize;
            int stopX = tileEndX * Display2.tileSize;
            int stopY = (tileEndY + 1) * Display2.tileSize;

            int cornerTileType = GameWorld.getTile(mapLayer, tileEndX, tileEndY);
            res = dist;
            if (cornerTileType == 1) {
                int sideTileType = GameWorld.getTile(mapLayer, tileEndX, tileTop);
                if (sideTileType == 1) {
                    res = stopX - rightX - 1;
                }

                int aboveTileType = GameWorld.getTile(mapLayer, tileRight, tileEndY);
                if (aboveTileType == 1) {
                    return topY - stopY;
                }
            }

            return res;
        } else if (dir == 3) { // down-right
            // The vertical gap is stopY - bottomY - 1, as in the straight down probe, because
            // bottomY is the last covered row.
            int rightX = x + boundRight;
            int bottomY = y + boundBottom;
            int tileRight = rightX / Display2.tileSize;
            int tileBottom = bottomY / Display2.tileSize;
            int endX = rightX + dist;
            int endY = bottomY + dist;
            int tileEndX = endX / Display2.tileSize;
            int tileEndY = endY / Display2.tileSize;
            int stopX = tileEndX * Display2.tileSize;
            int stopY = tileEndY * Display2.tileSize;
            int cornerTileType = GameWorld.getTile(mapLayer, tileEndX, tileEndY);
            res = dist;
            if (cornerTileType == 1) {
                int sideTileType = GameWorld.getTile(mapLayer, tileEndX, tileBottom);
                if (sideTileType == 1) {
                    res = stopX - rightX - 1;
                }

                int belowTileType = GameWorld.getTile(mapLayer, tileRight, tileEndY);
                if (belowTileType == 1) {
                    return stopY - bottomY - 1;
                }
            }

            return res;
        } else if (dir == 5) { // down-left
            // Left-going diagonals measure the horizontal gap as leftX - stopX with stopX at the
            // right edge of the end column, as the straight left probe does.
            int leftX = x + boundLeft;
            int bottomY = y + boundBottom;
            int tileLeft = leftX / Display2.tileSize;
            int tileBottom = bottomY / Display2.tileSize;
            int endX = leftX - dist;
            int endY = bottomY + dist;
            int tileEndX = endX / Display2.tileSize;
            int tileEndY = endY / Display2.tileSize;
            int stopX = (tileEndX + 1) * Display2.tileSize;
            int stopY = tileEndY * Display2.tileSize;
            int cornerTileType = GameWorld.getTile(mapLayer, tileEndX, tileEndY);
            res = dist;
            if (cornerTileType == 1) {
                int sideTileType = GameWorld.getTile(mapLayer, tileEndX, tileBottom);
                if (sideTileType == 1) {
                    res = leftX - stopX;
                }

                int belowTileType = GameWorld.getTile(mapLayer, tileLeft, tileEndY);
                if (belowTileType == 1) {
                    return stopY - bottomY - 1;
                }
            }

            return res;
        } else if (dir == 7) { // up-left
            int leftX = x + boundLeft;
            int topY = y + boundTop;
            int tileLeft = leftX / Display2.tileSize;
            int tileTop = topY / Display2.tileSize;
            int endX = leftX - dist;
            int endY = topY - dist;
            int tileEndX = endX / Display2.tileSize;
            int tileEndY = endY / Display2.tileSize;
            int stopX = (tileEndX + 1) * Display2.tileSize;
            int stopY = (tileEndY + 1) * Display2.tileSize;
            int cornerTileType = GameWorld.getTile(mapLayer, tileEndX, tileEndY);
            res = dist;
            if (cornerTileType == 1) {
                int sideTileType = GameWorld.getTile(mapLayer, tileEndX, tileTop);
                if (sideTileType == 1) {
                    res = leftX - stopX;
                }

                int aboveTileType = GameWorld.getTile(mapLayer, tileLeft, tileEndY);
                if (aboveTileType == 1) {
                    return topY - stopY;
                }
            }

            return res;
        }

        return res;
    }

    /**
     * Moves each axis toward its target by at most accelX/accelY and never overshoots: vx 0 toward
     * 512 lands on 512 at once with accelX 5120, and vx 2560 braking to 0 also stops in one call.
     */
    private void approachVelocity() {
        if (vx > targetVx) {
            vx -= accelX;
            if (vx < targetVx) {
                vx = targetVx;
            }
        } else if (vx < targetVx) {
            vx += accelX;
            if (vx > targetVx) {
                vx = targetVx;
            }
        }

        if (vy > targetVy) {
            vy -= accelY;
            if (vy < targetVy) {
                vy = targetVy;
            }
        } else if (vy < targetVy) {
            vy += accelY;
            if (vy > targetVy) {
                vy = targetVy;
            }
        }
    }

    // Per-frame update: overlap with the player, steering, wall collision and movement
    public void update() {
        // A frozen sprite skips everything below, including the hit box refresh, the overlap push
        // and the inactive reset.
        if (isFrozen()) {
            return;
        }

        // Flag 0x4 makes a sprite block the player. tryAttach() runs every update, so this
        // sprite's link and 0x200 flag follow the current overlap, and the player's
        // savedVx/savedVy hold the velocity it had at this check.
        boolean attached = this != GameWorld.player && active && onScreen && (stateFlags & 4) != 0;
        if (attached) {
            tryAttach(x, y, GameWorld.player);
            if ((stateFlags & 0x200) != 0) {
                // push the overlapping sprite out of this sprite's box
                if (attachedTo.savedVx < 0) {
                    // The player is placed flush against the side it came from: moving left puts
                    // its left edge at this sprite's right edge, so x 100, boundRight 7 and player
                    // boundLeft -8 give player x 115.
                    attachedTo.x = (x + boundRight) - attachedTo.boundLeft;
                } else if (attachedTo.savedVx > 0) {
                    attachedTo.x = (x + boundLeft) - attachedTo.boundRight;
                }

                if (attachedTo.savedVy < 0) {
                    attachedTo.y = (y + boundBottom) - attachedTo.boundTop;
                } else if (attachedTo.savedVy > 0) {
                    attachedTo.y = (y + boundTop) - attachedTo.boundBottom;
                }

                // Both fixed-point copies are refreshed because the player's next update()
                // computes its step from xFixed/yFixed.
                attachedTo.xFixed = attachedTo.x << 8;
                attachedTo.yFixed = attachedTo.y << 8;
            }
        }

        hitBox.update(this);
        targetMemo.update(this);

        // Inactive sprites are reset on every update, so a pooled sprite holds the reset()
        // defaults until it is reactivated.
        if (!active) {
            reset();
            return;
        }

        if ((stateFlags & 0x80) != 0) {
            steer();
        }

        // Velocity is eased before the step, and the step is in whole pixels: x 10, xFixed 2560
        // and vx 384 give nextXFixed 2944 and nextDx 1.
        approachVelocity();
        int nextXFixed = xFixed + vx;
        int nextYFixed = yFixed + vy;
        int nextX = nextXFixed >> 8;
        int nextY = nextYFixed >> 8;
        int nextDx = nextX - x;
        int nextDy = nextY - y;
        int moveX = nextDx;
        int moveY = nextDy;
        int moveDist = 0;
        if (attached && (stateFlags & 4) != 0 && (stateFlags & 0x200) != 0) {
            // do not move into the overlapping sprite
            boolean blockX = attachedTo.savedVx < 0 ? nextDx > 0 : attachedTo.savedVx > 0 && nextDx < 0;
            if (blockX) {
                nextDx = 0;
                moveX = 0;
            }

            boolean blockY = attachedTo.savedVy < 0 ? nextDy > 0 : attachedTo.savedVy > 0 && nextDy < 0;
            if (blockY) {
                nextDy = 0;
                moveY = 0;
            }

            if (attachedTo.savedVx == 0 && attachedTo.savedVy == 0 && (nextDx != 0 || nextDy != 0)) {
                nextDx = 0;
                nextDy = 0;
                moveX = 0;
                moveY = 0;
            }
        }


        if ((stateFlags & 8) != 0) {

            // -(1 << 4) is ...11110000, so the four side bits are cleared while any higher bits
            // are kept.
            statusBits = (byte) (statusBits & -(1 << 4));
            stateFlags = (short) (stateFlags & ~0x4000); // set again below when a wall is hit
            // The probe direction follows the sign of the velocity, the returned distance replaces
            // the raw step with the sign restored, and 0 marks the axis blocked in stateFlags and
            // statusBits.
            if (vy > 0) {
                moveDist = nextDy;
                moveY = probeDirection((byte) 4, moveDist);
                if (moveY == 0) {
                    stateFlags |= 0x4000;
                    statusBits |= 4;
                }
            } else if (vy < 0) {
                moveDist = -nextDy;
                moveY = -probeDirection((byte) 0, moveDist);
                if (moveY == 0) {
                    stateFlags |= 0x4000;
                    statusBits |= 8;
                }
            }

            if (vx > 0) {
                moveDist = nextDx;
                moveX = probeDirection((byte) 2, moveDist);
                if (moveX == 0) {
                    stateFlags |= 0x4000;
                    statusBits |= 1;
                }
            } else if (vx < 0) {
                moveDist = -nextDx;
                moveX = -probeDirection((byte) 6, moveDist);
                if (moveX == 0) {
                    stateFlags |= 0x4000;
                    statusBits |= 2;
                }
            }


            // Slide along the blocking wall at 3/4 of the blocked distance
            if (blockSide != -1) {
                // moveDist comes from the last axis probed, so the slide budget is 3/4 of that
                // step: 4 pixels give 3, and 5 pixels also give 3 after the shift. blockSide
                // likewise comes from the most recent probe, the horizontal one whenever vx is
                // nonzero.
                int remaining = (moveDist << 8) * 3;
                remaining = remaining >> 10;
                if (blockSide == 0) {
                    // Straight slides stop at blockDist so the box moves just past the corner it
                    // caught on; the slide is itself probed, and its result replaces the move on
                    // the other axis.
                    if (blockDist > remaining) {
                        moveY = -probeDirection((byte) 0, remaining);
                    } else {
                        moveY = -probeDirection((byte) 0, blockDist);
                    }
                } else if (blockSide == 4) {
                    if (blockDist > remaining) {
                        moveY = probeDirection((byte) 4, remaining);
                    } else {
                        moveY = probeDirection((byte) 4, blockDist);
                    }

                } else if (blockSide == 6) {
                    if (blockDist > remaining) {
                        moveX = -probeDirection((byte) 6, remaining);
                    } else {
                        moveX = -probeDirection((byte) 6, blockDist);
                    }
                } else if (blockSide == 2) {
                    if (blockDist > remaining) {
                        moveX = probeDirection((byte) 2, remaining);
                    } else {
                        moveX = probeDirection((byte) 2, blockDist);
                    }
                } else if (blockSide == 1) {
                    // Diagonal slides move the same distance on both axes with signs from the
                    // direction: blockSide 1 with a result of 2 moves right 2 and up 2.
                    moveX = probeDirection((byte) 1, remaining);
                    moveY = -moveX;
                } else if (blockSide == 7) {
                    moveY = -probeDirection((byte) 7, remaining);
                    moveX = moveY;
                } else if (blockSide == 3) {
                    moveX = probeDirection((byte) 3, remaining);
                    moveY = moveX;
                } else if (blockSide == 5) {
                    moveY = probeDirection((byte) 5, remaining);
                    moveX = -moveY;
                }
            }
        }


        // The position is committed in whole pixels and the fixed-point copies are rebuilt from
        // it.
        x += moveX;
        y += moveY;
        xFixed = (x << 8);
        yFixed = (y << 8);
        // Only the tile under the origin after moving is checked, so passing over tile 10 or 11
        // changes the layer used by the next frame's probes.
        int tile = terrainAt(mapLayer, x, y);
        if (tile == 10) {
            mapLayer = 0;
        } else if (tile == 11) {
            mapLayer = 1;
        }


        // Recycles a sprite more than six tiles outside the visible screen area in any direction.
        if (x < GameWorld.getCameraX() - Display2.tileSize * 6 || x > GameWorld.getCameraX() + Display2.tileSize * (Display2.screenTilesX + 6)
                || y < GameWorld.getCameraY() - Display2.tileSize * 6 || y > GameWorld.getCameraY() + Display2.tileSize * (Display2.screenTilesY + 6)) {
            GameWorld.recycle(this);
        }
    }

    /**
     * Gates both update() and advanceFrame().
     */
    public abstract boolean isFrozen();

    /**
     * Strict comparisons mean boxes that only share an edge are not linked. On a hit both sprites
     * point at each other and store their own current velocities; on a miss only this sprite's
     * link, velocities and 0x200 flag are cleared, and the other sprite is left as it is.
     */
    private boolean tryAttach(int sx, int sy, Sprite other) {

        // Do the collision boxes overlap?
        if ((sx + this.boundLeft) < other.x + other.boundRight
                && (sx + this.boundRight) > other.x + other.boundLeft
                && (sy + this.boundTop) < other.y + other.boundBottom
                && (sy + this.boundBottom) > other.y + other.boundTop) {


            this.attachedTo = other;
            this.attachedTo.attachedTo = this;
            stateFlags |= 0x200;
            this.attachedTo.stateFlags |= 0x200;
            savedVx = vx;
            savedVy = vy;
            this.attachedTo.savedVx = this.attachedTo.vx;
            this.attachedTo.savedVy = this.attachedTo.vy;
            return true;
        }

        savedVx = 0;
        savedVy = 0;
        attachedTo = null;
        stateFlags &= ~0x200;
        return false;
    }

    /**
     * Converts a pixel point to a tile and looks it up on the given layer.
     */
    private static int terrainAt(int layer, int px, int py) {
        return GameWorld.getTile(layer, px / Display2.tileSize, py / Display2.tileSize);
    }

    public final boolean isNear(Sprite sprite, int d) {
        return isNearTiles(sprite.x, sprite.y, d);
    }

    /**
     * The tile distance becomes a squared pixel radius so no square root is needed: with 16-pixel
     * tiles, 3 tiles become 2304, and a point 40 right and 30 down (2500) is not near. The test is
     * strict, so a point exactly on the radius is outside.
     */
    public final boolean isNearTiles(int x, int y, int distanceTiles) {
        distanceTiles = (Display2.tileSize * Display2.tileSize) * (distanceTiles * distanceTiles);
        int dx = x - this.x;
        int dy = y - this.y;
        distSquared = (dx * dx) + (dy * dy);
        if (distSquared < distanceTiles) {
            return true;
        }
        return false;
    }

    public final boolean isCloseTo(Sprite sprite, int pixelRange) {
        return isCloseToPixels(sprite.x, sprite.y, pixelRange);
    }

    /**
     * Same strict squared test with a radius in pixels: a range of 50 accepts an offset of 40, 29
     * (2441 < 2500) but not 40, 30.
     */
    public final boolean isCloseToPixels(int x, int y, int pixelRange) {
        pixelRange *= pixelRange;
        int dx = x - this.x;
        int dy = y - this.y;
        distSquared = (dx * dx) + (dy * dy);
        if (distSquared < pixelRange) {
            return true;
        }
        return false;
    }

    /**
     * Uses the other sprite's origin only, not its box.
     */
    public final boolean hasClearLineTo(Sprite sprite) {
        return hasClearLine(sprite.x, sprite.y);
    }

    // targetx/targety are map pixel coordinates; fails on any wall tile along the line
    public final boolean hasClearLine(int targetx, int targety) {
        // Zero deltas become 1 so the divisor below is never 0, even when the target is the
        // sprite's own position; an axis-aligned line then drifts by under a pixel sideways over
        // its length.
        lineDx = targetx - x;
        lineDy = targety - y;
        if (lineDx == 0) {
            lineDx = 1;
        }
        if (lineDy == 0) {
            lineDy = 1;
        }

        rayX = xFixed;
        rayY = yFixed;
        // rayFracX/Y hold the position inside the current tile in 8.8 units, so tile crossings are
        // detected without dividing on each step.
        rayFracX = (x % Display2.tileSize) << 8;
        rayFracY = (y % Display2.tileSize) << 8;
        rayTileX = x / Display2.tileSize;
        rayTileY = y / Display2.tileSize;
        boolean jumpTile = false;


        // The longer axis moves one pixel per step and the other a fraction: a target 40 right and
        // 10 down gives rayStepX 256, rayStepY 2560 / 40 = 64 and 40 steps.
        if (Math.abs(lineDx) > Math.abs(lineDy)) {
            raySignX = lineDx < 0 ? (byte) -1 : (byte) 1;
            rayStepX = raySignX << 8;
            rayStepY = (lineDy << 8) / Math.abs(lineDx);
            raySignY = rayStepY < 0 ? (byte) -1 : (byte) 1;
            rayLength = Math.abs(lineDx);
        } else {
            raySignY = lineDy < 0 ? (byte) -1 : (byte) 1;
            rayStepY = raySignY << 8;
            rayStepX = (lineDx << 8) / Math.abs(lineDy);
            raySignX = rayStepX < 0 ? (byte) -1 : (byte) 1;
            rayLength = Math.abs(lineDy);
        }

        for (int step = 0; step < rayLength; step++) {
            rayX += rayStepX;
            rayY += rayStepY;
            rayFracX += rayStepX;
            rayFracY += rayStepY;
            // A tile is tested only after the ray enters it, so the sprite's own starting tile is
            // never checked, and a step crossing both axes tests only the diagonal tile.
            if (rayFracX > Display2.tileSizeFixed || rayFracX < 0) {
                rayTileX += raySignX;
                jumpTile = true;
                rayFracX = rayFracX < 0 ? (rayFracX + Display2.tileSizeFixed) : (rayFracX - Display2.tileSizeFixed);
            }

            if (rayFracY > Display2.tileSizeFixed || rayFracY < 0) {
                rayTileY += raySignY;
                jumpTile = true;
                rayFracY = rayFracY < 0 ? (rayFracY + Display2.tileSizeFixed) : (rayFracY - Display2.tileSizeFixed);
            }

            if (jumpTile) {
                int tileType = GameWorld.getTile(mapLayer, rayTileX, rayTileY);
                if (tileType == 1) {
                    return false;
                }
                jumpTile = false;
            }
        }

        return true;
    }

    public final boolean isInFacingRange(Sprite target, int distanceTiles) {
        return isInFacingRangeAt(target.x, target.y, distanceTiles);
    }

    // True if the point is within the distance (in tiles) and on the side the sprite faces
    public final boolean isInFacingRangeAt(int targetX, int targetY, int distance) {
        // Same tile-squared radius as isNearTiles() but inclusive, so a point exactly on the
        // radius still counts.
        distance = (Display2.tileSize * Display2.tileSize) * (distance * distance);
        int dx = targetX - x;
        int dy = targetY - y;
        distSquared = (dx * dx) + (dy * dy);
        if (distSquared > distance) {
            return false;
        }

        boolean inRange = false;

        // Straight facings accept the half plane in front including the sideways line, diagonal
        // facings the quadrant; the sprite's own position passes for every facing.
        switch (direction) {
            case 0:
                if (dy <= 0) {
                    inRange = true;
                }
                break;
            case 1:
                if (dx >= 0 && dy <= 0) {
                    inRange = true;
                }
                break;
            case 2:
                if (dx >= 0) {
                    inRange = true;
                }
                break;
            case 3:
                if (dx >= 0 && dy >= 0) {
                    inRange = true;
                }
                break;
            case 4:
                if (dy >= 0) {
                    inRange = true;
                }
                break;
            case 5:
                if (dx <= 0 && dy >= 0) {
                    inRange = true;
                }
                break;
            case 6:
                if (dx <= 0) {
                    inRange = true;
                }
                break;
            case 7:
                if (dx <= 0 && dy <= 0) {
                    inRange = true;
                }
                break;
        }


        return inRange;
    }

    public abstract void onSpawn();

    /**
     * Restores pooled defaults: facing down, speed 2, acceleration 5120, sight 7 tiles, attack
     * range 30 and waits up to 20 ticks. x, y, type, counter and frameIndex keep their previous
     * values.
     */
    public void reset() {
        active = false;
        fixedPosition = false;
        onScreen = false;
        hitBox.reset();
        targetMemo.reset();
        stateFlags = 0;
        prevHitX = -1;
        prevHitY = -1;
        aiState = 0;
        kind = 0;
        direction = 4;
        attachedTo = null;
        owner = null;
        speed = 2;
        targetVy = 0;
        targetVx = 0;
        vx = 0;
        vy = 0;
        targetX = targetY = 0;
        stamina = 0;
        maxStamina = 0;
        statusBits = 0;
        yOffset = 0;
        terrainId = 0;
        mapLayer = 0;
        animBase = 0;
        animation = null;
        actionId = 0;
        actionEnded = false;
        actionFrame = 0;
        frameTimer = 0;
        resetBounds();
        boundsCache[0] = 0;
        boundsCache[1] = 0;
        boundsCache[2] = 0;
        boundsCache[3] = 0;
        pathMode = 0;
        idlePhase = 0;
        idleTimer = 0;
        wanderAxis = 0;
        stateTimer = 0;
        waitTicks = 0;
        actionCounter = 0;
        accelY = 5120;
        accelX = 5120;
        overlayImage = null;
        hasOverlay = false;
        sightRange = 7 * Display2.tileSize;
        attackRange = 30;
        maxWait = 20;
    }

    public final void updateVisibility() {
        if (fixedPosition) {
            onScreen = false;
            // stateFlags is a short, so the int mask 0xffff8000 matches exactly when its top bit
            // 0x8000 is set after sign extension; such sprites count as on screen unconditionally
            // and are drawn by drawFlagged() rather than draw().
            if ((stateFlags & 0xffff8000) != 0) {
                onScreen = true;
                return;
            }
            int screenY = y - GameWorld.getCameraY() + yOffset;
            int bottomScreenY = screenY + boundBottom;
            // Flag 0x10 changes the value passed to findEntry from 1 to 17; any result other than
            // -1 makes the sprite visible.
            byte visibilityFlags = 1;
            if ((stateFlags & 0x10) != 0) {
                visibilityFlags = 17;
            }

            int spriteFlags = GameWorld.findEntry(terrainId, (byte) -1, (short) bottomScreenY, -1, visibilityFlags);
            if (spriteFlags != -1) {
                onScreen = true;
            }
            return;
        }


        // screen position of the sprite's origin
        int screenX = x - GameWorld.getCameraX();
        int screenY = y - GameWorld.getCameraY();

        // getFrameBounds() returns unmirrored offsets, so the x edges are swapped and negated here
        // when mirrored, turning -5..9 into -9..5.
        short[] bounds = getFrameBounds();
        int left = bounds[0];
        int top = bounds[1];
        int right = bounds[2];
        int bottom = bounds[3];
        if (mirrored) {
            left = -bounds[2];
            right = -bounds[0];
        }

        // Edges compare inclusively, so a frame that only touches the view border still counts as
        // on screen.
        onScreen = screenX + right >= GameWorld.viewLeft
                && screenX + left <= Display2.viewRight
                && screenY + bottom >= GameWorld.viewTop
                && screenY + top <= Display2.viewBottom;
    }

    /**
     * draw() and drawFlagged() split sprites by the 0x8000 flag, so each sprite is drawn by
     * exactly one of them.
     */
    public void draw(Graphics g) {
        if ((stateFlags & 0xffff8000) != 0) {
            return;
        }
        drawAt(g, GameWorld.getCameraX(), GameWorld.getCameraY());
    }

    /**
     * The overlay is drawn before the frame, so the frame appears on top of it.
     */
    private void drawAt(Graphics g, int offsetX, int offsetY) {
        if (animation == null) {
            return;
        }

        int drawX = x - offsetX;
        int drawY = y - offsetY;

        if (hasOverlay) {
            drawOverlay(g, drawX, drawY);
        }
        animation.drawFrame(g, frameIndex, drawX, drawY, mirrored, false);
    }

    /**
     * A null image changes only the shared outline color and keeps any image set earlier; a
     * non-null image keeps the current color. Either way the overlay stays on until reset().
     */
    public final void setOverlay(Image image, int color) {
        hasOverlay = true;
        if (image == null) {
            outlineColor = color;
        } else {
            overlayImage = image;
        }
    }

    /**
     * Array sizes match the images: 32 * 48 = 1536 source pixels and 56 * 24 = 1344 output pixels.
     */
    public static void initScratch() {
        scratchImage = Image.createImage(32, 48);
        scratchGraphics = scratchImage.getGraphics();
        scratchPixels = new int[1536];
        outputPixels = new int[1344];
    }

    // Draws the overlay image, or a slanted silhouette of the current frame
    private void drawOverlay(Graphics g, int drawX, int drawY) {
        // The image is centered on the origin; anchor 20 is Graphics.TOP | Graphics.LEFT, so ox,
        // oy is its top-left corner.
        if (overlayImage != null) {
            int imgW = overlayImage.getWidth();
            int imgH = overlayImage.getHeight();
            int ox = drawX - (imgW >> 1);
            int oy = drawY - (imgH >> 1);
            g.setClip(ox, oy, imgW, imgH);
            g.drawImage(overlayImage, ox, oy, 20);
            return;
        }

        if (scratchImage == null) {
            initScratch();
        }

        // The scratch is filled with a color the loop below treats as background (green at most 8,
        // red and blue at least 248), then the frame is drawn with its origin at (16, 48), the
        // bottom centre of the 32 x 48 image.
        scratchGraphics.setColor(16711935);
        scratchGraphics.setClip(0, 0, 32, 48);
        scratchGraphics.fillRect(0, 0, 32, 48);
        animation.drawFrame(scratchGraphics, frameIndex, 16, 48, mirrored, false);
        scratchImage.getRGB(scratchPixels, 0, 32, 0, 0, 32, 48);

        // magenta background becomes transparent, everything else the outline color
        for (int i = 0; i < scratchPixels.length; i++) {
            int px = scratchPixels[i];
            int green = (px & 0xff00) >> 8;
            int red = (px & 0xff0000) >> 16;
            int blue = px & 0xff;
            if (green <= 8 && red >= 248 && blue >= 248) {
                scratchPixels[i] = 0;
            } else {
                scratchPixels[i] = outlineColor;
            }
        }

        // Cleared on every call because only the first 32 columns of each written row receive
        // pixels, and the rest must stay transparent.
        for (int i = 0; i < outputPixels.length; i++) {
            outputPixels[i] = 0;
        }

        // every second source row, shifted one pixel further right per row
        int drawStart = 0;
        // srcIdx row * 64 + col is scratch row 2 * row, so the output samples scratch rows 46 down
        // to 2; output row 23 gets shift 0 and each row above one more, up to 22 for row 1.
        for (int row = 23; row > 0; row--) {
            for (int col = 0; col < 56; col++) {
                int srcIdx = row * 64 + col;
                int dstIdx = row * 56 + col;
                if (col < 32) {
                    outputPixels[dstIdx + drawStart] = scratchPixels[srcIdx];
                }
            }
            drawStart += 1;
        }

        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        // The clip is first widened to the whole screen; drawRGB with processAlpha true keeps the
        // zeroed pixels transparent, and the 56 x 24 result has its top-left at (drawX - 15, drawY
        // - 25).
        g.drawRGB(outputPixels, 0, 56, drawX - 16 + 1, drawY - 24 - 1, 56, 24, true);
    }

    public void drawFlagged(Graphics g) {
        // Only sprites with the top flag bit set are drawn here
        if ((stateFlags & 0xffff8000) == 0) {
            return;
        }
        drawAt(g, GameWorld.getCameraX(), GameWorld.getCameraY());
    }

    // True if the other sprite is within reach in the direction this sprite faces
    public final boolean isWithinReach(Sprite other, int reachX, int spanY, int reachY, int spanX) {
        // dx and dy point from the other sprite to this one, so dy > 0 means the other is above.
        // The allowed gap is the distance between the facing box edges plus the reach: facing up
        // with boundTop -4, other.boundBottom 3 and reachY 10 gives 17, with spanX bounding the
        // sideways offset. Diagonal facings never pass.
        int dy = y - other.y;
        int dx = x - other.x;

        if ((dy > 0 && getDirection() == 0) || (dy < 0 && getDirection() == 4)) {
            int limit;
            if (dy < 0) {
                dy = -dy;
                limit = boundBottom - other.boundTop;
            } else {
                limit = (-boundTop) + other.boundBottom;
            }
            limit += reachY;
            if (dx < 0) {
                dx = -dx;
            }
            if (dy < limit && dx < spanX) {
                return true;
            }
        } else if ((dx > 0 && getDirection() == 6) || (dx < 0 && getDirection() == 2)) {
            int limit;
            if (dx < 0) {
                dx = -dx;
                limit = boundRight - other.boundLeft;
            } else {
                limit = (-boundLeft) + other.boundRight;
            }
            limit += reachX;
            if (dy < 0) {
                dy = -dy;
            }
            if (dx < limit && dy < spanY) {
                return true;
            }
        }

        return false;
    }

    public abstract void callFunction(byte function);

    /**
     * Restarts only when the action differs or resetFrame is true; otherwise the running animation
     * continues as it is.
     */
    public final void setAction(int actionIndex, boolean resetFrame) {
        if (animation == null) {
            actionEnded = true;
        } else if (actionIndex != actionId || resetFrame) {
            actionEnded = false;
            actionId = actionIndex;
            actionFrame = 0;
            frameTimer = 0;
            loadFrame();
        }
    }

    // Advances the animation timer and frame; returns the current frame index
    public final int advanceFrame() {
        // Frozen sprites keep their frame. With a delay of 3 the third call moves to the next
        // frame, and a delay of 0 or 1 advances on every call; wrapping past the last frame sets
        // actionEnded and starts the row again from frame 0.
        if (isFrozen()) {
            return frameIndex;
        }

        if (frameTimer >= 0) {
            frameTimer++;
        }
        if (frameTimer < frameDelay) {
            return frameIndex;
        }

        actionFrame++;
        int actionCount = animation.actionLengths[actionId + getDirectionOffset(direction)];
        if (actionFrame >= actionCount) {
            actionFrame = 0;
            actionEnded = true;
        }

        frameTimer = 0;
        loadFrame();
        return frameIndex;
    }


    /**
     * frameTimer is zeroed so the last frame shows for its full delay; in state 7 runBehaviour()
     * calls this each time the action ends, which holds the sprite on that frame.
     */
    public final void finishAction() {
        // jump to the last frame of the current action
        actionFrame = animation.actionLengths[actionId + getDirectionOffset(direction)] - 1;
        frameTimer = 0;
        loadFrame();
    }

    /**
     * Each row is a byte array of frame index and delay pairs, so frame n is at 2n and its delay
     * at 2n + 1; bytes are signed, so index -56 is read back as 200. getDirectionOffset() updates
     * mirrored before loadFrameBounds() uses it.
     */
    private void loadFrame() {

        int idx = actionId + getDirectionOffset(direction);
        if (idx >= animation.actionData.length) {
            System.out.println("Error:Animation Action total length is little than needed");
        }

        byte[] frameData = animation.actionData[idx];
        if (0 == frameData.length) {
            System.out.println("Error:m_actionData[id] length is 0 ,check the Animation File,one Action is null");
        }
        frameIndex = frameData[actionFrame << 1];
        if (frameIndex < 0) {
            frameIndex += 256;
        }
        frameDelay = frameData[(actionFrame << 1) + 1];
        loadFrameBounds();
    }

    /**
     * An image overlay grows the rectangle to include the image centered on the origin, so a 20 x
     * 30 image ensures at least -10, -15, 10, 15; a silhouette overlay extends the right edge to
     * 41, or the left edge to -41 when mirrored. Without an animation the last cached values are
     * returned.
     */
    public final short[] getFrameBounds() {
        if (animation != null) {
            short[] rect = animation.getFrameRect(frameIndex);
            if (overlayImage != null) {
                int imgW = overlayImage.getWidth();
                int imgH = overlayImage.getHeight();
                boundsCache[0] = (short) Math.min(rect[0], -(imgW >> 1));
                boundsCache[1] = (short) Math.min(rect[1], -(imgH >> 1));
                boundsCache[2] = (short) Math.max(rect[2], imgW >> 1);
                boundsCache[3] = (short) Math.max(rect[3], imgH >> 1);
            } else if (hasOverlay) {
                int overlayExtent = mirrored ? -41 : 41;
                if (mirrored) {
                    boundsCache[0] = (short) Math.min(rect[0], overlayExtent);
                    boundsCache[2] = rect[2];
                } else {
                    boundsCache[0] = rect[0];
                    boundsCache[2] = (short) Math.max(rect[2], overlayExtent);
                }
                boundsCache[1] = rect[1];
                boundsCache[3] = rect[3];
            } else {
                return rect;
            }
        }
        return boundsCache;
    }

    // Copies the two rectangles of the current frame; x edges are swapped and negated when mirrored
    private void loadFrameBounds() {
        // frameRects holds eight values per frame, two rectangles of left, top, right, bottom, so
        // frame 5 starts at index 40; mirroring swaps and negates the x edges, turning -5 and 9
        // into -9 and 5.
        if (frameIndex < 0 || animation.frameRects == null) {
            return;
        }

        int offset = frameIndex << 3;
        frameBounds[1] = animation.frameRects[offset + 1];
        frameBounds[3] = animation.frameRects[offset + 3];
        frameBoundsAlt[1] = animation.frameRects[offset + 1 + 4];
        frameBoundsAlt[3] = animation.frameRects[offset + 3 + 4];

        if (mirrored) {
            frameBounds[0] = (byte) -animation.frameRects[offset + 2];
            frameBounds[2] = (byte) -animation.frameRects[offset + 0];

            frameBoundsAlt[0] = (byte) -animation.frameRects[offset + 2 + 4];
            frameBoundsAlt[2] = (byte) -animation.frameRects[offset + 0 + 4];
        } else {
            frameBounds[0] = (byte) animation.frameRects[offset + 0];
            frameBounds[2] = (byte) animation.frameRects[offset + 2];

            frameBoundsAlt[0] = (byte) animation.frameRects[offset + 0 + 4];
            frameBoundsAlt[2] = (byte) animation.frameRects[offset + 2 + 4];
        }
    }

    /**
     * Phase 0 picks a wander target and starts walking; phase 1 walks until steer() sets 0x100,
     * picking a target on the other axis whenever the last step hit a wall; phase 2 rests for the
     * random tick count, then starts over. onActionChanged(1) and (0) are called on the switch to
     * walking and to resting.
     */
    public final void updateIdle() {
        if (idlePhase == 0) {
            pickWanderTarget(-1);
            idlePhase = 1;
            onActionChanged(1);
        } else if (idlePhase == 1) {
            if ((stateFlags & 0x4000) != 0) {
                pickWanderTarget(1 - wanderAxis);
            }
            if ((stateFlags & 0x100) != 0) {
                idlePhase = 2;
                idleTimer = (byte) RandomUtil.randomInt(0, 20);
                onActionChanged(0);
            }
        } else if (idlePhase == 2) {
            if (idleTimer > 0) {
                idleTimer--;
            } else {
                idlePhase = 0;
            }
        }
    }

    /**
     * axis -1 picks a random axis, 0 or 1 forces one, and other values keep the previous
     * wanderAxis. The offset is pushed to at least 20 pixels from zero, so 7 becomes 20 and -3
     * becomes -20, and the target stays 50 pixels inside the map: x 30 with offset -40 gives 50.
     * Unlike setTarget(), the velocity is kept.
     */
    public final void pickWanderTarget(int axis) {
        if (axis == -1) {
            wanderAxis = RandomUtil.randomInt(0, 100) < 50 ? (byte) 0 : (byte) 1;
        } else if (axis == 0 || axis == 1) {
            wanderAxis = (byte) axis;
        }
        int offset = RandomUtil.randomInt(-50, 50);
        if (offset < 0) {
            if (offset > -20) {
                offset = -20;
            }
        } else if (offset < 20) {
            offset = 20;
        }
        if (wanderAxis == 0) {
            targetX = x + offset;
            if (targetX > GameWorld.mapWidth - 50) {
                targetX = GameWorld.mapWidth - 50;
            } else if (targetX < 50) {
                targetX = 50;
            }
            targetY = y;
        } else {
            targetY = y + offset;
            if (targetY > GameWorld.mapHeight - 50) {
                targetY = GameWorld.mapHeight - 50;
            } else if (targetY < 50) {
                targetY = 50;
            }
            targetX = x;
        }
        stateFlags |= 0x80;
        stateFlags &= ~0x100;
    }

    // Monster AI step
    public void runBehaviour(byte behavior) {
        // behavior 0 only wanders, 2 only watches, 1 does both, and 3 acts like 1 but lines up on
        // an axis before attacking; values of 4 or more do nothing.
        if (behavior >= 4) {
            return;
        }
        int adx = x - GameWorld.player.x;
        if (adx < 0) {
            adx = -adx;
        }
        int ady = y - GameWorld.player.y;
        if (ady < 0) {
            ady = -ady;
        }
        // adx and ady are already non-negative, so dist is the Manhattan distance: 20 right and 15
        // down gives 35, outside the default attackRange of 30.
        int dist = Math.abs(adx) + Math.abs(ady);
        switch (aiState) {
            case 0:
                if (behavior != 2) {
                    updateIdle();
                }
                if (behavior != 0) {
                    // sightRange is stored in pixels and truncated to whole tiles here, so 100
                    // pixels with 16-pixel tiles becomes 6; the player must also be on the side
                    // the sprite faces.
                    int sightTiles = sightRange / Display2.tileSize;
                    if (isInFacingRange(GameWorld.player, sightTiles)) {
                        saveTarget();
                        setState((byte) 1);
                    }
                }
                break;
            case 1:
                if (dist < attackRange) {
                    if (behavior == 3) {
                        // line up with the player on one axis before attacking
                        boolean skipChase = false;
                        // The sprite first closes its smaller offset from the player until it is
                        // within 6 pixels of the player's row or column: adx 4, ady 20 counts as
                        // lined up and waits to attack, while adx 10, ady 20 walks sideways to the
                        // player's x.
                        if (adx < ady) {
                            if (adx < 6) {
                                skipChase = true;
                            } else {
                                setTarget(GameWorld.player.x, y);
                                onActionChanged(1);
                            }
                        } else if (ady < 6) {
                            skipChase = true;
                        } else {
                            setTarget(x, GameWorld.player.y);
                            onActionChanged(1);
                        }

                        if (skipChase) {
                            stateFlags &= ~0x80;
                            moveForward(0);
                            onActionChanged(0);
                            turnToward(GameWorld.player);
                            // Post-decrement means waitTicks 2 attacks on the third tick in range:
                            // the checks see 2, 1 and then 0.
                            if (waitTicks-- <= 0) {
                                setState((byte) 2);
                                onActionChanged(3);
                            }
                        }
                        break;
                    }
                    // Within range the sprite stops steering, brakes and faces the player on each
                    // tick while the wait counts down.
                    stateFlags &= ~0x80;
                    moveForward(0);
                    onActionChanged(0);
                    turnToward(GameWorld.player);
                    if (waitTicks-- <= 0) {
                        setState((byte) 2);
                        onActionChanged(3);
                    }
                } else {
                    // chase the player
                    setTarget(GameWorld.player.x, GameWorld.player.y);
                    onActionChanged(1);
                    if ((stateFlags & 0x4000) != 0) {
                        pathMode = 5;
                    }
                }
                break;
            case 2:
                // Waits for the current action to finish, then returns to state 1 with a fresh
                // random wait between 2 and maxWait.
                if (actionEnded) {
                    setState((byte) 1);
                    onActionChanged(0);
                    waitTicks = RandomUtil.randomInt(2, maxWait);
                }
                break;
            case 5:
                // States 5 and 6 behave the same: push backward at 768 (3 pixels per update) while
                // stateTimer is 0, then brake until the action ends. stateTimer is 0 only on the
                // first call after a setState() made outside this method, because a setState()
                // here is followed by the increment below.
                if (actionEnded) {
                    setState((byte) 1);
                    onActionChanged(0);
                    moveForward(0);
                    break;
                }

                if (stateTimer == 0) {
                    moveBackward(768);
                } else {
                    moveForward(0);
                }
                break;
            case 6:
                if (actionEnded) {
                    setState((byte) 1);
                    onActionChanged(0);
                    moveForward(0);
                    break;
                }

                if (stateTimer == 0) {
                    moveBackward(768);
                } else {
                    moveForward(0);
                }
                break;
            case 7:
                if (actionEnded) {
                    // Holds the last frame once the action has ended and keeps the knockback going
                    // for at least 10 ticks: backward speed 2560 for ticks 0-2, 1024 for 3-4, 512
                    // for 5-6, then 0. Afterwards a sprite with no stamina goes to state 8 and the
                    // rest return to state 1.
                    finishAction();
                }
                if (!actionEnded || stateTimer < 10) {
                    // knockback slowing down over the first ticks
                    if (stateTimer == 0 || stateTimer == 1 || stateTimer == 2) {
                        moveBackward(2560);
                    } else if (stateTimer == 3 || stateTimer == 4) {
                        moveBackward(1024);
                    } else if (stateTimer == 5 || stateTimer == 6) {
                        moveBackward(512);
                    } else if (stateTimer >= 7) {
                        moveBackward(0);
                    }
                    break;
                } else {
                    if (stamina == 0) {
                        setState((byte) 8);
                        onActionChanged(9);
                        break;
                    }
                    setState((byte) 1);
                    onActionChanged(0);
                }
                break;
        }
        stateTimer++;
    }

    /**
     * Ranges are in pixels and last until the next reset(), which restores 7 tiles, 30 and 20;
     * waitTicks is refilled at once so the first attack waits a fresh random delay.
     */
    public final void setAiParams(int sightRange, int attackRange, int maxWait) {
        this.sightRange = sightRange;
        this.attackRange = attackRange;
        this.maxWait = maxWait;
        if (this.maxWait < 2) {
            this.maxWait = 2;
        }

        waitTicks = RandomUtil.randomInt(2, this.maxWait);

    }


    /**
     * Entering state 1 calls onActionChanged(2) here; in states 2, 5, 6 and 7 the caller then
     * follows with onActionChanged(0), so both callbacks fire in that order.
     */
    public final void setState(byte newState) {
        stateTimer = 0;
        aiState = newState;
        switch (aiState) {
            case 1 :
                onActionChanged(2);
                break;
            default :
                break;
        }
    }

    /**
     * Receives the codes 0, 1, 2, 3 and 9 from the AI in this class.
     */
    public abstract void onActionChanged(int type);

    public abstract void onIdle();
}
