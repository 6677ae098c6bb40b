import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas
{
    private static final int[] levelExps = {1000, 1800, 3000, 4000, 5500, 6600};
    private final String[] skillNames = {"\u91cd\u51fb", "\u81f4\u547d\u4e00\u51fb", "\u6cbb\u7597\u672f", "\u5723\u7597\u672f",
            "\u708e\u7206\u672f", "\u5149\u7206\u672f", "...", "...", "..."};
    /**
     * Indexed by Unit.kind; a value of 2 makes drawBattleAnim use skill frame set 2 instead of 1.
     */
    private static final byte[] UNIT_KIND = {0, 3, 1, 1, 0, 2, 3, 2, 3, 0, 1, 2, 0, 0, 0, 0};
    private static final String[] CLASS_NAMES = {"\u9a91\u58eb", "\u5251\u58eb", "\u5f13\u7bad\u624b", "\u767d\u9b54\u6cd5\u5e08",
            "\u9ed1\u9b54\u6cd5\u5e08"};
    private static final byte[] CHAPTER_VALUES = {3, 2, 5, 4};
    /**
     * The per-kind tables below hold 15 entries each and are indexed by Unit.kind; getUnitStat
     * adds (level >> 8) times the matching GROWTH_ entry.
     */
    private static final short[] BASE_ATTACK = {120, 80, 150, 150, 120, 100, 80, 120, 80, 120, 150, 100, 350, 300, 300};
    private static final short[] baseAttack = {100, 150, 0, 0, 100, 0, 150, 0, 150, 100, 0, 0, 250, 200, 200};
    private static final short[] BASE_HP = {30, 25, 35, 35, 30, 40, 25, 40, 25, 30, 35, 40, 30, 30, 30};
    private static final short[] BASE_MP = {15, 5, 10, 10, 15, 10, 5, 10, 10, 10, 15, 5, 15, 15, 15};
    private static final byte[] GROWTH_ATTACK = {20, 15, 25, 25, 30, 20, 15, 20, 15, 20, 25, 20, 25, 25, 25};
    private static final byte[] GROWTH_RANGE = {10, 25, 0, 0, 10, 0, 25, 0, 25, 10, 0, 0, 20, 20, 20};
    private static final byte[] GROWTH_HP = {3, 2, 4, 4, 3, 5, 2, 5, 2, 3, 2, 4, 3, 3, 3};
    private static final byte[] GROWTH_MP = {2, 2, 2, 2, 2, 1, 2, 1, 2, 2, 2, 1, 2, 2, 2};
    private static final boolean[] TILE_FLAGS = {false, true, true, true, false, true, true, true, false, false, true, true,
            true, true, true, false, false, false, false, false, true, true, true, true, true, false, false, false,
            false, false, true, true, true, true, true, false, false, false, false, false, true, true, true, true, true,
            false, false, false, false, false, true, true, true, true, true, false, false, false, false, false};
    private int[] scratchValues = new int[59];
    private int[] extraValues;
    private int greyColor = 0x999999;
    private boolean enabled = true;
    private static final String[] MENU_ITEMS = {"\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5ea6",
            "\u6e38\u620f\u5e2e\u52a9", "\u9000\u51fa\u6e38\u620f"};
    private int lastKey;
    private HXDL host;
    long lastTime;
    boolean running = true;
    public int gameSpeed = 100;
    public boolean busy = false;
    public boolean dirty;
    private static final String[] SHOP_ITEMS = {"\u8d2d\u4e70\u7269\u54c1", "\u5356\u51fa\u7269\u54c1"};
    private int moveFromRow;
    private int savedPhase;
    private boolean hasMoved;
    public int state;
    public boolean paused;
    private int phase;
    private int activeUnit;
    private int chapter;
    private int action;
    private int cursorX;
    private int cursorY;
    private byte actionStage = 0;
    private int canvasHeight = 0;
    private int rowHeight = 10;
    private int damage;
    private int cursor2;
    private Unit[] units;
    private Unit cursor3;
    private Board board;
    private int lastAction = 0;
    private int menuMax = 3;
    private Graphics bufferGraphics;
    private Image bufferImage;
    private Image[] tileImages;
    private Image background;
    private Image fontImage;
    private Image cursorImage;
    private Image menuArrow;
    private Image[] effectImages;
    private Image[] enemyImages;
    private Image[] effectImages2;
    private Image[] effectImages3;
    private Image alertIcon;
    private Image flashImage;
    private Graphics graphics;
    int offsetX2;
    int offsetY2;
    private int cameraOffset = 0;
    private int offsetY;
    private int offsetX;
    Image background2;
    private int cellSize = 15;
    private int cellHeight = 25;

    private static final int KEY_POUND = 35;

    private static final int LEFT_SOFT_KEY = -6;
    private static final int RIGHT_SOFT_KEY = -7;
    private static final int UP_KEY = -1;
    private static final int DOWN_KEY = -2;
    private static final int SELECT_KEY = -53;
	
    private final void drawBattleAnim(Graphics g)
    {
        // Phase rises by one before any test, so a jump to 200, 600 or 700 shows its first skill
        // frame on the next call at offset 0, e.g. 200 becomes 201 and draws frame 201 - 201 = 0.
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
            if(UNIT_KIND[units[activeUnit].kind] == 2)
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
        switch(phase)
        {
        case 0:
            // damage holds the index of the unit found here, or -1 when there is none, and cases
            // 150-154 read it as a unit index.
            damage = findIdleUnit();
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
            // Four frames (150-153) toggle the highlight on even phases, then 154 clears it,
            // focuses the board on that unit and returns to phase 0 to look for the next one.
            g.translate(offsetX, offsetY);
            // the unit blinks for a few frames before the view moves to it
            units[damage].highlighted = phase % 2 == 0;
            phase++;
            drawMap(bufferGraphics);
    	    drawStatusPanel(bufferGraphics, -1);
    	    drawStatusBar(g);
    	    drawMapImage(g);
            break;

        case 154:
            units[damage].highlighted = phase % 2 == 0;
            units[damage].highlighted = false;
            board.focusOn(units[damage].row, units[damage].col);
            drawMap(bufferGraphics);
    	    drawStatusPanel(bufferGraphics, -1);
    	    drawStatusBar(g);
    	    drawMapImage(g);
            phase = 0;
            break;

        case 200:
            // Clears the two low flag bits and sets bit 0; the mask 0xfffc also drops every bit
            // above 15, e.g. 0x1000f becomes 0x000d.
            units[activeUnit].flags = units[activeUnit].flags & 0xfffc | 1;
            // When findUnitOfOtherTeam(1) finds nothing, the units marked highlighted lose their
            // two low flag bits in phase 300 and control returns to state 300.
            if(findUnitOfOtherTeam(1) == -1)
            {
                phase = 300;
                break;
            }
            phase = 3;
            state = 1000;
            break;

        case 300:
            // cursor2 is the loop index, so it equals cellHeight when this loop ends.
            for(cursor2 = 0; cursor2 < cellHeight; cursor2++)
                if(units[cursor2].highlighted)
                    units[cursor2].flags = units[cursor2].flags & 0xfffc;

            state = 300;
            phase = 0;
            break;
        }
    }
    private final void drawWaitScreen(Graphics g)
    {
        // In the MIDP Font constants these arguments are FACE_MONOSPACE, STYLE_PLAIN, SIZE_SMALL.
        Font font = Font.getFont(32, 0, 8);
        g.setFont(font);
        switch(phase)
        {
        default:
            return;

        case 4:
            state = 200;
            phase = 0;
            return;

        // Phases 100 and 200 return without advancing, so this screen stays until keyPressed sees
        // a key in state 1500.
        case 100: 
        case 200: 
            g.translate(offsetX, offsetY);
            clearScreen(g);
			
            drawOutlinedText(g, 37, (getHeight() - 7) / 2 - 20, battleTexts[18]);
			
                drawOutlinedText(g, 10, getHeight() - 35 - 20, battleTexts[19]);
                drawOutlinedText(g, 10, getHeight() - 35, battleTexts[20]);
            try
            {
                Thread.sleep(2000L);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            return;
			
        // Phase 0 falls through into the 1-3 display and then waits four more seconds below;
        // phases 1-3 each hold the message two seconds, and phase 4 moves to state 200.
        case 0:
            addStageReward();
            chapter++;
            busy = false;
        case 1:
        case 2:
        case 3:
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
     * Stat l is 0 attack, 1 the baseAttack/GROWTH_RANGE value, 2 HP, 3 MP; any other l returns 0.
     * kind must be below 15, the length of the stat tables.
     */
    private final int getUnitStat(int k, int l)
    {
        byte byte0 = 0;
        int i1 = 0;
        switch(l)
        {
        default:
            return 0;

        case 0:
            switch(units[k].kind)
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
                // Attack is BASE_ATTACK plus the level byte (level >> 8) times GROWTH_ATTACK, e.g.
                // kind 0 at level 0x0300 gives 120 + 3 * 20 = 180; the low byte of level plays no
                // part, and every kind branch gives the same result.
                i1 = ((BASE_ATTACK[units[k].kind] + (units[k].level >> 8) * GROWTH_ATTACK[units[k].kind]) + byte0);
				return i1;

            case 10:
            case 11:
            case 12:
                i1 = ((BASE_ATTACK[units[k].kind] + (units[k].level >> 8) * GROWTH_ATTACK[units[k].kind]) + byte0);
				return i1;

            default:
                i1 = ((BASE_ATTACK[units[k].kind] + (units[k].level >> 8) * GROWTH_ATTACK[units[k].kind]) + byte0);
				return i1;


            }
		
		case 1:
			 switch(units[k].kind)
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
				// Kind 1 at level 0x0200 gives 150 + 2 * 25 = 200; kinds whose baseAttack and
				// GROWTH_RANGE entries are 0 always get 0 here.
				i1 = ((baseAttack[units[k].kind] + (units[k].level >> 8) * GROWTH_RANGE[units[k].kind]));
				return i1;
            
            case 10:
            case 11:
            case 12:
                i1 = ((baseAttack[units[k].kind] + (units[k].level >> 8) * GROWTH_RANGE[units[k].kind]));
                return i1;

            default:
                i1 = ((baseAttack[units[k].kind] + (units[k].level >> 8) * GROWTH_RANGE[units[k].kind]));
                return i1;
            }

		case 2:
			 switch(units[k].kind)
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
				// The stat also adds itemValues at the weapon index, so weapon must be a valid
				// index into itemValues.
				i1 = ((BASE_HP[units[k].kind] + (units[k].level >> 8) * GROWTH_HP[units[k].kind]) + itemValues[units[k].weapon]);
				return i1;

            default:
                i1 = ((BASE_HP[units[k].kind] + (units[k].level >> 8) * GROWTH_HP[units[k].kind]) + itemValues[units[k].weapon]);
				return i1;
            }
		case 3:
			 switch(units[k].kind)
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
                // Same pattern as the HP stat, but with the MP tables and itemValues at the armor
                // index.
                i1 = ((BASE_MP[units[k].kind] + (units[k].level >> 8) * GROWTH_MP[units[k].kind]) + itemValues[units[k].armor]);
				return i1;

            default:
                i1 = ((BASE_MP[units[k].kind] + (units[k].level >> 8) * GROWTH_MP[units[k].kind]) + itemValues[units[k].armor]);
				return i1;
            }
        }
        
    }
	private final void drawTitleScreen(Graphics g){
        
        g.setFont(Font.getFont(32, 0, 8));
        g.setColor(0, 0, 0);
        while(true){
            g.fillRect(0, 0, getWidth(), getHeight());
            break;
        }
        g.setColor(0xFFFFFF);	
       	if (background == null){
            try{
                // Other image sets are dropped before the title image is decoded, so both are not
                // held in memory at once.
                this.releaseImages();
                this.background = Image.createImage("/jiemian.png");
            } catch(IOException e){
                e.printStackTrace();
            }
        }    		
        g.drawImage(background, 0, 0, Graphics.LEFT|Graphics.TOP);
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
	 // Fill width is 18 + i inside the 99-wide frame, e.g. 5 gives 23 px and 75 gives 93 px; i
	 // above 80 runs past the 98 px interior.
	 g.fillRect(16, 80, 19+i-1, 8);
	}
	public final void paint(Graphics g){
		// Kept so keyPressed can draw the load bar with the last Graphics passed to paint.
		graphics = g;
		try{
			switch(state){
			case -888:
                g.setColor(0xFFFFFF);
        		g.fillRect(0, 0, getWidth(), getHeight());
				background2 = Image.createImage("/cmcc.png");
                g.drawImage(background2, getWidth() / 2, getHeight() / 2, Graphics.HCENTER|Graphics.VCENTER);
				return;
				
			case -444:
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, getWidth(), getHeight());
				background2 = Image.createImage("/mbox.png");
                g.drawImage(background2, getWidth() / 2, getHeight() / 2, Graphics.HCENTER|Graphics.VCENTER);
				return;
				
			case 17:
				// The first call creates a screen-sized back buffer and starts the timer; after
				// two seconds the state moves to 21.
				if(running)
                 {
                    bufferImage = Image.createImage(getWidth(), getHeight());
                    bufferGraphics = bufferImage.getGraphics();
                    running = false;
                    lastTime = System.currentTimeMillis();
                    System.gc();
                 }
                if(System.currentTimeMillis() - lastTime > 2000L)
                    state = 21;
                return;
            case 20:
                state++;
                return;
			case 21:
				background2 = null;
				System.gc();
				try{
							   
					// Phase 1 fills slots 5 and 6 of the eight-slot array; state 52 later fills
					// slots 0-4, and slot 7 is never loaded.
					if(phase == 1){
					  effectImages2 = new Image[8];
					  for(int i = 5; i < 7; i++){
                           effectImages2[i] = Image.createImage("/b"+ i + ".png");
					  }
					}
					if(phase == 2){
					state = 50;
					phase = 0;
					}
				}catch (Exception e){
				e.printStackTrace(); 
				}
					// lastTime is zeroed so state 50 does not return early. Phase 2 resets phase
					// to 0 and the increment below leaves it at 1 when state 50 starts.
					lastTime = 0L;
                    phase++;	
				return;
           case 50:            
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
				// cellHeight doubles as the unit count, so units always holds 25 entries here.
				units = new Unit[cellHeight];
				for(int i = 0; i < cellHeight; i++)
                            units[i] = new Unit();
                  cursor3 = new Unit();
                drawLoadProgress(g,5);
				try{			
					for(int i = 0;i < 5;i++){
							effectImages2[i] = Image.createImage("/b"+ i + ".png");
					}
				}catch (Exception e) {
				e.printStackTrace(); 
				}
				drawLoadProgress(g,20);
                 board = new Board();
                state++;
                return;
				
			case 53:
				background = null;
			   System.gc();
			   
				drawLoadProgress(g,30);
				state++;
				return;
			case 54:
				try{
					tileImages = new Image[16];
					
						 // Only cellSize (15) of the 16 slots are filled, from "/00.png" to
						 // "/140.png" (i followed by "0", e.g. i = 3 gives "/30.png"); slot 15
						 // stays null.
						 for(int i = 0; i < cellSize; i++)
                            tileImages[i] = Image.createImage("/" + i + "0.png");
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
						enemyImages = new Image[8];
                        for(int i = 0; i < 8; i++){
								enemyImages[i] = Image.createImage("/i"+ i + ".png");
							   
					      }
				}catch (Exception e) {
				e.printStackTrace(); 
				}
            state++;
             drawLoadProgress(g,50);
			return;
		case 56:
				try{
					effectImages3 = new Image[2];
                        
							effectImages3[0] = Image.createImage("/e0.png");
							effectImages3[1] = Image.createImage("/e1.png");
						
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
					alertIcon = Image.createImage("/p0.png");
					fontImage = Image.createImage("/p2.png");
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
				// damage is 1 only when the title menu chose the second entry, so that path loads
				// a game; otherwise a new game starts at state 100.
				if(damage == 1){
				loadGame();
				}else{
				state = 100;
                phase = 0;
				}
				drawLoadProgress(g,70);
				return;

			case 60:
				drawHelpPage(bufferGraphics, cameraOffset);
				drawMapImage(g);
				return;
				
			default:
				break;
				
			case 100:
                // Falls into case 200, so a new game gets the same chapter setup after resetGame.
                resetGame();
                state = 200;
			case 200:
				cursorX = 5;
				cursorY = 6;
				// The scene phase follows the chapter, e.g. chapter 0 gives 200 and chapter 3
				// gives 500. canvasHeight starts at the bottom edge for drawScrollText.
				phase = (chapter + 2) * 100;
				state = 1600;
				canvasHeight = getHeight();
					drawLoadProgress(g,75);
				return;
				
			case 300:
				this.runState(g);
				return;
		
            case 400:
                drawCommandMenu(g);
                return;

            case 500:
                drawItemScreen(g);
                return;

            case 600:
                if(actionStage == 0)
                    actionStage = 1;
                updateUnitAction(g);
                return;

            case 700:
                drawBattle(g);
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
                drawWaitScreen(g);
                return;

				
            case 1600: 
                drawState(g);
                return;


			case 1700:
				this.drawBackdrop(g, 0, 0, 100);				
				g.setFont(Font.getFont(32, 0, 8));
                drawOutlinedText(g, 42, 19, battleTexts[22]);
				drawOutlinedText(g, 42, 37, battleTexts[23]);
				drawOutlinedText(g, 42, 54, battleTexts[24]);
				drawOutlinedText(g, 42, 72, battleTexts[25]);
				// The arrow moves 17 px per entry, e.g. lastKey 2 puts it at y = 20 + 34 + 12 =
				// 66.
				drawImageAt(g, 22, 20 + lastKey * 17 + 12, menuArrow);
				return;
				

			case 2000:	
				drawBuyMenu(g);
				return;
			
			case 2010:				
				drawStorageScreen(g);
				return;
			
			case 2020:
                drawRecordScreen(g);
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

            case 4010: 
                drawEquipScreen(g);
                return;

            case 4020:
                drawCountScreen(g);
                return;
				
			case 4500:
                drawSellScreen(g);
                return;
				
            case 5000:
                drawConfirmScreen(g);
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
            // clipRect intersects with the current clip, so the narrowed clip also applies to
            // anything drawn later with g.
            g.clipRect(0, 0, offsetY2, offsetX2);
            drawOutlinedText(g, 22, 69, MENU_ITEMS[lastAction]);
				
	}
	
	public final void hideNotify(){
		paused = true;
	}
	
	public final void showNotify(){
		paused = false;
	}
	public final void keyPressed(int key){
		// Key codes are compared by absolute value throughout, so a code and its negation are
		// treated alike.
		java.lang.Math.abs(key);
		java.lang.Math.abs(-6);
		// the right soft key acts as '#' on the item screen
		if (java.lang.Math.abs(key) == java.lang.Math.abs(RIGHT_SOFT_KEY) && (state == 500) && (phase == 0)){
            key = KEY_POUND;
		}else if (java.lang.Math.abs(key) == java.lang.Math.abs(RIGHT_SOFT_KEY) && (state == 500) && (phase == 510)) {
			key = KEY_POUND;
		}
		try{
			Graphics g = graphics;
			switch(state){
			case 50:
                state++;
				System.gc();
                busy = true;
                repaint();
				return;
				
			case 51:	
			  if(java.lang.Math.abs(key) == java.lang.Math.abs(SELECT_KEY) || java.lang.Math.abs(key) == java.lang.Math.abs(LEFT_SOFT_KEY) ){
			      if(lastAction == 2){
					state = 60;
					repaint();
					return;
				  }else if(lastAction == 3){
					dirty = true;
					busy = false;
					return;
				}else{
				if(lastAction == 0){
					state++;
			        drawLoadProgress(g,5);
					damage = 0;
					// damage records the menu choice (0 new game, 1 load) for state 58, and
					// lastKey starts the pause menu on its second entry.
					lastKey = 1;
				}else if(lastAction == 1){
					state++;
			        drawLoadProgress(g,5);
					damage = 1;
					lastKey = 1;
				}
			    if(busy)
                    busy = false;
				    return;
				}
             }
			   switch (getGameAction(key)) {
				case UP:
                // Both moves wrap between 0 and menuMax.
                if((--lastAction) < 0){                    
                    lastAction = menuMax;
					}
                break;
 
				case DOWN:
               if((++lastAction) > menuMax){                    
                    lastAction = 0;
					}
                break;
				}
			    repaint();
				return;
				
			
		case 60:
			if(java.lang.Math.abs(key) == java.lang.Math.abs(DOWN_KEY)){
                  
			   cameraOffset++;
			    if (cameraOffset >= 5)      
                    cameraOffset = 0;
				}else if(java.lang.Math.abs(key) == java.lang.Math.abs(UP_KEY)){
              
			   cameraOffset--;
			    if (cameraOffset < 0)
                    cameraOffset = 4;
				}else if(java.lang.Math.abs(key) == java.lang.Math.abs(RIGHT_SOFT_KEY)){
			    cameraOffset = 0;
                  // moveFromRow acts as the return state: help goes back to the map only when it
                  // was opened from state 300, otherwise to the title.
                  if(moveFromRow == 300)
				    state = moveFromRow;
			      else
                   state = 51;
				}
		      repaint();
			  return;

		case 300:
			handleMapKey(g,key);
			return;

		case 400:
			onFireKey(g,key);
			return;

		case 500:
			handleItemKey(g,key);
			return;
			
           case 1500:
                if(phase == 100 || phase == 200)
                {
                    state = 51;
                    phase = 2;
                    moveFromRow = 0;
                    resetState();
                }
                return;

		case 1600:	
			this.handleKey(key);
			return;
	
			case 1700:
				if(java.lang.Math.abs(key) == java.lang.Math.abs(RIGHT_SOFT_KEY)){ 
				  // Back, or the first entry, restores the state, phase and busy value that were
				  // saved in moveFromRow, savedPhase and hasMoved.
				  state = moveFromRow;
			      phase = savedPhase;
			      busy = hasMoved;
				  repaint();
				  return;
		      }
              if(java.lang.Math.abs(key) == java.lang.Math.abs(SELECT_KEY) || java.lang.Math.abs(key) == java.lang.Math.abs(LEFT_SOFT_KEY)){
				if(lastKey == 0){
			      state = moveFromRow;
			      phase = savedPhase;
			      busy = hasMoved;
				  repaint();
				  return;
				}else{ 
					if(lastKey == 1){
					   state = 51;
					    moveFromRow = 0;
					   phase = 0;
					  repaint();
					  busy = false;			 
                      resetState();
				  return;
					}else{ 
						if(lastKey == 2){
				              // moveFromRow is kept, so help returns to state 300 only when the
				              // pause menu was opened from there.
				              state = 60;                                                           
				              return;
						}else{
							if(lastKey == 3){
                                
				                dirty = true;
					            busy = false;
						    }
						}
					}
			   }
				return;
		      }
			switch (getGameAction(key)) {
				case UP:
			   lastKey--;
			    if(lastKey < 0)
                    lastKey = 3;
				break;

				case DOWN:
			   lastKey++;
			    if(lastKey > 3)
                    lastKey = 0;
				break;
				}
		      repaint();
		      break;
		}
			 // Reached by every state without its own case, and by state 1700 after an up or down
			 // move.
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
     * effectImages2 is not touched.
     */
    private final void releaseImages(){
		if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i ++){
				  tileImages[i] = null;
			}
        }
		if (effectImages != null) {
            for (int i = 0; i < effectImages.length; i ++){
				 effectImages[i] = null;
            }
        }
		if (enemyImages != null) {
            for (int i = 0; i < enemyImages.length; i ++){
				 enemyImages[i] = null;
            }
        }
		if (effectImages3 != null) {
            for (int i = 0; i < effectImages3.length; i ++){
				 effectImages3[i] = null;
            }
        }	
        System.gc();
    }
	private final void drawScrollText(Graphics g, int i){
		gameSpeed = 100;
        Font font = Font.getFont(32, 0, 8);
        // Centers a line of nine characters, each as wide as that glyph in the small font.
        int j = (getWidth() - font.charWidth('\u5BBD') * 9) / 2;
	    g.setColor(0, 0, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		
        g.setFont(Font.getFont(32, 0, 8));
		// scroll the text up until it has left the screen, then continue as if select was pressed
		if(canvasHeight > -(rowHeight * storyText[i].length))
            canvasHeight -= 2;
		else
			this.handleKey(SELECT_KEY);
            g.setColor(0xFFFFFF);
        for(int k = 0; k < storyText[i].length; k++)
        {
                g.drawString(storyText[i][k], j, canvasHeight + k * rowHeight, Graphics.LEFT|Graphics.TOP);
           
        }
    }
		
}
