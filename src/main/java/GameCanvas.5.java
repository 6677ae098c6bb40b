import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas {

    private static final int[] LEVEL_EXP = {
        1000, 1800, 3000, 4000, 5500, 6600
    };
    private final String[] skillNames = {
        "\u91CD\u51FB", 
        "\u81F4\u547D\u4E00\u51FB", 
        "\u6CBB\u7597\u672F", 
        "\u5723\u7597\u672F", 
        "\u708E\u7206\u672F", 
        "\u5149\u7206\u672F", 
        "...", 
        "...", 
        "..."
    };
    /**
     * Costs line up with skillNames by index. Only the first six names have a cost, so a name past
     * index 5 cannot be given a cost column.
     */
    private final short[] skillCosts = {
        30, 80, 30, 70, 40, 70
    };
    /**
     * This table and UNIT_KIND are indexed by Unit.kind, so both need one entry per kind (16
     * here).
     */
    private static final byte[] attackTypes = {
        0, 2, 0, 0, 0, 1, 2, 1, 2, 0, 
        0, 1, 0, 0, 0, 0
    };
    private static final byte[] UNIT_KIND = {
        0, 3, 1, 1, 0, 2, 3, 2, 3, 0, 
        1, 2, 0, 0, 0, 0
    };
    private static final String[] classNames = {
        "\u9A91\u58EB", "\u5251\u58EB", "\u5F13\u7BAD\u624B", "\u767D\u9B54\u6CD5\u5E08", "\u9ED1\u9B54\u6CD5\u5E08"
    };
    private static final byte[] GROWTH_RANGE = {
        10, 25, 0, 0, 10, 0, 25, 0, 25, 10, 
        0, 0, 20, 20, 20
    };
    long lastTime;
    boolean running = true;
    public int gameSpeed = 100;
    public boolean dirty;
    public int state;
    public boolean paused;
    private int phase;
    private int battleTurn = 0;
    private int activeUnit;
    private int cursorRow;
    private int baseX = 10;
    private int rowHeight = 10;
    private int menuX = 10;
    private int damage;
    private int attackerHp;
    private int animPhase;
    private Unit units[];
    private Graphics bufferGraphics;
    private Image tileImages[];
    private Image backgroundImage = null;
    private Image[] effectImages;
    private Image[] hitImages;
    int cursorX;
    int cursorY;
    private int offsetY;
    private int offsetX;
    Image background2;

    // Draws one frame of a battle animation; elapsed is the frame counter, skill the kind of action.
    private void drawSkillFrame(Graphics g, int elapsed, int skill) {
        // Frame 0 also paints the status panel into bufferGraphics. Every frame redraws the status
        // bar and map before the translate, so those two are not shifted by offsetX/offsetY, while
        // every sprite below is.
        int spriteY = 0;
        // With the default baseX of 10 this is 60, and all sprite positions are offsets from it.
        int x = baseX + 50;
        if (elapsed == 0) {
            drawStatusPanel2(bufferGraphics, skill);
        }
        drawStatusBar(g);
        drawMapImage(g);
        g.translate(offsetX, offsetY);
        int dist = 0;
        loadUnitImage();
        switch (skill) {
            case 0:
            case 4:
                if (elapsed == 0) {
                    // Motion frames set gameSpeed to 50. The damage frame sets it to 300.
                    gameSpeed = 50;
                }
                if (elapsed < 5) {
                    // The attacker slides right 6 pixels a frame, from x-45 at frame 0 to x-21 at
                    // frame 4. Frame 5 draws backgroundImage at x-15 in its place and nudges the
                    // target 2 pixels right.
                    g.drawImage(tileImages[units[activeUnit].kind], (x - 45) + elapsed * 6, 43, 0);
                    g.drawImage(tileImages[units[cursorRow].kind], x + 15, 43, 0);
                } else if (elapsed == 5) {
                    g.drawImage(backgroundImage, (x - 45) + elapsed * 6, 43, 0);
                    g.drawImage(tileImages[units[cursorRow].kind], x + 15 + 2, 43, 0);
                    if (skill == 4) {
                        g.drawImage(effectImages[6], x + 17, 43, 0);
                    } else {
                        g.drawImage(hitImages[0], x + 17, 43, 0);
                        g.drawImage(hitImages[1], x + 17 + 10, 43, 0);
                        g.drawImage(hitImages[1], x + 17 + 10, 43 + 5, 0);
                    }
                } else if (elapsed < 9) {
                    // Return slide is x-21 minus 6 per frame past 5, so frame 6 is at x-27 and
                    // frame 8 at x-39. From frame 9 the attacker rests at x-45.
                    g.drawImage(tileImages[units[activeUnit].kind], (x - 45 + 24) - (elapsed - 5) * 6, 43, 0);
                    g.drawImage(tileImages[units[cursorRow].kind], x + 15, 43, 0);
                    if (skill == 4) {
                        g.drawImage(effectImages[6], x + 17, 43, 0);
                    } else {
                        g.drawImage(hitImages[0], x + 17, 43, 0);
                        g.drawImage(hitImages[1], x + 17 + 10, 43, 0);
                        g.drawImage(hitImages[1], x + 17 + 10, 43 + 5, 0);
                    }
                } else {
                    g.drawImage(tileImages[units[activeUnit].kind], (x - 45 + 24) - 24, 43, 0);
                    g.drawImage(tileImages[units[cursorRow].kind], x + 15, 43, 0);
                    // Frame 9 computes damage and returns before drawing. Frames 10 and 11 fall
                    // through and draw the stored value. Frame 12 hands over with state 600 and
                    // phase -1.
                    switch (elapsed) {
                        case 9:
                            gameSpeed = 300;
                            damage = getUnitStat(activeUnit, 2) - getUnitStat(cursorRow, 3);
                            if (skill == 4) {
                                damage = attackDamage(activeUnit, cursorRow, skill);
                            } else {
                                damage = attackDamage(activeUnit, cursorRow, skill);
                            }
                            // Experience gain for this hit: ((target level - attacker level) + 2)
                            // * 2 + 8, clamped to 1..20, where a level is exp >> 8. Equal levels
                            // give 12. A target three levels lower gives 6. A target six levels
                            // higher gives 24, which is capped at 20.
                            animPhase = (units[cursorRow].exp >> 8) - (units[activeUnit].exp >> 8) + 2;
                            animPhase *= 2;
                            animPhase += 8;
                            if (animPhase > 20) {
                                animPhase = 20;
                            }
                            if (animPhase < 1) {
                                animPhase = 1;
                            }
                            // Only the branches that end in state 600 add experience. Branches
                            // that end in state 1300 compute damage but add none.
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

            case 2:
                if (elapsed == 0) {
                    g.drawImage(tileImages[units[cursorRow].kind], x - 40, 43, 0);
                    g.drawImage(tileImages[units[activeUnit].kind], x + 15, 43, 0);
                } else {
                    gameSpeed = 50;
                    if (elapsed < 3) {
                        g.drawImage(tileImages[units[cursorRow].kind], x - 40, 43, 0);
                        g.drawImage(backgroundImage, x + 15, 43, 0);
                    } else if (elapsed < 8) {
                        g.drawImage(tileImages[units[cursorRow].kind], x - 40, 43, 0);
                        g.drawImage(backgroundImage, x + 15, 43, 0);
                        // The projectile travels left 5 pixels a frame, from x+10 at frame 3 to
                        // x-10 at frame 7.
                        g.drawImage(effectImages[5], (x + 15) - (elapsed - 2) * 5, 53, 0);
                    } else if (elapsed < 12) {
                        g.drawImage(tileImages[units[cursorRow].kind], x - 45, 43, 0);
                        g.drawImage(tileImages[units[activeUnit].kind], x + 15, 43, 0);
                        g.drawImage(hitImages[0], x - 43, 43, 0);
                        g.drawImage(hitImages[1], x - 33, 43, 0);
                        g.drawImage(hitImages[1], x - 33, 43 + 5, 0);
                    } else {
                        g.drawImage(tileImages[units[cursorRow].kind], x - 45, 43, 0);
                        g.drawImage(tileImages[units[activeUnit].kind], x + 15, 43, 0);
                        // Frame 12 computes damage, frames 13 to 15 show it, and frame 16 ends
                        // with state 1300 and phase 0.
                        switch (elapsed) {
                            case 12:
                                damage = attackDamage(activeUnit, cursorRow, skill);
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
                    g.drawImage(tileImages[units[cursorRow].kind], x - 45, 43, 0);
                    // Here the active unit starts on the right and moves left 5 pixels a frame,
                    // reaching x-10 at frame 5. It then returns from x-15 by 5 per frame, reaching
                    // x+10 at frame 11.
                    g.drawImage(tileImages[units[activeUnit].kind], (x + 15) - elapsed * 5, 43, 0);
                } else if (elapsed == 6) {
                    g.drawImage(tileImages[units[cursorRow].kind], x - 45, 43, 0);
                    g.drawImage(backgroundImage, x - 15, 43, 0);
                    // On the contact frame the attacker is replaced by backgroundImage at x-15,
                    // and hit marks appear over the left unit.
                    g.drawImage(hitImages[0], (x - 15) - 28, 43, 0);
                    g.drawImage(hitImages[1], x - 15 - 18, 43, 0);
                    g.drawImage(hitImages[1], x - 15 - 18, 43 + 5, 0);
                } else if (elapsed < 12) {
                    g.drawImage(tileImages[units[cursorRow].kind], x - 45, 43, 0);
                    g.drawImage(tileImages[units[activeUnit].kind], (x - 15) + (elapsed - 6) * 5, 43, 0);
                    g.drawImage(hitImages[0], (x - 15) - 28, 43, 0);
                    g.drawImage(hitImages[1], x - 15 - 18, 43, 0);
                    g.drawImage(hitImages[1], x - 15 - 18, 43 + 5, 0);
                } else {
                    g.drawImage(tileImages[units[cursorRow].kind], x - 45, 43, 0);
                    g.drawImage(tileImages[units[activeUnit].kind], x + 15, 43, 0);
                    // Frame 12 computes damage, frames 13 and 14 show it, and frame 15 ends with
                    // state 1300 and phase 0.
                    switch (elapsed) {
                        case 12:
                            gameSpeed = 300;
                            damage = attackDamage(activeUnit, cursorRow, skill);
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
                    g.drawImage(tileImages[units[activeUnit].kind], x - 45 + elapsed * 6, 43, 0);
                    g.drawImage(tileImages[units[cursorRow].kind], x + 15, 43, 0);
                } else if (elapsed == 5) {
                    g.drawImage(backgroundImage, (x - 45) + elapsed * 6, 43, 0);
                    g.drawImage(tileImages[units[cursorRow].kind], x + 15 + 2, 43, 0);
                    g.drawImage(hitImages[0], x + 17, 43, 0);
                    g.drawImage(hitImages[1], x + 17 + 10, 43, 0);
                    g.drawImage(hitImages[1], x + 17 + 10, 43 + 5, 0);
                } else if (elapsed < 9) {
                    g.drawImage(tileImages[units[activeUnit].kind], (x - 45 + 24) - (elapsed - 5) * 6, 43, 0);
                    g.drawImage(tileImages[units[cursorRow].kind], x + 15, 43, 0);
                    g.drawImage(hitImages[0], x + 17, 43, 0);
                    g.drawImage(hitImages[1], x + 17 + 10, 43, 0);
                    g.drawImage(hitImages[1], x + 17 + 10, 43 + 5, 0);
                } else {
                    g.drawImage(tileImages[units[activeUnit].kind], (x - 45 + 24) - 24, 43, 0);
                    g.drawImage(tileImages[units[cursorRow].kind], x + 15, 43, 0);
                    // Frame 9 runs the repeat counter and frame 10 computes damage. Frames 11 and
                    // 12 show it, and frame 13 ends with state 600.
                    switch (elapsed) {
                        case 9:
                            battleTurn++;
                            // battleTurn cycles 1, 2, 0 across passes. The first two increments
                            // request phase 610. The third resets the counter and returns with
                            // phase unchanged.
                            if (battleTurn > 2) {
                                battleTurn = 0;
                                return;
                            }
                            phase = 610;
                            return;

                        case 13:
                            state = 600;
                            phase = -1;
                            return;

                        case 10:
                            gameSpeed = 300;
                            damage = attackDamage(activeUnit, cursorRow, skill);
                            // Same gain as the melee branches but without the +2, so equal levels
                            // give 8 instead of 12. A target four levels lower gives 0, which is
                            // raised to the floor of 1.
                            animPhase = (units[cursorRow].exp >> 8) - (units[activeUnit].exp >> 8);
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
                    g.drawImage(tileImages[units[activeUnit].kind], x - 40, 43, 0);
                    g.drawImage(tileImages[units[cursorRow].kind], x + 15, 43, 0);
                    gameSpeed = 50;
                } else if (elapsed < 3) {
                    g.drawImage(tileImages[units[activeUnit].kind], x - 40, 43, 0);
                    g.drawImage(tileImages[units[cursorRow].kind], x + 15, 43, 0);
                    // Only frames 1 and 2 reach this line, so the effect is drawn at y 3 and then
                    // y 8.
                    g.drawImage(effectImages[0], x + 10, 13 + (elapsed - 3) * 5, 0);
                } else if (elapsed < 6) {
                    g.drawImage(tileImages[units[activeUnit].kind], x - 40, 43, 0);
                    g.drawImage(tileImages[units[cursorRow].kind], x + 15, 43, 0);
                    // elapsed % 2 shifts the effect by one pixel on alternate frames.
                    g.drawImage(effectImages[1], (x + 7) + elapsed % 2 + 5, 16, 0);
                } else {
                    g.drawImage(tileImages[units[activeUnit].kind], x - 40, 43, 0);
                    g.drawImage(tileImages[units[cursorRow].kind], x + 15, 43, 0);
                    // Frame 6 computes damage, frames 7 and 8 show it, and frame 9 ends with state
                    // 600.
                    switch (elapsed) {
                        case 6:
                            gameSpeed = 300;
                            damage = attackDamage(activeUnit, cursorRow, skill);
                            animPhase = (units[cursorRow].exp >> 8) - (units[activeUnit].exp >> 8);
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
                    g.drawImage(tileImages[units[activeUnit].kind], x - 40, 43, 0);
                    g.drawImage(tileImages[units[cursorRow].kind], x + 15, 43, 0);
                } else {
                    gameSpeed = 50;
                    if (elapsed < 3) {
                        g.drawImage(tileImages[units[activeUnit].kind], x - 40, 43, 0);
                        g.drawImage(tileImages[units[cursorRow].kind], x + 15, 43, 0);
                    } else if (elapsed < 8) {
                        g.drawImage(tileImages[units[activeUnit].kind], x - 40, 43, 0);
                        g.drawImage(tileImages[units[cursorRow].kind], x + 15, 43, 0);
                        if (skill == 10) {
                            // The effect moves right 6 pixels a frame, from x-27 at frame 3 to x-3
                            // at frame 7.
                            g.drawImage(effectImages[2], (x - 45) + elapsed * 6, 58, 0);
                        } else {
                            g.drawImage(effectImages[2], (x - 45) + elapsed * 6, 58, 0);
                        }
                    } else if (elapsed < 12) {
                        g.drawImage(tileImages[units[activeUnit].kind], x - 45, 43, 0);
                        g.drawImage(tileImages[units[cursorRow].kind], x + 15 + 2, 43, 0);
                        g.drawImage(hitImages[0], x + 17 + 10, 43, 0);
                        g.drawImage(hitImages[1], (x + 17 + 10) - 2, 43, 0);
                        g.drawImage(hitImages[1], x + 17 + 10, 43 + 5, 0);
                    } else {
                        g.drawImage(tileImages[units[activeUnit].kind], x - 45, 43, 0);
                        g.drawImage(tileImages[units[cursorRow].kind], x + 15, 43, 0);
                        // Frame 12 runs the repeat check and frame 13 computes damage. Frames 14
                        // to 16 show it, and frame 17 ends with state 600.
                        switch (elapsed) {
                            case 12:
                                // Only skill 11 repeats through battleTurn. Skills 6 and 10 just
                                // hold on frame 12.
                                if (skill == 11) {
                                    battleTurn++;
                                    if (battleTurn > 2) {
                                        battleTurn = 0;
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
                                damage = getUnitStat(activeUnit, 2) - getUnitStat(cursorRow, 3);
                                if (skill == 6) {
                                    damage = attackDamage(activeUnit, cursorRow, skill);
                                } else {
                                    damage = attackDamage(activeUnit, cursorRow, skill);
                                }
                                animPhase = (units[cursorRow].exp >> 8) - (units[activeUnit].exp >> 8) + 2;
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
                    g.drawImage(tileImages[units[cursorRow].kind], x - 45, 43, 0);
                    g.drawImage(tileImages[units[activeUnit].kind], (x + 15) - elapsed * 5, 43, 0);
                } else if (elapsed == 6) {
                    g.drawImage(tileImages[units[cursorRow].kind], x - 45, 43, 0);
                    g.drawImage(backgroundImage, x - 15, 43, 0);
                    g.drawImage(hitImages[0], x - 43, 43, 0);
                    g.drawImage(hitImages[1], x - 33, 43, 0);
                    g.drawImage(hitImages[1], x - 33, 43 + 5, 0);
                } else if (elapsed < 12) {
                    g.drawImage(tileImages[units[cursorRow].kind], x - 45, 43, 0);
                    g.drawImage(tileImages[units[activeUnit].kind], (x - 15) + (elapsed - 6) * 5, 43, 0);
                    g.drawImage(hitImages[0], x - 43, 43, 0);
                    g.drawImage(hitImages[1], x - 33, 43, 0);
                    g.drawImage(hitImages[1], x - 33, 43 + 5, 0);
                } else {
                    g.drawImage(tileImages[units[cursorRow].kind], x - 45, 43, 0);
                    g.drawImage(tileImages[units[activeUnit].kind], x + 15, 43, 0);
                    // Frame 12 runs the repeat counter and frame 13 computes damage. Frames 14 and
                    // 15 show it, and frame 16 ends with state 1300.
                    switch (elapsed) {
                        case 12:
                            battleTurn++;
                            if (battleTurn > 2) {
                                battleTurn = 0;
                                return;
                            }
                            // Same counter as the other repeating branches, but here the repeat
                            // sets phase 600 rather than 610.
                            phase = 600;
                            return;

                        case 13:
                            gameSpeed = 300;
                            if (skill == 7) {
                                damage = attackDamage(activeUnit, cursorRow, skill);
                                return;
                            }
                            damage = attackDamage(activeUnit, cursorRow, skill);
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
                    g.drawImage(tileImages[units[activeUnit].kind], x - 45 + elapsed * 6, 43, 0);
                    g.drawImage(tileImages[units[cursorRow].kind], x + 15, 43, 0);
                } else if (elapsed == 5) {
                    // Frame 5 of this action fills a white box and draws three red rings around
                    // the target, then layers four offset sets of hit sprites.
                    g.setColor(0xffffff);
                    g.fillRect(x - 50, 8, 99, 69);
                    g.drawImage(backgroundImage, (x - 45) + elapsed * 6, 43, 0);
                    g.drawImage(tileImages[units[cursorRow].kind], x + 15 + 2, 43, 0);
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
                    g.drawImage(tileImages[units[activeUnit].kind], (x - 45 + 24) - (elapsed - 5) * 6, 43, 0);
                    g.drawImage(tileImages[units[cursorRow].kind], x + 15, 43, 0);
                    if (skill == 4) {
                        g.drawImage(effectImages[6], x + 17, 43, 0);
                    } else {
                        g.drawImage(hitImages[0], x + 17, 43, 0);
                        g.drawImage(hitImages[1], x + 17 + 10, 43, 0);
                        g.drawImage(hitImages[1], x + 17 + 10, 43 + 5, 0);
                    }
                } else {
                    g.drawImage(tileImages[units[activeUnit].kind], (x - 45 + 24) - 24, 43, 0);
                    g.drawImage(tileImages[units[cursorRow].kind], x + 15, 43, 0);
                    switch (elapsed) {
                        case 9:
                            gameSpeed = 300;
                            damage = attackDamage(activeUnit, cursorRow, skill);
                            animPhase = (units[cursorRow].exp >> 8) - (units[activeUnit].exp >> 8) + 2;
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
                    g.drawImage(backgroundImage, x - 40, 43, 0);
                    g.drawImage(tileImages[units[cursorRow].kind], x + 15, 43, 0);
                } else if (elapsed < 3) {
                    g.drawImage(tileImages[units[activeUnit].kind], x - 40, 43, 0);
                    g.drawImage(tileImages[units[cursorRow].kind], x + 15, 43, 0);
                    // Same drop as skill 5, y 3 on frame 1 and y 8 on frame 2, but placed over the
                    // left unit.
                    g.drawImage(effectImages[0], (x - 40) - 5, 13 + (elapsed - 3) * 5, 0);
                } else if (elapsed < 6) {
                    g.drawImage(tileImages[units[activeUnit].kind], x - 40, 43, 0);
                    g.drawImage(tileImages[units[cursorRow].kind], x + 15, 43, 0);
                    g.drawImage(effectImages[1], (x - 44) + elapsed % 2 + 5, 16, 0);
                } else {
                    g.drawImage(tileImages[units[activeUnit].kind], x - 40, 43, 0);
                    g.drawImage(tileImages[units[cursorRow].kind], x + 15, 43, 0);
                    // Frame 6 computes damage, frames 7 and 8 show it, and frame 9 ends with state
                    // 1300 and phase 0.
                    switch (elapsed) {
                        case 6:
                            gameSpeed = 300;
                            damage = attackDamage(activeUnit, cursorRow, skill);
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

    /**
     * Returns 2 for kinds whose attackTypes entry is 1 and 1 for all other kinds.
     */
    private int getHitCount(int unit) {
        if (attackTypes[units[unit].kind] == 1) {
            return 2;
        } else {
            return 1;
        }
    }

    private int drawSkillMenu(Graphics g) {
        // Monospace face, plain style, small size, using the MIDP Font constant values.
        g.setFont(Font.getFont(32, 0, 8));
        // attackerHp takes the active unit's level (exp >> 8), and damage is reused as the number
        // of skills to list. Both fields are overwritten whenever this menu is drawn.
        attackerHp = units[activeUnit].exp >> 8;
        damage = getRank(activeUnit);
        if (damage > 0) {
            drawCellFrame(g, menuX, 36, 2);
            for (int i = 0; i < damage; i++) {
                // UNIT_KIND 3 lists from skill 2, kind 6 from skill 4, and every other kind from
                // skill 0. skillCosts has 6 entries, so getRank must stay at or below 4, 2 and 6
                // respectively on those paths.
                if (UNIT_KIND[units[activeUnit].kind] == 3 && units[activeUnit].kind != 6) {
                    // Rows start at y 28 and step by rowHeight, so with 10 they sit at 28, 38 and
                    // 48. The cost is drawn 58 pixels right of the name.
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

            // 0 means a skill list was drawn. -1 means the unit has no skills and only a notice
            // box is shown.
            return 0;
        } else {
            drawFramedBox(g, 40, 60, rowHeight * 4, rowHeight + 10);
            // UNIT_KIND 1 and 2 get one notice, and every other kind gets the other.
            if (UNIT_KIND[units[activeUnit].kind] == 1 || UNIT_KIND[units[activeUnit].kind] == 2) {
                drawOutlinedText(g, 40 + rowHeight, 55, battleTexts[13]);
            } else {
                drawOutlinedText(g, 40 + rowHeight, 55, battleTexts[14]);
            }
            return -1;
        }
    }

    private void drawPhase(Graphics g) {
        // Requests a garbage collection before every frame is drawn.
        System.gc();
        // The phase range picks the screen. Below 300 (including -1) goes to skill effects, and
        // 300 to 699 (so 600 and 610) to the item menu. 700 to 799 goes to attacks, 800 to 899 to
        // ranged effects, and 900 and up to magic effects.
        if (phase < 300) {
            drawSkillEffect(g);
        } else if (phase < 700) {
            drawItemMenu(g);
        } else if (phase < 800) {
            drawAttackPhase(g);
        } else if (phase < 900) {
            drawRangedEffect(g);
        } else {
            drawMagicEffect(g);
        }
    }
}
