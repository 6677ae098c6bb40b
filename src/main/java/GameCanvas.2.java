import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

final class GameCanvas extends FullCanvas {
    private static final short[] BASE_MP = {15, 5, 10, 10, 15, 10, 5, 10, 10, 10, 15, 5, 15, 15, 15};
    /**
     * All 59 counts are saved and loaded, so this size is part of the record layout.
     */
    private int[] itemCounts = new int[59];
    private HXDL host;
    long lastTime;
    boolean running = true;
    public int gameSpeed = 100;
    public boolean busy = false;
    public boolean dirty;
    private int gold = 1000;
    private byte[] itemSlots = new byte[10];
    private int animFrame;
    public int state;
    public boolean paused;
    private int phase;
    private int chapter;
    private int cursorX;
    private int cursorY;
    private int originX;
    private int hoverCol;
    private int cursorX2;
    private int cursorY2;
    private Random random;
    private int canvasHeight = 0;
    private int buttonWidth = 10;
    private int buttonHeight = 10;
    private int largeW = 10;
    private int largeH = 10;
    private int damage;
    private int cursor2;
    private Unit[] units;
    private Unit cursor3;
    private Board board;
    private Graphics bufferGraphics;
    private Image[] tileImages;
    private Image heroImage;
    private Image fontImage;
    private Image[] effectImages2;
    private Image alertIcon;
    int offsetX2;
    int offsetY2;
    private int offsetY;
    private int offsetX;
    Image background2;
    /**
     * Number of units written by saveGame and read by loadGame; changing it changes the record
     * size and breaks existing saves.
     */
    private int boardPieceCount = 9;

    /**
     * True when the store already exists; opening with create false never makes one. Any failure,
     * not only a missing store, counts as no save.
     */
    private boolean hasSaveRecord() {
        int index = 0;
        boolean result;
        try {
            RecordStore store = RecordStore.openRecordStore("samkukji2", false);
            result = true;
            store.closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
            RecordStoreNotFoundException ex = e;
            ((Throwable) e).printStackTrace();
            result = false;
        } catch (Exception e) {
            Exception ex = e;
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    private void saveGame() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream stream1;
            // chapter as a big-endian short, then per-unit data, gold and item counts
            (stream1 = new DataOutputStream(stream)).write(chapter >> 8);
            stream1.write(chapter & 0xff);
            for (int i = 0; i < boardPieceCount; i++) {
                stream1.writeInt(units[i].levelAndExp);
                stream1.writeShort(units[i].maxHp);
                stream1.writeShort(units[i].maxMp);
            }
            stream1.writeInt(gold);
            for (int i = 0; i < 59; i++) {
                stream1.writeInt(itemCounts[i]);
            }
            byte[] data = stream.toByteArray();
            if (hasSaveRecord()) {
                RecordStore store;
                (store = RecordStore.openRecordStore("samkukji2", false)).setRecord(1, data, 0, data.length);
                store.closeRecordStore();
            } else {
                RecordStore store;
                (store = RecordStore.openRecordStore("samkukji2", true)).addRecord(data, 0, data.length);
                store.closeRecordStore();
            }
            return;
        } catch (Exception e) {
            Exception ex = e;
            e.printStackTrace();
            return;
        }
    }

    private void loadGame() {
        // resetGame runs first so units and defaults are in place. If reading fails part way,
        // fields read before the failure keep their loaded values and state becomes 100 instead of
        // 200.
        resetGame();
        try {
            RecordStore store = RecordStore.openRecordStore("samkukji2", false);
            ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream stream1 = new DataInputStream(stream);
            // readShort rebuilds the two bytes written high byte first, so chapter values up to
            // 32767 round-trip.
            chapter = stream1.readShort();
            for (int i = 0; i < boardPieceCount; i++) {
                units[i].levelAndExp = stream1.readInt();
                units[i].maxHp = stream1.readShort();
                units[i].maxMp = stream1.readShort();
            }
            gold = stream1.readInt();
            for (int i = 0; i < 59; i++) {
                itemCounts[i] = stream1.readInt();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            Exception ex = e;
            e.printStackTrace();
            state = 100;
            phase = 0;
            return;
        }
        state = 200;
        phase = 0;
    }

    /**
     * Returns a value from min to max - 1. Equal bounds return min, because max is raised to give
     * a range of one. For example, (3, 7) yields 3, 4, 5 or 6.
     */
    private int randomInRange(int min, int max) {
        if (random == null) {
            random = new Random();
        }
        if (min == max) {
            max++;
        }
        int nextInt;
        int abs;
        // A negative nextInt leaves a negative remainder, and Math.abs folds it back into 0 to max
        // - min - 1.
        return (abs = Math.abs((nextInt = random.nextInt()) % (max - min))) + min;
    }

    /**
     * Zero and negatives are negated. Integer.MIN_VALUE has no positive counterpart and comes back
     * unchanged.
     */
    public final int absolute(int value) {
        if (value <= 0) {
            return -value;
        }
        return value;
    }

    /**
     * Three layers: a fill inset by 2, a red border inset by 1 and a black border on the edge.
     * drawRect spans width + 1 pixels, so the outer border ends at x + width.
     */
    private void drawFramedBox(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(0, 192, 255);
        graphics.fillRect(x + 2, y + 2, width - 3, height - 3);
        graphics.setColor(255, 0, 0);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(x, y, width, height);
    }

    /**
     * Kinds 1 and 2 frame a cell of the small or large size at (x, y). Kind 100 ignores x and y,
     * fills the whole screen and puts two labels in the bottom corners. Any other kind draws a
     * fixed 122 by 72 box.
     */
    private void drawCellFrame(Graphics graphics, int x, int y, int kind) {
        if (kind == 1) {
            graphics.setColor(15121021);
            graphics.fillRect(x, y, buttonWidth, buttonHeight);
            graphics.setColor(255, 0, 0);
            graphics.drawRect(x, y, buttonWidth, buttonHeight);
            return;
        }
        if (kind == 2) {
            graphics.setColor(15121021);
            graphics.fillRect(x, y, largeW, largeH);
            graphics.setColor(255, 0, 0);
            graphics.drawRect(x, y, largeW, largeH);
            return;
        }
        if (kind == 100) {
            graphics.setColor(13015645);
            graphics.fillRect(0, 0, host.screenWidth, host.screenHeight);
            graphics.setColor(255, 0, 0);
            graphics.drawRect(0, 0, host.screenWidth, host.screenHeight);
            graphics.setColor(0, 0, 0);
            // Anchor 36 is bottom-left and 40 is bottom-right, so the labels sit 2 pixels in from
            // the lower corners.
            graphics.drawString(battleTexts[0], 2, host.screenHeight - 2, 36);
            graphics.drawString(battleTexts[1], host.screenWidth - 2, host.screenHeight - 2, 40);
            return;
        }
        graphics.setColor(15121021);
        graphics.fillRect(x, y, 122, 72);
        graphics.setColor(255, 0, 0);
        graphics.drawRect(x, y, 122, 72);
    }

    /**
     * Draws the text eight times in black at one-pixel offsets, then in white on top, which gives
     * a one-pixel outline. With anchor 0 (top-left), the text lands 12 pixels below y.
     */
    private void drawOutlinedText(Graphics graphics, int x, int y, String text) {
        // Proportional face, plain style, small size.
        graphics.setFont(Font.getFont(32, 0, 8));
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y + 12, 0);
        graphics.drawString(text, x - 1, y + 12, 0);
        graphics.drawString(text, x, y + 1 + 12, 0);
        graphics.drawString(text, x, y - 1 + 12, 0);
        graphics.drawString(text, x + 1, y + 1 + 12, 0);
        graphics.drawString(text, x - 1, y - 1 + 12, 0);
        graphics.drawString(text, x + 1, y - 1 + 12, 0);
        graphics.drawString(text, x - 1, y + 1 + 12, 0);
        graphics.setColor(255, 255, 255);
        graphics.drawString(text, x, y + 12, 0);
    }

    /**
     * The shadow sits one pixel right and one down. As in drawOutlinedText, the text sits 12
     * pixels below y.
     */
    public final void drawShadowText(Graphics graphics, int x, int y, String text) {
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y + 13, 0);
        graphics.setColor(255, 255, 255);
        graphics.drawString(text, x, y + 12, 0);
    }

    public final void drawColoredText(Graphics graphics, int x, int y, String text, int color, int align) {
        graphics.setFont(Font.getFont(32, 0, 8));
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y + 13, align);
        graphics.setColor(color);
        graphics.drawString(text, x, y + 12, align);
    }

    private void drawStatusPanel(Graphics graphics, int index) {
        int unused = 0;
        graphics.setFont(Font.getFont(32, 0, 8));
        graphics.setColor(13015645);
        graphics.fillRect(0, 82, 128, 19);
        graphics.setColor(15121021);
        graphics.fillRect(0, 101, 128, 17);
        graphics.setColor(13015645);
        graphics.drawLine(0, 81, 128, 81);
        graphics.setColor(0, 0, 0);
        graphics.drawLine(0, 80, 128, 80);
        graphics.setColor(128, 129, 192);
        if (index != -1) {
            // drawOutlinedText adds 12 to y, so passing 82 puts the outline at 94. The plain
            // drawString at 94 then recolours the white fill inside it.
            drawOutlinedText(graphics, 40, 82, heroNames[units[index].heroId]);
            graphics.setColor(128, 255, 128);
            graphics.drawString(heroNames[units[index].heroId], 40, 94, 0);
            // levelAndExp holds one number above the low byte and another in the low byte.
            // battleTexts[2] labels the first and battleTexts[3] the second.
            drawOutlinedText(graphics, 2, 73, new StringBuffer().append(battleTexts[2]).append(units[index].levelAndExp >> 8).toString());
            drawOutlinedText(graphics, 2, 92, new StringBuffer().append(battleTexts[3]).append(units[index].levelAndExp & 0xff).toString());
            drawOutlinedText(graphics, 88, 73, battleTexts[4]);
            graphics.setColor(255, 0, 0);
            graphics.drawString(battleTexts[4], 88, 85, 0);
            drawOutlinedText(graphics, 88, 92, battleTexts[5]);
            graphics.setColor(0, 128, 255);
            graphics.drawString(battleTexts[5], 88, 104, 0);
            drawOutlinedText(graphics, 103, 73, new StringBuffer().append(units[index].hp).append("").toString());
            drawOutlinedText(graphics, 103, 92, new StringBuffer().append(units[index].mp).append("").toString());
            ((Canvas) this).repaint();
            return;
        }
        drawOutlinedText(graphics, 2, 73, battleTexts[6]);
        drawOutlinedText(graphics, 2, 92, battleTexts[7]);
        ((Canvas) this).repaint();
    }

    private void drawMap(Graphics graphics) {
        clearScreen(graphics);
        for (int row = 1; row < hoverCol; row++) {
            // Row starts alternate which coordinate advances. Row 1 starts at (cursorX - 5,
            // cursorY - 2), row 2 at (cursorX - 5, cursorY - 1) and row 3 at (cursorX - 4, cursorY
            // - 1).
            int x = cursorX - 5 + (row + 1) / 2 - 1;
            int y = cursorY - 2 + row / 2;
            for (int col = 0; col < originX; col++) {
                // Only cells on the 16 by 16 board are drawn. x and y still step in both branches,
                // so later columns keep their place on the diagonal.
                if (x >= 0 && y >= 0 && x < 16 && y < 16) {
                    projectTile(x, y, 0, 0);
                    int unitIndex = board.unitAt(x, y);
                    int tile;
                    if ((tile = board.tileAt(x, y)) == 1) {
                        graphics.drawImage(effectImages2[3], cursorX2 - 18, cursorY2 - 10, 0);
                    } else if (tile == 2) {
                        graphics.drawImage(effectImages2[4], cursorX2 - 18, cursorY2 - 10, 0);
                    } else {
                        board.prepareTile(x, y, chapter);
                        board.drawTile(cursorX2, cursorY2, graphics);
                    }
                    // A unit is drawn after its tile so it covers it, and it is projected again
                    // from its own map position.
                    if (unitIndex != -1) {
                        projectTile(units[unitIndex].mapX, units[unitIndex].mapY, 0, 5);
                        if (units[unitIndex].visible) {
                            // Anchor 33 places the image by its bottom centre.
                            graphics.drawImage(tileImages[units[unitIndex].heroId], cursorX2, cursorY2, 33);
                            // The low four bits of status are tested here. The alert icon is never
                            // drawn once state reaches 1000.
                            if ((units[unitIndex].status & 0xf) == 5 && state < 1000) {
                                graphics.drawImage(alertIcon, cursorX2 - 5, cursorY2 - 15, 0);
                            }
                        }
                    }
                    x++;
                    y--;
                } else {
                    x++;
                    y--;
                }
            }
        }
    }

    private void drawHero(Graphics graphics) {
        if (cursor3.visible) {
            projectTile(cursor3.mapX, cursor3.mapY, 0, 0);
            graphics.drawImage(heroImage, cursorX2 - 19, cursorY2 - 4, 0);
            // The image drawn 38 pixels above the hero is skipped near the top edge; at cursorY2
            // 49 it starts at y 11.
            if (cursorY2 > 48) {
                graphics.drawImage(fontImage, cursorX2 - 4, cursorY2 - 38, 0);
            }
        }
    }

    private void drawMessage(Graphics graphics, int index) {
        clearScreen(graphics);
        graphics.setFont(Font.getFont(32, 0, 8));
        graphics.setColor(255, 255, 0);
        // Here offsetY2 is used as the width and offsetX2 as the height. Anchor 17 centres each
        // line horizontally from its top. Lines come in pairs, index and index + 1, so callers
        // pass even indices.
        graphics.drawString(chapterNames[index], offsetY2 / 2, 20, 17);
        graphics.drawString(chapterNames[index + 1], offsetY2 / 2, offsetX2 / 2, 17);
        graphics.setColor(255, 255, 255);
    }

    private void drawMenuItems(Graphics graphics, int index) {
        int unused1 = 0;
        int unused2 = 0;
        graphics.setFont(Font.getFont(32, 0, 8));
        clearScreen(graphics);
        graphics.setColor(16776960);
        graphics.setColor(255, 255, 255);
        // Eight lines, 15 pixels apart, run from y 7 to 112 with anchor 20 (top-left).
        // introText[index] must hold at least eight strings.
        graphics.drawString(introText[index][0], 2, 7, 20);
        graphics.drawString(introText[index][1], 2, 22, 20);
        graphics.drawString(introText[index][2], 2, 37, 20);
        graphics.drawString(introText[index][3], 2, 52, 20);
        graphics.drawString(introText[index][4], 2, 67, 20);
        graphics.drawString(introText[index][5], 2, 82, 20);
        graphics.drawString(introText[index][6], 2, 97, 20);
        graphics.drawString(introText[index][7], 2, 112, 20);
        ((Canvas) this).repaint();
    }

    /**
     * Draws a 45-pixel panel whose lower edge is offsetX2, with an 18-pixel name tab above its
     * left end. The two dialog lines are dialogIndex and dialogIndex + 1, and heroIndex indexes
     * heroNames directly.
     */
    private void drawBottomPanel(Graphics graphics, int heroIndex, int dialogIndex, int mode) {
        graphics.setFont(Font.getFont(32, 0, 8));
        graphics.setColor(13015645);
        graphics.fillRect(0, offsetX2 - 45, 176, 45);
        graphics.setColor(200, 200, 200);
        graphics.drawLine(46, offsetX2 - 46, 176, offsetX2 - 46);
        graphics.setColor(0, 0, 0);
        graphics.drawLine(46, offsetX2 - 47, 176, offsetX2 - 47);
        graphics.setColor(15121021);
        graphics.fillRect(0, offsetX2 - 63, 49, 18);
        graphics.setColor(200, 200, 200);
        graphics.drawLine(0, offsetX2 - 64, 49, offsetX2 - 64);
        graphics.drawLine(49, offsetX2 - 64, 49, offsetX2 - 45);
        graphics.setColor(0);
        graphics.drawLine(0, offsetX2 - 65, 50, offsetX2 - 65);
        graphics.drawLine(50, offsetX2 - 64, 50, offsetX2 - 46);
        graphics.setColor(255, 255, 255);
        // Subtracting 12 cancels the offset in drawOutlinedText, so the outline sits under the
        // plain name drawn at offsetX2 - 60.
        drawOutlinedText(graphics, 2, offsetX2 - 60 - 12, heroNames[heroIndex]);
        graphics.setColor(128, 255, 128);
        graphics.drawString(heroNames[heroIndex], 2, offsetX2 - 60, 0);
        drawOutlinedText(graphics, 10, offsetX2 - 47 - 4, dialogLines[dialogIndex]);
        drawOutlinedText(graphics, 10, offsetX2 - 32 - 4, dialogLines[dialogIndex + 1]);
        ((Canvas) this).repaint();
    }

    /**
     * Draws the current phase. Some phases only change phase and draw nothing on this call.
     */
    private void drawState(Graphics graphics) {
        switch (phase) {
            case 0:
                busy = true;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                break;
            case 90:
                return;
            case 100:
                cursorX = 5;
                cursorY = 6;
                // Maps the chapter to the first drawn phase of its story scene: chapter 1 gives
                // 303, chapter 2 gives 402 and chapter 3 gives 502.
                phase = (chapter + 2) * 100 + (chapter == 1 ? 3 : 2);
                return;
            case 103:
                // Damage is cleared only on entry. Moving to 105 stops later repaints from
                // clearing it again.
                damage = 0;
                phase = 105;
                // falls through
            case 105:
                drawMapImage(graphics);
                return;
            case 120:
            case 130:
                drawMapImage(graphics);
                return;
            case 125:
                // After saving, the phase goes back to 103, which clears damage and then draws as
                // 105 does.
                saveGame();
                phase = 103;
                return;
            case 135:
                // loadGame sets state to 200 on success or 100 on failure, with phase 0 in both
                // cases.
                loadGame();
                return;
            case 300:
                drawScrollText(graphics, 0);
                return;
            case 301:
                drawMessage(graphics, 0);
                return;
            case 302:
                drawScrollText(graphics, chapter);
                return;
            case 303:
                // The map and panel go into the off-screen buffer first, so the panel lies over
                // the map. drawMapImage then shows the result.
                drawMap(bufferGraphics);
                drawBottomPanel(bufferGraphics, units[itemSlots[1]].heroId, 6, 1);
                drawMapImage(graphics);
                return;
            case 304:
                drawMapImage(graphics);
                drawBottomPanel(bufferGraphics, units[itemSlots[0]].heroId, 8, 1);
                return;
            case 305:
                drawMapImage(graphics);
                drawBottomPanel(bufferGraphics, units[itemSlots[0]].heroId, 10, 1);
                return;
            case 306:
                // A scene-ending phase jumps to the terminal phase that handleKey turns into state
                // 300.
                phase = 313;
                return;
            case 400:
                drawMessage(graphics, 2);
                return;
            case 401:
                drawScrollText(graphics, chapter);
                return;
            case 402:
                drawMap(bufferGraphics);
                drawBottomPanel(bufferGraphics, units[itemSlots[0]].heroId, 12, 1);
                drawMapImage(graphics);
                return;
            case 403:
                drawBottomPanel(bufferGraphics, 12, 14, 0);
                drawMapImage(graphics);
                return;
            case 404:
                drawBottomPanel(bufferGraphics, 12, 16, 0);
                drawMapImage(graphics);
                return;
            case 405:
                phase = 415;
                return;
            case 500:
                drawMessage(graphics, 4);
                return;
            case 501:
                drawScrollText(graphics, chapter);
                return;
            case 502:
                drawMap(bufferGraphics);
                drawBottomPanel(bufferGraphics, units[itemSlots[2]].heroId, 18, 1);
                drawMapImage(graphics);
                return;
            case 503:
                drawBottomPanel(bufferGraphics, units[itemSlots[1]].heroId, 20, 1);
                drawMapImage(graphics);
                return;
            case 504:
                drawBottomPanel(bufferGraphics, units[itemSlots[3]].heroId, 22, 1);
                drawMapImage(graphics);
                return;
            case 505:
                phase = 510;
                return;
            case 600:
                drawMessage(graphics, 6);
                return;
            case 601:
                drawScrollText(graphics, chapter);
                return;
            case 602:
                drawMap(bufferGraphics);
                drawBottomPanel(bufferGraphics, units[itemSlots[2]].heroId, 24, 1);
                drawMapImage(graphics);
                return;
            case 603:
                drawBottomPanel(bufferGraphics, units[itemSlots[1]].heroId, 26, 1);
                drawMapImage(graphics);
                return;
            case 604:
                drawBottomPanel(bufferGraphics, units[itemSlots[3]].heroId, 28, 1);
                drawMapImage(graphics);
                return;
            case 605:
                return;
            case 700:
                drawMessage(graphics, 8);
                return;
            case 701:
                drawScrollText(graphics, chapter);
                return;
            case 702:
                drawMap(bufferGraphics);
                drawBottomPanel(bufferGraphics, units[itemSlots[4]].heroId, 30, 1);
                drawMapImage(graphics);
                return;
            case 703:
                drawMap(bufferGraphics);
                drawBottomPanel(bufferGraphics, units[itemSlots[2]].heroId, 32, 1);
                drawMapImage(graphics);
                return;
            case 704:
                drawMap(bufferGraphics);
                drawBottomPanel(bufferGraphics, units[itemSlots[0]].heroId, 34, 1);
                drawMapImage(graphics);
                return;
            case 705:
                phase = 709;
                return;
            case 800:
                drawMessage(graphics, 10);
                return;
            case 801:
                drawScrollText(graphics, chapter);
                return;
            case 802:
                drawMap(bufferGraphics);
                drawBottomPanel(bufferGraphics, 6, 36, 1);
                drawMapImage(graphics);
                return;
            case 803:
                drawMap(bufferGraphics);
                drawBottomPanel(bufferGraphics, units[itemSlots[2]].heroId, 38, 1);
                drawMapImage(graphics);
                return;
            case 804:
                drawMap(bufferGraphics);
                drawBottomPanel(bufferGraphics, 14, 40, 0);
                drawMapImage(graphics);
                return;
            case 805:
                phase = 812;
                return;
            case 900:
                drawScrollText(graphics, chapter);
                return;
            case 901:
                busy = true;
                graphics.translate(offsetX, offsetY);
                drawMessage(graphics, 12);
                return;
            default:
                return;
        }
        // Phases 0 to 4 end up here, and the view is shifted by offsetX, offsetY before the map
        // image is drawn.
        graphics.translate(offsetX, offsetY);
        drawMapImage(graphics);
        ((Canvas) this).repaint();
    }

    /**
     * Which action runs depends on phase. The key itself matters only on phases 105, 120 and 130.
     */
    private void handleKey(int key) {
        // story scenes advance one step per key press; scroll-text scenes jump to screen 3000
        if (phase >= 300 && phase < 313 || phase >= 400 && phase < 415 || phase >= 500 && phase < 510 || phase >= 600 && phase < 605
                || phase >= 700 && phase < 709 || phase >= 800 && phase < 812 || phase == 900) {
            // The excluded phases are the scroll-text ones that drawState renders with
            // drawScrollText.
            if (phase != 302 && phase != 401 && phase != 501 && phase != 601 && phase != 701 && phase != 801) {
                phase++;
                canvasHeight = ((Canvas) this).getHeight();
                ((Canvas) this).repaint();
                return;
            }
            setScreen(3000);
            return;
        }
        switch (phase) {
            case 0:
            case 1:
            case 2:
            case 3:
                phase++;
                ((Canvas) this).repaint();
                return;
            case 4:
                state = 51;
                phase = 0;
                ((Canvas) this).repaint();
                return;
            case 105:
            case 120:
            case 130:
                // 53, 50 and 49 are the standard key codes for the 5, 2 and 1 keys. The negative
                // codes are accepted alongside them.
                switch (key) {
                    case -53:
                    case 53:
                        if (cursor2 == 0) {
                            // Confirming with cursor2 at 0 moves five phases on. 120 becomes 125,
                            // which saves, and 130 becomes 135, which loads. Any other choice
                            // returns to 103.
                            phase += 5;
                        } else {
                            phase = 103;
                        }
                        ((Canvas) this).repaint();
                        return;
                    case -11:
                    case -2:
                    case 2:
                    case 50:
                        cursor2 = 1;
                        ((Canvas) this).repaint();
                        return;
                    case -10:
                    case -1:
                    case 1:
                    case 49:
                        cursor2 = 0;
                        ((Canvas) this).repaint();
                        return;
                    default:
                        return;
                }
            // A terminal scene phase ends the scene and starts state 300 at phase 0.
            case 313:
            case 415:
            case 510:
            case 605:
            case 709:
            case 812:
                state = 300;
                phase = 0;
                return;
            case 901:
                state = 1500;
                state = 51;
                phase = 0;
                animFrame = 0;
                ((Canvas) this).repaint();
                resetState();
                return;
            default:
                return;
        }
    }

    /**
     * units must hold at least boardPieceCount entries. Each unit gets the hero id that matches
     * its slot.
     */
    final void resetGame() {
        resetState();
        phase = 0;
        for (int i = 0; i < boardPieceCount; i++) {
            // 256 gives 1 above the low byte and 0 in it; drawStatusPanel shows these as two
            // separate numbers.
            units[i].levelAndExp = 256;
            units[i].heroId = i;
        }
        chapter = 1;
    }
}
