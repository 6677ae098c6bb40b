import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.FullCanvas;

final class GameCanvas
  extends FullCanvas
{
  long lastTime;
  boolean running = true;
  public boolean dirty;
  public int state;
  public boolean paused;
  private int activeUnit;
  private int cursorX2;
  private int cursorY2;
  private int baseX = 10;
  private Unit[] units;
  private Board board;
  private Image[] enemyImages;
  private Image[] effectImages2;
  
  private void drawActionMenu(Graphics graphics, int i)
  {
    String s = "";
    projectTile(units[activeUnit].tileX, units[activeUnit].tileY, -10, -30);
    drawImageAt(graphics, cursorX2 - 20, cursorY2, enemyImages[0]);
    drawImageAt(graphics, cursorX2 + 20, cursorY2, enemyImages[1]);
    drawImageAt(graphics, cursorX2, cursorY2 - 20, enemyImages[2]);
    drawImageAt(graphics, cursorX2, cursorY2 + 20, enemyImages[6]);
    // Size 8 is SIZE_SMALL, style 0 is plain and face 32 is monospace.
    graphics.setFont(Font.getFont(32, 0, 8));
    // Draws the selected direction's image over the plain one already placed there: 0 below, 1
    // above, 2 left, 3 right. Any other i leaves s empty and adds no highlight.
    switch (i)
    {
    case 0: 
      drawImageAt(graphics, cursorX2, cursorY2 + 20, enemyImages[7]);
      s = battleTexts[12];
      break;
    case 1: 
      drawImageAt(graphics, cursorX2, cursorY2 - 20, enemyImages[5]);
      s = battleTexts[11];
      break;
    case 2: 
      drawImageAt(graphics, cursorX2 - 20, cursorY2, enemyImages[3]);
      s = battleTexts[9];
      break;
    case 3: 
      drawImageAt(graphics, cursorX2 + 20, cursorY2, enemyImages[4]);
      s = battleTexts[10];
    }
    drawOutlinedText(graphics, cursorX2 - 3, cursorY2 + 30, s);
    
    repaint();
  }
  
  private void highlightRange(int i)
  {
    int i1 = units[activeUnit].tileX;
    int i2 = units[activeUnit].tileY;
    // Negative i marks a cross of reach |i|+1. For i = -2, j runs -3..3, so three tiles each way.
    // j == 0 is skipped so the unit's own tile stays unmarked. Every cell is bounds-checked
    // against the 16x16 board.
    if (i < 0)
    {
      // negative range: mark a straight cross around the unit
      for (int j = i - 1; j < i * -1 + 2; j++) {
        if ((j != 0) && 
          (i1 + j >= 0) && (i2 >= 0) && (i1 + j < 16) && (i2 < 16)) {
          board.setCell(i1 + j, i2, 1);
        }
      }
      for (int j = i - 1; j < i * -1 + 2; j++) {
        if ((j != 0) && 
          (i1 >= 0) && (i2 + j >= 0) && (i1 < 16) && (i2 + j < 16)) {
          board.setCell(i1, i2 + j, 1);
        }
      }
    }
    else
    {
      // positive range: mark the tiles exactly i steps away (diamond outline)
      for (int j = -1 * i; j <= i; j++)
      {
        int k = i - absolute(j);
        if ((i1 + j >= 0) && (i2 + k >= 0) && (i1 + j < 16) && (i2 + k < 16)) {
          board.setCell(i1 + j, i2 + k, 1);
        }
        if ((i1 + j >= 0) && (i2 + k * -1 >= 0) && (i1 + j < 16) && (i2 + k * -1 < 16)) {
          board.setCell(i1 + j, i2 + k * -1, 1);
        }
      }
    }
  }
  
  private void drawStatusPanel2(Graphics graphics, int i)
  {
    int j = 0;
    int i1 = baseX;
    graphics.setColor(146, 255, 255);
    graphics.fillRect(i1, 15, 99, 15);
    graphics.setColor(109, 146, 0);
    graphics.fillRect(i1, 75, 99, 10);
    // Ten 10-pixel tiles span the panel's width.
    for (j = 0; j < 10; j++) {
      graphics.drawImage(effectImages2[1], i1 + j * 10, 76, 0);
    }
    graphics.drawImage(effectImages2[2], i1 + 10, 17, 0);
    graphics.drawImage(effectImages2[2], i1 + 77, 17, 0);
    graphics.drawImage(effectImages2[2], i1 + 83, 16, 0);
    
    graphics.setColor(0);
    graphics.drawRect(i1, 15, 99, 69);
    
    // The inner bands start one pixel right and are 98 wide. This keeps the left and right edges
    // of the 99-wide outline visible.
    i1++;
    graphics.setColor(219, 255, 255);
    graphics.fillRect(i1, 30, 98, 10);
    graphics.setColor(109, 255, 255);
    graphics.fillRect(i1, 40, 98, 10);
    graphics.setColor(255, 255, 255);
    graphics.fillRect(i1, 50, 98, 6);
    
    graphics.drawImage(effectImages2[2], i1 + 6, 34, 0);
    graphics.drawImage(effectImages2[2], i1 + 17, 37, 0);
    graphics.drawImage(effectImages2[2], i1 + 66, 37, 0);
    graphics.drawImage(effectImages2[2], i1 + 77, 34, 0);
    graphics.drawImage(effectImages2[2], i1 + 83, 33, 0);
    for (j = 0; j < 7; j++) {
      graphics.drawImage(effectImages2[0], i1 + j * 14, 46, 0);
    }
    graphics.setColor(109, 109, 85);
    graphics.drawLine(i1, 56, i1 + 98, 56);
    
    graphics.setColor(73, 219, 0);
    graphics.fillRect(i1, 57, 98, 3);
    graphics.setColor(73, 182, 85);
    graphics.fillRect(i1, 60, 98, 5);
    graphics.setColor(73, 146, 85);
    graphics.fillRect(i1, 65, 98, 10);
  }
}
