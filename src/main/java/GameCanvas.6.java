import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
    private static final int KEY_OK = 16384;
    private static final int KEY_BACK = 8192;
    /**
     * 147472 is 0x24010, which combines bit 0x4000 (KEY_OK), bit 0x10 (KEY_CANCEL) and bit
     * 0x20000. The reward box and unit grid test this same mask as a literal, so the constant and
     * those checks must change together.
     */
    public static final int KEY_CONFIRM = 147472;
    private static final int KEY_CANCEL = 16;
    /**
     * Indexed by the values stored in rewards[], so any spell id placed there must be below 7.
     */
    private static final String[] skillNames = {"\u53ec\u5524\u5f0f\u795e",
            "\u4f20\u9001", "\u6c34\u653b\u5492\u8bed", "\u571f\u653b\u5492\u8bed",
            "\u706b\u653b\u5492\u8bed", "\u589e\u52a0\u7ecf\u9a8c",
            "\u6062\u590d\u5492\u6587"};
    private int[][] board;
    private boolean firstLaunch = true;
    private int frameCounter = 0;
    private int screenState;
    private int mode;
    private int mCanvasWidth;
    private int mCanvasHeight;
    private int viewCols;
    private long currentTime;
    private long stateStartTime;
    private int keysPressed;
    private int battleState;
    private int cursor = 0;
    private Font font;
    private int lineHeight;
    private int charWidth;
    private boolean musicOn = true;
    private boolean soundOn = true;
    private int pendingAction = -1;
    private Graphics graphics = null;
    private Image[] mImages = new Image[220];
    private int menuCursor;
    private int menuCol;
    private int difficulty = 4;
    private Unit fighters[] = new Unit[2];
    private Monster players[] = new Monster[2];
    private Segment[] enemies2 = new Segment[7];
    private boolean gameOver2 = false;
    private int actorIndex = 0;
    private int animFrames = 5;
    private int animFrame;
    private int activeIndex;
    private int playerCount = 1;
    private int enemyCount = 0;
    private int level2;
    private int offsetY;
    private int heroX[] = new int[2];
    private int heroY[] = new int[2];
    private int fighterX[] = new int[2];
    private int fighterY[] = new int[2];
    private int boardX[] = new int[2];
    private int boardY[] = new int[2];
    private int damage = 0;
    private int textPos = 0;
    private int menuTick = 0;
    private int selectedIndex = -1;
    /**
     * Slot 0 is the hero's (actor 0) action and slot 2 is actor 1's action. Slot 3 is actor 1's
     * target, used to index fighterX/fighterY and boardX/boardY, so it must be 0 or 1.
     */
    private int actionTypes[] = new int[4];
    /**
     * Holds the two summons' actions in pairs: slot 0 is actor 2's action and slot 1 its target,
     * and slot 2 is actor 3's action and slot 3 its target. Targets index heroX/heroY, so they
     * must be 0 or 1.
     */
    private int actionBuffer[] = new int[4];
    private int firstSummonImage;
    private int secondSummonImage;
    private static final String[] characterNames = {"晴明:", "博雅:",
            "泰明:", "紫藤:", "蝶妖:", ""};

    private String message = null;
    private int itemIndex = 0;
    private int[] levels = new int[2];
    private int maxLevelA = 1;
    private int maxLevelB = 1;
    private int rewardId;
    private int[] rewards = new int[4];
    private int rewardCount;
    private int menuIndex;
    private String[] tradeOptions = {"买东西", "卖东西", "离开"};
    private boolean dirty = true;
    private boolean isPaused = false;
    private int effectX;
    private int effectY;
    private boolean attacking = false;
    private int targetIndex = -1;

    public void drawScreen() {
        // 设置绘制的字体
        graphics.setFont(font);

        switch (screenState) {
            case -1:
                // splash images shown one after another
                setColor(graphics, 0);
                graphics.fillRect(0, 0, mCanvasWidth, mCanvasHeight);
                // Image 135 is shown up to 2.5 s, image 134 up to 6 s, then image 136, each
                // centred.
                if (currentTime <= stateStartTime + 2500L) {
                    graphics.drawImage(mImages[135], (mCanvasWidth - getTileWidth(135)) / 2,
                            (mCanvasHeight - getTileHeight(135)) / 2, 0);
                } else if (currentTime <= stateStartTime + 6000L) {
                    graphics.drawImage(mImages[134], (mCanvasWidth - getTileWidth(134)) / 2,
                            (mCanvasHeight - getTileHeight(134)) / 2, 0);
                } else {
                    graphics.drawImage(mImages[136], (mCanvasWidth - getTileWidth(136)) / 2,
                            (mCanvasHeight - getTileHeight(136)) / 2, 0);
                }
                if (currentTime > stateStartTime + 7500L) {
                }
                break;

            case 0:
                // 1. 填充背景
                setColor(graphics, 1);
                graphics.fillRect(0, 0, mCanvasWidth, mCanvasHeight);
                // 2. 设置文字颜色
                setColor(graphics, 0);
                // 3. 绘制字符串
                graphics.drawString("请稍候...",
                        (mCanvasWidth - getStringWidth("请稍候...")) / 2,
                        mCanvasHeight / 2 - lineHeight, 0);
                break;

            case 1: {
                // 1. 绘制外框
                drawBorders(0);
                int titleX = (mCanvasWidth - getTileWidth(8)) / 2;
                // Centres the title plus six rows, each getTileHeight(9)+6 high, together with 4
                // pixels and one text line for the soft-key labels.
                int titleY = (mCanvasHeight - getTileHeight(8)
                        - (getTileHeight(9) + 6) * 6 - 4 - lineHeight) / 2;
                graphics.drawImage(mImages[8], titleX, titleY, 0);
                // The label width plus two image-7 markers, 6 pixels between them and 8 pixels of
                // padding.
                int itemWidth = getTileWidth(9) + getTileWidth(7) * 2 + 6 + 8;
                int itemHeight = getTileHeight(7) + 6;
                int itemX = (mCanvasWidth - itemWidth) / 2;
                int itemTop = titleY + getTileHeight(8);
                // first six: selected labels, last six: unselected labels
                int[] numbers = {9, 11, 138, 13, 140, 15, 10, 12, 139,
                        14, 141, 16};
                for (int i = 0; i < 6; i++) {
                    // Row i starts at itemTop + itemHeight*i + (i+1), which leaves a 1-pixel gap
                    // above each row.
                    if (drawGauge(itemX, itemTop + itemHeight * i + 1 * (i + 1), itemWidth, itemHeight, 100, 0)) {
                        if (menuCursor == i) {
                            // numbers[i] is the selected label and numbers[6 + i] the unselected
                            // one. For example, row 2 uses 138 when selected and 139 otherwise.
                            graphics.drawImage(mImages[numbers[i]], itemX + 3 + 4 + getTileWidth(7), itemTop + itemHeight * i + 1 * (i + 1) + 3, 0);
                            graphics.drawImage(mImages[7], itemX + 3 + 2, itemTop + itemHeight * i + 1 * (i + 1) + 3, 0);
                            graphics.drawImage(mImages[7], itemX + itemWidth - getTileWidth(7) - 3 - 2, itemTop + itemHeight * i + 1 * (i + 1) + 3, 0);
                        } else {
                            graphics.drawImage(mImages[numbers[6 + i]], itemX + 3 + 4 + getTileWidth(7), itemTop + itemHeight * i + 1 * (i + 1) + 3, 0);
                        }
                    }
                }
                setColor(graphics, 5);
                graphics.drawString("选择", 12, mCanvasHeight - lineHeight, 0);
                graphics.drawString("退出", mCanvasWidth - 12
                        - getStringWidth("退出"), mCanvasHeight - lineHeight, 0);
                break;
            }

            case 2:
                drawBorders(0);
                drawCastBar();
                break;

            case 3:
            case 4:
            case 5:
                drawMap();
                // In mode 1, units, enemies and items are drawn before the player so the player
                // appears on top. In other modes, the borders and card slots are drawn last, over
                // the player.
                if (mode == 1) {
                    drawUnits();
                    drawEnemies();
                    drawItems();
                    drawPlayer();
                } else {
                    drawPlayer();
                    drawBorders(1);
                    drawCardSlots();
                }
                drawDialogue();
                break;

            case 6: {
                // 1. 绘制外框
                drawBorders(0);
                // 2. 设置文字颜色
                setColor(graphics, 0);
                // 3. 绘制字符串
                int x = (mCanvasWidth - charWidth * 8) / 2;
                int y = (mCanvasHeight - lineHeight * 9) / 2;
                String pageText = "";
                String pageInfo = "";
                if (selectedIndex == 1) {
                    // Help pages are grouped by menuTick: 0–2, 3, 4–5, and everything after.
                    // menuTick must be a valid index into aV.
                    if (menuTick >= 0 && menuTick < 3) {
                        pageInfo = "故事背景";
                    } else if (menuTick == 3) {
                        pageInfo = "操作指南";
                    } else if (menuTick == 4 || menuTick == 5) {
                        pageInfo = "技能介绍";
                    } else {
                        pageInfo = "客户服务";
                    }
                    // The page counter is 1-based: menuTick 0 of 8 pages reads "<<  1/8  >>".
                    pageText = new StringBuffer().append("<<  ").append(menuTick + 1).append("/").append(aV.length).append("  >>").toString();
                    // Lines start one and a half lines below the heading and are spaced
                    // lineHeight+2 apart.
                    for (int i = 0; i < aV[menuTick].length; i++)
                        graphics.drawString(aV[menuTick][i], x, i * (lineHeight + 2) + y + lineHeight + lineHeight / 2, 0);
                }
                if (selectedIndex == 2) {
                    pageInfo = "关于游戏";
                    pageText = new StringBuffer().append("<<  ").append(menuTick + 1).append("/").append(bl.length).append("  >>").toString();
                    for (int i = 0; i < bl[menuTick].length; i++)
                        graphics.drawString(bl[menuTick][i], x, i * (lineHeight + 2) + y + lineHeight + lineHeight / 2, 0);
                }
                // Drawn twice, 1 pixel apart, so the heading appears bold.
                graphics.drawString(pageInfo, (mCanvasWidth - getStringWidth(pageInfo)) / 2, y, 0);
                graphics.drawString(pageInfo, (mCanvasWidth - getStringWidth(pageInfo)) / 2 + 1, y, 0);
                graphics.setFont(font);
                graphics.drawString(pageText, (mCanvasWidth - getStringWidth(pageText)) / 2, mCanvasHeight - lineHeight - lineHeight / 2, 0);
                setColor(graphics, 5);
                graphics.drawString("返回", mCanvasWidth - 12
                        - getStringWidth("返回"), mCanvasHeight - lineHeight, 0);
                break;
            }

            case 8: {
                String textLines[] = {"准备战斗!"};
                drawMenu(textLines, getStringWidth(textLines[0]));
                break;
            }

            case 9:
                drawBattleMap();
                if (selectedIndex == 1 || selectedIndex == 2) {
                    graphics.drawImage(mImages[200], heroX[actorIndex] + 4, heroY[actorIndex] + 36, 0);
                } else if (selectedIndex == 9) {
                    // The target marker and hero cursor appear only while both fighters have hp
                    // above 0.
                    if (fighters[0].hp > 0 && fighters[1].hp > 0) {
                        graphics.drawImage(mImages[201], fighterX[activeIndex] + 20, fighterY[activeIndex] - 6, 0);
                        graphics.drawImage(mImages[200], heroX[actorIndex] + 4, heroY[actorIndex] + 36, 0);
                    }
                }
                drawHitEffect();
                // The attack windup starts only after 500 ms have passed since stateStartTime.
                if (selectedIndex == 3 && currentTime - stateStartTime > 500) {
                    gameOver2 = true;
                    if(actorIndex == 0) {
                        if(gameOver2) graphics.drawImage(mImages[145], heroX[0], heroY[0], 0);
                        // Frames 0–3 show the first pose and frames 4–7 the second. The ninth call
                        // resets animFrame and hands off to state 4, with the effect starting at
                        // the centre of image 145.
                        if(animFrame < 4) {
                            if(actionTypes[0] == 2 || actionTypes[0] == 4) {
                                graphics.drawImage(mImages[147], heroX[0], heroY[0], 0);
                            } else {
                                graphics.drawImage(mImages[150], heroX[0], heroY[0], 0);
                            }
                            animFrame++;
                        } else if(animFrame <= 7) {
                            if(actionTypes[0] == 2) {
                                graphics.drawImage(mImages[149], heroX[0], heroY[0], 0);
                            } else if(actionTypes[0] == 4) {
                                graphics.drawImage(mImages[148], heroX[0], heroY[0], 0);
                            } else {
                                graphics.drawImage(mImages[151], heroX[0], heroY[0], 0);
                            }
                            animFrame++;
                        } else {
                            animFrame = 0;
                            selectedIndex = 4;
                            effectX = heroX[0] + getTileWidth(145) / 2;
                            effectY = heroY[0] + getTileHeight(145) / 2;
                            gameOver2 = false;
                            // Actions 2 and 4 use music 3; all other hero actions use music 2.
                            if(actionTypes[0] == 2 || actionTypes[0] == 4) {
                                setMusic(3);
                            } else {
                                setMusic(2);
                            }
                        }
                    } else if(actorIndex == 1) {
                        if(actionTypes[2] == 0 || actionTypes[2] == 6) {
                            // Places the effect 30 pixels left of and 30 pixels below the fighter
                            // chosen by actionTypes[3].
                            effectX = fighterX[actionTypes[3]] - 30;
                            effectY = fighterY[actionTypes[3]] + 30;
                            if (actionTypes[2] == 0 || actionTypes[2] == 6 && drawBlast()) {
                                selectedIndex = 4;
                                if(actionTypes[2] == 0) {
                                    setMusic(2);
                                } else if(actionTypes[2] == 6) {
                                    setMusic(3);
                                }
                            }
                        } else {
                            effectX = heroX[actorIndex] - 5;
                            effectY = heroY[actorIndex] + 10;
                            setMusic(3);
                            selectedIndex = 4;
                            gameOver2 = false;
                        }
                    } else if(actorIndex >= 2) {
                        // For actor 2, "actorIndex == 2 ? 0 : 2" picks action slot 0 and
                        // "actorIndex % 2 * 2 + 1" picks target slot 1. For actor 3 they pick
                        // slots 2 and 3. fighterX[actorIndex % 2] places actor 2 on fighter 0 and
                        // actor 3 on fighter 1, so actorIndex must not go above 3.
                        if(actionBuffer[actorIndex == 2 ? 0 : 2] == 0) {
                            // A summon's action 0 skips the windup and starts the effect over the
                            // target hero.
                            effectX = heroX[actionBuffer[actorIndex % 2 * 2 + 1]] + 20;
                            effectY = heroY[actionBuffer[actorIndex % 2 * 2 + 1]] - 30;
                            selectedIndex = 4;
                            setMusic(2);
                            animFrame = 0;
                        } else {
                            // Other summon actions use a windup with images +4 (frames 0–3) and +5
                            // (frames 4–7). The effect then starts at the centre of image +2.
                            if(animFrame < 4) {
                                graphics.drawImage(mImages[actorIndex == 2 ? firstSummonImage + 4 : secondSummonImage + 4], fighterX[actorIndex % 2], fighterY[actorIndex % 2], 0);
                                animFrame++;
                            } else if(animFrame <= 7) {
                                graphics.drawImage(mImages[actorIndex == 2 ? firstSummonImage + 5 : secondSummonImage + 5], fighterX[actorIndex % 2], fighterY[actorIndex % 2], 0);
                                animFrame++;
                            } else {
                                animFrame = 0;
                                selectedIndex = 4;
                                effectX = fighterX[actorIndex % 2] + getTileWidth(actorIndex == 2 ? firstSummonImage + 2 : secondSummonImage + 2) / 2;
                                effectY = fighterY[actorIndex % 2] + getTileHeight(actorIndex == 2 ? firstSummonImage + 2 : secondSummonImage + 2) / 2;
                                gameOver2 = false;
                                setMusic(3);
                            }
                        }
                    }
                } else if (selectedIndex == 4) {
                    if(actorIndex == 0) {
                        effectX += level2;
                        effectY += offsetY;
                        // The effect moves by (level2, offsetY) on each of 5 frames. animFrames is
                        // shared by every effect, so it must be set back to 5 before state 11 or
                        // the next effect would skip its animation.
                        if (animFrames > 0) {
                            if(actionTypes[0] == 0) {
                                graphics.drawImage(mImages[152], effectX, effectY - 10, 0);
                                graphics.drawImage(mImages[152], effectX - 20, effectY - 5, 0);
                            } else if(actionTypes[0] == 2) {
                                graphics.drawImage(mImages[153], effectX - 32, effectY - 15, 0);
                                graphics.drawImage(mImages[153], effectX - 15, effectY - 20, 0);
                                graphics.drawImage(mImages[153], effectX - 7,  effectY - 6, 0);
                            } else if(actionTypes[0] == 4) {
                                graphics.drawImage(mImages[154], effectX - 32, effectY - 15, 0);
                                graphics.drawImage(mImages[154], effectX - 15, effectY - 20, 0);
                                graphics.drawImage(mImages[154], effectX - 7,  effectY - 6, 0);
                            }
                            animFrames--;
                        } else {
                            animFrames = 5;
                            damage = calculateDamage(actionTypes[0]);
                            selectedIndex = 11;
                        }
                    } else if(actorIndex == 1) {
                        if(actionTypes[2] == 0 || actionTypes[2] == 6) {
                            if(animFrame < 4) {
                                graphics.drawImage(mImages[164], effectX, effectY, 0);
                                animFrame++;
                            } else if(animFrame <= 8) {
                                graphics.drawImage(mImages[163], effectX, effectY, 0);
                                animFrame++;
                            } else {
                                graphics.drawImage(mImages[163], effectX, effectY, 0);
                                animFrame = 0;
                                damage = calculateDamage(actionTypes[2]);
                                selectedIndex = 11;
                            }
                        } else if(actionTypes[2] == 5) {
                            // animFrame % 2 switches between images 165 and 166 on every frame.
                            // The switching ends once animFrame passes 8, resting on 165.
                            graphics.drawImage(mImages[165 + (animFrame++) % 2], effectX + 6, effectY - 8, 0);
                            graphics.drawImage(mImages[170], boardX[actionTypes[3]] + 20, boardY[actionTypes[3]] - 40, 0);
                            if(animFrame > 8) {
                                graphics.drawImage(mImages[165], effectX + 6, effectY - 8, 0);
                                animFrame = 0;
                                damage = calculateDamage(actionTypes[2]);
                                selectedIndex = 11;
                            }
                        } else if(actionTypes[2] == 7) {
                            graphics.drawImage(mImages[165 + (animFrame++) % 2], heroX[1], heroY[1], 0);
                            effectX += level2;
                            effectY += offsetY;
                            // Tests > 1 rather than > 0, so this action draws image 197 on only 4
                            // frames before the damage step.
                            if (animFrames > 1) {
                                graphics.drawImage(mImages[197], effectX, effectY - 10, 0);
                                animFrames--;
                            } else {
                                animFrames = 5;
                                damage = calculateDamage(actionTypes[2]);
                                selectedIndex = 11;
                            }
                        }
                    } else if(actorIndex >= 2) {
                        if(actionBuffer[actorIndex == 2 ? 0 : 2] == 0) {
                            // Images +2 and +3 of the summon alternate over 9 frames before damage
                            // is computed with action 0.
                            if(animFrame < 4) {
                                graphics.drawImage(mImages[actorIndex == 2 ? firstSummonImage + 2 : secondSummonImage + 2], effectX, effectY, 0);
                                animFrame++;
                            } else if(animFrame <= 8) {
                                graphics.drawImage(mImages[actorIndex == 2 ? firstSummonImage + 3 : secondSummonImage + 3], effectX, effectY, 0);
                                animFrame++;
                            } else {
                                graphics.drawImage(mImages[actorIndex == 2 ? firstSummonImage + 2 : secondSummonImage + 2], effectX, effectY, 0);
                                animFrame = 0;
                                damage = calculateDamage(0);
                                selectedIndex = 11;
                            }
                        } else {
                            effectX += level2;
                            effectY += offsetY;
                            if (animFrames > 0) {
                                if (actionBuffer[actorIndex == 2 ? 0 : 2] == 8) {
                                    graphics.drawImage(mImages[195], effectX, effectY - 10, 0);
                                    graphics.drawImage(mImages[195], effectX - 20, effectY - 5, 0);
                                } else if (actionBuffer[actorIndex == 2 ? 0 : 2] == 9) {
                                    graphics.drawImage(mImages[196], effectX, effectY - 10, 0);
                                } else if (actionBuffer[actorIndex == 2 ? 0 : 2] == 7) {
                                    graphics.drawImage(mImages[196], effectX - 13, effectY - 10, 0);
                                }
                                animFrames--;
                            } else {
                                animFrames = 5;
                                damage = calculateDamage(actionBuffer[actorIndex == 2 ? 0 : 2]);
                                selectedIndex = 11;
                            }
                        }
                    }
                    // Restamped on every frame of state 4, so the next timed check measures from
                    // the moment the effect finished, not from when the attack began.
                    stateStartTime = currentTime;
                } else if (selectedIndex == 5) {
                    if(actorIndex == 1 && (actionTypes[2] == 0 || actionTypes[2] == 6)) {
                        graphics.drawImage(mImages[164], effectX, effectY, 0);
                    }
                    if(actorIndex >= 2 && actionBuffer[actorIndex == 2 ? 0 : 2] == 0 && targetIndex == -1) {
                        graphics.drawImage(mImages[actorIndex == 2 ? firstSummonImage + 3 : secondSummonImage + 3], heroX[actionBuffer[actorIndex % 2 * 2 + 1]] + 20,
                                heroY[actionBuffer[actorIndex % 2 * 2 + 1]] - 30, 0);
                    }
                    if(attacking && targetIndex != -1 && actorIndex >= 2) {
                        graphics.drawImage(mImages[155], boardX[targetIndex] - 30, boardY[targetIndex] + 30, 0);
                    }
                    if (drawDamageNumbers()) {
                        gameOver2 = false;
                        // A result above 1 ends the battle and clears the reward slots. Any other
                        // result moves on to state 6.
                        if (applyDamage() > 1) {
                            selectedIndex = 8;
                            // -1 marks an empty reward slot. The reward box draws only slots that
                            // are 0 or above.
                            for(int i = 0; i < rewards.length; i++) {
                                rewards[i] = -1;
                            }
                            // -1 means no item. The box prints an item line only when rewardId is
                            // above 0.
                            rewardId = -1;
                            rewardCount = 2;
                            attacking = false;
                        } else {
                            selectedIndex = 6;
                        }
                    }
                } else if (selectedIndex == 6 || selectedIndex == 7) {
                    // nothing to draw in these states
                } else if (selectedIndex == 8) {
                    // An exp of 0 or less here leads to the defeat screen (state 11) instead of
                    // rewards. It loads image 137, which that screen draws.
                    if (players[0].exp > 0) {
                        // Indexes fighters[i] and, further down, rewards[i + 2], so enemyCount
                        // must stay at 2 or below.
                        for (int i = 0; i < enemyCount; i++) {
                            players[0].gold += fighters[i].strength;
                            if (playerCount == 1 || (playerCount == 2 && players[1].exp <= 0)) {
                                if (fighters[i].speed > 0) {
                                    players[0].seedA += fighters[i].speed;
                                }
                            } else {
                                if (fighters[i].speed > 0) {
                                    // When the second player has exp above 0, each fighter's speed
                                    // is split in half with integer division. A speed of 7 gives
                                    // each player 3, and the odd point is dropped.
                                    players[0].seedA += fighters[i].speed / 2;
                                    players[1].seedA += fighters[i].speed / 2;
                                }
                            }
                        }
                        checkLevelUp();
                        selectedIndex = 12;
                        if (players[0].levels > maxLevelA) rewardCount++;
                        if (players[1].levels > maxLevelB) rewardCount++;
                        // When both fighter speeds are above -10, each enemy gives a spell in
                        // slots 2 and 3. Otherwise slots 0 and 1 are used, along with an item
                        // roll.
                        if (fighters[0].speed > -10 && fighters[1].speed > -10) {
                            for (int i = 0; i < enemyCount; i++) {
                                if (getSpellCount(6) <= 1) {
                                    rewards[i + 2] = 6;
                                } else {
                                    rewards[i + 2] = 1 + randomInt(4);
                                }
                                if (addSpell(rewards[i + 2])) rewardCount++;
                            }
                        } else {
                            rewards[0] = 5 + randomInt(2);
                            if (addSpell(rewards[0])) rewardCount++;
                            if (fighters[0].defense == 0 || fighters[1].defense == 0) {
                                rewards[1] = 0;
                                if (addSpell(rewards[1])) rewardCount++;
                            }
                            // The item pool depends on player 0's level: up to 5, up to 10, and
                            // above 10. The 50/50 roll picks between low ids and ids starting at
                            // 8.
                            if (players[0].levels <= 5) {
                                rewardId = randomInt(100) > 50 ? randomInt(2) : 8 + randomInt(2);
                            } else if (players[0].levels <= 10) {
                                rewardId = randomInt(100) > 50 ? randomInt(3) : 8 + randomInt(3);
                            } else {
                                rewardId = randomInt(16);
                            }
                            if (addItem(rewardId)) rewardCount++;
                        }
                    } else {
                        screenState = 11;
                        loadImages(0, 2);
                        loadImages(3, 6);
                        stopMusic();
                        loadImages(137, 1);
                    }
                } else if (selectedIndex == 10) {
                    // Image 155 is shifted 10 pixels right and up only on frame 6. The seventh
                    // call computes the damage.
                    animFrame++;
                    if(animFrame <= 5) {
                        graphics.drawImage(mImages[155], effectX, effectY, 0);
                    } else if(animFrame <= 6) {
                        graphics.drawImage(mImages[155], effectX + 10, effectY - 10, 0);
                    } else {
                        graphics.drawImage(mImages[155], effectX, effectY, 0);
                        animFrame = 0;
                        damage = calculateDamage(1);
                        selectedIndex = 11;
                    }
                } else if(selectedIndex == 11) {
                    if(actorIndex == 1 && (actionTypes[2] == 0 || actionTypes[2] == 6)) {
                        graphics.drawImage(mImages[164], effectX, effectY, 0);
                    }
                    // Repeats the state 5 overlays, so the last attack pose stays on screen while
                    // the move advances.
                    if(actorIndex >= 2 && actionBuffer[actorIndex == 2 ? 0 : 2] == 0 && targetIndex == -1) {
                        graphics.drawImage(mImages[actorIndex == 2 ? firstSummonImage + 3 : secondSummonImage + 3], heroX[actionBuffer[actorIndex % 2 * 2 + 1]] + 20,
                                heroY[actionBuffer[actorIndex % 2 * 2 + 1]] - 30, 0);
                    }
                    if(attacking && targetIndex != -1 && actorIndex >= 2) {
                        graphics.drawImage(mImages[155], boardX[targetIndex] - 30, boardY[targetIndex] + 30, 0);
                    }
                    // Once advanceMove returns true, the damage numbers (state 5) are shown.
                    if (advanceMove()) {
                        selectedIndex = 5;
                    }
                } else if (selectedIndex == 12) {
                    // The box grows one line per rewardCount. rewardCount starts at 2 for the
                    // experience and gold lines, which are always drawn. For example, lineHeight
                    // 16 and rewardCount 4 give 16*4+26 = 90 pixels.
                    int boxHeight = lineHeight * rewardCount + 26;
                    int boxWidth = charWidth * 8 + 6 + 20;
                    int boxX = (mCanvasWidth - boxWidth) / 2;
                    int boxY = (mCanvasHeight - boxHeight) / 2;
                    int lineOffset = 2;
                    if (drawGauge(boxX, boxY, boxWidth, boxHeight, 100, 3)) {
                        setColor(graphics, 0);
                        graphics.drawString("经验获得："
                                + (fighters[0].speed < 0 ? 0 : fighters[0].speed + (fighters[1].speed > 0 ? fighters[1].speed : 0)), boxX + 10 + 3, boxY + 10 + 3, 0);
                        graphics.drawString("金钱获得："
                                + (fighters[0].strength + fighters[1].strength), boxX + 10 + 3, boxY + 10 + 3 + lineHeight, 0);
                        if (players[0].levels > maxLevelA) {
                            graphics.drawString("泰明升级为：" + players[0].levels,
                                    boxX + 10 + 3, boxY + 10 + 3 + lineHeight * (lineOffset++), 0);
                        }
                        if (players[1].levels > maxLevelB) {
                            graphics.drawString("紫藤升级为：" + players[1].levels,
                                    boxX + 10 + 3, boxY + 10 + 3 + lineHeight * (lineOffset++), 0);
                        }
                        if (rewardId > 0) {
                            graphics.drawString("获得：" + itemNames[rewardId],
                                    boxX + 10 + 3, boxY + 10 + 3 + lineHeight * (lineOffset++), 0);
                        }
                        for(int i = 0; i < rewards.length; i++) {
                            if (rewards[i] >= 0) {
                                graphics.drawString("获得：" + skillNames[rewards[i]], boxX + 10 + 3, boxY + 10 + 3 + lineHeight * (lineOffset++), 0);
                            }
                        }
                    }
                    // 确定键
                    if (0 != (keysPressed & 0x24010)) {
                        screenState = 10;
                        // maxLevelA/B are raised only after the box is closed. Raising them
                        // earlier would make the level-up lines above, and the rewardCount
                        // increments in state 8, disappear.
                        if (players[0].levels > maxLevelA) {
                            maxLevelA = players[0].levels;
                        }
                        if (players[1].levels > maxLevelB) {
                            maxLevelB = players[1].levels;
                        }
                    }
                } else if (selectedIndex == 13) {
                    int panelWidth = mCanvasWidth - 32;
                    int panelHeight = getTileHeight(19) * 3 + lineHeight * 2
                            + getTileHeight(40) + 24 + 20;
                    drawUnitGrid((mCanvasWidth - panelWidth) / 2, (mCanvasHeight - panelHeight)
                            / 2, panelWidth, panelHeight, 100, true);
                    // Updated on every frame of the grid, so the column moves as soon as a key is
                    // read.
                    menuCol = wrapIndex(1032, 2080, menuCol, 15, true);
                    if (0 != (keysPressed & 0x24010)) {
                        useSelectedSlot(true);
                    }
                    // Closes the grid, returns to command state 1 and frees the grid's images.
                    if (0 != (keysPressed & 0x1000000)) {
                        selectedIndex = 1;
                        clearImages(32, 13);
                        clearImages(46, 25);
                    }
                }
                // Health bars are hidden in the reward box (12) and unit grid (13) states.
                if(selectedIndex < 12) drawHealthBars();
                // The command menu appears only while choosing commands (states 1 and 2). It is
                // drawn last so it sits on top of the battle.
                if (selectedIndex != 1 && selectedIndex != 2) {
                    break;
                }
                drawCommandMenu();
                break;

            case 11:
                drawBorders(0);
                graphics.drawImage(mImages[137],
                        (mCanvasWidth - getTileWidth(137)) / 2,
                        (mCanvasHeight - getTileHeight(137)) / 2, 0);
                break;

            case 12:
                drawMap();
                drawPlayer();
                drawBorders(1);
                drawCardSlots();
                switch (selectedIndex) {
                    // Each pair of sub-states draws the same panel.
                    case 2:
                    case 3:
                        drawMenu2(tradeOptions, menuIndex);
                        break;
                    case 4:
                        drawShop(0, 0);
                        break;
                    // Same shop panel as state 4 with the second argument set to 1.
                    case 5:
                        drawShop(0, 1);
                        break;
                    case 6:
                    case 7:
                        drawShop(1, -1);
                        break;
                    case 8:
                    case 9:
                        String[] menuText = {"装备栏已满!"};
                        drawMenu(menuText, getStringWidth(menuText[0]));
                        break;
                    case 10:
                    case 11:
                        String[] menuText2 = {"资金不足!"};
                        drawMenu(menuText2, getStringWidth(menuText2[0]));
                        break;
                }
                break;

            case 13: {
                setColor(graphics, 1);
                graphics.fillRect(0, 0, mCanvasWidth, mCanvasHeight);
                String text = "";
                // While textPos is within ch[0], the text is revealed one prefix at a time. After
                // that, ch[0] and ch[1] are shown together, separated by four spaces.
                if (textPos <= ch[0].length()) {
                    text = ch[0].substring(0, textPos);
                } else {
                    text = new StringBuffer().append(ch[0]).append("    ").append(ch[1]).toString();
                }
                // vertical text, right to left, eight characters per column
                int columnWidth = (mCanvasWidth - 20) / 8;
                int rowHeight = (mCanvasWidth - 40) / 8;
                setColor(graphics, 0);
                // Character i goes in column i / 8, counted from the right, and row i % 8. For
                // example, i = 10 goes in the second column from the right, third row.
                for (int i = 0; i < text.length(); i++) {
                    graphics.drawString(new StringBuffer().append("")
                            .append(text.charAt(i)).toString(), mCanvasWidth - columnWidth
                            - 10 - i / 8 * columnWidth, 20 + i % 8 * rowHeight, 0);
                }
                break;
            }

            case 14: {
                // black bars open outward from the centre as time passes
                int i = (int) ((currentTime - stateStartTime) / 300L);
                drawMap();
                drawPlayer();
                drawBorders(1);
                drawCardSlots();
                setColor(graphics, 1);
                graphics.fillRect(0, 0, mCanvasWidth / 2 - mCanvasWidth / 20 * i, mCanvasHeight);
                graphics.fillRect(mCanvasWidth / 2 + mCanvasWidth / 20 * i, 0, mCanvasWidth / 2 - mCanvasWidth / 20 * i, mCanvasHeight);
                graphics.fillRect(0, 0, mCanvasWidth, mCanvasHeight/2 - i * (mCanvasHeight/20));

                // Each 300 ms step uncovers mCanvasWidth/20 on each side and mCanvasHeight/20
                // above and below. With a width of 250, the step is 12, so after 10 steps 125-120
                // = 5 pixels of each side bar remain. Once i is large enough, the widths and
                // heights go negative and fillRect draws nothing.
                graphics.fillRect(0, mCanvasHeight/2 + mCanvasHeight / 20 * i, mCanvasWidth, mCanvasHeight/2 - i * (mCanvasHeight/20));
                break;
            }

            case 6000: {
                drawBorders(0);

                setColor(graphics, 0);
                int y = (mCanvasHeight - lineHeight * 9) / 2;
                String title = "机能设定";
                graphics.drawString(title, (mCanvasWidth - getStringWidth(title))/2, y, 0);
                graphics.drawString(title, (mCanvasWidth - getStringWidth(title))/2 + 1, y, 0);
                String s2 = "音乐";
                String s3 = "音效";
                String s4 = "开";
                String s5 = "关";
                String s6 = new StringBuffer().append(s2).append("    ").append(musicOn ? s4 : s5).toString();
                graphics.drawString(s6, (mCanvasWidth - getStringWidth(s6)) / 2, y + lineHeight * 3, 0);
                String s7 = new StringBuffer().append(s3).append("    ").append(soundOn ? s4 : s5).toString();
                graphics.drawString(s7, (mCanvasWidth - getStringWidth(s7)) / 2, y + lineHeight * 3 + lineHeight * 2, 0);

                setColor(graphics, 5);
                // selection frame around the current option
                graphics.drawRect((mCanvasWidth - getStringWidth(s7) - 4) / 2 - 2, y + lineHeight*3 + menuCol*lineHeight*2 - 2, getStringWidth(s7) + 4, lineHeight + 2);

                graphics.drawString("选择", 12, mCanvasHeight - lineHeight, 0);
                graphics.drawString("返回", mCanvasWidth - 12
                        - getStringWidth("返回"), mCanvasHeight - lineHeight, 0);
                break;
            }

            default:
                break;
        }
        if (screenState >= 0) {
        }
    }
}
