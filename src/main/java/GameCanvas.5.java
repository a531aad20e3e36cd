import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    static int screenId;

    private static int[][] mapPositions;
    private static int[] levels;
    private static int[] bonusTargets;
    static final int[] lookupTable;
    private static int[] scrollOffsets;
    private static int lastScreen;
    static int subState;
    private static int lastChoice;
    private static boolean hidden;
    static boolean hasInput;
    private static int rightLabel;
    private static int leftLabel;
    private static long lastTickMillis;
    private static boolean needsRedraw;
    private static final Random random;
    static int titleIndex;
    private static int buttonIndex;
    static Sprite textRenderer;
    private static Sprite backgroundLayer;
    private static Sprite lifeSprite;
    private static Sprite arrowSprite;
    private static int[] slotValues;
    static int frameCounter;
    private static boolean dialogOpen;
    static int mode;
    private static boolean useAltRightLabel;
    private static int playerScore;
    private static int levelIndex;
    private static boolean bonusDone;
    private static boolean bonusActive;
    static int bonusLevel;
    static int laneLevel;
    static int activeSlot;
    private static int comboCount;
    private static int easyWins;
    private static int hudLevel;
    private static int distance;
    private static int extraWins;
    private static int boost;
    private static int dribbleStat;
    private static int defenseStat;
    private static int shotStat;
    private static int agilityStat;
    private static String playerName;
    private static String codeField;
    static int clearedRound;
    static int bestLevel;
    static int roundCount;
    private static int backupX;
    private static int backupY;
    private static int backupZ;
    private static boolean[] playerAvailable;
    private static boolean[] badgeFlags;
    private static int completedCount;
    private static int tabCount;
    private static int choiceOne;
    private static int choiceTwo;
    private static int choiceThree;
    private static int choiceFour;
    private static int choiceFive;
    private static int bonusPointer;
    private static int moveCount;
    private static int pressTimer;
    private static int sceneIndex;
    private static boolean overlayActive;
    private static int animCode;
    static boolean cheatEnabled;
    private static boolean cardPicked;
    private static boolean cardHeld;
    private static boolean cardLocked;
    private static boolean hasSlot2;
    private static boolean hasSlot3;
    private static boolean[] selectedFlags;
    private static String text;
    private static Graphics graphics;
    static int keyState;
    static int heldKeys;
    private static int releaseEvents;
    private static int releasedKeys;
    private static int lastKey;
    private static byte[][] mapData;
    private static short[][] pathData;
    private static String[][] stringTable;
    private static boolean musicEnabled;
    private static boolean sessionActive;
    private static boolean sessionPaused;
    private static int inputPos;
    private static int codeHintTicks;
    private static long idleStartTime;
    private static char[] nameChars;
    private static int caretOne;
    private static int charIndexA;
    private static int charIndexB;
    private static char[] codeChars;
    private static int charIndexC;
    private static int charIndexD;
    private static int caretTwo;
    private static int cameraX;
    private static int cameraY;
    private static int currentX;
    private static int currentY;
    private static int levelForMap;
    private static boolean aimReady;
    private static int aboutScrollPos;

    // Enters the given screen: sets up its state and soft key labels.
    private static void setScreen(int i) {
        int length;

        // screenId still holds the screen being left during this switch. Checks against screenId
        // here therefore compare with the previous screen.
        switch (i) {
            case 1: // '\001'
                lastTickMillis = System.currentTimeMillis();
                break;

            case 2: // '\002'
                loadPanel("/d1", false, 0, true);
                lastTickMillis = System.currentTimeMillis();
                setSoftKeys(-1, -1);
                break;

            case 3: // '\003'
                buttonIndex = 1;
                break;

            case 4: // '\004'
                if (musicEnabled)
                    playMusic(0);
                setSoftKeys(-1, -1);

                titleIndex = 0;
                break;

            case 5: // '\005'
                setSoftKeys(-1, -1);
                break;

            case 8: // '\b'
                Sprite.clearCache();
                sessionActive = true;
                sessionPaused = false;
                resetSession();
                titleIndex = 0;
                lastChoice = 0;
                buttonIndex = 1;
                mode = -1;
                backgroundLayer.images[0] = null;
                backgroundLayer.setPalette(1);
                textRenderer.setPalette(4);
                // Music is not restarted when coming from screens 4, 28, 29 or 37.
                if (screenId != 4 && musicEnabled && screenId != 28 && screenId != 29 && screenId != 37)
                    playMusic(0);
                setSoftKeys(100, -1);

                lastScreen = 0;
                break;

            case 11: // '\013'
                setSoftKeys(77, -1);
                dialogOpen = false;
                initRace();
                break;

            case 15: // '\017'
                if (activeSlot != -1) {
                    if (activeSlot == 0 && !bonusDone) {
                        // levels is read at even indexes only, comboCount*2.
                        levelIndex = levels[comboCount << 1];
                        requestScreen(11);
                    } else if (bonusActive) {
                        bonusPointer = bonusTargets[activeSlot];
                        levelIndex = levels[comboCount << 1];
                        requestScreen(24);
                    } else {
                        levelIndex = levels[comboCount << 1];
                        requestScreen(21);
                    }
                    // With a slot chosen, another screen is requested and this call records screen
                    // 5 instead of 15.
                    i = 5;
                    break;
                }
                if (screenId == 8) {
                    titleIndex = 0;
                    bonusLevel = 0;
                } else
                    titleIndex = bonusLevel;
                setSoftKeys(100, 101);
                break;

            case 16: // '\020'
                setSoftKeys(103, 101);
                frameCounter = 0;
                break;

            case 17: // '\021'
                playerName = "";
                codeField = "";
                lastKey = 0;
                inputPos = 0;
                codeHintTicks = 0;
                charIndexA = charIndexB = charIndexC = charIndexD = 0;
                caretTwo = caretOne = -1;
                // nameChars and codeChars must each hold at least 10 characters.
                for (int j = 0; j < 10; j++)
                    nameChars[j] = ' ';

                for (int j = 0; j < 10; j++)
                    codeChars[j] = ' ';

                shotStat = agilityStat = dribbleStat = playerScore = defenseStat = 0;
                titleIndex = 0;
                needsRedraw = true;
                setSoftKeys(-1, 101);
                idleStartTime = System.currentTimeMillis();
                break;

            case 18: // '\022'
                setSoftKeys(100, 101);

                titleIndex = 0;
                hasSlot3 = hasSlot2 = cardLocked = cardHeld = cardPicked = false;
                selectedFlags = new boolean[8];
                slotValues = new int[4];
                completedCount = 0;
                laneLevel = 1;
                // Stops at the first unset badge, so this counts only the leading run of set
                // flags.
                for (int j = 0; j < 8 && badgeFlags[j]; j++)
                    if (badgeFlags[j])
                        completedCount++;

                break;

            case 19: // '\023'
                titleIndex = 0;
                useAltRightLabel = false;
                setSoftKeys(100, -1);
                break;

            case 22: // '\026'
                Sprite.clearCache();
                if (screenId == 23 && sceneIndex != 4)
                    setSoftKeys(77, 101);
                else if (overlayActive && animCode == 0)
                    setSoftKeys(77, 101);
                else
                    setSoftKeys(77, -1);
                // Coming back from screens 23, 25 or 26 leaves the music alone. Levels other than
                // 0-2 start no loop.
                if (screenId != 23 && screenId != 26 && screenId != 25 && musicEnabled)
                    switch (levelIndex) {
                    case 0: // '\0'
                        playLooped(6, -1);
                        break;

                    case 1: // '\001'
                        playLooped(3, -1);
                        break;

                    case 2: // '\002'
                        playLooped(7, -1);
                        break;
                    }
                break;

            case 23: // '\027'
                switch (sceneIndex) {
                case 0: // '\0'
                    titleIndex = 0;
                    setSoftKeys(96, 95);
                    // Saves the round progress when entering scene 0 of this screen.
                    backupX = clearedRound;
                    backupY = bestLevel;
                    backupZ = roundCount;
                    break;

                case 1: // '\001'
                    switch (lastChoice) {
                    case 0: // '\0'
                        titleIndex = 1;
                        setSoftKeys(100, 101);
                        break;

                    case 1: // '\001'
                        titleIndex = 0;

                        length = 0;
                        for (int j = 0; j < 8; j++)
                            if (playerAvailable[j])
                                length++;

                        tabCount = length;
                        setSoftKeys(-1, 101);
                        break;

                    case 2: // '\002'
                        titleIndex = 0;
                        moveCount = 0;
                        setSoftKeys(-1, 101);
                        break;
                    }
                    break;

                case 2: // '\002'
                    titleIndex = 2;
                    choiceOne = easyWins;
                    choiceTwo = hudLevel;
                    choiceThree = extraWins;
                    choiceFour = boost;
                    choiceFive = distance;
                    setSoftKeys(96, 95);
                    break;

                case 3: // '\003'
                    pressTimer = 0;
                    setSoftKeys(-1, -1);
                    break;

                case 4: // '\004'
                    overlayActive = false;
                    hidden = false;
                    break;
                }

                if (hidden && musicEnabled)
                    switch (levelIndex) {
                    case 0: // '\0'
                        playLooped(6, -1);
                        break;

                    case 1: // '\001'
                        playLooped(3, -1);
                        break;

                    case 2: // '\002'
                        playLooped(7, -1);
                        break;
                    }
                break;

            case 24: // '\030'
                setSoftKeys(97, -1);
                break;

            case 25: // '\031'
                setSoftKeys(93, 94);
                buildMessageText();
                break;

            case 26: // '\032'
                if (hidden && musicEnabled)
                    switch (levelIndex) {
                    case 0: // '\0'
                        playLooped(6, -1);
                        break;

                    case 1: // '\001'
                        playLooped(3, -1);
                        break;

                    case 2: // '\002'
                        playLooped(7, -1);
                        break;
                    }
                titleIndex = 0;
                subState = 0;
                setSoftKeys(100, 101);
                break;

            case 28: // '\034'
                titleIndex = 0;
                setSoftKeys(100, 101);
                break;
            case 29: // '\035'
                titleIndex = 0;
                setSoftKeys(-1, 101);
                break;

            case 36: // '$'
                switch (lastChoice) {
                case 0: // '\0'
                    titleIndex = 1;
                    setSoftKeys(100, 101);
                    screenId = i;
                    needsRedraw = true;
                    return;

                case 1: // '\001'
                    titleIndex = 0;

                    length = 0;
                    for (int j = 0; j < 8; j++)
                        if (playerAvailable[j])
                            length++;

                    tabCount = length;
                    setSoftKeys(-1, 101);
                    screenId = i;
                    needsRedraw = true;
                    return;

                case 2: // '\002'
                    titleIndex = 0;
                    moveCount = 0;
                    setSoftKeys(-1, 101);
                    screenId = i;
                    needsRedraw = true;
                    return;
                }
                break;
            case 37: // '%'
                frameCounter = 0;
                aboutScrollPos = 0;

                // The string must contain "X.X.X", or substring gets -1 and throws. The five
                // placeholder characters are replaced by the MIDlet-Version property.
                length = stringTable[3][26].indexOf("X.X.X");
                text = stringTable[3][26].substring(0, length) + "" + ((MIDlet)GloftBEVO.instance).getAppProperty("MIDlet-Version") + " " + stringTable[3][26].substring(length + 5);

                if (useAltRightLabel)
                    setSoftKeys(99, 103);
                else
                    setSoftKeys(99, 101);
                break;

            case 44: // ','
                levelForMap = 0;
                frameCounter = 0;
                if (mode == 1)
                    levelForMap = levels[comboCount << 1];
                // Map coordinates are scaled by 128 (shift of 7), so a map position of 10 becomes
                // 1280 in camera units.
                cameraX = mapPositions[levelForMap][0] << 7;
                cameraY = mapPositions[levelForMap][1] << 7;
                currentX = cameraX;
                currentY = cameraY;
                aimReady = false;
                if (mode == 0)
                    setSoftKeys(100, 101);
                else
                    setSoftKeys(-1, -1);
                break;

            case 45: // '-'
                stopMusic();
                stopLoop();
                titleIndex = 0;
                lastChoice = 0;
                buttonIndex = 1;
                setSoftKeys(100, 101);

                dialogOpen = true;
                hasInput = true;
                // Re-entering screen 45 keeps the earlier return screen instead of recording
                // screen 45 itself.
                if (screenId != 45)
                    lastScreen = screenId;
                break;

            case 46: // '.'
                setSoftKeys(-1, -1);
                break;
            }

            screenId = i;
            needsRedraw = true;
            return;
    }

    protected final void keyReleased(int i) {
        int j = keyToMask(i);

        // releasedKeys records only keys that were pressed while held. releaseEvents records every
        // release. Neither clears heldKeys.
        if ((heldKeys & j) != 0)
            releasedKeys |= j;

        releaseEvents |= j;
    }

public static final int keyBitMasks[] = {
        0xf00, 0xb00, 0xc00, 0xffffff80, 0x680, 0xfffff300, 0xfffffe80, 0xc80, 0x0
    };
    protected final void keyPressed(int i) {
        int j = keyToMask(i);

        // Edge-triggered: keyState gets the bit only on the first press while the key is not held,
        // so auto-repeat adds nothing.
        if ((heldKeys & j) == 0) {
            keyState |= j;
            heldKeys |= j;
        }

        // The raw key code is kept for text entry on screen 17.
        if (screenId == 17 && subState == 0 && (titleIndex == 0 || titleIndex == 1))
            lastKey = i;
    }

    private static void clearKeys() {
        keyState = 0;
        releasedKeys = 0;
        releaseEvents = 0;
        heldKeys = 0;
    }

    private static int keyToMask(int i) {
        // Digits 0-9 map to bits 0-9, codes -1 to -7 map to bits 10-16, '*' to bit 18 and '#' to
        // bit 19. Any other code maps to 0 and changes no key state.
        switch (i) {
        case -10:
            return 0;

        case 48: // '0'
            return 1;

        case 49: // '1'
            return 2;

        case 50: // '2'
            return 4;

        case 51: // '3'
            return 8;

        case 52: // '4'
            return 16;

        case 53: // '5'
            return 32;

        case 54: // '6'
            return 64;

        case 55: // '7'
            return 128;

        case 56: // '8'
            return 256;

        case 57: // '9'
            return 512;

        case 35: // '#'
            return 0x80000;

        case 42: // '*'
            return 0x40000;

        case -1:
            return 1024;

        case -2:
            return 2048;

        case -3:
            return 4096;

        case -4:
            return 8192;

        case -5:
            return 16384;

        case -6:
            return 32768;

        case -7:
            return 65536;
        }
        return 0;
    }

    private static int statTable[][] = {
        {
            63, 172, 87, 58, 88
        }, {
            61, 170, 88, 57, 87
        }, {
            63, 168, 89, 61, 92
        }, {
            62, 170, 88, 58, 87
        }, {
            59, 167, 86, 57, 86
        }, {
            65, 169, 91, 62, 93
        }, {
            64, 171, 90, 57, 89
        }, {
            66, 172, 90, 59, 90
        }
    };

    private static void setSoftKeys(int i, int j) {
        // A redraw is requested only when a label actually changes. Labels of 0 or below are not
        // drawn, so -1 hides a soft key.
        if (leftLabel != i || rightLabel != j)
            needsRedraw = true;
        leftLabel = i;
        rightLabel = j;
    }

    private static void drawSoftKeys() {
        if (leftLabel > 0 || rightLabel > 0) {
            textRenderer.setPalette(6);
            if (leftLabel > 0)
                textRenderer.drawString(graphics, stringTable[0][leftLabel], 2, 323, 36);
            if (rightLabel > 0)
                textRenderer.drawString(graphics, stringTable[0][rightLabel], 238, 323, 40);
        }

        // On screen 11 this label is drawn over the right soft key position.
        if (screenId == 11 && cheatEnabled && mode != 3 && (subState == 1 || subState == 0))
            textRenderer.drawString(graphics, stringTable[0][58], 238, 323, 40);
    }

    private static int blockCount;
    private static int blockReadPos;
    private static int blockOffsets[];
    private static byte blockData[][];
    private static InputStream dataStream;
    private static void openDataFile(String path, boolean loadAll) {
        closeDataFile();
        try {
            // Header is a 2-byte little-endian block count followed by that many 4-byte
            // little-endian offsets. Block j spans offsets[j] to offsets[j+1], so the last offset
            // only marks the end and blockCount-1 blocks can be read.
            blockCount = (dataStream = GloftBEVO.instance.getClass().getResourceAsStream(path)).read() & 0xff;
            blockCount += (dataStream.read() & 0xff) << 8;
            blockOffsets = new int[blockCount];
            for (int i = 0; i < blockCount; i++) {
                blockOffsets[i] = dataStream.read() & 0xff;
                blockOffsets[i] += (dataStream.read() & 0xff) << 8;
                blockOffsets[i] += (dataStream.read() & 0xff) << 16;
                blockOffsets[i] += (dataStream.read() & 0xff) << 24;
            }

            // All blocks are read back to back in order. Zero-size blocks stay null.
            if (loadAll) {
                blockData = new byte[blockCount][];
                for (int j = 0; j < blockCount - 1; j++) {
                    int size;
                    if ((size = blockOffsets[j + 1] - blockOffsets[j]) > 0) {
                        blockData[j] = new byte[size];
                        dataStream.read(blockData[j]);
                    }
                }
                dataStream.close();
                dataStream = null;
                System.gc();
            } else {
                blockReadPos = 0;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        System.gc();
    }

    private static void closeDataFile() {
        if (dataStream != null)
            try {
                dataStream.close();
                dataStream = null;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        // Offsets and cached blocks are reset even if closing the stream failed.
        blockOffsets = null;
        blockData = null;
        blockCount = 0;
        System.gc();
    }

    private static byte[] readBlock(int index, byte buffer[]) {
        byte data[] = null;
        // Out-of-range indexes and empty blocks return null.
        if (index >= 0 && index < blockCount - 1) {
            int size;
            if ((size = blockOffsets[index + 1] - blockOffsets[index]) == 0)
                return null;

            if (blockData == null) {
                try {
                    // In streaming mode the file is forward-only. A block before the last one read
                    // returns null, and each block can be read only once.
                    if (index < blockReadPos)
                        return null;
                    int skip;
                    // Skips byte by byte from the current position up to the block start, measured
                    // relative to the offset of the next unread block.
                    for (skip = blockOffsets[index] - blockOffsets[blockReadPos]; skip > 0; skip--)
                        dataStream.read();

                    data = new byte[size];
                    dataStream.read(data);
                    blockReadPos = index + 1;
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                System.gc();
            } else {
                data = blockData[index];
            }
            return data;
        } else {
            return null;
        }
    }

    private static Sprite loadPanel(String path, boolean loadAll, int index, boolean closeAfter) {
        if (path != null)
            openDataFile(path, loadAll);
        byte data[] = readBlock(index, null);
        if (closeAfter)
            closeDataFile();
        else if (index >= 0 && index < blockCount - 1 && blockData != null)
            blockData[index] = null;
        Sprite sprite = new Sprite();
        sprite.load(data, 0);
        return sprite;
    }

    private static void fillColorRect(int color, int x, int y, int width, int height) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    // Integer square root of value, with precision bits of the result computed.
    public static final int integerSqrt(long value, int precision) {
        // A negative value or a negative precision gives 0.
        if (value < 0L || precision < 0)
            return 0;
        if (precision > 30)
            precision = 30;
        int digits = 30;
        // Finds the smallest k for which value is below 2^(4k) and sets digits to 2k-1. Values of
        // 2^56 and above keep 30.
        for (int k = 1; k <= 15; k++)
            if (value < 1L << (k << 2)) {
                digits = (k << 1) - 1;
                break;
            }

        int shift;
        // Drops the low bits that the requested precision cannot use. The shift is kept even so
        // the root can be scaled back by exactly half of it on the last line.
        if ((shift = (digits - 1 << 1) - precision) < 0)
            shift = 0;
        else if (shift % 2 != 0)
            shift--;
        value >>>= shift;
        int resultShift = shift >>> 1;
        int bit = Math.min(precision, digits);
        long root = 0L;
        long step = 1 << bit;
        do {
            int current = bit--;
            long trial;
            // Digit-by-digit root. Trial is (2*root + step) shifted left by current, which is how
            // much the square grows if step is added to root. For value 100 with precision 4:
            // digits is 3 and shift is 0. The trials are 64 (taken: root 8, remainder 36), 80
            // (skipped), 36 (taken: root 10, remainder 0) and 21 (skipped), so the result is 10.
            if (value >= (trial = (root << 1) + step << current)) {
                root += step;
                value -= trial;
            }
        } while ((step >>= 1) > 0L);

        return (int)(root << resultShift);
    }

    public static final int randomRange(int i, int j) {
        if (j != i) {
            int k;
            if ((k = random.nextInt()) < 0)
                k = -k;
            // Result lies in i..j inclusive, e.g. i=2, j=5 gives 2 + k%4. Equal bounds return j
            // without drawing a number.
            j = i + k % (j - i + 1);
        }
        return j;
    }

    // Nearest-neighbour scaling of a pixel buffer, in 16.16 fixed point.
    private static void scalePixels(int srcWidth, int srcHeight, int src[], int dstWidth, int dstHeight, int dst[]) {
        // Steps are chosen so the first and last destination pixels land exactly on the first and
        // last source pixels. For a source width of 5 and a destination width of 9, xStep is
        // (4<<16)/8 = 0x8000, half a source pixel per output pixel. Both destination sizes must be
        // above 1, or this divides by zero.
        int yStep = (srcHeight - 1 << 16) / (dstHeight - 1);
        int xStep = (srcWidth - 1 << 16) / (dstWidth - 1);
        // The inner loop is unrolled by four. rest is dstWidth mod 4 and is written by the tail
        // loop.
        int srcY = 0, pos = 0, rest = dstWidth & 3;
        for (int row = dstHeight; row > 0; row--) {
            int srcX = (srcY >> 16) * srcWidth << 16;
            for (int end = pos + dstWidth - rest; pos < end;) {
                dst[pos++] = src[srcX >> 16];
                dst[pos++] = src[(srcX += xStep) >> 16];
                dst[pos++] = src[(srcX += xStep) >> 16];
                dst[pos++] = src[(srcX += xStep) >> 16];
                srcX += xStep;
            }
            for (int end = pos + rest; pos < end;) {
                dst[pos++] = src[srcX >> 16];
                srcX += xStep;
            }
            srcY += yStep;
        }
    }

    private static void loadStringTable(int table, byte data[], byte offsets[]) {
        mapData[table] = data;
        int count;
        if (offsets != null) {
            // With an offset table, the first two bytes hold the little-endian string count,
            // followed by one 2-byte end position per string. Each end position points one past
            // the string's terminator byte.
            count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
            pathData[table] = new short[count];
            int pos = 2;
            for (int n = 0; n < count; n++) {
                pathData[table][n] = (short)((offsets[pos++] & 0xff) + ((offsets[pos++] & 0xff) << 8));
            }
        } else {
            count = 0;
            // Without an offset table, strings are zero-terminated. Each zero at n records n+1 as
            // that string's end.
            for (int n = 0; n < mapData[table].length; n++) {
                if (mapData[table][n] == 0) {
                    count++;
                }
            }
            pathData[table] = new short[count];
            int next = 0;
            for (int n = 0; n < mapData[table].length; n++) {
                if (mapData[table][n] == 0) {
                    pathData[table][next++] = (short)(n + 1);
                }
            }
        }
        stringTable[table] = new String[count];
        for (int n = 0; n < count; n++) {
            stringTable[table][n] = getString(table, n);
        }
        // The raw bytes and end positions are released once every string is decoded, so getString
        // on this table only works while it is loading.
        mapData[table] = null;
        pathData[table] = null;
    }

    private static String getString(int table, int index) {
        // Out-of-range indexes and zero-length strings give "". An unsupported encoding gives
        // null.
        if (index < 0 || index >= pathData[table].length) {
            return "";
        }
        int start = index == 0 ? 0 : pathData[table][index - 1] & 0xffff;
        int size;
        // Length excludes the terminator. For the bytes "ab\0c\0" the ends are 3 and 5: string 0
        // starts at 0 with size 2 ("ab"), and string 1 starts at 3 with size 1 ("c").
        if ((size = (pathData[table][index] & 0xffff) - start - 1) == 0) {
            return "";
        }
        String s = null;
        try {
            byte bytes[] = new byte[size];
            System.arraycopy(mapData[table], start, bytes, 0, size);
            s = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException unsupportedencodingexception) {
            unsupportedencodingexception.printStackTrace();
        }
        return s;
    }
}
