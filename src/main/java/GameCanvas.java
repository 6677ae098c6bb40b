/*
 * Runs a turn-based tactics game on an isometric 16 x 16 board. paint() and keyPressed() both
 * dispatch on the numeric state field, and each handler then switches on phase, advancing or
 * replacing both. drawMap paints the board into the off-screen bufferImage and drawMapImage copies
 * it to the screen, so most frames only copy the buffer and draw sprites over it. Start-up states
 * load images one step at a time, state 1600 plays story and dialogue scenes, states 2000 to 6000
 * are the menus between battles, and states 300 to 1500 run player actions, the enemy turn and the
 * result screen. Hero exp and equipment, gold, items and the chapter persist in one RecordStore
 * record.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game screen driven by state and phase; the paint and key handlers switch on phase and set both.
 *
 * Full-screen canvas whose menus are driven by numeric state codes. From 3000 the player can open
 * 2800 (squad), 2000 (shop: 2010 buy, 2020 sell), 4000 (unit list, then 4500, then 4010 weapons or
 * 4020 armour) and 5000 (save). Going back from 3000 opens 6000.
 */
final class GameCanvas extends FullCanvas {

    /**
     * The gold each chapter's victory pays: 1000, 1800, 3000, 4000, 5500 and 6600 in decimal.
     */
    private static final int[] STAGE_REWARDS = {0x3e8, 0x708, 0xbb8, 0xfa0, 0x157c, 0x19c8};
    /**
     * Skill labels read by drawSkillMenu. Class 0 rows start at index 0, class 3 rows other than
     * kind 6 start at index 2, and kind 6 starts at index 4. getSkillCount returns at most 2, so
     * only indices 0 to 5 are read.
     */
    private final String[] skillNames = {"重击", "致命一击", "治疗术", "圣疗术", "炎爆术", "光爆术", "...", "...", "..."};
    /**
     * Costs shown beside each skill name, one per skillNames entry 0..5. drawAttackPhase charges
     * entries 2 and 3 for the two heals. attackDamage charges through getSkillCost instead of this
     * table.
     */
    private final short[] skillCosts = {30, 80, 30, 70, 40, 70};
    /**
     * Weapon family per kind, 0, 1 or 2. isVisible uses it to choose which weapon tier (1, 2 or 3)
     * and armour tier (4 or 5) a hero may equip. getAttackRange turns family 1 into a reach of two
     * tiles.
     */
    private static final byte[] attackTypes = {0, 2, 0, 0, 0, 1, 2, 1, 2, 0, 0, 1, 0, 0, 0, 0};
    /**
     * Class per kind. It indexes CLASS_MOVE and classNames. Class 2 gets the two-tile basic attack
     * and its own animation ids, and class 3 gets the heal menu, except kind 6, which the skill
     * code tests separately everywhere.
     */
    private static final byte[] UNIT_CLASS = {0, 3, 1, 1, 0, 2, 3, 2, 3, 0, 1, 2, 0, 0, 0, 0};
    /**
     * Indexed by UNIT_CLASS; drawUnitStats shows entry 4 for kind 6 instead.
     */
    private static final String[] classNames = {"骑士", "剑士", "弓箭手", "白魔法师", "黑魔法师"};
    /**
     * Movement points per class. They are the Manhattan radius in markMoveRange and handleMoveKey,
     * and the step budget findAttackCell hands to an enemy move; e.g. class 2 moves five tiles.
     */
    private static final byte[] CLASS_MOVE = {3, 2, 5, 4};
    /**
     * This and the tables down to GROWTH_DEFENSE each hold 15 entries, one per entry of heroNames,
     * so all of them must stay the same length and order.
     */
    private static final short[] BASE_HP = {120, 80, 150, 150, 120, 100, 80, 120, 80, 120, 150, 100, 350, 300, 300};
    private static final short[] BASE_MP = {100, 150, 0, 0, 100, 0, 150, 0, 150, 100, 0, 0, 250, 200, 200};
    private static final short[] BASE_ATTACK = {30, 25, 35, 35, 30, 40, 25, 40, 25, 30, 35, 40, 30, 30, 30};
    private static final short[] BASE_DEFENSE = {15, 5, 10, 10, 15, 10, 5, 10, 10, 10, 15, 5, 15, 15, 15};
    /**
     * Growth values are multiplied by the level, exp >> 8, in getUnitStat and drawUnitStats; e.g.
     * kind 2 at level 3 has 150 + 3 * 25 = 225 maximum hp.
     */
    private static final byte[] GROWTH_HP = {20, 15, 25, 25, 30, 20, 15, 20, 15, 20, 25, 20, 25, 25, 25};
    private static final byte[] GROWTH_MP = {10, 25, 0, 0, 10, 0, 25, 0, 25, 10, 0, 0, 20, 20, 20};
    private static final byte[] GROWTH_ATTACK = {3, 2, 4, 4, 3, 5, 2, 5, 2, 3, 2, 4, 3, 3, 3};
    private static final byte[] GROWTH_DEFENSE = {2, 2, 2, 2, 2, 1, 2, 1, 2, 2, 2, 1, 2, 2, 2};
    /**
     * Exact squad size per chapter index. hasValidSelection demands this count and selectItem
     * refuses to go past it, so chapters 1 to 3 take five heroes and chapters 4 to 6 take six.
     */
    private static final byte[] maxMembers = {1, 5, 5, 5, 6, 6, 6};
    /**
     * Forced squad members per chapter. loadPresetSquad copies a row into inParty, and selectItem
     * will not toggle an entry that is true here. Rows 1 to 6 have ten entries to match inParty,
     * while row 0 has one, so chapter must be 1 or more whenever a row is copied. Chapter 6 also
     * forces index 6.
     */
    private static final boolean[][] presetSquads = {{true}, {true, false, false, false, false, false, false, false, false, false}, {true, false, false, false, false, false, false, false, false, false}, {true, false, false, false, false, false, false, false, false, false}, {true, false, false, false, false, false, false, false, false, false}, {true, false, false, false, false, false, false, false, false, false}, {true, false, false, false, false, false, true, false, false, false}};
    /**
     * This and itemNames, FOR_SALE and itemPrices are parallel 60-entry tables in blocks of
     * ten: 0 to 9 are potions, and each later block has five real entries followed by five filler
     * entries.
     */
    private static final short[] itemValues = {0, 50, 100, 150, 0, 50, 100, 150, 0, 0, 2, 5, 8, 10, 15, 0, 0, 0, 0, 0, 2, 5, 8, 10, 15, 0, 0, 0, 0, 0, 2, 5, 8, 10, 15, 0, 0, 0, 0, 0, 2, 5, 8, 10, 15, 0, 0, 0, 0, 0, 2, 5, 8, 10, 15, 0, 0, 0, 0, 0};
    /**
     * Item names by id; id 0 is the empty slot that unequipAll writes into a hero's weapon and
     * armour.
     */
    private static final String[] itemNames = {"--", "小血瓶", "中血瓶", "大血瓶", "???", "小蓝瓶", "中蓝瓶", "大蓝瓶", "???", "???2", "铁剑", "精刚剑", "屠龙剑", "屠龙剑改", "狮王争霸", "?", "?", "?", "?", "?", "短弓", "硬弓", "猎人之弓", "平角弓", "数量有限", "?", "?", "?", "?", "?", "枯木杖", "见习杖", "灵石杖", "恒星杖", "天体物理", "?", "?", "?", "?", "?", "布甲", "皮甲", "锁子甲", "黄金甲", "无所畏惧", "?", "?", "?", "?", "?", "布袍", "棉布袍", "力量之袍", "敏捷之袍", "皇帝新装", "?", "?", "?", "?", "?"};
    /**
     * Only ids marked true reach the buy list, and only while fewer than ITEM_STACK_MAX of them
     * are owned.
     */
    private static final boolean[] FOR_SALE = {false, true, true, true, false, true, true, true, false, false, true, true, true, true, true, false, false, false, false, false, true, true, true, true, true, false, false, false, false, false, true, true, true, true, true, false, false, false, false, false, true, true, true, true, true, false, false, false, false, false, true, true, true, true, true, false, false, false, false, false};
    /**
     * Buy prices. sellItem pays half, rounded down, so a 25-gold item sells for 12 and a 1000-gold
     * one for 500.
     */
    private static final short[] itemPrices = {100, 50, 100, 150, 100, 80, 120, 200, 100, 100, 25, 120, 300, 600, 1000, 0, 0, 0, 0, 0, 25, 120, 300, 600, 1000, 0, 0, 0, 0, 0, 25, 120, 300, 600, 1000, 0, 0, 0, 0, 0, 25, 120, 300, 600, 1000, 0, 0, 0, 0, 0, 25, 120, 300, 600, 1000, 0, 0, 0, 0, 0};
    /**
     * Owned count per item id 0..58. saveGame and loadGame write and read all 59 counts, and
     * clearCounts zeroes them.
     */
    private int[] itemCounts = new int[59];
    /**
     * Item ids shown on the current list screen, in id order. rebuildVisible rebuilds it from
     * isVisible for the current state, and cursor indexes into it.
     */
    private int[] visibleItems;
    /**
     * Grey shade stepped by cycleFlashColor on every battle-menu frame for the chapter subtitle.
     */
    private int flashColor = 0x999999;
    private boolean flashRising = true;
    /**
     * Title entries indexed by titleEntry. keyPressed treats 0 as new game, 1 as load, 2 as help
     * and 3 as quit.
     */
    private static final String[] MENU_ITEMS = {"\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5ea6", "\u6e38\u620f\u5e2e\u52a9", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Selected row of the state-1700 pause menu, 0 to 3. keyPressed wraps it in both directions.
     */
    private int pauseEntry;
    private HXDL host;
    /**
     * Timestamp for start-up. State 17 waits 2000 ms from it, state 21 sets it to 0, and state 50
     * only moves on once it is 0.
     */
    long lastTime;
    /**
     * True until state 17 has created bufferImage and bufferGraphics, so the off-screen buffer is
     * allocated once.
     */
    boolean bufferPending = true;
    /**
     * Assigned 50 when an animation starts, 100 while story text scrolls and 300 on frames that
     * show a result or end an animation.
     */
    public int gameSpeed = 100;
    public boolean busy = false;
    /**
     * Names indexed by unit kind 0..14. The same index selects the stat tables and unitImages.
     * Kinds below heroCount are the heroes, and the targeting code treats them as the player's
     * side.
     */
    public static final String[] heroNames = {"狮心王", "腓烈特", " 亚力克", " 菲力", "理 察", "塔盖特", "里科尔", "玛利亚", "玛尔达", " 剑 士", " 骑 士", " 弓 兵", "萨拉丁", "阿萨德", "努尔丁"};
    /**
     * Set by the title menu and the pause menu to request an exit; busy is cleared at the same
     * time.
     */
    public boolean quit;
    /**
     * Captions drawn in the header of each menu screen, chosen by fixed index.
     */
    private static final String[] commandNames = {"战斗准备", "人物选择", "商店", "购买物品", "卖出物品", "更换装备", "装备选择", "武器装备", "防具装备", "记录进度", "使用道具", "回主菜单"};
    private static final String[] battleMenu = {"开始战斗", "商店", "更换装备", "记录进度"};
    private static final String[] shopMenu = {"购买物品", "卖出物品"};
    private static final String[] equipMenu = {"武器装备", "防具装备", "解除装备"};
    private static final String[] yesNoOptions = {"是", "否"};
    /**
     * Menu strings used by fixed index. For example, 0 labels the gold, 3 is the empty-list
     * notice, 14 is the shortage message from buyItem, and 23 and 24 are the save and quit
     * prompts.
     */
    private static final String[] dialogTexts = {"钱:", "确定", "返回", "无物品", "物品", "价格", "持有数", "血恢复 ", "魔法恢复 ", "攻击 +", "防御 +", "无装备", "装备", "持有数", "金额不足", "名称", "等级", "选择", "*", "攻击 ", "防御 ", "武器 ", "防具 ", "是否保存当前进度?", "确定要返回主菜单吗？"};
    /**
     * Battle and loading strings used by fixed index. 2 and 3 label level and exp, 8 is the
     * end-turn prompt, 9 to 12 label the four actions, 21 is the loading caption and 22 to 25 are
     * the pause-menu rows.
     */
    private static final String[] battleTexts = {"确定", "返回", "级别 ", "经验 ", "血", "气", "方向键移动光标", "数字5键确定操作", "回合结束", "攻击", "技能", "等待", "物品", "无技能", "气不足", "气 ", "我军胜利", "正在载入关卡,请稍候…", "游戏结束", "请按任意键", "返回菜单重战杀场...", "正在读取..", "1.继续游戏", "2.重新开始", "3.游戏帮助", "4.退出游戏"};
    /**
     * Rows shown at once on list screens. moveCursor keeps cursor inside scrollTop .. scrollTop +
     * visibleRows - 1.
     */
    private int visibleRows = 3;
    private int scrollTop = 0;
    private int cursor = 0;
    /**
     * Hero index picked on the stats screen (4000). The 4500, 4010 and 4020 screens change that
     * hero's weapon and armour.
     */
    private int selectedUnit = 0;
    /**
     * Starting gold. clearCounts restores 1000 on every reset, and addStageReward adds the chapter
     * prize.
     */
    private int gold = 1000;
    private int messageTime = 0;
    private String message = "";
    /**
     * Squad choice by hero index. loadLevel places exactly the heroes marked here, and selectItem
     * toggles them.
     */
    private boolean[] inParty = new boolean[10];
    /**
     * Chosen hero indices packed to the front by collectSelected. drawState reads slots 0 to 4 to
     * pick who speaks in the chapter dialogue.
     */
    private byte[] partyMembers = new byte[10];
    private int animFrame;
    /**
     * savedState, savedPhase and savedBusy are saved when the pause menu opens and restored when
     * play resumes. The help screen also reads savedState to decide whether to return to the map
     * or to the title.
     */
    private int savedState;
    private boolean savedBusy;
    public int state;
    public boolean paused;
    /**
     * Sub-step inside state. Its meaning depends on the state, and many handlers use it as a frame
     * counter that each paint advances.
     */
    private int phase;
    /**
     * Counts strike passes for the repeating skills 3, 7, 8 and 11 in drawSkillFrame.
     */
    private int repeatCount = 0;
    /**
     * Index into units of the unit that is moving or acting, on either side.
     */
    private int activeUnit;
    private int targetUnit;
    /**
     * Current chapter, 1 to 6 during play, and 7 after the last victory, which selects the ending
     * text. It indexes presetSquads, maxMembers and storyText, and STAGE_REWARDS through chapter -
     * 1.
     */
    private int chapter;
    /**
     * On the player's action ring this is the highlighted direction: 0 item, 1 wait, 2 attack, 3
     * skill. For enemies it is the plan from updateEnemyTurn: 1 move only, 2 attack, 4 and 5
     * skills.
     */
    private int action;
    /**
     * viewX and viewY give the tile that projectTile treats as the view origin. drawMap draws a
     * band of tiles around it, and moveMapCursor shifts it when the cursor nears an edge.
     */
    private int viewX;
    private int viewY;
    /**
     * Cursor tile packed as y << 8 | x when a unit is hovered, so restoreCursor can put a unit
     * back there; (3,5) packs to 0x0503, which is 1283.
     */
    private int savedCursor;
    private int drawnCols;
    private int drawnRows;
    /**
     * projectedX and projectedY hold the output of projectTile. Every caller reads them right
     * after the call, before the next projection overwrites them.
     */
    private int projectedX;
    private int projectedY;
    private Random random;
    private byte originReplaced = 0;
    /**
     * Five help pages chosen by helpPage. drawHelpPage shows the first eight strings of a page.
     */
    private final String[][] helpText = {{"          1.游戏简介:", "伟大的第三次东征开", "始了!狮心王莱昂哈特", "带领了为上帝而战的", "十字军战士们为了铲", "除异教徒出征了!此去", "凶多吉少,他们能否胜", "利而归呢......", "", "", "", ""}, {"          2.按键操作:", "方向键或数字2.4.6.8", "键:移动光标", "数字5键:", "确定操作/对话", "右功能键:取消", "左功能键:菜单", "# 键:回合菜单 ", ""}, {"          3.操作步骤:", "移动光标选择人物及", "行进路线,数字5键", "确定,方向键移动光标", "选择人物指令,按中间", "确定键显示可攻击的", "范围,选择待攻击的敌", "人。"}, {"          4.游戏说明:", "游戏过程中通过战斗", "人物可以获得经验,", "经验达到100人物可", "提升一级。在每关出", "战前可购买和设置装", "备,保存当前关卡。", ""}, {"          5.客服信息:", "", "", "客服电话:", " 010-55501234", "", "电子邮件:", " Service@support.example", "", "", "", "", ""}};
    /**
     * Title and subtitle pairs. Chapter c uses entries 2c - 2 and 2c - 1, and entries 12 and 13
     * are the final screen.
     */
    private final String[] chapterNames = {"第一关", "征途", "第二关", "山谷", "第三关", "城下", "第四关", "追击", "第五关", "覆灭", "第六关", "胜利", "", "游戏通关"};
    private int scrollY = 0;
    /**
     * These layout values are overwritten in the constructor from the screen width and font,
     * before any drawing uses them.
     */
    private int baseX = 10;
    private int rowHeight = 10;
    private int buttonX = 10;
    private int buttonWidth = 10;
    private int buttonHeight = 10;
    private int menuX = 10;
    private int largeW = 10;
    private int largeH = 10;
    /**
     * Scrolling story pages by index. 0 is shown before chapter 1's title, 1 to 6 after each
     * chapter title, and 7 at the end.
     */
    private static final String[][] storyText = {
        {"    伟大的第三次东", "征开始了!狮心王领了", "为上帝而战的十字军 ", "战士们为了铲除异教 ", "徒出征了!但此去凶多", "吉少,他们能否胜利而", "归呢?"},
        {"    伟大的第三次东", "征开始了!狮心王莱昂", "哈特的威名在敌人中 ", "是如雷贯耳,相信此战", "必能取胜."},
        {"    首战告捷,十字", "军长驱直入.      "},
        {"     经过了几次战斗", "十字军来到了耶路撒冷", "城下"},
        {"     刚刚打下耶路撒冷", "的莱昂哈特发现城中没有", "萨拉丁的踪影,便带人追", "击.                "},
        {"     消灭了埋伏的人", "马后,十字军继续前进 "},
        {"    莱昂哈特最终见", "到了萨拉丁,火拼开始"},
        {"     东征以胜利告", "终但战争留给耶路撒", "冷的 只有创伤,和平", "万岁!  "}
    };
    /**
     * Speech lines in pairs. drawBottomPanel reads dialogIndex and dialogIndex + 1, and drawState
     * passes even indices 6 to 40.
     */
    private final String[] dialogLines = {
        "", "", "", "", "", "", "来吧！", "", "头一波敌人!", "", "来多少杀多少", "(双击确认键继续)",
        "上帝会保佑我们!", "", "一样不堪一击.", "", "他们比上次强很多", "(双击确认键继续)", "必须要全部杀死!", "(双击确认键继续)", "耶路撒冷,我们来了", "", "把圣城抢过来!", "",
        "进攻!", "(双击确认键继续)", "有埋伏!", "", "我们中计了!", "", "大家小心!", "(双击确认键继续)", "萨拉丁的最后反击?", "", "垂死挣扎,灭了他们!", "",
        "冲锋!!", "(双击确认键继续)", "异教徒,下地狱吧!", "", "不要手软!", "", "胜利属于我们!", "(双击确认键继续)"
    };
    /**
     * Shared scratch value whose meaning depends on the phase. It holds the shown damage, the
     * index of a dead unit, then the kill exp, the skill count in the skill menu, the step budget
     * of an enemy move, and the title choice (0 new, 1 load) during loading.
     */
    private int damage;
    /**
     * Shared scratch value. It holds the yes/no choice of story phases 105 to 130, the unit under
     * the cursor in state 400, the loop index of selectNextUnit and updateBattleStep, and the
     * amount restored by an item or heal.
     */
    private int cursor2;
    /**
     * Shared scratch value: the unit under the cursor while a target is picked, the result code of
     * findAttackCell, or the acting unit's level in drawSkillMenu.
     */
    private int attackerHp;
    /**
     * Shared scratch value: the highlighted skill row, then the heal amount (40 or 80), or a
     * candidate's distance in selectNextUnit.
     */
    private int menuIndex;
    /**
     * Shared scratch value: the exp just earned by an attack, the frame of the item animation, or
     * the best distance found in selectNextUnit.
     */
    private int animPhase;
    /**
     * All unit slots. Indices below heroCount are the heroes, whose kind equals their index after
     * resetGame, and loadLevel places the chapter's enemies from index 9 up. Board cells store
     * these indices.
     */
    private Unit[] units;
    /**
     * A Unit used only for its x, y and visible fields, as the map cursor.
     */
    private Unit mapCursor;
    /**
     * Board holding terrain, unit indices and range marks per tile; created in state 52.
     */
    private Board board;
    private int titleEntry = 0;
    private int menuMax = 3;
    /**
     * Graphics of bufferImage. The map, status panel, dialogue panel and battle backdrop are
     * painted here, and drawMapImage then copies the whole image to the screen.
     */
    private Graphics bufferGraphics;
    private Image bufferImage;
    /**
     * Map sprite per kind, 16 slots filled for kinds 0..14 in state 54.
     */
    private Image unitImages[];
    /**
     * Second sprite for the acting unit's kind, cached per unit index by loadBattleImage and drawn
     * on the contact frame of an animation.
     */
    private Image battleImage = null;
    private int battleImageUnit = -1;
    private Image titleImage;
    private Image mapCursorImage;
    private Image cursorMarkImage;
    private Image cursorImage;
    /**
     * Seven effect slots, filled in state 57 except index 4.
     */
    private Image effectImages[];
    /**
     * Action-ring images. 0, 1, 2 and 6 are the plain left, right, up and down icons, and 3, 4, 5
     * and 7 are their highlighted forms.
     */
    private Image actionIcons[];
    /**
     * Eight slots. 5 and 6 are loaded first, in state 21, for drawStatusBar. 0 to 4 are loaded in
     * state 52 for the battle backdrop and the two range marks.
     */
    private Image uiImages[];
    private Image actedIcon;
    private Image flashImage;
    /**
     * Graphics from the latest paint call. keyPressed and startBattle keep it so they can draw
     * outside paint.
     */
    private Graphics graphics;
    int screenHeight;
    int screenWidth;
    private int helpPage = 0;
    private int offsetY;
    private int offsetX;
    Image logoImage;
    /**
     * Kinds with map sprites, unit slots, and hero count. heroCount also bounds the save record,
     * the squad list and every check for the player's side.
     */
    private int kindCount = 15;
    private int unitCount = 25;
    private int heroCount = 9;
    int displayHeight;
    int displayWidth;
    private int readyUnit;
    int tickCount;
    int frameCount;
    private Image[] hitImages;
    private int savedPhase;
    private byte actionStage = 0;

    /**
     * Same value as Canvas.KEY_POUND.
     */
    private static final int KEY_POUND = 35;

    /**
     * Key codes are stored as negative numbers. Most handlers compare absolute values, so 6, 7, 1,
     * 2 and 53 match as well; 53 is also Canvas.KEY_NUM5, which is why SELECT_KEY and KEY_NUM5
     * share cases.
     */
    private static final int LEFT_SOFT_KEY = -6;
    private static final int RIGHT_SOFT_KEY = -7;
    private static final int UP_KEY = -1;
    private static final int DOWN_KEY = -2;
    private static final int SELECT_KEY = -53;

	/**
	 * Header text positions. CMD_Y and GOLD_Y are negative because the text helpers add 12, so the
	 * caption's main layer lands at y 3 and the gold label at y 5.
	 */
	private static final int CMD_X = 3;
	private static final int CMD_Y = -9;
	private static final int MENU_X = 40;
	private static final int MARK_X = 20;
	private static final int LIST_X = 27;
	/**
	 * List rows are drawn at LIST_Y + 12 = 38, plus rowHeight for each row below the first.
	 */
	private static final int LIST_Y = 38 - 12;
	private static final int GOLD_Y = -7;

	/**
	 * Menu sub-screen state codes: the shop's buy and sell lists, and the weapon and armour lists
	 * of the equipment screen.
	 */
	private static final int BUY_MENU = 2010;
	private static final int SELL_MENU = 2020;
	private static final int WEAPON_LIST = 4010;
	private static final int ARMOR_LIST = 4020;
	/**
	 * Buy limit per item. An item owned this many times leaves the buy list, and an unequipped
	 * item is only added back to stock while its count is below this value.
	 */
	private static final int ITEM_STACK_MAX = 9;

	private static final int SMALL_HEADER_H = 20;
    /**
     * Anchor 20 is TOP|LEFT and anchor 24 is TOP|RIGHT, so the two images are pinned to the left
     * edge and to host.screenWidth at y 118.
     */
    private void drawStatusBar(Graphics graphics) {
        // The colour is set on the parameter, but both images go into bufferGraphics, so they
        // appear when drawMapImage next copies the buffer.
        graphics.setColor(0x1169EE);
        bufferGraphics.drawImage(uiImages[5], 0, 118, 20);
        bufferGraphics.drawImage(uiImages[6], host.screenWidth, 118, 24);
    }

    /**
     * Captures the screen size, loads the map cursor image and starts at state -888, the first
     * logo screen drawn by paint. chapter starts at 1.
     */
    public GameCanvas(HXDL midlet) {
        screenHeight = getHeight();
        screenWidth = getWidth();
        quit = false;
        random = null;
        host = midlet;
        try {
            System.gc();
            mapCursorImage = Image.createImage("/p1.png");
            state = -888;
            phase = 0;
            chapter = 1;
            offsetY = 0;
            offsetX = 0;
        } catch (IOException iOException) {
            iOException.printStackTrace();
        }
        // Centres the 100-pixel battle backdrop; e.g. 38 on a 176-pixel-wide screen.
        baseX = (screenWidth - 100) / 2;
        rowHeight = Font.getFont(32, 0, 8).getHeight() + 3;
        // The button width is six wide characters plus 30 px. With 12-pixel characters that is 102
        // px, centred at buttonX 37 on a 176-pixel screen. menuX and largeW do the same for nine
        // characters.
        buttonX = (getWidth() - (Font.getFont(32, 0, 8).charWidth('\u5bbd') * 6 + 30)) / 2;
        buttonWidth = Font.getFont(32, 0, 8).charWidth('\u5bbd') * 6 + 30;
        buttonHeight = (Font.getFont(32, 0, 8).getHeight() + 3) * 3 + 10;
        menuX = (getWidth() - (Font.getFont(32, 0, 8).charWidth('\u5bbd') * 9 + 30)) / 2;
        largeW = Font.getFont(32, 0, 8).charWidth('\u5bbd') * 9 + 30;
        largeH = rowHeight * 3 + 10;
    }

    public final void drawImageAt(Graphics graphics, int x, int y, Image image) {
        graphics.drawImage(image, x, y, 0);
    }

    private void drawMapImage(Graphics graphics) {
        // Copies the whole off-screen buffer at offsetX, offsetY. Callers paint into
        // bufferGraphics first and then call this to show the result.
        graphics.drawImage(bufferImage, offsetX, offsetY, 0);
    }

    // Converts a tile position, relative to the view origin, into isometric screen coordinates.
    private void projectTile(int col, int row, int dx, int dy) {
        int relCol = col - viewX;
        int relRow = row - viewY;
        // Example: the view origin tile gives relCol 0 and relRow 0, so projectedX = 76 - 19 = 57
        // and projectedY = 40 + 10 = 50. One column right adds (19, 10), and one row down adds
        // (-19, 10).
        projectedX = (relCol + 4) * 19 - (relRow + 1) * 19 + dx;
        projectedY = (relCol + 4) * 10 + (relRow + 1) * 10 + dy;
    }

    private void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
    }

    private boolean hasSaveRecord() {
        boolean result;
        try {
            // Opening without create throws when no store exists, so any exception is read as no
            // saved game.
            RecordStore store = RecordStore.openRecordStore("samkukji2", false);
            result = true;
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    private boolean saveGame() {
        try {
            // Record layout: 2 bytes of chapter, then 8 bytes per hero (int exp, short weapon,
            // short armor), an int of gold and 59 int item counts, 314 bytes in all for nine
            // heroes. loadGame must read the same fields in the same order.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // chapter as a big-endian short, then per-unit data, gold and item counts
            out.write(chapter >> 8);
            out.write(chapter & 0xff);
            for (int i = 0; i < heroCount; i++) {
                out.writeInt(units[i].exp);
                out.writeShort(units[i].weapon);
                out.writeShort(units[i].armor);
            }
            out.writeInt(gold);
            for (int i = 0; i < 59; i++) {
                out.writeInt(itemCounts[i]);
            }
            byte[] data = bytes.toByteArray();
            // An existing store is overwritten at record 1, the id that addRecord gives the first
            // record of a new store.
            if (hasSaveRecord()) {
                RecordStore store = RecordStore.openRecordStore("samkukji2", false);
                store.setRecord(1, data, 0, data.length);
                store.closeRecordStore();
            } else {
                RecordStore store = RecordStore.openRecordStore("samkukji2", true);
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
            }
            // Returns true only after the record is written. confirmAction turns the result into
            // the success or failure message.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * resetGame runs first, so a record that cannot be read still leaves level-1 heroes, no items
     * and 1000 gold.
     */
    private void loadGame() {
        resetGame();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("samkukji2", false);
            ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream in = new DataInputStream(bytes);
            // readShort reassembles the two bytes that saveGame wrote with write(chapter >> 8) and
            // write(chapter & 0xff).
            chapter = in.readShort();
            for (int i = 0; i < heroCount; i++) {
                units[i].exp = in.readInt();
                units[i].weapon = in.readShort();
                units[i].armor = in.readShort();
            }
            gold = in.readInt();
            for (int i = 0; i < 59; i++) {
                itemCounts[i] = in.readInt();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e1) {
                }
            }
            // A missing or short record falls back to state 100, a new game. Success goes to state
            // 200, the intro of the saved chapter.
            state = 100;
            phase = 0;
            return;
        }
        state = 200;
        phase = 0;
    }

    private int randomInRange(int min, int max) {
        if (random == null) {
            random = new Random();
        }
        // Equal bounds are widened by one so the modulus below is never zero.
        if (min == max) {
            max++;
        }
        // Returns min .. max - 1. nextInt() % n lies in -(n-1) .. n-1, and abs folds it to 0 ..
        // n-1, so (1, 5) gives 1 to 4 and (0, 12) gives 0 to 11.
        return Math.abs(random.nextInt() % (max - min)) + min;
    }

    public final int absolute(int value) {
        if (value <= 0) {
            return -value;
        }
        return value;
    }

    /**
     * Three nested layers: a black outline at the bounds, a red one a pixel inside, and a blue
     * fill two pixels inside.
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
     * kind picks the size: 1 is the button box, 2 the larger skill box, 100 the full screen with
     * both soft-key labels, and anything else a fixed 122 x 72 box.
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
            graphics.drawString(battleTexts[0], 2, host.screenHeight - 2, 36);
            graphics.drawString(battleTexts[1], host.screenWidth - 2, host.screenHeight - 2, 40);
            return;
        }
        graphics.setColor(15121021);
        graphics.fillRect(x, y, 122, 72);
        graphics.setColor(255, 0, 0);
        graphics.drawRect(x, y, 122, 72);
    }

    private void drawOutlinedText(Graphics graphics, int x, int y, String text) {
        // Monospace face, plain style, small size.
        graphics.setFont(Font.getFont(32, 0, 8));
        graphics.setColor(0);
        // Eight black copies at every one-pixel offset form the outline, then the white text goes
        // on top. Every copy is drawn 12 px below y.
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
     * Draws one black copy a pixel right and down, then the white text. Like drawOutlinedText it
     * draws 12 px below y, but it keeps whatever font is set.
     */
    public final void drawShadowText(Graphics graphics, int x, int y, String text) {
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y + 13, 0);
        graphics.setColor(255, 255, 255);
        graphics.drawString(text, x, y + 12, 0);
    }

    /**
     * Same shadow layout with a chosen colour and anchor; the gold labels use TOP | RIGHT to align
     * to the screen edge.
     */
    public final void drawColoredText(Graphics graphics, int x, int y, String text, int color, int align) {
        graphics.setFont(Font.getFont(32, 0, 8));
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y + 13, align);
        graphics.setColor(color);
        graphics.drawString(text, x, y + 12, align);
    }

    /**
     * Paints the two bands under the map, y 80 to 117, into the given Graphics, normally
     * bufferGraphics. Index -1 shows the two help lines instead of a unit's name, level, exp, hp
     * and mp.
     */
    private void drawStatusPanel(Graphics graphics, int index) {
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
            drawOutlinedText(graphics, 40, 82, heroNames[units[index].kind]);
            graphics.setColor(128, 255, 128);
            graphics.drawString(heroNames[units[index].kind], 40, 94, 0);
            // exp holds one number above the low byte and another in the low byte.
            // battleTexts[2] labels the first and battleTexts[3] the second.
            drawOutlinedText(graphics, 2, 73, new StringBuffer().append(battleTexts[2]).append(units[index].exp >> 8).toString());
            drawOutlinedText(graphics, 2, 92, new StringBuffer().append(battleTexts[3]).append(units[index].exp & 0xff).toString());
            drawOutlinedText(graphics, 88, 73, battleTexts[4]);
            graphics.setColor(255, 0, 0);
            graphics.drawString(battleTexts[4], 88, 85, 0);
            drawOutlinedText(graphics, 88, 92, battleTexts[5]);
            graphics.setColor(0, 128, 255);
            graphics.drawString(battleTexts[5], 88, 104, 0);
            drawOutlinedText(graphics, 103, 73, new StringBuffer().append(units[index].hp).append("").toString());
            drawOutlinedText(graphics, 103, 92, new StringBuffer().append(units[index].mp).append("").toString());
            repaint();
            return;
        }
        drawOutlinedText(graphics, 2, 73, battleTexts[6]);
        drawOutlinedText(graphics, 2, 92, battleTexts[7]);
        repaint();
    }

    private void drawMap(Graphics graphics) {
        clearScreen(graphics);
        for (int row = 1; row < drawnRows; row++) {
            // Row starts alternate which coordinate advances. Row 1 starts at (viewX - 5,
            // viewY - 2), row 2 at (viewX - 5, viewY - 1) and row 3 at (viewX - 4, viewY
            // - 1).
            int x = viewX - 5 + (row + 1) / 2 - 1;
            int y = viewY - 2 + row / 2;
            // Each column step does x++ and y--, which projectTile turns into +38 px across and 0
            // px down, so one pass of this loop draws one screen row of tiles.
            for (int col = 0; col < drawnCols; col++) {
                // Tiles outside the 16 x 16 board are skipped, but x and y still advance so the
                // rest of the row stays aligned.
                if (x >= 0 && y >= 0 && x < 16 && y < 16) {
                    projectTile(x, y, 0, 0);
                    // Rows run from the top of the screen downward, so a unit sprite covers tiles
                    // drawn earlier and is covered by tiles drawn later in the walk.
                    int unitIndex = board.unitAt(x, y);
                    int tile;
                    // A range mark from markAt replaces the ground tile. Otherwise the board
                    // prepares and draws the chapter's tile at the projected point.
                    if ((tile = board.markAt(x, y)) == 1) {
                        graphics.drawImage(uiImages[3], projectedX - 18, projectedY - 10, 0);
                    } else if (tile == 2) {
                        graphics.drawImage(uiImages[4], projectedX - 18, projectedY - 10, 0);
                    } else {
                        board.prepareTile(x, y, chapter);
                        board.drawTile(projectedX, projectedY, graphics);
                    }
                    if (unitIndex != -1) {
                        // Units are projected 5 px lower and anchored at 33 (HCENTER | BOTTOM), so
                        // the sprite stands on its tile.
                        projectTile(units[unitIndex].x, units[unitIndex].y, 0, 5);
                        if (units[unitIndex].visible) {
                            graphics.drawImage(unitImages[units[unitIndex].kind], projectedX, projectedY, 33);
                            // The low four bits of flags are tested here. The alert icon is never
                            // drawn once state reaches 1000.
                            if ((units[unitIndex].flags & 0xf) == 5 && state < 1000) {
                                graphics.drawImage(actedIcon, projectedX - 5, projectedY - 15, 0);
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

    private void drawMapCursor(Graphics graphics) {
        // Does nothing while mapCursor.visible is false, which selectNextUnit sets for the enemy
        // turn.
        if (mapCursor.visible) {
            projectTile(mapCursor.x, mapCursor.y, 0, 0);
            graphics.drawImage(mapCursorImage, projectedX - 19, projectedY - 4, 0);
            // The image drawn 38 pixels above the cursor is skipped near the top edge; at projectedY
            // 49 it starts at y 11.
            if (projectedY > 48) {
                graphics.drawImage(cursorMarkImage, projectedX - 4, projectedY - 38, 0);
            }
        }
    }

    private void drawChapterTitle(Graphics graphics, int index) {
        clearScreen(graphics);
        graphics.setFont(Font.getFont(32, 0, 8));
        graphics.setColor(255, 255, 0);
        // Anchor 17 centres each line horizontally from its top. Lines come in pairs, index and
        // index + 1, so callers pass even indices.
        graphics.drawString(chapterNames[index], displayWidth / 2, 20, 17);
        graphics.drawString(chapterNames[index + 1], displayWidth / 2, displayHeight / 2, 17);
        graphics.setColor(255, 255, 255);
    }

    private void drawHelpPage(Graphics graphics, int index) {
        graphics.setFont(Font.getFont(32, 0, 8));
        clearScreen(graphics);
        graphics.setColor(255, 255, 255);
        // Eight lines, 15 pixels apart, run from y 7 to 112 with anchor 20 (top-left).
        // helpText[index] must hold at least eight strings.
        graphics.drawString(helpText[index][0], 2, 7, 20);
        graphics.drawString(helpText[index][1], 2, 22, 20);
        graphics.drawString(helpText[index][2], 2, 37, 20);
        graphics.drawString(helpText[index][3], 2, 52, 20);
        graphics.drawString(helpText[index][4], 2, 67, 20);
        graphics.drawString(helpText[index][5], 2, 82, 20);
        graphics.drawString(helpText[index][6], 2, 97, 20);
        graphics.drawString(helpText[index][7], 2, 112, 20);
        repaint();
    }

    /**
     * Draws a 45-pixel panel whose lower edge is displayHeight, with an 18-pixel name tab above its
     * left end. The two dialog lines are dialogIndex and dialogIndex + 1, and heroIndex indexes
     * heroNames directly.
     */
    private void drawBottomPanel(Graphics graphics, int heroIndex, int dialogIndex, int mode) {
        graphics.setFont(Font.getFont(32, 0, 8));
        graphics.setColor(13015645);
        graphics.fillRect(0, displayHeight - 45, 176, 45);
        graphics.setColor(200, 200, 200);
        graphics.drawLine(46, displayHeight - 46, 176, displayHeight - 46);
        graphics.setColor(0, 0, 0);
        graphics.drawLine(46, displayHeight - 47, 176, displayHeight - 47);
        graphics.setColor(15121021);
        graphics.fillRect(0, displayHeight - 63, 49, 18);
        graphics.setColor(200, 200, 200);
        graphics.drawLine(0, displayHeight - 64, 49, displayHeight - 64);
        graphics.drawLine(49, displayHeight - 64, 49, displayHeight - 45);
        graphics.setColor(0);
        graphics.drawLine(0, displayHeight - 65, 50, displayHeight - 65);
        graphics.drawLine(50, displayHeight - 64, 50, displayHeight - 46);
        graphics.setColor(255, 255, 255);
        // Subtracting 12 cancels the offset in drawOutlinedText, so the outline sits under the
        // plain name drawn at displayHeight - 60.
        drawOutlinedText(graphics, 2, displayHeight - 60 - 12, heroNames[heroIndex]);
        graphics.setColor(128, 255, 128);
        graphics.drawString(heroNames[heroIndex], 2, displayHeight - 60, 0);
        drawOutlinedText(graphics, 10, displayHeight - 47 - 4, dialogLines[dialogIndex]);
        drawOutlinedText(graphics, 10, displayHeight - 32 - 4, dialogLines[dialogIndex + 1]);
        repaint();
    }

    /**
     * Draws the story and dialogue scenes of state 1600, one phase per scene. handleKey(int)
     * advances the phase on each key, and drawScrollText advances it when its text has scrolled
     * away.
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
                viewX = 5;
                viewY = 6;
                // Phase 100 is entered from startBattle and jumps to the chapter's first dialogue,
                // e.g. 303 for chapter 1 and 402 for chapter 2. The title and text phases before
                // it were shown before the battle menu.
                phase = (chapter + 2) * 100 + (chapter == 1 ? 3 : 2);
                return;
            case 103:
                // Phase 103 resets damage and settles on 105, the yes/no choice that
                // handleKey(int) reads from cursor2.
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
                // Phase 125 is reached when the first choice of 120 is confirmed. It saves and
                // returns to 103.
                saveGame();
                phase = 103;
                return;
            case 135:
                // Phase 135 is reached from 130 and loads the record, and loadGame sets the next
                // state itself.
                loadGame();
                return;
            case 300:
                drawScrollText(graphics, 0);
                return;
            case 301:
                drawChapterTitle(graphics, 0);
                return;
            case 302:
                drawScrollText(graphics, chapter);
                return;
            case 303:
                drawMap(bufferGraphics);
                drawBottomPanel(bufferGraphics, units[partyMembers[1]].kind, 6, 1);
                drawMapImage(graphics);
                return;
            case 304:
                drawMapImage(graphics);
                drawBottomPanel(bufferGraphics, units[partyMembers[0]].kind, 8, 1);
                return;
            case 305:
                drawMapImage(graphics);
                drawBottomPanel(bufferGraphics, units[partyMembers[0]].kind, 10, 1);
                return;
            case 306:
                // The last dialogue phase only jumps to 313, which handleKey(int) turns into state
                // 300, the first player turn. Phases 405, 505, 705 and 805 do the same with their
                // own end phases.
                phase = 313;
                return;
            case 400:
                drawChapterTitle(graphics, 2);
                return;
            case 401:
                drawScrollText(graphics, chapter);
                return;
            case 402:
                drawMap(bufferGraphics);
                drawBottomPanel(bufferGraphics, units[partyMembers[0]].kind, 12, 1);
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
                drawChapterTitle(graphics, 4);
                return;
            case 501:
                drawScrollText(graphics, chapter);
                return;
            case 502:
                drawMap(bufferGraphics);
                drawBottomPanel(bufferGraphics, units[partyMembers[2]].kind, 18, 1);
                drawMapImage(graphics);
                return;
            case 503:
                drawBottomPanel(bufferGraphics, units[partyMembers[1]].kind, 20, 1);
                drawMapImage(graphics);
                return;
            case 504:
                drawBottomPanel(bufferGraphics, units[partyMembers[3]].kind, 22, 1);
                drawMapImage(graphics);
                return;
            case 505:
                phase = 510;
                return;
            case 600:
                drawChapterTitle(graphics, 6);
                return;
            case 601:
                drawScrollText(graphics, chapter);
                return;
            case 602:
                drawMap(bufferGraphics);
                drawBottomPanel(bufferGraphics, units[partyMembers[2]].kind, 24, 1);
                drawMapImage(graphics);
                return;
            case 603:
                drawBottomPanel(bufferGraphics, units[partyMembers[1]].kind, 26, 1);
                drawMapImage(graphics);
                return;
            case 604:
                drawBottomPanel(bufferGraphics, units[partyMembers[3]].kind, 28, 1);
                drawMapImage(graphics);
                return;
            case 605:
                // Chapter 4 waits at 605; a key press there is handled by the same battle-start
                // case as 313.
                return;
            case 700:
                drawChapterTitle(graphics, 8);
                return;
            case 701:
                drawScrollText(graphics, chapter);
                return;
            case 702:
                drawMap(bufferGraphics);
                drawBottomPanel(bufferGraphics, units[partyMembers[4]].kind, 30, 1);
                drawMapImage(graphics);
                return;
            case 703:
                drawMap(bufferGraphics);
                drawBottomPanel(bufferGraphics, units[partyMembers[2]].kind, 32, 1);
                drawMapImage(graphics);
                return;
            case 704:
                drawMap(bufferGraphics);
                drawBottomPanel(bufferGraphics, units[partyMembers[0]].kind, 34, 1);
                drawMapImage(graphics);
                return;
            case 705:
                phase = 709;
                return;
            case 800:
                drawChapterTitle(graphics, 10);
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
                drawBottomPanel(bufferGraphics, units[partyMembers[2]].kind, 38, 1);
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
                // Phase 901 shows the final title pair, entries 12 and 13. The next key returns to
                // the title screen.
                busy = true;
                graphics.translate(offsetX, offsetY);
                drawChapterTitle(graphics, 12);
                return;
            default:
                return;
        }
        // Phases 0 to 4 end here: the buffer is copied out and another paint is requested.
        graphics.translate(offsetX, offsetY);
        drawMapImage(graphics);
        repaint();
    }

    private void handleKey(int key) {
        // story scenes advance one step per key press; scroll-text scenes jump to screen 3000
        if (phase >= 300 && phase < 313 || phase >= 400 && phase < 415 || phase >= 500 && phase < 510 || phase >= 600 && phase < 605
                || phase >= 700 && phase < 709 || phase >= 800 && phase < 812 || phase == 900) {
            // Phases 302, 401, 501, 601, 701 and 801 are the scrolling-text scenes. drawScrollText
            // also calls this method when its text has scrolled away, so either a key or the end
            // of the text opens the battle menu.
            if (phase != 302 && phase != 401 && phase != 501 && phase != 601 && phase != 701 && phase != 801) {
                phase++;
                // scrollY restarts at the screen height, so a scroll scene that follows begins
                // from the bottom edge.
                scrollY = getHeight();
                repaint();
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
                repaint();
                return;
            case 4:
                // The fifth press, in phase 4, opens the title screen.
                state = 51;
                phase = 0;
                repaint();
                return;
            case 105:
            case 120:
            case 130:
                // In 105, 120 and 130, up selects cursor2 0 and down selects 1. Confirming 0 adds
                // 5 (105 to 110, 120 to 125, 130 to 135), and confirming 1 returns to 103.
                switch (key) {
                    case SELECT_KEY:
                    case KEY_NUM5:
                        if (cursor2 == 0) {
                            phase += 5;
                        } else {
                            phase = 103;
                        }
                        repaint();
                        return;
                    case -11:
                    case DOWN_KEY:
                    case 2:
                    case KEY_NUM2:
                        cursor2 = 1;
                        repaint();
                        return;
                    case -10:
                    case UP_KEY:
                    case 1:
                    case KEY_NUM1:
                        cursor2 = 0;
                        repaint();
                        return;
                    default:
                        return;
                }
            case 313:
            case 415:
            case 510:
            case 605:
            case 709:
            case 812:
                // Each chapter's end phase starts the battle: state 300 phase 0 puts the cursor on
                // the first ready hero.
                state = 300;
                phase = 0;
                return;
            case 901:
                state = 51;
                phase = 0;
                animFrame = 0;
                repaint();
                // resetState also zeroes all items and puts gold back to 1000 before the title is
                // shown.
                resetState();
                return;
            default:
                return;
        }
    }

    /**
     * units must hold at least heroCount entries. Each unit gets the hero id that matches
     * its slot.
     */
    final void resetGame() {
        resetState();
        phase = 0;
        for (int i = 0; i < heroCount; i++) {
            // exp 256 is level 1 with 0 progress, because the level is exp >> 8 and the progress
            // is exp & 0xff.
            units[i].exp = 256;
            units[i].kind = i;
        }
        chapter = 1;
    }

    /**
     * All unitCount units are hidden first, so any index a chapter does not set up stays hidden.
     * Chapters outside 1..6 place no units.
     */
    private void loadLevel(Graphics g2) {
        g2.setFont(Font.getFont(32, 0, 8));
        for (int i = 0; i < this.unitCount; ++i) {
            this.units[i].visible = false;
        }
        this.board.reset();
        // drawMap walks 11 screen rows (1 to 11) of 6 tiles each around the view origin.
        this.drawnCols = 6;
        this.drawnRows = 12;
        int slot = 0;
        switch (this.chapter) {
            case 1: {
                // Owned units among the first heroCount take consecutive slots with no gaps.
                // If only inParty[0] and inParty[2] are set, unit 0 gets 5 and unit 2 gets 6 as
                // third argument.
                for (int h = 0; h < this.heroCount; ++h) {
                    if (this.inParty[h]) {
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
                for (int h = 0; h < this.heroCount; ++h) {
                    if (this.inParty[h]) {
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
                for (int h = 0; h < this.heroCount; ++h) {
                    if (this.inParty[h]) {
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
                for (int h = 0; h < this.heroCount; ++h) {
                    if (this.inParty[h]) {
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
                for (int h = 0; h < this.heroCount; ++h) {
                    if (this.inParty[h]) {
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
                for (int h = 0; h < this.heroCount; ++h) {
                    if (this.inParty[h]) {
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
        this.scrollY = this.getHeight();
        // hp and mp are refilled and units put on their tiles only after every setup, and only
        // for units made visible above.
        for (int h = 0; h < this.unitCount; ++h) {
            if (this.units[h].visible) {
                // The unit starts with the maximum for its level; e.g. kind 0 at level 1 gets 120
                // + 20 = 140 hp.
                this.units[h].mp = this.getUnitStat(h, 1);
                this.units[h].hp = this.getUnitStat(h, 0);
                this.board.place(this.units[h].x, this.units[h].y, h);
            }
        }
        this.repaint();
    }

    /**
     * Moves mapCursor one tile for a direction game action and keeps it in columns 1..15 and rows
     * 0..15. Returns 1 only when the view origin viewX/viewY was shifted, telling the caller
     * to rebuild the map buffer; otherwise 0. Keys ±6 and ±7 are skipped so soft keys never move
     * the cursor.
     */
    private int moveMapCursor(int key) {
        if (Math.abs(key) != Math.abs(LEFT_SOFT_KEY) && Math.abs(key) != Math.abs(RIGHT_SOFT_KEY)) {
            switch (this.getGameAction(key)) {
                case Canvas.UP: {
                    --this.mapCursor.y;
                    this.repaint();
                    if (this.mapCursor.y < 0) {
                        this.mapCursor.y = 0;
                    }
                    this.projectTile(this.mapCursor.x, this.mapCursor.y, 0, 0);
                    // The scroll test reads projectedX/projectedY after projectTile. Each direction
                    // checks two of the bounds 19/101 on projectedX and 15/70 on projectedY and shifts
                    // the origin only when they are not met.
                    if (this.projectedX <= 101 && this.projectedY >= 15) break;
                    // Example: from the view origin at (57, 50), one row up projects to (76, 40),
                    // which is still inside. The view only shifts once projectedY drops below 15
                    // or projectedX passes 101.
                    --this.viewY;
                    return 1;
                }
                case Canvas.DOWN: {
                    ++this.mapCursor.y;
                    if (this.mapCursor.y >= 16) {
                        this.mapCursor.y = 15;
                    }
                    this.projectTile(this.mapCursor.x, this.mapCursor.y, 0, 0);
                    if (this.projectedX >= 19 && this.projectedY <= 70) break;
                    ++this.viewY;
                    return 1;
                }
                case Canvas.LEFT: {
                    --this.mapCursor.x;
                    if (this.mapCursor.x < 1) {
                        this.mapCursor.x = 1;
                    }
                    this.projectTile(this.mapCursor.x, this.mapCursor.y, 0, 0);
                    if (this.projectedX >= 19 && this.projectedY >= 15) break;
                    --this.viewX;
                    return 1;
                }
                case Canvas.RIGHT: {
                    ++this.mapCursor.x;
                    if (this.mapCursor.x >= 16) {
                        this.mapCursor.x = 15;
                    }
                    this.projectTile(this.mapCursor.x, this.mapCursor.y, 0, 0);
                    if (this.projectedX <= 101 && this.projectedY <= 70) break;
                    ++this.viewX;
                    return 1;
                }
            }
        }
        return 0;
    }

    private void updatePlayerTurn(Graphics graphics) {
        switch (this.phase) {
            // Phase 30 follows a view shift. It becomes 50 and falls through, so the rebuilt
            // buffer is shown in the same paint.
            case 30: {
                this.phase = 50;
            }
            case 100:
            case 50: {
                this.drawMapImage(graphics);
                graphics.translate(this.offsetX, this.offsetY);
                this.activeUnit = this.board.unitAt(this.mapCursor.x, this.mapCursor.y);
                if (this.activeUnit != -1) {
                    // Hovering a unit switches to phase 100 so the 5 key in handleTurnKey acts on
                    // activeUnit.
                    this.phase = 100;
                    // Remembers the hovered tile so restoreCursor can return a unit there if its
                    // move or action is cancelled.
                    this.savedCursor = this.mapCursor.y << 8 | this.mapCursor.x;
                    this.drawStatusPanel(this.bufferGraphics, this.activeUnit);
                    this.drawMapImage(graphics);
                } else if (this.phase != 50) {
                    // Leaving a unit's tile drops back to 50, where select jumps to the next ready
                    // hero instead.
                    this.phase = 50;
                }
                this.drawMapCursor(graphics);
                this.busy = true;
                return;
            }
            // Phase 20 is the end-turn prompt opened by #. It shows battleTexts[8] in a button box
            // with the cursor image.
            case 20: {
                this.drawStatusBar(graphics);
                this.drawMapImage(graphics);
                graphics.translate(this.offsetX, this.offsetY);
                this.drawCellFrame(graphics, this.buttonX, 36, 1);
                graphics.setFont(Font.getFont(32, 0, 8));
                this.drawOutlinedText(graphics, this.buttonX + 30, 30, battleTexts[8]);
                this.drawImageAt(graphics, this.buttonX + 10, 41, this.cursorImage);
                this.busy = true;
                return;
            }
            case 0: {
                this.readyUnit = 0;
                // Scans only the first heroCount units for one that is visible with flag
                // nibble 4. readyUnit is left on the match and is the unit shown in the status
                // panel.
                while (this.readyUnit < this.heroCount) {
                    if (this.units[this.readyUnit].visible && (this.units[this.readyUnit].flags & 15) == 4) {
                        this.mapCursor.x = this.units[this.readyUnit].x;
                        this.mapCursor.y = this.units[this.readyUnit].y;
                        // Centring the view on the hero projects it to (57, 50), well inside the
                        // scroll limits of moveMapCursor.
                        this.viewX = this.mapCursor.x;
                        this.viewY = this.mapCursor.y;
                        break;
                    }
                    ++this.readyUnit;
                }
                // With no ready hero left, state 1500 phase 100 shows the game-over screen.
                if (this.readyUnit >= this.heroCount) {
                    this.state = 1500;
                    this.phase = 100;
                    return;
                }
                this.cursor2 = 0;
                this.mapCursor.visible = true;
                this.phase = 100;
                this.drawMap(this.bufferGraphics);
                this.drawStatusPanel(this.bufferGraphics, this.readyUnit);
                this.drawStatusBar(graphics);
                this.drawMapImage(graphics);
                graphics.translate(this.offsetX, this.offsetY);
                this.drawMapCursor(graphics);
                this.busy = true;
                this.repaint();
                return;
            }
        }
    }

    private void handleTurnKey(Graphics graphics, int key) {
        switch (this.phase) {
            case 100: {
                if (Math.abs(key) == Math.abs(SELECT_KEY)) {
                    // Only a unit whose low two flag bits are 0 (not yet done) and whose team bits
                    // are nonzero can be moved. Team bits 0 mark the side whose removal wins the
                    // chapter in updateUnitAction.
                    if ((this.units[this.activeUnit].flags & 3) == 0 && (this.units[this.activeUnit].flags & 12) != 0) {
                        this.state = 400;
                        this.phase = 0;
                        this.busy = false;
                        return;
                    }
                    return;
                } else if (key == KEY_POUND) {
                    // # opens the end-turn prompt.
                    this.phase = 20;
                } else if (Math.abs(key) == Math.abs(LEFT_SOFT_KEY)) {
                    // The left soft key is ignored at state 100 or below. Otherwise state, phase
                    // and busy are kept in savedState, savedPhase and savedBusy before switching to
                    // 1700.
                    if (this.state <= 100) {
                        return;
                    }
                    this.savedState = this.state;
                    this.savedPhase = this.phase;
                    this.savedBusy = this.busy;
                    this.state = 1700;
                    this.phase = 0;
                    this.busy = true;
                    this.pauseEntry = 0;
                    this.repaint();
                    return;
                } else if (this.moveMapCursor(key) == 1) {
                    this.drawMap(this.bufferGraphics);
                    this.drawStatusPanel(this.bufferGraphics, -1);
                    this.drawStatusBar(graphics);
                    // Phase 30 makes updatePlayerTurn redraw from the shifted origin.
                    this.phase = 30;
                }
                this.repaint();
                break;
            }
            case 20: {
                this.repaint();
                switch (key) {
                    case KEY_NUM5: 
                    case SELECT_KEY: {
                        // Confirming ends the player's turn: state 1000 lets the enemy units act
                        // one at a time.
                        this.state = 1000;
                        this.phase = 0;
                        this.busy = false;
                        break;
                    }
                    case KEY_POUND: 
                    case 7: 
                    case RIGHT_SOFT_KEY: {
                        // Both 7 and -7 (RIGHT_SOFT_KEY) cancel, matching the absolute-value
                        // checks used elsewhere.
                        this.phase = 0;
                        break;
                    }
                }
                break;
            }
            case 50: {
                if (Math.abs(key) == Math.abs(SELECT_KEY)) {
                    // Phase 0 makes updatePlayerTurn jump the cursor to the next unit with flag nibble 4.
                    this.phase = 0;
                } else if (key == KEY_POUND) {
                    this.phase = 20;
                } else if (Math.abs(key) == Math.abs(LEFT_SOFT_KEY)) {
                    if (this.state <= 100) {
                        return;
                    }
                    this.savedState = this.state;
                    this.savedPhase = this.phase;
                    this.savedBusy = this.busy;
                    this.state = 1700;
                    this.phase = 0;
                    this.busy = true;
                    this.pauseEntry = 0;
                    this.repaint();
                    return;
                } else if (this.moveMapCursor(key) == 1) {
                    this.drawMap(this.bufferGraphics);
                    this.drawStatusPanel(this.bufferGraphics, -1);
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
        // Column 0 counts as off the board here, matching moveMapCursor's clamp of the cursor column
        // to 1..15; rows run 0..15.
        if (endCol < 1 || endRow < 0 || endCol > 15 || endRow > 15) {
            return -1;
        }
        // The two tiles are sorted into a box. For different columns, left and right are the
        // smaller and larger column, and top and bottom are the rows at the left and right ends.
        // For the same column, bottom is the smaller row and top the larger. direction records the
        // case.
        if (this.units[this.activeUnit].x > endCol) {
            left = endCol;
            top = endRow;
            right = this.units[this.activeUnit].x;
            bottom = this.units[this.activeUnit].y;
            if (this.units[this.activeUnit].y > endRow) {
                direction = 1;
            } else if (this.units[this.activeUnit].y < endRow) {
                direction = 2;
            } else {
                direction = 3;
            }
        } else if (this.units[this.activeUnit].x < endCol) {
            left = this.units[this.activeUnit].x;
            top = this.units[this.activeUnit].y;
            right = endCol;
            bottom = endRow;
            if (this.units[this.activeUnit].y > endRow) {
                direction = 4;
            } else if (this.units[this.activeUnit].y < endRow) {
                direction = 5;
            } else {
                direction = 6;
            }
        } else {
            right = endCol;
            if (this.units[this.activeUnit].y > endRow) {
                bottom = endRow;
                top = this.units[this.activeUnit].y;
                direction = 7;
            } else if (this.units[this.activeUnit].y < endRow) {
                top = endRow;
                bottom = this.units[this.activeUnit].y;
                direction = 8;
            } else {
                return 1;
            }
        }
        // A tile blocks when another unit stands on it or its terrain is 100. The mover's own tile
        // never blocks, and the end tile is checked too, so an occupied destination is refused.
        int i = 0;
        int occupant = 0;
        int blocked = 0;
        // Cases 1 and 5 (row grows from left end to right end) and 2 and 4 (row shrinks) first try
        // the left end's row and then the right end's column. Example: unit (3,5) to (5,7) is case
        // 5; if row 5 over x 3..5 and column 5 over y 5..7 are clear, it returns 1 and the unit
        // steps in x first.
        switch (direction) {
            case 1: 
            case 5: {
                for (i = left; i <= right; ++i) {
                    if ((occupant = this.board.unitAt(i, top)) == this.activeUnit) continue;
                    if (occupant != -1) {
                        blocked = 1;
                    }
                    if (this.board.terrainAt(i, top) != 100) continue;
                    blocked = 1;
                }
                if (blocked == 0) {
                    for (i = top; i <= bottom; ++i) {
                        if ((occupant = this.board.unitAt(right, i)) == this.activeUnit) continue;
                        if (occupant != -1) {
                            blocked = 1;
                        }
                        if (this.board.terrainAt(right, i) != 100) continue;
                        blocked = 1;
                    }
                }
                if (blocked == 0) {
                    // The return depends on which end is the unit. In case 5 the unit is the left
                    // end, so row-first means stepping x first (1). In case 1 it is the right end,
                    // so the same path means stepping y first (2).
                    if (direction == 5) {
                        return 1;
                    }
                    return 2;
                }
                // Second path, tried only when the first is blocked: the left end's column, then
                // the right end's row. Any block here means no L-shaped path exists.
                for (i = top; i <= bottom; ++i) {
                    if ((occupant = this.board.unitAt(left, i)) == this.activeUnit) continue;
                    if (occupant != -1) {
                        return -1;
                    }
                    if (this.board.terrainAt(left, i) != 100) continue;
                    return -1;
                }
                for (i = left; i <= right; ++i) {
                    if ((occupant = this.board.unitAt(i, bottom)) == this.activeUnit) continue;
                    if (occupant != -1) {
                        return -1;
                    }
                    if (this.board.terrainAt(i, bottom) != 100) continue;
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
                    if (this.board.terrainAt(i, top) != 100) continue;
                    blocked = 1;
                }
                if (blocked == 0) {
                    for (i = bottom; i <= top; ++i) {
                        if ((occupant = this.board.unitAt(right, i)) == this.activeUnit) continue;
                        if (occupant != -1) {
                            blocked = 1;
                        }
                        if (this.board.terrainAt(right, i) != 100) continue;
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
                    if (this.board.terrainAt(left, i) != 100) continue;
                    return -1;
                }
                for (i = left; i <= right; ++i) {
                    if ((occupant = this.board.unitAt(i, bottom)) == this.activeUnit) continue;
                    if (occupant != -1) {
                        return -1;
                    }
                    if (this.board.terrainAt(i, bottom) != 100) continue;
                    return -1;
                }
                if (direction == 4) {
                    return 2;
                }
                return 1;
            }
            // Same row: only the straight run between the two columns is checked.
            case 3: 
            case 6: {
                for (i = left; i <= right; ++i) {
                    if ((occupant = this.board.unitAt(i, top)) == this.activeUnit) continue;
                    if (occupant != -1) {
                        return -1;
                    }
                    if (this.board.terrainAt(i, top) != 100) continue;
                    return -1;
                }
                return 1;
            }
            // Same column: only the straight run between the two rows is checked.
            case 7: 
            case 8: {
                for (i = bottom; i <= top; ++i) {
                    if ((occupant = this.board.unitAt(right, i)) == this.activeUnit) continue;
                    if (occupant != -1) {
                        return -1;
                    }
                    if (this.board.terrainAt(right, i) != 100) continue;
                    return -1;
                }
                return 2;
            }
        }
        return -1;
    }

    /**
     * Two lookups: kind 2 maps to class 1, giving range 2. kind must be 0..15, the length of
     * UNIT_CLASS.
     */
    private int getMoveRange(int unit) {
        return CLASS_MOVE[UNIT_CLASS[this.units[unit].kind]];
    }

    private void markMoveRange() {
        // Fills a diamond: for each radius r, the pairs (i, ±(r - |i|)) cover the tiles exactly r
        // steps away, so range 2 covers 13 tiles before blocking is applied, and r = 0 marks the
        // unit's own tile. A tile is marked only when checkBlock finds an L-shaped path to it.
        int centerX = this.units[this.activeUnit].x;
        int centerY = this.units[this.activeUnit].y;
        for (int r = 0; r <= CLASS_MOVE[UNIT_CLASS[this.units[this.activeUnit].kind]]; ++r) {
            for (int i = -1 * r; i <= r; ++i) {
                int j = r - this.absolute(i);
                int px = centerX + i;
                int py = centerY + j;
                if (px >= 0 && py >= 0 && px < 16 && py < 16 && this.checkBlock(px, py) != -1) {
                    this.board.setMark(px, py, 0);
                }
                // When j is 0 the mirrored tile is the same tile, so it is not checked a second
                // time.
                if (j == 0) continue;
                j *= -1;
                px = centerX + i;
                py = centerY + j;
                if (px < 0 || py < 0 || px >= 16 || py >= 16 || this.checkBlock(px, py) == -1) continue;
                this.board.setMark(px, py, 0);
            }
        }
    }

    private int stepTowardCursor() {
        // Moves activeUnit one tile toward mapCursor per call and asks checkBlock again each time,
        // so the path can change on the way. It returns 0 on arrival and 1 otherwise, including
        // when checkBlock gives -1 and the unit stays put.
        int r = this.checkBlock(this.mapCursor.x, this.mapCursor.y);
        if (r == 1) {
            if (this.mapCursor.x > this.units[this.activeUnit].x) {
                // board.remove and board.place bracket each change of x or y, so the board always
                // records the unit at its current tile.
                this.board.remove(this.units[this.activeUnit].x, this.units[this.activeUnit].y);
                ++this.units[this.activeUnit].x;
                this.board.place(this.units[this.activeUnit].x, this.units[this.activeUnit].y, this.activeUnit);
            } else if (this.mapCursor.x < this.units[this.activeUnit].x) {
                this.board.remove(this.units[this.activeUnit].x, this.units[this.activeUnit].y);
                --this.units[this.activeUnit].x;
                this.board.place(this.units[this.activeUnit].x, this.units[this.activeUnit].y, this.activeUnit);
            }
        } else if (r == 2) {
            if (this.mapCursor.y > this.units[this.activeUnit].y) {
                this.board.remove(this.units[this.activeUnit].x, this.units[this.activeUnit].y);
                ++this.units[this.activeUnit].y;
                this.board.place(this.units[this.activeUnit].x, this.units[this.activeUnit].y, this.activeUnit);
            } else if (this.mapCursor.y < this.units[this.activeUnit].y) {
                this.board.remove(this.units[this.activeUnit].x, this.units[this.activeUnit].y);
                --this.units[this.activeUnit].y;
                this.board.place(this.units[this.activeUnit].x, this.units[this.activeUnit].y, this.activeUnit);
            }
        }
        if (this.units[this.activeUnit].x == this.mapCursor.x && this.units[this.activeUnit].y == this.mapCursor.y) {
            // Only the enemy move (state 1100) changes state on arrival: action 1 (move only) goes
            // to 1300, anything else to the attack animation in 1200.
            if (this.state == 1100) {
                this.viewX = this.units[this.activeUnit].x;
                this.viewY = this.units[this.activeUnit].y;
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

    private void restoreCursor(Graphics g2, int backState) {
        // Unpacks savedCursor; e.g. 1283 gives x 3 and y 5. Moving the unit there undoes a
        // finished move (# on the action ring) and cancels one not yet started (right soft key in
        // state 400).
        this.mapCursor.x = (byte)(this.savedCursor & 0xFF);
        this.mapCursor.y = (byte)(this.savedCursor >> 8);
        // A saved (0,0) is replaced by (3,5) only once; after that originReplaced stays 1 and (0,0)
        // is used as is.
        if (this.originReplaced == 0 && this.mapCursor.x == 0 && this.mapCursor.y == 0) {
            this.mapCursor.x = 3;
            this.mapCursor.y = 5;
            this.originReplaced = 1;
        }
        // remove must run while x and y still hold the old tile, before they are overwritten.
        this.board.remove(this.units[this.activeUnit].x, this.units[this.activeUnit].y);
        this.units[this.activeUnit].x = this.mapCursor.x;
        this.units[this.activeUnit].y = this.mapCursor.y;
        this.board.place(this.units[this.activeUnit].x, this.units[this.activeUnit].y, this.activeUnit);
        this.viewX = this.mapCursor.x;
        this.viewY = this.mapCursor.y;
        this.phase = 0;
        this.state = backState;
    }

    private void updateMove(Graphics graphics) {
        System.gc();
        switch (this.phase) {
            case 0: {
                // Phase 0 marks the reachable tiles once and redraws the buffer, then falls into
                // 50, which settles on 100, where handleMoveKey reads keys.
                this.busy = true;
                this.markMoveRange();
                this.drawMap(this.bufferGraphics);
                this.drawStatusPanel(this.bufferGraphics, -1);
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
                // Phase 300 walks the unit one tile per paint with the view following it. On
                // arrival the action ring opens in state 500 with action 1 highlighted.
                int r = this.stepTowardCursor();
                this.viewX = this.units[this.activeUnit].x;
                this.viewY = this.units[this.activeUnit].y;
                this.board.clearMarks();
                this.drawMap(this.bufferGraphics);
                this.drawStatusPanel(this.bufferGraphics, this.activeUnit);
                this.drawStatusBar(graphics);
                this.action = 1;
                this.drawMapImage(graphics);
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
        // After each redraw, the status panel shows whichever unit the cursor is on, if any.
        this.cursor2 = this.board.unitAt(this.mapCursor.x, this.mapCursor.y);
        if (this.cursor2 != -1) {
            this.drawStatusPanel(this.bufferGraphics, this.cursor2);
            this.drawMapImage(graphics);
        }
        this.drawMapCursor(graphics);
    }

    private void handleMoveKey(Graphics graphics, int key) {
        switch (this.phase) {
            case 100: {
                if (Math.abs(key) == Math.abs(RIGHT_SOFT_KEY)) {
                    this.restoreCursor(graphics, 300);
                    this.board.clearMarks();
                } else if (Math.abs(key) == Math.abs(SELECT_KEY)) {
                    // A move needs the Manhattan distance within the class's move points and an
                    // L-shaped path, the same tests markMoveRange used. E.g. a class-0 unit (3
                    // points) at (3,5) may go to (5,6) but not to (5,7).
                    int dist = this.absolute(this.units[this.activeUnit].x - this.mapCursor.x) + this.absolute(this.units[this.activeUnit].y - this.mapCursor.y);
                    if (dist > CLASS_MOVE[UNIT_CLASS[this.units[this.activeUnit].kind]]) {
                        return;
                    }
                    int r = this.checkBlock(this.mapCursor.x, this.mapCursor.y);
                    if (r == -1) {
                        return;
                    }
                    this.phase = 300;
                } else if (this.moveMapCursor(key) == 1) {
                    this.drawMap(this.bufferGraphics);
                    this.drawStatusPanel(this.bufferGraphics, -1);
                    this.drawStatusBar(graphics);
                    // Shifting the view sets phase 50, so the next updateMove returns to 100 with
                    // a full redraw.
                    this.phase = 50;
                }
                this.repaint();
            }
        }
    }

    private int findStraightTarget(int endCol, int endRow, int range) {
        // Accepts the unit on the end tile only if it lies in the same row or column as
        // activeUnit, 1..range tiles away. A unit one step diagonal, at (1,1), is rejected even
        // with range 2.
        int dx = this.absolute(this.units[this.activeUnit].x - endCol);
        int dy = this.absolute(this.units[this.activeUnit].y - endRow);
        int target = this.board.unitAt(endCol, endRow);
        if (dx == 0 && dy <= range && dy != 0 && target != -1) {
            return target;
        }
        if (dy == 0 && dx <= range && dx != 0 && target != -1) {
            return target;
        }
        return -1;
    }

    private int findNearbyTarget(int endCol, int endRow, int range) {
        int dx = this.absolute(this.units[this.activeUnit].x - endCol);
        int dy = this.absolute(this.units[this.activeUnit].y - endRow);
        int target = this.board.unitAt(endCol, endRow);
        if (dx == 0 && dy <= range && dy != 0 && target != -1) {
            return target;
        }
        if (dy == 0 && dx <= range && dx != 0 && target != -1) {
            return target;
        }
        // Unlike findStraightTarget, any tile within Manhattan distance range counts, so a
        // diagonal (1,1) is accepted for range 2. The caller still checks which side the unit
        // belongs to.
        if (Math.abs(dx) + Math.abs(dy) <= range && Math.abs(dx) + Math.abs(dy) != 0 && target != -1) {
            return target;
        }
        return -1;
    }
  
  private void drawActionMenu(Graphics graphics, int selected)
  {
    String label = "";
    // The icons sit 20 px left, right, above and below a point 10 px left and 30 px above the
    // acting unit. Their positions match the direction keys that pick them in handleKey(Graphics,
    // int).
    projectTile(units[activeUnit].x, units[activeUnit].y, -10, -30);
    drawImageAt(graphics, projectedX - 20, projectedY, actionIcons[0]);
    drawImageAt(graphics, projectedX + 20, projectedY, actionIcons[1]);
    drawImageAt(graphics, projectedX, projectedY - 20, actionIcons[2]);
    drawImageAt(graphics, projectedX, projectedY + 20, actionIcons[6]);
    graphics.setFont(Font.getFont(32, 0, 8));
    // Draws the selected direction's image over the plain one already placed there: 0 below, 1
    // above, 2 left, 3 right. Any other selected leaves label empty and adds no highlight.
    switch (selected)
    {
    case 0: 
      drawImageAt(graphics, projectedX, projectedY + 20, actionIcons[7]);
      label = battleTexts[12];
      break;
    case 1: 
      drawImageAt(graphics, projectedX, projectedY - 20, actionIcons[5]);
      label = battleTexts[11];
      break;
    case 2: 
      drawImageAt(graphics, projectedX - 20, projectedY, actionIcons[3]);
      label = battleTexts[9];
      break;
    case 3: 
      drawImageAt(graphics, projectedX + 20, projectedY, actionIcons[4]);
      label = battleTexts[10];
    }
    drawOutlinedText(graphics, projectedX - 3, projectedY + 30, label);
    
    repaint();
  }
  
  private void highlightRange(int range)
  {
    // Marks tiles with value 1 for attack and skill targeting. A positive range marks only the
    // ring at exactly that distance, so callers combine calls: 1 and 2 for a two-tile reach, and
    // 0, 1 and 2 for the heal area that includes the caster.
    int x = units[activeUnit].x;
    int y = units[activeUnit].y;
    // Negative range marks a cross of reach |range|+1. For range = -2, j runs -3..3, so three
    // tiles each way.
    // j == 0 is skipped so the unit's own tile stays unmarked. Every cell is bounds-checked
    // against the 16x16 board.
    if (range < 0)
    {
      // negative range: mark a straight cross around the unit
      for (int j = range - 1; j < range * -1 + 2; j++) {
        if ((j != 0) && 
          (x + j >= 0) && (y >= 0) && (x + j < 16) && (y < 16)) {
          board.setMark(x + j, y, 1);
        }
      }
      for (int j = range - 1; j < range * -1 + 2; j++) {
        if ((j != 0) && 
          (x >= 0) && (y + j >= 0) && (x < 16) && (y + j < 16)) {
          board.setMark(x, y + j, 1);
        }
      }
    }
    else
    {
      // positive range: mark the tiles exactly range steps away (diamond outline)
      for (int j = -1 * range; j <= range; j++)
      {
        // For range 2 and j = -1, k is 1, so (x-1, y+1) and (x-1, y-1) are marked. At j = ±range,
        // k is 0 and the same tile is marked twice.
        int k = range - absolute(j);
        if ((x + j >= 0) && (y + k >= 0) && (x + j < 16) && (y + k < 16)) {
          board.setMark(x + j, y + k, 1);
        }
        if ((x + j >= 0) && (y + k * -1 >= 0) && (x + j < 16) && (y + k * -1 < 16)) {
          board.setMark(x + j, y + k * -1, 1);
        }
      }
    }
  }
  
  private void drawBattleBackdrop(Graphics graphics, int skill)
  {
    // Paints the 99 x 69 battle scene box at baseX, y 15: sky bands, copies of uiImages 0 to 2 at
    // fixed offsets and green ground strips. It is drawn into bufferGraphics once, on an
    // animation's frame 0.
    int j = 0;
    int x = baseX;
    graphics.setColor(146, 255, 255);
    graphics.fillRect(x, 15, 99, 15);
    graphics.setColor(109, 146, 0);
    graphics.fillRect(x, 75, 99, 10);
    for (j = 0; j < 10; j++) {
      graphics.drawImage(uiImages[1], x + j * 10, 76, 0);
    }
    graphics.drawImage(uiImages[2], x + 10, 17, 0);
    graphics.drawImage(uiImages[2], x + 77, 17, 0);
    graphics.drawImage(uiImages[2], x + 83, 16, 0);
    
    graphics.setColor(0);
    graphics.drawRect(x, 15, 99, 69);
    
    // The inner bands start one pixel to the right so the black outline at the box's left edge
    // stays visible.
    x++;
    graphics.setColor(219, 255, 255);
    graphics.fillRect(x, 30, 98, 10);
    graphics.setColor(109, 255, 255);
    graphics.fillRect(x, 40, 98, 10);
    graphics.setColor(255, 255, 255);
    graphics.fillRect(x, 50, 98, 6);
    
    graphics.drawImage(uiImages[2], x + 6, 34, 0);
    graphics.drawImage(uiImages[2], x + 17, 37, 0);
    graphics.drawImage(uiImages[2], x + 66, 37, 0);
    graphics.drawImage(uiImages[2], x + 77, 34, 0);
    graphics.drawImage(uiImages[2], x + 83, 33, 0);
    for (j = 0; j < 7; j++) {
      graphics.drawImage(uiImages[0], x + j * 14, 46, 0);
    }
    graphics.setColor(109, 109, 85);
    graphics.drawLine(x, 56, x + 98, 56);
    
    graphics.setColor(73, 219, 0);
    graphics.fillRect(x, 57, 98, 3);
    graphics.setColor(73, 182, 85);
    graphics.fillRect(x, 60, 98, 5);
    graphics.setColor(73, 146, 85);
    graphics.fillRect(x, 65, 98, 10);
  }

    // Draws one frame of a battle animation; elapsed is the frame counter, skill the kind of action.
    private void drawSkillFrame(Graphics g, int elapsed, int skill) {
        // Frame 0 also paints the status panel into bufferGraphics. Every frame redraws the status
        // bar and map before the translate, so those two are not shifted by offsetX/offsetY, while
        // every sprite below is.
        // With the default baseX of 10 this is 60, and all sprite positions are offsets from it.
        int x = baseX + 50;
        if (elapsed == 0) {
            drawBattleBackdrop(bufferGraphics, skill);
        }
        drawStatusBar(g);
        drawMapImage(g);
        g.translate(offsetX, offsetY);
        // loadBattleImage only reloads when activeUnit has changed, so calling it every frame is
        // cheap.
        loadBattleImage();
        // skill picks the animation. 0, 3, 4 and 19 slide the attacker in from the left. 1, 7 and
        // 8 slide it in from the right toward a target on the left. 2, 6, 10 and 11 keep both
        // still and move an effect image between them. 5 and 9 drop effects from above.
        switch (skill) {
            case 0:
            case 4:
                if (elapsed == 0) {
                    gameSpeed = 50;
                }
                if (elapsed < 5) {
                    // The attacker slides right 6 pixels a frame, from x-45 at frame 0 to x-21 at
                    // frame 4. Frame 5 draws battleImage at x-15 in its place and nudges the
                    // target 2 pixels right.
                    g.drawImage(unitImages[units[activeUnit].kind], (x - 45) + elapsed * 6, 43, 0);
                    g.drawImage(unitImages[units[targetUnit].kind], x + 15, 43, 0);
                } else if (elapsed == 5) {
                    g.drawImage(battleImage, (x - 45) + elapsed * 6, 43, 0);
                    g.drawImage(unitImages[units[targetUnit].kind], x + 15 + 2, 43, 0);
                    if (skill == 4) {
                        g.drawImage(effectImages[6], x + 17, 43, 0);
                    } else {
                        g.drawImage(hitImages[0], x + 17, 43, 0);
                        g.drawImage(hitImages[1], x + 17 + 10, 43, 0);
                        g.drawImage(hitImages[1], x + 17 + 10, 43 + 5, 0);
                    }
                } else if (elapsed < 9) {
                    g.drawImage(unitImages[units[activeUnit].kind], (x - 45 + 24) - (elapsed - 5) * 6, 43, 0);
                    g.drawImage(unitImages[units[targetUnit].kind], x + 15, 43, 0);
                    if (skill == 4) {
                        g.drawImage(effectImages[6], x + 17, 43, 0);
                    } else {
                        g.drawImage(hitImages[0], x + 17, 43, 0);
                        g.drawImage(hitImages[1], x + 17 + 10, 43, 0);
                        g.drawImage(hitImages[1], x + 17 + 10, 43 + 5, 0);
                    }
                } else {
                    g.drawImage(unitImages[units[activeUnit].kind], (x - 45 + 24) - 24, 43, 0);
                    g.drawImage(unitImages[units[targetUnit].kind], x + 15, 43, 0);
                    switch (elapsed) {
                        case 9:
                            gameSpeed = 300;
                            damage = getUnitStat(activeUnit, 2) - getUnitStat(targetUnit, 3);
                            if (skill == 4) {
                                damage = attackDamage(activeUnit, targetUnit, skill);
                            } else {
                                damage = attackDamage(activeUnit, targetUnit, skill);
                            }
                            // Exp gain is (target level - attacker level + 2) * 2 + 8, clamped to
                            // 1..20. Equal levels give 12, and an attacker three levels above the
                            // target gets 6.
                            animPhase = (units[targetUnit].exp >> 8) - (units[activeUnit].exp >> 8) + 2;
                            animPhase *= 2;
                            animPhase += 8;
                            if (animPhase > 20) {
                                animPhase = 20;
                            }
                            if (animPhase < 1) {
                                animPhase = 1;
                            }
                            units[activeUnit].exp += animPhase;
                            return;

                        case 12:
                            // Phase -1 becomes 0 because the caller adds one after this returns,
                            // so state 600 starts its dead-unit check at phase 0.
                            state = 600;
                            phase = -1;
                            return;
                    }
                    // Frames 10 and 11 show the damage number over the target before frame 12
                    // hands over.
                    drawOutlinedText(g, x + 20, 43, (new StringBuffer()).append(damage).append("").toString());
                }
                return;

            case 2:
                if (elapsed == 0) {
                    g.drawImage(unitImages[units[targetUnit].kind], x - 40, 43, 0);
                    g.drawImage(unitImages[units[activeUnit].kind], x + 15, 43, 0);
                } else {
                    gameSpeed = 50;
                    if (elapsed < 3) {
                        g.drawImage(unitImages[units[targetUnit].kind], x - 40, 43, 0);
                        g.drawImage(battleImage, x + 15, 43, 0);
                    } else if (elapsed < 8) {
                        g.drawImage(unitImages[units[targetUnit].kind], x - 40, 43, 0);
                        g.drawImage(battleImage, x + 15, 43, 0);
                        g.drawImage(effectImages[5], (x + 15) - (elapsed - 2) * 5, 53, 0);
                    } else if (elapsed < 12) {
                        g.drawImage(unitImages[units[targetUnit].kind], x - 45, 43, 0);
                        g.drawImage(unitImages[units[activeUnit].kind], x + 15, 43, 0);
                        g.drawImage(hitImages[0], x - 43, 43, 0);
                        g.drawImage(hitImages[1], x - 33, 43, 0);
                        g.drawImage(hitImages[1], x - 33, 43 + 5, 0);
                    } else {
                        g.drawImage(unitImages[units[targetUnit].kind], x - 45, 43, 0);
                        g.drawImage(unitImages[units[activeUnit].kind], x + 15, 43, 0);
                        switch (elapsed) {
                            case 12:
                                // Enemy animations are drawn by drawBattleAnim, which adds one to
                                // phase before drawing. Setting state 1300 phase 0 therefore
                                // starts the enemy's follow-up step at its own phase 0.
                                damage = attackDamage(activeUnit, targetUnit, skill);
                                return;

                            case 16:
                                state = 1300;
                                phase = 0;
                                gameSpeed = 300;
                                return;
                        }
                        drawOutlinedText(g, x - 40, 43, (new StringBuffer()).append(damage).append("").toString());
                    }
                }
                return;

            case 1:
                if (elapsed == 0) {
                    gameSpeed = 50;
                }
                if (elapsed < 6) {
                    g.drawImage(unitImages[units[targetUnit].kind], x - 45, 43, 0);
                    g.drawImage(unitImages[units[activeUnit].kind], (x + 15) - elapsed * 5, 43, 0);
                } else if (elapsed == 6) {
                    g.drawImage(unitImages[units[targetUnit].kind], x - 45, 43, 0);
                    g.drawImage(battleImage, x - 15, 43, 0);
                    // On the contact frame the attacker is replaced by battleImage at x-15,
                    // and hit marks appear over the left unit.
                    g.drawImage(hitImages[0], (x - 15) - 28, 43, 0);
                    g.drawImage(hitImages[1], x - 15 - 18, 43, 0);
                    g.drawImage(hitImages[1], x - 15 - 18, 43 + 5, 0);
                } else if (elapsed < 12) {
                    g.drawImage(unitImages[units[targetUnit].kind], x - 45, 43, 0);
                    g.drawImage(unitImages[units[activeUnit].kind], (x - 15) + (elapsed - 6) * 5, 43, 0);
                    g.drawImage(hitImages[0], (x - 15) - 28, 43, 0);
                    g.drawImage(hitImages[1], x - 15 - 18, 43, 0);
                    g.drawImage(hitImages[1], x - 15 - 18, 43 + 5, 0);
                } else {
                    g.drawImage(unitImages[units[targetUnit].kind], x - 45, 43, 0);
                    g.drawImage(unitImages[units[activeUnit].kind], x + 15, 43, 0);
                    switch (elapsed) {
                        case 12:
                            gameSpeed = 300;
                            damage = attackDamage(activeUnit, targetUnit, skill);
                            return;

                        case 15:
                            state = 1300;
                            phase = 0;
                            return;
                    }
                    drawOutlinedText(g, x - 40, 43, (new StringBuffer()).append(damage).append("").toString());
                }
                return;

            case 3:
                if (elapsed == 0) {
                    gameSpeed = 50;
                }
                if (elapsed < 5) {
                    g.drawImage(unitImages[units[activeUnit].kind], x - 45 + elapsed * 6, 43, 0);
                    g.drawImage(unitImages[units[targetUnit].kind], x + 15, 43, 0);
                } else if (elapsed == 5) {
                    g.drawImage(battleImage, (x - 45) + elapsed * 6, 43, 0);
                    g.drawImage(unitImages[units[targetUnit].kind], x + 15 + 2, 43, 0);
                    g.drawImage(hitImages[0], x + 17, 43, 0);
                    g.drawImage(hitImages[1], x + 17 + 10, 43, 0);
                    g.drawImage(hitImages[1], x + 17 + 10, 43 + 5, 0);
                } else if (elapsed < 9) {
                    g.drawImage(unitImages[units[activeUnit].kind], (x - 45 + 24) - (elapsed - 5) * 6, 43, 0);
                    g.drawImage(unitImages[units[targetUnit].kind], x + 15, 43, 0);
                    g.drawImage(hitImages[0], x + 17, 43, 0);
                    g.drawImage(hitImages[1], x + 17 + 10, 43, 0);
                    g.drawImage(hitImages[1], x + 17 + 10, 43 + 5, 0);
                } else {
                    g.drawImage(unitImages[units[activeUnit].kind], (x - 45 + 24) - 24, 43, 0);
                    g.drawImage(unitImages[units[targetUnit].kind], x + 15, 43, 0);
                    switch (elapsed) {
                        case 9:
                            repeatCount++;
                            // repeatCount cycles 1, 2, 0 across passes. The first two increments
                            // request phase 610. The third resets the counter and returns with
                            // phase unchanged.
                            if (repeatCount > 2) {
                                repeatCount = 0;
                                return;
                            }
                            // Phase 610 plus the caller's increment restarts at frame 1, so the
                            // slide is replayed. Frame 10, where damage is dealt and mp charged,
                            // is only reached on the third pass, so both happen once.
                            phase = 610;
                            return;

                        case 13:
                            state = 600;
                            phase = -1;
                            return;

                        case 10:
                            gameSpeed = 300;
                            damage = attackDamage(activeUnit, targetUnit, skill);
                            // Without the +2 used for skills 0 and 4, equal levels earn 8 exp
                            // here.
                            animPhase = (units[targetUnit].exp >> 8) - (units[activeUnit].exp >> 8);
                            animPhase *= 2;
                            animPhase += 8;
                            if (animPhase > 20) {
                                animPhase = 20;
                            }
                            if (animPhase < 1) {
                                animPhase = 1;
                            }
                            units[activeUnit].exp += animPhase;
                            return;
                    }
                    drawOutlinedText(g, x + 20, 43, (new StringBuffer()).append(damage).append("").toString());
                }
                return;

            case 5:
                if (elapsed == 0) {
                    g.drawImage(unitImages[units[activeUnit].kind], x - 40, 43, 0);
                    g.drawImage(unitImages[units[targetUnit].kind], x + 15, 43, 0);
                    gameSpeed = 50;
                } else if (elapsed < 3) {
                    g.drawImage(unitImages[units[activeUnit].kind], x - 40, 43, 0);
                    g.drawImage(unitImages[units[targetUnit].kind], x + 15, 43, 0);
                    g.drawImage(effectImages[0], x + 10, 13 + (elapsed - 3) * 5, 0);
                } else if (elapsed < 6) {
                    g.drawImage(unitImages[units[activeUnit].kind], x - 40, 43, 0);
                    g.drawImage(unitImages[units[targetUnit].kind], x + 15, 43, 0);
                    // elapsed % 2 shifts the image one pixel on alternate frames.
                    g.drawImage(effectImages[1], (x + 7) + elapsed % 2 + 5, 16, 0);
                } else {
                    g.drawImage(unitImages[units[activeUnit].kind], x - 40, 43, 0);
                    g.drawImage(unitImages[units[targetUnit].kind], x + 15, 43, 0);
                    switch (elapsed) {
                        case 6:
                            gameSpeed = 300;
                            damage = attackDamage(activeUnit, targetUnit, skill);
                            animPhase = (units[targetUnit].exp >> 8) - (units[activeUnit].exp >> 8);
                            animPhase *= 2;
                            animPhase += 8;
                            if (animPhase > 20) {
                                animPhase = 20;
                            }
                            if (animPhase < 1) {
                                animPhase = 1;
                            }
                            units[activeUnit].exp += animPhase;
                            return;

                        case 9:
                            state = 600;
                            phase = -1;
                            return;
                    }
                    drawOutlinedText(g, x + 20, 43, (new StringBuffer()).append(damage).append("").toString());
                }
                return;

            case 6:
            case 10:
            case 11:
                if (elapsed == 0) {
                    g.drawImage(unitImages[units[activeUnit].kind], x - 40, 43, 0);
                    g.drawImage(unitImages[units[targetUnit].kind], x + 15, 43, 0);
                } else {
                    gameSpeed = 50;
                    if (elapsed < 3) {
                        g.drawImage(unitImages[units[activeUnit].kind], x - 40, 43, 0);
                        g.drawImage(unitImages[units[targetUnit].kind], x + 15, 43, 0);
                    } else if (elapsed < 8) {
                        g.drawImage(unitImages[units[activeUnit].kind], x - 40, 43, 0);
                        g.drawImage(unitImages[units[targetUnit].kind], x + 15, 43, 0);
                        if (skill == 10) {
                            g.drawImage(effectImages[2], (x - 45) + elapsed * 6, 58, 0);
                        } else {
                            g.drawImage(effectImages[2], (x - 45) + elapsed * 6, 58, 0);
                        }
                    } else if (elapsed < 12) {
                        g.drawImage(unitImages[units[activeUnit].kind], x - 45, 43, 0);
                        g.drawImage(unitImages[units[targetUnit].kind], x + 15 + 2, 43, 0);
                        g.drawImage(hitImages[0], x + 17 + 10, 43, 0);
                        g.drawImage(hitImages[1], (x + 17 + 10) - 2, 43, 0);
                        g.drawImage(hitImages[1], x + 17 + 10, 43 + 5, 0);
                    } else {
                        g.drawImage(unitImages[units[activeUnit].kind], x - 45, 43, 0);
                        g.drawImage(unitImages[units[targetUnit].kind], x + 15, 43, 0);
                        switch (elapsed) {
                            case 12:
                                // Only skill 11 repeats through repeatCount. Skills 6 and 10 just
                                // hold on frame 12.
                                if (skill == 11) {
                                    repeatCount++;
                                    if (repeatCount > 2) {
                                        repeatCount = 0;
                                        return;
                                    }
                                    phase = 610;
                                }
                                return;

                            case 17:
                                state = 600;
                                phase = -1;
                                return;

                            case 13:
                                gameSpeed = 300;
                                damage = getUnitStat(activeUnit, 2) - getUnitStat(targetUnit, 3);
                                if (skill == 6) {
                                    damage = attackDamage(activeUnit, targetUnit, skill);
                                } else {
                                    damage = attackDamage(activeUnit, targetUnit, skill);
                                }
                                animPhase = (units[targetUnit].exp >> 8) - (units[activeUnit].exp >> 8) + 2;
                                animPhase *= 2;
                                animPhase += 8;
                                if (animPhase > 20) {
                                    animPhase = 20;
                                }
                                if (animPhase < 1) {
                                    animPhase = 1;
                                }
                                units[activeUnit].exp += animPhase;
                                return;
                        }
                        drawOutlinedText(g, x + 20, 43, (new StringBuffer()).append(damage).append("").toString());
                    }
                }
                return;

            case 7:
            case 8:
                if (elapsed == 0) {
                    gameSpeed = 50;
                }
                if (elapsed < 6) {
                    g.drawImage(unitImages[units[targetUnit].kind], x - 45, 43, 0);
                    g.drawImage(unitImages[units[activeUnit].kind], (x + 15) - elapsed * 5, 43, 0);
                } else if (elapsed == 6) {
                    g.drawImage(unitImages[units[targetUnit].kind], x - 45, 43, 0);
                    g.drawImage(battleImage, x - 15, 43, 0);
                    g.drawImage(hitImages[0], x - 43, 43, 0);
                    g.drawImage(hitImages[1], x - 33, 43, 0);
                    g.drawImage(hitImages[1], x - 33, 43 + 5, 0);
                } else if (elapsed < 12) {
                    g.drawImage(unitImages[units[targetUnit].kind], x - 45, 43, 0);
                    g.drawImage(unitImages[units[activeUnit].kind], (x - 15) + (elapsed - 6) * 5, 43, 0);
                    g.drawImage(hitImages[0], x - 43, 43, 0);
                    g.drawImage(hitImages[1], x - 33, 43, 0);
                    g.drawImage(hitImages[1], x - 33, 43 + 5, 0);
                } else {
                    g.drawImage(unitImages[units[targetUnit].kind], x - 45, 43, 0);
                    g.drawImage(unitImages[units[activeUnit].kind], x + 15, 43, 0);
                    switch (elapsed) {
                        case 12:
                            repeatCount++;
                            if (repeatCount > 2) {
                                repeatCount = 0;
                                return;
                            }
                            // Phase 600 is used because drawBattleAnim adds one before drawing, so
                            // the next paint shows frame 0 of the 601-based range.
                            phase = 600;
                            return;

                        case 13:
                            gameSpeed = 300;
                            if (skill == 7) {
                                damage = attackDamage(activeUnit, targetUnit, skill);
                                return;
                            }
                            damage = attackDamage(activeUnit, targetUnit, skill);
                            return;

                        case 16:
                            state = 1300;
                            phase = 0;
                            return;
                    }
                    drawOutlinedText(g, x - 40, 43, (new StringBuffer()).append(damage).append("").toString());
                }
                return;

            default:
                return;

            case 19:
                if (elapsed == 0) {
                    gameSpeed = 50;
                }
                if (elapsed < 5) {
                    g.drawImage(unitImages[units[activeUnit].kind], x - 45 + elapsed * 6, 43, 0);
                    g.drawImage(unitImages[units[targetUnit].kind], x + 15, 43, 0);
                } else if (elapsed == 5) {
                    // Frame 5 fills the scene white and draws three red rings around the target
                    // before the layered hit marks.
                    g.setColor(0xffffff);
                    g.fillRect(x - 50, 8, 99, 69);
                    g.drawImage(battleImage, (x - 45) + elapsed * 6, 43, 0);
                    g.drawImage(unitImages[units[targetUnit].kind], x + 15 + 2, 43, 0);
                    g.setColor(0xff0000);
                    g.drawArc(x + 8, 38, 35, 35, 0, 360);
                    g.drawArc(x + 7, 37, 37, 37, 0, 360);
                    g.drawArc(x + 1, 31, 50, 50, 0, 360);
                    g.drawImage(hitImages[0], x + 17, 43, 0);
                    g.drawImage(hitImages[1], x + 17 + 10, 43, 0);
                    g.drawImage(hitImages[1], x + 17 + 10, 43 + 5, 0);
                    g.drawImage(hitImages[0], x + 17 - 4, 43, 0);
                    g.drawImage(hitImages[1], (x + 17 - 4) + 10, 43, 0);
                    g.drawImage(hitImages[1], (x + 17 - 4) + 10, 43 + 3, 0);
                    g.drawImage(hitImages[0], x + 17 - 2, 43, 0);
                    g.drawImage(hitImages[1], (x + 17 - 2) + 10, 43, 0);
                    g.drawImage(hitImages[1], (x + 17 - 2) + 10, 43 + 1, 0);
                    g.drawImage(hitImages[0], x + 17, 43 - 2, 0);
                    g.drawImage(hitImages[1], x + 17 + 10, 43 - 2, 0);
                    g.drawImage(hitImages[1], x + 17 + 10, 43 + 3, 0);
                } else if (elapsed < 9) {
                    g.drawImage(unitImages[units[activeUnit].kind], (x - 45 + 24) - (elapsed - 5) * 6, 43, 0);
                    g.drawImage(unitImages[units[targetUnit].kind], x + 15, 43, 0);
                    if (skill == 4) {
                        g.drawImage(effectImages[6], x + 17, 43, 0);
                    } else {
                        g.drawImage(hitImages[0], x + 17, 43, 0);
                        g.drawImage(hitImages[1], x + 17 + 10, 43, 0);
                        g.drawImage(hitImages[1], x + 17 + 10, 43 + 5, 0);
                    }
                } else {
                    g.drawImage(unitImages[units[activeUnit].kind], (x - 45 + 24) - 24, 43, 0);
                    g.drawImage(unitImages[units[targetUnit].kind], x + 15, 43, 0);
                    switch (elapsed) {
                        case 9:
                            gameSpeed = 300;
                            damage = attackDamage(activeUnit, targetUnit, skill);
                            animPhase = (units[targetUnit].exp >> 8) - (units[activeUnit].exp >> 8) + 2;
                            animPhase *= 2;
                            animPhase += 8;
                            if (animPhase > 20) {
                                animPhase = 20;
                            }
                            if (animPhase < 1) {
                                animPhase = 1;
                            }
                            units[activeUnit].exp += animPhase;
                            return;

                        case 12:
                            state = 600;
                            phase = -1;
                            return;
                    }
                    drawOutlinedText(g, x + 20, 43, (new StringBuffer()).append(damage).append("").toString());
                }
                return;

            case 9:
                if (elapsed == 0) {
                    // Skill 9 starts with battleImage at the left position and then drops effects
                    // over the attacker's side before dealing damage on frame 6.
                    g.drawImage(battleImage, x - 40, 43, 0);
                    g.drawImage(unitImages[units[targetUnit].kind], x + 15, 43, 0);
                } else if (elapsed < 3) {
                    g.drawImage(unitImages[units[activeUnit].kind], x - 40, 43, 0);
                    g.drawImage(unitImages[units[targetUnit].kind], x + 15, 43, 0);
                    g.drawImage(effectImages[0], (x - 40) - 5, 13 + (elapsed - 3) * 5, 0);
                } else if (elapsed < 6) {
                    g.drawImage(unitImages[units[activeUnit].kind], x - 40, 43, 0);
                    g.drawImage(unitImages[units[targetUnit].kind], x + 15, 43, 0);
                    g.drawImage(effectImages[1], (x - 44) + elapsed % 2 + 5, 16, 0);
                } else {
                    g.drawImage(unitImages[units[activeUnit].kind], x - 40, 43, 0);
                    g.drawImage(unitImages[units[targetUnit].kind], x + 15, 43, 0);
                    switch (elapsed) {
                        case 6:
                            gameSpeed = 300;
                            damage = attackDamage(activeUnit, targetUnit, skill);
                            return;

                        case 9:
                            state = 1300;
                            phase = 0;
                            return;
                    }
                    drawOutlinedText(g, x + 20, 43, (new StringBuffer()).append(damage).append("").toString());
                }
                return;
        }
    }

    private int getAttackRange(int unit) {
        // findAttackCell uses this reach to choose the straight-line tile an enemy attacks from.
        if (attackTypes[units[unit].kind] == 1) {
            return 2;
        } else {
            return 1;
        }
    }

    private int drawSkillMenu(Graphics g) {
        g.setFont(Font.getFont(32, 0, 8));
        attackerHp = units[activeUnit].exp >> 8;
        // damage keeps the skill count, which handleKey(Graphics, int) uses as the row count when
        // wrapping menuIndex in phase 510.
        damage = getSkillCount(activeUnit);
        if (damage > 0) {
            drawCellFrame(g, menuX, 36, 2);
            for (int i = 0; i < damage; i++) {
                // UNIT_CLASS 3 lists from skill 2, kind 6 from skill 4, and every other kind from
                // skill 0. skillCosts has 6 entries, so getSkillCount must stay at or below 4, 2 and 6
                // respectively on those paths.
                if (UNIT_CLASS[units[activeUnit].kind] == 3 && units[activeUnit].kind != 6) {
                    // Rows are rowHeight apart starting at y 28, with the name at menuX + 30 and
                    // the cost at menuX + 88.
                    drawOutlinedText(g, menuX + 30, (rowHeight * i - 2) + 30, skillNames[2 + i]);
                    drawOutlinedText(g, menuX + 48 + 30 + 10, (rowHeight * i - 2) + 30, (new StringBuffer()).append(battleTexts[15]).append(skillCosts[2 + i]).toString());
                } else if (units[activeUnit].kind == 6) {
                    drawOutlinedText(g, menuX + 30, (rowHeight * i - 2) + 30, skillNames[4 + i]);
                    drawOutlinedText(g, menuX + 48 + 30 + 10, (rowHeight * i - 2) + 30, (new StringBuffer()).append(battleTexts[15]).append(skillCosts[4 + i]).toString());
                } else {
                    drawOutlinedText(g, menuX + 30, (rowHeight * i - 2) + 30, skillNames[i]);
                    drawOutlinedText(g, menuX + 48 + 30 + 10, (rowHeight * i - 2) + 30, (new StringBuffer()).append(battleTexts[15]).append(skillCosts[i]).toString());
                }
            }

            return 0;
        } else {
            drawFramedBox(g, 40, 60, rowHeight * 4, rowHeight + 10);
            // UNIT_CLASS 1 and 2 get one notice, and every other kind gets the other.
            if (UNIT_CLASS[units[activeUnit].kind] == 1 || UNIT_CLASS[units[activeUnit].kind] == 2) {
                drawOutlinedText(g, 40 + rowHeight, 55, battleTexts[13]);
            } else {
                drawOutlinedText(g, 40 + rowHeight, 55, battleTexts[14]);
            }
            return -1;
        }
    }

    private void drawPhase(Graphics g) {
        System.gc();
        // The phase range picks the screen. Below 300 (including -1) goes to skill effects, and
        // 300 to 699 (so 600 and 610) to the skill menu. 700 to 799 goes to attacks, 800 to 899 to
        // ranged effects, and 900 and up to magic effects.
        if (phase < 300) {
            drawSkillEffect(g);
        } else if (phase < 700) {
            drawSkillPhase(g);
        } else if (phase < 800) {
            drawAttackPhase(g);
        } else if (phase < 900) {
            drawRangedEffect(g);
        } else {
            drawMagicEffect(g);
        }
    }

  // 攻击
  private void drawSkillEffect(Graphics g) {
    // State 500 phases below 300: 0 shows the action ring, 200 the attack cursor, and 240 upward
    // the basic attack, one frame per paint.
    switch (phase) {
      case 0:
        drawStatusBar(g);
        drawMapImage(g);
        // 移动地形的位置
        g.translate(offsetX, offsetY);
        drawActionMenu(g, action);

        break;

      case 200:

        drawStatusBar(g);
        drawMapImage(g);
        // 移动地形的位置
        g.translate(offsetX, offsetY);
        // attackerHp is reused for the unit under the cursor, and drawStatusPanel shows the help
        // lines when it is -1.
        attackerHp = board.unitAt(mapCursor.x, mapCursor.y);
        drawStatusPanel(bufferGraphics, attackerHp);
        drawMapImage(g);

        drawMapCursor(g);

        break;

      default:

        // UNIT_CLASS 2 takes its effect frames from another starting offset. The frame index is
        // counted from the phase where the effect starts (240 here).
        if (UNIT_CLASS[units[activeUnit].kind] == 2) {
          drawSkillFrame(g, phase - 240, 6);
        } else {
          drawSkillFrame(g, phase - 240, 0);
        }

        phase += 1;
    }
  }

  // 技能菜单
  private void drawSkillPhase(Graphics g) {
    // Phases 500 to 699. 500 builds the skill menu, 505 to 507 hold a notice for three frames, 510
    // is the menu with its cursor, 600 picks a target, and 610 upward plays skill 3, or 11 for
    // class 2.
    switch (phase) {
      case 500:
        drawStatusBar(g);
        drawMapImage(g);
        // 移动地形的位置
        g.translate(offsetX, offsetY);
        menuIndex = 0;
        damage = 0;

        // 无可用法术
        if (drawSkillMenu(g) == -1) {
          busy = false;
          // With no usable skill, 505 counts through 506 and 507 to 508, which the code below
          // turns back into phase 0, the action ring.
          phase = 505;
        } else {
          phase = 510;
          // The cursor starts on row 0 at y 40; later frames place it at 40 + rowHeight *
          // menuIndex.
          drawImageAt(g, menuX + 10, 40, cursorImage);
        }

        return;

      case 505:
        drawStatusBar(g);
        drawMapImage(g);
        drawSkillMenu(g);

        break;

      case 506:
      case 507:

        break;

      case 510:
        drawStatusBar(g);
        drawMapImage(g);
        drawSkillMenu(g);
        drawImageAt(
          g, menuX + 10, 10 + rowHeight * menuIndex + 30,
          cursorImage
        );

        return;

      case 600:
        drawStatusBar(g);
        drawMapImage(g);
        // 移动地形的位置
        g.translate(offsetX, offsetY);
        attackerHp = board.unitAt(mapCursor.x, mapCursor.y);

        if (attackerHp != -1) {
          drawStatusPanel(bufferGraphics, attackerHp);
          drawMapImage(g);
        }

        drawMapCursor(g);

        return;

      default:
        drawStatusBar(g);

        if (UNIT_CLASS[units[activeUnit].kind] == 2) {
          drawSkillFrame(g, phase - 610, 11);
        } else {
          drawSkillFrame(g, phase - 610, 3);
        }

        phase += 1;

        return;
    }

    phase += 1;

    if (phase == 508) {
      phase = 0;
    }
  }

  // 治疗术及法术效果
  private void drawAttackPhase(Graphics g) {
    // Phases 700 to 799. 700 picks a target, and 710 upward plays skill 4, or 10 for class 2. 760
    // to 769 is the heal: four frames of the effect over the target, two idle frames, the heal on
    // 766, then state 600.
    switch (phase) {
      case 700:
        damage = 0;
        cursor2 = 1;
        drawStatusBar(g);
        drawMapImage(g);
        // 移动地形的位置
        g.translate(offsetX, offsetY);
        attackerHp = board.unitAt(mapCursor.x, mapCursor.y);

        if (attackerHp != -1) {
          drawStatusPanel(bufferGraphics, attackerHp);
          drawMapImage(g);
        }

        drawMapCursor(g);

        return;

      case 760:
      case 761:
      case 762:
      case 763: // 投射物
        drawStatusBar(g);
        drawMapImage(g);
        // 移动地形的位置
        g.translate(offsetX, offsetY);
        projectTile(
          units[targetUnit].x, units[targetUnit].y, -15, -45
        );
        g.drawImage(
          effectImages[3], projectedX + 3, projectedY + 10, 0
        );
        break;

      case 764:
      case 765:

        break;

      case 766:
        drawStatusBar(g);
        drawMapImage(g);
        // 移动地形的位置
        g.translate(offsetX, offsetY);
        cursor2 = units[targetUnit].hp;
        // menuIndex carries the heal amount, 40 or 80, and the cost charged follows from it.
        // Example: hp 100 of a 150 maximum healed by 80 is capped at 150, so cursor2, the amount
        // shown, is 50.
        units[targetUnit].hp += menuIndex;

        if (units[targetUnit].hp > getUnitStat(targetUnit, 0)) {
          units[targetUnit].hp = getUnitStat(targetUnit, 0);
        }

        cursor2 = units[targetUnit].hp - cursor2;

        if (menuIndex == 40) {
          units[activeUnit].mp -= skillCosts[2];
        } else {
          units[activeUnit].mp -= skillCosts[3];
        }

        // Every heal gives the caster 8 exp.
        units[activeUnit].exp += 8;

        // 治疗量飘字
        projectTile(
          units[targetUnit].x, units[targetUnit].y, -5, -30
        );
        drawOutlinedText(g, projectedX, projectedY, cursor2 + "");

      // Phase 766 falls through, so its increment moves it on to 767.
      case 767:
      case 768:
        phase += 1;

        return;

      case 769:
        state = 600;
        phase = 0;

        return;

      default:

        if (UNIT_CLASS[units[activeUnit].kind] == 2) {
          drawSkillFrame(g, phase - 710, 10);
        } else {
          drawSkillFrame(g, phase - 710, 4);
        }

        phase += 1;

        return;
    }

    phase += 1;
  }

  // 烈火术
  private void drawRangedEffect(Graphics g) {
    // Phases 800 to 899: 800 picks the target, and 810 upward plays skill 5.
    switch (phase) {
      case 800:
        drawStatusBar(g);
        drawMapImage(g);
        // 移动地形的位置
        g.translate(offsetX, offsetY);
        attackerHp = board.unitAt(mapCursor.x, mapCursor.y);

        if (attackerHp != -1) {
          drawStatusPanel(bufferGraphics, attackerHp);
          drawMapImage(g);
        }

        drawMapCursor(g);

        return;

      default:
        drawSkillFrame(g, phase - 810, 5);

        phase += 1;
    }
  }

  // 魔法攻击
  private void drawMagicEffect(Graphics g) {
    // Phases 900 and up: 900 picks the target, and 910 upward plays skill 19.
    switch (phase) {
      case 900:
        drawStatusBar(g);
        drawMapImage(g);
        // 移动地形的位置
        g.translate(offsetX, offsetY);
        attackerHp = board.unitAt(mapCursor.x, mapCursor.y);

        if (attackerHp != -1) {
          drawStatusPanel(bufferGraphics, attackerHp);
          drawMapImage(g);
        }

        drawMapCursor(g);

        return;

      default:
        drawSkillFrame(g, phase - 910, 19);

        phase += 1;
    }
  }

  private void handleKey(Graphics g, int code) {
    int row;
    int t;

    // Keys for state 500, switched on the same phases as drawPhase. Each targeting phase moves the
    // cursor with the direction keys and cancels back to the ring with 7 or the right soft key. On
    // 5 it checks range and side, clears the marks and starts the animation phase.
    switch (phase) {
      case 0://选择角色
        switch (code) {
          case SELECT_KEY:
          case KEY_NUM5: // 5
            switch (action) {
              case 0: // 菜单
                // Item use switches to state 700 with phase still 0, so after the item animation
                // state 600 starts at phase 0.
                openItemMenu();

                break;

              case 1:
                // Wait goes straight to the end-of-action step: state 600 phase 200 checks for a
                // level-up and marks the unit done.
                state = 600;
                phase = 200;
                busy = false; //变无操作

                break;

              case 2:
                phase = 200;
                // Attack shows the one-tile ring, plus the two-tile ring for class 2, matching the
                // reach tested when 5 is pressed in phase 200.
                highlightRange(1);

                if (UNIT_CLASS[units[activeUnit].kind] == 2) {
                  highlightRange(2);
                }

                drawMap(bufferGraphics);
                drawStatusPanel(bufferGraphics, -1);

                break;

              case 3: // 法术菜单
                phase = 500;
            }

            super.repaint();

            return;

          case KEY_POUND: // #
            // # undoes the move: restoreCursor puts the unit back on savedCursor and returns to
            // state 300, and the direction switch below still runs.
            restoreCursor(g, 300);

            break;
        }

        switch (super.getGameAction(code)) {
          //方向键
          case Canvas.UP:
            action = 1;

            break;

          case Canvas.LEFT:
            action = 2;

            break;

          case Canvas.RIGHT:
            action = 3;

            break;

          case Canvas.DOWN: // 菜单
            action = 0;
        }

        super.repaint();

        return;

      case 600:

        switch (code) {
          case SELECT_KEY: // 5
          case KEY_NUM5:

            //找对象
            if (UNIT_CLASS[units[activeUnit].kind] == 3
                && units[activeUnit].kind != 6) {
              // 我方
              targetUnit = board.unitAt(mapCursor.x, mapCursor.y);

              if (targetUnit > -1 && units[targetUnit].kind < heroCount) {
                // A heal needs a target from index range below heroCount within Manhattan
                // distance 2 (t < 3) of the caster. Otherwise the key is ignored and the phase
                // stays.
                t =
                  absolute(mapCursor.x - units[activeUnit].x)
                  + absolute(mapCursor.y - units[activeUnit].y);

                if (t < 3) {
                  phase = 760;
                  board.clearMarks();
                  // menuIndex now holds the first heal amount, applied on phase 766.
                  menuIndex = 40;
                  busy = false;
                }
              }
            } else {
              // 敌方
              targetUnit = findStraightTarget(mapCursor.x, mapCursor.y, 1);

              //判断是否可攻击
              if (targetUnit != -1) {
                // A target with type below heroCount is treated as the own side, so the
                // attack is refused and the phase stays at 600.
                if (units[targetUnit].kind >= heroCount) {
                  // Phase 610 is frame 0 of the skill animation in drawSkillPhase: skill 3, or 11
                  // for class 2.
                  phase = 610;
                  board.clearMarks();
                  busy = false;
                } else {
                  return;
                }
              }
            }

            return;

          case RIGHT_SOFT_KEY:

          case 7:
            phase = 0;
            board.clearMarks();
            // Cancelling recentres the view on the acting unit and redraws the buffer without the
            // marks.
            viewX = units[activeUnit].x;
            viewY = units[activeUnit].y;
            drawMap(bufferGraphics);
            drawStatusPanel(bufferGraphics, activeUnit);

            break;

          default:
            if (moveMapCursor(code) == 1) {
              drawMap(bufferGraphics);
              drawStatusPanel(bufferGraphics, -1);
              drawStatusBar(g);
            }
        }

        super.repaint();

        return;

      // 法术菜单选择
      case 510:
        super.repaint();

        switch (super.getGameAction(code)) {
          case Canvas.UP:

            // Up and down wrap within the rows drawSkillMenu counted; with two skills, up from row
            // 0 gives row 1.
            row = menuIndex - 1;

            if (row < 0) {
              row = damage - 1;
            }

            menuIndex = row;

            break;

          case Canvas.DOWN:

            row = menuIndex + 1;

            if (row == damage) {
              row = 0;
            }

            menuIndex = row;

            break;

          default:
            if (Math.abs(code) == Math.abs(SELECT_KEY)) {
              switch (menuIndex) {
                case 0:

                  // Row 0: healers (class 3 other than kind 6) pick anyone within two tiles,
                  // themselves included, in phase 600. Kind 6 attacks within two tiles in phase
                  // 700, and the others strike one tile away in phase 600.
                  if (UNIT_CLASS[units[activeUnit].kind] == 3
                      && units[activeUnit].kind != 6) {
                    phase = 600;
                    highlightRange(0);
                    highlightRange(1);
                    highlightRange(2);
                  } else {
                    if (units[activeUnit].kind == 6) {
                      phase = 700;
                      highlightRange(1);
                      highlightRange(2);
                    } else {
                      phase = 600;
                      highlightRange(1);
                    }
                  }

                  drawMap(bufferGraphics);
                  drawStatusPanel(bufferGraphics, -1);

                  break;

                case 1:

                  // Row 1: the second heal in phase 700, kind 6's three-tile attack in 800, or for
                  // the others the straight reach-two cross of phase 900.
                  if (UNIT_CLASS[units[activeUnit].kind] == 3
                      && units[activeUnit].kind != 6) {
                    phase = 700;
                    highlightRange(0);
                    highlightRange(1);
                    highlightRange(2);
                  } else {
                    if (units[activeUnit].kind == 6) {
                      phase = 800;
                      highlightRange(1);
                      highlightRange(2);
                      highlightRange(3);
                    } else {
                      phase = 900;
                      highlightRange(-1);
                    }
                  }

                  drawMap(bufferGraphics);
                  drawStatusPanel(bufferGraphics, -1);

                  break;

                case 2:
                  highlightRange(-2);
                  phase = 800;
                  drawMap(bufferGraphics);
                  drawStatusPanel(bufferGraphics, -1);

                  break;

                default:
                  return;
              }
            } else {
              if (code == KEY_POUND) {
                phase = 0;
                super.repaint();

                return;
              }
            }
        }

        return;

      // 攻击
      case 200:

        switch (code) {
          case SELECT_KEY:
          case KEY_NUM5:

            // Units whose UNIT_CLASS is 2 reach two cells. All others reach one.
            if (UNIT_CLASS[units[activeUnit].kind] == 2) {
              t = 2;
            } else {
              t = 1;
            }

            targetUnit = findNearbyTarget(mapCursor.x, mapCursor.y, t);

            if (targetUnit != -1) {
              if (units[targetUnit].kind < heroCount) {
                return;
              } else {
                // Phase 240 starts the basic attack frames in drawSkillEffect, drawn from the
                // unit's current map position.
                phase = 240;
                board.clearMarks();
                drawMap(bufferGraphics);
                drawStatusPanel(bufferGraphics, activeUnit);
                busy = false;
              }
            }

            return;

          case RIGHT_SOFT_KEY:

          case 7:
            phase = 0;
            board.clearMarks();
            viewX = units[activeUnit].x;
            viewY = units[activeUnit].y;
            drawMap(bufferGraphics);
            drawStatusPanel(bufferGraphics, activeUnit);
            super.repaint();

            return;

          default:
            if (moveMapCursor(code) == 1) {
              drawMap(bufferGraphics);
              drawStatusPanel(bufferGraphics, -1);
              drawStatusBar(g);
            }
        }

        super.repaint();

        return;

      case 700:

        switch (code) {
          case SELECT_KEY:
          case KEY_NUM5:

            if (UNIT_CLASS[units[activeUnit].kind] == 3
                && units[activeUnit].kind != 6) {
              targetUnit = board.unitAt(mapCursor.x, mapCursor.y);

              if (targetUnit == -1) {
                return;
              }

              // The second heal uses the same side and distance tests as the first and sets the
              // amount to 80.
              if ((targetUnit != -1) && (units[targetUnit].kind < heroCount)) {
                //确保一定距离内
                t =
                  absolute(mapCursor.x - units[activeUnit].x)
                  + absolute(mapCursor.y - units[activeUnit].y);

                if (t < 3) {
                  busy = false;
                  phase = 760;
                  board.clearMarks();
                  menuIndex = 80;

                  return;
                }
              }
            } else {
              // Non-healers in phase 700 hit a unit of kind heroCount or above within two tiles;
              // 710 starts the animation.
              targetUnit = findNearbyTarget(mapCursor.x, mapCursor.y, 2);

              if ((targetUnit != -1)
                  && (units[targetUnit].kind >= heroCount)) {
                busy = false;
                phase = 710;
                board.clearMarks();
              }

              return;
            }

            return;

          case RIGHT_SOFT_KEY:

          case 7:
            phase = 0;
            board.clearMarks();
            viewX = units[activeUnit].x;
            viewY = units[activeUnit].y;
            drawMap(bufferGraphics);
            drawStatusPanel(bufferGraphics, activeUnit);
            super.repaint();

            return;

          default:
            if (moveMapCursor(code) == 1) {
              drawMap(bufferGraphics);
              drawStatusPanel(bufferGraphics, -1);
              drawStatusBar(g);
            }
        }

        super.repaint();

        return;

      // 烈火术
      case 800:

        switch (code) {
          case SELECT_KEY:
          case KEY_NUM5:
            // Phase 800 reaches three tiles by Manhattan distance.
            targetUnit = findNearbyTarget(mapCursor.x, mapCursor.y, 3);

            if ((targetUnit != -1) && (units[targetUnit].kind >= heroCount)) {
              phase = 810;
              board.clearMarks();
              busy = false;
            }

            return;

          case RIGHT_SOFT_KEY:

          case 7:
            phase = 0;
            board.clearMarks();
            viewX = units[activeUnit].x;
            viewY = units[activeUnit].y;
            drawMap(bufferGraphics);
            drawStatusPanel(bufferGraphics, activeUnit);
            super.repaint();

            return;

          default:
            if (moveMapCursor(code) == 1) {
              drawMap(bufferGraphics);
              drawStatusPanel(bufferGraphics, -1);
              drawStatusBar(g);
            }
        }

        super.repaint();

        return;

      // 魔法攻击
      case 900:

        switch (code) {
          case SELECT_KEY:
          case KEY_NUM5:
            // Phase 900 needs a straight line of up to two tiles.
            targetUnit = findStraightTarget(mapCursor.x, mapCursor.y, 2);

            if ((targetUnit != -1) && (units[targetUnit].kind >= heroCount)) {
              phase = 910;
              board.clearMarks();
              busy = false;
            }

            return;

          case RIGHT_SOFT_KEY:

          case 7:
            phase = 0;
            board.clearMarks();
            viewX = units[activeUnit].x;
            viewY = units[activeUnit].y;
            drawMap(bufferGraphics);
            drawStatusPanel(bufferGraphics, activeUnit);
            super.repaint();

            return;

          default:
            if (moveMapCursor(code) == 1) {
              drawMap(bufferGraphics);
              drawStatusPanel(bufferGraphics, -1);
              drawStatusBar(g);
            }
        }

        super.repaint();

        return;
    }
  }

  // 查找生命值耗尽的单位
  private int findDeadUnit() {
    // This scans the first unitCount (25) slots, so units must hold at least that many entries.
    for (int t = 0; t < unitCount; t++) {
      if (units[t].visible) {
        if (units[t].hp <= 0) {
          // Returns the lowest such index. The callers loop back to phase 0 after each removal, so
          // several dead units are removed one per pass.
          return t;
        }
      }
    }

    return -1;
  }

  // 查找对方阵营中未行动的单位
  private int findUnitOfOtherTeam(int team) {
    // Returns the first visible unit whose team bits, (flags & 12) >> 2, differ from team and
    // whose low two bits are 0, meaning not yet marked done. Returns -1 when there is none.
    for (int i = 0; i < unitCount; i++) {
      if (units[i].visible) {
        if (((units[i].flags & 12) >> 2) != team) {
          if ((units[i].flags & 3) == 0) {
            return i;
          }
        }
      }
    }

    return -1;
  }

  private void updateUnitAction(Graphics g) {
    // State 600, after a player unit acts. It removes dead units one at a time with a blink,
    // awards kill exp and plays any level-up. It then marks the unit done and decides whether the
    // chapter is won, the player moves again, or the enemy turn begins.
    switch (phase) {
      case 0:
        damage = findDeadUnit();

        if (damage == -1) {
          phase = 200;
        } else {
          phase = 150;
        }

        drawMap(bufferGraphics);
        drawStatusPanel(bufferGraphics, -1);
        drawStatusBar(g);
        drawMapImage(g);

        return;

      case 150:
      case 151:
      case 152:
      case 153:
        g.translate(offsetX, offsetY);

        // 闪烁
        units[damage].visible = phase % 2 == 0;

        phase += 1;
        drawMap(bufferGraphics);
        drawStatusPanel(bufferGraphics, -1);
        drawStatusBar(g);
        drawMapImage(g);

        return;

      case 154:
        g.translate(offsetX, offsetY);

        // 移除单位，根据等级差计算获得的经验值
        units[damage].visible = false;
        board.remove(units[damage].x, units[damage].y);
        // The old damage, the dead unit's index, is read before it is overwritten. Example: target
        // level 4 and attacker level 2 give 12 + 10 = 22 exp. A negative result becomes 1, while
        // exactly 0 stays 0.
        damage = 12 + 5 * ((units[damage].exp >> 8) - (units[activeUnit].exp >> 8));

        if (damage > 50) {
          damage = 50;
        }

        if (damage < 0) {
          damage = 1;
        }

        units[activeUnit].exp += damage;

        phase += 1;
        drawMap(bufferGraphics);
        drawStatusPanel(bufferGraphics, -1);
        drawStatusBar(g);
        drawMapImage(g);

        return;

      case 155:
        phase = 0;
        drawMap(bufferGraphics);
        drawStatusPanel(bufferGraphics, -1);
        drawStatusBar(g);
        drawMapImage(g);

        return;

      case 160:
        gameSpeed = 50;

      case 161:
      case 162:
      case 163:
      case 164: // 升级动画

        drawStatusBar(g);
        drawMapImage(g);
        // 移动地形的位置
        g.translate(offsetX, offsetY);
        projectTile(units[activeUnit].x, units[activeUnit].y, -10, -30);
        // flashImage rises one pixel per frame over the five frames 160 to 164.
        g.drawImage(flashImage, projectedX, projectedY - (phase - 160), 0);

        if (phase == 164) {
          phase = 200;
          // Back to 200, which checks the points again, now 0, before moving on.
          gameSpeed = 300;

          return;
        }

        phase += 1;

        return;

      case 200:

        // A level-up comes at 100 points: exp 0x026E (level 2, 110) becomes 0x036E, and the mask
        // leaves 0x0300, so the extra 10 points are dropped. hp and mp refill to the new maxima.
        if ((units[activeUnit].exp & 255) >= 100) {
          phase = 160;
          units[activeUnit].exp += 256;
          units[activeUnit].exp &= 65280;
          units[activeUnit].hp = getUnitStat(activeUnit, 0);
          units[activeUnit].mp = getUnitStat(activeUnit, 1);
        } else {
          // The scan looks for any visible unit with team bits 0. If none remain, state 1500 phase
          // 0 pays the stage reward and the chapter is won.
          damage = 0;

          while (damage < unitCount) {
            // 查找存活的我方单位
            if (units[damage].visible) {
              if ((units[damage].flags & 12) == 0) {
                break;
              }
            }

            damage += 1;
          }

          if (damage == unitCount) {
            state = 1500;
            phase = 0;
          } else {
            // 标记为已行动
            units[activeUnit].flags = units[activeUnit].flags & 0xfffc | 0x1;

            // Once every unit outside team 0 has acted, phase 300 hands over to the enemy turn in
            // state 1000. Otherwise the player picks the next unit in state 300.
            if (findUnitOfOtherTeam(0) == -1) {
              phase = 300;
            } else {
              state = 300;
              phase = 0;
              super.repaint();
            }
          }
        }

        drawStatusBar(g);
        drawMapImage(g);

        return;

      case 300:
        drawStatusBar(g);
        drawMapImage(g);
        state = 1000;
        phase = 0;

        return;

      default:

        return;
    }
  }

  private void selectNextUnit(Graphics g) {
    // State 1000 picks the next enemy to act and the hero it goes after.
    switch (phase) {
      case 0:
        // 隐藏光标
        mapCursor.visible = false;
        phase = 3;

      case 3:
        activeUnit = findUnitOfOtherTeam(1);

        // No unacted unit outside team 1 ends the round: state 1300 phase 300 clears every done
        // bit and returns control to the player.
        if (activeUnit == -1) {
          phase = 300;
          state = 1300;
          activeUnit = 0;

          return;
        }

        mapCursor.x = units[activeUnit].x;
        mapCursor.y = units[activeUnit].y;
        viewX = mapCursor.x;
        viewY = mapCursor.y;
        action = 2;
        drawMap(bufferGraphics);
        drawStatusPanel(bufferGraphics, activeUnit);
        drawStatusBar(g);
        drawMapImage(g);
        phase = 200;

      case 200:
        targetUnit = -1;
        menuIndex = 0;
        // animPhase starts at 1000 as the best distance so far, and menuIndex holds each
        // candidate's distance. Only a strictly smaller distance wins, so ties keep the lower
        // index.
        animPhase = 1000;
        cursor2 = 0;

        // 查找距离最近的目标单位
        while (cursor2 < heroCount) {
          // Only indices below heroCount with nonzero team bits are considered, and the unit
          // itself is skipped.
          if (units[cursor2].visible && (cursor2 != activeUnit)) {
            if ((units[cursor2].flags & 12) != 0) {
              menuIndex =
                absolute(units[cursor2].x - units[activeUnit].x)
                + absolute(units[cursor2].y - units[activeUnit].y);

              if (animPhase > menuIndex) {
                animPhase = menuIndex;
                targetUnit = cursor2;
              }
            }
          }

          cursor2 += 1;
        }

        // No hero left to target means the player has lost: state 1500 phase 100 shows the
        // game-over screen.
        if (targetUnit == -1) {
          state = 1500;
          phase = 100;
        } else {
          state = 1100;
          phase = 0;
        }

        drawStatusBar(g);
        drawMapImage(g);
    }
  }

  private int findAttackCell(int selectedAction) {
    // Chooses where the enemy moves and points mapCursor at it. damage receives the mover's move
    // points, which updateEnemyTurn uses as the step budget. Returns 3 for a waypoint when the
    // target is far, 2 for a tile beside the target when selectedAction is 1, 1 for a tile exactly
    // getAttackRange away in a straight line, or -1.
    int dx = units[targetUnit].x - units[activeUnit].x;
    int dy = units[targetUnit].y - units[activeUnit].y;

    damage = getMoveRange(activeUnit);

    // "Far" means more than move points plus 2 tiles away. E.g. with move 3, a unit at (12,7) and
    // a target at (3,5) are 11 apart, which exceeds 5, so the search starts at the midpoint (7,6).
    if ((absolute(dx) + absolute(dy)) > damage + 2) {
      action = 1;

      int midX = (units[targetUnit].x + units[activeUnit].x) / 2;
      int midY = (units[targetUnit].y + units[activeUnit].y) / 2;

      // The midpoint and then six neighbours are tried in a fixed order; the first with an
      // L-shaped path becomes the waypoint.
      if (checkBlock(midX, midY) != -1) {
        mapCursor.x = (byte) midX;
        mapCursor.y = (byte) midY;

        return 3;
      }

      if (checkBlock(midX, midY + 1) != -1) {
        mapCursor.x = (byte) midX;
        mapCursor.y = (byte) (midY + 1);

        return 3;
      }

      if (checkBlock(midX + 1, midY) != -1) {
        mapCursor.x = (byte) (midX + 1);
        mapCursor.y = (byte) midY;

        return 3;
      }

      if (checkBlock(midX - 1, midY) != -1) {
        mapCursor.x = (byte) (midX - 1);
        mapCursor.y = (byte) midY;

        return 3;
      }

      if (checkBlock(midX, midY - 1) != -1) {
        mapCursor.x = (byte) midX;
        mapCursor.y = (byte) (midY - 1);

        return 3;
      }

      if (checkBlock(midX + 1, midY + 1) != -1) {
        mapCursor.x = (byte) (midX + 1);
        mapCursor.y = (byte) (midY + 1);

        return 3;
      }

      if (checkBlock(midX - 1, midY - 1) != -1) {
        mapCursor.x = (byte) (midX - 1);
        mapCursor.y = (byte) (midY - 1);

        return 3;
      }
    }

    // Tiles beside the target are tried right, left, below and above, in that order.
    if (selectedAction == 1) {
      dx = units[targetUnit].x + 1;
      dy = units[targetUnit].y;

      if (checkBlock(dx, dy) != -1) {
        mapCursor.x = (byte) dx;
        mapCursor.y = (byte) dy;

        return 2;
      }

      dx = units[targetUnit].x - 1;
      dy = units[targetUnit].y;

      if (checkBlock(dx, dy) != -1) {
        mapCursor.x = (byte) dx;
        mapCursor.y = (byte) dy;

        return 2;
      }

      dx = units[targetUnit].x;
      dy = units[targetUnit].y + 1;

      if (checkBlock(dx, dy) != -1) {
        mapCursor.x = (byte) dx;
        mapCursor.y = (byte) dy;

        return 2;
      }

      dx = units[targetUnit].x;
      dy = units[targetUnit].y - 1;

      if (checkBlock(dx, dy) != -1) {
        mapCursor.x = (byte) dx;
        mapCursor.y = (byte) dy;

        return 2;
      }
    }

    // These are cells exactly getAttackRange away in a straight line, tried in the same order and
    // returning 1. A cell counts when checkBlock is not -1, and -1 means no cell was found.
    int range = getAttackRange(activeUnit);
    dx = units[targetUnit].x + range;
    dy = units[targetUnit].y;

    if (checkBlock(dx, dy) != -1) {
      mapCursor.x = (byte) dx;
      mapCursor.y = (byte) dy;

      return 1;
    }

    dx = units[targetUnit].x - range;
    dy = units[targetUnit].y;

    if (checkBlock(dx, dy) != -1) {
      mapCursor.x = (byte) dx;
      mapCursor.y = (byte) dy;

      return 1;
    }

    dx = units[targetUnit].x;
    dy = units[targetUnit].y + range;

    if (checkBlock(dx, dy) != -1) {
      mapCursor.x = (byte) dx;
      mapCursor.y = (byte) dy;

      return 1;
    }

    dx = units[targetUnit].x;
    dy = units[targetUnit].y - range;

    if (checkBlock(dx, dy) != -1) {
      mapCursor.x = (byte) dx;
      mapCursor.y = (byte) dy;

      return 1;
    }

    return -1;
  }

  private void updateEnemyTurn(Graphics g) {
    // State 1100. Phase 0 chooses a plan from findAttackCell, and phase 300 walks one tile per
    // paint. Plan 1 just moves and ends in state 1300. Plans 2, 4 and 5 end in state 1200, where
    // drawBattleAnim maps them to phases 200, 600 and 700.
    switch (phase) {
      case 0:

        if (units[activeUnit].kind > 4) {
          if (units[activeUnit].kind < heroCount) {

            if (units[activeUnit].mp > 30) {

              if (randomInRange(0, 12) % 3 != 0) {
                if (units[activeUnit].exp >> 8 > 2) {
                  if (units[activeUnit].kind == 4) {
                    attackerHp = findAttackCell(1);

                    if (attackerHp == -1) {
                      phase = 0;
                      state = 1300;

                      return;
                    }

                    if (attackerHp == 3) {
                      phase = 300;
                      action = 1;
                    } else {
                      phase = 300;
                      action = 5;
                    }

                    return;
                  }
                }
              }
            }

            // 攻击
            if (units[activeUnit].mp > 30) {

              // Kinds 5 to 8 with more than 30 mp may roll for a skill: randomInRange(0, 12) gives
              // 0 to 11, and the six odd values take the skill branch.
              if (randomInRange(0, 12) % 2 != 0) {
                attackerHp = findAttackCell(0);

                if (attackerHp == -1) {
                  state = 1300;
                  phase = 0;

                  return;
                }

                if (attackerHp == 3) {
                  phase = 300;
                  action = 1;
                } else {
                  phase = 300;
                  action = 4;
                }

                return;
              }
            }

            // 移动
            attackerHp = findAttackCell(0);

            if (attackerHp == -1) {
              state = 1300;
              phase = 0;

              return;
            }

            if (attackerHp == 3) {
              phase = 300;
              action = 1;
            } else {
              phase = 300;
              action = 2;
            }

            return;
          }
        }

        // Other kinds always plan a plain attack, or only a move when the target is far. If no
        // tile is found, the unit skips to state 1300.
        action = findAttackCell(0);

        if (action == -1) {
          phase = 200;
          state = 1300;

          return;
        }

        if (action == 3) {
          action = 1;
          phase = 300;
        } else {
          phase = 300;
          action = 2;
        }

        return;

      // 行动中
      case 300:
        int t = stepTowardCursor();

        viewX = units[activeUnit].x;
        viewY = units[activeUnit].y;
        drawMap(bufferGraphics);
        drawStatusPanel(bufferGraphics, activeUnit);
        drawStatusBar(g);
        drawMapImage(g);

        // damage counts the step budget down while stepTowardCursor reports 1 (not yet arrived, or
        // blocked). At 0 the move ends in state 1300 without an attack, so a unit with 3 move
        // points gets four stepping frames.
        if (t == 1) {
          if (damage <= 0) {
            phase = 0;
            state = 1300;
          } else {
            damage -= 1;
          }
        }
    }
  }
	
    private final void drawBattleAnim(Graphics g)
    {
        // State 1200, entered when an enemy arrives. phase is raised before use, so 0 becomes 1
        // and action maps it to an animation start (200, 600 or 700), or ends the step for action
        // 1. Frames are phase minus 201, 601, 701 or 801, so the first frame drawn is 0.
        phase++;
        if(phase < 100)
        {
            drawMapImage(g);
            switch(action)
            {
                case 1:
                    state = 1300;
                    phase = 0;
                    return;

                case 2:
                    phase = 200;
                    return;
				
                case 4:
                    phase = 600;
                    return;
					
                case 5:
                    phase = 700;
                    return;
            }
        }
        if(phase < 300)
        {
            if(UNIT_CLASS[units[activeUnit].kind] == 2)
                drawSkillFrame(g, phase - 201, 2);
            else
                drawSkillFrame(g, phase - 201, 1);
        }
        else
        if(phase < 700)
            drawSkillFrame(g, phase - 601, 7);
        else
        if(phase < 800)
            drawSkillFrame(g, phase - 701, 8);
        else
            drawSkillFrame(g, phase - 801, 9);
    }
    private final void updateBattleStep(Graphics g)
    {
        // State 1300, after an enemy acts. It removes dead units with the same blink as
        // updateUnitAction, but without exp, then marks the enemy done. It either moves to the
        // next enemy or, when none is left, clears all done bits and starts the player's round.
        switch(phase)
        {
        case 0:
            damage = findDeadUnit();
            if(damage == -1)
                phase = 200;
            else
            	phase = 150;
            drawMap(bufferGraphics);
    	    drawStatusPanel(bufferGraphics, -1);
    	    drawStatusBar(g);
    	    drawMapImage(g);
        break;

        case 150:
        case 151:
        case 152:
        case 153:
            g.translate(offsetX, offsetY);
            // the unit blinks for a few frames before it leaves the board
            units[damage].visible = phase % 2 == 0;
            phase++;
            drawMap(bufferGraphics);
    	    drawStatusPanel(bufferGraphics, -1);
    	    drawStatusBar(g);
    	    drawMapImage(g);
            break;

        case 154:
            units[damage].visible = false;
            board.remove(units[damage].x, units[damage].y);
            drawMap(bufferGraphics);
    	    drawStatusPanel(bufferGraphics, -1);
    	    drawStatusBar(g);
    	    drawMapImage(g);
            phase = 0;
            break;

        case 200:
            // Low bits set to 1 mark this enemy done, so findUnitOfOtherTeam skips it.
            units[activeUnit].flags = units[activeUnit].flags & 0xfffc | 1;
            // When findUnitOfOtherTeam(1) finds nothing, the units marked visible lose their
            // two low flag bits in phase 300 and control returns to state 300.
            if(findUnitOfOtherTeam(1) == -1)
            {
                phase = 300;
                break;
            }
            // Phase 3 skips hiding the cursor, which phase 0 of selectNextUnit already did for
            // this turn.
            phase = 3;
            state = 1000;
            break;

        case 300:
            // cursor2 is the loop index, so it equals unitCount when this loop ends.
            for(cursor2 = 0; cursor2 < unitCount; cursor2++)
                if(units[cursor2].visible)
                    units[cursor2].flags = units[cursor2].flags & 0xfffc;

            state = 300;
            phase = 0;
            break;
        }
    }
    private final void drawBattleResult(Graphics g)
    {
        // State 1500. Phases 0 to 4 are the victory sequence, and 100 or 200 is the game-over
        // screen, which waits for a key in keyPressed.
        Font font = Font.getFont(32, 0, 8);
        g.setFont(font);
        switch(phase)
        {
        default:
            return;

        case 4:
            // Phase 4 goes to state 200, which sets the next chapter's intro phase (chapter + 2) *
            // 100.
            state = 200;
            phase = 0;
            return;

        case 100: 
        case 200: 
            g.translate(offsetX, offsetY);
            clearScreen(g);
			
            drawOutlinedText(g, 37, (getHeight() - 7) / 2 - 20, battleTexts[18]);
			
                drawOutlinedText(g, 10, getHeight() - 35 - 20, battleTexts[19]);
                drawOutlinedText(g, 10, getHeight() - 35, battleTexts[20]);
            try
            {
                // The sleep holds the paint call for two seconds on each game-over frame.
                Thread.sleep(2000L);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            return;
			
        case 0:
            // The reward for the chapter just won is paid before chapter advances; winning chapter
            // 1 adds 1000 gold and sets chapter to 2.
            addStageReward();
            chapter++;
            busy = false;
        case 1:
        case 2:
        case 3:
            // After chapter 6 the counter is 7, so no victory box is drawn, and phase 4 leads
            // through state 200 to phase 900, the ending text.
            if(chapter < 7)
            {		
                drawMapImage(g);
			    g.translate(offsetX, offsetY);
                drawFramedBox(g, 1, 22, 125, 40);
                drawOutlinedText(g, 35, 14, battleTexts[16]);
                drawOutlinedText(g, 5, 34, battleTexts[17]);
                try
                {
                    Thread.sleep(2000L);
                }
                catch(Exception exception1)
                {
                    exception1.printStackTrace();
                }
            }
        break;
        }
        try
        {
            // Phase 0 waits four more seconds on top of the two above.
            if(phase == 0)
                Thread.sleep(4000L);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        phase++;
    }
    /**
     * The stat is 0 HP, 1 MP, 2 attack, 3 defence; any other stat returns 0.
     * kind must be below 15, the length of the stat tables.
     */
    private final int getUnitStat(int unit, int stat)
    {
        switch(stat)
        {
        default:
            return 0;

        case 0:
            switch(units[unit].kind)
            {

            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // HP is BASE_HP plus the level byte (level >> 8) times GROWTH_HP, e.g.
                // kind 0 at level 0x0300 gives 120 + 3 * 20 = 180; the low byte of level plays no
                // part, and every kind branch gives the same result.
                return BASE_HP[units[unit].kind] + (units[unit].exp >> 8) * GROWTH_HP[units[unit].kind];

            case 10:
            case 11:
            case 12:
                return BASE_HP[units[unit].kind] + (units[unit].exp >> 8) * GROWTH_HP[units[unit].kind];

            default:
                return BASE_HP[units[unit].kind] + (units[unit].exp >> 8) * GROWTH_HP[units[unit].kind];


            }
		
		case 1:
			 switch(units[unit].kind)
            {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
				// Kind 1 at level 0x0200 gives 150 + 2 * 25 = 200; kinds whose BASE_MP and
				// GROWTH_MP entries are 0 always get 0 here.
				return BASE_MP[units[unit].kind] + (units[unit].exp >> 8) * GROWTH_MP[units[unit].kind];
            
            case 10:
            case 11:
            case 12:
                return BASE_MP[units[unit].kind] + (units[unit].exp >> 8) * GROWTH_MP[units[unit].kind];

            default:
                return BASE_MP[units[unit].kind] + (units[unit].exp >> 8) * GROWTH_MP[units[unit].kind];
            }

		case 2:
			 switch(units[unit].kind)
            {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
				// Attack adds itemValues of the weapon id; e.g. kind 5 at level 2 with a weapon
				// worth 8 has 40 + 2 * 5 + 8 = 58.
				return (BASE_ATTACK[units[unit].kind] + (units[unit].exp >> 8) * GROWTH_ATTACK[units[unit].kind]) + itemValues[units[unit].weapon];

            default:
                return (BASE_ATTACK[units[unit].kind] + (units[unit].exp >> 8) * GROWTH_ATTACK[units[unit].kind]) + itemValues[units[unit].weapon];
            }
		case 3:
			 switch(units[unit].kind)
            {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // Same pattern as the attack stat, but with the defence tables and itemValues at
                // the armor index.
                return (BASE_DEFENSE[units[unit].kind] + (units[unit].exp >> 8) * GROWTH_DEFENSE[units[unit].kind]) + itemValues[units[unit].armor];

            default:
                return (BASE_DEFENSE[units[unit].kind] + (units[unit].exp >> 8) * GROWTH_DEFENSE[units[unit].kind]) + itemValues[units[unit].armor];
            }
        }
        
    }
	private final void drawTitleScreen(Graphics g){
        
        // Loads the title image on first use, after releaseImages has freed the battle sprites,
        // then overlays the selected menu entry.
        g.setFont(Font.getFont(32, 0, 8));
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);	
       	if (titleImage == null){
            try{
                this.releaseImages();
                this.titleImage = Image.createImage("/jiemian.png");
            } catch(IOException e){
                e.printStackTrace();
            }
        }    		
        g.drawImage(titleImage, 0, 0, Graphics.LEFT|Graphics.TOP);
        this.drawMainMenu(g);
    }
	private final void drawLoadProgress(Graphics g,int i)
	{
	 g.setFont(Font.getFont(32, 0, 8));
	 g.setColor(0, 0, 0);
	 g.fillRect(0, 0, getWidth(), getHeight());
	 g.setColor(0xFFFFFF);
	 g.drawString(battleTexts[21], 64, 45, Graphics.HCENTER|Graphics.TOP);
	 g.drawRect(15, 79, 99, 9);
	 g.setColor(0x800080);
	 // The bar fills 18 + i pixels of the 98-pixel interior, so the 75 passed in state 200 fills
	 // 93.
	 g.fillRect(16, 80, 19+i-1, 8);
	}
	public final void paint(Graphics g){
		// Start-up runs states -888, -444, 17, 21, 50 and 51 (the title), then 52 to 58, each
		// loading one group of images and advancing state, so every repaint does one loading step.
		graphics = g;
		try{
			switch(state){
			case -888:
                g.setColor(0xFFFFFF);
        		g.fillRect(0, 0, getWidth(), getHeight());
				logoImage = Image.createImage("/cmcc.png");
                g.drawImage(logoImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER|Graphics.VCENTER);
				return;
				
			case -444:
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, getWidth(), getHeight());
				logoImage = Image.createImage("/mbox.png");
                g.drawImage(logoImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER|Graphics.VCENTER);
				return;
				
			case 17:
				if(bufferPending)
                 {
                    bufferImage = Image.createImage(getWidth(), getHeight());
                    bufferGraphics = bufferImage.getGraphics();
                    bufferPending = false;
                    lastTime = System.currentTimeMillis();
                    System.gc();
                 }
                // State 17 holds for two seconds after the buffer is created, then moves on to 21.
                if(System.currentTimeMillis() - lastTime > 2000L)
                    state = 21;
                return;
            case 20:
                state++;
                return;
			case 21:
				logoImage = null;
				System.gc();
				try{
							   
					// State 21 steps its phase on each paint: phase 1 loads uiImages 5 and 6, and
					// phase 2 switches to state 50. The increment after the try still runs,
					// leaving phase at 1.
					if(phase == 1){
					  uiImages = new Image[8];
					  for(int i = 5; i < 7; i++){
                           uiImages[i] = Image.createImage("/b"+ i + ".png");
					  }
					}
					if(phase == 2){
					state = 50;
					phase = 0;
					}
				}catch (Exception e){
				e.printStackTrace(); 
				}
					lastTime = 0L;
                    phase++;	
				return;
           case 50:            
                // State 50 only proceeds once state 21 has cleared lastTime; a key press in
                // keyPressed also moves it on.
                if(lastTime != 0L)
                    return;
                  damage = 0;
				  
                    g.setColor(0xFFFFFF);
                    g.setFont(Font.getFont(32, 0, 8));
                    lastTime = System.currentTimeMillis();
                    state++;
                return; 
            case 51:
                busy = true;
				drawTitleScreen(g);
				return;
           
			case 52:
				// units always holds unitCount (25) entries here.
				units = new Unit[unitCount];
				for(int i = 0; i < unitCount; i++)
                            units[i] = new Unit();
                  mapCursor = new Unit();
                drawLoadProgress(g,5);
				try{			
					for(int i = 0;i < 5;i++){
							uiImages[i] = Image.createImage("/b"+ i + ".png");
					}
				}catch (Exception e) {
				e.printStackTrace(); 
				}
				drawLoadProgress(g,20);
                 board = new Board();
                state++;
                return;
				
			case 53:
				// The title image is released once loading is under way, and drawTitleScreen
				// reloads it if the title is shown again.
				titleImage = null;
			   System.gc();
			   
				drawLoadProgress(g,30);
				state++;
				return;
			case 54:
				try{
					unitImages = new Image[16];
					
						 // Only kindCount (15) of the 16 slots are filled, from "/00.png" to
						 // "/140.png" (i followed by "0", e.g. i = 3 gives "/30.png"); slot 15
						 // stays null.
						 for(int i = 0; i < kindCount; i++)
                            unitImages[i] = Image.createImage("/" + i + "0.png");
				}
				catch(Exception exception1)
                {
                    exception1.printStackTrace();
                }
                drawLoadProgress(g,40);
				state++;
				return;
		
		case 55:		
				try{
						actionIcons = new Image[8];
                        for(int i = 0; i < 8; i++){
								actionIcons[i] = Image.createImage("/i"+ i + ".png");
							   
					      }
				}catch (Exception e) {
				e.printStackTrace(); 
				}
            state++;
             drawLoadProgress(g,50);
			return;
		case 56:
				try{
					hitImages = new Image[2];
                        
							hitImages[0] = Image.createImage("/e0.png");
							hitImages[1] = Image.createImage("/e1.png");
						
				}catch (Exception e) {
				e.printStackTrace(); 
				}
				state++;
				drawLoadProgress(g,55);
				return;
		case 57:
				try{
						effectImages = new Image[7];
                        for(int i = 0; i < 7; i++)
                            if(i != 4)
                            {
                                 effectImages[i] = Image.createImage("/s"+ i + ".png");
                            }
			}catch (Exception e) {
				e.printStackTrace(); 
				}
				state++;
				drawLoadProgress(g,65);
				return;
		case 58:
				try{
					actedIcon = Image.createImage("/p0.png");
					cursorMarkImage = Image.createImage("/p2.png");
					cursorImage = Image.createImage("/p3.png");
					flashImage = Image.createImage("/p4.png");
					System.gc();
					
					
                    board.mapImages[0] = Image.createImage("/map0.png");
                    board.mapImages[1] = Image.createImage("/map1.png");
                    board.mapImages[2] = Image.createImage("/map2.png");
                    board.mapImages[3] = Image.createImage("/map3.png");
				}
				catch(Exception exception1)
                {
                    exception1.printStackTrace();
                }	
				// damage holds the title choice from keyPressed. 1 loads the save, which ends in
				// state 100 or 200; otherwise state 100 starts a new game.
				if(damage == 1){
				loadGame();
				}else{
				state = 100;
                phase = 0;
				}
				drawLoadProgress(g,70);
				return;

			case 60:
				drawHelpPage(bufferGraphics, helpPage);
				drawMapImage(g);
				return;
				
			default:
				break;
				
			case 100:
                // State 100 resets the heroes and falls through to 200, which is shared with a
                // finished chapter and a loaded save.
                resetGame();
                state = 200;
			case 200:
				viewX = 5;
				viewY = 6;
				// The scene phase follows the chapter, e.g. chapter 0 gives 200 and chapter 3
				// gives 500. scrollY starts at the bottom edge for drawScrollText.
				phase = (chapter + 2) * 100;
				// State 1600 hands drawing to drawState and keys to handleKey(int) for the story
				// scenes.
				state = 1600;
				scrollY = getHeight();
					drawLoadProgress(g,75);
				return;
				
			case 300:
				this.updatePlayerTurn(g);
				return;
		
            case 400:
                updateMove(g);
                return;

            case 500:
                drawPhase(g);
                return;

            case 600:
                if(actionStage == 0)
                    actionStage = 1;
                updateUnitAction(g);
                return;

            case 700:
                drawItemMenu(g);
                return;

            case 1000:
                selectNextUnit(g);
                return;

            case 1100:
                updateEnemyTurn(g);
                return;
				
            case 1200: 
                drawBattleAnim(g);
                return;

            case 1300:
                updateBattleStep(g);
                return;
				
            case 1500:
                drawBattleResult(g);
                return;

				
            case 1600: 
                drawState(g);
                return;


			case 1700:
				this.drawCellFrame(g, 0, 0, 100);				
				g.setFont(Font.getFont(32, 0, 8));
                drawOutlinedText(g, 42, 19, battleTexts[22]);
				drawOutlinedText(g, 42, 37, battleTexts[23]);
				drawOutlinedText(g, 42, 54, battleTexts[24]);
				drawOutlinedText(g, 42, 72, battleTexts[25]);
				// The arrow moves 17 px per entry, e.g. pauseEntry 2 puts it at y = 20 + 34 + 12 =
				// 66.
				drawImageAt(g, 22, 20 + pauseEntry * 17 + 12, cursorImage);
				return;
				

			case 2000:	
				drawShopMenu(g);
				return;
			
			case BUY_MENU:				
				drawBuyScreen(g);
				return;
			
			case SELL_MENU:
                drawSellScreen(g);
                return;

            case 2800: 
                drawPartyScreen(g);
                return;

            case 3000: 
                drawBattleMenu(g);
                return;

            case 4000:
                drawStatsScreen(g);
                return;

            case WEAPON_LIST: 
                drawWeaponScreen(g);
                return;

            case ARMOR_LIST:
                drawArmorScreen(g);
                return;
				
			case 4500:
                drawEquipScreen(g);
                return;
				
            case 5000:
                drawSaveScreen(g);
                return;

            case 6000:
                drawQuitConfirm(g);
                return;
            }
			
	   }
		catch (Exception e) {
           e.printStackTrace(); 
		}
	}
	private final void drawMainMenu(Graphics g){
            g.clipRect(0, 0, displayWidth, displayHeight);
            // Only the selected entry is drawn, at x 22; up and down in keyPressed change
            // titleEntry.
            drawOutlinedText(g, 22, 69, MENU_ITEMS[titleEntry]);
				
	}
	
	public final void hideNotify(){
		// paused follows the platform's hide and show notifications.
		paused = true;
	}
	
	public final void showNotify(){
		paused = false;
	}
	public final void keyPressed(int key){
		// Key codes are compared by absolute value throughout, so a code and its negation are
		// treated alike.
		// the right soft key acts as '#' on the item screen
		if (java.lang.Math.abs(key) == java.lang.Math.abs(RIGHT_SOFT_KEY) && (state == 500) && (phase == 0)){
            key = KEY_POUND;
		}else if (java.lang.Math.abs(key) == java.lang.Math.abs(RIGHT_SOFT_KEY) && (state == 500) && (phase == 510)) {
			key = KEY_POUND;
		}
		try{
			Graphics g = graphics;
			// States without a case here, the menu screens 700 and 2000 to 6000, fall to the block
			// after the switch. There left soft confirms, select picks, right soft goes back, and
			// up or down move the cursor.
			switch(state){
			case 50:
                state++;
				System.gc();
                busy = true;
                repaint();
				return;
				
			case 51:	
			  if(java.lang.Math.abs(key) == java.lang.Math.abs(SELECT_KEY) || java.lang.Math.abs(key) == java.lang.Math.abs(LEFT_SOFT_KEY) ){
			      if(titleEntry == 2){
					state = 60;
					repaint();
					return;
				  }else if(titleEntry == 3){
					quit = true;
					busy = false;
					return;
				}else{
				if(titleEntry == 0){
					state++;
			        drawLoadProgress(g,5);
					damage = 0;
					// damage records the menu choice (0 new game, 1 load) for state 58, and
					// pauseEntry starts the pause menu on its second entry.
					pauseEntry = 1;
				}else if(titleEntry == 1){
					state++;
			        drawLoadProgress(g,5);
					damage = 1;
					pauseEntry = 1;
				}
			    if(busy)
                    busy = false;
				    return;
				}
             }
			   // Up and down wrap titleEntry through 0 .. menuMax.
			   switch (getGameAction(key)) {
				case UP:
                if((--titleEntry) < 0){                    
                    titleEntry = menuMax;
					}
                break;
 
				case DOWN:
               if((++titleEntry) > menuMax){                    
                    titleEntry = 0;
					}
                break;
				}
			    repaint();
				return;
				
			
		case 60:
			if(java.lang.Math.abs(key) == java.lang.Math.abs(DOWN_KEY)){
                  
			   // Down and up cycle the five help pages, wrapping between 4 and 0.
			   helpPage++;
			    if (helpPage >= 5)      
                    helpPage = 0;
				}else if(java.lang.Math.abs(key) == java.lang.Math.abs(UP_KEY)){
              
			   helpPage--;
			    if (helpPage < 0)
                    helpPage = 4;
				}else if(java.lang.Math.abs(key) == java.lang.Math.abs(RIGHT_SOFT_KEY)){
			    helpPage = 0;
                  // savedState acts as the return state: help goes back to the map only when it
                  // was opened from state 300, otherwise to the title.
                  if(savedState == 300)
				    state = savedState;
			      else
                   state = 51;
				}
		      repaint();
			  return;

		case 300:
			handleTurnKey(g,key);
			return;

		case 400:
			handleMoveKey(g,key);
			return;

		case 500:
			handleKey(g,key);
			return;
			
           case 1500:
                if(phase == 100 || phase == 200)
                {
                    // A key on the game-over screen returns to the title with phase 2, clearing
                    // items and gold through resetState.
                    state = 51;
                    phase = 2;
                    savedState = 0;
                    resetState();
                }
                return;

		case 1600:	
			this.handleKey(key);
			return;
	
			case 1700:
				if(java.lang.Math.abs(key) == java.lang.Math.abs(RIGHT_SOFT_KEY)){ 
				  // Back, or the first entry, restores the state, phase and busy value that were
				  // saved in savedState, savedPhase and savedBusy.
				  state = savedState;
			      phase = savedPhase;
			      busy = savedBusy;
				  repaint();
				  return;
		      }
              if(java.lang.Math.abs(key) == java.lang.Math.abs(SELECT_KEY) || java.lang.Math.abs(key) == java.lang.Math.abs(LEFT_SOFT_KEY)){
				if(pauseEntry == 0){
			      state = savedState;
			      phase = savedPhase;
			      busy = savedBusy;
				  repaint();
				  return;
				}else{ 
					if(pauseEntry == 1){
					   state = 51;
					    savedState = 0;
					   phase = 0;
					  repaint();
					  busy = false;			 
                      resetState();
				  return;
					}else{ 
						if(pauseEntry == 2){
				              // savedState is kept, so help returns to state 300 only when the
				              // pause menu was opened from there.
				              state = 60;                                                           
				              return;
						}else{
							if(pauseEntry == 3){
                                
				                quit = true;
					            busy = false;
						    }
						}
					}
			   }
				return;
		      }
			// Up and down wrap pauseEntry through 0..3. This case then breaks into the shared menu
			// keys below, where moveCursor has no 1700 case and changes nothing.
			switch (getGameAction(key)) {
				case UP:
			   pauseEntry--;
			    if(pauseEntry < 0)
                    pauseEntry = 3;
				break;

				case DOWN:
			   pauseEntry++;
			    if(pauseEntry > 3)
                    pauseEntry = 0;
				break;
				}
		      repaint();
		      break;
		}
			 // Left soft confirms directly, while select goes through selectItem, which toggles
			 // squad members on 2800 and confirms elsewhere.
			 if(java.lang.Math.abs(key) == java.lang.Math.abs(LEFT_SOFT_KEY)){
				   confirmAction();
			 }else if(java.lang.Math.abs(key) == java.lang.Math.abs(SELECT_KEY)){
				   selectItem();
			 }else if(java.lang.Math.abs(key) == java.lang.Math.abs(RIGHT_SOFT_KEY)){
				   goBack();
			 }else{
				switch (getGameAction(key)) {
                case UP:
					 moveCursor(true);
                    break;

                case DOWN:moveCursor(false);
                    break;
			 	}
			 }
		  }catch(Exception exception){
                exception.printStackTrace();
          }
		}
    /**
     * The entries are cleared but the arrays are kept, so later loads can index them again;
     * uiImages is not touched.
     */
    private final void releaseImages(){
		if (unitImages != null) {
            for (int i = 0; i < unitImages.length; i ++){
				  unitImages[i] = null;
			}
        }
		if (effectImages != null) {
            for (int i = 0; i < effectImages.length; i ++){
				 effectImages[i] = null;
            }
        }
		if (actionIcons != null) {
            for (int i = 0; i < actionIcons.length; i ++){
				 actionIcons[i] = null;
            }
        }
		if (hitImages != null) {
            for (int i = 0; i < hitImages.length; i ++){
				 hitImages[i] = null;
            }
        }	
        System.gc();
    }
	private final void drawScrollText(Graphics g, int i){
		// The text column is centred for nine wide characters and rises 2 px per paint from
		// scrollY. With 7 lines and rowHeight 15 it stops at -105, and handleKey(int) then moves
		// the scene on.
		gameSpeed = 100;
        Font font = Font.getFont(32, 0, 8);
        int j = (getWidth() - font.charWidth('\u5BBD') * 9) / 2;
	    g.setColor(0, 0, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		
        g.setFont(Font.getFont(32, 0, 8));
		// scroll the text up until it has left the screen, then continue as if select was pressed
		if(scrollY > -(rowHeight * storyText[i].length))
            scrollY -= 2;
		else
			this.handleKey(SELECT_KEY);
            g.setColor(0xFFFFFF);
        for(int k = 0; k < storyText[i].length; k++)
        {
                g.drawString(storyText[i][k], j, scrollY + k * rowHeight, Graphics.LEFT|Graphics.TOP);
           
        }
    }

	private void clearCounts() {
		// New-game inventory: nothing owned and 1000 gold.
		for (int i = 0; i < 59; i++) {
			itemCounts[i] = 0;
		}
		gold = 1000;
	}

	private void drawShopList(Graphics g) {
		// Draws up to visibleRows entries from scrollTop with the buy price, or half of it when
		// selling. A footer then shows the owned count and the effect of the item under the
		// cursor.
		for (int i = scrollTop; i < scrollTop + visibleRows && i < visibleItems.length; ++i) {
			drawShadowText(g, LIST_X, LIST_Y + (i - scrollTop) * rowHeight, itemNames[visibleItems[i]]);
			if (state == BUY_MENU)
				drawShadowText(g, getWidth() - 42, LIST_Y + (i - scrollTop) * rowHeight, itemPrices[visibleItems[i]] + "");
			else
				drawShadowText(g, getWidth() - 42, LIST_Y + (i - scrollTop) * rowHeight, (itemPrices[visibleItems[i]] / 2) + "");

			if (cursor == i && cursorImage != null) {
				g.drawImage(cursorImage, 8, (i - scrollTop) * rowHeight + 43, Graphics.VCENTER | Graphics.LEFT);
			}
		}
		// An empty list shows only the notice. The footer below reads visibleItems[cursor], so it
		// stays inside the non-empty branch.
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
			// Footer text by tier: ids below 5 restore hp and 5 to 9 mp, tiers 1 to 3 add attack,
			// and 4 and 5 add defence, each followed by itemValues.
			switch (getItemTier(visibleItems[cursor])) {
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
	 * Same layout as drawShopList, but it shows owned counts instead of prices and uses a shorter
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
			if (state == WEAPON_LIST) {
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

			switch (getItemTier(visibleItems[cursor])) {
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
	 * Rows come from heroCount (9), not visibleItems. inParty, heroNames and units must hold
	 * at least that many entries.
	 */
	private void drawPartySelect(Graphics g) {
		for (int i = scrollTop; i < scrollTop + visibleRows && i < heroCount; ++i) {
			if (inParty[i]) {
				drawShadowText(g, 18, LIST_Y + (i - scrollTop) * rowHeight, dialogTexts[18]);
				// Preset members get their mark redrawn in yellow at the position of the shadow
				// text's white layer.
				if (presetSquads[chapter][i]) {
					g.setColor(0xFFFF00);
					g.drawString(dialogTexts[18], 18, (i - scrollTop) * rowHeight + 38, 0);
				}
			}
			drawShadowText(g, 50, LIST_Y + (i - scrollTop) * rowHeight, heroNames[i]);
			drawShadowText(g, getWidth() - 30, LIST_Y + (i - scrollTop) * rowHeight,
					(units[i].exp >> 8) + "");
			if (cursor == i && cursorImage != null) {
				g.drawImage(cursorImage, 30, (i - scrollTop) * rowHeight + 43, Graphics.VCENTER | Graphics.LEFT);
			}
		}
		drawColoredText(g, 10, 10, dialogTexts[17], 0xFFAAFF, 0);
		drawColoredText(g, 50, 10, dialogTexts[15], 0xFFAAFF, 0);
		drawColoredText(g, getWidth() - 38, 10, dialogTexts[16], 0xFFAAFF, 0);
		g.setColor(0xE6BA7D);
		g.fillRect(0, getHeight() - rowHeight - 10 - rowHeight - 5, getWidth(), 25 + 2);
		drawFrame(g, 0, getHeight() - rowHeight - 10 - rowHeight - 5, getWidth(), 25 + 2);
		drawShadowText(g, 30, getHeight() - rowHeight - 5 - 12 - rowHeight, "5\u952e\u9009\u62e9\u4eba\u7269");

		// The caption shows the squad size required for this chapter, from maxMembers.
		drawShadowText(g, 66, -8, "\u9700\u51fa\u6218" + maxMembers[chapter] + "\u4eba");
		// The portrait follows the cursor; cursor is a hero index here, so units[cursor] is that
		// hero.
		g.drawImage(unitImages[units[cursor].kind], 2, getHeight() - 35 - 15, 0);
	}

	private void drawUnitStats(Graphics g) {
		// Lists each hero's attack and defence computed as in getUnitStat, with the hero index
		// standing in as the kind, and shows the class of the hero under the cursor.
		for (int i = scrollTop; i < scrollTop + visibleRows && i < heroCount; ++i) {
			drawShadowText(g, 20, LIST_Y + (i - scrollTop) * rowHeight, heroNames[i]);
			drawShadowText(g, 70, LIST_Y + (i - scrollTop) * rowHeight,
					((units[i].exp >> 8) * GROWTH_ATTACK[i] + BASE_ATTACK[i] + itemValues[units[i].weapon]) + "");
			drawShadowText(g, 100, LIST_Y + (i - scrollTop) * rowHeight,
					((units[i].exp >> 8) * GROWTH_DEFENSE[i] + BASE_DEFENSE[i] + itemValues[units[i].armor]) + "");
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
				(units[cursor].kind == 6) ? classNames[4] : (classNames[UNIT_CLASS[units[cursor].kind]] + ""));
		g.drawImage(unitImages[units[cursor].kind], 2, getHeight() - 35 - 15, 0);
	}

	/**
	 * loadPresetSquad() runs while state still holds the old screen. rebuildVisible() must run after
	 * the new state is set, because isVisible() filters by state. The cursor is reset first, so
	 * list footers that read visibleItems[cursor] start on entry 0.
	 */
	private void setScreen(int s) {
		loadPresetSquad();
		state = s;
		cursor = 0;
		rebuildVisible();
		scrollTop = 0;
		messageTime = 0;
	}

	private void rebuildVisible() {
		// Two passes over ids 0..58 count the matches and then fill an array of exactly that size
		// in id order. At the start of a game the buy list holds 31 ids: six potions and five from
		// each equipment block.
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

	private boolean isVisible(int i) {
		// Any other state, and any attack type outside 0..2, lists every id.
		switch (state) {
		case 700:
			// State 700 lists only potions 1 to 9 that are owned.
			if (!(i > 9 || i == 0 || itemCounts[i] <= 0))
				return true;
			else
				return false;
		case BUY_MENU:
			return FOR_SALE[i] && itemCounts[i] < ITEM_STACK_MAX;
		case SELL_MENU:
			return (itemCounts[i] > 0 && i != 0);
		case WEAPON_LIST:
			switch (getAttackType(selectedUnit)) {
			case 0:
				return getItemTier(i) == 1 && itemCounts[i] > 0;
			case 1:
				return getItemTier(i) == 2 && itemCounts[i] > 0;
			case 2:
				return getItemTier(i) == 3 && itemCounts[i] > 0;
			}
			break;
		case ARMOR_LIST:
			switch (getAttackType(selectedUnit)) {
			case 0:
				return getItemTier(i) == 4 && itemCounts[i] > 0;
			case 1:
				return getItemTier(i) == 4 && itemCounts[i] > 0;
			case 2:
				return getItemTier(i) == 5 && itemCounts[i] > 0;
			}
			break;
		}
		return true;
	}

	private void drawBattleMenu(Graphics g) {
		// State 3000 draws the caption, the chapter title and a flashing subtitle, then the four
		// commands, which confirmAction maps to 2800, 2000, 4000 and 5000.
		drawHeader(g);
		drawColoredText(g, CMD_X, CMD_Y, commandNames[0], 0xFFFF11, 0);
		// chapter * 2 - 2 and chapter * 2 - 1 are the title and subtitle pair; chapter 2 uses
		// entries 2 and 3.
		drawShadowText(g, 86, CMD_Y, chapterNames[chapter * 2 - 2]);
		drawColoredText(g, CMD_X + 2, 10, chapterNames[chapter * 2 - 1], cycleFlashColor(), 0);
		drawShadowText(g, MENU_X, 0 * rowHeight + 46 - 12, battleMenu[0]);
		drawShadowText(g, MENU_X, 1 * rowHeight + 46 - 12,
				battleMenu[1]);
		drawShadowText(g, MENU_X, 2 * rowHeight + 46 - 12, battleMenu[2]);
		drawShadowText(g, MENU_X, 3 * rowHeight + 46 - 12, battleMenu[3]);
		if (cursorImage != null) {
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

	private void drawShopMenu(Graphics g) {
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

	private void drawBuyScreen(Graphics g) {
		drawHeader(g);
		drawColoredText(g, CMD_X, CMD_Y, commandNames[3], 0xFFFF11, 0);
		drawColoredText(g, getWidth() - 5, GOLD_Y, dialogTexts[0] + gold, 0xFFFF55, Graphics.TOP | Graphics.RIGHT);
		drawShopList(g);
		if (visibleItems.length > 0)
			drawSoftKeys(g, 2);
		else
			drawSoftKeys(g, 1);
		drawMessage(g);
	}

	private void drawSellScreen(Graphics g) {
		drawHeader(g);
		drawColoredText(g, CMD_X, CMD_Y, commandNames[4], 0xFFFF11, 0);
		drawColoredText(g, getWidth() - 5, GOLD_Y, dialogTexts[0] + gold, 0xFFFF55, Graphics.TOP | Graphics.RIGHT);
		drawShopList(g);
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
		// Shows the three equip commands and a footer with the selected hero's weapon, armour and
		// their bonuses.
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
		g.drawImage(unitImages[units[selectedUnit].kind], 2, getHeight() - 45 - 10, 0);
		drawSoftKeys(g, 2);
		drawMessage(g);
	}

	private void drawWeaponScreen(Graphics g) {
		drawHeader(g);
		drawColoredText(g, CMD_X, CMD_Y, commandNames[7], 0xFFFF11, 0);
		drawCountList(g);
		if (visibleItems.length > 0)
			drawSoftKeys(g, 2);
		else
			drawSoftKeys(g, 1);
		drawMessage(g);
	}

	private void drawArmorScreen(Graphics g) {
		drawHeader(g);
		drawColoredText(g, CMD_X, CMD_Y, commandNames[8], 0xFFFF11, 0);
		drawCountList(g);
		if (visibleItems.length > 0)
			drawSoftKeys(g, 2);
		else
			drawSoftKeys(g, 1);
		drawMessage(g);
	}

	private void drawSaveScreen(Graphics g) {
		drawHeader(g);
		drawColoredText(g, CMD_X, CMD_Y, commandNames[9], 0xFFFF11, 0);
		drawShadowText(g, 12, 13, dialogTexts[23]);
		drawShadowText(g, LIST_X + 33, 0 * rowHeight + 50 - 12, yesNoOptions[0]);
		drawShadowText(g, LIST_X + 33, 1 * rowHeight + 50 - 12, yesNoOptions[1]);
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
		drawShadowText(g, LIST_X + 33, 0 * rowHeight + 50 - 12, yesNoOptions[0]);
		drawShadowText(g, LIST_X + 33, 1 * rowHeight + 50 - 12, yesNoOptions[1]);
		if (cursorImage != null) {
			g.drawImage(cursorImage, MARK_X + 20, cursor * rowHeight + 55, Graphics.VCENTER | Graphics.LEFT);
		}
		drawSoftKeys(g, 2);
		drawMessage(g);
	}

	private void drawHeader(Graphics g) {
		// Fills the whole screen with the menu background, then draws a 20 px caption bar with
		// darker bottom and right edges and lighter top and left edges.
		g.setColor(0xC69A5D);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xE6BA7D);
		g.fillRect(0, 0, getWidth(), SMALL_HEADER_H);
		g.setColor(0xA67A3D);
		g.drawLine(1, SMALL_HEADER_H - 2, getWidth() - 2, SMALL_HEADER_H - 2);
		g.drawLine(getWidth() - 2, 0 + 1, getWidth() - 2, SMALL_HEADER_H - 2);
		g.setColor(0xC69A5D);
		g.drawLine(1, 1, getWidth() - 2, 1);
		g.drawLine(1, 1, 1, SMALL_HEADER_H - 2);
	}

	private void drawFrame(Graphics g, int x, int y, int w, int h) {
		// Bevel lines around a footer box, with a black line one pixel above its top.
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

  private void moveCursor(boolean up) {
    // Input is ignored while a message shows. List screens clamp cursor to 0..length-1 and scroll
    // scrollTop by one when the cursor leaves the visible rows; fixed menus clamp to their entry
    // count. Nothing wraps.
    if (this.messageTime > 0) {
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

          // With visibleRows 3, moving from row 2 to row 3 raises scrollTop to 1. On an empty list
          // the clamp gives -1, and the list screens check the length before they read
          // visibleItems[cursor].
          if (this.cursor >= this.scrollTop + this.visibleRows) {
            ++this.scrollTop;
          }
        }
        break;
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
      case BUY_MENU:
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
      case SELL_MENU:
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
          // The squad and unit lists use heroCount (9) as their length, while inParty and
          // partyMembers hold 10 entries.
          if (this.cursor >= this.heroCount) {
            this.cursor = this.heroCount - 1;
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
          if (this.cursor >= this.heroCount) {
            this.cursor = this.heroCount - 1;
          }

          if (this.cursor >= this.scrollTop + this.visibleRows) {
            ++this.scrollTop;
          }
        }
        break;
      case WEAPON_LIST:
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
      case ARMOR_LIST:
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
    if (this.messageTime > 0) {
      return;
    }

    int count;
    switch (this.state) {
      case 2800:
        // Preset squad members cannot be toggled.
        if (presetSquads[this.chapter][this.cursor]) {
          break;
        }

        if (this.cursor < this.inParty.length) {
          this.inParty[this.cursor] = !this.inParty[this.cursor];
        }

        count = 0;

        for (int index = 0; index < this.inParty.length; ++index) {
          if (this.inParty[index]) {
            ++count;
          }
        }

        // Over the limit the toggle is undone, and the message blocks input for six frames.
        if (count > maxMembers[this.chapter]) {
          this.showMessage("出战人数已满");
          this.inParty[this.cursor] = !this.inParty[this.cursor];
        }
        break;
      default:
        this.confirmAction();
    }
  }

  private void confirmAction() {
    if (this.messageTime > 0) {
      return;
    }

    // Confirm per state. List screens act only when the list is not empty. Menu entries open
    // sub-screens through setScreen, which resets the cursor and rebuilds the list for the new
    // state.
    switch (this.state) {
      case 700:
        if (this.visibleItems.length > 0) {
          this.useItem(this.visibleItems[this.cursor]);
        }
        break;
      case 2000:
        switch (this.cursor) {
          case 0:
            this.setScreen(BUY_MENU);
            break;
          case 1:
            this.setScreen(SELL_MENU);
            break;
        }

        return;
      case BUY_MENU:
        if (this.visibleItems.length > 0) {
          this.buyItem(this.visibleItems[this.cursor]);
        }
        break;
      case SELL_MENU:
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
      case WEAPON_LIST:
        if (this.visibleItems.length > 0) {
          this.equipWeapon();
          return;
        }
        break;
      case ARMOR_LIST:
        if (this.visibleItems.length > 0) {
          this.equipArmor();
          return;
        }
        break;
      case 4500:
        switch (this.cursor) {
          case 0:
            this.setScreen(WEAPON_LIST);
            break;
          case 1:
            this.setScreen(ARMOR_LIST);
            break;
          case 2:
            this.unequipAll();
            break;
        }

        return;
      case 5000:
        if (this.cursor == 0) {
          // Saving shows its result as a message and stays on the save screen.
          this.showMessage(this.saveGame() ? "保存成功" : "保存失败");
        } else {
          this.setScreen(3000);
        }

        return;
      case 6000:
        // Yes on the quit prompt returns to the title and clears items and gold through
        // resetState.
        if (this.cursor == 0) {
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
    if (this.messageTime > 0) {
      return;
    }

    // Right soft key: each screen returns to its parent. The item screen goes back to state 500,
    // where phase is still 0, the action ring.
    switch (this.state) {
      case 700:
        this.state = 500;
        break;
      case 2000:
      case 2800:
        this.setScreen(3000);
        break;
      case BUY_MENU:
        this.setScreen(2000);
        break;
      case SELL_MENU:
        this.setScreen(2000);
        break;
      case 3000:
        this.setScreen(6000);
        break;
      case 4000:
        this.selectedUnit = 0;
        this.setScreen(3000);
        break;
      case WEAPON_LIST:
        this.setScreen(4500);
        break;
      case ARMOR_LIST:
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

  private int getAttackType(int unitIndex) {
    return attackTypes[this.units[unitIndex].kind];
  }

  private int getItemTier(int itemId) {
    // The tier is the block of ten: 0 for potions, 1 to 5 for the equipment blocks, and 0 again
    // for ids past 59.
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
    // messageTime is the message countdown. While it is above zero, the cursor, select,
    // confirm and back handlers all ignore input. drawMessage counts it down once per drawn frame,
    // so a message lasts 6 frames.
    this.messageTime = 6;
    this.message = text;
  }

  private void drawMessage(Graphics g) {
    if (this.messageTime <= 0) {
      return;
    }

    // A centred 100 x 20 box with the text anchored at 17 (HCENTER | TOP). messageTime drops by
    // one per call.
    g.setColor(16772744);
    g.fillRect(this.getWidth() / 2 - 50, this.getHeight() / 2 - 30, 100, 20);
    g.setColor(0);
    g.drawRect(this.getWidth() / 2 - 50, this.getHeight() / 2 - 30, 100, 20);
    g.setColor(170);
    g.drawString(this.message, this.getWidth() / 2, this.getHeight() / 2 - 25, 17);
    --this.messageTime;
  }

  private void buyItem(int itemId) {
    // Spends the price, adds one and rebuilds the list, since reaching ITEM_STACK_MAX removes the
    // item from the buy list, then clamps the cursor.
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
      // Pays half the price, rounded down.
      this.gold += itemPrices[itemId] / 2;
      --this.itemCounts[itemId];
      this.rebuildVisible();
      if (this.cursor >= this.visibleItems.length) {
        this.cursor = this.visibleItems.length - 1;
      }
    }
  }

  private void startBattle() {
    // Squad confirmed: partyMembers is packed, the chapter's units are placed, and state 1600
    // phase 100 makes drawState start the chapter's first dialogue.
    this.collectSelected();
    this.loadLevel(this.graphics);
    this.state = 1600;
    this.phase = 100;
  }

  private void loadPresetSquad() {
    // Runs on every setScreen, so leaving and reopening the squad screen restarts the choice from
    // the chapter's forced members.
    for (int index = 0; index < this.inParty.length; ++index) {
      this.inParty[index] = presetSquads[this.chapter][index];
    }
  }

  private boolean hasValidSelection() {
    int count = 0;

    for (int index = 0; index < this.inParty.length; ++index) {
      if (this.inParty[index]) {
        ++count;
      }
    }

    // The squad must match the required size exactly; fewer shows a message and blocks the start.
    if (count == maxMembers[this.chapter]) {
      return true;
    } else {
      this.showMessage("出战人数不足");
      return false;
    }
  }

  private void equipWeapon() {
    // The old weapon goes back to stock, but only while its count is below ITEM_STACK_MAX. One of
    // the chosen weapon is then taken and the list rebuilt, since its filter needs a count above
    // zero.
    if (this.itemCounts[this.units[this.selectedUnit].weapon] < ITEM_STACK_MAX) {
      ++this.itemCounts[this.units[this.selectedUnit].weapon];
    }

    --this.itemCounts[this.visibleItems[this.cursor]];
    this.units[this.selectedUnit].weapon = (short) this.visibleItems[this.cursor];
    this.rebuildVisible();
    if (this.cursor >= this.visibleItems.length) {
      this.cursor = this.visibleItems.length - 1;
    }

    this.showMessage("装备 " + itemNames[this.units[this.selectedUnit].weapon]);
  }

  private void equipArmor() {
    if (this.itemCounts[this.units[this.selectedUnit].armor] < ITEM_STACK_MAX) {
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
    // Both items go back to stock under the same limit, and both slots are set to id 0.
    if (this.itemCounts[this.units[this.selectedUnit].weapon] < ITEM_STACK_MAX) {
      ++this.itemCounts[this.units[this.selectedUnit].weapon];
    }

    this.units[this.selectedUnit].weapon = 0;
    if (this.itemCounts[this.units[this.selectedUnit].armor] < ITEM_STACK_MAX) {
      ++this.itemCounts[this.units[this.selectedUnit].armor];
    }

    this.units[this.selectedUnit].armor = 0;
    this.showMessage("装备解除");
  }

  private int cycleFlashColor() {
    // Adds or subtracts 0x111111 per call, so all three channels stay equal. From 0x999999 it
    // climbs to 0xFFFFFF, turns, and falls back to 0x999999; the call that turns returns the
    // colour unchanged.
    if (this.flashRising) {
      if (this.flashColor > 15658734) {
        this.flashRising = false;
      } else {
        this.flashColor += 1118481;
      }
    } else if (this.flashColor < 11184810) {
      this.flashRising = true;
    } else {
      this.flashColor -= 1118481;
    }

    return this.flashColor;
  }

  private void drawItemMenu(Graphics g) {
    // State 700 shows the list while animPhase is 0. useItem sets it to 1, and then each paint
    // plays one frame: the effect over the unit on 1 to 5 and the amount from 2 to 7. State 600
    // follows once animPhase passes 7.
    if (this.animPhase == 0) {
      this.drawHeader(g);
      this.drawColoredText(g, CMD_X, CMD_Y, commandNames[10], 16776977, 0);
      this.drawColoredText(g, this.getWidth() - 5, GOLD_Y, dialogTexts[0] + this.gold, 16777045, 24);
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
      this.projectTile(this.units[this.activeUnit].x, this.units[this.activeUnit].y, -15, -45);
      g.drawImage(this.effectImages[3], this.projectedX + 3, this.projectedY + 10, 0);
    } else {
      this.drawStatusBar(g);
      this.drawMapImage(g);
      g.translate(this.offsetX, this.offsetY);
      if (this.animPhase < 6) {
        this.projectTile(this.units[this.activeUnit].x, this.units[this.activeUnit].y, -15, -45);
        g.drawImage(this.effectImages[3], this.projectedX + 3, this.projectedY + 10, 0);
      }

      this.projectTile(this.units[this.activeUnit].x, this.units[this.activeUnit].y, -5, -30);
      // % 10000 strips the mana flag added by useItem, so the same number is shown for hp and mp.
      this.drawOutlinedText(g, this.projectedX, this.projectedY, this.cursor2 % 10000 + "");
      // Amounts of 10000 and above mark a mana gain.
      if (this.cursor2 >= 10000) {
        g.setColor(11184895);
        g.drawString(this.cursor2 % 10000 + "", this.projectedX, this.projectedY + 12, 0);
      }
    }

    ++this.animPhase;
    if (this.animPhase > 7) {
      this.state = 600;
    }
  }

  private void openItemMenu() {
    // Enters state 700 with the list rebuilt for that state and the animation idle.
    this.state = 700;
    this.cursor = 0;
    this.rebuildVisible();
    this.scrollTop = 0;
    this.messageTime = 0;
    this.animPhase = 0;
  }

  private void drawItemList(Graphics g) {
    // Same layout as drawCountList, but rows start at y 28 and the footer shows an item's effect
    // without a price.
    int top = 40;

    int index;
    for (index = this.scrollTop; index < this.scrollTop + this.visibleRows && index < this.visibleItems.length; ++index) {
      this.drawShadowText(g, 30, top + (index - this.scrollTop) * this.rowHeight - 12, itemNames[this.visibleItems[index]]);
      this.drawShadowText(g, 100, top + (index - this.scrollTop) * this.rowHeight - 12, this.itemCounts[this.visibleItems[index]] + "");
      if (this.cursor == index && this.cursorImage != null) {
        g.drawImage(this.cursorImage, 10, 45 + (index - this.scrollTop) * this.rowHeight, 6);
      }
    }

    if (this.visibleItems.length == 0) {
      if (this.state == BUY_MENU) {
        this.drawShadowText(g, 50, 30, dialogTexts[3]);
      } else {
        this.drawShadowText(g, 50, 30, dialogTexts[3]);
      }
    } else {
      this.drawColoredText(g, 35, 10, dialogTexts[4], 16755455, 0);
      this.drawColoredText(g, 85, 10, dialogTexts[6], 16755455, 0);
      top = this.getHeight() - this.rowHeight - 10 - this.rowHeight - 5;
      g.setColor(15121021);
      g.fillRect(0, top, this.getWidth(), 27);
      this.drawFrame(g, 0, top, this.getWidth(), 27);
      int textY = this.getHeight() - this.rowHeight - 5 - 12 - this.rowHeight - 5;
      switch (this.getItemTier(this.visibleItems[this.cursor])) {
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
      // cursor2 becomes the amount actually restored after the cap; hp 100 of 120 with a +50
      // potion gives 20.
      this.cursor2 = this.units[this.activeUnit].hp;
      this.units[this.activeUnit].hp += itemValues[itemId];
      if (this.units[this.activeUnit].hp > this.getUnitStat(this.activeUnit, 0)) {
        this.units[this.activeUnit].hp = this.getUnitStat(this.activeUnit, 0);
      }

      this.cursor2 = this.units[this.activeUnit].hp - this.cursor2;
      --this.itemCounts[itemId];
    } else if (itemId < 10) {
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
    // Clears items and gold for a fresh game, and forces loadBattleImage to load again on its next
    // call.
    this.clearCounts();
    this.battleImageUnit = -1;
  }

  private int attackDamage(int attacker, int target, int skill) {
    // Base damage is 80% of attack minus defence, using integer division. A result of 0 or less
    // becomes a random 1 to 4, and one below 5 a random 6 to 9. The skill bonus is applied and the
    // total doubled. Example: attack 58 and defence 20 give 30; skill 5 raises that to 84, and the
    // target loses 168.
    this.damage = (this.getUnitStat(attacker, 2) - this.getUnitStat(target, 3)) * 8 / 10;
    if (this.damage <= 0) {
      this.damage = this.randomInRange(1, 5);
    } else if (this.damage < 5) {
      this.damage = this.randomInRange(6, 10);
    }

    this.damage = this.applyDamageBonus(this.damage, skill) * 2;
    this.units[target].hp = this.units[target].hp - this.damage;
    // The mp charge comes from getSkillCost, so unlisted skills cost nothing. The charge is taken
    // even if the target's hp has already dropped below zero.
    this.units[attacker].mp = this.units[attacker].mp - this.getSkillCost(skill);
    return this.damage;
  }

  private int applyDamageBonus(int amount, int skill) {
    // Multipliers by skill id: 3 is ×1.5, 4 ×2, 5 ×2.8 and 19 ×2.5, each rounded down by integer
    // division. Other ids are unchanged.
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

  private int getSkillCost(int skill) {
    // mp that attackDamage charges for each skill id.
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
    // STAGE_REWARDS is indexed by chapter - 1, so chapter must be 1 to 6 here. Chapter 1 adds 1000
    // gold.
    this.gold += STAGE_REWARDS[this.chapter - 1];
  }

  private int getSkillCount(int unitIndex) {
    // UNIT_CLASS is looked up by the unit's slot index. The mp thresholds 30/80 and 30/70 match
    // skillCosts entries 0 and 1, and 2 and 3.
    switch (UNIT_CLASS[unitIndex]) {
      case 0:
        if (this.units[unitIndex].mp >= 80) {
          return 2;
        }

        if (this.units[unitIndex].mp >= 30) {
          return 1;
        }
        break;
      case 3:
        if (this.units[unitIndex].kind == 6) {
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

  private void loadBattleImage() {
    // battleImageUnit records whose image is loaded, and resetState sets it to -1 to force a reload. On
    // failure, battleImageUnit is left unchanged, so the next call tries again.
    if (this.battleImageUnit == this.activeUnit) {
      return;
    }

    this.battleImage = null;

    try {
      // The file name is the kind followed by 1; kind 3 loads "/31.png".
      this.battleImage = Image.createImage("/" + this.units[this.activeUnit].kind + "1.png");
      this.battleImageUnit = this.activeUnit;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void collectSelected() {
    int count = 0;

    // Packs the chosen indices in order into the front of partyMembers. Entries past the packed count
    // keep their earlier values.
    for (int index = 0; index < this.heroCount; ++index) {
      // Unit 6 is left out in chapter 6.
      if (this.inParty[index] && (this.chapter != 6 || index != 6)) {
        this.partyMembers[count] = (byte) index;
        ++count;
      }
    }

  }

}
