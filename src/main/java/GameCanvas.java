import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas {

    /**
     * The thresholds are 1000, 1800, 3000, 4000, 5500 and 6600 in decimal, in rising order.
     */
    private static final int[] LEVEL_EXP = {0x3e8, 0x708, 0xbb8, 0xfa0, 0x157c, 0x19c8};
    private final String[] skillNames = {"重击", "致命一击", "治疗术", "圣疗术", "炎爆术", "光爆术", "...", "...", "..."};
    private final short[] skillCosts = {30, 80, 30, 70, 40, 70};
    private static final byte[] attackTypes = {0, 2, 0, 0, 0, 1, 2, 1, 2, 0, 0, 1, 0, 0, 0, 0};
    private static final byte[] UNIT_KIND = {0, 3, 1, 1, 0, 2, 3, 2, 3, 0, 1, 2, 0, 0, 0, 0};
    private static final String[] classNames = {"骑士", "剑士", "弓箭手", "白魔法师", "黑魔法师"};
    private static final byte[] CLASS_KIND = {3, 2, 5, 4};
    /**
     * This and the tables down to GROWTH_MP each hold 15 entries, one per entry of heroNames, so
     * all of them must stay the same length and order.
     */
    private static final short[] BASE_ATTACK = {120, 80, 150, 150, 120, 100, 80, 120, 80, 120, 150, 100, 350, 300, 300};
    private static final short[] baseAttack = {100, 150, 0, 0, 100, 0, 150, 0, 150, 100, 0, 0, 250, 200, 200};
    private static final short[] BASE_HP = {30, 25, 35, 35, 30, 40, 25, 40, 25, 30, 35, 40, 30, 30, 30};
    private static final short[] BASE_MP = {15, 5, 10, 10, 15, 10, 5, 10, 10, 10, 15, 5, 15, 15, 15};
    private static final byte[] GROWTH_ATTACK = {20, 15, 25, 25, 30, 20, 15, 20, 15, 20, 25, 20, 25, 25, 25};
    private static final byte[] GROWTH_RANGE = {10, 25, 0, 0, 10, 0, 25, 0, 25, 10, 0, 0, 20, 20, 20};
    private static final byte[] GROWTH_HP = {3, 2, 4, 4, 3, 5, 2, 5, 2, 3, 2, 4, 3, 3, 3};
    private static final byte[] GROWTH_MP = {2, 2, 2, 2, 2, 1, 2, 1, 2, 2, 2, 1, 2, 2, 2};
    private static final byte[] maxMembers = {1, 5, 5, 5, 6, 6, 6};
    private static final boolean[][] skillUnlocked = {{true}, {true, false, false, false, false, false, false, false, false, false}, {true, false, false, false, false, false, false, false, false, false}, {true, false, false, false, false, false, false, false, false, false}, {true, false, false, false, false, false, false, false, false, false}, {true, false, false, false, false, false, false, false, false, false}, {true, false, false, false, false, false, true, false, false, false}};
    /**
     * This and itemNames, PASSIVE_FLAGS and itemPrices are parallel 60-entry tables in blocks of
     * ten: 0 to 9 are potions, and each later block has five real entries followed by five filler
     * entries.
     */
    private static final short[] itemValues = {0, 50, 100, 150, 0, 50, 100, 150, 0, 0, 2, 5, 8, 10, 15, 0, 0, 0, 0, 0, 2, 5, 8, 10, 15, 0, 0, 0, 0, 0, 2, 5, 8, 10, 15, 0, 0, 0, 0, 0, 2, 5, 8, 10, 15, 0, 0, 0, 0, 0, 2, 5, 8, 10, 15, 0, 0, 0, 0, 0};
    private static final String[] itemNames = {"--", "小血瓶", "中血瓶", "大血瓶", "???", "小蓝瓶", "中蓝瓶", "大蓝瓶", "???", "???2", "铁剑", "精刚剑", "屠龙剑", "屠龙剑改", "狮王争霸", "?", "?", "?", "?", "?", "短弓", "硬弓", "猎人之弓", "平角弓", "数量有限", "?", "?", "?", "?", "?", "枯木杖", "见习杖", "灵石杖", "恒星杖", "天体物理", "?", "?", "?", "?", "?", "布甲", "皮甲", "锁子甲", "黄金甲", "无所畏惧", "?", "?", "?", "?", "?", "布袍", "棉布袍", "力量之袍", "敏捷之袍", "皇帝新装", "?", "?", "?", "?", "?"};
    private static final boolean[] PASSIVE_FLAGS = {false, true, true, true, false, true, true, true, false, false, true, true, true, true, true, false, false, false, false, false, true, true, true, true, true, false, false, false, false, false, true, true, true, true, true, false, false, false, false, false, true, true, true, true, true, false, false, false, false, false, true, true, true, true, true, false, false, false, false, false};
    private static final short[] itemPrices = {100, 50, 100, 150, 100, 80, 120, 200, 100, 100, 25, 120, 300, 600, 1000, 0, 0, 0, 0, 0, 25, 120, 300, 600, 1000, 0, 0, 0, 0, 0, 25, 120, 300, 600, 1000, 0, 0, 0, 0, 0, 25, 120, 300, 600, 1000, 0, 0, 0, 0, 0, 25, 120, 300, 600, 1000, 0, 0, 0, 0, 0};
    private int[] itemCounts = new int[59];
    private int[] visibleItems;
    private int bgColor = 0x999999;
    private boolean flashRising = true;
    private static final String[] MENU_ITEMS = {"\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5ea6", "\u6e38\u620f\u5e2e\u52a9", "\u9000\u51fa\u6e38\u620f"};
    private int lastKey;
    private HXDL host;
    long lastTime;
    boolean running = true;
    public int gameSpeed = 100;
    public boolean busy = false;
    public static final String[] heroNames = {"狮心王", "腓烈特", " 亚力克", " 菲力", "理 察", "塔盖特", "里科尔", "玛利亚", "玛尔达", " 剑 士", " 骑 士", " 弓 兵", "萨拉丁", "阿萨德", "努尔丁"};
    public boolean dirty;
    private static final String[] commandNames = {"战斗准备", "人物选择", "商店", "购买物品", "卖出物品", "更换装备", "装备选择", "武器装备", "防具装备", "记录进度", "使用道具", "回主菜单"};
    private static final String[] battleMenu = {"开始战斗", "商店", "更换装备", "记录进度"};
    private static final String[] shopMenu = {"购买物品", "卖出物品"};
    private static final String[] equipMenu = {"武器装备", "防具装备", "解除装备"};
    private static final String[] yesNoOptions = {"是", "否"};
    private static final String[] dialogTexts = {"钱:", "确定", "返回", "无物品", "物品", "价格", "持有数", "血恢复 ", "魔法恢复 ", "攻击 +", "防御 +", "无装备", "装备", "持有数", "金额不足", "名称", "等级", "选择", "*", "攻击 ", "防御 ", "武器 ", "防具 ", "是否保存当前进度?", "确定要返回主菜单吗？"};
    private static final String[] battleTexts = {"确定", "返回", "级别 ", "经验 ", "血", "气", "方向键移动光标", "数字5键确定操作", "回合结束", "攻击", "技能", "等待", "物品", "无技能", "气不足", "气 ", "我军胜利", "正在载入关卡,请稍候…", "游戏结束", "请按任意键", "返回菜单重战杀场...", "正在读取..", "1.继续游戏", "2.重新开始", "3.游戏帮助", "4.退出游戏"};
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
    private int moveFromRow;
    private boolean hasMoved;
    public int state;
    public boolean paused;
    private int phase;
    private int battleTurn = 0;
    private int activeUnit;
    private int cursorRow;
    private int chapter;
    private int action;
    private int cursorX;
    private int cursorY;
    private int savedCursor;
    private int originX;
    private int hoverCol;
    private int cursorX2;
    private int cursorY2;
    private Random random;
    private byte gameStateFlag = 0;
    private final String[][] introText = {{"          1.游戏简介:", "伟大的第三次东征开", "始了!狮心王莱昂哈特", "带领了为上帝而战的", "十字军战士们为了铲", "除异教徒出征了!此去", "凶多吉少,他们能否胜", "利而归呢......", "", "", "", ""}, {"          2.按键操作:", "方向键或数字2.4.6.8", "键:移动光标", "数字5键:", "确定操作/对话", "右功能键:取消", "左功能键:菜单", "# 键:回合菜单 ", ""}, {"          3.操作步骤:", "移动光标选择人物及", "行进路线,数字5键", "确定,方向键移动光标", "选择人物指令,按中间", "确定键显示可攻击的", "范围,选择待攻击的敌", "人。"}, {"          4.游戏说明:", "游戏过程中通过战斗", "人物可以获得经验,", "经验达到100人物可", "提升一级。在每关出", "战前可购买和设置装", "备,保存当前关卡。", ""}, {"          5.客服信息:", "", "", "客服电话:", " 010-55501234", "", "电子邮件:", " Service@support.example", "", "", "", "", ""}};
    private final String[] chapterNames = {"第一关", "征途", "第二关", "山谷", "第三关", "城下", "第四关", "追击", "第五关", "覆灭", "第六关", "胜利", "", "游戏通关"};
    private int canvasHeight = 0;
    private int baseX = 10;
    private int rowHeight = 10;
    private int buttonX = 10;
    private int buttonWidth = 10;
    private int buttonHeight = 10;
    private int menuX = 10;
    private int largeW = 10;
    private int largeH = 10;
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
    private final String[] dialogLines = {
        "", "", "", "", "", "", "来吧！", "", "头一波敌人!", "", "来多少杀多少", "(双击确认键继续)",
        "上帝会保佑我们!", "", "一样不堪一击.", "", "他们比上次强很多", "(双击确认键继续)", "必须要全部杀死!", "(双击确认键继续)", "耶路撒冷,我们来了", "", "把圣城抢过来!", "",
        "进攻!", "(双击确认键继续)", "有埋伏!", "", "我们中计了!", "", "大家小心!", "(双击确认键继续)", "萨拉丁的最后反击?", "", "垂死挣扎,灭了他们!", "",
        "冲锋!!", "(双击确认键继续)", "异教徒,下地狱吧!", "", "不要手软!", "", "胜利属于我们!", "(双击确认键继续)"
    };
    private int damage;
    private int cursor2;
    private int attackerHp;
    private int menuIndex;
    private int animPhase;
    private Unit[] units;
    private Unit cursor3;
    private Board board;
    private int lastAction = 0;
    private int menuMax = 3;
    private Graphics bufferGraphics;
    private Image bufferImage;
    private Image tileImages[];
    private Image backgroundImage = null;
    private int hoverTile = -1;
    private Image background;
    private Image heroImage;
    private Image fontImage;
    private Image cursorImage;
    private Image effectImages[];
    private Image enemyImages[];
    private Image effectImages2[];
    private Image effectImages3[];
    private Image alertIcon;
    private Image flashImage;
    private Graphics graphics;
    int screenHeight;
    int screenWidth;
    private int cameraOffset = 0;
    private int offsetY;
    private int offsetX;
    Image background2;
    private int cellSize = 15;
    private int cellHeight = 25;
    private int boardPieceCount = 9;
    /**
     * Anchor 20 is TOP|LEFT and anchor 24 is TOP|RIGHT, so the two images are pinned to the left
     * edge and to host.width at y 118.
     */
    private void drawStatusBar(Graphics graphics) {
        graphics.setColor(0x1169EE);
        bufferGraphics.drawImage(effectImages2[5], 0, 118, 20);
        bufferGraphics.drawImage(effectImages2[6], host.width, 118, 24);
    }

    public GameCanvas(HXDL midlet) {
        screenHeight = getHeight();
        screenWidth = getWidth();
        dirty = false;
        random = null;
        host = midlet;
        // The state, phase and chapter assignments sit inside the try, so if p1.png fails to load
        // they are skipped and the fields keep their defaults.
        try {
            System.gc();
            cursorImage = Image.createImage("/p1.png");
            state = -888;
            phase = 0;
            chapter = 1;
            offsetY = 0;
            offsetX = 0;
        } catch (IOException iOException) {
            iOException.printStackTrace();
        }
        // This centres a 100-pixel-wide block, and the result goes negative on screens narrower
        // than 100.
        baseX = (screenWidth - 100) / 2;
        // Font.getFont(32, 0, 8) is the monospace face, plain style, small size, and every layout
        // value below is measured with it.
        rowHeight = Font.getFont(32, 0, 8).getHeight() + 3;
        // This centres buttonWidth, which is six character widths plus 30 pixels of padding. With
        // a 12-pixel character on a 176-pixel screen, buttonWidth is 102 and buttonX is 37.
        buttonX = (getWidth() - (Font.getFont(32, 0, 8).charWidth('\u5bbd') * 6 + 30)) / 2;
        buttonWidth = Font.getFont(32, 0, 8).charWidth('\u5bbd') * 6 + 30;
        // This is three text rows plus 10 pixels, the same value as largeH below because rowHeight
        // is the font height plus 3.
        buttonHeight = (Font.getFont(32, 0, 8).getHeight() + 3) * 3 + 10;
        // This centres largeW, which is nine character widths plus 30 pixels.
        menuX = (getWidth() - (Font.getFont(32, 0, 8).charWidth('\u5bbd') * 9 + 30)) / 2;
        largeW = Font.getFont(32, 0, 8).charWidth('\u5bbd') * 9 + 30;
        largeH = rowHeight * 3 + 10;
    }

    /**
     * Anchor 0 is treated as TOP|LEFT, so (x, y) is the image's top-left corner.
     */
    public final void drawImageAt(Graphics graphics, int x, int y, Image image) {
        graphics.drawImage(image, x, y, 0);
    }

    private void drawMapImage(Graphics graphics) {
        // The whole offscreen map buffer is drawn shifted by the current scroll offsets.
        graphics.drawImage(bufferImage, offsetX, offsetY, 0);
    }

    // Converts a tile position, relative to the view origin, into isometric screen coordinates.
    private void projectTile(int col, int row, int dx, int dy) {
        int relCol = col - cursorX;
        int relRow = row - cursorY;
        // At the view origin (relCol 0, relRow 0), x is 4*19 - 1*19 = 57 plus dx and y is 40 + 10
        // = 50 plus dy.
        cursorX2 = (relCol + 4) * 19 - (relRow + 1) * 19 + dx;
        cursorY2 = (relCol + 4) * 10 + (relRow + 1) * 10 + dy;
    }

    private void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        // The size is read live from the canvas rather than from screenWidth and screenHeight,
        // which were cached in the constructor.
        graphics.fillRect(0, 0, getWidth(), getHeight());
    }

}
