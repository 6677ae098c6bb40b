import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas {

	private static final int CMD_X = 3;
	private static final int CMD_Y = -9;
	private static final int MENU_X = 40;
	private static final int MARK_X = 20;
	private static final int LIST_X = 27;
	private static final int LIST_Y = 38 - 12;
	private static final int GOLD_Y = -7;

	private static final int BUY_MENU = 2010;
	private static final int SELL_MENU = 2020;
	private static final int ARMOR_BUY = 4010;
	private static final int ARMOR_SELL = 4020;

	private static final int[] LEVEL_EXP = new int[] { 1000, 1800, 3000, 4000, 5500, 6600, };
	private static final byte[] attackTypes = new byte[] { 0, 2, 0, 0, 0, 1, 2, 1, 2, 0, 0, 1, 0, 0, 0, 0, };
	private static final byte[] UNIT_KIND = new byte[] { 0, 3, 1, 1, 0, 2, 3, 2, 3, 0, 1, 2, 0, 0, 0, 0, };
	private static final String[] classNames = new String[] { "\u9a91\u58eb",

"\u5251\u58eb",

"\u5f13\u7bad\u624b",

"\u767d\u9b54\u6cd5\u5e08",

"\u9ed1\u9b54\u6cd5\u5e08" };
	private static final short[] baseAttack = new short[] { 100, 150, 0, 0, 100, 0, 150, 0, 150, 100, 0, 0, 250, 200, 200, };
	private static final short[] BASE_HP = new short[] { 30, 25, 35, 35, 30, 40, 25, 40, 25, 30, 35, 40, 30, 30, 30, };
	private static final short[] BASE_MP = new short[] { 15, 5, 10, 10, 15, 10, 5, 10, 10, 10, 15, 5, 15, 15, 15, };
	private static final byte[] GROWTH_HP = new byte[] { 3, 2, 4, 4, 3, 5, 2, 5, 2, 3, 2, 4, 3, 3, 3, };
	private static final byte[] GROWTH_MP = new byte[] { 2, 2, 2, 2, 2, 1, 2, 1, 2, 2, 2, 1, 2, 2, 2, };
	private static final byte[] maxMembers = new byte[] { 1, 5, 5, 5, 6, 6, 6, };
	private static final int ITEM_STACK_MAX = 9;
	private static final boolean[] PASSIVE_FLAGS = new boolean[] { false, true, true, true, false, true, true, true, false, false,

			true, true, true, true, true, false, false, false, false, false, true, true, true, true, true, false, false, false, false, false,

			true, true, true, true, true, false, false, false, false, false, true, true, true, true, true, false, false, false, false, false,

			true, true, true, true, true, false, false, false, false, false, };
	private int[] itemCounts = new int[59];
	private int[] visibleItems;
	private int bgColor = 0x999999;
	private boolean flashRising = true;
	private static final String[] MENU_ITEMS = new String[] { "\u5f00\u59cb\u6e38\u620f",

"\u8bfb\u53d6\u8fdb\u5ea6",

"\u6e38\u620f\u5e2e\u52a9",

"\u9000\u51fa\u6e38\u620f" };
	private int lastKey;
	private HXDL host;
	long lastTime;
	boolean running = true;
	public int gameSpeed = 100;
	private static final String[] battleMenu = new String[] { "\u5f00\u59cb\u6218\u6597",

"\u5546\u5e97",

"\u66f4\u6362\u88c5\u5907",

"\u8bb0\u5f55\u8fdb\u5ea6" };
	private static final String[] shopMenu = new String[] { "\u8d2d\u4e70\u7269\u54c1",

"\u5356\u51fa\u7269\u54c1" };
	private static final String[] equipMenu = new String[] { "\u6b66\u5668\u88c5\u5907",

"\u9632\u5177\u88c5\u5907",

"\u89e3\u9664\u88c5\u5907" };
	private static final String[] yesNo = new String[] { "\u662f",

"\u5426" };
	private int visibleRows = 3;
	private int scrollTop = 0;
	private int cursor = 0;
	private int selectedUnit = 0;
	private int gold = 1000;
	private int detailScroll = 0;
	private boolean[] hasItem = new boolean[10];
	public int state;
	public boolean paused;
	private int chapter;
	private int rowHeight = 10;
	private Unit[] units;
	private Image[] tileImages;
	private Image cursorImage;
	int offsetX2;
	int offsetY2;
	Image background2;
	private int boardPieceCount = 9;

	/**
	 * Resets every item count and also restores gold to the starting 1000.
	 */
	private void clearCounts() {
		for (int i = 0; i < 59; i++) {
			itemCounts[i] = 0;
		}
		gold = 1000;
	}

	private static final int SMALL_HEADER_H = 20;

	/**
	 * Draws the visible window of the item list with prices, then a footer for the item under the
	 * cursor. The footer indexes visibleItems[cursor], so it is only drawn when the list is
	 * non-empty.
	 */
	private void drawItemList2(Graphics g) {
		for (int i = scrollTop; i < scrollTop + visibleRows && i < visibleItems.length; ++i) {
			drawShadowText(g, LIST_X, LIST_Y + (i - scrollTop) * rowHeight, itemNames[visibleItems[i]]);
			// Full price is shown only in BUY_MENU. Every other state shows half price with
			// integer division, so a price of 75 shows 37.
			if (state == BUY_MENU)
				drawShadowText(g, getWidth() - 42, LIST_Y + (i - scrollTop) * rowHeight, itemPrices[visibleItems[i]] + "");
			else
				drawShadowText(g, getWidth() - 42, LIST_Y + (i - scrollTop) * rowHeight, (itemPrices[visibleItems[i]] / 2) + "");

			if (cursor == i && cursorImage != null) {
				// The cursor sits 43 px below the row's screen offset, i.e. 17 px below LIST_Y
				// (26). Keep this in step with LIST_Y.
				g.drawImage(cursorImage, 8, (i - scrollTop) * rowHeight + 43, Graphics.VCENTER | Graphics.LEFT);
			}
		}
		if (visibleItems.length == 0) {
			if (state == BUY_MENU) {
				drawShadowText(g, 45, 30, dialogTexts[3]);
			} else {
				drawShadowText(g, 45, 30, dialogTexts[3]);
			}
		} else {
			drawColoredText(g, 30, 10, dialogTexts[4], 0xFFAAFF, 0);
			drawColoredText(g, getWidth() - 45, 10, dialogTexts[5], 0xFFAAFF, 0);
			g.setColor(0xE6BA7D);
			g.fillRect(0, getHeight() - rowHeight - 10 - rowHeight - 5, getWidth(), 25 + 2);
			drawFrame(g, 0, getHeight() - rowHeight - 10 - rowHeight - 5, getWidth(), 25 + 2);
			drawShadowText(g, 90, getHeight() - rowHeight - 5 - 12 - rowHeight - 5, "(" + itemCounts[visibleItems[cursor]] + ")");
			// Tier 0 picks its label by item index (below 5 or not). Tiers 1 to 3 share one label
			// and tiers 4 and 5 another. Any other tier draws no value line.
			switch (getLevelTier(visibleItems[cursor])) {
			case 0:
				if (visibleItems[cursor] < 5) {
					drawShadowText(g, 10, getHeight() - rowHeight - 5 - 12 - rowHeight - 5, dialogTexts[7] + itemValues[visibleItems[cursor]]);
				} else {
					drawShadowText(g, 10, getHeight() - rowHeight - 5 - 12 - rowHeight - 5, dialogTexts[8] + itemValues[visibleItems[cursor]]);
				}
				break;
			case 1:
				drawShadowText(g, 10, getHeight() - rowHeight - 5 - 12 - rowHeight - 5, dialogTexts[9] + itemValues[visibleItems[cursor]]);
				break;
			case 2:
				drawShadowText(g, 10, getHeight() - rowHeight - 5 - 12 - rowHeight - 5, dialogTexts[9] + itemValues[visibleItems[cursor]]);
				break;
			case 3:
				drawShadowText(g, 10, getHeight() - rowHeight - 5 - 12 - rowHeight - 5, dialogTexts[9] + itemValues[visibleItems[cursor]]);
				break;
			case 4:
				drawShadowText(g, 10, getHeight() - rowHeight - 5 - 12 - rowHeight - 5, dialogTexts[10] + itemValues[visibleItems[cursor]]);
				break;
			case 5:
				drawShadowText(g, 10, getHeight() - rowHeight - 5 - 12 - rowHeight - 5, dialogTexts[10] + itemValues[visibleItems[cursor]]);
				break;
			}
		}

	}

	/**
	 * Same layout as drawItemList2, but it shows owned counts instead of prices and uses a shorter
	 * footer box (25 px).
	 */
	private void drawCountList(Graphics g) {
		for (int i = scrollTop; i < scrollTop + visibleRows && i < visibleItems.length; ++i) {
			drawShadowText(g, 30, LIST_Y + (i - scrollTop) * rowHeight, itemNames[visibleItems[i]]);
			drawShadowText(g, 100, LIST_Y + (i - scrollTop) * rowHeight, itemCounts[visibleItems[i]] + "");
			if (cursor == i && cursorImage != null) {
				g.drawImage(cursorImage, 10, (i - scrollTop) * rowHeight + 43, Graphics.VCENTER | Graphics.LEFT);
			}
		}
		if (visibleItems.length == 0) {
			if (state == ARMOR_BUY) {
				drawShadowText(g, 50, 30, dialogTexts[11]);
			} else {
				drawShadowText(g, 50, 30, dialogTexts[11]);
			}
		} else {
			drawColoredText(g, 35, 10, dialogTexts[12], 0xFFAAFF, 0);
			drawColoredText(g, 85, 10, dialogTexts[13], 0xFFAAFF, 0);

			g.setColor(0xE6BA7D);
			g.fillRect(0, getHeight() - rowHeight - 10 - rowHeight - 5, getWidth(), 25);
			drawFrame(g, 0, getHeight() - rowHeight - 10 - rowHeight - 5, getWidth(), 25);

			switch (getLevelTier(visibleItems[cursor])) {
			case 0:
				if (visibleItems[cursor] < 5) {
					drawShadowText(g, 20, getHeight() - rowHeight - 5 - 12 - rowHeight - 5, dialogTexts[7] + itemValues[visibleItems[cursor]]);
				} else {
					drawShadowText(g, 20, getHeight() - rowHeight - 5 - 12 - rowHeight - 5, dialogTexts[8] + itemValues[visibleItems[cursor]]);
				}
				break;
			case 1:
				drawShadowText(g, 20, getHeight() - rowHeight - 5 - 12 - rowHeight - 5, dialogTexts[9] + itemValues[visibleItems[cursor]]);
				break;
			case 2:
				drawShadowText(g, 20, getHeight() - rowHeight - 5 - 12 - rowHeight - 5, dialogTexts[9] + itemValues[visibleItems[cursor]]);
				break;
			case 3:
				drawShadowText(g, 20, getHeight() - rowHeight - 5 - 12 - rowHeight - 5, dialogTexts[9] + itemValues[visibleItems[cursor]]);
				break;
			case 4:
				drawShadowText(g, 20, getHeight() - rowHeight - 5 - 12 - rowHeight - 5, dialogTexts[10] + itemValues[visibleItems[cursor]]);
				break;
			case 5:
				drawShadowText(g, 20, getHeight() - rowHeight - 5 - 12 - rowHeight - 5, dialogTexts[10] + itemValues[visibleItems[cursor]]);
				break;
			}
		}
	}

	/**
	 * Rows come from boardPieceCount (9), not visibleItems. hasItem, heroNames and units must hold
	 * at least that many entries.
	 */
	private void drawPartySelect(Graphics g) {
		for (int i = scrollTop; i < scrollTop + visibleRows && i < boardPieceCount; ++i) {
			if (hasItem[i]) {
				drawShadowText(g, 18, LIST_Y + (i - scrollTop) * rowHeight, dialogTexts[18]);
				// The highlighted copy is drawn in yellow over the shadowed text at the same spot
				// (LIST_Y + 12 = 38).
				if (skillUnlocked[chapter][i]) {
					g.setColor(0xFFFF00);
					g.drawString(dialogTexts[18], 18, (i - scrollTop) * rowHeight + 38, 0);
				}
			}
			drawShadowText(g, 50, LIST_Y + (i - scrollTop) * rowHeight, heroNames[i]);
			drawShadowText(g, getWidth() - 30, LIST_Y + (i - scrollTop) * rowHeight,
					(units[i].xp_bits >> 8) + "");
			if (cursor == i && cursorImage != null) {
				g.drawImage(cursorImage, 30, (i - scrollTop) * rowHeight + 43, Graphics.VCENTER | Graphics.LEFT);
			}
		}
		drawColoredText(g, 10, 10, dialogTexts[17], 0xFFAAFF, 0);
		drawColoredText(g, 50, 10, dialogTexts[15], 0xFFAAFF, 0);
		drawColoredText(g, getWidth() - 38, 10, dialogTexts[16], 0xFFAAFF, 0);
		boolean switchFormation = false;
		g.setColor(0xE6BA7D);
		g.fillRect(0, getHeight() - rowHeight - 10 - rowHeight - 5, getWidth(), 25 + 2);
		drawFrame(g, 0, getHeight() - rowHeight - 10 - rowHeight - 5, getWidth(), 25 + 2);
		drawShadowText(g, 30, getHeight() - rowHeight - 5 - 12 - rowHeight, "5\u952e\u9009\u62e9\u4eba\u7269");

		// maxMembers is indexed by chapter and has 7 entries, so chapter must be 0 to 6.
		drawShadowText(g, 66, -8, "\u9700\u51fa\u6218" + maxMembers[chapter] + "\u4eba");
		// The portrait follows the cursor, so cursor must be a valid units index.
		g.drawImage(tileImages[units[cursor].kind], 2, getHeight() - 35 - 15, 0);
	}

	private void drawUnitStats(Graphics g) {
		for (int i = scrollTop; i < scrollTop + visibleRows && i < boardPieceCount; ++i) {
			drawShadowText(g, 20, LIST_Y + (i - scrollTop) * rowHeight, heroNames[i]);
			drawShadowText(g, 70, LIST_Y + (i - scrollTop) * rowHeight,
					((units[i].xp_bits >> 8) * GROWTH_HP[i] + BASE_HP[i] + itemValues[units[i].weapon]) + "");
			drawShadowText(g, 100, LIST_Y + (i - scrollTop) * rowHeight,
					((units[i].xp_bits >> 8) * GROWTH_MP[i] + BASE_MP[i] + itemValues[units[i].armor]) + "");
			if (cursor == i && cursorImage != null) {
				g.drawImage(cursorImage, 5, (i - scrollTop) * rowHeight + 43, Graphics.VCENTER | Graphics.LEFT);
			}
		}
		drawColoredText(g, 30, 10, dialogTexts[15], 0xFFAAFF, 0);
		drawColoredText(g, 65, 10, dialogTexts[19], 0xFFAAFF, 0);
		drawColoredText(g, 95, 10, dialogTexts[20], 0xFFAAFF, 0);
		g.setColor(0xE6BA7D);
		g.fillRect(0, getHeight() - rowHeight - 10 - rowHeight - 5, getWidth(), 25 + 2);
		drawFrame(g, 0, getHeight() - rowHeight - 10 - rowHeight - 5, getWidth(), 25 + 2);
		drawShadowText(g, 20, getHeight() - rowHeight - 5 - 12 - rowHeight, "");
		drawShadowText(g, 50, getHeight() - 40 - 12,
				(units[cursor].kind == 6) ? classNames[4] : (classNames[UNIT_KIND[units[cursor].kind]] + ""));
		g.drawImage(tileImages[units[cursor].kind], 2, getHeight() - 35 - 15, 0);
	}

	/**
	 * loadSelection() runs while state still holds the old screen. rebuildVisible() must run after
	 * the new state is set, because isVisible() filters by state. The cursor is reset first, so
	 * list footers that read visibleItems[cursor] start on entry 0.
	 */
	private void setScreen(int s) {
		loadSelection();
		state = s;
		cursor = 0;
		rebuildVisible();
		scrollTop = 0;
		detailScroll = 0;
	}

	/**
	 * Two passes over the same 59 items: count, then fill. The array is sized exactly, so length 0
	 * means nothing passed the filter, and the list screens test for that.
	 */
	private void rebuildVisible() {
		int count = 0;
		for (int i = 0; i < 59; ++i) {
			if (isVisible(i))
				count++;
		}
		visibleItems = new int[count];
		int idx = 0;
		for (int i = 0; i < 59; ++i) {
			if (isVisible(i)) {
				visibleItems[idx] = i;
				idx++;
			}
		}
	}

	/**
	 * Decides, per current state, whether item i appears in visibleItems. Any state not listed,
	 * and any unit kind other than 0 to 2, falls through to true, which shows all 59 items.
	 */
	private boolean isVisible(int i) {
		switch (state) {
		// Shows only items 1 to 9 with a positive count. Item 0 and items above 9 are always
		// hidden here.
		case 700:
			if (!(i > 9 || i == 0 || itemCounts[i] <= 0))
				return true;
			else
				return false;
		case BUY_MENU:
			// Once an item reaches ITEM_STACK_MAX (9) it leaves the buy list until some are sold.
			return PASSIVE_FLAGS[i] && itemCounts[i] < ITEM_STACK_MAX;
		case SELL_MENU:
			// Item 0 is never listed for selling, whatever its count.
			return (itemCounts[i] > 0 && i != 0);
		case ARMOR_BUY:
			// Which tier is listed depends on the selected unit's kind. Only owned items (count
			// above 0) appear.
			switch (getUnitKind(selectedUnit)) {
			case 0:
				return getLevelTier(i) == 1 && itemCounts[i] > 0;
			case 1:
				return getLevelTier(i) == 2 && itemCounts[i] > 0;
			case 2:
				return getLevelTier(i) == 3 && itemCounts[i] > 0;
			}
			break;
		case ARMOR_SELL:
			// Kinds 0 and 1 share tier 4 here, while kind 2 uses tier 5.
			switch (getUnitKind(selectedUnit)) {
			case 0:
				return getLevelTier(i) == 4 && itemCounts[i] > 0;
			case 1:
				return getLevelTier(i) == 4 && itemCounts[i] > 0;
			case 2:
				return getLevelTier(i) == 5 && itemCounts[i] > 0;
			}
			break;
		}
		return true;
	}

	private void drawBattleMenu(Graphics g) {
		drawHeader(g);
		drawColoredText(g, CMD_X, CMD_Y, commandNames[0], 0xFFFF11, 0);
		// Chapter names come in pairs, so chapter must be at least 1. Chapter 1 uses entries 0 and
		// 1.
		drawShadowText(g, 86, CMD_Y, chapterNames[chapter * 2 - 2]);
		drawColoredText(g, CMD_X + 2, 10, chapterNames[chapter * 2 - 1], cycleFlashColor(), 0);
		drawShadowText(g, MENU_X, 0 * rowHeight + 46 - 12, battleMenu[0]);
		drawShadowText(g, MENU_X, 1 * rowHeight + 46 - 12,
				battleMenu[1]);
		drawShadowText(g, MENU_X, 2 * rowHeight + 46 - 12, battleMenu[2]);
		drawShadowText(g, MENU_X, 3 * rowHeight + 46 - 12, battleMenu[3]);
		if (cursorImage != null) {
			// Cursor y is 17 px below each row's text y (34 + row * rowHeight), keeping it aligned
			// with the entries.
			g.drawImage(cursorImage, MARK_X, cursor * rowHeight + 51, Graphics.VCENTER | Graphics.LEFT);
		}
		drawSoftKeys(g, 2);
	}

	private void drawPartyScreen(Graphics g) {
		drawHeader(g);
		drawColoredText(g, CMD_X, CMD_Y, commandNames[1], 0xFFFF11, 0);
		drawPartySelect(g);
		drawSoftKeys(g, 2);
		drawMessage(g);
	}

	private void drawBuyMenu(Graphics g) {
		drawHeader(g);
		drawColoredText(g, CMD_X, CMD_Y, commandNames[2], 0xFFFF11, 0);
		drawShadowText(g, MENU_X, 0 * rowHeight + 50 - 12, shopMenu[0]);
		drawShadowText(g, MENU_X, 1 * rowHeight + 50 - 12, shopMenu[1]);
		if (cursorImage != null) {
			g.drawImage(cursorImage, MARK_X, cursor * rowHeight + 55, Graphics.VCENTER | Graphics.LEFT);
		}
		drawColoredText(g, getWidth() - 5, GOLD_Y, dialogTexts[0] + gold, 0xFFFF55, Graphics.TOP | Graphics.RIGHT);
		drawSoftKeys(g, 2);
	}

	private void drawStorageScreen(Graphics g) {
		drawHeader(g);
		drawColoredText(g, CMD_X, CMD_Y, commandNames[3], 0xFFFF11, 0);
		drawColoredText(g, getWidth() - 5, GOLD_Y, dialogTexts[0] + gold, 0xFFFF55, Graphics.TOP | Graphics.RIGHT);
		drawItemList2(g);
		// With an empty list only the right soft key label is drawn (mode 1), so no select label
		// appears for a missing entry.
		if (visibleItems.length > 0)
			drawSoftKeys(g, 2);
		else
			drawSoftKeys(g, 1);
		drawMessage(g);
	}

	private void drawRecordScreen(Graphics g) {
		drawHeader(g);
		drawColoredText(g, CMD_X, CMD_Y, commandNames[4], 0xFFFF11, 0);
		drawColoredText(g, getWidth() - 5, GOLD_Y, dialogTexts[0] + gold, 0xFFFF55, Graphics.TOP | Graphics.RIGHT);
		drawItemList2(g);
		if (visibleItems.length > 0)
			drawSoftKeys(g, 2);
		else
			drawSoftKeys(g, 1);
		drawMessage(g);
	}

	private void drawStatsScreen(Graphics g) {
		drawHeader(g);
		drawColoredText(g, CMD_X, CMD_Y, commandNames[5], 0xFFFF11, 0);
		drawUnitStats(g);
		drawSoftKeys(g, 2);
		drawMessage(g);
	}

	private void drawEquipScreen(Graphics g) {
		drawHeader(g);
		drawColoredText(g, CMD_X, CMD_Y, commandNames[6], 0xFFFF11, 0);
		drawShadowText(g, MENU_X, 0 * rowHeight + 22 - 12, equipMenu[0]);
		drawShadowText(g, MENU_X, 1 * rowHeight + 22 - 12, equipMenu[1]);
		drawShadowText(g, MENU_X, 2 * rowHeight + 22 - 12, equipMenu[2]);
		if (cursorImage != null) {
			g.drawImage(cursorImage, MARK_X, cursor * rowHeight + 27, Graphics.VCENTER | Graphics.LEFT);
		}
		g.setColor(0xE6BA7D);
		g.fillRect(0, getHeight() - rowHeight * 2 - 30, getWidth(), 40 + 2);
		drawFrame(g, 0, getHeight() - rowHeight * 2 - 30, getWidth(), 40 + 2);
		drawShadowText(g, 80, CMD_Y, heroNames[selectedUnit]);
		drawShadowText(g, 30, getHeight() - rowHeight * 2 - 25 - 12,
				dialogTexts[21] + itemNames[units[selectedUnit].weapon] + " +" + itemValues[units[selectedUnit].weapon]);
		drawShadowText(g, 30, getHeight() - rowHeight - 25 - 12,
				dialogTexts[22] + itemNames[units[selectedUnit].armor] + " +" + itemValues[units[selectedUnit].armor]);
		g.drawImage(tileImages[units[selectedUnit].kind], 2, getHeight() - 45 - 10, 0);
		drawSoftKeys(g, 2);
		drawMessage(g);
	}

	private void drawCountScreen(Graphics g) {
		drawHeader(g);
		drawColoredText(g, CMD_X, CMD_Y, commandNames[7], 0xFFFF11, 0);
		drawCountList(g);
		if (visibleItems.length > 0)
			drawSoftKeys(g, 2);
		else
			drawSoftKeys(g, 1);
		drawMessage(g);
	}

	private void drawSellScreen(Graphics g) {
		drawHeader(g);
		drawColoredText(g, CMD_X, CMD_Y, commandNames[8], 0xFFFF11, 0);
		drawCountList(g);
		if (visibleItems.length > 0)
			drawSoftKeys(g, 2);
		else
			drawSoftKeys(g, 1);
		drawMessage(g);
	}

	private void drawConfirmScreen(Graphics g) {
		drawHeader(g);
		drawColoredText(g, CMD_X, CMD_Y, commandNames[9], 0xFFFF11, 0);
		drawShadowText(g, 12, 13, dialogTexts[23]);
		drawShadowText(g, LIST_X + 33, 0 * rowHeight + 50 - 12, yesNo[0]);
		drawShadowText(g, LIST_X + 33, 1 * rowHeight + 50 - 12, yesNo[1]);
		if (cursorImage != null) {
			g.drawImage(cursorImage, MARK_X + 20, cursor * rowHeight + 55, Graphics.VCENTER | Graphics.LEFT);
		}
		drawSoftKeys(g, 2);
		drawMessage(g);
	}

	private void drawQuitConfirm(Graphics g) {
		drawHeader(g);
		drawColoredText(g, CMD_X, CMD_Y, commandNames[11], 0xFFFF11, 0);
		drawShadowText(g, 8, 13, dialogTexts[24]);
		drawShadowText(g, LIST_X + 33, 0 * rowHeight + 50 - 12, yesNo[0]);
		drawShadowText(g, LIST_X + 33, 1 * rowHeight + 50 - 12, yesNo[1]);
		if (cursorImage != null) {
			g.drawImage(cursorImage, MARK_X + 20, cursor * rowHeight + 55, Graphics.VCENTER | Graphics.LEFT);
		}
		drawSoftKeys(g, 2);
		drawMessage(g);
	}

	/**
	 * Paints the whole screen background before the header strip. Every screen calls this first,
	 * so nothing from the previous frame survives.
	 */
	private void drawHeader(Graphics g) {
		g.setColor(0xC69A5D);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xE6BA7D);
		g.fillRect(0, 0, getWidth(), SMALL_HEADER_H);
		g.setColor(0xA67A3D);
		// Dark lines on the bottom and right with light lines on the top and left give the strip a
		// raised edge.
		g.drawLine(1, SMALL_HEADER_H - 2, getWidth() - 2, SMALL_HEADER_H - 2);
		g.drawLine(getWidth() - 2, 0 + 1, getWidth() - 2, SMALL_HEADER_H - 2);
		g.setColor(0xC69A5D);
		g.drawLine(1, 1, getWidth() - 2, 1);
		g.drawLine(1, 1, 1, SMALL_HEADER_H - 2);
	}

	/**
	 * Draws a bevelled border: a black line just above y, a light inner rectangle, then dark
	 * bottom and right edges one pixel outside it.
	 */
	private void drawFrame(Graphics g, int x, int y, int w, int h) {
		g.setColor(0);
		g.drawLine(x, y - 1, x + w, y - 1);
		g.setColor(0xC69A5D);
		g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
		g.drawLine(x + 1, y + 1, x + 1, y + h - 1);
		g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
		g.drawLine(x + w - 2, y + 1, x + w - 2, y + h - 1);
		g.setColor(0xA67A3D);
		g.drawLine(x + 1, y + h, x + w - 1, y + h);
		g.drawLine(x + w - 1, y - 1, x + w - 1, y + h);
	}

	// mode 0: left soft key label only, 1: right label only, 2: both labels
	private void drawSoftKeys(Graphics g, int mode) {
		g.setColor(0x774406);
		// The bar spans the bottom rowHeight + 5 px (15 at rowHeight 10). Footer boxes start at
		// getHeight() - 35, so calling this after them paints the bar over their lower part.
		g.fillRect(0, (getHeight() - rowHeight - 5), getWidth(), rowHeight + 5);
		if (mode == 0 || mode == 2) {
			g.setColor(0xFFFF11);
			g.drawString(dialogTexts[1], CMD_X, getHeight() - 5, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (mode == 1 || mode == 2) {
			g.setColor(0xFFFF11);
			g.drawString(dialogTexts[2], getWidth() - CMD_X, getHeight() - 5, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

}
