/** A sprite's frame box (PRIMARY) or alternate box (SECONDARY) in map coordinates. */
public final class HitBox {
    public static final byte PRIMARY = 0, SECONDARY = 1;
    public boolean active;
    public int left, top, right, bottom;
    private final byte kind;

    public HitBox(byte kind) {
        this.kind = kind;
    }

    /**
     * The box is a snapshot of the current position and frame bounds. It goes stale when the
     * sprite moves or changes frame, until it is updated again.
     */
    public void update(Sprite s) {
        short[] b = kind == PRIMARY ? s.frameBounds : s.frameBoundsAlt;
        left = s.x + b[0];
        top = s.y + b[1];
        right = s.x + b[2];
        bottom = s.y + b[3];
    }

    public void reset() {
        active = false;
        left = top = right = bottom = 0;
    }
}
