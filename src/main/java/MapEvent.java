/**
 * One queued cell change: x is the board column, y the row, startTile the animated encoding,
 * endTile the plain value.
 */
public class MapEvent {
    public int x;
    public int y;
    public int startTile;
    public int endTile;
    public final GameScreen owner;

    public MapEvent(final GameScreen owner, final int x, final int y, final boolean flagged, final int value, final int previous, final int group) {
        this.owner = owner;
        this.x = x;
        this.y = y;
        // animated cell: new tile in the low byte, old tile in bits 8-15, frame 1, flag bit 24, group from bit 25
        this.startTile = (previous << 8 | value | (flagged ? 1 : 0) << 24 | group << 25 | 65536);
        this.endTile = value;
    }
}
