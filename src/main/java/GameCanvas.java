import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

class GameCanvas extends Canvas implements Runnable {
    /**
     * Single-bit masks: 0x20000 is bit 17 and 0x1000000 is bit 24, matching the names.
     */
    private static final int FLAG_BIT_17 = 0x20000;
    private static final int FLAG_BIT_24 = 0x1000000;
    // 按键常量 (键码)
    private static final int KEY_OK = 0x4000;
    // 标志位常量
    private static final int FLAG_1024 = 1024;
    private static final int FLAG_2048 = 2048;
    private static final int FLAG_FIRE_BIT = 4096;
    // 按键常量 (键码)
    private static final int KEY_BACK = 8192;
    // 标志位常量
    private static final int FLAG_512 = 512;
    private static final int FLAG_1 = 1;
    private static final int FLAG_2 = 2;
    private static final int FLAG_4 = 4;
    private static final int FLAG_8 = 8;
    private static final int FLAG_16 = 16;
    private static final int FLAG_32 = 32;
    private static final int FLAG_64 = 64;
    private static final int FLAG_128 = 128;
    private static final int FLAG_256 = 256;
    private static final int FLAG_BIT_19 = 0x80000;
    private static final int FLAG_BIT_18 = 0x40000;
    public static final int SAVE_MAGIC = 147472;
    /**
     * Same value as FLAG_BIT_24 and FLAG_BIT_24_ALT. Changing one of the three does not change the
     * others.
     */
    public static final int FLAG_BIT_24_PUB = 0x1000000;
    /**
     * Composite masks built from the single bits above: 1032 is 1024 | 8, 2080 is 2048 | 32, 4098
     * is 4096 | 2 and 8320 is 8192 | 128.
     */
    public static final int MASK_1032 = 1032;
    public static final int MAX_MENU_ID = 2080;
    public static final int MASK_4098 = 4098;
    public static final int MASK_8320 = 8320;
    /**
     * Same value as FLAG_BIT_17.
     */
    public static final int FLAG_BIT_17_ALT = 0x20000;
    public static final int FLAG_BIT_24_ALT = 0x1000000;
    private static final int LEVEL_COUNT = 3;
    private static final boolean DEBUG_MODE = false;
    private static final int KEY_CANCEL = 0x10;

    private static final int BOARD_SIZE = 30;
    // 底部栏高度
    private static final int CELL_SIZE = 22;
    private static final int BASE_INDEX = 0;
    private static final int SIDE_COUNT = 2;
    private static final int SLOT_COUNT = 2;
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

    private static final String[] introTexts = {"\u5b89\u500d\u6674\u660e\uff1a\u4e34\u00b7\u5175\u00b7\u6597\u00b7\u8005\u00b7\u7686\u00b7\u9635\u00b7\u5217\u00b7\u5728\u00b7\u524d",
            "[\u82cf\u9192\u5427\uff0c\u4f86\u5427...\u8f9f\u9664\u4e00\u5207\u90aa\u60e1\u529b\u91cf\u6a6b\u7a7a\u964d\u4e34...\u543e\u4e4b\u5b50]"
    };

    private static final int LAYOUT_HEIGHT = 145;

    // 式神名称
    private static final String[] summonNames = {"\u789f\u5996", "\u9aa8\u5973", "\u5c0f\u9b54\u5934", "\u96f7\u795e"};
    /**
     * The first 24 values are laid out as six rows of four, the same count as summonNames. The
     * trailing four -1 and two 0 entries bring the total to 30.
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
     * Pairs of id and price. Ids 62 to 68 follow on from the ids 46 to 61 that open each
     * five-value group in EQUIPMENT_TABLE, so the two tables share no id.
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
     * Parallel with LEVEL_IMAGE_SIZES: both hold five pairs and must stay the same length.
     */
    private static final int[][] LEVEL_IMAGE_OFFSETS = {{104, 30}, {71, 18},
            {89, 15}, {203, 5}, {203, 5}};

    private static final int[][] LEVEL_IMAGE_SIZES = {{30, 40}, {20, 20}, {40, 60}, {13, 11},
            {13, 11}};
    private int[][] mapData;
    private int[][] board;
    // 存档记录名
    private static final String SAVE_RECORD_NAME = "savedata";
    private RecordStore recordStore = null;
    private Player musicPlayer = null;
    private boolean firstLaunch = true;
    // 游戏主线程
    private Thread gameThread;
    private int frameCounter = 0;
    private int screenState;
    private int mode;
    private int screenWidth;
    private int screenHeight;
    private int mapWidth;
    private int mapHeight;
    private int viewCols;
    private int viewRows;
    private long timeOffset;
    private long currentTime;
    private long stateStartTime;
    private int keyState;
    private int prevKeyState;
    private int keysPressed;
    private int keyPressed;
    private int battleState;
    private int keysDown = 0;
    private int cursor = 0;
    private int actionBufferStart = 0;
    private Font font;
    private int lineHeight;
    private int charWidth;
    private boolean loading = true;
    private boolean initialized = false;
    private int currentTrack = -1;
    private boolean musicOn = true;
    private boolean soundOn = true;
    private int pendingAction = -1;
    private Image backImage;
    private Graphics graphics = null;
    private Image mapImage;
    private Graphics mapGraphics = null;
    /**
     * 220 image slots. sizeCache keeps two ints per slot, so growing one array means growing the
     * other.
     */
    private Image[] images = new Image[220];
    private boolean paused;
    private boolean menuOpen;
    private int menuCursor;
    private int menuCol;
    private int pendingCount = 0;
    private int difficulty = 4;
    private Unit[] fighters = new Unit[2];
    private Monster[] players = new Monster[2];
    private Slot[] enemies;
    private Rect[] items;
    private Card[] handCards = new Card[15];
    private int effectCount = 0;
    private Segment[] enemies2 = new Segment[7];
    private int enemyCount2 = 0;
    private Card[] deckSlots = new Card[4];
    /**
     * Static, so it is shared by every GameCanvas instance rather than reset per canvas.
     */
    private static boolean timerRunning = false;
    private int blinkPhase = 0;
    private long blinkTime;
    private boolean gameOver2 = false;
    private int actorIndex = 0;
    private int animFrames = 5;
    private int animFrame;
    private int activeIndex;
    private int playerCount = 1;
    private int enemyCount = 0;
    private int level2;
    private int offsetY;
    private int[] heroX = new int[2];
    private int[] heroY = new int[2];
    private int[] heroHomeX = new int[2];
    private int[] heroHomeY = new int[2];
    private int[] fighterX = new int[2];
    private int[] fighterY = new int[2];
    private int[] boardX = new int[2];
    private int[] boardY = new int[2];
    private int damage = 0;
    private int textPos = 0;
    private int menuTick = 0;
    private int selectedIndex = -1;
    private int moveStep = -1;
    private int[] actionTypes = new int[4];
    private int[] actionBuffer = new int[4];
    private int[] scriptVars = new int[2];
    private int firstSummonImage;
    private int secondSummonImage;
    private onmyoji midlet;
    private static final int[][] PLAYER_IMAGE_OFFSETS = {
            {7, 10}, {32, 14}, {145, 26}};
    private int spellChance = 30;
    private int attackerIndex = 0;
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
    private int nextState;
    private String[] messages = null;
    private String message = null;
    private int lastMenu = -1;
    private int level;
    private int lineIndex;
    private int charIndex;
    private int speakerIndex;
    private String[] lines = new String[2];
    private int endingVariant = 0;
    private int itemIndex = 0;
    private int[] expGained = new int[2];
    private int[] levels = new int[2];
    private int cameraX;
    private int cameraY;
    private int enemyCount3 = 0;
    private int itemCount = 0;
    private boolean eventPending = false;
    private int blastPhase = 0;
    private int blastX = -1;
    private int blastY = -1;
    private int spanCount = 2;
    private int maxLevelA = 1;
    private int maxLevelB = 1;
    private int rewardId;
    private int[] rewards = new int[4];
    private int rewardCount;
    private int menuIndex;
    private int cursorIndex;
    private String[] tradeOptions = {"\u4e70\u4e1c\u897f", "\u5356\u4e1c\u897f", "\u79bb\u5f00"};
    private String[] mainMenuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u65b0\u6e38\u620f", "\u56de\u4e3b\u83dc\u5355",
            "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u9000\u51fa"};
    public boolean gameOver = false;
    public int menuIndex2;
    public int settingsIndex;
    public int helpIndex;
    public long menuStartTime;
    public int subMenu;
    private static final int[][] SWITCH_POSITIONS = {{29, 3}, {33, 3},
            {44, 9}, {43, 7}, {7, 4}, {19, 5}, {49, 5}};

    private int[] switchActive = {1, 1, 1};
    private boolean dirty = true;
    private int lastPlayerX = 0;
    private int idleTicks = 0;
    private int animFrame3 = 0;
    private boolean isPaused = false;
    private int effectX;
    private int effectY;
    private boolean attacking = false;
    private int targetIndex = -1;
    int repaintCounter = 0;
    public int charIndex2 = 0;
    public boolean hidden = false;
    public long hideTime;
    private static final String[] pauseMenuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u9000\u51fa"};
    /**
     * Four rows of twelve. The row count matches the four-slot actionTypes, actionBuffer and
     * hitCounts arrays.
     */
    private static final int[][] actionTable = {
            {0, 2, 1, 38, 38, 11, 11, 1, 1, 14, 0, 7},
            {2, 0, 2, 0, 0, 12, 16, 2, 37, 11, 28, 10},
            {2, 1, 3, 40, 40, 4, 4, 2, 1, 4, 0, 2},
            {1, 2, -1, 19, 19, 14, 14, 0, 40, 5, 35, 0}};

    private int[] hitCounts = new int[4];
    private int[][] sizeCache = new int[2][220];

    /**
     * Fills sceneStarts with the index just after each 0xFFE0 terminator in scriptData, with entry
     * 0 fixed at 0. The loop stops one short of the end, so the terminator closing the last
     * segment adds no start past the data. With the current data, 11 inner terminators plus the
     * leading 0 fill all 12 slots exactly. One more segment needs sceneStarts grown, or the store
     * throws ArrayIndexOutOfBoundsException. Rebuilding on every construction writes the same
     * values into the static array.
     */
    public void buildSectionIndex() {
        int index = 0;
        sceneStarts[index++] = 0;
        for (int j = 0; j < scriptData.length - 1; j++) {
            // 0xFFE0 is 65504, the same terminator that scriptData writes in decimal.
            if (scriptData[j] == 0xFFE0) {
                sceneStarts[index++] = j + 1;
            }
        }
    }

    GameCanvas(onmyoji midlet) {
        this.midlet = midlet;
        // Full-screen mode is requested before any buffer is created.
        setFullScreenMode(true);

        // The screen size is fixed at 176x208 here rather than read from the canvas. The back
        // buffer and the map buffer are both sized from these two fields.
        screenWidth = 176;
        screenHeight = 208;

        // Built before the thread starts, so the scene index is complete when run begins.
        buildSectionIndex();

        // If image creation fails, the exception is swallowed and backImage and graphics stay
        // null.
        try {
            backImage = Image.createImage(screenWidth, screenHeight); // 屏幕缓冲区
            graphics = backImage.getGraphics();
        } catch (Exception e2) {
        }

        // Started last because run may begin on the new thread before this constructor returns.
        // Every field it reads must already be set.
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Requests a collection, then sleeps for i milliseconds. An interrupt is swallowed, so the
     * wait can end early.
     */
    public void pause(int i) // 暂停一段时间
    {
        System.gc();
        try {
            Thread.sleep(i);
        } catch (Exception e) {
        }
    }

    /**
     * Packs a palette entry into 0xRRGGBB. For example, index 4 gives (164 << 16) | (146 << 8) |
     * 193 = 0xA492C1. The index must be 0 to 7, or the lookup throws.
     */
    public void setColor(Graphics mapGraphics, int index) {
        mapGraphics.setColor((COLORS[index][0] << 16) | (COLORS[index][1] << 8)
                | (COLORS[index][2] << 0));
    }

    public void initScreen() {
        timeOffset = java.lang.System.currentTimeMillis(); // 记录开始时间
        mapWidth = screenWidth;
        // Leaves CELL_SIZE pixels for the bottom bar: 208 - 22 = 186. mapImage below is still
        // allocated at the full screen height.
        mapHeight = screenHeight - CELL_SIZE;
        // The arguments 0, 0, 0 are FACE_SYSTEM, STYLE_PLAIN and SIZE_MEDIUM.
        font = Font.getFont(0, 0, 0);
        lineHeight = font.getHeight();
        // Width of a single sample character, cached next to lineHeight so it is measured only
        // once.
        charWidth = font.stringWidth("\u5b57");
        // As in the constructor, a failed allocation leaves mapImage and mapGraphics null.
        try {
            mapImage = Image.createImage(screenWidth, screenHeight);
            mapGraphics = mapImage.getGraphics();
        } catch (Exception ex) {
        }
        screenState = -2;
        difficulty = 4;
        // loading is cleared only after the buffers, font metrics, screenState and difficulty are
        // all set.
        loading = false;
    }
}
