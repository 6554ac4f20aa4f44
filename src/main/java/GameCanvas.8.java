import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class GameCanvas extends Canvas implements Runnable {
    //-------------------------------------------------------------------------
    // 场景
    //-------------------------------------------------------------------------
    private final static int MODE_TOWN = 0;
    private final static int MODE_CASTLE = 1;
    private final static int MODE_DUNGEON = 2;
    private final static int MODE_WILDERNESS = 3;
    //-------------------------------------------------------------------------
    // 颜色
    //-------------------------------------------------------------------------
    private final static int COLOR_WHITE = 0;
    private final static int COLOR_BLACK = 1;
    private final static int COLOR_CURSOR = 5;
    private final static int COLOR_TITLE = 6;
    private final static int COLOR_CHARACTOR = 7;
    //-------------------------------------------------------------------------
    // 按键位
    //-------------------------------------------------------------------------
    private final static int KEY_NUM1 = 0x0001;
    private final static int KEY_NUM2 = 0x0002;
    private final static int KEY_NUM3 = 0x0004;
    private final static int KEY_NUM4 = 0x0008;
    private final static int KEY_NUM5 = 0x0010;
    private final static int KEY_NUM6 = 0x0020;
    private final static int KEY_NUM7 = 0x0040;
    private final static int KEY_NUM8 = 0x0080;
    private final static int KEY_NUM9 = 0x0100;
    private final static int KEY_NUM0 = 0x0200;
    private final static int KEY_LEFT = 0x0400;
    private final static int KEY_RIGHT = 0x0800;
    private final static int KEY_UP = 0x1000;
    private final static int KEY_DOWN = 0x2000;
    private final static int KEY_FIRE = 0x4000;
    private final static int KEY_SOFT1 = 0x00020000;
    private final static int KEY_STAR = 0x00040000;
    private final static int KEY_POUND = 0x00080000;
    private final static int KEY_SOFT2 = 0x01000000;
    private Player currentPlayer = null;
    private boolean isInitialized = true;
    private int[][] mapData;
    private int mode;
    private int screenWidth;
    private int screenHeight;
    private int cols;
    private int rows;
    private int keysPressed;
    private int tick;

    private int keysDown = 0;
    private int keyPressedMask = 0;
    private int keyReleasedMask = 0;

    private Font font;
    private int lineHeight;
    private int charWidth;
    private int currentTrack = -1;
    private boolean musicOn = true;
    private boolean soundOn = true;
    private Image backImage;
    private Graphics graphics = null;
    private Image mapImage;
    private Graphics mapGraphics = null;
    private Image images[] = new Image[220];
    private int cursor;
    private int difficulty = 4;

    private Monster players[] = new Monster[2];  //人物属性
    private Card handCards[] = new Card[15];//持有的卡牌
    private int effectCount = 0;  //卡牌数
    private Segment[] skillTable = new Segment[7];//7种技能
    private int skillTableLength = 0;
    private Card cards[] = new Card[4]; //装备的卡牌
    private long blinkTime;
    private boolean gameOver = false;
    private int playerCount = 1;
    private int index0 = 0;
    private static final String[] names = {"\u6674\u660e:", "\u535a\u96c5:", "\u6cf0\u660e:", "\u7d2b\u85e4:",
            "\u8776\u5996:", ""};
    private int endingVariant = 0;
    private int eventIndex = 0;
    private int[] levels = new int[2];
    private int[] deckValues = new int[2];
    private int cameraX;
    private int cameraY;
    private int cursorIndex;
    private static final int[][] ringSkinDimensions = {{30, 40}, {20, 20}, {40, 60}, {13, 11}, {13, 11},}; //各场景的地图尺寸
    private final static int[][] ringSkins = {{104, 30}, {71, 18}, {89, 15}, {203, 5}, {203, 5}}; //场景对应的图块编号

    private static final String[] itemNames = new String[] {
            "\u53ec\u5524\u5f0f\u795e", "\u4f20\u9001", "\u6c34\u653b\u5492\u8bed",
            "\u571f\u653b\u5492\u8bed", "\u706b\u653b\u5492\u8bed", "\u589e\u52a0\u7ecf\u9a8c",
            "\u6062\u590d\u5492\u6587"
    };
    // 道具图块编号与价格
    private final static int[] itemData = {
            62, 5,
            63, 100,
            64, 200,
            65, 300,
            66, 50,
            67, 10000,
            68, 100
    };
    private final static int[][] switches = {{29, 3}, {33, 3}, {44, 9}, {43, 7}, {7, 4}, {19, 5}, {49, 5}}; //开关位置
    private int[] switchStates = {1, 1, 1};
    private boolean mapDirty = true; //地图缓存需要重绘

    private int[][] widthHeightCache = new int[2][220]; //tile存储
    //-------------------------------------------------------------------------

    public void useSelectedSlot(boolean end) {
        // When end is true the card swaps and the exp item are skipped, and only item 6 still
        // takes effect.
        if (cursor < effectCount && !end) {
            int slot = cursor;
            // 与装备中的卡牌交换
            if (handCards[slot].type >= 4 && handCards[slot].type < 8) {
                int previous = cards[0].type;
                cards[0] = new Card(handCards[slot].type, cardData);
                handCards[slot] = new Card(previous, cardData);
            } else if (handCards[slot].type >= 12 && handCards[slot].type < 16) {
                int previous = cards[1].type;
                cards[1] = new Card(handCards[slot].type, cardData);
                handCards[slot] = new Card(previous, cardData);
            }
            // The second player's slots change only while there are two players and that player is
            // alive.
            if (playerCount == 2 && players[1].hp > 0) {
                if (handCards[slot].type >= 0 && handCards[slot].type < 4) {
                    int previous = cards[2].type;
                    cards[2] = new Card(handCards[slot].type, cardData);
                    handCards[slot] = new Card(previous, cardData);
                } else if (handCards[slot].type >= 8 && handCards[slot].type < 12) {
                    int previous = cards[3].type;
                    cards[3] = new Card(handCards[slot].type, cardData);
                    handCards[slot] = new Card(previous, cardData);
                }
            }
        } else if (effectCount <= cursor && cursor < effectCount + skillTableLength) {
            int index = cursor - effectCount;
            if (skillTable[index].index == 6) {
                consumeSpell(6);
                // Hp is refilled to vitality * 2, the same value a level-up sets. A fallen second
                // player stays at 0.
                players[0].hp = players[0].vitality * 2;
                if (players[1].hp > 0) {
                    players[1].hp = players[1].vitality * 2;
                }
            } else if (skillTable[index].index == 5 && !end) {
                consumeSpell(5);
                // Pushing exp just past the threshold makes playerLevelUp grant exactly one level.
                // That method walks both players whether or not playerCount is 2.
                players[0].exp = players[0].nextExp + 1L;
                if (playerCount == 2) {
                    players[1].exp = players[1].nextExp + 1L;
                }
                playerLevelUp();
            }
        }
    }

    public void drawMenu(String[] items, int selected) {
        // The frame fits five characters plus a 3 px border and 10 px margin on each side, with 3
        // px between rows. Example: 3 items give a height of 3 * lineHeight + 6 + 29.
        int width = charWidth * 5 + 6 + 20;
        int height = lineHeight * items.length + 3 * (items.length - 1) + 20 + 9;
        int x = (screenWidth - width) / 2;
        int y = (screenHeight - height) / 2;
        // Contents are drawn only when drawFrame returns true.
        if (drawFrame(x, y, width, height, 100, 3)) {
            for (int i = 0; i < items.length; i++) {
                setColor(graphics, COLOR_CURSOR);
                graphics.fillRect(x + 3 + 10, y + lineHeight * i + 10 + 3 + 3 * i, charWidth * 5, lineHeight);
                setColor(graphics, COLOR_WHITE);
                if (selected == i) {
                    setColor(graphics, COLOR_TITLE);
                }
                graphics.drawString(items[i], x + 3 + 10 + (charWidth * 5 - getStringWidth(items[i])) / 2,
                        y + lineHeight * i + 10 + 3 + 3 * i + 1, 0);
            }
        }
    }

    public void drawShopWindow(int page, int shopType) {
        int width = screenWidth - 32;
        int height = getTileHeight(19) * 3 + lineHeight * 4 + 24 + 20;
        int x = (screenWidth - width) / 2;
        int y = (screenHeight - height) / 2;
        if (drawFrame(x, y, width, height, 100, 3)) {
            int left = x + (width - getTileWidth(19) * 5 - 16) / 2;
            int top = y + 3 + 10;
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 5; col++) {
                    graphics.drawImage(images[19], left + getTileWidth(19) * col + 4 * col,
                            top + getTileHeight(19) * row + 4 * row, 0);
                }
            }
            setColor(graphics, COLOR_CURSOR);
            graphics.fillRect(left, top + getTileHeight(19) * 3 + 12, getTileWidth(19) * 4 + 12, lineHeight);
            graphics.fillRect(left + getTileWidth(19) * 4 + 16, top + getTileHeight(19) * 3 + 12, getTileWidth(19),
                    lineHeight);
            graphics.fillRect(left, top + getTileHeight(19) * 3 + 16 + lineHeight, getTileWidth(19) * 5 + 16,
                    lineHeight);
            graphics.fillRect(left, top + getTileHeight(19) * 3 + 20 + lineHeight * 2, getTileWidth(19) * 5 + 16,
                    lineHeight);
            graphics.fillRect(left + getTileWidth(19) * 5 + 16 - 4 - charWidth * 2,
                    top + getTileHeight(19) * 3 + 24 + lineHeight * 3, 8 + charWidth * 2, lineHeight);
            setColor(graphics, COLOR_TITLE);
            // The cursor cell is cursorIndex % 5 across and cursorIndex / 5 down, with a 4 px gap
            // between cells.
            graphics.drawRect(left + getTileWidth(19) * (cursorIndex % 5) + 4 * (cursorIndex % 5),
                    top + getTileHeight(19) * (cursorIndex / 5) + 4 * (cursorIndex / 5), getTileWidth(19),
                    getTileHeight(19));
            setColor(graphics, COLOR_WHITE);
            graphics.drawString("\u79bb\u5f00", left + getTileWidth(19) * 5 + 16 - 4 - charWidth * 2 + 2,
                    top + getTileHeight(19) * 3 + 24 + lineHeight * 3, 0);
            int price = 0;
            int count = 0;
            String name = "";
            // Icons are centred in grid cells using the size of image 46 for all of them.
            int offsetX = (getTileWidth(19) - getTileWidth(46)) / 2;
            int offsetY = (getTileHeight(19) - getTileHeight(46)) / 2;
            if (page == 1) {
                // 持有的卡牌与道具
                for (int i = 0; i < effectCount; i++) {
                    graphics.drawImage(images[handCards[i].imageId],
                            left + getTileWidth(19) * (i % 5) + 4 * (i % 5) + offsetX,
                            top + getTileHeight(19) * (i / 5) + 4 * (i / 5) + offsetY, 0);
                }
                for (int i = 0; i < skillTableLength; i++) {
                    int slot = i + effectCount;
                    graphics.drawImage(images[skillTable[i].imageId],
                            left + getTileWidth(19) * (slot % 5) + 4 * (slot % 5) + offsetX,
                            top + getTileHeight(19) * (slot / 5) + 4 * (slot / 5) + offsetY, 0);
                }
                if (cursorIndex < effectCount) {
                    // Anything sold back fetches half its price.
                    price = handCards[cursorIndex].price / 2;
                    name = cardNames[handCards[cursorIndex].type];
                } else if (effectCount <= cursorIndex && cursorIndex < effectCount + skillTableLength) {
                    price = skillTable[cursorIndex - effectCount].price / 2;
                    count = skillTable[cursorIndex - effectCount].type;
                    name = itemNames[skillTable[cursorIndex - effectCount].index];
                }
            } else if (shopType == 0) {
                // 卡牌商店
                for (int i = 0; i < 15; i++) {
                    // Card records are 5 ints long, with the image first and the price at +4.
                    // Record 0 is skipped, so grid cell i shows card type i + 1.
                    graphics.drawImage(images[cardData[(i + 1) * 5]],
                            left + getTileWidth(19) * (i % 5) + 4 * (i % 5) + offsetX,
                            top + getTileHeight(19) * (i / 5) + 4 * (i / 5) + offsetY, 0);
                }
                price = cardData[(cursorIndex + 1) * 5 + 4];
                name = cardNames[cursorIndex + 1];
            } else if (shopType == 1) {
                // 道具商店
                for (int i = 0; i < 7; i++) {
                    // itemData holds pairs of image and price, one pair per item index.
                    graphics.drawImage(images[itemData[i * 2]],
                            left + getTileWidth(19) * (i % 5) + 4 * (i % 5) + offsetX,
                            top + getTileHeight(19) * (i / 5) + 4 * (i / 5) + offsetY, 0);
                }
                if (cursorIndex < 7) {
                    price = itemData[cursorIndex * 2 + 1];
                    count = getSpellCount(cursorIndex);
                    name = itemNames[cursorIndex];
                }
            }
            if (price > 0) {
                graphics.drawString("\u4ef7\u683c  " + price, left, top + getTileHeight(19) * 3 + 12, 0);
            } else {
                graphics.drawString("\u4ef7\u683c  ", left, top + getTileHeight(19) * 3 + 12, 0);
            }
            if (count > 0) {
                graphics.drawString("" + count,
                        left + getTileWidth(19) * 4 + 16 + (getTileWidth(19) - getStringWidth("" + count)) / 2,
                        top + getTileHeight(19) * 3 + 12, 0);
            }
            if (name != "") {
                graphics.drawString(name, left, top + getTileHeight(19) * 3 + 16 + lineHeight, 0);
            }
            graphics.drawString("\u91d1\u94b1  " + players[0].gold, left,
                    top + getTileHeight(19) * 3 + 20 + lineHeight * 2, 0);
        }
    }

    public void calPlayerStats() {
        // Slots 0 and 1 give the first player attack and defense; slots 2 and 3 do the same for
        // the second.
        players[0].equipAttack = cards[0].attack;
        players[0].equipDefense = cards[1].defense;
        players[1].equipAttack = cards[2].attack;
        players[1].equipDefense = cards[3].defense;
    }

    public void playerLevelUp() {
        for (int i = 0; i < 2; i++) {
            // 等级上限为50
            while (players[i].exp >= players[i].nextExp && players[i].level < 50) {
                // Stats are rebuilt from the raised base values, and hp and mp are refilled to
                // full.
                players[i].vitality += 2;
                players[i].spirit += 2;
                players[i].strength += 6;
                players[i].hp = players[i].vitality * 2;
                players[i].mp = players[i].spirit * 2;
                players[i].attack = players[i].strength * 2;
                players[i].defense = players[i].vitality * 3 / 2;
                players[i].accuracy = players[i].strength * 3 / 2;
                players[i].level++;
                // The next threshold is counted from the current exp, not from the old threshold,
                // so it always ends above exp and this loop raises each player at most one level
                // per call. Example: reaching level 2 with exp 160 gives nextExp 160 + 100 + 50 =
                // 310.
                players[i].nextExp = players[i].exp + 100L + 50 * (players[i].level - 1);
            }
        }
    }

    public boolean addCard(int type) {
        boolean result = false;
        // Hand cards and spell stacks share the 15 cells of the 3 x 5 grid, so both counts are
        // checked together.
        if (effectCount + skillTableLength < 15) {
            handCards[effectCount++] = new Card(type, cardData);
            result = true;
        }
        return result;
    }

    public void removeCard(int index) {
        // Later entries shift down one place and the last is nulled. index must be below
        // effectCount; on an empty hand effectCount - 1 is -1.
        for (int i = index; i < effectCount - 1; i++) {
            handCards[i] = handCards[i + 1];
        }
        handCards[effectCount - 1] = null;
        effectCount--;
    }

    public boolean addSpell(int type) {
        boolean result = false;
        for (int i = 0; i < skillTableLength; i++) {
            // Stacks hold at most 99. When every matching stack is full, a new stack with the same
            // index is added if a cell is free. getSpellCount reports only the first stack.
            if (skillTable[i].index == type && skillTable[i].type < 99) {
                skillTable[i].type++;
                result = true;
                break;
            }
        }
        if (!result && effectCount + skillTableLength < 15) {
            skillTable[skillTableLength++] = new Segment(type, itemData);
            result = true;
        }
        return result;
    }

    public int getSpellCount(int type) {
        int count = 0;
        for (int i = 0; i < skillTableLength; i++) {
            if (skillTable[i].index == type) {
                count = skillTable[i].type;
                break;
            }
        }
        return count;
    }

    public void consumeSpell(int type) {
        for (int i = 0; i < skillTableLength; i++) {
            if (skillTable[i].index == type && skillTable[i].type > 0) {
                skillTable[i].type--;
                if (skillTable[i].type <= 0) {
                    // Emptied stacks are removed, so the first skillTableLength entries are never
                    // null.
                    removeSpell(i);
                }
            }
        }
    }

    public void removeSpell(int index) {
        // Same compaction as removeCard. index must be below skillTableLength.
        for (int i = index; i < skillTableLength - 1; i++) {
            skillTable[i] = skillTable[i + 1];
        }
        skillTable[skillTableLength - 1] = null;
        skillTableLength--;
    }

    public void playMusic(int offset) {
        InputStream is = null;
        try {
            // An offset of 0 loads "/res/2000.mid". Track 0 loops forever (-1) and other tracks
            // play once.
            String filename = "/res/200" + offset + ".mid";
            is = getClass().getResourceAsStream(filename);
            currentPlayer = Manager.createPlayer(is,
                    "audio/midi");
            currentPlayer.realize();
            if (offset == 0) {
                currentPlayer.setLoopCount(-1);
            } else {
                currentPlayer.setLoopCount(1);
            }
            currentPlayer.start();
        } catch (Exception ex) {
        } finally {
            try {
                is.close();
            } catch (Exception ex) {
            }
        }
    }

    public void setMusic(int id) {
        // Only ids 0 and 1 play. Id 0 depends on musicOn and id 1 on soundOn. currentTrack is
        // recorded even while muted.
        if (id > 1) {
            return;
        }
        stopMusic();
        if (id == 0) {
            if (musicOn) playMusic(id);
        } else {
            if (soundOn) playMusic(id);
        }
        currentTrack = id;
    }

    public void stopMusic() {
        try {
            // The catch also covers the state where no player has been created yet.
            currentPlayer.stop();
            currentPlayer.close();
        } catch (Exception ex) {
        }
    }

    public void drawMap() {
        // The cached map is rebuilt only while mapDirty is set, so anything that moves the camera
        // or changes mapData must set it.
        if (mapDirty) {
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < cols; x++) {
                    // The base tile fills every cell first, so cells holding 0 still show ground.
                    mapGraphics.drawImage(images[ringSkins[mode][0]], x * 16, y * 16, 0);
                }
            }
            if (mode == MODE_CASTLE) {
                setColor(mapGraphics, COLOR_BLACK);
                // Drawn between the ground and the object pass, so objects can still cover this
                // cell.
                mapGraphics.fillRect((19-cameraX)*16, (15-cameraY)*16, 16, 16);
            }
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < cols; x++) {
                    // Rows are the first index. cameraY + rows and cameraX + cols must stay within
                    // the map.
                    int data = mapData[cameraY + y][cameraX + x];
                    if (data != 0) {
                        // Each map cell packs three fields: the low 8 bits are a tile offset added
                        // to the scene's base tile, bits 8–11 shift the image left and bits 12–15
                        // shift it up, both in whole 16 px cells. Example: 0x1203 draws base+3 two
                        // cells left and one cell up, so an image larger than one cell can be
                        // anchored at its lower-right cell.
                        mapGraphics.drawImage(images[(data & 0xff) + ringSkins[mode][0]], x * 16 - ((data & 0xf00) >> 8) * 16, y * 16 - ((data & 0xf000) >> 12) * 16, 0);
                    }
                }
            }
            mapDirty = false;
        }
        graphics.drawImage(mapImage, 0, 0, 0);

        if (mode == MODE_TOWN) {
            int station0x = (switches[0][0] - cameraX) * 16;
            int station1x = (switches[1][0] - cameraX) * 16;
            int station0y = (switches[0][1] - cameraY) * 16;
            int station1y = (switches[1][1] - cameraY) * 16;
            graphics.drawImage(images[41], station0x, station0y, 0);
            graphics.drawImage(images[43], station1x, station1y, 0);
            setColor(graphics, COLOR_CHARACTOR);
            // Labels use the small font and are centred over each figure. The normal font is
            // restored afterwards for the rest of the frame.
            Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            graphics.setFont(small);
            graphics.drawString(names[0], station0x - (small.stringWidth(names[0]) - getTileWidth(41)) / 2, station0y - lineHeight + 10, 0);
            graphics.drawString(names[1], station1x - (small.stringWidth(names[1]) - getTileWidth(43)) / 2, station1y - lineHeight + 10, 0);
            graphics.setFont(font);
        }
        if (mode == MODE_DUNGEON) {
            // switchStates[i] pairs with switches[4 + i]. State 1 shows image 103 and any other
            // state shows 102.
            for (int i = 0; i < switchStates.length; i++) {
                graphics.drawImage(images[switchStates[i] == 1 ? 103 : 102],
                        (switches[4 + i][0] - cameraX) * 16,
                        (switches[4 + i][1] - cameraY) * 16, 0);
            }
        }

        // Variants 2 and 3 both show image 44, and only variant 2 also shows image 45.
        if (mode == MODE_DUNGEON && (endingVariant == 2 || endingVariant == 3)) {
            graphics.drawImage(images[44], (switches[2][0] - cameraX) * 16, (switches[2][1] - cameraY) * 16, 0);

            if (endingVariant == 2) {
                graphics.drawImage(images[45], (switches[3][0] - cameraX) * 16, (switches[3][1] - cameraY) * 16, 0);
            }
        }
    }

    public int getTileWidth(int index) {
        // Zero means not yet measured. The cache has 220 entries, the same as images, and the
        // image at index must already be loaded.
        if (widthHeightCache[0][index] <= 0) {
            widthHeightCache[0][index] = images[index].getWidth();
        }
        return widthHeightCache[0][index];
    }

    public int getTileHeight(int index) {
        if (widthHeightCache[1][index] <= 0) {
            widthHeightCache[1][index] = images[index].getHeight();
        }
        return widthHeightCache[1][index];
    }

    public int getStringWidth(String s) {
        return font.stringWidth(s);
    }

    public int randomInt(int max) {
        Random generator = new Random(System.currentTimeMillis());
        // Masking the sign bit keeps the result in 0..max-1. max must be positive. The generator
        // is reseeded from the clock on each call, so calls within the same millisecond return the
        // same value.
        return (generator.nextInt() & Integer.MAX_VALUE) % max;
    }

    /**
     * index0 and index1 are key bit masks for down and up. If both are held, one step down and one
     * step up cancel out. If max is not positive, value is returned unchanged. Example: max 5,
     * value 0, down with wrap gives 4.
     */
    public int wrapIndex(int index0, int index1, int value, int max, boolean wrapAround) {
        if (0 < max) {
            if (0 != (keysPressed & index0)) {
                if (--value < 0) {
                    value = 0;
                    if (wrapAround) value = max - 1;
                }
            }
            if (0 != (keysPressed & index1)) {
                if (++value > max - 1) {
                    value = max - 1;
                    if (wrapAround) value = 0;
                }
            }
        }
        return value;
    }

    public void paint(Graphics graphics) {
        // This only copies the back buffer to the screen.
        if (backImage != null) {
            graphics.drawImage(backImage, 0, 0, 0);
        }
    }

    public int mapKeyCode(int keyCode) {
        if (keyCode == 0) {
            return 0;
        }
        // Game actions are checked first, so a digit key that the device maps to a game action
        // returns the direction or fire bit, never its digit bit.
        int gameAction = getGameAction(keyCode);
        if (gameAction != 0) {
            switch (gameAction) {
                case UP:
                    return KEY_UP;
                case DOWN:
                    return KEY_DOWN;
                case LEFT:
                    return KEY_LEFT;
                case FIRE:
                    return KEY_FIRE;
                case RIGHT:
                    return KEY_RIGHT;
                default:
                    break;
            }
        }
        switch (keyCode) {
            case Canvas.KEY_STAR:
                return KEY_STAR;
            // Raw codes -6 and -7 are mapped to the soft keys. They are not Canvas constants.
            case -6:
                return KEY_SOFT1;
            case -7:
                return KEY_SOFT2;
            case Canvas.KEY_POUND:
                return KEY_POUND;
            case Canvas.KEY_NUM0:
                return KEY_NUM0;
            case Canvas.KEY_NUM1:
                return KEY_NUM1;
            case Canvas.KEY_NUM2:
                return KEY_NUM2;
            case Canvas.KEY_NUM3:
                return KEY_NUM3;
            case Canvas.KEY_NUM4:
                return KEY_NUM4;
            case Canvas.KEY_NUM5:
                return KEY_NUM5;
            case Canvas.KEY_NUM6:
                return KEY_NUM6;
            case Canvas.KEY_NUM7:
                return KEY_NUM7;
            case Canvas.KEY_NUM8:
                return KEY_NUM8;
            case Canvas.KEY_NUM9:
                return KEY_NUM9;
            default:
                break;
        }
        return 0;
    }

    protected synchronized void keyPressed(int keyCode) {
        // Only the latest key is kept here, while keysDown collects every key still held.
        keyPressedMask = mapKeyCode(keyCode);
        keysDown |= keyPressedMask;
    }

    protected synchronized void keyReleased(int keyCode) {
        keyReleasedMask = mapKeyCode(keyCode);
        // XOR clears the bit only if a matching press set it. A release without an earlier press
        // would turn the bit on, so presses and releases must stay paired.
        keysDown ^= keyReleasedMask;
    }

    public void drawBattleMap() {
        if (mapDirty) {
            // Bounds come from the dimensions table as [rows, columns]. There is no camera offset,
            // so the whole map is drawn from its top-left corner.
            for (int y = 0; y < ringSkinDimensions[MODE_WILDERNESS][0]; y++) {
                for (int x = 0; x < ringSkinDimensions[MODE_WILDERNESS][1]; x++) {
                    mapGraphics.drawImage(images[ringSkins[MODE_WILDERNESS][0]], x * 16, y * 16, 0);
                    int data = mapData[y][x];
                    if (data != 0) {
                        mapGraphics.drawImage(images[(data & 0xff) + ringSkins[MODE_WILDERNESS][0]], x * 16 - ((data & 0xf00) >> 8) * 16, y * 16 - ((data & 0xf000) >> 12) * 16, 0);
                    }
                }
            }
            mapDirty = false;
        }
        graphics.drawImage(mapImage, 0, 0, 0);
    }

}
