import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
    private static final int KEY_OK = 16384;
    private static final int KEY_BACK = 8192;
    private static final int SIDE_COUNT = 2;
    private static final String[] skillNames = {"召唤式神","传送","水攻咒语","土攻咒语","火攻咒语","增加经验","恢复咒文"};

    private int screenState;
    private int mode;
    private int screenWidth;
    private int screenHeight;
    private int mapWidth;
    private int mapHeight;
    private int viewCols;
    private long currentTime;
    private long stateStartTime;
    private int keysPressed;
    private int battleState;
    private int lineHeight;
    private int charWidth;

    private boolean musicOn = true;
    private boolean soundOn = true;

    private Graphics graphics = null;
    private Image[] images = new Image[220];
    private boolean paused;
    private boolean menuOpen;
    private int menuCursor;
    private int menuCol;
    private int animFrame2 = 0;

    private Monster[] players = new Monster[2];
    private Card[] handCards = new Card[15];
    private int effectCount = 0;
    private Segment[] enemies2 = new Segment[7];
    private int enemyCount2 = 0;
    private Card[] deckSlots = new Card[4];
    private long blinkTime;
    private boolean gameOver2 = false;
    private int playerCount = 1;
    private int selectedIndex = -1;
    private int itemIndex = 0;
    private int[] expGained = new int[2];
    private int[] levels = new int[2];
    private boolean dirty = true;

    public int charIndex2 = 0;
    private static final int[][] mapSizes = {
        {30,40},
        {20,20},
        {40,60},
        {13,11},
        {13,11}
    };

    public void drawCastBar() {
        // screenHeight/10*3 divides first, so 208 gives 60, not 62.
        graphics.drawImage(images[5],(screenWidth-getTileWidth(5))/2,screenHeight/10*3,0);
        drawGauge((screenWidth-getTileWidth(6)*14-6)/2,(int)(screenHeight/10*3+getTileHeight(5)+4),(int)(getTileWidth(6)*14+6),(int)(getTileHeight(6)+6),100,0);
        // The bar holds 14 tiles of images[6] inside 3 pixels of padding. animFrame2 tiles are
        // drawn from the left and stay inside only for values up to 14.
        for (int i=0;i<animFrame2;i++) {
            graphics.drawImage(images[6],(screenWidth-getTileWidth(6)*14-6)/2+3+i*getTileWidth(6),(int)(screenHeight/10*3+getTileHeight(5)+4+3),0);
        }
    }

    /**
     * Part 0 paints the whole background with top and bottom trim. Part 1 draws side lines and a
     * bottom bar one slot tile plus 6 pixels high, which fits the slot row drawn by drawCardSlots
     * 3 pixels above the bottom.
     */
    public void drawBorders(int part) {
        if (part==0) {
            setColor(graphics,4);
            graphics.fillRect(0,0,screenWidth,screenHeight);
        }
        setColor(graphics,5);
        graphics.fillRect(0,0,screenWidth,2);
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
            // In part 1 the bottom corner pieces sit above that bar instead of at the screen edge.
            graphics.drawImage(images[4],0,screenHeight-getTileHeight(4)-(getTileHeight(19)+6),0);
            graphics.drawImage(images[3],screenWidth-getTileWidth(3),screenHeight-getTileHeight(3)-(getTileHeight(19)+6),0);
            // style equals part here, so the bar uses the inverted colour frame.
            drawGauge(0,screenHeight-(getTileHeight(19)+6),screenWidth,getTileHeight(19)+6,100,part);
        }
        graphics.drawImage(images[1],0,0,0);
        graphics.drawImage(images[0],screenWidth-getTileWidth(0),0,0);
        graphics.drawImage(images[2],(screenWidth-getTileWidth(2))/2,0,0);
    }

    // Draws a framed panel filled to the given percent; returns true once it is full.
    public boolean drawGauge(int left,int top,int width,int height,int percent,int style) {
        // The fill grows upward from the bottom edge. With height 40 and percent 50, fillH is 20
        // and fillY is top+20.
        int clamped=percent<0?0:(percent>100?100:percent);
        int fillW=width;
        int fillH=height*clamped/100;
        int fillY=top+height-fillH;
        loadImages(2,1);
        // Three nested rectangles form the frame. Style 0 insets them by 0, 2 and 3 pixels in
        // colours 5, 4 and 5; any other style insets them by 0, 1 and 3 in colours 4, 5 and 4.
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
        // Edge ornaments appear only from 75 percent up.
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
        // The raw percent is tested here, not the clamped one, so any value of 100 or more reports
        // full. Every caller in this class passes 100, so panel contents are drawn on the first
        // call.
        return percent>=100;
    }

    public void drawCardSlots() {
        // Seven slots share the width, and gap splits what is left after seven tiles and a 6 pixel
        // margin. With screenWidth 176 and a 20 pixel tile, gap is 5 and startX is 3.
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
        // Slots 4 to 6 take the icons of cursor positions 3 to 5, so the six cursor positions skip
        // the middle slot. For example, cursor 3 highlights slot 4 with images[27].
        for (int slot=6;slot>3;slot--) {
            graphics.drawImage(images[19],startX+(getTileWidth(19)+gap)*slot,baseY,0);
            if (menuCursor+1==slot&&paused) graphics.drawImage(images[21+(slot-1)*2],startX+(getTileWidth(19)+gap)*slot+insetX,baseY+insetY,0);
            else graphics.drawImage(images[20+(slot-1)*2],startX+slot*(getTileWidth(19)+gap)+insetX,baseY+insetY,0);
        }
        // The middle slot shows images[17], or images[18] while paused; it is never a cursor
        // target.
        graphics.drawImage(images[19],startX+(getTileWidth(19)+gap)*3,baseY,0);
        graphics.drawImage(images[17+(paused?1:0)],startX+3*(getTileWidth(19)+gap)+(getTileWidth(19)-getTileWidth(17))/2,baseY+(getTileHeight(19)-getTileHeight(17))/2,0);
        if (menuOpen) drawMenuPage(menuCursor);
    }

    public void checkMenuKey() {
        // Opening the menu resets the cursor to the first slot and closes any page, so each visit
        // starts on the slot row.
        if (0!=(keysPressed&0x40000) && !paused) {
            screenState=5;
            menuCursor=0;
            paused=true;
            menuOpen=false;
            loadImages(46,25);
        }
    }

    public void drawMenuPage(int page) {
        // The panel is centred in the mapWidth by mapHeight area with 16 pixels on each side. A
        // mapWidth of 176 gives panelW 144 at panelX 16.
        int panelW=mapWidth-32;
        int panelH=getTileHeight(19)*3+lineHeight*2+getTileHeight(40)+24+20;
        int panelX=(mapWidth-panelW)/2;
        int panelY=(mapHeight-panelH)/2;
        int alpha=100;
        String[] ss={"机能设定","技能查看","","状态",""};
        switch (page) {
            case 0: {
                if (drawGauge(panelX,panelY,panelW,panelH,alpha,3)) {
                    setColor(graphics,0);
                    String[] ss1={"音乐","音效","开","关"};
                    String s=ss1[0]+"    "+(musicOn?ss1[2]:ss1[3]);
                    graphics.drawString(s,(mapWidth-getStringWidth(s))/2,panelY+3+lineHeight+8+2+lineHeight,0);
                    s=ss1[1]+"    "+(soundOn?ss1[2]:ss1[3]);
                    graphics.drawString(s,(mapWidth-getStringWidth(s))/2,panelY+3+lineHeight*2+4*3+2+lineHeight,0);
                }
                break;
            }
            case 1: {
                if (drawGauge(panelX,panelY,panelW,panelH,alpha,3)) {
                    String[] ss1={"五芒之雷(召唤)","五芒之火(攻击)","五芒之水(攻击)","五芒之土(复活)","五芒之风(传送)"};
                    for (int row=0;row<5;row++) {
                        setColor(graphics,5);
                        if (row==4&&getSpellCount(1)>0) {
                            setColor(graphics,0);
                        }
                        graphics.drawString(ss1[row],(mapWidth-getStringWidth(ss1[row]))/2,panelY+3+lineHeight*(row+1)+4*(2+row)+2,0);
                    }
                }
                break;
            }
            case 2: {
                drawUnitGrid(panelX,panelY,panelW,panelH,alpha,false);
                break;
            }
            case 3: {
                if (drawGauge(panelX,panelY,panelW,panelH,alpha,3)) {
                    String[] ss1=new String[5];
                    ss1[0]="力量    "+players[menuCol].attack;
                    ss1[1]="体质    "+players[menuCol].type;
                    ss1[2]="灵力    "+players[menuCol].defense;
                    ss1[3]="等级    "+players[menuCol].agility;
                    // Maximum life is shown as twice type.
                    ss1[4]="生命  "+players[menuCol].strength+"/"+(players[menuCol].type*2);
                    setColor(graphics,5);
                    int labelW=getStringWidth("力量    000");
                    for (int row=0;row<5;row++) {
                        graphics.drawString(ss1[row],(mapWidth-labelW)/2,panelY+3+lineHeight*(row+1)+4*(2+row)+2,0);
                    }
                }
                break;
            }
            case 4: {
                String[] ss1={"保存中 . . ."};
                drawMenu(ss1,getStringWidth(ss1[0]));
                break;
            }
            case 5: {
                // A map size is {rows, columns}: columns set the width and rows the height, at two
                // pixels per cell. In mode 0, 40 columns by 30 rows give an 80 by 60 outline.
                int offX=(panelW-mapSizes[mode][1]*2)/2;
                int offY=(panelH-mapSizes[mode][0]*2)/2;
                if (drawGauge(panelX,panelY,panelW,panelH,alpha,3)) {
                    setColor(graphics,0);
                    graphics.drawString("北",panelX+(panelW-charWidth)/2,panelY+3+4,0);
                    graphics.drawString("南",panelX+(panelW-charWidth)/2,panelY+panelH-3-4-lineHeight,0);
                    graphics.drawRect(panelX+offX,panelY+offY,mapSizes[mode][1]*2,mapSizes[mode][0]*2);
                    setColor(graphics,6);
                    // The first side's marker uses rank as its column and score as its row, at the
                    // same 2 pixel scale.
                    graphics.fillRect(panelX+offX+players[0].rank*2,panelY+offY+players[0].score*2,4,4);
                    String[] ss1={"晴明宅","","树林"};
                    graphics.drawString(ss1[mode],panelX+panelW-3-4-getStringWidth(ss1[mode]),panelY+3+4,0);
                }
                break;
            }
        }
        if (page==0||page==1||page==3) {
            setColor(graphics,5);
            if (page==1) {
                // The highlight uses the width of the longest spell name so it covers any row. Its
                // y follows the row text formula, less 2.
                graphics.drawRect((mapWidth-getStringWidth("五芒之风(传送)"))/2-2,panelY+3+lineHeight*(menuCol+1)+4*(2+menuCol)+2-2,getStringWidth("五芒之风(传送)")+4,lineHeight);
            } else if (page==0) {
                // Settings rows are drawn one line lower than the spell rows, so this highlight
                // adds lineHeight to stay on them.
                graphics.drawRect((mapWidth-getStringWidth("五芒之风(传送)"))/2-2,panelY+3+lineHeight*(menuCol+1)+4*(2+menuCol)+2-2+lineHeight,getStringWidth("五芒之风(传送)")+4,lineHeight);
            } else {
                if (menuCol==0) {
                    // The status title gets a name prefix chosen by menuCol, the side being shown.
                    ss[page]="泰明"+ss[page];
                }
                else {
                    ss[page]="紫藤"+ss[page];
                }
            }
            graphics.drawString(ss[page],(mapWidth-getStringWidth(ss[page]))/2,panelY+3+4,0);
            graphics.fillRect(panelX+4+3,panelY+3+lineHeight+4,panelW-6-8,2);
        }
    }

    public void updateInput() {
        if (!menuOpen) {
            // Six cursor positions, one for each slot around the middle one in drawCardSlots.
            menuCursor=wrapIndex(1032,2080,menuCursor,6,true);
        } else {
            switch (menuCursor) {
                case 0:
                    // Page 0 has two rows, music and sound, and steps with a different key pair
                    // from the other pages.
                    menuCol=wrapIndex(4098,8320,menuCol,2,true);
                    break;
                case 2:
                    // 15 matches the 3 by 5 grid in drawUnitGrid and the length of handCards.
                    menuCol=wrapIndex(1032,2080,menuCol,15,true);
                    break;
                case 3:
                    // The status page can switch to the second side only while that side exists
                    // with strength above zero.
                    if (playerCount==SIDE_COUNT&&players[1].strength>0) {
                        menuCol=wrapIndex(1032,2080,menuCol,2,true);
                    }
                    break;
                case 4:
                    if (currentTime>stateStartTime+2000L)
                        menuOpen=false;
                    break;
                default:
                    break;
            }
        }
        // Cancel closes any open page except the save page, which only the 2000 ms wait in case 4
        // closes.
        if (0!=(keysPressed&0x1000000) && menuCursor!=4) {
            dirty=true;
            menuOpen=false;
        }
        if (0!=(keysPressed&0x24010)) {
            if (!menuOpen) {
                menuOpen=true;
                // The spell page starts its highlight on row 4, the only row it acts on; the other
                // pages start at 0.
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
                        // Each toggle is saved as soon as it changes.
                        saveGame(false,true);
                        break;
                    case 1:
                        // This needs the same positive getSpellCount(1) that makes drawMenuPage
                        // draw row 4 in the active colour.
                        if (getSpellCount(1)>0) {
                            tickSpells(1);
                            menuOpen=false;
                            expGained[0]=25;
                            expGained[1]=0;
                            levels[0]=29;
                            levels[1]=7;
                            mode=0;
                            players[0].wisdom=0;
                            screenState=7;
                            // This path leaves through screenState 7, so it releases the range
                            // loaded by checkMenuKey itself instead of relying on the exit branch
                            // below.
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
        // Exit needs every page closed. It releases the same range that checkMenuKey loaded with
        // loadImages(46,25).
        if (0!=(keysPressed&0x40000) && !menuOpen) {
            screenState=4;
            paused=false;
            linkPlayerStats();
            clearImages(46,25);
        }
    }

    public void drawUnitGrid(int left,int top,int width,int height,int percent,boolean hideHighlight) {
        if (drawGauge(left,top,width,height,percent,3)) {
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
            // with strength above zero.
            graphics.drawImage(images[deckSlots[0].cost],iconX+getTileWidth(32)+4+offX,iconY+offY,0);
            graphics.drawImage(images[deckSlots[1].cost],iconX+getTileWidth(32)+getTileWidth(19)+4*2+offX,iconY+offY,0);
            if (playerCount==SIDE_COUNT) {
                if (players[1].strength>0) {
                    graphics.drawImage(images[44],iconX+getTileWidth(44)+getTileWidth(19)*3+16,iconY,0);
                    graphics.drawImage(images[deckSlots[2].cost],iconX+getTileWidth(32)+getTileWidth(19)+4*2+offX,iconY+getTileHeight(19)+1+offY,0);
                    graphics.drawImage(images[deckSlots[3].cost],iconX+getTileWidth(32)+getTileWidth(19)*2+4*3+offX,iconY+getTileHeight(19)+1+offY,0);
                }
            }
            // Cards fill the grid first, and enemies2 entries continue after them. Cell n sits at
            // column n%5 and row n/5, so n 7 is column 2, row 1.
            for (int n=0;n<effectCount;n++) {
                graphics.drawImage(images[handCards[n].cost],gridX+getTileWidth(19)*(n%5)+4*(n%5)+offX,gridY+getTileHeight(19)*(n/5)+4*(n/5)+offY,0);
            }
            for (int n=0;n<enemyCount2;n++) {
                graphics.drawImage(images[enemies2[n].start],gridX+getTileWidth(19)*((n+effectCount)%5)+4*((n+effectCount)%5)+offX,gridY+getTileHeight(19)*((n+effectCount)/5)+4*((n+effectCount)/5)+offY,0);
            }
            int cursorCol=menuCol;
            setColor(graphics,6);
            graphics.drawRect(gridX+getTileWidth(19)*(cursorCol%5)+4*(cursorCol%5),gridY+getTileHeight(19)*(cursorCol/5)+4*(cursorCol/5),getTileWidth(19),getTileHeight(19));
            // A cursor on a card shows its name and bonus and returns. A cursor past both lists
            // shows only the frame.
            if (cursorCol<effectCount) {
                // Card index decides the matching slot: 4 to 7 go to slot 0 and 12 to 15 to slot
                // 1. With a living second side, 0 to 3 go to slot 2 and 8 to 11 to slot 3.
                // hideHighlight suppresses all of these marks.
                if (handCards[cursorCol].index>=4&&handCards[cursorCol].index<8&&!hideHighlight) {
                    graphics.drawRect(iconX+getTileWidth(32)+4,iconY,getTileWidth(19),getTileHeight(19));
                    graphics.drawImage(images[69],iconX,iconY,0);
                }
                else if (handCards[cursorCol].index>=12&&handCards[cursorCol].index<16&&!hideHighlight) {
                    graphics.drawRect(iconX+getTileWidth(32)+getTileWidth(19)+4*2,iconY,getTileWidth(19),getTileHeight(19));
                    graphics.drawImage(images[69],iconX,iconY,0);
                }
                if (playerCount==SIDE_COUNT) {
                    if (players[1].strength>0&&!hideHighlight) {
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
                graphics.drawString(cardNames[handCards[cursorCol].index],gridX,gridY+getTileHeight(19)*3+12,0);
                // An attack bonus from toughness takes precedence; the defence bonus from rarity
                // shows only when toughness is zero or less.
                if (handCards[cursorCol].toughness>0) {
                    graphics.drawString("攻击+"+handCards[cursorCol].toughness,gridX,gridY+getTileHeight(19)*3+16+lineHeight,0);
                }
                else if (handCards[cursorCol].rarity>0) {
                    graphics.drawString("防御+"+handCards[cursorCol].rarity,gridX,gridY+getTileHeight(19)*3+16+lineHeight,0);
                }
                return;
            }
            // The cursor index is shifted down by effectCount to address enemies2.
            if (effectCount<=cursorCol&&cursorCol<effectCount+enemyCount2) {
                cursorCol-=effectCount;
                setColor(graphics,0);
                graphics.drawString("数量    "+enemies2[cursorCol].enabled,gridX,gridY+getTileHeight(19)*3+12,0);
                graphics.drawString(skillNames[enemies2[cursorCol].index],gridX,gridY+getTileHeight(19)*3+16+lineHeight,0);
            }
        }
    }
}
