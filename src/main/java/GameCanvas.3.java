import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

class GameCanvas extends Canvas implements Runnable {
    private static final int FLAG_FIRE_BIT = 0x1000;
    private static final int SIDE_COUNT = 2;
    private static final int[][] COLORS = new int[][]{
            {255, 255, 255}, {0, 0, 0}, {255, 0, 0}, {0, 255, 0},
            {0xa4, 0x92, 0xc1}, {0x7c, 0x67, 0xa4}, {0x6c, 0xec, 0xff},
            {255, 255, 0}
    };
    private static final String[] skillNames = new String[]{"召唤式神", "传送", "水攻咒语", "土攻咒语", "火攻咒语", "增加经验", "恢复咒文"};

    /**
     * Pairs of (item id, price); the shop reads the price at cursor * 2 + 1.
     */
    private static final int[] ITEM_PRICE_TABLE = {0x3e, 0x05, 0x3f, 0x64, 0x40, 0xc8, 0x41, 0x12c, 0x42, 0x32, 0x43, 0x2710, 0x44, 0x64};
    // width and height of each map
    private static final int[][] MAP_SIZES = {{0x1e, 0x28}, {0x14, 0x14}, {0x28, 0x3c}, {0x0d, 0x0b}, {0x0d, 0x0b}};

    private int[][] board;
    private Player musicPlayer = null;
    private boolean firstLaunch = true;

    private int screenState;
    private int mode;
    private int viewCols;
    private long currentTime;
    private long stateStartTime;
    private int keysPressed;
    private int keyPressed;
    private int battleState;
    private boolean musicOn = true;
    private boolean soundOn = true;
    private int menuCursor;
    private int menuCol;
    private int animFrame2 = 0;

    private int difficulty = 4;
    /**
     * Enemy actors 2 and 3 use fighters[0] and fighters[1]. maxHp at or below 0 means the enemy is
     * down.
     */
    private Unit[] fighters = new Unit[2];
    /**
     * strength at or below 0 means that player is down. Full strength is type * 2.
     */
    private Monster[] players = new Monster[2];
    private Card[] handCards = new Card[15];
    private int effectCount = 0;
    private Segment[] enemies2 = new Segment[7];
    private int enemyCount2 = 0;
    private Card[] deckSlots = new Card[4];
    private static boolean timerRunning = false;
    private int blinkPhase = 0;
    private long blinkTime;
    private boolean gameOver2 = false;
    private int actorIndex = 0;
    private int activeIndex;
    private int playerCount = 0x1;
    private int enemyCount = 0;
    private int[] boardX = new int[2];
    private int[] boardY = new int[2];
    private int textPos = 0;
    private int menuTick = 0;
    private int selectedIndex = -1;
    private int moveStep = -1;
    /**
     * Player choices: [0] and [2] hold the actions of player 0 and player 1, and [1] and [3] hold
     * the fighters index each one targets. -1 means no choice. Player 0 actions are 1..4 (entry +
     * 1), player 1 actions are 5..7 (entry + 5), and 0 is the plain command from the top menu.
     */
    private int[] actionTypes = new int[4];
    /**
     * Enemy choices use the same layout: [0] and [1] are the action and target player of actor 2,
     * and [2] and [3] belong to actor 3. Actions are 0, 8 or 9.
     */
    private int[] actionBuffer = new int[4];
    /**
     * [0] selects the first enemy image set. [1] selects the second, or is -1 for a single enemy.
     */
    private int[] scriptVars = new int[2];
    private int spellChance = 30;
    private int attackerIndex = 0;
    private int nextState;
    private String[] messages = null;

    private int lastMenu = -1;
    private int level;
    private int endingVariant = 0;
    private int itemIndex = 0;
    private int[] expGained = new int[2];
    private int[] levels = new int[2];
    private boolean eventPending = false;
    private int maxLevelA = 1;
    private int maxLevelB = 1;

    private int menuIndex;
    private int cursorIndex;
    public boolean gameOver = false;

    // map cells (x, y) that open the shops
    private static final int[][] EVENT_POINTS = {{29, 3}, {33, 3}, {44, 9}, {43, 7}, {7, 4}, {19, 5}, {49, 5}};

    private boolean dirty = true;
    private int idleTicks = 0;
    private int effectX;
    private int effectY;
    private boolean attacking = false;
    private int targetIndex = -1;
    public int charIndex2 = 0;

    public void update() {
        // blinkPhase flips between 0 and 1 every 500 ms while timerRunning is set. timerRunning is
        // static, so all instances share it.
        if (timerRunning && (currentTime - blinkTime) > 500) {
            blinkTime = currentTime;
            blinkPhase ^= 1;
        }

        switch (screenState) {
            case -2:
                loadImages(134, 3);
                stateStartTime = currentTime;
                screenState = -1;
                break;
            case -1:
                if (currentTime > stateStartTime + 7500)
                    screenState = 0;
                break;
            case 0:
                clearImages(134, 3);

                loadImages(0, 7);
                loadImages(17, 15);
                loadImages(138, 4);
                loadSpriteGroup(0);

                screenState = 1;
                lastMenu = -1;
                loadGame(false);
                if (itemIndex == 1) {
                    menuCursor = 1;
                } else {
                    menuCursor = 0;
                }
                setMusic(0);
                break;
            case 1:
                if (0 != (keysPressed & 0x1002)) {
                    if (menuCursor > 0) {
                        menuCursor--;
                        // Entry 1 is skipped while itemIndex is 0, in both directions. Wrapping
                        // goes between 0 and 5, so it never lands on 1.
                        if (menuCursor == 1 && itemIndex == 0) {
                            menuCursor--;
                        }
                    } else {
                        menuCursor = 5;
                    }
                }
                if (0 != (keysPressed & 0x2080)) {
                    if (menuCursor < 5) {
                        menuCursor++;
                        if (menuCursor == 1 && itemIndex == 0) {
                            menuCursor++;
                        }
                    } else {
                        menuCursor = 0;
                    }
                }
                if (0 != (keysPressed & 0x24010)) {
                    if (menuCursor == 0) {
                        screenState = 2;
                        mode = 0;
                        animFrame2 = 0;
                    } else if (menuCursor == 1 && itemIndex == 1) {
                        screenState = 2;
                        animFrame2 = 0;
                    } else if (menuCursor == 2) {
                        screenState = 6000;
                        menuCol = 0;
                    } else if (menuCursor == 3) {
                        screenState = 6;
                        selectedIndex = 1;
                        menuTick = 0;
                    } else if (menuCursor == 4) {
                        screenState = 6;
                        selectedIndex = 2;
                        menuTick = 0;
                    } else if (menuCursor == 5) {
                        exitGame();
                    }
                }
                if (0 != (keysPressed & 0x1000000)) {
                    exitGame();
                    break;
                }
                break;
            case 2:
                // Runs 14 frames, each with pause(50), before acting on the title choice.
                if (animFrame2 < 14) {
                    pause(50);
                    animFrame2++;
                    clearImages(138, 4);
                    break;
                }
                if (menuCursor == 0) {
                    resetGame();
                    startStage();
                    screenState = 13;
                    textPos = 0;
                    stateStartTime = currentTime;
                } else if (menuCursor == 1) {
                    loadGame(true);
                }
                animFrame2 = 0;
                break;
            case 3:
                if (stepScript()) {
                    if (nextState == 11) {
                        stopMusic();
                        loadImages(137, 1);
                    }
                    screenState = nextState;
                }
                break;
            case 4:
                if (mode == 1) {
                    updateBlast();
                    moveEnemies();
                } else {
                    checkMenuKey();
                }
                updatePlayer();

                checkStageTriggers();

                checkTriggers();

                // Triggers may already have moved screenState to 8 or 12 this frame. The menu key
                // opens the menu only if still on the field.
                if (!gameOver && screenState == 4 && 0 != (keysPressed & 0x20000)) {
                    openMenu();
                    break;
                }
                break;
            case 5:
                updateInput();
                break;
            case 6:
                if (selectedIndex == 1) {
                    menuTick = wrapIndex(1032, 2080, menuTick, HELP_PAGES.length, false);
                }
                if (selectedIndex == 2) {
                    menuTick = wrapIndex(1032, 2080, menuTick, INFO_PAGES.length, false);
                }
                if (0 != (keysPressed & 0x1000000)) {
                    screenState = 1;
                    break;
                }
                break;
            case 7:
                startStage();
                pause(10);
                break;
            case 8:
                selectedIndex = -1;
                maxLevelA = players[0].agility;
                maxLevelB = players[1].agility;
                loadSpriteGroup(2);

                loadMap(mode == 2 ? 3 : 4);
                loadImages(0xab + scriptVars[0] * 6, 6);
                // The second enemy set is loaded only if present and different from the first, so
                // a kind that appears twice is loaded once.
                if (scriptVars[1] != -1 && scriptVars[1] != scriptVars[0])
                    loadImages(0xab + scriptVars[1] * 6, 6);
                loadImages(0xc3, 8);
                loadTextGroup(3);

                enemyCount = 2;
                if (scriptVars[1] == -1)
                    enemyCount = 1;
                initPositions();
                screenState = 9;

                // State 10 reloads these same ranges when the battle ends.
                clearImages(0, 2);
                clearImages(3, 6);
                clearImages(20, 12);
                stopMusic();
                setMusic(1);
                dirty = true;
                break;
            case 9:
                // battle: sub-state kept in selectedIndex
                if (selectedIndex == -1) {
                    stateStartTime = currentTime;
                    activeIndex = 0;
                    moveStep = 0;
                    selectedIndex = 1;
                    timerRunning = true;
                    actorIndex = 0;
                    break;
                }
                if (selectedIndex == 1) {
                    activeIndex = wrapIndex(1032, 2080, activeIndex, 3, true);
                    if ((keysPressed & 0x24010) != 0) {
                        if (activeIndex == 0) {
                            selectedIndex = 9;
                            actionTypes[actorIndex == 0 ? 0 : 2] = 0;
                            break;
                        }
                        if (activeIndex == 1) {
                            moveStep = 0;
                            selectedIndex = 13;
                            menuCol = 0;
                            loadImages(0x20, 13);
                            loadImages(46, 25);
                            // Cleared so the same confirm press is not acted on again by the next
                            // page.
                            keysPressed = 0;
                            break;
                        }
                        if (activeIndex == 2) {
                            selectedIndex = 2;
                            activeIndex = 0;
                            moveStep = 0;
                            if (actorIndex == 0) {
                                int i;
                                // first command entry that can be chosen
                                for (i = 0; i < 4; i++) {
                                    // Actor 0 skips an entry in three cases: it is entry 0 while
                                    // attacking is set; it is entry 2 while the second player
                                    // still has strength; or getSpellCount for its id is not
                                    // positive. Entries 0..3 map to ids 0, 2, 3 and 4 through i <
                                    // 1 ? i : i + 1. If no entry passes, i ends at 4, and the list
                                    // state then ignores every key except back.
                                    if ((!attacking || actorIndex != 0 || i != 0) && ((actorIndex != 0 || players[1].strength <= 0 || i != 2) && (actorIndex != 0 || getSpellCount(i < 1 ? i : i + 1) > 0)))
                                        break;
                                }
                                activeIndex = i;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    break;
                } else if (selectedIndex == 2) {
                    if (activeIndex < 4) {
                        // Entry 0 is not allowed while attacking, so the cursor is moved off it.
                        if (attacking && actorIndex == 0 && activeIndex == 0) {
                            activeIndex = 1;
                        }
                        if ((keysPressed & 0x408) != 0) {
                            activeIndex--;
                            int candidate;
                            // Steps back from the entry before the current one. Below 0 it wraps
                            // to the last entry (3 for actor 0, 2 for actor 1) and skips entries
                            // that fail the rules of the first scan.
                            for (candidate = activeIndex; candidate != activeIndex + 1; candidate--) {
                                if (candidate < 0) {
                                    candidate = actorIndex == 0 ? 3 : 2;
                                }
                                if ((attacking && actorIndex == 0 && candidate == 0) || ((actorIndex == 0 && players[1].strength > 0 && candidate == 2) || (actorIndex == 0 && getSpellCount(candidate < 1 ? candidate : candidate + 1) <= 0))) {
                                    continue;
                                }
                                break;
                            }
                            activeIndex = candidate;
                        } else if ((keysPressed & 0x820) != 0) {
                            activeIndex++;
                            int candidate;
                            for (candidate = activeIndex; candidate != activeIndex - 1; candidate++) {
                                // Steps forward and wraps past the last entry to 0, with the same
                                // skip rules.
                                if (candidate > (actorIndex == 0 ? 3 : 2)) {
                                    candidate = 0;
                                }
                                if ((attacking && actorIndex == 0 && candidate == 0) || ((actorIndex == 0 && players[1].strength > 0 && candidate == 2) || (actorIndex == 0 && getSpellCount(candidate < 1 ? candidate : candidate + 1) <= 0))) {
                                    continue;
                                }
                                break;
                            }
                            activeIndex = candidate;
                        } else if ((keysPressed & 0x24010) != 0) {
                            // The entry's id goes to tickSpells using the same 0, 2, 3, 4 mapping.
                            if (actorIndex == 0) {
                                actionTypes[0] = activeIndex + 1;
                                tickSpells(activeIndex < 1 ? activeIndex : activeIndex + 1);
                            } else if (actorIndex == 1) {
                                actionTypes[2] = activeIndex + 5;
                            }
                            // The plain command skips target choice, clears player 0's slots and
                            // sets attacking. Control passes to the second player if up, otherwise
                            // to the enemy pass.
                            if (actionTypes[0] == 1) {
                                if (playerCount == 2 && players[1].strength > 0) {
                                    actorIndex++;
                                    activeIndex = 0;
                                    selectedIndex = 1;
                                } else {
                                    actorIndex = 1;
                                    selectedIndex = 7;
                                }
                                actionTypes[1] = -1;
                                actionTypes[0] = -1;
                                attacking = true;
                            } else if (actionTypes[0] == 3) {
                                // Entry 2 can only be chosen while the second player has no
                                // strength left, so this sets its strength from zero or below.
                                // type * 2 / 2 equals type, which is half of the type * 2 that
                                // checkTriggers treats as full (type 9 gives 18 / 2 = 9). Player
                                // 0's strength is halved, rounding down.
                                players[1].strength = players[1].type * 2 / 2;
                                players[0].strength /= 2;
                                selectedIndex = 1;
                                activeIndex = 0;
                                actorIndex = 1;
                                actionTypes[1] = -1;
                                actionTypes[0] = -1;
                            } else {
                                selectedIndex = 9;
                                activeIndex = 0;
                            }
                        }
                    }
                    // Back returns to the top menu from anywhere in the list.
                    if ((keysPressed & 0x1000000) != 0) {
                        selectedIndex = 1;
                        activeIndex = 0;
                        break;
                    }
                    break;
                } else if (selectedIndex == 3) {
                    break;
                } else if (selectedIndex == 4) {
                    break;
                } else if (selectedIndex == 5) {
                    break;
                } else if (selectedIndex == 6) {
                    // Advances to the next actor after 1000 ms. Each skip is tested only once, in
                    // this order: the second player when playing alone, actor 3 when there is one
                    // enemy, the second player when down, then an enemy whose fighters[actorIndex
                    // % 2] has no maxHp left. Reaching 4 ends the round and returns actor 0 to the
                    // top menu.
                    if (currentTime - stateStartTime > 1000) {
                        actorIndex++;
                        if ((playerCount == 1 && actorIndex == 1) || (enemyCount == 1 && actorIndex == 3)) {
                            actorIndex++;
                        }
                        if (actorIndex == 1 && players[1].strength <= 0) {
                            actorIndex++;
                        }
                        if (actorIndex >= 2 && fighters[actorIndex % 2].maxHp <= 0) {
                            actorIndex++;
                        }
                        if (actorIndex < 4) {
                            if (actorIndex <= 1) {
                                // A chosen target that has since fallen is swapped for the other
                                // one with (t + 1) % 2. The other one is not checked.
                                if (fighters[actionTypes[actorIndex == 0 ? 1 : 3]].maxHp <= 0) {
                                    actionTypes[actorIndex == 0 ? 1 : 3] = (actionTypes[actorIndex == 0 ? 1 : 3] + 1) % 2;
                                }
                            }
                            if (actorIndex >= 2) {
                                if (players[actionBuffer[(actorIndex) == 2 ? 1 : 3]].strength <= 0) {
                                    actionBuffer[(actorIndex) == 2 ? 1 : 3] = (actionBuffer[(actorIndex) == 2 ? 1 : 3] + 1) % 2;
                                }
                            }
                            if (actorIndex >= 2 && attacking && targetIndex != -1) {
                                if (fighters[targetIndex].maxHp <= 0) {
                                    targetIndex = (targetIndex + 1) % 2;
                                }
                                // The effect is placed at the target's x - 30, y + 30.
                                effectX = boardX[targetIndex] - 30;
                                effectY = boardY[targetIndex] + 30;
                                selectedIndex = 10;
                                gameOver2 = false;
                                break;
                            }
                            selectedIndex = 3;
                            computeMoveStep();
                            break;
                        }
                        selectedIndex = 1;
                        actorIndex = 0;
                        activeIndex = 0;
                        break;
                    }
                    break;
                } else if (selectedIndex == 7) {
                    // Once attacking is set, one random enemy target is drawn. If that enemy has
                    // fallen, the other one is taken instead.
                    if (attacking && targetIndex == -1) {
                        targetIndex = randomInt(2);
                        if (fighters[targetIndex].maxHp <= 0) {
                            targetIndex = (targetIndex + 1) % 2;
                        }
                    }
                    actorIndex++;
                    // Each frame in this state plans one enemy. With one enemy, planning ends when
                    // actor 3 comes up.
                    if (actorIndex <= 3) {
                        if (enemyCount == 1 && actorIndex == 3) {
                            stateStartTime = currentTime;
                            // When both player-0 slots are -1, as after the plain command, actor 1
                            // acts next if the second player is up (state 3). Otherwise state 6
                            // moves straight on to the enemies.
                            if (actionTypes[0] == -1 && actionTypes[1] == -1) {
                                actorIndex = players[1].strength <= 0 || playerCount != 2 ? 1 : 1;
                                selectedIndex = playerCount == 2 && players[1].strength > 0 ? 3 : 6;
                            } else {
                                actorIndex = 0;
                                selectedIndex = 3;
                            }
                            // Actor 3 does not exist with one enemy, so its slots are cleared.
                            actionBuffer[3] = -1;
                            actionBuffer[2] = -1;
                            if (selectedIndex == 3) {
                                computeMoveStep();
                                break;
                            }
                            break;
                        }
                        // Action 0 when randomInt(100) is below 70. Otherwise action 8 when
                        // randomInt(101) exceeds 40, and 9 if not.
                        if (randomInt(100) < 70) {
                            actionBuffer[actorIndex == 2 ? 0 : 2] = 0;
                        } else {
                            actionBuffer[actorIndex == 2 ? 0 : 2] = randomInt(101) > 40 ? 8 : 9;
                        }
                        actionBuffer[actorIndex == 2 ? 1 : 3] = randomInt(playerCount);
                        // If both players are down, planning stops and state 6 moves the turn on.
                        if (players[actionBuffer[(actorIndex) == 2 ? 1 : 3]].strength <= 0 && playerCount == 2) {
                            actionBuffer[actorIndex == 2 ? 1 : 3] = (actionBuffer[(actorIndex) == 2 ? 1 : 3] + 1) % 2;
                            if (players[actionBuffer[(actorIndex) == 2 ? 1 : 3]].strength <= 0) {
                                selectedIndex = 6;
                                moveStep = 0;
                                break;
                            }
                            break;
                        }
                        break;
                    } else {
                        stateStartTime = currentTime;
                        if (actionTypes[0] == -1 && actionTypes[1] == -1) {
                            actorIndex = players[1].strength <= 0 || playerCount != 2 ? 1 : 1;
                            selectedIndex = playerCount == 2 && players[1].strength > 0 ? 3 : 6;
                        } else {
                            actorIndex = 0;
                            selectedIndex = 3;
                        }
                        moveStep = 0;
                        if (selectedIndex == 3) {
                            computeMoveStep();
                            break;
                        }
                        break;
                    }
                } else if (selectedIndex == 8) {
                    break;
                } else if (selectedIndex == 9) {
                    // Target choice is offered only while both enemies stand. Otherwise the live
                    // one is taken without input: 1 if fighters[0] is down, else 0.
                    if (fighters[0].maxHp > 0 && fighters[1].maxHp > 0) {
                        activeIndex = wrapIndex(1032, 2080, activeIndex, 2, false);
                        if ((keysPressed & 0x24010) != 0) {
                            actionTypes[actorIndex == 0 ? 1 : 3] = activeIndex;
                            actorIndex++;
                            // With no second player to command, actor 1's slots become -1.
                            if (actorIndex == 1 && (playerCount == 1 || players[1].strength <= 0)) {
                                actorIndex++;
                                actionTypes[3] = -1;
                                actionTypes[2] = -1;
                            }
                            if (actorIndex >= 2) {
                                selectedIndex = 7;
                                // actorIndex 1 makes the increment in state 7 start the enemy pass
                                // at actor 2.
                                actorIndex = 1;
                                break;
                            } else {
                                selectedIndex = 1;
                                activeIndex = 0;
                                break;
                            }
                        }
                        break;
                    } else {
                        if (playerCount == 2) {
                            if (actorIndex == 0) {
                                selectedIndex = players[1].strength > 0 ? 1 : 7;
                                actorIndex = 1;
                                actionTypes[1] = fighters[0].maxHp <= 0 ? 1 : 0;
                                break;
                            } else {
                                selectedIndex = 7;
                                actorIndex = 1;
                                actionTypes[3] = players[1].strength > 0 ? fighters[0].maxHp <= 0 ? 1 : 0 : -1;
                                break;
                            }
                        } else if (actorIndex == 0) {
                            selectedIndex = 7;
                            actionTypes[1] = fighters[0].maxHp <= 0 ? 1 : 0;
                            actorIndex = 1;
                            break;
                        } else {
                            break;
                        }
                    }
                } else if (selectedIndex == 10) {
                    break;
                } else if (selectedIndex != 13) {
                    break;
                }
                break;
            case 10:
                // A second player with no strength left comes back with 1 after the battle.
                if (players[1].strength <= 0) {
                    players[1].strength = 1;
                }
                // 171 is 0xab, and 32 entries reach 202. That range covers the enemy sets loaded
                // in state 8 (171 + 6 * k) and the eight images from 0xc3 (195..202).
                clearImages(171, 32);
                loadImages(0, 2);
                loadImages(3, 6);
                loadImages(20, 12);
                loadSpriteGroup(1);
                loadMap(mode);
                loadTextGroup(mode);
                dirty = true;
                screenState = 4;
                setMusic(0);
                if (scriptVars[0] == 3) {
                    endingVariant = 6;
                }
                if (scriptVars[0] == 0) {
                    endingVariant = 3;
                    loadScene(4);
                }
                break;
            case 11:
                if (0 != (keysPressed & 0x24010)) {
                    screenState = 0;
                    clearImages(137, 1);
                    clearImages(145, 58);
                }
                break;
            case 12:
                switch (selectedIndex) {
                    case 0:
                    case 1:
                        loadImages(46, 23);
                        if (selectedIndex == 0) {
                            selectedIndex = 2;
                        } else {
                            selectedIndex = 3;
                        }
                        menuIndex = 0;
                        break;
                    case 2:
                    case 3:
                        // Entries: 2 leaves, 1 sells and 0 buys. Even pages belong to the shop
                        // opened with selectedIndex 0 and odd pages to the other shop.
                        menuIndex = wrapIndex(4098, 8320, menuIndex, 3, true);
                        if (0 != (keysPressed & 0x24010)) {
                            if (menuIndex == 2) {
                                clearImages(46, 23);
                                screenState = 4;
                                if (selectedIndex == 2) {
                                    // Leaving sets wisdom to 2 or 1. checkTriggers reopens the
                                    // page-2 shop only at wisdom 3 and the page-3 shop only at 2
                                    // or 3, so the shop just left does not reopen while the player
                                    // still stands on its cell.
                                    players[0].wisdom = 2;
                                } else {
                                    players[0].wisdom = 1;
                                }
                                selectedIndex = -1;
                            } else if (menuIndex == 1) {
                                if (selectedIndex == 2) {
                                    selectedIndex = 6;
                                } else {
                                    selectedIndex = 7;
                                }
                                cursorIndex = 0;
                            } else if (menuIndex == 0) {
                                if (selectedIndex == 2) {
                                    selectedIndex = 4;
                                } else {
                                    selectedIndex = 5;
                                }
                                cursorIndex = 0;
                            }
                        }
                        if (0 != (keysPressed & 0x1000000)) {
                            clearImages(46, 23);
                            if (selectedIndex == 2) {
                                players[0].wisdom = 2;
                            } else {
                                players[0].wisdom = 1;
                            }
                            screenState = 4;
                            selectedIndex = -1;
                            break;
                        }
                        break;
                    case 4:
                        cursorIndex = wrapIndex(1032, 2080, cursorIndex, 15, true);
                        if (0 != (keysPressed & 0x24010)) {
                            // SPELL_TABLE rows are 5 wide with the price in column 4, and row 0 is
                            // never offered: cursor 2 reads (2 + 1) * 5 + 4 = 19. intellect is
                            // spent as the currency. A failed addSpell leads to page 8 and too
                            // little intellect to page 10.
                            if (players[0].intellect >= SPELL_TABLE[(cursorIndex + 1) * 5 + 4]) {
                                if (addSpell(cursorIndex + 1)) {
                                    players[0].intellect -= SPELL_TABLE[(cursorIndex + 1) * 5 + 4];
                                } else {
                                    selectedIndex = 8;
                                }
                            } else {
                                selectedIndex = 10;
                            }
                        }
                        if (0 != (keysPressed & 0x1000000)) {
                            selectedIndex = 2;
                            break;
                        }
                        break;
                    case 5:
                        cursorIndex = wrapIndex(1032, 2080, cursorIndex, 15, true);
                        // Only the first 7 of the 15 cursor rows have an ITEM_PRICE_TABLE pair, so
                        // confirm on the other rows does nothing. Cursor 5 reads index 11, a price
                        // of 0x2710 = 10000.
                        if (cursorIndex < 7 && 0 != (keysPressed & 0x24010)) {
                            if (players[0].intellect >= ITEM_PRICE_TABLE[cursorIndex * 2 + 1]) {
                                if (buyItem(cursorIndex)) {
                                    players[0].intellect -= ITEM_PRICE_TABLE[cursorIndex * 2 + 1];
                                } else {
                                    selectedIndex = 9;
                                }
                            } else {
                                selectedIndex = 11;
                            }
                        }
                        if (0 != (keysPressed & 0x1000000)) {
                            selectedIndex = 3;
                            break;
                        }
                        break;
                    case 6:
                    case 7:
                        cursorIndex = wrapIndex(1032, 2080, cursorIndex, 15, true);
                        if (0 != (keysPressed & 0x24010)) {
                            // Rows below effectCount sell handCards entries, and the next
                            // enemyCount2 rows sell enemies2 entries. Each sale refunds half the
                            // value, rounded down (skillId 7 gives 3). Any row past both lists
                            // does nothing.
                            if (cursorIndex < effectCount) {
                                players[0].intellect += handCards[cursorIndex].skillId / 2;
                                removeCard(cursorIndex);
                            } else if (effectCount <= cursorIndex && cursorIndex < effectCount + enemyCount2) {
                                players[0].intellect += enemies2[cursorIndex - effectCount].end / 2;
                                tickSpells(enemies2[cursorIndex - effectCount].index);
                            }
                        }
                        if (0 != (keysPressed & 0x1000000)) {
                            if (selectedIndex == 6) {
                                selectedIndex = 2;
                                break;
                            }
                            selectedIndex = 3;
                            break;
                        }
                        break;
                    case 8:
                    case 9:
                        if (0 != (keysPressed & 0x1000000)) {
                            if (selectedIndex == 8) {
                                selectedIndex = 4;
                                break;
                            }
                            selectedIndex = 5;
                            break;
                        }
                        break;
                    case 10:
                    case 11:
                        if (0 != (keysPressed & 0x1000000)) {
                            if (selectedIndex == 10) {
                                selectedIndex = 4;
                                break;
                            }
                            selectedIndex = 5;
                            break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                // Adds one character of INTRO_TEXT[0] every 400 ms. textPos ends one past the
                // length, and the next test uses that as the finished mark.
                if (currentTime > stateStartTime + 400 && textPos <= INTRO_TEXT[0].length()) {
                    textPos++;
                    stateStartTime = currentTime;
                }
                if (textPos > INTRO_TEXT[0].length() && currentTime > stateStartTime + 2000) {
                    screenState = 14;
                    stateStartTime = currentTime;
                    break;
                }
                break;
            case 14:
                if (currentTime > stateStartTime + 3000)
                    loadScene(11);
                break;
            case 6000:
                menuCol = wrapIndex(4098, 8320, menuCol, 2, true);
                if (0 != (keysPressed & 0x24010)) {
                    if (menuCol == 0) {
                        if (!musicOn) {
                            musicOn = true;
                            setMusic(0);
                        } else {
                            stopMusic();
                            musicOn = false;
                        }
                    }
                    if (menuCol == 1) {
                        if (!soundOn) {
                            soundOn = true;
                        } else {
                            soundOn = false;
                        }
                    }
                    // Settings are saved after every toggle.
                    saveGame(false, true);
                }
                if (0 != (keysPressed & 0x1000000)) {
                    screenState = 1;
                    break;
                }
                break;
            default:
                break;
        }
    }

    public void checkTriggers() {
        // A random encounter needs all of these: mode 2, attackerIndex of at least 15 (values
        // above 15 are cleared just after this test), and a zero board cell more than 2 cells from
        // each edge. On map 2 the sizes 0x3c = 60 and 0x28 = 40 allow rank 3..56 and score 3..36.
        if (mode == 2 && !eventPending && attackerIndex / 15 != 0 && players[0].rank > 2 && players[0].rank < MAP_SIZES[mode][1] - 3 && players[0].score > 2 && players[0].score < MAP_SIZES[mode][0] - 3 && board[players[0].score][players[0].rank] == 0) {
            // The roll must exceed spellChance. Each encounter raises spellChance by 5 and it
            // drops back once it reaches 60, giving 30, 35, ..., 55, then 30 again.
            boolean encounter = screenState == 4 && randomInt(100) > spellChance;

            if (encounter) {
                spellChance += 5;
                if (spellChance >= 60) {
                    spellChance = 30;
                }
                attackerIndex = 0;
                screenState = 8;

                scriptVars[0] = randomInt(2) + 1;
                // -1 leaves out the second enemy, and state 8 then sets enemyCount to 1.
                scriptVars[1] = randomInt(2) % 2 == 1 ? -1 : 1;
            }
        }
        if (attackerIndex > 15) {
            attackerIndex = 0;
        }
        if (mode != 1 && !eventPending && screenState == 4) {
            // Healing starts if either player is below type * 2 and player 0 stands inside this
            // map's rectangle.
            boolean hurt = players[0].strength < players[0].type * 2 || players[1].strength < players[1].type * 2;
            boolean onHealSpot = (mode == 0 && players[0].rank >= 26 && players[0].rank <= 29 && players[0].score >= 18 && players[0].score <= 21) || (mode == 2 && players[0].rank >= 29 && players[0].rank <= 33 && players[0].score >= 18 && players[0].score <= 21);

            if (hurt && onHealSpot) {
                loadScene(9);
            }
        }
        // A shop triggers one row past the listed y (score == y + 1). The EVENT_POINTS[1] shop
        // needs wisdom 3 and the EVENT_POINTS[0] shop needs 2 or 3.
        if (mode == 0 && !eventPending && players[0].rank == EVENT_POINTS[1][0] && players[0].wisdom == 3 && players[0].score == EVENT_POINTS[1][1] + 1) {
            screenState = 12;
            selectedIndex = 0;
        }

        if (mode == 0 && !eventPending && players[0].rank == EVENT_POINTS[0][0] && (players[0].wisdom == 2 || players[0].wisdom == 3) && players[0].score == EVENT_POINTS[0][1] + 1) {
            screenState = 12;
            selectedIndex = 1;
        }
    }

}
