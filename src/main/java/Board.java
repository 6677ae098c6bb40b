import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The 16x16 battle map: which unit stands on each tile, the move and strike marks shown on it, and
 * its ground, of which cells of 100 block a path.
 */
final class Board {

    Image[] mapImages = new Image[4];
    private final int[][] units = new int[16][16];
    private final int[][] marks = new int[16][16];
    private Image ground;

    /** Ground of each tile, by row: 0 open, 100 blocked. */
    private static final int[][] TERRAIN = {
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 100, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 100, 0, 0},
        {0, 0, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 100, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 100, 0, 0, 0},
        {0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
    };

    Board() {
        reset();
    }

    /** Empties every tile and takes every mark away. */
    void reset() {
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                units[x][y] = -1;
            }
        }
        clearMarks();
    }

    /** The index of the unit on the tile, or -1. */
    int unitAt(int x, int y) {
        return units[x][y];
    }

    void place(int x, int y, int unit) {
        units[x][y] = unit;
    }

    void remove(int x, int y) {
        units[x][y] = -1;
    }

    /** Marks a tile: kind 0 where a unit can move (shown as 1), kind 1 where it can strike (2). */
    void setMark(int x, int y, int kind) {
        marks[x][y] = kind + 1;
    }

    int markAt(int x, int y) {
        return marks[x][y];
    }

    void clearMarks() {
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                marks[x][y] = 0;
            }
        }
    }

    int terrainAt(int x, int y) {
        return TERRAIN[y][x];
    }

    /** Picks the ground image of a tile: blocked ground, or the chapter's open ground. */
    void prepareTile(int x, int y, int chapter) {
        ground = mapImages[terrainAt(x, y) == 100 ? 3 : chapter % 3];
    }

    /** Draws the picked ground where the tile's marks would sit, around the projected point. */
    void drawTile(int px, int py, Graphics g) {
        g.drawImage(ground, px - 18, py - 10, 0);
    }
}
