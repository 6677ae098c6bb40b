/**
 * One unit of a battle, own or enemy: where it stands on the board, its kind (the index into the
 * game's hero and stat tables), its experience, its state flags, its hp and mp and its equipment.
 */
final class Unit {

    /** Tile column and row on the 16x16 board. */
    byte x;
    byte y;
    int kind;
    /** Level in the high byte, progress towards the next level in the low byte. */
    int exp;
    /** The low nibble is the turn state (4 ready, 5 acted); bits 2-3 are the team. */
    int flags;
    boolean visible;
    int hp;
    int mp;
    short weapon;
    short armor;

    /** Puts an own unit into the battle; its kind, experience and equipment stay. */
    void setup(int id, int x, int y, int flags) {
        this.x = (byte) x;
        this.y = (byte) y;
        this.flags = flags;
        visible = true;
    }

    /** Puts an enemy of the given kind and experience into the battle. */
    void setup(int id, int kind, int x, int y, int flags, int exp) {
        setup(id, x, y, flags);
        this.kind = kind;
        this.exp = exp;
    }
}
