import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All game state lives in static fields, so every instance of this canvas shares one game.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int subState;

    private static long lastTickMillis;

    private static final Random random;

    static int cursorIndex;

    private static Image backdropImage;

    private static Sprite helpSprite;

    private static Sprite lifeSprite;

    private static Sprite arrowSprite;

    private static Sprite headerFrame;

    private static Image bottomImage;

    static Actor[] units;

    static Ball ball;

    static int aiState;

    static int aiRoll;

    static int currentSide;

    static int[] ballOwner;

    static int ballHeight;

    static int attackMode;

    static int lastSide;

    static int changeTarget;

    static int ballSide;

    static int activeCar;

    static int lastBoundary;

    static int frameCounter;

    static int mode;

    static boolean firstRun;

    static boolean hasSave;

    private static boolean hintsEnabled;

    private static int levelIndex;

    private static boolean bonusActive;

    private static boolean bonusDone;

    static int bonusLevel;

    static int activeSlot;

    private static int comboCount;

    private static int penaltyCount;

    private static int hitCount;

    private static int coinCount;

    private static int keyCount;

    private static int ammoCount;

    private static int roundBonusCount;

    private static int cluesUsed;

    private static int easyWins;

    private static int hudLevel;

    private static int distance;

    private static int extraWins;

    private static int boost;

    private static int dribbleStat;

    private static int defenseStat;

    private static int shotStat;

    private static int agilityStat;

    private static int changeProgress;

    private static String playerName;

    private static String codeField;

    static int clearedLevel;

    static int bestLevel;

    static int clearedRound;

    public static final int[] tileMasks = new int[] {
            8064, 11008, 2816, 5888, 12672, 2432, 1664, 1664, 1024
        };

    static final int[] valueTable;

    private static boolean[] choiceOneEnabled;

    private static boolean[] unlockedCharms;

    private static boolean[] choiceThreeEnabled;

    private static boolean[] choiceFourEnabled;

    private static boolean[] extraUnlocks;

    static int gameState;

    private static boolean[] activeSlots;

    private static boolean[] playerAvailable;

    private static boolean[] badgeFlags;

    private static boolean firstSavedFlag;

    private static boolean secondSavedFlag;

    private static boolean fireHeld;

    private static boolean fourthSavedFlag;

    private static int[] slotProgress;

    private static int bgIndex;

    private static int[][] board;

    private static int coinsTotal;

    private static int bonusValue;

    private static int animCode;

    static int lastHitTick;

    private static int animTicks;

    private static boolean[] keysHeld;

    private static boolean allPartsDone;

    static boolean roundStarted;

    private static boolean unitsLocked;

    static int roundFrameCounter;

    static int baseX;

    static int baseY;

    private static String messageText;

    static int messageY;

    private static Graphics graphics;

    private static String[][] stringTable;

    private static int saveVersion;

    private static boolean boardReady;

    /**
     * Each counter in slotProgress hands out consecutive indices from its own range: 0 gives 1-5,
     * 2 gives 6-17, 6 gives 18-28, 1 gives 29-33, 7 gives 34-47, 3 gives 48-52, 5 gives 53-57, 4
     * gives 58-62 and 8 gives 63-80. preferA and changeProgress choose which four ranges are tried
     * and in what order. The result is always between 1 and 80, never -1.
     */
    private static int pickSlotIndex(boolean preferA) {
        messageText = null;
        int idx = -1;
        if (preferA) {
            // The threshold of 50 equals the default set in resetAllState, so a fresh game takes
            // this order.
            if (changeProgress >= 50) {
                if (slotProgress[0] < 5) {
                    idx = 1 + slotProgress[0];
                    slotProgress[0]++;
                } else if (slotProgress[2] < 12) {
                    idx = 6 + slotProgress[2];
                    slotProgress[2]++;
                } else if (slotProgress[6] < 11) {
                    idx = 18 + slotProgress[6];
                    slotProgress[6]++;
                } else if (slotProgress[1] < 5) {
                    idx = 29 + slotProgress[1];
                    slotProgress[1]++;
                }
            } else if (slotProgress[1] < 5) {
                idx = 29 + slotProgress[1];
                slotProgress[1]++;
            } else if (slotProgress[2] < 12) {
                idx = 6 + slotProgress[2];
                slotProgress[2]++;
            } else if (slotProgress[7] < 14) {
                idx = 34 + slotProgress[7];
                slotProgress[7]++;
            } else if (slotProgress[0] < 5) {
                idx = 1 + slotProgress[0];
                slotProgress[0]++;
            }
        } else if (changeProgress >= 50) {
            if (slotProgress[3] < 5) {
                idx = 48 + slotProgress[3];
                slotProgress[3]++;
            } else if (slotProgress[5] < 5) {
                idx = 53 + slotProgress[5];
                slotProgress[5]++;
            } else if (slotProgress[6] < 11) {
                idx = 18 + slotProgress[6];
                slotProgress[6]++;
            } else if (slotProgress[4] < 5) {
                idx = 58 + slotProgress[4];
                slotProgress[4]++;
            }
        } else if (slotProgress[4] < 5) {
            idx = 58 + slotProgress[4];
            slotProgress[4]++;
        } else if (slotProgress[5] < 5) {
            idx = 53 + slotProgress[5];
            slotProgress[5]++;
        } else if (slotProgress[7] < 14) {
            idx = 34 + slotProgress[7];
            slotProgress[7]++;
        } else if (slotProgress[3] < 5) {
            idx = 48 + slotProgress[3];
            slotProgress[3]++;
        }
        // Range 8 is shared by both sides and used only after the preferred ranges run out. Once
        // it is spent too, the four counters of the chosen side are zeroed and that side's first
        // index is returned. Counters 7 and 8 are never reset here.
        if (idx < 0) {
            if (slotProgress[8] < 18) {
                idx = 63 + slotProgress[8];
                slotProgress[8]++;
            } else if (preferA) {
                idx = 1;
                slotProgress[0] = 0;
                slotProgress[2] = 0;
                slotProgress[6] = 0;
                slotProgress[1] = 0;
            } else {
                idx = 48;
                slotProgress[3] = 0;
                slotProgress[5] = 0;
                slotProgress[6] = 0;
                slotProgress[4] = 0;
            }
        }
        return idx;
    }

    // The bonus grows with every award and is scaled by half the progress value as a percentage.
    private static void addRoundBonus() {
        // With roundBonusCount 2 the sum is 25 + 12*(0+1+2) = 61. At changeProgress 50 it gains
        // 61*25/100 = 15 in integer math, so 76 is added to ammoCount.
        bonusValue = 25;
        for (int i = 0; i <= roundBonusCount; i++) {
            bonusValue += i * 12;
        }
        bonusValue += bonusValue * (changeProgress >> 1) / 100;
        ammoCount += bonusValue;
        roundBonusCount++;
    }

    private static void drawStagePanel(int boardIndex, int panelX, int panelY) {
        int idx = 0;
        // When the entry's text index is negative, messageText is left as it was and that text is
        // drawn.
        if ((idx = board[boardIndex][7]) >= 0) {
            messageText = stringTable[2][idx];
            // Substitute the player name for the %n placeholder.
            idx = messageText.indexOf("%n");
            // Only the first %n is replaced.
            if (idx != -1) {
                messageText = new StringBuffer().append(messageText.substring(
                            0, idx)).append(playerName.trim()).append(
                            messageText.substring(idx + 2, messageText.length()))
                    .toString();
            }
        }
        graphics.setClip(25, panelY, 190, 242);
        headerFrame.drawSprite(graphics, 0, 85, panelY + 58, 0);
        graphics.setClip(25, panelY, 190, 242);
        helpSprite.setPalette(0);
        arrowSprite.drawSprite(graphics, 1, 120, panelY + 3, 0);
        helpSprite.setPalette(4);
        if (messageText != null) {
            helpSprite.drawWrappedText(messageText,
                helpSprite.wrapText(messageText, 155, 0), 40, panelY + 50, 0, -
                1, 6, false);
        }
        // Restores the full 240x320 clip so drawing after the panel is not cut to it.
        graphics.setClip(0, 0, 240, 320);
    }

    static void markPartDone(int index) {
        // Only indices 0-3 count toward allPartsDone.
        keysHeld[index] = true;
        for (int i = 0; i < 4; i++) {
            if (!keysHeld[i]) {
                return;
            }
        }
        // This is reached only when all four parts are held; cursorIndex is reset with it.
        allPartsDone = true;
        cursorIndex = 0;
    }

    private static void setInputLocked(boolean locked) {
        for (int i = 0; i < 4; i++) {
            ((Marker)units[i]).inputLocked = locked;
        }
        ((Marker)ball).inputLocked = locked;
        unitsLocked = locked;
    }

    private static void startNewGame() {
        gameState = 10;
        if (firstRun) {
            mode = 0;
        } else {
            mode = 1;
        }
        initRace();
        // Saving right after initRace means the stored record already holds gameState 10.
        syncRecordStore(true);
        clearKeyState();
        bottomImage = null;
    }

    private static void setupRound() {
        int roundType = gameState;
        if (roundType == 1) {
            // From the menu, cursorIndex 0-3 maps to round types 2, 4, 6 and 8; cursorIndex 4
            // would give 10 and is folded onto 8.
            roundType = 2 + (cursorIndex << 1);
            if (cursorIndex == 4) {
                roundType = 8;
            }
        }
        if (roundType == 0) {
            roundType = 2;
        }
        roundStarted = true;
        lastHitTick = frameCounter;
        roundFrameCounter = 0;
        messageY = 83;
        setInputLocked(false);
        // Only even round types clear the animation, so odd ones keep the running animCode and
        // animTicks.
        if (roundType % 2 == 0) {
            animCode = 0;
            animTicks = 0;
        }
        // Any other round type gets only the common reset above; no unit or ball is placed.
        switch (roundType) {
        case 2:
        case 3:
            aiState = 0;
            aiRoll = 2;
            subState = 0;
            ballSide = 0;
            currentSide = 0;
            ballOwner[0] = 0;
            attackMode = 0;
            changeTarget = -1;
            activeCar = -1;
            ballHeight = 0;
            ball.setPosition(-28160, 0, 0);
            ball.radius = 206;
            ball.setVelocity(0, 0, 0);
            ball.setSpin(0, 0);
            ball.trail[4][0] = 0;
            // This mirrors units[2] in round type 4: with baseX 0 this unit starts at x -18432 and
            // that one at x 18432.
            units[0].place(
                -(25216 + baseX - 6144 - 640),
                (2304 + baseY + 6400), 2, 0, 0);
            units[0].controlled = false;
            units[0].target = null;
            units[1].place(-10000, 6000, 0, 0, 2);
            units[1].controlled = false;
            units[1].target = null;
            break;
        case 4:
        case 5:
            aiState = 0;
            aiRoll = 2;
            subState = 0;
            ballSide = 0;
            currentSide = 1;
            ballOwner[1] = 2;
            attackMode = -1;
            changeTarget = -1;
            activeCar = -1;
            ballHeight = 0;
            ball.setPosition(28160, 0, 0);
            ball.radius = 206;
            ball.setVelocity(0, 0, 0);
            ball.setSpin(0, 0);
            ball.trail[4][0] = 0;
            units[0].place(
                -(15692 + (gameState == 5 ? 1500
                        : 0)), 6833, 0, 0, 2);
            units[0].target = null;
            units[1].place(-9535, 9449, 0, 0, 2);
            units[1].target = null;
            units[2].place(25216 + baseX - 6144 - 640, 10878 - baseY, 2, 1, 2);
            units[2].target = null;
            units[3].place(9535, 9449, 0, 1, 2);
            units[3].target = null;
            break;
        case 6:
        case 7:
            subState = 1;
            ballSide = 0;
            attackMode = 1;
            changeTarget = 1;
            activeCar = -1;
            ballHeight = 1;
            lastSide = 0;
            ball.radius = 206;
            ball.setPosition(-9826, 6482, 4455);
            ball.setVelocity(232, 1526, 276);
            ball.airborne = false;
            ball.setSpin(0, 0);
            lastBoundary = tileMasks[2];
            units[0].place(-9000, 3800, 0, 0, 2);
            // From the menu this case is reached only with cursorIndex 2, so the unit always moves
            // there in that path.
            if (gameState == 6 || (gameState == 1 && cursorIndex > 0)) {
                units[0].moveTo(-6000, 5500);
            } else {
                units[0].target = null;
            }
            units[0].controlled = false;
            units[1].place(-8426, 9373, 0, 0, 2);
            units[1].controlled = false;
            units[1].target = null;
            break;
        case 8:
        case 9:
            subState = 1;
            ballSide = 0;
            attackMode = 0;
            changeTarget = 0;
            activeCar = -1;
            ballHeight = 6;
            lastSide = 2;
            ball.radius = 206;
            ball.setPosition(6000, 14000, 8000);
            ball.setVelocity(-1500, 500, 100);
            ball.setSpin(0, 0);
            lastBoundary = tileMasks[2];
            units[0].place(-18000, 9000, 0, 0, 2);
            units[0].kickPower = 95;
            units[0].controlled = false;
            units[1].place(-9000, 3500, 0, 0, 2);
            units[1].controlled = false;
            units[1].target = null;
            break;
        default:
            break;
        }
    }

    // Serializes the persistent state into the fixed 893-byte record layout.
    private static byte[] buildSaveData() {
        // The layout is: bytes 0-2 are header values and 3-5 packed flags. 7-16 hold the player
        // name, 17-26 the code, 27-30 ammoCount and 31-49 counters and flags. 50-54 are packed
        // flags, 65-73 round state, 74-82 slotProgress, and 83-892 the 81x10 board (83 + 810 =
        // 893). Bytes 6, 55-64 and 71 are always written as zero. The loader in syncRecordStore
        // reads the same offsets, so both must change together.
        byte[] data = new byte[893];
        data[0] = (byte)((hasSave) ? 1 : 0);
        data[1] = (byte)((hintsEnabled) ? 1 : 0);
        data[2] = (byte)saveVersion;
        data[3] = packFlags(activeSlots);
        data[4] = packFlags(badgeFlags);
        data[5] = packFlags(playerAvailable);
        for (int i = 0; i < 10; i++) {
            // Names longer than 10 characters are cut and shorter ones padded with spaces; each
            // char keeps only its low 8 bits.
            if (i < playerName.length()) {
                data[i + 7] = (byte)playerName.charAt(i);
            } else {
                data[i + 7] = 32;
            }
        }
        for (int j = 0; j < 10; j++) {
            if (j < codeField.length()) {
                data[j + 17] = (byte) codeField.charAt(j);
            } else {
                data[j + 17] = 32;
            }
        }
        data[32] = (byte)changeProgress;
        data[33] = (byte)((firstSavedFlag) ? 1 : 0);
        data[34] = (byte)((secondSavedFlag) ? 1 : 0);
        data[35] = (byte)((fireHeld) ? 1 : 0);
        data[36] = (byte)((fourthSavedFlag) ? 1 : 0);
        // Each counter is stored in one signed byte and read back as one, so values outside
        // -128..127 do not survive a save and load.
        data[37] = (byte)distance;
        data[38] = (byte)extraWins;
        data[39] = (byte)boost;
        data[40] = (byte)easyWins;
        data[41] = (byte)hudLevel;
        data[42] = (byte)clearedLevel;
        data[43] = (byte)bestLevel;
        data[44] = (byte)clearedRound;
        data[45] = (byte)cluesUsed;
        data[46] = (byte)dribbleStat;
        data[47] = (byte)defenseStat;
        data[48] = (byte)shotStat;
        data[49] = (byte)agilityStat;
        data[50] = packFlags(choiceOneEnabled);
        data[51] = packFlags(unlockedCharms);
        data[52] = packFlags(choiceThreeEnabled);
        data[53] = packFlags(choiceFourEnabled);
        data[54] = packFlags(extraUnlocks);
        data[65] = (byte)gameState;
        data[66] = (byte)bonusLevel;
        data[67] = (byte)((bonusActive) ? 1 : 0);
        data[68] = (byte)((bonusDone) ? 1 : 0);
        data[69] = (byte)activeSlot;
        data[70] = (byte)comboCount;
        data[72] = (byte)penaltyCount;
        for (int k = 0; k < 9; k++) {
            data[k + 74] = (byte)slotProgress[k];
        }
        // ammoCount is the only multi-byte field and is stored big-endian in bytes 27-30.
        data[27] = (byte)(ammoCount >> 24);
        data[28] = (byte)(ammoCount >>> 16);
        data[29] = (byte)(ammoCount >>> 8);
        data[30] = (byte)ammoCount;
        data[31] = (byte)roundBonusCount;
        data[73] = (byte)bgIndex;
        for (int l = 0; l < 81; l++) {
            for (int i1 = 0; i1 < 10; i1++) {
                // Empty rows hold -1, which a signed byte keeps, so they read back as -1.
                data[83 + l * 10 + i1] = (byte)board[l][i1];
            }
        }
        return data;
    }

    // Saves when asked to; otherwise loads the record, or creates it from defaults if none exists.
    private static void syncRecordStore(boolean save) {
        RecordStore store = null;
        byte[] data;
        try {
            if (save) {
                store = RecordStore.openRecordStore("PBV", true);
                data = buildSaveData();
                // setRecord needs record 1 to exist; the load path creates it with addRecord when
                // the store is empty.
                store.setRecord(1, data, 0, data.length);
            } else {
                store = RecordStore.openRecordStore("PBV", true);
                if (store != null && store.getNumRecords() > 0) {
                    data = new byte[893];
                    store.getRecord(1, data, 0);
                    hasSave = data[0] == 1;
                    hintsEnabled = data[1] == 1;
                    saveVersion = data[2];
                    unpackFlags(activeSlots, data[3]);
                    unpackFlags(badgeFlags, data[4]);
                    unpackFlags(playerAvailable, data[5]);
                    StringBuffer name = new StringBuffer();
                    for (int i = 0; i < 10; i++) {
                        name.append((char)data[i + 7]);
                    }
                    // trim removes the padding, and with it any spaces the name itself began or
                    // ended with.
                    playerName = name.toString().trim();
                    StringBuffer code = new StringBuffer();
                    for (int j = 0; j < 10; j++) {
                        code.append((char)data[j + 17]);
                    }
                    codeField = code.toString().trim();
                    changeProgress = data[32];
                    firstSavedFlag = data[33] == 1;
                    secondSavedFlag = data[34] == 1;
                    fireHeld = data[35] == 1;
                    fourthSavedFlag = data[36] == 1;
                    distance = data[37];
                    extraWins = data[38];
                    boost = data[39];
                    easyWins = data[40];
                    hudLevel = data[41];
                    clearedLevel = data[42];
                    bestLevel = data[43];
                    clearedRound = data[44];
                    cluesUsed = data[45];
                    dribbleStat = data[46];
                    defenseStat = data[47];
                    shotStat = data[48];
                    agilityStat = data[49];
                    unpackFlags(choiceOneEnabled, data[50]);
                    unpackFlags(unlockedCharms, data[51]);
                    unpackFlags(choiceThreeEnabled, data[52]);
                    unpackFlags(choiceFourEnabled, data[53]);
                    unpackFlags(extraUnlocks, data[54]);
                    gameState = data[65];
                    bonusLevel = data[66];
                    bonusActive = data[67] == 1;
                    bonusDone = data[68] == 1;
                    activeSlot = data[69];
                    comboCount = data[70];
                    penaltyCount = data[72];
                    for (int k = 0; k < 9; k++) {
                        slotProgress[k] = data[k + 74];
                    }
                    // Masking each byte with 0xff keeps sign extension from spilling into the
                    // higher bytes; bytes 0, 0, 1, 44 give 300.
                    ammoCount = (ammoCount =
                            (ammoCount =
                                    (ammoCount =
                                            (data[27] & 0x000000ff) <<
                                            24) | (data[28] &
                                            0x000000ff) << 16) |
                            (data[29] & 0x000000ff) << 8) | (data[30] &
                            0x000000ff);
                    roundBonusCount = data[31];
                    board = new int[81][10];
                    coinsTotal = 0;
                    bgIndex = data[73];
                    for (int l = 0; l < 81; l++) {
                        for (int i1 = 0; i1 < 10; i1++) {
                            board[l][i1] = data[83 + l * 10 + i1];
                        }
                        // A first column of -1 marks an empty row, so coinsTotal counts only
                        // filled rows.
                        if (board[l][0] != -1) {
                            coinsTotal++;
                        }
                    }
                } else {
                    // With no record yet, defaults are written so the next load finds record 1.
                    resetAllState();
                    data = buildSaveData();
                    store.addRecord(data, 0, data.length);
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This enables every flag, then fills rows 0-79. 48 fixed rows cover each of 2 kinds x 6 types
     * x 4 variants, and random rows fill the rest. Row 80 is left untouched, and coinsTotal ends
     * at 80.
     */
    private static void initBoard() {
        for (int idx = 0; idx < 3; idx++) {
            activeSlots[idx] = true;
        }
        for (int idx = 0; idx < 8; idx++) {
            badgeFlags[idx] = true;
        }
        for (int idx = 0; idx < 6; idx++) {
            choiceOneEnabled[idx] = true;
        }
        for (int idx = 0; idx < 4; idx++) {
            unlockedCharms[idx] = true;
        }
        for (int idx = 0; idx < 6; idx++) {
            choiceThreeEnabled[idx] = true;
        }
        for (int idx = 0; idx < 8; idx++) {
            choiceFourEnabled[idx] = true;
        }
        for (int idx = 0; idx < 4; idx++) {
            extraUnlocks[idx] = true;
        }
        for (int idx = 0; idx < 8; idx++) {
            playerAvailable[idx] = true;
        }
        boardReady = true;
        coinsTotal = 0;
        int entryNumber = 0;
        int row = 0;
        for (int kind = 0; kind < 2; kind++) {
            for (int type = 0; type < 6; type++) {
                for (int variant = 0; variant < 4; variant++) {
                    board[row][0] = kind;
                    board[row][1] = randomRange(0, 2);
                    board[row][2] = type;
                    board[row][3] = variant;
                    board[row][4] = randomRange(0, 5);
                    board[row][5] = 0;
                    board[row][6] = randomRange(0, 7);
                    // Column 7 runs from 1 to 80 and is used by drawStagePanel as an index into
                    // stringTable[2].
                    board[row][7] = entryNumber + 1;
                    board[row][8] = randomRange(0, 2);
                    board[row][9] = 1;
                    coinsTotal++;
                    entryNumber++;
                    row++;
                }
            }
        }
        while (entryNumber < 80) {
            board[row][0] = randomRange(0, 1);
            board[row][1] = randomRange(0, 2);
            board[row][2] = randomRange(0, 5);
            board[row][3] = randomRange(0, 3);
            board[row][4] = randomRange(0, 5);
            board[row][5] = randomRange(0, 6);
            board[row][6] = randomRange(0, 7);
            board[row][7] = entryNumber + 1;
            board[row][8] = randomRange(0, 2);
            board[row][9] = 1;
            coinsTotal++;
            entryNumber++;
            row++;
        }
    }

    private static void resetAllState() {
        gameState = 0;
        bonusLevel = 0;
        bonusActive = false;
        bonusDone = false;
        activeSlot = -1;
        comboCount = 0;
        levelIndex = 0;
        penaltyCount = 0;
        hitCount = 0;
        coinCount = 0;
        keyCount = 0;
        changeProgress = 50;
        ammoCount = 0;
        roundBonusCount = 0;
        cluesUsed = 0;
        easyWins = 0;
        hudLevel = 0;
        distance = 0;
        extraWins = 0;
        boost = 0;
        dribbleStat = 0;
        defenseStat = 0;
        shotStat = 0;
        agilityStat = 0;
        firstSavedFlag = false;
        secondSavedFlag = false;
        fireHeld = false;
        fourthSavedFlag = false;
        clearedLevel = -1;
        bestLevel = -1;
        clearedRound = -1;
        playerName = "";
        codeField = "";
        for (int i = 0; i < 3; i++) {
            if (i < 2) {
                activeSlots[i] = true;
            } else {
                activeSlots[2] = false;
            }
        }
        for (int i = 0; i < 8; i++) {
            if (i < 4) {
                badgeFlags[i] = true;
            } else {
                badgeFlags[i] = false;
            }
        }
        for (int i = 0; i < 6; i++) {
            if (i < 2) {
                choiceOneEnabled[i] = true;
            } else {
                choiceOneEnabled[i] = false;
            }
        }
        for (int i = 0; i < 4; i++) {
            if (i < 2) {
                unlockedCharms[i] = true;
            } else {
                unlockedCharms[i] = false;
            }
        }
        for (int i = 0; i < 6; i++) {
            if (i < 2) {
                choiceThreeEnabled[i] = true;
            } else {
                choiceThreeEnabled[i] = false;
            }
        }
        for (int i = 0; i < 8; i++) {
            if (i < 2) {
                choiceFourEnabled[i] = true;
            } else {
                choiceFourEnabled[i] = false;
            }
        }
        for (int i = 0; i < 4; i++) {
            extraUnlocks[i] = false;
        }
        for (int i = 0; i < 9; i++) {
            slotProgress[i] = 0;
        }
        for (int i = 0; i < 8; i++) {
            if (i < 4) {
                playerAvailable[i] = true;
            } else {
                playerAvailable[i] = false;
            }
        }
        // A first column of -1 marks a row as empty; the row count in syncRecordStore relies on
        // it.
        board = new int[81][10];
        for (int i = 0; i < 81; i++) {
            board[i][0] = -1;
        }
        coinsTotal = 0;
        bgIndex = -1;
    }

    private static void unpackFlags(boolean[] flags, byte bits) {
        for (int i = 0; i < flags.length; i++) {
            // Only bit i is tested, so the sign extension from the shift does no harm while i is
            // below 8.
            flags[i] = ((bits >> i & 1) == 1);
        }
    }

    private static byte packFlags(boolean[] flags) {
        byte bits = 0;
        for (int i = 0; i < flags.length; i++) {
            // The compound assignment narrows back to byte, so flag 7 lands in the sign bit; eight
            // flags per byte is the limit.
            bits += ((flags[i]) ? 1 : 0) << i;
        }
        return bits;
    }

}
