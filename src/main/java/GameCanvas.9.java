import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose menus are driven by numeric state codes. From 3000 the player can open
 * 2800 (squad), 2000 (shop: 2010 buy, 2020 sell), 4000 (unit list, then 4500, then 4010 weapons or
 * 4020 armour) and 5000 (save). Going back from 3000 opens 6000.
 */
final class GameCanvas extends FullCanvas {
  private static final int[] LEVEL_EXP = {1000, 1800, 3000, 4000, 5500, 6600};
  private final String[] skillNames = {"重击", "致命一击", "治疗术", "圣疗术", "炎爆术", "光爆术",
      "...", "...", "..."};
  private final short[] skillCosts = {30, 80, 30, 70, 40, 70};
  private static final byte[] attackTypes = {0, 2, 0, 0, 0, 1, 2, 1, 2, 0, 0, 1, 0, 0, 0, 0};
  private static final byte[] UNIT_KIND = {0, 3, 1, 1, 0, 2, 3, 2, 3, 0, 1, 2, 0, 0, 0, 0};
  private static final String[] classNames = {"骑士", "剑士", "弓箭手", "白魔法师", "黑魔法师"};
  private static final byte[] CLASS_KIND = {3, 2, 5, 4};
  private static final short[] BASE_ATTACK = {120, 80, 150, 150, 120, 100, 80, 120, 80, 120, 150,
      100, 350, 300, 300};
  private static final short[] baseAttack = {100, 150, 0, 0, 100, 0, 150, 0, 150, 100, 0, 0, 250,
      200, 200};
  private static final short[] BASE_HP = {30, 25, 35, 35, 30, 40, 25, 40, 25, 30, 35, 40, 30, 30,
      30};
  private static final short[] BASE_MP = {15, 5, 10, 10, 15, 10, 5, 10, 10, 10, 15, 5, 15, 15, 15};
  private static final byte[] GROWTH_ATTACK = {20, 15, 25, 25, 30, 20, 15, 20, 15, 20, 25, 20, 25,
      25, 25};
  private static final byte[] GROWTH_RANGE = {10, 25, 0, 0, 10, 0, 25, 0, 25, 10, 0, 0, 20, 20, 20};
  private static final byte[] GROWTH_HP = {3, 2, 4, 4, 3, 5, 2, 5, 2, 3, 2, 4, 3, 3, 3};
  private static final byte[] maxMembers = {1, 5, 5, 5, 6, 6, 6};
  private int[] itemCounts = new int[59];
  private int[] visibleItems;
  private int bgColor = 10066329;
  private boolean flashRising = true;
  long lastTime;
  boolean running = true;
  public int gameSpeed = 100;
  public boolean busy = false;
  public boolean dirty;
  private static final String[] battleMenu = {"开始战斗", "商店", "更换装备", "记录进度"};
  private static final String[] shopMenu = {"购买物品", "卖出物品"};
  private static final String[] equipMenu = {"武器装备", "防具装备", "解除装备"};
  private int visibleRows = 3;
  private int scrollTop = 0;
  private int cursor = 0;
  private int selectedUnit = 0;
  private int gold = 1000;
  private int detailScroll = 0;
  private String message = "";
  private boolean[] hasItem = new boolean[10];
  private byte[] itemSlots = new byte[10];
  private int animFrame;
  public int state;
  public boolean paused;
  private int phase;
  private int activeUnit;
  private int chapter;
  private int cursorX2;
  private int cursorY2;
  private int rowHeight = 10;
  private int damage;
  private int cursor2;
  private int animPhase;
  private Unit[] units;
  private Image backgroundImage = null;
  private int hoverTile = -1;
  private Image cursorImage;
  private Image[] effectImages;
  private Graphics graphics;
  int offsetX2;
  int offsetY2;
  private int offsetY;
  private int offsetX;
  Image background2;
  private int boardPieceCount = 9;

  /**
   * Within each state, cursor is clamped to the list bounds. scrollTop shifts by one row so the
   * cursor stays inside the visibleRows window. With an empty visibleItems, moving down leaves
   * cursor at -1, so callers check the length before indexing.
   */
  private void moveCursor(boolean up) {
    if (this.detailScroll > 0) {
      return;
    }

    switch (this.state) {
      case 700:
        if (up) {
          --this.cursor;
          if (this.cursor < 0) {
            this.cursor = 0;
          }

          if (this.cursor < this.scrollTop) {
            --this.scrollTop;
          }
        } else {
          ++this.cursor;
          if (this.cursor >= this.visibleItems.length) {
            this.cursor = this.visibleItems.length - 1;
          }

          if (this.cursor >= this.scrollTop + this.visibleRows) {
            ++this.scrollTop;
          }
        }
        break;
      // Fixed menus clamp to their option count: 2 here, 4 for 3000, 3 for 4500, and 2 for 5000
      // and 6000. Each bound must match the matching switch in confirmAction.
      case 2000:
        if (up) {
          --this.cursor;
          if (this.cursor < 0) {
            this.cursor = 0;
          }
        } else {
          ++this.cursor;
          if (this.cursor > 1) {
            this.cursor = 1;
          }
        }
        break;
      case 2010:
        if (up) {
          --this.cursor;
          if (this.cursor < 0) {
            this.cursor = 0;
          }

          if (this.cursor < this.scrollTop) {
            --this.scrollTop;
          }
        } else {
          ++this.cursor;
          if (this.cursor >= this.visibleItems.length) {
            this.cursor = this.visibleItems.length - 1;
          }

          if (this.cursor >= this.scrollTop + this.visibleRows) {
            ++this.scrollTop;
          }
        }
        break;
      case 2020:
        if (up) {
          --this.cursor;
          if (this.cursor < 0) {
            this.cursor = 0;
          }

          if (this.cursor < this.scrollTop) {
            --this.scrollTop;
          }
        } else {
          ++this.cursor;
          if (this.cursor >= this.visibleItems.length) {
            this.cursor = this.visibleItems.length - 1;
          }

          if (this.cursor >= this.scrollTop + this.visibleRows) {
            ++this.scrollTop;
          }
        }
        break;
      case 2800:
        if (up) {
          --this.cursor;
          if (this.cursor < 0) {
            this.cursor = 0;
          }

          if (this.cursor < this.scrollTop) {
            --this.scrollTop;
          }
        } else {
          ++this.cursor;
          // The squad and unit lists use boardPieceCount (9) as their length, while hasItem and
          // itemSlots hold 10 entries.
          if (this.cursor >= this.boardPieceCount) {
            this.cursor = this.boardPieceCount - 1;
          }

          if (this.cursor >= this.scrollTop + this.visibleRows) {
            ++this.scrollTop;
          }
        }
        break;
      case 3000:
        if (up) {
          --this.cursor;
          if (this.cursor < 0) {
            this.cursor = 0;
          }
        } else {
          ++this.cursor;
          if (this.cursor > 3) {
            this.cursor = 3;
          }
        }
        break;
      case 4000:
        if (up) {
          --this.cursor;
          if (this.cursor < 0) {
            this.cursor = 0;
          }

          if (this.cursor < this.scrollTop) {
            --this.scrollTop;
          }
        } else {
          ++this.cursor;
          if (this.cursor >= this.boardPieceCount) {
            this.cursor = this.boardPieceCount - 1;
          }

          if (this.cursor >= this.scrollTop + this.visibleRows) {
            ++this.scrollTop;
          }
        }
        break;
      case 4010:
        if (up) {
          --this.cursor;
          if (this.cursor < 0) {
            this.cursor = 0;
          }

          if (this.cursor < this.scrollTop) {
            --this.scrollTop;
          }
        } else {
          ++this.cursor;
          if (this.cursor >= this.visibleItems.length) {
            this.cursor = this.visibleItems.length - 1;
          }

          if (this.cursor >= this.scrollTop + this.visibleRows) {
            ++this.scrollTop;
          }
        }
        break;
      case 4020:
        if (up) {
          --this.cursor;
          if (this.cursor < 0) {
            this.cursor = 0;
          }

          if (this.cursor < this.scrollTop) {
            --this.scrollTop;
          }
        } else {
          ++this.cursor;
          if (this.cursor >= this.visibleItems.length) {
            this.cursor = this.visibleItems.length - 1;
          }

          if (this.cursor >= this.scrollTop + this.visibleRows) {
            ++this.scrollTop;
          }
        }
        break;
      case 4500:
        if (up) {
          --this.cursor;
          if (this.cursor < 0) {
            this.cursor = 0;
          }
        } else {
          ++this.cursor;
          if (this.cursor > 2) {
            this.cursor = 2;
          }
        }
        break;
      case 5000:
        if (up) {
          --this.cursor;
          if (this.cursor < 0) {
            this.cursor = 0;
          }
        } else {
          ++this.cursor;
          if (this.cursor > 1) {
            this.cursor = 1;
          }
        }
        break;
      case 6000:
        if (up) {
          --this.cursor;
          if (this.cursor < 0) {
            this.cursor = 0;
          }
        } else {
          ++this.cursor;
          if (this.cursor > 1) {
            this.cursor = 1;
          }
        }
        break;
    }
  }

  private void selectItem() {
    if (this.detailScroll > 0) {
      return;
    }

    int count;
    switch (this.state) {
      case 2800:
        // Preset squad members cannot be toggled.
        if (presetSquads[this.chapter][this.cursor]) {
          break;
        }

        // Toggles first, then counts. If the squad is now over maxMembers for the chapter, the
        // toggle is undone.
        if (this.cursor < this.hasItem.length) {
          this.hasItem[this.cursor] = !this.hasItem[this.cursor];
        }

        count = 0;

        for (int index = 0; index < this.hasItem.length; ++index) {
          if (this.hasItem[index]) {
            ++count;
          }
        }

        if (count > maxMembers[this.chapter]) {
          this.showMessage("出战人数已满");
          this.hasItem[this.cursor] = !this.hasItem[this.cursor];
        }
        break;
      default:
        this.confirmAction();
    }
  }

  private void confirmAction() {
    if (this.detailScroll > 0) {
      return;
    }

    switch (this.state) {
      case 700:
        if (this.visibleItems.length > 0) {
          this.useItem(this.visibleItems[this.cursor]);
        }
        break;
      case 2000:
        switch (this.cursor) {
          case 0:
            this.setScreen(2010);
            break;
          case 1:
            this.setScreen(2020);
            break;
        }

        return;
      case 2010:
        if (this.visibleItems.length > 0) {
          this.buyItem(this.visibleItems[this.cursor]);
        }
        break;
      case 2020:
        if (this.visibleItems.length > 0) {
          this.sellItem(this.visibleItems[this.cursor]);
        }
        break;
      case 2800:
        if (this.hasValidSelection()) {
          this.startBattle();
        }
        break;
      case 3000:
        switch (this.cursor) {
          case 0:
            this.setScreen(2800);
            break;
          case 1:
            this.setScreen(2000);
            break;
          case 2:
            this.setScreen(4000);
            break;
          case 3:
            this.setScreen(5000);
            break;
        }

        return;
      case 4000:
        this.selectedUnit = this.cursor;
        this.setScreen(4500);
        return;
      case 4010:
        if (this.visibleItems.length > 0) {
          this.equipWeapon();
          return;
        }
        break;
      case 4020:
        if (this.visibleItems.length > 0) {
          this.equipArmor();
          return;
        }
        break;
      case 4500:
        switch (this.cursor) {
          case 0:
            this.setScreen(4010);
            break;
          case 1:
            this.setScreen(4020);
            break;
          case 2:
            this.unequipAll();
            break;
        }

        return;
      case 5000:
        if (this.cursor == 0) {
          this.saveGame();
          this.showMessage("保存成功");
        } else {
          this.setScreen(3000);
        }

        return;
      case 6000:
        if (this.cursor == 0) {
          // Restart sets state 51 and repaints before clearing busy and the counts.
          this.state = 51;
          this.animFrame = 0;
          this.phase = 0;
          this.repaint();
          this.busy = false;
          this.resetState();
        } else {
          this.setScreen(3000);
        }

        return;
    }
  }

  private void goBack() {
    if (this.detailScroll > 0) {
      return;
    }

    switch (this.state) {
      case 700:
        // State 700 returns straight to 500 without setScreen, so cursor and scroll keep their
        // values.
        this.state = 500;
        break;
      case 2000:
      case 2800:
        this.setScreen(3000);
        break;
      case 2010:
        this.setScreen(2000);
        break;
      case 2020:
        this.setScreen(2000);
        break;
      case 3000:
        this.setScreen(6000);
        break;
      case 4000:
        this.selectedUnit = 0;
        this.setScreen(3000);
        break;
      case 4010:
        this.setScreen(4500);
        break;
      case 4020:
        this.setScreen(4500);
        break;
      case 4500:
        this.setScreen(4000);
        break;
      case 5000:
        this.setScreen(3000);
        break;
      case 6000:
        this.setScreen(3000);
    }
  }

  private int getUnitKind(int unitIndex) {
    return attackTypes[this.units[unitIndex].unitType];
  }

  /**
   * Item ids fall into bands of ten: 0 to 9 give tier 0, 10 to 19 give 1, and so on up to 50 to
   * 59, which give 5. Ids of 60 or above give 0. drawItemList splits tier 0 into ids below 5 and 5
   * to 9 for its label.
   */
  private int getLevelTier(int itemId) {
    if (itemId < 5) {
      return 0;
    } else if (itemId < 10) {
      return 0;
    } else if (itemId < 20) {
      return 1;
    } else if (itemId < 30) {
      return 2;
    } else if (itemId < 40) {
      return 3;
    } else if (itemId < 50) {
      return 4;
    } else {
      return itemId < 60 ? 5 : 0;
    }
  }

  private void showMessage(String text) {
    // detailScroll doubles as the message countdown. While it is above zero, the cursor, select,
    // confirm and back handlers all ignore input. drawMessage counts it down once per drawn frame,
    // so a message lasts 6 frames.
    this.detailScroll = 6;
    this.message = text;
  }

  private void drawMessage(Graphics g) {
    if (this.detailScroll <= 0) {
      return;
    }

    g.setColor(16772744);
    g.fillRect(this.getWidth() / 2 - 50, this.getHeight() / 2 - 30, 100, 20);
    g.setColor(0);
    g.drawRect(this.getWidth() / 2 - 50, this.getHeight() / 2 - 30, 100, 20);
    g.setColor(170);
    g.drawString(this.message, this.getWidth() / 2, this.getHeight() / 2 - 25, 17);
    --this.detailScroll;
  }

  private void buyItem(int itemId) {
    // Buying has no upper limit on itemCounts, unlike the cap of 9 used when returning equipment.
    if (this.gold >= itemPrices[itemId]) {
      this.gold -= itemPrices[itemId];
      ++this.itemCounts[itemId];
      this.rebuildVisible();
      if (this.cursor >= this.visibleItems.length) {
        this.cursor = this.visibleItems.length - 1;
      }
    } else {
      this.showMessage(dialogTexts[14]);
    }
  }

  private void sellItem(int itemId) {
    if (this.itemCounts[itemId] > 0) {
      // Selling pays half the price, truncated. A price of 75 returns 37.
      this.gold += itemPrices[itemId] / 2;
      --this.itemCounts[itemId];
      this.rebuildVisible();
      if (this.cursor >= this.visibleItems.length) {
        this.cursor = this.visibleItems.length - 1;
      }
    }
  }

  private void startBattle() {
    this.collectSelected();
    this.loadLevel(this.graphics);
    this.state = 1600;
    this.phase = 100;
  }

  private void loadSelection() {
    for (int index = 0; index < this.hasItem.length; ++index) {
      this.hasItem[index] = presetSquads[this.chapter][index];
    }
  }

  private boolean hasValidSelection() {
    int count = 0;

    for (int index = 0; index < this.hasItem.length; ++index) {
      if (this.hasItem[index]) {
        ++count;
      }
    }

    // Battle starts only when the count equals maxMembers exactly, not when it is merely within
    // it.
    if (count == maxMembers[this.chapter]) {
      return true;
    } else {
      this.showMessage("出战人数不足");
      return false;
    }
  }

  private void equipWeapon() {
    // The old item goes back to inventory only while its count is below 9. At 9 it is dropped. The
    // new item's count is then decremented.
    if (this.itemCounts[this.units[this.selectedUnit].weapon] < 9) {
      ++this.itemCounts[this.units[this.selectedUnit].weapon];
    }

    --this.itemCounts[this.visibleItems[this.cursor]];
    this.units[this.selectedUnit].weapon = (short) this.visibleItems[this.cursor];
    // rebuildVisible can shorten the list, so cursor is clamped back onto the last row.
    this.rebuildVisible();
    if (this.cursor >= this.visibleItems.length) {
      this.cursor = this.visibleItems.length - 1;
    }

    this.showMessage("装备 " + itemNames[this.units[this.selectedUnit].weapon]);
  }

  private void equipArmor() {
    if (this.itemCounts[this.units[this.selectedUnit].armor] < 9) {
      ++this.itemCounts[this.units[this.selectedUnit].armor];
    }

    --this.itemCounts[this.visibleItems[this.cursor]];
    this.units[this.selectedUnit].armor = (short) this.visibleItems[this.cursor];
    this.rebuildVisible();
    if (this.cursor >= this.visibleItems.length) {
      this.cursor = this.visibleItems.length - 1;
    }

    this.showMessage("装备 " + itemNames[this.units[this.selectedUnit].armor]);
  }

  private void unequipAll() {
    if (this.itemCounts[this.units[this.selectedUnit].weapon] < 9) {
      ++this.itemCounts[this.units[this.selectedUnit].weapon];
    }

    // Both slots become id 0. A later equip returns id 0 to itemCounts like any other item.
    this.units[this.selectedUnit].weapon = 0;
    if (this.itemCounts[this.units[this.selectedUnit].armor] < 9) {
      ++this.itemCounts[this.units[this.selectedUnit].armor];
    }

    this.units[this.selectedUnit].armor = 0;
    this.showMessage("装备解除");
  }

  /**
   * Steps the colour by 1118481 per call. Starting from 10066329 it rises in six steps to
   * 16777215, falls in six steps back to 10066329, and repeats. At each turn the call only flips
   * direction, so the colour holds for one extra call.
   */
  private int cycleFlashColor() {
    if (this.flashRising) {
      if (this.bgColor > 15658734) {
        this.flashRising = false;
      } else {
        this.bgColor += 1118481;
      }
    } else if (this.bgColor < 11184810) {
      this.flashRising = true;
    } else {
      this.bgColor -= 1118481;
    }

    return this.bgColor;
  }

  private void drawBattle(Graphics g) {
    // animPhase 0 draws the item menu and never advances. Phases 1 to 7 play the use animation,
    // one step per frame. The effect image shows while the phase is below 6, and the amount popup
    // from phase 2. After phase 7, control passes to state 600.
    if (this.animPhase == 0) {
      this.drawHeader(g);
      this.drawColoredText(g, 3, -9, commandNames[10], 16776977, 0);
      this.drawColoredText(g, this.getWidth() - 5, -7, dialogTexts[0] + this.gold, 16777045, 24);
      this.drawItemList(g);
      if (this.visibleItems.length > 0) {
        this.drawSoftKeys(g, 2);
      } else {
        this.drawSoftKeys(g, 1);
      }

      this.drawMessage(g);
      return;
    } else if (this.animPhase == 1) {
      this.drawStatusBar(g);
      this.drawMapImage(g);
      g.translate(this.offsetX, this.offsetY);
      this.projectTile(this.units[this.activeUnit].tileX, this.units[this.activeUnit].tileY, -15, -45);
      g.drawImage(this.effectImages[3], this.cursorX2 + 3, this.cursorY2 + 10, 0);
    } else {
      this.drawStatusBar(g);
      this.drawMapImage(g);
      g.translate(this.offsetX, this.offsetY);
      if (this.animPhase < 6) {
        this.projectTile(this.units[this.activeUnit].tileX, this.units[this.activeUnit].tileY, -15, -45);
        g.drawImage(this.effectImages[3], this.cursorX2 + 3, this.cursorY2 + 10, 0);
      }

      this.projectTile(this.units[this.activeUnit].tileX, this.units[this.activeUnit].tileY, -5, -30);
      this.drawOutlinedText(g, this.cursorX2, this.cursorY2, this.cursor2 % 10000 + "");
      // Amounts of 10000 and above mark a mana gain.
      if (this.cursor2 >= 10000) {
        g.setColor(11184895);
        g.drawString(this.cursor2 % 10000 + "", this.cursorX2, this.cursorY2 + 12, 0);
      }
    }

    ++this.animPhase;
    if (this.animPhase > 7) {
      this.state = 600;
    }
  }

  private void openMainMenu() {
    this.state = 700;
    this.cursor = 0;
    this.rebuildVisible();
    this.scrollTop = 0;
    this.detailScroll = 0;
    this.animPhase = 0;
  }

  private void drawItemList(Graphics g) {
    int rowH = this.rowHeight;
    int top = 40;

    int index;
    // Draws at most visibleRows rows starting at scrollTop. The cursor marker is drawn only once
    // cursorImage has loaded.
    for (index = this.scrollTop; index < this.scrollTop + this.visibleRows && index < this.visibleItems.length; ++index) {
      this.drawShadowText(g, 30, top + (index - this.scrollTop) * rowH - 12, itemNames[this.visibleItems[index]]);
      this.drawShadowText(g, 100, top + (index - this.scrollTop) * rowH - 12, this.itemCounts[this.visibleItems[index]] + "");
      if (this.cursor == index && this.cursorImage != null) {
        g.drawImage(this.cursorImage, 10, 45 + (index - this.scrollTop) * rowH, 6);
      }
    }

    if (this.visibleItems.length == 0) {
      if (this.state == 2010) {
        this.drawShadowText(g, 50, 30, dialogTexts[3]);
      } else {
        this.drawShadowText(g, 50, 30, dialogTexts[3]);
      }
    } else {
      this.drawColoredText(g, 35, 10, dialogTexts[4], 16755455, 0);
      this.drawColoredText(g, 85, 10, dialogTexts[6], 16755455, 0);
      top = this.getHeight() - rowH - 10 - rowH - 5;
      g.setColor(15121021);
      g.fillRect(0, top, this.getWidth(), 27);
      this.drawFrame(g, 0, top, this.getWidth(), 27);
      int textY = this.getHeight() - rowH - 5 - 12 - rowH - 5;
      switch (this.getLevelTier(this.visibleItems[this.cursor])) {
        case 0:
          if (this.visibleItems[this.cursor] < 5) {
            this.drawShadowText(g, 20, textY, dialogTexts[7] + itemValues[this.visibleItems[this.cursor]]);
          } else {
            this.drawShadowText(g, 20, textY, dialogTexts[8] + itemValues[this.visibleItems[this.cursor]]);
          }
          break;
        case 1:
          this.drawShadowText(g, 20, textY, dialogTexts[9] + itemValues[this.visibleItems[this.cursor]]);
          break;
        case 2:
          this.drawShadowText(g, 20, textY, dialogTexts[9] + itemValues[this.visibleItems[this.cursor]]);
          break;
        case 3:
          this.drawShadowText(g, 20, textY, dialogTexts[9] + itemValues[this.visibleItems[this.cursor]]);
          break;
        case 4:
          this.drawShadowText(g, 20, textY, dialogTexts[10] + itemValues[this.visibleItems[this.cursor]]);
          break;
        case 5:
          this.drawShadowText(g, 20, textY, dialogTexts[10] + itemValues[this.visibleItems[this.cursor]]);
          break;
      }
    }

  }

  private void useItem(int itemId) {
    this.animPhase = 1;
    if (itemId < 5) {
      // cursor2 first stores the old hp and then the actual gain after capping at the max stat.
      // Example: hp 90, max 100 and a potion of 30 give a popup of 10, not 30.
      this.cursor2 = this.units[this.activeUnit].hp;
      this.units[this.activeUnit].hp += itemValues[itemId];
      if (this.units[this.activeUnit].hp > this.getUnitStat(this.activeUnit, 0)) {
        this.units[this.activeUnit].hp = this.getUnitStat(this.activeUnit, 0);
      }

      this.cursor2 = this.units[this.activeUnit].hp - this.cursor2;
      --this.itemCounts[itemId];
    } else if (itemId < 10) {
      // Ids 5 to 9 restore mp. Ids of 10 and above change no stat or count, yet animPhase is still
      // set to 1.
      this.cursor2 = this.units[this.activeUnit].mp;
      this.units[this.activeUnit].mp += itemValues[itemId];
      if (this.units[this.activeUnit].mp > this.getUnitStat(this.activeUnit, 1)) {
        this.units[this.activeUnit].mp = this.getUnitStat(this.activeUnit, 1);
      }

      // Offset by 10000 so the popup shows it as a mana gain.
      this.cursor2 = this.units[this.activeUnit].mp - this.cursor2 + 10000;
      --this.itemCounts[itemId];
    }

  }

  private void resetState() {
    this.clearCounts();
    this.hoverTile = -1;
  }

  private int attackDamage(int attacker, int target, int skill) {
    // Damage is 80% of attack minus defence, truncated. Example: attack 120 and defence 100 give
    // 20*8/10 = 16. Skill 3 raises that to 24, and doubling gives 48. A result of 1 to 4 is
    // replaced by randomInRange(6, 10), and zero or less by randomInRange(1, 5).
    this.damage = (this.getUnitStat(attacker, 2) - this.getUnitStat(target, 3)) * 8 / 10;
    if (this.damage <= 0) {
      this.damage = this.randomInRange(1, 5);
    } else if (this.damage < 5) {
      this.damage = this.randomInRange(6, 10);
    }

    this.damage = this.applyDamageBonus(this.damage, skill) * 2;
    this.units[target].hp = this.units[target].hp - this.damage;
    // The mp charge comes from getBaseDamage, so unlisted skills cost nothing. The charge is taken
    // even if the target's hp has already dropped below zero.
    this.units[attacker].mp = this.units[attacker].mp - this.getBaseDamage(skill);
    return this.damage;
  }

  /**
   * Multipliers use integer maths and truncate. For example, 5 * 15 / 10 = 7 for skill 3.
   */
  private int applyDamageBonus(int amount, int skill) {
    switch (skill) {
      case 3:
        amount = amount * 15 / 10;
        break;
      case 4:
        amount *= 2;
        break;
      case 5:
        amount = amount * 28 / 10;
        break;
      case 19:
        amount = amount * 25 / 10;
    }

    return amount;
  }

  /**
   * This value is the mp cost subtracted from the attacker in attackDamage, not a damage amount.
   */
  private int getBaseDamage(int skill) {
    switch (skill) {
      case 3:
        return 30;
      case 4:
        return 40;
      case 5:
        return 100;
      case 19:
        return 80;
      default:
        return 0;
    }
  }

  private void addStageReward() {
    // LEVEL_EXP is indexed by chapter - 1, so chapter must be 1 to 6 here. Chapter 1 adds 1000
    // gold.
    this.gold += LEVEL_EXP[this.chapter - 1];
  }

  private int getRank(int unitIndex) {
    // UNIT_KIND is looked up by the unit's slot index. The mp thresholds 30/80 and 30/70 match
    // skillCosts entries 0 and 1, and 2 and 3.
    switch (UNIT_KIND[unitIndex]) {
      case 0:
        if (this.units[unitIndex].mp >= 80) {
          return 2;
        }

        if (this.units[unitIndex].mp >= 30) {
          return 1;
        }
        break;
      case 3:
        if (this.units[unitIndex].unitType == 6) {
          if (this.units[unitIndex].mp >= 100) {
            return 2;
          }

          if (this.units[unitIndex].mp >= 40) {
            return 1;
          }
        } else {
          if (this.units[unitIndex].mp >= 70) {
            return 2;
          }

          if (this.units[unitIndex].mp >= 30) {
            return 1;
          }
        }
    }

    return 0;
  }

  private void loadUnitImage() {
    // hoverTile records whose image is loaded, and resetState sets it to -1 to force a reload. On
    // failure, hoverTile is left unchanged, so the next call tries again.
    if (this.hoverTile == this.activeUnit) {
      return;
    }

    this.backgroundImage = null;

    try {
      // The file name is the unit type followed by "1.png". For example, type 6 loads "/61.png".
      this.backgroundImage = Image.createImage("/" + this.units[this.activeUnit].unitType + "1.png");
      this.hoverTile = this.activeUnit;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void collectSelected() {
    int count = 0;

    // Packs the chosen indices in order into the front of itemSlots. Entries past the packed count
    // keep their earlier values.
    for (int index = 0; index < this.boardPieceCount; ++index) {
      // Unit 6 is left out in chapter 6.
      if (this.hasItem[index] && (this.chapter != 6 || index != 6)) {
        this.itemSlots[count] = (byte) index;
        ++count;
      }
    }

  }
}
