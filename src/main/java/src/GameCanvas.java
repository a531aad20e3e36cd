import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas. Among other things it switches screens, loads each screen's sprites and
// stage data step by step, and sets up the actors and the board.
public final class GameCanvas extends Canvas
implements Runnable
{
    public static final int[] tileMasks = {
        8064, 11008, 2816, 5888, 12672, 2432, 1664, 1664, 1024
    };
    private static int[] sideOffsets = {
        0, 1, 1, 0, 2, 0
    };
    private static int[][] statTable = {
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
    private static int[][] itemTable;
    private static int[] cursorPos;
    private static int[] bonusIds;
    private static int[] frameBounds;
    static final int[] barValues;
    static final int[] levelCaps;
    private static int[][] animTable;
    static final int[][] gravityTable;
    private static int[][] cellGrid;
    static final int[] speedTable2;
    static final int[] damageTable2;
    static int screenId;
    private static int activeScreen;
    private static int lastScreen;
    private static int progress;
    static int actionDeadline;
    static boolean inBackground;
    static int cursorIndex;
    private static Image backdropImage;
    private static Sprite hudSprite;
    static Sprite textRenderer;
    private static Sprite symbolFont;
    private static Sprite helpSprite;
    private static Sprite backgroundLayer;
    private static Sprite bannerSprite2;
    private static Sprite footerSprite;
    private static Sprite headerSprite;
    private static Sprite cursorSprite;
    private static Sprite backgroundSprite;
    private static Sprite lifeSprite;
    static Sprite ballSprites;
    private static Sprite coinSprite;
    private static Sprite doorSprite;
    static Sprite keySprite;
    private static Sprite exitSprite;
    private static Sprite gridSprite;
    private static Sprite itemIcons;
    private static Sprite iconSprite;
    private static Sprite tabSprite;
    private static Sprite bulletSprite;
    private static Sprite enemySprite;
    private static Sprite barSprite;
    private static Sprite buttonSprites;
    private static Sprite buttonRenderer;
    private static Sprite arrowSprites;
    private static Sprite cursorRenderer;
    private static Sprite bannerSprite;
    private static Sprite arrowSprite;
    private static Sprite headerFrame;
    static Sprite[] actorSheets;
    static Sprite[] enemySprites;
    static Sprite[] itemSprites;
    private static Image backBuffer;
    private static Image bottomImage;
    private static Image[] cellImages;
    private static Marker[] sparkFx;
    private static Marker playerSprite;
    static Marker[] actorSlots;
    private static Marker[] drawOrder;
    private static Sprite digitFont;
    private static int[][] sparks;
    private static Image[] spriteImages;
    static Actor[] units;
    static Ball ball;
    private static int offsetY;
    private static int[] bonusPoints;
    private static int[] activePlayers;
    static int gate;
    static int frameCounter;
    private static int[] actionSlots;
    private static boolean loading;
    static int mode;
    static boolean firstRun;
    private static boolean bonusFresh;
    private static int levelIndex;
    private static boolean bonusActive;
    private static boolean bonusDone;
    static int bonusLevel;
    static int laneLevel;
    static int activeSlot;
    private static int coinCount;
    private static int keyCount;
    private static int ammoCount;
    private static int bonusTicks;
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
    static int clearedLevel;
    static int bestLevel;
    static int clearedRound;
    static int gameState;
    private static boolean bonusShown;
    private static boolean bonusScored;
    private static boolean fireHeld;
    private static int bonusPointer;
    private static int cooldown;
    private static short[][] collisionMap;
    private static boolean[] keysHeld;
    private static boolean allPartsDone;
    static int distLimit;
    private static int[] laneSpeeds;
    private static byte[][] mapData;
    private static short[][] pathData;
    private static String[][] stringTable;
    private static int playerSpeed;
    private static boolean firstVisit;
    private static boolean inTransition;
    private static boolean drawingBack;
    private static boolean audioDisabled;
    private static int[] itemIds;
    private static boolean menuActive;
    private static int[] itemX;
    private static int screenY;
    private static Image creditsImage;
    private static boolean boardReady;

    // Releases the resources of the current screen and starts loading the given one.
    private static void changeScreen2(final int newScreen) {
        Sprite.clearCache();
        GameCanvas.stopMusic();
        GameCanvas.stopLoop();
        int s = GameCanvas.screenId;
        int prev = s;
        // Screen 45 sits on top of another screen, so the release below is chosen by the screen
        // under it (lastScreen).
        if (s == 45) {
            prev = GameCanvas.lastScreen;
        }
        // The current screen's resources are released before the new one's loading starts. Screens
        // not listed keep theirs.
        switch (prev) {
            case 3:
            case 8:
            case 13:
            case 16:
            case 18: {
                releaseSprites();
                break;
            }
            case 11: {
                // Both paths end in break, so case 11 never falls through into the next case.
                try {
                    Sprite.clearCache();
                    s = 0;
                    while (s < GameCanvas.actorSheets.length) {
                        if (GameCanvas.actorSheets[s] != null) {
                            GameCanvas.actorSheets[s].releaseData();
                            GameCanvas.actorSheets[s] = null;
                        }
                        ++s;
                    }
                    GameCanvas.actionSlots = null;
                    if (GameCanvas.bannerSprite2 != null) {
                        GameCanvas.bannerSprite2.releaseData();
                        GameCanvas.bannerSprite2 = null;
                    }
                    GameCanvas.actorSheets = null;
                    GameCanvas.ballSprites = null;
                    GameCanvas.footerSprite = null;
                    GameCanvas.headerSprite = null;
                    GameCanvas.backBuffer = null;
                    if (GameCanvas.bottomImage != null) {
                        GameCanvas.bottomImage = null;
                    }
                    GameCanvas.keySprite = null;
                    GameCanvas.lifeSprite = null;
                    GameCanvas.coinSprite = null;
                    GameCanvas.doorSprite = null;
                    GameCanvas.exitSprite = null;
                    GameCanvas.gridSprite = null;
                    GameCanvas.cursorSprite = null;
                    GameCanvas.backgroundSprite = null;
                    GameCanvas.sparkFx = null;
                    GameCanvas.sparks = null;
                    GameCanvas.spriteImages = null;
                    // All stage references are dropped just before this, so the collection can
                    // reclaim them before the next screen loads.
                    System.gc();
                    break;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            }
            case 22:
            case 36:
            case 37: {
                Sprite.clearCache();
                GameCanvas.itemIcons = null;
                GameCanvas.helpSprite = null;
                GameCanvas.arrowSprite = null;
                GameCanvas.headerFrame = null;
                GameCanvas.buttonRenderer = null;
                GameCanvas.tabSprite = null;
                GameCanvas.bulletSprite = null;
                GameCanvas.enemySprite = null;
                GameCanvas.cellImages = null;
                // Slot 2 of these tables is filled by step 3 of the loading for screens 21, 22, 24
                // and 36.
                GameCanvas.pathData[2] = null;
                GameCanvas.mapData[2] = null;
                GameCanvas.stringTable[2] = null;
                GameCanvas.iconSprite = null;
                GameCanvas.cursorRenderer = null;
                break;
            }
            case 44: {
                releaseMenu();
                break;
            }
        }
        // Reset before the switch, because some target screens then start at a later step.
        GameCanvas.progress = 0;
        switch (newScreen) {
            case 8:
            case 13:
            case 18:
            case 19: {
                // Falls through into case 3 on purpose. These screens start at step 4 and skip
                // steps 0 to 3, which load the fonts, text, buttons and arrows; releaseSprites
                // never clears those, so they stay loaded from an earlier screen 3 load.
                GameCanvas.progress = 4;
                GameCanvas.firstRun = false;
            }
            case 3: {
                GameCanvas.actionDeadline = 11;
                GameCanvas.cursorIndex = 1;
                break;
            }
            case 11: {
                GameCanvas.actionDeadline = 14;
                break;
            }
            case 44: {
                GameCanvas.actionDeadline = 3;
                break;
            }
            case 21:
            case 22:
            case 24:
            case 36: {
                GameCanvas.actionDeadline = 8;
                // The bonus reset happens only when entering screen 24 with bonusPointer 7. It
                // clears the counters and stores the state with syncRecordStore(true).
                // changeProgress 50 leaves stats unscaled in loadStage.
                if (newScreen == 24 && GameCanvas.bonusPointer == 7) {
                    GameCanvas.bonusActive = true;
                    GameCanvas.bonusDone = false;
                    GameCanvas.activeSlot = -1;
                    GameCanvas.bonusFresh = true;
                    GameCanvas.coinCount = 0;
                    GameCanvas.keyCount = 0;
                    GameCanvas.bonusShown = false;
                    GameCanvas.bonusScored = false;
                    GameCanvas.fireHeld = false;
                    GameCanvas.bonusTicks = 0;
                    GameCanvas.ammoCount = 0;
                    // 50 is the neutral value for the changeProgress * stat / 50 scaling in
                    // loadStage.
                    GameCanvas.changeProgress = 50;
                    GameCanvas.easyWins = 0;
                    GameCanvas.hudLevel = 0;
                    GameCanvas.extraWins = 0;
                    GameCanvas.boost = 0;
                    GameCanvas.distance = 0;
                    syncRecordStore(true);
                    break;
                }
                break;
            }
        }
        GameCanvas.activeScreen = newScreen;
        // Screen 5 is shown while the steps run. activeScreen keeps the target, which updateScreen
        // loads one step per call and then switches to.
        changeScreen(5);
        GameCanvas.inBackground = false;
    }
    
    // Runs one loading step of the screen being loaded; after the last step it switches to that screen.
    private static void updateScreen() {
        int s = GameCanvas.activeScreen;
        switch (s) {
            default: {
                break;
            }
            case 3:
            case 8:
            case 13:
            case 18:
            case 19: {
                Sprite.clearCache();
                // Each loadPanel call with a null path sits between a loadDataFile call and the
                // matching closeDataFile. Moving steps apart would break that pairing.
                switch (GameCanvas.progress) {
                    default: {
                        break;
                    }
                    case 0: {
                        Sprite.clearCache();
                        loadDataFile("/d1", true);
                        initStringBlock(0, readBlock(1, null), readBlock(2, null));
                        if (GameCanvas.symbolFont == null) {
                            GameCanvas.symbolFont = loadPanel(null, false, 10, false);
                            GameCanvas.symbolFont.charIndex = readBlock(9, null);
                        }
                        initStringBlock(3, readBlock(3, null), readBlock(4, null));
                        break;
                    }
                    case 1: {
                        if (GameCanvas.textRenderer == null) {
                            GameCanvas.textRenderer = loadPanel(null, false, 6, false);
                            GameCanvas.textRenderer.charIndex = readBlock(5, null);
                            GameCanvas.textRenderer.prepareFrameRange(0, 0, -1, -1, false);
                            GameCanvas.textRenderer.prepareFrameRange(1, 0, -1, -1, false);
                            GameCanvas.textRenderer.prepareFrameRange(4, 0, -1, -1, false);
                            GameCanvas.textRenderer.prepareFrameRange(6, 0, -1, -1, false);
                            GameCanvas.textRenderer.prepareFrames(7, 0, -1, -1);
                        }
                        if (GameCanvas.hudSprite == null) {
                            GameCanvas.hudSprite = loadPanel(null, false, 8, false);
                            GameCanvas.hudSprite.charIndex = readBlock(7, null);
                        }
                        closeDataFile();
                        break;
                    }
                    case 2: {
                        if (GameCanvas.buttonSprites == null) {
                            GameCanvas.buttonSprites = loadPanel("/d4", false, 0, true);
                            GameCanvas.buttonSprites.prepareFrames(0, 0, -1, -1);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        loadDataFile("/d1", true);
                        if (GameCanvas.arrowSprites == null) {
                            GameCanvas.arrowSprites = loadPanel(null, false, 15, false);
                            GameCanvas.arrowSprites.prepareFrames(0, 0, -1, -1);
                        }
                        closeDataFile();
                        break;
                    }
                    case 4: {
                        loadDataFile("/d2", true);
                        if (GameCanvas.iconSprite == null) {
                            GameCanvas.iconSprite = loadPanel(null, false, 2, false);
                            GameCanvas.iconSprite.prepareFrames(0, 0, -1, -1);
                            break;
                        }
                        break;
                    }
                    case 5: {
                        // All three panels are loaded again if any one of them is missing.
                        if (GameCanvas.tabSprite == null || GameCanvas.bulletSprite == null || GameCanvas.enemySprite == null) {
                            GameCanvas.tabSprite = loadPanel(null, false, 3, false);
                            GameCanvas.bulletSprite = loadPanel(null, false, 4, false);
                            GameCanvas.enemySprite = loadPanel(null, false, 5, false);
                        }
                        closeDataFile();
                        break;
                    }
                    case 6: {
                        loadDataFile("/d1", true);
                        if (GameCanvas.barSprite == null) {
                            GameCanvas.barSprite = loadPanel(null, false, 11, false);
                            break;
                        }
                        break;
                    }
                    case 7: {
                        if (GameCanvas.backgroundLayer == null) {
                            GameCanvas.backgroundLayer = loadPanel(null, false, 13, false);
                            // Frame range 0 is prepared only on the first visit. Later loads
                            // prepare only frame 1.
                            if (GameCanvas.firstVisit) {
                                GameCanvas.backgroundLayer.prepareFrameRange(0, 0, -1, -1, false);
                                GameCanvas.backgroundLayer.prepareFrames(1, 0, -1, -1);
                                GameCanvas.firstVisit = false;
                            }
                            else {
                                GameCanvas.backgroundLayer.prepareFrames(1, 0, -1, -1);
                            }
                            // The file opened in step 6 is closed here only when the layer was
                            // loaded. Otherwise step 9 closes it.
                            closeDataFile();
                            break;
                        }
                        break;
                    }
                    case 8: {
                        loadSoundPlayers("/s1", 0, 40, true);
                        GameCanvas.audioDisabled = true;
                        if (!GameCanvas.boardReady) {
                            syncRecordStore(false);
                            break;
                        }
                        break;
                    }
                    case 9: {
                        closeDataFile();
                        break;
                    }
                    case 10: {
                        // itemIds and laneSpeeds become the same array, not copies. Each item
                        // starts 20 << 7 = 2560 further left: item 0 at 0, item 2 at -5120.
                        GameCanvas.itemX = new int[(GameCanvas.itemIds = GameCanvas.laneSpeeds).length];
                        int i = 0;
                        while (i < GameCanvas.itemIds.length) {
                            GameCanvas.itemX[i] = -(i * 20 << 7);
                            ++i;
                        }
                        GameCanvas.screenY = 0;
                        final int h = Sprite.lineHeight + 5 + 3;
                        // A 240-pixel-wide strip: opaque white first and last rows, translucent in between.
                        final int[] list = new int[h * 240];
                        int j = 0;
                        while (j < 240) {
                            list[j] = -1;
                            list[h * 240 - 1 - j] = -1;
                            ++j;
                        }
                        j = 240;
                        while (j < h * 240 - 240) {
                            // 0x66FFFFFF is white at alpha 102 of 255. The -1 in the edge rows is
                            // opaque white.
                            list[j] = 1728053247;
                            ++j;
                        }
                        GameCanvas.backdropImage = Image.createRGBImage(list, 240, h, true);
                        GameCanvas.menuActive = true;
                        break;
                    }
                }
                break;
            }
            case 21:
            case 22:
            case 24:
            case 36: {
                // During a transition, only step 0 does anything. The later steps just count up to
                // the deadline, and the sprites from the previous load are kept.
                if (GameCanvas.inTransition) {
                    switch (GameCanvas.progress) {
                        default: {
                            break;
                        }
                        case 0: {
                            Sprite.clearCache();
                            GameCanvas.cooldown = 20;
                            break;
                        }
                    }
                    break;
                }
                switch (GameCanvas.progress) {
                    default: {
                        break;
                    }
                    case 0: {
                        Sprite.clearCache();
                        releaseSprites();
                        GameCanvas.cooldown = 20;
                        // /d4 stays open through steps 1 to 3 and is closed in step 3.
                        loadDataFile("/d4", true);
                        GameCanvas.buttonRenderer = loadPanel(null, false, 2, false);
                        GameCanvas.buttonRenderer.prepareFrames(0, 0, -1, -1);
                        break;
                    }
                    case 1: {
                        GameCanvas.arrowSprite = loadPanel(null, false, 4, false);
                        break;
                    }
                    case 2: {
                        GameCanvas.headerFrame = loadPanel(null, false, 3, false);
                        GameCanvas.itemIcons = loadPanel(null, false, 1, false);
                        break;
                    }
                    case 3: {
                        // This fills slot 2 of the string table, which changeScreen2 clears when
                        // leaving screens 22, 36 or 37.
                        initStringBlock(2, readBlock(5, null), readBlock(6, null));
                        closeDataFile();
                        GameCanvas.headerFrame.prepareFrames(0, 0, -1, -1);
                        GameCanvas.itemIcons.prepareFrames(0, 0, -1, -1);
                        GameCanvas.arrowSprite.prepareFrames(0, 0, -1, -1);
                        break;
                    }
                    case 4: {
                        GameCanvas.helpSprite = loadPanel("/d2", true, 1, false);
                        GameCanvas.helpSprite.charIndex = readBlock(0, null);
                        GameCanvas.helpSprite.prepareFrameRange(0, 0, -1, -1, false);
                        GameCanvas.helpSprite.prepareFrames(1, 0, -1, -1);
                        break;
                    }
                    case 5: {
                        if (GameCanvas.tabSprite != null && GameCanvas.bulletSprite != null && GameCanvas.enemySprite != null) {
                            break;
                        }
                        GameCanvas.tabSprite = loadPanel(null, false, 3, false);
                        GameCanvas.bulletSprite = loadPanel(null, false, 4, false);
                        GameCanvas.enemySprite = loadPanel(null, false, 5, false);
                        break;
                    }
                    case 6: {
                        if (GameCanvas.iconSprite == null) {
                            GameCanvas.iconSprite = loadPanel(null, false, 2, true);
                        }
                        closeDataFile();
                        break;
                    }
                    case 7: {
                        GameCanvas.cursorRenderer = loadPanel("/d1", true, 16, true);
                        closeDataFile();
                        // The cell images are built only once and reused until changeScreen2
                        // clears them.
                        if (GameCanvas.cellImages == null) {
                            final int n = 35;
                            final int n2 = 35;
                            final int[] list2 = new int[n2 * n];
                            final int[] list3 = new int[25 * 25];
                            GameCanvas.cellImages = new Image[3];
                            final Image image = Image.createImage(n, n2);
                            final Graphics graphics = image.getGraphics();
                            // Magenta is the key colour that is made transparent after scaling.
                            graphics.setColor(16711935);
                            int k = 0;
                            // Draws each frame on a magenta key, scales it to 25x25 and makes the key transparent.
                            while (k < 3) {
                                graphics.fillRect(0, 0, n, n2);
                                // 17,17 is the centre of the 35x35 scratch image. Frames 2 to 4
                                // become cell images 0 to 2.
                                GameCanvas.cursorRenderer.drawSprite(graphics, k + 2, 17, 17, 0);
                                image.getRGB(list2, 0, n, 0, 0, n, n2);
                                scaleImage(n, n2, list2, 25, 25, list3);
                                int l = 0;
                                while (l < list3.length) {
                                    // -65281 is 0xFFFF00FF, the magenta key as getRGB returns it
                                    // with full alpha. Only scaled pixels that still match the key
                                    // exactly are cleared.
                                    if (list3[l] == -65281) {
                                        list3[l] = 0;
                                    }
                                    ++l;
                                }
                                GameCanvas.cellImages[k] = Image.createRGBImage(list3, 25, 25, true);
                                ++k;
                            }
                            break;
                        }
                        break;
                    }
                    case 8: {
                        GameCanvas.frameCounter = 0;
                        Sprite.clearCache();
                        break;
                    }
                }
                break;
            }
            case 11: {
                try {
                    // Each call runs one loadStage step. An exception is printed, and progress
                    // still advances, so loading goes on.
                    loadStage();
                    break;
                }
                catch (Exception ex2) {
                    ex2.printStackTrace();
                    break;
                }
            }
            case 44: {
                switch (GameCanvas.progress) {
                    default: {
                        break;
                    }
                    case 0: {
                        Sprite.clearCache();
                        break;
                    }
                    case 1: {
                        GameCanvas.cursorRenderer = loadPanel("/d1", true, 16, false);
                        GameCanvas.bannerSprite = loadPanel(null, false, 17, true);
                        closeDataFile();
                        break;
                    }
                    case 2: {
                        GameCanvas.cursorRenderer.prepareFrameRange(0, 0, -1, -1, false);
                        GameCanvas.cursorRenderer.prepareFrames(1, 0, -1, -1);
                        GameCanvas.bannerSprite.prepareFrames(0, 0, -1, -1);
                        break;
                    }
                }
                break;
            }
        }
        ++GameCanvas.progress;
        // The steps run from 0 up to actionDeadline inclusive, so a deadline of 11 means twelve
        // calls. Steps with no case just count. Once the deadline is passed, the loaded screen
        // replaces the interim one.
        if (GameCanvas.progress > GameCanvas.actionDeadline) {
            GameCanvas.stopMusic();
            changeScreen(GameCanvas.activeScreen);
            GameCanvas.inTransition = false;
        }
    }
    
    // Releases the sprites and images used by the menu screens.
    private static void releaseSprites() {
        Sprite.clearCache();
        if (GameCanvas.backgroundLayer != null) {
            GameCanvas.backgroundLayer.releaseData();
            GameCanvas.backgroundLayer = null;
        }
        GameCanvas.iconSprite = null;
        GameCanvas.backdropImage = null;
        GameCanvas.itemX = null;
        GameCanvas.enemySprite = (GameCanvas.bulletSprite = (GameCanvas.tabSprite = null));
    }
    
    // Releases the sprites and image loaded for screen 44.
    private static void releaseMenu() {
        Sprite.clearCache();
        GameCanvas.cursorRenderer = (GameCanvas.bannerSprite = null);
        GameCanvas.creditsImage = null;
        Sprite.clearCache();
    }
    
    // Loads the match data step by step before the player sees the field.
    private static void loadStage() {
        switch (GameCanvas.progress) {
            default: {
                return;
            }
            case 0: {
                Sprite.clearCache();
                releaseSprites();
                stopMusic();
                // Seven sheet slots: 0, 3 and 4 hold loaded panels, 5 shares backgroundSprite, and
                // 6 stays null.
                GameCanvas.actorSheets = new Sprite[7];
                loadDataFile("/d3", true);
                initStringBlock(1, readBlock(0, null), readBlock(1, null));
                // Levels 0 to 2 use panels 2 to 4, and levels 3 to 5 reuse the same panels; for
                // example level 4 uses panel 3.
                GameCanvas.bannerSprite2 = loadPanel(null, false, 2 + ((GameCanvas.levelIndex < 3) ? GameCanvas.levelIndex : (GameCanvas.levelIndex - 3)), false);
                GameCanvas.headerSprite = loadPanel(null, false, 5, false);
                GameCanvas.headerSprite.setPalette(GameCanvas.levelIndex);
                GameCanvas.footerSprite = loadPanel(null, false, 6, false);
                Graphics g = null;
                // This is the 560x320 scene buffer. drawingBack is true only while it is being
                // drawn.
                GameCanvas.backBuffer = Image.createImage(560, 320);
                g = GameCanvas.backBuffer.getGraphics();
                GameCanvas.drawingBack = true;
                // Only levels 0 and 2 get a gradient, and only levels 0 to 2 get the banner drawn.
                // Other levels show just the header and footer on the blank buffer.
                if (GameCanvas.levelIndex == 0) {
                    fillGradientRect(g, 0, 0, 560, 320, 4293857, 9159918, false);
                }
                else if (GameCanvas.levelIndex == 2) {
                    fillGradientRect(g, 0, 0, 560, 320, 5874650, 9294334, false);
                }
                GameCanvas.headerSprite.drawSprite(g, 0, 0, 320, 0);
                if (GameCanvas.levelIndex == 0) {
                    GameCanvas.bannerSprite2.drawSprite(g, 13, 0, 320, 0);
                }
                else if (GameCanvas.levelIndex == 1 || GameCanvas.levelIndex == 2) {
                    GameCanvas.bannerSprite2.drawSprite(g, 2, 0, 320, 0);
                }
                GameCanvas.footerSprite.drawSprite(g, 0, 0, 320, 0);
                GameCanvas.drawingBack = false;
                GameCanvas.offsetY = 0;
                GameCanvas.gate = 50;
                // The scene is now baked into backBuffer, so the three source sprites are dropped
                // right after drawing.
                GameCanvas.bannerSprite2 = null;
                GameCanvas.footerSprite = null;
                GameCanvas.headerSprite = null;
                Sprite.clearCache();
                System.gc();
                closeDataFile();
                return;
            }
            case 1: {
                // /m stays open from here until closeDataFile in step 9.
                loadDataFile("/m", true);
                GameCanvas.gridSprite = loadPanel(null, false, 0, false);
                GameCanvas.gridSprite.prepareFrames(0, 0, -1, -1);
                GameCanvas.cursorSprite = loadPanel(null, false, 5, false);
                GameCanvas.cursorSprite.prepareFrames(0, 0, -1, -1);
                GameCanvas.backgroundSprite = loadPanel(null, false, 4, false);
                GameCanvas.backgroundSprite.prepareFrames(0, 0, -1, -1);
                // The same sprite is also reachable as sheet 5.
                GameCanvas.actorSheets[5] = GameCanvas.backgroundSprite;
                GameCanvas.sparkFx = new Marker[4];
                for (int i = 0; i < 4; ++i) {
                    GameCanvas.sparkFx[i] = new Marker(-1, 5);
                }
                return;
            }
            case 2: {
                GameCanvas.lifeSprite = loadPanel(null, false, 6, false);
                GameCanvas.lifeSprite.prepareFrames(0, 0, -1, -1);
                GameCanvas.ballSprites = loadPanel(null, false, 7, false);
                GameCanvas.ballSprites.prepareFrameRange(0, 0, -1, -1, false);
                GameCanvas.ballSprites.prepareFrames(1, 0, -1, -1);
                GameCanvas.actorSheets[6] = null;
                final Marker marker = new Marker(-1, 6);
                GameCanvas.playerSprite = marker;
                marker.position[0] = 120;
                marker.position[1] = 160;
                GameCanvas.doorSprite = loadPanel(null, false, 8, false);
                GameCanvas.doorSprite.prepareFrames(0, 0, -1, -1);
                GameCanvas.keySprite = loadPanel(null, false, 9, false);
                GameCanvas.keySprite.prepareFrames(0, 0, -1, -1);
                GameCanvas.exitSprite = loadPanel(null, false, 10, false);
                GameCanvas.exitSprite.prepareFrames(0, 0, -1, -1);
                return;
            }
            case 3: {
                // Eight slots: units take 0 to 3, the ball takes 4, and markers take 5 to 7. Step
                // 4 depends on these arrays.
                GameCanvas.actorSlots = new Marker[8];
                GameCanvas.drawOrder = new Marker[8];
                GameCanvas.actorSheets[0] = loadPanel(null, false, 2, false);
                return;
            }
            case 4: {
                GameCanvas.units = new Actor[4];
                // Each unit is entered both in units and in the matching actorSlots slot.
                for (int i = 0; i < 4; ++i) {
                    GameCanvas.units[i] = new Actor(i, 0);
                    GameCanvas.actorSlots[i] = GameCanvas.units[i];
                }
                return;
            }
            case 5: {
                GameCanvas.actorSheets[4] = loadPanel(null, false, 3, false);
                GameCanvas.actorSheets[3] = loadPanel(null, false, 1, true);
                GameCanvas.actorSheets[3].prepareFrames(0, 0, -1, -1);
                GameCanvas.actorSlots[4] = (GameCanvas.ball = new Ball(4, 3));
                GameCanvas.actorSlots[7] = new Marker(7, 3);
                GameCanvas.actorSlots[5] = new Marker(5, 3);
                GameCanvas.actorSlots[6] = new Marker(6, 3);
                GameCanvas.sparks = new int[8][3];
                GameCanvas.spriteImages = new Image[8];
                final int n = 11;
                final int n2 = 11;
                final int[] list = new int[n2 * n];
                // Eight copies of the sprite frames with rising opacity; white pixels become transparent.
                for (int j = 0; j < 8; ++j) {
                    GameCanvas.spriteImages[j] = Image.createImage(n, n2);
                    final Graphics graphics = GameCanvas.spriteImages[j].getGraphics();
                    GameCanvas.actorSheets[3].drawSprite(graphics, j % 5, 0, 0, 0);
                    GameCanvas.spriteImages[j].getRGB(list, 0, n, 0, 0, n, n2);
                    // Alpha rises in steps of 28, from 28 for copy 0 to 224 for copy 7. Copies 5
                    // to 7 reuse frames 0 to 2 (j % 5) at higher alpha.
                    final int n3 = 28 * (j + 1);
                    for (int k = 0; k < list.length; ++k) {
                        if (list[k] == -1) {
                            // 0x00FFFFFF has alpha 0, so pure white pixels become fully
                            // transparent.
                            list[k] = 16777215;
                        }
                        else {
                            list[k] = ((list[k] & 0xFFFFFF) | n3 << 24);
                        }
                    }
                    GameCanvas.spriteImages[j] = Image.createRGBImage(list, n, n2, true);
                }
                System.gc();
                return;
            }
            case 6: {
                if (GameCanvas.mode == 1) {
                    GameCanvas.bonusPoints[1] = GameCanvas.cluesUsed;
                    GameCanvas.bonusPoints[2] = GameCanvas.frameBounds[GameCanvas.activeSlot << 1];
                    GameCanvas.bonusPoints[3] = GameCanvas.frameBounds[(GameCanvas.activeSlot << 1) + 1];
                    // A bound at or below entry 1 is moved down by one. For example, cluesUsed 3
                    // with bounds (3, 5) gives (2, 5).
                    if (GameCanvas.bonusPoints[2] <= GameCanvas.bonusPoints[1]) {
                        final int[] bonusPoints = GameCanvas.bonusPoints;
                        final int n4 = 2;
                        --bonusPoints[n4];
                    }
                    if (GameCanvas.bonusPoints[3] <= GameCanvas.bonusPoints[1]) {
                        final int[] bonusPoints2 = GameCanvas.bonusPoints;
                        final int n5 = 3;
                        --bonusPoints2[n5];
                    }
                }
                for (int i = 0; i < 4; ++i) {
                    GameCanvas.activePlayers[i] = i;
                    final Actor actor = GameCanvas.units[i];
                    final int n6 = GameCanvas.bonusPoints[i];
                    final Actor actor2 = actor;
                    actor.partIndex = n6;
                    actor2.frameX = GameCanvas.partTable[n6][3];
                    actor2.frameY = GameCanvas.partTable[n6][4];
                    actor2.frameW = GameCanvas.partTable[n6][5];
                    actor2.frameH = GameCanvas.partTable[n6][6];
                    if (GameCanvas.mode == 1) {
                        // The bonus is bonusLevel * 20 + activeSlot * 20 / 52 in integer steps.
                        // For example, bonusLevel 1 and activeSlot 26 give 20 + 10 = 30, added to
                        // each of the part's four base values.
                        final int n7 = GameCanvas.bonusLevel * 20 + GameCanvas.activeSlot * 20 / 52;
                        // levelCaps and barValues hold four values per part, starting at part <<
                        // 2.
                        actor2.setStats(GameCanvas.levelCaps[n6 << 2] + n7, GameCanvas.levelCaps[(n6 << 2) + 1] + n7, GameCanvas.levelCaps[(n6 << 2) + 2] + n7, GameCanvas.levelCaps[(n6 << 2) + 3] + n7);
                    }
                    else {
                        final int n8 = GameCanvas.laneLevel * 20;
                        actor2.setStats(GameCanvas.barValues[n6 << 2] + n8, GameCanvas.barValues[(n6 << 2) + 1] + n8, GameCanvas.barValues[(n6 << 2) + 2] + n8, GameCanvas.barValues[(n6 << 2) + 3] + n8);
                    }
                    // Earlier cleared values are carried over only for state-0 actors, in mode 1
                    // or 3, and after the first run. Otherwise the tags come from the part table.
                    if (actor2.state == 0 && (GameCanvas.mode == 1 || GameCanvas.mode == 3) && !GameCanvas.firstRun) {
                        actor2.tagA = GameCanvas.clearedLevel;
                        actor2.tagB = GameCanvas.bestLevel;
                        actor2.tagC = GameCanvas.clearedRound;
                    }
                    else {
                        final int n9 = GameCanvas.partTable[n6][1];
                        actor2.tagA = -1;
                        actor2.tagB = -1;
                        actor2.tagC = -1;
                        // Only one tag gets the part's value. A value outside 0 to 3 leaves all
                        // three tags at -1.
                        switch (n9) {
                            default: {
                                break;
                            }
                            case 0:
                            case 3: {
                                actor2.tagA = n9;
                                break;
                            }
                            case 1: {
                                actor2.tagC = n9;
                                break;
                            }
                            case 2: {
                                actor2.tagB = n9;
                                break;
                            }
                        }
                    }
                    actor2.lane = GameCanvas.partTable[n6][2];
                    actor2.phase = 0;
                    actor2.frameStart = GameCanvas.partTable[n6][9];
                    actor2.frameEnd = GameCanvas.partTable[n6][10];
                }
                if (GameCanvas.mode == 1) {
                    // easyWins must stay within 0 to 5, the length of sideOffsets. The values
                    // found there (0 to 2) are also valid itemSprites indexes for step 9.
                    GameCanvas.units[0].frameX = GameCanvas.sideOffsets[GameCanvas.easyWins];
                    GameCanvas.units[0].frameY = GameCanvas.hudLevel;
                    GameCanvas.units[0].lane = GameCanvas.distance;
                    GameCanvas.units[0].frameW = GameCanvas.extraWins;
                    GameCanvas.units[0].frameH = GameCanvas.boost;
                    // A changeProgress of 50 keeps a stat unchanged. At 75, a stat of 80 becomes
                    // 120 and is then capped to 100. There is a cap only from above.
                    int n10 = GameCanvas.changeProgress * GameCanvas.dribbleStat / 50;
                    int n11 = GameCanvas.changeProgress * GameCanvas.agilityStat / 50;
                    int n12 = GameCanvas.changeProgress * GameCanvas.shotStat / 50;
                    int n13 = GameCanvas.changeProgress * GameCanvas.defenseStat / 50;
                    if (n10 > 100) {
                        n10 = 100;
                    }
                    if (n11 > 100) {
                        n11 = 100;
                    }
                    if (n12 > 100) {
                        n12 = 100;
                    }
                    if (n13 > 100) {
                        n13 = 100;
                    }
                    GameCanvas.units[0].setStats(n10, n11, n12, n13);
                    // A negative result is raised to 1. Zero is kept as it is.
                    if ((GameCanvas.distLimit = GameCanvas.cellGrid[GameCanvas.bonusLevel][0] + GameCanvas.cellGrid[GameCanvas.bonusLevel][1] * GameCanvas.activeSlot / 52) < 0) {
                        GameCanvas.distLimit = 1;
                    }
                }
                else {
                    // For example, bounds 4 and 5 give 900 / 13 = 69 in integer steps. That scales
                    // the second cellGrid value by 69 / 100.
                    final int n14 = (GameCanvas.bonusPoints[2] + GameCanvas.bonusPoints[3]) * 100 / 13;
                    GameCanvas.distLimit = GameCanvas.cellGrid[0][0] + GameCanvas.cellGrid[0][1] * n14 / 100;
                }
                // All four units share unit 0's lane. Step 7 uses this value as the frame set to
                // prepare.
                GameCanvas.playerSpeed = GameCanvas.units[0].lane;
                for (int i = 1; i < 4; ++i) {
                    GameCanvas.units[i].lane = GameCanvas.playerSpeed;
                }
                GameCanvas.collisionMap = new short[70][58];
                return;
            }
            case 7: {
                GameCanvas.actorSheets[0].prepareFrames(GameCanvas.playerSpeed, 0, -1, -1);
                return;
            }
            case 8: {
                // /d5 is opened here but closed in step 9, after the item sprites are loaded.
                loadDataFile("/d5", true);
                GameCanvas.enemySprites = new Sprite[6];
                final Sprite[] enemySprites = GameCanvas.enemySprites;
                final int frameW = GameCanvas.units[0].frameW;
                // enemySprites is indexed by frameW, so frameW must be within 0 to 5. Only the
                // sheets for units 0 and 1 are loaded, and the second only if it differs from the
                // first.
                enemySprites[frameW] = loadPanel(null, false, 0 + frameW, false);
                if (GameCanvas.units[0].frameW != GameCanvas.units[1].frameW) {
                    final Sprite[] enemySprites2 = GameCanvas.enemySprites;
                    final int frameW2 = GameCanvas.units[1].frameW;
                    enemySprites2[frameW2] = loadPanel(null, false, 0 + frameW2, false);
                }
                Actor.ready = true;
                return;
            }
            case 9: {
                GameCanvas.itemSprites = new Sprite[4];
                for (int i = 0; i < 4; ++i) {
                    // itemSprites is indexed by frameX (0 to 3). Each distinct frameX is loaded
                    // once, from panel 6 + frameX.
                    if (GameCanvas.itemSprites[GameCanvas.units[i].frameX] == null) {
                        final Sprite[] itemSprites = GameCanvas.itemSprites;
                        final int frameX = GameCanvas.units[i].frameX;
                        itemSprites[frameX] = loadPanel(null, false, 6 + frameX, false);
                    }
                }
                closeDataFile();
                // Only mode 0 sets firstRun, which in turn decides how step 6 sets the tags on
                // later loads.
                if (GameCanvas.mode == 0) {
                    GameCanvas.firstRun = true;
                }
                GameCanvas.actionSlots = new int[3];
                return;
            }
            // This step and step 12 do no work. They only count toward the deadline of 14.
            case 10: {
                return;
            }
            case 11: {
                // Runs only when gameState is 0. Setting mode 3 here also changes how step 6 sets
                // the tags on the next load.
                if (GameCanvas.gameState != 0) {
                    return;
                }
                GameCanvas.keysHeld = new boolean[4];
                GameCanvas.mode = 3;
                GameCanvas.allPartsDone = false;
                final Graphics graphics2 = (GameCanvas.bottomImage = Image.createImage(185, 100)).getGraphics();
                drawPanel(graphics2, 0, 0, 185, 100);
                GameCanvas.cursorIndex = 0;
                return;
            }
            case 12: {
                return;
            }
            case 13: {
                // After this, /d2 is closed. This is the last loadStage step that loads anything.
                GameCanvas.digitFont = loadPanel("/d2", false, 6, true);
                closeDataFile();
                return;
            }
        }
    }

}
