/*
 * Runs a whole game on one canvas and its own thread: each pass of run turns the clock into
 * currentTime, folds latched key events into per-frame masks, updates the pause overlay, the
 * in-game menu or the screenState machine, and then paints into an off-screen image that paint
 * only copies. screenState picks the splash, title, loading, scripted dialogue, map walking,
 * slot-bar menu, help, battle, shop, defeat and intro screens, and battle and shops nest a second
 * machine in subState. Map scenes read tile and collision grids from resources, stepScript walks
 * the scriptData segments, and every image lives in one shared array that is filled and cleared by
 * index ranges as scenes change. Settings and progress are stored as one RMS record of ints whose
 * order saveGame and loadGame share.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every piece of game state is a field of this canvas, and most of it is read and written only on
 * the game thread. The key callbacks are the exception: they write latchedKey, releasedKey and
 * keysDown, which pollInput copies once per frame.
 */
class GameCanvas extends Canvas implements Runnable {
    /**
     * Key masks that join single keys declared below: fire, the left soft key or 5 confirm, and
     * each arrow goes with its digit (1032 is KEY_LEFT | KEY_NUM4, 2080 is KEY_RIGHT | KEY_NUM6,
     * 4098 is KEY_UP | KEY_NUM2 and 8320 is KEY_DOWN | KEY_NUM8).
     */
    public static final int KEYS_CONFIRM = 147472;
    public static final int KEYS_LEFT = 1032;
    public static final int KEYS_RIGHT = 2080;
    public static final int KEYS_UP = 4098;
    public static final int KEYS_DOWN = 8320;
    private static final int LEVEL_COUNT = 3;
    private static final boolean DEBUG_MODE = false;
    //-------------------------------------------------------------------------
    // 场景
    //-------------------------------------------------------------------------
    private final static int MODE_TOWN = 0;
    private final static int MODE_MAZE = 1;
    private final static int MODE_FOREST = 2;
    private final static int MODE_BATTLE = 3;
    //-------------------------------------------------------------------------
    // 颜色
    //-------------------------------------------------------------------------
    private final static int COLOR_WHITE = 0;
    private final static int COLOR_BLACK = 1;
    /**
     * Indexes into COLORS, passed to setColor; the bare numbers used elsewhere (2, 3, 4, 6) are
     * indexes into the same palette.
     */
    private final static int COLOR_CURSOR = 5;
    private final static int COLOR_TITLE = 6;
    private final static int COLOR_CHARACTER = 7;
    //-------------------------------------------------------------------------
    // 按键位
    //-------------------------------------------------------------------------
    private final static int KEY_NUM1 = 0x0001;
    /**
     * Each key gets its own bit, so the combined KEYS_* masks can accept an arrow or its digit,
     * and a single AND against keysPressed or keysHeld tests them all.
     */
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

    private static final int BOARD_SIZE = 30;
    // 底部栏高度
    private static final int BAR_HEIGHT = 22;
    private static final int BASE_INDEX = 0;
    /**
     * playerCount is compared with SIDE_COUNT to decide whether the second party member takes part
     * in battles, menus and equipment.
     */
    private static final int SIDE_COUNT = 2;
    private static final int SLOT_COUNT = 2;
    /**
     * Passed with the player index to the Monster constructor in resetGame; which field each of
     * the ten values fills is decided by that constructor.
     */
    private static final int[] initialStats = {
            30,
            10,
            50,
            1,
            0,
            40,
            40,
            10,
            1,
            0
    };
    // 调色板（0=白，1=黑，2=红，3=绿，4=淡紫，5=深紫，6=浅蓝，7=黄）
    private static final int[][] COLORS = {
            {255, 255, 255}, // 0: 白
            {0, 0, 0}, // 1: 黑
            {255, 0, 0}, // 2: 红
            {0, 255, 0}, // 3: 绿
            {164, 146, 193}, // 4: 淡紫
            {124, 103, 164}, // 5: 深紫
            {108, 236, 255}, // 6: 浅蓝
            {255, 255, 0} // 7: 黄
    };
    // 游戏介绍、操作说明与联系信息
    private static final String[][] helpTexts = {
            {"\u76f8\u4f20,\u65e5\u672c\u5e73\u5b89", "\u65f6\u4ee3,\u4e16\u754c\u660e\u6697\u672a\u5206",
                    "\u4eba\u9b3c\u5996\u6742\u76f8\u5171\u5904", "\u9634\u9633\u5e08\u5b89\u500d\u6674\u660e",
                    "\u767d\u8863\u98d8\u98d8,\u5112\u96c5\u4e0d\u7f81"},
            {"\u6b66\u58eb\u6e90\u535a\u96c5\u8170\u60ac", "\u957f\u5200,\u6df3\u6734\u803f\u76f4",
                    "\u4e00\u5bf9\u631a\u60c5\u597d\u53cb\u6de1\u6f20",
                    "\u751f\u6b7b\u6e38\u8d70\u4e8e\u9634\u9633\u4e24\u754c", "\u5728\u8c08\u7b11\u4e4b\u95f4\u7834\u89e3"},
            {"\u6869\u6869\u79bb\u5947\u4e8b\u4ef6", "\u4e3a\u4eba\u9b3c\u5206\u5fe7",
                    "\u6e38\u620f\u8bb2\u8ff0\u7684\u662f", "\u5b89\u500d\u6674\u660e\u548c\u6e90\u535a\u96c5",
                    "\u7684\u540e\u4eba\u7684\u4e8b\u8ff9"},
            {"[ * ]\u952e", "\u5f00\u542f\u548c\u5173\u95ed\u83dc\u5355\u680f\u3002",
                    "\u5de6\u8f6f\u952e\u786e\u5b9a\u9009\u62e9", "\u53f3\u8f6f\u952e\u5173\u95ed/\u8fd4\u56de",
                    "\u65b9\u5411\u952e\u5bf9\u5e94\u5404\u65b9\u5411"},
            {"\u4e94\u8292\u4e4b\u96f7: \u53ec\u5524\u5f0f\u795e", "\u4e94\u8292\u4e4b\u98ce: \u4f20\u9001",
                    "\u4e94\u8292\u4e4b\u6c34: \u5360\u535c\u770b\u7a7f", "  \u654c\u4eba\u5f31\u70b9\u7ed9\u4e88\u6c89\u91cd",
                    "  \u6253\u51fb"},
            {"\u4e94\u8292\u4e4b\u571f: \u5728\u6218\u6597\u4e2d", "  \u590d\u6d3b\u6211\u65b9\u540c\u4f34",
                    "\u4e94\u8292\u4e4b\u706b: \u5f3a\u5927\u7684\u653b", "  \u51fb\u9b54\u6cd5"},
            {"\u7535\u8bdd\uff1a", "000-00000000",
                    "8000000000", "Email\uff1a", "support@mail.example"}
    };

    // 发行与制作信息
    private static final String[][] creditLines = {{"\u53d1\u884c\uff1a", "\u793a\u4f8b\u79fb\u52a8\u5a31\u4e50",
            "\u53d1\u884c\u5de5\u4f5c\u5ba4", "\u7f51\u5740\uff1a", "www.publisher.example"},
            {"\u5236\u4f5c:", "\u793a\u4f8b\u6e38\u620f\u5236\u4f5c", "\u5de5\u4f5c\u5ba4",
                    "\u7f51\u5740\uff1a", "www.studio.example"}
    };

    /**
     * Entry 0 is revealed one character at a time in state 13 and drawn in vertical columns; entry
     * 1 appears only once entry 0 is complete.
     */
    private static final String[] introTexts = {"\u5b89\u500d\u6674\u660e\uff1a\u4e34\u00b7\u5175\u00b7\u6597\u00b7\u8005\u00b7\u7686\u00b7\u9635\u00b7\u5217\u00b7\u5728\u00b7\u524d",
            "[\u82cf\u9192\u5427\uff0c\u4f86\u5427...\u8f9f\u9664\u4e00\u5207\u90aa\u60e1\u529b\u91cf\u6a6b\u7a7a\u964d\u4e34...\u543e\u4e4b\u5b50]"
    };

    private static final int LAYOUT_HEIGHT = 145;

    // 式神名称
    private static final String[] summonNames = {"\u789f\u5996", "\u9aa8\u5973", "\u5c0f\u9b54\u5934", "\u96f7\u795e"};
    /**
     * Passed with an enemy kind and a level offset to the Unit constructor. initPositions also
     * reads entry kind * 6 as an offset from image 145: kinds 0 to 3 give 26, 32, 38 and 44, so
     * each kind's six frames start at 171 + 6 * kind, the same ranges update state 8 loads with
     * 0xab + kind * 6.
     */
    private static final int[] summonStats = {26, 30, 40, 40,
            0, -10, 32, 30,
            25, 20, 20, 20,
            38, 30, 30, 25,
            30, 40, 44, 40,
            150, 120, 500, -20,
            -1, -1, -1, -1, 0, 0
    };
    // 物品名称
    private static final String[] itemNames = {
            "\u7b80\u964b\u7434", "\u7c97\u6728\u7434", "\u6728\u7434", "\u9aa8\u7434",
            "\u9648\u65e7\u7684\u7b26", "\u767d\u8272\u4e94\u8292\u7b26", "\u9ec4\u8272\u4e94\u8292\u7b26",
            "\u7d2b\u8272\u4e94\u8292\u7b26", "\u65e7\u8863\u670d", "\u7c97\u5e03\u5510\u8863",
            "\u7ec6\u4e1d\u5510\u8863", "\u534e\u5f69\u9713\u886b", "\u62a4\u8eab\u7b26", "\u7eb8\u8863",
            "\u5e03\u8863", "\u72e9\u8863"};
    // 装备表：每五个一组
    private static final int[] EQUIPMENT_TABLE = {46, 1, 5, 0, 100, 47, 1, 25, 0, 500, 48, 1, 35, 0, 1000, 49, 1, 45, 0,
            2000, 50, 0, 5, 0, 20, 51, 0, 25, 0, 50, 52, 0, 35, 0, 100, 53, 0, 45, 0, 800, 54, 1, 0, 5, 100, 55, 1, 0, 15,
            500, 56, 1, 0, 25, 1000, 57, 1, 0, 35, 2000, 58, 0, 0, 5, 100, 59, 0, 0, 15, 500, 60, 0, 0, 25, 1000, 61, 0, 0,
            35, 2000};
    // 技能名称
    private static final String[] skillNames = {"\u53ec\u5524\u5f0f\u795e", "\u4f20\u9001", "\u6c34\u653b\u5492\u8bed",
            "\u571f\u653b\u5492\u8bed", "\u706b\u653b\u5492\u8bed", "\u589e\u52a0\u7ecf\u9a8c",
            "\u6062\u590d\u5492\u6587"};
    /**
     * One pair per spell item id 0 to 6: an image index, then a price. The item shop charges entry
     * id * 2 + 1, so id 4 costs 50, and Segment is built from the same table when a stack is
     * created.
     */
    private static final int[] ITEM_PRICE_TABLE = {
            62, 5,
            63, 100,
            64, 200,
            65, 300,
            66, 50,
            67, 10000,
            68, 100};

    /**
     * Parallel with MAP_SIZES: both hold five pairs and must stay the same length.
     */
    private static final int[][] LEVEL_IMAGE_OFFSETS = {{104, 30}, {71, 18},
            {89, 15}, {203, 5}, {203, 5}};

    /**
     * Each pair is {rows, columns} for maps 0 to 4. Rows are the first index of mapData and board,
     * so tile (x, y) is read as [y][x]. Maps 3 and 4 are the 13 by 11 battle maps.
     */
    private static final int[][] MAP_SIZES = {{30, 40}, {20, 20}, {40, 60}, {13, 11},
            {13, 11}};
    /**
     * Tile code per cell: the low byte is an image offset from LEVEL_IMAGE_OFFSETS[mode][0], bits
     * 8 to 11 shift the drawn image that many tiles left, bits 12 to 15 shift it up, and 0 draws
     * nothing over the background tile.
     */
    private int[][] mapData;
    /**
     * Collision grid with the same shape as mapData. 0 is walkable and a positive value blocks. In
     * the maze, blocking cells also host hidden pick-ups and are cleared by blasts. Battle maps
     * set it to null.
     */
    private int[][] board;
    // 存档记录名
    private static final String SAVE_RECORD_NAME = "savedata";
    /**
     * Opened and closed again inside each save or load call, so it holds nothing open between
     * calls.
     */
    private RecordStore recordStore = null;
    /**
     * At most one player is tracked. playMusic replaces the reference and stopMusic stops and
     * closes whichever is current.
     */
    private Player musicPlayer = null;
    private boolean running = true;
    // 游戏主线程
    private Thread gameThread;
    private int frameCounter = 0;
    /**
     * Values: -2 and -1 splash, 0 title setup, 1 title menu, 2 loading bar, 3 script, 4 map
     * walking, 5 slot-bar menu, 6 help or credits, 7 re-enter map, 8 battle setup, 9 battle, 10
     * battle cleanup, 11 defeat screen, 12 shop, 13 intro text, 14 reveal, 6000 settings.
     */
    private int screenState;
    /**
     * 0, 1 or 2, matching the MODE_* values. It selects the MAP_SIZES row, the LEVEL_IMAGE_OFFSETS
     * tile group and the eventZones rows, and decides which walking rules apply.
     */
    private int mode;
    private int screenWidth;
    private int screenHeight;
    private int mapWidth;
    private int mapHeight;
    private int viewCols;
    private int viewRows;
    /**
     * currentTime is the wall clock minus this value. The pause and menu code add the time spent
     * away, so timers measured from stateStartTime do not run out behind an overlay.
     */
    private long timeOffset;
    private long currentTime;
    /**
     * Start time for whichever timer the current state runs: splash, intro typing, reveal, battle
     * turn delays, the bomb fuse and the saving page.
     */
    private long stateStartTime;
    /**
     * This frame's key bits, copied from latchedKey by pollInput.
     */
    private int keyState;
    private int prevKeyState;
    /**
     * Bits set this frame but not last frame. Most menus act on this, so holding a key acts once.
     */
    private int keysPressed;
    /**
     * Bits held this frame plus new presses. Walking reads this, so a held arrow keeps stepping.
     */
    private int keysHeld;
    private int repeatCounter;
    /**
     * Kept by the key callbacks: a press ORs its bit in and a release clears it.
     */
    private int keysDown = 0;
    /**
     * Holds the last key pressed until pollInput sees its release. A tap that starts and ends
     * between two polls is therefore still seen for one frame.
     */
    private int latchedKey = 0;
    /**
     * Set by keyReleased and consumed, then zeroed, by pollInput.
     */
    private int releasedKey = 0;
    private Random generator = new Random();
    private Font font;
    private int lineHeight;
    /**
     * Width of one wide glyph. Text blocks are laid out in multiples of it, such as charWidth * 8
     * for help pages.
     */
    private int charWidth;
    private boolean loading = true;
    private boolean initialized = false;
    /**
     * -1 before any track has played. Otherwise the last id passed to setMusic: 0 is the looping
     * track tied to musicOn, 1 the one-shot track tied to soundOn.
     */
    private int currentTrack = -1;
    private boolean musicOn = true;
    private boolean soundOn = true;
    private int pendingAction = -1;
    /**
     * Off-screen frame. Every draw routine writes to it through graphics, and paint only copies it
     * to the display.
     */
    private Image backImage;
    private Graphics graphics = null;
    /**
     * Cache of the tile layer. drawMap and drawBattleMap repaint it only while dirty is set and
     * otherwise just copy it.
     */
    private Image mapImage;
    private Graphics mapGraphics = null;
    /**
     * Shared image table addressed by fixed indexes. loadImages fills ranges, clearImages nulls
     * them, and every state must have loaded the indexes it draws before drawing them.
     */
    private Image[] images = new Image[220];
    /**
     * True while the slot-bar menu (state 5) is active. drawSlotBar then shows the highlighted
     * icon and the paused centre image.
     */
    private boolean paused;
    /**
     * Inside state 5, set when a page of the slot bar is open. It is drawn by drawMenuPage.
     */
    private boolean menuOpen;
    /**
     * Shared by two screens: the title menu choice, which loading state 2 reads again to choose
     * new game or continue, and the six-slot cursor of state 5.
     */
    private int menuCursor;
    /**
     * Second-level cursor reused by several screens: a settings row, an item grid cell, the status
     * page's player, the spell page row and the battle item grid.
     */
    private int menuCol;
    /**
     * Counts loading frames from 0 to 14. Each one draws another tile of the bar.
     */
    private int loadingSteps = 0;
    /**
     * Pixels moved per frame while stepping. It must divide 16 so steps end on tile edges. A kind
     * 1 maze pick-up raises it to 8, and leaving the maze resets it to 4.
     */
    private int walkStep = 4;
    /**
     * The two enemy units of a battle, built by initPositions. With one enemy, slot 1 still holds
     * a Unit built from kind 4.
     */
    private Unit[] fighters = new Unit[2];
    /**
     * The two party members. Index 0 walks the map, and index 1 joins battles only when
     * playerCount is SIDE_COUNT.
     */
    private Monster[] players = new Monster[2];
    /**
     * Maze walkers built by buildLevel. Only the first walkerCount entries are used.
     */
    private Slot[] walkers;
    /**
     * Maze pick-ups built by buildLevel. Only the first pickupCount entries are used.
     */
    private Rect[] pickups;
    /**
     * Equipment cards carried. They share the 15-entry limit with spellStacks, because the item
     * grid shows both in 15 cells.
     */
    private Card[] handCards = new Card[15];
    private int handCardCount = 0;
    /**
     * Spell item stacks, one per id. Ids run 0 to 6, so seven distinct stacks fill the array.
     */
    private Segment[] spellStacks = new Segment[7];
    private int spellStackCount = 0;
    /**
     * Equipped cards: 0 is player 0's attack card, 1 its defense card, 2 and 3 the same for player
     * 1. calPlayerStats copies their bonuses into the players.
     */
    private Card[] equipSlots = new Card[4];
    /**
     * Static and set when a battle starts, after which update flips blinkPhase every 500 ms for
     * the idle bobbing of units.
     */
    private static boolean timerRunning = false;
    /**
     * 0 or 1. Added to sprite y positions and used to pick the hero frame, so units bob on the
     * blink timer.
     */
    private int blinkPhase = 0;
    private long blinkTime;
    /**
     * Hides the unit whose turn is being animated while its action frames are drawn in its place.
     */
    private boolean actorHidden = false;
    /**
     * Whose turn it is in battle: 0 and 1 are players[0] and players[1], 2 and 3 are fighters[0]
     * and fighters[1].
     */
    private int actorIndex = 0;
    /**
     * Countdown for projectile frames, normally 5. distanceX and distanceY divide by it, so it
     * must be 5 whenever computeMoveStep runs.
     */
    private int animFrames = 5;
    /**
     * General frame counter for the battle animations. Each animation resets it to 0 when it ends.
     */
    private int animFrame;
    private int battleCursor;
    /**
     * 1 or SIDE_COUNT. Script instruction 6000 raises it to 2.
     */
    private int playerCount = 1;
    /**
     * Set in battle setup to 1 or 2 from enemyKinds[1].
     */
    private int enemyCount = 0;
    private int stepX;
    private int stepY;
    /**
     * Current draw positions of the two players in battle. advanceMove moves them and sets them
     * back to heroHomeX and heroHomeY.
     */
    private int[] heroX = new int[2];
    private int[] heroY = new int[2];
    private int[] heroHomeX = new int[2];
    private int[] heroHomeY = new int[2];
    /**
     * Current draw positions of the two enemies, moved by advanceMove and reset to the fighterHome
     * values.
     */
    private int[] fighterX = new int[2];
    private int[] fighterY = new int[2];
    private int[] fighterHomeX = new int[2];
    private int[] fighterHomeY = new int[2];
    /**
     * Result of calculateDamage for the action being shown. drawDamageNumbers prints it and
     * applyDamage subtracts it.
     */
    private int damage = 0;
    private int textPos = 0;
    private int titlePage = 0;
    /**
     * Nested state for battle (state 9), shops (state 12) and the help screen (state 6). -1 means
     * the nested state has not started.
     */
    private int subState = -1;
    /**
     * advanceMove's phase: 0 nudges the target, 1 puts it back.
     */
    private int moveStep = -1;
    /**
     * [0] is actor 0's command and [1] its target fighter; [2] and [3] hold the same for actor 1.
     * -1 in a slot means no action this round.
     */
    private int[] heroActions = new int[4];
    /**
     * [0] is actor 2's attack kind (0, 8 or 9) and [1] the player it targets; [2] and [3] hold the
     * same for actor 3.
     */
    private int[] enemyActions = new int[4];
    /**
     * Enemy kinds 0 to 3 for the next battle. -1 in slot 1 means a single enemy. Set by random
     * encounters or script instruction 5000.
     */
    private int[] enemyKinds = new int[2];
    /**
     * First image index of each enemy's six frames, used by drawUnits and the attack animations.
     */
    private int firstSummonImage;
    private int secondSummonImage;
    private onmyoji midlet;
    /**
     * {first index, count} ranges that loadGroup swaps: group 0 covers images 7 to 16 (title
     * labels), group 1 covers 32 to 45 (walking sprites), group 2 covers 145 to 170 (battle heroes
     * and effects).
     */
    private static final int[][] PLAYER_IMAGE_OFFSETS = {
            {7, 10}, {32, 14}, {145, 26}};
    /**
     * A random encounter needs a roll from 0 to 99 above this. It rises by 5 per encounter and
     * resets to 30.
     */
    private int encounterChance = 30;
    /**
     * Steps taken in the forest since the last encounter. checkTriggers only rolls once it reaches
     * 15.
     */
    private int encounterSteps = 0;
    // 剧情对话文本
    private static final String[] dialogues = {
            "\u80fd\u52a8\u4e86\u5417\uff1f\u4f60\u7684\u540d\u5b57@n\u662f\u5b89\u500d\u6cf0\u660e,@P\u6211\u662f\u4f60\u7684\u7236\u4eb2\u5b89\u500d\u6674\u660e",
            " . . . . . .",
            "\u597d\u51b7\u9177\u7684\u5b69\u5b50\u554a~@P\u6211\u6709\u4ef6\u4efb\u52a1\u5b89\u6392\u7ed9\u4f60@n\u4f5c\u4e3a\u751f\u65e5\u7684\u793c\u7269",
            "\u8fd1\u65e5\u5f88\u4e0d\u592a\u5e73,\u603b\u6709@n\u4eba\u770b\u89c1\u4e00\u53ea\u8776\u5996\u4f5c\u602a,@P\u4f60\u53bb\u8c03\u67e5\u4e00\u4e0b,@n\u987a\u4fbf\u628a\u5979\u6536\u4f5c\u5f0f\u795e",
            "\u5148\u751f\u5c0f\u5fc3,\u8fd9\u91cc\u6709\u5996\u602a",
            "\u6211\u5f53\u662f\u8c01,\u539f\u6765\u662f@n\u5b89\u500d\u6674\u660e\u6d3e\u6765\u7684\u7eb8\u5a03\u5a03",
            "\u5435\u6b7b\u4e86\uff0e", "\u591a\u8c22\u60a8\u7684\u642d\u6551", "\u4e0d\u9700\u5ba2\u6c14",
            "\u6211\u7684\u4f24\u5f88\u75bc,@n\u6073\u8bf7\u516c\u5b50\u6536\u7559\u6211\u4e00\u665a,@P\u660e\u65e9\u6211\u518d\u8d70",
            "\u5f88\u597d,\u8fd9\u4e2a\u5f0f\u795e\u4f60\u5c31@n\u7559\u4e0b\u5427,\u54df.\u8fd9\u4f4d . . . ",
            "\u5979\u53d7\u4f24\u4e86@n\u660e\u65e5\u6211\u9001\u5979\u56de\u5bb6",
            "\u8fd9\u4e2a\u59d1\u5a18\u624b\u91cc\u7684\u7434\u662f@n\u6765\u81ea\u5927\u5510\u7684\u53e4\u7434\u5417? ",
            "\u6211\u4e0e\u4f60\u5171\u6f14@n\u4e00\u66f2\u5982\u4f55? ", "\u90a3\u662f\u7d2b\u85e4\u798f\u6c14",
            "\u771f\u662f\u5343\u91cc\u9047\u77e5\u97f3\u554a,@n\u5192\u6627\u7684\u60f3\u6536\u59d1\u5a18\u4e3a\u4e49\u5973",
            " . . . . . .", "\u4e49\u7236\u5927\u4eba\u5728\u4e0a",
            "\u6cf0\u660e,\u628a\u7d2b\u85e4\u59d1\u5a18@n\u5e26\u53bb\u623f\u95f4\u4f11\u606f",
            "\u4ec0\u4e48\u4e1c\u897f?",
            "\u5b69\u5b50\u4f60\u7684\u5f81\u9014\u5f00\u59cb\u4e86,@n\u4e3a\u4e86\u4f60\u5c31\u8fde\u6211\u7684@P\u5b85\u5b50\u4e5f\u966a\u4e0a\u4e86\u2026",
            "\u9634\u9633\u5e08\u7684\u6cd5\u672f\u5fc5\u987b@n\u4f9d\u9760\u7b26\u6765\u5b9e\u73b0\uff0c@P\u6bcf\u6b21\u653b\u51fb\u90fd\u4f1a\u6d88\u8017@n\u76f8\u5e94\u7684\u7b26\uff0c@P\u8bb0\u5f97\u65f6\u5e38\u6765\u627e\u6211\u8d2d@n\u4e70\u7b26\u5492\uff0c\u81f3\u4e8e\u88c5\u5907\uff0c@P\u5c31\u53bb\u627e\u8fb9\u4e0a\u7684\u6e90\u535a\u96c5@n\u5927\u4eba\u8d2d\u4e70\u5427!",
            "\u751f\u547d\u503c\u52a0\u6ee1!", "\u653e\u7f6e\u70b8\u5f39,\u627e\u51fa\u51fa\u53e3!",
            "\u5f97\u5230\u91d1\u94b1:1000", "\u65b9\u5411\u9375\u63a7\u5236", "\u884c\u8d70\u65b9\u5411,",
            "\u6309\u4e0b[*]\u9375\u53ef\u4ee5\u5f00\u542f", "\u6216\u5173\u95ed\u83dc\u5355\u680f",
            "\u4f60\u5148\u8ddf\u6211\u56de\u53bb\u89c1\u6211@n\u7236\u4eb2"};
    // 对话人物名称
    private static final String[] characterNames = {"\u6674\u660e:", "\u535a\u96c5:", "\u6cf0\u660e:", "\u7d2b\u85e4:",
            "\u8776\u5996:", ""};
    // 剧情脚本数据，各段以 65504 结束
    private static final int[] scriptData = {1000, 2000, 0, 0, 2000, 2, 1, 2000, 0, 2, 2000, 0, 3, 2000, 0, 21, 1002,
            3000, 1, 4000, 4, 65504, 1000, 2000, 0, 3, 1002, 4000, 4, 65504, 1000, 2001, 1, 23, 4000, 4, 65504, 1000, 2000,
            3, 4, 2000, 4, 5, 2000, 2, 6, 4000, 8, 5000, 0, -1, 65504, 1000, 2000, 3, 7, 2000, 2, 8, 2000, 3, 9, 2000, 2,
            29, 3000, 4, 6000, 2, 4000, 4, 65504, 1000, 2000, 0, 10, 2000, 2, 11, 2000, 1, 12, 2000, 1, 13, 2000, 3, 14,
            2000, 1, 15, 2000, 3, 16, 2000, 3, 17, 2000, 0, 18, 1002, 3000, 5, 4000, 4, 65504, 1000, 2000, 0, 18, 1002,
            4000, 4, 65504, 1000, 2000, 2, 19, 4000, 8, 5000, 3, -1, 65504, 1000, 2000, 0, 20, 4000, 11, 3000, 7, 65504,
            1000, 2001, 1, 22, 7000, 4000, 4, 65504, 1000, 2001, 1, 24, 7001, 1000, 4000, 4, 65504, 1000, 2001, 4, 25,
            26, 27, 28, 4000, 4, 65504};

    // 各段脚本的起始索引
    private static int[] sceneStarts = new int[12];
    /**
     * State that the script's 4000 instruction names. update state 3 enters it when the segment
     * ends.
     */
    private int nextState;
    /**
     * Lines of the centred box shown by script instruction 2001, built on its first call and
     * cleared by loadScene.
     */
    private String[] messages = null;
    /**
     * String whose width sizes the 2001 box. It is the first listed line, except in scene 11.
     */
    private String message = null;
    /**
     * Running script segment, or -1. drawDialogue draws nothing while it is -1.
     */
    private int currentScene = -1;
    /**
     * Index into scriptData of the instruction stepScript will run next.
     */
    private int scriptPos;
    private int lineIndex;
    private int charIndex;
    private int speakerIndex;
    private String[] lines = new String[2];
    /**
     * Story progress. It selects which checkStageTriggers case is live and which forest objects
     * drawMap shows, and is changed by script instruction 3000, by checkEventZones and by the end
     * of certain battles.
     */
    private int endingVariant = 0;
    /**
     * 1 when the stored record holds a game to continue. The title menu skips its second entry
     * otherwise.
     */
    private int savedMap = 0;
    /**
     * Camera and player start used by the next startStage call. Set by resetGame, event zones and
     * the teleport spell.
     */
    private int[] cameraStart = new int[2];
    private int[] startTile = new int[2];
    /**
     * Top-left visible tile. Pixel positions on screen are the world pixel minus camera * 16.
     */
    private int cameraX;
    private int cameraY;
    private int walkerCount = 0;
    private int pickupCount = 0;
    /**
     * True while the player is between tiles. Most triggers wait for it to clear, except
     * checkStageTriggers case 0, which fires on it.
     */
    private boolean eventPending = false;
    /**
     * Bomb phase: 0 none, 1 and 2 fuse, 3 rays live, 4 map update.
     */
    private int blastPhase = 0;
    /**
     * Tile of the bomb, placed at the player's collision cell (tileX, tileY + 1).
     */
    private int blastX = -1;
    private int blastY = -1;
    /**
     * Ray length in tiles. Starts at 2 and grows by one per kind 0 pick-up.
     */
    private int blastRange = 2;
    /**
     * Levels before the battle. The reward box compares the current levels to these to show
     * level-ups.
     */
    private int maxLevelA = 1;
    private int maxLevelB = 1;
    /**
     * Equipment card won in the battle, or -1.
     */
    private int rewardId;
    /**
     * Spell ids won in the battle, or -1: [0] and [1] in one reward branch, [2] and [3] one per
     * enemy in the other.
     */
    private int[] rewards = new int[4];
    /**
     * Lines in the reward box: 2 for exp and money, plus one per level-up and per item added.
     */
    private int rewardCount;
    /**
     * Shop's top choice among buy, sell and leave (0, 1, 2).
     */
    private int menuIndex;
    /**
     * Shop grid cell from 0 to 14, read as column cursorIndex % 5 and row cursorIndex / 5.
     */
    private int cursorIndex;
    private String[] tradeOptions = {"\u4e70\u4e1c\u897f", "\u5356\u4e1c\u897f", "\u79bb\u5f00"};
    /**
     * Six entries, handled by index 0 to 5 in updateMenu.
     */
    private String[] mainMenuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u65b0\u6e38\u620f", "\u56de\u4e3b\u83dc\u5355",
            "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u9000\u51fa"};
    public boolean gameMenuOpen = false;
    public int gameMenuCursor;
    public int settingsIndex;
    public int helpIndex;
    /**
     * currentTime when the in-game menu opened. The time spent in it is removed from the clock
     * when it closes.
     */
    public long menuStartTime;
    /**
     * 0 is the main list, 1 settings, 2 help pages.
     */
    public int subMenu;
    /**
     * {tileX, tileY} pairs: 0 and 1 are the two town shop stations, 2 and 3 forest story objects,
     * 4 to 6 the forest switches paired with switchActive.
     */
    private static final int[][] SWITCH_POSITIONS = {{29, 3}, {33, 3},
            {44, 9}, {43, 7}, {7, 4}, {19, 5}, {49, 5}};

    /**
     * 1 while a forest switch can still be used. Saved with the game and reset to 1 by resetGame.
     */
    private int[] switchActive = {1, 1, 1};
    /**
     * Forces the next drawMap or drawBattleMap to repaint the cached tile layer.
     */
    private boolean dirty = true;
    /**
     * Player position at the last draw. A change advances the walking frame.
     */
    private int lastPlayerX = 0;
    private int lastPlayerY = 0;
    private int walkFrame = 0;
    private boolean isPaused = false;
    private int effectX;
    private int effectY;
    /**
     * Set when the summon command is used. While set, state 7 picks targetIndex and one summon
     * attack runs each round before the enemies act. It clears when the rewards start.
     */
    private boolean summoned = false;
    /**
     * Enemy the summon hits this round, or -1. applyDamage sets it back to -1 after the hit.
     */
    private int targetIndex = -1;
    /**
     * Frames since the last pause(30), cycling 0 to 13 in run.
     */
    int repaintCounter = 0;
    public int pauseCursor = 0;
    /**
     * Pause overlay shown after hideNotify. run then sends input to updatePaused instead of the
     * game.
     */
    public boolean hidden = false;
    /**
     * currentTime when the pause began. The time from then on is removed from the clock on resume.
     */
    public long hideTime;
    private static final String[] pauseMenuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u9000\u51fa"};
    /**
     * Four zones of twelve: [0] current mode, [1] target mode, [2] required facing (negative
     * means any), [3..4] tileX range, [5..6] tileY range, [7] new facing, [8..9] start tileX and
     * tileY, [10..11] camera start.
     */
    private static final int[][] eventZones = {
            {0, 2, 1, 38, 38, 11, 11, 1, 1, 14, 0, 7},
            {2, 0, 2, 0, 0, 12, 16, 2, 37, 11, 28, 10},
            {2, 1, 3, 40, 40, 4, 4, 2, 1, 4, 0, 2},
            {1, 2, -1, 19, 19, 14, 14, 0, 40, 5, 35, 0}};

    /**
     * Tiles reached by each ray, indexed down, right, left, up. Filled when the rays fire and read
     * by the hit test, the map update and drawBlast.
     */
    private int[] blastReach = new int[4];
    /**
     * [0] holds widths and [1] heights per image index. A value of 0 or less means the size has
     * not been read yet.
     */
    private int[][] sizeCache = new int[2][220];

    /**
     * scriptData holds 12 segments, each ending with 65504, the last one at the final entry. The
     * loop stops one short of the end, so exactly 12 starts are written, one per scene 0 to 11,
     * filling sceneStarts.
     */
    public void buildSceneIndex() {
        int index = 0;
        sceneStarts[index++] = 0;
        for (int j = 0; j < scriptData.length - 1; j++) {
            if (scriptData[j] == 0xFFE0) {
                sceneStarts[index++] = j + 1;
            }
        }
    }

    /**
     * Fixes the buffer at 176 by 208 instead of asking the canvas for its size, so every layout is
     * derived from these two numbers. The game thread starts here, and the rest of the setup
     * happens on it in initScreen.
     */
    GameCanvas(onmyoji midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);

        screenWidth = 176;
        screenHeight = 208;

        // The scene index must exist before any loadScene call, and the thread below is the first
        // thing that could make one.
        buildSceneIndex();

        try {
            // If this fails, graphics stays null and paint skips the copy.
            backImage = Image.createImage(screenWidth, screenHeight); // 屏幕缓冲区
            graphics = backImage.getGraphics();
        } catch (Exception e2) {
        }

        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Requests a collection, then sleeps for millis milliseconds. An interrupt is swallowed, so the
     * wait can end early.
     */
    public void pause(int millis) // 暂停一段时间
    {
        System.gc();
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Packs the palette entry into 0xRRGGBB: index 4 gives (164 << 16) | (146 << 8) | 193 =
     * 0xA492C1.
     */
    public void setColor(Graphics g, int index) {
        g.setColor((COLORS[index][0] << 16) | (COLORS[index][1] << 8)
                | (COLORS[index][2] << 0));
    }

    /**
     * Runs on the game thread in the first pass of run. Until it ends, no update or draw happens.
     */
    public void initScreen() {
        // currentTime therefore starts near 0 and grows from here.
        timeOffset = java.lang.System.currentTimeMillis(); // 记录开始时间
        mapWidth = screenWidth;
        // Leaves BAR_HEIGHT pixels for the bottom bar: 208 - 22 = 186. mapImage below is still
        // allocated at the full screen height.
        mapHeight = screenHeight - BAR_HEIGHT;
        // System face, plain style, medium size. drawMapLabels and the command menu switch to
        // smaller fonts and switch back to this one afterwards.
        font = Font.getFont(0, 0, 0);
        lineHeight = font.getHeight();
        charWidth = font.stringWidth("\u5b57");
        try {
            mapImage = Image.createImage(screenWidth, screenHeight);
            mapGraphics = mapImage.getGraphics();
        } catch (Exception ex) {
        }
        // -2 makes the next update load the splash images and start the splash timer.
        screenState = -2;
        walkStep = 4;
        // loading is cleared only after the buffers, font metrics, screenState and walkStep are
        // all set.
        loading = false;
    }

    /**
     * Frame order is input, then logic, then drawing into backImage, then a synchronous repaint,
     * then about 30 ms of sleep. The overlays are drawn after the screen so they sit on top of it.
     */
    public void run() {
        // The loop lasts until exitGame clears running; only then is the midlet quit.
        while (running) {
            // The setup pass does no update or drawing, but still repaints and sleeps.
            if (loading) {
                initScreen();
            } else {
                currentTime = System.currentTimeMillis() - timeOffset;
                pollInput();
                // Only one of the three updaters runs per frame: the pause overlay takes
                // precedence over the in-game menu, which takes precedence over the game.
                if (hidden) {
                    updatePaused();
                } else if (gameMenuOpen) {
                    updateMenu();
                } else {
                    update();
                }
                drawScreen();
                drawMenu();
                drawPause();
            }
            repaint();
            serviceRepaints();
            // The counter is compared before it increments, so every 14th frame sleeps through
            // pause, which also requests a collection; other frames sleep the same 30 ms directly.
            if (repaintCounter++ == 13) {
                pause(30);
                repaintCounter = 0;
            } else {
                try {
                    Thread.sleep(30);
                } catch (Exception e) {
                }
            }
        }
        midlet.quit();
    }

    /**
     * Runs only while the pause overlay is up. Entry 0 resumes and entry 1 exits, and soft key 2
     * also resumes.
     */
    public void updatePaused() {
        if (hidden) {
            pauseCursor = wrapIndex(KEY_UP, KEY_DOWN, pauseCursor, 2, true);
            // confirm keys
            if (0 != (keysPressed & KEYS_CONFIRM)) {
                if (pauseCursor == 0) {
                    // Only the looping track 0 is restarted on resume; a one-shot track 1 is not
                    // replayed.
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
            if (0 != (keysPressed & KEY_SOFT2)) {
                if (currentTrack == 0) {
                    setMusic(currentTrack);
                }
                hidden = false;
            }
            // Keys are dropped so the confirm or back press that closed the overlay does not reach
            // the game on the next frame.
            clearInput();
        }
        // shift the time base so that the paused time does not count
        if (!hidden && !gameMenuOpen) {
            // This block runs on the frame the overlay closes. Example: paused at 10000 and
            // resumed when currentTime reads 14000, timeOffset grows by 4000, and the clock reads
            // about 10000 again.
            timeOffset += currentTime - hideTime;
            currentTime = System.currentTimeMillis() - timeOffset;
        }
    }

    public void drawPause() {
        if (hidden) {
            drawChoiceMenu(pauseMenuItems, pauseCursor);
        }
    }

    /**
     * Runs only while gameMenuOpen is set. The same frame's keysPressed drives both the cursor and
     * the confirm test.
     */
    public void updateMenu() {
        if (gameMenuOpen) {
            if (subMenu == 0) {
                gameMenuCursor = wrapIndex(KEY_UP, KEY_DOWN, gameMenuCursor, 6, true);
                if (0 != (keysPressed & KEYS_CONFIRM)) {
                    if (gameMenuCursor == 0) {
                        gameMenuOpen = false;
                    } else if (gameMenuCursor == 1) {
                        // Starting a new game repeats title state 0's image loads and then uses
                        // loading state 2 with menuCursor 0, which calls resetGame and startStage
                        // once the bar fills.
                        clearImages(134, 3);
                        loadImages(0, 7);
                        loadImages(17, 15);
                        loadImages(138, 4);

                        loadSpriteGroup(0);

                        // Clearing the scene stops drawDialogue from drawing a half-played script
                        // behind the loading screen.
                        currentScene = -1;

                        menuCursor = 0;

                        screenState = 2;
                        mode = MODE_TOWN;

                        loadingSteps = 0;
                        setMusic(0);
                        gameMenuOpen = false;
                    } else if (gameMenuCursor == 2) {
                        stopMusic();

                        // Title state 0 reloads the title images and reads the settings and
                        // savedMap from the record again.
                        screenState = 0;
                        gameMenuOpen = false;
                    } else if (gameMenuCursor == 3) {
                        subMenu = 1;
                        settingsIndex = 0;
                    } else if (gameMenuCursor == 4) {
                        subMenu = 2;
                        helpIndex = 0;
                    } else if (gameMenuCursor == 5) {
                        exitGame();
                    }
                }
                if (0 != (keysPressed & KEY_SOFT2)) {
                    gameMenuOpen = false;
                }
            } else if (subMenu == 1) {
                settingsIndex = wrapIndex(KEY_UP, KEY_DOWN, settingsIndex, 2, true);
                if (0 != (keysPressed & KEYS_CONFIRM)) {
                    if (settingsIndex == 0) {
                        if (!musicOn) {
                            musicOn = true;
                            // Only the looping track 0 follows the music switch here. If another
                            // track is playing, it is left alone.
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
                            // Turning sound off stops a one-shot track 1 only if that is the
                            // current one.
                            if (currentTrack == 1)
                                stopMusic();
                            soundOn = false;
                        }
                    }
                    // Writes only the three header values, keeping any saved game in the record.
                    saveGame(false, true);
                }
                if (0 != (keysPressed & KEY_SOFT2)) {
                    subMenu = 0;
                }
            } else if (subMenu == 2) {
                // No wrap, so the help pages stop at the first and the last.
                helpIndex = wrapIndex(KEYS_LEFT, KEYS_RIGHT, helpIndex, helpTexts.length, false);
                if (0 != (keysPressed & KEY_SOFT2)) {
                    subMenu = 0;
                }
            }
        }

        // shift the time base so that the time spent in the menu does not count
        if (!gameMenuOpen) {
            // run calls updateMenu only while the menu is open, so this shift happens once, on the
            // frame the menu closes.
            timeOffset += currentTime - menuStartTime;
            currentTime = System.currentTimeMillis() - timeOffset;
        }
    }

    /**
     * Draws the in-game menu over the frame drawScreen has just painted. subMenu picks the list,
     * settings or help layout.
     */
    public void drawMenu() {
        if (gameMenuOpen) {
            if (subMenu == 0) {
                drawChoiceMenu(mainMenuItems, gameMenuCursor);
            } else if (subMenu == 1) {
                drawBorders(0);
                setColor(graphics, 0);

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
                // The frame is sized from the sound row's text and moves down two lines per
                // settingsIndex, so it sits on the music row at 0 and the sound row at 1.
                graphics.drawRect((screenWidth - getStringWidth(str) - 4) / 2 - 2, ly + lineHeight * 3 + settingsIndex * lineHeight * 2 - 2,
                        getStringWidth(str) + 4, lineHeight + 2);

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
                // Help pages are grouped by index under four headings: 0 to 2, 3, 4 to 5, and the
                // rest.
                if (helpIndex >= 0 && helpIndex < 3) {
                    contentState = "故事背景";
                } else if (helpIndex == 3) {
                    contentState = "操作指南";
                } else if ((helpIndex == 4) || (helpIndex == 5)) {
                    contentState = "技能介绍";
                } else {
                    contentState = "客户服务";
                }

                str = "<<  " + (helpIndex + 1) + "/" + helpTexts.length + "  >>";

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
     * Called from walking state 4 on soft key 1. It always opens on the main list with the cursor
     * on the first entry.
     */
    public void openMenu() {
        gameMenuOpen = true;
        gameMenuCursor = 0;
        menuStartTime = currentTime;

        subMenu = 0;
    }

    public void pauseGame() {
        // A second hide while already paused keeps the first hideTime, so the whole pause is
        // shifted out.
        if (!hidden) {
            hideTime = currentTime;
        }
        hidden = true;
        pauseCursor = 0;

        stopMusic();
    }

    /**
     * The platform calls this when the canvas leaves the screen. The game pauses and the music
     * stops until the player resumes.
     */
    protected void hideNotify() {
        pauseGame();
    }

    /**
     * Only clears running. run finishes its current frame, leaves the loop and calls midlet.quit.
     */
    public void exitGame() {
        stopMusic();
        running = false;
    }

    /**
     * Drops every mask, including a latched press not yet polled, so a key that ended one screen
     * is not seen by the next.
     */
    public void clearInput() {
        keyState = 0;
        prevKeyState = 0;
        keysPressed = 0;
        keysHeld = 0;
        latchedKey = 0;
        releasedKey = 0;
    }

    /**
     * Runs once per frame: keyState takes the latchedKey bits, keysPressed the bits new since
     * the last poll, and keysHeld adds the keys held.
     */
    public void pollInput() {
        keyState = latchedKey;

        // The latch is cleared only after keyState has copied it, so a press and a release that
        // both happen between two polls still give one frame of input.
        if (latchedKey == releasedKey)
            latchedKey = 0;

        releasedKey = 0;
        // keysPressed holds only the rising edge: a key held over several frames appears in it
        // once.
        keysPressed = keyState & ~prevKeyState;

        // A change of key, or no key, restarts the repeat count and sets keysHeld straight from
        // keyState.
        if (keyState == 0 || keyState != prevKeyState) {
            repeatCounter = 0;
            keysHeld = keyState;
        } else if (++repeatCounter > 0) {
            repeatCounter--;
            keysHeld = keyState;
        } else {
            keysHeld = 0;
        }

        keysHeld |= keysPressed;
        prevKeyState = keyState;
    }

    /**
     * Fills images[start .. start + length) and skips entries that are already loaded. Most
     * indexes read /res/<index>.png. Listed indexes are sprite sheets cut into equal frames that
     * fill consecutive entries. Indexes from 145 upward read files numbered index - 145 + 1000.
     * Because i jumps past a whole sheet, a sheet that starts inside the range is loaded in full
     * even if it runs past start + length.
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
                if (images[i] == null) {
                    if (i < 145) {
                        // Sheets 9, 138 and 140 hold 52 by 15 frames stacked one per row: 9 fills
                        // 9 to 16, and 138 and 140 fill two entries each.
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
                            // Entries 104 to 106 load files 89 to 91 (index - 15), and 107 loads
                            // file 93.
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
                            // Direct load. The file number equals the index, except that entry 92
                            // reuses file 91.
                            images[i] = Image.createImage("/res/" + (i == 92 ? 91 : i) + ".png");

                            i++;
                        }

                        // cut y frames of type x line pixels, num per row, from one sheet
                        if (w) {
                            if (sp == null)
                                sp = Image.createImage("/res/" + x + ".png");

                            for (int k = 0; k < y; k++) {
                                images[k + x] = Image.createImage(sp, k % num * type, k / num * line, type, line, 0);
                            }

                            i += y;
                            sp = null;
                            w = false;
                        }
                    } else {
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
                            // Offsets 58 and 62 read files 89 and 118 instead of 1058 and 1062.
                            // Otherwise index 146 reads file 1001.
                            int fileNumber = i - 145 + 1000;

                            if (i - 145 == 62)
                                fileNumber = 118;

                            if (i - 145 == 58)
                                fileNumber = 89;

                            images[i] = Image.createImage("/res/" + fileNumber + ".png");

                            i++;
                        }

                        if (w) {
                            if (sp == null) {
                                // Sheet files in this range follow the same numbering. Example:
                                // index 171 reads file 1026 and cuts six 50 by 50 frames into 171
                                // to 176.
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
     * Returns whether anything was cleared. Only then does it call pause, which requests a
     * collection and waits 100 ms.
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

    /**
     * Keeps one PLAYER_IMAGE_OFFSETS range loaded: 0 for the title labels, 1 for the walking
     * sprites, 2 for the battle sprites.
     */
    public void loadSpriteGroup(int group) {
        loadGroup(group, PLAYER_IMAGE_OFFSETS);
    }

    public void loadTextGroup(int group) {
        loadGroup(group, LEVEL_IMAGE_OFFSETS);
    }

    /**
     * Clears every other group of the table before loading the wanted one, so at most one group of
     * a table is loaded when the call ends. The table's ranges must not overlap, or loading one
     * group would be undone by clearing another.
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
     * Reads MAP_SIZES rows by columns of big-endian 16-bit values from /res/map<index>.bin. Both
     * arrays are allocated before reading, so an absent or short resource leaves zeros in the
     * cells not read.
     */
    public void loadMap(int mapIndex) {
        mapData = new int[MAP_SIZES[mapIndex][0]][MAP_SIZES[mapIndex][1]];

        DataInputStream dataInputStream = null;

        try {
            dataInputStream = new DataInputStream(getClass().getResourceAsStream("/res/map" + mapIndex + ".bin"));

            for (int row = 0; row < MAP_SIZES[mapIndex][0]; row++) {
                for (int col = 0; col < MAP_SIZES[mapIndex][1]; col++) {
                    short value = dataInputStream.readShort();
                    // Masking undoes the sign extension of readShort: a stored 0xFFFF reads as -1
                    // and becomes 65535.
                    mapData[row][col] = value & 0xffff;
                }
            }

            dataInputStream.close();
        } catch (Exception e) {
        }

        // board uses the same size and row-then-column order as mapData.
        if (mapIndex < 3) {
            board = new int[MAP_SIZES[mapIndex][0]][MAP_SIZES[mapIndex][1]];

            dataInputStream = null;

            try {
                dataInputStream = new DataInputStream(getClass().getResourceAsStream("/res/map_Enable" + mapIndex + ".bin"));

                for (int row = 0; row < MAP_SIZES[mapIndex][0]; row++) {
                    for (int col = 0; col < MAP_SIZES[mapIndex][1]; col++) {
                        short value = dataInputStream.readShort();
                        board[row][col] = value & 0xffff;
                    }
                }

                dataInputStream.close();
            } catch (Exception e) {
            }
        } else {
            board = null;
        }

    }

    /**
     * Runs the game logic for the current screenState once per frame. Drawing for the same state
     * happens right after it, in drawScreen.
     */
    public void update() {
        // Once a battle has started, blinkPhase flips every 500 ms, for example at 500, 1000 and
        // 1500.
        if (timerRunning && (currentTime - blinkTime) > 500) {
            blinkTime = currentTime;
            blinkPhase ^= 1;
        }

        // Usual flow: -2, -1, 0, 1. State 2 leads to 13, 14 and scene 11, or straight to 4 for a
        // continued game. State 4 leads to 3, 5, 7, 8 and 12, and a battle runs 8, 9, then 10 back
        // to 4, or 11 on defeat.
        switch (screenState) {
            case -2:
                // The three splash images are loaded once here. drawScreen state -1 shows 135 up
                // to 2.5 s, 134 up to 6 s, then 136.
                loadImages(134, 3);
                stateStartTime = currentTime;
                screenState = -1;
                break;
            case -1:
                if (currentTime > stateStartTime + 7500)
                    screenState = 0;
                break;
            case 0:
                // The splash images are freed before the title assets load: the frame images, the
                // title labels and sprite group 0.
                clearImages(134, 3);

                loadImages(0, 7);
                loadImages(17, 15);
                loadImages(138, 4);
                loadSpriteGroup(0);

                screenState = 1;
                currentScene = -1;
                // With false, only the header is read: the settings and savedMap. Nothing about
                // the game itself is loaded.
                loadGame(false);
                if (savedMap == 1) {
                    menuCursor = 1;
                } else {
                    menuCursor = 0;
                }
                setMusic(0);
                break;
            case 1:
                if (0 != (keysPressed & KEYS_UP)) {
                    if (menuCursor > 0) {
                        menuCursor--;
                        // Entry 1 is skipped while savedMap is 0, in both directions. Wrapping
                        // goes between 0 and 5, so it never lands on 1.
                        if (menuCursor == 1 && savedMap == 0) {
                            menuCursor--;
                        }
                    } else {
                        // Wrapping from the top entry goes to entry 5, the last of six.
                        menuCursor = 5;
                    }
                }
                if (0 != (keysPressed & KEYS_DOWN)) {
                    if (menuCursor < 5) {
                        menuCursor++;
                        if (menuCursor == 1 && savedMap == 0) {
                            menuCursor++;
                        }
                    } else {
                        menuCursor = 0;
                    }
                }
                // A confirm on entry 1 without a saved game does nothing, although the cursor
                // cannot normally rest there.
                if (0 != (keysPressed & KEYS_CONFIRM)) {
                    if (menuCursor == 0) {
                        screenState = 2;
                        mode = MODE_TOWN;
                        loadingSteps = 0;
                    } else if (menuCursor == 1 && savedMap == 1) {
                        screenState = 2;
                        loadingSteps = 0;
                    } else if (menuCursor == 2) {
                        // The title's settings screen is its own state, 6000. The in-game menu
                        // uses subMenu 1 instead.
                        screenState = 6000;
                        menuCol = 0;
                    } else if (menuCursor == 3) {
                        screenState = 6;
                        subState = 1;
                        titlePage = 0;
                    } else if (menuCursor == 4) {
                        screenState = 6;
                        subState = 2;
                        titlePage = 0;
                    } else if (menuCursor == 5) {
                        exitGame();
                    }
                }
                if (0 != (keysPressed & KEY_SOFT2)) {
                    exitGame();
                    break;
                }
                break;
            case 2:
                // The bar gains one tile per frame over 14 frames, each also sleeping 50 ms, and
                // the title label images are released while it fills.
                if (loadingSteps < 14) {
                    pause(50);
                    loadingSteps++;
                    clearImages(138, 4);
                    break;
                }
                if (menuCursor == 0) {
                    // startStage sets state 4, and the next line replaces it with the intro text
                    // state 13.
                    resetGame();
                    startStage();
                    screenState = 13;
                    textPos = 0;
                    stateStartTime = currentTime;
                } else if (menuCursor == 1) {
                    // loadGame(true) restores the whole game and sets state 4 itself.
                    loadGame(true);
                }
                loadingSteps = 0;
                break;
            case 3:
                if (stepScript()) {
                    // State 11 is the defeat and ending screen, which draws image 137, so the
                    // music stops and that image is loaded first.
                    if (nextState == 11) {
                        stopMusic();
                        loadImages(137, 1);
                    }
                    screenState = nextState;
                }
                break;
            case 4:
                // Mode 1 updates the bomb and the walkers but has no slot-bar menu. The other
                // modes check the star key instead.
                if (mode == MODE_MAZE) {
                    updateBlast();
                    moveEnemies();
                } else {
                    checkMenuKey();
                }
                // Movement runs before the triggers, so a step that ends on a trigger cell fires
                // on the same frame.
                updatePlayer();

                checkStageTriggers();

                checkTriggers();

                // The menu opens only if no trigger has moved the state away from walking this
                // frame.
                if (!gameMenuOpen && screenState == 4 && 0 != (keysPressed & KEY_SOFT1)) {
                    openMenu();
                    break;
                }
                break;
            case 5:
                updateInput();
                break;
            case 6:
                if (subState == 1) {
                    titlePage = wrapIndex(KEYS_LEFT, KEYS_RIGHT, titlePage, helpTexts.length, false);
                }
                if (subState == 2) {
                    titlePage = wrapIndex(KEYS_LEFT, KEYS_RIGHT, titlePage, creditLines.length, false);
                }
                if (0 != (keysPressed & KEY_SOFT2)) {
                    screenState = 1;
                    break;
                }
                break;
            case 7:
                // startStage loads the map chosen by an event zone or the teleport spell and sets
                // state 4, or state 3 through scene 2 in the maze.
                startStage();
                pause(10);
                break;
            case 8:
                // Battle setup runs in a single frame and moves on to state 9.
                subState = -1;
                // Pre-battle levels are kept, so the reward box can tell a level-up happened.
                maxLevelA = players[0].level;
                maxLevelB = players[1].level;
                loadSpriteGroup(2);

                // The forest fights on map 3 and every other mode on map 4. Both use tile group 3
                // (images 203 to 207).
                loadMap(mode == 2 ? 3 : 4);
                // Six frames per enemy kind from 171. A second enemy of the same kind shares the
                // frames already loaded.
                loadImages(0xab + enemyKinds[0] * 6, 6);
                if (enemyKinds[1] != -1 && enemyKinds[1] != enemyKinds[0])
                    loadImages(0xab + enemyKinds[1] * 6, 6);
                // Images 195 to 202 hold the command buttons, cursors, effects and the damage
                // digit strip.
                loadImages(0xc3, 8);
                loadTextGroup(3);

                enemyCount = 2;
                if (enemyKinds[1] == -1)
                    enemyCount = 1;
                // enemyCount must be set before initPositions, which lays out the enemies by it.
                initPositions();
                screenState = 9;

                // Map-only images are freed for the battle. State 10 loads the same ranges again.
                clearImages(0, 2);
                clearImages(3, 6);
                clearImages(20, 12);
                stopMusic();
                setMusic(1);
                dirty = true;
                break;
            case 9:
                // battle: subState holds its sub-state
                if (subState == -1) {
                    // Entering battle starts with actor 0 at the top command menu and starts the
                    // blink timer.
                    stateStartTime = currentTime;
                    battleCursor = 0;
                    moveStep = 0;
                    subState = 1;
                    timerRunning = true;
                    actorIndex = 0;
                    break;
                }
                // Top command menu of three buttons: 0 attack, 1 items, 2 spells.
                if (subState == 1) {
                    battleCursor = wrapIndex(KEYS_LEFT, KEYS_RIGHT, battleCursor, 3, true);
                    if ((keysPressed & KEYS_CONFIRM) != 0) {
                        if (battleCursor == 0) {
                            subState = 9;
                            // A plain attack stores command 0 in the actor's slot and then picks a
                            // target in subState 9.
                            heroActions[actorIndex == 0 ? 0 : 2] = 0;
                            break;
                        }
                        if (battleCursor == 1) {
                            moveStep = 0;
                            subState = 13;
                            menuCol = 0;
                            loadImages(0x20, 13);
                            loadImages(46, 25);
                            // The confirm press is cleared so the item grid, which drawScreen
                            // handles later in this frame, does not act on it at once.
                            keysPressed = 0;
                            break;
                        }
                        if (battleCursor == 2) {
                            subState = 2;
                            battleCursor = 0;
                            moveStep = 0;
                            if (actorIndex == 0) {
                                int i;
                                // first command entry that can be chosen
                                for (i = 0; i < 4; i++) {
                                    // Actor 0 skips an entry in three cases: it is entry 0 while
                                    // summoned is set; it is entry 2 while the second player
                                    // still has life; or getSpellCount for its id is not
                                    // positive. Entries 0..3 map to ids 0, 2, 3 and 4 through i <
                                    // 1 ? i : i + 1. If no entry passes, i ends at 4, and the list
                                    // state then ignores every key except back.
                                    if ((!summoned || actorIndex != 0 || i != 0) && ((actorIndex != 0 || players[1].life <= 0 || i != 2) && (actorIndex != 0 || getSpellCount(i < 1 ? i : i + 1) > 0)))
                                        break;
                                }
                                battleCursor = i;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    break;
                } else if (subState == 2) {
                    if (battleCursor < 4) {
                        // Entry 0 is not allowed while summoned is set, so the cursor is moved off it.
                        if (summoned && actorIndex == 0 && battleCursor == 0) {
                            battleCursor = 1;
                        }
                        if ((keysPressed & KEYS_LEFT) != 0) {
                            battleCursor--;
                            int candidate;
                            // Searches backward from the new position, wrapping below 0 to the
                            // last entry (3 for actor 0, 2 for actor 1). If no other entry passes,
                            // the loop stops when candidate comes back to the old position, so the
                            // cursor stays where it was.
                            for (candidate = battleCursor; candidate != battleCursor + 1; candidate--) {
                                if (candidate < 0) {
                                    candidate = actorIndex == 0 ? 3 : 2;
                                }
                                if ((summoned && actorIndex == 0 && candidate == 0) || ((actorIndex == 0 && players[1].life > 0 && candidate == 2) || (actorIndex == 0 && getSpellCount(candidate < 1 ? candidate : candidate + 1) <= 0))) {
                                    continue;
                                }
                                break;
                            }
                            battleCursor = candidate;
                        } else if ((keysPressed & KEYS_RIGHT) != 0) {
                            battleCursor++;
                            int candidate;
                            // Same search going forward, wrapping past the last entry to 0.
                            for (candidate = battleCursor; candidate != battleCursor - 1; candidate++) {
                                if (candidate > (actorIndex == 0 ? 3 : 2)) {
                                    candidate = 0;
                                }
                                if ((summoned && actorIndex == 0 && candidate == 0) || ((actorIndex == 0 && players[1].life > 0 && candidate == 2) || (actorIndex == 0 && getSpellCount(candidate < 1 ? candidate : candidate + 1) <= 0))) {
                                    continue;
                                }
                                break;
                            }
                            battleCursor = candidate;
                        } else if ((keysPressed & KEYS_CONFIRM) != 0) {
                            // The entry's id goes to consumeSpell using the same 0, 2, 3, 4 mapping.
                            if (actorIndex == 0) {
                                // Actor 0's entries become commands 1 to 4 and actor 1's become 5
                                // to 7, the values calculateDamage and the animations switch on.
                                heroActions[0] = battleCursor + 1;
                                consumeSpell(battleCursor < 1 ? battleCursor : battleCursor + 1);
                            } else if (actorIndex == 1) {
                                heroActions[2] = battleCursor + 5;
                            }
                            // The summon command skips target choice, clears player 0's slots and
                            // sets summoned. Control passes to the second player if up, otherwise
                            // to the enemy pass.
                            if (heroActions[0] == 1) {
                                if (playerCount == SIDE_COUNT && players[1].life > 0) {
                                    actorIndex++;
                                    battleCursor = 0;
                                    subState = 1;
                                } else {
                                    actorIndex = 1;
                                    subState = 7;
                                }
                                heroActions[1] = -1;
                                heroActions[0] = -1;
                                summoned = true;
                            } else if (heroActions[0] == 3) {
                                // Entry 2 can only be chosen while the second player has no
                                // life left, so this sets its life from zero or below.
                                // constitution * 2 / 2 equals constitution, which is half of
                                // the constitution * 2 that checkTriggers treats as full
                                // (constitution 9 gives 18 / 2 = 9). Player 0's life is halved,
                                // rounding down.
                                players[1].life = players[1].constitution * 2 / 2;
                                players[0].life /= 2;
                                subState = 1;
                                battleCursor = 0;
                                actorIndex = 1;
                                heroActions[1] = -1;
                                heroActions[0] = -1;
                            } else {
                                // The remaining commands go on to choose a target in subState 9.
                                subState = 9;
                                battleCursor = 0;
                            }
                        }
                    }
                    // Back returns to the top menu without spending anything. A spell consumed on
                    // confirm above is not given back.
                    if ((keysPressed & KEY_SOFT2) != 0) {
                        subState = 1;
                        battleCursor = 0;
                        break;
                    }
                    break;
                } else if (subState == 3) {
                    break;
                } else if (subState == 4) {
                    break;
                } else if (subState == 5) {
                    break;
                } else if (subState == 6) {
                    // Advances to the next actor after 1000 ms. Each skip is tested only once, in
                    // this order: the second player when playing alone, actor 3 when there is one
                    // enemy, the second player when down, then an enemy whose fighters[actorIndex
                    // % 2] has no life left. Reaching 4 ends the round and returns actor 0 to the
                    // top menu.
                    if (currentTime - stateStartTime > 1000) {
                        actorIndex++;
                        if ((playerCount == 1 && actorIndex == 1) || (enemyCount == 1 && actorIndex == 3)) {
                            actorIndex++;
                        }
                        if (actorIndex == 1 && players[1].life <= 0) {
                            actorIndex++;
                        }
                        if (actorIndex >= 2 && fighters[actorIndex % 2].life <= 0) {
                            actorIndex++;
                        }
                        if (actorIndex < 4) {
                            if (actorIndex <= 1) {
                                // Before an actor acts, a target that has already fallen is
                                // swapped for the other one in the same slot.
                                if (fighters[heroActions[actorIndex == 0 ? 1 : 3]].life <= 0) {
                                    heroActions[actorIndex == 0 ? 1 : 3] = (heroActions[actorIndex == 0 ? 1 : 3] + 1) % 2;
                                }
                            }
                            if (actorIndex >= 2) {
                                if (players[enemyActions[actorIndex == 2 ? 1 : 3]].life <= 0) {
                                    enemyActions[actorIndex == 2 ? 1 : 3] = (enemyActions[actorIndex == 2 ? 1 : 3] + 1) % 2;
                                }
                            }
                            if (actorIndex >= 2 && summoned && targetIndex != -1) {
                                if (fighters[targetIndex].life <= 0) {
                                    targetIndex = (targetIndex + 1) % 2;
                                }
                                effectX = fighterHomeX[targetIndex] - 30;
                                effectY = fighterHomeY[targetIndex] + 30;
                                subState = 10;
                                actorHidden = false;
                                break;
                            }
                            subState = 3;
                            computeMoveStep();
                            break;
                        }
                        // All four actors have acted. The next round starts at actor 0's top menu.
                        subState = 1;
                        actorIndex = 0;
                        battleCursor = 0;
                        break;
                    }
                    break;
                } else if (subState == 7) {
                    // Once summoned is set, one random enemy target is drawn. If that enemy has
                    // fallen, the other one is taken instead.
                    if (summoned && targetIndex == -1) {
                        targetIndex = randomInt(2);
                        if (fighters[targetIndex].life <= 0) {
                            targetIndex = (targetIndex + 1) % 2;
                        }
                    }
                    // Planning runs with actorIndex 2 and 3 for the enemies and then starts
                    // resolving the round once it passes 3.
                    actorIndex++;
                    if (actorIndex <= 3) {
                        if (enemyCount == 1 && actorIndex == 3) {
                            stateStartTime = currentTime;
                            // When both player-0 slots are -1, as after the summon command, actor 1
                            // acts next if the second player is up (state 3). Otherwise state 6
                            // moves straight on to the enemies.
                            if (heroActions[0] == -1 && heroActions[1] == -1) {
                                actorIndex = 1;
                                subState = playerCount == SIDE_COUNT && players[1].life > 0 ? 3 : 6;
                            } else {
                                actorIndex = 0;
                                subState = 3;
                            }
                            // With one enemy, actor 3 gets no plan, and its slots are marked -1.
                            enemyActions[3] = -1;
                            enemyActions[2] = -1;
                            if (subState == 3) {
                                computeMoveStep();
                                break;
                            }
                            break;
                        }
                        // An enemy plain-attacks with odds 70 in 100. Otherwise it uses kind 8
                        // when randomInt(101) > 40 (60 of 101 values) and kind 9 the rest of the
                        // time.
                        if (randomInt(100) < 70) {
                            enemyActions[actorIndex == 2 ? 0 : 2] = 0;
                        } else {
                            enemyActions[actorIndex == 2 ? 0 : 2] = randomInt(101) > 40 ? 8 : 9;
                        }
                        // The target is a random player. With one player, randomInt(1) always
                        // gives 0.
                        enemyActions[actorIndex == 2 ? 1 : 3] = randomInt(playerCount);
                        if (players[enemyActions[actorIndex == 2 ? 1 : 3]].life <= 0 && playerCount == SIDE_COUNT) {
                            enemyActions[actorIndex == 2 ? 1 : 3] = (enemyActions[actorIndex == 2 ? 1 : 3] + 1) % 2;
                            if (players[enemyActions[actorIndex == 2 ? 1 : 3]].life <= 0) {
                                // With both players down there is nothing to target, so the round
                                // skips ahead to state 6.
                                subState = 6;
                                moveStep = 0;
                                break;
                            }
                            break;
                        }
                        break;
                    } else {
                        stateStartTime = currentTime;
                        if (heroActions[0] == -1 && heroActions[1] == -1) {
                            actorIndex = 1;
                            subState = playerCount == SIDE_COUNT && players[1].life > 0 ? 3 : 6;
                        } else {
                            // Resolution starts with actor 0 and the lunge step computed for it.
                            actorIndex = 0;
                            subState = 3;
                        }
                        moveStep = 0;
                        if (subState == 3) {
                            computeMoveStep();
                            break;
                        }
                        break;
                    }
                } else if (subState == 8) {
                    break;
                } else if (subState == 9) {
                    // With both enemies standing, the player chooses. Otherwise the target is set
                    // to the one still standing and the cursor is skipped.
                    if (fighters[0].life > 0 && fighters[1].life > 0) {
                        battleCursor = wrapIndex(KEYS_LEFT, KEYS_RIGHT, battleCursor, 2, false);
                        if ((keysPressed & KEYS_CONFIRM) != 0) {
                            // The target goes into slot 1 for actor 0 and slot 3 for actor 1.
                            heroActions[actorIndex == 0 ? 1 : 3] = battleCursor;
                            actorIndex++;
                            if (actorIndex == 1 && (playerCount == 1 || players[1].life <= 0)) {
                                actorIndex++;
                                heroActions[3] = -1;
                                heroActions[2] = -1;
                            }
                            if (actorIndex >= 2) {
                                // Players are done, so enemy planning starts. actorIndex is set to
                                // 1 because state 7 increments it to 2 first.
                                subState = 7;
                                actorIndex = 1;
                                break;
                            } else {
                                subState = 1;
                                battleCursor = 0;
                                break;
                            }
                        }
                        break;
                    } else {
                        if (playerCount == SIDE_COUNT) {
                            if (actorIndex == 0) {
                                subState = players[1].life > 0 ? 1 : 7;
                                actorIndex = 1;
                                heroActions[1] = fighters[0].life <= 0 ? 1 : 0;
                                break;
                            } else {
                                subState = 7;
                                actorIndex = 1;
                                heroActions[3] = players[1].life > 0 ? fighters[0].life <= 0 ? 1 : 0 : -1;
                                break;
                            }
                        } else if (actorIndex == 0) {
                            subState = 7;
                            heroActions[1] = fighters[0].life <= 0 ? 1 : 0;
                            actorIndex = 1;
                            break;
                        } else {
                            break;
                        }
                    }
                } else if (subState == 10) {
                    break;
                } else if (subState != 13) {
                    break;
                }
                break;
            case 10:
                // A second player with no life left comes back with 1 after the battle.
                if (players[1].life <= 0) {
                    players[1].life = 1;
                }
                // Battle images 171 to 202 are freed and the walking assets and the current map
                // are loaded again.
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
                // Beating the kind 3 enemy sets endingVariant to 6. Beating kind 0 sets 3 and then
                // plays scene 4, which moves it on to 4 and adds the second player.
                if (enemyKinds[0] == 3) {
                    endingVariant = 6;
                }
                if (enemyKinds[0] == 0) {
                    endingVariant = 3;
                    loadScene(4);
                }
                break;
            case 11:
                // From the defeat screen, confirm returns to the title and frees its image
                // together with the battle images from 145 to 202.
                if (0 != (keysPressed & KEYS_CONFIRM)) {
                    screenState = 0;
                    clearImages(137, 1);
                    clearImages(145, 58);
                }
                break;
            case 12:
                switch (subState) {
                    case 0:
                    case 1:
                        // Shop icons 46 to 68 are loaded, then the buy, sell and leave choice
                        // opens: page 2 for the shop entered with subState 0, page 3 for the
                        // other.
                        loadImages(46, 23);
                        if (subState == 0) {
                            subState = 2;
                        } else {
                            subState = 3;
                        }
                        menuIndex = 0;
                        break;
                    case 2:
                    case 3:
                        // Entries: 2 leaves, 1 sells and 0 buys. Even pages belong to the shop
                        // opened with subState 0 and odd pages to the other shop.
                        menuIndex = wrapIndex(KEYS_UP, KEYS_DOWN, menuIndex, 3, true);
                        if (0 != (keysPressed & KEYS_CONFIRM)) {
                            if (menuIndex == 2) {
                                clearImages(46, 23);
                                screenState = 4;
                                if (subState == 2) {
                                    // Leaving sets facing to 2 or 1. checkTriggers reopens the
                                    // page-2 shop only at facing 3 and the page-3 shop only at 2
                                    // or 3, so the shop just left does not reopen while the player
                                    // still stands on its cell.
                                    players[0].facing = 2;
                                } else {
                                    players[0].facing = 1;
                                }
                                subState = -1;
                            } else if (menuIndex == 1) {
                                if (subState == 2) {
                                    subState = 6;
                                } else {
                                    subState = 7;
                                }
                                cursorIndex = 0;
                            } else if (menuIndex == 0) {
                                if (subState == 2) {
                                    subState = 4;
                                } else {
                                    subState = 5;
                                }
                                cursorIndex = 0;
                            }
                        }
                        if (0 != (keysPressed & KEY_SOFT2)) {
                            clearImages(46, 23);
                            if (subState == 2) {
                                players[0].facing = 2;
                            } else {
                                players[0].facing = 1;
                            }
                            screenState = 4;
                            subState = -1;
                            break;
                        }
                        break;
                    case 4:
                        // Equipment grid of 15 cells. Cell n sells EQUIPMENT_TABLE row n + 1 and
                        // card type n + 1.
                        cursorIndex = wrapIndex(KEYS_LEFT, KEYS_RIGHT, cursorIndex, 15, true);
                        if (0 != (keysPressed & KEYS_CONFIRM)) {
                            // EQUIPMENT_TABLE rows are 5 wide with the price in column 4, and row 0 is
                            // never offered: cursor 2 reads (2 + 1) * 5 + 4 = 19. money is
                            // spent as the currency. A failed addCard leads to page 8 and too
                            // little money to page 10.
                            if (players[0].money >= EQUIPMENT_TABLE[(cursorIndex + 1) * 5 + 4]) {
                                if (addCard(cursorIndex + 1)) {
                                    players[0].money -= EQUIPMENT_TABLE[(cursorIndex + 1) * 5 + 4];
                                } else {
                                    subState = 8;
                                }
                            } else {
                                subState = 10;
                            }
                        }
                        if (0 != (keysPressed & KEY_SOFT2)) {
                            subState = 2;
                            break;
                        }
                        break;
                    case 5:
                        cursorIndex = wrapIndex(KEYS_LEFT, KEYS_RIGHT, cursorIndex, 15, true);
                        // Only the first seven cells hold items. A confirm on cells 7 to 14 does
                        // nothing.
                        if (cursorIndex < 7 && 0 != (keysPressed & KEYS_CONFIRM)) {
                            // Cell n costs ITEM_PRICE_TABLE[n * 2 + 1], so cell 4 costs 50. A full
                            // inventory shows page 9 and too little money page 11.
                            if (players[0].money >= ITEM_PRICE_TABLE[cursorIndex * 2 + 1]) {
                                if (addSpell(cursorIndex)) {
                                    players[0].money -= ITEM_PRICE_TABLE[cursorIndex * 2 + 1];
                                } else {
                                    subState = 9;
                                }
                            } else {
                                subState = 11;
                            }
                        }
                        if (0 != (keysPressed & KEY_SOFT2)) {
                            subState = 3;
                            break;
                        }
                        break;
                    case 6:
                    case 7:
                        cursorIndex = wrapIndex(KEYS_LEFT, KEYS_RIGHT, cursorIndex, 15, true);
                        if (0 != (keysPressed & KEYS_CONFIRM)) {
                            // Rows below handCardCount sell handCards entries, and the next
                            // spellStackCount rows sell spellStacks entries. Each sale refunds half the
                            // value, rounded down (price 7 gives 3). Any row past both lists
                            // does nothing.
                            if (cursorIndex < handCardCount) {
                                players[0].money += handCards[cursorIndex].price / 2;
                                removeCard(cursorIndex);
                            } else if (handCardCount <= cursorIndex && cursorIndex < handCardCount + spellStackCount) {
                                players[0].money += spellStacks[cursorIndex - handCardCount].price / 2;
                                // consumeSpell removes one item from the stack and drops the stack
                                // once it reaches zero, which shifts the later cells down.
                                consumeSpell(spellStacks[cursorIndex - handCardCount].index);
                            }
                        }
                        if (0 != (keysPressed & KEY_SOFT2)) {
                            if (subState == 6) {
                                subState = 2;
                                break;
                            }
                            subState = 3;
                            break;
                        }
                        break;
                    case 8:
                    case 9:
                        // Message pages 8 to 11 wait for back and return to the grid they came
                        // from.
                        if (0 != (keysPressed & KEY_SOFT2)) {
                            if (subState == 8) {
                                subState = 4;
                                break;
                            }
                            subState = 5;
                            break;
                        }
                        break;
                    case 10:
                    case 11:
                        if (0 != (keysPressed & KEY_SOFT2)) {
                            if (subState == 10) {
                                subState = 4;
                                break;
                            }
                            subState = 5;
                            break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                // Adds one character of introTexts[0] every 400 ms. textPos ends one past the
                // length, and the next test uses that as the finished mark.
                if (currentTime > stateStartTime + 400 && textPos <= introTexts[0].length()) {
                    textPos++;
                    stateStartTime = currentTime;
                }
                if (textPos > introTexts[0].length() && currentTime > stateStartTime + 2000) {
                    screenState = 14;
                    stateStartTime = currentTime;
                    break;
                }
                break;
            case 14:
                // The map is revealed for 3 s, and then scene 11 runs.
                if (currentTime > stateStartTime + 3000)
                    loadScene(11);
                break;
            case 6000:
                // The title's settings screen. Each change is saved at once, as a header-only
                // write.
                menuCol = wrapIndex(KEYS_UP, KEYS_DOWN, menuCol, 2, true);
                if (0 != (keysPressed & KEYS_CONFIRM)) {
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
                    saveGame(false, true);
                }
                if (0 != (keysPressed & KEY_SOFT2)) {
                    screenState = 1;
                    break;
                }
                break;
            default:
                break;
        }
    }

    public void checkTriggers() {
        // A random encounter needs all of these: mode 2, encounterSteps of at least 15 (values
        // above 15 are cleared just after this test), and a zero board cell more than 2 cells from
        // each edge. On map 2 the sizes 0x3c = 60 and 0x28 = 40 allow tileX 3..56 and tileY 3..36.
        if (mode == MODE_FOREST && !eventPending && encounterSteps / 15 != 0 && players[0].tileX > 2 && players[0].tileX < MAP_SIZES[mode][1] - 3 && players[0].tileY > 2 && players[0].tileY < MAP_SIZES[mode][0] - 3 && board[players[0].tileY][players[0].tileX] == 0) {
            // The roll must exceed encounterChance. Each encounter raises encounterChance by 5 and it
            // drops back once it reaches 60, giving 30, 35, ..., 55, then 30 again.
            boolean encounter = screenState == 4 && randomInt(100) > encounterChance;

            if (encounter) {
                encounterChance += 5;
                if (encounterChance >= 60) {
                    encounterChance = 30;
                }
                encounterSteps = 0;
                screenState = 8;

                // The first enemy is kind 1 or 2, and the second is either absent (-1) or kind 1,
                // each with even odds. Kinds 0 and 3 come only from script instruction 5000.
                enemyKinds[0] = randomInt(2) + 1;
                enemyKinds[1] = randomInt(2) % 2 == 1 ? -1 : 1;
            }
        }
        if (encounterSteps > 15) {
            encounterSteps = 0;
        }
        if (mode != MODE_MAZE && !eventPending && screenState == 4) {
            // Healing starts if either player is below constitution * 2 and player 0 stands inside this
            // map's rectangle.
            boolean hurt = players[0].life < players[0].constitution * 2 || players[1].life < players[1].constitution * 2;
            boolean onHealSpot = (mode == MODE_TOWN && players[0].tileX >= 26 && players[0].tileX <= 29 && players[0].tileY >= 18 && players[0].tileY <= 21) || (mode == MODE_FOREST && players[0].tileX >= 29 && players[0].tileX <= 33 && players[0].tileY >= 18 && players[0].tileY <= 21);

            if (hurt && onHealSpot) {
                // Scene 9 refills both players' life with instruction 7000.
                loadScene(9);
            }
        }
        // A shop triggers one row past the listed y (tileY == y + 1). The SWITCH_POSITIONS[1] shop
        // needs facing 3 and the SWITCH_POSITIONS[0] shop needs 2 or 3.
        if (mode == MODE_TOWN && !eventPending && players[0].tileX == SWITCH_POSITIONS[1][0] && players[0].facing == 3 && players[0].tileY == SWITCH_POSITIONS[1][1] + 1) {
            screenState = 12;
            subState = 0;
        }

        if (mode == MODE_TOWN && !eventPending && players[0].tileX == SWITCH_POSITIONS[0][0] && (players[0].facing == 2 || players[0].facing == 3) && players[0].tileY == SWITCH_POSITIONS[0][1] + 1) {
            screenState = 12;
            subState = 1;
        }
    }

    /*
     * Trigger map events
     */
    public void checkStageTriggers()
    {
        // endingVariant selects which triggers are live. Case 0 fires only while an event is
        // pending; every other case fires only when none is pending. Variant 3 has no triggers.
        // The spot tileX 28–29, tileY 6, facing 3 leads to a different scene per variant, and
        // resetGame plus startStage place the player at tileX 29, tileY 6 with facing 3.
        switch(endingVariant)
        {
        case 0: // '\0'
            // updatePlayer sets eventPending on the first direction key, so the opening scene
            // starts with the first step. Scene 0 sets endingVariant to 1 through its 3000
            // instruction, so it plays once.
            if(eventPending)
                loadScene(0);
            break;

        case 1: // '\001'
            if(eventPending)
                break;
            if(mode == MODE_TOWN && players[0].tileX >= 28 && players[0].tileX <= 29 && players[0].tileY == 6 && players[0].facing == 3)
                loadScene(1);
            break;

        case 2: // '\002'
            if(eventPending)
                break;
            // This box is tileX 42–44 and tileY 8–10 around SWITCH_POSITIONS[3] = {43, 7}.
            if(mode == MODE_FOREST && players[0].tileX >= SWITCH_POSITIONS[3][0] - 1 && players[0].tileX <= SWITCH_POSITIONS[3][0] + 1 && players[0].tileY >= SWITCH_POSITIONS[3][1] + 1 && players[0].tileY <= SWITCH_POSITIONS[3][1] + 3)
                loadScene(3);
            if(mode == MODE_TOWN && players[0].tileX >= 28 && players[0].tileX <= 29 && players[0].tileY == 6 && players[0].facing == 3)
                loadScene(1);
            break;

        case 4: // '\004'
            if(eventPending)
                break;
            if(mode == MODE_TOWN && players[0].tileX >= 28 && players[0].tileX <= 29 && players[0].tileY == 6 && players[0].facing == 3)
                loadScene(5);
            break;

        case 5: // '\005'
            if(eventPending)
                break;
            if(mode == MODE_TOWN)
            {
                if(players[0].tileX >= 28 && players[0].tileX <= 29 && players[0].tileY == 6 && players[0].facing == 3)
                    loadScene(6);
                if(players[0].tileX >= 8 && players[0].tileX <= 11 && players[0].tileY >= 7 && players[0].tileY <= 9 && players[0].facing == 3)
                    loadScene(7);
            }
            break;

        case 6: // '\006'
            if(eventPending)
                break;
            if(mode == MODE_TOWN && players[0].tileX >= 28 && players[0].tileX <= 29 && players[0].tileY == 6 && players[0].facing == 3)
                loadScene(8);
            break;
        }
    }

    /**
     * Resets the interpreter and switches to state 3, where stepScript runs one instruction per
     * frame from sceneStarts[scene]. The previous state is not kept, so each segment names its
     * return state with a 4000 instruction.
     */
    public void loadScene(int scene) {
        nextState = -1;
        messages = null;
        message = null;
        currentScene = scene;
        scriptPos = sceneStarts[scene];
        lineIndex = 0;
        charIndex = 0;
        speakerIndex = 0;
        for(int i = 0; i < lines.length; i++)
            lines[i] = "";

        screenState = 3;
    }

    /*
     * Runs one script instruction; returns true when the script has ended.
     */
    public boolean stepScript()
    {
        // Codes not handled here leave scriptPos unchanged, so every code placed in scriptData needs
        // a case.
        switch(scriptData[scriptPos])
        {
        // 1000 opens every segment and only steps over itself.
        case 1000: 
            scriptPos++;
            break;

        case 1002: 
            // 1002 turns the player to face down (facing 0).
            players[0].facing = 0;
            scriptPos++;
            break;

        case 2000: 
            // Layout is [2000, speaker, string index]. scriptPos advances only after typeDialogueLine
            // reports the text done and acknowledged, so this instruction repeats on every call
            // until then.
            speakerIndex = scriptData[scriptPos + 1];
            if(typeDialogueLine(dialogues[scriptData[scriptPos + 2]]))
                scriptPos += 3;
            break;

        case 2001: 
            // 2001 takes two or more frames. The first builds the box from its count and string
            // indexes, and a later frame with any key pressed, not only confirm, skips the whole
            // instruction.
            if(messages == null)
            {
                messages = new String[scriptData[scriptPos + 1]];
                for(int i = 0; i < scriptData[scriptPos + 1]; i++)
                    messages[i] = dialogues[scriptData[scriptPos + 2 + i]];

                // Scene 11's box is sized from entry 27, not from its first line.
                if(currentScene == 11)
                    message = dialogues[27];
                else
                    message = dialogues[scriptData[scriptPos + 2]];
            } else
            if(0 != keysPressed)
                scriptPos += scriptData[scriptPos + 1] + 2;
            break;

        case 3000: 
            // 3000 sets story progress. The chain runs 0 to 1 (scene 0), then 2 (leaving the
            // maze), 3 and 4 (kind 0 battle, scene 4), 5 (scene 5), 6 (kind 3 battle), 7 (scene
            // 8).
            endingVariant = scriptData[scriptPos + 1];
            scriptPos += 2;
            break;

        case 4000: 
            // 4000 only records the state. update state 3 enters it when the segment's 65504 is
            // reached.
            nextState = scriptData[scriptPos + 1];
            scriptPos += 2;
            break;

        case 5000: 
            // 5000 sets both enemy kinds, and a later 4000 8 starts the battle with them.
            enemyKinds[0] = scriptData[scriptPos + 1];
            enemyKinds[1] = scriptData[scriptPos + 2];
            scriptPos += 3;
            break;

        case 6000: 
            // 6000 sets playerCount, which is how the second player joins.
            playerCount = scriptData[scriptPos + 1];
            scriptPos += 2;
            break;

        case 7000: 
            // Resets life to constitution * 2, the same rule resetGame uses.
            players[1].life = players[1].constitution * 2;
            players[0].life = players[0].constitution * 2;
            scriptPos++;
            break;

        case 7001: 
            // 7001 adds its argument to player 0's money. Scene 10 gives 1000 this way.
            players[0].money = players[0].money + scriptData[scriptPos + 1];
            scriptPos += 2;
            break;

        case 65504: 
            // 65504 ends the segment, and stepScript returns true once for it.
            for(int i = 0; i < lines.length; i++)
                lines[i] = "";

            currentScene = -1;
            return true;
        }
        return false;
    }

    public boolean typeDialogueLine(String text) { 
        int length = text.length();
        boolean typing = true;
        boolean finished = false;
        while(typing && !finished)
            if(charIndex >= length) {
                finished = true;
            } else {
                // "@P" pauses for a key press, "@n" starts the next line
                if(text.charAt(charIndex) == '@') {
                    if(text.charAt(charIndex + 1) == 'P') {
                        typing = false;
                    } else if(text.charAt(charIndex + 1) == 'n') {
                        lineIndex++;
                        charIndex += 2;
                    }
                } else {
                    lines[lineIndex] = lines[lineIndex] + text.substring(charIndex, charIndex + 1);
                    charIndex++;
                }
            }
        // Returns true only once the text is complete and confirm is pressed. That clears the box
        // so the next line starts empty.
        if(finished && 0 != (keysPressed & KEYS_CONFIRM)) {
            for(int i = 0; i < lines.length; i++) {
                lines[i] = "";
            }
            charIndex = 0;
            lineIndex = 0;
            return true;
        } else if(!typing && 0 != (keysPressed & KEYS_CONFIRM)) {
            for(int i = 0; i < lines.length; i++) {
                lines[i] = "";
            }
            charIndex += 2;
            lineIndex = 0;
            return false;
        } else {
            return false;
        }
    }

    /**
     * Draws the speaker box only while the current instruction is 2000, and the centred box only
     * while it is a built 2001.
     */
    public void drawDialogue()
    {
        if(currentScene != -1 && scriptData[scriptPos] == 2000)
        {
            int x = 0;
            // A two-line box along the bottom with a name tab three glyphs wide above it, both 6
            // pixels taller than their text.
            int y = screenHeight - 6 - lineHeight * 2;
            int w = screenWidth;
            int h = 6 + lineHeight * 2;
            int alpha = 100;
            if(drawPanel(x, y, w, h, alpha, 1) && drawPanel(x, y - 6 - lineHeight, charWidth * 3 + 6, 6 + lineHeight, alpha, 1))
            {
                setColor(graphics, 0);
                for(int i = 0; i < lines.length; i++)
                    if(lines[i] != "")
                        graphics.drawString(lines[i], x + 3, y + 3 + lineHeight * i, 0);

                graphics.drawString(characterNames[speakerIndex], x + 3, y - 6 - lineHeight + 3, 0);
            }
        }
        if(currentScene != -1 && scriptData[scriptPos] == 2001 && messages != null && message != null)
            drawMenu(messages, getStringWidth(message));
    }

    /**
     * Centres a box on the map area, using mapHeight rather than the full screen. Each side has 3
     * pixels of border and 8 of margin, and each option takes one line.
     */
    public void drawMenu(String options[], int maxWidth)
    {
        int x = (screenWidth - maxWidth - 6 - 16) / 2;
        int y = (mapHeight - lineHeight * options.length - 6 - 16) / 2;
        if(drawPanel(x, y, maxWidth + 6 + 16, lineHeight * options.length + 6 + 16, 100, 3))
        {
            setColor(graphics, 0);
            for(int i = 0; i < options.length; i++)
                graphics.drawString(options[i], x + 3 + 8, y + 3 + 8 + lineHeight * i, 0);

        }
    }

    /**
     * Each int becomes four bytes, high byte first: 300 is stored as 00 00 01 2C. The record is
     * added the first time and record 1 is overwritten afterwards.
     */
    public void saveToRecordStore(int data[], int rows)
    {
        byte bytes[] = new byte[rows * 4];
        for(int i = 0; i < rows; i++)
        {
            bytes[i * 4 + 0] = (byte)((data[i] & 0xff000000) >> 24);
            bytes[i * 4 + 1] = (byte)((data[i] & 0xff0000) >> 16);
            bytes[i * 4 + 2] = (byte)((data[i] & 0xff00) >> 8);
            bytes[i * 4 + 3] = (byte)(data[i] & 255);
        }

        try
        {
            recordStore = RecordStore.openRecordStore("savedata", true);
            if(recordStore.getNumRecords() == 0)
                recordStore.addRecord(bytes, 0, bytes.length);
            else
                recordStore.setRecord(1, bytes, 0, bytes.length);
            recordStore.closeRecordStore();
        }
        catch(RecordStoreException exception1) { }
        catch(Exception exception) { }
    }

    /**
     * If the store is empty, it writes a zeroed record of the same size and leaves data as it was.
     * Callers pass zeroed arrays, so the first value 0 then tells loadGame there is nothing to
     * load.
     */
    public void loadFromRecordStore(int data[], int rows)
    {
        try
        {
            recordStore = RecordStore.openRecordStore("savedata", true);
            if(recordStore.getNumRecords() == 0){
                byte bytes[] = new byte[rows * 4];
                recordStore.addRecord(bytes, 0, bytes.length);
            }else{
                byte bytes[] = recordStore.getRecord(1);
                if(bytes != null)
                    for(int i = 0; i < rows; i++)
                        data[i] = (bytes[i * 4 + 0] << 24 & 0xff000000) | (bytes[i * 4 + 1] << 16 & 0xff0000) | (bytes[i * 4 + 2] << 8 & 0xff00) | (bytes[i * 4 + 3] << 0 & 0xff);
            }
                
            recordStore.closeRecordStore();
        }
        catch(RecordStoreException exception1) { }
        catch(Exception exception) { }
    }

    /**
     * Header layout: [0] is 1 to mark a valid record, [1] music and [2] sound (1 on, 2 off), [3]
     * savedMap. A full save writes the game after the header, and any other save writes savedMap 0
     * in place of a game.
     */
    public void saveGame(boolean saveMap, boolean saveSettingsOnly)
    {
        int i = 0;
        int numbers[] = new int[100];
        numbers[i++] = 1;
        if(musicOn)
            numbers[i++] = 1;
        else
            numbers[i++] = 2;
        if(soundOn)
            numbers[i++] = 1;
        else
            numbers[i++] = 2;
        // Settings-only saves keep the stored game by reading it back first.
        if(saveSettingsOnly)
        {
            // keep the stored game, replace only the settings header
            int setting[] = new int[3];
            for(int j = 0; j < 3; j++)
                setting[j] = numbers[j];

            // The stored game, including the savedMap flag at index 3, is read back and only the
            // three header values are replaced.
            loadFromRecordStore(numbers, numbers.length);
            for(int j = 0; j < 3; j++)
                numbers[j] = setting[j];

            saveToRecordStore(numbers, numbers.length);
            return;
        }
        // savedMap is rewritten on every full or empty save, so saveGame(false, false) marks the
        // record as holding no game.
        savedMap = 0;
        if(saveMap)
        {
            savedMap = 1;
            // The field order must match loadGame exactly. The size is 46 + handCardCount + 2 *
            // spellStackCount, at most 46 + 15 + 14 = 75, which fits in the 100 ints.
            numbers[i++] = savedMap;
            numbers[i++] = mode;
            numbers[i++] = endingVariant;
            numbers[i++] = cameraX;
            numbers[i++] = cameraY;
            numbers[i++] = playerCount;
            for(int j = 0; j < switchActive.length; j++)
                numbers[i++] = switchActive[j];

            for(int j = 0; j < 2; j++)
            {
                numbers[i++] = players[j].id;
                numbers[i++] = players[j].constitution;
                numbers[i++] = players[j].strength;
                numbers[i++] = players[j].spirit;
                numbers[i++] = players[j].life;
                numbers[i++] = players[j].level;
                numbers[i++] = players[j].money;
                // A long is stored as two ints, high half first. exp 5000000000 is stored as 1 and
                // 705032704.
                numbers[i++] = (int)(players[j].exp >> 32 & 0xffffffffL);
                numbers[i++] = (int)(players[j].exp & 0xffffffffL);
                numbers[i++] = (int)(players[j].nextExp >> 32 & 0xffffffffL);
                numbers[i++] = (int)(players[j].nextExp & 0xffffffffL);
                numbers[i++] = players[j].facing;
                numbers[i++] = players[j].tileX;
                numbers[i++] = players[j].tileY;
            }

            numbers[i++] = handCardCount;
            numbers[i++] = spellStackCount;
            for(int j = 0; j < handCardCount; j++)
                numbers[i++] = handCards[j].index;

            for(int j = 0; j < spellStackCount; j++)
            {
                numbers[i++] = spellStacks[j].index;
                numbers[i++] = spellStacks[j].count;
            }

            // The equipment slots are always written. resetGame or loadGame must have filled all
            // four first.
            for(int j = 0; j < 4; j++)
                numbers[i++] = equipSlots[j].index;

        } else
        {
            numbers[i++] = savedMap;
        }
        saveToRecordStore(numbers, numbers.length);
    }

    public void loadGame(boolean loadMap)
    {
        int i = 0;
        int numbers[] = new int[100];
        loadFromRecordStore(numbers, numbers.length);
        // Any first value other than 1, such as the zeroed record made on first run, leaves every
        // field as it was.
        if(numbers[i++] != 1)
            return;
        // Any stored value other than 2 reads as on, so a zeroed record means music and sound are
        // on.
        musicOn = numbers[i++] != 2;
        soundOn = numbers[i++] != 2;
        savedMap = numbers[i++];
        // The title only wants the header, so the rest of the record is read only when continuing.
        if(!loadMap)
            return;
        mode = numbers[i++];
        endingVariant = numbers[i++];
        cameraX = numbers[i++];
        cameraY = numbers[i++];
        playerCount = numbers[i++];
        players[0] = new Monster();
        players[1] = new Monster();
        for(int j = 0; j < switchActive.length; j++)
            switchActive[j] = numbers[i++];

        for(int j = 0; j < 2; j++)
        {
            players[j].id = numbers[i++];
            players[j].constitution = numbers[i++];
            players[j].strength = numbers[i++];
            players[j].spirit = numbers[i++];
            players[j].life = numbers[i++];
            players[j].level = numbers[i++];
            players[j].money = numbers[i++];
            // Rebuilds the long from its two ints. The low half is masked so it is not
            // sign-extended: 1 and 705032704 give back 5000000000.
            players[j].exp = ((long)numbers[i++] << 32) + ((long)numbers[i++] & 0xffffffffL);
            players[j].nextExp = ((long)numbers[i++] << 32) + ((long)numbers[i++] & 0xffffffffL);
            players[j].facing = numbers[i++];
            players[j].tileX = numbers[i++];
            players[j].tileY = numbers[i++];
        }

        handCardCount = numbers[i++];
        spellStackCount = numbers[i++];
        for(int j = 0; j < handCardCount; j++)
            handCards[j] = new Card(numbers[i++], EQUIPMENT_TABLE);

        for(int j = 0; j < spellStackCount; j++)
        {
            spellStacks[j] = new Segment(numbers[i++], ITEM_PRICE_TABLE);
            spellStacks[j].count = numbers[i++];
        }

        for(int j = 0; j < 4; j++)
            equipSlots[j] = new Card(numbers[i++], EQUIPMENT_TABLE);

        // These stats are not stored but rebuilt with the same formulas as resetGame. Integer
        // division applies, so constitution 5 gives defense 7.
        players[0].attack = players[0].strength * 2;
        players[0].magic = players[0].spirit * 2;
        players[0].defense = players[0].constitution * 3 / 2;
        players[0].evasion = players[0].spirit * 3 / 2;
        players[1].attack = players[1].strength * 2;
        players[1].magic = players[1].spirit * 2;
        players[1].defense = players[1].constitution * 3 / 2;
        players[1].evasion = players[1].spirit * 3 / 2;
        // Equipment bonuses come from equipSlots, which must be rebuilt before this call.
        calPlayerStats();
        loadSpriteGroup(1);
        // TileX and tileY are multiplied by 16, the unit also used to size viewCols, so tileX 29
        // gives 464.
        players[0].pixelX = players[0].tileX * 16;
        players[0].pixelY = players[0].tileY * 16;
        // Map and tile group follow the restored mode, so the camera and positions line up with
        // what is drawn.
        loadMap(mode);
        loadTextGroup(mode);
        if(mode != MODE_MAZE)
        {
            // Rounding up covers partial tiles: 176 / 16 gives 11 columns and 186 / 16 gives 12
            // rows.
            viewCols = mapWidth / 16 + (mapWidth % 16 != 0 ? 1 : 0);
            viewRows = mapHeight / 16 + (mapHeight % 16 != 0 ? 1 : 0);
        }
        screenState = 4;
        encounterSteps = 0;
        walkStep = 4;
        dirty = true;
        paused = false;
    }

    /**
     * Builds a new game: one player, the starting equipment, base stats, 300 money, five of spell
     * 4 and one of spell 6, and all switches active.
     */
    public void resetGame()
    {
        playerCount = 1;
        loadSpriteGroup(1);
        endingVariant = 0;
        handCardCount = 0;
        spellStackCount = 0;
        // Each slot starts with the first card of the range it accepts: slot 0 takes cards 4 to 7,
        // slot 1 12 to 15, slot 2 0 to 3, slot 3 8 to 11.
        equipSlots[0] = new Card(4, EQUIPMENT_TABLE);
        equipSlots[1] = new Card(12, EQUIPMENT_TABLE);
        equipSlots[2] = new Card(0, EQUIPMENT_TABLE);
        equipSlots[3] = new Card(8, EQUIPMENT_TABLE);
        for(int i = 0; i < 2; i++)
        {
            players[i] = new Monster(i, initialStats);
            players[i].life = players[i].constitution * 2;
            players[i].attack = players[i].strength * 2;
            players[i].magic = players[i].spirit * 2;
            players[i].defense = players[i].constitution * 3 / 2;
            players[i].evasion = players[i].spirit * 3 / 2;
            // A level of 1 gives nextExp 100, and each further point adds 50.
            players[i].nextExp = 100 + 50 * (players[i].level - 1);
        }

        calPlayerStats();
        // The camera starts at tile (25, 0) and the player at tile (29, 6) facing up, the spot
        // checkStageTriggers watches.
        cameraStart[0] = 25;
        cameraStart[1] = 0;
        startTile[0] = 29;
        startTile[1] = 6;
        players[0].facing = 3;
        players[0].money = 300;
        // The first addSpell(4) creates a stack and the next four add to it, giving a count of 5.
        for(int i = 0; i < 5; i++)
            addSpell(4);

        addSpell(6);
        for(int i = 0; i < switchActive.length; i++)
            switchActive[i] = 1;

    }

    /**
     * Places the player and camera from startTile and cameraStart, loads the current map and
     * returns to walking. The maze also sizes the view to the whole screen, places walkers and
     * pick-ups, resets the bomb and plays scene 2, which leaves state 3 in place of 4.
     */
    public void startStage()
    {
        players[0].tileX = startTile[0];
        players[0].tileY = startTile[1];
        // Pixel positions always start tile-aligned. movePlayer relies on that to finish each step
        // exactly on a tile.
        players[0].pixelX = players[0].tileX * 16;
        players[0].pixelY = players[0].tileY * 16;
        cameraX = cameraStart[0];
        cameraY = cameraStart[1];
        loadMap(mode);
        loadTextGroup(mode);
        screenState = 4;
        encounterSteps = 0;
        dirty = true;
        paused = false;
        if(mode != MODE_MAZE)
        {
            viewCols = mapWidth / 16 + (mapWidth % 16 != 0 ? 1 : 0);
            viewRows = mapHeight / 16 + (mapHeight % 16 != 0 ? 1 : 0);
        } else
        {
            // The maze uses the full 176 by 208 screen: 11 columns by 13 rows.
            viewCols = screenWidth / 16 + (screenWidth % 16 != 0 ? 1 : 0);
            viewRows = screenHeight / 16 + (screenHeight % 16 != 0 ? 1 : 0);
            // buildLevel reads board, so the map must already be loaded.
            buildLevel();
            blastRange = 2;
            blastPhase = 0;
            loadScene(2);
        }
        clearInput();
    }


    public void checkEventZones()
    {
        boolean triggered = false;
        for(int i = 0; i < eventZones.length; i++)
        {
            // Row layout: [0] current mode, [1] target mode, [2] required facing (negative means
            // any), [3..4] tileX range, [5..6] tileY range, [7] new facing, [8..9] start tileX and
            // tileY, [10..11] camera start. && binds tighter than ||, so the facing test applies
            // only when [2] is non-negative.
            if(mode != eventZones[i][0] || players[0].facing != eventZones[i][2] && eventZones[i][2] >= 0 || players[0].tileX < eventZones[i][3] || players[0].tileX > eventZones[i][4] || players[0].tileY < eventZones[i][5] || players[0].tileY > eventZones[i][6])
                continue;
            // Going from the forest to the maze is allowed only while endingVariant is 1. Every
            // other zone always passes.
            if(mode != MODE_FOREST || eventZones[i][1] != 1 || endingVariant == 1)
            {
                // Leaving mode 1 for mode 2 while endingVariant is 1 advances it to 2, resets
                // walkStep to 4 and switches the music.
                if(mode == MODE_MAZE && eventZones[i][1] == 2 && endingVariant == 1)
                {
                    endingVariant = 2;
                    walkStep = 4;
                    stopMusic();
                    setMusic(0);
                }
                if(mode == MODE_FOREST && eventZones[i][1] == 1)
                {
                    stopMusic();
                    setMusic(1);
                }
                // Only start data is recorded here. State 7 runs startStage on the next frame to
                // load the new map.
                mode = eventZones[i][1];
                players[0].facing = eventZones[i][7];
                cameraStart[0] = eventZones[i][10];
                cameraStart[1] = eventZones[i][11];
                startTile[0] = eventZones[i][8];
                startTile[1] = eventZones[i][9];
                triggered = true;
            }
            // only the first matching zone is considered
            break;
        }

        if(triggered)
        {
            screenState = 7;
            // Every zone change also resets the encounter chance to its lowest value.
            encounterChance = 30;
        }
    }

    public void buildLevel()
    {
        walkerCount = 0;
        pickupCount = 0;
        walkers = new Slot[10];
        pickups = new Rect[5];
        // i runs over rows and j over columns, so a cell is compared with tileY as its row and
        // tileX as its column. board must be at least MAP_SIZES[mode] in both dimensions.
        for(int i = 0; i < MAP_SIZES[mode][0]; i++)
        {
            for(int j = 0; j < MAP_SIZES[mode][1]; j++)
                if(board[i][j] == 0 && (Math.abs(i - players[0].tileY) > 3 || Math.abs(j - players[0].tileX) > 3) && walkerCount < walkers.length)
                {
                    walkers[walkerCount] = new Slot();
                    walkers[walkerCount].tileX = j;
                    walkers[walkerCount].tileY = i;
                    walkers[walkerCount].alive = true;
                    // dir cycles 0, 1, 2, 3 in placement order.
                    walkers[walkerCount].dir = walkerCount % 4;
                    walkers[walkerCount].pixelX = walkers[walkerCount].tileX * 16;
                    walkers[walkerCount].pixelY = walkers[walkerCount].tileY * 16;
                    walkerCount++;
                    // After each placement the scan jumps ahead a row and a random number of
                    // columns to spread walkers out. The row jump takes effect for the rest of the
                    // current column pass.
                    if(i < MAP_SIZES[mode][0] - 2)
                        i++;
                    if(j < MAP_SIZES[mode][1] - 4)
                        j += randomInt(4);
                } else
                if(board[i][j] > 0 && pickupCount < pickups.length && j * i > 50 && j != eventZones[mode][0] && i != eventZones[mode][1])
                {
                    pickups[pickupCount] = new Rect();
                    pickups[pickupCount].x = j;
                    pickups[pickupCount].y = i;
                    pickups[pickupCount].state = 0;
                    // Only the fourth pick-up placed gets kind 1.
                    pickups[pickupCount].kind = pickupCount != 3 ? 0 : 1;
                    pickupCount++;
                }
        }
    }

	/**
	 * Each live walker moves one pixel per frame in its direction, and its tile is refreshed from
	 * its pixel position first. A blocked walker snaps back to that tile and picks a random
	 * direction. One that gets within 16 pixels of the player's collision cell, a tile below the
	 * sprite's pixelY, sets player 0's life to 0, which updatePlayer turns into the defeat screen.
	 */
	public void moveEnemies() //敌人运动
	{
		for (int enemy = 0; enemy < walkerCount; enemy++) 
		{
			if (walkers[enemy].alive) 
			{
				walkers[enemy].tileX = walkers[enemy].pixelX / 16;
				walkers[enemy].tileY = walkers[enemy].pixelY / 16;
				switch (walkers[enemy].dir) 
				{
				case 0:
					walkers[enemy].pixelY++;
					break;
				case 1:
					walkers[enemy].pixelX++;
					break;
				case 2:
					walkers[enemy].pixelX--;
					break;
				case 3:
					walkers[enemy].pixelY--;
					break;
				default:
					break;
				}
				if (!canEnemyMove(enemy)) 
				{
					walkers[enemy].pixelX = walkers[enemy].tileX * 16;
					walkers[enemy].pixelY = walkers[enemy].tileY * 16;
					walkers[enemy].dir = randomInt(4);
				}
				if (Math.abs(walkers[enemy].pixelX - players[0].pixelX) < 16 && Math.abs(walkers[enemy].pixelY - (players[0].pixelY + 16)) < 16) 
				{
					players[0].life = 0;
				}
			}
		}
	}
	 
	/**
	 * Rejects moves off the map edges, then checks the cell being entered. Moving right or down
	 * rounds the pixel up and moving left or up rounds it down. Example: at pixelX 33, moving
	 * right tests column 3 and moving left tests column 2.
	 */
	public boolean canEnemyMove(int walker) 
	{
		if (walkers[walker].pixelX >= 16 * (MAP_SIZES[mode][1] - 1) && walkers[walker].dir == 1) {
			return false;	//边界
		}
		if (walkers[walker].pixelY >= 16 * (MAP_SIZES[mode][0] - 1) && walkers[walker].dir == 0) {
			return false;
		}
		if (walkers[walker].pixelX <= 0 && walkers[walker].dir == 2) {
			return false;
		}
		if (walkers[walker].pixelY <= 0 && walkers[walker].dir == 3) {
			return false;
		}
		int col = walkers[walker].pixelX / 16 + (walkers[walker].pixelX % 16 > 0 ? 1	: 0);
		int row = walkers[walker].pixelY / 16 	+ (walkers[walker].pixelY % 16 > 0 ? 1 : 0);
		if (walkers[walker].dir == 2) {
			col = walkers[walker].pixelX / 16;
		}
		if (walkers[walker].dir == 3) {
			row = walkers[walker].pixelY / 16;
		}
		if (board[row][col] > 0) {
			return false;
		}
		return true;
	}

	/**
	 * Walkers are drawn relative to the camera and skipped once fully off screen. In the maze the
	 * two frames are images 85 and 86.
	 */
	public void drawEnemies() 
	{
		for (int walker = 0; walker < walkerCount; walker++) 
		{
			int x = walkers[walker].pixelX - cameraX * 16;
			int y = walkers[walker].pixelY - cameraY * 16;
			if (walkers[walker].alive && x <= screenWidth && x >= -16&& y <= screenHeight && y >= -16) 
			{
				// The two enemy frames alternate every 500 ms of currentTime.
				if (currentTime % 1000 > 500)//怪物动画间隔
				{
					walkers[walker].frame = 
							(LEVEL_IMAGE_OFFSETS[mode][0] + 14);
				} 
				else 
				{
					walkers[walker].frame = 
							(LEVEL_IMAGE_OFFSETS[mode][0] + 15);
				}
				graphics.drawImage(images[walkers[walker].frame], x, y, 0);
			}
		}
	}

	/**
	 * The blast goes through phases 1 to 4 timed from stateStartTime: the fuse at 1500 ms, ray lengths
	 * fixed at 3000 ms, hits checked until 3500 ms, then the map is changed and the phase returns
	 * to 0.
	 */
	public void updateBlast() 
	{
		// Phase 1 (fuse) switches to phase 2 after 1.5 s.
		if (blastPhase == 1 && currentTime > stateStartTime + 1500)
		{
			blastPhase = 2;
		}
		if (blastPhase == 2 && currentTime > stateStartTime + 3000)
		 //爆炸时长
		{	
			// setMusic ignores ids above 1, so this call leaves the current music untouched.
			setMusic(5); //爆炸音效
			blastPhase = 3;
			for (int i = 0; i < blastReach.length; i++)
			{	
				blastReach[i] = 0;
			}
			// Each ray grows until it meets its first non-zero board tile. That tile is counted, and
			// its flag then stops the ray. With blastRange 2, an empty tile then a wall downward gives
			// blastReach[0] 2. blastReach holds down, right, left and up at indices 0 to 3.
			boolean upOpen = true, downOpen = true, leftOpen = true, rightOpen = true;
			for (int j = 0; j < blastRange; j++) 
			{
				if (blastY - (j + 1) >= 0) 
				{	
				
					if (board[blastY - (j + 1)][blastX] == 0) 
					{
						if (upOpen) 
						{
							blastReach[3] = j + 1;
						}
					} 
					else 
					{
						if (upOpen) 
						{
							blastReach[3] = j + 1;
							upOpen = false;
						}
						
					}
				}
				if (blastY + (j + 1) < MAP_SIZES[mode][0])
				{
					if (board[blastY + (j + 1)][blastX] == 0) 
					{
						if (downOpen) 
						{
							blastReach[0] = j + 1;
						}
					} 
					else 
					{
						if (downOpen) 
						{
							blastReach[0] = j + 1;
							downOpen = false;
						}
					}
				}
				if (blastX - (j + 1)>= 0) 
				{
					if (board[blastY][blastX - (j + 1)] == 0) {
						if (leftOpen) 
						{
							blastReach[2] = j + 1;
						}
					} 
					else 
					{
						if (leftOpen) 
						{
							blastReach[2] = j + 1;
							leftOpen = false;
						}
					}
				}
				if (blastX + (j + 1) < MAP_SIZES[mode][1]) 
				{
					if (board[blastY][blastX + (j + 1)] == 0) {
						if (rightOpen) 
						{
							blastReach[1] = j + 1;
						}
					} 
					else 
					{
						if (rightOpen) 
						{
							blastReach[1] = j + 1;
							rightOpen = false;
						}
					}
				}
			}
		}
		//判断爆炸与主角、怪坐标是否相交
		if (blastPhase == 3) 
		{
			if (currentTime > stateStartTime + 3500) 
			{
				blastPhase = 4;
			}
			// The player is tested by its collision cell, rounded up and one row below tileY, the
			// same cell the bomb was placed on.
			int tileX = players[0].pixelX / 16 	+ (players[0].pixelX % 16 > 0 ? 1 : 0);
			int tileY = players[0].pixelY / 16 	+ (players[0].pixelY % 16 > 0 ? 1 : 0) + 1;
			if (players[0].pixelX + 16 > (blastX - blastReach[2]) * 16 
					&& players[0].pixelX < (blastX + blastReach[1] + 1) * 16 
					&& tileY == blastY 
					|| players[0].pixelY + 32 > (blastY - blastReach[3]) * 16 
					&& players[0].pixelY + 16 < (blastY + blastReach[0] + 1) * 16 
					&& tileX == blastX) 
			{
				players[0].life = 0;			
			}
			for (int i = 0; i < walkerCount; i++) 
			{
				int x = walkers[i].tileX;
				int y = walkers[i].tileY;
				if (walkers[i].alive) 
				{
					// Walkers are rounded to the nearest tile: a remainder above 8 pixels counts
					// as the next tile.
					x = (walkers[i].pixelX / 16 + (walkers[i].pixelX % 16 > 8 ? 1 : 0));
					y = (walkers[i].pixelY / 16 + (walkers[i].pixelY % 16 > 8 ? 1 : 0));
				}
				if (walkers[i].alive
						&& walkers[i].pixelX + 16 > (blastX - blastReach[2]) * 16 
						&& walkers[i].pixelX < (blastX + blastReach[1] + 1) * 16 
						&& y == blastY 
						||walkers[i].pixelY + 16 > (blastY - blastReach[3]) * 16 
						&& walkers[i].pixelY < (blastY + blastReach[0] + 1) * 16 
						&& x == blastX) 
				{
					walkers[i].alive = false;
				}
			}
		}
		//爆炸动画结束后，修改地图
		if (blastPhase == 4) 
		{
			// Every tile a ray reached is cleared in both grids, so the blocking cell that stopped
			// a ray becomes floor.
			for (int i = 0; i < blastRange; i++) 
			{
				if (blastReach[1] > i)
				{
					if (blastX + (i + 1) < MAP_SIZES[mode][1]) 
					{
						mapData[blastY][blastX + (i + 1)] = 0;
						board[blastY][blastX + (i + 1)] = 0;
					}
				}
				if (blastReach[0] > i) 
				{
					if (blastY + (i + 1) < MAP_SIZES[mode][0]) 
					{
						mapData[blastY + (i + 1)][blastX] = 0;
						board[blastY + (i + 1)][blastX] = 0;
					}
				}
				if (blastReach[2] > i) 
				{
					if (blastX - (i + 1) >= 0) 
					{	
						mapData[blastY][blastX - (i + 1)] = 0;
						board[blastY][blastX - (i + 1)] = 0;
					}
				}
				if (blastReach[3] > i) 
				{
					if (blastY - (i + 1) >= 0) 
					{
						mapData[blastY - (i + 1)][blastX] = 0;    
						board[blastY - (i + 1)][blastX] = 0;
					}
				}
				
			}
			//被炸开的格子中的道具显现
			for (int i = 0; i < pickupCount; i++) 
			{
				if (mapData[pickups[i].y][pickups[i].x] == 0 && pickups[i].state == 0) 
				{
					pickups[i].state = 1;
				}
			}
			dirty = true;
			blastPhase = 0;
		}	
	}

	/**
	 * Fuse frames are base + 5 and + 6, the centre is + 7, ray bodies + 9 vertical and + 8
	 * horizontal, and the ends + 10 up, + 12 down, + 13 left and + 11 right, each end drawn over
	 * the last body tile.
	 */
	public void drawBlast() 
	{
		int dstX = (blastX - cameraX) * 16;
		int dstY = (blastY - cameraY) * 16;
		switch (blastPhase) 
		{
		case 0:
			break;
		case 1:
			graphics.drawImage(images[(LEVEL_IMAGE_OFFSETS[mode][0] + 5)], dstX, dstY, 0);
			break;
		case 2:
			graphics.drawImage(images[(LEVEL_IMAGE_OFFSETS[mode][0] + 6)], dstX, dstY, 0);
			break;
		case 3:
			graphics.drawImage(images[(LEVEL_IMAGE_OFFSETS[mode][0] + 7)], dstX, dstY, 0);
			for (int i = 0; i < blastReach[3]; i++) 
			{
				graphics.drawImage(images[(LEVEL_IMAGE_OFFSETS[mode][0] + 9)], dstX,	dstY - (i + 1) * 16, 0);
				if (i == blastReach[3] - 1) 
				{
					graphics.drawImage(images[(LEVEL_IMAGE_OFFSETS[mode][0] + 10)],
							dstX, dstY - (i + 1) * 16, 0);
				}
			}
			for (int i = 0; i < blastReach[0]; i++) 
			{
				graphics.drawImage(images[(LEVEL_IMAGE_OFFSETS[mode][0] + 9)], dstX,	dstY + (i + 1) * 16, 0);
				if (i == blastReach[0] - 1) 
				{
					graphics.drawImage(images[(LEVEL_IMAGE_OFFSETS[mode][0] + 12)],
							dstX, dstY + (i + 1) * 16, 0);
				}
			}
			for (int i = 0; i < blastReach[2]; i++) 
			{
				graphics.drawImage(images[(LEVEL_IMAGE_OFFSETS[mode][0] + 8)],
						dstX - (i + 1) * 16, dstY, 0);
				if (i == blastReach[2] - 1) 
				{
					graphics.drawImage(images[(LEVEL_IMAGE_OFFSETS[mode][0] + 13)],
							dstX - (i + 1) * 16, dstY, 0);
				}
			}
			for (int i = 0; i < blastReach[1]; i++) 
			{
				graphics.drawImage(images[(LEVEL_IMAGE_OFFSETS[mode][0] + 8)],
						dstX + (i + 1) * 16, dstY, 0);
				if (i == blastReach[1] - 1) 
				{
					graphics.drawImage(images[(LEVEL_IMAGE_OFFSETS[mode][0] + 11)], dstX
							+ (i + 1) * 16, dstY, 0);
				}
			}
			break;
		}
	}

	/**
	 * A pick-up shows only while revealed and its cell is clear. Both kinds are centred using
	 * image 88's size, which in the maze (base 71) is the kind 1 image.
	 */
	public void drawItems() //画道具
	{
		for (int i = 0; i < pickupCount; i++) {
			if (mapData[pickups[i].y][pickups[i].x] == 0 && pickups[i].state == 1) {
				graphics.drawImage(
						images[LEVEL_IMAGE_OFFSETS[mode][0] + 16 + pickups[i].kind],
						(pickups[i].x - cameraX) * 16 + (16 - getTileWidth(88)) / 2,
						(pickups[i].y - cameraY) * 16 + (16 - getTileHeight(88)) / 2,
						0);
			}
		}
	}

	/**
	 * 主角移动相关处理
	 * 
	 * @return 主角死亡或放下炸弹时为false
	 */
	public boolean updatePlayer() 
	{
		//死了
		if (players[0].life == 0) 
		{
			// Walkers and blasts set life to 0 directly, and this check turns that into the defeat
			// screen.
			screenState = 11;
			stopMusic();
			loadImages(137, 1);
			return false;
		}
		//放炸弹
		if (mode == MODE_MAZE && blastPhase == 0 && !eventPending) 
		{	
			if (0 != (keysPressed & KEY_FIRE)) 
			{
				// The bomb goes on the player's collision cell, one row below tileY.
				blastX = players[0].tileX;
				blastY = players[0].tileY + 1;
				
				blastPhase = 1;
				stateStartTime = currentTime;
				// Placing a bomb uses up the frame, so there is no movement on it.
				return false;
			}
		}	
		// A direction key only starts a step when none is in progress. The facing then holds until
		// the step ends. Up is checked first, then down, left and right.
		if ((KEYS_UP & keysHeld) != 0) //向上
		{			
			if (!eventPending)
			{
				players[0].facing = 3; 
				eventPending = true;
			}
		} 
		else if ((KEYS_DOWN & keysHeld) != 0) //向下
		{
			if (!eventPending) 
			{
				players[0].facing = 0;
				eventPending = true;
				
			}
		} 
		else if ((KEYS_LEFT & keysHeld) != 0) //向左
		{
			if (!eventPending) 
			{
				players[0].facing = 2;
				eventPending = true;
			}
		} 
		else if ((KEYS_RIGHT & keysHeld) != 0) //向右
		{
			if (!eventPending) {
				players[0].facing = 1;
				eventPending = true;
			}
		}		
		// The step is taken first and then checked. If it is blocked, the player snaps back to its
		// tile and canPlayerMove has already ended the step.
		movePlayer();
		if (!canPlayerMove()) 
		{
			players[0].pixelX = players[0].tileX * 16;
			players[0].pixelY = players[0].tileY * 16;
		} 
		else 
		{
			scrollView(); //移动镜头
		}
		return true;
	}

	/**
	 * Advances an ongoing step by walkStep pixels. When both axes land on a tile boundary, it
	 * updates the tile, collects pick-ups, checks event zones and counts the step.
	 */
	public void movePlayer() 
	{
		if (eventPending) 
		{
			if (mode == MODE_FOREST) 
			{
				//碰撞开关
				for (int i = 0; i < switchActive.length; i++) 
				{
					//判断主角是否面朝开关且紧邻
					if (switchActive[i] == 1
							&& ((players[0].tileX == SWITCH_POSITIONS[4 + i][0]
							&& players[0].tileY == SWITCH_POSITIONS[4 + i][1] 
							&& players[0].facing == 3)
								||(players[0].tileX == SWITCH_POSITIONS[4 + i][0] - 1
								&& players[0].tileY == SWITCH_POSITIONS[4 + i][1] - 1 
								&& players[0].facing == 1)
									
									||(players[0].tileX == SWITCH_POSITIONS[4 + i][0] + 1
									&& players[0].tileY == SWITCH_POSITIONS[4 + i][1] - 1 
									&& players[0].facing == 2)
										
										||(players[0].tileX == SWITCH_POSITIONS[4 + i][0]
										&& players[0].tileY == SWITCH_POSITIONS[4 + i][1] - 2
										&& players[0].facing == 0))) 
					{
						// Scene 10 gives money, and the switch is used up. The step is abandoned,
						// so the player does not move this frame.
						loadScene(10);
						switchActive[i] = 0;
						eventPending = false;
						return;
					}
				}
			}
			if (players[0].facing == 3) //向上
			{
				players[0].pixelY -= walkStep;
			}
			if (players[0].facing == 0) 
			{
				players[0].pixelY += walkStep;
			}
			if (players[0].facing == 2) 
			{	 //向左
				players[0].pixelX -= walkStep;
			}
			if (players[0].facing == 1) {
				players[0].pixelX += walkStep;
			}

			// The tile position updates only when both axes are aligned, so walkStep must divide 16 (4 or
			// 8 here) or the step never finishes and eventPending stays set.
			if (players[0].pixelY % 16 == 0 && players[0].pixelX % 16 == 0) {
				//当移动到格子上，重合
				players[0].tileX = players[0].pixelX / 16;
				players[0].tileY = players[0].pixelY / 16;
				//判断拾取道具
				if (mode == MODE_MAZE) {
					for (int i = 0; i < pickupCount; i++) 
					{	
						// A pick-up is taken when the player's collision cell, one row below
						// tileY, lands on it after a blast has revealed it.
						if (players[0].tileX == pickups[i].x
								&& players[0].tileY + 1 == pickups[i].y
								&& pickups[i].state == 1) {
							if (pickups[i].kind == 0) {
								// Kind 0 lengthens the rays by one tile, and kind 1 doubles the
								// walking speed to 8 pixels.
								blastRange++;
							}
							else 
							{
								walkStep = 8;
							}
							pickups[i].state = 2;
						}
					}
				}
				// Zones are tested only on a finished step, so a zone takes effect when the player
				// stands fully on it.
				checkEventZones();
				encounterSteps++;
				eventPending = false;
			}
		}
	}

	/**
	 * Checks the collision cell being entered, which is one row below the sprite's tile, and
	 * rounds up so a partial step counts as entering. Moving left or up rounds down instead.
	 * Example: moving right with walkStep 4 from pixelX 32 reaches 36 and tests column 3.
	 */
	public boolean canPlayerMove() 
	{
		int nx = players[0].pixelX / 16 + (players[0].pixelX % 16 > 0 ? 1 : 0) ;
		int ny = players[0].pixelY / 16	 + (players[0].pixelY % 16 > 0 ? 1 : 0)  + 1;
		if (eventPending) 
		{
			if (nx > MAP_SIZES[mode][1] - 1) 
			{
				eventPending = false;
				return false;
			}
			if (ny > MAP_SIZES[mode][0] - 1) 
			{
				eventPending = false;
				return false;
			}
			if (players[0].pixelX < 0 && players[0].facing == 2) 
			{
				eventPending = false;
				return false;
			}
			if (players[0].pixelY < 0 && players[0].facing == 3) 
			{
				eventPending = false;
				return false;
			}
			if (players[0].facing == 2 && players[0].pixelX % 16 > 0) 
			{
				nx--;
			}
			if (players[0].facing == 3 && players[0].pixelY % 16 > 0) 
			{
				ny--;
			}
			if (board[ny][nx] > 0)//当目前坐标无法移动时，取消
			{						
				eventPending = false;
				return false;
			}
		}
		return true;
	}

	public void scrollView()
	{
		boolean scrolled = false;
		// The camera jumps by half the screen minus one tile and is then clamped to the map; with
		// viewRows 10 that is 4 rows. When a map is smaller than the screen the bound is negative,
		// so it never scrolls.
		if (players[0].facing == 3 && cameraY > 0 
				&& players[0].pixelY - cameraY * 16 + 16 < 64) 
		{
			// The camera moves about half a screen at once. With the town view of 11 by 12 tiles,
			// that is 4 columns or 5 rows.
			cameraY -= viewRows / 2 - 1;
			if (cameraY < 0) {
				cameraY = 0;
			}
			scrolled = true;
		}
		if (players[0].facing == 0 
				&& cameraY < MAP_SIZES[mode][0] - viewRows
				&& players[0].pixelY - cameraY * 16 + 32 > (viewRows - 3) * 16) 
		{
			cameraY += viewRows / 2 - 1;
			if (cameraY > MAP_SIZES[mode][0] - viewRows) 
			{
				cameraY = MAP_SIZES[mode][0] - viewRows;
			}
			scrolled = true;
		}
		if (players[0].facing == 2 && cameraX > 0
				&& players[0].pixelX - cameraX * 16 < 48) 
		{	
			cameraX -= viewCols / 2 - 1;
			if (cameraX < 0)
			{
				cameraX = 0;
			}
			scrolled = true;
		}
		if (players[0].facing == 1 
				&& cameraX < MAP_SIZES[mode][1] - viewCols 
				&& players[0].pixelX - cameraX * 16 + 16 > (viewCols - 3) * 16) 
		{
			cameraX += viewCols / 2 - 1;
			if (cameraX > MAP_SIZES[mode][1] - viewCols) 
			{
				cameraX = MAP_SIZES[mode][1] - viewCols;
			}
			scrolled = true;
		}
		if (scrolled) 
		{
			// A scroll snaps the player to its tile and ends the step, so the next step starts
			// cleanly from the new view.
			players[0].pixelX = players[0].tileX * 16;
			players[0].pixelY = players[0].tileY * 16;
			eventPending = false;
			dirty = true;
			pause(30);
		}
	}
	
	/**
	 * The walking frame flips only when the position changed since the last draw, so a standing
	 * player keeps one frame. The sprite is image 32 + facing * 2 + walkFrame: facing 3 uses 38 or
	 * 39.
	 */
	public void drawPlayer() 
	{
		if (lastPlayerX != players[0].pixelX
				|| lastPlayerY != players[0].pixelY) 
		{
			walkFrame++;
			walkFrame %= 2;
		}
		lastPlayerX = players[0].pixelX;
		lastPlayerY = players[0].pixelY;
		graphics.drawImage(images[(PLAYER_IMAGE_OFFSETS[1][0] + players[0].facing * 2 + walkFrame)], players[0].pixelX - cameraX * 16,
				players[0].pixelY - cameraY * 16, 0);
	}

    /**
     * Paints the current state into backImage. run draws the menu and pause overlays over it
     * afterwards.
     */
    public void drawScreen() {
        // 设置绘制的字体
        graphics.setFont(font);

        switch (screenState) {
            case -1:
                // splash images shown one after another
                setColor(graphics, 0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // The splash shows images 135, then 134 from 2.5 s, then 136 from 6 s, on black.
                // update moves on at 7.5 s.
                if (currentTime <= stateStartTime + 2500L) {
                    graphics.drawImage(images[135], (screenWidth - getTileWidth(135)) / 2,
                            (screenHeight - getTileHeight(135)) / 2, 0);
                } else if (currentTime <= stateStartTime + 6000L) {
                    graphics.drawImage(images[134], (screenWidth - getTileWidth(134)) / 2,
                            (screenHeight - getTileHeight(134)) / 2, 0);
                } else {
                    graphics.drawImage(images[136], (screenWidth - getTileWidth(136)) / 2,
                            (screenHeight - getTileHeight(136)) / 2, 0);
                }
                if (currentTime > stateStartTime + 7500L) {
                }
                break;

            case 0:
                // 1. 填充背景
                setColor(graphics, 1);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // 2. 设置文字颜色
                setColor(graphics, 0);
                // 3. 绘制字符串
                graphics.drawString("请稍候...",
                        (screenWidth - getStringWidth("请稍候...")) / 2,
                        screenHeight / 2 - lineHeight, 0);
                break;

            case 1: {
                // 1. 绘制外框
                drawBorders(0);
                // The title image and six rows of panels are centred together: each row is one
                // label image plus 6 pixels high, with 1 pixel between rows.
                int titleX = (screenWidth - getTileWidth(8)) / 2;
                int titleY = (screenHeight - getTileHeight(8)
                        - (getTileHeight(9) + 6) * 6 - 4 - lineHeight) / 2;
                graphics.drawImage(images[8], titleX, titleY, 0);
                int itemWidth = getTileWidth(9) + getTileWidth(7) * 2 + 6 + 8;
                int itemHeight = getTileHeight(7) + 6;
                int itemX = (screenWidth - itemWidth) / 2;
                int itemTop = titleY + getTileHeight(8);
                // first six: selected labels, last six: unselected labels
                int[] labelImages = {9, 11, 138, 13, 140, 15, 10, 12, 139,
                        14, 141, 16};
                for (int i = 0; i < 6; i++) {
                    if (drawPanel(itemX, itemTop + itemHeight * i + 1 * (i + 1), itemWidth, itemHeight, 100, 0)) {
                        if (menuCursor == i) {
                            // labelImages[i] is the selected label and labelImages[6 + i] the unselected
                            // one. For example, row 2 uses 138 when selected and 139 otherwise.
                            graphics.drawImage(images[labelImages[i]], itemX + 3 + 4 + getTileWidth(7), itemTop + itemHeight * i + 1 * (i + 1) + 3, 0);
                            graphics.drawImage(images[7], itemX + 3 + 2, itemTop + itemHeight * i + 1 * (i + 1) + 3, 0);
                            graphics.drawImage(images[7], itemX + itemWidth - getTileWidth(7) - 3 - 2, itemTop + itemHeight * i + 1 * (i + 1) + 3, 0);
                        } else {
                            graphics.drawImage(images[labelImages[6 + i]], itemX + 3 + 4 + getTileWidth(7), itemTop + itemHeight * i + 1 * (i + 1) + 3, 0);
                        }
                    }
                }
                setColor(graphics, 5);
                graphics.drawString("选择", 12, screenHeight - lineHeight, 0);
                graphics.drawString("退出", screenWidth - 12
                        - getStringWidth("退出"), screenHeight - lineHeight, 0);
                break;
            }

            case 2:
                drawBorders(0);
                drawLoadingBar();
                break;

            case 3:
            case 4:
            case 5:
                // Script, walking and slot-bar states share the map view. drawDialogue shows text
                // only while a script instruction is running.
                drawMap();
                // In mode 1, the blast, walkers and pickups are drawn before the player so the player
                // appears on top. In other modes, the borders and card slots are drawn last, over
                // the player.
                if (mode == MODE_MAZE) {
                    drawBlast();
                    drawEnemies();
                    drawItems();
                    drawPlayer();
                } else {
                    drawPlayer();
                    drawBorders(1);
                    drawSlotBar();
                }
                drawDialogue();
                break;

            case 6: {
                // 1. 绘制外框
                drawBorders(0);
                // 2. 设置文字颜色
                setColor(graphics, 0);
                // 3. 绘制字符串
                int x = (screenWidth - charWidth * 8) / 2;
                int y = (screenHeight - lineHeight * 9) / 2;
                String pageText = "";
                String pageInfo = "";
                if (subState == 1) {
                    // Help pages are grouped by titlePage: 0–2, 3, 4–5, and everything after.
                    // titlePage must be a valid index into helpTexts.
                    if (titlePage >= 0 && titlePage < 3) {
                        pageInfo = "故事背景";
                    } else if (titlePage == 3) {
                        pageInfo = "操作指南";
                    } else if (titlePage == 4 || titlePage == 5) {
                        pageInfo = "技能介绍";
                    } else {
                        pageInfo = "客户服务";
                    }
                    // The page counter is 1-based: titlePage 0 of 7 pages reads "<<  1/7  >>".
                    pageText = "<<  " + (titlePage + 1) + "/" + helpTexts.length + "  >>";
                    for (int i = 0; i < helpTexts[titlePage].length; i++)
                        graphics.drawString(helpTexts[titlePage][i], x, i * (lineHeight + 2) + y + lineHeight + lineHeight / 2, 0);
                }
                if (subState == 2) {
                    pageInfo = "关于游戏";
                    pageText = "<<  " + (titlePage + 1) + "/" + creditLines.length + "  >>";
                    for (int i = 0; i < creditLines[titlePage].length; i++)
                        graphics.drawString(creditLines[titlePage][i], x, i * (lineHeight + 2) + y + lineHeight + lineHeight / 2, 0);
                }
                graphics.drawString(pageInfo, (screenWidth - getStringWidth(pageInfo)) / 2, y, 0);
                graphics.drawString(pageInfo, (screenWidth - getStringWidth(pageInfo)) / 2 + 1, y, 0);
                graphics.setFont(font);
                graphics.drawString(pageText, (screenWidth - getStringWidth(pageText)) / 2, screenHeight - lineHeight - lineHeight / 2, 0);
                setColor(graphics, 5);
                graphics.drawString("返回", screenWidth - 12
                        - getStringWidth("返回"), screenHeight - lineHeight, 0);
                break;
            }

            case 8: {
                String textLines[] = {"准备战斗!"};
                drawMenu(textLines, getStringWidth(textLines[0]));
                break;
            }

            case 9:
                drawBattleMap();
                if (subState == 1 || subState == 2) {
                    // Image 200 marks the hero whose command is being chosen.
                    graphics.drawImage(images[200], heroX[actorIndex] + 4, heroY[actorIndex] + 36, 0);
                } else if (subState == 9) {
                    // The target marker and hero cursor appear only while both fighters have life
                    // above 0.
                    if (fighters[0].life > 0 && fighters[1].life > 0) {
                        graphics.drawImage(images[201], fighterX[battleCursor] + 20, fighterY[battleCursor] - 6, 0);
                        graphics.drawImage(images[200], heroX[actorIndex] + 4, heroY[actorIndex] + 36, 0);
                    }
                }
                drawUnits();
                // The acting unit starts its animation 500 ms after the turn began.
                if (subState == 3 && currentTime - stateStartTime > 500) {
                    actorHidden = true;
                    if(actorIndex == 0) {
                        if(actorHidden) graphics.drawImage(images[145], heroX[0], heroY[0], 0);
                        // Actor 0 casts over nine frames. Frames 0 to 3 show pose 147 for commands
                        // 2 and 4 or 150 otherwise, frames 4 to 7 show 149, 148 or 151, and then
                        // the effect starts from the hero's centre.
                        if(animFrame < 4) {
                            if(heroActions[0] == 2 || heroActions[0] == 4) {
                                graphics.drawImage(images[147], heroX[0], heroY[0], 0);
                            } else {
                                graphics.drawImage(images[150], heroX[0], heroY[0], 0);
                            }
                            animFrame++;
                        } else if(animFrame <= 7) {
                            if(heroActions[0] == 2) {
                                graphics.drawImage(images[149], heroX[0], heroY[0], 0);
                            } else if(heroActions[0] == 4) {
                                graphics.drawImage(images[148], heroX[0], heroY[0], 0);
                            } else {
                                graphics.drawImage(images[151], heroX[0], heroY[0], 0);
                            }
                            animFrame++;
                        } else {
                            animFrame = 0;
                            subState = 4;
                            effectX = heroX[0] + getTileWidth(145) / 2;
                            effectY = heroY[0] + getTileHeight(145) / 2;
                            actorHidden = false;
                            if(heroActions[0] == 2 || heroActions[0] == 4) {
                                setMusic(3);
                            } else {
                                setMusic(2);
                            }
                        }
                    } else if(actorIndex == 1) {
                        // Actor 1's command 0 and 6 play at the target, 30 pixels left and below
                        // it. Commands 5 and 7 start from actor 1 itself.
                        if(heroActions[2] == 0 || heroActions[2] == 6) {
                            // Places the effect 30 pixels left of and 30 pixels below the fighter
                            // chosen by heroActions[3].
                            effectX = fighterX[heroActions[3]] - 30;
                            effectY = fighterY[heroActions[3]] + 30;
                            // && binds first, so command 0 passes at once without calling
                            // drawHitEffect, while command 6 waits until drawHitEffect has played
                            // its frames.
                            if (heroActions[2] == 0 || heroActions[2] == 6 && drawHitEffect()) {
                                subState = 4;
                                if(heroActions[2] == 0) {
                                    setMusic(2);
                                } else if(heroActions[2] == 6) {
                                    setMusic(3);
                                }
                            }
                        } else {
                            effectX = heroX[actorIndex] - 5;
                            effectY = heroY[actorIndex] + 10;
                            setMusic(3);
                            subState = 4;
                            actorHidden = false;
                        }
                    } else if(actorIndex >= 2) {
                        // An enemy's plain attack goes straight to the hit frames over its target
                        // hero. Kinds 8 and 9 first play a nine-frame cast using the enemy's
                        // frames + 4 and + 5.
                        if(enemyActions[actorIndex == 2 ? 0 : 2] == 0) {
                            effectX = heroX[enemyActions[actorIndex % 2 * 2 + 1]] + 20;
                            effectY = heroY[enemyActions[actorIndex % 2 * 2 + 1]] - 30;
                            subState = 4;
                            setMusic(2);
                            animFrame = 0;
                        } else {
                            if(animFrame < 4) {
                                graphics.drawImage(images[actorIndex == 2 ? firstSummonImage + 4 : secondSummonImage + 4], fighterX[actorIndex % 2], fighterY[actorIndex % 2], 0);
                                animFrame++;
                            } else if(animFrame <= 7) {
                                graphics.drawImage(images[actorIndex == 2 ? firstSummonImage + 5 : secondSummonImage + 5], fighterX[actorIndex % 2], fighterY[actorIndex % 2], 0);
                                animFrame++;
                            } else {
                                animFrame = 0;
                                subState = 4;
                                effectX = fighterX[actorIndex % 2] + getTileWidth(actorIndex == 2 ? firstSummonImage + 2 : secondSummonImage + 2) / 2;
                                effectY = fighterY[actorIndex % 2] + getTileHeight(actorIndex == 2 ? firstSummonImage + 2 : secondSummonImage + 2) / 2;
                                actorHidden = false;
                                setMusic(3);
                            }
                        }
                    }
                } else if (subState == 4) {
                    if(actorIndex == 0) {
                        effectX += stepX;
                        effectY += stepY;
                        // The effect moves by (stepX, stepY) on each of 5 frames. animFrames is
                        // shared by every effect, so it must be set back to 5 before state 11 or
                        // the next effect would skip its animation.
                        if (animFrames > 0) {
                            // Actor 0's effect depends on its command: 152 for the attack, 153 for
                            // command 2, 154 for command 4.
                            if(heroActions[0] == 0) {
                                graphics.drawImage(images[152], effectX, effectY - 10, 0);
                                graphics.drawImage(images[152], effectX - 20, effectY - 5, 0);
                            } else if(heroActions[0] == 2) {
                                graphics.drawImage(images[153], effectX - 32, effectY - 15, 0);
                                graphics.drawImage(images[153], effectX - 15, effectY - 20, 0);
                                graphics.drawImage(images[153], effectX - 7,  effectY - 6, 0);
                            } else if(heroActions[0] == 4) {
                                graphics.drawImage(images[154], effectX - 32, effectY - 15, 0);
                                graphics.drawImage(images[154], effectX - 15, effectY - 20, 0);
                                graphics.drawImage(images[154], effectX - 7,  effectY - 6, 0);
                            }
                            animFrames--;
                        } else {
                            animFrames = 5;
                            damage = calculateDamage(heroActions[0]);
                            subState = 11;
                        }
                    } else if(actorIndex == 1) {
                        if(heroActions[2] == 0 || heroActions[2] == 6) {
                            // Commands 0 and 6 show image 164 for four frames and 163 for five
                            // more, and the damage is worked out on the tenth frame.
                            if(animFrame < 4) {
                                graphics.drawImage(images[164], effectX, effectY, 0);
                                animFrame++;
                            } else if(animFrame <= 8) {
                                graphics.drawImage(images[163], effectX, effectY, 0);
                                animFrame++;
                            } else {
                                graphics.drawImage(images[163], effectX, effectY, 0);
                                animFrame = 0;
                                damage = calculateDamage(heroActions[2]);
                                subState = 11;
                            }
                        } else if(heroActions[2] == 5) {
                            graphics.drawImage(images[165 + (animFrame++) % 2], effectX + 6, effectY - 8, 0);
                            graphics.drawImage(images[170], fighterHomeX[heroActions[3]] + 20, fighterHomeY[heroActions[3]] - 40, 0);
                            if(animFrame > 8) {
                                graphics.drawImage(images[165], effectX + 6, effectY - 8, 0);
                                animFrame = 0;
                                damage = calculateDamage(heroActions[2]);
                                subState = 11;
                            }
                        } else if(heroActions[2] == 7) {
                            graphics.drawImage(images[165 + (animFrame++) % 2], heroX[1], heroY[1], 0);
                            effectX += stepX;
                            effectY += stepY;
                            // Command 7 tests animFrames > 1, so its projectile is drawn four
                            // times, not five, before the damage is worked out.
                            if (animFrames > 1) {
                                graphics.drawImage(images[197], effectX, effectY - 10, 0);
                                animFrames--;
                            } else {
                                animFrames = 5;
                                damage = calculateDamage(heroActions[2]);
                                subState = 11;
                            }
                        }
                    } else if(actorIndex >= 2) {
                        if(enemyActions[actorIndex == 2 ? 0 : 2] == 0) {
                            if(animFrame < 4) {
                                graphics.drawImage(images[actorIndex == 2 ? firstSummonImage + 2 : secondSummonImage + 2], effectX, effectY, 0);
                                animFrame++;
                            } else if(animFrame <= 8) {
                                graphics.drawImage(images[actorIndex == 2 ? firstSummonImage + 3 : secondSummonImage + 3], effectX, effectY, 0);
                                animFrame++;
                            } else {
                                graphics.drawImage(images[actorIndex == 2 ? firstSummonImage + 2 : secondSummonImage + 2], effectX, effectY, 0);
                                animFrame = 0;
                                damage = calculateDamage(0);
                                subState = 11;
                            }
                        } else {
                            effectX += stepX;
                            effectY += stepY;
                            if (animFrames > 0) {
                                if (enemyActions[actorIndex == 2 ? 0 : 2] == 8) {
                                    graphics.drawImage(images[195], effectX, effectY - 10, 0);
                                    graphics.drawImage(images[195], effectX - 20, effectY - 5, 0);
                                } else if (enemyActions[actorIndex == 2 ? 0 : 2] == 9) {
                                    graphics.drawImage(images[196], effectX, effectY - 10, 0);
                                } else if (enemyActions[actorIndex == 2 ? 0 : 2] == 7) {
                                    graphics.drawImage(images[196], effectX - 13, effectY - 10, 0);
                                }
                                animFrames--;
                            } else {
                                animFrames = 5;
                                damage = calculateDamage(enemyActions[actorIndex == 2 ? 0 : 2]);
                                subState = 11;
                            }
                        }
                    }
                    // The turn timer keeps restarting while effects play, so the 1000 ms delay in
                    // subState 6 counts from the end of the effect.
                    stateStartTime = currentTime;
                } else if (subState == 5) {
                    if(actorIndex == 1 && (heroActions[2] == 0 || heroActions[2] == 6)) {
                        graphics.drawImage(images[164], effectX, effectY, 0);
                    }
                    if(actorIndex >= 2 && enemyActions[actorIndex == 2 ? 0 : 2] == 0 && targetIndex == -1) {
                        graphics.drawImage(images[actorIndex == 2 ? firstSummonImage + 3 : secondSummonImage + 3], heroX[enemyActions[actorIndex % 2 * 2 + 1]] + 20,
                                heroY[enemyActions[actorIndex % 2 * 2 + 1]] - 30, 0);
                    }
                    if(summoned && targetIndex != -1 && actorIndex >= 2) {
                        graphics.drawImage(images[155], fighterHomeX[targetIndex] - 30, fighterHomeY[targetIndex] + 30, 0);
                    }
                    // Once the numbers have risen for ten frames, the damage is applied. A result
                    // of 2 (all enemies down) or 3 (player 0 down) ends the fight through subState
                    // 8. 0 or 1 hands the turn on through subState 6.
                    if (drawDamageNumbers()) {
                        actorHidden = false;
                        if (applyDamage() > 1) {
                            subState = 8;
                            for(int i = 0; i < rewards.length; i++) {
                                rewards[i] = -1;
                            }
                            // -1 means no item. The box prints an item line only when rewardId is
                            // 0 or above.
                            rewardId = -1;
                            rewardCount = 2;
                            summoned = false;
                        } else {
                            subState = 6;
                        }
                    }
                } else if (subState == 6 || subState == 7) {
                    // nothing to draw in these states
                } else if (subState == 8) {
                    // A life of 0 or less here leads to the defeat screen (state 11) instead of
                    // rewards. It loads image 137, which that screen draws.
                    if (players[0].life > 0) {
                        // Each enemy's gold always goes to player 0. Exp goes whole to player 0
                        // unless the second player is standing, in which case it is split.
                        for (int i = 0; i < enemyCount; i++) {
                            players[0].money += fighters[i].gold;
                            if (playerCount == 1 || (playerCount == SIDE_COUNT && players[1].life <= 0)) {
                                if (fighters[i].exp > 0) {
                                    players[0].exp += fighters[i].exp;
                                }
                            } else {
                                if (fighters[i].exp > 0) {
                                    // When the second player has life above 0, each fighter's
                                    // exp is split in half with integer division. 7 gives
                                    // each player 3, and the odd point is dropped.
                                    players[0].exp += fighters[i].exp / 2;
                                    players[1].exp += fighters[i].exp / 2;
                                }
                            }
                        }
                        // Level-ups are applied now, and the reward box compares against maxLevelA
                        // and maxLevelB to list them.
                        playerLevelUp();
                        subState = 12;
                        if (players[0].level > maxLevelA) rewardCount++;
                        if (players[1].level > maxLevelB) rewardCount++;
                        // When both fighters report exp above -10, each enemy gives one spell
                        // item: id 6 while one or none is held, otherwise a random id from 1 to 4.
                        // Otherwise the battle gives id 5 or 6, id 0 when either fighter's index
                        // is 0, and an equipment card.
                        if (fighters[0].exp > -10 && fighters[1].exp > -10) {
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
                            if (fighters[0].index == 0 || fighters[1].index == 0) {
                                rewards[1] = 0;
                                if (addSpell(rewards[1])) rewardCount++;
                            }
                            if (players[0].level <= 5) {
                                // Card choice widens with player 0's level. At level 5 or below,
                                // the values 51 to 99 give card 0 or 1 and lower rolls card 8 or
                                // 9. Up to level 10 the sets are 0 to 2 or 8 to 10. Above that any
                                // of 0 to 15.
                                rewardId = randomInt(100) > 50 ? randomInt(2) : 8 + randomInt(2);
                            } else if (players[0].level <= 10) {
                                rewardId = randomInt(100) > 50 ? randomInt(3) : 8 + randomInt(3);
                            } else {
                                rewardId = randomInt(16);
                            }
                            if (addCard(rewardId)) rewardCount++;
                        }
                    } else {
                        screenState = 11;
                        loadImages(0, 2);
                        loadImages(3, 6);
                        stopMusic();
                        loadImages(137, 1);
                    }
                } else if (subState == 10) {
                    // The summon attack draws image 155 for five frames, shifts it once and then
                    // works out the damage with type 1.
                    animFrame++;
                    if(animFrame <= 5) {
                        graphics.drawImage(images[155], effectX, effectY, 0);
                    } else if(animFrame <= 6) {
                        graphics.drawImage(images[155], effectX + 10, effectY - 10, 0);
                    } else {
                        graphics.drawImage(images[155], effectX, effectY, 0);
                        animFrame = 0;
                        damage = calculateDamage(1);
                        subState = 11;
                    }
                } else if(subState == 11) {
                    if(actorIndex == 1 && (heroActions[2] == 0 || heroActions[2] == 6)) {
                        graphics.drawImage(images[164], effectX, effectY, 0);
                    }
                    if(actorIndex >= 2 && enemyActions[actorIndex == 2 ? 0 : 2] == 0 && targetIndex == -1) {
                        graphics.drawImage(images[actorIndex == 2 ? firstSummonImage + 3 : secondSummonImage + 3], heroX[enemyActions[actorIndex % 2 * 2 + 1]] + 20,
                                heroY[enemyActions[actorIndex % 2 * 2 + 1]] - 30, 0);
                    }
                    if(summoned && targetIndex != -1 && actorIndex >= 2) {
                        graphics.drawImage(images[155], fighterHomeX[targetIndex] - 30, fighterHomeY[targetIndex] + 30, 0);
                    }
                    // advanceMove takes two frames: the target is nudged, then put back. Then the
                    // damage numbers run.
                    if (advanceMove()) {
                        subState = 5;
                    }
                } else if (subState == 12) {
                    // The box grows one line per entry in rewardCount, plus 26 pixels for border
                    // and margins.
                    int boxHeight = lineHeight * rewardCount + 26;
                    int boxWidth = charWidth * 8 + 6 + 20;
                    int boxX = (screenWidth - boxWidth) / 2;
                    int boxY = (screenHeight - boxHeight) / 2;
                    int lineOffset = 2;
                    if (drawPanel(boxX, boxY, boxWidth, boxHeight, 100, 3)) {
                        setColor(graphics, 0);
                        graphics.drawString("经验获得："
                                + (fighters[0].exp < 0 ? 0 : fighters[0].exp + (fighters[1].exp > 0 ? fighters[1].exp : 0)), boxX + 10 + 3, boxY + 10 + 3, 0);
                        graphics.drawString("金钱获得："
                                + (fighters[0].gold + fighters[1].gold), boxX + 10 + 3, boxY + 10 + 3 + lineHeight, 0);
                        if (players[0].level > maxLevelA) {
                            graphics.drawString("泰明升级为：" + players[0].level,
                                    boxX + 10 + 3, boxY + 10 + 3 + lineHeight * (lineOffset++), 0);
                        }
                        if (players[1].level > maxLevelB) {
                            graphics.drawString("紫藤升级为：" + players[1].level,
                                    boxX + 10 + 3, boxY + 10 + 3 + lineHeight * (lineOffset++), 0);
                        }
                        if (rewardId >= 0) {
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
                    if (0 != (keysPressed & KEYS_CONFIRM)) {
                        // Confirm leaves the battle through state 10, and the level marks are
                        // raised so the next fight's box compares against the new levels.
                        screenState = 10;
                        if (players[0].level > maxLevelA) {
                            maxLevelA = players[0].level;
                        }
                        if (players[1].level > maxLevelB) {
                            maxLevelB = players[1].level;
                        }
                    }
                } else if (subState == 13) {
                    // The battle item grid uses the slot-bar item layout without the equip
                    // highlights. With end true, useSelectedSlot ignores cards and item id 5, so
                    // only id 6 can be used here.
                    int panelWidth = screenWidth - 32;
                    int panelHeight = getTileHeight(19) * 3 + lineHeight * 2
                            + getTileHeight(40) + 24 + 20;
                    drawItemGrid((screenWidth - panelWidth) / 2, (screenHeight - panelHeight)
                            / 2, panelWidth, panelHeight, 100, true);
                    menuCol = wrapIndex(KEYS_LEFT, KEYS_RIGHT, menuCol, 15, true);
                    if (0 != (keysPressed & KEYS_CONFIRM)) {
                        useSelectedSlot(true);
                    }
                    // Leaving the grid frees the item images loaded when it opened.
                    if (0 != (keysPressed & KEY_SOFT2)) {
                        subState = 1;
                        clearImages(32, 13);
                        clearImages(46, 25);
                    }
                }
                // Health bars are hidden once the reward box shows.
                if(subState < 12) drawHealthBars();
                if (subState != 1 && subState != 2) {
                    break;
                }
                drawCommandMenu();
                break;

            case 11:
                drawBorders(0);
                graphics.drawImage(images[137],
                        (screenWidth - getTileWidth(137)) / 2,
                        (screenHeight - getTileHeight(137)) / 2, 0);
                break;

            case 12:
                drawMap();
                drawPlayer();
                drawBorders(1);
                drawSlotBar();
                switch (subState) {
                    case 2:
                    case 3:
                        drawChoiceMenu(tradeOptions, menuIndex);
                        break;
                    case 4:
                        drawShopWindow(0, 0);
                        break;
                    case 5:
                        drawShopWindow(0, 1);
                        break;
                    case 6:
                    case 7:
                        drawShopWindow(1, -1);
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
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                String text = "";
                // While textPos is within introTexts[0], the text is revealed one prefix at a time. After
                // that, introTexts[0] and introTexts[1] are shown together, separated by four spaces.
                if (textPos <= introTexts[0].length()) {
                    // Example: textPos 3 draws the first three characters, and typing ends once
                    // textPos passes the length.
                    text = introTexts[0].substring(0, textPos);
                } else {
                    text = introTexts[0] + "    " + introTexts[1];
                }
                // vertical text, right to left, eight characters per column
                int columnWidth = (screenWidth - 20) / 8;
                int rowHeight = (screenWidth - 40) / 8;
                setColor(graphics, 0);
                for (int i = 0; i < text.length(); i++) {
                    graphics.drawString(String.valueOf(text.charAt(i)), screenWidth - columnWidth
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
                drawSlotBar();
                setColor(graphics, 1);
                // At 176 by 208, each 300 ms step uncovers 8 pixels per side and 10 rows top and
                // bottom. When the state ends at 3 s (step 10), 8 pixels of each side bar and 4
                // rows at top and bottom are still black.
                graphics.fillRect(0, 0, screenWidth / 2 - screenWidth / 20 * i, screenHeight);
                graphics.fillRect(screenWidth / 2 + screenWidth / 20 * i, 0, screenWidth / 2 - screenWidth / 20 * i, screenHeight);
                graphics.fillRect(0, 0, screenWidth, screenHeight/2 - i * (screenHeight/20));

                // Each 300 ms step uncovers screenWidth/20 on each side and screenHeight/20
                // above and below. With a width of 250, the step is 12, so after 10 steps 125-120
                // = 5 pixels of each side bar remain. Once i is large enough, the widths and
                // heights go negative and fillRect draws nothing.
                graphics.fillRect(0, screenHeight/2 + screenHeight / 20 * i, screenWidth, screenHeight/2 - i * (screenHeight/20));
                break;
            }

            case 6000: {
                drawBorders(0);

                setColor(graphics, 0);
                int y = (screenHeight - lineHeight * 9) / 2;
                String title = "机能设定";
                graphics.drawString(title, (screenWidth - getStringWidth(title))/2, y, 0);
                graphics.drawString(title, (screenWidth - getStringWidth(title))/2 + 1, y, 0);
                String musicLine = "音乐    " + (musicOn ? "开" : "关");
                graphics.drawString(musicLine, (screenWidth - getStringWidth(musicLine)) / 2, y + lineHeight * 3, 0);
                String soundLine = "音效    " + (soundOn ? "开" : "关");
                graphics.drawString(soundLine, (screenWidth - getStringWidth(soundLine)) / 2, y + lineHeight * 3 + lineHeight * 2, 0);

                setColor(graphics, 5);
                // selection frame around the current option
                graphics.drawRect((screenWidth - getStringWidth(soundLine) - 4) / 2 - 2, y + lineHeight*3 + menuCol*lineHeight*2 - 2, getStringWidth(soundLine) + 4, lineHeight + 2);

                graphics.drawString("选择", 12, screenHeight - lineHeight, 0);
                graphics.drawString("返回", screenWidth - 12
                        - getStringWidth("返回"), screenHeight - lineHeight, 0);
                break;
            }

            default:
                break;
        }
        if (screenState >= 0) {
        }
    }

    /**
     * Image 5 sits 30% down the screen, with a panel 14 tiles of image 6 wide plus 6 pixels under
     * it.
     */
    public void drawLoadingBar() {
        graphics.drawImage(images[5],(screenWidth-getTileWidth(5))/2,screenHeight/10*3,0);
        drawPanel((screenWidth-getTileWidth(6)*14-6)/2,screenHeight/10*3+getTileHeight(5)+4,getTileWidth(6)*14+6,getTileHeight(6)+6,100,0);
        // The bar holds 14 tiles of images[6] inside 3 pixels of padding. loadingSteps tiles are
        // drawn from the left and stay inside only for values up to 14.
        for (int i=0;i<loadingSteps;i++) {
            graphics.drawImage(images[6],(screenWidth-getTileWidth(6)*14-6)/2+3+i*getTileWidth(6),screenHeight/10*3+getTileHeight(5)+4+3,0);
        }
    }

    /**
     * Part 0 paints the whole background with top and bottom trim. Part 1 draws side lines and a
     * bottom bar one slot tile plus 6 pixels high, which fits the slot row drawn by drawSlotBar
     * 3 pixels above the bottom.
     */
    public void drawBorders(int part) {
        if (part==0) {
            setColor(graphics,4);
            graphics.fillRect(0,0,screenWidth,screenHeight);
        }
        setColor(graphics,5);
        graphics.fillRect(0,0,screenWidth,2);
        // Loading here means the trim images are present on any screen that draws borders. Indexes
        // already loaded are skipped, so repeated calls cost little.
        loadImages(0,5);
        if (part==0) {
            graphics.fillRect(0,screenHeight-2,screenWidth,2);
            graphics.drawImage(images[2],(screenWidth-getTileWidth(2))/2,screenHeight-getTileHeight(2),0);
            graphics.drawImage(images[4],0,screenHeight-getTileHeight(4),0);
            graphics.drawImage(images[3],screenWidth-getTileWidth(3),screenHeight-getTileHeight(3),0);
        }
        if (part==1) {
            graphics.fillRect(screenWidth-2,0,1,screenHeight);
            graphics.fillRect(1,0,1,screenHeight);
            graphics.drawImage(images[4],0,screenHeight-getTileHeight(4)-(getTileHeight(19)+6),0);
            graphics.drawImage(images[3],screenWidth-getTileWidth(3),screenHeight-getTileHeight(3)-(getTileHeight(19)+6),0);
            drawPanel(0,screenHeight-(getTileHeight(19)+6),screenWidth,getTileHeight(19)+6,100,part);
        }
        graphics.drawImage(images[1],0,0,0);
        graphics.drawImage(images[0],screenWidth-getTileWidth(0),0,0);
        graphics.drawImage(images[2],(screenWidth-getTileWidth(2))/2,0,0);
    }

    // Draws a framed panel filled to the given percent; returns true once it is full.
    public boolean drawPanel(int left,int top,int width,int height,int percent,int style) {
        int clamped=percent<0?0:(percent>100?100:percent);
        int fillW=width;
        int fillH=height*clamped/100;
        int fillY=top+height-fillH;
        loadImages(2,1);
        for (int layer=1;layer<4;layer++) {
            if (style==0) {
                if (layer==2) setColor(graphics,4);
                else setColor(graphics,5);
                graphics.fillRect(left+(layer==1?0:layer),fillY+(layer==1?0:layer),fillW-(layer==1?0:layer)*2,fillH-(layer==1?0:layer)*2);
            } else {
                if (layer==2) setColor(graphics,5);
                else setColor(graphics,4);
                graphics.fillRect(left+(layer!=3?layer-1:layer),fillY+(layer!=3?layer-1:layer),fillW-(layer!=3?layer-1:layer)*2,fillH-(layer!=3?layer-1:layer)*2);
            }
        }
        // At 75% or more, style 0 adds image 2 on both sides at mid-height, and style 3 puts it in
        // all four inner corners.
        if (clamped>=75&&style==0) {
            graphics.drawImage(images[2],left-getTileWidth(2),fillY+fillH/2-getTileHeight(2)/2,0);
            graphics.drawImage(images[2],left+fillW,fillY+fillH/2-getTileHeight(2)/2,0);
        }
        if (clamped>=75&&style==3) {
            graphics.drawImage(images[2],left+3,fillY+3,0);
            graphics.drawImage(images[2],left+3,fillY+fillH-3-getTileHeight(2),0);
            graphics.drawImage(images[2],left+fillW-3-getTileWidth(2),fillY+3,0);
            graphics.drawImage(images[2],left+fillW-3-getTileWidth(2),fillY+fillH-3-getTileHeight(2),0);
        }
        return percent>=100;
    }

    /**
     * Seven cells of image 19 spaced evenly: three cursor slots on the left, the centre icon (17,
     * or 18 while paused), then three more on the right. Cursor 0 to 2 lights cells 0 to 2 and
     * cursor 3 to 5 lights cells 4 to 6, using icons 20 to 30 in steps of two, with the next image
     * up as the highlight.
     */
    public void drawSlotBar() {
        int gap=(screenWidth-getTileWidth(19)*7-6)/6;
        int startX=(screenWidth-getTileWidth(19)*7-gap*6)/2;
        int baseY=screenHeight-getTileHeight(19)-3;
        int insetX=(getTileWidth(19)-getTileWidth(21))/2;
        int insetY=(getTileHeight(19)-getTileHeight(21))/2;
        for (int slot=0;slot<3;slot++) {
            graphics.drawImage(images[19],startX+(getTileWidth(19)+gap)*slot,baseY,0);
            if (menuCursor==slot&&paused) graphics.drawImage(images[21+slot*2],startX+(getTileWidth(19)+gap)*slot+insetX,baseY+insetY,0);
            else graphics.drawImage(images[20+slot*2],startX+slot*(getTileWidth(19)+gap)+insetX,baseY+insetY,0);
        }
        for (int slot=6;slot>3;slot--) {
            graphics.drawImage(images[19],startX+(getTileWidth(19)+gap)*slot,baseY,0);
            if (menuCursor+1==slot&&paused) graphics.drawImage(images[21+(slot-1)*2],startX+(getTileWidth(19)+gap)*slot+insetX,baseY+insetY,0);
            else graphics.drawImage(images[20+(slot-1)*2],startX+slot*(getTileWidth(19)+gap)+insetX,baseY+insetY,0);
        }
        graphics.drawImage(images[19],startX+(getTileWidth(19)+gap)*3,baseY,0);
        graphics.drawImage(images[17+(paused?1:0)],startX+3*(getTileWidth(19)+gap)+(getTileWidth(19)-getTileWidth(17))/2,baseY+(getTileHeight(19)-getTileHeight(17))/2,0);
        if (menuOpen) drawMenuPage(menuCursor);
    }

    /**
     * Star opens the slot bar: state 5 with the cursor on the first slot, no page open, and icons
     * 46 to 70 loaded.
     */
    public void checkMenuKey() {
        if (0!=(keysPressed&KEY_STAR) && !paused) {
            screenState=5;
            menuCursor=0;
            paused=true;
            menuOpen=false;
            loadImages(46,25);
        }
    }

    /**
     * Page by slot: 0 settings, 1 spells, 2 items, 3 status, 4 saving, 5 map. All are centred on
     * the map area, with the same panel size as the battle item grid.
     */
    public void drawMenuPage(int page) {
        int panelW=mapWidth-32;
        int panelH=getTileHeight(19)*3+lineHeight*2+getTileHeight(40)+24+20;
        int panelX=(mapWidth-panelW)/2;
        int panelY=(mapHeight-panelH)/2;
        int alpha=100;
        String[] titles={"机能设定","技能查看","","状态",""};
        switch (page) {
            case 0: {
                if (drawPanel(panelX,panelY,panelW,panelH,alpha,3)) {
                    setColor(graphics,0);
                    String[] labels={"音乐","音效","开","关"};
                    String s=labels[0]+"    "+(musicOn?labels[2]:labels[3]);
                    graphics.drawString(s,(mapWidth-getStringWidth(s))/2,panelY+3+lineHeight+8+2+lineHeight,0);
                    s=labels[1]+"    "+(soundOn?labels[2]:labels[3]);
                    graphics.drawString(s,(mapWidth-getStringWidth(s))/2,panelY+3+lineHeight*2+4*3+2+lineHeight,0);
                }
                break;
            }
            case 1: {
                if (drawPanel(panelX,panelY,panelW,panelH,alpha,3)) {
                    String[] labels={"五芒之雷(召唤)","五芒之火(攻击)","五芒之水(攻击)","五芒之土(复活)","五芒之风(传送)"};
                    for (int row=0;row<5;row++) {
                        setColor(graphics,5);
                        // Rows are drawn in the dim colour. Row 4 is bright only while a spell
                        // item id 1 is held, since it is the only row updateInput acts on.
                        if (row==4&&getSpellCount(1)>0) {
                            setColor(graphics,0);
                        }
                        graphics.drawString(labels[row],(mapWidth-getStringWidth(labels[row]))/2,panelY+3+lineHeight*(row+1)+4*(2+row)+2,0);
                    }
                }
                break;
            }
            case 2: {
                drawItemGrid(panelX,panelY,panelW,panelH,alpha,false);
                break;
            }
            case 3: {
                if (drawPanel(panelX,panelY,panelW,panelH,alpha,3)) {
                    String[] labels=new String[5];
                    labels[0]="力量    "+players[menuCol].strength;
                    labels[1]="体质    "+players[menuCol].constitution;
                    labels[2]="灵力    "+players[menuCol].spirit;
                    labels[3]="等级    "+players[menuCol].level;
                    // Maximum life is shown as twice constitution.
                    labels[4]="生命  "+players[menuCol].life+"/"+(players[menuCol].constitution*2);
                    setColor(graphics,5);
                    int labelW=getStringWidth("力量    000");
                    for (int row=0;row<5;row++) {
                        graphics.drawString(labels[row],(mapWidth-labelW)/2,panelY+3+lineHeight*(row+1)+4*(2+row)+2,0);
                    }
                }
                break;
            }
            case 4: {
                String[] labels={"保存中 . . ."};
                drawMenu(labels,getStringWidth(labels[0]));
                break;
            }
            case 5: {
                // The map is drawn at 2 pixels per tile, centred in the panel, with a 4 by 4
                // marker at the player's tile.
                int offX=(panelW-MAP_SIZES[mode][1]*2)/2;
                int offY=(panelH-MAP_SIZES[mode][0]*2)/2;
                if (drawPanel(panelX,panelY,panelW,panelH,alpha,3)) {
                    setColor(graphics,0);
                    graphics.drawString("北",panelX+(panelW-charWidth)/2,panelY+3+4,0);
                    graphics.drawString("南",panelX+(panelW-charWidth)/2,panelY+panelH-3-4-lineHeight,0);
                    graphics.drawRect(panelX+offX,panelY+offY,MAP_SIZES[mode][1]*2,MAP_SIZES[mode][0]*2);
                    setColor(graphics,6);
                    // The first side's marker uses tileX as its column and tileY as its row, at the
                    // same 2 pixel scale.
                    graphics.fillRect(panelX+offX+players[0].tileX*2,panelY+offY+players[0].tileY*2,4,4);
                    // State 5 is entered only through checkMenuKey, which update calls outside
                    // mode 1, so labels are looked up for modes 0 and 2.
                    String[] labels={"晴明宅","","树林"};
                    graphics.drawString(labels[mode],panelX+panelW-3-4-getStringWidth(labels[mode]),panelY+3+4,0);
                }
                break;
            }
        }
        if (page==0||page==1||page==3) {
            setColor(graphics,5);
            if (page==1) {
                // The highlight follows menuCol. On the spell page updateInput starts menuCol at
                // 4, and on the settings page the frame sits one line lower to cover the option
                // rows.
                graphics.drawRect((mapWidth-getStringWidth("五芒之风(传送)"))/2-2,panelY+3+lineHeight*(menuCol+1)+4*(2+menuCol)+2-2,getStringWidth("五芒之风(传送)")+4,lineHeight);
            } else if (page==0) {
                graphics.drawRect((mapWidth-getStringWidth("五芒之风(传送)"))/2-2,panelY+3+lineHeight*(menuCol+1)+4*(2+menuCol)+2-2+lineHeight,getStringWidth("五芒之风(传送)")+4,lineHeight);
            } else {
                if (menuCol==0) {
                    titles[page]="泰明"+titles[page];
                }
                else {
                    titles[page]="紫藤"+titles[page];
                }
            }
            graphics.drawString(titles[page],(mapWidth-getStringWidth(titles[page]))/2,panelY+3+4,0);
            graphics.fillRect(panelX+4+3,panelY+3+lineHeight+4,panelW-6-8,2);
        }
    }

    /**
     * Handles state 5. With no page open, left and right move the slot cursor. With a page open,
     * each page moves menuCol its own way. Confirm opens a page or acts on the open one, back
     * closes it, and star leaves the menu.
     */
    public void updateInput() {
        if (!menuOpen) {
            // Six cursor positions, one for each slot around the middle one in drawSlotBar.
            menuCursor=wrapIndex(KEYS_LEFT,KEYS_RIGHT,menuCursor,6,true);
        } else {
            switch (menuCursor) {
                case 0:
                    menuCol=wrapIndex(KEYS_UP,KEYS_DOWN,menuCol,2,true);
                    break;
                case 2:
                    // 15 matches the 3 by 5 grid in drawItemGrid and the length of handCards.
                    menuCol=wrapIndex(KEYS_LEFT,KEYS_RIGHT,menuCol,15,true);
                    break;
                case 3:
                    // The status page can switch to the second side only while that side exists
                    // with life above zero.
                    if (playerCount==SIDE_COUNT&&players[1].life>0) {
                        menuCol=wrapIndex(KEYS_LEFT,KEYS_RIGHT,menuCol,2,true);
                    }
                    break;
                case 4:
                    // The saving page closes itself 2 s after it opened. Back is ignored for it.
                    if (currentTime>stateStartTime+2000L)
                        menuOpen=false;
                    break;
                default:
                    break;
            }
        }
        if (0!=(keysPressed&KEY_SOFT2) && menuCursor!=4) {
            dirty=true;
            menuOpen=false;
        }
        if (0!=(keysPressed&KEYS_CONFIRM)) {
            if (!menuOpen) {
                menuOpen=true;
                // The spell page opens on row 4. The save page's clock starts, and the full save
                // is written as it opens.
                menuCol=menuCursor==1?4:0;
                if (menuCursor==4) {
                    stateStartTime=currentTime;
                    saveGame(true,false);
                }
            } else {
                switch (menuCursor) {
                    case 0:
                        if (menuCol==0) {
                            if (!musicOn) {
                                musicOn=true;
                                setMusic(0);
                            }
                            else {
                                stopMusic();
                                musicOn=false;
                            }
                        }
                        if (menuCol==1) {
                            if (!soundOn) {
                                soundOn=true;
                            }
                            else {
                                soundOn=false;
                            }
                        }
                        saveGame(false,true);
                        break;
                    case 1:
                        // Using one spell item id 1 sends the player home: town camera (25, 0),
                        // tile (29, 7) facing down, through state 7.
                        if (getSpellCount(1)>0) {
                            consumeSpell(1);
                            menuOpen=false;
                            cameraStart[0]=25;
                            cameraStart[1]=0;
                            startTile[0]=29;
                            startTile[1]=7;
                            mode=0;
                            players[0].facing=0;
                            screenState=7;
                            clearImages(46,25);
                        }
                        break;
                    case 2:
                        useSelectedSlot(false);
                        break;
                    default:
                        break;
                }
            }
        }
        // Star closes the menu only when no page is open. Equipment bonuses are recomputed, since
        // cards may have been swapped.
        if (0!=(keysPressed&KEY_STAR) && !menuOpen) {
            screenState=4;
            paused=false;
            calPlayerStats();
            clearImages(46,25);
        }
    }

    /**
     * Draws the 3 by 5 inventory and the equipment panel below it. For the card under the cursor
     * it frames the slot it would fill: cards 4 to 7 go to slot 0, 12 to 15 to slot 1, and with a
     * standing second player 0 to 3 to slot 2 and 8 to 11 to slot 3. The same ranges apply in
     * useSelectedSlot.
     */
    public void drawItemGrid(int left,int top,int width,int height,int percent,boolean hideHighlight) {
        if (drawPanel(left,top,width,height,percent,3)) {
            int gridX=left+(width-getTileWidth(19)*5-16)/2;
            int gridY=top+(height-getTileHeight(19)*3-lineHeight*2-getTileHeight(32)-4-16)/2;
            for (int row=0;row<3;row++) {
                for (int column=0;column<5;column++) {
                    graphics.drawImage(images[19],gridX+getTileWidth(19)*column+column*4,gridY+getTileHeight(19)*row+row*4,0);
                }
            }
            setColor(graphics,5);
            graphics.fillRect(gridX,gridY+getTileHeight(19)*3+12,getTileWidth(19)*5+16,lineHeight);
            graphics.fillRect(gridX,gridY+getTileHeight(19)*3+16+lineHeight,getTileWidth(19)*5+16,lineHeight);
            int iconX=left+(width-getTileWidth(19)*3-16-getTileWidth(40)*2)/2;
            int iconY=gridY+getTileHeight(19)*3+16+lineHeight*2+4;
            graphics.drawImage(images[19],iconX+getTileWidth(32)+4,iconY,0);
            graphics.drawImage(images[19],iconX+getTileWidth(32)+getTileWidth(19)+4*2,iconY,0);
            graphics.drawImage(images[19],iconX+getTileWidth(32)+getTileWidth(19)+4*2,iconY+getTileHeight(19)+1,0);
            graphics.drawImage(images[19],iconX+getTileWidth(32)+getTileWidth(19)*2+4*3,iconY+getTileHeight(19)+1,0);
            int offX=(getTileWidth(19)-getTileWidth(46))/2;
            int offY=(getTileHeight(19)-getTileHeight(46))/2;
            graphics.drawImage(images[32],iconX,iconY,0);
            // Slots 0 and 1 are always drawn; slots 2 and 3 only when a second side is present
            // with life above zero.
            graphics.drawImage(images[equipSlots[0].imageId],iconX+getTileWidth(32)+4+offX,iconY+offY,0);
            graphics.drawImage(images[equipSlots[1].imageId],iconX+getTileWidth(32)+getTileWidth(19)+4*2+offX,iconY+offY,0);
            if (playerCount==SIDE_COUNT) {
                if (players[1].life>0) {
                    graphics.drawImage(images[44],iconX+getTileWidth(44)+getTileWidth(19)*3+16,iconY,0);
                    graphics.drawImage(images[equipSlots[2].imageId],iconX+getTileWidth(32)+getTileWidth(19)+4*2+offX,iconY+getTileHeight(19)+1+offY,0);
                    graphics.drawImage(images[equipSlots[3].imageId],iconX+getTileWidth(32)+getTileWidth(19)*2+4*3+offX,iconY+getTileHeight(19)+1+offY,0);
                }
            }
            // Cards fill the grid first, and spellStacks entries continue after them. Cell n sits at
            // column n%5 and row n/5, so n 7 is column 2, row 1.
            for (int n=0;n<handCardCount;n++) {
                graphics.drawImage(images[handCards[n].imageId],gridX+getTileWidth(19)*(n%5)+4*(n%5)+offX,gridY+getTileHeight(19)*(n/5)+4*(n/5)+offY,0);
            }
            for (int n=0;n<spellStackCount;n++) {
                graphics.drawImage(images[spellStacks[n].imageId],gridX+getTileWidth(19)*((n+handCardCount)%5)+4*((n+handCardCount)%5)+offX,gridY+getTileHeight(19)*((n+handCardCount)/5)+4*((n+handCardCount)/5)+offY,0);
            }
            int cursorCol=menuCol;
            setColor(graphics,6);
            graphics.drawRect(gridX+getTileWidth(19)*(cursorCol%5)+4*(cursorCol%5),gridY+getTileHeight(19)*(cursorCol/5)+4*(cursorCol/5),getTileWidth(19),getTileHeight(19));
            if (cursorCol<handCardCount) {
                if (handCards[cursorCol].index>=4&&handCards[cursorCol].index<8&&!hideHighlight) {
                    graphics.drawRect(iconX+getTileWidth(32)+4,iconY,getTileWidth(19),getTileHeight(19));
                    graphics.drawImage(images[69],iconX,iconY,0);
                }
                else if (handCards[cursorCol].index>=12&&handCards[cursorCol].index<16&&!hideHighlight) {
                    graphics.drawRect(iconX+getTileWidth(32)+getTileWidth(19)+4*2,iconY,getTileWidth(19),getTileHeight(19));
                    graphics.drawImage(images[69],iconX,iconY,0);
                }
                if (playerCount==SIDE_COUNT) {
                    if (players[1].life>0&&!hideHighlight) {
                        if (handCards[cursorCol].index>=0&&handCards[cursorCol].index<4) {
                            graphics.drawRect(iconX+getTileWidth(32)+getTileWidth(19)+4*2,iconY+getTileHeight(19)+1,getTileWidth(19),getTileHeight(19));
                            graphics.drawImage(images[70],iconX+getTileWidth(44)+getTileWidth(19)*3+16,iconY,0);
                        }
                        else if (handCards[cursorCol].index>=8&&handCards[cursorCol].index<12) {
                            graphics.drawRect(iconX+getTileWidth(32)+getTileWidth(19)*2+4*3,iconY+getTileHeight(19)+1,getTileWidth(19),getTileHeight(19));
                            graphics.drawImage(images[70],iconX+getTileWidth(44)+getTileWidth(19)*3+16,iconY,0);
                        }
                    }
                }
                setColor(graphics,0);
                graphics.drawString(itemNames[handCards[cursorCol].index],gridX,gridY+getTileHeight(19)*3+12,0);
                // An attackBonus above zero takes precedence; the defenseBonus
                // shows only when attackBonus is zero or less.
                if (handCards[cursorCol].attackBonus>0) {
                    graphics.drawString("攻击+"+handCards[cursorCol].attackBonus,gridX,gridY+getTileHeight(19)*3+16+lineHeight,0);
                }
                else if (handCards[cursorCol].defenseBonus>0) {
                    graphics.drawString("防御+"+handCards[cursorCol].defenseBonus,gridX,gridY+getTileHeight(19)*3+16+lineHeight,0);
                }
                return;
            }
            // The cursor index is shifted down by handCardCount to address spellStacks.
            if (handCardCount<=cursorCol&&cursorCol<handCardCount+spellStackCount) {
                cursorCol-=handCardCount;
                setColor(graphics,0);
                graphics.drawString("数量    "+spellStacks[cursorCol].count,gridX,gridY+getTileHeight(19)*3+12,0);
                graphics.drawString(skillNames[spellStacks[cursorCol].index],gridX,gridY+getTileHeight(19)*3+16+lineHeight,0);
            }
        }
    }

    /**
     * Swaps the selected card with the one equipped in its slot, so the old card takes the new
     * one's place in the hand. A spell item id 6 heals, and id 5 raises each player one level. end
     * restricts battle use to id 6.
     */
    public void useSelectedSlot(boolean end) {
        if (menuCol < handCardCount && !end) {
            int slot = menuCol;
            // 与装备中的卡牌交换
            if (handCards[slot].index >= 4 && handCards[slot].index < 8) {
                int previous = equipSlots[0].index;
                equipSlots[0] = new Card(handCards[slot].index, EQUIPMENT_TABLE);
                handCards[slot] = new Card(previous, EQUIPMENT_TABLE);
            } else if (handCards[slot].index >= 12 && handCards[slot].index < 16) {
                int previous = equipSlots[1].index;
                equipSlots[1] = new Card(handCards[slot].index, EQUIPMENT_TABLE);
                handCards[slot] = new Card(previous, EQUIPMENT_TABLE);
            }
            if (playerCount == SIDE_COUNT && players[1].life > 0) {
                if (handCards[slot].index >= 0 && handCards[slot].index < 4) {
                    int previous = equipSlots[2].index;
                    equipSlots[2] = new Card(handCards[slot].index, EQUIPMENT_TABLE);
                    handCards[slot] = new Card(previous, EQUIPMENT_TABLE);
                } else if (handCards[slot].index >= 8 && handCards[slot].index < 12) {
                    int previous = equipSlots[3].index;
                    equipSlots[3] = new Card(handCards[slot].index, EQUIPMENT_TABLE);
                    handCards[slot] = new Card(previous, EQUIPMENT_TABLE);
                }
            }
        } else if (handCardCount <= menuCol && menuCol < handCardCount + spellStackCount) {
            int index = menuCol - handCardCount;
            // The stack index is taken before consumeSpell, which may remove the stack and shift
            // the later ones down.
            if (spellStacks[index].index == 6) {
                consumeSpell(6);
                // Life is refilled to constitution * 2, the same value a level-up sets. A fallen second
                // player stays at 0.
                players[0].life = players[0].constitution * 2;
                if (players[1].life > 0) {
                    players[1].life = players[1].constitution * 2;
                }
            } else if (spellStacks[index].index == 5 && !end) {
                consumeSpell(5);
                // Exp just past nextExp gives exactly one level: playerLevelUp then sets nextExp
                // above the new exp. Player 1 gets the level only when there are two players.
                players[0].exp = players[0].nextExp + 1L;
                if (playerCount == SIDE_COUNT) {
                    players[1].exp = players[1].nextExp + 1L;
                }
                playerLevelUp();
            }
        }
    }

    public void drawChoiceMenu(String[] items, int selected) {
        // The frame fits five characters plus a 3 px border and 10 px margin on each side, with 3
        // px between viewRows. Example: 3 items give a height of 3 * lineHeight + 6 + 29.
        int width = charWidth * 5 + 6 + 20;
        int height = lineHeight * items.length + 3 * (items.length - 1) + 20 + 9;
        int x = (screenWidth - width) / 2;
        int y = (screenHeight - height) / 2;
        // Contents are drawn only when drawPanel returns true.
        if (drawPanel(x, y, width, height, 100, 3)) {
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

    /**
     * page 1 shows the items the player owns for selling at half price. Otherwise shopType 0 lists
     * equipment rows 1 to 15 and shopType 1 lists the seven spell items. The bottom shows price,
     * count, name and money.
     */
    public void drawShopWindow(int page, int shopType) {
        int width = screenWidth - 32;
        int height = getTileHeight(19) * 3 + lineHeight * 4 + 24 + 20;
        int x = (screenWidth - width) / 2;
        int y = (screenHeight - height) / 2;
        if (drawPanel(x, y, width, height, 100, 3)) {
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
            // The menuCol cell is cursorIndex % 5 across and cursorIndex / 5 down, with a 4 px gap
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
            int offsetX = (getTileWidth(19) - getTileWidth(46)) / 2;
            int offsetY = (getTileHeight(19) - getTileHeight(46)) / 2;
            if (page == 1) {
                // 持有的卡牌与道具
                for (int i = 0; i < handCardCount; i++) {
                    graphics.drawImage(images[handCards[i].imageId],
                            left + getTileWidth(19) * (i % 5) + 4 * (i % 5) + offsetX,
                            top + getTileHeight(19) * (i / 5) + 4 * (i / 5) + offsetY, 0);
                }
                for (int i = 0; i < spellStackCount; i++) {
                    int slot = i + handCardCount;
                    graphics.drawImage(images[spellStacks[i].imageId],
                            left + getTileWidth(19) * (slot % 5) + 4 * (slot % 5) + offsetX,
                            top + getTileHeight(19) * (slot / 5) + 4 * (slot / 5) + offsetY, 0);
                }
                if (cursorIndex < handCardCount) {
                    // Sale price is half the value, rounded down, matching the refund update
                    // gives.
                    price = handCards[cursorIndex].price / 2;
                    name = itemNames[handCards[cursorIndex].index];
                } else if (handCardCount <= cursorIndex && cursorIndex < handCardCount + spellStackCount) {
                    price = spellStacks[cursorIndex - handCardCount].price / 2;
                    count = spellStacks[cursorIndex - handCardCount].count;
                    name = skillNames[spellStacks[cursorIndex - handCardCount].index];
                }
            } else if (shopType == 0) {
                // 卡牌商店
                for (int i = 0; i < 15; i++) {
                    graphics.drawImage(images[EQUIPMENT_TABLE[(i + 1) * 5]],
                            left + getTileWidth(19) * (i % 5) + 4 * (i % 5) + offsetX,
                            top + getTileHeight(19) * (i / 5) + 4 * (i / 5) + offsetY, 0);
                }
                // Example: cursor 2 reads row 3, price 2000, and shows itemNames[3].
                price = EQUIPMENT_TABLE[(cursorIndex + 1) * 5 + 4];
                name = itemNames[cursorIndex + 1];
            } else if (shopType == 1) {
                // 道具商店
                for (int i = 0; i < 7; i++) {
                    // ITEM_PRICE_TABLE holds pairs of image and price, one pair per item index.
                    graphics.drawImage(images[ITEM_PRICE_TABLE[i * 2]],
                            left + getTileWidth(19) * (i % 5) + 4 * (i % 5) + offsetX,
                            top + getTileHeight(19) * (i / 5) + 4 * (i / 5) + offsetY, 0);
                }
                if (cursorIndex < 7) {
                    price = ITEM_PRICE_TABLE[cursorIndex * 2 + 1];
                    count = getSpellCount(cursorIndex);
                    name = skillNames[cursorIndex];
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
            graphics.drawString("\u91d1\u94b1  " + players[0].money, left,
                    top + getTileHeight(19) * 3 + 20 + lineHeight * 2, 0);
        }
    }

    /**
     * Only attack is taken from the attack slots and only defense from the defense slots, so each
     * card's other bonus has no effect here.
     */
    public void calPlayerStats() {
        players[0].equipAttack = equipSlots[0].attackBonus;
        players[0].equipDefense = equipSlots[1].defenseBonus;
        players[1].equipAttack = equipSlots[2].attackBonus;
        players[1].equipDefense = equipSlots[3].defenseBonus;
    }

    public void playerLevelUp() {
        for (int i = 0; i < 2; i++) {
            // 等级上限为50
            while (players[i].exp >= players[i].nextExp && players[i].level < 50) {
                // Stats are rebuilt from the raised base values, and life is refilled to full.
                players[i].constitution += 2;
                players[i].strength += 2;
                players[i].spirit += 6;
                players[i].life = players[i].constitution * 2;
                players[i].magic = players[i].spirit * 2;
                players[i].attack = players[i].strength * 2;
                players[i].defense = players[i].constitution * 3 / 2;
                players[i].evasion = players[i].spirit * 3 / 2;
                players[i].level++;
                players[i].nextExp = players[i].exp + 100L + 50 * (players[i].level - 1);
            }
        }
    }

    /**
     * Cards and spell stacks share the 15 inventory cells, and a full inventory returns false.
     */
    public boolean addCard(int type) {
        boolean result = false;
        if (handCardCount + spellStackCount < 15) {
            handCards[handCardCount++] = new Card(type, EQUIPMENT_TABLE);
            result = true;
        }
        return result;
    }

    public void removeCard(int index) {
        // Later entries shift down one place and the last is nulled. index must be below
        // handCardCount; on an empty hand handCardCount - 1 is -1.
        for (int i = index; i < handCardCount - 1; i++) {
            handCards[i] = handCards[i + 1];
        }
        handCards[handCardCount - 1] = null;
        handCardCount--;
    }

    /**
     * Adds to the first stack of that id that is below 99. If there is none, a new stack starts
     * while a cell is free. False means the item was not added.
     */
    public boolean addSpell(int type) {
        boolean result = false;
        for (int i = 0; i < spellStackCount; i++) {
            if (spellStacks[i].index == type && spellStacks[i].count < 99) {
                spellStacks[i].count++;
                result = true;
                break;
            }
        }
        if (!result && handCardCount + spellStackCount < 15) {
            spellStacks[spellStackCount++] = new Segment(type, ITEM_PRICE_TABLE);
            result = true;
        }
        return result;
    }

    /**
     * Returns the count of the first stack with that id, or 0 if there is none.
     */
    public int getSpellCount(int type) {
        int count = 0;
        for (int i = 0; i < spellStackCount; i++) {
            if (spellStacks[i].index == type) {
                count = spellStacks[i].count;
                break;
            }
        }
        return count;
    }

    public void consumeSpell(int type) {
        for (int i = 0; i < spellStackCount; i++) {
            if (spellStacks[i].index == type && spellStacks[i].count > 0) {
                spellStacks[i].count--;
                if (spellStacks[i].count <= 0) {
                    // Emptied stacks are removed, so the first spellStackCount entries are never
                    // null.
                    removeSpell(i);
                }
                break;
            }
        }
    }

    public void removeSpell(int index) {
        // Same compaction as removeCard. index must be below spellStackCount.
        for (int i = index; i < spellStackCount - 1; i++) {
            spellStacks[i] = spellStacks[i + 1];
        }
        spellStacks[spellStackCount - 1] = null;
        spellStackCount--;
    }

    /**
     * Plays /res/200<offset>.mid. Track 0 loops forever (-1) and others play once. The stream is
     * closed after the player has started.
     */
    public void playMusic(int offset) {
        InputStream is = null;
        try {
            String filename = "/res/200" + offset + ".mid";
            is = getClass().getResourceAsStream(filename);
            musicPlayer = Manager.createPlayer(is,
                    "audio/midi");
            musicPlayer.realize();
            if (offset == 0) {
                musicPlayer.setLoopCount(-1);
            } else {
                musicPlayer.setLoopCount(1);
            }
            musicPlayer.start();
        } catch (Exception ex) {
        } finally {
            try {
                is.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Ids above 1 are ignored. Track 0 plays only while music is on and track 1 only while sound
     * is on, but currentTrack is recorded either way, so turning music back on can restart track
     * 0.
     */
    public void setMusic(int id) {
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

    /**
     * Exceptions are swallowed, including the case where no player was ever created.
     */
    public void stopMusic() {
        try {
            musicPlayer.stop();
            musicPlayer.close();
        } catch (Exception ex) {
        }
    }

    public void drawMap() {
        // The cached map is rebuilt only while dirty is set, so anything that moves the camera
        // or changes mapData must set it.
        if (dirty) {
            // Each visible cell first gets the group's base tile, and non-zero codes are then
            // drawn over it.
            for (int y = 0; y < viewRows; y++) {
                for (int x = 0; x < viewCols; x++) {
                    mapGraphics.drawImage(images[LEVEL_IMAGE_OFFSETS[mode][0]], x * 16, y * 16, 0);
                }
            }
            if (mode == MODE_MAZE) {
                setColor(mapGraphics, COLOR_BLACK);
                mapGraphics.fillRect((19-cameraX)*16, (15-cameraY)*16, 16, 16);
            }
            for (int y = 0; y < viewRows; y++) {
                for (int x = 0; x < viewCols; x++) {
                    // Rows are the first index. cameraY + viewRows and cameraX + viewCols must stay within
                    // the map.
                    int data = mapData[cameraY + y][cameraX + x];
                    if (data != 0) {
                        // Example: code 0x1203 draws base + 3 shifted 2 tiles left and 1 tile up,
                        // so larger images are placed from their lower-right tile.
                        mapGraphics.drawImage(images[(data & 0xff) + LEVEL_IMAGE_OFFSETS[mode][0]], x * 16 - ((data & 0xf00) >> 8) * 16, y * 16 - ((data & 0xf000) >> 12) * 16, 0);
                    }
                }
            }
            dirty = false;
        }
        // The cached layer is copied every frame, and the objects below are drawn over it.
        graphics.drawImage(mapImage, 0, 0, 0);

        if (mode == MODE_TOWN) {
            // Town shop stations are drawn at SWITCH_POSITIONS[0] and [1], each with a name label
            // above it in the small font. The font is set back afterwards.
            int station0x = (SWITCH_POSITIONS[0][0] - cameraX) * 16;
            int station1x = (SWITCH_POSITIONS[1][0] - cameraX) * 16;
            int station0y = (SWITCH_POSITIONS[0][1] - cameraY) * 16;
            int station1y = (SWITCH_POSITIONS[1][1] - cameraY) * 16;
            graphics.drawImage(images[41], station0x, station0y, 0);
            graphics.drawImage(images[43], station1x, station1y, 0);
            setColor(graphics, COLOR_CHARACTER);
            Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            graphics.setFont(small);
            graphics.drawString(characterNames[0], station0x - (small.stringWidth(characterNames[0]) - getTileWidth(41)) / 2, station0y - lineHeight + 10, 0);
            graphics.drawString(characterNames[1], station1x - (small.stringWidth(characterNames[1]) - getTileWidth(43)) / 2, station1y - lineHeight + 10, 0);
            graphics.setFont(font);
        }
        if (mode == MODE_FOREST) {
            // switchActive[i] pairs with SWITCH_POSITIONS[4 + i]. State 1 shows image 103 and any other
            // state shows 102.
            for (int i = 0; i < switchActive.length; i++) {
                graphics.drawImage(images[switchActive[i] == 1 ? 103 : 102],
                        (SWITCH_POSITIONS[4 + i][0] - cameraX) * 16,
                        (SWITCH_POSITIONS[4 + i][1] - cameraY) * 16, 0);
            }
        }

        // Forest story objects: SWITCH_POSITIONS[2] shows while endingVariant is 2 or 3, and [3]
        // only at 2.
        if (mode == MODE_FOREST && (endingVariant == 2 || endingVariant == 3)) {
            graphics.drawImage(images[44], (SWITCH_POSITIONS[2][0] - cameraX) * 16, (SWITCH_POSITIONS[2][1] - cameraY) * 16, 0);

            if (endingVariant == 2) {
                graphics.drawImage(images[45], (SWITCH_POSITIONS[3][0] - cameraX) * 16, (SWITCH_POSITIONS[3][1] - cameraY) * 16, 0);
            }
        }
    }

    /**
     * The size is read once per index and cached. The image must be loaded the first time its size
     * is asked for.
     */
    public int getTileWidth(int index) {
        if (sizeCache[0][index] <= 0) {
            sizeCache[0][index] = images[index].getWidth();
        }
        return sizeCache[0][index];
    }

    public int getTileHeight(int index) {
        if (sizeCache[1][index] <= 0) {
            sizeCache[1][index] = images[index].getHeight();
        }
        return sizeCache[1][index];
    }

    public int getStringWidth(String s) {
        return font.stringWidth(s);
    }

    public int randomInt(int max) {
        // Masking the sign bit keeps the result in 0..max-1. max must be positive. One generator
        // serves every call, so draws within the same millisecond still differ.
        return (generator.nextInt() & Integer.MAX_VALUE) % max;
    }

    /**
     * Steps value back or forward by one per frame when the matching key is newly pressed. Past an
     * end it wraps to the other end or stops there. Example: value 0 with max 6 going back gives 5
     * with wrapping, 0 without.
     */
    public int wrapIndex(int keysBack, int keysForward, int value, int max, boolean wrapAround) {
        if (0 < max) {
            if (0 != (keysPressed & keysBack)) {
                if (--value < 0) {
                    value = 0;
                    if (wrapAround) value = max - 1;
                }
            }
            if (0 != (keysPressed & keysForward)) {
                if (++value > max - 1) {
                    value = max - 1;
                    if (wrapAround) value = 0;
                }
            }
        }
        return value;
    }

    /**
     * Only copies the frame the game thread built, so painting never touches game state.
     */
    public void paint(Graphics graphics) {
        if (backImage != null) {
            graphics.drawImage(backImage, 0, 0, 0);
        }
    }

    /**
     * Game actions are checked first. On devices that report an action for a digit key, the action
     * bit is returned instead, and the combined KEYS_* masks accept either. -6 and -7 are taken as
     * the left and right soft keys.
     */
    public int mapKeyCode(int keyCode) {
        if (keyCode == 0) {
            return 0;
        }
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

    /**
     * Only the most recent press is latched. keysDown records every key held.
     */
    protected synchronized void keyPressed(int keyCode) {
        latchedKey = mapKeyCode(keyCode);
        keysDown |= latchedKey;
    }

    protected synchronized void keyReleased(int keyCode) {
        releasedKey = mapKeyCode(keyCode);
        keysDown &= ~releasedKey;
    }

    /**
     * Battle maps have no camera: the whole 13 by 11 map is drawn from the top-left corner.
     */
    public void drawBattleMap() {
        if (dirty) {
            // Bounds come from the dimensions table as [viewRows, columns]. There is no camera offset,
            // so the whole map is drawn from its top-left corner.
            for (int y = 0; y < MAP_SIZES[MODE_BATTLE][0]; y++) {
                for (int x = 0; x < MAP_SIZES[MODE_BATTLE][1]; x++) {
                    mapGraphics.drawImage(images[LEVEL_IMAGE_OFFSETS[MODE_BATTLE][0]], x * 16, y * 16, 0);
                    int data = mapData[y][x];
                    if (data != 0) {
                        mapGraphics.drawImage(images[(data & 0xff) + LEVEL_IMAGE_OFFSETS[MODE_BATTLE][0]], x * 16 - ((data & 0xf00) >> 8) * 16, y * 16 - ((data & 0xf000) >> 12) * 16, 0);
                    }
                }
            }
            dirty = false;
        }
        graphics.drawImage(mapImage, 0, 0, 0);
    }

   /**
    * subState 1 draws three command buttons with the cursor frame. subState 2 draws actor 0's
    * spells in a cross, or actor 1's three commands in a smaller font that is switched back
    * afterwards.
    */
   public void drawCommandMenu() {
      if(this.subState == 1) {
         int left = (this.screenWidth - this.getTileWidth(198) * 3 - 20) / 2;
         int spacing = this.getTileWidth(198) + 10;
         int top = (this.screenHeight - this.getTileHeight(198)) / 2;
         int textOffsetX = (this.getTileWidth(198) - this.charWidth) / 2;
         int textOffsetY = (this.getTileHeight(198) - this.lineHeight + 2) / 2;
         String[] labels = new String[]{"攻", "物", "术"};

         for(int column = 0; column < 3; ++column) {
            this.graphics.drawImage(this.images[198], left + spacing * column, top, 0);
            this.setColor(this.graphics, 1);
            this.graphics.drawString(labels[column], left + spacing * column + textOffsetX, top + textOffsetY, 0);
         }

         this.setColor(this.graphics, 6);
         this.graphics.drawRect(left + spacing * this.battleCursor, top, this.getTileWidth(198), this.getTileHeight(198));
      } else if(this.subState == 2) {
         if(this.actorIndex == 0) {
            int leftX = (this.screenWidth - this.getTileWidth(198) * 3 - 20) / 2;
            int middleX = leftX + this.getTileWidth(198) + 10;
            int rightX = leftX + this.getTileWidth(198) * 2 + 20;
            int topY = (this.screenHeight - this.getTileHeight(198) * 3 - 20) / 2;
            int middleY = topY + this.getTileHeight(198) + 10;
            int bottomY = topY + this.getTileHeight(198) * 2 + 20;
            int iconOffsetX = (this.getTileWidth(198) - 20) / 2;
            int iconOffsetY = (this.getTileHeight(198) - 20) / 2;
            // The spell grid is a cross: battleCursor 0 is left, 1 is top, 2 is right and 3 is
            // bottom. An index of 4 or more draws no highlight.
            if(this.battleCursor < 4) {
               this.setColor(this.graphics, 6);
               this.graphics.drawRect(this.battleCursor % 2 == 1?middleX:(this.battleCursor == 0?leftX:rightX), this.battleCursor % 2 == 0?middleY:(this.battleCursor == 1?topY:bottomY), this.getTileWidth(198), this.getTileHeight(198));
            }

            // Image 198 is the usable button and 199 the greyed one. The left slot is grey once
            // summoned or when no spell id 0 is held.
            this.graphics.drawImage(this.images[!this.summoned && this.getSpellCount(0) > 0?198:199], leftX, middleY, 0);
            this.graphics.drawImage(this.images[156], leftX + iconOffsetX, middleY + iconOffsetY, 0);
            this.graphics.drawImage(this.images[145 + (this.getSpellCount(2) > 0?53:54)], middleX, topY, 0);
            this.graphics.drawImage(this.images[158], middleX + iconOffsetX, topY + iconOffsetY, 0);
            // The right slot is shown as unusable while players[1] still has life, even if
            // spells remain.
            this.graphics.drawImage(this.images[145 + (this.players[1].life > 0 || this.getSpellCount(3) <= 0?54:53)], rightX, middleY, 0);
            this.graphics.drawImage(this.images[159], rightX + iconOffsetX, middleY + iconOffsetY, 0);
            this.graphics.drawImage(this.images[145 + (this.getSpellCount(4) > 0?53:54)], middleX, bottomY, 0);
            this.graphics.drawImage(this.images[160], middleX + iconOffsetX, bottomY + iconOffsetY, 0);
         } else if(this.actorIndex == 1) {
            // Size 8 is the small font.
            Font smallFont = Font.getFont(0, 0, 8);
            this.graphics.setFont(smallFont);
            int fontHeight = smallFont.getHeight();
            int glyphWidth = smallFont.stringWidth("字");
            int left = (this.screenWidth - this.getTileWidth(198) * 3 - 20) / 2;
            int spacing = this.getTileWidth(198) + 10;
            int top = (this.screenHeight - this.getTileHeight(198)) / 2;
            int textOffsetX = (this.getTileWidth(198) - glyphWidth * 2) / 2;
            int textOffsetY = (this.getTileHeight(198) - fontHeight + 2) / 2;
            String[] labels = new String[]{"弦攻", "琴音", "血攻"};

            for(int column = 0; column < 3; ++column) {
               this.graphics.drawImage(this.images[198], left + spacing * column, top, 0);
               this.setColor(this.graphics, 1);
               this.graphics.drawString(labels[column], left + spacing * column + textOffsetX, top + textOffsetY, 0);
            }

            this.setColor(this.graphics, 6);
            this.graphics.drawRect(left + spacing * this.battleCursor, top, this.getTileWidth(198), this.getTileHeight(198));
            this.graphics.setFont(this.font);
         }
      }

   }

   public void drawUnits() {
      // While actorHidden is set, the unit matching actorIndex is hidden: 2 hides fighters[0], 3
      // hides fighters[1], 0 hides players[0] and 1 hides players[1]. Units at zero are never
      // drawn.
      if((this.actorIndex != 2 || !this.actorHidden) && this.fighters[0].life > 0) {
         this.graphics.drawImage(this.images[this.firstSummonImage + 0], this.fighterX[0], this.fighterY[0], 0);
         this.graphics.drawImage(this.images[this.firstSummonImage + 1], this.fighterX[0], this.fighterY[0] + this.blinkPhase, 0);
         this.setColor(this.graphics, 2);
         this.graphics.drawString(summonNames[this.enemyKinds[0]], this.fighterHomeX[0] + (50 - this.font.stringWidth(summonNames[this.enemyKinds[0]])) / 2, this.fighterHomeY[0] + this.getTileHeight(this.firstSummonImage), 0);
      }

      if(this.enemyCount == 2 && (this.actorIndex != 3 || !this.actorHidden) && this.fighters[1].life > 0) {
         this.graphics.drawImage(this.images[this.secondSummonImage + 0], this.fighterX[1], this.fighterY[1], 0);
         this.graphics.drawImage(this.images[this.secondSummonImage + 1], this.fighterX[1], this.fighterY[1] + this.blinkPhase, 0);
         this.setColor(this.graphics, 2);
         this.graphics.drawString(summonNames[this.enemyKinds[1]], this.fighterHomeX[1] + (50 - this.font.stringWidth(summonNames[this.enemyKinds[1]])) / 2, this.fighterHomeY[1] + this.getTileHeight(this.secondSummonImage), 0);
      }

      if((this.actorIndex != 0 || !this.actorHidden) && this.players[0].life > 0) {
         this.graphics.drawImage(this.images[147], this.heroX[0], this.heroY[0], 0);
         this.graphics.drawImage(this.images[145 + this.blinkPhase], this.heroX[0], this.heroY[0], 0);
      }

      if(this.playerCount == SIDE_COUNT && (this.actorIndex != 1 || !this.actorHidden) && this.players[1].life > 0) {
         this.graphics.drawImage(this.images[161], this.heroX[1], this.heroY[1], 0);
         this.graphics.drawImage(this.images[162], this.heroX[1], this.heroY[1] + this.blinkPhase, 0);
      }

      if(this.summoned && (this.actorIndex <= 1 || this.targetIndex == -1)) {
         this.graphics.drawImage(this.images[155], this.heroHomeX[0] + 40, this.heroHomeY[0] + 20 + this.blinkPhase, 0);
      }

   }

   public void drawHealthBars() {
      int barWidth;
      if((this.actorIndex != 2 || !this.actorHidden) && this.fighters[0].life > 0) {
         // A full 50-pixel bar means life equals hp * 2. For example, life 15 with hp 15 gives
         // 50 * 15 / 30 = 25 pixels. Widths of zero or less are drawn as 1 pixel.
         barWidth = 50 * this.fighters[0].life / (this.fighters[0].hp * 2);
         this.setColor(this.graphics, 2);
         this.graphics.fillRect(this.fighterHomeX[0] - (50 - this.getTileWidth(this.firstSummonImage)) / 2, this.fighterHomeY[0] - 10, barWidth > 0?barWidth:1, 5);
         this.setColor(this.graphics, 3);
         this.graphics.drawRect(this.fighterHomeX[0] - (50 - this.getTileWidth(this.firstSummonImage)) / 2, this.fighterHomeY[0] - 10, 50, 5);
      }

      if(this.enemyCount == 2 && (this.actorIndex != 3 || !this.actorHidden) && this.fighters[1].life > 0) {
         barWidth = 50 * this.fighters[1].life / (this.fighters[1].hp * 2);
         this.setColor(this.graphics, 2);
         this.graphics.fillRect(this.fighterHomeX[1] - (50 - this.getTileWidth(this.secondSummonImage)) / 2, this.fighterHomeY[1] - 10, barWidth > 0?barWidth:1, 5);
         this.setColor(this.graphics, 3);
         this.graphics.drawRect(this.fighterHomeX[1] - (50 - this.getTileWidth(this.secondSummonImage)) / 2, this.fighterHomeY[1] - 10, 50, 5);
      }

      if(this.playerCount == SIDE_COUNT && (this.actorIndex != 1 || !this.actorHidden) && this.players[1].life > 0) {
         barWidth = 50 * this.players[1].life / (this.players[1].constitution * 2);
         this.setColor(this.graphics, 2);
         this.graphics.fillRect(this.heroHomeX[1] - (50 - this.getTileWidth(161)) / 2, this.heroHomeY[1] - 10, barWidth > 0?barWidth:1, 5);
         this.setColor(this.graphics, 3);
         this.graphics.drawRect(this.heroHomeX[1] - (50 - this.getTileWidth(161)) / 2, this.heroHomeY[1] - 10, 50, 5);
      }

      this.setColor(this.graphics, 2);
      this.graphics.fillRect(this.heroHomeX[0] - (50 - this.getTileWidth(145)) / 2, this.heroHomeY[0] - 10, 50 * this.players[0].life / (this.players[0].constitution * 2) > 0?50 * this.players[0].life / (this.players[0].constitution * 2):1, 5);
      this.setColor(this.graphics, 3);
      this.graphics.drawRect(this.heroHomeX[0] - (50 - this.getTileWidth(145)) / 2, this.heroHomeY[0] - 10, 50, 5);
   }

   /**
    * Numbers rise 1 pixel per frame for ten frames and then return true. Digits are cut from the 6
    * by 6 strip in image 202 and drawn right to left: 123 puts 3 at x, 2 at x - 6 and 1 at x - 12.
    * Damage 0 draws no digits.
    */
   public boolean drawDamageNumbers() {
      int value = this.damage;
      int x;
      int y;
      if(this.summoned && this.targetIndex != -1 && this.actorIndex >= 2) {
         x = this.fighterHomeX[this.targetIndex] + 18;
         y = this.fighterHomeY[this.targetIndex] - this.animFrame++;
      } else {
         x = (this.actorIndex > 1?this.heroHomeX[this.enemyActions[this.actorIndex % 2 * 2 + 1]] + (this.getTileWidth(145) - 24) / 2:this.fighterHomeX[this.heroActions[this.actorIndex * 2 + 1]] + (this.getTileWidth(161) - 24) / 2) + 18;
         y = (this.actorIndex > 1?this.heroHomeY[this.enemyActions[this.actorIndex % 2 * 2 + 1]] + 6:this.fighterHomeY[this.heroActions[this.actorIndex * 2 + 1]] + 6) - this.animFrame++;
      }

      if(this.animFrame >= 10) {
         this.animFrame = 0;
         return true;
      } else {
         // Values above 10000 are shown and kept as 9999.
         if(value > 10000) {
            value = 9999;
            this.damage = 9999;
         }

         // digits are drawn right to left from the 6x6 digit strip
         for(int digitIndex = 0; value > 0; ++digitIndex) {
            int digit = value % 10;
            this.drawImageRegion(this.graphics, this.images[202], x - digitIndex * 6, y, digit * 6, 0, 6, 6);
            value /= 10;
         }

         return false;
      }
   }

   /**
    * Draws a sub-rectangle by clipping, then restores the full-screen clip.
    */
   public void drawImageRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
      g.setClip(x, y, width, height);
      g.drawImage(image, x - srcX, y - srcY, 0);
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Splits the distance between actor and target into animFrames equal steps: 100 pixels over 5
    * frames gives 20. distanceX and distanceY return magnitudes, so the signs assume heroes sit
    * left of and below the enemies. Enemy actors reverse them. The same step moves projectiles in
    * subState 4 and the target's nudge in advanceMove.
    */
   public void computeMoveStep() {
      if(this.actorIndex < 2) {
         this.stepX = this.distanceX(this.actorIndex, this.heroActions[this.actorIndex * 2 + 1]);
         this.stepY = -this.distanceY(this.actorIndex, this.heroActions[this.actorIndex * 2 + 1]);
      } else {
         this.stepX = this.distanceX(this.enemyActions[this.actorIndex % 2 * 2 + 1], this.actorIndex % 2);
         this.stepY = -this.distanceY(this.enemyActions[this.actorIndex % 2 * 2 + 1], this.actorIndex % 2);
      }

      if(this.actorIndex >= 2) {
         this.stepX = -this.stepX;
         this.stepY = -this.stepY;
      }

   }

   public void initPositions() {
      // With enemyKinds[0] at -1, fighters[0] is not replaced and keeps whatever Unit it already
      // held.
      if(this.enemyKinds[0] != -1) {
         // Enemies are built at player 0's level minus one.
         this.fighters[0] = new Unit(this.enemyKinds[0], summonStats, this.players[0].level - 1);
         // For example, enemyKinds[0] = 1 reads summonStats[6] = 32, so the image index is 177.
         this.firstSummonImage = 145 + summonStats[this.enemyKinds[0] * 6];
      }

      if(this.enemyKinds[1] != -1) {
         this.secondSummonImage = 145 + summonStats[this.enemyKinds[1] * 6];
         this.fighters[1] = new Unit(this.enemyKinds[1], summonStats, this.players[0].level - 1);
      } else {
         // With one enemy, slot 1 still holds a Unit built from kind 4 at level 0.
         this.fighters[1] = new Unit(4, summonStats, 0);
      }

      if(this.playerCount == 1) {
         // Alone, the hero stands at (22, 96) on the 176 by 208 screen. With two players, they
         // stand at (22, 64) and (44, 96).
         this.heroX[0] = this.screenWidth / 8;
         this.heroHomeX[0] = this.heroX[0];
         this.heroY[0] = (this.screenHeight - 16) / 8 * 4;
         this.heroHomeY[0] = this.heroY[0];
      } else if(this.playerCount == SIDE_COUNT) {
         this.heroX[0] = this.screenWidth / 8;
         this.heroHomeX[0] = this.heroX[0];
         this.heroY[0] = (this.screenHeight - 16) / 6 * 2;
         this.heroHomeY[0] = this.heroY[0];
         this.heroX[1] = this.screenWidth / 8 * 2;
         this.heroHomeX[1] = this.heroX[1];
         this.heroY[1] = (this.screenHeight - 16) / 6 * 3;
         this.heroHomeY[1] = this.heroY[1];
      }

      if(this.enemyCount == 1) {
         // One enemy stands at (110, 32). Two stand at (88, 32) and (110, 64).
         this.fighterHomeX[0] = this.screenWidth / 8 * 5;
         this.fighterX[0] = this.fighterHomeX[0];
         this.fighterHomeY[0] = (this.screenHeight - 16) / 6 * 1;
         this.fighterY[0] = this.fighterHomeY[0];
      } else if(this.enemyCount == 2) {
         this.fighterHomeX[0] = this.screenWidth / 8 * 4;
         this.fighterX[0] = this.fighterHomeX[0];
         this.fighterHomeY[0] = (this.screenHeight - 16) / 6 * 1;
         this.fighterY[0] = this.fighterHomeY[0];
         this.fighterHomeX[1] = this.screenWidth / 8 * 5;
         this.fighterX[1] = this.fighterHomeX[1];
         this.fighterHomeY[1] = (this.screenHeight - 16) / 6 * 2;
         this.fighterY[1] = this.fighterHomeY[1];
      }

   }

   /**
    * Horizontal distance between the hero and enemy centres, divided by animFrames. The widths of
    * images 145 and 161 stand for every hero and enemy sprite.
    */
   public int distanceX(int heroIndex, int enemyIndex) {
      int heroCenter = this.heroHomeX[heroIndex] + this.getTileWidth(145) / 2;
      int enemyCenter = this.fighterHomeX[enemyIndex] + this.getTileWidth(161) / 2;
      return (heroCenter >= enemyCenter?heroCenter - enemyCenter:enemyCenter - heroCenter) / this.animFrames;
   }

   public int distanceY(int heroIndex, int enemyIndex) {
      int heroCenter = this.heroHomeY[heroIndex] + this.getTileHeight(145) / 2;
      int enemyCenter = this.fighterHomeY[enemyIndex] + this.getTileHeight(161) / 2;
      return (heroCenter >= enemyCenter?heroCenter - enemyCenter:enemyCenter - heroCenter) / this.animFrames;
   }

   /**
    * The first call nudges the target by one step (a summon target by 10 right and 5 up) and the
    * second puts it back home. True is returned on the second call.
    */
   public boolean advanceMove() {
      int index;
      if(this.summoned && this.targetIndex != -1 && this.actorIndex >= 2) {
         index = this.targetIndex;
         this.fighterX[index] = this.moveStep == 0?this.fighterX[index] + 10:this.fighterHomeX[index];
         this.fighterY[index] = this.moveStep == 0?this.fighterY[index] - 5:this.fighterHomeY[index];
      } else if(this.actorIndex > 1) {
         index = this.enemyActions[this.actorIndex % 2 * 2 + 1];
         this.heroX[index] = this.moveStep == 0?this.heroX[index] + this.stepX:this.heroHomeX[index];
         this.heroY[index] = this.moveStep == 0?this.heroY[index] + this.stepY:this.heroHomeY[index];
      } else if(this.actorIndex < 2) {
         index = this.heroActions[this.actorIndex * 2 + 1];
         this.fighterX[index] = this.moveStep == 0?this.fighterX[index] + this.stepX:this.fighterHomeX[index];
         this.fighterY[index] = this.moveStep == 0?this.fighterY[index] + this.stepY:this.fighterHomeY[index];
      }

      ++this.moveStep;
      if(this.moveStep > 1) {
         this.moveStep = 0;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Works out one hit. The miss chance comes from the defender: target speed * 3 / 2 capped at
    * 1000 for player attacks, player evasion for enemy attacks, both divided by 10 as a percentage
    * (speed 40 gives 6%). A base above 10 gives base - 10 plus 0 to 10, a base of 1 to 10 is used
    * as is, and otherwise 5 to 10.
    */
   public int calculateDamage(int attackType) {
      int baseDamage = 0;
      int missChance;
      int stat;
      if(this.actorIndex <= 1) {
         stat = this.fighters[this.heroActions[this.actorIndex == 0?1:3]].speed;
         missChance = stat * 3 / 2 > 1000?1000:stat * 3 / 2;
         missChance /= 10;
      } else {
         // The clamp to 1000 is written back into the player's evasion, so it persists beyond this
         // call.
         this.players[this.enemyActions[this.actorIndex == 2?1:3]].evasion = this.players[this.enemyActions[this.actorIndex == 2?1:3]].evasion > 1000?1000:this.players[this.enemyActions[this.actorIndex == 2?1:3]].evasion;
         missChance = this.players[this.enemyActions[this.actorIndex == 2?1:3]].evasion / 10;
      }

      switch(attackType) {
      case 0:
         if(this.actorIndex == 0) {
            baseDamage = this.players[0].attack - this.fighters[this.heroActions[1]].hp * 3 / 2;
         } else if(this.actorIndex == 1) {
            baseDamage = this.players[1].attack - this.fighters[this.heroActions[3]].hp * 3 / 2;
         } else if(this.actorIndex >= 2) {
            baseDamage = this.fighters[this.actorIndex % 2].attack * 2 - this.players[this.enemyActions[this.actorIndex == 2?1:3]].defense - this.players[this.enemyActions[this.actorIndex == 2?1:3]].equipAttack;
         }
         break;
      case 1:
         // Type 1 is the summon's hit on targetIndex, using that enemy's speed for the miss
         // chance.
         baseDamage = this.players[0].magic * 8 / 10 - this.fighters[this.targetIndex].hp * 3 / 2;
         stat = this.fighters[this.targetIndex].speed;
         missChance = stat * 3 / 2 > 1000?1000:stat * 3 / 2;
         missChance /= 10;
         break;
      case 2:
         // Type 2 ignores the target's defense entirely.
         baseDamage = this.players[0].magic + this.players[0].equipAttack;
         break;
      case 4:
         baseDamage = this.players[0].magic + this.players[0].equipAttack - this.fighters[this.heroActions[1]].hp * 3 / 2;
         break;
      case 5:
         baseDamage = this.players[1].attack + this.players[1].equipAttack - this.fighters[this.heroActions[3]].hp * 3 / 2;
         break;
      case 6:
         baseDamage = this.players[1].attack + this.players[1].equipAttack;
         break;
      case 7:
         if(this.actorIndex <= 1) {
            // For actors 0 and 1, life is halved before it is added into the base, so this
            // attack costs the actor half its life.
            this.players[this.actorIndex].life /= 2;
         }

         baseDamage = this.players[this.actorIndex].attack + this.players[this.actorIndex].magic + this.players[this.actorIndex].life;
         break;
      case 8:
         baseDamage = this.fighters[this.actorIndex % 2].speed * 2 - this.players[this.enemyActions[this.actorIndex % 2 == 0?1:3]].equipDefense;
         break;
      case 9:
         baseDamage = this.fighters[this.actorIndex % 2].speed * 2;
         break;
      default:
         break;
      }

      // Example: base 25 gives 15 to 25, base 7 gives 7, and base -3 gives 5 to 10.
      int result = baseDamage - 10 > 0?baseDamage - 10 + this.randomInt(11):(baseDamage > 0?baseDamage:this.randomInt(6) + 5);
      result = this.randomInt(100) < missChance?0:result;
      if(result > 0) {
         this.setMusic(4);
      }

      return result;
   }

   /**
    * Subtracts damage from the unit this turn hits and floors it at 0. Returns 0 when nobody fell,
    * 1 when the target fell, 2 when no enemy is left, and 3 when player 0 fell.
    */
   public int applyDamage() {
      if(this.summoned && this.targetIndex != -1 && this.actorIndex >= 2) {
         this.fighters[this.targetIndex].life -= this.damage;
         if(this.fighters[this.targetIndex].life <= 0) {
            this.fighters[this.targetIndex].life = 0;
            // After the summon hits, actorIndex goes back to 1, so subState 6's next increment
            // gives actor 2 its normal turn.
            this.actorIndex = 1;
            if(this.enemyCount == 2 && this.fighters[(this.targetIndex + 1) % 2].life <= 0 || this.enemyCount == 1) {
               this.targetIndex = -1;
               return 2;
            }

            this.targetIndex = -1;
            return 1;
         }

         this.targetIndex = -1;
         this.actorIndex = 1;
      } else if(this.actorIndex < 2) {
         // The odd slots of heroActions hold each actor's target: actor 0 uses slot 1 and actor 1
         // uses slot 3. The same scheme applies to enemyActions for actors 2 and 3.
         this.fighters[this.heroActions[this.actorIndex * 2 + 1]].life -= this.damage;
         if(this.fighters[this.heroActions[this.actorIndex * 2 + 1]].life <= 0) {
            this.fighters[this.heroActions[this.actorIndex * 2 + 1]].life = 0;
            if(this.enemyCount == 2 && this.fighters[(this.heroActions[this.actorIndex * 2 + 1] + 1) % 2].life <= 0 || this.enemyCount == 1) {
               return 2;
            }

            return 1;
         }
      } else if(this.actorIndex >= 2) {
         this.players[this.enemyActions[this.actorIndex % 2 * 2 + 1]].life -= this.damage;
         if(this.players[this.enemyActions[this.actorIndex % 2 * 2 + 1]].life <= 0) {
            this.players[this.enemyActions[this.actorIndex % 2 * 2 + 1]].life = 0;
            if(this.enemyActions[this.actorIndex % 2 * 2 + 1] == 0) {
               return 3;
            }

            return 1;
         }
      }

      return 0;
   }

   /**
    * Plays images 167 to 169 appearing at frames 0, 2 and 4 and again at 7, 9 and 11, over image
    * 165 drawn every frame. It returns true on the call after animFrame passes 12.
    */
   public boolean drawHitEffect() {
      if(this.animFrame < 6) {
         if(this.animFrame >= 0) {
            this.graphics.drawImage(this.images[167], this.effectX + 38, this.effectY - 8, 0);
         }

         if(this.animFrame >= 2) {
            this.graphics.drawImage(this.images[168], this.effectX + 38, this.effectY - 8, 0);
         }

         if(this.animFrame >= 4) {
            this.graphics.drawImage(this.images[169], this.effectX + 38, this.effectY - 8, 0);
         }

         ++this.animFrame;
      } else {
         if(this.animFrame > 12) {
            this.animFrame = 0;
            return true;
         }

         if(this.animFrame >= 7) {
            this.graphics.drawImage(this.images[167], this.effectX + 38, this.effectY - 8, 0);
         }

         if(this.animFrame >= 9) {
            this.graphics.drawImage(this.images[168], this.effectX + 38, this.effectY - 8, 0);
         }

         if(this.animFrame >= 11) {
            this.graphics.drawImage(this.images[169], this.effectX + 38, this.effectY - 8, 0);
         }

         ++this.animFrame;
      }

      this.graphics.drawImage(this.images[165], this.effectX, this.effectY, 0);
      return false;
   }
}
