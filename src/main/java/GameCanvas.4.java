import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class GameCanvas extends Canvas implements Runnable
{
    private RecordStore recordStore = null;
    private boolean firstLaunch = true;
    private int screenState;
    private int mode;
    private final static int CELL_SIZE = 22;
    private int screenWidth;
    private int screenHeight;
    private static final int initialStats[] = { 30, 10, 50, 1, 0, 40, 40, 10, 1, 0 };
    private static final String skillNames[] = {
        "\u53EC\u5524\u5F0F\u795E",
        "\u4F20\u9001",
        "\u6C34\u653B\u5492\u8BED",
        "\u571F\u653B\u5492\u8BED",
        "\u706B\u653B\u5492\u8BED",
        "\u589E\u52A0\u7ECF\u9A8C",
        "\u6062\u590D\u5492\u6587"
    };
    private static final int ITEM_PRICE_TABLE[] = {
        62, 5,
        63, 100,
        64, 200,
        65, 300,
        66, 50,
        67, 10000,
        68, 100
    };
    private static final int mapSizes[][] = {
        { 30, 40 },
        { 20, 20 },
        { 40, 60 },
        { 13, 11 }, { 13, 11 }
    };
    private int board[][];
    private int mapWidth;
    private int mapHeight;
    private int viewCols;
    private int viewRows;
    private int keysPressed;
    private int keyPressed;
    private int battleState;
    private Font font;
    private int lineHeight;
    private int charWidth;
    private boolean musicOn = true;
    private boolean soundOn = true;

    private Graphics graphics = null;
    private boolean paused;
    private int difficulty = 4;
    private Monster players[] = new Monster[2];
    private Slot enemies[];
    private Rect items[];
    private Card handCards[] = new Card[15];
    private int effectCount = 0;
    private Segment enemies2[] = new Segment[7];
    private int enemyCount2 = 0;
    private Card deckSlots[] = new Card[4];
    private long blinkTime;
    private boolean gameOver2 = false;

    private int playerCount = 1;
    private int heroX[] = new int[2];
    private int heroY[] = new int[2];
    private int selectedIndex = -1;
    private int scriptVars[] = new int[2];
    private int spellChance = 30;
    private int attackerIndex = 0;
    private static final String[] characterNames = { 
        "\u6674\u660E:", //晴明:
        "\u535A\u96C5:", //博雅:
        "\u6CF0\u660E:", //泰明:
        "\u7D2B\u85E4:", //紫藤:
        "\u8776\u5996:", //蝶妖:
        "" 
    };
    private static int sceneStarts[] = new int[12];
    private int nextState;
    private String menuOptions[] = null;
    private String travelInfo = null;
    private int lastMenu = -1;
    private int level;
    private int lineIndex;
    private int charIndex;
    private int speakerIndex;
    private String lines[] = new String[2];
    private int endingVariant = 0;
    private int savedGame = 0;
    private int cameraStart[] = new int[2];
    private int levels[] = new int[2];
    private int cameraX;
    private int cameraY;
    private int enemyCount = 0;
    private int itemCount = 0;
    private boolean eventPending = false;
    private int blastPhase = 0;
    private int blastRange = 2;
    private static final int switchLocations[][] = { 
        { 29, 3 }, { 33, 3 }, { 44, 9 }, { 43, 7 }, { 7, 4 }, { 19, 5 }, { 49, 5 } 
    };
    private int switchActive[] = { 1, 1, 1 };
    private boolean dirty = true;
    private int idleTicks = 0;
    private int selectedMenuItem;
    private int selectedMenuItem1;
    public int charIndex2 = 0;

    
    /*
     * Trigger map events
     */
    public void checkStageTriggers()
    {
        // endingVariant selects which triggers are live. Case 0 fires only while an event is
        // pending; every other case fires only when none is pending. Variant 3 has no triggers.
        // The spot rank 28–29, score 6, wisdom 3 leads to a different scene per variant, and
        // resetGame plus startStage place the player at rank 29, score 6 with wisdom 3.
        switch(endingVariant)
        {
        case 0: // '\0'
            if(eventPending)
                loadScene(0);
            break;

        case 1: // '\001'
            if(eventPending)
                break;
            if(mode == 0 && players[0].rank >= 28 && players[0].rank <= 29 && players[0].score == 6 && players[0].wisdom == 3)
                loadScene(1);
            break;

        case 2: // '\002'
            if(eventPending)
                break;
            // This box is rank 42–44 and score 8–10 around switchLocations[3] = {43, 7}.
            if(mode == 2 && players[0].rank >= switchLocations[3][0] - 1 && players[0].rank <= switchLocations[3][0] + 1 && players[0].score >= switchLocations[3][1] + 1 && players[0].score <= switchLocations[3][1] + 3)
                loadScene(3);
            if(mode == 0 && players[0].rank >= 28 && players[0].rank <= 29 && players[0].score == 6 && players[0].wisdom == 3)
                loadScene(1);
            break;

        case 4: // '\004'
            if(eventPending)
                break;
            if(mode == 0 && players[0].rank >= 28 && players[0].rank <= 29 && players[0].score == 6 && players[0].wisdom == 3)
                loadScene(5);
            break;

        case 5: // '\005'
            if(eventPending)
                break;
            if(mode == 0)
            {
                if(players[0].rank >= 28 && players[0].rank <= 29 && players[0].score == 6 && players[0].wisdom == 3)
                    loadScene(6);
                if(players[0].rank >= 8 && players[0].rank <= 11 && players[0].score >= 7 && players[0].score <= 9 && players[0].wisdom == 3)
                    loadScene(7);
            }
            break;

        case 6: // '\006'
            if(eventPending)
                break;
            if(mode == 0 && players[0].rank >= 28 && players[0].rank <= 29 && players[0].score == 6 && players[0].wisdom == 3)
                loadScene(8);
            break;
        }
    }

    /**
     * Clears the menu and travel text so the next 2001 instruction rebuilds its menu, and empties
     * both dialogue lines before the script starts at sceneStarts[scene].
     */
    public void loadScene(int scene) {
        nextState = -1;
        menuOptions = null;
        travelInfo = null;
        lastMenu = scene;
        level = sceneStarts[scene];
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
        // Codes not handled here leave level unchanged, so every code placed in scriptCodes needs
        // a case.
        switch(scriptCodes[level])
        {
        case 1000: 
            level++;
            break;

        case 1002: 
            players[0].wisdom = 0;
            level++;
            break;

        case 2000: 
            // Layout is [2000, speaker, string index]. level advances only after typeDialogueLine
            // reports the text done and acknowledged, so this instruction repeats on every call
            // until then.
            speakerIndex = scriptCodes[level + 1];
            if(typeDialogueLine(scriptStrings[scriptCodes[level + 2]]))
                level += 3;
            break;

        case 2001: 
            // Layout is [2001, n, n string indexes]. The first call builds the menu, and any later
            // call with a key down skips n + 2 codes. The first option's text is used to measure
            // the menu width.
            if(menuOptions == null)
            {
                menuOptions = new String[scriptCodes[level + 1]];
                for(int i = 0; i < scriptCodes[level + 1]; i++)
                    menuOptions[i] = scriptStrings[scriptCodes[level + 2 + i]];

                if(lastMenu == 11)
                    travelInfo = scriptStrings[27];
                else
                    travelInfo = scriptStrings[scriptCodes[level + 2]];
            } else
            if(0 != keysPressed)
                level += scriptCodes[level + 1] + 2;
            break;

        case 3000: 
            endingVariant = scriptCodes[level + 1];
            level += 2;
            break;

        case 4000: 
            nextState = scriptCodes[level + 1];
            level += 2;
            break;

        case 5000: 
            scriptVars[0] = scriptCodes[level + 1];
            scriptVars[1] = scriptCodes[level + 2];
            level += 3;
            break;

        case 6000: 
            playerCount = scriptCodes[level + 1];
            level += 2;
            break;

        case 7000: 
            // Resets strength to type * 2, the same rule resetGame uses.
            players[1].strength = players[1].type * 2;
            players[0].strength = players[0].type * 2;
            level++;
            break;

        case 7001: 
            players[0].expGained = players[0].expGained + scriptCodes[level + 1];
            level += 2;
            break;

        case 65504: 
            for(int i = 0; i < lines.length; i++)
                lines[i] = "";

            lastMenu = -1;
            return true;
        }
        return false;
    }

    public boolean typeDialogueLine(String text) { 
        int length = text.length();
        boolean typing = true;
        boolean finished = false;
        // Characters are copied in one pass until the text ends or a pause marker is met, so a
        // line appears whole rather than letter by letter. lines has two entries, so a text may
        // hold at most one "@n" between pauses.
        while(typing && !finished)
            if(charIndex >= length) {
                finished = true;
            } else {
                // "@P" pauses for a key press, "@n" starts the next line
                if(text.charAt(charIndex) == 64) {
                    if(text.charAt(charIndex + 1) == 80) {
                        typing = false;
                    } else if(text.charAt(charIndex + 1) == 110) {
                        lineIndex++;
                        charIndex += 2;
                    }
                } else {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(lines[lineIndex]).append(text.substring(charIndex, charIndex + 1));
                    lines[lineIndex] = buffer.toString();
                    charIndex++;
                }
            }
        // The finished text is only reported after a key in the mask is down; the position then
        // resets for the next line.
        if(finished && 0 != (keysPressed & 147472)) {
            for(int i = 0; i < lines.length; i++) {
                lines[i] = "";
            }
            charIndex = 0;
            lineIndex = 0;
            return true;
        } else if(!typing && 0 != (keysPressed & 147472)) {
            for(int i = 0; i < lines.length; i++) {
                lines[i] = "";
            }
            // Steps over the two-character "@P" marker so typing resumes after it.
            charIndex += 2;
            lineIndex = 0;
            return false;
        } else {
            return false;
        }
    }

    public void drawDialogue()
    {
        if(lastMenu != -1 && scriptCodes[level] == 2000)
        {
            int x = 0;
            int y = screenHeight - 6 - lineHeight * 2;
            int w = screenWidth;
            int h = 6 + lineHeight * 2;
            int alpha = 100;
            // Both panels must draw before any text: a two-line box at the bottom and a name tag
            // three characters wide above it, each with 3 pixels of padding.
            if(drawGauge(x, y, w, h, alpha, 1) && drawGauge(x, y - 6 - lineHeight, charWidth * 3 + 6, 6 + lineHeight, alpha, 1))
            {
                setColor(graphics, 0);
                for(int i = 0; i < lines.length; i++)
                    if(lines[i] != "")
                        graphics.drawString(lines[i], x + 3, y + 3 + lineHeight * i, 0);

                graphics.drawString(characterNames[speakerIndex], x + 3, y - 6 - lineHeight + 3, 0);
            }
        }
        if(lastMenu != -1 && scriptCodes[level] == 2001 && menuOptions != null && travelInfo != null)
            drawMenu(menuOptions, getStringWidth(travelInfo));
    }

    public void drawMenu(String options[], int maxWidth)
    {
        // The box adds 6 for padding and 16 for the border to the text width, and is centred on
        // that total.
        int x = (screenWidth - maxWidth - 6 - 16) / 2;
        int y = (mapHeight - lineHeight * options.length - 6 - 16) / 2;
        if(drawGauge(x, y, maxWidth + 6 + 16, lineHeight * options.length + 6 + 16, 100, 3))
        {
            setColor(graphics, 0);
            for(int i = 0; i < options.length; i++)
                graphics.drawString(options[i], x + 3 + 8, y + 3 + 8 + lineHeight * i, 0);

        }
    }

    public void saveToRecordStore(int data[], int rows)
    {
        // Each int becomes four big-endian bytes, so 300 is stored as 0, 0, 1, 44.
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
            // The store holds a single record. The first save adds it as record 1, and later saves
            // overwrite it. Failures are caught and dropped, so a failed save leaves data
            // unchanged and gives no sign.
            if(recordStore.getNumRecords() == 0)
                recordStore.addRecord(bytes, 0, bytes.length);
            else
                recordStore.setRecord(1, bytes, 0, bytes.length);
            recordStore.closeRecordStore();
        }
        catch(RecordStoreException exception1) { }
        catch(Exception exception) { }
    }

    public void loadFromRecordStore(int data[], int rows)
    {
        try
        {
            recordStore = RecordStore.openRecordStore("savedata", true);
            // An empty store gets a zero-filled record so that record 1 exists for later setRecord
            // calls. data is left untouched.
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

    public void saveGame(boolean saveMap, boolean saveSettingsOnly)
    {
        int i = 0;
        int numbers[] = new int[100];
        // The header is [1, music, sound], where 2 means off. A fresh zero-filled record starts
        // with 0, so loadGame treats it as having no save.
        numbers[i++] = 1;
        if(musicOn)
            numbers[i++] = 1;
        else
            numbers[i++] = 2;
        if(soundOn)
            numbers[i++] = 1;
        else
            numbers[i++] = 2;
        if(saveSettingsOnly)
        {
            // keep the stored game, replace only the settings header
            int setting[] = new int[3];
            for(int j = 0; j < 3; j++)
                setting[j] = numbers[j];

            // The stored game, including the savedGame flag at index 3, is read back and only the
            // three header values are replaced.
            loadFromRecordStore(numbers, numbers.length);
            for(int j = 0; j < 3; j++)
                numbers[j] = setting[j];

            saveToRecordStore(numbers, numbers.length);
            return;
        }
        savedGame = 0;
        if(saveMap)
        {
            savedGame = 1;
            // The field order must match loadGame exactly. The size is 46 + effectCount + 2 *
            // enemyCount2, at most 46 + 15 + 14 = 75, which fits in the 100 ints.
            numbers[i++] = savedGame;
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
                numbers[i++] = players[j].type;
                numbers[i++] = players[j].attack;
                numbers[i++] = players[j].defense;
                numbers[i++] = players[j].strength;
                numbers[i++] = players[j].agility;
                numbers[i++] = players[j].expGained;
                // The 64-bit seeds are split into high and low 32-bit words.
                numbers[i++] = (int)(players[j].seedA >> 32 & 0xffffffffL);
                numbers[i++] = (int)(players[j].seedA & 0xffffffffL);
                numbers[i++] = (int)(players[j].seedB >> 32 & 0xffffffffL);
                numbers[i++] = (int)(players[j].seedB & 0xffffffffL);
                numbers[i++] = players[j].wisdom;
                numbers[i++] = players[j].rank;
                numbers[i++] = players[j].score;
            }

            numbers[i++] = effectCount;
            numbers[i++] = enemyCount2;
            for(int j = 0; j < effectCount; j++)
                numbers[i++] = handCards[j].index;

            for(int j = 0; j < enemyCount2; j++)
            {
                numbers[i++] = enemies2[j].index;
                numbers[i++] = enemies2[j].enabled;
            }

            for(int j = 0; j < 4; j++)
                numbers[i++] = deckSlots[j].index;

        } else
        {
            numbers[i++] = savedGame;
        }
        saveToRecordStore(numbers, numbers.length);
    }

    public void loadGame(boolean loadMap)
    {
        int i = 0;
        int numbers[] = new int[100];
        loadFromRecordStore(numbers, numbers.length);
        // Stops when the header marker is not 1, which includes a fresh zero-filled record.
        if(numbers[i++] != 1)
            return;
        // Any value other than 2 counts as on.
        musicOn = numbers[i++] != 2 ? true : false;
        soundOn = numbers[i++] != 2 ? true : false;
        savedGame = numbers[i++];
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
            players[j].type = numbers[i++];
            players[j].attack = numbers[i++];
            players[j].defense = numbers[i++];
            players[j].strength = numbers[i++];
            players[j].agility = numbers[i++];
            players[j].expGained = numbers[i++];
            players[j].seedA = ((long)numbers[i++] << 32) + (long)numbers[i++];
            players[j].seedB = ((long)numbers[i++] << 32) + (long)numbers[i++];
            players[j].wisdom = numbers[i++];
            players[j].rank = numbers[i++];
            players[j].score = numbers[i++];
        }

        effectCount = numbers[i++];
        enemyCount2 = numbers[i++];
        for(int j = 0; j < effectCount; j++)
            handCards[j] = new Card(numbers[i++], cardRarities);

        for(int j = 0; j < enemyCount2; j++)
        {
            enemies2[j] = new Segment(numbers[i++], ITEM_PRICE_TABLE);
            enemies2[j].enabled = numbers[i++];
        }

        for(int j = 0; j < 4; j++)
            deckSlots[j] = new Card(numbers[i++], cardRarities);

        // These stats are not stored but rebuilt with the same formulas as resetGame. Integer
        // division applies, so type 5 gives mp 7.
        players[0].maxAttack = players[0].attack * 2;
        players[0].hp = players[0].defense * 2;
        players[0].mp = players[0].type * 3 / 2;
        players[0].exp = players[0].defense * 3 / 2;
        players[1].maxAttack = players[1].attack * 2;
        players[1].hp = players[1].defense * 2;
        players[1].mp = players[1].type * 3 / 2;
        players[1].exp = players[1].defense * 3 / 2;
        linkPlayerStats();
        loadSpriteGroup(1);
        // Rank and score are multiplied by 16, the unit also used to size viewCols, so rank 29
        // gives 464.
        players[0].vitality = players[0].rank * 16;
        players[0].cost = players[0].score * 16;
        loadMap(mode);
        loadTextGroup(mode);
        if(mode != 1)
        {
            // Ceiling division: a mapWidth of 100 gives 6 + 1 = 7 columns.
            viewCols = mapWidth / 16 + (mapWidth % 16 != 0 ? 1 : 0);
            viewRows = mapHeight / 16 + (mapHeight % 16 != 0 ? 1 : 0);
        }
        screenState = 4;
        attackerIndex = 0;
        difficulty = 4;
        dirty = true;
        paused = false;
    }

    public void resetGame()
    {
        playerCount = 1;
        loadSpriteGroup(1);
        endingVariant = 0;
        effectCount = 0;
        enemyCount2 = 0;
        deckSlots[0] = new Card(4, cardRarities);
        deckSlots[1] = new Card(12, cardRarities);
        deckSlots[2] = new Card(0, cardRarities);
        deckSlots[3] = new Card(8, cardRarities);
        for(int i = 0; i < 2; i++)
        {
            players[i] = new Monster(i, initialStats);
            players[i].strength = players[i].type * 2;
            players[i].maxAttack = players[i].attack * 2;
            players[i].hp = players[i].defense * 2;
            players[i].mp = players[i].type * 3 / 2;
            players[i].exp = players[i].defense * 3 / 2;
            // An agility of 1 gives seedB 100, and each further point adds 50.
            players[i].seedB = 100 + 50 * (players[i].agility - 1);
        }

        linkPlayerStats();
        cameraStart[0] = 25;
        cameraStart[1] = 0;
        levels[0] = 29;
        levels[1] = 6;
        players[0].wisdom = 3;
        players[0].expGained = 300;
        for(int i = 0; i < 5; i++)
            addSpell(4);

        addSpell(6);
        for(int i = 0; i < switchActive.length; i++)
            switchActive[i] = 1;

    }

    public void startStage()
    {
        players[0].rank = levels[0];
        players[0].score = levels[1];
        players[0].vitality = players[0].rank * 16;
        players[0].cost = players[0].score * 16;
        cameraX = cameraStart[0];
        cameraY = cameraStart[1];
        loadMap(mode);
        loadTextGroup(mode);
        screenState = 4;
        attackerIndex = 0;
        dirty = true;
        paused = false;
        if(mode != 1)
        {
            viewCols = mapWidth / 16 + (mapWidth % 16 != 0 ? 1 : 0);
            viewRows = mapHeight / 16 + (mapHeight % 16 != 0 ? 1 : 0);
        } else
        {
            // Mode 1 sizes the view from the screen rather than the map, then builds its level and
            // opens scene 2.
            viewCols = screenWidth / 16 + (screenWidth % 16 != 0 ? 1 : 0);
            viewRows = screenHeight / 16 + (screenHeight % 16 != 0 ? 1 : 0);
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
            // Row layout: [0] current mode, [1] target mode, [2] required wisdom (negative means
            // any), [3..4] rank range, [5..6] score range, [7] new wisdom, [8..9] start rank and
            // score, [10..11] camera start. && binds tighter than ||, so the wisdom test applies
            // only when [2] is non-negative.
            if(mode != eventZones[i][0] || players[0].wisdom != eventZones[i][2] && eventZones[i][2] >= 0 || players[0].rank < eventZones[i][3] || players[0].rank > eventZones[i][4] || players[0].score < eventZones[i][5] || players[0].score > eventZones[i][6])
                continue;
            // A zone from mode 2 to mode 1 only works once endingVariant is 1. Before that it
            // still ends the search without any transition.
            if(mode != 2 || eventZones[i][1] != 1 || endingVariant == 1)
            {
                // Leaving mode 1 for mode 2 while endingVariant is 1 advances it to 2, resets
                // difficulty to 4 and switches the music.
                if(mode == 1 && eventZones[i][1] == 2 && endingVariant == 1)
                {
                    endingVariant = 2;
                    difficulty = 4;
                    stopMusic();
                    setMusic(0);
                }
                if(mode == 2 && eventZones[i][1] == 1)
                {
                    stopMusic();
                    setMusic(1);
                }
                mode = eventZones[i][1];
                players[0].wisdom = eventZones[i][7];
                cameraStart[0] = eventZones[i][10];
                cameraStart[1] = eventZones[i][11];
                levels[0] = eventZones[i][8];
                levels[1] = eventZones[i][9];
                triggered = true;
            }
            // only the first matching zone is considered
            break;
        }

        if(triggered)
        {
            screenState = 7;
            spellChance = 30;
        }
    }

    public void buildLevel()
    {
        enemyCount = 0;
        itemCount = 0;
        enemies = new Slot[10];
        items = new Rect[5];
        // i runs over rows and j over columns, so a cell is compared with score as its row and
        // rank as its column. board must be at least mapSizes[mode] in both dimensions.
        for(int i = 0; i < mapSizes[mode][0]; i++)
        {
            for(int j = 0; j < mapSizes[mode][1]; j++)
                if(board[i][j] == 0 && (Math.abs(i - players[0].score) > 3 || Math.abs(j - players[0].rank) > 3) && enemyCount < enemies.length)
                {
                    enemies[enemyCount] = new Slot();
                    enemies[enemyCount].itemId = j;
                    enemies[enemyCount].level = i;
                    enemies[enemyCount].equipped = true;
                    // durability cycles 0, 1, 2, 3 in placement order.
                    enemies[enemyCount].durability = enemyCount % 4;
                    enemies[enemyCount].index = enemies[enemyCount].itemId * 16;
                    enemies[enemyCount].count = enemies[enemyCount].level * 16;
                    enemyCount++;
                    // After each placement the scan jumps ahead a row and a random number of
                    // columns to spread enemies out. The row jump takes effect for the rest of the
                    // current column pass.
                    if(i < mapSizes[mode][0] - 2)
                        i++;
                    if(j < mapSizes[mode][1] - 4)
                        j += randomInt(4);
                } else
                if(board[i][j] > 0 && itemCount < items.length && j * i > 50 && j != eventZones[mode][0] && i != eventZones[mode][1])
                {
                    items[itemCount] = new Rect();
                    items[itemCount].x = j;
                    items[itemCount].y = i;
                    items[itemCount].height = 0;
                    // Only the fourth item placed gets width 1.
                    items[itemCount].width = itemCount != 3 ? 0 : 1;
                    itemCount++;
                }
        }
    }
}
