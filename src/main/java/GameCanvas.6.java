import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas {
  // 等级经验值
  private static final int LEVEL_EXP[] = {1000, 1800, 3000, 4000, 5500, 6600};
  private final String skillNames[] = {
    "重击", "致命一击", "治疗术", "圣疗术", "炎爆术", "光爆术", "...", "...", "..."
  };
  private final short skillCosts[] = {30, 80, 30, 70, 40, 70};
  private static final byte attackTypes[] = {
    0, 2, 0, 0, 0, 1, 2, 1, 2, 0, 0, 1, 0, 0, 0, 0
  };
  /**
   * This is indexed by unit type. Kind 2 gets range 2 and alternate effect frames, and kind 3
   * (other than type 6) gets the heal spells.
   */
  private static final byte UNIT_KIND[] = {
    0, 3, 1, 1, 0, 2, 3, 2, 3, 0, 1, 2, 0, 0, 0, 0
  };
  private static final String classNames[] = {
    "骑士", "剑士", "弓箭手", "白魔法师", "黑魔法师"
  };
  private static final byte CLASS_KIND[] = {3, 2, 5, 4};
  private static final short BASE_ATTACK[] =
    {120, 80, 150, 150, 120, 100, 80, 120, 80, 120, 150, 100, 350, 300, 300};
  private static final short BASE_HP[] =
    {30, 25, 35, 35, 30, 40, 25, 40, 25, 30, 35, 40, 30, 30, 30};
  long lastTime;
  boolean running = true;
  public int gameSpeed = 100;
  public boolean busy = false;
  public boolean dirty;
  public int state;
  public boolean paused;
  private int phase;
  private int activeUnit;
  private int cursorRow;
  private int action;
  private int cursorX;
  private int cursorY;
  private int cursorX2;
  private int cursorY2;
  private int rowHeight = 10;
  private int menuX = 10;
  private int damage;
  private int cursor2;
  private int attackerHp;
  private int menuIndex;
  private int animPhase;
  private Unit[] units;
  private Unit cursor3;
  private Board board;
  private Graphics bufferGraphics;
  private Image cursorImage;
  private Image[] effectImages;
  private Image flashImage;
  int offsetX2;
  int offsetY2;
  private int offsetY;
  private int offsetX;
  private int cellHeight = 25;
  private int boardPieceCount = 9;

  // 攻击
  private void drawSkillEffect(Graphics g) {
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
        // attackerHp is reused to hold the index of the unit under the cursor, and -1 means the
        // cell is empty.
        attackerHp = board.getUnitIndexAt(cursor3.x, cursor3.y);
        drawStatusPanel(bufferGraphics, attackerHp);
        drawMapImage(g);

        drawHero(g);

        break;

      default:

        // UNIT_KIND 2 takes its effect frames from another starting offset. The frame index is
        // counted from the phase where the effect starts (240 here).
        if (UNIT_KIND[units[activeUnit].type] == 2) {
          drawSkillFrame(g, phase - 240, 6);
        } else {
          drawSkillFrame(g, phase - 240, 0);
        }

        phase += 1;
    }
  }

  // 技能菜单
  private void drawItemMenu(Graphics g) {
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
          // drawSkillMenu returned -1, so there is no usable spell. Going through 505 shows the
          // menu once and then drops back to phase 0.
          busy = false;
          phase = 505;
        } else {
          phase = 510;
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
        attackerHp = board.getUnitIndexAt(cursor3.x, cursor3.y);

        if (attackerHp != -1) {
          drawStatusPanel(bufferGraphics, attackerHp);
          drawMapImage(g);
        }

        drawHero(g);

        return;

      default:
        drawStatusBar(g);

        if (UNIT_KIND[units[activeUnit].type] == 2) {
          drawSkillFrame(g, phase - 610, 11);
        } else {
          drawSkillFrame(g, phase - 610, 3);
        }

        phase += 1;

        return;
    }

    // Only 505-507 reach here. The message drawn at 505 stays for frames 506 and 507, and at 508
    // control returns to phase 0.
    phase += 1;

    if (phase == 508) {
      phase = 0;
    }
  }

  // 治疗术及法术效果
  private void drawAttackPhase(Graphics g) {
    switch (phase) {
      case 700:
        damage = 0;
        cursor2 = 1;
        drawStatusBar(g);
        drawMapImage(g);
        // 移动地形的位置
        g.translate(offsetX, offsetY);
        attackerHp = board.getUnitIndexAt(cursor3.x, cursor3.y);

        if (attackerHp != -1) {
          drawStatusPanel(bufferGraphics, attackerHp);
          drawMapImage(g);
        }

        drawHero(g);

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
          units[cursorRow].x, units[cursorRow].y, -15, -45
        );
        g.drawImage(
          effectImages[3], cursorX2 + 3, cursorY2 + 10, 0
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
        cursor2 = units[cursorRow].hp;
        // menuIndex holds the heal amount here: 40 or 80, set when the target was confirmed. HP is
        // clamped to getUnitStat(..., 0), and cursor2 becomes the amount actually gained. For
        // example, 90 of 100 healed by 40 shows 10.
        units[cursorRow].hp += menuIndex;

        if (units[cursorRow].hp > getUnitStat(cursorRow, 0)) {
          units[cursorRow].hp = getUnitStat(cursorRow, 0);
        }

        cursor2 = units[cursorRow].hp - cursor2;

        int cost = menuIndex;

        // An amount of 40 charges skillCosts[2] (30). Any other amount charges skillCosts[3] (70).
        if (cost == 40) {
          units[activeUnit].mp -= skillCosts[2];
        } else {
          units[activeUnit].mp -= skillCosts[3];
        }

        units[activeUnit].exp += 8;

        // 治疗量飘字
        projectTile(
          units[cursorRow].x, units[cursorRow].y, -5, -30
        );
        drawOutlinedText(g, cursorX2, cursorY2, cursor2 + "");

      // Case 766 falls through, so the heal and the MP cost apply on one frame only, and the phase
      // still advances to 767.
      case 767:
      case 768:
        phase += 1;

        return;

      case 769:
        state = 600;
        phase = 0;

        return;

      default:

        if (UNIT_KIND[units[activeUnit].type] == 2) {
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
    switch (phase) {
      case 800:
        drawStatusBar(g);
        drawMapImage(g);
        // 移动地形的位置
        g.translate(offsetX, offsetY);
        attackerHp = board.getUnitIndexAt(cursor3.x, cursor3.y);

        if (attackerHp != -1) {
          drawStatusPanel(bufferGraphics, attackerHp);
          drawMapImage(g);
        }

        drawHero(g);

        return;

      default:
        drawSkillFrame(g, phase - 810, 5);

        phase += 1;
    }
  }

  // 魔法攻击
  private void drawMagicEffect(Graphics g) {
    switch (phase) {
      case 900:
        drawStatusBar(g);
        drawMapImage(g);
        // 移动地形的位置
        g.translate(offsetX, offsetY);
        attackerHp = board.getUnitIndexAt(cursor3.x, cursor3.y);

        if (attackerHp != -1) {
          drawStatusPanel(bufferGraphics, attackerHp);
          drawMapImage(g);
        }

        drawHero(g);

        return;

      default:
        drawSkillFrame(g, phase - 910, 19);

        phase += 1;
    }
  }

  private void handleKey(Graphics g, int code) {
    int curT;
    int t;

    switch (phase) {
      case 0://选择角色
        switch (code) {
          case -53:
          case 53: // 5
            switch (action) {
              case 0: // 菜单
                openMainMenu();

                break;

              case 1:
                state = 600;
                // The turn is ended without acting, through phase 200 of state 600.
                phase = 200;
                busy = false; //变无操作

                break;

              case 2:
                phase = 200;
                highlightRange(1);

                if (UNIT_KIND[units[activeUnit].type] == 2) {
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

          case 35: // #
            restoreCursor(g, 300);

            break;
        }

        // Arrow keys only pick the action that key 5 will run: UP is 1, LEFT is 2, RIGHT is 3,
        // DOWN is 0.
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
          case -53: // 5
          case 53:

            //找对象
            if (UNIT_KIND[units[activeUnit].type] == 3
                && units[activeUnit].type != 6) {
              // 我方
              cursorRow = (byte) board.getUnitIndexAt(cursor3.x, cursor3.y);

              if (cursorRow > -1 && units[cursorRow].type < boardPieceCount) {
                // A heal needs a target from index range below boardPieceCount within Manhattan
                // distance 2 (t < 3) of the caster. Otherwise the key is ignored and the phase
                // stays.
                t =
                  absolute(cursor3.x - units[activeUnit].x)
                  + absolute(cursor3.y - units[activeUnit].y);

                if (t < 3) {
                  phase = 760;
                  board.clearSelection();
                  // The heal amount rides in menuIndex until phase 766 applies it.
                  menuIndex = 40;
                  busy = false;
                }
              }
            } else {
              // 敌方
              cursorRow = (byte) findStraightTarget(cursor3.x, cursor3.y, 1);

              //判断是否可攻击
              if ((cursorRow != -1) && (cursorRow != -1)) {
                // A target with type below boardPieceCount is treated as the own side, so the
                // attack is refused and the phase stays at 600.
                if (units[cursorRow].type >= boardPieceCount) {
                  phase = 610;
                  board.clearSelection();
                  busy = false;
                } else {
                  return;
                }
              }
            }

            return;

          case -7:

          case 7:
            phase = 0;
            board.clearSelection();
            cursorX = units[activeUnit].x;
            cursorY = units[activeUnit].y;
            drawMap(bufferGraphics);
            drawStatusPanel(bufferGraphics, activeUnit);

            break;

          default:
            if (handleKey2(code) == 1) {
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

            // damage is used as the row count of the spell menu here. UP from row 0 wraps to the
            // last row, and DOWN past the last row wraps to row 0.
            curT = menuIndex - 1;

            if (curT < 0) {
              curT = damage - 1;
            }

            menuIndex = curT;

            break;

          case Canvas.DOWN:

            curT = menuIndex + 1;

            if (curT == damage) {
              // DOWN past the last row wraps back to row 0.
              curT = 0;
            }

            menuIndex = curT;

            break;

          default:
            // This matches both the 53 and the -53 codes for the 5 key.
            if (Math.abs(code) == Math.abs(-53)) {
              switch (menuIndex) {
                case 0:

                  if (UNIT_KIND[units[activeUnit].type] == 3
                      && units[activeUnit].type != 6) {
                    phase = 600;
                    highlightRange(0);
                    highlightRange(1);
                    highlightRange(2);
                  } else {
                    if (units[activeUnit].type == 6) {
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

                  if (UNIT_KIND[units[activeUnit].type] == 3
                      && units[activeUnit].type != 6) {
                    phase = 700;
                    highlightRange(0);
                    highlightRange(1);
                    highlightRange(2);
                  } else {
                    if (units[activeUnit].type == 6) {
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
              if (code == 35) {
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
          case -53:
          case 53:

            // Units whose UNIT_KIND is 2 reach two cells. All others reach one.
            if (UNIT_KIND[units[activeUnit].type] == 2) {
              t = 2;
            } else {
              t = 1;
            }

            cursorRow = (byte) findNearbyTarget(cursor3.x, cursor3.y, t);

            if ((cursorRow != -1) && (cursorRow != -1)) {
              if (units[cursorRow].type < boardPieceCount) {
                return;
              } else {
                phase = 240;
                board.clearSelection();
                drawMap(bufferGraphics);
                drawStatusPanel(bufferGraphics, activeUnit);
                busy = false;
              }
            }

            return;

          case -7:

          case 7:
            phase = 0;
            board.clearSelection();
            cursorX = units[activeUnit].x;
            cursorY = units[activeUnit].y;
            drawMap(bufferGraphics);
            drawStatusPanel(bufferGraphics, activeUnit);
            super.repaint();

            return;

          default:
            if (handleKey2(code) == 1) {
              drawMap(bufferGraphics);
              drawStatusPanel(bufferGraphics, -1);
              drawStatusBar(g);
            }
        }

        super.repaint();

        return;

      case 700:

        switch (code) {
          case -53:
          case 53:

            if (UNIT_KIND[units[activeUnit].type] == 3
                && units[activeUnit].type != 6) {
              cursorRow = (byte) board.getUnitIndexAt(cursor3.x, cursor3.y);

              if (cursorRow == -1) {
                return;
              }

              if ((cursorRow != -1) && (units[cursorRow].type < boardPieceCount)) {
                //确保一定距离内
                t =
                  absolute(cursor3.x - units[activeUnit].x)
                  + absolute(cursor3.y - units[activeUnit].y);

                if (t < 3) {
                  busy = false;
                  phase = 760;
                  board.clearSelection();
                  // This is the stronger heal. The amount 80 also selects skillCosts[3] at phase
                  // 766.
                  menuIndex = 80;

                  return;
                }
              }
            } else {
              cursorRow = (byte) findNearbyTarget(cursor3.x, cursor3.y, 2);

              // Kinds other than healers use the slot-1 spell as an attack of reach 2, and only on
              // units outside the own-side type range.
              if ((cursorRow != -1)
                  && (units[cursorRow].type >= boardPieceCount)) {
                busy = false;
                phase = 710;
                board.clearSelection();
              }

              return;
            }

            return;

          case -7:

          case 7:
            phase = 0;
            board.clearSelection();
            cursorX = units[activeUnit].x;
            cursorY = units[activeUnit].y;
            drawMap(bufferGraphics);
            drawStatusPanel(bufferGraphics, activeUnit);
            super.repaint();

            return;

          default:
            if (handleKey2(code) == 1) {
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
          case -53:
          case 53:
            cursorRow = (byte) findNearbyTarget(cursor3.x, cursor3.y, 3);

            if ((cursorRow != -1) && (units[cursorRow].type >= boardPieceCount)) {
              phase = 810;
              board.clearSelection();
              busy = false;
            }

            return;

          case -7:

          case 7:
            phase = 0;
            board.clearSelection();
            cursorX = units[activeUnit].x;
            cursorY = units[activeUnit].y;
            drawMap(bufferGraphics);
            drawStatusPanel(bufferGraphics, activeUnit);
            super.repaint();

            return;

          default:
            if (handleKey2(code) == 1) {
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
          case -53:
          case 53:
            cursorRow = (byte) findStraightTarget(cursor3.x, cursor3.y, 2);

            if ((cursorRow != -1) && (units[cursorRow].type >= boardPieceCount)) {
              phase = 910;
              board.clearSelection();
              busy = false;
            }

            return;

          case -7:

          case 7:
            phase = 0;
            board.clearSelection();
            cursorX = units[activeUnit].x;
            cursorY = units[activeUnit].y;
            drawMap(bufferGraphics);
            drawStatusPanel(bufferGraphics, activeUnit);
            super.repaint();

            return;

          default:
            if (handleKey2(code) == 1) {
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
  private int findIdleUnit() {
    // This scans the first cellHeight (25) slots, so units must hold at least that many entries.
    for (int t = 0; t < cellHeight; t++) {
      if (units[t].visible) {
        if (units[t].hp <= 0) {
          return t;
        }
      }
    }

    return -1;
  }

  // 查找对方阵营中未行动的单位
  private int findUnitOfOtherTeam(int curK) {
    for (int i = 0; i < cellHeight; i++) {
      if (units[i].visible) {
        // Team is (flags & 12) >> 2, and a unit is returned only if its acted bits (flags & 3) are
        // still 0. The first match in index order wins.
        if (((units[i].flags & 12) >> 2) != curK) {
          if ((units[i].flags & 3) == 0) {
            return i;
          }
        }
      }
    }

    return -1;
  }

  private void updateUnitAction(Graphics g) {
    switch (phase) {
      case 0:
        damage = findIdleUnit();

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
        units[damage].visible = phase % 2 == 0;

        // 移除单位，根据等级差计算获得的经验值
        units[damage].visible = false;
        board.markCell(units[damage].x, units[damage].y);
        // The defeated unit's exp high byte is its level, so the reward is 12 plus 5 per level it
        // had above the active unit. For example, level 3 beaten by level 1 gives 12 + 5*2 = 22.
        // The result is capped at 50, and any negative result becomes 1. It can never be exactly
        // 0, because 12 is not a multiple of 5.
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
        // Case 160 falls through, so the level-up frames run at speed 50, and speed is set to 300
        // when 164 ends.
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
        // The flash rises one pixel per frame, from phase 160 to 164.
        g.drawImage(flashImage, cursorX2, cursorY2 - (phase - 160), 0);

        if (phase == 164) {
          phase = 200;
          gameSpeed = 300;

          return;
        }

        phase += 1;

        return;

      case 200:

        // The low byte of exp is progress and the high byte is level. Adding 256 raises the level
        // by one, and masking with 65280 clears the progress. For example, 0x0264 becomes 0x0364
        // and then 0x0300. HP and MP are then refilled to getUnitStat for the new level.
        if ((units[activeUnit].exp & 255) >= 100) {
          phase = 160;
          units[activeUnit].exp += 256;
          units[activeUnit].exp &= 65280;
          // A level-up refills HP and MP to the stats for the new level.
          units[activeUnit].hp = getUnitStat(activeUnit, 0);
          units[activeUnit].mp = getUnitStat(activeUnit, 1);
        } else {
          damage = 0;

          while (damage < cellHeight) {
            // 查找存活的我方单位
            if (units[damage].visible) {
              if ((units[damage].flags & 12) == 0) {
                break;
              }
            }

            damage += 1;
          }

          // When no visible unit with team bits 0 remains, the game moves to state 1500.
          if (damage == cellHeight) {
            state = 1500;
            phase = 0;
          } else {
            // 标记为已行动
            units[activeUnit].flags = units[activeUnit].flags & 0xfffc | 0x1;

            // The active unit has just been marked as acted. If no visible unit outside team 0 is
            // still unacted, phase 300 moves to state 1000. Otherwise state 300 takes over.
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
    switch (phase) {
      case 0:
        // 隐藏光标
        cursor3.visible = false;
        phase = 3;

      case 3:
        activeUnit = (byte) findUnitOfOtherTeam(1);

        if (activeUnit == -1) {
          phase = 300;
          state = 1300;
          // activeUnit is reset to 0 so later units[activeUnit] lookups stay in range after -1 was
          // returned.
          activeUnit = 0;

          return;
        }

        cursor3.x = units[activeUnit].x;
        cursor3.y = units[activeUnit].y;
        cursorX = cursor3.x;
        cursorY = cursor3.y;
        action = 2;
        drawMap(bufferGraphics);
        drawStatusPanel(bufferGraphics, activeUnit);
        drawStatusBar(g);
        drawMapImage(g);
        phase = 200;

      case 200:
        cursorRow = -1;
        menuIndex = 0;
        // 1000 is a sentinel larger than any board distance. The strict > keeps the first of
        // several equally near targets.
        animPhase = 1000;
        cursor2 = 0;

        // 查找距离最近的目标单位
        while (cursor2 < boardPieceCount) {
          // Only indices below boardPieceCount with nonzero team bits are considered, and the unit
          // itself is skipped.
          if (units[cursor2].visible && (cursor2 != activeUnit)) {
            if ((units[cursor2].flags & 12) != 0) {
              menuIndex =
                absolute(units[cursor2].x - units[activeUnit].x)
                + absolute(units[cursor2].y - units[activeUnit].y);

              if (animPhase > menuIndex) {
                animPhase = menuIndex;
                // A byte cast keeps the index, since it is always below boardPieceCount (9).
                cursorRow = (byte) cursor2;
              }
            }
          }

          cursor2 += 1;
        }

        // With no target left, the side gives up its turn and goes to state 1500.
        if (cursorRow == -1) {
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
    int dx = units[cursorRow].x - units[activeUnit].x;
    int dy = units[cursorRow].y - units[activeUnit].y;

    // As a side effect, damage is loaded with the move range, and phase 300 of updateEnemyTurn
    // counts it down.
    damage = getMoveRange(activeUnit);

    // If the target is more than move range + 2 away, the unit heads for the midpoint instead.
    // Integer division rounds toward zero, so x 2 and 7 give 4. Neighbouring cells are tried in a
    // fixed order and return 3.
    if ((absolute(dx) + absolute(dy)) > damage + 2) {
      action = 1;

      int t1 = (units[cursorRow].x + units[activeUnit].x) / 2;
      int t2 = (units[cursorRow].y + units[activeUnit].y) / 2;

      if (checkBlock(t1, t2) != -1) {
        cursor3.x = (byte) t1;
        cursor3.y = (byte) t2;

        return 3;
      }

      if (checkBlock(t1, t2 + 1) != -1) {
        cursor3.x = (byte) t1;
        cursor3.y = (byte) (t2 + 1);

        return 3;
      }

      if (checkBlock(t1 + 1, t2) != -1) {
        cursor3.x = (byte) (t1 + 1);
        cursor3.y = (byte) t2;

        return 3;
      }

      if (checkBlock(t1 - 1, t2) != -1) {
        cursor3.x = (byte) (t1 - 1);
        cursor3.y = (byte) t2;

        return 3;
      }

      if (checkBlock(t1, t2 - 1) != -1) {
        cursor3.x = (byte) t1;
        cursor3.y = (byte) (t2 - 1);

        return 3;
      }

      if (checkBlock(t1 + 1, t2 + 1) != -1) {
        cursor3.x = (byte) (t1 + 1);
        cursor3.y = (byte) (t2 + 1);

        return 3;
      }

      if (checkBlock(t1 - 1, t2 - 1) != -1) {
        cursor3.x = (byte) (t1 - 1);
        cursor3.y = (byte) (t2 - 1);

        return 3;
      }
    }

    // With selectedAction 1, the four cells next to the target are tried first (right, left, down,
    // up) and return 2.
    if (selectedAction == 1) {
      dx = units[cursorRow].x + 1;
      dy = units[cursorRow].y;

      if (checkBlock(dx, dy) != -1) {
        cursor3.x = (byte) dx;
        cursor3.y = (byte) dy;

        return 2;
      }

      dx = units[cursorRow].x - 1;
      dy = units[cursorRow].y;

      if (checkBlock(dx, dy) != -1) {
        cursor3.x = (byte) dx;
        cursor3.y = (byte) dy;

        return 2;
      }

      dx = units[cursorRow].x;
      dy = units[cursorRow].y + 1;

      if (checkBlock(dx, dy) != -1) {
        cursor3.x = (byte) dx;
        cursor3.y = (byte) dy;

        return 2;
      }

      dx = units[cursorRow].x;
      dy = units[cursorRow].y - 1;

      if (checkBlock(dx, dy) != -1) {
        cursor3.x = (byte) dx;
        cursor3.y = (byte) dy;

        return 2;
      }
    }

    // These are cells exactly getHitCount away in a straight line, tried in the same order and
    // returning 1. A cell counts when checkBlock is not -1, and -1 means no cell was found.
    int range = getHitCount(activeUnit);
    dx = units[cursorRow].x + range;
    dy = units[cursorRow].y;

    if (checkBlock(dx, dy) != -1) {
      cursor3.x = (byte) dx;
      cursor3.y = (byte) dy;

      return 1;
    }

    dx = units[cursorRow].x - range;
    dy = units[cursorRow].y;

    if (checkBlock(dx, dy) != -1) {
      cursor3.x = (byte) dx;
      cursor3.y = (byte) dy;

      return 1;
    }

    dx = units[cursorRow].x;
    dy = units[cursorRow].y + range;

    if (checkBlock(dx, dy) != -1) {
      cursor3.x = (byte) dx;
      cursor3.y = (byte) dy;

      return 1;
    }

    dx = units[cursorRow].x;
    dy = units[cursorRow].y - range;

    if (checkBlock(dx, dy) != -1) {
      cursor3.x = (byte) dx;
      cursor3.y = (byte) dy;

      return 1;
    }

    return -1;
  }

  private void updateEnemyTurn(Graphics g) {
    switch (phase) {
      case 0:

        // Only types 5..8 may choose a spell or an attack. Every other type falls through to a
        // plain move toward findAttackCell(0).
        if (units[activeUnit].type > 4) {
          if (units[activeUnit].type < 9) {

            if (units[activeUnit].mp > 30) {

              if (randomInRange(0, 12) % 3 != 0) {
                if (units[activeUnit].exp >> 8 > 2) {
                  if (units[activeUnit].type == 4) {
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

              if (randomInRange(0, 12) % 2 != 0) {
                attackerHp = findAttackCell(0);

                if (attackerHp == -1) {
                  state = 1300;
                  phase = 0;

                  return;
                }

                // A result of 3 means the target is still far, so the unit only moves (action 1)
                // whatever was chosen.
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

        cursorX = units[activeUnit].x;
        cursorY = units[activeUnit].y;
        drawMap(bufferGraphics);
        drawStatusPanel(bufferGraphics, activeUnit);
        drawStatusBar(g);
        drawMapImage(g);

        // Each time stepTowardCursor returns 1, one unit of the move budget in damage is used.
        // When it is spent, the turn passes to state 1300.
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
}
