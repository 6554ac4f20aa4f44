import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Game screen driven by its own thread: run() polls input, updates the pause menu, the in-game
 * menu or the game, draws, and repaints about every 30 ms.
 */
class GameCanvas extends Canvas implements Runnable {
    /**
     * Each row is {first image slot, slot count}, the pair passed to clearImages and loadImages;
     * row 0 covers slots 7..16.
     */
    private static final int[][] PLAYER_IMAGE_OFFSETS = { { 7, 10 }, { 32, 14 }, { 145, 26 } };

    /**
     * Same {first slot, count} layout; row 0 covers slots 104..133.
     */
    private static final int[][] LEVEL_IMAGE_OFFSETS = { { 104, 30 }, { 71, 18 }, { 89, 15 }, { 203, 5 }, { 203, 5 } };

    /**
     * {x size, y size} per map index; loadMap reads x outer and y inner, so map 0 holds 30 * 40 =
     * 1200 shorts.
     */
    private static final int[][] mapSizes = { { 30, 40 }, { 20, 20 }, { 40, 60 }, { 13, 11 }, { 13, 11 } };

    private static final String[] skillNames = { "召唤式神", "传送", "水攻咒语", "土攻咒语", "火攻咒语", "增加经验", "恢复咒文" };

    public static final int MAX_MENU_ID = 2080;

    private onmyoji midlet;

    private Player musicPlayer = null;

    private int[][] mapData;

    public int charIndex2 = 0;

    private String[] messages = null;

    private int[][] board;

    private boolean firstLaunch = true;

    private int frameCounter = 0;

    private int screenState;

    private int mode;

    private int screenWidth;

    private int screenHeight;

    private int viewCols;

    private long timeOffset;

    private long currentTime;

    private int keyState;

    private int prevKeyState;

    private int keysPressed;

    private int keyPressed;

    private int repeatCounter;

    private int cursor = 0;

    private int keyReleasedMask = 0;

    private Font font;

    private int lineHeight;

    private int charWidth;

    private boolean loading = true;

    private int currentTrack = -1;

    private boolean musicOn = true;

    private boolean soundOn = true;

    private Graphics graphics = null;

    /**
     * Slots reach 207 (203 + 5 - 1), so 220 holds every group.
     */
    private Image[] images = new Image[220];

    private int menuCursor;

    private int animFrame2 = 0;

    private Card[] handCards = new Card[15];

    private Enemy[] enemies2 = new Enemy[7];

    private Card[] deckSlots = new Card[4];

    private long blinkTime;

    private boolean gameOver2 = false;

    private int level2;

    private int[] heroY = new int[2];

    private int selectedIndex = -1;

    private int lastMenu = -1;

    private int level;

    private String[] mainMenuItems = { "继续游戏", "新游戏", "回主菜单", "设置", "帮助", "退出" };

    private static final String[] pauseMenuItems = { "继续游戏", "退出" };

    public boolean gameOver = false;

    public int menuIndex2;

    public int settingsIndex;

    public int helpIndex;

    public long menuStartTime;

    public int subMenu;

    private boolean dirty = true;

    private int idleTicks = 0;

    int sleepCounter = 0;

    public boolean hidden = false;

    public long hideTime;

    public void run() {
        // The loop lasts until exitGame clears firstLaunch; only then is the midlet quit.
        while (firstLaunch) {
            if (loading) {
                initScreen();
            } else {
                // Game time leaves out pause and menu time because both handlers add that span to
                // timeOffset.
                currentTime = System.currentTimeMillis() - timeOffset;
                pollInput();
                // Pause comes before the menu and the menu before play, so only one of them
                // handles this frame's keys.
                if (hidden) {
                    updatePaused();
                } else if (gameOver) {
                    updateMenu();
                } else {
                    update();
                }
                render();
                drawMenu();
                drawPause();
            }
            ((Canvas) this).repaint();
            ((Canvas) this).serviceRepaints();
            // Every 14th frame calls pause(30) instead of a plain sleep.
            if (sleepCounter++ == 13) {
                pause(30);
                sleepCounter = 0;
            } else {
                try {
                    Thread.sleep(30);
                } catch (Exception e) {
                }
            }
        }
        midlet.quit();
    }

    public void updatePaused() {
        if (hidden) {
            charIndex2 = wrapIndex(1024 * 4, 8192, charIndex2, 2, true);
            // confirm keys
            if (0 != (keysPressed & 0x24010)) {
                // Entry 0 resumes; music is restarted only if track 0 was current, since pauseGame
                // stopped it.
                if (charIndex2 == 0) {
                    if (currentTrack == 0) {
                        setMusic(currentTrack);
                    }
                    hidden = false;
                } else {
                    hidden = false;
                    exitGame();
                }
            }
            // back key
            if (0 != (keysPressed & 0x1000000)) {
                if (currentTrack == 0) {
                    setMusic(currentTrack);
                }
                hidden = false;
            }
            // Clears the keys so the press that closed the pause menu does not also reach the
            // game.
            clearInput();
        }
        // shift the time base so that the paused time does not count
        if (!hidden && !gameOver) {
            // Example: hideTime 5000 and currentTime 8000 add 3000 to timeOffset, so currentTime
            // reads 5000 again. While the in-game menu is open this is skipped, and the menu's own
            // shift covers the pause.
            timeOffset += currentTime - hideTime;
            currentTime = System.currentTimeMillis() - timeOffset;
        }
    }

    public void drawPause() {
        if (hidden) {
            drawMenu2(pauseMenuItems, charIndex2);
        }
    }

    public void updateMenu() {
        if (gameOver) {
            if (subMenu == 0) {
                menuIndex2 = wrapIndex(1024 * 4, 8192, menuIndex2, 6, true);
                if (0 != (keysPressed & 0x24010)) {
                    if (menuIndex2 == 0) {
                        gameOver = false;
                    } else if (menuIndex2 == 1) {
                        // New game: free slots 134..136 first, then load the shared slots and
                        // player group 0; loadSpriteGroup(0) also frees groups 1 and 2.
                        clearImages(134, 3);
                        loadImages(0, 7);
                        loadImages(17, 15);
                        loadImages(138, 4);

                        loadSpriteGroup(0);

                        lastMenu = -1;

                        menuCursor = 0;

                        screenState = 2;
                        mode = 0;

                        animFrame2 = 0;
                        setMusic(0);
                        gameOver = false;
                    } else if (menuIndex2 == 2) {
                        stopMusic();

                        screenState = 0;
                        gameOver = false;
                    } else if (menuIndex2 == 3) {
                        subMenu = 1;
                        settingsIndex = 0;
                    } else if (menuIndex2 == 4) {
                        subMenu = 2;
                        helpIndex = 0;
                    } else if (menuIndex2 == 5) {
                        exitGame();
                    }
                }
                // Back closes the menu and resumes play.
                if (0 != (keysPressed & 0x1000000)) {
                    gameOver = false;
                }
            } else if (subMenu == 1) {
                settingsIndex = wrapIndex(1024 * 4, 8192, settingsIndex, 2, true);
                if (0 != (keysPressed & 0x24010)) {
                    if (settingsIndex == 0) {
                        // Music starts or stops at once only when track 0 is current; otherwise
                        // only the flag changes.
                        if (!musicOn) {
                            musicOn = true;
                            if (currentTrack == 0)
                                setMusic(0);
                        } else {
                            if (currentTrack == 0)
                                stopMusic();
                            musicOn = false;
                        }
                    } else if (settingsIndex == 1) {
                        if (!soundOn) {
                            soundOn = true;

                        } else {
                            // Turning sound off stops track 1 if it is current; turning it on
                            // starts nothing.
                            if (currentTrack == 1)
                                stopMusic();
                            soundOn = false;
                        }
                    }
                    // Called after every toggle, so each change reaches saveGame at once.
                    saveGame(false, true);
                }
                if (0 != (keysPressed & 0x1000000)) {
                    subMenu = 0;
                }
            } else if (subMenu == 2) {
                helpIndex = wrapIndex(1032, MAX_MENU_ID, helpIndex, helpTexts.length, false);
                if (0 != (keysPressed & 0x1000000)) {
                    subMenu = 0;
                }
            }
        }

        // shift the time base so that the time spent in the menu does not count
        if (!gameOver) {
            // Example: menu opened at 10000 and closed at 14000 adds 4000 to timeOffset, so play
            // resumes at 10000.
            timeOffset += currentTime - menuStartTime;
            currentTime = System.currentTimeMillis() - timeOffset;
        }
    }

    public void drawMenu() {
        if (gameOver) {
            if (subMenu == 0) {
                drawMenu2(mainMenuItems, menuIndex2);
            } else if (subMenu == 1) {
                drawBorders(0);
                setColor(graphics, 0);

                // Top of a block nine lines tall, centred vertically.
                int ly = (screenHeight - lineHeight * 9) / 2;

                // title, drawn twice for a bold look
                String str = "机能设定";
                graphics.drawString(str, (screenWidth - getStringWidth(str)) / 2, ly, 0);
                graphics.drawString(str, (screenWidth - getStringWidth(str)) / 2 + 1, ly, 0);
                String[] strArray = { "音乐", "音效", "开", "关" };

                str = strArray[0] + "    " + (musicOn ? strArray[2] : strArray[3]);
                graphics.drawString(str, (screenWidth - getStringWidth(str)) / 2, ly + lineHeight * 3, 0);

                str = strArray[1] + "    " + (soundOn ? strArray[2] : strArray[3]);
                graphics.drawString(str, (screenWidth - getStringWidth(str)) / 2, ly + lineHeight * 3 + lineHeight * 2, 0);

                // selection frame
                setColor(graphics, 5);
                // Frame rows match the text rows: lineHeight * 3 for music, two lines lower for
                // sound.
                graphics.drawRect((screenWidth - getStringWidth(str) - 4) / 2 - 2, ly + lineHeight * 3 + settingsIndex * lineHeight * 2 - 2,
                        getStringWidth(str) + 4, lineHeight + 2);

                // Soft-key labels sit on the bottom line, 12 px in from each side.
                graphics.drawString("选择", 6 * 2, screenHeight - lineHeight, 0);

                String string = "返回";
                graphics.drawString(string, screenWidth - 6 * 2 - getStringWidth(string), screenHeight - lineHeight, 0);

            } else if (subMenu == 2) {

                drawBorders(0);
                setColor(graphics, 0);

                int lx = (screenWidth - charWidth * 8) / 2;
                int ly = (screenHeight - lineHeight * 9) / 2;

                String str = "";
                String contentState = "";
                // Pages 0-2 are story, 3 controls, 4-5 skills, and any later page customer
                // service.
                if (helpIndex >= 0 && helpIndex < 3) {
                    contentState = "故事背景";
                } else if (helpIndex == 3) {
                    contentState = "操作指南";
                } else if ((helpIndex == 4) || (helpIndex == 5)) {
                    contentState = "技能介绍";
                } else {
                    contentState = "客户服务";
                }

                // Page number is 1-based: index 0 of 7 pages shows "1/7".
                str = "<<  " + (helpIndex + 1) + "/" + helpTexts.length + "  >>";

                // Body starts a line and a half below the title, with lines lineHeight + 2 apart.
                for (int j = 0; j < helpTexts[helpIndex].length; ++j) {
                    graphics.drawString(helpTexts[helpIndex][j], lx, ly + lineHeight + lineHeight / 2 + j * (lineHeight + 2), 0);
                }

                // title, drawn twice for a bold look
                graphics.drawString(contentState, (screenWidth - getStringWidth(contentState)) / 2, ly, 0);
                graphics.drawString(contentState, (screenWidth - getStringWidth(contentState)) / 2 + 1, ly, 0);

                graphics.setFont(font);
                graphics.drawString(str, (screenWidth - getStringWidth(str)) / 2, screenHeight - lineHeight - lineHeight / 2, 0);

                str = "返回";
                setColor(graphics, 5);
                graphics.drawString(str, screenWidth - 6 * 2 - getStringWidth(str), screenHeight - lineHeight, 0);
            }
        }
    }

    /**
     * Opens the in-game menu on entry 0; menuStartTime is where the time shift is measured from.
     */
    public void openMenu() {
        gameOver = true;
        menuIndex2 = 0;
        menuStartTime = currentTime;

        subMenu = 0;
    }

    /**
     * hideTime is where the time shift is measured from; music stays stopped until the player
     * resumes.
     */
    public void pauseGame() {
        hidden = true;
        charIndex2 = 0;
        hideTime = currentTime;

        stopMusic();
    }

    /**
     * The platform calls this when the canvas leaves the screen, so the game pauses itself.
     */
    protected void hideNotify() {
        pauseGame();
    }

    /**
     * Ending the loop makes run() call midlet.quit().
     */
    public void exitGame() {
        stopMusic();
        firstLaunch = false;
    }

    public void clearInput() {
        keyState = 0;
        prevKeyState = 0;
        keysPressed = 0;
        keyPressed = 0;
        cursor = 0;
        keyReleasedMask = 0;
    }

    /**
     * Runs once per frame: keyState takes the latched cursor bits, keysPressed the bits new since
     * the last poll, and keyPressed adds the keys held.
     */
    public void pollInput() {
        keyState = cursor;

        // The latch is cleared only after copying it and only when all its keys were released, so
        // a press and release between two polls still counts for one frame.
        if (cursor == keyReleasedMask)
            cursor = 0;

        keyReleasedMask = 0;
        keysPressed = keyState & ~prevKeyState;

        if (keyState == 0 || keyState != prevKeyState) {
            repeatCounter = 0;
            keyPressed = keyState;
        } else if (++repeatCounter > 0) {
            repeatCounter--;
            keyPressed = keyState;
        } else {
            keyPressed = 0;
        }

        keyPressed |= keysPressed;
        prevKeyState = keyState;
    }

    /**
     * Fills still-empty slots start..start + length - 1 from /res/<n>.png; a sheet entry cuts
     * several frames and may fill slots past the range.
     */
    public void loadImages(int start, int length) {
        boolean w = false;
        int x = -1;
        int y = -1;
        int type = 0;
        int num = 0;
        int line = 0;
        Image sp = null;

        int i = start;
        while (i < start + length) {
            try {
                // Filled slots are skipped, so calling again for the same range loads nothing
                // twice.
                if (images[i] == null) {
                    if (i < 145) {
                        // Single-column sheets of 52x15 frames: 8 frames at 9, 2 at 138 and 140.
                        // Example: loadImages(138, 4) fills 138 and 139 from one sheet and 140 and
                        // 141 from the next.
                        if (i == 9 || i == 138 || i == 140) {
                            type = 52;
                            line = 15;
                            num = 1;
                            if (i == 9) {
                                y = 8;
                            } else {
                                y = 2;
                            }
                            x = i;
                            w = true;
                        } else if (i == 20) {
                            type = 14;
                            line = 14;
                            num = 12;
                            y = 12;
                            x = i;
                            w = true;
                        } else if (i == 32) {
                            type = 16;
                            line = 32;
                            num = 13;
                            y = 13;
                            x = i;
                            w = true;
                        } else if (i == 46) {
                            type = 12;
                            line = 12;
                            num = 23;
                            y = 23;
                            x = i;
                            w = true;
                        } else if (i == 71) {
                            type = 16;
                            line = 16;
                            num = 9;
                            y = 18;
                            x = i;
                            w = true;
                        } else if (i == 94) {
                            type = 16;
                            line = 16;
                            num = 7;
                            y = 7;
                            x = i;
                            w = true;
                        } else if (i >= 104 && i <= 107) {
                            if (i == 107) {
                                images[i] = Image.createImage("/res/" + 93 + ".png");
                            } else {
                                images[i] = Image.createImage("/res/" + (i - 15) + ".png");
                            }
                            i++;
                        } else if (i == 122) {
                            type = 16;
                            line = 16;
                            num = 10;
                            y = 10;
                            x = i;
                            w = true;
                        } else if (i == 17) {
                            type = 19;
                            line = 14;
                            num = 2;
                            y = 2;
                            x = i;
                            w = true;
                        } else if (i == 102) {
                            type = 16;
                            line = 16;
                            num = 2;
                            y = 2;
                            x = i;
                            w = true;
                        } else {
                            // Slot 92 reuses file 91.
                            images[i] = Image.createImage("/res/" + (i == 92 ? 91 : i) + ".png");

                            i++;
                        }

                        // cut y frames of type x line pixels, num per row, from one sheet
                        if (w) {
                            if (sp == null)
                                sp = Image.createImage("/res/" + x + ".png");

                            for (int k = 0; k < y; k++) {
                                // Frame k is cut at column k % num, row k / num; for slot 71
                                // (16x16, 9 per row, 18 frames) frame 10 starts at (16, 16).
                                images[k + x] = Image.createImage(sp, k % num * type, k / num * line, type, line, 0);
                            }

                            // Steps over all the frames, which can run past start + length.
                            i += y;
                            sp = null;
                            w = false;
                        }
                    } else {
                        // From slot 145 on, slot i uses file i - 145 + 1000.
                        if (i - 145 == 0) {
                            type = 64;
                            line = 64;
                            num = 7;
                            y = 7;
                            x = i;
                            w = true;
                        } else if (i - 145 == 11) {
                            type = 20;
                            line = 20;
                            num = 5;
                            y = 5;
                            x = i;
                            w = true;
                        } else if (i - 145 == 16) {
                            type = 64;
                            line = 64;
                            num = 6;
                            y = 6;
                            x = i;
                            w = true;
                        } else if (i - 145 == 26
                                || i - 145 == 32
                                || i - 145 == 38
                                || i - 145 == 44) {
                            type = 50;
                            line = 50;
                            num = 6;
                            y = 6;
                            x = i;
                            w = true;
                        } else if (i - 145 == 59) {
                            type = 16;
                            line = 16;
                            num = 3;
                            y = 3;
                            x = i;
                            w = true;
                        } else {
                            int fileNumber = i - 145 + 1000;

                            // Offsets 62 and 58 use files 118 and 89 instead.
                            if (i - 145 == 62)
                                fileNumber = 118;

                            if (i - 145 == 58)
                                fileNumber = 89;

                            images[i] = Image.createImage("/res/" + fileNumber + ".png");

                            i++;
                        }

                        if (w) {
                            if (sp == null) {
                                sp = Image.createImage("/res/" + (x - 145 + 1000) + ".png");
                            }

                            for (int k = 0; k < y; k++) {
                                images[k + x] = Image.createImage(sp, k % num * type, k / num * line, type, line, 0);
                            }

                            i += y;
                            sp = null;
                            w = false;
                        }
                    }
                } else {
                    i++;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Empties the filled slots in the range and returns whether any was emptied; only then is
     * pause(100) called.
     */
    public boolean clearImages(int start, int length) {
        boolean b = false;
        for (int i = start; i < start + length; i++) {
            if (images[i] != null) {
                images[i] = null;
                b = true;
            }
        }

        if (b)
            pause(100);

        return b;
    }

    public void loadSpriteGroup(int group) {
        loadGroup(group, PLAYER_IMAGE_OFFSETS);
    }

    public void loadTextGroup(int group) {
        loadGroup(group, LEVEL_IMAGE_OFFSETS);
    }

    /**
     * Empties every other group in the table before loading the requested one, so only one group
     * per table stays loaded; calls pause(100) once more if anything was emptied.
     */
    public void loadGroup(int group, int[][] imageOffset) {
        boolean flag = false;
        for (int i = 0; i < imageOffset.length; i++) {
            if (i != group && clearImages(imageOffset[i][0], imageOffset[i][1]))
                flag = true;
        }

        if (flag)
            pause(100);

        loadImages(imageOffset[group][0], imageOffset[group][1]);
    }

    /**
     * Maps 0..2 also get board from map_Enable<n>.bin; maps 3 and 4 set board to null.
     */
    public void loadMap(int mapIndex) {
        mapData = new int[mapSizes[mapIndex][0]][mapSizes[mapIndex][1]];

        DataInputStream dataInputStream = null;

        try {
            dataInputStream = new DataInputStream(getClass().getResourceAsStream("/res/map" + mapIndex + ".bin"));

            for (int x = 0; x < mapSizes[mapIndex][0]; x++) {
                for (int y = 0; y < mapSizes[mapIndex][1]; y++) {
                    short sx = dataInputStream.readShort();
                    // readShort is big-endian and signed; the mask keeps the 0..65535 value.
                    mapData[x][y] = sx & 0xffff;
                }
            }

            dataInputStream.close();
        } catch (Exception e) {
        }

        // board uses the same size and x-then-y order as mapData.
        if (mapIndex < 3) {
            board = new int[mapSizes[mapIndex][0]][mapSizes[mapIndex][1]];

            dataInputStream = null;

            try {
                dataInputStream = new DataInputStream(getClass().getResourceAsStream("/res/map_Enable" + mapIndex + ".bin"));

                for (int x = 0; x < mapSizes[mapIndex][0]; x++) {
                    for (int y = 0; y < mapSizes[mapIndex][1]; y++) {
                        short sx = dataInputStream.readShort();
                        board[x][y] = sx & 0xffff;
                    }
                }

                dataInputStream.close();
            } catch (Exception e) {
            }
        } else {
            board = null;
        }

    }

}
