import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen driven by state and phase; the paint and key handlers switch on phase and set both.
 */
final class GameCanvas extends FullCanvas {
    // Unit kind → class index
    private static final byte[] UNIT_KIND = {0, 3, 1, 1, 0, 2, 3, 2, 3, 0, 1, 2, 0, 0, 0, 0};
    // Class index → movement range
    private static final byte[] CLASS_KIND = {3, 2, 5, 4};

    private int lastKey;
    long lastTick;
    boolean active = true;
    public int counter = 100;
    public boolean busy = false;
    public boolean paused;
    private boolean[] hasItem = new boolean[10];
    private int animFrame;
    private int moveFromRow;
    private boolean hasMoved;
    public int state;
    public boolean dirty;
    private int phase;
    private int activeUnit;
    private int chapter;
    private int action;
    private int cursorX;
    private int cursorY;
    /**
     * Holds row << 8 | col of the tile last hovered on a unit.
     */
    private int savedCursor;
    private int originX;
    private int hoverCol;
    private int cursorX2;
    private int cursorY2;
    private byte gameStateFlag = 0;
    private int canvasHeight = 0;
    private int buttonX = 10;
    private int moveCounter;
    private int cursor2;
    private Unit[] units;
    private Unit cursor3;
    private Board board;
    private Graphics bufferGq;
    private Image mapImage;
    int tickCount;
    int frameCount;
    private int offsetY;
    private int offsetX;
    private int cellHeight = 25;
    private int boardPieceCount = 9;

    /**
     * All cellHeight units are hidden first, so any index a chapter does not set up stays hidden.
     * Chapters outside 1..6 place no units.
     */
    private void loadLevel(Graphics g2) {
        // Monospace, plain, small.
        g2.setFont(Font.getFont(32, 0, 8));
        for (int i = 0; i < this.cellHeight; ++i) {
            this.units[i].visible = false;
        }
        this.board.reset();
        this.originX = 6;
        this.hoverCol = 12;
        int slot = 0;
        switch (this.chapter) {
            case 1: {
                // Owned units among the first boardPieceCount take consecutive slots with no gaps.
                // If only hasItem[0] and hasItem[2] are set, unit 0 gets 5 and unit 2 gets 6 as
                // third argument.
                for (int h = 0; h < this.boardPieceCount; ++h) {
                    if (this.hasItem[h]) {
                        this.units[h].setup(h, 3, 5 + slot, 308);
                        ++slot;
                    }
                }
                this.units[9].setup(9, 9, 12, 7, 256, 256);
                this.units[10].setup(10, 9, 9, 6, 768, 256);
                this.units[11].setup(11, 9, 10, 7, 768, 256);
                this.units[12].setup(12, 9, 11, 8, 256, 256);
                this.units[13].setup(13, 9, 9, 7, 768, 256);
                this.units[14].setup(14, 10, 10, 8, 768, 512);
                this.units[15].setup(15, 11, 11, 9, 768, 256);
                break;
            }
            case 2: {
                for (int h = 0; h < this.boardPieceCount; ++h) {
                    if (this.hasItem[h]) {
                        this.units[h].setup(h, 3, 5 + slot, 308);
                        ++slot;
                    }
                }
                this.units[9].setup(9, 9, 10, 7, 256, 512);
                this.units[10].setup(10, 9, 10, 6, 768, 512);
                this.units[11].setup(11, 9, 9, 7, 768, 512);
                this.units[12].setup(12, 9, 9, 6, 256, 512);
                this.units[14].setup(14, 10, 10, 8, 768, 768);
                this.units[15].setup(15, 11, 11, 7, 256, 512);
                this.units[16].setup(16, 11, 11, 6, 256, 512);
                this.units[17].setup(17, 12, 12, 6, 256, 1280);
                break;
            }
            case 3: {
                for (int h = 0; h < this.boardPieceCount; ++h) {
                    if (this.hasItem[h]) {
                        this.units[h].setup(h, 3, 5 + slot, 308);
                        ++slot;
                    }
                }
                this.units[9].setup(9, 9, 10, 8, 256, 768);
                this.units[10].setup(10, 9, 10, 7, 768, 768);
                this.units[11].setup(11, 9, 10, 6, 768, 768);
                this.units[12].setup(12, 9, 9, 7, 256, 768);
                this.units[13].setup(13, 9, 9, 6, 256, 768);
                this.units[14].setup(14, 10, 11, 8, 768, 1024);
                this.units[15].setup(15, 11, 12, 7, 768, 768);
                this.units[16].setup(16, 11, 12, 8, 768, 768);
                break;
            }
            case 4: {
                for (int h = 0; h < this.boardPieceCount; ++h) {
                    if (this.hasItem[h]) {
                        this.units[h].setup(h, 3, 5 + slot, 308);
                        ++slot;
                    }
                }
                this.units[9].setup(9, 9, 10, 7, 768, 1280);
                this.units[10].setup(10, 9, 10, 8, 768, 1280);
                this.units[11].setup(11, 9, 9, 6, 256, 1280);
                this.units[12].setup(12, 9, 9, 7, 768, 1280);
                this.units[13].setup(13, 9, 9, 8, 256, 1280);
                this.units[14].setup(14, 9, 9, 9, 256, 1280);
                this.units[15].setup(15, 10, 8, 8, 256, 1536);
                this.units[16].setup(16, 10, 8, 7, 768, 1536);
                this.units[17].setup(17, 11, 12, 8, 256, 1280);
                this.units[18].setup(18, 11, 12, 9, 256, 1280);
                this.units[19].setup(19, 13, 12, 7, 256, 1792);
                break;
            }
            case 5: {
                for (int h = 0; h < this.boardPieceCount; ++h) {
                    if (this.hasItem[h]) {
                        this.units[h].setup(h, 3, 5 + slot, 308);
                        ++slot;
                    }
                }
                this.units[9].setup(9, 9, 13, 7, 768, 1792);
                this.units[10].setup(10, 9, 13, 8, 768, 1792);
                this.units[11].setup(11, 9, 13, 9, 256, 1792);
                this.units[12].setup(12, 9, 14, 7, 768, 1792);
                this.units[13].setup(13, 9, 14, 8, 256, 1792);
                this.units[14].setup(14, 9, 14, 9, 256, 1792);
                this.units[15].setup(15, 10, 12, 8, 256, 2048);
                this.units[16].setup(16, 10, 12, 7, 768, 2048);
                this.units[17].setup(17, 10, 12, 6, 768, 2048);
                this.units[18].setup(18, 10, 15, 8, 256, 2048);
                this.units[19].setup(19, 11, 15, 9, 256, 1792);
                this.units[20].setup(20, 11, 15, 7, 256, 1792);
                break;
            }
            case 6: {
                for (int h = 0; h < this.boardPieceCount; ++h) {
                    if (this.hasItem[h]) {
                        this.units[h].setup(h, 3, 5 + slot, 308);
                        ++slot;
                    }
                }
                this.units[9].setup(9, 9, 13, 6, 256, 2048);
                this.units[10].setup(10, 9, 13, 7, 768, 2048);
                this.units[11].setup(11, 9, 13, 8, 768, 2048);
                this.units[12].setup(12, 9, 13, 9, 256, 2048);
                this.units[13].setup(13, 9, 14, 6, 256, 2048);
                this.units[14].setup(14, 9, 14, 7, 768, 2048);
                this.units[15].setup(15, 9, 14, 8, 256, 2048);
                this.units[16].setup(16, 9, 14, 9, 256, 2048);
                this.units[17].setup(17, 10, 12, 7, 256, 2304);
                this.units[18].setup(18, 10, 12, 8, 256, 2304);
                this.units[19].setup(19, 11, 15, 6, 256, 2304);
                this.units[20].setup(20, 11, 15, 7, 256, 2304);
                this.units[21].setup(21, 11, 15, 8, 256, 2304);
                this.units[22].setup(22, 11, 15, 9, 256, 2304);
                this.units[23].setup(23, 14, 15, 5, 256, 2304);
                break;
            }
        }
        this.canvasHeight = this.getHeight();
        // Screen positions are derived only after every setup, and only for units made visible
        // above.
        for (int h = 0; h < this.cellHeight; ++h) {
            if (this.units[h].visible) {
                this.units[h].screenX = this.getUnitStat(h, 1);
                this.units[h].screenY = this.getUnitStat(h, 0);
            }
        }
        this.repaint();
    }

    /**
     * Moves cursor3 one tile for a direction game action and keeps it in columns 1..15 and rows
     * 0..15. Returns 1 only when the view origin cursorX/cursorY was shifted, telling the caller
     * to rebuild the map buffer; otherwise 0. Keys ±6 and ±7 are skipped so soft keys never move
     * the cursor.
     */
    private int handleKey2(int key) {
        if (Math.abs(key) != 6 && Math.abs(key) != 7) {
            // Game action values: 1 UP, 6 DOWN, 2 LEFT, 5 RIGHT.
            switch (this.getGameAction(key)) {
                case 1: {
                    --this.cursor3.row;
                    this.repaint();
                    if (this.cursor3.row < 0) {
                        this.cursor3.row = 0;
                    }
                    this.projectTile(this.cursor3.col, this.cursor3.row, 0, 0);
                    // The scroll test reads cursorX2/cursorY2 after projectTile. Each direction
                    // checks two of the bounds 19/101 on cursorX2 and 15/70 on cursorY2 and shifts
                    // the origin only when they are not met.
                    if (this.cursorX2 <= 101 && this.cursorY2 >= 15) break;
                    --this.cursorY;
                    return 1;
                }
                case 6: {
                    ++this.cursor3.row;
                    if (this.cursor3.row >= 16) {
                        this.cursor3.row = 15;
                    }
                    this.projectTile(this.cursor3.col, this.cursor3.row, 0, 0);
                    if (this.cursorX2 >= 19 && this.cursorY2 <= 70) break;
                    ++this.cursorY;
                    return 1;
                }
                case 2: {
                    --this.cursor3.col;
                    if (this.cursor3.col < 1) {
                        this.cursor3.col = 1;
                    }
                    this.projectTile(this.cursor3.col, this.cursor3.row, 0, 0);
                    if (this.cursorX2 >= 19 && this.cursorY2 >= 15) break;
                    --this.cursorX;
                    return 1;
                }
                case 5: {
                    ++this.cursor3.col;
                    if (this.cursor3.col >= 16) {
                        this.cursor3.col = 15;
                    }
                    this.projectTile(this.cursor3.col, this.cursor3.row, 0, 0);
                    if (this.cursorX2 <= 101 && this.cursorY2 <= 70) break;
                    ++this.cursorX;
                    return 1;
                }
            }
        }
        return 0;
    }

    private void runState(Graphics graphics) {
        switch (this.phase) {
            // Phase 30 is set after the view scrolls; it becomes 50 and falls through to redraw
            // like 50.
            case 30: {
                this.phase = 50;
            }
            case 100:
            case 50: {
                this.drawMapImage(graphics);
                graphics.translate(this.offsetX, this.offsetY);
                // The byte cast leaves -1 for an empty tile and any index below 128 unchanged.
                this.activeUnit = (byte)this.board.unitAt(this.cursor3.col, this.cursor3.row);
                if (this.activeUnit != -1) {
                    // Hovering a unit switches to phase 100 so the 5 key in onKey acts on
                    // activeUnit.
                    this.phase = 100;
                    // Packed as row << 8 | col, e.g. row 5, col 3 gives 1283; restoreCursor
                    // unpacks it.
                    this.savedCursor = this.cursor3.row << 8 | this.cursor3.col;
                    this.drawStatusPanel(this.bufferGq, this.activeUnit);
                    this.drawMapImage(graphics);
                } else if (this.phase != 50) {
                    this.phase = 50;
                }
                this.drawHero(graphics);
                this.busy = true;
                return;
            }
            case 20: {
                this.drawStatusBar(graphics);
                this.drawMapImage(graphics);
                graphics.translate(this.offsetX, this.offsetY);
                this.drawCellFrame(graphics, this.buttonX, 36, 1);
                graphics.setFont(Font.getFont(32, 0, 8));
                this.drawOutlinedText(graphics, this.buttonX + 30, 30, battleTexts[8]);
                this.drawImageAt(graphics, this.buttonX + 10, 41, this.mapImage);
                this.busy = true;
                return;
            }
            case 0: {
                this.moveCounter = 0;
                // Scans only the first boardPieceCount units for one that is visible with flag
                // nibble 4. moveCounter is left on the match and is the unit shown in the status
                // panel.
                while (this.moveCounter < this.boardPieceCount) {
                    if (this.units[this.moveCounter].visible && (this.units[this.moveCounter].flags & 15) == 4) {
                        this.cursor3.col = this.units[this.moveCounter].col;
                        this.cursor3.row = this.units[this.moveCounter].row;
                        this.cursorX = this.cursor3.col;
                        this.cursorY = this.cursor3.row;
                        break;
                    }
                    ++this.moveCounter;
                }
                // No such unit left: hand over to state 1500.
                if (this.moveCounter >= this.boardPieceCount) {
                    this.state = 1500;
                    this.phase = 100;
                    return;
                }
                this.cursor2 = 0;
                this.cursor3.visible = true;
                this.phase = 100;
                this.drawMap(this.bufferGq);
                this.drawStatusPanel(this.bufferGq, this.moveCounter);
                this.drawStatusBar(graphics);
                this.drawMapImage(graphics);
                graphics.translate(this.offsetX, this.offsetY);
                this.drawHero(graphics);
                this.busy = true;
                this.repaint();
                return;
            }
        }
    }

    /**
     * Key codes compared by absolute value accept both signs. 53 is '5', 35 is '#', and ±6/±7
     * match the FullCanvas soft keys -6/-7.
     */
    private void onKey(Graphics graphics, int key) {
        switch (this.phase) {
            case 100: {
                if (Math.abs(key) == Math.abs(53)) {
                    // 5 on a hovered unit opens state 400 only if its flag bits 0-1 are clear and
                    // bits 2-3 are not both clear.
                    if ((this.units[this.activeUnit].flags & 3) == 0 && (this.units[this.activeUnit].flags & 12) != 0) {
                        this.state = 400;
                        this.phase = 0;
                        this.busy = false;
                        return;
                    }
                    return;
                } else if (key == 35) {
                    this.phase = 20;
                } else if (Math.abs(key) == Math.abs(6)) {
                    // The left soft key is ignored at state 100 or below. Otherwise state, phase
                    // and busy are kept in animFrame, moveFromRow and hasMoved before switching to
                    // 1700.
                    if (this.state <= 100) {
                        return;
                    }
                    this.animFrame = this.state;
                    this.moveFromRow = this.phase;
                    this.hasMoved = this.busy;
                    this.state = 1700;
                    this.phase = 0;
                    this.busy = true;
                    this.lastKey = 0;
                    this.repaint();
                    return;
                } else if (this.handleKey2(key) == 1) {
                    this.drawMap(this.bufferGq);
                    this.drawStatusPanel(this.bufferGq, -1);
                    this.drawStatusBar(graphics);
                    // Phase 30 makes runState redraw from the shifted origin.
                    this.phase = 30;
                }
                this.repaint();
                break;
            }
            case 20: {
                this.repaint();
                // 5 confirms into state 1000; '#' or the right soft key returns to phase 0; other
                // keys only repaint.
                switch (key) {
                    case 53: 
                    case -53: {
                        this.state = 1000;
                        this.phase = 0;
                        this.busy = false;
                        break;
                    }
                    case 35: 
                    case 7: 
                    case -7: {
                        this.phase = 0;
                        break;
                    }
                }
                break;
            }
            case 50: {
                if (Math.abs(key) == Math.abs(53)) {
                    // Phase 0 makes runState jump the cursor to the next unit with flag nibble 4.
                    this.phase = 0;
                } else if (key == 35) {
                    this.phase = 20;
                } else if (Math.abs(key) == Math.abs(6)) {
                    if (this.state <= 100) {
                        return;
                    }
                    this.animFrame = this.state;
                    this.moveFromRow = this.phase;
                    this.hasMoved = this.busy;
                    this.state = 1700;
                    this.phase = 0;
                    this.busy = true;
                    this.lastKey = 0;
                    this.repaint();
                    return;
                } else if (this.handleKey2(key) == 1) {
                    this.drawMap(this.bufferGq);
                    this.drawStatusPanel(this.bufferGq, -1);
                    this.drawStatusBar(graphics);
                    this.phase = 30;
                }
                this.repaint();
            }
        }
    }

    // Returns 1 to step horizontally first, 2 to step vertically first,
    // -1 when no clear L-shaped path to the tile exists.
    private int checkBlock(int endCol, int endRow) {
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        int direction = 0;
        // Column 0 counts as off the board here, matching handleKey2's clamp of the cursor column
        // to 1..15; rows run 0..15.
        if (endCol < 1 || endRow < 0 || endCol > 15 || endRow > 15) {
            return -1;
        }
        // left/right are always columns and top/bottom rows of the box between unit and target,
        // but top/bottom are not ordered. For directions 2, 4, 7 and 8 top is the larger row,
        // which is why those loops run from bottom to top.
        if (this.units[this.activeUnit].col > endCol) {
            left = endCol;
            top = endRow;
            right = this.units[this.activeUnit].col;
            bottom = this.units[this.activeUnit].row;
            // Example: unit at (3,5), target (5,7) is direction 5. Row 5 is scanned over columns
            // 3..5, then column 5 over rows 5..7; if both are clear the first step is horizontal,
            // so 1.
            if (this.units[this.activeUnit].row > endRow) {
                direction = 1;
            } else if (this.units[this.activeUnit].row < endRow) {
                direction = 2;
            } else {
                direction = 3;
            }
        } else if (this.units[this.activeUnit].col < endCol) {
            left = this.units[this.activeUnit].col;
            top = this.units[this.activeUnit].row;
            right = endCol;
            bottom = endRow;
            if (this.units[this.activeUnit].row > endRow) {
                direction = 4;
            } else if (this.units[this.activeUnit].row < endRow) {
                direction = 5;
            } else {
                direction = 6;
            }
        } else {
            // Same column: only right (the target column) and the row span are used. A target on
            // the unit's own tile returns 1 as a zero-length move.
            right = endCol;
            if (this.units[this.activeUnit].row > endRow) {
                bottom = endRow;
                top = this.units[this.activeUnit].row;
                direction = 7;
            } else if (this.units[this.activeUnit].row < endRow) {
                top = endRow;
                bottom = this.units[this.activeUnit].row;
                direction = 8;
            } else {
                return 1;
            }
        }
        int i = 0;
        int occupant = 0;
        int tile = 0;
        int blocked = 0;
        // A tile blocks when another unit stands on it or its terrain is 100. The active unit's
        // own tile is skipped. Both ends of each span are included, so an occupied destination
        // always yields -1. The first L tried runs along row top and then column right; only if
        // that is blocked is the other L, column left then row bottom, tried.
        switch (direction) {
            case 1: 
            case 5: {
                for (i = left; i <= right; ++i) {
                    if ((occupant = this.board.unitAt(i, top)) == this.activeUnit) continue;
                    if (occupant != -1) {
                        blocked = 1;
                    }
                    if ((tile = this.board.terrainAt(i, top)) != 100) continue;
                    blocked = 1;
                }
                if (blocked == 0) {
                    for (i = top; i <= bottom; ++i) {
                        if ((occupant = this.board.unitAt(right, i)) == this.activeUnit) continue;
                        if (occupant != -1) {
                            blocked = 1;
                        }
                        if ((tile = this.board.terrainAt(right, i)) != 100) continue;
                        blocked = 1;
                    }
                }
                if (blocked == 0) {
                    if (direction == 5) {
                        return 1;
                    }
                    return 2;
                }
                for (i = top; i <= bottom; ++i) {
                    if ((occupant = this.board.unitAt(left, i)) == this.activeUnit) continue;
                    if (occupant != -1) {
                        return -1;
                    }
                    if ((tile = this.board.terrainAt(left, i)) != 100) continue;
                    return -1;
                }
                for (i = left; i <= right; ++i) {
                    if ((occupant = this.board.unitAt(i, bottom)) == this.activeUnit) continue;
                    if (occupant != -1) {
                        return -1;
                    }
                    if ((tile = this.board.terrainAt(i, bottom)) != 100) continue;
                    return -1;
                }
                if (direction == 5) {
                    return 2;
                }
                return 1;
            }
            case 2: 
            case 4: {
                for (i = left; i <= right; ++i) {
                    if ((occupant = this.board.unitAt(i, top)) == this.activeUnit) continue;
                    if (occupant != -1) {
                        blocked = 1;
                    }
                    if ((tile = this.board.terrainAt(i, top)) != 100) continue;
                    blocked = 1;
                }
                if (blocked == 0) {
                    for (i = bottom; i <= top; ++i) {
                        if ((occupant = this.board.unitAt(right, i)) == this.activeUnit) continue;
                        if (occupant != -1) {
                            blocked = 1;
                        }
                        if ((tile = this.board.terrainAt(right, i)) != 100) continue;
                        blocked = 1;
                    }
                }
                if (blocked == 0) {
                    if (direction == 4) {
                        return 1;
                    }
                    return 2;
                }
                for (i = bottom; i <= top; ++i) {
                    if ((occupant = this.board.unitAt(left, i)) == this.activeUnit) continue;
                    if (occupant != -1) {
                        return -1;
                    }
                    if ((tile = this.board.terrainAt(left, i)) != 100) continue;
                    return -1;
                }
                for (i = left; i <= right; ++i) {
                    if ((occupant = this.board.unitAt(i, bottom)) == this.activeUnit) continue;
                    if (occupant != -1) {
                        return -1;
                    }
                    if ((tile = this.board.terrainAt(i, bottom)) != 100) continue;
                    return -1;
                }
                if (direction == 4) {
                    return 2;
                }
                return 1;
            }
            case 3: 
            case 6: {
                for (i = left; i <= right; ++i) {
                    if ((occupant = this.board.unitAt(i, top)) == this.activeUnit) continue;
                    if (occupant != -1) {
                        return -1;
                    }
                    if ((tile = this.board.terrainAt(i, top)) != 100) continue;
                    return -1;
                }
                return 1;
            }
            case 7: 
            case 8: {
                for (i = bottom; i <= top; ++i) {
                    if ((occupant = this.board.unitAt(right, i)) == this.activeUnit) continue;
                    if (occupant != -1) {
                        return -1;
                    }
                    if ((tile = this.board.terrainAt(right, i)) != 100) continue;
                    return -1;
                }
                return 2;
            }
        }
        return -1;
    }

    /**
     * Two lookups: kind 2 maps to class 1, giving range 2. kind must be 0..15, the length of
     * UNIT_KIND.
     */
    private int getMoveRange(int unit) {
        return CLASS_KIND[UNIT_KIND[this.units[unit].kind]];
    }

    /**
     * Visits every tile at Manhattan distance 0..range around the active unit, ring by ring; for r
     * > 0 a ring holds 4r tiles, so range 2 visits 1 + 4 + 8 = 13. Only in-board tiles that
     * checkBlock can reach get mark 0, so a tile in range that needs a detour stays unmarked.
     */
    private void clearRange() {
        int centerX = this.units[this.activeUnit].col;
        int centerY = this.units[this.activeUnit].row;
        for (int r = 0; r <= CLASS_KIND[UNIT_KIND[this.units[this.activeUnit].kind]]; ++r) {
            for (int i = -1 * r; i <= r; ++i) {
                int j = r - this.absolute(i);
                int px = centerX + i;
                int py = centerY + j;
                if (px >= 0 && py >= 0 && px < 16 && py < 16 && this.checkBlock(px, py) != -1) {
                    this.board.setMark(px, py, 0);
                }
                // j == 0 has no mirror tile; skipping it keeps that tile from being checked twice.
                if (j == 0) continue;
                j *= -1;
                px = centerX + i;
                py = centerY + j;
                if (px < 0 || py < 0 || px >= 16 || py >= 16 || this.checkBlock(px, py) == -1) continue;
                this.board.setMark(px, py, 0);
            }
        }
    }

    /**
     * Moves the active unit exactly one tile per call, asking checkBlock again from its new
     * position each time. The board entry is removed before the coordinate changes and placed
     * after it, so Board and Unit stay in step. Returns 0 once on the cursor tile, else 1.
     */
    private int stepTowardCursor() {
        int r = this.checkBlock(this.cursor3.col, this.cursor3.row);
        if (r == 1) {
            if (this.cursor3.col > this.units[this.activeUnit].col) {
                this.board.remove(this.units[this.activeUnit].col, this.units[this.activeUnit].row);
                ++this.units[this.activeUnit].col;
                this.board.place(this.units[this.activeUnit].col, this.units[this.activeUnit].row, this.activeUnit);
            } else if (this.cursor3.col < this.units[this.activeUnit].col) {
                this.board.remove(this.units[this.activeUnit].col, this.units[this.activeUnit].row);
                --this.units[this.activeUnit].col;
                this.board.place(this.units[this.activeUnit].col, this.units[this.activeUnit].row, this.activeUnit);
            }
        } else if (r == 2) {
            if (this.cursor3.row > this.units[this.activeUnit].row) {
                this.board.remove(this.units[this.activeUnit].col, this.units[this.activeUnit].row);
                ++this.units[this.activeUnit].row;
                this.board.place(this.units[this.activeUnit].col, this.units[this.activeUnit].row, this.activeUnit);
            } else if (this.cursor3.row < this.units[this.activeUnit].row) {
                this.board.remove(this.units[this.activeUnit].col, this.units[this.activeUnit].row);
                --this.units[this.activeUnit].row;
                this.board.place(this.units[this.activeUnit].col, this.units[this.activeUnit].row, this.activeUnit);
            }
        }
        // Arrival only changes state while in 1100: action 1 leads to 1300, any other action to
        // 1200.
        if (this.units[this.activeUnit].col == this.cursor3.col && this.units[this.activeUnit].row == this.cursor3.row) {
            if (this.state == 1100) {
                this.cursorX = this.units[this.activeUnit].col;
                this.cursorY = this.units[this.activeUnit].row;
                if (this.action == 1) {
                    this.state = 1300;
                    this.phase = 0;
                } else {
                    this.state = 1200;
                    this.phase = 0;
                }
            }
            return 0;
        }
        return 1;
    }

    /**
     * Puts the active unit back on the tile packed in savedCursor (row in the high byte, col in
     * the low byte), points the view there, then sets phase 0 and the given state.
     */
    private void restoreCursor(Graphics g2, int backState) {
        this.cursor3.col = (byte)(this.savedCursor & 0xFF);
        this.cursor3.row = (byte)(this.savedCursor >> 8);
        // A saved (0,0) is replaced by (3,5) only once; after that gameStateFlag stays 1 and (0,0)
        // is used as is.
        if (this.gameStateFlag == 0 && this.cursor3.col == 0 && this.cursor3.row == 0) {
            this.cursor3.col = 3;
            this.cursor3.row = 5;
            this.gameStateFlag = 1;
        }
        // remove must run while col/row still hold the old tile, before they are overwritten.
        this.board.remove(this.units[this.activeUnit].col, this.units[this.activeUnit].row);
        this.units[this.activeUnit].col = this.cursor3.col;
        this.units[this.activeUnit].row = this.cursor3.row;
        this.board.place(this.units[this.activeUnit].col, this.units[this.activeUnit].row, this.activeUnit);
        this.cursorX = this.cursor3.col;
        this.cursorY = this.cursor3.row;
        this.phase = 0;
        this.state = backState;
    }

    /**
     * Phase 0 marks the range and falls through to 50, which moves to 100; both then share the
     * hover redraw at the end. Phase 300 walks one tile per call. Other phases draw nothing.
     */
    private void updateTurn(Graphics graphics) {
        System.gc();
        switch (this.phase) {
            case 0: {
                this.busy = true;
                this.clearRange();
                this.drawMap(this.bufferGq);
                this.drawStatusPanel(this.bufferGq, -1);
                this.drawStatusBar(graphics);
                this.drawMapImage(graphics);
            }
            case 50: {
                this.phase = 100;
                break;
            }
            case 100: {
                break;
            }
            case 300: {
                int r = this.stepTowardCursor();
                this.cursorX = this.units[this.activeUnit].col;
                this.cursorY = this.units[this.activeUnit].row;
                this.board.clearHighlights();
                this.drawMap(this.bufferGq);
                this.drawStatusPanel(this.bufferGq, this.activeUnit);
                this.drawStatusBar(graphics);
                this.action = 1;
                this.drawMapImage(graphics);
                // On arrival the action menu is drawn and the flow moves to state 500.
                if (r == 0) {
                    graphics.translate(this.offsetX, this.offsetY);
                    this.drawActionMenu(graphics, this.action);
                    this.state = 500;
                    this.phase = 0;
                    this.repaint();
                }
                return;
            }
            default: {
                return;
            }
        }
        this.drawMapImage(graphics);
        graphics.translate(this.offsetX, this.offsetY);
        this.cursor2 = this.board.unitAt(this.cursor3.col, this.cursor3.row);
        if (this.cursor2 != -1) {
            this.drawStatusPanel(this.bufferGq, this.cursor2);
            this.drawMapImage(graphics);
        }
        this.drawHero(graphics);
    }

    /**
     * In phase 100 the right soft key undoes the move via restoreCursor into state 300. The 5 key
     * accepts the cursor tile only within the unit's range by Manhattan distance and with a clear
     * L path, then starts walking in phase 300.
     */
    private void onFireKey(Graphics graphics, int key) {
        switch (this.phase) {
            case 100: {
                if (Math.abs(key) == Math.abs(7)) {
                    this.restoreCursor(graphics, 300);
                    this.board.clearHighlights();
                } else if (Math.abs(key) == Math.abs(53)) {
                    // Example: unit at (3,5), cursor at (5,7) gives 4, so the tile is accepted
                    // only for range 4 or 5.
                    int dist = this.absolute(this.units[this.activeUnit].col - this.cursor3.col) + this.absolute(this.units[this.activeUnit].row - this.cursor3.row);
                    if (dist > CLASS_KIND[UNIT_KIND[this.units[this.activeUnit].kind]]) {
                        return;
                    }
                    int r = this.checkBlock(this.cursor3.col, this.cursor3.row);
                    if (r == -1) {
                        return;
                    }
                    this.phase = 300;
                } else if (this.handleKey2(key) == 1) {
                    this.drawMap(this.bufferGq);
                    this.drawStatusPanel(this.bufferGq, -1);
                    this.drawStatusBar(graphics);
                    // Shifting the view sets phase 50, so the next updateTurn returns to 100 with
                    // a full redraw.
                    this.phase = 50;
                }
                this.repaint();
            }
        }
    }

    /**
     * Returns the unit on the tile only when it shares the active unit's row or column at distance
     * 1..range; whose side it is on is not checked. Otherwise -1.
     */
    private int findStraightTarget(int endCol, int endRow, int range) {
        int dx = this.absolute(this.units[this.activeUnit].col - endCol);
        int dy = this.absolute(this.units[this.activeUnit].row - endRow);
        int target = this.board.unitAt(endCol, endRow);
        if (dx == 0 && dy <= range && dy != 0 && target != -1) {
            return target;
        }
        if (dy == 0 && dx <= range && dx != 0 && target != -1) {
            return target;
        }
        return -1;
    }

    /**
     * Accepts any occupied tile with 1 <= dx + dy <= range, so an offset of (1,1) counts at range
     * 2, unlike in findStraightTarget.
     */
    private int findNearbyTarget(int endCol, int endRow, int range) {
        int dx = this.absolute(this.units[this.activeUnit].col - endCol);
        int dy = this.absolute(this.units[this.activeUnit].row - endRow);
        int target = this.board.unitAt(endCol, endRow);
        if (dx == 0 && dy <= range && dy != 0 && target != -1) {
            return target;
        }
        if (dy == 0 && dx <= range && dx != 0 && target != -1) {
            return target;
        }
        if (Math.abs(dx) + Math.abs(dy) <= range && Math.abs(dx) + Math.abs(dy) != 0 && target != -1) {
            return target;
        }
        return -1;
    }

}
